/*
 * Keeps a per-channel chat history for a tabbed chat screen and handles its keys, touches and
 * drawing. setChannelList parses the channel list and, on its first call, allocates the
 * per-channel arrays. onMessage parses incoming lines into wrapped MessageList entries and files
 * them under their channel and usually channel 0 as well, trimming each history to a size cap.
 * Each channel has a scroll offset (index of the first drawn message) and a cursor (row relative
 * to that offset), and their sum is the selected message. Channel names, ids and enabled flags are
 * static and shared, and the flags persist in settings under "channelopen".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Acts as a Renderer2 layer: lookup always returns -1000, and transform returns null when it
 * consumes a touch.
 */
public final class ChannelMenu implements Renderer2 {
    /**
     * Maximum number of messages kept per channel index; addMessage uses 20 for indices past this
     * array.
     */
    public static int[] channelLimits;
    public static String[] channelNames;
    /**
     * Parallel to channelNames, holding the text after the first comma of each entry; incoming
     * "(chnl:...)" tags are matched against these.
     */
    public static String[] channelIds;
    /**
     * Also serves as the first-call guard in setChannelList, so nulling it makes the next call
     * reallocate the per-channel arrays.
     */
    public static boolean[] channelEnabled;
    public int topMargin;
    /**
     * Lower edge of the message area; bottomY - topMargin is the height that rows are fitted into.
     */
    public int bottomY;
    public int selectedChannel;
    /**
     * Per channel, the index of the first message drawn.
     */
    public int[] scrollOffsets;
    /**
     * Per channel, the selected row counted from the scroll offset rather than from the start of
     * the history.
     */
    public int[] cursors;
    /**
     * One Vector of MessageList per channel, oldest first, capped by channelLimits.
     */
    public Vector[] channelMessages;
    public static int[] palette;
    /**
     * These three are refilled from the selected message's metadata just before the action menu is
     * built.
     */
    public String goodsCode;
    public String goodsLabel;
    public String targetUser;
    /**
     * Number of tabs that fit across the screen, capped at the channel count.
     */
    public int visibleChannels;
    public int firstChannel;
    /**
     * Column of the selected tab among the visible ones; lookup and transform keep firstChannel +
     * visibleCursor equal to selectedChannel.
     */
    public int visibleCursor;
    public static int tabWidth;

    public ChannelMenu() {
        // Leaves 5 pixels above and below one line of text for the tab strip.
        topMargin = 5 + GameCanvas3.fontHeight + 5;
        bottomY = 220 - GameCanvas3.fontHeight;
    }

    /**
     * Handles one key for the chat screen; every branch ends at the shared offset clamp and the
     * -1000 return.
     */
    public final int lookup(final int keyCode) {
        final int n2 = GameCanvas3.mapKeyCode(keyCode);
        // Closing removes this layer and resets the mode, but the method does not return, so the
        // remaining checks still run for this key.
        if (keyCode == -7 || keyCode == 35) {
            GameCanvas3.uiLayer.layers.removeElement(this);
            GameCanvas3.uiLayer.mode = 0;
        }
        if (keyCode == 53) {
            // Sends the selected channel's id behind a control-character prefix.
            GameCanvas3.sendCommand("\u001c" + ChannelMenu.channelIds[this.selectedChannel]);
        }
        else if (n2 == 1) {
            // Moves the cursor up a row, or scrolls back one message once the cursor is already on
            // the top row.
            if (this.cursors[this.selectedChannel] > 0) {
                final int[] cursors = this.cursors;
                final int selectedChannel = this.selectedChannel;
                --cursors[selectedChannel];
            }
            else if (this.scrollOffsets[this.selectedChannel] > 0) {
                final int[] scrollOffsets = this.scrollOffsets;
                final int selectedChannel2 = this.selectedChannel;
                --scrollOffsets[selectedChannel2];
            }
            // Row heights vary, so after the offset changes fewer rows may fit; the cursor is
            // pulled back onto the last row that fits.
            if (this.cursors[this.selectedChannel] >= this.countFittingMessages(this.bottomY - this.topMargin, true)) {
                this.cursors[this.selectedChannel] = Math.max(0, this.countFittingMessages(this.bottomY - this.topMargin, true) - 1);
            }
        }
        else if (n2 == 6) {
            // For example, with 4 rows fitting and the cursor on row 3, the offset grows only
            // while a message exists after the visible ones.
            final int countFittingMessages = this.countFittingMessages(this.bottomY - this.topMargin, true);
            if (this.cursors[this.selectedChannel] < countFittingMessages - 1) {
                final int[] cursors2 = this.cursors;
                final int selectedChannel3 = this.selectedChannel;
                ++cursors2[selectedChannel3];
            }
            else if (this.scrollOffsets[this.selectedChannel] + countFittingMessages < this.channelMessages[this.selectedChannel].size()) {
                final int[] scrollOffsets2 = this.scrollOffsets;
                final int selectedChannel4 = this.selectedChannel;
                ++scrollOffsets2[selectedChannel4];
            }
            if (this.cursors[this.selectedChannel] >= this.countFittingMessages(this.bottomY - this.topMargin, true)) {
                this.cursors[this.selectedChannel] = Math.max(0, this.countFittingMessages(this.bottomY - this.topMargin, true) - 1);
            }
        }
        else if (keyCode == -6 || n2 == 8) {
            final int n3;
            // The selected message is offset + cursor; in an empty channel this is past the end,
            // so the three fields are cleared and buildMenu leaves out the user and goods items.
            if ((n3 = this.scrollOffsets[this.selectedChannel] + this.cursors[this.selectedChannel]) < this.channelMessages[this.selectedChannel].size()) {
                final MessageList message;
                // Splits the metadata on ESC in the same field order that onMessage joins it.
                TextUtil.begin((message = (MessageList) this.channelMessages[this.selectedChannel].elementAt(n3)).metadata, 0, "\u001b");
                this.goodsCode = TextUtil.nextToken();
                this.targetUser = TextUtil.nextToken();
                this.goodsLabel = TextUtil.nextToken();
            }
            else {
                this.goodsCode = null;
                this.targetUser = null;
                this.goodsLabel = null;
            }
            final String menu;
            if ((menu = this.buildMenu()) != null) {
                // The menu is queued on pendingMessages rather than shown directly.
                GameCanvas3.pendingMessages.addElement(menu);
            }
        }
        else if (n2 == 2) {
            if (this.visibleCursor > 0) {
                --this.visibleCursor;
            }
            else if (this.firstChannel > 0) {
                --this.firstChannel;
            }
            else {
                // Wrapping left from the first tab shows the last visibleChannels tabs; with 6
                // channels and 4 visible, this gives visibleCursor 3, firstChannel 2 and
                // selectedChannel 5.
                this.visibleCursor = this.visibleChannels - 1;
                this.firstChannel = ChannelMenu.channelNames.length - this.visibleChannels;
            }
            if (this.selectedChannel > 0) {
                --this.selectedChannel;
            }
            else {
                this.selectedChannel = ChannelMenu.channelNames.length - 1;
            }
            // Each tab change jumps to the newest messages of the new channel.
            this.scrollToBottom();
        }
        else if (n2 == 5) {
            if (this.visibleCursor < this.visibleChannels - 1) {
                ++this.visibleCursor;
            }
            else if (this.firstChannel + this.visibleCursor < ChannelMenu.channelNames.length - 1) {
                ++this.firstChannel;
            }
            if (this.selectedChannel < ChannelMenu.channelNames.length - 1) {
                ++this.selectedChannel;
            }
            else {
                // Wrapping right from the last tab resets selection, strip start and column
                // together to 0.
                this.selectedChannel = (this.firstChannel = (this.visibleCursor = 0));
            }
            this.scrollToBottom();
        }
        else if (keyCode == 48) {
            this.scrollToBottom();
        }
        // Keeps the offset non-negative whatever the branches above did.
        if (this.scrollOffsets[this.selectedChannel] < 0) {
            this.scrollOffsets[this.selectedChannel] = 0;
        }
        return -1000;
    }

    public final byte choose(final Vector vector) {
        return 0;
    }

    /**
     * Draws the background and tabs, then stacks messages from the scroll offset down,
     * highlighting the cursor row and adding a scrollbar and footer.
     */
    public final void draw(final Graphics graphics) {
        final int n2 = this.scrollOffsets[this.selectedChannel];
        graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        GameCanvas3.instance.drawTiledBar(graphics, "tou5", 0, 0, GameCanvas3.width, GameCanvas3.height);
        int n3 = 0;
        this.drawTabs(graphics);
        int n4 = 0;
        for (int i = n2; i < this.channelMessages[this.selectedChannel].size(); ++i) {
            final MessageList messageList = (MessageList) this.channelMessages[this.selectedChannel].elementAt(i);
            // The height test comes before drawing, so the last row may run past bottomY; with a
            // height of 180 and rows of 50, rows start at 0, 50, 100 and 150, and the loop stops
            // at 200.
            if (n3 > this.bottomY - this.topMargin) {
                break;
            }
            // n4 counts rows drawn from the offset, which is the same frame of reference as the
            // cursor.
            if (n4 == this.cursors[this.selectedChannel]) {
                graphics.setClip(0, this.topMargin + n3, GameCanvas3.width - 13, messageList.height);
                graphics.setColor(2196636);
                graphics.fillRect(5, this.topMargin + n3, GameCanvas3.width - 13, messageList.height);
            }
            messageList.drawItems(graphics, 5, this.topMargin + n3);
            n3 += messageList.height;
            ++n4;
        }
        // The scrollbar shows only when fewer rows were drawn than the channel holds; its position
        // is the selected message's absolute index.
        if (n4 < this.channelMessages[this.selectedChannel].size()) {
            GameCanvas3.drawProgressBar(graphics, GameCanvas3.width - 11, this.topMargin + 4, this.bottomY - this.topMargin - 2 * 5, this.channelMessages[this.selectedChannel].size(), this.scrollOffsets[this.selectedChannel] + this.cursors[this.selectedChannel]);
        }
        GameCanvas3.instance.drawFooterLabels(graphics, "\u4e92\u52a8", "\u53d6\u6d88", false);
        GameCanvas3.instance.drawButtonPanel(graphics, (GameCanvas3.width - 2 * GameCanvas3.titleWidth - 14) / 2, GameCanvas3.height - GameCanvas3.fontHeight - 10, 2 * GameCanvas3.titleWidth + 14, GameCanvas3.fontHeight + 5);
        graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        graphics.setColor(16777215);
        // Anchor 33 is Graphics.BOTTOM | HCENTER, so the hint is centred just above the bottom
        // edge.
        graphics.drawString("5\u952e\u53d1\u8a00", GameCanvas3.width / 2, GameCanvas3.height - 5 - 3, 33);
    }

    /**
     * Maps a touch point (x, y) onto the same actions as keys, returning null when the touch is
     * used and the array unchanged otherwise, including a null array.
     */
    public final int[] transform(final int[] array) {
        if (array != null) {
            if (GameCanvas3.handlePadTouch(this)) {
                return null;
            }
            // The arrow hit boxes move with tick % 4, the same bobbing used for the arrows drawn
            // at those spots.
            if (GameCanvas3.isInside(array, GameCanvas3.width - 20, 5 + 15 - GameCanvas3.tick % 4, 20, 20)) {
                this.lookup(50);
                return null;
            }
            if (GameCanvas3.isInside(array, GameCanvas3.width - 20, GameCanvas3.height - 20 + GameCanvas3.tick % 4, 20, 20)) {
                this.lookup(56);
                return null;
            }
            // Walks the row heights from the offset until their sum passes the touch y; with
            // heights 30 and 40 and a touch 50 pixels down, the sum goes 30 then 70 and n2 ends at
            // 2, so row 1 was hit.
            if (array[1] > this.topMargin && array[1] < this.bottomY) {
                int n = 0;
                int n2 = 0;
                while (array[1] > n + this.topMargin) {
                    // Running past the last message bumps n2 once more, so a touch below the rows
                    // maps to a row past the end.
                    if (this.scrollOffsets[this.selectedChannel] + n2 >= this.channelMessages[this.selectedChannel].size()) {
                        ++n2;
                        break;
                    }
                    n += ((MessageList) this.channelMessages[this.selectedChannel].elementAt(this.scrollOffsets[this.selectedChannel] + n2)).height;
                    ++n2;
                }
                // A first tap on a row selects it and a second tap on the same row opens the menu
                // like key -6; a row beyond those that fit jumps to the bottom.
                if (n2 - 1 < this.countFittingMessages(this.bottomY - this.topMargin, true)) {
                    if (this.cursors[this.selectedChannel] == n2 - 1) {
                        this.lookup(-6);
                    }
                    else {
                        this.cursors[this.selectedChannel] = n2 - 1;
                    }
                }
                else {
                    this.scrollToBottom();
                }
                return null;
            }
            // A touch in the tab strip picks the tab by column, at 15 pixels from the left edge
            // plus tabWidth per tab.
            if (array[1] < this.topMargin && array[0] > 15 && array[0] < 15 + this.visibleChannels * ChannelMenu.tabWidth) {
                this.visibleCursor = (array[0] - 15) / ChannelMenu.tabWidth;
                this.selectedChannel = this.firstChannel + this.visibleCursor;
                this.scrollToBottom();
                return null;
            }
            // The footer is split into left, right and centre zones that act as the menu key, the
            // close key and key 53.
            if (array[1] > GameCanvas3.height - 5 - 20 - 5 && array[1] < GameCanvas3.height && array[0] < 2 * GameCanvas3.titleWidth + 5) {
                this.lookup(-6);
                return null;
            }
            if (array[1] > GameCanvas3.height - 5 - 20 - 5 && array[1] < GameCanvas3.height && array[0] > GameCanvas3.width - 2 * GameCanvas3.titleWidth - 5) {
                this.lookup(-7);
                return null;
            }
            if (array[1] > GameCanvas3.height - 5 - 20 - 5 && array[1] < GameCanvas3.height && array[0] > GameCanvas3.width / 2 - GameCanvas3.titleWidth && array[0] < GameCanvas3.width / 2 + GameCanvas3.titleWidth) {
                this.lookup(53);
                return null;
            }
        }
        return array;
    }

    static {
        // Runs at class load; staticClinitSuperClone repeats the same assignments.
        MultiME.classLoaded("he");
        ChannelMenu.channelLimits = new int[]{80, 40, 30, 20, 40, 50};
        ChannelMenu.palette = new int[] { 12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604 };
        // Computed once from titleWidth as it stands at class initialisation; setChannelList
        // repeats the same expression for its own count.
        ChannelMenu.tabWidth = GameCanvas3.titleWidth / 2 + 16;
    }

    /**
     * Parses a '|'-separated list of "name,id" entries; "A,1|B,2" gives names A and B with ids 1
     * and 2.
     */
    public final void setChannelList(final String s) {
        final Vector<String> vector = new Vector<String>();
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                vector.addElement(s.substring(n, i));
                n = i + 1;
            }
        }
        // Adds the text after the last '|', so a list without '|' gives one entry; every entry
        // needs a comma or substring(0, -1) throws.
        vector.addElement(s.substring(n));
        vector.copyInto(ChannelMenu.channelNames = new String[vector.size()]);
        ChannelMenu.channelIds = new String[vector.size()];
        // each entry is "name,id"
        for (int j = 0; j < ChannelMenu.channelNames.length; ++j) {
            ChannelMenu.channelIds[j] = ChannelMenu.channelNames[j].substring(ChannelMenu.channelNames[j].indexOf(44) + 1);
            ChannelMenu.channelNames[j] = ChannelMenu.channelNames[j].substring(0, ChannelMenu.channelNames[j].indexOf(44));
        }
        // Per-channel arrays and histories are only allocated on the first call, so later calls
        // keep the existing histories and their array sizes.
        if (ChannelMenu.channelEnabled == null) {
            ChannelMenu.channelEnabled = new boolean[ChannelMenu.channelNames.length];
            this.scrollOffsets = new int[ChannelMenu.channelNames.length];
            this.cursors = new int[ChannelMenu.channelNames.length];
            this.channelMessages = new Vector[ChannelMenu.channelNames.length];
            for (int k = 0; k < this.channelMessages.length; ++k) {
                this.channelMessages[k] = new Vector();
            }
        }
        // Keeps a 15-pixel margin on each side; a width of 240 and a titleWidth of 48 give tabs of
        // 40 pixels and 5 visible channels.
        this.visibleChannels = (GameCanvas3.width - 2 * 15) / (GameCanvas3.titleWidth / 2 + 16);
        this.visibleChannels = ((this.visibleChannels > ChannelMenu.channelNames.length) ? ChannelMenu.channelNames.length : this.visibleChannels);
        // Flags are reloaded from settings after every parse.
        loadChannelFlags();
    }

    /**
     * Stores one '1' or '0' per channel, in channel order.
     */
    private static void saveChannelFlags() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ChannelMenu.channelEnabled.length; ++i) {
            sb.append(ChannelMenu.channelEnabled[i] ? "1" : "0");
        }
        GameCanvas3.settings.put("channelopen", sb.toString());
        GameCanvas3.saveSettings();
    }

    /**
     * Characters missing from the stored string count as enabled, so "10" with 4 channels gives
     * true, false, true, true; with no stored value, every channel is enabled.
     */
    private static void loadChannelFlags() {
        final String s;
        if ((s = (String)GameCanvas3.settings.get("channelopen", 0)) != null) {
            for (int i = 0; i < ChannelMenu.channelEnabled.length; ++i) {
                if (i >= s.length() || s.charAt(i) == '1') {
                    ChannelMenu.channelEnabled[i] = true;
                }
                else {
                    ChannelMenu.channelEnabled[i] = false;
                }
            }
        }
        else {
            for (int j = 0; j < ChannelMenu.channelEnabled.length; ++j) {
                ChannelMenu.channelEnabled[j] = true;
            }
        }
    }

    /**
     * Builds menu markup as a header followed by '|'-separated items, each a bracketed command and
     * a label.
     */
    private String buildMenu() {
        String s = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        if (ChannelMenu.channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            s = String.valueOf(String.valueOf(s)) + "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
        }
        // User items need a real sender: not "a", not null, not the text "null" that onMessage
        // joins in for a missing tag, and free of markup characters that would break the item
        // syntax.
        if (!"a".equals(this.targetUser) && this.targetUser != null && !this.targetUser.equals("null") && isMarkupFree(this.targetUser)) {
            s = String.valueOf(String.valueOf(s)) + "|[\u001b<input(box)(x:chatfb 1 " + this.targetUser + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" + "]\u8ddf\u4ed6\u79c1\u804a|" + "[chatfb 2 " + this.targetUser + "]\u67e5\u770b\u8d44\u6599|" + "[chatfb 3 " + this.targetUser + "]\u52a0\u4e3a\u597d\u53cb|" + "[chatfb 4 " + this.targetUser + "]\u5c4f\u853d\u6b64\u4eba";
        }
        // isMarkupFree accepts null, so a null label still passes this check.
        if (this.goodsCode != null && !this.goodsCode.equals("null") && isMarkupFree(this.goodsCode) && isMarkupFree(this.goodsLabel)) {
            s = String.valueOf(String.valueOf(s)) + "|[chatgoods check " + this.goodsCode + "]\u67e5\u770b" + this.goodsLabel;
        }
        if (ChannelMenu.channelNames[this.selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
            s = String.valueOf(String.valueOf(s)) + "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
        }
        if (ChannelMenu.channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            s = String.valueOf(String.valueOf(s)) + "|[\u001cf1]\u5723\u65e8\u804a\u5929";
        }
        // The header alone is 18 characters and every item adds more than 2, so a length under 20
        // means no item was added and no menu is shown.
        if (s.length() < 20) {
            return null;
        }
        return s;
    }

    /**
     * Rejects any character that delimits the menu markup: the pipe, square and angle brackets,
     * parentheses and the two control characters.
     */
    private static boolean isMarkupFree(final String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); ++i) {
            if ("|[]<>()\u001b\u001c".indexOf(s.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists one toggle item per channel, skipping names that contain either marker string, with
     * the current state shown in colour inside angle brackets.
     */
    public static void buildSettingsMenu() {
        final StringBuffer sb = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
        for (int i = 0; i < ChannelMenu.channelEnabled.length; ++i) {
            if (ChannelMenu.channelNames[i].indexOf("\u4e92\u52a8") < 0 && ChannelMenu.channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                // toggleChannel reads the index back from the command's last character only, so
                // this round trip covers indices 0 to 9.
                sb.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
                sb.append(ChannelMenu.channelNames[i]);
                sb.append("<");
                if (ChannelMenu.channelEnabled[i]) {
                    sb.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
                }
                else {
                    sb.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
                }
                sb.append(">");
            }
        }
        GameCanvas3.pendingMessages.addElement(sb.toString());
    }

    public static void toggleChannel(final String s) {
        // A command ending in '?' changes nothing.
        if (s.endsWith("?")) {
            return;
        }
        // channel index is the trailing digit of the command
        final int n = s.charAt(s.length() - 1) - 48;
        ChannelMenu.channelEnabled[n] = !ChannelMenu.channelEnabled[n];
        // Sends the whole flag set, so flags true, false, true are sent as "channelswitch 101";
        // the flags are then saved locally and a notice is queued.
        final StringBuffer sb = new StringBuffer("channelswitch ");
        for (int i = 0; i < ChannelMenu.channelEnabled.length; ++i) {
            if (ChannelMenu.channelEnabled[i]) {
                sb.append('1');
            }
            else {
                sb.append('0');
            }
        }
        GameCanvas3.sendCommand(sb.toString());
        saveChannelFlags();
        sb.setLength(0);
        sb.append("<pmg>\u4f60\u5f00\u59cb");
        if (ChannelMenu.channelEnabled[n]) {
            sb.append("\u001b3\u63a5\u6536\u001ba");
        }
        else {
            sb.append("\u001b1\u8fc7\u6ee4\u001ba");
        }
        sb.append(ChannelMenu.channelNames[n]);
        sb.append("\u7684\u4fe1\u606f\u4e86");
        GameCanvas3.pendingMessages.addElement(sb.toString());
    }

    /**
     * Parses one incoming chat line and stores it as a wrapped MessageList under its channel.
     */
    public final void onMessage(final String s) {
        final String substring = s.substring(GameFlow.findHeaderEnd(s) + 1);
        final String parseChannel;
        int findChannelIndex;
        // Lines with no channel tag or an unknown id are dropped, except "f1", which is copied to
        // every non-system channel below.
        if ((findChannelIndex = findChannelIndex(parseChannel = parseChannel(s))) == -1 && !"f1".equals(parseChannel)) {
            return;
        }
        if (findChannelIndex >= 0 && findChannelIndex < ChannelMenu.channelNames.length && !ChannelMenu.channelEnabled[findChannelIndex]) {
            return;
        }
        String substring2 = null;
        String substring3 = null;
        String substring4 = null;
        if (ChannelMenu.channelIds != null) {
            s.indexOf("(id:");
            // Takes the text after the first "id:" up to the next ')' and splits it at '|';
            // "12|Sword" gives "12" and "Sword", and text without '|' makes substring(0, -1)
            // throw.
            if (s.indexOf("(goodsid:") != -1) {
                final String ids;
                final int index1 = (ids = s.substring(s.indexOf("id:") + 3, s.indexOf(")", s.indexOf("id:")))).indexOf("|");
                substring2 = ids.substring(0, index1);
                substring3 = ids.substring(index1 + 1);
            }
            if (s.indexOf("(name:") != -1) {
                substring4 = s.substring(s.indexOf("name:") + 5, s.indexOf(")", s.indexOf("name:")));
            }
        }
        int i = 0;
        char color = '9';
        final MessageList list = new MessageList(57, this.bottomY);
        // ESC-separated fields, read back as goods code, sender and goods label
        list.metadata = substring3 + "\u001b" + substring4 + "\u001b" + substring2;
        // wrap returns the next unread index, and each line starts in the colour the previous one
        // ended with, so a colour code carries across line breaks.
        while (i < substring.length()) {
            final MenuItem3 menuItem3;
            i = (menuItem3 = new MenuItem3()).wrap(substring, i, GameCanvas3.width - 2 * 8, color, '9');
            color = MenuItem3.lastColor;
            list.add(menuItem3);
        }
        // The same MessageList object is shared by every channel it is added to.
        if ("f1".equals(parseChannel)) {
            for (int j = 0; j < ChannelMenu.channelNames.length; ++j) {
                if (ChannelMenu.channelNames[j].indexOf("\u7cfb\u7edf") < 0) {
                    this.addMessage(list, j);
                }
            }
            return;
        }
        // Channel messages also go to channel 0, unless they already belong to channel 0 or to a
        // name containing the marker.
        if (findChannelIndex >= 0 && findChannelIndex < ChannelMenu.channelNames.length) {
            if (this.channelMessages != null) {
                this.addMessage(list, findChannelIndex);
            }
            if (findChannelIndex != 0 && ChannelMenu.channelNames[findChannelIndex].indexOf("\u7cfb\u7edf") < 0) {
                this.addMessage(list, 0);
            }
        }
    }

    /**
     * Appends to a channel and drops the oldest entry once the channel passes its cap.
     */
    private void addMessage(final MessageList list, final int n) {
        this.channelMessages[n].addElement(list);
        final int n2 = (n >= ChannelMenu.channelLimits.length) ? 20 : ChannelMenu.channelLimits[n];
        if (this.channelMessages[n].size() > n2) {
            this.channelMessages[n].removeElementAt(0);
            // After the oldest entry is dropped, moving the offset (or the cursor) back one keeps
            // the same message selected in the viewed channel.
            if (this.selectedChannel == n) {
                if (this.scrollOffsets[this.selectedChannel] > 0) {
                    final int[] scrollOffsets = this.scrollOffsets;
                    final int selectedChannel = this.selectedChannel;
                    --scrollOffsets[selectedChannel];
                }
                else if (this.cursors[this.selectedChannel] > 0) {
                    final int[] cursors = this.cursors;
                    final int selectedChannel2 = this.selectedChannel;
                    --cursors[selectedChannel2];
                }
            }
        }
        // Follows new messages only when the selection was on the previous last one; with size 10
        // after the append, offset 5 and cursor 3 sum to 8, so the view scrolls.
        if (this.selectedChannel == n && this.scrollOffsets[this.selectedChannel] + this.cursors[this.selectedChannel] == this.channelMessages[this.selectedChannel].size() - 2) {
            this.scrollToBottom();
        }
    }

    /**
     * Returns the text between "(chnl:" and the next ')', so "x(chnl:3)" gives "3"; n > 0 means a
     * tag at index 0 is not found, and null comes back when no tag is found.
     */
    private static String parseChannel(final String s) {
        final int n;
        final int index = s.indexOf(")", (n = s.indexOf("(chnl:")) + 1);
        if (n > 0 && index > n) {
            return s.substring(n + "(chnl:".length(), index);
        }
        return null;
    }

    /**
     * Returns the first channel whose id equals the given text, or -1.
     */
    private static int findChannelIndex(final String anObject) {
        int n = -1;
        if (ChannelMenu.channelIds != null && anObject != null) {
            for (int i = 0; i < ChannelMenu.channelIds.length; ++i) {
                if (ChannelMenu.channelIds[i] != null && anObject.equals(ChannelMenu.channelIds[i])) {
                    n = i;
                    break;
                }
            }
        }
        return n;
    }

    private void drawTabs(final Graphics graphics) {
        // Draws the panel behind the message area, then each visible tab as nested rectangles that
        // shrink by 2 pixels per palette step.
        GameCanvas3.instance.drawButtonPanel(graphics, 0, this.topMargin - 5, GameCanvas3.width, GameCanvas3.height - this.topMargin - GameCanvas3.fontHeight - 10 - 2);
        graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        int n = 15;
        // first half of the palette is for the selected tab, second half for the others
        final int n2 = ChannelMenu.palette.length / 2;
        for (int i = this.firstChannel; i < this.firstChannel + this.visibleChannels; ++i) {
            for (int j = 0; j < n2; ++j) {
                if (this.selectedChannel == i) {
                    graphics.setColor(ChannelMenu.palette[j]);
                }
                else {
                    graphics.setColor(ChannelMenu.palette[j + n2]);
                }
                graphics.fillRect(n + j, 0, ChannelMenu.tabWidth - 2 * j, GameCanvas3.fontHeight + 4 - 2 * j);
            }
            if (this.selectedChannel == i) {
                graphics.setColor(16777215);
                // Only the first character of the name fits on a tab; the selected one is white
                // and drawn 1 pixel lower.
                graphics.drawString(ChannelMenu.channelNames[i].substring(0, 1), n + 8, 0 + 2, 0);
            }
            else {
                graphics.setColor(12829635);
                graphics.drawString(ChannelMenu.channelNames[i].substring(0, 1), n + 8, 0 + 1, 0);
            }
            n += ChannelMenu.tabWidth;
        }
        // The two arrows beside the selected tab move 0 to 3 pixels outward with the tick, and the
        // second one is drawn mirrored (transform 2, Sprite.TRANS_MIRROR).
        final int n3 = GameCanvas3.tick & 0x3;
        graphics.drawImage(GameCanvas3.cardImage, this.visibleCursor * ChannelMenu.tabWidth + 15 - n3 - 5, this.topMargin - 10, 36);
        graphics.drawRegion(GameCanvas3.cardImage, 0, 0, GameCanvas3.cardImage.getWidth(), GameCanvas3.cardImage.getHeight(), 2, 15 + (this.visibleCursor + 1) * ChannelMenu.tabWidth + n3 + 5, this.topMargin - 10, 40);
    }

    /**
     * Counts how many whole messages fit in height n, from the scroll offset down when b is true
     * or from the newest message back when b is false; with heights 30, 40 and 50 and n = 80, the
     * result is 2 when b is true (offset 0) and 1 when it is false.
     */
    private int countFittingMessages(final int n, final boolean b) {
        int n2 = 0;
        if (b) {
            for (int i = this.scrollOffsets[this.selectedChannel]; i < this.channelMessages[this.selectedChannel].size(); ++i) {
                if ((n2 += ((MessageList) this.channelMessages[this.selectedChannel].elementAt(i)).height) > n) {
                    return i - this.scrollOffsets[this.selectedChannel];
                }
            }
            // When everything fits, the count is simply the number of messages left, which is 0
            // for an empty channel at offset 0.
            return this.channelMessages[this.selectedChannel].size() - this.scrollOffsets[this.selectedChannel];
        }
        for (int j = this.channelMessages[this.selectedChannel].size() - 1; j >= 0; --j) {
            if ((n2 += ((MessageList) this.channelMessages[this.selectedChannel].elementAt(j)).height) > n) {
                return this.channelMessages[this.selectedChannel].size() - 1 - j;
            }
        }
        return this.channelMessages[this.selectedChannel].size();
    }

    /**
     * Places the newest messages in view with the cursor on the last one; in the example above, a
     * count of 1 gives cursor 0 and offset 2.
     */
    public final void scrollToBottom() {
        int countFittingMessages;
        if ((countFittingMessages = this.countFittingMessages(this.bottomY - this.topMargin, false)) == 0) {
            // A count of 0 (empty channel, or a newest message taller than the area) resets both
            // offset and cursor to 0.
            this.scrollOffsets[this.selectedChannel] = (this.cursors[this.selectedChannel] = 0);
        }
        else {
            this.cursors[this.selectedChannel] = countFittingMessages - 1;
            this.scrollOffsets[this.selectedChannel] = this.channelMessages[this.selectedChannel].size() - 1 - this.cursors[this.selectedChannel];
        }
    }

    /**
     * Repeats the static initialisation so it can run again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("he");
        ChannelMenu.channelLimits = new int[]{80, 40, 30, 20, 40, 50};
        ChannelMenu.palette = new int[] { 12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604 };
        ChannelMenu.tabWidth = GameCanvas3.titleWidth / 2 + 16;
    }

    /**
     * Clears the static channel data, so the next setChannelList call reallocates the per-channel
     * arrays.
     */
    public static void staticSuperCleaningRoutine() {
        ChannelMenu.channelNames = null;
        ChannelMenu.channelIds = null;
        ChannelMenu.channelEnabled = null;
    }
}
