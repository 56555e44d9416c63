/*
 * An IOException that also carries the size limit that was exceeded, read back through getMaxSize.
 */
package com.valdevel.collaboration.server;

import java.io.IOException;

public class SizeExceededException extends IOException {

	int maxSize;

	public SizeExceededException(final int maxSize, final String message) {
		super(message);
		this.maxSize = maxSize;
	}

	public int getMaxSize() {
		return maxSize;
	}
}
