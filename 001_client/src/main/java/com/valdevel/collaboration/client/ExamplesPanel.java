/*
 * Fetches the example list from the collaboration service once, during construction, and renders
 * it as a grid of clickable thumbnails. The rendered grid has two modes. In compact mode only
 * examples whose category is "categoryPopular" appear, with a title and a "more" button. In
 * expanded mode every example appears under localized category headings. Each render builds the
 * grid as an HTML string with placeholder divs keyed by generated ids, then attaches an image
 * widget into each placeholder. Subclasses supply thumbnail URLs, category labels and the reaction
 * to a click.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.client.grid.Section;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.Example;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ExamplesPanel extends Composite {

  private CollaborationLoginMessages messages;
  private CollaborationLoginResources resources;
  private CollaborationServiceAsync collaborationService;
  /**
   * Maps each generated placeholder id to its example; rebuilt on every render.
   */
  private Map<String, Example> examplesById;
  private List<Example> examples;
  /**
   * Current mode: false for compact, true for expanded; starts false.
   */
  private boolean more;
  private FlowPanel layout;
  protected Section examplesSection;

  public ExamplesPanel(CollaborationServiceAsync collaborationService, CollaborationLoginMessages messages,
      CollaborationLoginResources resources) {
    this.collaborationService = collaborationService;
    this.messages = messages;
    this.resources = resources;

    layout = new FlowPanel();
    initWidget(layout);
    // The first render happens only when this request succeeds, because that is when the example
    // list is filled.
    queryExamples();
  }

  public void show(boolean more) {
    // Asking for the expanded view while already expanded does nothing; a compact request always
    // re-renders.
    if (this.more && more)
      return;
    this.more = more;
    // Only one section stays attached: the previous one is removed before its replacement is
    // built.
    if (examplesSection != null) {
      layout.remove(examplesSection);
    }

    String html = "<div class='grid grid-pad'>";
    if (!more) {
      // The empty cell with id moreButton is the slot that the "more" button widget is attached
      // into further down.
      html +=
          "<div class='col-11-12 mobile-col-2-3'><h3>" + messages.startNewDocument() + "</h3></div><div class='col-1-12 mobile-col-1-3' id='moreButton'></div>";
    }

    String category = null;
    examplesById = new HashMap<String, Example>();
    for (Example example : examples) {

      // A heading is emitted whenever the category differs from the previous example, so grouping
      // follows list order: categories A, A, B, A give headings A, B, A.
      if (more && !example.getCategory().equals(category)) {
        category = example.getCategory();
        html += "<div class='col-1-1 mobile-col-1-1'><h2>" + getLocalizedCategory(example.getCategory()) + "</h2></div>";
      }

      // Compact mode filters after the heading check, which itself only runs in expanded mode.
      if (!more && !example.getCategory().equals("categoryPopular"))
        continue;

      // The unique id links the placeholder div in the HTML to the image attached below.
      String id = HTMLPanel.createUniqueId();
      examplesById.put(id, example);
      html += "<div class='col-1-6 mobile-col-1-3'>"
          + "<div style='width:100%' id='" + id + "'></div>"
          + "<h4>" + SafeHtmlUtils.htmlEscape(example.getName()) + "</h4>"
          + "</div>";
    }
    html += "</div></div>";

    // The HTML is fixed here; widgets can now be placed into elements by id.
    examplesSection = new Section(html, "fs-SectionExamples");

    for (Map.Entry<String, Example> entry : examplesById.entrySet()) {
      String id = entry.getKey();
      final Example example = entry.getValue();
      Image image = new Image(getThumbnailUrl(example));
      image.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          onExampleSelected(example);
        }
      });
      // Inserts the image into the div whose id was generated for this example.
      examplesSection.add(image, id);
    }
    if (more) {
      examplesSection.addStyleName("fs-SectionMoreExamples");
    } else {
      examplesSection.removeStyleName("fs-SectionMoreExamples");
    }
    layout.add(examplesSection);
    if (!more) {
      // The button exists only in compact mode; clicking it re-renders the section in expanded
      // mode.
      HTML moreButton = new HTML("<h3>" + messages.more() + "</h3>");
      moreButton.setStyleName("fs-MoreButton");
      examplesSection.add(moreButton, "moreButton");
      moreButton.addClickHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          show(true);
        }
      });
    }
    // Called after every render with the mode just shown.
    onShowMore(more);
  }

  /**
   * Hook that does nothing by default.
   */
  protected void onShowMore(boolean more) {

  }

  protected abstract String getThumbnailUrl(Example example);

  protected abstract void onExampleSelected(Example example);

  protected abstract String getLocalizedCategory(String category);

  protected void queryExamples() {
    // Requests examples for the messages' locale; a success stores them and renders compact mode.
    collaborationService.getExamples(messages.locale(), new ServerCallback<List<Example>>(messages.getExamplesTask()) {
      @Override
      protected void success(List<Example> examples) {
        ExamplesPanel.this.examples = examples;
        show(false);
      }
    });
  }
}
