/*
 * Builds the file page from the host page's user dictionary. It creates the collaboration and
 * command managers on one event bus, puts a DriveFilePanel subclass in the window, and hands it a
 * DriveFile built from the dictionary's fields. The panel's content is an HTML block with the
 * file's name, description, type, last editor and time, plus a revision once one is loaded from
 * the revisions sidebar. Menu items add undo, redo, revisions, save and help, and server calls
 * report through ServerCallback on the shared activity indicator.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.ActivityIndicator;
import com.valdevel.appcore.client.OptionsDialog;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.client.collaboration.CollaborationManager;
import com.valdevel.collaboration.client.intent.ShowHelpIntent;
import com.valdevel.collaboration.client.intent.ShowLicenseIntent;
import com.valdevel.collaboration.client.picker.PickerDialog;
import com.valdevel.collaboration.shared.CollaborationService;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.DriveFileRevision;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the file page: one Drive file, described by the host page's "user" object, in a
 * DriveFilePanel filling the window.
 */
public class FilePage implements EntryPoint, ClientConstants {

	/**
	 * Reads the JavaScript object named user from the host page; each get below looks up one of
	 * its keys, and a missing key makes get throw.
	 */
	private final Dictionary user = Dictionary.getDictionary("user");
	private final CollaborationMessages messages = GWT.create(CollaborationMessages.class);
	private final CollaborationServiceAsync collaborationService = GWT.create(CollaborationService.class);
	/**
	 * One bus is shared by both managers and the panel, so events fired by any of them reach the
	 * handlers registered here.
	 */
	private final EventBus eventBus = new SimpleEventBus();
	private final ActivityIndicator activityIndicator = new ActivityIndicator();
	private CollaborationManager collaborationManager;
	private CommandManager commandManager;
	/**
	 * The content: the file's details and the revision picked in the revisions sidebar.
	 */
	private HTML info;
	private RevisionsSidebar revisionsSidebar;

	@Override
	public void onModuleLoad() {
		String email = user.get("email");
		String uiChannel = user.get("uiChannel");
		String fileId = user.get(DRIVE_FILE_ID);
		collaborationManager = new CollaborationManager(messages.locale(), email, uiChannel, collaborationService, eventBus);
		commandManager = new CommandManager(messages.locale(), email, user.get("domain"), uiChannel, fileId, messages,
				collaborationService, eventBus, activityIndicator);
		// The lambda stands as ShowLicenseIntent.Handler, so any ShowLicenseIntent fired on this
		// bus opens the no-licence dialog.
		eventBus.addHandler(ShowLicenseIntent.TYPE, intent -> showNoLicense());

		// The panel must be built after collaborationManager is set, because its constructor
		// passes that field's current value; built earlier, it would pass null.
		FilePanel filePanel = new FilePanel(email, uiChannel, fileId);
		RootLayoutPanel.get().add(filePanel);
		RootPanel.get().add(activityIndicator);
		// modifiedTime is read as milliseconds since the epoch. A missing or non-numeric value
		// makes parseLong throw, and the file is never set.
		filePanel.setDriveFile(new DriveFile(fileId, user.get("lastModifyingUser"), user.get("mimeType"),
				user.get("name"), user.get("description"), null, new Date(Long.parseLong(user.get("modifiedTime")))));
	}

	/**
	 * A stand-in for a licensing service, which holds no licence for anyone.
	 */
	private void showNoLicense() {
		// The dialog has only an OK button, which just closes it because onOptionSelected is not
		// overridden.
		new OptionsDialog(messages.license(), new String[] { messages.ok() }) {
			@Override
			public Widget getContent() {
				Label content = new Label(messages.noLicense());
				content.setStyleName("fs-DialogDefaultContent");
				return content;
			}
		}.center();
	}

	/**
	 * Null becomes an empty string and any other text is HTML-escaped before showContent places it
	 * in markup.
	 */
	private static String escape(String text) {
		return text == null ? "" : SafeHtmlUtils.htmlEscape(text);
	}

	private class FilePanel extends DriveFilePanel {

		/**
		 * The admin, editable and embedded flags are true only for the exact string "true"; any
		 * other value, including "True", means false.
		 */
		FilePanel(String email, String uiChannel, String fileId) {
			super(email, user.get("domain"), "true".equals(user.get("admin")), user.get("owner"), uiChannel,
					user.get(DRIVE_PARENT_ID), fileId, "true".equals(user.get("editable")),
					"true".equals(user.get("embedded")), user.get("logoutUrl"), user.get("accountKeyConfig"),
					FilePage.this.messages, GWT.<CollaborationResources>create(CollaborationResources.class),
					FilePage.this.collaborationService, FilePage.this.collaborationManager, FilePage.this.eventBus,
					FilePage.this.activityIndicator);
		}

		@Override
		public void setDriveFile(DriveFile driveFile) {
			// After the superclass takes the file, the content is redrawn from it with no
			// revision.
			super.setDriveFile(driveFile);
			showContent(null);
		}

		@Override
		protected void applyRename(String name, String description) {
			// A rename redraws the details so the new name and description show; any revision
			// shown before is dropped.
			super.applyRename(name, description);
			showContent(null);
		}

		/**
		 * Rebuilds the whole info block each time, and a null revision leaves out the revision
		 * section. For example, a name a<b shows as the heading a&lt;b. Dates come from the
		 * formatter and are not escaped. info must already be set by createContent.
		 */
		private void showContent(DriveFileRevision revision) {
			DateTimeFormat format = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM);
			String html = "<h2>" + escape(driveFile.getName()) + "</h2><p>" + escape(driveFile.getDescription())
					+ "</p><p>" + escape(driveFile.getMimeType()) + " &middot; " + escape(driveFile.getLastModifyingUser())
					+ " &middot; " + format.format(driveFile.getLastModified()) + "</p>";
			if (revision != null) {
				html += "<h3>" + escape(messages.revisions()) + "</h3><p>" + escape(revision.getId()) + " &middot; "
						+ escape(revision.getUserDisplayName()) + " &middot; "
						+ format.format(new Date(revision.getModifiedDate())) + "</p>";
			}
			info.setHTML(html);
		}

		@Override
		public void onResize() {
			layout.onResize();
		}

		@Override
		protected String getLandingPage() {
			return "/";
		}

		@Override
		protected Widget createContent() {
			// Fills the outer page's info field, which showContent writes, and the ScrollPanel
			// lets long details scroll.
			info = new HTML();
			info.setStyleName("fsc-FileInfo");
			return new ScrollPanel(info);
		}

		@Override
		protected String getDriveIcon() {
			return FOLDER_ICON;
		}

		@Override
		protected String getFileIcon() {
			return APP_ICON;
		}

		@Override
		protected String getFileColor() {
			return "#4285f4";
		}

		@Override
		protected String getFolderIcon() {
			return FOLDER_ICON;
		}

		@Override
		protected String getHideIcon() {
			return HIDE_ICON;
		}

		@Override
		protected String getShowIcon() {
			return SHOW_ICON;
		}

		@Override
		protected String getDropdownIcon() {
			return DROPDOWN_ICON;
		}

		@Override
		protected String getChatIcon() {
			return CHAT_ICON;
		}

		@Override
		protected String getHideChatIcon() {
			return CLOSE_ICON;
		}

		@Override
		protected String getCloseIcon() {
			return CLOSE_ICON;
		}

		@Override
		protected String getAppId() {
			return GWT.getModuleName();
		}

		@Override
		protected String getExampleId() {
			return user.get(EXAMPLE_ID);
		}

		@Override
		protected String getGalleryUrl() {
			return "/";
		}

		@Override
		protected String getUndockIcon() {
			return UNDOCK_ICON;
		}

		/**
		 * This page without ?embedded=true.
		 */
		@Override
		protected String getUndockUrl() {
			return Window.Location.createUrlBuilder().removeParameter("embedded").buildString();
		}

		@Override
		protected void moveToFolder() {
			// The picker gets folders=true in its context, and onSubmit moves this file into the
			// folder whose id is the picked row's id.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("folders", "true");
			new PickerDialog(messages.locale(), email, uiChannel, messages.pickFolderTitle(), messages.moveToFolder(),
					messages.cancel(), context, collaborationService) {
				@Override
				protected String getSearchIcon() {
					return SEARCH_ICON;
				}

				@Override
				protected void onSubmit() {
					collaborationService.moveToFolder(messages.locale(), email, fileId, getRow().getId(),
							new ServerCallback<Void>(messages.moveToFolderTask(), activityIndicator));
				}
			}.center();
		}

		@Override
		protected void addMenuBarItems() {
			// The Edit menu is created here, while separators and items extend the inherited file
			// and help menus.
			MenuBar editMenu = new MenuBar(true);
			editMenu.addItem(createIconMenuItem(UNDO_ICON, messages.undo(), () -> commandManager.undo()));
			editMenu.addItem(createIconMenuItem(REDO_ICON, messages.redo(), () -> commandManager.redo()));
			menuBar.addItem(messages.editMenu(), editMenu);

			fileMenu.addSeparator();
			fileMenu.addItem(messages.showRevisions(), () -> showRevisions());
			fileMenu.addItem(messages.save(), () -> save());

			helpMenu.addSeparator();
			// Help goes out on the bus as a ShowHelpIntent carrying the help URL, for whichever
			// handler is registered for it.
			helpMenu.addItem(messages.help(), () -> eventBus.fireEvent(new ShowHelpIntent(messages.helpUrl())));
		}

		private void showRevisions() {
			// The sidebar is created once on first use and reused; later calls only show it again
			// and refresh it for this file.
			if (revisionsSidebar == null) {
				revisionsSidebar = new RevisionsSidebar(email, domain, false, collaborationService, messages, resources) {
					@Override
					protected void onClose() {
						// Hiding the sidebar changes the space left to the content, so the panel
						// is resized afterwards.
						hideSidebar(this);
						FilePanel.this.onResize();
					}

					@Override
					protected String getCloseIcon() {
						return CLOSE_ICON;
					}

					@Override
					protected void onShowRevision(DriveFileRevision revision) {
						// The revision picked in the sidebar is fetched again by its id, and the
						// fetched copy is what the content shows.
						collaborationService.getRevision(messages.locale(), email, fileId, revision.getId(),
								new ServerCallback<DriveFileRevision>(messages.getRevisionTask(), activityIndicator) {
									@Override
									protected void success(DriveFileRevision result) {
										showContent(result);
									}
								});
					}

					@Override
					protected void onRestoreRevision(DriveFileRevision revision) {
					}
				};
			}
			showSidebar(revisionsSidebar, 300);
			revisionsSidebar.update(fileId);
			onResize();
		}

		private void save() {
			// The label reads the saving text until the call succeeds and success switches it to
			// the saved text.
			saveLabel.setText(messages.saving());
			collaborationService.save(messages.locale(), email, fileId, "text/plain", true,
					new ServerCallback<Void>(messages.saveFileTask(), activityIndicator) {
						@Override
						protected void success(Void result) {
							saveLabel.setText(messages.saved());
						}
					});
		}

		@Override
		protected void onTrashedOptionSelected(boolean forever, String option) {
			// The home-screen option leaves for the landing page "/"; every other option, with its
			// forever flag, goes to the superclass.
			if (option.equals(messages.goToHomescreen())) {
				Window.Location.assign(getLandingPage());
			} else {
				super.onTrashedOptionSelected(forever, option);
			}
		}
	}
}
