/*
 * Form with a hint text box for a name and a text area for a description, each under an HTML
 * prompt. The constructor creates only the empty vertical panel, and init creates the inputs.
 * Therefore init must run once before any setter, getter or getElementToFocus. Focus and blur
 * handlers on the description area keep a flag that owners read through ignoreKeyEvents.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.HintTextBox;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;

public class RenamePanel extends Composite {

  private VerticalPanel verticalPanel;
  private HintTextBox nameBox;
  private TextArea descriptionArea;
  /**
   * True only while the description area has focus.
   */
  private boolean ignoreKeyEvents = false;
  private HTML namePrompt;
  private HTML descriptionPrompt;

  public RenamePanel() {

    verticalPanel = new VerticalPanel();
    initWidget(verticalPanel);
  }

  public void init(CollaborationMessages messages) {
    // Calling init again would append a second set of prompts and inputs and repoint the fields to
    // the new ones.
    nameBox = new HintTextBox();
    nameBox.addStyleName("fs-DialogInput");
    nameBox.setWidth("100%");

    namePrompt = new HTML(messages.namePrompt());
    namePrompt.setStyleName("fsc-DialogPrompt");
    verticalPanel.add(namePrompt);
    verticalPanel.add(nameBox);

    descriptionArea = new TextArea();
    descriptionArea.setSize("100%", "100px");
    descriptionArea.addStyleName("fs-DialogInput");

    descriptionArea.addFocusHandler(new FocusHandler() {

      @Override
      public void onFocus(FocusEvent event) {
        // Set on focus and cleared on blur, so the flag tracks focus of the multi-line area.
        ignoreKeyEvents = true;
      }
    });
    descriptionArea.addBlurHandler(new BlurHandler() {

      @Override
      public void onBlur(BlurEvent event) {
        ignoreKeyEvents = false;
      }
    });

    descriptionPrompt = new HTML(messages.descriptionPrompt());
    descriptionPrompt.setStyleName("fsc-DialogPrompt");
    verticalPanel.add(descriptionPrompt);
    verticalPanel.add(descriptionArea);
  }

  public void setName(String name) {
    nameBox.setText(name);
  }

  public void setNamePrompt(String prompt) {
    // The prompt is set as HTML, not as plain text.
    namePrompt.setHTML(prompt);
  }

  public void setDescription(String description) {
    descriptionArea.setText(description);
  }

  public void setDescriptionPrompt(String prompt) {
    descriptionPrompt.setHTML(prompt);
  }

  public String getName() {
    return nameBox.getText();
  }

  public String getDescription() {
    if (descriptionArea == null || descriptionArea.getText() == null)
      return null;
    return descriptionArea.getText();
  }

  public FocusWidget getElementToFocus() {
    // Focus goes to the inner text box of the hint box.
    return nameBox.getTextBox();
  }

  public boolean ignoreKeyEvents() {
    return ignoreKeyEvents;
  }
}
