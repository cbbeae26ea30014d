/*
 * Builds a tabbed information screen from one packed string and draws it on a MIDP canvas. The
 * constructor splits the string into three parts. The header before "{" gives the title and
 * soft-key labels. The text between "{" and "}" holds named sections of left/right text pairs,
 * flattened into parallel arrays with cumulative end offsets. The text after "}" holds the tabs.
 * refreshPage rebuilds the layout for the tab at cursor + scrollOffset, and draw reads that
 * layout. lookup and remap move the tab cursor and the row selection, and refreshPage must run
 * after any tab change so that row bounds and contentTop stay consistent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CardListScreen2 implements ItemRenderer
{
    // Renders a tabbed screen with a card preview, stat gauges and a scrollable key/value list.
    private final String[] labels;
    private final String rawData;
    private String title;
    public String[] footer;
    public Image background;

    /**
     * Section names, parallel to sectionEnds; sectionEnds[i] is the running row total after
     * section i, so section sizes 3 and 2 give {3, 5}.
     */
    private String[] sectionKeys;
    private int[] sectionEnds;
    private String[] leftKeys;
    private String[] rightValues;
    private MenuItem2[] leftTexts, rightTexts;

    /**
     * cursor is the highlighted tab within the visible window and scrollOffset the first visible
     * tab, so the active tab index is cursor + scrollOffset.
     */
    private int columnWidth, visibleCount, scrollOffset, cursor;
    private String[] currentRow;
    /**
     * firstRow is an absolute row index into leftTexts/rightTexts, selectedRow is relative to it,
     * and sectionStart/sectionEnd are the inclusive row bounds of the current list section.
     */
    private int firstRow, selectedRow, visibleRows, sectionStart, sectionEnd;

    private static int lineGap;
    public static int rowHeight;

    private int viewHeight;
    private int contentTop;

    private FrameSet2 preview;
    private int[] previewColors;

    public static int[] colors;
    public static int[] frameColors;

    public Image cardImage;
    public Image capLeft, capMiddle;
    public Image cornerImage;
    public Image levelBack;
    public Image digitsImage;

    public int cardY;
    public int animTick;

    static
    {
	MultiME.classLoaded("ge");
	// Row pitch is the font height plus 3 pixels of spacing; rowHeight and lineGap start equal.
	lineGap = GameCanvas2.fontHeight + 3;
	rowHeight = lineGap;
	int[] borderColors = { 0x040404, 0x808080, 0x040404 };
	colors = new int[] { 0xFF0000, 0x2FB1EE, 0xFFBF23 };
	frameColors = new int[] { 0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A };
    }

    public final void draw(Graphics g)
    {
	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

	if (background != null)
	    g.drawImage(background, 0, 0, 0);

	GameCanvas2.instance.drawTiledBar(g, "touc", 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

	int y = 0;
	if (title != null)
	    y += drawTitleBar(g, y);

	y += 5;
	// The first element of currentRow is the tab label; it is not a section key, so measureItem
	// and drawItem give it zero height and draw nothing.
	for (int i = 0; i < currentRow.length; i++)
	{
	    drawItem(g, currentRow[i], y);
	    y += measureItem(currentRow[i]);
	}

	drawFrame(g);

	if (footer != null)
	    GameCanvas2.instance.drawSoftKeys(g, footer[1], footer[3], false);
    }

    public final int[] remap(int[] raw)
    {
	if (raw != null)
	{
	    // When handleKeypad returns true the touch event is consumed and nothing below runs.
	    if (GameCanvas2.handleKeypad(this))
	    {
		return null;
	    }
	    else if (GameCanvas2.hitLeftButton(raw))
	    {
		lookup(-6);
	    }
	    else if (GameCanvas2.hitRightButton(raw))
	    {
		lookup(-7);
	    }
	    else if (GameCanvas2.hitRect(raw, 84, cardY, (columnWidth + 1) * visibleCount + 20, (lineGap + 4)))
	    {
		if (raw[0] < 94)
		{
		    if (scrollOffset > 0)
			lookup(52);
		}
		else if (raw[0] >= 94 + (columnWidth + 1) * visibleCount)
		{
		    if (scrollOffset + visibleCount < labels.length)
			lookup(54);
		}
		else
		{
		    // Picks the touched tab from the x offset, e.g. columnWidth 24 and x 130 give (130 -
		    // 94) / 25 = 1.
		    cursor = (raw[0] - 94) / (columnWidth + 1);
		    refreshPage();
		}
	    }
	}

	return null;
    }

    public final byte pack(java.util.Vector actions)
    {
	return 0;
    }

    public final int lookup(int key)
    {
	switch (GameCanvas2.mapKeyCode(key))
	{
	    case -7:
		GameCanvas2.touchController.menuStack.removeElement(this);
		break;
	    case 5:
	    case -6:
		// Moves forward: first the cursor inside the window, then the window itself, and past the
		// last tab it wraps to the first.
		if (cursor < visibleCount - 1)
		    cursor++;
		else if (scrollOffset + visibleCount < labels.length)
		    scrollOffset++;
		else
		{
		    scrollOffset = 0;
		    cursor = 0;
		}

		refreshPage();
		break;
	    case 6:
		// Moves the row selection down; once the highlight is on the last visible row, the window
		// scrolls until its last row reaches sectionEnd, e.g. 4 visible rows in section 3..10 stop
		// at firstRow 7.
		if (selectedRow < visibleRows - 1)
		    selectedRow++;
		else if (firstRow + visibleRows - 1 < sectionEnd)
		    firstRow++;

		// animTick is reset on every selection change and counted up by drawRows.
		animTick = 0;
		break;
	    case 1:
		if (selectedRow > 0)
		    selectedRow--;
		else if (firstRow > sectionStart)
		    firstRow--;

		animTick = 0;
		break;
	    case 2:
		if (cursor > 0)
		    cursor--;
		else if (scrollOffset > 0)
		    scrollOffset--;
		else
		{
		    // Backward wrap from the first tab lands on the last tab with the window pinned to the
		    // end of the list.
		    cursor = visibleCount - 1;
		    scrollOffset = labels.length - visibleCount;
		}

		refreshPage();
		break;
	}

	return 0;
    }

    // ── Parsing ───────────────────────────────────────────────────────────────

    public CardListScreen2(String inputStream)
    {
	// Sets the shared screenHeight to 259 and keeps 30 px below the list area, so viewHeight is
	// 229.
	viewHeight = (GameCanvas2.screenHeight = 259) - 30;

	capLeft = GameCanvas2.loadImage("nameback1");
	capMiddle = GameCanvas2.loadImage("nameback2");
	levelBack = GameCanvas2.loadImage("levelback");
	cardImage = GameCanvas2.loadImage("card");
	digitsImage = GameCanvas2.loadImage("num2");
	cornerImage = GameCanvas2.loadImage("corner2");

	int oPos = inputStream.indexOf("{");
	int cPos = inputStream.indexOf("}");

	parseHeader(inputStream.substring(0, oPos));
	parseRows(inputStream.substring(oPos + 1, cPos));

	// Everything after the first "}" is the tab data; refreshPage splits it again whenever the tab
	// changes.
	rawData = inputStream.substring(cPos + 1);

	String[] tabs = Tokenizer2.split(rawData, "\u001e");
	labels = new String[tabs.length];
	for (int i = 0; i < labels.length; i++)
	{
	    int s = tabs[i].indexOf("+");
	    labels[i] = tabs[i].substring(0, s);
	}

	scrollOffset = 0;
	cursor = 0;
	// refreshPage only needs labels, rawData and the section tables here, so it can run before
	// columnWidth and visibleCount are set.
	refreshPage();

	columnWidth = GameCanvas2.chineseWidth + 12;
	// Fits as many tabs as possible right of x 94, each columnWidth + 1 wide, and never more than
	// the number of tabs.
	visibleCount = (GameCanvas2.screenWidth - 94) / (columnWidth + 1);
	visibleCount = visibleCount > labels.length ? labels.length : visibleCount;
    }

    private void parseHeader(String section)
    {
	// Skips five characters past "<" and then walks "(name:value)" tokens up to ">", moving each
	// time to one past the next ')' (char 41).
	int pos = section.indexOf("<") + 5;
	int closePos = section.indexOf(">");

	while (pos > 0 && pos < closePos)
	{
	    if (section.startsWith("(c:", pos))
	    {
		String raw = section.substring(pos + 3, section.indexOf(41, pos));
		int pipePos = raw.indexOf("|");
		if (pipePos > 0)
		{
		    // When the text after the first '|' does not start with '[', the split moves to the
		    // next '|' (char 124), so the first label may itself contain one '|'.
		    if (pipePos < raw.length() - 1 && raw.charAt(pipePos + 1) != '[')
			pipePos = raw.indexOf(124, pipePos + 1);

		    footer = ButtonLabels.parse(raw.substring(0, pipePos), raw.substring(pipePos + 1));
		}
		else
		    footer = ButtonLabels.parse(raw, "");
	    }
	    else if (section.startsWith("(x:", pos))
	    {
		section.substring(pos + 3, section.indexOf(41, pos));
	    }
	    else if (section.startsWith("(title:", pos))
		title = section.substring(pos + "(title:".length(), section.indexOf(41, pos));

	    pos = section.indexOf(41, pos) + 1;
	}
    }

    private void parseRows(String section)
    {
	String[] parts = Tokenizer2.split(section, "\u001c");
	int count = parts.length;
	sectionEnds = new int[count];
	sectionKeys = new String[count];

	String[][] sections = new String[count][];

	int total = 0;
	for (int i = 0; i < sections.length; i++)
	{
	    String part = parts[i];
	    int sep = part.indexOf("\u001d");
	    sectionKeys[i] = part.substring(0, sep);
	    // splitPair returns the left parts in the first half and the right parts in the second
	    // half, so half its length is the row count of that section.
	    sections[i] = splitPair(part.substring(sep + 1), "\u001d", ":");
	    total += sections[i].length / 2;
	    sectionEnds[i] = total;
	}

	total = sectionEnds[count - 1];
	leftKeys = new String[total];
	rightValues = new String[total];

	// Copies the first section to offset 0; every later section i goes to sectionEnds[i - 1],
	// giving one flat list in which each section occupies a contiguous range.
	System.arraycopy(sections[0], 0, leftKeys, 0, sections[0].length >> 1);
	System.arraycopy(sections[0], sections[0].length >> 1, rightValues, 0, sections[0].length >> 1);

	for (int i = 1; i < sections.length; i++)
	{
	    System.arraycopy(sections[i], 0, leftKeys, sectionEnds[i - 1], sections[i].length >> 1);
	    System.arraycopy(sections[i], sections[i].length >> 1, rightValues, sectionEnds[i - 1], sections[i].length >> 1);
	}

	leftTexts = new MenuItem2[leftKeys.length];
	rightTexts = new MenuItem2[rightValues.length];

	for (int i = 0; i < leftKeys.length; i++)
	{
	    leftTexts[i] = new MenuItem2();
	    leftTexts[i].layout(leftKeys[i], 0, 1000, '0', '0');
	    // Left texts are clipped to 82 px; drawRows marquees a selected text only when it is wider
	    // than this.
	    leftTexts[i].clipWidth = 82;
	}

	for (int i = 0; i < rightValues.length; i++)
	{
	    rightTexts[i] = new MenuItem2();
	    rightTexts[i].layout(rightValues[i], 0, 1000, '0', '0');
	    // The right column width leaves 92 px for the left column and 28 px for margins and the
	    // scroll bar.
	    rightTexts[i].clipWidth = GameCanvas2.screenWidth - 28 - 92;
	}
    }

    private void refreshPage()
    {
	int idx = cursor + scrollOffset;

	// Re-splits rawData on each tab change rather than caching the records.
	String line = Tokenizer2.split(rawData, "\u001e")[idx];

	// contentTop starts below the optional title bar and adds the height of every item in the tab,
	// so the list begins under the card and any 'O'/'G' sections.
	if (title == null)
	    contentTop = 2 + lineGap;
	else
	    contentTop = 2 + lineGap + capLeft.getHeight();

	currentRow = Tokenizer2.split(line, "+");

	for (int i = 0; i < currentRow.length; i++)
	    contentTop += measureItem(currentRow[i]);

	String sec = currentRow[currentRow.length - 1];

	selectedRow = 0;
	sectionStart = firstIndexOf(sec);
	sectionEnd = lastIndexOf(sec);
	firstRow = sectionStart;

	// Visible rows are what fits between contentTop and viewHeight, capped at the section length;
	// a negative remainder makes the loops in drawRows draw nothing.
	visibleRows = (viewHeight - contentTop) / rowHeight;
	visibleRows = visibleRows > sectionEnd - sectionStart + 1 ? sectionEnd - sectionStart + 1 : visibleRows;
	animTick = 0;
	// Clearing preview makes drawCard rebuild it for the new tab.
	preview = null;
    }

    private int measureItem(String spec)
    {
	int base = firstIndexOf(spec);
	if (base == -1)
	    return 0;

	// The first character of the section key picks the item kind: 'B' (66) is the fixed 90 px
	// card, while 'O' (79) and 'G' (71) take one lineGap per row of their section.
	switch (spec.charAt(0))
	{
	    case 66:
		return 90;
	    case 79:
	    case 71:
		int last = lastIndexOf(spec);
		return (last - base + 1) * lineGap;
	}
	return 0;
    }

    private void drawItem(Graphics g, String spec, int y)
    {
	int base = firstIndexOf(spec);
	if (base == -1)
	    return;

	lastIndexOf(spec);
	// 'B' draws the card panel and 'M' (77) the scrolling list; other kinds are measured but not
	// drawn here.
	switch (spec.charAt(0))
	{
	    case 66:
		drawCard(g, y, base);
		break;
	    case 77:
		drawRows(g);
		break;
	}
    }

    // ── Render helpers ────────────────────────────────────────────────────────

    private void drawCard(Graphics g, int y, int base)
    {
	int panelX = 94;

	g.setColor(0xffffff);
	g.drawRect(2, y, 88, 90);
	g.drawImage(levelBack, 4, y + 90, 36);
	// Draws the section's second right value in the card box's bottom-right corner, in red with a
	// white one-pixel halo (anchor 40 is BOTTOM|RIGHT).
	drawOutlinedText(g, rightValues[base + 1], 84, y + 90, 0xffffff, 0xff2f2f, 40);

	// The preview is created on the first pass and drawn from the next one on
	if (preview == null)
	{
	    // The first right value of a card section is a comma list of integers; empty entries stay
	    // 0, and the first entry selects the frame set.
	    String[] chars = Tokenizer2.split(rightValues[base], ",");
	    previewColors = new int[chars.length];

	    for (int i = 0; i < previewColors.length; i++)
	    {
		if (chars[i].length() > 0)
		    previewColors[i] = Integer.parseInt(chars[i]);
	    }

	    preview = Character.frameSet(previewColors[0]);
	}
	else
	    preview.draw(g, previewColors, 46, y + 90 - 28, 1, GameCanvas2.tick >> 1);

	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

	drawTabBar(g, panelX, y);
	// Saved so that remap can hit-test the tab strip at the height where it was actually drawn.
	cardY = y;

	y += lineGap;
	for (int i = 0; i < 3; i++)
	{
	    // Three stat gauges read right values base + 2 to base + 4, stacked 11 px apart; type i
	    // picks the colour and the icon.
	    drawStatBar(g, rightValues[base + 2 + i], panelX, y + 25, i);
	    y += 11;
	}
    }

    private void drawRows(Graphics g)
    {
	int chipY = contentTop + 3;
	int chipW = GameCanvas2.screenWidth - 92 - 20;

	// First pass draws three nested rounded outlines per row; only the middle ring changes colour
	// to mark the selected row.
	for (int i = 0; i < visibleRows; i++)
	{
	    g.setColor(0x040404);
	    g.drawRoundRect(94, chipY, chipW, rowHeight - 1, 14, 14);
	    if (i != selectedRow)
		g.setColor(0x808080);
	    else
		g.setColor(0xf6f6f6);

	    g.drawRoundRect(95, chipY + 1, chipW - 2, rowHeight - 2 - 1, 12, 12);

	    g.setColor(0x040404);
	    g.drawRoundRect(96, chipY + 2, chipW - 4, rowHeight - 4 - 1, 10, 10);
	    chipY += rowHeight;
	}

	int rowY = contentTop + 6;

	for (int i = 0; i < visibleRows; i++)
	{
	    if (i != selectedRow)
		g.setColor(0xA19DAB);
	    else
		g.setColor(0xffffff);

	    leftTexts[firstRow + i].draw(g, 48, 5, rowY - 3, selectedRow == i && leftTexts[firstRow + i].width > 82);

	    int w = rightTexts[firstRow + i].width;
	    // Right-aligns each value 20 px from the screen edge but never lets it start left of x 99,
	    // where the left column ends.
	    int x = GameCanvas2.screenWidth - 20 - w > 99 ? GameCanvas2.screenWidth - 20 - w : 99;
	    rightTexts[firstRow + i].draw(g, 48, x, rowY - 3, selectedRow == i && w > rightTexts[firstRow + i].clipWidth);
	    rowY += rowHeight;
	}

	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

	// The scroll bar appears only when the section has more rows than fit; its position is the
	// selected row's offset within the section.
	if (sectionStart + visibleRows < sectionEnd + 1)
	    GameCanvas2.drawScrollBar(g, GameCanvas2.screenWidth - 11, contentTop, rowY - contentTop, sectionEnd - sectionStart + 1, firstRow + selectedRow - sectionStart);

	animTick++;
    }

    private void drawFrame(Graphics g)
    {
	g.setColor(0x9abdc6);

	g.drawRect(1, capLeft.getHeight() + 1, GameCanvas2.screenWidth - 2, viewHeight - capLeft.getHeight() - 1);
    }

    private int drawTabBar(Graphics g, int startX, int y)
    {
	int nextX = startX;

	for (int i = 0; i < visibleCount; i++)
	{
	    if (i != cursor)
	    {
		// Unselected tabs use this screen's corner image and frame colours; the selected tab uses
		// the shared canvas style and is 1 px taller, with its label 1 px lower.
		drawFramedBox(g, cornerImage, 0x403f3d, frameColors, nextX, y + 1, columnWidth, lineGap + 3);
		g.setColor(0x919499);
		g.drawString(labels[scrollOffset + i], nextX + 6, y + 6, 20);
	    }
	    else
	    {
		drawFramedBox(g, GameCanvas2.cornerImage, 0x000000, GameCanvas2.buttonColors, nextX, y + 1, columnWidth, lineGap + 4);
		g.setColor(0xffffff);
		g.drawString(labels[scrollOffset + i], nextX + 6, y + 7, 20);
	    }

	    nextX += columnWidth + 1;
	}

	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
	// The arrows step 0 to 3 px outward with the global tick, and each is shown only while more
	// tabs exist on that side.
	int shift = GameCanvas2.tick & 3;
	if (scrollOffset > 0)
	    g.drawImage(GameCanvas2.cardArrImage, startX - shift, y + 10, 24);

	if (scrollOffset + visibleCount < labels.length)
	    g.drawRegion(GameCanvas2.cardArrImage, 0, 0, GameCanvas2.cardArrImage.getWidth(), GameCanvas2.cardArrImage.getHeight(), 2, nextX + shift, y + 10, 20);

	g.setColor(0x293542);
	g.drawLine(startX, y + 1 + lineGap + 4, nextX, y + 1 + lineGap + 4);
	// Returns the strip height; draw gets its offsets from measureItem and does not use this
	// value.
	return lineGap + 3;
    }

    private int drawTitleBar(Graphics g, int y)
    {
	int capWidth = capLeft.getWidth();
	int midWidth = capMiddle.getWidth();
	int height = capLeft.getHeight();
	g.setClip(0, y, GameCanvas2.screenWidth, height);

	// Left cap, repeated middle pieces, then the mirrored cap, centred on screen
	int count = (GameCanvas2.screenWidth - 2 * capWidth) / midWidth;
	int startX = (GameCanvas2.screenWidth - 2 * capWidth - count * midWidth) / 2;
	g.drawImage(capLeft, startX, y, 0);

	int x = startX + capWidth;
	for (int i = 0; i < count; i++)
	{
	    g.drawImage(capMiddle, x, y, 0);
	    x += midWidth;
	}

	// Transform 2 is the MIDP horizontal mirror, so the right cap is the left cap flipped.
	g.drawRegion(capLeft, 0, 0, capLeft.getWidth(), height, 2, x, y, 0);

	g.setColor(0xffffff);
	g.drawString(title, GameCanvas2.screenWidth / 2, (capLeft.getHeight() - GameCanvas2.fontHeight) / 2, 17);
	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
	return height + 2;
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private int firstIndexOf(String spec)
    {
	int idx = indexOfSection(spec);
	switch (idx)
	{
	    case -1:
		return -1;
	    case 0:
		return 0;
	    default:
		return sectionEnds[idx - 1];
	}
    }

    private int lastIndexOf(String spec)
    {
	int idx = indexOfSection(spec);
	// Returns the inclusive last row of the section, e.g. section 1 of sectionEnds {3, 5} gives 4;
	// the key must exist, because an unknown key would index -1.
	return sectionEnds[idx] - 1;
    }

    private int indexOfSection(String key)
    {
	for (int i = 0; i < sectionKeys.length; i++)
	{
	    if (sectionKeys[i].equals(key))
		return i;
	}
	return -1;
    }

    private static String[] splitPair(String str, String chunkDelim, String pairDelim)
    {
	String[] chunks = Tokenizer2.split(str, chunkDelim);
	int n = chunks.length;
	int sepLen = pairDelim.length();
	String[] out = new String[n << 1];

	for (int i = 0; i < n; i++)
	{
	    int sep = chunks[i].indexOf(pairDelim);
	    switch (sep)
	    {
		case -1:
		    out[n + i] = chunks[i];
		    break;
		default:
		    out[i] = chunks[i].substring(0, sep);
		    out[n + i] = chunks[i].substring(sep + sepLen);
		    break;
	    }
	}

	return out;
    }

    private void drawStatBar(Graphics g, String data, int x, int y, int type)
    {
	// Stat text containing "N" is skipped completely, with no icon or gauge.
	if (data.indexOf("N") != -1)
	    return;

	int slash = data.indexOf("/");
	int value = Integer.parseInt(data.substring(0, slash));
	int maxValue = Integer.parseInt(data.substring(slash + 1));

	if (value < 0)
	    value = 0;

	drawLevelIcon(g, x, y, type);
	y += 2;

	g.setColor(0xffffff);
	g.drawRect(x + 2 + 13, y, 42, 4);
	g.setColor(colors[type]);

	// The fill is value * 40 / max + 1 px, so 15/30 gives 21 of 41; a zero maximum draws the bar
	// full.
	if (maxValue == 0)
	    g.fillRect(x + 3 + 13, y + 1, 41, 3);
	else
	    g.fillRect(x + 3 + 13, y + 1, value * 40 / maxValue + 1, 3);

	// Only the third gauge with a non-zero maximum shows just the current value; the others print
	// the whole "value/max" text.
	if (type == 2 && maxValue != 0)
	    drawDigits(g, x + 10 + 13 + 40, y, data.substring(0, slash), 0);
	else
	    drawDigits(g, x + 10 + 13 + 40, y, data, 0);

	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }

    private void drawLevelIcon(Graphics g, int x, int y, int type)
    {
	g.setClip(x, y, 13, 10);
	// The card image holds 13 px wide icons side by side; shifting the image left under a 13x10
	// clip shows icon number type.
	g.drawImage(cardImage, x - type * 13, y, 0);
	g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }

    /**
     * Each glyph is a 7x9 cell of digitsImage: digit d sits at offset 7 * d, other symbols at
     * fixed cells further right, and row selects a 9 px band; '/' is drawn as a black diagonal
     * line.
     */
    private void drawDigits(Graphics g, int x, int y, String text, int row)
    {
	for (int i = 0; i < text.length(); i++)
	{
	    char ch = text.charAt(i);

	    g.setClip(x, y, 7, 9);
	    if (ch >= 48 && ch <= 57)
		g.drawImage(digitsImage, x - 7 * (ch - 48), y - 9 * row, 20);
	    else if (ch == 45)
		g.drawImage(digitsImage, x - 70, y - 9 * row, 20);
	    else if (ch == 43)
		g.drawImage(digitsImage, x - 77, y - 9 * row, 20);
	    else if (ch == 58)
		g.drawImage(digitsImage, x - 77, y - 9 * row, 20);
	    else if (ch == 47)
	    {
		g.setColor(0);
		g.drawLine(x, y + 9, x + 7, y);
	    }

	    x += 7;
	}
    }

    private static void drawFramedBox(Graphics g, Image cap, int fill, int[] borders, int x, int y, int w, int h)
    {
	g.setClip(x, y, w, h);
	g.setColor(fill);
	g.fillRect(x, y, w, h);

	for (int i = 0; i < borders.length; i++)
	{
	    g.setColor(borders[i]);
	    // Each border colour is an outline inset one more pixel, giving layered edges inside the
	    // filled box.
	    g.drawRect(x + i, y + i, w - 2 * i - 1, h);
	}

	g.drawImage(cap, x, y, 0);
	// The mirrored cap is anchored TOP|RIGHT (24) at the box's right edge, so both corners match.
	g.drawRegion(cap, 0, 0, cap.getWidth(), cap.getHeight(), 2, x + w, y, 24);
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int fill, int anchor)
    {
	g.setColor(outline);

	// Drawing the text at all nine one-pixel offsets in the outline colour, then once in the fill
	// colour, gives a one-pixel halo.
	for (int dx = -1; dx <= 1; dx++)
	{
	    for (int dy = -1; dy <= 1; dy++)
		g.drawString(text, x + dx, y + dy, anchor);
	}

	g.setColor(fill);
	g.drawString(text, x, y, anchor);
    }

    /**
     * Runs the same static set-up as the class initialiser, so calling it again resets lineGap,
     * rowHeight and the colour tables from the current font height.
     */
    public static void staticClinitSuperClone()
    {
	MultiME.classLoaded("ge");
	lineGap = GameCanvas2.fontHeight + 3;
	rowHeight = lineGap;
	int[] borderColors = { 0x040404, 0x808080, 0x040404 };
	colors = new int[] { 0xFF0000, 0x2FB1EE, 0xFFBF23 };
	frameColors = new int[] { 0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A };
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
