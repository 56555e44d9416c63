package com.valdevel.appcore.client.collaboration;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.event.shared.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per channel, the listeners to tell who else has that channel open.
 */
public class CollaborationManager {

	private final String locale;
	private final String email;
	private final String uiChannel;
	private final AppCoreServiceAsync service;
	private final EventBus eventBus;
	private final Map<String, List<CollaborationListener>> listeners = new HashMap<String, List<CollaborationListener>>();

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
	}
}
