/*
 * Tests the watch on alice's Drive changes and the processing of those changes.
 * NotificationsServlet's GET starts a watch whose notifications Drive posts to a local HttpServer,
 * which records their headers in order. Passing a recorded notice to NotificationsServlet's POST
 * queues a processChanges task, and ProcessChangesServlet reads the changes from the page token
 * stored on the account. It then sends events for each changed file to the file's channel,
 * "presence-" plus its id, and stores the next token. Requests are proxies that answer getHeader
 * from the notice headers and everything else from a parameter map.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.valdevel.collaboration.shared.event.FileChangedEvent;
import com.valdevel.collaboration.shared.event.FileTrashedEvent;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Channel;
import com.google.api.services.drive.model.File;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The watch on Drive's changes (NotificationsServlet) and processChanges, which sends them to the
 * changed files' channels; the notifications go to a small server standing for this one.
 */
class DriveChangesTest extends LocalTestBase {

	/**
	 * Headers of each notification the callback server received, in arrival order.
	 */
	final BlockingQueue<Headers> notices = new LinkedBlockingQueue<>();
	HttpServer callback;
	Drive drive;

	@BeforeEach
	void listen() throws Exception {
		// Port 0 makes the system pick a free loopback port. The real port is read later from
		// getAddress.
		callback = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		callback.createContext(NOTIFICATIONS_TASK, exchange -> {
			notices.add(exchange.getRequestHeaders());
			// Answers 200 with no body, since -1 means a zero-length response.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		callback.start();
		// Alice's own Drive client, used to make changes directly.
		drive = db.getDrive(alice, DRIVE_SCOPE);
	}

	@AfterEach
	void stopListening() {
		callback.stop(0);
	}

	/** A request with these parameters and headers. */
	HttpServletRequest request(Map<String, String> params, Headers headers) {
		// getHeader is answered from the notice headers, and any other call looks up its first
		// argument in params.
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getHeader") ? headers.getFirst((String) args[0]) : params.get(args[0]));
	}

	void watch() throws Exception {
		// The actor and the callback URL start a watch. Drive will post that account's changes to
		// the local server.
		new NotificationsServlet().doGet(request(Map.of(PARAMETER_ACTOR, ALICE, PARAMETER_DRIVE_CALLBACK,
				"http://127.0.0.1:" + callback.getAddress().getPort() + NOTIFICATIONS_TASK), null), null);
	}

	/** The next notification of a change (the one of a new channel, "sync", is skipped). */
	Headers change() throws Exception {
		Headers notice;
		do {
			// Waits up to 10 s for each notice. If none arrives, notice is null and the loop stops
			// with a NullPointerException, which fails the test.
			notice = notices.poll(10, TimeUnit.SECONDS);
		} while (!"change".equals(notice.getFirst("X-Goog-Resource-State")));
		return notice;
	}

	void trash(String id, boolean trashed) throws Exception {
		drive.files().update(id, new File().setTrashed(trashed)).execute();
	}

	List<TaskEvent> events(String id) {
		// Every event sent to the file's channel, from time 0.
		return db.getEvents("presence-" + id, 0);
	}

	@Test
	void aChangeNotificationQueuesProcessChangesAndWatchingAgainProcessesThePendingChangesAndStopsTheOldChannel()
			throws Exception {
		String id = db.createFile(alice, "A", "", "text/plain").getId();
		watch();
		trash(id, true);
		Headers change = change();
		Headers sync = new Headers();
		// The sync copy has the same channel headers as the change and differs only in its
		// resource state.
		sync.putAll(change);
		sync.set("X-Goog-Resource-State", "sync");
		for (Headers notice : List.of(sync, change)) {
			new NotificationsServlet().doPost(request(Map.of(), notice), null);
		}
		// Only the change queues a task, which names the actor alone. The sync notice queues
		// nothing.
		assertEquals(List.of(PROCESS_CHANGES_TASK + "?actor=alice%40example.com"), LocalTaskQueueTestConfig.getLocalTaskQueue()
				.getQueueStateInfo().get(SAVE_FILES_QUEUE).getTaskInfo().stream().map(TaskStateInfo::getUrl).collect(Collectors.toList()));

		// The task is only queued, not run, so no event has reached the file yet.
		assertEquals(List.of(), events(id));
		// Watching again processes the pending trash and sends it to the file's channel.
		watch();
		assertEquals(List.of(true), events(id).stream().map(e -> ((FileTrashedEvent) e).isTrashed()).collect(Collectors.toList()));
		Channel old = new Channel().setId(change.getFirst("X-Goog-Channel-ID")).setResourceId(change.getFirst("X-Goog-Resource-ID"));
		// The old channel was stopped by the new watch, so stopping it again gets 404.
		assertEquals(404, assertThrows(GoogleJsonResponseException.class, () -> drive.channels().stop(old).execute()).getStatusCode());
		trash(id, false);
		// The next change arrives on the new channel, whose resource id is stored on the account.
		assertEquals(db.getAccountByEmail(ALICE).getChannelResourceId(), change().getFirst("X-Goog-Resource-ID"));
	}

	@Test
	void processChangesSendsEachChangedFilesEventsPageByPageAndStoresTheNextToken() throws Exception {
		String trashed = db.createFile(alice, "T", "", "text/plain").getId();
		String deleted = db.createFile(alice, "D", "", "text/plain").getId();
		String changed = db.createFile(alice, "C", "", "text/plain").getId();
		// The start token is stored on alice's account, and db.put saves it, so processing begins
		// after this point.
		alice.setChangePageToken(drive.changes().getStartPageToken().execute().getStartPageToken());
		db.put(alice);
		// Drive lists 100 changes a page: the trash and the deletion are on the second
		for (int i = 0; i < 100; i++) {
			// 100 renames fill Drive's first page of changes.
			drive.files().update(changed, new File().setName("C" + i)).execute();
		}
		trash(trashed, true);
		db.deleteFile(alice, deleted);
		// a notification's task names the actor alone
		new ProcessChangesServlet().doGet(request(Map.of(PARAMETER_ACTOR, ALICE), null), null);

		// Each row is the file id, trashed and forever. The trashed file gives true, false, the
		// deleted one true, true, and the renamed one false, false.
		for (String[] expected : new String[][] { { trashed, "true", "false" }, { deleted, "true", "true" }, { changed, "false", "false" } }) {
			FileTrashedEvent event = (FileTrashedEvent) events(expected[0]).get(0);
			assertEquals(List.of(expected[0], expected[1], expected[2]),
					List.of(event.getFileId(), String.valueOf(event.isTrashed()), String.valueOf(event.isForever())));
		}
		// The renamed file also gets a FileChangedEvent, which makes two events for it.
		assertEquals(List.of(1, 1, 2), List.of(events(trashed).size(), events(deleted).size(), events(changed).size()));
		// The FileChangedEvent's timestamp equals Drive's modifiedTime in milliseconds.
		assertEquals(drive.files().get(changed).setFields("modifiedTime").execute().getModifiedTime().getValue(),
				((FileChangedEvent) events(changed).get(1)).getTimestamp().getTime());
		// The stored token equals Drive's current start token, so every page was read.
		assertEquals(drive.changes().getStartPageToken().execute().getStartPageToken(),
				db.getAccountByEmail(ALICE).getChangePageToken());
	}
}
