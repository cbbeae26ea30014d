/*
 * Shows a popup that parses one spec string into a header, named groups of key/value rows and a
 * list of items, then draws a row of item tabs above a card and a scrollable list for the selected
 * item. The constructor parses everything once. refreshView recomputes the per-item layout state
 * (current fields, list bounds, visible rows) that draw, drawCard and drawItems read on every
 * frame. mapValue handles key input, and transform turns touch points into the same calls. Every
 * navigation path ends in refreshView, so drawing always matches firstItem plus selectedIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CardListScreen4
	implements Renderable
{
	static
	{
		MultiME.classLoaded("ju");
	}
	/**
	 * Row pitch is the font height plus 3 px. staticClinitSuperClone recomputes it, together with
	 * itemHeight, from the font height current at that time.
	 */
	private static int rowHeight = MainCanvas2.fontHeight + 3;
	public static int itemHeight = rowHeight;
	private final String[] itemLabels;
	private final String rawData;
	private String title;
	public String[] iconSpec;
	public Image background;
	private String[] groupNames;
	private int[] groupEnds;
	private String[] leftLabels;
	private String[] rightLabels;
	private MenuItem4[] leftCells;
	private MenuItem4[] rightCells;
	private int visibleRows;
	private int firstItem;
	private int selectedIndex;
	private int cellWidth;
	private String[] currentFields;
	/**
	 * Indexed by the bar number 0..2 in drawProgressRow, so exactly three bars are coloured.
	 */
	public static int[] barColors = new int[] { 0xff0000, 0x2fb1ee, 0xffbf23 };
	private int contentTop;
	private int areaHeight;
	/**
	 * topLine is an absolute index into leftCells/rightCells. cursorLine is an offset inside the
	 * visible window. minLine and maxLine are the inclusive bounds of the list group.
	 */
	private int topLine;
	private int cursorLine;
	private int visibleLines;
	private int minLine;
	private int maxLine;
	private SpriteFrame portrait;
	private int[] portraitData;
	public Image cardImage;
	public Image nameBackStart;
	public Image nameBackFill;
	public Image cornerImage;
	public Image levelBackImage;
	public Image digitImage;
	public static int[] borderColors = new int[] { 0xbacfd2, 0x555f6a, 0xa9b1b2, 0x555f6a };
	public int cardY;
	public int animTick;
	
	public CardListScreen4(String spec)
	{
		// The screen height is fixed to 259 here, which makes areaHeight 229.
		MainCanvas2.screenHeight = 259;
		areaHeight = MainCanvas2.screenHeight - 30;
		nameBackStart = MainCanvas2.loadImage("nameback1");
		nameBackFill = MainCanvas2.loadImage("nameback2");
		levelBackImage = MainCanvas2.loadImage("levelback");
		cardImage = MainCanvas2.loadImage("card");
		digitImage = MainCanvas2.loadImage("num2");
		cornerImage = MainCanvas2.loadImage("corner2");
		int groupsStart = spec.indexOf("{");
		int bodyStart = spec.indexOf("}");
		// Groups and images must be ready before refreshView, because it uses groupNames,
		// groupEnds and the name-bar image height.
		parseHeader(spec.substring(0, groupsStart));
		parseGroups(spec.substring(groupsStart + 1, bodyStart));
		rawData = spec.substring(bodyStart + 1);
		String[] lines = TextUtil2.split(rawData, "\u001e");
		itemLabels = new String[lines.length];
		for (int i = 0; i < itemLabels.length; i++)
		{
			int pipe = lines[i].indexOf("+");
			itemLabels[i] = lines[i].substring(0, pipe);
		}
		firstItem = 0;
		selectedIndex = 0;
		refreshView();
		cellWidth = MainCanvas2.titleWidth  + 12;
		// For example, a screenWidth of 240 and a titleWidth of 40 give cellWidth 52 and
		// (240-94)/53 = 2 tabs, clamped to the item count.
		visibleRows = (MainCanvas2.screenWidth - 94) / (cellWidth + 1);
		visibleRows = visibleRows > itemLabels.length ? itemLabels.length : visibleRows;
	}
	
	public final byte readByte(java.util.Vector vector)  { return (byte) 0; }
	
	/**
	 * Always returns 0. Codes -6 and 5 step to the next tab, wrapping to the first item. Code 2
	 * steps back, wrapping to the last page. Codes 1 and 6 move the list cursor, scrolling only at
	 * the window edge.
	 */
	public final int mapValue(int key)
	{
		switch (MainCanvas2.mapKeyCode(key))
		{
			case -7:
				MainCanvas2.gameLogic.popups.removeElement(this);
				break;
			case -6:
			case 5:
				if (selectedIndex < visibleRows - 1)
				{
					selectedIndex++;
				}
				else if (firstItem + visibleRows < itemLabels.length)
				{
					firstItem++;
				}
				else
				{
					firstItem = 0;
					selectedIndex = 0;
				}
				refreshView();
				break;
			case 2:
				if (selectedIndex > 0)
				{
					selectedIndex--;
				}
				else if (firstItem > 0)
				{
					firstItem--;
				}
				else
				{
					// With 5 items and 2 visible tabs, wrapping back sets firstItem to 3 and
					// selectedIndex to 1, which selects item 4.
					selectedIndex = visibleRows - 1;
					firstItem = itemLabels.length - visibleRows;
				}
				refreshView();
				break;
			case 1:
				if (cursorLine > 0)
				{
					cursorLine--;
				}
				else if (topLine > minLine)
				{
					topLine--;
				}
				animTick = 0;
				break;
			case 6:
				if (cursorLine < visibleLines - 1)
				{
					cursorLine++;
				}
				else if (topLine + visibleLines - 1 < maxLine)
				{
					topLine++;
				}
				animTick = 0;
		}
		return 0;
	}
	
	public final void draw(Graphics g)
	{
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		if (background != null)
		{
			g.drawImage(background, 0, 0, 0);
		}
		MainCanvas2.instance.fillTiled(g, "touc", 0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		// Each field of the current item advances y by measureRow, so fields that name no group
		// take no space.
		int y = 0;
		if (title != null)
		{
			y += drawNameBar(g, y);
		}
		y += 5;
		int i = 0;
		while (i < currentFields.length)
		{
			drawItem(g, currentFields[i], y);
			y += measureRow(currentFields[i]);
			i++;
		}
		drawFrame(g);
		if (iconSpec != null)
		{
			// Soft-key labels come from slots 1 and 3 of the array built in parseHeader.
			MainCanvas2.instance.drawSoftKeys(g, iconSpec[1], iconSpec[3], false);
		}
	}
	
	private void parseHeader(String header)
	{
		int dim;
		// Scanning starts five characters past the first "<" and steps past each ")". When no ")"
		// follows, indexOf gives -1, i becomes 0 and the loop ends. The ">" position is re-read on
		// every pass.
		for (int i = header.indexOf("<") + 5; i > 0 && i < (dim = header.indexOf(">")); i = header.indexOf(')', i) + 1)
		{
			if (header.startsWith("(c:", i))
			{
				String content = header.substring(i + 3, header.indexOf(')', i));
				int pipe = content.indexOf("|");
				if (pipe > 0)
				{
					// When the character after the first "|" is not "[", the split moves to the
					// next "|". For example, "A|B|C" splits into "A|B" and "C".
					if (pipe < content.length() - 1 && content.charAt(pipe + 1) != 91)
					{
						pipe = content.indexOf(124, pipe + 1);
					}
					iconSpec = GameLogic.parseSoftKeys(content.substring(0, pipe), content.substring(pipe + 1));
				}
				else
				{
					iconSpec = GameLogic.parseSoftKeys(content, "");
				}
			}
			else if (header.startsWith("(x:", i))
			{
				int width = i + 3;
				String widthStr = header.substring(width, header.indexOf(')', i));
			}
			else if (header.startsWith("(title:", i))
			{
				int prefixLen = "(title:".length();
				title = header.substring(i + prefixLen, header.indexOf(')', i));
			}
		}
	}
	
	private void parseGroups(String spec)
	{
		int i = 0;
		String[] groups = TextUtil2.split(spec, "\u001c");
		String[][] groupPairs = new String[groups.length][];
		groupNames = new String[groups.length];
		groupEnds = new int[groups.length];
		int offset = 0;
		int groupIdx = 0;
		while (groupIdx < groupPairs.length)
		{
			String group = groups[groupIdx];
			int separator = group.indexOf("\u001d");
			groupNames[groupIdx] = group.substring(0, separator);
			String body = group.substring(separator + 1);
			groupPairs[groupIdx] = splitPairs(body, "\u001d", ":");
			offset += groupPairs[groupIdx].length / 2;
			groupEnds[groupIdx] = offset;
			groupIdx++;
		}
		int count = groupEnds[groups.length - 1];
		leftLabels = new String[count];
		rightLabels = new String[count];
		// Keys go into leftLabels and values into rightLabels at each group's offset, using the
		// two halves produced by splitPairs.
		System.arraycopy(groupPairs[0], 0, leftLabels, 0, groupPairs[0].length >> 1);
		System.arraycopy(groupPairs[0], groupPairs[0].length >> 1, rightLabels, 0, groupPairs[0].length >> 1);
		i = 1;
		while (i < groupPairs.length)
		{
			System.arraycopy(groupPairs[i], 0, leftLabels, groupEnds[i - 1], groupPairs[i].length >> 1);
			System.arraycopy(groupPairs[i], groupPairs[i].length >> 1, rightLabels, groupEnds[i - 1], groupPairs[i].length >> 1);
			i++;
		}
		leftCells = new MenuItem4[leftLabels.length];
		rightCells = new MenuItem4[rightLabels.length];
		for (i = 0; i < leftLabels.length; i++)
		{
			leftCells[i] = new MenuItem4();
			leftCells[i].setText(leftLabels[i], 0, 1000, '0', '0');
			leftCells[i].drawWidth = 82;
		}
		for (i = 0; i < rightLabels.length; i++)
		{
			rightCells[i] = new MenuItem4();
			rightCells[i].setText(rightLabels[i], 0, 1000, '0', '0');
			// Right cells get whatever width remains after the 92 px left column and a 28 px
			// margin.
			rightCells[i].drawWidth = (MainCanvas2.screenWidth - 28) - 92;
		}
	}
	
	/**
	 * Re-splits rawData to get the selected item. contentTop starts below the tab row, plus the
	 * name bar when a title exists, and grows by every field's measured height, so the list begins
	 * below them. The last field must name a group: otherwise groupEnd reads groupEnds[-1] and
	 * throws.
	 */
	private void refreshView()
	{
		int index = selectedIndex + firstItem;
		String item = TextUtil2.split(rawData, "\u001e")[index];
		if (title == null)
		{
			contentTop = 2 + rowHeight;
		}
		else
		{
			contentTop = 2 + rowHeight + nameBackStart.getHeight();
		}
		currentFields = TextUtil2.split(item, "+");
		int i = 0;
		while (i < currentFields.length)
		{
			contentTop += measureRow(currentFields[i]);
			i++;
		}
		String lastField = currentFields[currentFields.length - 1];
		cursorLine = 0;
		minLine = groupStart(lastField);
		maxLine = groupEnd(lastField);
		topLine = minLine;
		// For example, (229 - 150) / 15 = 5 rows fit. A group of 8 rows then shows 5, and a group
		// of 3 shows 3.
		int maxVisible = (areaHeight - contentTop) / itemHeight;
		visibleLines = maxVisible > maxLine - minLine + 1 ? maxLine - minLine + 1 : maxVisible;
		animTick = 0;
		// Clearing portrait makes drawCard load the sprite for the newly selected item.
		portrait = null;
	}
	
	/**
	 * The field's first character picks the kind, and the whole field must match a group name. 'B'
	 * reserves 90 px; 'O' and 'G' reserve one row per group entry; anything else reserves nothing.
	 */
	private int measureRow(String field)
	{
		int start = groupStart(field);
		if (start == -1)
		{
			return 0;
		}
		switch (field.charAt(0))
		{
			case 66:
				return 90;
			case 79:
				// Fall through to G
			case 71:
				{
					int end = groupEnd(field);
					return (end - start + 1) * rowHeight;
				}
			default: 
				return 0;
		}
	}
	
	/**
	 * Only 'B' (card) and 'M' (list) fields draw here. An 'M' field measures 0, because its list
	 * is placed at contentTop rather than at y.
	 */
	private void drawItem(Graphics g, String field, int y)
	{
		int start = groupStart(field);
		if (start == -1)
		{
			return;
		}
		int end = groupEnd(field);
		switch (field.charAt(0))
		{
			case 66:
				drawCard(g, y, start);
				break;
			case 77:
				drawItems(g);
				break;
		}
	}

	/**
	 * Here i is the top y and area is the group's first index. rightLabels[area] holds
	 * comma-separated ints whose first value picks the sprite, [area+1] is the level text, and
	 * [area+2..area+4] are the three bar values.
	 */
	private void drawCard(Graphics g, int i, int area)
	{
		g.setColor(0xffffff);
		g.drawRect(2, i, 88, 90);
		// Anchor 36 is BOTTOM|LEFT, so the level back image sits on the card's bottom edge.
		g.drawImage(levelBackImage, 4, i + 90, 36);
		CardListScreen4.drawOutlinedText(g, rightLabels[area + 1], 84, i + 90, 0xffffff, 0xff2f2f, 40);
		// On the first frame after a refresh the sprite is only loaded; drawing starts on the next
		// frame. Empty parts stay 0.
		if (portrait == null)
		{
			String portraitStr = rightLabels[area];
			String[] parts = TextUtil2.split(portraitStr, ",");
			portraitData = new int[parts.length];
			for (int idx = 0; idx < portraitData.length; idx++)
			{
				if (parts[idx].length() > 0)
				{
					portraitData[idx] = Integer.parseInt(parts[idx]);
				}
			}
			portrait = Actor3.spriteFor(portraitData[0]);
		}
		else
		{
			portrait.draw(g, portraitData, 46, i + 90 - 28, 1, MainCanvas2.tick >> 1);
		}
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		drawNameTabs(g, 94, i);
		// cardY is recorded so that transform can hit-test the tab strip drawn at this y.
		cardY = i;
		i += rowHeight;
		int field = 0;
		while (field < 3)
		{
			int barY = i + 25;
			drawProgressRow(g, rightLabels[area + 2 + field], 94, barY, field);
			i += 11;
			field++;
		}
	}
	
	/**
	 * The first pass draws three nested rounded rectangles per visible row, with the middle ring
	 * brighter on the cursor row. The second pass draws the key and value text for rows topLine
	 * onward.
	 */
	private void drawItems(Graphics g)
	{
		int y = contentTop + 3;
		int boxWidth = MainCanvas2.screenWidth - 92 - 20;
		int visibleIdx = 0;
		while (visibleIdx < visibleLines)
		{
			g.setColor(0x040404);
			g.drawRoundRect(94, y, boxWidth, itemHeight - 1, 14, 14);
			if (visibleIdx != cursorLine)
			{
				g.setColor(0x808080);
			}
			else
			{
				g.setColor(0xf6f6f6);
			}
			g.drawRoundRect(95, y + 1, boxWidth - 2, itemHeight - 2 - 1, 12, 12);
			g.setColor(0x040404);
			g.drawRoundRect(96, y + 2, boxWidth - 4, itemHeight - 4 - 1, 10, 10);
			y += itemHeight;
			visibleIdx++;
		}
		y = contentTop + 6;
		int hIdx = 0;
		while (hIdx < visibleLines)
		{
			if (hIdx != cursorLine)
			{
				g.setColor(0xa19dab);
			}
			else
			{
				g.setColor(0xffffff);
			}
			int textY = y - 3;
			// A cursor row whose text is wider than its 82 px cell is drawn with the animation
			// flag set.
			boolean animating = hIdx == cursorLine && (leftCells[topLine + hIdx].width > 82);
			leftCells[topLine + hIdx].draw(g, 48, 5, textY, animating);
			int rightText = rightCells[topLine + hIdx].width;
			// Values are right-aligned to screenWidth - 20 but never start left of 99. A 60 px
			// value on a 240 px screen starts at 160, while a 150 px value is clamped to 99.
			int rx = (MainCanvas2.screenWidth - 20) - rightText > 99 ? (MainCanvas2.screenWidth - 20) - rightText : 99;
			rightCells[topLine + hIdx].draw(g, 48, rx, textY, hIdx == cursorLine && (rightText > rightCells[topLine + hIdx].drawWidth));
			y += itemHeight;
			hIdx++;
		}
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		// The scroll bar appears only when the group has more rows than fit, and its position is
		// the cursor's absolute offset within the group.
		if (minLine + visibleLines < maxLine + 1)
		{
			MainCanvas2.drawScrollBar(g, MainCanvas2.screenWidth - 11, contentTop, y - contentTop, maxLine - minLine + 1, topLine + cursorLine - minLine);
		}
		animTick++;
	}
	
	private void drawFrame(Graphics g)
	{
		g.setColor(0x9abdc6);
		g.drawRect(1, nameBackStart.getHeight() + 1, MainCanvas2.screenWidth - 2, areaHeight - nameBackStart.getHeight() - 1);
	}
	
	/**
	 * Tabs are cellWidth wide with a 1 px gap. The selected tab uses the canvas-wide corner image
	 * and button colours, and is 1 px taller with its text 1 px lower.
	 */
	private int drawNameTabs(Graphics g, int x, int y)
	{
		int startX = x;
		int i = 0;
		while (i < visibleRows)
		{
			if (i != selectedIndex)
			{
				CardListScreen4.drawFramedImage(g, cornerImage, 0x403f3d, borderColors, startX, y + 1, cellWidth, rowHeight + 3);
				g.setColor(0x919499);
				g.drawString(itemLabels[firstItem + i], startX + 6, y + 6, 20);
			}
			else
			{
				CardListScreen4.drawFramedImage(g, MainCanvas2.cornerImage, 0x000000, MainCanvas2.buttonColors, startX, y + 1, cellWidth, rowHeight + 4);
				g.setColor(0xffffff);
				g.drawString(itemLabels[firstItem + i], startX + 6, y + 7, 20);
			}
			startX += cellWidth + 1;
			i++;
		}
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		// tick & 3 shifts the arrows by 0..3 px. The left arrow shows when earlier items are
		// hidden, and the mirrored one (transform 2) shows when later items are hidden.
		int shift = MainCanvas2.tick & 3;
		if (firstItem > 0)
		{
			g.drawImage(MainCanvas2.cardImage, x - shift, y + 10, 24);
		}
		if (firstItem + visibleRows < itemLabels.length)
		{
			g.drawRegion(MainCanvas2.cardImage, 0, 0, MainCanvas2.cardImage.getWidth(), MainCanvas2.cardImage.getHeight(), 2, startX + shift, y + 10, 20);
		}
		g.setColor(0x293542);
		g.drawLine(x, y + 1 + rowHeight + 4, startX, y + 1 + rowHeight + 4);
		return rowHeight + 3;
	}
	
	/**
	 * Returns the group's first label index: 0 for the first group, the previous group's end
	 * otherwise, and -1 for an unknown name.
	 */
	private int groupStart(String name)
	{
		int index = indexOfGroup(name);
		switch (index)
		{
			case 0:
				return 0;
			case -1:
				return -1;
			default:
				return groupEnds[index - 1];
		}
	}
	
	/**
	 * Returns the inclusive last index. There is no check for -1, so an unknown name throws here.
	 */
	private int groupEnd(String name)
	{
		int index = indexOfGroup(name);
		return groupEnds[index] - 1;
	}
	
	private int indexOfGroup(String name)
	{
		int i = 0;
		while (i < groupNames.length)
		{
			if (groupNames[i].equals(name))
			{
				return i;
			}
			i++;
		}
		return -1;
	}
	
	// Keys go into the first half of the result, values into the second half.
	private static String[] splitPairs(String body, String outerSep, String innerSep)
	{
		String[] segments = TextUtil2.split(body, outerSep);
		int count = segments.length;
		int separatorsLen = innerSep.length();
		String[] result = new String[count << 1];
		int i = 0;
		while (i < count)
		{
			int sep = segments[i].indexOf(innerSep);
			switch (sep)
			{
				case -1:
					result[count + i] = segments[i];
					break;
				default: 
					result[i] = segments[i].substring(0, sep);
					result[count + i] = segments[i].substring(sep + separatorsLen);
			}
			i++;
		}
		return result;
	}
	
	/**
	 * Always returns null. Soft-key touches pass -6 or -7 to mapValue. Touches on the tab strip,
	 * which spans 10 px either side of the tabs, go to arrow codes 52 and 54 or select a tab
	 * directly.
	 */
	public final int[] transform(int[] point)
	{
		if (point != null)
		{
			if (MainCanvas2.hitKeypad(this))
			{
				return null;
			}
			if (MainCanvas2.isLeftSoftKey(point))
			{
				mapValue(-6);
			}
			else if (MainCanvas2.isRightSoftKey(point))
			{
				mapValue(-7);
			}
			else if (MainCanvas2.pointInRect(point, 84, cardY, (cellWidth + 1) * visibleRows + 20, rowHeight + 4))
			{
				if (point[0] < 94)
				{
					if (firstItem > 0)
					{
						mapValue(52);
					}
				}
				else if (point[0] >= 94 + (cellWidth + 1) * visibleRows)
				{
					if (firstItem + visibleRows < itemLabels.length)
					{
						mapValue(54);
					}
				}
				else
				{
					// For example, with cellWidth 52 a touch at x 150 selects tab (150 - 94) / 53
					// = 1.
					selectedIndex = (point[0] - 94) / (cellWidth + 1);
					refreshView();
				}
			}
		}
		return null;
	}
	
	/**
	 * value is "current/max", and any "N" hides the row. A negative current is drawn as 0. The
	 * fill is current*40/max + 1 px, so 30/120 gives 11 px, and a max of 0 fills all 41 px.
	 */
	private void drawProgressRow(Graphics g, String value, int x, int y, int barIndex)
	{
		if (value.indexOf("N") != -1)
		{
			return;
		}
		int slashPos = value.indexOf("/");
		int current = Integer.parseInt(value.substring(0, slashPos));
		int max = Integer.parseInt(value.substring(slashPos + 1));
		if (current < 0)
		{
			current = 0;
		}
		drawRatingIcon(g, x, y, barIndex);
		y += 2;
		int barLeft = 13;
		x += barLeft;
		g.setColor(0xffffff);
		g.drawRect(x + 2, y, 42, 4);
		g.setColor(barColors[barIndex]);
		if (max == 0)
		{
			g.fillRect(x + 3, y + 1, 41, 3);
		}
		else
		{
			g.fillRect(x + 3, y + 1, (current * 40 / max) + 1, 3);
		}
		int digitStart = (x + 10) + 40;
		// The third bar shows only the current number when max is nonzero; every other case shows
		// the full text, including the slash.
		if (barIndex == 2 && max != 0)
		{
			drawDigits(g, digitStart, y, value.substring(0, slashPos), 0);
		}
		else
		{
			drawDigits(g, digitStart, y, value, 0);
		}
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
	}
	
	/**
	 * cardImage is a strip of 13 px icons. Clipping and shifting left by index*13 exposes one
	 * icon.
	 */
	private void drawRatingIcon(Graphics g, int x, int y, int index)
	{
		g.setClip(x, y, 13, 10);
		g.drawImage(cardImage, x - (index * 13), y, 0);
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
	}
	
	/**
	 * digitImage is a grid of 7x9 glyphs. '0'..'9' use columns 0..9, '-' uses column 10, and '+'
	 * and ':' share column 11; row picks the glyph row. '/' is drawn as a black diagonal line, and
	 * other characters leave a blank slot.
	 */
	private void drawDigits(Graphics g, int x, int y, String value, int row)
	{
		int spacing = 7;
		int height = 9;
		int i = 0;
		while (i < value.length())
		{
			char c = value.charAt(i);
			g.setClip(x, y, spacing, height);
			if (c >= 0x30 && c <= 57)
			{
				g.drawImage(digitImage, x - (spacing * (c - 48)), y - (height * row), 20);
			}
			else if (c == 45)
			{
				g.drawImage(digitImage, x - 70, y - height * row, 20);
			}
			else if (c == 43)
			{
				g.drawImage(digitImage, x - 77, y - height * row, 20);
			}
			else if (c == 58)
			{
				g.drawImage(digitImage, x - 77, y - height * row, 20);
			}
			else if (c == 47)
			{
				g.setColor(0);
				g.drawLine(x, y + height, x + spacing, y);
			}
			x += spacing;
			i++;
		}
	}
	
	/**
	 * Centres a left cap, repeated fill tiles and a mirrored cap. With screenWidth 240, a 20 px
	 * cap and a 16 px fill, (240 - 40) / 16 = 12 tiles are drawn, starting at x (200 - 192) / 2 =
	 * 4. Returns the bar height plus 2.
	 */
	private int drawNameBar(Graphics g, int y)
	{
		int startWidth = nameBackStart.getWidth();
		int fillWidth = nameBackFill.getWidth();
		int height = nameBackStart.getHeight();
		g.setClip(0, y, MainCanvas2.screenWidth, height);
		int fillCount = (MainCanvas2.screenWidth - 2 * startWidth) / fillWidth;
		int leftover = (MainCanvas2.screenWidth - 2 * startWidth - fillCount * fillWidth) / 2;
		int x = leftover;
		g.drawImage(nameBackStart, x, y, 0);
		x += startWidth;
		int idx = 0;
		while (idx < fillCount)
		{
			g.drawImage(nameBackFill, x, y, 0);
			x += fillWidth;
			idx++;
		}
		g.drawRegion(nameBackStart, 0, 0, nameBackStart.getWidth(), height, 2, x, y, 0);
		g.setColor(0xffffff);
		g.drawString(title, MainCanvas2.screenWidth / 2, (nameBackStart.getHeight() - MainCanvas2.fontHeight) / 2, 17);
		g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		return height + 2;
	}
	
	/**
	 * Fills the box, then draws one rectangle per border colour, each inset 1 px further. It puts
	 * the corner image at the left and a mirrored copy anchored TOP|RIGHT at the right edge. The
	 * clip stays on the box, so callers reset it afterwards.
	 */
	private static void drawFramedImage(Graphics g, Image image, int fill, int[] borders, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		for (int i = 0; i < borders.length; i++)
		{
			g.setColor(borders[i]);
			g.drawRect(x + i, y + i, w - 2 * i - 1, h);
		}
		g.drawImage(image, x, y, 0);
		g.drawRegion(image, 
				0, 0, image.getWidth(), image.getHeight(), 2, 
				x + w, y, 24);
	}
	
	/**
	 * Draws the text at all nine offsets from -1 to 1 in the outline colour, then once on top in
	 * the fill colour. drawCard passes anchor 40, which is BOTTOM|RIGHT.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int fill, int anchor)
	{
		g.setColor(outline);
		int dx = -1;
		while (dx <= 1)
		{
			int dy = -1;
			while (dy <= 1)
			{
				g.drawString(text, x + dx, y + dy, anchor);
				dy++;
			}
			dx++;
		}
		g.setColor(fill);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Repeats the static initializer, rebuilding both colour tables and recomputing the row
	 * heights from the current font height.
	 */
	public static void staticClinitSuperClone()
	{
		multime.MultiME.classLoaded("ju");
		rowHeight = MainCanvas2.fontHeight + 3;
		itemHeight = rowHeight;
		barColors = new int[] { 0xff0000, 0x2fb1ee, 0xffbf23 };
		borderColors = new int[] { 0xbacfd2, 0x555f6a, 0xa9b1b2, 0x555f6a };
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
