package com.valdevel.appcore.server;

import com.valdevel.appcore.shared.AppCoreService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * Base of the applications' GWT RPC services.
 */
@SuppressWarnings("serial")
public abstract class AppCoreServiceImpl extends RemoteServiceServlet implements AppCoreService {
}
