/*
 * Description of one picker column that is read-only after construction. It implements
 * IsSerializable so it can travel over GWT RPC, which also needs the no-argument constructor.
 */
package com.valdevel.collaboration.shared.picker;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ColumnDefinition implements IsSerializable {
	/**
	 * Kind of value the column shows.
	 */
	public enum Type {
		STRING, BOOLEAN, DATE, IMAGE, IMAGE_ICON
	};

	private String id;

	private String displayName;

	/**
	 * Boxed, so a column may have no width and return null.
	 */
	private Integer width;

	private Type type;

	private boolean visible;

	private boolean searchable;

	public ColumnDefinition() {
		super();
	}

	public ColumnDefinition(String id, String displayName, Integer width, Type type, boolean visible,
			boolean searchable) {
		super();
		this.id = id;
		this.displayName = displayName;
		this.width = width;
		this.type = type;
		this.visible = visible;
		this.searchable = searchable;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Type getType() {
		return type;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public Integer getWidth() {
		return width;
	}

}
