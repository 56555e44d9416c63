package com.valdevel.collaboration.shared.picker;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

/**
 * One row of a picker table: the id of what it stands for and one value per column definition.
 */
public class Row implements IsSerializable {
	private String id;
	private List<String> values;

	public Row() {
	}

	public Row(String id, List<String> values) {
		this.id = id;
		this.values = values;
	}

	public String getId() {
		return id;
	}

	public List<String> getValues() {
		return values;
	}
}
