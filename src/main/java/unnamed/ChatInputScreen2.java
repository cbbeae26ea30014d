/*
 * Collects chat or command text from the player on an LCDUI form or text box built from a spec
 * string, then sends it through GameCore behind a prefix. show parses the spec, installs the input
 * screen and registers this object as its listener; commandAction later cleans and joins the
 * fields, attaches any pending goods tag, and either sends the message or queues an insert menu.
 * The canvas itself is an icon picker: paint draws a 3x3 page of icons, and key or pointer input
 * appends the chosen "{name}" tag to the first field before returning to the input screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class ChatInputScreen2 extends Canvas implements CommandListener, PublicKeys {
   public TextField[] fields;
   public String prefix;
   public boolean multiLine;
   /**
    * The three goods statics are shared by every instance and are cleared together once a sent
    * message uses them.
    */
   public static String goodsExtra;
   public static String goodsLabel;
   public static String goodsId;
   public Displayable inputScreen;
   /**
    * Either 0 or 1; it picks which block of nine nameList entries the picker shows.
    */
   public int pageIndex;
   public boolean allowGoods;
   public boolean emojiMode;
   /**
    * Kept so a rejected numeric entry can rebuild the same screen.
    */
   public String spec;
   public boolean numericOnly = false;

   public ChatInputScreen2() {
      this.prefix = "";
      GameCore.dragPos = null;
   }

   // Builds the input screen from a spec: a header of "(...)" options up to '>' followed by the field labels.
   public final void show(String spec) {
      this.spec = spec;
      // The character at index 6 is the field count, so the spec must be at least 7 characters
      // long; a digit there moves option parsing to index 7, otherwise one field is assumed and
      // parsing starts at 6.
      int pos = 7;
      int headerEnd = spec.indexOf(62);
      char countChar;
      char fieldCount;
      if ((countChar = spec.charAt(6)) > '0' && countChar < '9') {
         fieldCount = (char)(countChar - 48);
      } else {
         fieldCount = 1;
         pos = 6;
      }

      this.fields = new TextField[fieldCount];

      for(int i = 0; i < this.fields.length; ++i) {
         this.fields[i] = new TextField("", "", 500, 0);
      }

      String title = "";
      String footer = null;
      this.numericOnly = false;
      boolean phone = false;
      int maxSize = 32;

      // Each pass handles one "(...)" option and jumps just past its ')'; scanning stops at the
      // '>' ending the header.
      for(; pos >= 0 && pos < headerEnd; pos = spec.indexOf(41, pos) + 1) {
         if (spec.startsWith("(x:", pos)) {
            this.prefix = spec.substring(pos + 3, spec.indexOf(41, pos));
         } else if (spec.startsWith("(t:", pos)) {
            title = spec.substring(pos + 3, spec.indexOf(41, pos));
         } else if (spec.startsWith("(@)", pos)) {
            this.allowGoods = true;
         } else if (spec.startsWith("(%)", pos)) {
            this.emojiMode = true;
         } else if (spec.startsWith("(num", pos)) {
            this.fields[fieldIndex(spec, pos)].setConstraints(2);
            this.numericOnly = true;
         } else if (spec.startsWith("(phone", pos)) {
            this.fields[fieldIndex(spec, pos)].setConstraints(3);
            phone = true;
         } else if (spec.startsWith("(box)", pos)) {
            this.multiLine = true;
         } else if (spec.startsWith("(", pos)) {
            int sizeEnd;
            if ((sizeEnd = spec.indexOf(45, pos)) < 0 || sizeEnd > spec.indexOf(41, pos)) {
               sizeEnd = spec.indexOf(41, pos);
            }

            int size = Integer.parseInt(spec.substring(pos + 1, sizeEnd));
            this.fields[fieldIndex(spec, pos)].setMaxSize(size);
            // The last size seen also sizes the multi-line TextBox.
            maxSize = size;
         }
      }

      if (!this.multiLine) {
         int footerStart;
         if ((footerStart = spec.indexOf(31, headerEnd)) > 0) {
            footer = spec.substring(footerStart + 1);
            spec = spec.substring(0, footerStart);
         }

         StringUtil.initTokenizer(spec, headerEnd + 1, "\u001e");
         int fieldPos = 0;
         String token;

         while((token = StringUtil.nextToken()) != null) {
            int split;
            if ((split = token.indexOf(29)) > 0) {
               this.fields[fieldPos].setLabel(token.substring(0, split));
               int constraints = this.fields[fieldPos].getConstraints();
               // Constraints are cleared while the preset text is set, because setString rejects
               // text that breaks a numeric or phone constraint; the saved constraints are then
               // restored.
               this.fields[fieldPos].setConstraints(0);
               this.fields[fieldPos].setString(token.substring(split + 1));
               this.fields[fieldPos].setConstraints(constraints);
            } else {
               this.fields[fieldPos].setLabel(token);
            }

            ++fieldPos;
            if (fieldPos == this.fields.length) {
               break;
            }
         }

         Form form = new Form(title);

         for(int i = 0; i < this.fields.length; ++i) {
            form.append(this.fields[i]);
         }

         if (footer != null) {
            form.append(footer);
         }

         this.inputScreen = form;
      } else {
         TextBox box = new TextBox(title, "", maxSize, 0);
         if (phone) {
            box.setConstraints(3);
         } else if (this.numericOnly) {
            box.setConstraints(2);
         }

         String body;
         int split;
         if ((split = (body = spec.substring(headerEnd + 1)).indexOf(29)) > 0) {
            box.setTitle(body.substring(0, split));
            box.setString(body.substring(split + 1));
         } else {
            box.setTitle(body);
         }

         this.inputScreen = box;
      }

      this.inputScreen.addCommand(new Command("确定", 4, 1));
      // An OK-type command is always added; the BACK-type slot becomes the insert command when
      // goods or emoji insertion is allowed.
      if (this.allowGoods || this.emojiMode) {
         this.inputScreen.addCommand(new Command("插入", 2, 2));
      } else {
         this.inputScreen.addCommand(new Command("返回", 2, 2));
      }

      this.inputScreen.setCommandListener(this);
      GameCore.setDisplayable(this.inputScreen);
   }

   // Reads the field index from an option ending in "-N)", otherwise 0.
   private static int fieldIndex(String spec, int pos) {
      // last points at the character before ')', so "-N)" yields digit N as the index.
      int last = spec.indexOf(41, pos) - 1;
      char digit;
      if ((digit = spec.charAt(last)) >= '0' && digit <= '9' && spec.charAt(last - 1) == '-') {
         return spec.charAt(last) - 48;
      }
      return 0;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Only events from the current input screen are handled, and only when MultiME has not
      // already consumed them.
      if (!MultiME.previewCommandAction(this, command, displayable) && displayable == this.inputScreen) {
         String text;
         if (this.multiLine) {
            TextBox box;
            text = sanitize((box = (TextBox)this.inputScreen).getString());
         } else {
            text = sanitize(this.fields[0].getString());

            for(int i = 1; i < this.fields.length; ++i) {
               text = text + "\u001e" + sanitize(this.fields[i].getString());
            }
         }

         if ("确定".equals(command.getLabel())) {
            GameCore.setDisplayable(GameCore.instance);
            // An empty reply to a "chatfb" prompt sends nothing.
            if ("".equals(text) && this.prefix.startsWith("chatfb")) {
               return;
            }

            if (this.numericOnly && text.length() > 0 && (text.charAt(0) < '0' || text.charAt(0) > '9')) {
               // Input starting with a non-digit under a numeric option rebuilds the screen from
               // the spec, discarding what was typed.
               this.show(this.spec);
               return;
            }

            String message = this.prefix + text;
            if ("".equals(message)) {
               GameCore.sendCommand("?");
               return;
            }

            // The goods tag is attached only when the message still contains the inserted goods
            // label, so deleting that label from the text drops the attachment.
            if (goodsLabel != null && message.indexOf(goodsLabel) != -1) {
               message = message + "{goods}" + goodsId + "|" + goodsExtra;
               goodsLabel = null;
               goodsId = null;
               goodsExtra = null;
            }

            GameCore.scene = null;
            GameCore.sendCommand(message);
            return;
         }

         if ("插入".equals(command.getLabel())) {
            GameCore.setDisplayable(GameCore.instance);
            if (this.emojiMode) {
               if (goodsLabel != null && text.indexOf(goodsLabel) != -1) {
                  // Both branches queue the same emoji-only menu for the game loop to show.
                  GameCore.pendingMessages.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                  return;
               }

               GameCore.pendingMessages.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
               return;
            }

            if (this.allowGoods) {
               // When a goods label is already in the text, each menu entry is sent with
               // "hasgoods" instead of its own category.
               if (goodsLabel != null && text.indexOf(goodsLabel) != -1) {
                  GameCore.pendingMessages.addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                  return;
               }

               GameCore.pendingMessages.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
               return;
            }
         } else if ("返回".equals(command.getLabel())) {
            GameCore.setDisplayable(GameCore.instance);
            GameCore.scene = null;
            GameCore.sendCommand(this.prefix + "\u001d" + "back");
         }
      }
   }

   // Strips control characters and unbalanced braces; unknown "{name}" tags become "{:-D}".
   private static String sanitize(String text) {
      StringBuffer buffer = new StringBuffer(text);
      Vector openBraces = new Vector();

      for(int i = 0; i < buffer.length(); ++i) {
         // Characters below space, including newline and carriage return, are deleted, and i steps
         // back so the shifted character is checked.
         if (buffer.charAt(i) != '\n' && buffer.charAt(i) != '\r' && buffer.charAt(i) >= ' ') {
            if (buffer.charAt(i) == '{') {
               // Positions of open braces are stacked so each '}' pairs with the nearest unmatched
               // '{'.
               openBraces.addElement(new Integer(i));
            } else if (buffer.charAt(i) == '}') {
               if (openBraces.size() != 0) {
                  int start = (Integer)openBraces.lastElement();
                  openBraces.removeElementAt(openBraces.size() - 1);
                  String name = buffer.toString().substring(start + 1, i);
                  boolean known = false;

                  for(int k = 0; k < GameCore.nameList.length; ++k) {
                     if (name.equals(GameCore.nameList[k])) {
                        known = true;
                        break;
                     }
                  }

                  if (!known) {
                     // An unknown tag is replaced by the five-character "{:-D}"; i is set to its
                     // last index so the loop resumes just after it.
                     buffer.delete(start, i + 1);
                     buffer.insert(start, "{:-D}");
                     i = start + 4;
                  }
                  continue;
               }

               // A '}' with no matching '{' is dropped.
               buffer.deleteCharAt(i);
               --i;
            }
         } else {
            buffer.deleteCharAt(i);
            --i;
         }
      }

      // Unclosed '{' are removed from the highest position down, so deleting one never shifts the
      // positions still stacked.
      while(openBraces.size() > 0) {
         buffer.deleteCharAt((Integer)openBraces.lastElement());
         openBraces.removeElementAt(openBraces.size() - 1);
      }

      return buffer.toString();
   }

   public final void paint(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setFont(GameCore.font);
      int titleWidth;
      // The frame is at least 100 pixels wide, widened to fit the title on screens at least 208
      // wide.
      int boxWidth = (titleWidth = GameCore.font.stringWidth("按数字键选择")) > 100 ? titleWidth : 100;
      g.setClip(0, 0, width, height);
      g.setColor(16777215);
      g.fillRect(0, 0, width, height);
      int boxHeight;
      // Rows share the box height minus the title bar and padding; with height 208 and fontHeight
      // 16, each row is (100-16-8)/3 = 25 pixels.
      int rowHeight = ((boxHeight = 100 > height ? height : 100) - GameCore.fontHeight - 8) / 3;
      int left = (width - 100) / 2;
      int top = (height - boxHeight) / 2;
      if (GameCore.screenWidth >= 208) {
         g.setColor(16777215);
         g.fillRect((width - boxWidth) / 2, top, boxWidth, boxHeight);
         g.setColor(0);
         g.drawRect((width - boxWidth) / 2, top, boxWidth - 1, boxHeight - 1);
         g.fillRect((width - boxWidth) / 2 + 2, top + 2, boxWidth - 4, GameCore.fontHeight);
      } else {
         g.setColor(16777215);
         g.fillRect(left, top, 100, boxHeight);
         g.setColor(0);
         g.drawRect(left, top, 99, boxHeight - 1);
         g.fillRect(left + 2, top + 2, 96, GameCore.fontHeight);
      }

      g.setColor(16777215);
      g.drawString("按数字键选择", width / 2, top + 2, 17);
      g.setColor(0);
      int y = top + 4 + GameCore.fontHeight;

      for(int row = 0; row < 3; ++row) {
         int x = left + 2;

         for(int col = 0; col < 3; ++col) {
            // Each cell is 33 pixels wide: 10 for the digit label and 23 for the icon, clipped to
            // the row height.
            g.setClip(x, y, 33, rowHeight);
            g.drawString(String.valueOf(row * 3 + col + 1), x, y, 20);
            x += 10;
            // Icon index is pageIndex*9 + row*3 + col, so page 1 shows entries 9 to 17.
            GameCore.instance.drawIcon(g, x, y, this.pageIndex * 9 + row * 3 + col);
            x += 23;
         }

         y += rowHeight;
      }

      GameCore.instance.drawSign(g, left + 2, top + boxHeight - 11, 0);
      GameCore.instance.drawSign(g, left + 87, top + boxHeight - 11, 1);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("lz");
   }

   public void keyPressed(int keyCode) {
      MultiME.globalKeyPressed(this, keyCode);
   }

   public void __keyPressed(int keyCode) {
      if (keyCode >= 49 && keyCode <= 57) {
         String text;
         // Keys '1' to '9' map to the same cell numbers drawn by paint; the tag is appended only
         // if the result fits the field's max size.
         if ((text = this.fields[0].getString() + "{" + GameCore.nameList[keyCode - 49 + this.pageIndex * 9] + "}").length() <= this.fields[0].getMaxSize()) {
            this.fields[0].setString(text);
         }

         GameCore.setDisplayable(this.inputScreen);
      } else {
         if (keyCode == -6 || keyCode == -7) {
            GameCore.setDisplayable(this.inputScreen);
            return;
         }

         if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
            // Flips between the two pages and redraws.
            this.pageIndex = 1 - this.pageIndex;
            this.repaint();
         }
      }

   }

   public void __keyReleased(int keyCode) {
   }

   public void keyRepeated(int keyCode) {
      MultiME.globalKeyRepeated(this, keyCode);
   }

   public void __keyRepeated(int keyCode) {
   }

   public void keyReleased(int keyCode) {
      MultiME.globalKeyReleased(this, keyCode);
   }

   public final void pointerPressed(int x, int y) {
      int boxHeight = 100 > this.getHeight() ? this.getHeight() : 100;
      int left = (this.getWidth() - 100) / 2;
      int top = (this.getHeight() - boxHeight) / 2;
      int[] point = new int[]{x, y};
      // Two 30x10 zones at the bottom corners of the box flip the page instead of picking an icon.
      if (!GameCore.hitTest(point, left, top + 90, 30, 10) && !GameCore.hitTest(point, left + 70, top + 90, 30, 10)) {
         int rowHeight = (boxHeight - GameCore.fontHeight - 8) / 3;
         int gridTop = top + 4 + GameCore.fontHeight;
         if (x >= left + 2 && x < left + 2 + 99 && y >= gridTop && y < gridTop + rowHeight * 3) {
            String text;
            // Column is (x-left-2)/33 and row is (y-gridTop)/rowHeight; with rowHeight 25, a tap
            // at left+40, gridTop+30 picks cell 4 of the current page.
            if ((text = this.fields[0].getString() + "{" + GameCore.nameList[(x - left - 2) / 33 + (y - gridTop) / rowHeight * 3 + this.pageIndex * 9] + "}").length() <= this.fields[0].getMaxSize()) {
               this.fields[0].setString(text);
            }

            GameCore.setDisplayable(this.inputScreen);
         } else {
            // Taps in the bottom-left or bottom-right 50-pixel corners of the screen return to the
            // input screen without inserting.
            if (GameCore.hitTest(point, 0, GameCore.screenHeight - 20, 50, GameCore.screenHeight) || GameCore.hitTest(point, GameCore.screenWidth - 50, GameCore.screenHeight - 20, 50, GameCore.screenHeight)) {
               GameCore.setDisplayable(this.inputScreen);
            }

         }
      } else {
         this.pageIndex = 1 - this.pageIndex;
         this.repaint();
      }
   }

   public static void staticSuperCleaningRoutine() {
      // Drops any pending goods attachment shared across instances.
      goodsExtra = null;
      goodsLabel = null;
      goodsId = null;
   }

   static {
      staticClinitSuperClone();
   }
}
