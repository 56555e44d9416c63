/*
 * Describes one example entry as a serializable bundle of fourteen strings: owner, folder id and
 * name, name, description, category, several image and preview URLs, a video id, help and pricing
 * URLs, and a files string. The full constructor sets them all, and afterwards only folderId and
 * category can change, through their two setters.
 */
package com.valdevel.collaboration.shared;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Example implements Serializable {
	private String owner;
	private String folderId;
	private String folderName;
	private String name;
	private String description;
	private String category;
	private String imageUrl;
	private String thumbnailUrl;
	private String backgroundUrl;
	private String previewUrl;
	private String videoId;
	private String helpUrl;
	private String pricingUrl;
	/**
	 * Held as a single String rather than a list; any splitting into separate files is left to the
	 * reader of the value.
	 */
	private String files;

	public Example() {
	}

	/**
	 * All fourteen parameters are Strings, so the compiler cannot catch swapped arguments;
	 * thumbnailUrl comes before backgroundUrl and previewUrl here, though it is assigned after
	 * them.
	 */
	public Example(String owner, String folderId, String folderName,
			String name, String description, String category, String imageUrl,
			String thumbnailUrl, String backgroundUrl, String previewUrl,
			String videoId, String helpUrl, String pricingUrl, String files) {
		this.owner = owner;
		this.folderId = folderId;
		this.folderName = folderName;
		this.name = name;
		this.description = description;
		this.category = category;
		this.imageUrl = imageUrl;
		this.backgroundUrl = backgroundUrl;
		this.previewUrl = previewUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.videoId = videoId;
		this.helpUrl = helpUrl;
		this.pricingUrl = pricingUrl;
		this.files = files;
	}

	public String getOwner() {
		return owner;
	}

	public void setFolderId(final String folderId) {
		this.folderId = folderId;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public String getPricingUrl() {
		return pricingUrl;
	}

	public String getFiles() {
		return files;
	}
}
