/*
 * Shows hint HTML in an OK/Cancel dialog and calls the overridable onAcknowledged only for OK.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

/**
 * Shows a hint; acknowledging it with OK calls onAcknowledged.
 */
public class HintDialog extends OptionsDialog {

	/**
	 * getContent assigns this while the superclass constructor runs. It must keep no initializer,
	 * or it would be reset to null before setHTML runs.
	 */
	private HTML content;
	private String okOption;

	public HintDialog(String email, String hintId, String title, String hint, AppCoreMessages messages,
			AppCoreServiceAsync service) {
		super(title, new String[] { messages.ok(), messages.cancel() });
		okOption = messages.ok();
		content.setHTML(hint);
	}

	@Override
	public Widget getContent() {
		content = new HTML();
		content.setStyleName("fs-DialogDefaultContent");
		return content;
	}

	@Override
	protected void onOptionSelected(String option) {
		if (option.equals(okOption)) {
			onAcknowledged();
		}
	}

	protected void onAcknowledged() {
	}
}
