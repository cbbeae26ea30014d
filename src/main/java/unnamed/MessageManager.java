/*
 * Keeps private-message conversations, one RecordSet per title, and drives the screens and menus
 * for reading them, replying and deleting them. Command strings come in through handleCommand.
 * Incoming messages are parsed by receiveMessage and merged by addMessage. Menu and history markup
 * is built by buildConversationMenu and buildHistory and pushed onto GameCanvas2.touchController's
 * menu stack. Each conversation is persisted as one record in the "ndshx2" store, opened under the
 * "fl" id, and its record id is kept in the conversation's version field. The state field follows
 * the screens: 1 while the list is open, 2 while a history or reply panel is open, 3 while waiting
 * for typed reply text, and 0 otherwise.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

/**
 * lookup, pack, remap and draw return fixed values or do nothing. handleCommand returns 1 when it
 * consumed a command and 0 when the command is not one of its "<im" prefixes.
 */
public final class MessageManager implements ItemRenderer {
    /**
     * When adding a new conversation brings the list size to this value, the oldest is dropped.
     * With 21 stored, the 22nd makes the size 22 >= 22, so index 0 is removed and 21 remain.
     */
    public int maxEntries = 22;
    /**
     * New conversations are appended, so index 0 is always the one evicted first by addMessage.
     */
    public Vector conversations;
    /**
     * Highest message id seen, whether loaded from the store or added through addMessage.
     */
    public long maxId;
    /**
     * Lowest negative id seen. Replies typed locally take --minId as their id, so each gets a
     * negative id below every id already tracked.
     */
    public long minId;
    /**
     * Sum of the conversations' level values. buildConversationMenu recomputes it, and the other
     * methods adjust it as they go.
     */
    public int unreadCount;
    /**
     * The conversation list panel built by openNextUnread.
     */
    private MenuPanel2 currentChat;
    /**
     * The history and reply panel for one conversation. While it is null, empty-input replies do
     * nothing.
     */
    private MenuPanel2 replyChat;
    /**
     * Set by buildHistory to the conversation being read and cleared by buildConversationMenu.
     * Replies are appended to it.
     */
    public RecordSet currentConversation;
    public byte state;
    /**
     * Title of the last unread conversation in list order, as found by buildConversationMenu.
     */
    public String lastUnreadName;
    /**
     * When true, cancelling a reply only resets state instead of rebuilding the list.
     */
    public boolean keepState;

    static {
        // Registers the class with MultiME under "fl", the same id that owns the record store
        // below.
        MultiME.classLoaded("fl");
    }

    public MessageManager() {
        this.loadConversations();
    }

    public int lookup(int value) {
        return 0;
    }

    public byte pack(Vector items) {
        return 0;
    }

    public byte handleCommand(String command) {
        // Touch mode 2 is kept only if there is a list to show. The notify timer is always
        // cleared.
        if (command.startsWith("<imshow")) {
            GameCanvas2.touchController.mode = 2;
            if (!openNextUnread()) {
            	GameCanvas2.touchController.mode = 0;
            }
            GameCanvas2.notifyTimer = -1;
            return 1;
        } else if (command.startsWith("<imold")) {
            // Stored messages go through the same parsing as new ones, without forcing them to be
            // read.
            return this.receiveMessage(command, false);
        } else if (command.startsWith("<imAcc ")) {
            // Format is "<imAcc NAME ACTION". For "<imAcc Bob look", the space search from index 7
            // finds 10, so the name is substring(7,10)="Bob" and the action starts at 11.
            int actionStart = command.indexOf(" ", 7);
            if (actionStart < 0) {
                this.state = 0;
                GameCanvas2.touchController.mode = 0;
                return 1;
            } else {
                String text;
                RecordSet conversation;
                // Opens the history of one conversation in a fresh reply panel and enters state 2.
                if (command.startsWith("look", actionStart + 1)) {
                    this.replyChat = new MenuPanel2(7);
                    this.replyChat.panelState = -1;
                    this.state = 2;
                    text = this.buildHistory(command.substring(7, actionStart));
                    GameCanvas2.touchController.showMenu(this.replyChat, text, true);
                } else if (command.startsWith("info", actionStart + 1)) {
                    // info, photo and fnd are forwarded to the server unchanged, apart from the
                    // dropped leading '<'.
                    GameCanvas2.sendCommand("~\u0016xx" + command.substring(1));
                } else if (command.startsWith("photo", actionStart + 1)) {
                    GameCanvas2.sendCommand("~\u0016xx" + command.substring(1));
                } else if (command.startsWith("fnd", actionStart + 1)) {
                    GameCanvas2.sendCommand("~\u0016xx" + command.substring(1));
                } else if (command.startsWith("dsel", actionStart + 1)) {
                    // Here the name runs up to the last space rather than the first.
                    text = command.substring(7, command.lastIndexOf(32));

                    int index;
                    // Linear search by title; finishing with index == size means no match.
                    for (index = 0; index < this.conversations.size(); ++index) {
                        conversation = (RecordSet) this.conversations.elementAt(index);
                        if (text.equals(conversation.title)) {
                            break;
                        }
                    }
                    // Its unread count is removed before the record and the list entry go, and
                    // then the list is rebuilt.
                    if (index < this.conversations.size()) {
                        conversation = (RecordSet) this.conversations.elementAt(index);
                        this.unreadCount -= conversation.level;
                        deleteConversation(conversation);
                        this.conversations.removeElement(conversation);
                        this.openNextUnread();
                    }
                } else if (command.startsWith("dall", actionStart + 1)) {
                	// Asks for confirmation. The "<imSure" branch below reads the choice from the
                	// character right after that prefix.
                	GameCanvas2.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
                } else if (command.startsWith("flist", actionStart + 1)) {
                    this.state = 0;
                    GameCanvas2.sendCommand("\u001cxy_flist");
                }

                return 1;
            }
        } else if(command.startsWith("<imSure")){ 
        	// '1' wipes the whole store and all in-memory state. Any other choice returns to the
        	// list.
        	if(command.charAt(7)=='1'){
        		this.deleteConversation((RecordSet) null);
        		conversations.removeAllElements();
        		GameCanvas2.touchController.mode = 0;
        		this.state = 0;
        		this.unreadCount = 0;
        		
        	} else {
        		this.openNextUnread();
        	}
        	return 1;
        } else if (command.startsWith("<imMsg ")) {
            // A final '0' means the user backed out. Otherwise the name sits between index 7 and
            // the last character, so "<imMsg Bob1" gives "Bob".
            if (command.charAt(command.length() - 1) == 48) {
                if (keepState) {
                    state = 0;
                } else {
                    this.openNextUnread();
                }
            } else {
                // The input's answer comes back as "<im NAME say TEXT" and is handled by the next
                // branch; state 3 marks the wait.
                String prompt = command.substring(7, command.length() - 1);
                prompt = "<input(%)(64)(x:\u001b<im " + prompt + " say )>\u4f60\u8981\u8bf4\u4ec0\u4e48？(\u7a7a\u8f93\u5165\u8fd4\u56de)";
                GameCanvas2.messages.addElement(prompt);
                this.state = 3;
            }
            return 1;
        } else if (command.startsWith("<im ")) {
            int sayIndex = command.indexOf(" say ");
            if (sayIndex > 0) {
                // Text is non-empty only if characters follow " say ". For "<im Bob say ", the
                // length is 12 and sayIndex is 7, and 7 < 7 fails, so it is treated as empty and
                // the reply panel is restored.
                if (sayIndex < command.length() - 5) {
                    GameCanvas2.sendCommand("\u0016xx" + command.substring(1));
                    // A fresh negative id for the local row, below any tracked id.
                    --this.minId;
                    String[] entry = new String[3];
                    entry[0] = "" + this.minId;
                    entry[1] = "\u4f60回复道：" + command.substring(sayIndex + 5);
                    // "0" stores the reply as already read.
                    entry[2] = "0";
                    this.currentConversation.rows.addElement(entry);
                    saveConversation(this.currentConversation);
                    GameCanvas2.touchController.showMenu(this.replyChat, "<qmsg>" + entry[1], true);
                } else {
                    if (this.replyChat == null) {
                        return 1;
                    }

                    // Guards against pushing the reply panel twice.
                    if (!GameCanvas2.touchController.menuStack.contains(this.replyChat)) {
                        GameCanvas2.touchController.menuStack.addElement(this.replyChat);
                    }
                }

                this.state = 2;
            }

            return 1;
        } else {
            return 0;
        }
    }

    public int[] remap(int[] values) {
        return null;
    }

    /**
     * Rebuilds the whole conversation list, dropping the reply panel and replacing any older list
     * panel. Returns false and posts a warning when there are no conversations.
     */
    public boolean openNextUnread() {
        String menu;
        if (this.replyChat != null) {
            GameCanvas2.touchController.menuStack.removeElement(this.replyChat);
            this.replyChat = null;
        }

        if ((menu = this.buildConversationMenu()) != null) {
            this.state = 1;
            if (this.currentChat != null) {
                GameCanvas2.touchController.menuStack.removeElement(this.currentChat);
            }

            this.currentChat = GameCanvas2.touchController.addText(menu, true);
            // Insets the panel 15 px on each side and ends it 40 px above the screen bottom.
            this.currentChat.contentY = 5;
            this.currentChat.left     =15;
            this.currentChat.width = GameCanvas2.screenWidth -30;
            this.currentChat.bottomY = GameCanvas2.screenHeight -40;
            this.currentChat.buttonMode = 2;
            return true;
        } else {
            GameCanvas2.touchController.mode = 0;
            this.state = 0;
            GameCanvas2.messages.addElement("<smg>{warn}目前没有私聊消息。");
            return false;
        }
    }

    /**
     * Removes both panels from the stack but keeps the references.
     */
    public void closeChats() {
        if (this.currentChat != null) {
            GameCanvas2.touchController.menuStack.removeElement(this.currentChat);
        }

        if (this.replyChat != null) {
            GameCanvas2.touchController.menuStack.removeElement(this.replyChat);
        }

        this.state = 0;
    }

    public byte receiveMessage(String message, boolean markRead) {
        String[] parts = new String[7];
        int start = message.indexOf("(im:");
        int end = message.indexOf("\u001d", start);
        parts[1] = message.substring(start + 4, end);
        start = end + 1;
        end = message.indexOf("\u001d", start);
        parts[2] = message.substring(start, end);
        start = end + 1;
        end = message.indexOf("\u001d", start);
        parts[3] = message.substring(start, end);
        start = end + 1;
        end = message.indexOf(")", start);
        parts[4] = message.substring(start, end);
        start = message.indexOf(">", end + 1);
        parts[5] = message.substring(start + 1);
        // A message for the conversation open in state 2 is stored as read ("0") and shown at
        // once. Any other message is stored unread ("1"). markRead forces read without showing it.
        boolean showNow = this.state == 2 && parts[2].equals(this.currentConversation.title);
        parts[6] = showNow ? "0" : "1";
        if (markRead) {
            showNow = false;
            parts[6] = "0";
        }

        RecordSet conversation;
        // addMessage returns null for an already stored id, so duplicates are neither saved nor
        // counted.
        if ((conversation = this.addMessage(parts)) != null) {
            this.saveConversation(conversation);
        }

        // If the list is open, it is rebuilt so its unread markers and counts refresh.
        if (this.state == 1) {
            this.openNextUnread();
        } else if (showNow) {
            GameCanvas2.touchController.showMenu(this.replyChat, "<qmsg>" + parts[5], true);
        }

        return 1;
    }

    /**
     * Each conversation adds "|[TITLE]" and then "{nb} " if unread or "{b} " if read, followed by
     * the author, "[message]", the row count in parentheses and a terminator. Returns null when
     * the list is empty.
     */
    public String buildConversationMenu() {
        if (this.conversations.size() == 0) {
            return null;
        } else {
            this.currentConversation = null;
            this.unreadCount = 0;
            StringBuffer menu = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
            RecordSet conversation = null;

            for (int i = 0; i < this.conversations.size(); ++i) {
                conversation = (RecordSet) this.conversations.elementAt(i);
                this.unreadCount += conversation.level;
                menu.append("|[");
                menu.append(conversation.title);
                menu.append("]");
                if (conversation.level > 0) {
                    menu.append("{nb} ");
                    this.lastUnreadName = conversation.title;
                } else {
                    menu.append("{b} ");
                }

                menu.append(conversation.author);
                menu.append("[");
                menu.append(conversation.message);
                menu.append("](");
                menu.append(conversation.rows.size());
                menu.append(")");
                menu.append("\u0018z");
            }

            return menu.toString();
        }
    }

    private String buildHistory(String name) {
        String header = "<qmsg(x:\u001b<imMsg " + name + ")(c:[1]回复|[0]返回)>";
        StringBuffer buffer = new StringBuffer(header);
        RecordSet conversation = null;
        String lastText = null;

        for (int i = 0; i < this.conversations.size(); ++i) {
            conversation = (RecordSet) this.conversations.elementAt(i);
            if (name.equals(conversation.title)) {
                for (i = 0; i < conversation.rows.size(); ++i) {
                    String[] row;
                    buffer.append((lastText = (row = (String[]) conversation.rows.elementAt(i))[1]));
                    buffer.append("\u001a");
                    if ("1".equals(row[2])) {
                        row[2] = "0";
                    }
                }

                this.unreadCount -= conversation.level;
                if (conversation.level > 0) {
                    conversation.level = 0;
                    this.saveConversation(conversation);
                }

                this.currentConversation = conversation;
                break;
            }
        }

        return buffer.toString();
    }

    /**
     * Fields: [1] id, [2] title, [3] author, [4] message, [5] body, [6] unread flag "1" or "0".
     * Returns the conversation that changed, or null for a duplicate id within the same title.
     */
    private RecordSet addMessage(String[] fields) {
        if (this.conversations == null) {
            this.conversations = new Vector();
        }

        long id = Long.parseLong(fields[1]);
        if (id > this.maxId) {
            this.maxId = id;
        }

        // minId only follows negative ids, so positive ids never move it.
        if (id < 0L && this.minId > id) {
            this.minId = id;
        }

        RecordSet result = null;
        String[] row = null;

        {
            // Once a conversation with the same title is found, the row is appended and the scan
            // ends. A fresh RecordSet is built below only when no title matched.
            for (int i = 0; i < this.conversations.size(); ++i) {
                RecordSet conversation;
                boolean sameTitle;
                scan:
                {
                    sameTitle = false;
                    conversation = (RecordSet) this.conversations.elementAt(i);
                    boolean duplicate = false;
                    if (fields[2].equals(conversation.title)) {
                        sameTitle = true;

                        for (int j = 0; j < conversation.rows.size(); ++j) {
                            row = (String[]) conversation.rows.elementAt(j);
                            if (fields[1].equals(row[0])) {
                                duplicate = true;
                                break;
                            }
                        }
                    }

                    if (sameTitle) {
                        if (duplicate) {
                            return null;
                        }

                        row = new String[3];
                        row[0] = fields[1];
                        row[1] = fields[5];
                        row[2] = fields[6];
                        conversation.rows.addElement(row);
                        if ("1".equals(fields[6])) {
                            ++conversation.level;
                            ++this.unreadCount;
                        }

                        result = conversation;
                        break scan;
                    }
                }

                if (sameTitle) {
                    break;
                }
            }

            if (result == null) {
                result = new RecordSet();
                result.title = fields[2];
                result.rows = new Vector();
                // Author and message come from the first message only; later messages do not
                // change them.
                result.author = fields[3];
                result.message = fields[4];
                row = new String[3];
                row[0] = fields[1];
                row[1] = fields[5];
                row[2] = fields[6];
                result.rows.addElement(row);
                this.conversations.addElement(result);                
                // Eviction runs before the new conversation's level is set, so only the evicted
                // conversation's unread count is subtracted.
                if (this.conversations.size() >= this.maxEntries) {
                    RecordSet oldest = (RecordSet) this.conversations.elementAt(0);
                    this.unreadCount -= oldest.level;
                    deleteConversation(oldest);
                    this.conversations.removeElementAt(0);
                }

                if ("1".equals(fields[6])) {
                    result.level = 1;
                    ++this.unreadCount;
                }
            }

            return result;
        }
    }

    /**
     * Opens or creates the store and parses each record, keeping its record id, while widening the
     * maxId/minId range. On an error the stack trace is printed and the conversations read so far
     * are kept.
     */
    private void loadConversations() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        this.conversations = new Vector();
        try {
            store = MultiME.openRecordStore("ndshx2", true, "fl");
            enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(recordId);
                RecordSet conversation = new RecordSet();
                conversation.parse(record, recordId);
                if (this.maxId < conversation.maxValue) {
                    this.maxId = conversation.maxValue;
                }
                if (this.minId > conversation.minValue) {
                    this.minId = conversation.minValue;
                }
                this.conversations.addElement(conversation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

            if (enumeration != null) {
                try {
                    enumeration.destroy();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * A loaded conversation already has a record id in version and is overwritten. Otherwise it is
     * added and the new id is remembered. A null argument deletes and recreates the store, then
     * re-adds every conversation, giving each a new record id. Returns false on any exception.
     */
    private boolean saveConversation(RecordSet conversation) {
        RecordStore store = null;
        try {
            if (conversation != null) {
                store = MultiME.openRecordStore("ndshx2", true, "fl");
				// Warns when fewer than 2048 bytes remain, but still tries the write.
				if (store.getSizeAvailable() < 2*1024) {
					GameCanvas2.messages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
				}
                byte[] data = conversation.serialize();
                if (conversation.loaded) {
                    store.setRecord(conversation.version, data, 0, data.length);
                } else {
                    conversation.version = store.addRecord(data, 0, data.length);
                }
                conversation.loaded = true;
            } else {
                MultiME.deleteRecordStore("ndshx2", "fl");
                store = MultiME.openRecordStore("ndshx2", true, "fl");

                for (int i = 0; i < this.conversations.size(); ++i) {
                    conversation = (RecordSet) this.conversations.elementAt(i);
                    byte[] data = conversation.serialize();
                    conversation.version = store.addRecord(data, 0, data.length);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RecordStoreFullException) {
                GameCanvas2.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }

            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }
        return true;
    }

    /**
     * A null argument deletes the whole store. A conversation that was never stored has no record,
     * so nothing is touched and true is returned.
     */
    private static boolean deleteConversation(RecordSet conversation) {
        RecordStore store = null;
        try {
            if (conversation == null) {
                MultiME.deleteRecordStore("ndshx2", "fl");
            } else if (conversation.loaded) {
                store = MultiME.openRecordStore("ndshx2", true, "fl");
                store.deleteRecord(conversation.version);
                store.closeRecordStore();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }
    }

    public void draw(Graphics g) {
    }
    public static void staticSuperCleaningRoutine(){}

    /**
     * Repeats the static initializer's registration under "fl".
     */
    public static void staticClinitSuperClone() 
   {
       multime.MultiME.classLoaded("fl");
   }
}
