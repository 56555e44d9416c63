/*
 * Fills in the examples module for this application. Files link to /file/ plus their id and get a
 * folder or file icon by MIME type. A Drive query is built from the search text and the owner
 * filter. Examples preview in a frame, and a picker opens the chosen file.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.OptionsDialog;
import com.valdevel.collaboration.client.picker.PickerDialog;
import com.valdevel.collaboration.shared.CollaborationService;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.Example;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the start page: the user's Drive files and the examples.
 */
public class StartPage extends ExamplesModule {

	private final CollaborationServiceAsync collaborationService = GWT.create(CollaborationService.class);

	@Override
	protected String getFileBaseUrl() {
		return "/file/";
	}

	@Override
	protected String getFileIcon(DriveFile item) {
		// Only Drive's folder MIME type gets the folder image; any other type, including null,
		// gets the file image.
		return "application/vnd.google-apps.folder".equals(item.getMimeType()) ? "/images/folder.png" : "/images/file.png";
	}

	@Override
	protected CollaborationServiceAsync getCollaborationService() {
		return collaborationService;
	}

	@Override
	protected String getApplicationName() {
		return "Collaboration";
	}

	@Override
	protected String getSearchIcon() {
		return SEARCH_ICON;
	}

	@Override
	protected String getApplicationIcon() {
		return APP_ICON;
	}

	@Override
	protected String getBackIcon() {
		return BACK_ICON;
	}

	/**
	 * Drive's query: files not in the trash, with the search text, owned as the owner drop-down says.
	 */
	@Override
	protected String constructQuery(String searchQuery) {
		String query = "trashed = false";
		if (searchQuery != null) {
			// Backslashes are doubled before quotes are escaped, so the backslash added before a
			// quote is not doubled again: it's becomes it\'s, and a\b becomes a\\b.
			query += " and fullText contains '" + searchQuery.replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
		// With search x and owner me, the query is trashed = false and fullText contains 'x' and
		// 'me' in owners. Any owner value other than me or notMe adds nothing.
		String owner = ownerDropDown.getSelectedValue();
		if ("me".equals(owner)) {
			query += " and 'me' in owners";
		} else if ("notMe".equals(owner)) {
			query += " and not 'me' in owners";
		}
		return query;
	}

	@Override
	protected void onExampleSelected(final Example example) {
		// Cancel is the only button, so Enter or Escape just closes the preview.
		new OptionsDialog(example.getName(), new String[] { getMessages().cancel() }) {
			@Override
			public Widget getContent() {
				Frame preview = new Frame(example.getPreviewUrl());
				preview.setSize("800px", "450px");
				preview.setStyleName("fs-ExamplePreview");
				return preview;
			}
		}.center();
	}

	/**
	 * "categoryPopular" reads "Popular".
	 */
	@Override
	protected String getLocalizedExampleCategory(String category) {
		return category.startsWith("category") ? category.substring("category".length()) : category;
	}

	@Override
	protected void chooseDocument() {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("files", "true");
		// The picker gets a null uiChannel and files=true in its context; submitting goes to
		// /file/ followed by the picked row's id.
		new PickerDialog(messages.locale(), email, null, getMessages().open(), getMessages().open(),
				getMessages().cancel(), context, collaborationService) {
			@Override
			protected String getSearchIcon() {
				return SEARCH_ICON;
			}

			@Override
			protected void onSubmit() {
				Window.Location.assign(getFileBaseUrl() + getRow().getId());
			}
		}.center();
	}
}
