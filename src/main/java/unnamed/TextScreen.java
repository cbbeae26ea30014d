/*
 * Turns a markup string into word-wrapped rows of text runs and numbered input fields, draws them
 * with scrolling and a field cursor, and edits a field through a platform TextBox. parseContent
 * must run first: it reads options before the first '>', then splits the rest at [...] spans,
 * sending text through wrapText and both kinds of item through addItem, which share lines and
 * currentLine until the rows are frozen into blocks. lookup turns keys into cursor moves, submit,
 * cancel or opening a TextBox, and commandAction writes the TextBox result back. While emojiMode
 * is set, a symbol grid replaces the normal drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class TextScreen implements ItemRenderer, CommandListener {

	static {
		MultiME.classLoaded("gb");
	}
	/**
	 * Parsed soft-key labels; draw shows entries 1 and 3, and parseContent fills in a default pair
	 * when no (c: option is given.
	 */
	private String[] commands;
	//
	private TextLine2[] blocks; // composite of TextLines

	private FakeDisplay display;

	// support the player's input
	private InputField4 activeField;
	private int activeIndex;
	/**
	 * Number of fields parsed; each field takes the running count as its id, so ids run
	 * 1..fieldCount and cursor stays in that range.
	 */
	private int fieldCount;
	private TextBox inputBox;
	/**
	 * Text from the (x: option, put in front of both the submit and the cancel strings.
	 */
	private String extraText;
	/**
	 * Vertical offset added to every row's y; keys and adjustScroll change it in steps of 16.
	 */
	private int scrollY;
	private boolean needsScroll;
	/**
	 * Set by draw to scrollY plus the total row height, which is the on-screen bottom of the
	 * content.
	 */
	private int contentHeight;
	/**
	 * Carried from one MenuItem2.layout call to the next, so wrapping continues across text
	 * pieces.
	 */
	private char lastChar;
	private boolean showLines;
	// used in the wrapping process
	private Vector lines;
	private TextLine2 currentLine;
	/**
	 * Id of the selected field, starting at 1.
	 */
	private int cursor = 1;

	private boolean emojiMode;
	/**
	 * Either 0 or 1, flipped by left/right keys; it chooses which nine names and icons the grid
	 * shows.
	 */
	private int emojiPage;
	private static String hintText = "按数字键选择";
	private static String pageHint = "左右键翻页";

	public TextScreen(FakeDisplay display) {
		this.display = display;
		lastChar = '9';
		lines = new Vector();
	}

	public final void parseContent(String s) {
		int i = s.indexOf('>');
		// Options lie between offset 5 and the first '>': each step tests for (x:, (c: or (line,
		// then jumps just past the next ')'. With "(x:ab)" at offset 5, extraText becomes "ab" and
		// the next test starts at offset 11.
		for (int lastIndex = 5; lastIndex >= 0 && lastIndex < i; lastIndex = s.indexOf(')',
				lastIndex) + 1) {
			if (s.startsWith("(x:", lastIndex)) {
				extraText = s.substring(lastIndex + 3, s.indexOf(')', lastIndex));
			} else if (s.startsWith("(c:", lastIndex)) {
				commands = ButtonLabels.parse(s.substring(lastIndex + 3, s.indexOf(')', lastIndex)));
			} else if (s.startsWith("(line", lastIndex)) {
				showLines = true;
			}
		}

		if (commands == null) {
			commands = ButtonLabels.parse("[]{ok}确定|[]{del}返回");
		}

		int pos = i + 1;
		while (true) {
			int start = s.indexOf('[', pos);
			int end = s.indexOf(']', start + 1);
			// Stops when there is no '[' or no ']' after it; whatever follows is wrapped as plain
			// text after the loop.
			if (start < 0 || end <= start) {
				break;
			}
			if (start > 0) {
				wrapText(s.substring(pos, start));
				if (s.charAt(start - 1) == 26 && currentLine != null) { // line break marker
					lines.addElement(currentLine);
					currentLine = null;
				}
			}

			InputField4 field = new InputField4();
			fieldCount++;
			field.parse(s, start, end, fieldCount);
			addItem(field);
			// end++ skips the marker so it is not wrapped as text in the next piece.
			if (end < s.length() - 3 && s.charAt(end + 1) == 26 && currentLine != null) { // line
				// break marker
				lines.addElement(currentLine);
				currentLine = null;
				end++;
			}
			pos = end + 1;
		}

		wrapText(s.substring(pos));
		if (currentLine != null) {
			lines.addElement(currentLine);
			currentLine = null;
		}
		// Rows are frozen into an array, and the working vector is released.
		blocks = new TextLine2[lines.size()];
		lines.copyInto(blocks);
		lines = null;
		currentLine = null;
	}

	/**
	 * Each step either closes a nearly full row or lays out one piece in the width that is left.
	 * With screenWidth 176 and chineseWidth 12, a row 171 wide leaves 5 < 6, so it is closed and
	 * the next step starts at full width; a row 170 wide leaves 6, and the piece is laid out in 6.
	 */
	private void wrapText(String s) {
		for (int lastIndex = 0; lastIndex < s.length();) {
			MenuItem2 wrapper = new MenuItem2();
			int freeW = currentLine == null ? 0 : currentLine.width;
			if (GameCanvas2.screenWidth - freeW < GameCanvas2.chineseWidth / 2
					&& currentLine != null) {
				lines.addElement(currentLine);
				currentLine = null;
			} else {
				lastIndex = wrapper.layout(s, lastIndex, GameCanvas2.screenWidth - freeW, lastChar,
						lastChar);
				lastChar = MenuItem2.lastChar;
				addItem(wrapper);
				// A piece that ends just after a marker character closes the row; addItem has just
				// made sure currentLine is set.
				if (lastIndex < s.length() - 1 && lastIndex > 0
						&& s.charAt(lastIndex - 1) == 26) {
					lines.addElement(currentLine);
					currentLine = null;
				}
			}
		}
	}

	/**
	 * An item that does not fit closes the row and recurses once; the second call always takes the
	 * new-row branch, so an item wider than the screen still gets a row of its own.
	 */
	private void addItem(Object item) {
		if (currentLine == null) {
			currentLine = new TextLine2();
			if (item instanceof InputField4) {
				currentLine.add((InputField4) item);
			} else {
				currentLine.add((MenuItem2) item);
			}
		} else {
			if (item instanceof InputField4) {
				InputField4 field = (InputField4) item;
				if (currentLine.width + field.width > GameCanvas2.screenWidth) {
					lines.addElement(currentLine);
					currentLine = null;
					addItem(item);
				} else {
					currentLine.add(field);
				}
			} else {
				MenuItem2 item2 = (MenuItem2) item;
				if (currentLine.width + item2.width <= GameCanvas2.screenWidth) {
					currentLine.add(item2);
				} else {
					lines.addElement(currentLine);
					currentLine = null;
					addItem(item);
				}
			}
		}
	}

	public final void draw(Graphics g) {
		GameCanvas2.instance.drawButtonFrame(g, 0, 0, GameCanvas2.screenWidth,
				GameCanvas2.screenHeight);
		if (emojiMode) {
			int cellHeight, pos;
			// The 100-pixel box, less its header and footer bands, is split into three rows; with
			// fontHeight 16 that gives (100-32)/3 = 22.
			cellHeight = (100 - 2 * GameCanvas2.fontHeight) / 3;
			int x0 = (GameCanvas2.screenWidth - 100) / 2;
			int y0 = (GameCanvas2.screenHeight - 100) / 2;
			g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			g.setColor(0xffffff);
			g.fillRect(x0, y0, 100, 100);
			g.setColor(0);
			g.drawRect(x0, y0, 99, 99);
			g.fillRect(x0 + 2, y0 + 2, 100 - 4, GameCanvas2.fontHeight);
			g.setColor(0xffffff);
			g.drawString(hintText, GameCanvas2.screenWidth / 2, y0 + 2,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(0);
			g.fillRect(x0 + 2, y0 + 100 - GameCanvas2.fontHeight, 100 - 4,
					GameCanvas2.fontHeight);
			g.setColor(0xffffff);
			g.drawString(pageHint, GameCanvas2.screenWidth / 2 - 6, y0 + 100
					- GameCanvas2.fontHeight, Graphics.TOP | Graphics.HCENTER);
			int x1, y1;
			y1 = y0 + 4 + GameCanvas2.fontHeight;
			g.setColor(0);
			for (int row = 0; row < 3; ++row) {
				x1 = x0 + 2;
				for (int i = 0; i < 3; ++i) {
					pos = row * 3 + i + 1;
					// Each cell is 33 wide: the key digit, then the icon 10 pixels to the right,
					// with 23 more before the next cell.
					g.setClip(x1, y1, 33, cellHeight);
					g.drawString(String.valueOf(pos), x1, y1, Graphics.TOP | Graphics.LEFT);
					x1 += 10;
					// Page 0 draws icons 18..26 and page 1 draws icons 27..35.
					GameCanvas2.instance.drawIcon(g, x1, y1, (2 + emojiPage) * 9 + row * 3 + i);

					x1 += 23;
				}
				y1 += cellHeight;
			}
			GameCanvas2.instance.drawStatusIcon(g, x0 + 2, y0 + 100 - 11, 0);
			GameCanvas2.instance.drawStatusIcon(g, x0 + 87, y0 + 100 - 11, 1);
			return;
		}

		// draw the text lines
		if (blocks != null) {
			// All heights are summed even for rows that are not drawn, so contentHeight always
			// reaches the true bottom.
			int drawY = scrollY;
			for (int i = 0; i < blocks.length; i++) {
				if (drawY + blocks[i].height > 0 && drawY < GameCanvas2.screenHeight - 22) {
					blocks[i].draw(g, 0, drawY, cursor, showLines);
				}
				drawY += blocks[i].height;
			}
			contentHeight = drawY;
		}

		// Runs after drawing, so each frame moves the view at most 16 pixels until the cursor's
		// row fits.
		if (needsScroll) {
			adjustScroll();
		}

		if (scrollY < 0) {
			GameCanvas2.instance.drawStatusIcon(g, GameCanvas2.screenWidth - 20,
					GameCanvas2.tick % 6, 2);
		}
		if (contentHeight > GameCanvas2.screenHeight - 22) {
			GameCanvas2.instance.drawStatusIcon(g, GameCanvas2.screenWidth - 20,
					GameCanvas2.screenHeight - 22 - 20 + GameCanvas2.tick % 6, 3);
		}

		if (commands != null) {
			GameCanvas2.instance
					.drawSoftKeys(g, commands[1], commands[3], false);
		}
	}

	/**
	 * Finds the cursor's row as the first one whose running field count reaches cursor. With
	 * counts 1, 0, 2 and cursor 3, that is row 2. It then scrolls by 16 toward that row.
	 */
	private void adjustScroll() {
		int drawY, top = 0, bottom = 0;
		drawY = 0;
		int lineNO = 0;

		for (int i = 0; i < blocks.length; i++) {
			if (lineNO + blocks[i].fieldCount >= cursor) {
				top = scrollY + drawY;
				bottom = scrollY + drawY + blocks[i].height;
				break;
			}
			drawY += blocks[i].height;
			lineNO += blocks[i].fieldCount;
		}

		if (top >= 0 && bottom < GameCanvas2.screenHeight - 22) {
			needsScroll = false;
		} else if (top < 0) {
			scrollY += 16;
		} else if (bottom > GameCanvas2.screenHeight - 22) {
			scrollY -= 16;
		}

		// Also treats a bottom exactly on the limit as fitting, since none of the branches above
		// moves the view in that case.
		if (top >= 0 && bottom <= GameCanvas2.screenHeight - 22) {
			needsScroll = false;
		}
	}

	/**
	 * Every handled key returns -1000, and an input of -1000 comes back unchanged.
	 */
	public final int lookup(int commandId) {
		if (commandId == -1000) {
			return commandId;
		} else {
			int act = GameCanvas2.instance.getGameAction(commandId);
			if (emojiMode) {
				if (commandId >= Canvas.KEY_NUM1 && commandId <= Canvas.KEY_NUM9) {
					// For example, KEY_NUM3 on page 1 gives 2 + 9 = 11. The name is kept only if
					// the text stays within the box's maximum size.
					int pos = commandId - Canvas.KEY_NUM1 + emojiPage * 9;
					String text = inputBox.getString() + "{" + GameCanvas2.mapNames[pos] + "}";
					if (text.length() <= inputBox.getMaxSize()) {
						inputBox.setString(text);
					}
					display.setCurrent(inputBox);
				} else if (commandId == -6 || commandId == -7) {
					display.setCurrent(inputBox);
				} else if (act == Canvas.LEFT || act == Canvas.RIGHT) {
					emojiPage = 1 - emojiPage;
				}
				return -1000;
			}

			if (act == Canvas.UP) {
				if (scrollY < 0) {
					scrollY += 16;
				}
				if (cursor > 1) {
					cursor--;
					needsScroll = true;
				}
			} else if (act == Canvas.DOWN) {
				if (contentHeight > GameCanvas2.screenHeight - 22) {
					scrollY -= 16;
				}
				if (cursor < fieldCount) {
					cursor++;
					needsScroll = true;
				}
			} else if (commandId == -6) {
				// Submits the extra text followed by every row's string form.
				StringBuffer sb = new StringBuffer();
				if (extraText != null) {
					sb.append(extraText);
				}
				for (int i = 0; i < blocks.length; i++) {
					sb.append(blocks[i].toString());
				}
				GameCanvas2.sendCommand(sb.toString());
			} else if (commandId == -7) {
				GameCanvas2.sendCommand(extraText + "cancel");
			} else {
				// Any other key opens a TextBox for the selected field. commandAction tells the
				// commands apart by label, so these labels must match its checks.
				activeField = findField(cursor);
				if (activeField != null) {
					String title = "输入最多" + activeField.maxSize + "字";

					inputBox = new TextBox(title, activeField.text, activeField.maxSize,
							activeField.constraints);
					Command okCommand = new Command("确定", Command.SCREEN, 1);
					Command backCommand = new Command("返回", Command.BACK, 1);
					inputBox.addCommand(okCommand);
					inputBox.addCommand(backCommand);
					if (activeField.allowEmoji) {
						Command emojiCommand = new Command("表情", Command.SCREEN, 1);
						inputBox.addCommand(emojiCommand);
					}
					inputBox.setCommandListener(this);

					display.setCurrent(inputBox);
				}
			}
			return -1000;
		}
	}

	/**
	 * Records the row index in activeIndex as a side effect; it returns null when no field has
	 * that id.
	 */
	private InputField4 findField(int cursorPos) {
		for (int i = 0; i < blocks.length; i++) {
			for (int j = 0; j < blocks[i].items.length; j++) {
				if (blocks[i].items[j] instanceof InputField4) {
					InputField4 field = (InputField4) blocks[i].items[j];
					if (field.id == cursorPos) {
						activeIndex = i;
						return field;
					}
				}
			}
		}
		return null;
	}

	public final int[] remap(int[] values) {
		return null;
	}

	public final byte pack(Vector synthesisItems) {
		return 0;
	}

	/**
	 * MultiME may handle the command first, and only commands from the current input box are acted
	 * on.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}
		if (d == inputBox) {
			if (c.getLabel().equals("确定")) {
				activeField.setText(inputBox.getString());
				// A row's height only grows to fit the edited field and never shrinks.
				if (blocks[activeIndex].height < activeField.height) {
					blocks[activeIndex].height = activeField.height;
				}
				inputBox = null;
				emojiMode = false;
				display.setCurrent(GameCanvas2.instance);
			} else if (c.getLabel().equals("返回")) {
				inputBox = null;
				emojiMode = false;
				display.setCurrent(GameCanvas2.instance);
			} else if (c.getLabel().equals("表情")) {
				// Keeps inputBox and shows the canvas, so lookup sends number keys to the grid and
				// then returns to the box.
				emojiMode = true;
				display.setCurrent(GameCanvas2.instance);
			}
		}
	}

	public static void staticSuperCleaningRoutine() {
		hintText = null;
		pageHint = null;
	}

	/**
	 * Restores the hint strings and repeats the class-load call made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("gb");
		hintText = "按数字键选择";
		pageHint = "左右键翻页";
	}
}
