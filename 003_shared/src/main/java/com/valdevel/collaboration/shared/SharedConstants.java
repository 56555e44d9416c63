/*
 * Adds Drive OAuth scopes and parameter names to the inherited constant set; interface fields are
 * implicitly public, static and final.
 */
package com.valdevel.collaboration.shared;

import com.valdevel.appcore.shared.Scope;

public interface SharedConstants extends com.valdevel.appcore.shared.SharedConstants {
	Scope DRIVE_SCOPE = new Scope(
			"https://www.googleapis.com/auth/drive");
	/**
	 * Each narrower scope is built with a broader one as its first argument: three under
	 * DRIVE_SCOPE, and metadata read-only under DRIVE_READONLY_SCOPE.
	 */
	Scope DRIVE_FILE_SCOPE = new Scope(DRIVE_SCOPE,
			"https://www.googleapis.com/auth/drive.file");
	Scope DRIVE_READONLY_SCOPE = new Scope(DRIVE_SCOPE,
			"https://www.googleapis.com/auth/drive.readonly");

	Scope DRIVE_METADATA_SCOPE = new Scope(DRIVE_SCOPE,
			"https://www.googleapis.com/auth/drive.metadata");
	Scope DRIVE_METADATA_READONLY_SCOPE = new Scope(DRIVE_READONLY_SCOPE,
			"https://www.googleapis.com/auth/drive.metadata.readonly");

	String DRIVE_ACTION_CREATE = "create";
	String DRIVE_ACTION_OPEN = "open";

	String DRIVE_ACTION = "driveAction";
	String DRIVE_FILE_ID = "driveFileId";
	String DRIVE_PARENT_ID = "driveParentId";
	String EXAMPLE_ID = "exampleId";
	
	String PARAMETER_ACTOR = "actor";
}
