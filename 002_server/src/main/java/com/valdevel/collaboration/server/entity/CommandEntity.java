/*
 * Wraps a datastore Command entity holding an actor, a compound marker, and a redo and an undo
 * command. Each command is stored as JSON text beside its concrete class name, and the getters use
 * that name with the Gson instance passed in at construction to rebuild the right Command
 * subclass.
 */
package com.valdevel.collaboration.server.entity;

import com.valdevel.appcore.server.entities.TransientEntity;
import com.valdevel.collaboration.shared.command.Command;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Text;
import com.google.gson.Gson;

public class CommandEntity extends TransientEntity {

	public static final String KIND = "Command";
	public static final String ACTOR = "a";
	public static final String COMPOUND = "c";
	public static final String REDO_COMMAND_CLASS = "rc";
	public static final String UNDO_COMMAND_CLASS = "uc";
	public static final String REDO_COMMAND = "r";
	public static final String UNDO_COMMAND = "u";
	public static final String REDO_KEY = "rk";
	public static final String UNDO_KEY = "uk";

	/**
	 * The same instance both writes and reads the commands, so it must be able to handle every
	 * concrete command type.
	 */
	private Gson gson;

	public CommandEntity(Entity entity, Gson gson) {
		super(entity);
		this.gson = gson;
	}

	public String getActor() {
		return (String) getEntity().getProperty(ACTOR);
	}

	public void setActor(String actor) {
		getEntity().setProperty(ACTOR, actor);
	}

	public String getCompound() {
		return (String) getEntity().getProperty(COMPOUND);
	}

	public void setCompound(String compound) {
		getEntity().setProperty(COMPOUND, compound);
	}

	// The concrete class name is stored so the JSON can be turned back into the right command type
	public void setCommandClass(Command command, String property) {
		entity.setUnindexedProperty(property, command.getClass().getName());

	}

	/**
	 * Returns null when the stored name no longer resolves to a class; a missing property makes
	 * Class.forName throw NullPointerException instead.
	 */
	public Class getCommandClass(String property) {
		Class commandClass;
		try {
			commandClass = Class.forName((String) entity.getProperty(property));
		} catch (ClassNotFoundException e) {
			return null;
		}
		return commandClass;
	}

	public void setUndoCommand(Command command) {
		setCommandClass(command, UNDO_COMMAND_CLASS);
		// Text holds long JSON without the length limit on indexed string properties and is never
		// indexed.
		entity.setUnindexedProperty(UNDO_COMMAND, new Text(gson.toJson(command)));
	}

	public Command getUndoCommand() {
		Text undoCommand = (Text) entity.getProperty(UNDO_COMMAND);
		// The class property is consulted only when the command text is present; with no text the
		// result is null.
		return undoCommand == null ? null : (Command) gson.fromJson(undoCommand.getValue(), getCommandClass(UNDO_COMMAND_CLASS));
	}

	public void setRedoCommand(Command command) {
		setCommandClass(command, REDO_COMMAND_CLASS);
		// Mirrors setUndoCommand, writing the class name first and then the JSON.
		entity.setUnindexedProperty(REDO_COMMAND, new Text(gson.toJson(command)));
	}

	public Command getRedoCommand() {
		Text redoCommand = (Text) entity.getProperty(REDO_COMMAND);
		return redoCommand == null ? null : (Command) gson.fromJson(redoCommand.getValue(), getCommandClass(REDO_COMMAND_CLASS));
	}
}
