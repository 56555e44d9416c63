/*
 * Paging request for the picker: a start offset and length, an optional search term and folder id,
 * and an optional cursor.
 */
package com.valdevel.collaboration.shared.picker;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Query implements IsSerializable {
	private int start;
	private int length;
	private String term;
	private String folderId;
	private String cursor;
	

	public Query() {
		super();
	}

	/**
	 * Leaves cursor null.
	 */
	public Query(int start, int length, String term, String folderId) {
		super();
		this.start = start;
		this.length = length;
		this.term = term;
		this.folderId = folderId;
	}
	
	/**
	 * Cursor comes third, before term, so the argument order differs from the four-argument form.
	 */
	public Query(int start, int length, String cursor, String term, String folderId) {
		super();
		this.start = start;
		this.cursor = cursor;
		this.length = length;
		this.term = term;
		this.folderId = folderId;
	}

	public String getCursor() {
		return cursor;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public String getTerm() {
		return term;
	}

	public String getFolderId() {
		return folderId;
	}

}
