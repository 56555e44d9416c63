/*
 * Command holding an undo key; it reports a maximum delay of zero and no undo support.
 */
package com.valdevel.collaboration.shared.command;

@SuppressWarnings("serial")
public class UndoCommand extends Command {
	private String undoKey;

	/**
	 * Empty constructor for serialization; undoKey then stays null.
	 */
	public UndoCommand() {
	}

	public UndoCommand(String undoKey) {
		this.undoKey = undoKey;
	}

	public String getUndoKey() {
		return undoKey;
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
