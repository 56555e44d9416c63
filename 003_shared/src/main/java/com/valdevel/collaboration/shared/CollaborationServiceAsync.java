package com.valdevel.collaboration.shared;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Client-side counterpart of CollaborationService. Each call returns at once, and its result or
 * the Exception thrown by the synchronous method reaches the trailing callback.
 */
public interface CollaborationServiceAsync extends AppCoreServiceAsync {
	void runCommands(String actor, String userId,
			String fileId, String revisionKey, List<Command> commands,
			AsyncCallback<CommandsResult> asyncCallback);

	void getRevisions(String actor, String userId,
			String fileId, AsyncCallback<List<DriveFileRevision>> asyncCallback);

	void getRevision(String actor, String userId,
			String fileId, String revisionId,
			AsyncCallback<DriveFileRevision> asyncCallback);

	void getChatMessages(String actor, String userId,
			String fileId, Date since,
			AsyncCallback<List<ChatMessage>> asyncCallback);

	/**
	 * A Void callback gets null in onSuccess once the call completes.
	 */
	void sendChatMessage(String actor, String userId,
			String fileId, ChatMessage chatMessage,
			AsyncCallback<Void> asyncCallback);

	void rename(String actor, String userId, String fileId,
			String newName, String oldName,
			AsyncCallback<Void> asyncCallback);

	/**
	 * asNewRevision is passed in the same position as storeNewRevision in the synchronous save.
	 */
	void save(String actor, String userId, String fileId,
			String content, boolean asNewRevision, AsyncCallback<Void> asyncCallback);

	void getExample(String exampleId, String language,
			AsyncCallback<Example> asyncCallback);

	void getExamples(String language, AsyncCallback<List<Example>> asyncCallback);

	void moveToFolder(String actor, String userId, String fileId,
			String folderId, AsyncCallback<Void> asyncCallback);

	/**
	 * maxResults is a primitive int, so callers must always give an explicit value; null is not
	 * possible.
	 */
	void searchFiles(String actor, String userId, String folderId,
			String mimeType, String cursor, int maxResults,
			AsyncCallback<QueryResult<DriveFile>> asyncCallback);

	void getQueryCapabilities(String actor, String userId,
			String fileId,
			Map<String, Object> context,
			AsyncCallback<QueryCapabilities> asyncCallback);

	/**
	 * The context map travels over RPC, so its values must be types the GWT serializer can handle.
	 */
	void executeQuery(String actor, String userId, String fileId,
			Query query, Map<String, Object> context,
			AsyncCallback<QueryResult<Row>> asyncCallback);

	void getFolders(String actor, String userId,
			String fileId, Query query,
			String folderId, Map<String, Object> context,
			AsyncCallback<QueryResult<Folder>> asyncCallback);

	void trashFile(String actor, String userId, String fileId,
			boolean rename,
			AsyncCallback<Void> asyncCallback);

}
