/*
 * Builds a scrollable form from a markup string and lets the user fill in its input fields. parse
 * reads options before '>', then splits the rest into text runs and bracketed fields, packing them
 * into rows whose widths fit the screen. draw paints the visible rows from scrollY on each frame,
 * or a 3x3 symbol grid instead. getValue moves the selection, opens a TextBox for the selected
 * field, or sends all rows joined as one command. commandAction takes the TextBox result back into
 * the field and returns to the canvas.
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

public final class PagedTextScreen
  implements Renderer3, CommandListener
{
  private FakeDisplay display;
  private TextRow7[] lines;
  private String prefix;
  private TextBox inputBox;
  private String[] softKeyLabels;
  /**
   * Vertical offset of the first row, 0 or negative; moves in steps of 16.
   */
  private int scrollY;
  /**
   * Screen y just below the last row, as computed by the latest draw; getValue uses it to decide
   * whether scrolling down is possible.
   */
  private int contentHeight;
  private boolean drawLines;
  /**
   * Carried from one ChatMessage.layout call to the next so a text run can continue from where the
   * previous one ended.
   */
  private char lastCharType;
  private Vector rows;
  private TextRow7 currentRow;
  private int entryCount;
  /**
   * Id of the selected field, from 1 up to entryCount, matching the ids handed out in parse.
   */
  private int selected;
  private InputField editField;
  /**
   * Row index of the field being edited, set by findField so commandAction can grow that row's
   * height.
   */
  private int editRow;
  private boolean needsScroll;
  private boolean symbolPanel;
  /**
   * Either 0 or 1; getValue flips it with left or right.
   */
  private int symbolPage;
  private static String numberHint;
  private static String pageHint;

  static {
    MultiME.classLoaded("lm");
    numberHint = "按数字键选择";
    pageHint = "左右键翻页";
  }

  public PagedTextScreen(FakeDisplay display)
  {
    this.display = display;
    this.lastCharType = 57;
    this.rows = new Vector();
    this.selected = 1;
  }

  /**
   * Must run before the screen is shown: lines stays null until it finishes.
   */
  public final void parse(String text) {
    // options in parentheses come before the '>', the content after it
    int i = text.indexOf(62);
    // Options start at index 5, and each step jumps past the next ')'.
    for (int j = 5; (j >= 0) && (j < i); j = text.indexOf(41, j) + 1) {
      if (text.startsWith("(x:", j)) {
        this.prefix = text.substring(j + 3, text.indexOf(41, j));
      }
      else if (text.startsWith("(c:", j)) {
        this.softKeyLabels = ConnectionManager.parseSoftKeys(text.substring(j + 3, text.indexOf(41, j)));
      }
      else if (text.startsWith("(line", j)) {
        this.drawLines = true;
      }
    }
    if (this.softKeyLabels == null) {
      this.softKeyLabels = ConnectionManager.parseSoftKeys("[]{ok}确定|[]{del}返回");
    }
    int k = i + 1;
    // each [...] block is an input field, the text between them is laid out in rows
    while (true) {
      int j = text.indexOf('[', k);
      int m = text.indexOf(']', j + 1);
      if ((j < 0) || (m <= j)) {
        break;
      }
      if (j > 0) {
        layoutText(text.substring(k, j));
        // Character code 26 just before '[' closes the current row, so the field starts a new one.
        if ((text.charAt(j - 1) == 26) && (this.currentRow != null)) {
          this.rows.addElement(this.currentRow);
          this.currentRow = null;
        }
      }
      InputField field = new InputField();
      this.entryCount += 1;
      // Fields get ids 1, 2, 3… in the order they appear, which is what selected and findField
      // use.
      field.load(text, j, m, this.entryCount);
      addItem(field);
      // Code 26 right after ']' also breaks the row and is skipped by m++ so it is not laid out as
      // text.
      if ((m < text.length() - 3) && (text.charAt(m + 1) == 26) && (this.currentRow != null)) {
        this.rows.addElement(this.currentRow);
        this.currentRow = null;
        m++;
      }
      k = m + 1;
    }
    layoutText(text.substring(k));
    if (this.currentRow != null) {
      this.rows.addElement(this.currentRow);
      this.currentRow = null;
    }
    this.lines = new TextRow7[this.rows.size()];
    this.rows.copyInto(this.lines);
    // layoutText and addItem need rows, so they only work within this single call.
    this.rows = null;
    this.currentRow = null;
  }

  public final void draw(Graphics g)
  {
    MainCanvas3.instance.drawTouchFrame(g, 0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
    int i;
    if (this.symbolPanel) {
      i = 0;
      // Grid cell height: the 100-pixel box minus the header and footer bars, split into three
      // rows.
      int j = (100 - 2 * MainCanvas3.fontHeight) / 3;
      int k = (MainCanvas3.screenWidth - 100) / 2;
      int m = (MainCanvas3.screenHeight - 100) / 2;
      g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
      g.setColor(16777215);
      g.fillRect(k, m, 100, 100);
      g.setColor(0);
      g.drawRect(k, m, 99, 99);
      g.fillRect(k + 2, m + 2, 96, MainCanvas3.fontHeight);
      g.setColor(16777215);
      g.drawString(numberHint, MainCanvas3.screenWidth / 2, m + 2, 17);
      g.setColor(0);
      g.fillRect(k + 2, m + (100 - MainCanvas3.fontHeight), 96, MainCanvas3.fontHeight);
      g.setColor(16777215);
      g.drawString(pageHint, MainCanvas3.screenWidth / 2 - 6, m + (100 - MainCanvas3.fontHeight), 17);
      int n = m + 4 + MainCanvas3.fontHeight;
      g.setColor(0);
      // 3x3 grid of symbols, selected with the keys 1-9
      for (int i1 = 0; i1 < 3; i1++) {
        int i2 = k + 2;
        for (int i3 = 0; i3 < 3; i3++) {
          g.setClip(i2, n, 33, j);
          g.drawString(String.valueOf(i1 * 3 + i3 + 1), i2, n, 20);
          i2 += 10;
          MainCanvas3.instance.drawCell(g, i2, n, (2 + this.symbolPage) * 9 + i1 * 3 + i3);

          i2 += 23;
        }
        n += j;
      }
      MainCanvas3.instance.drawSmallSprite(g, k + 2, m + 100 - 11, 0);

      MainCanvas3.instance.drawSmallSprite(g, k + 87, m + 100 - 11, 1);
    } else {
      if (this.lines != null) {
        i = this.scrollY;
        for (int i1 = 0; i1 < this.lines.length; i1++) {
          // Rows entirely above the top, or starting at or below the visible area (which ends 22
          // pixels above the bottom), are skipped but still advance y.
          if ((i + this.lines[i1].height > 0) && (i < MainCanvas3.screenHeight - 22)) {
            this.lines[i1].draw(g, 0, i, this.selected, this.drawLines);
          }
          i += this.lines[i1].height;
        }
        this.contentHeight = i;
      }
      if (this.needsScroll) {
        // Moves only one 16-pixel step per frame, so the selection slides into view over several
        // frames.
        scrollToSelection();
      }
      if (this.scrollY < 0) {
        // frameCounter % 6 bobs the arrow by 0 to 5 pixels.
        MainCanvas3.instance.drawSmallSprite(g, MainCanvas3.screenWidth - 20, MainCanvas3.frameCounter % 6, 2);
      }
      if (this.contentHeight > MainCanvas3.screenHeight - 22) {
        MainCanvas3.instance.drawSmallSprite(g, MainCanvas3.screenWidth - 20, MainCanvas3.screenHeight - 22 - 20 + MainCanvas3.frameCounter % 6, 3);
      }

      if (this.softKeyLabels != null)
        MainCanvas3.instance.drawSoftKeys(g, this.softKeyLabels[1], this.softKeyLabels[3], false);
    }
  }

  /**
   * Always returns -1000, and passes -1000 itself straight through.
   */
  public final int getValue(int key)
  {
    if (key == -1000)
      return key;
    int i = MainCanvas3.instance.getGameAction(key);
    if (this.symbolPanel) {
      // Key codes 49–57 are digits 1–9; digit 6 on page 1 picks nameList[5 + 9] = nameList[14].
      // The name is appended in braces only if the result still fits the box's maximum size.
      if ((key >= 49) && (key <= 57)) {
        String text = this.inputBox.getString() + "{" + MainCanvas3.nameList[(key - 49 + this.symbolPage * 9)] + "}";
        if (text.length() <= this.inputBox.getMaxSize())
          this.inputBox.setString(text);
        this.display.setCurrent(this.inputBox);
      }
      else if ((key == -6) || (key == -7)) {
        this.display.setCurrent(this.inputBox);
      }
      else if ((i == 2) || (i == 5)) {
        this.symbolPage = (1 - this.symbolPage);
      }
    }
    else if (i == 1) {
      // Up scrolls back by 16 only while scrolled; the selection steps back independently, and
      // scrollToSelection corrects any mismatch later.
      if (this.scrollY < 0) {
        this.scrollY += 16;
      }
      if (this.selected > 1) {
        this.selected -= 1;
        this.needsScroll = true;
      }
    }
    else if (i == 6) {
      if (this.contentHeight > MainCanvas3.screenHeight - 22) {
        this.scrollY -= 16;
      }
      if (this.selected < this.entryCount) {
        this.selected += 1;
        this.needsScroll = true;
      }
    }
    else if (key == -6) {
      StringBuffer buffer = new StringBuffer();
      if (this.prefix != null) {
        buffer.append(this.prefix);
      }
      // The reply is the prefix followed by each row's text, in row order.
      for (int k = 0; k < this.lines.length; k++) {
        buffer.append(this.lines[k].toString());
      }
      MainCanvas3.sendCommand(buffer.toString());
    }
    else if (key == -7) {
      MainCanvas3.sendCommand(prefix + "cancel");
    }
    else {
      // Any other key edits the selected field; if no field has that id, nothing happens.
      this.editField = findField(this.selected);
      if (this.editField != null) {
        String title = "输入最多" + this.editField.maxLength + "字";
        this.inputBox = new TextBox(title, this.editField.initialText, this.editField.maxLength, this.editField.inputType);

        Command okCommand = new Command("确定", 1, 1);

        Command backCommand = new Command("返回", 2, 1);

        this.inputBox.addCommand(okCommand);
        this.inputBox.addCommand(backCommand);
        if (this.editField.symbolAllowed) {
          Command symbolCommand = new Command("表情", 1, 1);

          this.inputBox.addCommand(symbolCommand);
        }
        this.inputBox.setCommandListener(this);
        this.display.setCurrent(this.inputBox);
      }
    }
    return -1000;
  }

  /**
   * Sums row heights and counts until the running count reaches selected, giving that row's top i
   * and bottom j on screen. Example with a 320-pixel screen: visible limit 298, a row at i = -10
   * gets scrollY += 16; a row at i = 280, j = 310 gets scrollY -= 16. If no row matches, i and j
   * stay 0 and the flag clears.
   */
  private void scrollToSelection()
  {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    for (int n = 0; n < this.lines.length; n++) {
      if (m + this.lines[n].count >= this.selected) {
        i = this.scrollY + k;
        j = this.scrollY + k + this.lines[n].height;
        break;
      }
      k += this.lines[n].height;
      m += this.lines[n].count;
    }
    if ((i >= 0) && (j < MainCanvas3.screenHeight - 22))
      this.needsScroll = false;
    else if (i < 0)
      this.scrollY += 16;
    else if (j > MainCanvas3.screenHeight - 22) {
      this.scrollY -= 16;
    }
    if ((i >= 0) && (j <= MainCanvas3.screenHeight - 22))
      this.needsScroll = false;
  }

  /**
   * Linear search over every row's items; returns null when no InputField has this id.
   */
  private InputField findField(int id)
  {
    for (int i = 0; i < this.lines.length; i++) {
      for (int j = 0; j < this.lines[i].items.length; j++) {
        InputField field;
        if ((this.lines[i].items[j] instanceof InputField)) {
          field = (InputField)this.lines[i].items[j];
          if (field.id == id) {
            this.editRow = i;
            return field;
          }
        }
      }
    }
    return null;
  }

  private void layoutText(String text) {
    int i = 0;
    while (i < text.length()) {
      ChatMessage message = new ChatMessage();

      // j is the width already used on the current row.
      int j = this.currentRow == null ? 0 : this.currentRow.width;

      // With less than half of chineseTextWidth left, the row is flushed and the loop retries from
      // the same index on a fresh row.
      if ((MainCanvas3.screenWidth - j < MainCanvas3.chineseTextWidth / 2) && (this.currentRow != null)) {
        this.rows.addElement(this.currentRow);
        this.currentRow = null;
      }
      else
      {
        // layout returns the index where this piece stopped, fitted to the remaining width.
        i = message.layout(text, i, MainCanvas3.screenWidth - j, this.lastCharType, this.lastCharType);
        this.lastCharType = ChatMessage.lastChar;
        addItem(message);
        // A code-26 character just consumed ends the row, unless it is the first or one of the
        // last two characters.
        if ((i < text.length() - 1) && (i > 0) && (text.charAt(i - 1) == 26)) {
          this.rows.addElement(this.currentRow);
          this.currentRow = null;
        }
      }
    }
  }

  private void addItem(Object item) {
    // An empty row accepts any item, even one wider than the screen, so the recursive calls below
    // end after one level.
    if (this.currentRow == null) {
      this.currentRow = new TextRow7();
      if ((item instanceof InputField))
        this.currentRow.add((InputField)item);
      else
        this.currentRow.add((ChatMessage)item);
    }
    else {
      ChatMessage message;
      if ((item instanceof InputField)) {
        InputField field = (InputField)item;
        if (this.currentRow.width + field.width > MainCanvas3.screenWidth) {
          this.rows.addElement(this.currentRow);
          this.currentRow = null;
          addItem(item);
        }
        else {
          this.currentRow.add(field);
        }
      }
      else {
        message = (ChatMessage)item;
        if (this.currentRow.width + message.width <= MainCanvas3.screenWidth) {
          this.currentRow.add(message);
        }
        else {
          this.rows.addElement(this.currentRow);
          this.currentRow = null;
          addItem(item);
        }
      }
    }
  }

  public final byte encode(Vector vector) {
    return 0;
  }

  /**
   * MultiME.previewCommandAction gets the first chance to consume the command.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (MultiME.previewCommandAction(this, command, displayable))
      return;
    if (displayable == this.inputBox)
    {
      if (command.getLabel().equals("确定")) {
        this.editField.setValue(this.inputBox.getString());
        // The row is only ever made taller, up to the field's minWidth.
        if (this.lines[this.editRow].height < this.editField.minWidth)
          this.lines[this.editRow].height = this.editField.minWidth;
        this.inputBox = null;
        this.symbolPanel = false;
        this.display.setCurrent(MainCanvas3.instance);
      }
      else if (command.getLabel().equals("返回")) {
        this.inputBox = null;
        this.symbolPanel = false;
        this.display.setCurrent(MainCanvas3.instance);
      }
      else if (command.getLabel().equals("表情"))
      {
        // inputBox is kept so that getValue can append a symbol and switch back to it.
        this.symbolPanel = true;
        this.display.setCurrent(MainCanvas3.instance);
      }
    }
  }

  public final int[] remap(int[] values)
  {
    return null;
  }

  /**
   * Repeats the static initializer's work, restoring the hints after staticSuperCleaningRoutine
   * cleared them.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("lm");
    numberHint = "按数字键选择";
    pageHint = "左右键翻页";
  }

  public static void staticSuperCleaningRoutine() {
    numberHint = null;
    pageHint = null;
  }
}
