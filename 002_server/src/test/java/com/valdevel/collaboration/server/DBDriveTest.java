/*
 * Calls DBDrive directly as alice, and as bob where sharing is tested, for the Drive operations
 * the service's jobs don't use. Each result is checked against what the Drive client then reads
 * back. It also covers how Drive's HTTP errors surface as ServletException with the JSON error as
 * the cause, how a user without a credential is refused, and how calls fail once drive.rootUrl
 * points where nothing answers. The last test changes drive.rootUrl for the rest of its run.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.AccessDeniedException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;

/**
 * DBDrive's Drive calls that the service's jobs don't reach, and the retry rules, against the stand-in.
 */
class DBDriveTest extends LocalTestBase {

	/**
	 * The Drive-native document mime type, passed as the extra upload argument so the file becomes
	 * a Docs file.
	 */
	static final String DOC = "application/vnd.google-apps.document";

	/**
	 * downloadFileContent caps the bytes it reads at maxSize and throws SizeExceededException when
	 * a file is larger.
	 */
	String text(String id, int maxSize) throws Exception {
		return new String(db.downloadFileContent(Locale.ENGLISH, alice, id, maxSize));
	}

	@Test
	void duplicateUpdateAndDelete() throws Exception {
		String id = db.uploadFile(alice, "Doc", "", null, "one".getBytes(), "text/plain").getId();
		// The copy's content matches the original's, "one".
		File copy = db.duplicateFile(alice, id, "Copy", "Copied", null);
		assertEquals("one", text(copy.getId(), 100));
		// Updating adds revision 2. Revision 1 still holds "one", and revision 2 is marked
		// keepForever.
		File updated = db.updateFile(alice, "Doc 2", "", id, "two".getBytes(), "text/plain", null);
		assertEquals("Doc 2", updated.getName());
		Drive drive = db.getDrive(alice, DRIVE_SCOPE);
		assertEquals("one", new String(db.downloadRevisionContent(drive, id, "1")));
		assertTrue(drive.revisions().get(id, "2").execute().getKeepForever());
		db.deleteFile(alice, copy.getId());
		// For a deleted file, getProperty gives null rather than throwing.
		assertNull(db.getProperty(alice, copy.getId(), "any"));
	}

	@Test
	void shareAndUnshare() throws Exception {
		String id = db.createFile(alice, "Shared", "", "text/plain").getId();
		AccountEntity bob = signIn("bob@example.com");
		// Sharing as reader makes the file appear in bob's search. Unsharing returns the removed
		// permission's id, and unsharing again finds none and gives null.
		String permissionId = db.shareFile(alice, id, "bob@example.com", "user", "reader").getId();
		assertEquals(1, db.listFiles(Locale.ENGLISH, bob, "name = 'Shared'", null, null, 10).getItems().size());
		assertEquals(permissionId, db.unshareFile(alice, id, "bob@example.com"));
		assertEquals(0, db.listFiles(Locale.ENGLISH, bob, "name = 'Shared'", null, null, 10).getItems().size());
		assertNull(db.unshareFile(alice, id, "bob@example.com"));
	}

	@Test
	void propertiesMergeAndSetPropertyIsReadBackAtOnce() throws Exception {
		String id = db.createFile(alice, "Props", "", "text/plain").getId();
		// The two setProperties calls merge: b goes from 2 to 3, and a is kept.
		db.setProperties(alice, id, Map.of("a", "1", "b", "2"));
		db.setProperties(alice, id, Map.of("b", "3"));
		// setProperty adds c, and getProperty must see it on the very next call.
		db.setProperty(alice, id, "c", "4");
		assertEquals(Map.of("a", "1", "b", "3", "c", "4"),
				db.getDrive(alice, DRIVE_SCOPE).files().get(id).setFields("properties").execute().getProperties());
		assertEquals("3", db.getProperty(alice, id, "b"));
		assertNull(db.getProperty(alice, id, "d"));
	}

	@Test
	void relativePathsAndFolders() throws Exception {
		// With create true, the missing folders a and b are made. A null parent resolves the same
		// as root, as the next lookup shows.
		String b = db.getRelativeFileId(alice, null, "a/b", true);
		assertEquals(b, db.getRelativeFileId(alice, "root", "a/b", false));
		// ".." goes from b up to its parent, a.
		String a = db.getRelativeFileId(alice, b, "..", false);
		assertEquals("a", db.getDrive(alice, DRIVE_SCOPE).files().get(a).execute().getName());
		// A path that doesn't exist, with create false, gives null.
		assertNull(db.getRelativeFileId(alice, a, "x", false));
		File folder = db.findOrCreateFolder(Locale.ENGLISH, alice, "Collaboration");
		assertEquals("Files made with Collaboration", folder.getDescription());
		// A second call finds the same folder rather than making another.
		assertEquals(folder.getId(), db.findOrCreateFolder(Locale.ENGLISH, alice, "Collaboration").getId());
		// a folder in the trash isn't used again
		db.getDrive(alice, DRIVE_SCOPE).files().update(folder.getId(), new File().setTrashed(true)).execute();
		assertNotEquals(folder.getId(), db.findOrCreateFolder(Locale.ENGLISH, alice, "Collaboration").getId());
	}

	@Test
	void downloadAndExportKeepTheSizeLimit() throws Exception {
		String id = db.uploadFile(alice, "Ten", "", null, "0123456789".getBytes(), "text/plain").getId();
		// Ten bytes pass a limit of 10 and fail a limit of 9. The exception carries the limit it
		// was given.
		assertEquals("0123456789", text(id, 10));
		assertEquals(9, assertThrows(SizeExceededException.class, () -> text(id, 9)).getMaxSize());
		// a Docs file can't be downloaded, so it is exported
		String doc = db.uploadFile(alice, "Doc", "", null, "text".getBytes(), "text/plain", DOC).getId();
		assertEquals("text", text(doc, 10));
		// The same export, with the text/plain target type named explicitly.
		assertEquals("text", new String(db.downloadFileContent(Locale.ENGLISH, alice, doc, "text/plain", 10)));
	}

	@Test
	void thumbnailIsComposedOntoTheFrame() throws Exception {
		// The frame and the photo are the same image from the Drive stub, so both can be fetched
		// locally.
		System.setProperty("thumbnail.frameUrl", drive.getUrl() + "photo.png");
		File file = new File();
		db.setThumbnail(file, drive.getUrl() + "photo.png");
		// setThumbnail fills in the file's content hints with a PNG thumbnail image.
		assertEquals("image/png", file.getContentHints().getThumbnail().getMimeType());
		assertNotNull(file.getContentHints().getThumbnail().getImage());
	}

	@Test
	void driveErrorsAbortAndUnreachableDriveGivesUp() throws Exception {
		String id = db.createFile(alice, "Mine", "", "text/plain").getId();
		// A 404 from Drive comes back as a ServletException whose cause keeps the status.
		assertEquals(404, ((GoogleJsonResponseException) assertThrows(ServletException.class,
				() -> db.getRevisions(alice, "missing")).getCause()).getStatusCode());
		AccountEntity bob = signIn("bob@example.com");
		db.shareFile(alice, id, "bob@example.com", "user", "reader");
		// bob only has reader access, so a save by him gets 403.
		assertEquals(403, ((GoogleJsonResponseException) assertThrows(ServletException.class,
				() -> db.saveContent(bob, id, "x", "text/plain")).getCause()).getStatusCode());
		// This account was never signed in, so no Drive client is given for it.
		assertThrows(AccessDeniedException.class, () -> db.getDrive(new AccountEntity("x", "x@example.com", "x"), DRIVE_SCOPE));
		// From here on, Drive calls go to a local address where the test expects no server.
		System.setProperty("drive.rootUrl", "http://127.0.0.1:9/");
		// The download gives up with a message starting "Failed to download".
		assertTrue(assertThrows(Exception.class, () -> text(id, 10)).getMessage().startsWith("Failed to download"));
		// Other calls such as rename give up with a ServletException.
		assertThrows(ServletException.class, () -> db.rename(Locale.ENGLISH, alice, id, "Renamed", ""));
	}
}
