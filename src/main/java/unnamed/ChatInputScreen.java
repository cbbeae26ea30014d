/*
 * Builds a MIDP input screen from a compact spec string, then turns what the user typed into a
 * command sent through MainCanvas3. buildForm parses the spec into one or more TextFields on a
 * Form, or a single TextBox, and registers this object as the command listener; commandAction
 * later reads the values back, cleans them with sanitize and sends the prefix plus the text. The
 * same object is also a Canvas that draws a two-page 3x3 picker of entries from
 * MainCanvas3.nameList and inserts a braced name into the first field on a digit key or tap. The
 * goods statics persist across instances until a send uses them or staticSuperCleaningRoutine
 * clears them.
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

public final class ChatInputScreen extends Canvas implements CommandListener, PublicKeys {
    /**
     * Set by the "(%)" option; together with hasGoods it replaces the back command with the insert
     * command.
     */
    public boolean isEmoticon;
    public Displayable form;
    /**
     * Prepended to every sent command; a prefix starting with "chatfb" makes an empty confirm send
     * nothing.
     */
    public String prefix;
    public TextField[] fields;
    public String spec;
    public boolean multiLine;
    public boolean hasGoods;
    public boolean numeric = false;
    /**
     * Picker page, toggled between 0 and 1 by 1 - page; each page shows nine names starting at
     * index page * 9.
     */
    public int page;
    /**
     * Shared by all instances; when a confirmed command contains goodsTag, the id and name are
     * appended and all three are reset to null.
     */
    public static String goodsName;
    public static String goodsTag;
    public static String goodsId;

    static {
        MultiME.classLoaded("ke");
    }

    public ChatInputScreen() {
        this.prefix = "";
        MainCanvas3.activePointer = null;
    }

    /**
     * Index 6 of the spec may hold a field count from '1' to '8'; options in parentheses then run
     * up to the first '>', and labels follow it. With '2' at index 6, two fields are made and
     * parsing starts at 7; any other character gives one field and parsing starts at 6, so that
     * character is read as the start of an option.
     */
    public final void buildForm(String spec) {
        this.spec = spec;
        int pos = 7;
        int endIdx = spec.indexOf('>');
        char numChar;
        char fieldCount;
        if ((numChar = spec.charAt(6)) > '0' && numChar < '9') {
            fieldCount = (char) (numChar - '0');
        } else {
            fieldCount = 1;
            pos = 6;
        }

        this.fields = new TextField[fieldCount];
        for (int i = 0; i < this.fields.length; i++) {
            // Each field starts unconstrained with a capacity of 500 characters; a "(N)" option
            // lowers it.
            this.fields[i] = new TextField("", "", 500, 0);
        }

        String title = "";
        String footer = null;
        this.numeric = false;
        boolean phone = false;
        // Limit for the multi-line TextBox, taken from the last "(N)" option seen.
        int maxLen = 32;

        // Each pass handles the option starting at pos and then moves pos just past that option's
        // ')'.
        while (pos >= 0 && pos < endIdx) {
            if (spec.startsWith("(x:", pos)) {
                this.prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
            } else if (spec.startsWith("(t:", pos)) {
                title = spec.substring(pos + 3, spec.indexOf(')', pos));
            } else if (spec.startsWith("(@)", pos)) {
                this.hasGoods = true;
            } else if (spec.startsWith("(%)", pos)) {
                this.isEmoticon = true;
            } else if (spec.startsWith("(num", pos)) {
                // Constraint 2 is TextField.NUMERIC, applied to the field chosen by a "-N" suffix,
                // so "(num-1)" targets the second field.
                this.fields[fieldIndex(spec, pos)].setConstraints(2);
                this.numeric = true;
            } else if (spec.startsWith("(phone", pos)) {
                // Constraint 3 is TextField.PHONENUMBER; the phone flag also makes the TextBox use
                // it.
                this.fields[fieldIndex(spec, pos)].setConstraints(3);
                phone = true;
            } else if (spec.startsWith("(box)", pos)) {
                this.multiLine = true;
            } else if (spec.startsWith("(", pos)) {
                int limitEnd;
                if ((limitEnd = spec.indexOf('-', pos)) < 0 || limitEnd > spec.indexOf(')', pos)) {
                    limitEnd = spec.indexOf(')', pos);
                }
                int limit = Integer.parseInt(spec.substring(pos + 1, limitEnd));
                this.fields[fieldIndex(spec, pos)].setMaxSize(limit);
                maxLen = limit;
            }
            pos = spec.indexOf(')', pos) + 1;
        }

        Displayable screen;
        if (!this.multiLine) {
            int sep;
            if ((sep = spec.indexOf('\u001f', endIdx)) > 0) {
                footer = spec.substring(sep + 1);
                spec = spec.substring(0, sep);
            }

            Tokenizer3.begin(spec, endIdx + 1, "\u001e");
            String token;
            int idx = 0;
            int fieldIdx = 0;

            while ((token = Tokenizer3.nextToken()) != null) {
                int lineEnd;
                if ((lineEnd = token.indexOf('\u001d')) > 0) {
                    this.fields[idx].setLabel(token.substring(0, lineEnd));
                    int constraints = this.fields[idx].getConstraints();
                    // Constraints are lifted while the default is set, since MIDP's setString
                    // rejects text that breaks the field's constraints, then they are restored.
                    this.fields[idx].setConstraints(0);
                    this.fields[idx].setString(token.substring(lineEnd + 1));
                    this.fields[idx].setConstraints(constraints);
                } else {
                    this.fields[idx].setLabel(token);
                }
                ++idx;
                if (idx == this.fields.length) break;
            }

            Form form = new Form(title);
            for (int i = 0; i < this.fields.length; i++) {
                form.append(this.fields[i]);
            }
            if (footer != null) {
                form.append(footer);
            }
            screen = form;
        } else {
            TextBox textBox = new TextBox(title, "", maxLen, 0);
            if (phone) {
                textBox.setConstraints(3);
            } else if (this.numeric) {
                textBox.setConstraints(2);
            }
            int sepIdx;
            String label = spec.substring(endIdx + 1);
            if ((sepIdx = label.indexOf('\u001d')) > 0) {
                textBox.setTitle(label.substring(0, sepIdx));
                textBox.setString(label.substring(sepIdx + 1));
            } else {
                textBox.setTitle(label);
            }
            screen = textBox;
        }

        // Command type 4 is OK and 2 is BACK; commandAction tells them apart by label, so these
        // labels must match the strings it compares. The second command gets the insert label when
        // goods or emoticons are enabled.
        screen.addCommand(new Command("确定", 4, 1));
        if (!this.hasGoods && !this.isEmoticon) {
            screen.addCommand(new Command("返回", 2, 2));
        } else {
            screen.addCommand(new Command("插入", 2, 2));
        }

        screen.setCommandListener(this);
        this.form = screen;
        MainCanvas3.showScreen(screen);
    }

    // Field index from a trailing "-N" before the closing ')', otherwise 0
    private static int fieldIndex(String spec, int pos) {
        // Only one digit after '-' counts: in "(num-12)" the character before '2' is '1', so field
        // 0 is used.
        int closePos = spec.indexOf(')', pos) - 1;
        char digit;
        if ((digit = spec.charAt(closePos)) >= '0' && digit <= '9' && spec.charAt(closePos - 1) == '-') {
            return spec.charAt(closePos) - '0';
        }
        return 0;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (!MultiME.previewCommandAction(this, cmd, d)) {
            if (d == this.form) {
                Object obj = null;
                String text = null;
                int i;
                if (this.multiLine) {
                    TextBox tb;
                    text = sanitize((tb = (TextBox)this.form).getString());
                } else {
                    String firstVal = this.fields[0].getString();
                    text = sanitize(firstVal);
                    for (i = 1; i < this.fields.length; i++) {
                        String field = this.fields[i].getString();
                        text = new StringBuffer().append(text).append('\u001e').append(sanitize(field)).toString();
                    }
                }

                String label = cmd.getLabel();
                if ("确定".equals(label)) {
                    MainCanvas3.showScreen(MainCanvas3.instance);
                    // With a prefix starting "chatfb", an empty entry closes the screen without
                    // sending.
                    if ("".equals(text) && this.prefix.startsWith("chatfb")) {
                        return;
                    }
                    // In numeric mode, a first character that is not a digit, for example a
                    // leading '-', reopens the form from the saved spec instead of sending.
                    if (this.numeric && text.length() > 0 && (text.charAt(0) < '0' || text.charAt(0) > '9')) {
                        this.buildForm(this.spec);
                        return;
                    }
                    String cmdText = new StringBuffer().append(this.prefix).append(text).toString();
                    // An empty prefix with empty text sends "?".
                    if ("".equals(cmdText)) {
                        MainCanvas3.sendCommand("?");
                    } else {
                        // Goods data is attached only once: after "{goods}id|name" is appended,
                        // the statics are cleared.
                        if (goodsTag != null && cmdText.indexOf(goodsTag) != -1) {
                            cmdText = new StringBuffer().append(cmdText).append("{goods}").append(goodsId).append('|').append(goodsName).toString();
                            goodsTag = null;
                            goodsId = null;
                            goodsName = null;
                        }
                        MainCanvas3.overlay = null;
                        MainCanvas3.sendCommand(cmdText);
                    }
                } else if ("插入".equals(label)) {
                    MainCanvas3.showScreen(MainCanvas3.instance);
                    if (this.isEmoticon) {
                        if (goodsTag != null && text.indexOf(goodsTag) != -1) {
                            MainCanvas3.messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                        } else {
                            MainCanvas3.messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                        }
                    } else if (this.hasGoods) {
                        if (goodsTag != null && text.indexOf(goodsTag) != -1) {
                            MainCanvas3.messageQueue.addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                        } else {
                            MainCanvas3.messageQueue.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                        }
                    }
                } else if ("返回".equals(label)) {
                    MainCanvas3.showScreen(MainCanvas3.instance);
                    MainCanvas3.overlay = null;
                    MainCanvas3.sendCommand(new StringBuffer().append(this.prefix).append('\u001d').append("back").toString());
                }
            }
        }
    }

    // Removes control characters and unbalanced braces; unknown {tags} become {:-D}
    private static String sanitize(String text) {
        // Open-brace positions are kept on a stack, so a '}' pairs with the nearest unmatched '{';
        // content not found in MainCanvas3.nameList is replaced. For "a{zz}b" with zz unknown, the
        // braces and content become "{:-D}", and i moves to the new '}', so scanning resumes after
        // it.
        StringBuffer sb = new StringBuffer(text);
        Vector bracketIndices = new Vector();
        int removed = 0;

        for (int i = 0; i < sb.length(); i++) {
            // Any character below a space, including \n and \r, is deleted, and i steps back so
            // the shifted character is checked.
            if (sb.charAt(i) == '\n' || sb.charAt(i) == '\r' || sb.charAt(i) < ' ') {
                sb.deleteCharAt(i);
                --i;
            } else if (sb.charAt(i) == '{') {
                bracketIndices.addElement(new Integer(i));
            } else if (sb.charAt(i) == '}') {
                if (bracketIndices.size() != 0) {
                    int openPos = ((Integer) bracketIndices.lastElement()).intValue();
                    bracketIndices.removeElementAt(bracketIndices.size() - 1);
                    String content = sb.toString().substring(openPos + 1, i);
                    boolean found = false;
                    for (int j = 0; j < MainCanvas3.nameList.length; j++) {
                        if (content.equals(MainCanvas3.nameList[j])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        sb.delete(openPos, i + 1);
                        sb.insert(openPos, "{:-D}");
                        i = openPos + 4;
                    }
                } else {
                    // A '}' with no open brace is dropped.
                    sb.deleteCharAt(i);
                    --i;
                }
            }
        }

        // Unmatched '{' are removed from the last one backward, so the positions stored before
        // them stay valid.
        while (bracketIndices.size() > 0) {
            sb.deleteCharAt(((Integer) bracketIndices.lastElement()).intValue());
            bracketIndices.removeElementAt(bracketIndices.size() - 1);
        }

        return sb.toString();
    }

    /**
     * Draws a white screen with a box up to 100 pixels tall, a header and a 3x3 grid. Each
     * 33-pixel column shows its key digit and then, 10 pixels in, the cell for index page * 9 +
     * row * 3 + col. With boxH 100 and fontHeight 16, cellH is (100 - 16 - 8) / 3 = 25.
     */
    public final void paint(Graphics g) {
        int screenW = this.getWidth();
        int screenH = this.getHeight();
        g.setFont(MainCanvas3.font);
        int maxW;
        if ((maxW = MainCanvas3.font.stringWidth("按数字键选择")) > 100) {
            maxW = maxW;
        } else {
            maxW = 100;
        }

        g.setClip(0, 0, screenW, screenH);
        g.setColor(16777215);
        g.fillRect(0, 0, screenW, screenH);

        int boxH;
        if (100 > screenH) {
            boxH = screenH;
        } else {
            boxH = 100;
        }

        int cellH = (boxH - MainCanvas3.fontHeight - 8) / 3;
        int boxX = (screenW - 100) / 2;
        int boxY = (screenH - boxH) / 2;

        // On screens 208 pixels or wider the frame is widened to fit the header text, to at least
        // 100 pixels; the grid still uses the 100-pixel boxX.
        if (MainCanvas3.screenWidth >= 208) {
            g.setColor(16777215);
            g.fillRect((screenW - maxW) / 2, boxY, maxW, boxH);
            g.setColor(0);
            g.drawRect((screenW - maxW) / 2, boxY, maxW - 1, boxH - 1);
            g.fillRect((screenW - maxW) / 2 + 2, boxY + 2, maxW - 4, MainCanvas3.fontHeight);
        } else {
            g.setColor(16777215);
            g.fillRect(boxX, boxY, 100, boxH);
            g.setColor(0);
            g.drawRect(boxX, boxY, 99, boxH - 1);
            g.fillRect(boxX + 2, boxY + 2, 96, MainCanvas3.fontHeight);
        }

        g.setColor(16777215);
        g.drawString("按数字键选择", screenW / 2, boxY + 2, 17);
        g.setColor(0);
        int rowY = boxY + 4 + MainCanvas3.fontHeight;

        for (int row = 0; row < 3; row++) {
            int colX = boxX + 2;
            for (int col = 0; col < 3; col++) {
                // The clip keeps each cell's drawing within its 33 by cellH area.
                g.setClip(colX, rowY, 33, cellH);
                g.drawString(String.valueOf(row * 3 + col + 1), colX, rowY, 20);
                colX += 10;
                MainCanvas3.instance.drawCell(g, colX, rowY, this.page * 9 + row * 3 + col);
                colX += 23;
            }
            rowY += cellH;
        }

        // Sprites 0 and 1 sit at the bottom left and right of the box, near the two strips
        // pointerPressed treats as page switches.
        MainCanvas3.instance.drawSmallSprite(g, boxX + 2, boxY + boxH - 11, 0);
        MainCanvas3.instance.drawSmallSprite(g, boxX + 87, boxY + boxH - 11, 1);
    }

    /**
     * Keys go to MultiME.globalKeyPressed rather than being handled here directly.
     */
    public void keyPressed(int n) {
        MultiME.globalKeyPressed(this, n);
    }

    /**
     * Repeats paint's geometry. A tap in a 30 by 10 strip at the bottom left or right of the box
     * flips the page; a tap in the grid picks column gridX / 33 and row gridY / cellH. With cellH
     * 25, offsets 40 and 30 give column 1, row 1, so name index 4 + page * 9. The name is appended
     * as "{name}" only if the result fits the first field's max size, and the form is shown again
     * either way.
     */
    public final void pointerPressed(int x, int y) {
        int boxH;
        if (100 > this.getHeight()) {
            boxH = this.getHeight();
        } else {
            boxH = 100;
        }
        int boxX = (this.getWidth() - 100) / 2;
        int boxY = (this.getHeight() - boxH) / 2;
        int[] point = new int[]{x, y};
        int cellH = (boxH - MainCanvas3.fontHeight - 8) / 3;
        int gridX = x - boxX - 2;
        int gridY = y - boxY - 4 - MainCanvas3.fontHeight;
        if (!MainCanvas3.isInRect(point, boxX, boxY + 90, 30, 10) &&
            !MainCanvas3.isInRect(point, boxX + 70, boxY + 90, 30, 10)) {
            if (gridX >= 0 && gridX < 99 && gridY >= 0 && cellH > 0 && gridY < cellH * 3) {
                String charName = MainCanvas3.nameList[gridX / 33 + gridY / cellH * 3 + this.page * 9];
                if ((charName = new StringBuffer().append(this.fields[0].getString()).append('{').append(charName).append('}').toString()).length() <= this.fields[0].getMaxSize()) {
                    this.fields[0].setString(charName);
                }
                MainCanvas3.showScreen(this.form);
            } else if (MainCanvas3.isInRect(point, 0, MainCanvas3.screenHeight - 20, 50, MainCanvas3.screenHeight) ||
                       MainCanvas3.isInRect(point, MainCanvas3.screenWidth - 50, MainCanvas3.screenHeight - 20, 50, MainCanvas3.screenHeight)) {
                MainCanvas3.showScreen(this.form);
            }
        } else {
            this.page = 1 - this.page;
            this.repaint();
        }
    }

    /**
     * Repeats the static initializer's MultiME.classLoaded call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ke");
    }

    /**
     * Key codes 49 to 57 are Canvas.KEY_NUM1 to KEY_NUM9, so key '1' picks name page * 9 and '9'
     * picks page * 9 + 8, appended as "{name}" when it fits. Codes -6 and -7 return to the form,
     * and -3 and -4 flip the page.
     */
    public void __keyPressed(int n) {
        if (n >= 49 && n <= 57) {
            String text = this.fields[0].getString();
            String s = new StringBuffer().append(text).append('{').append(MainCanvas3.nameList[n - 49 + this.page * 9]).append('}').toString();
            if (s.length() <= this.fields[0].getMaxSize()) {
                this.fields[0].setString(s);
            }
            MainCanvas3.showScreen(this.form);
        } else {
            if (n == -6 || n == -7) {
                MainCanvas3.showScreen(this.form);
                return;
            }
            if (n == -3 || n == 52 || n == -4 || n == 54) {
                this.page = 1 - this.page;
                this.repaint();
            }
        }
    }

    public void keyRepeated(int n) {
        MultiME.globalKeyRepeated(this, n);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int n) {
        MultiME.globalKeyReleased(this, n);
    }

    public void __keyReleased(int keyCode) {
    }

    /**
     * Resets the goods statics shared by all instances.
     */
    public static void staticSuperCleaningRoutine() {
        goodsName = null;
        goodsTag = null;
        goodsId = null;
    }
}
