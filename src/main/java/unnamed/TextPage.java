/*
 * Renders a markup description as a scrollable page of wrapped text lines holding numbered,
 * editable tags, and lets the user move between tags, edit one in a TextBox and then submit or
 * cancel the page. parse must run first. It reads the header options, then splits the body into
 * plain text, which layoutText wraps, and tags; addSegment packs both into lines that fit the
 * screen width. paint draws the lines at the scroll offset and calls adjustScroll while
 * scrollNeeded is set. handleKey and commandAction share inputBox, editingItem, selectedLine and
 * inputMode to run the edit dialog and the emoticon picker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;

public final class TextPage implements Component, CommandListener {
			private FakeDisplay display;
			private String name;
			/**
			 * Command list from the header, or a default one; paint passes entries 1 and 3 to
			 * drawSoftKeys.
			 */
			private String[] commands;
			private TextLine4[] lines;
			/**
			 * Bottom edge of all lines in screen coordinates, meaning the scroll offset plus the
			 * summed line heights; it is recomputed on each non-picker paint and used to decide
			 * whether more content lies below.
			 */
			private int contentHeight;
			private int itemCount;
			/**
			 * Last character handed from one TextSegment.layout call to the next, so wrapping can
			 * continue across calls.
			 */
			private char lastChar;
			private TextLine4 currentLine;
			/**
			 * Finished lines gathered during parse; it is set to null once they are copied into
			 * lines.
			 */
			private Vector pending;
			/**
			 * Id of the selected tag. It starts at 1 to match the ids parse hands out from the
			 * running itemCount, and handleKey keeps it within 1..itemCount.
			 */
			private int selected;
			private boolean scrollNeeded;
			private int selectedLine;
			private boolean lineMode;

			private TextBox inputBox;
			private boolean inputMode;
			private int page;
			/**
			 * Vertical offset added to each line's y when drawing, changed in steps of 16 pixels.
			 */
			private int scroll;
			private TextTag editingItem;

			private static String digitHint;
			private static String pageHint;

			public TextPage(FakeDisplay display) {
				this.display = display;
				lastChar = '9';
				pending = new Vector();
				selected = 1;
			}

			/**
			 * Header options are scanned from index 5 up to the first '>'. After each option, s
			 * jumps past the next ')'. If there is no '>', p is -1, so the body starts at index 0.
			 */
			public final void parse(String desc) {
				int p = desc.indexOf('>');
				int s = 5, e;
				if (p >= 0) {
					while (s >= 0 && s < p) {
						if (desc.startsWith("(x:",s)) {
							e = desc.indexOf(')',s);
							name = desc.substring(s + 3, e);
						}else if (desc.startsWith("(c:",s)) {
							e = desc.indexOf(')',s);
							commands = ItemParser.parseList(desc.substring(s + 3, e));
						}else if (desc.startsWith("(line",s)) {
							lineMode = true;
						}
						s = desc.indexOf(')',s) + 1;
					}
				}
				if (commands == null) {commands = ItemParser.parseList("[]{ok}确定|[]{del}返回");}
				s = p + 1;
				int item;
				while ((item = desc.indexOf('[',s)) >= 0 && (e = desc.indexOf(']',item + 1)) > item) {
					if (item > 0) {
						layoutText(desc.substring(s, item));
						char c;
						if ((c = desc.charAt(item - 1)) == '\u001a' && currentLine != null) {
							pending.addElement(currentLine);
							currentLine = null;
						}
					}
					TextTag text = new TextTag();
					itemCount++;
					text.parse(desc, item, e, itemCount);
					addSegment(text);
					if (e < desc.length() - 3 && desc.charAt(e + 1) == '\u001a' && currentLine != null) {
						pending.addElement(currentLine);// 换行标志
						currentLine = null;
						e ++;
					}
					s = e + 1;
				}

				layoutText(desc.substring(s));
				if (currentLine != null) {
					pending.addElement(currentLine);
					currentLine = null;
				}

				// Any line still open has been flushed above, so the pending lines are the
				// complete page.
				lines = new TextLine4[pending.size()];
				pending.copyInto(lines);
				pending = null;
				currentLine = null;
			}

			public final void paint(Graphics g) {
				GameCore2.instance.drawTouchButton(g, 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
				if (inputMode) {
					int x = (GameCore2.screenWidth - 100) / 2, y = (GameCore2.screenHeight - 100) / 2;
					int w = 100;
					// The picker is a 100-pixel square. After the header and footer bars take
					// their space, the rest is split into three rows, so with a font height of 14,
					// h is 72 and each row is 24 pixels tall.
					int h = w - 2 * GameCore2.fontHeight;
					int offY = y + 4 + GameCore2.fontHeight;
					int step = h / 3;
					g.setClip(0,0,GameCore2.screenWidth,GameCore2.screenHeight);
					g.setColor(0xffffff);
					g.fillRect(x, y, w, w);
					g.setColor(0);
					g.drawRect(x, y, w - 1, w - 1);
					g.fillRect(x + 2, y + 2, w - 4, GameCore2.fontHeight);
					g.setColor(0xffffff);
					g.drawString(digitHint, GameCore2.screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0);
					g.fillRect(x + 2, y + w - GameCore2.fontHeight, w - 4, GameCore2.fontHeight);
					g.setColor(0xffffff);
					g.drawString(pageHint, GameCore2.screenWidth / 2 - 6, y + w - GameCore2.fontHeight, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0x000000);
					for (int i = 0; i < 3; i++) {
						int mx = x + 2;
						for (int j = 0; j < 3; j++) {
							g.setClip(mx, offY, 33, step);
							g.drawString(String.valueOf(j + i * 3 + 1), mx, offY, Graphics.TOP | Graphics.LEFT);
							mx += 10;
							// Icon index is cell + (page + 2) * 9. For example, row 1, column 2 on
							// page 0 draws icon 2 + 3 + 18 = 23.
							GameCore2.instance.drawSlotIcon(g, mx, offY, j + i * 3 + (page + 2)*9);
							mx += 23;
						}
						offY += step;
					}
					GameCore2.instance.drawArrowIcon(g, x + 2, y + w - 11, 0);
					GameCore2.instance.drawArrowIcon(g, x + w - 13, y + w - 11, 1);
				}else{
					if (lines != null) {
						int y = scroll;
						for (int i = 0; i < lines.length; i++) {
							// Only lines overlapping the area above the bottom 22 pixels are
							// drawn, but every height is still added so contentHeight covers the
							// whole page.
							if (y + lines[i].height > 0 && y < GameCore2.screenHeight - 22) {
								lines[i].draw(g, 0, y, selected, lineMode);
							}
							y += lines[i].height;
						}
						contentHeight = y;
					}

					if (scrollNeeded) {
						adjustScroll();
					}

					if (scroll < 0) {
						GameCore2.instance.drawArrowIcon(g, GameCore2.screenWidth - 20, GameCore2.frameCounter % 6, 2);
					}

					if (contentHeight > GameCore2.screenHeight - 22) {
						GameCore2.instance.drawArrowIcon(g, GameCore2.screenWidth - 20, GameCore2.screenHeight - 22 - 20 + GameCore2.frameCounter % 6, 3);
					}

					if (commands != null) {
						GameCore2.instance.drawSoftKeys(g, commands[1], commands[3], false);
					}
				}
			}
		
			/**
			 * Finds the line holding the selected tag by adding up each line's cursorCount, then
			 * works out that line's top y0 and bottom y1 on screen. If the line sits off the
			 * visible area, the page shifts 16 pixels toward it; paint calls this each frame, so
			 * scrolling is gradual. With a visible bottom of 186, a line spanning 180–196 makes
			 * scroll drop by 16. If selected passes every count, y0 and y1 stay 0 and scrolling
			 * stops.
			 */
			private void adjustScroll() {
				int y0 = 0, y1 = 0, y = 0;
				int th = 0;
				for (int i = 0; i < lines.length; i++) {
					if (th + lines[i].cursorCount >= selected) {
						y0 = scroll + y;
						y1 = scroll + y + lines[i].height;
						break;
					}
					y += lines[i].height;
					th += lines[i].cursorCount;
				}

				if (y0 >= 0 && y1 < GameCore2.screenHeight - 22) {
					scrollNeeded = false;
				}else if (y0 < 0) {
					scroll += 16;
				}else if (y1 > GameCore2.screenHeight - 22) {
					scroll -= 16;
				}

				if (y0 >= 0 && y1 <= GameCore2.screenHeight - 22) {
					scrollNeeded = false;
				                    	}
			}
		
			public final byte processMessages(Vector changes) {
				return 0;
			}
		
			public final int handleKey(int key) {
				// -1000 is passed back unchanged; every other key returns -1000.
				if (key == -1000) return key;
				int gameAction = GameCore2.instance.getGameAction(key);
				if (inputMode) {
					// Keys 1-9 insert an emoticon from the current page
					if (key >= '1' && key <= '9') {
						// Digit keys index itemNames by key - '1' + page * 9, so '3' on page 1
						// picks index 11. The name is wrapped in braces and added only if the
						// result fits the box's maximum size.
						String value = inputBox.getString() +"{"+GameCore2.itemNames[key - '1' + (page * 9)]+"}";
						if (value.length() <= inputBox.getMaxSize()) {
							inputBox.setString(value);
						}
						this.display.setCurrent(inputBox);
					}else if (key == -6 || key == -7) {
						this.display.setCurrent(inputBox);
					}else if (gameAction ==  (int)2 || gameAction == (int)5) {
						page = 1 - page;
					}
				}else if (gameAction == (int)1) {
					if (scroll < 0) {
						scroll += 16;
					}
					if (selected > 1) {
						selected --;
						scrollNeeded = true;
					}
				}else if (gameAction == (int)6) {
					if (contentHeight > GameCore2.screenHeight - 22) {
						scroll -= 16;
					}
					if (selected < itemCount) {
						selected ++;
						scrollNeeded = true;
					}
				}else if (key == -6) {
					// Key -6 sends the name followed by every line's text as one command. Key -7
					// sends the name with "cancel" appended.
					StringBuffer action = new StringBuffer();
					if (name != null) {
						action.append(name);
					}
					for (int y = 0; y < lines.length; y++) {
						action.append(lines[y].toString());
					}
					GameCore2.handleCommand(action.toString());
				}else if (key == -7) {
					GameCore2.handleCommand(name + "cancel");
				}else{
					// Any other key edits the selected tag. findItem also records its line in
					// selectedLine, which commandAction needs later to grow that line's height.
					editingItem = findItem(selected);
					if (editingItem != null) {
						inputBox = new TextBox("输入最多" + editingItem.maxLength + "字", editingItem.initialText, editingItem.maxLength,
								editingItem.constraints);
						Command ok = new Command("确定", Command.SCREEN, 1);
						Command back = new Command("返回", Command.BACK, 1);
						inputBox.addCommand(ok);
						inputBox.addCommand(back);
						if (editingItem.emoji) {
							Command insert = new Command("表情", Command.SCREEN, 1);
							inputBox.addCommand(insert);
						}
						inputBox.setCommandListener(this);
						display.setCurrent(inputBox);
					}
				}
				return -1000;
			}

	/**
	 * Searches every segment of every line for a TextTag with a matching id. It returns null when
	 * there is none, for example on a page with no tags.
	 */
	private TextTag findItem(int id) {
		for (int y = 0; y < lines.length; y ++) {
			for (int x = 0; x < lines[y].segments.length; x++) {
				if (lines[y].segments[x] instanceof TextTag) {
					TextTag item = (TextTag)lines[y].segments[x];
					if (item.id == id) {
						selectedLine = y;
						return item;
					}
				}
			}
		}
		return null;
	}

	private void layoutText(String text) {
				TextSegment segment;
				int pos = 0, w = 0;
				while (pos < text.length()) {
					segment = new TextSegment();
					w = currentLine == null ? 0 : currentLine.width;
					// When less than half of textWidth is left on the open line, that line is
					// closed and the loop tries again with a fresh line, without using up any
					// text.
					if (GameCore2.screenWidth - w < GameCore2.textWidth / 2 && currentLine != null)
					{
						pending.addElement(currentLine);
						currentLine = null;
						continue;
					}
					pos = segment.layout(text, pos, GameCore2.screenWidth - w, lastChar, lastChar);
					lastChar = TextSegment.lastChar;
					addSegment(segment);
					if (pos < text.length() - 1 && (pos > 0 && text.charAt(pos - 1) == '\u001a')) {
						pending.addElement(currentLine);
						currentLine = null;
					}
				}
			}

					private void addSegment(Object segment) {
						// A new line always takes its first piece, even one wider than the screen,
						// so the recursive calls below run at most one level deep.
						if (currentLine == null) {
							currentLine = new TextLine4();
							if (segment instanceof TextTag) {
								currentLine.addTag((TextTag)segment);
							}else{
								currentLine.addSegment((TextSegment)segment);
							}
							return;
						}

						if (segment instanceof TextTag) {
							TextTag item = (TextTag)segment;

							if (currentLine.width + item.width > GameCore2.screenWidth) {
								pending.addElement(currentLine);
								currentLine = null;
								addSegment(segment);
								return;
							}
							currentLine.addTag(item);
						}else{
							TextSegment item = (TextSegment)segment;

							// Plain text fits when the line's total width reaches the screen width
							// exactly, but a tag only fits when it stays strictly below it.
							if (currentLine.width + item.width <= GameCore2.screenWidth) {
								currentLine.addSegment(item);
							}else{
								pending.addElement(currentLine);
								currentLine = null;
								addSegment(segment);
							}
						}
					}
			
				public final void commandAction(Command cmd, Displayable disp) {
					// If MultiME.previewCommandAction returns true, the command is treated as
					// consumed and nothing else runs.
					if (MultiME.previewCommandAction(this,cmd,disp)) return;
					if (disp == inputBox) {
						// Commands are matched by label text, so these strings must match the
						// labels created in handleKey.
						if (cmd.getLabel().equals("确定")) {
							editingItem.setValue(inputBox.getString());
							if (lines[selectedLine].height < editingItem.minHeight) {
								lines[selectedLine].height = editingItem.minHeight;
							}
							inputBox = null;
							inputMode = false;
							display.setCurrent(GameCore2.instance);
						}else if (cmd.getLabel().equals("返回")) {
							inputBox = null;
							inputMode = false;
							display.setCurrent(GameCore2.instance);
						}else if (cmd.getLabel().equals("表情")) {
							// The picker is painted by this page, so the game canvas is shown
							// again with inputMode on; a digit or soft key then returns to
							// inputBox.
							inputMode = true;
							display.setCurrent(GameCore2.instance);
						}
					}
				}

			static{MultiME.classLoaded("p");digitHint = "按数字键选择";pageHint = "左右键翻页";}public static void staticClinitSuperClone(){MultiME.classLoaded("p");digitHint = "按数字键选择";pageHint = "左右键翻页";}public static void staticSuperCleaningRoutine(){digitHint = null;pageHint = null;}public final int[] handlePointer(int[] keyCodes) {return null;}}
