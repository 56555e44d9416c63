/*
 * Saves one file for an account as a GET task, taking the id, actor and mimeType parameters that
 * CollaborationServiceImpl.save queues for a forced save. It looks up the account and calls
 * db.save with the default locale.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.entities.AccountEntity;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class SaveFileServlet extends HttpServlet implements ServerConstants {

    private static final Logger logger = Logger.getLogger(SaveFileServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The task carries no locale, so the server default is used.
        Locale locale = Locale.getDefault();

        DBDrive db = Collaboration.getDB();
        String fileId = req.getParameter("id");
        String actor = req.getParameter("actor");
        String mimeType = req.getParameter("mimeType");
        logger.log(Level.INFO,
                "Saving file=" + fileId + " from realtime model, actor=" + actor + ", mimeType=" + mimeType);
        try {
            // The lookup is inside the try, so a failed lookup is also rethrown below and the task
            // fails.
            AccountEntity account = db.getAccountByEmail(actor);
            db.save(locale, account, fileId, mimeType);
            logger.log(AccountLogger.getLogLevel(account, Level.INFO), AccountLogger.enrichMessage(account, "File saved"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to save file", e);
            // a failed task is run again by the queue
            throw new ServletException(e);
        }
    }
}
