/*
 * Holds a file's new name and description. The uiChannel, file id and revision go to the
 * CommandEvent constructor, and the no-argument constructor leaves every field unset.
 */
package com.valdevel.collaboration.shared.event;

public class RenameEvent extends CommandEvent {
	private String name;
	private String description;

	public RenameEvent() {
	}

	public RenameEvent(String uiChannel, String fileId, long revision, String name, String description) {
		super(uiChannel, fileId, revision);
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
