/*
 * Mutable reply to runCommands, holding undo and redo keys, a next-sync value and a revision, each
 * set through its own setter.
 */
package com.valdevel.collaboration.shared.command;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CommandsResult implements IsSerializable {
	/**
	 * With no constructor declared, the keys start null and nextSync and revision start at 0 until
	 * set.
	 */
	private String undoKey;
	private String redoKey;
	private long nextSync;
	private long revision;
	
	public void setUndoKey(String undoKey) {
		this.undoKey = undoKey;
	}
	
	public void setRedoKey(String redoKey) {
		this.redoKey = redoKey;
	}
	
	public String getUndoKey() {
		return undoKey;
	}
	
	public String getRedoKey() {
		return redoKey;
	}
	
	public long getNextSync() {
		return nextSync;
	}
	public void setNextSync(long nextSync) {
		this.nextSync = nextSync;
	}
	
	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}
}
