/*
 * Turns a text spec into a grid of MenuItem2 cells, fits the column widths to the screen, moves a
 * flat selection index on key presses and taps, and draws the grid with a focus bar, lines and
 * scroll icons. parse must run first, because it sizes cells and colWidths, which lookup, remap
 * and draw all index. selected holds row * cols + col, and originX/originY are a scroll offset
 * that draw updates through scroll on every frame. draw also sets headerHeight, which remap reads.
 * Choosing a cell sends prefix plus the cell's bracketed label through GameCanvas2.sendCommand and
 * removes this menu from touchController.menuStack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ListMenu implements ItemRenderer {
   private int rows;
   private int cols;
   /**
    * Indexed [row][col]. An entry stays null where the spec gives no text for that cell.
    */
   private MenuItem2[][] cells;
   private int[] colWidths;
   /**
    * Starts as 'l' (108). Only 'r' and 'c' change where cells are placed.
    */
   private char align;
   private int rowHeight;
   /**
    * When set, confirming sends the first labelled cell of the selected row, and the focus bar
    * covers the whole row.
    */
   private boolean rowMode;
   private boolean showLines;
   private MenuItem2 header;
   private int originX;
   private int originY;
   /**
    * draw passes entries 1 and 3 to drawSoftKeys.
    */
   public String[] buttonLabels;
   private String prefix;
   /**
    * Flat index, row = selected / cols and col = selected % cols.
    */
   private int selected;
   /**
    * The value -1 makes draw paint the tiled backdrop first.
    */
   private int background;
   private int totalWidth;
   private boolean noFocus;
   private boolean skipFirst;
   /**
    * Rewritten by draw on every frame and read by remap, so tap hit tests match the last drawn
    * frame.
    */
   public int headerHeight;

   public ListMenu() {
      this.prefix = "";
      this.background = -1;
      // parse only raises this, to the height of the tallest cell.
      this.rowHeight = GameCanvas2.fontHeight;
      this.align = 108;
      this.noFocus = false;
      this.skipFirst = false;
      this.showLines = true;
   }

   /**
    * Returns false, and lays nothing out, unless a (cells:R*C) option set nonzero rows and cols.
    */
   public final boolean parse(String spec) {
      int headerEnd = spec.indexOf(62);

      // Options run from index 6 up to the first '>'. Each pass jumps past the next ')', and when
      // none is left indexOf gives -1, pos becomes 0 and the loop stops.
      for(int pos = 6; pos > 0 && pos < headerEnd; pos = spec.indexOf(")", pos) + 1) {
         String option;
         int separator;
         if (spec.startsWith("(c:", pos)) {
            option = spec.substring(pos + 3, spec.indexOf(')', pos));
            // The value is split at the first '|' into the two strings that ButtonLabels.parse
            // takes.
            separator = option.indexOf(124);
            this.buttonLabels = ButtonLabels.parse(option.substring(0, separator), option.substring(separator + 1));
         } else if (spec.startsWith("(cells:", pos)) {
            option = spec.substring(pos + 7, spec.indexOf(")", pos));
            // For example "(cells:3*2)" gives 3 rows and 2 columns, and each column starts two
            // chineseWidth units wide.
            separator = option.indexOf(42);
            this.rows = Integer.parseInt(option.substring(0, separator));
            this.cols = Integer.parseInt(option.substring(separator + 1));
            this.cells = new MenuItem2[this.rows][this.cols];
            this.colWidths = new int[this.cols];

            for(int col = 0; col < this.colWidths.length; ++col) {
               this.colWidths[col] = GameCanvas2.chineseWidth * 2;
            }
         } else if (spec.startsWith("(x:", pos)) {
            this.prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
         } else if (spec.startsWith("(sel:", pos)) {
            option = spec.substring(pos + 5, spec.indexOf(")", pos));
            this.selected = Integer.parseInt(option);
            // The clamp uses rows * cols, so it only bounds the index when the cells option came
            // earlier in the spec.
            if (this.selected > this.rows * this.cols - 1) {
               this.selected = this.rows * this.cols - 1;
            }
         } else if (spec.startsWith("(align:", pos)) {
            this.align = spec.charAt(pos + 7);
         } else if (spec.startsWith("(spl:", pos)) {
            option = spec.substring(pos + 5, spec.indexOf(")", pos));
            separator = option.indexOf(42);
            int column = Integer.parseInt(option.substring(0, separator));
            int halfChars = Integer.parseInt(option.substring(separator + 1));
            // For example "(spl:1*3)" with chineseWidth 12 sets column 1 to 12 * 3 / 2 = 18 px.
            // colWidths must already exist from a cells option.
            this.colWidths[column] = GameCanvas2.chineseWidth * halfChars / 2;
         } else if (spec.startsWith("(row)", pos)) {
            this.rowMode = true;
         } else if (spec.startsWith("(noFocus)", pos)) {
            this.noFocus = true;
         } else if (spec.startsWith("(noFirst)", pos)) {
            this.skipFirst = true;
            // The first row becomes unselectable, so a selection at index 0 moves to the first
            // cell of row 1.
            if (this.selected == 0) {
               this.selected += this.cols;
            }
         } else if (spec.startsWith("(noline)", pos)) {
            this.showLines = false;
         } else if (spec.startsWith("(bg)", pos)) {
            this.background = -1;
         }
      }

      if (this.cols != 0 && this.rows != 0) {
         this.totalWidth = 0;

         for(int col = 0; col < this.colWidths.length; ++col) {
            this.totalWidth += this.colWidths[col];
         }

         // A narrower grid is centred: screen 176 and total 96 give originX 88 - 48 = 40. A wider
         // grid is scaled: two 120 px columns on a 176 px screen each become 120 * 176 / 240 = 88.
         if (this.totalWidth < GameCanvas2.screenWidth) {
            this.originX = GameCanvas2.screenWidth / 2 - this.totalWidth / 2;
         } else {
            for(int col = 0; col < this.colWidths.length; ++col) {
               this.colWidths[col] = this.colWidths[col] * GameCanvas2.screenWidth / this.totalWidth;
            }

            this.totalWidth = GameCanvas2.screenWidth;
         }

         int bodyStart = headerEnd + 1;
         // Text between '>' and the next '|' becomes a header item, unless the body opens directly
         // with "|[".
         if (!spec.startsWith("|[", bodyStart)) {
            int headerStop = spec.indexOf("|", bodyStart);
            this.header = new MenuItem2();
            String headerText = spec.substring(bodyStart, headerStop);
            this.header.layout(headerText, 0, 1000, '9', '9');
            bodyStart = headerStop;
         }

         Tokenizer2.setSource(spec, bodyStart, "/");
         // Rows are collected before any are split, because splitting a row calls
         // Tokenizer2.setSource again and replaces the source being read.
         Vector rowTexts = new Vector<String>();

         String token;
         while((token = Tokenizer2.nextToken()) != null) {
            rowTexts.addElement(token);
         }

         // Rows past the declared count are ignored, and missing rows leave their cells null.
         for(int row = 0; row < this.rows && row < rowTexts.size(); ++row) {
            String rowText = (String)rowTexts.elementAt(row);
            if (rowText.length() > 0) {
               int col = 0;

               // Starts at offset 1, which skips each row's first character before splitting on
               // '|'.
               Tokenizer2.setSource(rowText, 1, "|");

               do {
                  String cellText;
                  if ((cellText = Tokenizer2.nextToken()) == null) {
                     break;
                  }

                  // An empty token still advances col, so it leaves a null cell in that column.
                  // Tokens beyond cols are dropped.
                  if (cellText.length() > 0) {
                     MenuItem2 cell = new MenuItem2();
                     // "[label]text" stores label in text, and that label is what lookup sends.
                     // Cells without brackets keep text null and cannot be chosen.
                     if (cellText.charAt(0) == '[') {
                        int labelEnd = cellText.indexOf(']');
                        cell.text = cellText.substring(1, labelEnd);
                        cellText = cellText.substring(labelEnd + 1);
                     }

                     cell.layout(cellText, 0, 1000, '9', '9');
                     cell.clipWidth = this.colWidths[col];
                     this.cells[row][col] = cell;
                     if (this.rowHeight < cell.itemHeight) {
                        this.rowHeight = cell.itemHeight;
                     }
                  }
               } while(++col < this.cols);
            }
         }

         if (this.buttonLabels == null) {
            this.buttonLabels = ButtonLabels.parse("[]{ok}确定", "[]{del}返回");
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns -1000 on every path.
    */
   public final int lookup(int keyCode) {
      int action;
      // Action 1 moves up one row and wraps to the same column of the last row. With cols 3 and
      // rows 4, index 1 becomes 9 + 1 = 10.
      if ((action = GameCanvas2.mapKeyCode(keyCode)) == 1) {
         if (this.selected >= this.cols) {
            this.selected -= this.cols;
         } else {
            this.selected = this.cols * (this.rows - 1) + this.selected;
         }

         // With skipFirst, landing in row 0 wraps on to the last row instead.
         if (this.skipFirst && this.selected < this.cols) {
            this.selected = this.cols * (this.rows - 1) + this.selected;
         }
      } else if (action == 6) {
         // Moves down a row. From the last row, % cols returns to the same column of row 0, and
         // skipFirst then pushes it to row 1.
         if (this.selected < this.cols * (this.rows - 1)) {
            this.selected += this.cols;
         } else {
            this.selected %= this.cols;
         }

         if (this.skipFirst && this.selected < this.cols) {
            this.selected += this.cols;
         }
      } else if (action == 2) {
         // Steps back one flat index, wrapping from 0 to the last cell.
         --this.selected;
         if (this.selected < 0) {
            this.selected = this.cols * this.rows - 1;
         }

         if (this.skipFirst && this.selected < this.cols) {
            this.selected = this.cols * (this.rows - 1) + this.selected;
         }
      } else if (action == 5) {
         // Steps forward one flat index, wrapping from the last cell to 0.
         ++this.selected;
         if (this.selected > this.cols * this.rows - 1) {
            this.selected = 0;
         }

         if (this.skipFirst && this.selected < this.cols) {
            this.selected += this.cols;
         }
      } else if (action != 8 && keyCode != -6) {
         if (keyCode == -7) {
            GameCanvas2.sendCommand("" + this.prefix + "?");
            GameCanvas2.touchController.menuStack.removeElement(this);
         }
      } else if (this.rowMode) {
         // in row mode the first labelled cell of the selected row is sent
         int row = this.selected / this.cols;
         for(int col = 0; col < this.cells[row].length; ++col) {
            if (this.cells[row][col] != null && this.cells[row][col].text != null) {
               GameCanvas2.sendCommand("" + this.prefix + this.cells[row][col].text);
               GameCanvas2.touchController.menuStack.removeElement(this);
               break;
            }
         }
      } else if (this.cells[this.selected / this.cols][this.selected % this.cols] != null && this.cells[this.selected / this.cols][this.selected % this.cols].text != null) {
         GameCanvas2.sendCommand("" + this.prefix + this.cells[this.selected / this.cols][this.selected % this.cols].text);
         GameCanvas2.touchController.menuStack.removeElement(this);
      }

      return -1000;
   }

   /**
    * Returns null on every path, after turning one tap into either a selection change or a call to
    * lookup.
    */
   public final int[] remap(int[] point) {
      if (point != null) {
         // Soft-key taps are routed through lookup as key codes -6 and -7, the same codes that
         // lookup handles for confirm and cancel.
         if (GameCanvas2.hitLeftButton(point)) {
            GameCanvas2.lastPointer = null;
            this.lookup(-6);
            return null;
         }

         if (GameCanvas2.hitRightButton(point)) {
            GameCanvas2.lastPointer = null;
            this.lookup(-7);
            return null;
         }

         // Taps on the 20 px squares at the top right and near the bottom right, where draw puts
         // the scroll icons, act as keys for actions 1 and 6.
         if (GameCanvas2.hitRect(point, GameCanvas2.screenWidth - 20, 0, 20, 20)) {
            this.lookup(GameCanvas2.instance.getKeyCode(1));
            GameCanvas2.lastPointer = null;
            return null;
         }

         if (GameCanvas2.hitRect(point, GameCanvas2.screenWidth - 20, GameCanvas2.screenHeight - 30, 20, 20)) {
            this.lookup(GameCanvas2.instance.getKeyCode(6));
            GameCanvas2.lastPointer = null;
            return null;
         }

         // The hit test repeats draw's layout: rows start below the header and cells are shifted
         // by align. The hit box uses the item's own width and not the column width.
         int rowY = this.headerHeight;

         for(int row = 0; row < this.cells.length; rowY += this.rowHeight) {
            for(int col = 0; col < this.cells[row].length; ++col) {
               if (this.cells[row][col] != null) {
                  int cellX = this.originX + this.columnOffset(col);
                  if (this.align == 'r') {
                     cellX += this.colWidths[col] - this.cells[row][col].width;
                  } else if (this.align == 'c') {
                     cellX += this.colWidths[col] / 2 - this.cells[row][col].width / 2;
                  }

                  if (GameCanvas2.hitRect(point, cellX, this.originY + rowY, this.cells[row][col].width, this.rowHeight)) {
                     // A first tap on a cell only selects it, and a tap on the already selected
                     // cell confirms it as key -6 does.
                     if (this.selected != row * this.cols + col) {
                        this.selected = row * this.cols + col;
                     } else {
                        this.lookup(-6);
                     }

                     return null;
                  }
               }
            }

            ++row;
         }
      }

      return null;
   }

   /**
    * Ignores items and returns 0.
    */
   public final byte pack(Vector items) {
      return 0;
   }

   /**
    * x and y are the selected cell's on-screen position. Each call shifts the origin by at most 16
    * px per axis, so a far-off selection scrolls into view over several frames.
    */
   private void scroll(int x, int y) {
      if (x < 0) {
         this.originX += 16;
         if (this.originX > 0) {
            this.originX = 0;
         }
      } else if (x + this.colWidths[this.selected % this.cols] > GameCanvas2.screenWidth) {
         this.originX -= 16;
      }

      // The top limit counts the header and, with skipFirst, the unselectable first row, so
      // scrolling back stops before those hide the selection. originY never goes above 0.
      if (y <= (this.header == null ? 0 : this.header.itemHeight) + (this.skipFirst ? this.rowHeight : 0)) {
         this.originY += 16;
         if (this.originY > 0) {
            this.originY = 0;
         }
      }

      // The bottom 22 px are kept clear, the same margin draw uses when counting visible rows.
      if (y + this.rowHeight > GameCanvas2.screenHeight - 22) {
         this.originY -= 16;
      }

   }

   /**
    * Sum of the widths of the columns before column. columnOffset(cols) gives the grid's right
    * edge.
    */
   private int columnOffset(int column) {
      int offset = 0;

      for(int col = 0; col < column; ++col) {
         offset += this.colWidths[col];
      }

      return offset;
   }

   public final void draw(Graphics graphics) {
      if (this.background == -1) {
         GameCanvas2.instance.drawTiledBar(graphics, "tou7", 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      }

      this.headerHeight = this.header == null ? 0 : this.header.itemHeight;
      // Scrolling runs before anything is drawn, so the focus bar and cells use this frame's
      // origin.
      this.scroll(this.originX + this.columnOffset(this.selected % this.cols), this.originY + this.rowHeight * (this.selected / this.cols) + this.headerHeight);
      if (this.header != null && this.originY >= -this.headerHeight) {
         this.header.draw(graphics, 57, (GameCanvas2.screenWidth - this.header.width) / 2, this.originY, false);
      }

      int visibleRows;
      // Finds the first count whose bottom edge passes screenHeight - 22 and keeps one less. With
      // origin 0, no header, rowHeight 20 and screen 208, 10 rows reach 200 > 186, so 9 are
      // visible.
      for(visibleRows = 0; visibleRows <= this.rows; ++visibleRows) {
         if (this.originY + this.headerHeight + this.rowHeight * visibleRows > GameCanvas2.screenHeight - 22) {
            --visibleRows;
            break;
         }
      }

      // If every row fits, the loop ends at rows + 1, and this caps the count at rows.
      if (visibleRows > this.rows) {
         visibleRows = this.rows;
      }

      if (!this.noFocus) {
         int focusX = this.originX + this.columnOffset(this.selected % this.cols);
         int focusY;
         // The focus bar is drawn only when the selected row lies within the visible row count.
         if ((focusY = this.originY + this.rowHeight * (this.selected / this.cols) + this.headerHeight) < this.originY + this.headerHeight + this.rowHeight * visibleRows) {
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            graphics.setColor(2196636);
            if (this.rowMode) {
               graphics.fillRect(this.originX, focusY, this.totalWidth + 7, this.rowHeight);
            } else {
               graphics.fillRect(focusX, focusY, this.colWidths[this.selected % this.cols], this.rowHeight);
            }
         }
      }

      if (this.showLines) {
         graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         // The grid lines are white, 0xFFFFFF.
         graphics.setColor(16777215);
         int top = this.originY + this.headerHeight;

         // one horizontal line is drawn for each visible row boundary
         for(int line = 0; line <= visibleRows; ++line) {
            graphics.drawLine(this.originX, top + this.rowHeight * line, this.originX + this.totalWidth, top + this.rowHeight * line);
         }

         // cols + 1 vertical lines are drawn, the last at the grid's right edge.
         for(int col = 0; col <= this.cols; ++col) {
            graphics.drawLine(this.originX + this.columnOffset(col), top, this.originX + this.columnOffset(col), top + this.rowHeight * visibleRows);
         }
      }

      int rowY = this.headerHeight;

      int row;
      for(row = 0; row < this.cells.length; ++row) {
         for(int col = 0; col < this.cells[row].length; ++col) {
            if (this.cells[row][col] != null) {
               int cellX = this.originX + this.columnOffset(col);
               // Alignment applies only to cells narrower than their column. Wider cells are drawn
               // at the column start, with the last draw argument set to true.
               if (this.cells[row][col].width < this.colWidths[col]) {
                  if (this.align == 'r') {
                     cellX += this.colWidths[col] - this.cells[row][col].width;
                  } else if (this.align == 'c') {
                     cellX += this.colWidths[col] / 2 - this.cells[row][col].width / 2;
                  }
               }

               this.cells[row][col].draw(graphics, 57, cellX, this.originY + rowY, this.cells[row][col].width > this.colWidths[col]);
            }
         }

         rowY += this.rowHeight;
         // Stops once the visible row count has been drawn, counting from row 0 and allowing for
         // the header's height. row then marks the last drawn row for the icon test below.
         if (this.header == null ? rowY >= this.rowHeight * visibleRows : rowY >= this.rowHeight * visibleRows + this.header.itemHeight) {
            break;
         }
      }

      // The upper icon shows while the grid is scrolled up. tick % 4 makes the lower icon bob.
      if (this.originY < 0) {
         GameCanvas2.instance.drawStatusIcon(graphics, GameCanvas2.screenWidth - 10, GameCanvas2.tick % 4, 2);
      }

      // The lower icon shows while undrawn rows remain below.
      if (row < this.cells.length - 1) {
         GameCanvas2.instance.drawStatusIcon(graphics, GameCanvas2.screenWidth - 10, GameCanvas2.screenHeight - 30 - GameCanvas2.tick % 4, 3);
      }

      if (this.buttonLabels != null) {
         GameCanvas2.instance.drawSoftKeys(graphics, this.buttonLabels[1], this.buttonLabels[3], false);
      }

   }

   /**
    * Reports the same name to MultiME.classLoaded as the static initializer does.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("gh");
   }

   public static void staticSuperCleaningRoutine() {
   }

   static {
      MultiME.classLoaded("gh");
   }
}
