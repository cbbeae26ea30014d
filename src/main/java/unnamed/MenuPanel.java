package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuPanel implements Renderer
{
    public static String lineIds;
    public static String lineCodes;

    public boolean hasPhoto;
    public static Sprite messageQueue;
    public static Image photo;
    public MenuPanel subMenu;
    public String prefix;
    public RichText title;
    public String caption;
    public int pageSize;
    public int selected;
    public int x;
    public int width;
    public char group;
    public int state;
    public String cover;
    public boolean scrolling;
    public int scrollCount;
    public int scrollTick;
    public boolean keepState;
    public boolean scrolled;
    public int firstVisible;
    public int lastVisible;
    public int topY;
    public int bottomY;
    public int totalHeight;
    public int usedHeight;
    public int lineHeight;
    public byte style;
    public String[] buttons;
    public boolean locked;
    public String backLink;
    public String nextLink;
    public Vector items;
    public String[] menuLabels;
    public boolean hasNumbers;
    public int inputMode;
    public int mode;
    public int visibleCount;     // header rows drawn above the scrolling list
    public int visibleRows;
    public int upArrowY;
    public int downArrowY;
    public int listEndY;
    public boolean hasArrows;
    public char alignment;

    public MenuPanel(int mode)
    {
        this.scrolling = false;
        this.scrollTick = 2;
        this.prefix = "";
        this.keepState = false;
        this.mode = mode;
        this.title = null;
        this.alignment = 'm';
        this.scrolled = false;
        this.width = GameCanvas.screenWidth - 20;
        this.cover = null;
        this.items = new Vector();
    }

    public final void render(final Graphics graphics) {
        int width = this.width;
        int offsetX = this.x;
        if (this.cover != null) {
            GameCanvas.instance.fillTiled(graphics, this.cover, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (this.title != null) {
            this.title.mode = 0;
            if (!this.scrolled) {
                this.topY += this.lineHeight;
                this.scrolled = true;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            switch (this.alignment) {
                case 'c': {
                    width = this.width;
                    offsetX = this.x + (this.width - this.title.lineWidth) / 2;
                    break;
                }
                case 'r': {
                    width = this.title.lineWidth;
                    offsetX = this.x + (this.width - this.title.lineWidth) - 3;
                    break;
                }
                case 'l': {
                    width = this.title.lineWidth;
                    offsetX = this.x + 3;
                    break;
                }
            }
            if (this.state != -1 && this.state != -3) {
                GameCanvas.instance.drawButtonFrame(graphics, this.x - 15, this.topY - this.lineHeight - 2, this.width + 30, this.bottomY - this.topY + this.lineHeight + 4);
            }
            if (this.hasArrows) {
                GameCanvas.instance.drawArrowIcon(graphics, 30 + GameCanvas.frameCounter % 4, this.topY - this.lineHeight, 0);
                GameCanvas.instance.drawArrowIcon(graphics, GameCanvas.screenWidth - (30 + GameCanvas.frameCounter % 4) - 15, this.topY - this.lineHeight, 1);
            }
            if (this.title.lineWidth > this.width) {
                this.title.viewWidth = this.width;
                this.title.draw(graphics, 16777215, this.x, this.topY - this.lineHeight, true);
            }
            else {
                this.title.viewWidth = width;
                this.title.draw(graphics, 16777215, offsetX, this.topY - this.lineHeight, false);
            }
        }
        if (this.state == 100) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(5786911);
            graphics.fillRect(this.x - 5, this.topY - 2, this.width + 10, this.bottomY - this.topY + 2);
            graphics.setColor(16710297);
            graphics.drawRect(this.x - 5, this.topY - 2, this.width + 10, this.bottomY - this.topY + 2);
        }
        else if (this.state == -3) {
            GameCanvas.instance.fillTiled(graphics, "tou5", this.x, this.topY - 2, this.width, this.bottomY - this.topY + 2);
        }
        else if (this.state != -1 && this.title == null) {
            GameCanvas.instance.drawButtonFrame(graphics, this.x - 15, this.topY - 2, this.width + 30, this.bottomY - this.topY + 4);
        }
        this.usedHeight = 0;
        if (this.scrolling) {
            // reveal one more row every few frames until the list is full
            ++this.scrollTick;
            if (this.scrollTick >= 0) {
                if (this.scrollCount < this.items.size()) {
                    if (this.usedHeight <= this.bottomY - this.topY) {
                        ++this.scrollCount;
                    }
                }
                else {
                    this.scrolling = false;
                }
                this.scrollTick = 0;
            }
            for (int i = 0; i < this.scrollCount; ++i) {
                final RichText richText = (RichText) this.items.elementAt(i);
                richText.mode = 1;
                richText.clipWidth = 1000;
                richText.viewWidth = this.width;
                if (this.usedHeight + richText.lineHeight > this.bottomY - this.topY) {
                    break;
                }
                richText.draw(graphics, 0, this.x, this.topY + this.usedHeight, i == this.selected + this.visibleCount && this.mode == 3 && richText.lineWidth > this.width);
                this.usedHeight += richText.lineHeight;
            }
            this.lastVisible = this.items.size() - 1;
        }
        else {
            this.listEndY = -1000;
            int j;
            for (j = 0; j < this.visibleCount; ++j) {
                final RichText richText2 = (RichText) this.items.elementAt(j);
                graphics.setClip(this.x, this.topY, this.width, this.bottomY - this.topY);
                richText2.draw(graphics, 16777215, this.x, this.topY + this.usedHeight, richText2.lineWidth > richText2.viewWidth);
                this.usedHeight += richText2.lineHeight;
            }
            this.listEndY = this.topY + this.usedHeight;
            if (j < this.firstVisible) {
                j = this.firstVisible;
            }
            boolean foundActive = false;
            this.visibleRows = 0;
            boolean reachedEnd = false;
            while (this.usedHeight <= this.bottomY - this.topY) {
                if (j == this.items.size()) {
                    reachedEnd = true;
                    break;
                }
                ++this.visibleRows;
                final RichText richText2 = (RichText) this.items.elementAt(j);
                if (!this.keepState) {
                    richText2.mode = 0;
                }
                if (richText2.mode == 1) {
                    foundActive = true;
                }
                if (richText2.mode == 2 && !foundActive) {
                    richText2.mode = 1;
                    foundActive = true;
                }
                if (this.topY + this.usedHeight + richText2.lineHeight > this.bottomY) {
                    break;
                }
                graphics.setClip(this.x, this.topY, this.width, this.bottomY - this.topY);
                if (j == this.selected + this.visibleCount && (this.mode == 3 || this.mode == 31)) {
                    graphics.setColor(11112142);
                    graphics.fillRect(this.x, this.topY + this.usedHeight, this.width, richText2.lineHeight);
                }
                richText2.viewWidth = this.width;
                richText2.draw(graphics, 0, this.x, this.topY + this.usedHeight, j == this.selected + this.visibleCount && this.mode == 3 && richText2.lineWidth > richText2.viewWidth);
                this.usedHeight += richText2.lineHeight;
                this.lastVisible = j++;
            }
            if (!reachedEnd) {
                --this.visibleRows;
            }
            if (!foundActive) {
                this.keepState = false;
            }
        }
        if (this.caption != null) {
            GameCanvas.instance.drawButtonFrame(graphics, this.x - 15, this.bottomY + 7, this.width + 30, GameCanvas.fontHeight + 6);
            graphics.setColor(14180222);
            graphics.fillRect(this.x, this.bottomY + 10, this.width, GameCanvas.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(this.caption, GameCanvas.screenWidth / 2, this.bottomY + 10, 17);
            if (messageQueue == null) {
                messageQueue = ResourceLoader.getSprite(203);
            }
            else {
                messageQueue.draw(graphics, null, GameCanvas.screenWidth - 33, this.bottomY + 22, 1, GameCanvas.frameCounter);
            }
        }
        this.upArrowY = -1000;
        this.downArrowY = -1000;
        if (this.totalHeight > this.bottomY - this.topY && this.mode != 6) {
            final int bounce = GameCanvas.frameCounter % 4;
            if (!this.scrolling) {
                if (this.firstVisible > this.visibleCount) {
                    GameCanvas.instance.drawSignIcon(graphics, this.width, this.upArrowY = this.topY + 0 - bounce + 3, 2);
                }
                if (this.lastVisible < this.items.size() - 1) {
                    GameCanvas.instance.drawSignIcon(graphics, this.width, this.downArrowY = this.bottomY - 12 + bounce, 3);
                }
            }
        }
        if (this.buttons != null) {
            GameCanvas.instance.drawSoftKeys(graphics, this.buttons[1], this.buttons[3], this.style == 2);
        }
        if (this.subMenu != null) {
            this.subMenu.render(graphics);
        }
        if (this.hasPhoto) {
            if (MenuPanel.photo == null) {
                MenuPanel.photo = GameCanvas.loadImage("halfPhoto");
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(MenuPanel.photo, GameCanvas.screenWidth - 10, this.topY - 4, 40);
        }
    }

    public final int transform(final int keyCode) {
        final int mapKeyCode = GameCanvas.mapKeyCode(keyCode);
        if (this.keepState) {
            this.keepState = false;
            return -1000;
        }
        if (this.scrolling) {
            this.scrolling = false;
            return -1000;
        }
        if (this.subMenu != null) {
            if (keyCode == -7) {
                this.subMenu = null;
            }
            else if (keyCode == -6 || mapKeyCode == 8) {
                String command = this.prefix;
                if (this.mode == 3) {
                    final RichText richText = (RichText) this.items.elementAt(this.selected + this.visibleCount);
                    command = command + richText.source;
                }
                final RichText richText2 = (RichText) this.subMenu.items.elementAt(this.subMenu.selected + this.subMenu.visibleCount);
                richText2.source = expandPlaceholders(richText2.source);
                GameCanvas.sendCommand(command + richText2.source);
                this.subMenu = null;
                GameCanvas.gameView.modal = false;
                GameCanvas.gameView.windows.removeElement(this);
            }
            else {
                navigate(this.subMenu, mapKeyCode);
            }
        }
        else if (this.mode == 3 || this.mode == 31) {
            if (keyCode == -7) {
                if (!this.locked && (!this.hasNumbers || (this.hasNumbers && this.group > 'a'))) {
                    emitHint(this, this.group);
                    GameCanvas.gameView.windows.removeElement(this);
                }
                else {
                    GameCanvas.gameView.windows.removeElement(this);
                }
            }
            else if (keyCode >= 48 && keyCode <= 57) {
                selectItem((this.inputMode == 11 && keyCode == 48) ? 9 : (keyCode - 49));
            }
            else if (keyCode == -6 || mapKeyCode == 8) {
                if (this.locked) {
                    LoginScene.mode = 0;
                    GameCanvas.messageTimer = 60;
                }
                selectItem(this.selected);
            }
            else {
                navigate(this, mapKeyCode);
            }
        }
        else if (mapKeyCode == 1) {
            if (this.totalHeight > this.bottomY - this.topY && this.firstVisible > 0) {
                --this.firstVisible;
            }
        }
        else if (mapKeyCode == 6) {
            if (this.totalHeight > this.bottomY - this.topY && this.lastVisible < this.items.size() - 1) {
                ++this.firstVisible;
            }
        }
        else if (mapKeyCode == 2) {
            if (this.firstVisible > 0) {
                // walk back until the previous page is filled
                this.lastVisible = this.firstVisible - 1;
                int height = 0;
                while (true) {
                    if (this.lastVisible < 0) {
                        return -1000;
                    }
                    height += ((RichText) this.items.elementAt(this.lastVisible)).lineHeight;
                    if (height > this.bottomY - this.topY) {
                        break;
                    }
                    --this.lastVisible;
                    if (this.lastVisible < 0) {
                        this.firstVisible = 0;
                        return -1000;
                    }
                }
                this.firstVisible = this.lastVisible + 1;
            }
            else if (this.backLink != null) {
                GameCanvas.sendCommand(this.backLink);
                this.backLink = null;
                GameCanvas.gameView.windows.removeElement(this);
                GameCanvas.gameView.modal = false;
            }
        }
        else if (mapKeyCode == 5) {
            if (this.lastVisible < this.items.size() - 1) {
                this.firstVisible = this.lastVisible + 1;
                if (this.firstVisible > this.items.size() - this.usedHeight / GameCanvas.fontHeight) {
                    this.firstVisible = this.items.size() - this.usedHeight / GameCanvas.fontHeight + 1;
                }
            }
            else if (this.nextLink != null) {
                GameCanvas.sendCommand(this.nextLink);
                this.backLink = null;
                GameCanvas.gameView.windows.removeElement(this);
                GameCanvas.gameView.modal = false;
            }
        }
        else if (this.buttons == null && this.mode == 2) {
            if (this.group > '\0') {
                emitHint(this, this.group);
            }
            GameCanvas.gameView.windows.removeElement(this);
            GameCanvas.gameView.modal = false;
        }
        else if (this.buttons != null) {
            if (this.buttons[1] != null && keyCode == -6) {
                if (this.menuLabels != null) {
                    this.subMenu = GameCanvas.gameView.openMenu(buildMenuString(), false);
                }
                else {
                    runCommand(this.prefix + this.buttons[0]);
                }
            }
            else if (this.buttons[3] != null && keyCode == -7) {
                runCommand(this.prefix + this.buttons[2]);
            }
        }
        return -1000;
    }

    public final int[] transformAll(final int[] array) {
        if (array == null) {
            if (GameCanvas.dragPos != null) {
                if ((this.mode == 3 || this.mode == 31) && this.listEndY >= 0 && this.subMenu == null) {
                    int rowOffset = 0;
                    for (int i = this.visibleCount; i < this.items.size(); ++i) {
                        final RichText richText = (RichText) this.items.elementAt(i);
                        if (GameCanvas.isInside(GameCanvas.dragPos, 0, this.listEndY + rowOffset, GameCanvas.screenWidth, richText.lineHeight) && GameCanvas.idleTicks > 7) {
                            transform(-6);
                            GameCanvas.dragPos = null;
                            return null;
                        }
                        rowOffset += richText.lineHeight;
                    }
                }
                else if (this.subMenu != null) {
                    int subRowOffset = 0;
                    for (int j = 0; j < this.subMenu.items.size(); ++j) {
                        final RichText richText2 = (RichText) this.subMenu.items.elementAt(j);
                        if (GameCanvas.isInside(GameCanvas.dragPos, 0, this.subMenu.listEndY + subRowOffset, this.subMenu.width, richText2.lineHeight) && GameCanvas.idleTicks > 7) {
                            transform(-6);
                            GameCanvas.dragPos = null;
                            return null;
                        }
                        subRowOffset += richText2.lineHeight;
                    }
                }
            }
            return null;
        }
        if (this.hasArrows && GameCanvas.isInside(array, this.x, this.topY - 35, 30, 35)) {
            if (this.backLink != null) {
                GameCanvas.sendCommand(this.backLink);
                this.backLink = null;
                GameCanvas.gameView.windows.removeElement(this);
                GameCanvas.gameView.modal = false;
            }
            return null;
        }
        if (this.hasArrows && GameCanvas.isInside(array, this.x + this.width - 30, this.topY - 35, 30, 35)) {
            if (this.nextLink != null) {
                GameCanvas.sendCommand(this.nextLink);
                this.backLink = null;
                GameCanvas.gameView.windows.removeElement(this);
                GameCanvas.gameView.modal = false;
            }
            return null;
        }
        if (GameCanvas.isInLeftButton(array) && this.mode != 5) {
            GameCanvas.dragPos = null;
            transform(-6);
            return null;
        }
        if (GameCanvas.isInRightButton(array) && this.mode != 5) {
            GameCanvas.dragPos = null;
            transform(-7);
            return null;
        }
        if (this.upArrowY >= 0 && GameCanvas.isInside(array, this.width, this.upArrowY - 10, 40, 28)) {
            transform(GameCanvas.instance.getKeyCode(2));
            GameCanvas.dragPos = null;
            return null;
        }
        if (this.downArrowY >= 0 && GameCanvas.isInside(array, this.width, this.downArrowY - 10, 40, 38)) {
            transform(GameCanvas.instance.getKeyCode(5));
            GameCanvas.dragPos = null;
            return null;
        }
        if (this.mode == 2 && this.subMenu == null) {
            transform(53);
            return null;
        }
        if ((this.mode == 3 || this.mode == 31) && this.listEndY >= 0 && this.subMenu == null) {
            int rowOffset = 0;
            final int indexBase = this.visibleCount;
            final int firstRow = (this.firstVisible > this.visibleCount) ? this.firstVisible : this.visibleCount;
            for (int k = firstRow; k < firstRow + this.visibleRows; ++k) {
                final RichText richText3 = (RichText) this.items.elementAt(k);
                if (GameCanvas.isInside(array, 0, this.listEndY + rowOffset, GameCanvas.screenWidth, richText3.lineHeight)) {
                    if (this.selected != k - indexBase) {
                        this.selected = k - indexBase;
                        return null;
                    }
                    transform(-6);
                    return null;
                }
                else {
                    rowOffset += richText3.lineHeight;
                }
            }
        }
        else if (this.subMenu != null) {
            int subRowOffset = 0;
            for (int l = 0; l < this.subMenu.items.size(); ++l) {
                final RichText richText4 = (RichText) this.subMenu.items.elementAt(l);
                if (GameCanvas.isInside(array, 0, this.subMenu.listEndY + subRowOffset, this.subMenu.width, richText4.lineHeight)) {
                    if (this.subMenu.selected != l) {
                        this.subMenu.selected = l;
                        return null;
                    }
                    transform(-6);
                    return null;
                }
                else {
                    subRowOffset += richText4.lineHeight;
                }
            }
        }
        GameCanvas.handleKeypadTouch(this);
        return null;
    }

    private void navigate(final MenuPanel menuPanel, final int key) {
        final int visibleSpan = menuPanel.lastVisible - menuPanel.firstVisible + 1;
        if (menuPanel.pageSize < visibleSpan) {
            menuPanel.pageSize = visibleSpan;
        }
        if (key == 1) {
            if (menuPanel.selected > 0) {
                --menuPanel.selected;
            }
            else {
                menuPanel.selected = menuPanel.items.size() - menuPanel.visibleCount - 1;
            }
        }
        else if (key == 6) {
            if (menuPanel.selected < menuPanel.items.size() - menuPanel.visibleCount - 1) {
                ++menuPanel.selected;
            }
            else {
                menuPanel.selected = 0;
            }
        }
        else if (key == 2) {
            if (menuPanel.firstVisible > menuPanel.visibleCount) {
                menuPanel.firstVisible -= menuPanel.pageSize;
                menuPanel.lastVisible -= menuPanel.pageSize;
                menuPanel.selected -= menuPanel.pageSize;
                if (menuPanel.firstVisible < menuPanel.visibleCount) {
                    menuPanel.firstVisible = menuPanel.visibleCount;
                }
                if (menuPanel.selected < 0) {
                    menuPanel.selected = 0;
                }
            }
            else if (this.backLink != null) {
                GameCanvas.sendCommand(this.backLink);
                this.backLink = null;
                GameCanvas.gameView.windows.removeElement(this);
            }
        }
        else if (key == 5) {
            if (menuPanel.lastVisible < menuPanel.items.size() - 1) {
                menuPanel.firstVisible += menuPanel.pageSize;
                menuPanel.lastVisible += menuPanel.pageSize;
                menuPanel.selected += menuPanel.pageSize;
                final int firstOverflow = menuPanel.items.size() - 1 - menuPanel.firstVisible;
                if (firstOverflow < 0) {
                    menuPanel.firstVisible += firstOverflow;
                }
                final int selectedOverflow = menuPanel.items.size() - 1 - menuPanel.visibleCount - menuPanel.selected;
                if (selectedOverflow < 0) {
                    menuPanel.selected += selectedOverflow;
                }
            }
            else if (this.nextLink != null) {
                GameCanvas.sendCommand(this.nextLink);
                this.backLink = null;
                GameCanvas.gameView.windows.removeElement(this);
            }
        }
        // keep the selection inside the visible window
        while (menuPanel.firstVisible > menuPanel.selected + menuPanel.visibleCount) {
            --menuPanel.firstVisible;
        }
        for (int i = 0; i + menuPanel.lastVisible < menuPanel.selected + menuPanel.visibleCount; ++i) {
            ++menuPanel.firstVisible;
        }
    }

    private void selectItem(final int selected) {
        if (selected >= 0 && selected + this.visibleCount < this.items.size()) {
            this.selected = selected;
            final RichText richText = (RichText) this.items.elementAt(this.selected + this.visibleCount);
            richText.source = expandPlaceholders(richText.source);
            final int index;
            if ((index = richText.formatted.indexOf('\u0018')) > 0) {
                if (this.menuLabels == null) {
                    appendMenuEntry(richText, index);
                    GameCanvas.gameView.windows.removeElement(this);
                }
                else {
                    final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
                    final char marker;
                    if ((marker = richText.formatted.charAt(index + 1)) == 'z') {
                        for (int i = 0; i < this.menuLabels.length; ++i) {
                            sb.append('|');
                            sb.append(this.menuLabels[i]);
                        }
                    }
                    else {
                        for (int j = index + 1; j < richText.formatted.length(); ++j) {
                            final char code;
                            char labelIndex;
                            if ((code = richText.formatted.charAt(j)) >= 'a') {
                                labelIndex = (char)((char)(code - 'a') + '\n');
                            }
                            else {
                                labelIndex = (char)(code - '0');
                            }
                            if (labelIndex >= '\0' && labelIndex < '$') {
                                sb.append('|');
                                sb.append(this.menuLabels[labelIndex]);
                            }
                        }
                    }
                    this.subMenu = GameCanvas.gameView.openMenu(sb.toString(), false);
                }
            }
            else if (this.hasNumbers) {
                if (richText.source.charAt(0) == '1') {
                    GameCanvas.startupArgs = richText.source.substring(1);
                    MenuPanel.lineCodes = TextTokenizer.split(MenuPanel.lineIds, ",")[this.selected + this.visibleCount];
                    if (MenuPanel.lineCodes.length() == 1 && MenuPanel.lineCodes.charAt(0) == '0') {
                        GameCanvas.lastId = this.prefix;
                        GameCanvas.loginProgress = 133;
                        GameCanvas.sendLogin();
                        GameCanvas.gameView.windows.removeElement(this);
                    }
                    else {
                        LoginScene.serverTitle = richText.formatted.substring(richText.formatted.indexOf(".") + 1).trim();
                        sendLineMenu(null);
                        GameCanvas.gameView.windows.removeElement(this);
                    }
                }
                else if (richText.source.charAt(0) == '\u001c' || richText.source.charAt(0) == '\u001b') {
                    GameCanvas.sendCommand(richText.source);
                    GameCanvas.gameView.windows.removeElement(this);
                }
            }
            else {
                final String command;
                if ((command = this.prefix + richText.source).length() > 0) {
                    GameCanvas.sendCommand(command);
                }
                GameCanvas.gameView.windows.removeElement(this);
            }
        }
    }

    private String buildMenuString() {
        final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.menuLabels.length; ++i) {
            sb.append('|');
            sb.append(this.menuLabels[i]);
        }
        return sb.toString();
    }

    private void runCommand(final String command) {
        if (command.equals("\u001b")) {
            emitHint(this, this.group);
        }
        else {
            final String expanded;
            if ((expanded = expandPlaceholders(command)).length() > 0) {
                GameCanvas.sendCommand(expanded);
            }
        }
        if (this.mode == 2 || this.mode == 4) {
            GameCanvas.gameView.modal = false;
        }
        GameCanvas.gameView.windows.removeElement(this);
    }

    private static String expandPlaceholders(String text) {
        int index;
        if ((index = text.indexOf("mps")) > -1) {
            final StringBuffer sb = new StringBuffer(text.substring(0, index));
            final Enumeration values = GameCanvas.textCache.elements();
            while (values.hasMoreElements()) {
                sb.append((String) values.nextElement());
                sb.append(",");
            }
            text = sb.toString();
        }
        return text;
    }

    public static void emitHint(final MenuPanel menuPanel, final char level) {
        String entry = null;
        int tagIndex;
        // drop stacked entries whose group is at or above the requested level
        while (!GameCanvas.commandStack.empty() && (tagIndex = (entry = (String) GameCanvas.commandStack.pop()).indexOf("(g:")) >= 0 && entry.charAt(tagIndex + 3) >= level) {
            entry = null;
        }
        if (entry != null) {
            GameCanvas.messages.addElement(entry);
            GameCanvas.commandStack.push(entry);
            if (level > 'a' && level < 'y' && (level - 'a') % 2 == 0) {
                if (menuPanel == null) {
                    GameCanvas.sendCommand("?");
                }
                else if (!menuPanel.hasNumbers) {
                    GameCanvas.sendCommand(menuPanel.prefix + "?");
                }
            }
        }
        else {
            if (menuPanel != null) {
                GameCanvas.sendCommand(menuPanel.prefix + "?");
            }
            else {
                GameCanvas.sendCommand("?");
            }
            GameCanvas.paused = false;
        }
    }

    private void appendMenuEntry(final RichText richText, final int markerIndex) {
        if (richText.formatted.charAt(markerIndex + 1) == 's') {
            int pipeIndex;
            String target;
            if ((pipeIndex = richText.formatted.indexOf("|", markerIndex + 2)) == -1) {
                target = richText.formatted.substring(markerIndex + 2).trim();
            }
            else {
                target = richText.formatted.substring(markerIndex + 2, pipeIndex);
            }
            String command = "<r>select" + target + ",";
            if (this.prefix != null) {
                command += this.prefix;
            }
            final String entry = command + richText.source;
            GameCanvas.messages.addElement(entry);
        }
        else {
            final StringBuffer sb = new StringBuffer("<menu");
            if (this.group >= 'a') {
                sb.append("(g:");
                sb.append((char)(this.group + '\u0001'));
                sb.append(")");
            }
            if (this.cover != null) {
                sb.append("(tou:");
                sb.append(this.cover.substring(3));
                sb.append(")");
            }
            sb.append(">");
            sb.append(richText.formatted.substring(richText.formatted.indexOf(".") + 1, markerIndex));
            int semicolonIndex;
            if ((semicolonIndex = richText.formatted.indexOf(";", markerIndex + 1)) < 0) {
                semicolonIndex = richText.formatted.length();
            }
            final String options = richText.formatted.substring(markerIndex + 1);
            final String[] split = TextTokenizer.split(options, ";");
            for (int i = 0; i < split.length; ++i) {
                if (split[i].length() > 0) {
                    final char firstChar = split[i].charAt(0);
                    split[i] = split[i].trim();
                    if (firstChar >= 'a' && firstChar < 's') {
                        // each letter is a tab key; its label comes from the cache or the default tab names
                        for (int j = 0; j < split[i].length(); ++j) {
                            final char tabKey = split[i].charAt(j);
                            String tabName;
                            if ((tabName = (String) GameCanvas.sessionCache.get("" + tabKey, GameCanvas.frameCounter)) == null || tabName.equals("")) {
                                tabName = GameCanvas.tabNames[tabKey - 'a'];
                            }
                            sb.append("|[");
                            if (this.prefix != null) {
                                sb.append(this.prefix);
                            }
                            sb.append(richText.source);
                            sb.append(" ");
                            sb.append(tabKey);
                            sb.append("]");
                            sb.append(tabName);
                        }
                    }
                    else {
                        final String option;
                        final int index;
                        final String label = (option = split[i]).substring((index = option.indexOf("]")) + 1);
                        sb.append("|[");
                        if (this.prefix != null) {
                            sb.append(this.prefix);
                        }
                        sb.append(richText.source);
                        sb.append(" ");
                        sb.append(option.substring(1, index));
                        sb.append("]");
                        sb.append(label);
                    }
                }
            }
            GameCanvas.messages.addElement(sb.toString());
        }
    }

    public final byte encode(Vector o) {
        return 0;
    }

    public final int addItems(final String text, char escapeChar, final int desiredWidth) {
        int i = 0;
        int totalHeight = 0;
        final char escapeChar2 = escapeChar;
        while (i < text.length()) {
            final RichText richText;
            i = (richText = new RichText()).formatText(text, i, desiredWidth, escapeChar, escapeChar2);
            escapeChar = RichText.escapeChar;
            totalHeight += richText.lineHeight;
            this.totalHeight += richText.lineHeight;
            if (this.keepState) {
                richText.mode = 2;
            }
            this.items.addElement(richText);
        }
        return totalHeight;
    }

    public static void sendLineMenu(String header) {
        if (MenuPanel.lineCodes != null && MenuPanel.lineCodes.length() != 0) {
            if (header == null) {
                header = "\u9009\u7ebf\u5217\u8868:";
            }
            final StringBuffer sb = new StringBuffer("<menu(g:a)(b)>");
            sb.append(header);
            final int[] lineNumbers = sortLineCodes();
            for (int i = 0; i < MenuPanel.lineCodes.length(); ++i) {
                sb.append("|[\u001bselectLine" + lineNumbers[i] + "]\u001b" + MenuPanel.lineStatusCodes[MenuPanel.lineCodes.charAt(i) - '0'] + lineNumbers[i] + "\u7ebf(" + MenuPanel.lineStatusNames[MenuPanel.lineCodes.charAt(i) - '0'] + ")");
            }
            sb.append("|[\u001bupdateLine]\u5237\u65b0\u5404\u7ebf\u72b6\u6001");
            GameCanvas.messages.addElement(sb.toString());
        }
        else {
            GameCanvas.sendLogin();
        }
    }

    // sorts lineCodes ascending and returns the original 1-based line numbers in the new order
    private static int[] sortLineCodes() {
        final char[] charArray = MenuPanel.lineCodes.toCharArray();
        final int[] array = new int[MenuPanel.lineCodes.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = i + 1;
        }
        int pickedNumber = 1;
        for (int j = 0; j < charArray.length; ++j) {
            int minIndex = j;
            char minCode = charArray[j];
            for (int k = j + 1; k < charArray.length; ++k) {
                if (charArray[k] < minCode) {
                    minIndex = k;
                    pickedNumber = array[k];
                    minCode = charArray[k];
                }
            }
            if (minIndex != j) {
                final char swapCode = charArray[j];
                charArray[j] = charArray[minIndex];
                charArray[minIndex] = swapCode;
                final int swapNumber = array[j];
                array[j] = pickedNumber;
                array[minIndex] = swapNumber;
            }
        }
        MenuPanel.lineCodes = new String(charArray);
        return array;
    }
    
    public static void staticClinitSuperClone() {
		MultiME.classLoaded("bu");
		lineStatusNames = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
		lineStatusCodes = new char[] { '\u0061', '\u003a', '\u0031', '\u0038',
				'\u003C' };
	}
    
    public static String[] lineStatusNames;
	public static char[] lineStatusCodes;

    static {
		MultiME.classLoaded("bu");
		lineStatusNames = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
		lineStatusCodes = new char[] { '\u0061', '\u003a', '\u0031', '\u0038',
				'\u003C' };
	}
    
    public static void staticSuperCleaningRoutine() {
		photo = null;
		messageQueue = null;
		lineIds = null;
		lineCodes = null;
	}
}
