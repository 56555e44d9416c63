/*
 * Wraps one page of items together with a cursor and a flag telling whether more entries remain.
 */
package com.valdevel.collaboration.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class QueryResult<T> implements IsSerializable {
	private List<T> items;
	private String cursor;
	/**
	 * Starts true, so the no-argument, one- and two-argument constructors all report more entries;
	 * only the three-argument form can mark the list complete.
	 */
	private boolean moreEntries = true;

	public QueryResult() {
	}

	public QueryResult(List<T> items) {
		this.items = items;
		cursor = null;
	}

	public QueryResult(List<T> items, String cursor) {
		this.items = items;
		this.cursor = cursor;
	}

	public QueryResult(List<T> items, String cursor, boolean moreEntries) {
		this.items = items;
		this.cursor = cursor;
		this.moreEntries = moreEntries;
	}

	public List<T> getItems() {
		return items;
	}

	public String getCursor() {
		return cursor;
	}

	public boolean hasMoreEntries() {
		return moreEntries;
	}
}
