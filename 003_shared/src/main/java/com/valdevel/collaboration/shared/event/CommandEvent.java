/*
 * Event that carries a UI channel, a file id and a revision, with isLocal comparing a given
 * channel against the stored one.
 */
package com.valdevel.collaboration.shared.event;

import com.valdevel.appcore.shared.event.TaskEvent;

public class CommandEvent extends TaskEvent {
	private String uiChannel;
	private String fileId;
	private long revision;

	public CommandEvent() {
		super();
	}

	/**
	 * Revision defaults to 0 when none is given.
	 */
	public CommandEvent(String uiChannel, String fileId) {
		this(uiChannel, fileId, 0L);
	}

	public CommandEvent(String uiChannel, String fileId, long revision) {
		this.uiChannel = uiChannel;
		this.fileId = fileId;
		this.revision = revision;
	}

	public String getFileId() {
		return this.fileId;
	}

	public long getRevision() {
		return this.revision;
	}

	/**
	 * Throws NullPointerException for a null argument; a null stored channel just gives false.
	 */
	public boolean isLocal(String uiChannel) {
		return uiChannel.equals(this.uiChannel);
	}
}
