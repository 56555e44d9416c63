/*
 * Event naming a file with two flags, trashed and forever. Only the three-argument constructor
 * sets them, so the no-argument form gives a null id and both flags false.
 */
package com.valdevel.collaboration.shared.event;

import com.valdevel.appcore.shared.event.TaskEvent;

public class FileTrashedEvent extends TaskEvent {

	public FileTrashedEvent() {
		super();
	}

	public FileTrashedEvent(String fileId, boolean trashed, boolean forever) {
		this.fileId = fileId;
		this.trashed = trashed;
		this.forever = forever;
	}

	private String fileId;

	private boolean trashed;

	private boolean forever;

	public String getFileId() {
		return fileId;
	}

	public boolean isTrashed() {
		return trashed;
	}

	public boolean isForever() {
		return forever;
	}
}
