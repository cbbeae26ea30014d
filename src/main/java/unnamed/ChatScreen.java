/*
 * A multi-channel chat screen. setChannels turns a "name,title|name,title" string into shared
 * static channel tables and per-channel lists. addMessage wraps each incoming line into a RowList
 * and files it under its channel, with a cap on each list. getSpriteIndex handles keys for
 * scrolling, switching tabs, quick send and the option menu; translateIds turns touch points into
 * those same key codes, and draw paints the tabs, the visible rows and the highlight. Every
 * per-channel array is indexed by currentChannel, and the highlighted message is always
 * scrollOffsets[c] + selectedRows[c]. setChannels must run before any drawing or input, because it
 * allocates those arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// Chat screen with multiple channels
public final class ChatScreen implements RenderSource
{
    static
    {
        // Reports the load under the same tag that staticClinitSuperClone reports again when it
        // resets the static tables.
        MultiME.classLoaded("qf");
    }

    // List area coordinates
    public int listTop = MainCanvas5.fontHeight + 10;
    /**
     * Fixed at 220 whatever the real screen height is, so the list band does not grow on taller
     * screens.
     */
    public int listBottom = 220 - MainCanvas5.fontHeight;

    // Maximum saved messages per channel
    public static int[] messageLimits = new int[]
    {
        80,
        40,
        30,
        20,
        40,
        50
    };

    /**
     * Text before the first comma of each channel entry; its first character is drawn on the tab.
     */
    public static String[] channelNames;
    /**
     * Text after the comma. addMessage matches "(chnl:...)" ids against these titles, and quick
     * send sends the title of the current channel.
     */
    public static String[] channelTitles;
    /**
     * Per-channel receive filter. It is persisted as a string of '1' and '0' under the
     * "channelopen" setting.
     */
    public static boolean[] channelEnabled;

    /**
     * Index of the first message shown for each channel.
     */
    public int[] scrollOffsets;
    /**
     * Highlight position counted from scrollOffsets, not from the start of the list.
     */
    public int[] selectedRows;
    public Vector[] channelMessages;
    public int currentChannel;
    /**
     * These three fields are refilled from the highlighted row's label each time OK is pressed,
     * and buildMenu reads them.
     */
    public String goodsCode;
    public String goodsName;
    public String chatTarget;

    // Menu tab area
    public static int[] tabColors = new int[]
    {
        0xC4D6D8,
        0x2B3546,
        0x3F5572,
        0x21262E,
        0x000000,
        0xE7EBEB,
        0x70757C,
        0x8A949F,
        0x616367,
        0x6A7074
    };
    /**
     * Number of tabs that fit on screen, capped to the channel count in setChannels.
     */
    public int visibleTabs;
    /**
     * firstTab is the leftmost tab on screen and tabCursor is the slot under the cursor; the key
     * and touch handlers keep currentChannel equal to firstTab + tabCursor.
     */
    public int firstTab;
    public int tabCursor;
    /**
     * Matches the divisor setChannels uses for visibleTabs. For example, titleWidth 40 gives tabs
     * 36 pixels wide.
     */
    public static int tabWidth = MainCanvas5.titleWidth / 2 + 16;

    /**
     * Handles one key code and always returns -1000. Touch input reuses it through the key codes
     * that translateIds passes in.
     */
    @Override
    public final int getSpriteIndex(int key)
    {
        int action = MainCanvas5.toGameAction(key);
        // Closing does not return here. The same key still goes through the if-chain below and the
        // clamp at the end.
        if (key == -7 || key == 35) // Cancel key
        {
            MainCanvas5.world.dialogs.removeElement(this);
            MainCanvas5.world.viewMode = 0;
        }
        if (key == 53) // 5 key: quick send
        {
            MainCanvas5.dispatchMessage("\u001C" + ChatScreen.channelTitles[currentChannel]);
        }
        else if (action == 1) // Up
        {
            if (selectedRows[currentChannel] > 0)
            {
                selectedRows[currentChannel]--;
            }
            else if (scrollOffsets[currentChannel] > 0)
            {
                scrollOffsets[currentChannel]--;
            }
            // Rows differ in height, so scrolling changes how many rows fit. The highlight is
            // pulled back to the last row that still fits, or to 0 when none do.
            if (selectedRows[currentChannel] >= measureMessages(listBottom - listTop, true))
            {
                selectedRows[currentChannel] = Math.max(0, measureMessages(listBottom - listTop, true) - 1);
            }
        }
        else if (action == 6) // Down
        {
            int visible = measureMessages(listBottom - listTop, true);
            if (selectedRows[currentChannel] < visible - 1)
            {
                selectedRows[currentChannel]++;
            }
            else if (scrollOffsets[currentChannel] + visible < channelMessages[currentChannel].size())
            {
                // Scrolls only while messages remain below the last visible row. Otherwise the
                // highlight stays on the last row.
                scrollOffsets[currentChannel]++;
            }
            if (selectedRows[currentChannel] >= measureMessages(listBottom - listTop, true))
            {
                selectedRows[currentChannel] = Math.max(0, measureMessages(listBottom - listTop, true) - 1);
            }
        }
        else if (key != -6 && action != 8) // Not OK key
        {
            if (action == 2) // Side direction left
            {
                if (tabCursor > 0)
                {
                    tabCursor--;
                }
                else if (firstTab > 0)
                {
                    firstTab--;
                }
                else
                {
                    // Wrapping left from the first tab shows the last page of tabs with the cursor
                    // on its final slot, matching currentChannel wrapping to the last channel. For
                    // example, with 7 channels and 5 visible tabs, firstTab becomes 2 and
                    // tabCursor 4.
                    tabCursor = visibleTabs - 1;
                    firstTab = channelNames.length - visibleTabs;
                }
                if (currentChannel > 0)
                {
                    currentChannel--;
                }
                else
                {
                    currentChannel = channelNames.length - 1;
                }
                // Each channel switch jumps to the newest messages of the new channel.
                scrollToBottom();
            }
            else if (action == 5) // Side direction right
            {
                if (tabCursor < visibleTabs - 1)
                {
                    tabCursor++;
                }
                else if (firstTab + tabCursor < channelNames.length - 1)
                {
                    firstTab++;
                }
                if (currentChannel < channelNames.length - 1)
                {
                    currentChannel++;
                }
                else
                {
                    currentChannel = 0;
                    firstTab = 0;
                    tabCursor = 0;
                }
                scrollToBottom();
            }
            else if (key == 48) // 0 key: scroll to bottom
            {
                scrollToBottom();
            }
        }
        else // OK key: message menu
        {
            int index;
            String menu;
            // When the highlight lies past the list, as in an empty channel, the three fields are
            // cleared. buildMenu then offers only the channel-wide options.
            if ((index = scrollOffsets[currentChannel] + selectedRows[currentChannel]) < channelMessages[currentChannel].size())
            {
                RowList row = (RowList)channelMessages[currentChannel].elementAt(index);
                // The label is "goodsCode ESC name ESC goodsName", built in addMessage. Because a
                // null value was concatenated there, a missing part comes back as the text "null"
                // rather than as null.
                Tokenizer4.begin(row.label, 0, "\u001b");
                goodsCode = Tokenizer4.nextToken();
                chatTarget = Tokenizer4.nextToken();
                goodsName = Tokenizer4.nextToken();
            }
            else
            {
                goodsCode = null;
                chatTarget = null;
                goodsName = null;
            }
            menu = buildMenu();
            if (menu != null)
            {
                // The menu string is queued rather than shown here; it is still queued when no
                // message is highlighted.
                MainCanvas5.messageQueue.addElement(menu);
            }
        }
        // Guards the shared scroll offset against going negative after any of the branches above.
        if (scrollOffsets[currentChannel] < 0)
        {
            scrollOffsets[currentChannel] = 0;
        }
        return -1000;
    }

    @Override
    public final void draw(Graphics g)
    {
        // Draws from the first visible message down to the list band, then the scrollbar, the
        // bottom bar and the quick-send hint.
        int scrollOffset = scrollOffsets[currentChannel];
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        MainCanvas5.instance.drawTiledImage(g, "tou5", 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        int offsetY = 0;
        drawTabs(g);
        int row = 0;
        for (int i = scrollOffset; i < channelMessages[currentChannel].size(); i++)
        {
            RowList rowList = (RowList)channelMessages[currentChannel].elementAt(i);
            // The height test runs before a row is drawn, so the last row drawn can run past
            // listBottom by up to its own height.
            if (offsetY > listBottom - listTop)
            {
                break;
            }
            // row counts rows drawn since the scroll offset, so it can be compared directly with
            // the relative selectedRows value.
            if (row == selectedRows[currentChannel])
            {
                g.setClip(0, listTop + offsetY, MainCanvas5.screenWidth - 13, rowList.totalHeight);
                g.setColor(0x21849C);
                g.fillRect(5, listTop + offsetY, MainCanvas5.screenWidth - 13, rowList.totalHeight);
            }
            rowList.drawItems(g, 5, listTop + offsetY);
            offsetY += rowList.totalHeight;
            row++;
        }
        // The scrollbar appears only when fewer rows were drawn than the channel holds. It is
        // passed the total count and the absolute highlighted index.
        if (row < channelMessages[currentChannel].size())
        {
            MainCanvas5.drawScrollbar(g, MainCanvas5.screenWidth - 11, listTop + 4, listBottom - listTop - 10, channelMessages[currentChannel].size(), scrollOffsets[currentChannel] + selectedRows[currentChannel]);
        }
        MainCanvas5.instance.drawBottomBar(g, "\u4E92\u52A8", "\u53D6\u6D88", false);
        MainCanvas5.instance.drawTouchPanel(g, (MainCanvas5.screenWidth - 2 * MainCanvas5.titleWidth - 14) / 2, MainCanvas5.screenHeight - MainCanvas5.fontHeight - 10, 2 * MainCanvas5.titleWidth + 14, MainCanvas5.fontHeight + 5);
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        g.setColor(0xFFFFFF);
        // The anchor 1 | 32 is HCENTER | BOTTOM, which centres the hint horizontally at the bottom
        // of the screen.
        g.drawString("5\u952E\u53D1\u8A00", MainCanvas5.screenWidth / 2, MainCanvas5.screenHeight - 8, 1 | 32);
    }

    /**
     * Treats data as an x, y touch point. It returns null when this screen used the touch and
     * returns data unchanged otherwise, including when data is null.
     */
    @Override
    public final int[] translateIds(int[] data)
    {
        if (data != null)
        {
            if (MainCanvas5.handleKeypadTouch(this))
            {
                return null;
            }
            // The arrow hit boxes move with frameCount % 4, the same phase used to animate the
            // arrows, so a tap lands where the arrow was last drawn.
            if (MainCanvas5.isInsideRect(data, MainCanvas5.screenWidth - 20, 20 - MainCanvas5.frameCount % 4, 20, 20)) // Up button
            {
                // Passes keypad code 50 to getSpriteIndex so the touch takes the same path as a
                // key press.
                getSpriteIndex(50); // 2
                return null;
            }
            if (MainCanvas5.isInsideRect(data, MainCanvas5.screenWidth - 20, MainCanvas5.screenHeight - 20 + MainCanvas5.frameCount % 4, 20, 20)) // Down button
            {
                getSpriteIndex(56); // 8
                return null;
            }
            // Walks the visible rows, adding up their heights until the running total passes the
            // touch y, so rowIndex - 1 is the row that was hit. For example, with listTop 22, rows
            // 20 pixels high and y 50, the loop stops after two rows and row 1 is chosen.
            if (data[1] > listTop && data[1] < listBottom) // List area
            {
                int totalHeight = 0;
                int rowIndex = 0;
                while (data[1] > totalHeight + listTop)
                {
                    // Below the last message, the loop steps one row past the end and stops.
                    if (scrollOffsets[currentChannel] + rowIndex >= channelMessages[currentChannel].size())
                    {
                        rowIndex++;
                        break;
                    }
                    RowList row = (RowList)channelMessages[currentChannel].elementAt(scrollOffsets[currentChannel] + rowIndex);
                    totalHeight += row.totalHeight;
                    rowIndex++;
                }
                if (rowIndex - 1 < measureMessages(listBottom - listTop, true))
                {
                    // A first tap only highlights a row; tapping the highlighted row again sends
                    // -6 and opens the option menu.
                    if (selectedRows[currentChannel] == rowIndex - 1)
                    {
                        getSpriteIndex(-6);
                    }
                    else
                    {
                        selectedRows[currentChannel] = rowIndex - 1;
                    }
                }
                else
                {
                    // A tap below the visible rows jumps to the newest messages.
                    scrollToBottom();
                }
                return null;
            }
            if (data[1] < listTop && data[0] > 15 && data[0] < 15 + visibleTabs * tabWidth) // Tab area
            {
                // Each tab is tabWidth wide starting at x = 15, so the slot is found by integer
                // division, matching the layout in drawTabs.
                tabCursor = (data[0] - 15) / tabWidth;
                currentChannel = firstTab + tabCursor;
                scrollToBottom();
                return null;
            }
            // The two soft-key areas are tested before the centre area, so a touch inside both
            // counts as a soft key.
            if (data[1] > MainCanvas5.screenHeight - 30 && data[1] < MainCanvas5.screenHeight && data[0] < MainCanvas5.titleWidth * 2 + 5) // Left soft key
            {
                getSpriteIndex(-6);
                return null;
            }
            if (data[1] > MainCanvas5.screenHeight - 30 && data[1] < MainCanvas5.screenHeight && data[0] > MainCanvas5.screenWidth - MainCanvas5.titleWidth * 2 - 5) // Right soft key
            {
                getSpriteIndex(-7);
                return null;
            }
            if (data[1] > MainCanvas5.screenHeight - 30 && data[1] < MainCanvas5.screenHeight && data[0] > MainCanvas5.screenWidth / 2 - MainCanvas5.titleWidth && data[0] < MainCanvas5.screenWidth / 2 + MainCanvas5.titleWidth) // 5 key
            {
                getSpriteIndex(53);
                return null;
            }
        }
        return data;
    }

    /**
     * Returns 0 for any vector, without reading it.
     */
    @Override
    public final byte summarize(Vector vector)
    {
        return 0;
    }

    /**
     * Entries are split on '|' and then at their first comma. For example, "World,c1|Trade,c2"
     * gives the names World and Trade with the titles c1 and c2.
     */
    public final void setChannels(String channels)
    {
        Vector channelVector = new Vector();
        int start = 0;
        for (int i = 0; i < channels.length(); i++)
        {
            if (channels.charAt(i) == '|')
            {
                channelVector.addElement(channels.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last '|' is always added, so a trailing '|' yields an empty entry.
        channelVector.addElement(channels.substring(start));
        channelNames = new String[channelVector.size()];
        channelTitles = new String[channelVector.size()];
        channelVector.copyInto(channelNames);
        for (int i = 0; i < channelNames.length; i++)
        {
            // Each entry needs a comma. Without one, indexOf returns -1 and substring(0, -1)
            // throws.
            channelTitles[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
            channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
        }
        // The per-channel arrays are created only while channelEnabled is null, so a later call on
        // the same instance keeps its existing messages and positions.
        if (channelEnabled == null)
        {
            channelEnabled = new boolean[channelNames.length];
            scrollOffsets = new int[channelNames.length];
            selectedRows = new int[channelNames.length];
            channelMessages = new Vector[channelNames.length];
            for (int i = 0; i < channelMessages.length; i++)
            {
                channelMessages[i] = new Vector();
            }
        }
        // For example, a screen width of 240 with titleWidth 40 gives 210 / 36 = 5 visible tabs.
        visibleTabs = (MainCanvas5.screenWidth - 30) / (MainCanvas5.titleWidth / 2 + 16);
        visibleTabs = visibleTabs > channelNames.length ? channelNames.length : visibleTabs;
        // This must come after the allocation above, because it writes into channelEnabled.
        loadChannelStates();
    }
    
    /**
     * Saves channel filter states to settings.
     */
    private static void saveChannelStates()
    {
        // Writes one character per channel in index order, which is the same layout
        // loadChannelStates reads back.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ChatScreen.channelEnabled.length; i++)
        {
            sb.append(ChatScreen.channelEnabled[i] ? "1" : "0");
        }
        MainCanvas5.settings.put("channelopen", sb.toString());
        MainCanvas5.saveSettings();
    }
    
    /**
     * Loads channel filter states from settings.
     */
    private static void loadChannelStates()
    {
        String s;
        if ((s = (String)MainCanvas5.settings.get("channelopen", 0)) != null)
        {
            for (int i = 0; i < ChatScreen.channelEnabled.length; i++)
            {
                // Positions past the end of the saved string default to enabled, so channels added
                // after a save start out receiving.
                if (i >= s.length() || s.charAt(i) == '1')
                {
                    ChatScreen.channelEnabled[i] = true;
                }
                else
                {
                    ChatScreen.channelEnabled[i] = false;
                }
            }
        }
        else
        {
            for (int i = 0; i < ChatScreen.channelEnabled.length; i++)
            {
                ChatScreen.channelEnabled[i] = true;
            }
        }
    }
    
    /**
     * Builds the message option menu.
     * Returns null if no options available.
     */
    private String buildMenu()
    {
        // Header
        String menu = "<menu(tou:5)>\u8BF7\u9009\u62E9\u64CD\u4F5C";
        // Channels whose names contain this text get neither chat option, the one here or the one
        // added at the end.
        if (channelNames[currentChannel].indexOf("\u7CFB\u7EDF") < 0) // Not the system channel
        {
            menu = menu.concat("|[\u001cc7]\u9891\u9053\u53D1\u8A00"); // Channel chat
        }
        // The "a" and "null" values are rejected along with null; "null" is what an absent name
        // becomes inside the row label.
        if (chatTarget != null && !"a".equals(chatTarget) && !chatTarget.equals("null"))
        {
            menu = menu.concat("|[\u001B<input(box)(x:chatfb" + " 1 " + chatTarget + " )>\u8BF7\u8F93\u5165\u5BF9\u8BDD\u5185\u5BB9\uFF1A" // Please enter chat content:
                    + "]\u8DDF\u4ED6\u79C1\u804A" + "|[chatfb 2 " + chatTarget + "]\u67E5\u770B\u8D44\u6599" + "|[chatfb 3 " + chatTarget + "]\u52A0\u4E3A\u597D\u53CB" + "|[chatfb 4 " + chatTarget + "]\u5C4F\u853D\u6B64\u4EBA");
        }
        if (goodsCode != null && !goodsCode.equals("null"))
        {
            menu = menu.concat("|[chatgoods check " + goodsCode + "]\u67E5\u770B" + goodsName);
        }
        if (channelNames[currentChannel].indexOf("\u4E92\u52A8") >= 0) // Interaction channel
        {
            menu = menu.concat("|[\u001BchannelsSet]\u8BBE\u5B9A\u9891\u9053"); // Set channels
        }
        if (channelNames[currentChannel].indexOf("\u7CFB\u7EDF") < 0) // Not the system channel
        {
            menu = menu.concat("|[\u001Cf1]\u5723\u65E8\u804A\u5929"); // Edict chat
        }
        // The header alone is 17 characters and every option adds more than 3, so a length under
        // 20 means no option was added.
        if (menu.length() < 20)
        {
            return null;
        }
        return menu;
    }

    /**
     * Lists every channel except those whose names contain the interaction or system text. Each
     * entry carries the command channelSet followed by its index and shows the current receive
     * state.
     */
    public static void showChannelSettings()
    {
        StringBuffer label = new StringBuffer("<menu(tou:5)>\u8BBE\u7F6E\u5404\u4E2A\u9891\u9053\u5F00\u5173"); // Set each channel switch
        for (int i = 0; i < channelEnabled.length; i++)
        {
            if (channelNames[i].indexOf("\u4E92\u52A8") < 0 && channelNames[i].indexOf("\u7CFB\u7EDF") < 0) // Not interaction and not system
            {
                label.append("|[\u001BchannelSet" + i + "]\u4FEE\u6539"); // Modify
                label.append(channelNames[i]);
                label.append("<");
                if (channelEnabled[i]) // Receiving
                {
                    label.append("\u001B3\u63A5\u6536\u4E2D" + "\u001Ba"); // Receiving
                }
                else // Not receiving
                {
                    label.append("\u001B1\u4E0D\u63A5\u6536" + "\u001Ba"); // Not receive
                }
                label.append(">");
            }
        }
        MainCanvas5.messageQueue.addElement(label.toString());
    }

    /**
     * Flips one channel's filter, tells the server the full new bit string, saves it locally, then
     * queues a notice.
     */
    public static void toggleChannel(String data)
    {
        if (data.endsWith("?"))
        {
            return;
        }

        // Takes the final character as a single decimal digit; for example, "channelSet3" gives
        // '3' - 48 = 3. Only indexes 0 to 9 are covered.
        int index = data.charAt(data.length() - 1) - 48;
        ChatScreen.channelEnabled[index] = !ChatScreen.channelEnabled[index];

        StringBuffer sb = new StringBuffer("channelswitch ");
        for (int i = 0; i < ChatScreen.channelEnabled.length; i++)
        {
            if (ChatScreen.channelEnabled[i])
            {
                sb.append('1');
            }
            else
            {
                sb.append('0');
            }
        }
        // Sends every channel's flag in index order, e.g. "channelswitch 1101" for four channels.
        MainCanvas5.dispatchMessage(sb.toString());
        saveChannelStates();

        sb.setLength(0);
        sb.append("<pmg>\u4F60\u5F00\u59CB"); // You start
        if (ChatScreen.channelEnabled[index])
        {
            sb.append("\u001B3\u63A5\u6536" + "\u001Ba"); // Receiving
        }
        else
        {
            sb.append("\u001B1\u8FC7\u6EE4" + "\u001Ba"); // Filtering
        }
        sb.append(ChatScreen.channelNames[index]);
        sb.append("\u7684\u4FE1\u606F\u4E86"); // of information
        MainCanvas5.messageQueue.addElement(sb.toString());
    }

    /**
     * Parses a raw message, drops it if its channel is unknown or filtered out, wraps its text
     * into one RowList and files that row in one or more channels.
     */
    public final void addMessage(String msg)
    {
        String content = msg.substring(GameWorld.findDelimiter(msg) + 1);
        String channelId = parseChannelId(msg);
        int channelIndex = findChannelIndex(channelId);
        // The id "f1" has no channel of its own but is still accepted; it is sent to every channel
        // further down.
        if (channelIndex == -1 && !"f1".equals(channelId))
        {
            return;
        }
        if (channelIndex >= 0 && channelIndex < ChatScreen.channelNames.length && !ChatScreen.channelEnabled[channelIndex])
        {
            return;
        }

        String goodsCode = null;
        String channelName = null;
        String goodsName = null;

        if (ChatScreen.channelTitles != null)
        {
            msg.indexOf("(id:");
            if (msg.indexOf("(goodsid:") != -1)
            {
                // The goods tag holds "name|code" and is cut at its first '|'. For example,
                // "(goodsid:Sword|12)" gives the name Sword and the code 12. The substring starts
                // at the first "id:" anywhere in the message.
                String idPart = msg.substring(msg.indexOf("id:") + 3, msg.indexOf(")", msg.indexOf("id:")));
                int separator = idPart.indexOf("|");
                goodsName = idPart.substring(0, separator);
                goodsCode = idPart.substring(separator + 1);
            }
            if (msg.indexOf("(name:") != -1)
            {
                channelName = msg.substring(msg.indexOf("name:") + 5, msg.indexOf(")", msg.indexOf("name:")));
            }
        }

        int index = 0;
        char prevTag = '9';
        int maxWidth = MainCanvas5.screenWidth - 16;
        RowList row = new RowList(57, listBottom);
        MenuItem6 item;
        // The name taken from "(name:...)" sits in the middle field, which getSpriteIndex later
        // reads back as chatTarget.
        row.label = goodsCode + "\u001B" + channelName + "\u001B" + goodsName;
        while (index < content.length())
        {
            // setText returns the index where the next line starts, and lastChar carries the
            // formatting state into the next line. The loop relies on each call moving the index
            // forward.
            index = (item = new MenuItem6()).setText(content, index, maxWidth, prevTag, '9');
            prevTag = MenuItem6.lastChar;
            row.append(item);
        }

        if ("f1".equals(channelId))
        {
            for (int i = 0; i < ChatScreen.channelNames.length; i++)
            {
                if (ChatScreen.channelNames[i].indexOf("\u7CFB\u7EDF") < 0) // Not the system channel
                {
                    // The same RowList object is shared by every list it is added to.
                    addToChannel(row, i);
                }
            }
        }
        else
        {
            if (channelIndex >= 0 && channelIndex < ChatScreen.channelNames.length)
            {
                if (channelMessages != null)
                {
                    addToChannel(row, channelIndex);
                }
                // Messages from channels other than channel 0 and the system channel are also
                // copied into channel 0.
                if (channelIndex != 0 && ChatScreen.channelNames[channelIndex].indexOf("\u7CFB\u7EDF") < 0)
                {
                    addToChannel(row, 0);
                }
            }
        }
    }

    /**
     * Appends a row, trims the oldest one past the channel's limit, and keeps the highlight on the
     * same message and, when it was on the newest, moves it to the new row.
     */
    private void addToChannel(RowList row, int index)
    {
        channelMessages[index].addElement(row);
        int limit;
        if (index >= ChatScreen.messageLimits.length)
        {
            limit = 20;
        }
        else
        {
            limit = ChatScreen.messageLimits[index];
        }
        if (channelMessages[index].size() > limit)
        {
            channelMessages[index].removeElementAt(0);
            if (currentChannel == index)
            {
                // After the oldest row is removed, every index drops by one, so the scroll offset
                // is lowered to keep the same message in view. At the top it is the highlight that
                // moves up instead.
                if (scrollOffsets[currentChannel] > 0)
                {
                    scrollOffsets[currentChannel]--;
                }
                else if (selectedRows[currentChannel] > 0)
                {
                    selectedRows[currentChannel]--;
                }
            }
        }
        // If the highlight was on the previous newest message, the view follows the new one. For
        // example, with 10 rows and the highlight on 9, an append makes 11 rows, 9 equals 11 - 2,
        // and the view scrolls to the bottom.
        if (currentChannel == index && scrollOffsets[currentChannel] + selectedRows[currentChannel] == channelMessages[currentChannel].size() - 2)
        {
            scrollToBottom();
        }
    }

    /**
     * Returns the text between "(chnl:" and the next ')', for example "c2" from "x(chnl:c2)". It
     * returns null when the tag is missing or starts at position 0.
     */
    private static String parseChannelId(String msg)
    {
        int start = msg.indexOf("(chnl:");
        int end = msg.indexOf(")", start + 1);
        if (start > 0 && end > start)
        {
            return msg.substring(start + 6, end);
        }
        return null;
    }

    /**
     * Returns the first channel whose title equals the id, or -1.
     */
    private static int findChannelIndex(String channelId)
    {
        int index = -1;
        if (ChatScreen.channelTitles != null && channelId != null)
        {
            for (int i = 0; i < ChatScreen.channelTitles.length; i++)
            {
                if (ChatScreen.channelTitles[i] != null && channelId.equals(ChatScreen.channelTitles[i]))
                {
                    return i;
                }
            }
        }
        return index;
    }

    private void drawTabs(Graphics g)
    {
        MainCanvas5.instance.drawTouchPanel(g, 0, listTop - 5, MainCanvas5.screenWidth, MainCanvas5.screenHeight - listTop - MainCanvas5.fontHeight - 12);
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        int tabX = 15;
        int halfColors = tabColors.length / 2;
        // Each tab is five filled rectangles, each one pixel narrower on each side and two pixels
        // shorter than the last, drawn from the outside in.
        for (int i = firstTab; i < firstTab + visibleTabs; i++)
        {
            for (int j = 0; j < halfColors; j++)
            {
                if (currentChannel == i)
                {
                    g.setColor(tabColors[j]);
                }
                else
                {
                    g.setColor(tabColors[j + halfColors]);
                }
                g.fillRect(tabX + j, 0, tabWidth - 2 * j, MainCanvas5.fontHeight + 4 - 2 * j);
            }
            if (currentChannel == i)
            {
                g.setColor(0xFFFFFF);
                // The selected tab's letter is white and drawn one pixel lower than the others.
                g.drawString(ChatScreen.channelNames[i].substring(0, 1), tabX + 8, 2, 0);
            }
            else
            {
                g.setColor(0xC3C3C3);
                g.drawString(ChatScreen.channelNames[i].substring(0, 1), tabX + 8, 1, 0);
            }
            tabX += tabWidth;
        }
        // frameCount & 3 moves the two arrows 0 to 3 pixels outward from the cursor tab; the
        // second arrow is the same image mirrored (transform 2).
        int wavePhase = MainCanvas5.frameCount & 3;
        g.drawImage(MainCanvas5.cardImage, 15 + tabCursor * tabWidth - wavePhase - 5, listTop - 10, 0x24);
        g.drawRegion(MainCanvas5.cardImage, 0, 0, MainCanvas5.cardImage.getWidth(), MainCanvas5.cardImage.getHeight(), 2, 15 + (tabCursor + 1) * tabWidth + wavePhase + 5, listTop - 10, 0x28);
    }

    /**
     * Counts how many whole rows fit in maxHeight, either from the scroll offset down or from the
     * newest row back. For example, with rows 50 pixels high and a budget of 186, the totals 50,
     * 100 and 150 fit and 200 does not, so the result is 3.
     */
    private int measureMessages(int maxHeight, boolean fromStart)
    {
        int total = 0;
        if (fromStart)
        {
            for (int i = scrollOffsets[currentChannel]; i < channelMessages[currentChannel].size(); i++)
            {
                RowList row = (RowList)channelMessages[currentChannel].elementAt(i);
                if ((total += row.totalHeight) > maxHeight)
                {
                    return i - scrollOffsets[currentChannel];
                }
            }
            return channelMessages[currentChannel].size() - scrollOffsets[currentChannel];
        }
        for (int i = channelMessages[currentChannel].size() - 1; i >= 0; i--)
        {
            RowList row = (RowList)channelMessages[currentChannel].elementAt(i);
            if ((total += row.totalHeight) > maxHeight)
            {
                return channelMessages[currentChannel].size() - 1 - i;
            }
        }
        return channelMessages[currentChannel].size();
    }

    /**
     * Puts the newest message on the last row of the view. For example, with 10 messages of which
     * 3 fit, selectedRows becomes 2 and scrollOffsets becomes 7, which highlights index 9.
     */
    public final void scrollToBottom()
    {
        int visibleCount;
        // The count is 0 for an empty channel, and also when the newest row alone is taller than
        // the list band.
        if ((visibleCount = measureMessages(listBottom - listTop, false)) == 0)
        {
            selectedRows[currentChannel] = 0;
            scrollOffsets[currentChannel] = 0;
        }
        else
        {
            selectedRows[currentChannel] = visibleCount - 1;
            scrollOffsets[currentChannel] = channelMessages[currentChannel].size() - 1 - selectedRows[currentChannel];
        }
    }

    /**
     * Sets the static tables and tab width back to the values their declarations give.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("qf");
        messageLimits = new int[]
        {
            80,
            40,
            30,
            20,
            40,
            50
        };
        tabColors = new int[]
        {
            0xC4D6D8,
            0x2B3546,
            0x3F5572,
            0x21262E,
            0x000000,
            0xE7EBEB,
            0x70757C,
            0x8A949F,
            0x616367,
            0x6A7074
        };
        tabWidth = MainCanvas5.titleWidth / 2 + 16;
    }

    /**
     * Clears the shared channel tables, so the next setChannels call allocates fresh per-channel
     * arrays and reloads the saved filter states.
     */
    public static void staticSuperCleaningRoutine()
    {
        channelNames = null;
        channelTitles = null;
        channelEnabled = null;
    }
}
