package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellMenu implements Renderer {

    public int[] itemIds;

    public int[] itemCounts;

    public String menuPrefix;

    public String commandList;

    public String headerText;

    private boolean requireQuantity;

    public String sellSummary;
    public String menuType;
    private MenuPanel listWindow;

    public final byte encode(Vector vector) {
        return 0;
    }

    public final byte handleCommand(String s) {
        int i;
        if (s.startsWith("sellsure")) {
            GameCanvas.sendCommand(sellSummary);
            GameCanvas.gameView.activeMenu = null;
            return 1;
        }
        if (s.startsWith("sellback")) {
            if (!GameCanvas.gameView.windows.contains(listWindow)) {
                GameCanvas.gameView.windows.addElement(listWindow);
            }
            return 1;
        }
        if (s.startsWith("sells ")) {
            if (s.equals("sells ?")) {
                GameCanvas.gameView.windows.removeElement(listWindow);
                GameCanvas.gameView.activeMenu = null;
                return 1;
            }
            char c = s.charAt(s.length() - 1);

            i = Integer.parseInt(s.substring(6, s.lastIndexOf(32)));
            if (c == 'a') {
                requireQuantity = false;
                setQuantity(i, -1);
            } else if (c == 'n') {
                GameCanvas.messages.addElement((new StringBuffer()).append("<input(num)(x:\033sel").append("ln ").append(i).append(" )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a").toString());
            } else if (c == 'x') {
                requireQuantity = false;
                setQuantity(i, 0);
            } else if (c == 'o') {
                confirmSale();
            }
            return 1;
        }
        if (s.startsWith("selln ")) {
            int j;
            j = s.lastIndexOf(32);

            i = Integer.parseInt(s.substring(6, j));
            int count = 0;
            if (j < s.length() - 1 && !s.endsWith("back")) {
                try {
                    count = Integer.parseInt(s.substring(j + 1));
                } catch (Exception _ex) {
                }
                requireQuantity = true;
                setQuantity(i, count);
            }

            return 1;
        }
        if (!s.startsWith("sell")) {
            return 0;
        } else {
            return 1;
        }
    }

    public final int transform(int i) {
        return i;
    }

    public final int[] transformAll(int ai[]) {
        return null;
    }

    public final void render(Graphics graphics) {
    }

    public final void parseSellMenu(String s) {
        int i = s.indexOf(">");
        for (int j = 5; j > 0 && j < i; j = s.indexOf(")", j) + 1) {
            if (s.startsWith("(x:", j)) {
                menuPrefix = s.substring(j + 3, s.indexOf(')', j));
                continue;
            }
            if (s.startsWith("(c:", j)) {
                commandList = s.substring(j, s.indexOf(')', j) + 1);
            } else if (s.startsWith("(h:", j)) {
                headerText = s.substring(j + 3, s.indexOf(')', j));
            }
        }

        if (commandList != null) {
            String s1 = (new StringBuffer()).append("<menu(x:\033sells )").append(menuType).append(commandList).append(">").append(s.substring(i + 1)).toString();
            listWindow = GameCanvas.gameView.openMenu(s1, true);
            int k = listWindow.items.size() - listWindow.visibleCount;
            itemIds = new int[k];
            itemCounts = new int[k];
            for (int l = 0; l < k; l++) {
                RichText item = (RichText)listWindow.items.elementAt(listWindow.visibleCount + l);
                i = item.formatted.indexOf('.') + 1;
                item.formatted = (new StringBuffer()).append(item.formatted.substring(0, i)).append("\t\u000164\t").append(item.formatted.substring(i)).append("\030z").toString();
                item.lineWidth += 16;
                itemIds[l] = Integer.parseInt(item.source);
            }

        }
        if (menuPrefix == null) {
            menuPrefix = "sell ";
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bw");
    }

    public static void staticSuperCleaningRoutine() {
    }

    private void setQuantity(int i, int j) {
        if (requireQuantity && j == 0) {
            GameCanvas.messages.addElement("<pmg>\u8f93\u5165\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
        } else {
            for (int k = 0; k < itemIds.length; k++) {
                if (i != itemIds[k]) {
                    continue;
                }
                itemCounts[k] = j;
                RichText bx1 = (RichText)listWindow.items.elementAt(listWindow.visibleCount + k);
                StringBuffer stringbuffer = new StringBuffer(bx1.formatted);
                stringbuffer.setCharAt(bx1.formatted.indexOf('.') + 3, j != 0 ? '3' : '6');
                bx1.formatted = stringbuffer.toString();
                break;
            }

        }
        if (!GameCanvas.gameView.windows.contains(listWindow)) {
            GameCanvas.gameView.windows.addElement(listWindow);
        }
    }

    static {
        MultiME.classLoaded("bw");
    }

    private void confirmSale() {
        String s1;
        if (headerText == null) {
            s1 = (new StringBuffer()).append("<pmg(c:[\033" + "sellsure]{ok}\u786e\u5b9a|[\033" + "sellback]{del}\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\032").toString();
        } else {
            s1 = (new StringBuffer()).append("<pmg(c:[\033" + "sellsure]{ok}\u786e\u5b9a|[\033" + "sellback]{del}\u8fd4\u56de)>").append(headerText).append(":\032").toString();
        }
        StringBuffer stringbuffer = new StringBuffer(s1);
        StringBuffer stringbuffer1 = new StringBuffer(menuPrefix);

        boolean flag = false;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemCounts[i] != 0) {
                RichText bx1 = (RichText)listWindow.items.elementAt(listWindow.visibleCount + i);
                int j;
                if ((j = bx1.formatted.indexOf('\030')) > 0) {
                    stringbuffer.append(bx1.formatted.substring(0, j));
                } else {
                    stringbuffer.append(bx1.formatted);
                }
                stringbuffer.append(" ");
                if (itemCounts[i] < 0) {
                    stringbuffer.append("\u5168\u90e8");
                } else {
                    stringbuffer.append(itemCounts[i]);
                }
                stringbuffer.append("\032");
                stringbuffer1.append(itemIds[i]);
                stringbuffer1.append(",");
                stringbuffer1.append(itemCounts[i]);
                stringbuffer1.append(";");
                flag = true;
            }
        }

        if (!flag) {
            stringbuffer.delete(0, stringbuffer.length());
            stringbuffer.append((new StringBuffer()).append("<pmg(c:[\033" + "sell" + "sure]{ok}\u786e\u5b9a|[\033").append("sell" + "back]{del}\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9").toString());
        }
        GameCanvas.messages.addElement(stringbuffer.toString());
        stringbuffer1.deleteCharAt(stringbuffer1.length() - 1);
        sellSummary = stringbuffer1.toString();
    }
}
