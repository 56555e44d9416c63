package com.valdevel.appcore.client;

import com.google.gwt.i18n.client.Messages;

/**
 * Text common to every page's messages, used by the core dialogs.
 */
public interface AppCoreMessages extends Messages {
	String locale();

	String cancel();

	String help();

	String signout();

	String ok();

	String open();

	String privacySettings();

	String noLicense();
}
