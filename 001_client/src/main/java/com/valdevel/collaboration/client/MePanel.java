/*
 * Header widget showing the signed-in user's photo, preceded by the domain's logo for hosted
 * domains other than gmail.com. As a collaboration listener it reacts only to setCollaborators.
 * That call fills the photo and tooltip and builds the MePopup account card that a click on the
 * photo opens. Additions and removals of other collaborators are ignored.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.collaboration.CollaborationListener;
import com.valdevel.appcore.client.collaboration.Collaborator;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;

import java.util.List;

public abstract class MePanel extends Composite implements CollaborationListener, ClientConstants {

  private final CollaborationMessages messages;
  private String email;
  private Image photo;
  private String logoutUrl;
  private MePopup mePopup;

  public MePanel(String email, String domain, String logoutUrl, EventBus eventBus, CollaborationMessages messages) {
    this.email = email;
    this.logoutUrl = logoutUrl;
    this.messages = messages;

    HorizontalPanel layout = new HorizontalPanel();
    layout.setStyleName("fsc-MePanel");

    photo = new Image();

    // The logo is added only for a non-null, non-empty domain other than gmail.com, and it then
    // also adds the domain-specific panel style.
    if (domain != null && !domain.isEmpty() && !domain.equals("gmail.com")) {
      Image logo = new Image("https://www.google.com/a/cpanel/" + domain + "/images/logo.gif?service=google_gsuite");
      logo.setStyleName("fsc-DomainLogo");
      layout.add(logo);
      layout.addStyleName("fsc-MeDomainPanel");
    }

    layout.add(photo);
    photo.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // The popup exists only after setCollaborators has run, so earlier clicks do nothing.
        if (mePopup != null) {
          // Places the popup's left edge 386 px in from the window's right edge and 64 px from the
          // top.
          mePopup.setPopupPosition(Window.getClientWidth() - 386, 64);
          mePopup.show();
        }
      }
    });

    initWidget(layout);
  }

  @Override
  public void setCollaborators(Collaborator me, List<Collaborator> collaborators) {
    photo.setUrl(me.photoUrl());
    photo.setTitle(messages.photoTooltip(me.displayName(), email));
    // A new popup replaces the earlier one on each call; its privacy action is forwarded to this
    // panel's own abstract handler.
    mePopup =
        new MePopup(email, me.photoUrl(), me.displayName(), messages.accountLink(), messages.privacyLink(),
            messages.privacyLinkTarget(), messages.viewProfile(), messages.signout(), logoutUrl) {
          @Override
          protected void onPrivacySettings() {
            MePanel.this.onPrivacySettings();
          }
        };
  }

  /**
   * Individual collaborator changes do not affect this panel.
   */
  @Override
  public void addCollaborator(Collaborator collaborator) {
  }

  @Override
  public void removeCollaborator(Collaborator collaborator) {
  }

  protected abstract String getDropdownIcon();

  protected abstract void onPrivacySettings();
}
