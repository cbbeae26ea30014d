/*
 * A scrollable list menu component that draws a titled panel of TextSegment rows and turns key and
 * pointer input into command strings for GameCore2. The first maxVisible items are fixed rows
 * drawn at the top on every paint, and the rest scroll from topIndex. selectedIndex counts only
 * the scrollable rows, so the chosen item is at selectedIndex + maxVisible. paint records
 * lastIndex, visibleCount, listTopY and the arrow positions, and handleKey, handlePointer and
 * moveSelection read them later, so input handling depends on the most recent paint. Static
 * helpers build the server-line menu and filter the shared command stack; results go onto
 * GameCore2.messageQueue or through handleCommand.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ListMenu2 implements Component 
{
   
    /**
     * When true, paint draws the shared halfPhotoImage with its bottom-right corner just above the
     * list top, loading the image on first use.
     */
    public boolean hasHalfPhoto;
    /**
     * Shared by every instance; loaded lazily in paint and cleared by staticSuperCleaningRoutine.
     */
    public static Image halfPhotoImage;
    /**
     * TextSegment rows appended by wrapText; indices below maxVisible are fixed rows and the rest
     * are the scrollable, selectable rows.
     */
    public    Vector items;
    public    int left,width;
    /**
     * scrollY is the top edge of the list area and bottomY its bottom edge, so bottomY - scrollY
     * is the space available for rows; totalHeight accumulates in wrapText, topIndex is the first
     * scrollable item drawn, and lastIndex is the last item paint managed to draw.
     */
    public    int scrollY,bottomY,usedHeight,totalHeight,topIndex,lastIndex,selectedIndex;
    /**
     * Number of leading fixed rows, also used as the offset between selectedIndex and the item
     * index.
     */
    public    int maxVisible;
    /**
     * Chooses the background: -1 draws none, -3 tiles "tou5", 100 draws a flat filled and outlined
     * box, and any other value draws a touch-button frame.
     */
    public    int state;
    /**
     * Command run when paging past the last item or tapping the right header corner; prevLink is
     * the counterpart at the top and is cleared once used.
     */
    public    String nextLink;
    public    String prevLink;
    /**
     * In selectable lists, a locked menu closes on -7 without firing the shortcut, and -6 first
     * resets LoginScreen.state and sets loginWait to 60 before selecting.
     */
    public    boolean locked;
    /**
     * While non-null, the submenu takes key and pointer input and is painted over this menu.
     */
    public    ListMenu2 subMenu;
    public    TextSegment title;
    /**
     * Option strings that items refer to by index; selectItem and buildMenuString join them into a
     * "<menu(s)(nonum)>" description for a submenu.
     */
    public    String[] menuOptions;
    /**
     * Slots 1 and 3 are drawn labels; slots 0 and 2 hold the commands that runCommand sends for
     * keys -6 and -7.
     */
    public    String[] buttonLabels; //labels for the softbuttons
    /**
     * Tile name for the full-screen background; buildEntry forwards it from its fourth character
     * on as a "(tou:...)" tag, so it must be at least three characters long.
     */
    public    String touTag;
    public    boolean headerVisible;
    /**
     * With value 11, key '0' selects row index 9, so 0 acts as the tenth digit key.
     */
    public    int keyMode;
    /**
     * Group letter compared with "(g:" tags in handleShortcut; buildEntry gives child menus the
     * next letter.
     */
    public    char shortcutKey; //shortcut key
    /**
     * Prepended to every command built from an item or button label.
     */
    public    String prefix="";
    /**
     * Items describe server lines: selectItem treats text starting with '1' as a proxy host and
     * looks up lineSpec.
     */
    public    boolean isLinkMenu;
    /**
     * Style value 2 passes true to drawSoftKeys.
     */
    public    byte softKeyStyle;
    /**
     * Shared caption icon; the first paint that needs it only fetches it, later paints draw it.
     */
    public    static Icon spinner;
    public    String caption; //optional bottom caption

    /**
     * Types 3 and 31 are selectable lists driven by moveSelection; type 2 closes on a key that
     * does not scroll; type 5 ignores the global menu and back zones; type 6 never shows scroll
     * arrows.
     */
    public    int menuType;
    /**
     * Step used for left and right paging; moveSelection raises it to the number of rows last
     * drawn and never lowers it.
     */
    public    int pageSize;
    /**
     * 'c', 'l' and 'r' position the title; any other value, such as the default 'm', keeps it at
     * left with the full width.
     */
    public    char alignment;
    /**
     * Height of the title row; on the first paint with a title, scrollY moves down by this amount
     * so the title sits above the rows.
     */
    public    int lineHeight;
    public    boolean contentLoaded;
    /**
     * Comma-separated entries, one for each item index; the entry for the chosen item becomes
     * lineCodes.
     */
    public static String lineSpec;

    /**
     * When true, paint keeps the marks set by wrapText and promotes the first marked row; the next
     * key press only clears this flag.
     */
    public    boolean keepMarks = false;
    /**
     * animating reveals the rows one paint at a time. Because animTimer is reset to 0 and
     * incremented before the test, each paint adds one more row to animCount.
     */
    public    boolean animating = false;
    public    int animTimer = 2;
    public    int animCount;
    /**
     * Number of scrollable rows counted by the last paint; handlePointer hit-tests that many rows.
     */
    public    int visibleCount;
    /**
     * Indexed by a digit of lineCodes; the character is prefixed to that line's label in
     * showLineMenu.
     */
    public    static char[] lineLetters;
    /**
     * Status labels indexed by the same digit as lineLetters.
     */
    public    static String[] statusNames;
    /**
     * Arrow y positions are -1000 when hidden so the >= 0 tests in handlePointer skip them;
     * listTopY is the y where scrollable rows begin.
     */
    public    int downArrowY, upArrowY, listTopY;
    /**
     * One digit per server line, taken from lineSpec and reordered ascending by sortLineCodes.
     */
    public    static String lineCodes;

    /**
     * Registers the class with MultiME and fills the line tables; staticClinitSuperClone repeats
     * the same work.
     */
    static
    {
        MultiME.classLoaded("j");
        statusNames = new String[] {"列表服务器", "繁忙", "爆满", "良好", "维护中"};
        lineLetters = new char[] {'a', ':', '1', '8', '<'};
    }

    /**
     * Only the type, default alignment, width and an empty item list are set here; left, scrollY,
     * bottomY, maxVisible and the other positions must be set before the first paint.
     */
    public ListMenu2(int menuType) 
    {
        this.menuType = menuType;
        title = null;
        alignment = 'm';
        contentLoaded = false;
        width = GameCore2.screenWidth - 20;
        touTag = null;
        items = new Vector();
    
    }

    
    /**
     * Drawing order matters: background and title first, then rows, caption, arrows and softkeys,
     * and the submenu after all of them so it covers this menu.
     */
    public final void paint(Graphics g) 
    {
        if (touTag != null)
            GameCore2.instance.fillTiled(g, touTag, 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        if (title!=null) 
        {
            title.selectState = 0; 
            // One-time shift: without contentLoaded, every paint would push the list down by
            // another lineHeight.
            if (!contentLoaded) 
            {
                scrollY += lineHeight;
                contentLoaded = true;
            }
            g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
            
            int titleWidth = width;
            int titleX = left;

            // Example with left 10, width 200 and title width 80: 'c' gives x 70, 'l' gives 13,
            // 'r' gives 127.
            switch (alignment) //size and position the title object
            {
               case 'c':
                   titleWidth = width;
                   titleX = left + (width - title.width)/2;
                   break;
            	  case 'l':
            	  {
            	    titleWidth = title.width;
            	    titleX = left + 3; break;
            	  }
               case 'r':
                   {
                   titleWidth = title.width;
                   titleX = left + (width - title.width)-3; break;
                   }
                   
            }
                           
            // This frame takes in the title row plus a 2-pixel margin, so the no-title frame below
            // is not needed.
            if (state != -1 && state != -3) 
               GameCore2.instance.drawTouchButton(g, left - 15, scrollY - lineHeight-2, width + 30,bottomY - scrollY+lineHeight+4);
    
            if (headerVisible)
            {
            // frameCounter % 4 makes both header arrows move back and forth by up to 3 pixels.
            GameCore2.instance.drawArrowIcon(g,30+GameCore2.frameCounter % 4, scrollY - lineHeight, 0);
            GameCore2.instance.drawArrowIcon(g,GameCore2.screenWidth-(30+GameCore2.frameCounter % 4)-15, scrollY - lineHeight,1);
            }
            // A title wider than the list wraps at the list width from left; a narrower one uses
            // the aligned position.
            if (title.width > width)
            {
                title.wrapWidth = width;
                title.draw(g, 0xffffff, left, scrollY - lineHeight, true);
            }
            else
            {
                title.wrapWidth = titleWidth;
                title.draw(g, 0xffffff, titleX, scrollY - lineHeight, false);
            }
        }
        
        // The generic frame is drawn only when there is no title, because the title branch already
        // drew one that covers the rows.
        if (state == 100)   //for custom menus
        {
        	  g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
            g.setColor(0x584D1F);
            g.fillRect(left - 5, scrollY - 2, width + 10, bottomY - scrollY + 2);
            g.setColor(0xFEFA99);
            g.drawRect(left - 5, scrollY - 2, width + 10, bottomY - scrollY + 2);
        } 
        
        else if (state == -3) //for menu1
        {
            GameCore2.instance.fillTiled(g, "tou5",  left, scrollY - 2,width, bottomY - scrollY + 2);
        } 
        else if (state != -1 && title== null) // for other menus
            GameCore2.instance.drawTouchButton(g, left - 15, scrollY - 2,width + 30, bottomY - scrollY + 4);
        int i;
        int ii;
        // Row heights are summed again on every paint; lastIndex and visibleCount come from this
        // pass.
        usedHeight = 0;
        if (animating) //animated menu expand
        {
            animTimer++;
            if (animTimer >= 0) 
            {
                if (animCount < items.size()) 
                {
                    if (usedHeight <= bottomY - scrollY)
                        animCount++;
                } 
                else
                    animating = false;
                animTimer = 0;
            }
            
            // Draws the first animCount items, fixed rows included, stopping at the first one that
            // would overflow the area.
            for (ii = 0; ii < animCount; ii++) //loop through all the items
            {
                TextSegment tsTmp;
                tsTmp = (TextSegment) items.elementAt(ii);
                tsTmp.selectState = 1;
                tsTmp.limit = 1000;
                tsTmp.wrapWidth = width;
                
                if (usedHeight + tsTmp.height > bottomY - scrollY)
                    break;
                // The last argument is true only for the selected row of a type 3 menu whose text
                // is wider than the list.
                tsTmp.draw(g, 0, left,scrollY + usedHeight,ii == selectedIndex + maxVisible
                                    && menuType == 3 && tsTmp.width > width);
                usedHeight += tsTmp.height;
            }
            // During animation, lastIndex is set to the final item whatever fits on screen.
            lastIndex = items.size() - 1;
        } 
        else 
        {       //for normal menus
            listTopY = -1000;
            
            // Fixed rows are drawn on every paint, clipped to the list area, so items must hold at
            // least maxVisible entries.
            for (i = 0; i < maxVisible; i++) 
            {
                TextSegment item2 = (TextSegment) items.elementAt(i);
                g.setClip(left, scrollY, width, bottomY - scrollY);
                item2.draw(g, 0xffffff, left,scrollY + usedHeight,item2.width > item2.wrapWidth);
                usedHeight += item2.height;
            }
            // Pointer hit-testing measures scrollable rows downward from this y.
            listTopY = scrollY + usedHeight;
            
            // Scrolling starts at topIndex but never earlier than the first scrollable item.
            if (i < topIndex) i = topIndex;
            boolean selectedItemDrawn = false;
            visibleCount = 0;
            boolean windowFilled = false;
            
            // Ends when the space runs out, when an item would overflow bottomY, or when the list
            // ends, which sets windowFilled.
            while (usedHeight <= bottomY - scrollY)
            {
                if (i == items.size()) 
                {
                    windowFilled = true;
                    break;
                }

                visibleCount++;
                TextSegment item = (TextSegment) items.elementAt(i);
               
                // Without keepMarks all marks are cleared; with it, the first row marked 2 becomes
                // the selected mark 1 unless a row already marked 1 appears first.
                if (!keepMarks)
                    item.selectState = 0;
                if (item.selectState == 1)
                    selectedItemDrawn = true;
                
                if (item.selectState == 2 && selectedItemDrawn == false) 
                {
                    item.selectState = 1;
                    selectedItemDrawn = true;
                }
            
      
                //break out of loop if item too large to draw
              
                if (scrollY + usedHeight + item.height > bottomY)
                    break;

                g.setClip(left, scrollY, width, bottomY - scrollY);
                
                
                // Types 3 and 31 fill the selected row's background before its text is drawn.
                if (i == selectedIndex+maxVisible && (menuType == 3 || menuType==31))
                {
                    g.setColor(0xA98ECE);
                    g.fillRect(left, scrollY+usedHeight, width, item.height);
                    
                }
                item.wrapWidth = width;
                item.draw(g, 0,left,scrollY + usedHeight,(i == selectedIndex + maxVisible) && menuType == 3 && item.width > item.wrapWidth);
                usedHeight += item.height;
                // lastIndex records the row just drawn, then i moves to the next item.
                lastIndex = i++;
            }
            
            
            // Lowers visibleCount when the loop stopped before the end of the list.
            if (windowFilled == false) 
            visibleCount--;
            // If no marked row appeared on screen, keepMarks is dropped so the next paint clears
            // the marks.
            if (selectedItemDrawn == false) keepMarks = false;
        }
        


        // The caption strip sits below bottomY, fontHeight tall and centred on screen, with the
        // animated spinner icon at its right.
        if (caption != null) // draw the caption
        	{
            GameCore2.instance.drawTouchButton(g, left - 15, bottomY + 7,width + 30, GameCore2.fontHeight + 6);
            g.setColor(0xD85F7E);
            g.fillRect(left, bottomY + 10, width, GameCore2.fontHeight);
            g.setColor(0xFFFFFF);
            g.drawString(caption, GameCore2.screenWidth / 2, bottomY + 10,Graphics.TOP | Graphics.HCENTER);
            // The first paint only fetches icon 203; the icon is drawn from the next paint on.
            if (spinner == null) spinner = Actor1.iconOf(203);
            else spinner.draw(g, null, GameCore2.screenWidth - 33,bottomY + 22, 1, GameCore2.frameCounter);
        	}
        
        // Reset on every paint so a hidden arrow cannot be hit from a stale position.
        upArrowY = -1000; //no scroll arrows
        downArrowY = -1000;
        
        // Arrows need content taller than the area, a menu type other than 6, and no animation; up
        // shows once topIndex is past maxVisible, and down shows while the last item was not
        // drawn.
        if (totalHeight > bottomY - scrollY && menuType != 6) //draw scroll arrows
        {
            int animationVal = GameCore2.frameCounter % 4;
            
            if (!animating) 
            {
            
                if (topIndex > maxVisible)
                { 
                    upArrowY = scrollY + 0 - animationVal + 3;
                    GameCore2.instance.drawSignIcon(g, width, upArrowY, 2);
                }
                
                if (lastIndex < items.size() - 1) 
                {
                    downArrowY = bottomY - 12 + animationVal;
                    GameCore2.instance.drawSignIcon(g, width, downArrowY, 3);
                }
                
            }
        }

        // drawSoftKeys gets labels 1 and 3; style 2 passes true.
        if (buttonLabels != null)    //draw softkeys
            GameCore2.instance.drawSoftKeys(g, buttonLabels[1], buttonLabels[3],softKeyStyle == 2);

        if (subMenu != null) //if sub menu
            subMenu.paint(g); //draw it

        // Clip is reset so the image can be drawn above the list area.
        if (hasHalfPhoto)
        {
            if (halfPhotoImage == null) halfPhotoImage = GameCore2.loadImage("halfPhoto");
            g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
            g.drawImage(halfPhotoImage, GameCore2.screenWidth - 10, scrollY - 4,Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    //region keyboard handler  
    public final int handleKey(int keycode) 
    {

        // Returns -1000 on every path. A pending keepMarks or animation takes the key first; after
        // that, an open submenu, then selectable list types, then scrolling and soft-key handling
        // are tried in that order.
        int directinalValue = GameCore2.mapKeyCode(keycode);
        if (keepMarks) 
        {
            keepMarks = false;
            return -1000;
        } 
        else if (animating) 
        {
            animating = false;
            return -1000;
        }
        // In a submenu, -7 closes it; -6 or direction 8 builds prefix plus, for type 3, the
        // selected parent row's text plus the selected submenu text. For example prefix "p", row
        // "buy" and option "x" give "pbuyx", which is sent before the menu closes.
        if (subMenu != null) //if sub menu active
        {
            if (keycode == -7)
                subMenu = null;
            else if (keycode == -6 || directinalValue == 8)
            {
                TextSegment subIt;
                String commandString = prefix;
                if (menuType == 3) 
                {
                    subIt = (TextSegment)items.elementAt(selectedIndex + maxVisible);
                    commandString += subIt.text;
                }

                subIt = (TextSegment)subMenu.items.elementAt(subMenu.selectedIndex +subMenu.maxVisible);
                // The mps expansion is written back into the option text, so it stays expanded
                // afterwards.
                subIt.text = expandMps(subIt.text);
                commandString += subIt.text;
                GameCore2.handleCommand(commandString);
                subMenu = null;
                GameCore2.sceneController.menuActive = false;
                GameCore2.sceneController.activeMenus.removeElement(this);
                
            } 
            else
                moveSelection(subMenu, directinalValue);
        } 
        else if (menuType == 3 || menuType==31) 
        {
            // -7 closes a selectable list; unless it is locked or a link menu with a shortcut no
            // higher than 'a', the shortcut is fired first.
            if (keycode == -7) 
            {
                if (locked || (isLinkMenu && isLinkMenu && shortcutKey <= 'a'))
                    GameCore2.sceneController.activeMenus.removeElement(this);

                else 
                {
                    handleShortcut(this, shortcutKey);
                    GameCore2.sceneController.activeMenus.removeElement(this);
                }
            } 
            else if (keycode >= 48 && keycode <= 57) 
            {
                // Digit keys select by position: '1' (49) gives index 0 and '9' gives 8; '0' gives
                // -1, which selectItem ignores, unless keyMode is 11, where it gives 9.
                int li = (keyMode == 11 && keycode == 48) ? 9 : keycode - 49;
                selectItem(li);
            } 
            else if (keycode == -6 || directinalValue == 8) 
            {
                if (locked)
                {
                    LoginScreen.state = 0; GameCore2.loginWait = 60;
                }
                selectItem(selectedIndex);
            } 
            else
                moveSelection(this, directinalValue);
        } 
        else if (directinalValue == 1) 
        {        //up pressed
            // Non-list menus scroll one item at a time, and only when content is taller than the
            // area: direction 1 goes up while topIndex > 0, and direction 6 goes down while the
            // last item is not yet drawn.
            if (totalHeight > bottomY - scrollY && topIndex > 0) 
            {
                topIndex--;
            }
        } 
        else if (directinalValue == 6) 
        {           //scroll down pressed
            if (totalHeight > bottomY - scrollY && lastIndex < items.size() - 1) 
            {
                topIndex++;
            }
        } 
        else if (directinalValue == 2) 
        {          //scroll up pressed
            // Pages up by walking back from topIndex - 1, adding heights until the area is
            // exceeded; the new top is the item after the one that overflowed. With a 60-pixel
            // area, 20-pixel rows and topIndex 5, items 4, 3 and 2 fit and item 1 overflows, so
            // topIndex becomes 2.
            if (topIndex > 0) 
            {
                lastIndex = topIndex-1;
                int h=0;

                do 
                {
                    if (lastIndex<0) return -1000;
                    
                    TextSegment tmpItem=(TextSegment)items.elementAt(lastIndex);
                    h +=   tmpItem.height;
                    if (h>bottomY-scrollY)
                        {topIndex =  lastIndex+1; return -1000; }
                    lastIndex--;
                } while (lastIndex >= 0);

                // The earlier items all fit, so the view returns to the start.
                topIndex = 0;
                
            } 
            else if (prevLink != null) 
            {
                GameCore2.handleCommand(prevLink);
                prevLink = null;
                GameCore2.sceneController.activeMenus.removeElement(this);
                GameCore2.sceneController.menuActive = false;
            }
        } 
        else if (directinalValue == 5) 
        {      //full-screen scroll down
            // Jumps to the item after the last one drawn, then caps it with a rows-per-screen
            // estimate of usedHeight / fontHeight. With 30 items, usedHeight 100 and fontHeight
            // 10, a topIndex of 25 exceeds 20 and becomes 21.
            if (lastIndex < items.size() - 1) 
            {
                topIndex = lastIndex + 1;
                if (topIndex > items.size() - usedHeight / GameCore2.fontHeight)
                    topIndex = items.size() - usedHeight / GameCore2.fontHeight + 1;
            } 
            else 
            {
                if (nextLink != null) 
                {
                    GameCore2.handleCommand(nextLink);
                    prevLink = null;
                    GameCore2.sceneController.activeMenus.removeElement(this);
                    GameCore2.sceneController.menuActive = false;
                }
            }
        } 
        else if ((buttonLabels == null && menuType == 2)) //press any key closes the menu
        {
            if (shortcutKey > 0) handleShortcut(this, shortcutKey);
            GameCore2.sceneController.activeMenus.removeElement(this);
            
            GameCore2.sceneController.menuActive = false;
        } 
        else if (buttonLabels != null)
        {
            // -6 opens a submenu of menuOptions when there are any, otherwise it runs command slot
            // 0; -7 runs slot 2. A null label disables its key.
            if (buttonLabels[1] != null && keycode == -6) 
            {
                if (menuOptions != null) 
                {
                    subMenu = GameCore2.sceneController.openMenu(buildMenuString(), false);
                } 
                else 
                {
                    runCommand(prefix + buttonLabels[0]);
                }
            } 
            else if (buttonLabels[3] != null && keycode == -7) 
            {
                runCommand(prefix + buttonLabels[2]);
            }
        }
        return -1000;
    }

    // Handles pointer input. A non-null argument is a new press; null means the pointer is still held.
    public final int[] handlePointer(int[] pointDown) 
    {
        // A new press is checked against, in order, the header corners, the global menu and back
        // zones, the scroll arrows, list rows and touch keys, and the first match consumes it.
        if (pointDown != null) 
        { //pointer pressed
            
            //if back is hit, get the back link
            if (headerVisible && GameCore2.hitTest(pointDown, left, scrollY - 35, 30, 35)) 
            {
                if (prevLink != null) 
                {
                    GameCore2.handleCommand(prevLink);
                    prevLink = null;
                    GameCore2.sceneController.activeMenus.removeElement(this);
                    GameCore2.sceneController.menuActive = false;
                }
                return null;
            }
            
            else if (headerVisible && GameCore2.hitTest(pointDown, left + width - 30, scrollY - 35, 30, 35)) {
                if (nextLink != null) {
                    GameCore2.handleCommand(nextLink);
                    prevLink = null;
                    GameCore2.sceneController.activeMenus.removeElement(this);
                    GameCore2.sceneController.menuActive = false;
                }
                return null;
            }
            
            else if (GameCore2.isHitMenu(pointDown) && menuType != 5) 
            {
                GameCore2.lastPointerPos = null;
                handleKey(-6);
                return null;
            }
            
            else if (GameCore2.isHitBack(pointDown) && menuType != 5) 
            {
                GameCore2.lastPointerPos = null;
                handleKey(-7);
                return null;
            }
            
            // Arrow boxes start at x = width, 40 pixels wide, from 10 pixels above each arrow;
            // they send the key codes for directions 2 and 5.
            if (upArrowY >= 0 && GameCore2.hitTest(pointDown, width, upArrowY-10, 40,28)) 
            {
                handleKey(GameCore2.instance.getKeyCode(2));
                GameCore2.lastPointerPos = null;
                return null;
            } 
            else if (downArrowY >= 0 && GameCore2.hitTest(pointDown, width, downArrowY-10, 40,38)) 
            {
                handleKey(GameCore2.instance.getKeyCode(5));
                GameCore2.lastPointerPos = null;
                return null;
            }
            //visible list menu selection       
            if (menuType == 2 && subMenu == null) 
            {
                handleKey(53);
                return null;
            } 
            else if (((menuType==3 || menuType==31 )&& listTopY >= 0) && subMenu == null) 
            {
                int mOff = 0;
                int expansion = maxVisible;
                int first = topIndex > maxVisible ? topIndex : maxVisible;
                
                for (int i = first; i < first + visibleCount; i++) 
                {
                    TextSegment item2 = (TextSegment)items.elementAt(i);
                    
                    if (GameCore2.hitTest(pointDown, 0, listTopY + mOff,GameCore2.screenWidth, item2.height)) 
                    {
                        if (selectedIndex != i - expansion) 
                        {
                            selectedIndex=i-expansion;
                            return null;
                        } 
                        else 
                        {
                        handleKey(-6);
                        }
                        return null;
                    }
                    
                    mOff += item2.height;
                }
            } 
            else if (subMenu != null) 
            {
              
                int mOff = 0;
                for (int i = 0; i < subMenu.items.size(); i++) 
                {
                TextSegment item2 = (TextSegment)subMenu.items.elementAt(i);
                    if (GameCore2.hitTest(pointDown, 0, subMenu.listTopY + mOff,subMenu.width, item2.height)) 
                    {
                        if (subMenu.selectedIndex != i) 
                        {
                            subMenu.selectedIndex = i;
                        }
                        else
                        {
                            handleKey(-6);
                        }
                        return null;
                    }
                    
                    mOff += item2.height;
                }
            }

            // Taps that match nothing above are offered to the shared touch keys.
            if (GameCore2.handleTouchKeys(this))
            	return null;
        } 
        else 
        {           //pointer already held
            // The held branch needs a stored pointer position.
            if (GameCore2.lastPointerPos == null) 
            	return pointDown;
            
            // A long press, more than 7 hold ticks over a row, activates it through -6 and clears
            // the pointer so it fires only once.
            if (((menuType == 3 || menuType==31) && listTopY >= 0) && subMenu == null) 
            {
                int mOff = 0;
                for (int i = maxVisible; i < items.size(); i++) 
                {
                    TextSegment selBox = (TextSegment)items.elementAt(i);
                    if (GameCore2.hitTest(GameCore2.lastPointerPos, 0, listTopY + mOff,GameCore2.screenWidth, selBox.height)) 
                    {
                        if (GameCore2.holdTicks > 7) 
                        {
                            handleKey(-6);
                            GameCore2.lastPointerPos = null;
                            return null;
                        } 
                    }
                    mOff += selBox.height;
                }
            } 
            else if (subMenu != null) 
            {
                int mOff = 0;
                for (int i = 0; i < subMenu.items.size(); i++) 
                {
                    TextSegment opt = (TextSegment)subMenu.items.elementAt(i);
                    if (GameCore2.hitTest(GameCore2.lastPointerPos, 0, subMenu.listTopY + mOff,subMenu.width, opt.height)) 
                    {
                        if (GameCore2.holdTicks > 7) 
                        {
                            handleKey(-6);
                            GameCore2.lastPointerPos = null;
                            return null;
                        } 
                    }
                    
                    mOff += opt.height;
                }
            }
            return null;
        }
        return null;
    }
    //endregion

    
    private void moveSelection(ListMenu2 menu, int direction) 
    {
        // pageSize grows to the count of rows last drawn, lastIndex - topIndex + 1; for example
        // rows 4 to 9 give 6.
        int tempHeight = menu.lastIndex - menu.topIndex + 1;
        
        if (menu.pageSize < tempHeight) 
        {
            menu.pageSize = tempHeight;
        }
        
        // Up and down wrap around the selectable rows, which run from 0 to items.size() -
        // maxVisible - 1; with 12 items and 2 fixed rows, up from 0 goes to 9.
        if (direction == 1) 
        {   //up
            if (menu.selectedIndex > 0) 
            {
                menu.selectedIndex--;
            } 
            else
            	menu.selectedIndex = menu.items.size() - menu.maxVisible - 1;
        } 
        else if (direction == 6) 
        {        //down
            if (menu.selectedIndex < menu.items.size() - menu.maxVisible - 1) 
            {
                menu.selectedIndex++;
            } 
            else menu.selectedIndex = 0;
        } 
        else if (direction == 2) 
        {   //left
            if ( menu.topIndex > menu.maxVisible) 
            {
                menu.topIndex -= menu.pageSize;
                menu.lastIndex -= menu.pageSize;
                menu.selectedIndex -= menu.pageSize;
                
                if (menu.topIndex < menu.maxVisible) {
                    menu.topIndex = menu.maxVisible;
                }
                if (menu.selectedIndex < 0) {
                    menu.selectedIndex = 0;
                }
            } else if (prevLink != null) {
            
                GameCore2.handleCommand(prevLink);
                prevLink = null;
                GameCore2.sceneController.activeMenus.removeElement(this);
            }
        } else if (direction == 5) 
        {   //right
            if (menu.lastIndex < menu.items.size() - 1) {
                menu.topIndex += menu.pageSize;
                menu.lastIndex += menu.pageSize;
                menu.selectedIndex += menu.pageSize;
                
                int overFlow;
                
                overFlow = menu.items.size() - 1 - menu.topIndex;
                
                if (overFlow < 0)
                    menu.topIndex += overFlow;
                overFlow = menu.items.size() - 1 - menu.maxVisible - menu.selectedIndex;
                
                if (overFlow < 0)
                    menu.selectedIndex += overFlow;
            } 
            else if (nextLink != null) 
            {
                GameCore2.handleCommand(nextLink);
                prevLink = null;
                GameCore2.sceneController.activeMenus.removeElement(this);
            
            }
        }
        
        
        // Keeps the selected item inside the drawn window: topIndex moves up while it is past the
        // selection, then down one step for each row the selection lies beyond lastIndex. With
        // lastIndex 9 and selected item 11, topIndex grows by 2; paint recomputes lastIndex later.
        while (menu.topIndex > menu.selectedIndex + menu.maxVisible) {
            menu.topIndex--;
        }
        
        for (int i = 0; menu.lastIndex + i < menu.selectedIndex + menu.maxVisible; i++) {
            menu.topIndex++;
            
        }
    }

    private void selectItem(int activeindex) 
    {
        // Out-of-range indices, such as -1 from key '0', do nothing.
        if (activeindex >= 0 && activeindex + maxVisible < items.size()) 
        { 
            selectedIndex = activeindex;
            TextSegment selItem = (TextSegment) items.elementAt(selectedIndex + maxVisible);
            selItem.text = expandMps(selItem.text);
            String command;
            int menusPresent;
         
            // Marker character 24, found after position 0 in rawText, means the item refers to
            // further menus; its position is passed on.
            if ((menusPresent = selItem.rawText.indexOf(24)) > 0) 
            {
            
                // Without menuOptions, buildEntry posts a generated menu and this menu closes.
                if (menuOptions == null) {
                
                    buildEntry(selItem, menusPresent);
                    
                    GameCore2.sceneController.activeMenus.removeElement(this);
                } 
                else 
                {
             
                    StringBuffer menusForThisItem = new StringBuffer("<menu(s)(nonum)>");
                    char menuRefChar;
                    int getindex;
                    
                    // 'z' after the marker takes every option; otherwise each following character
                    // is an index, digits for 0 to 9 and letters from 'a' for 10 and up, so "0b"
                    // picks options 0 and 11. Characters below '0' wrap to large char values and
                    // fail the < 36 test.
                    if ((menuRefChar = selItem.rawText.charAt(menusPresent + 1)) == 'z') 
                        for (getindex = 0; getindex < menuOptions.length; getindex++) 
                        {
                            menusForThisItem.append('|');
                            menusForThisItem.append(menuOptions[getindex]);
                        }
                    
                    else 
                    {
                        for (getindex = menusPresent + 1; getindex < selItem.rawText.length(); getindex++) 
                        {
                            char code, optionIndex;
                            // letters map to 10 and up, digits to 0-9
                            if ((code = selItem.rawText.charAt(getindex)) >= 'a')
                            {
                                optionIndex = (char)((char) (code - 'a') + 10);
                            } 
                            else
                                optionIndex = (char) (code - '0');
                            
                            if (optionIndex >= 0 && optionIndex < 36)
                            {
                                menusForThisItem.append('|');
                                menusForThisItem.append(menuOptions[optionIndex]);
                            }
                        }
                    }
                    // The submenu is opened and this menu stays active beneath it.
                    subMenu = GameCore2.sceneController.openMenu(menusForThisItem.toString(),false);
                }
            } 
            else if (isLinkMenu) 
            {
            
                // Text starting with '1' carries a proxy host after that digit. If the line entry
                // for this item is the single digit '0', login starts at once with prefix as the
                // user id; otherwise the line menu is shown.
                if (selItem.text.charAt(0) == '1') 
                {
                    GameCore2.proxyHost = selItem.text.substring(1);
                    
                    lineCodes = Tokenizer.split(lineSpec, ",")[selectedIndex + maxVisible];
                    
                    if (lineCodes.length() == 1 && lineCodes.charAt(0) == '0') 
                    {
                        GameCore2.userId = prefix;
                        GameCore2.loginWait = 133;
                        GameCore2.sendLogin();
                        GameCore2.sceneController.activeMenus.removeElement(this);
                        
                    } 
                    else 
                    {
                        // randomIP is everything after the first '.' in rawText, trimmed.
                        LoginScreen.randomIP = selItem.rawText.substring(selItem.rawText.indexOf(".") + 1).trim();
                        showLineMenu(null);
                        GameCore2.sceneController.activeMenus.removeElement(this);
                    }
                    
                } 
                else if (selItem.text.charAt(0) == '\u001c' || selItem.text.charAt(0) == '\u001b') 
                {
                    GameCore2.handleCommand(selItem.text);
                    GameCore2.sceneController.activeMenus.removeElement(this);

                }
            } else {
                // Plain items send prefix plus text when it is not empty, and the menu closes
                // either way.
                if ((command = prefix + selItem.text).length() > 0) GameCore2.handleCommand(command);
                GameCore2.sceneController.activeMenus.removeElement(this);
            }
        }
    }
    

    /**
     * Joins the menuOptions entries after a "<menu(s)(nonum)>" header, each preceded by '|';
     * {"A","B"} gives "<menu(s)(nonum)>|A|B". menuOptions must not be null.
     */
    private String buildMenuString() 
    {
        StringBuffer menusForThisItem = new StringBuffer("<menu(s)(nonum)>");
        
        for (int i = 0; i < menuOptions.length; i++) 
        {
            menusForThisItem.append('|');
            menusForThisItem.append(menuOptions[i]);
        }
        return menusForThisItem.toString();
    }

    /**
     * A command of the single escape character fires the shortcut instead of being sent; any other
     * command is expanded and sent when it is not empty. Types 2 and 4 also clear menuActive, and
     * the menu always closes.
     */
    private void runCommand(String command) {
        if (command.equals("\u001b")) 
        {
            handleShortcut(this, shortcutKey);

        } 
        else 
        {
            if ((command = expandMps(command)).length() > 0) GameCore2.handleCommand(command);
        }
        
        if (menuType == 2|| menuType==4) 
            GameCore2.sceneController.menuActive = false;
        
        GameCore2.sceneController.activeMenus.removeElement(this);
       
    }

    /**
     * Replaces the first "mps" and everything after it with the keys of tempCache, each followed
     * by a comma. For example, "give mps x" with keys k1 and k2 becomes "give k1,k2,", in
     * enumeration order; with no keys it becomes "give ".
     */
    private static String expandMps(String expand) {
        int mpsPresent;

        if ((mpsPresent = expand.indexOf("mps")) > -1) 
        {
            StringBuffer char_buffer = new StringBuffer(expand.substring(0, mpsPresent));

            for (Enumeration keys = GameCore2.tempCache.keys();
                    keys.hasMoreElements();char_buffer.append(",")) {
                    char_buffer.append((String) keys.nextElement());
            }
            expand = char_buffer.toString();
        }
        
        return expand;
    }

    /**
     * Pops the command stack until it finds an entry with no "(g:" tag or with a group letter
     * below shortcut, discarding the entries in between. For example, with shortcut 'b', an entry
     * tagged "(g:c)" is dropped.
     */
    public static void handleShortcut(ListMenu2 menu, char shortcut) {
        String command = null;
        char opClass;
        int opClassIndex;

        // pop commands until one without a group tag or with a lower group is found
        while (!GameCore2.commandStack.empty()) 
        {
            command = (String) GameCore2.commandStack.pop();

            if ((opClassIndex = command.indexOf("(g:")) < 0) 
                break;
            
            if ((opClass = command.charAt(opClassIndex + 3)) < shortcut)
                break;

            command = null;
        }

        // The found command is queued again and pushed back, so it stays on the stack. Shortcuts
        // c, e, g and so on up to w also send a "?" request, except for link menus.
        if (command != null) {
            GameCore2.messageQueue.addElement(command);
            GameCore2.commandStack.push(command);
            if (shortcut > 'a' && shortcut < 'y' && ((char) (shortcut - 'a') % 2 == 0)) {
                if (menu == null) 
                    GameCore2.handleCommand("?");
                else if (!menu.isLinkMenu) 
                    GameCore2.handleCommand(menu.prefix + "?");
            }
        } 
        else 
        {
            // With nothing left on the stack, "?" is sent and input is unlocked.
            if (menu != null)
                GameCore2.handleCommand(menu.prefix + "?");
            else
                GameCore2.handleCommand("?");
            GameCore2.inputLocked = false;
        }
    }

    /**
     * Handles the two marker forms. 's' posts a select request: with marker, "s7", prefix "p" and
     * text "go", it queues "<r>select7,pgo"; the reference ends at the next '|' and is trimmed
     * only when there is none.
     */
    private void buildEntry(TextSegment selBox, int fsPresent) 
    {
        if (selBox.rawText.charAt(fsPresent + 1) == 's') 
        {
            String menuRef, commandString;
            int menuRefIndex;
            if ((menuRefIndex = selBox.rawText.indexOf("|", fsPresent + 2)) == -1) 
                menuRef = selBox.rawText.substring(fsPresent + 2).trim();
            else
                menuRef = selBox.rawText.substring(fsPresent + 2, menuRefIndex);
            commandString = "<r>select" + menuRef + ",";
            
            if (prefix != null) 
                commandString += prefix;
      
            commandString += selBox.text;
            GameCore2.messageQueue.addElement(commandString);
            
        } 
        else 
        {
            StringBuffer char_buffer;
            String category, menuRef;
            int getindex2, getindex3;
            
            // Builds a child menu tagged with the next group letter, so shortcut 'b' gives
            // "(g:c)"; its title is the rawText between the first '.' and the marker.
            char_buffer = new StringBuffer("<menu");
            if (shortcutKey >= 'a') 
                char_buffer.append("(g:").append((char) (shortcutKey + 1)).append(")");
            
            if (touTag != null) 
                char_buffer.append("(tou:").append(touTag.substring(3)).append(")");
            char_buffer.append(">");
   
            char_buffer.append(selBox.rawText.substring(selBox.rawText.indexOf(".") + 1, fsPresent));

            if ((getindex2 = selBox.rawText.indexOf(";", fsPresent + 1)) < 0) 
                selBox.rawText.length();

            menuRef = selBox.rawText.substring(fsPresent + 1);
            
            // Parts after the marker are split on ';'. The first-character test uses the untrimmed
            // text, and the rest uses the trimmed text.
            String[] subMenuTxt = Tokenizer.split(menuRef, ";");
            
            for (int i = 0; i < subMenuTxt.length; i++) 
            {
                if (subMenuTxt[i].length()>0)
                { 
                    char firstChar = subMenuTxt[i].charAt(0);
                    subMenuTxt[i]=subMenuTxt[i].trim();
                
                    // A part starting with 'a' to 'r' turns each of its characters into one entry,
                    // labelled from sessionSettings or, when that is empty, from categoryNames[ch
                    // - 'a'], so each character must index that array.
                    if (firstChar >= 'a' && firstChar < 's') 
                    {
                        for (int ii = 0; ii < subMenuTxt[i].length(); ii++) 
                        {
                            char ch = subMenuTxt[i].charAt(ii);
                            String val;
                            if ((val = (String) GameCore2.sessionSettings.get(ch + "", GameCore2.frameCounter)) == null || val.equals("")) 
                                val = GameCore2.categoryNames[ch - 'a'];
                            
                            char_buffer.append("|[");
                            if (prefix != null) char_buffer.append(prefix);
                            char_buffer.append(selBox.text);
                            char_buffer.append(" ");
                            char_buffer.append(ch);
                            char_buffer.append("]");
                            char_buffer.append(val);
                        }
                    } 
                    else 
                    {
                        // Other parts are read as a bracketed key followed by a label: the first
                        // character is skipped, the text up to ']' becomes the key, and the rest
                        // becomes the label. A part without ']' throws.
                        category = subMenuTxt[i];
                        getindex3 = category.indexOf("]");
                        char_buffer.append("|[");
                        if (prefix != null) char_buffer.append(prefix);
                        char_buffer.append(selBox.text);
                        char_buffer.append(" ");
                        
                        char_buffer.append(category.substring(1, getindex3));
                        char_buffer.append("]");
                        char_buffer.append(category.substring(getindex3 + 1));
                    }
                }
            }
            GameCore2.messageQueue.addElement(char_buffer.toString());
        }
    }

    /**
     * Ignores the vector and returns 0.
     */
    public final byte processMessages(Vector vec)
    {
        return 0;
    }

    /**
     * Lays text out into TextSegment rows appended to items, and each layout call returns where
     * the next row starts. The local total shadows the field: it returns only this call's height,
     * while the field still grows by the same amount. Empty text adds nothing and returns 0.
     */
    public final int wrapText(String wrapText , char ending, int lineWidth)
    {
        int totalHeight = 0;
        int fromIndex=0;
        TextSegment ms;
        char lastEnding = ending;
        
        while (fromIndex < wrapText.length()) 
        {
            ms = new TextSegment();
            fromIndex = ms.layout(wrapText, fromIndex, lineWidth, ending, lastEnding);
            // The ending reported by the last layout is fed into the next row.
            ending = TextSegment.lastChar;
            totalHeight += ms.height;
            this.totalHeight += ms.height;
            
            // New rows get mark 2 when keepMarks is on, for paint to promote later.
            if (keepMarks) ms.selectState = 2;
            items.addElement(ms);
        }
        return totalHeight;
    }

    /**
     * With no line codes, login proceeds directly. Otherwise it queues a menu with one entry for
     * each line in ascending code order; each entry runs selectLine with the 1-based original line
     * number and shows the code's letter, the number and the status label. The codes must be
     * digits 0 to 4 to index both tables.
     */
    public static void showLineMenu(String description) 
    {
        int[] indices;
        
        if (lineCodes == null || lineCodes.length() == 0) 
        {
            GameCore2.sendLogin();
            return;
        } 
        
        if (description == null) description = "选线列表:";
        
        StringBuffer ms = new StringBuffer("<menu(g:a)(b)>");
        ms.append(description);
        int i;
        // sortLineCodes also reorders lineCodes, so the loop reads the codes in sorted order
        // alongside the matching numbers.
        indices = sortLineCodes();
        
        for (i = 0; i < lineCodes.length(); i++) 
        {
            ms.append(
                      "|[\u001bselectLine" + indices[i] + "]\u001b" + lineLetters[lineCodes.charAt(i) - '0'] + indices[i] + "线(" + statusNames[lineCodes.charAt(i) - '0'] + ")");
        }
        
        ms.append("|[\u001bupdateLine]刷新各线状态");
        GameCore2.messageQueue.addElement(ms.toString());
    }

    /**
     * Selection-sorts the code digits ascending and moves the original 1-based line numbers with
     * them. "310" starts with numbers [1,2,3] and becomes "013" with [3,2,1].
     */
    private static int[] sortLineCodes() 
    {
        char[] tempLetters = lineCodes.toCharArray();
        
        int[] indices = new int[lineCodes.length()];
        
        // Fills the array with 1 to n: the index is read before ++i raises it.
        for (int i=0,l = indices.length;i<l;indices[i] = ++i);
        
        int smallestIndex;
        char smallestLetter;
        int smallestLetterIndex = 1;
        
        for (int j = 0; j < tempLetters.length; j++) 
        {
            smallestIndex = j;
            smallestLetter = tempLetters[j];
            
            for (int k = j + 1; k < tempLetters.length; k++)
                if (tempLetters[k] < smallestLetter) {
                    smallestIndex = k;
                    smallestLetterIndex = indices[k];
                    smallestLetter = tempLetters[k];
                }
            
            if (smallestIndex != j) 
            {
                char tmpChar = tempLetters[j];
                tempLetters[j] = tempLetters[smallestIndex];
                tempLetters[smallestIndex] = tmpChar;
                int tmpInt = indices[j];
                indices[j] = smallestLetterIndex;
                indices[smallestIndex] = tmpInt;
            }
        }
        // Keeps the sorted order in lineCodes for later readers.
        lineCodes = new String(tempLetters);
        return indices;
    }

    /**
     * Sets up the same tables as the static initializer.
     */
    public static void staticClinitSuperClone() {
    MultiME.classLoaded("j");
    statusNames = new String[] {
                "\u5217\u8868\u670d\u52A1\u5668"
                , "\u7E41\u5FD9" //busy
                , "\u7206\u6EE1" //full
                , "\u826F\u597D" //good
                , "\u7EF4\u62A4\u4E2D" //maintenance
            };
            lineLetters = new char[] {
              'a', ':', '1', '8', '<'
            };
    }

    /**
     * Drops the shared statics; the image and spinner are reloaded lazily by paint, and a null
     * lineCodes makes showLineMenu go straight to sendLogin.
     */
    public static void staticSuperCleaningRoutine() {
    halfPhotoImage = null;
    spinner = null;
    lineSpec = null;
    lineCodes = null;
    }

}
