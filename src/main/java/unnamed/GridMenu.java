/*
 * Builds a table menu from a text spec, fits its columns to the screen, and lets the user move a
 * selected cell with keys or touches. It sends the chosen cell's command. parse must run first: it
 * fills the cells, column widths, rowHeight and offsets that transform, transformAll and render
 * all read. The selection is one linear index shared by key handling, touch hit-testing, scrolling
 * and drawing. Confirming a cell sends titlePrefix plus that cell's source through
 * GameCanvas.sendCommand and removes this menu from gameView.windows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu
  implements Renderer
{
  private int rows;
  private int columns;
  /**
   * Indexed [row][column]; a null entry is an empty cell that hit-testing, confirming and drawing
   * skip.
   */
  private RichText[][] cells;
  /**
   * Pixel width per column: titleWidth*2 by default, changed by (spl:), then scaled in parse when
   * the sum reaches the screen width.
   */
  private int[] columnWidths;
  private char align;
  /**
   * Starts at the font height and is raised in parse to the tallest cell's lineHeight, so every
   * row has one shared height.
   */
  private int rowHeight;
  /**
   * When set, confirming sends the first cell in the selected row that has a source, and the focus
   * bar spans the whole row.
   */
  private boolean rowMode;
  private boolean drawLines;
  private RichText header;
  private int offsetX;
  private int offsetY;
  public String[] softKeyLabels;
  private String titlePrefix = "";
  /**
   * Linear cell index row*columns+column; with 3 columns, row 2 column 1 is 7.
   */
  private int selected;
  private int background = -1;
  private int totalWidth;
  private boolean noFocus;
  /**
   * When set, row 0 cannot be selected: every key move that lands in it is pushed to another row.
   */
  private boolean skipFirstRow;
  /**
   * Recomputed by each render and read by transformAll, so taps are hit-tested against the last
   * drawn layout.
   */
  public int headerHeight;

  static
  {
    MultiME.classLoaded("cr");
  }

  public GridMenu()
  {
    this.rowHeight = GameCanvas.fontHeight;
    this.align = 'l';
    this.noFocus = false;
    this.skipFirstRow = false;
    this.drawLines = true;
  }

  /**
   * Reads "(name...)" options from index 6 up to the first '>', then optional header text, then
   * rows split by '/' with cells split by '|'. Options apply in spec order, so (cells:) must come
   * before (spl:), (sel:) and (noFirst), which use its counts and arrays. Returns false if no
   * positive row and column counts were given.
   */
  public final boolean parse(String spec)
  {
    int headerEnd = spec.indexOf('>');
    // pos moves just past the next ')'; when none is left, indexOf gives -1, pos becomes 0 and the
    // loop stops.
    for (int pos = 6; (pos > 0) && (pos < headerEnd); pos = spec.indexOf(")", pos) + 1)
    {
      String value;
      int sep;
      int column;
      if (spec.startsWith("(c:", pos))
      {
        value = spec.substring(pos + 3, spec.indexOf(41, pos));
        sep = value.indexOf('|');
        // The text before the first '|' and the text after it go to GameView.parseSection; render
        // later reads elements 1 and 3 of the result.
        this.softKeyLabels = GameView.parseSection(value.substring(0, sep), value.substring(sep + 1));
      }
      else if (spec.startsWith("(cells:", pos))
      {
        value = spec.substring(pos + 7, spec.indexOf(")", pos));
        sep = value.indexOf('*');
        this.rows = Integer.parseInt(value.substring(0, sep));
        this.columns = Integer.parseInt(value.substring(sep + 1));
        // For example "(cells:4*3)" gives 4 rows and 3 columns, each column titleWidth*2 pixels
        // wide.
        this.cells = new RichText[this.rows][this.columns];
        this.columnWidths = new int[this.columns];
        for (column = 0; column < this.columnWidths.length; column++)
          this.columnWidths[column] = (GameCanvas.titleWidth * 2);
      }
      else if (spec.startsWith("(x:", pos))
      {
        this.titlePrefix = spec.substring(pos + 3, spec.indexOf(41, pos));
      }
      else if (spec.startsWith("(sel:", pos))
      {
        this.selected = Integer.parseInt(spec.substring(pos + 5, spec.indexOf(")", pos)));
        // Clamps the selection to the last cell of the grid.
        if (this.selected > this.rows * this.columns - 1)
          this.selected = (this.rows * this.columns - 1);
      }
      else if (spec.startsWith("(align:", pos))
      {
        this.align = spec.charAt(pos + 7);
      }
      else if (spec.startsWith("(spl:", pos))
      {
        value = spec.substring(pos + 5, spec.indexOf(")", pos));
        sep = value.indexOf('*');
        column = Integer.parseInt(value.substring(0, sep));
        int widthFactor = Integer.parseInt(value.substring(sep + 1));
        // The factor counts half titleWidth units, so "(spl:1*3)" makes column 1 titleWidth*3/2
        // wide, and a factor of 4 equals the default.
        this.columnWidths[column] = (GameCanvas.titleWidth * widthFactor / 2);
      }
      else if (spec.startsWith("(row)", pos))
      {
        this.rowMode = true;
      }
      else if (spec.startsWith("(noFocus)", pos))
      {
        this.noFocus = true;
      }
      else if (spec.startsWith("(noFirst)", pos))
      {
        this.skipFirstRow = true;
        // Moves a selection still at 0 to the first cell of row 1.
        if (this.selected == 0)
          this.selected += this.columns;
      }
      else if (spec.startsWith("(noline)", pos))
      {
        this.drawLines = false;
      }
      else if (spec.startsWith("(bg)", pos))
      {
        this.background = -1;
      }
    }
    if ((this.columns == 0) || (this.rows == 0))
      return false;
    this.totalWidth = 0;
    for (int k = 0; k < this.columnWidths.length; k++)
      this.totalWidth += this.columnWidths[k];
    if (this.totalWidth < GameCanvas.screenWidth)
    {
      // Centers a narrow grid: with screen 240 and total 180, offsetX is 120-90=30.
      this.offsetX = (GameCanvas.screenWidth / 2 - this.totalWidth / 2);
    }
    else
    {
      // shrink the columns so the grid fits the screen width
      for (int k = 0; k < this.columnWidths.length; k++)
        this.columnWidths[k] = (this.columnWidths[k] * GameCanvas.screenWidth / this.totalWidth);
      this.totalWidth = GameCanvas.screenWidth;
    }
    int start = headerEnd + 1;
    // If the text after '>' does not start with "|[", everything up to the next '|' is the header,
    // and rows start at that '|'.
    if (!spec.startsWith("|[", headerEnd + 1))
    {
      start = spec.indexOf("|", start);
      this.header = new RichText();
      String headerText = spec.substring(headerEnd + 1, start);
      this.header.formatText(headerText, 0, 1000, '9', '9');
    }
    // The tokenizer is static, and each row below re-inits it, so all rows are gathered into a
    // Vector first.
    TextTokenizer.init(spec, start, "/");
    Vector rowTexts = new Vector();
    String line;
    while ((line = TextTokenizer.nextToken()) != null) {
      rowTexts.addElement(line);
    }
    for (int row = 0; (row < this.rows) && (row < rowTexts.size()); row++)
    {
      String rowText = (String)rowTexts.elementAt(row);
      if (rowText.length() > 0)
      {
        int column = 0;
        // Starts at index 1, dropping the row's first character, such as the leading '|' that
        // begins the first row.
        TextTokenizer.init(rowText, 1, "|");
        do
        {
          String token = TextTokenizer.nextToken();
          if (token == null)
            break;
          if (token.length() > 0)
          {
            RichText cell = new RichText();
            // A "[cmd]label" token keeps cmd as the cell's source, the command sent on confirm;
            // cells without brackets only display text.
            if (token.charAt(0) == '[')
            {
              int bracket = token.indexOf(']');
              cell.source = token.substring(1, bracket);
              token = token.substring(bracket + 1);
            }
            cell.formatText(token, 0, 1000, '9', '9');
            cell.viewWidth = this.columnWidths[column];
            this.cells[row][column] = cell;
            if (this.rowHeight < cell.lineHeight)
              this.rowHeight = cell.lineHeight;
          }
          // Empty tokens still advance the column, so "||" leaves a null cell.
          column++;
        }
        while (column < this.columns);
      }
    }
    if (this.softKeyLabels == null)
      this.softKeyLabels = GameView.parseSection("[]{ok}确定", "[]{del}返回");
    return true;
  }

  /**
   * Handles one key press on the grid. Actions 1 and 6 from GameCanvas.mapKeyCode move up and down
   * a row, 2 and 5 move one cell left and right, all wrapping around. Action 8 or raw code -6
   * confirms, and -7 cancels. Always returns -1000.
   */
  public final int transform(int keyCode)
  {
    int action = GameCanvas.mapKeyCode(keyCode);
    if (action == 1)
    {
      // With 4 rows and 3 columns, moving up from 1 wraps to 3*3+1=10; if skipFirstRow, reaching
      // row 0 also wraps to the last row.
      if (this.selected >= this.columns)
        this.selected -= this.columns;
      else
        this.selected = (this.columns * (this.rows - 1) + this.selected);
      if ((this.skipFirstRow) && (this.selected < this.columns))
        this.selected = (this.columns * (this.rows - 1) + this.selected);
    }
    else if (action == 6)
    {
      // Moving down from the last row keeps the column: 10 becomes 10%3=1, and with skipFirstRow
      // it becomes 4.
      if (this.selected < this.columns * (this.rows - 1))
        this.selected += this.columns;
      else
        this.selected %= this.columns;
      if ((this.skipFirstRow) && (this.selected < this.columns))
        this.selected = (this.columns + this.selected);
    }
    else if (action == 2)
    {
      // Moving left from 3 gives 2; with skipFirstRow that is in row 0, so it wraps to 9+2=11.
      this.selected -= 1;
      if (this.selected < 0)
        this.selected = (this.columns * this.rows - 1);
      if ((this.skipFirstRow) && (this.selected < this.columns))
        this.selected = (this.columns * (this.rows - 1) + this.selected);
    }
    else if (action == 5)
    {
      // Moving right past the last cell gives 0; with skipFirstRow that becomes 3.
      this.selected += 1;
      if (this.selected > this.columns * this.rows - 1)
        this.selected = 0;
      if ((this.skipFirstRow) && (this.selected < this.columns))
        this.selected = (this.columns + this.selected);
    }
    else if ((action == 8) || (keyCode == -6))
    {
      if (this.rowMode)
      {
        // Sends at most one command, from the first cell in the row that has a source, then closes
        // the menu.
        int row = this.selected / this.columns;
        for (int j = 0; j < this.cells[row].length; j++)
        {
          if ((this.cells[row][j] == null) || (this.cells[row][j].source == null))
            continue;
          GameCanvas.sendCommand(this.titlePrefix + this.cells[row][j].source);
          GameCanvas.gameView.windows.removeElement(this);
          break;
        }
      }
      else if ((this.cells[(this.selected / this.columns)][(this.selected % this.columns)] != null) && (this.cells[(this.selected / this.columns)][(this.selected % this.columns)].source != null))
      {
        GameCanvas.sendCommand(this.titlePrefix + this.cells[(this.selected / this.columns)][(this.selected % this.columns)].source);
        GameCanvas.gameView.windows.removeElement(this);
      }
    }
    else if (keyCode == -7)
    {
      // Sends the prefix followed by "?" and closes the menu, whatever is selected.
      GameCanvas.sendCommand(this.titlePrefix + "?");
      GameCanvas.gameView.windows.removeElement(this);
    }
    return -1000;
  }

  /**
   * Turns a touch point into key actions and always returns null. It checks the soft key areas
   * first, then 20-pixel squares at top-right and bottom-right that act as actions 1 and 6, and
   * then the cells. A first tap on a cell selects it, and a tap on the already selected cell
   * confirms it. Each hit box is only as wide as the cell's text, shifted by the alignment.
   */
  public final int[] transformAll(int[] point)
  {
    if (point != null)
    {
      if (GameCanvas.isInLeftButton(point))
      {
        GameCanvas.dragPos = null;
        transform(-6);
        return null;
      }
      if (GameCanvas.isInRightButton(point))
      {
        GameCanvas.dragPos = null;
        transform(-7);
        return null;
      }
      if (GameCanvas.isInside(point, GameCanvas.screenWidth - 20, 0, 20, 20))
      {
        transform(GameCanvas.instance.getKeyCode(1));
        GameCanvas.dragPos = null;
        return null;
      }
      if (GameCanvas.isInside(point, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 30, 20, 20))
      {
        transform(GameCanvas.instance.getKeyCode(6));
        GameCanvas.dragPos = null;
        return null;
      }
      // Row tops start below the header height saved by the last render, plus the current offsetY.
      int rowY = this.headerHeight;
      for (int row = 0; row < this.cells.length; row++)
      {
        for (int col = 0; col < this.cells[row].length; col++)
        {
          if (this.cells[row][col] == null)
            continue;
          int x = this.offsetX + columnOffset(col);
          if (this.align == 'r')
            x += this.columnWidths[col] - this.cells[row][col].lineWidth;
          else if (this.align == 'c')
            x += this.columnWidths[col] / 2 - this.cells[row][col].lineWidth / 2;
          if (GameCanvas.isInside(point, x, this.offsetY + rowY, this.cells[row][col].lineWidth, this.rowHeight))
          {
            if (this.selected != row * this.columns + col)
            {
              this.selected = (row * this.columns + col);
            }
            else
            {
              transform(-6);
              return null;
            }
            return null;
          }
        }
        rowY += this.rowHeight;
      }
    }
    return null;
  }

  public final byte encode(Vector data)
  {
    return 0;
  }

  /**
   * Called each frame with the focused cell's screen position; moves the offsets 16 pixels per
   * frame toward it. Moving left or up is clamped at 0, and moving right or down has no limit. The
   * top threshold is the header height, plus one row when skipFirstRow is set, and the bottom
   * keeps 22 pixels clear, the same limit render uses.
   */
  private void scroll(int x, int y)
  {
    if (x < 0)
    {
      this.offsetX += 16;
      if (this.offsetX > 0)
        this.offsetX = 0;
    }
    else if (x + this.columnWidths[(this.selected % this.columns)] > GameCanvas.screenWidth)
    {
      this.offsetX -= 16;
    }
    if (y <= (this.header == null ? 0 : this.header.lineHeight) + (this.skipFirstRow ? this.rowHeight : 0))
    {
      this.offsetY += 16;
      if (this.offsetY > 0)
        this.offsetY = 0;
    }
    if (y + this.rowHeight > GameCanvas.screenHeight - 22)
      this.offsetY -= 16;
  }

  /**
   * Sums the widths of the columns before the given one; passing columns gives the right edge used
   * for the last vertical line.
   */
  private int columnOffset(int column)
  {
    int offset = 0;
    for (int k = 0; k < column; k++)
      offset += this.columnWidths[k];
    return offset;
  }

  /**
   * Draws in order: background, scroll adjustment, header, focus bar, grid lines, cells, scroll
   * arrows and soft keys. Scrolling happens before any grid drawing, so the offsets used are
   * already updated for this frame.
   */
  public final void render(Graphics graphics)
  {
    if (this.background == -1)
      GameCanvas.instance.fillTiled(graphics, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int focusX = 0;
    int focusY = 0;
    if (this.header == null)
      this.headerHeight = 0;
    else
      this.headerHeight = this.header.lineHeight;
    scroll(this.offsetX + columnOffset(this.selected % this.columns), this.offsetY + this.rowHeight * (this.selected / this.columns) + this.headerHeight);
    if ((this.header != null) && (this.offsetY >= -this.headerHeight))
      this.header.draw(graphics, 57, (GameCanvas.screenWidth - this.header.lineWidth) / 2, this.offsetY, false);
    int visibleRows;
    // Finds the first row count whose bottom passes screenHeight-22, minus one: with no header,
    // offsetY 0, rowHeight 20 and screen 200, 20*9=180>178 gives 8. It may count past rows, hence
    // the clamp.
    for (visibleRows = 0; visibleRows <= this.rows; visibleRows++)
      if (this.offsetY + this.headerHeight + this.rowHeight * visibleRows > GameCanvas.screenHeight - 22)
      {
        visibleRows--;
        break;
      }
    if (visibleRows > this.rows)
      visibleRows = this.rows;
    if (!this.noFocus)
    {
      focusX = this.offsetX + columnOffset(this.selected % this.columns);
      focusY = this.offsetY + this.rowHeight * (this.selected / this.columns) + this.headerHeight;
      // The focus bar is skipped when the selected row falls below the visible rows.
      if (focusY < this.offsetY + this.headerHeight + this.rowHeight * visibleRows)
      {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(2196636);
        if (this.rowMode)
          graphics.fillRect(this.offsetX, focusY, this.totalWidth + 7, this.rowHeight);
        else
          graphics.fillRect(focusX, focusY, this.columnWidths[(this.selected % this.columns)], this.rowHeight);
      }
    }
    if (this.drawLines)
    {
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.setColor(16777215);
      int lineTop = this.offsetY + this.headerHeight;
      // this loop draws one line per visible row boundary
      for (int line = 0; line <= visibleRows; line++)
        graphics.drawLine(this.offsetX, lineTop + this.rowHeight * line, this.offsetX + this.totalWidth, lineTop + this.rowHeight * line);
      for (int col = 0; col <= this.columns; col++)
        graphics.drawLine(this.offsetX + columnOffset(col), lineTop, this.offsetX + columnOffset(col), lineTop + this.rowHeight * visibleRows);
    }
    int rowY = this.headerHeight;
    int row;
    for (row = 0; row < this.cells.length; row++)
    {
      for (int col = 0; col < this.cells[row].length; col++)
      {
        if (this.cells[row][col] == null)
          continue;
        int x = this.offsetX + columnOffset(col);
        // Alignment applies only to text narrower than its column; wider text starts at the column
        // edge and is drawn with the last argument true.
        if (this.cells[row][col].lineWidth < this.columnWidths[col])
          if (this.align == 'r')
            x += this.columnWidths[col] - this.cells[row][col].lineWidth;
          else if (this.align == 'c')
            x += this.columnWidths[col] / 2 - this.cells[row][col].lineWidth / 2;
        this.cells[row][col].draw(graphics, 57, x, this.offsetY + rowY, this.cells[row][col].lineWidth > this.columnWidths[col]);
      }
      rowY += this.rowHeight;
      // rowY includes the header height, so the loop stops once visibleRows rows below the header
      // have been drawn.
      if ((this.header == null) ? rowY >= this.rowHeight * visibleRows : rowY >= this.rowHeight * visibleRows + this.header.lineHeight)
          break;
    }

    // An up arrow shows when scrolled down, and a down arrow when drawing stopped before the last
    // row; frameCounter%4 makes them bob.
    if (this.offsetY < 0)
      GameCanvas.instance.drawSignIcon(graphics, GameCanvas.screenWidth - 10, GameCanvas.frameCounter % 4, 2);
    if (row < this.cells.length - 1)
      GameCanvas.instance.drawSignIcon(graphics, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 30 - GameCanvas.frameCounter % 4, 3);
    if (this.softKeyLabels != null)
      GameCanvas.instance.drawSoftKeys(graphics, this.softKeyLabels[1], this.softKeyLabels[3], false);
  }

  /**
   * Repeats the registration the static initializer does.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cr");
  }

  public static void staticSuperCleaningRoutine()
  {

  }
}
