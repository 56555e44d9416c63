package com.valdevel.appcore.client.collaboration;

import com.valdevel.appcore.client.event.CollaborationEvent;
import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per channel, the listeners to tell who else has that channel open. It polls each channel
 * on a timer: this page is reported present there, the listeners hear who is (at first everyone,
 * then who joins and who leaves), and the events sent to the channel are fired on the event bus.
 */
public class CollaborationManager {

	private static final int POLL_INTERVAL = 2 * 1000;

	private final String locale;
	private final String email;
	private final String uiChannel;
	private final AppCoreServiceAsync service;
	private final EventBus eventBus;
	private final Map<String, List<CollaborationListener>> listeners = new HashMap<String, List<CollaborationListener>>();
	private final Map<String, Channel> channels = new HashMap<String, Channel>();
	private Timer timer;

	/**
	 * What this page knows of a channel: the other pages there (null before the first answer),
	 * the sent time of the last event fired, and which calls are running.
	 */
	private static class Channel {
		Map<String, Collaborator> others;
		long since;
		boolean reporting;
		boolean fetching;
	}

	public CollaborationManager(String locale, String email, String uiChannel, AppCoreServiceAsync service,
			EventBus eventBus) {
		this.locale = locale;
		this.email = email;
		this.uiChannel = uiChannel;
		this.service = service;
		this.eventBus = eventBus;
	}

	public void addCollaborationListener(String channel, CollaborationListener listener) {
		listeners.computeIfAbsent(channel, key -> new ArrayList<CollaborationListener>()).add(listener);
		if (channels.putIfAbsent(channel, new Channel()) == null) {
			poll(channel);
		}
		if (timer == null) {
			timer = new Timer() {
				@Override
				public void run() {
					for (String channel : channels.keySet()) {
						poll(channel);
					}
				}
			};
			timer.scheduleRepeating(POLL_INTERVAL);
		}
	}

	/**
	 * One call of each kind at a time per channel; an answer that fails is asked for again at the
	 * next tick.
	 */
	private void poll(final String name) {
		final Channel channel = channels.get(name);
		if (!channel.reporting) {
			channel.reporting = true;
			service.reportPresence(locale, email, name, uiChannel, new AsyncCallback<List<Collaborator>>() {
				@Override
				public void onSuccess(List<Collaborator> present) {
					channel.reporting = false;
					updateCollaborators(name, channel, present);
				}

				@Override
				public void onFailure(Throwable caught) {
					channel.reporting = false;
				}
			});
		}
		if (!channel.fetching) {
			channel.fetching = true;
			service.getEvents(locale, email, name, channel.since, new AsyncCallback<List<TaskEvent>>() {
				@Override
				public void onSuccess(List<TaskEvent> events) {
					channel.fetching = false;
					for (TaskEvent event : events) {
						channel.since = Math.max(channel.since, event.getSentTime());
						eventBus.fireEvent(new CollaborationEvent(event));
					}
				}

				@Override
				public void onFailure(Throwable caught) {
					channel.fetching = false;
				}
			});
		}
	}

	private void updateCollaborators(String name, Channel channel, List<Collaborator> present) {
		Collaborator me = null;
		Map<String, Collaborator> others = new LinkedHashMap<String, Collaborator>();
		for (Collaborator collaborator : present) {
			if (collaborator.sessionId().equals(uiChannel)) {
				me = collaborator;
			} else {
				others.put(collaborator.sessionId(), collaborator);
			}
		}
		for (CollaborationListener listener : listeners.get(name)) {
			if (channel.others == null) {
				listener.setCollaborators(me, new ArrayList<Collaborator>(others.values()));
				continue;
			}
			for (Collaborator collaborator : channel.others.values()) {
				if (!others.containsKey(collaborator.sessionId())) {
					listener.removeCollaborator(collaborator);
				}
			}
			for (Collaborator collaborator : others.values()) {
				if (!channel.others.containsKey(collaborator.sessionId())) {
					listener.addCollaborator(collaborator);
				}
			}
		}
		channel.others = others;
	}
}
