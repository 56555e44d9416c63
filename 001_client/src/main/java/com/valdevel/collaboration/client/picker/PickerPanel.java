/*
 * Client-side picker widget that asks the collaboration service for its query capabilities, builds
 * its layout from the answer and then fills a table with rows from paged server queries, with an
 * optional search box and an optional folder tree that scopes the query. The constructor starts
 * the capabilities request; its success callback builds the table, columns, search row and tree,
 * and attaches the row provider either at once or on the first folder selection. The provider, the
 * scroll pager and searchRows share the paging state cursor, pageStart, hasMoreEntries and the
 * searches counter: the provider advances it, searchRows resets it. Subclasses receive selections
 * through onRowSelected or onRowsSelected, close through closeDialog and supply the search
 * button's icon.
 */
package com.valdevel.collaboration.client.picker;

import com.valdevel.appcore.client.HintTextBox;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.shared.AccessDeniedException;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.QueryResult;
import com.valdevel.collaboration.shared.picker.ColumnDefinition;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.CellTree;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.HasKeyboardPagingPolicy;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.HasRows;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.Range;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.gwt.view.client.TreeViewModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Abstract picker whose selection, close and icon behaviour comes from subclass overrides; all
 * widgets except the root dock panel are created only after the capabilities request succeeds.
 */
public abstract class PickerPanel extends Composite {

  private static final Logger logger = Logger.getLogger(PickerPanel.class
      .getName());
  /**
   * Request identity sent with every service call, the folder child providers included.
   */
  private final String actor;
  private String locale;
  private String uiChannel;
  private HintTextBox searchBox = new HintTextBox();
  private DockLayoutPanel contentPanel;
  private SplitLayoutPanel splitPanel;
  // holds the page size and information about sub elements
  private QueryCapabilities queryCapabilities;
  /**
   * Folder whose id scopes each query; null while no folder is selected or when no tree is shown.
   */
  private Folder selectedFolder;
  private CellTable<Row> rowsTable;

  private CellTree folderTree;
  private FolderTreeModel folderTreeModel;
  /**
   * Only one of the two row selection models is attached to the table, chosen by the capabilities'
   * multiselect flag.
   */
  private final SingleSelectionModel<Row> singleSelectionModel = new SingleSelectionModel<Row>();
  private final MultiSelectionModel<Row> multiSelectionModel = new MultiSelectionModel<Row>();
  private final SingleSelectionModel<Folder> folderSelectionModel = new SingleSelectionModel<Folder>();

  /**
   * Paging state: the opaque cursor returned by the last result and the absolute table index where
   * the next page of rows is placed.
   */
  private String cursor = null;
  private int pageStart = 0;
  private CollaborationServiceAsync collaborationService;
  /**
   * Guards the single attachment of rowProvider to rowsTable, since attaching starts the first
   * load.
   */
  private boolean tableInitialized = false;
  /**
   * Cleared by a result that reports no further entries or by a null result; the scroll pager only
   * grows the range while it is true.
   */
  private boolean hasMoreEntries = true;
  /**
   * Counts the searchRows calls. A page of an earlier search that arrives later is ignored.
   */
  private int searches;
  /**
   * Ids to select as their rows arrive; entries are removed from this collection once matched.
   */
  private Collection<String> preselectedRows;
  private Map<String, Object> context;

  /**
   * Loads pages strictly in sequence. Each request asks for the rows after pageStart with the
   * cursor from the previous result, whatever range the display asks for. The loading flag drops,
   * rather than queues, any range change of the same search that arrives while a request is still
   * in flight; a new search is sent at once.
   */
  private AsyncDataProvider<Row> rowProvider = new AsyncDataProvider<Row>() {
    // True while a request for the search numbered loadingSearch is in flight.
    boolean loading;
    int loadingSearch;

    @Override
    protected void onRangeChanged(HasData<Row> display) {
      // A range change is dropped only when a request for the current search is still running; for
      // example, with searches 3 and loadingSearch 2 the new request is sent and the older answer
      // is later ignored.
      if (!loading || loadingSearch != searches) {
        loading = true;
        final int search = loadingSearch = searches;
        // The current search text is sent on every page, so later pages keep the filter of the
        // first.
        String term = (searchBox == null ? null : searchBox.getText());
        String folderId = null;
        if (selectedFolder != null) {
          folderId = selectedFolder.getId();
        }
        // Start and size come from pageStart and the page size rather than from the display's
        // visible range, so a range grown from 20 to 40 rows asks for the 20 rows after the ones
        // already loaded.
        final Query query = new Query(pageStart, queryCapabilities.getPageSize(), cursor,
            term, folderId);
        collaborationService.executeQuery(locale, actor, uiChannel, query, context,
            new ServerCallback<QueryResult<Row>>("") {

              @Override
              protected void success(QueryResult<Row> queryResult) {
                // An answer for an older search leaves the paging state and the loading flag
                // alone.
                if (search != searches) {
                  return;
                }
                if (queryResult != null) {
                  // The cursor returned here is passed on by the next request of this search.
                  hasMoreEntries = queryResult.hasMoreEntries();
                  cursor = queryResult.getCursor();
                  List<Row> rows = queryResult.getItems();
                  if (rows.size() > 0) {
                    // Rows land at their absolute position; with a page size of 20 the second page
                    // is written at index 20 and pageStart becomes 40.
                    updateRowData(pageStart, rows);
                    pageStart += rows.size();
                    // Only rows of this page are checked, so a preselected row on a later page is
                    // selected when that page arrives.
                    if (preselectedRows != null) {
                      for (Row row : rows) {
                        if (preselectedRows.contains(row.getId())) {
                          if (queryCapabilities.isMultiselect()) {
                            multiSelectionModel.setSelected(row, true);
                          } else {
                            singleSelectionModel.setSelected(row, true);
                          }
                          // Removing the matched id means a row is preselected at most once even
                          // if it shows up again.
                          preselectedRows.remove(row.getId());
                        }
                      }
                    } else {
                      // Default selection applies only to the first page and only when no
                      // preselection collection was set. A set but empty collection suppresses it.
                      if (!queryCapabilities.isMultiselect() && query.getStart() == 0) {
                        // select first row by default for single selection
                        singleSelectionModel.setSelected(rows.get(0), true);
                      }
                    }
                  } else if (pageStart == 0) {
                    // An empty first page empties the table, sets its row count to zero and clears
                    // both selections; an empty later page changes nothing in the table.
                    rowsTable.setRowData(0, rows);
                    rowsTable.setRowCount(0);
                    singleSelectionModel.clear();
                    multiSelectionModel.clear();
                  }
                } else {
                  // A null result stops further scroll loading but leaves the table as it is.
                  hasMoreEntries = false;
                }
                // Reached for every non-stale answer, including empty ones, so the next range
                // change can send a request.
                loading = false;
              }

              @Override
              protected void failure(Throwable caught) {
                if (search != searches) {
                  return;
                }
                loading = false;
                // Only an access-denied failure closes the dialog; other failures just reset the
                // loading flag.
                if (caught instanceof AccessDeniedException) {
                  PickerPanel.this.closeDialog();
                }
              }
            });
      }
    }
  };

  /**
   * Only the root dock panel exists when the constructor returns; the rest of the widget tree is
   * added asynchronously.
   */
  public PickerPanel(String locale, String actor, String uiChannel,
      final Map<String, Object> context, final CollaborationServiceAsync collaborationService) {
    this.locale = locale;
    this.actor = actor;
    this.uiChannel = uiChannel;
    this.context = context;
    this.collaborationService = collaborationService;
    // All composites must call initWidget() in their constructors.
    this.contentPanel = new DockLayoutPanel(Style.Unit.PX);
    initWidget(contentPanel);
    // Starts the asynchronous build; until its success callback runs, queryCapabilities and
    // rowsTable are null.
    getQueryCapabilities();
  }

  public Folder getSelectedFolder() {
    return selectedFolder;
  }

  /**
   * Requests the capabilities and, on success, builds the whole picker from them; any failure
   * closes the dialog.
   */
  protected void getQueryCapabilities() {
    this.collaborationService.getQueryCapabilities(locale, actor, uiChannel, context,
        new ServerCallback<QueryCapabilities>("") {
          @Override
          protected void failure(Throwable caught) {
            GWT.log("Error: " + caught.getMessage());
            PickerPanel.this.closeDialog();
          }

          @Override
          protected void success(final QueryCapabilities queryCapabilities) {
            // Stored before anything else, because the tree model, the provider and the pager all
            // read these capabilities later.
            PickerPanel.this.queryCapabilities = queryCapabilities;

            PickerPanel.this.folderTreeModel = new FolderTreeModel();

            // Create a CellTable.
            PickerPanel.this.rowsTable = new CellTable<Row>(queryCapabilities
                .getPageSize(), RowTableStyle.INSTANCE);

            List<ColumnDefinition> columnDefinitions = queryCapabilities
                .getColumnDefinitions();

            // determine whether headers are necessary
            boolean headers = false;
            // Headers are shown for all columns as soon as any one definition has a non-empty
            // display name.
            for (final ColumnDefinition columnDefinition : columnDefinitions) {
              if (columnDefinition.getDisplayName() != null
                  && !columnDefinition.getDisplayName().isEmpty()) {
                headers = true;
              }
            }

            // In multiselect mode selection goes through the checkbox event manager and the
            // checkbox column; in single mode through clicks and keyboard.
            if (queryCapabilities.isMultiselect()) {
              rowsTable.setSelectionModel(multiSelectionModel);
              rowsTable.setSelectionModel(multiSelectionModel,
                  DefaultSelectionEventManager.<Row> createCheckboxManager());
              multiSelectionModel
                  .addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
                    @Override
                    public void onSelectionChange(SelectionChangeEvent event) {
                      onRowsSelected(multiSelectionModel.getSelectedSet());
                    }
                  });
              // The checkbox value mirrors the multiselection model; the checkbox cell is told it
              // depends on selection but does not handle it, leaving that to the checkbox manager.
              Column<Row, Boolean> checkColumn = new Column<Row, Boolean>(
                  new CheckboxCell(true, false)) {
                @Override
                public Boolean getValue(final Row object) {
                  return multiSelectionModel.isSelected(object);
                }
              };
              rowsTable.setAutoHeaderRefreshDisabled(true);
              if (headers) {
                // When headers are shown, the checkbox column gets a blank line break as header to
                // keep the header row aligned.
                rowsTable.addColumn(checkColumn, SafeHtmlUtils.fromSafeConstant("<br/>"));
              } else {
                rowsTable.addColumn(checkColumn);
              }
              rowsTable.setColumnWidth(checkColumn, 32, Style.Unit.PX);
            } else {
              // A double click reports the row that is selected at that moment together with the
              // DOM event, so subclasses can tell it apart from a plain selection change, which
              // passes null.
              rowsTable.addDomHandler(new DoubleClickHandler() {
                @Override
                public void onDoubleClick(DoubleClickEvent event) {
                  onRowSelected(singleSelectionModel.getSelectedObject(), event);
                }
              }, DoubleClickEvent.getType());

              rowsTable.setSelectionModel(singleSelectionModel);
              singleSelectionModel
                  .addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
                    @Override
                    public void onSelectionChange(SelectionChangeEvent event) {
                      onRowSelected(singleSelectionModel.getSelectedObject(), null);
                    }
                  });
              // Moving with the keyboard changes the selection, which fires onRowSelected.
              rowsTable
                  .setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.BOUND_TO_SELECTION);
            }

            // Keyboard paging past the end enlarges the visible range, which triggers another load
            // through the provider like scrolling does.
            rowsTable
                .setKeyboardPagingPolicy(HasKeyboardPagingPolicy.KeyboardPagingPolicy.INCREASE_RANGE);

            rowsTable.setWidth("100%", true);
            rowsTable.setLoadingIndicator(new Image("/loading.gif"));

            // Counts only visible definitions; each created column reads the row value at this
            // counter.
            int columnCounter = 0;
            for (final ColumnDefinition columnDefinition : columnDefinitions) {
              if (columnDefinition.isVisible()) {
                addColumn(columnDefinition, columnCounter, rowsTable, headers);
                columnCounter++;
              }
            }

            // Create a Pager to control the table.
            ShowMorePagerPanel rowsPanel = new ShowMorePagerPanel();
            // The pager wraps the table in its scroll panel and loads more rows on scroll.
            rowsPanel.setDisplay(rowsTable);
            rowsPanel.addStyleName("fsc-PickerRowsPanel");

            // The search row is only added when the capabilities describe search support;
            // otherwise searchBox is never shown.
            if (queryCapabilities.getSearchCapabilities() != null) {
              // Add a text box and a search button for searching.
              FlexTable layout = new FlexTable();
              layout.setWidth("100%");
              layout.setCellPadding(0);
              layout.setCellSpacing(0);
              layout.setStyleName("fsc-PickerFields");
              HorizontalPanel searchPanel = new HorizontalPanel();
              searchPanel.setWidth("100%");

              PushButton searchButton = new PushButton();
              searchButton.setHTML(getSearchIcon());
              searchButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                  searchRows();
                }
              });
              searchButton.setStyleName("fs-ButtonDefault");
              searchButton.addStyleName("fs-ButtonRight");
              searchButton.addStyleName("fs-ButtonLast");
              searchButton.addStyleName("fsc-FontIcon");
              searchButton.setHeight("28px");

              searchBox.setWidth("100%");
              searchBox.getTextBox().addKeyUpHandler(new KeyUpHandler() {
                @Override
                public void onKeyUp(KeyUpEvent event) {
                  if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    // the dialog's Enter would confirm the selected row instead
                    event.stopPropagation();
                    searchRows();
                  }
                }
              });
              searchBox.getTextBox().addStyleName("fs-DialogInput");
              searchBox.getTextBox().addStyleName("fsc-PickerSearchBox");
              layout.setWidget(1, 0, searchBox);
              layout.getFlexCellFormatter().setWidth(1, 0, "100%");
              searchPanel.add(searchButton);
              layout.setWidget(1, 1, searchPanel);
              contentPanel.addNorth(layout, 38);
            }

            // folder tree
            if (queryCapabilities.getFolders() != null) {
              // The tree starts from the capabilities' root folders and uses the shared folder
              // selection model for every level.
              PickerPanel.this.folderTree = new CellTree(
                  PickerPanel.this.folderTreeModel, null, TreeStyle.INSTANCE,
                  TreeMessages.INSTANCE);

              // The default node size sets how many children each tree node shows at first.
              folderTree.setDefaultNodeSize(queryCapabilities.getNodeSize());
              folderTree.setAnimationEnabled(true);
              folderTree
                  .setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.BOUND_TO_SELECTION);
              PickerPanel.this.folderSelectionModel
                  .addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
                    @Override
                    public void onSelectionChange(SelectionChangeEvent event) {
                      // Clears the subclass's view of the row selection before the rows of the new
                      // folder are loaded.
                      if (queryCapabilities.isMultiselect()) {
                        onRowsSelected(null);
                      } else {
                        onRowSelected(null, null);
                      }
                      PickerPanel.this.selectedFolder = PickerPanel.this.folderSelectionModel
                          .getSelectedObject();
                      // the data provider is attached on the first folder selection
                      if (!tableInitialized) {
                        tableInitialized = true;
                        rowProvider.addDataDisplay(rowsTable);
                      } else {
                        // Later folder selections restart the query from the first page with the
                        // new folder id.
                        searchRows();
                      }
                    }
                  });

              final ScrollPanel treeScrollPanel = new ScrollPanel(
                  PickerPanel.this.folderTree);
              treeScrollPanel.setStyleName("fsc-PickerTreePanel");

              PickerPanel.this.splitPanel = new SplitLayoutPanel(5);
              PickerPanel.this.splitPanel.addWest(treeScrollPanel, 200);
              PickerPanel.this.splitPanel.add(rowsPanel);
              contentPanel.add(PickerPanel.this.splitPanel);
              // The default selection is reported to the subclass directly, without selecting a
              // row in the table.
              if (queryCapabilities.getDefaultSelection() != null) {
                onRowSelected(queryCapabilities.getDefaultSelection(), null);
              }
            } else {
              // Without a folder tree the provider is attached at once, so the first page loads
              // right after the build.
              tableInitialized = true;
              rowProvider.addDataDisplay(rowsTable);
              contentPanel.add(rowsPanel);
            }
          }
        });
  }

  /**
   * Adds a column only when createColumn returns one; with headers on, a definition without a
   * display name gets a line-break header, one with a name gets its escaped text.
   */
  protected void addColumn(final ColumnDefinition columnDefinition,
      final int columnCounter, CellTable<Row> rowsTable, boolean headers) {
    Column column = createColumn(columnDefinition, columnCounter);
    if (column != null) {
      if (headers) {
        if (columnDefinition.getDisplayName() == null) {
          rowsTable.addColumn(column, SafeHtmlUtils.fromSafeConstant("<br/>"));
        } else {
          rowsTable
              .addColumn(column, SafeHtmlUtils.fromString(
                  columnDefinition.getDisplayName()));
        }
      } else {
        rowsTable.addColumn(column);
      }
      // Width is applied in pixels only when the definition gives one; otherwise the table's fixed
      // layout shares out the width.
      if (columnDefinition.getWidth() != null) {
        rowsTable.setColumnWidth(column, columnDefinition.getWidth(), Style.Unit.PX);
      }
    }
  }

  /**
   * Builds a column that reads the row value at columnCounter, escaped as HTML; returns null for
   * types other than STRING, IMAGE and IMAGE_ICON.
   */
  protected Column createColumn(final ColumnDefinition columnDefinition,
      final int columnCounter) {
    if (columnDefinition.getType() == ColumnDefinition.Type.STRING) {
      return new Column<Row, SafeHtml>(new SafeHtmlCell()) {
        @Override
        public SafeHtml getValue(Row row) {
          // A row with too few values renders nothing in this cell instead of failing on the list
          // index.
          if (row != null && row.getValues().size() - 1 >= columnCounter) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String v = row.getValues().get(columnCounter);
            // A null value yields empty HTML, so the cell is blank.
            if (v != null) {
              sb.appendEscaped(v);
            }
            return sb.toSafeHtml();
          } else {
            return null;
          }
        }
      };
    } else if (columnDefinition.getType() == ColumnDefinition.Type.IMAGE) {
      return new Column<Row, SafeHtml>(new SafeHtmlCell()) {
        @Override
        public SafeHtml getValue(Row row) {
          if (row != null && row.getValues().size() - 1 >= columnCounter) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String maxWidth = "100%;margin: 4px 0px 2px -6px";
            if (columnDefinition.getWidth() != null) {
              // The image is 20 pixels narrower than its column, for example 100px for a width of
              // 120; without a width the image fills the cell and gets an extra margin.
              maxWidth = (columnDefinition.getWidth() - 20) + "px";
            }
            sb.appendHtmlConstant("<img style='width:" + maxWidth
                + ";height=auto' src='"
                + SafeHtmlUtils.htmlEscape(String.valueOf(row.getValues().get(columnCounter)))
                + "'>");
            return sb.toSafeHtml();
          } else {
            return null;
          }
        }
      };
    } else if (columnDefinition.getType() == ColumnDefinition.Type.IMAGE_ICON) {
      return new Column<Row, SafeHtml>(new SafeHtmlCell()) {
        @Override
        public SafeHtml getValue(Row row) {
          if (row != null && row.getValues().size() - 1 >= columnCounter) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            // Entities in the value are kept while other markup is escaped, so an icon code given
            // as an entity reaches the icon font.
            sb.appendHtmlConstant("<span class=\"fsc-FontIcon fsc-ColoredIcon\">"
                + SafeHtmlUtils.htmlEscapeAllowEntities(
                    String.valueOf(row.getValues().get(columnCounter))) + "</span>");
            return sb.toSafeHtml();
          } else {
            return null;
          }
        }
      };
    } else {
      // value types which are not displayed in the table
      return null;
    }
  }
  
  /**
   * Returns the search text box even when no search row was added to the layout.
   */
  public Focusable getElementToFocus() {
    return searchBox.getTextBox();
  }

  /**
   * Pager with no page buttons that loads more rows when the user scrolls to the bottom of its
   * scroll panel, by enlarging the display's visible range.
   */
  class ShowMorePagerPanel extends AbstractPager {

    private int lastScrollPos = 0;

    private final ScrollPanel scrollable;

    public ShowMorePagerPanel() {
      scrollable = new ScrollPanel();
      initWidget(scrollable);
      // Tab index -1 takes the scroll panel out of the tab order while it can still be focused by
      // script.
      scrollable.getElement().setTabIndex(-1);
      scrollable.addScrollHandler(new ScrollHandler() {
        public void onScroll(ScrollEvent event) {
          int oldScrollPos = lastScrollPos;
          lastScrollPos = scrollable.getVerticalScrollPosition();
          // Only downward scrolling can load more; scrolling up or staying at the same position
          // returns early.
          if (oldScrollPos >= lastScrollPos) {
            return;
          }

          HasRows display = getDisplay();
          if (display == null) {
            return;
          }

          // The largest scroll offset is the table's height minus the viewport height; reaching it
          // means the bottom is visible.
          int maxScrollTop = scrollable.getWidget().getOffsetHeight()
              - scrollable.getOffsetHeight();
          if (hasMoreEntries && lastScrollPos >= maxScrollTop) {
            // Grows the range by one page, for example from 0..40 to 0..60 with a page size of 20,
            // which fires onRangeChanged and loads the next page.
            int newPageSize = display.getVisibleRange().getLength() + queryCapabilities.getPageSize();
            display.setVisibleRange(0, newPageSize);
          }
        }
      });
    }
    
    /**
     * Nothing to update here, since this pager shows no page position and loading is driven by the
     * scroll handler.
     */
    protected void onRangeOrRowCountChanged() {
    }

    /**
     * The display must be a widget because it is placed inside the scroll panel before being
     * registered with the pager.
     */
    @Override
    public void setDisplay(HasRows display) {
      assert display instanceof Widget : "display must extend Widget";
      scrollable.setWidget((Widget) display);
      super.setDisplay(display);
    }

  }

  /**
   * Resets the paging state before the forced range change, because that change calls
   * onRangeChanged, which reads cursor, pageStart and hasMoreEntries. This needs rowsTable, so it
   * only works after the capabilities have arrived. A query of the previous search that is still in
   * flight no longer holds this reload back, and its answer is ignored.
   */
  public void searchRows() {
    // Bumping the counter makes answers still in flight for the previous search stale.
    searches++;
    cursor = null;
    pageStart = 0;
    hasMoreEntries = true;
    // The range shrinks back to one page, and the forced event makes the provider reload even when
    // the range did not change.
    rowsTable.setVisibleRangeAndClearData(
        new Range(0, rowsTable.getPageSize()), true);
  }

  /**
   * The collection is kept by reference, and the provider removes ids from it as rows match.
   */
  protected void setPreselectedRows(Collection<String> preselectedRows) {
    this.preselectedRows = preselectedRows;
  }

  /**
   * Hook for multiselect changes; receives null when a folder change clears the selection.
   */
  protected void onRowsSelected(Collection<Row> rows) {
  }

  /**
   * Hook for single selection; event is null unless the call comes from a double click, and row is
   * null when a folder change clears the selection.
   */
  protected void onRowSelected(Row row, DomEvent event) {
  }

  /**
   * Hook called when a request is refused or the capabilities cannot be loaded.
   */
  protected void closeDialog() {
  }

  /**
   * Text resources for the folder tree, created through GWT deferred binding.
   */
  public interface TreeMessages extends CellTree.CellTreeMessages {
    public static TreeMessages INSTANCE = GWT.create(TreeMessages.class);

    public String showMore();
    
    @Messages.DefaultMessage("Loading...")
    String loading();
  }

  /**
   * Tree resources whose style comes from treeStyle.css instead of the default tree style.
   */
  public interface TreeStyle extends CellTree.Resources {
    TreeStyle INSTANCE = com.google.gwt.core.client.GWT
        .create(TreeStyle.class);

    @Override
    @ClientBundle.Source("treeStyle.css")
    CellTree.Style cellTreeStyle();
  }

  /**
   * Table resources whose style comes from rowTableStyle.css instead of the default table style.
   */
  public interface RowTableStyle extends CellTable.Resources {
    RowTableStyle INSTANCE = com.google.gwt.core.client.GWT
        .create(RowTableStyle.class);

    @Override
    @ClientBundle.Source("rowTableStyle.css")
    public CellTable.Style cellTableStyle();
  }

  /**
   * Tree model in which the root level lists the capabilities' folders and each deeper level is
   * loaded from the server by a FolderProvider for the parent folder.
   */
  class FolderTreeModel implements TreeViewModel {

    @Override
    public <T> NodeInfo<?> getNodeInfo(T value) {
      // Create a cell to render each value (Folder).
      final Cell<Folder> cell = new AbstractCell<Folder>() {
        @Override
        public void render(Context context, Folder folder, SafeHtmlBuilder sb) {
          if (folder != null) {
            if (folder.getIcon() != null) {
              // The color style is only added when the folder has a color, and the color is
              // HTML-escaped inside the attribute.
              String colorStyle = "";
              if (folder.getColor() != null) {
                colorStyle = "style=\"color:" + SafeHtmlUtils.htmlEscape(folder.getColor()) + "\"";
              }
              sb.appendHtmlConstant("<span class=\"fsc-FontIcon fsc-ColoredIcon\" " + colorStyle + ">"
                  + SafeHtmlUtils.htmlEscapeAllowEntities(folder.getIcon())
                  + "</span>");
            }
            // String.valueOf makes a null display name render as the text null instead of failing.
            sb.appendHtmlConstant("<span class='fsc-PickerFolderName'>"
                + SafeHtmlUtils.htmlEscape(String.valueOf(folder.getDisplayName())) + "</span>");
          }
        }
      };

      // Construct a composite data provider that knows how to get the child
      // Folder values for each Folder value.
      if (value == null) {
        // root
        return new DefaultNodeInfo<Folder>(new ListDataProvider<Folder>(
            queryCapabilities.getFolders()), cell, folderSelectionModel, null);
      }

      // Child folders are loaded in pages of the node size, and the provider's closeDialog is
      // routed to this panel's hook.
      return new DefaultNodeInfo<Folder>(new FolderProvider(locale, actor, uiChannel, context, (Folder) value,
          queryCapabilities.getNodeSize(), collaborationService) {
        @Override
        protected void closeDialog() {
          PickerPanel.this.closeDialog();
        }
      }, cell, folderSelectionModel, null);
    }

    @Override
    public boolean isLeaf(Object value) {
      // Anything that is not a Folder, including the null root, counts as having children; a
      // folder is a leaf when it reports none.
      if (value != null && value instanceof Folder) {
        return !((Folder) value).hasChildren();
      } else {
        return false;
      }
    }
  }

  /**
   * Looks up a value by column id: the id's position in the full list of column definitions is
   * used as the index into the row's values; returns null for a null row or an unknown id.
   */
  protected String getValue(Row row, String column) {
    if (row != null) {
      List<String> values = row.getValues();
      List<ColumnDefinition> columnDefinitions = queryCapabilities.getColumnDefinitions();
      for (int i = 0; i < columnDefinitions.size(); i++) {
        ColumnDefinition columnDefinition = columnDefinitions.get(i);
        if (columnDefinition.getId().equals(column)) {
          return values.get(i);
        }
      }
    }
    return null;
  }

  /**
   * Returns the value at the given index of the row's values; an index outside the list throws
   * IndexOutOfBoundsException.
   */
  protected String getValue(Row row, int column) {
    if (row != null) {
      return row.getValues().get(column);
    }
    return null;
  }

  /**
   * Supplies the HTML shown on the search button.
   */
  protected abstract String getSearchIcon();

}
