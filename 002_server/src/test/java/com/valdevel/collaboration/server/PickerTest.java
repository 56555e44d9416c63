/*
 * Calls the service's picker methods directly, as alice, over a DriveStub filled through the DB.
 * The FOLDERS option gives Move to folder and the FILES option gives Open. Each paging check asks
 * for two items, passes the returned cursor with start 2 for the next page, and expects
 * hasMoreEntries to turn false.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.AccessDeniedException;
import com.valdevel.collaboration.shared.QueryResult;
import com.valdevel.collaboration.shared.picker.ColumnDefinition;
import com.valdevel.collaboration.shared.picker.Folder;
import com.valdevel.collaboration.shared.picker.Query;
import com.valdevel.collaboration.shared.picker.QueryCapabilities;
import com.valdevel.collaboration.shared.picker.Row;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The picker's three calls over the user's Drive: Move to folder (My Drive's tree, folders only) and
 * Open (all the user's files, no tree), paged by Drive's page token.
 */
class PickerTest extends LocalTestBase {

	/**
	 * Option maps passed as the last argument; their key picks the picker's mode.
	 */
	static final Map<String, Object> FOLDERS = Map.of("folders", "true"), FILES = Map.of("files", "true");
	final CollaborationServiceImpl service = new CollaborationServiceImpl();

	@Test
	void moveToFolderShowsMyDriveAndPagesItsSubfoldersOnly() throws Exception {
		// Subfolders are made in the order b, c, a and listed as a, b, c, so the listing is by
		// name; the text file shows that non-folders are left out.
		String projects = db.createFile(alice, "Projects", "", FOLDER).getId();
		db.createFile(alice, "b", "", FOLDER, projects);
		db.createFile(alice, "c", "", FOLDER, projects);
		String a = db.createFile(alice, "a", "", FOLDER, projects).getId();
		db.createFile(alice, "notes", "", "text/plain", projects);

		QueryCapabilities capabilities = service.getQueryCapabilities("en", ALICE, "ui", FOLDERS);
		List<ColumnDefinition> columns = capabilities.getColumnDefinitions();
		assertEquals(List.of("icon", "name", "lastModifyingUser", "modifiedTime", "mimeType"),
				columns.stream().map(ColumnDefinition::getId).collect(Collectors.toList()));
		assertEquals(List.of(true, true, true, true, false), columns.stream().map(ColumnDefinition::isVisible).collect(Collectors.toList()));
		assertTrue(columns.get(1).isSearchable());
		assertNotNull(capabilities.getSearchCapabilities());
		assertNull(capabilities.getDefaultSelection());
		assertFalse(capabilities.isMultiselect());
		Folder myDrive = capabilities.getFolders().get(0);
		assertEquals(List.of(1, "My Drive", true), List.of(capabilities.getFolders().size(), myDrive.getDisplayName(), myDrive.hasChildren()));

		// My Drive's id lists only the root's folders, not the subfolders of Projects.
		assertEquals(List.of("Projects"), folders(service.getFolders("en", ALICE, "ui", new Query(0, 20, null, null, myDrive.getId()), null, FOLDERS)));
		QueryResult<Folder> page = service.getFolders("en", ALICE, "ui", new Query(0, 2, null, null, projects), null, FOLDERS);
		assertEquals(List.of("a", "b"), folders(page));
		assertTrue(page.hasMoreEntries());
		// The cursor from the first page carries Drive's page token, and start 2 follows the two
		// items already shown.
		page = service.getFolders("en", ALICE, "ui", new Query(2, 2, page.getCursor(), null, projects), null, FOLDERS);
		assertEquals(List.of("c"), folders(page));
		assertFalse(page.hasMoreEntries());

		// executeQuery in folder mode gives the same three folders as rows, again without the
		// notes file.
		QueryResult<Row> rows = service.executeQuery("en", ALICE, "ui", new Query(0, 20, null, null, projects), FOLDERS);
		assertEquals(List.of("a", "b", "c"), names(rows));
		List<String> values = rows.getItems().get(0).getValues();
		// Row values by column: 0 is the icon, 1 the name and 2 the last modifying user. Index 3,
		// the modified time, is left unchecked, and the row id is the Drive id.
		assertEquals(List.of(a, "/images/folder.png", "a", "alice", FOLDER),
				List.of(rows.getItems().get(0).getId(), values.get(0), values.get(1), values.get(2), values.get(4)));
		assertFalse(rows.hasMoreEntries());
	}

	@Test
	void openPagesAllTheFilesNotTrashedAndSearchesTheirNames() throws Exception {
		// Plan 2 sits inside a folder and Old plan is trashed. Open lists files from any folder
		// but skips the folder itself and the trashed file.
		String folder = db.createFile(alice, "Folder", "", FOLDER).getId();
		db.createFile(alice, "Plan 2", "", "text/plain", folder);
		db.createFile(alice, "plan 1", "", "text/plain");
		db.createFile(alice, "Notes", "", "text/plain");
		service.trashFile("en", ALICE, db.createFile(alice, "Old plan", "", "text/plain").getId(), true);
		assertNull(service.getQueryCapabilities("en", ALICE, null, FILES).getFolders());

		// Two items to a page in name order, ignoring case: Notes and plan 1 first, then Plan 2
		// alone on the second page.
		QueryResult<Row> page = service.executeQuery("en", ALICE, null, new Query(0, 2, null, null, null), FILES);
		assertEquals(List.of("Notes", "plan 1"), names(page));
		assertTrue(page.hasMoreEntries());
		page = service.executeQuery("en", ALICE, null, new Query(2, 2, page.getCursor(), null, null), FILES);
		assertEquals(List.of("Plan 2"), names(page));
		assertFalse(page.hasMoreEntries());
		// The search matches plan in any case; Old plan also holds the word but is trashed.
		assertEquals(List.of("plan 1", "Plan 2"), names(service.executeQuery("en", ALICE, null, new Query(0, 20, null, "plan", null), FILES)));
	}

	@Test
	void anAccountWithoutADriveCredentialIsDenied() throws Exception {
		// bob has an account but never signed in, so no Drive credential is stored for him.
		db.put(new AccountEntity("id-bob", "bob@example.com", "bob"));
		assertThrows(AccessDeniedException.class, () -> service.getQueryCapabilities("en", "bob@example.com", null, FILES));
		assertThrows(AccessDeniedException.class,
				() -> service.executeQuery("en", "bob@example.com", null, new Query(0, 20, null, null, null), FILES));
	}

	private List<String> folders(QueryResult<Folder> page) {
		return page.getItems().stream().map(Folder::getDisplayName).collect(Collectors.toList());
	}

	private List<String> names(QueryResult<Row> page) {
		// Column 1 holds the name.
		return page.getItems().stream().map(row -> row.getValues().get(1)).collect(Collectors.toList());
	}
}
