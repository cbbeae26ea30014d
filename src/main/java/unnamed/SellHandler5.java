package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * 出售处理器。
 */
public final class SellHandler5 implements Renderer4 {
    static {
        MultiME.classLoaded("on");
    }

    public String baseCommand;
    private MenuList5 sellPanel;
    public String menuPrefix;
    public String header;
    public String itemOptions;
    public int[] itemIds;
    public int[] itemCounts;
    public String sellResult;
    private boolean typedCount;

    public final byte selectIndex(Vector menuItems) {
        return 0;
    }

    public final byte handleCommand(String command) {
        if (command.startsWith("sellsure")) {
            MainCanvas4.sendMessage(this.sellResult);
            MainCanvas4.controller.activeMenu = null;
            return 1;
        }
        if (command.startsWith("sellback")) {
            if (!MainCanvas4.controller.menuStack.contains(this.sellPanel)) {
                MainCanvas4.controller.menuStack.addElement(this.sellPanel);
            }
            return 1;
        }
        if (command.startsWith("sells ")) {
            if (command.equals("sells ?")) {
                MainCanvas4.controller.menuStack.removeElement(this.sellPanel);
                MainCanvas4.controller.activeMenu = null;
                return 1;
            }
            char action = command.charAt(command.length() - 1);
            int sep = command.lastIndexOf(32);
            int itemId = Integer.parseInt(command.substring(6, sep));
            if (action == 'a') {
                this.typedCount = false;
                this.setCount(itemId, -1);
            } else if (action == 'n') {
                String inputCmd = new StringBuffer().append("<input(num)(x:\u001bselln ").append(itemId).append(" )>请输入数量：").toString();
                MainCanvas4.messageQueue.addElement(inputCmd);
            } else if (action == 'x') {
                this.typedCount = false;
                this.setCount(itemId, 0);
            } else if (action == 'o') {
                this.confirmSale();
            }
            return 1;
        }
        if (command.startsWith("selln ")) {
            int sep = command.lastIndexOf(32);
            int itemId = Integer.parseInt(command.substring(6, sep));
            int count = 0;
            if (sep < command.length() - 1 && !command.endsWith("back")) {
                try {
                    count = Integer.parseInt(command.substring(sep + 1));
                } catch (Exception ex) {
                }
                this.typedCount = true;
                this.setCount(itemId, count);
            }
            return 1;
        }
        if (command.startsWith("sell")) {
            return 1;
        }
        return 0;
    }

    public final void loadMenu(String menuStr) {
        int menuEnd = menuStr.indexOf(">");
        int pos = 5;
        for (; pos > 0 && pos < menuEnd; pos = menuStr.indexOf(")", pos) + 1) {
            if (menuStr.startsWith("(x:", pos)) {
                this.baseCommand = menuStr.substring(pos + 3, menuStr.indexOf(')', pos));
            } else if (menuStr.startsWith("(c:", pos)) {
                this.itemOptions = menuStr.substring(pos, menuStr.indexOf(')', pos) + 1);
            } else if (menuStr.startsWith("(h:", pos)) {
                this.header = menuStr.substring(pos + 3, menuStr.indexOf(')', pos));
            }
        }
        if (this.itemOptions != null) {
            String fullMenu = new StringBuffer().append("<menu(x:\u001bsells )").append(this.menuPrefix).append(this.itemOptions).append(">").append(menuStr.substring(menuEnd + 1)).toString();
            this.sellPanel = MainCanvas4.controller.appendLine(fullMenu, true);
            int count = this.sellPanel.items.size() - this.sellPanel.fixedCount;
            this.itemIds = new int[count];
            this.itemCounts = new int[count];
            int idx = 0;
            for (int i = 0; i < count; i++) {
                ListItem9 mi = (ListItem9)this.sellPanel.items.elementAt(this.sellPanel.fixedCount + i);
                idx = mi.label.indexOf('.') + 1;
                mi.label = new StringBuffer().append(mi.label.substring(0, idx)).append("\t\u000164\t").append(mi.label.substring(idx)).append("\u0018z").toString();
                mi.width += 16;
                this.itemIds[i] = Integer.parseInt(mi.text);
            }
        }
        if (this.baseCommand == null) {
            this.baseCommand = "sell ";
        }
    }

    private void setCount(int itemId, int count) {
        if (!this.typedCount || count != 0) {
            for (int i = 0; i < this.itemIds.length; i++) {
                if (itemId == this.itemIds[i]) {
                    this.itemCounts[i] = count;
                    ListItem9 mi = (ListItem9)this.sellPanel.items.elementAt(this.sellPanel.fixedCount + i);
                    StringBuffer sb = new StringBuffer(mi.label);
                    int idx = mi.label.indexOf('.');
                    sb.setCharAt(idx + 3, count == 0 ? '6' : '3');
                    mi.label = sb.toString();
                    break;
                }
            }
        } else {
            String err = "<pmg>输入数量不正确，请重新输入！";
            MainCanvas4.messageQueue.addElement(err);
        }
        if (!MainCanvas4.controller.menuStack.contains(this.sellPanel)) {
            MainCanvas4.controller.menuStack.addElement(this.sellPanel);
        }
    }

    private void confirmSale() {
        String prefix;
        if (this.header == null) {
            prefix = "<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您要卖出以下物品:\u001a";
        } else {
            prefix = new StringBuffer().append("<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>").append(this.header).append(":\u001a").toString();
        }
        StringBuffer msg = new StringBuffer(prefix);
        StringBuffer result = new StringBuffer(this.baseCommand);
        boolean hasItems = false;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (this.itemCounts[i] != 0) {
                ListItem9 mi = (ListItem9)this.sellPanel.items.elementAt(this.sellPanel.fixedCount + i);
                int idx = mi.label.indexOf(24);
                if (idx > 0) {
                    msg.append(mi.label.substring(0, idx));
                } else {
                    msg.append(mi.label);
                }
                msg.append(" ");
                if (this.itemCounts[i] < 0) {
                    msg.append("\u5168部");
                } else {
                    msg.append(this.itemCounts[i]);
                }
                msg.append("\u001a");
                result.append(this.itemIds[i]);
                result.append(",");
                result.append(this.itemCounts[i]);
                result.append(";");
                hasItems = true;
            }
        }
        if (!hasItems) {
            msg.delete(0, msg.length());
            msg.append("<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }
        MainCanvas4.messageQueue.addElement(msg.toString());
        result.deleteCharAt(result.length() - 1);
        this.sellResult = result.toString();
    }

    public final int getSize(int i) {
        return i;
    }

    public final int[] transform(int[] input) {
        return null;
    }

    public final void draw(Graphics g) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("on");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
