/*
 * Shows the account's email in a Sign out/Cancel dialog, and choosing sign out sends the browser
 * to the logout URL.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

/**
 * Shows the signed-in account and offers to sign out.
 */
public class PrivacyDialog extends OptionsDialog {

	/**
	 * getContent assigns this during the superclass constructor, before this constructor's
	 * setText. An initializer here would reset it to null.
	 */
	private Label account;
	private String logoutUrl;
	private String signoutOption;

	public PrivacyDialog(String email, String logoutUrl, String accountKeyConfig, AppCoreMessages messages,
			AppCoreServiceAsync service) {
		super(messages.privacySettings(), new String[] { messages.signout(), messages.cancel() });
		this.logoutUrl = logoutUrl;
		signoutOption = messages.signout();
		account.setText(email);
	}

	@Override
	public Widget getContent() {
		account = new Label();
		account.setStyleName("fs-DialogDefaultContent");
		return account;
	}

	@Override
	protected void onOptionSelected(String option) {
		// Options are matched by their text against the signout message, so Cancel and Escape do
		// nothing here.
		if (option.equals(signoutOption)) {
			Window.Location.assign(logoutUrl);
		}
	}
}
