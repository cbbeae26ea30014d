/*
 * Shows a scrollable grid menu of laid-out text cells built from one layout string, and reports
 * the chosen cell by sending a command. parseLayout reads option tags, an optional header and rows
 * of cells, then fits the column widths to the screen. getValue moves a flat selection index with
 * wrap-around and, on confirm or the right soft key, sends prefix plus a cell's text and removes
 * the menu from the game state's menus. remap turns pointer taps into the same getValue calls, and
 * draw scrolls toward the selection by 16 pixels per frame before painting the visible rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu5
    implements Renderer3
{
    /**
     * Set by draw on each frame and read by remap, so hit testing uses the header height from the
     * last drawn frame.
     */
    public int headerHeight;

    public GridMenu5()
    {
        prefix = "";
        background = -1;
        // rowHeight starts at the font height, and parseLayout only ever raises it.
        rowHeight = MainCanvas3.fontHeight;
        alignment = 'l';
        noFocus = false;
        noFirst = false;
        lineVisible = true;
    }

    public final boolean parseLayout(String s)
    {
        // Scanning starts at index 6, past the fixed lead of the string. Each pass jumps just past
        // the next ')', and a missing ')' makes len 0, which ends the loop.
        int len = 6;
        int k = s.indexOf('>');
        // option tags such as "(cells:R*C)" come before the '>' that starts the cell data
        while(len > 0 && len < k ) 
        {
            if(s.startsWith("(c:", len))
            {
                String sub = s.substring(len + 3, s.indexOf(')', len));
                int i = sub.indexOf('|');
                softKeyLabels = ConnectionManager.parseSoftKeys(sub.substring(0, i), sub.substring(i + 1));
            }
            else
            if(s.startsWith("(cells:", len))
            {
                String subs = s.substring(len + 7, s.indexOf(")", len));
                int c = subs.indexOf('*');
                rows = Integer.parseInt(subs.substring(0, c));
                columns = Integer.parseInt(subs.substring(c + 1));
                cells = new ChatMessage[rows][columns];
                columnWidths = new int[columns];
                for(int a = 0; a < columnWidths.length; a++)
                    columnWidths[a] = MainCanvas3.chineseTextWidth * 2;

            } else
            if(s.startsWith("(x:", len))
                prefix = s.substring(len + 3, s.indexOf(')', len));
            else
            if(s.startsWith("(sel:", len))
            {
                selected = Integer.parseInt(s.substring(len + 5, s.indexOf(")", len)));
                // Clamps to the last cell. For example, a 4x3 grid with (sel:20) gives 11.
                if(selected > rows * columns - 1)
                    selected = rows * columns - 1;
            } else
            if(s.startsWith("(align:", len))
                alignment = s.charAt(len + 7);
            else
            if(s.startsWith("(spl:", len))
            {
                String subs = s.substring(len + 5, s.indexOf(")", len));
                int c = subs.indexOf('*');
                int a = Integer.parseInt(subs.substring(0, c));
                int b = Integer.parseInt(subs.substring(c + 1));
                // The width is b half-units. For example, (spl:1*3) with chineseTextWidth 12 sets
                // column 1 to 18.
                columnWidths[a] = (MainCanvas3.chineseTextWidth * b) / 2;
            } else
            if(s.startsWith("(row)", len))
                rowMode = true;
            else
            if(s.startsWith("(noFocus)", len))
                noFocus = true;
            else
            if(s.startsWith("(noFirst)", len))
            {
                noFirst = true;
                // Only the default selection 0 is moved, to the first cell of row two.
                if(selected == 0)
                    selected+=columns;
            } else
            if(s.startsWith("(noline)", len))
                lineVisible = false;
            else
            if(s.startsWith("(bg)", len))
            {
                background = -1;
            }
            len=s.indexOf(")", len) + 1;
        }

        // Returns false when no (cells:) tag set both sizes.
        if(columns == 0 || rows == 0)
            return false;
        totalWidth = 0;
        for(int i = 0; i < columnWidths.length; i++)
            totalWidth += columnWidths[i];

        // A narrower grid is centred. A wider one is scaled down: widths 100 and 200 on a
        // 240-pixel screen become 80 and 160, and originX keeps its current value.
        if(totalWidth < MainCanvas3.screenWidth)
            originX = MainCanvas3.screenWidth / 2 - totalWidth / 2;
        else
        {
            for(int i = 0; i < columnWidths.length; i++)
                columnWidths[i] = (columnWidths[i] * MainCanvas3.screenWidth) / totalWidth;

            totalWidth = MainCanvas3.screenWidth;
        }
        int pos = k + 1;
        // Text between '>' and the next '|' becomes the header, unless the cell data starts right
        // away with "|[".
        if(!s.startsWith("|[", k + 1))
        {
            pos = s.indexOf("|", pos);
            header = new ChatMessage();
            String tmp = s.substring(k + 1, pos);
            header.layout(tmp, 0, 1000, '9', '9');
        }
        // '/' separates rows. Missing row tokens leave those rows empty, and extra tokens are
        // ignored.
        Tokenizer3.begin(s, pos, "/");
        Vector v = new Vector();
        String token;
        while((token = Tokenizer3.nextToken()) != null)
            v.addElement(token);
        ChatMessage cls = null;
        int i1 = 0;
        int j1 = 0;
        String tmp1;
        for(int row = 0; row < rows; row++)
        {
            if(row >= v.size())
                break;
            tmp1 = (String)v.elementAt(row);
            if(tmp1.length() > 0)
            {
                int col = 0;
                // Starts at index 1, skipping each row token's first character before splitting it
                // into cells on '|'.
                Tokenizer3.begin(tmp1, 1, "|");
                for(; (tmp1 = Tokenizer3.nextToken()) != null; col++)
                {
                    if(tmp1.length() > 0)
                    {
                        cls = new ChatMessage();
                        // In "[value]label", value is stored in text before layout runs; getValue
                        // sends that text when the cell is chosen.
                        if(tmp1.charAt(0) == '[')
                        {
                            int l = tmp1.indexOf(']');
                            cls.text = tmp1.substring(1, l);
                            tmp1 = tmp1.substring(l + 1);
                        }
                        cls.layout(tmp1, 0, 1000, '9', '9');
                        cls.maxWidth = columnWidths[col];
                        cells[row][col] = cls;
                        // All rows share one height, that of the tallest cell in the grid.
                        i1 = cls.height;
                        if(rowHeight < i1)
                            rowHeight = i1;
                    }
                    // Cells beyond the column count are dropped.
                    if(col + 1 >= columns)
                        break;
                }

            }
            if(row + 1 >= rows)
                break;
        }

        if(softKeyLabels == null)
            softKeyLabels = ConnectionManager.parseSoftKeys("[]{ok}\u786E\u5B9A", "[]{del}\u8FD4\u56DE");
        return true;
    }

    public final int getValue(int keyCode)
    {
        // The mapped commands 1 and 6 move by one whole row, 2 and 5 by one cell; 8 or raw key -6
        // confirms, and -7 cancels.
        int command = MainCanvas3.mapKeyCode(keyCode);
        if(command == 1)
        {
            // Moving up from the top row wraps to the bottom row. With 4 rows and 3 columns, 1
            // becomes 10; with noFirst, row 0 is skipped in the same way.
            if(selected >= columns)
                selected -= columns;
            else
                selected = columns * (rows - 1) + selected;
            if(noFirst && selected < columns)
                selected = columns * (rows - 1) + selected;
        } else
        if(command == 6)
        {
            // Moving down from the bottom row wraps to the top row: 10 becomes 1, and with noFirst
            // becomes 4.
            if(selected < columns * (rows - 1))
                selected += columns;
            else
                selected %= columns ;
            if(noFirst && selected < columns)
            	selected = columns  + selected  ;
        } else
        if(command == 2)
        {
            // Stepping left from 0 wraps to the last cell.
            selected--;
            if(selected < 0)
                selected = columns * rows - 1;
            if(noFirst && selected < columns)
                selected = columns * (rows - 1) + selected;
        } else
        if(command == 5)
        {
            // Stepping right past the last cell wraps to 0, which noFirst turns into columns, the
            // start of row two.
            selected++;
            if(selected > columns * rows - 1)
                selected = 0;
            if(noFirst && selected < columns)
                selected = columns  + selected;
        } else
        if(command == 8 || keyCode == -6)
        {
            // In row mode, the first cell in the selected row that has a text is sent. If none has
            // one, nothing is sent and the menu stays open.
            if(rowMode)
            {
                int r = selected / columns;
                for(int i = 0; i < cells[r].length; i++)
                    if(cells[r][i] != null && cells[r][i].text != null)
                    {
                        MainCanvas3.sendCommand(prefix + cells[r][i].text);
                        MainCanvas3.gameState.menus.removeElement(this);
                        break;
                    }

            } else
            if(cells[selected / columns][selected % columns] != null && cells[selected / columns][selected % columns].text != null)
            {
                MainCanvas3.sendCommand(prefix + cells[selected / columns][selected % columns].text);
                MainCanvas3.gameState.menus.removeElement(this);
            }
        } else
        if(keyCode == -7)
        {
            // Cancel always sends prefix plus "?" and closes the menu.
            MainCanvas3.sendCommand(prefix + "?");
            MainCanvas3.gameState.menus.removeElement(this);
        }
        // Returns -1000 for every key.
        return -1000;
    }

    public final int[] remap(int pointer[])
    {
        if(pointer == null)
            return null;
        // Taps on the soft buttons are turned into the raw key codes -6 and -7 that getValue
        // handles.
        if(MainCanvas3.isInLeftButton(pointer))
        {
            MainCanvas3.activePointer = null;
            getValue(-6);
            return null;
        }
        if(MainCanvas3.isInRightButton(pointer))
        {
            MainCanvas3.activePointer = null;
            getValue(-7);
            return null;
        }
        // The 20x20 regions at the top-right and bottom-right act as the up and down keys; draw
        // places its scroll arrows in the same corners.
        if(MainCanvas3.isInRect(pointer, MainCanvas3.screenWidth - 20, 0, 20, 20))
        {
            getValue(MainCanvas3.instance.getKeyCode(1));
            MainCanvas3.activePointer = null;
            return null;
        }
        if(MainCanvas3.isInRect(pointer, MainCanvas3.screenWidth - 20, MainCanvas3.screenHeight - 30, 20, 20))
        {
            getValue(MainCanvas3.instance.getKeyCode(6));
            MainCanvas3.activePointer = null;
            return null;
        }
        int j = 0;
        j = headerHeight;
        for(int i = 0; i < cells.length; i++)
        {
            for(int k = 0; k < cells[i].length; k++)
            {
                if(cells[i][k] == null)
                    continue;
                int l = originX + columnOffset(k);
                // The alignment offsets repeat the ones draw uses, so the hit box matches where
                // the cell is painted.
                if(alignment == 'r')
                    l += columnWidths[k] - cells[i][k].width;
                else
                if(alignment == 'c')
                    l += columnWidths[k] / 2 - cells[i][k].width / 2;
                if(MainCanvas3.isInRect(pointer, l, originY + j, cells[i][k].width, rowHeight))
                {
                    // The first tap on a cell selects it, and a second tap on the same cell
                    // confirms it.
                    if(selected != i * columns + k)
                        selected = i * columns + k;
                    else
                        getValue(-6);
                    return null;
                }
            }

            j += rowHeight;
        }

        // Always returns null.
        return null;
    }

    /**
     * Returns 0 without reading v.
     */
    public final byte encode(Vector v)
    {
        return 0;
    }


    /**
     * Takes the selected cell's screen position and shifts the origin by at most 16 pixels per
     * axis per call. Because draw calls it once per frame, a long scroll is spread over several
     * frames.
     */
    private void scroll(int x, int y)
    {
        if(x < 0)
        {
            originX += 16;
            if(originX > 0)
                originX = 0;
        } else
        if(x + columnWidths[selected % columns] > MainCanvas3.screenWidth)
            originX -= 16;
        // The top limit is the header height, plus one row when noFirst is set, so the hidden
        // first row is never scrolled into view past the header. Moving down is clamped so originY
        // never goes above 0.
        if(y <= (header != null ? header.height : 0) + (noFirst ? rowHeight : 0))
        {
            originY += 16;
            if(originY > 0)
                originY = 0;
        }
        // The bottom 22 pixels of the screen are kept clear.
        if(y + rowHeight > MainCanvas3.screenHeight - 22)
            originY -= 16;
    }

    /**
     * Left edge of a column relative to originX. columnOffset(columns) gives the right edge of the
     * grid.
     */
    private int columnOffset(int col)
    {
        int width = 0;
        for(int a = 0; a < col; a++)
            width += columnWidths[a];

        return width;
    }

    public final void draw(Graphics g)
    {
        // background is only ever set to -1 in this class, so the tiled image is drawn on every
        // frame.
        if(background == -1)
            MainCanvas3.instance.drawTiledBackground(g, "tou7", 0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        int k = 0;
        int i = 0;
        headerHeight = header != null ? header.height : 0;
        // Scrolling runs before anything is painted, so this frame already uses the adjusted
        // origin.
        scroll(originX + columnOffset(selected % columns), originY + rowHeight * (selected / columns) + headerHeight);
        if(header != null && originY >= -headerHeight)
            header.draw(g, 0x39, (MainCanvas3.screenWidth - header.width) / 2, originY, false);
        int row;
        // row ends as the index of the last row boundary above screenHeight - 22. With originY 0,
        // no header, rowHeight 20 and a screen height of 200, boundary 9 at 180 exceeds 178, so
        // row is 8. If every boundary fits, the loop leaves row at rows + 1, which the next check
        // clamps to rows.
        for(row = 0; row <= rows; row++)
            if(originY + headerHeight + rowHeight * row > MainCanvas3.screenHeight - 22)
            {
                row--;
                break;
            }

        if(row > rows)
            row = rows;
        if(!noFocus)
        {
            int x = originX + columnOffset(selected % columns);
            int y = originY + rowHeight * (selected / columns) + headerHeight;
            // The highlight is drawn only when the selected row lies above the last visible
            // boundary.
            if(y < originY + headerHeight + rowHeight * row)
            {
                g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
                g.setColor(0x21849c);
                if(rowMode)
                    g.fillRect(originX, y, totalWidth + 7, rowHeight);
                else
                    g.fillRect(x, y, columnWidths[selected % columns], rowHeight);
            }
        }
        if(lineVisible)
        {
            g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
            g.setColor(0xffffff);
            int y = originY + headerHeight;
            // lines are drawn for the visible rows only, keeping the visible row count intact
            for(int dy = 0; dy <= row; dy++)
                g.drawLine(originX, y + dy * rowHeight, originX + totalWidth, y + dy * rowHeight);

            for(int dx = 0; dx <= columns; dx++)
                g.drawLine(originX + columnOffset(dx), y, originX + columnOffset(dx), y + row * rowHeight);

        }
        // y is measured from originY. The loop stops after row rows counted from the top of the
        // grid, including rows scrolled above the screen.
        int y = headerHeight;
        for(k = 0; k < cells.length; k++)
        {
            for(i = 0; i < cells[k].length; i++)
            {
                if(cells[k][i] != null)
                {
                    int x = originX + columnOffset(i);
                    // Alignment applies only to cells narrower than their column; a wider cell is
                    // drawn with the last argument true.
                    if(cells[k][i].width < columnWidths[i])
                    {
                        if(alignment == 'r')
                            x += columnWidths[i] - cells[k][i].width;
                        else
                        if(alignment == 'c')
                            x += columnWidths[i] / 2 - cells[k][i].width / 2;
                    }
                    cells[k][i].draw(g, 0x39, x, originY + y, cells[k][i].width > columnWidths[i]);
                }
            }

            y += rowHeight;
            if(header == null) 
               {
                if(y < rowHeight * row)
                    continue;
                break;
            }
            if(y < rowHeight * row + header.height)
                continue;
            break;
        }

        // The up arrow shows when the grid is scrolled down. The down arrow shows when the last
        // drawn row k is not the last row. frameCounter % 4 makes both arrows bob.
        if(originY < 0)
            MainCanvas3.instance.drawSmallSprite(g, MainCanvas3.screenWidth - 10, MainCanvas3.frameCounter % 4, 2);
        if(k < cells.length - 1)
            MainCanvas3.instance.drawSmallSprite(g, MainCanvas3.screenWidth - 10, MainCanvas3.screenHeight - 30 - MainCanvas3.frameCounter % 4, 3);
        if(softKeyLabels != null)
            MainCanvas3.instance.drawSoftKeys(g, softKeyLabels[1], softKeyLabels[3], false);
    }
    /**
     * Grid size set by the (cells:) tag. Both stay 0 until that tag is read.
     */
    private int rows;
	private int columns;
	/**
	 * Indexed [row][column]. A null entry is an empty cell, which is drawn and hit-tested as
	 * nothing.
	 */
	private ChatMessage cells[][];
	private int columnWidths[];
	/**
	 * 'r' and 'c' shift narrow cells right or to the centre; any other value leaves them at the
	 * column's left edge.
	 */
	private char alignment;
	private int rowHeight;
	private boolean rowMode;
	private boolean lineVisible;
	private ChatMessage header;
	/**
	 * originX starts at the centring offset. scroll only ever lowers originY below 0 and clamps it
	 * back to 0 when moving down.
	 */
	private int originX;
	private int originY;
	public String softKeyLabels[];
	private String prefix;
	/**
	 * Flat cell index, row * columns + column.
	 */
	private int selected;
	private int background;
	private int totalWidth;
	private boolean noFocus;
	private boolean noFirst;
	
	public static void staticSuperCleaningRoutine() {
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ls");
	}
	
	static {

		// Reports the class as loaded when the class is initialised; staticClinitSuperClone
		// repeats the same call.
		MultiME.classLoaded("ls");
	}

}
