package com.valdevel.appcore.server;

import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.appcore.shared.AppCoreService;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.List;

/**
 * Base of the applications' GWT RPC services: who is present on a channel and the events sent to it.
 */
@SuppressWarnings("serial")
public abstract class AppCoreServiceImpl extends RemoteServiceServlet implements AppCoreService {

	@Override
	public List<Collaborator> reportPresence(String locale, String actor, String channel, String uiChannel) {
		DBCore db = AppCoreServlet.getDB();
		return db.reportPresence(channel, uiChannel, db.getAccountByEmail(actor));
	}

	@Override
	public List<TaskEvent> getEvents(String locale, String actor, String channel, long since) {
		return AppCoreServlet.getDB().getEvents(channel, since);
	}
}
