/*
 * Shows a tabbed card-and-list screen built from one payload string that the constructor splits
 * into a header, a category table and a list of pages. Category labels become two parallel label
 * arrays and two arrays of list cells, and categoryEnds maps each category name to its slice of
 * rows. The tab strip selects a page through pageStart and pageCursor, and refreshPage rebuilds
 * the current row specs, the scroll window and the list bounds from that page. Key presses
 * (mapIndex) and touches (transformArray) only move those indices and call refreshPage, and render
 * then draws from the resulting state every frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Screen with a strip of tabs, a card panel and a two-column list.
 *
 * <p>The constructor receives a markup-encoded payload of the shape
 * {@code header{categories}pages}. The header may carry the soft-key spec
 * and a title, the categories hold the left/right label pairs of each
 * category, and every page is a '+'-separated sequence whose first part is
 * the tab label and whose other parts name the categories to lay out.
 */
public final class CardListScreen5 implements RenderHook {
    /**
     * Vertical step for one text line, the font height plus 3, shared by the tabs, the 'G'/'O' row
     * heights and the list rows.
     */
    private static int lineGap;

    /**
     * Usable height below which list rows must fit, set to the screen height minus 30.
     */
    private int fullHeight;
    public static int rowHeight;

    /**
     * Tab labels, one for each page, taken from the text before the first '+' of each page.
     */
    private final String[] itemLabels;

    /**
     * Page section of the payload, kept so refreshPage can split it again on every page change.
     */
    private final String rawData;
    private String title;
    public String[] footerParts;
    public Image background;

    // Categories
    private String[] categoryNames;
    /**
     * Cumulative row counts, one for each category, so category g covers rows categoryEnds[g-1] to
     * categoryEnds[g]-1; for example counts 3, 4 and 2 give {3, 7, 9}.
     */
    private int[] categoryEnds;
    private String[] leftLabels;
    private String[] rightLabels;
    /**
     * Cells built once in parseCategories at the same indices as the label arrays, so one row
     * index selects both columns.
     */
    private ListItem[] leftCells;
    private ListItem[] rightCells;

    private int pageSize;
    private int pageStart;
    private int pageCursor;
    private int cellWidth;
    /**
     * Row specs of the current page, each a category name whose first character picks how the row
     * is measured and drawn.
     */
    private String[] currentRow;
    public static int[] colors;
    /**
     * firstRow is the top list row in view, selectedRow is relative to firstRow, and minRow and
     * maxRow bound the scroll to the anchor category.
     */
    private int firstRow;
    private int selectedRow;
    private int visibleRows;
    private int minRow;
    private int maxRow;
    /**
     * Y where the list frames start, the title and tab space plus the heights of all row specs on
     * the page.
     */
    private int contentTop;
    private Sprite3 avatar;
    private int[] avatarParams;
    public Image cardImage;
    public Image nameBackNormal;
    public Image nameBackTile;
    public Image cornerImage;
    public static int[] cornerBorderColors;
    public Image levelBack;
    public Image digitsImage;
    public int cardTop;
    /**
     * Counts frames since the last list move; drawCells increments it and any list move resets it
     * to 0.
     */
    public int scrollTicks;

    static {
        MultiME.classLoaded("nk");
        // Depends on GameCore.fontHeight, so GameCore must be set up before this class loads.
        lineGap = GameCore.fontHeight + 3;
        rowHeight = lineGap;
        int[] frameColors = {0x040404, 0x808080, 0x040404};
        CardListScreen5.colors = new int[]{0xFF0000, 0x2FB1EE, 0xFFBF23};
        cornerBorderColors = new int[]{0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A};
    }

    /**
     * Loads the images first because refreshPage reads the height of nameBackNormal, and parses
     * the header before refreshPage because the title changes contentTop.
     */
    public CardListScreen5(String payload) {
        GameCore.screenHeight = 259;
        this.fullHeight = GameCore.screenHeight - 30;
        this.nameBackNormal = GameCore.loadImage("nameback1");
        this.nameBackTile = GameCore.loadImage("nameback2");
        this.levelBack = GameCore.loadImage("levelback");
        this.cardImage = GameCore.loadImage("card");
        this.digitsImage = GameCore.loadImage("num2");
        this.cornerImage = GameCore.loadImage("corner2");
        int openBrace = payload.indexOf("{");
        int closeBrace = payload.indexOf("}");

        // The payload must contain '{' before '}'; the header is everything before the brace and
        // the pages are everything after the closing one.
        this.parseHeader(payload.substring(0, openBrace));
        this.parseCategories(payload.substring(openBrace + 1, closeBrace));
        this.rawData = payload.substring(closeBrace + 1);
        String[] tabs = StringUtil.split(this.rawData, "\u001e");
        this.itemLabels = new String[tabs.length];

        int index = 0;
        while (index < this.itemLabels.length) {
            // Each page needs a '+', since the tab label is the text before the first one.
            this.itemLabels[index] = tabs[index].substring(0, tabs[index].indexOf("+"));
            ++index;
        }

        this.pageStart = 0;
        this.pageCursor = 0;
        // rawData and the category tables must be set before this call because refreshPage reads
        // page 0 and its anchor category.
        this.refreshPage();
        this.cellWidth = GameCore.titleWidth + 12;
        // Tabs are cellWidth plus a 1-pixel gap wide and start at x 94; for example width 240 and
        // titleWidth 40 give cellWidth 52 and (240-94)/53 = 2 tabs, capped at the number of pages.
        this.pageSize = (GameCore.screenWidth - 94) / (this.cellWidth + 1);
        this.pageSize = this.pageSize > this.itemLabels.length ? this.itemLabels.length : this.pageSize;
    }

        /**
         * Action codes only change indices; refreshPage then rebuilds the page, and the method
         * always returns 0.
         */
        public final int mapIndex(int action) {
        int key = action;
        switch (GameCore.mapKeyToGameAction(key)) {
            case -7: {
                // Code -7 closes the screen by removing it from the UI layer list.
                GameCore.uiLayer.layers.removeElement(this);
                break;
            }
            case -6: 
            case 5: {
                // Moves forward through the visible tabs, then slides the strip one page, then
                // wraps to the first page.
                if (this.pageCursor < this.pageSize - 1) {
                    ++this.pageCursor;
                } else if (this.pageStart + this.pageSize < this.itemLabels.length) {
                    ++this.pageStart;
                } else {
                    this.pageStart = 0;
                    this.pageCursor = 0;
                }
                this.refreshPage();
                break;
            }
            case 1: {
                // Up moves the highlight inside the window first and scrolls only when it is
                // already at the top, never above minRow.
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                } else if (this.firstRow > this.minRow) {
                    --this.firstRow;
                }
                this.scrollTicks = 0;
                break;
            }
            case 2: {
                if (this.pageCursor > 0) {
                    --this.pageCursor;
                } else if (this.pageStart > 0) {
                    --this.pageStart;
                } else {
                    // Wraps back to the last page and puts the cursor on the last visible tab.
                    this.pageCursor = this.pageSize - 1;
                    this.pageStart = this.itemLabels.length - this.pageSize;
                }
                this.refreshPage();
                break;
            }
            case 6: {
                // Down scrolls once the highlight reaches the last visible row, stopping when the
                // window's last row is maxRow.
                if (this.selectedRow < this.visibleRows - 1) {
                    ++this.selectedRow;
                } else if (this.firstRow + this.visibleRows - 1 < this.maxRow) {
                    ++this.firstRow;
                }
                this.scrollTicks = 0;
                break;
            }
        }
        return 0;
    }

        public final void render(Graphics graphics) {
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (this.background != null) {
            graphics.drawImage(this.background, 0, 0, 0);
        }
        // The tiled image is drawn over the whole screen after the optional background.
        GameCore.instance.drawTiledImage(graphics, "touc", 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        int y = 0;
        if (this.title != null) {
            // y becomes the title bar height plus 2 so the rows start below it.
            y = 0 + this.drawTitleBar(graphics, 0);
        }
        y += 5;
        int i = 0;
        while (i < this.currentRow.length) {
            // Row specs stack down the screen, each moved by its measured height; specs that
            // measure 0, such as 'M', leave y unchanged.
            this.drawRow(graphics, this.currentRow[i], y);
            y += this.measureItem(this.currentRow[i]);
            ++i;
        }
        this.drawBorder(graphics);
        if (this.footerParts != null) {
            GameCore.instance.drawSoftKeys(graphics, this.footerParts[1], this.footerParts[3], false);
        }
    }

        public final byte encodeList(Vector vector) {
        return 0;
    }

        /**
         * Reads '(key:value)' groups that start 5 characters after '<' and end at '>'; the cursor
         * jumps past each ')' and becomes 0 when no ')' remains, which ends the loop.
         */
        private void parseHeader(String header) {
        int cursor = header.indexOf("<") + 5;
        int limit = header.indexOf(">");
        while (cursor > 0 && cursor < limit) {
            if (header.startsWith("(c:", cursor)) {
                int sep;
                String spec = header.substring(cursor + 3, header.indexOf(')', cursor));
                if ((sep = spec.indexOf("|")) > 0) {
                    // The first '|' splits the soft-key spec only when the next character is '[';
                    // otherwise the split moves to the next '|'.
                    if (sep < spec.length() - 1 && spec.charAt(sep + 1) != '[') {
                        sep = spec.indexOf('|', sep + 1);
                    }
                    this.footerParts = IconParser.parseSoftKeys(spec.substring(0, sep), spec.substring(sep + 1));
                } else {
                    this.footerParts = IconParser.parseSoftKeys(spec, "");
                }
            } else if (header.startsWith("(x:", cursor)) {
                header.substring(cursor + 3, header.indexOf(')', cursor));
            } else if (header.startsWith("(title:", cursor)) {
                this.title = header.substring(cursor + "(title:".length(), header.indexOf(')', cursor));
            }
            cursor = header.indexOf(')', cursor) + 1;
        }
    }

        /**
         * Each separator-delimited chunk is a category name, then its 'left:right' pairs; the
         * pairs go into the left and right arrays at the category's row offset.
         */
        private void parseCategories(String body) {
        String[] chunks;
        int groups = (chunks = StringUtil.split(body, "\u001c")).length;
        this.categoryEnds = new int[groups];
        this.categoryNames = new String[groups];
        String[][] sections = new String[groups][];
        int total = 0;
        int g = 0;
        while (g < sections.length) {
            String entry;
            int sep = (entry = chunks[g]).indexOf("\u001d");
            this.categoryNames[g] = entry.substring(0, sep);
            sections[g] = CardListScreen5.splitPair(entry.substring(sep + 1), "\u001d", ":");
            // splitPair returns the left halves followed by the right halves, so half its length
            // is the row count of the category.
            total += sections[g].length / 2;
            this.categoryEnds[g] = total;
            ++g;
        }
        int totalLeaves = this.categoryEnds[groups - 1];
        this.leftLabels = new String[totalLeaves];
        this.rightLabels = new String[totalLeaves];
        // Category 0 starts at row 0; later categories start at the previous cumulative end.
        System.arraycopy(sections[0], 0, this.leftLabels, 0, sections[0].length >> 1);
        System.arraycopy(sections[0], sections[0].length >> 1, this.rightLabels, 0, sections[0].length >> 1);
        g = 1;
        while (g < sections.length) {
            System.arraycopy(sections[g], 0, this.leftLabels, this.categoryEnds[g - 1], sections[g].length >> 1);
            System.arraycopy(sections[g], sections[g].length >> 1, this.rightLabels, this.categoryEnds[g - 1], sections[g].length >> 1);
            ++g;
        }
        this.leftCells = new ListItem[this.leftLabels.length];
        this.rightCells = new ListItem[this.rightLabels.length];
        int i = 0;
        while (i < this.leftLabels.length) {
            this.leftCells[i] = new ListItem();
            this.leftCells[i].setText(this.leftLabels[i], 0, 1000, '0', '0');
            // Left cells wrap at 82 pixels, and right cells wrap at the width left after the left
            // column and margins.
            this.leftCells[i].wrapWidth = 82;
            ++i;
        }
        i = 0;
        while (i < this.rightLabels.length) {
            this.rightCells[i] = new ListItem();
            this.rightCells[i].setText(this.rightLabels[i], 0, 1000, '0', '0');
            this.rightCells[i].wrapWidth = GameCore.screenWidth - 28 - 92;
            ++i;
        }
    }

        /**
         * Rebuilds the page state from the selected tab, where index is the page's absolute
         * position among all pages.
         */
        private void refreshPage() {
        int index = this.pageCursor + this.pageStart;
        String entry = StringUtil.split(this.rawData, "\u001e")[index];
        // Rows start below one line gap, plus the title bar height when a title exists.
        this.contentTop = this.title == null ? 2 + lineGap : 2 + lineGap + this.nameBackNormal.getHeight();
        this.currentRow = StringUtil.split(entry, "+");
        int i = 0;
        while (i < this.currentRow.length) {
            this.contentTop += this.measureItem(this.currentRow[i]);
            ++i;
        }
        // The last row spec names the category that the list scrolls through.
        String anchor = this.currentRow[this.currentRow.length - 1];
        this.selectedRow = 0;
        this.minRow = this.categoryStart(anchor);
        this.maxRow = this.categoryEnd(anchor);
        this.firstRow = this.minRow;
        int visible = (this.fullHeight - this.contentTop) / rowHeight;
        // The window holds as many rows as fit under contentTop, but never more than the category
        // has; for example fullHeight 229, contentTop 100 and rowHeight 15 give 8 rows, cut to 4
        // for a category of 4 rows.
        this.visibleRows = visible > this.maxRow - this.minRow + 1 ? this.maxRow - this.minRow + 1 : visible;
        this.scrollTicks = 0;
        // Clearing the avatar makes drawCard parse the sprite parameters again for the new page.
        this.avatar = null;
    }

        /**
         * Spec names that match no category take no height, 'G' and 'O' take one line per category
         * row, 'B' takes the 90-pixel card, and any other letter takes 0.
         */
        private int measureItem(String spec) {
        int n;
        if ((n = this.categoryStart(spec)) == -1) {
            return 0;
        }
        switch (spec.charAt(0)) {
            case 'G': 
            case 'O': {
                int end;
                // For example a category covering rows 3 to 5 gives 3 × lineGap pixels.
                return ((end = this.categoryEnd(spec)) - n + 1) * lineGap;
            }
            case 'B': {
                return 90;
            }
        }
        return 0;
    }

        /**
         * 'M' draws the scrolling list at contentTop, ignoring y, while 'B' draws the card at y;
         * other letters draw nothing.
         */
        private void drawRow(Graphics graphics, String spec, int y) {
        int start;
        if ((start = this.categoryStart(spec)) == -1) {
            return;
        }
        this.categoryEnd(spec);
        switch (spec.charAt(0)) {
            case 'M': {
                this.drawCells(graphics);
                break;
            }
            case 'B': {
                this.drawCard(graphics, y, start);
                break;
            }
        }
    }

        /**
         * stat is the first row of the card category; that row's right label holds the avatar
         * parameters, the next holds the level text, and the three after it hold 'current/max'
         * stat bars.
         */
        private void drawCard(Graphics graphics, int y, int stat) {
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(2, y, 88, 90);
        graphics.drawImage(this.levelBack, 4, y + 90, 36);
        CardListScreen5.drawOutlinedText(graphics, this.rightLabels[stat + 1], 84, y + 90, 0xFFFFFF, 0xFF2F2F, 40);
        // On the first frame after a page change this only parses the comma-separated integers and
        // fetches the sprite, so the avatar appears from the next frame; empty fields stay 0.
        if (this.avatar == null) {
            int k;
            String paramsStr = this.rightLabels[stat];
            String[] params = StringUtil.split(paramsStr, ",");
            this.avatarParams = new int[params.length];

            k = 0;
            while (k < this.avatarParams.length) {
                if (params[k].length() > 0) {
                    this.avatarParams[k] = Integer.parseInt(params[k]);
                }
                ++k;
            }
            this.avatar = Actor4.getSprite(this.avatarParams[0]);
        } else {
            // The avatar's animation frame advances every second game tick.
            this.avatar.draw(graphics, this.avatarParams, 46, y + 90 - 28, 1, GameCore.tick >> 1);
        }

        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The tab strip sits to the right of the card, and cardTop records its y for hit-testing
        // touches.
        this.drawTabs(graphics, 94, y);
        this.cardTop = y;

        int top = y + lineGap;

        int i = 0;
        while (i < 3) {
            this.drawStatBar(graphics, this.rightLabels[stat + 2 + i], 94, top + 25, i);
            top += 11;
            ++i;
        }
    }

        /**
         * Draws the frames first and then the two label columns, so labels lie over the frames.
         */
        private void drawCells(Graphics graphics) {
        int top = this.contentTop + 3;
        int innerWidth = GameCore.screenWidth - 92 - 20;

        int i = 0;
        while (i < this.visibleRows) {
            // Three nested rounded frames per row; the middle one is lighter on the selected row.
            graphics.setColor(0x040404);
            graphics.drawRoundRect(94, top, innerWidth, rowHeight - 1, 14, 14);
            if (i != this.selectedRow) {
                graphics.setColor(0x808080);
            } else {
                graphics.setColor(0xF6F6F6);
            }
            graphics.drawRoundRect(95, top + 1, innerWidth - 2, rowHeight - 2 - 1, 12, 12);
            graphics.setColor(0x040404);
            graphics.drawRoundRect(96, top + 2, innerWidth - 4, rowHeight - 4 - 1, 10, 10);
            top += rowHeight;
            ++i;
        }

        int labelY = this.contentTop + 6;
        i = 0;
        while (i < this.visibleRows) {
            if (i != this.selectedRow) {
                graphics.setColor(0xA19DAB);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            // Only the selected row passes true, and only when its text is wider than the 82-pixel
            // wrap width.
            this.leftCells[this.firstRow + i].draw(graphics, 0x30, 5, labelY - 3, i == this.selectedRow && this.leftCells[this.firstRow + i].width > 82);
            int width = this.rightCells[this.firstRow + i].width;
            // Right labels are right-aligned 20 pixels from the edge but never start left of x 99;
            // for example width 240 and a 150-pixel label give 70, raised to 99.
            int rightX = GameCore.screenWidth - 20 - width > 99 ? GameCore.screenWidth - 20 - width : 99;
            this.rightCells[this.firstRow + i].draw(graphics, 0x30, rightX, labelY - 3, i == this.selectedRow && width > this.rightCells[this.firstRow + i].wrapWidth);
            labelY += rowHeight;
            ++i;
        }

        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The scroll bar shows only when the category has more rows than the window; its position
        // is the selected row counted from minRow.
        if (this.minRow + this.visibleRows < this.maxRow + 1) {
            GameCore.drawScrollBar(graphics, GameCore.screenWidth - 11, this.contentTop, labelY - this.contentTop, this.maxRow - this.minRow + 1, this.firstRow + this.selectedRow - this.minRow);
        }
        ++this.scrollTicks;
    }

        private void drawBorder(Graphics graphics) {
        graphics.setColor(0x9ABDC6);
        // The frame starts just below the title bar height and ends at fullHeight.
        graphics.drawRect(1, this.nameBackNormal.getHeight() + 1, GameCore.screenWidth - 2, this.fullHeight - this.nameBackNormal.getHeight() - 1);
    }

        /**
         * Inactive tabs use this screen's corner image and colours and are one pixel shorter,
         * while the active tab uses the shared GameCore frame and white text, drawn a pixel lower.
         */
        private int drawTabs(Graphics graphics, int x, int y) {
        int tabX = x;
        int i = 0;
        while (i < this.pageSize) {
            if (i != this.pageCursor) {
                CardListScreen5.drawFramedPanel(graphics, this.cornerImage, 0x403F3D, CardListScreen5.cornerBorderColors, tabX, y + 1, this.cellWidth, lineGap + 3);
                graphics.setColor(0x919499);
                graphics.drawString(this.itemLabels[this.pageStart + i], tabX + 6, y + 6, 20);
            } else {
                CardListScreen5.drawFramedPanel(graphics, GameCore.cornerImage, 0, GameCore.borderColors, tabX, y + 1, this.cellWidth, lineGap + 4);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(this.itemLabels[this.pageStart + i], tabX + 6, y + 7, 20);
            }
            tabX += this.cellWidth + 1;
            ++i;
        }

        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // tick & 3 cycles 0 to 3, so the arrows nudge outward by up to 3 pixels each frame.
        int dither = GameCore.tick & 3;

        if (this.pageStart > 0) {
            graphics.drawImage(GameCore.cardImage, x - dither, y + 10, 24);
        }

        if (this.pageStart + this.pageSize < this.itemLabels.length) {
            // Transform 2 mirrors the arrow image so that it points right, past the last tab.
            graphics.drawRegion(GameCore.cardImage, 0, 0, GameCore.cardImage.getWidth(), GameCore.cardImage.getHeight(), 2, tabX + dither, y + 10, 20);
        }

        graphics.setColor(0x293542);
        graphics.drawLine(x, y + 1 + lineGap + 4, tabX, y + 1 + lineGap + 4);
        return lineGap + 3;
    }

        /**
         * Returns the first row of a category, or -1 for an unknown name; for ends {3, 7, 9},
         * category 1 starts at row 3.
         */
        private int categoryStart(String categoryName) {
        int n;
        switch (n = this.categoryIndex(categoryName)) {
            case -1: {
                return -1;
            }
            case 0: {
                return 0;
            }
        }
        return this.categoryEnds[n - 1];
    }

        /**
         * Returns the last row of a category, so category 1 above ends at row 6; the name must
         * exist.
         */
        private int categoryEnd(String categoryName) {
        int n = this.categoryIndex(categoryName);
        return this.categoryEnds[n] - 1;
    }

        private int categoryIndex(String categoryName) {
        int index = 0;
        while (index < this.categoryNames.length) {
            if (this.categoryNames[index].equals(categoryName)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

        /**
         * Splits spec into pieces and returns 2 × count slots, with the part before pairSep at i
         * and the part after at count + i; for example 'a:1' and 'b:2' give {a, b, 1, 2}. A piece
         * without pairSep fills only the second slot, leaving the first null.
         */
        private static String[] splitPair(String spec, String groupSep, String pairSep) {
        String[] pieces;
        int count = (pieces = StringUtil.split(spec, groupSep)).length;
        int sepLen = pairSep.length();
        String[] pairs = new String[count << 1];
        int i = 0;
        while (i < count) {
            int idx;
            switch (idx = pieces[i].indexOf(pairSep)) {
                case -1: {
                    pairs[count + i] = pieces[i];
                    break;
                }
                default: {
                    pairs[i] = pieces[i].substring(0, idx);
                    pairs[count + i] = pieces[i].substring(idx + sepLen);
                }
            }
            ++i;
        }
        return pairs;
    }

        /**
         * Touch handling: soft-button hits go through mapIndex, and taps in the tab strip (the row
         * at cardTop, from x 84 to 20 pixels past the tabs) scroll or pick a tab; it always
         * returns null.
         */
        public final int[] transformArray(int[] s) {
        if (s != null) {
            if (GameCore.handleTouchKeys(this)) {
                return null;
            }
            if (GameCore.hitsLeftButton(s)) {
                this.mapIndex(-6);
            } else if (GameCore.hitsRightButton(s)) {
                this.mapIndex(-7);
            } else if (GameCore.hitTest(s, 84, this.cardTop, (this.cellWidth + 1) * this.pageSize + 20, lineGap + 4)) {
                // Taps left of the first tab or right of the last one act like arrows, and only
                // when the strip can scroll that way.
                if (s[0] < 94) {
                    if (this.pageStart > 0) {
                        this.mapIndex(0x34);
                    }
                } else if (s[0] >= 94 + (this.cellWidth + 1) * this.pageSize) {
                    if (this.pageStart + this.pageSize < this.itemLabels.length) {
                        this.mapIndex(0x36);
                    }
                } else {
                    // For example x 150 with cellWidth 52 picks tab (150-94)/53 = 1.
                    this.pageCursor = (s[0] - 94) / (this.cellWidth + 1);
                    this.refreshPage();
                }
            }
        }
        return null;
    }

        /**
         * Draws one 'current/max' bar; entries containing 'N' draw nothing.
         */
        private void drawStatBar(Graphics graphics, String entry, int x, int top, int idx) {
        if (entry.indexOf("N") != -1) {
            return;
        }
        int slashIdx = entry.indexOf("/");
        int current = Integer.parseInt(entry.substring(0, slashIdx));
        int maximum = Integer.parseInt(entry.substring(slashIdx + 1));
        int color = idx;
        if (current < 0) {
            current = 0;
        }
        this.drawBadge(graphics, x, top, color);
        top += 2;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x + 2 + 13, top, 42, 4);
        graphics.setColor(colors[color]);
        if (maximum == 0) {
            graphics.fillRect(x + 3 + 13, top + 1, 41, 3);
        } else {
            // The fill is scaled to 40 pixels plus 1; for example 30/60 gives 30*40/60+1 = 21, a
            // negative current clamps to a 1-pixel fill, and a max of 0 fills the full 41.
            graphics.fillRect(x + 3 + 13, top + 1, current * 40 / maximum + 1, 3);
        }
        // The third bar shows only the current value unless max is 0; the other bars show the
        // whole entry.
        if (color == 2 && maximum != 0) {
            this.drawDigits(graphics, x + 10 + 13 + 40, top, entry.substring(0, slashIdx), 0);
        } else {
            this.drawDigits(graphics, x + 10 + 13 + 40, top, entry, 0);
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

        /**
         * Draws one 13×10 cell of the card image by shifting the image left by color × 13 under a
         * clip.
         */
        private void drawBadge(Graphics graphics, int x, int y, int color) {
        graphics.setClip(x, y, 13, 10);
        graphics.drawImage(this.cardImage, x - color * 13, y, 0);
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

        /**
         * Each character is drawn by clipping a 7×9 window and sliding the glyph strip left by 7
         * pixels per glyph, so digit d shows cell d; n selects a 9-pixel row. '/' is drawn as a
         * black diagonal line instead of a glyph.
         */
        private void drawDigits(Graphics graphics, int x, int y, String digits, int n) {
        char ch;

        int i = 0;
        while (i < digits.length()) {
            ch = digits.charAt(i);
            graphics.setClip(x, y, 7, 9);
            if (ch >= '0' && ch <= '9') {
                graphics.drawImage(this.digitsImage, x - 7 * (ch - '0'), y - 9 * n, 20);
            } else if (ch == '-') {
                graphics.drawImage(this.digitsImage, x - 70, y - 9 * n, 20);
            } else if (ch == '+') {
                graphics.drawImage(this.digitsImage, x - 77, y - 9 * n, 20);
            } else if (ch == ':') {
                graphics.drawImage(this.digitsImage, x - 77, y - 9 * n, 20);
            } else if (ch == '/') {
                graphics.setColor(0);
                graphics.drawLine(x, y + 9, x + 7, y);
            }
            x += 7;
            ++i;
        }
    }

        /**
         * Centres the end caps and whole middle tiles; for example width 240, caps 20 and tile 16
         * give (240-40)/16 = 12 tiles starting at x (200-192)/2 = 4. It returns the bar height
         * plus 2.
         */
        private int drawTitleBar(Graphics graphics, int y) {
        int sideWidth = this.nameBackNormal.getWidth();
        int midWidth = this.nameBackTile.getWidth();
        int height = this.nameBackNormal.getHeight();

        graphics.setClip(0, y, GameCore.screenWidth, height);
        int tiles = (GameCore.screenWidth - sideWidth * 2) / midWidth;
        int startX = (GameCore.screenWidth - sideWidth * 2 - tiles * midWidth) / 2;
        graphics.drawImage(this.nameBackNormal, startX, y, 0);
        startX += sideWidth;
        int j = 0;
        while (j < tiles) {
            graphics.drawImage(this.nameBackTile, startX, y, 0);
            startX += midWidth;
            ++j;
        }
        // The right cap is the left cap mirrored.
        graphics.drawRegion(this.nameBackNormal, 0, 0, this.nameBackNormal.getWidth(), height, 2, startX, y, 0);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(this.title, GameCore.screenWidth / 2, (this.nameBackNormal.getHeight() - GameCore.fontHeight) / 2, 17);
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        return height + 2;
    }

        /**
         * Draws the text nine times in the shadow colour, at every offset from -1 to 1 on both
         * axes, then once in the fill colour on top.
         */
        private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int shadow, int fill, int anchor) {
        graphics.setColor(shadow);
        int dx = -1;
        while (dx <= 1) {
            int dy = -1;
            while (dy <= 1) {
                graphics.drawString(text, x + dx, y + dy, anchor);
                ++dy;
            }
            ++dx;
        }
        graphics.setColor(fill);
        graphics.drawString(text, x, y, anchor);
    }

        private static void drawFramedPanel(Graphics graphics, Image cornerImage, int fillColor, int[] ringColors, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        int i = 0;
        while (i < ringColors.length) {
            graphics.setColor(ringColors[i]);
            // Each ring is inset one more pixel on each side; the height stays h, so the bottom
            // edge falls on the clip boundary.
            graphics.drawRect(x + i, y + i, w - 2 * i - 1, h);
            ++i;
        }
        graphics.drawImage(cornerImage, x, y, 0);
        // The corner image goes at the top-left, and a mirrored copy is right-anchored at the
        // top-right.
        graphics.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + w, y, 24);
    }

    /**
     * Sets the static state to the same values as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("nk");
        lineGap = GameCore.fontHeight + 3;
        rowHeight = lineGap;
        int[] frameColors = {0x040404, 0x808080, 0x040404};
        CardListScreen5.colors = new int[]{0xFF0000, 0x2FB1EE, 0xFFBF23};
        cornerBorderColors = new int[]{0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A};
    }

    public static void staticSuperCleaningRoutine() {
    }


}
