/*
 * Holds server-side names for request parameters, the save queue and task URL paths, and joins
 * them with the shared and app-core constants by extending both interfaces.
 */
package com.valdevel.collaboration.server;

import com.valdevel.collaboration.shared.SharedConstants;

public interface ServerConstants extends SharedConstants, com.valdevel.appcore.server.ServerConstants {

	public final static String PARAMETER_DRIVE_STATE = "state";
	public final static String PARAMETER_DRIVE_CALLBACK = "callback";
	public final static String PARAMETER_CHANGES_PAGE_TOKEN = "cpt";

	/**
	 * SaveFilesServlet adds one task per pending save to this queue, each aimed at SAVE_FILE_TASK.
	 */
	public static final String SAVE_FILES_QUEUE = "saveFiles";
	public static final String SAVE_FILE_TASK = "/saveFile";
	public static final String PROCESS_CHANGES_TASK = "/processChanges";
	public static final String NOTIFICATIONS_TASK = "/notifications";

	public static final String NEXT_SYNC = "nextSync";

}
