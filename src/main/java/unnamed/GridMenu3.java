/*
 * Builds and runs a grid menu from one markup string. parse reads parenthesized options before
 * '>', then an optional title and '/'-separated rows of '|'-separated cells, and fills cells,
 * columnWidths and rowHeight. handleKey moves a single flat selection index with wraparound; on
 * confirm it sends prefix plus the cell's command text to GameCore2.handleCommand and removes the
 * menu from the active menu list. handlePointer turns taps into the same key handling, and paint
 * scrolls the origin toward the selection before drawing the grid. parse must return true before
 * the other methods are called, because only parse creates cells and columnWidths.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class GridMenu3 implements Component {
	private char align;
	private TextSegment[][] cells;
	private int[] columnWidths;
	private int columns;
	public int titleHeight;
	public String[] softKeyLabels;
	private boolean noFocus;
	private int totalWidth;
	/**
	 * Scroll offsets; scrollIfNeeded keeps each of them at or below 0.
	 */
	private int originY;
	private int originX;
	private boolean noFirst;
	/**
	 * Flat index row * columns + column, so row = selected / columns and column = selected %
	 * columns.
	 */
	private int selected;
	private String prefix;
	private int rows;
	private int rowHeight;
	private boolean rowMode;
	private boolean showLines;
	private TextSegment title;
	private int background;

	static {
		MultiME.classLoaded("i");
	}


public static void staticClinitSuperClone() {
	MultiME.classLoaded("i");
}


public static void staticSuperCleaningRoutine() {
}

	public GridMenu3() {
		this.prefix = "";
		this.background = -1;
		// The row height starts at the font height, and parse only raises it to the tallest cell.
		this.rowHeight = GameCore2.fontHeight;
		this.align = 'l';
		this.noFocus = false;
		this.noFirst = false;
		this.showLines = true;
	}
	
	public final boolean parse(final String s) {
		// Options are read only up to '>'; the title and cells follow it.
		final int index = s.indexOf(62);
		int n = 6;
		// After each option, n jumps past the next ')'. When no ')' is left, indexOf gives -1, so
		// n becomes 0 and the loop ends.
		while (n > 0 && n < index) {
			if (s.startsWith("(c:", n)) {
				final String substring = s.substring(n + 3, s.indexOf(41, n));
				final int index2 = substring.indexOf(124);
				this.softKeyLabels = ItemParser.parseOptions(substring.substring(0, index2), substring.substring(index2 + 1));
			}
			else if (s.startsWith("(cells:", n)) {
				final String substring2 = s.substring(n + 7, s.indexOf(")", n));
				final int index3 = substring2.indexOf(42);
				this.rows = Integer.parseInt(substring2.substring(0, index3));
				this.columns = Integer.parseInt(substring2.substring(index3 + 1));
				// "(cells:3*4)" gives 3 rows and 4 columns, each column starting at twice
				// textWidth. "(sel:", "(spl:" and "(noFirst)" read rows, columns or columnWidths,
				// so "(cells:" must come before them in the string.
				this.cells = new TextSegment[this.rows][this.columns];
				this.columnWidths = new int[this.columns];
				for (int i = 0; i < this.columnWidths.length; ++i) {
					this.columnWidths[i] = GameCore2.textWidth * 2;
				}
			}
			else if (s.startsWith("(x:", n)) {
				this.prefix = s.substring(n + 3, s.indexOf(41, n));
			}
			else if (s.startsWith("(sel:", n)) {
				this.selected = Integer.parseInt(s.substring(n + 5, s.indexOf(")", n)));
				// Clamped to the last cell; with 3*4 cells, "(sel:20)" becomes 11.
				if (this.selected > this.rows * this.columns - 1) {
					this.selected = this.rows * this.columns - 1;
				}
			}
			else if (s.startsWith("(align:", n)) {
				this.align = s.charAt(n + 7);
			}
			else if (s.startsWith("(spl:", n)) {
				final String substring3 = s.substring(n + 5, s.indexOf(")", n));
				final int index4 = substring3.indexOf(42);
				// "(spl:2*5)" sets column 2 to textWidth * 5 / 2; with textWidth 12 that is 30
				// pixels.
				this.columnWidths[Integer.parseInt(substring3.substring(0, index4))] = GameCore2.textWidth * Integer.parseInt(substring3.substring(index4 + 1)) / 2;
			}
			else if (s.startsWith("(row)", n)) {
				this.rowMode = true;
			}
			else if (s.startsWith("(noFocus)", n)) {
				this.noFocus = true;
			}
			else if (s.startsWith("(noFirst)", n)) {
				this.noFirst = true;
				if (this.selected == 0) {
					// With the first row made unselectable, a start on cell 0 moves down to the
					// same column of row 1.
					this.selected += this.columns;
				}
			}
			else if (s.startsWith("(noline)", n)) {
				this.showLines = false;
			}
			else if (s.startsWith("(bg)", n)) {
				this.background = -1;
			}
			n = s.indexOf(")", n) + 1;
		}
		// Without a positive cell count there is nothing to lay out, so the caller gets false.
		if (this.columns == 0 || this.rows == 0) {
			return false;
		}
		this.totalWidth = 0;
		for (int j = 0; j < this.columnWidths.length; ++j) {
			this.totalWidth += this.columnWidths[j];
		}
		// A narrower grid is centred: screen 240 and total 180 give originX 120 - 90 = 30. A wider
		// grid is scaled to fit instead: widths 150 and 150 on a 240 screen become 120 and 120.
		if (this.totalWidth < GameCore2.screenWidth) {
			this.originX = GameCore2.screenWidth / 2 - this.totalWidth / 2;
		}
		else {
			for (int k = 0; k < this.columnWidths.length; ++k) {
				this.columnWidths[k] = this.columnWidths[k] * GameCore2.screenWidth / this.totalWidth;
			}
			this.totalWidth = GameCore2.screenWidth;
		}
		int intValue = index + 1;
		// If '>' is not followed by "|[", the text up to the next '|' is the title, and row
		// parsing starts at that '|'.
		if (!s.startsWith("|[", index + 1)) {
			final int index5 = s.indexOf("|", index + 1);
			this.title = new TextSegment();
			this.title.layout(s.substring(index + 1, index5), 0, 1000, '9', '9');
			intValue = index5;
		}
		Tokenizer.init(s, intValue, "/");
		final Vector vector = new Vector<String>();
		String nextToken;
		while ((nextToken = Tokenizer.nextToken()) != null) {
			vector.addElement(nextToken);
		}
		for (int l = 0, n3 = 0; l < this.rows && l < vector.size(); ++l, n3 = 0) {
			final String s2 = (String) vector.elementAt(l);
			if (s2.length() > 0) {
				// Tokenizing starts at offset 1, so the first character of the row is skipped.
				Tokenizer.init(s2, 1, "|");
				String token;
				while ((token = Tokenizer.nextToken()) != null) {
					if (token.length() > 0) {
						final TextSegment textSegment2 = new TextSegment();
						// A token such as "[go]Start" stores "go" as the command text and lays out
						// only "Start". A cell without brackets has null text, so confirming it
						// does nothing.
						if (token.charAt(0) == '[') {
							final int index6 = token.indexOf(93);
							textSegment2.text = token.substring(1, index6);
							token = token.substring(index6 + 1);
						}
						textSegment2.layout(token, 0, 1000, '9', '9');
						textSegment2.wrapWidth = this.columnWidths[n3];
						this.cells[l][n3] = textSegment2;
						if (this.rowHeight < textSegment2.height) {
					       this.rowHeight = textSegment2.height;
					    }
					}
					// Empty tokens still use up a column and leave that cell null; tokens beyond
					// the column count are dropped.
					if (++n3 >= this.columns) {
						break;
					}
				}
			}
		}
		if (this.softKeyLabels == null) {
			// Default soft-key labels, used when no "(c:" option was given.
			this.softKeyLabels = ItemParser.parseOptions("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
		}
		return true;
	}
	
	public final int handleKey(final int n) {
		final int mapKeyCode = GameCore2.mapKeyCode(n);
		// 1, 6, 2 and 5 move up, down, left and right. From cell 2 in a 3*4 grid, up wraps to 2 +
		// 4 * 2 = 10. With noFirst, any move that lands in row 0 is pushed out of it again.
		if (mapKeyCode == 1) {
			if (this.selected >= this.columns) {
				this.selected -= this.columns;
			}
			else {
				this.selected += this.columns * (this.rows - 1);
			}
			if (this.noFirst && this.selected < this.columns) {
				this.selected += this.columns * (this.rows - 1);
			}
		}
		else if (mapKeyCode == 6) {
			if (this.selected < this.columns * (this.rows - 1)) {
				this.selected += this.columns;
			}
			else {
				// Down from the last row wraps to the same column of row 0: 10 % 4 = 2. With
				// noFirst this then becomes 6.
				this.selected %= this.columns;
			}
			if (this.noFirst && this.selected < this.columns) {
				this.selected += this.columns;
			}
		}
		else if (mapKeyCode == 2) {
			--this.selected;
			if (this.selected < 0) {
				this.selected = this.columns * this.rows - 1;
			}
			if (this.noFirst && this.selected < this.columns) {
				this.selected += this.columns * (this.rows - 1);
			}
		}
		else if (mapKeyCode == 5) {
			++this.selected;
			if (this.selected > this.columns * this.rows - 1) {
				this.selected = 0;
			}
			if (this.noFirst && this.selected < this.columns) {
				this.selected += this.columns;
			}
		}
		else if (mapKeyCode == 8 || n == -6) {
			if (this.rowMode) {
				final int n2 = this.selected / this.columns;
				int i = 0;
				while (i < this.cells[n2].length) {
					if (this.cells[n2][i] != null && this.cells[n2][i].text != null) {
						GameCore2.handleCommand(this.prefix + this.cells[n2][i].text);
						GameCore2.sceneController.activeMenus.removeElement(this);
						return -1000;
					}
					else {
						++i;
					}
				}
			}
			else if (this.cells[this.selected / this.columns][this.selected % this.columns] != null && this.cells[this.selected / this.columns][this.selected % this.columns].text != null) {
				GameCore2.handleCommand(this.prefix + this.cells[this.selected / this.columns][this.selected % this.columns].text);
				GameCore2.sceneController.activeMenus.removeElement(this);
			}
		}
		else if (n == -7) {
			GameCore2.handleCommand(this.prefix + "?");
			GameCore2.sceneController.activeMenus.removeElement(this);
		}
		return -1000;
	}
	
	public final int[] handlePointer(final int[] array) {
		if (array != null) {
			// Soft-key taps are passed on as raw keys -6 and -7. The 20x20 corners at the top
			// right and bottom right act as up and down.
			if (GameCore2.isHitMenu(array)) {
				GameCore2.lastPointerPos = null;
				this.handleKey(-6);
				return null;
			}
			if (GameCore2.isHitBack(array)) {
				GameCore2.lastPointerPos = null;
				this.handleKey(-7);
				return null;
			}
			if (GameCore2.hitTest(array, GameCore2.screenWidth - 20, 0, 20, 20)) {
				this.handleKey(GameCore2.instance.getKeyCode(1));
				GameCore2.lastPointerPos = null;
				return null;
			}
			if (GameCore2.hitTest(array, GameCore2.screenWidth - 20, GameCore2.screenHeight - 30, 20, 20)) {
				this.handleKey(GameCore2.instance.getKeyCode(6));
				GameCore2.lastPointerPos = null;
				return null;
			}
			int n = this.titleHeight;
			for (int i = 0; i < this.cells.length; ++i) {
				for (int j = 0; j < this.cells[i].length; ++j) {
					if (this.cells[i][j] != null) {
						int n2 = this.originX + this.columnOffset(j);
						if (this.align == 'r') {
							n2 += this.columnWidths[j] - this.cells[i][j].width;
						}
						else if (this.align == 'c') {
							n2 += this.columnWidths[j] / 2 - this.cells[i][j].width / 2;
						}
						// The hit box is the cell's own width at its aligned x, with full row
						// height. A first tap selects the cell and a second tap on the same cell
						// confirms it.
						if (GameCore2.hitTest(array, n2, this.originY + n, this.cells[i][j].width, this.rowHeight)) {
							if (this.selected != i * this.columns + j) {
								this.selected = i * this.columns + j;
							}
							else {
								this.handleKey(-6);
							}
							return null;
						}
					}
				}
				n += this.rowHeight;
			}
		}
		return null;
	}
	
	public final byte processMessages(final Vector vector) {
		return 0;
	}
	
	/**
	 * n and n2 are the selected cell's left and top. Each call shifts the origin by only 16
	 * pixels, so scrolling is spread over several paint calls.
	 */
	private void scrollIfNeeded(final int n, final int n2) {
		if (n < 0) {
			this.originX += 16;
			if (this.originX > 0) {
				this.originX = 0;
			}
		}
		else if (n + this.columnWidths[this.selected % this.columns] > GameCore2.screenWidth) {
			this.originX -= 16;
		}
		// The top limit is the title height, plus one row when the first row is skipped.
		if (n2 <= ((this.title == null) ? 0 : this.title.height) + (this.noFirst ? this.rowHeight : 0)) {
			this.originY += 16;
			if (this.originY > 0) {
				this.originY = 0;
			}
		}
		// The 22 pixels at the bottom are kept clear for the soft-key bar.
		if (n2 + this.rowHeight > GameCore2.screenHeight - 22) {
			this.originY -= 16;
		}
	}
	
	/**
	 * Sum of the widths of the columns left of n; columnOffset(columns) gives the right edge of
	 * the grid.
	 */
	private int columnOffset(final int n) {
		int n2 = 0;
		for (int i = 0; i < n; ++i) {
			n2 += this.columnWidths[i];
		}
		return n2;
	}
	
	public final void paint(final Graphics graphics) {
		if (this.background == -1) {
			// A background of -1 means the tiled backdrop fills the screen first.
			GameCore2.instance.fillTiled(graphics, "tou7", 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
		}
		this.titleHeight = ((this.title == null) ? 0 : this.title.height);
		// Scrolling happens before anything is drawn, so every element this frame uses the updated
		// origin.
		this.scrollIfNeeded(this.originX + this.columnOffset(this.selected % this.columns), this.originY + this.rowHeight * (this.selected / this.columns) + this.titleHeight);
		if (this.title != null && this.originY >= -this.titleHeight) {
			this.title.draw(graphics, 57, (GameCore2.screenWidth - this.title.width) / 2, this.originY, false);
		}
		// number of rows that fit above the soft-key bar
		int n3;
		// With originY 0, title 20, rowHeight 20 and screen height 320, the first failing n3 is
		// 14, so 13 rows fit. If every row fits, the loop ends at rows + 1 and is clamped back to
		// rows.
		for (n3 = 0; n3 <= this.rows; ++n3) {
			if (this.originY + this.titleHeight + this.rowHeight * n3 > GameCore2.screenHeight - 22) {
				--n3;
				break;
			}
		}
		if (n3 > this.rows) {
			n3 = this.rows;
		}
		if (!this.noFocus) {
			final int n4 = this.originX + this.columnOffset(this.selected % this.columns);
			final int n5 = this.originY + this.rowHeight * (this.selected / this.columns) + this.titleHeight;
			// The highlight is drawn only when the selected row lies within the visible rows; in
			// row mode it spans the whole grid width.
			if (n5 < this.originY + this.titleHeight + this.rowHeight * n3) {
				graphics.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
				graphics.setColor(2196636);
				if (this.rowMode) {
					graphics.fillRect(this.originX, n5, this.totalWidth + 7, this.rowHeight);
				}
				else {
					graphics.fillRect(n4, n5, this.columnWidths[this.selected % this.columns], this.rowHeight);
				}
			}
		}
		if (this.showLines) {
			graphics.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
			// White grid lines: n3 + 1 horizontal lines and columns + 1 vertical lines, limited to
			// the visible rows.
			graphics.setColor(16777215);
			final int n6 = this.originY + this.titleHeight;
			int n7 = 0;
			while (n7 <= n3) {
				graphics.drawLine(this.originX, n6 + this.rowHeight * n7, this.originX + this.totalWidth, n6 + this.rowHeight * n7);
				++n7;
			}
			int n8 = 0;
			while (n8 <= this.columns) {
				graphics.drawLine(this.originX + this.columnOffset(n8), n6, this.originX + this.columnOffset(n8), n6 + this.rowHeight * n3);
				++n8;
			}
		}
		int n9 = this.titleHeight;
		int i;
		for (i = 0; i < this.cells.length; ++i) {
			for (int j = 0; j < this.cells[i].length; ++j) {
				if (this.cells[i][j] != null) {
					int n10 = this.originX + this.columnOffset(j);
					// Alignment is applied only to cells narrower than their column. The last draw
					// argument is true when a cell is wider than its column.
					if (this.cells[i][j].width < this.columnWidths[j]) {
						if (this.align == 'r') {
							n10 += this.columnWidths[j] - this.cells[i][j].width;
						}
						else if (this.align == 'c') {
							n10 += this.columnWidths[j] / 2 - this.cells[i][j].width / 2;
						}
					}
					this.cells[i][j].draw(graphics, 57, n10, this.originY + n9, this.cells[i][j].width > this.columnWidths[j]);
				}
			}
			n9 += this.rowHeight;
			// Drawing stops once the visible row count is reached, and i is left at the last row
			// drawn.
			if (((this.title == null) ? (n9 >= this.rowHeight * n3) : (n9 >= this.rowHeight * n3 + this.title.height))) {
				break;
			}
		}
		// Arrow icons show hidden rows above or below; frameCounter % 4 makes each arrow move by
		// up to 3 pixels.
		if (this.originY < 0) {
			GameCore2.instance.drawSignIcon(graphics, GameCore2.screenWidth - 10, GameCore2.frameCounter % 4, 2);
		}
		if (i < this.cells.length - 1) {
			GameCore2.instance.drawSignIcon(graphics, GameCore2.screenWidth - 10, GameCore2.screenHeight - 30 - GameCore2.frameCounter % 4, 3);
		}
		if (this.softKeyLabels != null) {
			// Labels 1 and 3 are passed to drawSoftKeys.
			GameCore2.instance.drawSoftKeys(graphics, this.softKeyLabels[1], this.softKeyLabels[3], false);
		}
	}
}
