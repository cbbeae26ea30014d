/*
 * Shows a tabbed detail screen built from one input string. The header before '{' holds
 * parenthesized tags for the soft keys and an optional title. The named groups of label:value
 * pairs sit between '{' and '}', and after '}' come the item rows, each of which becomes a tab.
 * The constructor flattens every group into shared label and value arrays, and refresh picks the
 * row of the shown tab, measures its sections and sets the scrollable range from its last section.
 * draw stacks the title strip, the sections (a 'B' card with tabs and bars, an 'M' scrolling list)
 * and a frame. getValue and remap move the highlight, switch tabs or close the screen by removing
 * it from the shared menu list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

public final class ItemListScreen implements Renderer3 {
	static {
		MultiME.classLoaded("lp");
	}
	private static int lineHeight;
	
	static {
		// Row pitch is the font height plus 3 px, read once at class initialization, so
		// MainCanvas3.fontHeight must already be set; rowHeight starts equal and spaces the
		// details list.
		lineHeight = MainCanvas3.fontHeight + 3;
		rowHeight = lineHeight;
	}

	/**
	 * Bottom of the content area, 259 - 30 = 229; visibleRows counts only rows that fit above it.
	 */
	private int listHeight;

	/**
	 * Tab captions, one per item row: the text before that row's first '+'.
	 */
	private final String[] itemNames;

	/**
	 * Everything after '}', kept whole; refresh splits it again on each tab change to pick the
	 * selected row.
	 */
	private final String rawData;
	private String title;
	/**
	 * Soft key labels from the header's (c:...) tag; draw shows entries 1 and 3.
	 */
	public String[] cardInfo;
	public Image background;

	private String[] groupNames;
	/**
	 * Cumulative pair counts: group i owns flat indices from groupEnds[i-1] (0 for the first
	 * group) up to groupEnds[i]-1, so groups of 3 and 2 pairs give {3, 5}.
	 */
	private int[] groupEnds;

	/**
	 * Labels and values of all groups laid end to end in the index space of groupEnds; leftTexts
	 * and rightTexts hold their laid-out text at the same indices.
	 */
	private String[] leftLabels;
	private String[] rightValues;
	private ChatMessage[] leftTexts;
	private ChatMessage[] rightTexts;

	/**
	 * Tab window: visibleItems tabs shown from item pageStart, with pageIndex the selected slot,
	 * so the shown item is pageStart + pageIndex.
	 */
	private int visibleItems;
	private int pageStart;
	private int pageIndex;
	private int itemWidth;

	private String[] rowItems;

	public static int rowHeight;

	/**
	 * Details scroll state in flat pair indices: minRow..maxRow (inclusive) is the row's last
	 * group, firstRow the top shown pair, cursor an offset from firstRow.
	 */
	private int firstRow;
	private int cursor;
	private int visibleRows;
	private int minRow;
	private int maxRow;
	/**
	 * Y where the details list starts: top margin, title strip and the heights of every section of
	 * the current row.
	 */
	private int contentY;

	/**
	 * Null means drawCard must parse the values and load the sprite on its next paint.
	 */
	private SpriteAnimation chart;
	private int[] chartValues;

	public Image card;
	public Image nameBack1;
	public Image nameBack2;
	public Image corner2;

	public Image levelBack;
	public Image digits;

	/**
	 * Reset to 0 by every cursor move and refresh, counted up by each details paint.
	 */
	public int frameCount;

	public ItemListScreen(String input) {
		// Sets the shared screen height for every user of MainCanvas3, not only this screen.
		MainCanvas3.screenHeight = 259;
		listHeight = MainCanvas3.screenHeight - 30;
		nameBack1 = MainCanvas3.loadImage("nameback1");
		nameBack2 = MainCanvas3.loadImage("nameback2");
		levelBack = MainCanvas3.loadImage("levelback");
		card = MainCanvas3.loadImage("card");
		digits = MainCanvas3.loadImage("num2");
		corner2 = MainCanvas3.loadImage("corner2");
		// The input must hold '{' before '}'; each item row after it must contain '+'.
		int headEnd = input.indexOf("{");
		int bodyEnd = input.indexOf("}");
		parseHeader(input.substring(0, headEnd));
		parseGroups(input.substring(headEnd + 1, bodyEnd));
		rawData = input.substring(bodyEnd + 1);
		String[] rows = Tokenizer3.split(rawData, "\u001e");
		itemNames = new String[rows.length];
		for (int i = 0; i < itemNames.length; i++)
			itemNames[i] = rows[i].substring(0, rows[i].indexOf("+"));
		pageStart = 0;
		pageIndex = 0;
		// refresh needs the groups and itemNames parsed first; it does not read itemWidth, so it
		// can run before that is set.
		refresh();
		itemWidth = MainCanvas3.chineseTextWidth + 12;
		// Tabs start at x 94 and take itemWidth plus a 1 px gap each; a width of 240 with
		// itemWidth 40 gives 146 / 41 = 3 tabs, then capped at the item count.
		visibleItems = (MainCanvas3.screenWidth - 94) / (itemWidth + 1);
		visibleItems = visibleItems > itemNames.length
				? itemNames.length
				: visibleItems;
	}

	public final int getValue(int action) {
		int event = MainCanvas3.mapKeyCode(action);
		switch (event) {
			// Up moves the highlight first and scrolls only when it is already at the top and
			// pairs above minRow remain.
			case 1 :
				if (cursor > 0)
					cursor--;
				else if (firstRow > minRow)
					firstRow--;
				frameCount = 0;
				break;
			// Down mirrors up; the window scrolls until its last row reaches maxRow.
			case 6 :
				if (cursor < visibleRows - 1)
					cursor++;
				else if (firstRow + visibleRows - 1 < maxRow)
					firstRow++;
				frameCount = 0;
				break;
			// Previous tab: step the selection, then shift the window, and from the first item
			// wrap to the last item in the last slot.
			case 2 :
				if (pageIndex > 0)
					pageIndex--;
				else if (pageStart > 0)
					pageStart--;
				else {
					pageIndex = visibleItems - 1;
					pageStart = itemNames.length - visibleItems;
				}
				refresh();
				break;
			// Next tab, also sent by the left soft button; from the last item it wraps back to the
			// first.
			case -6 :
			case 5 :
				if (pageIndex < visibleItems - 1)
					pageIndex++;
				else if (pageStart + visibleItems < itemNames.length)
					pageStart++;
				else {
					pageStart = 0;
					pageIndex = 0;
				}
				refresh();
				break;
			// Closing removes this screen from the shared menu list; every key returns 0.
			case -7 :
				MainCanvas3.gameState.menus.removeElement(this);
				break;
		}
		return 0;
	}

	public final void draw(Graphics g) {
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		if (background != null)
			g.drawImage(background, 0, 0, 0);
		MainCanvas3.instance.drawTiledBackground(g, "touc", 0, 0,
				MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		int y = 0;
		if (title != null)
			y += drawTitle(g, y);
		// Sections stack in the order of the row's '+' fields, each moving y by its sectionHeight,
		// the same sum refresh stored in contentY.
		y += 5;
		for (int i = 0; i < rowItems.length; i++) {
			drawRow(g, rowItems[i], y);
			y += sectionHeight(rowItems[i]);
		}
		drawFrame(g);
		if (cardInfo != null)
			MainCanvas3.instance.drawSoftKeys(g, cardInfo[1], cardInfo[3],
					false);
	}

	public final byte encode(Vector v) {
		return 0;
	}

	private void parseHeader(String headString) {
		// Scanning starts 5 characters past '<' and stops at '>'; each pass jumps past the next
		// ')', and when none is left idx becomes 0 and the loop ends.
		int idx = headString.indexOf("<") + 5;
		int end = headString.indexOf(">");
		while (idx > 0 && idx < end) {
			if (headString.startsWith("(c:", idx)) {
				String cardString = headString.substring(idx + 3, headString
						.indexOf(')', idx));
				int tagBreak;
				// With no '|', or one at position 0, the whole string goes in as the first part
				// and the second part is empty.
				if ((tagBreak = cardString.indexOf("|")) > 0) {
					// unless a '[' follows, the split is at the next '|'
					if (tagBreak < cardString.length() - 1
							&& cardString.charAt(tagBreak + 1) != '[')
						tagBreak = cardString.indexOf('|', tagBreak + 1);
					// 'a|b|c' splits at the second '|' into 'a|b' and 'c', while 'a|[b' splits at
					// the first into 'a' and '[b'.
					cardInfo = ConnectionManager.parseSoftKeys(cardString
								.substring(0, tagBreak), cardString.substring(tagBreak + 1));
				} else
					cardInfo = ConnectionManager.parseSoftKeys(cardString, "");
			} else if (headString.startsWith("(x:", idx)) {
				headString.substring(idx + 3, headString.indexOf(')', idx));
			} else if (headString.startsWith("(title:", idx)) {
				title = headString.substring(idx + "(title:".length(), headString.indexOf(')', idx));
			}
			idx = headString.indexOf(')', idx) + 1;
		}
	}

	private void parseGroups(String input) {
		// Each group is its name followed by its pairs, all divided by one control character;
		// label and value are joined by ':'.
		String[] grps = Tokenizer3.split(input, "\u001c");
		groupEnds = new int[grps.length];
		groupNames = new String[grps.length];
		String[][] pairs = new String[grps.length][];
		int last = 0;
		for (int i = 0; i < pairs.length; i++) {
			String g = grps[i];
			int idx = g.indexOf("\u001d");
			groupNames[i] = g.substring(0, idx);
			pairs[i] = splitPairs(g.substring(idx + 1), "\u001d", ":");
			// splitPairs returns keys and values together, so half its length is the pair count;
			// the running sum gives each group's exclusive end.
			last += pairs[i].length / 2;
			groupEnds[i] = last;
		}
		int len = groupEnds[groupEnds.length - 1];
		leftLabels = new String[len];
		rightValues = new String[len];
		System.arraycopy(pairs[0], 0, leftLabels, 0, pairs[0].length >> 1);
		System.arraycopy(pairs[0], pairs[0].length >> 1, rightValues, 0,
				pairs[0].length >> 1);
		// Each later group starts where the previous ended, so a pair keeps one index in both
		// leftLabels and rightValues.
		for (int i = 1; i < pairs.length; i++) {
			System.arraycopy(pairs[i], 0, leftLabels, groupEnds[i - 1],
					pairs[i].length >> 1);
			System.arraycopy(pairs[i], pairs[i].length >> 1, rightValues,
					groupEnds[i - 1], pairs[i].length >> 1);
		}
		leftTexts = new ChatMessage[leftLabels.length];
		rightTexts = new ChatMessage[rightValues.length];
		for (int i = 0; i < leftLabels.length; i++) {
			leftTexts[i] = new ChatMessage();
			leftTexts[i].layout(leftLabels[i], 0, 1000, '0', '0');
			// Labels are capped at 82 px and values at screen width minus 120; drawDetails scrolls
			// an overlong text only on the highlighted row.
			leftTexts[i].maxWidth = 82;
		}
		for (int i = 0; i < rightValues.length; i++) {
			rightTexts[i] = new ChatMessage();
			rightTexts[i].layout(rightValues[i], 0, 1000, '0', '0');
			rightTexts[i].maxWidth = MainCanvas3.screenWidth - 28 - 92;
		}
	}

	private void refresh() {
		// Row of the shown tab: with pageStart 2 and pageIndex 1 this is row 3.
		String sel = Tokenizer3.split(rawData, "\u001e")[pageIndex
				+ pageStart];
		if (title == null)
			contentY = 2 + lineHeight;
		else
			contentY = 2 + lineHeight + nameBack1.getHeight();
		// The first field is the caption and adds height only if it matches a group name.
		rowItems = Tokenizer3.split(sel, "+");
		for (int i = 0; i < rowItems.length; i++) {
			contentY += sectionHeight(rowItems[i]);
		}
		// The last field must name a group, since groupEnd has no -1 case; that group becomes the
		// scrollable details list.
		String lastRow = rowItems[rowItems.length - 1];
		cursor = 0;
		minRow = groupStart(lastRow);
		maxRow = groupEnd(lastRow);
		firstRow = minRow;
		// With 229 - 150 = 79 px and rowHeight 19, 4 rows fit; the count is then capped at the
		// group's pair count.
		int remHeight = listHeight - contentY;
		visibleRows = remHeight / rowHeight;
		visibleRows = (visibleRows > (maxRow - minRow + 1))
				? (maxRow - minRow + 1) : visibleRows;
		frameCount = 0;
		// Dropping the sprite makes drawCard rebuild it from the new row's values.
		chart = null;
	}

	private int sectionHeight(String rowData) {
		int idx = groupStart(rowData);
		if (idx == -1)
			return 0;
		// The group name's first letter picks the kind: 'G' and 'O' take one line per pair, 'B' a
		// fixed 90 px card, and anything else, 'M' included, takes no height.
		switch (rowData.charAt(0)) {
			case 'G' :
			case 'O' :
				int end = groupEnd(rowData);
				return (end - idx + 1) * lineHeight;
			case 'B' :
				return 90;
			default :
				return 0;
		}
	}

	private void drawRow(Graphics g, String rowData, int y) {
		int idx = groupStart(rowData);
		if (idx == -1)
			return;
		groupEnd(rowData);
		// Only 'M' and 'B' are painted; 'G' and 'O' sections just reserve space.
		switch (rowData.charAt(0)) {
			case 'M' :
				drawDetails(g);
				break;
			case 'B' :
				drawCard(g, y, idx);
				break;
			default :
				return;
		}
	}

	private void drawDetails(Graphics g) {
		int y;
		y = contentY + 3;
		int grpWidth = MainCanvas3.screenWidth - 92 - 20;
		for (int i = 0; i < visibleRows; i++) {
			g.setColor(0x040404);
			// Three nested round rectangles per row; only the middle one turns light on the cursor
			// row, which marks the highlight.
			g.drawRoundRect(94, y, grpWidth, rowHeight - 1, 14, 14);
			if (i != cursor)
				g.setColor(0x808080);
			else
				g.setColor(0xF6F6F6);
			g.drawRoundRect(95, y + 1, grpWidth - 2, rowHeight - 2 - 1, 12, 12);
			g.setColor(0x040404);
			g.drawRoundRect(96, y + 2, grpWidth - 4, rowHeight - 4 - 1, 10, 10);
			y += rowHeight;
		}
		int textTop = contentY + 6;
		for (int i = 0; i < visibleRows; i++) {
			if (i != cursor)
				g.setColor(0xA19DAB);
			else
				g.setColor(0xFFFFFF);
			// Row i shows pair firstRow + i; the last argument lets the highlighted label scroll
			// when it is wider than its 82 px cap.
			leftTexts[firstRow + i].draw(g, 48, 5, textTop - 3,
					i == cursor && leftTexts[firstRow + i].width > 82);
			int wid = rightTexts[firstRow + i].width;
			// Values are right-aligned 20 px from the edge but never left of x 99: with a width of
			// 240, a 60 px value starts at 160 and a 150 px value at 99.
			int top = (MainCanvas3.screenWidth - 20 - wid) > 99
					? (MainCanvas3.screenWidth - 20 - wid)
					: 99;
			rightTexts[firstRow + i].draw(g, 48, top, textTop - 3, i == cursor
					&& wid > rightTexts[firstRow + i].maxWidth);
			textTop += rowHeight;
		}
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		// The scroll bar appears only when the group has more pairs than fit, with its thumb at
		// firstRow + cursor relative to minRow.
		if (minRow + visibleRows < maxRow + 1)
			MainCanvas3.drawScrollBar(g, MainCanvas3.screenWidth - 11,
					contentY, textTop - contentY, maxRow - minRow + 1,
					firstRow + cursor - minRow);
		frameCount++;
	}

	private void drawFrame(Graphics g) {
		g.setColor(0x9ABDC6);
		g.drawRect(1, 1 + nameBack1.getHeight(), MainCanvas3.screenWidth - 2,
				listHeight - 1 - nameBack1.getHeight());
	}

	private int drawTabs(Graphics g, int leftLimit, int top) {
		int x = leftLimit;
		for (int w = 0; w < visibleItems; w++) {
			if (w != pageIndex) {
				drawButton(g, corner2, 0x403F3D, barColors, x, 1 + top,
						itemWidth, lineHeight + 3);
				g.setColor(0x919499);
				g.drawString(itemNames[pageStart + w], x + 6, 6 + top,
						Graphics.TOP | Graphics.LEFT);
			} else {
				drawButton(g, MainCanvas3.cornerImage, 0x000000,
						MainCanvas3.touchColors, x, 1 + top, itemWidth,
						lineHeight + 4);
				g.setColor(0xFFFFFF);
				g.drawString(itemNames[pageStart + w], x + 6, 7 + top,
						Graphics.TOP | Graphics.LEFT);
			}
			x += itemWidth + 1;
		}
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		// The arrow offset cycles through 0 to 3 px with the global frame counter.
		int anim = MainCanvas3.frameCounter & 3;
		// A left arrow means items lie before the window, and the mirrored arrow below means items
		// lie after it.
		if (pageStart > 0)
			g.drawImage(MainCanvas3.cardSheet, leftLimit - anim, 10 + top,
					Graphics.TOP | Graphics.RIGHT);
		if (pageStart + visibleItems < itemNames.length)
			g.drawRegion(MainCanvas3.cardSheet, 0, 0,
					MainCanvas3.cardSheet.getWidth(),
					MainCanvas3.cardSheet.getHeight(), Sprite.TRANS_MIRROR,
					x + anim, 10 + top, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x293542);
		g.drawLine(leftLimit, 1 + top + lineHeight + 4, x,
				1 + top + lineHeight + 4);
		return lineHeight + 3;
	}

	/**
	 * Returns the first flat pair index of the group named by row, or -1 when no group has that
	 * name; on duplicate names findGroup takes the first match.
	 */
	private int groupStart(String row) {
		int idx = findGroup(row);
		switch (idx) {
			case -1 :
				return -1;
			case 0 :
				return 0;
			default :
				return groupEnds[idx - 1];
		}
	}

	/**
	 * Returns the inclusive last flat index of the named group; callers must pass a known name.
	 */
	private int groupEnd(String rowStart) {
		int idx = findGroup(rowStart);
		return groupEnds[idx] - 1;
	}

	private int findGroup(String rowStart) {
		for (int i = 0; i < groupNames.length; i++)
			if (groupNames[i].equals(rowStart)) {
				return i;
			}
		return -1;
	}

	// keys go into the first half of the result, values into the second
	private static String[] splitPairs(String in, String regex, String splitOn) {
		String[] items = Tokenizer3.split(in, regex);
		int empty = items.length;
		int sepLen = splitOn.length();
		String[] out = new String[empty << 1];
		for (int i = 0; i < empty; i++) {
			// An item without the separator leaves its key slot null and keeps the whole item as
			// its value; 'hp:5' and 'mp:3' give {hp, mp, 5, 3}.
			int at = items[i].indexOf(splitOn);
			switch (at) {
				case -1 :
					out[empty + i] = items[i];
					break;
				default :
					out[i] = items[i].substring(0, at);
					out[empty + i] = items[i].substring(at + sepLen);
					break;
			}
		}
		return out;
	}

	public final int[] remap(int[] touches) {
		if (touches == null)
			return null;
		// Every path returns null; a touch goes first to the shared pad handler, then to the soft
		// buttons, then to the tab strip.
		if (MainCanvas3.handlePadTouch(this))
			return null;
		if (MainCanvas3.isInLeftButton(touches))
			getValue(-6);
		else if (MainCanvas3.isInRightButton(touches))
			getValue(-7);
		else if (MainCanvas3.isInRect(touches, 84, cardY, 20 + (itemWidth + 1)
				* visibleItems, lineHeight + 4)) {
			// The hit area runs from x 84 to 10 px past the last tab at the y of the last painted
			// strip; left of x 94 is the left arrow and past the tabs the right arrow, each active
			// only when more items lie that way.
			if (touches[0] < 94) {
				if (pageStart > 0) {
					getValue('4');
				}
			} else if (touches[0] >= 94 + (itemWidth + 1) * visibleItems) {
				if (pageStart + visibleItems < itemNames.length) {
					getValue('6');
				}

			} else {
				// With itemWidth 40, a touch at x 150 gives (150 - 94) / 41 = 1, the second slot;
				// the window itself does not move.
				pageIndex = (touches[0] - 94) / (itemWidth + 1);
				refresh();
			}
		}
		return null;
	}

	/**
	 * Y of the last painted tab strip, written by drawCard and read by remap; it is 0 until the
	 * first paint.
	 */
	public int cardY;

	private void drawCard(Graphics g, int y, int idx) {
		// A 'B' group is read by position from idx: idx holds comma-separated sprite numbers,
		// idx+1 the outlined level text and idx+2 to idx+4 the three current/total bars.
		g.setColor(0xFFFFFF);
		g.drawRect(2, y, 88, 90);
		g.drawImage(levelBack, 4, y + 90, Graphics.BOTTOM | Graphics.LEFT);
		drawOutlinedText(g, rightValues[idx + 1], 84, y + 90,
				0xFFFFFF, 0xFF2F2F, Graphics.BOTTOM | Graphics.RIGHT);
		// The first paint after refresh only parses and loads, and drawing starts on the next
		// paint; empty fields stay 0 and the first number picks the sprite.
		if (chart == null) {
			String[] vals = Tokenizer3.split(rightValues[idx], ",");
			chartValues = new int[vals.length];
			for (int i = 0; i < chartValues.length; i++)
				if (vals[i].length() > 0)
					chartValues[i] = Integer.parseInt(vals[i]);
			chart = BattleActor.loadSprite(chartValues[0]);
		} else
			chart.draw(g, chartValues, 46, y + 90 - 28, 1,
					MainCanvas3.frameCounter >> 1);
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		drawTabs(g, 94, y);
		cardY = y;
		int nv = y + lineHeight;
		// Bars start lineHeight + 25 below the card top, 11 px apart, with colour indices 0, 1 and
		// 2.
		for (int i = 0; i < 3; i++) {
			drawNumberBar(g, rightValues[idx + 2 + i], 94, nv + 25, i);
			nv += 11;
		}
	}

	private void drawDigits(Graphics g, int x, int y, String time, int color) {
		// Each character is clipped to a 7x9 cell and the strip shifted left, with color choosing
		// the row 9 px down; '3' shifts 21 px, '-' uses cell 10, '+' and ':' both cell 11, '/' is
		// a black diagonal line and other characters leave a blank cell.
		for (int i = 0; i < time.length(); i++) {
			char c = time.charAt(i);
			g.setClip(x, y, 7, 9);
			if (c >= '0' && c <= '9')
				g.drawImage(digits, x - 7 * (c - '0'), y - 9 * color,
						Graphics.LEFT | Graphics.TOP);
			else if (c == '-')
				g.drawImage(digits, x - 7 * 10, y - 9 * color,
						Graphics.LEFT | Graphics.TOP);
			else if (c == '+')
				g.drawImage(digits, x - 7 * 11, y - 9 * color,
						Graphics.LEFT | Graphics.TOP);
			else if (c == ':')
				g.drawImage(digits, x - 7 * 11, y - 9 * color,
						Graphics.LEFT | Graphics.TOP);
			else if (c == '/') {
				g.setColor(0x000000);
				g.drawLine(x, y + 9, x + 7, y);
			}
			x += 7;
		}
	}

	public static int[] levelColors;

	static {
		int[] cs = {0x040404, 0x808080, 0x040404};
		// Bar fill colours, indexed by the bar's colour index 0..2.
		levelColors = new int[]{0xFF0000, 0x2FB1EE, 0xFFBF23};
	}

	private int drawTitle(Graphics g, int y) {
		int back1 = nameBack1.getWidth();
		int back2 = nameBack2.getWidth();
		int height = nameBack1.getHeight();
		g.setClip(0, y, MainCanvas3.screenWidth, height);
		// Side caps plus as many middle tiles as fit, centred: a width of 240 with caps of 20 and
		// tiles of 16 gives 200 / 16 = 12 tiles and a left offset of (240 - 40 - 192) / 2 = 4.
		int cols = (MainCanvas3.screenWidth - 2 * back1) / back2;
		int left = (MainCanvas3.screenWidth - 2 * back1 - cols * back2) / 2;
		g.drawImage(nameBack1, left, y, 0);
		int x = left + back1;
		for (int i = 0; i < cols; i++) {
			g.drawImage(nameBack2, x, y, 0);
			x += back2;
		}
		g.drawRegion(nameBack1, 0, 0, nameBack1.getWidth(), height,
				Sprite.TRANS_MIRROR, x, y, 0);
		g.setColor(0xFFFFFF);
		g.drawString(title, MainCanvas3.screenWidth / 2, (nameBack1
				.getHeight() - MainCanvas3.fontHeight) / 2, Graphics.HCENTER
				| Graphics.TOP);
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		// Strip height plus a 2 px gap.
		return height + 2;
	}

	private void drawIcon(Graphics g, int x, int y, int color) {
		g.setClip(x, y, 13, 10);
		// Shows the 13x10 cell at column color of the card image.
		g.drawImage(card, x - 13 * color, y, 0);
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
	}

	private void drawNumberBar(Graphics g, String bar, int x, int y, int color) {
		// A bar containing 'N' is not drawn at all.
		if (bar.indexOf("N") != -1)
			return;
		int idx = bar.indexOf("/");
		int current = Integer.parseInt(bar.substring(0, idx));
		int total = Integer.parseInt(bar.substring(idx + 1));
		if (current < 0)
			current = 0;
		drawIcon(g, x, y, color);
		y += 2;
		g.setColor(0xFFFFFF);
		g.drawRect(x + 2 + 13, y, 42, 4);
		g.setColor(levelColors[color]);
		// The fill is current * 40 / total + 1, so 30/120 gives 11 px, and a zero total fills the
		// full 41 px.
		if (total == 0)
			g.fillRect(x + 3 + 13, 1 + y, 41, 3);
		else
			g.fillRect(x + 3 + 13, 1 + y, current * 40 / total + 1, 3);
		// The third bar with a nonzero total shows only the current count, and every other case
		// shows the whole 'current/total' text.
		if (color == 2 && total != 0) {
			drawDigits(g, x + 10 + 13 + 40, y, bar.substring(0, idx), 0);
		} else
			drawDigits(g, x + 10 + 13 + 40, y, bar, 0);

		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
	}

	private static void drawButton(Graphics g, Image corner, int background,
			int[] colors, int halfX, int halfY, int halfWidth, int halfHeight) {
		// Each border is drawn halfHeight tall from an inset top, so its bottom edge falls outside
		// this clip and the button stays open at the bottom; every colour adds one border inset 1
		// px further.
		g.setClip(halfX, halfY, halfWidth, halfHeight);
		g.setColor(background);
		g.fillRect(halfX, halfY, halfWidth, halfHeight);
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawRect(halfX + i, halfY + i, halfWidth - 2 * i - 1, halfHeight);
		}
		g.drawImage(corner, halfX, halfY, 0);
		g.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(),
				Sprite.TRANS_MIRROR, halfX + halfWidth, halfY, Graphics.TOP
						| Graphics.RIGHT);
	}

	private static void drawOutlinedText(Graphics g, String text, int halfX,
			int halfY, int c1, int c2, int alignment) {
		g.setColor(c1);
		// The outline colour c1 is stamped at all nine offsets within 1 px, then c2 is drawn on
		// top at the centre.
		for (int x = -1; x <= 1; x++)
			for (int y = -1; y <= 1; y++)
				g.drawString(text, halfX + x, halfY + y, alignment);
		g.setColor(c2);
		g.drawString(text, halfX, halfY, alignment);
	}

	public static int[] barColors;

	static {
		// Border colours for unselected tabs, outermost first.
		barColors = new int[]{0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A};
	}

	public static void staticClinitSuperClone() {
		// Repeats the static initializers, so lineHeight and rowHeight take the font height
		// current at call time and the colour tables are rebuilt.
		MultiME.classLoaded("lp");
		lineHeight = MainCanvas3.fontHeight + 3;
		rowHeight = lineHeight;
		int[] cs = {0x040404, 0x808080, 0x040404};
		levelColors = new int[]{0xFF0000, 0x2FB1EE, 0xFFBF23};
		barColors = new int[]{0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A};
	}

	public static void staticSuperCleaningRoutine() {
	}
}
