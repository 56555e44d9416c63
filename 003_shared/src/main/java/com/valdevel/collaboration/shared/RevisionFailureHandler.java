/*
 * Single-method hook that receives any caught Throwable for inspection.
 */
package com.valdevel.collaboration.shared;

public interface RevisionFailureHandler {
	void checkRevision(Throwable caught);
}
