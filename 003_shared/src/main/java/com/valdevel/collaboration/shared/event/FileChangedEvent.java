/*
 * Event that carries only a timestamp, which the no-argument constructor leaves null.
 */
package com.valdevel.collaboration.shared.event;

import com.valdevel.appcore.shared.event.TaskEvent;

import java.util.Date;

public class FileChangedEvent extends TaskEvent {

	public FileChangedEvent() {
		super();
	}

	public FileChangedEvent(Date timestamp) {
		this.timestamp = timestamp;
	}

	private Date timestamp;

	public Date getTimestamp() {
		return timestamp;
	}

}
