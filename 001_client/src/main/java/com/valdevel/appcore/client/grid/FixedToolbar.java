package com.valdevel.appcore.client.grid;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;

/**
 * Keeps the widget at the top of the window once the page scrolls past it (the fs-FixedToolbar
 * style sticks it there), and marks it fs-Fixed while the page is scrolled.
 */
public class FixedToolbar {

	private final Widget toolbar;

	public FixedToolbar(Widget toolbar) {
		this.toolbar = toolbar;
		toolbar.addStyleName("fs-FixedToolbar");
		update();
	}

	public void update() {
		toolbar.setStyleName("fs-Fixed", Window.getScrollTop() > 0);
	}
}
