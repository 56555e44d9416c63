package com.valdevel.appcore.client;

/**
 * Text for the pages built on LoginModule.
 */
public interface LoginMessages extends AppCoreMessages {
}
