package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AbstractEntity;
import com.valdevel.appcore.server.entities.AccountEntity;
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
import com.google.appengine.api.utils.SystemProperty;

import java.util.ConcurrentModificationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's data: the datastore with its accounts, and what the Google API clients are built
 * with. The program's own subclass is named by the system property "appcore.db" (AppCoreServlet.getDB).
 */
public abstract class DBCore {

	private static final Logger logger = Logger.getLogger(DBCore.class.getName());

	public static final HttpTransport TRANSPORT = new NetHttpTransport();
	public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
	private static final int HTTP_TIMEOUT = 60000;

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

	public String getApplicationName() {
		return SystemProperty.applicationId.get();
	}
}
