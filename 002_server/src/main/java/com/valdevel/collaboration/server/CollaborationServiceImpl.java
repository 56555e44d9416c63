package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.AppCoreServiceImpl;
import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.collaboration.shared.ChatMessage;
import com.valdevel.collaboration.shared.CollaborationService;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.DriveFileRevision;
import com.valdevel.collaboration.shared.Example;
import com.valdevel.collaboration.shared.QueryResult;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.picker.ColumnDefinition;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.i18n.MessageManager;
import org.apache.commons.i18n.XMLMessageProvider;

public class CollaborationServiceImpl extends AppCoreServiceImpl implements
        CollaborationService, ServerConstants {

    private static final Logger logger = Logger
            .getLogger(CollaborationServiceImpl.class.getName());

    /** The rows and tree nodes a picker request asks for. */
    private static final int PICKER_PAGE_SIZE = 20;
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /** The client's ClientConstants.FOLDER_ICON. */
    private static final String FOLDER_ICON = "&#xe06b;";

    private final static DBDrive db = (DBDrive) AppCoreServlet.getDB();

    static {
        MessageManager.addMessageProvider("examples",
                new XMLMessageProvider(Thread.currentThread()
                        .getContextClassLoader().getResourceAsStream(
                                "examples.xml")));
    }

    public List<DriveFileRevision> getRevisions(String locale,
            String actor, String fileId) throws Exception {
        AccountEntity account = db
                .getAccountByEmail(actor);
        return db.getRevisions(account, fileId);
    }

    @Override
    public DriveFileRevision getRevision(String locale,
            String email, String fileId, String revisionId) throws Exception {
        AccountEntity account = db.getAccountByEmail(email);
        return db.getRevision(account, fileId, revisionId);
    }

    @Override
    public void sendChatMessage(String locale, String email, String fileId,
                                ChatMessage chatMessage)
            throws Exception {
        AccountEntity account = db.getAccountByEmail(email);
        db.sendChatMessage(new Locale(locale), account, fileId, chatMessage);
    }

    @Override
    public List<ChatMessage> getChatMessages(String locale, String email, String fileId,
                                             Date timestamp) throws Exception {
        AccountEntity account = db.getAccountByEmail(email);
        return db.getChatMessages(new Locale(locale), account, fileId, timestamp);
    }

    @Override
    public void save(String locale, String actor, String fileId, String mimeType,
            boolean force) throws Exception {
        if (force) {
            logger.log(Level.INFO, "Force save for actor=" + actor + ", file="
                    + fileId);
            Queue saveFilesQueue = QueueFactory
                    .getQueue("saveFiles");
            saveFilesQueue.add(TaskOptions.Builder.withUrl("/saveFile")
                    .method(TaskOptions.Method.GET).param("id", fileId)
                    .param("actor", actor).param("mimeType", mimeType));
        } else {
            logger.log(Level.INFO, "Schedule save request for actor=" + actor
                    + ", file=" + fileId);
            db.save(actor, fileId, mimeType);
        }
    }

    @Override
    public void rename(String lang, String actor, String fileId, String name,
                       String description) throws Exception {
        AccountEntity account = db.getAccountByEmail(actor);
        Locale locale = new Locale(lang);
        db.rename(locale, account, fileId, name, description);
    }

    @Override
    public List<Example> getExamples(String lang)
            throws Exception {
        Locale locale = new Locale(lang);
        List<Example> examples = new ArrayList<Example>();
        String popularKeys[] = MessageManager.getText("examples",
                "examples", "popular", null, locale).split(",");
        for (int i = 0; i < popularKeys.length; i++) {
            Example popularExample = createExample(popularKeys[i], locale);
            popularExample.setCategory("categoryPopular");
            examples.add(popularExample);
        }
        String keys[] = MessageManager.getText("examples",
                "examples", "examples", null, locale).split(",");
        for (int i = 0; i < keys.length; i++) {
            examples.add(createExample(keys[i], locale));
        }
        return examples;
    }

    @Override
    public Example getExample(String locale, String exampleId)
            throws Exception {
        return createExample(exampleId, new Locale(locale));
    }

    @Override
    public void moveToFolder(String lang, String actor, String fileId, String selectedFolderId)
            throws Exception {
        AccountEntity account = db.getAccountByEmail(actor);
        logger.log(
                AccountLogger.getLogLevel(account, Level.INFO),
                AccountLogger.enrichMessage(account,
                        "Moving file with id=" + fileId + " to folder with id="
                                + selectedFolderId));
        Locale locale = new Locale(lang);
        db.moveToFolder(locale, account, fileId, selectedFolderId);
    }


    @Override
    public QueryResult<DriveFile> searchFiles(String locale, String actor, String query, String orderBy, String cursor, int pageSize)
            throws Exception {
        try {
            return db.listFiles(new Locale(locale), db.getAccountByEmail(actor), query, orderBy, cursor, pageSize);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to query files with actor=" + actor + ", query="
                    + query + ", order by=" + orderBy, e);
            throw new Exception("Failed to query files with query=" + query + ", order by=" + orderBy, e);
        }
    }

    @Override
    public CommandsResult runCommands(String locale, String actor, String uiChannel,
            String fileId, List<Command> commands)
            throws Exception {
        throw new Exception(
                "runCommands() not implemented");
    }

    @Override
    public QueryCapabilities getQueryCapabilities(String locale,
            String actor, String uiChannel, Map<String, Object> additionalData)
            throws Exception {
        // My Drive, read from Drive; an account without a Drive credential gets AccessDeniedException
        File root = db.getDrive(db.getAccountByEmail(actor), DRIVE_METADATA_READONLY_SCOPE).files().get("root")
                .setFields("id,name").execute();
        Map<String, String> names = MessageManager.getEntries("messages", "picker", new Locale(locale));
        // in the order of the row values; the invisible mimeType comes last, after the visible ones
        List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>(Arrays.asList(
                new ColumnDefinition("icon", null, 36, ColumnDefinition.Type.IMAGE, true, false),
                new ColumnDefinition("name", names.get("name"), null, ColumnDefinition.Type.STRING, true, true),
                new ColumnDefinition("lastModifyingUser", names.get("lastModifyingUser"), 140,
                        ColumnDefinition.Type.STRING, true, false),
                new ColumnDefinition("modifiedTime", names.get("modifiedTime"), 160, ColumnDefinition.Type.STRING, true, false),
                new ColumnDefinition("mimeType", null, null, ColumnDefinition.Type.STRING, false, false)));
        // the open picker lists all the user's files, without a folder tree
        List<Folder> folders = isSet(additionalData, "files") ? null : new ArrayList<Folder>(
                Arrays.asList(new Folder(root.getId(), root.getName(), FOLDER_ICON, null, true)));
        return new QueryCapabilities(columns, folders, null, PICKER_PAGE_SIZE, PICKER_PAGE_SIZE, false,
                new QueryCapabilities.SearchCapabilities());
    }

    @Override
    public QueryResult<Row> executeQuery(String locale, String actor,
            String uiChannel, Query query, Map<String, Object> additionalData)
            throws Exception {
        String q = (query.getFolderId() == null ? "" : quote(query.getFolderId()) + " in parents and ") + "trashed = false";
        if (query.getTerm() != null && !query.getTerm().isEmpty()) {
            q += " and name contains " + quote(query.getTerm());
        }
        if (isSet(additionalData, "folders")) {
            q += " and mimeType = '" + FOLDER_MIME_TYPE + "'";
        } else if (isSet(additionalData, "files")) {
            q += " and mimeType != '" + FOLDER_MIME_TYPE + "'";
        }
        QueryResult<DriveFile> files = listPickerFiles(locale, actor, q, query);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale(locale));
        List<Row> rows = new ArrayList<Row>();
        for (DriveFile file : files.getItems()) {
            String icon = FOLDER_MIME_TYPE.equals(file.getMimeType()) ? "/images/folder.png" : "/images/file.png";
            rows.add(new Row(file.getFileId(), new ArrayList<String>(Arrays.asList(icon, file.getName(),
                    file.getLastModifyingUser(), format.format(file.getLastModified()), file.getMimeType()))));
        }
        return new QueryResult<Row>(rows, files.getCursor(), files.hasMoreEntries());
    }

    public QueryResult<Folder> getFolders(String locale, String actor, String uiChannel,
            Query query, String parentFolderId,
            Map<String, Object> additionalData) throws Exception {
        QueryResult<DriveFile> files = listPickerFiles(locale, actor, quote(query.getFolderId())
                + " in parents and mimeType = '" + FOLDER_MIME_TYPE + "' and trashed = false", query);
        List<Folder> folders = new ArrayList<Folder>();
        for (DriveFile file : files.getItems()) {
            // Drive doesn't tell whether a folder has subfolders: each can be opened
            folders.add(new Folder(file.getFileId(), file.getName(), FOLDER_ICON, null, true));
        }
        return new QueryResult<Folder>(folders, files.getCursor(), files.hasMoreEntries());
    }

    /** One page of the picker's query, by name, continued by the cursor (Drive's page token). */
    private QueryResult<DriveFile> listPickerFiles(String locale, String actor, String q, Query query)
            throws Exception {
        return db.listFiles(new Locale(locale), db.getAccountByEmail(actor), q, "name", query.getCursor(),
                query.getLength());
    }

    private static boolean isSet(Map<String, Object> context, String key) {
        return context != null && "true".equals(context.get(key));
    }

    /** A string of Drive's query language. */
    private static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public void trashFile(String locale, String email, String fileId, boolean trash)
            throws Exception {
        AccountEntity account = db.getAccountByEmail(email);
        Drive drive = db.getDrive(account, DRIVE_SCOPE);
        File file = new File();
        file.setTrashed(trash);
        drive.files().update(fileId, file).setSupportsTeamDrives(true).execute();
    }

    protected Example createExample(String key, Locale locale) {
        Map<String, String> entries = MessageManager.getEntries("examples",
                key, locale);
        String owner = entries.get("owner");
        String folderId = entries.get("folderId");
        String folderName = entries.get("folderName");
        String name = entries.get("name");
        String description = entries.get("description");
        String category = entries.get("category");
        String image = entries.get("image");
        String background = entries.get("background");
        String thumbnail = entries.get("thumbnail");
        String previewUrl = entries.get("previewUrl");
        String videoId = entries.get("videoId");
        String helpUrl = entries.get("helpUrl");
        String pricingUrl = entries.get("pricingUrl");
        String files = entries.get("files");
        Example example = new Example(owner, folderId, folderName, name, description,
                category, image,
                thumbnail, background, previewUrl, videoId, helpUrl, pricingUrl, files);
        return example;
    }

}
