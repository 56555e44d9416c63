package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AbstractEntity;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.api.utils.SystemProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's data: the datastore with its accounts, the channels' events and presence (in
 * memcache), and what the Google API clients are built with. The program's own subclass is named
 * by the system property "appcore.db" (AppCoreServlet.getDB).
 */
public abstract class DBCore {

	private static final Logger logger = Logger.getLogger(DBCore.class.getName());

	public static final HttpTransport TRANSPORT = new NetHttpTransport();
	public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
	private static final int HTTP_TIMEOUT = 60000;

	/**
	 * Per channel, memcache keeps the events sent to it for EVENT_LIFETIME and the pages that
	 * reported themselves present within PRESENCE_TIMEOUT (a few of the pages' poll intervals).
	 */
	private static final String EVENTS_PREFIX = "ev:";
	private static final String PRESENCE_PREFIX = "pp:";
	private static final long EVENT_LIFETIME = 60000;
	private static final long PRESENCE_TIMEOUT = 6000;
	private static final String[] COLORS = { "#db4437", "#0f9d58", "#f4b400", "#ab47bc", "#00acc1", "#ff7043" };
	private static final MemcacheService cache = MemcacheServiceFactory.getMemcacheService();

	/** A page present on a channel and when it last said so. */
	@SuppressWarnings("serial")
	private static class Presence implements Serializable {
		Collaborator collaborator;
		long seen;
	}

	/**
	 * Like java.lang.Runnable, but run() may throw, so retry loops can see what failed.
	 */
	public interface Runnable {
		void run() throws Exception;
	}

	public interface RunnableWithResult<T> {
		T run() throws Exception;
	}

	protected DatastoreService datastore = DatastoreServiceFactory.getDatastoreService();

	public DatastoreService getDatastore() {
		return datastore;
	}

	public void put(AbstractEntity entity) {
		datastore.put(entity.getEntity());
	}

	public void delete(AbstractEntity entity) {
		datastore.delete(entity.getEntity().getKey());
	}

	/**
	 * The account of this email, or null when the user never signed in.
	 */
	public AccountEntity getAccountByEmail(String email) {
		try {
			return new AccountEntity(datastore.get(KeyFactory.createKey(AccountEntity.KIND, email)));
		} catch (EntityNotFoundException e) {
			return null;
		}
	}

	/**
	 * Runs r, again after i seconds when attempt i fails with datastore contention
	 * (ConcurrentModificationException); the last such failure is thrown.
	 */
	static public void retry(Runnable r, int retries) throws Exception {
		for (int i = 0;; i++) {
			try {
				r.run();
				return;
			} catch (ConcurrentModificationException e) {
				if (i + 1 >= retries) {
					throw e;
				}
				logger.log(Level.WARNING, "Operation failed due to optimistic locking on datastore, retry in " + i
						+ " seconds", e);
				Thread.sleep(i * 1000);
			}
		}
	}

	/**
	 * The request initializer of the Google API clients: the credential (when there is one) and
	 * the connect and read timeouts.
	 */
	public static HttpRequestInitializer setHttpTimeout(final Credential credential) {
		return request -> {
			if (credential != null) {
				credential.initialize(request);
			}
			request.setConnectTimeout(HTTP_TIMEOUT);
			request.setReadTimeout(HTTP_TIMEOUT);
		};
	}

	/**
	 * Sends the event to the pages listening on the channel (they fetch it with getEvents).
	 */
	public void sendEvent(String channel, TaskEvent event) {
		DBCore.<ArrayList<TaskEvent>>updateCache(EVENTS_PREFIX + channel, ArrayList::new, events -> {
			long now = System.currentTimeMillis();
			event.setSentTime(events.isEmpty() ? now : Math.max(now, events.get(events.size() - 1).getSentTime() + 1));
			events.removeIf(e -> e.getSentTime() < now - EVENT_LIFETIME);
			events.add(event);
			return events;
		});
	}

	/**
	 * The channel's events sent after the given time, oldest first.
	 */
	@SuppressWarnings("unchecked")
	public List<TaskEvent> getEvents(String channel, long since) {
		List<TaskEvent> events = new ArrayList<TaskEvent>();
		List<TaskEvent> sent = (List<TaskEvent>) cache.get(EVENTS_PREFIX + channel);
		if (sent != null) {
			for (TaskEvent event : sent) {
				if (event.getSentTime() > since) {
					events.add(event);
				}
			}
		}
		return events;
	}

	/**
	 * Marks the account's page (its uiChannel) present on the channel, and returns the pages
	 * present there, this one included, each with its colour.
	 */
	public List<Collaborator> reportPresence(String channel, String uiChannel, AccountEntity account) {
		LinkedHashMap<String, Presence> pages = DBCore.<LinkedHashMap<String, Presence>>updateCache(
				PRESENCE_PREFIX + channel, LinkedHashMap::new, present -> {
					long now = System.currentTimeMillis();
					present.values().removeIf(p -> p.seen < now - PRESENCE_TIMEOUT);
					Presence page = present.get(uiChannel);
					if (page == null) {
						// the first colour that no page there has
						String color = COLORS[present.size() % COLORS.length];
						for (String c : COLORS) {
							if (present.values().stream().noneMatch(p -> p.collaborator.color().equals(c))) {
								color = c;
								break;
							}
						}
						page = new Presence();
						page.collaborator = new Collaborator(account.getEmail(), account.getDisplayName(), AppCoreServlet.PHOTO,
								color, uiChannel);
						present.put(uiChannel, page);
					}
					page.seen = now;
					return present;
				});
		List<Collaborator> collaborators = new ArrayList<Collaborator>();
		pages.values().forEach(p -> collaborators.add(p.collaborator));
		return collaborators;
	}

	/**
	 * Changes the cached value (initial when there is none) without losing a concurrent change,
	 * and returns the new value.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T updateCache(String key, Supplier<T> initial, UnaryOperator<T> change) {
		Expiration expiration = Expiration.byDeltaMillis((int) EVENT_LIFETIME * 5);
		while (true) {
			MemcacheService.IdentifiableValue value = cache.getIdentifiable(key);
			if (value == null) {
				T changed = change.apply(initial.get());
				if (cache.put(key, changed, expiration, MemcacheService.SetPolicy.ADD_ONLY_IF_NOT_PRESENT)) {
					return changed;
				}
			} else {
				T changed = change.apply((T) value.getValue());
				if (cache.putIfUntouched(key, value, changed, expiration)) {
					return changed;
				}
			}
		}
	}

	public String getApplicationName() {
		return SystemProperty.applicationId.get();
	}
}
