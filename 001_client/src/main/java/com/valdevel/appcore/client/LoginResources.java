package com.valdevel.appcore.client;

import com.google.gwt.resources.client.ClientBundle;

/**
 * Resources of the pages built on LoginModule; applications add their own.
 */
public interface LoginResources extends ClientBundle {
}
