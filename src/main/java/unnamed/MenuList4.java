/*
 * A scrollable list menu layer that draws its rows and reacts to key presses and touches. It can
 * show a title, a caption bar, scroll arrows, soft-key labels, a nested option sub-menu and a
 * photo. render lays out the rows and records positions (rowsStartY, visibleRows, lastVisible,
 * offsetY, upArrowY, downArrowY). mapIndex and transformArray later read those positions, so hit
 * tests and paging only match what the most recent frame drew. Choosing an entry usually sends a
 * command string through GameCore, queues a new menu script in GameCore.pendingMessages, or both,
 * and then removes this layer from GameCore.uiLayer.layers. Static helpers build the server-line
 * picker from lineStatuses and rebuild earlier menus from GameCore.commandStack.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuList4
  	implements RenderHook {

  /**
   * Set after render has moved startY down by lineSpacing once to make room for the title row, so
   * later frames do not shift it again.
   */
  public boolean initialized;
  public Vector items;
  public int left;
  public int startY;
  public int width;
  /**
   * Number of leading items drawn above the scrolling rows; they never scroll and cannot be
   * selected.
   */
  public int fixedCount;
  /**
   * Relative to fixedCount: the selected item is items[selectedIndex + fixedCount].
   */
  public int selectedIndex;
  /**
   * While set, render keeps each item's state, and the next key press in mapIndex only clears this
   * flag.
   */
  public boolean keepSelection;
  /**
   * Reveal animation: render shows the first visibleCount items and adds one per frame; any key
   * press in mapIndex stops it.
   */
  public boolean scrolling;
  /**
   * A negative value delays the next reveal; for example, -3 reaches 0 on the third frame. From
   * the reset value 0, one item is revealed each frame.
   */
  public int scrollTimer;
  public int visibleCount;
  /**
   * Absolute item indexes of the first and last scrolling rows, with lastVisible updated by render
   * as rows are drawn.
   */
  public int firstVisible;
  public int lastVisible;
  /**
   * Count of scrolling rows render fitted fully in the last frame, used by transformArray to limit
   * row hit tests.
   */
  public int visibleRows;
  public int menuType;
  /**
   * Four slots: [1] and [3] are the left and right soft-key labels, and [0] and [2] are the
   * commands run for key codes -6 and -7.
   */
  public String[] commands;
  /**
   * Option labels for the sub-menu; selectItem indexes them by base-36 digits taken from an item's
   * code.
   */
  public String[] options;
  /**
   * While non-null it is drawn on top of this menu and receives cursor and confirm keys instead of
   * this menu.
   */
  public MenuList4 subMenu;
  public String tipText;
  public String prefix;
  public String forwardTarget;
  public boolean hasArrows;
  public String backTarget;
  /**
   * Menu nesting level: appendMenuItem gives child menus the next letter, and handleGroupKey uses
   * it to find which stacked menu to show again.
   */
  public char groupLetter;
  public static Image photoImage;
  /**
   * Background style: -1 draws no frame, -3 tiles "tou5", 100 fills a colored box, and any other
   * value draws a framed button.
   */
  public int state;
  public boolean showPhoto;
  public boolean lineMode;
  public boolean exitOnBack;
  /**
   * When this equals 11, key '0' selects the tenth entry instead of being ignored.
   */
  public int inputLength;
  public int lineSpacing;
  public static Sprite3 locationBadge;
  /**
   * Comma-separated list with one status string per menu entry; selectItem copies the chosen entry
   * into lineStatuses.
   */
  public static String lineList;
  /**
   * One digit per server line, each used as an index into statusTexts and statusCodes, so only '0'
   * to '4' are valid.
   */
  public static String lineStatuses;
  public static char[] statusCodes;
  public static String[] statusTexts;
  /**
   * Grows to the largest visible row span moveCursor has seen, and is used as the paging distance.
   */
  public int pageStep;
  public int bottomY;
  public int offsetY;
  /**
   * Screen y of the first scrolling row. render sets it to -1000 while laying out and then to the
   * real value.
   */
  public int rowsStartY;
  /**
   * Name of a tiled background drawn over the whole screen; appendMenuItem passes it on without
   * its first three characters.
   */
  public String touLabel;
  public byte style;
  public int totalHeight;
  public ListItem titleItem;
  public char alignment;
  /**
   * Set to -1000 each frame unless the arrow is drawn; transformArray accepts taps on an arrow
   * only when its y is non-negative.
   */
  public int upArrowY;
  public int downArrowY;

  static {
    MultiME.classLoaded("mq");
    // Parallel to statusCodes: the same status digit picks a label here and a marker character
    // there.
    statusTexts = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
    statusCodes = new char[] { 'a', ':', '1', '8', '<' };
  }

  public MenuList4(int type) {
    this.prefix = "";
    this.keepSelection = false;
    this.scrolling = false;
    this.scrollTimer = 2;
    this.menuType = type;
    this.titleItem = null;
    this.alignment = 'm';
    this.initialized = false;
    this.width = GameCore.screenWidth - 20;
    this.touLabel = null;

    this.items = new Vector();
  }

  /**
   * Draws layers back to front: the full-screen tile, the title and its frame, the list
   * background, the rows, the caption bar, the scroll arrows, the soft keys, the sub-menu and the
   * photo.
   */
  public final void render(Graphics g)
  {
    if (this.touLabel != null) {
      GameCore.instance.drawTiledImage(g, this.touLabel, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    if (this.titleItem != null) {
      this.titleItem.state = 0;

      // Shifts startY only once, even though render runs every frame.
      if (!this.initialized) {
        this.startY += this.lineSpacing;

        this.initialized = true;
      }

      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

      int ww = this.width;
      int xx = this.left;

      // Only 'l', 'r' and 'c' move the title; any other value, including the default 'm', keeps
      // the full width at left. Example with left 10, width 200 and title width 80: 'c' gives x =
      // 10 + 60 = 70, and 'r' gives 10 + 120 - 3 = 127.
      switch (this.alignment)
      {
      case 'l':
        ww = this.titleItem.width;
        xx = this.left + 3; break;
      case 'r':
        ww = this.titleItem.width;
        xx = this.left + (this.width - this.titleItem.width) - 
          3; break;
      case 'c':
        ww = this.width;
        xx = this.left + (this.width - this.titleItem.width) / 
          2;
      }

      // The frame height covers the rows plus the title line above startY, plus 4 pixels of
      // padding.
      int h = this.bottomY - this.startY + this.lineSpacing + 4;

      if ((this.state != -1) && (this.state != -3)) {
        GameCore.instance.drawFramedButton(g, this.left - 15, this.startY - this.lineSpacing - 2, this.width + 
          30, h);
      }

      if (this.hasArrows) {
        GameCore.instance.drawIcon(g, 30 + GameCore.tick % 
          4, this.startY - this.lineSpacing, 0);

        GameCore.instance.drawIcon(g, GameCore.screenWidth - (30 + 
          GameCore.tick % 4) - 15, this.startY - this.lineSpacing, 
          1);
      }

      // A title wider than the menu is clipped to width and drawn from the left edge with the last
      // draw flag set.
      if (this.titleItem.width > this.width) {
        this.titleItem.maxWidth = this.width;
        this.titleItem.draw(g, 16777215, this.left, this.startY - 
          this.lineSpacing, true);
      } else {
        this.titleItem.maxWidth = ww;
        this.titleItem.draw(g, 16777215, xx, this.startY - 
          this.lineSpacing, false);
      }
    }

    // With a title, the framed button was already drawn above, so the last branch frames only
    // menus without a title.
    if (this.state == 100) {
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

      g.setColor(5786911);
      g.fillRect(this.left - 5, this.startY - 2, this.width + 10, 
        this.bottomY - this.startY + 2);
      g.setColor(16710297);
      g.drawRect(this.left - 5, this.startY - 2, this.width + 10, 
        this.bottomY - this.startY + 2);
    } else if (this.state == -3) {
      GameCore.instance.drawTiledImage(g, "tou5", this.left, 
        this.startY - 2, this.width, this.bottomY - this.startY + 2);
    }
    else if ((this.state != -1) && (this.titleItem == null)) {
      GameCore.instance.drawFramedButton(g, this.left - 15, this.startY - 2, 
        this.width + 30, this.bottomY - this.startY + 4);
    }

    // offsetY counts the height used so far below startY; mapIndex's page-down also reads the
    // final value.
    this.offsetY = 0;
    if (this.scrolling)
    {
      // Reveals one more item per tick once the timer is non-negative, and stops the animation
      // when every item is revealed.
      this.scrollTimer += 1;
      if (this.scrollTimer >= 0) {
        if (this.visibleCount < this.items.size()) {
          if (this.offsetY <= this.bottomY - this.startY)
          {
            this.visibleCount += 1;
          }
        }
        else {
          this.scrolling = false;
        }
        this.scrollTimer = 0;
      }

      // Draws revealed rows until one would overflow bottomY. The last draw flag is true only for
      // the selected row of a type 3 menu that is wider than the list.
      for (int iii = 0; iii < this.visibleCount; iii++) {
        ListItem item = (ListItem)this.items.elementAt(iii);
        item.state = 1;
        item.wrapWidth = 1000;
        item.maxWidth = this.width;

        if (this.offsetY + item.height <= this.bottomY - this.startY) {
          item.draw(g, 0, this.left, this.startY + this.offsetY, (iii == 
            this.selectedIndex + this.fixedCount) && (this.menuType == 
            3) && (item.width > this.width));

          this.offsetY += item.height;
        }
        else
        {
          break;
        }
      }
      // During the reveal, lastVisible is the final index, so no down arrow appears until
      // scrolling ends.
      this.lastVisible = (this.items.size() - 1);
    } else {
      // Keeps touch hit tests from using a stale row origin while the layout below runs.
      this.rowsStartY = -1000;
      int iii = 0;

      ListItem item = null;
      // Fixed header items are drawn in white, each clipped to the list area.
      for (; iii < this.fixedCount; iii++) {
        item = (ListItem)this.items.elementAt(iii);
        g.setClip(this.left, this.startY, this.width, this.bottomY - this.startY);

        item.draw(g, 16777215, this.left, this.startY + this.offsetY, 
          item.width > item.maxWidth);

        this.offsetY += item.height;
      }

      this.rowsStartY = (this.startY + this.offsetY);
      boolean isSelected = false;

      // Scrolling rows start at firstVisible but never before the fixed items.
      if (iii < this.firstVisible) {
        iii = this.firstVisible;
      }

      this.visibleRows = 0;
      boolean run = false;
      // visibleRows is counted before the fit test, so a row that breaks out for lack of space is
      // counted too. The decrement after the loop removes it.
      while (this.offsetY <= this.bottomY - this.startY)
      {
        if (iii == this.items.size())
        {
          run = true;
          break;
        }

        this.visibleRows += 1;

        item = (ListItem)this.items.elementAt(iii);
        // With keepSelection, the first row in state 1 stays selected; if none came first, the
        // first row in state 2 is promoted to 1. If no row qualifies, keepSelection is cleared.
        if (!this.keepSelection) {
          item.state = 0;
        }

        if (item.state == 1)
        {
          isSelected = true;
        }
        if ((item.state == 2) && (!isSelected))
        {
          item.state = 1;
          isSelected = true;
        }

        // A row is drawn only if its whole height fits above bottomY; partial rows are never
        // shown.
        if (this.startY + this.offsetY + item.height > this.bottomY) {
          break;
        }
        g.setClip(this.left, this.startY, this.width, this.bottomY - this.startY);

        // Only types 3 and 31 get a filled highlight behind the selected row.
        if ((iii == this.selectedIndex + this.fixedCount) && ((this.menuType == 
          3) || (this.menuType == 31)))
        {
          g.setColor(11112142);
          g.fillRect(this.left, this.startY + this.offsetY, this.width, 
            item.height);
        }

        item.maxWidth = this.width;
        item.draw(g, 0, this.left, this.startY + this.offsetY, (iii == 
          this.selectedIndex + this.fixedCount) && (this.menuType == 3) && (item.width > item.maxWidth));

        this.offsetY += item.height;
        this.lastVisible = iii;

        iii++;
      }

      // run is set only when the list ran out, in which case no overflowing row was counted.
      if (!run) {
        this.visibleRows -= 1;
      }

      if (!isSelected)
      {
        this.keepSelection = false;
      }
    }
    if (this.tipText != null) {
      GameCore.instance.drawFramedButton(g, this.left - 15, this.bottomY + 7, 
        this.width + 30, GameCore.fontHeight + 6);

      g.setColor(14180222);
      g.fillRect(this.left, this.bottomY + 10, this.width, 
        GameCore.fontHeight);

      g.setColor(16777215);
      g.drawString(this.tipText, GameCore.screenWidth / 2, 
        this.bottomY + 10, 17);

      // The badge sprite is fetched on the first frame with a caption and drawn from the next
      // frame on.
      if (locationBadge == null) {
        locationBadge = Actor4.getSprite(203);
      } else {
        locationBadge.draw(g, null, GameCore.screenWidth - 
          33, this.bottomY + 22, 1, GameCore.tick);
      }
    }
    this.upArrowY = -1000;
    this.downArrowY = -1000;
    // Arrows appear only when the total item height exceeds the area, never for type 6 or during
    // the reveal. j moves them by 0 to 3 pixels per tick.
    if ((this.totalHeight > this.bottomY - this.startY) && (this.menuType != 
      6)) {
      int j = GameCore.tick % 4;
      if (!this.scrolling) {
        if (this.firstVisible > this.fixedCount) {
          this.upArrowY = (this.startY + 0 - j + 3);
          GameCore.instance.drawSign(g, this.width, 
            this.upArrowY, 2);
        }

        if (this.lastVisible < this.items.size() - 1) {
          this.downArrowY = (this.bottomY - 12 + j);
          GameCore.instance.drawSign(g, this.width, 
            this.downArrowY, 3);
        }
      }
    }

    // The right soft-key label is drawn with a style flag when style is 2.
    if (this.commands != null) {
      GameCore.instance.drawSoftKeys(g, this.commands[1], this.commands[3], this.style == 
        2);
    }

    // The sub-menu is drawn last, so it covers this list.
    if (this.subMenu != null) {
      this.subMenu.render(g);
    }

    if (this.showPhoto) {
      if (photoImage == null) {
        photoImage = GameCore.loadImage("halfPhoto");
      }

      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

      // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the photo's bottom-right corner sits 10
      // pixels from the right edge, just above the list.
      g.drawImage(photoImage, GameCore.screenWidth - 10, this.startY - 4, 40);
    }
  }

  /**
   * Handles one key press and returns -1000 on every path. -6 and -7 are the left and right
   * soft-key codes that transformArray also sends. The game action from mapKeyToGameAction drives
   * cursor and page moves.
   */
  public final int mapIndex(int keycode)
  {
    int i = GameCore.mapKeyToGameAction(keycode);

    // A pending keepSelection or reveal uses up this key press; if both are set, it takes two
    // presses.
    if (this.keepSelection) {
      this.keepSelection = false;

      return -1000;
    }
    if (this.scrolling)
    {
      this.scrolling = false;
      return -1000;
    }

    // With a sub-menu open, -7 closes only the sub-menu. A confirm sends prefix, then the main
    // row's text for type 3, then the sub-menu row's text, and closes both.
    if (this.subMenu != null) {
      if (keycode == -7) {
        this.subMenu = null;
      } else if ((keycode == -6) || (i == 8)) {
        String send = this.prefix;
        ListItem item = null;

        if (this.menuType == 3) {
          item = (ListItem)this.items.elementAt(this.selectedIndex + this.fixedCount);
          send = send + item.text;
        }
        item = (ListItem)this.subMenu.items.elementAt(this.subMenu.selectedIndex + this.subMenu.fixedCount);
        // The expanded text is written back into the item, so any "mps" tail is replaced for good.
        item.text = expandSpecials(item.text);
        send = send + item.text; GameCore.sendCommand(send);
        this.subMenu = null;

        GameCore.uiLayer.modal = false;
        GameCore.uiLayer.layers.removeElement(this);
      } else {
        moveCursor(this.subMenu, i);
      }
    } else if ((this.menuType == 3) || (this.menuType == 31)) {
      // Back closes directly when exitOnBack is set, or in line mode at group 'a' or lower.
      // Otherwise handleGroupKey first brings back the parent menu from the stack.
      if (keycode == -7) {
        if ((this.exitOnBack) || ((this.lineMode) && (this.groupLetter <= 
          'a'))) {
          GameCore.uiLayer.layers.removeElement(this);
        } else {
          handleGroupKey(this, this.groupLetter);
          GameCore.uiLayer.layers.removeElement(this);
        }
      } else if ((keycode >= 48) && (keycode <= 57)) {
        // Digit keys select by position: '1' (49) gives 0 and '9' gives 8. '0' gives -1, which
        // selectItem rejects, unless inputLength is 11, when it gives 9.
        int target = keycode - 49;

        if ((this.inputLength == 11) && (keycode == 48)) {
          target = 9;
        }
        selectItem(target);
      } else if ((keycode == -6) || (i == 8)) {
        // Confirming in an exitOnBack menu also resets LoginScreen7.state and sets
        // GameCore.noticeTimer to 60 before selecting.
        if (this.exitOnBack) {
          LoginScreen7.state = 0;
          GameCore.noticeTimer = 60;
        }
        selectItem(this.selectedIndex);
      } else {
        moveCursor(this, i);
      }

    }
    else if (i == 1) {
      // Types other than 3 and 31 have no cursor: actions 1 and 6 scroll by one row, but only when
      // the content is taller than the area.
      if ((this.totalHeight > this.bottomY - this.startY) && 
        (this.firstVisible > 0)) {
        this.firstVisible -= 1;
      }
    } else if (i == 6) {
      if ((this.totalHeight > this.bottomY - this.startY) && (
        this.lastVisible < this.items.size() - 1)) {
        this.firstVisible += 1;
      }
    } else if (i == 2) {
      // Pages back by adding row heights upward from firstVisible - 1 until they overflow. Example
      // with area 100, rows 30 high and firstVisible 5: rows 4, 3 and 2 sum to 90, row 1 makes
      // 120, so firstVisible becomes 2. At the top, it sends backTarget instead.
      if (this.firstVisible > 0) {
        this.lastVisible = (this.firstVisible - 1);
        int totalHeight = 0;

        while (this.lastVisible >= 0)
        {
          totalHeight += ((ListItem)this.items.elementAt(this.lastVisible)).height;

          if (totalHeight > this.bottomY - this.startY) {
            this.firstVisible = (this.lastVisible + 1);
            return -1000;
          }

          this.lastVisible -= 1;
        }
        this.firstVisible = 0;

      }
      else if (this.backTarget != null) {
        GameCore.sendCommand(this.backTarget);

        this.backTarget = null;
        GameCore.uiLayer.layers.removeElement(this);
        GameCore.uiLayer.modal = false;
      }
    }
    else if (i == 5) {
      // Pages forward to lastVisible + 1, limited by the rows that fit, estimated as offsetY /
      // fontHeight. Example with 20 items, offsetY 96 and fontHeight 16: any value above 14 is set
      // to 15.
      if (this.lastVisible < this.items.size() - 1) {
        this.firstVisible = (this.lastVisible + 1);

        if (this.firstVisible > this.items.size() - 
          this.offsetY / GameCore.fontHeight)
        {
          this.firstVisible = (this.items.size() - this.offsetY / GameCore.fontHeight + 
            1);
        }

      }
      else if (this.forwardTarget != null) {
        GameCore.sendCommand(this.forwardTarget);

        this.backTarget = null;
        GameCore.uiLayer.layers.removeElement(this);
        GameCore.uiLayer.modal = false;
      }

    }
    else if ((this.commands == null) && (this.menuType == 2)) {
      // In a type 2 menu without soft-key commands, any other key closes it and, when a group is
      // set, restores the parent menu.
      if (this.groupLetter > 0) {
        handleGroupKey(this, this.groupLetter);
      }
      GameCore.uiLayer.layers.removeElement(this);
      GameCore.uiLayer.modal = false;
    } else if (this.commands != null) {
      // The left soft key opens the options sub-menu if options exist, and otherwise runs
      // commands[0]. The right key runs commands[2] only when its label commands[3] exists.
      if ((this.commands[1] != null) && (keycode == -6)) {
        if (this.options != null) {
          this.subMenu = GameCore.uiLayer.showScript(buildMenuString(), 
            false);
        } else {
          runCommand(this.prefix + this.commands[0]);
        }
      } else {
        if ((this.commands[3] == null) || (keycode != -7)) {
          return -1000;
        }

        runCommand(this.prefix + this.commands[2]);
      }
    }

    return -1000;
  }

  /**
   * Turns a tap (points) or a held press (GameCore.dragPos) into mapIndex calls or selection
   * changes. Every path returns null; the final return is reached only when points is null.
   */
  public final int[] transformArray(int[] points)
  {
    if (points != null)
    {
      // The areas 30 by 35 pixels above the list's corners act as back and forward arrows and send
      // backTarget or forwardTarget. The forward path also clears backTarget.
      if ((this.hasArrows) && (GameCore.hitTest(points, this.left, this.startY - 35, 30, 35)))
      {
        if (this.backTarget != null) {
          GameCore.sendCommand(this.backTarget);
          this.backTarget = null;
          GameCore.uiLayer.layers.removeElement(this);
          GameCore.uiLayer.modal = false;
        }

        return null;
      }if ((this.hasArrows) && (GameCore.hitTest(points, this.left + this.width - 30, this.startY - 35, 30, 
        35)))
      {
        if (this.forwardTarget != null) {
          GameCore.sendCommand(this.forwardTarget);
          this.backTarget = null;
          GameCore.uiLayer.layers.removeElement(this);
          GameCore.uiLayer.modal = false;
        }

        return null;
      }
      // Soft-key areas are ignored for type 5; otherwise they replay -6 or -7 and cancel the drag.
      if ((GameCore.hitsLeftButton(points)) && (this.menuType != 5)) {
        GameCore.dragPos = null;
        mapIndex(-6);

        return null;
      }if ((GameCore.hitsRightButton(points)) && (this.menuType != 5)) {
        GameCore.dragPos = null;
        mapIndex(-7);

        return null;
      }
      // Arrow areas are tested only when render drew the arrow. They replay the key codes for
      // actions 2 and 5, so a tap pages like a key press.
      if ((this.upArrowY >= 0) && (GameCore.hitTest(points, this.width, this.upArrowY - 10, 40, 28)))
      {
        mapIndex(GameCore.instance.getKeyCode(2));
        GameCore.dragPos = null;

        return null;
      }
      if ((this.downArrowY >= 0) && (GameCore.hitTest(points, this.width, this.downArrowY - 10, 40, 38)))
      {
        mapIndex(GameCore.instance.getKeyCode(5));
        GameCore.dragPos = null;

        return null;
      }
      // Any other tap on a type 2 menu is fed to mapIndex as key code 53 ('5').
      if ((this.menuType == 2) && (this.subMenu == null)) {
        mapIndex(53);

        return null;
      }
      // Row y values are rebuilt from rowsStartY using the same start index and row count as the
      // last render. The first tap on a row selects it, and a tap on the already selected row
      // confirms it.
      if (((this.menuType == 3) || (this.menuType == 31)) && (this.rowsStartY >= 0) && 
        (this.subMenu == null))
      {
        int offset = 0;
        int newSelIndex = this.fixedCount;
        int j = this.firstVisible > this.fixedCount ? this.firstVisible : this.fixedCount;
        int end = j + this.visibleRows;
        for (; j < end; j++) {
          ListItem item = (ListItem)this.items.elementAt(j);
          if (GameCore.hitTest(points, 0, this.rowsStartY + offset, GameCore.screenWidth, item.height))
          {
            if (this.selectedIndex != j - newSelIndex) {
              this.selectedIndex = (j - newSelIndex);

              return null;
            }
            mapIndex(-6);

            return null;
          }

          offset += item.height;
        }

      }
      else if (this.subMenu != null) {
        // Sub-menu rows are measured from the sub-menu's own rowsStartY, starting at item 0. The
        // first tap selects and a second tap confirms.
        int offset = 0;

        for (int iii = 0; iii < this.subMenu.items.size(); iii++) {
          ListItem item = (ListItem)this.subMenu.items.elementAt(iii);

          if (GameCore.hitTest(points, 0, this.subMenu.rowsStartY + offset, this.subMenu.width, item.height))
          {
            if (this.subMenu.selectedIndex != iii) {
              this.subMenu.selectedIndex = iii;
            }
            else
            {
              mapIndex(-6);
            }
            return null;
          }

          offset += item.height;
        }
      }
      // The result of handleTouchKeys does not change the outcome, because both paths return null.
      if (GameCore.handleTouchKeys(this)) return null;

      return null;
    }if (GameCore.dragPos != null) {
      // A press held longer than 7 ticks over any row, with offsets summed from item fixedCount,
      // confirms the current selection through mapIndex(-6).
      if (((this.menuType == 3) || (this.menuType == 31)) && (this.rowsStartY >= 0) && 
        (this.subMenu == null))
      {
        int offset = 0;

        for (int iii = this.fixedCount; iii < this.items.size(); iii++) {
          ListItem item = (ListItem)this.items.elementAt(iii);
          if (GameCore.hitTest(GameCore.dragPos, 0, this.rowsStartY + offset, 
            GameCore.screenWidth, item.height) && 
            (GameCore.holdTicks > 7)) {
            mapIndex(-6);
            GameCore.dragPos = null;

            return null;
          }

          offset += item.height;
        }
      } else if (this.subMenu != null) {
        int offset = 0;

        for (int iii = 0; iii < this.subMenu.items.size(); iii++) {
          ListItem item = (ListItem)this.subMenu.items.elementAt(iii);

          if ((GameCore.hitTest(GameCore.dragPos, 0, this.subMenu.rowsStartY + offset, this.subMenu.width, 
            item.height)) && (GameCore.holdTicks > 7)) {
            mapIndex(-6);
            GameCore.dragPos = null;

            return null;
          }

          offset += item.height;
        }
      }

      return null;
    }

    return points;
  }

  /**
   * Moves the cursor of menu (this menu or its sub-menu). Back and forward targets always come
   * from this menu and close this layer.
   */
  private void moveCursor(MenuList4 menu, int gameAction)
  {
    // The visible span from the last frame can only raise pageStep, so paging distance never
    // shrinks.
    int pageStep = menu.lastVisible - menu.firstVisible + 1;

    if (menu.pageStep < pageStep) {
      menu.pageStep = pageStep;
    }

    // Up and down wrap around the selectable range. With 10 items and fixedCount 2, up from 0 goes
    // to 7 and down from 7 goes to 0.
    if (gameAction == 1) {
      if (menu.selectedIndex > 0) {
        menu.selectedIndex -= 1;
      } else {
        menu.selectedIndex = (menu.items.size() - menu.fixedCount - 1);
      }
    } else if (gameAction == 6) {
      if (menu.selectedIndex < menu.items.size() - menu.fixedCount - 1) {
        menu.selectedIndex += 1;
      } else {
        menu.selectedIndex = 0;
      }

    }
    else if (gameAction == 2) {
      // Paging up shifts the window and the cursor together, then clamps firstVisible to
      // fixedCount and the cursor to 0.
      if (menu.firstVisible > menu.fixedCount) {
        menu.firstVisible -= menu.pageStep;
        menu.lastVisible -= menu.pageStep;
        menu.selectedIndex -= menu.pageStep;

        if (menu.firstVisible < menu.fixedCount) {
          menu.firstVisible = menu.fixedCount;
        }

        if (menu.selectedIndex < 0) {
          menu.selectedIndex = 0;
        }
      } else if (this.backTarget != null) {
        // Unlike the paging path in mapIndex, this does not clear uiLayer.modal.
        GameCore.sendCommand(this.backTarget);

        this.backTarget = null;
        GameCore.uiLayer.layers.removeElement(this);
      }

    }
    else if (gameAction == 5) {
      // Paging down shifts by pageStep, then pulls firstVisible back to the last item and the
      // cursor back to the last selectable item if they passed the end.
      if (menu.lastVisible < menu.items.size() - 1) {
        menu.firstVisible += menu.pageStep;
        menu.lastVisible += menu.pageStep;
        menu.selectedIndex += menu.pageStep;

        int r = menu.items.size() - 1 - menu.firstVisible;
        if (r < 0) {
          menu.firstVisible += r;
        }

        r = menu.items.size() - 1 - menu.fixedCount - menu.selectedIndex;
        if (r < 0)
          menu.selectedIndex += r;
      }
      else
      {
        if (this.forwardTarget != null) {
          GameCore.sendCommand(this.forwardTarget);

          this.backTarget = null;
          GameCore.uiLayer.layers.removeElement(this);
        }

      }

    }

    // Keeps the selected item inside the window: first lowers firstVisible to it, then raises
    // firstVisible by as many rows as the selection lies past lastVisible. Example: lastVisible 9
    // and selected item 11 raise it by 2.
    while (menu.firstVisible > menu.selectedIndex + 
      menu.fixedCount) {
      menu.firstVisible -= 1;
    }
    for (int k = 0; menu.lastVisible + k < menu.selectedIndex + 
      menu.fixedCount; k++)
      menu.firstVisible += 1;
  }

  /**
   * Selects entry target (relative to fixedCount) and acts on it. Out-of-range targets are ignored
   * without changing selectedIndex.
   */
  private void selectItem(int target)
  {
    if ((target < 0) || (target + this.fixedCount >= this.items.size())) {
      return;
    }

    this.selectedIndex = target;
    ListItem item = (ListItem)this.items.elementAt(this.selectedIndex + this.fixedCount);
    item.text = expandSpecials(item.text);

    // A '\030' marker after the first character of code means the entry leads to a further choice
    // instead of sending a command at once.
    int index = item.code.indexOf('\030');
    if (index > 0)
    {
      if (this.options == null) {
        appendMenuItem(item, index);
        GameCore.uiLayer.layers.removeElement(this);
        return;
      }
      StringBuffer buf = new StringBuffer("<menu(s)(nonum)>");

      char cc = item.code.charAt(index + 1);

      // 'z' after the marker lists every option. Otherwise each following character is a base-36
      // index: '2' picks options[2] and 'a' picks options[10].
      if (cc == 'z')
      {
        for (int i = 0; i < this.options.length; i++) {
          buf.append('|');
          buf.append(this.options[i]);
        }

      }
      else
      {
        for (int i = index + 1; i < item.code.length(); i++) {
          cc = item.code.charAt(i);

          // The char cast wraps negative results to large values. A space gives 32 - 48, which
          // wraps to 65520 and is skipped by the range check.
          int cccc = cc >= 'a' ? (char)(cc - 'a' + '\n') : (char)(cc - '0');

          if ((cccc < 0) || (cccc >= 36)) {
            continue;
          }
          buf.append('|');
          buf.append(this.options[cccc]);
        }
      }

      this.subMenu = GameCore.uiLayer.showScript(buf.toString(), false);
      return;
    }

    // In line mode, text starting with '1' carries the server address after that character, and
    // its lineList entry says whether line statuses are needed.
    if (this.lineMode)
    {
      if (item.text.charAt(0) == '1')
      {
        GameCore.serverUrl = item.text.substring(1);

        lineStatuses = StringUtil.split(lineList, ",")[(this.selectedIndex + this.fixedCount)];

        // A status entry of exactly "0" logs in straight away with prefix as the id. Any other
        // entry opens the line picker for the server named after the first '.' in code.
        if ((lineStatuses.length() == 1) && (lineStatuses.charAt(0) == '0')) {
          GameCore.lastLoginId = this.prefix;
          GameCore.loginDelay = 133;
          GameCore.sendLogin();
          GameCore.uiLayer.layers.removeElement(this);

          return;
        }
        LoginScreen7.serverName = item.code.substring(item.code.indexOf(".") + 1).trim();
        showLineMenu(null);
        GameCore.uiLayer.layers.removeElement(this);
      }
      else
      {
        // Other line-mode entries act only if they start with '\034' or '\033'; otherwise the menu
        // stays open.
        if ((item.text.charAt(0) == '\034') || (item.text.charAt(0) == '\033'))
        {
          GameCore.sendCommand(item.text);
          GameCore.uiLayer.layers.removeElement(this);
        }

      }

    }
    else {
      // An empty prefix and text sends nothing but still closes the menu.
      String text = this.prefix + item.text;
      if (text.length() > 0) {
        GameCore.sendCommand(text);
      }
      GameCore.uiLayer.layers.removeElement(this);
    }
  }

  /**
   * Builds a sub-menu script: the fixed header followed by one '|'-separated entry per option.
   */
  private String buildMenuString() {
    StringBuffer buf = new StringBuffer("<menu(s)(nonum)>");
    for (int i = 0; i < this.options.length; i++) {
      buf.append('|');
      buf.append(this.options[i]);
    }

    return buf.toString();
  }

  /**
   * Runs a soft-key command. A lone '\033' means "go back a level" and is handled by
   * handleGroupKey instead of being sent. Types 2 and 4 also release the modal lock, and the menu
   * always closes.
   */
  private void runCommand(String s)
  {
    if (s.equals("\033")) {
      handleGroupKey(this, this.groupLetter);
    } else {
      s = expandSpecials(s);
      if (s.length() > 0) {
        GameCore.sendCommand(s);
      }
    }

    if ((this.menuType == 2) || (this.menuType == 4)) {
      GameCore.uiLayer.modal = false;
    }

    GameCore.uiLayer.layers.removeElement(this);
  }

  /**
   * Replaces everything from the first "mps" onward with every key of GameCore.sessionMap, each
   * followed by a comma. Example: "to mps" with keys A and B gives "to A,B," in enumeration order.
   * Text without "mps" is returned unchanged.
   */
  private static String expandSpecials(String text)
  {
    int mpsIndex = text.indexOf("mps");
    if (mpsIndex > -1) {
      StringBuffer buf = new StringBuffer(text.substring(0, mpsIndex));
      Enumeration e = GameCore.sessionMap.keys();
      while (e.hasMoreElements()) {
        buf.append((String)e.nextElement());
        buf.append(",");
      }

      text = buf.toString();
    }

    return text;
  }

  /**
   * Returns to the nearest stacked menu whose group letter is below groupLetter. Example: from a
   * child created with "(g:c)", back with 'c' drops stacked 'c' menus and shows the 'b' parent
   * again.
   */
  public static void handleGroupKey(MenuList4 menu, char groupLetter)
  {
    String msg = null;
    // discard stacked menus whose group letter is not below the given one
    while ((!GameCore.commandStack.empty()) && 
      ((msg = (String)GameCore.commandStack.pop()).indexOf("(g:") >= 0) && 
      (msg.charAt(msg.indexOf("(g:") + 3) >= groupLetter)) msg = null;

    // The found script is queued to be shown again and pushed back, so it stays on the stack for
    // later back steps.
    if (msg != null) {
      GameCore.pendingMessages.addElement(msg);

      GameCore.commandStack.push(msg);

      // For letters 'c', 'e', 'g' and so on up to 'w' (even offsets from 'a'), a "?" request is
      // sent as well. It gets this menu's prefix, and none is sent from a line-mode menu.
      if ((groupLetter > 'a') && (groupLetter < 'y') && ((groupLetter - 'a') % 2 == 0))
      {
        if (menu == null) {
          GameCore.sendCommand("?");
        } else if (!menu.lineMode)
          GameCore.sendCommand(menu.prefix + "?");
      }
    }
    else {
      // An empty stack means there is no parent menu: the code sends "?" and unlocks input.
      if (menu != null) {
        GameCore.sendCommand(menu.prefix + "?"); } else {
        GameCore.sendCommand("?");
      }
      GameCore.inputLocked = false;
    }
  }

  /**
   * Queues the script that follows item's '\030' marker: either a "<r>select" reply or a nested
   * menu.
   */
  private void appendMenuItem(ListItem item, int index)
  {
    String insert;
    // After 's', the text up to the next '|' is used; without a '|' the rest is trimmed. The reply
    // is "<r>select" + that text + "," + prefix + item text.
    if (item.code.charAt(index + 1) == 's') {
      int closeBrace = item.code.indexOf("|", index + 2);
      if (closeBrace == -1) {
        insert = item.code.substring(index + 2).trim(); } else {
        insert = item.code.substring(index + 2, closeBrace);
      }
      StringBuffer buf = new StringBuffer("<r>select" + insert + ",");

      if (this.prefix != null) {
        buf.append(this.prefix);
      }
      buf.append(item.text);
      GameCore.pendingMessages.addElement(buf.toString());

      return;
    }

    StringBuffer buf = new StringBuffer("<menu");

    // The child gets the next group letter, so a 'b' menu produces "(g:c)". Groups below 'a' add
    // no tag.
    if (this.groupLetter >= 'a') {
      buf.append("(g:");
      buf.append((char)(this.groupLetter + '\001'));
      buf.append(")");
    }

    // The background name loses its first three characters, so "tou5" would be passed as "5".
    if (this.touLabel != null) {
      buf.append("(tou:");
      buf.append(this.touLabel.substring(3));
      buf.append(")");
    }

    buf.append(">");

    // The title is the code between the first '.' (or the start, if there is none) and the marker.
    buf.append(item.code.substring(item.code.indexOf(".") + 1, index));
    int end = item.code.indexOf(";", index + 1);
    if (end < 0) {
      end = item.code.length();
    }

    insert = item.code.substring(index + 1);

    String[] arr = StringUtil.split(insert, ";");

    int type = -1;

    // Each ';' segment adds entries. A segment starting with 'a' to 'r' (97 to 114) adds one entry
    // per letter, labelled from sessionCache or else from labelList. Example: text "use" and
    // segment "ab" give "|[use a]…|[use b]…".
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].length() <= 0)
        continue;
      type = arr[i].charAt(0);

      arr[i] = arr[i].trim();
      if ((type >= 97) && (type < 115)) {
        for (int j = 0; j < arr[i].length(); j++) {
          char cc = arr[i].charAt(j);
          String g = (String)GameCore.sessionCache.get("" + cc, GameCore.tick);
          if ((g == null) || (g.equals(""))) {
            g = GameCore.labelList[(cc - 'a')];
          }

          buf.append("|[");

          if (this.prefix != null) {
            buf.append(this.prefix);
          }

          buf.append(item.text);

          buf.append(" ");
          buf.append(cc);
          buf.append("]");
          buf.append(g);
        }
      } else {
        // Other segments must look like "[key]label" and add "|[prefix text key]label". A segment
        // without ']' makes substring throw.
        int tt = arr[i].indexOf("]");
        String t = arr[i].substring(1, tt);

        buf.append("|[");

        if (this.prefix != null) {
          buf.append(this.prefix);
        }

        buf.append(item.text);

        buf.append(" ");
        buf.append(t);
        buf.append("]");
        buf.append(arr[i].substring(tt + 1));
      }
    }

    GameCore.pendingMessages.addElement(buf.toString());
  }

  /**
   * Ignores its argument and returns 0.
   */
  public final byte encodeList(Vector items) {
    return 0;
  }

  /**
   * Splits text into ListItems, where each setText call returns the next parse position. Returns
   * the height added by this call, while totalHeight keeps a running sum across calls for the
   * overflow tests.
   */
  public final int addItems(String text, char groupCode, int maxWidth)
  {
    int cursor = 0;
    int totalHeight = 0;
    char newGroup;
    for (char prevGroup = groupCode; cursor < text.length(); prevGroup = newGroup) {
      ListItem item = new ListItem();
      cursor = item.setText(text, cursor, maxWidth, prevGroup, groupCode);

      // The group character that ends one item becomes the previous group for the next, read
      // through the static ListItem.lastChar.
      newGroup = ListItem.lastChar;
      totalHeight += item.height;
      this.totalHeight += item.height;

      if (this.keepSelection)
      {
        // Items added during keepSelection are marked 2, making them selection candidates in
        // render.
        item.state = 2;
      }
      this.items.addElement(item);
    }
    return totalHeight;
  }

  /**
   * Queues a group 'a' server-line menu with one entry per status digit, ordered by status, plus a
   * refresh entry. With no status data it logs in instead.
   */
  public static void showLineMenu(String tag)
  {
    if ((lineStatuses == null) || (lineStatuses.length() == 0)) {
      GameCore.sendLogin();
      return;
    }

    if (tag == null) {
      tag = "选线列表:";
    }
    StringBuffer line = new StringBuffer("<menu(g:a)(b)>");
    line.append(tag);

    // Sorting also rewrites lineStatuses, so charAt(i) below matches the line number in xxx[i].
    int[] xxx = sortLineStatuses();

    // Each entry's command is "\033selectLine" plus the 1-based line number. The label is '\033',
    // the status marker, the number, then the status text.
    for (int i = 0; i < lineStatuses.length(); i++) {
      line.append("|[" + 
        "" + '\033' + "selectLine" + xxx[i] + "]" + 
        '\033' + statusCodes[(lineStatuses.charAt(i) - 48)] + xxx[i] + 
        "线(" + statusTexts[(lineStatuses.charAt(i) - 48)] + ")");
    }
    line.append("|[" + "" + '\033' + "updateLine]刷新各线状态");

    GameCore.pendingMessages.addElement(line.toString());
  }

  /**
   * Selection-sorts the status digits ascending and carries the 1-based line numbers along.
   * Example: "201" becomes "012" and returns {2, 3, 1}.
   */
  private static int[] sortLineStatuses() {
    char[] array = lineStatuses.toCharArray();
    int[] array2 = new int[lineStatuses.length()];
    for (int i = 0; i < array2.length; i++) {
      array2[i] = (i + 1);
    }
    int xx = 1;
    // xx holds the line number of the newest minimum found in the scan, which is the one swapped
    // into position i.
    for (int i = 0; i < array.length; i++) {
      int mni = i;
      char mn = array[i];
      for (int j = i + 1; j < array.length; j++) {
        if (array[j] < mn) {
          mn = array[j];
          mni = j;
          xx = array2[j];
        }
      }

      if (mni != i) {
        char tmp1 = array[i];
        array[i] = array[mni];
        array[mni] = tmp1;

        int tmp = array2[i];
        array2[i] = xx;
        array2[mni] = tmp;
      }
    }

    lineStatuses = new String(array);
    return array2;
  }

  /**
   * Restores the status tables that the static initializer sets up.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("mq");
    statusTexts = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
    statusCodes = new char[] { 'a', ':', '1', '8', '<' };
  }

  /**
   * Drops the cached image, sprite and line data. The image and sprite reload on next use, and a
   * null lineStatuses makes showLineMenu log in directly.
   */
  public static void staticSuperCleaningRoutine() {
    photoImage = null;
    locationBadge = null;

    lineList = null;
    lineStatuses = null;
  }
}
