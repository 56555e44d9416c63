/*
 * Adds two images to the inherited resource bundle: examples and closeSidebar.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.AppCoreResources;
import com.google.gwt.resources.client.ImageResource;

public interface CollaborationResources extends AppCoreResources
{
  ImageResource examples();

  ImageResource closeSidebar();
}
