/*
 * Command holding a redo key; it reports a maximum delay of zero and no undo support.
 */
package com.valdevel.collaboration.shared.command;

@SuppressWarnings("serial")
public class RedoCommand extends Command {
	private String redoKey;

	/**
	 * Empty constructor for serialization; redoKey then stays null.
	 */
	public RedoCommand() {
	}

	public RedoCommand(String redoKey) {
		this.redoKey = redoKey;
	}

	public String getRedoKey() {
		return redoKey;
	}

	@Override
	public int getMaxDelay() {
		return 0;
	}

	@Override
	public boolean isUndoSupported() {
		return false;
	}

}
