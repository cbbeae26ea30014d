/*
 * A grid popup menu whose layout comes from a single string: loadLayout parses options, an
 * optional header and the rows into a rows-by-columns array of items with column widths, and
 * returns false when no non-zero cell count was given. draw paints the grid each frame, scrolling
 * gradually towards the selection, while mapValue and transform turn keys and pointer taps into
 * selection moves or a sent command, after which the popup removes itself from the game's popup
 * list. All three share selected, a flat index equal to row * columnCount + column. They index
 * cells and columnWidths, which stay null until loadLayout reads a "(cells:" option.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu4 implements Renderable {

    /**
     * Indexed [row][column]; a null entry is an empty cell that is neither drawn nor hit-tested.
     */
    private MenuItem4[][] cells;
    private int[] columnWidths;
    /**
     * draw shows the entries at indices 1 and 3 as the soft key labels.
     */
    public String[] softKeys;
    private boolean rowMode, drawLines, noFocus, noFirst;
    private MenuItem4 header;
    /**
     * Recomputed by every draw; transform reuses the last drawn value to place the first row below
     * the header.
     */
    public int headerHeight;
    private int rowCount;
    private int columnCount;
    private char alignment;
    /**
     * Starts at the font height and grows in loadLayout to the tallest parsed cell, so all rows
     * share one height.
     */
    private int rowHeight = MainCanvas2.fontHeight;
    /**
     * Prepended to every command that mapValue sends.
     */
    private String keyPrefix = "";
    private int background = -1;
    /**
     * Flat cell index; with 3 columns, row 2 column 1 is 7.
     */
    private int selected;
    /**
     * Pixel scroll offsets; scrolling up clamps them at 0, and offsetX can also hold the positive
     * centring offset set by loadLayout.
     */
    private int offsetX;
    private int offsetY;
    private int totalWidth;

    public GridMenu4() {
        this.alignment = 'l';
        this.noFocus = false;
        this.noFirst = false;
        this.drawLines = true;
    }

    // Shifts the view by 16 pixels towards the given cell position when it lies outside the screen.
    private void scrollTo(final int targetX, final int targetY) {
        if (targetX < 0) {
            this.offsetX += 16;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
        } else if (targetX + this.columnWidths[this.selected % this.columnCount] > MainCanvas2.screenWidth) {
            this.offsetX -= 16;
        }
        // The top edge counts the header and, under noFirst, the first row as well, so with a 20
        // pixel header and 16 pixel rows a target at or above y = 36 scrolls up.
        if (targetY <= ((this.header == null) ? 0 : this.header.pixelHeight) + (this.noFirst ? this.rowHeight : 0)) {
            this.offsetY += 16;
            if (this.offsetY > 0) {
                this.offsetY = 0;
            }
        }
        // Keeps the same 22 pixel bottom margin that draw uses to decide how many rows fit.
        if (targetY + this.rowHeight > MainCanvas2.screenHeight - 22) {
            this.offsetY -= 16;
        }
    }

    /**
     * Sums the widths of the columns before n; with widths {40, 60, 50}, columnStart(2) is 100 and
     * columnStart(3) is the full 150.
     */
    private int columnStart(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.columnWidths[i];
        }
        return n2;
    }

    public final void draw(final Graphics graphics) {
        if (this.background == -1) {
            MainCanvas2.instance.fillTiled(graphics, "tou7", 0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        }
        int i = 0;
        int j = 0;
        this.headerHeight = ((this.header == null) ? 0 : this.header.pixelHeight);
        // Runs on every frame, and scrollTo moves at most 16 pixels per call, so reaching a far
        // cell takes several frames.
        this.scrollTo(this.offsetX + this.columnStart(this.selected % this.columnCount), this.offsetY + this.rowHeight * (this.selected / this.columnCount) + this.headerHeight);
        // The header is skipped only once it has scrolled entirely above the screen.
        if (this.header != null && this.offsetY >= -this.headerHeight) {
            this.header.draw(graphics, 57, (MainCanvas2.screenWidth - this.header.width) / 2, this.offsetY, false);
        }
        int rowCount;
        // Finds the first row whose top would pass the bottom margin and steps back one, leaving
        // the number of rows that fit; with offsetY 0, no header, 20 pixel rows and a 142 pixel
        // screen the limit is 120, row 7 first exceeds it and 6 rows fit.
        for (rowCount = 0; rowCount <= this.rowCount; ++rowCount) {
            if (this.offsetY + this.headerHeight + this.rowHeight * rowCount > MainCanvas2.screenHeight - 22) {
                --rowCount;
                break;
            }
        }
        if (rowCount > this.rowCount) {
            rowCount = this.rowCount;
        }
        if (!this.noFocus) {
            final int n = this.offsetX + this.columnStart(this.selected % this.columnCount);
            final int n2 = this.offsetY + this.rowHeight * (this.selected / this.columnCount) + this.headerHeight;
            // The highlight is drawn only when the selected row lies within the visible rows.
            if (n2 < this.offsetY + this.headerHeight + this.rowHeight * rowCount) {
                graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
                graphics.setColor(2196636);
                if (this.rowMode) {
                    // Row mode highlights the whole row instead of the single cell.
                    graphics.fillRect(this.offsetX, n2, this.totalWidth + 7, this.rowHeight);
                } else {
                    graphics.fillRect(n, n2, this.columnWidths[this.selected % this.columnCount], this.rowHeight);
                }
            }
        }
        if (this.drawLines) {
            graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            graphics.setColor(16777215);
            final int n3 = this.offsetY + this.headerHeight;
            // rowCount holds the number of visible rows here and is used that way below
            for (int k = 0; k <= rowCount; ++k) {
                graphics.drawLine(this.offsetX, n3 + this.rowHeight * k, this.offsetX + this.totalWidth, n3 + this.rowHeight * k);
            }
            // Draws columnCount + 1 vertical lines, including both outer edges.
            for (int l = 0; l <= this.columnCount; ++l) {
                graphics.drawLine(this.offsetX + this.columnStart(l), n3, this.offsetX + this.columnStart(l), n3 + this.rowHeight * rowCount);
            }
        }
        int headerHeight = this.headerHeight;
        int n4;
        // Walks every row from the first, moving the y position down by rowHeight per row; n4
        // keeps the index of the last row reached.
        for (n4 = 0; n4 < this.cells.length; ++n4) {
            for (int n5 = 0; n5 < this.cells[n4].length; ++n5) {
                if (this.cells[n4][n5] != null) {
                    int n6 = this.offsetX + this.columnStart(n5);
                    // Alignment applies only when a cell is narrower than its column; otherwise
                    // the cell starts at the column's left edge.
                    if (this.cells[n4][n5].width < this.columnWidths[n5]) {
                        if (this.alignment == 'r') {
                            n6 += this.columnWidths[n5] - this.cells[n4][n5].width;
                        } else if (this.alignment == 'c') {
                            n6 += this.columnWidths[n5] / 2 - this.cells[n4][n5].width / 2;
                        }
                    }
                    // The last argument is true when the cell is wider than its column.
                    this.cells[n4][n5].draw(graphics, 57, n6, this.offsetY + headerHeight, this.cells[n4][n5].width > this.columnWidths[n5]);
                }
            }
            headerHeight += this.rowHeight;
            // Stops once the next row would fall past the visible row count, so later rows are not
            // drawn.
            if (((this.header == null) ? (headerHeight >= this.rowHeight * rowCount) : (headerHeight >= this.rowHeight * rowCount + this.header.pixelHeight))) {
                break;
            }
        }
        if (this.offsetY < 0) {
            // Up arrow while scrolled down; tick % 4 shifts it by up to 3 pixels so it animates.
            MainCanvas2.instance.drawSign(graphics, MainCanvas2.screenWidth - 10, MainCanvas2.tick % 4, 2);
        }
        // The down arrow appears when the drawing loop stopped before the last row.
        if (n4 < this.cells.length - 1) {
            MainCanvas2.instance.drawSign(graphics, MainCanvas2.screenWidth - 10, MainCanvas2.screenHeight - 30 - MainCanvas2.tick % 4, 3);
        }
        if (this.softKeys != null) {
            MainCanvas2.instance.drawSoftKeys(graphics, this.softKeys[1], this.softKeys[3], false);
        }
    }

    public final byte readByte(final Vector vector) {
        return 0;
    }

    /**
     * Code 1 moves up a row, 6 down a row, 2 left and 5 right, all wrapping around; 8 or raw -6
     * activates the selection and raw -7 cancels. The return value is always -1000.
     */
    public final int mapValue(final int n) {
        final int mapKeyCode = MainCanvas2.mapKeyCode(n);
        if (mapKeyCode == 1) {
            if (this.selected >= this.columnCount) {
                this.selected -= this.columnCount;
            } else {
                // Wraps to the same column in the last row; with 3 columns and 4 rows, selected 1
                // becomes 10.
                this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
            }
            // Under noFirst the first row is never selectable, so landing in it jumps to the last
            // row instead.
            if (this.noFirst && this.selected < this.columnCount) {
                this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
            }
        } else if (mapKeyCode == 6) {
            if (this.selected < this.columnCount * (this.rowCount - 1)) {
                this.selected += this.columnCount;
            } else {
                // Wraps from the last row to the first; 10 becomes 1, or 4 under noFirst.
                this.selected %= this.columnCount;
            }
            if (this.noFirst && this.selected < this.columnCount) {
                this.selected = this.columnCount + this.selected;
            }
        } else if (mapKeyCode == 2) {
            --this.selected;
            if (this.selected < 0) {
                // Stepping left from cell 0 wraps to the last cell, rows * columns - 1.
                this.selected = this.columnCount * this.rowCount - 1;
            }
            if (this.noFirst && this.selected < this.columnCount) {
                this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
            }
        } else if (mapKeyCode == 5) {
            ++this.selected;
            if (this.selected > this.columnCount * this.rowCount - 1) {
                this.selected = 0;
            }
            if (this.noFirst && this.selected < this.columnCount) {
                this.selected = this.columnCount + this.selected;
            }
        } else if (mapKeyCode == 8 || n == -6) {
            // Row mode sends the command of the first cell in the selected row that has a text,
            // then closes the popup.
            if (this.rowMode) {
                final int n2 = this.selected / this.columnCount;
                for (int i = 0; i < this.cells[n2].length; ++i) {
                    if (this.cells[n2][i] != null && this.cells[n2][i].text != null) {
                        MainCanvas2.sendCommand(this.keyPrefix + this.cells[n2][i].text);
                        MainCanvas2.gameLogic.popups.removeElement(this);
                        break;
                    }
                }
            } else if (this.cells[this.selected / this.columnCount][this.selected % this.columnCount] != null && this.cells[this.selected / this.columnCount][this.selected % this.columnCount].text != null) {
                MainCanvas2.sendCommand(this.keyPrefix + this.cells[this.selected / this.columnCount][this.selected % this.columnCount].text);
                MainCanvas2.gameLogic.popups.removeElement(this);
            }
        } else if (n == -7) {
            // Cancelling sends the prefix followed by "?" and closes the popup.
            MainCanvas2.sendCommand(this.keyPrefix + "?");
            MainCanvas2.gameLogic.popups.removeElement(this);
        }
        return -1000;
    }

    // Parses "(option)" tokens before '>', then an optional header and '/'-separated rows of '|'-separated cells.
    public final boolean loadLayout(final String s) {
        // 62 is '>', which ends the option section; options are read from position 6.
        final int index = s.indexOf(62);
        int n = 6;
        // Each step jumps past the next ')'; if none is left, indexOf gives -1, n becomes 0 and
        // the loop ends.
        while (n > 0 && n < index) {
            if (s.startsWith("(c:", n)) {
                // "(c:left|right)" supplies the two soft key texts, split at the '|' (124).
                final String substring = s.substring(n + 3, s.indexOf(41, n));
                final int index2 = substring.indexOf(124);
                this.softKeys = GameLogic.parseSoftKeys(substring.substring(0, index2), substring.substring(index2 + 1));
            } else if (s.startsWith("(cells:", n)) {
                // "(cells:R*C)" sets the counts (42 is '*'), clamps negatives to 0 and allocates
                // the grid with every column titleWidth * 2 wide.
                final String substring2 = s.substring(n + 7, s.indexOf(")", n));
                final int index3 = substring2.indexOf(42);
                this.rowCount = Math.max(0, Integer.parseInt(substring2.substring(0, index3)));
                this.columnCount = Math.max(0, Integer.parseInt(substring2.substring(index3 + 1)));
                this.cells = new MenuItem4[this.rowCount][this.columnCount];
                this.columnWidths = new int[this.columnCount];
                for (int i = 0; i < this.columnWidths.length; ++i) {
                    this.columnWidths[i] = MainCanvas2.titleWidth * 2;
                }
            } else if (s.startsWith("(x:", n)) {
                this.keyPrefix = s.substring(n + 3, s.indexOf(41, n));
            } else if (s.startsWith("(sel:", n)) {
                // Clamped against the current cell count, so "(sel:" must come after "(cells:" to
                // be kept in range.
                this.selected = Integer.parseInt(s.substring(n + 5, s.indexOf(")", n)));
                if (this.selected > this.rowCount * this.columnCount - 1) {
                    this.selected = this.rowCount * this.columnCount - 1;
                }
                if (this.selected < 0) {
                    this.selected = 0;
                }
            } else if (s.startsWith("(align:", n)) {
                this.alignment = s.charAt(n + 7);
            } else if (s.startsWith("(spl:", n)) {
                final String substring3 = s.substring(n + 5, s.indexOf(")", n));
                final int index4 = substring3.indexOf(42);
                // "(spl:col*w)" sets a column width to titleWidth * w / 2, e.g. 12 * 5 / 2 = 30;
                // before "(cells:" or for a column out of range it is ignored.
                final int column = Integer.parseInt(substring3.substring(0, index4));
                if (this.columnWidths != null && column >= 0 && column < this.columnWidths.length) {
                    this.columnWidths[column] = MainCanvas2.titleWidth * Integer.parseInt(substring3.substring(index4 + 1)) / 2;
                }
            } else if (s.startsWith("(row)", n)) {
                this.rowMode = true;
            } else if (s.startsWith("(noFocus)", n)) {
                this.noFocus = true;
            } else if (s.startsWith("(noFirst)", n)) {
                this.noFirst = true;
                // Moves a selection still on cell 0 into the second row; it uses the current
                // columnCount, so order matters here too.
                if (this.selected == 0) {
                    this.selected += this.columnCount;
                }
            } else if (s.startsWith("(noline)", n)) {
                this.drawLines = false;
            } else if (s.startsWith("(bg)", n)) {
                this.background = -1;
            }
            n = s.indexOf(")", n) + 1;
        }
        if (this.columnCount != 0 && this.rowCount != 0) {
            this.totalWidth = 0;
            for (int j = 0; j < this.columnWidths.length; ++j) {
                this.totalWidth += this.columnWidths[j];
            }
            // A narrow grid is centred; a wider one is scaled to the screen width, e.g. widths
            // {120, 120} on a 176 pixel screen each become 120 * 176 / 240 = 88.
            if (this.totalWidth < MainCanvas2.screenWidth) {
                this.offsetX = MainCanvas2.screenWidth / 2 - this.totalWidth / 2;
            } else {
                for (int k = 0; k < this.columnWidths.length; ++k) {
                    this.columnWidths[k] = this.columnWidths[k] * MainCanvas2.screenWidth / this.totalWidth;
                }
                this.totalWidth = MainCanvas2.screenWidth;
            }
            int n2 = index + 1;
            // Unless the body begins with "|[", the text after '>' up to the first '|' becomes the
            // header, and the rows start at that '|'.
            if (!s.startsWith("|[", index + 1)) {
                n2 = s.indexOf("|", n2);
                (this.header = new MenuItem4()).setText(s.substring(index + 1, n2), 0, 1000, '9', '9');
            }
            // Rows are separated by '/'; all tokens are collected before cell parsing, which sets
            // a new source on TextUtil2.
            TextUtil2.setSource(s, n2, "/");
            final Vector vector = new Vector();
            String s2;
            while ((s2 = TextUtil2.nextToken()) != null) {
                vector.addElement(s2);
            }
            Object pending = null;
            int n3 = 0;
            int n4 = 0;
            // Rows beyond rowCount are ignored, and an empty row string leaves its cells null.
            for (int l = 0; l < this.rowCount && l < vector.size(); ++l) {
                final String s3 = (String) vector.elementAt(l);
                if (s3.length() > 0) {
                    n4 = 0;
                    // Cell parsing starts at index 1 of each row string, skipping its first
                    // character.
                    TextUtil2.setSource(s3, 1, "|");
                    while (true) {
                        final String nextToken = TextUtil2.nextToken();
                        if (nextToken == null) {
                            break;
                        }
                        if (nextToken.length() > 0) {
                            final MenuItem4 item = new MenuItem4();
                            // A "[cmd]label" token stores cmd as the cell's text and shows the
                            // label; any other token is only shown.
                            if (nextToken.charAt(0) == '[') {
                                final int index5 = nextToken.indexOf(93);
                                item.text = nextToken.substring(1, index5);
                                item.setText(nextToken.substring(index5 + 1), 0, 1000, '9', '9');
                            } else {
                                item.setText(nextToken, 0, 1000, '9', '9');
                            }
                            item.drawWidth = this.columnWidths[n4];
                            this.cells[l][n4] = item;
                            if (this.rowHeight < item.pixelHeight) {
                                this.rowHeight = item.pixelHeight;
                            }
                        }
                        // The column advances even for an empty token, leaving a null cell, and
                        // tokens past the last column are dropped.
                        ++n4;
                        if (n4 >= this.columnCount) {
                            break;
                        }
                    }
                }
            }
            if (this.softKeys == null) {
                // Default soft keys when no "(c:" option was given.
                this.softKeys = GameLogic.parseSoftKeys("[]{ok}确定", "[]{del}返回");
            }
            return true;
        }
        return false;
    }

    /**
     * Consumes the pointer point and always returns null; soft keys are checked first, then the
     * two 20 pixel boxes at the top and bottom right, where draw places the scroll arrows, then
     * the cells.
     */
    public final int[] transform(final int[] point) {
        if (point != null) {
            if (MainCanvas2.isLeftSoftKey(point)) {
                MainCanvas2.lastPointer = null;
                this.mapValue(-6);
                return null;
            }
            if (MainCanvas2.isRightSoftKey(point)) {
                MainCanvas2.lastPointer = null;
                this.mapValue(-7);
                return null;
            }
            if (MainCanvas2.pointInRect(point, MainCanvas2.screenWidth - 20, 0, 20, 20)) {
                this.mapValue(MainCanvas2.instance.getKeyCode(1));
                MainCanvas2.lastPointer = null;
                return null;
            }
            if (MainCanvas2.pointInRect(point, MainCanvas2.screenWidth - 20, MainCanvas2.screenHeight - 30, 20, 20)) {
                this.mapValue(MainCanvas2.instance.getKeyCode(6));
                MainCanvas2.lastPointer = null;
                return null;
            }
            // Relies on headerHeight from the last draw, so the hit rows match what is on screen.
            int headerHeight = this.headerHeight;
            for (int i = 0; i < this.cells.length; ++i) {
                for (int j = 0; j < this.cells[i].length; ++j) {
                    if (this.cells[i][j] != null) {
                        int n2 = this.offsetX + this.columnStart(j);
                        if (this.alignment == 'r') {
                            n2 += this.columnWidths[j] - this.cells[i][j].width;
                        } else if (this.alignment == 'c') {
                            n2 += this.columnWidths[j] / 2 - this.cells[i][j].width / 2;
                        }
                        // A cell's hit box is its own width, shifted by the same alignment as in
                        // draw.
                        if (MainCanvas2.pointInRect(point, n2, this.offsetY + headerHeight, this.cells[i][j].width, this.rowHeight)) {
                            // The first tap on a cell selects it; a second tap on the already
                            // selected cell activates it like the left soft key.
                            if (this.selected != i * this.columnCount + j) {
                                this.selected = i * this.columnCount + j;
                            } else {
                                this.mapValue(-6);
                            }
                            return null;
                        }
                    }
                }
                headerHeight += this.rowHeight;
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        // Reports the class to MultiME under the id "jx", as the static initializer also does.
        MultiME.classLoaded("jx");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        MultiME.classLoaded("jx");
    }
}
