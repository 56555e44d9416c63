/*
 * Loads folder rows page by page from the collaboration service for one parent folder (or the top
 * level when parent is null). Loaded rows are appended to a local list. A display's range change
 * is served from that list when it already covers the range or nothing more remains; otherwise the
 * next page is requested. The cursor, the start offset and the hasMoreEntries flag carry paging
 * state from one response to the next request.
 */
package com.valdevel.collaboration.client.picker;

import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.shared.AccessDeniedException;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.QueryResult;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FolderProvider extends AsyncDataProvider<Folder> {

  private CollaborationServiceAsync collaborationService;
  private String locale;
  private String actor;
  private String uiChannel;
  private String fileId;
  /**
   * The paging token returned by the previous response; it is null until the first page arrives.
   */
  private String cursor = null;

  private Folder parent;

  /**
   * True while a request is in flight. A range change that arrives meanwhile is dropped, not
   * queued, so only one request runs at a time.
   */
  private boolean loading;
  private boolean hasMoreEntries = true;
  private boolean meIsOwner = false;
  private List<Folder> folders = new ArrayList<Folder>();
  private int nodeSize;
  /**
   * Count of rows appended so far. It is the offset sent in the next query and where the next page
   * is written in the display.
   */
  private int start = 0;
  private Map<String, Object> context;

  public FolderProvider(String locale, String actor, String uiChannel, Map<String, Object> context, Folder parent, int nodeSize,
      CollaborationServiceAsync appService) {
    this.locale = locale;
    this.actor = actor;
    this.uiChannel = uiChannel;
    this.context = context;
    this.parent = parent;
    this.nodeSize = nodeSize;
    this.collaborationService = appService;
  }

  @Override
  protected void onRangeChanged(final HasData<Folder> display) {
    Range r = display.getVisibleRange();
    // A fetch is needed only when the visible range ends past the loaded rows and the server may
    // have more. Example: with 20 loaded and a range of start 10 and length 20, the range ends at
    // 30, which is greater than 20, so a page is requested.
    if (r.getStart() + r.getLength() > folders.size() && hasMoreEntries) {
      if (!loading) {
        loading = true;
        // The query asks for nodeSize rows from the loaded count (start), not from the range
        // start, so pages are always appended in order.
        Query query = new Query(start, nodeSize, cursor, null, (parent == null) ? null : parent.getId());
        collaborationService.getFolders(locale, actor, uiChannel, query, (parent == null) ? null : parent.getPath(), context,
            new ServerCallback<QueryResult<Folder>>("") {
              protected void success(QueryResult<Folder> queryResult) {
                if (queryResult != null) {
                  cursor = queryResult.getCursor();
                  hasMoreEntries = queryResult.hasMoreEntries();
                  List<Folder> queryFolders = queryResult.getItems();
                  if (queryFolders != null) {
                    // Rows are pushed at the old offset before start is advanced by the page size,
                    // which is why this call comes before the increment below.
                    updateRowData(start, queryFolders);
                    folders.addAll(queryFolders);
                    if (hasMoreEntries) {
                      // While more entries remain, the row count is set to the fixed 9999; once
                      // the server reports none left, it becomes the real loaded count.
                      display.setRowCount(9999);
                    } else {
                      display.setRowCount(folders.size());
                    }
                    start += queryFolders.size();
                  } else {
                    // A result without an item list resets the provider to empty. The cursor and
                    // hasMoreEntries have already been taken from that result.
                    start = 0;
                    folders.clear();
                    display.setRowCount(0);
                  }
                }
                stopLoading();
              }

              protected void failure(Throwable caught) {
                stopLoading();
                if (caught instanceof AccessDeniedException) {
                  // The hook is invoked only for access denied; other failures only clear the
                  // loading flag.
                  closeDialog();
                }
              }

              private void stopLoading() {
                loading = false;
              }
            });
      }
    } else {
      // Serves the range from loaded rows, clipped to what exists. Example: with 50 loaded, no
      // more entries and a range of 40 to 60, rows 40 to 50 are pushed.
      int toIndex = Math.min(r.getStart() + r.getLength(), folders.size());
      List<Folder> folders = this.folders.subList(r.getStart(), toIndex);
      updateRowData(r.getStart(), folders);
      if (hasMoreEntries) {
        display.setRowCount(9999);
      } else {
        display.setRowCount(this.folders.size());
      }
    }
  }

  /**
   * No-op by default. The failure handler calls it only on access denied, so a subclass can
   * override it to react.
   */
  protected void closeDialog() {
  }
}
