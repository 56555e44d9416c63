package com.valdevel.appcore.shared.event;

import java.io.Serializable;

/**
 * Something that happened on the server and is delivered to the pages listening on a channel.
 */
@SuppressWarnings("serial")
public class TaskEvent implements Serializable {
}
