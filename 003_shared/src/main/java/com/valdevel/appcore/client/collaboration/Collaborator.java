package com.valdevel.appcore.client.collaboration;

import java.io.Serializable;

/**
 * One page that has the file open: its user, the colour that marks them, and the page's session.
 * Built by the server, which keeps it in memcache.
 */
@SuppressWarnings("serial")
public class Collaborator implements Serializable {

	private String email;
	private String displayName;
	private String photoUrl;
	private String color;
	private String sessionId;

	/**
	 * For GWT RPC.
	 */
	protected Collaborator() {
	}

	public Collaborator(String email, String displayName, String photoUrl, String color, String sessionId) {
		this.email = email;
		this.displayName = displayName;
		this.photoUrl = photoUrl;
		this.color = color;
		this.sessionId = sessionId;
	}

	public String email() {
		return email;
	}

	public String displayName() {
		return displayName;
	}

	public String photoUrl() {
		return photoUrl;
	}

	public String color() {
		return color;
	}

	public String sessionId() {
		return sessionId;
	}
}
