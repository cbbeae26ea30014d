package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SellHandler3 implements Renderable {

	private MenuList3 sellView;

	public String sellPrefix;

	public String commandOptions;

	public int[] itemIds;

	public int[] itemCounts;

	public String headerText;

	public String menuHeader;

	public String pendingSellCommand;

	private boolean countEntered;

	@ Override
	public final void draw(final Graphics graphics) {
	}

	@ Override
	public final int mapValue(final int n) {
		return n;
	}

	@ Override
	public final int[] transform(final int[] array) {
		return null;
	}

	@ Override
	public final byte readByte(final Vector vector) {
		return 0;
	}

	public final byte handleCommand(final String s) {
		if (s.startsWith("sellsure")) {
			MainCanvas2.sendCommand(this.pendingSellCommand);
			MainCanvas2.gameLogic.activeMenu = null;
		} else if (s.startsWith("sellback")) {
			if (!MainCanvas2.gameLogic.popups.contains(this.sellView)) {
				MainCanvas2.gameLogic.popups.addElement(this.sellView);
			}
		} else {
			if (s.startsWith("sells ")) {
				if (s.equals("sells ?")) {
					MainCanvas2.gameLogic.popups.removeElement(this.sellView);
					MainCanvas2.gameLogic.activeMenu = null;
					return 1;
				}
				final char char1;
				final int int1 = Integer.parseInt(s.substring(6, s.lastIndexOf(32)));
				if ((char1 = s.charAt(s.length() - 1)) == 'a') {
					this.countEntered = false;
					this.setItemCount(int1, -1);
				} else if (char1 == 'n') {
					MainCanvas2.messageQueue.addElement(
							new StringBuffer().append("<input(num)(x:\u001bselln ").append(int1)
									.append(" )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a").toString());
				} else if (char1 == 'x') {
					this.countEntered = false;
					this.setItemCount(int1, 0);
				} else if (char1 == 'o') {
					this.showSellConfirm();
				}
				return 1;
			}
			if (s.startsWith("selln ")) {
				final int lastIndexOf = s.lastIndexOf(32);
				final int int2 = Integer.parseInt(s.substring(6, lastIndexOf));
				int int3 = 0;
				if (lastIndexOf < s.length() - 1 && !s.endsWith("back")) {
					try {
						int3 = Integer.parseInt(s.substring(lastIndexOf + 1));
					} catch (Exception ex) {
					}
					this.countEntered = true;
					this.setItemCount(int2, int3);
				}
				return 1;
			}
			if (s.startsWith("sell")) {
				return 1;
			}
			return 0;
		}
		return 1;
	}

	public final void loadMenu(final String s) {
		final int index = s.indexOf(">");
		int n = 5;
		while (n > 0 && n < index) {
			if (s.startsWith("(x:", n)) {
				this.sellPrefix = s.substring(n + 3, s.indexOf(')', n));
			} else if (s.startsWith("(c:", n)) {
				this.commandOptions = s.substring(n, s.indexOf(')', n) + 1);
			} else if (s.startsWith("(h:", n)) {
				this.headerText = s.substring(n + 3, s.indexOf(')', n));
			}
			n = s.indexOf(")", n) + 1;
		}
		if (this.commandOptions != null) {
			this.sellView = MainCanvas2.gameLogic.showMessage(new StringBuffer()
					.append("<menu(x:\u001bsells )").append(this.menuHeader)
					.append(this.commandOptions).append(">").append(s.substring(index + 1))
					.toString(), true);
			final int n2 = this.sellView.items.size() - this.sellView.visibleItemCount;
			this.itemIds = new int[n2];
			this.itemCounts = new int[n2];
			for (int i = 0; i < n2; ++i) {
				final MenuItem4 menuItem4;
				final int tokenStartIndex = (menuItem4 = (MenuItem4) this.sellView.items
						.elementAt(this.sellView.visibleItemCount + i)).command.indexOf('.') + 1;
				menuItem4.command = new StringBuffer().append(
						menuItem4.command.substring(0, tokenStartIndex)).append("\t\u000164\t")
						.append(menuItem4.command.substring(tokenStartIndex)).append("\u0018z")
						.toString();
				menuItem4.width += 16;
				this.itemIds[i] = Integer.parseInt(menuItem4.text);
			}
		}
		if (this.sellPrefix == null) {
			this.sellPrefix = "sell ";
		}
	}

	private void setItemCount(final int n, final int n2) {
		if (this.countEntered && n2 == 0) {
			MainCanvas2.messageQueue.addElement("<pmg>\u8f93\u5165\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
		} else {
			for (int i = 0; i < this.itemIds.length; ++i) {
				if (n == this.itemIds[i]) {
					this.itemCounts[i] = n2;
					final MenuItem4 menuItem4 = (MenuItem4) this.sellView.items
							.elementAt(this.sellView.visibleItemCount + i);
					final StringBuffer sb = new StringBuffer(menuItem4.command);
					final int n3 = menuItem4.command.indexOf('.') + 3;
					char char1;
					if (n2 == 0) {
						char1 = 54;
					} else {
						char1 = 51;
					}
					sb.setCharAt(n3, char1);
					menuItem4.command = sb.toString();
					break;
				}
			}
		}
		if (!MainCanvas2.gameLogic.popups.contains(this.sellView)) {
			MainCanvas2.gameLogic.popups.addElement(this.sellView);
		}
	}

	private void showSellConfirm() {
		String s;
		if (this.headerText == null) {
			s = "<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\u001a";
		} else {
			s = new StringBuffer().append(
					"<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>")
					.append(this.headerText).append(":\u001a").toString();
		}
		final StringBuffer sb = new StringBuffer(s);
		final StringBuffer sb2 = new StringBuffer(this.sellPrefix);
		boolean b = false;
		for (int i = 0; i < this.itemIds.length; ++i) {
			if (this.itemCounts[i] != 0) {
				final MenuItem4 menuItem4 = (MenuItem4) this.sellView.items
						.elementAt(this.sellView.visibleItemCount + i);
				final int index;
				if ((index = menuItem4.command.indexOf(24)) > 0) {
					sb.append(menuItem4.command.substring(0, index));
				} else {
					sb.append(menuItem4.command);
				}
				sb.append(" ");
				if (this.itemCounts[i] < 0) {
					sb.append("\u5168\u90e8");
				} else {
					sb.append(this.itemCounts[i]);
				}
				sb.append("\u001a");
				sb2.append(this.itemIds[i]);
				sb2.append(",");
				sb2.append(this.itemCounts[i]);
				sb2.append(";");
				b = true;
			}
		}
		if (!b) {
			sb.delete(0, sb.length());
			sb.append(
					"<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
		}
		MainCanvas2.messageQueue.addElement(sb.toString());
		sb2.deleteCharAt(sb2.length() - 1);
		this.pendingSellCommand = sb2.toString();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("jc");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		MultiME.classLoaded("jc");
	}
}
