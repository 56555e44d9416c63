package com.valdevel.collaboration.client.intent;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Event asking handlers registered under TYPE to show the licence, delivered through
 * onShowLicense.
 */
public class ShowLicenseIntent extends GwtEvent<ShowLicenseIntent.Handler> {

  public static Type<ShowLicenseIntent.Handler> TYPE = new Type<ShowLicenseIntent.Handler>();

  public interface Handler extends EventHandler {
    void onShowLicense(ShowLicenseIntent event);
  }

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onShowLicense(this);
  }
}
