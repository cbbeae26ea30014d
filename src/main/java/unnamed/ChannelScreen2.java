/*
 * Shows a tabbed chat window in which each tab is a channel holding its own capped list of wrapped
 * chat lines. loadChannels must run first: it splits the channel list and allocates the
 * per-channel scroll, cursor and message arrays that every other method indexes by
 * selectedChannel. addMessage routes incoming text to a channel, wraps it into a ChatLine and
 * stores it through appendMessage. transform and transformAll turn key and touch input into tab
 * switches, cursor moves and an action menu, and render draws the tabs, the visible lines and the
 * soft keys. The channel tables and the on/off switches are static, shared by all instances and
 * saved in settings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChannelScreen2 implements Renderer {
   /**
    * Per-channel cap on stored lines, indexed by channel position; channels beyond its length fall
    * back to 20 in appendMessage.
    */
   public static int[] maxMessages;
   /**
    * Top of the message area, fontHeight + 10; with a 16-pixel font it is 26.
    */
   public int topY;
   /**
    * Bottom of the message area, 220 - fontHeight; with a 16-pixel font it is 204, giving a
    * 178-pixel list.
    */
   public int bottomY;
   public static String[] channelNames;
   public static String[] channelIds;
   /**
    * One receive switch per channel; addMessage drops messages for a disabled channel and
    * loadChannels allocates it only when it is still null.
    */
   public static boolean[] channelEnabled;
   public int selectedChannel;
   /**
    * Index of the first drawn line in each channel.
    */
   public int[] scrollOffset;
   /**
    * Highlighted row relative to scrollOffset, so the selected line is scrollOffset + cursorIndex.
    */
   public int[] cursorIndex;
   public Vector[] channelMessages;
   /**
    * The first half gives the layered fill for the selected tab and the second half for the other
    * tabs, read by drawTabs.
    */
   public static int[] tabColors;
   public int visibleTabs;
   /**
    * Channel index of the leftmost drawn tab; tabCursor is the highlight's slot within the drawn
    * tabs.
    */
   public int firstTab;
   public int tabCursor;
   /**
    * These three are filled from the highlighted line's text when the menu opens and read by
    * buildMenu.
    */
   public String goodsId;
   public String goodsLabel;
   public String targetName;
   public static int tabWidth;

   static {
      MultiME.classLoaded("bt");
      maxMessages = new int[]{80, 40, 30, 20, 40, 50};
      tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      // With titleWidth 48 this gives tabs 40 pixels wide.
      tabWidth = GameCanvas.titleWidth / 2 + 16;
   }

   public ChannelScreen2() {
      this.topY = GameCanvas.fontHeight + 10;
      this.bottomY = 220 - GameCanvas.fontHeight;
   }

   /**
    * Always returns -1000 after handling the key, so callers get no key value back.
    */
   public final int transform(int keyCode) {
      int action = GameCanvas.mapKeyCode(keyCode);
      // The right soft key or key code 35 closes the window, and the checks below still run for
      // that same key.
      if (keyCode == -7 || keyCode == 35) {
         GameCanvas.gameView.windows.removeElement(this);
         GameCanvas.gameView.screenMode = 0;
      }

      // Key code 53 (the digit 5, as the footer text says) sends the selected channel's id as a
      // command.
      if (keyCode == 53) {
         GameCanvas.sendCommand(new StringBuffer().append("\u001c").append(channelIds[this.selectedChannel]).toString());
      } else if (action == 1) {
         if (this.cursorIndex[this.selectedChannel] > 0) {
            --this.cursorIndex[this.selectedChannel];
         } else if (this.scrollOffset[this.selectedChannel] > 0) {
            --this.scrollOffset[this.selectedChannel];
         }

         // After the move the cursor is clamped to the number of lines that fit below the current
         // scroll offset, keeping the highlight on a drawn row.
         if (this.cursorIndex[this.selectedChannel] >= this.countFittingLines(this.bottomY - this.topY, true)) {
            this.cursorIndex[this.selectedChannel] = Math.max(0, this.countFittingLines(this.bottomY - this.topY, true) - 1);
         }
      } else if (action == 6) {
         // Moving down steps the cursor until the last fitting row, then scrolls one line while
         // lines remain below the view.
         int fitting = this.countFittingLines(this.bottomY - this.topY, true);
         if (this.cursorIndex[this.selectedChannel] < fitting - 1) {
            ++this.cursorIndex[this.selectedChannel];
         } else if (this.scrollOffset[this.selectedChannel] + fitting < this.channelMessages[this.selectedChannel].size()) {
            ++this.scrollOffset[this.selectedChannel];
         }

         if (this.cursorIndex[this.selectedChannel] >= this.countFittingLines(this.bottomY - this.topY, true)) {
            this.cursorIndex[this.selectedChannel] = Math.max(0, this.countFittingLines(this.bottomY - this.topY, true) - 1);
         }
      } else if (keyCode != -6 && action != 8) {
         if (action == 2) {
            // Moving left shifts the highlight, then the tab strip, and from the first tab wraps
            // to the last page of tabs.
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

            // A channel switch always jumps to the newest lines of the new channel.
            this.scrollToEnd();
         } else if (action == 5) {
            // Moving right advances the highlight or the strip, and past the last channel wraps to
            // channel 0 with the strip reset.
            if (this.tabCursor < this.visibleTabs - 1) {
               ++this.tabCursor;
            } else if (this.firstTab + this.tabCursor < channelNames.length - 1) {
               ++this.firstTab;
            }

            if (this.selectedChannel < channelNames.length - 1) {
               ++this.selectedChannel;
            } else {
               this.selectedChannel = 0;
               this.firstTab = 0;
               this.tabCursor = 0;
            }

            this.scrollToEnd();
         } else if (keyCode == 48) {
            this.scrollToEnd();
         }
      } else {
         int index;
         // The highlighted line's text holds goods id, sender name and goods label split by the
         // escape character, as written in addMessage.
         if ((index = this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]) < this.channelMessages[this.selectedChannel].size()) {
            ChatLine line = (ChatLine)this.channelMessages[this.selectedChannel].elementAt(index);
            TextTokenizer.init(line.text, 0, "\u001b");
            this.goodsId = TextTokenizer.nextToken();
            this.targetName = TextTokenizer.nextToken();
            this.goodsLabel = TextTokenizer.nextToken();
         } else {
            this.goodsId = null;
            this.targetName = null;
            this.goodsLabel = null;
         }

         String menu;
         // buildMenu returns null when no menu option applies, and then nothing is queued.
         if ((menu = this.buildMenu()) != null) {
            GameCanvas.messages.addElement(menu);
         }
      }

      if (this.scrollOffset[this.selectedChannel] < 0) {
         this.scrollOffset[this.selectedChannel] = 0;
      }

      return -1000;
   }

   /**
    * Fills the background, draws the tabs, then draws lines from the scroll offset down until the
    * stacked heights pass the area height, so the last drawn line may run past bottomY.
    */
   public final void render(Graphics graphics) {
      int start = this.scrollOffset[this.selectedChannel];
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.instance.fillTiled(graphics, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int offsetY = 0;
      this.drawTabs(graphics);
      int row = 0;

      for(int i = start; i < this.channelMessages[this.selectedChannel].size(); ++i) {
         ChatLine line = (ChatLine)this.channelMessages[this.selectedChannel].elementAt(i);
         if (offsetY > this.bottomY - this.topY) {
            break;
         }

         // row counts from 0 at the scroll offset, matching how cursorIndex is stored.
         if (row == this.cursorIndex[this.selectedChannel]) {
            graphics.setClip(0, this.topY + offsetY, GameCanvas.screenWidth - 13, line.height);
            graphics.setColor(2196636);
            graphics.fillRect(5, this.topY + offsetY, GameCanvas.screenWidth - 13, line.height);
         }

         line.draw(graphics, 5, this.topY + offsetY);
         offsetY += line.height;
         ++row;
      }

      // The scroll bar appears only when fewer lines were drawn than the channel holds.
      if (row < this.channelMessages[this.selectedChannel].size()) {
         GameCanvas.drawProgressBar(graphics, GameCanvas.screenWidth - 11, this.topY + 4, this.bottomY - this.topY - 10, this.channelMessages[this.selectedChannel].size(), this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel]);
      }

      GameCanvas.instance.drawSoftKeys(graphics, "互动", "取消", false);
      GameCanvas.instance.drawButtonFrame(graphics, (GameCanvas.screenWidth - 2 * GameCanvas.titleWidth - 14) / 2, GameCanvas.screenHeight - GameCanvas.fontHeight - 10, 2 * GameCanvas.titleWidth + 14, GameCanvas.fontHeight + 5);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("5键发言", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 8, 33);
   }

   /**
    * Returns null when the touch was handled and hands the point back unchanged when it was null
    * or fell on no control.
    */
   public final int[] transformAll(int[] point) {
      if (point != null) {
         if (GameCanvas.handleKeypadTouch(this)) {
            return null;
         }

         // The two arrow hotspots at the right edge move with frameCounter and are forwarded as
         // key codes 50 and 56.
         if (GameCanvas.isInside(point, GameCanvas.screenWidth - 20, 20 - GameCanvas.frameCounter % 4, 20, 20)) {
            this.transform(50);
            return null;
         }

         if (GameCanvas.isInside(point, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20 + GameCanvas.frameCounter % 4, 20, 20)) {
            this.transform(56);
            return null;
         }

         if (point[1] <= this.topY || point[1] >= this.bottomY) {
            // A tap on the tab strip picks the tab under the point; with tabWidth 40, x = 100
            // gives tabCursor (100 - 15) / 40 = 2.
            if (point[1] < this.topY && point[0] > 15 && point[0] < 15 + this.visibleTabs * tabWidth) {
               this.tabCursor = (point[0] - 15) / tabWidth;
               this.selectedChannel = this.firstTab + this.tabCursor;
               this.scrollToEnd();
               return null;
            }

            // The footer is split into left soft key, right soft key and the centre button that
            // acts like key 53.
            if (point[1] > GameCanvas.screenHeight - 30 && point[1] < GameCanvas.screenHeight && point[0] < GameCanvas.titleWidth * 2 + 5) {
               this.transform(-6);
               return null;
            }

            if (point[1] > GameCanvas.screenHeight - 30 && point[1] < GameCanvas.screenHeight && point[0] > GameCanvas.screenWidth - GameCanvas.titleWidth * 2 - 5) {
               this.transform(-7);
               return null;
            }

            if (point[1] > GameCanvas.screenHeight - 30 && point[1] < GameCanvas.screenHeight && point[0] > GameCanvas.screenWidth / 2 - GameCanvas.titleWidth && point[0] < GameCanvas.screenWidth / 2 + GameCanvas.titleWidth) {
               this.transform(53);
               return null;
            }
         } else {
            int height = 0;

            int rows;
            // Sums line heights from the scroll offset until they pass the tap's y, so rows ends
            // one past the tapped row; past the last line it is bumped once more and lands outside
            // the list.
            for(rows = 0; point[1] > height + this.topY; ++rows) {
               if (this.scrollOffset[this.selectedChannel] + rows >= this.channelMessages[this.selectedChannel].size()) {
                  ++rows;
                  break;
               }

               height += ((ChatLine)this.channelMessages[this.selectedChannel].elementAt(this.scrollOffset[this.selectedChannel] + rows)).height;
            }

            // Tapping the already highlighted row opens the menu like the left soft key; another
            // visible row moves the highlight, and a tap below all lines jumps to the end.
            if (rows - 1 < this.countFittingLines(this.bottomY - this.topY, true)) {
               if (this.cursorIndex[this.selectedChannel] == rows - 1) {
                  this.transform(-6);
               } else {
                  this.cursorIndex[this.selectedChannel] = rows - 1;
               }
            } else {
               this.scrollToEnd();
            }

            return null;
         }
      }

      return point;
   }

   public final byte encode(Vector vector) {
      return 0;
   }

   // Entries are separated by '|', each entry being "name,id".
   public final void loadChannels(String list) {
      Vector parts = new Vector();
      int start = 0;

      for(int i = 0; i < list.length(); ++i) {
         if (list.charAt(i) == '|') {
            parts.addElement(list.substring(start, i));
            start = i + 1;
         }
      }

      parts.addElement(list.substring(start));
      channelNames = new String[parts.size()];
      channelIds = new String[parts.size()];
      parts.copyInto(channelNames);

      for(int i = 0; i < channelNames.length; ++i) {
         channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(44) + 1);
         channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(44));
      }

      // Per-channel arrays are created only on the first load or after staticSuperCleaningRoutine
      // has cleared channelEnabled.
      if (channelEnabled == null) {
         channelEnabled = new boolean[channelNames.length];
         this.scrollOffset = new int[channelNames.length];
         this.cursorIndex = new int[channelNames.length];
         this.channelMessages = new Vector[channelNames.length];

         for(int i = 0; i < this.channelMessages.length; ++i) {
            this.channelMessages[i] = new Vector();
         }
      }

      // Tab count is the width left after a 15-pixel margin on each side divided by tab width,
      // capped at the channel count; 240 wide with 40-pixel tabs gives 210 / 40 = 5.
      this.visibleTabs = (GameCanvas.screenWidth - 30) / (GameCanvas.titleWidth / 2 + 16);
      this.visibleTabs = this.visibleTabs > channelNames.length ? channelNames.length : this.visibleTabs;
      loadChannelSwitches();
   }

   /**
    * Stores one '1' or '0' per channel under the "channelopen" key and writes the settings.
    */
   private static void saveChannelSwitches() {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < channelEnabled.length; ++i) {
         buffer.append(channelEnabled[i] ? "1" : "0");
      }

      GameCanvas.settings.put("channelopen", buffer.toString());
      GameCanvas.saveSettings();
   }

   /**
    * A channel with no saved character counts as enabled, so a saved "10" with four channels gives
    * on, off, on, on; with nothing saved all are on.
    */
   private static void loadChannelSwitches() {
      String saved;
      if ((saved = (String)GameCanvas.settings.get("channelopen", 0)) != null) {
         for(int i = 0; i < channelEnabled.length; ++i) {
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
    * Builds a menu string from options separated by '|'; the header alone is 18 characters, so a
    * length under 20 means no option was added and null is returned.
    */
   private String buildMenu() {
      String menu = "<menu(tou:5)>请选择操作";
      if (channelNames[this.selectedChannel].indexOf("系统") < 0) {
         menu = new StringBuffer().append(menu).append("|[\u001cc7]频道发言").toString();
      }

      // Person options appear only when the line carries a sender name that is neither "a" nor the
      // text "null".
      if (!"a".equals(this.targetName) && this.targetName != null && !this.targetName.equals("null")) {
         menu = new StringBuffer().append(menu).append("|[\u001b<input(box)(x:chatfb 1 ").append(this.targetName).append(" )>请输入对话内容：").append("]跟他私聊|[chatfb 2 ").append(this.targetName).append("]查看资料|[chatfb 3 ").append(this.targetName).append("]加为好友|[chatfb 4 ").append(this.targetName).append("]屏蔽此人").toString();
      }

      if (this.goodsId != null && !this.goodsId.equals("null")) {
         menu = new StringBuffer().append(menu).append("|[chatgoods check ").append(this.goodsId).append("]查看").append(this.goodsLabel).toString();
      }

      if (channelNames[this.selectedChannel].indexOf("互动") >= 0) {
         menu = new StringBuffer().append(menu).append("|[\u001bchannelsSet]设定频道").toString();
      }

      if (channelNames[this.selectedChannel].indexOf("系统") < 0) {
         menu = new StringBuffer().append(menu).append("|[\u001cf1]圣旨聊天").toString();
      }

      if (menu.length() < 20) {
         menu = null;
      }

      return menu;
   }

   /**
    * Lists a toggle entry only for channels whose name contains neither "互动" nor "系统", each
    * showing whether it currently receives.
    */
   public static void showChannelSettings() {
      StringBuffer buffer = new StringBuffer("<menu(tou:5)>设置各个频道开关");

      for(int i = 0; i < channelEnabled.length; ++i) {
         if (channelNames[i].indexOf("互动") < 0 && channelNames[i].indexOf("系统") < 0) {
            buffer.append(new StringBuffer().append("|[\u001bchannelSet").append(i).append("]修改").toString());
            buffer.append(channelNames[i]);
            buffer.append("<");
            if (channelEnabled[i]) {
               buffer.append("\u001b3接收中\u001ba");
            } else {
               buffer.append("\u001b1不接收\u001ba");
            }

            buffer.append(">");
         }
      }

      GameCanvas.messages.addElement(buffer.toString());
   }

   /**
    * Reads the channel from the command's final digit, so "channelSet3" toggles channel 3 and only
    * channels 0 to 9 can be addressed; a command ending in '?' is ignored.
    */
   public static void toggleChannel(String command) {
      if (!command.endsWith("?")) {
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

         // The server receives the full switch string, the switches are saved locally, and then a
         // confirmation is queued for display.
         GameCanvas.sendCommand(buffer.toString());
         saveChannelSwitches();
         buffer.setLength(0);
         buffer.append("<pmg>你开始");
         if (channelEnabled[channel]) {
            buffer.append("\u001b3接收\u001ba");
         } else {
            buffer.append("\u001b1过滤\u001ba");
         }

         buffer.append(channelNames[channel]);
         buffer.append("的信息了");
         GameCanvas.messages.addElement(buffer.toString());
      }

   }

   /**
    * The displayed text starts after the separator that GameView.findSeparator finds; the channel
    * comes from the "(chnl:" tag.
    */
   public final void addMessage(String message) {
      String text = message.substring(GameView.findSeparator(message) + 1);
      String channelId;
      int channel;
      // An unknown channel is dropped unless its id is "f1", which is broadcast below.
      if ((channel = findChannelIndex(channelId = parseChannel(message))) == -1 && !"f1".equals(channelId)) {
         return;
      }

      if (channel >= 0 && channel < channelNames.length && !channelEnabled[channel]) {
         return;
      }

      String itemId = null;
      String senderName = null;
      String itemLabel = null;
      // Goods data is read after "id:" up to the next ')' and split at '|' into label then id; the
      // sender comes from "(name:".
      if (channelIds != null) {
         message.indexOf("(id:");
         if (message.indexOf("(goodsid:") != -1) {
            String goods = message.substring(message.indexOf("id:") + 3, message.indexOf(")", message.indexOf("id:")));
            int separator = goods.indexOf("|");
            itemLabel = goods.substring(0, separator);
            itemId = goods.substring(separator + 1);
         }

         if (message.indexOf("(name:") != -1) {
            senderName = message.substring(message.indexOf("name:") + 5, message.indexOf(")", message.indexOf("name:")));
         }
      }

      int pos = 0;
      char escape = '9';
      int maxWidth = GameCanvas.screenWidth - 16;
      // The escape character returned by each formatted part is carried into the next, so styling
      // continues across wrapped parts.
      ChatLine line = new ChatLine(57, this.bottomY);
      // Read back by the tokenizer as goods id, sender name and goods label.
      line.text = new StringBuffer().append(itemId).append("\u001b").append(senderName).append("\u001b").append(itemLabel).toString();

      while(pos < text.length()) {
         RichText part = new RichText();
         pos = part.formatText(text, pos, maxWidth, escape, '9');
         escape = RichText.escapeChar;
         line.addPart(part);
      }

      // An "f1" message is stored in each channel whose name lacks "系统", including channel 0.
      if ("f1".equals(channelId)) {
         for(int i = 0; i < channelNames.length; ++i) {
            if (channelNames[i].indexOf("系统") < 0) {
               this.appendMessage(line, i);
            }
         }

         return;
      }

      if (channel >= 0 && channel < channelNames.length) {
         if (this.channelMessages != null) {
            this.appendMessage(line, channel);
         }

         // Messages for other non-system channels are also copied into channel 0.
         if (channel != 0 && channelNames[channel].indexOf("系统") < 0) {
            this.appendMessage(line, 0);
         }
      }
   }

   /**
    * Adds the line, trims the oldest one past the cap and shifts the view so the same lines stay
    * on screen; for channel 0 the cap is 80, so the 81st line removes the first.
    */
   private void appendMessage(ChatLine line, int channel) {
      this.channelMessages[channel].addElement(line);
      int limit;
      if (channel >= maxMessages.length) {
         limit = 20;
      } else {
         limit = maxMessages[channel];
      }

      if (this.channelMessages[channel].size() > limit) {
         this.channelMessages[channel].removeElementAt(0);
         if (this.selectedChannel == channel) {
            if (this.scrollOffset[this.selectedChannel] > 0) {
               --this.scrollOffset[this.selectedChannel];
            } else if (this.cursorIndex[this.selectedChannel] > 0) {
               --this.cursorIndex[this.selectedChannel];
            }
         }
      }

      // If the highlight was on the newest line before this one was added (size - 2 after adding),
      // the view follows to the new end.
      if (this.selectedChannel == channel && this.scrollOffset[this.selectedChannel] + this.cursorIndex[this.selectedChannel] == this.channelMessages[this.selectedChannel].size() - 2) {
         this.scrollToEnd();
      }

   }

   /**
    * Returns the text between "(chnl:" and the next ')'; a tag at position 0 or without a closing
    * bracket yields null.
    */
   private static String parseChannel(String message) {
      int start = message.indexOf("(chnl:");
      int end;
      return start > 0 && (end = message.indexOf(")", start + 1)) > start ? message.substring(start + 6, end) : null;
   }

   /**
    * Gives the position of the matching channel id, or -1 when the id, the table or a match is
    * missing.
    */
   private static int findChannelIndex(String id) {
      int index = -1;
      if (channelIds != null && id != null) {
         for(int i = 0; i < channelIds.length; ++i) {
            if (channelIds[i] != null && id.equals(channelIds[i])) {
               index = i;
               break;
            }
         }

         return index;
      } else {
         return -1;
      }
   }

   private void drawTabs(Graphics graphics) {
      // Each tab is drawn as nested rectangles, one per layer, each inset by one pixel at the
      // sides and two pixels in height; only the first character of the name is shown.
      GameCanvas.instance.drawButtonFrame(graphics, 0, this.topY - 5, GameCanvas.screenWidth, GameCanvas.screenHeight - this.topY - GameCanvas.fontHeight - 12);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int x = 15;
      int layers = tabColors.length / 2;

      for(int tab = this.firstTab; tab < this.firstTab + this.visibleTabs; ++tab) {
         for(int layer = 0; layer < layers; ++layer) {
            if (this.selectedChannel == tab) {
               graphics.setColor(tabColors[layer]);
            } else {
               graphics.setColor(tabColors[layer + layers]);
            }

            graphics.fillRect(x + layer, 0, tabWidth - 2 * layer, GameCanvas.fontHeight + 4 - 2 * layer);
         }

         if (this.selectedChannel == tab) {
            graphics.setColor(16777215);
            graphics.drawString(channelNames[tab].substring(0, 1), x + 8, 2, 0);
         } else {
            graphics.setColor(12829635);
            graphics.drawString(channelNames[tab].substring(0, 1), x + 8, 1, 0);
         }

         x += tabWidth;
      }

      // The two arrows around the highlighted tab move by 0 to 3 pixels with frameCounter.
      int wobble = GameCanvas.frameCounter & 3;
      graphics.drawImage(GameCanvas.cardImages, 15 + this.tabCursor * tabWidth - wobble - 5, this.topY - 10, 36);
      graphics.drawRegion(GameCanvas.cardImages, 0, 0, GameCanvas.cardImages.getWidth(), GameCanvas.cardImages.getHeight(), 2, 15 + (this.tabCursor + 1) * tabWidth + wobble + 5, this.topY - 10, 40);
   }

   // Counts how many lines fit into maxHeight, either from the scroll offset downwards or from the last line upwards.
   private int countFittingLines(int maxHeight, boolean fromScrollOffset) {
      int total = 0;
      if (fromScrollOffset) {
         // With 20-pixel lines, a 100-pixel area and scroll offset 3 in a 12-line channel, the
         // sixth line (index 8) pushes the total to 120 and 5 is returned.
         for(int i = this.scrollOffset[this.selectedChannel]; i < this.channelMessages[this.selectedChannel].size(); ++i) {
            if ((total += ((ChatLine)this.channelMessages[this.selectedChannel].elementAt(i)).height) > maxHeight) {
               return i - this.scrollOffset[this.selectedChannel];
            }
         }

         return this.channelMessages[this.selectedChannel].size() - this.scrollOffset[this.selectedChannel];
      }

      // Counting from the end answers how many of the newest lines fit, which scrollToEnd uses.
      for(int i = this.channelMessages[this.selectedChannel].size() - 1; i >= 0; --i) {
         if ((total += ((ChatLine)this.channelMessages[this.selectedChannel].elementAt(i)).height) > maxHeight) {
            return this.channelMessages[this.selectedChannel].size() - 1 - i;
         }
      }

      return this.channelMessages[this.selectedChannel].size();
   }

   public final void scrollToEnd() {
      int fitting;
      if ((fitting = this.countFittingLines(this.bottomY - this.topY, false)) == 0) {
         this.cursorIndex[this.selectedChannel] = 0;
         this.scrollOffset[this.selectedChannel] = 0;
      } else {
         this.cursorIndex[this.selectedChannel] = fitting - 1;
         this.scrollOffset[this.selectedChannel] = this.channelMessages[this.selectedChannel].size() - 1 - this.cursorIndex[this.selectedChannel];
      }
   }

   /**
    * Repeats the static initialiser's assignments so the shared tables can be reset.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bt");
      maxMessages = new int[]{80, 40, 30, 20, 40, 50};
      tabColors = new int[]{12900056, 2831686, 4150642, 2172462, 0, 15199211, 7370108, 9082015, 6382439, 6975604};
      tabWidth = GameCanvas.titleWidth / 2 + 16;
   }

   /**
    * Clears the shared channel tables; the next loadChannels then allocates fresh per-channel
    * state.
    */
   public static void staticSuperCleaningRoutine() {
      channelNames = null;
      channelIds = null;
      channelEnabled = null;
   }
}
