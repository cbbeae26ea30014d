/*
 * Shows chat channels as a row of tabs over a scrolling list of message blocks, with a highlighted
 * cursor for each channel. Incoming text enters through addMessage, which reads the channel, goods
 * and name tags, wraps the text into an ItemList5 and files it under one or more channels, each
 * capped in length. Touches reach transform, which maps hit areas onto key codes and replays them
 * through getSize, so touch and keypad follow the same scroll, tab and action rules. loadChannels
 * must run first, because it fills the static name and key tables and allocates the per-channel
 * offsets, cursors and message lists that drawing and input index by selectedChannel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

public final class ChannelScreen4 implements Renderer4 {

	static {
		MultiME.classLoaded("ok");
	}

	/**
	 * The message area begins one text row plus ten pixels below the top, which leaves room for
	 * the tab strip.
	 */
	public int topMargin = MainCanvas4.fontHeight + 10;
	/**
	 * The lower edge comes from a fixed 220 rather than screenHeight, so bottomY - topMargin is
	 * the pixel height that every fit calculation and the draw loop use.
	 */
	public int bottomY = 220 - MainCanvas4.fontHeight;

	/**
	 * Display names and channel keys are parallel arrays filled by loadChannels; index i in one
	 * matches index i in the other and in every per-channel array.
	 */
	public static String[] channelNames;
	public static String[] channelKeys;

	/**
	 * Sets the maximum number of messages kept for each channel index; addToChannel uses 20 for
	 * any index beyond this table.
	 */
	public static int[] channelLimits = { 80, 40, 30, 20, 40, 50 };

	/**
	 * The first half of the entries paints the selected tab and the second half paints the others,
	 * one colour per nested rectangle in drawTabs.
	 */
	public static int[] colors = { 0xc4d6d8, 0x2b3546, 0x3f5572, 0x21262e,// 12900056,2831686,4150642,2172462,
			// 选中底色
			0, 0xe7ebeb, 0x70757c, 0x8a949f, 0x616367, 0x6a7074,// 15199211,7370108,9082015,6382439,6975604,
			// 未选中底色
	};

	/**
	 * 记录每个频道是否收听
	 */
	public static boolean[] channelEnabled;

	/**
	 * Holds the absolute channel index, while tabCursor and tabOffset only place its tab within
	 * the visible strip.
	 */
	public int selectedChannel;

	/**
	 * 频道消息滚动的位置
	 */
	public int[] scrollOffsets;
	/**
	 * 频道消息鼠标光标的位置
	 */
	public int[] cursors;
	/**
	 * Holds one Vector of ItemList5 blocks per channel, oldest first; a broadcast block is the
	 * same object placed in several lists.
	 */
	public Vector[] channelMessages;

	/**
	 * Returns null when the touch was consumed and the original point otherwise; key[0] is x and
	 * key[1] is y. Most branches replay a key code through getSize.
	 */
	public final int[] transform(int[] key) {
		if (key == null)
			return null;
		if (MainCanvas4.handleKeypadTouch(this)) {
			return null;
		}
		// The arrow hit boxes shift by frameCounter % 4 pixels, so they follow the arrows as they
		// move from frame to frame.
		if (MainCanvas4.isInRect(key, MainCanvas4.screenWidth - 20, 20 - MainCanvas4.frameCounter % 4,
				20, 20)) {// // 触摸屏上翻
			getSize(50);
			return null;
		} else if (MainCanvas4.isInRect(key, MainCanvas4.screenWidth - 20, MainCanvas4.screenHeight - 20 + MainCanvas4.frameCounter % 4, 20,
				20)) {// 触摸屏下翻
			getSize(56);
			return null;
		} else if (key[1] > topMargin && key[1] < bottomY) {
			// Sums the heights of the visible messages until the sum reaches the touch row,
			// leaving i one past the touched message. Example: heights of 20, topMargin 30 and y
			// 55 add 20, then 40, and stop with i = 2, so view row 1 is hit.
			int i = 0;
			for (int j = 0; key[1] > topMargin + j;) {
				// A touch below the last message pushes i past the list, so the fit test below
				// sends it to resetCursor.
				if (scrollOffsets[selectedChannel] + i >= channelMessages[selectedChannel]
						.size()) {
					i++;
					break;
				}
				j = j
						+ ((ItemList5) (ItemList5) channelMessages[selectedChannel]
								.elementAt(i + scrollOffsets[selectedChannel])).totalHeight;
				i++;
			}
			if (i - 1 < countFittingMessages(bottomY - topMargin, true)) {
				// Tapping the already highlighted message acts as the fire key and opens the
				// action menu; a first tap only moves the cursor.
				if (cursors[selectedChannel] == i - 1) {
					getSize(-6);
				} else {
					cursors[selectedChannel] = i - 1;
				}
			} else {
				resetCursor();
			}
			return null;
		} else if (key[1] < topMargin && key[0] > 15
				&& key[0] < 15 + visibleTabs * tabWidth) {
			// Finds the tab from the x offset; for example, tabWidth 28 and x 50 give (50 - 15) /
			// 28 = 1, the second visible tab.
			tabCursor = (key[0] - 15) / tabWidth;
			selectedChannel = tabOffset + tabCursor;
			resetCursor();
			return null;
		} else if (key[1] > MainCanvas4.screenHeight - 30
				&& key[1] < MainCanvas4.screenHeight
				&& key[0] < MainCanvas4.textWidth * 2 + 5) {
			// 互动按钮
			getSize(-6);
			return null;
		} else if (key[1] > MainCanvas4.screenHeight - 30
				&& key[1] < MainCanvas4.screenHeight
				&& key[0] > MainCanvas4.screenWidth - MainCanvas4.textWidth * 2 - 5) {
			// 取消按钮，返回
			getSize(-7);
			return null;
		} else if (key[1] > MainCanvas4.screenHeight - 30 && key[1] < MainCanvas4.screenHeight
				&& key[0] > MainCanvas4.screenWidth / 2 - MainCanvas4.textWidth
				&& key[0] < MainCanvas4.screenWidth / 2 + MainCanvas4.textWidth) {
			// 中央按钮，5发言
			getSize(53);
			return null;
		}
		return key;
	}

	public String goodsId;
	public String goodsInfo;
	public String targetName;

	/**
	 * Handles one key code and always returns -1000. Codes -7 and 35 close the screen, 53 sends
	 * the speak command and 48 jumps to the newest message. The action values 1, 6, 2, 5 and 8
	 * match the MIDP Canvas game actions up, down, left, right and fire.
	 */
	public final int getSize(int key) {
		int action = MainCanvas4.toGameAction(key);

		if (key == -7
				|| key == 35) {
			MainCanvas4.controller.menuStack.removeElement(this);
			MainCanvas4.controller.chatMode = 0;
		}

		if (key == 53) { // 5
			String ck = channelKeys[selectedChannel];
			// The speak command is the selected channel key prefixed with the \034 character.
			MainCanvas4.sendMessage("\034" + ck);
		} else if (action == 1) { // up
			// Up moves the cursor first and scrolls only once the cursor is on the top row; the
			// clamp after it keeps the cursor within the rows that now fit.
			if (cursors[selectedChannel] > 0) {
				cursors[selectedChannel]--;
			} else if (scrollOffsets[selectedChannel] > 0) {
				scrollOffsets[selectedChannel]--;
			}
			if (cursors[selectedChannel] >= countFittingMessages(bottomY
					- topMargin, true)) {
				cursors[selectedChannel] = Math.max(0, countFittingMessages(
						bottomY - topMargin, true) - 1);
			}
		} else if (action == 6) { // down
			// Down mirrors up: the cursor moves to the last fitting row, then the offset advances
			// while more messages remain below the view.
			int cnt = countFittingMessages(bottomY - topMargin, true);
			if (cursors[selectedChannel] < cnt - 1) { // 未到底部
				cursors[selectedChannel]++;
			} else if (scrollOffsets[selectedChannel]
					+ cnt < channelMessages[selectedChannel]
					.size()) {
				scrollOffsets[selectedChannel]++;
			}
			if (cursors[selectedChannel] >= countFittingMessages(bottomY
					- topMargin, true)) {
				cursors[selectedChannel] = Math.max(0, countFittingMessages(
						bottomY - topMargin, true) - 1);
			}
		} else if (key == -6 || action == 8) {// fire
			String msg;
			// Gives the absolute index of the highlighted message; in an empty channel, or with
			// the cursor past the end, the three goods fields are cleared and the menu leaves out
			// their entries.
			int off = scrollOffsets[selectedChannel] + cursors[selectedChannel];
			if (off < channelMessages[selectedChannel].size()) {
				ItemList5 item = (ItemList5) channelMessages[selectedChannel]
						.elementAt(off);
				// 解析goodsId, targetName, goodsInfo
				TextUtil3.setSource(item.title, 0, "\033");
				goodsId = TextUtil3.nextToken();
				targetName = TextUtil3.nextToken();
				goodsInfo = TextUtil3.nextToken();
			} else {
				goodsId = null;
				targetName = null;
				goodsInfo = null;
			}

			if ((msg = buildChannelMenu()) != null) {
				MainCanvas4.messageQueue.addElement(msg);
			}
		} else if (action == 2) { // left
			// 字优先移位
			if (tabCursor > 0) {
				tabCursor--;
			} else if (tabOffset > 0) {
				tabOffset--;
			} else {
				// 开头，移动到尾部
				tabCursor = visibleTabs - 1;
				tabOffset = channelNames.length - visibleTabs;
			}
			if (selectedChannel > 0) {
				selectedChannel--;
			} else {
				selectedChannel = channelNames.length - 1;
			}
			resetCursor();
		} else if (action == 5) { // right
			// 字优先移位
			if (tabCursor < visibleTabs - 1) {
				tabCursor++;
			} else if (tabOffset + tabCursor < channelNames.length
					- 1) {
				tabOffset++;
			}
			if (selectedChannel < channelNames.length - 1) {
				selectedChannel++;
			} else {
				selectedChannel = 0;
				tabOffset = 0;
				tabCursor = 0;
			}

			resetCursor();
		} else if (key == 48) {
			// 重新定位到底部
			resetCursor();
		}
		if (scrollOffsets[selectedChannel] < 0) {
			scrollOffsets[selectedChannel] = 0;
		}

		return -1000;
	}

	/**
	 * Jumps to the newest message: it counts how many messages fit when filling upward from the
	 * end, puts the cursor on the last of them and sets the offset so they fill the view. Example:
	 * 10 messages with 4 fitting give cursor 3 and offset 6, which shows messages 6 to 9 with 9
	 * highlighted.
	 */
	public final void resetCursor() {
		int cnt = countFittingMessages(bottomY - topMargin, false);
		if (cnt == 0) {
			cursors[selectedChannel] = 0;
			scrollOffsets[selectedChannel] = 0;
		} else {
			cursors[selectedChannel] = cnt - 1;
			scrollOffsets[selectedChannel] = (channelMessages[selectedChannel]
					.size() - 1)
					- cursors[selectedChannel];
		}
	}

	/**
	 * Counts the messages whose heights add up to no more than height, starting from the scroll
	 * offset when forward and from the last message otherwise. Example: height 100 and heights 40,
	 * 40, 40 stop at the third and return 2; if all fit, the rest of the list is counted.
	 */
	private int countFittingMessages(int height, boolean forward) {
		int total = 0;
		if (forward) {
			for (int i = scrollOffsets[selectedChannel]; i < channelMessages[selectedChannel]
					.size(); i++) {
				total += ((ItemList5) (channelMessages[selectedChannel]
						.elementAt(i))).totalHeight;
				if (total > height) {
					return i - scrollOffsets[selectedChannel];
				}
			}
			return channelMessages[selectedChannel].size()
					- scrollOffsets[selectedChannel];
		} else {
			for (int i = channelMessages[selectedChannel].size() - 1; i >= 0; i--) {
				total += ((ItemList5) (channelMessages[selectedChannel]
						.elementAt(i))).totalHeight;
				if (total > height) {
					return channelMessages[selectedChannel].size() - 1 - i;
				}
			}
			return channelMessages[selectedChannel].size();
		}
	}

	public final void draw(Graphics g) {
		int selected = scrollOffsets[selectedChannel];
		g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		MainCanvas4.instance.drawTiled(g, "tou5", 0, 0, MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);

		int accumulatedHeight = 0;
		drawTabs(g);

		int i = 0;

		for (i = selected; i < channelMessages[selectedChannel]
				.size(); i++) {
			ItemList5 item = (ItemList5) channelMessages[selectedChannel]
					.elementAt(i);
			// The test runs before drawing, so the message that starts inside the area is still
			// painted.
			if (accumulatedHeight > bottomY - topMargin) {
				break;
			}
			if (i - selected == cursors[selectedChannel]) {
				// The highlight is clipped to the cursor row so its fill stays off the
				// neighbouring rows.
				g.setClip(0, accumulatedHeight + topMargin, MainCanvas4.screenWidth
						- 13, item.totalHeight);

				g.setColor(0x21849c); // 光标底色

				g.fillRect(5, accumulatedHeight + topMargin, MainCanvas4.screenWidth
						- 13, item.totalHeight);
			}

			item.paintItems(g, 5, accumulatedHeight + topMargin);
			accumulatedHeight += item.totalHeight;
		}

		// 未能全部显示时绘制滚动条
		if (i - selected < channelMessages[selectedChannel].size()) {
			MainCanvas4.drawScrollBar(g, MainCanvas4.screenWidth - 11, topMargin + 4, bottomY
					- topMargin - 10,
					channelMessages[selectedChannel].size(),
					(scrollOffsets[selectedChannel] + cursors[selectedChannel]));
		}

		MainCanvas4.instance.drawSoftkeys(g, "互动", "取消",
				false);

		// 绘制中间按钮
		MainCanvas4.instance.drawTouchButton(g, (MainCanvas4.screenWidth - 2
				* MainCanvas4.textWidth - 14) / 2, MainCanvas4.screenHeight
				- MainCanvas4.fontHeight - 10, 2 * MainCanvas4.textWidth + 14,
				MainCanvas4.fontHeight + 5);

		g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		g.setColor(0xffffff);
		g.drawString("5键发言", MainCanvas4.screenWidth / 2,
				MainCanvas4.screenHeight - 8, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Draws visibleTabs tabs starting at tabOffset. Each tab is a set of nested rectangles, one
	 * pixel smaller per side for each colour, showing the first character of the channel name. The
	 * highlighted tab is then framed by the card image and its mirror.
	 */
	private void drawTabs(Graphics g) {
		MainCanvas4.instance.drawTouchButton(g, 0, topMargin - 5,
				MainCanvas4.screenWidth, MainCanvas4.screenHeight - topMargin
						- MainCanvas4.fontHeight - 12);

		g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		// Half the colour table sets both how many nested rectangles each tab gets and where the
		// unselected colours start.
		int half = colors.length / 2;

		int tabX = 15;
		for (int i = tabOffset; i < tabOffset + visibleTabs; i++) {
			for (int j = 0; j < half; j++) {
				if (selectedChannel == i) {
					g.setColor(colors[j]);
				} else {
					g.setColor(colors[j + half]);
				}
				g.fillRect(tabX + j, 0, tabWidth - 2 * j, MainCanvas4.fontHeight
						+ 4 - 2 * j);
			}
			if (selectedChannel == i) {
				g.setColor(0xffffff);
				g.drawString(channelNames[i].substring(0, 1), tabX + 8,
						2, 0);
			} else {
				g.setColor(0xc3c3c3);
				g.drawString(channelNames[i].substring(0, 1), tabX + 8,
						1, 0);
			}
			tabX += tabWidth;
		}

		// 动态缩进缩放
		int offs = MainCanvas4.frameCounter & 3;
		g.drawImage(MainCanvas4.cardImages, 15 + tabCursor * tabWidth - offs - 5,
				topMargin - 10, Graphics.LEFT | Graphics.BOTTOM);
		g.drawRegion(MainCanvas4.cardImages, 0, 0, MainCanvas4.cardImages.getWidth(),
				MainCanvas4.cardImages.getHeight(), Sprite.TRANS_MIRROR, 15
						+ (tabCursor + 1) * tabWidth + offs + 5,
				topMargin - 10, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Uses the same width formula that loadChannels applies for visibleTabs and that transform
	 * applies for tab hits.
	 */
	public static int tabWidth = MainCanvas4.textWidth / 2 + 16;

	public int visibleTabs; // 已经被限制了不能超过频道总数

	public int tabOffset; // 标签相对于总频道的偏移

	public int tabCursor; // 当前选中标签在可见标签中的位置

	public final byte selectIndex(Vector v) {

		return 0;
	}

	/**
	 * Parses a bar-separated list of name,key pairs; for example, "World,w|Team,t" gives the names
	 * World and Team with the keys w and t. Each entry must contain a comma. Per-channel arrays
	 * are allocated only while channelEnabled is null, and then the saved switches are applied.
	 */
	public final void loadChannels(String channelData) {
		Vector v = new Vector();
		int j = 0;
		for (int i = 0; i < channelData.length(); i++) {
			if (channelData.charAt(i) == '|') {
				v.addElement(channelData.substring(j, i));
				j = i + 1;
			}
		}
		v.addElement(channelData.substring(j));
		channelNames = new String[v.size()];
		channelKeys = new String[v.size()];
		v.copyInto(channelNames);
		for (int i = 0; i < channelNames.length; i++) {
			channelKeys[i] = channelNames[i].substring(channelNames[i]
					.indexOf(',') + 1);
			channelNames[i] = channelNames[i].substring(0, channelNames[i]
					.indexOf(','));
		}

		// 首次加载时分配数组
		if (channelEnabled == null) {
			channelEnabled = new boolean[channelNames.length];
			scrollOffsets = new int[channelNames.length];
			cursors = new int[channelNames.length];
			channelMessages = new Vector[channelNames.length];
			for (int i = 0; i < channelMessages.length; i++) {
				channelMessages[i] = new Vector();
			}
		}

		// Counts the tabs that fit in the screen width less 30 pixels; for example, width 240 and
		// textWidth 24 give 210 / 28 = 7, capped at the channel count.
		visibleTabs = ((MainCanvas4.screenWidth - 30) / (MainCanvas4.textWidth / 2 + 16)) ;
		visibleTabs = visibleTabs > (channelNames.length) ? (channelNames.length)
				: visibleTabs;

		loadChannelSwitches();
	}

	/**
	 * Stores one character per channel, 1 for enabled and 0 for muted (for example "101"), under
	 * channelopen and writes the settings out.
	 */
	private static void saveChannelSwitches() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < channelEnabled.length; i++) {
			if (channelEnabled[i]) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		MainCanvas4.settings.put("channelopen", sb.toString());
		MainCanvas4.saveSettings();
	}

	private static void loadChannelSwitches() {
		String data;
		if ((data = (String) MainCanvas4.settings.get(
				"channelopen", 0)) != null) {
			for (int i = 0; i < channelEnabled.length; i++) {
				// Channels beyond the end of the stored string default to enabled.
				if (i >= data.length() || data.charAt(i) == '1') {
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
	 * Builds a menu string in which each option is a [command]label pair joined by bars. The
	 * header alone is 18 characters, so the length test returns null when no option was added.
	 */
	private String buildChannelMenu() {
		String ret;
		ret = "<menu(tou:5)>请选择操作";

		if (channelNames[selectedChannel].indexOf("系统") < 0) {
			ret += "|[\034c7]频道发言";
		}

		// Name fields parsed from a title hold the text "null" when addMessage had no name, which
		// is why that text is excluded along with a real null.
		if (!"a".equals(targetName)
				&& targetName != null
				&& !targetName.equals("null")) {
			// 显示以下菜单
			ret += "|[\033<input(box)(x:chatfb 1 " + targetName
					+ " )>请输入对话内容："
					+ "]跟他私聊|[chatfb 2 " + targetName
					+ "]查看资料|[chatfb 3 " + targetName
					+ "]加为好友|[chatfb 4 " + targetName + "]屏蔽此人";
		}
		if (goodsId != null && !goodsId.equals("null")) {
			ret += "|[chatgoods check " + goodsId + "]查看"
					+ goodsInfo;
		}

		if (channelNames[selectedChannel].indexOf("互动") >= 0) {
			ret += "|[\033channelsSet]设定频道";
		}

		if (channelNames[selectedChannel].indexOf("系统") < 0) {
			ret += "|[\034f1]圣旨聊天";
		}

		if (ret.length() < 20) {
			return null;
		}
		return ret;
	}

	/**
	 * Lists, with its receive state, every channel whose name contains neither 互动 nor 系统, then
	 * queues the menu. Each option carries channelSet followed by the channel index.
	 */
	public static void showChannelSettings() {
		StringBuffer msg = new StringBuffer("<menu(tou:5)>设置各个频道开关");
		for (int i = 0; i < channelEnabled.length; i++) {
			if (channelNames[i].indexOf("互动") < 0
					&& channelNames[i].indexOf("系统") < 0) {
				msg.append("|[\033channelSet" + i + "]修改");
				msg.append(channelNames[i]);
				msg.append("<");
				if (channelEnabled[i]) {
					msg.append("\0333接收中\033a");
				} else {
					msg.append("\0331不接收\033a");
				}
				msg.append(">");
			}
		}

		MainCanvas4.messageQueue.addElement(msg.toString());
	}

	/**
	 * Flips one channel, sends the full switch string, saves it locally and queues a notice; input
	 * ending in ? is ignored.
	 */
	public static void toggleChannel(String msg) {
		if (msg.endsWith("?")) {
			return;
		}
		// channelset0
		int chIndex = msg.charAt(msg.length() - 1) - 48;

		channelEnabled[chIndex] = !channelEnabled[chIndex];
		StringBuffer cmd = new StringBuffer("channelswitch ");
		for (int i = 0; i < channelEnabled.length; i++) {
			if (channelEnabled[i]) {
				cmd.append('1');
			} else {
				cmd.append('0');
			}
		}
		MainCanvas4.sendMessage(cmd.toString());

		saveChannelSwitches();

		// 完成后打印消息
		cmd.setLength(0);
		cmd.append("<pmg>你开始");
		if (channelEnabled[chIndex]) {
			cmd.append("\0333接收\033a");
		} else {
			cmd.append("\0331过滤\033a");
		}
		cmd.append(channelNames[chIndex]);
		cmd.append("的信息了");
		MainCanvas4.messageQueue.addElement(cmd.toString());
	}

	/**
	 * 收到频道消息后给用户看
	 */
	public final void addMessage(String msg) {
		// The displayed text is everything after the position that Controller.indexOfBracket
		// returns.
		String msg0 = msg.substring(Controller
				.indexOfBracket(msg) + 1);

		String channelTag;
		int channelIndex;
		// Messages with an unknown channel key are dropped, except for the tag f1, which becomes a
		// broadcast while channelIndex stays -1.
		if ((channelIndex = indexOfChannel((channelTag = parseChannelTag(msg)))) == -1) {
			if (!"f1".equals(channelTag)) {
				return ;
			}
		}

		// 如果接收被关闭，就不再显示
		if (channelIndex >= 0 && channelIndex < channelNames.length) {
			if (!channelEnabled[channelIndex]) {
				return;
			}
		}

		String goodsId = null;
		String chatName = null;
		String goodsInfo = null;
		if (channelKeys != null) {
			msg.indexOf("(id:");
			// 有买卖信息，要做出特殊的标记
			if (msg.indexOf("(goodsid:") != -1) {
				String flagString; // 买卖信息的串
				// Reads the goods tag up to the closing parenthesis as info|id; for example,
				// (goodsid:Sword|123) gives goodsInfo Sword and goodsId 123. The tag must contain
				// a bar.
				flagString = msg.substring(msg.indexOf("id:") + 3, msg.indexOf(
						")", msg.indexOf("id:")));
				int barIndex = flagString.indexOf("|");
				goodsInfo = flagString.substring(0, barIndex);
				goodsId = flagString.substring(barIndex + 1);
			}
			if (msg.indexOf("(name:") != -1) {
				chatName = msg.substring(msg.indexOf("name:") + 5, msg
						.indexOf(")", msg.indexOf("name:")));
			}
		}

		int from = 0;
		char index = '9';

		int itemWidth = MainCanvas4.screenWidth - 16;

		ListItem9 item;
		ItemList5 itemlist = new ItemList5(57, bottomY);
		// String concatenation stores the text "null" for any absent part, which buildChannelMenu
		// later tests for.
		itemlist.title = goodsId + '\033' + chatName + '\033' + goodsInfo;

		// Wraps the text into lines no wider than itemWidth; each setText returns where the next
		// line starts, and ListItem9.lastCode becomes the starting code of the next line.
		while (from < msg0.length()) {
			item = new ListItem9();
			from = item.setText(msg0, from, itemWidth, index,
					'9');
			index = ListItem9.lastCode;
			itemlist.add(item);
		}

		// 公告加入所有频道
		if ("f1".equals(channelTag)) {
			for (int i = 0; i < channelNames.length; i++) {
				if (channelNames[i].indexOf("系统") < 0) {
					addToChannel(itemlist, i);
				}
			}
		} else {
			if (channelIndex >= 0 && channelIndex < channelNames.length) {
				if (channelMessages != null) {
					addToChannel(itemlist, channelIndex);
				}
				if (channelIndex != 0 && channelNames[channelIndex].indexOf("系统") < 0) {
					addToChannel(itemlist, 0);
				}
			}
		}
	}

	/**
	 * Appends the block and drops the oldest one once the channel limit is exceeded; for example,
	 * the 31st block in channel 2 removes the first. When that channel is on screen, the offset or
	 * the cursor steps back so the same block stays highlighted.
	 */
	private void addToChannel(ItemList5 message, int channelIndex) {
		channelMessages[channelIndex].addElement(message);
		int limit;
		if (channelIndex >= channelLimits.length) {
			limit = 20;
		} else {
			limit = channelLimits[channelIndex];
		}
		// 有些频道是不能找到的，要避免访问非法下标
		if (channelMessages[channelIndex].size() > limit) {
			channelMessages[channelIndex].removeElementAt(0);

			if (selectedChannel == channelIndex) {
				if (scrollOffsets[selectedChannel] > 0) {
					scrollOffsets[selectedChannel]--;
				} else if (cursors[selectedChannel] > 0) {
					cursors[selectedChannel]--;
				}
			}
		}
		// Follows new messages only if the cursor was on the previous last block, which after one
		// append sits at size - 2. Example: offset 6 and cursor 3 with 11 blocks trigger
		// resetCursor.
		if (selectedChannel == channelIndex) {
			if (scrollOffsets[selectedChannel] + cursors[selectedChannel] == (channelMessages[selectedChannel]
					.size() - 2)) {
				resetCursor();
			}
		}
	}

	/**
	 * Returns the text between (chnl: and the next closing parenthesis; for example, x(chnl:w)
	 * gives w. A tag at the very start is not matched, because startIndex must be above zero.
	 */
	private static String parseChannelTag(String str) {
		int startIndex = str.indexOf("(chnl:");
		int endIndex = str.indexOf(")", startIndex + 1);
		if (startIndex > 0 && endIndex > startIndex) {
			return str.substring(startIndex + 6, endIndex);
		}
		return null;
	}

	/**
	 * Searches channelKeys in order and returns -1 when the tables are unloaded or the tag is
	 * null.
	 */
	private static int indexOfChannel(String channel) {
		if (channelKeys == null || channel == null) {
			return -1;
		}
		for (int i = 0; i < channelKeys.length; i++) {
			if (channelKeys[i] != null
					&& channel.equals(channelKeys[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Restores the static tables and tabWidth to the values the static initializers set.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ok");
		channelLimits = new int[] { 80, 40, 30, 20, 40, 50 };
		colors = new int[] { 0xc4d6d8, 0x2b3546, 0x3f5572, 0x21262e,
				0, 0xe7ebeb, 0x70757c, 0x8a949f, 0x616367, 0x6a7074 };
		tabWidth = MainCanvas4.textWidth / 2 + 16;
	}

	/**
	 * Clearing channelEnabled makes the next loadChannels allocate fresh per-channel arrays.
	 */
	public static void staticSuperCleaningRoutine() {
		channelNames = null;
		channelKeys = null;
		channelEnabled = null;
	}
}
