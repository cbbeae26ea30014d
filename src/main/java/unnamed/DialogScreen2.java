/*
 * Turns a markup string into a scrollable form and drives it by keys. parseContent reads a header,
 * soft-key choices and a line-style flag from the part before the first '>'. It then packs the
 * text runs and bracketed input fields that follow into LineBlock rows no wider than the screen.
 * render draws those rows at scrollY above a 22-pixel soft-key strip, or a 3x3 emoticon keypad
 * when showKeypad is set. mapIndex moves the selection, submits or cancels through
 * GameCore.sendCommand, or opens a TextBox for the selected field; commandAction takes that
 * TextBox's result back into the field. blocks is set only by parseContent.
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

public final class DialogScreen2 implements RenderHook, CommandListener {

    static {
        // Same work as staticClinitSuperClone below: registers the class with MultiME and sets the
        // two keypad hint strings.
        MultiME.classLoaded("nh");
        keypadHint = "按数字键选择";
        pageHint = "左右键翻页";
    }

    public DialogScreen2(FakeDisplay display) {
        this.display = display;
        // Passed to ListItem.setText as the previous character and then replaced by
        // ListItem.lastChar after each piece, so it carries across addText calls.
        this.lastChar = '9';
        this.pendingBlocks = new Vector();
        // Field ids come from entryCount, which is incremented before each field is parsed, so the
        // first selectable id is 1.
        this.selectedIndex = 1;
    }

    public final void render(Graphics g) {
        GameCore.instance.drawFramedButton(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (this.showKeypad) {
            // 数字键的页面
            int keyW = 0, keyH = (100 - 2 * GameCore.fontHeight) / 3;
            int offsetX = (GameCore.screenWidth - 100) / 2;
            int offsetY = (GameCore.screenHeight - 100) / 2;
            // Clip is reset because each keypad cell below narrows it to its own 33-pixel cell.
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.setColor(16777215);
            g.fillRect(offsetX, offsetY, 100, 100);
            g.setColor(0);
            g.drawRect(offsetX, offsetY, 99, 99);
            g.fillRect(offsetX + 2, offsetY + 2, 100 - 4, GameCore.fontHeight);
            g.setColor(16777215);
            g.drawString(keypadHint, GameCore.screenWidth / 2, offsetY + 2, 17);
            g.setColor(0);
            g.fillRect(offsetX + 2, offsetY + (100 - GameCore.fontHeight), 100 - 4, GameCore.fontHeight);
            g.setColor(16777215);
            g.drawString(pageHint, GameCore.screenWidth / 2 - 6, offsetY + (100 - GameCore.fontHeight), 17);

            int rowY = offsetY + 4 + GameCore.fontHeight;
            g.setColor(0);

            int nx, ny;
            // nx is the row; within a row each cell is 33 pixels: 10 for the digit, then 23 for
            // the icon.
            for (nx = 0; nx < 3; ++nx) {
                ny = offsetX + 2;

                for (int col = 0; col < 3; ++col) {
                    g.setClip(ny, rowY, 33, keyH);
                    // Digits run 1 to 9 in reading order, matching key codes 49 to 57 handled in
                    // mapIndex.
                    g.drawString(String.valueOf(nx * 3 + col + 1), ny, rowY, 20);
                    ny += 10;
                    // Page 0 uses icons 18 to 26 and page 1 uses 27 to 35; for example page 1, row
                    // 2, column 0 gives 27 + 6 = 33.
                    GameCore.instance.drawIcon(g,  ny, rowY, (2 + this.keypadPage) * 9 + nx * 3 + col);
                    ny += 23;
                }

                rowY += keyH;
            }

            GameCore.instance.drawSign(g, offsetX + 2, offsetY + 100 - 11, 0);
            GameCore.instance.drawSign(g, offsetX + 87, offsetY + 100 - 11, 1);

        } else {
            if (this.blocks != null) {
                // Blocks are stacked from scrollY, which is 0 or negative once the content has
                // scrolled up.
                int ny = this.scrollY;
                for(int i = 0; i < this.blocks.length; ++i) {
                    // Only blocks overlapping the area above the soft-key strip are drawn, but ny
                    // still advances past hidden ones so later positions stay right.
                    if (ny + this.blocks[i].height > 0 && ny < GameCore.screenHeight - 22) {
                        this.blocks[i].draw(g, 0, ny, this.selectedIndex, this.showLines);
                    }
                    ny += this.blocks[i].height;
                }
                // totalHeight is the screen y of the content's bottom edge, so it already includes
                // scrollY; mapIndex and the down sign compare it with screenHeight - 22.
                this.totalHeight = ny;
            }

            if (this.scrolling) {
                // adjustScroll moves at most 16 pixels per call, so bringing the selection into
                // view is spread across several frames until it clears scrolling.
                this.adjustScroll();
            }

            if (this.scrollY < 0) {
                // Sign 2 appears while content lies above the top; its y cycles 0 to 5 with
                // GameCore.tick.
                GameCore.instance.drawSign(g, GameCore.screenWidth - 20, GameCore.tick % 6, 2);
            }

            if (this.totalHeight > GameCore.screenHeight - 22) {
                GameCore.instance.drawSign(g, GameCore.screenWidth - 20, GameCore.screenHeight - 22 - 20 + GameCore.tick % 6, 3);
            }

            if (this.choices != null) {
                // Entries 1 and 3 of the parsed choices are passed as the two soft-key labels.
                GameCore.instance.drawSoftKeys(g, choices[1], choices[3], false);
            }
        }
    }

    public final int[] transformArray(int[] values) {
        return null;

    }

    public final byte encodeList(Vector list) {
        return 0;

    }

    public final void commandAction(Command command, Displayable displayable) {
        // MultiME.previewCommandAction gets the command first; when it returns true nothing here
        // runs.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            if (displayable == this.textBox) {
                // These labels must match the Command labels created in mapIndex exactly.
                if (command.getLabel().equals("确定")) {
                    this.editingField.setText(this.textBox.getString());
                    // The row only grows to fit the edited field and never shrinks.
                    if (this.blocks[this.editIndex].height < this.editingField.height) {
                        this.blocks[this.editIndex].height = this.editingField.height;
                    }

                    this.textBox = null;
                    this.showKeypad = false;
                    this.display.setCurrent(GameCore.instance);
                } else if (command.getLabel().equals("返回")) {
                    this.textBox = null;
                    this.showKeypad = false;
                    this.display.setCurrent(GameCore.instance);
                } else if (command.getLabel().equals("表情")) {
                    // textBox is kept so a keypad choice can be appended to it; showing
                    // GameCore.instance with showKeypad set makes render draw the keypad.
                    this.showKeypad = true;
                    this.display.setCurrent(GameCore.instance);
                }
            }
        }
    }

    public final int mapIndex(int keyCode) {
        int action;
        int i;
        // A keyCode of -1000 is ignored, and every path returns -1000.
        if (keyCode != -1000) {
            action = GameCore.instance.getGameAction(keyCode);
            String text;
            if (this.showKeypad) {
                // Codes 49 to 57 are the keys '1' to '9'; '3' on page 1 inserts "{" + nameList[2 +
                // 9] + "}". Text that would pass the TextBox limit is dropped, but the TextBox is
                // shown again either way.
                if (keyCode >= 49 && keyCode <= 57) {
                    text = this.textBox.getString();
                    String joined = new StringBuffer()
                            .append(text).append("{")
                            .append(GameCore.nameList[keyCode - 49 + this.keypadPage * 9])
                            .append("}").toString();
                    if (joined.length() <= this.textBox.getMaxSize()) {
                        this.textBox.setString(joined);
                    }

                    this.display.setCurrent(this.textBox);
                } else if (keyCode != -6 && keyCode != -7) {
                    // Game actions 2 and 5 (LEFT and RIGHT) flip keypadPage between 0 and 1; the
                    // soft keys -6 and -7 go back to the TextBox without inserting.
                    if (action == 2 || action == 5) {
                        this.keypadPage = 1 - this.keypadPage;
                    }
                } else {
                    this.display.setCurrent(this.textBox);
                }
            } else if (action == 1) {
                if (this.scrollY < 0) {
                    this.scrollY += 16;
                }

                // selectedIndex stays within 1 to entryCount.
                if (this.selectedIndex > 1) {
                    --this.selectedIndex;
                    this.scrolling = true;
                }
            } else if (action == 6) {
                // Action 6 is DOWN; scrolling only happens while the content's bottom is below the
                // visible area.
                if (this.totalHeight > GameCore.screenHeight - 22) {
                    this.scrollY -= 16;
                }

                if (this.selectedIndex < this.entryCount) {
                    ++this.selectedIndex;
                    this.scrolling = true;
                }
            } else if (keyCode == -6) {
                // The left soft key submits the header followed by every block's text in display
                // order.
                StringBuffer buffer = new StringBuffer();
                if (this.header != null) {
                    buffer.append(this.header);
                }

                for(i = 0; i < this.blocks.length; ++i) {
                    buffer.append(this.blocks[i].toString());
                }

                GameCore.sendCommand(buffer.toString());
            } else if (keyCode == -7) {
                GameCore.sendCommand(new StringBuffer().append(this.header).append("cancel").toString());
            } else {
                // Any other key edits the selected field; findField also sets editIndex, which
                // commandAction later uses to resize that block.
                this.editingField = this.findField(this.selectedIndex);
                if (this.editingField != null) {
                    text = new StringBuffer().append("输入最多").append(this.editingField.maxSize).append("字").toString();

                    this.textBox = new TextBox(text,
                            this.editingField.text, this.editingField.maxSize,
                            this.editingField.constraints);

                    // Command types 1 and 2 are SCREEN and BACK.
                    Command ok = new Command("确定", 1, 1);
                    Command back = new Command("返回", 2, 1);
                    this.textBox.addCommand(ok);
                    this.textBox.addCommand(back);
                    if (this.editingField.emoticons) {
                        Command emoticons = new Command("表情", 1, 1);
                        this.textBox.addCommand(emoticons);
                    }

                    this.textBox.setCommandListener(this);
                    this.display.setCurrent(this.textBox);
                }
            }
        }

        return -1000;
    }
    /*
     * 调整滚动的偏移, 以便于移动到光标所在的部分
     */
    private void adjustScroll() {
        //top和bottom是屏幕坐标
        int top = 0, bottom = 0;
        // Walks the blocks, summing fieldCount until the block holding selectedIndex is reached.
        // For example, with fieldCounts 2, 0, 3 and heights 20, 16, 20, selection 3 lands in the
        // third block with top = scrollY + 36. If no block is found, top and bottom stay 0 and
        // scrolling stops.
        int y = 0;
        int i, rowCount = 0;
        for(i = 0; i < this.blocks.length; ++i) {
            if (rowCount + this.blocks[i].fieldCount >= this.selectedIndex) {
                top = this.scrollY + y;
                bottom = this.scrollY + y + this.blocks[i].height;
                //找到坐标添加的行
                break;
            }
            //行的高度和行数都记下来
            y += this.blocks[i].height;
            rowCount += this.blocks[i].fieldCount;
        }

        // When the block's bottom sits exactly on the limit, none of these branches applies; the
        // check below then stops scrolling.
        if (top >= 0 && bottom < GameCore.screenHeight - 22) {
            //整行都看得见的情况
            this.scrolling = false;
        } else if (top < 0) {
            //太上, 往下滚动一行
            this.scrollY += 16;
        } else if (bottom > GameCore.screenHeight - 22) {
            //太下, 往上滚动一行
            this.scrollY -= 16;
        }

        if (top >= 0 && bottom <= GameCore.screenHeight - 22) {
            this.scrolling = false;
        }

    }
    /*
     * 从文本块中把对应的区域取出来
     */
    private InputField2 findField(int id) {
        // Returns the first InputField2 with this id; ids are given in parse order and never
        // repeat.
        for(int i = 0; i < this.blocks.length; ++i) {

            for(int j = 0; j < this.blocks[i].items.length; ++j) {
                if (this.blocks[i].items[j] instanceof InputField2) {
                    InputField2 item = (InputField2)this.blocks[i].items[j];
                    if (item.id == id) {
                        this.editIndex = i;
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final void parseContent(String content) {
        int open = -1;
        int close = -1;
        // 62 is '>', which ends the option part; scanning starts after a fixed five-character
        // prefix.
        int end = content.indexOf(62);
        int pos = 5;

        while(pos >= 0 && pos < end) {
            if (content.startsWith("(x:", pos)) {
                // 41 is ')'; each option's value runs up to the next ')', and pos then moves past
                // it.
                this.header = content.substring(pos + 3, content.indexOf(41, pos));
            } else if (content.startsWith("(c:", pos)) {
                this.choices = IconParser
                        .parse(content.substring(pos + 3, content.indexOf(41, pos)));
            } else if (content.startsWith("(line", pos)) {
                this.showLines = true;
            }

            pos = content.indexOf(41, pos) + 1;
        }

        if (this.choices == null) {
            // Used when no (c:...) option was given.
            this.choices = IconParser.parse("[]{ok}确定|[]{del}返回");
        }

        pos = end + 1;

        while(true) {

            // 91 and 93 are '[' and ']', which enclose an input field; text between fields goes
            // through addText.
            open = content.indexOf(91, pos);
            close = content.indexOf(93, open + 1);

            // With no complete bracket pair left, the remaining text is added, the open row is
            // flushed and the rows are frozen into blocks; pendingBlocks is then released.
            if (open < 0 || close <= open) {
                this.addText(content.substring(pos));
                if (this.currentBlock != null) {
                    this.pendingBlocks.addElement(this.currentBlock);
                    this.currentBlock = null;
                }
                this.blocks = new LineBlock[this.pendingBlocks.size()];
                this.pendingBlocks.copyInto(this.blocks);
                this.pendingBlocks = null;
                this.currentBlock = null;
                return;
            }

            if (open > 0) {
                this.addText(content.substring(pos, open));
                // 文本的段落标记
                if (content.charAt(open - 1) == 26 && this.currentBlock != null) {
                    this.pendingBlocks.addElement(this.currentBlock);
                    this.currentBlock = null;
                }
            }

            InputField2 field = new InputField2();
            // entryCount is incremented first so ids start at 1, matching selectedIndex.
            ++this.entryCount;
            field.parse(content, open, close, this.entryCount);
            this.addItem(field);
            // 段落的结束标记
            if (close < content.length() - 3 && content.charAt(close + 1) == 26 && this.currentBlock != null) {
                this.pendingBlocks.addElement(this.currentBlock);
                this.currentBlock = null;
                ++close;
            }
            pos = close + 1;
        }
    }

    private void addText(String text) {
        for(int pos = 0; pos < text.length();) {
            ListItem item = new ListItem();
            int used = this.currentBlock == null ? 0 : this.currentBlock.width;
            // When less than half of titleWidth is left on the row, the row is flushed and the
            // same position is retried with the full screen width; pos does not advance here.
            if (GameCore.screenWidth - used < GameCore.titleWidth / 2 && this.currentBlock != null) {
                this.pendingBlocks.addElement(this.currentBlock);
                this.currentBlock = null;
                continue;
            }
            // 用ListItem把文本按剩余宽度断开
            pos = item.setText(text, pos, GameCore.screenWidth - used, this.lastChar, this.lastChar);
            // ListItem会得到上一次值
            this.lastChar = ListItem.lastChar;
            this.addItem(item);
            // 图文段落混排标记
            if (pos < text.length() - 1 && pos > 0 && text.charAt(pos - 1) == 26) {
                this.pendingBlocks.addElement(this.currentBlock);
                this.currentBlock = null;
            }
        }

    }

    /**
     * A new LineBlock is opened whenever none is current. An item that does not fit flushes the
     * row and is re-added; that second call always finds no current block, so the recursion stops.
     */
    private void addItem(Object item) {
        if (this.currentBlock == null) {
            this.currentBlock = new LineBlock();
            if (item instanceof InputField2) {
                this.currentBlock.addField((InputField2)item);
            } else {
                this.currentBlock.addLabel((ListItem)item);
            }
        } else if (item instanceof InputField2) {
            InputField2 field = (InputField2)item;
            if (this.currentBlock.width + field.width > GameCore.screenWidth) {
                this.pendingBlocks.addElement(this.currentBlock);
                this.currentBlock = null;
                this.addItem(item);
            } else {
                this.currentBlock.addField(field);
            }
        } else {
            ListItem label = (ListItem)item;
            if (this.currentBlock.width + label.width <= GameCore.screenWidth) {
                this.currentBlock.addLabel(label);
            } else {
                this.pendingBlocks.addElement(this.currentBlock);
                this.currentBlock = null;
                this.addItem(item);
            }
        }
    }

    /**
     * Final rows, set once by parseContent.
     */
    private LineBlock[] blocks;
    /**
     * Rows collected while parsing, before they are copied into blocks.
     */
    private Vector pendingBlocks;
    private boolean showKeypad;
    private int entryCount;
    /**
     * Either 0 or 1; picks which nine icons the keypad shows.
     */
    private int keypadPage;
    private boolean scrolling;
    /**
     * Row still being filled while parsing; null between rows.
     */
    private LineBlock currentBlock;
    private int editIndex;
    private String header;
    private char lastChar;
    private TextBox textBox;
    /**
     * Vertical offset of the content, 0 or negative, changed in 16-pixel steps.
     */
    private int scrollY;
    private InputField2 editingField;
    private int totalHeight;
    private boolean showLines;
    /**
     * Id of the field under the cursor, from 1 to entryCount.
     */
    private int selectedIndex;
    private FakeDisplay display;
    private String[] choices;

    /**
     * Repeats the static initializer, restoring the hint strings after staticSuperCleaningRoutine
     * has set them to null.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("nh");
        keypadHint = "按数字键选择";
        pageHint = "左右键翻页";
    }

    public static void staticSuperCleaningRoutine() {
        keypadHint = null;
        pageHint = null;
    }

    private static String keypadHint;
    private static String pageHint;
}
