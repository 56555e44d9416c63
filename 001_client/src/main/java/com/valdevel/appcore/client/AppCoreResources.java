package com.valdevel.appcore.client;

import com.google.gwt.resources.client.ClientBundle;

/**
 * Images and other resources of the pages; applications add their own.
 */
public interface AppCoreResources extends ClientBundle {
}
