/*
 * Bundle describing what a picker offers: its columns, folder list, default selected row, node and
 * page sizes, whether several rows may be selected, and search options. Only the folders can be
 * replaced after construction, through setFolders.
 */
package com.valdevel.collaboration.shared.picker;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class QueryCapabilities implements IsSerializable {
	/**
	 * Empty type with no fields, which implements IsSerializable itself so it can travel inside
	 * this class over GWT RPC.
	 */
	public static class SearchCapabilities implements IsSerializable {

	}

	private List<ColumnDefinition> columnDefinitions;
	private List<Folder> folders;
	private Row defaultSelection;
	private int nodeSize;
	private int pageSize;
	private boolean multiselect;
	private SearchCapabilities searchCapabilities;

	/**
	 * Leaves every field null, zero or false.
	 */
	public QueryCapabilities() {
		super();
	}

	public QueryCapabilities(List<ColumnDefinition> columnDefinitions, List<Folder> folders, Row defaultSelection,
			int nodeSize, int pageSize, boolean multiselect, SearchCapabilities searchCapabilities) {
		super();
		this.columnDefinitions = columnDefinitions;
		this.folders = folders;
		this.defaultSelection = defaultSelection;
		this.nodeSize = nodeSize;
		this.pageSize = pageSize;
		this.multiselect = multiselect;
		this.searchCapabilities = searchCapabilities;
	}

	/**
	 * Keeps the given list reference, so later changes to that list show through getFolders.
	 */
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}

	public List<Folder> getFolders() {
		return folders;
	}

	public List<ColumnDefinition> getColumnDefinitions() {
		return columnDefinitions;
	}

	public Row getDefaultSelection() {
		return defaultSelection;
	}

	public int getNodeSize() {
		return nodeSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean isMultiselect() {
		return multiselect;
	}

	public SearchCapabilities getSearchCapabilities() {
		return searchCapabilities;
	}
}
