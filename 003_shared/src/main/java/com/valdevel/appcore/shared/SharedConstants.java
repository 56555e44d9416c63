package com.valdevel.appcore.shared;

/**
 * Constants shared by browser and server; applications extend it with their own.
 */
public interface SharedConstants {
}
