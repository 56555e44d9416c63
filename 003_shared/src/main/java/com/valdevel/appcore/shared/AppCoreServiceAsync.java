/*
 * The asynchronous form of AppCoreService that GWT pairs with it: each method takes the same
 * arguments and hands the service's result, or its exception, to the callback instead of returning
 * it.
 */
package com.valdevel.appcore.shared;

import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Client-side counterpart of AppCoreService.
 */
public interface AppCoreServiceAsync {
	void reportPresence(String locale, String actor, String channel, String uiChannel,
			AsyncCallback<List<Collaborator>> asyncCallback);

	void getEvents(String locale, String actor, String channel, long since, AsyncCallback<List<TaskEvent>> asyncCallback);
}
