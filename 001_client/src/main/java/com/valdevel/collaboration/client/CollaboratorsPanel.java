/*
 * Shows who is working on a file as photo tiles next to a chat toggle button, and runs a polled
 * chat for that file through the collaboration service. Subclasses supply the two icons and decide
 * how the ChatPanel is shown and hidden; the toggle button's value drives those calls.
 * setCollaborators, addCollaborator and removeCollaborator keep the collaborator list, the tiles
 * and the toolbar text in step, and they post join and leave notices into the same feed as chat
 * messages. setFileId starts polling. Each poll reschedules itself and fetches only messages newer
 * than chatTimestamp, which addMessage advances. sendMessage needs me, so setCollaborators must
 * run before the user can send.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.collaboration.CollaborationListener;
import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.collaboration.shared.ChatMessage;
import com.valdevel.collaboration.shared.CollaborationServiceAsync;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CollaboratorsPanel extends Composite implements CollaborationListener
{
  private static final Logger logger = Logger.getLogger(CollaboratorsPanel.class.getName());

  /**
   * Poll delays in milliseconds: 4 s while the chat toggle is on, 12 s while it is off.
   */
  private static final int OPEN_CHAT_UPDATE_INTERVAL = 4 * 1000;
  private static final int HIDDEN_CHAT_UPDATE_INTERVAL = 12 * 1000;

  /**
   * Formats only the time of day, so messages from different days can show the same timestamp.
   */
  private DateTimeFormat dateFormatter = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_SHORT);

  private HorizontalPanel layout = new HorizontalPanel();
  private ToggleButton chatButton;
  private FlowPanel messagesPanel = new FlowPanel();
  private ChatPanel chatPanel;
  private TextArea chatArea = new TextArea();

  private Label numberOfCollaborators;
  private Label nameOfCollaborators;

  private List<Collaborator> collaborators = new ArrayList<Collaborator>();
  private Collaborator me;

  private CollaborationMessages messages;
  private CollaborationServiceAsync collaborationService;

  private String email;
  private String fileId;
  /**
   * Timestamp of the newest message shown so far. It starts at the epoch, so the first poll asks
   * for every message of the file.
   */
  private Date chatTimestamp = new Date(0);
  private ScrollPanel scrollPanel;
  private Timer chatTimer;
  private boolean editable;
  /**
   * True until the first poll returns, so the history loaded then does not pop the chat open.
   */
  private boolean initialUpdate = true;
  /**
   * Set while a getChatMessages request is in flight, so a timer firing before the reply arrives
   * does not start a second overlapping request.
   */
  private boolean updating = false;
  private Set<String> collaboratorEmails = new HashSet<String>();

  class MessagePanel extends Composite
  {
    /**
     * Lays out one chat message as a two-row table. The photo spans both rows on the left, name
     * and time sit on the first row, and the message text spans two columns on the second row.
     */
    public MessagePanel(ChatMessage message)
    {
      FlexTable layout = new FlexTable();
      FlexTable.FlexCellFormatter formatter = layout.getFlexCellFormatter();
      Image photo = new Image(message.getPhotoUrl());
      layout.setWidget(0, 0, photo);
      formatter.setStyleName(0, 0, "fsc-ChatPhoto");
      formatter.setRowSpan(0, 0, 2);
      formatter.setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
      layout.setText(0, 1, message.getDisplayName());
      formatter.setWidth(0, 1, "100%");
      formatter.setStyleName(0, 1, "fsc-ChatDisplayName");
      layout.setHTML(0, 2, dateFormatter.format(message.getTimestamp()));
      formatter.setStyleName(0, 2, "fsc-ChatTimestamp");
      layout.setText(1, 0, message.getMessage());
      formatter.setStyleName(1, 0, "fsc-ChatMessage");
      formatter.setColSpan(1, 0, 2);
      layout.setWidth("265px");
      initWidget(layout);
    }
  }

  class CollaboratorPanel extends Composite
  {
    private Collaborator collaborator;

    /**
     * A single tile for one collaborator: the photo with its border in the collaborator's colour,
     * and the display name as the hover title. removeCollaborator uses the kept collaborator to
     * find this tile again.
     */
    public CollaboratorPanel(Collaborator collaborator)
    {
      this.collaborator = collaborator;
      SimplePanel panel = new SimplePanel();
      panel.setStyleName("fsc-CollaboratorPanel");
      Image photo = new Image(collaborator.photoUrl());
      photo.setStyleName("fsc-CollaboratorPhoto");
      photo.getElement().getStyle().setBorderColor(collaborator.color());
      panel.setWidget(photo);
      panel.setTitle(collaborator.displayName());
      initWidget(panel);
    }

    public Collaborator getCollaborator()
    {
      return collaborator;
    }
  }

  /**
   * The toggle handler is registered before chatPanel exists, which works because it reads the
   * field only when an event fires. The ChatPanel constructor creates the count and name labels
   * and scrollPanel. It therefore has to run before setCollaborators, addNotification or a toggle
   * event, all of which use them.
   */
  public CollaboratorsPanel(String email, boolean editable, CollaborationMessages messages, CollaborationResources resources, CollaborationServiceAsync collaborationService)
  {
    this.email = email;
    this.editable = editable;
    this.messages = messages;
    this.collaborationService = collaborationService;
    layout.setStyleName("fsc-CollaboratorsPanel");

    chatButton = new ToggleButton();
    chatButton.setHTML(getChatIcon());
    chatButton.setStyleName("fsc-ChatButton");
    chatButton.addStyleName("fsc-IconButton");
    chatButton.addValueChangeHandler(new ValueChangeHandler<Boolean>()
    {
      public void onValueChange(ValueChangeEvent<Boolean> event)
      {
        // Turning the toggle on shows the panel and scrolls to the newest message; turning it off
        // hides it. Both paths pass through here whether the user clicks or code calls setValue
        // with events fired.
        if (event.getValue())
        {
          showChatPanel(chatPanel);
          if (event.getSource() == chatButton)
          {
            chatArea.setFocus(true);
          }
          scrollPanel.scrollToBottom();
        }
        else
        {
          hideChatPanel(chatPanel);
        }
      }
    });

    this.chatPanel = new ChatPanel();
    initWidget(layout);
  }

  /**
   * Setting the file starts the polling cycle at once rather than waiting for attachment.
   */
  public void setFileId(String fileId)
  {
    this.fileId = fileId;
    updateMessages();
  }

  /**
   * Rebuilds the whole row: clearing the layout removes old tiles and the chat button, so the
   * button is added back first. Each collaborator is then inserted at index 0, which puts it in
   * front of the button. Every collaborator in the list also produces a joined notice. A null list
   * simply leaves the row with only the button.
   */
  public void setCollaborators(Collaborator me, List<Collaborator> collaborators)
  {
    this.me = me;
    this.collaborators.clear();
    layout.clear();
    layout.add(chatButton);
    if (collaborators != null)
    {
      for (Collaborator collaborator : collaborators)
      {
        addCollaborator(collaborator);
      }
    }
    updateChatToolbar();
  }

  /**
   * The new tile goes to the front of the row, so the most recent arrival appears leftmost. The
   * toolbar count and names are refreshed from the list.
   */
  public void addCollaborator(Collaborator collaborator)
  {
    collaboratorEmails.add(collaborator.email());
    collaborators.add(collaborator);
    CollaboratorPanel collaboratorPanel = new CollaboratorPanel(collaborator);
    layout.insert(collaboratorPanel, 0);
    addNotification(messages.collaboratorJoined(collaborator.displayName()));
    updateChatToolbar();
  }

  /**
   * Matches by session id rather than email, so one user with two open sessions loses only the
   * tile and list entry of the session that left.
   */
  public void removeCollaborator(Collaborator collaborator)
  {
    for (int i = 0; i < layout.getWidgetCount(); i++)
    {
      if (layout.getWidget(i) instanceof CollaboratorPanel)
      {
        CollaboratorPanel collaboratorPanel = (CollaboratorPanel) layout.getWidget(i);
        if (collaboratorPanel.getCollaborator().sessionId().equals(collaborator.sessionId()))
        {
          collaboratorPanel.removeFromParent();
        }
      }
    }
    for (Iterator<Collaborator> i = collaborators.iterator(); i.hasNext();)
    {
      Collaborator c = i.next();
      if (c.sessionId().equals(collaborator.sessionId()))
      {
        i.remove();
      }
    }
    // No leave notice is posted when the departing session belongs to this panel's own email.
    if (!collaborator.email().equals(email))
      addNotification(messages.collaboratorLeft(collaborator.displayName()));
    updateChatToolbar();
  }

  protected abstract String getChatIcon();

  protected abstract String getHideChatIcon();

  protected abstract void showChatPanel(ChatPanel panel);

  protected abstract void hideChatPanel(ChatPanel panel);

  /**
   * Chat view with a 35 px toolbar on top showing the count and names, a 75 px text area at the
   * bottom, and the scrolling message feed filling the rest.
   */
  public class ChatPanel extends Composite
  {
    public ChatPanel()
    {
      DockLayoutPanel layout = new DockLayoutPanel(Style.Unit.PX);
      layout.setStyleName("fsc-ChatPanel");
      HorizontalPanel toolbar = new HorizontalPanel();
      toolbar.setStyleName("fsc-ChatToolbar");
      toolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
      toolbar.setSize("100%", "35px");
      numberOfCollaborators = new Label();
      numberOfCollaborators.setStyleName("fsc-CollaboratorsCount");
      nameOfCollaborators = new Label();
      nameOfCollaborators.setStyleName("fsc-CollaboratorNames");
      toolbar.add(numberOfCollaborators);
      toolbar.add(nameOfCollaborators);
      toolbar.setCellWidth(nameOfCollaborators, "100%");
      PushButton hideChat = new PushButton();
      hideChat.setHTML(getHideChatIcon());
      hideChat.setStyleName("fsc-FontIcon");
      hideChat.addStyleName("fsc-TabButton");
      hideChat.addClickHandler(new ClickHandler()
      {
        @Override
        public void onClick(ClickEvent event)
        {
          // Passing true fires the change event, so the outer handler runs hideChatPanel and the
          // toggle state stays in step.
          chatButton.setValue(false, true);
        }
      });
      toolbar.add(hideChat);
      layout.addNorth(toolbar, 35);
      chatArea.setStyleName("fsc-ChatArea");
      chatArea.addKeyUpHandler(new KeyUpHandler()
      {
        public void onKeyUp(KeyUpEvent event)
        {
          // Enter sends the whole text area content, unless it is blank, then clears it.
          if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
          {
            String message = chatArea.getText();
            if (!message.trim().isEmpty())
            {
              sendMessage(message);
            }
            chatArea.setText("");
          }
        }
      });
      layout.addSouth(chatArea, 75);
      scrollPanel = new ScrollPanel(messagesPanel);
      layout.add(scrollPanel);
      initWidget(layout);
    }
  }

  /**
   * Notices share messagesPanel with chat messages but carry no timestamp, so they are not
   * affected by the chatTimestamp filter.
   */
  protected void addNotification(String message)
  {
    Label label = new Label(message);
    label.setStyleName("fsc-ChatNotification");
    messagesPanel.add(label);
    scrollPanel.scrollToBottom();
  }

  /**
   * The outgoing message uses this user's name, photo and colour from me, with the local clock as
   * its time.
   */
  protected void sendMessage(final String message)
  {
    ChatMessage chatMessage = new ChatMessage(me.displayName(), me.photoUrl(), me.color(), message, new Date());
    collaborationService.sendChatMessage(messages.locale(), email, fileId, chatMessage, new AsyncCallback<Void>()
    {
      @Override
      public void onSuccess(Void result)
      {
        // Polls right away so the sent message appears without waiting for the next timer.
        updateMessages();
      }

      @Override
      public void onFailure(Throwable caught)
      {
        // gives the unsent text back, with the error
        logger.log(Level.WARNING, "Failed to send chat message", caught);
        addNotification(caught.getMessage() == null ? caught.toString() : caught.getMessage());
        chatArea.setText(message);
      }
    });
  }

  /**
   * Keeps only messages strictly newer than the last shown one. For example, after showing a
   * message at 10:00:05, a returned copy at 10:00:05 or earlier is dropped and one at 10:00:06 is
   * added. The feed still scrolls to the bottom in either case.
   */
  protected void addMessage(final ChatMessage chatMessage)
  {
    if (chatMessage.getTimestamp().after(chatTimestamp))
    {
      messagesPanel.add(new MessagePanel(chatMessage));
      chatTimestamp = chatMessage.getTimestamp();
    }
    scrollPanel.scrollToBottom();
  }

  /**
   * Polling stops while the panel is detached and starts again when it is attached.
   */
  @Override
  protected void onLoad()
  {
    if (fileId != null)
    {
      updateMessages();
    }
  }

  @Override
  protected void onUnload()
  {
    if (chatTimer != null)
    {
      chatTimer.cancel();
    }
  }

  /**
   * Each call replaces the previous timer with one that calls back here, so exactly one future
   * poll is pending. The delay is chosen when the timer is scheduled, so changing the toggle takes
   * effect from the next poll onwards. If a request is already in flight, only the timer is
   * renewed.
   */
  protected void updateMessages()
  {
    if (chatTimer != null)
    {
      chatTimer.cancel();
    }
    chatTimer = new Timer()
    {
      public void run()
      {
        updateMessages();
      }
    };
    chatTimer.schedule(chatButton.getValue() ? OPEN_CHAT_UPDATE_INTERVAL : HIDDEN_CHAT_UPDATE_INTERVAL);
    if (!updating)
    {
      updating = true;
      collaborationService.getChatMessages(messages.locale(), email, fileId, chatTimestamp, new AsyncCallback<List<ChatMessage>>()
      {
        @Override
        public void onSuccess(List<ChatMessage> messages)
        {
          updating = false;
          if (messages != null && !messages.isEmpty())
          {
            // Messages that arrive after the first poll switch the chat on, with events fired, so
            // the panel is shown and the 4 s interval applies from the next poll.
            if (!initialUpdate && !chatButton.getValue())
            {
              chatButton.setValue(true, true);
            }
          }
          initialUpdate = false;
          if (messages != null)
          {
            for (ChatMessage message : messages)
            {
              addMessage(message);
            }
          }
        }

        @Override
        public void onFailure(Throwable caught)
        {
          // A failed poll only clears the flag; the timer already scheduled retries it.
          updating = false;
        }
      });
    }
  }

  /**
   * Shows the count in brackets and the comma-joined display names. For example, collaborators Ann
   * and Bob give "(2)" and "Ann, Bob". The chat button is disabled while the list is empty.
   */
  private void updateChatToolbar()
  {
    numberOfCollaborators.setText("(" + collaborators.size() + ")");
    StringBuffer buffer = new StringBuffer();
    boolean first = true;
    for (Collaborator collaborator : collaborators)
    {
      if (!first)
      {
        buffer.append(", ");
      }
      first = false;
      buffer.append(collaborator.displayName());
    }
    nameOfCollaborators.setText(buffer.toString());
    chatButton.setEnabled(collaborators.size() > 0);
  }
}
