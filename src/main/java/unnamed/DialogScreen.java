/*
 * Shows a form built from a markup string, lets the user edit its bracketed fields in a TextBox,
 * and sends the result through MainCanvas.sendMessage. parseText must run first. It reads header
 * options, then wraps plain text pieces (MenuItem) and fields (TextBlock) into TextRow rows no
 * wider than the screen. paint draws the visible rows, or a three-by-three emoji picker while
 * emojiMode is set. passThrough moves a numbered cursor across fields, opens the editor, submits
 * or cancels, and commandAction writes edited text back. The cursor, the scroll offset and the
 * content height are shared by paint, passThrough and scrollToCursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class DialogScreen implements ListRenderer, CommandListener {
   private FakeDisplay display;
   /**
    * Rows built by parseText; null before it runs.
    */
   private TextRow[] lines;
   private TextBox inputBox;
   private String title;
   private String[] options;
   /**
    * Vertical offset added to every row's y; it is only ever zero or negative after scrolling
    * down.
    */
   private int scrollY;
   /**
    * Bottom edge of the last row in screen coordinates, recomputed by each paint, so it exceeds
    * the visible area while content remains below.
    */
   private int contentHeight;
   private boolean showLine;
   /**
    * Character carried between MenuItem.init calls so each text piece continues from the one
    * before; refreshed from MenuItem.lastChar.
    */
   private char prevChar;
   /**
    * Completed rows during parsing; set to null once copied into lines.
    */
   private Vector pending;
   private TextRow currentLine;
   /**
    * Group number of the selected field, kept between 1 and itemCount by passThrough.
    */
   private int cursor;
   private TextBlock editItem;
   /**
    * Row index of editItem, set by findItem so commandAction can grow that row.
    */
   private int editIndex;
   /**
    * Set when the cursor moves; paint then calls scrollToCursor once per frame until the cursor's
    * row is in view.
    */
   private boolean scrollNeeded;
   /**
    * Number of fields parsed; each field takes the next value as its group number.
    */
   private int itemCount;
   private boolean emojiMode;
   /**
    * Either 0 or 1, flipped by left/right, choosing which set of nine icons the picker shows.
    */
   private int emojiPage;
   private static String numberHint = "按数字键选择";
   private static String pageHint = "左右键翻页";

   public DialogScreen(FakeDisplay disp) {
      this.display = disp;
      this.prevChar = '9';
      this.pending = new Vector();
      this.cursor = 1;
   }

   // Header options in parentheses come before '>'; bracketed parts of the body are input fields
   public final void parseText(String text) {
      int tagEnd = text.indexOf('>');

      int bracketEnd;
      int itemStart;
      // Header options are scanned from index 5 up to '>', each pass jumping past the next ')'
      // (char 41). For "xxxxx(x:Hi)(line)>" the title becomes "Hi", the next pass at 11 sets
      // showLine, and the pass at 17 stops at '>'.
      for(bracketEnd = 5; bracketEnd >= 0 && bracketEnd < tagEnd; bracketEnd = text.indexOf(41, bracketEnd) + 1) {
         if (text.startsWith("(x:", bracketEnd)) {
            this.title = text.substring(bracketEnd + 3, text.indexOf(41, bracketEnd));
         } else if (text.startsWith("(c:", bracketEnd)) {
            this.options = OptionParser.parseOptions(text.substring(bracketEnd + 3, text.indexOf(41, bracketEnd)));
         } else if (text.startsWith("(line", bracketEnd)) {
            this.showLine = true;
         }
      }

      // Without a (c:...) option a default pair is parsed; paint takes entries 1 and 3 as soft key
      // labels.
      if (this.options == null) {
         this.options = OptionParser.parseOptions("[]{ok}确定|[]{del}返回");
      }

      // Without a '>', tagEnd is -1, so the header loop never runs and the body starts at index 0.
      int start = tagEnd + 1;

      while(true) {
         itemStart = text.indexOf('[', start);
         bracketEnd = text.indexOf(']', itemStart + 1);
         // No further complete [..] field: the rest is plain text, the last row is flushed and the
         // rows are frozen into the array.
         if (itemStart < 0 || bracketEnd <= itemStart) {
            this.addText(text.substring(start));
            if (this.currentLine != null) {
               this.pending.addElement(this.currentLine);
               this.currentLine = null;
            }

            this.lines = new TextRow[this.pending.size()];
            this.pending.copyInto(this.lines);
            this.pending = null;
            this.currentLine = null;
            return;
         }

         if (itemStart > 0) {
            this.addText(text.substring(start, itemStart));
            if (text.charAt(itemStart - 1) == '\u001a' && this.currentLine != null) {
               this.pending.addElement(this.currentLine);
               this.currentLine = null;
            }
         }

         // Fields are numbered in order from 1; the cursor and findItem match on this number.
         TextBlock item = new TextBlock();
         ++this.itemCount;
         item.parse(text, itemStart, bracketEnd, this.itemCount);
         this.addPiece(item);
         if (bracketEnd < text.length() - 3 && text.charAt(bracketEnd + 1) == '\u001a' && this.currentLine != null) {
            this.pending.addElement(this.currentLine);
            this.currentLine = null;
            ++bracketEnd;
         }

         start = bracketEnd + 1;
      }
   }

   public final void paint(Graphics g) {
      // The background fills the whole screen before either the picker or the form is drawn.
      MainCanvas.instance.drawButton(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int y;
      int i;
      if (this.emojiMode) {
         y = 0;
         // The picker is a 100x100 box centred on screen; each of three rows gets a third of the
         // space left between the two hint bars, e.g. fontHeight 16 gives (100-32)/3 = 22.
         int btnHeight = (100 - 2 * MainCanvas.fontHeight) / 3;
         int bx = (MainCanvas.screenWidth - 100) / 2;
         int by = (MainCanvas.screenHeight - 100) / 2;
         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         g.setColor(16777215);
         g.fillRect(bx, by, 100, 100);
         g.setColor(0);
         g.drawRect(bx, by, 99, 99);
         g.fillRect(bx + 2, by + 2, 96, MainCanvas.fontHeight);
         g.setColor(16777215);
         g.drawString(numberHint, MainCanvas.screenWidth / 2, by + 2, 17);
         g.setColor(0);
         g.fillRect(bx + 2, by + (100 - MainCanvas.fontHeight), 96, MainCanvas.fontHeight);
         g.setColor(16777215);
         g.drawString(pageHint, MainCanvas.screenWidth / 2 - 6, by + (100 - MainCanvas.fontHeight), 17);
         i = by + 4 + MainCanvas.fontHeight;
         g.setColor(0);

         // Each cell is 33 px wide: the digit, then the icon 10 px further right. The icon index
         // is (2+emojiPage)*9 + row*3 + col, so page 0 shows 18 to 26 and page 1 shows 27 to 35.
         for(int row = 0; row < 3; ++row) {
            int x = bx + 2;

            for(int col = 0; col < 3; ++col) {
               g.setClip(x, i, 33, btnHeight);
               g.drawString(String.valueOf(row * 3 + col + 1), x, i, 20);
               x += 10;
               MainCanvas.instance.drawIcon(g, x, i, (2 + this.emojiPage) * 9 + row * 3 + col);
               x += 23;
            }

            i += btnHeight;
         }

         MainCanvas.instance.drawSignal(g, bx + 2, by + 100 - 11, 0);
         MainCanvas.instance.drawSignal(g, bx + 87, by + 100 - 11, 1);
      } else {
         if (this.lines != null) {
            y = this.scrollY;

            for(i = 0; i < this.lines.length; ++i) {
               // Rows wholly above the top or below screenHeight-22 are skipped, yet their heights
               // still advance y.
               if (y + this.lines[i].height > 0 && y < MainCanvas.screenHeight - 22) {
                  this.lines[i].paint(g, 0, y, this.cursor, this.showLine);
               }

               y += this.lines[i].height;
            }

            this.contentHeight = y;
         }

         if (this.scrollNeeded) {
            this.scrollToCursor();
         }

         // Both indicators bob with tick%6; the up one appears once scrolled, the down one while
         // content reaches past the bottom limit.
         if (this.scrollY < 0) {
            MainCanvas.instance.drawSignal(g, MainCanvas.screenWidth - 20, MainCanvas.tick % 6, 2);
         }

         if (this.contentHeight > MainCanvas.screenHeight - 22) {
            MainCanvas.instance.drawSignal(g, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 22 - 20 + MainCanvas.tick % 6, 3);
         }

         if (this.options != null) {
            MainCanvas.instance.drawSoftKeys(g, this.options[1], this.options[3], false);
         }
      }

   }

   public final int passThrough(int action) {
      // -1000 is returned unchanged; every other action is consumed and answered with -1000.
      if (action == -1000) {
         return action;
      } else {
         int key = MainCanvas.instance.getGameAction(action);
         if (this.emojiMode) {
            // Digit key codes append "{name}" from menuNames at (digit-1)+page*9, e.g. '3' on page
            // 1 gives index 11, only if the result fits the box's maximum size.
            if (action >= '1' && action <= '9') {
               String str = this.inputBox.getString() + "{" + MainCanvas.menuNames[action - 49 + this.emojiPage * 9] + "}";
               if (str.length() <= this.inputBox.getMaxSize()) {
                  this.inputBox.setString(str);
               }

               this.display.setCurrent(this.inputBox);
            } else if (action == -6 || action == -7) {
               this.display.setCurrent(this.inputBox);
            } else if (key == 2 || key == 5) {
               this.emojiPage = 1 - this.emojiPage;
            }
         } else if (key == 1) {
            if (this.scrollY < 0) {
               this.scrollY += 16;
            }

            if (this.cursor > 1) {
               --this.cursor;
               this.scrollNeeded = true;
            }
         } else if (key == 6) {
            if (this.contentHeight > MainCanvas.screenHeight - 22) {
               this.scrollY -= 16;
            }

            if (this.cursor < this.itemCount) {
               ++this.cursor;
               this.scrollNeeded = true;
            }
         } else if (action == -6) {
            // Key -6 submits the title followed by every row's toString, in order.
            StringBuffer buf = new StringBuffer();
            if (this.title != null) {
               buf.append(this.title);
            }

            int i;
            for(i = 0; i < this.lines.length; ++i) {
               buf.append(this.lines[i].toString());
            }

            MainCanvas.sendMessage(buf.toString());
         } else if (action == -7) {
            MainCanvas.sendMessage(this.title + "cancel");
         } else {
            // Any other key edits the field under the cursor: fontSize caps the length, style
            // gives the TextBox constraints, and shadow adds the "表情" command. No field with that
            // number means nothing happens.
            this.editItem = this.findItem(this.cursor);
            if (this.editItem != null) {
               String hint = "输入最多" + this.editItem.fontSize + "字";
               this.inputBox = new TextBox(hint, this.editItem.text, this.editItem.fontSize, this.editItem.style);
               Command textCommand1 = new Command("确定", 1, 1);
               Command textCommand2 = new Command("返回", 2, 1);
               this.inputBox.addCommand(textCommand1);
               this.inputBox.addCommand(textCommand2);
               if (this.editItem.shadow) {
                  Command textCommand3 = new Command("表情", 1, 1);
                  this.inputBox.addCommand(textCommand3);
               }

               this.inputBox.setCommandListener(this);
               this.display.setCurrent(this.inputBox);
            }
         }

         return -1000;
      }
   }

   /**
    * Adds row counts until reaching the cursor; maxHeight is that row's top on screen and
    * minHeight its bottom. Each call moves 16 px toward the row. If no row is found both stay 0
    * and the flag clears.
    */
   private void scrollToCursor() {
      int maxHeight = 0;
      int minHeight = 0;
      int heightSum = 0;
      int count = 0;

      int i;
      for(i = 0; i < this.lines.length; ++i) {
         if (count + this.lines[i].count >= this.cursor) {
            maxHeight = this.scrollY + heightSum;
            minHeight = this.scrollY + heightSum + this.lines[i].height;
            break;
         }

         heightSum += this.lines[i].height;
         count += this.lines[i].count;
      }

      if (maxHeight >= 0 && minHeight < MainCanvas.screenHeight - 22) {
         this.scrollNeeded = false;
      } else if (maxHeight < 0) {
         this.scrollY += 16;
      } else if (minHeight > MainCanvas.screenHeight - 22) {
         this.scrollY -= 16;
      }

      if (maxHeight >= 0 && minHeight <= MainCanvas.screenHeight - 22) {
         this.scrollNeeded = false;
      }

   }

   /**
    * Linear search for the TextBlock whose group equals cursor, recording its row in editIndex.
    */
   private TextBlock findItem(int cursor) {
      for(int i = 0; i < this.lines.length; ++i) {
         for(int j = 0; j < this.lines[i].items.length; ++j) {
            if (this.lines[i].items[j] instanceof TextBlock) {
               TextBlock item;
               if ((item = (TextBlock)this.lines[i].items[j]).group == cursor) {
                  this.editIndex = i;
                  return item;
               }
            }
         }
      }

      return null;
   }

   private void addText(String text) {
      int i = 0;
      // Each pass cuts one MenuItem sized to the width left in the row; init returns the next
      // index.
      while (i < text.length()) {
         MenuItem item = new MenuItem();
         int w = this.currentLine == null ? 0 : this.currentLine.width;
         // With less than half of titleWidth left, the row is closed and the loop retries without
         // advancing i.
         if (MainCanvas.screenWidth - w < MainCanvas.titleWidth / 2 && this.currentLine != null) {
            this.pending.addElement(this.currentLine);
            this.currentLine = null;
            continue;
         }

         i = item.init(text, i, MainCanvas.screenWidth - w, this.prevChar, this.prevChar);
         this.prevChar = MenuItem.lastChar;
         this.addPiece(item);
         if (i < text.length() - 1 && i > 0 && text.charAt(i - 1) == '\u001a') {
            this.pending.addElement(this.currentLine);
            this.currentLine = null;
         }
      }

   }

   /**
    * A piece that would push the row past screen width closes the row and recurses once into the
    * empty-row branch, so a piece wider than the screen still gets a row of its own.
    */
   private void addPiece(Object piece) {
      if (this.currentLine == null) {
         this.currentLine = new TextRow();
         if (piece instanceof TextBlock) {
            this.currentLine.add((TextBlock)piece);
         } else {
            this.currentLine.add((MenuItem)piece);
         }
      } else {
         int w;
         if (piece instanceof TextBlock) {
            TextBlock item = (TextBlock)piece;
            w = this.currentLine.width + item.width;
            if (w > MainCanvas.screenWidth) {
               this.pending.addElement(this.currentLine);
               this.currentLine = null;
               this.addPiece(piece);
            } else {
               this.currentLine.add(item);
            }
         } else {
            MenuItem mitem = (MenuItem)piece;
            w = this.currentLine.width + mitem.width;
            if (w > MainCanvas.screenWidth) {
               this.pending.addElement(this.currentLine);
               this.currentLine = null;
               this.addPiece(piece);
            } else {
               this.currentLine.add(mitem);
            }
         }
      }

   }

   public final byte validate(Vector args) {
      return 0;
   }

   public final void commandAction(Command cmd, Displayable disp) {
      // MultiME.previewCommandAction gets first chance; when it returns true nothing else runs.
      // Labels are matched by text, so they must equal those set in passThrough.
      if (!MultiME.previewCommandAction(this, cmd, disp)) {
         if (disp == this.inputBox) {
            if (cmd.getLabel().equals("确定")) {
               this.editItem.setText(this.inputBox.getString());
               // Row height grows to fit the edited field and never shrinks.
               if (this.lines[this.editIndex].height < this.editItem.height) {
                  this.lines[this.editIndex].height = this.editItem.height;
               }

               this.inputBox = null;
               this.emojiMode = false;
               this.display.setCurrent(MainCanvas.instance);
            } else if (cmd.getLabel().equals("返回")) {
               this.inputBox = null;
               this.emojiMode = false;
               this.display.setCurrent(MainCanvas.instance);
            } else if (cmd.getLabel().equals("表情")) {
               // The TextBox is kept so the digit handler in passThrough can append to it and
               // return to it.
               this.emojiMode = true;
               this.display.setCurrent(MainCanvas.instance);
            }
         }

      }
   }

   public final int[] getDefaultIds(int[] ids) {
      return null;
   }

   /**
    * Repeats the static initializer: reports the class as loaded and reassigns both hints.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("eg");
      numberHint = "按数字键选择";
      pageHint = "左右键翻页";
   }

   /**
    * Releases both hint strings; staticClinitSuperClone sets them again.
    */
   public static void staticSuperCleaningRoutine() {
      numberHint = null;
      pageHint = null;
   }

   static {
      MultiME.classLoaded("eg");
      numberHint = "按数字键选择";
      pageHint = "左右键翻页";
   }
}
