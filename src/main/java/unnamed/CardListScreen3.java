/*
 * Shows a tabbed, scrolling list screen drawn with MIDP Graphics. The constructor splits a spec
 * string into header options, named groups of label:value pairs, and one entry per tab naming the
 * groups that tab shows. updateRows rebuilds the row window whenever the tab changes, and draw
 * walks the current tab's items, drawing a card block for 'B' items and the scrolling label/value
 * rows for 'M' items. lookup turns mapped key actions into tab or row movement, or closes the
 * screen by removing itself from the UI layer list. transform routes touches into the same lookup
 * calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class CardListScreen3 implements Renderer2 {

	/**
	 * Height of one text line: font height plus 3 px of padding.
	 */
	private static int lineHeight;
	private int listHeight;
	public static int rowHeight;
	private final String[] tabNames;
	private final String rowData;
	private String title;
	public String[] cardInfo;
	public Image background;
	/**
	 * Group names, in the same order as cumulativeCounts; findKey matches item strings against
	 * these.
	 */
	private String[] keys;
	/**
	 * cumulativeCounts[g] is the total number of pairs in groups 0..g, so group g owns flat
	 * indexes cumulativeCounts[g-1] up to cumulativeCounts[g]-1.
	 */
	private int[] cumulativeCounts;
	/**
	 * Labels and values of every group, flattened into one index space shared with labelTexts and
	 * valueTexts.
	 */
	private String[] labels;
	private String[] values;
	private MenuItem3[] labelTexts;
	private MenuItem3[] valueTexts;
	private int visibleTabs;
	/**
	 * Index of the first tab shown in the strip; the active tab is tabNames[tabOffset +
	 * selectedTab].
	 */
	private int tabOffset;
	private int selectedTab;
	private int tabWidth;
	private String[] currentRow;
	public static int[] barColors;
	/**
	 * Absolute flat index of the row shown in the top slot; selectedRow counts from here.
	 */
	private int scrollTop;
	private int selectedRow;
	private int visibleRows;
	/**
	 * firstRow and lastRow are the inclusive flat index range of the last group listed in the
	 * current tab.
	 */
	private int firstRow;
	private int lastRow;
	/**
	 * Y where the scrolling rows start: header height plus the heights of all items in the current
	 * tab.
	 */
	private int contentY;
	/**
	 * Built lazily on the first card draw after a tab change. Until then it is null, so nothing is
	 * drawn for that frame.
	 */
	private Animation cardView;
	private int[] cardValues;
	public Image cardImage;
	public Image nameBackEnd;
	public Image nameBackTile;
	public Image cornerImage;
	public static int[] borderColors;
	public Image levelBackImage;
	public Image digitImage;
	/**
	 * Top of the card block from the last draw; transform uses it to hit-test the tab strip.
	 */
	public int cardY;
	/**
	 * Counts draws of the row list since the last movement or tab change; up, down and updateRows
	 * reset it to 0.
	 */
	public int frameCount;

	static {
		MultiME.classLoaded("hz");
		// rowHeight starts equal to lineHeight, so each list row is exactly one text line tall.
		lineHeight = GameCanvas3.fontHeight + 3;
		rowHeight = lineHeight;
		barColors = new int[]{0x00ff0000, 0x002fb1ee, 0x00ffbf23};
		borderColors = new int[]{0x00bacfd2, 0x00555f6a, 0x00a9b1b2, 0x00555f6a};
	}

	public CardListScreen3(String spec) {
		GameCanvas3.height = 259;
		// The list area stops 30 px above the fixed 259 px screen height, leaving 229 px.
		listHeight = GameCanvas3.height - 30;

		nameBackEnd = GameCanvas3.loadImage("nameback1");
		nameBackTile = GameCanvas3.loadImage("nameback2");
		levelBackImage = GameCanvas3.loadImage("levelback");
		cardImage = GameCanvas3.loadImage("card");
		digitImage = GameCanvas3.loadImage("num2");
		cornerImage = GameCanvas3.loadImage("corner2");

		// spec layout: header{row groups}tab rows
		int open = spec.indexOf("{");
		int close = spec.indexOf("}");
		parseHeader(spec.substring(0, open));
		parseRows(spec.substring(open + 1, close));
		rowData = spec.substring(close + 1);

		String[] tabs = TextUtil.split(rowData, "\u001e");
		tabNames = new String[tabs.length];
		for (int index = 0; index < tabNames.length; index++) {
			// A tab's name is its text up to the first '+'; a tab without '+' makes substring
			// throw.
			tabNames[index] = tabs[index].substring(0, tabs[index].indexOf("+"));
		}

		tabOffset = 0;
		selectedTab = 0;
		// Runs before visibleTabs is set. That works only because selectedTab and tabOffset are
		// both 0, so the lookup uses index 0.
		updateRows();

		tabWidth = GameCanvas3.titleWidth + 12;
		// Tabs share the width to the right of the 94 px card column, each taking tabWidth plus 1
		// px gap. For example, width 240 and tabWidth 40 give 146/41 = 3 tabs, capped at the tab
		// count.
		visibleTabs = (GameCanvas3.width - 84 - 10 * 1) / (tabWidth + 1);
		visibleTabs = visibleTabs > tabNames.length ? tabNames.length : visibleTabs;
	}

	/**
	 * Always returns 0. Tab moves call updateRows, which resets the row selection; row moves keep
	 * the tab and only reset frameCount.
	 */
	public final int lookup(int keyCode) {
		int action;
		switch (action = GameCanvas3.mapKeyCode(keyCode)) {
			case -7:
				GameCanvas3.uiLayer.layers.removeElement(this);
				break;
			case 2:
				if (selectedTab > 0) {
					selectedTab--;
				} else if (tabOffset > 0) {
					tabOffset--;
				} else {
					selectedTab = visibleTabs - 1;
					tabOffset = tabNames.length - visibleTabs;
				}
				updateRows();
				break;
			case -6:
			case 5:
				if (selectedTab < visibleTabs - 1) {
					selectedTab++;
				} else if (tabOffset + visibleTabs < tabNames.length) {
					tabOffset++;
				} else {
					tabOffset = 0;
					selectedTab = 0;
				}
				updateRows();
				break;
			case 1:
				if (selectedRow > 0) {
					selectedRow--;
				} else if (scrollTop > firstRow) {
					scrollTop--;
				}
				frameCount = 0;
				break;
			case 6:
				if (selectedRow < visibleRows - 1) {
					selectedRow++;
				} else if (scrollTop + visibleRows - 1 < lastRow) {
					scrollTop++;
				}
				frameCount = 0;
		}
		return 0;
	}

	public final void draw(Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		if (background != null) {
			graphics.drawImage(background, 0, 0, 0);
		}
		GameCanvas3.instance.drawTiledBar(graphics, "touc", 0, 0, GameCanvas3.width, GameCanvas3.height);

		int y = 0;
		if (title != null) {
			y += drawTitle(graphics, y);
		}
		y += 5;
		// The tab name is element 0 of currentRow. It is measured and drawn like any other item,
		// and adds nothing unless it matches a group key.
		for (int row = 0; row < currentRow.length; row++) {
			drawItem(graphics, currentRow[row], y);
			y += measureItem(currentRow[row]);
		}
		drawFrame(graphics);
		if (cardInfo != null) {
			// Footer labels come from cardInfo[1] and cardInfo[3], so the parsed button array must
			// have at least 4 entries.
			GameCanvas3.instance.drawFooterLabels(graphics, cardInfo[1], cardInfo[3], false);
		}
	}

	public final byte choose(Vector vector) {
		return 0;
	}

	/**
	 * Reads options of the form (c:...), (x:...) and (title:...) between the 5 characters after
	 * '<' and the first '>'. After each option it skips past the next ')' (character 41).
	 */
	private void parseHeader(String s) {
		int startIdx = s.indexOf("<") + 5;
		int end = s.indexOf(">");
		while (startIdx > 0 && startIdx < end) {
			if (s.startsWith("(c:", startIdx)) {
				int close = s.indexOf(41, startIdx);
				String buttonSpec = s.substring(startIdx + 3, close);
				int bar;
				if ((bar = buttonSpec.indexOf("|")) > 0) {
					// If the character after the first '|' is not '[', the split moves to the next
					// '|'. This keeps a '|' inside the first part, and with no second '|' bar
					// becomes -1.
					if (bar < buttonSpec.length() - 1 && buttonSpec.charAt(bar + 1) != '[') {
						bar = buttonSpec.indexOf('|', bar + 1);
					}
					cardInfo = GameFlow.parseButtons(buttonSpec.substring(0, bar), buttonSpec.substring(bar + 1));
				} else {
					cardInfo = GameFlow.parseButtons(buttonSpec, "");
				}
			} else if (s.startsWith("(x:", startIdx)) {
				int closeX = s.indexOf(41, startIdx);
				String modes = s.substring(startIdx + 3, closeX);
			} else if (s.startsWith("(title:", startIdx)) {
				String titleStr = s.substring(startIdx + "(title:".length(), s.indexOf(41, startIdx));
				title = titleStr;
			}
			startIdx = s.indexOf(41, startIdx) + 1;
		}
	}

	private void parseRows(String s) {
		String[] groups = TextUtil.split(s, "\u001c");
		cumulativeCounts = new int[groups.length];
		keys = new String[groups.length];
		String[][] parsed = new String[groups.length][];
		int running = 0;
		for (int group = 0; group < parsed.length; group++) {
			String groupText = groups[group];
			int sep = groupText.indexOf("\u001d");
			keys[group] = groupText.substring(0, sep);
			parsed[group] = splitPair(groupText.substring(sep + 1), "\u001d", ":");
			// Running total of pairs; for example, groups with 3 and 2 pairs give {3, 5}, so the
			// second group fills indexes 3 and 4.
			cumulativeCounts[group] = running += parsed[group].length / 2;
		}
		int total = cumulativeCounts[cumulativeCounts.length - 1];
		labels = new String[total];
		values = new String[total];
		// splitPair returns keys in the first half and values in the second, so each half has
		// length/2 entries copied into the group's slice.
		System.arraycopy(parsed[0], 0, labels, 0, parsed[0].length >> 1);
		System.arraycopy(parsed[0], parsed[0].length >> 1, values, 0, parsed[0].length >> 1);
		for (int k = 1; k < parsed.length; k++) {
			System.arraycopy(parsed[k], 0, labels, cumulativeCounts[k - 1], parsed[k].length >> 1);
			System.arraycopy(parsed[k], parsed[k].length >> 1, values, cumulativeCounts[k - 1], parsed[k].length >> 1);
		}
		labelTexts = new MenuItem3[labels.length];
		valueTexts = new MenuItem3[values.length];
		for (int k = 0; k < labels.length; k++) {
			labelTexts[k] = new MenuItem3();
			labelTexts[k].wrap(labels[k], 0, 1000, '0', '0');
			// Labels are capped at 82 px. drawRows passes the scrolling flag only when a selected
			// label is wider than this.
			labelTexts[k].maxWidth = 82;
		}
		for (int k = 0; k < values.length; k++) {
			valueTexts[k] = new MenuItem3();
			valueTexts[k].wrap(values[k], 0, 1000, '0', '0');
			// Values get the width left after the 28 px margins and the 92 px label column.
			valueTexts[k].maxWidth = GameCanvas3.width - 28 - 92;
		}
	}

	private void updateRows() {
		int index = selectedTab + tabOffset;
		// The tab string is split again from rowData on every change rather than cached.
		String row = TextUtil.split(rowData, "\u001e")[index];
		if (title == null) {
			contentY = 2 + lineHeight;
		} else {
			contentY = 2 + lineHeight + nameBackEnd.getHeight();
		}
		currentRow = TextUtil.split(row, "+");
		for (int k = 0; k < currentRow.length; k++) {
			contentY += measureItem(currentRow[k]);
		}
		selectedRow = 0;
		// The scrollable range always comes from the tab's last item, so that item must be a group
		// key; otherwise rowEnd indexes cumulativeCounts[-1].
		firstRow = rowStart(currentRow[currentRow.length - 1]);
		lastRow = rowEnd(currentRow[currentRow.length - 1]);
		scrollTop = firstRow;
		int fit = (listHeight - contentY) / rowHeight;
		// Shows as many rows as fit below contentY, but no more than the group has. For example, 8
		// fitting slots and rows 3..4 give 2.
		visibleRows = fit > lastRow - firstRow + 1 ? lastRow - firstRow + 1 : fit;
		frameCount = 0;
		cardView = null;
	}

	/**
	 * Height an item takes: 90 px for a 'B' card group, one line per pair for 'G' or 'O' groups,
	 * and 0 for unknown keys or other letters ('M' included, since its rows are laid out from
	 * contentY instead).
	 */
	private int measureItem(String s) {
		int start;
		if ((start = rowStart(s)) == -1) {
			return 0;
		}
		char c;
		switch (c = s.charAt(0)) {
			default:
				return 0;
			case 66:
				return 90;
			case 71:
			case 79:
				return ((rowEnd(s) - start) + 1) * lineHeight;
		}
	}

	private void drawItem(Graphics graphics, String item, int y) {
		int start;
		if ((start = rowStart(item)) == -1) {
			return;
		}
		// The result is discarded; only the start index is used below.
		rowEnd(item);
		char c;
		switch (c = item.charAt(0)) {
			case 66:
				drawCard(graphics, y, start);
				return;
			case 77:
				drawRows(graphics);
				return;
		}
	}

	/**
	 * The card group's values are used by position. [index] is a comma list of ints whose first
	 * number picks the sprite, [index+1] is the level text, and [index+2..index+4] are three
	 * "current/max" bars.
	 */
	private void drawCard(Graphics graphics, int y, int index) {
		graphics.setColor(0xffffff);
		graphics.drawRect(2, y, 88, 90);
		graphics.drawImage(levelBackImage, 4, y + 90, 36);
		// Anchor 32|8 is BOTTOM|RIGHT, so the level text ends at x=84 on the card's bottom edge,
		// drawn with a 1 px white outline.
		drawOutlinedText(graphics, values[index + 1], 36 + 48, y + 90, 0xffffff, 0xff2f2f, 32 | 8);
		if (cardView == null) {
			String text;
			String[] parts = TextUtil.split(text = values[index], ",");
			cardValues = new int[parts.length];
			for (int part = 0; part < cardValues.length; part++) {
				// Empty fields between commas are left at 0 instead of being parsed.
				if (parts[part].length() > 0) {
					cardValues[part] = Integer.parseInt(parts[part]);
				}
			}
			cardView = IconFactory.getSprite(cardValues[0]);
		} else {
			// Animated at half the global tick rate.
			cardView.draw(graphics, cardValues, 46, y + 90 - 28, 1, GameCanvas3.tick >> 1);
		}
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		drawTabs(graphics, 84 + 10 * 1, y);
		cardY = y;
		int rowY = y + lineHeight;
		for (int slot = 0; slot < 3; slot++) {
			// Bars start 25 px below the first text line and are stacked 11 px apart; slot selects
			// the icon and the bar colour.
			drawValueBar(graphics, values[index + 2 + slot], 84 + 10 * 1, rowY + 25, slot);
			rowY += 11;
		}
	}

	private void drawRows(Graphics graphics) {
		int y = contentY + 3;
		int width = GameCanvas3.width - 92 - 20;
		for (int row = 0; row < visibleRows; row++, y += rowHeight) {
			graphics.setColor(0x00040404);
			// Each row is three nested round rects, each 1 px inset. Only the middle one changes
			// colour to mark the selected row.
			graphics.drawRoundRect(84 + 10 * 1, y, width, rowHeight - 1, 7 * 2, 7 * 2);
			if (row != selectedRow) {
				graphics.setColor(0x00808080);
			} else {
				graphics.setColor(0x00f6f6f6);
			}
			graphics.drawRoundRect(84 + 10 * 1 + 1, y + 1, width - 2, rowHeight - 2 - 1, 14 - 2, 14 - 2);
			graphics.setColor(0x00040404);
			graphics.drawRoundRect(84 + 10 * 1 + 2, y + 2, width - 4, rowHeight - 4 - 1, 14 - 4, 14 - 4);
		}
		int labelY = contentY + 6;
		for (int slot = 0; slot < visibleRows; slot++) {
			if (slot != selectedRow) {
				graphics.setColor(0x00a19dab);
			} else {
				graphics.setColor(0xffffff);
			}
			// Labels and values are read at scrollTop + slot, so the window's slot 0 shows flat
			// row scrollTop.
			labelTexts[scrollTop + slot].draw(graphics, 32 | 16, 5, labelY - 3, slot == selectedRow && labelTexts[scrollTop + slot].width > 82);
			int valueWidth = valueTexts[scrollTop + slot].width;
			// right-align the value, but never left of x = 99
			int valueX = GameCanvas3.width - 10 * 2 - valueWidth > 99 ? GameCanvas3.width - 10 * 2 - valueWidth : 99;
			valueTexts[scrollTop + slot].draw(graphics, 32 | 16, valueX, labelY - 3, slot == selectedRow && valueWidth > valueTexts[scrollTop + slot].maxWidth);
			labelY += rowHeight;
		}
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		// The progress bar appears only when the group has more rows than the window shows. Its
		// position is the selected row's offset from firstRow.
		if (firstRow + visibleRows < lastRow + 1) {
			GameCanvas3.drawProgressBar(graphics, GameCanvas3.width - 11, contentY, labelY - contentY, (lastRow - firstRow) + 1, scrollTop + selectedRow - firstRow);
		}
		frameCount++;
	}

	private void drawFrame(Graphics graphics) {
		graphics.setColor(0x009abdc6);
		graphics.drawRect(1, nameBackEnd.getHeight() + 1, GameCanvas3.width - 2, listHeight - nameBackEnd.getHeight() - 1);
	}

	private int drawTabs(Graphics graphics, int x, int y) {
		int tabX = x;
		for (int tab = 0; tab < visibleTabs; tab++) {
			if (tab != selectedTab) {
				drawPanel(graphics, cornerImage, 0x00403f3d, borderColors, tabX, y + 1, tabWidth, lineHeight + 3);
				graphics.setColor(0x00919499);
				// Unselected tabs use this screen's own corner image and border colours, are 1 px
				// shorter, and have their text 1 px higher than the selected tab.
				graphics.drawString(tabNames[tabOffset + tab], tabX + 6, y + 6, 16 | 4);
			} else {
				drawPanel(graphics, GameCanvas3.cornerImage, 0, GameCanvas3.buttonColors, tabX, y + 1, tabWidth, lineHeight + 4);
				graphics.setColor(0xffffff);
				graphics.drawString(tabNames[tabOffset + tab], tabX + 6, y + 7, 16 | 4);
			}
			tabX += tabWidth + 1;
		}
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		// Offsets of 0..3 px, driven by the tick, make the scroll arrows nudge outward.
		int arrowOffset = GameCanvas3.tick & 0x3;
		if (tabOffset > 0) {
			graphics.drawImage(GameCanvas3.cardImage, x - arrowOffset, y + 10, 8 | 16);
		}
		if (tabOffset + visibleTabs < tabNames.length) {
			// Transform 2 mirrors the left arrow image so it points right. It is placed just after
			// the last drawn tab, and only when more tabs follow.
			graphics.drawRegion(GameCanvas3.cardImage, 0, 0, GameCanvas3.cardImage.getWidth(), GameCanvas3.cardImage.getHeight(), 2, tabX + arrowOffset, y + 10, 4 | 16);
		}
		graphics.setColor(0x00293542);
		graphics.drawLine(x, y + 1 + lineHeight + 4, tabX, y + 1 + lineHeight + 4);
		// Returns the strip height; drawCard ignores it.
		return lineHeight + 3;
	}

	/**
	 * Start flat index of the group whose key equals s: 0 for the first group, the previous
	 * group's running total otherwise, or -1 when no key matches.
	 */
	private int rowStart(String s) {
		int switchVal;
		switch (switchVal = findKey(s)) {
			default:
				return cumulativeCounts[switchVal - 1];
			case -1:
				return -1;
			case 0:
				return 0;
		}
	}

	/**
	 * Inclusive end index of the group; with counts {3, 5}, the second group ends at 4.
	 */
	private int rowEnd(String s) {
		int index = findKey(s);
		return cumulativeCounts[index] - 1;
	}

	private int findKey(String s) {
		for (int k = 0; k < keys.length; k++) {
			if (keys[k].equals(s)) {
				return k;
			}
		}
		return -1;
	}

	// returns the keys in the first half and the values in the second half
	private static String[] splitPair(String s, String sep, String pairSep) {
		String[] parts;
		int length = (parts = TextUtil.split(s, sep)).length;
		int pairLength = pairSep.length();
		String[] result = new String[length << 1];
		for (int k = 0; k < length; k++) {
			int idx;
			switch (idx = parts[k].indexOf(pairSep)) {
				default:
					result[k] = parts[k].substring(0, idx);
					result[length + k] = parts[k].substring(idx + pairLength);
					break;
				case -1:
					result[length + k] = parts[k];
					break;
			}
		}
		return result;
	}

	/**
	 * Always returns null. The left soft button calls lookup(-6), the next-tab action, and the
	 * right one calls lookup(-7), which closes the screen.
	 */
	public final int[] transform(int[] touch) {
		if (touch != null) {
			if (GameCanvas3.handlePadTouch(this)) {
				return null;
			}
			if (GameCanvas3.isInLeftButton(touch)) {
				lookup(-6);
			} else if (GameCanvas3.isInRightButton(touch)) {
				lookup(-7);
			} else if (GameCanvas3.isInside(touch, 84, cardY, (tabWidth + 1) * visibleTabs + 20, lineHeight + 4)) {
				if (touch[0] < 84 + 10 * 1) {
					if (tabOffset > 0) {
						// Sends key codes 52 and 54 (the '4' and '6' keys) through lookup, so
						// touch uses the same key mapping as the keypad.
						lookup(52);
					}
				} else if (touch[0] >= 84 + 10 * 1 + (tabWidth + 1) * visibleTabs) {
					if (tabOffset + visibleTabs < tabNames.length) {
						lookup(54);
					}
				} else {
					// Picks the slot under the touch; with tabWidth 40, x=140 gives (140-94)/41 =
					// 1. The offset is kept and only the selected slot changes.
					selectedTab = (touch[0] - 84 - 10 * 1) / (tabWidth + 1);
					updateRows();
				}
			}
		}
		return null;
	}

	private void drawValueBar(Graphics graphics, String value, int x, int y, int index) {
		// Values containing "N" draw nothing, not even the icon.
		if (value.indexOf("N") != -1) {
			return;
		}
		int slash = value.indexOf("/");
		int current = Integer.parseInt(value.substring(0, slash));
		int max = Integer.parseInt(value.substring(slash + 1));
		if (current < 0) {
			current = 0;
		}
		drawIcon(graphics, x, y, index);
		y += 2;
		graphics.setColor(0xffffff);
		graphics.drawRect(x + 2 + 13, y, 42, 4);
		graphics.setColor(barColors[index]);
		if (max == 0) {
			graphics.fillRect(x + 3 + 13, y + 1, 41, 3);
		} else {
			// Scales current to a 40 px fill plus 1; for example, 30/60 gives 21 px. A max of 0
			// fills the whole 41 px bar.
			graphics.fillRect(x + 3 + 13, y + 1, (current * 40 / max) + 1, 3);
		}
		if (index == 2 && max != 0) {
			// The third bar, when it has a max, shows only its current number; the others show the
			// full "current/max" text.
			drawNumber(graphics, x + 10 + 13 + 40, y, value.substring(0, slash), 0);
		} else {
			drawNumber(graphics, x + 10 + 13 + 40, y, value, 0);
		}
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
	}

	private void drawIcon(Graphics graphics, int x, int y, int iconIndex) {
		graphics.setClip(x, y, 13, 10);
		// The icon strip holds 13 px cells; the clip window shows cell iconIndex by shifting the
		// image left 13*iconIndex px.
		graphics.drawImage(cardImage, x - iconIndex * 13, y, 0);
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
	}

	// draws text with the 7x9 digit strip, one glyph per character
	private void drawNumber(Graphics graphics, int x, int y, String text, int row) {
		for (int pos = 0; pos < text.length(); pos++) {
			char ch = text.charAt(pos);
			graphics.setClip(x, y, 7, 9);
			if (ch >= '0' && ch <= '9') {
				// Digit d sits at column d of the strip, and row picks which 9 px band of the
				// strip is used.
				graphics.drawImage(digitImage, x - 7 * (ch - 48), y - 9 * row, 20);
			} else if (ch == '-') {
				// '-' uses column 10. Both '+' and ':' use column 11.
				graphics.drawImage(digitImage, x - 70, y - 9 * row, 20);
			} else if (ch == '+') {
				graphics.drawImage(digitImage, x - 77, y - 9 * row, 20);
			} else if (ch == ':') {
				graphics.drawImage(digitImage, x - 77, y - 9 * row, 20);
			} else if (ch == '/') {
				// '/' is not taken from the strip; it is a black diagonal line across the cell.
				// Other characters leave a blank 7 px gap.
				graphics.setColor(0);
				graphics.drawLine(x, y + 9, x + 7, y);
			}
			x += 7;
		}
	}

	private int drawTitle(Graphics graphics, int y) {
		int w1 = nameBackEnd.getWidth();
		int w2 = nameBackTile.getWidth();
		int h = nameBackEnd.getHeight();
		graphics.setClip(0, y, GameCanvas3.width, h);
		// Fits whole middle tiles between two end caps and centres the result. For example, width
		// 240, caps 20 and tiles 16 give 12 tiles and a start x of 4.
		int tiles = (GameCanvas3.width - 2 * w1) / w2;
		int start = (GameCanvas3.width - 2 * w1 - tiles * w2) / 2;
		graphics.drawImage(nameBackEnd, start, y, 0);
		int x = start + w1;
		for (int tile = 0; tile < tiles; tile++) {
			graphics.drawImage(nameBackTile, x, y, 0);
			x += w2;
		}
		// The right end cap is the left one mirrored (transform 2).
		graphics.drawRegion(nameBackEnd, 0, 0, nameBackEnd.getWidth(), h, 2, x, y, 0);
		graphics.setColor(0xffffff);
		// The text's vertical position ignores y and centres within the first name-bar height,
		// which matches the only caller, passing y=0.
		graphics.drawString(title, GameCanvas3.width / 2, (nameBackEnd.getHeight() - GameCanvas3.fontHeight) / 2, 16 | 1);
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		// Returns the bar height plus 2 px, which draw adds to its running y.
		return nameBackEnd.getHeight() + 2;
	}

	private static void drawPanel(Graphics g, Image cornerImg, int fillColor, int[] borders, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(fillColor);
		g.fillRect(x, y, w, h);
		for (int k = 0; k < borders.length; k++) {
			g.setColor(borders[k]);
			// Each border colour draws one rect, inset by its index, so four colours give a 4 px
			// bevel.
			g.drawRect(x + k, y + k, w - 2 * k - 1, h);
		}
		g.drawImage(cornerImg, x, y, 0);
		// The top-right corner is the same image mirrored, anchored RIGHT|TOP at the panel's right
		// edge.
		g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 2, x + w, y, 8 | 16);
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
		g.setColor(outlineColor);
		// Nine draws at every offset within 1 px, centre included, form the outline; the fill
		// colour is drawn on top last.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				g.drawString(text, x + dx, y + dy, anchor);
			}
		}
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Runs the same steps as the static initializer again, so lineHeight and rowHeight are
	 * recomputed from the current font height and the colour arrays are rebuilt.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("hz");
		lineHeight = GameCanvas3.fontHeight + 3;
		rowHeight = lineHeight;
		barColors = new int[]{0x00ff0000, 0x002fb1ee, 0x00ffbf23};
		borderColors = new int[]{0x00bacfd2, 0x00555f6a, 0x00a9b1b2, 0x00555f6a};
	}

	public static void staticSuperCleaningRoutine() {
	}
}
