/*
 * Keeps a list of private-message conversations, one ScoreBoard2 per sender, and stores each one
 * as a record in the "ndshx2" record store. The constructor loads the saved conversations.
 * receiveMessage parses each incoming "(im:" message and passes it to findOrCreateConversation,
 * then saveRecord writes the changed conversation back. handleCommand runs a text-command UI:
 * buildMenu and openNextChat show the conversation menu, collectMessages shows one conversation,
 * and replies are appended to it. The shared state is the conversations vector, unreadCount (the
 * sum of every conversation's rank), the min and max ids, and state: 1 while the menu is shown, 2
 * while one conversation is shown, 3 after a reply prompt is queued, and 0 otherwise.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public final class ChatManager2
        implements RenderHook {
    /**
     * Panel that shows one conversation's messages; it is created by the "look" command and
     * removed by openNextChat and closeChats.
     */
    private MenuList4 lookPanel;
    /**
     * Conversation menu panel built from buildMenu's script; openNextChat replaces it each time so
     * only one copy stays in the layers.
     */
    private MenuList4 chatPanel;
    /**
     * Conversation being viewed, set by collectMessages and cleared by buildMenu; replies typed by
     * the user are appended to its rows.
     */
    public ScoreBoard2 currentConversation;
    public Vector conversations;
    /**
     * Kept equal to the sum of rank over conversations: buildMenu recomputes it, and other methods
     * adjust it by each message or conversation they add or remove.
     */
    public int unreadCount;
    /**
     * Set by buildMenu to the name of the last conversation, in list order, that has unread
     * messages.
     */
    public String lastFriend;
    /**
     * Lowest id seen; only negative ids lower it, and each local reply decrements it first, so
     * replies get fresh ids below every stored one (from 0, the first reply gets -1).
     */
    public long minId;
    public long maxId;
    public byte state;
    /**
     * When adding a new conversation brings the list size to this value, index 0 is evicted, so at
     * most 21 conversations remain after any add.
     */
    public int maxConversations = 22;
    /**
     * When true, leaving a conversation view only goes idle instead of reopening the menu.
     */
    public boolean keepOpen;

    static {
        MultiME.classLoaded("mr");
    }

    public ChatManager2() {
        // loadRecords assigns a new vector before it reads anything, so conversations is non-null
        // after construction even if the store cannot be read.
        loadRecords();
    }

    public final void render(Graphics graphics) {
    }

    public final int mapIndex(int paramInt) {
        return 0;
    }

    public final int[] transformArray(int[] paramArray) {
        return null;
    }

    public final byte encodeList(Vector paramVector) {
        return 0;
    }

    /**
     * Dispatches on the command prefix and returns 1 when the command is handled, or 0 so the
     * caller can route it elsewhere.
     */
    public final byte handleCommand(String paramString) {
        int j;
        if (paramString.startsWith("<imshow")) {
            GameCore.uiLayer.mode = 2;
            // Mode 2 holds only if a menu could be built; with no conversations the UI mode goes
            // back to 0.
            if (!openNextChat()) {
                GameCore.uiLayer.mode = 0;
            }
            GameCore.noticeTimer = -1;
            return 1;
        }
        if (paramString.startsWith("<imold")) {
            return receiveMessage(paramString, false);
        }
        if (paramString.startsWith("<imAcc ")) {
            // Menu picks arrive as "<imAcc NAME ACTION": for "<imAcc bob look", j = 10, the name
            // is the text from index 7 to 10 ("bob") and the action starts at 11. Fixed items such
            // as "[ flist]" leave the name empty because j is 7.
            if ((j = paramString.indexOf(" ", 7)) < 0) {
                this.state = 0;
                GameCore.uiLayer.mode = 0;
                return 1;
            }
            if (paramString.startsWith("look", j + 1)) {
                this.lookPanel = new MenuList4(7);
                this.lookPanel.state = -1;
                this.state = 2;
                // collectMessages also marks the conversation read and makes it
                // currentConversation, which later replies and live message display rely on.
                String str = collectMessages(paramString.substring(7, j));
                GameCore.uiLayer.showPanel(this.lookPanel, str, true);
            } else if (paramString.startsWith("info", j + 1)) {
                // The info, photo and fnd actions are forwarded to the server with the leading '<'
                // removed.
                GameCore.sendCommand("~\u0016xx" + paramString.substring(1));
            } else if (paramString.startsWith("photo", j + 1)) {
                GameCore.sendCommand("~\u0016xx" + paramString.substring(1));
            } else if (paramString.startsWith("fnd", j + 1)) {
                GameCore.sendCommand("~\u0016xx" + paramString.substring(1));
            } else if (paramString.startsWith("dsel", j + 1)) {
                // The name runs from index 7 to the last space, so for "<imAcc bob dsel" it is
                // "bob"; only the first conversation with that name is removed.
                String str = paramString.substring(7, paramString.lastIndexOf(32));
                for (int i = 0; i < this.conversations.size(); ++i) {
                    ScoreBoard2 localScoreBoard2 = (ScoreBoard2) this.conversations.elementAt(i);
                    if (!str.equals(localScoreBoard2.name)) continue;
                    // The conversation's unread rank is subtracted before its record is deleted;
                    // the menu is then rebuilt, which shows the no-messages notice if the list is
                    // now empty.
                    this.unreadCount -= localScoreBoard2.rank;
                    deleteRecord6(localScoreBoard2);
                    this.conversations.removeElement(localScoreBoard2);
                    openNextChat();
                    break;
                }
            } else if (paramString.startsWith("dall", j + 1)) {
                // The confirmation dialog answers with "<imSure" followed by 1 (delete) or 0
                // (cancel), which the next branch reads at index 7.
                GameCore.pendingMessages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>你确实要删除\u001b1全部\u001ba的信息吗？");
            } else if (paramString.startsWith("flist", j + 1)) {
                this.state = 0;
                GameCore.sendCommand("\u001cxy_flist");
            }
            return 1;
        }
        if (paramString.startsWith("<imSure")) {
            if (paramString.charAt(7) == '1') {
                // A null argument deletes the whole record store, so the in-memory list and
                // counters are cleared to match it.
                deleteRecord6(null);
                this.conversations.removeAllElements();
                GameCore.uiLayer.mode = 0;
                this.state = 0;
                this.unreadCount = 0;
            } else {
                openNextChat();
            }
            return 1;
        }
        if (paramString.startsWith("<imMsg ")) {
            // The last character is the choice from collectMessages' dialog, '1' to reply and '0'
            // to go back, and the name sits between index 7 and that character: "<imMsg bob1"
            // gives "bob".
            if (paramString.charAt(paramString.length() - 1) == '0') {
                if (this.keepOpen) {
                    this.state = 0;
                } else {
                    openNextChat();
                }
            } else {
                String str1 = paramString.substring(7, paramString.length() - 1);
                // The input prompt returns its text as "<im bob say TEXT", which the "<im " branch
                // below handles.
                String str2 = "<input(%)(64)(x:\u001b<im ".concat(String.valueOf(str1)).concat(" say )>你要说什么？(空输入返回)");
                GameCore.pendingMessages.addElement(str2);
                this.state = 3;
            }
            return 1;
        }
        if (paramString.startsWith("<im ")) {
            // Text is present only when j < length - 5: "<im bob say hi" has j = 7 and length 14,
            // so 7 < 9 and it is sent; "<im bob say " has length 12, so 7 < 7 fails and the view
            // is just restored.
            if ((j = paramString.indexOf(" say ")) > 0) {
                if (j < paramString.length() - 5) {
                    GameCore.sendCommand("\u0016xx".concat(String.valueOf(paramString.substring(1))));
                    // The reply is stored locally with a new negative id and unread flag "0", then
                    // the conversation is saved and the reply is shown in the view.
                    --this.minId;
                    String[] arrayOfString1 = new String[3];
                    arrayOfString1[0] = ("" + this.minId);
                    arrayOfString1[1] = ("你回复道：" + paramString.substring(j + 5));
                    arrayOfString1[2] = "0";
                    this.currentConversation.rows.addElement(arrayOfString1);
                    saveRecord(this.currentConversation);
                    GameCore.uiLayer.showPanel(this.lookPanel, "<qmsg>" + arrayOfString1[1], true);
                } else {
                    // With no view panel there is nothing to restore, so the method returns
                    // without changing state.
                    if (this.lookPanel == null) {
                        return 1;
                    }
                    if (!GameCore.uiLayer.layers.contains(this.lookPanel)) {
                        GameCore.uiLayer.layers.addElement(this.lookPanel);
                    }
                }
                this.state = 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Removes any view panel and rebuilds the menu from the current list; when the list is empty
     * it goes idle, queues a notice and returns false.
     */
    public final boolean openNextChat() {
        String str;
        if (this.lookPanel != null) {
            GameCore.uiLayer.layers.removeElement(this.lookPanel);
            this.lookPanel = null;
        }
        if ((str = buildMenu()) != null) {
            this.state = 1;
            if (this.chatPanel != null) {
                GameCore.uiLayer.layers.removeElement(this.chatPanel);
            }
            // The menu is placed with 15-pixel side margins, 5 from the top and 40 from the bottom
            // of the screen.
            this.chatPanel = GameCore.uiLayer.showScript(str, true);
            this.chatPanel.left = 15;
            this.chatPanel.startY = 5;
            this.chatPanel.width = GameCore.screenWidth - 30;
            this.chatPanel.bottomY = GameCore.screenHeight - 40;
            this.chatPanel.style = 2;
            return true;
        }
        GameCore.uiLayer.mode = 0;
        this.state = 0;
        GameCore.pendingMessages.addElement("<smg>{warn}目前没有私聊消息。");
        return false;
    }

    /**
     * Removes both panels, if present, and goes idle; the fields keep their panel references.
     */
    public final void closeChats() {
        if (this.chatPanel != null) {
            GameCore.uiLayer.layers.removeElement(this.chatPanel);
        }
        if (this.lookPanel != null) {
            GameCore.uiLayer.layers.removeElement(this.lookPanel);
        }
        this.state = 0;
    }

    /**
     * Fills slots 1 to 6 (slot 0 unused) in the layout findOrCreateConversation reads: id, sender,
     * label, tag, text and the unread flag "1" or "0".
     */
    public final byte receiveMessage(String paramString, boolean paramBoolean) {
        String[] arrayOfString = new String[7];
        // header "(im:" id, sender, label and tag separated by \u001d, closed by ")"; text follows ">"
        int start = paramString.indexOf("(im:");
        int end = paramString.indexOf("\u001d", start);
        arrayOfString[1] = paramString.substring(start + 4, end);
        start = end + 1;
        end = paramString.indexOf("\u001d", start);
        arrayOfString[2] = paramString.substring(start, end);
        start = end + 1;
        end = paramString.indexOf("\u001d", start);
        arrayOfString[3] = paramString.substring(start, end);
        start = end + 1;
        end = paramString.indexOf(")", start);
        arrayOfString[4] = paramString.substring(start, end);
        // The message text is everything after the first '>' that follows the closing parenthesis
        // of the header.
        arrayOfString[5] = paramString.substring(paramString.indexOf(">", end + 1) + 1);
        // A message counts as already read when the user is viewing that sender's conversation; a
        // true flag forces it read and also stops it from being shown live.
        int j = (this.state == 2) && (arrayOfString[2].equals(this.currentConversation.name)) ? 1 : 0;
        arrayOfString[6] = (j != 0 ? "0" : "1");
        if (paramBoolean) {
            j = 0;
            arrayOfString[6] = "0";
        }
        ScoreBoard2 localScoreBoard2;
        // A null result means this sender already has a row with that id, so nothing is saved.
        if ((localScoreBoard2 = findOrCreateConversation(arrayOfString)) != null) {
            saveRecord(localScoreBoard2);
        }
        // With the menu open it is rebuilt to show the new counts; otherwise a message for the
        // conversation being viewed is appended to the view panel.
        if (this.state == 1) {
            openNextChat();
        } else if (j != 0) {
            GameCore.uiLayer.showPanel(this.lookPanel, "<qmsg>" + arrayOfString[5], true);
        }
        return 1;
    }

    /**
     * Returns null for an empty list; otherwise it clears currentConversation and recomputes
     * unreadCount while building one item per conversation. For example, bob with rank 2, label L,
     * tag T and 3 rows gives "|[bob]{nb} L[T](3)" followed by the end marker.
     */
    public final String buildMenu() {
        if (this.conversations.size() == 0) {
            return null;
        }
        this.currentConversation = null;
        this.unreadCount = 0;
        StringBuffer localStringBuffer = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
        Object localObject = null;
        for (int i = 0; i < this.conversations.size(); ++i) {
            localObject = (ScoreBoard2) this.conversations.elementAt(i);
            this.unreadCount += ((ScoreBoard2) localObject).rank;
            localStringBuffer.append("|[");
            localStringBuffer.append(((ScoreBoard2) localObject).name);
            localStringBuffer.append("]");
            if (((ScoreBoard2) localObject).rank > 0) {
                localStringBuffer.append("{nb} ");
                this.lastFriend = ((ScoreBoard2) localObject).name;
            } else {
                localStringBuffer.append("{b} ");
            }
            localStringBuffer.append(((ScoreBoard2) localObject).label);
            localStringBuffer.append("[");
            localStringBuffer.append(((ScoreBoard2) localObject).tag);
            localStringBuffer.append("](");
            localStringBuffer.append(((ScoreBoard2) localObject).rows.size());
            localStringBuffer.append(")");
            localStringBuffer.append("\u0018z");
        }
        return localStringBuffer.toString();
    }

    /**
     * Builds the view script from each row's text in order, marks every row read in memory and
     * zeroes the rank, saving only if the rank was positive. With no matching name it returns just
     * the header and leaves currentConversation unchanged.
     */
    private String collectMessages(String paramString) {
        StringBuffer localStringBuffer = new StringBuffer("<qmsg(x:\u001b<imMsg ".concat(String.valueOf(paramString)).concat(")(c:[1]回复|[0]返回)>"));
        ScoreBoard2 localScoreBoard2 = null;
        for (int i = 0; i < this.conversations.size(); ++i) {
            localScoreBoard2 = (ScoreBoard2) this.conversations.elementAt(i);
            if (!paramString.equals(localScoreBoard2.name)) continue;
            for (int j = 0; j < localScoreBoard2.rows.size(); ++j) {
                String[] arrayOfString = (String[]) localScoreBoard2.rows.elementAt(j);
                localStringBuffer.append(arrayOfString[1]);
                localStringBuffer.append("\u001a");
                if ("1".equals(arrayOfString[2])) {
                    arrayOfString[2] = "0";
                }
            }
            this.unreadCount -= localScoreBoard2.rank;
            if (localScoreBoard2.rank > 0) {
                localScoreBoard2.rank = 0;
                saveRecord(localScoreBoard2);
            }
            this.currentConversation = localScoreBoard2;
            break;
        }
        return localStringBuffer.toString();
    }

    /**
     * Reads slots 1 to 6 as filled by receiveMessage. The id is parsed with Long.parseLong, so a
     * non-numeric id throws NumberFormatException before the list is touched.
     */
    private ScoreBoard2 findOrCreateConversation(String[] paramArrayOfString) {
        if (this.conversations == null) {
            this.conversations = new Vector();
        }
        long l = -1L;
        l = Long.parseLong(paramArrayOfString[1]);
        if (l > this.maxId) {
            this.maxId = l;
        }
        if ((l < 0L) && (this.minId > l)) {
            this.minId = l;
        }
        Object localObject = null;
        String[] arrayOfString = null;
        for (int i = 0; i < this.conversations.size(); ++i) {
            localObject = (ScoreBoard2) this.conversations.elementAt(i);
            boolean duplicate = false;
            boolean sameSender = false;
            // Duplicate ids are checked only against rows of a conversation with the same sender
            // name.
            if (paramArrayOfString[2].equals(((ScoreBoard2) localObject).name)) {
                sameSender = true;
                for (int k = 0; k < ((ScoreBoard2) localObject).rows.size(); ++k) {
                    arrayOfString = (String[]) ((ScoreBoard2) localObject).rows.elementAt(k);
                    if (paramArrayOfString[1].equals(arrayOfString[0])) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (sameSender) {
                // message already stored
                if (duplicate) {
                    return null;
                }
                // Rows are {id, text, unread flag}, the same layout that replies in handleCommand
                // use and that collectMessages reads.
                arrayOfString = new String[3];
                arrayOfString[0] = paramArrayOfString[1];
                arrayOfString[1] = paramArrayOfString[5];
                arrayOfString[2] = paramArrayOfString[6];
                ((ScoreBoard2) localObject).rows.addElement(arrayOfString);
                // Only an unread message raises the conversation's rank and the global
                // unreadCount.
                if ("1".equals(paramArrayOfString[6])) {
                    ++((ScoreBoard2) localObject).rank;
                    ++this.unreadCount;
                }
                return (ScoreBoard2) localObject;
            }
        }
        // New conversations are appended, so index 0 holds the earliest one added or loaded.
        localObject = new ScoreBoard2();
        ((ScoreBoard2) localObject).name = paramArrayOfString[2];
        ((ScoreBoard2) localObject).rows = new Vector();
        ((ScoreBoard2) localObject).label = paramArrayOfString[3];
        ((ScoreBoard2) localObject).tag = paramArrayOfString[4];
        arrayOfString = new String[3];
        arrayOfString[0] = paramArrayOfString[1];
        arrayOfString[1] = paramArrayOfString[5];
        arrayOfString[2] = paramArrayOfString[6];
        ((ScoreBoard2) localObject).rows.addElement(arrayOfString);
        this.conversations.addElement(localObject);
        // The oldest conversation's unread count is subtracted and its record deleted before it is
        // removed; a new conversation cannot be evicted here because it is at the end of the list.
        if (this.conversations.size() >= this.maxConversations) {
            ScoreBoard2 oldest = (ScoreBoard2) this.conversations.elementAt(0);
            this.unreadCount -= oldest.rank;
            deleteRecord6(oldest);
            this.conversations.removeElementAt(0);
        }
        // The rank is set after eviction, so it is added to unreadCount only for the conversation
        // that is kept.
        if ("1".equals(paramArrayOfString[6])) {
            ((ScoreBoard2) localObject).rank = 1;
            ++this.unreadCount;
        }
        return (ScoreBoard2) localObject;
    }

    /**
     * Each record is rebuilt with ScoreBoard2.load using its record id, and maxId and minId are
     * widened from each entry's maxScore and minScore. On an exception the trace is printed and
     * the conversations read so far are kept.
     */
    private void loadRecords() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        this.conversations = new Vector();
        try {
            recordStore = MultiME.openRecordStore("ndshx2", true, "mr");
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                int i = recordEnumeration.nextRecordId();
                byte[] arrayOfByte = recordStore.getRecord(i);
                ScoreBoard2 localScoreBoard2;
                (localScoreBoard2 = new ScoreBoard2()).load(arrayOfByte, i);
                if (this.maxId < localScoreBoard2.maxScore) {
                    this.maxId = localScoreBoard2.maxScore;
                }
                if (this.minId > localScoreBoard2.minScore) {
                    this.minId = localScoreBoard2.minScore;
                }
                this.conversations.addElement(localScoreBoard2);
            }
        } catch (Exception localException1) {
            Exception localException;
            (localException = localException1).printStackTrace();
        } finally {
            // The store is closed before the enumeration is destroyed; failures in either step are
            // ignored.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception localException2) {
                }
            }
            if (recordEnumeration != null) {
                try {
                    recordEnumeration.destroy();
                } catch (Exception localException3) {
                }
            }
        }
    }

    /**
     * For one conversation it updates the existing record when loaded2 is set, or otherwise adds a
     * record and keeps its new id. loaded2 is then set so later saves update in place. With null
     * it deletes the store and re-adds every conversation, reassigning the indexes.
     */
    private boolean saveRecord(ScoreBoard2 paramScoreBoard2) {
        RecordStore recordStore = null;
        try {
            if (paramScoreBoard2 != null) {
                recordStore = MultiME.openRecordStore("ndshx2", true, "mr");
                // Fewer than 2048 free bytes only queues a warning; the write is still attempted.
                if (recordStore.getSizeAvailable() < 2048) {
                    GameCore.pendingMessages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }
                byte[] arrayOfByte = paramScoreBoard2.toBytes();
                if (paramScoreBoard2.loaded2) {
                    recordStore.setRecord(paramScoreBoard2.index, arrayOfByte, 0, arrayOfByte.length);
                } else {
                    paramScoreBoard2.index = recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
                }
                paramScoreBoard2.loaded2 = true;
            } else {
                // rewrite the whole store from the in-memory list
                MultiME.deleteRecordStore("ndshx2", "mr");
                recordStore = MultiME.openRecordStore("ndshx2", true, "mr");
                for (int i = 0; i < this.conversations.size(); ++i) {
                    paramScoreBoard2 = (ScoreBoard2) this.conversations.elementAt(i);
                    byte[] arrayOfByte = paramScoreBoard2.toBytes();
                    paramScoreBoard2.index = recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
                }
            }
        } catch (Exception localException) {
            // Any failure returns false; only a full store also queues a notice for the user.
            localException.printStackTrace();
            if (localException instanceof RecordStoreFullException) {
                GameCore.pendingMessages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
            boolean bool1 = false;
            return bool1;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception localException1) {
                }
            }
        }
        return true;
    }

    /**
     * Null deletes the whole store; otherwise only a conversation with loaded2 set has a record to
     * delete, and one that was never saved is skipped. Returns false only on an exception.
     */
    private static boolean deleteRecord6(ScoreBoard2 paramScoreBoard2) {
        RecordStore recordStore = null;
        try {
            if (paramScoreBoard2 == null) {
                MultiME.deleteRecordStore("ndshx2", "mr");
            } else if (paramScoreBoard2.loaded2) {
                recordStore = MultiME.openRecordStore("ndshx2", true, "mr");
                recordStore.deleteRecord(paramScoreBoard2.index);
                recordStore.closeRecordStore();
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            boolean bool1 = false;
            return bool1;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception localException1) {
                }
            }
        }
        return true;
    }


    /**
     * Repeats the static initializer's registration under the same "mr" tag.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("mr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
