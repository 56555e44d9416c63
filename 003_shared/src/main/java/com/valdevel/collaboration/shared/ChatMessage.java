/*
 * Carries one chat entry between client and server as a serializable value; with no setters, each
 * field holds only what the five-argument constructor put there.
 */
package com.valdevel.collaboration.shared;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class ChatMessage implements Serializable {
	private String displayName;
	private String photoUrl;
	private String color;
	private String message;
	private Date timestamp;

	/**
	 * Needed by serialization, which builds an empty instance first; used directly, every field
	 * stays null.
	 */
	public ChatMessage() {
	}

	public ChatMessage(String displayName, String photoUrl, String color,
			String message, Date timestamp) {
		this.displayName = displayName;
		this.photoUrl = photoUrl;
		this.color = color;
		this.message = message;
		this.timestamp = timestamp;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getColor() {
		return color;
	}

	public String getMessage() {
		return message;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
