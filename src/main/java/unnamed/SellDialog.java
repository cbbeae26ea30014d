package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// Sell item view manager
public final class SellDialog implements Renderer3 {
	private MenuView sellList;
	public String sellText;
	public String header, menuTag;
	public String prefix;
	public String title;
	private boolean fixedQty;

	public int[] itemIds;
	public int[] itemCounts; // MEANING: ">0" = count, "=0" = nothing, "<0" = all

	static
	{
		MultiME.classLoaded("kx");
	}

	public final byte handleCommand(String commandText)
	{
		if (commandText.startsWith("sellsure")) {
			MainCanvas3.sendCommand(sellText); // Send to server
			MainCanvas3.gameState.activeDialog = null;
			return 1;
		} else if (commandText.startsWith("sellback")) {
			if (!MainCanvas3.gameState.menus.contains(sellList))
				MainCanvas3.gameState.menus.addElement(sellList);
			return 1;
		} else if (commandText.startsWith("sells ")) {
			if (commandText.equals("sells ?")) {
				MainCanvas3.gameState.menus.removeElement(sellList);
				MainCanvas3.gameState.activeDialog = null;
				return 1;
			}
			char option = commandText.charAt(commandText.length() - 1);
			int itemId = Integer.parseInt(commandText.substring(6, commandText.lastIndexOf(' ')));
			if (option == 'a') {
				fixedQty = false;
				sellItem(itemId, -1);
			} else if (option == 'n') {
				MainCanvas3.messageQueue.addElement("<input(num)(x:\u001bselln " + itemId + " )>请输入数量：");
			} else if (option == 'x') {
				fixedQty = false;
				sellItem(itemId, 0);
			} else if (option == 'o') {
				confirmSale();
			}
			return 1;
		} else if (commandText.startsWith("selln ")) {
			int spaceIdx = commandText.lastIndexOf(' ');
			int itemId = Integer.parseInt(commandText.substring(6, spaceIdx));
			int qty = 0;
			if (spaceIdx < commandText.length() - 1 && !commandText.endsWith("back")) {
				try {
					qty = Integer.parseInt(commandText.substring(spaceIdx + 1));
				} catch (Exception ignored) {
				}
				fixedQty = true;
				sellItem(itemId, qty);
			}
			return 1;
		} else if (commandText.startsWith("sell")) {
			return 1;
		}
		return 0;
	}

	public SellDialog()
	{
	}

	public final void open(String source)
	{
		int end = source.indexOf(">");
		int idx = 5;
		while (idx > 0 && idx < end) {
			if (source.startsWith("(x:", idx))
				header = source.substring(idx + 3, source.indexOf(')', idx));
			else if (source.startsWith("(c:", idx)) {
				menuTag = source.substring(idx, source.indexOf(')', idx) + 1);
			} else if (source.startsWith("(h:", idx))
				title = source.substring(idx + 3, source.indexOf(')', idx));
			idx = source.indexOf(")", idx) + 1;
		}
		if (menuTag != null) {
			String command = "<menu(x:\u001bsells )" + prefix + menuTag + ">" + source.substring(end + 1);
			sellList = MainCanvas3.gameState.showMessage(command, true);
			int count = sellList.items.size() - sellList.headerCount;
			itemIds = new int[count];
			itemCounts = new int[count];
			ChatMessage m;
			for (int i = 0; i < itemIds.length; ++i) {
				m = (ChatMessage) sellList.items.elementAt(sellList.headerCount + i);
				idx = m.menuCode.indexOf('.') + 1;
				m.menuCode = m.menuCode.substring(0, idx) + "\t\u000164\t" + m.menuCode.substring(idx) + "\u0018z";
				m.width += 16;
				itemIds[i] = Integer.parseInt(m.text);
			}
		}
		if (header == null)
			header = "sell ";
	}

	private void sellItem(int itemId, int qty)
	{
		ChatMessage m;
		StringBuffer s;
		if (fixedQty && qty == 0) {
			MainCanvas3.messageQueue.addElement("<pmg>输入数量不正确，请重新输入！");
		} else {
			for (int i = 0; i < itemIds.length; ++i) {
				if (itemId == itemIds[i]) {
					itemCounts[i] = qty;
					m = (ChatMessage) sellList.items.elementAt(sellList.headerCount + i);
					s = new StringBuffer(m.menuCode);
					s.setCharAt(m.menuCode.indexOf('.') + 3, qty == 0 ? '6' : '3');
					m.menuCode = s.toString();
					break;
				}
			}
		}
		if (!MainCanvas3.gameState.menus.contains(sellList))
			MainCanvas3.gameState.menus.addElement(sellList);
	}

	private void confirmSale()
	{
		String layout = title == null ? "<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>您要卖出以下物品:\u001a" :
				"<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>" + title + ":\u001a";
		StringBuffer s = new StringBuffer(layout);
		StringBuffer o = new StringBuffer(header);
		boolean b = false;
		for (int i = 0; i < itemIds.length; ++i) {
			if (itemCounts[i] != 0) {
				ChatMessage m = (ChatMessage) sellList.items.elementAt(sellList.headerCount + i);
				int idx;
				if ((idx = m.menuCode.indexOf(24)) > 0)
					s.append(m.menuCode.substring(0, idx));
				else
					s.append(m.menuCode);
				s.append(" ");
				if (itemCounts[i] < 0)
					s.append("全部");
				else
					s.append(itemCounts[i]);
				s.append("\u001a");
				o.append(itemIds[i]);
				o.append(",");
				o.append(itemCounts[i]);
				o.append(";");
				b = true;
			}
		}
		if (!b) {
			s.delete(0, s.length());
			s.append("<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>" +
					"您选择物品的数量为0,请重新选择");
		}
		MainCanvas3.messageQueue.addElement(s.toString());
		o.deleteCharAt(o.length() - 1);
		sellText = o.toString();
	}

	public int getValue(int code)
	{
		return code;
	}

	public int[] remap(int[] indices)
	{
		return null;
	}

	public byte encode(Vector queue)
	{
		return 0;
	}

	public void draw(Graphics g)
	{
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("kx");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
