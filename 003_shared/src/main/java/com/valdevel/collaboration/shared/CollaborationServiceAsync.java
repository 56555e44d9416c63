/*
 * Client-side twin of CollaborationService that GWT pairs with it by name. Each method keeps the
 * same name and leading parameters, returns void, and appends an AsyncCallback typed with the
 * synchronous return type, so results or thrown exceptions arrive later in onSuccess or onFailure.
 * Method order need not match the synchronous interface, but any signature change there must be
 * repeated here or GWT compilation fails.
 */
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

public interface CollaborationServiceAsync extends AppCoreServiceAsync {
	/**
	 * The CommandsResult reaches only the callback, so anything read from it, such as the undo and
	 * redo keys, exists only after onSuccess runs.
	 */
	void runCommands(String locale, String actor,
			String uiChannel, String fileId, List<Command> commands,
			AsyncCallback<CommandsResult> asyncCallback);

	void getRevisions(String locale, String actor,
			String fileId, AsyncCallback<List<DriveFileRevision>> asyncCallback);

	void getRevision(String locale, String actor,
			String fileId, String revisionId,
			AsyncCallback<DriveFileRevision> asyncCallback);

	void getChatMessages(String locale, String actor,
			String fileId, Date since,
			AsyncCallback<List<ChatMessage>> asyncCallback);

	/**
	 * Methods that return void use AsyncCallback<Void>, whose onSuccess receives null; only a
	 * failure carries information.
	 */
	void sendChatMessage(String locale, String actor,
			String fileId, ChatMessage chatMessage,
			AsyncCallback<Void> asyncCallback);

	void rename(String locale, String actor, String fileId,
			String name, String description,
			AsyncCallback<Void> asyncCallback);

	void save(String locale, String actor, String fileId,
			String mimeType, boolean force, AsyncCallback<Void> asyncCallback);

	void getExample(String locale, String exampleId,
			AsyncCallback<Example> asyncCallback);

	void getExamples(String locale, AsyncCallback<List<Example>> asyncCallback);

	void moveToFolder(String locale, String actor, String fileId,
			String folderId, AsyncCallback<Void> asyncCallback);

	void searchFiles(String locale, String actor, String query,
			String orderBy, String cursor, int pageSize,
			AsyncCallback<QueryResult<DriveFile>> asyncCallback);

	void getQueryCapabilities(String locale, String actor,
			String uiChannel,
			Map<String, Object> context,
			AsyncCallback<QueryCapabilities> asyncCallback);

	/**
	 * The context map is typed Map<String, Object>, so each value put in it must itself be
	 * serializable by GWT RPC.
	 */
	void executeQuery(String locale, String actor, String uiChannel,
			Query query, Map<String, Object> context,
			AsyncCallback<QueryResult<Row>> asyncCallback);

	void getFolders(String locale, String actor,
			String uiChannel, Query query,
			String path, Map<String, Object> context,
			AsyncCallback<QueryResult<Folder>> asyncCallback);

	void trashFile(String locale, String actor, String fileId,
			boolean trash,
			AsyncCallback<Void> asyncCallback);

}
