/*
 * Builds a right-hand sidebar whose content is a borderless iframe filling the panel; setUrl loads
 * a page into it.
 */
package com.valdevel.collaboration.client;

import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.Widget;

public abstract class HelpSidebar extends Sidebar implements ClientConstants {

  private Frame frame;

  public HelpSidebar(String email, String domain, CollaborationMessages messages, CollaborationResources resources) {
    super(email, domain, messages.help(), Position.RIGHT, messages, resources);
  }

  /**
   * The frame is created by getContent during the Sidebar constructor; the field has no
   * initializer, so it keeps that value.
   */
  public void setUrl(String url) {
    frame.setUrl(url);
  }

  @Override
  protected abstract String getCloseIcon();

  @Override
  protected Widget getContent() {
    frame = new Frame();
    frame.setSize("100%", "100%");
    frame.getElement().setPropertyInt("frameBorder", 0);

    return frame;
  }
}
