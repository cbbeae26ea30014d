/*
 * Builds an editable form from one markup string, draws it as a scrolling list of rows, and turns
 * key presses into cursor moves, text editing and submit or cancel commands. parseMarkup reads
 * header options, then splits the body into rich-text runs and bracketed input cells, and packs
 * them into TextLine rows that fit the screen width. Render, transform and scrollToSelection then
 * share only the items array plus the scroll, selection and editing fields. Editing a cell hands
 * control to a TextBox, and commandAction writes the text back and returns to the canvas. An
 * emoticon grid can be laid over the canvas to append codes to that box.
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

// 输入界面
public final class InputScreen implements Renderer, CommandListener
{
  /**
   * Zero or negative: row drawing starts at this offset, so scrolling down makes it more negative
   * in 16-pixel steps.
   */
  private int scrollY; // 内容Y坐标
  /**
   * One-based id of the selected input cell, kept between 1 and cellCount by the up and down keys.
   */
  private int selected; // 光标位置
  /**
   * Set by render to scrollY plus the sum of row heights, so it is the content's bottom edge in
   * screen coordinates, not a plain height.
   */
  private int contentHeight; // 内容高度
  private char lastStyle; // 上一行文字样式
  /**
   * Collects finished rows only while parseMarkup runs; it is set to null once they are copied
   * into items.
   */
  private Vector lines; // 辅助内容向量
  private TextLine[] items; // 表单内容项
  private TextLine currentLine; // 当前行
  private InputCell selectedCell; // 当前输入单元格
  private String header; // 表单头部属性
  private String[] buttons; // 表单按钮
  /**
   * Row index of the cell found by findCell, used later to grow that row's height.
   */
  private int selectedItem; // 当前选中项索引
  private boolean needsScroll; // 是否需要滚动
  /**
   * Also the id counter: cells get ids 1, 2, 3 and so on in markup order.
   */
  private int cellCount; // 输入单元格计数
  private boolean editing; // 是否显示表情选择
  private TextBox inputBox; // 输入框
  /**
   * Toggles between 0 and 1 and picks which nine emoticons the grid shows and inserts.
   */
  private int pageIndex; // 表情分页索引
  private boolean lineMode; // 行模式
  private FakeDisplay display;
  private static String hintDigits;
    private static String hintScroll;

  /**
   * staticClinitSuperClone sets the same values, and staticSuperCleaningRoutine clears them.
   */
  static
  {
    MultiME.classLoaded("cl");
    hintDigits = "按数字键选择";
    hintScroll = "左右键翻页";
  }

  public InputScreen(FakeDisplay display)
  {
    this.display = display;
    this.lastStyle = 57;
    this.lines = new Vector();
    this.selected = 1;
  }

  /**
   * Options sit in parentheses from index 5 up to the first char code 62. The body after it
   * alternates plain text with [..] cells, and a \032 character next to a cell forces a row break.
   */
  public final void parseMarkup(String markup)
  {
    int start;
    int open;
    InputCell cell;
    int end = markup.indexOf(62);
    // Each pass jumps to just past the next ')', so options are read one parenthesised group at a
    // time.
    for (int pos = 5; (pos >= 0) && (pos < end); pos = markup.indexOf(')', pos) + 1) {
      if (markup.startsWith("(x:", pos)) {
        this.header = markup.substring(pos + 3, markup.indexOf(')', pos));
        continue;
      }
      if (markup.startsWith("(c:", pos)) {
        this.buttons = GameView.parseButtons(markup.substring(pos + 3, markup.indexOf(')', pos)));
        continue;
      }
      if (markup.startsWith("(line", pos)) {
        this.lineMode = true;
      }
    }
    // Applies only when no (c:...) option was given.
    if (this.buttons == null) {
      this.buttons = GameView.parseButtons("[]{ok}确定|[]{del}返回");
    }

    start = end + 1;
    for (; ; )
    {
      // The loop ends once no '[' remains or its ']' is missing.
      open = markup.indexOf(91, start);
      int close = markup.indexOf(']', open + 1);
      if ((open < 0) || (close <= open))
        break;
      if (open > 0) {
        layoutText(markup.substring(start, open));
        // A \032 right before '[' closes the current row so the cell starts a new one.
        if ((markup.charAt(open - 1) == '\032') && (this.currentLine != null)) {
          this.lines.addElement(this.currentLine);
          this.currentLine = null;
        }
      }
      cell = new InputCell();
      this.cellCount += 1;
      // The cell takes the next id. For example, the third bracket in the markup becomes cell 3.
      cell.parse(markup, open, close, this.cellCount);
      addLine(cell);
      // A \032 right after ']' closes the row, and close++ skips it so it is not laid out as text.
      if ((close < markup.length() - 3) && (markup.charAt(close + 1) == '\032') && (this.currentLine != null)) {
        this.lines.addElement(this.currentLine);
        this.currentLine = null;
        close++;
      }
      start = close + 1;
    }

    layoutText(markup.substring(start));
    if (this.currentLine != null) {
      this.lines.addElement(this.currentLine);
      this.currentLine = null;
    }
    // From here on, items is the only layout state that is used.
    this.items = new TextLine[this.lines.size()];
    this.lines.copyInto(this.items);
    this.lines = null;
    this.currentLine = null;
  }

  public final void render(Graphics g)
  {
    int boxX;
    int boxY;
    int index;
    GameCanvas.instance.drawButtonFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (this.editing) {
      // The 100-pixel box minus the top and bottom hint bars, split into three rows. With
      // fontHeight 16 this gives (100-32)/3 = 22.
      int rowHeight = (100 - 2 * GameCanvas.fontHeight) / 3;
      boxX = (GameCanvas.screenWidth - 100) / 2;
      boxY = (GameCanvas.screenHeight - 100) / 2;
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(16777215);
      g.fillRect(boxX, boxY, 100, 100);
      g.setColor(0);
      g.drawRect(boxX, boxY, 99, 99);
      g.fillRect(boxX + 2, boxY + 2, 96, GameCanvas.fontHeight);
      g.setColor(16777215);
      g.drawString(hintDigits, GameCanvas.screenWidth / 2, boxY + 2, 17);
      g.setColor(0);
      g.fillRect(boxX + 2, boxY + (100 - GameCanvas.fontHeight), 96, GameCanvas.fontHeight);
      g.setColor(16777215);
      g.drawString(hintScroll, GameCanvas.screenWidth / 2 - 6, boxY + (100 - GameCanvas.fontHeight), 17);
      int rowY = boxY + 4 + GameCanvas.fontHeight;
      g.setColor(0);
      // Each 33-pixel cell has a 10-pixel digit label, then an icon. The labels 1 to 9 match the
      // number keys in transform. On page 1, row 2, column 0 draws icon (2+1)*9+6 = 33.
      for (int row = 0; row < 3; row++) {
        int col;
        int cellX = boxX + 2;
        for (col = 0; col < 3; col++) {
          // A clip per cell keeps a label or icon from spilling into its neighbour.
          g.setClip(cellX, rowY, 33, rowHeight);
          g.drawString(String.valueOf(row * 3 + col + 1), cellX, rowY, 20);
          cellX += 10;
          GameCanvas.instance.drawSlotIcon(g, cellX, rowY, (2 + this.pageIndex) * 9 + row * 3 + col);
          cellX += 23;
        }
        rowY += rowHeight;
      }

      GameCanvas.instance.drawSignIcon(g, boxX + 2, boxY + 100 - 11, 0);
      GameCanvas.instance.drawSignIcon(g, boxX + 87, boxY + 100 - 11, 1);
      return;
    }if (this.items != null) {
      // Only rows that overlap the band from 0 to 22 pixels above the bottom are drawn, but every
      // row's height still advances y.
      int y = this.scrollY;
      for (index = 0; index < this.items.length; index++) {
        if ((y + this.items[index].height > 0) && (y < GameCanvas.screenHeight - 22 - 0)) {
          this.items[index].draw(g, 0, y, this.selected, this.lineMode);
        }

        y += this.items[index].height;
      }
      this.contentHeight = y;
    }

    // Runs on each frame until the selected row is fully visible, moving at most 16 pixels per
    // frame.
    if (this.needsScroll) {
      scrollToSelection();
    }

    if (this.scrollY < 0) {
      // frameCounter % 6 makes the arrow bob by 0 to 5 pixels.
      GameCanvas.instance.drawSignIcon(g, GameCanvas.screenWidth - 20, GameCanvas.frameCounter % 6, 2);
    }

    // Shown while the content's bottom edge is below the visible band.
    if (this.contentHeight > GameCanvas.screenHeight - 22 - 0) {
      GameCanvas.instance.drawSignIcon(g, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 22 - 20 + GameCanvas.frameCounter % 6, 3);
    }

    if (this.buttons != null)
      GameCanvas.instance.drawSoftKeys(g, this.buttons[1], this.buttons[3], false);
  }

  /**
   * Returns -1000 once a key is handled. A key already equal to -1000 is passed back unchanged.
   */
  public final int transform(int key)
  {
    if (key == -1000) {
      return key;
    }
    int action = GameCanvas.instance.getGameAction(key);
    if (this.editing) {
      // Key codes 49 to 57 are the MIDP number keys 1 to 9. Key 51 on page 1 inserts
      // mainMenuItems[2+9]. The code is added only if the box's maximum size allows it.
      if ((key >= 49) && (key <= 57)) {
        int emoticon = key - 49 + this.pageIndex * 9;
        String str = new StringBuffer().append(this.inputBox.getString()).append("{").append(GameCanvas.mainMenuItems[emoticon]).append("}").toString();
        if (str.length() <= this.inputBox.getMaxSize()) {
          this.inputBox.setString(str);
        }
        this.display.setCurrent(this.inputBox);
      }
      else if ((key != -6) && (key != -7)) {
        // LEFT or RIGHT game actions flip the grid page.
        if ((action == 2) || (action == 5)) {
          this.pageIndex = (1 - this.pageIndex);
        }

      }
      else
      {
        // Returns to the text box without closing the grid, because editing stays true until a
        // text box command clears it.
        this.display.setCurrent(this.inputBox);
      }
    }
    else if (action == 1) {
      // UP scrolls back only while content is above the top, and moves the cursor to the previous
      // cell.
      if (this.scrollY < 0) {
        this.scrollY += 16;
      }
      if (this.selected > 1) {
        this.selected -= 1;
        this.needsScroll = true;
      }
    }
    else if (action == 6) {
      // DOWN scrolls only while the content runs past the visible band.
      if (this.contentHeight > GameCanvas.screenHeight - 22 - 0) {
        this.scrollY -= 16;
      }
      if (this.selected < this.cellCount) {
        this.selected += 1;
        this.needsScroll = true;
      }
    }
    else if (key == -6) {
      // The submitted string is the header followed by each row's text form, in row order.
      StringBuffer buffer = new StringBuffer();
      if (this.header != null) {
        buffer.append(this.header);
      }
      for (int k = 0; k < this.items.length; ++k) {
        buffer.append(this.items[k].toString());
      }
      GameCanvas.sendCommand(buffer.toString());
    }
    else if (key == -7) {
      GameCanvas.sendCommand(new StringBuffer().append(this.header).append("cancel").toString());
    }
    else {
      // Any other key opens a text box for the selected cell, if a cell with that id exists.
      this.selectedCell = findCell(this.selected);
      if (this.selectedCell != null)
      {
        String str = new StringBuffer().append("输入最多").append(this.selectedCell.maxLength).append("字").toString();
        this.inputBox = new TextBox(str, this.selectedCell.text, this.selectedCell.maxLength, this.selectedCell.constraints);
        Command okCommand = new Command("确定", 1, 1);
        Command backCommand = new Command("返回", 2, 1);
        this.inputBox.addCommand(okCommand);
        this.inputBox.addCommand(backCommand);
        if (this.selectedCell.allowEmoticons) {
          Command emoticonCommand = new Command("表情", 1, 1);
          this.inputBox.addCommand(emoticonCommand);
        }
        // Routes the box's commands to commandAction below.
        this.inputBox.setCommandListener(this);
        this.display.setCurrent(this.inputBox);
      }
    }
    return -1000;
  }

  /**
   * Finds the first row whose running cell total reaches selected. With rows holding 1, 0 and 2
   * cells and selected 3, totals are 1, 1 and 3, so it picks the third row. It then shifts scrollY
   * 16 pixels toward that row.
   */
  private void scrollToSelection()
  {
    int top = 0;
    int bottom = 0;
    int offset = 0;
    int cells = 0;
    for (int i = 0; i < this.items.length; ++i) {
      if (cells + this.items[i].cellCount >= this.selected) {
        top = this.scrollY + offset;
        bottom = this.scrollY + offset + this.items[i].height;

        break;
      }

      offset += this.items[i].height;
      cells += this.items[i].cellCount;
    }

    if ((top >= 0) && (bottom < GameCanvas.screenHeight - 22 - 0))
      this.needsScroll = false;
    else if (top < 0)
      this.scrollY += 16;
    else if (bottom > GameCanvas.screenHeight - 22 - 0)
      this.scrollY -= 16;
    // Uses <= where the first check used <, so a row ending exactly at the limit also stops
    // scrolling. If no row is found, top and bottom stay 0 and the flag is cleared.
    if ((top >= 0) && (bottom <= GameCanvas.screenHeight - 22 - 0))
      this.needsScroll = false;
  }

  /**
   * A linear search over every row and part. It returns null when no cell has this id, for example
   * in a form with no cells.
   */
  private InputCell findCell(int id)
  {
    for (int i = 0; i < this.items.length; ++i) {
      for (int j = 0; j < this.items[i].parts.length; ++j) {
        InputCell cell;
        if ((this.items[i].parts[j] instanceof InputCell)) {
          cell = (InputCell)this.items[i].parts[j];
          if (cell.id == id) {
            this.selectedItem = i;
            return cell;
          }
        }
      }
    }
    return null;
  }

  /**
   * Each pass fills the width left on the current row. With screenWidth 176, 150 pixels used and
   * titleWidth 80, the 26 pixels left are under 40, so the row is closed and the text goes to a
   * fresh row.
   */
  private void layoutText(String text)
  {
    int used;
    int i = 0;
    while (i < text.length()) {
      RichText richText = new RichText();
      used = this.currentLine == null ? 0 : this.currentLine.width;
      if ((GameCanvas.screenWidth - used >= GameCanvas.titleWidth / 2) || (this.currentLine == null)) {
        i = richText.formatText(text, i, GameCanvas.screenWidth - used, this.lastStyle, this.lastStyle);
        // Carries the style at the end of this run into the next run, so styling continues across
        // chunks.
        this.lastStyle =  RichText.escapeChar;
        addLine(richText);
        // A \032 just before the returned index ends the row, unless the text is nearly consumed.
        if ((i < text.length() - 1) && (i > 0) && (text.charAt(i - 1) == '\032')) {
          this.lines.addElement(this.currentLine);
          this.currentLine = null;
        }

      }
      else
      {
        this.lines.addElement(this.currentLine);
        this.currentLine = null;
      }
    }
  }

  /**
   * Appends the part if the row stays within screen width. Otherwise it closes the row and
   * recurses, and on the fresh row the part is added even if it is wider than the screen.
   */
  private void addLine(Object part)
  {
    if (this.currentLine == null) {
      this.currentLine = new TextLine();
      if ((part instanceof InputCell))
        this.currentLine.addCell((InputCell)part);
      else
        this.currentLine.addText((RichText)part);
    }
    else
    {
      RichText richText;
      if ((part instanceof InputCell)) {
        InputCell cell = (InputCell)part;
        if (this.currentLine.width + cell.width <= GameCanvas.screenWidth) {
          this.currentLine.addCell(cell);
        }
        else {
          this.lines.addElement(this.currentLine);
          this.currentLine = null;
          addLine(part);
        }
      }
      else {
        richText = (RichText)part;
        if (this.currentLine.width + richText.lineWidth <= GameCanvas.screenWidth) {
          this.currentLine.addText(richText);
        }
        else {
          this.lines.addElement(this.currentLine);
          this.currentLine = null;
          addLine(part);
        }
      }
    }
  }

  public final byte encode(Vector items)
  {
    return 0;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // If MultiME's preview handles the command, nothing else runs.
    if (MultiME.previewCommandAction(this, command, displayable)) return;

    if (displayable == this.inputBox) {
      if (command.getLabel().equals("确定")) {
        this.selectedCell.setText(this.inputBox.getString());
        // Rows only grow. A 20-pixel row holding a cell that becomes 36 pixels tall becomes 36
        // pixels.
        if (this.items[this.selectedItem].height < this.selectedCell.height) {
          this.items[this.selectedItem].height = this.selectedCell.height;
        }
        this.inputBox = null;
        this.editing = false;
        this.display.setCurrent(GameCanvas.instance);
      }
      else if (command.getLabel().equals("返回")) {
        this.inputBox = null;
        this.editing = false;
        this.display.setCurrent(GameCanvas.instance);
      }
      else if (command.getLabel().equals("表情")) {
        // Keeps inputBox, so a number key in the grid appends to the same box.
        this.editing = true;
        this.display.setCurrent(GameCanvas.instance);
      }
    }
  }

  public final int[] transformAll(int[] values)
  {
    return null;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cl");
    hintDigits = "按数字键选择";
    hintScroll = "左右键翻页";
  }

  public static void staticSuperCleaningRoutine()
  {
    hintDigits = null;
    hintScroll = null;
  }
}
