/*
 * Abstract base for the commands sent in runCommands; each subclass must state a maximum delay and
 * whether undo is supported.
 */
package com.valdevel.collaboration.shared.command;

import com.google.gwt.user.client.rpc.IsSerializable;

public abstract class Command implements IsSerializable {
	
	private String compound;
	
	abstract public int getMaxDelay();
	abstract public boolean isUndoSupported();
	
	public void setCompound(String compound) {
		this.compound = compound;
	}
	public String getCompound() {
		return compound;
	} 
	public boolean isLightweight() {
		return false;
	}
}
