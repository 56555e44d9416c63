package com.valdevel.appcore.shared;

/**
 * Thrown when an account has not granted the scopes that an operation needs.
 */
@SuppressWarnings("serial")
public class AccessDeniedException extends Exception {
	private String accountId;
	private String email;
	private String displayName;
	private Scope[] scopes;

	public AccessDeniedException() {
	}

	public AccessDeniedException(String accountId, String email, String displayName, Scope[] scopes,
			String message) {
		super(message);
		this.accountId = accountId;
		this.email = email;
		this.displayName = displayName;
		this.scopes = scopes;
	}
}
