/*
 * Adds one more image, valdevel, to the inherited login image bundle.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.LoginResources;
import com.google.gwt.resources.client.ImageResource;

public interface CollaborationLoginResources extends LoginResources
{
  ImageResource valdevel();
}
