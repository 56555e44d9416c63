/*
 * Holds one revision of a Drive file as a serializable value, filled field by field through
 * setters. Until they are set, every field is null except modifiedDate, which is 0. fileSize and
 * pinned are boxed, so unlike modifiedDate they can stay null.
 */
package com.valdevel.collaboration.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class DriveFileRevision implements IsSerializable {
	private String id;
	private String userDisplayName;
	private String userPhotoUrl;
	private Long fileSize;
	private Boolean pinned;
	private long modifiedDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public void setUserPhotoUrl(String userPhotoUrl) {
		this.userPhotoUrl = userPhotoUrl;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
}
