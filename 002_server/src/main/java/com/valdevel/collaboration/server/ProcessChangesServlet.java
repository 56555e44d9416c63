/*
 * Runs Drive change processing for one account as a GET task. It looks up the account from the
 * actor parameter and passes the cpt page token, if any, to processChanges with the default
 * locale. Failures are only logged and the request completes normally, so the task queue sees
 * success and does not retry.
 */
package com.valdevel.collaboration.server;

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
public class ProcessChangesServlet extends HttpServlet implements
        ServerConstants {

    private static final Logger logger = Logger
            .getLogger(ProcessChangesServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String actor = req.getParameter("actor");
        // Tasks queued by NotificationsServlet send no cpt, so the token is null for them.
        String changesPageToken = req.getParameter("cpt");
        logger.log(Level.INFO, "Processing changes for account=" + actor);
        try {
            AccountEntity account = Collaboration.getDB()
                    .getAccountByEmail(actor);
            Collaboration.getDB().processChanges(Locale.getDefault(), account,
                    changesPageToken);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to process changes", e);
        }
    }
}
