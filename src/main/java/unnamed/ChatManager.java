/*
 * Keeps private-message conversations grouped by sender in a Vector of ScoreData and stores one
 * record per sender in the "ndshx2" record store. The constructor loads every record.
 * handleMessage parses each incoming message, addMessage appends it to its sender or creates a new
 * sender, and saveRecord writes that sender back. handleCommand runs the list, conversation and
 * reply actions: opening a conversation marks it read, and a reply is sent, stored under a new
 * negative id and echoed into the reply view. The mode field decides whether an incoming message
 * is shown at once or counted as unread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

// Single-chat (private message) view manager
public final class ChatManager implements Renderer3 {

	// 以下是好友的信息
	public Vector // contains: ScoreData
	 friends;
	/**
	 * maxId is the highest message id seen. minId starts at 0 and is only ever lowered, so locally
	 * stored replies get ids -1, -2 and so on.
	 */
	public long maxId, minId;
	/**
	 * Sum of the per-sender unread counts; buildMenu rebuilds it, and adds, reads and deletes
	 * adjust it.
	 */
	public int unreadCount;
	private MenuView privateChat;
	private MenuView replyChat;
	public ScoreData currentFriend;
	public byte mode; // 0=None  1=List  2=Talking View  3=Reply View
	public boolean autoReplyEnabled;
	public String lastSender;
	/**
	 * When adding a new sender makes the list reach this size, the entry at index 0 is dropped, so
	 * 21 senders remain after the add.
	 */
	public int maxFriends = 22;

	static
	{
		// Registers the class under "kw", the same tag passed with every record store call below.
		MultiME.classLoaded("kw");
	}

	/**
	 * Dispatches by command prefix and returns 1 when the command was handled, 0 when it is not a
	 * chat command.
	 */
	public final byte handleCommand(String commandText)
	{
		int sep;
		if (commandText.startsWith("<imshow")) {
			MainCanvas3.gameState.stage = 2;
			if (!showMenu())
				MainCanvas3.gameState.stage = 0;
			MainCanvas3.messageTimer = -1;
		} else if (commandText.startsWith("<imold")) { // Old IM message
			return handleMessage(commandText, false);
		} else if (commandText.startsWith("<imAcc ")) { // Chat list menu action
			// Expected form is "<imAcc <title> <action>". With no space after the title there is
			// no action, so the chat is closed.
			if ((sep = commandText.indexOf(" ", 7)) < 0) {
				mode = 0;
				MainCanvas3.gameState.stage = 0;
			} else if (commandText.startsWith("look", sep + 1)) {
				replyChat = new MenuView(7);
				replyChat.frameStyle = -1;
				mode = 2;
				// buildReplyQuote also sets currentFriend, which the later "<im ... say" reply
				// path depends on.
				String command = buildReplyQuote(commandText.substring(7, sep));
				MainCanvas3.gameState.openView(replyChat, command, true);
			} else if (commandText.startsWith("info", sep + 1)) {
				// The info, photo and fnd actions forward the command to the server without its
				// leading '<'.
				MainCanvas3.sendCommand("~\u0016xx" + commandText.substring(1));
			} else if (commandText.startsWith("photo", sep + 1)) {
				MainCanvas3.sendCommand("~\u0016xx" + commandText.substring(1));
			} else if (commandText.startsWith("fnd", sep + 1)) {
				MainCanvas3.sendCommand("~\u0016xx" + commandText.substring(1));
			} else if (commandText.startsWith("dsel", sep + 1)) {
				// For "<imAcc bob dsel" this yields "bob". The sender's unread count is subtracted
				// before the entry is removed.
				String friendName = commandText.substring(7, commandText.lastIndexOf(' '));
				for (int i = 0; i < friends.size(); i++) {
					ScoreData friend = (ScoreData) friends.elementAt(i);
					if (friendName.equals(friend.title)) {
						unreadCount -= friend.count;
						deleteRecord5(friend);
						friends.removeElement(friend);
						showMenu();
						break;
					}
				}
			} else if (commandText.startsWith("dall", sep + 1)) {
				// The confirmation's choice comes back as "<imSure" followed by 1 or 0.
				MainCanvas3.messageQueue.addElement(
					"<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>" +
					"你确实要删除\u001b1全部\u001ba的信息吗？");
			} else if (commandText.startsWith("flist", sep + 1)) {
				mode = 0;
				MainCanvas3.sendCommand("\u001cxy_flist");
			}
		} else if (commandText.startsWith("<imSure")) {
			// Index 7 is the first character after "<imSure".
			if (commandText.charAt(7) == '1') {
				deleteRecord5(null);
				friends.removeAllElements();
				MainCanvas3.gameState.stage = 0;
				mode = 0;
				unreadCount = 0;
			} else showMenu();
		} else if (commandText.startsWith("<imMsg ")) {
			// Expected form is "<imMsg <title><digit>". A trailing '0' means go back. Otherwise
			// the user is prompted, and the answer returns as "<im <title> say <text>".
			if (commandText.charAt(commandText.length() - 1) == '0') {
				if (autoReplyEnabled) mode = 0;
				else showMenu();
			} else {
				// For "<imMsg bob1" this yields "bob".
				String fromTag = commandText.substring(7, commandText.length() - 1);
				String text = "<input(%)(64)(x:\u001b<im " + fromTag
						+ " say )>你要说什么？(空输入返回)";
				MainCanvas3.messageQueue.addElement(text);
				mode = 3;
			}
		} else if (commandText.startsWith("<im ")) {
			if ((sep = commandText.indexOf(" say ")) > 0) {
				// Text must follow " say ". An empty answer only restores the reply view, or
				// returns early if there is none.
				if (sep < commandText.length() - 5) {
					MainCanvas3.sendCommand("\u0016xx" + commandText.substring(1));
					// Gives the reply an id below every stored one. Its flag "0" stores it as
					// already read.
					minId--;
					String[] entry = new String[3];
					entry[0] = "" + minId;
					entry[1] = "你回复道：" + commandText.substring(sep + 5);
					entry[2] = "0";
					currentFriend.entries.addElement(entry);
					saveRecord(currentFriend);
					String command = "<qmsg>" + entry[1];
					MainCanvas3.gameState.openView(replyChat, command, true);
				} else if (replyChat == null) {
					return 1;
				} else if (!MainCanvas3.gameState.menus.contains(replyChat)) {
					MainCanvas3.gameState.menus.addElement(replyChat);
				}
				mode = 2;
			}
		} else return 0;
		return 1;
	}

	/**
	 * Each record id is passed into its ScoreData, so later saves and deletes can address that
	 * record. If an exception occurs, friends keeps the entries read before it.
	 */
	private void loadRecords()
	{
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		friends = new Vector();
		try {
			store = MultiME.openRecordStore("ndshx2", true, "kw");
			enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				byte[] data = store.getRecord(recordId);
				ScoreData entry = new ScoreData();
				entry.load(data, recordId);
				if (maxId < entry.maxValue)
					maxId = entry.maxValue;
				if (minId > entry.minValue)
					minId = entry.minValue;
				friends.addElement(entry);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
			if (enumeration != null) {
				try {
					enumeration.destroy();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * When target is not null, its loaded flag chooses between overwriting its record and adding a
	 * new one whose id is kept in target.size. When target is null, the whole store is rebuilt
	 * from friends. Returns false on any exception.
	 */
	private boolean saveRecord(ScoreData target)
	{
		RecordStore store = null;
		try {
			if (target != null) {
				store = MultiME.openRecordStore("ndshx2", true, "kw");
				// This is only a warning; the write below still goes ahead.
				if (store.getSizeAvailable() < 2048) {
					String msg = "您的存储空间太小，请马上" +
							"删除无用信息，否则将丢失最新发送给您的信息";
					MainCanvas3.messageQueue.addElement("<pmg(g:X)>" + msg);
				}
				byte[] data = target.toBytes();
				if (target.loaded)
					store.setRecord(target.size, data, 0, data.length);
				else
					target.size = store.addRecord(data, 0, data.length);
				target.loaded = true;
			} else {
				// Deleting and re-adding gives every entry a new record id, so each size field is
				// reassigned.
				MultiME.deleteRecordStore("ndshx2", "kw");
				store = MultiME.openRecordStore("ndshx2", true, "kw");
				byte[] data = null;
				for (int i = 0; i < friends.size(); i++) {
					ScoreData entry = (ScoreData) friends.elementAt(i);
					data = entry.toBytes();
					entry.size = store.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex instanceof RecordStoreFullException)
				MainCanvas3.messageQueue.addElement("<pmg(g:X)>手机存储已满。" +
						"请删除您的部分记录，以便空出空间。");
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
		return true;
	}

	/**
	 * Null deletes the whole store. An entry that was never saved has no record, so nothing is
	 * done. Returns false on any exception.
	 */
	private static boolean deleteRecord5(ScoreData target)
	{
		RecordStore store = null;
		try {
			if (target == null)
				MultiME.deleteRecordStore("ndshx2", "kw");
			else if (target.loaded) {
				store = MultiME.openRecordStore("ndshx2", true, "kw");
				store.deleteRecord(target.size);
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
		return true;
	}

	public ChatManager()
	{
		loadRecords();
	}

	/**
	 * Drops any reply view and replaces the previous list view instead of stacking a new one. When
	 * there are no senders, it resets stage and mode, shows a notice and returns false.
	 */
	public final boolean showMenu()
	{
		if (replyChat != null) {
			MainCanvas3.gameState.menus.removeElement(replyChat);
			replyChat = null;
		}
		String menu = buildMenu();
		if (menu != null) {
			mode = 1;
			if (privateChat != null)
				MainCanvas3.gameState.menus.removeElement(privateChat);
			privateChat = MainCanvas3.gameState.showMessage(menu, true);
			privateChat.left = 15;
			privateChat.top = 5;
			// Leaves a 15-pixel margin on each side and 40 pixels free at the bottom.
			privateChat.width = MainCanvas3.screenWidth - 30;
			privateChat.bottom = MainCanvas3.screenHeight - 40;
			privateChat.softKeyState = 2;
			return true;
		} else {
			MainCanvas3.gameState.stage = 0;
			mode = 0;
			MainCanvas3.messageQueue.addElement("<smg>{warn}目前没有私聊消息。");
			return false;
		}
	}

	/**
	 * Clears currentFriend, recounts unreadCount, and sets lastSender to the last sender in the
	 * list with unread messages. Each item is keyed by the sender's title, so a selection arrives
	 * as "<imAcc <title> <action>".
	 */
	public final String buildMenu()
	{
		if (friends.size() == 0)
			return null;
		currentFriend = null;
		unreadCount = 0;
		String layoutHeader =
				"<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|" +
						"[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>" +
						"{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664";
		StringBuffer result = new StringBuffer(layoutHeader);
		for (int i = 0; i < friends.size(); i++) {
			ScoreData friend = (ScoreData) friends.elementAt(i);
			unreadCount += friend.count;
			result.append("|[");
			result.append(friend.title);
			result.append("]");
			if (friend.count > 0) {
				result.append("{nb} ");
				lastSender = friend.title;
			} else result.append("{b} ");
			result.append(friend.owner);
			result.append("[");
			result.append(friend.note);
			result.append("](");
			result.append(friend.entries.size());
			result.append(")");
			result.append("\u0018z");
		}
		return result.toString();
	}

	/**
	 * Builds the conversation text from every stored message of the matching sender. It marks that
	 * sender as read and makes it currentFriend.
	 */
	private String buildReplyQuote(String friendId)
	{
		StringBuffer header = new StringBuffer();
		header.append("<qmsg(x:\u001b<imMsg ").append(friendId).append(")(c:[1]回复|[0]返回)>");
		for (int i = 0; i < friends.size(); i++) {
			ScoreData entry = (ScoreData) friends.elementAt(i);
			if (friendId.equals(entry.title)) {
				for (int k = 0; k < entry.entries.size(); k++) {
					String[] record = (String[]) entry.entries.elementAt(k);
					header.append(record[1]);
					header.append("\u001a");
					// These per-message flags are written out only when the count was above zero
					// and saveRecord runs below.
					if ("1".equals(record[2]))
						record[2] = "0";
				}
				unreadCount -= entry.count;
				if (entry.count > 0) {
					entry.count = 0;
					saveRecord(entry);
				}
				currentFriend = entry;
				break;
			}
		}
		return header.toString();
	}

	/**
	 * pmsg slots 1 to 6 hold id, sender, owner, note, text and unread flag. A duplicate id for the
	 * same sender returns null, which tells the caller to skip saving.
	 */
	private ScoreData addMessage(String[] pmsg)
	{
		if (friends == null)
			friends = new Vector();
		long record = Long.parseLong(pmsg[1]);
		if (record > maxId)
			maxId = record;
		// Only negative ids lower minId, so ids from elsewhere do not shift the range used for
		// local replies.
		if (record < 0 && minId > record)
			minId = record;
		int i;
		for (i = 0; i < friends.size(); ++i) {
			boolean friendFound = false, messageFound = false;
			ScoreData entry = (ScoreData) friends.elementAt(i);
			if (pmsg[2].equals(entry.title))
				friendFound = true;
			else continue;
			for (int k = 0; k < entry.entries.size(); k++) {
				String[] negMsg = (String[]) entry.entries.elementAt(k);
				if (pmsg[1].equals(negMsg[0])) {
					messageFound = true;
					break;
				}
			}
			if (friendFound) {
				if (messageFound)
					return null;
				String[] pmsgClone = new String[3];
				pmsgClone[0] = pmsg[1];
				pmsgClone[1] = pmsg[5];
				pmsgClone[2] = pmsg[6];
				entry.entries.addElement(pmsgClone);
				if ("1".equals(pmsg[6])) {
					++entry.count;
					++unreadCount;
				}
				return entry;
			}
		}
		ScoreData entry = new ScoreData();
		entry.title = pmsg[2];
		entry.entries = new Vector();
		entry.owner = pmsg[3];
		entry.note = pmsg[4];
		String[] pmsgClone = new String[3];
		pmsgClone[0] = pmsg[1];
		pmsgClone[1] = pmsg[5];
		pmsgClone[2] = pmsg[6];
		entry.entries.addElement(pmsgClone);
		friends.addElement(entry);
		// The new sender was appended at the end, so index 0 is the earliest added and is the one
		// evicted.
		if (friends.size() >= maxFriends) {
			ScoreData oldest = (ScoreData) friends.elementAt(0);
			unreadCount -= oldest.count;
			deleteRecord5(oldest);
			friends.removeElementAt(0);
		}
		if ("1".equals(pmsg[6])) {
			entry.count = 1;
			++unreadCount;
		}
		return entry;
	}

	// Parses "(im:id\u001dsender\u001downer\u001dnote)...>text" into a message record
	public final byte handleMessage(String cmdData, boolean isNegativeMsg)
	{
		String[] pmsg = new String[7];
		int idx = cmdData.indexOf("(im:");
		int start = idx + 4;
		int separator = cmdData.indexOf("\u001d", start);
		pmsg[1] = cmdData.substring(start, separator);
		start = separator + 1;
		separator = cmdData.indexOf("\u001d", start);
		pmsg[2] = cmdData.substring(start, separator);
		start = separator + 1;
		separator = cmdData.indexOf("\u001d", start);
		pmsg[3] = cmdData.substring(start, separator);
		start = separator + 1;
		separator = cmdData.indexOf(")", start);
		pmsg[4] = cmdData.substring(start, separator);
		idx = cmdData.indexOf(">", separator + 1);
		pmsg[5] = cmdData.substring(idx + 1);
		// The && short-circuits, so currentFriend is read only while mode is 2. A message shown
		// there is stored as already read.
		boolean isVisible = mode == 2 && pmsg[2].equals(currentFriend.title);
		pmsg[6] = isVisible ? "0" : "1";
		// Old messages are always stored as read and are never displayed at once.
		if (isNegativeMsg) {
			isVisible = false;
			pmsg[6] = "0";
		}
		ScoreData entry = addMessage(pmsg);
		if (entry != null) saveRecord(entry);
		// An open list is rebuilt so that new senders and counts appear.
		if (mode == 1) showMenu();
		else if (isVisible) {
			String command = "<qmsg>" + pmsg[5];
			MainCanvas3.gameState.openView(replyChat, command, true);
		}
		return 1;
	}

	/**
	 * Removes both views but keeps the friend data and unread counts.
	 */
	public void closeChat()
	{
		if (privateChat != null)
			MainCanvas3.gameState.menus.removeElement(privateChat);
		if (replyChat != null)
			MainCanvas3.gameState.menus.removeElement(replyChat);
		mode = 0;
	}

	/**
	 * Returns 0 for any code.
	 */
	public int getValue(int code)
	{
		return 0;
	}

	public int[] remap(int[] indices)
	{
		return null;
	}

	public byte encode(Vector queue)
	{
		return 0;
	}

	public void draw(Graphics g)
	{
	}

	/**
	 * Repeats the static initializer's registration under "kw".
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("kw");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
