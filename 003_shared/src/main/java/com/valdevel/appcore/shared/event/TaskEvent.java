package com.valdevel.appcore.shared.event;

import java.io.Serializable;

/**
 * Something that happened on the server and is delivered to the pages listening on a channel.
 */
@SuppressWarnings("serial")
public class TaskEvent implements Serializable {

	/**
	 * The server time, in milliseconds, at which the event was sent to its channel; unique and
	 * increasing within a channel.
	 */
	private long sentTime;

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}
}
