/*
 * Checked exception carrying, alongside its message, a revision number and a content string.
 */
package com.valdevel.collaboration.shared;

@SuppressWarnings("serial")
public class RevisionInvalidException extends Exception {
	private long revision;
	private String content;

	/**
	 * Used by serialization; revision is then 0 and content null.
	 */
	public RevisionInvalidException() {
		super();
	}

	public long getRevision() {
		return revision;
	}

	public String getContent() {
		return content;
	}

	public RevisionInvalidException(String message, long revision, String content) {
		super(message);
		this.revision = revision;
		this.content = content;
	}
	

}
