package com.valdevel.appcore.client.grid;

import com.google.gwt.user.client.ui.HTMLPanel;

/**
 * A block of the page's grid: HTML whose elements with ids take widgets.
 */
public class Section extends HTMLPanel {

	public Section(String html, String styleName) {
		super(html);
		setStyleName(styleName);
	}
}
