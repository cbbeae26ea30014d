/*
 * Keeps one scrolling list of laid-out chat messages per channel, draws the selected channel under
 * a strip of tabs, and turns key codes and touches into cursor moves, channel switches and action
 * menus. loadChannels must run first: it parses the channel table into the shared static arrays,
 * sizes the per-channel state, and restores the on/off flags from settings. receiveMessage then
 * routes each incoming line through addMessage into one or more lists, each trimmed to its cap.
 * getValue, remap and draw all read and change the same firstVisible and cursorOffset entries for
 * selectedChannel. remap mostly works by calling getValue with synthetic key codes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Scroll state is per instance and indexed by channel number, while channel names, keys and on/off
 * flags are static and shared by every instance.
 */
public final class ChannelPanel implements Renderer3
{
    /**
     * Top of the pixel band used for message rows; the constructor sets it from the font height.
     */
    public int listTop;
    /**
     * Bottom of the message band, measured from a fixed 220 rather than the screen height.
     */
    public int listBottom;
    /**
     * One Vector of ItemList3 per channel, oldest first, because addMessage appends at the end and
     * trims from index 0.
     */
    public Vector[] messageLists;
    /**
     * Message cap per channel index; addMessage uses 20 for any index past the end of this table.
     */
    public static int[] maxMessages;
    /**
     * Display names parsed by loadChannels; only the first character of each is drawn on its tab.
     */
    public static String[] channelNames;
    /**
     * Server-side channel identifiers, parallel to channelNames; findChannelIndex matches incoming
     * ids against them, and getValue puts them into outgoing commands.
     */
    public static String[] channelKeys;
    /**
     * Per-channel receive flags, parallel to channelNames, persisted as a string of 0 and 1
     * characters under the "channelopen" setting.
     */
    public static boolean[] channelEnabled;
    /**
     * Index of the top drawn message in each channel; the selected message is firstVisible plus
     * cursorOffset.
     */
    public int[] firstVisible;
    /**
     * Row of the highlight, counted from firstVisible, per channel; the key handlers keep it below
     * the number of rows that fit.
     */
    public int[] cursorOffset;
    public int selectedChannel;
    /**
     * The first half of the table colours the nested rectangles of the selected tab and the second
     * half those of the other tabs, so the 10 entries give 5 layers.
     */
    public static int[] tabColors;
    public static int tabWidth;
    /**
     * Number of tabs that fit across the screen, capped at the channel count by loadChannels.
     */
    public int visibleTabs;
    /**
     * Channel index shown in the leftmost tab; left and right keys move it when the highlight
     * reaches an edge of the strip.
     */
    public int tabOffset;
    /**
     * Position of the highlighted tab within the visible strip, so selectedChannel normally equals
     * tabOffset plus selectedTabPos.
     */
    public int selectedTabPos;
    /**
     * These three are split out of the selected message's title when the action key is handled,
     * and buildMenu then reads them.
     */
    public String goodsId;
    public String targetUser;
    public String goodsName;

    static {
        MultiME.classLoaded("ku");
        // staticClinitSuperClone repeats these assignments so the tables can be rebuilt after a
        // reset.
        ChannelPanel.maxMessages = new int[] { 80, 40, 30, 20, 40, 50 };
        ChannelPanel.tabColors = new int[] { 12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604 };
        // Computed once at class load, so it uses chineseTextWidth as it stands then; a font width
        // of 16 gives 24-pixel tabs.
        ChannelPanel.tabWidth = MainCanvas3.chineseTextWidth / 2 + 16;
    }

    public ChannelPanel() {
        // With a font height of 16 the band runs from 26 to 204, leaving 178 pixels for rows.
        this.listTop = 10 + MainCanvas3.fontHeight;
        this.listBottom = 220 - MainCanvas3.fontHeight;
    }
    
    /**
     * Handles one key code and always returns -1000. Keys -7 and 35 close the panel, and the chain
     * below is still tested for the same code. Key 53 sends the channel command, and 48 jumps to
     * the newest message. The other keys go through mapKeyCode: 1 and 6 move the highlight, 2 and
     * 5 switch channels with wraparound, and 8 (or raw -6) opens the action menu.
     */
    public final int getValue(final int n) {
        final int mapKeyCode = MainCanvas3.mapKeyCode(n);
        if (n == -7 || n == 35) {
            MainCanvas3.gameState.menus.removeElement(this);
            MainCanvas3.gameState.stage = 0;
        }
        if (n == 53) {
            // Sends a 0x1C control character followed by the selected channel's key.
            MainCanvas3.sendCommand("\u001c" + ChannelPanel.channelKeys[this.selectedChannel]);
        }
        else if (mapKeyCode == 1) {
            // The highlight moves inside the window first; the window only scrolls up once the
            // highlight is already on the top row.
            if (this.cursorOffset[this.selectedChannel] > 0) {
                --this.cursorOffset[this.selectedChannel];
            }
            else if (this.firstVisible[this.selectedChannel] > 0) {
                --this.firstVisible[this.selectedChannel];
            }
            // Rows have different heights, so after firstVisible changes, fewer rows may fit; this
            // clamps the highlight to the last row that still fits, or to 0 when none fit.
            if (this.cursorOffset[this.selectedChannel] >= this.countVisibleLines(this.listBottom - this.listTop, true)) {
                this.cursorOffset[this.selectedChannel] = Math.max(0, this.countVisibleLines(this.listBottom - this.listTop, true) - 1);
            }
        }
        else if (mapKeyCode == 6) {
            // Example: with 5 rows fitting, cursorOffset 4, firstVisible 10 and 20 messages, the
            // window scrolls to 11. With firstVisible 15, 15+5 equals the list size, so nothing
            // moves.
            final int countVisibleLines = this.countVisibleLines(this.listBottom - this.listTop, true);
            if (this.cursorOffset[this.selectedChannel] < countVisibleLines - 1) {
                ++this.cursorOffset[this.selectedChannel];
            }
            else if (this.firstVisible[this.selectedChannel] + countVisibleLines < this.messageLists[this.selectedChannel].size()) {
                ++this.firstVisible[this.selectedChannel];
            }
            // Checked again because the scroll can change how many rows fit below the new
            // firstVisible.
            if (this.cursorOffset[this.selectedChannel] >= this.countVisibleLines(this.listBottom - this.listTop, true)) {
                this.cursorOffset[this.selectedChannel] = Math.max(0, this.countVisibleLines(this.listBottom - this.listTop, true) - 1);
            }
        }
        else if (n == -6 || mapKeyCode == 8) {
            final int n2;
            // An index past the end happens on an empty list; the fields are then cleared to null,
            // so buildMenu offers no user or goods entries.
            if ((n2 = this.firstVisible[this.selectedChannel] + this.cursorOffset[this.selectedChannel]) < this.messageLists[this.selectedChannel].size()) {
                final ItemList3 itemList3;
                // The title is split on ESC into three tokens, in the order receiveMessage wrote
                // them: item id, sender name, item name.
                Tokenizer3.begin((itemList3 = (ItemList3) this.messageLists[this.selectedChannel].elementAt(n2)).title, 0, "\u001b");
                this.goodsId = Tokenizer3.nextToken();
                this.targetUser = Tokenizer3.nextToken();
                this.goodsName = Tokenizer3.nextToken();
            }
            else {
                this.goodsId = null;
                this.targetUser = null;
                this.goodsName = null;
            }
            final String buildMenu;
            if ((buildMenu = this.buildMenu()) != null) {
                // A non-null menu string is queued on MainCanvas3.messageQueue to be shown
                // elsewhere.
                MainCanvas3.messageQueue.addElement(buildMenu);
            }
        }
        else if (mapKeyCode == 2) {
            // On the first tab with the strip already at offset 0, the strip jumps to its last
            // page. For example, with 8 channels and 4 visible it becomes offset 4, position 3,
            // which is channel 7 and matches the wrapped selectedChannel below.
            if (this.selectedTabPos > 0) {
                --this.selectedTabPos;
            }
            else if (this.tabOffset > 0) {
                --this.tabOffset;
            }
            else {
                this.selectedTabPos = this.visibleTabs - 1;
                this.tabOffset = ChannelPanel.channelNames.length - this.visibleTabs;
            }
            if (this.selectedChannel > 0) {
                --this.selectedChannel;
            }
            else {
                this.selectedChannel = ChannelPanel.channelNames.length - 1;
            }
            // Every channel switch shows the newest messages of the new channel.
            this.scrollToEnd();
        }
        else if (mapKeyCode == 5) {
            // The strip scrolls only while tabs remain to the right. Wrapping past the last
            // channel resets the channel, offset and position to 0 together.
            if (this.selectedTabPos < this.visibleTabs - 1) {
                ++this.selectedTabPos;
            }
            else if (this.tabOffset + this.selectedTabPos < ChannelPanel.channelNames.length - 1) {
                ++this.tabOffset;
            }
            if (this.selectedChannel < ChannelPanel.channelNames.length - 1) {
                ++this.selectedChannel;
            }
            else {
                this.selectedChannel = 0;
                this.tabOffset = 0;
                this.selectedTabPos = 0;
            }
            this.scrollToEnd();
        }
        else if (n == 48) {
            this.scrollToEnd();
        }
        // Keeps firstVisible non-negative whichever branch ran.
        if (this.firstVisible[this.selectedChannel] < 0) {
            this.firstVisible[this.selectedChannel] = 0;
        }
        return -1000;
    }
    
    /**
     * Rows are drawn from firstVisible while the height drawn so far has not passed the band. The
     * test comes before each row, so the last row may extend below listBottom. n2 counts drawn
     * rows so it can be compared with cursorOffset.
     */
    public final void draw(final Graphics graphics) {
        final int n = this.firstVisible[this.selectedChannel];
        graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        MainCanvas3.instance.drawTiledBackground(graphics, "tou5", 0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        int n3 = 0;
        this.drawTabs(graphics);
        int n2 = 0;
        for (int j = n; j < this.messageLists[this.selectedChannel].size(); ++j) {
            final ItemList3 itemList3 = (ItemList3) this.messageLists[this.selectedChannel].elementAt(j);
            if (n3 > this.listBottom - this.listTop) {
                break;
            }
            if (n2 == this.cursorOffset[this.selectedChannel]) {
                // The highlight is a filled bar, clipped and sized to the row's totalHeight, drawn
                // before the row's own content.
                graphics.setClip(0, this.listTop + n3, MainCanvas3.screenWidth - 13, itemList3.totalHeight);
                graphics.setColor(2196636);
                graphics.fillRect(5, this.listTop + n3, MainCanvas3.screenWidth - 13, itemList3.totalHeight);
            }
            itemList3.drawFrom(graphics, 5, this.listTop + n3);
            n3 += itemList3.totalHeight;
            ++n2;
        }
        // The scroll bar appears whenever fewer rows were drawn than the channel holds, including
        // when earlier messages are scrolled off. Its position argument is the selected message
        // index.
        if (n2 < this.messageLists[this.selectedChannel].size()) {
            MainCanvas3.drawScrollBar(graphics, MainCanvas3.screenWidth - 11, this.listTop + 4, this.listBottom - this.listTop - 10, this.messageLists[this.selectedChannel].size(), this.firstVisible[this.selectedChannel] + this.cursorOffset[this.selectedChannel]);
        }
        // The label strings are passed as escaped literals and are not interpreted here.
        MainCanvas3.instance.drawSoftKeys(graphics, "\u4e92\u52a8", "\u53d6\u6d88", false);
        // The middle touch frame is 2*chineseTextWidth+14 wide and centred; remap maps taps in
        // that zone to key 53.
        MainCanvas3.instance.drawTouchFrame(graphics, (MainCanvas3.screenWidth - 2 * MainCanvas3.chineseTextWidth - 14) / 2, MainCanvas3.screenHeight - MainCanvas3.fontHeight - 10, 2 * MainCanvas3.chineseTextWidth + 14, MainCanvas3.fontHeight + 5);
        graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        graphics.setColor(16777215);
        // Anchor 33 is HCENTER|BOTTOM in MIDP Graphics, so the text is centred on the screen and
        // its baseline area ends 8 pixels above the bottom.
        graphics.drawString("5\u952e\u53d1\u8a00", MainCanvas3.screenWidth / 2, MainCanvas3.screenHeight - 8, 33);
    }
    
    /**
     * Takes a touch point as {x, y}. It returns null when the touch was handled and the same array
     * otherwise. Regions are tested in order: pad, the two scroll arrows at the right edge,
     * message rows, tabs, then the three bottom zones.
     */
    public final int[] remap(final int[] array) {
        if (array != null) {
            if (MainCanvas3.handlePadTouch(this)) {
                return null;
            }
            // The hit boxes move by frameCounter%4 pixels, so they follow an animation frame
            // rather than a fixed position.
            if (MainCanvas3.isInRect(array, MainCanvas3.screenWidth - 20, 20 - MainCanvas3.frameCounter % 4, 20, 20)) {
                // Tapping a scroll arrow feeds key code 50 or 56 to getValue as if that key were
                // pressed.
                this.getValue(50);
                return null;
            }
            if (MainCanvas3.isInRect(array, MainCanvas3.screenWidth - 20, MainCanvas3.screenHeight - 20 + MainCanvas3.frameCounter % 4, 20, 20)) {
                this.getValue(56);
                return null;
            }
            // Row hit test: the loop adds row heights from firstVisible until it passes the touch
            // y. n2 ends one past the touched row. For example, with 20-pixel rows, listTop 26 and
            // y 50, n2 stops at 2, which selects offset 1 (the row from 46 to 66).
            if (array[1] > this.listTop && array[1] < this.listBottom) {
                int n = 0;
                int n2;
                // find the row under the touched point
                for (n2 = 0; array[1] > this.listTop + n; n += ((ItemList3) this.messageLists[this.selectedChannel].elementAt(this.firstVisible[this.selectedChannel] + n2)).totalHeight, ++n2) {
                    // A touch below the last message pushes n2 one further, so n2-1 reaches the
                    // visible count and the branch below scrolls to the end instead of selecting.
                    if (this.firstVisible[this.selectedChannel] + n2 >= this.messageLists[this.selectedChannel].size()) {
                        ++n2;
                        break;
                    }
                }
                if (n2 - 1 < this.countVisibleLines(this.listBottom - this.listTop, true)) {
                    // Tapping the row that is already highlighted acts as the action key; any
                    // other row just moves the highlight.
                    if (this.cursorOffset[this.selectedChannel] == n2 - 1) {
                        this.getValue(-6);
                    }
                    else {
                        this.cursorOffset[this.selectedChannel] = n2 - 1;
                    }
                }
                else {
                    this.scrollToEnd();
                }
                return null;
            }
            else {
                // The tab column is (x-15)/tabWidth; with 24-pixel tabs, x 70 gives column 2.
                if (array[1] < this.listTop && array[0] > 15 && array[0] < 15 + this.visibleTabs * ChannelPanel.tabWidth) {
                    this.selectedTabPos = (array[0] - 15) / ChannelPanel.tabWidth;
                    this.selectedChannel = this.tabOffset + this.selectedTabPos;
                    this.scrollToEnd();
                    return null;
                }
                // The bottom 30 pixels have three zones. The left one is tested first and maps to
                // -6, the right one to -7, and the centre to 53.
                if (array[1] > MainCanvas3.screenHeight - 30 && array[1] < MainCanvas3.screenHeight && array[0] < MainCanvas3.chineseTextWidth * 2 + 5) {
                    this.getValue(-6);
                    return null;
                }
                if (array[1] > MainCanvas3.screenHeight - 30 && array[1] < MainCanvas3.screenHeight && array[0] > MainCanvas3.screenWidth - MainCanvas3.chineseTextWidth * 2 - 5) {
                    this.getValue(-7);
                    return null;
                }
                if (array[1] > MainCanvas3.screenHeight - 30 && array[1] < MainCanvas3.screenHeight && array[0] > MainCanvas3.screenWidth / 2 - MainCanvas3.chineseTextWidth && array[0] < MainCanvas3.screenWidth / 2 + MainCanvas3.chineseTextWidth) {
                    this.getValue(53);
                    return null;
                }
            }
        }
        // Touches outside every region, and a null input, are returned unchanged.
        return array;
    }
    
    /**
     * Always returns 0 and ignores the vector.
     */
    public final byte encode(final Vector vector) {
        return 0;
    }
    
    /**
     * Parses a "|"-separated list of "name,key" entries. For example, "A,a1|B,b2" gives names [A,
     * B] and keys [a1, b2]. An entry without a comma makes substring(0, -1) throw, so every entry
     * needs one.
     */
    public final void loadChannels(final String s) {
        final Vector<String> vector = new Vector<String>();
        int beginIndex = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                vector.addElement(s.substring(beginIndex, i));
                beginIndex = i + 1;
            }
        }
        vector.addElement(s.substring(beginIndex));
        ChannelPanel.channelNames = new String[vector.size()];
        ChannelPanel.channelKeys = new String[vector.size()];
        vector.copyInto(ChannelPanel.channelNames);
        // each entry is "name,key"
        for (int j = 0; j < ChannelPanel.channelNames.length; ++j) {
            ChannelPanel.channelKeys[j] = ChannelPanel.channelNames[j].substring(ChannelPanel.channelNames[j].indexOf(44) + 1);
            ChannelPanel.channelNames[j] = ChannelPanel.channelNames[j].substring(0, ChannelPanel.channelNames[j].indexOf(44));
        }
        // Because channelEnabled is static, the per-instance arrays are built only while it is
        // still null; staticSuperCleaningRoutine sets it back to null so the next load rebuilds
        // them.
        if (ChannelPanel.channelEnabled == null) {
            ChannelPanel.channelEnabled = new boolean[ChannelPanel.channelNames.length];
            this.firstVisible = new int[ChannelPanel.channelNames.length];
            this.cursorOffset = new int[ChannelPanel.channelNames.length];
            this.messageLists = new Vector[ChannelPanel.channelNames.length];
            for (int k = 0; k < this.messageLists.length; ++k) {
                this.messageLists[k] = new Vector<ItemList3>();
            }
        }
        // Repeats the tabWidth formula. For example, a 240-pixel screen with 24-pixel tabs gives
        // (240-30)/24 = 8 tabs before the cap.
        this.visibleTabs = (MainCanvas3.screenWidth - 30) / (MainCanvas3.chineseTextWidth / 2 + 16);
        this.visibleTabs = ((this.visibleTabs > ChannelPanel.channelNames.length) ? ChannelPanel.channelNames.length : this.visibleTabs);
        // Runs after channelEnabled exists, because it writes into that array.
        loadChannelStates();
    }
    
    /**
     * Writes one '1' or '0' per channel in index order, then calls saveSettings to persist the
     * settings immediately.
     */
    private static void saveChannelStates() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ChannelPanel.channelEnabled.length; ++i) {
            sb.append(ChannelPanel.channelEnabled[i] ? "1" : "0");
        }
        MainCanvas3.settings.put("channelopen", sb.toString());
        MainCanvas3.saveSettings();
    }
    
    /**
     * Positions past the end of the stored string default to enabled, and a missing setting
     * enables all channels. For example, "01" with 4 channels gives [false, true, true, true].
     */
    private static void loadChannelStates() {
        final String s;
        if ((s = (String) MainCanvas3.settings.get("channelopen", 0)) != null) {
            for (int i = 0; i < ChannelPanel.channelEnabled.length; ++i) {
                if (i >= s.length() || s.charAt(i) == '1') {
                    ChannelPanel.channelEnabled[i] = true;
                }
                else {
                    ChannelPanel.channelEnabled[i] = false;
                }
            }
        }
        else {
            for (int j = 0; j < ChannelPanel.channelEnabled.length; ++j) {
                ChannelPanel.channelEnabled[j] = true;
            }
        }
    }
    
    /**
     * Builds a menu string made of a header and "|"-separated "[command]label" entries. Which
     * entries appear depends on substrings of the channel name, the sender and the goods fields.
     */
    private String buildMenu() {
        String s = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        if (ChannelPanel.channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            s += "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
        }
        // The text "null" can appear because receiveMessage concatenates a missing name into the
        // title, so it is rejected alongside real null and "a".
        if (!"a".equals(this.targetUser) && this.targetUser != null && !this.targetUser.equals("null")) {
            s = s + "|[\u001b<input(box)(x:chatfb 1 " + this.targetUser + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" + "]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 " + this.targetUser + "]\u67e5\u770b\u8d44\u6599|[chatfb 3 " + this.targetUser + "]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 " + this.targetUser + "]\u5c4f\u853d\u6b64\u4eba";
        }
        if (this.goodsId != null && !this.goodsId.equals("null")) {
            s = s + "|[chatgoods check " + this.goodsId + "]\u67e5\u770b" + this.goodsName;
        }
        if (ChannelPanel.channelNames[this.selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
            s += "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
        }
        if (ChannelPanel.channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            s += "|[\u001cf1]\u5723\u65e8\u804a\u5929";
        }
        // The header alone is 13 ASCII characters plus 5 escaped characters, 18 in all, so a
        // result under 20 means no entry was added.
        if (s.length() < 20) {
            return null;
        }
        return s;
    }
    
    /**
     * Queues a settings menu with one entry per channel whose name lacks both tested substrings.
     * Each entry's command ends in the channel index, and its label carries the current on/off
     * marker.
     */
    public static void showChannelSettings() {
        final StringBuffer sb = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
        for (int i = 0; i < ChannelPanel.channelEnabled.length; ++i) {
            if (ChannelPanel.channelNames[i].indexOf("\u4e92\u52a8") < 0) {
                if (ChannelPanel.channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                    sb.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
                    sb.append(ChannelPanel.channelNames[i]);
                    sb.append("<");
                    if (ChannelPanel.channelEnabled[i]) {
                        sb.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
                    }
                    else {
                        sb.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
                    }
                    sb.append(">");
                }
            }
        }
        MainCanvas3.messageQueue.addElement(sb.toString());
    }
    
    /**
     * Reads only the last character as a digit (its code minus 48), so the index comes from one
     * digit: "channelSet3" flips channel 3. A trailing "?" is ignored. The server is told the new
     * flags first, then they are saved locally and a notice is queued.
     */
    public static void toggleChannel(final String s) {
        if (s.endsWith("?")) {
            return;
        }
        final int n = s.charAt(s.length() - 1) - 48;
        ChannelPanel.channelEnabled[n] = !ChannelPanel.channelEnabled[n];
        final StringBuffer sb = new StringBuffer("channelswitch ");
        for (int i = 0; i < ChannelPanel.channelEnabled.length; ++i) {
            if (ChannelPanel.channelEnabled[i]) {
                sb.append('1');
            }
            else {
                sb.append('0');
            }
        }
        MainCanvas3.sendCommand(sb.toString());
        saveChannelStates();
        sb.setLength(0);
        sb.append("<pmg>\u4f60\u5f00\u59cb");
        if (ChannelPanel.channelEnabled[n]) {
            sb.append("\u001b3\u63a5\u6536\u001ba");
        }
        else {
            sb.append("\u001b1\u8fc7\u6ee4\u001ba");
        }
        sb.append(ChannelPanel.channelNames[n]);
        sb.append("\u7684\u4fe1\u606f\u4e86");
        MainCanvas3.messageQueue.addElement(sb.toString());
    }
    
    /**
     * Drops a message whose channel id is unknown, unless the id is "f1", and drops one whose
     * channel is switched off. Otherwise it lays the text after the body start into one ItemList3,
     * which may be shared by several channel lists.
     */
    public final void receiveMessage(final String s) {
        final int n = ConnectionManager.findBodyStart(s);
        final String substring = s.substring(n + 1);
        final String parseChannelId = parseChannelId(s);
        int findChannelIndex;
        if ((findChannelIndex = findChannelIndex(parseChannelId)) == -1 && !"f1".equals(parseChannelId)) {
            return;
        }
        if (findChannelIndex >= 0 && findChannelIndex < ChannelPanel.channelNames.length && !ChannelPanel.channelEnabled[findChannelIndex]) {
            return;
        }
        String s2 = null;
        String itemId = null;
        String itemName = null;
        if (ChannelPanel.channelKeys != null) {
            s.indexOf("(id:");
            if (s.indexOf("(goodsid:") != -1) {
                final String substring2;
                final int index2;
                // The text from the first "id:" to the next ")" is split at "|": the part before
                // becomes the item name and the part after the item id. For example,
                // "(goodsid:Sword|42)" gives "Sword" and "42". A "|" must be present, or
                // substring(0, -1) throws.
                itemName = (substring2 = s.substring(s.indexOf("id:") + 3, s.indexOf(")", s.indexOf("id:")))).substring(0, index2 = substring2.indexOf("|"));
                itemId = substring2.substring(index2 + 1);
            }
            if (s.indexOf("(name:") != -1) {
                // For example, "(name:Tom)" gives "Tom"; without a name field s2 stays null.
                s2 = s.substring(s.indexOf("name:") + 5, s.indexOf(")", s.indexOf("name:")));
            }
        }
        int endIndex = 0;
        char c = '9';
        final int n2 = MainCanvas3.screenWidth - 16;
        final ItemList3 itemList3;
        // the title carries the fields later split by the selection menu, separated by ESC
        (itemList3 = new ItemList3(57, this.listBottom)).title = itemId + "\u001b" + s2 + "\u001b" + itemName;
        while (endIndex < substring.length()) {
            final ChatMessage chatMessage;
            // Each call lays out one line within screenWidth-16 pixels starting at endIndex.
            // ChatMessage.lastChar is passed into the next call, so state from one line carries to
            // the next. The loop depends on layout advancing endIndex.
            endIndex = (chatMessage = new ChatMessage()).layout(substring, endIndex, n2, c, '9');
            c = ChatMessage.lastChar;
            itemList3.append(chatMessage);
        }
        // An "f1" message goes to every channel whose name lacks the tested substring, and nothing
        // else happens to it.
        if ("f1".equals(parseChannelId)) {
            for (int i = 0; i < ChannelPanel.channelNames.length; ++i) {
                if (ChannelPanel.channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                    this.addMessage(itemList3, i);
                }
            }
            return;
        }
        if (findChannelIndex >= 0 && findChannelIndex < ChannelPanel.channelNames.length) {
            if (this.messageLists != null) {
                this.addMessage(itemList3, findChannelIndex);
            }
            // Channel 0 also receives a copy of every message from other channels, except channels
            // whose names contain the tested substring.
            if (findChannelIndex != 0 && ChannelPanel.channelNames[findChannelIndex].indexOf("\u7cfb\u7edf") < 0) {
                this.addMessage(itemList3, 0);
            }
        }
    }
    
    /**
     * Appends and trims the oldest message past the channel's cap. For the channel on screen,
     * firstVisible (or else the cursor) steps back one, so the highlight stays on the same
     * message.
     */
    private void addMessage(final ItemList3 itemList3, final int n) {
        this.messageLists[n].addElement(itemList3);
        final int n2 = (n >= ChannelPanel.maxMessages.length) ? 20 : ChannelPanel.maxMessages[n];
        if (this.messageLists[n].size() > n2) {
            this.messageLists[n].removeElementAt(0);
            if (this.selectedChannel == n) {
                if (this.firstVisible[this.selectedChannel] > 0) {
                    --this.firstVisible[this.selectedChannel];
                }
                else if (this.cursorOffset[this.selectedChannel] > 0) {
                    --this.cursorOffset[this.selectedChannel];
                }
            }
        }
        // Selection equal to size-2 means the highlight was on the newest message before this
        // append, so the view follows to the new last message.
        if (this.selectedChannel == n && this.firstVisible[this.selectedChannel] + this.cursorOffset[this.selectedChannel] == this.messageLists[this.selectedChannel].size() - 2) {
            this.scrollToEnd();
        }
    }
    
    /**
     * Returns the text between "(chnl:" and the next ")". For example, "x(chnl:c7)" gives "c7".
     * The marker must not be at index 0, because the test is index > 0.
     */
    private static String parseChannelId(final String s) {
        final int index;
        final int index2;
        if ((index = s.indexOf("(chnl:")) > 0 && (index2 = s.indexOf(")", index + 1)) > index) {
            return s.substring(index + 6, index2);
        }
        return null;
    }
    
    /**
     * Returns the first index whose key equals s, or -1 when keys are not loaded, s is null, or
     * nothing matches.
     */
    private static int findChannelIndex(final String s) {
        if (ChannelPanel.channelKeys != null && s != null) {
            for (int i = 0; i < ChannelPanel.channelKeys.length; ++i) {
                if (ChannelPanel.channelKeys[i] != null && s.equals(ChannelPanel.channelKeys[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Each tab is n2 nested rectangles, each one inset 1 pixel on the left and 2 pixels in width
     * and height, coloured from the selected or unselected half of tabColors. The loop reads
     * channelNames up to tabOffset+visibleTabs-1, so that sum must not exceed the channel count.
     */
    private void drawTabs(final Graphics graphics) {
        MainCanvas3.instance.drawTouchFrame(graphics, 0, this.listTop - 5, MainCanvas3.screenWidth, MainCanvas3.screenHeight - this.listTop - MainCanvas3.fontHeight - 12);
        graphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        int n = 15;
        final int n2 = ChannelPanel.tabColors.length / 2;
        for (int i = this.tabOffset; i < this.tabOffset + this.visibleTabs; ++i) {
            for (int j = 0; j < n2; ++j) {
                if (this.selectedChannel == i) {
                    graphics.setColor(ChannelPanel.tabColors[j]);
                }
                else {
                    graphics.setColor(ChannelPanel.tabColors[j + n2]);
                }
                graphics.fillRect(n + j, 0, ChannelPanel.tabWidth - 2 * j, MainCanvas3.fontHeight + 4 - 2 * j);
            }
            if (this.selectedChannel == i) {
                graphics.setColor(16777215);
                // The selected tab's letter is white and drawn 1 pixel lower than the others.
                graphics.drawString(ChannelPanel.channelNames[i].substring(0, 1), n + 8, 2, 0);
            }
            else {
                graphics.setColor(12829635);
                graphics.drawString(ChannelPanel.channelNames[i].substring(0, 1), n + 8, 1, 0);
            }
            n += ChannelPanel.tabWidth;
        }
        final int n3;
        // Two cardSheet images bracket the selected tab, the second mirrored by transform 2
        // (TRANS_MIRROR). Both shift outward by frameCounter&3 pixels, so they pulse over four
        // frames.
        graphics.drawImage(MainCanvas3.cardSheet, 15 + this.selectedTabPos * ChannelPanel.tabWidth - (n3 = (MainCanvas3.frameCounter & 0x3)) - 5, this.listTop - 10, 36);
        graphics.drawRegion(MainCanvas3.cardSheet, 0, 0, MainCanvas3.cardSheet.getWidth(), MainCanvas3.cardSheet.getHeight(), 2, 15 + (this.selectedTabPos + 1) * ChannelPanel.tabWidth + n3 + 5, this.listTop - 10, 40);
    }
    
    // counts the messages that fit into the given height, forward from the first visible one or backward from the end
    private int countVisibleLines(final int n, final boolean b) {
        // Forward example: with 20-pixel rows and a 178-pixel band, the running sum first passes
        // 178 at the ninth row, so 8 is returned. If all remaining rows fit, their count is
        // returned. The backward pass counts the trailing messages that fit.
        int n2 = 0;
        if (b) {
            for (int i = this.firstVisible[this.selectedChannel]; i < this.messageLists[this.selectedChannel].size(); ++i) {
                if ((n2 += ((ItemList3) this.messageLists[this.selectedChannel].elementAt(i)).totalHeight) > n) {
                    return i - this.firstVisible[this.selectedChannel];
                }
            }
            return this.messageLists[this.selectedChannel].size() - this.firstVisible[this.selectedChannel];
        }
        for (int j = this.messageLists[this.selectedChannel].size() - 1; j >= 0; --j) {
            if ((n2 += ((ItemList3) this.messageLists[this.selectedChannel].elementAt(j)).totalHeight) > n) {
                return this.messageLists[this.selectedChannel].size() - 1 - j;
            }
        }
        return this.messageLists[this.selectedChannel].size();
    }
    
    /**
     * Places the highlight on the last fitting row so the newest message is selected. For example,
     * 20 messages with 8 fitting gives cursor 7 and firstVisible 12, selecting index 19. An empty
     * list resets both to 0.
     */
    public final void scrollToEnd() {
        final int countVisibleLines;
        if ((countVisibleLines = this.countVisibleLines(this.listBottom - this.listTop, false)) == 0) {
            this.cursorOffset[this.selectedChannel] = 0;
            this.firstVisible[this.selectedChannel] = 0;
            return;
        }
        this.cursorOffset[this.selectedChannel] = countVisibleLines - 1;
        this.firstVisible[this.selectedChannel] = this.messageLists[this.selectedChannel].size() - 1 - this.cursorOffset[this.selectedChannel];
    }
    
    /**
     * Repeats the static initializer so the tables are rebuilt, and tabWidth is recomputed from
     * the current chineseTextWidth.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ku");
        ChannelPanel.maxMessages = new int[] { 80, 40, 30, 20, 40, 50 };
        ChannelPanel.tabColors = new int[] { 12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604 };
        ChannelPanel.tabWidth = MainCanvas3.chineseTextWidth / 2 + 16;
    }
    
    /**
     * Clears the shared channel arrays; until loadChannels runs again, the methods that index them
     * cannot be used.
     */
    public static void staticSuperCleaningRoutine() {
        ChannelPanel.channelNames = null;
        ChannelPanel.channelKeys = null;
        ChannelPanel.channelEnabled = null;
    }
}
