/*
 * Event that carries a Command to be run. When it is fired on an event bus, each handler
 * registered under TYPE receives it through onRunCommand and reads the command back with
 * getCommand.
 */
package com.valdevel.collaboration.client.intent;

import com.valdevel.collaboration.shared.command.Command;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class RunCommandIntent extends GwtEvent<RunCommandIntent.Handler> {

  /**
   * A single shared type instance keys both handler registration and dispatch for every instance
   * of this event.
   */
  public static Type<RunCommandIntent.Handler> TYPE = new Type<RunCommandIntent.Handler>();
  private Command command;
  
  public interface Handler extends EventHandler {
    void onRunCommand(RunCommandIntent event);
  }

  public RunCommandIntent(Command command) {
    this.command = command;
  }

  public Command getCommand() {
    return command;
  }

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onRunCommand(this);   
  }
}
