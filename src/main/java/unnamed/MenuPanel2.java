package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuPanel2 implements ItemRenderer
{
    public static Image halfPhoto;
    public static String lineIds;

    public int drawnCount;

    public int upArrowY;

    public int downArrowY;

    public boolean showArrows;

    public int itemsTop;

    public int pageStep;

    public Vector items;

    public int frameCounter;

    public int topIndex;

    public int visibleCount;

    public boolean showPhoto;

    public int totalHeight;

    public int usedHeight;

    public int contentY;

    public boolean animating;

    public static FrameSet2 spinner;

    public int menuType;

    public int headerCount;

    public String backCommand;

    public String forwardCommand;

    public int selectedIndex;

    public MenuPanel2 subMenu;

    public boolean laidOut;

    public char alignment;

    public int panelState;

    public boolean keepState = false;

    public int bottomIndex;

    public String title;

    public int width;

    public MenuItem2 focusItem;

    public int left;

    public String[] softKeyLabels;

    public int lineGap;

    public byte buttonMode;

    public String commandPrefix = "";

    public boolean dismissable;

    public String background;

    public int keyMode;

    public boolean numbered;

    public int bottomY;

    public char shortcutKey;

    public static String selectedLines;

    public static String[] statusLabels;

    public static char[] statusCodes;

    public String[] optionNames;
    
    public MenuPanel2(final int menuType)
    {
        this.animating = false;
        this.frameCounter = 2;
        this.menuType = menuType;
        this.focusItem = null;
        this.alignment = 'm';
        this.laidOut = false;
        this.width = GameCanvas2.screenWidth - 20;
        this.background = null;
        this.items = new Vector<>();
    }
    
    public final byte pack(final Vector vector) {
        return 0;
    }
    
    public final int addItems(final String text, char last, final int wrapWidth) {
        int height = 0;
        int pos = 0;
        final char initial = last;
        while (pos < text.length()) {
            final MenuItem2 menuItem = new MenuItem2();
            pos = menuItem.layout(text, pos, wrapWidth, last, initial);
            last = (char)MenuItem2.lastChar;
            height += menuItem.itemHeight;
            this.totalHeight += menuItem.itemHeight;
            if (this.keepState) {
                menuItem.renderMode = 2;
            }
            this.items.addElement(menuItem);
        }
        return height;
    }
    
    public final void draw(final Graphics graphics) {
        if (this.background != null) {
            GameCanvas2.instance.drawTiledBar(graphics, this.background, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }
        if (this.focusItem != null) {
            this.focusItem.renderMode = 0;
            if (!this.laidOut) {
                this.contentY += this.lineGap;
                this.laidOut = true;
            }
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            int n = this.width;
            int n2 = this.left;
            switch (this.alignment) {
                case 'c': {
                    n = this.width;
                    n2 = this.left + (this.width - this.focusItem.width) / 2;
                    break;
                }
                case 'l': {
                    n = this.focusItem.width;
                    n2 = this.left + 3;
                    break;
                }
                case 'r': {
                    n = this.focusItem.width;
                    n2 = this.left + (this.width - this.focusItem.width) - 3;
                    break;
                }
            }
            if (this.panelState != -1 && this.panelState != -3) {
                GameCanvas2.instance.drawButtonFrame(graphics, this.left - 15, this.contentY - this.lineGap - 2, this.width + 30, this.bottomY - this.contentY + this.lineGap + 4);
            }
            if (this.showArrows) {
                GameCanvas2.instance.drawArrow(graphics, 30 + GameCanvas2.tick % 4, this.contentY - this.lineGap, 0);
                GameCanvas2.instance.drawArrow(graphics, GameCanvas2.screenWidth - (30 + GameCanvas2.tick % 4) - 15, this.contentY - this.lineGap, 1);
            }
            if (this.focusItem.width > this.width) {
                this.focusItem.clipWidth = this.width;
                this.focusItem.draw(graphics, 16777215, this.left, this.contentY - this.lineGap, true);
            }
            else {
                this.focusItem.clipWidth = n;
                this.focusItem.draw(graphics, 16777215, n2, this.contentY - this.lineGap, false);
            }
        }
        if (this.panelState == 100) {
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            graphics.setColor(5786911);
            graphics.fillRect(this.left - 5, this.contentY - 2, this.width + 10, this.bottomY - this.contentY + 2);
            graphics.setColor(16710297);
            graphics.drawRect(this.left - 5, this.contentY - 2, this.width + 10, this.bottomY - this.contentY + 2);
        }
        else if (this.panelState == -3) {
            GameCanvas2.instance.drawTiledBar(graphics, "tou5", this.left, this.contentY - 2, this.width, this.bottomY - this.contentY + 2);
        }
        else if (this.panelState != -1 && this.focusItem == null) {
            GameCanvas2.instance.drawButtonFrame(graphics, this.left - 15, this.contentY - 2, this.width + 30, this.bottomY - this.contentY + 4);
        }
        this.usedHeight = 0;
        if (this.animating) {
            ++this.frameCounter;
            if (this.frameCounter >= 0) {
                if (this.visibleCount < this.items.size()) {
                    if (this.usedHeight <= this.bottomY - this.contentY) {
                        ++this.visibleCount;
                    }
                }
                else {
                    this.animating = false;
                }
                this.frameCounter = 0;
            }
            for (int i = 0; i < this.visibleCount; ++i) {
                final MenuItem2 menuItem = (MenuItem2) this.items.elementAt(i);
                menuItem.renderMode = 1;
                menuItem.maxWidth = 1000;
                menuItem.clipWidth = this.width;
                if (this.usedHeight + menuItem.itemHeight > this.bottomY - this.contentY) {
                    break;
                }
                menuItem.draw(graphics, 0, this.left, this.contentY + this.usedHeight, i == this.selectedIndex + this.headerCount && this.menuType == 3 && menuItem.width > this.width);
                this.usedHeight += menuItem.itemHeight;
            }
            this.bottomIndex = this.items.size() - 1;
        }
        else {
            this.itemsTop = -1000;
            int k;
            for (k = 0; k < this.headerCount; ++k) {
                final MenuItem2 menuItem2 = (MenuItem2) this.items.elementAt(k);
                graphics.setClip(this.left, this.contentY, this.width, this.bottomY - this.contentY);
                menuItem2.draw(graphics, 16777215, this.left, this.contentY + this.usedHeight, menuItem2.width > menuItem2.clipWidth);
                this.usedHeight += menuItem2.itemHeight;
            }
            this.itemsTop = this.contentY + this.usedHeight;
            if (k < this.topIndex) {
                k = this.topIndex;
            }
            boolean focused = false;
            boolean overflowed = false;
            this.drawnCount = 0;
            while (this.usedHeight <= this.bottomY - this.contentY) {
                if (k == this.items.size()) {
                    overflowed = true;
                    break;
                }
                ++this.drawnCount;
                final MenuItem2 menuItem3 = (MenuItem2) this.items.elementAt(k);
                if (!this.keepState) {
                    menuItem3.renderMode = 0;
                }
                if (menuItem3.renderMode == 1) {
                    focused = true;
                }
                if (menuItem3.renderMode == 2 && !focused) {
                    menuItem3.renderMode = 1;
                    focused = true;
                }
                if (this.contentY + this.usedHeight + menuItem3.itemHeight > this.bottomY) {
                    break;
                }
                graphics.setClip(this.left, this.contentY, this.width, this.bottomY - this.contentY);
                if (k == this.selectedIndex + this.headerCount && (this.menuType == 3 || this.menuType == 31)) {
                    graphics.setColor(11112142);
                    graphics.fillRect(this.left, this.contentY + this.usedHeight, this.width, menuItem3.itemHeight);
                }
                menuItem3.clipWidth = this.width;
                menuItem3.draw(graphics, 0, this.left, this.contentY + this.usedHeight, k == this.selectedIndex + this.headerCount && this.menuType == 3 && menuItem3.width > menuItem3.clipWidth);
                this.usedHeight += menuItem3.itemHeight;
                this.bottomIndex = k;
                ++k;
            }
            if (!overflowed) {
                --this.drawnCount;
            }
            if (!focused) {
                this.keepState = false;
            }
        }
        if (this.title != null) {
            GameCanvas2.instance.drawButtonFrame(graphics, this.left - 15, this.bottomY + 7, this.width + 30, GameCanvas2.fontHeight + 6);
            graphics.setColor(14180222);
            graphics.fillRect(this.left, this.bottomY + 10, this.width, GameCanvas2.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(this.title, GameCanvas2.screenWidth / 2, this.bottomY + 10, 17);
            if (MenuPanel2.spinner == null) {
                MenuPanel2.spinner = Character.frameSet(203);
            }
            else {
                MenuPanel2.spinner.draw(graphics, null, GameCanvas2.screenWidth - 33, this.bottomY + 22, 1, GameCanvas2.tick);
            }
        }
        this.upArrowY = -1000;
        this.downArrowY = -1000;
        if (this.totalHeight > this.bottomY - this.contentY && this.menuType != 6) {
            final int n4 = GameCanvas2.tick % 4;
            if (!this.animating) {
                if (this.topIndex > this.headerCount) {
                    this.upArrowY = this.contentY + 0 - n4 + 3;
                    GameCanvas2.instance.drawStatusIcon(graphics, this.width, this.upArrowY, 2);
                }
                if (this.bottomIndex < this.items.size() - 1) {
                    this.downArrowY = this.bottomY - 12 + n4;
                    GameCanvas2.instance.drawStatusIcon(graphics, this.width, this.downArrowY, 3);
                }
            }
        }
        if (this.softKeyLabels != null) {
            GameCanvas2.instance.drawSoftKeys(graphics, this.softKeyLabels[1], this.softKeyLabels[3], this.buttonMode == 2);
        }
        if (this.subMenu != null) {
            this.subMenu.draw(graphics);
        }
        if (this.showPhoto) {
            if (MenuPanel2.halfPhoto == null) {
                MenuPanel2.halfPhoto = GameCanvas2.loadImage("halfPhoto");
            }
            graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            graphics.drawImage(MenuPanel2.halfPhoto, GameCanvas2.screenWidth - 10, this.contentY - 4, 40);
        }
    }
    
    private void moveCursor(final MenuPanel2 menuPanel2, final int n) {
        final int n2 = menuPanel2.bottomIndex - menuPanel2.topIndex + 1;
        if (menuPanel2.pageStep < n2) {
            menuPanel2.pageStep = n2;
        }
        if (n == 1) {
            if (menuPanel2.selectedIndex > 0) {
                --menuPanel2.selectedIndex;
            }
            else {
                menuPanel2.selectedIndex = menuPanel2.items.size() - menuPanel2.headerCount - 1;
            }
        }
        else if (n == 6) {
            if (menuPanel2.selectedIndex < menuPanel2.items.size() - menuPanel2.headerCount - 1) {
                ++menuPanel2.selectedIndex;
            }
            else {
                menuPanel2.selectedIndex = 0;
            }
        }
        else if (n == 2) {
            if (menuPanel2.topIndex > menuPanel2.headerCount) {
                menuPanel2.topIndex -= menuPanel2.pageStep;
                menuPanel2.bottomIndex -= menuPanel2.pageStep;
                menuPanel2.selectedIndex -= menuPanel2.pageStep;
                if (menuPanel2.topIndex < menuPanel2.headerCount) {
                    menuPanel2.topIndex = menuPanel2.headerCount;
                }
                if (menuPanel2.selectedIndex < 0) {
                    menuPanel2.selectedIndex = 0;
                }
            }
            else if (this.backCommand != null) {
                GameCanvas2.sendCommand(this.backCommand);
                this.backCommand = null;
                GameCanvas2.touchController.menuStack.removeElement(this);
            }
        }
        else if (n == 5) {
            if (menuPanel2.bottomIndex < menuPanel2.items.size() - 1) {
                menuPanel2.topIndex += menuPanel2.pageStep;
                menuPanel2.bottomIndex += menuPanel2.pageStep;
                menuPanel2.selectedIndex += menuPanel2.pageStep;
                final int n3;
                if ((n3 = menuPanel2.items.size() - 1 - menuPanel2.topIndex) < 0) {
                    final MenuPanel2 menuPanel3 = menuPanel2;
                    menuPanel3.topIndex += n3;
                }
                final int n4;
                if ((n4 = menuPanel2.items.size() - 1 - menuPanel2.headerCount - menuPanel2.selectedIndex) < 0) {
                    final MenuPanel2 menuPanel4 = menuPanel2;
                    menuPanel4.selectedIndex += n4;
                }
            }
            else if (this.forwardCommand != null) {
                GameCanvas2.sendCommand(this.forwardCommand);
                this.backCommand = null;
                GameCanvas2.touchController.menuStack.removeElement(this);
            }
        }
        while (menuPanel2.topIndex > menuPanel2.selectedIndex + menuPanel2.headerCount) {
            --menuPanel2.topIndex;
        }
        for (int i = 0; menuPanel2.bottomIndex + i < menuPanel2.selectedIndex + menuPanel2.headerCount; ++i) {
            ++menuPanel2.topIndex;
        }
    }
    
    private void selectItem(final int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex + this.headerCount >= this.items.size()) {
            return;
        }
        this.selectedIndex = selectedIndex;
        final MenuItem2 menuItem = (MenuItem2) this.items.elementAt(this.selectedIndex + this.headerCount);
        menuItem.text = expandPlaceholders(menuItem.text);
        final int n;
        if ((n = menuItem.actionSpec.indexOf('\u0018')) > 0) {
            if (this.optionNames == null) {
                this.buildMenuEntry(menuItem, n);
                GameCanvas2.touchController.menuStack.removeElement(this);
                return;
            }
            final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
            char c;
            if ((c = menuItem.actionSpec.charAt(n + 1)) == 'z') {
                for (int i = 0; i < this.optionNames.length; ++i) {
                    sb.append('|');
                    sb.append(this.optionNames[i]);
                }
                this.subMenu = GameCanvas2.touchController.addText(sb.toString(), false);
                return;
            }
            // option digits 0-9 and letters a-z index into optionNames
            for (int j = n + 1; j < menuItem.actionSpec.length(); ++j) {
                char n2;
                final char c2;
                if ((c2 = menuItem.actionSpec.charAt(j)) >= 'a') {
                    n2 = (char)(c2 - 'a' + 10);
                }
                else {
                    n2 = (char)(c2 - '0');
                }
                if (n2 >= '\0' && n2 < '$') {
                    sb.append('|');
                    sb.append(this.optionNames[n2]);
                }
            }
            this.subMenu = GameCanvas2.touchController.addText(sb.toString(), false);
            return;
        }
        else {
            if (this.numbered) {
                if (menuItem.text.charAt(0) == '1') {
                    GameCanvas2.serverAddr = menuItem.text.substring(1);
                    MenuPanel2.selectedLines = Tokenizer2.split(MenuPanel2.lineIds, ",")[this.selectedIndex + this.headerCount];
                    if (MenuPanel2.selectedLines.length() == 1 && MenuPanel2.selectedLines.charAt(0) == '0') {
                        GameCanvas2.lastUserId = this.commandPrefix;
                        GameCanvas2.loginProgress = 133;
                        GameCanvas2.sendLogin();
                        GameCanvas2.touchController.menuStack.removeElement(this);
                        return;
                    }
                    LoginScreen3.serverName = menuItem.actionSpec.substring(menuItem.actionSpec.indexOf(".") + 1).trim();
                    showLineMenu(null);
                    GameCanvas2.touchController.menuStack.removeElement(this);
                    return;
                }
                else if (menuItem.text.charAt(0) == '\u001c' || menuItem.text.charAt(0) == '\u001b') {
                    GameCanvas2.sendCommand(menuItem.text);
                    GameCanvas2.touchController.menuStack.removeElement(this);
                    return;
                }
            }
            else {
                final String string;
                if ((string = this.commandPrefix + menuItem.text).length() > 0) {
                    GameCanvas2.sendCommand(string);
                }
                GameCanvas2.touchController.menuStack.removeElement(this);
            }
            return;
        }
    }
    
    private String buildOptionsList() {
        final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.optionNames.length; ++i) {
            sb.append('|');
            sb.append(this.optionNames[i]);
        }
        return sb.toString();
    }
    
    private void executeCommand(final String s) {
        if (s.equals("\u001b")) {
            dispatchAction(this, this.shortcutKey);
        }
        else {
            final String expanded;
            if ((expanded = expandPlaceholders(s)).length() > 0) {
                GameCanvas2.sendCommand(expanded);
            }
        }
        if (this.menuType == 2 || this.menuType == 4) {
            GameCanvas2.touchController.touchActive = false;
        }
        GameCanvas2.touchController.menuStack.removeElement(this);
    }
    
    private static String expandPlaceholders(String s) {
        int indexOf;
        if ((indexOf = s.indexOf("mps")) > -1) {
            final StringBuffer sb = new StringBuffer(s.substring(0, indexOf));
            final Enumeration keys = GameCanvas2.tempCache.keys();
            while (keys.hasMoreElements()) {
                sb.append((String) keys.nextElement());
                sb.append(",");
            }
            s = sb.toString();
        }
        return s;
    }
    
    public final int lookup(final int n) {
        n: {
        final int c = GameCanvas2.mapKeyCode(n);
        if (this.keepState) {
            this.keepState = false;
            break n;
        }
        if (this.animating) {
            this.animating = false;
            break n;
        }
        if (this.subMenu != null) {
            if (n == -7) {
                this.subMenu = null;
                break n;
            }
            if (n == -6 || c == 8) {
                String string = this.commandPrefix;
                Object o = null;
                if (this.menuType == 3) {
                    final MenuItem2 menuItem = (MenuItem2) this.items.elementAt(this.selectedIndex + this.headerCount);
                    string += menuItem.text;
                }
                final MenuItem2 menuItem2 = (MenuItem2) this.subMenu.items.elementAt(this.subMenu.selectedIndex + this.subMenu.headerCount);
                menuItem2.text = expandPlaceholders(menuItem2.text);
                GameCanvas2.sendCommand(string + menuItem2.text);
                this.subMenu = null;
                GameCanvas2.touchController.touchActive = false;
                GameCanvas2.touchController.menuStack.removeElement(this);
                break n;
            }
            this.moveCursor(this.subMenu, c);
        }
        else if (this.menuType == 3 || this.menuType == 31) {
            if (n != -7) {
                if (n >= 48 && n <= 57) {
                    int n2;
                    if (this.keyMode == 11 && n == 48) {
                        n2 = 9;
                    }
                    else {
                        n2 = n - 49;
                    }
                    this.selectItem(n2);
                }
                else if (n == -6 || c == 8) {
                    if (this.dismissable) {
                        LoginScreen3.state = 0;
                        GameCanvas2.notifyTimer = 60;
                    }
                    this.selectItem(this.selectedIndex);
                }
                else {
                    this.moveCursor(this, c);
                }
            }
            else if (this.dismissable || (this.numbered && this.shortcutKey <= 'a')) {
                GameCanvas2.touchController.menuStack.removeElement(this);
            }
            else {
                dispatchAction(this, this.shortcutKey);
                GameCanvas2.touchController.menuStack.removeElement(this);
            }
        }
        else if (c == 1) {
            if (this.totalHeight > this.bottomY - this.contentY && this.topIndex > 0) {
                --this.topIndex;
            }
        }
        else if (c == 6) {
            if (this.totalHeight > this.bottomY - this.contentY && this.bottomIndex < this.items.size() - 1) {
                ++this.topIndex;
            }
        }
        else if (c == 2) {
            if (this.topIndex > 0) {
                this.bottomIndex = this.topIndex - 1;
                int n3 = 0;
                while (true) {
                    if (this.bottomIndex < 0) {
                        break;
                    }
                    final MenuItem2 menuItem3 = (MenuItem2) this.items.elementAt(this.bottomIndex);
                    n3 += menuItem3.itemHeight;
                    if (n3 > this.bottomY - this.contentY) {
                        this.topIndex = this.bottomIndex + 1;
                        break;
                    }
                    --this.bottomIndex;
                    if (this.bottomIndex < 0) {
                        this.topIndex = 0;
                        break;
                    }
                }
            }
            else if (this.backCommand != null) {
                GameCanvas2.sendCommand(this.backCommand);
                this.backCommand = null;
                GameCanvas2.touchController.menuStack.removeElement(this);
                GameCanvas2.touchController.touchActive = false;
            }
        }
        else if (c == 5) {
            if (this.bottomIndex < this.items.size() - 1) {
                this.topIndex = this.bottomIndex + 1;
                if (this.topIndex > this.items.size() - this.usedHeight / GameCanvas2.fontHeight) {
                    this.topIndex = this.items.size() - this.usedHeight / GameCanvas2.fontHeight + 1;
                }
            }
            else if (this.forwardCommand != null) {
                GameCanvas2.sendCommand(this.forwardCommand);
                this.backCommand = null;
                GameCanvas2.touchController.menuStack.removeElement(this);
                GameCanvas2.touchController.touchActive = false;
            }
        }
        else if (this.softKeyLabels == null && this.menuType == 2) {
            if (this.shortcutKey > '\0') {
                dispatchAction(this, this.shortcutKey);
            }
            GameCanvas2.touchController.menuStack.removeElement(this);
            GameCanvas2.touchController.touchActive = false;
        }
        else if (this.softKeyLabels != null) {
            if (this.softKeyLabels[1] != null && n == -6) {
                if (this.optionNames != null) {
                    this.subMenu = GameCanvas2.touchController.addText(this.buildOptionsList(), false);
                }
                else {
                    this.executeCommand(this.commandPrefix + this.softKeyLabels[0]);
                }
            }
            else if (this.softKeyLabels[3] != null && n == -7) {
                this.executeCommand(this.commandPrefix + this.softKeyLabels[2]);
            }
        }
        }
        return -1000;
    }
    
    public static void dispatchAction(final MenuPanel2 menuPanel2, final char c) {
        String s = null;
        while (!GameCanvas2.screenStack.empty()) {
            s = (String)GameCanvas2.screenStack.pop();
            final int n = s.indexOf("(g:");
            if (n < 0 || s.charAt(n + 3) < c) {
                break;
            }
            s = null;
        }
        if (s != null) {
            GameCanvas2.messages.addElement(s);
            GameCanvas2.screenStack.push(s);
            if (c > 'a' && c < 'y' && (c - 'a') % 2 == 0) {
                if (menuPanel2 == null) {
                    GameCanvas2.sendCommand("?");
                }
                else if (!menuPanel2.numbered) {
                    GameCanvas2.sendCommand(menuPanel2.commandPrefix + "?");
                }
            }
        }
        else {
            if (menuPanel2 != null) {
                GameCanvas2.sendCommand(menuPanel2.commandPrefix + "?");
            }
            else {
                GameCanvas2.sendCommand("?");
            }
            GameCanvas2.inputLocked = false;
        }
    }
    
    private void buildMenuEntry(final MenuItem2 menuItem2, final int n) {
        if (menuItem2.actionSpec.charAt(n + 1) == 's') {
            int n2;
            String substring;
            if ((n2 = menuItem2.actionSpec.indexOf("|", n + 2)) == -1) {
                substring = menuItem2.actionSpec.substring(n + 2).trim();
            }
            else {
                substring = menuItem2.actionSpec.substring(n + 2, n2);
            }
            String s = "<r>select" + substring + ",";
            if (this.commandPrefix != null) {
                s += this.commandPrefix;
            }
            final String s2 = s + menuItem2.text;
            GameCanvas2.messages.addElement(s2);
            return;
        }
        final StringBuffer sb = new StringBuffer("<menu");
        if (this.shortcutKey >= 'a') {
            sb.append("(g:");
            sb.append((char)(this.shortcutKey + '\u0001'));
            sb.append(")");
        }
        if (this.background != null) {
            sb.append("(tou:");
            sb.append(this.background.substring(3));
            sb.append(")");
        }
        sb.append(">");
        sb.append(menuItem2.actionSpec.substring(menuItem2.actionSpec.indexOf(".") + 1, n));
        int index;
        if ((index = menuItem2.actionSpec.indexOf(";", n + 1)) < 0) {
            menuItem2.actionSpec.length();
        }
        final String[] split = Tokenizer2.split(menuItem2.actionSpec.substring(n + 1), ";");
        for (int i = 0; i < split.length; ++i) {
            if (split[i].length() > 0) {
                final char c = split[i].charAt(0);
                split[i] = split[i].trim();
                if (c >= 'a' && c < 's') {
                    for (int j = 0; j < split[i].length(); ++j) {
                        final char c2 = split[i].charAt(j);
                        String s3;
                        if ((s3 = (String) GameCanvas2.sessionSettings.get("" + c2, GameCanvas2.tick)) == null || s3.equals("")) {
                            s3 = GameCanvas2.tipNames[c2 - 'a'];
                        }
                        sb.append("|[");
                        if (this.commandPrefix != null) {
                            sb.append(this.commandPrefix);
                        }
                        sb.append(menuItem2.text);
                        sb.append(" ");
                        sb.append(c2);
                        sb.append("]");
                        sb.append(s3);
                    }
                }
                else {
                    final int index2 = split[i].indexOf("]");
                    sb.append("|[");
                    if (this.commandPrefix != null) {
                        sb.append(this.commandPrefix);
                    }
                    sb.append(menuItem2.text);
                    sb.append(" ");
                    sb.append(split[i].substring(1, index2));
                    sb.append("]");
                    sb.append(split[i].substring(index2 + 1));
                }
            }
        }
        GameCanvas2.messages.addElement(sb.toString());
    }
    
    public static void showLineMenu(String s) {
        if (MenuPanel2.selectedLines == null || MenuPanel2.selectedLines.length() == 0) {
            GameCanvas2.sendLogin();
            return;
        }
        if (s == null) {
            s = "选线列表:";
        }
        final StringBuffer sb;
        (sb = new StringBuffer("<menu(g:a)(b)>")).append(s);
        final int[] sortSelectedLines = sortSelectedLines();
        for (int i = 0; i < MenuPanel2.selectedLines.length(); ++i) {
            sb.append(new StringBuffer().append("|[").append((char)27).append("selectLine").append(sortSelectedLines[i]).append("]").append((char)27).append(MenuPanel2.statusCodes[MenuPanel2.selectedLines.charAt(i) - '0']).append(sortSelectedLines[i]).append("线(").append(MenuPanel2.statusLabels[MenuPanel2.selectedLines.charAt(i) - '0']).append(")").toString());
        }
        sb.append(new StringBuffer().append("|[").append((char)27).append("updateLine]").append("刷新各线状态").toString());
        GameCanvas2.messages.addElement(sb.toString());
    }
    
    // sorts selectedLines by status and returns the matching 1-based line numbers
    private static int[] sortSelectedLines() {
        final char[] charArray = MenuPanel2.selectedLines.toCharArray();
        final int[] array = new int[MenuPanel2.selectedLines.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = i + 1;
        }
        int lineNumber = 1;
        for (int i = 0; i < charArray.length; ++i) {
            int n = i;
            char c2 = charArray[i];
            for (int j = i + 1; j < charArray.length; ++j) {
                if (charArray[j] < c2) {
                    n = j;
                    lineNumber = array[j];
                    c2 = charArray[j];
                }
            }
            if (n != i) {
                final char c3 = charArray[i];
                charArray[i] = charArray[n];
                charArray[n] = c3;
                final int n2 = array[i];
                array[i] = lineNumber;
                array[n] = n2;
            }
        }
        MenuPanel2.selectedLines = new String(charArray);
        return array;
    }
    
    public final int[] remap(int[] lastPointer) {
        if (lastPointer == null) {
            if (GameCanvas2.lastPointer != null) {
                if ((this.menuType == 3 || this.menuType == 31) && this.itemsTop >= 0 && this.subMenu == null) {
                    int n = 0;
                    for (int i = this.headerCount; i < this.items.size(); ++i) {
                        final MenuItem2 menuItem2 = (MenuItem2) this.items.elementAt(i);
                        if (GameCanvas2.hitRect(GameCanvas2.lastPointer, 0, this.itemsTop + n, GameCanvas2.screenWidth, menuItem2.itemHeight) && GameCanvas2.holdTicks > 7) {
                            this.lookup(-6);
                            GameCanvas2.lastPointer = null;
                            return null;
                        }
                        n += menuItem2.itemHeight;
                    }
                }
                else if (this.subMenu != null) {
                    int n2 = 0;
                    for (int j = 0; j < this.subMenu.items.size(); ++j) {
                        final MenuItem2 menuItem3 = (MenuItem2) this.subMenu.items.elementAt(j);
                        if (GameCanvas2.hitRect(GameCanvas2.lastPointer, 0, this.subMenu.itemsTop + n2, this.subMenu.width, menuItem3.itemHeight) && GameCanvas2.holdTicks > 7) {
                            this.lookup(-6);
                            GameCanvas2.lastPointer = null;
                            return null;
                        }
                        n2 += menuItem3.itemHeight;
                    }
                }
                return null;
            }
            return lastPointer;
        }
        if (this.showArrows && GameCanvas2.hitRect(lastPointer, this.left, this.contentY - 35, 30, 35)) {
            if (this.backCommand != null) {
                GameCanvas2.sendCommand(this.backCommand);
                this.backCommand = null;
                GameCanvas2.touchController.menuStack.removeElement(this);
                GameCanvas2.touchController.touchActive = false;
            }
            return null;
        }
        if (this.showArrows && GameCanvas2.hitRect(lastPointer, this.left + this.width - 30, this.contentY - 35, 30, 35)) {
            if (this.forwardCommand != null) {
                GameCanvas2.sendCommand(this.forwardCommand);
                this.backCommand = null;
                GameCanvas2.touchController.menuStack.removeElement(this);
                GameCanvas2.touchController.touchActive = false;
            }
            return null;
        }
        if (GameCanvas2.hitLeftButton(lastPointer) && this.menuType != 5) {
            GameCanvas2.lastPointer = null;
            this.lookup(-6);
            return null;
        }
        if (GameCanvas2.hitRightButton(lastPointer) && this.menuType != 5) {
            GameCanvas2.lastPointer = null;
            this.lookup(-7);
            return null;
        }
        if (this.upArrowY >= 0 && GameCanvas2.hitRect(lastPointer, this.width, this.upArrowY - 10, 40, 28)) {
            this.lookup(GameCanvas2.instance.getKeyCode(2));
            GameCanvas2.lastPointer = null;
            return null;
        }
        if (this.downArrowY >= 0 && GameCanvas2.hitRect(lastPointer, this.width, this.downArrowY - 10, 40, 38)) {
            this.lookup(GameCanvas2.instance.getKeyCode(5));
            GameCanvas2.lastPointer = null;
            return null;
        }
        if (this.menuType == 2 && this.subMenu == null) {
            this.lookup(53);
            return null;
        }
        if ((this.menuType == 3 || this.menuType == 31) && this.itemsTop >= 0 && this.subMenu == null) {
            int n3 = 0;
            final int n4 = this.headerCount;
            final int firstRow = (this.topIndex > this.headerCount) ? this.topIndex : this.headerCount;
            for (int k = firstRow; k < firstRow + this.drawnCount; ++k) {
                final MenuItem2 menuItem4 = (MenuItem2) this.items.elementAt(k);
                if (GameCanvas2.hitRect(lastPointer, 0, this.itemsTop + n3, GameCanvas2.screenWidth, menuItem4.itemHeight)) {
                    if (this.selectedIndex != k - n4) {
                        this.selectedIndex = k - n4;
                        return null;
                    }
                    this.lookup(-6);
                    return null;
                }
                else {
                    n3 += menuItem4.itemHeight;
                }
            }
        }
        else if (this.subMenu != null) {
            int n5 = 0;
            for (int l = 0; l < this.subMenu.items.size(); ++l) {
                final MenuItem2 menuItem5 = (MenuItem2) this.subMenu.items.elementAt(l);
                if (GameCanvas2.hitRect(lastPointer, 0, this.subMenu.itemsTop + n5, this.subMenu.width, menuItem5.itemHeight)) {
                    if (this.subMenu.selectedIndex != l) {
                        this.subMenu.selectedIndex = l;
                        return null;
                    }
                    this.lookup(-6);
                    return null;
                }
                else {
                    n5 += menuItem5.itemHeight;
                }
            }
        }
        if (GameCanvas2.handleKeypad(this)) {
            return null;
        }
        return null;
    }
    
    static {
        MultiME.classLoaded("fk");
        statusLabels = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
        statusCodes = new char[] { 'a', ':', '1', '8', '<' };
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fk");
        statusLabels = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
        statusCodes = new char[] { 'a', ':', '1', '8', '<' };
    }

    public static void staticSuperCleaningRoutine() {
        halfPhoto = null;
        spinner = null;
        lineIds = null;
        selectedLines = null;
    }
}
