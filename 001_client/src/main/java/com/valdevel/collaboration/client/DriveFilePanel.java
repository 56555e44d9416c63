/*
 * Frames an editor's content widget with a file header, menus, a toolbar, collaborator presence
 * and optional side panels; subclasses supply the content widget, icons and app links through
 * abstract methods. The constructor builds one of two layouts. Embedded mode has only a thin
 * toolbar above the content; the full mode adds the file icon, the name, menus, sharing and a user
 * panel. Remote renames and trash notices arrive as collaboration events on the event bus, and
 * help requests open a sidebar. The header toggle, updateLayout and the sidebar methods share one
 * set of vertical offsets on a single LayoutPanel. setDriveFile must run before any rename,
 * because rename and applyRename read driveFile.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.ActivityIndicator;
import com.valdevel.appcore.client.HintDialog;
import com.valdevel.appcore.client.OptionsDialog;
import com.valdevel.appcore.client.PrivacyDialog;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.client.Toolbar;
import com.valdevel.appcore.client.collaboration.CollaborationManager;
import com.valdevel.appcore.client.event.CollaborationEvent;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.valdevel.collaboration.client.Sidebar.Position;
import com.valdevel.collaboration.client.intent.RunCommandIntent;
import com.valdevel.collaboration.client.intent.ShowHelpIntent;
import com.valdevel.collaboration.client.intent.ShowLicenseIntent;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.command.RenameCommand;
import com.valdevel.collaboration.shared.event.FileTrashedEvent;
import com.valdevel.collaboration.shared.event.RenameEvent;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;

/**
 * Base for a file editor screen; a subclass supplies the content widget and the icons and app
 * details through the abstract methods, and may add toolbar buttons and menus through the empty
 * hooks.
 */
public abstract class DriveFilePanel extends Composite implements RequiresResize,
		ProvidesResize, CollaborationEvent.Handler {

	protected final String email;
	protected final String domain;
	protected final String owner;
	protected final String uiChannel;

	protected final String logoutUrl;
	protected final String accountKeyConfig;

	protected final CollaborationMessages messages;
	protected final CollaborationResources resources;
	protected final CollaborationServiceAsync collaborationService;
	
	protected boolean admin;
	/**
	 * Whether the header band (icon, name, menus, top toolbar) is shown; the info button flips it,
	 * and every top offset in updateLayout and showSidebar is chosen from it.
	 */
	protected boolean showInfo = true;
	protected boolean editable;
	/**
	 * Fixed at construction; it picks between the compact toolbar-only layout and the full header
	 * layout.
	 */
	protected boolean embedded;

	/**
	 * Root widget; every child is placed by absolute edge constraints, so a widget must be added
	 * here before its constraints are set.
	 */
	protected LayoutPanel layout = new LayoutPanel();

	protected Toolbar menuToolbar = new Toolbar();
	protected HorizontalPanel topToolbar = new HorizontalPanel();

	protected MenuBar menuBar = new MenuBar();
	protected MenuBar fileMenu;
	protected MenuBar helpMenu;

	protected CollaboratorsPanel collaboratorsPanel;
	protected MePanel mePanel;

	protected HTML saveLabel = new HTML();
	protected HTML indicatorLabel = new HTML();
	protected HorizontalPanel menuBarPanel;
	protected HorizontalPanel topToolbarWrapper;

	protected Label name = new Label();
	protected HTML fileIcon = new HTML();
	/**
	 * Kept so the rename click handler on the name label is attached at most once.
	 */
	protected HandlerRegistration renameHandlerRegistration;
	protected HorizontalPanel nameWrapper;

	protected Widget content;
	/**
	 * Null until setDriveFile is called.
	 */
	protected DriveFile driveFile;
	
	protected EventBus eventBus;
	/**
	 * Starts as the constructor value, which names the presence channels; setDriveFile later
	 * replaces it, and trash events are matched against the current value.
	 */
	protected String fileId;
	protected String folderId;

	protected ActivityIndicator activityIndicator;

	/**
	 * At most one sidebar per side; a side's width stays 0 while it is empty, and the widths serve
	 * as the content's left and right insets.
	 */
	protected Sidebar leftSidebar;
	protected Sidebar rightSidebar;
	protected int leftSidebarWidth = 0;
	protected int rightSidebarWidth = 0;
	protected CollaborationManager collaborationManager;
	protected HelpSidebar helpSidebar;

	/**
	 * Holds the last trash dialog so a new event can close it before showing another.
	 */
	protected OptionsDialog trashedDialog;

	public DriveFilePanel(String email, String domain, boolean admin, String owner,
			String uiChannel, String folderId, String fileId, boolean editable,
			boolean embedded, String logoutUrl, String accountKeyConfig, 
			CollaborationMessages messages, CollaborationResources resources, 
			CollaborationServiceAsync collaborationService, CollaborationManager collaborationManager,
			EventBus eventBus, ActivityIndicator activityIndicator) {
		
		this.email = email;
		this.domain = domain;
		this.admin = admin;
		this.owner = owner;
		this.uiChannel = uiChannel;
		this.folderId = folderId;
		this.fileId = fileId;
		this.editable = editable;
		this.embedded = embedded;
		this.logoutUrl = logoutUrl;
		this.accountKeyConfig = accountKeyConfig;

		this.collaborationManager = collaborationManager;
		this.messages = messages;
		this.resources = resources;
		this.collaborationService = collaborationService;

		this.eventBus = eventBus;

		this.activityIndicator = activityIndicator;

		// createContent runs inside this superclass constructor, so a subclass's own instance
		// fields are not yet initialized when it is called.
		content = createContent();

		layout.add(content);
		
		menuToolbar.setToolbarStyle("fsc-MenuToolbar");

		indicatorLabel.setStyleName("fsc-IndicatorLabel");
		saveLabel.setStyleName("fsc-SaveLabel");

		// In the chat callbacks the chat panel is pinned to the bottom right, 40 percent of the
		// height, 300px wide and 12px from the right edge.
		collaboratorsPanel = new CollaboratorsPanel(email, editable, messages,
				resources, collaborationService) {
			
			@Override
			protected void showChatPanel(ChatPanel chatPanel) {
				DriveFilePanel.this.layout.add(chatPanel);
				DriveFilePanel.this.layout.setWidgetBottomHeight(chatPanel, 0.0, Unit.PCT, 40.0, Unit.PCT);
				DriveFilePanel.this.layout.setWidgetRightWidth(chatPanel, 12.0, Unit.PX, 300.0, Unit.PX);
			}

			@Override
			protected void hideChatPanel(ChatPanel chatPanel) {
				DriveFilePanel.this.layout.remove(chatPanel);
			}

			@Override
			protected String getChatIcon() {
				return DriveFilePanel.this.getChatIcon();
			}

			@Override
			protected String getHideChatIcon() {
				return DriveFilePanel.this.getHideChatIcon();	
			}
		};
		collaboratorsPanel.setFileId(fileId);
		// Presence updates for this file go to the collaborators panel; the user panel joins the
		// same channel below in full mode.
		collaborationManager.addCollaborationListener("presence-" + fileId, collaboratorsPanel);
		
		// Embedded: a 24px toolbar on top, and the content fills the rest from 24px down.
		if (embedded) {
			layout.add(menuToolbar);
			layout.setWidgetTopHeight(menuToolbar, 0.0, Unit.PX, 24.0, Unit.PX);
			layout.setWidgetTopBottom(content, 24.0, Unit.PX, 0.0, Unit.PX);
		} else {
			// Closing the help sidebar removes it and resizes, so the content widens back.
			helpSidebar = new HelpSidebar(email, domain, messages, resources) {
				
				@Override
				protected void onClose() {
					DriveFilePanel.this.hideSidebar(this);
					DriveFilePanel.this.onResize();
				}
				
				@Override
				protected String getCloseIcon() {
					return DriveFilePanel.this.getCloseIcon();
				}
			};
			
			name.setStyleName("fsc-DocumentName");
			
			topToolbarWrapper = new HorizontalPanel();
			topToolbarWrapper.setWidth("100%");
			topToolbarWrapper.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
			topToolbarWrapper.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

			topToolbar.setHeight("44px");
			
			topToolbarWrapper.add(topToolbar);

			menuBarPanel = new HorizontalPanel();
			menuBarPanel.add(menuBar);
			menuBarPanel.add(indicatorLabel);
			menuBarPanel.add(saveLabel);

			// Replaces the field's initial HTML, so in full mode the icon that setDriveFile
			// updates is the one placed in the layout.
			fileIcon = new HTML();
			fileIcon.setStyleName("fsc-FontIcon");
			fileIcon.addStyleName("fsc-AppIcon");

			nameWrapper = new HorizontalPanel();
			nameWrapper.add(name);

			fileIcon.addClickHandler(new ClickHandler() {
				
				public void onClick(ClickEvent event) {
					Window.Location.assign(getLandingPage());					
				}
			});
			// The top toolbar is cleared first so the collaborators panel, share button and user
			// panel are added in this order only once.
			topToolbar.clear();
			topToolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

			name.addStyleName("fsc-EditableDocumentName");
			if (renameHandlerRegistration == null) {
				renameHandlerRegistration = name.addClickHandler(new ClickHandler() {
	
					@Override
					public void onClick(ClickEvent event) {
						rename();
					}
				});
			}

			PushButton shareButton = new PushButton(messages.share());
			shareButton.setStyleName("fs-ButtonSecondary");
			shareButton.addStyleName("fsc-ShareButton");
			shareButton.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					share();
				}
			});

			topToolbar.add(collaboratorsPanel);
			topToolbar.add(shareButton);

			mePanel = new MePanel(email, domain, logoutUrl, eventBus, messages) {
				
				@Override
				protected String getDropdownIcon() {
					return DriveFilePanel.this.getDropdownIcon();
				}
				
				@Override
				protected void onPrivacySettings() {
					configurePrivacySettings();
				}
			};
			topToolbar.add(mePanel);
			collaborationManager.addCollaborationListener("presence-" + fileId, mePanel);

			layout.add(nameWrapper);
			layout.add(fileIcon);
			layout.add(menuBarPanel);
			layout.add(menuToolbar);
			layout.add(topToolbarWrapper);
			
			// Both calls come after all header widgets are added, because updateLayout sets
			// constraints on children of the layout.
			updateMenuBar();
			updateLayout();
		}
		// Runs in both modes; in embedded mode it is also what places the indicator, save label
		// and collaborators panel.
		updateToolbar();
		
		eventBus.addHandler(CollaborationEvent.TYPE, this);
		
		// Only full mode creates a help sidebar, so in embedded mode a help intent does nothing;
		// otherwise it opens a 400px sidebar.
		eventBus.addHandler(ShowHelpIntent.TYPE, new ShowHelpIntent.Handler() {
			
			@Override
			public void onShowHelp(ShowHelpIntent intent) {
				if (helpSidebar != null) {
					helpSidebar.setUrl(intent.getUrl());
					showSidebar(helpSidebar, 400);
					onResize();
				}
			}
		});

		// The layout becomes this composite's widget only after all of its children and
		// constraints are set.
		initWidget(layout);
	}

	@Override
	public void onCollaborationEvent(CollaborationEvent event) {
		TaskEvent taskEvent = event.getEvent();
		if (taskEvent instanceof RenameEvent) {
			if (!((RenameEvent) taskEvent).isLocal(uiChannel)) {
				String name = ((RenameEvent) taskEvent).getName();
				String description = ((RenameEvent) taskEvent).getDescription();
				applyRename(name, description);
			}
		} else if (taskEvent instanceof FileTrashedEvent) {
			if (((FileTrashedEvent) taskEvent).getFileId().equals(fileId)) {
				fileTrashed(((FileTrashedEvent) taskEvent).isTrashed(),
						((FileTrashedEvent) taskEvent).isForever());
			}
		}
	}
	
	/**
	 * Refreshes the file id, the name label, the browser title and the icon with its background
	 * color; the icon and color getters are called after driveFile is set.
	 */
	public void setDriveFile(DriveFile driveFile) {
		this.driveFile = driveFile;
		this.fileId = driveFile.getFileId();
		updateTitle(driveFile.getName());
		fileIcon.setHTML(getFileIcon());
		fileIcon.getElement().getStyle().setBackgroundColor(getFileColor());
	}
	
	protected abstract String getLandingPage();

	/**
	 * Called once, from the constructor; the widget it returns is the content whose insets later
	 * change with the header and the sidebars.
	 */
	protected abstract Widget createContent();

	protected abstract String getDriveIcon();

	protected abstract String getFileIcon();

	protected abstract String getFileColor();

	protected abstract String getFolderIcon();
	
	protected abstract String getHideIcon();

	protected abstract String getShowIcon();
	
	protected abstract String getDropdownIcon();

	protected abstract String getChatIcon();

	protected abstract String getHideChatIcon();
	
	protected abstract String getCloseIcon();

	protected abstract String getAppId();

	protected abstract String getExampleId();

	protected abstract String getGalleryUrl();
	
	/**
	 * Default null means the embedded toolbar gets no undock button; a subclass that returns an
	 * icon should also return a URL from getUndockUrl.
	 */
	protected String getUndockIcon() {
		return null;
	}
	
	protected String getUndockUrl() {
		return null;
	}
	
	protected abstract void moveToFolder();
	
	/**
	 * Rebuilds the menu toolbar from scratch. addToolbarButtons reports whether the subclass
	 * already added a space, and one is added here only if it did not. Embedded mode then appends
	 * the status labels, the collaborators panel and an optional undock button; full mode appends
	 * the header toggle button.
	 */
	protected void updateToolbar() {
		menuToolbar.clear();
		
		final boolean spaceAdded = addToolbarButtons();
		if (embedded) {
			menuToolbar.addDoubleSeparator();

			menuToolbar.add(indicatorLabel);
			menuToolbar.add(saveLabel);
			
			if (!spaceAdded) {
				menuToolbar.addSpace();
			}
			
			menuToolbar.add(collaboratorsPanel);

			final String undockIcon = getUndockIcon();
			if (undockIcon	!= null) {
				menuToolbar.addButton(undockIcon, messages.undockTooltip(), e -> {
					Window.open(getUndockUrl(), "_blank", null);
				});
			}
		} else {
			if (!spaceAdded) {
				menuToolbar.addSpace();
			}
			
			menuToolbar.addSeparator();
			
			final PushButton toggleInfoButton = new PushButton();
			toggleInfoButton.setHTML(getHideIcon());
			toggleInfoButton.setStyleName("fs-ToolbarButton");
			toggleInfoButton.addStyleName("fsc-FontIcon");
			toggleInfoButton.addStyleName("fsc-ResizePanel");
			toggleInfoButton.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					// The button flips showInfo, swaps its icon between hide and show, and
					// reapplies the offsets, which also moves any open sidebar.
					showInfo = !showInfo;
					toggleInfoButton.getUpFace().setHTML(showInfo ? getHideIcon() : getShowIcon());
					updateLayout();
				}
			});
			menuToolbar.add(toggleInfoButton);
		}
	}
	
	/**
	 * Hook for subclass buttons; return true if a space was added, so updateToolbar does not add
	 * another.
	 */
	protected boolean addToolbarButtons() {
		return false;
	}

	/**
	 * Rebuilds both menus each call. addMenuBarItems runs between adding the File and the Help
	 * menus, so subclass menus land between them and Help stays last.
	 */
	protected void updateMenuBar() {
		menuBar.clearItems();

		fileMenu = new MenuBar(true);
		menuBar.addItem(messages.fileMenu(), fileMenu);

		fileMenu.addItem(messages.shareItem(), new ScheduledCommand() {
			public void execute() {
				share();
			}
		});

		fileMenu.addItem(messages.renameItem(), new ScheduledCommand() {
			public void execute() {
				rename();
			}
		});

		fileMenu.addItem(createIconMenuItem(getFolderIcon(), messages.moveToFolder(), 
				new ScheduledCommand() {
			public void execute() {
				moveToFolder();
			}
		}));
		
		helpMenu = new MenuBar(true);

		helpMenu.addItem(messages.applicationHelp(), new ScheduledCommand() {
			public void execute() {
				Window.open(messages.helpUrl(), "_blank", null);
			}
		});

		helpMenu.addItem(messages.community(), new ScheduledCommand() {
			public void execute() {
				Window.open(messages.communityUrl(), "_blank", null);
			}
		});

		helpMenu.addSeparator();
		
		helpMenu.addItem(messages.privacySettings(), new ScheduledCommand() {
			public void execute() {
				configurePrivacySettings();
			}
		});
		
		helpMenu.addItem(messages.reportIssue(), new ScheduledCommand() {
			public void execute() {
				Window.open(messages.reportIssueUrl(), "_blank", null);
			}
		});

		// Only the owner gets the license entry; email must be non-null here.
		if (email.equals(owner)) {
			helpMenu.addSeparator();

			helpMenu.addItem(messages.license(), new ScheduledCommand() {
				public void execute() {
					eventBus.fireEvent(new ShowLicenseIntent());
				}
			});
		}
		
		addMenuBarItems();
			
		menuBar.addItem(messages.helpMenu(), helpMenu);
	}
	
	protected void addMenuBarItems() {
	}
	
	protected void applyChanges() {
	}

	protected MenuItem createImageSubmenuItem(ImageResource image, String text, ScheduledCommand command) {
		return createImageMenuItem(image, text, "fsc-SubImageItem", command);
	}

	/**
	 * The item is built as HTML, with the icon div placed before the text.
	 */
	protected MenuItem createIconMenuItem(String iconCode, String text, ScheduledCommand command) {
		return new MenuItem("<div class=\"fsc-MenuIcon\">" + iconCode + "</div>" + text, true, command);
	}

	protected MenuItem createImageMenuItem(ImageResource image, String text, ScheduledCommand command) {
		return createImageMenuItem(image, text, "fsc-ImageItem", command);
	}

	/**
	 * The style name separates top-level image items from submenu ones in CSS.
	 */
	protected MenuItem createImageMenuItem(ImageResource image, String text, String style, ScheduledCommand command) {
		String html = createImageMenuHTML(image, text);
		MenuItem menuItem = new MenuItem(html, true, command);
		menuItem.addStyleName(style);
		return menuItem;
	}

	protected String createImageMenuHTML(ImageResource image, String text) {
		return "<img src=\"" + image.getSafeUri().asString() + "\">" + text;
	}
	
	/**
	 * The color is written into an inline background style and the icon text into the icon div; a
	 * 3px top padding aligns the label with the icon.
	 */
	protected void addSubMenuImageItem(MenuBar menu, String color, String icon, String text, ScheduledCommand command) {
		MenuItem menuItem = new MenuItem("<div class=\"fsc-FontIcon fsc-SubmenuIcon\" style=\"background-color: " +
				color + "\">" + icon + "</div><div style='padding-top: 3px'>" + text + "</div>", true, command);
		menuItem.addStyleName("fsc-SubIconItem");
		menu.addItem(menuItem);
	}

	/**
	 * The dialog is filled from driveFile. Confirming applies the change at once and then fires a
	 * rename command; the echo that comes back is skipped in onCollaborationEvent because it is
	 * local.
	 */
	protected void rename() {
		RenameDialog renameDialog = new RenameDialog(messages.renameFileTitle(),
				messages.renameFilePrompt(),
				driveFile.getName(), driveFile.getDescription(), 
				messages.rename(), messages) {
			@Override
			protected void onExecute(String name, String description) {
				applyRename(name, description);
				eventBus.fireEvent(new RunCommandIntent(new RenameCommand(name, description)));
			}
		};

		renameDialog.center();
	}
	
	protected void applyRename(String name, String description) {
		driveFile.setName(name);
		driveFile.setDescription(description);
		updateTitle(name);
	}
	
	/**
	 * A hint keyed "shareFile" is shown first, and the page's share dialog opens once the user
	 * acknowledges it.
	 */
	protected void share() {
		HintDialog hintDialog = new HintDialog(email, "shareFile",
				messages.shareFileHintTitle(), messages.shareFileHint(),
				messages, collaborationService) {
			protected void onAcknowledged() {
				openShareDialog();
			}
		};
		hintDialog.center();
	}
	
	/**
	 * The browser tab title is kept equal to the file name.
	 */
	protected void updateTitle(String title) {
		name.setText(title);
		Window.setTitle(title);
	}

	/**
	 * With showInfo true: the icon spans 40 by 60px at the top left, the menus sit 41px from the
	 * left and 250px from the right at 31px, the toolbar starts at 60px with 35px height, and the
	 * content starts at 95 = 60 + 35. With showInfo false, the toolbar moves to 0 and the content
	 * to 35, and the header widgets are hidden.
	 */
	protected void updateLayout() {
		layout.setWidgetLeftWidth(fileIcon, 0.0, Unit.PX, 40.0, Unit.PX);
		layout.setWidgetTopHeight(fileIcon, 0.0, Unit.PX, 60.0, Unit.PX);

		layout.setWidgetLeftRight(menuBarPanel, 41.0, Unit.PX, 250.0, Unit.PX);
		layout.setWidgetTopHeight(menuBarPanel, 31.0, Unit.PX, 30.0, Unit.PX);
		
		layout.setWidgetTopHeight(nameWrapper, 0.0, Unit.PX, (showInfo ? 34.0 : 0.0), Unit.PX);
		layout.setWidgetLeftRight(nameWrapper, 55.0, Unit.PX, 25.0, Unit.PCT);
		
		layout.setWidgetTopHeight(topToolbarWrapper, 8.0, Unit.PX, 50.0, Unit.PX);
		layout.setWidgetRightWidth(topToolbarWrapper, 0.0, Unit.PX, 50.0, Unit.PCT);

		layout.setWidgetTopHeight(menuToolbar, (showInfo ? 60.0 : 0.0), Unit.PX, 35.0, Unit.PX);

		if (leftSidebar != null) {
			layout.setWidgetTopBottom(leftSidebar, (showInfo ? 60.0 : 0.0), Unit.PX, 0.0, Unit.PX);
		}
		
		if (rightSidebar != null) {
			layout.setWidgetTopBottom(rightSidebar, (showInfo ? 60.0 : 0.0), Unit.PX, 0.0, Unit.PX);
		}

		fileIcon.setVisible(showInfo);

		layout.setWidgetTopBottom(content, (showInfo ? 95.0 : 35.0), Unit.PX, 0.0, Unit.PX);
		layout.setWidgetVisible(menuBarPanel, showInfo);
		layout.setWidgetVisible(topToolbarWrapper, showInfo);
		name.setVisible(showInfo);
	}

	/**
	 * Opening a sidebar on an occupied side removes the old one first. A left sidebar cuts the
	 * toolbar's left padding to 6px. The content and the toolbar are then inset by both widths;
	 * for example, a 400px right sidebar with no left one gives left 0 and right 400. Callers call
	 * onResize afterwards.
	 */
	protected void showSidebar(Sidebar sidebar, int width) {
		Position position = sidebar.getPosition();
		
		if (position == Position.RIGHT) {
			if (rightSidebar != null) {
				hideSidebar(position);
			}
			rightSidebar = sidebar;
			rightSidebarWidth = width;
		} else {
			if (leftSidebar != null) {
				hideSidebar(position);
			}
			leftSidebar = sidebar;
			leftSidebarWidth = width;
			
			menuToolbar.getToolbar().getElement().getStyle().setPaddingLeft(6, Unit.PX);
		}
		
		layout.add(sidebar);
		layout.setWidgetTopBottom(sidebar, (showInfo ? 60.0 : 0.0), Unit.PX, 0.0, Unit.PX);

		layout.setWidgetLeftRight(content, leftSidebarWidth, Unit.PX, rightSidebarWidth, Unit.PX);
		layout.setWidgetLeftRight(menuToolbar, leftSidebarWidth, Unit.PX, rightSidebarWidth, Unit.PX);
		
		if (position == Position.RIGHT) {
			layout.setWidgetRightWidth(sidebar, 0.0, Unit.PX, width, Unit.PX);
		} else {
			layout.setWidgetLeftWidth(sidebar, 0.0, Unit.PX, width, Unit.PX);
		}
	}

	protected void hideSidebar(Sidebar sidebar) {
		hideSidebar(sidebar.getPosition());
	}
	
	/**
	 * Clears the side's sidebar and width, and for the left side restores the toolbar's 50px left
	 * padding. If that side is empty, it only reapplies the current insets.
	 */
	protected void hideSidebar(Position position) {
		if (position == Position.RIGHT && rightSidebar != null) {
			layout.remove(rightSidebar);
			rightSidebar = null;
			rightSidebarWidth = 0;
		} else if (position == Position.LEFT && leftSidebar != null) {
			layout.remove(leftSidebar);
			leftSidebar = null;
			leftSidebarWidth = 0;
			
			menuToolbar.getToolbar().getElement().getStyle().setPaddingLeft(50, Unit.PX);
		}
		
		layout.setWidgetLeftRight(content, leftSidebarWidth, Unit.PX, rightSidebarWidth, Unit.PX);
		layout.setWidgetLeftRight(menuToolbar, leftSidebarWidth, Unit.PX, rightSidebarWidth, Unit.PX);
	}
	
	protected void configurePrivacySettings() {
		PrivacyDialog privacyDialog = new PrivacyDialog(email, logoutUrl, accountKeyConfig, 
				messages, collaborationService);
		privacyDialog.center();
	}
	
	/**
	 * Any open trash dialog is closed first, so a restore notice (trashed false) just dismisses
	 * it. A trashed notice shows a new dialog whose text depends on whether the deletion is
	 * permanent.
	 */
	protected void fileTrashed(boolean trashed, boolean forever) {
		if (trashedDialog != null && trashedDialog.isShowing()) {
			trashedDialog.hide();
		}
		if (trashed) {
			trashedDialog = new OptionsDialog(messages.fileDeletedForever(), getTrashedOptions(forever)) {

				public Widget getContent() {
					HTML content = new HTML(forever ? 
							DriveFilePanel.this.messages.fileDeletedForeverPrompt()
							: DriveFilePanel.this.messages.fileIsInTrashPrompt());
					content.setStyleName("fs-DialogDefaultContent");
					content.setWidth("550px");
					return content;
				}

				@Override
				public void onKeyUp(KeyUpEvent event) {
				}

				protected void onOptionSelected(String option) {
					DriveFilePanel.this.onTrashedOptionSelected(forever, option);
				}
			};
			trashedDialog.center();
		}
	}

	/**
	 * A file deleted forever only offers the way home; a file in the trash also offers to restore
	 * it.
	 */
	protected String[] getTrashedOptions(boolean forever) {
		return forever ? new String[] {
				messages.goToHomescreen()
		} : new String[] {
				messages.takeOutOfTrash(),
				messages.goToHomescreen()
		};
	}

	/**
	 * The chosen option is matched by its localized text; only the restore option triggers a
	 * server call here, which passes false to untrash the file.
	 */
	protected void onTrashedOptionSelected(boolean forever, String option) {
		if (option.equals(messages.takeOutOfTrash())) {
			collaborationService.trashFile(messages.locale(), email, fileId, false, 
					new ServerCallback(messages.takeOutOfTrashTask(), activityIndicator));
		}	
	}
	
	/**
	 * Calls a global share function on the host page window, so the page must define one.
	 */
	private static native void openShareDialog() /*-{
		$wnd.share();
	}-*/;
}
