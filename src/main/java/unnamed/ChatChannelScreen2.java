/*
 * Shows a tabbed, scrollable chat screen that keeps a separate, size-capped list of wrapped
 * message lines for each channel. setChannelList must run first: it parses the channel list,
 * allocates the per-channel state and restores the saved on/off switches. addMessage routes
 * incoming tagged text into channel lists, draw paints the tabs and the visible lines, and lookup
 * and remap turn keys and taps into cursor moves, tab changes and context menus. All of these
 * share selectedChannel, which indexes the per-channel viewOffset, cursorIndex and messages
 * arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChatChannelScreen2 implements ItemRenderer {
   /**
    * Y of the first message row, just below the tab strip; lines are drawn from here down to
    * bottomY.
    */
   public int topMargin = GameCanvas2.fontHeight + 10;
   public int bottomY = 220 - GameCanvas2.fontHeight;
   /**
    * Per-channel caps on stored lines, by channel index; appendLine falls back to 20 for channels
    * past the end of this array.
    */
   public static int[] maxMessages;
   public static String[] channelNames;
   public static String[] channelIds;
   /**
    * One switch per channel; a disabled channel drops its incoming messages in addMessage, and the
    * switches persist under the "channelopen" setting.
    */
   public static boolean[] channelEnabled;
   public int selectedChannel;
   /**
    * Index of the first shown message for each channel; cursorIndex is the highlighted row
    * relative to it, so the selected message is viewOffset + cursorIndex.
    */
   public int[] viewOffset;
   public int[] cursorIndex;
   /**
    * One Vector of ItemList lines per channel; a line from an "f1" or routed message can be the
    * same object in several channels.
    */
   public Vector[] messages;
   public String goodsId;
   public String goodsInfo;
   public String chatTarget;
   /**
    * First half holds nested fill colours for the selected tab, second half for the other tabs;
    * drawTabs splits it with length / 2.
    */
   public static int[] tabColors;
   public static int tabWidth;
   public int visibleTabs;
   /**
    * Left-most visible tab; tab navigation keeps selectedChannel equal to firstTab + tabCursor.
    */
   public int firstTab;
   public int tabCursor;

   static {
      MultiME.classLoaded("fj");
      maxMessages = new int[]{80, 40, 30, 20, 40, 50};
      tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = GameCanvas2.chineseWidth / 2 + 16;
   }

   /**
    * Handles one key and always returns -1000. Key codes -7 and 35 also close the screen, but
    * handling still falls through to the branches below. Every path ends by clamping the view
    * offset at zero.
    */
   public final int lookup(int key) {
      int keyCode = GameCanvas2.mapKeyCode(key);
      if (key == -7 || key == 35) {
         GameCanvas2.touchController.menuStack.removeElement(this);
         GameCanvas2.touchController.mode = 0;
      }

      if (key == 53) {
         // Sends the selected channel's id, prefixed with a control character, as a command.
         GameCanvas2.sendCommand(new StringBuffer().append("\u001c").append(channelIds[this.selectedChannel]).toString());
      } else if (keyCode == 1) {
         if (this.cursorIndex[this.selectedChannel] > 0) {
            --this.cursorIndex[this.selectedChannel];
         } else if (this.viewOffset[this.selectedChannel] > 0) {
            --this.viewOffset[this.selectedChannel];
         }

         // Keeps the cursor inside the rows that fit from the current offset. The offset may have
         // moved, and the number of rows that fit depends on line heights.
         if (this.cursorIndex[this.selectedChannel] >= this.measureVisibleLines(this.bottomY - this.topMargin, true)) {
            this.cursorIndex[this.selectedChannel] = Math.max(0, this.measureVisibleLines(this.bottomY - this.topMargin, true) - 1);
         }
      } else if (keyCode == 6) {
         int visibleLines = this.measureVisibleLines(this.bottomY - this.topMargin, true);
         // The cursor moves down within the page first; only on the last visible row does the view
         // scroll, and never past the point where the last message is visible.
         if (this.cursorIndex[this.selectedChannel] < visibleLines - 1) {
            ++this.cursorIndex[this.selectedChannel];
         } else if (this.viewOffset[this.selectedChannel] + visibleLines < this.messages[this.selectedChannel].size()) {
            ++this.viewOffset[this.selectedChannel];
         }

         if (this.cursorIndex[this.selectedChannel] >= this.measureVisibleLines(this.bottomY - this.topMargin, true)) {
            this.cursorIndex[this.selectedChannel] = Math.max(0, this.measureVisibleLines(this.bottomY - this.topMargin, true) - 1);
         }
      } else if (key != -6 && keyCode != 8) {
         if (keyCode == 2) {
            if (this.tabCursor > 0) {
               --this.tabCursor;
            } else if (this.firstTab > 0) {
               --this.firstTab;
            } else {
               this.tabCursor = this.visibleTabs - 1;
               this.firstTab = channelNames.length - this.visibleTabs;
            }

            if (this.selectedChannel > 0) {
               --this.selectedChannel;
            } else {
               this.selectedChannel = channelNames.length - 1;
            }

            // Each tab change jumps the new channel to its newest messages.
            this.scrollToEnd();
         } else if (keyCode == 5) {
            if (this.tabCursor < this.visibleTabs - 1) {
               ++this.tabCursor;
            } else if (this.firstTab + this.tabCursor < channelNames.length - 1) {
               ++this.firstTab;
            }

            if (this.selectedChannel < channelNames.length - 1) {
               ++this.selectedChannel;
            } else {
               // Wrapping past the last channel resets the tab window to the start.
               this.selectedChannel = 0;
               this.firstTab = 0;
               this.tabCursor = 0;
            }

            this.scrollToEnd();
         } else if (key == 48) {
            this.scrollToEnd();
         }
      } else {
         int index;
         if ((index = this.viewOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]) < this.messages[this.selectedChannel].size()) {
            ItemList line;
            // The line name holds ESC-separated fields; the three tokens are read in the order
            // addMessage wrote them.
            Tokenizer2.setSource((line = (ItemList)this.messages[this.selectedChannel].elementAt(index)).name, 0, "\u001b");
            this.goodsId = Tokenizer2.nextToken();
            this.chatTarget = Tokenizer2.nextToken();
            this.goodsInfo = Tokenizer2.nextToken();
         } else {
            this.goodsId = null;
            this.chatTarget = null;
            this.goodsInfo = null;
         }

         String menu;
         if ((menu = this.buildMenu()) != null) {
            GameCanvas2.messages.addElement(menu);
         }
      }

      if (this.viewOffset[this.selectedChannel] < 0) {
         this.viewOffset[this.selectedChannel] = 0;
      }

      return -1000;
   }

   /**
    * Draws from viewOffset until the running height passes the list area. The line that starts
    * inside the area is still drawn in full, even when it runs past bottomY.
    */
   public final void draw(Graphics graphics) {
      int start = this.viewOffset[this.selectedChannel];
      graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      GameCanvas2.instance.drawTiledBar(graphics, "tou5", 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      int y = 0;
      this.drawTabs(graphics);
      int row = 0;

      for(int i = start; i < this.messages[this.selectedChannel].size(); ++i) {
         ItemList line = (ItemList)this.messages[this.selectedChannel].elementAt(i);
         if (y > this.bottomY - this.topMargin) {
            break;
         }

         // Only the highlighted row gets a clipped background fill before its text is drawn.
         if (row == this.cursorIndex[this.selectedChannel]) {
            graphics.setClip(0, this.topMargin + y, GameCanvas2.screenWidth - 13, line.totalHeight);
            graphics.setColor(2196636);
            graphics.fillRect(5, this.topMargin + y, GameCanvas2.screenWidth - 13, line.totalHeight);
         }

         line.drawItems(graphics, 5, this.topMargin + y);
         y += line.totalHeight;
         ++row;
      }

      // The scroll bar shows whenever fewer rows were drawn than the channel holds, which includes
      // any view scrolled past the first message. It is given the absolute selected index.
      if (row < this.messages[this.selectedChannel].size()) {
         GameCanvas2.drawScrollBar(graphics, GameCanvas2.screenWidth - 11, this.topMargin + 4, this.bottomY - this.topMargin - 10, this.messages[this.selectedChannel].size(), this.viewOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]);
      }

      GameCanvas2.instance.drawSoftKeys(graphics, "\u4e92\u52a8", "\u53d6\u6d88", false);
      GameCanvas2.instance.drawButtonFrame(graphics, (GameCanvas2.screenWidth - 2 * GameCanvas2.chineseWidth - 14) / 2, GameCanvas2.screenHeight - GameCanvas2.fontHeight - 10, 2 * GameCanvas2.chineseWidth + 14, GameCanvas2.fontHeight + 5);
      graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      graphics.setColor(16777215);
      // Anchor 33 is HCENTER | BOTTOM, centring the label inside the button frame drawn above.
      graphics.drawString("5\u952e\u53d1\u8a00", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - 8, 33);
   }

   /**
    * Converts a tap into key actions. It returns null when the tap was consumed and the original
    * point otherwise. Regions are tested in order, so the first match wins.
    */
   public final int[] remap(int[] point) {
      if (point != null) {
         if (GameCanvas2.handleKeypad(this)) {
            return null;
         }

         // Top-right hot spot, shifted by the animation tick by up to 3 pixels, forwards key code
         // 50 to lookup.
         if (GameCanvas2.hitRect(point, GameCanvas2.screenWidth - 20, 20 - GameCanvas2.tick % 4, 20, 20)) {
            this.lookup(50);
            return null;
         }

         if (GameCanvas2.hitRect(point, GameCanvas2.screenWidth - 20, GameCanvas2.screenHeight - 20 + GameCanvas2.tick % 4, 20, 20)) {
            this.lookup(56);
            return null;
         }

         if (point[1] > this.topMargin && point[1] < this.bottomY) {
            int height = 0;

            int row;
            // Adds up line heights from viewOffset until they pass the tap's y. Afterwards row - 1
            // is the tapped row. Example: line heights 20, topMargin 20, y 45 stop with row 2, so
            // row 1 was tapped. Running past the last message adds one extra row.
            for(row = 0; point[1] > height + this.topMargin; ++row) {
               if (this.viewOffset[this.selectedChannel] + row >= this.messages[this.selectedChannel].size()) {
                  ++row;
                  break;
               }

               height += ((ItemList)this.messages[this.selectedChannel].elementAt(this.viewOffset[this.selectedChannel] + row)).totalHeight;
            }

            if (row - 1 < this.measureVisibleLines(this.bottomY - this.topMargin, true)) {
               // Tapping the row that is already highlighted opens the menu, as key -6 does;
               // tapping any other row only moves the highlight.
               if (this.cursorIndex[this.selectedChannel] == row - 1) {
                  this.lookup(-6);
               } else {
                  this.cursorIndex[this.selectedChannel] = row - 1;
               }
            } else {
               // A tap below the last row that fits jumps to the newest messages.
               this.scrollToEnd();
            }

            return null;
         }

         if (point[1] < this.topMargin && point[0] > 15 && point[0] < 15 + this.visibleTabs * tabWidth) {
            // Tabs start at x 15 and are tabWidth wide, so the column is an integer division of
            // the offset.
            this.tabCursor = (point[0] - 15) / tabWidth;
            this.selectedChannel = this.firstTab + this.tabCursor;
            this.scrollToEnd();
            return null;
         }

         // The bottom strip maps its left end to key -6, its right end to key -7 and its centre to
         // key 53.
         if (point[1] > GameCanvas2.screenHeight - 30 && point[1] < GameCanvas2.screenHeight && point[0] < GameCanvas2.chineseWidth * 2 + 5) {
            this.lookup(-6);
            return null;
         }

         if (point[1] > GameCanvas2.screenHeight - 30 && point[1] < GameCanvas2.screenHeight && point[0] > GameCanvas2.screenWidth - GameCanvas2.chineseWidth * 2 - 5) {
            this.lookup(-7);
            return null;
         }

         if (point[1] > GameCanvas2.screenHeight - 30 && point[1] < GameCanvas2.screenHeight && point[0] > GameCanvas2.screenWidth / 2 - GameCanvas2.chineseWidth && point[0] < GameCanvas2.screenWidth / 2 + GameCanvas2.chineseWidth) {
            this.lookup(53);
            return null;
         }
      }

      return point;
   }

   public final byte pack(Vector vector) {
      return 0;
   }

   // Entries are separated by '|', each as "name,id".
   public final void setChannelList(String list) {
      // Splits on every '|' and adds the text after the last one, so a list with no '|' gives a
      // single channel.
      Vector parts = new Vector();
      int start = 0;

      int i;
      for(i = 0; i < list.length(); ++i) {
         if (list.charAt(i) == '|') {
            parts.addElement(list.substring(start, i));
            start = i + 1;
         }
      }

      parts.addElement(list.substring(start));
      channelNames = new String[parts.size()];
      channelIds = new String[parts.size()];
      parts.copyInto(channelNames);

      for(i = 0; i < channelNames.length; ++i) {
         // Character 44 is ','. The id is the text after the first comma and the name the text
         // before it, so every entry needs a comma.
         channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
         channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
      }

      // Per-channel arrays are allocated only while channelEnabled is null, so later calls reuse
      // arrays sized by the first list until staticSuperCleaningRoutine clears the statics.
      if (channelEnabled == null) {
         channelEnabled = new boolean[channelNames.length];
         this.viewOffset = new int[channelNames.length];
         this.cursorIndex = new int[channelNames.length];
         this.messages = new Vector[channelNames.length];

         for(i = 0; i < this.messages.length; ++i) {
            this.messages[i] = new Vector();
         }
      }

      // Example: screen width 240 and chineseWidth 12 give tabWidth 22 and (240 - 30) / 22 = 9
      // tabs, capped at the channel count.
      this.visibleTabs = (GameCanvas2.screenWidth - 30) / (GameCanvas2.chineseWidth / 2 + 16);
      this.visibleTabs = this.visibleTabs > channelNames.length ? channelNames.length : this.visibleTabs;
      loadChannelSwitches();
   }

   private static void saveChannelSwitches() {
      StringBuffer buffer = new StringBuffer();

      // Stores one '1' or '0' per channel in index order, the same format loadChannelSwitches
      // reads back.
      for(int i = 0; i < channelEnabled.length; ++i) {
         buffer.append(channelEnabled[i] ? "1" : "0");
      }

      GameCanvas2.settings.put("channelopen", buffer.toString());
      GameCanvas2.saveRecords();
   }

   private static void loadChannelSwitches() {
      String saved;
      if ((saved = (String)GameCanvas2.settings.get("channelopen", 0)) != null) {
         for(int i = 0; i < channelEnabled.length; ++i) {
            // Positions beyond the saved string default to enabled, so channels added since the
            // last save start switched on.
            if (i >= saved.length() || saved.charAt(i) == '1') {
               channelEnabled[i] = true;
            } else {
               channelEnabled[i] = false;
            }
         }
      } else {
         for(int i = 0; i < channelEnabled.length; ++i) {
            channelEnabled[i] = true;
         }
      }

   }

   /**
    * Builds a '|'-separated menu spec from the selected line's fields and the channel name. The
    * fields are checked for the string "null", because StringBuffer.append writes that text for a
    * null String when addMessage builds the line name.
    */
   private String buildMenu() {
      String menu = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
      if (channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
         menu = new StringBuffer().append(menu).append("|[\u001cc7]\u9891\u9053\u53d1\u8a00").toString();
      }

      // Values holding characters the menu text itself uses as delimiters are left out, as is the
      // speaker "a".
      if (!"a".equals(this.chatTarget) && this.chatTarget != null && !this.chatTarget.equals("null") && !containsAny(this.chatTarget, "[]|<>()")) {
         menu = new StringBuffer().append(menu).append("|[\u001b<input(box)(x:chatfb 1 ").append(this.chatTarget).append(" )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a").append("]\u8ddf\u4ed6\u79c1\u804a|[chatfb 2 ").append(this.chatTarget).append("]\u67e5\u770b\u8d44\u6599|[chatfb 3 ").append(this.chatTarget).append("]\u52a0\u4e3a\u597d\u53cb|[chatfb 4 ").append(this.chatTarget).append("]\u5c4f\u853d\u6b64\u4eba").toString();
      }

      // String.valueOf turns a null goodsInfo into "null", so containsAny is never given null.
      if (this.goodsId != null && !this.goodsId.equals("null") && !containsAny(this.goodsId, "[]|") && !containsAny(String.valueOf(this.goodsInfo), "[]|")) {
         menu = new StringBuffer().append(menu).append("|[chatgoods check ").append(this.goodsId).append("]\u67e5\u770b").append(this.goodsInfo).toString();
      }

      if (channelNames[this.selectedChannel].indexOf("\u4e92\u52a8") >= 0) {
         menu = new StringBuffer().append(menu).append("|[\u001bchannelsSet]\u8bbe\u5b9a\u9891\u9053").toString();
      }

      if (channelNames[this.selectedChannel].indexOf("\u7cfb\u7edf") < 0) {
         menu = new StringBuffer().append(menu).append("|[\u001cf1]\u5723\u65e8\u804a\u5929").toString();
      }

      // The header alone is 18 characters (13 for the tag plus 5), so a result under 20 means no
      // entry was added and no menu is shown.
      return menu.length() < 20 ? null : menu;
   }

   private static boolean containsAny(String value, String chars) {
      for(int i = 0; i < chars.length(); ++i) {
         if (value.indexOf(chars.charAt(i)) >= 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Lists one toggle entry per channel, skipping channels whose name contains either of the two
    * tested substrings. Each entry's command ends with the channel index, which toggleChannel
    * reads back.
    */
   public static void showChannelSettings() {
      StringBuffer buffer = new StringBuffer("<menu(tou:5)>\u8bbe\u7f6e\u5404\u4e2a\u9891\u9053\u5f00\u5173");

      for(int i = 0; i < channelEnabled.length; ++i) {
         if (channelNames[i].indexOf("\u4e92\u52a8") < 0 && channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
            buffer.append(new StringBuffer().append("|[\u001bchannelSet").append(i).append("]\u4fee\u6539").toString());
            buffer.append(channelNames[i]);
            buffer.append("<");
            if (channelEnabled[i]) {
               buffer.append("\u001b3\u63a5\u6536\u4e2d\u001ba");
            } else {
               buffer.append("\u001b1\u4e0d\u63a5\u6536\u001ba");
            }

            buffer.append(">");
         }
      }

      GameCanvas2.messages.addElement(buffer.toString());
   }

   // The last character of the command is the channel index digit.
   public static void toggleChannel(String command) {
      if (!command.endsWith("?")) {
         // Subtracting 48 ('0') turns the last character into an index, so only channels 0 to 9
         // can be addressed.
         int channel = command.charAt(command.length() - 1) - 48;
         channelEnabled[channel] = !channelEnabled[channel];
         StringBuffer buffer = new StringBuffer("channelswitch ");

         for(int i = 0; i < channelEnabled.length; ++i) {
            if (channelEnabled[i]) {
               buffer.append('1');
            } else {
               buffer.append('0');
            }
         }

         // The full switch mask is sent and saved, not just the changed channel.
         GameCanvas2.sendCommand(buffer.toString());
         saveChannelSwitches();
         buffer.setLength(0);
         buffer.append("<pmg>\u4f60\u5f00\u59cb");
         if (channelEnabled[channel]) {
            buffer.append("\u001b3\u63a5\u6536\u001ba");
         } else {
            buffer.append("\u001b1\u8fc7\u6ee4\u001ba");
         }

         buffer.append(channelNames[channel]);
         buffer.append("\u7684\u4fe1\u606f\u4e86");
         GameCanvas2.messages.addElement(buffer.toString());
      }
   }

   /**
    * Routes one incoming message. Messages with an unknown channel tag are dropped unless the tag
    * is "f1", and messages for disabled channels are dropped too. The text after the separator is
    * wrapped into one ItemList, which is then added to one or more channel lists.
    */
   public final void addMessage(String message) {
      String text = message.substring(ButtonLabels.findSeparator(message) + 1);
      String tag;
      int channel;
      if ((channel = indexOfChannel(tag = parseChannelTag(message))) == -1 && !"f1".equals(tag)) {
         return;
      }

      if (channel >= 0 && channel < channelNames.length && !channelEnabled[channel]) {
         return;
      }

      String itemId = null;
      String speaker = null;
      String itemName = null;
      if (channelIds != null) {
         message.indexOf("(id:");
         if (message.indexOf("(goodsid:") != -1) {
            String goods;
            // The goods value runs from "id:" to the next ")" and is split at its first '|' into
            // display name and id.
            int separator = (goods = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")))).indexOf("|");
            itemName = goods.substring(0, separator);
            itemId = goods.substring(separator + 1);
         }

         if (message.indexOf("(name:") != -1) {
            speaker = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
         }
      }

      int position = 0;
      char color = '9';
      int maxWidth = GameCanvas2.screenWidth - 16;
      ItemList line;
      // The line name keeps the goods id, speaker and goods info, separated by ESC.
      (line = new ItemList(57, this.bottomY)).name = (new StringBuffer()).append(itemId).append("\u001b").append(speaker).append("\u001b").append(itemName).toString();

      while(position < text.length()) {
         MenuItem2 segment;
         // layout returns the next unread position. The colour reached at the end of one segment
         // becomes the starting colour of the next, so colour codes carry across wrapped segments.
         position = (segment = new MenuItem2()).layout(text, position, maxWidth, color, '9');
         color = MenuItem2.lastChar;
         line.append(segment);
      }

      // "f1" messages go into every channel whose name lacks the tested substring, and into no
      // others.
      if ("f1".equals(tag)) {
         for(int i = 0; i < channelNames.length; ++i) {
            if (channelNames[i].indexOf("\u7cfb\u7edf") < 0) {
               this.appendLine(line, i);
            }
         }

         return;
      }

      if (channel >= 0 && channel < channelNames.length) {
         if (this.messages != null) {
            this.appendLine(line, channel);
         }

         // Channel 0 also collects a copy from every other channel except those whose name
         // contains the tested substring.
         if (channel != 0 && channelNames[channel].indexOf("\u7cfb\u7edf") < 0) {
            this.appendLine(line, 0);
         }
      }
   }

   /**
    * Appends a line and trims the oldest one once the list exceeds its cap.
    */
   private void appendLine(ItemList line, int channel) {
      this.messages[channel].addElement(line);
      int limit;
      if (channel >= maxMessages.length) {
         limit = 20;
      } else {
         limit = maxMessages[channel];
      }

      if (this.messages[channel].size() > limit) {
         this.messages[channel].removeElementAt(0);
         if (this.selectedChannel == channel) {
            // After the head is removed, the offset, or else the cursor, steps back so the same
            // message stays selected.
            if (this.viewOffset[this.selectedChannel] > 0) {
               --this.viewOffset[this.selectedChannel];
            } else if (this.cursorIndex[this.selectedChannel] > 0) {
               --this.cursorIndex[this.selectedChannel];
            }
         }
      }

      // Follows new lines only when the selection was on the previous last message. Example: with
      // 10 lines and index 9 selected, the 11th line gives 9 == 11 - 2, so the view jumps to the
      // end.
      if (this.selectedChannel == channel && this.viewOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel] == this.messages[this.selectedChannel].size() - 2) {
         this.scrollToEnd();
      }

   }

   // Extracts the value of the "(chnl:...)" tag.
   private static String parseChannelTag(String message) {
      // Returns null unless the tag starts after the first character and has a closing ")" after
      // it.
      int start = message.indexOf("(chnl:");
      int end = message.indexOf(")", start + 1);
      if (start > 0 && end > start) {
         return message.substring(start + 6, end);
      }
      return null;
   }

   private static int indexOfChannel(String id) {
      int result = -1;
      if (channelIds != null && id != null) {
         for(int i = 0; i < channelIds.length; ++i) {
            if (channelIds[i] != null && id.equals(channelIds[i])) {
               result = i;
               break;
            }
         }
      }

      return result;
   }

   private void drawTabs(Graphics graphics) {
      // Frames the list area first; the tabs are then drawn above it.
      GameCanvas2.instance.drawButtonFrame(graphics, 0, this.topMargin - 5, GameCanvas2.screenWidth, GameCanvas2.screenHeight - this.topMargin - GameCanvas2.fontHeight - 12);
      graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      int x = 15;
      int layers = tabColors.length / 2;

      for(int tab = this.firstTab; tab < this.firstTab + this.visibleTabs; ++tab) {
         // Each layer is inset one pixel per side and two pixels shorter, so the colour layers
         // nest into a bevelled tab.
         for(int layer = 0; layer < layers; ++layer) {
            if (this.selectedChannel == tab) {
               graphics.setColor(tabColors[layer]);
            } else {
               graphics.setColor(tabColors[layer + layers]);
            }

            graphics.fillRect(x + layer, 0, tabWidth - 2 * layer, GameCanvas2.fontHeight + 4 - 2 * layer);
         }

         if (this.selectedChannel == tab) {
            graphics.setColor(16777215);
            // Only the first character of a channel name fits on a tab; the selected tab's label
            // sits one pixel lower.
            graphics.drawString(channelNames[tab].substring(0, 1), x + 8, 2, 0);
         } else {
            graphics.setColor(12829635);
            graphics.drawString(channelNames[tab].substring(0, 1), x + 8, 1, 0);
         }

         x += tabWidth;
      }

      int bounce = GameCanvas2.tick & 3;
      // Arrows flank the cursor tab and move outward by tick & 3 pixels. Anchor 36 is LEFT |
      // BOTTOM, and the right arrow is mirrored (transform 2) with anchor 40, RIGHT | BOTTOM.
      graphics.drawImage(GameCanvas2.cardArrImage, 15 + this.tabCursor * tabWidth - bounce - 5, this.topMargin - 10, 36);
      graphics.drawRegion(GameCanvas2.cardArrImage, 0, 0, GameCanvas2.cardArrImage.getWidth(), GameCanvas2.cardArrImage.getHeight(), 2, 15 + (this.tabCursor + 1) * tabWidth + bounce + 5, this.topMargin - 10, 40);
   }

   // Counts the lines that fit into the given height, from the view offset forward or from the end backward.
   private int measureVisibleLines(int height, boolean fromOffset) {
      // Example forward from offset 0 with heights 10, 10, 10 and height 25: totals 10, 20, 30,
      // and 30 > 25 returns 2. When everything fits, the count of remaining lines is returned.
      int total = 0;
      if (fromOffset) {
         for(int i = this.viewOffset[this.selectedChannel]; i < this.messages[this.selectedChannel].size(); ++i) {
            total += ((ItemList)this.messages[this.selectedChannel].elementAt(i)).totalHeight;
            if (total > height) {
               return i - this.viewOffset[this.selectedChannel];
            }
         }

         return this.messages[this.selectedChannel].size() - this.viewOffset[this.selectedChannel];
      } else {
         for(int i = this.messages[this.selectedChannel].size() - 1; i >= 0; --i) {
            total += ((ItemList)this.messages[this.selectedChannel].elementAt(i)).totalHeight;
            if (total > height) {
               return this.messages[this.selectedChannel].size() - 1 - i;
            }
         }

         return this.messages[this.selectedChannel].size();
      }
   }

   /**
    * Uses the backward count so that the newest message is the last visible row. Example: 5 lines
    * with 2 fitting gives cursor 1 and offset 5 - 1 - 1 = 3. An empty channel resets both to 0.
    */
   public final void scrollToEnd() {
      int visibleLines;
      if ((visibleLines = this.measureVisibleLines(this.bottomY - this.topMargin, false)) == 0) {
         this.cursorIndex[this.selectedChannel] = 0;
         this.viewOffset[this.selectedChannel] = 0;
      } else {
         this.cursorIndex[this.selectedChannel] = visibleLines - 1;
         this.viewOffset[this.selectedChannel] = this.messages[this.selectedChannel].size() - 1 - this.cursorIndex[this.selectedChannel];
      }
   }

   /**
    * Repeats the static initializer's assignments so the tables can be set up again after a reset.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("fj");
      maxMessages = new int[]{80, 40, 30, 20, 40, 50};
      tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = GameCanvas2.chineseWidth / 2 + 16;
   }

   /**
    * Clearing channelEnabled makes the next setChannelList reallocate the per-channel arrays.
    */
   public static void staticSuperCleaningRoutine() {
      channelNames = null;
      channelIds = null;
      channelEnabled = null;
   }
}
