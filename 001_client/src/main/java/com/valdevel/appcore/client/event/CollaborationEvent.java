/*
 * Wraps a server TaskEvent in a GWT event, so the event bus delivers it to each handler added
 * under TYPE.
 */
package com.valdevel.appcore.client.event;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Carries a TaskEvent from the server to the handlers registered under TYPE.
 */
public class CollaborationEvent extends GwtEvent<CollaborationEvent.Handler> {

	/**
	 * A single shared key: handlers and fired events match because both use this same instance.
	 */
	public static Type<CollaborationEvent.Handler> TYPE = new Type<CollaborationEvent.Handler>();
	private TaskEvent event;

	public interface Handler extends EventHandler {
		void onCollaborationEvent(CollaborationEvent event);
	}

	public CollaborationEvent(TaskEvent event) {
		this.event = event;
	}

	public TaskEvent getEvent() {
		return event;
	}

	@Override
	public Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onCollaborationEvent(this);
	}
}
