/*
 * Shows a chat window with one tab per channel and a scrolling list of messages for the selected
 * channel, and builds the text menus used to act on a line or switch channels on and off.
 * loadChannels must run first: it fills the static name, description and enabled arrays and
 * allocates each channel's message list, scroll offset and cursor. addMessage files incoming lines
 * into those lists, passThrough and getDefaultIds change the selection from keys and touches, and
 * paint draws the result. On/off choices are kept as a string of 1s and 0s, both in saved settings
 * and in a message sent out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

public final class ChatChannelScreen implements ListRenderer {

	static {
		MultiME.classLoaded("do");
	}

	public static String[] channelNames;
	public static String[] channelDescs;
	/**
	 * The list area runs from topMargin to bottomMargin; every row count below is measured against
	 * the height bottomMargin - topMargin.
	 */
	public int topMargin = MainCanvas.fontHeight + 10;
	public int bottomMargin = 220 - MainCanvas.fontHeight;
	public static boolean[] channelEnabled;
	/**
	 * Maximum lines kept per channel, by channel index; channels past the sixth keep 20 (see
	 * appendMessage).
	 */
	public static int[] channelCapacity = { 80, 40, 30, 20, 40, 50 };
	public int selectedChannel;
	public int[] scrollOffset;
	/**
	 * Row of the highlighted line counted from scrollOffset, so the highlighted message is at
	 * scrollOffset + cursorIndex in the channel's list.
	 */
	public int[] cursorIndex;
	public Vector[] channelMessages;
	/**
	 * Set from the highlighted line only when the action menu is opened; they feed
	 * buildChannelMenu.
	 */
	public String cmdContext = null;
	public String cmdTitle = null;
	public String cmdExtra = null;

	// Colors for chat banner tabs
	public static int[] tabColors = { 0xc4d6d8, 0x2b3546, 0x3f5572, 0x21262e,
			0, 0xe7ebeb, 0x70757c, 0x8a949f, 0x616367, 0x6a7074, };
	public int visibleTabs;
	public int firstTab;
	public int tabCursor;
	/** Width of one chat banner tab, in pixels */
	public static int tabWidth = MainCanvas.titleWidth / 2 + 16;

	/**
	 * Always returns -1000. Keys 50 and 56, sent by the touch arrows, and the other keys pass
	 * through MainCanvas.mapKeyToGameAction, so the branches below test both raw keys and mapped
	 * actions.
	 */
	public final int passThrough(int key) {
		int gameAction = MainCanvas.mapKeyToGameAction(key);
		// Close this screen
		if (key == -7 || key == 35) {
			// Closing does not return early, so the same key can still reach the branches below.
			MainCanvas.inputScreen.entries.removeElement(this);
			MainCanvas.inputScreen.mode = 0;
		}
		if (key == 53) {
			// Send message
			MainCanvas.sendMessage("\u001c" + channelDescs[selectedChannel]);
		} else if (gameAction == 1) {
			// Moves the highlight up one row, and only scrolls once it is on the top row.
			if (cursorIndex[selectedChannel] > 0) {
				cursorIndex[selectedChannel]--;
			} else if (scrollOffset[selectedChannel] > 0) {
				scrollOffset[selectedChannel]--;
			}
			// Keeps the cursor within the rows that fully fit from the current scroll offset.
			if (cursorIndex[selectedChannel] >= countVisibleRows(
					bottomMargin - topMargin, true)) {
				cursorIndex[selectedChannel] = Math.max(0, countVisibleRows(bottomMargin
						- topMargin, true) - 1);
			}
		} else if (gameAction == 6) {
			// n is how many whole lines fit from scrollOffset; the list scrolls only when the
			// cursor is on the last of them and more lines follow.
			int n = countVisibleRows(bottomMargin - topMargin, true);
			if (cursorIndex[selectedChannel] < n - 1) {
				cursorIndex[selectedChannel]++;
			} else if (scrollOffset[selectedChannel] + n < channelMessages[selectedChannel]
					.size()) {
				scrollOffset[selectedChannel]++;
			}
			if (cursorIndex[selectedChannel] >= countVisibleRows(bottomMargin
					- topMargin, true)) {
				cursorIndex[selectedChannel] = Math.max(0, countVisibleRows(bottomMargin
						- topMargin, true) - 1);
			}
		} else if (key == -6 || gameAction == 8) {
			int i = scrollOffset[selectedChannel] + cursorIndex[selectedChannel];
			if (i < channelMessages[selectedChannel].size()) {
				ChatLine2 cl = (ChatLine2) channelMessages[selectedChannel]
						.elementAt(i);
				Util.setSource(cl.text, 0, "\u001b");
				cmdContext = Util.nextToken();
				cmdExtra = Util.nextToken();
				cmdTitle = Util.nextToken();
			} else {
				cmdContext = null;
				cmdTitle = null;
				cmdExtra = null;
			}
			String s = buildChannelMenu();
			if (s != null) {
				MainCanvas.outputLines.addElement(s);
			}
		} else if (gameAction == 2) {
			// Moves the tab cursor inside the visible strip first, then shifts the strip, and from
			// the first tab wraps to the last page with the cursor on its last tab.
			if (tabCursor > 0) {
				tabCursor--;
			} else if (firstTab > 0) {
				firstTab--;
			} else {
				tabCursor = visibleTabs - 1;
				firstTab = channelNames.length - visibleTabs;
			}
			if (selectedChannel > 0) {
				selectedChannel--;
			} else {
				selectedChannel = channelNames.length - 1;
			}
			// Changing channel scrolls to the bottom of the new channel's list.
			clampScroll();
		} else if (gameAction == 5) {
			if (tabCursor < visibleTabs - 1) {
				tabCursor++;
			} else if (firstTab + tabCursor < channelNames.length - 1) {
				firstTab++;
			}
			// selectedChannel moves together with firstTab + tabCursor; wrapping past the last
			// channel resets the strip to the first page.
			if (selectedChannel < channelNames.length - 1) {
				selectedChannel++;
			} else {
				selectedChannel = 0;
				firstTab = 0;
				tabCursor = 0;
			}
			clampScroll();
		} else if (key == 48) { // 0
			clampScroll();
		}
		// countVisibleRows can make the offset negative when it returns 0 for a too-tall line, so
		// this floors it.
		if (scrollOffset[selectedChannel] < 0) {
			scrollOffset[selectedChannel] = 0;
		}
		return -1000;
	}

	public final void paint(Graphics g) {
		int y = 0;
		int i = scrollOffset[selectedChannel];
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		MainCanvas.instance.fillTiled(g, "tou5", 0, 0, MainCanvas.screenWidth,
				MainCanvas.screenHeight);

		drawTabs(g);
		int j;
		// i is the absolute message index and j the row on screen; drawing stops once y passes the
		// list height, so the last row drawn may be clipped.
		for (j = 0; i < channelMessages[selectedChannel].size(); i++, j++) {
			ChatLine2 cl = (ChatLine2) channelMessages[selectedChannel]
					.elementAt(i);
			if (y > bottomMargin - topMargin) {
				break;
			}
			// The highlight is filled behind the cursor row, clipped to that row, before the line
			// is drawn.
			if (j == cursorIndex[selectedChannel]) {
				g.setClip(0, topMargin + y, MainCanvas.screenWidth - 13,
						cl.height);
				g.setColor(0x21849C);
				g.fillRect(5, topMargin + y, MainCanvas.screenWidth - 13,
						cl.height);
			}
			cl.draw(g, 5, topMargin + y);
			y += cl.height;
		}
		// The scrollbar appears only when fewer rows were drawn than the channel holds, and its
		// position is the absolute index of the highlighted line.
		if (j < channelMessages[selectedChannel].size()) {
			MainCanvas.drawScrollbar(g, MainCanvas.screenWidth - 11,
					topMargin + 4, bottomMargin - topMargin - 10,
					channelMessages[selectedChannel].size(),
					scrollOffset[selectedChannel] + cursorIndex[selectedChannel]);
		}

		MainCanvas.instance.drawSoftKeys(g, "\u4e92\u52a8",
				"\u53d6\u6d88", false);
		MainCanvas.instance.drawButton(g,
				(MainCanvas.screenWidth - 2 * MainCanvas.titleWidth - 14) / 2,
				MainCanvas.screenHeight - MainCanvas.fontHeight - 10,
				2 * MainCanvas.titleWidth + 14, MainCanvas.fontHeight + 5);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0xffffff);
		g.drawString("5\u952e\u53d1\u8a00", MainCanvas.screenWidth / 2,
				MainCanvas.screenHeight - 8, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 
	 * @param pe
	 * @return null if the touch was handled here, otherwise the touch point
	 */
	public final int[] getDefaultIds(int[] pe) {
		// pe is the touch point as {x, y}.
		if (pe == null) {
			// Nothing to handle
		} else if (MainCanvas.handleKeypadTouch(this)) {
			// If something selected, don't process the event further
			return null;
		} else {
			// Scroll up and scroll down buttons
			if (MainCanvas.inRect(pe, MainCanvas.screenWidth - 20,
					20 - MainCanvas.tick % 4, 20, 20)) {
				this.passThrough(50);
			} else if (MainCanvas.inRect(pe, MainCanvas.screenWidth - 20,
					MainCanvas.screenHeight - 20 + MainCanvas.tick % 4, 20, 20)) {
				this.passThrough(56);

				// Select a chat message
			} else if (pe[1] > topMargin && pe[1] < bottomMargin) {
				// Adds line heights from scrollOffset until they pass the touch y; v - 1 is then
				// the touched row. Past the last message v is bumped once more so the row lands
				// outside the list.
				int c = 0;
				int v = 0;
				while (pe[1] > topMargin + c) {
					if (scrollOffset[selectedChannel] + v >= channelMessages[selectedChannel]
							.size()) {
						v++;
						break;
					}
					c += ((ChatLine2) channelMessages[selectedChannel]
							.elementAt(scrollOffset[selectedChannel] + v)).height;
					v++;
				}
				if (v - 1 < countVisibleRows(bottomMargin - topMargin, true)) {
					// Tapping the row that is already highlighted opens its action menu, the same
					// as key -6; any other row only moves the highlight.
					if (cursorIndex[selectedChannel] == v - 1) {
						this.passThrough(-6);
					} else {
						cursorIndex[selectedChannel] = v - 1;
					}
				} else {
					// Touched beyond the visible rows
					clampScroll();
				}

				// Select a chat channel tab
			} else if (pe[1] < topMargin && pe[0] > 15
					&& pe[0] < 15 + visibleTabs * tabWidth) {
				// Tabs start at x = 15; e.g. with tabWidth 40 a touch at x = 100 gives (100 - 15)
				// / 40 = 2, the third visible tab.
				tabCursor = (pe[0] - 15) / tabWidth;
				selectedChannel = firstTab + tabCursor;
				clampScroll();
			} else if (pe[1] > MainCanvas.screenHeight - 30
					&& pe[1] < MainCanvas.screenHeight
					&& pe[0] < MainCanvas.titleWidth * 2 + 5) {
				this.passThrough(-6);
			} else if (pe[1] > MainCanvas.screenHeight - 30
					&& pe[1] < MainCanvas.screenHeight
					&& pe[0] > MainCanvas.screenWidth - MainCanvas.titleWidth * 2
							- 5) {
				this.passThrough(-7);
			} else if (pe[1] > MainCanvas.screenHeight - 30
					&& pe[1] < MainCanvas.screenHeight
					&& pe[0] > MainCanvas.screenWidth / 2 - MainCanvas.titleWidth
					&& pe[0] < MainCanvas.screenWidth / 2 + MainCanvas.titleWidth) {
				this.passThrough(53);
			} else {
				return pe; // Not handled here
			}
		}
		return null;
	}

	public final byte validate(Vector vector) {
		return 0;
	}

	/**
	 * s is a '|'-separated list of name,description entries split at the first comma; an entry
	 * with no comma makes substring(0, -1) throw. Per-channel arrays are allocated only while
	 * channelEnabled is null, so a later call keeps the old arrays and their sizes.
	 */
	public final void loadChannels(String s) {
		Vector vector = new Vector();
		int last = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '|') {
				vector.addElement(s.substring(last, i));
				last = i + 1;
			}
		}
		vector.addElement(s.substring(last));
		channelNames = new String[vector.size()];
		channelDescs = new String[vector.size()];
		vector.copyInto(channelNames);
		for (int i = 0; i < channelNames.length; i++) {
			channelDescs[i] = channelNames[i]
					.substring(channelNames[i].indexOf(',') + 1);
			channelNames[i] = channelNames[i].substring(0, channelNames[i]
					.indexOf(','));
		}
		if (channelEnabled == null) {
			channelEnabled = new boolean[channelNames.length];
			scrollOffset = new int[channelNames.length];
			cursorIndex = new int[channelNames.length];
			channelMessages = new Vector[channelNames.length];
			for (int k = 0; k < channelMessages.length; k++) {
				channelMessages[k] = new Vector();
			}
		}
		// Same width as tabWidth; e.g. screenWidth 240 and titleWidth 48 give 210 / 40 = 5 tabs,
		// then capped at the channel count.
		visibleTabs = (MainCanvas.screenWidth - 30)
				/ (MainCanvas.titleWidth / 2 + 16);
		visibleTabs = (visibleTabs > channelNames.length) ? channelNames.length
				: visibleTabs;
		loadChannelStates();
	}

	private static void saveChannelStates() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < channelEnabled.length; i++) {
			sb.append(channelEnabled[i] ? "1" : "0");
		}
		// One character per channel, in channel order, read back by loadChannelStates.
		MainCanvas.settings.put("channelopen", sb.toString());
		MainCanvas.saveSettings();
	}

	private static void loadChannelStates() {
		String s = (String) MainCanvas.settings.get("channelopen", 0);
		if (s != null) {
			for (int i = 0; i < channelEnabled.length; i++) {
				// Channels with no character in the stored string, and every channel when nothing
				// is stored, start enabled.
				if (i >= s.length() || s.charAt(i) == '1') {
					channelEnabled[i] = true;
				} else {
					channelEnabled[i] = false;
				}
			}
		} else {
			for (int i = 0; i < channelEnabled.length; i++) {
				channelEnabled[i] = true;
			}
		}
	}

	/**
	 * Returns null when no item was added: the header alone is 18 characters, under the limit of
	 * 20, while any added item makes the string longer.
	 */
	private String buildChannelMenu() {
		String s = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c"; // Select an action
		if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
			// Channel chat
			s += "|[\u001cc7]\u9891\u9053\u53d1\u8a00"; // Speak on channel
		}
		// Fields that were null when the line was built come back as the text "null", which is why
		// that text is tested as well as null.
		if (!"a".equals(cmdExtra) && cmdExtra != null
				&& !cmdExtra.equals("null")) {
			s += "|[\u001b<input(box)(x:chatfb 1 " + cmdExtra + " )>"
					+ "\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" // Please enter conversation
					+ "]"
					+ "\u8ddf\u4ed6\u79c1\u804a" // Private chat with this person
					+ "|[chatfb 2 "
					+ cmdExtra
					+ "]"
					+ "\u67e5\u770b\u8d44\u6599" // View info
					+ "|[chatfb 3 "
					+ cmdExtra
					+ "]"
					+ "\u52a0\u4e3a\u597d\u53cb" // Add to friends
					+ "|[chatfb 4 " + cmdExtra + "]"
					+ "\u5c4f\u853d\u6b64\u4eba"; // Block this person
		}
		if (cmdContext != null && !cmdContext.equals("null")) {
			s += "|[chatgoods check " + cmdContext + "]"
					+ "\u67e5\u770b" // View
			+ cmdTitle;
		}
		if (channelNames[selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
			s += "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053"; // Set
			// chat
			// channels
		}
		if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
			s += "|[\u001cf1]\u5723\u65e8\u804a\u5929"; // Imperial edict chat
		}
		if (s.length() < 20) {
			return null;
		}
		return s;
	}

	/**
	 * Skips channels whose names contain either of the two tested strings; each item's command
	 * ends with the channel index, which toggleChannel reads back.
	 */
	public static void showChannelSettings() {
		StringBuffer sb = new StringBuffer(
				"<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
		// Set channel switches
		for (int i = 0; i < channelEnabled.length; i++) {
			if (channelNames[i].indexOf("\u4e92\u52a8") >= 0
					|| channelNames[i].indexOf("\u7cfb\u7edf") >= 0) {
				continue;
			}
			sb.append("|[\u001bchannelSet" + i + "]"
					+ "\u4fee\u6539"); // Modify
			sb.append(channelNames[i]);
			sb.append("<");
			if (channelEnabled[i]) {
				sb.append("\u001b3\u63a5\u6536\u4e2d\u001ba"); // Receiving
			} else {
				sb.append("\u001b1\u4e0d\u63a5\u6536\u001ba"); // Not receiving
			}
			sb.append(">");
		}
		MainCanvas.outputLines.addElement(sb.toString());
	}

	/**
	 * The channel index is the last character taken as a digit, so only channels 0 to 9 can be
	 * toggled. A trailing "?" does nothing.
	 */
	public static void toggleChannel(String s) {
		if (s.endsWith("?")) {
			return;
		}
		int chan = s.charAt(s.length() - 1) - '0';
		channelEnabled[chan] = !channelEnabled[chan];
		// The full on/off string is sent and also saved, then a notice naming the channel and its
		// new state is added to the output.
		StringBuffer sb = new StringBuffer("channelswitch ");
		for (int i = 0; i < channelEnabled.length; i++) {
			if (channelEnabled[i]) {
				sb.append('1');
			} else {
				sb.append('0');
			}
		}
		MainCanvas.sendMessage(sb.toString());
		saveChannelStates();
		sb.setLength(0);
		sb.append("<pmg>\u4f60\u5f00\u59cb"); // You've begun
		if (channelEnabled[chan]) {
			sb.append("\u001b3\u63a5\u6536\u001ba"); // Receiving
		} else {
			sb.append("\u001b1\u8fc7\u6ee4\u001ba"); // Filtering
		}
		sb.append(channelNames[chan]);
		sb.append("\u7684\u4fe1\u606f\u4e86"); // messages
		MainCanvas.outputLines.addElement(sb.toString());
	}

	public final void addMessage(String s) {
		// The displayed text is everything after OptionParser.indexOfDelimiter(s). Lines with an
		// unknown channel tag are dropped unless the tag is "f1", and lines for a disabled channel
		// are dropped too.
		String text = s.substring(OptionParser.indexOfDelimiter(s) + 1);
		String channelTag = parseChannelTag(s);
		int ch = findChannelIndex(channelTag);
		if (ch == -1 && !"f1".equals(channelTag)) {
			return;
		} else if (ch >= 0 && ch < channelNames.length && !channelEnabled[ch]) {
			return;
		}

		// These locals shadow the fields of the same names; the fields change only when a line is
		// picked in passThrough.
		String cmdTitle = null;
		String cmdCtx = null;
		String cmdExtra = null;
		if (channelDescs != null) {
			int x = s.indexOf("(id:");
			if (s.indexOf("(goodsid:") != -1) {
				String tName = s.substring(s.indexOf("id:") + 3, s.indexOf(")",
						s.indexOf("id:")));
				int z = tName.indexOf("|");
				// The goods value is split at '|': the part before it becomes the title shown in
				// the menu, the part after it the context passed to the goods command.
				cmdTitle = tName.substring(0, z);
				cmdCtx = tName.substring(z + 1);
			}
			if (s.indexOf("(name:") != -1) {
				cmdExtra = s.substring(s.indexOf("name:") + 5, s.indexOf(")",
						s.indexOf("name:")));
			}
		}
		int index = 0;
		char color = '9'; // Gray
		int rightMargin = MainCanvas.screenWidth - 10 - 6;
		ChatLine2 cl = new ChatLine2('9', bottomMargin);
		// String concatenation turns null parts into "null", which buildChannelMenu tests for.
		cl.text = cmdCtx + '\u001b' + cmdExtra + '\u001b' + cmdTitle;
		while (index < text.length()) {
			MenuItem me = new MenuItem();
			// Wraps the text into segments no wider than rightMargin; each segment starts in the
			// colour the previous one ended with, taken from MenuItem.lastChar.
			index = me.init(text, index, rightMargin, color, '9');
			color = MenuItem.lastChar;
			cl.addSegment(me);
		}
		// An "f1" line is added to every channel whose name lacks the tested string, and any other
		// line also goes to channel 0. One ChatLine2 object is shared by all the lists it joins.
		if ("f1".equals(channelTag)) {
			for (int j = 0; j < channelNames.length; j++) {
				if (channelNames[j].indexOf("\u7cfb\u7edf") < 0) { // not "system"
					appendMessage(cl, j);
				}
			}
		} else if (ch >= 0 && ch < channelNames.length) {
			if (channelMessages != null) {
				appendMessage(cl, ch);
			}
			// Non-system messages are also shown on channel 0
			if (ch != 0 && channelNames[ch].indexOf("\u7cfb\u7edf") < 0)// not "system"
			{
				appendMessage(cl, 0);
			}
		}
	}

	/**
	 * Trims the oldest line once the channel holds more than its capacity, and on the selected
	 * channel moves the offset, or failing that the cursor, up one so the same message stays
	 * highlighted.
	 */
	private void appendMessage(ChatLine2 cl, int ch) {
		channelMessages[ch].addElement(cl);
		int capacity = ch >= channelCapacity.length ? 20
				: channelCapacity[ch];
		if (channelMessages[ch].size() > capacity) {
			channelMessages[ch].removeElementAt(0);
			if (selectedChannel == ch) {
				if (scrollOffset[selectedChannel] > 0) {
					scrollOffset[selectedChannel]--;
				} else if (cursorIndex[selectedChannel] > 0) {
					cursorIndex[selectedChannel]--;
				}
			}
		}
		// If the highlight sat on the line just before the new one, the reader was at the bottom,
		// so the view follows the new line.
		if (selectedChannel == ch
				&& scrollOffset[selectedChannel]
						+ cursorIndex[selectedChannel] == channelMessages[selectedChannel]
						.size() - 2) {
			clampScroll();
		}
	}

	/**
	 * Returns the text between "(chnl:" and the next ")", or null if the tag is missing or sits at
	 * index 0.
	 */
	private static String parseChannelTag(String s) {
		int st = s.indexOf("(chnl:");
		int en = s.indexOf(")", st + 1);
		if (st > 0 && en > st) {
			return s.substring(st + 6, en);
		}
		return null;
	}

	private static int findChannelIndex(String s) {
		if (channelDescs == null || s == null) {
			return -1;
		}
		for (int j = 0; j < channelDescs.length; j++) {
			if (channelDescs[j] != null && s.equals(channelDescs[j])) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Each tab is drawn as nested rectangles, one per colour, each inset one pixel per side and
	 * two pixels shorter than the last. The first half of tabColors colours the selected tab and
	 * the second half the others. Only the first character of each name is shown.
	 */
	private void drawTabs(Graphics g) {
		MainCanvas.instance.drawButton(g, 0, topMargin - 5, MainCanvas.screenWidth, MainCanvas.screenHeight - topMargin - MainCanvas.fontHeight - 12);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int x = 15;
		int stripes = tabColors.length / 2;
		int i;
		for (i = firstTab; i < firstTab + visibleTabs; i++) {
			for (int j = 0; j < stripes; j++) {
				if (selectedChannel == i) {
					g.setColor(tabColors[j]);
				} else {
					g.setColor(tabColors[j + stripes]);
				}
				g.fillRect(x + j, 0, tabWidth - 2 * j, MainCanvas.fontHeight + 4 - 2 * j);
			}
			if (selectedChannel == i) {
				g.setColor(0xffffff);
				g.drawString(channelNames[i].substring(0, 1), x + 8, 2, 0);
			} else {
				g.setColor(0xC3C3C3);
				g.drawString(channelNames[i].substring(0, 1), x + 8, 1, 0);
			}

			x += tabWidth;
		}
		int col = MainCanvas.tick & 3;
		// Card images framing the cursor tab on both sides, the right one mirrored; tick & 3 moves
		// them 0 to 3 pixels outward.
		g.drawImage(MainCanvas.cardImage, 15 + tabCursor * (tabWidth) - col - 5, topMargin - 10, Graphics.LEFT | Graphics.BOTTOM);
		g.drawRegion(MainCanvas.cardImage, 0, 0, MainCanvas.cardImage.getWidth(), MainCanvas.cardImage.getHeight(), Sprite.TRANS_MIRROR, 15 + (tabCursor + 1) * (tabWidth) + col + 5, topMargin - 10, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private int countVisibleRows(int rows, boolean forwards) {
		int k = 0;
		int l;
		if (forwards) {
			for (l = scrollOffset[selectedChannel]; l < channelMessages[selectedChannel]
					.size(); l++) {
				k += ((ChatLine2) channelMessages[selectedChannel]
						.elementAt(l)).height;
				if (k > rows) {
					return l - scrollOffset[selectedChannel];
				}
			}
			return channelMessages[selectedChannel].size()
					- scrollOffset[selectedChannel];
		} else {
			for (l = channelMessages[selectedChannel].size() - 1; l >= 0; l--) {
				k += ((ChatLine2) channelMessages[selectedChannel]
						.elementAt(l)).height;
				if (k > rows) {
					return channelMessages[selectedChannel].size() - 1 - l;
				}
			}
			return channelMessages[selectedChannel].size();
		}
	}

	public final void clampScroll() {
		int j = countVisibleRows(bottomMargin - topMargin, false);
		if (j == 0) {
			cursorIndex[selectedChannel] = 0;
			scrollOffset[selectedChannel] = 0;
		} else {
			cursorIndex[selectedChannel] = j - 1;
			scrollOffset[selectedChannel] = channelMessages[selectedChannel]
					.size() - 1 - cursorIndex[selectedChannel];
		}
	}

	/**
	 * Sets the static arrays and tab width back to the values their declarations give.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("do");
		channelCapacity = new int[] { 80, 40, 30, 20, 40, 50 };
		tabColors = new int[] { 0xc4d6d8, 0x2b3546, 0x3f5572, 0x21262e, 0, 0xe7ebeb, 0x70757c, 0x8a949f, 0x616367, 0x6a7074, };
		tabWidth = MainCanvas.titleWidth / 2 + 16;
	}

	/**
	 * Clearing channelEnabled makes the next loadChannels allocate fresh per-channel lists.
	 */
	public static void staticSuperCleaningRoutine() {
		channelNames = null;
		channelDescs = null;
		channelEnabled = null;
	}
}
