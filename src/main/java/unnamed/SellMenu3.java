package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellMenu3 implements ItemRenderer {
    public int[] itemIds;
    public int[] itemCounts;
    private MenuPanel2 sellPanel;
    public String commandPrefix;
    public String pendingSelection;
    public String menuPrefix;
    public String menuItems;
    public String sellerName;
    private boolean requireQuantity;

    static {
        MultiME.classLoaded("fm");
    }

    public int lookup(int value) {
        return value;
    }

    public int[] remap(int[] values) {
        return null;
    }

    public byte pack(Vector items) {
        return 0;
    }

    public byte handleCommand(String command) {
        if (command.startsWith("sellsure")) {
            GameCanvas2.sendCommand(this.pendingSelection);
            GameCanvas2.touchController.pendingSell = null;
            return 1;
        } else if (command.startsWith("sellback")) {
            if (!GameCanvas2.touchController.menuStack.contains(this.sellPanel)) {
                GameCanvas2.touchController.menuStack.addElement(this.sellPanel);
            }

            return 1;
        } else if (command.startsWith("sells ")) {
            if (command.equals("sells ?")) {
                GameCanvas2.touchController.menuStack.removeElement(this.sellPanel);
                GameCanvas2.touchController.pendingSell = null;
                return 1;
            }

            int action = command.charAt(command.length() - 1);
            int itemId = Integer.parseInt(command.substring(6, command.lastIndexOf(32)));
            if (action == 'a') {
                this.requireQuantity = false;
                this.setQuantity(itemId, -1);
            } else if (action == 'n') {
                GameCanvas2.messages.addElement("<input(num)(x:\u001bselln " + itemId + " )>请输入数量：");
            } else if (action == 'x') {
                this.requireQuantity = false;
                this.setQuantity(itemId, 0);
            } else if (action == 'o') {
                this.confirmSale();
            }

            return 1;
        } else if (command.startsWith("selln ")) {
            int separator = command.lastIndexOf(32);
            int itemId = Integer.parseInt(command.substring(6, separator));
            int count = 0;
            if (separator < command.length() - 1 && !command.endsWith("back")) {
                try {
                    count = Integer.parseInt(command.substring(separator + 1));
                } catch (Exception e) {
                }

                this.requireQuantity = true;
                this.setQuantity(itemId, count);
            }

            return 1;
        } else if (command.startsWith("sell")) {
        	return 1;
        } else {
            return 0;
        }
    }

    public void configure(String text) {
        int end = text.indexOf(">");

        for (int pos = 5; pos > 0 && pos < end; pos = text.indexOf(")", pos) + 1) {
            if (text.startsWith("(x:", pos)) {
                this.commandPrefix = text.substring(pos + 3, text.indexOf(41, pos));
            }  else if (text.startsWith("(c:", pos)) {
                this.menuItems = text.substring(pos, text.indexOf(41, pos) + 1);
            } else if (text.startsWith("(h:", pos)) {
                this.sellerName = text.substring(pos + 3, text.indexOf(41, pos));
            }
        }

        if (this.menuItems != null) {
            String menu = "<menu(x:\u001bsells )" + this.menuPrefix + this.menuItems + ">" + text.substring(end + 1);
            this.sellPanel = GameCanvas2.touchController.addText(menu, true);
            int count = this.sellPanel.items.size() - this.sellPanel.headerCount;
            this.itemIds = new int[count];
            this.itemCounts = new int[count];

            int i;
            for (i = 0; i < count; ++i) {
                MenuItem2 item;
                int split = (item = (MenuItem2) this.sellPanel.items.elementAt(this.sellPanel.headerCount + i)).actionSpec.indexOf(46) + 1;
                // insert an icon marker after the item number; its last digit shows the selection state
                item.actionSpec = item.actionSpec.substring(0, split) + "\t\u000164\t" + item.actionSpec.substring(split) + "\u0018z";

                item.width += 16;
                this.itemIds[i] = Integer.parseInt(item.text);
            }
        }

        if (this.commandPrefix == null) {
            this.commandPrefix = "sell ";
        }

    }

    private void setQuantity(int itemId, int count) {
        if (this.requireQuantity && count == 0) {
            GameCanvas2.messages.addElement("<pmg>输入数量不正确，请重新输入！");
        } else {
            for (int i = 0; i < this.itemIds.length; ++i) {
                if (itemId == this.itemIds[i]) {
                    this.itemCounts[i] = count;
                    MenuItem2 item = (MenuItem2) this.sellPanel.items.elementAt(this.sellPanel.headerCount + i);
                    StringBuffer buffer = new StringBuffer(item.actionSpec);
                    buffer.setCharAt(item.actionSpec.indexOf(46) + 3, count == 0 ? '6' : '3');
                    item.actionSpec = buffer.toString();
                    break;
                }
            }
        }

        if (!GameCanvas2.touchController.menuStack.contains(this.sellPanel)) {
            GameCanvas2.touchController.menuStack.addElement(this.sellPanel);
        }

    }

    private void confirmSale() {
        boolean selected = false;
        String header;
        if (this.sellerName == null) {
            header = "<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您要卖出以下物品:" + '\u001a';
        } else {
            header = "<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>" + this.sellerName + ":" + '\u001a';
        }

        StringBuffer buffer = new StringBuffer(header);
        StringBuffer command = new StringBuffer(this.commandPrefix);

        for (int i = 0; i < this.itemIds.length; ++i) {
            if (this.itemCounts[i] != 0) {
                MenuItem2 item;
                int end;
                if ((end = (item = (MenuItem2) this.sellPanel.items.elementAt(this.sellPanel.headerCount + i)).actionSpec.indexOf('\u0018')) > 0) {
                    buffer.append(item.actionSpec.substring(0, end));
                } else {
                    buffer.append(item.actionSpec);
                }

                buffer.append(" ");
                if (this.itemCounts[i] < 0) {
                    buffer.append("全部");
                } else {
                    buffer.append(this.itemCounts[i]);
                }

                buffer.append('\u001a');
                command.append(this.itemIds[i]);
                command.append(",");
                command.append(this.itemCounts[i]);
                command.append(";");
                selected = true;
            }
        }

        if (!selected) {
            buffer.delete(0, buffer.length());
            buffer.append("<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }

        GameCanvas2.messages.addElement(buffer.toString());
        command.deleteCharAt(command.length() - 1);
        this.pendingSelection = command.toString();
    }

    public void draw(Graphics g) {
    }
    public static void staticSuperCleaningRoutine(){}

    public static void staticClinitSuperClone() 
   {
       multime.MultiME.classLoaded("fm");
   }
}
