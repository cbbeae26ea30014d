/*
 * MenuList2 is a scrollable list of MenuItem3 rows drawn on a MIDP Graphics. It turns key codes
 * (lookup) and pointer positions (transform) into command strings sent through
 * GameCanvas3.sendCommand, or into menu markup queued on GameCanvas3.pendingMessages. The first
 * fixedCount rows stay in place as headers. Later rows scroll between firstIndex and lastIndex,
 * and selectedIndex counts from just after the headers. Input handling depends on a prior draw,
 * which records lastIndex, visibleItems, itemsTop and the arrow positions that lookup and
 * transform read back. While subMenu is set, it receives the navigation and is painted on top.
 * Static helpers build and sort a server line menu from lineStates.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuList2 implements Renderer2
{
    static {
        // Reports the class load to MultiME; staticClinitSuperClone repeats this call.
        MultiME.classLoaded("hf");
    }

    /**
     * Name of a tiled image that draw stretches over the whole screen; buildMenuCommand also
     * copies it from its fourth character onward into a "(tou:" tag.
     */
    public String background;

    /**
     * MenuItem3 rows in display order, appended by layoutText.
     */
    public Vector items;

    public String caption;

    /**
     * Upper pixel bound of the list area; bottom - top is the height limit for drawing, paging and
     * the scroll signs.
     */
    public int top;

    public int bottom;

    public int width;

    public int x;

    public String backCommand;

    public String nextCommand;

    /**
     * Mode number tested across the class: 3 and 31 have a selectable row with a highlight, 2
     * closes on most keys, 6 hides the scroll signs and 5 ignores taps on the soft buttons.
     */
    public int type;

    /**
     * Value 11 makes digit key 0 pick the tenth selectable row.
     */
    public int pageMode;

    public byte style;

    /**
     * Read by index: [1] and [3] are the footer labels and gate the two soft keys, while [0] and
     * [2] are the command suffixes sent for codes -6 and -7.
     */
    public String[] buttonLabels;


    /**
     * Running total of row heights added by layoutText; scrolling keys and signs apply only when
     * it exceeds bottom - top.
     */
    public int contentHeight;


    public boolean hasHalfPhoto;

    public static Image halfPhotoImage;

    /**
     * Count of leading header rows that are drawn every frame and cannot be selected.
     */
    public int fixedCount;

    /**
     * Absolute index of the first scrolling row to draw.
     */
    public int firstIndex;

    /**
     * Absolute index of the last row drawn, written by draw and shifted by paging.
     */
    public int lastIndex;

    /**
     * Selection relative to the first non-header row; the absolute row is selectedIndex +
     * fixedCount.
     */
    public int selectedIndex;

    /**
     * Rows revealed so far by the scrolling reveal in draw.
     */
    public int visibleCount;

    /**
     * Rows that fitted in the last draw; transform hit-tests exactly this many rows.
     */
    public int visibleItems;

    /**
     * Optional title row drawn one lineHeight above top; while it is set, top is shifted down
     * once.
     */
    public MenuItem3 currentItem;

    /**
     * Guards the one-time shift of top by lineHeight, so repeated draws do not keep moving the
     * list.
     */
    public boolean offsetApplied;

    /**
     * Pixels used by rows in the last draw; page-down divides it by the font height to estimate
     * rows per screen.
     */
    public int usedHeight;

    /**
     * Level character compared with "(g:" tags in processKey; buildMenuCommand writes keyChar + 1
     * into a new menu.
     */
    public char keyChar;

    /**
     * True while draw reveals rows one by one; the next key press only turns it off.
     */
    public boolean scrolling = false;

    /**
     * The counter rises by one per draw and a row is revealed whenever it is 0 or more, so a
     * negative start delays the first reveal, e.g. -3 reveals on the third draw.
     */
    public int scrollTick = 2;

    /**
     * Despite the name, navigate stores here the largest number of rows seen on one page and uses
     * it as the page step.
     */
    public int rowHeight;

    /**
     * When set, layoutText gives new rows mark 2 and draw keeps marks; the first key press only
     * clears it.
     */
    public boolean keepMarks = false;

    /**
     * Chooses the panel behind the list in draw: 100 gives a filled and outlined box, -3 the
     * "tou5" tiled bar, -1 no panel.
     */
    public int status;

    /**
     * Y of the drawn up sign, or -1000 when hidden; transform only hit-tests it when it is 0 or
     * more.
     */
    public int upArrowY;

    public int downArrowY;

    /**
     * Option labels for submenus, picked by indices that selectItem reads from the item text.
     */
    public String[] options;

    public static Animation arrowIcon;

    /**
     * Draws animated arrows beside the title and makes taps above the list run backCommand or
     * nextCommand.
     */
    public boolean showArrows;

    /**
     * Server-list mode: selectItem reads proxy and line data from row text instead of sending
     * prefix + text.
     */
    public boolean linkMode;

    public boolean canCancel;

    /**
     * Nested list that takes keys and taps while non-null and is drawn after this one.
     */
    public MenuList2 subMenu;

    /**
     * Text placed before every command this list sends.
     */
    public String prefix = "";

    public int lineHeight;

    /**
     * Alignment of currentItem: 'c' centres it, 'l' and 'r' align it left or right with 3 px
     * padding. The constructor's 109 ('m') matches no case, so the list's own x and width apply.
     */
    public char param;

    // comma separated line states, one entry per server
    public static String serverLineStates;

    /**
     * Status labels indexed by a line-state digit minus '0', so states must be digits 0 to 4.
     */
    public static String[] lineStatusNames = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
    /**
     * Marker characters shown before each line number, indexed the same way as lineStatusNames.
     */
    public static char[] lineStatusChars = new char[] { 'a', ':', '1', '8', '<' };

    // line states of the chosen server, one char per line
    public static String lineStates;

    /**
     * Width is the screen width minus 20; x, top and bottom are left for the caller to set before
     * drawing.
     */
    public MenuList2(int mtype) {
        this.type = mtype;
        this.currentItem = null;
        this.param = ((char)109);
        this.offsetApplied = false;
        this.width = (GameCanvas3.width - 20);
        this.background = null;
        this.items = new Vector();
    }

    /**
     * Layers, in order: background, title row, panel, rows, caption footer, scroll signs, footer
     * labels, subMenu and half photo. Each pass also records layout values that lookup and
     * transform read later.
     */
    public final void draw(Graphics g)
    {
        int width = this.width;
		int x = this.x;

        if (this.background != null) {
            GameCanvas3.instance.drawTiledBar(g, this.background, 0, 0, GameCanvas3.width, GameCanvas3.height);
        }
        if (this.currentItem != null) {
            this.currentItem.mark = ((byte)0);
            // Runs on the first draw that has a title and moves the whole list down to make room
            // above it.
            if (!this.offsetApplied) {
                this.top += this.lineHeight;
                this.offsetApplied = true;
            }
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            switch (this.param)
            {
            case 'c':
                width = this.width;
                x = this.x + (this.width - this.currentItem.width) / 2;
                break;
            case 'l':
                width = this.currentItem.width;
                x = this.x + 3;
                break;
            case 'r':
                width = this.currentItem.width;
                x = this.x + (this.width - this.currentItem.width) - 3;

                break;
            }

            // Status -1 and -3 suppress this taller panel, which spans the title row as well as
            // the list.
            if ((this.status != -1) && (this.status != -3)) {
                GameCanvas3.instance.drawButtonPanel(g, this.x - 15, this.top - this.lineHeight - 2, this.width + 30, this.bottom - this.top + this.lineHeight + 4);
            }

            if (this.showArrows) {
                GameCanvas3.instance.drawArrow(g, 30 + GameCanvas3.tick % 4, this.top - this.lineHeight, 0);
                GameCanvas3.instance.drawArrow(g, GameCanvas3.width - (30 + GameCanvas3.tick % 4) - 15, this.top - this.lineHeight, 1);
            }

            // A title wider than the list is drawn at the list's own x with the list width and
            // true as the last argument; a narrower one uses the aligned x and width.
            if (this.currentItem.width > this.width) {
                this.currentItem.maxWidth = this.width;
                this.currentItem.draw(g, 16777215, this.x, this.top - this.lineHeight, true);
            } else {
                this.currentItem.maxWidth = width;
                this.currentItem.draw(g, 16777215, x, this.top - this.lineHeight, false);
            }
        }
        if (this.status == 100) {
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            g.setColor(5786911);
            g.fillRect(this.x - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
            g.setColor(16710297);
            g.drawRect(this.x - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
        } else if (this.status == -3)
        {
            GameCanvas3.instance.drawTiledBar(g, "tou5", this.x, this.top - 2, this.width, this.bottom - this.top + 2);
        } else if ((this.status != -1) && (this.currentItem == null)) {
            GameCanvas3.instance.drawButtonPanel(g, this.x - 15, this.top - 2, this.width + 30, this.bottom - this.top + 4);
        }
        // Reset each frame, because both branches below sum row heights into it from zero.
        this.usedHeight = 0;
        int lines;
		MenuItem3 item;
        // Reveal mode draws rows 0 to visibleCount - 1 with mark 1 and no highlight fill, stopping
        // at the first row that would overflow. With 5 rows, one row is added per qualifying draw,
        // and the draw after the fifth reveal clears scrolling.
        if (this.scrolling)
        {
            // reveal one more row per tick
            this.scrollTick += 1;
            if (this.scrollTick >= 0)
            {
                if (this.visibleCount < this.items.size()) {
                    if (this.usedHeight <= this.bottom - this.top)
                        this.visibleCount += 1;
                }
                else {
                    this.scrolling = false;
                }
                this.scrollTick = 0;
            }
            for (lines = 0; lines < this.visibleCount; lines++) {
                item = (MenuItem3)this.items.elementAt(lines);
                item.mark = ((byte)1);
                item.wrapLimit = 1000;
                item.maxWidth = this.width;
                if (
                        this.usedHeight + item.height > this.bottom - this.top) break;
                item.draw(g, 0, this.x, this.top + this.usedHeight,
                        lines == this.selectedIndex + this.fixedCount &&
                                this.type == 3 && item.width > this.width);
                this.usedHeight += item.height;
            }
            // Pointing lastIndex at the final row keeps the down sign hidden while the reveal
            // runs.
            this.lastIndex = (this.items.size() - 1);
        }
        else {
            // Marks the row origin as unknown while drawing, so transform skips row hit tests
            // until a draw has finished.
            this.itemsTop = -1000;
            // Header rows come first and use full white with the list clip, whatever firstIndex
            // is.
            for (lines = 0; lines < this.fixedCount; lines++) {
                item = (MenuItem3)this.items.elementAt(lines);
                g.setClip(this.x, this.top, 
					this.width, 
						this.bottom - this.top);
                item.draw(g, 16777215, this.x, this.top + this.usedHeight, item.width > item.maxWidth);
                this.usedHeight += item.height;
            }
            // Screen y where the first scrolling row starts; transform adds row heights to this
            // for its hit tests.
            this.itemsTop = (this.top + this.usedHeight);
            if (lines < this.firstIndex) {
                lines = this.firstIndex;
            }

            // Unless keepMarks is set, marks are cleared. Otherwise the first mark-2 row in view
            // is promoted to 1 if no mark-1 row came before it, and keepMarks ends once no visible
            // row carries mark 1.
            boolean marked = false;
            this.visibleItems = 0;
            boolean reachedEnd = false;
            // Each pass counts a row before testing its fit. With a 40 px area and 15 px rows,
            // rows one and two use 30 px, row three is counted and then rejected, so visibleItems
            // drops from 3 to 2 after the loop.
            while (this.usedHeight <= this.bottom - this.top)
            {
                if (lines == this.items.size()) {
                    reachedEnd = true;
                    break;
                }
                this.visibleItems += 1;
                item = (MenuItem3)this.items.elementAt(lines);
                if (!this.keepMarks)
                    item.mark = ((byte)0);
                if (item.mark == 1) marked = true;
                if ((item.mark == 2) && (!marked)) {
                    item.mark = ((byte)1);
                    marked = true;
                }
                if (this.top + this.usedHeight + item.height > this.bottom)
                    break;
                g.setClip(this.x, this.top, this.width, this.bottom - this.top);
                // Only list types 3 and 31 paint a fill behind the selected row.
                if ((lines == this.selectedIndex + this.fixedCount) && (
                        (this.type == 3) || (
                                this.type == 31))) {
                    g.setColor(11112142);
                    g.fillRect(this.x, this.top + this.usedHeight, this.width, item.height);
                }
                item.maxWidth = this.width;
                item.draw(g, 0, this.x, this.top + this.usedHeight, lines == this.selectedIndex + this.fixedCount && this.type == 3 && item.width > item.maxWidth);
                this.usedHeight += item.height;
                this.lastIndex = (lines++);
            }
            // the count includes the row that did not fit
            if (!reachedEnd)
                this.visibleItems -= 1;
            if (!marked)
                this.keepMarks = false;
        }
        // The footer box under the list shows the caption centred (anchor 17 = HCENTER|TOP). The
        // arrow icon is loaded on the first such frame and drawn from the next frame on.
        if (this.caption != null) {
            GameCanvas3.instance.drawButtonPanel(g, this.x - 15, this.bottom + 7, this.width + 30, GameCanvas3.fontHeight + 6);
            g.setColor(14180222);
            g.fillRect(this.x, this.bottom + 10, this.width, GameCanvas3.fontHeight);
            g.setColor(16777215);
            
            g.drawString(this.caption, GameCanvas3.width / 2, this.bottom + 10, 17);
            if (arrowIcon == null) {
                arrowIcon = IconFactory.getSprite(203);
            }
            else {
                arrowIcon.draw(g, null, GameCanvas3.width - 33, this.bottom + 22, 1, GameCanvas3.tick);
            }
        }

        this.upArrowY = -1000;
        this.downArrowY = -1000;
        // Scroll signs bob by tick % 4 px (0 to 3) and are skipped during the reveal; up appears
        // when rows above firstIndex are hidden, down when rows after lastIndex remain.
        if ((this.contentHeight > this.bottom - this.top) && (this.type != 6)) {
            lines = GameCanvas3.tick % 4;
            if (!this.scrolling) {
                if (this.firstIndex > this.fixedCount) {
                    this.upArrowY = (this.top + 0 - lines + 3);
                    GameCanvas3.instance.drawSmallSign(g, this.width, this.upArrowY, 2);
                }
                if (this.lastIndex < this.items.size() - 1) {
                    this.downArrowY = (this.bottom - 12 + lines);
                    GameCanvas3.instance.drawSmallSign(g, this.width, this.downArrowY, 3);
                }
            }
        }
        if (this.buttonLabels != null) {
            GameCanvas3.instance.drawFooterLabels(g, this.buttonLabels[1], this.buttonLabels[3], this.style == 2);
        }

        // Drawn after everything else here, so the submenu overlays the parent list.
        if (this.subMenu != null) {
            this.subMenu.draw(g);
        }
        // draw half photo
        if (this.hasHalfPhoto) {
            // The image is loaded once and shared by all instances; anchor 40 (RIGHT|TOP) places
            // its right edge 10 px from the screen edge.
            if (halfPhotoImage == null) {
                halfPhotoImage = GameCanvas3.loadImage("halfPhoto");
            }
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            g.drawImage(halfPhotoImage, GameCanvas3.width - 10, this.top - 4, 40);
        }
    }

    /**
     * Stays -1000 until a draw completes the header rows, so transform can test it for 0 or more.
     */
    public int itemsTop;

    /**
     * Every path returns -1000. Input goes to the subMenu if one is open, then to selectable types
     * 3 and 31, then to paging and soft-key handling for other types. The codes -6 and -7 are the
     * same codes transform replays for the left and right soft buttons.
     */
    public final int lookup(int code)
    {
        int key = GameCanvas3.mapKeyCode(code);
        // A press that ends keepMarks or the reveal animation does nothing else.
        if (this.keepMarks) {
            this.keepMarks = false;
            return -1000;
        }
        if (this.scrolling) {
            this.scrolling = false;
            return -1000;
        }
        if (this.subMenu != null)
        {

            // -7 closes the submenu. -6 or key 8 builds prefix + parent row text (type 3 only) +
            // submenu row text, e.g. "p" + "a" + "b" gives "pab", then closes this list.
            if (code == -7) {
                this.subMenu = null;
            }
            else if ((code == -6) || (key == 8))
            {

                String str = this.prefix;
                MenuItem3 item = null;
                if (this.type == 3) {
                    item = (MenuItem3)this.items.elementAt(this.selectedIndex + this.fixedCount);
                    str = str + item.text;
                }
                item = (MenuItem3)this.subMenu.items.elementAt(this.subMenu.selectedIndex + this.subMenu.fixedCount);
                item.text = expandSelectedItems(item.text);
                String cmd = str + item.text;
                GameCanvas3.sendCommand(cmd);
                this.subMenu = null;
                GameCanvas3.uiLayer.menuOpen = false;
                GameCanvas3.uiLayer.layers.removeElement(this);
            }
            else {
                navigate(this.subMenu, key);
            }
        }
        else if ((this.type == 3) || (this.type == 31)) {
            if (code == -7) {
                // Without canCancel, and unless linkMode is on with keyChar 'a' or lower, cancel
                // first unwinds the screen stack through processKey; the list is closed in both
                // cases.
                if ((!this.canCancel) && ((!this.linkMode) || ((this.linkMode) && (this.keyChar > 'a')))) {
                    processKey(this, this.keyChar);
                    GameCanvas3.uiLayer.layers.removeElement(this);
                } else {
                    GameCanvas3.uiLayer.layers.removeElement(this);
                }return -1000;
            }
            // Digit keys map '1' to row 0 and '9' to row 8. '0' yields -1, which selectItem
            // ignores, except with pageMode 11 where it means row 9.
            if ((code >= 48) && (code <= 57)) {
                int i;
                if ((this.pageMode == 11) && (code == 48)) {
                    i = 9;
                }
                else
                    i = code - 49;
                selectItem(i);
            } else if ((code == -6) || (key == 8))
            {
                // Confirming a list with canCancel also resets LoginScreen4.mode and starts a
                // 60-count message timer.
                if (this.canCancel) {
                    LoginScreen4.mode = 0;
                    GameCanvas3.messageTimer = 60;
                }
                selectItem(this.selectedIndex);
            }
            else
                navigate(this, key);
        } else { if (key == 1)
            {
                // Lists without selection scroll by one row, and only while content is taller than
                // the area.
                if ((this.contentHeight > this.bottom - this.top) && 
                        (this.firstIndex > 0))
                    this.firstIndex -= 1;
            } else if (key == 6) {
                if ((this.contentHeight > this.bottom - this.top) && 
                        (this.lastIndex < this.items.size() - 1))
                    this.firstIndex += 1;
            } else if (key == 2) {
                // Page back walks up from firstIndex - 1, summing heights until they exceed the
                // area. With a 40 px area, 15 px rows and firstIndex 6, rows 5 and 4 give 30 px
                // and row 3 gives 45 px, so firstIndex becomes 4.
                if (this.firstIndex > 0) {
                    // step back by one screen of item heights
                    this.lastIndex = (this.firstIndex - 1);
                    int i = 0;
                    while (this.lastIndex >= 0) {
                        i += ((MenuItem3)this.items.elementAt(this.lastIndex)).height;
                        if (i > this.bottom - this.top) {
                            this.firstIndex = (this.lastIndex + 1); break;
                        }
                        this.lastIndex -= 1;
                    }
                    if (this.lastIndex < 0)
                        this.firstIndex = 0;
                }
                else
                {
                    // Already at the top, so paging back instead runs backCommand once and closes
                    // the list.
                    if (this.backCommand != null) {
                        GameCanvas3.sendCommand(this.backCommand);
                        this.backCommand = null;
                        GameCanvas3.uiLayer.layers.removeElement(this);
                        GameCanvas3.uiLayer.menuOpen = false;
                    }
                }

            }
            else if (key == 5) {
                // Page forward starts after the last drawn row and is clamped by an estimate of
                // rows per screen. With 20 rows, usedHeight 60 and font height 12, 5 rows fit, so
                // a start of 18 (greater than 15) becomes 16.
                if (this.lastIndex < this.items.size() - 1) {
                    this.firstIndex = (this.lastIndex + 1);
                    if (this.firstIndex > this.items.size() - this.usedHeight / GameCanvas3.fontHeight)
                        this.firstIndex = (this.items.size() - this.usedHeight / GameCanvas3.fontHeight + 1);
                }
                else
                {
                    if (this.nextCommand != null)
                    {
                        GameCanvas3.sendCommand(this.nextCommand);
                        this.backCommand = null;
                        GameCanvas3.uiLayer.layers.removeElement(this);
                        GameCanvas3.uiLayer.menuOpen = false;
                    }
                }
            }
                else {
                    // A type 2 list with no footer buttons closes on any other key, unwinding the
                    // screen stack first when keyChar is set.
                    if ((this.buttonLabels == null) && (this.type == 2)) {
                        if (this.keyChar > 0) {
                            processKey(this, this.keyChar);
                        }
                        GameCanvas3.uiLayer.layers.removeElement(this);
                        GameCanvas3.uiLayer.menuOpen = false;
                    }
                    else if (this.buttonLabels != null) {
                        String cmd;
                        // The left soft key opens the option submenu when options exist, otherwise
                        // it sends prefix + buttonLabels[0].
                        if ((this.buttonLabels[1] != null) && (code == -6)) {
                            if (this.options != null) {
                                this.subMenu = GameCanvas3.uiLayer.openPanel(buildOptions(), false);
                            } else {
                                cmd = this.prefix + this.buttonLabels[0];
                                executeCommand(cmd);
                            }
                        } else if ((this.buttonLabels[3] != null) && (code == -7))
                        {
                            cmd = this.prefix + this.buttonLabels[2];
                            executeCommand(cmd);
                        }
                    }
                }}
        return -1000;
    }

    /**
     * Handles pointer input. A fresh position is hit-tested in a fixed order (title arrows, soft
     * buttons, scroll signs, rows, submenu rows, pad) and each hit is replayed as a lookup key
     * code. With no new position, a pointer held on a row for more than 7 ticks confirms it.
     */
    public final int[] transform(int[] pos)
    {
        if (pos != null) {
            // Hit areas are 30 x 35 px just above top, at the left edge and the right edge of the
            // list.
            if ((this.showArrows) && (GameCanvas3.isInside(pos, this.x, this.top - 35, 30, 35))) {
                if (this.backCommand != null) {
                    GameCanvas3.sendCommand(this.backCommand);
                    this.backCommand = null;
                    GameCanvas3.uiLayer.layers.removeElement(this);
                    GameCanvas3.uiLayer.menuOpen = false;
                }
                return null;
            }


            if ((this.showArrows) && (GameCanvas3.isInside(pos, this.x + this.width - 30, this.top - 35, 30, 35))) {
                if (this.nextCommand != null) {
                    GameCanvas3.sendCommand(this.nextCommand);
                    this.backCommand = null;
                    GameCanvas3.uiLayer.layers.removeElement(this);
                    GameCanvas3.uiLayer.menuOpen = false;
                }
                return null;
            }
            // Taps on the soft buttons are replayed as lookup(-6) or lookup(-7), except in type 5
            // lists.
            if ((GameCanvas3.isInLeftButton(pos)) && (this.type != 5)) {
                GameCanvas3.lastPointer = null;
                lookup(-6);
                return null;
            }
            if ((GameCanvas3.isInRightButton(pos)) && (this.type != 5)) {
                GameCanvas3.lastPointer = null;
                lookup(-7);
                return null;
            }
            // Sign hit boxes sit at x = width, where draw placed the signs, and replay the page
            // keys obtained through getKeyCode(2) and getKeyCode(5).
            if ((this.upArrowY >= 0) && (GameCanvas3.isInside(pos, this.width, this.upArrowY - 10, 40, 28))) {
                lookup(GameCanvas3.instance.getKeyCode(2));
                GameCanvas3.lastPointer = null;
                return null;
            }

            if ((this.downArrowY >= 0) && (GameCanvas3.isInside(pos, this.width, this.downArrowY - 10, 40, 38))) {
                lookup(GameCanvas3.instance.getKeyCode(5));
                GameCanvas3.lastPointer = null;
                return null;
            }

            // Any other tap on a type 2 list replays key code 53 ('5').
            if ((this.type == 2) && (this.subMenu == null)) {
                lookup(53);
                return null;
            }
            if (((this.type == 3) || (this.type == 31)) && (this.itemsTop >= 0) && (this.subMenu == null)) {
                int i = 0;
                int fixedStart = this.fixedCount;
                int firstRow = this.fixedCount;
                if (firstRow < this.firstIndex) {
                    firstRow = this.firstIndex;
                }
                // Rows are walked from the first drawn scrolling row, adding heights to itemsTop,
                // so the y ranges match the last draw.
                for (int k = firstRow; k < firstRow + this.visibleItems; k++) {
                    MenuItem3 item = (MenuItem3)this.items.elementAt(k);
                    if (GameCanvas3.isInside(pos, 0, this.itemsTop + i, GameCanvas3.width, item.height))
                    {
                        // first tap selects, second tap on the same row confirms
                        if (this.selectedIndex != k - fixedStart) {
                            this.selectedIndex = (k - fixedStart);
                            return null;
                        }
                        lookup(-6);
                        return null;
                    }
                    i += item.height;
                }
            }
            else if (this.subMenu != null) {
                MenuItem3 item;
                int i = 0;
                // Submenu rows are tested from index 0, and j is compared directly with the
                // submenu's selectedIndex.
                for (int j = 0; j < this.subMenu.items.size(); j++) {
                    item = (MenuItem3)this.subMenu.items.elementAt(j);
                    if (GameCanvas3.isInside(pos, 0, this.subMenu.itemsTop + i, this.subMenu.width, item.height)) {
                        if (this.subMenu.selectedIndex != j)
                            this.subMenu.selectedIndex = j;
                        else
                            lookup(-6);
                        return null;
                    }
                    i += item.height;
                }
            }


            if (GameCanvas3.handlePadTouch(this)) {
                return null;
            }
            return null;
        }
        if (GameCanvas3.lastPointer != null) {
            // Long-press confirmation needs pointerHoldTicks above 7 on the same row, then clears
            // lastPointer so it fires once.
            if (((this.type == 3) || (this.type == 31)) && (this.itemsTop >= 0) && (this.subMenu == null)) {
                int pos2 = 0;
                for (int i = this.fixedCount; i < this.items.size(); i++) {
                    MenuItem3 item = (MenuItem3)this.items.elementAt(i);
                    if ((GameCanvas3.isInside(GameCanvas3.lastPointer, 0, this.itemsTop + pos2, GameCanvas3.width, item.height)) &&
                            (GameCanvas3.pointerHoldTicks > 7)) {
                        lookup(-6);
                        GameCanvas3.lastPointer = null;
                        return null;
                    }
                    pos2 += item.height;
                }
            }
            else
                if (this.subMenu != null) {
                    int pos2 = 0;
                    for (int i = 0; i < this.subMenu.items.size(); i++) {
                        MenuItem3 item = (MenuItem3)this.subMenu.items.elementAt(i);
                        if ((GameCanvas3.isInside(GameCanvas3.lastPointer, 0, this.subMenu.itemsTop + pos2, this.subMenu.width, item.height)) &&
                                (GameCanvas3.pointerHoldTicks > 7)) {
                            lookup(-6);
                            GameCanvas3.lastPointer = null;
                            return null;
                        }
                        pos2 += item.height;
                    }

                }

            return null;
        }
        return pos;
    }

    /**
     * Moves selection and paging on list, which is this list or its subMenu. Back and next
     * commands and removal from the layer stack always act on this list.
     */
    private void navigate(MenuList2 list, int keyCode)
    {
        // rowHeight only grows, to the largest span drawn, e.g. firstIndex 4 and lastIndex 8 give
        // 5.
        int size = list.lastIndex - list.firstIndex + 1;
        if (list.rowHeight < size) {
            list.rowHeight = size;
        }
        // Up and down wrap. With 10 rows and 2 headers, up from 0 goes to 7 and down from 7 goes
        // to 0.
        if (keyCode == 1)
        {
            if (list.selectedIndex > 0) {
                list.selectedIndex -= 1;
            } else {
                list.selectedIndex = (list.items.size() - list.fixedCount - 1);
            }

        }
        else if (keyCode == 6)
        {
            if (list.selectedIndex < list.items.size() - list.fixedCount - 1) {
                list.selectedIndex += 1;
            } else {
                list.selectedIndex = 0;
            }

        }
        else if (keyCode == 2)
        {
            // Page up shifts the first, last and selected indices together by the page step, then
            // clamps firstIndex to the headers and the selection to 0.
            if (list.firstIndex > list.fixedCount) {
                list.firstIndex -= list.rowHeight;
                list.lastIndex -= list.rowHeight;
                list.selectedIndex -= list.rowHeight;
				
                if (list.firstIndex < list.fixedCount) {
                    list.firstIndex = list.fixedCount;
                }
                if (list.selectedIndex < 0)
                    list.selectedIndex = 0;
            }
            else { if (this.backCommand != null) {
                GameCanvas3.sendCommand(this.backCommand);
                this.backCommand = null;
                GameCanvas3.uiLayer.layers.removeElement(this);
            }
            } } else if (keyCode == 5) {
                // Page down shifts the three indices by the page step; at the end it runs
                // nextCommand and closes this list.
                if (list.lastIndex < list.items.size() - 1) {
                    list.firstIndex += list.rowHeight;
                    list.lastIndex += list.rowHeight;
                    list.selectedIndex += list.rowHeight;
					// Keeps firstIndex on an existing row. With 12 rows, firstIndex 8 and a step
					// of 5, it reaches 13 and the overflow of -2 brings it back to 11.
					int tailOverflow = list.items.size() - 1 - list.firstIndex;
                    if (tailOverflow < 0) {
                        list.firstIndex += tailOverflow;
                    }
                    int selectedOverflow = list.items.size() - 1 - list.fixedCount - list.selectedIndex;
                    if (selectedOverflow < 0)
                        list.selectedIndex +=
                                selectedOverflow;
				}
                else { if (this.nextCommand != null) {
                    GameCanvas3.sendCommand(this.nextCommand);
					this.backCommand = null;
					GameCanvas3.uiLayer.layers.removeElement(this);
				}
				} }

				// keep the selection inside the visible range
				while (list.firstIndex > list.selectedIndex + list.fixedCount) {
					list.firstIndex -= 1;
					}
				// Only firstIndex moves, by the gap between lastIndex and the absolute selection;
				// e.g. lastIndex 9 and selection row 12 advance it by 3.
				for (int k = 0; list.lastIndex + k < 
						list.selectedIndex + list.fixedCount; k++) {
							list.firstIndex += 1;
							}  }
					

    /**
     * Acts on one selectable row. Out-of-range picks are ignored. The control character 24 after
     * the first position marks a row with sub-options; other rows send commands or, in linkMode,
     * drive server and line choice.
     */
    private void selectItem(int selection)
    {
        if ((selection < 0) || (selection + this.fixedCount >= this.items.size())) {
            return;
        }
        this.selectedIndex = selection;
        MenuItem3 item = (MenuItem3)this.items.elementAt(this.selectedIndex + this.fixedCount);
        item.text = expandSelectedItems(item.text);
        int s = item.rawText.indexOf(24);

        int k;
        if (s > 0) {
            // Without an options table, the sub-options are turned into queued menu markup and
            // this list closes.
            if (this.options == null) {
                buildMenuCommand(item, s);
                GameCanvas3.uiLayer.layers.removeElement(this);
                return;
            }
            StringBuffer option = new StringBuffer("<menu(s)(nonum)>");
            char c = item.rawText.charAt(s + 1);
            int j;
            // 'z' right after the marker lists every option.
            if (c == 'z') {
                for (k = 0; k < this.options.length; k++) {
                    option.append('|');
                    option.append(this.options[k]);
                }
            }
            else {
                // option indices are encoded as 0-9 and a-z
                for (k = s + 1; k < item.rawText.length(); k++)
                {
                    char c2 = item.rawText.charAt(k);
                    if (c2 >= 'a')
                        j = c2 - 'a' + 10;
                    else
                        j = c2 - '0';
                    // Characters outside 0-9 and a-z give indices outside 0 to 35 and are skipped;
                    // e.g. '1' gives 1 and 'c' gives 12.
                    if ((j >= 0) && (j < 36)) {
                        option.append('|');
                        option.append(this.options[j]);
                    }
                }
            }
            this.subMenu = GameCanvas3.uiLayer.openPanel(option.toString(), false);
        } else { if (this.linkMode) {
                // A row text starting with '1' carries proxy settings after that character. Its
                // line states are the comma-separated entry at the same absolute row.
                if (item.text.charAt(0) == '1') {
                    GameCanvas3.proxyConfig = item.text.substring(1);
                    lineStates = TextUtil.split(serverLineStates, ",")[this.selectedIndex + this.fixedCount];
                    // A lone "0" state logs in at once with prefix as the id; otherwise the server
                    // name is taken after the first '.' in the raw text and the line menu is
                    // queued.
                    if ((lineStates.length() == 1) && (lineStates.charAt(0) == '0')) {
                        GameCanvas3.lastId = this.prefix;
                        GameCanvas3.loginWait = 133;
                        GameCanvas3.sendLogin();
                        GameCanvas3.uiLayer.layers.removeElement(this);
                        return;
                    }
                    LoginScreen4.serverName = item.rawText.substring(item.rawText.indexOf(".") + 1).trim();
                    showLineMenu(null);
                    GameCanvas3.uiLayer.layers.removeElement(this);
                    return;
                }
                // Texts starting with character 28 or 27 are sent unchanged and close the list;
                // other linkMode rows do nothing.
                if ((item.text.charAt(0) == 28) || (item.text.charAt(0) == 27)) {
                    GameCanvas3.sendCommand(item.text);
                    GameCanvas3.uiLayer.layers.removeElement(this);
                }
            } else {
                // Empty commands are not sent, but the list still closes.
                String cmd = this.prefix + item.text;
                if (cmd.length() > 0) {
                    GameCanvas3.sendCommand(cmd);
                }
                GameCanvas3.uiLayer.layers.removeElement(this);
            }
        }
    }

    /**
     * Builds submenu markup with every option label, each after a '|'.
     */
    private String buildOptions() {
        StringBuffer option = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.options.length; i++) {
            option.append('|');
            option.append(this.options[i]);
        }
        return option.toString();
    }

    /**
     * A text that is exactly ESC unwinds the screen stack instead of being sent. The list always
     * closes, and types 2 and 4 also clear menuOpen.
     */
    private void executeCommand(String text)
    {
        if (text.equals("\033")) {
            processKey(this, this.keyChar);
        } else {
            text = expandSelectedItems(text);
            if (text.length() > 0) {
                GameCanvas3.sendCommand(text);
            }
        }
        if ((this.type == 2) || (this.type == 4)) {
            GameCanvas3.uiLayer.menuOpen = false;
        }
        GameCanvas3.uiLayer.layers.removeElement(this);
    }

    /**
     * If "mps" appears, the text from it onward is replaced by every key in tempCache followed by
     * a comma, in enumeration order; e.g. "give mps" with keys a and b gives "give a,b,".
     */
    private static String expandSelectedItems(String cmd)
    {
        int i = cmd.indexOf("mps");
        if (i > -1) {
            StringBuffer buf = new StringBuffer(cmd.substring(0, i));
            Enumeration keys = GameCanvas3.tempCache.keys();
            while (keys.hasMoreElements()) {
                buf.append((String)keys.nextElement());
                buf.append(",");
            }
            cmd = buf.toString();
        }
        return cmd;
    }

    /**
     * Pops screen markup until an entry has no "(g:" tag or its level character is below keyChar,
     * then re-pushes that entry and queues it for display. With "(g:c" above "(g:a" and keyChar
     * 'b', c is dropped and a is kept.
     */
    public static void processKey(MenuList2 list, char keyChar)
    {
        // pop screens until one below the given level is found
        String str = null;
        while (!GameCanvas3.screenStack.empty()) {
            str = (String)GameCanvas3.screenStack.pop();
            int index = str.indexOf("(g:");
            if ((index < 0) || (str.charAt(index + 3) < keyChar)) break;
            str = null;
        }

        if (str != null)
        {
            GameCanvas3.pendingMessages.addElement(str);

            GameCanvas3.screenStack.push(str);
            // For level characters 'c', 'e' up to 'w' (even offsets from 'a'), a "?" request is
            // also sent, without prefix when list is null and not at all in linkMode.
            if ((keyChar > 'a') && (keyChar < 'y') && ((keyChar - 'a') % 2 == 0))
            {
                if (list == null) {
                    GameCanvas3.sendCommand("?");
                }
                else if (!list.linkMode) {
                    GameCanvas3.sendCommand(list.prefix + "?");
                }
            }
        } else {
            // An emptied stack sends "?" and unlocks input.
            if (list != null) {
                GameCanvas3.sendCommand(list.prefix + "?");
            } else {
                GameCanvas3.sendCommand("?");
            }
            GameCanvas3.inputLocked = false;
        }
    }

    /**
     * Turns the sub-option part of rawText (after the marker at s) into queued markup. 's' makes a
     * "<r>select" line. Otherwise a menu is built, titled by the text between the first '.' and s,
     * with one choice per ';' entry.
     */
    private void buildMenuCommand(MenuItem3 item, int s)
    {
        if (item.rawText.charAt(s + 1) == 's') {
            int j = item.rawText.indexOf("|", s + 2);
            String str;
            if (j == -1)
                str = item.rawText.substring(s + 2).trim();
            else {
                str = item.rawText.substring(s + 2, j);
            }
            // The id runs up to the next '|' after "s", or to the end trimmed, e.g. "select" + id
            // + "," + prefix + text.
            String option = "<r>select" + str + ",";
            if (this.prefix != null) {
                option = option + this.prefix;
            }
            option = option + item.text;
            GameCanvas3.pendingMessages.addElement(option);
            return;
        }
        int t = 0;
        StringBuffer option = new StringBuffer("<menu");
        if (this.keyChar >= 'a') {
            option.append("(g:");
            option.append((char)(this.keyChar + '\001'));
            option.append(")");
        }
        if (this.background != null) {
            option.append("(tou:");
            option.append(this.background.substring(3));
            option.append(")");
        }
        option.append(">");
        option.append(item.rawText.substring(item.rawText.indexOf(".") + 1, s));
        t = item.rawText.indexOf(";", s + 1);
        if (t < 0)
            t = item.rawText.length();
        String str = item.rawText.substring(s + 1);
        String[] entries = TextUtil.split(str, ";");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].length() > 0) {
                char c = entries[i].charAt(0);
                entries[i] = entries[i].trim();
                // Entries starting with 'a' to 'r' expand each letter into a choice whose label
                // comes from sessionStore, falling back to extraNames; 's' is taken by the branch
                // above.
                if ((c >= 'a') && (c < 's')) {
                    for (int j = 0; j < entries[i].length(); j++) {
                        c = entries[i].charAt(j);
                        String eq = (String)GameCanvas3.sessionStore.get("" + c, GameCanvas3.tick);
                        if ((eq == null) || (eq.equals("")))
                            eq = GameCanvas3.extraNames[(c - 'a')];
                        option.append("|[");
                        if (this.prefix != null)
                            option.append(this.prefix);
                        option.append(item.text);
                        option.append(" ");
                        option.append(c);
                        option.append("]");
                        option.append(eq);
                    }
                } else {
                    // Other entries use the form "[code]label"; the first character is dropped, so
                    // "[k]Kick" gives "|[<prefix><text> k]Kick".
                    str = entries[i];
                    t = str.indexOf("]");
                    option.append("|[");
                    if (this.prefix != null)
                        option.append(this.prefix);
                    option.append(item.text);
                    option.append(" ");
                    option.append(str.substring(1, t));
                    option.append("]");
                    option.append(str.substring(t + 1));
                }
            }
        }
        GameCanvas3.pendingMessages.addElement(option.toString());
    }

    /**
     * Returns 0 whatever the vector holds.
     */
    public final byte choose(Vector items)
    {
        return 0;
    }

    /**
     * Wraps html from index 0 into new rows until the text is used up, relying on wrap to advance
     * the index. The colour ending one row (MenuItem3.lastColor) starts the next. Returns the
     * height added, which also goes into contentHeight.
     */
    public final int layoutText(String html, char start, int maxWidth)
    {
        int h = 0;
        int i = 0;
        char prev = start;
        while (i < html.length()) {
            MenuItem3 item = new MenuItem3();
            i = item.wrap(html, i, maxWidth, prev, start);
            prev = MenuItem3.lastColor;
            h += item.height;
            this.contentHeight += item.height;
            if (this.keepMarks) {
                item.mark = ((byte)2);
            }
            this.items.addElement(item);
        }
        return h;
    }

    /**
     * Needs lineStates; without it a login request is sent instead. Lines are sorted first, so
     * each choice shows its original 1-based number with its marker and status label, followed by
     * a refresh choice.
     */
    public static void showLineMenu(String title)
    {
        if ((lineStates == null) || (lineStates.length() == 0)) {
            GameCanvas3.sendLogin();
            return;
        }

        if (title == null) {
            title = "选线列表:";
        }
        StringBuffer builder = new StringBuffer("<menu(g:a)(b)>");
        builder.append(title);
        int[] mapping = sortLines();
        for (int i = 0; i < lineStates.length(); i++) {
            builder.append("|[\033selectLine" + mapping[i] + "]\033" + lineStatusChars[(lineStates.charAt(i) - '0')] + mapping[i] + "线(" + lineStatusNames[(lineStates.charAt(i) - '0')] + ")");
        }

        builder.append("|[\033updateLine]刷新各线状态");

        GameCanvas3.pendingMessages.addElement(builder.toString());
    }

    // sorts the line states and returns the line numbers in the new order
    private static int[] sortLines()
    {
        // A selection sort of the state characters that moves 1-based line numbers along with
        // them. "31" becomes "13" with mapping {2, 1}, and lineStates is replaced by the sorted
        // text.
        char[] chars = lineStates.toCharArray();
        int[] mapping = new int[lineStates.length()];
        for (int i = 0; i < mapping.length; i++) {
            mapping[i] = (i + 1);
        }
        int firstNewIdx = 1;
        for (int a = 0; a < chars.length; a++) {
            int min = a;
            char minChar = chars[a];
            for (int b = a + 1; b < chars.length; b++) {
                if (chars[b] < minChar) {
                    min = b; firstNewIdx = mapping[b]; minChar = chars[b];
                }
            }
            if (min != a) {
                char c = chars[a];
                chars[a] = chars[min];
                chars[min] = c;
                int d = mapping[a];
                mapping[a] = firstNewIdx;
                mapping[min] = d;
            }
        }
        lineStates = new String(chars);
        return mapping;
    }


    /**
     * Clears the shared images and line data, so images reload when next drawn and line states
     * must be supplied again.
     */
    public static void staticSuperCleaningRoutine() {
        MenuList2.halfPhotoImage = null;
        MenuList2.arrowIcon = null;
        MenuList2.serverLineStates = null;
        MenuList2.lineStates = null;
    }

    /**
     * Repeats the static setup: reports the load again and rebuilds both line-status tables.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hf");
    MenuList2.lineStatusNames = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
    MenuList2.lineStatusChars = new char[] { 'a', ':', '1', '8', '<' };
    }
}
