/*
 * Folder entry for the picker, serialized through java.io.Serializable rather than GWT's
 * IsSerializable. Its fields are set only by the constructors.
 */
package com.valdevel.collaboration.shared.picker;

import java.io.Serializable;

public class Folder implements Serializable {

	/**
	 * Fixed version id, so changing the fields without changing it can break reading older
	 * serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String displayName;
	private String icon;
	private String color;
	private String path;
	/**
	 * Package-private, unlike the other fields, and read through hasChildren.
	 */
	boolean children;

	public Folder() {
	}

	/**
	 * Leaves path null.
	 */
	public Folder(String id, String displayName, String icon, String color, boolean children) {
		this(id, displayName, icon, color, children, null);
	}

	public Folder(String id, String displayName, String icon, String color, boolean children, String path) {
		super();
		this.id = id;
		this.displayName = displayName;
		this.icon = icon;
		this.color = color;
		this.children = children;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIcon() {
		return icon;
	}

	public String getColor() {
		return color;
	}

	public boolean hasChildren() {
		return children;
	}

	public String getPath() {
		return path;
	}

}
