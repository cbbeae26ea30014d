/*
 * Shows a grid menu of MenuItem cells that is built from a markup string, moved with keys or
 * pointer taps, and reports the chosen cell as a message. parse reads parenthesised options up to
 * the first '>', then an optional title, then rows split by '/' and cells split by '|', and sizes
 * and centres the columns to fit the screen. passThrough and getDefaultIds move the flat index
 * selected (row*cols+col); firing sends prefix plus the cell's bracketed id and removes the menu
 * from MainCanvas.inputScreen.entries. paint scrolls offsetX/offsetY to keep the selection visible
 * and sets titleHeight, which getDefaultIds reads for hit testing, so parse must succeed before
 * either runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu2 implements ListRenderer {
  private int rows;
  private int cols;
  /**
   * Indexed [row][col]; a cell stays null when its token in the source is empty or missing.
   */
  private MenuItem[][] cells;
  /**
   * Pixel widths per column; they start at titleWidth*2 and "(spl:)" can override them.
   */
  private int[] columnWidths;
  private char align;
  private int rowHeight;
  private boolean rowMode;
  private boolean drawLines;
  private MenuItem title;
  private int offsetX;
  private int offsetY;
  /**
   * Filled by OptionParser from "(c:a|b)" or a default pair; paint passes entries 1 and 3 to
   * drawSoftKeys.
   */
  public String[] softKeys;
  /**
   * Put in front of every message this menu sends, including the "?" sent by the right soft key.
   */
  private String prefix = "";
  /**
   * Flat cell index row*cols+col; with 4 columns, row 2 column 1 is 9.
   */
  private int selected;
  /**
   * The default 0xFFFFFFFF makes paint fill the screen with the "tou7" tile before drawing.
   */
  private int background = 0xFFFFFFFF;

  private int totalWidth;

  private boolean noFocus;
  private boolean noFirst;
  /**
   * Set by paint each frame and read by getDefaultIds, so hit tests use the layout of the last
   * paint.
   */
  public int titleHeight;

  public GridMenu2() {
    // The font height is the minimum row height; parse raises it to the tallest cell.
    rowHeight = MainCanvas.fontHeight;
    align = 'l';
    noFocus = false;
    noFirst = false;
    drawLines = true;
  }

  public final boolean parse(String source) {
    int pos3;
    String sub;
    int separatorIndex;

    int endIndex = source.indexOf('>');
    // Options start at index 6, after the tag name that precedes them.
    int pos = 6;

    // When no ')' follows, indexOf returns -1 and pos becomes 0, which ends the loop.
    while ((pos > 0) && (pos < endIndex)) {
      if (source.startsWith("(c:", pos)) {
        sub = source.substring(pos + 3, source.indexOf(')', pos));
        separatorIndex = sub.indexOf('|');
        softKeys = OptionParser.parse(sub.substring(0, separatorIndex), sub.substring(separatorIndex + 1));
      }
      else if (source.startsWith("(cells:", pos)) {
        // "(cells:3*4)" gives 3 rows and 4 columns; it must come before any "(spl:)", which writes
        // into columnWidths.
        sub = source.substring(pos + 7, source.indexOf(")", pos));
        separatorIndex = sub.indexOf('*');
        rows = Integer.parseInt(sub.substring(0, separatorIndex));
        cols = Integer.parseInt(sub.substring(separatorIndex + 1));
        cells = new MenuItem[rows][cols];
        columnWidths = new int[cols];
        for (pos3 = 0; pos3 < columnWidths.length; pos3++) {
          columnWidths[pos3] = MainCanvas.titleWidth * 2;
        }
      }
      else if (source.startsWith("(x:", pos)) {
        prefix = source.substring(pos + 3, source.indexOf(')', pos));
      }
      else if (source.startsWith("(sel:", pos)) {
        // The value is clamped to the last cell, e.g. "(sel:20)" on a 3*4 grid gives 11.
        selected = Integer.parseInt(source.substring(pos + 5, source.indexOf(")", pos)));
        if (selected > rows * cols - 1) {
          selected = rows * cols - 1;
        }
      }
      else if (source.startsWith("(align:", pos)) {
        align = source.charAt(pos + 7);
      }
      else if (source.startsWith("(spl:", pos)) {
        sub = source.substring(pos + 5, source.indexOf(")", pos));
        separatorIndex = sub.indexOf('*');
        pos3 = Integer.parseInt(sub.substring(0, separatorIndex));
        int width = Integer.parseInt(sub.substring(separatorIndex + 1));
        // "(spl:1*3)" sets column 1 to titleWidth*3/2.
        columnWidths[pos3] = MainCanvas.titleWidth * width / 2;
      }
      else if (source.startsWith("(row)", pos)) {
        rowMode = true;
      }
      else if (source.startsWith("(noFocus)", pos)) {
        noFocus = true;
      }
      else if (source.startsWith("(noFirst)", pos)) {
        noFirst = true;
        // the first row cannot be selected
        if (selected == 0) {
          selected += cols;
        }
      }
      else if (source.startsWith("(noline)", pos)) {
        drawLines = false;
      }
      else if (source.startsWith("(bg)", pos)) {
        background = 0xFFFFFFFF;
      }
      pos = source.indexOf(")", pos) + 1;
    }
    // Without a "(cells:)" option the grid is empty and the menu is refused.
    if (cols == 0 || rows == 0) {
      return false;
    }

    totalWidth = 0;
    for (pos = 0; pos < columnWidths.length; pos++) {
      totalWidth += columnWidths[pos];
    }
    // A narrower grid is centred: total 160 on a 240 screen gives offsetX 120-80=40.
    if (totalWidth < MainCanvas.screenWidth) {
      offsetX = MainCanvas.screenWidth / 2 - totalWidth / 2;
    }
    else {
      // A wider grid is scaled down in proportion: 120+120 on a 200 screen gives 100 and 100.
      for (pos = 0; pos < columnWidths.length; pos++) {
        columnWidths[pos] = columnWidths[pos] * MainCanvas.screenWidth / totalWidth;
      }
      totalWidth = MainCanvas.screenWidth;
    }

    pos = endIndex + 1;
    // Text between '>' and the next '|' is a title unless the body begins directly with "|[".
    if (!source.startsWith("|[", pos)) {
      int pos1 = source.indexOf("|", pos);
      title = new MenuItem();
      sub = source.substring(endIndex + 1, pos1);

      title.init(sub, 0, 1000, (char) ('0' + 9), (char) ('0' + 9));

      pos = pos1;
    }

    Util.setSource(source, pos, "/");
    String tmp;
    Vector tmpVector = new Vector();
    while ((tmp = Util.nextToken()) != null) {
      tmpVector.addElement(tmp);
    }

    MenuItem new_menuitem = null;
    int r = 0;
    int rcol = 0;
    for (int row = 0; row < rows && row < tmpVector.size(); row++) {
      tmp = (String) tmpVector.elementAt(row);
      if (tmp.length() > 0) {
        int col = 0;
        // Parsing starts at index 1 to skip the row's leading character before splitting on '|'.
        Util.setSource(tmp, 1, "|");
        while ((tmp = Util.nextToken()) != null) {
          if (tmp.length() > 0) {
            new_menuitem = new MenuItem();
            // A "[id]label" cell keeps id as text, which becomes the message payload; the rest is
            // the shown label.
            if (tmp.charAt(0) == '[') {
              int newLine = tmp.indexOf(']');
              new_menuitem.text = tmp.substring(1, newLine);
              tmp = tmp.substring(newLine + 1);
            }

            new_menuitem.init(tmp, 0, 1000, (char) ('0' + 9), (char) ('0' + 9));
            new_menuitem.clipWidth = columnWidths[col];
            cells[row][col] = new_menuitem;

            if (rowHeight < new_menuitem.height) {
              rowHeight = new_menuitem.height;
            }
          }
          // Empty tokens still advance the column, so "a||b" leaves column 1 null; extra cells
          // past cols are dropped.
          col++;
          if (col >= cols) {
            break;
          }
        }
      }
    }

    if (softKeys == null) {
      softKeys = OptionParser.parse("[]{ok}确定", "[]{del}返回");
    }

    return true;
  }

  public final int passThrough(int key) {
    int code = MainCanvas.mapKeyToGameAction(key);
    // Codes follow the MIDP game actions; each move wraps around the grid.
    if (code == 1 /* UP */) {
      if (selected >= cols) {
        selected -= cols;
      } else {
        // From the top row UP wraps to the same column in the last row: on 3*4, 2 becomes 10.
        selected += cols * (rows - 1);
      }

      if (noFirst && selected < cols) {
        selected += cols * (rows - 1);
      }
    } else if (code == 6 /* DOWN */) {
      if (selected < cols * (rows - 1)) {
        selected += cols;
      } else {
        // From the last row DOWN wraps to the top row: 10 becomes 2.
        selected %= cols;
      }

      if (noFirst && selected < cols) {
        selected += cols;
      }
    } else if (code == 2 /* LEFT */) {
      selected -= 1;
      if (selected < 0) {
        selected = cols * rows - 1;
      }

      if (noFirst && selected < cols) {
        selected += cols * (rows - 1);
      }
    } else if (code == 5 /* RIGHT */) {
      selected += 1;
      if (selected > cols * rows - 1) {
        selected = 0;
      }

      if (noFirst && selected < cols) {
        selected += cols;
      }
    }
    // fire or left soft key
    else if (code == 8 /* FIRE */ || key == -6 /* LEFT SOFT KEY */) {
      String message;
      // Row mode sends the first cell in the selected row that has an id, whichever column is
      // highlighted.
      if (rowMode) {
        int row = selected / cols;
        for (int i = 0; i < cells[row].length; i++) {
          if (cells[row][i] != null && cells[row][i].text != null) {
            message = prefix + cells[row][i].text;
            MainCanvas.sendMessage(message);

            MainCanvas.inputScreen.entries.removeElement(this);

            return -1000;
          }
        }
      } else {
        if (cells[selected / cols][selected % cols] != null) {
          if (cells[selected / cols][selected % cols].text != null) {
            message = prefix + cells[selected / cols][selected % cols].text;
            MainCanvas.sendMessage(message);

            MainCanvas.inputScreen.entries.removeElement(this);
          }
        }
      }
    }
    else if (key == -7 /* RIGHT SOFT KEY */){
      String mssage = prefix + "?";
      MainCanvas.sendMessage(mssage);
      MainCanvas.inputScreen.entries.removeElement(this);
    }

    // Every key path returns -1000.
    return -1000;
  }

  public final int[] getDefaultIds(int[] pointer) {
    int y;
    int xStart;
    int colIndex;
    int rowIndex;
    if (pointer == null) {
      return null;
    }
    // Soft key areas are checked before cells and act like the soft keys.
    if (MainCanvas.inLeftButton(pointer)) {
      MainCanvas.lastPointerPos = null;
      passThrough(-6);
      return null;
    } else if (MainCanvas.inRightButton(pointer)) {
      MainCanvas.lastPointerPos = null;
      passThrough(-7);
      return null;
    } else if (MainCanvas.inRect(pointer, MainCanvas.screenWidth - 20, 0, 20, 20)) {
      passThrough(MainCanvas.instance.getKeyCode(1));
      MainCanvas.lastPointerPos = null;
      return null;
    } else if (MainCanvas.inRect(pointer, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 30, 20, 20)) {
      passThrough(MainCanvas.instance.getKeyCode(6));
      MainCanvas.lastPointerPos = null;
      return null;
    } else {
      y = this.titleHeight;
      xStart = 0;
      for (rowIndex = 0; rowIndex < this.cells.length; rowIndex++) {
        for (colIndex = 0; colIndex < this.cells[rowIndex].length; colIndex++) {
          if (this.cells[rowIndex][colIndex] != null) {
            int cellXStart = this.offsetX + columnOffset(colIndex);
            if (this.align == 'r') {
              cellXStart += this.columnWidths[colIndex] - this.cells[rowIndex][colIndex].width;
            } else if (this.align == 'c') {
              cellXStart += this.columnWidths[colIndex] / 2 - this.cells[rowIndex][colIndex].width / 2;
            }
            // The hit area is the cell's own width, not the column width, placed by the same
            // alignment as paint.
            if (MainCanvas.inRect(pointer, cellXStart, this.offsetY + y, this.cells[rowIndex][colIndex].width,
                this.rowHeight)) {
              // A first tap only selects the cell; a tap on the already selected cell fires it.
              if (this.selected != rowIndex * this.cols + colIndex) {
                this.selected = rowIndex * this.cols + colIndex;
                return null;
              }
              passThrough(-6);
              return null;
            }
          }
        }
        y += this.rowHeight;
      }
      return null;
    }
  }

  /**
   * Accepts any input; there is nothing to check.
   */
  public final byte validate(Vector validator) {
    return 0;
  }

  // keeps the selected cell inside the visible area
  private void scroll(int x, int y) {
    if (x < 0) {
      offsetX += 16;
      if (offsetX > 0) {
        offsetX = 0;
      }
    } else if (x + columnWidths[selected % cols] > MainCanvas.screenWidth) {
      offsetX -= 16;
    }
    // The top edge sits below the title and, with noFirst, below the first row too.
    if (y <= (title == null ? 0 : title.height) + (noFirst ? rowHeight : 0)) {
      offsetY += 16;
      if (offsetY > 0) {
        offsetY = 0;
      }
    }
    if (y + rowHeight > MainCanvas.screenHeight - 22) {
      offsetY -= 16;
    }
  }

  /**
   * Sums the widths before col: widths 60,80,60 and col 2 give 140; col equal to cols gives the
   * total width.
   */
  private int columnOffset(int col) {
    int off = 0;
    for (int i = 0; i < col; i++) {
      off += columnWidths[i];
    }
    return off;
  }

  public final void paint(Graphics g) {
    int versionFlag;
    if (background == 0xFFFFFFFF) {
      MainCanvas.instance.fillTiled(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    versionFlag = 0;
    int y = 0;
    this.titleHeight = title == null ? 0 : title.height;
    scroll(offsetX + columnOffset(selected % cols), offsetY + rowHeight * (selected / cols) + this.titleHeight);
    if (title != null && offsetY >= -this.titleHeight) {
      title.draw(g, 57, (MainCanvas.screenWidth - title.width) / 2, offsetY, false);
    }

    int maxRowShowed;
    // Counts the rows that fit above screenHeight-22: with offsetY 0, titleHeight 20 and rowHeight
    // 30, a count of 10 reaches 320 > 298, so 9 rows show.
    for (maxRowShowed = 0; maxRowShowed <= rows; maxRowShowed++) {
      if (offsetY + this.titleHeight + rowHeight * maxRowShowed > MainCanvas.screenHeight - 22) {
        maxRowShowed--;
        break;
      }
    }
    if (maxRowShowed > rows) {
      maxRowShowed = rows;
    }
    if (!noFocus) {
      int farm = offsetX + columnOffset(selected % cols);
      int taffy = offsetY + rowHeight * (selected / cols) + this.titleHeight;
      // The highlight is drawn only when the selected row is among the rows shown.
      if (taffy < offsetY + this.titleHeight + rowHeight * maxRowShowed) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0x21849C);
        if (rowMode) {
          g.fillRect(offsetX, taffy, totalWidth + 7, rowHeight);
        } else {
          g.fillRect(farm, taffy, columnWidths[selected % cols], rowHeight);
        }
      }
    }
    if (drawLines) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setColor(0xFFFFFF);
      int baseY = offsetY + this.titleHeight;
      for (int line = 0; line <= maxRowShowed; line++) {
        g.drawLine(offsetX, baseY + rowHeight * line, offsetX + totalWidth, baseY + rowHeight * line);
      }
      for (int col = 0; col <= cols; col++) {
        g.drawLine(offsetX + columnOffset(col), baseY, offsetX + columnOffset(col), baseY + rowHeight * maxRowShowed);
      }
    }
    int paintedRow = 0;
    y = this.titleHeight;
    int row;
    for (row = 0; row < cells.length; row++) {
      int x3;
      for (x3 = 0; x3 < cells[row].length; x3++) {
        if (cells[row][x3] != null) {
          int t4 = offsetX + columnOffset(x3);
          // Alignment applies only to cells narrower than their column; wider cells are drawn
          // clipped from the column's left edge.
          if (cells[row][x3].width < columnWidths[x3]) {
            if (align == 'r') {
              t4 += columnWidths[x3] - cells[row][x3].width;
            } else if (align == 'c') {
              t4 += columnWidths[x3] / 2 - cells[row][x3].width / 2;
            }
          }
          cells[row][x3].draw(g, 57, t4, offsetY + y, cells[row][x3].width > columnWidths[x3]);
        }
      }
      y += rowHeight;
      if (title == null) {
        // y counts from titleHeight, so with a title the limit adds title.height to stop after
        // maxRowShowed rows.
        if (y >= rowHeight * maxRowShowed) {
          break;
        }
      } else if (y >= rowHeight * maxRowShowed + title.height) {
        break;
      }
    }
    // An up signal shows when the view is scrolled down; tick%4 animates it.
    if (offsetY < 0) {
      MainCanvas.instance.drawSignal(g, MainCanvas.screenWidth - 10, MainCanvas.tick % 4, 2);
    }
    // A down signal shows when drawing stopped before the last row.
    if (row < cells.length - 1) {
      MainCanvas.instance.drawSignal(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 30 - MainCanvas.tick % 4, 3);
    }
    if (softKeys != null) {
      MainCanvas.instance.drawSoftKeys(g, softKeys[1], softKeys[3], false);
    }
  }

  /**
   * Reports this class as loaded to MultiME, as the static initializer also does.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("em");
  }

  public static void staticSuperCleaningRoutine() {
  }

  static {
    MultiME.classLoaded("em");
  }
}
