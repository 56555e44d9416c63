/*
 * Builds the start page of a document application in GWT: a toolbar with search, open and account
 * controls, a panel of examples, and a list of the user's files that keeps loading as the page is
 * scrolled. populateContent reads user values from the host page, builds the widgets and requests
 * the first page of files. Scrolling past half the content, a search or a change of the owner
 * filter call addFiles. addFiles and searchFiles share the loading flag, the listing counter and
 * the last QueryResult, so only one page is requested at a time and replies to an older search are
 * dropped. addFile groups rows under date or search headings using the found flags. Subclasses
 * supply the service, icons, URLs, query text and what happens when an example or document is
 * chosen.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.LoginMessages;
import com.valdevel.appcore.client.LoginModule;
import com.valdevel.appcore.client.LoginResources;
import com.valdevel.appcore.client.PrivacyDialog;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.client.grid.FixedToolbar;
import com.valdevel.appcore.client.grid.Section;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.Example;
import com.valdevel.collaboration.shared.QueryResult;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.datepicker.client.CalendarUtil;

import java.util.Date;
import java.util.List;

public abstract class ExamplesModule extends LoginModule implements ClientConstants {

    private static final String GA_CATEGORY = "Ultradox";

    /**
     * Values read from the host page's "user" dictionary in populateContent.
     */
    protected String email;
    protected String domain;
    protected String photo;
    protected String displayName;
    protected String folderId;
    protected String exampleId;
    protected String logoutUrl;
    protected String accountKeyConfig;

    protected HorizontalPanel filesToolbar;
    protected HTML backButton;
    protected Label titleLabel;
    protected ExamplesPanel examplesPanel;
    protected FlowPanel filesPanel;
    protected ListBox ownerDropDown;
    protected MePopup mePopup;
    protected Image avatar;
    /**
     * Last page returned for the current listing; null until its first page arrives, which also
     * makes the next request start without a cursor.
     */
    protected QueryResult<DriveFile> files;
    protected TextBox searchBox;
    protected PushButton searchButton;
    protected HTML openButton;

    /**
     * Current search text, or null when the box is blank; decides whether addFile groups rows by
     * date or under one search heading.
     */
    protected String query;
    /**
     * True while a page request is outstanding; addFiles skips calls while it is set.
     */
    protected boolean loading;
    /**
     * Clears loading 5 seconds after a request starts, so a reply that never comes does not stop
     * further pages.
     */
    protected Timer resetLoading;
    /**
     * Counts the listings that searchFiles starts. A response for an earlier one is ignored.
     */
    protected int listing;
    /**
     * Each flag records that its group's heading has been added, so each heading appears once per
     * listing; searchFiles resets them all.
     */
    protected boolean todayFound = false;
    protected boolean yesterdayFound = false;
    protected boolean previous7Found = false;
    protected boolean previous30Found = false;
    protected boolean earlierFound = false;
    protected boolean queryFound = false;

    /**
     * Short time format for files changed in the last 24 hours, medium date format for older ones.
     */
    protected DateTimeFormat timeFormatter = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT);
    protected DateTimeFormat dateFormatter = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM);

    @Override
    public void onModuleLoaded() {
        RootPanel rootPanel = RootPanel.get();
        rootPanel.clear();
        rootPanel.add(content);
    }

    /**
     * Runs once to build the page: reads the user values, assembles the toolbar, examples panel
     * and files panel, hooks up scrolling and starts the first listing.
     */
    protected void populateContent() {
        // Values come from a JavaScript object named user on the host page; exampleId has to be
        // present, possibly empty, since isEmpty is called on it below.
        Dictionary dictionary = Dictionary.getDictionary("user");
        email = dictionary.get("email");
        domain = dictionary.get("domain");
        folderId = dictionary.get("driveParentId");
        exampleId = dictionary.get("exampleId");
        photo = dictionary.get("photo");
        displayName = dictionary.get("displayName");
        logoutUrl = dictionary.get("logoutUrl");
        accountKeyConfig = dictionary.get("accountKeyConfig");

        filesToolbar = new HorizontalPanel();
        filesToolbar.setWidth("100%");
        filesToolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        filesToolbar.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        filesToolbar.setStyleName("fs-FilesToolbar");

        backButton = new HTML(getApplicationIcon());
        backButton.setStyleName("fs-IconFont");
        backButton.addStyleName("fs-BackButton");
        backButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                examplesPanel.show(false);
            }
        });
        filesToolbar.add(backButton);
        filesToolbar.setCellWidth(backButton, "64px");

        filesToolbar.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        titleLabel = new Label(getApplicationName());
        titleLabel.setStyleName("fs-Title");
        filesToolbar.add(titleLabel);
        filesToolbar.setCellWidth(titleLabel, "100px");

        searchButton = new PushButton();
        searchButton.setHTML(getSearchIcon());
        searchButton.setStyleName("fs-ButtonSearch");
        searchButton.addStyleName("fs-IconFont");
        searchButton.addStyleName("hide-on-mobile");
        searchButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                searchFiles();
            }
        });
        filesToolbar.add(searchButton);
        filesToolbar.setCellWidth(searchButton, "60px");

        searchBox = new TextBox();
        searchBox.getElement().setAttribute("placeholder", getMessages().searchPlaceholder());
        searchBox.setStyleName("fs-SearchBox");
        searchBox.addStyleName("hide-on-mobile");
        searchBox.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                // Only Enter starts a search; other keys just edit the text.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    searchFiles();
                }
            }
        });
        filesToolbar.add(searchBox);
        filesToolbar.setCellWidth(searchBox, "600px");

        openButton = new HTML("&#xe06b;");
        openButton.setStyleName("fs-IconFont");
        openButton.addStyleName("fs-FolderButton");
        openButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                chooseDocument();
            }
        });
        filesToolbar.add(openButton);
        filesToolbar.setCellWidth(openButton, "56px");

        filesToolbar.add(new HTML("&nbsp;"));
        // The drop-down is not put in the toolbar here; addFile places it in the header of the
        // first file section, and any change restarts the listing.
        ownerDropDown = new ListBox();
        ownerDropDown.addItem(getMessages().ownedByAnyone(), "anyone");
        ownerDropDown.addItem(getMessages().ownedByMe(), "me");
        ownerDropDown.addItem(getMessages().notOwnedByMe(), "notMe");
        ownerDropDown.addChangeHandler(event -> searchFiles());
        // Cells added after this are aligned to the right.
        filesToolbar.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);

        avatar = new Image(photo);
        avatar.setStyleName("fs-Avatar");
        avatar.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Places the account popup 335 px left of the avatar's left edge and 55 px from
                // the top.
                mePopup.setPopupPosition(avatar.getAbsoluteLeft() - 335, 55);
                mePopup.show();
            }
        });
        filesToolbar.add(avatar);
        filesToolbar.setCellWidth(avatar, "64px");

        // The privacy entry of the popup is routed to configurePrivacySettings, which subclasses
        // can override.
        mePopup = new MePopup(email, photo, displayName, ((CollaborationLoginMessages) messages).accountLink(),
                ((CollaborationLoginMessages) messages).privacyLink(),
                ((CollaborationLoginMessages) messages).privacyLinkTarget(),
                ((CollaborationLoginMessages) messages).viewProfile(),
                ((CollaborationLoginMessages) messages).signout(), logoutUrl) {

            @Override
            protected void onPrivacySettings() {
                ExamplesModule.this.configurePrivacySettings();
            }
        };

        content.add(filesToolbar);
        fixedToolbar = new FixedToolbar(filesToolbar);

        addExamples();

        filesPanel = new FlowPanel();
        filesPanel.setStyleName("fs-FilesPanel");
        content.add(filesPanel);

        Window.addWindowScrollHandler(new Window.ScrollHandler() {

            @Override
            public void onWindowScroll(Window.ScrollEvent event) {
                // Requests another page once the scroll offset passes half the content height,
                // e.g. 2001 px scrolled of 4000 px; further scroll events during a request are
                // dropped by addFiles.
                int position = event.getScrollTop();
                int total = content.getOffsetHeight();
                if (position > total / 2) {
                    addFiles();
                }
            }
        });

        resetLoading = new Timer() {

            @Override
            public void run() {
                loading = false;
            }
        };

        // Query and files start null, so this loads the first page of files sorted by date.
        addFiles();

        // An example id set on the page is fetched and opened once loading is done.
        if (!exampleId.isEmpty()) {
            getCollaborationService().getExample(messages.locale(), exampleId, new ServerCallback<Example>(getMessages().getExamplesTask()) {

                @Override
                protected void success(Example example) {
                    onExampleSelected(example);
                }
            });
        }
    }

    protected void configurePrivacySettings() {
        PrivacyDialog privacyDialog = new PrivacyDialog(email, logoutUrl, accountKeyConfig, messages, getCollaborationService());
        privacyDialog.center();
    }

    protected void addExamples() {
        // Forwards the panel's callbacks to this module's methods so subclasses of this module
        // customise them in one place.
        examplesPanel = new ExamplesPanel(getCollaborationService(), getMessages(), getResources()) {

            @Override
            protected void onExampleSelected(Example example) {
                ExamplesModule.this.onExampleSelected(example);
            }

            @Override
            protected void onShowMore(boolean more) {
                ExamplesModule.this.showMore(more);
            }

            @Override
            protected String getLocalizedCategory(String category) {
                return ExamplesModule.this.getLocalizedExampleCategory(category);
            }

            @Override
            protected String getThumbnailUrl(Example example) {
                return ExamplesModule.this.getThumbnailUrl(example);
            }
        };
        examplesPanel.addStyleName("hide-on-mobile");
        content.add(examplesPanel);
    }

    /**
     * With more true, hides the file list and the search and open controls, pins a new fixed
     * toolbar and shows the back icon with the start-new-document title; false restores the
     * application icon and name. Both scroll to the top before checkFixedElements.
     */
    protected void showMore(boolean more) {
        filesPanel.setVisible(!more);
        searchBox.setVisible(!more);
        searchButton.setVisible(!more);
        openButton.setVisible(!more);

        Window.scrollTo(0, 0);
        if (more) {
            fixedToolbar = new FixedToolbar(filesToolbar);
            backButton.setHTML(getBackIcon());
            titleLabel.setText(getMessages().startNewDocument());
        } else {
            backButton.setHTML(getApplicationIcon());
            titleLabel.setText(getApplicationName());
        }
        checkFixedElements();
    }

    protected String getThumbnailUrl(Example example) {
        return example.getThumbnailUrl();
    }

    protected void searchFiles() {
        String searchQuery = searchBox.getText();
        // Whitespace-only text counts as no search, so examples show again and files are listed by
        // date; non-blank text is kept untrimmed.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            examplesPanel.setVisible(false);
            query = searchQuery;
        } else {
            query = null;
            examplesPanel.setVisible(true);
        }

        // Drops the old rows, the page cursor and the heading flags so the new listing starts from
        // the first page with fresh headings.
        filesPanel.clear();
        files = null;
        todayFound = false;
        yesterdayFound = false;
        previous7Found = false;
        previous30Found = false;
        earlierFound = false;
        queryFound = false;

        // a page of the previous listing that is still loading no longer holds this one back
        listing++;
        loading = false;
        addFiles();
    }

    /**
     * Calls made while loading are dropped, not deferred, and a response that comes after
     * searchFiles started another listing is ignored. files == null means the first page,
     * requested without a cursor. Later pages continue from the stored cursor while more entries
     * exist. Pages hold 100 files, newest first.
     */
    protected void addFiles() {
        if (!loading) {
            // After a page that reports no more entries nothing is requested until searchFiles
            // resets files.
            if (files == null || files.hasMoreEntries()) {
                loading = true;
                resetLoading.schedule(5000);
                // Snapshot compared in the callbacks; searchFiles increments the field when it
                // starts a new listing.
                final int requestListing = listing;
                // The query string comes from the subclass's constructQuery, which receives null
                // when no search is active.
                getCollaborationService().searchFiles(getMessages().locale(), email, constructQuery(query), "modifiedTime desc", files == null ? null : files.getCursor(), 100, new AsyncCallback<QueryResult<DriveFile>>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        // A reply for an older listing leaves loading and the timer alone, because
                        // they now belong to the newer listing.
                        if (requestListing != listing) {
                            return;
                        }
                        loading = false;
                        resetLoading.cancel();
                        // nothing else would tell of a first page that failed
                        if (files == null) {
                            // The message is HTML-escaped; if the exception has no message, its
                            // toString is shown.
                            filesPanel.add(new Section("<div class='grid grid-pad'><div class='fs-MessageSection col-1-1'>" + SafeHtmlUtils.htmlEscape(caught.getMessage() == null ? caught.toString() : caught.getMessage()) + "</div></div>", "fs-TableSection"));
                        }
                    }

                    @Override
                    public void onSuccess(QueryResult<DriveFile> files) {
                        if (requestListing != listing) {
                            return;
                        }
                        loading = false;
                        resetLoading.cancel();
                        // Here files is the reply parameter, which shadows the field; the field is
                        // reached as ExamplesModule.this.files.
                        List<DriveFile> items = files.getItems();
                        if (items != null && items.size() > 0) {
                            for (DriveFile item : items) {
                                addFile(item);
                            }
                        } else if (ExamplesModule.this.files == null) {
                            filesPanel.add(new Section("<div class='grid grid-pad'><div class='fs-FilesSection col-1-1' style='border-bottom: none'>" + getMessages().searchResults() + "</div><div class='fs-MessageSection col-1-1'>" + getMessages().noSearchResults() + "</div></div>", "fs-TableSection"));
                        }

                        // Stored even when empty, so the next addFiles continues from its cursor
                        // or stops when hasMoreEntries is false.
                        ExamplesModule.this.files = files;
                    }
                });
            }
        }
    }

    protected void addFile(DriveFile item) {
        // Thresholds are now minus 1, 2, 7 and 30 days at the current time of day, so today means
        // the last 24 hours, not the calendar day; e.g. a file changed 30 hours ago lands in
        // yesterday, one changed 3 days ago in previous 7.
        Date today = new Date();
        Date yesterday = new Date();
        Date previous7 = new Date();
        Date previous30 = new Date();
        CalendarUtil.addDaysToDate(today, -1);
        CalendarUtil.addDaysToDate(yesterday, -2);
        CalendarUtil.addDaysToDate(previous7, -7);
        CalendarUtil.addDaysToDate(previous30, -30);

        DateTimeFormat dateTimeFormatter = dateFormatter;

        // Files arrive newest first, so groups come in order; the found flags keep a group from
        // getting a second heading when its files span several pages.
        String separator = null;
        // While searching, every row falls under one search heading whatever its date.
        if (query != null) {
            if (!queryFound) {
                separator = getMessages().searchResults();
            }
            queryFound = true;
        } else if (item.getLastModified().after(today)) {
            if (!todayFound) {
                separator = getMessages().today();
            }
            todayFound = true;
            // Rows from the last 24 hours show the time, all others the date.
            dateTimeFormatter = timeFormatter;
        } else if (item.getLastModified().after(yesterday)) {
            if (!yesterdayFound) {
                separator = getMessages().yesterday();
            }
            yesterdayFound = true;
        } else if (item.getLastModified().after(previous7)) {
            if (!previous7Found) {
                separator = getMessages().previous7();
            }
            previous7Found = true;

        } else if (item.getLastModified().after(previous30)) {
            if (!previous30Found) {
                separator = getMessages().previous30();
            }
            previous30Found = true;
        } else {
            if (!earlierFound) {
                separator = getMessages().earlier();
            }
            earlierFound = true;
        }
        if (separator != null) {
            // The first heading on the panel carries the column titles and hosts the owner
            // drop-down in a div with a unique id; later headings are a single cell.
            if (filesPanel.getWidgetCount() == 0) {
                String dropdownId = HTMLPanel.createUniqueId();
                Section section = new Section("<div class='fs-Files grid grid-pad'><div class='fs-FilesSection mobile-col-8-12 col-7-12'>" + separator + "</div><div id='" + dropdownId + "' class='fs-FilesSection col-2-12 hide-on-mobile'></div><div class='fs-FilesSection col-2-12 hide-on-mobile'>" + getMessages().lastOpenedByMe() + "</div><div class='fs-FilesSection col-1-12 mobile-col-4-12'>&nbsp;</div></div>", "fs-TableSection");
                section.add(ownerDropDown, dropdownId);
                filesPanel.add(section);
            } else {
                filesPanel.add(new Section("<div class='fs-Files grid grid-pad'><div class='fs-FilesSection col-1-1'>" + separator + "</div></div>", "fs-TableSection"));
            }
        }

        String buttonId = HTMLPanel.createUniqueId();
        // The link is getFileBaseUrl followed by the file id; name and last modifying user are
        // HTML-escaped, and String.valueOf turns a null into the text null. The last column holds
        // an empty span for an optional per-file button.
        String html = "<div class='fs-Files grid grid-pad'><div class='fs-FilesRow'><a href='" + this.getFileBaseUrl() + item.getFileId() + "'><div class='col-7-12 mobile-col-8-12'><table><tr><td width='32px'><img src='" + getFileIcon(item) + "'></td><td class='fs-FileName'>" + SafeHtmlUtils.htmlEscape(String.valueOf(item.getName())) + "</td></tr></table></div>" + "<div class='col-2-12 hide-on-mobile'><span class='fs-FileMetaData'>" + SafeHtmlUtils.htmlEscape(String.valueOf(item.getLastModifyingUser())) + "</span></div>" + "<div  class='col-2-12 hide-on-mobile'><span class='fs-FileMetaData'>" + dateTimeFormatter.format(item.getLastModified()) + "</span></div></a>" + "<div class='col-1-12 mobile-col-4-12'><span id='" + buttonId + "'></span></div></div></div>";
        Section filesSection = new Section(html, "fs-TableSection");
        PushButton button = addButton(item);
        // addButton returns null by default, which leaves the span empty; subclasses override it
        // to put a button there.
        if (button != null) {
            filesSection.addAndReplaceElement(button, buttonId);
        }
        filesPanel.add(filesSection);
    }

    protected PushButton addButton(DriveFile item) {
        return null;
    }

    protected abstract String getFileBaseUrl();

    protected abstract String getFileIcon(DriveFile item);

    protected abstract CollaborationServiceAsync getCollaborationService();

    protected abstract String getApplicationName();

    protected abstract String getSearchIcon();

    protected abstract String getApplicationIcon();

    protected abstract String getBackIcon();

    /**
     * Turns the search text, possibly null, into the query string passed to the service's
     * searchFiles.
     */
    protected abstract String constructQuery(String searchQuery);

    protected abstract void onExampleSelected(Example example);

    protected abstract String getLocalizedExampleCategory(String category);

    protected abstract void chooseDocument();

    /**
     * The cast holds because createMessages creates CollaborationLoginMessages; getResources
     * relies on createResources in the same way.
     */
    protected CollaborationLoginMessages getMessages() {
        return (CollaborationLoginMessages) messages;
    }

    protected CollaborationLoginResources getResources() {
        return (CollaborationLoginResources) resources;
    }

    @Override
    protected LoginMessages createMessages() {
        return GWT.create(CollaborationLoginMessages.class);
    }

    @Override
    protected LoginResources createResources() {
        return GWT.create(CollaborationLoginResources.class);
    }

    /**
     * Sends a Google Analytics event through the page's ga function, only when ga is defined;
     * nonInteraction marks the hit as not caused by the user.
     */
    public static native void trackEvent(String category, String action, String label) /*-{
		if ($wnd.ga !== undefined) {
			$wnd
					.ga('send', 'event', category, action, label, {
						'nonInteraction' : 1
					});
		}
    }-*/;

    /**
     * Same as the method above, with a numeric value added to the event.
     */
    public static native void trackEvent(String category, String action, String label, int value) /*-{
		if ($wnd.ga !== undefined) {
			$wnd
					.ga('send', 'event', category, action, label, value, {
						'nonInteraction' : 1
					});
		}
    }-*/;

}
