package com.valdevel.appcore.shared;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The core RPC service that every application service extends.
 */
public interface AppCoreService extends RemoteService {
}
