/*
 * Right-hand sidebar listing a file's revisions as fetched from the collaboration service. update
 * clears the list and requests revisions, and a call counter drops responses to superseded
 * requests. Each revision becomes a RevisionPanel with photo, date and time, and author. Clicking
 * a panel deselects all the others, selects that one and reports it through onShowRevision. In an
 * editable sidebar the selected panel also reveals a restore link that calls onRestoreRevision.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.DriveFileRevision;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Date;
import java.util.List;

public abstract class RevisionsSidebar extends Sidebar {

  /**
   * Inner, non-static class, so it reads the enclosing sidebar's editable flag and messages.
   */
  public abstract class RevisionPanel extends Composite {

    private FlexTable layout;
    private DateTimeFormat dateFormat = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_LONG);
    private DateTimeFormat timeFormat = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT);

    public RevisionPanel(final DriveFileRevision revision) {
      layout = new FlexTable();
      FlexTable.FlexCellFormatter formatter = layout.getFlexCellFormatter();
      layout.setWidth("100%");
      // The photo is optional, but the 40 px first column is reserved either way so rows line up.
      if (revision.getUserPhotoUrl() != null) {
        Image picture = new Image(revision.getUserPhotoUrl());
        picture.setStyleName("fsc-RevisionPicture");
        layout.setWidget(0, 0, picture);
      }
      formatter.setWidth(0, 0, "40px");
      formatter.setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
      formatter.setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_MIDDLE);
      // With the photo spanning two rows, the author set at row 1 column 0 renders under the date,
      // beside the photo.
      formatter.setRowSpan(0, 0, 2);
      // The modified date is passed to Date as milliseconds since the epoch.
      Date date = new Date(revision.getModifiedDate());
      layout.setHTML(0, 1, dateFormat.format(date) + " " + timeFormat.format(date));
      formatter.setStyleName(0, 1, "fsc-RevisionDate");
      layout.setText(1, 0, revision.getUserDisplayName());
      formatter.setStyleName(1, 0, "fsc-RevisionUser");
      layout.setStyleName("fsc-RevisionPanel");
      // The handler sits on the whole table, so a click on the restore link also bubbles up and
      // selects the revision.
      layout.addDomHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          selectRevision(revision);
        }
      }, ClickEvent.getType());
      if (RevisionsSidebar.this.editable) {
        Anchor restore = new Anchor(messages.restoreRevision());
        restore.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            restoreRevision(revision);
          }
        });
        // The restore link is created only when the sidebar is editable.
        layout.setWidget(2, 1, restore);
      }
      // Row 2 stays hidden until the panel is selected.
      layout.getRowFormatter().setVisible(2, false);
      initWidget(new ScrollPanel(layout));
    }

    public void setSelected(boolean selected) {
      // Adds or removes the fsc-RevisionPanel-selected style together with the restore row's
      // visibility.
      layout.setStyleDependentName("selected", selected);
      layout.getRowFormatter().setVisible(2, selected);
    }

    protected abstract void selectRevision(DriveFileRevision revision);

    protected abstract void restoreRevision(DriveFileRevision revision);
  }

  private FlowPanel revisionsPanel;
  private String email;
  private boolean editable;
  private CollaborationMessages messages;
  private CollaborationServiceAsync collaborationService;
  /**
   * Counts the update calls. Only the response to the latest one fills the list.
   */
  private int updates;

  public RevisionsSidebar(String email, String domain, boolean editable, CollaborationServiceAsync collaborationService, CollaborationMessages messages,
      CollaborationResources resources) {
    super(email, domain, messages.revisions(), Position.RIGHT, messages, resources);
    this.email = email;
    this.editable = editable;
    this.collaborationService = collaborationService;
    this.messages = messages;

  }

  @Override
  protected abstract void onClose();

  @Override
  protected Widget getContent() {
    // Runs inside the Sidebar constructor, so revisionsPanel exists before any update call.
    revisionsPanel = new FlowPanel();
    return new ScrollPanel(revisionsPanel);
  }

  public void update(String fileId) {
    // The old list is cleared at once, before the response arrives.
    revisionsPanel.clear();
    // Each call takes a new number; if calls for files A and B get 1 and 2, a late reply for A
    // finds 1 != 2 and is dropped.
    final int update = ++updates;

    // Load revisions
    collaborationService.getRevisions(messages.locale(), email, fileId, new ServerCallback<List<DriveFileRevision>>(messages.loadRevisionsTask()) {

      @Override
      protected void success(List<DriveFileRevision> revisions) {
        if (update != updates) {
          return;
        }
        for (DriveFileRevision revision : revisions) {
          // Null entries in the response are skipped.
          if (revision != null) {
            RevisionPanel revisionPanel = new RevisionPanel(revision) {
              @Override
              protected void selectRevision(DriveFileRevision revision) {
                // The cast holds because only RevisionPanels are ever added to this list.
                for (int i = 0; i < revisionsPanel.getWidgetCount(); i++) {
                  ((RevisionPanel) revisionsPanel.getWidget(i)).setSelected(false);
                }
                // Marks this panel after all the others, including itself, were cleared.
                setSelected(true);
                onShowRevision(revision);
              }

              @Override
              protected void restoreRevision(DriveFileRevision revision) {
                onRestoreRevision(revision);
              }
            };
            revisionsPanel.add(revisionPanel);
          }
        }
      }
    });
  }

  protected abstract void onShowRevision(DriveFileRevision revision);

  protected abstract void onRestoreRevision(DriveFileRevision revision);
}
