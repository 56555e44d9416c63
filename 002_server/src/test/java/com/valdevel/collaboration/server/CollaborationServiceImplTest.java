/*
 * Drives CollaborationServiceImpl's RPC methods as the signed-in user ALICE, using files made
 * through db from LocalTestBase. Each result is checked in Drive itself, in the datastore, in the
 * local task queue or in what the service returns. The chat tests clear memcache before reading so
 * that the stored messages are what is counted. The save test follows one file through
 * service.save, the queued task URL, SaveFileServlet and SaveFilesServlet.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.collaboration.server.entity.SaveEntity;
import com.valdevel.collaboration.shared.ChatMessage;
import com.valdevel.collaboration.shared.DriveFile;
import com.valdevel.collaboration.shared.DriveFileRevision;
import com.valdevel.collaboration.shared.Example;
import com.valdevel.collaboration.shared.QueryResult;
import com.google.api.services.drive.model.File;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.ApiProxy.Environment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the RPC service, against the Drive stand-in.
 */
class CollaborationServiceImplTest extends LocalTestBase {

	/**
	 * A single service instance is enough because each test works on its own fresh local services.
	 */
	final CollaborationServiceImpl service = new CollaborationServiceImpl();

	@Test
	void examplesListThePopularFirstThenAll() throws Exception {
		// The two popular examples come first, and then every example grouped by category, so
		// Meeting notes and Project plan each appear twice.
		List<Example> examples = service.getExamples("en");
		assertEquals(List.of("categoryPopular", "categoryPopular", "categoryMeetings", "categoryPlanning", "categoryPlanning"),
				examples.stream().map(Example::getCategory).collect(Collectors.toList()));
		assertEquals(List.of("Meeting notes", "Project plan", "Meeting notes", "Project plan", "Team checklist"),
				examples.stream().map(Example::getName).collect(Collectors.toList()));
		assertEquals("/images/teamChecklist.png", service.getExample("en", "teamChecklist").getThumbnailUrl());
	}

	@Test
	void searchFilesPagesNewestFirst() throws Exception {
		for (String name : List.of("a", "b", "c")) {
			db.createFile(alice, name, "", "text/plain");
			// The pause gives each file a distinct modified time, so the newest-first order is
			// fixed.
			Thread.sleep(5);
		}
		// With a page size of 2 over three files, the first page is c and b and reports more
		// entries. Its cursor then gives a page holding only a, with no more entries.
		QueryResult<DriveFile> page = service.searchFiles("en", ALICE, "trashed = false", "modifiedTime desc", null, 2);
		assertEquals(List.of("c", "b"), names(page));
		assertTrue(page.hasMoreEntries());
		page = service.searchFiles("en", ALICE, "trashed = false", "modifiedTime desc", page.getCursor(), 2);
		assertEquals(List.of("a"), names(page));
		assertFalse(page.hasMoreEntries());
	}

	private List<String> names(QueryResult<DriveFile> page) {
		return page.getItems().stream().map(DriveFile::getName).collect(Collectors.toList());
	}

	@Test
	void renameMoveTrashAndUntrash() throws Exception {
		String id = db.createFile(alice, "Old", "", "text/plain").getId();
		String folderId = db.createFile(alice, "Folder", "", FOLDER).getId();
		service.rename("en", ALICE, id, "New", "Described");
		service.moveToFolder("en", ALICE, id, folderId);
		service.trashFile("en", ALICE, id, true);
		// The fields are read back from Drive directly, so the check does not depend on what the
		// service returned.
		File file = db.getDrive(alice, DRIVE_SCOPE).files().get(id).setFields("name,description,parents,trashed").execute();
		assertEquals(List.of("New", "Described", List.of(folderId), true),
				List.of(file.getName(), file.getDescription(), file.getParents(), file.getTrashed()));
		service.trashFile("en", ALICE, id, false);
		assertFalse(db.getDrive(alice, DRIVE_SCOPE).files().get(id).setFields("trashed").execute().getTrashed());
	}

	@Test
	void revisionsNewestFirst() throws Exception {
		String id = db.uploadFile(alice, "Doc", "", null, "one".getBytes(), "text/plain").getId();
		db.saveContent(alice, id, "three", "text/plain");
		List<DriveFileRevision> revisions = service.getRevisions("en", ALICE, id);
		// The upload made a 3-byte revision ("one") and the save a 5-byte one ("three"). Listing
		// newest first therefore gives the sizes 5 and 3.
		assertEquals(List.of(5L, 3L), revisions.stream().map(DriveFileRevision::getFileSize).collect(Collectors.toList()));
		assertTrue(revisions.get(0).getModifiedDate() >= revisions.get(1).getModifiedDate());
		// Index 1 is the oldest revision, the one alice uploaded.
		DriveFileRevision first = service.getRevision("en", ALICE, id, revisions.get(1).getId());
		assertEquals("alice", first.getUserDisplayName());
		assertEquals(3L, first.getFileSize());
	}

	@Test
	void chatKeepsTheLast25MessagesAndGivesThoseAfterATime() throws Exception {
		// Sends 26 messages, m0 to m25, timed 1000 to 26000 ms. Only 25 are kept, so the oldest
		// one left is m1.
		for (int i = 0; i <= 25; i++) {
			service.sendChatMessage("en", ALICE, "f", new ChatMessage("Alice", null, "red", "m" + i, new Date(1000 * (i + 1))));
		}
		assertEquals(25, service.getChatMessages("en", ALICE, "f", new Date(0)).size());
		assertEquals("m1", service.getChatMessages("en", ALICE, "f", new Date(0)).get(0).getMessage());
		// Emptying memcache forces the next read to come from what was stored rather than from the
		// cache.
		MemcacheServiceFactory.getMemcacheService().clearAll();
		// m24 was sent at exactly 25000 ms and m25 at 26000 ms. Only m25 comes back, so "after"
		// excludes the boundary time.
		List<ChatMessage> after = service.getChatMessages("en", ALICE, "f", new Date(25000));
		assertEquals(List.of("m25"), after.stream().map(ChatMessage::getMessage).collect(Collectors.toList()));
	}

	@Test
	void messagesSentAtTheSameTimeAreAllKept() throws Exception {
		Environment environment = ApiProxy.getCurrentEnvironment();
		CyclicBarrier together = new CyclicBarrier(2);
		ExecutorService users = Executors.newFixedThreadPool(2);
		List<Future<?>> sent = new ArrayList<>();
		for (String user : List.of("Alice", "Bob")) {
			sent.add(users.submit(() -> {
				// The pool's threads have no App Engine environment of their own, so each one
				// takes the test thread's environment before calling the service.
				ApiProxy.setEnvironmentForCurrentThread(environment);
				for (int i = 0; i < 10; i++) {
					// The barrier releases both users together before each of their 10 sends, so
					// every pair of writes to the same chat collides.
					together.await();
					service.sendChatMessage("en", ALICE, "g", new ChatMessage(user, null, "red", user + i, new Date()));
				}
				return null;
			}));
		}
		for (Future<?> future : sent) {
			future.get();
		}
		users.shutdown();
		MemcacheServiceFactory.getMemcacheService().clearAll();
		// 20 is 2 users times 10 messages: no message is lost to the concurrent writes.
		assertEquals(20, service.getChatMessages("en", ALICE, "g", new Date(0)).size());
	}

	@Test
	void saveRecordsAPendingSaveOrQueuesOneAndWritesTheChatTranscript() throws Exception {
		String id = db.uploadFile(alice, "Doc", "", null, "old".getBytes(), "text/plain").getId();
		// With false, the save is only recorded: a Save entity keyed by the file id, holding the
		// actor.
		service.save("en", ALICE, id, "text/plain", false);
		assertEquals(ALICE, new SaveEntity(db.getDatastore().get(KeyFactory.createKey("Save", id))).getActor());
		// With true, a task is added to the save queue. Its URL carries the id, the actor and the
		// mime type, URL-encoded.
		service.save("en", ALICE, id, "text/plain", true);
		assertEquals("/saveFile?id=" + id + "&actor=alice%40example.com&mimeType=text%2Fplain", LocalTaskQueueTestConfig
				.getLocalTaskQueue().getQueueStateInfo().get(SAVE_FILES_QUEUE).getTaskInfo().get(0).getUrl());

		// 86400000 ms is one day after the epoch, which fixes the time printed in the transcript.
		service.sendChatMessage("en", ALICE, id, new ChatMessage("Alice", null, "red", "Hello", new Date(86400000)));
		// Runs the queued save task directly with the proxy request. The file's new content must
		// be the chat transcript.
		new SaveFileServlet().doGet(request(id, ALICE), null);
		// Each transcript line is the date, the time, the sender and the message, ended by the
		// platform line separator.
		assertEquals(String.format("%tF %<tT Alice: Hello%n", new Date(86400000)),
				new String(db.downloadFileContent(Locale.ENGLISH, alice, id, 100)));
		// a save that fails answers with an error, so that the queue runs it again
		assertThrows(ServletException.class, () -> new SaveFileServlet().doGet(request(id, "nobody@example.com"), null));

		// a pending save whose task can't be added stays for the next run
		Key numeric = db.getDatastore().put(new Entity("Save"));
		// After the run, the numeric entity must still exist, so the get on the next line does not
		// throw. The Save entity named by the file id must be gone.
		new SaveFilesServlet().doGet(null, null);
		db.getDatastore().get(numeric);
		assertThrows(EntityNotFoundException.class, () -> db.getDatastore().get(KeyFactory.createKey("Save", id)));
	}

	/** The save task's request: the file, the actor and the mime type. */
	HttpServletRequest request(String id, String actor) {
		// Every method call on the proxy is answered by looking up its first argument in params,
		// which is what getParameter needs.
		Map<String, String> params = Map.of("id", id, "actor", actor, "mimeType", "text/plain");
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> params.get(args[0]));
	}
}
