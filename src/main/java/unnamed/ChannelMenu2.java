/*
 * Shows a chat dialog that sorts incoming chat text into per-channel message lists and lets the
 * user browse them by keys or stylus. loadChannels must run first: it fills the shared static
 * name, ID and on/off tables, and on first use it also creates the per-channel scroll, selection
 * and message arrays. receiveMessage parses each server line, wraps it into a ChatMessage2 and
 * hands it to addMessage, which caps each list and keeps the view on the newest line. mapIndex and
 * transformArray change currentChannel, scrollOffset and selection, and render draws from those
 * same fields. Context menus and notices are built as markup strings and queued on
 * GameCore.pendingMessages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

/**
 * 聊天频道对话框
 * 
 */
public final class ChannelMenu2 implements RenderHook {

    /**
     * 频道名称
     */
    public static String[] channelNames;
    /**
     * 频道ID
     */
    public static String[] channelIds;
    /**
     * 允许接收的频道
     */
    public static boolean[] channelEnabled;
    /**
     * 各个频道缓存的消息上限
     */
    public static int[]     maxMessages;
    /**
     * Filled when the interact key is pressed, from the selected message's text, and read by
     * buildMenu; all three are set to null when the selection lies past the end of the list.
     */
    public String           goodsId;
    public String           goodsName;
    public String           targetName;
    /**
     * 对话区域起始位置
     */
    public int              topY        = GameCore.fontHeight + 10;
    /**
     * 对话区域结束位置
     */
    public int              bottomY     = 220 - GameCore.fontHeight;
    /**
     * 当前选定的频道编号
     */
    public int              currentChannel;
    /**
     * 滚动条位置
     */
    public int[]            scrollOffset;
    /**
     * 各个频道当前选定的项目号
     */
    public int[]            selection;
    /**
     * 各个频道包含的消息
     */
    public Vector[]         messages;
    /**
     * 频道标签颜色
     */
    public static int[]     colors;
    /**
     * 当前视图显示的标签数量
     */
    public int              visibleTabs;
    /**
     * 可视标签左侧偏移量
     */
    public int              tabOffset;
    /**
     * Position of the highlighted tab inside the visible window, from 0 to visibleTabs - 1; the
     * arrow-key and tab-tap handlers move it together with currentChannel, so tabOffset +
     * tabCursor names the current channel.
     */
    public int              tabCursor;
    /**
     * Set in the static initializer to titleWidth / 2 + 16; loadChannels uses the same expression
     * to work out how many tabs fit.
     */
    public static int       tabWidth;

    /**
     * 处理按键
     * 
     * @param mask
     *            键码
     * @return 固定返回 -1000
     */
    public final int mapIndex(int mask) {
        // mask is the raw key code and action is its game action; the branches below test one or
        // the other.
        int action = GameCore.mapKeyToGameAction(mask);
        // Closing the dialog does not return, so the rest of this method still handles the same
        // key.
        if (mask == -7 || mask == '#') {
            GameCore.uiLayer.layers.removeElement(this);
            GameCore.uiLayer.mode = 0;
        }
        // The command is a 0x1c character followed by the current channel ID.
        if (mask == '5') {
            GameCore.sendCommand('\u001c' + channelIds[currentChannel]);
        } else if (action == Canvas.UP) {
            // Up first moves the highlight within the window; only when it is on the first visible
            // row does the window scroll back one message.
            if (selection[currentChannel] > 0) {
                selection[currentChannel]--;
            } else if (scrollOffset[currentChannel] > 0) {
                scrollOffset[currentChannel]--;
            }
            // 调整为可显示的项目总数
            if (selection[currentChannel] >= this.countVisible(bottomY - topY, true)) {
                // Message heights differ, so after scrolling fewer rows may fit, and the selection
                // is pulled back to the last row that still fits.
                selection[currentChannel] = Math.max(0, this.countVisible(bottomY - topY, true) - 1);
            }
        } else if (action == Canvas.DOWN) {
            // Down moves the highlight until the last fitting row, then scrolls while messages
            // remain below; for example, with 10 messages, 4 fitting and offset 6, 6 + 4 is not
            // below 10, so nothing moves.
            int count = this.countVisible(bottomY - topY, true);
            if (selection[currentChannel] < count - 1) {
                selection[currentChannel]++;
            } else if (scrollOffset[currentChannel] + count < messages[currentChannel].size()) {
                scrollOffset[currentChannel]++;
            }
            // Same clamp as in the up branch, because the window contents changed.
            if (selection[currentChannel] >= this.countVisible(bottomY - topY, true)) {
                selection[currentChannel] = Math.max(0, this.countVisible(bottomY - topY, true) - 1);
            }
        } else if (mask == -6 || action == Canvas.FIRE) {
            String menu;
            ChatMessage2 msg = null;
            // Absolute index of the selected message, from the window offset plus the row within
            // the window.
            int item = scrollOffset[currentChannel] + selection[currentChannel];
            if (item < messages[currentChannel].size()) {
                msg = (ChatMessage2) messages[currentChannel].elementAt(item);
                // receiveMessage stores goodsId, targetName and goodsName joined by ESC
                // characters, and they are read back here in that order; a missing field was
                // stored as the text "null".
                StringUtil.initTokenizer(msg.text, 0, "\u001b");
                goodsId = StringUtil.nextToken();
                targetName = StringUtil.nextToken();
                goodsName = StringUtil.nextToken();
            } else {
                goodsId = targetName = goodsName = null;
            }
            // generate contextual menu depending on selected line
            if ((menu = buildMenu()) != null) {
                // buildMenu returns null when it added no option, and then no menu is queued.
                GameCore.pendingMessages.addElement(menu);
            }
        } else if (action == Canvas.LEFT) {
            // Left moves the cursor first, then scrolls the tab window, and from the first tab it
            // wraps to the last page.
            if (tabCursor > 0) {
                tabCursor--;
            } else if (tabOffset > 0) {
                tabOffset--;
            } else {
                // Example: with 6 channels and 4 visible tabs, the window starts at 2 and the
                // cursor is on slot 3, which is channel 5.
                tabCursor = visibleTabs - 1;// 显示最后一个可见标签
                tabOffset = channelNames.length - visibleTabs;
            }
            // currentChannel steps back one channel, or wraps to the last, in step with the tab
            // changes above.
            if (currentChannel > 0) {
                currentChannel--;
            } else {
                currentChannel = channelNames.length - 1;
            }
            // Every channel switch jumps to that channel's newest messages.
            this.scrollToEnd();
        } else if (action == Canvas.RIGHT) {
            // Right moves the cursor to the last visible slot, then scrolls the tab window until
            // the last channel is shown.
            if (tabCursor < visibleTabs - 1) {
                tabCursor++;
            } else if (tabOffset + tabCursor < channelNames.length - 1) {
                tabOffset++;
            }
            // Past the last channel, the channel, the window and the cursor all go back to the
            // first tab.
            if (currentChannel < channelNames.length - 1) {
                currentChannel++;
            } else {
                // 显示第一个标签
                currentChannel = 0;
                // Resetting tabOffset and tabCursor here keeps them in step with currentChannel
                // after the wrap.
                tabOffset = 0;
                tabCursor = 0;
            }
            this.scrollToEnd();
        } else if (mask == 48) {
            this.scrollToEnd();
        }
        // Keeps the window start from going negative before the next render.
        if (scrollOffset[currentChannel] < 0) {
            scrollOffset[currentChannel] = 0;
        }
        return -1000;
    }

    /**
     * 绘制频道标签
     * 
     * @param g
     *            Graphics 对象
     */
    private void drawTabs(Graphics g) {
        // Draws the frame for the message area and the visible slice of the tab strip, starting at
        // tabOffset, with 15 pixels of left margin.
        int i, offsetX, size, index;
        int cursorVis;// 光标动画偏移
        // The frame starts 5 pixels above topY and leaves room for the bottom button row.
        GameCore.instance.drawFramedButton(g, 0, topY - 5, GameCore.screenWidth, GameCore.screenHeight - topY - GameCore.fontHeight - 12);
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        offsetX = 15;
        // The first half of colors paints the selected tab and the second half paints the others;
        // with the 10 values set in the static block, each tab is made of 5 nested rectangles.
        size = colors.length / 2;
        for (index = tabOffset; index < tabOffset + visibleTabs; index++) {
            for (i = 0; i < size; i++) {
                if (currentChannel == index) {
                    g.setColor(colors[i]);
                } else {
                    g.setColor(colors[i + size]);
                }
                // Layer i is inset i pixels on each side and is 2i pixels shorter, so later colors
                // lie inside earlier ones.
                g.fillRect(offsetX + i, 0, tabWidth - 2 * i, GameCore.fontHeight + 4 - 2 * i);
            }
            if (currentChannel == index) {
                g.setColor(0xFFFFFF);
                // Only the first character of the channel name fits on a tab; the selected tab
                // draws it in white, one pixel lower.
                g.drawString(channelNames[index].substring(0, 1), offsetX + 8, 2, 0);
            } else {
                g.setColor(0xc3c3c3);
                g.drawString(channelNames[index].substring(0, 1), offsetX + 8, 1, 0);
            }
            offsetX += tabWidth;
        }
        // tick & 3 gives 0 to 3, so the two bracket images (one normal, one mirrored) on either
        // side of the cursor tab move apart and back as the tick advances.
        cursorVis = GameCore.tick & 3;
        g.drawImage(GameCore.cardImage, 15 + tabCursor * tabWidth - cursorVis - 5, topY - 10, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRegion(GameCore.cardImage, 0, 0, GameCore.cardImage.getWidth(), GameCore.cardImage
                .getHeight(), Sprite.TRANS_MIRROR, 15 + (tabCursor + 1) * tabWidth + cursorVis + 5, topY - 10,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * 指定高度限制，计算出可显示的项目的数量
     * 
     * @param limit
     *            可用高度，用于限制项目显示
     * @param countStartPos
     *            true 从滚动位置向后计算，false 从列表末尾向前计算
     * @return 可显示的项目数
     */
    private int countVisible(int limit, boolean countStartPos) {
        // Adds message heights until they pass limit and returns how many whole messages fit
        // before that point.
        int i, height = 0;
        if (countStartPos) {
            // Forward mode: from scrollOffset with heights 40, 40, 40 and limit 100, the height
            // reaches 120 at i = 2, so 2 is returned; if every message fits, the rest of the list
            // is counted.
            for (i = scrollOffset[currentChannel]; i < messages[currentChannel].size(); i++) {
                height += ((ChatMessage2) messages[currentChannel].elementAt(i)).height;
                if (height > limit) {
                    return i - scrollOffset[currentChannel];
                }
            }
            return messages[currentChannel].size() - scrollOffset[currentChannel];
        }
        // Backward mode counts from the newest message; the same three heights give i = 0 at 120,
        // so 3 - 1 - 0 = 2 is returned, and scrollToEnd uses this count.
        for (i = messages[currentChannel].size() - 1; i >= 0; i--) {
            height += ((ChatMessage2) messages[currentChannel].elementAt(i)).height;
            if (height > limit) {
                return messages[currentChannel].size() - 1 - i;
            }
        }
        return messages[currentChannel].size();
    }

    /**
     * 绘制对话消息
     * 
     * @param g
     *            Graphics 对象
     */
    public final void render(Graphics g) {
        int i, offsetY = 0, visibleItemIndex;
        ChatMessage2 msg;
        // Drawing starts at the channel's window offset; visibleItemIndex counts rows from there
        // so it can be matched against selection.
        int startItemIndex = scrollOffset[currentChannel];
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        GameCore.instance.drawTiledImage(g, "tou5", 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        this.drawTabs(g);
        for (visibleItemIndex = 0, i = startItemIndex; i < messages[currentChannel].size(); i++) {
            msg = (ChatMessage2) messages[currentChannel].elementAt(i);
            // Only the starting offset is tested, so the last message drawn may start inside the
            // area and run past bottomY.
            if (offsetY > bottomY - topY) {
                // don't display more messages when reaching lower bound
                break;
            }
            // selection holds a row inside the window, not an index into the list.
            if (visibleItemIndex == selection[currentChannel]) {
                // draw selection rectangle
                g.setClip(0, topY + offsetY, GameCore.screenWidth - 13, msg.height);
                g.setColor(0x21849C);
                g.fillRect(5, topY + offsetY, GameCore.screenWidth - 13, msg.height);
            }
            // draw message item
            msg.draw(g, 5, topY + offsetY);
            offsetY += msg.height;
            visibleItemIndex++;
        }
        // The scroll bar appears only when fewer rows were drawn than the list holds; its position
        // argument is the absolute selected index.
        if (visibleItemIndex < messages[currentChannel].size()) {
            // draw scroll bar
            GameCore.drawScrollBar(g, GameCore.screenWidth - 11, topY + 4, bottomY - topY - 10,
                    messages[currentChannel].size(), scrollOffset[currentChannel] + selection[currentChannel]);
        }
        // The centre button drawn below carries the 5-key hint, and transformArray maps a tap on
        // that centre strip to the '5' key.
        GameCore.instance.drawSoftKeys(g, "互动", "取消", false);
        GameCore.instance.drawFramedButton(g, (GameCore.screenWidth - 2 * GameCore.titleWidth - 14) / 2, GameCore.screenHeight - GameCore.fontHeight - 10, 2 * GameCore.titleWidth + 14, GameCore.fontHeight + 5);
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("5键发言", GameCore.screenWidth / 2, GameCore.screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * 接收触笔消息
     * 
     * @param coords
     *            触笔坐标[X,Y]
     * @return int[] ,null表示接收成功;否则坐标继续传递
     */
    public final int[] transformArray(int[] coords) {
        int i, itemHeight;
        if (coords != null) {
            // Soft-key taps are handled by GameCore first; a null return tells the caller the tap
            // was used.
            if (GameCore.handleTouchKeys(this)) {
                return null;
            }
            // A DIR_PAD square at the top right, whose y shifts with tick % 4, is passed on as key
            // code 50 ('2').
            if (GameCore.hitTest(coords, GameCore.screenWidth - DIR_PAD, DIR_PAD - GameCore.tick % 4, DIR_PAD,
                    DIR_PAD)) {
                this.mapIndex(50);
                return null;
            }
            // The matching square at the bottom right is passed on as key code 56 ('8').
            if (GameCore.hitTest(coords, GameCore.screenWidth - DIR_PAD, GameCore.screenHeight - DIR_PAD + GameCore.tick % 4, DIR_PAD,
                DIR_PAD)) {
                this.mapIndex(56);
                return null;
            }
            // Tap inside the message area: heights are added until they pass the tap y, which
            // leaves i one past the tapped row; when the list ends first, the extra i++ pushes the
            // row past the visible count.
            if (coords[1] > topY && coords[1] < bottomY) {
                // check consumed height for all viewable messages
                for (i = 0, itemHeight = 0; coords[1] > itemHeight + topY; i++) {
                    // Example: topY 30, two rows of height 20 and a tap at y 45 leave i = 1, so
                    // row 0 is picked; a tap at y 75 leaves i = 3 and row 2, which is not visible,
                    // so the view jumps to the end.
                    if (scrollOffset[currentChannel] + i >= messages[currentChannel].size()) {
                        i++;
                        break;
                    }
                    itemHeight += ((ChatMessage2) messages[currentChannel].elementAt(scrollOffset[currentChannel] + i)).height;
                }
                if (i - 1 < this.countVisible(bottomY - topY, true)) {
                    // Tapping the row that is already selected acts like the interact key; the
                    // first tap only selects it.
                    if (selection[currentChannel] == i - 1) {
                        this.mapIndex(-6);
                    } else {
                        selection[currentChannel] = i - 1;
                    }
                } else {
                    this.scrollToEnd();
                }
            } else if (coords[1] < topY && coords[0] > 15 && coords[0] < 15 + visibleTabs * tabWidth) {
                // Tab column from x; example: tabWidth 40 and x 100 give (100 - 15) / 40 = 2.
                tabCursor = (coords[0] - 15) / tabWidth;
                currentChannel = tabOffset + tabCursor;
                this.scrollToEnd();
            } else if (coords[1] > GameCore.screenHeight - 30 && coords[1] < GameCore.screenHeight
                    && coords[0] < GameCore.titleWidth * 2 + 5) {// 互动
                // Taps in the bottom 30 pixels are tested left, right, then centre, so where the
                // regions overlap the earlier test wins.
                this.mapIndex(-6);
            } else if (coords[1] > GameCore.screenHeight - 30 && coords[1] < GameCore.screenHeight
            && coords[0] > GameCore.screenWidth - GameCore.titleWidth * 2 - 5 ) {// 取消
                this.mapIndex(-7);
            } else if (coords[1] > GameCore.screenHeight - 30 && coords[1] < GameCore.screenHeight && coords[0] > (GameCore.screenWidth / 2 - GameCore.titleWidth)
                    && coords[0] < (GameCore.screenWidth / 2 + GameCore.titleWidth)) {
                // 发起5键聊天
                mapIndex('5');
            }
            else {
                // A tap on none of the regions is returned unchanged so other layers can take it.
                return coords;
            }
            return null;
        }
        // A null coords array is passed back as it came.
        return coords;
    }

    /**
     * 未使用，总是返回 0
     * 
     * @param v
     *            任意 Vector
     * @return 0
     */
    public final byte encodeList(Vector v) {
        return 0;
    }

    /**
     * 解析频道名称
     * 
     * @param mess
     *            频道列表
     */
    public final void loadChannels(String mess) {
        // Expects entries of the form name,id joined by '|'; example: 世界,1|系统,2 gives the names 世界
        // and 系统 with the IDs 1 and 2.
        Vector v = new Vector();
        int head, i;
        head = 0;
        // Each '|' closes one entry, and the text after the last '|' is added after the loop, so
        // an empty string still yields one entry.
        for (i = 0; i < mess.length(); i++) {
            if (mess.charAt(i) == '|') {
                v.addElement(mess.substring(head, i));
                head = i + 1;
            }
        }
        v.addElement(mess.substring(head));// last item
        channelNames = new String[v.size()];
        channelIds = new String[v.size()];
        v.copyInto(channelNames);
        for (i = 0; i < channelNames.length; i++) {
            // The ID is everything after the first comma; an entry with no comma makes the name's
            // substring(0, -1) throw.
            channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
            channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
        }
        // The per-channel arrays are created only while channelEnabled is null, which
        // staticSuperCleaningRoutine restores.
        if (channelEnabled == null) {
            channelEnabled = new boolean[channelNames.length];
            scrollOffset = new int[channelNames.length];
            selection = new int[channelNames.length];
            messages = new Vector[channelNames.length];
            for (i = 0; i < messages.length; i++) {
                messages[i] = new Vector();
            }
        }
        // Uses the same per-tab width as tabWidth with 15 pixels of margin on each side; example:
        // screen 240 and titleWidth 48 give 210 / 40 = 5 tabs, capped at the channel count.
        visibleTabs = (GameCore.screenWidth - 30) / (GameCore.titleWidth / 2 + 16);
        visibleTabs = visibleTabs > channelNames.length ? channelNames.length : visibleTabs;
        /*
         * read channel settings status from local repository
         */
        loadChannelStates();
    }

    /**
     * Stores one '1' or '0' per channel, in index order, under the channelopen key, then writes
     * the settings out.
     */
    private static void saveChannelStates() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < channelEnabled.length; i++) {
            sb.append(channelEnabled[i] ? "1" : "0");
        }
        GameCore.settings.put("channelopen", sb.toString());
        GameCore.saveSettings();
    }

    /**
     * Needs channelEnabled already created by loadChannels; channels past the end of the stored
     * string count as enabled, so "10" with 3 channels gives on, off, on.
     */
    private static void loadChannelStates() {
        String settings;
        if ((settings = (String) GameCore.settings.get("channelopen", 0)) != null) {
            for (int i = 0; i < channelEnabled.length; i++) {
                if (i >= settings.length() || settings.charAt(i) == '1') {
                    channelEnabled[i] = true;
                } else {
                    channelEnabled[i] = false;
                }
            }
        } else {
            // set all channels as enabled by default
            for (int i = 0; i < channelEnabled.length; i++) {
                channelEnabled[i] = true;
            }
        }
    }

    /**
     * Each menu entry carries its channel index as the command argument; toggleChannel reads back
     * only the last character as a digit, so the scheme covers indexes 0 to 9.
     */
    public static void showChannelSettings() {
        StringBuffer menu = new StringBuffer("<menu(tou:5)>设置各个频道开关");
        for (int i = 0; i < channelEnabled.length; i++) {
            // 互动和系统频道不可设置
            if (channelNames[i].indexOf("互动") < 0 && channelNames[i].indexOf("系统") < 0) {
                // 以频道下标作为命令参数
                menu.append("|[\u001bchannelSet").append(i).append("]修改");
                menu.append(channelNames[i]);
                menu.append("<");
                if (channelEnabled[i]) {
                    menu.append("\u001b3接收中\u001ba");
                } else {
                    menu.append("\u001b1不接收\u001ba");
                }
                menu.append(">");
            }
        }
        GameCore.pendingMessages.addElement(menu.toString());
    }

    /**
     * Flips one channel, tells the server the full bit string, saves it locally, then queues a
     * notice that says whether that channel is now received or filtered.
     */
    public static void toggleChannel(String mess) {
        // ignore requests without a channel number
        if (mess.endsWith("?")) {
            return;
        }
        // Example: a command ending in '3' toggles channel 3.
        int channel = mess.charAt(mess.length() -1) - '0';
        channelEnabled[channel] = !channelEnabled[channel];
        // The bit string uses the same order and form as the saved channelopen value.
        StringBuffer channelStates = new StringBuffer("channelswitch ");
        for (int i = 0; i < channelEnabled.length; i++) {
            if (channelEnabled[i]) {
                channelStates.append('1');
            } else {
                channelStates.append('0');
            }
        }
        // notify settings remotely to server
        GameCore.sendCommand(channelStates.toString());
        // Saving comes after sending, so the local value matches what was just sent.
        saveChannelStates();
        channelStates.setLength(0);
        // The buffer is reused for the notice text once the command string has been sent.
        channelStates.append("<pmg>你开始");

        if (channelEnabled[channel]) {
            channelStates.append("\u001b3接收\u001ba");
        } else {
            channelStates.append("\u001b1过滤\u001ba");
        }
        channelStates.append(channelNames[channel]);
        channelStates.append("的信息了");
        GameCore.pendingMessages.addElement(channelStates.toString());
    }

    private String buildMenu() {
        // This header is 18 characters long, and every option adds more than 2, so a length under
        // 20 means no option was added.
        String menu = "<menu(tou:5)>请选择操作";
        // do not list system-broadcasting related commands in system channel
        if (channelNames[currentChannel].indexOf("系统") < 0) {
            menu += "|[\u001cc7]频道发言";
        }
        if (!"a".equals(targetName) && targetName != null
                && !targetName.equals("null")) {
            menu += "|[\u001b<input(box)(x:chatfb 1 " + targetName
                    + " )>请输入对话内容：" + "]跟他私聊|[chatfb 2 "
                    + targetName + "]查看资料|[chatfb 3 " + targetName
                    + "]加为好友|[chatfb 4 " + targetName + "]屏蔽此人";

        }
        // receiveMessage writes a missing goods ID as the text "null", hence the string test next
        // to the null test.
        if (goodsId != null && !goodsId.equals("null")) {
            menu += "|[chatgoods check " + goodsId + "]查看" + goodsName;
        }
        // 互动频道提供频道设置入口
        if (channelNames[currentChannel].indexOf("互动") >= 0) {
            menu += "|[\u001bchannelsSet]设定频道";
        }
        if (channelNames[currentChannel].indexOf("系统") < 0) {
            menu += "|[\u001cf1]圣旨聊天";
        }
        // no menu when no option was added
        if (menu.length() < 20) {
            // Callers treat null as "show no menu".
            return null;
        }
        return menu;
    }

    /**
     * Side length, in pixels, of the two touch squares at the right edge.
     */
    private static final int DIR_PAD = 20;

    /**
     * 接收聊天消息
     * 
     * @param mess
     *            消息文本，包含频道标识
     */
    public final void receiveMessage(String mess) {
        String chName = null, goodsId = null, goodsName = null, targetName = null;
        // The displayed text is everything after the index that IconParser.indexOfColon returns.
        String content = mess.substring(IconParser.indexOfColon(mess) + 1);
        int part;
        char charCode = '9';
        int lineWidth = GameCore.screenWidth - 16;
        ListItem item;
        int old;
        // Messages whose channel is unknown are dropped, except those tagged f1, which go to every
        // non-system channel.
        chName = parseChannelId(mess);
        int index = indexOfChannel(chName);
        if (index == -1 && !("f1".equals(chName))) {
            return;
        }
        // Messages for a channel the user switched off are dropped before any parsing.
        if (index >= 0 && index < channelNames.length && !channelEnabled[index]) {
            return;
        }
        /*
         * extract goods name, goods ID and sender name for context menu
         */
        if (channelIds != null) {
            // result unused
            mess.indexOf("(id:");
            // goods
            if (mess.indexOf("(goodsid:") != -1) {
                // The text between the first "id:" and the next ')' is read as goodsName|goodsId
                // and must contain a '|'.
                int left = mess.indexOf("id:") + 3, right = mess.indexOf(")", mess.indexOf("id:"));
                String param = mess.substring(left, right);
                int separator = param.indexOf("|");
                goodsName = param.substring(0, separator);
                goodsId = param.substring(separator + 1);
            }
            // target name
            if (mess.indexOf("(name:") != -1) {
                // Sender name is the text between "name:" and the next ')'.
                int left = mess.indexOf("name:") + 5, right = mess.indexOf(")", mess.indexOf("name:"));
                targetName = mess.substring(left, right);
            }
        }
        // offset into content
        old = 0;
        ChatMessage2 msg = (ChatMessage2) (new ChatMessage2(57, bottomY));
        // Null fields become the text "null" here; mapIndex splits this string on ESC to fill the
        // menu fields.
        msg.text = goodsId + "\u001b" + targetName + "\u001b" + goodsName;
        // setText returns the offset where the next line starts, and ListItem.lastChar is passed
        // on so each wrapped line continues from the previous one.
        while (old < content.length()) {
            item = new ListItem();
            // reconstruct message item by lines
            old = item.setText(content, old, lineWidth, charCode, '9');
            charCode = ListItem.lastChar;
            msg.addItem(item);
        }
        // One ChatMessage2 object is shared by all the channel lists it is added to.
        if ("f1".equals(chName)) {
            // add to every non-system channel
            for (part=0; part<channelNames.length; part++) {
                if (channelNames[part].indexOf("系统") < 0) {
                    addMessage(msg, part);
                }
            }
        } else if (index >= 0 && index < channelNames.length) {
            // add message to its own channel
            if (messages != null) {
                addMessage(msg, index);
            }
            // non-system messages also go to the first channel
            if (index != 0 && channelNames[index].indexOf("系统") < 0) {
                // Messages from any other non-system channel are also copied into channel 0.
                addMessage(msg, 0);
            }
        }
    }

    /**
     * 添加消息到指定节点
     * 
     * @param msg
     *            消息节点
     * @param channel
     *            频道号
     */
    private void addMessage(ChatMessage2 msg, int channel) {
        // The message is appended first, so the limit check below sees the new size.
        messages[channel].addElement(msg);
        int defLimit;
        // Channels with no entry in maxMessages (index 6 and up with the static table) keep 20
        // messages.
        if (channel >= maxMessages.length) {
            // 超出表格的频道使用默认上限
            defLimit = 20;
        } else {
            defLimit = maxMessages[channel];
        }
        // Example: channel 3 has a limit of 20, so adding the 21st message removes the oldest one.
        if (messages[channel].size() > defLimit) {
            messages[channel].removeElementAt(0);
            // Dropping the oldest message moves the window start back one so the same messages
            // stay shown; with the window at 0, the highlight moves up instead.
            if (currentChannel == channel) {
                // adjust selection
                if (scrollOffset[currentChannel] > 0) {
                    scrollOffset[currentChannel]--;
                } else if (selection[currentChannel] > 0) {
                    selection[currentChannel]--;
                }
            }
        }
        if (currentChannel == channel) {
            // Follows new messages only when the highlight was on the last message before this one
            // arrived; example: at size 5 with index 4 selected, the new size is 6 and 4 == 6 - 2,
            // so the view jumps.
            if (scrollOffset[currentChannel] + selection[currentChannel] == messages[currentChannel]
                    .size() - 2) {
                // move to end when reach the bottom
                this.scrollToEnd();
            }
        }
    }

    /**
     * 获取消息中 (chnl:...) 标记的频道ID
     * 
     * @param mess
     *            消息内容
     * @return null表示无频道信息
     */
    private static String parseChannelId(String mess) {
        int left, right;
        // Returns the text between "(chnl:" (6 characters) and the next ')'; example:
        // "x(chnl:3)..." gives "3".
        left = mess.indexOf("(chnl:");
        right = mess.indexOf(")", left + 1);
        // left > 0 means a tag at the very start of the string is not accepted.
        if (left > 0 && right > left) {
            return mess.substring(left + 6, right);
        }
        return null;
    }

    /**
     * 获取接收的消息所在频道的列号（由客户端维护）
     * 
     * @param chaName
     *            频道ID
     * @return -1表示无这个频道或尚未加载频道列表
     */
    private static int indexOfChannel(String chaName) {
        // Linear search through channelIds; returns -1 when the list is not loaded, the ID is null
        // or no ID matches.
        int index = -1;
        int i;
        if (channelIds == null || chaName == null) {
            return index;
        }
        for (i = 0; i < channelIds.length; i++) {
            if (channelIds[i] != null && chaName.equals(channelIds[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 滚屏到最下方
     */
    public final void scrollToEnd() {
        int len;
        // Counts how many of the newest messages fit, working backward from the end of the list.
        len = this.countVisible(bottomY - topY, false);
        // An empty list resets both values to 0; so does a list whose newest message is taller
        // than the area.
        if (len == 0) {
            selection[currentChannel] = scrollOffset[currentChannel] = 0;
            return;
        }
        // adjust scroll bar to view the end of list
        selection[currentChannel] = len - 1;
        // Example: 10 messages with 4 fitting puts the selection on row 3 and the window at 10 - 1
        // - 3 = 6.
        scrollOffset[currentChannel] = messages[currentChannel].size() - 1 - selection[currentChannel];
    }

    static {
        // Reports this class to MultiME under the name mp before the tables are set.
        MultiME.classLoaded("mp");
        // Message limit per channel index; channels past this table use 20.
        maxMessages = new int[] { 80, 40, 30, 20, 40, 50 };
        // Ten colors, split into 5 for the selected tab and 5 for the other tabs by drawTabs.
        colors = new int[] { 0xc4d6d8, 0x2b3546, 0x3f5572, 0x21262e, 0x000000, 0xe7ebeb, 0x70757c,
                0x8a949f, 0x616367, 0x6a7074 };
        // Depends on GameCore.titleWidth having its value when this class is first loaded.
        tabWidth = GameCore.titleWidth / 2 + 16;

    }

    /**
     * Clearing channelEnabled makes the next loadChannels create fresh per-channel arrays.
     */
    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelIds = null;
        channelEnabled = null;
    }

    /**
     * Sets the same tables as the static initializer, with the colors written in decimal.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("mp");
        maxMessages = new int[]{80, 40, 30, 20, 40, 50};
        colors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015,
            6382439, 6975604};
        tabWidth = GameCore.titleWidth / 2 + 16;
    }

}
