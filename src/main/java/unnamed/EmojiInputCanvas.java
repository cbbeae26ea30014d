/*
 * Builds a MIDP text-entry screen from a template string and turns what the user types into a
 * command for GameCore2. parseTemplate reads header options up to the first '>', fills a Form of
 * TextFields or a single TextBox, stores it in display and shows it. commandAction later collects
 * the text, cleans each part with sanitizeEmoji and passes prefix plus text to
 * GameCore2.handleCommand. The canvas itself is a two-page 3x3 emoji picker that appends a
 * "{name}" tag from GameCore2.itemNames to the first field and then switches back to display, so
 * parseTemplate must run before the picker is used. The static goods fields hold one pending
 * attachment that a confirmed message consumes.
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

public final class EmojiInputCanvas extends Canvas implements CommandListener,
        PublicKeys {

    /**
     * The Form or TextBox built by parseTemplate; commandAction ignores commands from any other
     * Displayable.
     */
    public Displayable display;
    public String template;
    /**
     * Set by a "(x:...)" header option and put in front of every message this screen sends,
     * including the back message.
     */
    public String prefix;
    public TextField[] fields;
    /**
     * goodsName, goodsTag and goodsId are static, so they are shared by every instance; a
     * confirmed message that contains goodsTag carries the id and name and clears all three.
     */
    public static String goodsName;
    public boolean useTextBox;
    public boolean goodsEnabled;
    public boolean expressionMode;
    /**
     * Either 0 or 1, flipped by 1 - emojiPage; page 0 shows icons 0 to 8 and page 1 shows icons 9
     * to 17.
     */
    public int emojiPage;
    public static String goodsTag;
    public static String goodsId;
    /**
     * Set by a "(num" option; makes OK rebuild the form instead of sending when the first
     * character is not a digit.
     */
    public boolean numericOnly;

    static {
        MultiME.classLoaded("t");
    }

    public EmojiInputCanvas() {
        this.numericOnly = false;
        this.prefix = "";
        GameCore2.lastPointerPos = null;
    }

    /**
     * Header options sit between the fixed leading part and the first '>', the body after it holds
     * field labels and preset text, and the finished Displayable is shown at once through
     * GameCore2.setDisplay.
     */
    public final void parseTemplate(String template) {
        this.template = template;
        int headerEnd = template.indexOf('>');
        int pos = 7;

        // an optional digit at position 6 gives the number of fields
        char fieldCount;
        // Only '1' to '8' count as a field count; with '3' at index 6 there are three fields and
        // options start at index 7, while any other character, '9' included, gives one field with
        // options starting at index 6.
        if ((fieldCount = template.charAt(6)) > '0' && fieldCount < '9') {
            fieldCount -= 48;
        } else {
            fieldCount = 1;
            pos = 6;
        }

        this.fields = new TextField[fieldCount];

        for (int i = 0; i < this.fields.length; ++i) {
            // Each field starts with no constraints and room for 500 characters, until a size or
            // type option narrows it.
            this.fields[i] = new TextField("", "", 500, 0);
        }

        String title = "";
        String footer = null;
        int phoneMode = 0;
        int maxSize = 32;

        // Each pass reads one parenthesised option at pos, and the loop ends once pos reaches the
        // '>' that closes the header.
        while (pos >= 0 && pos < headerEnd) {
            if (template.startsWith("(x:", pos)) {
                this.prefix = template.substring(pos + 3, template.indexOf(')', pos));
            } else if (template.startsWith("(t:", pos)) {
                title = template.substring(pos + 3, template.indexOf(')', pos));
            } else if (template.startsWith("(@)", pos)) {
                this.goodsEnabled = true;
            } else if (template.startsWith("(%)", pos)) {
                this.expressionMode = true;
            } else if (template.startsWith("(num", pos)) {
                // parseFieldIndex picks the target field from a "-n" suffix, so "(num-1)" makes
                // the second field numeric and "(num)" the first.
                this.fields[parseFieldIndex(template, pos)]
                        .setConstraints(TextField.NUMERIC);
                this.numericOnly = true;
            } else if (template.startsWith("(phone", pos)) {
                this.fields[parseFieldIndex(template, pos)]
                        .setConstraints(TextField.PHONENUMBER);
                phoneMode = 1;
            } else if (template.startsWith("(box)", pos)) {
                this.useTextBox = true;
            } else if (template.startsWith("(", pos)) {
                int sizeEnd;
                if ((sizeEnd = template.indexOf('-', pos)) < 0 || sizeEnd > template.indexOf(')', pos)) {
                    sizeEnd = template.indexOf(')', pos);
                }

                int size = Integer.parseInt(template.substring(pos + 1, sizeEnd));
                this.fields[parseFieldIndex(template, pos)].setMaxSize(size);
                // The last size read also becomes the TextBox capacity; it stays 32 when the
                // header has no size option.
                maxSize = size;
            }

            // Jumps just past the ')' that closed this option, which is where the next one starts.
            pos = template.indexOf(')', pos) + 1;
        }

        if (!this.useTextBox) {
            int footerStart;
            if ((footerStart = template.indexOf('\u001f', headerEnd)) > 0) {
                footer = template.substring(footerStart + 1);
                template = template.substring(0, footerStart);
            }

            Tokenizer.init(template, headerEnd + 1, "\u001e");

            int index = 0;
            String entry;
            while ((entry = Tokenizer.nextToken()) != null) {
                int split;
                if ((split = entry.indexOf('\u001d')) > 0) {
                    this.fields[index].setLabel(entry.substring(0, split));
                    // preset text is set without constraints, then they are restored
                    int constraints = this.fields[index].getConstraints();
                    // TextField.setString throws IllegalArgumentException for text its constraints
                    // reject, so ANY is set around the call; when the old constraints return, MIDP
                    // clears text that does not fit them.
                    this.fields[index].setConstraints(TextField.ANY);
                    this.fields[index].setString(entry.substring(split + 1));
                    this.fields[index].setConstraints(constraints);
                } else {
                    this.fields[index].setLabel(entry);
                }

                ++index;
                // Entries beyond the number of fields are ignored.
                if (index == this.fields.length) {
                    break;
                }
            }

            Form form = new Form(title);

            for (int i = 0; i < this.fields.length; ++i) {
                form.append(this.fields[i]);
            }

            if (footer != null) {
                form.append(footer);
            }

            this.display = form;
        } else {
            TextBox box = new TextBox(title, "", maxSize, 0);
            if (phoneMode != 0) {
                box.setConstraints(TextField.PHONENUMBER);
            } else if (this.numericOnly) {
                box.setConstraints(TextField.NUMERIC);
            }

            String body;
            int split;
            if ((split = (body = template.substring(headerEnd + 1)).indexOf('\u001d')) > 0) {
                box.setTitle(body.substring(0, split));
                box.setString(body.substring(split + 1));
            } else {
                box.setTitle(body);
            }

            this.display = box;
        }

        // Command types 4 and 2 are the MIDP OK and BACK types; the BACK slot becomes an insert
        // command when goods or expression mode is on, which opens a chooser menu instead of
        // leaving.
        this.display.addCommand(new Command("确定", 4, 1));
        if (!this.goodsEnabled && !this.expressionMode) {
            this.display.addCommand(new Command("返回", 2, 2));
        } else {
            this.display.addCommand(new Command("插入", 2, 2));
        }

        this.display.setCommandListener(this);
        GameCore2.setDisplay(this.display);
    }

    // reads the field number from a "-n)" suffix, 0 if there is none
    private static int parseFieldIndex(String template, int pos) {
        char digit;
        return (digit = template.charAt(template.indexOf(')', pos) - 1)) >= '0'
                && digit <= '9' && template.charAt(template.indexOf(')', pos) - 2) == '-' ? template
                .charAt(template.indexOf(')', pos) - 1) - '0'
                : 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // MultiME gets the command first, and a true result means it handled it and nothing here
        // runs.
        if (!MultiME.previewCommandAction(this, command, displayable)
                && displayable == this.display) {
            String text;
            if (this.useTextBox) {
                text = sanitizeEmoji(
                        ((TextBox) this.display).getString());
            } else {
                text = sanitizeEmoji(this.fields[0].getString());

                for (int i = 1; i < this.fields.length; ++i) {
                    text = text + '\u001e'
                            + sanitizeEmoji(this.fields[i].getString());
                }
            }
            if ("确定".equals(command.getLabel())) {
                // The game screen is shown again before any check, so an empty "chatfb" message or
                // a failed numeric check still leaves this form.
                GameCore2.setDisplay(GameCore2.instance);
                if ("".equals(text)) {
                    if (this.prefix.startsWith("chatfb")) {
                        return;
                    }
                }

                // On a failed numeric check parseTemplate rebuilds and re-shows the form from the
                // stored template, which discards what was typed.
                if (this.numericOnly && text.length() > 0) {
                    if (text.charAt(0) < '0' || text.charAt(0) > '9') {
                        this.parseTemplate(this.template);
                        return;
                    }
                }

                String message;
                // A message that is empty even with the prefix is replaced by the command "?".
                if ("".equals(message = this.prefix + text)) {
                    GameCore2.handleCommand("?");
                    return;
                }
                // The attachment is appended only when the typed text still contains goodsTag, and
                // clearing the statics afterwards stops it being sent twice.
                if (goodsTag != null && message.indexOf(goodsTag) != -1) {
                    message = message + "{goods}" + goodsId + "|"
                            + goodsName;
                    goodsTag = null;
                    goodsId = null;
                    goodsName = null;
                }

                GameCore2.screenState = null;
                GameCore2.handleCommand(message);
            } else if ("插入".equals(command.getLabel())) {
                GameCore2.setDisplay(GameCore2.instance);
                if (this.expressionMode) {
                    if (goodsTag != null && text.indexOf(goodsTag) != -1) {
                        GameCore2.messageQueue
                                .addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                    } else {
                        GameCore2.messageQueue
                                .addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                    }
                } else if (this.goodsEnabled) {
                    // When goodsTag is already in the text the goods entries use "hasgoods" in
                    // place of their category names; the emoji entry is the same in both menus.
                    if (goodsTag != null && text.indexOf(goodsTag) != -1) {
                        GameCore2.messageQueue
                                .addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                    } else {
                        GameCore2.messageQueue
                                .addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                    }
                }
            } else if ("返回".equals(command.getLabel())) {
                GameCore2.setDisplay(GameCore2.instance);
                GameCore2.screenState = null;
                GameCore2.handleCommand(this.prefix + '\u001d' + "back");
            }

        }
    }

    // drops control characters and unmatched braces, replaces unknown {names} with {:-D}
    private static String sanitizeEmoji(String input) {
        StringBuffer buffer = new StringBuffer(input);
        Vector openBraces = new Vector();

        int openIndex;
        for (int i = 0; i < buffer.length(); ++i) {
            // Newlines, carriage returns and any character below 32 fall to the else branch and
            // are deleted, and i is stepped back so the character shifted into place is checked.
            if (buffer.charAt(i) != '\n'
                    && buffer.charAt(i) != '\r'
                    && buffer.charAt(i) >= 32) {
                if (buffer.charAt(i) == '{') {
                    openBraces.addElement(new Integer(i));
                } else if (buffer.charAt(i) == '}') {
                    if (openBraces.size() == 0) {
                        buffer.deleteCharAt(i);
                        i--;
                    } else {
                        // Every '{' pushed after this one has already been popped, so the replaced
                        // span holds no pending open brace and earlier stack positions stay valid.
                        openIndex = ((Integer) openBraces
                                .lastElement()).intValue();
                        openBraces.removeElementAt(openBraces.size() - 1);
                        String name = buffer.toString().substring(openIndex + 1, i);
                        boolean known = false;

                        for (int j = 0; j < GameCore2.itemNames.length; ++j) {
                            if (name.equals(GameCore2.itemNames[j])) {
                                known = true;
                                break;
                            }
                        }

                        if (!known) {
                            buffer.delete(openIndex, i + 1);
                            buffer.insert(openIndex, "{:-D}");
                            // "{:-D}" is five characters, so openIndex + 4 is its closing brace
                            // and the loop resumes right after the replacement.
                            i = openIndex + 4;
                        }
                    }
                }
            } else {
                buffer.deleteCharAt(i);
                i--;
            }
        }

        // Leftover opens are removed from the last one backwards, so each deletion leaves the
        // stored positions of earlier braces unchanged.
        while (openBraces.size() > 0) {
            openIndex = ((Integer) openBraces.lastElement()).intValue();
            buffer.deleteCharAt(openIndex);
            openBraces.removeElementAt(openBraces.size() - 1);
        }

        return buffer.toString();
    }

    public final void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setFont(GameCore2.font);
        int panelWidth;
        // The frame is at least 100 pixels wide, wider when the prompt text needs more, and at
        // most 100 pixels high, less on short screens.
        if ((panelWidth = GameCore2.font.stringWidth("按数字键选择")) <= 100) {
            panelWidth = 100;
        }

        int panelHeight;
        if (100 > height) {
            panelHeight = height;
        } else {
            panelHeight = 100;
        }

        g.setClip(0, 0, width, height);
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        // Three rows share the height left under the title bar; with panelHeight 100 and
        // fontHeight 16 each row is (100 - 16 - 8) / 3 = 25 pixels.
        int rowHeight = (panelHeight - GameCore2.fontHeight - 8) / 3;
        int left = (width - 100) / 2;
        int top = (height - panelHeight) / 2;
        // Only the frame widens on screens at least 208 wide; the grid and the page icons stay in
        // the 100-pixel column at left.
        if (GameCore2.screenWidth >= 208) {
            g.setColor(16777215);
            g.fillRect((width - panelWidth) / 2, top, panelWidth, panelHeight);
            g.setColor(0);
            g.drawRect((width - panelWidth) / 2, top, panelWidth - 1, panelHeight - 1);
            g.fillRect((width - panelWidth) / 2 + 2, top + 2, panelWidth - 4,
                    GameCore2.fontHeight);
        } else {
            g.setColor(16777215);
            g.fillRect(left, top, 100, panelHeight);
            g.setColor(0);
            g.drawRect(left, top, 99, panelHeight - 1);
            g.fillRect(left + 2, top + 2, 96, GameCore2.fontHeight);
        }

        g.setColor(16777215);
        // Anchor 17 is MIDP HCENTER | TOP, centring the prompt in the black title bar, and the
        // grid starts 4 pixels below it.
        g.drawString("按数字键选择", width / 2, top + 2, 17);
        g.setColor(0);

        int y = top + 4 + GameCore2.fontHeight;

        // 3x3 grid: key number followed by the emoji of the current page
        for (int row = 0; row < 3; ++row) {
            int x = left + 2;

            for (int col = 0; col < 3; ++col) {
                // Each cell is 33 pixels wide and clipped to that width: 10 pixels for the key
                // digit, then 23 for the icon.
                g.setClip(x, y, 33, rowHeight);
                g.drawString(String.valueOf(row * 3 + col + 1),
                        x, y, 20);
                x += 10;
                GameCore2.instance.drawSlotIcon(g, x, y,
                        this.emojiPage * 9 + (row * 3 + col));
                x += 23;
            }

            y += rowHeight;
        }

        // The two corner icons mark the page-flip spots that pointerPressed tests at the
        // bottom-left and bottom-right of the column.
        GameCore2.instance.drawSignIcon(g, left + 2, top + panelHeight - 11, 0);
        GameCore2.instance.drawSignIcon(g, left + 87, top + panelHeight - 11, 1);
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public final void pointerPressed(int px, int py) {
        int panelHeight;
        if (100 > this.getHeight()) {
            panelHeight = this.getHeight();
        } else {
            panelHeight = 100;
        }

        int left = (this.getWidth() - 100) / 2;
        int top = (this.getHeight() - panelHeight) / 2;
        int[] point;
        (point = new int[2])[0] = px;
        point[1] = py;

        // The two 30x10 strips along the bottom of the 100-pixel column flip the page; every other
        // tap is handled in the branches below.
        if (!GameCore2.hitTest(point, left, top + 90, 30, 10)
                && !GameCore2.hitTest(point, left + 70, top + 90, 30, 10)) {
            // A tap inside the 100x100 column always returns to the form, adding an emoji only
            // when it hits a grid cell and the result fits field 0.
            if (px >= left && px <= left + 100 && py >= top
                    && py <= top + 100) {
                String text;
                int gridX = px - left - 2;
                int gridY = py - top - 4 - GameCore2.fontHeight;
                int rowHeight = (panelHeight - GameCore2.fontHeight - 8) / 3;
                // The cell is gridX / 33 across and gridY / rowHeight down; with rowHeight 25,
                // gridX 40 and gridY 30 it is column 1, row 1, index 4 on page 0, the same as key
                // 5.
                if (gridX >= 0 && gridX < 99 && gridY >= 0 && rowHeight > 0
                        && gridY / rowHeight < 3
                        && (text = this.fields[0].getString() + '{'
                        + GameCore2.itemNames[gridX / 33
                                + gridY / rowHeight * 3 + this.emojiPage * 9]
                        + '}').length() <= this.fields[0].getMaxSize()) {
                    this.fields[0].setString(text);
                }

                GameCore2.setDisplay(this.display);
            } else if (GameCore2.hitTest(point, 0,
                    GameCore2.screenHeight - 20, 50, GameCore2.screenHeight)
                    || GameCore2.hitTest(point,
                    GameCore2.screenWidth - 50,
                    GameCore2.screenHeight - 20,
                    50,
                    GameCore2.screenHeight)) {
                GameCore2.setDisplay(this.display);
            }

        } else {
            this.emojiPage = 1 - this.emojiPage;
            this.repaint();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("t");
    }

    public void __keyPressed(int keyCode) {
        int key;
        // Codes 49 to 57 are the MIDP KEY_NUM1 to KEY_NUM9 codes, so key - 49 gives cells 0 to 8
        // of the current page.
        if ((key = keyCode) >= 49 && key <= 57) {
            String text;
            if ((text = this.fields[0].getString() + '{'
                    + GameCore2.itemNames[key - 49 + this.emojiPage * 9]
                    + '}').length() <= this.fields[0].getMaxSize()) {
                this.fields[0].setString(text);
            }

            GameCore2.setDisplay(this.display);
        } else if (key == -6 || key == -7) {
            GameCore2.setDisplay(this.display);
        } else if (key == -3 || key == 52 || key == -4 || key == 54) {
            this.emojiPage = 1 - this.emojiPage;
            this.repaint();
        }

    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
    }

    /**
     * Drops any pending goods attachment held in the shared static fields.
     */
    public static void staticSuperCleaningRoutine() {
        goodsName = null;
        goodsTag = null;
        goodsId = null;
    }
}
