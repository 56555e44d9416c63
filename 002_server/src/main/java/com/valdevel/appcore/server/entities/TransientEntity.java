package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

/**
 * An entity that lives for a while: a new one is stamped with its creation time in the indexed
 * property "ts", which queries filter and sort on.
 */
public abstract class TransientEntity extends AbstractEntity {

	public static final String TIMESTAMP = "ts";

	public TransientEntity(Entity entity) {
		super(entity);
		if (!entity.hasProperty(TIMESTAMP)) {
			entity.setProperty(TIMESTAMP, System.currentTimeMillis());
		}
	}
}
