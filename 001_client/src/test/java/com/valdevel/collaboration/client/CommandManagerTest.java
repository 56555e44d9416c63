/*
 * Tests CommandManager's batching in a plain JVM. Its service is a dynamic proxy that copies each
 * command list it is sent and keeps that call's callback, so a test can count batches, inspect
 * their commands, and then complete or fail each batch by hand. The messages proxy answers every
 * call with the method's name. JUnit Jupiter makes a new instance for each test method, so each
 * test starts with empty lists and a new manager.
 */
package com.valdevel.collaboration.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.command.RenameCommand;
import com.valdevel.collaboration.shared.command.UndoCommand;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * CommandManager's batching rules in a plain JVM, against a service that records each batch.
 */
class CommandManagerTest {

	/**
	 * A batch and its callback are added together, so callbacks.get(i) answers batches.get(i).
	 */
	final List<List<Command>> batches = new ArrayList<>();
	final List<AsyncCallback<CommandsResult>> callbacks = new ArrayList<>();
	final List<Throwable> failures = new ArrayList<>();
	final CommandManager manager = new CommandManager("en", "alice@example.com", "gmail.com", "page", "file",
			proxy(CollaborationMessages.class, (proxy, method, args) -> method.getName()), proxy(CollaborationServiceAsync.class,
					(proxy, method, args) -> {
						// The command list is the service method's fifth argument and the callback
						// its sixth; these indexes must match CollaborationServiceAsync. The list
						// is copied at the call, so the test checks the batch as it was when sent.
						batches.add(new ArrayList<>((List<Command>) args[4]));
						callbacks.add((AsyncCallback<CommandsResult>) args[5]);
						return null;
					}), new SimpleEventBus(), null);

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		// The proxy implements only the given interface, and every call on it goes to handler.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	void aZeroDelaySendsAtOnceAndTheNextBatchWaitsForTheRunningOne() {
		manager.runCommand(new RenameCommand("A", ""));
		manager.runCommand(new RenameCommand("B", ""));
		// B is held while A's batch is still running, so only one batch has gone out.
		assertEquals(1, batches.size());
		// Completing the first batch releases the held command, which goes out as batches.get(1).
		callbacks.get(0).onSuccess(new CommandsResult());
		assertEquals("B", ((RenameCommand) batches.get(1).get(0)).getName());
		CommandsResult result = new CommandsResult();
		result.setUndoKey("key-B");
		callbacks.get(1).onSuccess(result);
		// the undo key is used once
		manager.undo();
		manager.undo();
		// The second undo sends nothing, so there are three batches: A, B and one undo carrying
		// B's key.
		assertEquals(3, batches.size());
		assertEquals("key-B", ((UndoCommand) batches.get(2).get(0)).getUndoKey());
	}

	@Test
	void aCompoundIsOneBatch() {
		manager.beginCompound();
		manager.runCommand(new RenameCommand("A", ""));
		manager.runCommand(new RenameCommand("B", ""));
		// Inside a compound nothing is sent until endCompound.
		assertEquals(0, batches.size());
		manager.endCompound();
		assertEquals(1, batches.size());
		assertEquals(2, batches.get(0).size());
		// Both commands carry the same non-null compound value, which marks them as one unit.
		assertNotNull(batches.get(0).get(0).getCompound());
		assertEquals(batches.get(0).get(0).getCompound(), batches.get(0).get(1).getCompound());
	}

	@Test
	void aFailureReachesTheRevisionFailureHandler() {
		manager.runCommand(new RenameCommand("A", ""), failures::add);
		Exception failure = new Exception("revision");
		callbacks.get(0).onFailure(failure);
		assertSame(failure, failures.get(0));
	}
}
