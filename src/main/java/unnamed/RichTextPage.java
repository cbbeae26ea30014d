/*
 * Lays out and drives a scrolling form page. parse splits a markup string into header options and
 * a sequence of text segments and numbered input fields, and packs them into screen-width rows
 * held in blocks. draw paints the visible rows, the scroll arrows and the footer labels, and
 * nudges scrollY each frame until the selected field is on screen. lookup turns key codes into
 * selection moves, a submit or cancel command, or a TextBox for the selected field, and
 * commandAction applies or discards that edit. The editing flag switches both draw and lookup into
 * an emoticon picker that appends labels to the open TextBox.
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

public final class RichTextPage implements Renderer2, CommandListener
{
    private FakeDisplay display;
    /**
     * Screen y just below the last row as of the latest draw, that is scrollY plus the sum of row
     * heights; a value above GameCanvas3.height - 22 means more content lies below the viewport.
     */
    private int contentHeight;
    /**
     * Vertical offset of the rows, zero or negative, moved in steps of 16 by lookup and
     * keepCursorVisible.
     */
    private int scrollY;
    /**
     * Prefix put in front of every command this page sends; taken from the (x:...) header option.
     */
    private String anchor;
    /**
     * Footer labels are read from elements 1 and 3 of this array.
     */
    private String[] choices;
    private boolean lineMode;
    /**
     * Carried from one wrapped text segment to the next: passed into MenuItem3.wrap and refreshed
     * from MenuItem3.lastColor after each call.
     */
    private char lastCharType;
    private TextLine3[] blocks;
    /**
     * Rows being built during parse; released once they are copied into blocks.
     */
    private Vector blockList;
    /**
     * Row currently being filled; null means the next item starts a new row.
     */
    private TextLine3 currentBlock;
    /**
     * 1-based index of the highlighted input field, kept within 1..linkCount by lookup; it matches
     * the number parse gives each InputItem.
     */
    private int selected;
    private InputItem activeInput;
    private TextBox inputBox;
    /**
     * Index into blocks of the row holding activeInput, set by findInputItem so commandAction can
     * grow that row.
     */
    private int activeBlock;
    /**
     * Set when the selection moves; draw keeps calling keepCursorVisible until the selected row
     * fits the viewport.
     */
    private boolean scrollPending;
    /**
     * Number of input fields parsed so far; also the number handed to the newest one.
     */
    private int linkCount;
    /**
     * True while the emoticon picker replaces the page in both draw and lookup.
     */
    private boolean editing;
    /**
     * Picker page, 0 or 1, choosing which nine labels and icons the number keys map to.
     */
    private int emojiPage;
    private static String numberHint;
    private static String pageHint;
    
    static {
        MultiME.classLoaded("hw");
        RichTextPage.numberHint = "按数字键选择";
        RichTextPage.pageHint = "左右键翻页";
    }
    
    /**
     * selected starts at 1 because parse numbers the first field 1.
     */
    public RichTextPage(final FakeDisplay display) {
        this.display = display;
        this.lastCharType = '9';
        this.blockList = new Vector();
        this.selected = 1;
    }
    
    /**
     * Must run before draw or lookup, since both read blocks. Everything before the first '>' is
     * header options, each closed by ')', and the option scan starts at offset 5.
     */
    public final void parse(final String str) {
        // options in parentheses come before the '>'
        final int i = str.indexOf(62);
        int n = 5;
        while (n >= 0 && n < i) {
            if (str.startsWith("(x:", n)) {
                this.anchor = str.substring(n + 3, str.indexOf(41, n));
            }
            else if (str.startsWith("(c:", n)) {
                this.choices = GameFlow.parseChoices(str.substring(n + 3, str.indexOf(41, n)));
            }
            else if (str.startsWith("(line", n)) {
                this.lineMode = true;
            }
            // Moves past the ')' that closes the current option.
            n = str.indexOf(41, n) + 1;
        }
        // Without a (c:...) option the footer falls back to a default confirm/back pair.
        if (this.choices == null) {
            this.choices = GameFlow.parseChoices("[]{ok}确定|[]{del}返回");
        }
        int n2 = i + 1;
        // each "[...]" is an input field; '\u001a' ends the current line
        while (true) {
            final int index = str.indexOf(91, n2);
            int index2 = str.indexOf(93, index + 1);
            // Stops when no further bracket pair remains; the tail after the last field is
            // appended below.
            if (index < 0 || index2 <= index) {
                break;
            }
            if (index > 0) {
                this.appendText(str.substring(n2, index));
                if (str.charAt(index - 1) == '\u001a' && this.currentBlock != null) {
                    this.blockList.addElement(this.currentBlock);
                    this.currentBlock = null;
                }
            }
            final InputItem input = new InputItem();
            // Fields are numbered 1, 2, 3 in document order; the number ties a field to selected.
            ++this.linkCount;
            input.parse(str, index, index2, this.linkCount);
            this.appendItem(input);
            if (index2 < str.length() - 3 && str.charAt(index2 + 1) == '\u001a' && this.currentBlock != null) {
                this.blockList.addElement(this.currentBlock);
                this.currentBlock = null;
                ++index2;
            }
            n2 = index2 + 1;
        }
        this.appendText(str.substring(n2));
        // Flushes the last, partly filled row.
        if (this.currentBlock != null) {
            this.blockList.addElement(this.currentBlock);
            this.currentBlock = null;
        }
        // Freezes the rows into an array; blockList is not needed afterwards.
        this.blocks = new TextLine3[this.blockList.size()];
        this.blockList.copyInto(this.blocks);
        this.blockList = null;
        this.currentBlock = null;
    }
    
    @Override
    public final int[] transform(final int[] array) {
        return null;
    }
    
    /**
     * Always consumes the key by returning -1000, and passes -1000 itself straight back as a
     * no-op. Game actions follow the MIDP Canvas codes: 1 up, 6 down, 2 left, 5 right.
     */
    @Override
    public final int lookup(final int n) {
        if (n == -1000) {
            return n;
        }
        final int gameAction = GameCanvas3.instance.getGameAction(n);
        if (this.editing) {
            // Keys '1' to '9' append the matching label in braces; on page 1, key '3' (51) picks
            // menuLabels[51 - 49 + 9] = menuLabels[11]. Text that would exceed the box's maximum
            // size is dropped, and either way the TextBox is shown again.
            if (n >= 49 && n <= 57) {
                final String string = this.inputBox.getString() + "{" + GameCanvas3.menuLabels[n - 49 + this.emojiPage * 9] + "}";
                if (string.length() <= this.inputBox.getMaxSize()) {
                    this.inputBox.setString(string);
                }
                this.display.setCurrent(this.inputBox);
            }
            else if (n != -6 && n != -7) {
                // Left or right flips the picker page between 0 and 1.
                if (gameAction == 2 || gameAction == 5) {
                    this.emojiPage = 1 - this.emojiPage;
                }
            }
            else {
                this.display.setCurrent(this.inputBox);
            }
        }
        else if (gameAction == 1) {
            // Scrolls up one step only while content sits above the top; the selection stops at
            // field 1.
            if (this.scrollY < 0) {
                this.scrollY += 16;
            }
            if (this.selected > 1) {
                --this.selected;
                this.scrollPending = true;
            }
        }
        else if (gameAction == 6) {
            // Scrolls down only while content reaches past the viewport, whose height is the
            // screen minus a 22-pixel footer.
            if (this.contentHeight > GameCanvas3.height - 22) {
                this.scrollY -= 16;
            }
            if (this.selected < this.linkCount) {
                ++this.selected;
                this.scrollPending = true;
            }
        }
        else if (n == -6) {
            // The submission is the anchor followed by each row's text, in row order.
            final StringBuffer sb = new StringBuffer();
            if (this.anchor != null) {
                sb.append(this.anchor);
            }
            for (int i = 0; i < this.blocks.length; ++i) {
                sb.append(this.blocks[i].toString());
            }
            GameCanvas3.sendCommand(sb.toString());
        }
        else if (n == -7) {
            GameCanvas3.sendCommand(this.anchor + "cancel");
        }
        else {
            // Any other key edits the selected field, if one exists, in a TextBox seeded with its
            // current text, length limit and constraints; commandAction handles the outcome.
            final InputItem activeInput = this.findInputItem(this.selected);
            this.activeInput = activeInput;
            if (activeInput != null) {
                this.inputBox = new TextBox("输入最多" + this.activeInput.maxLength + "字", this.activeInput.text, this.activeInput.maxLength, this.activeInput.constraints);
                final Command ok = new Command("确定", 1, 1);
                final Command cancel = new Command("返回", 2, 1);
                this.inputBox.addCommand(ok);
                this.inputBox.addCommand(cancel);
                if (this.activeInput.allowsEmoticons) {
                    final Command action = new Command("表情", 1, 1);
                    this.inputBox.addCommand(action);
                }
                this.inputBox.setCommandListener(this);
                this.display.setCurrent(this.inputBox);
            }
        }
        return -1000;
    }
    
    @Override
    public final void draw(final Graphics graphics) {
        GameCanvas3.instance.drawButtonPanel(graphics, 0, 0, GameCanvas3.width, GameCanvas3.height);
        if (this.editing) {
            // Row pitch of the 3x3 picker grid inside its 100-pixel box after the header and
            // footer bars; with a 16-pixel font, (100 - 32) / 3 = 22.
            final int n = (100 - GameCanvas3.fontHeight * 2) / 3;
            final int n2 = (GameCanvas3.width - 100) / 2;
            final int n3 = (GameCanvas3.height - 100) / 2;
            graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            graphics.setColor(16777215);
            graphics.fillRect(n2, n3, 100, 100);
            graphics.setColor(0);
            graphics.drawRect(n2, n3, 99, 99);
            graphics.fillRect(n2 + 2, n3 + 2, 96, GameCanvas3.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(RichTextPage.numberHint, GameCanvas3.width / 2, n3 + 2, 17);
            graphics.setColor(0);
            graphics.fillRect(n2 + 2, n3 + (100 - GameCanvas3.fontHeight), 96, GameCanvas3.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(RichTextPage.pageHint, GameCanvas3.width / 2 - 6, n3 + (100 - GameCanvas3.fontHeight), 17);
            int n4 = n3 + 4 + GameCanvas3.fontHeight;
            graphics.setColor(0);
            for (int i = 0; i < 3; ++i) {
                int n5 = n2 + 2;
                for (int j = 0; j < 3; ++j) {
                    // Each cell is 33 pixels wide: the digit, then its icon 10 pixels in.
                    graphics.setClip(n5, n4, 33, n);
                    graphics.drawString(String.valueOf(i * 3 + j + 1), n5, n4, 20);
                    n5 += 10;
                    // Icon index is (2 + emojiPage) * 9 plus the cell number, so page 0 shows
                    // icons 18 to 26 and page 1 shows 27 to 35.
                    GameCanvas3.instance.drawIcon(graphics, n5, n4, (2 + this.emojiPage) * 9 + i * 3 + j);
                    n5 += 23;
                }
                n4 += n;
            }
            GameCanvas3.instance.drawSmallSign(graphics, n2 + 2, n3 + 100 - 11, 0);
            GameCanvas3.instance.drawSmallSign(graphics, n2 + 87, n3 + 100 - 11, 1);
        }
        else {
            if (this.blocks != null) {
                // Rows outside the viewport are not drawn, yet each row's height still advances
                // n6.
                int n6 = this.scrollY;
                for (int k = 0; k < this.blocks.length; ++k) {
                    final int b = this.blocks[k].height;
                    final int n7 = GameCanvas3.height - 22;
                    if (n6 + b > 0 && n6 < n7) {
                        this.blocks[k].draw(graphics, 0, n6, this.selected, this.lineMode);
                    }
                    n6 += this.blocks[k].height;
                }
                // Storing the end position lets lookup and the down-arrow check tell whether
                // content runs past the bottom.
                this.contentHeight = n6;
            }
            // Runs once per frame, so a long jump is animated 16 pixels at a time.
            if (this.scrollPending) {
                this.keepCursorVisible();
            }
            if (this.scrollY < 0) {
                // tick % 6 makes the arrows bob by up to 5 pixels.
                GameCanvas3.instance.drawSmallSign(graphics, GameCanvas3.width - 20, GameCanvas3.tick % 6, 2);
            }
            if (this.contentHeight > GameCanvas3.height - 22) {
                GameCanvas3.instance.drawSmallSign(graphics, GameCanvas3.width - 20, GameCanvas3.height - 22 - 20 + GameCanvas3.tick % 6, 3);
            }
            if (this.choices != null) {
                GameCanvas3.instance.drawFooterLabels(graphics, this.choices[1], this.choices[3], false);
            }
        }
    }
    
    /**
     * Finds the first row whose running field count reaches selected; with per-row counts 0, 2, 1
     * and selected 3, that is the third row, whose top is scrollY plus the first two heights. A
     * row partly above the top scrolls content down 16, one past the bottom scrolls it up 16, and
     * scrollPending clears once it fits. If no row matches, both bounds stay 0 and scrolling
     * stops.
     */
    private void keepCursorVisible() {
        int log = 0;
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < this.blocks.length; ++i) {
            if (n2 + this.blocks[i].linkCount >= this.selected) {
                n3 = this.scrollY + n;
                log = this.scrollY + n + this.blocks[i].height;
                break;
            }
            n += this.blocks[i].height;
            n2 += this.blocks[i].linkCount;
        }
        if (n3 >= 0 && log < GameCanvas3.height - 22) {
            this.scrollPending = false;
        }
        else if (n3 < 0) {
            this.scrollY += 16;
        }
        else if (log > GameCanvas3.height - 22) {
            this.scrollY -= 16;
        }
        // Also clears the flag when the row's bottom lands exactly on the viewport edge, a case
        // the first test excludes.
        if (n3 >= 0 && log <= GameCanvas3.height - 22) {
            this.scrollPending = false;
        }
    }
    
    /**
     * Linear search over every row's items for the InputItem numbered n, recording its row in
     * activeBlock; returns null when none matches.
     */
    private InputItem findInputItem(final int n) {
        for (int i = 0; i < this.blocks.length; ++i) {
            for (int j = 0; j < this.blocks[i].items.length; ++j) {
                if (this.blocks[i].items[j] instanceof InputItem) {
                    final InputItem inputItem = (InputItem)this.blocks[i].items[j];
                    if (inputItem.index == n) {
                        this.activeBlock = i;
                        return inputItem;
                    }
                }
            }
        }
        return null;
    }
    
    private void appendText(final String s) {
        int i = 0;
        while (i < s.length()) {
            final MenuItem3 textSegment = new MenuItem3();
            final int n = (this.currentBlock == null) ? 0 : this.currentBlock.width;
            if (GameCanvas3.width - n < GameCanvas3.titleWidth / 2 && this.currentBlock != null) {
                this.blockList.addElement(this.currentBlock);
                this.currentBlock = null;
            }
            else {
                // wrap returns the index where the next segment begins.
                i = textSegment.wrap(s, i, GameCanvas3.width - n, this.lastCharType, this.lastCharType);
                this.lastCharType = MenuItem3.lastColor;
                this.appendItem(textSegment);
                if (i >= s.length() - 1 || i <= 0 || s.charAt(i - 1) != '\u001a') {
                    continue;
                }
                this.blockList.addElement(this.currentBlock);
                this.currentBlock = null;
            }
        }
    }
    
    /**
     * Adds a text segment or input field to the current row, opening a row when none exists. An
     * item that would push the row past the screen width closes it and is retried on a new, empty
     * row, which takes it whatever its width, so the recursion is one level deep.
     */
    private void appendItem(final Object o) {
        if (this.currentBlock == null) {
            this.currentBlock = new TextLine3();
            if (o instanceof InputItem) {
                this.currentBlock.add((InputItem)o);
            }
            else {
                this.currentBlock.add((MenuItem3)o);
            }
        }
        else if (o instanceof InputItem) {
            final InputItem inputItem = (InputItem)o;
            if (this.currentBlock.width + inputItem.width > GameCanvas3.width) {
                this.blockList.addElement(this.currentBlock);
                this.currentBlock = null;
                this.appendItem(o);
            }
            else {
                this.currentBlock.add(inputItem);
            }
        }
        else {
            final MenuItem3 textSegment = (MenuItem3)o;
            if (this.currentBlock.width + textSegment.width > GameCanvas3.width) {
                this.blockList.addElement(this.currentBlock);
                this.currentBlock = null;
                this.appendItem(o);
            }
            else {
                this.currentBlock.add(textSegment);
            }
        }
    }
    
    @Override
    public final byte choose(final Vector vector) {
        return 0;
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // MultiME.previewCommandAction sees the command first and can claim it.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (displayable == this.inputBox) {
            // Confirm stores the text and grows the row if the field became taller; confirm and
            // back both drop the TextBox and return to the canvas.
            if (command.getLabel().equals("确定")) {
                this.activeInput.setText(this.inputBox.getString());
                if (this.blocks[this.activeBlock].height < this.activeInput.height) {
                    this.blocks[this.activeBlock].height = this.activeInput.height;
                }
                this.inputBox = null;
                this.editing = false;
                this.display.setCurrent(GameCanvas3.instance);
            }
            else if (command.getLabel().equals("返回")) {
                this.inputBox = null;
                this.editing = false;
                this.display.setCurrent(GameCanvas3.instance);
            }
            else if (command.getLabel().equals("表情")) {
                // The emoticon command keeps inputBox so the picker can append to it and show it
                // again.
                this.editing = true;
                this.display.setCurrent(GameCanvas3.instance);
            }
        }
    }

    /**
     * Clears the hint strings that picker-mode draw passes to drawString; staticClinitSuperClone
     * restores them with the same values the static initializer sets.
     */
    public static void staticSuperCleaningRoutine() {
        RichTextPage.numberHint = null;
        RichTextPage.pageHint = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hw");
        RichTextPage.numberHint = "按数字键选择";
        RichTextPage.pageHint = "左右键翻页";
    }
}
