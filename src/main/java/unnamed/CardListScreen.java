/*
 * Shows a tabbed card screen built from one formatted string, with a header, a block of labelled
 * rows grouped under string keys, and a list of tab entries. The constructor splits that string at
 * "{" and "}". parseHeader reads the title and soft-key options, parseRows flattens every group
 * into parallel left/right label arrays indexed through cumulative counts, and each tab entry is a
 * "+"-separated list of cell keys. refresh must run after every tab change: it re-derives the
 * cells, the list's row range and its window. paint then draws each cell, a 'B' cell as the card
 * panel with sprite, tabs and stat bars and an 'M' cell as the scrolling label/value list, while
 * passThrough and getDefaultIds move the selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CardListScreen implements ListRenderer
{
	private final String[] entries;
	private final String rawData;
	private String title;
	public String[] cardInfo;
	public Image background;
	/**
	 * keys[i] names group i of the row block; cumulativeCounts[i] is the total number of pairs in
	 * groups 0..i, so group i covers flat indices cumulativeCounts[i-1] to cumulativeCounts[i]-1.
	 */
	private String[] keys;
	private int[] cumulativeCounts;
	/**
	 * Flat label arrays, indexed alike: leftLabels holds the text before ":" of each pair and
	 * rightLabels the text after it.
	 */
	private String[] leftLabels;
	private String[] rightLabels;
	private MenuItem[] leftTexts;
	private MenuItem[] rightTexts;
	/**
	 * Tab strip state: visibleSlots tabs fit on screen, slotOffset is the first entry shown and
	 * selectedSlot is relative to it, so the active entry is slotOffset + selectedSlot.
	 */
	private int visibleSlots;
	private int slotOffset;
	private int selectedSlot;
	private int slotWidth;
	/**
	 * Cells of the active entry; the first is its label, the rest are group keys whose first
	 * character picks how the cell is drawn.
	 */
	private String[] currentCells;
	public static int[] levelColors;
	/**
	 * firstVisibleRow and the inclusive minRow..maxRow are flat row indices; selectedRow is
	 * relative to the window, so the highlighted row is firstVisibleRow + selectedRow.
	 */
	private int firstVisibleRow;
	private int selectedRow;
	private int visibleRows;
	private int minRow;
	private int maxRow;
	/**
	 * Top of the scrolling list, computed in refresh from the heights of the cells above it.
	 */
	private int contentY;
	/**
	 * Created on the first card paint after each refresh and cleared by refresh, so a tab change
	 * rebuilds the sprite.
	 */
	private Sprite2 cardView;
	private int[] cardValues;
	public Image cardImage;
	public Image nameBack1;
	public Image nameBack2;
	public Image cornerImage;
	public Image levelBack;
	public Image digitImage;
	public static int[] borderColors;
	/**
	 * y of the last drawn card panel; getDefaultIds uses it to hit-test the tab strip.
	 */
	public int cardY;
	public int frameCounter;
	private static int rowHeight;
	private int viewHeight;
	public static int itemPitch;

	/**
	 * Forces screenHeight to 259, so viewHeight is 229. Example: screenWidth 240 and titleWidth 28
	 * give slotWidth 40 and (240-94)/41 = 3 visible tabs, capped at the entry count.
	 */
	public CardListScreen(String data)
	{
		MainCanvas.screenHeight = 259;
		this.viewHeight = MainCanvas.screenHeight - 30;
		this.nameBack1 = MainCanvas.loadImage("nameback1");
		this.nameBack2 = MainCanvas.loadImage("nameback2");
		this.levelBack = MainCanvas.loadImage("levelback");
		this.cardImage = MainCanvas.loadImage("card");
		this.digitImage = MainCanvas.loadImage("num2");
		this.cornerImage = MainCanvas.loadImage("corner2");
		int open = data.indexOf("{");
		int close = data.indexOf("}");
		this.parseHeader(data.substring(0, open));
		this.parseRows(data.substring(open + 1, close));
		this.rawData = data.substring(close + 1);
		String[] parts = Util.split(this.rawData, "\u001e");
		this.entries = new String[parts.length];

		for(int i = 0; i < this.entries.length; ++i)
		{
			this.entries[i] = parts[i].substring(0, parts[i].indexOf("+"));
		}

		this.slotOffset = 0;
		this.selectedSlot = 0;
		// refresh reads none of the slot width fields, so it can run before they are set.
		this.refresh();
		this.slotWidth = MainCanvas.titleWidth + 12;
		this.visibleSlots = (MainCanvas.screenWidth - 94) / (this.slotWidth + 1);
		this.visibleSlots = this.visibleSlots > this.entries.length ? this.entries.length : this.visibleSlots;
	}

	/**
	 * Always returns 0. Actions 1 and 6 move the list selection and scroll the window at its
	 * edges. 2 and 5 (also -6) step the tab and wrap: with 5 entries and 3 visible, stepping back
	 * from the first tab selects slot 2 at offset 2, entry 4. -7 removes this screen from the
	 * input screen's list.
	 */
	public final int passThrough(int key)
	{
		switch(key = MainCanvas.mapKeyToGameAction(key))
		{
		case 1:
			if(this.selectedRow > 0)
			{
				--this.selectedRow;
			}
			else if(this.firstVisibleRow > this.minRow)
			{
				--this.firstVisibleRow;
			}

			// Resets frameCounter on every row move; a tab move resets it through refresh.
			this.frameCounter = 0;
			break;
		case 2:
			if(this.selectedSlot > 0)
			{
				--this.selectedSlot;
			}
			else if(this.slotOffset > 0)
			{
				--this.slotOffset;
			}
			else
			{
				this.selectedSlot = this.visibleSlots - 1;
				this.slotOffset = this.entries.length - this.visibleSlots;
			}

			this.refresh();
			break;
		case 6:if(this.selectedRow < this.visibleRows - 1)
		{
			++this.selectedRow;
		}
		else if(this.firstVisibleRow + this.visibleRows - 1 < this.maxRow)
		{
			++this.firstVisibleRow;
		}

		this.frameCounter = 0;
		break;
		case -6:
		case 5:
			if(this.selectedSlot < this.visibleSlots - 1)
			{
				++this.selectedSlot;
			}
			else if(this.slotOffset + this.visibleSlots < this.entries.length)
			{
				++this.slotOffset;
			}
			else
			{
				this.slotOffset = 0;
				this.selectedSlot = 0;
			}

			this.refresh();
			break;
		case -7:
			MainCanvas.inputScreen.entries.removeElement(this);
		}

		return 0;
	}

	/**
	 * Draws the background, the "touc" tiles, the optional title, every cell of the active entry
	 * stacked by rowHeightOf, the outline frame, and soft keys labelled with cardInfo[1] and
	 * cardInfo[3].
	 */
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if(this.background != null)
		{
			g.drawImage(this.background, 0, 0, 0);
		}

		MainCanvas.instance.fillTiled(g, "touc", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int y = 0;
		if(this.title != null)
		{
			y += this.drawTitle(g, 0);
		}

		y += 5;

		for(int i = 0; i < this.currentCells.length; ++i)
		{
			this.drawRow(g, this.currentCells[i], y);
			y += this.rowHeightOf(this.currentCells[i]);
		}

		this.drawFrame(g);
		if(this.cardInfo != null)
		{
			MainCanvas.instance.drawSoftKeys(g, this.cardInfo[1], this.cardInfo[3], false);
		}

	}

	/**
	 * Accepts any vector and always reports 0.
	 */
	public final byte validate(Vector items)
	{
		return 0;
	}

	/**
	 * Scans the text between "<" and ">" for "(c:...)", "(title:...)" and "(x:...)" tokens, each
	 * ending at the next ")" (char 41). "(x:" is read and its value dropped.
	 */
	private void parseHeader(String header)
	{
		int pos = header.indexOf("<") + 5;
		int end = header.indexOf(">");

		while(true)
		{
			while(pos > 0 && pos < end)
			{
				if(header.startsWith("(c:", pos))
				{
					String option;
					int sep;
					// Splits the option at "|" (124). If the character after the first "|" is not
					// "[", the split moves to the second "|": "a|b|c" gives ("a|b","c") while
					// "a|[b" gives ("a","[b").
					if((sep = (option = header.substring(pos + 3, header.indexOf(41, pos))).indexOf("|")) > 0)
					{
						if(sep < option.length() - 1 && option.charAt(sep + 1) != '[')
						{
							sep = option.indexOf(124, sep + 1);
						}

						this.cardInfo = OptionParser.parse(option.substring(0, sep), option.substring(sep + 1));
					}
					else
					{
						this.cardInfo = OptionParser.parse(option, "");
					}
				}
				else if(header.startsWith("(x:", pos))
				{
					header.substring(pos + 3, header.indexOf(41, pos));
				}
				else if(header.startsWith("(title:", pos))
				{
					this.title = header.substring(pos + "(title:".length(), header.indexOf(41, pos));
				}

				pos = header.indexOf(41, pos) + 1;
			}

			return;
		}
	}

	
	private void parseRows(String text)
	{
		String[] groups = Util.split(text, "\u001c");
		int count = groups.length;
		this.cumulativeCounts = new int[count];
		this.keys = new String[count];
		String[][] pairs = new String[count][];
		int total = 0;

		for(int i = 0; i < pairs.length; ++i)
		{
			String group = groups[i];
			int sep = group.indexOf("\u001d");
			this.keys[i] = group.substring(0, sep);
			pairs[i] = splitPair(group.substring(sep + 1), "\u001d", ":");
			total += pairs[i].length / 2;
			this.cumulativeCounts[i] = total;
		}

		// The last cumulative count is the total pair count and sizes both flat arrays.
		int labelCount = this.cumulativeCounts[count - 1];
		this.leftLabels = new String[labelCount];
		this.rightLabels = new String[labelCount];
		// splitPair puts lefts in the first half and rights in the second, so the two copies take
		// those halves into place at the group's flat start.
		System.arraycopy(pairs[0], 0, this.leftLabels, 0, pairs[0].length >> 1);
		System.arraycopy(pairs[0], pairs[0].length >> 1, this.rightLabels, 0, pairs[0].length >> 1);

		for(int i = 1; i < pairs.length; ++i)
		{
			System.arraycopy(pairs[i], 0, this.leftLabels, this.cumulativeCounts[i - 1], pairs[i].length >> 1);
			System.arraycopy(pairs[i], pairs[i].length >> 1, this.rightLabels, this.cumulativeCounts[i - 1], pairs[i].length >> 1);
		}

		this.leftTexts = new MenuItem[this.leftLabels.length];
		this.rightTexts = new MenuItem[this.rightLabels.length];

		int i;
		for(i = 0; i < this.leftLabels.length; ++i)
		{
			this.leftTexts[i] = new MenuItem();
			this.leftTexts[i].init(this.leftLabels[i], 0, 1000, '0', '0');
			// Left texts clip at 82 pixels; right texts take the width from x 92 to 28 pixels
			// short of the right edge.
			this.leftTexts[i].clipWidth = 82;
		}

		for(i = 0; i < this.rightLabels.length; ++i)
		{
			this.rightTexts[i] = new MenuItem();
			this.rightTexts[i].init(this.rightLabels[i], 0, 1000, '0', '0');
			this.rightTexts[i].clipWidth = MainCanvas.screenWidth - 28 - 92;
		}

	}

	/**
	 * Re-splits rawData for the active entry and recomputes contentY, the row range and the
	 * visible row count. The last cell must be one of the parsed keys, because findRowEnd indexes
	 * cumulativeCounts with it.
	 */
	private void refresh()
	{
		int index = this.selectedSlot + this.slotOffset;
		String entry = Util.split(this.rawData, "\u001e")[index];
		if(this.title == null)
		{
			this.contentY = 2 + rowHeight;
		}
		else
		{
			this.contentY = 2 + rowHeight + this.nameBack1.getHeight();
		}

		this.currentCells = Util.split(entry, "+");

		for(int i = 0; i < this.currentCells.length; ++i)
		{
			this.contentY += this.rowHeightOf(this.currentCells[i]);
		}

		String lastCell = this.currentCells[this.currentCells.length - 1];
		this.selectedRow = 0;
		this.minRow = this.findRowStart(lastCell);
		this.maxRow = this.findRowEnd(lastCell);
		this.firstVisibleRow = this.minRow;
		// Example: viewHeight 229, contentY 150 and itemPitch 15 give 5 fitting rows; a range of 8
		// rows shows 5 and a range of 3 shows 3.
		int fitting = (this.viewHeight - this.contentY) / itemPitch;
		this.visibleRows = fitting > this.maxRow - this.minRow + 1 ? this.maxRow - this.minRow + 1 : fitting;
		this.frameCounter = 0;
		this.cardView = null;
	}

	/**
	 * A cell that is not a key takes no height. A 'B' key takes 90 pixels, a 'G' or 'O' key takes
	 * one rowHeight per row in its group, and any other key takes 0.
	 */
	private int rowHeightOf(String cell)
	{
		int start;
		if((start = this.findRowStart(cell)) == -1)
		{
			return 0;
		}
		else
		{
			switch(cell.charAt(0))
			{
			case 'B':
				return 90;
			case 'G':
			case 'O':
				int end = this.findRowEnd(cell);
				return (end - start + 1) * rowHeight;
			}

			return 0;
		}
	}

	/**
	 * Only 'B' cells (card panel) and 'M' cells (row list) draw anything; other keys and the label
	 * cell draw nothing.
	 */
	private void drawRow(Graphics g, String cell, int y)
	{
		int start;
		if((start = this.findRowStart(cell)) == -1)
		{
			return;
		}

		this.findRowEnd(cell);
		switch(cell.charAt(0))
		{
		case 'B':
			this.drawCardFrame(g, y, start);
			return;
		case 'M':
			drawSelection(g);
			break;
		}
	}

	/**
	 * Uses the 'B' group from its start index: right label 0 holds comma-separated integers for
	 * the sprite, label 1 is the outlined text, and labels 2 to 4 are the three stats. The group
	 * needs at least five pairs.
	 */
	private void drawCardFrame(Graphics g, int y, int index)
	{
		g.setColor(16777215);
		g.drawRect(2, y, 88, 90);
		g.drawImage(this.levelBack, 4, y + 90, 36);
		int textColor = 16723759;
		int outlineColor = 16777215;
		// Anchor 40 is BOTTOM|RIGHT, so the text sits against the panel's lower-right corner.
		drawOutlinedText(g, this.rightLabels[index + 1], 84, y + 90, outlineColor, textColor, 40);
		if(this.cardView == null)
		{
			String[] values = Util.split(this.rightLabels[index], ",");
			this.cardValues = new int[values.length];

			for(int i = 0; i < this.cardValues.length; ++i)
			{
				// Empty items stay 0.
				if(values[i].length() > 0)
				{
					this.cardValues[i] = Integer.parseInt(values[i]);
				}
			}

			// The first paint after a refresh only builds the sprite; it is drawn from the next
			// frame on.
			this.cardView = Actor2.getSprite(this.cardValues[0]);
		}
		else
		{
			this.cardView.draw(g, this.cardValues, 46, y + 90 - 28, 1, MainCanvas.tick >> 1);
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawSlots(g, 94, y);
		this.cardY = y;
		int statY = y + rowHeight;

		for(int i = 0; i < 3; ++i)
		{
			this.drawStat(g, this.rightLabels[index + 2 + i], 94, statY + 25, i);
			statY += 11;
		}

	}

	/**
	 * Draws one three-ring rounded box per visible row, with a brighter middle ring on the
	 * selected row, then the labels of the rows from firstVisibleRow on.
	 */
	private void drawSelection(Graphics g)
	{
		int rowY = this.contentY + 3;
		int boxWidth = MainCanvas.screenWidth - 92 - 20;

		for(int i = 0; i < this.visibleRows; ++i)
		{
			g.setColor(263172);
			g.drawRoundRect(94, rowY, boxWidth, itemPitch - 1, 14, 14);
			if(i != this.selectedRow)
			{
				g.setColor(8421504);
			}
			else
			{
				g.setColor(16185078);
			}

			g.drawRoundRect(95, rowY + 1, boxWidth - 2, itemPitch - 2 - 1, 12, 12);
			g.setColor(263172);
			g.drawRoundRect(96, rowY + 2, boxWidth - 4, itemPitch - 4 - 1, 10, 10);
			rowY += itemPitch;
		}

		int textY = this.contentY + 6;

		for(int i = 0; i < this.visibleRows; ++i)
		{
			if(i != this.selectedRow)
			{
				g.setColor(10591659);
			}
			else
			{
				g.setColor(16777215);
			}

			// The final flag is set only for the selected row when its text is wider than its clip
			// width.
			this.leftTexts[this.firstVisibleRow + i].draw(g, 48, 5, textY - 3, i == this.selectedRow && this.leftTexts[this.firstVisibleRow + i].width > 82);
			int rightWidth = this.rightTexts[this.firstVisibleRow + i].width;
			// Right texts align to 20 pixels from the right edge but never start left of x 99.
			// Example: width 240 and text width 50 give 170, while text width 150 gives 70 and is
			// clamped to 99.
			int rightX = MainCanvas.screenWidth - 20 - rightWidth > 99 ? MainCanvas.screenWidth - 20 - rightWidth : 99;
			this.rightTexts[this.firstVisibleRow + i].draw(g, 48, rightX, textY - 3, i == this.selectedRow && rightWidth > this.rightTexts[this.firstVisibleRow + i].clipWidth);
			textY += itemPitch;
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// The scrollbar appears only when the range holds more rows than are visible. Its position
		// is the highlighted row's offset from minRow.
		if(this.minRow + this.visibleRows < this.maxRow + 1)
		{
			MainCanvas.drawScrollbar(g, MainCanvas.screenWidth - 11, this.contentY, textY - this.contentY, this.maxRow - this.minRow + 1, this.firstVisibleRow + this.selectedRow - this.minRow);
		}

		++this.frameCounter;
	}

	private void drawFrame(Graphics g)
	{
		g.setColor(10141126);
		g.drawRect(1, this.nameBack1.getHeight() + 1, MainCanvas.screenWidth - 2, this.viewHeight - this.nameBack1.getHeight() - 1);
	}

	/**
	 * Unselected tabs use this screen's corner image and borderColors. The selected tab uses the
	 * canvas corner image and panel colors and is one pixel taller with its text one pixel lower.
	 * Arrows show only where entries are scrolled off.
	 */
	private int drawSlots(Graphics g, int x, int y)
	{
		int slotX = x;

		for(int i = 0; i < this.visibleSlots; ++i)
		{
			if(i != this.selectedSlot)
			{
				drawFramedImage(g, this.cornerImage, 4210493, borderColors, slotX, y + 1, this.slotWidth, rowHeight + 3);
				g.setColor(9540761);
				g.drawString(this.entries[this.slotOffset + i], slotX + 6, y + 6, 20);
			}
			else
			{
				drawFramedImage(g, MainCanvas.cornerImage, 0, MainCanvas.panelColors, slotX, y + 1, this.slotWidth, rowHeight + 4);
				g.setColor(16777215);
				g.drawString(this.entries[this.slotOffset + i], slotX + 6, y + 7, 20);
			}

			slotX += this.slotWidth + 1;
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// small back-and-forth offset for the scroll arrows
		int bounce = MainCanvas.tick & 3;
		if(this.slotOffset > 0)
		{
			g.drawImage(MainCanvas.cardImage, x - bounce, y + 10, 24);
		}

		if(this.slotOffset + this.visibleSlots < this.entries.length)
		{
			// Transform 2 mirrors the arrow image so it points the other way on the right.
			g.drawRegion(MainCanvas.cardImage, 0, 0, MainCanvas.cardImage.getWidth(), MainCanvas.cardImage.getHeight(), 2, slotX + bounce, y + 10, 20);
		}

		g.setColor(2700610);
		g.drawLine(x, y + 1 + rowHeight + 4, slotX, y + 1 + rowHeight + 4);
		return rowHeight + 3;
	}

	/**
	 * Returns the first flat row of the group named by key, or -1 when the key is unknown.
	 */
	private int findRowStart(String key)
	{
		int keyIndex;
		switch(keyIndex = this.indexOfKey(key))
		{
		case -1:
			return -1;
		case 0:
			return 0;
		default:
			return this.cumulativeCounts[keyIndex - 1];
		}
	}

	/**
	 * Inclusive last flat row of the group; the key must exist.
	 */
	private int findRowEnd(String key)
	{
		int keyIndex = this.indexOfKey(key);
		return this.cumulativeCounts[keyIndex] - 1;
	}

	private int indexOfKey(String key)
	{
		for(int i = 0; i < this.keys.length; ++i)
		{
			if(this.keys[i].equals(key))
			{
				return i;
			}
		}

		return -1;
	}

	// Returns the keys in the first half and the values in the second half.
	private static String[] splitPair(String text, String separator, String delimiter)
	{
		String[] parts = Util.split(text, separator);
		int count = parts.length;
		int delimiterLength = delimiter.length();
		String[] result = new String[count << 1];

		for(int i = 0; i < count; ++i)
		{
			switch(parts[i].indexOf(delimiter))
			{
			case -1:
				result[count + i] = parts[i];
				break;
			default:
				result[i] = parts[i].substring(0, parts[i].indexOf(delimiter));
				result[count + i] = parts[i].substring(parts[i].indexOf(delimiter) + delimiterLength);
			}
		}

		return result;
	}

	/**
	 * Handles a touch at point, where point[0] is x, and always returns null. The left button acts
	 * as action -6 (next tab) and the right button as -7 (close). In the tab strip, a tap left of
	 * x 94 sends key code 52 and a tap past the last tab sends 54, each only when tabs are hidden
	 * on that side. Otherwise it selects the tapped tab: slotWidth 40 and x 150 give (150-94)/41 =
	 * 1.
	 */
	public final int[] getDefaultIds(int[] point)
	{
		if(point != null)
		{
			if(MainCanvas.handleKeypadTouch(this))
			{
				return null;
			}

			if(MainCanvas.inLeftButton(point))
			{
				this.passThrough(-6);
			}
			else if(MainCanvas.inRightButton(point))
			{
				this.passThrough(-7);
			}
			else if(MainCanvas.inRect(point, 84, this.cardY, (this.slotWidth + 1) * this.visibleSlots + 20, rowHeight + 4))
			{
				if(point[0] < 94)
				{
					if(this.slotOffset > 0)
					{
						this.passThrough(52);
					}
				}
				else if(point[0] >= 94 + (this.slotWidth + 1) * this.visibleSlots)
				{
					if(this.slotOffset + this.visibleSlots < this.entries.length)
					{
						this.passThrough(54);
					}
				}
				else
				{
					this.selectedSlot = (point[0] - 94) / (this.slotWidth + 1);
					this.refresh();
				}
			}
		}

		return null;
	}

	/**
	 * stat is "value/max"; any "N" in it skips the stat. A negative value is drawn as 0, and the
	 * bar width is value*40/max+1, so 30/60 gives 21 pixels while max 0 fills all 41.
	 */
	private void drawStat(Graphics g, String stat, int x, int y, int type)
	{
		if(stat.indexOf("N") != -1)
		{
			return;
		}
		else
		{
			int slash = stat.indexOf("/");
			int value = Integer.parseInt(stat.substring(0, slash));
			int max = Integer.parseInt(stat.substring(slash + 1));
			if(value < 0)
			{
				value = 0;
			}

			this.drawIcon(g, x, y, type);
			y += 2;
			g.setColor(16777215);
			g.drawRect(x + 2 + 13, y, 42, 4);
			g.setColor(levelColors[type]);
			if(max == 0)
			{
				g.fillRect(x + 3 + 13, y + 1, 41, 3);
			}
			else
			{
				g.fillRect(x + 3 + 13, y + 1, value * 40 / max + 1, 3);
			}

			// Type 2 shows only the value when max is non-zero; every other case prints the whole
			// "value/max" text.
			if(type == 2 && max != 0)
			{
				this.drawDigits(g, x + 10 + 13 + 40, y, stat.substring(0, slash), 0);
			}
			else
			{
				this.drawDigits(g, x + 10 + 13 + 40, y, stat, 0);
			}

			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
	}

	/**
	 * Clips to one 13x10 cell and shifts the icon strip left by type*13 so only that type's icon
	 * shows.
	 */
	private void drawIcon(Graphics g, int x, int y, int type)
	{
		g.setClip(x, y, 13, 10);
		g.drawImage(this.cardImage, x - type * 13, y, 0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * The digit strip has 7x9 cells: a digit d is at 7*d, '-' at 70, and both '+' and ':' at 77.
	 * '/' is drawn as a black diagonal line, row selects a 9-pixel band, and any other character
	 * leaves a 7-pixel gap.
	 */
	private void drawDigits(Graphics g, int x, int y, String text, int row)
	{
		int digitX = x;

		for(int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			g.setClip(digitX, y, 7, 9);
			if(c >= 48 && c <= 57)
			{
				g.drawImage(this.digitImage, digitX - 7 * (c - 48), y - 9 * row, 20);
			}
			else if(c == 45)
			{
				g.drawImage(this.digitImage, digitX - 70, y - 9 * row, 20);
			}
			else if(c == 43)
			{
				g.drawImage(this.digitImage, digitX - 77, y - 9 * row, 20);
			}
			else if(c == 58)
			{
				g.drawImage(this.digitImage, digitX - 77, y - 9 * row, 20);
			}
			else if(c == 47)
			{
				g.setColor(0);
				g.drawLine(digitX, y + 9, digitX + 7, y);
			}

			digitX += 7;
		}

	}

	/**
	 * Centres a left cap, as many whole middle tiles as fit and a mirrored right cap. Example:
	 * width 240, cap 20 and tile 30 give 6 tiles starting at x 10. Returns the bar height plus 2.
	 */
	private int drawTitle(Graphics g, int y)
	{
		int edgeWidth = this.nameBack1.getWidth();
		int tileWidth = this.nameBack2.getWidth();
		int height = this.nameBack1.getHeight();
		g.setClip(0, y, MainCanvas.screenWidth, height);
		int tiles = (MainCanvas.screenWidth - 2 * edgeWidth) / tileWidth;
		int x = (MainCanvas.screenWidth - 2 * edgeWidth - tiles * tileWidth) / 2;
		g.drawImage(this.nameBack1, x, y, 0);
		x += edgeWidth;

		for(int i = 0; i < tiles; ++i)
		{
			g.drawImage(this.nameBack2, x, y, 0);
			x += tileWidth;
		}

		g.drawRegion(this.nameBack1, 0, 0, this.nameBack1.getWidth(), height, 2, x, y, 0);
		g.setColor(16777215);
		g.drawString(this.title, MainCanvas.screenWidth / 2, (this.nameBack1.getHeight() - MainCanvas.fontHeight) / 2, 17);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		return height + 2;
	}

	/**
	 * Fills the box, draws one rectangle per frame color, each inset one more pixel, then the
	 * corner image at the left and its mirror anchored top-right at x + width. The clip stays on
	 * the box for the caller to reset.
	 */
	private static void drawFramedImage(Graphics g, Image image, int fillColor, int[] frameColors, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);

		for(int i = 0; i < frameColors.length; ++i)
		{
			g.setColor(frameColors[i]);
			g.drawRect(x + i, y + i, width - 2 * i - 1, height);
		}

		g.drawImage(image, x, y, 0);
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 24);
	}

	/**
	 * Draws the text at all nine one-pixel offsets in the outline color, then once centred in the
	 * text color.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor)
	{
		g.setColor(outlineColor);

		for(int dx = -1; dx <= 1; ++dx)
		{
			for(int dy = -1; dy <= 1; ++dy)
			{
				g.drawString(text, x + dx, y + dy, anchor);
			}
		}

		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	static
	{
		MultiME.classLoaded("ej");

		// List rows are one font height plus 3 pixels, and itemPitch starts equal to it.
		rowHeight = MainCanvas.fontHeight + 3;
		itemPitch = rowHeight;
		int[] frameColors = {263172, 8421504, 263172};
		borderColors = new int[]{12242898, 5594986, 11121074, 5594986};
		levelColors = new int[]{16711680, 3125742, 16760611};
	}

	/**
	 * Repeats the static initializer's assignments, so rowHeight and itemPitch follow the current
	 * MainCanvas.fontHeight each time it runs.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ej");
		rowHeight = MainCanvas.fontHeight + 3;

		itemPitch = rowHeight;
		int[] frameColors = {263172, 8421504, 263172};
		borderColors = new int[]{12242898, 5594986, 11121074, 5594986};
		levelColors = new int[]{16711680, 3125742, 16760611};
	}
	
	public static void staticSuperCleaningRoutine()
	{}

}
