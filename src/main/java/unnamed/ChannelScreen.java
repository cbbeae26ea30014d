/*
 * Runs a chat screen with channel tabs. loadChannels splits a config string into per-channel names
 * and keys, and sets up the per-channel message lists and scroll state. onChatMessage lays out
 * each incoming message as text segments and files it into bounded channel lists. paint draws the
 * tabs and the selected channel's list. Touches are turned into key codes for handleKey, which
 * moves the cursor, switches tabs or queues interaction menus on GameCore2.messageQueue. The
 * channel arrays are static but the scroll arrays are per instance, so loadChannels must run
 * before paint or input.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelScreen implements Component {
    /**
     * Per-channel history caps by index; a channel whose index is past the array's end falls back
     * to 20 in addMessage.
     */
    public static int[] maxMessages = {80, 40, 30, 20, 40, 50};
    public static String[] channelNames;
    public static String[] channelKeys;
    public static boolean[] channelEnabled;
    /**
     * Index into channelNames of the channel shown; it also selects the entries of firstVisible,
     * cursorIndex and messageLists that every method reads.
     */
    public int selectedChannel;
    /**
     * List index of the top drawn message per channel; the cursor's absolute message index is
     * firstVisible plus cursorIndex.
     */
    public int[] firstVisible;
    /**
     * Highlighted row, relative to firstVisible, per channel.
     */
    public int[] cursorIndex;
    public Vector[] messageLists;
    /**
     * Vertical pixel band of the message list; its height listBottom - listTop is the container
     * height passed to countFittingMessages.
     */
    public int listTop = GameCore2.fontHeight + 10;
    public int listBottom = 220 - GameCore2.fontHeight;
    /**
     * First half is the nested fill colours of the selected tab, second half those of the other
     * tabs (see drawTabs).
     */
    public static int[] tabColors;
    public int visibleTabs;
    /**
     * Index of the leftmost drawn tab; selectedTabPos is the highlighted tab's slot among the
     * visible ones.
     */
    public int tabOffset;
    public int selectedTabPos;
    /**
     * Filled from the cursor message's title by handleKey and read by buildMenuText; they hold the
     * literal text "null" when the message had no such field.
     */
    public String goodsId;
    public String goodsName;
    public String targetUser;
    public static int tabWidth;

    static {
        MultiME.classLoaded("b");
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        // One tab is half the text width plus 16 pixels; visibleTabs in loadChannels repeats this
        // formula.
        tabWidth = GameCore2.textWidth / 2 + 16;
    }

    /**
     * Returns null when the touch was consumed and the input array unchanged otherwise, so a null
     * input also yields null.
     */
    public final int[] handlePointer(int[] touchPos) {
        if (touchPos != null) {
            if (GameCore2.handleTouchKeys(this)) return null;

            // Scroll hot spots at the right edge bob with frameCounter % 4 to match their animated
            // drawing; they are forwarded as key codes 50 and 56.
            if (GameCore2.hitTest(touchPos, GameCore2.screenWidth - 20, 20 - GameCore2.frameCounter % 4, 20, 20)) {
                handleKey(50);
                return null;
            }
            if (GameCore2.hitTest(touchPos, GameCore2.screenWidth - 20, GameCore2.screenHeight - 20 + GameCore2.frameCounter % 4, 20, 20)) {
                handleKey(56);
                return null;
            }

            int scrollIdx;
            // Finds the touched row by summing message heights from firstVisible until the sum
            // passes the touch. Example: listTop 20, heights 30 and 40, touch y 60: sums 30 then
            // 70, so the loop ends with scrollIdx 2 and row 1 is chosen.
            if (touchPos[1] > listTop && touchPos[1] < listBottom) {
                int totalH = 0;
                scrollIdx = 0;
                do {
                    if (touchPos[1] <= totalH + listTop) break;
                    // Past the last message the extra increment gives a row beyond the list, which
                    // the fitting check below sends to scrollToBottom.
                    if (firstVisible[selectedChannel] + scrollIdx >= messageLists[selectedChannel].size()) {
                        ++scrollIdx;
                        break;
                    }
                    totalH += ((ItemList4) messageLists[selectedChannel].elementAt(firstVisible[selectedChannel] + scrollIdx)).totalHeight;
                    ++scrollIdx;
                } while (true);

                if (scrollIdx - 1 < countFittingMessages(listBottom - listTop, true)) {
                    // A first tap moves the cursor and a second tap on the same row opens the
                    // interaction menu through key -6.
                    if (cursorIndex[selectedChannel] != scrollIdx - 1) {
                        cursorIndex[selectedChannel] = scrollIdx - 1;
                    } else {
                        handleKey(-6);
                    }
                } else {
                    scrollToBottom();
                }
                return null;
            } else {
                if (touchPos[1] < listTop && touchPos[0] > 15 && touchPos[0] < 15 + visibleTabs * tabWidth) {
                    // Tab slot from the x offset past the 15-pixel margin; with tabWidth 28 a
                    // touch at x 75 gives slot 2.
                    selectedTabPos = (touchPos[0] - 15) / tabWidth;
                    selectedChannel = tabOffset + selectedTabPos;
                    scrollToBottom();
                    return null;
                }

                // The bottom 30-pixel strip holds three zones: left soft key (-6), right soft key
                // (-7) and the centre button (53).
                if (touchPos[1] > GameCore2.screenHeight - 30 && touchPos[1] < GameCore2.screenHeight && touchPos[0] < GameCore2.textWidth * 2 + 5) {
                    handleKey(-6);
                    return null;
                }
                if (touchPos[1] > GameCore2.screenHeight - 30 && touchPos[1] < GameCore2.screenHeight && touchPos[0] > GameCore2.screenWidth - GameCore2.textWidth * 2 - 5) {
                    handleKey(-7);
                    return null;
                }
                if (touchPos[1] > GameCore2.screenHeight - 30 && touchPos[1] < GameCore2.screenHeight && touchPos[0] > (GameCore2.screenWidth / 2) - GameCore2.textWidth && touchPos[0] < (GameCore2.screenWidth / 2) + GameCore2.textWidth) {
                    handleKey(53);
                    return null;
                }
            }
        }
        return touchPos;
    }

    /**
     * Always reports 0 and leaves the stack untouched.
     */
    public final byte processMessages(Vector screenStack) {
        return 0;
    }

    /**
     * Always returns -1000. Key codes -7 and 35 close the screen but fall through, so the rest of
     * the method still runs for them.
     */
    public final int handleKey(int keyCode) {
        int mappedKey = GameCore2.mapKeyCode(keyCode);
        if (keyCode == -7 || keyCode == 35) {
            GameCore2.sceneController.activeMenus.removeElement(this);
            GameCore2.sceneController.mode = 0;
        }

        if (keyCode == 53) {
            // Sends the selected channel's key with a leading control character, so each channel
            // maps to its own command.
            GameCore2.handleCommand("\u001c" + channelKeys[selectedChannel]);
        } else if (mappedKey == 1) {
            // Moves the cursor up, scrolling the window only when the cursor is already on the top
            // row.
            if (cursorIndex[selectedChannel] > 0) {
                --cursorIndex[selectedChannel];
            } else if (firstVisible[selectedChannel] > 0) {
                --firstVisible[selectedChannel];
            }
            // Clamps the cursor to the rows that now fit, since scrolling up can bring in a tall
            // message that pushes rows out.
            if (cursorIndex[selectedChannel] >= countFittingMessages(listBottom - listTop, true)) {
                cursorIndex[selectedChannel] = Math.max(0, countFittingMessages(listBottom - listTop, true) - 1);
            }
        } else if (mappedKey == 6) {
            int fittingCount = countFittingMessages(listBottom - listTop, true);
            if (cursorIndex[selectedChannel] < fittingCount - 1) {
                ++cursorIndex[selectedChannel];
            } else if (firstVisible[selectedChannel] + fittingCount < messageLists[selectedChannel].size()) {
                ++firstVisible[selectedChannel];
            }
            if (cursorIndex[selectedChannel] >= countFittingMessages(listBottom - listTop, true)) {
                cursorIndex[selectedChannel] = Math.max(0, countFittingMessages(listBottom - listTop, true) - 1);
            }
        } else if (keyCode != -6 && mappedKey != 8) {
            if (mappedKey == 2) {
                if (selectedTabPos > 0) {
                    --selectedTabPos;
                } else if (tabOffset > 0) {
                    --tabOffset;
                } else {
                    // Leftward wrap from the first channel puts the last channel in the rightmost
                    // visible slot.
                    selectedTabPos = visibleTabs - 1;
                    tabOffset = channelNames.length - visibleTabs;
                }
                if (selectedChannel > 0) {
                    --selectedChannel;
                } else {
                    selectedChannel = channelNames.length - 1;
                }
                scrollToBottom();
            } else if (mappedKey == 5) {
                if (selectedTabPos < visibleTabs - 1) {
                    ++selectedTabPos;
                } else if (tabOffset + selectedTabPos < channelNames.length - 1) {
                    ++tabOffset;
                }
                if (selectedChannel < channelNames.length - 1) {
                    ++selectedChannel;
                } else {
                    // Rightward wrap from the last channel resets both the tab window and the slot
                    // to the start.
                    selectedChannel = 0;
                    tabOffset = 0;
                    selectedTabPos = 0;
                }
                scrollToBottom();
            } else if (keyCode == 48) {
                scrollToBottom();
            }
        } else {
            // Key -6 or mapped key 8 opens the menu for the message under the cursor; its title
            // holds three fields split on the escape character in the order written by
            // onChatMessage.
            int msgIdx = firstVisible[selectedChannel] + cursorIndex[selectedChannel];
            if (msgIdx < messageLists[selectedChannel].size()) {
                ItemList4 msgItem = (ItemList4) messageLists[selectedChannel].elementAt(msgIdx);
                Tokenizer.init(msgItem.title, 0, "\u001b");
                goodsId = Tokenizer.nextToken();
                targetUser = Tokenizer.nextToken();
                goodsName = Tokenizer.nextToken();
            } else {
                // An empty or short list clears the context, so buildMenuText offers only the
                // channel-level options.
                targetUser = null;
                goodsId = null;
                goodsName = null;
            }
            String menuText = buildMenuText();
            if (menuText != null) {
                GameCore2.messageQueue.addElement(menuText);
            }
        }
        // Guards against a negative window start, which scrolling can leave when fewer messages
        // than rows remain.
        if (firstVisible[selectedChannel] < 0) {
            firstVisible[selectedChannel] = 0;
        }
        return -1000;
    }

    public final void paint(Graphics graphics) {
        int startIdx = firstVisible[selectedChannel];
        graphics.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        // Covers the whole screen with a tiled background before any other drawing.
        GameCore2.instance.fillTiled(graphics, "tou5", 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);

        drawTabs(graphics);
        
        int msgIndex = 0;
        int renderY = 0;

        for (int idx = startIdx; idx < messageLists[selectedChannel].size(); ++idx) {
            ItemList4 msgItem = (ItemList4) messageLists[selectedChannel].elementAt(idx);
            // The height check runs before a message is drawn, so the last drawn message may run
            // past listBottom.
            if (renderY > listBottom - listTop) break;

            if (msgIndex == cursorIndex[selectedChannel]) {
                // The highlight rect is clipped to the row, and that clip stays in force while the
                // row's text is painted.
                graphics.setClip(0, listTop + renderY, GameCore2.screenWidth - 13, msgItem.totalHeight);
                graphics.setColor(2196636);
                graphics.fillRect(5, listTop + renderY, GameCore2.screenWidth - 13, msgItem.totalHeight);
            }

            msgItem.paint(graphics, 5, listTop + renderY);
            renderY += msgItem.totalHeight;
            ++msgIndex;
        }

        // The scroll bar appears when fewer messages were drawn than the list holds, which
        // includes any window scrolled down from the top.
        if (msgIndex < messageLists[selectedChannel].size()) {
            GameCore2.drawProgressBar(graphics, GameCore2.screenWidth - 11, listTop + 4, listBottom - listTop - 10, messageLists[selectedChannel].size(), firstVisible[selectedChannel] + cursorIndex[selectedChannel]);
        }

        GameCore2.instance.drawSoftKeys(graphics, "\u4e92\u52a8", "\u53d6\u6d88", false);
        GameCore2.instance.drawTouchButton(graphics, (GameCore2.screenWidth - 2 * GameCore2.textWidth - 14) / 2, GameCore2.screenHeight - GameCore2.fontHeight - 10, 2 * GameCore2.textWidth + 14, GameCore2.fontHeight + 5);

        graphics.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        graphics.setColor(16777215);
        // Anchor 33 is BOTTOM|HCENTER, centring the hint text over the bottom edge.
        graphics.drawString("5\u952e\u53d1\u8a00", GameCore2.screenWidth / 2, GameCore2.screenHeight - 8, 33);
    }

    /**
     * Expects entries separated by '|' and each split by its first ',' into name and key. Example:
     * "A,k1|B,k2" gives names A, B and keys k1, k2. An entry without a comma makes substring(0,
     * -1) throw.
     */
    public final void loadChannels(String configStr) {
        int startIdx = 0;
        Vector tempVec = new Vector();
        for (int parseIdx = 0; parseIdx < configStr.length(); ++parseIdx) {
            if (configStr.charAt(parseIdx) == '|') {
                tempVec.addElement(configStr.substring(startIdx, parseIdx));
                startIdx = parseIdx + 1;
            }
        }
        tempVec.addElement(configStr.substring(startIdx));

        channelNames = new String[tempVec.size()];
        channelKeys = new String[tempVec.size()];
        tempVec.copyInto(channelNames);

        for (startIdx = 0; startIdx < channelNames.length; ++startIdx) {
            channelKeys[startIdx] = channelNames[startIdx].substring(channelNames[startIdx].indexOf(',') + 1);
            channelNames[startIdx] = channelNames[startIdx].substring(0, channelNames[startIdx].indexOf(','));
        }

        // The per-channel arrays are made only on first load, so a later config with a different
        // channel count keeps the old sizes until staticSuperCleaningRoutine clears
        // channelEnabled.
        if (channelEnabled == null) {
            channelEnabled = new boolean[channelNames.length];
            firstVisible = new int[channelNames.length];
            cursorIndex = new int[channelNames.length];
            messageLists = new Vector[channelNames.length];
            for (startIdx = 0; startIdx < messageLists.length; ++startIdx) {
                messageLists[startIdx] = new Vector();
            }
        }

        // Tabs that fit between 15-pixel margins, capped at the channel count; screenWidth 240 and
        // textWidth 24 give 210 / 28 = 7.
        visibleTabs = (GameCore2.screenWidth - 30) / (GameCore2.textWidth / 2 + 16);
        visibleTabs = visibleTabs > channelNames.length ? channelNames.length : visibleTabs;
        loadChannelStates();
    }

    /**
     * Stores one '1' or '0' per channel under "channelopen" and saves the settings at once.
     */
    private static void saveChannelStates() {
        StringBuffer stateBuf = new StringBuffer();
        for (int sIdx = 0; sIdx < channelEnabled.length; ++sIdx) {
            stateBuf.append(channelEnabled[sIdx] ? "1" : "0");
        }
        GameCore2.settings.put("channelopen", stateBuf.toString());
        GameCore2.saveSettings();
    }

    private static void loadChannelStates() {
        String loadedState;
        if ((loadedState = (String) GameCore2.settings.get("channelopen", 0)) != null) {
            for (int i = 0; i < channelEnabled.length; ++i) {
                // Channels past the stored string's length default to enabled. Example: stored
                // "10" with three channels gives true, false, true.
                if (i >= loadedState.length() || loadedState.charAt(i) == '1') {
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
     * Builds an option list of bracketed commands separated by '|'; which options appear depends
     * on the channel name's substrings and on the cursor message's user and goods fields.
     */
    private String buildMenuText() {
        String menuStr = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menuStr = menuStr + "|[\u001cc7]\u9891\u9053\u53d1\u8a00";
        }
        // The user options appear only for a real name, skipping null, the literal "null" left by
        // onChatMessage's concatenation, and "a".
        if (!"a".equals(targetUser) && targetUser != null && !targetUser.equals("null")) {
            menuStr = menuStr + "|[\u001b<input(box)(x:chatfb 1 " + targetUser + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 " + targetUser + "]\u67e5\u770b\u8d44\u6599|[chatfb 3 " + targetUser + "]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 " + targetUser + "]\u5c4f\u853d\u6b64\u4eba";
        }
        if (goodsId != null && !goodsId.equals("null")) {
            menuStr = menuStr + "|[chatgoods check " + goodsId + "]\u67e5\u770b" + goodsName;
        }
        if (channelNames[selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
            menuStr = menuStr + "|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053";
        }
        if (channelNames[selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
            menuStr = menuStr + "|[\u001cf1]\u5723\u65e8\u804a\u5929";
        }
        // The bare header is 18 characters, so null is returned only when no option was appended
        // and no menu is queued.
        return menuStr.length() < 20 ? null : menuStr;
    }

    /**
     * Lists only channels whose names contain neither of the two substrings tested, giving each an
     * entry whose command ends with the channel index, followed by its on or off state in a
     * coloured run.
     */
    public static void showChannelSettings() {
        StringBuffer settingsMenu = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");
        for (int i = 0; i < channelEnabled.length; ++i) {
            if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
                settingsMenu.append("|[\u001bchannelSet" + i + "]\u4fee\u6539");
                settingsMenu.append(channelNames[i]);
                settingsMenu.append("<");
                if (channelEnabled[i]) {
                    settingsMenu.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
                } else {
                    settingsMenu.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
                }
                settingsMenu.append(">");
            }
        }
        GameCore2.messageQueue.addElement(settingsMenu.toString());
    }

    public static void toggleChannel(String channelId) {
        // Input ending in '?' is ignored entirely.
        if (channelId.endsWith("?")) return;

        // Takes the final character as a single digit: "channelSet3" gives index 3.
        int channelIdx = channelId.charAt(channelId.length() - 1) - 48;
        channelEnabled[channelIdx] = !channelEnabled[channelIdx];

        StringBuffer stateArg = new StringBuffer("channelswitch ");
        for (int k = 0; k < channelEnabled.length; ++k) {
            if (channelEnabled[k]) {
                stateArg.append('1');
            } else {
                stateArg.append('0');
            }
        }
        // The full on/off bit string is sent as a command, then saved locally, so both sides keep
        // the same state.
        GameCore2.handleCommand(stateArg.toString());
        saveChannelStates();

        // The buffer is reused to build the confirmation shown to the player.
        stateArg.setLength(0);
        stateArg.append("<pmg>\u4f60\u5f00\u59cb");
        if (channelEnabled[channelIdx]) {
            stateArg.append("\u001b3\u63a5\u6536\u001ba");
        } else {
            stateArg.append("\u001b1\u8fc7\u6ee4\u001ba");
        }
        stateArg.append(channelNames[channelIdx]);
        stateArg.append("\u7684\u4fe1\u606f\u4e86");
        GameCore2.messageQueue.addElement(stateArg.toString());
    }

    /**
     * Body text follows the last marker found by ItemParser. Messages with an unknown channel tag
     * are dropped unless the tag is "f1", and so are messages for a channel switched off.
     */
    public final void onChatMessage(String rawMsg) {
        String msgBody = rawMsg.substring(ItemParser.lastIndexOfMarker(rawMsg) + 1);
        String msgChannelTag;
        int channelIndex;

        if ((channelIndex = indexOfChannel(msgChannelTag = parseChannelTag(rawMsg))) == -1 && !"f1".equals(msgChannelTag)) {
            return;
        }
        if (channelIndex >= 0 && channelIndex < channelNames.length && !channelEnabled[channelIndex]) {
            return;
        }

        String itemId = null;
        String targetName = null;
        String itemName = null;

        if (channelKeys != null) {
            rawMsg.indexOf("(id:");
            if (rawMsg.indexOf("(goodsid:") != -1) {
                // The goods field holds a name and id separated by '|'; without that separator
                // substring(0, -1) throws.
                String goodsCtx = rawMsg.substring(rawMsg.indexOf("id:") + 3, rawMsg.indexOf(")", rawMsg.indexOf("id:")));
                int splitIdx = goodsCtx.indexOf("|");
                itemName = goodsCtx.substring(0, splitIdx);
                itemId = goodsCtx.substring(splitIdx + 1);
            }
            if (rawMsg.indexOf("(name:") != -1) {
                targetName = rawMsg.substring(rawMsg.indexOf("name:") + 5, rawMsg.indexOf(")", rawMsg.indexOf("name:")));
            }
        }

        int richTxtIndex = 0;
        char lastTagChar = '9';
        int textBlockWidth = GameCore2.screenWidth - 16;
        ItemList4 msgAggregator = new ItemList4(57, listBottom);
        // Null fields concatenate as "null", which handleKey's tokenizer returns and buildMenuText
        // filters out.
        msgAggregator.title = itemId + "\u001b" + targetName + "\u001b" + itemName;
        TextSegment segment;

        // Each TextSegment lays out text from richTxtIndex to the width and returns where it
        // stopped. TextSegment.lastChar carries the open tag to the next segment so a style
        // continues across line breaks.
        while (richTxtIndex < msgBody.length()) {
            segment = new TextSegment();
            richTxtIndex = segment.layout(msgBody, richTxtIndex, textBlockWidth, lastTagChar, '9');
            lastTagChar = TextSegment.lastChar;
            msgAggregator.append(segment);
        }

        // "f1" messages go to every channel whose name lacks the substring tested, with no enabled
        // check since they match no channel.
        if ("f1".equals(msgChannelTag)) {
            for (channelIndex = 0; channelIndex < channelNames.length; ++channelIndex) {
                if (channelNames[channelIndex].indexOf("\u7cfb\u7edf") < 0) {
                    addMessage(msgAggregator, channelIndex);
                }
            }
        } else if (channelIndex >= 0 && channelIndex < channelNames.length) {
            if (messageLists != null) {
                addMessage(msgAggregator, channelIndex);
            }
            // Channel 0 also collects messages from every other channel whose name lacks that
            // substring.
            if (channelIndex != 0 && channelNames[channelIndex].indexOf("\u7cfb\u7edf") < 0) {
                addMessage(msgAggregator, 0);
            }
        }
    }

    /**
     * The same message object may end up in several channel lists.
     */
    private void addMessage(ItemList4 message, int channelIndex) {
        int maxAllowed;
        messageLists[channelIndex].addElement(message);

        maxAllowed = channelIndex >= maxMessages.length ? 20 : maxMessages[channelIndex];
        // Drops the oldest message past the cap. For the shown channel the window shifts up one so
        // the same messages stay on screen, or the cursor moves if the window is already at the
        // top.
        if (messageLists[channelIndex].size() > maxAllowed) {
            messageLists[channelIndex].removeElementAt(0);
            if (selectedChannel == channelIndex) {
                if (firstVisible[selectedChannel] > 0) {
                    --firstVisible[selectedChannel];
                } else if (cursorIndex[selectedChannel] > 0) {
                    --cursorIndex[selectedChannel];
                }
            }
        }

        // Follows new messages only if the cursor was on the previous last message. Example: size
        // 10 after append, firstVisible 6 and cursor 2 give 8 == 8, so it scrolls.
        if (selectedChannel == channelIndex && firstVisible[selectedChannel] + cursorIndex[selectedChannel] == messageLists[selectedChannel].size() - 2) {
            scrollToBottom();
        }
    }

    private static String parseChannelTag(String rawMessage) {
        int startTag = rawMessage.indexOf("(chnl:");
        int endTag = rawMessage.indexOf(")", startTag + 1);
        // A tag at position 0 is not recognised because startTag must be above 0; "xx(chnl:c7)"
        // yields "c7".
        return startTag > 0 && endTag > startTag ? rawMessage.substring(startTag + 6, endTag) : null;
    }

    private static int indexOfChannel(String tag) {
        if (channelKeys != null && tag != null) {
            for (int j = 0; j < channelKeys.length; ++j) {
                if (channelKeys[j] != null && tag.equals(channelKeys[j])) {
                    return j;
                }
            }
        }
        return -1;
    }

    private void drawTabs(Graphics graphics) {
        // The panel behind the message list is drawn first; the tabs are drawn over its top edge.
        GameCore2.instance.drawTouchButton(graphics, 0, listTop - 5, GameCore2.screenWidth, GameCore2.screenHeight - listTop - GameCore2.fontHeight - 12);
        graphics.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        int drawX = 15;
        int depthLevel = tabColors.length / 2;
        for (int tIdx = tabOffset; tIdx < tabOffset + visibleTabs; ++tIdx) {
            // Draws depthLevel nested rectangles, each inset by one pixel per side and two in
            // height, giving a layered tab look.
            for (int k = 0; k < depthLevel; ++k) {
                if (selectedChannel == tIdx) {
                    graphics.setColor(tabColors[k]);
                } else {
                    graphics.setColor(tabColors[k + depthLevel]);
                }
                graphics.fillRect(drawX + k, 0, tabWidth - 2 * k, GameCore2.fontHeight + 4 - 2 * k);
            }
            if (selectedChannel == tIdx) {
                graphics.setColor(16777215);
                // Only the first character of each channel name is drawn on its tab, one pixel
                // lower when selected.
                graphics.drawString(channelNames[tIdx].substring(0, 1), drawX + 8, 2, 0);
            } else {
                graphics.setColor(12829635);
                graphics.drawString(channelNames[tIdx].substring(0, 1), drawX + 8, 1, 0);
            }
            drawX += tabWidth;
        }

        int arrowOffset = GameCore2.frameCounter & 3;
        // Arrow images flank the selected tab slot and move outward with frameCounter & 3. Anchor
        // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT; transform 2 mirrors the right arrow.
        graphics.drawImage(GameCore2.cardArrayImage, 15 + selectedTabPos * tabWidth - arrowOffset - 5, listTop - 10, 36);
        graphics.drawRegion(GameCore2.cardArrayImage, 0, 0, GameCore2.cardArrayImage.getWidth(), GameCore2.cardArrayImage.getHeight(), 2, 15 + (selectedTabPos + 1) * tabWidth + arrowOffset + 5, listTop - 10, 40);
    }

    /**
     * Counts whole messages that fit in containerHeight. Forward counts from firstVisible down,
     * backward from the list's end up; the overflowing message is excluded. Example: heights 30,
     * 40, 50 and height 80: forward from 0 gives 2 and backward gives 1.
     */
    private int countFittingMessages(int containerHeight, boolean searchForward) {
        int accumH = 0;
        if (searchForward) {
            for (int idx = firstVisible[selectedChannel]; idx < messageLists[selectedChannel].size(); ++idx) {
                accumH += ((ItemList4) messageLists[selectedChannel].elementAt(idx)).totalHeight;
                if (accumH > containerHeight) {
                    return idx - firstVisible[selectedChannel];
                }
            }
            return messageLists[selectedChannel].size() - firstVisible[selectedChannel];
        }
        for (int backIdx = messageLists[selectedChannel].size() - 1; backIdx >= 0; --backIdx) {
            accumH += ((ItemList4) messageLists[selectedChannel].elementAt(backIdx)).totalHeight;
            if (accumH > containerHeight) {
                return messageLists[selectedChannel].size() - 1 - backIdx;
            }
        }
        return messageLists[selectedChannel].size();
    }

    /**
     * Puts the last message at the bottom row with the cursor on it. With the heights above, count
     * 1 gives cursor 0 and firstVisible 3 - 1 - 0 = 2.
     */
    public final void scrollToBottom() {
        int countletter;
        // Zero means even the last message alone overflows, or the list is empty, so the view
        // resets to the top.
        if ((countletter = countFittingMessages(listBottom - listTop, false)) == 0) {
            cursorIndex[selectedChannel] = 0;
            firstVisible[selectedChannel] = 0;
        } else {
            cursorIndex[selectedChannel] = countletter - 1;
            firstVisible[selectedChannel] = messageLists[selectedChannel].size() - 1 - cursorIndex[selectedChannel];
        }
    }

    /**
     * Restores the static tables to the values set by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("b");
        maxMessages = new int[]{80, 40, 30, 20, 40, 50};
        tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
        tabWidth = GameCore2.textWidth / 2 + 16;
    }

    /**
     * Clearing channelEnabled makes the next loadChannels reallocate all per-channel arrays.
     */
    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelKeys = null;
        channelEnabled = null;
    }
}
