package com.valdevel.appcore.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.Widget;

/**
 * Modal dialog with the subclass's content above one button per option, the first option first.
 * A click on a button closes the dialog and calls onOptionSelected. Enter selects the first option
 * while its button is enabled and Escape closes, unless ignoreKeyEvents().
 */
public abstract class OptionsDialog extends DialogBox implements KeyUpHandler {

	protected Button[] buttons;
	private String[] options;

	public OptionsDialog(String title, String[] options) {
		super(false, true);
		this.options = options;
		setText(title);
		setGlassEnabled(true);
		addStyleName("fs-OptionsDialog");

		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.setStyleName("fs-DialogButtons");
		buttons = new Button[options.length];
		for (int i = 0; i < options.length; i++) {
			final String option = options[i];
			buttons[i] = new Button();
			buttons[i].setText(option);
			buttons[i].setStyleName(i == 0 ? "fs-ButtonPrimary" : "fs-ButtonSecondary");
			buttons[i].addClickHandler(event -> select(option));
			buttonPanel.add(buttons[i]);
		}

		FlowPanel layout = new FlowPanel();
		layout.add(getContent());
		layout.add(buttonPanel);
		setWidget(layout);
		addDomHandler(this, KeyUpEvent.getType());
	}

	/**
	 * Called while the constructor runs, before the subclass's fields are initialized.
	 */
	public abstract Widget getContent();

	protected Focusable getElementToFocus() {
		return buttons[0];
	}

	protected void onOptionSelected(String option) {
	}

	protected boolean ignoreKeyEvents() {
		return false;
	}

	@Override
	public void onKeyUp(KeyUpEvent event) {
		if (!isShowing() || ignoreKeyEvents()) {
			return;
		}
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER && buttons[0].isEnabled()) {
			select(options[0]);
		} else if (event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
			hide();
		}
	}

	@Override
	public void show() {
		super.show();
		final Focusable focusable = getElementToFocus();
		if (focusable != null) {
			Scheduler.get().scheduleDeferred(() -> focusable.setFocus(true));
		}
	}

	private void select(String option) {
		hide();
		onOptionSelected(option);
	}
}
