/*
 * Keeps private-chat conversations, one RankingTable per sender name in entries, and persists each
 * one as a record in the "ndshx2" record store. handleCommand reads text commands: incoming
 * messages go through handleMessage, then addMessage (which drops duplicate ids and counts
 * unread), then saveEntry, and finally the list or the open conversation is refreshed.
 * showChatMenu builds the conversation list with buildMenu, and the "look" action opens one
 * conversation through collectMessages, which marks it read and sets currentEntry. The reply path
 * then appends to currentEntry, so a conversation must be opened first. unreadTotal is recomputed
 * in buildMenu and adjusted step by step everywhere else.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

/**
 * 手机消息/私聊管理器。
 * <p>
 * 管理私聊对话、最近私聊记录和未读消息。
 * 本地记录对话到记录。
 *
 */
public final class MessageManager2 implements Renderer4 {
    static {
        // Reports the class load under the same "om" key that every record-store call below
        // passes.
        MultiME.classLoaded("om");
    }

    /**
     * Conversation list panel; showChatMenu replaces it each time the list is rebuilt.
     */
    private MenuList5 menuPanel;
    /**
     * Single-conversation panel; showChatMenu sets it to null, and the empty-reply path returns
     * early when it is null.
     */
    private MenuList5 chatPanel;
    public String lastName;
    /**
     * Entries in creation order: addMessage appends new ones and evicts index 0, and incoming
     * messages never reorder them.
     */
    public Vector entries;
    /**
     * Sum of score over all entries, where score counts unread messages per entry.
     */
    public int unreadTotal;
    /**
     * maxId is the highest message id seen; minId is the lowest negative id, and each local reply
     * takes minId - 1 (0 gives -1, then -2, and so on).
     */
    public long maxId;
    public long minId;
    /**
     * The size check runs after appending, so the list never holds more than 21 entries: 21 plus
     * one new makes 22, which evicts one and leaves 21.
     */
    public int maxEntries = 22;
    /**
     * Set to 1 while the list is shown, 2 while a conversation is open, 3 while reply input is
     * pending, and 0 when idle.
     */
    public byte state;
    public RankingTable currentEntry;
    /**
     * When true, cancelling from a conversation returns to idle instead of reopening the list.
     */
    public boolean waiting;

    /**
     * loadEntries assigns a new Vector before reading, so entries is non-null even if loading
     * fails.
     */
    public MessageManager2() {
        loadEntries();
    }

    /**
     * These Renderer4 methods do nothing here and return fixed 0 or null results.
     */
    public final byte selectIndex(Vector menuItems) {
        return 0;
    }

    public final int getSize(int i) {
        return 0;
    }

    public final int[] transform(int[] input) {
        return null;
    }

    /**
     * Returns 1 when a known prefix matched, even if no action applied, and 0 otherwise.
     */
    public final byte handleCommand(String command) {
        // chatMode goes to 2 while the list is shown and back to 0 when there is nothing to show.
        if (command.startsWith("<imshow")) {
            MainCanvas4.controller.chatMode = 2;
            if (!this.showChatMenu()) {
                MainCanvas4.controller.chatMode = 0;
            }
            MainCanvas4.messageTimer = -1;
            return 1;
        }
        // Stored history uses the same parsing as a live message but is always kept as read.
        if (command.startsWith("<imold")) {
            return this.handleMessage(command, false);
        }
        // Format is "<imAcc NAME ACTION". For "<imAcc bob look" the space after the name is at 10,
        // so the name is substring(7,10) = "bob" and the action starts at 11.
        if (command.startsWith("<imAcc ")) {
            int sep = command.indexOf(" ", 7);
            // No action follows the name, so the chat closes to idle.
            if (sep < 0) {
                this.state = 0;
                MainCanvas4.controller.chatMode = 0;
                return 1;
            }
            if (command.startsWith("look", sep + 1)) {
                this.chatPanel = new MenuList5(7);
                this.chatPanel.state = -1;
                this.state = 2;
                // collectMessages also clears the unread count and sets currentEntry, which
                // replies rely on.
                String playerName = command.substring(7, sep);
                String menu = this.collectMessages(playerName);
                MainCanvas4.controller.showMenu(this.chatPanel, menu, true);
            } else if (command.startsWith("info", sep + 1)) {
                // info, photo and fnd all forward the command without its leading '<'.
                String playerCmd = command.substring(1);
                MainCanvas4.sendMessage(new StringBuffer().append("~\u0016xx").append(playerCmd).toString());
            } else if (command.startsWith("photo", sep + 1)) {
                String photoCmd = command.substring(1);
                MainCanvas4.sendMessage(new StringBuffer().append("~\u0016xx").append(photoCmd).toString());
            } else if (command.startsWith("fnd", sep + 1)) {
                String friendCmd = command.substring(1);
                MainCanvas4.sendMessage(new StringBuffer().append("~\u0016xx").append(friendCmd).toString());
            } else if (command.startsWith("dsel", sep + 1)) {
                // Takes the name up to the last space. The entry's unread count is removed before
                // the record is deleted and the list is rebuilt.
                String targetName = command.substring(7, command.lastIndexOf(32));
                for (int i = 0; i < this.entries.size(); i++) {
                    RankingTable rt = (RankingTable)this.entries.elementAt(i);
                    if (targetName.equals(rt.name)) {
                        this.unreadTotal -= rt.score;
                        deleteEntry(rt);
                        this.entries.removeElement(rt);
                        this.showChatMenu();
                        break;
                    }
                }
            } else if (command.startsWith("dall", sep + 1)) {
                // The confirmation's choices return as "<imSure" followed by the digit checked at
                // index 7.
                String sure = "<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}确定|[0]{del}取消)>你确实要删除\u001b1全部\u001ba的信息吗？";
                MainCanvas4.messageQueue.addElement(sure);
            } else if (command.startsWith("flist", sep + 1)) {
                this.state = 0;
                MainCanvas4.sendMessage("\u001cxy_flist");
            }
            return 1;
        }
        if (command.startsWith("<imSure")) {
            if (command.charAt(7) == '1') {
                // A null argument deletes the whole record store, so memory and the unread total
                // are cleared to match.
                deleteEntry(null);
                this.entries.removeAllElements();
                MainCanvas4.controller.chatMode = 0;
                this.state = 0;
                this.unreadTotal = 0;
            } else {
                this.showChatMenu();
            }
            return 1;
        }
        // Format is "<imMsg NAME" followed by a digit; a trailing '0' is the back choice, and
        // anything else asks for reply text.
        if (command.startsWith("<imMsg ")) {
            if (command.charAt(command.length() - 1) == '0') {
                if (this.waiting) {
                    this.state = 0;
                } else {
                    this.showChatMenu();
                }
            } else {
                String targetName = command.substring(7, command.length() - 1);
                // The text typed in returns as "<im NAME say TEXT", which is handled further down.
                String inputCmd = new StringBuffer().append("<input(%)(64)(x:\u001b<im ").append(targetName).append(" say )>\u4f60要说什么？(空输入返回)").toString();
                MainCanvas4.messageQueue.addElement(inputCmd);
                this.state = 3;
            }
            return 1;
        }
        // Non-empty text needs sepIdx < length-5. "<im bob say hi" has length 14 and " say " at 7,
        // and 7 < 9, so it is sent. "<im bob say " has length 12, and 7 < 7 is false.
        if (command.startsWith("<im ")) {
            int sepIdx = command.indexOf(" say ");
            if (sepIdx > 0) {
                if (sepIdx < command.length() - 5) {
                    String sendCmd = command.substring(1);
                    MainCanvas4.sendMessage(new StringBuffer().append("\u0016xx").append(sendCmd).toString());
                    // Local replies get fresh negative ids and read flag "0", so they never
                    // collide with positive incoming ids.
                    this.minId -= 1L;
                    String[] record = new String[3];
                    record[0] = new StringBuffer().append("").append(this.minId).toString();
                    record[1] = new StringBuffer().append("你回复道：").append(command.substring(sepIdx + 5)).toString();
                    record[2] = "0";
                    this.currentEntry.records.addElement(record);
                    saveEntry(this.currentEntry);
                    String qmsg = new StringBuffer().append("<qmsg>").append(record[1]).toString();
                    MainCanvas4.controller.showMenu(this.chatPanel, qmsg, true);
                } else {
                    // Empty input puts the still-existing conversation panel back on the menu
                    // stack instead of sending.
                    if (this.chatPanel == null) {
                        return 1;
                    }
                    if (!MainCanvas4.controller.menuStack.contains(this.chatPanel)) {
                        MainCanvas4.controller.menuStack.addElement(this.chatPanel);
                    }
                }
                this.state = 2;
            }
            return 1;
        }
        return 0;
    }

    public final void draw(Graphics g) {}

    /**
     * Drops any open conversation panel and rebuilds the list. It returns false and queues a
     * notice when there are no entries.
     */
    public final boolean showChatMenu() {
        if (this.chatPanel != null) {
            MainCanvas4.controller.menuStack.removeElement(this.chatPanel);
            this.chatPanel = null;
        }
        String menuStr = buildMenu();
        if (menuStr != null) {
            this.state = 1;
            if (this.menuPanel != null) {
                MainCanvas4.controller.menuStack.removeElement(this.menuPanel);
            }
            // Leaves a 15-pixel margin on each side and 40 pixels free at the bottom.
            this.menuPanel = MainCanvas4.controller.appendLine(menuStr, true);
            this.menuPanel.left = 15;
            this.menuPanel.listTop = 5;
            this.menuPanel.itemWidth = MainCanvas4.screenWidth - 30;
            this.menuPanel.listBottom = MainCanvas4.screenHeight - 40;
            this.menuPanel.softKeyMode = 2;
            return true;
        }
        MainCanvas4.controller.chatMode = 0;
        this.state = 0;
        MainCanvas4.messageQueue.addElement("<smg>{warn}目前没有私聊消息。");
        return false;
    }

    /**
     * Removes both panels from the stack but keeps the references, so later pushes can reuse them.
     */
    public final void closeChat() {
        if (this.menuPanel != null) {
            MainCanvas4.controller.menuStack.removeElement(this.menuPanel);
        }
        if (this.chatPanel != null) {
            MainCanvas4.controller.menuStack.removeElement(this.chatPanel);
        }
        this.state = 0;
    }

    public final byte handleMessage(String message, boolean isOld) {
        String[] fields = new String[7];
        int pos = message.indexOf("(im:");
        int split = message.indexOf("\u001d", pos);
        fields[1] = message.substring(pos + 4, split);
        pos = split + 1;
        split = message.indexOf("\u001d", pos);
        fields[2] = message.substring(pos, split);
        pos = split + 1;
        split = message.indexOf("\u001d", pos);
        fields[3] = message.substring(pos, split);
        pos = split + 1;
        split = message.indexOf(")", pos);
        fields[4] = message.substring(pos, split);
        pos = split + 1;
        split = message.indexOf(">", pos);
        fields[5] = message.substring(split + 1);
        // State 2 is only entered through "look", which sets currentEntry, so the name comparison
        // has an entry to check against.
        boolean isCurrent = this.state == 2 && fields[2].equals(this.currentEntry.name);
        fields[6] = isCurrent ? "0" : "1";
        if (isOld) {
            isCurrent = false;
            fields[6] = "0";
        }
        RankingTable rt = addMessage(fields);
        // A null result means the id was already stored, so nothing is written.
        if (rt != null) {
            saveEntry(rt);
        }
        // While the list is shown it is rebuilt to show new counts; otherwise the text is appended
        // only to the matching open conversation.
        if (this.state == 1) {
            this.showChatMenu();
        } else if (isCurrent) {
            String qmsg = new StringBuffer().append("<qmsg>").append(fields[5]).toString();
            MainCanvas4.controller.showMenu(this.chatPanel, qmsg, true);
        }
        return 1;
    }

    /**
     * Returns null when empty. Otherwise it resets currentEntry, recomputes unreadTotal, and sets
     * lastName to the last entry that has unread messages.
     */
    public final String buildMenu() {
        if (this.entries.size() == 0) {
            return null;
        }
        this.currentEntry = null;
        this.unreadTotal = 0;
        // The per-entry options have keys such as " look", which handleCommand reads as "<imAcc
        // NAME ACTION".
        StringBuffer sb = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
        Object newMessages = null;
        for (int i = 0; i < this.entries.size(); i++) {
            RankingTable rt = (RankingTable)this.entries.elementAt(i);
            this.unreadTotal += rt.score;
            sb.append("|[");
            sb.append(rt.name);
            sb.append("]");
            // Entries with unread messages get a different style tag from read ones.
            if (rt.score > 0) {
                sb.append("{nb} ");
                this.lastName = rt.name;
            } else {
                sb.append("{b} ");
            }
            sb.append(rt.player);
            sb.append("[");
            sb.append(rt.message);
            sb.append("](");
            sb.append(rt.records.size());
            sb.append(")");
            sb.append("\u0018z");
        }
        return sb.toString();
    }

    private String collectMessages(String name) {
        String cmd = new StringBuffer().append("<qmsg(x:\u001b<imMsg ").append(name).append(")(c:[1]回复|[0]返回)>").toString();
        StringBuffer sb = new StringBuffer(cmd);
        Object targetRecords = null;
        Object targetRt = null;
        for (int i = 0; i < this.entries.size(); i++) {
            RankingTable rt = (RankingTable)this.entries.elementAt(i);
            if (name.equals(rt.name)) {
                for (int j = 0; j < rt.records.size(); j++) {
                    String[] rec = (String[])rt.records.elementAt(j);
                    sb.append(rec[1]);
                    sb.append("\u001a");
                    if ("1".equals(rec[2])) {
                        rec[2] = "0";
                    }
                }
                this.unreadTotal -= rt.score;
                // The entry is saved only when its count was non-zero, so flags cleared on an
                // already-read entry stay in memory only.
                if (rt.score > 0) {
                    rt.score = 0;
                    saveEntry(rt);
                }
                this.currentEntry = rt;
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the changed or new entry, or null when this sender already has a record with the
     * same id.
     */
    private RankingTable addMessage(String[] fields) {
        if (this.entries == null) {
            this.entries = new Vector();
        }
        long id = Long.parseLong(fields[1]);
        if (id > this.maxId) {
            this.maxId = id;
        }
        // Only negative ids, meaning locally generated ones, lower minId.
        if (id < 0L && this.minId > id) {
            this.minId = id;
        }
        for (int i = 0; i < this.entries.size(); i++) {
            RankingTable rt = (RankingTable)this.entries.elementAt(i);
            boolean nameMatch = false;
            boolean idMatch = false;
            if (fields[2].equals(rt.name)) {
                nameMatch = true;
                for (int j = 0; j < rt.records.size(); j++) {
                    String[] rec = (String[])rt.records.elementAt(j);
                    if (fields[1].equals(rec[0])) {
                        idMatch = true;
                        break;
                    }
                }
            }
            if (nameMatch) {
                if (idMatch) {
                    // Duplicate id for this sender: nothing is stored and no counts change.
                    return null;
                }
                String[] record = new String[3];
                record[0] = fields[1];
                record[1] = fields[5];
                record[2] = fields[6];
                rt.records.addElement(record);
                if ("1".equals(fields[6])) {
                    rt.score++;
                    this.unreadTotal++;
                }
                return rt;
            }
        }
        RankingTable newRt = new RankingTable();
        newRt.name = fields[2];
        newRt.records = new Vector();
        newRt.player = fields[3];
        newRt.message = fields[4];
        String[] record = new String[3];
        record[0] = fields[1];
        record[1] = fields[5];
        record[2] = fields[6];
        newRt.records.addElement(record);
        this.entries.addElement(newRt);
        // Eviction runs before the new entry's unread count is added, so removing the oldest score
        // keeps unreadTotal consistent.
        if (this.entries.size() >= this.maxEntries) {
            RankingTable oldest = (RankingTable) this.entries.elementAt(0);
            this.unreadTotal -= oldest.score;
            deleteEntry(oldest);
            this.entries.removeElementAt(0);
        }
        if ("1".equals(fields[6])) {
            newRt.score = 1;
            this.unreadTotal++;
        }
        return newRt;
    }

    /**
     * Reads every stored record into entries and restores the id bounds. Any exception is printed
     * and keeps whatever was read before it.
     */
    private void loadEntries() {
        RecordStore store = null;
        RecordEnumeration enumer = null;
        this.entries = new Vector();
        try {
            String storeName = "ndshx2";
            store = MultiME.openRecordStore(storeName, true, "om");
            enumer = store.enumerateRecords(null, null, false);
            while (enumer.hasNextElement()) {
                int id = enumer.nextRecordId();
                byte[] data = store.getRecord(id);
                RankingTable rt = new RankingTable();
                rt.parse(data, id);
                // Restoring minId from stored data keeps new reply ids below the ones already
                // saved.
                if (this.maxId < rt.maxScore) {
                    this.maxId = rt.maxScore;
                }
                if (this.minId > rt.minScore) {
                    this.minId = rt.minScore;
                }
                this.entries.addElement(rt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}
            try {
                if (enumer != null) {
                    enumer.destroy();
                }
            } catch (Exception ex2) {}
        }
    }

    /**
     * rt.length holds the record id returned by addRecord, and loaded marks that a record exists,
     * so updates overwrite it in place. Returns false on any exception and queues a warning when
     * the store is full.
     */
    private boolean saveEntry(RankingTable rt) {
        RecordStore store = null;
        try {
            if (rt != null) {
                String storeName = "ndshx2";
                store = MultiME.openRecordStore(storeName, true, "om");
                // The low-space warning is queued before writing, and the write is still
                // attempted.
                if (store.getSizeAvailable() < 2048) {
                    String warn = "<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息";
                    MainCanvas4.messageQueue.addElement(warn);
                }
                byte[] data = rt.serialize();
                if (rt.loaded) {
                    store.setRecord(rt.length, data, 0, data.length);
                } else {
                    rt.length = store.addRecord(data, 0, data.length);
                }
                rt.loaded = true;
            } else {
                // With a null argument the store is dropped and recreated, and every entry is
                // re-added and gets a new record id.
                MultiME.deleteRecordStore("ndshx2", "om");
                store = MultiME.openRecordStore("ndshx2", true, "om");
                Object temp = null;
                for (int i = 0; i < this.entries.size(); i++) {
                    rt = (RankingTable)this.entries.elementAt(i);
                    byte[] data = rt.serialize();
                    rt.length = store.addRecord(data, 0, data.length);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RecordStoreFullException) {
                String warn = "<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。";
                MainCanvas4.messageQueue.addElement(warn);
            }
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}
        }
        return false;
    }

    /**
     * A null argument deletes the whole store; an entry never saved has no record, so nothing
     * happens and true is returned.
     */
    private static boolean deleteEntry(RankingTable rt) {
        RecordStore store = null;
        try {
            if (rt == null) {
                String storeName = "ndshx2";
                MultiME.deleteRecordStore(storeName, "om");
            } else if (rt.loaded) {
                String storeName = "ndshx2";
                store = MultiME.openRecordStore(storeName, true, "om");
                store.deleteRecord(rt.length);
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {}
        }
        return false;
    }

    /**
     * Repeats the registration done in the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("om");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
