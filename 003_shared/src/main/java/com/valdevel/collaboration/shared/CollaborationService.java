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

@SuppressWarnings("serial")
@RemoteServiceRelativePath("collaborationService")
public interface CollaborationService extends AppCoreService {
	/**
	 * The returned CommandsResult carries the new revision, the next sync value and any undo/redo
	 * keys.
	 */
	CommandsResult runCommands(String actor, String userId,
			String fileId, String revisionKey, List<Command> commands)
			throws Exception;

	List<DriveFileRevision> getRevisions(String actor, String userId,
			String fileId) throws Exception;

	DriveFileRevision getRevision(String actor, String userId,
			String fileId, String revisionId) throws Exception;

	void sendChatMessage(String actor, String userId,
			String fileId, ChatMessage chatMessage) throws Exception;

	List<ChatMessage> getChatMessages(String actor, String userId,
			String fileId, Date since) throws Exception;

	void rename(String actor, String userId, String fileId,
			String name, String mimeType) throws Exception;

	void save(String actor, String userId, String fileId,
			String content, boolean storeNewRevision) throws Exception;

	List<Example> getExamples(String language) throws Exception;

	Example getExample(String exampleId, String language) throws Exception;
	
	void moveToFolder(String actor, String userId, String fileId,
			String folderId) throws Exception;

	/**
	 * To page, pass the cursor from an earlier QueryResult and stop once hasMoreEntries is false.
	 */
	QueryResult<DriveFile> searchFiles(String actor, String userId,
			String folderId, String mimeType,
			String cursor, int maxResults) throws Exception;

	QueryCapabilities getQueryCapabilities(String actor, String userId,
			String fileId,
			Map<String, Object> context) throws Exception;

	QueryResult<Row> executeQuery(String actor, String userId,
			String fileId, Query query,
			Map<String, Object> context) throws Exception;

	QueryResult<Folder> getFolders(String actor, String userId,
			String fileId, Query query,
			String folderId, Map<String, Object> context) throws Exception;

	/**
	 * The boolean rename flag is passed through as given.
	 */
	void trashFile(String actor, String userId, String fileId,
			boolean rename) throws Exception;
}
