/*
 * Builds a text-entry screen from a tagged spec string, sends what the user typed through
 * MainCanvas.sendMessage, and also acts as a canvas popup for picking named icons into the text.
 * buildScreen parses the spec into either a Form of TextFields or a single TextBox, attaches two
 * commands and shows it. commandAction then reads the text, runs it through filterTags and routes
 * by the command's label. The popup (paint, __keyPressed, pointerPressed) appends "{name}" tags
 * from MainCanvas.menuNames to fields[0] and returns to the entry screen. The static goods strings
 * are shared by all instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class InputDialog extends Canvas implements CommandListener, PublicKeys {

	/**
	 * One TextField per row declared in the spec; in box mode they are still created, but the
	 * TextBox is shown instead of them.
	 */
	public TextField[] fields;
	public Displayable screen;
	public String prefix = "";
	/**
	 * Selects which group of nine icons the popup shows; it only changes as 1 - page, so starting
	 * from 0 it stays 0 or 1.
	 */
	public int page;
	/**
	 * Kept so commandAction can rebuild the same screen when a numeric entry is rejected.
	 */
	public String rawSpec;
	public boolean multiLine;
	public boolean numeric = false;
	public boolean emoticonMode;
	public boolean goodsInsert;

	/**
	 * Set outside this class; when goodsKeyword occurs in a submitted command, goodsExtra and
	 * goodsData are appended and all three are cleared.
	 */
	public static String goodsData;
	public static String goodsKeyword;
	public static String goodsExtra;

	static {
		MultiME.classLoaded("cy");
	}

	public InputDialog () {
		super();
		MainCanvas.lastPointerPos = null;
	}

	public final void buildScreen (String rawSpec) {
		this.rawSpec = rawSpec;
		int e = rawSpec.indexOf('>');
		int i = 6; //:: starting index of input definition tokens
		char c = rawSpec.charAt(i);
		int maxSize = 32;
		int numRows;
		// A leading digit from 1 to 8 gives the row count, e.g. "<input3(num-1)>..." makes three
		// fields; any other char leaves one row and leaves i on the first token.
		if (c > '0' && c < '9') {
			numRows = (char) (c - '0');
			i++;
		} else {
			numRows = 1;
		}
		fields = new TextField[numRows];
		for (int j = 0; j < fields.length; j++) {
			fields[j] = new TextField("", "", 500, TextField.ANY);
		}
		String title = "";
		String footer = null;
		numeric = false;
		boolean phone = false;
		// Each pass reads one parenthesised token and jumps past its ')'; tokens aimed at a field
		// end in "-k", which parseCount reads, e.g. "(num-2)" makes fields[2] numeric and "(20-1)"
		// caps fields[1] at 20 chars.
		for (; i >= 0 && i < e; i = rawSpec.indexOf(')', i) + 1) {
			if (rawSpec.startsWith("(x:", i)) {
				prefix = rawSpec.substring(i + 3, rawSpec.indexOf(')', i));
			} else if (rawSpec.startsWith("(t:", i)) {
				title = rawSpec.substring(i + 3, rawSpec.indexOf(')', i));
			} else if (rawSpec.startsWith("(@)", i)) {
				goodsInsert = true;
			} else if (rawSpec.startsWith("(%)", i)) {
				emoticonMode = true;
			} else if (rawSpec.startsWith("(num", i)) {
				fields[parseCount(rawSpec, i)].setConstraints(TextField.NUMERIC);
				numeric = true;
			} else if (rawSpec.startsWith("(phone", i)) {
				fields[parseCount(rawSpec, i)].setConstraints(TextField.PHONENUMBER);
				phone = true;
			} else if (rawSpec.startsWith("(box)", i)) {
				multiLine = true;
			} else if (rawSpec.startsWith("(", i)) {
				int nameEnd = rawSpec.indexOf('-', i);
				if (nameEnd < 0 || nameEnd > rawSpec.indexOf(')', i)) { //:: no '-' before the ')'
					nameEnd = rawSpec.indexOf(')', i);
				}
				maxSize = Integer.parseInt(rawSpec.substring(i + 1, nameEnd));
				fields[parseCount(rawSpec, i)].setMaxSize(maxSize);
			}
		}
		if (!multiLine) {
			// Text after the first char 31 past '>' becomes a footer string under the fields and
			// is cut off before the labels are tokenised.
			int de = rawSpec.indexOf(31, e);
			if (de > 0) {
				footer = rawSpec.substring(de + 1);
				rawSpec = rawSpec.substring(0, de);
			}
			Util.setSource(rawSpec, e + 1, "\u001e");
			int _fieldIdx = 0;
			String line = null;
			// Labels are separated by char 0x1e; a char 29 inside one splits label from initial
			// text, e.g. "Name<29>Bob" labels a field Name and fills it with Bob. Labels beyond
			// the row count are ignored.
			while ((line = Util.nextToken()) != null) {
				int delim = line.indexOf(29);
				if (delim > 0) {
					fields[_fieldIdx].setLabel(line.substring(0, delim));
					int cons = fields[_fieldIdx].getConstraints();
					// MIDP TextField.setString throws IllegalArgumentException when the text
					// breaks the current constraints, so the field is opened to ANY for the preset
					// text and its constraints are restored afterwards.
					fields[_fieldIdx].setConstraints(TextField.ANY);
					fields[_fieldIdx].setString(line.substring(delim + 1));
					fields[_fieldIdx].setConstraints(cons);
				} else {
					fields[_fieldIdx].setLabel(line);
				}
				_fieldIdx++;
				if (_fieldIdx == fields.length) {
					break;
				}
			}
			Form form = new Form(title);
			for (int j = 0; j < fields.length; j++) {
				form.append(fields[j]);
			}
			if (footer != null) {
				form.append(footer);
		}
			screen = form;
		} else {
			// Box mode uses one TextBox sized by the last parsed size (32 if none); phone takes
			// precedence over numeric, and the text after '>' is split at char 29 into title and
			// initial text.
			TextBox textBox = new TextBox(title, "", maxSize, TextField.ANY);
			if (phone) {
				textBox.setConstraints(TextField.PHONENUMBER);
			} else if (numeric) {
				textBox.setConstraints(TextField.NUMERIC);
			}
			String spec = rawSpec.substring(e + 1);
			int delim = spec.indexOf(29);
			if (delim > 0) {
				textBox.setTitle(spec.substring(0, delim));
				textBox.setString(spec.substring(delim + 1));
			} else {
				textBox.setTitle(spec);
			}
			screen = textBox;
		}
		// commandAction tells the commands apart only by these label strings, so a label changed
		// here must be changed there too; the back-type command carries a different label when
		// goods or emoticon insertion is on.
		screen.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
		if (goodsInsert || emoticonMode) {
			screen.addCommand(new Command("\u63d2\u5165", Command.BACK, 2));
		} else {
			screen.addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
		}
		screen.setCommandListener(this);
		MainCanvas.setCurrentDisplayable(screen);
	}

	/**
	 * Returns the digit k when a token ends in "-k)", else 0; only one digit is read, so fields 0
	 * to 9 can be addressed.
	 */
	private static int parseCount (String rawSpec, int i) {
		int j = rawSpec.indexOf(')', i) - 1;
		char c = rawSpec.charAt(j);
		if (c >= '0' && c <= '9' && rawSpec.charAt(j - 1) == '-') {
			return rawSpec.charAt(j) - '0';
		} else {
			return 0;
		}
	}

	public final void commandAction (Command c, Displayable d) {
		// When MultiME consumes the command first, the dialog does nothing.
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}
		if (d == screen) {
			String value = null;
			// Rows are filtered one by one and joined with char 0x1e, the same separator
			// buildScreen splits labels on.
			if (multiLine) {
				TextBox textBox = (TextBox) screen;
				value = filterTags(textBox.getString());
			} else {
				value = filterTags(fields[0].getString());
				for (int i = 1; i < fields.length; i++) {
					value = value + "\u001e" + filterTags(fields[i].getString());
				}
			}
			if ("\u786e\u5b9a".equals(c.getLabel())) {
				MainCanvas.setCurrentDisplayable(MainCanvas.instance);
				// An empty entry for a prefix starting with "chatfb" is dropped without sending
				// anything.
				if ("".equals(value) && prefix.startsWith("chatfb")) {
					return;
				}
				// Only the first character is checked; a non-digit start re-parses rawSpec and
				// shows the dialog again as the spec defines it, instead of sending.
				if (numeric && value.length() > 0 && (value.charAt(0) < '0' || value.charAt(0) > '9')) {
					buildScreen(rawSpec);
					return;
				}
				String command = prefix + value;
				if ("".equals(command)) {
					MainCanvas.sendMessage("?");
					return;
				}
				// The goods payload is appended as "{goods}" + goodsExtra + "|" + goodsData and
				// the statics are cleared, so a later message does not carry it again.
				if (goodsKeyword != null && command.indexOf(goodsKeyword) != -1) {
					command = command + "{goods}" + goodsExtra + "|" + goodsData;
					goodsKeyword = null;
					goodsExtra = null;
					goodsData = null;
				}
				MainCanvas.scene = null;
				MainCanvas.sendMessage(command);
			} else if ("\u63d2\u5165".equals(c.getLabel())) {
				MainCanvas.setCurrentDisplayable(MainCanvas.instance);
				if (emoticonMode) {
					if (goodsKeyword != null && value.indexOf(goodsKeyword) != -1) {
						MainCanvas.outputLines.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u8868\u60c5]\u8868\u60c5");
					} else {
						MainCanvas.outputLines.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u8868\u60c5]\u8868\u60c5");
					}
				} else if (goodsInsert) {
					// The menu offered depends on whether the entered text already contains
					// goodsKeyword.
					if (goodsKeyword != null && value.indexOf(goodsKeyword) != -1) {
						MainCanvas.outputLines.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods hasgoods]\u7269\u54c1|[chatgoods hasgoods]\u5ba0\u7269|[chatgoods hasgoods]\u5750\u9a91|[chatgoods \u8868\u60c5]\u8868\u60c5");
					} else {
						MainCanvas.outputLines.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u7269\u54c1]\u7269\u54c1|[chatgoods \u5ba0\u7269]\u5ba0\u7269|[chatgoods \u5750\u9a91]\u5750\u9a91|[chatgoods \u8868\u60c5]\u8868\u60c5");
					}
				}
			} else if ("\u8fd4\u56de".equals(c.getLabel())) {
				MainCanvas.setCurrentDisplayable(MainCanvas.instance);
				MainCanvas.scene = null;
				// Cancelling sends prefix + char 29 + "back" rather than the entered text.
				MainCanvas.sendMessage(prefix + "\u001d" + "back");
			}
		}
	}

	/**
	 * Removes every char below space and keeps only brace tags whose text is in
	 * MainCanvas.menuNames. Unmatched '}' are deleted and unknown tags become "{:-D}". Any '{'
	 * still open at the end is deleted from the last one back, so the lower stored indexes stay
	 * valid.
	 */
	private static String filterTags (String value) {
		StringBuffer str = new StringBuffer(value);
		Vector tagStack = new Vector();
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r' || str.charAt(i) < ' ') {
				str.deleteCharAt(i);
				i--;
				continue;
			}
			if (str.charAt(i) == '{') {
				tagStack.addElement(new Integer(i));
			} else if (str.charAt(i) == '}') {
				if (tagStack.size() == 0) {
					str.deleteCharAt(i);
					i--;
					continue;
				}
				// Example: "a{xy}b" with xy unknown becomes "a{:-D}b"; start is 1, so i is set to
				// 5, the replacement's '}', and the loop resumes at "b".
				int start = ((Integer) tagStack.lastElement()).intValue();
				tagStack.removeElementAt(tagStack.size() - 1);
				String tag = str.toString().substring(start + 1, i);
				boolean validTag = false;
				for (int j = 0; j < MainCanvas.menuNames.length; j++) {
					if (tag.equals(MainCanvas.menuNames[j])) {
						validTag = true;
						break;
					}
				}
				if (!validTag) {
					str.delete(start, i + 1);
					str.insert(start, "{:-D}");
					i = start + 4;
				}
			}
		}
		while (tagStack.size() > 0) {
			str.deleteCharAt(((Integer) tagStack.lastElement()).intValue());
			tagStack.removeElementAt(tagStack.size() - 1);
		}
		return str.toString();
	}

	/**
	 * Draws the icon popup on a white screen: min(h, 100) high, a black title bar, then a 3 by 3
	 * grid of 33-pixel cells, each holding digit 1 to 9 and icon page * 9 + index. Here popupY
	 * holds the row height and popupRight the popup's top edge; with h 80 and fontHeight 16 each
	 * row is (80 - 16 - 8) / 3 = 18 pixels.
	 */
	public final void paint (Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setFont(MainCanvas.font);
		int minW = MainCanvas.font.stringWidth("\u6309\u6570\u5b57\u952e\u9009\u62e9");
		if (minW < 100) {
			minW = 100;
		}
		g.setClip(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		int popupH = 100 > h ? h : 100;
		int popupY = (popupH - MainCanvas.fontHeight - 8) / 3;
		int popupX = (w - 100) / 2;
		int popupRight = (h - popupH) / 2;
		// From 208 pixels wide the frame is at least 100 wide and widens to fit the title text,
		// but the grid below is still placed from the 100-wide popupX.
		if (MainCanvas.screenWidth >= 208) {
			g.setColor(0xFFFFFF);
			g.fillRect((w - minW) / 2, popupRight, minW, popupH);
			g.setColor(0x000000);
			g.drawRect((w - minW) / 2, popupRight, minW - 1, popupH - 1);
			g.fillRect((w - minW) / 2 + 2, popupRight + 2, minW - 4, MainCanvas.fontHeight);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(popupX, popupRight, 100, popupH);
			g.setColor(0x000000);
			g.drawRect(popupX, popupRight, 100 - 1, popupH - 1);
			g.fillRect(popupX + 2, popupRight + 2, 100 - 4, MainCanvas.fontHeight);
		}
		g.setColor(0xFFFFFF);
		g.drawString("\u6309\u6570\u5b57\u952e\u9009\u62e9", w / 2, popupRight + 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
		int ty = popupRight + 4 + MainCanvas.fontHeight;
		for (int i = 0; i < 3; i++) {
			int tx = popupX + 2;
			for (int j = 0; j < 3; j++) {
				// Each cell is clipped to 33 pixels by the row height, so a digit or icon cannot
				// spill into its neighbour.
				g.setClip(tx, ty, 33, popupY);
				g.drawString(Integer.toString(i * 3 + j + 1), tx, ty, Graphics.TOP | Graphics.LEFT);
				tx += 10;
				MainCanvas.instance.drawIcon(g, tx, ty, page * 9 + i * 3 + j);
				tx += 33 - 10;
			}
			ty += popupY;
		}
		MainCanvas.instance.drawSignal(g, popupX + 2, popupRight + popupH - 11, 0);
		MainCanvas.instance.drawSignal(g, popupX + 100 - 20 + 7, popupRight + popupH - 11, 1);
	}

	public void keyPressed (int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

					/**
					 * Keys '1' to '9' append "{name}" for menuNames[key - '1' + page * 9] to
					 * fields[0] if the result fits the field's max size, then show the entry
					 * screen either way; e.g. page 1 and key '3' pick index 11. Codes -6 and -7
					 * return without inserting, and -3, -4, 52 ('4') and 54 ('6') switch page.
					 */
					public void __keyPressed (int keyCode) {
						if (keyCode >= '1' && keyCode <= '9') {
							String str = fields[0].getString() + '{' + MainCanvas.menuNames[keyCode - '1' + page * 9] + '}';
							if (str.length() <= fields[0].getMaxSize()) {
								fields[0].setString(str);
							}
							MainCanvas.setCurrentDisplayable(screen);
						} else if (keyCode == -6 || keyCode == -7) {
							MainCanvas.setCurrentDisplayable(screen);
						} else if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
							page = 1 - page;
							repaint();
						}
					}

	public void keyRepeated (int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

					public void __keyRepeated (int keyCode) {
					}

	public void keyReleased (int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

					public void __keyReleased (int keyCode) {
					}

	/**
	 * Hit-tests with the narrow layout that paint uses: page-switch areas sit 90 pixels below the
	 * popup top at both bottom corners. A grid tap picks column (x - popupX - 2) / 33 plus three
	 * times row (y - gridTop) / rowH, so column 1, row 1 on page 0 gives index 4, the same as key
	 * '5'.
	 */
	public final void pointerPressed (int x, int y) {
		int popupH = 100 > getHeight() ? getHeight() : 100;
		int popupX = (getWidth() - 100) / 2;
		int popupY = (getHeight() - popupH) / 2;
		int rowH = (popupH - MainCanvas.fontHeight - 8) / 3;
		int gridTop = popupY + 4 + MainCanvas.fontHeight;
		final int[] temp = new int[2];
		temp[0] = x;
		temp[1] = y;
		if (MainCanvas.inRect(temp, popupX, popupY + 90, 30, 10) || MainCanvas.inRect(temp, popupX + 100 - 30, popupY + 90, 30, 10)) {
			page = 1 - page;
			repaint();
		} else if (x >= popupX + 2 && x < popupX + 2 + 99 && y >= gridTop && y < gridTop + rowH * 3) {
			String str = fields[0].getString() + '{'
					+ MainCanvas.menuNames[(x - popupX - 2) / 33 + (y - gridTop) / rowH * 3 + page * 9] + '}';
			if (str.length() <= fields[0].getMaxSize()) {
				fields[0].setString(str);
			}
			MainCanvas.setCurrentDisplayable(screen);
		} else if (MainCanvas.inRect(temp, 0, MainCanvas.screenHeight - 20, 50, MainCanvas.screenHeight)
				|| MainCanvas.inRect(temp, MainCanvas.screenWidth - 50, MainCanvas.screenHeight - 20, 50, MainCanvas.screenHeight)) {
			// Taps in the 50-pixel areas at the bottom-left or bottom-right of the screen return
			// to the entry screen without inserting.
			MainCanvas.setCurrentDisplayable(screen);
		}
	}

	/**
	 * Repeats the static initialiser's MultiME.classLoaded registration.
	 */
	public static void staticClinitSuperClone () {
		MultiME.classLoaded("cy");
	}

	/**
	 * Resets the shared goods strings so no payload carries over to a later dialog.
	 */
	public static void staticSuperCleaningRoutine () {
		goodsData = null;
		goodsKeyword = null;
		goodsExtra = null;
	}
}
