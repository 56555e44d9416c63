package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.appengine.datastore.AppEngineDataStoreFactory;
import com.google.api.client.http.GenericUrl;
import com.google.appengine.api.users.User;
import com.google.appengine.api.users.UserService;
import com.google.appengine.api.users.UserServiceFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves the program's pages: a splash page with a sign-in link for visitors, the Users service's
 * sign-in, the OAuth2 authorization of the program's scope (see OAuth2CallbackServlet), then the
 * host page of the GWT module with the JavaScript object "user". Subclasses give the module, the
 * scope and their own user keys.
 */
@SuppressWarnings("serial")
public abstract class AppCoreServlet extends HttpServlet implements ServerConstants {

	private static final Logger logger = Logger.getLogger(AppCoreServlet.class.getName());

	public static final String OAUTH2_CALLBACK = "/oauth2callback";
	/** Session attributes: set while the visitor goes through sign-in, and the scope being authorized. */
	static final String SIGN_IN = "appcore.signIn";
	static final String SCOPE = "appcore.scope";
	/** The users' photo: a placeholder image. */
	static final String PHOTO = "/images/photo.png";

	private static DBCore db;

	/**
	 * The program's DBCore, an instance of the class named by the system property "appcore.db".
	 */
	public static synchronized DBCore getDB() {
		if (db == null) {
			try {
				db = (DBCore) Class.forName(System.getProperty("appcore.db")).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create the class named by appcore.db", e);
			}
		}
		return db;
	}

	/**
	 * The OAuth2 flow, with Google's addresses unless the system properties oauth.authorizationUrl
	 * and oauth.tokenUrl name others; credentials are kept in the datastore.
	 */
	public static AuthorizationCodeFlow getFlow() throws IOException {
		String clientId = System.getProperty("oauth.clientId", "");
		return new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod(), DBCore.TRANSPORT,
				DBCore.JSON_FACTORY, new GenericUrl(System.getProperty("oauth.tokenUrl", "https://oauth2.googleapis.com/token")),
				new ClientParametersAuthentication(clientId, System.getProperty("oauth.clientSecret", "")), clientId,
				System.getProperty("oauth.authorizationUrl", "https://accounts.google.com/o/oauth2/auth"))
				.setDataStoreFactory(AppEngineDataStoreFactory.getDefaultInstance()).build();
	}

	/**
	 * A credential is stored under the account id and the scope it was granted for.
	 */
	public static String getCredentialKey(AccountEntity account, String grantedScope) {
		return account.getId() + " " + grantedScope;
	}

	/**
	 * The account's credential granted for this scope or for one it is built from, or null.
	 */
	public static Credential getCredential(AccountEntity account, Scope scope) throws IOException {
		AuthorizationCodeFlow flow = getFlow();
		for (Scope granted = scope; granted != null; granted = granted.getParent()) {
			Credential credential = flow.loadCredential(getCredentialKey(account, granted.getScope()));
			if (credential != null) {
				return credential;
			}
		}
		return null;
	}

	public static String getRedirectUrlFromRequest(HttpServletRequest req) {
		int port = req.getServerPort();
		return req.getScheme() + "://" + req.getServerName() + (port == 80 || port == 443 ? "" : ":" + port);
	}

	/**
	 * The request parameter, kept in the session so that it is still there when the visitor comes
	 * back from signing in.
	 */
	protected String getStartupParameter(HttpServletRequest req, String name) {
		HttpSession session = req.getSession();
		String value = req.getParameter(name);
		if (value != null) {
			session.setAttribute(name, value);
		} else if (session.getAttribute(SIGN_IN) != null) {
			value = (String) session.getAttribute(name);
		}
		return value;
	}

	protected boolean skipSplashScreen(HttpServletRequest req) {
		return false;
	}

	protected String extractExampleIdFromUri(HttpServletRequest req) {
		return null;
	}

	protected abstract Scope getScope();

	protected abstract String getModuleName(HttpServletRequest req);

	protected abstract String getStylesheet();

	/**
	 * Adds the subclass's keys to the page's "user" object; may throw ForceRedirectException.
	 */
	protected abstract void addUserKeys(HttpServletRequest req, AccountEntity account, Map<String, String> user)
			throws Exception;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		UserService userService = UserServiceFactory.getUserService();
		User user = userService.getCurrentUser();
		HttpSession session = req.getSession();
		String url = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
		try {
			if (user == null) {
				String loginUrl = userService.createLoginURL(url);
				if (skipSplashScreen(req)) {
					session.setAttribute(SIGN_IN, Boolean.TRUE);
					resp.sendRedirect(loginUrl);
				} else {
					writePage(resp, "", "<h1>" + getTitle() + "</h1><p><a href=\"" + loginUrl.replace("&", "&amp;")
							+ "\">Sign in</a> &middot; <a href=\"/help.html\">Help</a></p>");
				}
				return;
			}
			AccountEntity account = getDB().getAccountByEmail(user.getEmail());
			if (account == null) {
				logger.log(Level.INFO, "Creating account for " + user.getEmail());
				account = new AccountEntity(user.getUserId(), user.getEmail(), user.getNickname());
				getDB().put(account);
			}
			String scope = getScope().getScope();
			if (getCredential(account, getScope()) == null) {
				session.setAttribute(SIGN_IN, Boolean.TRUE);
				session.setAttribute(SCOPE, scope);
				resp.sendRedirect(getFlow().newAuthorizationUrl().setScopes(Collections.singleton(scope))
						.setRedirectUri(getRedirectUrlFromRequest(req) + OAUTH2_CALLBACK).setState(url)
						.set("access_type", "offline").set("login_hint", user.getEmail()).build());
				return;
			}
			String exampleId = extractExampleIdFromUri(req);
			Map<String, String> keys = new LinkedHashMap<String, String>();
			keys.put("email", user.getEmail());
			keys.put("domain", user.getAuthDomain());
			keys.put("exampleId", exampleId == null ? "" : exampleId);
			keys.put("photo", PHOTO);
			keys.put("displayName", account.getDisplayName());
			keys.put("logoutUrl", userService.createLogoutURL("/"));
			keys.put("accountKeyConfig", "");
			addUserKeys(req, account, keys);
			session.removeAttribute(SIGN_IN);
			String module = getModuleName(req);
			// share() stands in for Google's share dialog, which can't be had here
			writePage(resp, "<script>var user = " + new Gson().toJson(keys) + ";\nfunction share() {"
					+ " alert('Sharing through Google\\'s share dialog is not available here.'); }</script>\n"
					+ "<script src=\"/" + module + "/" + module + ".nocache.js\"></script>", "");
		} catch (ForceRedirectException e) {
			logger.log(Level.INFO, e.getMessage());
			session.removeAttribute(SIGN_IN);
			resp.sendRedirect(e.getUrl());
		} catch (ServletException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private String getTitle() {
		return getServletContext().getServletContextName();
	}

	private void writePage(HttpServletResponse resp, String head, String body) throws IOException {
		resp.setContentType("text/html; charset=UTF-8");
		resp.getWriter().print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + getTitle()
				+ "</title>\n<link rel=\"stylesheet\" href=\"" + getStylesheet() + "\">\n" + head + "</head>\n<body>"
				+ body + "</body></html>\n");
	}
}
