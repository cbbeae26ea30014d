package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Popup menu that wraps text into MenuItem4 rows, draws them in a panel between scrollY and
 * bottomY, and turns key codes (mapValue) and touch points (transform) into commands for
 * MainCanvas2; it removes itself from gameLogic.popups when it finishes.
 */
public final class MenuList3 implements Renderable {
	public String background;
	/**
	 * All rows; the first visibleItemCount rows are fixed header rows drawn on every frame, and
	 * selectedIndex counts from the row after them, so the selected row is items[selectedIndex +
	 * visibleItemCount].
	 */
	public Vector items;
	/**
	 * First body row to draw; draw never starts the body before visibleItemCount even when this is
	 * smaller.
	 */
	public int topIndex;
	/**
	 * totalHeight is the sum of pixelHeight added by appendItems and decides whether scrolling and
	 * arrows apply; draw sets lastIndex to the last body row it drew, and shownCount is the number
	 * of rows revealed so far while scrolling.
	 */
	public int visibleItemCount, totalHeight, lastIndex, shownCount;
	public int selectedIndex, itemWidth, pageSize;
	public byte titleStyle;
	public int scrollY, bottomY;
	/**
	 * Reset to 0 and accumulated by draw, so between frames it holds the pixel height that was
	 * drawn, which page-forward in mapValue divides by fontHeight.
	 */
	public int offset;
	public char alignment;
	public String[] buttonLabels, subMenuNames;
	public String title, prefix = "", backCommand, nextCommand;
	public boolean showHalfPhoto;
	public static Image halfPhoto;
	public char shortcutKey;
	public MenuList3 subMenu;
	/**
	 * While set, new rows start in state 2, the next key is swallowed, and draw keeps row states
	 * instead of resetting them to 0.
	 */
	public boolean needRefresh = false;
	/**
	 * While set, draw reveals rows one per frame and the next key is swallowed.
	 */
	public boolean scrolling = false;
	public int menuType;
	public static String menuSourceText;
	public MenuItem4 focusItem;
	public boolean hasArrows;
	public boolean layoutDone;
	public int keyMode;
	/**
	 * Incremented before each reveal check in draw; a negative value delays the next row by that
	 * many frames.
	 */
	public int frameCounter = 2;
	public boolean selectable;
	public boolean locked;
	public int listX;
	/**
	 * Chooses the panel behind the rows in draw: 0x64 a filled box, -3 a tiled image, -1 no panel,
	 * anything else a touch pad.
	 */
	public int listState;
	public int lineHeight;
	public int rowCount;
	/**
	 * upArrowY, downArrowY and listStartY are set to -1000 when nothing is drawn there, and
	 * transform only tests hits when they are non-negative.
	 */
	public int upArrowY;
	public int downArrowY;
	public int listStartY;
	public static SpriteFrame animationSprite;

	public MenuList3(int type) {
		layoutDone = false;
		menuType = type;
		alignment = 'm';
		focusItem = null;

		// Ten pixels of margin on each side, e.g. a 240-pixel screen gives rows 220 pixels wide.
		itemWidth = MainCanvas2.screenWidth - 10 - 10;
		items = new Vector();
		background = null;
	}

	/**
	 * Splits text into as many rows as setText needs, each resuming at the position the previous
	 * one returned and carrying on from its last character, and returns the height added; empty
	 * text adds no row and returns 0.
	 */
	public final int appendItems(String text, char start, int width) {
		int result = 0, pos = 0;
		char lastChar = start;
		while (pos < text.length()) {
			MenuItem4 item = new MenuItem4();
			pos = item.setText(text, pos, width, lastChar, start);
			lastChar = MenuItem4.lastChar;
			result += item.pixelHeight;
			totalHeight += item.pixelHeight;
			if (needRefresh)
				item.state = 2;
			items.addElement(item);
		}
		return result;
	}
	public final byte readByte(Vector vector) {
		return 0;
	}
	/**
	 * Goes back to an earlier menu by popping stateStack past every entry whose "(g:" letter is at
	 * or above key, then re-queues and re-pushes the first entry that survives; for example, with
	 * key 'c' an entry tagged "(g:c)" is dropped and one tagged "(g:b)" is shown again.
	 */
	public static void showMenuKey(MenuList3 menu, char key) {
		int pos;
		char g;
		String text = null;
		while (!MainCanvas2.stateStack.empty()
				&& (pos = (text = (String) MainCanvas2.stateStack.pop()).indexOf("(g:")) >= 0
				&& (g = text.charAt(pos + 3)) >= key)
			text = null;
		if (text != null) {
			MainCanvas2.messageQueue.addElement(text);
			MainCanvas2.stateStack.push(text);
			// Only for keys c, e, g and so on up to w: a null or non-selectable menu also sends
			// its "?" query after reopening the earlier entry.
			if (key > 'a' && key < 'y' && (key-'a')%2==0) {
				if(menu==null) {
					MainCanvas2.sendCommand("?");
					return;
				}else if (!menu.selectable) {
					MainCanvas2.sendCommand(menu.prefix + "?");
					return;
				}
			}
		} else {
			if (menu!=null)
				MainCanvas2.sendCommand(menu.prefix + "?");
			else
				MainCanvas2.sendCommand("?");
			MainCanvas2.paused = false;
		}
	}

	/**
	 * pos is the index of the 0x18 marker in item.command; an 's' after it sends a direct select
	 * for the named module, and anything else builds a new menu whose links run prefix plus
	 * item.text plus a key.
	 */
	private void appendMenuLinks(MenuItem4 item, int pos) {
		if (item.command.charAt(pos + 1) == 's') {
			int bracketEnd = item.command.indexOf("|", pos + 2);
			String moduleName;
			if (bracketEnd == -1) {
				moduleName = item.command.substring(pos + 2).trim();
			} else {
				moduleName = item.command.substring(pos + 2, bracketEnd);
			}
			String selectCmd = "<r>select" + moduleName + ",";
			if (prefix != null) {
				selectCmd += prefix;
			}
			selectCmd = selectCmd + item.text;
			MainCanvas2.messageQueue.addElement(selectCmd);
			return;
		}
		StringBuffer menuStr = new StringBuffer("<menu");
		// The new menu is tagged one letter above this menu's shortcutKey, which is the letter
		// showMenuKey compares when backing out of it.
		if( shortcutKey>='a' ) {
			menuStr.append("(g:");
			menuStr.append((char)(shortcutKey+1));
			menuStr.append(")");
		}
		if (background != null) {
			menuStr.append("(tou:");
			menuStr.append(background.substring(3));
			menuStr.append(")");
		}
		menuStr.append(">");
		
		menuStr.append(item.command.substring(item.command.indexOf(".") + 1, pos));
		int listEndPos = item.command.indexOf(";", pos + 1);
		if (listEndPos < 0) {
			listEndPos = item.command.length();
		}
		String linkList = item.command.substring(pos + 1);
		String[] linkEntries = TextUtil2.split(linkList, ";");
		for (int i = 0; i < linkEntries.length; i++) {
			if (linkEntries[i].length() > 0) {
				// The first character is read before trimming, so an entry with leading spaces
				// takes the bracketed branch.
				char firstChar = linkEntries[i].charAt(0);
				linkEntries[i] = linkEntries[i].trim();
				// An entry of letters from a to r gives one link per letter, so "abc" yields links
				// keyed a, b and c; each label comes from tempCache, or from levelNames by the
				// letter's offset from 'a' when the cache has none.
				if (firstChar >= 'a' && firstChar < 's') {
					for (int j = 0; j < linkEntries[i].length(); j++) {
						char ch = linkEntries[i].charAt(j);
						String displayName = (String) MainCanvas2.tempCache.get(
								"" + ch, MainCanvas2.tick);
						if (displayName == null || displayName.equals(""))
						{							
							displayName = MainCanvas2.levelNames[ch - 'a'];
						}
						menuStr.append("|[");
						if (prefix != null) {
							menuStr.append(prefix);
						}
						menuStr.append(item.text);
						menuStr.append(" ");
						menuStr.append(ch);
						menuStr.append("]");
						menuStr.append(displayName);
					}
				} else {
					// Other entries have the form of one leading character, the key up to ']',
					// then the label shown for the link.
					String entry = linkEntries[i];
					int closeBracket = entry.indexOf("]");
					menuStr.append("|[");
					if (prefix != null) {
						menuStr.append(prefix);
					}
					menuStr.append(item.text);
					menuStr.append(" ");
					menuStr.append(entry.substring(1, closeBracket));
					menuStr.append("]");
					menuStr.append(entry.substring(closeBracket + 1));
				}
			}
		}
		MainCanvas2.messageQueue.addElement(new String(menuStr));
	}

	/**
	 * Builds a menu message with one entry per subMenuNames element, in order.
	 */
	private String buildMenuString() {
		StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < subMenuNames.length; i++) {
			buffer.append('|');
			buffer.append(subMenuNames[i]);
		}
		return buffer.toString();
	}
	
	/**
	 * Moves the selection of the given menu for request codes 1 (up one, wrapping to the last
	 * selectable row), 6 (down one, wrapping to 0), 2 (page back) and 5 (page forward); e.g. with
	 * 10 rows and 2 header rows, up from 0 wraps to 10-2-1 = 7.
	 */
	private void scrollMenu(final MenuList3 menu, int p2) {
		int l;
		// pageSize only grows, up to the number of rows drawn on the last frame.
		l = menu.lastIndex - menu.topIndex + 1;
		if (menu.pageSize < l)
			menu.pageSize = l;
		if (p2 == 1) {
			if (menu.selectedIndex > 0)
				menu.selectedIndex--;
			else
				menu.selectedIndex = menu.items.size()-menu.visibleItemCount-1;
		} else if (p2 == 6) {
			if (menu.selectedIndex < menu.items.size()-menu.visibleItemCount-1)
				menu.selectedIndex++;
			else
				menu.selectedIndex = 0;
		} else if (p2 == 2) {
			if (menu.topIndex > menu.visibleItemCount) {
				menu.topIndex -= menu.pageSize;
				menu.lastIndex -= menu.pageSize;
				menu.selectedIndex -= menu.pageSize;
				if (menu.topIndex < menu.visibleItemCount)
					menu.topIndex = menu.visibleItemCount;
				if (menu.selectedIndex < 0)
					menu.selectedIndex = 0;
			} else if (backCommand != null) {
				MainCanvas2.sendCommand(backCommand);
				backCommand = null;
				MainCanvas2.gameLogic.popups.removeElement(this);
			}
		} else if (p2 == 5) {
			if (menu.lastIndex < menu.items.size() - 1) {
				menu.topIndex += menu.pageSize;
				menu.lastIndex += menu.pageSize;
				menu.selectedIndex += menu.pageSize;
				l = menu.items.size() - 1 - menu.topIndex;
				if (l < 0) {
					menu.topIndex += l;
				}
				l = menu.items.size() - 1 - menu.visibleItemCount
						- menu.selectedIndex;
				if (l < 0) {
					menu.selectedIndex += l;
				}
			} else if (nextCommand != null) {
				MainCanvas2.sendCommand(nextCommand);
				backCommand = null;
				MainCanvas2.gameLogic.popups.removeElement(this);
			}
		}
		// Fix top/bottom before selection highlight
		while (menu.topIndex > menu.selectedIndex + menu.visibleItemCount)
			menu.topIndex--;
		for (int m = 0; menu.lastIndex + m < menu.selectedIndex
				+ menu.visibleItemCount; m++)
			menu.topIndex++;

	}
	/**
	 * Handles one key and returns -0x3e8 on every path; an open subMenu takes the keys first, then
	 * text views (types other than 3 and 31) scroll, and list types select.
	 */
	public final int mapValue(int keyCode) {
		int request = MainCanvas2.mapKeyCode(keyCode);
		if (needRefresh) {
			needRefresh = false;
			return -0x3e8;
		}
		if (scrolling) {
			scrolling = false;
			return -0x3e8;
		}
		if (subMenu != null) {
			if (keyCode == -7) {
				subMenu = null;
			} else {
				// Confirming in a submenu sends prefix, then the main selected row's text for type
				// 3, then the submenu row's text with "mps" expanded, and closes both menus.
				if (keyCode == -6 || request == 8) {
					String itemCommand = prefix;
					if (menuType == 3) {
						MenuItem4 ourItem = (MenuItem4) items
								.elementAt(selectedIndex+visibleItemCount);
						itemCommand += ourItem.text;
					}
					MenuItem4 subItem = (MenuItem4) subMenu.items
							.elementAt(subMenu.selectedIndex+subMenu.visibleItemCount);
					subItem.text = expandMps(subItem.text);
					itemCommand += subItem.text;
					MainCanvas2.sendCommand(itemCommand);
					subMenu = null;
					MainCanvas2.gameLogic.busy = false;
					MainCanvas2.gameLogic.popups.removeElement(MenuList3.this);
				} else
					scrollMenu(subMenu, request);
			}
		} else {
			// Text views scroll by row, and up or down does nothing unless the content is taller
			// than the panel.
			if (!(menuType == 3 || menuType == 31)) {
				if (request == 1) {
					if(totalHeight>bottomY-scrollY) {
						if(topIndex > 0)
							topIndex--;
					}
				} else if (request == 6) {
					if(totalHeight>bottomY-scrollY) {
						if(lastIndex < items.size()-1)
							topIndex++;
					}
				} else if (request == 2) {
					// Walks back from the row above topIndex, summing heights until they exceed
					// the panel; e.g. 30-pixel rows, a 100-pixel panel and topIndex 6 give sums
					// 30, 60, 90, 120 at row 2, so topIndex becomes 3; lastIndex is only used as a
					// cursor here and draw sets it again.
					if(topIndex > 0) {
						int h=0;
						lastIndex=topIndex-1;
						while(true) {
							if(lastIndex<0) {
								break;
							}
							MenuItem4 opit = (MenuItem4)(items.elementAt(lastIndex));
							h+=opit.pixelHeight;
							if(h>bottomY-scrollY) {
								topIndex=lastIndex+1;
								break;
							}
							lastIndex--;
							if(lastIndex<0) {
								topIndex=0;
								break;
							}
						}
					}else {
						if (backCommand != null) {
							MainCanvas2.sendCommand(backCommand);
							backCommand = null;
							MainCanvas2.gameLogic.popups.removeElement(this);
							MainCanvas2.gameLogic.busy = false;
						}
					}
				} else if (request == 5) {
					// The next page starts after the last drawn row, capped so it does not pass
					// what fits by last frame's height; e.g. 20 rows, offset 100, fontHeight 20
					// cap topIndex at 16.
					if(lastIndex<items.size()-1) {
						topIndex = lastIndex+1;
						if(topIndex > items.size()-offset/MainCanvas2.fontHeight) {
							topIndex = items.size()-offset/MainCanvas2.fontHeight+1;
						}
					}else {
						if (nextCommand != null) {
							MainCanvas2.sendCommand(nextCommand);
							backCommand = null;
							MainCanvas2.gameLogic.popups.removeElement(this);
							MainCanvas2.gameLogic.busy = false;
						}
					}
				} else if (buttonLabels == null && menuType == 2) {
					if (shortcutKey > 0) {
						showMenuKey(this,shortcutKey);
					}
					MainCanvas2.gameLogic.popups.removeElement(this);
					MainCanvas2.gameLogic.busy = false;
				} else if (buttonLabels != null) {
					if (buttonLabels[1] != null && keyCode == -6) {
						if (subMenuNames != null) {
							subMenu = MainCanvas2.gameLogic.showMessage(buildMenuString(),
									false);
						} else {
							runCommand(prefix + buttonLabels[0]);
						}
					} else if (buttonLabels[3] != null
							&& keyCode == -7) {
						runCommand(prefix + buttonLabels[2]);
					}
				}
			} else if (keyCode == -7) {
				// Right key closes the list; it first goes back through showMenuKey unless the
				// menu is locked, or is selectable with shortcutKey no later than 'a'.
				if (locked || selectable && !(shortcutKey > 'a')) {
					MainCanvas2.gameLogic.popups.removeElement(this);
				} else {
					showMenuKey(this,shortcutKey);
					MainCanvas2.gameLogic.popups.removeElement(this);
				}
			} else if (keyCode >= '0' && keyCode <= '9') {
				// Number key hit
				int i = keyCode - '1';
				// '1' picks index 0 through '9' index 8; '0' gives -1, which selectItem ignores,
				// unless keyMode is 11, when it picks index 9.
				if (keyMode == 11 && keyCode == '0')
					i = 9;
				selectItem(i);
			} else if (keyCode == -6 || request == 8) {
				if (locked) {
					LoginScreen5.mode = 0;
					MainCanvas2.messageTimer = 60;
				}
				selectItem(selectedIndex);
			} else
				scrollMenu(this, request);
		}
		return -0x3e8;
	}
	/**
	 * A lone escape character means go back via showMenuKey; anything else is sent after "mps"
	 * expansion, and only if non-empty.
	 */
	private void runCommand(String s) {
		if (s.equals("\033")) {
			showMenuKey(this,shortcutKey);
		} else {
			s = expandMps(s);
			if (s.length() > 0)
				MainCanvas2.sendCommand(s);
		}
		if (menuType == 2 || menuType == 4)
		{
			MainCanvas2.gameLogic.busy = false;
		}
		MainCanvas2.gameLogic.popups.removeElement(this);
	}
	/**
	 * Replaces everything from the first "mps" onwards with the itemCache keys, each followed by a
	 * comma, in the order keys() yields them; e.g. "use mps x" becomes "use " plus "k1,k2," and
	 * the trailing " x" is dropped.
	 */
	private static String expandMps(String s) {
		int pos = s.indexOf("mps");
		if (pos > -1) {
			StringBuffer buffer = new StringBuffer(s.substring(0, pos));
			Enumeration itemIds = MainCanvas2.itemCache.keys();
			while (itemIds.hasMoreElements()) {
				buffer.append((String) itemIds.nextElement());
				buffer.append(",");
			}
			s = buffer.toString();
		}
		return s;
	}
	/**
	 * lineStatusNames and lineLetters are both indexed by a status digit taken from
	 * selectedLinesText, which holds one digit per line.
	 */
	public static String[] lineStatusNames;
	public static String selectedLinesText;
	public static char[] lineLetters;

	static {
		MultiME.classLoaded("ja");
		lineStatusNames = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
		lineLetters = new char[] {'a',':','1','8','<'};
	}

	/**
	 * Picks row i relative to the header rows and acts on it; an index outside the body is
	 * ignored.
	 */
	private void selectItem(int i) {
		if (i < 0 || i + visibleItemCount >= items.size())
			return;
		selectedIndex = i;
		MenuItem4 item = (MenuItem4) items.elementAt(selectedIndex+visibleItemCount);
		item.text = expandMps(item.text);
		// A 0x18 marker at position 0 is not treated as a link.
		int linkPos = item.command.indexOf((char) 0x18);
		if (linkPos > 0) {
			if (subMenuNames == null) {
				appendMenuLinks(item, linkPos);
				MainCanvas2.gameLogic.popups.removeElement(MenuList3.this);
			} else {
				StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
				char ch = item.command.charAt(linkPos + 1);
				if (ch == 'z') {
					for (int j = 0; j < subMenuNames.length; j++) {
						buffer.append('|');
						buffer.append(subMenuNames[j]);
					}
				} else {
					// Each character after the marker names a submenu entry: digits map to 0-9 and
					// letters from 'a' to 10 upwards, so 'c' is 12; anything mapping to 36 or
					// more, including characters below '0' whose char subtraction wraps round, is
					// skipped.
					for (int j = linkPos + 1; j < item.command.length(); j++) {
						ch = item.command.charAt(j);
						if (ch >= 'a') {
							ch = (char) (ch - 'a');
							ch += 10;
						} else {
							ch = (char) (ch - '0');
						}
						if (ch < 0 || ch >= '$') {
							continue;
						}
						buffer.append('|');
						buffer.append(subMenuNames[ch]);
					}
				}
				subMenu = MainCanvas2.gameLogic.showMessage(buffer.toString(),
						false);
			}
		} else if (selectable) {
			// In a selectable server list, a row whose text starts with '1' holds the server
			// address after that '1', and the comma-separated menuSourceText has the same
			// position's line status digits.
			if (item.text.charAt(0) == '1') {
				MainCanvas2.serverAddress = item.text.substring(1);
				String[] linesStr = TextUtil2.split(menuSourceText,
						",");
				selectedLinesText = linesStr[selectedIndex+visibleItemCount];
				// A status of exactly "0" logs in straight away with prefix as the login id
				// instead of showing the line menu.
				if(selectedLinesText.length() == 1 && selectedLinesText.charAt(0)=='0') {
					MainCanvas2.lastLoginId = prefix;
					MainCanvas2.loginProgress = 133;
					MainCanvas2.sendLogin();
					MainCanvas2.gameLogic.popups.removeElement(MenuList3.this);
					return;
				}
				int start = item.command.indexOf(".")+1;
				LoginScreen5.serverGroup = item.command.substring(start).trim();
				showLineMenu(null);
				MainCanvas2.gameLogic.popups.removeElement(MenuList3.this);
			} else if(item.text.charAt(0)=='\034'|| item.text.charAt(0)=='\033') {
				MainCanvas2.sendCommand(item.text);
				MainCanvas2.gameLogic.popups.removeElement(MenuList3.this);
			}
		} else {
			String command = prefix + item.text;
			if(command.length()>0) {
				MainCanvas2.sendCommand(command);
			}
			MainCanvas2.gameLogic.popups.removeElement(MenuList3.this);
		}
	}
	
	/**
	 * Without line status it logs in directly; otherwise it queues a menu tagged (g:a) with one
	 * entry per line, sorted by status digit, each running selectLine with the line's original
	 * 1-based number, plus a refresh entry.
	 */
	public static void showLineMenu(String title) {
		if(selectedLinesText==null||selectedLinesText.length()==0) {
			MainCanvas2.sendLogin();
			return;
		}
		if(title==null) title = "选线列表:";
		StringBuffer buffer = new StringBuffer("<menu(g:a)(b)>");
		buffer.append(title);
		int[] lineNo = sortLineLetters();
		for(int i = 0;i<selectedLinesText.length();i++) {
			buffer.append("|[\033selectLine"+lineNo[i]+"]\033"+lineLetters[selectedLinesText.charAt(i)-'0']+lineNo[i]+"线("+lineStatusNames[selectedLinesText.charAt(i)-'0']+")");
		}
		buffer.append("|[\033updateLine]刷新各线状态");
		MainCanvas2.messageQueue.addElement(buffer.toString());
	}
	/**
	 * Selection sort of the status digits that carries each line's original number along and then
	 * stores the sorted digits back in selectedLinesText; e.g. "302" becomes "023" and returns
	 * numbers [2, 3, 1].
	 */
	private static int[] sortLineLetters() {
		// This local array is a copy of the status digits and hides the static lineLetters table.
		char[] lineLetters = selectedLinesText.toCharArray();
		int[] lineNo = new int[selectedLinesText.length()];
		for(int i=0;i<lineNo.length;i++) {
			lineNo[i] = i+1;
		}
		for (int i = 0; i < lineLetters.length; i++) {
			int minIndex = i;
			int minNo = lineNo[i];
			char minVal = lineLetters[i];
			for (int j = i + 1; j < lineLetters.length; j++) {
				if (lineLetters[j] < minVal) {
					minNo = lineNo[j];
					minVal = lineLetters[j];
					minIndex = j;
				}
			}
			if (minIndex != i) {
				char temp = lineLetters[i];
				lineLetters[i] = lineLetters[minIndex];
				lineLetters[minIndex] = temp;
				int nt = lineNo[i];
				lineNo[i] = minNo;
				lineNo[minIndex] = nt;
			}
		}
		selectedLinesText = new String(lineLetters);
		return lineNo;
	}

	/**
	 * Every path returns null: a non-null touch is a release that is tested against arrows, soft
	 * keys, scroll signs and rows in that order, while a null touch with lastPointer still set is
	 * a hold checked for long presses.
	 */
	public final int[] transform(int[] touch) {
		MenuItem4 item;
		int i;
		if (touch != null) {// released
			// The back and next arrows are 30 by 35 pixel boxes just above the list top at its
			// left and right edges, matching where draw places them.
			if (hasArrows
					&& MainCanvas2.pointInRect(touch, listX + 0, scrollY - 35, 30, 35)) {// clicked
																	// left
																	// arrow
				if (backCommand != null) {
					MainCanvas2.sendCommand(backCommand);
					backCommand = null;
					MainCanvas2.gameLogic.popups.removeElement(this);
					MainCanvas2.gameLogic.busy = false;
				}
				return null;
			} else if (hasArrows
					&& MainCanvas2.pointInRect(touch, listX + itemWidth - 30,
							scrollY - 35, 30, 35)) {// clicked right arrow
				if (nextCommand != null) {
					MainCanvas2.sendCommand(nextCommand);
					backCommand = null;
					MainCanvas2.gameLogic.popups.removeElement(this);
					MainCanvas2.gameLogic.busy = false;
				}
				return null;
			} else if (MainCanvas2.isLeftSoftKey(touch)&&menuType!=5) {// clicked
																	// left
																	// softkey
				MainCanvas2.lastPointer = null;
				mapValue(-6);
				return null;
			} else if (MainCanvas2.isRightSoftKey(touch)&&menuType!=5) {// clicked right
																// softkey
				MainCanvas2.lastPointer = null;
				mapValue(-7);
				return null;
			} else if (upArrowY >= 0
					&& MainCanvas2.pointInRect(touch, itemWidth, upArrowY-10, 40, 28)) {
				mapValue(MainCanvas2.instance.getKeyCode(2));
				MainCanvas2.lastPointer = null;
				return null;
			} else if (downArrowY >= 0
					&& MainCanvas2.pointInRect(touch, itemWidth, downArrowY-10, 40, 38)) {
				mapValue(MainCanvas2.instance.getKeyCode(5));
				MainCanvas2.lastPointer = null;
				return null;
			} else if (menuType == 2 && subMenu == null) {
				mapValue(53);
				return null;
			} else if ((menuType==3 || menuType==31)
					&& listStartY >= 0&&subMenu==null) {// press on menu item
				int rowY = 0;
				int front = visibleItemCount;
				int first = Math.max(visibleItemCount, topIndex);
				for (i = first; i < first + rowCount; i++) {
					item = (MenuItem4) items.elementAt(i);
					if (MainCanvas2.pointInRect(touch, 0, listStartY
							+ rowY, MainCanvas2.screenWidth, item.pixelHeight)) {
						if (selectedIndex != i-front) {
							selectedIndex = i-front;
						} else {
							mapValue(-6);
						}
						return null;
					}
					rowY += item.pixelHeight;
				}
			}else if (subMenu!=null) {
				int rowY = 0;
				for (i = 0; i < subMenu.items.size(); i++) {
					item = (MenuItem4) subMenu.items.elementAt(i);
					if (MainCanvas2.pointInRect(touch, 0, subMenu.listStartY + rowY,
							subMenu.itemWidth, item.pixelHeight)) {
						if (subMenu.selectedIndex != i) {
							subMenu.selectedIndex = i;
						} else {
							mapValue(-6);
						}
						return null;
					}
					rowY += item.pixelHeight;
				}
			} 
			if (MainCanvas2.hitKeypad(this)) {
				return null;
			}
			return null;
		} else if (MainCanvas2.lastPointer != null) {// pressed
			// Holding on a row for more than 7 ticks confirms it, and lastPointer is cleared so
			// the release does not act again.
			if ((menuType==3 || menuType==31)
					&& listStartY >= 0&&subMenu==null) {// long press on menu item
				int rowY = 0;
				for (i = visibleItemCount; i < this.items.size(); i++) {
					item = (MenuItem4) items.elementAt(i);
					if (MainCanvas2.pointInRect(MainCanvas2.lastPointer, 0, listStartY
							+ rowY, MainCanvas2.screenWidth, item.pixelHeight)
							&& MainCanvas2.holdTicks > 7) {
						mapValue(-6);
						MainCanvas2.lastPointer = null;
						return null;
					}
					rowY += item.pixelHeight;
				}
			}else if (subMenu!=null) {
				int rowY = 0;
				for (i = 0; i < subMenu.items.size(); i++) {
					item = (MenuItem4) subMenu.items.elementAt(i);
					if (MainCanvas2.pointInRect(MainCanvas2.lastPointer, 0, subMenu.listStartY + rowY,
							subMenu.itemWidth, item.pixelHeight)
							&& MainCanvas2.holdTicks > 7) {
						mapValue(-6);
						MainCanvas2.lastPointer = null;
						return null;
					}
					rowY += item.pixelHeight;
				}
			} 
			return null;
		}
		return touch;
	}

	/**
	 * Paints background, optional focus line above the list, panel, header rows, body rows, title
	 * bar below bottomY, scroll signs, soft keys, an open submenu on top and finally the photo.
	 */
	public final void draw(Graphics g) {
		int wrapWidth = itemWidth, top;
		if (background != null) {
			MainCanvas2.instance.fillTiled(g,background,0,0,MainCanvas2.screenWidth,MainCanvas2.screenHeight);
		}
		if (focusItem != null) {
			focusItem.state = 0;
			// The focus line sits in the lineHeight strip above scrollY, so the list is shifted
			// down by that once, guarded by layoutDone.
			if(!layoutDone){
				scrollY+=lineHeight;
				layoutDone=true;
			}
				g.setClip(0,0,MainCanvas2.screenWidth,MainCanvas2.screenHeight);
				wrapWidth = itemWidth;
				int textStart;
				textStart = listX;
				// Alignment 'c' centres the focus text, e.g. itemWidth 220 and text width 100
				// start it at listX + 60; 'l' and 'r' inset it by 3 pixels, and any other value
				// starts it at listX.
				switch (alignment) {
				case 'c':
					wrapWidth = itemWidth;
					textStart = listX + (itemWidth - focusItem.width) / 2;
					break;
				case 'l':
					wrapWidth = focusItem.width;
					textStart = listX + 3;
					break;
				case 'r':
					wrapWidth = focusItem.width;
					textStart = listX + (itemWidth - focusItem.width) - 3;
					break;
				}
				if(listState!=-1&&listState!=-3)
				MainCanvas2.instance.drawTouchPad(g,listX-15,scrollY-lineHeight-2,itemWidth+30,bottomY-scrollY+lineHeight+4);
				if(hasArrows) {
					MainCanvas2.instance.drawArrow(g,30+(MainCanvas2.tick % 4),scrollY-lineHeight,0);
					MainCanvas2.instance.drawArrow(g,MainCanvas2.screenWidth-(30+(MainCanvas2.tick % 4))-15,scrollY-lineHeight,1);
				}
				if (focusItem.width>itemWidth) {
					focusItem.drawWidth = itemWidth;
					focusItem.draw(g,0xffffff,listX,scrollY-lineHeight,true);
				}else {
					focusItem.drawWidth = wrapWidth;
					focusItem.draw(g,0xffffff,textStart,scrollY-lineHeight,false);
				}
		}
		if(listState==0x64) {
			g.setClip(0,0,MainCanvas2.screenWidth,MainCanvas2.screenHeight);
			g.setColor(0x584d1f);
			g.fillRect(listX-5,scrollY-2,itemWidth+10,bottomY-scrollY+2);
			g.setColor(0xfefa99);
			g.drawRect(listX-5,scrollY-2,itemWidth+10,bottomY-scrollY+2);
		}else if(listState==-3){
			MainCanvas2.instance.fillTiled(g,"tou5",listX,scrollY-2,itemWidth,bottomY-scrollY+2);
		}else if (listState!=-1&&focusItem==null) {
			MainCanvas2.instance.drawTouchPad(g,listX-15,scrollY-2,itemWidth+30,bottomY-scrollY+4);
		}
		
		// Draw menu items
		offset = 0;
		// Reveal mode adds one row per counted frame from row 0 and sets lastIndex to the last row
		// so no down sign is drawn; it ends once every row is shown.
		if (scrolling) {
			if (++frameCounter >= 0) {
				if(shownCount < items.size()) {
					if(offset<=bottomY-scrollY)
				       ++shownCount;
				}else {
					scrolling = false;
				}
				frameCounter = 0;
			}
			int i = 0;
			while(i < shownCount){
				MenuItem4 item = (MenuItem4) items.elementAt(i);
				item.state = 1;
				item.maxWidth = 1000;
				item.drawWidth = itemWidth;
				if (offset + item.pixelHeight > bottomY - scrollY)
					break;
				item.draw(g,0x000000,listX,scrollY
						+ offset,(i==selectedIndex+visibleItemCount&&menuType==3&&item.width>item.drawWidth));
				offset += item.pixelHeight;
				i++;
			}
			lastIndex = items.size()-1;
		} else {
			int i = 0;
			// Held at -1000 while the header rows draw, then set to the first body row's y for
			// transform's hit tests.
			listStartY = -1000;
			while (i < visibleItemCount) {
				MenuItem4 item = (MenuItem4) items.elementAt(i);
				g.setClip(listX, scrollY, itemWidth, bottomY - scrollY);
				item.draw(g,0xffffff,listX,scrollY + offset,(item.width>item.drawWidth));
				offset += item.pixelHeight;
				i++;
			}
			listStartY = scrollY + offset;
			if (i < topIndex)
				i = topIndex;
			top = 0;
			rowCount = 0;
			boolean lastReached = false;
			while (offset <= bottomY - scrollY) {
				if (i == items.size()) {
					lastReached = true;
					break;
				}
				// rowCount is incremented before the fit check, so when a row does not fit the
				// decrement below removes it; reaching the end of items skips that decrement.
				rowCount++;
				MenuItem4 item = (MenuItem4) items.elementAt(i);
				// With needRefresh set, states are kept and at most the first state 2 row, and
				// only if no earlier visible row is in state 1, moves to state 1 per frame; once a
				// frame sees neither, needRefresh is cleared.
				if (!needRefresh)
					item.state = 0;
				if (item.state == 1)
					top = 1;
				if (item.state == 2 && top == 0) {
					item.state = 1;
					top = 1;
				}
				if (scrollY + offset + item.pixelHeight > bottomY)
					break;
				g.setClip(listX, scrollY, itemWidth, bottomY - scrollY);
				if (i == selectedIndex+visibleItemCount&&(menuType==3||menuType==31)) {
					g.setColor(0xa98ece);
					g.fillRect(listX, scrollY + offset, itemWidth, item.pixelHeight);
				}
				item.drawWidth = itemWidth;
				item.draw(g, 0x000000, listX,
						scrollY + offset,(i==selectedIndex+visibleItemCount&&menuType==3&&item.width>item.drawWidth));
				offset += item.pixelHeight;
				lastIndex = i;
				i++;
			}
			if(lastReached==false) {
				rowCount--;
			}
			if (top == 0)
				needRefresh = false;
		}

		// Draw title bar
		if (title != null) {
			MainCanvas2.instance.drawTouchPad(g,listX-15,bottomY+7,itemWidth+30,MainCanvas2.fontHeight+6);
			g.setColor(0xd85f7e);
			g.fillRect(listX,bottomY+10,itemWidth,MainCanvas2.fontHeight);
			g.setColor(0xffffff);
			g.drawString(title,MainCanvas2.screenWidth/2,bottomY+10,Graphics.HCENTER|Graphics.TOP);
			// The sprite is loaded on the first frame and only drawn from the next one.
			if(animationSprite==null) {
				animationSprite = Actor3.spriteFor(203);
			}else {
				animationSprite.draw(g,null,MainCanvas2.screenWidth-33,bottomY+22,1,MainCanvas2.tick);
			}
		}
		// Reset each frame so transform ignores signs that are no longer drawn; the signs bob by
		// the tick modulo 4.
		downArrowY = upArrowY = -1000;
		if (totalHeight > bottomY - scrollY && menuType!=6) {
			top = MainCanvas2.tick % 4;
			if (!scrolling) {
				if(topIndex > visibleItemCount) {
					upArrowY=0+scrollY-top+3;
					MainCanvas2.instance.drawSign(g,itemWidth,upArrowY,2);
				}
				if(lastIndex < items.size()-1) {
					downArrowY = bottomY-(12)+top;
					MainCanvas2.instance.drawSign(g,itemWidth,downArrowY,3);
				}
			}
		}

		if (buttonLabels != null) {
			MainCanvas2.instance.drawSoftKeys(g,buttonLabels[1],buttonLabels[3],titleStyle==2);
		}
		if(subMenu != null)
			subMenu.draw(g);
		if(showHalfPhoto) {
			// Loaded on first use and shared by every menu through the static field.
			if(halfPhoto==null) {
				halfPhoto = MainCanvas2.loadImage("halfPhoto");
			}
			g.setClip(0,0,MainCanvas2.screenWidth,MainCanvas2.screenHeight);
			g.drawImage(halfPhoto,MainCanvas2.screenWidth-10,scrollY-4,Graphics.TOP|Graphics.RIGHT);
		}
	}

	/**
	 * Repeats the assignments of the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ja");
		lineStatusNames = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
		lineLetters = new char[] {'a',':','1','8','<'};
	}

	/**
	 * Drops the static caches; halfPhoto and animationSprite are loaded again by draw when next
	 * needed.
	 */
	public static void staticSuperCleaningRoutine() {
		halfPhoto = null;
		animationSprite = null;
		menuSourceText = null;
		selectedLinesText = null;
	}
	
}
