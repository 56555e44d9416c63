package com.valdevel.appcore.server;

import javax.servlet.ServletException;

/**
 * Thrown while a page is prepared when the visitor must go to another URL instead; AppCoreServlet
 * answers it with a redirect.
 */
@SuppressWarnings("serial")
public class ForceRedirectException extends ServletException {

	private final String url;

	public ForceRedirectException(String message, String url) {
		super(message);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
