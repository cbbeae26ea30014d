/*
 * Keeps private-chat messages grouped into one conversation per sender name, stores each
 * conversation as a record in the "ndshx2" record store, and builds the menus that show them. The
 * constructor loads the store. Incoming text reaches receiveMessage, is parsed, then merged by
 * addMessage and written by saveRecord. handleCommand answers the menu selections: "<imshow" opens
 * the list from buildMenu, "<imAcc" actions view or delete conversations or forward requests, and
 * "<imMsg"/"<im " collect and send a reply. The conversations, unreadCount, the id bounds and the
 * state byte are shared across these paths, with state 1 for the list, 2 for one open conversation
 * and 3 while reply text is awaited.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

public final class PrivateChatHandler implements Renderable {

	/**
	 * Adding a new sender that brings the count to this value evicts index 0, so with 22 the list
	 * drops back to 21 after each new conversation.
	 */
	public int maxConversations;

	/**
	 * ScoreBoard entries in arrival order, oldest at index 0; each holds String[3] records of id,
	 * text and unread flag "1" or "0".
	 */
	public Vector conversations;

	private MenuList3 chatView;

	/**
	 * Popup for one conversation's messages; replies and live messages are appended to it through
	 * showPanel.
	 */
	private MenuList3 lookView;

	public long maxMessageId;

	/**
	 * Lowest negative id seen; own replies take ids below it, so starting from 0 the first reply
	 * gets -1 and never meets a positive id from a received message.
	 */
	public long minMessageId;

	public byte state;

	/**
	 * Set by buildReadMessages when a conversation is opened and cleared by buildMenu; the reply
	 * path appends to it, so it must be set before "<im " arrives.
	 */
	public ScoreBoard currentConversation;

	/**
	 * Sum of every conversation's level; buildMenu recomputes it and the other paths adjust it one
	 * step at a time.
	 */
	public int unreadCount;

	public String lastUnreadName;

	/**
	 * When set, leaving a conversation only resets state instead of reopening the list.
	 */
	public boolean keepMenu;

	public PrivateChatHandler() {
		// The cap must be set before loadRecords, which may fill the list.
		this.maxConversations = 22;
		this.loadRecords();
	}

	/**
	 * The Renderable methods are empty; output goes through popups added to gameLogic.
	 */
	@Override
	public final void draw(final Graphics graphics) {
	}

	@Override
	public final int mapValue(final int n) {
		return 0;
	}

	@Override
	public final int[] transform(final int[] array) {
		return null;
	}

	@Override
	public final byte readByte(final Vector vector) {
		return 0;
	}

	/**
	 * Dispatches on the command prefix and returns 1 when it handled the string, 0 for anything
	 * else.
	 */
	public final byte handleCommand(final String s) {
		if (s.startsWith("<imshow")) {
			MainCanvas2.gameLogic.mode = 2;
			// The mode switch is undone when there are no conversations to list.
			if (!this.openPrivateChat()) {
				MainCanvas2.gameLogic.mode = 0;
			}
			MainCanvas2.messageTimer = -1;
			return 1;
		}
		if (s.startsWith("<imold")) {
			return this.receiveMessage(s, false);
		}
		if (s.startsWith("<imAcc ")) {
			final int index;
			// Commands look like "<imAcc Bob look": the name runs from position 7 to the first
			// space after it (index 10 here), and the action follows that space.
			if ((index = s.indexOf(" ", 7)) < 0) {
				this.state = 0;
				MainCanvas2.gameLogic.mode = 0;
			} else if (s.startsWith("look", index + 1)) {
				this.lookView = new MenuList3(7);
				this.lookView.listState = -1;
				this.state = 2;
				// buildReadMessages also clears the unread marks and sets currentConversation,
				// which the reply path needs.
				MainCanvas2.gameLogic.showPanel(this.lookView, this.buildReadMessages(s.substring(7, index)),
						true);
			} else if (s.startsWith("info", index + 1)) {
				// Drops the leading '<' and forwards the rest to the server under a prefix; photo
				// and fnd take the same route.
				MainCanvas2.sendCommand(new StringBuffer().append("~\u0016xx").append(s.substring(1))
						.toString());
			} else if (s.startsWith("photo", index + 1)) {
				MainCanvas2.sendCommand(new StringBuffer().append("~\u0016xx").append(s.substring(1))
						.toString());
			} else if (s.startsWith("fnd", index + 1)) {
				MainCanvas2.sendCommand(new StringBuffer().append("~\u0016xx").append(s.substring(1))
						.toString());
			} else if (s.startsWith("dsel", index + 1)) {
				// The name ends at the last space here, so the action word after it is cut off.
				final String substring = s.substring(7, s.lastIndexOf(32));
				for (int i = 0; i < this.conversations.size(); ++i) {
					final ScoreBoard scoreBoard;
					if (substring.equals((scoreBoard = (ScoreBoard) this.conversations.elementAt(i)).name)) {
						this.unreadCount -= scoreBoard.level;
						deleteRecord4(scoreBoard);
						this.conversations.removeElement(scoreBoard);
						// Reopening the list after the last delete shows the no-messages warning
						// and resets mode.
						this.openPrivateChat();
						break;
					}
				}
			} else if (s.startsWith("dall", index + 1)) {
				// The prompt's options come back as "<imSure1" or "<imSure0".
				MainCanvas2.messageQueue
						.addElement(
								"<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
			} else if (s.startsWith("flist", index + 1)) {
				this.state = 0;
				MainCanvas2.sendCommand("\u001cxy_flist");
			}
			return 1;
		}
		if (s.startsWith("<imSure")) {
			// The character after "<imSure" is the chosen option.
			if (s.charAt(7) == '1') {
				// A null argument deletes the entire record store, matching the emptied list
				// below.
				deleteRecord4(null);
				this.conversations.removeAllElements();
				MainCanvas2.gameLogic.mode = 0;
				this.state = 0;
				this.unreadCount = 0;
			} else {
				this.openPrivateChat();
			}
			return 1;
		}
		if (s.startsWith("<imMsg ")) {
			// Commands look like "<imMsg Bob1"; the last digit is the option chosen, 0 to go back
			// and 1 to reply.
			if (s.charAt(s.length() - 1) == '0') {
				if (!this.keepMenu) {
					this.openPrivateChat();
				} else {
					this.state = 0;
				}
			} else {
				final String substring2 = s.substring(7, s.length() - 1);
				// The input prompt returns its text as "<im Bob say TEXT".
				MainCanvas2.messageQueue
						.addElement(new StringBuffer()
								.append("<input(%)(64)(x:\u001b<im ").append(substring2)
								.append(" say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)")
								.toString());
				this.state = 3;
			}
			return 1;
		}
		if (s.startsWith("<im ")) {
			final int index2;
			if ((index2 = s.indexOf(" say ")) > 0) {
				// Nonempty text check: "<im Bob say hi" has index2 7 and length 14, 7 < 9, so it
				// is sent; "<im Bob say " has length 12, 7 < 7 fails, and the empty input just
				// restores the conversation popup.
				if (index2 < s.length() - 5) {
					MainCanvas2.sendCommand(new StringBuffer().append("\u0016xx").append(s.substring(1))
							.toString());
					// own replies get decreasing negative ids
					this.minMessageId -= 1L;
					final String substring3 = s.substring(index2 + 5);
					final String[] array = new String[3];
					array[0] = new StringBuffer().append("").append(this.minMessageId).toString();
					array[1] = new StringBuffer().append("\u4f60\u56de\u590d\u9053\uff1a").append(
							substring3).toString();
					// A reply is stored as already read.
					array[2] = "0";
					this.currentConversation.records.addElement(array);
					saveRecord(this.currentConversation);
					MainCanvas2.gameLogic.showPanel(this.lookView,
							new StringBuffer().append("<qmsg>").append(array[1]).toString(), true);
				} else {
					if (this.lookView == null) {
						return 1;
					}
					if (!MainCanvas2.gameLogic.popups.contains(this.lookView)) {
						MainCanvas2.gameLogic.popups.addElement(this.lookView);
					}
				}
				this.state = 2;
			}
			return 1;
		}
		return 0;
	}

	public final boolean openPrivateChat() {
		if (this.lookView != null) {
			MainCanvas2.gameLogic.popups.removeElement(this.lookView);
			this.lookView = null;
		}
		final String buildMenu;
		if ((buildMenu = this.buildMenu()) != null) {
			this.state = 1;
			// The old list popup is removed first so only one list is on screen.
			if (this.chatView != null) {
				MainCanvas2.gameLogic.popups.removeElement(this.chatView);
			}
			(this.chatView = MainCanvas2.gameLogic.showMessage(buildMenu, true)).listX = 15;
			this.chatView.scrollY = 5;
			this.chatView.itemWidth = MainCanvas2.screenWidth - 30;
			this.chatView.bottomY = MainCanvas2.screenHeight - 40;
			this.chatView.titleStyle = 2;
			return true;
		}
		MainCanvas2.gameLogic.mode = 0;
		this.state = 0;
		MainCanvas2.messageQueue.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");
		return false;
	}

	public final void closeChat() {
		if (this.chatView != null) {
			MainCanvas2.gameLogic.popups.removeElement(this.chatView);
		}
		if (this.lookView != null) {
			MainCanvas2.gameLogic.popups.removeElement(this.lookView);
		}
		this.state = 0;
	}

	public final byte receiveMessage(final String s, final boolean markRead) {
		// [1] id, [2] sender, [3] title, [4] comment, [5] text, [6] unread flag
		final String[] array = new String[7];
		final int index = s.indexOf("(im:");
		int end = s.indexOf("\u001d", index);
		array[1] = s.substring(index + 4, end);
		int start = end + 1;
		end = s.indexOf("\u001d", start);
		array[2] = s.substring(start, end);
		start = end + 1;
		end = s.indexOf("\u001d", start);
		array[3] = s.substring(start, end);
		start = end + 1;
		end = s.indexOf(")", start);
		array[4] = s.substring(start, end);
		array[5] = s.substring(s.indexOf(">", end + 1) + 1);
		// a message for the conversation being viewed is shown at once and counts as read
		boolean showNow = this.state == 2 && array[2].equals(this.currentConversation.name);
		array[6] = showNow ? "0" : "1";
		// markRead overrides the choice above: the message is stored read and is never shown live.
		if (markRead) {
			showNow = false;
			array[6] = "0";
		}
		final ScoreBoard addMessage;
		// A null result means the id was already present, so nothing is written.
		if ((addMessage = this.addMessage(array)) != null) {
			saveRecord(addMessage);
		}
		// With the list open it is rebuilt so the counts and unread marks update.
		if (this.state == 1) {
			this.openPrivateChat();
		} else if (showNow) {
			MainCanvas2.gameLogic.showPanel(this.lookView,
					new StringBuffer().append("<qmsg>").append(array[5]).toString(), true);
		}
		return 1;
	}

	/**
	 * Returns null on an empty list. Each entry reads like "|[Bob]{nb} T[C](3)" for a sender with
	 * unread messages and three stored messages, with {b} in place of {nb} when all are read.
	 */
	public final String buildMenu() {
		if (this.conversations.size() == 0) {
			return null;
		}
		this.currentConversation = null;
		this.unreadCount = 0;
		final StringBuffer sb = new StringBuffer(
				"<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
		for (int i = 0; i < this.conversations.size(); ++i) {
			final ScoreBoard scoreBoard = (ScoreBoard) this.conversations.elementAt(i);
			this.unreadCount += scoreBoard.level;
			sb.append("|[");
			sb.append(scoreBoard.name);
			sb.append("]");
			if (scoreBoard.level > 0) {
				sb.append("{nb} ");
				this.lastUnreadName = scoreBoard.name;
			} else {
				sb.append("{b} ");
			}
			sb.append(scoreBoard.title);
			sb.append("[");
			sb.append(scoreBoard.comment);
			sb.append("](");
			sb.append(scoreBoard.records.size());
			sb.append(")");
			sb.append("\u0018z");
		}
		return sb.toString();
	}

	/**
	 * For an unknown name only the header is returned and currentConversation stays unchanged. The
	 * header's options come back as "<imMsg NAME1" or "<imMsg NAME0".
	 */
	private String buildReadMessages(final String s) {
		final StringBuffer sb = new StringBuffer(new StringBuffer().append("<qmsg(x:\u001b<imMsg ")
				.append(s).append(")(c:[1]\u56de\u590d|[0]\u8fd4\u56de)>").toString());
		int i = 0;
		while (i < this.conversations.size()) {
			final ScoreBoard currentConversation = (ScoreBoard) this.conversations.elementAt(i);
			if (!s.equals(currentConversation.name)) {
				++i;
			} else {
				int j = 0;
				while (j < currentConversation.records.size()) {
					final String[] array = (String[]) currentConversation.records.elementAt(j);
					sb.append(array[1]);
					sb.append("\u001a");
					if ("1".equals(array[2])) {
						array[2] = "0";
					}
					++j;
				}
				this.unreadCount -= currentConversation.level;
				// The record is rewritten only when the level was above zero, so flags changed in
				// memory for an already-read conversation are not saved here.
				if (currentConversation.level > 0) {
					currentConversation.level = 0;
					saveRecord(currentConversation);
				}
				this.currentConversation = currentConversation;
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Takes the array from receiveMessage; returns the conversation that changed, or null for a
	 * duplicate id within that sender's messages.
	 */
	private ScoreBoard addMessage(final String[] array) {
		if (this.conversations == null) {
			this.conversations = new Vector();
		}
		final long long1;
		if ((long1 = Long.parseLong(array[1])) > this.maxMessageId) {
			this.maxMessageId = long1;
		}
		// Only negative ids move the lower bound, so loaded or received reply ids keep new reply
		// ids unique.
		if (long1 < 0L && this.minMessageId > long1) {
			this.minMessageId = long1;
		}
		for (int i = 0; i < this.conversations.size(); ++i) {
			final ScoreBoard scoreBoard = (ScoreBoard) this.conversations.elementAt(i);
			boolean b = false;
			boolean b2 = false;
			if (array[2].equals(scoreBoard.name)) {
				b2 = true;
				int j = 0;
				while (j < scoreBoard.records.size()) {
					if (array[1].equals(((String[]) scoreBoard.records.elementAt(j))[0])) {
						b = true;
						break;
					}
					++j;
				}
			}
			if (b2) {
				if (b) {
					return null;
				}
				final String[] array2 = new String[3];
				array2[0] = array[1];
				array2[1] = array[5];
				array2[2] = array[6];
				scoreBoard.records.addElement(array2);
				if ("1".equals(array[6])) {
					++scoreBoard.level;
					++this.unreadCount;
				}
				return scoreBoard;
			}
		}
		final ScoreBoard scoreBoard2 = new ScoreBoard();
		scoreBoard2.name = array[2];
		scoreBoard2.records = new Vector();
		scoreBoard2.title = array[3];
		scoreBoard2.comment = array[4];
		final String[] array3 = new String[3];
		array3[0] = array[1];
		array3[1] = array[5];
		array3[2] = array[6];
		scoreBoard2.records.addElement(array3);
		this.conversations.addElement(scoreBoard2);
		// The new entry sits at the end, so index 0 is an older conversation; its unread count is
		// subtracted and its record deleted.
		if (this.conversations.size() >= this.maxConversations) {
			final ScoreBoard oldest = (ScoreBoard) this.conversations.elementAt(0);
			this.unreadCount -= oldest.level;
			deleteRecord4(oldest);
			this.conversations.removeElementAt(0);
		}
		if ("1".equals(array[6])) {
			scoreBoard2.level = 1;
			++this.unreadCount;
		}
		return scoreBoard2;
	}

	/**
	 * Errors are printed and any conversations read before the failure are kept. With no
	 * comparator, MIDP leaves enumeration order unspecified, so index 0 after a restart need not
	 * be the oldest conversation.
	 */
	private void loadRecords() {
		RecordStore openRecordStore = null;
		RecordEnumeration enumerateRecords = null;
		this.conversations = new Vector();
		try {
			openRecordStore = MultiME.openRecordStore("ndshx2", true, "jb");
			enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
			while (enumerateRecords.hasNextElement()) {
				final int nextRecordId;
				final byte[] record = openRecordStore.getRecord(nextRecordId = enumerateRecords
						.nextRecordId());
				final ScoreBoard scoreBoard = new ScoreBoard();
				scoreBoard.parse(record, nextRecordId);
				if (this.maxMessageId < scoreBoard.maxScore) {
					this.maxMessageId = scoreBoard.maxScore;
				}
				if (this.minMessageId > scoreBoard.minScore) {
					this.minMessageId = scoreBoard.minScore;
				}
				this.conversations.addElement(scoreBoard);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (openRecordStore != null) {
				try {
					openRecordStore.closeRecordStore();
				} catch (Exception ex2) {
				}
			}
			if (enumerateRecords != null) {
				try {
					enumerateRecords.destroy();
				} catch (Exception ex3) {
				}
			}
		}
	}

	/**
	 * For a conversation, dirty means version already holds its record id, so the record is
	 * overwritten; otherwise a new record is added and its id kept. Low space below 2048 bytes
	 * only queues a warning, and the write still goes ahead. A null argument rebuilds the store
	 * from every conversation.
	 */
	private boolean saveRecord(final ScoreBoard scoreBoard) {
		RecordStore openRecordStore = null;
		try {
			if (scoreBoard != null) {
				if ((openRecordStore = MultiME.openRecordStore("ndshx2", true, "jb"))
						.getSizeAvailable() < 2048) {
					MainCanvas2.messageQueue
							.addElement(
									"<pmg(g:X)>\u60a8\u7684\u5b58\u50a8\u7a7a\u95f4\u592a\u5c0f\uff0c\u8bf7\u9a6c\u4e0a\u5220\u9664\u65e0\u7528\u4fe1\u606f\uff0c\u5426\u5219\u5c06\u4e22\u5931\u6700\u65b0\u53d1\u9001\u7ed9\u60a8\u7684\u4fe1\u606f");
				}
				final byte[] serialize = scoreBoard.serialize();
				if (scoreBoard.dirty) {
					openRecordStore.setRecord(scoreBoard.version, serialize, 0, serialize.length);
				} else {
					scoreBoard.version = openRecordStore.addRecord(serialize, 0, serialize.length);
				}
				scoreBoard.dirty = true;
			} else {
				MultiME.deleteRecordStore("ndshx2", "jb");
				openRecordStore = MultiME.openRecordStore("ndshx2", true, "jb");
				ScoreBoard scoreBoard2 = null;
				for (int i = 0; i < this.conversations.size(); ++i) {
					final byte[] serialize2 = (scoreBoard2 = (ScoreBoard) this.conversations
							.elementAt(i)).serialize();
					scoreBoard2.version = openRecordStore.addRecord(serialize2, 0, serialize2.length);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A full store also queues a message; every failure returns false.
			if (ex instanceof RecordStoreFullException) {
				MainCanvas2.messageQueue
						.addElement(
								"<pmg(g:X)>\u624b\u673a\u5b58\u50a8\u5df2\u6ee1\u3002\u8bf7\u5220\u9664\u60a8\u7684\u90e8\u5206\u8bb0\u5f55\uff0c\u4ee5\u4fbf\u7a7a\u51fa\u7a7a\u95f4\u3002");
			}
			return false;
		} finally {
			if (openRecordStore != null) {
				try {
					openRecordStore.closeRecordStore();
				} catch (Exception ex2) {
				}
			}
		}
		return true;
	}

	/**
	 * Null deletes the whole store; a conversation is deleted only when dirty, since one that was
	 * never saved has no record id.
	 */
	private static boolean deleteRecord4(final ScoreBoard scoreBoard) {
		RecordStore openRecordStore = null;
		try {
			if (scoreBoard == null) {
				MultiME.deleteRecordStore("ndshx2", "jb");
			} else if (scoreBoard.dirty) {
				(openRecordStore = MultiME.openRecordStore("ndshx2", true, "jb"))
						.deleteRecord(scoreBoard.version);
				openRecordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (openRecordStore != null) {
				try {
					openRecordStore.closeRecordStore();
				} catch (Exception ex2) {
				}
			}
		}
		return true;
	}

	/**
	 * Reports the class to MultiME under "jb", the same key used for the record store calls.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("jb");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		MultiME.classLoaded("jb");
	}
}
