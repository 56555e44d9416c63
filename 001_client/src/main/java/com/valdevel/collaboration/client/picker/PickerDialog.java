/*
 * Options dialog that hosts a PickerPanel and records its row selections. Single-row selection
 * without an event only enables the first button. With an event, the row is submitted at once
 * through selectAndHide, which hides the dialog and routes through onOptionSelected to onSubmit.
 * Multi-row selection stores the collection and enables the first button when it is non-empty.
 * Subclasses supply getSearchIcon and override onSubmit to act on getRow, getRows or getFolder.
 */
package com.valdevel.collaboration.client.picker;

import com.valdevel.appcore.client.OptionsDialog;
import com.valdevel.appcore.shared.SharedUtils;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class PickerDialog extends OptionsDialog {

  private FlowPanel contentPanel;
  private PickerPanel pickerPanel;
  /**
   * The selected row.
   */
  private Row row;

  /**
   * The selected rows.
   */
  private Collection<Row> rows;

  private String okOption;

  public PickerDialog(String locale, String actor, String uiChannel, String title, String okOption, String cancelOption,
      Map<String, Object> context, CollaborationServiceAsync collaborationService) {
    this(locale, actor, uiChannel, title, okOption, null, cancelOption, context, collaborationService);
  }

  public PickerDialog(String locale, String actor, String uiChannel, String title, String okOption, String createOption,
      String cancelOption, Map<String, Object> context, CollaborationServiceAsync collaborationService) {
    // Options are ordered ok, then create (only when given), then cancel, so the dialog shows two
    // or three options.
    super(title, (createOption == null) ? new String[] { okOption, cancelOption } : new String[] { okOption, createOption,
        cancelOption });
    this.okOption = okOption;
    addStyleName("fsc-PickerDialog");
    pickerPanel = new PickerPanel(locale, actor, uiChannel, context, collaborationService) {
      protected void onRowSelected(final Row row, DomEvent event) {
        PickerDialog.this.row = row;
        // A selection that comes with a DOM event submits immediately. Without one, the selection
        // only toggles whether the first button can be pressed.
        if (event != null) {
          PickerDialog.this.selectAndHide(row, event);
        } else {
          buttons[0].setEnabled(row != null);
        }
      }

      @Override
      protected void onRowsSelected(Collection<Row> rows) {
        PickerDialog.this.rows = rows;
        buttons[0].setEnabled(rows != null && rows.size() > 0);
      }

      @Override
      protected void closeDialog() {
        PickerDialog.this.hide();
      }

      @Override
      protected String getSearchIcon() {
        return PickerDialog.this.getSearchIcon();
      }
    };
    pickerPanel.setHeight("450px");
    // getContent is the only place that assigns contentPanel, so it must have run before this
    // line.
    contentPanel.add(pickerPanel);
    // The first button stays disabled until a row or a non-empty set of rows is selected.
    buttons[0].setEnabled(false);
    // With a create option present, the first button gets the secondary style and the second
    // button the primary style.
    if (createOption != null) {
      buttons[0].setStyleName("fs-ButtonSecondary");
      buttons[1].setStyleName("fs-ButtonPrimary");
    }
  }

  public Widget getContent() {
    contentPanel = new FlowPanel();
    contentPanel.setStyleName("fs-DialogDefaultContent");
    contentPanel.setWidth("700px");
    return contentPanel;
  }



  public Row getRow() {
    return row;
  }

  public Collection<Row> getRows() {
    return rows;
  }

  /**
   * Returns null when no multi-row selection has been reported. An empty collection is passed on
   * to toCSV as an empty id list.
   */
  public String getRowsAsCSV() {
    if (rows != null) {
      List<String> rowIds = new ArrayList<String>();
      for (Row row : rows) {
        rowIds.add(row.getId());
      }
      return SharedUtils.toCSV(rowIds);
    } else {
      return null;
    }
  }

  public Folder getFolder() {
    return pickerPanel.getSelectedFolder();
  }

  public String getValue(Row row, String column) {
    return pickerPanel.getValue(row, column);
  }

  public String getValue(Row row, int column) {
    return pickerPanel.getValue(row, column);
  }

  /**
   * Preselect items in the picker.
   */
  public void setPreselectedRows(List<String> preselectedRows) {
    pickerPanel.setPreselectedRows(preselectedRows);
  }

  /**
   * Returns the search icon.
   * 
   * @return the search icon.
   */
  protected abstract String getSearchIcon();

  /**
   * Only the ok option triggers onSubmit; every other option does nothing here.
   */
  protected void onOptionSelected(String option) {
    if (option.equals(okOption)) {
      onSubmit();
    }
  }

  protected void onSubmit() {
  }

  /**
   * The event is stopped so that no other handler acts on it. The dialog is hidden before the ok
   * path runs.
   */
  protected void selectAndHide(Row row, DomEvent event) {
    event.preventDefault();
    event.stopPropagation();
    hide();
    onOptionSelected(okOption);
  }

  @Override
  protected Focusable getElementToFocus() {
    Focusable elementToFocus = pickerPanel.getElementToFocus();
    // Falls back to the first button when the panel offers no element to focus.
    return (elementToFocus == null) ? buttons[0] : elementToFocus;
  }

  /**
   * Key events are ignored until a single row has been selected. A multi-row selection alone does
   * not change this.
   */
  protected boolean ignoreKeyEvents() {
    return row == null;
  };

}
