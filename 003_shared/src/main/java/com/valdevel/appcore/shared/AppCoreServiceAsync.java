package com.valdevel.appcore.shared;

/**
 * Client-side counterpart of AppCoreService.
 */
public interface AppCoreServiceAsync {
}
