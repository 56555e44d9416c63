/*
 * Sets up each test's world. App Engine's local services and a new DriveStub start before every
 * test, and system properties point the Drive client and the OAuth token endpoint at the stub.
 * Then alice is signed in, and tearDown stops the stub and the services in the reverse order.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalImagesServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.appengine.tools.development.testing.LocalURLFetchServiceTestConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.drive.DriveStub;

/**
 * App Engine's local services, a fresh Drive stand-in for each test, the program's DB and alice, an
 * account whose Drive credential came from the stand-in's token endpoint.
 */
abstract class LocalTestBase implements ServerConstants {

	static final String ALICE = "alice@example.com";
	static final String FOLDER = "application/vnd.google-apps.folder";

	static {
		// Runs when the class loads, before getDB is first called, so the DB that gets built is
		// this class; setUp casts the result to DBDrive.
		System.setProperty("appcore.db", DBCollaboration.class.getName());
	}

	/**
	 * The queue.xml path is relative to the working directory, so these tests must run from the
	 * server module's folder.
	 */
	final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig(),
			new LocalMemcacheServiceTestConfig(), new LocalURLFetchServiceTestConfig(), new LocalImagesServiceTestConfig(),
			new LocalTaskQueueTestConfig().setQueueXmlPath("src/main/webapp/WEB-INF/queue.xml"));
	DriveStub drive;
	DBDrive db;
	AccountEntity alice;

	@BeforeEach
	void setUp() throws Exception {
		helper.setUp();
		drive = DriveStub.start(0);
		System.setProperty("drive.rootUrl", drive.getUrl());
		// Both properties must be set before signIn, because its token request goes to this URL.
		System.setProperty("oauth.tokenUrl", drive.getUrl() + "token");
		db = (DBDrive) AppCoreServlet.getDB();
		alice = signIn(ALICE);
	}

	@AfterEach
	void tearDown() {
		drive.stop();
		helper.tearDown();
	}

	/** Creates the account and stores its credential as OAuth2CallbackServlet does. */
	AccountEntity signIn(String email) throws Exception {
		AccountEntity account = new AccountEntity("id-" + email, email, email);
		db.put(account);
		AuthorizationCodeFlow flow = AppCoreServlet.getFlow();
		// The email serves as the authorization code. The stub's token endpoint answers it, and
		// the credential is stored under the account's key for the Drive scope.
		flow.createAndStoreCredential(flow.newTokenRequest(email).setRedirectUri("http://127.0.0.1/").execute(),
				AppCoreServlet.getCredentialKey(account, DRIVE_SCOPE.getScope()));
		return account;
	}
}
