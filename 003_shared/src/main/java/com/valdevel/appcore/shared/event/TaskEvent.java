package com.valdevel.appcore.shared.event;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Something that happened on the server and is delivered to the pages listening on a channel.
 */
public class TaskEvent implements IsSerializable {
}
