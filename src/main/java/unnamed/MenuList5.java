/*
 * Displays and runs a scrollable text menu on a MIDP canvas. addItems wraps text into ListItem9
 * rows, and draw paints them between listTop and listBottom. Around the rows it can add a fixed
 * header block, a single title row, a footer, scroll markers, soft keys and a nested subMenu drawn
 * on top. Key presses go through getSize, and touches go through transform, which often calls
 * getSize with made-up key codes. Both update selectedIndex, firstVisible and lastVisible; on
 * activation they send command strings through MainCanvas4 and remove this menu from the
 * controller's menuStack. draw records lastVisible, visibleItemCount, itemsTopY and the marker
 * positions that the input handlers read, so touch hit tests match the most recent frame.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One instance is one menu; subMenu may hold a second instance, which draw paints after everything
 * else and getSize feeds the same keys while it is open.
 */
public final class MenuList5 implements Renderer4
{
    public boolean showHalfPhoto;
    public static Image halfPhotoImage;
    /**
     * ListItem9 rows; the first fixedCount rows are a header that never scrolls, and the rest are
     * selectable, so the selected row is items[selectedIndex + fixedCount].
     */
    public Vector items;
    /**
     * Top pixel of the list window; listBottom - listTop is the usable height that every fit check
     * compares against.
     */
    public int listTop;
    public int listBottom;
    /**
     * Pixels filled by the most recent draw, reset to 0 at the start of each draw; paging right in
     * getSize uses it to estimate rows per page.
     */
    public int usedHeight;
    /**
     * Sum of the heights added by addItems; scrolling and scroll markers only apply when it
     * exceeds the window height.
     */
    public int totalHeight;
    /**
     * Absolute indices into items; draw sets lastVisible to the last row that fit.
     */
    public int firstVisible;
    public int lastVisible;
    /**
     * Relative to fixedCount, so 0 is the first row after the header.
     */
    public int selectedIndex;
    public int itemWidth;
    public int fixedCount;
    /**
     * Four slots: [1] and [3] are the left and right labels draw shows, and [0] and [2] are the
     * commands those soft keys run.
     */
    public String[] softKeys;
    public String[] subMenuLabels;
    public int menuType;
    public String prefix = "";
    public String footerText;
    /**
     * Level character compared against the "(g:" markers in goBack; openItemMenu writes menuKey +
     * 1 into the menus it builds.
     */
    public char menuKey;
    public int left;
    public boolean hasNumbers;
    public boolean locked;
    /**
     * -1 draws no button background, -3 draws the tiled "tou5" background, 100 draws a filled,
     * outlined box, and any other value draws a touch button.
     */
    public int state;
    public byte softKeyMode;
    public MenuList5 subMenu;
    /**
     * Rows moved per page in moveSelection, raised there to at least the number of rows currently
     * shown.
     */
    public int pageStep;
    /**
     * Title row drawn one lineHeight above the list; when set, the first draw pushes listTop down
     * to make room for it.
     */
    public ListItem9 singleItem;
    /**
     * 'c', 'l' or 'r' position the title row; the default 'm' matches no case, so the title starts
     * at left with the full itemWidth.
     */
    public char align;
    public int lineHeight;
    public boolean layoutDone;
    /**
     * While true, draw keeps row states that addItems set to 2 and promotes one of them to the
     * highlight; the next key press only clears the flag.
     */
    public boolean keepSelection = false;
    /**
     * Reveal animation: each draw increments scrollDelay, and once it is non-negative one more row
     * is revealed and the delay restarts at 0, so a negative start postpones the first reveal.
     */
    public boolean scrolling = false;
    public int scrollDelay = 2;
    /**
     * Rows revealed so far by the animation, counted from index 0 including the header rows.
     */
    public int visibleCount;
    /**
     * Shared footer sprite, fetched lazily on the first footer draw and painted from the next one
     * on.
     */
    public static SpriteAnimation2 statusIcon;
    public String touCode;
    public String backTarget;
    public String forwardTarget;
    /**
     * Comma-separated codes indexed by absolute item index; selectItem copies one entry into
     * lineSelection.
     */
    public static String lineCodeList;
    public boolean showArrows;
    /**
     * Menu id 11 makes key '0' pick the tenth row.
     */
    public int menuId;
    /**
     * Scrollable rows fully drawn by the last non-animated draw; transform hit-tests exactly this
     * many rows.
     */
    public int visibleItemCount;
    /**
     * -1000 means hidden; transform only tests a marker's hit box when its y is non-negative.
     */
    public int upArrowY;
    public int downArrowY;
    /**
     * Y of the first scrollable row; a non-animated draw sets it to -1000 first and then to the y
     * below the header rows, and transform requires it to be non-negative.
     */
    public int itemsTopY;

    public MenuList5(int menuType)
    {
        this.menuType = menuType;
        this.singleItem = null;
        this.align = 109; // 'm'
        this.layoutDone = false;
        // Leaves a 10-pixel margin on each side of the screen.
        this.itemWidth = MainCanvas4.screenWidth - 20;
        this.touCode = null;
        this.items = new Vector();
    }

    /**
     * Paints the background, the title row, the frame, the rows (either the reveal animation or
     * the normal window starting at firstVisible), the footer, the scroll markers, the soft keys,
     * the subMenu and the photo, in that order, so later layers cover earlier ones.
     */
    public final void draw(Graphics graphics)
    {
        int index;
        if (this.touCode != null)
        {
            MainCanvas4.instance.drawTiled(graphics, this.touCode, 0, 0,
                                             MainCanvas4.screenWidth,
                                             MainCanvas4.screenHeight);
        }
        if (this.singleItem != null)
        {
            this.singleItem.state = 0;
            // Reserves one line above the list for the title; layoutDone stops listTop from
            // drifting down by lineHeight on every frame.
            if (!this.layoutDone)
            {
                this.listTop = this.listTop + this.lineHeight;
                this.layoutDone = true;
            }
            // Clears any list clip left from the previous frame so the title can draw above the
            // list window.
            graphics.setClip(0, 0, MainCanvas4.screenWidth,
                             MainCanvas4.screenHeight);
            int drawWidth = this.itemWidth;
            int drawX = this.left;
            // Example with left 10, itemWidth 220 and title width 100: 'c' gives drawX 10 + 60 =
            // 70, 'l' gives 13, and 'r' gives 10 + 120 - 3 = 127.
            switch (this.align)
            {
            case 99: // 'c'
                drawWidth = this.itemWidth;
                drawX = this.left + (this.itemWidth - this.singleItem.width) /
                        2;
                break;
            case 108: // 'l'
                drawWidth = this.singleItem.width;
                drawX = this.left + 3;
                break;
            case 114: // 'r'
                drawWidth = this.singleItem.width;
                drawX = this.left + (this.itemWidth - this.singleItem.width) - 3;
            }
            // The button spans both the title line and the list, 15 pixels wider on each side than
            // itemWidth.
            if (this.state != -1 && this.state != -3)
            {
                MainCanvas4.instance.drawTouchButton(graphics, this.left - 15,
                                                       this.listTop -
                                                       this.lineHeight - 2,
                                                       this.itemWidth + 30,
                                                       this.listBottom -
                                                       this.listTop +
                                                       this.lineHeight + 4);
            }
            if (this.showArrows)
            {
                // frameCounter % 4 makes the arrows move 0 to 3 pixels in step with the frame
                // count; the right arrow is the mirror image, 15 pixels further in to allow for
                // its width.
                MainCanvas4.instance.drawArrow(graphics,
                                                 15 * 2 +
                                                 MainCanvas4.frameCounter % 4,
                                                 this.listTop - this.lineHeight,
                                                 0);
                MainCanvas4.instance.drawArrow(graphics,
                                                 MainCanvas4.screenWidth -
                                                 15 * 2 -
                                                 MainCanvas4.frameCounter % 4 -
                                                 15,
                                                 this.listTop - this.lineHeight,
                                                 1);
            }
            // A title wider than the window is clamped to itemWidth and gets true for the last
            // argument, the same flag draw passes for a selected row wider than the window.
            if (this.singleItem.width > this.itemWidth)
            {
                this.singleItem.maxWidth = this.itemWidth;
                this.singleItem.draw(graphics, 16777215, this.left,
                                     this.listTop - this.lineHeight, true);
            }
            else
            {
                this.singleItem.maxWidth = drawWidth;
                this.singleItem.draw(graphics, 16777215, drawX,
                                     this.listTop - this.lineHeight, false);
            }
        }
        if (this.state == 100)
        {
            graphics.setClip(0, 0, MainCanvas4.screenWidth,
                             MainCanvas4.screenHeight);
            // Box state: a filled rectangle with a differently coloured outline, 5 pixels wider
            // than the window on each side.
            graphics.setColor(5786911);
            graphics.fillRect(this.left - 5, this.listTop - 2, this.itemWidth + 10,
                              this.listBottom - this.listTop + 2);
            graphics.setColor(16710297);
            graphics.drawRect(this.left - 5, this.listTop - 2, this.itemWidth + 10,
                              this.listBottom - this.listTop + 2);
        }
        else if (this.state == -3)
        {
            MainCanvas4.instance.drawTiled(graphics, "tou5", this.left,
                                             this.listTop - 2, this.itemWidth,
                                             this.listBottom - this.listTop + 2);
        }
        else if (this.state != -1 && this.singleItem == null)
        {
            MainCanvas4.instance.drawTouchButton(graphics, this.left - 15,
                                                   this.listTop - 2,
                                                   this.itemWidth + 30,
                                                   this.listBottom -
                                                   this.listTop + 4);
        }
        // Both branches below stack rows downward from 0, so usedHeight ends as the height
        // actually drawn.
        this.usedHeight = 0;
        if (this.scrolling)
        {
            this.scrollDelay++;
            if (this.scrollDelay >= 0)
            {
                // Once every row has been revealed, scrolling turns off and the next draw takes
                // the normal windowed branch.
                if (this.visibleCount < this.items.size())
                {
                    if (this.usedHeight <= this.listBottom - this.listTop)
                    {
                        this.visibleCount++;
                    }

                }
                else
                {
                    this.scrolling = false;
                }
                this.scrollDelay = 0;
            }
            // Revealed rows are drawn from index 0 with state 1 and delay 1000; drawing stops at
            // the first row that would overflow the window.
            for (index = 0; index < this.visibleCount; index++)
            {
                ListItem9 item;
                (item = (ListItem9) this.items.elementAt(index)).state = 1;
                item.delay = 1000;
                item.maxWidth = this.itemWidth;
                if (this.usedHeight + item.height <= this.listBottom -
                    this.listTop)
                {
                    item.draw(graphics, 0, this.left,
                              this.listTop + this.usedHeight,
                              index == this.selectedIndex + this.fixedCount &&
                              this.menuType == 3 &&
                              item.width > this.itemWidth);
                    this.usedHeight += item.height;
                }
                else
                {
                    break;
                }
            }
            // Marks the whole list as shown, so paging forward has nothing left to reach until a
            // normal draw recomputes lastVisible.
            this.lastVisible = this.items.size() - 1;
        }
        else
        {
            this.itemsTopY = -1000;
            // Header rows are drawn in white (16777215) and clipped to the window; their flag is
            // set when their text is wider than their own maxWidth.
            for (index = 0; index < this.fixedCount; index++)
            {
                ListItem9 fixedItem = (ListItem9) this.items.elementAt(index);
                graphics.setClip(this.left, this.listTop, this.itemWidth,
                                 this.listBottom - this.listTop);
                fixedItem.draw(graphics, 16777215, this.left,
                               this.listTop + this.usedHeight,
                               fixedItem.width > fixedItem.maxWidth);
                this.usedHeight += fixedItem.height;
            }
            this.itemsTopY = this.listTop + this.usedHeight;
            boolean reachedEnd = false;
            // scrollable items continue after the fixed ones, starting no earlier than firstVisible
            if (index < this.firstVisible)
            {
                index = this.firstVisible;
            }
            boolean hasHighlighted = false;
            this.visibleItemCount = 0;
            // Fit is checked before each row is drawn, so usedHeight never passes the window
            // height, and the loop ends only through one of its two breaks.
            while (this.usedHeight <= this.listBottom - this.listTop)
            {
                if (index == this.items.size())
                {
                    reachedEnd = true;
                    break;
                }
                // Counted before the fit check; a row that does not fit is removed from the count
                // after the loop.
                this.visibleItemCount++;
                ListItem9 item = (ListItem9) this.items.elementAt(index);
                // Without keepSelection every row is reset to 0. With it, only the first row in
                // state 2 is promoted to 1, and only if no earlier row was already 1.
                if (!this.keepSelection)
                {
                    item.state = 0;
                }
                if (item.state == 1)
                {
                    hasHighlighted = true;
                }
                if (item.state == 2 && !hasHighlighted)
                {
                    item.state = 1;
                    hasHighlighted = true;
                }
                // Example with a 100-pixel window and 30-pixel rows: three rows use 90 pixels, and
                // the fourth would reach 120 and breaks the loop, with the count at 4.
                if (this.listTop + this.usedHeight + item.height >
                    this.listBottom)
                {
                    break;
                }
                graphics.setClip(this.left, this.listTop, this.itemWidth,
                                 this.listBottom - this.listTop);
                // Types 3 and 31 paint a background bar behind the selected row before drawing its
                // text.
                if (index == this.selectedIndex + this.fixedCount &&
                    (this.menuType == 3 || this.menuType == 31))
                {
                    graphics.setColor(11112142);
                    graphics.fillRect(this.left, this.listTop + this.usedHeight,
                                      this.itemWidth, item.height);
                }
                item.maxWidth = this.itemWidth;
                item.draw(graphics, 0, this.left, this.listTop + this.usedHeight,
                          index == this.selectedIndex + this.fixedCount &&
                          this.menuType == 3 &&
                          item.width > item.maxWidth);
                this.usedHeight += item.height;
                this.lastVisible = index;
                index++;
            }
            // Removes the extra count from an overflow break; in the example above
            // visibleItemCount drops from 4 to 3.
            if (!reachedEnd)
            {
                this.visibleItemCount--;
            }
            // If no row carries the highlight, keepSelection turns off so the next key press is
            // not swallowed.
            if (!hasHighlighted)
            {
                this.keepSelection = false;
            }
        }
        if (this.footerText != null)
        {
            MainCanvas4.instance.drawTouchButton(graphics, this.left - 15,
                                                   this.listBottom + 7,
                                                   this.itemWidth + 30,
                                                   MainCanvas4.fontHeight + 6);
            graphics.setColor(14180222);
            graphics.fillRect(this.left, this.listBottom + 10, this.itemWidth,
                              MainCanvas4.fontHeight);
            graphics.setColor(16777215);
            // Anchor 1 | 16 is HCENTER | TOP, centring the footer text on the screen.
            graphics.drawString(this.footerText, MainCanvas4.screenWidth / 2,
                                this.listBottom + 10, 1 | 16);
            // The first footer draw only fetches sprite 203; it is drawn from the next frame on.
            if (statusIcon == null)
            {
                statusIcon = Actor5.findSprite(203);
            }
            else
            {
                statusIcon.draw(graphics, null, MainCanvas4.screenWidth - 33,
                                this.listBottom + 22, 1,
                                MainCanvas4.frameCounter);
            }
        }
        // Hides both markers first so transform ignores hit boxes from an older frame.
        this.upArrowY = this.downArrowY = -1000;
        // Markers appear only when the content is taller than the window, the type is not 6 and no
        // reveal animation is running.
        if (this.totalHeight > this.listBottom - this.listTop &&
            this.menuType != 6)
        {
            int bounce = MainCanvas4.frameCounter % 4;
            if (!this.scrolling)
            {
                // Up marker when rows are hidden above (firstVisible is past the header); down
                // marker when rows remain after lastVisible.
                if (this.firstVisible > this.fixedCount)
                {
                    this.upArrowY = this.listTop + 0 - bounce + 3;
                    MainCanvas4.instance.drawSmallDot(graphics, this.itemWidth,
                                                        this.upArrowY, 2);
                }
                if (this.lastVisible < this.items.size() - 1)
                {
                    this.downArrowY = this.listBottom - 12 + bounce;
                    MainCanvas4.instance.drawSmallDot(graphics, this.itemWidth,
                                                        this.downArrowY, 3);
                }
            }
        }
        if (this.softKeys != null)
        {
            // The third argument is true only in softKeyMode 2.
            MainCanvas4.instance.drawSoftkeys(graphics, this.softKeys[1],
                                                this.softKeys[3],
                                                this.softKeyMode == 2);
        }
        if (this.subMenu != null)
        {
            // Drawn after the parent so the submenu covers it.
            this.subMenu.draw(graphics);
        }
        if (this.showHalfPhoto)
        {
            if (halfPhotoImage == null)
            {
                // Loaded once and shared by all menus; staticSuperCleaningRoutine clears it, and
                // it reloads on next use.
                halfPhotoImage = MainCanvas4.loadImage("halfPhoto");
            }
            graphics.setClip(0, 0, MainCanvas4.screenWidth,
                             MainCanvas4.screenHeight);
            // Anchor 40 is BOTTOM | RIGHT, so the image's bottom-right corner sits at (screenWidth
            // - 10, listTop - 4).
            graphics.drawImage(halfPhotoImage, MainCanvas4.screenWidth - 10,
                               this.listTop - 4, 40);
        }
    }

    /**
     * Key handler; despite the name it returns -1000 on every path. Flags are checked first, then
     * an open subMenu, then list types 3/31, then scrolling of other types, and finally soft keys.
     */
    public final int getSize(int keyCode)
    {
        // Action values follow the MIDP Canvas game actions: 1 up, 6 down, 2 left, 5 right, 8
        // fire.
        int action = MainCanvas4.toGameAction(keyCode);
        // A pending highlight or a running reveal swallows one key press; clearing scrolling makes
        // the next draw show the normal window at once.
        if (this.keepSelection)
        {
            this.keepSelection = false;
            return -1000;
        }
        if (this.scrolling)
        {
            this.scrolling = false;
            return -1000;
        }
        if (this.subMenu != null)
        {
            // Key -7 (the right button, as transform maps it) only closes the submenu.
            if (keyCode == -7)
            {
                this.subMenu = null;
            }
            else if (keyCode == -6 || action == 8)
            {
                // Command = prefix, plus the selected parent row's text for type 3, plus the
                // chosen submenu row's text with "mps" expanded; afterwards both menus close and
                // the controller is released.
                String command = this.prefix;
                if (this.menuType == 3)
                {
                    ListItem9 selected = (ListItem9) this.items.elementAt(this.selectedIndex +
                                                                        this.
                                                                        fixedCount);
                    command = command + selected.text;
                }
                ListItem9 subItem;
                (subItem = (ListItem9) this.subMenu.items.elementAt(this.subMenu.
                                                                   selectedIndex +
                                                                   this.subMenu.
                                                                   fixedCount)).text =
                    expandPlaceholder(subItem.text);
                MainCanvas4.sendMessage(command + subItem.text);
                this.subMenu = null;
                MainCanvas4.controller.busy = false;
                MainCanvas4.controller.menuStack.removeElement(this);
            }
            else
            {
                // Other keys move the submenu's selection, not this menu's.
                this.moveSelection(this.subMenu, action);
            }
        }
        else if (this.menuType == 3 || this.menuType == 31)
        {
            if (keyCode == -7)
            {
                // Going back reopens an earlier menu only when the menu is unlocked and either
                // unnumbered or its menuKey is above 'a' (97); the menu is removed in both cases.
                if (!this.locked && (!this.hasNumbers ||
                                     this.hasNumbers && this.menuKey > 97))
                {
                    goBack(this, this.menuKey);
                    MainCanvas4.controller.menuStack.removeElement(this);
                }
                else
                {
                    MainCanvas4.controller.menuStack.removeElement(this);
                }
            }
            else if (keyCode >= 48 && keyCode <= 57)
            {
                int digitIndex;
                // Keys '1' to '9' (49 to 57) select rows 0 to 8; '0' gives -1, which selectItem
                // ignores, except in menu 11 where it selects row 9.
                if (this.menuId == 11 && keyCode == 48)
                {
                    digitIndex = 9;
                }
                else
                {
                    digitIndex = keyCode - 49;
                }
                this.selectItem(digitIndex);
            }
            else if (keyCode == -6 || action == 8)
            {
                if (this.locked)
                {
                    // A locked menu resets the login screen state and starts a 60-tick message
                    // timer before activating the row.
                    LoginScreen8.state = 0;
                    MainCanvas4.messageTimer = 60;
                }
                this.selectItem(this.selectedIndex);
            }
            else
            {
                this.moveSelection(this, action);
            }
        }
        else if (action == 1)
        {
            // Non-list menus scroll one row per up or down press, and only when the content
            // overflows the window.
            if (this.totalHeight > this.listBottom - this.listTop &&
                this.firstVisible > 0)
            {
                this.firstVisible--;
            }
        }
        else if (action == 6)
        {
            if (this.totalHeight > this.listBottom - this.listTop &&
                this.lastVisible < this.items.size() - 1)
            {
                this.firstVisible++;
            }
        }
        else if (action == 2)
        {
            // Pages back by walking upward from firstVisible - 1 and adding row heights until a
            // row no longer fits. With a 100-pixel window, 30-pixel rows and firstVisible 7, rows
            // 6, 5 and 4 sum to 90, row 3 would reach 120, so firstVisible becomes 4.
            if (this.firstVisible > 0)
            {
                // walk back one page from the current top
                this.lastVisible = this.firstVisible - 1;
                int pageHeight = 0;
                while (true)
                {
                    if (this.lastVisible >= 0)
                    {
                        if ((pageHeight += ((ListItem9) this.items.elementAt(this.
                                                                            lastVisible)).
                             height) <= this.listBottom - this.listTop)
                        {
                            this.lastVisible--;
                            continue;
                        }
                        this.firstVisible = this.lastVisible + 1;
                        break;
                    }
                    // Ran out of rows before filling a page, so the window starts at the top.
                    this.firstVisible = 0;
                    break;
                }
            }
            else if (this.backTarget != null)
            {
                // Already at the top: the back target is sent, and this menu closes and releases
                // the controller.
                MainCanvas4.sendMessage(this.backTarget);
                this.backTarget = null;
                MainCanvas4.controller.menuStack.removeElement(this);
                MainCanvas4.controller.busy = false;
            }
        }
        else if (action == 5)
        {
            if (this.lastVisible < this.items.size() - 1)
            {
                // The new page starts after the last shown row. Rows per page is estimated as
                // usedHeight / fontHeight. Example: 20 items, usedHeight 100, fontHeight 20 (5
                // rows) and lastVisible 17 give 18, which is above 15, so firstVisible becomes 20
                // - 5 + 1 = 16.
                this.firstVisible = 1 + this.lastVisible;
                if (this.firstVisible > this.items.size() -
                    this.usedHeight / MainCanvas4.fontHeight)
                {
                    this.firstVisible = this.items.size() -
                                        this.usedHeight /
                                        MainCanvas4.fontHeight + 1;
                }
            }
            else if (this.forwardTarget != null)
            {
                MainCanvas4.sendMessage(this.forwardTarget);
                this.backTarget = null;
                MainCanvas4.controller.menuStack.removeElement(this);
                MainCanvas4.controller.busy = false;
            }
        }
        else if (this.softKeys == null && this.menuType == 2)
        {
            // Type 2 menus without soft keys close on any remaining key, going back first when
            // menuKey is non-zero.
            if (this.menuKey > '\000')
            {
                goBack(this, this.menuKey);
            }
            MainCanvas4.controller.menuStack.removeElement(this);
            MainCanvas4.controller.busy = false;
        }
        else if (this.softKeys != null)
        {
            if (this.softKeys[1] != null && keyCode == -6)
            {
                // With subMenuLabels, the left soft key opens a submenu of those labels instead of
                // running softKeys[0].
                if (this.subMenuLabels != null)
                {
                    this.subMenu = MainCanvas4.controller.appendLine(this.buildSubMenuString(),
                                                                       false);
                }
                else
                {
                    this.runCommand(this.prefix + this.softKeys[0]);
                }
            }
            else if (this.softKeys[3] != null && keyCode == -7)
            {
                this.runCommand(this.prefix + this.softKeys[2]);
            }
        }
        return -1000;
    }

    /**
     * Touch handler. With a new point it tests, in order: the title arrows, the soft buttons, the
     * scroll markers, type 2 dismissal, rows, submenu rows and the keypad, and every such path
     * returns null. Without a point it checks for a long press on the held pointer.
     */
    public final int[] transform(int[] point)
    {
        if (point != null)
        {
            // Two 30x35 areas above the list's left and right ends match the title arrows; outside
            // them a tap does nothing when no target is set.
            if (this.showArrows &&
                MainCanvas4.isInRect(point, this.left, this.listTop - 35, 30, 35))
            {
                if (this.backTarget != null)
                {
                    MainCanvas4.sendMessage(this.backTarget);
                    this.backTarget = null;
                    MainCanvas4.controller.menuStack.removeElement(this);
                    MainCanvas4.controller.busy = false;
                }
                return null;
            }
            if (this.showArrows &&
                MainCanvas4.isInRect(point, this.left + this.itemWidth - 30,
                                       this.listTop - 35, 30, 35))
            {
                if (this.forwardTarget != null)
                {
                    MainCanvas4.sendMessage(this.forwardTarget);
                    this.backTarget = null;
                    MainCanvas4.controller.menuStack.removeElement(this);
                    MainCanvas4.controller.busy = false;
                }
                return null;
            }
            // pointerCurrent is cleared so the long-press check cannot fire again for the same
            // touch; the tap then acts as the matching soft key code.
            if (MainCanvas4.isInLeftButton(point) && this.menuType != 5)
            {
                MainCanvas4.pointerCurrent = null;
                this.getSize(-6);
                return null;
            }
            if (MainCanvas4.isInRightButton(point) && this.menuType != 5)
            {
                MainCanvas4.pointerCurrent = null;
                this.getSize(-7);
                return null;
            }
            // The marker hit boxes start at x = itemWidth and are taller than the markers, and act
            // like left and right key presses, which page.
            if (this.upArrowY >= 0 && MainCanvas4.isInRect(point, this.itemWidth,
                                                             this.upArrowY - 10, 40,
                                                             28))
            {
                this.getSize(MainCanvas4.instance.getKeyCode(2));
                MainCanvas4.pointerCurrent = null;
                return null;
            }
            if (this.downArrowY >= 0 && MainCanvas4.isInRect(point, this.itemWidth,
                                                               this.downArrowY - 10,
                                                               40, 38))
            {
                this.getSize(MainCanvas4.instance.getKeyCode(5));
                MainCanvas4.pointerCurrent = null;
                return null;
            }
            if (this.menuType == 2 && this.subMenu == null)
            {
                // Any other tap on a type 2 menu is passed on as key code 53, the '5' key.
                this.getSize(53);
                return null;
            }
            // Rows are stacked from itemsTopY starting at the first scrollable row shown, across
            // the full screen width. The first tap on a row selects it and a second tap on the
            // same row activates it through -6.
            if ((this.menuType == 3 || this.menuType == 31) &&
                this.itemsTopY >= 0 && this.subMenu == null)
            {
                int offsetY = 0;
                int indexShift = this.fixedCount;
                int firstRow = (this.firstVisible > this.fixedCount ? this.firstVisible : this.fixedCount);
                for (int index = firstRow;
                     index < firstRow + this.visibleItemCount; index++)
                {
                    ListItem9 item = (ListItem9) this.items.elementAt(index);
                    if (MainCanvas4.isInRect(point, 0, this.itemsTopY + offsetY,
                                               MainCanvas4.screenWidth,
                                               item.height))
                    {
                        if (this.selectedIndex != index - indexShift)
                        {
                            this.selectedIndex = index - indexShift;
                            return null;
                        }
                        this.getSize(-6);
                        return null;
                    }
                    offsetY += item.height;
                }
            }
            else if (this.subMenu != null)
            {
                int offsetY = 0;
                // Submenu rows are matched from index 0 and compared directly with
                // subMenu.selectedIndex, with no fixedCount offset.
                for (int index = 0; index < this.subMenu.items.size(); index++)
                {
                    ListItem9 item = (ListItem9) this.subMenu.items.elementAt(index);
                    if (MainCanvas4.isInRect(point, 0,
                                               this.subMenu.itemsTopY + offsetY,
                                               this.subMenu.itemWidth, item.height))
                    {
                        if (this.subMenu.selectedIndex != index)
                        {
                            this.subMenu.selectedIndex = index;
                        }
                        else
                        {
                            this.getSize(-6);
                        }
                        return null;
                    }
                    offsetY += item.height;
                }
            }
            if (MainCanvas4.handleKeypadTouch(this))
            {
                return null;
            }
            return null;
        }
        // no new touch: a long press on an item activates it
        if (MainCanvas4.pointerCurrent != null)
        {
            // A pointer held over a row for more than 7 ticks activates it; rows are stacked from
            // itemsTopY starting at fixedCount.
            if ((this.menuType == 3 || this.menuType == 31) &&
                this.itemsTopY >= 0 && this.subMenu == null)
            {
                int offsetY = 0;
                for (int index = this.fixedCount; index < this.items.size();
                     index++)
                {
                    ListItem9 item = (ListItem9) this.items.elementAt(index);
                    if (MainCanvas4.isInRect(MainCanvas4.pointerCurrent, 0,
                                               this.itemsTopY + offsetY,
                                               MainCanvas4.screenWidth,
                                               item.height) &&
                        MainCanvas4.holdTicks > 7)
                    {
                        this.getSize(-6);
                        MainCanvas4.pointerCurrent = null;
                        return null;
                    }
                    offsetY += item.height;
                }
            }
            else if (this.subMenu != null)
            {
                int offsetY = 0;
                for (int index = 0; index < this.subMenu.items.size(); index++)
                {
                    ListItem9 item = (ListItem9) this.subMenu.items.elementAt(index);
                    if (MainCanvas4.isInRect(MainCanvas4.pointerCurrent, 0,
                                               this.subMenu.itemsTopY + offsetY,
                                               this.subMenu.itemWidth,
                                               item.height) &&
                        MainCanvas4.holdTicks > 7)
                    {
                        this.getSize(-6);
                        MainCanvas4.pointerCurrent = null;
                        return null;
                    }
                    offsetY += item.height;
                }
            }
            return null;
        }
        return point;
    }

    /**
     * Moves selection in the given menu. Up and down step one row and wrap around; left and right
     * move the window and the selection by pageStep and clamp both. Then the window is shifted so
     * the selected row falls inside it.
     */
    private void moveSelection(MenuList5 menu, int action)
    {
        // Rows in the last drawn window; pageStep never shrinks below this.
        int shown = menu.lastVisible - menu.firstVisible + 1;
        if (menu.pageStep < shown)
        {
            menu.pageStep = shown;
        }
        if (action == 1)
        {
            if (menu.selectedIndex > 0)
            {
                menu.selectedIndex--;
            }
            else
            {
                // Wraps from the first selectable row to the last; with 12 items and fixedCount 2,
                // selectedIndex becomes 9.
                menu.selectedIndex = menu.items.size() - menu.fixedCount - 1;
            }
        }
        else if (action == 6)
        {
            if (menu.selectedIndex < menu.items.size() - menu.fixedCount - 1)
            {
                menu.selectedIndex++;
            }
            else
            {
                menu.selectedIndex = 0;
            }
        }
        else if (action == 2)
        {
            if (menu.firstVisible > menu.fixedCount)
            {
                // Window and selection move back together; firstVisible is clamped at the header
                // end and selectedIndex at 0.
                menu.firstVisible -= menu.pageStep;
                menu.lastVisible -= menu.pageStep;
                menu.selectedIndex -= menu.pageStep;
                if (menu.firstVisible < menu.fixedCount)
                {
                    menu.firstVisible = menu.fixedCount;
                }
                if (menu.selectedIndex < 0)
                {
                    menu.selectedIndex = 0;
                }
            }
            else if (this.backTarget != null)
            {
                MainCanvas4.sendMessage(this.backTarget);
                this.backTarget = null;
                MainCanvas4.controller.menuStack.removeElement(this);
            }
        }
        else if (action == 5)
        {
            if (menu.lastVisible < menu.items.size() - 1)
            {
                // Example with 10 items, fixedCount 0, firstVisible 4, lastVisible 7, pageStep 4
                // and selection 6: the values become 8, 11 and 10. firstVisible 8 still fits (9 -
                // 8 = 1), and the selection overflow 9 - 10 = -1 pulls it back to 9.
                menu.firstVisible += menu.pageStep;
                menu.lastVisible += menu.pageStep;
                menu.selectedIndex += menu.pageStep;
                int firstOverflow;
                if ((firstOverflow = menu.items.size() - 1 - menu.firstVisible) < 0)
                {
                    menu.firstVisible += firstOverflow;
                }
                int selectionOverflow;
                if ((selectionOverflow = menu.items.size() - 1 - menu.fixedCount -
                                         menu.selectedIndex) < 0)
                {
                    menu.selectedIndex += selectionOverflow;
                }
            }
            else if (this.forwardTarget != null)
            {
                MainCanvas4.sendMessage(this.forwardTarget);
                this.backTarget = null;
                MainCanvas4.controller.menuStack.removeElement(this);
            }
        }
        // keep the selected item inside the visible window
        while (menu.firstVisible > menu.selectedIndex + menu.fixedCount)
        {
            menu.firstVisible--;
        }
        // Scrolls down until the selected row is not below the window; lastVisible itself stays
        // put, so step tracks how far the window has moved, and the next draw recomputes it.
        for (int step = 0; menu.lastVisible + step < menu.selectedIndex + menu.fixedCount;
             step++)
        {
            menu.firstVisible++;
        }
    }

    /**
     * Activates selectable row index. Out-of-range indices, including -1 from key '0', are
     * ignored. The row's text is rewritten in place with "mps" expanded, so a later activation
     * sees the expanded text.
     */
    private void selectItem(int index)
    {
        if (index >= 0 && index + this.fixedCount < this.items.size())
        {
            this.selectedIndex = index;
            ListItem9 item;
            (item = (ListItem9) this.items.elementAt(this.selectedIndex +
                                                    this.fixedCount)).text =
                expandPlaceholder(item.text);
            int markerIndex;
            // A character with code 24 after the label's first position marks a row that opens a
            // further menu rather than sending its text directly.
            if ((markerIndex = item.label.indexOf(24)) > 0)
            {
                if (this.subMenuLabels == null)
                {
                    // Without subMenuLabels, the row's own option menu is queued and this menu
                    // closes.
                    this.openItemMenu(item, markerIndex);
                    MainCanvas4.controller.menuStack.removeElement(this);
                    return;
                }
                StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
                // 'z' after the marker lists every label; otherwise each following character is
                // read as a base-36 index into subMenuLabels.
                if (item.label.charAt(markerIndex + 1) == 'z')
                {
                    for (int labelIndex = 0; labelIndex < this.subMenuLabels.length;
                         labelIndex++)
                    {
                        buffer.append('|');
                        buffer.append(this.subMenuLabels[labelIndex]);
                    }
                }
                else
                {
                    // each following character is a base-36 index into subMenuLabels
                    for (int pos = markerIndex + 1; pos < item.label.length(); pos++)
                    {
                        char digit = item.label.charAt(pos);
                        char labelIndex;
                        if (digit >= 'a')
                        {
                            // Example: "3a" selects labels 3 and 10; characters outside 0 to 35
                            // ('$' is 36) are skipped.
                            labelIndex = (char) ((char) (digit - 97) + 10);
                        }
                        else
                        {
                            labelIndex = (char) (digit - 48);
                        }
                        if (labelIndex >= '\0' && labelIndex < '$')
                        {
                            buffer.append('|');
                            buffer.append(this.subMenuLabels[labelIndex]);
                        }
                    }
                }
                this.subMenu = MainCanvas4.controller.appendLine(buffer.toString(), false);
                return;
            }
            if (this.hasNumbers)
            {
                // In a numbered menu, text starting with '1' carries an address after that
                // character, and the row's entry in lineCodeList becomes lineSelection.
                if (item.text.charAt(0) == '1')
                {
                    MainCanvas4.appUrl = item.text.substring(1);
                    lineSelection = TextUtil3.split(lineCodeList, ",")[this.selectedIndex +
                                                                      this.fixedCount];
                    // A single "0" entry means a direct login: the prefix becomes the user id and
                    // login starts at progress 133.
                    if (lineSelection.length() == 1 && lineSelection.charAt(0) == '0')
                    {
                        MainCanvas4.lastUserId = this.prefix;
                        MainCanvas4.loginProgress = 133;
                        MainCanvas4.sendLogin();
                        MainCanvas4.controller.menuStack.removeElement(this);
                        return;
                    }
                    // The server name is the part of the label after its first '.', trimmed; the
                    // line list is then built from lineSelection.
                    LoginScreen8.serverName =
                        item.label.substring(item.label.indexOf(".") + 1).trim();
                    showLineSelect(null);
                    MainCanvas4.controller.menuStack.removeElement(this);
                    return;
                }
                // Texts starting with control character 0x1C or ESC (0x1B) are sent unchanged; any
                // other text in a numbered menu does nothing and leaves the menu open.
                if (item.text.charAt(0) == '\u001c' || item.text.charAt(0) == '\u001b')
                {
                    MainCanvas4.sendMessage(item.text);
                    MainCanvas4.controller.menuStack.removeElement(this);
                    return;
                }
            }
            else
            {
                String command;
                // Unnumbered menus send prefix + text when non-empty, and close either way.
                if ((command = this.prefix + item.text).length() > 0)
                {
                    MainCanvas4.sendMessage(command);
                }
                MainCanvas4.controller.menuStack.removeElement(this);
            }
            return;
        }
    }

    /**
     * Builds the same submenu markup that selectItem builds for 'z': the "<menu(s)(nonum)>" header
     * and then "|label" for each label.
     */
    private String buildSubMenuString()
    {
        StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
        for (int labelIndex = 0; labelIndex < this.subMenuLabels.length; labelIndex++)
        {
            buffer.append('|');
            buffer.append(this.subMenuLabels[labelIndex]);
        }
        return buffer.toString();
    }

    /**
     * A lone ESC means go back instead of sending; any other command is sent after "mps" expansion
     * if non-empty. Types 2 and 4 also release the controller, and the menu always closes.
     */
    private void runCommand(String command)
    {
        if (command.equals("\u001b"))
        {
            goBack(this, this.menuKey);
        }
        else
        {
            String expanded;
            if ((expanded = expandPlaceholder(command)).length() > 0)
            {
                MainCanvas4.sendMessage(expanded);
            }
        }
        if (this.menuType == 2 || this.menuType == 4)
        {
            MainCanvas4.controller.busy = false;
        }
        MainCanvas4.controller.menuStack.removeElement(this);
    }

    /** Replaces everything from "mps" on with a comma-terminated list of entries. */
    private static String expandPlaceholder(String text)
    {
        int placeholderIndex;
        if ((placeholderIndex = text.indexOf("mps")) > -1)
        {
            // Example: "buy mps" with cached values x and y gives "buy x,y,", while an empty cache
            // gives "buy ".
            StringBuffer buffer = new StringBuffer(text.substring(0, placeholderIndex));
            Enumeration entries = MainCanvas4.tempCache.elements();
            while (entries.hasMoreElements())
            {
                buffer.append((String) entries.nextElement());
                buffer.append(",");
            }
            text = buffer.toString();
        }
        return text;
    }

    /** Reopens the most recent menu below the given level, or asks the server for one. */
    public static void goBack(MenuList5 menu, char level)
    {
        String entry = null;
        // Pops entries whose "(g:" level is at or above level and stops at the first entry with no
        // marker or a lower level. With level 'c', "(g:d)" is discarded and "(g:b)" is kept.
        while (!MainCanvas4.commandStack.empty())
        {
            entry = (String) MainCanvas4.commandStack.pop();
            int levelIndex = entry.indexOf("(g:");
            if (levelIndex < 0 || entry.charAt(levelIndex + 3) < level)
            {
                break;
            }
            entry = null;
        }
        if (entry != null)
        {
            // The found entry is queued to reopen and pushed back, so it stays on top of the
            // stack.
            MainCanvas4.messageQueue.addElement(entry);
            MainCanvas4.commandStack.push(entry);
            // For levels 'c', 'e' and so on up to 'w', a "?" request (prefixed by the menu's
            // prefix) also goes out, except for numbered menus.
            if (level > 'a' && level < 'y' && (level - 97) % 2 == 0)
            {
                if (menu == null)
                {
                    MainCanvas4.sendMessage("?");
                    return;
                }
                if (!menu.hasNumbers)
                {
                    MainCanvas4.sendMessage(menu.prefix + "?");
                    return;
                }
            }
        }
        else
        {
            // Nothing to reopen: a "?" request is sent instead and input is unlocked.
            if (menu != null)
            {
                MainCanvas4.sendMessage(menu.prefix + "?");
            }
            else
            {
                MainCanvas4.sendMessage("?");
            }
            MainCanvas4.inputLocked = false;
        }
    }

    /**
     * Queues the menu that a marked row opens. An 's' after the marker queues a direct "<r>select"
     * command; anything else builds a menu whose entries each carry "[prefix text code]" followed
     * by a label.
     */
    private void openItemMenu(ListItem9 item, int markerIndex)
    {
        if (item.label.charAt(markerIndex + 1) == 's')
        {
            int endIndex;
            String selection;
            // The selection runs from two characters after the marker to the next '|', or is the
            // trimmed rest of the label.
            if ((endIndex = item.label.indexOf("|", markerIndex + 2)) == -1)
            {
                selection = item.label.substring(markerIndex + 2).trim();
            }
            else
            {
                selection = item.label.substring(markerIndex + 2, endIndex);
            }
            String command = "<r>select" + selection + ",";
            if (this.prefix != null)
            {
                command = command + this.prefix;
            }
            String message = command + item.text;
            MainCanvas4.messageQueue.addElement(message);
            return;
        }
        StringBuffer buffer = new StringBuffer("<menu");
        // The new menu's level is one above this one (menuKey + 1), so goBack from it can return
        // here.
        if (this.menuKey >= 'a')
        {
            buffer.append("(g:");
            buffer.append((char) (this.menuKey + 1));
            buffer.append(")");
        }
        if (this.touCode != null)
        {
            buffer.append("(tou:");
            // Drops the first three characters of touCode, so "tou5" becomes "5".
            buffer.append(this.touCode.substring(3));
            buffer.append(")");
        }
        buffer.append(">");
        // The title is the label text between its first '.' and the marker.
        buffer.append(item.label.substring(item.label.indexOf(".") + 1, markerIndex));
        if (item.label.indexOf(";", markerIndex + 1) < 0)
        {
            item.label.length();
        }
        // Options after the marker are separated by ';'.
        String[] options = TextUtil3.split(item.label.substring(markerIndex + 1), ";");
        for (int optionIndex = 0; optionIndex < options.length; optionIndex++)
        {
            if (options[optionIndex].length() > 0)
            {
                char first = options[optionIndex].charAt(0);
                options[optionIndex] = options[optionIndex].trim();
                // An option whose untrimmed first character is 'a' to 'r' is a string of letter
                // codes. Each code's label comes from sessionCache, or from tipNames[code - 'a']
                // when the cache has none.
                if (first >= 'a' && first < 's')
                {
                    // each letter is an option code with a looked-up label
                    for (int pos = 0; pos < options[optionIndex].length(); pos++)
                    {
                        char code = options[optionIndex].charAt(pos);
                        String optionLabel;
                        if ((optionLabel = (String) MainCanvas4.sessionCache.get("" + code,
                                                                                  MainCanvas4.frameCounter))
                            == null || optionLabel.equals(""))
                        {
                            optionLabel = MainCanvas4.tipNames[code - 97];
                        }
                        // Example with prefix "p", text "42" and option "ab": "|[p42 a]labelA|[p42
                        // b]labelB".
                        buffer.append("|[");
                        if (this.prefix != null)
                        {
                            buffer.append(this.prefix);
                        }
                        buffer.append(item.text);
                        buffer.append(" ");
                        buffer.append(code);
                        buffer.append("]");
                        buffer.append(optionLabel);
                    }
                }
                else
                {
                    // explicit option in the form [code]label
                    String option = options[optionIndex];
                    // Example: "[x]Sell" gives "|[p42 x]Sell".
                    int closeIndex = option.indexOf("]");
                    buffer.append("|[");
                    if (this.prefix != null)
                    {
                        buffer.append(this.prefix);
                    }
                    buffer.append(item.text);
                    buffer.append(" ");
                    buffer.append(option.substring(1, closeIndex));
                    buffer.append("]");
                    buffer.append(option.substring(closeIndex + 1));
                }
            }
        }
        MainCanvas4.messageQueue.addElement(buffer.toString());
    }

    /**
     * Returns 0 for any vector.
     */
    public final byte selectIndex(Vector vector)
    {
        return 0;
    }

    /**
     * Wraps text into rows of at most width. setText consumes text from position and returns where
     * the next row starts, and ListItem9.lastCode carries the code into the next row. Empty text
     * adds no rows and returns 0.
     */
    public final int addItems(String text, char code, int width)
    {
        int addedHeight = 0;
        char initialCode = code;
        int position = 0;
        while (position < text.length())
        {
            ListItem9 item;
            position = (item = new ListItem9()).setText(text, position, width, code, initialCode);
            code = ListItem9.lastCode;
            addedHeight += item.height;
            // The heights also add to totalHeight, which decides whether draw shows scroll
            // markers.
            this.totalHeight += item.height;
            if (this.keepSelection)
            {
                // Marked rows let the next draw promote one of them to the highlight.
                item.state = 2;
            }
            this.items.addElement(item);
        }
        return addedHeight;
    }

    /**
     * One digit per line; each digit minus '0' indexes statusNames and lineLetters, so digits '0'
     * to '4' are valid.
     */
    public static String lineSelection;
    public static String[] statusNames;
    public static char[] lineLetters;

    /**
     * Registers the class under "ol" with MultiME and fills the status tables;
     * staticClinitSuperClone repeats exactly these steps.
     */
    static
    {
        MultiME.classLoaded("ol");
        statusNames = new String[] {"列表服务器", "繁忙", "爆满", "良好", "维护中"};
        lineLetters = new char[] {'a', ':', '1', '8', '<'};
    }

    /**
     * Queues a level 'a' menu with a row for each line, ordered by status code, plus a refresh
     * row. Each row's command is "selectLine" with the line number between ESC characters. With no
     * line data it starts the login instead.
     */
    public static void showLineSelect(String title)
    {
        if (lineSelection != null && lineSelection.length() != 0)
        {
            if (title == null)
            {
                title = "选线列表:";
            }
            StringBuffer buffer;
            (buffer = new StringBuffer("<menu(g:a)(b)>")).append(title);
            // Must run before the loop: it re-sorts lineSelection, so charAt(line) below reads
            // codes in the same order as lineNumbers.
            int[] lineNumbers = sortLineCodes();
            for (int line = 0; line < lineSelection.length(); ++line)
            {
                buffer.append("|[").append('\033').append("selectLine").append(
                    lineNumbers[line]).append("]").append('\033').append(lineLetters[
                    lineSelection.charAt(line) - 48]
                    ).append(lineNumbers[line]).append("线(").append(statusNames[
                    lineSelection.charAt(line) - 48]).append(")");
            }
            buffer.append("|[").append('\033').append("updateLine").append(
                "]刷新各线状态");
            MainCanvas4.messageQueue.addElement(buffer.toString());
            return;
        }
        MainCanvas4.sendLogin();
    }

    /** Sorts the status codes in lineSelection and returns the matching 1-based line numbers. */
    private static int[] sortLineCodes()
    {
        char[] codes = lineSelection.toCharArray();
        int[] lineNumbers = new int[lineSelection.length()];
        for (int pos = 0; pos < lineNumbers.length; ++pos)
        {
            lineNumbers[pos] = pos + 1;
        }
        int minLineNumber = 1;
        for (int pos = 0; pos < codes.length; ++pos)
        {
            int minIndex;
            char minCode = codes[minIndex = pos];
            for (int other = pos + 1; other < codes.length; ++other)
            {
                if (codes[other] < minCode)
                {
                    // Remembers the line number of the smallest code so far; it is only used when
                    // a smaller code was found, which is exactly when minIndex moves.
                    minLineNumber = lineNumbers[minIndex = other];
                    minCode = codes[other];
                }
            }
            if (minIndex != pos)
            {
                char swappedCode = codes[pos];
                codes[pos] = codes[minIndex];
                codes[minIndex] = swappedCode;
                int swappedLine = lineNumbers[pos];
                lineNumbers[pos] = minLineNumber;
                lineNumbers[minIndex] = swappedLine;
            }
        }
        // Stores the sorted codes back, so lineSelection is now ordered by status.
        lineSelection = new String(codes);
        return lineNumbers;
    }

    /**
     * Redoes the static initialisation for code that needs the tables reset.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ol");
        statusNames = new String[] {"列表服务器", "繁忙", "爆满", "良好", "维护中"};
        lineLetters = new char[] {'a', ':', '1', '8', '<'};
    }

    /**
     * Drops the shared static state; the image and sprite reload lazily in draw, while the line
     * data stays empty until selectItem sets it again.
     */
    public static void staticSuperCleaningRoutine()
    {
        halfPhotoImage = null;
        statusIcon = null;
        lineCodeList = null;
        lineSelection = null;
    }
}
