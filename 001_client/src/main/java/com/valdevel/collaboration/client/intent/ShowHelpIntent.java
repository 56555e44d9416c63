/*
 * Event that carries a help URL string. Firing it calls onShowHelp on each handler registered
 * under the shared TYPE, and the handler reads the URL back through getUrl.
 */
package com.valdevel.collaboration.client.intent;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class ShowHelpIntent extends GwtEvent<ShowHelpIntent.Handler> {

  public static Type<ShowHelpIntent.Handler> TYPE = new Type<ShowHelpIntent.Handler>();
  private String url;
  
  public interface Handler extends EventHandler {
    void onShowHelp(ShowHelpIntent event);
  }

  public ShowHelpIntent(String url) {
    this.url  = url;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onShowHelp(this);   
  }
}
