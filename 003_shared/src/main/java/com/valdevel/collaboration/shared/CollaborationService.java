/*
 * Declares the GWT RPC contract the client uses for a shared document: running editing commands,
 * reading revisions, chat, renaming, saving, moving and trashing files, browsing examples, and
 * searching or querying for a picker. Every call except the two example lookups takes a locale and
 * an actor, and file-level calls also take a fileId. CollaborationServiceAsync must mirror each
 * method declared here.
 */
package com.valdevel.collaboration.shared;

import com.valdevel.appcore.shared.AppCoreService;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The annotation binds the generated client proxy to the path collaborationService relative to the
 * module base URL, so the server mapping has to use that same name.
 */
@SuppressWarnings("serial")
@RemoteServiceRelativePath("collaborationService")
public interface CollaborationService extends AppCoreService {
	/**
	 * Sends a whole batch of commands in one round trip; the CommandsResult returns undo and redo
	 * keys, a revision and a next-sync value.
	 */
	CommandsResult runCommands(String locale, String actor,
			String uiChannel, String fileId, List<Command> commands)
			throws Exception;

	List<DriveFileRevision> getRevisions(String locale, String actor,
			String fileId) throws Exception;

	DriveFileRevision getRevision(String locale, String actor,
			String fileId, String revisionId) throws Exception;

	void sendChatMessage(String locale, String actor,
			String fileId, ChatMessage chatMessage) throws Exception;

	List<ChatMessage> getChatMessages(String locale, String actor,
			String fileId, Date since) throws Exception;

	void rename(String locale, String actor, String fileId,
			String name, String description) throws Exception;

	void save(String locale, String actor, String fileId,
			String mimeType, boolean force) throws Exception;

	List<Example> getExamples(String locale) throws Exception;

	Example getExample(String locale, String exampleId) throws Exception;
	
	void moveToFolder(String locale, String actor, String fileId,
			String folderId) throws Exception;

	/**
	 * Paged search: the caller passes a cursor and a page size, and the QueryResult returns the
	 * items together with its own cursor and more-entries flag.
	 */
	QueryResult<DriveFile> searchFiles(String locale, String actor,
			String query, String orderBy,
			String cursor, int pageSize) throws Exception;

	QueryCapabilities getQueryCapabilities(String locale, String actor,
			String uiChannel,
			Map<String, Object> context) throws Exception;

	QueryResult<Row> executeQuery(String locale, String actor,
			String uiChannel, Query query,
			Map<String, Object> context) throws Exception;

	QueryResult<Folder> getFolders(String locale, String actor,
			String uiChannel, Query query,
			String path, Map<String, Object> context) throws Exception;

	/**
	 * Declaring Exception lets any server failure surface on the client through the callback's
	 * failure path.
	 */
	void trashFile(String locale, String actor, String fileId,
			boolean trash) throws Exception;
}
