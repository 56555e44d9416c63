/*
 * Turns an incoming page request into the Drive state the app should open, as a base servlet that
 * app servlets extend. getState reads either a /file/ path or a "state" startup parameter and
 * stores the state as JSON in the HTTP session under "state". For a drive open of a single file it
 * instead throws ForceRedirectException, moving the browser to a /file/ URL. skipSplashScreen
 * reuses getState only to learn whether a state is present. extractExampleIdFromUri turns an
 * /apps/ path into a camel-case example id through toCamelCase and toProperCase.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.ForceRedirectException;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class Collaboration extends AppCoreServlet implements 
        ServerConstants {

    private static final Logger logger = Logger
            .getLogger(Collaboration.class.getName());

    /**
     * Narrows the base servlet's shared database to DBDrive; the cast throws ClassCastException if
     * the base servlet holds another database type.
     */
    public static DBDrive getDB() {
        return (DBDrive) AppCoreServlet.getDB();
    }

    /**
     * Path prefix whose remainder names an example, read by extractExampleIdFromUri.
     */
    final private static String APPS_PATH = "/apps/";

    /**
     * The /file/ path form is checked first, so a request carrying both that path and a state
     * parameter is treated as a file open. Returns null when neither is present, or when a drive
     * "open" lists no files.
     */
    protected State getState(HttpServletRequest req) throws ServletException {
        String uri = req.getRequestURI();
        // The subdomain is the host up to its first dot, or the whole host when it has none; for
        // example "a.b.c" gives "a". It is only logged.
        int dotPos = req.getServerName().indexOf('.');
        String subdomain = dotPos >= 0 ? req.getServerName().substring(0,
                dotPos) : req.getServerName();
        logger.log(Level.INFO, "Extracted subdomain=" + subdomain + ", uri="
                + uri);
        if (uri.contains("/file/")) {
            String action = "open";
            // Adding 6, the length of "/file/", keeps everything after the first "/file/"; for
            // example "/x/file/D1/F1" gives "D1/F1" before the split below.
            String fileId = uri.substring(uri.indexOf("/file/") + 6);
            if (fileId.contains("?")) {
                fileId = fileId.substring(0, fileId.indexOf('?'));
            }
            String folderId = "";
            // An id of the form folder/file is split, so "/file/D1/F1" yields folder D1 and file
            // F1. This is the same shape the redirect URL below builds, so a redirected request is
            // parsed back here.
            if (fileId.contains("/")) {
                // id contains also folder
                String tokens[] = fileId.split("/", -1);
                folderId = tokens[0];
                fileId = tokens[1];
            }
            logger.log(Level.INFO, "Uri=" + uri + ", extracted file=" + fileId
                    + ", folder=" + folderId + ", storing to session");

            State state = new State(action, folderId,
                    Arrays.asList(fileId));
            HttpSession session = req.getSession();
            // The file open is kept in the session in the same JSON form as a drive state.
            session.setAttribute("state", state.toJson());
            return state;
        }

        // A drive state arrives as a JSON startup parameter with an action, an optional folderId
        // and a list of ids, which State parses.
        String stateJson = getStartupParameter(req, "state");
        // drive states
        if (stateJson != null) {
            logger.log(Level.INFO,
                    "Drive state fetched from startup parameters=" + stateJson);
            State state = new State(stateJson);
            HttpSession session = req.getSession();
            session.setAttribute("state", state.toJson());
            String action = state.action;
            String folderId = "";
            logger.log(Level.INFO,
                    "Folder from state=" + state.folderId);
            if (state.folderId != null) {
                folderId = state.folderId;
            }
            // Only an "open" action is checked for files and possibly redirected; any other action
            // is returned as parsed.
            if (action.equals("open")) {
                if (state.ids == null) {
                    logger.log(Level.INFO, "User is opening no files");
                    return null;
                }
                Object fileIds[] = state.ids.toArray();
                if (fileIds.length == 0) {
                    logger.log(Level.INFO, "User is opening no files");
                    return null;
                }
                // only a redirect when single file is opened
                if (fileIds.length == 1) {
                    String fileId = (String) fileIds[0];
                    String redirectUrl = getRedirectUrlFromRequest(req)
                            + "/file/";
                    if (folderId.isEmpty()) {
                        logger.log(Level.INFO,
                                "Folder is not set (empty), creating redirect URL with file only");
                        redirectUrl = redirectUrl + fileId;
                    } else {
                        logger.log(Level.INFO,
                                "Folder is set with value=" + folderId
                                        + ", creating redirect URL with folder/file");
                        redirectUrl = redirectUrl + folderId + "/" + fileId;
                    }
                    throw new ForceRedirectException(
                            "File opened from drive, redirecting to nicer url="
                                    + redirectUrl, redirectUrl);
                }
            }
            return state;
        }
        return null;
    }

    /**
     * Returns true when getState finds a state or asks for a redirect, and false when it finds
     * none or fails with another ServletException. Because it calls getState, the session
     * attribute is written again.
     */
    protected boolean skipSplashScreen(HttpServletRequest req) {
        try {
            State state = getState(req);
            if (state != null) {
                return true;
            } else {
                return false;
            }
        } catch (ForceRedirectException e) {
            return true;
        } catch (ServletException e) {
            return false;
        }
    }

    /**
     * Maps "/apps/my_example" to "myExample". A path outside /apps/ gives null, as does an
     * exception from the conversion. "/apps/" alone gives the empty string.
     */
    protected String extractExampleIdFromUri(HttpServletRequest req) {
        String uri = req.getRequestURI();
        if (uri.startsWith(APPS_PATH)) {
            try {
                return toCamelCase(uri.substring(APPS_PATH.length()), "_", "",
                        false);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to retrieve example", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Splits s on delimiter, which String.split reads as a regular expression, and skips empty
     * parts. It proper-cases each remaining part and joins the parts with separator. The first
     * part is lower-cased unless firstLetterUppercase is set. For "my__big_app" with "_", "" and
     * false, the parts are my, "", big and app, and the result is "myBigApp".
     */
    private String toCamelCase(String s, String delimiter, String separator,
                               boolean firstLetterUppercase) {
        String[] parts = s.split(delimiter);
        boolean first = true;
        StringBuilder camelCaseString = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                if (!first) {
                    camelCaseString.append(separator);
                }
                String segment = toProperCase(part);
                if (first && !firstLetterUppercase) {
                    segment = segment.toLowerCase();
                }
                camelCaseString.append(segment);
                first = false;
            }
        }
        return camelCaseString.toString();
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "eXAMPLE" gives "Example". It
     * expects a non-empty string, and toCamelCase only passes non-empty parts.
     */
    private static String toProperCase(String s) {
        if (s.length() == 1) {
            return s.substring(0, 1).toUpperCase();
        } else {
            return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
        }
    }


}
