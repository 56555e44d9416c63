/*
 * Wraps a full-size, vertically centred horizontal panel. Buttons, filler space and separators are
 * appended to it left to right, in call order.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.Widget;

/**
 * A horizontal bar of buttons and widgets; addSpace takes the free width.
 */
public class Toolbar extends Composite {

	private final HorizontalPanel toolbar = new HorizontalPanel();

	public Toolbar() {
		toolbar.setSize("100%", "100%");
		toolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		initWidget(toolbar);
		setToolbarStyle("fs-Toolbar");
	}

	/**
	 * Replaces all style names, including the default fs-Toolbar.
	 */
	public void setToolbarStyle(String style) {
		toolbar.setStyleName(style);
	}

	public HorizontalPanel getToolbar() {
		return toolbar;
	}

	public void clear() {
		toolbar.clear();
	}

	public void add(Widget widget) {
		toolbar.add(widget);
	}

	/**
	 * The html is set as markup, so icon character references such as those in ClientConstants
	 * render as glyphs.
	 */
	public void addButton(String html, String tooltip, ClickHandler handler) {
		PushButton button = new PushButton();
		button.setHTML(html);
		button.setTitle(tooltip);
		button.setStyleName("fs-ToolbarButton");
		button.addClickHandler(handler);
		toolbar.add(button);
	}

	/**
	 * A cell width of 100% makes this cell take the width the other cells leave, which pushes
	 * widgets added later to the right end.
	 */
	public void addSpace() {
		HTML space = new HTML("&nbsp;");
		toolbar.add(space);
		toolbar.setCellWidth(space, "100%");
	}

	public void addSeparator() {
		toolbar.add(new HTML("<div class=\"fs-ToolbarSeparator\"></div>"));
	}

	public void addDoubleSeparator() {
		addSeparator();
		addSeparator();
	}
}
