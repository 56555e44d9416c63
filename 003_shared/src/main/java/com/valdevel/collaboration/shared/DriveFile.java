/*
 * Holds a Drive file's metadata as one serializable value. The constructor sets every field, and
 * only name and description can change afterwards, through their setters. The no-argument
 * constructor leaves every field null.
 */
package com.valdevel.collaboration.shared;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class DriveFile implements Serializable {
	private String fileId;
	private String lastModifyingUser;
	private String mimeType;
	private String name;
	private String description;
	private String thumbnailLink;
	private Date lastModified;

	public DriveFile() {
	}

	public DriveFile(String fileId, String lastModifyingUser, String mimeType, String name,
			String description, String thumbnailLink, Date lastModified) {
		this.fileId = fileId;
		this.lastModifyingUser = lastModifyingUser;
		this.mimeType = mimeType;
		this.name = name;
		this.description = description;
		this.thumbnailLink = thumbnailLink;
		this.lastModified = lastModified;
	}

	public String getFileId() {
		return fileId;
	}

	public String getLastModifyingUser() {
		return lastModifyingUser;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getLastModified() {
		return lastModified;
	}
}
