/*
 * Autohiding, non-modal popup that shows an account card and an action toolbar. The card holds the
 * user's photo, display name and email. The toolbar holds a privacy button, which is delegated to
 * subclasses, and a sign-out button that navigates to the given logout URL.
 */
package com.valdevel.collaboration.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;

public abstract class MePopup extends PopupPanel {

  public MePopup(String email, String photoUrl, String displayName, String accountLabel, String privacyLabel, String privacyLinkTarget, String viewProfileLabel,
      String logoutLabel, final String logoutUrl) {
    // Autohide closes the popup when the user clicks outside it.
    super(true /*autohide*/, false /*modal*/);

    final FlexTable meCard = new FlexTable();
    meCard.setStyleName("fsc-MeCard");
    meCard.setCellSpacing(4);
    FlexTable.FlexCellFormatter formatter = meCard.getFlexCellFormatter();

    Image photo = new Image(photoUrl);
    photo.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // A click on the photo opens the Google account management page in a new window.
        Window.open("https://www.google.com/accounts/b/0/ManageAccount", "_blank", null);
      }
    });
    meCard.setWidget(0, 0, photo);
    formatter.setWidth(0, 0, "80px");
    // Because the photo spans two rows, the email set at row 1 column 0 is laid out beside the
    // photo, under the display name.
    formatter.setRowSpan(0, 0, 2);

    meCard.setText(0, 1, displayName);
    formatter.setStyleName(0, 1, "fsc-MeDisplayName");

    meCard.setText(1, 0, email);
    formatter.setVerticalAlignment(1, 0, HasVerticalAlignment.ALIGN_TOP);

    setStylePrimaryName("fsc-MePopup");

    FlowPanel layout = new FlowPanel();

    layout.add(meCard);

    HorizontalPanel meToolbar = new HorizontalPanel();
    meToolbar.setWidth("100%");
    meToolbar.setStyleName("fsc-MeToolbar");
    meToolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

    PushButton privacySettingsButton = new PushButton(privacyLabel);
    privacySettingsButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        onPrivacySettings();
      }
    });
    privacySettingsButton.setStyleName("fs-ButtonSecondary");
    meToolbar.add(privacySettingsButton);
    // The spacer cell takes the full remaining width, pushing the privacy button left and the
    // sign-out button right.
    HTML spacer = new HTML("&nbsp;");
    meToolbar.add(spacer);
    meToolbar.setCellWidth(spacer, "100%");
    PushButton signOutButton = new PushButton(logoutLabel);
    signOutButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Navigates the current page to the logout URL, leaving the application.
        Window.Location.assign(logoutUrl);
      }
    });
    signOutButton.setStyleName("fs-ButtonDefault");
    meToolbar.add(signOutButton);

    layout.add(meToolbar);

    setWidget(layout);
  }

  /**
   * Supplied by the owner so the privacy button can open its settings.
   */
  protected abstract void onPrivacySettings();
}
