/*
 * Implements the collaboration RPC service on top of the DBDrive database and the Drive API. It
 * covers revisions, chat, renaming, moving, trashing and listing files, example metadata from
 * examples.xml, and the file picker's columns, rows and folder tree. Most methods look up the
 * caller's account by email through db.getAccountByEmail and hand the work to db. runCommands
 * holds the state: each batch raises a revision counter on a "File" datastore entity and runs its
 * commands. Undoable commands are stored as child entities of that key with their undo and redo
 * forms, and later UndoCommand and RedoCommand batches read them back by key.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.AppCoreServiceImpl;
import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.DBCore;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.collaboration.server.entity.CommandEntity;
import com.valdevel.collaboration.shared.ChatMessage;
import com.valdevel.collaboration.shared.CollaborationService;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.DriveFileRevision;
import com.valdevel.collaboration.shared.Example;
import com.valdevel.collaboration.shared.QueryResult;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.command.RedoCommand;
import com.valdevel.collaboration.shared.command.RenameCommand;
import com.valdevel.collaboration.shared.command.UndoCommand;
import com.valdevel.collaboration.shared.event.RenameEvent;
import com.valdevel.collaboration.shared.picker.ColumnDefinition;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.SortDirection;
import com.google.appengine.api.datastore.Transaction;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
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
    /**
     * Drive's MIME type for folders; it filters picker queries and chooses the row icon.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /** The client's ClientConstants.FOLDER_ICON. */
    private static final String FOLDER_ICON = "&#xe06b;";

    /**
     * Read once when the class loads and shared by all requests; the cast fails class
     * initialization if the base servlet's database is not a DBDrive.
     */
    private final static DBDrive db = (DBDrive) AppCoreServlet.getDB();

    static {
        // Registers examples.xml from the context class loader under the name "examples" once per
        // class load. getExamples and createExample read their entries from it.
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
        // A forced save is queued as a GET task to /saveFile on the "saveFiles" queue, with the
        // id, actor and mimeType parameters that SaveFileServlet reads. Otherwise db.save receives
        // the actor's email rather than an account.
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


    /**
     * Any failure is logged with the actor, then rethrown wrapped in a new Exception that names
     * the query and the order.
     */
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

    /**
     * Gives the stored commands times that never repeat, so that the commands of one batch keep
     * their order and findCommandKey's strict comparisons skip none.
     */
    private static final AtomicLong clock = new AtomicLong();
    /**
     * Handed to each CommandEntity built here.
     */
    private static final Gson gson = new Gson();

    /**
     * Runs the batch in order. A command with undo support is stored under the file's key with its
     * undo and redo commands; UndoCommand and RedoCommand run those again. Every batch counts as a
     * new revision of the file.
     */
    @Override
    public CommandsResult runCommands(String lang, String actor, String uiChannel,
            String fileId, List<Command> commands)
            throws Exception {
        AccountEntity account = db.getAccountByEmail(actor);
        Locale locale = new Locale(lang);
        // Commands are stored as children of this key, so the file's commands share one ancestor
        // and the revision counter lives on the parent entity.
        Key fileKey = KeyFactory.createKey("File", fileId);
        CommandsResult result = new CommandsResult();
        // The revision is taken before any command runs and is shared by every command of the
        // batch; even an empty batch uses up one revision.
        result.setRevision(nextRevision(fileKey));
        for (Command command : commands) {
            if (command instanceof UndoCommand || command instanceof RedoCommand) {
                boolean undo = command instanceof UndoCommand;
                // The key is the string form of a stored command's datastore key, as returned
                // earlier in undoKey or redoKey.
                String key = undo ? ((UndoCommand) command).getUndoKey() : ((RedoCommand) command).getRedoKey();
                // A command without a compound is replayed alone. Otherwise every command stored
                // under the file with the same compound is fetched through db.getCompoundCommands.
                CommandEntity stored = new CommandEntity(db.getDatastore().get(KeyFactory.stringToKey(key)), gson);
                // undo runs the compound newest first, redo oldest first
                List<CommandEntity> compound = stored.getCompound() == null ? List.of(stored)
                        : db.getCompoundCommands(fileKey, stored.getCompound(), !undo, gson);
                for (CommandEntity entity : compound) {
                    // an undo or redo is applied by every page, the one that asked for it included
                    run(locale, account, null, fileId, result.getRevision(),
                            undo ? entity.getUndoCommand() : entity.getRedoCommand());
                    // an undone command is marked with its redo key until it is redone
                    if (undo) {
                        entity.getEntity().setUnindexedProperty(CommandEntity.REDO_KEY, key);
                    } else {
                        entity.getEntity().removeProperty(CommandEntity.REDO_KEY);
                    }
                    // Each entity is written back so the REDO_KEY change persists; dropUndone
                    // relies on that property to tell undone commands apart.
                    db.put(entity);
                }
                // This is the timestamp of the last command handled: the oldest one after an undo,
                // the newest one after a redo. findCommandKey searches onward from it for the next
                // command to offer.
                long last = (Long) compound.get(compound.size() - 1).getEntity().getProperty(CommandEntity.TIMESTAMP);
                String next = db.findCommandKey(fileId, account, fileKey, stored.getCompound(), last, undo);
                // After an undo, the redo key is the key just used and the undo key moves to the
                // command findCommandKey found. After a redo the two roles swap.
                result.setUndoKey(undo ? next : key);
                result.setRedoKey(undo ? key : next);
            } else {
                // A new command runs with the caller's uiChannel and returns its inverse, which is
                // stored below as the undo command.
                Command undoCommand = run(locale, account, uiChannel, fileId, result.getRevision(), command);
                if (command.isUndoSupported()) {
                    // Runs before the new entity is put. dropUndone stops at the newest command
                    // that lacks REDO_KEY, so storing the new command first would leave nothing to
                    // drop.
                    dropUndone(actor, fileKey);
                    Entity entity = new Entity(CommandEntity.KIND, fileKey);
                    // The clock never goes back and never repeats; two commands arriving at
                    // millisecond 1000 get 1000 and 1001.
                    entity.setProperty(CommandEntity.TIMESTAMP,
                            clock.updateAndGet(time -> Math.max(time + 1, System.currentTimeMillis())));
                    CommandEntity commandEntity = new CommandEntity(entity, gson);
                    commandEntity.setActor(actor);
                    commandEntity.setCompound(command.getCompound());
                    commandEntity.setUndoCommand(undoCommand);
                    commandEntity.setRedoCommand(command);
                    db.put(commandEntity);
                    // The new command becomes the undo target and redo is cleared; in a batch, the
                    // last undoable command sets the keys.
                    result.setUndoKey(KeyFactory.keyToString(entity.getKey()));
                    result.setRedoKey(null);
                }
            }
        }
        return result;
    }

    /**
     * Runs one command on the file and returns the command that undoes it.
     */
    private Command run(Locale locale, AccountEntity account, String uiChannel, String fileId, long revision,
            Command command) throws Exception {
        // Only RenameCommand is handled. Any other command throws, which fails the batch after the
        // earlier commands have already run and been stored.
        if (!(command instanceof RenameCommand)) {
            throw new Exception("Unknown command " + command.getClass().getName());
        }
        RenameCommand rename = (RenameCommand) command;
        // The old name and description are read before the rename, to build the inverse command.
        File old = db.getDrive(account, DRIVE_FILE_SCOPE).files().get(fileId).setSupportsTeamDrives(true)
                .setFields("name,description").execute();
        db.rename(locale, account, fileId, rename.getName(), rename.getDescription());
        // The event carries the batch revision and the uiChannel, which is null for undo and redo.
        db.sendFileEvent(fileId, new RenameEvent(uiChannel, fileId, revision, rename.getName(), rename.getDescription()));
        // A missing description becomes "" in the undo command.
        return new RenameCommand(old.getName(), old.getDescription() == null ? "" : old.getDescription());
    }

    /**
     * Deletes the actor's undone commands, the newest ones: after a new command they can no
     * longer be redone.
     */
    private void dropUndone(String actor, Key fileKey) {
        // Selects only this actor's commands under the file, newest first; other actors' commands
        // are never deleted.
        com.google.appengine.api.datastore.Query query = new com.google.appengine.api.datastore.Query(
                CommandEntity.KIND, fileKey)
                .setFilter(FilterOperator.EQUAL.of(CommandEntity.ACTOR, actor))
                .addSort(CommandEntity.TIMESTAMP, SortDirection.DESCENDING);
        for (Entity entity : db.getDatastore().prepare(query).asIterable()) {
            // Stops at the first command that is not undone, so only the unbroken run of undone
            // commands at the newest end goes. With 5 and 4 undone, 3 not undone and 2 undone,
            // only 5 and 4 are deleted.
            if (!entity.hasProperty(CommandEntity.REDO_KEY)) {
                break;
            }
            db.getDatastore().delete(entity.getKey());
        }
    }

    /**
     * Counts the file's batches in its "File" entity, the parent of its commands.
     */
    private long nextRevision(Key fileKey) throws Exception {
        // A one-element array lets the lambda hand its result out.
        long[] revision = new long[1];
        // The read, increment and write happen in one transaction, so concurrent batches on the
        // same file get distinct revisions.
        DBCore.retry(() -> {
            DatastoreService datastore = db.getDatastore();
            Transaction transaction = datastore.beginTransaction();
            try {
                Entity file;
                try {
                    file = datastore.get(transaction, fileKey);
                } catch (EntityNotFoundException e) {
                    // A file with no entity yet starts at revision 1.
                    file = new Entity(fileKey);
                }
                revision[0] = file.hasProperty("revision") ? (Long) file.getProperty("revision") + 1 : 1;
                file.setUnindexedProperty("revision", revision[0]);
                datastore.put(transaction, file);
                transaction.commit();
            } finally {
                // Rolls back when commit was not reached, for example after get or put threw.
                if (transaction.isActive()) {
                    transaction.rollback();
                }
            }
        }, 3);
        return revision[0];
    }

    @Override
    public QueryCapabilities getQueryCapabilities(String locale,
            String actor, String uiChannel, Map<String, Object> additionalData)
            throws Exception {
        // My Drive, read from Drive; an account without a Drive credential gets AccessDeniedException
        File root = db.getDrive(db.getAccountByEmail(actor), DRIVE_METADATA_READONLY_SCOPE).files().get("root")
                .setFields("id,name").execute();
        // Column titles come from the "picker" entry of the "messages" provider; the icon and
        // mimeType columns have none.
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
        // Builds a Drive query such as 'F1' in parents and trashed = false and name contains
        // 'rep'. With no folder id, it covers every non-trashed file the account can list.
        String q = (query.getFolderId() == null ? "" : quote(query.getFolderId()) + " in parents and ") + "trashed = false";
        if (query.getTerm() != null && !query.getTerm().isEmpty()) {
            q += " and name contains " + quote(query.getTerm());
        }
        // When both flags are set, "folders" wins over "files". Each flag is on only for the
        // string "true".
        if (isSet(additionalData, "folders")) {
            q += " and mimeType = '" + FOLDER_MIME_TYPE + "'";
        } else if (isSet(additionalData, "files")) {
            q += " and mimeType != '" + FOLDER_MIME_TYPE + "'";
        }
        QueryResult<DriveFile> files = listPickerFiles(locale, actor, q, query);
        // Dates use the request locale, with a medium date and a short time.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale(locale));
        List<Row> rows = new ArrayList<Row>();
        for (DriveFile file : files.getItems()) {
            // Row values follow the column order set in getQueryCapabilities, so a column added
            // there needs a value at the same position here.
            String icon = FOLDER_MIME_TYPE.equals(file.getMimeType()) ? "/images/folder.png" : "/images/file.png";
            rows.add(new Row(file.getFileId(), new ArrayList<String>(Arrays.asList(icon, file.getName(),
                    file.getLastModifyingUser(), format.format(file.getLastModified()), file.getMimeType()))));
        }
        return new QueryResult<Row>(rows, files.getCursor(), files.hasMoreEntries());
    }

    public QueryResult<Folder> getFolders(String locale, String actor, String uiChannel,
            Query query, String path,
            Map<String, Object> additionalData) throws Exception {
        // Lists the non-trashed folders directly under the query's folder, ordered by name and
        // paged by the query's cursor and length.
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
        // Only the String "true" counts; a Boolean true, a missing key or a null map gives false.
        return context != null && "true".equals(context.get(key));
    }

    /** A string of Drive's query language. */
    private static String quote(String value) {
        // Backslashes are escaped before quotes, so a'b\c becomes 'a\'b\\c'. In the other order,
        // the backslash added for the quote would be doubled.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public void trashFile(String locale, String email, String fileId, boolean trash)
            throws Exception {
        // Passing false for trash restores the file from the trash. Only the trashed field is set
        // on the update body.
        AccountEntity account = db.getAccountByEmail(email);
        Drive drive = db.getDrive(account, DRIVE_SCOPE);
        File file = new File();
        file.setTrashed(trash);
        drive.files().update(fileId, file).setSupportsTeamDrives(true).execute();
    }

    /**
     * Reads every field from the key's entries in examples.xml for the locale; an absent entry
     * leaves that field null.
     */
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
        return new Example(owner, folderId, folderName, name, description,
                category, image,
                thumbnail, background, previewUrl, videoId, helpUrl, pricingUrl, files);
    }

}
