/*
 * Dialog with an OK option and a cancel option, an HTML prompt and a RenamePanel for editing a
 * name and description. When the OK option is chosen, the current field values are passed to
 * onExecute.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.OptionsDialog;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public abstract class RenameDialog extends OptionsDialog {

  private RenamePanel renamePanel;
  private String okOption;
  private HTML content;

  public RenameDialog(String title, String prompt, String name, String description, String ok, CollaborationMessages messages) {
    super(title, new String[] { ok, messages.cancel() });
    // content and renamePanel are used right after the super call, so they must already exist from
    // getContent by this point.
    content.setHTML(prompt);
    okOption = ok;
    // init must precede the setters, since it creates the input widgets they write to.
    renamePanel.init(messages);
    renamePanel.setName(name);
    renamePanel.setDescription(description);
  }

  @Override
  public Widget getContent() {
    VerticalPanel layout = new VerticalPanel();
    layout.setStyleName("fs-DialogDefaultContent");

    content = new HTML();
    layout.add(content);

    renamePanel = new RenamePanel();
    renamePanel.setWidth("450px");
    layout.add(renamePanel);
    return layout;
  }

  public String getName() {
    return renamePanel.getName();
  }

  public String getDescription() {
    return renamePanel.getDescription();
  }

  @Override
  protected FocusWidget getElementToFocus() {
    return renamePanel.getElementToFocus();
  }

  @Override
  protected void onOptionSelected(String option) {
    // Options are matched by their label text; any option other than OK, such as cancel, triggers
    // nothing here.
    if (option.equals(okOption)) {
      onExecute(getName(), getDescription());
    }
  }

  protected abstract void onExecute(String name, String description);
  
  /**
   * Passes through RenamePanel's flag, which is true while the description area has focus.
   */
  protected boolean ignoreKeyEvents() {
    return renamePanel.ignoreKeyEvents();
  }
}
