package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellHandler implements Component {
	private ListMenu2 menu;
	public int[] itemIds;
	public int[] counts;
	public String sellArgs;
	public String sellPrefix;
	public String sellCondition;
	public String headerText;
	private boolean awaitingQuantity;
	public String sellPath;

	static {
		MultiME.classLoaded("d");
	}

	public final byte processMessages (Vector list) {
		return 0;
	}

	public final byte handleCommand (String command) {
		if (command.startsWith("sellsure")) {
			GameCore2.handleCommand(sellArgs);
			GameCore2.sceneController.backBufferGraphics = null;
			return 1;
		} else if (command.startsWith("sellback")) {
			if (!GameCore2.sceneController.activeMenus.contains(menu)) {
				GameCore2.sceneController.activeMenus.addElement(menu);
			}
			return 1;
		} else if (command.startsWith("sells ")) {
			if (command.equals("sells ?")) {
				GameCore2.sceneController.activeMenus.removeElement(menu);
				GameCore2.sceneController.backBufferGraphics = null;
				return 1;
			}
			int lastSpaceIndex = command.lastIndexOf(' ');
			char trailing = command.charAt(command.length() - 1);
			int _itemId = Integer.parseInt(command.substring(6, lastSpaceIndex));
			if (trailing == 'a') {
				awaitingQuantity = false;
				setQuantity(_itemId, -1);
			} else if (trailing == 'n') {
				GameCore2.messageQueue.addElement("<input(num)(x:\u001bselln " + _itemId
						+ " )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a");
			} else if (trailing == 'x') {
				awaitingQuantity = false;
				setQuantity(_itemId, 0);
			} else if (trailing == 'o') {
				showSummary();
			}
			return 1;
		} else if (command.startsWith("selln ")) {
			int lastSpaceIndex = command.lastIndexOf(' ');
			int _itemId = Integer.parseInt(command.substring(6, lastSpaceIndex));
			int count = 0;
			if (lastSpaceIndex < command.length() - 1 && !command.endsWith("back")) {
				try {
					count = Integer.parseInt(command.substring(lastSpaceIndex + 1));
				} catch (Exception e) {
					// nop
				}
				awaitingQuantity = true;
				setQuantity(_itemId, count);
			}
			return 1;
		} else if (command.startsWith("sell")) {
			return 1;
		}
		return 0;
	}

	public final void loadItems (String response) {
		String header = response;
		int close = header.indexOf(">");
		for (int i = 5; i > 0 && i < close; i = header.indexOf(")", i) + 1) {
			if (header.startsWith("(x:", i)) {
				sellPrefix = header.substring(i + 3, header.indexOf(')', i));
			} else if (header.startsWith("(c:", i)) {
				sellCondition = header.substring(i, header.indexOf(')', i) + 1);
			} else if (header.startsWith("(h:", i)) {
				headerText = header.substring(i + 3, header.indexOf(')', i));
			}
		}
		if (sellCondition != null) {
			header = "<menu(x:\u001bsells )" + sellPath + sellCondition + ">"
					+ header.substring(close + 1);
			menu = GameCore2.sceneController.openMenu(header, true);
			itemIds = new int[menu.items.size() - menu.maxVisible];
			counts = new int[itemIds.length];
			for (int i = 0; i < itemIds.length; i++) {
				TextSegment segment = (TextSegment) menu.items.elementAt(menu.maxVisible + i);
				int dotIndex = segment.rawText.indexOf('.') + 1;
				segment.rawText = segment.rawText.substring(0, dotIndex) + "\t\u000164\t"
						+ segment.rawText.substring(dotIndex) + "\u0018z";
				segment.width += 16;
				itemIds[i] = Integer.parseInt(segment.text);
			}
		}
		if (sellPrefix == null) {
			sellPrefix = "sell ";
		}
	}

	private void setQuantity (int itemId, int count) {
		if (!awaitingQuantity || count != 0) {
			for (int i = 0; i < itemIds.length; i++) {
				if (itemId == itemIds[i]) {
					counts[i] = count;
					TextSegment segment = (TextSegment) menu.items.elementAt(menu.maxVisible + i);
					StringBuffer sb = new StringBuffer(segment.rawText);
					sb.setCharAt(segment.rawText.indexOf('.') + 3, count == 0 ? '6' : '3');
					segment.rawText = sb.toString();
					break;
				}
			}
		} else {
			GameCore2.messageQueue.addElement("<pmg>\u8f93\u5165\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
		}
		if (!GameCore2.sceneController.activeMenus.contains(menu)) {
			GameCore2.sceneController.activeMenus.addElement(menu);
		}
	}

	private void showSummary () {
		boolean hasTarget = false;
		String header = null;
		if (headerText == null) {
			header = "<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\u001a";
		} else {
			header = "<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>" + headerText + ":\u001a";
		}
		StringBuffer msg = new StringBuffer(header);
		StringBuffer arg = new StringBuffer(sellPrefix);
		for (int i = 0; i < itemIds.length; i++) {
			if (counts[i] != 0) {
				TextSegment segment = (TextSegment) menu.items.elementAt(menu.maxVisible + i);
				int sp = segment.rawText.indexOf(24);
				if (sp > 0) {
					msg.append(segment.rawText.substring(0, sp));
				} else {
					msg.append(segment.rawText);
				}
				msg.append(" ");
				//:: -1 stands for selling all of the item
				if (counts[i] < 0) {
					msg.append("\u5168\u90e8");
				} else {
					msg.append(counts[i]);
				}
				msg.append("\u001a");
				arg.append(itemIds[i]);
				arg.append(",");
				arg.append(counts[i]);
				arg.append(";");
				hasTarget = true;
			}
		}
		if (!hasTarget) {
			msg.delete(0, msg.length());
			msg.append("<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
		}
		GameCore2.messageQueue.addElement(msg.toString());
		arg.deleteCharAt(arg.length() - 1);
		sellArgs = arg.toString();
	}

	public final int handleKey (int fallback) {
		return fallback;
	}

	public final int[] handlePointer (int[] defaults) {
		return null;
	}

	public final void paint (Graphics g) {
	}

	public static void staticClinitSuperClone () {
		MultiME.classLoaded("d");
	}

	public static void staticSuperCleaningRoutine () {
	}
}
