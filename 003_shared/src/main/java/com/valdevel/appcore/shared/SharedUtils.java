package com.valdevel.appcore.shared;

import java.util.List;

public class SharedUtils {

	/**
	 * Joins the values with commas.
	 */
	public static String toCSV(List<String> values) {
		return String.join(",", values);
	}
}
