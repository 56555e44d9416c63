/*
 * Base for docked side panels: a pixel-unit DockLayoutPanel with a 35 px toolbar on top holding
 * the title and a close icon, and the subclass's content filling the rest. The position only
 * selects a left or right style name. The constructor calls the abstract getCloseIcon and
 * getContent. These run before the subclass constructor body, so they cannot rely on fields the
 * subclass sets there.
 */
package com.valdevel.collaboration.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

public abstract class Sidebar extends Composite {

  public static enum Position {
    LEFT, RIGHT
  };

  protected String email;
  protected CollaborationMessages messages;
  protected CollaborationResources resources;
  protected Position position;

  public Sidebar(String email, String domain, String title, Position position, CollaborationMessages messages, CollaborationResources resources) {
    this.email = email;
    this.position = position;
    this.messages = messages;
    this.resources = resources;      

    DockLayoutPanel layout = new DockLayoutPanel(Style.Unit.PX);
    layout.setStyleName("fsc-Sidebar");

    if (position == Position.RIGHT) {
      layout.addStyleName("fsc-SidebarRight");
    } else {
      layout.addStyleName("fsc-SidebarLeft");
    }
    
    HorizontalPanel toolbar = new HorizontalPanel();
    toolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
    toolbar.setStyleName("fsc-SidebarToolbar");
    toolbar.setWidth("100%");
    Label label = new Label(title);
    toolbar.add(label);
    // The title cell takes all spare width, pushing the close icon to the right edge.
    toolbar.setCellWidth(label, "100%");
    // The icon string is inserted as HTML.
    HTML closeIcon = new HTML(getCloseIcon());
    closeIcon.setStyleName("fsc-FontIcon");
    closeIcon.setTitle(messages.closeSidebarTooltip());
    closeIcon.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        onClose();
      }
    });
    closeIcon.addStyleName("closeIcon");
    toolbar.add(closeIcon);
    // The toolbar is docked before the content is added, because DockLayoutPanel takes the center
    // widget last.
    layout.addNorth(toolbar, 35);
    
    layout.add(getContent());
    initWidget(layout);
  }
  
  public Position getPosition() {
    return position;
  }

  protected abstract Widget getContent();

  protected abstract void onClose();

  protected abstract String getCloseIcon();

}
