/*
 * Keeps a private-message inbox of conversations grouped by sender, stores each conversation as
 * one record in the "ndshx2" record store, and turns them into menu and message markup for the
 * game view. handleCommand is the entry point for every "<im..." command string. Incoming messages
 * go through receiveMessage and addMessage, which drop repeated message ids, count unread entries
 * and save the changed conversation. The list built by buildConversationMenu and the per-sender
 * view built by buildConversationView send their choices back as further commands, moving state
 * between list (1), view (2) and reply input (3). unreadTotal, latestId and nextOutgoingId are
 * shared counters that loading, receiving, sending and deleting keep in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public final class MessageInbox implements Renderer {

    /**
     * Sum of the per-conversation unread counts held in RankData.version. buildConversationMenu
     * recomputes it from scratch; the other paths adjust it by deltas.
     */
    public int unreadTotal;

    /**
     * When adding a new sender brings the list to this size, the oldest conversation is dropped,
     * so with 22 at most 21 remain.
     */
    public int maxConversations = 22;

    public Vector conversations;// 私聊记录

    public RankData currentConversation;// 当前对话人

    public byte state;// 0:关闭 1:对话人菜单 2:对话内容 3:输入回复

    /**
     * Name of the last conversation, in list order, that still has unread messages; it is set
     * while the menu is built.
     */
    public String lastSender;

    /**
     * When true, backing out of a conversation view closes the inbox instead of reopening the list
     * menu.
     */
    public boolean answerMode;

    public long latestId;// 已接收的消息最大id

    /**
     * Starts at 0, so the first reply sent gets -1. Loading and receiving only ever lower it.
     */
    public long nextOutgoingId;// 下一条发出消息的id(负值)

    private MenuPanel conversationWindow;// 对话人列表菜单窗口

    private MenuPanel currentWindow;// 当前对话窗口

    public MessageInbox() {
        // Conversations are restored from the record store before any command arrives, which also
        // seeds latestId and nextOutgoingId.
        loadRecords();
    }

    /**
     * Returns 1 when the command belongs to the inbox, even if it changes nothing, and 0 so that
     * other handlers can try it.
     */
    public final byte handleCommand(String s) {
        int i;
        if (s.startsWith("<imshow")) {
            // Screen mode 2 is set first and then undone if there is no conversation to list.
            GameCanvas.gameView.screenMode = 2;
            if (!openFirstConversation()) {
                GameCanvas.gameView.screenMode = 0;
            }
            GameCanvas.messageTimer = -1;
            return 1;
        }
        String as[];
        if (s.startsWith("<imold")) {
            return receiveMessage(s, false);
        }
        if (s.startsWith("<imAcc ")) {
            // Expects "<imAcc NAME ACTION". For "<imAcc Bob look" the first space after index 7 is
            // at 10, so the name is "Bob" and the action is matched at 11. A command with no
            // further space closes the inbox.
            if ((i = s.indexOf(" ", 7)) < 0) {
                state = 0;
                GameCanvas.gameView.screenMode = 0;
                return 1;
            }
            if (s.startsWith("look", i + 1)) {
                // A fresh view window is made for each look, and state 2 marks the view as open.
                currentWindow = new MenuPanel(7);
                currentWindow.state = -1;
                state = 2;
                s = buildConversationView(s.substring(7, i));
                GameCanvas.gameView.showWindow(currentWindow, s, true);
            } else
                if (s.startsWith("info", i + 1)) {
                    // Profile, album and add-friend actions go to the server as the command
                    // without its leading '<', behind the prefix built here.
                    GameCanvas.sendCommand((new StringBuffer()).append("~\026").append("xx").append(s.substring(1)).toString());
                } else
                    if (s.startsWith("photo", i + 1)) {
                        GameCanvas.sendCommand((new StringBuffer()).append("~\026").append("xx").append(s.substring(1)).toString());
                    } else
                        if (s.startsWith("fnd", i + 1)) {
                            GameCanvas.sendCommand((new StringBuffer()).append("~\026").append("xx").append(s.substring(1)).toString());
                        } else
                            if (s.startsWith("dsel", i + 1)) {
                                // Unlike look, the name here runs up to the last space, so "<imAcc
                                // Bob dsel" yields "Bob". The sender's unread count comes off the
                                // total before its record and entry are removed.
                                s = s.substring(7, s.lastIndexOf(32));
                                for (i = 0; i < conversations.size(); i++) {
                                    RankData cc1 = (RankData)conversations.elementAt(i);
                                    if (s.equals(cc1.name)) {
                                        unreadTotal -= cc1.version;
                                        deleteRecord2(cc1);
                                        conversations.removeElement(cc1);
                                        openFirstConversation();
                                        break;
                                    }
                                }

                            } else
                                if (s.startsWith("dall", i + 1)) {
                                    // Deleting everything needs confirmation; the dialog answers
                                    // with "<imSure" followed by 1 or 0.
                                    GameCanvas.messages.addElement("<pmg(x:\033<imSure)(g:X)(c:[1]{ok}\u786E\u5B9A|[0]{del}\u53D6\u6D88)>\u4F60\u786E\u5B9E\u8981\u5220\u9664\0331\u5168\u90E8\033a\u7684\u4FE1\u606F\u5417\uFF1F");
                                } else
                                    if (s.startsWith("flist", i + 1)) {
                                        state = 0;
                                        GameCanvas.sendCommand("\034xy_flist");
                                    }
            return 1;
        }
        if (s.startsWith("<imSure")) {
            // Character 7 is the digit right after "<imSure". A 1 wipes the whole store and resets
            // every counter; anything else returns to the list.
            if (s.charAt(7) == '1') {
                deleteRecord2(null);
                conversations.removeAllElements();
                GameCanvas.gameView.screenMode = 0;
                state = 0;
                unreadTotal = 0;
            } else {
                openFirstConversation();
            }
            return 1;
        }
        if (s.startsWith("<imMsg ")) {

            // The view's reply and back choices append 1 or 0 to "<imMsg NAME", and 0 means back.
            if (s.charAt(s.length() - 1) == '0') {
                if (answerMode) {
                    state = 0;
                } else {
                    openFirstConversation();
                }
            } else {
                // Strips the prefix and the trailing digit to get the sender name, then asks for
                // input whose result comes back as "<im NAME say TEXT".
                s = s.substring(7, s.length() - 1);
                s = (new StringBuffer()).append("<input(%)(64)(x:\033<im ").append(s).append(" say )>\u4F60\u8981\u8BF4\u4EC0\u4E48\uFF1F(\u7A7A\u8F93\u5165\u8FD4\u56DE)").toString();
                GameCanvas.messages.addElement(s);
                state = 3;
            }
            return 1;
        }
        if (s.startsWith("<im ")) {

            // For "<im Bob say hi", " say " is at 7 and the length is 14. Since 7 < 9, there is
            // text to send. Empty input makes the two numbers equal and only re-shows the view.
            i = s.indexOf(" say ");
            if (i > 0) {
                if (i < s.length() - 5) {
                    GameCanvas.sendCommand((new StringBuffer()).append("\026").append("xx").append(s.substring(1)).toString());
                    // Outgoing entries get ids below zero. The id is decremented before use and
                    // the entry is stored as already read in currentConversation, which the last
                    // look set.
                    nextOutgoingId--;
                    as = new String[3];
                    as[0] = (new StringBuffer()).append("").append(nextOutgoingId).toString();
                    as[1] = (new StringBuffer()).append("\u4F60\u56DE\u590D\u9053\uFF1A").append(s.substring(i + 5)).toString();
                    as[2] = "0";
                    currentConversation.entries.addElement(as);
                    saveRecord(currentConversation);
                    GameCanvas.gameView.showWindow(currentWindow, (new StringBuffer()).append("<qmsg>").append(as[1]).toString(), true);
                } else {

                    // Empty input with no view window open leaves state untouched.
                    if (currentWindow == null) {

                        return 1;
                    }
                    if (!GameCanvas.gameView.windows.contains(currentWindow)) {
                        GameCanvas.gameView.windows.addElement(currentWindow);
                    }
                }
                state = 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Closes any open view window, rebuilds the conversation list and replaces its window, and
     * moves to state 1. With no conversations it shows a notice, resets the screen and returns
     * false.
     */
    public final boolean openFirstConversation() {

        if (currentWindow != null) {
            GameCanvas.gameView.windows.removeElement(currentWindow);
            currentWindow = null;
        }
        String s;
        if ((s = buildConversationMenu()) != null) {
            state = 1;
            if (conversationWindow != null) {
                GameCanvas.gameView.windows.removeElement(conversationWindow);
            }
            conversationWindow = GameCanvas.gameView.openMenu(s, true);

            // Places the list with a 15-pixel margin on each side and 40 pixels free at the
            // bottom.
            conversationWindow.x = 15;
            conversationWindow.topY = 5;
            conversationWindow.width = GameCanvas.screenWidth - 30;
            conversationWindow.bottomY = GameCanvas.screenHeight - 40;
            conversationWindow.style = 2;
            return true;
        } else {
            GameCanvas.gameView.screenMode = 0;
            state = 0;

            GameCanvas.messages.addElement("<smg>{warn}\u76EE\u524D\u6CA1\u6709\u79C1\u804A\u6D88\u606F\u3002");
            return false;
        }
    }

    /**
     * The inbox draws nothing itself, and the remaining interface methods here return constant
     * values.
     */
    public final void render(Graphics graphics) {
    }

    public final int transform(int i) {
        return 0;
    }

    public final int[] transformAll(int ai[]) {
        return null;
    }

    public final byte encode(Vector vector) {
        return 0;
    }

    /**
     * Takes both inbox windows off the view and marks the inbox closed. The window references are
     * kept.
     */
    public final void closeWindows() {
        if (conversationWindow != null) {
            GameCanvas.gameView.windows.removeElement(conversationWindow);
        }
        if (currentWindow != null) {
            GameCanvas.gameView.windows.removeElement(currentWindow);
        }
        state = 0;
    }

    /**
     * Parses "...(im:ID<29>SENDER<29>LABEL<29>TEXT)...>BODY", where <29> is character 29, into
     * slots 1 to 5 of a seven-slot array; slot 0 stays unused. When flag is true the message is
     * filed as read and not shown live.
     */
    public final byte receiveMessage(String s, boolean flag) {
        boolean flag1;
        int j;
        int k;
        j = s.indexOf("(im:");
        k = s.indexOf(29, j);
        String[] as = new String[7];
        as[1] = s.substring(j + 4, k);
        j = k + 1;
        k = s.indexOf(29, j);
        as[2] = s.substring(j, k);
        j = k + 1;
        k = s.indexOf(29, j);
        as[3] = s.substring(j, k);
        j = k + 1;
        k = s.indexOf(")", j);
        as[4] = s.substring(j, k);
        // The body starts after the first '>' that follows the closing parenthesis.
        k = s.indexOf(">", k + 1);
        as[5] = s.substring(k + 1);

        // 正在查看该对话人的对话内容时, 新消息直接显示为已读
        flag1 = (state == 2) && as[2].equals(currentConversation.name);
        as[6] = flag1 ? "0" : "1";
        if (flag) {
            flag1 = false;
            as[6] = "0";
        }
        RankData correspondent;
        // addMessage returns null for an id already filed under that sender, and then nothing is
        // saved.
        if ((correspondent = addMessage(as)) != null) {
            saveRecord(correspondent);
        }
        // With the list open, the list is rebuilt so the new unread count shows. With that
        // sender's view open, the body is appended to the view.
        if (state == 1) {
            openFirstConversation();
        } else if (flag1) {
            GameCanvas.gameView.showWindow(currentWindow, (new StringBuffer()).append("<qmsg>").append(as[5]).toString(), true);
        }

        return 1;
    }

    /**
     * Files one parsed message as a {id, body, unread flag} entry. Returns the conversation that
     * changed, or null if the sender already has an entry with this id.
     */
    private RankData addMessage(String as[]) {
        if (conversations == null) {
            conversations = new Vector();
        }
        long l;
        // latestId tracks the largest id seen and nextOutgoingId the smallest negative one, so
        // locally numbered replies keep counting down past any stored ones.
        if ((l = Long.parseLong(as[1])) > latestId) {
            latestId = l;
        }
        if (l < 0L && nextOutgoingId > l) {
            nextOutgoingId = l;
        }
        RankData cc = null;
        int i = 0;
        // Senders are matched by exact name, and the method returns at the first match.
        while (i < conversations.size()) {
            cc = (RankData)conversations.elementAt(i);
            boolean flag = false;
            boolean flag1 = false;
            if (as[2].equals(cc.name)) {
                flag1 = true;
                for (int j = 0; j < cc.entries.size(); j++) {
                    String as1[] = (String[])(String[])cc.entries.elementAt(j);
                    if (as[1].equals(as1[0])) {
                        flag = true;
                        break;
                    }
                }

            }
            if (flag1) {
                if (!flag) {
                    String as2[] = new String[3];
                    as2[0] = as[1];
                    as2[1] = as[5];
                    as2[2] = as[6];
                    cc.entries.addElement(as2);
                    if ("1".equals(as[6])) {
                        cc.version++;
                        unreadTotal++;
                    }
                    return cc;
                } else {
                    return null;
                }
            }
            i++;
        }
        // A new sender starts a conversation whose label and text come from the message header.
        cc = new RankData();
        cc.name = as[2];
        cc.entries = new Vector();
        cc.label = as[3];
        cc.text = as[4];
        String as3[] = new String[3];
        as3[0] = as[1];
        as3[1] = as[5];
        as3[2] = as[6];
        cc.entries.addElement(as3);
        conversations.addElement(cc);
        // Eviction runs after appending, so with 22 allowed, adding a 22nd sender removes index 0,
        // the conversation added or loaded earliest, and leaves 21. Its unread count comes off the
        // total first.
        if (conversations.size() >= maxConversations) {
            RankData oldest = (RankData) conversations.elementAt(0);
            unreadTotal -= oldest.version;
            deleteRecord2(oldest);
            conversations.removeElementAt(0);
        }
        // The new conversation's unread count is set only after eviction, so the total stays
        // consistent.
        if ("1".equals(as[6])) {
            cc.version = 1;
            unreadTotal++;
        }
        return cc;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bv");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("bv");
    }

    /**
     * Rebuilds conversations from every record, passing each record id to parse. The stored
     * maximum and minimum ids seed latestId and nextOutgoingId. An exception stops loading but
     * keeps the conversations read so far.
     */
    private void loadRecords() {
        RecordStore recordstore;
        RecordEnumeration recordenumeration;
        byte abyte0[];
        recordstore = null;
        recordenumeration = null;

        conversations = new Vector();
        try {
            recordstore = MultiME.openRecordStore("ndshx2", true, "bv");
            for (recordenumeration = recordstore.enumerateRecords(null, null, false); recordenumeration.hasNextElement();) {
                int i = recordenumeration.nextRecordId();
                abyte0 = recordstore.getRecord(i);
                RankData cc = new RankData();
                cc.parse(abyte0, i);

                if (latestId < cc.maxScore) {
                    latestId = cc.maxScore;
                }
                if (nextOutgoingId > cc.minScore) {
                    nextOutgoingId = cc.minScore;
                }
                conversations.addElement(cc);
            }

        } catch (Exception _ex) {
            _ex.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
            if (recordenumeration != null) {
                try {
                    recordenumeration.destroy();
                } catch (Exception _ex) {
                }
            }
        }
    }

    /**
     * With a conversation, writes it over its own record if it was loaded or saved before;
     * otherwise it adds a record and keeps the new id in mode. With null, it deletes the store and
     * writes every conversation anew. Returns false on any exception and shows a storage-full
     * notice for RecordStoreFullException.
     */
    private boolean saveRecord(RankData cc) {
        RecordStore recordstore = null;
        RankData cc1;

        byte abyte0[];
        try {
            if (cc != null) {
                recordstore = MultiME.openRecordStore("ndshx2", true, "bv");
                // Under 2048 free bytes the user is warned, but the write still goes ahead.
                if (recordstore.getSizeAvailable() < 2048) {

                    GameCanvas.messages.addElement("<pmg(g:X)>\u60A8\u7684\u5B58\u50A8\u7A7A\u95F4\u592A\u5C0F\uFF0C\u8BF7\u9A6C\u4E0A\u5220\u9664\u65E0\u7528\u4FE1\u606F\uFF0C\u5426\u5219\u5C06\u4E22\u5931\u6700\u65B0\u53D1\u9001\u7ED9\u60A8\u7684\u4FE1\u606F");
                }
                abyte0 = cc.serialize();
                if (cc.loaded) {
                    recordstore.setRecord(cc.mode, abyte0, 0, abyte0.length);
                } else {
                    cc.mode = recordstore.addRecord(abyte0, 0, abyte0.length);
                }
                cc.loaded = true;
            } else {
                // 重建整个存储
                MultiME.deleteRecordStore("ndshx2", "bv");
                recordstore = MultiME.openRecordStore("ndshx2", true, "bv");
                for (int i = 0; i < conversations.size(); i++) {
                    cc1 = (RankData)conversations.elementAt(i);
                    abyte0 = cc1.serialize();
                    cc1.mode = recordstore.addRecord(abyte0, 0, abyte0.length);
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (exception instanceof RecordStoreFullException) {
                GameCanvas.messages.addElement("<pmg(g:X)>\u624B\u673A\u5B58\u50A8\u5DF2\u6EE1\u3002\u8BF7\u5220\u9664\u60A8\u7684\u90E8\u5206\u8BB0\u5F55\uFF0C\u4EE5\u4FBF\u7A7A\u51FA\u7A7A\u95F4\u3002");
            }
            return false;
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
        }

        return true;
    }

    /**
     * null deletes the whole store, and a conversation never written (loaded false) is skipped.
     * Returns false only if an exception was caught.
     */
    private static boolean deleteRecord2(RankData cc) {
        RecordStore recordstore = null;

        int i = 0;
        try {
            if (cc == null) {
                MultiME.deleteRecordStore("ndshx2", "bv");
            } else if (cc.loaded) {
                recordstore = MultiME.openRecordStore("ndshx2", true, "bv");
                recordstore.deleteRecord(cc.mode);
                recordstore.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            i = 1;
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
        }
        return i == 0;
    }

    /**
     * Builds the view markup: a header whose reply and back choices send "<imMsg NAME" plus 1 or
     * 0, then each entry body followed by character 26. Viewing marks every entry read, takes the
     * conversation's unread count off the total, and saves only if that count was non-zero. An
     * unknown name yields just the header and leaves currentConversation as it was.
     */
    private String buildConversationView(String name) {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuffer()).append("<qmsg(x:\033<imMsg ").append(name).append(")(c:[1]\u56DE\u590D|[0]\u8FD4\u56DE)>").toString());
        RankData cc1 = null;
        for (int j = 0; j < conversations.size(); j++) {
            cc1 = (RankData)conversations.elementAt(j);
            if (name.equals(cc1.name)) {
                for (int k = 0; k < cc1.entries.size(); k++) {
                    String as[] = (String[])(String[])cc1.entries.elementAt(k);
                    buffer.append(as[1]);
                    buffer.append("\032");
                    if ("1".equals(as[2])) {
                        as[2] = "0";
                    }
                }

                unreadTotal -= cc1.version;
                if (cc1.version > 0) {
                    cc1.version = 0;
                    saveRecord(cc1);
                }
                currentConversation = cc1;
                break;
            }
        }

        return buffer.toString();
    }

    /**
     * Returns null when there are no conversations. Otherwise it returns list markup: the fixed
     * actions and items, then one row per conversation with its name as the key, {nb} or {b} by
     * unread state, its label, [text] and (entry count). It also clears currentConversation and
     * recomputes unreadTotal.
     */
    public final String buildConversationMenu() {
        if (conversations.size() == 0) {
            return null;
        }
        currentConversation = null;
        unreadTotal = 0;
        StringBuffer buffer = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
        RankData cc1 = null;
        for (int j = 0; j < conversations.size(); j++) {
            cc1 = (RankData)conversations.elementAt(j);
            unreadTotal += cc1.version;
            buffer.append("|[");
            buffer.append(cc1.name);
            buffer.append("]");
            if (cc1.version > 0) {
                buffer.append("{nb} ");
                lastSender = cc1.name;
            } else {
                buffer.append("{b} ");
            }
            buffer.append(cc1.label);
            buffer.append("[");
            buffer.append(cc1.text);
            buffer.append("](");
            buffer.append(cc1.entries.size());
            buffer.append(")");
            buffer.append("\030z");
        }

        return buffer.toString();
    }
}
