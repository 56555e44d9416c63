package com.valdevel.appcore.shared;

import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

/**
 * The core RPC service that every application service extends.
 */
public interface AppCoreService extends RemoteService {
	/**
	 * Reports the page uiChannel as present on the channel and returns the pages there, this one
	 * included (each Collaborator's sessionId is its page's uiChannel).
	 */
	List<Collaborator> reportPresence(String locale, String actor, String channel, String uiChannel) throws Exception;

	/**
	 * The events sent to the channel after the given sent time, oldest first.
	 */
	List<TaskEvent> getEvents(String locale, String actor, String channel, long since) throws Exception;
}
