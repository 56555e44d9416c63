/*
 * Checks runCommands on one file per test, all sent as ALICE from page1. It covers the revision
 * count, the undo and redo keys it returns, and the events it posts to the channel "presence-"
 * plus the file id. Names are read back from Drive after each step. Separate tests cover
 * reportPresence, which lists the pages that reported recently, and getEvents, which returns a
 * channel's events after a given sent time.
 */
package com.valdevel.collaboration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.command.RedoCommand;
import com.valdevel.collaboration.shared.command.RenameCommand;
import com.valdevel.collaboration.shared.command.UndoCommand;
import com.valdevel.collaboration.shared.event.FileTrashedEvent;
import com.valdevel.collaboration.shared.event.RenameEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * runCommands with undo and redo, the events that reach a file's channel, and who is present there.
 */
class CommandsAndPresenceTest extends LocalTestBase {

	final CollaborationServiceImpl service = new CollaborationServiceImpl();
	/**
	 * The id of a fresh file named A, made before each test.
	 */
	String id;

	@BeforeEach
	void createFile() throws Exception {
		id = db.createFile(alice, "A", "", "text/plain").getId();
	}

	CommandsResult run(Command... commands) throws Exception {
		// Every command goes out from page1, so only events caused by page1 count as local to it.
		return service.runCommands("en", ALICE, "page1", id, List.of(commands));
	}

	String name() throws Exception {
		return db.getDrive(alice, DRIVE_SCOPE).files().get(id).setFields("name").execute().getName();
	}

	/**
	 * Commands that share a compound string form one undo step.
	 */
	RenameCommand rename(String name, String compound) {
		RenameCommand command = new RenameCommand(name, "");
		command.setCompound(compound);
		return command;
	}

	@Test
	void aRenameIsMadeInDriveAndSentToTheFilesOtherPages() throws Exception {
		// The first command on a new file gives revision 1.
		assertEquals(1, run(new RenameCommand("B", "Described")).getRevision());
		assertEquals("B", name());
		// Time 0 returns every event sent to the file's channel.
		List<TaskEvent> events = service.getEvents("en", ALICE, "presence-" + id, 0);
		RenameEvent event = (RenameEvent) events.get(0);
		assertEquals(List.of(1, "B", "Described", 1L), List.of(events.size(), event.getName(), event.getDescription(), event.getRevision()));
		// The sending page already shows the rename, so it is local to page1 and not to page2.
		assertTrue(event.isLocal("page1"));
		assertFalse(event.isLocal("page2"));
	}

	@Test
	void undoThenRedoARename() throws Exception {
		String key = run(new RenameCommand("B", "")).getUndoKey();
		CommandsResult undone = run(new UndoCommand(key));
		assertEquals("A", name());
		// The undo is itself a revision (2). With the only rename undone there is no undo key
		// left, and redo uses the same key.
		assertEquals(2, undone.getRevision());
		assertNull(undone.getUndoKey());
		assertEquals(key, undone.getRedoKey());
		// the page that asked for the undo applies it too
		List<TaskEvent> events = service.getEvents("en", ALICE, "presence-" + id, 0);
		assertFalse(((RenameEvent) events.get(1)).isLocal("page1"));
		CommandsResult redone = run(new RedoCommand(key));
		assertEquals("B", name());
		assertEquals(key, redone.getUndoKey());
		assertNull(redone.getRedoKey());
	}

	@Test
	void undoOfACompoundUndoesAllItsCommandsNewestFirst() throws Exception {
		// Both renames share compound c, so one key covers them. Undo goes back to A, undoing C
		// and then B, and redo ends on C.
		String key = run(rename("B", "c"), rename("C", "c")).getUndoKey();
		assertEquals(key, run(new UndoCommand(key)).getRedoKey());
		assertEquals("A", name());
		run(new RedoCommand(key));
		assertEquals("C", name());
	}

	@Test
	void aNewCommandAfterAnUndoDropsWhatItDisplaced() throws Exception {
		String b = run(new RenameCommand("B", "")).getUndoKey();
		String c = run(new RenameCommand("C", "")).getUndoKey();
		// Undoing C makes B's key the next undo.
		assertEquals(b, run(new UndoCommand(c)).getUndoKey());
		CommandsResult d = run(new RenameCommand("D", ""));
		// The new rename D leaves no redo, so C's redo is dropped.
		assertNull(d.getRedoKey());
		CommandsResult undone = run(new UndoCommand(d.getUndoKey()));
		assertEquals("B", name());
		// undo goes on to B's command, never to the undone C
		assertEquals(b, undone.getUndoKey());
		// C's key no longer names a redoable step, so redoing it throws.
		assertThrows(Exception.class, () -> run(new RedoCommand(c)));
	}

	@Test
	void pagesArePresentUntilTheyStopReporting() throws Exception {
		// A second account, so that a second user can report presence.
		signIn("bob@example.com");
		service.reportPresence("en", ALICE, "ch", "p1");
		List<Collaborator> present = service.reportPresence("en", "bob@example.com", "ch", "p2");
		// Pages are listed in reporting order, and each user gets a different color.
		assertEquals(List.of("p1", "p2"), present.stream().map(Collaborator::sessionId).collect(Collectors.toList()));
		assertEquals("bob@example.com", present.get(1).email());
		assertNotEquals(present.get(0).color(), present.get(1).color());
		// After 3.5 s only p1 reports again. By the last report p2 has been silent for about 7 s
		// and is no longer listed.
		Thread.sleep(3500);
		service.reportPresence("en", ALICE, "ch", "p1");
		Thread.sleep(3500);
		present = service.reportPresence("en", ALICE, "ch", "p1");
		assertEquals(List.of("p1"), present.stream().map(Collaborator::sessionId).collect(Collectors.toList()));
	}

	@Test
	void eventsAreGivenSinceTheirSentTime() throws Exception {
		db.sendEvent("ch", new FileTrashedEvent("f", true, false));
		db.sendEvent("ch", new FileTrashedEvent("f", false, false));
		List<TaskEvent> events = service.getEvents("en", ALICE, "ch", 0);
		assertEquals(2, events.size());
		assertTrue(((FileTrashedEvent) events.get(0)).isTrashed());
		// Passing the first event's sent time returns only the later one, so an event at exactly
		// that time is not given again.
		events = service.getEvents("en", ALICE, "ch", events.get(0).getSentTime());
		assertEquals(List.of(false), events.stream().map(e -> ((FileTrashedEvent) e).isTrashed()).collect(Collectors.toList()));
	}
}
