package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellHandler4
        implements RenderHook {
    private MenuList4 sellPanel;
    public int[] itemIds;
    public int[] itemCounts;
    public String commandPrefix;
    public String commandList;
    public String menuPrefix;
    public String header;
    public String selectedIds;
    private boolean typedAmount;

    static {
        MultiME.classLoaded("ms");
    }

    public final void render(Graphics graphics) {
    }

    public final int mapIndex(int paramInt) {
        return paramInt;
    }

    public final int[] transformArray(int[] paramArray) {
        return null;
    }

    public final byte encodeList(Vector paramVector) {
        return 0;
    }

    public final byte handleCommand(String paramString) {
        if (paramString.startsWith("sellsure")) {
            GameCore.sendCommand(this.selectedIds);
            GameCore.uiLayer.pendingSale = null;
            return 1;
        }
        if (paramString.startsWith("sellback")) {
            if (!GameCore.uiLayer.layers.contains(this.sellPanel)) {
                GameCore.uiLayer.layers.addElement(this.sellPanel);
            }
            return 1;
        }
        Object localObject;
        if (paramString.startsWith("sells ")) {
            if (paramString.equals("sells ?")) {
                GameCore.uiLayer.layers.removeElement(this.sellPanel);
                GameCore.uiLayer.pendingSale = null;
                return 1;
            }
            char c = paramString.charAt(paramString.length() - 1);
            int i = Integer.parseInt(paramString.substring(6, paramString.lastIndexOf(32)));
            if (c == 'a') {
                this.typedAmount = false;
                setQuantity(i, -1);
            } else if (c == 'n') {
                localObject = "<input(num)(x:\u001bselln " + i + " )>请输入数量：";
                GameCore.pendingMessages.addElement((String) localObject);
            } else if (c == 'x') {
                this.typedAmount = false;
                setQuantity(i, 0);
            } else if (c == 'o') {
                confirmSale();
            }
            return 1;
        }
        if (paramString.startsWith("selln ")) {
            int j = paramString.lastIndexOf(32);
            int i = Integer.parseInt(paramString.substring(6, j));
            int k = 0;
            if ((j < paramString.length() - 1) && (!paramString.endsWith("back"))) {
                try {
                    k = Integer.parseInt(paramString.substring(j + 1));
                } catch (Exception localException) {
                }
                this.typedAmount = true;
                setQuantity(i, k);
            }
            return 1;
        }
        if (paramString.startsWith("sell")) {
            return 1;
        }
        return 0;
    }

    public final void parseSellMenu(String paramString) {
        int m;
        int j = paramString.indexOf(">");
        for (int k = 5; (k > 0) && (k < j); k = paramString.indexOf(")", k) + 1) {
            if (paramString.startsWith("(x:", k)) {
                this.commandPrefix = paramString.substring(k + 3, paramString.indexOf(41, k));
            } else if (paramString.startsWith("(c:", k)) {
                this.commandList = paramString.substring(k, paramString.indexOf(41, k) + 1);
            } else if (paramString.startsWith("(h:", k)) {
                this.header = paramString.substring(k + 3, paramString.indexOf(41, k));
            }
        }
        ListItem localListItem;
        if (this.commandList != null) {
            paramString = "<menu(x:\u001bsells )" + this.menuPrefix + this.commandList + ">" + paramString.substring(j + 1);
            this.sellPanel = GameCore.uiLayer.showScript(paramString, true);
            int k = this.sellPanel.items.size() - this.sellPanel.fixedCount;
            this.itemIds = new int[k];
            this.itemCounts = new int[k];
            m = 0;
            for (int n = 0; n < k; ++n) {
                localListItem = (ListItem) this.sellPanel.items.elementAt(this.sellPanel.fixedCount + n);
                m = localListItem.code.indexOf('.');
                m++;
                localListItem.code = (localListItem.code.substring(0, m) + "\t\u000164\t" + localListItem.code.substring(m) + "\u0018z");
                localListItem.width += 16;
                this.itemIds[n] = Integer.parseInt(localListItem.text);
            }
        }
        if (this.commandPrefix == null) {
            this.commandPrefix = "sell ";
        }
    }

    private void setQuantity(int paramInt1, int paramInt2) {
        if ((!this.typedAmount) || (paramInt2 != 0)) {
            for (int i = 0; i < this.itemIds.length; ++i) {
                if (paramInt1 != this.itemIds[i]) {
                    continue;
                }
                this.itemCounts[i] = paramInt2;
                ListItem localListItem = (ListItem) this.sellPanel.items.elementAt(this.sellPanel.fixedCount + i);
                StringBuffer localStringBuffer = new StringBuffer(localListItem.code);
                localStringBuffer.setCharAt(localListItem.code.indexOf('.') + 3, paramInt2 == 0 ? '6' : '3');
                localListItem.code = localStringBuffer.toString();
                break;
            }
        } else {
            GameCore.pendingMessages.addElement("<pmg>输入数量不正确，请重新输入！");
        }
        if (!GameCore.uiLayer.layers.contains(this.sellPanel)) {
            GameCore.uiLayer.layers.addElement(this.sellPanel);
        }
    }

    private void confirmSale() {
        Object localObject = this.header == null ? "<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您要卖出以下物品:\u001a" : "<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>" + this.header + ":\u001a";
        StringBuffer localStringBuffer = new StringBuffer((String) localObject);
        localObject = new StringBuffer(this.commandPrefix);
        int i = 0;
        for (int j = 0; j < this.itemIds.length; ++j) {
            if (this.itemCounts[j] == 0) {
                continue;
            }
            ListItem localListItem = (ListItem) this.sellPanel.items.elementAt(this.sellPanel.fixedCount + j);
            int k;
            if ((k = localListItem.code.indexOf('\u0018')) > 0) {
                localStringBuffer.append(localListItem.code.substring(0, k));
            } else {
                localStringBuffer.append(localListItem.code);
            }
            localStringBuffer.append(" ");
            if (this.itemCounts[j] < 0) {
                localStringBuffer.append("全部");
            } else {
                localStringBuffer.append(this.itemCounts[j]);
            }
            localStringBuffer.append("\u001a");
            ((StringBuffer) localObject).append(this.itemIds[j]);
            ((StringBuffer) localObject).append(",");
            ((StringBuffer) localObject).append(this.itemCounts[j]);
            ((StringBuffer) localObject).append(";");
            i = 1;
        }
        if (i == 0) {
            localStringBuffer.delete(0, localStringBuffer.length());
            localStringBuffer.append("<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }
        GameCore.pendingMessages.addElement(localStringBuffer.toString());
        ((StringBuffer) localObject).deleteCharAt(((StringBuffer) localObject).length() - 1);
        this.selectedIds = ((StringBuffer) localObject).toString();
    }


    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ms");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
