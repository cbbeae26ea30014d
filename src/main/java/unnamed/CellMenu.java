/*
 * Shows a scrollable grid menu built from one layout string: parseLayout reads options, an
 * optional title and rows of cells, and fits the columns to the screen. The selection is a single
 * index, row * columns + column, which lookup moves for key actions and transform moves for
 * pointer taps. Confirming sends commandPrefix plus the chosen cell's text through
 * GameCanvas3.sendCommand and removes the menu from GameCanvas3.uiLayer.layers. draw calls
 * scrollView each frame and sets headerHeight, which transform's hit tests read. parseLayout has
 * to fill cells and columnWidths before lookup, transform or draw index them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Callers get no result from lookup, transform or choose; the only outcome is a sent command.
 */
public final class CellMenu implements Renderer2
{  
    private MenuItem3 title;//标签
    /**
     * Put before every command sent on confirm or cancel; it stays empty unless an (x:...) option
     * sets it.
     */
    private String commandPrefix;
    /**
     * Indexed [row][column]. A slot stays null for an empty token or a missing row, and draw,
     * transform and lookup all skip null slots.
     */
    private MenuItem3[][] cells;
    private int rows;
    private int columns;
    /**
     * Width of each column in pixels. It starts at twice GameCanvas3.titleWidth, (spl:) can change
     * it, and it is then scaled to fit the screen.
     */
    private int[] columnWidths;
    /**
     * 'r' right-aligns and 'c' centres a cell in its column; any other value keeps it at the left
     * edge.
     */
    private char align;
    /**
     * Starts at one font line and grows to the tallest parsed cell, so all rows share one height.
     */
    private int rowHeight;
    /**
     * When true, the focus bar covers the whole row and confirming sends the first cell in the row
     * that has text.
     */
    private boolean rowMode;
    private boolean drawLines;
    
    /**
     * Linear index: with 3 columns, index 7 is row 2, column 1.
     */
    private int selected;
    /**
     * Scroll offsets added to every drawn position. offsetX also centres a narrow grid, and
     * scrollView caps both at 0 when scrolling back.
     */
    private int offsetX;
    private int offsetY;
    
    /**
     * Only -1 is tested; draw then tiles a background over the whole screen.
     */
    private int background;
    /**
     * Sum of the fitted column widths, used by the row focus bar and the horizontal grid lines.
     */
    private int totalWidth;
    
    private boolean noFocus;
    /**
     * Keeps lookup's key moves out of row 0; row 0 is still drawn and can still be tapped.
     */
    private boolean noFirst;
    
    /**
     * Title height, recomputed at the start of each draw. transform uses it as the top of the
     * grid, so taps depend on an earlier draw.
     */
    public int headerHeight;
    /**
     * Labels from parseButtons; draw passes entries 1 and 3 to the footer.
     */
    public String[] softKeys;

    /**
     * The grid stays empty here. Defaults are left alignment, focus bar and grid lines on,
     * background painted, and row height of one font line.
     */
    public CellMenu()
    {
        this.commandPrefix = "";
        this.background = -1;
        this.rowHeight = GameCanvas3.fontHeight;
        this.align = 'l';
        this.noFocus = false;
        this.noFirst = false;
        this.drawLines = true;
    }

    /**
     * Returns false unless a (cells:R*C) option gave nonzero counts; otherwise it fills cells,
     * sets the widths and offsets, and returns true.
     */
    public final boolean parseLayout(final String s) {
        String substring;
        // The first '>' ends the option area; the title and cell text follow it.
        final int end = s.indexOf(62);
        // options are written as "(name:value)" groups before the closing '>'
        int pos = 6;
        // Each pass handles the option at pos, then jumps past the next ')'. When no ')' is left,
        // indexOf gives -1, pos becomes 0 and the loop ends. Unknown options are skipped the same
        // way.
        while (pos > 0 && pos < end) {
            if (s.startsWith("(c:", pos)) {
                // (c:left|right) is split at its first '|' into the two button specs.
                substring = s.substring(pos + 3, s.indexOf(41, pos));
                final int index;
                this.softKeys = GameFlow.parseButtons(substring.substring(0, index = substring.indexOf(124)), substring.substring(index + 1));
            }
            else if (s.startsWith("(cells:", pos)) {
                final int close = s.indexOf(")", pos);
                substring = s.substring(pos + "(cells:".length(), close);
                final int star = substring.indexOf(42);
                // Rows come before '*' and columns after it, so (cells:3*2) gives 3 rows of 2.
                // Fresh arrays are made here, so (spl:) must come later in the string.
                this.rows = Integer.parseInt(substring.substring(0, star));
                this.columns = Integer.parseInt(substring.substring(star + 1));
                this.cells = new MenuItem3[this.rows][this.columns];
                this.columnWidths = new int[this.columns];
                for (int i = 0; i < this.columnWidths.length; ++i) {
                    this.columnWidths[i] = 2 * GameCanvas3.titleWidth;
                }
            }
            else if (s.startsWith("(x:", pos)) {
                this.commandPrefix = s.substring(pos + 3, s.indexOf(41, pos));
            }
            else if (s.startsWith("(sel:", pos)) {
                final int close = s.indexOf(")", pos);
                substring = s.substring(pos + "(sel:".length(), close);
                this.selected = Integer.parseInt(substring);
                // Clamped to the last cell. Before (cells:) the limit is -1, so (sel:) depends on
                // coming after it.
                if (this.selected > this.rows * this.columns - 1) {
                    this.selected = this.rows * this.columns - 1;
                }
            }
            else if (s.startsWith("(align:", pos)) {
                // Only the single character after the colon is kept.
                this.align = s.charAt(pos + "(align:".length());
            }
            else if (s.startsWith("(spl:", pos)) {
                int close = s.indexOf(")", pos);
                substring = s.substring(pos + "(spl:".length(), close);
                close = substring.indexOf(42);
                final String columnText = substring.substring(0, close);
                final String widthText = substring.substring(close + 1);
                final int column = Integer.parseInt(columnText);
                // (spl:col*w) makes a column w half-titleWidths wide: with titleWidth 40,
                // (spl:1*3) sets column 1 to 60 pixels.
                this.columnWidths[column] = GameCanvas3.titleWidth * Integer.parseInt(widthText) / 2;
            }
            else if (s.startsWith("(row)", pos)) {
                this.rowMode = true;
            }
            else if (s.startsWith("(noFocus)", pos)) {
                this.noFocus = true;
            }
            else if (s.startsWith("(noFirst)", pos)) {
                this.noFirst = true;
                // Moves a default selection of 0 to column 0 of row 1; a nonzero (sel:) value is
                // left as given.
                if (this.selected == 0) {
                    this.selected += this.columns;
                }
            }
            else if (s.startsWith("(noline)", pos)) {
                this.drawLines = false;
            }
            else if (s.startsWith("(bg)", pos)) {
                this.background = -1;
            }
            pos = s.indexOf(")", pos) + 1;
        }
        if (this.columns == 0 || this.rows == 0) {
            return false;
        }
        this.totalWidth = 0;
        for (int i = 0; i < this.columnWidths.length; ++i) {
            this.totalWidth += this.columnWidths[i];
        }
        // A narrower grid is centred. A wider one is scaled column by column, so widths 160 and
        // 160 on a 240-pixel screen become 120 each.
        if (this.totalWidth < GameCanvas3.width) {
            this.offsetX = GameCanvas3.width / 2 - this.totalWidth / 2;
        }
        else {
            for (int i = 0; i < this.columnWidths.length; ++i) {
                this.columnWidths[i] = this.columnWidths[i] * GameCanvas3.width / this.totalWidth;
            }
            this.totalWidth = GameCanvas3.width;
        }
        int start = end + 1;
        // The text between '>' and the next '|' becomes the title, unless "|[" follows '>'
        // directly.
        if (!s.startsWith("|[", end + 1)) {
            start = s.indexOf("|", start);
            this.title = new MenuItem3();
            final String titleText = s.substring(end + 1, start);
            this.title.wrap(titleText, 0, 1000, '9', '9');
        }
        TextUtil.begin(s, start, "/");
        final Vector<String> vector = new Vector<String>();
        String nextToken;
        // All '/'-separated row strings are gathered first, because the static TextUtil tokenizer
        // is restarted for each row below.
        while ((nextToken = TextUtil.nextToken()) != null) {
            vector.addElement(nextToken);
        }
        int row = 0;
        // Row strings past the row count are ignored; missing ones leave their row null.
        while (row < this.rows && row < vector.size()) {
            if (((String)vector.elementAt(row)).length() > 0) {
                // Cells are split on '|' starting from the row string's second character.
                TextUtil.begin((String)vector.elementAt(row), 1, "|");
                int column = 0;
                while ((substring = TextUtil.nextToken()) != null) {
                    if (substring.length() > 0) {
                        final MenuItem3 item = new MenuItem3();
                        // A leading [cmd] goes into item.text, the text lookup sends; the rest
                        // becomes the displayed text.
                        if (substring.charAt(0) == '[') {
                            final int index2 = substring.indexOf(']');
                            item.text = substring.substring(1, index2);
                            substring = substring.substring(index2 + 1);
                        }
                        item.wrap(substring, 0, 1000, '9', '9');
                        item.maxWidth = this.columnWidths[column];
                        this.cells[row][column] = item;
                        if (this.rowHeight < item.height) {
                            this.rowHeight = item.height;
                        }
                    }
                    // An empty token still advances the column, leaving a null gap. Tokens past
                    // the last column are dropped.
                    if (++column >= this.columns) {
                        break;
                    }
                }
            }
            ++row;
        }
        // Without a (c:) option, a default button pair is used.
        if (this.softKeys == null) {
            this.softKeys = GameFlow.parseButtons("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
        }
        return true;
    }
    
    /**
     * Actions 1 and 6 move the selection by a whole row, and 2 and 5 move it by one cell, each
     * wrapping around. Action 8 or key -6 confirms, and key -7 cancels. The return is always
     * -1000.
     */
    public final int lookup(final int key)
    {
        final int action;
        if ((action = GameCanvas3.mapKeyCode(key)) == 1) {
            if (this.selected >= this.columns) {
                this.selected -= this.columns;
            }
            else {
                // From row 0 the selection wraps to the same column of the last row: with 3 rows
                // and 2 columns, 1 becomes 2*2+1 = 5.
                this.selected = this.columns * (this.rows - 1) + this.selected;
            }
            // With noFirst, landing in row 0 sends the selection on to the last row; from 2 in a
            // 3x2 grid, 2-2=0 becomes 4.
            if(this.noFirst && this.selected < this.columns) {
                this.selected = this.columns * (this.rows - 1) +this.selected;
            }
        }
        else if (action == 6) {
            if (this.selected < this.columns * (this.rows - 1)) {
                this.selected += this.columns;
            }
            else {
                // From the last row, % columns returns to the same column of row 0, and noFirst
                // then pushes it to row 1.
                this.selected %= this.columns;
            }
            if(this.noFirst && this.selected < this.columns) {
                this.selected = this.columns + this.selected;
            }
        }
        else if (action == 2) {
            --this.selected;
            if (this.selected < 0) {
                // Stepping before index 0 wraps to the last cell.
                this.selected = this.columns * this.rows - 1;
            }
            if(this.noFirst && this.selected < this.columns) {
                this.selected = this.columns * (this.rows - 1) +this.selected;
            }
        }
        else if (action == 5) {
            ++this.selected;
            if (this.selected > this.columns * this.rows - 1) {
                // Stepping past the last cell wraps to index 0.
                this.selected = 0;
            }
            if(this.noFirst && this.selected < this.columns) {
                this.selected = this.columns + this.selected;
            }
        }
        else if (action == 8 || key == -6) {
            // Sends the first cell in the selected row whose text is non-null, then closes. A row
            // with no such cell does nothing.
            if (this.rowMode) {
                final int row = this.selected / this.columns;
                for (int i = 0; i < this.cells[row].length; ++i) {
                    if (this.cells[row][i] != null && this.cells[row][i].text != null) {
                        GameCanvas3.sendCommand(this.commandPrefix + this.cells[row][i].text);
                        GameCanvas3.uiLayer.layers.removeElement(this);
                        break;
                    }
                }
            }
            else if (this.cells[this.selected / this.columns][this.selected % this.columns] != null && this.cells[this.selected / this.columns][this.selected % this.columns].text != null) {
                GameCanvas3.sendCommand(this.commandPrefix + this.cells[this.selected / this.columns][this.selected % this.columns].text);
                GameCanvas3.uiLayer.layers.removeElement(this);
            }
        }
        else if (key == -7) {
            // Whatever is selected, cancel sends the prefix followed by "?" and closes.
            GameCanvas3.sendCommand(this.commandPrefix + "?");
            GameCanvas3.uiLayer.layers.removeElement(this);
        }
        return -1000;
    }
    
    /**
     * Left and right button taps act as keys -6 and -7. Two 20-pixel squares on the right edge act
     * like actions 1 and 6. Tapping a cell selects it, or confirms it if it is already selected.
     * The return is always null.
     */
    public final int[] transform(final int[] lastPointer)
    {
        if (lastPointer != null) {
            if (GameCanvas3.isInLeftButton(lastPointer)) {
                GameCanvas3.lastPointer = null;
                this.lookup(-6);
                return null;
            }
            if (GameCanvas3.isInRightButton(lastPointer)) {
                GameCanvas3.lastPointer = null;
                this.lookup(-7);
                return null;
            }
            // Top-right square.
            if (GameCanvas3.isInside(lastPointer, GameCanvas3.width - 20, 0, 20, 20)) {
                this.lookup(GameCanvas3.instance.getKeyCode(1));
                GameCanvas3.lastPointer = null;
                return null;
            }
            // Square at the lower right, 30 pixels above the bottom edge.
            if (GameCanvas3.isInside(lastPointer, GameCanvas3.width - 20, GameCanvas3.height - 30, 20, 20)) {
                this.lookup(GameCanvas3.instance.getKeyCode(6));
                GameCanvas3.lastPointer = null;
                return null;
            }
            // Cell rectangles are rebuilt as in draw. Alignment is applied here whatever the
            // cell's width, while draw applies it only to narrower cells.
            int rowY = this.headerHeight;
            for (int j = 0; j < this.cells.length; ++j) {
                for (int k = 0; k < this.cells[j].length; ++k) {
                    if (this.cells[j][k] != null) {
                        int cellX = this.offsetX + this.columnOffset(k);
                        if (this.align == 'r') {
                            cellX += this.columnWidths[k] - this.cells[j][k].width;
                        }
                        else if (this.align == 'c') {
                            cellX += this.columnWidths[k] / 2 - this.cells[j][k].width / 2;
                        }
                        // The hit area is the cell's text width by rowHeight, not the full column.
                        if (GameCanvas3.isInside(lastPointer, cellX, this.offsetY + rowY, this.cells[j][k].width, this.rowHeight)) {
                            if (this.selected != j * this.columns + k) {
                                this.selected = j * this.columns + k;
                            }
                            else {
                                this.lookup(-6);
                            }
                            return null;
                        }
                    }
                }
                rowY += this.rowHeight;
            }
        }
        return null;
    }
    
    /**
     * Returns 0 for any vector.
     */
    public final byte choose(final Vector vector) {
        return 0;
    }
    
    /**
     * Takes the selection's on-screen corner and moves the view 16 pixels toward it. draw calls
     * this once per frame, so a long jump scrolls over several frames.
     */
    private void scrollView(final int x, final int y) {
        if (x < 0) {
            this.offsetX += 16;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
        }
        else if (x + this.columnWidths[this.selected % this.columns] > GameCanvas3.width) {
            this.offsetX -= 16;
        }
        // The top limit is the title height, plus one row when noFirst is set.
        if (y <= (this.title == null ? 0 : this.title.height) + (this.noFirst?this.rowHeight:0)) {
            this.offsetY += 16;
            if (this.offsetY > 0) {
                this.offsetY = 0;
            }
        }
        // Keeps the row above height - 22, the same limit draw uses to count visible rows.
        if (y + this.rowHeight > GameCanvas3.height - 22) {
            this.offsetY -= 16;
        }
    }
    
    /**
     * Sums the widths of the earlier columns; columnOffset(columns) gives the full grid width for
     * the last vertical line.
     */
    private int columnOffset(final int column) {
        int offset = 0;
        for (int i = 0; i < column; ++i) {
            offset += this.columnWidths[i];
        }
        return offset;
    }
    
    /**
     * Paints background, title, focus bar, lines, cells, scroll signs and footer in that order, so
     * the bar lies under the lines and text.
     */
    public final void draw(final Graphics graphics) {
        if (this.background == -1) {
            GameCanvas3.instance.drawTiledBar(graphics, "tou7", 0, 0, GameCanvas3.width, GameCanvas3.height);
        }
        this.headerHeight = this.title == null ? 0 : this.title.height;
        this.scrollView(this.offsetX + this.columnOffset(this.selected % this.columns), this.offsetY + (this.selected / this.columns) * this.rowHeight + this.headerHeight);
        if (this.title != null && this.offsetY >= -this.headerHeight) {
            this.title.draw(graphics, 57, (GameCanvas3.width - this.title.width) / 2, this.offsetY, false);
        }
        int visibleRows;
        // Counts the rows whose bottom stays at or above height - 22. With offsetY 0, header 20,
        // rowHeight 20 and height 130, the test first fails at 5 (120 > 108), giving 4.
        for (visibleRows = 0; visibleRows <= this.rows; ++visibleRows) {
            if (this.offsetY + this.headerHeight + this.rowHeight * visibleRows > GameCanvas3.height - 22) {
                --visibleRows;
                break;
            }
        }
        // If every row fits, the loop runs out at rows + 1 without the break, so it is clamped.
        if (visibleRows > this.rows) {
            visibleRows = this.rows;
        }
        if (!this.noFocus) {
            final int focusX = this.offsetX + this.columnOffset(this.selected % this.columns);
            final int focusY = this.offsetY + (this.selected / this.columns) * this.rowHeight + this.headerHeight;
            // The bar is drawn only when the selected row is among the visible rows.
            if (focusY < this.offsetY + this.headerHeight + this.rowHeight * visibleRows) {
                graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
                graphics.setColor(2196636);
                if (this.rowMode) {
                    graphics.fillRect(this.offsetX, focusY, this.totalWidth + 7, this.rowHeight);
                }
                else {
                    graphics.fillRect(focusX, focusY, this.columnWidths[this.selected % this.columns], this.rowHeight);
                }
            }
        }
    
        if (this.drawLines) {
            graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            graphics.setColor(16777215);
            final int top = this.offsetY + this.headerHeight;
            // the horizontal lines use their own counter and stop at the visible rows
            for (int i = 0; i <= visibleRows; ++i) {
                graphics.drawLine(this.offsetX, top + this.rowHeight * i, this.offsetX + this.totalWidth, top + this.rowHeight * i);
            }
            for (int j = 0; j <= this.columns; ++j) {
                graphics.drawLine(this.offsetX + this.columnOffset(j), top, this.offsetX + this.columnOffset(j), top + this.rowHeight * visibleRows);
            }
        }
    
        int rowY = this.headerHeight;
        int j;
        // Starts at row 0, including rows scrolled above the top, and stops once rowY reaches the
        // visible rows. j is kept to tell whether rows remain below.
        for (j = 0; j < this.cells.length; ++j) {
            for (int k = 0; k < this.cells[j].length; ++k) {
                if (this.cells[j][k] != null) {
                    int cellX = this.offsetX + this.columnOffset(k);
                    if (this.cells[j][k].width < this.columnWidths[k]) {
                        if (this.align == 'r') {
                            cellX += this.columnWidths[k] - this.cells[j][k].width;
                        }
                        else if (this.align == 'c') {
                            cellX += this.columnWidths[k] / 2 - this.cells[j][k].width / 2;
                        }
                    }
                    // The last argument is true when the cell is wider than its column.
                    this.cells[j][k].draw(graphics, 57, cellX, this.offsetY + rowY, this.cells[j][k].width > this.columnWidths[k]);
                }
            }
            rowY += this.rowHeight;
            if (this.title == null) {
                if (rowY >= this.rowHeight * visibleRows) {
                    break;
                }
            }
            else if (rowY >= this.rowHeight * visibleRows + this.title.height) {
                break;
            }
        }
    
        // A negative offsetY means content lies above; the sign's position cycles with tick % 4.
        if (this.offsetY < 0) {
            GameCanvas3.instance.drawSmallSign(graphics, GameCanvas3.width - 10, GameCanvas3.tick % 4, 2);
        }
        // Shown when the cell loop stopped before the last row.
        if (j < this.cells.length - 1) {
            GameCanvas3.instance.drawSmallSign(graphics, GameCanvas3.width - 10, GameCanvas3.height - 30 - GameCanvas3.tick % 4, 3);
        }
        if (this.softKeys != null) {
            GameCanvas3.instance.drawFooterLabels(graphics, this.softKeys[1], this.softKeys[3], false);
        }
    }
    
    static {
        // Reports loading under "ic" to MultiME; staticClinitSuperClone makes the same call.
        MultiME.classLoaded("ic");
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ic");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
