/*
 * Runs a chat channel screen that keeps a list of wrapped message entries for each channel and
 * draws the active channel under a tab strip, with a cursor highlight and a scroll bar. Keys and
 * taps move the cursor, the scroll offset and the selected tab. loadChannels must run first,
 * because it parses the channel list and creates the per-channel arrays that mapValue, draw,
 * onMessage and adjustScroll index by selectedTab. onMessage wraps incoming text into an ItemList2
 * and files it through addToChannel, which trims each list to its limit. The static on/off flags
 * per channel are saved to settings and passed to MainCanvas2.sendCommand when toggled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Works through three Renderable calls: mapValue takes a key and always returns -1000, transform
 * takes a touch point and returns null when it used it, and draw paints the screen.
 */
public final class ChannelScreen3 implements Renderable {
    /**
     * Parallel to channelIds and shared by all instances; the first character of each name is the
     * tab label.
     */
    public static String[] channelNames;
    public static int[] messageLimits; // Max message count per channel
    public String chatTarget; // pending chat target player ID
    public String goodsId; // pending item ID
    public String goodsName; // pending item name
    /**
     * The part of each channel entry after its first comma; onMessage matches the "(chnl:" tag
     * against it.
     */
    public static String[] channelIds;
    public int selectedTab; // index of active/selected channel tab
    public int[] scrollOffsets; // per-channel scroll offset
    public int[] cursors; // per-channel selected position
    public Vector[] messages; // per-channel list of ItemList2 entries
    /**
     * Y where the message area starts, below the tab strip.
     */
    public int topMargin = MainCanvas2.fontHeight + 10;
    /**
     * Fixed at 220 minus the font height rather than taken from the screen height; the message
     * area's height is bottomY - topMargin.
     */
    public int bottomY = 220 - MainCanvas2.fontHeight;

    /**
     * Null until the first loadChannels; while it is null, loadChannels also creates the
     * per-instance arrays.
     */
    public static boolean[] channelEnabled;
    /**
     * The first half holds the selected tab's layer colors and the second half the other tabs'; 10
     * entries give 5 nested layers.
     */
    public static int[] tabColors;
    public final byte readByte(Vector vector) {
        return 0;
    }

    /**
     * Number of tabs drawn at once, capped at the channel count.
     */
    public int visibleTabs;
    /**
     * Channel index of the leftmost drawn tab; selectedTab normally equals firstTab + focusedTab.
     */
    public int firstTab;
    /**
     * Position of the selected tab inside the drawn window, from 0 to visibleTabs - 1.
     */
    public int focusedTab;
    public static int tabWidth;

    static {
        MultiME.classLoaded("iz");
        // Indexed by channel; addToChannel uses 20 for any channel past the sixth.
        messageLimits = new int[]{80, 40, 30, 20, 40, 50};
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        // The same formula sizes visibleTabs in loadChannels, so the two must stay in step.
        tabWidth = MainCanvas2.titleWidth / 2 + 16;
    }


    public final int mapValue(int keyCode) {
        int action = MainCanvas2.mapKeyCode(keyCode);

        // This is a separate if, not part of the chain below, so the same key still goes through
        // the checks that follow after the popup is removed.
        if (keyCode == -7 || keyCode == 35) { // right soft key or '#'
            MainCanvas2.gameLogic.popups.removeElement(this);
            MainCanvas2.gameLogic.mode = 0;
        }

        if (keyCode == 53) { // '5' key
            MainCanvas2.sendCommand("" + '\u001c' + channelIds[selectedTab]);
        } else if (action == 1) { // up
            // Up moves the cursor within the page first and scrolls only once the cursor is at 0.
            if (cursors[selectedTab] > 0) {
                --cursors[selectedTab];
            } else if (scrollOffsets[selectedTab] > 0) {
                --scrollOffsets[selectedTab];
            }

            // Entries differ in height, so scrolling can change how many fit; the cursor is
            // clamped back onto the last fitting entry.
            if (cursors[selectedTab] >= this.measureMessages(this.bottomY - this.topMargin, true)) {
                cursors[selectedTab] = Math.max(0, this.measureMessages(this.bottomY - this.topMargin, true) - 1);
            }
        } else if (action == 6) { // down
            int visible = this.measureMessages(this.bottomY - this.topMargin, true);
            if (cursors[selectedTab] < visible - 1) {
                ++cursors[selectedTab];
            } else if (scrollOffsets[selectedTab] + visible < messages[selectedTab].size()) {
                ++scrollOffsets[selectedTab];
            }

            if (cursors[selectedTab] >= this.measureMessages(this.bottomY - this.topMargin, true)) {
                cursors[selectedTab] = Math.max(0, this.measureMessages(this.bottomY - this.topMargin, true) - 1);
            }
        } else if (keyCode == -6 || action == 8) { // left soft key / fire
            // The cursor is relative to the scroll offset, so the list index is their sum.
            int index = scrollOffsets[selectedTab] + cursors[selectedTab];
            if (index < messages[selectedTab].size()) {
                ItemList2 entry = (ItemList2) messages[selectedTab].elementAt(index);
                // onMessage packs item id, sender and item name into name joined by ESC, so the
                // tokens come back in that order; absent parts arrive as the text "null".
                TextUtil2.setSource(entry.name, 0, "\u001b");
                goodsId = TextUtil2.nextToken();
                chatTarget = TextUtil2.nextToken();
                goodsName = TextUtil2.nextToken();
            } else {
                // A cursor past the end clears all three, so the menu shows no player or item
                // options.
                goodsId = chatTarget = goodsName = null;
            }
            String menu;
            // buildChannelMenu gives null when no option was added.
            if ((menu = this.buildChannelMenu()) != null) {
                MainCanvas2.messageQueue.addElement(menu);
            }
        } else if (action == 2) { // left
            // Left moves focus inside the window, then shifts the window, and from the very first
            // tab wraps to the last window with focus at its right end; e.g. 6 channels with 4
            // visible gives firstTab 2 and focusedTab 3, which is channel 5.
            if (focusedTab > 0) {
                --focusedTab;
            } else if (firstTab > 0) {
                --firstTab;
            } else {
                focusedTab = visibleTabs - 1;
                firstTab = channelNames.length - visibleTabs;
            }

            // selectedTab moves in step with the window and wraps to the last channel.
            if (this.selectedTab > 0) {
                --this.selectedTab;
            } else {
                this.selectedTab = channelNames.length - 1;
            }

            // Switching tabs jumps to that channel's newest messages.
            this.adjustScroll();
        } else if (action == 5) { // right
            // Right wraps from the last channel to the start by resetting selectedTab, firstTab
            // and focusedTab together.
            if (this.focusedTab < this.visibleTabs - 1) {
                ++this.focusedTab;
            } else if (this.firstTab + this.focusedTab < channelNames.length - 1) {
                ++this.firstTab;
            }

            if (this.selectedTab < channelNames.length - 1) {
                ++this.selectedTab;
            } else {
                this.selectedTab = this.firstTab = this.focusedTab = 0;
            }

            this.adjustScroll();
        } else if (keyCode == 48) { // '0' key
            this.adjustScroll();
        }

        // Keeps the offset non-negative whatever branch ran above.
        if (this.scrollOffsets[this.selectedTab] < 0) {
            this.scrollOffsets[this.selectedTab] = 0;
        }

        return -1000;
    }

    public final void draw(Graphics graphics) {
        // Rows are counted from this offset, so row matches the cursor, which is relative to it.
        int first = scrollOffsets[selectedTab];

        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        MainCanvas2.instance.fillTiled(graphics, "tou5", 0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);

        int offsetY = 0;
        this.drawTabs(graphics);

        int row = 0;

        for (int i = first; i < messages[selectedTab].size(); ++i) {
            ItemList2 entry = (ItemList2) messages[selectedTab].elementAt(i);
            // The check runs before drawing, so an entry that starts inside the area is drawn even
            // if it runs past bottomY.
            if (offsetY > this.bottomY - this.topMargin) {
                break;
            }

            if (row == cursors[selectedTab]) {
                graphics.setClip(0, this.topMargin + offsetY, MainCanvas2.screenWidth - 13, entry.totalHeight);
                graphics.setColor(2196636);
                graphics.fillRect(5, this.topMargin + offsetY, MainCanvas2.screenWidth - 13, entry.totalHeight);
            }

            entry.paintItems(graphics, 5, this.topMargin + offsetY);
            offsetY += entry.totalHeight;
            ++row;
        }

        // row < size holds whenever entries are hidden above (offset > 0) or below (the loop broke
        // early).
        if (row < messages[selectedTab].size()) {
            MainCanvas2.drawScrollBar(graphics, MainCanvas2.screenWidth - 11, this.topMargin + 4, this.bottomY - this.topMargin - 10,
                                      messages[selectedTab].size(), scrollOffsets[selectedTab] + cursors[selectedTab]);
        }

        MainCanvas2.instance.drawSoftKeys(graphics, "\u4e92\u52a8", "\u53d6\u6d88", false);
        MainCanvas2.instance.drawTouchPad(graphics, (MainCanvas2.screenWidth - 2 * MainCanvas2.titleWidth - 14) / 2, MainCanvas2.screenHeight - MainCanvas2.fontHeight - 10, 2 * MainCanvas2.titleWidth + 14,
                                          MainCanvas2.fontHeight + 5);
        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        graphics.setColor(16777215);
        // Anchor 33 is HCENTER|BOTTOM in the MIDP Graphics constants.
        graphics.drawString("5\u952e\u53d1\u8a00", MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight - 8, 33);
    }

    public final int[] transform(int[] point) {
        // A null point is returned unchanged.
        if (point != null) {
            if (MainCanvas2.hitKeypad(this)) {
                return null;
            }

            // Scroll up/down arrows on right
            if (MainCanvas2.pointInRect(point, MainCanvas2.screenWidth - 20, 20 - MainCanvas2.tick % 4, 20, 20)) {
                this.mapValue(50);
                return null;
            }

            if (MainCanvas2.pointInRect(point, MainCanvas2.screenWidth - 20, MainCanvas2.screenHeight - 20 + MainCanvas2.tick % 4, 20, 20)) {
                this.mapValue(56);
                return null;
            }

            // Tap in message area
            if (point[1] > this.topMargin && point[1] < this.bottomY) {
                int height = 0;

                int rows;
                // Adds entry heights from the offset until the sum passes the tap, so rows ends
                // one past the tapped entry; e.g. heights 20 and 20, topMargin 25, tap at y=50:
                // the sums 20 and 40 give rows=2, which is entry 1 spanning 45–65.
                for (rows = 0; point[1] > height + this.topMargin; ++rows) {
                    // Below the last entry the extra increment makes rows - 1 reach the fit count,
                    // so the tap falls to adjustScroll instead of moving the cursor.
                    if (scrollOffsets[selectedTab] + rows >= messages[selectedTab].size()) {
                        ++rows;
                        break;
                    }

                    height += ((ItemList2) messages[selectedTab].elementAt(scrollOffsets[selectedTab] + rows)).totalHeight;
                }

                if (rows - 1 < this.measureMessages(this.bottomY - this.topMargin, true)) {
                    // A second tap on the highlighted entry acts as the left soft key and opens
                    // the menu; the first tap only moves the cursor.
                    if (cursors[selectedTab] == rows - 1) {
                        this.mapValue(-6);
                    } else {
                        cursors[selectedTab] = rows - 1;
                    }
                } else {
                    this.adjustScroll();
                }

                return null;
            }

            // Tap on tab title bar
            if (point[1] < this.topMargin && point[0] > 15 && point[0] < 15 + visibleTabs * tabWidth) {
                // Tabs start at x=15 in tabWidth steps; e.g. tabWidth 40 and x=100 give (85)/40 =
                // 2.
                this.focusedTab = (point[0] - 15) / tabWidth;
                this.selectedTab = this.firstTab + this.focusedTab;
                this.adjustScroll();
                return null;
            }

            // Tap on left/center/right soft key areas
            if (point[1] > MainCanvas2.screenHeight - 30 && point[1] < MainCanvas2.screenHeight) {
                // Checked in order: the left strip acts as key -6, the right strip as -7 (close),
                // the center as '5'; where areas overlap, the earlier one wins.
                if (point[0] < 2 * MainCanvas2.titleWidth + 5) {
                    this.mapValue(-6);
                    return null;
                }

                if (point[1] > MainCanvas2.screenHeight - 30 && point[1] < MainCanvas2.screenHeight && point[0] > MainCanvas2.screenWidth - 2 * MainCanvas2.titleWidth - 5) {
                    this.mapValue(-7);
                    return null;
                }

                if (point[1] > MainCanvas2.screenHeight - 30 && point[1] < MainCanvas2.screenHeight && point[0] > MainCanvas2.screenWidth / 2 - MainCanvas2.titleWidth && point[0] < MainCanvas2.screenWidth / 2 + MainCanvas2.titleWidth) {
                    this.mapValue(53);
                    return null;
                }
            }
        }

        return point;
    }

    /**
     * Expects "name,id|name,id…"; each '|'-separated part is split at its first comma. A part with
     * no comma makes the name substring throw StringIndexOutOfBoundsException.
     */
    public final void loadChannels(String data) {
        int start = 0;
        Vector parts = new Vector();

        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) == '|') {
                parts.addElement(data.substring(start, i));
                start = i + 1;
            }
        }

        // Adds the text after the last '|' (the whole string if there is none), so an empty string
        // yields one empty channel.
        parts.addElement(data.substring(start));
        channelNames = new String[parts.size()];
        channelIds = new String[parts.size()];
        parts.copyInto(channelNames);

        for (int i = 0; i < channelNames.length; ++i) {
            channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
            channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
        }

        // Later calls keep the arrays and messages made by the first call;
        // staticSuperCleaningRoutine resets channelEnabled so they are rebuilt.
        if (channelEnabled == null) {
            channelEnabled = new boolean[channelNames.length];
            scrollOffsets = new int[channelNames.length];
            cursors = new int[channelNames.length];
            messages = new Vector[channelNames.length];

            for (int i = 0; i < messages.length; ++i) {
                messages[i] = new Vector();
            }
        }

        // Tabs that fit between 15px margins; e.g. width 240 and titleWidth 48 give tabWidth 40
        // and 210/40 = 5.
        visibleTabs = (MainCanvas2.screenWidth - 30) / (MainCanvas2.titleWidth / 2 + 16);
        visibleTabs = visibleTabs > channelNames.length ? channelNames.length : visibleTabs;
        // Needs channelEnabled sized first, since it fills it in place.
        loadChannelStates();
    }


/**
 * Stores one '1' or '0' per channel under "channelopen", in channel order.
 */
private static void saveChannelStates() {
        StringBuffer states = new StringBuffer();

        for (int i = 0; i < channelEnabled.length; ++i) {
            states.append(channelEnabled[i] ? "1" : "0");
        }

        MainCanvas2.settings.put("channelopen", states.toString());
        MainCanvas2.saveSettings();
    }

    /**
     * A missing key, or positions past the stored string, default to enabled; e.g. "101" with 5
     * channels gives on, off, on, on, on.
     */
    private static void loadChannelStates() {
        String states;
        if ((states = (String) MainCanvas2.settings.get("channelopen", 0)) != null) {
            for (int i = 0; i < channelEnabled.length; ++i) {
                if (i >= states.length() || states.charAt(i) == '1') {
                    channelEnabled[i] = true;
                } else {
                    channelEnabled[i] = false;
                }
            }
        } else {
            for (int i = 0; i < channelEnabled.length; ++i) {
                channelEnabled[i] = true;
            }
        }
    }

    /**
     * Builds '|'-separated menu markup whose options depend on the channel name containing given
     * text and on the fields set when an entry is selected.
     */
    private String buildChannelMenu() {
        String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        if (channelNames[this.selectedTab].indexOf("\u7cfb\u7edf") < 0) {
            menu = menu + "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
        }

        // "null" is checked because onMessage joins absent values with string concatenation, which
        // writes them as "null".
        if (!"a".equals(this.chatTarget) && this.chatTarget != null && !this.chatTarget.equals("null")) {
            menu = menu + "|[\u001b<input(box)(x:chatfb 1 " + this.chatTarget + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" + "]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 " + this.chatTarget + "]\u67e5\u770b\u8d44\u6599|[chatfb 3 " + this.chatTarget + "]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 " + this.chatTarget + "]\u5c4f\u853d\u6b64\u4eba";
        }

        if (this.goodsId != null && !this.goodsId.equals("null")) {
            menu = menu + "|[chatgoods check " + this.goodsId + "]\u67e5\u770b" + this.goodsName;
        }

        if (channelNames[this.selectedTab].indexOf("\u4e92\u52a8") >= 0) {
            menu = menu + "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
        }

        if (channelNames[this.selectedTab].indexOf("\u7cfb\u7edf") < 0) {
            menu = menu + "|[\u001cf1]\u5723\u65e8\u804a\u5929";
        }

        // The header alone is 18 characters, so a menu with no options returns null.
        return menu.length() < 20 ? null : menu;
    }

    public static void showChannelSettings() {
        StringBuffer menu = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");

        // Lists only channels whose names contain neither marker text; each option's command ends
        // in the channel index, which toggleChannel reads as one digit.
        for (int i = 0; i < channelEnabled.length; ++i) {
            if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                menu.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
                menu.append(channelNames[i]);
                menu.append("<");
                if (channelEnabled[i]) {
                    menu.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
                } else {
                    menu.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
                }

                menu.append(">");
            }
        }

        MainCanvas2.messageQueue.addElement(menu.toString());
    }

    /**
     * Ignores commands ending in '?'; otherwise the last character minus '0' is the channel, e.g.
     * "channelSet4" flips channel 4. Only indices 0–9 can be reached this way.
     */
    public static void toggleChannel(String command) {
        if (!command.endsWith("?")) {
            int channel = command.charAt(command.length() - 1) - 48;
            channelEnabled[channel] = !channelEnabled[channel];
            // The full flag string, one digit per channel, goes to sendCommand, and is then saved
            // so settings match it.
            StringBuffer buffer = new StringBuffer("channelswitch ");

            for (int i = 0; i < channelEnabled.length; ++i) {
                if (channelEnabled[i]) {
                    buffer.append('1');
                } else {
                    buffer.append('0');
                }
            }

            MainCanvas2.sendCommand(buffer.toString());
            saveChannelStates();
            buffer.setLength(0);
            buffer.append("<pmg>\u4f60\u5f00\u59cb");
            if (channelEnabled[channel]) {
                buffer.append("\u001b3\u63a5\u6536\u001ba");
            } else {
                buffer.append("\u001b1\u8fc7\u6ee4\u001ba");
            }

            buffer.append(channelNames[channel]);
            buffer.append("\u7684\u4fe1\u606f\u4e86");
            MainCanvas2.messageQueue.addElement(buffer.toString());
        }
    }

    public final void onMessage(String message) {
        // The body is whatever follows the index GameLogic.indexOfColon returns.
        String text = message.substring(GameLogic.indexOfColon(message) + 1);
        String channelTag = extractChannelTag(message);
        int channel;
        // The tag "f1" is accepted though it is not in channelIds; channel is then -1.
        if ((channel = indexOfChannel(channelTag)) != -1 || "f1".equals(channelTag)) {
            // Channel -1 (the "f1" case) skips the enabled check, so such messages are never
            // filtered.
            if (channel < 0 || channel >= channelNames.length || channelEnabled[channel]) {
                String itemId = null;
                String sender = null;
                String itemName = null;
                if (channelIds != null) {
                    message.indexOf("(id:");
                    if (message.indexOf("(goodsid:") != -1) {
                        // The value runs from "id:" to the next ')' and is split at its first '|'
                        // into item name then item id; a value with no '|' makes substring throw.
                        String goods = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")));
                        int separator = goods.indexOf("|");
                        itemName = goods.substring(0, separator);
                        itemId = goods.substring(separator + 1);
                    }

                    if (message.indexOf("(name:") != -1) {
                        sender = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
                    }
                }

                int pos = 0;
                char lastChar = '9';
                int lineWidth = MainCanvas2.screenWidth - 16;
                ItemList2 entry = new ItemList2(57, this.bottomY);
                entry.name = itemId + "\u001b" + sender + "\u001b" + itemName;

                // setText returns the next unread position, and MenuItem4.lastChar is carried over
                // so each wrapped line starts from the state the previous one ended with.
                while (pos < text.length()) {
                    MenuItem4 item;
                    pos = (item = new MenuItem4()).setText(text, pos, lineWidth, lastChar, '9');
                    lastChar = MenuItem4.lastChar;
                    entry.addItem(item);
                }

                // The same entry object is added to every channel whose name lacks the marker
                // text.
                if ("f1".equals(channelTag)) {
                    for (int i = 0; i < channelNames.length; ++i) {
                        if (channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                            this.addToChannel(entry, i);
                        }
                    }
                } else {
                    if (channel >= 0 && channel < channelNames.length) {
                        if (this.messages != null) {
                            this.addToChannel(entry, channel);
                        }

                        // Other messages are also copied into channel 0 unless they already belong
                        // there or their channel name contains the marker text.
                        if (channel != 0 && channelNames[channel].indexOf("\u7cfb\u7edf") < 0) {
                            this.addToChannel(entry, 0);
                        }
                    }

                }
            }
        }
    }

    private void addToChannel(ItemList2 entry, int channel) {
        messages[channel].addElement(entry);
        // When over the limit, the oldest entry is dropped; on the visible tab the offset, or
        // failing that the cursor, moves back one so the same entry stays highlighted.
        int limit = channel >= messageLimits.length ? 20 : messageLimits[channel];
        if (messages[channel].size() > limit) {
            messages[channel].removeElementAt(0);
            if (this.selectedTab == channel) {
                if (this.scrollOffsets[this.selectedTab] > 0) {
                    --this.scrollOffsets[this.selectedTab];
                } else if (this.cursors[this.selectedTab] > 0) {
                    --this.cursors[this.selectedTab];
                }
            }
        }

        // Follows new messages only when the cursor was on the entry just before the new one; e.g.
        // 10 entries with offset 5 and cursor 3 gives 8 = 10-2, so the view jumps to the newest.
        if (this.selectedTab == channel && this.scrollOffsets[this.selectedTab] + this.cursors[this.selectedTab] == messages[this.selectedTab].size() - 2) {
            this.adjustScroll();
        }

    }

    private static String extractChannelTag(String message) {
        int start = message.indexOf("(chnl:");
        int end = message.indexOf(")", start + 1);
        // A tag at position 0 is treated as missing, and a missing ')' also yields null.
        return start > 0 && end > start ? message.substring(start + 6, end) : null;
    }

    /**
     * Returns the first matching index, or -1 when nothing matches or either value is null.
     */
    private static int indexOfChannel(String channelId) {
        int index = -1;
        if (channelIds != null && channelId != null) {
            for (int i = 0; i < channelIds.length; ++i) {
                if (channelIds[i] != null && channelId.equals(channelIds[i])) {
                    index = i;
                    break;
                }
            }

            return index;
        } else {
            return index;
        }
    }

    private void drawTabs(Graphics graphics) {
        MainCanvas2.instance.drawTouchPad(graphics, 0, this.topMargin - 5, MainCanvas2.screenWidth, MainCanvas2.screenHeight - this.topMargin - MainCanvas2.fontHeight - 12);
        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        int x = 15;
        // Each tab is drawn as nested rectangles, each layer inset 1px per side and 2px shorter
        // than the one before.
        int layers = tabColors.length / 2;

        for (int tab = this.firstTab; tab < this.firstTab + this.visibleTabs; ++tab) {
            for (int layer = 0; layer < layers; ++layer) {
                if (this.selectedTab == tab) {
                    graphics.setColor(tabColors[layer]);
                } else {
                    graphics.setColor(tabColors[layer + layers]);
                }

                graphics.fillRect(x + layer, 0, tabWidth - 2 * layer, MainCanvas2.fontHeight + 4 - 2 * layer);
            }

            if (this.selectedTab == tab) {
                graphics.setColor(16777215);
                // The selected tab's label sits 1px lower, at y=2 instead of 1.
                graphics.drawString(channelNames[tab].substring(0, 1), x + 8, 2, 0);
            } else {
                graphics.setColor(12829635);
                graphics.drawString(channelNames[tab].substring(0, 1), x + 8, 1, 0);
            }

            x += tabWidth;
        }

        int wobble = MainCanvas2.tick & 3;
        // Two arrows flank the focused tab and move apart and back with tick & 3; anchor 36 is
        // BOTTOM|LEFT and 40 is BOTTOM|RIGHT, and transform 2 mirrors the second image.
        graphics.drawImage(MainCanvas2.cardImage, 15 + this.focusedTab * tabWidth - wobble - 5, this.topMargin - 10, 36);
        graphics.drawRegion(MainCanvas2.cardImage, 0, 0, MainCanvas2.cardImage.getWidth(), MainCanvas2.cardImage.getHeight(), 2, 15 + (this.focusedTab + 1) * tabWidth + wobble + 5, this.topMargin - 10, 40);
    }

    // Counts the messages that fit in the given height, from the scroll offset or back from the newest one
    private int measureMessages(int maxHeight, boolean fromOffset) {
        // The entry that overflows is not counted; e.g. heights 30, 30, 30 with maxHeight 70 give
        // sums 30, 60, 90, so 2 is returned.
        int height = 0;
        if (fromOffset) {
            for (int i = this.scrollOffsets[this.selectedTab]; i < messages[this.selectedTab].size(); ++i) {
                height += ((ItemList2) messages[this.selectedTab].elementAt(i)).totalHeight;
                if (height > maxHeight) {
                    return i - this.scrollOffsets[this.selectedTab];
                }
            }

            return messages[this.selectedTab].size() - this.scrollOffsets[this.selectedTab];
        } else {
            for (int i = messages[this.selectedTab].size() - 1; i >= 0; --i) {
                height += ((ItemList2) messages[this.selectedTab].elementAt(i)).totalHeight;
                if (height > maxHeight) {
                    return messages[this.selectedTab].size() - 1 - i;
                }
            }

            return messages[this.selectedTab].size();
        }
    }

    /**
     * Puts the newest entry at the bottom of the page: the cursor goes on the last entry that
     * fits, and the offset makes offset + cursor = size - 1; e.g. 10 entries with 4 fitting give
     * cursor 3 and offset 6. When nothing fits (an empty list or a newest entry taller than the
     * area), both become 0.
     */
    public final void adjustScroll() {
        int visible;
        if ((visible = this.measureMessages(this.bottomY - this.topMargin, false)) == 0) {
            cursors[selectedTab] = 0;
            scrollOffsets[selectedTab] = 0;
        } else {
            cursors[selectedTab] = visible - 1;
            scrollOffsets[selectedTab] = messages[selectedTab].size() - 1 - cursors[selectedTab];
        }

    }

    /**
     * Clears the static channel data; because channelEnabled becomes null, the next loadChannels
     * recreates the per-instance arrays too.
     */
    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelIds = null;
        channelEnabled = null;
    }

    /**
     * Repeats the static initializer, recomputing tabWidth from the current titleWidth.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("iz");
        messageLimits = new int[]{80, 40, 30, 20, 40, 50};
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        tabWidth = MainCanvas2.titleWidth / 2 + 16;
    }
}
