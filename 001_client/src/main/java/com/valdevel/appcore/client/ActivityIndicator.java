/*
 * Lists running task names, joined by commas, in a label that is visible only while the list is
 * non-empty. start appends a name and stop removes one equal entry, so a name started twice stays
 * until it is stopped twice.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tasks that are running; hidden while none is.
 */
public class ActivityIndicator extends Composite {

	private final List<String> tasks = new ArrayList<String>();
	private final Label label = new Label();

	public ActivityIndicator() {
		label.setStyleName("fs-ActivityIndicator");
		label.setVisible(false);
		initWidget(label);
	}

	public void start(String task) {
		tasks.add(task);
		update();
	}

	public void stop(String task) {
		tasks.remove(task);
		update();
	}

	private void update() {
		label.setText(String.join(", ", tasks));
		label.setVisible(!tasks.isEmpty());
	}
}
