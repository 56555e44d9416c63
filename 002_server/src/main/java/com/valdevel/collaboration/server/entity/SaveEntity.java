/*
 * Wraps a datastore Save entity recording a pending file save, with actor and mime type as
 * unindexed strings and an indexed timestamp. SaveFilesServlet reads actor and mime type to build
 * each save task and takes the entity's key name as the file id.
 */
package com.valdevel.collaboration.server.entity;

import com.valdevel.appcore.server.entities.AbstractEntity;
import com.google.appengine.api.datastore.Entity;

import java.util.logging.Logger;

public class SaveEntity extends AbstractEntity {

	private static final Logger logger = Logger.getLogger(SaveEntity.class.getName());

	public static final String KIND = "Save";

	public static final String ACTOR = "actor";
	public static final String MIME_TYPE = "mime";
	public static final String TIMESTAMP = "timestamp";

	public SaveEntity(Entity entity) {
		super(entity);
	}

	public void setActor(String actor) {
		entity.setUnindexedProperty(ACTOR, actor);
	}

	public String getActor() {
		return (String) entity.getProperty(ACTOR);
	}

	/**
	 * Unlike actor and mime type, the timestamp is indexed, so it can be used in query filters or
	 * sort orders.
	 */
	public void setTimestamp(long timestamp) {
		entity.setProperty(TIMESTAMP, timestamp);
	}

	public Long getTimestamp() {
		return (Long) entity.getProperty(TIMESTAMP);
	}

	public void setMimeType(String mimeType) {
		entity.setUnindexedProperty(MIME_TYPE, mimeType);
	}

	public String getMimeType() {
		return (String) entity.getProperty(MIME_TYPE);
	}
}
