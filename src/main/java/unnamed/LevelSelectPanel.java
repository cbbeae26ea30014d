/*
 * Shows a tabbed detail screen built from one packed descriptor string. The constructor splits
 * that string into three parts: a header of directives, a table of labelled sections, and one
 * entry per tab, where each entry names the sections to show. recalcWindow resolves the selected
 * tab into its sections, its total height and its list window. draw then lays those sections out
 * from the top, using drawCard for 'B' keys and drawItems for 'M' keys. getSize turns key actions
 * into tab and list-cursor moves, and transform maps touches onto the same key handling or
 * straight onto a tab. Every tab change goes through recalcWindow, which resets the list cursor
 * and drops the chart so the next card draw reloads it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelSelectPanel implements Renderer4 {
    /**
     * Bottom of the list area in pixels, 30 less than the forced screen height. It bounds both the
     * rows drawItems can fit and the outer frame.
     */
    private int listHeight;
    /**
     * Height of one list row, equal to rowHeight and set from the font height in the static
     * initializer.
     */
    public static int itemHeight;

    /**
     * Tab captions, one per entry of rawData, each taken from the text before that entry's first
     * '+'.
     */
    private final String[] itemNames;
    private final String rawData;
    private String title;
    /**
     * Softkey labels parsed from the header's (c:...) directive; draw passes elements 1 and 3.
     */
    public String[] tipInfo;

    public javax.microedition.lcdui.Image backgroundImage;
    /**
     * Section keys in input order, parallel to cumulativeCounts.
     */
    private String[] keys;
    /**
     * Running totals of pairs per section, so section i occupies flattened indexes
     * cumulativeCounts[i-1] through cumulativeCounts[i]-1 of leftTexts and rightTexts.
     */
    private int[] cumulativeCounts;
    private String[] leftTexts;
    private String[] rightTexts;
    /**
     * Prebuilt labels, one per left or right text, at the same indexes as the text arrays.
     */
    private ListItem9[] leftLabels;
    private ListItem9[] rightLabels;
    /**
     * Number of tab slots that fit across the screen, capped at the number of tabs. Slot k shows
     * item pageOffset + k, so the chosen entry is pageOffset + selectedIndex.
     */
    private int visibleCount;
    private int pageOffset;
    private int selectedIndex;
    /**
     * Tab width in pixels; tabs are spaced itemWidth + 1 apart starting at x = 94.
     */
    private int itemWidth;

    private String[] currentRow;
    private static int rowHeight;

    public static int[] colors;

    /**
     * List window state in flattened indexes. Rows minIndex..maxIndex belong to the list section,
     * firstVisible is the top shown row, cursor is the highlighted row relative to it, and
     * visibleRows is how many rows fit.
     */
    private int firstVisible;
    private int cursor;
    private int visibleRows;
    private int minIndex;
    private int maxIndex;
    /**
     * Pixels above the list: the title cap if any, one row height, 2 pixels and the measured
     * heights of all parts of the current entry. drawItems starts 3 pixels below this.
     */
    private int contentHeight;
    /**
     * Looked up lazily by drawCard from the first parsed value. Null means the values are reparsed
     * on the next card draw.
     */
    private SpriteAnimation2 chartPainter;
    private int[] values;

    public javax.microedition.lcdui.Image cardImage;
    public javax.microedition.lcdui.Image headerCapImage;
    public javax.microedition.lcdui.Image headerTileImage;
    public javax.microedition.lcdui.Image cornerImage;
    public static int[] shadowColors;
    public javax.microedition.lcdui.Image levelBackImage;
    public javax.microedition.lcdui.Image digitImage;
    /**
     * Top of the tab strip as last drawn, used by transform to hit-test tab touches.
     */
    public int cardY;
    /**
     * Reset to 0 on every cursor move or tab change, and incremented once per drawItems call.
     */
    public int animTick;

    static {
        multime.MultiME.classLoaded("pf");

        // Each text row is the font height plus 3 pixels, and list rows use the same height.
        rowHeight = MainCanvas4.fontHeight + 3;
        itemHeight = rowHeight;
        int[] frameColors = new int[]{263172, 8421504, 263172};
        colors = new int[]{16711680, 3125742, 16760611};
        shadowColors = new int[]{12242898, 5594986, 11121074, 5594986};
    }

    public LevelSelectPanel(String s) {
        // Forces the screen height used for layout and clipping before anything derives from it,
        // which makes listHeight 229.
        MainCanvas4.screenHeight = 259;
        listHeight = MainCanvas4.screenHeight - 30;
        // Images are loaded first because recalcWindow, called below, reads the header cap height.
        headerCapImage = MainCanvas4.loadImage("nameback1");
        headerTileImage = MainCanvas4.loadImage("nameback2");
        levelBackImage = MainCanvas4.loadImage("levelback");
        cardImage = MainCanvas4.loadImage("card");
        digitImage = MainCanvas4.loadImage("num2");
        cornerImage = MainCanvas4.loadImage("corner2");
        // Only the first '{' and the first '}' are used, so the rows part cannot contain a '}'.
        int openBrace = s.indexOf("{");
        int closeBrace = s.indexOf("}");
        this.parseHeader(s.substring(0, openBrace));
        this.parseRows(s.substring(openBrace + 1, closeBrace));
        this.rawData = s.substring(closeBrace + 1);
        String[] entries = TextUtil3.split(this.rawData, "\u001e");
        this.itemNames = new String[entries.length];

        int index;
        for (index = 0; index < this.itemNames.length; ++index) {
            // Each entry must contain a '+'; otherwise indexOf gives -1 and substring throws.
            this.itemNames[index] = entries[index].substring(0, entries[index].indexOf("+"));
        }

        this.pageOffset = 0;
        this.selectedIndex = 0;
        // Runs before itemWidth and visibleCount are set, which is fine because recalcWindow reads
        // neither.
        this.recalcWindow();
        this.itemWidth = MainCanvas4.textWidth + 12;
        // Tabs share the width right of x = 94. For example, a 240-pixel screen with textWidth 40
        // gives itemWidth 52 and (240 - 94) / 53 = 2 slots.
        this.visibleCount = (MainCanvas4.screenWidth - 94) / (this.itemWidth + 1);
        this.visibleCount = this.visibleCount > this.itemNames.length ? this.itemNames.length : this.visibleCount;
    }

    public final int getSize(int keyCode) {
        // -7 pops this panel from the menu stack, -6 and 5 select the next tab, 2 selects the
        // previous tab, and 1 and 6 move the list cursor up and down. Other actions are ignored,
        // and 0 is always returned.
        switch (MainCanvas4.toGameAction(keyCode)) {
            case -7:
                MainCanvas4.controller.menuStack.removeElement(this);
                break;
            case -6:
            case 5:
                // Moves the highlight within the visible slots first, then scrolls the strip, and
                // wraps to the first tab past the end. With 5 tabs and 3 slots, slot 2 at offset 2
                // already shows the last tab because 2 + 3 is not below 5, so the next press
                // resets both values to 0.
                if (this.selectedIndex < this.visibleCount - 1) {
                    ++this.selectedIndex;
                } else if (this.pageOffset + this.visibleCount < this.itemNames.length) {
                    ++this.pageOffset;
                } else {
                    this.pageOffset = 0;
                    this.selectedIndex = 0;
                }

                // A tab change reloads the section layout and resets the list cursor.
                this.recalcWindow();
                break;
            case 1:
                // Moves the highlight up within the window; at the top, scrolls the window until
                // firstVisible reaches minIndex.
                if (this.cursor > 0) {
                    --this.cursor;
                } else if (this.firstVisible > this.minIndex) {
                    --this.firstVisible;
                }

                this.animTick = 0;
                break;
            case 2:
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else if (this.pageOffset > 0) {
                    --this.pageOffset;
                } else {
                    // Wrapping backwards shows the last full page with the highlight on its last
                    // slot.
                    this.selectedIndex = this.visibleCount - 1;
                    this.pageOffset = this.itemNames.length - this.visibleCount;
                }

                this.recalcWindow();
                break;
            case 6:
                // Mirror of the upward move: the window scrolls only while its last row,
                // firstVisible + visibleRows - 1, is before maxIndex.
                if (this.cursor < this.visibleRows - 1) {
                    ++this.cursor;
                } else if (this.firstVisible + this.visibleRows - 1 < this.maxIndex) {
                    ++this.firstVisible;
                }

                this.animTick = 0;
        }

        return 0;
    }

    public final void draw(Graphics graphics) {
        // Starts from a full clip because the helpers leave smaller clips behind.
        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
        }

        MainCanvas4.instance.drawTiled(graphics, "touc", 0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        int y = 0;
        if (this.title != null) {
            // drawHeader returns the cap height plus 2.
            y = y + this.drawHeader(graphics, 0);
        }

        y += 5;

        int rowIndex;
        // Parts are stacked in entry order, each advancing y by its measured height. Parts that
        // match no section key add nothing.
        for (rowIndex = 0; rowIndex < this.currentRow.length; ++rowIndex) {
            this.drawRow(graphics, this.currentRow[rowIndex], y);
            y += this.measureRow(this.currentRow[rowIndex]);
        }

        this.drawFrame(graphics);
        if (this.tipInfo != null) {
            MainCanvas4.instance.drawSoftkeys(graphics, this.tipInfo[1], this.tipInfo[3], false);
        }
    }

    public final byte selectIndex(Vector vector) {
        return 0;
    }

    private void parseHeader(String header) {
        // Scanning starts 5 characters after the first '<', and each step jumps past the next ')'.
        // The loop ends at the '>', or when no ')' is left, because indexOf then gives -1 and pos
        // becomes 0.
        int pos = header.indexOf("<") + 5;

        for (int end = header.indexOf(">"); pos > 0 && pos < end; pos = header.indexOf(')', pos) + 1) {
            if (header.startsWith("(c:", pos)) {
                String tip = header.substring(pos + 3, header.indexOf(')', pos));
                int separator;
                // With a '|', the tip is split into two parts for Controller.parseSection. If the
                // character after the first '|' is not '[', the split moves on to the next '|'.
                if ((separator = tip.indexOf("|")) > 0) {
                    if (separator < tip.length() - 1 && tip.charAt(separator + 1) != '[') {
                        separator = tip.indexOf(124, separator + 1);
                    }

                    this.tipInfo = Controller.parseSection(tip.substring(0, separator), tip.substring(separator + 1));
                } else {
                    this.tipInfo = Controller.parseSection(tip, "");
                }
            } else if (header.startsWith("(x:", pos)) {
                header.substring(pos + 3, header.indexOf(')', pos));
            } else if (header.startsWith("(title:", pos)) {
                this.title = header.substring(pos + "(title:".length(), header.indexOf(')', pos));
            }
        }

    }

    private void parseRows(String data) {
        String[] sections = TextUtil3.split(data, "\u001c");
        this.cumulativeCounts = new int[sections.length];
        this.keys = new String[sections.length];
        String[][] pairs = new String[sections.length][];
        int total = 0;

        int section;
        int index;
        for (section = 0; section < pairs.length; ++section) {
            String entry = sections[section];
            index = entry.indexOf("\u001d");
            this.keys[section] = entry.substring(0, index);
            pairs[section] = splitPair(entry.substring(index + 1), "\u001d", ":");
            total += pairs[section].length / 2;
            this.cumulativeCounts[section] = total;
        }

        section = this.cumulativeCounts[this.cumulativeCounts.length - 1];
        this.leftTexts = new String[section];
        this.rightTexts = new String[section];
        // splitPair puts the lefts in the first half and the rights in the second, so each half is
        // copied to its section's running offset.
        System.arraycopy(pairs[0], 0, this.leftTexts, 0, pairs[0].length >> 1);
        System.arraycopy(pairs[0], pairs[0].length >> 1, this.rightTexts, 0, pairs[0].length >> 1);

        for (index = 1; index < pairs.length; ++index) {
            System.arraycopy(pairs[index], 0, this.leftTexts, this.cumulativeCounts[index - 1], pairs[index].length >> 1);
            System.arraycopy(pairs[index], pairs[index].length >> 1, this.rightTexts, this.cumulativeCounts[index - 1], pairs[index].length >> 1);
        }

        this.leftLabels = new ListItem9[this.leftTexts.length];
        this.rightLabels = new ListItem9[this.rightTexts.length];

        for (index = 0; index < this.leftLabels.length; ++index) {
            this.leftLabels[index] = new ListItem9();
            this.leftLabels[index].setText(this.leftTexts[index], 0, 1000, '0', '0');
            // Left labels are limited to 82 pixels. Right labels get the width that remains after
            // 92 pixels on the left and 28 on the right.
            this.leftLabels[index].maxWidth = 82;
        }

        for (index = 0; index < this.rightLabels.length; ++index) {
            this.rightLabels[index] = new ListItem9();
            this.rightLabels[index].setText(this.rightTexts[index], 0, 1000, '0', '0');
            this.rightLabels[index].maxWidth = MainCanvas4.screenWidth - 28 - 92;
        }

    }

    /**
     * Rebuilds the layout for entry pageOffset + selectedIndex and sets the list window from its
     * last part. If (229 - contentHeight) / itemHeight is 5 but the section has 12 rows,
     * visibleRows is 5; if the section has only 3 rows, visibleRows is 3.
     */
    private void recalcWindow() {
        int entryIndex = this.selectedIndex + this.pageOffset;
        String row = TextUtil3.split(this.rawData, "\u001e")[entryIndex];
        if (this.title == null) {
            this.contentHeight = 2 + rowHeight;
        } else {
            this.contentHeight = 2 + rowHeight + this.headerCapImage.getHeight();
        }

        this.currentRow = TextUtil3.split(row, "+");

        int index;
        for (index = 0; index < this.currentRow.length; ++index) {
            this.contentHeight += this.measureRow(this.currentRow[index]);
        }

        // The last part must name a key in keys, because endIndexOf indexes cumulativeCounts with
        // the lookup result.
        row = this.currentRow[this.currentRow.length - 1];
        this.cursor = 0;
        this.minIndex = this.startIndexOf(row);
        this.maxIndex = this.endIndexOf(row);
        this.firstVisible = this.minIndex;
        index = (this.listHeight - this.contentHeight) / itemHeight;
        this.visibleRows = index > this.maxIndex - this.minIndex + 1 ? this.maxIndex - this.minIndex + 1 : index;
        this.animTick = 0;
        // Dropping the chart makes the next drawCard reparse the values for the new entry.
        this.chartPainter = null;
    }

    /**
     * Height of a section: 90 pixels for a 'B' card, one row height per pair for 'G' or 'O', and 0
     * for other keys and for keys not found.
     */
    private int measureRow(String key) {
        int start;
        if ((start = this.startIndexOf(key)) == -1) {
            return 0;
        } else {
            switch (key.charAt(0)) {
                case 'B':
                    return 90;
                case 'G':
                case 'O':
                    int end = this.endIndexOf(key);
                    return (end - start + 1) * rowHeight;
                default:
                    return 0;
            }
        }
    }

    /**
     * Only 'B' and 'M' sections are drawn here. An 'M' section is placed by contentHeight rather
     * than by y.
     */
    private void drawRow(Graphics graphics, String key, int y) {
        int start;
        if ((start = this.startIndexOf(key)) == -1) {
            return;
        }

        this.endIndexOf(key);
        switch (key.charAt(0)) {
            case 'B':
                this.drawCard(graphics, y, start);
                return;
            case 'M':
                this.drawItems(graphics);
            default:
        }
    }

    /**
     * Draws a 'B' section starting at flattened index. rightTexts[index] holds comma-separated
     * chart numbers, index + 1 the caption, and index + 2 to index + 4 the three bars, so the
     * section needs at least five pairs.
     */
    private void drawCard(Graphics graphics, int y, int index) {
        graphics.setColor(16777215);
        graphics.drawRect(2, y, 88, 90);
        // Anchor 36 is BOTTOM | LEFT and 40 below is BOTTOM | RIGHT, so both sit on the card's
        // bottom edge.
        graphics.drawImage(this.levelBackImage, 4, y + 90, 36);
        drawOutlinedText(graphics, this.rightTexts[index + 1], 84, y + 90, 16777215, 16723759, 40);
        String valueText;
        String[] parts;
        // The first draw after recalcWindow only parses the values and looks up the painter, so
        // the chart appears from the next frame on. Empty parts stay 0.
        if (this.chartPainter == null) {
            parts = TextUtil3.split(valueText = this.rightTexts[index], ",");
            this.values = new int[parts.length];

            for (int i = 0; i < this.values.length; ++i) {
                if (parts[i].length() > 0) {
                    this.values[i] = Integer.parseInt(parts[i]);
                }
            }

            this.chartPainter = Actor5.findSprite(this.values[0]);
        } else {
            // The frame argument advances once every two frameCounter ticks.
            this.chartPainter.draw(graphics, this.values, 46, y + 90 - 28, 1, MainCanvas4.frameCounter >> 1);
        }

        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        drawTabs(graphics, 94, y);
        // Recorded so transform can hit-test the tab strip drawn at this y.
        this.cardY = y;
        int barY = y + rowHeight;

        // Bars start 25 pixels below the first text row and are 11 pixels apart; bar selects the
        // icon cell and the colour.
        for (int bar = 0; bar < 3; ++bar) {
            this.drawValueBar(graphics, this.rightTexts[index + 2 + bar], 94, barY + 25, bar);
            barY += 11;
        }

    }

    /**
     * Draws all row frames from contentHeight + 3 first, then the labels from 3 pixels lower, so
     * the labels are painted over the frames.
     */
    private void drawItems(Graphics graphics) {
        int y = this.contentHeight + 3;
        int boxWidth = MainCanvas4.screenWidth - 92 - 20;

        int row;
        for (row = 0; row < this.visibleRows; ++row) {
            graphics.setColor(263172);
            graphics.drawRoundRect(94, y, boxWidth, itemHeight - 1, 14, 14);
            // Only the middle of the three nested outlines changes colour for the cursor row.
            if (row != this.cursor) {
                graphics.setColor(8421504);
            } else {
                graphics.setColor(16185078);
            }

            graphics.drawRoundRect(95, y + 1, boxWidth - 2, itemHeight - 2 - 1, 12, 12);
            graphics.setColor(263172);
            graphics.drawRoundRect(96, y + 2, boxWidth - 4, itemHeight - 4 - 1, 10, 10);
            y += itemHeight;
        }

        y = this.contentHeight + 3 + 3;

        for (row = 0; row < this.visibleRows; ++row) {
            if (row != this.cursor) {
                graphics.setColor(10591659);
            } else {
                graphics.setColor(16777215);
            }

            // The last argument is true only for the cursor row when its text is wider than its
            // limit.
            this.leftLabels[this.firstVisible + row].draw(graphics, 48, 5, y - 3,
                    row == this.cursor && this.leftLabels[this.firstVisible + row].width > 82);
            // On a 240-pixel screen, a 50-pixel value starts at 170, while a 150-pixel value would
            // start at 70 and is held at 99.
            int textWidth = this.rightLabels[this.firstVisible + row].width;
            // Right-align the value, but never left of x = 99
            int textX = MainCanvas4.screenWidth - 20 - textWidth > 99 ? MainCanvas4.screenWidth - 20 - textWidth : 99;

            this.rightLabels[this.firstVisible + row].draw(graphics, 48, textX, y - 3,
                    row == this.cursor && textWidth > this.rightLabels[this.firstVisible + row].maxWidth);
            y += itemHeight;
        }

        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        // The scroll bar appears only when the section has more rows than fit. Its position is the
        // cursor's index within the section.
        if (this.minIndex + this.visibleRows < this.maxIndex + 1) {
            MainCanvas4.drawScrollBar(graphics, MainCanvas4.screenWidth - 11, this.contentHeight, y - this.contentHeight,
                    this.maxIndex - this.minIndex + 1, this.firstVisible + this.cursor - this.minIndex);
        }

        ++this.animTick;
    }

    /**
     * Outline from just under the header cap down to listHeight.
     */
    private void drawFrame(Graphics graphics) {
        graphics.setColor(10141126);
        graphics.drawRect(1, this.headerCapImage.getHeight() + 1, MainCanvas4.screenWidth - 2,
                this.listHeight - this.headerCapImage.getHeight() - 1);
    }

    /**
     * Draws visibleCount tabs from pageOffset, then page arrows and an underline. The selected tab
     * is one pixel taller, has lower text, and uses the canvas-wide corner image and button
     * colours. drawCard ignores the returned height.
     */
    private int drawTabs(Graphics graphics, int x, int y) {
        int tabX = x;

        int tab;
        for (tab = 0; tab < this.visibleCount; ++tab) {
            if (tab != this.selectedIndex) {
                // drawCardFrame leaves the clip on the tab, so the caption is clipped to it.
                drawCardFrame(graphics, this.cornerImage, 4210493, shadowColors, tabX, y + 1, this.itemWidth, rowHeight + 3);

                graphics.setColor(9540761);
                graphics.drawString(this.itemNames[this.pageOffset + tab], tabX + 6, y + 6, 20);
            } else {
                drawCardFrame(graphics, MainCanvas4.cornerImage, 0, MainCanvas4.buttonColors, tabX, y + 1, this.itemWidth, rowHeight + 4);

                graphics.setColor(16777215);
                graphics.drawString(this.itemNames[this.pageOffset + tab], tabX + 6, y + 7, 20);
            }

            tabX += this.itemWidth + 1;
        }

        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);

        // Small horizontal bounce for the scroll arrows
        tab = MainCanvas4.frameCounter & 3;

        // The left arrow, anchored TOP | RIGHT, appears only when earlier tabs are scrolled off;
        // the mirrored right arrow appears only when later tabs remain.
        if (this.pageOffset > 0) {
            graphics.drawImage(MainCanvas4.cardImages, x - tab, y + 10, 24);
        }

        if (this.pageOffset + this.visibleCount < this.itemNames.length) {
            graphics.drawRegion(MainCanvas4.cardImages, 0, 0, MainCanvas4.cardImages.getWidth(), MainCanvas4.cardImages.getHeight(), 2, tabX + tab, y + 10, 20);
        }

        graphics.setColor(2700610);
        graphics.drawLine(x, y + 1 + rowHeight + 4, tabX, y + 1 + rowHeight + 4);
        return rowHeight + 3;
    }

    /**
     * Maps a key to its first flattened index, or -1 if absent. With cumulativeCounts {3, 5, 9},
     * the third section starts at 5 and endIndexOf gives 8.
     */
    private int startIndexOf(String key) {
        int row;
        switch (row = this.findRowIndex(key)) {
            case -1:
                return -1;
            case 0:
                return 0;
            default:
                return this.cumulativeCounts[row - 1];
        }
    }

    /**
     * Requires a key present in keys.
     */
    private int endIndexOf(String key) {
        int row = this.findRowIndex(key);
        return this.cumulativeCounts[row] - 1;
    }

    /**
     * Linear search in which the first match wins for duplicate keys.
     */
    private int findRowIndex(String key) {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i].equals(key)) {
                return i;
            }
        }

        return -1;
    }

    // Returns the keys in the first half of the array and the values in the second half
    private static String[] splitPair(String text, String separator, String pairSeparator) {
        String[] parts = TextUtil3.split(text, separator);
        int count = parts.length;
        int pairSeparatorLength = pairSeparator.length();
        String[] result = new String[count << 1];

        for (int i = 0; i < count; ++i) {
            int pos;
            switch (pos = parts[i].indexOf(pairSeparator)) {
                case -1:
                    result[count + i] = parts[i];
                    break;
                default:
                    result[i] = parts[i].substring(0, pos);
                    result[count + i] = parts[i].substring(pos + pairSeparatorLength);
            }
        }

        return result;
    }

    /**
     * Returns null on every path, and does nothing further when handleKeypadTouch reports true.
     * The softkey areas replay keys -6 and -7 through getSize.
     */
    public final int[] transform(int[] touch) {
        if (touch != null) {
            if (MainCanvas4.handleKeypadTouch(this)) {
                return null;
            }

            if (MainCanvas4.isInLeftButton(touch)) {
                this.getSize(-6);
            } else if (MainCanvas4.isInRightButton(touch)) {
                this.getSize(-7);
            } else if (MainCanvas4.isInRect(touch, 84, this.cardY, (this.itemWidth + 1) * this.visibleCount + 20, rowHeight + 4)) {
                if (touch[0] < 94) {
                    if (this.pageOffset > 0) {
                        // 52 and 54 are the character codes of '4' and '6', passed as key codes
                        // for paging.
                        this.getSize(52);
                    }
                } else if (touch[0] >= 94 + (this.itemWidth + 1) * this.visibleCount) {
                    if (this.pageOffset + this.visibleCount < this.itemNames.length) {
                        this.getSize(54);
                    }
                } else {
                    // Picks the touched slot; with itemWidth 52, x = 150 gives (150 - 94) / 53 =
                    // 1.
                    this.selectedIndex = (touch[0] - 94) / (this.itemWidth + 1);
                    this.recalcWindow();
                }
            }
        }

        return null;
    }

    /**
     * text is 'current/maximum'. Any 'N' skips the bar, a negative current is drawn as 0, and a 0
     * maximum fills the whole bar. Otherwise the fill is current * 40 / maximum + 1 pixels, so
     * 30/60 gives 21.
     */
    private void drawValueBar(Graphics graphics, String text, int x, int y, int type) {
        if (text.indexOf("N") != -1) {
            return;
        }

        int slash = text.indexOf("/");
        int current = Integer.parseInt(text.substring(0, slash));
        int maximum = Integer.parseInt(text.substring(slash + 1));
        if (current < 0) {
            current = 0;
        }

        this.drawIcon(graphics, x, y, type);
        y += 2;

        graphics.setColor(16777215);
        graphics.drawRect(x + 2 + 13, y, 42, 4);
        graphics.setColor(colors[type]);
        if (maximum == 0) {
            graphics.fillRect(x + 3 + 13, y + 1, 41, 3);
        } else {
            graphics.fillRect(x + 3 + 13, y + 1, current * 40 / maximum + 1, 3);
        }

        // The third bar with a nonzero maximum shows only the current number; the others show the
        // whole text, slash included.
        if (type == 2 && maximum != 0) {
            this.drawDigits(graphics, x + 10 + 13 + 40, y, text.substring(0, slash), 0);
        } else {
            this.drawDigits(graphics, x + 10 + 13 + 40, y, text, 0);
        }

        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
    }

    /**
     * cardImage is a strip of 13-pixel icon cells; shifting it left by type * 13 inside a 13 by 10
     * clip shows cell type.
     */
    private void drawIcon(Graphics graphics, int x, int y, int type) {
        graphics.setClip(x, y, 13, 10);
        graphics.drawImage(this.cardImage, x - type * 13, y, 0);
        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
    }

    /**
     * digitImage is a strip of 7 by 9 glyphs: digits 0 to 9 in the first ten cells, '-' in cell
     * 10, and both '+' and ':' in cell 11. row picks a 9-pixel row of the strip, '/' is drawn as a
     * black diagonal, and any other character leaves a blank 7-pixel gap.
     */
    private void drawDigits(Graphics graphics, int x, int y, String text, int row) {
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            graphics.setClip(x, y, 7, 9);
            if (ch >= '0' && ch <= '9') {
                graphics.drawImage(this.digitImage, x - 7 * (ch - 48), y - 9 * row, 20);
            } else if (ch == '-') {
                graphics.drawImage(this.digitImage, x - 70, y - 9 * row, 20);
            } else if (ch == '+') {
                graphics.drawImage(this.digitImage, x - 77, y - 9 * row, 20);
            } else if (ch == ':') {
                graphics.drawImage(this.digitImage, x - 77, y - 9 * row, 20);
            } else if (ch == '/') {
                graphics.setColor(0);
                graphics.drawLine(x, y + 9, x + 7, y);
            }

            x += 7;
        }

    }

    /**
     * Centres the left cap, whole tiles and mirrored right cap. With a 240-pixel screen, 20-pixel
     * caps and 16-pixel tiles, 12 tiles fit and the 8 pixels left over put the left cap at x = 4.
     * The title is centred within a cap drawn at y = 0.
     */
    private int drawHeader(Graphics graphics, int y) {
        int capWidth = this.headerCapImage.getWidth();
        int tileWidth = this.headerTileImage.getWidth();
        int height = this.headerCapImage.getHeight();
        graphics.setClip(0, y, MainCanvas4.screenWidth, height);
        int tileCount = (MainCanvas4.screenWidth - 2 * capWidth) / tileWidth;
        int startX = 0 + ((MainCanvas4.screenWidth - 2 * capWidth - tileWidth * tileCount) / 2);
        graphics.drawImage(this.headerCapImage, startX, y, 0);
        int x = startX + capWidth;

        int i;
        for (i = 0; i < tileCount; ++i) {
            graphics.drawImage(this.headerTileImage, x, y, 0);
            x += tileWidth;
        }

        graphics.drawRegion(this.headerCapImage, 0, 0, this.headerCapImage.getWidth(), height, 2, x, y, 0);
        graphics.setColor(16777215);
        graphics.drawString(this.title, MainCanvas4.screenWidth / 2, (this.headerCapImage.getHeight() - MainCanvas4.fontHeight) / 2, 17);
        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        i = height + 2;
        return i;
    }

    /**
     * Fills the box, draws one inset outline per border colour, then draws the corner image at the
     * top left and mirrored at the top right. The clip stays on the box for the caller.
     */
    private static void drawCardFrame(Graphics graphics, javax.microedition.lcdui.Image image, int fillColor, int[] borderColors, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);

        for (int i = 0; i < borderColors.length; ++i) {
            graphics.setColor(borderColors[i]);
            graphics.drawRect(x + i, y + i, width - 2 * i - 1, height);
        }

        graphics.drawImage(image, x, y, 0);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 24);
    }

    /**
     * Draws the text at all nine one-pixel offsets in the outline colour, then once more on top in
     * the main colour.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor) {
        graphics.setColor(outlineColor);

        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Repeats the static initializer, so rowHeight and itemHeight follow the current font height
     * again.
     */
    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("pf");

        rowHeight = MainCanvas4.fontHeight + 3;
        itemHeight = rowHeight;
        int[] frameColors = new int[]{263172, 8421504, 263172};
        colors = new int[]{16711680, 3125742, 16760611};
        shadowColors = new int[]{12242898, 5594986, 11121074, 5594986};
    }

    public static void staticSuperCleaningRoutine() {
    }
}
