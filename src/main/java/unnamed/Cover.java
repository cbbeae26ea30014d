/*
 * Turns one data string into a tabbed card screen: a header with title and soft-key data, a keyed
 * table of label/value pairs, and a list of tabs that each name the keys shown on their page. The
 * constructor splits the string at its first '{' and '}', and parseBody flattens every keyed group
 * into shared left/right arrays, with cumulative end counts so a key maps to an index range.
 * refreshRows must run after parsing and after every tab change, because it recomputes the fields,
 * the item range and the window sizes that render, drawItems and transform all read. Key and
 * pointer input change the tab and the item cursor, and render draws the header, the card, the
 * items, the frame and the soft keys from that state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/** Tabbed card screen: a title header, a card area and scrollable label/value rows. */
public final class Cover implements Renderer {
	/**
	 * Bottom edge of the framed list area; drawFrame and the visible-item count both measure to
	 * it.
	 */
	private int listHeight;
	public  String[] meta;
	public  Image      background;
	private String[]   keys;
	/**
	 * Running totals of items per key, so group k covers indices groupEnds[k-1] to groupEnds[k]-1.
	 */
	private int[]      groupEnds;
	private String[]   leftTexts;
	private String[]   rightTexts;
	private RichText[] leftItems;
	private RichText[] rightItems;
	/**
	 * Highlighted tab relative to pageOffset, always below visibleRows; the absolute row is
	 * selectedIndex + pageOffset.
	 */
	private int        selectedIndex;
	private int        columnWidth;
	private String[]   currentFields;
	/**
	 * First item of the current group shown in the list window; it stays between minItem and
	 * maxItem.
	 */
	private int firstItem;
	private int        cursor;
	private int        visibleItems;
	/**
	 * Inclusive index range, into leftItems/rightItems, of the group named by the current row's
	 * last field.
	 */
	private int        minItem;
	private int        maxItem;
	/**
	 * Y where the item list starts, summed in refreshRows from the header, the tab strip and the
	 * row heights.
	 */
	private int contentY;
	/**
	 * Number of tabs drawn at once, capped at the label count.
	 */
	private int        visibleRows;
	private int[]      avatarIds;
	private Sprite     avatar;
	public  Image      cardImage;
	public  Image      nameBackA;
	public  Image      nameBackB;
	public  Image      cornerImage;
	public  Image      levelBack;
	public  Image      numberFont;
	/**
	 * Last y the card was drawn at, reused by transformAll to hit-test the tab strip.
	 */
	public  int        cardY;
	/**
	 * Set to 0 by refreshRows and by each cursor move, and raised by one on each drawItems call.
	 */
	public int animTick;

	private static int itemHeight;
	public static int lineHeight;
    private final String[] labels;
    /**
     * Index of the first label shown in the tab strip.
     */
    private int        pageOffset;

	private final String rawData;
	public static int[] barColors;
	public static int[] frameColors;
    private String title;

	static {
		MultiME.classLoaded("co");
		// Item height is the font height plus 3 pixels, so a 12-pixel font gives 15-pixel rows.
		itemHeight = GameCanvas.fontHeight + 3;
		lineHeight = itemHeight;
		barColors = new int[]{0xff0000, 0x2fb1ee, 0xffbf23};
		frameColors = new int[]{0xbacfd2, 0x555f6a, 0xa9b1b2, 0x555f6a};
	}

	/**
	 * Parses a data string of the form header{body}rows.
	 */
	public Cover(String dataString) {
		GameCanvas.screenHeight = 259;
		listHeight   = GameCanvas.screenHeight - 30;
		nameBackA   = GameCanvas.loadImage("nameback1");
		nameBackB   = GameCanvas.loadImage("nameback2");
		levelBack    = GameCanvas.loadImage("levelback");
		cardImage    = GameCanvas.loadImage("card");
		numberFont   = GameCanvas.loadImage("num2");
		cornerImage  = GameCanvas.loadImage("corner2");

		// The header runs up to the first '{', the body sits between it and the first '}', and the
		// rest holds the rows; a string without '{' makes the first substring throw.
		int headerBegin = dataString.indexOf("{");
		int headerEnd   = dataString.indexOf("}");
		String headerString = dataString.substring(0, headerBegin);
		parseHeader(headerString);

		String metaString = dataString.substring(headerBegin + 1, headerEnd);
		parseBody(metaString);

		rawData = dataString.substring(headerEnd + 1);
		String[] stops = TextTokenizer.split(rawData, "\u001e");
		labels = new String[stops.length];
		for (int k = 0; k < labels.length; k++)
			labels[k] = stops[k].substring(0, stops[k].indexOf("+"));

		pageOffset = 0;
		selectedIndex = 0;
		// Runs last because it needs title, keys, groupEnds and rawData, which are all set above.
		refreshRows();
		columnWidth = GameCanvas.titleWidth + 12;
		// Counts the tabs that fit right of the 94-pixel card column, each columnWidth wide plus a
		// 1-pixel gap. With width 240 and titleWidth 40, columnWidth is 52 and (240-94)/53 = 2.
		visibleRows = (GameCanvas.screenWidth - 94) / (columnWidth + 1);
		if (visibleRows > labels.length)
			visibleRows = labels.length;
	}

	/**
	 * Handles a key press: switches tabs, scrolls the rows or closes the screen.
	 */
    public final int transform(int keyCode) {
        // Codes -6 and 5 move to the next tab, 2 to the previous one, 1 and 6 move the item
        // cursor, and -7 closes the screen; every path returns 0.
        switch (GameCanvas.mapKeyCode(keyCode)) {
            case -6: // next tab
            case 5:
                // Moves the highlight first, then scrolls the page, then wraps. With 5 labels and
                // 2 visible, (selected,page) goes (0,0), (1,0), (1,1), (1,2), (1,3), then back to
                // (0,0).
                if (selectedIndex < visibleRows - 1)
                    selectedIndex++;
                else if (pageOffset + visibleRows < labels.length)
                    pageOffset++;
                else {
                    pageOffset = 0;
                    selectedIndex = 0;
                }
                refreshRows();
                break;
            case 2:
                // Mirrors the forward step, and wrapping lands on the last tab; pageOffset becomes
                // 0 when all labels fit.
                if (selectedIndex > 0)
                    selectedIndex--;
                else if (pageOffset > 0)
                    pageOffset--;
                else {
                    selectedIndex = visibleRows - 1;
                    pageOffset = labels.length - visibleRows;
                }
                refreshRows();
                break;
            case 1:
                // The cursor moves inside the window first, and only at the top edge does the
                // window scroll, never above minItem.
                if (cursor > 0)
                    cursor--;
                else if (firstItem > minItem)
                    firstItem--;
                this.animTick = 0;
                break;
            case 6:
                // firstItem + visibleItems - 1 is the last visible item, so scrolling stops once
                // it reaches maxItem.
                if (cursor < visibleItems - 1)
                    cursor++;
                else if (firstItem + visibleItems - 1 < maxItem)
                    firstItem++;
                this.animTick = 0;
                break;
            case -7: // exit screen
                GameCanvas.gameView.windows.removeElement(this);
                break;
        }
        return 0;
    }

    /**
     * Draws background, header, rows, frame and soft keys.
     */
    public final void render(Graphics g) {
        // Clears any clip left by earlier drawing so the full screen can be painted.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Background
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }
        
        // Tiled backdrop
        GameCanvas.instance.fillTiled(g, "touc", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // Content
        int y = 0;
        if (title != null) {
            y += drawHeader(g, y);
        }
        
        y += 5;
        // Each field takes the height measureRow gives it, so cards and groups stack down the
        // screen.
        for (int i = 0; i < currentFields.length; i++) {
            drawRow(g, currentFields[i], y);
            y += measureRow(currentFields[i]);
        }
        
        // Frame
        drawFrame(g);
        
        // Soft keys
        if (meta != null) {
            // Reads meta[1] and meta[3], so meta needs at least four entries whenever it is set.
            GameCanvas.instance.drawSoftKeys(g, meta[1], meta[3], false);
        }
    }

    public final byte encode(Vector vector) {
        return 0;
    }

    private void parseHeader(String text) {
		// Scanning starts five characters after the first '<' and ends at the first '>'. Each pass
		// reads one parenthesised tag and jumps past its ')'; if no ')' follows, indexOf gives -1,
		// index becomes 0 and the loop stops.
		int index = text.indexOf("<") + 5;
		int end = text.indexOf(">");
		while (index > 0 && index < end) {
            // The "(c:" content is cut at a '|' followed by '['. For "a|b|[x]" the first pipe is
            // followed by 'b', so the second pipe is used, which gives parseSection("a|b", "[x]").
            // A leading pipe or no pipe passes the whole text with "".
            if (text.startsWith("(c:", index)) {
                String raw = text.substring(index + 3, text.indexOf(')', index));
                int pipe = raw.indexOf("|");
                if (pipe > 0) {
                    if (pipe < raw.length() - 1 && raw.charAt(pipe + 1) != '[')
                        pipe = raw.indexOf('|', pipe + 1);
                    meta = GameView.parseSection(raw.substring(0, pipe), raw.substring(pipe + 1));
                } else {
                    meta = GameView.parseSection(raw, "");
                }
            } else if (text.startsWith("(x:", index)) {
                text.substring(index + 3, text.indexOf(')', index));
            } else if (text.startsWith("(title:", index)) {
                // A non-null title makes render draw the header and makes refreshRows leave room
                // for it.
                this.title = text.substring(index + "(title:".length(), text.indexOf(')', index));
            }
            index = text.indexOf(')', index) + 1;
        }
	}

	private void parseBody(String body) {
		String[] segments = TextTokenizer.split(body, "\u001C");
		groupEnds = new int[segments.length];
		keys = new String[segments.length];
		String[][] segmentFields = new String[segments.length][];

		int totalItems = 0;
		for (int idx = 0; idx < segmentFields.length; idx++) {
			String segment = segments[idx];
			int delim = segment.indexOf("\u001D");
			keys[idx] = segment.substring(0, delim);
			segmentFields[idx] = splitPair(segment.substring(delim + 1),
					"\u001D", ":");
			totalItems += segmentFields[idx].length / 2;
			groupEnds[idx] = totalItems;
		}

		int total = groupEnds[segments.length - 1];
		leftTexts = new String[total];
		rightTexts = new String[total];
		// splitPair puts left parts in the first half and right parts in the second, so each half
		// is copied to the flat arrays at the group's start offset; segment 0 starts at 0 because
		// no earlier group exists.
		System.arraycopy(segmentFields[0], 0, leftTexts, 0,
				segmentFields[0].length >> 1);
		System.arraycopy(segmentFields[0], segmentFields[0].length >> 1,
				rightTexts, 0, segmentFields[0].length >> 1);
		for (int idx = 1; idx < segmentFields.length; idx++) {
			System.arraycopy(segmentFields[idx], 0, leftTexts,
					groupEnds[idx - 1], segmentFields[idx].length >> 1);
			System.arraycopy(segmentFields[idx], segmentFields[idx].length >> 1,
					rightTexts, groupEnds[idx - 1], segmentFields[idx].length >> 1);
		}

		// Left texts get an 82-pixel view and right texts get screenWidth - 120 pixels, which is
		// 120 on a 240-pixel screen.
		leftItems = new RichText[leftTexts.length];
		rightItems = new RichText[rightTexts.length];
		for (int idx = 0; idx < leftTexts.length; idx++) {
			leftItems[idx] = new RichText();
			leftItems[idx].formatText(leftTexts[idx], 0, 1000, '0', '0');
			leftItems[idx].viewWidth = 82;
		}
		for (int idx = 0; idx < rightTexts.length; idx++) {
			rightItems[idx] = new RichText();
			rightItems[idx].formatText(rightTexts[idx], 0, 1000, '0', '0');
			rightItems[idx].viewWidth = GameCanvas.screenWidth - 28 - 92;
		}
	}

	private void refreshRows() {
		// rawData is split the same way as in the constructor, so row i always matches labels[i].
		int rowIdx = selectedIndex + pageOffset;

		String row = TextTokenizer.split(rawData, "\u001e")[rowIdx];
        // The list starts below the tab strip, plus the header image when a title is shown, and
        // then below the height of every field. That includes the label part, which adds height
        // only if it also names a key.
        if (title == null)
		    contentY = 2 + itemHeight;
        else
            contentY = 2 + itemHeight + nameBackA.getHeight();
		currentFields = TextTokenizer.split(row, "+");
		for (int idx = 0; idx < currentFields.length; idx++)
			contentY += measureRow(currentFields[idx]);
		// The last field names the group that fills the scrolling list; if it is not a key,
		// findGroupEnd indexes groupEnds with -1 and throws.
		String last = currentFields[currentFields.length - 1];
		cursor = 0;
		minItem = findGroupStart(last);
		maxItem = findGroupEnd(last);
		firstItem = minItem;
		// Takes the rows that fit above listHeight, capped at the group size. With listHeight 229,
		// contentY 135 and lineHeight 15, 94/15 = 6 rows, so a 10-item group shows 6 and a 4-item
		// group shows 4.
		int height = (listHeight - contentY) / lineHeight;
		visibleItems = height > maxItem - minItem + 1 ? maxItem - minItem + 1 : height;

		animTick = 0;
		// Cleared so the next drawCard loads the sprite for the new row's ids.
		avatar = null;
	}

	private int measureRow(String row) {
		// Fields that are not keys take no space. A key starting with 'B' takes a fixed 90 pixels,
		// and one starting with 'G' or 'O' takes one itemHeight per item, so 3 items at 15 pixels
		// take 45.
		int start = findGroupStart(row);
		if (start == -1)
			return 0;

		switch (row.charAt(0)) {
			case 'B' :
				return 90;
			case 'G' :
			case 'O' :
				int end = findGroupEnd(row);
				return (end - start + 1) * itemHeight;
			default :
				return 0;
		}
	}

	private void drawRow(Graphics g, String row, int rowY) {
		int start = findGroupStart(row);
		if (start == -1)
			return;
		findGroupEnd(row);

		// A 'B' key draws the card at rowY, while an 'M' key draws the item list at contentY and
		// ignores rowY.
		switch (row.charAt(0)) {
			case 'B' :
				drawCard(g, rowY, start);
				break;
			case 'M' :
				drawItems(g);
				break;
		}
	}

	private void drawCard(Graphics g, int rowY, int start) {
		g.setColor(0xffffff);
		// Card outline; the right values of the 'B' group are read in order: avatar ids, level
		// text, then three bar values, so the group needs at least five items.
		g.drawRect(2, rowY, 88, 90);

		g.drawImage(levelBack, 4, rowY + 90, Graphics.LEFT | Graphics.BOTTOM);
		drawOutlinedText(g, rightTexts[start + 1], 84, rowY + 90, 0xffffff, 0xFF2F2F, Graphics.RIGHT | Graphics.BOTTOM);

		// After a refresh, the first call only loads the sprite from the first id, and later calls
		// draw it with all ids on a frame that changes every two ticks of frameCounter. Empty id
		// parts stay 0.
		if (avatar == null) {
			String ids = rightTexts[start];
			String[] parts = TextTokenizer.split(ids, ",");
			avatarIds = new int[parts.length];
			for (int i = 0; i < avatarIds.length; i++) {
				if (parts[i].length() > 0)
					avatarIds[i] = Integer.parseInt(parts[i]);
			}
			avatar = ResourceLoader.getSprite(avatarIds[0]);
		}
		else {
			avatar.draw(g, avatarIds, 46, rowY + 90 - 28, 1, GameCanvas.frameCounter >> 1);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		drawTabs(g, 94, rowY);
		cardY = rowY;
		int drawY = rowY + itemHeight;
		// Three bars sit 11 pixels apart, and the loop index picks each bar's icon and color.
		for (int i = 0; i < 3; i++) {
			drawBar(g, rightTexts[start + 2 + i], 94, drawY + 25, i);
			drawY += 11;
		}
	}

	private void drawItems(Graphics g) {
		// The first pass draws three nested rounded frames per visible slot, with a bright middle
		// frame on the cursor row; the second pass draws the texts of items from firstItem onward.
		int drawY = contentY + 3;
		int width = GameCanvas.screenWidth - 92 - 20;

		for (int i = 0; i < visibleItems; i++) {
			g.setColor(0x040404);
			g.drawRoundRect(94, drawY, width, lineHeight - 1, 14, 14);

			if (i != cursor)
				g.setColor(0x808080);
			else
				g.setColor(0xf6f6f6);
			g.drawRoundRect(94 + 1, drawY + 1, width - 2, (lineHeight - 2) - 1, 12, 12);

			g.setColor(0x040404);
			g.drawRoundRect(94 + 2, drawY + 2, width - 4, (lineHeight - 4) - 1, 10, 10);
			drawY += lineHeight;
		}

		drawY = contentY + 6;
		for (int row = 0; row < visibleItems; row++) {
			if (row != cursor)
				g.setColor(0xa19dab);
			else
				g.setColor(0xffffff);

			leftItems[firstItem + row].draw(g, 5 + 43, 5, drawY - 3, row == cursor && leftItems[firstItem + row].lineWidth > 82);
			int numWidth = rightItems[firstItem + row].lineWidth;
			// Right-aligns the value 20 pixels from the screen edge but never left of x 99: on a
			// 240-pixel screen a 60-pixel value starts at 160, and a 150-pixel one at 99.
			int x = GameCanvas.screenWidth - 20 - numWidth > 99 ? GameCanvas.screenWidth - 20 - numWidth : 99;
			rightItems[firstItem + row].draw(g, 5 + 43, x, drawY - 3, row == cursor && numWidth > rightItems[firstItem + row].viewWidth);
			drawY += lineHeight;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// The progress bar appears only when the group has more items than the window, and it
		// marks the absolute position (firstItem + cursor) - minItem.
		if (minItem + visibleItems < maxItem + 1)
			GameCanvas.drawProgressBar(g, GameCanvas.screenWidth - 11,
					contentY, (drawY - contentY),
					maxItem - minItem + 1, (firstItem + cursor) - minItem);
		animTick++;
	}

	private void drawFrame(Graphics g) {
		g.setColor(0x9abdc6);
		// The frame begins just below the header image and ends at listHeight.
		g.drawRect(1, nameBackA.getHeight() + 1, GameCanvas.screenWidth - 2, listHeight - nameBackA.getHeight() - 1);
	}

	private int drawTabs(Graphics g, int startX, int topY) {
		int x = startX;

		// The selected tab uses the shared corner image and button colors, is one pixel taller,
		// and has its text one pixel lower.
		for (int i = 0; i < visibleRows; i++) {
			if (i != selectedIndex) {
				drawFramedImage(g, cornerImage, 0x403f3d, frameColors, x, topY + 1, columnWidth, itemHeight + 3);
				g.setColor(0x919499);
				g.drawString(labels[pageOffset + i], x + 6, topY + 6, Graphics.LEFT | Graphics.TOP);
			} else {
				drawFramedImage(g, GameCanvas.cornerImage, 0, GameCanvas.buttonColors, x, topY + 1, columnWidth, itemHeight + 4);
				g.setColor(0xffffff);
				g.drawString(labels[pageOffset + i], x + 6, topY + 7, Graphics.LEFT | Graphics.TOP);
			}
			x += columnWidth + 1;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Arrows appear only when more tabs exist on that side, and they shift by 0 to 3 pixels
		// with frameCounter to animate; the right arrow is a mirrored copy placed after the last
		// tab.
		int off = GameCanvas.frameCounter & 3;
		if (pageOffset > 0)
			g.drawImage(GameCanvas.cardImages, startX - off, topY + 10,
					Graphics.TOP | Graphics.RIGHT);
		if (pageOffset + visibleRows < labels.length)
			g.drawRegion(GameCanvas.cardImages, 0, 0, GameCanvas.cardImages.getWidth(), GameCanvas.cardImages.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + off, topY + 10, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x293542);
		g.drawLine(startX, (topY + 1) + itemHeight + 4, x, (topY + 1) + itemHeight + 4);
		return itemHeight + 3;
	}

	private int findGroupStart(String key) {
		// A group starts where the previous one ends: with groupEnds [2, 3], key 1 covers index 2
		// to 2. An unknown key gives -1 here, but it throws in findGroupEnd.
		switch (indexOfKey(key)) {
			case -1 : return -1;
			case 0 : return 0;
			default : return groupEnds[indexOfKey(key) - 1];
		}
	}

	private int findGroupEnd(String key) {
		return groupEnds[indexOfKey(key)] - 1;
	}

	/**
	 * Linear search; when keys repeat, the first match wins.
	 */
	private int indexOfKey(String key) {
		for (int idx = 0; idx < keys.length; idx++)
			if (keys[idx].equals(key))
				return idx;
		return -1;
	}

	private static String[] splitPair(String input, String itemSep, String pairSep) {
		String[] items = TextTokenizer.split(input, itemSep);
		int count = items.length;
		int sepLen = pairSep.length();
		String[] result = new String[count << 1];

		for (int idx = 0; idx < count; idx++) {
            int delim = items[idx].indexOf(pairSep);
            switch (delim) {
                case -1:
                    result[count + idx] = items[idx];
                    break;
                default:
                    result[idx] = items[idx].substring(0, delim);
                    result[count + idx] = items[idx].substring(delim + sepLen);
                    break;
            }
		}
		return result;
	}

    /**
     * Handles pointer input: soft key areas and the tab strip of the card.
     */
    public final int[] transformAll(int[] touch) {
        // The keypad handler gets the first chance, then the soft keys map to -6 (next tab) and -7
        // (close), then the tab strip is checked; every path returns null.
        if (touch != null) {
            if (GameCanvas.handleKeypadTouch(this)) {
                return null;
            }
            
            // Handle left soft key touch
            if (GameCanvas.isInLeftButton(touch)) {
                transform(-6);
                return null;
            }
            
            // Handle right soft key touch  
            if (GameCanvas.isInRightButton(touch)) {
                transform(-7);
                return null;
            }
            
            // Handle tab strip touch
            if (GameCanvas.isInside(touch, 84, cardY, (columnWidth + 1) * visibleRows + 20, itemHeight + 4)) {
                if (touch[0] < 94) {
                    if (pageOffset > 0) transform(52); // KEY_NUM4
                } else if (touch[0] >= 94 + (columnWidth + 1) * visibleRows) {
                    if (pageOffset + visibleRows < labels.length) transform(54); // KEY_NUM6
                } else {
                    selectedIndex = (touch[0] - 94) / (columnWidth + 1);
                    refreshRows();
                }
            }
        }
        return null;
    }

	private void drawBar(Graphics graphics, String value, int x, int y, int styleIndex) {
		// Values look like "current/max"; any 'N' hides the bar, and a value without '/' makes
		// substring throw.
		if (value.indexOf("N") != -1)
			return;

		int sep = value.indexOf("/");
		int current = Integer.parseInt(value.substring(0, sep));
		int max = Integer.parseInt(value.substring(sep + 1));
		if (current < 0)
			current = 0;

		drawIcon(graphics, x, y, styleIndex);
		y += 2;
		graphics.setColor(0xffffff);
		graphics.drawRect(x + 2 + 13, y, 42, 4);

		graphics.setColor(barColors[styleIndex]);
		// The fill width is current*40/max + 1 pixels, so 30/60 gives 21; max 0 fills all 41
		// pixels.
		if (max == 0)
			graphics.fillRect(x + 3 + 13, y + 1, 41, 3);
		else
			graphics.fillRect(x + 3 + 13, y + 1, (current * 40) / max + 1, 3);

		// Style 2 with a nonzero max shows only the current number, and every other case prints
		// the full "current/max".
		if (styleIndex == 2 && max != 0)
			drawNumber(graphics, x + 10 + 13 + 40, y, value.substring(0, sep), 0);
		else
			drawNumber(graphics, x + 10 + 13 + 40, y, value, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawIcon(Graphics g, int x, int y, int icon) {
		// cardImage is a strip of 13-pixel icons; clipping to one cell and shifting left by
		// icon*13 shows just that icon.
		g.setClip(x, y, 13, 10);
		g.drawImage(cardImage, x - icon * 13, y, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private void drawNumber(Graphics g, int x, int y, String number, int row) {
		// numberFont holds 7x9 cells: digits 0 to 9, '-' at cell 10, and '+' and ':' at cell 11,
		// while row picks a 9-pixel band. '/' is drawn as a black diagonal line, and any other
		// character leaves a 7-pixel gap.
		for (int idx = 0; idx < number.length(); idx++) {
			char ch = number.charAt(idx);
			g.setClip(x, y, 7, 9);
			if (ch >= '0' && ch <= '9')
				g.drawImage(numberFont, x - 7 * (ch - '0'), y - 9 * row, Graphics.LEFT | Graphics.TOP);
			else if (ch == '-')
				g.drawImage(numberFont, x - 7 * 10, y - 9 * row, Graphics.LEFT | Graphics.TOP);
			else if (ch == '+')
				g.drawImage(numberFont, x - 7 * 11, y - 9 * row, Graphics.LEFT | Graphics.TOP);
			else if (ch == ':')
				g.drawImage(numberFont, x - 7 * 11, y - 9 * row, Graphics.LEFT | Graphics.TOP);
			else if (ch == '/') {
				g.setColor(0x000000);
				g.drawLine(x, y + 9, x + 7, y);
			}
			
			x += 7;
		}
	}

	private int drawHeader(Graphics g, int y) {
		int headerWidth = nameBackA.getWidth();
		int midWidth = nameBackB.getWidth();
        int height = nameBackA.getHeight();
		g.setClip(0, y, GameCanvas.screenWidth, height);

		// Fits as many middle tiles as possible between two caps and centers the result: width
		// 240, cap 40 and tile 16 give 10 tiles and x 0.
		int mids = (GameCanvas.screenWidth - headerWidth * 2) / midWidth;
		int x = (GameCanvas.screenWidth - headerWidth * 2 - midWidth * mids) / 2;
		
		g.drawImage(nameBackA, x, y, 0);
		x += headerWidth;
		for (int i = 0; i < mids; i++) {
			g.drawImage(nameBackB, x, y, 0);
			x += midWidth;
		}
		
		g.drawRegion(nameBackA, 0, 0, nameBackA.getWidth(), height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);

        g.setColor(0xffffff);
		g.drawString(title, GameCanvas.screenWidth / 2, (nameBackA.getHeight() 
        - GameCanvas.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        return height + 2;
	}

	private static void drawFramedImage(Graphics g, Image img, int fillColor, int[] frameColors, int x, int y, int width, int height) {
		// Fills the box, then insets one rectangle per frame color by one more pixel on each side,
		// then puts the image at the left corner and its mirror at the right.
		g.setClip(x, y, width, height);

		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		
		for (int idx = 0; idx < frameColors.length; idx++) {
			g.setColor(frameColors[idx]);
			g.drawRect(x + idx, y + idx, (width - idx * 2) - 1, height);
		}
		
		g.drawImage(img, x, y, 0);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
		// Draws the text at all nine offsets from -1 to 1 in the outline color, then the fill
		// color on top.
		g.setColor(outlineColor);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++)
				g.drawString(text, x + dx, y + dy, anchor);
		}
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	public static void staticClinitSuperClone() {
		// Repeats the static initializer, so calling it derives the row heights again from the
		// current fontHeight and rebuilds both color arrays.
		MultiME.classLoaded("co");
		itemHeight = GameCanvas.fontHeight + 3;
		lineHeight = itemHeight;
		barColors = new int[]{0xff0000, 0x2fb1ee, 0xffbf23};
		frameColors = new int[]{0xbacfd2, 0x555f6a, 0xa9b1b2, 0x555f6a};
	}

	public static void staticSuperCleaningRoutine() {}
}
