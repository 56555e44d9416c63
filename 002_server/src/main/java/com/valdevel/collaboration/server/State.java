/*
 * Holds an action, a folder id, item ids and a user id, and converts itself to and from JSON with
 * Gson.
 */
package com.valdevel.collaboration.server;

import com.google.gson.Gson;

import java.util.Collection;

public class State {

	public String action;
	public Collection<String> ids;
	public String folderId;
	public String userId;

	public State() {
	}

	/**
	 * userId is left null here.
	 */
	public State(String action, String folderId, Collection<String> ids) {
		this.action = action;
		this.folderId = folderId;
		this.ids = ids;
	}

	/**
	 * Parses into a temporary instance and copies its four fields, since a constructor cannot
	 * replace this; null or "null" input makes the copy throw NullPointerException.
	 */
	public State(String json) {
		Gson gson = new Gson();
		State newState = gson.fromJson(json, State.class);
		this.action = newState.action;
		this.ids = newState.ids;
		this.folderId = newState.folderId;
		this.userId = newState.userId;
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this, State.class);
	}
}
