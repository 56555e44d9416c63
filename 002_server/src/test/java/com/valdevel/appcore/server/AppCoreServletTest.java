/*
 * Tests two pieces of AppCoreServlet and DBCore against a local datastore. The first is how a
 * stored credential is found for a requested scope through the chain of parent scopes. The second
 * is which exceptions make DBCore.retry run its task again and how many attempts it makes.
 */
package com.valdevel.appcore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppCoreServletTest {

	/**
	 * Each test gets a fresh local datastore. setUp must run before every test and tearDown after
	 * it, which the two hooks below ensure.
	 */
	final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());

	@BeforeEach
	void setUp() {
		helper.setUp();
	}

	@AfterEach
	void tearDown() {
		helper.tearDown();
	}

	@Test
	void aCredentialCoversTheScopesBuiltFromItsScope() throws Exception {
		// The scopes nest: metadata is built from readonly, and readonly is built from drive.
		Scope drive = new Scope("drive"), readonly = new Scope(drive, "readonly"), metadata = new Scope(readonly, "metadata");
		AccountEntity alice = new AccountEntity("1", "alice@example.com", "alice");
		AccountEntity bob = new AccountEntity("12", "bob@example.com", "bob");
		AppCoreServlet.getFlow().createAndStoreCredential(new TokenResponse().setAccessToken("a"),
				AppCoreServlet.getCredentialKey(alice, "drive"));
		AppCoreServlet.getFlow().createAndStoreCredential(new TokenResponse().setAccessToken("b"),
				AppCoreServlet.getCredentialKey(bob, "readonly"));
		// Alice's credential, stored under drive, answers a request for metadata two levels below.
		// Bob's, stored under readonly, covers metadata but not the wider drive. Carol has no
		// credential at all.
		assertEquals("a", AppCoreServlet.getCredential(alice, metadata).getAccessToken());
		assertNotNull(AppCoreServlet.getCredential(bob, metadata));
		assertNull(AppCoreServlet.getCredential(bob, drive));
		assertNull(AppCoreServlet.getCredential(new AccountEntity("2", "carol@example.com", "carol"), metadata));
	}

	@Test
	void retryRepeatsOnContentionOnly() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		// The task fails on its first run and succeeds on the second, so with 3 attempts allowed
		// it runs exactly twice.
		DBCore.retry(() -> {
			if (runs.incrementAndGet() < 2) {
				throw new ConcurrentModificationException();
			}
		}, 3);
		assertEquals(2, runs.get());
		// Contention on every attempt with a limit of 2 adds two runs (4 in total), and then the
		// ConcurrentModificationException reaches the caller.
		assertThrows(ConcurrentModificationException.class, () -> DBCore.retry(() -> {
			runs.incrementAndGet();
			throw new ConcurrentModificationException();
		}, 2));
		assertEquals(4, runs.get());
		// Any other exception is not retried: it adds one run (5 in total) and propagates at once.
		assertThrows(IllegalStateException.class, () -> DBCore.retry(() -> {
			runs.incrementAndGet();
			throw new IllegalStateException();
		}, 3));
		assertEquals(5, runs.get());
	}
}
