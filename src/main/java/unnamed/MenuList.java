package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuList implements ListRenderer {
    public static Image photo;
    public boolean showPhoto;
    public int variant;
    public int type;
    public int top;
    public int bottom;
    public int state;
    public int left;
    public int width;
    public int topPad;
    public int offset;
    public String title;
    public String[] softKeys;
    public Vector items;
    public MenuItem headerItem;
    public int headerCount;
    public byte softKeyAlign;
    public boolean sticky;
    public char align;
    public int firstVisible;
    public int lastVisible;
    public int pageStep;
    public int selected;
    public String prefix;
    public boolean scrolling;
    public String backgroundPath;
    public String leftCommand;
    public String rightCommand;
    public boolean hasArrows;
    public boolean nonClosable;
    public static Sprite2 arrowIcon;
    public int totalHeight;
    public int tick;
    public int downArrowY;
    public int upArrowY;
    public char groupChar;
    public int visibleCount;
    public MenuList subMenu;
    public int scrollCount;
    public String[] subItems;
    public static String lineSpec;
    public static String lineStatus;
    public static String[] statusNames;
    public static char[] statusCodes;
    public int listEndY;
    public boolean laidOut;
    public boolean lineMode;

    public MenuList(int menuType) {
        prefix = "";
        sticky = false;
        scrolling = false;
        tick = 2;
        type = menuType;
        headerItem = null;
        align = 'm';
        laidOut = false;
        width = MainCanvas.screenWidth - 20;
        backgroundPath = null;
        items = new Vector();
    }

    public final void paint(Graphics g) {
        int headerDrawW;
        int headerDrawX;
        MenuItem item;
        MenuItem item0;
        if (backgroundPath != null)
            MainCanvas.instance.fillTiled(g, backgroundPath, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (headerItem != null) {
            headerItem.highlight = 0;
            if (!laidOut) {
                top += topPad;
                laidOut = true;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            headerDrawW = width;
            headerDrawX = left;
            switch (align) {
                case 'l':
                    headerDrawW = headerItem.width;
                    headerDrawX = left + 3;
                    break;
                case 'm':
                default:
                    break;
                case 'r':
                    headerDrawW = headerItem.width;
                    headerDrawX = left + (width - headerItem.width) - 3;
                    break;
                case 'c':
                    headerDrawW = width;
                    headerDrawX = left + (width - headerItem.width) / 2;
                    break;
            }
            if (state != -1 && state != -3)
                MainCanvas.instance.drawButton(g, left - 15, top - topPad - 2, width + 30, bottom - top + topPad + 4);
            if (hasArrows) {
                MainCanvas.instance.drawArrow(g, 30 + (MainCanvas.tick % 4), top - topPad, 0);
                MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth - (30 + (MainCanvas.tick % 4)) - 15, top - topPad, 1);
            }
            if (headerItem.width > width) {
                headerItem.clipWidth = width;
                headerItem.draw(g, 16777215, left, top - topPad, true);
            } else {
                headerItem.clipWidth = headerDrawW;
                headerItem.draw(g, 16777215, headerDrawX, top - topPad, false);
            }
        }
        if (state == 100) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(5786911);
            g.fillRect(left - 5, top - 2, width + 10, (bottom - top) + 2);
            g.setColor(16710297);
            g.drawRect(left - 5, top - 2, width + 10, (bottom - top) + 2);
        } else {
            if (state == -3) {
                MainCanvas.instance.fillTiled(g, "tou5", left, top - 2, width, (bottom - top) + 2);
            } else if (state != -1 && headerItem == null) {
                MainCanvas.instance.drawButton(g, left - 15, top - 2, width + 30, (bottom - top) + 4);
            }
        }
        offset = 0;
        if (scrolling) {
            // Reveal one more item per frame until the list is fully shown
            tick++;
            if (tick >= 0) {
                if (scrollCount < items.size()) {
                    if (offset <= bottom - top)
                        scrollCount++;
                } else {
                    scrolling = false;
                }
                tick = 0;
            }
            int i = 0;
            while (true) {
                if (i >= scrollCount) {
                    break;
                }
                item = (MenuItem) items.elementAt(i);
                item.highlight = 1;
                item.wrapWidth = 1000;
                item.clipWidth = width;
                if (offset + item.height > bottom - top) {
                    break;
                }
                item.draw(g, 0, left, top + offset,
                        (i == selected + headerCount) && type == 3 && item.width > width);
                offset += item.height;
                ++i;
            }
            lastVisible = items.size() - 1;
        } else {
            listEndY = -1000;
            for (int i = 0; i < headerCount; ++i) {
                item = (MenuItem) items.elementAt(i);
                g.setClip(left, top, width, bottom - top);
                item.draw(g, 16777215, left, top + offset, item.width > item.clipWidth);
                offset += item.height;
            }
            listEndY = top + offset;
            int drawIndex = firstVisible;
            if (drawIndex < headerCount) drawIndex = headerCount;
            boolean hasHighlight = false;
            visibleCount = 0;
            boolean drewAll = false;
            while (offset <= bottom - top) {
                if (drawIndex == items.size()) {
                    drewAll = true;
                    break;
                }
                ++visibleCount;
                item0 = (MenuItem) items.elementAt(drawIndex);
                if (!sticky) {
                    item0.highlight = 0;
                }
                if (item0.highlight == 1) {
                    hasHighlight = true;
                }
                if (item0.highlight == 2 && !hasHighlight) {
                    item0.highlight = 1;
                    hasHighlight = true;
                }
                if (top + offset + item0.height > bottom) {
                    break;
                }
                g.setClip(left, top, width, bottom - top);
                if (drawIndex == selected + headerCount && (type == 3 || type == 31)) {
                    g.setColor(11112142);
                    g.fillRect(left, top + offset, width, item0.height);
                }
                item0.clipWidth = width;
                item0.draw(g, 0, left, top + offset,
                        (drawIndex == selected + headerCount) && type == 3 && item0.width > item0.clipWidth);
                offset += item0.height;
                lastVisible = drawIndex;
                ++drawIndex;
            }
            if (!drewAll) {
                --visibleCount;
            }
            if (!hasHighlight) {
                sticky = false;
            }
        }
        if (title != null) {
            MainCanvas.instance.drawButton(g, left - 15, (bottom + 7), width + 30, MainCanvas.fontHeight + 6);
            g.setColor(14180222);
            g.fillRect(left, (bottom + 10), width, MainCanvas.fontHeight);
            g.setColor(16777215);
            g.drawString(title, MainCanvas.screenWidth / 2, (bottom + 10), 17);
            if (arrowIcon == null) {
                arrowIcon = Actor2.getSprite(203);
            } else {
                arrowIcon.draw(g, null, MainCanvas.screenWidth - 33, (bottom + 22), 1, MainCanvas.tick);
            }
        }
        upArrowY = -1000;
        downArrowY = -1000;
        if (totalHeight > bottom - top && type != 6) {
            int phase = MainCanvas.tick % 4;
            if (!scrolling) {
                if (firstVisible > headerCount) {
                    upArrowY = (top + 0) - phase + 3;
                    MainCanvas.instance.drawSignal(g, width, upArrowY, 2);
                }
                if (lastVisible < items.size() - 1) {
                    downArrowY = (bottom - 12) + phase;
                    MainCanvas.instance.drawSignal(g, width, downArrowY, 3);
                }
            }
        }
        if (softKeys != null) {
            MainCanvas.instance.drawSoftKeys(g, softKeys[1], softKeys[3], softKeyAlign == 2);
        }
        if (subMenu != null) {
            subMenu.paint(g);
        }
        if (showPhoto) {
            if (photo == null) {
                photo = MainCanvas.loadImage("halfPhoto");
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(photo, MainCanvas.screenWidth - 10, top - 4, 40);
        }
    }

    public final int passThrough(int kc) {
        int dir;
        String cmd;
        int direction = MainCanvas.mapKeyToGameAction(kc);
        if (sticky) {
            sticky = false;
            return -1000;
        } else if (scrolling) {
            scrolling = false;
            return -1000;
        } else {
            if (subMenu != null) {
                if (kc == -7) {
                    subMenu = null;
                } else if (kc == -6 || direction == 8) {
                    cmd = prefix;
                    if (type == 3) {
                        cmd = cmd + ((MenuItem) items.elementAt(selected + headerCount)).text;
                    }
                    ((MenuItem) subMenu.items.elementAt(subMenu.selected + subMenu.headerCount)).text = expandPlaceholders(((MenuItem) subMenu.items.elementAt(subMenu.selected + subMenu.headerCount)).text);
                    cmd = cmd + ((MenuItem) subMenu.items.elementAt(subMenu.selected + subMenu.headerCount)).text;
                    MainCanvas.sendMessage(cmd);
                    subMenu = null;
                    MainCanvas.inputScreen.visible = false;
                    MainCanvas.inputScreen.entries.removeElement(this);
                } else {
                    scrollSubMenu(subMenu, direction);
                }
            } else if (type != 3 && type != 31) {
                if (direction == 1) {
                    if (totalHeight > bottom - top && firstVisible > 0) {
                        --firstVisible;
                    }
                } else if (direction == 6) {
                    if (totalHeight > bottom - top && lastVisible < items.size() - 1) {
                        ++firstVisible;
                    }
                } else if (direction == 2) {
                    if (firstVisible > 0) {
                        // Walk back one page from the current top
                        dir = 0;
                        for (lastVisible = firstVisible - 1; lastVisible >= 0; --lastVisible) {
                            dir += ((MenuItem) items.elementAt(lastVisible)).height;
                            if (dir > bottom - top) {
                                firstVisible = lastVisible + 1;
                                return -1000;
                            }
                        }
                        firstVisible = 0;
                    } else if (leftCommand != null) {
                        MainCanvas.sendMessage(leftCommand);
                        leftCommand = null;
                        MainCanvas.inputScreen.entries.removeElement(this);
                        MainCanvas.inputScreen.visible = false;
                    }
                } else if (direction == 5) {
                    if (lastVisible < items.size() - 1) {
                        firstVisible = lastVisible + 1;
                        if (firstVisible > items.size() - (offset / MainCanvas.fontHeight)) {
                            firstVisible = items.size() - (offset / MainCanvas.fontHeight) + 1;
                        }
                    } else if (rightCommand != null) {
                        MainCanvas.sendMessage(rightCommand);
                        leftCommand = null;
                        MainCanvas.inputScreen.entries.removeElement(this);
                        MainCanvas.inputScreen.visible = false;
                    }
                } else if (softKeys == null && type == 2) {
                    if (groupChar > '\u0000') {
                        showPrompt(this, groupChar);
                    }
                    MainCanvas.inputScreen.entries.removeElement(this);
                    MainCanvas.inputScreen.visible = false;
                } else if (softKeys != null) {
                    if (softKeys[1] != null && kc == -6) {
                        if (subItems != null) {
                            subMenu = MainCanvas.inputScreen.showMessage(buildSubMenuSpec(), false);
                        } else {
                            executeCommand(prefix + softKeys[0]);
                        }
                    } else if (softKeys[3] != null && kc == -7) {
                        executeCommand(prefix + softKeys[2]);
                    }
                }
            } else if (kc == -7) {
                if (!nonClosable && (!lineMode || lineMode && groupChar > 'a')) {
                    showPrompt(this, groupChar);
                    MainCanvas.inputScreen.entries.removeElement(this);
                } else {
                    MainCanvas.inputScreen.entries.removeElement(this);
                }
            } else if (kc >= 48 && kc <= 57) {
                if (variant == 11 && kc == 48) {
                    dir = 9;
                } else {
                    dir = kc - 49;
                }
                selectItem(dir);
            } else if (kc == -6 || direction == 8) {
                if (nonClosable) {
                    LoginScreen2.mode = 0;
                    MainCanvas.hintTimer = 60;
                }
                selectItem(selected);
            } else {
                scrollSubMenu(this, direction);
            }

            return -1000;
        }
    }

    public final int[] getDefaultIds(int[] velocity) {
        if (velocity != null) {
            if (hasArrows && MainCanvas.inRect(velocity, left, top - 35, 30, 35)) {
                if (leftCommand != null) {
                    MainCanvas.sendMessage(leftCommand);
                    leftCommand = null;
                    MainCanvas.inputScreen.entries.removeElement(this);
                    MainCanvas.inputScreen.visible = false;
                }
                return null;
            } else if (hasArrows && MainCanvas.inRect(velocity, left + width - 30, top - 35, 30, 35)) {
                if (rightCommand != null) {
                    MainCanvas.sendMessage(rightCommand);
                    leftCommand = null;
                    MainCanvas.inputScreen.entries.removeElement(this);
                    MainCanvas.inputScreen.visible = false;
                }
                return null;
            } else if (MainCanvas.inLeftButton(velocity) && type != 5) {
                MainCanvas.lastPointerPos = null;
                passThrough(-6);
                return null;
            } else if (MainCanvas.inRightButton(velocity) && type != 5) {
                MainCanvas.lastPointerPos = null;
                passThrough(-7);
                return null;
            } else if (upArrowY >= 0 && MainCanvas.inRect(velocity, width, upArrowY - 10, 40, 28)) {
                passThrough(MainCanvas.instance.getKeyCode(2));
                MainCanvas.lastPointerPos = null;
                return null;
            } else if (downArrowY >= 0 && MainCanvas.inRect(velocity, width, downArrowY - 10, 40, 38)) {
                passThrough(MainCanvas.instance.getKeyCode(5));
                MainCanvas.lastPointerPos = null;
                return null;
            } else if (type == 2 && subMenu == null) {
                passThrough(53);
                return null;
            } else {
                if ((type != 3 && type != 31) || listEndY < 0 || subMenu != null) {
                    if (subMenu != null) {
                        int scanY = 0;
                        for (int i = 0; i < subMenu.items.size(); ++i) {
                            MenuItem item = (MenuItem) subMenu.items.elementAt(i);
                            if (MainCanvas.inRect(velocity, 0, subMenu.listEndY + scanY, subMenu.width, item.height)) {
                                if (subMenu.selected != i) {
                                    subMenu.selected = i;
                                } else {
                                    passThrough(-6);
                                }
                                return null;
                            }
                            scanY += item.height;
                        }
                    }
                } else {
                    int selectOffset = 0;
                    int selectBase = headerCount;
                    int firstRow = firstVisible > headerCount ? firstVisible : headerCount;
                    for (int i = firstRow; i < firstRow + visibleCount; ++i) {
                        MenuItem item = (MenuItem) items.elementAt(i);
                        if (MainCanvas.inRect(velocity, 0, listEndY + selectOffset, MainCanvas.screenWidth, item.height)) {
                            if (selected != i - selectBase) {
                                selected = i - selectBase;
                            } else {
                                passThrough(-6);
                            }
                            return null;
                        }
                        selectOffset += item.height;
                    }
                }

                if (MainCanvas.handleKeypadTouch(this)) {
                    return null;
                }

                return null;
            }
        } else if (MainCanvas.lastPointerPos != null) {
            if ((type != 3 && type != 31) || listEndY < 0 || subMenu != null) {
                if (subMenu != null) {
                    int heldOffset = 0;
                    for (int i = 0; i < subMenu.items.size(); ++i) {
                        MenuItem held = (MenuItem) subMenu.items.elementAt(i);
                        if (MainCanvas.inRect(MainCanvas.lastPointerPos, 0, subMenu.listEndY + heldOffset, subMenu.width, held.height)) {
                            if (MainCanvas.holdTicks > 7) {
                                passThrough(-6);
                                MainCanvas.lastPointerPos = null;
                            }
                            return null;
                        }
                        heldOffset += held.height;
                    }
                }
            } else {
                int heldOffset = 0;
                for (int i = headerCount; i < items.size(); ++i) {
                    MenuItem held = (MenuItem) items.elementAt(i);
                    if (MainCanvas.inRect(MainCanvas.lastPointerPos, 0, listEndY + heldOffset, MainCanvas.screenWidth, held.height)) {
                        if (MainCanvas.holdTicks > 7) {
                            passThrough(-6);
                            MainCanvas.lastPointerPos = null;
                        }
                        return null;
                    }
                    heldOffset += held.height;
                }
            }

            return null;
        } else {
            return velocity;
        }
    }

    private void scrollSubMenu(MenuList submenu, int direction) {
        int lowerBound = 0;
        int upperBound = 0;
        lowerBound = submenu.lastVisible - submenu.firstVisible + 1;
        if (submenu.pageStep < lowerBound) {
            submenu.pageStep = lowerBound;
        }

        if (direction == 1) {
            if (submenu.selected > 0) {
                --submenu.selected;
            } else {
                submenu.selected = submenu.items.size() - submenu.headerCount - 1;
            }
        } else if (direction == 6) {
            if (submenu.selected < submenu.items.size() - submenu.headerCount - 1) {
                ++submenu.selected;
            } else {
                submenu.selected = 0;
            }
        } else if (direction == 2) {
            if (submenu.firstVisible > submenu.headerCount) {
                submenu.firstVisible -= submenu.pageStep;
                submenu.lastVisible -= submenu.pageStep;
                submenu.selected -= submenu.pageStep;
                if (submenu.firstVisible < submenu.headerCount) {
                    submenu.firstVisible = submenu.headerCount;
                }

                if (submenu.selected < 0) {
                    submenu.selected = 0;
                }
            } else if (leftCommand != null) {
                MainCanvas.sendMessage(leftCommand);
                leftCommand = null;
                MainCanvas.inputScreen.entries.removeElement(this);
            }
        } else if (direction == 5) {
            if (submenu.lastVisible < submenu.items.size() - 1) {
                submenu.firstVisible += submenu.pageStep;
                submenu.lastVisible += submenu.pageStep;
                submenu.selected += submenu.pageStep;
                upperBound = submenu.items.size() - 1 - submenu.firstVisible;
                if (upperBound < 0) {
                    submenu.firstVisible += upperBound;
                }

                upperBound = submenu.items.size() - 1 - submenu.headerCount - submenu.selected;
                if (upperBound < 0) {
                    submenu.selected += upperBound;
                }
            } else if (rightCommand != null) {
                MainCanvas.sendMessage(rightCommand);
                leftCommand = null;
                MainCanvas.inputScreen.entries.removeElement(this);
            }
        }

        while (submenu.firstVisible > submenu.selected + submenu.headerCount) {
            --submenu.firstVisible;
        }

        for (int i = 0; submenu.lastVisible + i < submenu.selected + submenu.headerCount; ++i) {
            ++submenu.firstVisible;
        }
    }

    private void selectItem(int i) {
        int index;
        StringBuffer sb;
        MenuItem item;
        if (i >= 0 && i + headerCount < items.size()) {
            selected = i;
            item = (MenuItem) items.elementAt(selected + headerCount);
            item.text = expandPlaceholders(item.text);
            index = item.spec.indexOf(24);
            if (index > 0) {
                if (subItems == null) {
                    buildItemMenu(item, index);
                    MainCanvas.inputScreen.entries.removeElement(this);
                    return;
                }

                sb = new StringBuffer("<menu(s)(nonum)>");
                char tt;
                if ((tt = item.spec.charAt(index + 1)) == 'z') {
                    for (i = 0; i < subItems.length; ++i) {
                        sb.append('|');
                        sb.append(subItems[i]);
                    }
                } else {
                    // Each following character picks a sub item by base-36 digit
                    for (i = index + 1; i < item.spec.length(); ++i) {
                        if ((tt = item.spec.charAt(i)) >= 'a') {
                            tt = (char) ((tt - 97) + 10);
                        } else {
                            tt = (char) (tt - 48);
                        }

                        if (tt >= 0 && tt < 36) {
                            sb.append('|');
                            sb.append(subItems[tt]);
                        }
                    }
                }

                subMenu = MainCanvas.inputScreen.showMessage(sb.toString(), false);
            } else {
                String cmd;
                if (lineMode) {
                    if (item.text.charAt(0) == '1') {
                        MainCanvas.serverAddress = item.text.substring(1);
                        lineStatus = Util.split(lineSpec, ",")[selected + headerCount];
                        if (lineStatus.length() == 1 && lineStatus.charAt(0) == '0') {
                            MainCanvas.playerId = prefix;
                            MainCanvas.loginCountdown = 133;
                            MainCanvas.sendLogin();
                            MainCanvas.inputScreen.entries.removeElement(this);
                            return;
                        }

                        LoginScreen2.serverName = item.spec.substring(item.spec.indexOf(".") + 1).trim();
                        showLineMenu((String) null);
                        MainCanvas.inputScreen.entries.removeElement(this);
                    } else if (item.text.charAt(0) == '\u001c' || item.text.charAt(0) == '\u001b') {
                        MainCanvas.sendMessage(item.text);
                        MainCanvas.inputScreen.entries.removeElement(this);
                    }
                } else {
                    if ((cmd = prefix + item.text).length() > 0) {
                        MainCanvas.sendMessage(cmd);
                    }

                    MainCanvas.inputScreen.entries.removeElement(this);
                }
            }
        }
    }

    private String buildSubMenuSpec() {
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < subItems.length; ++i) {
            sb.append('|');
            sb.append(subItems[i]);
        }

        return sb.toString();
    }

    private void executeCommand(String cmd) {
        if (cmd.equals("\u001b")) {
            showPrompt(this, groupChar);
        } else if ((cmd = expandPlaceholders(cmd)).length() > 0) {
            MainCanvas.sendMessage(cmd);
        }

        if (type == 2 || type == 4) {
            MainCanvas.inputScreen.visible = false;
        }

        MainCanvas.inputScreen.entries.removeElement(this);
    }

    private static String expandPlaceholders(String cmd) {
        int i;
        if ((i = cmd.indexOf("mps")) > -1) {
            StringBuffer sb = new StringBuffer(cmd.substring(0, i));
            Enumeration keys = MainCanvas.gameCache.keys();

            while (keys.hasMoreElements()) {
                sb.append((String) keys.nextElement());
                sb.append(",");
            }

            cmd = sb.toString();
        }

        return cmd;
    }

    public static void showPrompt(MenuList menu, char g) {
        // Drop stacked menus whose group is at or above the given one
        String cmd = null;
        while (!MainCanvas.commandStack.empty()) {
            cmd = (String) MainCanvas.commandStack.pop();
            int idx;
            if ((idx = cmd.indexOf("(g:")) >= 0) {
                char c = cmd.charAt(idx + 3);
                if (c >= g) {
                    cmd = null;
                    continue;
                }
            }
            break;
        }

        if (cmd != null) {
            MainCanvas.outputLines.addElement(cmd);
            MainCanvas.commandStack.push(cmd);
            if (g > 97 && g < 121 && (g - 97) % 2 == 0) {
                if (menu == null) {
                    MainCanvas.sendMessage("?");
                    return;
                }

                if (!menu.lineMode) {
                    MainCanvas.sendMessage(menu.prefix + "?");
                    return;
                }
            }
        } else {
            if (menu != null) {
                MainCanvas.sendMessage(menu.prefix + "?");
            } else {
                MainCanvas.sendMessage("?");
            }

            MainCanvas.inputLocked = false;
        }
    }

    private void buildItemMenu(MenuItem item, int index) {
        String actionLabel;
        StringBuffer menuStr;
        if (item.spec.charAt(index + 1) == 's') {
            int end;
            if ((end = item.spec.indexOf("|", index + 2)) == -1) {
                actionLabel = item.spec.substring(index + 2).trim();
            } else {
                actionLabel = item.spec.substring(index + 2, end);
            }

            actionLabel = "<r>select" + actionLabel + ",";
            if (prefix != null) {
                actionLabel = actionLabel + prefix;
            }

            actionLabel = actionLabel + item.text;
            MainCanvas.outputLines.addElement(actionLabel);
        } else {
            menuStr = new StringBuffer("<menu");
            if (groupChar >= 'a') {
                menuStr.append("(g:");
                menuStr.append((char) (groupChar + 1));
                menuStr.append(")");
            }

            if (backgroundPath != null) {
                menuStr.append("(tou:");
                menuStr.append(backgroundPath.substring(3));
                menuStr.append(")");
            }

            menuStr.append(">");
            menuStr.append(item.spec.substring(item.spec.indexOf(".") + 1, index));
            if (item.spec.indexOf(";", index + 1) < 0) {
                item.spec.length();
            }

            String os = item.spec.substring(index + 1);
            String[] params = Util.split(os, ";");

            for (int i = 0; i < params.length; ++i) {
                if (params[i].length() > 0) {
                    char mapFlag = params[i].charAt(0);
                    params[i] = params[i].trim();
                    if (mapFlag >= 'a' && mapFlag < 's') {
                        for (int j = 0; j < params[i].length(); ++j) {
                            mapFlag = params[i].charAt(j);
                            String hintName;
                            if ((hintName = (String) MainCanvas.tempSettings.get(mapFlag + "", MainCanvas.tick)) == null || hintName.equals("")) {
                                hintName = MainCanvas.hintNames[mapFlag - 97];
                            }

                            menuStr.append("|[");
                            if (prefix != null) {
                                menuStr.append(prefix);
                            }

                            menuStr.append(item.text);
                            menuStr.append(" ");
                            menuStr.append(mapFlag);
                            menuStr.append("]");
                            menuStr.append(hintName);
                        }
                    } else {
                        os = params[i];
                        index = os.indexOf("]");

                        menuStr.append("|[");
                        if (prefix != null) {
                            menuStr.append(prefix);
                        }

                        menuStr.append(item.text);
                        menuStr.append(" ");
                        menuStr.append(os.substring(1, index));
                        menuStr.append("]");
                        menuStr.append(os.substring(index + 1));
                    }
                }
            }

            MainCanvas.outputLines.addElement(menuStr.toString());
        }

    }

    public final byte validate(Vector params) {
        return 0;
    }

    public final int appendText(String text, char g, int maxWidth) {
        int index = 0;
        int height = 0;
        char startChar = g;

        while (index < text.length()) {
            MenuItem item = new MenuItem();
            index = item.init(text, index, maxWidth, g, startChar);
            g = MenuItem.lastChar;
            height += item.height;
            totalHeight += item.height;
            if (sticky) {
                item.highlight = 2;
            }

            items.addElement(item);
        }

        return height;
    }

    public static void showLineMenu(String header) {
        if (lineStatus != null && lineStatus.length() != 0) {
            if (header == null) {
                header = "\u9009\u7ebf\u5217\u8868:";
            }

            StringBuffer sb = new StringBuffer("<menu(g:a)(b)>");
            sb.append(header);
            int[] indices = sortLineStatus();

            for (int i = 0; i < lineStatus.length(); ++i) {
                sb.append("|[\u001bselectLine");
                sb.append(indices[i]);
                sb.append("]\u001b");
                sb.append(statusCodes[lineStatus.charAt(i) - 48]);
                sb.append(indices[i]);
                sb.append("\u7ebf(");
                sb.append(statusNames[lineStatus.charAt(i) - 48]);
                sb.append(")");
            }

            sb.append("|[\u001bupdateLine]\u5237\u65b0\u5404\u7ebf\u72b6\u6001");
            MainCanvas.outputLines.addElement(sb.toString());
        } else {
            MainCanvas.sendLogin();
        }
    }

    // Sorts the line states ascending and returns the 1-based line numbers in the new order
    private static int[] sortLineStatus() {
        char[] sortedStatus = lineStatus.toCharArray();
        int[] lineNumbers = new int[lineStatus.length()];

        int j;
        for (j = 0; j < lineNumbers.length; ++j) {
            lineNumbers[j] = j + 1;
        }

        int v = 1;

        for (int i = 0; i < sortedStatus.length; ++i) {
            int minIdx = i;
            char minVal = sortedStatus[i];

            for (j = i + 1; j < sortedStatus.length; ++j) {
                if (sortedStatus[j] < minVal) {
                    minIdx = j;
                    v = lineNumbers[j];
                    minVal = sortedStatus[j];
                }
            }

            if (minIdx != i) {
                char temp = sortedStatus[i];
                sortedStatus[i] = sortedStatus[minIdx];
                sortedStatus[minIdx] = temp;
                int oldNumber = lineNumbers[i];
                lineNumbers[i] = v;
                lineNumbers[minIdx] = oldNumber;
            }
        }

        lineStatus = new String(sortedStatus);
        return lineNumbers;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dp");
        statusNames = new String[]{"\u5217\u8868\u670d\u52a1\u5668", "\u7e41\u5fd9", "\u7206\u6ee1", "\u826f\u597d", "\u7ef4\u62a4\u4e2d"};
        statusCodes = new char[]{'a', ':', '1', '8', '<'};
    }

    public static void staticSuperCleaningRoutine() {
        photo = null;
        arrowIcon = null;
        lineSpec = null;
        lineStatus = null;
    }

    static {
        MultiME.classLoaded("dp");
        statusNames = new String[]{"\u5217\u8868\u670d\u52a1\u5668", "\u7e41\u5fd9", "\u7206\u6ee1", "\u826f\u597d", "\u7ef4\u62a4\u4e2d"};
        statusCodes = new char[]{'a', ':', '1', '8', '<'};
    }
}
