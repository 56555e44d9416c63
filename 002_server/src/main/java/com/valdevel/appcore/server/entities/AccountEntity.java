/*
 * Holds an account whose key name is its email, so a lookup by email is a direct key get rather
 * than a query. Each property is read and written as a plain String under the constants below, and
 * only the id is indexed.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

/**
 * A signed-in user, one per email (the key name): the Users service's user id, the display name,
 * and the state of the user's Drive change notifications.
 */
public class AccountEntity extends AbstractEntity {

	public static final String KIND = "Account";

	public static final String ID = "id";
	public static final String DISPLAY_NAME = "displayName";
	public static final String CHANNEL_RESOURCE_ID = "channelResourceId";
	public static final String CHANGE_PAGE_TOKEN = "changePageToken";

	public AccountEntity(Entity entity) {
		super(entity);
	}

	/**
	 * The email becomes the key name, so two accounts made with the same email share one key, and
	 * putting the second replaces the first.
	 */
	public AccountEntity(String id, String email, String displayName) {
		super(new Entity(KIND, email));
		entity.setProperty(ID, id);
		entity.setUnindexedProperty(DISPLAY_NAME, displayName);
	}

	public String getId() {
		return (String) entity.getProperty(ID);
	}

	public String getEmail() {
		// This comes from the key, not a property, so changing an email takes a new entity.
		return entity.getKey().getName();
	}

	public String getDisplayName() {
		return (String) entity.getProperty(DISPLAY_NAME);
	}

	/**
	 * Null when the entity has no such property, for example a new account that has not yet had it
	 * set.
	 */
	public String getChannelResourceId() {
		return (String) entity.getProperty(CHANNEL_RESOURCE_ID);
	}

	public void setChannelResourceId(String channelResourceId) {
		entity.setUnindexedProperty(CHANNEL_RESOURCE_ID, channelResourceId);
	}

	public String getChangePageToken() {
		return (String) entity.getProperty(CHANGE_PAGE_TOKEN);
	}

	public void setChangePageToken(String changePageToken) {
		entity.setUnindexedProperty(CHANGE_PAGE_TOKEN, changePageToken);
	}
}
