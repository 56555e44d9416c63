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
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.util.ArrayList;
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
        throw new Exception(
                "getQueryCapabilities() not implemented");
    }

    @Override
    public QueryResult<Row> executeQuery(String locale, String actor,
            String uiChannel, Query query, Map<String, Object> additionalData)
            throws Exception {
        throw new Exception(
                "executeQuery() not implemented");
    }

    public QueryResult<Folder> getFolders(String locale, String actor, String uiChannel,
            Query query, String parentFolderId,
            Map<String, Object> additionalData) throws Exception {
        throw new Exception(
                "getFolders() not implemented");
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
