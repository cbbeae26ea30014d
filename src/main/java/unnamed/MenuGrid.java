/*
 * Turns a one-string layout spec into a scrollable grid of ListItem cells and runs it as a UI
 * layer. parseLayout must run first, since it builds the cell matrix, column widths and row height
 * that every other method reads. render then scrolls the view a step towards the selected cell,
 * draws title, highlight, grid lines, cells and scroll signs, and refreshes titleHeight, which
 * transformArray uses to hit-test taps. Key input goes through mapIndex, which moves the row-major
 * selection index with wraparound or, on activation or cancel, sends actionPrefix plus the cell's
 * text (or "?") through GameCore.sendCommand and removes this grid from the UI layer list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// Grid-layout menu screen. Parses a compact layout spec ("(cells:4*4)...|items")
// into a cell matrix, then handles cursor movement, touch-to-highlight and
// activation of each cell.
public final class MenuGrid implements RenderHook
{
    /**
     * Grid size from the (cells:R*C) option; zero in either makes parseLayout return false.
     */
    private int rowCount;
    private int columnCount;
    /**
     * Row-major cell matrix; spec entries left empty stay null, and drawing, hit-testing and
     * activation skip them.
     */
    private ListItem[][] cells;
    /**
     * Pixel width per column: twice GameCore.titleWidth by default, overridden by (spl:), and all
     * scaled down together when their sum reaches the screen width.
     */
    private int[] columnWidths;
    /**
     * 'r' right-aligns and 'c' centres cells within their column; any other char leaves them at
     * the column's left edge.
     */
    private char align;
    private int rowHeight;
    /**
     * When set, activation sends the first cell in the selected row that has text, and the
     * highlight spans the whole row.
     */
    private boolean rowMode;
    private boolean drawLines;
    private ListItem title;
    private int offsetX;
    private int offsetY;
    /**
     * Parsed soft-key data; render draws entries 1 and 3 as the left and right labels.
     */
    public String[] softKeys;
    /**
     * Prepended to every command this grid sends.
     */
    private String actionPrefix;
    /**
     * Row-major index of the focused cell: row = selected / columnCount, column = selected %
     * columnCount.
     */
    private int selected;
    /**
     * -1 makes render tile the background image first; both the constructor and (bg) set -1.
     */
    private int backgroundMode;
    private int totalWidth;
    private boolean noFocus;
    /**
     * With (noFirst), navigation never stops on row 0 and scrolling keeps an extra row's height
     * clear under the title.
     */
    private boolean skipFirst;
    /**
     * Set by each render call and read by transformArray, so tap hit-testing uses the title height
     * of the last frame.
     */
    public int titleHeight;

    public MenuGrid()
    {
        this.actionPrefix = "";
        this.backgroundMode = -1;
        // Minimum row height; parseLayout raises it to the tallest cell.
        this.rowHeight = GameCore.fontHeight;
        this.align = 'l';
        this.noFocus = false;
        this.skipFirst = false;
        this.drawLines = true;
    }

    // Parse the grid layout spec into cells, column widths and behaviour flags.
    public final boolean parseLayout(final String s) {
        // Options are the parenthesised groups before '>'; scanning starts at index 6, so the
        // first six characters are never read as options, and each step jumps past the next ')'.
        // With no ')' left, indexOf gives -1, n becomes 0 and the loop ends.
        final int i = s.indexOf('>');
        for (int n = 6; n > 0 && n < i; n = s.indexOf(")", n) + 1) {
            if (s.startsWith("(c:", n)) {
                final String substring = s.substring(n + 3, s.indexOf(')', n));
                final int index = substring.indexOf('|');
                // (c:left|right): the text before '|' and the text after it go to IconParser as
                // the two soft keys.
                this.softKeys = IconParser.parseSoftKeys(substring.substring(0, index), substring.substring(index + 1));
            }
            else if (s.startsWith("(cells:", n)) {
                final String substring2 = s.substring(n + 7, s.indexOf(")", n));
                final int index2 = substring2.indexOf('*');
                // (cells:R*C), e.g. (cells:3*4) gives 3 rows of 4 columns, each column starting
                // twice titleWidth wide.
                this.rowCount = Integer.parseInt(substring2.substring(0, index2));
                this.columnCount = Integer.parseInt(substring2.substring(index2 + 1));
                this.cells = new ListItem[this.rowCount][this.columnCount];
                this.columnWidths = new int[this.columnCount];
                for (int j = 0; j < this.columnWidths.length; ++j) {
                    this.columnWidths[j] = GameCore.titleWidth * 2;
                }
            }
            else if (s.startsWith("(x:", n)) {
                this.actionPrefix = s.substring(n + 3, s.indexOf(')', n));
            }
            else if (s.startsWith("(sel:", n)) {
                // The clamp uses the grid size parsed so far, so (sel:) needs (cells:) before it;
                // with no grid yet the bound is -1.
                this.selected = Integer.parseInt(s.substring(n + 5, s.indexOf(")", n)));
                if (this.selected > this.rowCount * this.columnCount - 1) {
                    this.selected = this.rowCount * this.columnCount - 1;
                }
            }
            else if (s.startsWith("(align:", n)) {
                this.align = s.charAt(n + 7);
            }
            else if (s.startsWith("(spl:", n)) {
                final String substring3 = s.substring(n + 5, s.indexOf(")", n));
                final int index3 = substring3.indexOf('*');
                // (spl:col*w) sets column col to titleWidth*w/2; e.g. titleWidth 40 and (spl:1*3)
                // gives column 1 a width of 60. Needs (cells:) earlier, since columnWidths is
                // created there.
                this.columnWidths[Integer.parseInt(substring3.substring(0, index3))] = GameCore.titleWidth * (Integer.parseInt(substring3.substring(index3 + 1)) + 0) / 2;
            }
            else if (s.startsWith("(row)", n)) {
                this.rowMode = true;
            }
            else if (s.startsWith("(noFocus)", n)) {
                this.noFocus = true;
            }
            else if (s.startsWith("(noFirst)", n)) {
                this.skipFirst = true;
                // Moves a default first-row selection to the first cell of the second row.
                if (this.selected == 0) {
                    this.selected += this.columnCount;
                }
            }
            else if (s.startsWith("(noline)", n)) {
                this.drawLines = false;
            }
            else if (s.startsWith("(bg)", n)) {
                this.backgroundMode = -1;
            }
        }
        if (this.columnCount == 0 || this.rowCount == 0) {
            return false;
        }
        this.totalWidth = 0;
        for (int k = 0; k < this.columnWidths.length; ++k) {
            this.totalWidth += this.columnWidths[k];
        }
        // Narrower grids are centred; e.g. a total of 180 on a 240 screen gives offsetX 30.
        if (this.totalWidth < GameCore.screenWidth) {
            this.offsetX = GameCore.screenWidth / 2 - this.totalWidth / 2;
        }
        else {
            // Otherwise every width is scaled by screenWidth/totalWidth; e.g. three 100 px columns
            // on a 240 screen each become 80. Integer division can leave the sum a little under
            // the screen width, while totalWidth is set to the full width.
            for (int l = 0; l < this.columnWidths.length; ++l) {
                this.columnWidths[l] = this.columnWidths[l] * GameCore.screenWidth / this.totalWidth;
            }
            this.totalWidth = GameCore.screenWidth;
        }
        // Text after '>' is an optional title up to the next '|', unless it begins with "|["; n2
        // then points at the '|' that starts the row data.
        int n2 = i + 1;
        if (!s.startsWith("|[", i + 1)) {
            n2 = s.indexOf("|", n2);
            (this.title = new ListItem()).setText(s.substring(i + 1, n2), 0, 1000, '9', '9');
        }
        // Rows are separated by '/'; each row is cut into cells at '|', starting at its second
        // character so its first character is skipped.
        StringUtil.initTokenizer(s, n2, "/");
        final Vector<String> vector = new Vector<String>();
        String nextToken;
        while ((nextToken = StringUtil.nextToken()) != null) {
            vector.addElement(nextToken);
        }
        ListItem listItem = null;
        for (int n3 = 0; n3 < this.rowCount && n3 < vector.size(); ++n3) {
            final String s2 = vector.elementAt(n3);
            if (s2.length() > 0) {
                int n4 = 0;
                StringUtil.initTokenizer(s2, 1, "|");
                String s3;
                while ((s3 = StringUtil.nextToken()) != null) {
                    // A zero-length token creates no cell but still uses up a column.
                    if (s3.length() > 0) {
                        listItem = new ListItem();
                        // A leading "[cmd]" part is put in text, the field mapIndex sends on
                        // activation; the rest of the token goes to setText.
                        if (s3.charAt(0) == '[') {
                            final int index4 = s3.indexOf(']');
                            listItem.text = s3.substring(1, index4);
                            s3 = s3.substring(index4 + 1);
                        }
                        listItem.setText(s3, 0, 1000, '9', '9');
                        listItem.maxWidth = this.columnWidths[n4];
                        this.cells[n3][n4] = listItem;
                        if (this.rowHeight < listItem.height) {
                            this.rowHeight = listItem.height;
                        }
                    }
                    // Cells beyond columnCount in a row are dropped.
                    if (++n4 >= this.columnCount) {
                        break;
                    }
                }
            }
        }
        if (this.softKeys == null) {
            // Default soft keys when no (c:) option was given.
            this.softKeys = IconParser.parseSoftKeys("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
        }
        return true;
    }

    // Map a game/key action onto grid navigation, activation of the selected cell or cancel.
    public final int mapIndex(final int action) {
        // Game actions 1, 6, 2, 5 and 8 are the MIDP Canvas UP, DOWN, LEFT, RIGHT and FIRE values;
        // raw codes -6 and -7 are what transformArray passes for the left and right soft buttons.
        final int gameAction = GameCore.mapKeyToGameAction(action);
        if (gameAction == 1) {
            if (this.selected >= this.columnCount) {
                this.selected -= this.columnCount;
            }
            else {
                // Moving up from row 0 wraps to the same column in the last row; e.g. with 3 rows
                // of 4, selected 1 becomes 9.
                this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
            }
            // With skipFirst, landing in row 0 wraps on to the last row instead; e.g. on 3x4,
            // selected 5 goes to 1, then 9.
            if (this.skipFirst && this.selected < this.columnCount) {
                this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
            }
        }
        else if (gameAction == 6) {
            if (this.selected < this.columnCount * (this.rowCount - 1)) {
                this.selected += this.columnCount;
            }
            else {
                // Down from the last row wraps to the same column of row 0, and skipFirst then
                // pushes it to row 1.
                this.selected %= this.columnCount;
            }
            if (this.skipFirst && this.selected < this.columnCount) {
                this.selected += this.columnCount;
            }
        }
        else if (gameAction == 2) {
            // Left and right walk the row-major index, wrapping between the first and last cell;
            // e.g. with skipFirst on 3x4, left from 4 gives 3, which is in row 0 and so becomes
            // 11.
            if (--this.selected < 0) {
                this.selected = this.columnCount * this.rowCount - 1;
            }
            if (this.skipFirst && this.selected < this.columnCount) {
                this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
            }
        }
        else if (gameAction == 5) {
            if (++this.selected > this.columnCount * this.rowCount - 1) {
                this.selected = 0;
            }
            // e.g. right from 11 wraps to 0 and, with skipFirst, lands on 4.
            if (this.skipFirst && this.selected < this.columnCount) {
                this.selected += this.columnCount;
            }
        }
        else if (gameAction == 8 || action == -6) {
            // Row mode sends the first cell in the selected row with non-null text and closes this
            // layer; a row with none does nothing.
            if (this.rowMode) {
                final int n = this.selected / this.columnCount;
                for (int i = 0; i < this.cells[n].length; ++i) {
                    if (this.cells[n][i] != null && this.cells[n][i].text != null) {
                        GameCore.sendCommand(String.valueOf(this.actionPrefix) + this.cells[n][i].text);
                        GameCore.uiLayer.layers.removeElement(this);
                        return -1000;
                    }
                }
            }
            else if (this.cells[this.selected / this.columnCount][this.selected % this.columnCount] != null && this.cells[this.selected / this.columnCount][this.selected % this.columnCount].text != null) {
                GameCore.sendCommand(String.valueOf(this.actionPrefix) + this.cells[this.selected / this.columnCount][this.selected % this.columnCount].text);
                GameCore.uiLayer.layers.removeElement(this);
            }
        }
        else if (action == -7) {
            // Cancel sends the prefix followed by "?" and closes the grid.
            GameCore.sendCommand(String.valueOf(this.actionPrefix) + "?");
            GameCore.uiLayer.layers.removeElement(this);
        }
        return -1000;
    }

    // Touch input: soft keys, scroll arrows and cell taps (tapping the selected cell again activates it).
    public final int[] transformArray(final int[] array) {
        // Soft-key and arrow taps clear GameCore.dragPos; every path returns null.
        if (array != null) {
            if (GameCore.hitsLeftButton(array)) {
                GameCore.dragPos = null;
                this.mapIndex(-6);
                return null;
            }
            if (GameCore.hitsRightButton(array)) {
                GameCore.dragPos = null;
                this.mapIndex(-7);
                return null;
            }
            // A 20x20 box at the top right and one 30 px above the bottom right cover the up and
            // down signs render draws there; they replay the UP and DOWN key codes.
            if (GameCore.hitTest(array, GameCore.screenWidth - 20, 0, 20, 20)) {
                this.mapIndex(GameCore.instance.getKeyCode(1));
                GameCore.dragPos = null;
                return null;
            }
            if (GameCore.hitTest(array, GameCore.screenWidth - 20, GameCore.screenHeight - 30, 20, 20)) {
                this.mapIndex(GameCore.instance.getKeyCode(6));
                GameCore.dragPos = null;
                return null;
            }
            // Cell rectangles are rebuilt as in render: rows start below titleHeight, step by
            // rowHeight and are shifted by offsetX and offsetY.
            int n = this.titleHeight;
            for (int i = 0; i < this.cells.length; ++i, n += this.rowHeight) {
                for (int j = 0; j < this.cells[i].length; ++j) {
                    if (this.cells[i][j] != null) {
                        int n3 = this.offsetX + this.columnOffset(j);
                        if (this.align == 'r') {
                            n3 += this.columnWidths[j] - this.cells[i][j].width;
                        }
                        else if (this.align == 'c') {
                            n3 += this.columnWidths[j] / 2 - this.cells[i][j].width / 2;
                        }
                        if (GameCore.hitTest(array, n3, this.offsetY + n, this.cells[i][j].width, this.rowHeight)) {
                            // A first tap on a cell moves the selection there; tapping the already
                            // selected cell activates it through the left soft key path.
                            if (this.selected != i * this.columnCount + j) {
                                this.selected = i * this.columnCount + j;
                            }
                            else {
                                this.mapIndex(-6);
                            }
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    public final byte encodeList(final Vector vector) {
        return 0;
    }

    // Keep the selected cell inside the visible screen area when scrolling.
    private void scrollToSelection(final int n, final int n2) {
        // n and n2 are the selected cell's screen x and y; render calls this every frame, so the
        // view moves 16 px per frame until the cell fits.
        if (n < 0) {
            this.offsetX += 16;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
        }
        else if (n + this.columnWidths[this.selected % this.columnCount] > GameCore.screenWidth) {
            this.offsetX -= 16;
        }
        // The top limit is the title height, plus one row when skipFirst keeps row 0 clear;
        // offsetY never rises above 0.
        if (n2 <= ((this.title == null) ? 0 : this.title.height) + (this.skipFirst ? this.rowHeight : 0)) {
            this.offsetY += 16;
            if (this.offsetY > 0) {
                this.offsetY = 0;
            }
        }
        // The bottom 22 px are kept off limits, matching render's visible-row cutoff.
        if (n2 + this.rowHeight > GameCore.screenHeight - 22) {
            this.offsetY -= 16;
        }
    }

    /**
     * Left edge of column n relative to offsetX; n = columnCount gives the total width, used for
     * the right border line.
     */
    private int columnOffset(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.columnWidths[i];
        }
        return n2;
    }

    public final void render(final Graphics graphics) {
        if (this.backgroundMode == -1) {
            GameCore.instance.drawTiledImage(graphics, "tou7", 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
        int n = 0;
        int n2 = 0;
        this.titleHeight = ((this.title == null) ? 0 : this.title.height);
        // Scrolls before drawing so this frame already uses the adjusted offsets.
        this.scrollToSelection(this.offsetX + this.columnOffset(this.selected % this.columnCount), this.offsetY + this.rowHeight * (this.selected / this.columnCount) + this.titleHeight);
        if (this.title != null && this.offsetY >= -this.titleHeight) {
            this.title.draw(graphics, 57, (GameCore.screenWidth - this.title.width) / 2, this.offsetY, false);
        }
        int n3 = 0;
        // n3 counts rows whose bottom edge stays above screenHeight - 22; e.g. offsetY 0, title
        // 20, rowHeight 30, screen 200: row 6 would start at 200 > 178, so n3 = 5 and rows 0 to 4
        // fit.
        for (int i = 0; i <= this.rowCount; ++i) {
            if (this.offsetY + this.titleHeight + this.rowHeight * i > GameCore.screenHeight - 22) {
                n3 = i - 1;
                break;
            }
            n3 = i;
        }
        if (n3 > this.rowCount) {
            n3 = this.rowCount;
        }
        if (!this.noFocus) {
            final int n4 = this.offsetX + this.columnOffset(this.selected % this.columnCount);
            final int n5 = this.offsetY + this.rowHeight * (this.selected / this.columnCount) + this.titleHeight;
            // Highlights only when the selected row lies within the n3 fitted rows.
            if (n5 < this.offsetY + this.titleHeight + this.rowHeight * n3) {
                graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                graphics.setColor(2196636);
                if (this.rowMode) {
                    // Row mode fills the full grid width plus 7 px.
                    graphics.fillRect(this.offsetX, n5, this.totalWidth + 7, this.rowHeight);
                }
                else {
                    graphics.fillRect(n4, n5, this.columnWidths[this.selected % this.columnCount], this.rowHeight);
                }
            }
        }
        if (this.drawLines) {
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.setColor(16777215);
            final int n6 = this.offsetY + this.titleHeight;
            // n3 + 1 horizontal rules and columnCount + 1 vertical ones frame the fitted rows.
            for (int line = 0; line <= n3; ++line) {
                graphics.drawLine(this.offsetX, n6 + this.rowHeight * line, this.offsetX + this.totalWidth, n6 + this.rowHeight * line);
            }
            for (int k = 0; k <= this.columnCount; ++k) {
                graphics.drawLine(this.offsetX + this.columnOffset(k), n6, this.offsetX + this.columnOffset(k), n6 + this.rowHeight * n3);
            }
        }
        int n7 = this.titleHeight;
        for (n = 0; n < this.cells.length; ++n) {
            for (int l = 0; l < this.cells[n].length; ++l) {
                if (this.cells[n][l] != null) {
                    int n8 = this.offsetX + this.columnOffset(l);
                    // Alignment only applies to cells narrower than their column; the last draw
                    // argument passes whether the cell overflows its column.
                    if (this.cells[n][l].width < this.columnWidths[l]) {
                        if (this.align == 'r') {
                            n8 += this.columnWidths[l] - this.cells[n][l].width;
                        }
                        else if (this.align == 'c') {
                            n8 += this.columnWidths[l] / 2 - this.cells[n][l].width / 2;
                        }
                    }
                    this.cells[n][l].draw(graphics, 57, n8, this.offsetY + n7, this.cells[n][l].width > this.columnWidths[l]);
                }
            }
            n7 += this.rowHeight;
            // Stops once the fitted rows are drawn; n is then the last drawn row's index, which
            // the down-sign check reads.
            if ((this.title == null) ? (n7 >= this.rowHeight * n3) : (n7 >= this.rowHeight * n3 + this.title.height)) {
                break;
            }
        }
        if (this.offsetY < 0) {
            // Up sign while scrolled down, bobbing with GameCore.tick.
            GameCore.instance.drawSign(graphics, GameCore.screenWidth - 10, GameCore.tick % 4, 2);
        }
        // Down sign while rows below the last drawn one remain.
        if (n < this.cells.length - 1) {
            GameCore.instance.drawSign(graphics, GameCore.screenWidth - 10, GameCore.screenHeight - 30 - GameCore.tick % 4, 3);
        }
        if (this.softKeys != null) {
            GameCore.instance.drawSoftKeys(graphics, this.softKeys[1], this.softKeys[3], false);
        }
    }

    /**
     * Reports this class to MultiME under the same key as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("nn");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("nn");
    }
}
