/*
 * Shows a scrolling list of ChatMessage items inside a frame, with an optional title, footer,
 * scroll arrows, soft-key labels and a nested option submenu. Each draw lays items out from
 * firstVisible until the space between top and bottom is full. It records lastVisible,
 * visibleCount, listTop and the arrow positions, which getValue (key input) and remap (pointer
 * input) read on later calls, so a draw must come before pointer hit tests mean anything. On
 * confirm, commands built from commandPrefix and item text go out through MainCanvas3.sendCommand,
 * and the menu removes itself from gameState.menus. Static helpers replay the command stack and
 * build the server-line menu from lineStatus and lineNames.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Menus are created with a type, filled through addItems, then drawn and fed input each frame;
 * callers set most layout fields directly because they are public.
 */
public final class MenuView implements Renderer3 {
	/**
	 * When set, draw overlays halfPhotoImage, which is loaded on first use and shared by every
	 * instance.
	 */
	public boolean showHalfPhoto;
	public static Image halfPhotoImage;
	/**
	 * Holds ChatMessage elements; the first headerCount entries are headers that stay fixed above
	 * the part that scrolls.
	 */
	public Vector items;
	/**
	 * The first draw that has a title adds titleOffset to top, so the list starts below the title.
	 */
	public int top;
	public int bottom;
	/**
	 * Recomputed on every draw as the pixels used so far; page-down in getValue divides it by
	 * fontHeight to estimate rows per page.
	 */
	public int contentHeight;
	/**
	 * Summed by addItems and never reduced here; scrolling and arrows apply only while it exceeds
	 * bottom - top.
	 */
	public int totalHeight;
	/**
	 * firstVisible and lastVisible index items including headers, while selected counts from the
	 * first non-header, so the selected item sits at selected + headerCount.
	 */
	public int firstVisible;
	public int lastVisible;
	public int selected;
	public int width;
	public int headerCount;
	/**
	 * Elements 1 and 3 are the left and right labels handed to drawSoftKeys; they also enable keys
	 * -6 and -7, which run commandPrefix plus element 0 or 2.
	 */
	public String[] softKeys;
	public String[] options;
	/**
	 * Types 3 and 31 are selectable lists with a highlighted row, 2 closes on any unhandled key, 5
	 * ignores soft-button touches, and 6 never shows scroll arrows.
	 */
	public int menuType;
	public String commandPrefix = "";
	public String footerText;
	/**
	 * Group character handed to navigate when the menu is backed out of; buildItemMenu tags child
	 * menus with the next character.
	 */
	public char backKey;
	public int left;
	public boolean lineSelectMode;
	public boolean fromLogin;
	/**
	 * -1 draws no frame, -3 tiles region "tou5", 100 fills a plain rectangle, and any other value
	 * draws a touch frame.
	 */
	public int frameStyle;
	public byte softKeyState;
	/**
	 * While non-null, key input goes to this submenu instead of the list, and it is drawn on top
	 * of this menu.
	 */
	public MenuView subMenu;
	/**
	 * Grows to the largest visible range moveSelection has seen and never shrinks, so paging jumps
	 * by at least the biggest page shown.
	 */
	public int pageSize;
	public ChatMessage title;
	/**
	 * 'c', 'r' and 'l' centre, right-align or left-align the title; the default 'm' or any other
	 * value keeps the full width at left.
	 */
	public char titleAlign;
	public int titleOffset;
	public boolean titleLaidOut;
	public boolean highlightNew = false;
	public boolean revealing = false;
	/**
	 * Each draw adds one and, once the value is non-negative, reveals another item and resets it
	 * to 0; a negative start delays the first reveal by that many draws.
	 */
	public int revealTimer = 2;
	public int revealCount;
	public static SpriteAnimation animationIcon;
	/**
	 * Region id tiled behind the whole screen; buildItemMenu passes it on without its first three
	 * characters as a "(tou:...)" tag.
	 */
	public String paneRegionId;
	public String prevPageCommand;
	public String nextPageCommand;
	/**
	 * Comma-separated entries, one per item position in line-select mode; the chosen entry becomes
	 * the new lineStatus.
	 */
	public static String lineNames;
	public boolean showPageArrows;
	/**
	 * Value 11 makes digit key 0 choose the tenth item.
	 */
	public int inputType;
	public int visibleCount;
	/**
	 * Both arrow positions are reset to -1000 each draw and set only when the arrow is painted, so
	 * remap tests only arrows that are currently visible.
	 */
	public int upArrowY;
	public int downArrowY;
	/**
	 * Screen y where non-header items begin; remap hit-tests rows only when it is non-negative.
	 */
	public int listTop;
	/**
	 * statusLabels and statusCodes are parallel and indexed by a status digit minus '0', so only
	 * digits 0 to 4 are valid.
	 */
	public static String[] statusLabels;
	public static char[] statusCodes;
	/**
	 * One status digit per server line; sortLineCodes rewrites it in ascending order.
	 */
	public static String lineStatus;

	static {
		MultiME.classLoaded("kv");
		statusLabels = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
		statusCodes = new char[] { 'a', ':', '1', '8', '<' };
	}

	/**
	 * Width is the screen width less 20 pixels; left stays 0 until the caller positions the menu.
	 */
	public MenuView(int i) {
		this.menuType = i;
		this.title = null;
		this.titleAlign = 'm';
		this.titleLaidOut = false;
		this.width = MainCanvas3.screenWidth - 20;
		this.paneRegionId = null;
		this.items = new Vector();
	}

	/**
	 * Paints from back to front: background, title and frame, items, footer, scroll arrows, soft
	 * keys, submenu, then the photo overlay.
	 */
	public final void draw(Graphics g) {
		if (this.paneRegionId != null) {
			MainCanvas3.instance.drawTiledBackground(g, this.paneRegionId, 0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		}
		if (this.title != null) {
			this.title.mark = 0;
			// Runs only once, so repeated draws do not keep pushing the list down.
			if (!this.titleLaidOut) {
				this.top += this.titleOffset;
				this.titleLaidOut = true;
			}
			g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
			int i = this.width;
			int k = this.left;
			switch (this.titleAlign) {
			case 'c':
				i = this.width;
				// Centring example: left 10, width 220, title width 100 gives x = 10 + (220 - 100)
				// / 2 = 70.
				k = this.left + (this.width - this.title.width) / 2;
				break;
			case 'r':
				i = this.title.width;
				k = this.left + this.width - this.title.width - 3;
				break;
			case 'l':
				i = this.title.width;
				k = this.left + 3;
				break;
			}
			// With a title, one frame encloses both the title band and the list; the later frame
			// branch then skips styles other than 100 and -3.
			if ((this.frameStyle != -1) && (this.frameStyle != -3)) {
				MainCanvas3.instance.drawTouchFrame(g, this.left - 15, this.top - this.titleOffset - 2, this.width + 30, this.bottom - this.top + this.titleOffset + 4);
			}
			if (this.showPageArrows) {
				// The page arrows sit 30 pixels in from each edge and wobble by frameCounter % 4
				// pixels.
				MainCanvas3.instance.drawArrow(g, 30 + MainCanvas3.frameCounter % 4, this.top - this.titleOffset, 0);
				MainCanvas3.instance.drawArrow(g, MainCanvas3.screenWidth - (30 + MainCanvas3.frameCounter % 4) - 15, this.top - this.titleOffset, 1);
			}
			// A title wider than the list is drawn from left with maxWidth capped and its last
			// flag set, the same flag given to overflowing selected items.
			if (this.title.width > this.width) {
				this.title.maxWidth = this.width;
				this.title.draw(g, 16777215, this.left, this.top - this.titleOffset, true);
			} else {
				this.title.maxWidth = i;
				this.title.draw(g, 16777215, k, this.top - this.titleOffset, false);
			}
		}
		if (this.frameStyle == 100) {
			g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
			g.setColor(5786911);
			g.fillRect(this.left - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
			g.setColor(16710297);
			g.drawRect(this.left - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
		} else if (this.frameStyle == -3) {
			MainCanvas3.instance.drawTiledBackground(g, "tou5", this.left, this.top - 2, this.width, this.bottom - this.top + 2);
		} else if ((this.frameStyle != -1) && (this.title == null)) {
			MainCanvas3.instance.drawTouchFrame(g, this.left - 15, this.top - 2, this.width + 30, this.bottom - this.top + 4);
		}
		// Reset here so each layout pass measures from the top of the list area.
		this.contentHeight = 0;
		if (this.revealing) {
			// items appear one by one until the list is full
			this.revealTimer += 1;
			if (this.revealTimer >= 0) {
				if (this.revealCount < this.items.size()) {
					if (this.contentHeight <= this.bottom - this.top) {
						this.revealCount += 1;
					}
				} else {
					this.revealing = false;
				}
				this.revealTimer = 0;
			}
			// During a reveal, items are drawn from index 0, headers included, and drawing stops
			// at the first one that would overflow the area.
			for (int i1 = 0; i1 < this.revealCount; i1++) {
				ChatMessage chatmessage;
				(chatmessage = (ChatMessage) this.items.elementAt(i1)).mark = 1;
				chatmessage.layoutWidth = 1000;
				chatmessage.maxWidth = this.width;
				if ((this.contentHeight + chatmessage.height) > (this.bottom - this.top)) {
					break;
				}
				chatmessage.draw(g, 0, this.left, this.top + this.contentHeight, (i1 == this.selected + this.headerCount) && (this.menuType == 3) && (chatmessage.width > this.width));
				this.contentHeight += chatmessage.height;
			}
			// Set to the final index however many fit; the arrows that read it are skipped while
			// revealing.
			this.lastVisible = (this.items.size() - 1);
		} else {
			// Held at -1000 while headers draw, then set to the y where scrolling items start.
			this.listTop = -1000;
			int i3;
			for (i3 = 0; i3 < this.headerCount; i3++) {
				ChatMessage chatmessage = (ChatMessage) this.items.elementAt(i3);
				g.setClip(this.left, this.top, this.width, this.bottom - this.top);
				chatmessage.draw(g, 16777215, this.left, this.top + this.contentHeight, chatmessage.width > chatmessage.maxWidth);
				this.contentHeight += chatmessage.height;
			}
			this.listTop = (this.top + this.contentHeight);
			// After the header loop i3 equals headerCount, so a firstVisible below headerCount
			// still starts at the first non-header item.
			if (i3 < this.firstVisible) {
				i3 = this.firstVisible;
			}
			int i1 = 0;
			this.visibleCount = 0;
			int i2 = 0;
			// This loop exits only through a break, so visibleCount includes one item that did not
			// fit unless the end of the list was reached. For example, a 100-pixel area with
			// 30-pixel items counts 4 and draws 3.
			while (this.contentHeight <= (this.bottom - this.top)) {
				if (i3 == this.items.size()) {
					i2 = 1;
					break;
				}
				this.visibleCount += 1;
				ChatMessage chatmessage = (ChatMessage) this.items.elementAt(i3);
				// Highlighting keeps exactly one marked row: an existing mark 1 stays, otherwise
				// the first mark-2 item is promoted, and if none is found highlightNew is switched
				// off.
				if (!this.highlightNew) {
					chatmessage.mark = 0;
				}
				if (chatmessage.mark == 1) {
					i1 = 1;
				}
				if ((chatmessage.mark == 2) && (i1 == 0)) {
					chatmessage.mark = 1;
					i1 = 1;
				}
				if ((this.top + this.contentHeight + chatmessage.height) > this.bottom) {
					break;
				}
				g.setClip(this.left, this.top, this.width, this.bottom - this.top);
				// Only types 3 and 31 paint a background behind the selected row.
				if ((i3 == (this.selected + this.headerCount)) && ((this.menuType == 3) || (this.menuType == 31))) {
					g.setColor(11112142);
					g.fillRect(this.left, this.top + this.contentHeight, this.width, chatmessage.height);
				}
				chatmessage.maxWidth = this.width;
				chatmessage.draw(g, 0, this.left, this.top + this.contentHeight, (i3 == (this.selected + this.headerCount)) && (this.menuType == 3) && (chatmessage.width > chatmessage.maxWidth));
				this.contentHeight += chatmessage.height;
				this.lastVisible = i3;
				i3++;
			}
			if (i2 == 0) {
				this.visibleCount -= 1;
			}
			if (i1 == 0) {
				this.highlightNew = false;
			}
		}
		// Footer text uses anchor 17 (HCENTER | TOP). Its sprite is loaded on the first draw and
		// painted from the next draw on.
		if (this.footerText != null) {
			MainCanvas3.instance.drawTouchFrame(g, this.left - 15, this.bottom + 7, this.width + 30, MainCanvas3.fontHeight + 6);
			g.setColor(14180222);
			g.fillRect(this.left, this.bottom + 10, this.width, MainCanvas3.fontHeight);
			g.setColor(16777215);
			g.drawString(this.footerText, MainCanvas3.screenWidth / 2, this.bottom + 10, 17);
			if (animationIcon == null) {
				animationIcon = BattleActor.loadSprite(203);
			} else {
				animationIcon.draw(g, null, MainCanvas3.screenWidth - 33, this.bottom + 22, 1, MainCanvas3.frameCounter);
			}
		}
		this.upArrowY = -1000;
		this.downArrowY = -1000;
		// Arrows are drawn at x = width: the up arrow once firstVisible is past the headers, the
		// down arrow while the last item is not shown.
		if ((this.totalHeight > (this.bottom - this.top)) && (this.menuType != 6)) {
			int i1 = MainCanvas3.frameCounter % 4;
			if (!this.revealing) {
				if (this.firstVisible > this.headerCount) {
					this.upArrowY = (this.top + 0 - i1 + 3);
					MainCanvas3.instance.drawSmallSprite(g, this.width, this.upArrowY, 2);
				}
				if (this.lastVisible < this.items.size() - 1) {
					this.downArrowY = (this.bottom - 12 + i1);
					MainCanvas3.instance.drawSmallSprite(g, this.width, this.downArrowY, 3);
				}
			}
		}
		if (this.softKeys != null) {
			MainCanvas3.instance.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], this.softKeyState == 2);
		}
		// Drawn after everything else so the submenu covers this menu.
		if (this.subMenu != null) {
			this.subMenu.draw(g);
		}
		if (this.showHalfPhoto) {
			if (halfPhotoImage == null) {
				halfPhotoImage = MainCanvas3.loadImage("halfPhoto");
			}
			g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
			// Anchor 40 (TOP | RIGHT) pins the photo's top-right corner near the right screen
			// edge.
			g.drawImage(halfPhotoImage, MainCanvas3.screenWidth - 10, this.top - 4, 40);
		}
	}

	/**
	 * Always returns -1000. While new items are highlighted or a reveal runs, the first key only
	 * ends that state and is otherwise consumed.
	 */
	public final int getValue(int key) {
		int action = MainCanvas3.mapKeyCode(key);

		if (this.highlightNew) {
			this.highlightNew = false;
			return -1000;
		}
		if (this.revealing) {
			this.revealing = false;
			return -1000;
		}
		if (this.subMenu != null) {
			// In a submenu, key -7 closes it, key -6 or action 8 confirms, and other actions move
			// the submenu selection.
			if (key == -7) {
				this.subMenu = null;
			} else if ((key != -6) && (action != 8)) {
				moveSelection(this.subMenu, action);
			} else {
				// The command joins prefix, selected item text (type 3 only) and the expanded
				// option text with no separators: prefix P, item T and option O send P+T+O. It
				// then closes the whole menu.
				String pref = this.commandPrefix;
				if (this.menuType == 3) {
					ChatMessage chatmessage = (ChatMessage) this.items.elementAt(this.selected + this.headerCount);
					pref = pref + chatmessage.text;
				}
				ChatMessage chatmessage;
				(chatmessage = (ChatMessage) this.subMenu.items.elementAt(this.subMenu.selected + this.subMenu.headerCount)).text = MenuView.expandPlaceholder(chatmessage.text);
				MainCanvas3.sendCommand(pref + chatmessage.text);
				this.subMenu = null;
				MainCanvas3.gameState.menuActive = false;
				MainCanvas3.gameState.menus.removeElement(this);
			}
		} else if ((this.menuType != 3) && (this.menuType != 31)) {
			if (action == 1) {
				// Types other than 3 and 31 have no selection: actions 1 and 6 scroll one item,
				// and only while the content overflows.
				if ((this.totalHeight > this.bottom - this.top) && (this.firstVisible > 0)) {
					this.firstVisible -= 1;
				}
			} else if (action == 6) {
				if ((this.totalHeight > this.bottom - this.top) && (this.lastVisible < this.items.size() - 1)) {
					this.firstVisible += 1;
				}
			} else if (action == 2) {
				// Paging back sums item heights backwards from firstVisible - 1 until they exceed
				// the area. With a 100-pixel area, 30-pixel items and firstVisible 6, items 5, 4
				// and 3 give 90, item 2 makes 120, so firstVisible becomes 3.
				if (this.firstVisible > 0) {
					// walk back until the previous page is full
					this.lastVisible = this.firstVisible - 1;
					int i9 = 0;
					do {
						if (this.lastVisible < 0) {
							return -1000;
						}
						if ((i9 += ((ChatMessage) this.items.elementAt(this.lastVisible)).height) > this.bottom - this.top) {
							this.firstVisible = (this.lastVisible + 1);
							return -1000;
						}
						this.lastVisible -= 1;
					} while (this.lastVisible >= 0);
					this.firstVisible = 0;
					return -1000;
				}
				// Already at the top: the previous-page command is sent once, then the menu
				// closes.
				if (this.prevPageCommand != null) {
					MainCanvas3.sendCommand(this.prevPageCommand);
					this.prevPageCommand = null;
					MainCanvas3.gameState.menus.removeElement(this);
					MainCanvas3.gameState.menuActive = false;
				}
			} else if (action == 5) {
				if (this.lastVisible < this.items.size() - 1) {
					this.firstVisible = (this.lastVisible + 1);
					// Clamp uses contentHeight / fontHeight as a row estimate: with 20 items,
					// contentHeight 96 and fontHeight 16 it gives 6 rows, so firstVisible above 14
					// becomes 15.
					if (this.firstVisible > (this.items.size() - this.contentHeight / MainCanvas3.fontHeight)) {
						this.firstVisible = (this.items.size() - this.contentHeight / MainCanvas3.fontHeight + 1);
					}
				} else if (this.nextPageCommand != null) {
					MainCanvas3.sendCommand(this.nextPageCommand);
					this.prevPageCommand = null;
					MainCanvas3.gameState.menus.removeElement(this);
					MainCanvas3.gameState.menuActive = false;
				}
			} else if ((this.softKeys == null) && (this.menuType == 2)) {
				if (this.backKey > '\0') {
					MenuView.navigate(this, this.backKey);
				}
				MainCanvas3.gameState.menus.removeElement(this);
				MainCanvas3.gameState.menuActive = false;
			} else if (this.softKeys != null) {
				if ((this.softKeys[1] != null) && (key == -6)) {
					if (this.options != null) {
						// Opens the option list as a submenu instead of running the left soft-key
						// command.
						this.subMenu = MainCanvas3.gameState.showMessage(buildOptionsString(), false);
					} else {
						runCommand(this.commandPrefix + this.softKeys[0]);
					}
				} else if ((this.softKeys[3] != null) && (key == -7)) {
					runCommand(this.commandPrefix + this.softKeys[2]);
				}
			}
		} else if (key == -7) {
			// Back navigation is skipped for menus opened from login, and in line-select mode
			// unless backKey is past 'a'; the menu closes either way.
			if (!this.fromLogin && (!this.lineSelectMode || this.lineSelectMode && (this.backKey > 'a'))) {
				MenuView.navigate(this, this.backKey);
				MainCanvas3.gameState.menus.removeElement(this);
			} else {
				MainCanvas3.gameState.menus.removeElement(this);
			}
		} else if ((key >= 48) && (key <= 57)) {
			int i2;
			if ((this.inputType == 11) && (key == 48)) {
				i2 = 9;
			} else {
				i2 = key - 49;
			}
			selectItem(i2);
		} else if ((key != -6) && (action != 8)) {
			moveSelection(this, action);
		} else {
			// Confirming a menu opened from login resets LoginScreen6.mode and starts messageTimer
			// at 60 before selecting.
			if (this.fromLogin) {
				LoginScreen6.mode = 0;
				MainCanvas3.messageTimer = 60;
			}
			selectItem(this.selected);
		}

		return -1000;
	}

	/**
	 * With a pointer, hit tests run in priority order: page arrows in 35-pixel strips above the
	 * list, soft buttons, scroll arrows, then item rows. With none given, a held
	 * MainCanvas3.activePointer is checked for a long press. Every path returns null.
	 */
	public final int[] remap(int[] activePointer) {
		if (activePointer != null) {
			if ((this.showPageArrows) && (MainCanvas3.isInRect(activePointer, this.left, this.top - 35, 30, 35))) {
				if (this.prevPageCommand != null) {
					MainCanvas3.sendCommand(this.prevPageCommand);
					this.prevPageCommand = null;
					MainCanvas3.gameState.menus.removeElement(this);
					MainCanvas3.gameState.menuActive = false;
				}
				return null;
			}
			if ((this.showPageArrows) && (MainCanvas3.isInRect(activePointer, (this.left + this.width) - 30, this.top - 35, 30, 35))) {
				if (this.nextPageCommand != null) {
					MainCanvas3.sendCommand(this.nextPageCommand);
					this.prevPageCommand = null;
					MainCanvas3.gameState.menus.removeElement(this);
					MainCanvas3.gameState.menuActive = false;
				}
				return null;
			}
			if (MainCanvas3.isInLeftButton(activePointer) && (this.menuType != 5)) {
				MainCanvas3.activePointer = null;
				getValue(-6);
				return null;
			}
			if (MainCanvas3.isInRightButton(activePointer) && (this.menuType != 5)) {
				MainCanvas3.activePointer = null;
				getValue(-7);
				return null;
			}
			if ((this.upArrowY >= 0) && (MainCanvas3.isInRect(activePointer, this.width, this.upArrowY - 10, 40, 28))) {
				getValue(MainCanvas3.instance.getKeyCode(2));
				MainCanvas3.activePointer = null;
				return null;
			}
			if ((this.downArrowY >= 0) && (MainCanvas3.isInRect(activePointer, this.width, this.downArrowY - 10, 40, 38))) {
				getValue(MainCanvas3.instance.getKeyCode(5));
				MainCanvas3.activePointer = null;
				return null;
			}
			// In type 2 menus any other touch is forwarded to getValue as key code 53.
			if ((this.menuType == 2) && (this.subMenu == null)) {
				getValue(53);
				return null;
			}
			// Rows are full screen width and stacked from listTop for visibleCount items, starting
			// at max(firstVisible, headerCount). A first tap selects the row and a second tap on
			// it confirms.
			if ((((this.menuType == 3) || (this.menuType == 31)) && (this.listTop >= 0)) && (this.subMenu == null)) {
				int i5 = 0;
				int i9 = this.headerCount;
				int first = (this.firstVisible > this.headerCount) ? this.firstVisible : this.headerCount;
				for (int i3 = first; i3 < (first + this.visibleCount); i3++) {
					ChatMessage chatmessage = (ChatMessage) this.items.elementAt(i3);
					if (MainCanvas3.isInRect(activePointer, 0, this.listTop + i5, MainCanvas3.screenWidth, chatmessage.height)) {
						if (this.selected != (i3 - i9)) {
							this.selected = (i3 - i9);
							return null;
						}
						getValue(-6);
						return null;
					}
					i5 += chatmessage.height;
				}
			} else if (this.subMenu != null) {
				int i5 = 0;
				for (int i3 = 0; i3 < this.subMenu.items.size(); i3++) {
					ChatMessage chatmessage = (ChatMessage) this.subMenu.items.elementAt(i3);
					if (MainCanvas3.isInRect(activePointer, 0, this.subMenu.listTop + i5, this.subMenu.width, chatmessage.height)) {
						if (this.subMenu.selected != i3) {
							this.subMenu.selected = i3;
						} else {
							getValue(-6);
						}
						return null;
					}
					i5 += chatmessage.height;
				}
			}

			// Touches outside every region go to the pad handler.
			if (MainCanvas3.handlePadTouch(this)) {
				return null;
			}
			return null;
		}
		if (MainCanvas3.activePointer != null) {
			// a long press on an item confirms it
			if ((((this.menuType == 3) || (this.menuType == 31)) && (this.listTop >= 0)) && (this.subMenu == null)) {
				int i3 = 0;
				// Long-press rows are stacked from the first non-header item rather than from
				// firstVisible, and holdTicks above 7 confirms like key -6.
				for (int i11 = this.headerCount; i11 < this.items.size(); i11++) {
					ChatMessage chatmessage = (ChatMessage) this.items.elementAt(i11);
					if (MainCanvas3.isInRect(MainCanvas3.activePointer, 0, this.listTop + i3, MainCanvas3.screenWidth, chatmessage.height) && (MainCanvas3.holdTicks > 7)) {
						getValue(-6);
						MainCanvas3.activePointer = null;
						return null;
					}
					i3 += chatmessage.height;
				}
			} else if (this.subMenu != null) {
				int i3 = 0;
				for (int i14 = 0; i14 < this.subMenu.items.size(); i14++) {
					ChatMessage chatmessage = (ChatMessage) this.subMenu.items.elementAt(i14);
					if (MainCanvas3.isInRect(MainCanvas3.activePointer, 0, this.subMenu.listTop + i3, this.subMenu.width, chatmessage.height) && (MainCanvas3.holdTicks > 7)) {
						getValue(-6);
						MainCanvas3.activePointer = null;
						return null;
					}
					i3 += chatmessage.height;
				}
			}
			return null;
		}
		return activePointer;
	}

	/**
	 * Acts on the given menu, this one or its submenu, but page commands use this menu's
	 * prevPageCommand and nextPageCommand. Up and down wrap: with 5 items and 1 header, up from 0
	 * goes to 3.
	 */
	private void moveSelection(MenuView menuview, int key) {
		int i1 = menuview.lastVisible - menuview.firstVisible + 1;
		if (menuview.pageSize < i1) {
			menuview.pageSize = i1;
		}
		if (key == 1) {
			if (menuview.selected > 0) {
				menuview.selected -= 1;
			} else {
				menuview.selected = (menuview.items.size() - menuview.headerCount - 1);
			}
		} else if (key == 6) {
			if (menuview.selected < menuview.items.size() - menuview.headerCount - 1) {
				menuview.selected += 1;
			} else {
				menuview.selected = 0;
			}
		} else if (key == 2) {
			// Paging up moves the range and the selection by pageSize, clamping firstVisible to
			// headerCount and selected to 0.
			if (menuview.firstVisible > menuview.headerCount) {
				menuview.firstVisible -= menuview.pageSize;
				menuview.lastVisible -= menuview.pageSize;
				menuview.selected -= menuview.pageSize;
				if (menuview.firstVisible < menuview.headerCount) {
					menuview.firstVisible = menuview.headerCount;
				}
				if (menuview.selected < 0) {
					menuview.selected = 0;
				}
			} else if (this.prevPageCommand != null) {
				MainCanvas3.sendCommand(this.prevPageCommand);
				this.prevPageCommand = null;
				MainCanvas3.gameState.menus.removeElement(this);
			}
		} else if (key == 5) {
			// Paging down shifts by pageSize, then clamps. With 10 items, no headers, pageSize 4
			// and selected 6, selected becomes 10 and is pulled back to 9.
			if (menuview.lastVisible < menuview.items.size() - 1) {
				menuview.firstVisible += menuview.pageSize;
				menuview.lastVisible += menuview.pageSize;
				menuview.selected += menuview.pageSize;
				int i2;
				if ((i2 = menuview.items.size() - 1 - menuview.firstVisible) < 0) {
					menuview.firstVisible += i2;
				}
				int i3;
				if ((i3 = menuview.items.size() - 1 - menuview.headerCount - menuview.selected) < 0) {
					menuview.selected += i3;
				}
			} else if (this.nextPageCommand != null) {
				MainCanvas3.sendCommand(this.nextPageCommand);
				this.prevPageCommand = null;
				MainCanvas3.gameState.menus.removeElement(this);
			}
		}
		// keep the selected item inside the visible range
		while (menuview.firstVisible > menuview.selected + menuview.headerCount) {
			menuview.firstVisible -= 1;
		}
		for (int i2 = 0; menuview.lastVisible + i2 < menuview.selected + menuview.headerCount; i2++) {
			menuview.firstVisible += 1;
		}
	}

	/**
	 * Out-of-range ranks are ignored. The item text is expanded in place, so the expansion stays
	 * on the item.
	 */
	private void selectItem(int rank) {
		if (rank < 0 || rank + this.headerCount >= this.items.size()) {
			return;
		}
		this.selected = rank;
		ChatMessage chatmessage;
		(chatmessage = (ChatMessage) this.items.elementAt(this.selected + this.headerCount)).text = MenuView.expandPlaceholder(chatmessage.text);
		int i1;
		// A '\30' after the first character of menuCode means the item opens a further menu
		// instead of sending a command.
		if ((i1 = chatmessage.menuCode.indexOf('\30')) > 0) {
			if (this.options == null) {
				// Without options, buildItemMenu queues the child menu text and this menu closes.
				buildItemMenu(chatmessage, i1);
				MainCanvas3.gameState.menus.removeElement(this);
				return;
			}
			// A 'z' after the marker lists every option. Otherwise each later character picks one,
			// '0'-'9' as 0 to 9 and 'a' onward from 10, so "02b" lists options 0, 2 and 11.
			StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
			if (chatmessage.menuCode.charAt(i1 + 1) == 'z') {
				for (int k1 = 0; k1 < this.options.length; k1++) {
					sb.append('|');
					sb.append(this.options[k1]);
				}
			} else {
				// each following character picks an option: '0'-'9' then 'a'...
				for (int k1 = i1 + 1; k1 < chatmessage.menuCode.length(); k1++) {
					int i17;
					if ((i17 = chatmessage.menuCode.charAt(k1)) >= 97) {
						i17 = i17 - 97;
						i17 += 10;
					} else {
						i17 = i17 - 48;
					}
					if ((i17 < 0) || (i17 >= 36)) {
						continue;
					}
					sb.append('|');
					sb.append(this.options[i17]);
				}
			}
			this.subMenu = MainCanvas3.gameState.showMessage(sb.toString(), false);
			return;
		}
		if (this.lineSelectMode) {
			// Text starting with '1' carries connection info after that character. A status entry
			// of exactly "0" logs in straight away with commandPrefix as the user id; otherwise
			// the server name is taken from menuCode after its first '.' and the line menu is
			// shown.
			if (chatmessage.text.charAt(0) == '1') {
				MainCanvas3.connectionInfo = chatmessage.text.substring(1);
				MenuView.lineStatus = Tokenizer3.split(MenuView.lineNames, ",")[this.selected + this.headerCount];
				if ((MenuView.lineStatus.length() == 1) && (MenuView.lineStatus.charAt(0) == '0')) {
					MainCanvas3.lastUserId = this.commandPrefix;
					MainCanvas3.loginProgress = 133;
					MainCanvas3.sendLogin();
					MainCanvas3.gameState.menus.removeElement(this);
					return;
				}
				LoginScreen6.serverName = chatmessage.menuCode.substring(chatmessage.menuCode.indexOf(".") + 1).trim();
				MenuView.showLineMenu(null);
				MainCanvas3.gameState.menus.removeElement(this);
				return;
			}
			// In line-select mode, only texts starting with '\34' or '\33' are sent; any other
			// text leaves the menu open.
			if ((chatmessage.text.charAt(0) == '\34') || (chatmessage.text.charAt(0) == '\33')) {
				MainCanvas3.sendCommand(chatmessage.text);
				MainCanvas3.gameState.menus.removeElement(this);
				return;
			}
		} else {
			// The command is sent only when it is non-empty, but the menu closes in both cases.
			String menuCode = this.commandPrefix + chatmessage.text;
			if (menuCode.length() > 0) {
				MainCanvas3.sendCommand(menuCode);
			}
			MainCanvas3.gameState.menus.removeElement(this);
		}
	}

	/**
	 * Builds the option list text: options {"A", "B"} give "<menu(s)(nonum)>|A|B".
	 */
	private String buildOptionsString() {
		StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
		for (int k1 = 0; k1 < this.options.length; k1++) {
			sb.append('|');
			sb.append(this.options[k1]);
		}
		return sb.toString();
	}

	/**
	 * A command that is exactly "\33" replays the command stack instead of being sent. Types 2 and
	 * 4 also clear menuActive, and every call closes this menu.
	 */
	private void runCommand(String command) {
		if (command.equals("\33")) {
			MenuView.navigate(this, this.backKey);
		} else {
			command = MenuView.expandPlaceholder(command);
			if (command.length() > 0) {
				MainCanvas3.sendCommand(command);
			}
		}
		if ((this.menuType == 2) || (this.menuType == 4)) {
			MainCanvas3.gameState.menuActive = false;
		}
		MainCanvas3.gameState.menus.removeElement(this);
	}

	/**
	 * Everything from the first "mps" onward is replaced by the cacheMap keys, each followed by a
	 * comma, in the order the enumeration yields. "get mps" with keys k1 and k2 gives "get k1,k2,"
	 * or "get k2,k1,".
	 */
	private static String expandPlaceholder(String s) {
		int pos;
		if ((pos = s.indexOf("mps")) > -1) {
			StringBuffer sb = new StringBuffer(s.substring(0, pos));
			Enumeration enumeration = MainCanvas3.cacheMap.keys();
			while (enumeration.hasMoreElements()) {
				sb.append((String) enumeration.nextElement());
				sb.append(",");
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Pops stacked menu texts whose "(g:x)" group is key or later, and stops at the first text
	 * with a lower group or no group tag. That text is queued for display again and pushed back.
	 * With groups a then c stacked and key 'b', c is dropped and a is shown again.
	 */
	public static void navigate(MenuView menu, char key) {
		String s = null;
		int i;
		// drop stacked menus whose group is not below the given key
		while (!MainCanvas3.commandStack.empty() && (i = (s = (String) MainCanvas3.commandStack.pop()).indexOf("(g:")) >= 0 && s.charAt(i + 3) >= key) {
			s = null;
		}
		if (s != null) {
			MainCanvas3.messageQueue.addElement(s);
			MainCanvas3.commandStack.push(s);
			// For keys 'c', 'e', 'g' and so on up to 'w', the restored menu is also refreshed by
			// sending prefix + "?", except in line-select mode.
			if ((key > 'a') && (key < 'y') && (((key - 97) % 2) == 0)) {
				if (menu == null) {
					MainCanvas3.sendCommand("?");
					return;
				}
				if (!menu.lineSelectMode) {
					MainCanvas3.sendCommand(menu.commandPrefix + "?");
					return;
				}
			}
		} else {
			// Nothing left on the stack: a refresh is requested and input is unlocked.
			if (menu != null) {
				MainCanvas3.sendCommand(menu.commandPrefix + "?");
			} else {
				MainCanvas3.sendCommand("?");
			}
			MainCanvas3.inputLocked = false;
		}
	}

	/**
	 * i is the index of the marker in menuCode. A following 's' queues "<r>select" + the text up
	 * to the next '|' + "," + prefix + item text; otherwise a child menu string is built.
	 */
	private void buildItemMenu(ChatMessage chatmessage, int i) {
		int i5;
		int i6;
		int i7;
		int i8;
		String s;
		if (chatmessage.menuCode.charAt(i + 1) == 's') {
			if ((i6 = chatmessage.menuCode.indexOf("|", i + 2)) == -1) {
				s = chatmessage.menuCode.substring(i + 2).trim();
			} else {
				s = chatmessage.menuCode.substring(i + 2, i6);
			}
			s = "<r>select" + s + ",";
			if (this.commandPrefix != null) {
				s = s + this.commandPrefix;
			}
			s = s + chatmessage.text;
			MainCanvas3.messageQueue.addElement(s);
			return;
		}
		StringBuffer sb = new StringBuffer("<menu");
		// Child menus take the next group after backKey, so backKey 'b' writes "(g:c)". The title
		// is the menuCode text between the first '.' and the marker.
		if (this.backKey >= 97) {
			sb.append("(g:");
			sb.append((char) (this.backKey + 1));
			sb.append(")");
		}
		if (this.paneRegionId != null) {
			sb.append("(tou:");
			sb.append(this.paneRegionId.substring(3));
			sb.append(")");
		}
		sb.append(">");
		sb.append(chatmessage.menuCode.substring(chatmessage.menuCode.indexOf(".") + 1, i));
		if ((i5 = chatmessage.menuCode.indexOf(";", i + 1)) < 0) {
			i5 = chatmessage.menuCode.length();
		}
		String s1 = chatmessage.menuCode.substring(i + 1);
		String s2;
		// Segments after the marker are split on ';'. One starting with 'a' to 'r' adds an entry
		// per character, labelled from sessionStore or else from tagList. Any other segment has
		// the form "?cmd]label" and adds one entry whose command is prefix + text + " " + cmd.
		String[] s4 = Tokenizer3.split(s1, ";");
		for (i8 = 0; i8 < s4.length; i8++) {
			if (s4[i8].length() > 0) {
				char c = s4[i8].charAt(0);
				s2 = s4[i8];
				s2 = s2.trim();
				if ((c >= 'a') && (c < 's')) {
					for (i7 = 0; i7 < s2.length(); i7++) {
						char c1 = s2.charAt(i7);
						if (((s = (String) MainCanvas3.sessionStore.get("" + c1, MainCanvas3.frameCounter)) == null) || (s.equals(""))) {
							s = MainCanvas3.tagList[c1 - 97];
						}
						sb.append("|[");
						if (this.commandPrefix != null) {
							sb.append(this.commandPrefix);
						}
						sb.append(chatmessage.text);
						sb.append(" ");
						sb.append(c1);
						sb.append("]");
						sb.append(s);
					}
				} else {
					i6 = s2.indexOf("]");
					sb.append("|[");
					if (this.commandPrefix != null) {
						sb.append(this.commandPrefix);
					}
					sb.append(chatmessage.text);
					sb.append(" ");
					sb.append(s2.substring(1, i6));
					sb.append("]");
					sb.append(s2.substring(i6 + 1));
				}
			}
		}
		MainCanvas3.messageQueue.addElement(sb.toString());
	}

	/**
	 * Returns 0 without reading the vector.
	 */
	public final byte encode(Vector vector) {
		return 0;
	}

	/**
	 * Splits s into as many ChatMessage items as layout produces, each call returning the next
	 * position, and carries ChatMessage.lastChar into the next item. Heights are added to
	 * totalHeight and also returned; an empty string adds nothing and returns 0.
	 */
	public final int addItems(String s, char c, int i) {
		int resultHeight = 0;
		int pos = 0;
		char lastItemChar = c;
		while (pos < s.length()) {
			ChatMessage chatmessage;
			pos = (chatmessage = new ChatMessage()).layout(s, pos, i, c,
					lastItemChar);
			c = ChatMessage.lastChar;
			resultHeight += chatmessage.height;
			this.totalHeight += chatmessage.height;
			if (this.highlightNew) {
				chatmessage.mark = 2;
			}
			this.items.addElement(chatmessage);
		}
		return resultHeight;
	}

	/**
	 * Without status data it logs in directly. Otherwise it queues a group-'a' menu with one entry
	 * per line, ordered by status digit, plus a refresh entry.
	 */
	public static void showLineMenu(String s) {
		if ((MenuView.lineStatus == null) || (MenuView.lineStatus.length() == 0)) {
			MainCanvas3.sendLogin();
		} else {
			if (s == null) {
				s = "选线列表:";
			}
			StringBuffer sb;
			(sb = new StringBuffer("<menu(g:a)(b)>")).append(s);
			// Must run before the loop: it rewrites lineStatus in sorted order, so charAt(n) lines
			// up with resultArray[n].
			int[] resultArray = MenuView.sortLineCodes();
			for (int resultIntVal = 0; resultIntVal < MenuView.lineStatus
					.length(); resultIntVal++) {
				sb.append("|[\33selectLine" + resultArray[resultIntVal]
						+ "]\33"
						+ MenuView.statusCodes[MenuView.lineStatus
								.charAt(resultIntVal) - 48]
						+ resultArray[resultIntVal] + "线("
						+ MenuView.statusLabels[MenuView.lineStatus
								.charAt(resultIntVal) - 48] + ")");
			}
			sb.append("|[\33updateLine]刷新各线状态");
			MainCanvas3.messageQueue.addElement(sb.toString());
		}
	}

	// sorts the line status characters and returns the matching line numbers
	private static int[] sortLineCodes() {
		char[] chars = MenuView.lineStatus.toCharArray();
		int[] result = new int[MenuView.lineStatus.length()];
		for (int resultIntVal = 0; resultIntVal < result.length; resultIntVal++) {
			result[resultIntVal] = resultIntVal + 1;
		}
		int minLine = 1;
		for (int resultIntVal = 0; resultIntVal < chars.length; resultIntVal++) {
			int minIndex = resultIntVal;
			char minValue = chars[resultIntVal];
			for (int a1 = resultIntVal + 1; a1 < chars.length; a1++) {
				if (chars[a1] < minValue) {
					minIndex = a1;
					minLine = result[a1];
					minValue = chars[a1];
				}
			}
			if (minIndex != resultIntVal) {
				char swapChar = chars[resultIntVal];
				chars[resultIntVal] = chars[minIndex];
				chars[minIndex] = swapChar;
				int swapLine = result[resultIntVal];
				result[resultIntVal] = minLine;
				result[minIndex] = swapLine;
			}
		}
		MenuView.lineStatus = new String(chars);
		return result;
	}

	/**
	 * Repeats the static initializer so the status tables can be rebuilt.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("kv");
		statusLabels = new String[] { "列表服务器", "繁忙", "爆满", "良好", "维护中" };
		statusCodes = new char[] { 'a', ':', '1', '8', '<' };
	}

	/**
	 * Drops the cached image, the sprite and the line data; draw reloads the image and the sprite
	 * on their next use.
	 */
	public static void staticSuperCleaningRoutine() {
		MenuView.halfPhotoImage = null;
		MenuView.animationIcon = null;
		MenuView.lineNames = null;
		MenuView.lineStatus = null;
	}
}
