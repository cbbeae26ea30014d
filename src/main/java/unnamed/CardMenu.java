/*
 * Shows a tabbed card viewer built from one spec string: the constructor splits it into a header,
 * item sections and per-card layouts, and then refreshView and paint work from that data. Each
 * card is a list of '+'-separated parts. A part that matches a section key is drawn as a 'B' card
 * block with an icon and three stat bars, or as an 'M' scrolling item list; 'G' and 'O' parts only
 * take up height. Key and pointer input move between card tabs (selectedSlot plus scrollOffset)
 * and rows (selectedItem plus firstItem), and each tab change must go through refreshView before
 * the next paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CardMenu implements Component {

   /**
    * Height of one text row, fontHeight + 3, set in the static initializer; rowPitch starts at the
    * same value.
    */
   private static int rowPadding;
   private int panelHeight;
   public static int rowPitch;
   private final String[] cardLabels;
   /**
    * The spec text after '}': cards separated by U+001E, each a label followed by '+'-separated
    * section keys.
    */
   private final String cardData;
   private String title;
   public String[] footerParts;
   public Image background;
   private String[] sectionKeys;
   /**
    * Cumulative entry counts per section. Section s owns flat indices sectionEnds[s-1] to
    * sectionEnds[s]-1; section 0 starts at 0.
    */
   private int[] sectionEnds;
   private String[] leftTexts;
   private String[] rightTexts;
   private TextSegment[] leftLabels;
   private TextSegment[] rightLabels;
   /**
    * Tab state: visibleSlots tabs fit on screen, scrollOffset is the first card shown, and the
    * card shown is selectedSlot + scrollOffset.
    */
   private int visibleSlots;
   private int scrollOffset;
   private int selectedSlot;
   private int slotWidth;
   private String[] currentParts;
   public static int[] barColors;
   /**
    * Item list state: the window shows visibleItems rows from firstItem, and selectedItem is the
    * row inside that window. firstItem stays within minItem..maxItem, the flat range of the card's
    * last section.
    */
   private int firstItem;
   private int selectedItem;
   private int visibleItems;
   private int minItem;
   private int maxItem;
   private int contentTop;
   private Icon thumbnail;
   /**
    * Parsed from the 'B' section's first right text; the first value picks the icon and the whole
    * array is passed when drawing it.
    */
   private int[] thumbValues;
   public Image cardImage;
   public Image nameBackLeft;
   public Image nameBackRight;
   public Image cornerImage;
   public static int[] gradientColors;
   public Image levelBack;
   public Image numberSprites;
   public int cardTop;
   public int animTick;

   /**
    * Requires a '{' and a '}' in spec, and each card must contain a '+', or the substring calls
    * throw.
    */
   public CardMenu(String spec) {
      // Writes the shared screen height, so everything that reads GameCore2.screenHeight
      // afterwards sees 259. The panel is 229 pixels tall.
      GameCore2.screenHeight = 259;
      this.panelHeight = GameCore2.screenHeight - 30;
      this.nameBackLeft = GameCore2.loadImage("nameback1");
      this.nameBackRight = GameCore2.loadImage("nameback2");
      this.levelBack = GameCore2.loadImage("levelback");
      this.cardImage = GameCore2.loadImage("card");
      this.numberSprites = GameCore2.loadImage("num2");
      this.cornerImage = GameCore2.loadImage("corner2");
      // Only the first '{' and the first '}' count, so the header and section text cannot contain
      // them.
      int headerEnd = spec.indexOf("{");
      int cardsEnd = spec.indexOf("}");
      this.parseHeader(spec.substring(0, headerEnd));
      this.parseCards(spec.substring(headerEnd + 1, cardsEnd));
      this.cardData = spec.substring(cardsEnd + 1);
      String data = this.cardData;
      String[] cards = Tokenizer.split(data, "\u001e");
      this.cardLabels = new String[cards.length];

      // each card's label is the text before its first '+'
      for (int card = 0; card < this.cardLabels.length; ++card) {
         this.cardLabels[card] = cards[card].substring(0, cards[card].indexOf("+"));
      }

      this.scrollOffset = 0;
      this.selectedSlot = 0;
      // Called before slotWidth and visibleSlots are set, which works because refreshView reads
      // neither.
      this.refreshView();
      this.slotWidth = GameCore2.textWidth + 12;
      // Tabs are slotWidth + 1 apart after a 94-pixel margin. For example, with width 240 and
      // slotWidth 48, (240-94)/49 gives 2 tabs, capped at the card count.
      this.visibleSlots = (GameCore2.screenWidth - 94) / (this.slotWidth + 1);
      this.visibleSlots = this.visibleSlots > this.cardLabels.length ? this.cardLabels.length : this.visibleSlots;
   }

   /**
    * Always returns 0. The raw key goes through GameCore2.mapKeyCode first, so the cases below are
    * mapped codes.
    */
   public final int handleKey(int key) {
      switch (key = GameCore2.mapKeyCode(key)) {
         // Closes the menu by removing it from the scene controller's active list.
         case -7:
            GameCore2.sceneController.activeMenus.removeElement(this);
            break;
         // Next card: the highlight moves first, the strip scrolls once the highlight is at the
         // last visible tab, and after the last card it wraps to the first.
         case -6:
         case 5:
            if (this.selectedSlot < this.visibleSlots - 1) {
               ++this.selectedSlot;
            } else if (this.scrollOffset + this.visibleSlots < this.cardLabels.length) {
               ++this.scrollOffset;
            } else {
               this.scrollOffset = 0;
               this.selectedSlot = 0;
            }

            this.refreshView();
            break;
         // Moves the row highlight up, then scrolls the window up until firstItem reaches minItem.
         case 1:
            if (this.selectedItem > 0) {
               --this.selectedItem;
            } else if (this.firstItem > this.minItem) {
               --this.firstItem;
            }

            this.animTick = 0;
            break;
         case 2:
            if (this.selectedSlot > 0) {
               --this.selectedSlot;
            } else if (this.scrollOffset > 0) {
               --this.scrollOffset;
            } else {
               this.selectedSlot = this.visibleSlots - 1;
               this.scrollOffset = this.cardLabels.length - this.visibleSlots;
            }

            this.refreshView();
            break;
         // Scrolls down only while the window's last row, firstItem + visibleItems - 1, is below
         // maxItem.
         case 6:
            if (this.selectedItem < this.visibleItems - 1) {
               ++this.selectedItem;
            } else if (this.firstItem + this.visibleItems - 1 < this.maxItem) {
               ++this.firstItem;
            }

            this.animTick = 0;
            break;
      }

      return 0;
   }

   /**
    * Draws back to front: background, tiled fill, optional title header, one row per card part,
    * frame, soft keys. Rows are stacked with the same measureRow heights that refreshView used to
    * place the item list.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      if (this.background != null) {
         g.drawImage(this.background, 0, 0, 0);
      }

      GameCore2.instance.fillTiled(g, "touc", 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      int headerHeight = 0;
      if (this.title != null) {
         headerHeight = 0 + this.drawHeader(g, 0);
      }

      // Rows start 5 pixels below the header, or at y 5 when there is no title.
      int y = headerHeight + 5;

      for (int part = 0; part < this.currentParts.length; part++) {
         this.drawRow(g, this.currentParts[part], y);
         y += this.measureRow(this.currentParts[part]);
      }
      this.drawFrame(g);
      if (this.footerParts != null) {
         // Soft key labels come from entries 1 and 3 of the array returned by
         // ItemParser.parseOptions.
         GameCore2.instance.drawSoftKeys(g, this.footerParts[1], this.footerParts[3], false);
      }

   }

   /**
    * Ignores all events and always returns 0.
    */
   public final byte processMessages(Vector events) {
      return 0;
   }

   // reads the "(c:...)", "(x:...)" and "(title:...)" entries between '<' and '>'
   private void parseHeader(String header) {
      // Starts scanning 5 characters past '<'. Each pass jumps past the next ')', and the loop
      // stops at '>' or when no ')' is left, since pos then becomes 0.
      int pos = header.indexOf("<") + 5;
      int end = header.indexOf(">");
      for (; pos > 0 && pos < end; pos = header.indexOf(41, pos) + 1) {
         if (header.startsWith("(c:", pos)) {
            String command;
            int separator;
            // Takes the text of "(c:...)" up to ')'. If the character after the first '|' is not
            // '[', the split point moves to the second '|'.
            if ((separator = (command = header.substring(pos + 3, header.indexOf(41, pos))).indexOf("|")) > 0) {
               if (separator < command.length() - 1 && command.charAt(separator + 1) != '[') {
                  separator = command.indexOf('|', separator + 1);
               }

               this.footerParts = ItemParser.parseOptions(command.substring(0, separator), command.substring(separator + 1));
            } else {
               this.footerParts = ItemParser.parseOptions(command, "");
            }
         } else if (header.startsWith("(x:", pos)) {
            header.substring(pos + 3, header.indexOf(41, pos));
         } else if (header.startsWith("(title:", pos)) {
            this.title = header.substring(pos + "(title:".length(), header.indexOf(41, pos));
         }
      }
   }

   /**
    * Sections are separated by U+001C. Each is a key, U+001D, then U+001D-separated "left:right"
    * entries, which are flattened into leftTexts and rightTexts in section order.
    */
   private void parseCards(String cards) {
      String[] sections;
      int sectionCount = (sections = Tokenizer.split(cards, "\u001c")).length;
      this.sectionEnds = new int[sectionCount];
      this.sectionKeys = new String[sectionCount];
      String[][] pairs = new String[sectionCount][];
      int total = 0;

      // For example, sections with 3 and 2 entries give sectionEnds {3, 5}, so the second section
      // owns indices 3 and 4.
      for (int section = 0; section < pairs.length; section++) {
         String sectionText;
         int keyEnd = (sectionText = sections[section]).indexOf("\u001d");
         this.sectionKeys[section] = sectionText.substring(0, keyEnd);
         pairs[section] = splitPair(sectionText.substring(keyEnd + 1), "\u001d", ":");
         total += pairs[section].length / 2;
         this.sectionEnds[section] = total;
      }

      // splitPair returns all left parts and then all right parts, so each half of a section's
      // array is copied into place after the previous section's end.
      int itemCount = this.sectionEnds[this.sectionEnds.length - 1];
      this.leftTexts = new String[itemCount];
      this.rightTexts = new String[itemCount];
      System.arraycopy(pairs[0], 0, this.leftTexts, 0, pairs[0].length >> 1);
      System.arraycopy(pairs[0], pairs[0].length >> 1, this.rightTexts, 0, pairs[0].length >> 1);

      for (int section = 1; section < pairs.length; section++) {
         System.arraycopy(pairs[section], 0, this.leftTexts, this.sectionEnds[section - 1], pairs[section].length >> 1);
         System.arraycopy(pairs[section], pairs[section].length >> 1, this.rightTexts, this.sectionEnds[section - 1], pairs[section].length >> 1);
      }

      this.leftLabels = new TextSegment[this.leftTexts.length];
      this.rightLabels = new TextSegment[this.rightTexts.length];

      // Every entry gets a laid-out TextSegment. Left labels wrap at 82 pixels, right labels at
      // the screen width minus 120.
      for (int item = 0; item < this.leftTexts.length; item++) {
         this.leftLabels[item] = new TextSegment();
         this.leftLabels[item].layout(this.leftTexts[item], 0, 1000, (char)48, (char)48);
         this.leftLabels[item].wrapWidth = 82;
      }

      for (int item = 0; item < this.rightTexts.length; item++) {
         this.rightLabels[item] = new TextSegment();
         this.rightLabels[item].layout(this.rightTexts[item], 0, 1000, (char)48, (char)48);
         this.rightLabels[item].wrapWidth = GameCore2.screenWidth - 28 - 92;
      }

   }

   /**
    * Rebuilds the view for card selectedSlot + scrollOffset. The card's last part must be a
    * section key, because sectionEnd indexes sectionEnds with its lookup result.
    */
   private void refreshView() {
      int index = this.selectedSlot + this.scrollOffset;
      String card = Tokenizer.split(this.cardData, "\u001e")[index];
      if (this.title == null) {
         // contentTop is the top of the item list: 2 + rowPadding, plus the header height when
         // there is a title, plus every part's measured height.
         this.contentTop = 2 + rowPadding;
      } else {
         this.contentTop = 2 + rowPadding + this.nameBackLeft.getHeight();
      }

      this.currentParts = Tokenizer.split(card, "+");

      for (int part = 0; part < this.currentParts.length; part++) {
         this.contentTop += this.measureRow(this.currentParts[part]);
      }

      String lastPart = this.currentParts[this.currentParts.length - 1];
      this.selectedItem = 0;
      // Each new card resets the list to its first row and clears the thumbnail, so drawCard
      // rebuilds it for this card.
      this.firstItem = this.minItem = this.sectionStart(lastPart);
      this.maxItem = this.sectionEnd(lastPart);
      // Shows as many rows as fit below contentTop, capped at the section size. With rowPitch 15
      // and a 'B' part (contentTop 17 + 90 = 107), (229-107)/15 fits 8 rows; a 5-entry section
      // shows 5.
      int fitting = (this.panelHeight - this.contentTop) / rowPitch;
      this.visibleItems = fitting > this.maxItem - this.minItem + 1 ? this.maxItem - this.minItem + 1 : fitting;
      this.animTick = 0;
      this.thumbnail = null;
   }

   /**
    * Height a part takes in the stack: 90 for 'B', one rowPadding per entry for 'G' and 'O', and 0
    * for 'M', unknown keys and the card label.
    */
   private int measureRow(String part) {
      int start;
      if ((start = this.sectionStart(part)) == -1) {
         return 0;
      } else {
         switch (part.charAt(0)) {
            case 'B':
               return 90;
            case 'G':
            case 'O':
               int end = this.sectionEnd(part);
               return (end - start + 1) * rowPadding;
            default:
               return 0;
         }
      }
   }

   /**
    * Only 'B' and 'M' parts draw anything. 'M' ignores y because the list is placed at contentTop.
    */
   private void drawRow(Graphics g, String part, int y) {
      int start;
      if ((start = this.sectionStart(part)) == -1) {
         return;
      } else {
         this.sectionEnd(part);
         switch (part.charAt(0)) {
            case 'B':
               this.drawCard(g, y, start);
               break;
            case 'M':
               this.drawItems(g);
         }

      }
   }

   /**
    * The 'B' section entries are used in order: index holds the icon values, index+1 the level
    * text, and index+2 to index+4 the three stats.
    */
   private void drawCard(Graphics g, int top, int index) {
      g.setColor(16777215);
      g.drawRect(2, top, 88, 90);
      // Anchor 36 is BOTTOM|LEFT. The level text uses 40, BOTTOM|RIGHT, so it ends at x 84 on the
      // box's bottom edge.
      g.drawImage(this.levelBack, 4, top + 90, 36);
      drawOutlinedText(g, this.rightTexts[index + 1], 84, top + 90, 16777215, 16723759, 40);
      // The icon is built on the first paint after refreshView and drawn from the next paint on.
      // Empty comma fields stay 0.
      if (this.thumbnail == null) {
         String[] values = Tokenizer.split(this.rightTexts[index], ",");
         this.thumbValues = new int[values.length];

         for (int value = 0; value < this.thumbValues.length; value++) {
            if (values[value].length() > 0) {
               this.thumbValues[value] = Integer.parseInt(values[value]);
            }
         }

         this.thumbnail = Actor1.iconOf(this.thumbValues[0]);
      } else {
         this.thumbnail.draw(g, this.thumbValues, 46, top + 90 - 28, 1, GameCore2.frameCounter >> 1);
      }

      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      drawSlots(g, 94, top);
      this.cardTop = top;
      int y = top + rowPadding;

      // The three stat bars are 11 pixels apart, starting 25 pixels below the first text row.
      for (int stat = 0; stat < 3; stat++) {
         this.drawStat(g, this.rightTexts[index + 2 + stat], 94, y + 25, stat);
         y += 11;
      }

   }

   /**
    * Two passes: first the bordered boxes for every visible row, then the left and right labels.
    * The selected row gets a lighter middle border and white text.
    */
   private void drawItems(Graphics g) {
      int y = this.contentTop + 3;
      int boxWidth = GameCore2.screenWidth - 92 - 20;

      int row;
      for (row = 0; row < this.visibleItems; row++) {
         g.setColor(263172);
         g.drawRoundRect(94, y, boxWidth, rowPitch - 1, 14, 14);
         if (row != this.selectedItem) {
            g.setColor(8421504);
         } else {
            g.setColor(16185078);
         }

         g.drawRoundRect(95, y + 1, boxWidth - 2, rowPitch - 2 - 1, 12, 12);
         g.setColor(263172);
         g.drawRoundRect(96, y + 2, boxWidth - 4, rowPitch - 4 - 1, 10, 10);
         y += rowPitch;
      }

      y = this.contentTop + 6;

      int rightWidth;
      for (row = 0; row < this.visibleItems; row++) {
         if (row != this.selectedItem) {
            g.setColor(10591659);
         } else {
            g.setColor(16777215);
         }

         // Rows map to flat entries firstItem + row. The last argument is true only for the
         // selected row when its text is wider than the wrap width.
         this.leftLabels[this.firstItem + row].draw(g, 48, 5, y - 3, row == this.selectedItem && this.leftLabels[this.firstItem + row].width > 82);
         rightWidth = this.rightLabels[this.firstItem + row].width;
         // right-aligned, but never left of x = 99
         int rightX = GameCore2.screenWidth - 20 - rightWidth > 99 ? GameCore2.screenWidth - 20 - rightWidth : 99;
         this.rightLabels[this.firstItem + row].draw(g, 48, rightX, y - 3, row == this.selectedItem && rightWidth > this.rightLabels[this.firstItem + row].wrapWidth);
         y += rowPitch;
      }

      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      // The bar appears only when the section has more entries than visible rows. It shows the
      // selected entry's position within the section.
      if (this.minItem + this.visibleItems < this.maxItem + 1) {
         GameCore2.drawProgressBar(g, GameCore2.screenWidth - 11, this.contentTop, y - this.contentTop, this.maxItem - this.minItem + 1, this.firstItem + this.selectedItem - this.minItem);
      }

      ++this.animTick;
   }

   private void drawFrame(Graphics g) {
      g.setColor(10141126);
      g.drawRect(1, this.nameBackLeft.getHeight() + 1, GameCore2.screenWidth - 2, this.panelHeight - this.nameBackLeft.getHeight() - 1);
   }

   /**
    * Draws the visible card tabs from x = left, each slotWidth + 1 apart. The selected tab uses
    * GameCore2's corner image and colours, is one pixel taller and has its text one pixel lower.
    */
   private int drawSlots(Graphics g, int left, int top) {
      int slotX = left;

      for (int slot = 0; slot < this.visibleSlots; slot++) {
         if (slot != this.selectedSlot) {
            drawButton(g, this.cornerImage, 4210493, gradientColors, slotX, top + 1, this.slotWidth, rowPadding + 3);
            g.setColor(9540761);
            g.drawString(this.cardLabels[this.scrollOffset + slot], slotX + 6, top + 6, 20);
         } else {
            drawButton(g, GameCore2.cornerImage, 0, GameCore2.touchColors, slotX, top + 1, this.slotWidth, rowPadding + 4);
            g.setColor(16777215);
            g.drawString(this.cardLabels[this.scrollOffset + slot], slotX + 6, top + 7, 20);
         }

         slotX += this.slotWidth + 1;
      }

      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      // the scroll arrows move back and forth with the frame counter
      int wiggle = GameCore2.frameCounter & 3;
      if (this.scrollOffset > 0) {
         // Anchor 24 is TOP|RIGHT, so the left arrow ends just before the first tab.
         g.drawImage(GameCore2.cardArrayImage, left - wiggle, top + 10, 24);
      }

      if (this.scrollOffset + this.visibleSlots < this.cardLabels.length) {
         // Transform 2 mirrors the same arrow image so it points the other way, placed just after
         // the last tab.
         g.drawRegion(GameCore2.cardArrayImage, 0, 0, GameCore2.cardArrayImage.getWidth(), GameCore2.cardArrayImage.getHeight(), 2, slotX + wiggle, top + 10, 20);
      }

      g.setColor(2700610);
      g.drawLine(left, top + 1 + rowPadding + 4, slotX, top + 1 + rowPadding + 4);
      // Returns the tab height, but drawCard does not use it.
      return rowPadding + 3;
   }

   /**
    * Returns the first flat entry index of the section with this key, or -1 if the key is unknown.
    */
   private int sectionStart(String key) {
      int section;
      switch (section = this.sectionIndex(key)) {
         case -1:
            return -1;
         case 0:
            return 0;
         default:
            return this.sectionEnds[section - 1];
      }
   }

   /**
    * Returns the last flat entry index of the section. The key must exist.
    */
   private int sectionEnd(String key) {
      int section = this.sectionIndex(key);
      return this.sectionEnds[section] - 1;
   }

   /**
    * Linear search in which the first match wins, so duplicate keys resolve to the earliest
    * section.
    */
   private int sectionIndex(String key) {
      for (int section = 0; section < this.sectionKeys.length; section++) {
         if (this.sectionKeys[section].equals(key)) {
            return section;
         }
      }

      return -1;
   }

   // returns all left parts first, then all right parts; entries without the separator only get a right part
   private static String[] splitPair(String text, String delimiter, String separator) {
      // For example, "a:1", U+001D, "b" gives {"a", null, "1", "b"}. The left slot of an entry
      // without a separator stays null.
      String[] entries = Tokenizer.split(text, delimiter);
      int count = entries.length;
      String[] result = new String[count << 1];

      for (int entry = 0; entry < count; entry++) {
         int separatorIndex;
         switch (separatorIndex = entries[entry].indexOf(separator)) {
            case -1:
               result[count + entry] = entries[entry];
               break;
            default:
               result[entry] = entries[entry].substring(0, separatorIndex);
               result[count + entry] = entries[entry].substring(separatorIndex + separator.length());
         }
      }

      return result;
   }

   /**
    * Always returns null. Soft key hits act as key codes -6 and -7.
    */
   public final int[] handlePointer(int[] point) {
      if (point != null && !GameCore2.handleTouchKeys(this)) {
         if (GameCore2.isHitMenu(point)) {
            this.handleKey(-6);
         } else if (GameCore2.isHitBack(point)) {
            this.handleKey(-7);
         } else if (GameCore2.hitTest(point, 84, this.cardTop, (this.slotWidth + 1) * this.visibleSlots + 20, rowPadding + 4)) {
            if (point[0] < 94) {
               if (this.scrollOffset > 0) {
                  this.handleKey('4');
               }
            } else if (point[0] >= 94 + (this.slotWidth + 1) * this.visibleSlots) {
               if (this.scrollOffset + this.visibleSlots < this.cardLabels.length) {
                  this.handleKey('6');
               }
            } else {
               // For example, with slotWidth 48 a tap at x 150 gives (150-94)/49 = 1, the second
               // visible tab.
               this.selectedSlot = (point[0] - 94) / (this.slotWidth + 1);
               this.refreshView();
            }
         }
      }

      return null;
   }

   /**
    * value is "current/maximum"; any value containing 'N' draws nothing. A negative current is
    * drawn as 0.
    */
   private void drawStat(Graphics g, String value, int left, int top, int stat) {
      if (value.indexOf("N") == -1) {
         int slash = value.indexOf("/");
         int current = Integer.parseInt(value.substring(0, slash));
         int maximum = Integer.parseInt(value.substring(slash + 1));
         if (current < 0) {
            current = 0;
         }

         this.drawStatIcon(g, left, top, stat);
         top += 2;
         g.setColor(16777215);
         g.drawRect(left + 2 + 13, top, 42, 4);
         g.setColor(barColors[stat]);
         if (maximum == 0) {
            g.fillRect(left + 3 + 13, top + 1, 41, 3);
         } else {
            // The fill scales current into 40 pixels, plus one. For example, 30/60 gives 21
            // pixels; maximum 0 fills the whole 41.
            g.fillRect(left + 3 + 13, top + 1, current * 40 / maximum + 1, 3);
         }

         // The third stat shows only the current number when it has a maximum; the others print
         // the whole text, slash included.
         if (stat == 2 && maximum != 0) {
            this.drawDigits(g, left + 10 + 13 + 40, top, value.substring(0, slash), 0);
         } else {
            this.drawDigits(g, left + 10 + 13 + 40, top, value, 0);
         }

         g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      }
   }

   private void drawStatIcon(Graphics g, int x, int y, int col) {
      g.setClip(x, y, 13, 10);
      g.drawImage(this.cardImage, x - col * 13, y, 0);
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
   }

   /**
    * Each character takes a 7x9 cell from numberSprites, clipped so that only one cell shows. row
    * selects a 9-pixel sprite row.
    */
   private void drawDigits(Graphics g, int x, int y, String text, int row) {
      for (int index = 0; index < text.length(); index++) {
         char ch = text.charAt(index);
         g.setClip(x, y, 7, 9);
         if (ch >= 48 && ch <= 57) {
            // Digit d is the cell at x offset 7*d. '-' uses cell 10, '+' and ':' share cell 11,
            // '/' is drawn as a black diagonal line, and other characters leave a blank cell.
            g.drawImage(this.numberSprites, x - 7 * (ch - 48), y - 9 * row, 20);
         } else if (ch == 45) {
            g.drawImage(this.numberSprites, x - 70, y - 9 * row, 20);
         } else if (ch == 43) {
            g.drawImage(this.numberSprites, x - 77, y - 9 * row, 20);
         } else if (ch == 58) {
            g.drawImage(this.numberSprites, x - 77, y - 9 * row, 20);
         } else if (ch == 47) {
            g.setColor(0);
            g.drawLine(x, y + 9, x + 7, y);
         }

         x += 7;
      }

   }

   /**
    * Centres a bar made of the left edge image, repeated middle tiles and a mirrored right edge,
    * then writes the title in it. Returns the bar height plus 2.
    */
   private int drawHeader(Graphics g, int top) {
      int edgeWidth = this.nameBackLeft.getWidth();
      int tileWidth = this.nameBackRight.getWidth();
      int height = this.nameBackLeft.getHeight();
      g.setClip(0, top, GameCore2.screenWidth, height);
      // For example, width 240, edge 20 and tile 16: 200/16 gives 12 tiles, and (200-192)/2 starts
      // the bar at x 4.
      int tiles = (GameCore2.screenWidth - 2 * edgeWidth) / tileWidth;
      int startX = (GameCore2.screenWidth - 2 * edgeWidth - tiles * tileWidth) / 2;
      g.drawImage(this.nameBackLeft, startX, top, 0);
      int x = startX + edgeWidth;

      for (int tile = 0; tile < tiles; tile++) {
         g.drawImage(this.nameBackRight, x, top, 0);
         x += tileWidth;
      }

      g.drawRegion(this.nameBackLeft, 0, 0, this.nameBackLeft.getWidth(), height, 2, x, top, 0);
      g.setColor(16777215);
      g.drawString(this.title, GameCore2.screenWidth / 2, (this.nameBackLeft.getHeight() - GameCore2.fontHeight) / 2, 17);
      g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
      return height + 2;
   }

   /**
    * Fills the rectangle, draws one nested outline per border colour, each inset one more pixel,
    * then puts the corner image at the top-left and its mirror at the top-right.
    */
   private static void drawButton(Graphics g, Image corner, int fillColor, int[] borderColors, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);

      for (int border = 0; border < borderColors.length; border++) {
         g.setColor(borderColors[border]);
         g.drawRect(x + border, y + border, width - (border << 1) - 1, height);
      }

      g.drawImage(corner, x, y, 0);
      g.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, x + width, y, 24);
   }

   /**
    * Draws the text at all nine 1-pixel offsets in the outline colour, then once on top in the
    * text colour.
    */
   private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
      g.setColor(outlineColor);

      for (int dx = -1; dx <= 1; dx++) {
         for (int dy = -1; dy <= 1; dy++) {
            g.drawString(text, x + dx, y + dy, anchor);
         }
      }

      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Repeats the static initializer, so the shared sizes and colours can be reset, for example
    * after fontHeight changes.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("aj");
      // rowPitch and rowPadding both derive from the current font height, so row spacing follows
      // the font.
      rowPadding = GameCore2.fontHeight + 3;
      rowPitch = rowPadding;
      int[] frameColors = new int[]{263172, 8421504, 263172};
      barColors = new int[]{16711680, 3125742, 16760611};
      gradientColors = new int[]{12242898, 5594986, 11121074, 5594986};
   }

   public static void staticSuperCleaningRoutine() {}

   static {
      MultiME.classLoaded("aj");
      rowPadding = GameCore2.fontHeight + 3;
      rowPitch = rowPadding;
      int[] frameColors = new int[]{263172, 8421504, 263172};
      barColors = new int[]{16711680, 3125742, 16760611};
      gradientColors = new int[]{12242898, 5594986, 11121074, 5594986};
   }
}
