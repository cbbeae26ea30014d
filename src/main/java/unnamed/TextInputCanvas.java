/*
 * Builds text-entry screens from a compact spec string and sends what the user typed through
 * GameCanvas3.sendCommand. configure parses the spec into a Form of TextFields or, in box mode,
 * one TextBox, adds the commands and shows it. commandAction joins and filters the input, adds the
 * prefix and any goods attachment, and sends it. The canvas itself is a two-page 3x3 picker of
 * menuLabels icons; its key and pointer handlers append "{label}" to the first field and return to
 * the form.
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

public final class TextInputCanvas extends Canvas implements CommandListener, PublicKeys {
	/**
	 * spec keeps the last configure string so a rejected numeric value can rebuild the form;
	 * prefix stays empty until a "(x:...)" token sets it, which keeps the concatenation in
	 * commandAction working.
	 */
	public String spec, prefix;
	public Displayable form;
	public TextField[] fields;
	/**
	 * configure resets only num_mode, so at_mode, emoticonMode and multiLine stay true on this
	 * instance once a token sets them.
	 */
	public boolean at_mode, emoticonMode, num_mode = false, multiLine;
	/**
	 * Shared by all instances; used once, then cleared in commandAction when goodsKeyword occurs
	 * in the sent text.
	 */
	public static String goodsName, goodsKeyword, goodsId;
	public int page;

	static {
		MultiME.classLoaded("go");
	}

	public TextInputCanvas() {
		prefix = "";
		GameCanvas3.lastPointer = null;
	}

	public final void configure(String s) {
		spec = s;
		// The character at index 6 sets the field count only when it is '1' to '8', e.g. '3' gives
		// three fields and tokens start at index 7; otherwise there is one field and tokens start
		// at index 6.
		int fieldCount = 1;
		// 解析字段数量
		int i = 6;
		char c = s.charAt(i);
		if (c > '0' && c < '9') {
			fieldCount = c - 0x30;
		} else {
			i--;
		}
		// 分配字段
		i++;
		int j = s.indexOf('>');
		fields = new TextField[fieldCount];
		for (int k = 0; k < fields.length; k++) {
			fields[k] = new TextField("", "", 500, TextField.ANY);
		}
		// 解析文本框标题、前缀、字段规格
		int keys = 0;
		String title = "";
		num_mode = false;
		boolean phone = false;
		int maxSize = 32;
		// Each pass handles one parenthesised token before '>' and jumps past its ')'; "(num" and
		// "(phone" are tested before the bare "(" case so they are not parsed as sizes.
		for (; i >= 0 && i < j; i = s.indexOf('\051', i) + 1) {
			if (s.startsWith("(x:", i)) {
				prefix = s.substring(i + 3, s.indexOf('\051', i));
			} else if (s.startsWith("(t:", i)) {
				title = s.substring(i + 3, s.indexOf('\051', i));
			} else if (s.startsWith("(@)", i)) {
				at_mode = true;
			} else if (s.startsWith("(%)", i)) {
				emoticonMode = true;
			} else if (s.startsWith("(num", i)) {
				fields[readIndex(s, i)]
				    .setConstraints(TextField.NUMERIC);
				num_mode = true;
			} else if (s.startsWith("(phone", i)) {
				fields[readIndex(s, i)]
						.setConstraints(TextField.PHONENUMBER);
				phone = true;
			} else if (s.startsWith("(box)", i)) {
				multiLine = true;
			} else if (s.startsWith("(", i)) {
				// The number before '-' or ')' is the maximum length, e.g. "(20-1)" limits field 1
				// to 20 and "(20)" limits field 0; the last size seen also sizes the TextBox in
				// box mode.
				int k = s.indexOf('-', i);
				if (k < 0 || k > s.indexOf('\051', i)) {
					k = s.indexOf('\051', i);
				}
				maxSize = Integer.parseInt(s.substring(i + 1, k));
				fields[readIndex(s, i)].setMaxSize(maxSize);
			}
		}
		// 创建表单
		if (!multiLine) {
			String title2 = null;
			// Text after a \037 character is cut off the spec and appended to the form as a plain
			// string.
			if ((i = s.indexOf('\037', j)) > 0) {
				title2 = s.substring(i + 1);
				s = s.substring(0, i);
			}
			// Labels are separated by \036, and a \035 splits a label from its initial value;
			// labels beyond the field count are ignored.
			TextUtil.begin(s, j + 1, "\036");
			i = 0;
			String label;
			while ((label = TextUtil.nextToken()) != null) {
				if ((keys = label.indexOf('\035')) > 0) {
					fields[i].setLabel(label.substring(0, keys));
					final int constraints = fields[i].getConstraints();
					// TextField.setString throws IllegalArgumentException for text the current
					// constraints reject, so they are cleared while the initial value is set.
					fields[i].setConstraints(0);
					fields[i].setString(label.substring(keys + 1));
					fields[i].setConstraints(constraints);
				} else {
					fields[i].setLabel(label);
				}
				if (++i == fields.length) {
					break;
				}
			}
			Form form;
			(form = new Form(title)).append(fields[0]);
			for (i = 1; i < fields.length; i++) {
				form.append(fields[i]);
			}
			if (title2 != null) {
				form.append(title2);
			}
			this.form = form;
		} else {
			// Phone takes precedence over numeric; the whole text after '>' is the title, with
			// \035 separating an initial text.
			TextBox textBox = new TextBox(title, "", maxSize, 0);
			if (phone) {
				textBox.setConstraints(TextField.PHONENUMBER);
			} else if (num_mode) {
				textBox.setConstraints(TextField.NUMERIC);
			}
			String title2 = s.substring(j + 1);
			if ((i = title2.indexOf('\035')) > 0) {
				textBox.setTitle(title2.substring(0, i));
				textBox.setString(title2.substring(i + 1));
			} else {
				textBox.setTitle(title2);
			}
			form = textBox;
		}
		// commandAction dispatches on these label strings, so they must match the ones compared
		// there.
		form.addCommand(new Command("确定", Command.OK, 1));
		if (!at_mode && !emoticonMode) {
			form.addCommand(new Command("返回", Command.BACK, 2));
		} else {
			form.addCommand(new Command("插入", Command.BACK, 2));
		}
		form.setCommandListener(this);
		GameCanvas3.showDisplayable(form);
	}
	// Reads the field index written as "-N" right before the closing ')'.
	private static int readIndex(final String s, final int i) {
		final int k = s.indexOf('\051', i) - 1;
		if (s.charAt(k) >= '0' && s.charAt(k) <= '9' && s.charAt(k - 1) == '-') {
			return s.charAt(k) - 0x30;
		}
		return 0;
	}
	public final void commandAction(final Command command,
			final Displayable displayable) {
		// MultiME gets the first chance at the command, and commands from any displayable other
		// than the current form are ignored.
		if (MultiME.previewCommandAction(this, command, displayable)) {
			return;
		} else if (displayable != form) {
			return;
		}
		String value = null;
		if (multiLine) {
			value = filterEmoji(((TextBox) form).getString());
		} else {
			int i = 1;
			// Several fields are joined with \036, the same separator configure uses for labels.
			value = filterEmoji(fields[0].getString());
			for (; i < fields.length; i++) {
				value = new StringBuffer().append(value).append('\036')
				    .append(filterEmoji(fields[i].getString())).toString();
			}
		}
		if ("确定".equals(command.getLabel())) {
			GameCanvas3.showDisplayable(GameCanvas3.instance);
			// An empty value with a "chatfb" prefix closes the screen without sending anything.
			if ("".equals(value) && prefix.startsWith("chatfb")) {
				return;
			} else if (num_mode && value.length() > 0) {
				// A numeric value not starting with a digit re-runs configure from spec, showing a
				// new form without the typed text.
				if (value.charAt(0) < '0' || value.charAt(0) > '9') {
					configure(spec);
					return;
				}
			}
			String total = new StringBuffer().append(prefix).append(value)
				.toString();
			// With no prefix and no value, "?" is sent instead of an empty command.
			if ("".equals(total)) {
				GameCanvas3.sendCommand("?");
			} else {
				if (goodsKeyword != null) {
					if (total.indexOf(goodsKeyword) != -1) {
						total = new StringBuffer().append(total)
							.append("{goods}").append(goodsId).append("|")
							.append(goodsName).toString();
						goodsKeyword = null;
						goodsId = null;
						goodsName = null;
					}
				}
				GameCanvas3.resources = null;
				GameCanvas3.sendCommand(total);
			}
		} else if ("插入".equals(command.getLabel())) {
			GameCanvas3.showDisplayable(GameCanvas3.instance);
			// Insert only queues a menu message; in at mode the entries switch to "hasgoods"
			// commands once the goods keyword is already in the text.
			if (emoticonMode == true) {
				if (goodsKeyword != null && value.indexOf(goodsKeyword) != -1) {
					GameCanvas3.pendingMessages.addElement(
						"<menu>选择指令集:|[chatgoods 表情]表情");
				} else {
					GameCanvas3.pendingMessages.addElement(
						"<menu>选择指令集:|[chatgoods 表情]表情");
				}
			} else if (at_mode) {
				if (goodsKeyword != null && value.indexOf(goodsKeyword) != -1) {
					GameCanvas3.pendingMessages.addElement(
						"<menu>选择指令集:|"
						+ "[chatgoods hasgoods]物品|"
					    + "[chatgoods hasgoods]宠物|"
					    + "[chatgoods hasgoods]坐骑|"
					    + "[chatgoods 表情]表情");
				} else {
					GameCanvas3.pendingMessages.addElement(
						"<menu>选择指令集:|"
						+ "[chatgoods 物品]物品|"
					    + "[chatgoods 宠物]宠物|"
					    + "[chatgoods 坐骑]坐骑|"
					    + "[chatgoods 表情]表情");
				}
			}
		} else if ("返回".equals(command.getLabel())) {
			GameCanvas3.showDisplayable(GameCanvas3.instance);
			GameCanvas3.resources = null;
			// Back sends the prefix followed by \035 and "back".
			GameCanvas3.sendCommand(new StringBuffer().append(prefix)
					.append('\035').append("back").toString());
		}
	}
	/**
	 * Drops control characters including line breaks and unmatched braces, and replaces each
	 * "{...}" not naming a menuLabels entry with "{:-D}"; e.g. with "xx" not a label, "a}b{c{xx}"
	 * becomes "abc{:-D}".
	 */
	private static String filterEmoji(final String s) {
		final StringBuffer x = new StringBuffer(s);
		final Vector stack = new Vector();
		int i;
		for (i = 0; i < x.length(); i++) {
			if (x.charAt(i) != '\n' && x.charAt(i) != '\r'
					&& x.charAt(i) >= ' ') {
				if (x.charAt(i) == '{') {
					// Open-brace positions are stacked so each '}' closes the latest one, checking
					// nested pairs innermost first.
					stack.addElement(new Integer(i));
				} else if (x.charAt(i) == '}') {
					if (stack.size() != 0) {
						final int offset = ((Integer) stack.lastElement())
							.intValue();
						stack.removeElementAt(stack.size() - 1);
						final String label = x.toString().substring(offset + 1,
								i);
						boolean match = false;
						for (int k = 0; k < GameCanvas3.menuLabels.length; k++) {
							if (label.equals(GameCanvas3.menuLabels[k])) {
								match = true;
								break;
							}
						}
						if (match == false) {
							x.delete(offset, i + 1);
							x.insert(offset, "{:-D}");
							// Points i at the '}' of the inserted five-character "{:-D}" so
							// scanning resumes after it.
							i = offset + 4;
						}
					} else {
						x.deleteCharAt(i);
						i--;
					}
				}
			} else {
				x.deleteCharAt(i);
				i--;
			}
		}
		// Leftover '{' positions are deleted from the highest down, so each deletion leaves the
		// lower ones valid.
		while (stack.size() > 0) {
			x.deleteCharAt(((Integer) stack.lastElement()).intValue());
			stack.removeElementAt(stack.size() - 1);
		}
		return x.toString();
	}
	public final void paint(final Graphics g) {
		final int w = getWidth();
		final int h = getHeight();
		g.setFont(GameCanvas3.font);
		int x;
		// When GameCanvas3.width is at least 208, the box widens to fit the title text, with at
		// least 100 px, while the grid stays in the centred 100-px column.
		final int w2 = ((x = GameCanvas3.font.stringWidth("按数字键选择")) > 100)
			? x
			: 100;
		g.setClip(0, 0, w, h);
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		//draw 9 buttons
		x = (w - 100) / 2;
		final int y = (h - (h < 100 ? h : 100)) / 2;
		// Box height is at most 100; minus the title bar and 8 px it is split into three rows,
		// e.g. 100 with fontHeight 16 gives 25-px rows.
		final int height = ((h < 100) ? h : 100) - GameCanvas3.fontHeight - 8;
		final int btnHeight = height / 3;
		if (GameCanvas3.width >= 208) {
			//draw title
			g.setColor(0xffffff);
			g.fillRect((w - w2) / 2, y, w2, ((h < 100) ? h : 100));
			g.setColor(0x0);
			g.drawRect((w - w2) / 2, y, w2 - 1, ((h < 100) ? h : 100) - 1);
			g.fillRect((w - w2) / 2 + 2, y + 2, w2 - 4, GameCanvas3.fontHeight);
		} else {
			//draw title
			g.setColor(0xffffff);
			g.fillRect(x, y, 100, ((h < 100) ? h : 100));
			g.setColor(0x0);
			g.drawRect(x, y, 100 - 1, ((h < 100) ? h : 100) - 1);
			g.fillRect(x + 2, y + 2, 100 - 4, GameCanvas3.fontHeight);
		}
		g.setColor(0xffffff);
		g.drawString("按数字键选择", w / 2, y + 2,
				Graphics.HCENTER | Graphics.TOP);
		//draw buttons
		g.setColor(0x0);
		int horizontalShift = y + 4 + GameCanvas3.fontHeight;
		// Each 33-px cell shows digit j*3+i+1 and, 10 px to its right, icon page*9+j*3+i, matching
		// the key mapping in __keyPressed.
		for (int j = 0; j < 3; j++) {
			int startx = x + 2;
			for (int i = 0; i < 3; i++) {
				g.setClip(startx, horizontalShift, 33, btnHeight);
				g.drawString(String.valueOf(j * 3 + i + 1), startx,
						horizontalShift, Graphics.LEFT | Graphics.TOP);
				startx += 10;
				GameCanvas3.instance.drawIcon(g, startx, horizontalShift,
						this.page * 9 + j * 3 + i);
				startx += 23;
			}
			horizontalShift += btnHeight;
		}
		GameCanvas3.instance.drawSmallSign(g, x + 2,
				y + ((h < 100) ? h : 100) - 11, 0);
		GameCanvas3.instance.drawSmallSign(g, x + 87,
				y + ((h < 100) ? h : 100) - 11, 1);
	}
	public void keyPressed(int i) {
		MultiME.globalKeyPressed(this, i);
	}
	public void __keyPressed(int paramKeyCode) {
		// Key 1-9 appends "{label}" for menuLabels[key - 1 + page*9], e.g. key 3 on page 1 uses
		// entry 11; text that would exceed the field's maximum size is dropped, but the form is
		// shown again either way.
		if (paramKeyCode >= KEY_NUM1 && paramKeyCode <= KEY_NUM9) {
			final String s = new StringBuffer().append(fields[0].getString())
					.append('{').append(
							GameCanvas3.menuLabels[paramKeyCode - KEY_NUM1
									+ this.page * 9]).append('}').toString();
			if (s.length() <= fields[0].getMaxSize()) {
				fields[0].setString(s);
			}
			GameCanvas3.showDisplayable(form);
		} else if (paramKeyCode == -6 || paramKeyCode == -7) {
			GameCanvas3.showDisplayable(form);
		} else if (paramKeyCode == -3 || paramKeyCode == KEY_NUM4
				|| paramKeyCode == -4 || paramKeyCode == KEY_NUM6) {
			// Flipping with 1 - page keeps page at 0 or 1 only while it already holds one of them.
			page = 1 - page;
			repaint();
		}
	}
	public final void pointerPressed(int x, int y) {
		final int bgHeight = 100 > getHeight() ? getHeight() : 100;
		final int left = (getWidth() - 100) / 2;
		final int top = (getHeight() - bgHeight) / 2;
		int[] point;
		(point = new int[2])[0] = x;
		point[1] = y;
		// the two sign areas at the bottom of the box switch the page
		if (!GameCanvas3.isInside(point, left, top + 90, 30, 10)
				&& !GameCanvas3.isInside(point, left + 70, top + 90, 30, 10)) {
			if (x >= left && x <= left + 100 && y >= top && y <= top + 100) {
				// btnHeight is kept at least 1 so the division cannot fail, and row and column are
				// clamped to 0..2; e.g. top 0, left 70, fontHeight 16, tap at (140, 80): col
				// (140-72)/33 = 2, row (80-20)/25 = 2, entry 8 + page*9.
				final int btnHeight = Math.max(1, (bgHeight - GameCanvas3.fontHeight - 8) / 3);
				final int col = Math.max(0, Math.min(2, (x - left - 2) / 33));
				final int row = Math.max(0, Math.min(2,
						(y - top - 4 - GameCanvas3.fontHeight) / btnHeight));
				final String s = new StringBuffer().append(fields[0].getString())
						.append('{').append(
								GameCanvas3.menuLabels[col + row * 3
										+ this.page * 9]).append('}').toString();
				if (s.length() <= fields[0].getMaxSize()) {
					fields[0].setString(s);
				}
				GameCanvas3.showDisplayable(form);
				return;
			}
			// soft key areas in the bottom corners close the picker
			if (GameCanvas3.isInside(point, 0, GameCanvas3.height - 20, 50, GameCanvas3.height)
					|| GameCanvas3.isInside(point, GameCanvas3.width - 50, GameCanvas3.height - 20, 50, GameCanvas3.height)) {
				GameCanvas3.showDisplayable(form);
			}
			return;
		}
		// A tap on either sign area flips the page.
		page = 1 - page;
		repaint();
	}
	public void keyRepeated(int paramInt) {
		MultiME.globalKeyRepeated(this, paramInt);
	}

	public void __keyRepeated(int paramKeyCode) {
	}
	public void __keyReleased(int paramKeyCode) {
	}
	public void keyReleased(int i) {
		MultiME.globalKeyReleased(this, i);
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("go");
	}
	public static void staticSuperCleaningRoutine() {
		goodsName = null;
		goodsKeyword = null;
		goodsId = null;
	}
}
