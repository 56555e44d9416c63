/*
 * Buffers collaboration commands on the client and sends them to the collaboration service in
 * batches, with at most one request outstanding. Commands arrive through runCommand or as
 * RunCommandIntent events on the event bus and are appended to a shared list. The list is flushed
 * at once, after a timer, or when a compound group ends. runCommands sends the whole list and
 * clears it. Commands that arrive while a request is outstanding stay buffered and go out when
 * that request succeeds. Successful batches that show an activity indicator and hold an
 * undo-capable command refresh the single stored undo and redo keys that undo and redo consume.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.ActivityIndicator;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.collaboration.client.intent.RunCommandIntent;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.valdevel.collaboration.shared.RevisionFailureHandler;
import com.valdevel.collaboration.shared.command.Command;
import com.valdevel.collaboration.shared.command.CommandsResult;
import com.valdevel.collaboration.shared.command.RedoCommand;
import com.valdevel.collaboration.shared.command.UndoCommand;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class CommandManager implements RunCommandIntent.Handler {
    private String locale;
    private String email;
    private String domain;
    private String uiChannel;
    private String fileId;

    private CollaborationServiceAsync collaborationService;
    private EventBus eventBus;
    private ActivityIndicator activityIndicator;
    private Timer timer;
    /**
     * Pending commands not yet sent; filled by runCommand and emptied by runCommands right after
     * it issues a request.
     */
    private List<Command> commands;

    /**
     * Keys from the last successful undo-capable batch that was not lightweight; undo and redo use
     * each one once and then set it to null.
     */
    private String undoKey;
    private String redoKey;
    /**
     * Non-null between beginCompound and endCompound; while set, each buffered command is tagged
     * with it and no flush or timer is started.
     */
    private String compound;

    private CollaborationMessages messages;

    /**
     * True while a request is outstanding; runCommands returns without sending while it is set.
     */
    private boolean running = false;

    public CommandManager(final String locale, final String email, final String domain, final String uiChannel, final String fileId, final CollaborationMessages messages, final CollaborationServiceAsync collaborationService, final EventBus eventBus, final ActivityIndicator activityIndicator) {
        this.locale = locale;
        this.email = email;
        this.domain = domain;
        this.uiChannel = uiChannel;
        this.fileId = fileId;
        this.messages = messages;
        this.collaborationService = collaborationService;
        this.eventBus = eventBus;
        this.activityIndicator = activityIndicator;

        commands = new ArrayList<>();

        // Registers this manager so RunCommandIntent events reach onRunCommand.
        eventBus.addHandler(RunCommandIntent.TYPE, this);
    }

    @Override
    public void onRunCommand(final RunCommandIntent intent) {
        // Event-driven commands use the command's own maximum delay and the default activity
        // indicator, with no revision failure handler.
        runCommand(intent.getCommand(), null);
    }

    public void beginCompound() {
        // The id joins the hash of the email and the current time in milliseconds with a colon, so
        // commands of one group share it.
        compound = email.hashCode() + ":" + System.currentTimeMillis();
    }

    public void endCompound() {
        compound = null;
        // Sends everything buffered during the compound right away, whatever delay the commands
        // ask for.
        runCommands(activityIndicator, null);
    }

    public void endCompound(final RevisionFailureHandler revisionFailureHandler) {
        compound = null;
        runCommands(activityIndicator, revisionFailureHandler);
    }

    public void runCommand(final Command command) {
        runCommand(command, null, activityIndicator, null);
    }

    public void runCommand(final Command command, final RevisionFailureHandler revisionFailureHandler) {
        runCommand(command, null, activityIndicator, revisionFailureHandler);
    }

    public void runCommand(final Command command, final Integer delay, final ActivityIndicator activityIndicator) {
        runCommand(command, delay, activityIndicator, null);
    }

    public void runCommand(final Command command, final Integer delay, final ActivityIndicator activityIndicator, final RevisionFailureHandler revisionFailureHandler) {
        // Outside a compound this sets the tag to null.
        command.setCompound(compound);
        commands.add(command);
        if (compound == null) {
            Integer actualDelay = delay;
            // Without an explicit delay the command's own maximum applies; e.g. delay null and
            // getMaxDelay 0 sends at once.
            if (actualDelay == null) {
                actualDelay = command.getMaxDelay();
            }
            // A zero delay cancels any pending timer and flushes now, taking earlier delayed
            // commands along in the same batch.
            if (actualDelay == 0) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                runCommands(activityIndicator, revisionFailureHandler);
            } else if (timer == null) {
                timer = new Timer() {
                    @Override
                    public void run() {
                        // fired: a later delayed command schedules its own flush
                        timer = null;
                        runCommands(activityIndicator, revisionFailureHandler);
                    }
                };
                timer.schedule(actualDelay);
            }
        }
    }

    public void undo() {
        if (undoKey != null) {
            // The key is cleared after queuing, so a second undo does nothing until a later batch
            // supplies a new key.
            runCommand(new UndoCommand(undoKey), null);
            undoKey = null;
        }
    }

    public void undo(final RevisionFailureHandler revisionFailureHandler) {
        if (undoKey != null) {
            runCommand(new UndoCommand(undoKey), revisionFailureHandler);
            undoKey = null;
        }
    }

    public void redo() {
        if (redoKey != null) {
            runCommand(new RedoCommand(redoKey), null);
            redoKey = null;
        }
    }

    public void redo(final RevisionFailureHandler revisionFailureHandler) {
        if (redoKey != null) {
            runCommand(new RedoCommand(redoKey), revisionFailureHandler);
            redoKey = null;
        }
    }

    /**
     * Subclass hook, called only after a successful batch that is not lightweight, after the undo
     * and redo keys are updated.
     */
    protected void onCommandsExecuted(CommandsResult commandsResult) {
    }

    /**
     * When a request is outstanding nothing is sent here; the buffered commands are picked up by
     * that request's success callback.
     */
    private void runCommands(final ActivityIndicator activityIndicator, final RevisionFailureHandler revisionFailureHandler) {
        if (!running) {
            timer = null;
            if (commands.size() == 0) {
                return;
            }
            running = true;

            // A batch of one command is sent without a compound id, even if that command was
            // buffered inside a compound.
            if (commands.size() == 1) {
                commands.get(0).setCompound(null);
            }

            // The batch counts as undo-capable if any command is, and as lightweight only if every
            // command is.
            boolean undoSupported = false;
            boolean lightweight = true;
            for (Command command : commands) {
                if (command instanceof UndoCommand || command instanceof RedoCommand || command.isUndoSupported()) {
                    undoSupported = true;
                }
                if (!command.isLightweight()) {
                    lightweight = false;
                }
            }
            final boolean updateUndoRedoKeys = undoSupported;

            // If we only have lightweight commands we run them silently: no activity
            // indicator will be shown
            if (lightweight) {
                // Lightweight batches neither update the undo and redo keys nor call
                // onCommandsExecuted.
                collaborationService.runCommands(locale, email, uiChannel, fileId, commands, new AsyncCallback<CommandsResult>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        // On failure nothing is resent; commands buffered meanwhile wait for the
                        // next flush.
                        running = false;
                        if (revisionFailureHandler != null) {
                            revisionFailureHandler.checkRevision(caught);
                        }
                    }

                    @Override
                    public void onSuccess(CommandsResult result) {
                        running = false;
                        if (!commands.isEmpty()) {
                            runCommands(activityIndicator, revisionFailureHandler);
                        }
                    }
                });
            }
            // ... otherwise we show an activity indicator
            else {
                collaborationService.runCommands(locale, email, uiChannel, fileId, commands, new ServerCallback<CommandsResult>(messages.runCommandsTask(), activityIndicator) {
                    @Override
                    protected void success(CommandsResult commandsResult) {
                        // Only undo-capable batches replace the keys, so a batch of other commands
                        // leaves the previous undo target in place.
                        if (updateUndoRedoKeys) {
                            undoKey = commandsResult.getUndoKey();
                            redoKey = commandsResult.getRedoKey();
                        }
                        onCommandsExecuted(commandsResult);
                        running = false;
                        if (!commands.isEmpty()) {
                            runCommands(activityIndicator, revisionFailureHandler);
                        }
                    }

                    @Override
                    protected void failure(Throwable caught) {
                        running = false;
                        if (revisionFailureHandler != null) {
                            revisionFailureHandler.checkRevision(caught);
                        }
                    }

                    @Override
                    protected boolean useFailureHandler() {
                        return false;
                    }

                });
            }

            // Cleared right after the request is issued, so commands added afterwards, including
            // those added while it runs, form the next batch.
            commands.clear();
        }
    }
}
