package com.valdevel.appcore.client;

import com.valdevel.appcore.client.grid.FixedToolbar;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;

/**
 * Entry point of a page: creates the messages, the resources and the content panel, lets the
 * subclass fill the content, then calls onModuleLoaded.
 */
public abstract class LoginModule implements EntryPoint {

	protected FlowPanel content;
	protected LoginMessages messages;
	protected LoginResources resources;
	/**
	 * Set by the subclass when the page has a toolbar that stays at the top of the window.
	 */
	protected FixedToolbar fixedToolbar;

	@Override
	public void onModuleLoad() {
		messages = createMessages();
		resources = createResources();
		content = new FlowPanel();
		populateContent();
		onModuleLoaded();
		Window.addWindowScrollHandler(event -> checkFixedElements());
	}

	protected abstract LoginMessages createMessages();

	protected abstract LoginResources createResources();

	protected abstract void populateContent();

	protected abstract void onModuleLoaded();

	protected void checkFixedElements() {
		if (fixedToolbar != null) {
			fixedToolbar.update();
		}
	}
}
