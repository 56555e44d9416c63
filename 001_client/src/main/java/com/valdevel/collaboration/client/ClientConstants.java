/*
 * Icon strings used by the client, alongside the inherited application and shared constants. Each
 * value is an HTML hexadecimal character reference, so it shows as a glyph only when inserted as
 * HTML, for example through setHTML, not as plain text.
 */
package com.valdevel.collaboration.client;

import com.valdevel.collaboration.shared.SharedConstants;

public interface ClientConstants extends com.valdevel.appcore.client.ClientConstants, SharedConstants 
{
  public static final String SHOPPING_CART_ICON = "&#xe083;";
  public static final String COMMENT_ICON = "&#xe0eb;";
  public static final String CHAT_ICON = "&#xe90c;";
  public static final String UNDO_ICON = "&#xe0dd;";
  public static final String REDO_ICON = "&#xe0de;";
  public static final String FOLDER_ICON = "&#xe06b;";
  public static final String HIDE_ICON = "&#xe167;";
  public static final String SHOW_ICON = "&#xe166;";
  public static final String REMOVE_ICON = "&#xe604;";
  public static final String DROPDOWN_ICON = "&#xe608;";
}
