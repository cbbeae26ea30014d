/*
 * Keeps private-message conversations in memory as a Vector of ScoreTable objects and persists
 * each one as its own record in a record store. It also turns "<im..." text commands into menu and
 * chat screens on MainCanvas.inputScreen. The constructor loads the stored records. handleMessage
 * parses an incoming message and hands it to addMessage, which files it under its sender and
 * updates the unread counts; saveConversation then writes that conversation back. handleCommand
 * opens the menu through openMenu and buildMenu, opens a chat through openConversation, and
 * handles replies, deletes and confirmations. The field state (0 closed, 1 menu, 2 chat, 3 reply
 * input) decides whether a new message rebuilds the menu or extends the open chat.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public final class PrivateMessages implements ListRenderer {

  /**
   * Once appending a new conversation makes the list size reach this value, addMessage removes the
   * entry at index 0.
   */
  public int maxConversations = 22;

  public Vector conversations;

  /**
   * minId only moves downward and is decremented to give each outgoing reply a fresh negative id.
   * Starting from 0, the first reply gets id -1.
   */
  public long maxId, minId;

  /**
   * Total unread across all conversations, kept in step with each ScoreTable.unreadCount;
   * buildMenu recomputes it from scratch.
   */
  public int unreadCount;

  private MenuList menuView;

  private MenuList chatView;

  public ScoreTable currentConversation;

  public byte state;

  /**
   * Set by buildMenu to the title of the last conversation, in list order, that has unread
   * messages.
   */
  public String lastSender;

  /**
   * When true, pressing back in a chat ("<imMsg ...0") closes the screen instead of returning to
   * the menu.
   */
  public boolean autoReply;

  static {
    MultiME.classLoaded("dq");
  }

  public PrivateMessages() {
    loadConversations();
  }

  public void paint(Graphics g) {
  }

  public int passThrough(int value) {
    return 0;
  }

  public int[] getDefaultIds(int[] indexes) {
    return null;
  }

  public byte validate(Vector fields) {
    return 0;
  }

  /**
   * Returns 1 when the input was taken as a private-message command, 0 otherwise.
   */
  public byte handleCommand(String input) {
    if (input.startsWith("<imshow")) {
      MainCanvas.inputScreen.mode = 2;
      // Mode 2 is set before the menu is built and reset to 0 when there are no conversations to
      // list.
      if (!openMenu()) {
        MainCanvas.inputScreen.mode = 0;
      }
      MainCanvas.hintTimer = -1;
      return 1;
    }

    if (input.startsWith("<imold")) {
      return handleMessage(input, false);
    }

    // Parsed as "<imAcc " + title + " " + action. For "<imAcc 12345 look", idx is 12, so the title
    // is substring(7, 12) = "12345" and the action starts at 13.
    if (input.startsWith("<imAcc ")) {
      int idx = input.indexOf(" ", 7);
      if (idx < 0) {
        state = 0;
        MainCanvas.inputScreen.mode = 0;
        return 1;
      }
      String target;
      if (input.startsWith("look", idx + 1)) {
        chatView = new MenuList(7);
        chatView.state = -1;
        state = 2;
        target = openConversation(input.substring(7, idx));
        MainCanvas.inputScreen.showMessage(chatView, target, true);
      } else if (input.startsWith("info", idx + 1)) {
        // The info, photo and fnd actions forward the command, minus its leading '<', to the
        // server behind a fixed prefix.
        MainCanvas.sendMessage("~\u0016xx" + input.substring(1));
      } else if (input.startsWith("photo", idx + 1)) {
        MainCanvas.sendMessage("~\u0016xx" + input.substring(1));
      } else if (input.startsWith("fnd", idx + 1)) {
        MainCanvas.sendMessage("~\u0016xx" + input.substring(1));
      } else if (input.startsWith("dsel", idx + 1)) {
        // The title is taken up to the last space. Only the first matching conversation is
        // deleted; when none matches, nothing changes and 1 is still returned.
        target = input.substring(7, input.lastIndexOf(' '));
        for (int i = 0; i < conversations.size(); ++i) {
          ScoreTable co = (ScoreTable) conversations.elementAt(i);
          if (target.equals(co.title)) {
            unreadCount -= co.unreadCount;
            deleteConversation(co);
            conversations.removeElement(co);
            openMenu();
            return 1;
          }
        }
      } else if (input.startsWith("dall", idx + 1)) {
        // Asks for confirmation; the answer comes back as "<imSure" followed by the chosen digit.
        MainCanvas.outputLines.addElement("<pmg(x:\u001b<imSure" +
            ")(g:X)(c:[1]{ok}\u786e\u5B9A|[0]{del}\u53D6\u6D88)>\u4F60\u786E\u5B9E\u8981\u5220\u9664\u001B1\u5168\u90E8\u001Ba\u7684\u4FE1\u606F\u5417\uFF1F");
      } else if (input.startsWith("flist", idx + 1)) {
        state = 0;
        MainCanvas.sendMessage("\u001cxy_flist");
      }
      return 1;
    }

    if (input.startsWith("<imSure")) {
      // Index 7 is the first character after "<imSure". A '1' deletes the whole store and clears
      // memory; any other digit returns to the menu.
      if (input.charAt(7) == '1') {
        deleteConversation(null);
        conversations.removeAllElements();
        MainCanvas.inputScreen.mode = 0;
        state = 0;
        unreadCount = 0;
      } else {
        openMenu();
      }
      return 1;
    }

    if (input.startsWith("<imMsg ")) {
      String msgInput;
      // The last character is the chat button digit: '0' means back, anything else starts a reply
      // to the title between the prefix and that digit.
      if (input.charAt(input.length() - 1) == '0') {
        if (autoReply) {
          state = 0;
        } else {
          openMenu();
        }
      } else {
        msgInput = input.substring(7, input.length() - 1);
        // The prompt's submit prefix makes typed text arrive as "<im <title> say <text>".
        msgInput = "<input(%)(64)(x:\u001B<im " + msgInput + " say )>\u4F60\u8981\u8BF4\u4EC0\u4E48\uFF1F(\u7A7A\u8F93\u5165\u8FD4\u56DE)";
        MainCanvas.outputLines.addElement(msgInput);
        state = 3;
      }
      return 1;
    }
    if (input.startsWith("<im ")) {
      int sayIndex = input.indexOf(" say ");
      if (sayIndex > 0) {
        // True only when text follows " say "; an empty input just puts the chat view back.
        if (sayIndex < input.length() - 5) {
          MainCanvas.sendMessage("\u0016xx" + input.substring(1));
          // The reply is sent first, then stored under a new negative id with flag "0" so it never
          // counts as unread.
          minId -= 1;
          String[] message = new String[3];
          message[0] = "" + minId;
          message[1] = "你回复道：" + input.substring(sayIndex + 5);
          message[2] = "0";
          currentConversation.rows.addElement(message);
          saveConversation(currentConversation);
          MainCanvas.inputScreen.showMessage(chatView, "<qmsg>" + message[1], true);
        } else {
          if (chatView == null) {
            return 1;
          }
          if (!MainCanvas.inputScreen.entries.contains(chatView)) {
            MainCanvas.inputScreen.entries.addElement(chatView);
          }
        }
        state = 2;
      }
      return 1;
    }
    return 0;
  }

  /**
   * Returns false, after clearing mode and state and posting a notice, when there are no
   * conversations. Otherwise it replaces any previous menu view so only one is listed.
   */
  public boolean openMenu() {
    if (chatView != null) {
      MainCanvas.inputScreen.entries.removeElement(chatView);
      chatView = null;
    }
    String menu;
    if ((menu = buildMenu()) != null) {
      state = 1;
      if (menuView != null) {
        MainCanvas.inputScreen.entries.removeElement(menuView);
      }
      menuView = MainCanvas.inputScreen.showMessage(menu, true);
      // Insets the menu 15 px left and right, 5 px from the top and 40 px from the bottom.
      menuView.left = 15;
      menuView.top = 5;
      menuView.width = MainCanvas.screenWidth - 30;
      menuView.bottom = MainCanvas.screenHeight - 40;
      menuView.softKeyAlign = 2;
    } else {
      MainCanvas.inputScreen.mode = 0;
      state = 0;
      MainCanvas.outputLines.addElement("<smg>{warn}目前没有私聊消息。");
      return false;
    }
    return true;
  }

  public void closeChat() {
    if (menuView != null) {
      MainCanvas.inputScreen.entries.removeElement(menuView);
    }
    if (chatView != null) {
      MainCanvas.inputScreen.entries.removeElement(chatView);
    }
    state = 0;
  }

  public byte handleMessage(String message, boolean publicMsg) {
    // fields after "(im:" are separated by \u001D: id, sender, nickname, tag; text follows '>'
    String[] newMessage = new String[7];
    int start = message.indexOf("(im:");
    int end = message.indexOf('\u001D', start);
    newMessage[1] = message.substring(start + 4, end);

    start = end + 1;
    end = message.indexOf('\u001D', start);
    newMessage[2] = message.substring(start, end);

    start = end + 1;
    end = message.indexOf('\u001D', start);
    newMessage[3] = message.substring(start, end);

    start = end + 1;
    end = message.indexOf(")", start);
    newMessage[4] = message.substring(start, end);

    start = message.indexOf(">", end + 1);
    newMessage[5] = message.substring(start + 1);

    // A message counts as read when the chat with its sender is open. publicMsg forces it to read
    // and suppresses the chat refresh.
    boolean openedChat = (state == 2 && newMessage[2].equals((currentConversation.title)));
    newMessage[6] = openedChat ? "0" : "1";
    if (publicMsg) {
      openedChat = false;
      newMessage[6] = "0";
    }

    ScoreTable savedDialog;
    // addMessage returns null for a duplicate id, so the save is skipped, but the screen is still
    // refreshed.
    if ((savedDialog = addMessage(newMessage)) != null) {
      saveConversation(savedDialog);
    }
    if (state == 1) {
      openMenu();
    } else if (openedChat) {
      MainCanvas.inputScreen.showMessage(chatView,"<qmsg>" + newMessage[5], true);
    }
    return 1;
  }

  public String buildMenu() {
    // Returns null when there are no conversations, which openMenu takes as the signal to show
    // nothing.
    if (conversations.size() == 0) {
      return null;
    }
    ScoreTable dialog;
    // Clears the open conversation and rebuilds unreadCount by summing every conversation's count.
    currentConversation = null;
    unreadCount = 0;
    StringBuffer menu = new StringBuffer("<menu(x:\u001B<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001B3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
    for (int i = 0; i < conversations.size(); i++) {
      dialog = (ScoreTable) conversations.elementAt(i);
      unreadCount += dialog.unreadCount;
      menu.append("|[");
      menu.append(dialog.title);
      menu.append("]");
      // {nb} marks entries with unread messages, {b} the rest. Each entry reads "[title]{..}
      // nickname[tag](message count)".
      if (dialog.unreadCount > 0) {
        menu.append("{nb} ");
        lastSender = dialog.title;
      } else {
        menu.append("{b} ");
      }
      menu.append(dialog.nickname);
      menu.append("[");
      menu.append(dialog.tag);
      menu.append("](");
      menu.append(dialog.rows.size());
      menu.append(")");
      menu.append("\u0018z");
    }
    return menu.toString();
  }

  private String openConversation(String friendOpenID) {
    StringBuffer result = new StringBuffer("<qmsg(x:\u001B<imMsg " + friendOpenID + ")(c:[1]回复|[0]返回)>");
    ScoreTable dialog;
    String[] message;
    for (int i = 0; i < conversations.size(); ++i) {
      dialog = (ScoreTable) conversations.elementAt(i);
      if (friendOpenID.equals(dialog.title)) {
        for (int j = 0; j < dialog.rows.size(); ++j) {
          message = (String[]) dialog.rows.elementAt(j);
          result.append(message[1]);
          result.append("\u001A");
          // Per-message read flags change only in memory; they reach storage only when the
          // conversation had unread messages and is saved below.
          if ("1".equals(message[2])) {
            message[2] = "0";
          }
        }
        unreadCount -= dialog.unreadCount;
        if (dialog.unreadCount > 0) {
          dialog.unreadCount = 0;
          saveConversation(dialog);
        }
        currentConversation = dialog;
        break;
      }
    }

    return result.toString();
  }

  /**
   * Returns the conversation that received the message, or null when the same id is already in
   * that sender's conversation.
   */
  private ScoreTable addMessage(String[] message) {
    String[] msg;
    ScoreTable col;
    boolean found;
    if (conversations == null) {
      conversations = new Vector();
    }
    long id = Long.parseLong(message[1]);
    if (id > maxId) {
      maxId = id;
    }
    // minId follows only negative ids, which come from stored outgoing replies.
    if (id < 0 && minId > id) {
      minId = id;
    }
    for (int i = 0; i < conversations.size(); ++i) {
      col = (ScoreTable) conversations.elementAt(i);
      found = false;
      boolean match = false;
      if (message[2].equals(col.title)) {
        match = true;
        for (int j = 0; j < col.rows.size(); ++j) {
          msg = (String[]) col.rows.elementAt(j);
          if (message[1].equals(msg[0])) {
            found = true;
            break;
          }
        }
      }
      if (match) {
        if (found) {
          return null;
        }
        msg = new String[3];
        msg[0] = message[1];
        msg[1] = message[5];
        msg[2] = message[6];
        col.rows.addElement(msg);
        if ("1".equals(message[6])) {
          ++col.unreadCount;
          ++unreadCount;
        }
        return col;
      }
    }
    // An unknown sender gets a new conversation appended at the end, so eviction always removes
    // the oldest-added entry at index 0.
    col = new ScoreTable();
    col.title = message[2];
    col.rows = new Vector();
    col.nickname = message[3];
    col.tag = message[4];
    msg = new String[3];
    msg[0] = message[1];
    msg[1] = message[5];
    msg[2] = message[6];
    col.rows.addElement(msg);
    conversations.addElement(col);
    // Eviction runs before the new conversation's unread count is set, so the total subtracts only
    // the removed entry's unread messages.
    if (conversations.size() >= maxConversations) {
      ScoreTable oldest = (ScoreTable) conversations.elementAt(0);
      unreadCount -= oldest.unreadCount;
      deleteConversation(oldest);
      conversations.removeElementAt(0);
    }
    if ("1".equals(message[6])) {
      col.unreadCount = 1;
      ++unreadCount;
    }
    return col;
  }

  /**
   * Builds one ScoreTable per record, passing its record id so later saves can overwrite it. An
   * exception stops loading but keeps the conversations already read.
   */
  private void loadConversations() {
    RecordStore rs = null;
    RecordEnumeration re = null;
    conversations = new Vector();
    try {
      rs = MultiME.openRecordStore("ndshx2", true, "dq");
      re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int rid = re.nextRecordId();
        byte[] record = rs.getRecord(rid);
        ScoreTable col = new ScoreTable();
        col.parse(record,rid);
        if (maxId < col.maxMessageId) {
          maxId = col.maxMessageId;
        }
        if (minId > col.minMessageId) {
          minId = col.minMessageId;
        }
        conversations.addElement(col);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closes the store and destroys the enumeration on both the normal and the exception path.
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
      if (re != null) {
        try {
          re.destroy();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * A non-null conversation overwrites its own record if stored, or is added and remembers its new
   * id. Null deletes the store and rewrites all conversations with fresh ids. Returns false on any
   * exception.
   */
  private boolean saveConversation(ScoreTable col) {
    boolean succ = true;
    byte[] record;
    RecordStore rs = null;
    try {
      if (col != null) {
        rs = MultiME.openRecordStore("ndshx2", true, "dq");
        // Under 2048 free bytes only triggers a warning; the write still goes ahead.
        if (rs.getSizeAvailable() < 2048) {
          MainCanvas.outputLines.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
        }
        record = col.toBytes();
        if (col.stored) {
          rs.setRecord(col.recordId, record, 0, record.length);
        } else {
          col.recordId = rs.addRecord(record, 0, record.length);
        }
        col.stored = true;
      } else {
        // rewrite the whole store from the in-memory list
        MultiME.deleteRecordStore("ndshx2", "dq");
        rs = MultiME.openRecordStore("ndshx2", true, "dq");
        for (int i = 0; i < conversations.size(); ++i) {
          col = (ScoreTable) conversations.elementAt(i);
          record = col.toBytes();
          col.recordId = rs.addRecord(record, 0, record.length);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (e instanceof RecordStoreFullException) {
        MainCanvas.outputLines.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
      }
      succ = false;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {

        }
      }
    }
    return succ;
  }

  /**
   * Null deletes the whole store; a conversation never stored has no record to remove. Returns
   * false if any step throws.
   */
  private static boolean deleteConversation(ScoreTable col) {
    boolean succ = true;
    RecordStore rs = null;
    try {
      if (col == null) {
        MultiME.deleteRecordStore("ndshx2", "dq");
      } else if (col.stored) {
        rs = MultiME.openRecordStore("ndshx2", true, "dq");
        rs.deleteRecord(col.recordId);
        rs.closeRecordStore();
      }

    } catch (Exception e) {
      e.printStackTrace();
      succ = false;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {

        }
      }
    }
    return succ;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dq");
  }

  public static void staticSuperCleaningRoutine() {
  }

}
