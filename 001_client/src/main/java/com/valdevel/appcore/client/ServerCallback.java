package com.valdevel.appcore.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows its task on the activity indicator (when given one) while the call runs, then hands the
 * result to success or the failure to failure. A failure is also reported to the user in a
 * dialog unless useFailureHandler() returns false.
 */
public class ServerCallback<T> implements AsyncCallback<T> {

	private static final Logger logger = Logger.getLogger(ServerCallback.class.getName());

	private final String task;
	private final ActivityIndicator activityIndicator;

	public ServerCallback(String task) {
		this(task, null);
	}

	public ServerCallback(String task, ActivityIndicator activityIndicator) {
		this.task = task;
		this.activityIndicator = activityIndicator;
		if (activityIndicator != null) {
			activityIndicator.start(task);
		}
	}

	@Override
	public void onSuccess(T result) {
		if (activityIndicator != null) {
			activityIndicator.stop(task);
		}
		success(result);
	}

	@Override
	public void onFailure(final Throwable caught) {
		if (activityIndicator != null) {
			activityIndicator.stop(task);
		}
		logger.log(Level.WARNING, task, caught);
		failure(caught);
		if (useFailureHandler()) {
			AppCoreMessages messages = GWT.create(AppCoreMessages.class);
			new OptionsDialog(task, new String[] { messages.ok() }) {
				@Override
				public Widget getContent() {
					Label content = new Label(caught.getMessage() == null ? caught.toString() : caught.getMessage());
					content.setStyleName("fs-DialogDefaultContent");
					return content;
				}
			}.center();
		}
	}

	protected void success(T result) {
	}

	protected void failure(Throwable caught) {
	}

	protected boolean useFailureHandler() {
		return true;
	}
}
