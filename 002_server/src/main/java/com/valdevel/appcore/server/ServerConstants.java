package com.valdevel.appcore.server;

/**
 * Server-side constants of the core library; applications extend it with their own.
 */
public interface ServerConstants {
}
