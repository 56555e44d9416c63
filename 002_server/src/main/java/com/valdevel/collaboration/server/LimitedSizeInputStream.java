/*
 * Counts the bytes that each read actually returns and throws SizeExceededException as soon as the
 * running total passes maxSize. Both read methods go through count, so with a maxSize of 10
 * exactly 10 bytes get through and the 11th fails.
 */
package com.valdevel.collaboration.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the stream and fails with SizeExceededException once more than maxSize bytes
 * have been read.
 */
public class LimitedSizeInputStream extends FilterInputStream {

	private final int maxSize;
	/**
	 * This total runs over the stream's whole life. It is a long, so adding to it cannot overflow
	 * before the int limit is passed.
	 */
	private long size;

	public LimitedSizeInputStream(InputStream in, int maxSize) {
		super(in);
		this.maxSize = maxSize;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			count(n);
		}
		return n;
	}

	private void count(int n) throws SizeExceededException {
		size += n;
		if (size > maxSize) {
			throw new SizeExceededException(maxSize, "The content is larger than " + maxSize + " bytes");
		}
	}
}
