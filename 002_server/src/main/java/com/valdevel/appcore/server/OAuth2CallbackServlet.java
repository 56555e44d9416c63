package com.valdevel.appcore.server;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.appengine.auth.oauth2.AbstractAppEngineAuthorizationCodeCallbackServlet;
import com.google.appengine.api.users.UserServiceFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Where the OAuth2 authorization that AppCoreServlet asks for comes back: stores the signed-in
 * account's credential for the scope it asked for, then returns to the page (the "state").
 */
@SuppressWarnings("serial")
public class OAuth2CallbackServlet extends AbstractAppEngineAuthorizationCodeCallbackServlet {

	@Override
	protected AuthorizationCodeFlow initializeFlow() throws IOException {
		return AppCoreServlet.getFlow();
	}

	@Override
	protected String getRedirectUri(HttpServletRequest req) {
		return AppCoreServlet.getRedirectUrlFromRequest(req) + AppCoreServlet.OAUTH2_CALLBACK;
	}

	@Override
	protected String getUserId(HttpServletRequest req) {
		String email = UserServiceFactory.getUserService().getCurrentUser().getEmail();
		return AppCoreServlet.getCredentialKey(AppCoreServlet.getDB().getAccountByEmail(email),
				(String) req.getSession().getAttribute(AppCoreServlet.SCOPE));
	}

	@Override
	protected void onSuccess(HttpServletRequest req, HttpServletResponse resp, Credential credential)
			throws IOException {
		resp.sendRedirect(req.getParameter("state"));
	}
}
