/*
 * Wraps a datastore Chat entity, keeping its message list as JSON under one property and a
 * timestamp as an indexed long.
 */
package com.valdevel.collaboration.server.entity;

import com.valdevel.appcore.server.entities.AbstractEntity;
import com.valdevel.collaboration.shared.ChatMessage;
import com.google.appengine.api.datastore.Entity;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Logger;

public class ChatEntity extends AbstractEntity {

	private static final Logger logger = Logger.getLogger(ChatEntity.class.getName());

	public static final String KIND = "Chat";

	public static final String MESSAGES = "messages";

	public static final String TIMESTAMP = "timestamp";

	/**
	 * Wrapping the list gives the JSON helpers one concrete class to write and read, instead of a
	 * generic List whose element type would be lost on reading.
	 */
	static class ChatMessages implements Serializable {
		List<ChatMessage> messages;

		public ChatMessages() {
		}

		public ChatMessages(List<ChatMessage> messages) {
			this.messages = messages;
		}

		public List<ChatMessage> getMessages() {
			return messages;
		}
	}

	public ChatEntity(Entity entity) {
		super(entity);
	}

	public void setMessages(List<ChatMessage> messages) {
		setObjectAsJson(MESSAGES, new ChatMessages(messages));
	}

	public List<ChatMessage> getMessages() {
		ChatMessages chatMessages = getObjectFromJson(MESSAGES, ChatMessages.class);
		// A missing wrapper yields null instead of throwing.
		return chatMessages == null ? null : chatMessages.getMessages();
	}

	public void setTimestamp(long timestamp) {
		entity.setProperty(TIMESTAMP, timestamp);
	}

	public Long getTimestamp() {
		// The datastore returns whole numbers as Long, so the cast holds for values written by
		// setTimestamp.
		return (Long) entity.getProperty(TIMESTAMP);
	}
}
