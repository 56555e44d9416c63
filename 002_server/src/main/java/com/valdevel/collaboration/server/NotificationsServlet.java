/*
 * Subscribes an account to Drive change notifications and turns each notification into a queued
 * processing task. doGet takes actor and callback parameters and, if a resource id is stored,
 * stops the account's previous watch channel and processes pending changes from the saved page
 * token. It then gets a fresh start page token and watches changes with a web_hook channel aimed
 * at callback. The new token and the channel's resource id are saved on the account. Drive then
 * posts to doPost with the channel token "actor=<email>", and a "change" state queues a GET to
 * /processChanges.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Channel;
import com.google.api.services.drive.model.StartPageToken;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class NotificationsServlet extends HttpServlet implements ServerConstants {

    private static final Logger logger = Logger
            .getLogger(NotificationsServlet.class.getName());

    private static final Gson gson = new Gson();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Drive sends the resource state and the channel token as headers; any state other than
        // "change", such as "sync", queues nothing.
        String state = req.getHeader("X-Goog-Resource-State");
        String token = req.getHeader("X-Goog-Channel-Token");
        logger.log(Level.INFO, "Notification from Google Drive,  state=" + state
                + ", token=" + token);
        // The token is the "actor=<email>" string set in doGet; a missing header gives an empty
        // map and no task.
        Map<String, String> tokens = extractTokens(token);
        String actor = tokens.get("actor");
        if (actor != null && state != null && state.equals("change")) {
            Queue processChangedQueue = QueueFactory
                    .getQueue("saveFiles");
            // The task carries only the actor, so ProcessChangesServlet receives no cpt parameter
            // from it.
            processChangedQueue.add(TaskOptions.Builder.withUrl("/processChanges")
                    .method(TaskOptions.Method.GET).param("actor", actor));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String actor = req.getParameter("actor");
        String callback = req.getParameter("callback");
        if (actor == null || callback == null) {
            logger.log(Level.WARNING,
                    "Parameter missing for setting up drive notifications!");
        }
        logger.log(Level.INFO,
                "Listening to drive notifications for actor=" + actor
                        + ", callback=" + callback);
        try {
            AccountEntity account = Collaboration.getDB()
                    .getAccountByEmail(actor);
            Drive drive = Collaboration.getDB().getDrive(account,
                    DRIVE_SCOPE);
            Channel channel = new Channel();
            String id = account.getEmail().replace('@', '-').replace('.', '-');
            String resourceId = account.getChannelResourceId();

            channel.setId(id);
            // The token uses the key=value form that extractTokens parses in doPost.
            channel.setToken("actor=" + account.getEmail());

            // stop drive notification if any
            if (resourceId != null) {
                logger.log(AccountLogger.getLogLevel(account, Level.INFO),
                        AccountLogger.enrichMessage(account,
                                "Stopping drive notifications with id=" + id
                                        + ", resource id=" + resourceId));
                // Stopping a channel needs both its id and the resource id Drive returned when the
                // watch started.
                channel.setResourceId(resourceId);

                try {
                    drive.channels()
                            .stop(channel)
                            .execute();
                } catch (Exception e) {
                    logger.log(AccountLogger.getLogLevel(account, Level.WARNING),
                            AccountLogger.enrichMessage(account, "Failed to stop drive notifications"),
                                    e);
                    // lets set it to null, at least a new channel is created
                    channel.setResourceId(null);
                }
                String changePageToken = account.getChangePageToken();
                
                // Pending changes are processed only when a previous channel existed; the saved
                // token is replaced below by the fresh start token.
                if (changePageToken != null) {
                    // process the changes before listening to new events
                    Collaboration.getDB().processChanges(Locale.getDefault(), account, changePageToken);
                }
            }

            // start drive notification
            channel.setType("web_hook");
            channel.setAddress(callback);

            try {

                // The fresh start page token marks the point from which the new channel reports
                // changes.
                StartPageToken startPageToken = drive.changes()
                        .getStartPageToken()
                        .setSupportsTeamDrives(true)
                        .execute();

                String startToken = startPageToken.getStartPageToken();
                account.setChangePageToken(startToken);

                logger.log(
                        AccountLogger.getLogLevel(account, Level.INFO),
                        AccountLogger.enrichMessage(account,
                                "Trying to Start drive notifications with startPageToken="
                                        + startToken + ", resourceId="
                                        + channel.getResourceId()));
                // watch returns the channel carrying the resource id Drive assigned, and
                // includeRemoved asks for removals as well.
                channel = drive.changes().watch(startToken, channel)
                        .setIncludeRemoved(true)
                        .setSupportsTeamDrives(true)
                        .execute();

                account.setChannelResourceId(channel.getResourceId());
                logger.log(
                        AccountLogger.getLogLevel(account, Level.INFO),
                        AccountLogger.enrichMessage(account,
                                "Started drive notifications with startPageToken="
                                        + startToken + ", resourceId="
                                        + channel.getResourceId()));
            } catch (Exception e) {
                logger.log(AccountLogger.getLogLevel(account, Level.WARNING),
                        AccountLogger.enrichMessage(account, "Failed to listen to drive notifications"),
                                e);
                // stop the channel if it was created
                if (channel.getResourceId() != null) {
                    try {
                        drive.channels().stop(channel)
                                .execute();
                    } catch (Exception se) {
                        logger.log(AccountLogger.getLogLevel(account, Level.WARNING), 
                                AccountLogger.enrichMessage(account, "Failed to stop drive notifications"), se);
                    }
                }
            }
            // The account is saved even when watching failed, which keeps the new start token. A
            // failure before this point, such as a failed lookup, is only logged.
            Collaboration.getDB().put(account);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to setup drive notifications", e);
        }
    }

    /**
     * Parses "k1=v1;k2=v2" into a map; a later duplicate key replaces an earlier one.
     */
    private Map<String, String> extractTokens(String token) {
        Map<String, String> tokens = new HashMap<String, String>();
        if (token != null) {
            String[] splits = token.split(";");
            for (String split : splits) {
                String[] entry = split.split("=");
                tokens.put(entry[0], entry[1]);
            }
            return tokens;
        } else {
            return tokens;
        }
    }
}
