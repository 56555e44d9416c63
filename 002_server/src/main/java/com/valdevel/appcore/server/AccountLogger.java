package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;

import java.util.logging.Level;

/**
 * Logging about one account: its messages name the account, and an account whose entity carries a
 * "logLevel" property (e.g. "WARNING") is logged at that level instead of the given one.
 */
public class AccountLogger {

	public static Level getLogLevel(AccountEntity account, Level level) {
		Object accountLevel = account == null ? null : account.getEntity().getProperty("logLevel");
		return accountLevel == null ? level : Level.parse((String) accountLevel);
	}

	public static String enrichMessage(AccountEntity account, String message) {
		return "[" + (account == null ? "no account" : account.getEmail()) + "] " + message;
	}
}
