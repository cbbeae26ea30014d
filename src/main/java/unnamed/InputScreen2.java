package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class InputScreen2 implements RenderSource, CommandListener {

    //============static initializer
    static {
        MultiME.classLoaded("qx");
        digitHint = "按数字键选择";
        pageHint = "左右键翻页";
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qx");
        digitHint = "按数字键选择";
        pageHint = "左右键翻页";
    }

    public static void staticSuperCleaningRoutine() {
        digitHint = null;
        pageHint = null;
    }

    private FakeDisplay display;
    private ContentRow[] lines;
    private Vector rows;
    private ContentRow currentRow;
    private String[] softKeys;
    private int selected;
    private int contentHeight;
    private int scrollY;
    private boolean lineMode;
    private boolean needScroll;
    private InputField3 selectedItem;
    private TextBox inputBox;
    private char prevCharClass;
    private boolean editMode;
    private int itemCount;
    private String xText;
    private int selectedLine;
    private int emojiPage;
    private static String digitHint;
    private static String pageHint;

    public InputScreen2(FakeDisplay display) {
        this.display = display;
        this.prevCharClass = '9';
        this.rows = new Vector();
        this.selected = 1;
    }

    // Options "(x:..)", "(c:..)" and "(line" come before '>', then text with "[..]" input fields.
    public final void parseContent(String s) {
        int headerEnd = s.indexOf('>');

        for (int pos = 5; pos >= 0 && pos < headerEnd; pos = s.indexOf(')', pos) + 1) {
            if (s.startsWith("(x:", pos)) {
                this.xText = s.substring(pos + 3, s.indexOf(')', pos));
            } else if (s.startsWith("(c:", pos)) {
                this.softKeys = GameWorld.splitOptions(s.substring(pos + 3, s.indexOf(')', pos)));
            } else if (s.startsWith("(line", pos)) {
                this.lineMode = true;
            }
        }

        if (this.softKeys == null) {
            this.softKeys = GameWorld.splitOptions("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        }

        int start = headerEnd + 1;

        int open;
        int close;
        while ((open = s.indexOf('[', start)) >= 0 && (close = s.indexOf(']', open + 1)) > open) {
            if (open > 0) {
                this.appendText(s.substring(start, open));
                if (s.charAt(open - 1) == '\u001a' && this.currentRow != null) {
                    this.rows.addElement(this.currentRow);
                    this.currentRow = null;
                }
            }

            InputField3 field = new InputField3();
            ++this.itemCount;
            field.parse(s, open, close, this.itemCount);
            this.appendPart(field);
            if (close < s.length() - 3 && s.charAt(close + 1) == '\u001a' && this.currentRow != null) {
                this.rows.addElement(this.currentRow);
                this.currentRow = null;
                ++close;
            }

            start = close + 1;
        }

        this.appendText(s.substring(start));
        if (this.currentRow != null) {
            this.rows.addElement(this.currentRow);
            this.currentRow = null;
        }

        this.lines = new ContentRow[this.rows.size()];
        this.rows.copyInto(this.lines);
        this.rows = null;
        this.currentRow = null;
    }

    public final void draw(Graphics graphics) {
        MainCanvas5.instance.drawTouchPanel(graphics, 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        if (this.editMode) {
            int cell = 0;
            int cellHeight = (100 - 2 * MainCanvas5.fontHeight) / 3;
            int boxX = (MainCanvas5.screenWidth - 100) / 2;
            int boxY = (MainCanvas5.screenHeight - 100) / 2;
            graphics.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(boxX, boxY, 100, 100);
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, 99, 99);
            graphics.fillRect(boxX + 2, boxY + 2, 96, MainCanvas5.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(digitHint, MainCanvas5.screenWidth / 2, boxY + 2, 17);
            graphics.setColor(0);
            graphics.fillRect(boxX + 2, boxY + (100 - MainCanvas5.fontHeight), 96, MainCanvas5.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(pageHint, MainCanvas5.screenWidth / 2 - 6, boxY + (100 - MainCanvas5.fontHeight), 17);
            int cellY = boxY + 4 + MainCanvas5.fontHeight;
            graphics.setColor(0);

            // 3x3 grid of emoticons, selected with the digit keys 1-9
            for (int row = 0; row < 3; ++row) {
                int cellX = boxX + 2;

                for (int col = 0; col < 3; ++col) {
                    graphics.setClip(cellX, cellY, 33, cellHeight);
                    graphics.drawString(String.valueOf(row * 3 + col + 1), cellX, cellY, 20);
                    cellX += 10;
                    MainCanvas5.instance.drawIcon(graphics, cellX, cellY, (2 + this.emojiPage) * 9 + row * 3 + col);
                    cellX += 23;
                }

                cellY += cellHeight;
            }

            MainCanvas5.instance.drawSign(graphics, boxX + 2, boxY + 100 - 11, 0);
            MainCanvas5.instance.drawSign(graphics, boxX + 87, boxY + 100 - 11, 1);
        } else {
            if (this.lines != null) {
                int y = this.scrollY;

                for (int i = 0; i < this.lines.length; ++i) {
                    if (y + this.lines[i].height > 0 && y < MainCanvas5.screenHeight - 22) {
                        this.lines[i].draw(graphics, 0, y, this.selected, this.lineMode);
                    }

                    y += this.lines[i].height;
                }

                this.contentHeight = y;
            }

            if (this.needScroll) {
                this.keepSelectionVisible();
            }

            if (this.scrollY < 0) {
                MainCanvas5.instance.drawSign(graphics, MainCanvas5.screenWidth - 20, MainCanvas5.frameCount % 6, 2);
            }

            if (this.contentHeight > MainCanvas5.screenHeight - 22) {
                int limit = MainCanvas5.screenHeight - 22;
                int signY = limit - 20 + MainCanvas5.frameCount % 6;
                MainCanvas5.instance.drawSign(graphics, MainCanvas5.screenWidth - 20, signY, 3);
            }

            if (this.softKeys != null) {
                MainCanvas5.instance.drawBottomBar(graphics, this.softKeys[1], this.softKeys[3], false);
            }

        }
    }

    public final int getSpriteIndex(int key) {
        if (key == -1000) {
            return key;
        } else {
            int action = MainCanvas5.instance.getGameAction(key);
            int next;
            if (this.editMode) {
                if (key >= '1' && key <= '9') {
                    String text;
                    if ((text = this.inputBox.getString() + "{" + MainCanvas5.tableNames[key - '1' + this.emojiPage * 9] + "}").length() <= this.inputBox.getMaxSize()) {
                        this.inputBox.setString(text);
                    }

                    this.display.setCurrent(this.inputBox);
                } else if (key != -6 && key != -7) {
                    if (action == 2 || action == 5) {
                        this.emojiPage = 1 - this.emojiPage;
                    }
                } else {
                    this.display.setCurrent(this.inputBox);
                }
            } else if (action == 1) {
                if (this.scrollY < 0) {
                    this.scrollY += 16;
                }

                if (this.selected > 1) {
                    next = this.selected - 1;
                    this.selected = next;
                    this.needScroll = true;
                }
            } else if (action == 6) {
                if (this.contentHeight > MainCanvas5.screenHeight - 22) {
                    this.scrollY -= 16;
                }

                if (this.selected < this.itemCount) {
                    next = this.selected + 1;
                    this.selected = next;
                    this.needScroll = true;
                }
            } else {
                String text;
                if (key == -6) {
                    StringBuffer buffer = new StringBuffer();
                    if (this.xText != null) {
                        buffer.append(this.xText);
                    }

                    for (int i = 0; i < this.lines.length; ++i) {
                        buffer.append(this.lines[i].toString());
                    }

                    MainCanvas5.dispatchMessage(buffer.toString());
                } else if (key == -7) {
                    text = this.xText + "cancel";
                    MainCanvas5.dispatchMessage(text);
                } else {
                    this.selectedItem = this.findItemById(this.selected);
                    if (this.selectedItem != null) {
                        text = "输入最多" + this.selectedItem.maxLength + "字";
                        this.inputBox = new TextBox(text, this.selectedItem.text, this.selectedItem.maxLength, this.selectedItem.constraints);
                        Command okCommand = new Command("确定", 1, 1);
                        Command backCommand = new Command("返回", 2, 1);
                        this.inputBox.addCommand(okCommand);
                        this.inputBox.addCommand(backCommand);
                        if (this.selectedItem.allowEmoji) {
                            Command emojiCommand = new Command("表情", 1, 1);
                            this.inputBox.addCommand(emojiCommand);
                        }

                        this.inputBox.setCommandListener(this);
                        this.display.setCurrent(this.inputBox);
                    }
                }
            }

            return -1000;
        }
    }

    private void keepSelectionVisible() {
        int top = 0;
        int bottom = 0;
        int count = 0;
        int offset = 0;

        for (int i = 0; i < this.lines.length; ++i) {
            if (count + this.lines[i].selectableCount >= this.selected) {
                top = this.scrollY + offset;
                bottom = this.scrollY + offset + this.lines[i].height;
                break;
            }

            offset += this.lines[i].height;
            count += this.lines[i].selectableCount;
        }

        if (top >= 0 && bottom < MainCanvas5.screenHeight - 22) {
            this.needScroll = false;
        } else if (top < 0) {
            this.scrollY += 16;
        } else if (bottom > MainCanvas5.screenHeight - 22) {
            this.scrollY -= 16;
        }

        if (top >= 0) {
            int limit = MainCanvas5.screenHeight - 22;
            if (bottom <= limit) {
                this.needScroll = false;
            }
        }

    }

    private InputField3 findItemById(int id) {
        for (int line = 0; line < this.lines.length; ++line) {
            for (int k = 0; k < this.lines[line].items.length; ++k) {
                if (this.lines[line].items[k] instanceof InputField3) {
                    InputField3 field;
                    if ((field = (InputField3) this.lines[line].items[k]).id == id) {
                        this.selectedLine = line;
                        return field;
                    }
                }
            }
        }

        return null;
    }

    private void appendText(String s) {
        int pos = 0;

        while (pos < s.length()) {
            MenuItem6 part = new MenuItem6();
            int rowWidth = this.currentRow == null ? 0 : this.currentRow.width;
            if (MainCanvas5.screenWidth - rowWidth < MainCanvas5.titleWidth / 2 && this.currentRow != null) {
                this.rows.addElement(this.currentRow);
                this.currentRow = null;
            } else {
                pos = part.setText(s, pos, MainCanvas5.screenWidth - rowWidth, this.prevCharClass, this.prevCharClass);
                this.prevCharClass = MenuItem6.lastChar;
                this.appendPart(part);
                if (pos < s.length() - 1 && pos > 0 && s.charAt(pos - 1) == '\u001a') {
                    this.rows.addElement(this.currentRow);
                    this.currentRow = null;
                }
            }
        }

    }

    private void appendPart(Object part) {
        if (this.currentRow == null) {
            this.currentRow = new ContentRow();
            if (part instanceof InputField3) {
                this.currentRow.addField((InputField3) part);
            } else {
                this.currentRow.addText((MenuItem6) part);
            }

        } else {
            if (part instanceof InputField3) {
                InputField3 field = (InputField3) part;
                if (this.currentRow.width + field.width > MainCanvas5.screenWidth) {
                    this.rows.addElement(this.currentRow);
                    this.currentRow = null;
                    this.appendPart(part);
                } else {
                    this.currentRow.addField(field);
                }
            } else {
                MenuItem6 text = (MenuItem6) part;
                if (this.currentRow.width + text.width <= MainCanvas5.screenWidth) {
                    this.currentRow.addText(text);
                } else {
                    this.rows.addElement(this.currentRow);
                    this.currentRow = null;
                    this.appendPart(part);
                }
            }

        }
    }

    public final byte summarize(Vector list) {
        return 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            if (displayable == this.inputBox) {
                String label;
                if ((label = command.getLabel()).equals("确定")) {
                    this.selectedItem.setValue(this.inputBox.getString());
                    if (this.lines[this.selectedLine].height < this.selectedItem.minHeight) {
                        this.lines[this.selectedLine].height = this.selectedItem.minHeight;
                    }

                    this.inputBox = null;
                    this.editMode = false;
                    this.display.setCurrent(MainCanvas5.instance);
                } else if (label.equals("返回")) {
                    this.inputBox = null;
                    this.editMode = false;
                    this.display.setCurrent(MainCanvas5.instance);
                } else if (label.equals("表情")) {
                    this.editMode = true;
                    this.display.setCurrent(MainCanvas5.instance);
                }
            }
        }
    }

    public final int[] translateIds(int[] ids) {
        return null;
    }

}
