/*
 * Wraps an App Engine datastore Entity for its subclasses and moves objects in and out of its
 * properties as JSON. All entities share one Gson whose two Date adapters write a date as its
 * epoch milliseconds and read it back from that number.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Text;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

/**
 * Wraps a datastore Entity. Objects are stored as JSON in unindexed Text properties, dates as
 * milliseconds so that they come back exactly.
 */
public abstract class AbstractEntity {

	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
			.create();

	protected Entity entity;

	public AbstractEntity(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public void setObjectAsJson(String property, Object object) {
		// Text is not indexed, so the JSON may be longer than a short String property allows, but
		// queries cannot filter on it.
		entity.setUnindexedProperty(property, new Text(gson.toJson(object)));
	}

	public <T> T getObjectFromJson(String property, Class<T> type) {
		// A missing property gives null. A property stored as anything but Text fails this cast
		// with ClassCastException.
		Text json = (Text) entity.getProperty(property);
		return json == null ? null : gson.fromJson(json.getValue(), type);
	}
}
