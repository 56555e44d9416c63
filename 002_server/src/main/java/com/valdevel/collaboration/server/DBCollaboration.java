package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.collaboration.shared.ChatMessage;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.i18n.MessageManager;
import org.apache.commons.i18n.XMLMessageProvider;

/**
 * The program's DBDrive (named by the system property appcore.db): a file's content is the
 * transcript of its chat. Created once when the server starts, it registers the server's messages.
 */
public class DBCollaboration extends DBDrive {

	public DBCollaboration() {
		MessageManager.addMessageProvider("messages",
				new XMLMessageProvider(DBCollaboration.class.getResourceAsStream("/messages.xml")));
	}

	/**
	 * The chat messages kept for the file, one a line: time, name and text.
	 */
	@Override
	protected String toFileContent(Locale locale, AccountEntity account, String fileId) {
		StringBuilder content = new StringBuilder();
		for (ChatMessage message : getChatMessages(locale, account, fileId, new Date(0))) {
			content.append(String.format(locale, "%tF %<tT %s: %s%n", message.getTimestamp(),
					message.getDisplayName(), message.getMessage()));
		}
		return content.toString();
	}
}
