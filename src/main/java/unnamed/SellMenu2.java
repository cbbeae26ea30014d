package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellMenu2 implements ListRenderer{

  public int[] itemIds;

  public int[] sellCounts;

  private MenuList menuView;

  public String sellPrefix;

  public String selectedSummary;

  public String friendName;

  public String commandOptions;

  public String header;

  private boolean typedQuantity;

  static {
    MultiME.classLoaded("dr");
  }

  public byte validate(Vector fields) {
    return 0;
  }

  public byte handleCommand(String input) {
    char op;
    int id;
    if (input.startsWith("sellsure")) {
      MainCanvas.sendMessage(selectedSummary);
      MainCanvas.inputScreen.pendingCommand = null;
      return 1;
    }
    if (input.startsWith("sellback")) {
      if (!MainCanvas.inputScreen.entries.contains(menuView)) {
        MainCanvas.inputScreen.entries.addElement(menuView);
      }
      return 1;
    }
    if (input.startsWith("sells ")) {
      if (input.equals("sells ?")) {
        MainCanvas.inputScreen.entries.removeElement(menuView);
        MainCanvas.inputScreen.pendingCommand = null;
        return 1;
      }
      op = input.charAt(input.length() - 1);
      id = Integer.parseInt(input.substring(6, input.lastIndexOf(' ')));
      if (op == 'a') {
        typedQuantity = false;
        setQuantity(id, -1);
      }else if (op == 'n') {
        MainCanvas.outputLines.addElement("<input(num)(x:\u001B" + "selln " + id + " )>请输入数量：");
      } else if (op == 'x') {
        typedQuantity = false;
        setQuantity(id, 0);
      } else if (op == 'o') {
        confirmSale();
      }
      return 1;
    }

    if (input.startsWith("selln ")) {
      int spacePos = input.lastIndexOf(' ');
      id = Integer.parseInt(input.substring(6, spacePos));
      int count = 0;
      if (spacePos < input.length() - 1 && !input.endsWith("back")) {
        try {
          count = Integer.parseInt(input.substring(spacePos + 1));
        } catch (Exception e) {

        }
        typedQuantity = true;
        setQuantity(id, count);
      }
      return 1;
    }
    if (input.startsWith("sell")) {
      return 1;
    }
    return 0;
  }


  public void paint(Graphics g) {
  }

  // count -1 means "all", 0 deselects the item
  private void setQuantity(int itemId, int count) {


    if (typedQuantity && count == 0) {
      MainCanvas.outputLines.addElement("<pmg>输入数量不正确，请重新输入！");
    }else {
      for (int i = 0; i < itemIds.length; i++) {
        if (itemId == itemIds[i]) {
          sellCounts[i] = count;
          MenuItem item = (MenuItem) menuView.items.elementAt(menuView.headerCount + i);
          StringBuffer s = new StringBuffer(item.spec);
          s.setCharAt(item.spec.indexOf('.') + 3, count == 0 ? '6' : '3');
          item.spec = s.toString();
          break;
        }
      }

    }
    if (!MainCanvas.inputScreen.entries.contains(menuView)) {
      MainCanvas.inputScreen.entries.addElement(menuView);
    }
  }


  private void confirmSale() {
    String text;
    if (header == null) {
      text = "<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>您要卖出以下物品:\u001A";
    } else {
      text = "<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>" + header + ":\u001A";
    }
    StringBuffer msg = new StringBuffer(text);

    StringBuffer command = new StringBuffer(sellPrefix);
    boolean empty = true;
    for (int i = 0; i < itemIds.length; i++) {
      if (sellCounts[i] != 0) {
        MenuItem item = (MenuItem) menuView.items.elementAt(menuView.headerCount + i);
        int linkIndex = item.spec.indexOf('\u0018');
        if (linkIndex > 0) {
          msg.append(item.spec.substring(0, linkIndex));
        } else {
          msg.append(item.spec);
        }
        msg.append(" ");
        if (sellCounts[i] < 0) {
          msg.append("全部");
        } else {
          msg.append(sellCounts[i]);
        }
        msg.append("\u001A");
        command.append(itemIds[i]);
        command.append(",");
        command.append(sellCounts[i]);
        command.append(";");
        empty = false;
      }
    }
    if (empty) {
      msg.delete(0, msg.length());
      msg.append("<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>\u60A8选择物品的数量为0,请重新选择");
    }
    MainCanvas.outputLines.addElement(msg.toString());
    command.deleteCharAt(command.length() - 1);
    selectedSummary = command.toString();
  }



  public void parseMenu(String menu) {
    int offset = menu.indexOf(">");
    for (int i = 5; i > 0 && i < offset; i = 1+menu.indexOf(")", i)) {
      if (menu.startsWith("(x:", i)) {
        sellPrefix = menu.substring(i + 3, menu.indexOf(')', i));
      } else if (menu.startsWith("(c:", i)) {
        commandOptions = menu.substring(i, menu.indexOf(')', i) + 1);
      }else if (menu.startsWith("(h:", i)) {
        header = menu.substring(i + 3, menu.indexOf(')', i));
      }

    }

    if (commandOptions != null) {
      menu = "<menu(x:\u001Bsells )" + friendName + commandOptions + ">" + menu.substring(offset + 1);
      menuView = MainCanvas.inputScreen.showMessage(menu, true);
      int itemLen = menuView.items.size() - menuView.headerCount;
      itemIds = new int[itemLen];
      sellCounts = new int[itemLen];
      MenuItem item;
      int index;
      for (int i = 0; i < itemLen; i++) {
        item = (MenuItem) menuView.items.elementAt(menuView.headerCount + i);
        index = 1 + item.spec.indexOf('.');
        item.spec = item.spec.substring(0, index) + "\t\u000164\t" + item.spec.substring(index) + "\u0018z";
        item.width += 16;
        itemIds[i] = Integer.parseInt(item.text);
      }

    }
    if (sellPrefix == null) {
      sellPrefix = "sell ";
    }

  }

  public int passThrough(int value) {
    return value;
  }

  public int[] getDefaultIds(int[] indexes) {
    return null;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dr");
  }

  public static void staticSuperCleaningRoutine() {
  }

}
