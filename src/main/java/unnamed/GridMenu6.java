/*
 * A grid menu: parseSpec builds it from a spec string, draw paints it each frame with scrolling,
 * and getSpriteIndex and translateIds turn key and pointer input into moves or a chosen cell. The
 * spec has parenthesized options up to the first '>', an optional header up to the next '|', then
 * '/'-separated rows of '|'-separated cells. All three share the row-major index selected and the
 * scroll offsets, which draw updates through adjustScroll. Choosing a labeled cell dispatches
 * messagePrefix plus its label and removes the menu from the world's dialogs. parseSpec must
 * return true before drawing or input, since they index cells and columnWidths.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu6 implements RenderSource {

    private int rows;
    private int columns;
    /**
     * Indexed [row][column]; empty or missing tokens leave null entries, which drawing and hit
     * testing skip.
     */
    private MenuItem6[][] cells;
    private int[] columnWidths;
    private char align;
    private int rowHeight;
    private boolean rowMode;
    private boolean showLines;
    private MenuItem6 header;
    private int offsetX;
    private int offsetY;
    public String[] softKeys;
    private String messagePrefix;
    /**
     * Flat row-major index: row = selected / columns, column = selected % columns; with 3 columns,
     * 7 is row 2, column 1.
     */
    private int selected;
    private int background;
    private int totalWidth;
    private boolean hideFocus;
    private boolean skipFirst;
    /**
     * Set on every draw and read by translateIds, so taps before the first draw hit-test as if
     * there were no header.
     */
    public int headerHeight;

    static {
        MultiME.classLoaded("rd");
    }

    public GridMenu6() {
        messagePrefix = "";
        background = -1;
        rowHeight = MainCanvas5.fontHeight;
        align = 'l';
        hideFocus = false;
        skipFirst = false;
        showLines = true;
    }

    public final boolean parseSpec(String s) {
        // Options are read from index 6 up to the first '>'; when an option has no ')', indexOf
        // returns -1, i becomes 0 and the loop ends.
        int i = 6;
        int j = s.indexOf('>');
        while (i > 0 && i < j) {
            if (s.startsWith("(c:", i)) {
                String s1 = s.substring(i + 3, s.indexOf(')', i));
                int i1 = s1.indexOf('|');
                // "(c:a|b)" is split at the first '|' and both parts go to GameWorld.parseSection;
                // draw shows entries 1 and 3 of the result.
                softKeys = GameWorld.parseSection(s1.substring(0, i1), s1.substring(i1 + 1));
            } else if (s.startsWith("(cells:", i)) {
                String s2 = s.substring(i + 7, s.indexOf(")", i));
                int j1 = s2.indexOf('*');
                rows = Integer.parseInt(s2.substring(0, j1));
                columns = Integer.parseInt(s2.substring(j1 + 1));
                // columnWidths exists only after this option, so a "(spl:" option must come after
                // it.
                cells = new MenuItem6[rows][columns];
                columnWidths = new int[columns];
                for (int k1 = 0; k1 < columnWidths.length; k1++)
                    columnWidths[k1] = MainCanvas5.titleWidth * 2;

            } else if (s.startsWith("(x:", i))
                messagePrefix = s.substring(i + 3, s.indexOf(')', i));
            else if (s.startsWith("(sel:", i)) {
                selected = Integer.parseInt(s.substring(i + 5, s.indexOf(")", i)));
                // Only an upper bound, using rows and columns as parsed so far.
                if (selected > rows * columns - 1)
                    selected = rows * columns - 1;
            } else if (s.startsWith("(align:", i))
                align = s.charAt(i + 7);
            else if (s.startsWith("(spl:", i)) {
                String s5 = s.substring(i + 5, s.indexOf(")", i));
                int k2 = s5.indexOf('*');
                int l3 = Integer.parseInt(s5.substring(0, k2));
                int i5 = Integer.parseInt(s5.substring(k2 + 1));
                // "(spl:c*n)" sets column c to titleWidth*n/2; n = 4 gives twice titleWidth, the
                // same as the default.
                columnWidths[l3] = MainCanvas5.titleWidth * i5 / 2;
            } else if (s.startsWith("(row)", i))
                rowMode = true;
            else if (s.startsWith("(noFocus)", i))
                hideFocus = true;
            else if (s.startsWith("(noFirst)", i)) {
                skipFirst = true;
                // The first row becomes unselectable, so a selection of 0 moves to the first cell
                // of the second row.
                if (selected == 0)
                    selected += columns;
            } else if (s.startsWith("(noline)", i))
                showLines = false;
            else if (s.startsWith("(bg)", i))
                background = -1;
            i = s.indexOf(")", i) + 1;
        }
        // A spec without a valid "(cells:" option gives false and leaves the menu unusable.
        if (columns == 0 || rows == 0)
            return false;
        totalWidth = 0;
        for (int k = 0; k < columnWidths.length; k++)
            totalWidth += columnWidths[k];

        // A narrow grid is centred: screen 240, total 200 gives offsetX 20. A wide one is scaled
        // to the screen: widths 160 and 160 on a 240 screen become 120 and 120.
        if (totalWidth < MainCanvas5.screenWidth)
            offsetX = MainCanvas5.screenWidth / 2 - totalWidth / 2;
        else {
            for (int l = 0; l < columnWidths.length; l++)
                columnWidths[l] = (columnWidths[l] * MainCanvas5.screenWidth) / totalWidth;

            totalWidth = MainCanvas5.screenWidth;
        }
        int i2 = j + 1;
        // Unless the body starts with "|[", the text between '>' and the next '|' becomes the
        // header.
        if (!s.startsWith("|[", j + 1)) {
            i2 = s.indexOf("|", i2);
            header = new MenuItem6();
            String s3 = s.substring(j + 1, i2);
            header.setText(s3, 0, 1000, '9', '9');
        }
        Tokenizer4.begin(s, i2, "/");
        Vector vector = new Vector();
        String s4;
        while ((s4 = Tokenizer4.nextToken()) != null)
            vector.addElement(s4);
        s4 = null;
        int l2 = 0;
        int j3 = 0;
        // Rows beyond the declared count are ignored, missing rows leave nulls, and an empty row
        // string is skipped.
        for (int k3 = 0; k3 < rows && k3 < vector.size(); k3++) {
            if (((String) (s4 = (String) vector.elementAt(k3))).length() <= 0)
                continue;
            int j4 = 0;
            // Cell tokenizing starts at the row's second character.
            Tokenizer4.begin(s4, 1, "|");
            do {
                if ((s4 = Tokenizer4.nextToken()) == null)
                    break;
                if (s4.length() > 0) {
                    MenuItem6 menuitem6 = new MenuItem6();
                    // "[label]text" stores the label that is dispatched on selection; a cell
                    // without brackets has no label and cannot be chosen.
                    if (s4.charAt(0) == '[') {
                        int k4 = s4.indexOf(']');
                        menuitem6.label = s4.substring(1, k4);
                        s4 = s4.substring(k4 + 1);
                    }
                    menuitem6.setText(s4, 0, 1000, '9', '9');
                    menuitem6.availWidth = columnWidths[j4];
                    cells[k3][j4] = menuitem6;
                    // All rows share one height: the tallest cell's, at least the font height.
                    if (rowHeight < menuitem6.itemHeight)
                        rowHeight = menuitem6.itemHeight;
                }
                // Counted for empty tokens too, so "||" leaves that column null; tokens beyond the
                // column count are ignored.
                j4++;
            } while (j4 < columns);
        }

        if (softKeys == null)
            softKeys = GameWorld.parseSection("[]{ok}\u786E\u5B9A", "[]{del}\u8FD4\u56DE");
        return true;
    }

    /**
     * Always returns -1000. Action values are compared with MIDP's UP 1, DOWN 6, LEFT 2, RIGHT 5
     * and FIRE 8; raw code -6 acts as fire and -7 as cancel.
     */
    public final int getSpriteIndex(int i) {
        int j = MainCanvas5.toGameAction(i);
        if (j == 1) {
            if (selected >= columns)
                selected -= columns;
            else
                selected = columns * (rows - 1) + selected;
            if (skipFirst && selected < columns)
                selected = columns * (rows - 1) + selected;
        } else if (j == 6) {
            if (selected < columns * (rows - 1))
                selected += columns;
            else
                selected %= columns;
            if (skipFirst && selected < columns)
                selected = columns + selected;
        } else if (j == 2) {
            // Left and right step the flat index, so they run on across row ends and wrap around
            // the whole grid.
            selected--;
            if (selected < 0)
                selected = columns * rows - 1;
            if (skipFirst && selected < columns)
                selected = columns * (rows - 1) + selected;
        } else if (j == 5) {
            selected++;
            if (selected > columns * rows - 1)
                selected = 0;
            if (skipFirst && selected < columns)
                selected = columns + selected;
        } else if (j == 8 || i == -6) {
            if (rowMode) {
                // In row mode the first labeled cell of the selected row is sent; a row with none
                // does nothing.
                int k = selected / columns;
                for (int l = 0; l < cells[k].length; l++)
                    if (cells[k][l] != null && cells[k][l].label != null) {
                        MainCanvas5.dispatchMessage(messagePrefix + cells[k][l].label);
                        MainCanvas5.world.dialogs.removeElement(this);
                        return -1000;
                    }

                return -1000;
            }
            // An unlabeled or empty cell ignores fire and the menu stays open.
            if (cells[selected / columns][selected % columns] != null && cells[selected / columns][selected % columns].label != null) {
                MainCanvas5.dispatchMessage(messagePrefix + cells[selected / columns][selected % columns].label);
                MainCanvas5.world.dialogs.removeElement(this);
            }
        } else if (i == -7) {
            // Cancel sends the prefix with "?" and closes the menu.
            MainCanvas5.dispatchMessage(messagePrefix + "?");
            MainCanvas5.world.dialogs.removeElement(this);
        }
        return -1000;
    }

    /**
     * Always returns null. Soft-key hits come first, then two 20x20 areas at the right edge that
     * act as up and down keys, then cells. A first tap on a cell selects it and a second tap on
     * the same cell activates it.
     */
    public final int[] translateIds(int[] ai) {
        if (ai == null)
            return null;
        if (MainCanvas5.isLeftButtonHit(ai)) {
            MainCanvas5.lastPointerPos = null;
            getSpriteIndex(-6);
            return null;
        }
        if (MainCanvas5.isRightButtonHit(ai)) {
            MainCanvas5.lastPointerPos = null;
            getSpriteIndex(-7);
            return null;
        }
        if (MainCanvas5.isInsideRect(ai, MainCanvas5.screenWidth - 20, 0, 20, 20)) {
            getSpriteIndex(MainCanvas5.instance.getKeyCode(1));
            MainCanvas5.lastPointerPos = null;
            return null;
        }
        if (MainCanvas5.isInsideRect(ai, MainCanvas5.screenWidth - 20, MainCanvas5.screenHeight - 30, 20, 20)) {
            getSpriteIndex(MainCanvas5.instance.getKeyCode(6));
            MainCanvas5.lastPointerPos = null;
            return null;
        }
        // Cell rectangles follow draw's layout: each row starts headerHeight plus row * rowHeight
        // below offsetY, and x is shifted for alignment.
        for (int i = headerHeight, j = 0; j < cells.length; j++) {
            for (int k = 0; k < cells[j].length; k++)
                if (cells[j][k] != null) {
                    int l = offsetX + columnOffset(k);
                    if (align == 'r')
                        l += columnWidths[k] - cells[j][k].width;
                    else if (align == 'c')
                        l += columnWidths[k] / 2 - cells[j][k].width / 2;
                    if (MainCanvas5.isInsideRect(ai, l, offsetY + i, cells[j][k].width, rowHeight)) {
                        if (selected != j * columns + k)
                            selected = j * columns + k;
                        else
                            getSpriteIndex(-6);
                        return null;
                    }
                }

            i += rowHeight;
        }

        return null;
    }

    public final byte summarize(Vector vector) {
        return 0;
    }

    /**
     * i and j are the selected cell's screen x and y. Each call moves the view by 16 px at most,
     * so reaching a far cell takes several frames; left and up scrolling stop at an offset of 0.
     */
    private void adjustScroll(int i, int j) {
        if (i < 0) {
            offsetX += 16;
            if (offsetX > 0)
                offsetX = 0;
        } else if (i + columnWidths[selected % columns] > MainCanvas5.screenWidth)
            offsetX -= 16;
        // A cell at or above the header, or inside the unselectable first row, counts as off the
        // top.
        if (j <= (header != null ? header.itemHeight : 0) + (skipFirst ? rowHeight : 0)) {
            offsetY += 16;
            if (offsetY > 0)
                offsetY = 0;
        }
        // The bottom 22 px are kept clear, the same margin draw uses when counting visible rows.
        if (j + rowHeight > MainCanvas5.screenHeight - 22)
            offsetY -= 16;
    }

    /**
     * Sum of the widths to the left of column i; widths 40, 60 and 50 give 100 for column 2, and i
     * equal to columns gives the right edge.
     */
    private int columnOffset(int i) {
        int j = 0;
        for (int k = 0; k < i; k++)
            j += columnWidths[k];

        return j;
    }

    /**
     * Paints in order: background, scroll step, header, visible row count, focus bar, grid lines,
     * cells, scroll arrows and soft keys.
     */
    public final void draw(Graphics g) {
        if (background == -1) {
            MainCanvas5.instance.drawTiledImage(g, "tou7", 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        }
        int header_h = 0;
        int maxRows = 0;
        int j = 0;
        headerHeight = header == null ? 0 : header.itemHeight;
        adjustScroll(offsetX + columnOffset(selected % columns), offsetY + rowHeight * (selected / columns) + headerHeight);
        if (header != null && offsetY >= -headerHeight) {
            header.draw(g, 57, (MainCanvas5.screenWidth - header.width) / 2, offsetY, false);
        }

        // Counts rows that fit above screenHeight - 22: with screen 320, offsetY 0, header 20 and
        // rowHeight 30, 9 rows fit (290) and 10 do not (320).
        for (maxRows = 0; maxRows <= rows; maxRows++) {
            if (offsetY + headerHeight + rowHeight * maxRows > MainCanvas5.screenHeight - 22) {
                maxRows--;
                break;
            }
        }

        if (maxRows > rows)
            maxRows = rows;
        if (!hideFocus) {
            int k = offsetX + columnOffset(selected % columns);
            int l;
            // The focus bar is drawn only when the selected row lies within the visible count; in
            // row mode it spans the whole row plus 7 px.
            if ((l = offsetY + rowHeight * (selected / columns) + headerHeight) < offsetY + headerHeight + rowHeight * maxRows) {
                g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
                g.setColor(0x21849C);
                if (rowMode)
                    g.fillRect(offsetX, l, totalWidth + 7, rowHeight);
                else
                    g.fillRect(k, l, columnWidths[selected % columns], rowHeight);
            }
        }
        if (showLines) {
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            g.setColor(0xffffff);
            int i = offsetY + headerHeight;
            // Draws maxRows + 1 horizontal lines and columns + 1 vertical lines, closing the grid
            // on every side.
            for (int line = 0; line <= maxRows; line++)
                g.drawLine(offsetX, i + rowHeight * line, offsetX + totalWidth, i + rowHeight * line);

            for (int l1 = 0; l1 <= columns; l1++)
                g.drawLine(offsetX + columnOffset(l1), i, offsetX + columnOffset(l1), i + rowHeight * maxRows);

        }
        int i1;
        int row;
        // Cells are drawn from row 0 downward at positions shifted by offsetY, stopping once
        // maxRows rows have been passed.
        for (i1 = headerHeight, row = 0; row < cells.length; row++) {
            for (int j2 = 0; j2 < cells[row].length; j2++)
                if (cells[row][j2] != null) {
                    int k1 = offsetX + columnOffset(j2);

                    // Alignment applies only to cells narrower than their column; wider cells are
                    // flagged through draw's last argument.
                    if (cells[row][j2].width < columnWidths[j2])
                        if (align == 'r')
                            k1 += columnWidths[j2] - cells[row][j2].width;
                        else if (align == 'c')
                            k1 += columnWidths[j2] / 2 - cells[row][j2].width / 2;
                    cells[row][j2].draw(g, 57, k1, offsetY + i1, cells[row][j2].width > columnWidths[j2]);

                }

            i1 += rowHeight;
            // row keeps the index where the loop stopped, and the down-arrow test below reads it.
            if (header == null ? i1 >= rowHeight * maxRows : i1 >= rowHeight * maxRows + header.itemHeight)
                break;
        }

        // An up arrow shows while the grid is scrolled up, and frameCount % 4 makes it bob.
        if (offsetY < 0)
            MainCanvas5.instance.drawSign(g, MainCanvas5.screenWidth - 10, MainCanvas5.frameCount % 4, 2);
        if (row < cells.length - 1) {
            MainCanvas5.instance.drawSign(g, MainCanvas5.screenWidth - 10, MainCanvas5.screenHeight - 30 - MainCanvas5.frameCount % 4, 3);
        }
        // Soft-key entries 1 and 3 are the labels for the bottom bar.
        if (softKeys != null)
            MainCanvas5.instance.drawBottomBar(g, softKeys[1], softKeys[3], false);
    }

    /**
     * Repeats the static initializer's registration call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("rd");
    }

    public static void staticSuperCleaningRoutine() {}
}
