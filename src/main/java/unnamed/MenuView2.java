package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuView2 implements RenderSource {

    public boolean resetPending = false;
    public boolean animating = false;
    public int frameCounter = 2;
    public int animIndex;

    public String backgroundName;
    public String backCommand;
    public String nextCommand;
    public boolean hasArrows;
    public int keypadMode;
    public int visibleCount;
    public int upArrowY;
    public int downArrowY;
    public String keyPrefix = "";
    public String[] softKeyLabels;
    public int pageStep;
    public MenuItem6 highlightItem;
    public char shortcutChar;
    public String[] subMenuLabels;
    public int menuType;
    public char textAlign;
    public int lineHeight;
    public int width;
    public int state;
    public int scrollY;
    public int bottomY;
    public int drawnHeight;
    public int totalHeight;
    public int firstIndex;
    public int lastIndex;
    public int selectedIndex;
    public boolean scrolled;
    public int x;
    public Vector items;
    public byte keyAlign;
    public String footerTitle;
    public int headerCount;
    public boolean locked;
    public boolean numbered;
    public MenuView2 subMenu;
    public boolean showPhoto;
    public static Image photoImage;
    public static SpriteSequence iconSprite;
    public static String[] statusLabels;
    public static char[] statusCodes;
    public int listTopY;
    public static String numberSequence;
    public static String lineOrder;

    static {
        MultiME.classLoaded("qg");
        statusLabels = new String[]{
            "\u5217\u8868\u670d\u52a1\u5668", "\u7e41\u5fd9", "\u7206\u6ee1", "\u826f\u597d", "\u7ef4\u62a4\u4e2d"
        };
        statusCodes = new char[]{'a', ':', '1', '8', '<'};
    }

    public MenuView2(int menuType) {
        this.menuType = menuType;
        this.highlightItem = null;
        this.textAlign = 'm';
        this.scrolled = false;
        this.width = MainCanvas5.screenWidth - 20;

        this.backgroundName = null;
        this.items = new Vector();
    }

    public final void draw(Graphics g) {

        if (this.backgroundName != null) {
            MainCanvas5.instance.drawTiledImage(g, this.backgroundName, 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        }

        if (this.highlightItem != null) {
            this.highlightItem.markState = 0;
            if (!this.scrolled) {
                this.scrollY += this.lineHeight;
                this.scrolled = true;
            }

            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            int width = this.width;
            int x = this.x;
            switch (this.textAlign) {
                case 'l':
                    width = this.highlightItem.width;
                    x = this.x + 3;
                    break;
                case 'c':
                    width = this.width;
                    x = x + (this.width - this.highlightItem.width) / 2;
                    break;
                case 'r':
                    width = this.highlightItem.width;
                    x = this.x + (this.width - this.highlightItem.width) - 3;
                    break;
            }

            if (this.state != -1 && this.state != -3) {
                MainCanvas5.instance.drawTouchPanel(g, this.x - 15, this.scrollY - this.lineHeight - 2, this.width + 30, this.bottomY - this.scrollY + this.lineHeight + 4);
            }

            if (this.hasArrows) {
                MainCanvas5.instance.drawArrow(g, 30 + MainCanvas5.frameCount % 4, this.scrollY - this.lineHeight, 0);
                MainCanvas5.instance.drawArrow(g, MainCanvas5.screenWidth - (30 + MainCanvas5.frameCount % 4) - 15, this.scrollY - this.lineHeight, 1);
            }

            if (this.highlightItem.width > this.width) {
                this.highlightItem.availWidth = this.width;
                this.highlightItem.draw(g, 0xffffff, this.x, this.scrollY - this.lineHeight, true);
            } else {
                this.highlightItem.availWidth = width;
                this.highlightItem.draw(g, 0xffffff, x, this.scrollY - this.lineHeight, false);
            }
        }

        if (this.state == 100) {
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            g.setColor(5786911);
            g.fillRect(this.x - 5, this.scrollY - 2, this.width + 10, this.bottomY - this.scrollY + 2);
            g.setColor(16710297);
            g.drawRect(this.x - 5, this.scrollY - 2, this.width + 10, this.bottomY - this.scrollY + 2);
        } else if (this.state == -3) {
            MainCanvas5.instance.drawTiledImage(g, "tou5", this.x, this.scrollY - 2, this.width, this.bottomY - this.scrollY + 2);
        } else if (this.state != -1 && this.highlightItem == null) {
            MainCanvas5.instance.drawTouchPanel(g, this.x - 15, this.scrollY - 2, this.width + 30, this.bottomY - this.scrollY + 4);
        }

        int i;
        MenuItem6 menuItem;
        this.drawnHeight = 0;
        if (this.animating) {
            this.frameCounter++;
            if (this.frameCounter >= 0) {
                if (animIndex < this.items.size()) {
                    if (this.drawnHeight <= this.bottomY - this.scrollY) { this.animIndex++; }
                } else {
                    this.animating = false;
                }

                this.frameCounter = 0;
            }

            for (i = 0; i < this.animIndex; i++) {
                menuItem = (MenuItem6) this.items.elementAt(i);
                menuItem.markState = 1;
                menuItem.limitWidth = 1000;
                menuItem.availWidth = this.width;
                if ((this.drawnHeight + menuItem.itemHeight > this.bottomY - this.scrollY)) { break; }
                menuItem.draw(g, 0, this.x, this.scrollY + this.drawnHeight, i == selectedIndex + this.headerCount && this.menuType == 3 && menuItem.width > this.width);
                this.drawnHeight += menuItem.itemHeight;
            }

            this.lastIndex = this.items.size() - 1;
        } else {
            this.listTopY = -1000;

            for (i = 0; i < this.headerCount; i++) {
                menuItem = (MenuItem6) this.items.elementAt(i);
                g.setClip(this.x, this.scrollY, this.width, this.bottomY - this.scrollY);
                menuItem.draw(g, 0xffffff, this.x, this.scrollY + this.drawnHeight, menuItem.width > menuItem.availWidth);
                this.drawnHeight += menuItem.itemHeight;
            }

            this.listTopY = this.scrollY + this.drawnHeight;
            if (i < this.firstIndex) { i = this.firstIndex; }

            boolean markFound = false;
            this.visibleCount = 0;
            boolean reachedEnd = false;
            while (this.drawnHeight <= this.bottomY - this.scrollY) {
                if (i == this.items.size()) {
                    reachedEnd = true;
                    break;
                }

                this.visibleCount++;
                menuItem = (MenuItem6) this.items.elementAt(i);
                if (!this.resetPending) { menuItem.markState = 0; }
                if (menuItem.markState == 1) { markFound = true; }
                if ((menuItem.markState == 2 && !markFound)) {
                    menuItem.markState = 1;
                    markFound = true;
                }

                if (this.scrollY + this.drawnHeight + menuItem.itemHeight > this.bottomY) { break; }
                g.setClip(this.x, this.scrollY, this.width, this.bottomY - this.scrollY);
                if (i == selectedIndex + this.headerCount && (this.menuType == 3 || this.menuType == 31)) {
                    g.setColor(11112142);
                    g.fillRect(this.x, this.scrollY + this.drawnHeight, this.width, menuItem.itemHeight);
                }

                menuItem.availWidth = this.width;
                menuItem.draw(g, 0, this.x, this.scrollY + this.drawnHeight, i == selectedIndex + this.headerCount && this.menuType == 3 && menuItem.width > menuItem.availWidth);
                this.drawnHeight += menuItem.itemHeight;
                this.lastIndex = i++;
            }

            if (!reachedEnd) { this.visibleCount--; }
            if (!markFound) { this.resetPending = false; }
        }

        if (this.footerTitle != null) {
            MainCanvas5.instance.drawTouchPanel(g, this.x - 15, this.bottomY + 7, this.width + 30, MainCanvas5.fontHeight + 6);
            g.setColor(14180222);
            g.fillRect(this.x, this.bottomY + 10, this.width, MainCanvas5.fontHeight);
            g.setColor(16777215);
            g.drawString(this.footerTitle, MainCanvas5.screenWidth / 2, this.bottomY + 10, 17);
            if (iconSprite == null) {
                iconSprite = Actor.getSprite(203);
            } else {
                iconSprite.draw(g, null, MainCanvas5.screenWidth - 33, this.bottomY + 22, 1, MainCanvas5.frameCount);
            }
        }

        this.upArrowY = this.downArrowY = -1000;

        if (this.totalHeight > this.bottomY - this.scrollY && this.menuType != 6) {
            i = MainCanvas5.frameCount % 4;
            if (!this.animating) {
                if (this.firstIndex > this.headerCount) {
                    this.upArrowY = 0 + this.scrollY - i + 3;
                    MainCanvas5.instance.drawSign(g, this.width, this.upArrowY, 2);
                }

                if (this.lastIndex < this.items.size() - 1) {
                    this.downArrowY = this.bottomY - 12 + i;
                    MainCanvas5.instance.drawSign(g, this.width, this.downArrowY, 3);
                }
            }
        }

        if (this.softKeyLabels != null) {
            MainCanvas5.instance.drawBottomBar(g, this.softKeyLabels[1], this.softKeyLabels[3], this.keyAlign == 2);
        }

        if (this.subMenu != null) {
            this.subMenu.draw(g);
        }

        if (this.showPhoto) {
            if (photoImage == null) { photoImage = MainCanvas5.loadImage("halfPhoto"); }
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            g.drawImage(photoImage, MainCanvas5.screenWidth - 10, this.scrollY - 4, 40);
        }

    }

    public final int getSpriteIndex(int keyCode) {
        int gameAction = MainCanvas5.toGameAction(keyCode);
        if (this.resetPending) {
            this.resetPending = false;
            return -1000;
        } else if (this.animating) {
            this.animating = false;
            return -1000;
        } else {
            if (this.subMenu != null) {
                if (keyCode == -7) {
                    this.subMenu = null;
                } else if (keyCode == -6 || gameAction == 8) {
                    String string = this.keyPrefix;
                    Object obj = null;
                    if (this.menuType == 3) {
                        MenuItem6 menuItem = (MenuItem6) this.items.elementAt(this.selectedIndex + this.headerCount);
                        string = string + menuItem.label;
                    }

                    MenuItem6 menuItem2;
                    (menuItem2 = (MenuItem6) this.subMenu.items
                             .elementAt(this.subMenu.selectedIndex + this.subMenu.headerCount)).label =
                        expandMpsTokens(menuItem2.label);
                    MainCanvas5.dispatchMessage(string + menuItem2.label);
                    this.subMenu = null;
                    MainCanvas5.world.menuOpen = false;
                    MainCanvas5.world.dialogs.removeElement(this);
                } else {
                    moveSelection(this.subMenu, gameAction);
                }
            } else if (this.menuType == 3 || this.menuType == 31) {
                if (keyCode == -7) {
                    if (this.locked || (this.numbered && this.shortcutChar <= 'a')) {
                        MainCanvas5.world.dialogs.removeElement(this);
                    } else {
                        handleShortcut(this, this.shortcutChar);
                        MainCanvas5.world.dialogs.removeElement(this);
                    }
                } else if (keyCode >= 48 && keyCode <= 57) {
                    int i;
                    if (this.keypadMode == 11 && keyCode == 48) {
                        i = 9;
                    } else {
                        i = keyCode - 49;
                    }

                    selectIndex(i);
                } else if (keyCode == -6 || gameAction == 8) {
                    if (this.locked) {
                        LoginScreen9.state = 0;
                        MainCanvas5.messageTimer = 60;
                    }

                    selectIndex(this.selectedIndex);
                } else {
                    moveSelection(this, gameAction);
                }
            } else if (gameAction == 1) {
                if (this.totalHeight > this.bottomY - this.scrollY && this.firstIndex > 0) {
                    this.firstIndex--;
                }
            } else if (gameAction == 6) {
                if (this.totalHeight > this.bottomY - this.scrollY && this.lastIndex < this.items.size() - 1) {
                    this.firstIndex++;
                }
            } else if (gameAction == 2) {
                if (this.firstIndex > 0) {
                    this.lastIndex = this.firstIndex - 1;
                    for (int j = 0; this.lastIndex >= 0; this.lastIndex--) {
                        if ((j +=
                                ((MenuItem6) this.items.elementAt(this.lastIndex)).itemHeight) >
                            (this.bottomY - this.scrollY)) {
                            this.firstIndex = this.lastIndex + 1;
                            return -1000;
                        }
                    }

                    this.firstIndex = 0;
                    return -1000;
                }

                if (this.backCommand != null) {
                    MainCanvas5.dispatchMessage(this.backCommand);
                    this.backCommand = null;
                    MainCanvas5.world.dialogs.removeElement(this);
                    MainCanvas5.world.menuOpen = false;
                }
            } else if (gameAction == 5) {
                if (this.lastIndex < this.items.size() - 1) {
                    this.firstIndex = this.lastIndex + 1;
                    if (this.firstIndex > this.items.size() -
                        this.drawnHeight / MainCanvas5.fontHeight) {
                        this.firstIndex =
                            this.items.size() -
                            this.drawnHeight / MainCanvas5.fontHeight +
                            1;
                    }
                } else if (this.nextCommand != null) {
                    MainCanvas5.dispatchMessage(this.nextCommand);
                    this.backCommand = null;
                    MainCanvas5.world.dialogs.removeElement(this);
                    MainCanvas5.world.menuOpen = false;
                }
            } else if (this.softKeyLabels == null && this.menuType == 2) {
                if (this.shortcutChar > '\0') {
                    handleShortcut(this, this.shortcutChar);
                }

                MainCanvas5.world.dialogs.removeElement(this);
                MainCanvas5.world.menuOpen = false;
            } else if (this.softKeyLabels != null) {
                if (this.softKeyLabels[1] != null && keyCode == -6) {
                    if (this.subMenuLabels != null) {
                        this.subMenu = MainCanvas5.world.openMenu(buildSubmenuString(), false);
                    } else {
                        runMenuCommand(this.keyPrefix + this.softKeyLabels[0]);
                    }
                } else if (this.softKeyLabels[3] != null && keyCode == -7) {
                    runMenuCommand(this.keyPrefix + this.softKeyLabels[2]);
                }
            }

            return -1000;
        }
    }

    private String buildSubmenuString() {
        StringBuffer string =
            new StringBuffer("<menu(s)(nonum)>");

        for (int i = 0; i < this.subMenuLabels.length; i++) { string.append('|').append(this.subMenuLabels[i]); }

        return string.toString();
    }

    private void runMenuCommand(String command) {
        if (command.equals("\u001b")) {
            handleShortcut(this, this.shortcutChar);
        } else {
            String expanded = expandMpsTokens(command);
            if (expanded.length() > 0) { MainCanvas5.dispatchMessage(expanded); }
        }

        if (this.menuType == 2 || this.menuType == 4) { MainCanvas5.world.menuOpen = false; }

        MainCanvas5.world.dialogs.removeElement(this);
    }

    private static String expandMpsTokens(String text) {
        int marker;
        if ((marker = text.indexOf("mps")) > -1) {
            StringBuffer sb = new StringBuffer(text.substring(0, marker));

            for (Enumeration e = MainCanvas5.tempStore.elements(); e.hasMoreElements(); sb.append((String) e.nextElement()).append(",")) { }

            text = sb.toString();
        }

        return text;
    }

    public final int[] translateIds(int[] ids) {
        int l;
        if (ids != null) {
            if (this.hasArrows && MainCanvas5.isInsideRect(ids, this.x, this.scrollY - 35, 30, 35)) {
                if (this.backCommand != null) {
                    MainCanvas5.dispatchMessage(this.backCommand);
                    this.backCommand = null;
                    MainCanvas5.world.dialogs.removeElement(this);
                    MainCanvas5.world.menuOpen = false;
                }

                return null;
            }
            if (this.hasArrows && MainCanvas5.isInsideRect(ids, this.x + this.width - 30, this.scrollY - 35, 30, 35)) {
                if (this.nextCommand != null) {
                    MainCanvas5.dispatchMessage(this.nextCommand);
                    this.backCommand = null;
                    MainCanvas5.world.dialogs.removeElement(this);
                    MainCanvas5.world.menuOpen = false;
                }

                return null;
            }
            if (MainCanvas5.isLeftButtonHit(ids) && this.menuType != 5) {
                MainCanvas5.lastPointerPos = null;
                getSpriteIndex(-6);
                return null;
            }
            if (MainCanvas5.isRightButtonHit(ids) && this.menuType != 5) {
                MainCanvas5.lastPointerPos = null;
                getSpriteIndex(-7);
                return null;
            }
            if (this.upArrowY >= 0 && MainCanvas5.isInsideRect(ids, this.width, this.upArrowY - 10, 40, 28)) {
                getSpriteIndex(MainCanvas5.instance.getKeyCode(2));
                MainCanvas5.lastPointerPos = null;
                return null;
            }
            if (this.downArrowY >= 0 && MainCanvas5.isInsideRect(ids, this.width, this.downArrowY - 10, 40, 38)) {
                getSpriteIndex(MainCanvas5.instance.getKeyCode(5));
                MainCanvas5.lastPointerPos = null;
                return null;
            }
            if (this.menuType == 2 && this.subMenu == null) {
                getSpriteIndex(53);
                return null;
            }
            if ((this.menuType == 3 || this.menuType == 31) && this.listTopY >= 0 && this.subMenu ==
                null) {
                l = 0;
                int i1 = this.headerCount;
                int first = (this.firstIndex > this.headerCount) ? this.firstIndex : this.headerCount;
                for (int i2 = first; i2 < first + this.visibleCount; i2++) {
                    MenuItem6 menuItem = (MenuItem6) this.items.elementAt(i2);
                    if (MainCanvas5.isInsideRect(ids, 0, this.listTopY + l, MainCanvas5.screenWidth, menuItem.itemHeight)) {
                        if (this.selectedIndex != i2 - i1) {
                            this.selectedIndex = i2 - i1;
                            return null;
                        }
                        getSpriteIndex(-6);
                        return null;
                    }

                    l += menuItem.itemHeight;
                }
            } else if (this.subMenu != null) {
                l = 0;

                for (int i1 = 0; i1 < this.subMenu.items.size(); i1++) {
                    MenuItem6 menuItem = (MenuItem6) this.subMenu.items.elementAt(i1);
                    if (MainCanvas5.isInsideRect(ids, 0, this.subMenu.listTopY + l, this.subMenu.width, menuItem.itemHeight)) {
                        if (this.subMenu.selectedIndex != i1) {
                            this.subMenu.selectedIndex = i1;
                        } else {
                            getSpriteIndex(-6);
                        }

                        return null;
                    }

                    l += menuItem.itemHeight;
                }
            }

            if (MainCanvas5.handleKeypadTouch(this)) { return null; }
            return null;
        }

        if (MainCanvas5.lastPointerPos != null) {
            if ((this.menuType == 3 || this.menuType == 31) && this.listTopY >= 0 && this.subMenu ==
                null) {
                l = 0;

                for (int i1 = this.headerCount; i1 < this.items.size(); i1++) {
                    MenuItem6 menuItem = (MenuItem6) this.items.elementAt(i1);
                    if (MainCanvas5.isInsideRect(MainCanvas5.lastPointerPos, 0, this.listTopY + l, MainCanvas5.screenWidth, menuItem.itemHeight) &&
                        MainCanvas5.holdTicks > 7) {
                        getSpriteIndex(-6);
                        MainCanvas5.lastPointerPos = null;
                        return null;
                    }

                    l += menuItem.itemHeight;
                }
            } else if (this.subMenu != null) {
                l = 0;

                for (int i1 = 0; i1 < this.subMenu.items.size(); i1++) {
                    MenuItem6 menuItem = (MenuItem6) this.subMenu.items.elementAt(i1);
                    if (MainCanvas5.isInsideRect(MainCanvas5.lastPointerPos, 0, this.subMenu.listTopY + l, this.subMenu.width, menuItem.itemHeight) &&
                        MainCanvas5.holdTicks > 7) {
                        getSpriteIndex(-6);
                        MainCanvas5.lastPointerPos = null;
                        return null;
                    }

                    l += menuItem.itemHeight;
                }
            }

            return null;
        }

        return ids;
    }

    private void moveSelection(MenuView2 menu, int direction) {
        int pageSize = menu.lastIndex - menu.firstIndex + 1;
        if (menu.pageStep < pageSize) { menu.pageStep = pageSize; }

        if (direction == 1) {
            if (menu.selectedIndex > 0) {
                menu.selectedIndex--;
            } else {
                menu.selectedIndex = menu.items.size() -
                    menu.headerCount - 1;
            }
        } else if (direction == 6) {
            if (menu.selectedIndex <
                menu.items.size() - menu.headerCount - 1) {
                menu.selectedIndex++;
            } else {
                menu.selectedIndex = 0;
            }
        } else if (direction == 2) {
            if (menu.firstIndex >
                menu.headerCount) {
                menu.firstIndex -= menu.pageStep;
                menu.lastIndex -= menu.pageStep;
                menu.selectedIndex -= menu.pageStep;
                if (menu.firstIndex <
                    menu.headerCount) {
                    menu.firstIndex = menu.headerCount;
                }

                if (menu.selectedIndex < 0) {
                    menu.selectedIndex = 0;
                }
            } else if (this.backCommand != null) {
                MainCanvas5.dispatchMessage(this.backCommand);
                this.backCommand = null;
                MainCanvas5.world.dialogs.removeElement(this);
            }
        } else if (direction == 5) if (menu.lastIndex <
            (menu.items.size() - 1)) {
            menu.firstIndex += menu.pageStep;
            menu.lastIndex += menu.pageStep;
            menu.selectedIndex += menu.pageStep;
            int i;
            if ((i = menu.items.size() - 1 - menu.firstIndex) <
                0) {
                menu.firstIndex += i;
            }

            if ((i = menu.items.size() - 1 - menu.headerCount - menu.selectedIndex) < 0) {
                menu.selectedIndex += i;
            }
        } else if (this.nextCommand != null) {
            MainCanvas5.dispatchMessage(this.nextCommand);
            this.backCommand = null;
            MainCanvas5.world.dialogs.removeElement(this);
        }

        while (menu.firstIndex > menu.selectedIndex + menu.headerCount) {
            menu.firstIndex--;
        }

        for (int i = 0; menu.lastIndex +
            i < menu.selectedIndex + menu.headerCount; i++) {
            menu.firstIndex++;
        }

    }

    private void selectIndex(int index) {
        if (index < 0 || index + this
            .headerCount >= this.items.size()) {
            return;
        }
        this.selectedIndex = index;
        MenuItem6 menuItem;
        (menuItem = (MenuItem6) this.items.elementAt(this.selectedIndex + this.headerCount)).label = expandMpsTokens(menuItem.label);
        int i;
        if ((i = menuItem.code.indexOf('\030')) > 0) {
            if (this.subMenuLabels == null) {
                appendMenuLine(menuItem, i);
                MainCanvas5.world.dialogs.removeElement(this);
            } else {
                StringBuffer menuLabel = new StringBuffer("<menu(s)(nonum)>");
                char c;
                if ((c = menuItem.code.charAt(i + 1)) == 'z') {
                    for (int k = 0; k < this.subMenuLabels.length; k++) { menuLabel.append('|').append(this.subMenuLabels[k]); }
                } else {
                    // Each following character picks a label: '0'-'9' for 0-9, 'a' onwards for 10 and up.
                    for (int count = i + 1; count < menuItem.code.length(); count++) {
                        if ((c = menuItem.code.charAt(count)) >= 'a') {
                            c = (char) (c - 'a');
                            c = (char) (c + 10);
                        } else {
                            c = (char) (c - '0');
                        }

                        if (c >= '\u0000' && c < '$') {
                            menuLabel.append('|').append(this.subMenuLabels[c]);
                        }
                    }
                }

                this.subMenu = MainCanvas5.world.openMenu(menuLabel.toString(), false);
            }
            return;
        }
        if (this.numbered) {
            if (menuItem.label.charAt(0) == '1') {
                MainCanvas5.serverUrl = menuItem.label.substring(1);
                lineOrder = Tokenizer4.split(numberSequence, ",")[this.selectedIndex + this.headerCount];
                if (lineOrder.length() != 1 || lineOrder.charAt(0) != '0') {
                    LoginScreen9.serverName = menuItem.code.substring(menuItem.code.indexOf(".") + 1).trim();
                    showLineSelector(null);
                    MainCanvas5.world.dialogs.removeElement(this);
                } else {
                    MainCanvas5.lastUserId = this.keyPrefix;
                    MainCanvas5.loginProgress = 133;
                    MainCanvas5.login();
                    MainCanvas5.world.dialogs.removeElement(this);
                }
            } else if (menuItem.label.charAt(0) == '\u001c' || menuItem.label.charAt(0) == '\u001b') {
                MainCanvas5.dispatchMessage(menuItem.label);
                MainCanvas5.world.dialogs.removeElement(this);
            }
        } else {
            String string;
            if ((string = this.keyPrefix +
                 menuItem.label).length() > 0) { MainCanvas5.dispatchMessage(string); }

            MainCanvas5.world.dialogs.removeElement(this);
        }
    }

    // Pops stacked menus until one sits below the given level, then shows that one again.
    public static void handleShortcut(MenuView2 menu, char level) {
        String entry;
        int marker;
        for (entry = null; !MainCanvas5.commandStack.empty()
                && (marker = (entry = (String) MainCanvas5.commandStack.pop()).indexOf("(g:")) >= 0
                && entry.charAt(marker + 3) >= level; entry = null) { }

        if (entry != null) {
            MainCanvas5.messageQueue.addElement(entry);
            MainCanvas5.commandStack.push(entry);
            if (level > 'a' && level < 'y' && (level - 97) % 2 == 0) {
                if (menu == null) {
                    MainCanvas5.dispatchMessage("?");
                    return;
                }
                if (!menu.numbered) {
                    MainCanvas5.dispatchMessage(menu.keyPrefix + "?");
                    return;
                }
            }
        } else {
            if (menu != null) {
                MainCanvas5.dispatchMessage(menu.keyPrefix + "?");
            } else {
                MainCanvas5.dispatchMessage("?");
            }
            MainCanvas5.inputLocked = false;
        }
    }

    private void appendMenuLine(MenuItem6 menuItem, int pos) {
        if (menuItem.code.charAt(pos + 1) == 's') {
            int end;
            String target;
            if ((end = menuItem.code.indexOf("|", pos + 2)) == -1) {
                target = menuItem.code.substring(pos + 2).trim();
            } else {
                target = menuItem.code.substring(pos + 2, end);
            }
            String line = "<r>select" + target + ",";
            if (this.keyPrefix != null) {
                line = line + this.keyPrefix;
            }
            String command = line + menuItem.label;
            MainCanvas5.messageQueue.addElement(command);
            return;
        }

        StringBuffer menu = new StringBuffer("<menu");
        if (this.shortcutChar >= 'a') {
            menu.append("(g:");
            menu.append((char) (this.shortcutChar + 1));
            menu.append(")");
        }
        if (this.backgroundName != null) {
            menu.append("(tou:");
            menu.append(this.backgroundName.substring(3));
            menu.append(")");
        }
        menu.append(">");
        menu.append(menuItem.code.substring(menuItem.code.indexOf(".") + 1, pos));
        int end;
        if ((end = menuItem.code.indexOf(";", pos + 1)) < 0) {
            menuItem.code.length();
        }

        String[] parts = Tokenizer4.split(menuItem.code.substring(pos + 1), ";");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                char first = parts[i].charAt(0);
                parts[i] = parts[i].trim();
                if (first >= 'a' && first < 's') {
                    // Every letter is an option whose label comes from the lookup table or the defaults.
                    for (int j = 0; j < parts[i].length(); j++) {
                        char option = parts[i].charAt(j);
                        String text;
                        if ((text = (String) MainCanvas5.sessionValues.get("" + option, MainCanvas5.frameCount)) == null
                                || text.equals("")) {
                            text = MainCanvas5.tableFlags[option - 97];
                        }
                        menu.append("|[");
                        if (this.keyPrefix != null) {
                            menu.append(this.keyPrefix);
                        }
                        menu.append(menuItem.label);
                        menu.append(" ");
                        menu.append(option);
                        menu.append("]");
                        menu.append(text);
                    }
                } else {
                    String part = parts[i];
                    int close = part.indexOf("]");
                    menu.append("|[");
                    if (this.keyPrefix != null) {
                        menu.append(this.keyPrefix);
                    }
                    menu.append(menuItem.label);
                    menu.append(" ");
                    menu.append(part.substring(1, close));
                    menu.append("]");
                    menu.append(part.substring(close + 1));
                }
            }
        }
        MainCanvas5.messageQueue.addElement(menu.toString());
    }

    public final byte summarize(Vector items) {
        return (byte) 0;
    }

    public final int appendItems(String src, char prevChar, int indent) {
        int totalHeight = 0;
        char refChar = prevChar;

        for (int pos = 0; pos < src.length(); prevChar = MenuItem6.lastChar) {
            MenuItem6 menuItem = new MenuItem6();

            pos = menuItem.setText(src, pos, indent, prevChar, refChar);
            totalHeight += menuItem.itemHeight;
            this.totalHeight += menuItem.itemHeight;

            if (this.resetPending) { menuItem.markState = 2; }
            this.items.addElement(menuItem);
        }

        return totalHeight;
    }

    public static void showLineSelector(String s) {
        if (lineOrder == null || lineOrder.length() == 0) {
            MainCanvas5.login();
            return;
        }

        if (s == null) { s = "\u9009\u7ebf\u5217\u8868:"; }
        StringBuffer sb;
        (sb = new StringBuffer("<menu(g:a)(b)>")).append(s);

        int[] lineNumbers = sortLineOrder();

        for (int i = 0; i < lineOrder.length(); ++i) {
            sb.append("|[\u001bselectLine");
            sb.append(lineNumbers[i]);
            sb.append("]\u001b");
            sb.append(statusCodes[lineOrder.charAt(i) - 48]);
            sb.append(lineNumbers[i]);
            sb.append("\u7ebf(");
            sb.append(statusLabels[lineOrder.charAt(i) - 48]);
            sb.append(")");
        }

        sb.append("|[\u001bupdateLine]\u5237\u65b0\u5404\u7ebf\u72b6\u6001");
        MainCanvas5.messageQueue.addElement(sb.toString());
    }

    // Sorts the line status codes ascending and returns each line's 1-based number in the new order.
    private static int[] sortLineOrder() {
        char[] chars = lineOrder.toCharArray();
        int[] ids = new int[lineOrder.length()];

        for (int i = 0; i < ids.length; ++i) { ids[i] = i + 1; }

        int minId = 1;

        for (int pos = 0; pos < chars.length; ++pos) {
            int minPos = pos;
            char min = chars[pos];

            for (int j = pos + 1; j < chars.length; ++j) {
                if (chars[j] < min) {
                    minPos = j;
                    minId = ids[j];
                    min = chars[j];
                }
            }

            if (minPos != pos) {
                char swapChar = chars[pos];
                chars[pos] = chars[minPos];
                chars[minPos] = swapChar;
                int swapId = ids[pos];
                ids[pos] =
                    minId;
                ids[minPos] = swapId;
            }
        }

        lineOrder = new String(chars);
        return ids;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qg");
        statusLabels = new String[]{
            "\u5217\u8868\u670d\u52a1\u5668", "\u7e41\u5fd9", "\u7206\u6ee1", "\u826f\u597d", "\u7ef4\u62a4\u4e2d"
        };
        statusCodes = new char[]{'a', ':', '1', '8', '<'};
    }

    public static void staticSuperCleaningRoutine() {
        photoImage = null;
        iconSprite = null;
        numberSequence = null;
        lineOrder = null;
    }
}
