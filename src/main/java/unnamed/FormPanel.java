/*
 * Lays out and runs an on-screen form whose markup string mixes text runs with bracketed input
 * fields, and wraps them into rows no wider than the screen. parseLayout must run first: it reads
 * header options up to the first '>', then cuts the body into MenuItem4 text pieces and
 * InputField6 fields, filling rows through the shared currentLine and lines buffers before
 * freezing them into the rows array. draw and mapValue then share scrollY, selected and
 * totalHeight to scroll the form and pick a field. Picking a field opens a TextBox, and
 * commandAction either writes its text back or switches draw to a picture keypad.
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

public final class FormPanel implements Renderable, CommandListener {
    /**
     * Frozen layout. It stays null until parseLayout finishes.
     */
    private LayoutLine[] rows; // 行
    /**
     * The row being filled while parsing. Null means the next segment starts a new row.
     */
    private LayoutLine currentLine;
    private InputField6 editingItem; // 正在编辑的元素
    private TextBox textBox;
    private FakeDisplay display;
    /**
     * Collects finished rows during parsing. It is set to null afterwards, so the layout helpers
     * only work inside parseLayout.
     */
    private Vector lines;
    /**
     * Vertical offset in pixels, moved in steps of 16. A negative value means the content is
     * scrolled up.
     */
    private int scrollY;
    /**
     * Recomputed on each draw as scrollY plus the sum of all row heights, so it is the bottom edge
     * on screen rather than the raw height.
     */
    private int totalHeight; // 总高度
    private String header;
    private String[] softKeys;
    private int editingRow; // 正在编辑的行
    /**
     * Id of the selected field. Ids start at 1 because itemCount is incremented before each field
     * parses.
     */
    private int selected = 1; // 选中
    private boolean scrollNeeded; // 是否需要滚动
    private boolean lineMode; // 是否线条模式
    private int itemCount;
    /**
     * While true, draw shows the picture keypad and digit keys append preset names to the open
     * TextBox.
     */
    private boolean numericMode;
    /**
     * Either 0 or 1, flipped with 1 - keypadPage.
     */
    private int keypadPage;
    /**
     * Carried from one text run into the next through MenuItem4.setText.
     */
    private char lastChar = '9';
    private static String digitHint;
    private static String pageHint;

    public FormPanel(FakeDisplay display) {
        this.display = display;
        lines = new Vector();
    }

    /**
     * Header options are "(x:" for the header text sent with commands, "(c:" for the soft-key list
     * and "(line" for line mode. Each option is read up to its closing ')'.
     */
    public final void parseLayout(String content) {
        int sp = content.indexOf('>');
        int endIndex = sp;
        // The option scan starts at index 5, skipping a fixed-length prefix.
        sp = 5;
        // 解析行的排版信息
        while (sp >= 0 && sp < endIndex) {
            if (content.startsWith("(x:", sp)) {
                header = content.substring(sp + 3, content.indexOf(')', sp));
            }
            else if (content.startsWith("(c:", sp)) {
                softKeys = GameLogic.parseCommandList(content.substring(sp + 3, content.indexOf(')', sp)));
            }
            else if (content.startsWith("(line", sp)) {
                lineMode = true;
            }
            sp = content.indexOf(')', sp); //skip next
            sp = sp + 1; //skip ')'
        }
        if (softKeys == null) {
            // Default soft keys when the header gives none.
            softKeys = GameLogic.parseCommandList("[]{ok}确定|[]{del}返回");
        }
        sp = endIndex + 1; // skip '>'
        while (true) {
            int i = content.indexOf('[', sp);
            int j = content.indexOf(']', i + 1);
            // Parsing stops when there is no '[' left or no ']' after it. Whatever follows is laid
            // out as plain text after the loop.
            if (i < 0 || j <= i) {
                break;
            }
            // The text between sp and i may be empty, and layoutText then adds nothing.
            if (i > 0) {
                layoutText(content.substring(sp, i));
                // check line feed before input item
                // the control char 1A marks a new line
                if (content.charAt(i - 1) == '\u001A' && currentLine != null) {
                    lines.addElement(currentLine);
                    currentLine = null;
                }
            }
            // layout input item
            InputField6 item = new InputField6();
            itemCount++;
            // The field parses its own bracket range and takes itemCount as its id.
            item.parse(content, i, j, itemCount);
            addSegment(item);
            // check line feed after input item
            // the control char 1A marks a new line
            if (j < content.length() - 3 && content.charAt(j + 1) == '\u001A' && currentLine != null) {
                lines.addElement(currentLine);
                currentLine = null;
                j = j + 1; // skip 1A character
            }
            sp = j + 1;
        }
        layoutText(content.substring(sp));
        if (currentLine != null) {
            lines.addElement(currentLine);
            currentLine = null;
        }
        // Copies the finished rows into the array and drops the build buffers.
        rows = new LayoutLine[lines.size()];
        lines.copyInto(rows);
        lines = null;
        currentLine = null;
    }
  
    /**
     * In keypad mode this draws a centred 100x100 box with a title bar and a footer, each
     * fontHeight tall. The box holds three rows of height (100 - 2*fontHeight)/3, so fontHeight 16
     * gives rows of 22. Each cell is 33 wide, with the digit label and then the icon 10 px to its
     * right. The icon index is (2+keypadPage)*9 + row*3 + col, so page 0 uses 18..26 and page 1
     * uses 27..35. Anchor 17 is HCENTER|TOP and 0x14 is TOP|LEFT.
     */
    public final void draw(Graphics g) {
        MainCanvas2.instance.drawTouchPad(g, 0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        if (numericMode) {
          int i = 0;
          int rowh = (100 - 2*MainCanvas2.fontHeight) / 3;
          int menuLeft = (MainCanvas2.screenWidth - 100) / 2;
          int menuTop = (MainCanvas2.screenHeight - 100) / 2;
          g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
          g.setColor(0xffffff);
          g.fillRect(menuLeft, menuTop, 100, 100);
          g.setColor(0);
          g.drawRect(menuLeft, menuTop, 99, 99);
          g.fillRect(menuLeft + 2, menuTop + 2, 96, MainCanvas2.fontHeight);
          g.setColor(0xffffff);
          g.drawString(digitHint, MainCanvas2.screenWidth / 2, menuTop + 2, 17);
          g.setColor(0);
          g.fillRect(menuLeft + 2, menuTop + (100 - MainCanvas2.fontHeight), 96, MainCanvas2.fontHeight);
          g.setColor(0xffffff);
          g.drawString(pageHint, MainCanvas2.screenWidth / 2 - 6, menuTop + (100 - MainCanvas2.fontHeight), 17);
          int rowTop = menuTop + 4 + MainCanvas2.fontHeight;
          g.setColor(0);
          for (byte rowIndex = 0; rowIndex < 3; rowIndex++) {
            i = menuLeft + 2;
            for (byte j = 0; j < 3; j++) {
              g.setClip(i, rowTop, 33, rowh);
              g.drawString(String.valueOf(rowIndex * 3 + j + 1), i, rowTop, 0x14);
              i += 10;
              MainCanvas2.instance.drawIcon(g, i, rowTop, (2 + keypadPage)*9 + rowIndex * 3 + j);
              i += 23;
            }
            rowTop += rowh;
          }
          MainCanvas2.instance.drawSign(g, menuLeft + 2, menuTop + 100 - 11, 0);
          MainCanvas2.instance.drawSign(g, menuLeft + 87, menuTop + 100 - 11, 1);
        }
        else {
            if (rows != null) {
                int y = scrollY;
                // draw lines
                for (int i = 0; i < rows.length; i++) {
                    // A row is drawn only if it overlaps the area above the bottom 22-pixel strip.
                    // screenHeight - 22 is used as the visible height throughout.
                    if (y + rows[i].height > 0 && y < MainCanvas2.screenHeight - 22) {
                        rows[i].draw(g, 0, y, selected, lineMode);
                    }
                    y = y + rows[i].height;
                }
                totalHeight = y;
            }
            if (scrollNeeded) {
                // scrollToSelection moves at most 16 px per call, so reaching the selection is
                // spread over several frames.
                scrollToSelection();
            }
            if (scrollY < 0) {
                // The up arrow shows while the form is scrolled. tick % 6 makes it bob.
                MainCanvas2.instance.drawSign(g, MainCanvas2.screenWidth - 20, MainCanvas2.tick % 6, 2);
            }
            if (totalHeight > MainCanvas2.screenHeight - 22) {
                MainCanvas2.instance.drawSign(g, MainCanvas2.screenWidth - 20, MainCanvas2.screenHeight - 22 - 20 + MainCanvas2.tick % 6, 3);
            }
            if (softKeys != null) {
                MainCanvas2.instance.drawSoftKeys(g, softKeys[1], softKeys[3], false);
            }
        }
    }

    /**
     * Every path returns -1000, and an input of -1000 passes straight through. In keypad mode,
     * digits '1'..'9' append "{name}" using presetNames[c - '1' + keypadPage*9]; for example, '3'
     * on page 1 uses index 11. The text is appended only if it fits getMaxSize, and either way the
     * TextBox is shown again. Game actions 2 and 5 (LEFT/RIGHT) flip the page.
     */
    public final int mapValue(int c) {
      if (c == -1000) {
          return -1000;
        }
        int action = MainCanvas2.instance.getGameAction(c);
        if (numericMode) {
          if (c >= '1' && c <= '9') {
              String str = textBox.getString() + "{" + MainCanvas2.presetNames[c - '1'+ keypadPage * 9] + "}";
            if (str.length() <= textBox.getMaxSize()) {
              textBox.setString(str);
            }
            display.setCurrent(textBox);
          }
          else if (c == -6 || c == -7) {
            display.setCurrent(textBox);
          }
          else if (action == 2 || action == 5) {
            keypadPage = 1 - keypadPage;
          }
        }
        else if (action == 1) {
            if (scrollY < 0)
                scrollY += 16;
            if (selected > 1) {
                selected--;
                scrollNeeded = true;
            }
        }
        else if (action == 6) {
            if (totalHeight > MainCanvas2.screenHeight - 22)
                scrollY -= 16;
            if (selected < itemCount) {
                selected++;
                scrollNeeded = true;
            }
        }
        else if (c == -6) {
            StringBuffer buffer = new StringBuffer();
            if (header != null) {
                buffer.append(header);
            }
            for (int i=0; i<rows.length; i++) {
                buffer.append(rows[i].toString());
            }
            MainCanvas2.sendCommand(buffer.toString());
        }
        else if (c == -7) {
            MainCanvas2.sendCommand(header + "cancel");
        }
        else {
            // Any other key opens an editor for the selected field. findInputField also records
            // editingRow for commandAction.
            editingItem = findInputField(selected);
            if (editingItem != null) {
                String s = "输入最多" + editingItem.maxLength  + "字";
                textBox = new TextBox(s, editingItem.defaultText, editingItem.maxLength, editingItem.constraint);
                Command okCommand = new Command("确定", Command.SCREEN, 1);
                Command cancelCommand = new Command("返回", Command.BACK, 1);
                textBox.addCommand(okCommand);
                textBox.addCommand(cancelCommand);
                if (editingItem.emoji) {
                    Command sysCommand = new Command("表情", Command.SCREEN, 1);
                    textBox.addCommand(sysCommand);
                }
                textBox.setCommandListener(this);
                display.setCurrent(textBox);
            }
        }
        return -1000;
    }

    public final byte readByte(Vector data) {
        return 0;
    }

    /**
     * Walks the rows, summing tagCount until the running count reaches selected, which finds the
     * row holding that field. For example, with tag counts 2 and 1 and selected 3, it picks the
     * second row. If no row qualifies, both positions stay 0 and scrolling stops. Otherwise it
     * moves 16 px toward the row, and scrollNeeded stays true until the row fits on screen.
     */
    private void scrollToSelection() {
        int selPosition = 0, selHeight = 0, y = 0, count = 0;
        for (int i = 0; i < rows.length; i++) {
            if (count + rows[i].tagCount >= selected) {
                selPosition = y + scrollY;
                selHeight = y + scrollY + rows[i].height;
                break;
            }
            y = y + rows[i].height;
            count = count + rows[i].tagCount;
        }
        if (selPosition >= 0 && selHeight < MainCanvas2.screenHeight - 22) {
            scrollNeeded = false;
        }
        else if (selPosition < 0) {
            scrollY += 16;
        }
        else if (selHeight > MainCanvas2.screenHeight - 22) {
            scrollY -= 16;
        }
        if (selPosition >= 0 && selHeight <= MainCanvas2.screenHeight - 22) {
            scrollNeeded = false;
        }
    }

    /**
     * Linear search by id. Its side effect on editingRow lets commandAction grow the right row. It
     * returns null when no field has the id, as in a form without fields.
     */
    private InputField6 findInputField(int id) {
        for (int i=0; i<rows.length; i++) {
            for (int j=0; j<rows[i].elements.length; j++) {
                if (rows[i].elements[j] instanceof InputField6) {
                    InputField6 ret = (InputField6) rows[i].elements[j];
                    if (ret.id == id) {
                        editingRow = i;
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cuts text into MenuItem4 pieces that fit the remaining width. When less than half of
     * titleWidth is left, the row is closed without consuming text, so the next pass retries on a
     * fresh row.
     */
    private void layoutText(String text) {
        int i = 0;
        while (i < text.length()) {
            MenuItem4 item = new MenuItem4();
            int leftSpace = (currentLine == null ? 0 : currentLine.width);
            if (MainCanvas2.screenWidth - leftSpace < (MainCanvas2.titleWidth / 2) && currentLine != null) {
                lines.addElement(currentLine);
                currentLine = null;
            }
            else {
                // setText returns the index where the next piece starts.
                i = item.setText(text, i, MainCanvas2.screenWidth - leftSpace, lastChar, lastChar);
                lastChar = MenuItem4.lastChar;
                addSegment(item);
                // A 1A marker ends the row only when more text follows.
                if (i < text.length() - 1) {
                    // the previous char is the line break marker: 1A
                    if (i > 0 && text.charAt(i - 1) == '\u001A') {
                        lines.addElement(currentLine);
                        currentLine = null;
                    }
                }
            }
        }
    }
    
    /**
     * A fresh row always takes its first segment, even one wider than the screen. This is what
     * ends the recursion: a segment that overflows closes the current row and is re-added once
     * into the null branch. Both kinds of segment fit while the total width is at most
     * screenWidth.
     */
    private void addSegment(Object item) {
        if (currentLine == null) {
            currentLine = new LayoutLine();
            if (item instanceof InputField6) {
                currentLine.add((InputField6) item);
            }
            else {
                currentLine.add((MenuItem4) item);
            }
        }
        else {
            if (item instanceof InputField6) {
                InputField6 field = (InputField6) item;
                if (currentLine.width + field.width > MainCanvas2.screenWidth) {
                    lines.addElement(currentLine);
                    currentLine = null;
                    addSegment(item);
                }
                else {
                    currentLine.add(field);
                }
            }
            else {
                MenuItem4 menuItem = (MenuItem4) item;
                if (currentLine.width + menuItem.width <= MainCanvas2.screenWidth) {
                    currentLine.add(menuItem);
                } else {
                    lines.addElement(currentLine);
                    currentLine = null;
                    addSegment(item);
                }
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // If MultiME.previewCommandAction reports the command as handled, nothing else runs.
        if (MultiME.previewCommandAction(this, command, displayable)) return;
        if (displayable == textBox) {
            // Labels are matched by text, so they must equal those created in mapValue. The row
            // grows to the field's minRowHeight so the new value fits.
            if (command.getLabel().equals("确定")) {
                editingItem.setValue(textBox.getString());
                if (rows[editingRow].height < editingItem.minRowHeight) {
                    rows[editingRow].height = editingItem.minRowHeight;
                }
                textBox = null;
                numericMode = false;
                display.setCurrent(MainCanvas2.instance);
            }
            else if (command.getLabel().equals("返回")) {
                textBox = null;
                numericMode = false;
                display.setCurrent(MainCanvas2.instance);
            }
            else if (command.getLabel().equals("表情")) {
                numericMode = true;
                display.setCurrent(MainCanvas2.instance);
            }
        }
    }

    public final int[] transform(int[] is) {
        return null;
    }

    static { 
        // Hint strings drawn in the keypad footer and title.
        MultiME.classLoaded("jr"); 
        digitHint = "按数字键选择";
        pageHint = "左右键翻页";
    }

    /**
     * Repeats the static initializer, restoring the hints after staticSuperCleaningRoutine clears
     * them. draw needs them set before keypad mode is shown.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jr");
        digitHint = "按数字键选择";
        pageHint = "左右键翻页";
    }

    public static void staticSuperCleaningRoutine() {
        digitHint = null;
        pageHint = null;
    }
}
