/*
 * Builds text-entry screens from template strings and doubles as a canvas with a two-page 3x3 grid
 * of icon codes. parseTemplate turns a template into either a Form of TextFields or a single
 * TextBox, adds two commands and shows it through MainCanvas5. commandAction then collects the
 * text, strips control characters and unknown brace codes, and sends it with the template's prefix
 * through MainCanvas5.dispatchMessage, or queues a menu string for the insert command. A number
 * key or tap on this canvas appends the chosen MainCanvas5.tableNames entry in braces to the first
 * field and returns to the form. parseTemplate must run before commandAction or the input
 * handlers, because they read fields, currentForm and template.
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

/**
 * Numeric keypad input screen.
 *
 */
public final class NumpadInputScreen extends Canvas implements CommandListener, PublicKeys {
    /**
     * Appended after '|' in the goods tag on send; static, so shared by every instance, like
     * goodsMarker and goodsInfo.
     */
    public static String goodsExtra;
    /**
     * Set by an "(x:...)" option; prepended to each sent message and to the back notice.
     */
    public String prefix = "";
    /**
     * When the submitted message contains this string, the goods tag is added and all three goods
     * fields are reset to null, so a tag is sent once.
     */
    public static String goodsMarker;
    public Displayable currentForm;
    public TextField[] fields;
    /**
     * Set by "(@)" and "(%)" respectively; either one gives the second command the insert label
     * and makes it queue a menu string instead of going back.
     */
    public boolean allowInsert;
    public boolean emoteMode;
    /**
     * Selects the icon page: 0 covers table entries 0 to 8 and 1 covers 9 to 17, and 1 - pageIndex
     * toggles between them.
     */
    public int pageIndex;
    public boolean multiLine;
    public static String goodsInfo;
    /**
     * Set when any "(num...)" option appears; a submitted value whose first character is not a
     * digit is then rejected.
     */
    public boolean numeric = false;
    /**
     * Kept so the form can be rebuilt from scratch when a numeric entry is rejected.
     */
    public String template;

    static {
        MultiME.classLoaded("pp");
    }

    public NumpadInputScreen() {
        MainCanvas5.lastPointerPos = null;
    }

    /**
     * Builds a Form or TextBox from a template: the digit at index 6 gives the field count,
     * options in parentheses follow up to '>', then the labels and default values.
     */
    public final void parseTemplate(String template) {
        this.template = template;
        // Options start right after the count digit at index 6; with no count digit they start at
        // index 6 itself.
        int cursor = 7;
        int headerEnd = template.indexOf(62);
        char countChar;
        int fieldCount;
        // Only a digit from 1 to 8 is taken as the field count; any other character means a single
        // field.
        if((countChar = template.charAt(6)) > '0' && countChar < '9') {
            fieldCount = (char)(countChar - 48);
        }
        else {
            fieldCount = 1;
            cursor = 6;
        }

        fields = new TextField[fieldCount];

        for(int i = 0; i < fields.length; ++i) {
            // Each field starts with no constraints and room for 500 characters until an option
            // narrows it.
            fields[i] = new TextField("", "", 500, 0);
        }

        String title = "";
        String footer = null;
        // Only numeric is reset here; prefix, allowInsert, emoteMode and multiLine keep any value
        // set by an earlier parse on the same instance.
        numeric = false;
        int phone = 0;
        // The last size option seen becomes the TextBox capacity; 32 when there is none.
        int maxSize = 32;
        // Options run from the cursor up to '>'. For example, with "(num-1)(20)>" the first option
        // makes field 1 numeric, and the second sets field 0's max size to 20, because "20" has no
        // "-N" suffix.
        while(cursor >= 0 && cursor < headerEnd) {
            if(template.startsWith("(x:", cursor)) {
                prefix = template.substring(cursor + 3, template.indexOf(41, cursor));
            }
            else if(template.startsWith("(t:", cursor)) {
                title = template.substring(cursor + 3, template.indexOf(41, cursor));
            }
            else if(template.startsWith("(@)", cursor)) {
                allowInsert = true;
            }
            else if(template.startsWith("(%)", cursor)) {
                emoteMode = true;
            }
            else if(template.startsWith("(num", cursor)) {
                fields[fieldIndex(template, cursor)].setConstraints(TextField.NUMERIC);
                numeric = true;
            }
            else if(template.startsWith("(phone", cursor)) {
                fields[fieldIndex(template, cursor)].setConstraints(TextField.PHONENUMBER);
                phone = 1;
            }
            else if(template.startsWith("(box)", cursor)) {
                multiLine = true;
            }
            else if(template.startsWith("(", cursor)) {
                // A size may carry a field suffix, as in "(20-1)", so the number ends at '-' when
                // that comes before this option's ')'.
                int sizeEnd = template.indexOf(45, cursor);
                if(sizeEnd < 0 || sizeEnd > template.indexOf(41, cursor)) {
                    sizeEnd = template.indexOf(41, cursor);
                }

                int size = Integer.parseInt(template.substring(cursor + 1, sizeEnd));
                int index = fieldIndex(template, cursor);
                fields[index].setMaxSize(size);
                maxSize = size;
            }

            // Every option, matched or not, moves the cursor to just past its own ')'.
            cursor = template.indexOf(41, cursor) + 1;
        }

        if(!multiLine) {
            int footerStart;
            if((footerStart = template.indexOf(31, headerEnd)) > 0) {
                footer = template.substring(footerStart + 1);
                template = template.substring(0, footerStart);
            }

            Tokenizer4.begin(template, headerEnd + 1, "\u001e");
            int index = 0;
            String token;
            while((token = Tokenizer4.nextToken()) != null) {
                int separator;
                if((separator = token.indexOf(29)) > 0) {
                    fields[index].setLabel(token.substring(0, separator));
                    int constraints = fields[index].getConstraints();
                    // Constraints are cleared while the default is set, because MIDP's setString
                    // rejects text that a NUMERIC or PHONENUMBER constraint does not allow; the
                    // constraint is put back afterwards.
                    fields[index].setConstraints(0);
                    fields[index].setString(token.substring(separator + 1));
                    fields[index].setConstraints(constraints);
                }
                else {
                    fields[index].setLabel(token);
                }

                // Once every field has a label, remaining tokens are ignored.
                if(++index == fields.length) {
                    break;
                }
            }

            Form form = new Form(title);
            for(int i = 0; i < fields.length; ++i) {
                form.append(fields[i]);
            }

            if(footer != null) {
                form.append(footer);
            }

            currentForm = form;
        }
        else {
            TextBox box = new TextBox(title, "", maxSize, 0);
            // A phone option takes precedence over a numeric one for the single TextBox.
            if(phone != 0) {
                box.setConstraints(TextField.PHONENUMBER);
            }
            else if(numeric) {
                box.setConstraints(TextField.NUMERIC);
            }

            String body = template.substring(headerEnd + 1);
            int separator;
            if((separator = body.indexOf(29)) > 0) {
                box.setTitle(body.substring(0, separator));
                box.setString(body.substring(separator + 1));
            }
            else {
                box.setTitle(body);
            }

            currentForm = box;
        }

        // Type 4 is Command.OK; its label is what commandAction compares against to submit.
        currentForm.addCommand(new Command("\u786e\u5b9a", 4, 1));
        // Type 2 is Command.BACK; its label decides whether commandAction goes back or handles
        // insertion.
        if(!allowInsert && !emoteMode) {
            currentForm.addCommand(new Command("\u8fd4\u56de", 2, 2));
        }
        else {
            currentForm.addCommand(new Command("\u63D2\u5165", 2, 2));
        }

        currentForm.setCommandListener(this);
        MainCanvas5.showDisplayable(currentForm);
    }

    /**
     * Reads the field index written as a trailing "-N" before ')'; defaults to 0.
     */
    private static int fieldIndex(String template, int start) {
        // The character just before ')' must be a digit, and the one before it must be '-'. For
        // example, "(phone-2)" gives 2, while "(num)" gives 0.
        int last = template.indexOf(41, start) - 1;
        char digit;
        if((digit = template.charAt(last)) >= '0' && digit <= '9' && template.charAt(last - 1) == '-') {
            return template.charAt(last) - 48;
        }
        return 0;
    }

    public final void commandAction(Command cmd, Displayable d) {
        // When MultiME's preview returns true, the command is treated as handled and nothing below
        // runs.
        if(MultiME.previewCommandAction(this, cmd, d)) {
            return;
        }

        // Only commands from the screen built by the latest parseTemplate are handled.
        if(d == currentForm) {
            String filtered = null;
            if (multiLine)
            {
                filtered = filterEmoticons(((TextBox)currentForm).getString());
            }
            else
            {
                filtered = filterEmoticons(fields[0].getString());

                // joins every field with the record separator
                for (int i = 1; i < fields.length; i++)
                {
                    filtered += '\u001e' + filterEmoticons(fields[i].getString());
                }
            }

            if("\u786e\u5b9a".equals(cmd.getLabel())) {
                MainCanvas5.showDisplayable(MainCanvas5.instance);
                // An empty entry with a prefix starting "chatfb" is dropped without sending
                // anything.
                if("".equals(filtered) && prefix.startsWith("chatfb")) {
                    return;
                }

                // For example, "-5" is rejected because '-' is below '0'. parseTemplate then
                // rebuilds and reshows the form with the template's defaults, discarding what was
                // typed.
                if(numeric && filtered.length() > 0 && (filtered.charAt(0) < 48 || filtered.charAt(0) > 57)) {
                    parseTemplate(template);
                    return;
                }

                String message = prefix + filtered;
                if("".equals(message)) {
                    // A message empty even with the prefix is sent as "?".
                    MainCanvas5.dispatchMessage("?");
                        return;
                }

                if(goodsMarker != null) {
                    int marker = message.indexOf(goodsMarker);
                    if(marker != -1) {
                        message += "{goods}" + goodsInfo + "|" + goodsExtra;
                        goodsMarker = null;
                        goodsInfo = null;
                        goodsExtra = null;
                    }
                }

                // MainCanvas5.appState is cleared before the message is dispatched.
                MainCanvas5.appState = null;

                MainCanvas5.dispatchMessage(message);
                return;
            }

            // This literal matches the BACK-type label that parseTemplate uses when allowInsert or
            // emoteMode is set.
            if("插入".equals(cmd.getLabel())) {
                MainCanvas5.showDisplayable(MainCanvas5.instance);
                // In emote mode the same menu string is queued whether or not the goods marker
                // appears in the text.
                if(emoteMode) {
                    if(goodsMarker != null) {
                        int markerPos = filtered.indexOf(goodsMarker);
                        if(markerPos != -1) {
                            MainCanvas5.messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                        }
                        else {
                            MainCanvas5.messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                        }

                        return;
                    }

                    MainCanvas5.messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                    return;
                }

                // With the goods marker already in the text, the first three menu entries use
                // "hasgoods" in place of their own names.
                if(allowInsert) {

                    if(goodsMarker != null) {
                        int markerPos = filtered.indexOf(goodsMarker);
                        if(markerPos != -1) {
                            MainCanvas5.messageQueue.addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                        }
                        else {
                            MainCanvas5.messageQueue.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                        }

                        return;
                    }

                    MainCanvas5.messageQueue.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                    return;
                }

                return;
            }

            if("\u8fd4\u56de".equals(cmd.getLabel())) {
                MainCanvas5.showDisplayable(MainCanvas5.instance);
                MainCanvas5.appState = null;

                MainCanvas5.dispatchMessage(prefix + '\u001d' + "back");

                return;
            }

            return;
        }
    }

    /**
     * Removes control characters and unmatched braces; unknown {code} emoticons become {:-D}.
     */
    private static String filterEmoticons(final String msg) {
        // Open-brace positions are kept as a stack. Edits only happen at or after the most recent
        // '{', so the positions of earlier braces on the stack stay valid.
        final StringBuffer buffer = new StringBuffer(msg);
        final Vector openBraces = new Vector();
        int pos;
        for(pos = 0; pos < buffer.length(); ++pos) {
            // Every character below 32, including newline and carriage return, is removed, and pos
            // steps back so the shifted character is checked.
            if(buffer.charAt(pos) == 10 || buffer.charAt(pos) == 13 || buffer.charAt(pos) < 32) {
                buffer.deleteCharAt(pos);
                --pos;
            }
            else if(buffer.charAt(pos) == 123) {
                openBraces.addElement(new Integer(pos));
            }
            else if(buffer.charAt(pos) == 125) {
                if(openBraces.size() != 0) {
                    int open = ((Integer)openBraces.lastElement()).intValue();
                    openBraces.removeElementAt(openBraces.size() - 1);
                    int known = 0;
                    // The brace name is matched against MainCanvas5.tableNames; a known code is
                    // left as written.
                    String name = buffer.toString().substring(open + 1, pos);
                    int i = 0;
                    while(i < MainCanvas5.tableNames.length) {
                        if(name.equals(MainCanvas5.tableNames[i])) {
                            known = 1;
                            break;
                        }

                        ++i;
                    }

                    // For example, "a{zz}b}" with unknown "zz" becomes "a{:-D}b}". Then pos = open
                    // + 4 lands on the replacement's '}', so scanning resumes after it, and the
                    // stray final '}' is deleted, giving "a{:-D}b".
                    if(known == 0) {
                        buffer.delete(open, pos + 1);
                        buffer.insert(open, "{:-D}");
                        pos = open + 4;
                    }
                }
                else {
                    buffer.deleteCharAt(pos);
                    --pos;
                }
            }
        }

        // Unclosed '{' characters are removed from last to first, so deleting one never shifts the
        // positions still waiting on the stack.
        while(openBraces.size() > 0) {
            buffer.deleteCharAt(((Integer)openBraces.lastElement()).intValue());
            openBraces.removeElementAt(openBraces.size() - 1);
        }

        return buffer.toString();
    }

    @Override
    public final void paint(final Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setFont(MainCanvas5.font);
        // The title bar is at least 100 pixels wide, or wider when the title text needs more; that
        // width is used only on screens 208 or more pixels wide.
        int titleWidth = MainCanvas5.font.stringWidth("\u6309\u6570\u5B57\u952E\u9009\u62E9");
        if(titleWidth <= 100) {
            titleWidth = 100;
        }

        g.setClip(0, 0, width, height);
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        int boxHeight = 100;
        if(100 > height) {
            boxHeight = height;
        }

        // The box is 100 pixels high or the screen height if smaller. For example, with a box
        // height of 100 and a font height of 16, each of the three rows gets (100 - 16 - 8) / 3 =
        // 25 pixels.
        int rowHeight = (boxHeight - MainCanvas5.fontHeight - 8) / 3;
        int left = (width - 100) / 2;
        int top = (height - boxHeight) / 2;
        if(MainCanvas5.screenWidth >= 208) {
            g.setColor(16777215);
            g.fillRect((width - titleWidth) / 2, top, titleWidth, boxHeight);
            g.setColor(0);
            g.drawRect((width - titleWidth) / 2, top, titleWidth - 1, boxHeight - 1);
            g.fillRect((width - titleWidth) / 2 + 2, top + 2, titleWidth - 4, MainCanvas5.fontHeight);
        }
        else {
            g.setColor(16777215);
            g.fillRect(left, top, 100, boxHeight);
            g.setColor(0);
            g.drawRect(left, top, 99, boxHeight - 1);
            g.fillRect(left + 2, top + 2, 96, MainCanvas5.fontHeight);
        }

        g.setColor(16777215);
        // Anchor 17 is HCENTER | TOP, so the title is centred in white over the black bar filled
        // just above.
        g.drawString("\u6309\u6570\u5B57\u952E\u9009\u62E9", width / 2, top + 2, 17);
        g.setColor(0);
        int row = 0;
        for(int rowY = top + 4 + MainCanvas5.fontHeight; row < 3; rowY += rowHeight) {
            int cellX = left + 2;
            int column = 0;
            while(column < 3) {
                // Each cell is clipped to 33 pixels wide and one row high. The digit drawn with
                // anchor 20, TOP | LEFT, is followed 10 pixels later by the icon for entry
                // pageIndex * 9 + row * 3 + column.
                g.setClip(cellX, rowY, 33, rowHeight);
                g.drawString(String.valueOf(row * 3 + column + 1), cellX, rowY, 20);
                cellX += 10;
                MainCanvas5.instance.drawIcon(g, cellX, rowY, this.pageIndex * 9 + row * 3 + column);
                cellX += 23;
                ++column;
            }

            ++row;
        }

        MainCanvas5.instance.drawSign(g, left + 2, top + boxHeight - 11, 0);
        MainCanvas5.instance.drawSign(g, left + 87, top + boxHeight - 11, 1);
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

	public final void pointerPressed(final int x, final int y) {
        int boxHeight = 100;
		if(100 > this.getHeight()) {
			boxHeight = this.getHeight();
		}

		int left = (this.getWidth() - 100) / 2;
		int top = (this.getHeight() - boxHeight) / 2;
		int[] point = new int[]{x, y};
		// Taps in the areas (left, top + 90, 30, 10) and (left + 70, top + 90, 30, 10), near the
		// two drawn signs, switch the icon page instead of picking a cell.
		if(!MainCanvas5.isInsideRect(point, left, top + 90, 30, 10) && !MainCanvas5.isInsideRect(point, left + 70, top + 90, 30, 10)) {
			int rowHeight = (boxHeight - MainCanvas5.fontHeight - 8) / 3;
			int gridTop = top + 4 + MainCanvas5.fontHeight;
			if(x >= left + 2 && x < left + 2 + 99 && y >= gridTop && y < gridTop + rowHeight * 3) {
				// For example, with a width of 176, left is 38. A tap at x = 110 gives column (110
				// - 40) / 33 = 2, and at y = gridTop + 30 with 25-pixel rows gives row 1, so the
				// index is 5 on page 0 or 14 on page 1.
				int index = (x - left - 2) / 33 + (y - gridTop) / rowHeight * 3 + this.pageIndex * 9;
				String text = this.fields[0].getString() + "{" + MainCanvas5.tableNames[index] + "}";
				// The code is appended only if the result still fits the field's max size; the
				// form is shown again either way.
				if(text.length() <= this.fields[0].getMaxSize()) {
					this.fields[0].setString(text);
				}

				MainCanvas5.showDisplayable(this.currentForm);
				return;
			}
			else if(MainCanvas5.isInsideRect(point, 0, MainCanvas5.screenHeight - 20, 50, MainCanvas5.screenHeight) || MainCanvas5.isInsideRect(point, MainCanvas5.screenWidth - 50, MainCanvas5.screenHeight - 20, 50, MainCanvas5.screenHeight)) {
			MainCanvas5.showDisplayable(this.currentForm);
			}
		}
		else {
			this.pageIndex = 1 - this.pageIndex;
            this.repaint();
		}
	}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("pp");
    }

    public void __keyPressed(final int keyCode) {
		// Key codes 49 to 57 are '1' to '9' and select entry pageIndex * 9 + (keyCode - 49); for
		// example, '5' on page 1 picks entry 13.
		if(keyCode >= 49 && keyCode <= 57) {
			String text;
			if((text = fields[0].getString() + "{" + MainCanvas5.tableNames[pageIndex * 9 + (keyCode - 49)] + "}").length() <= fields[0].getMaxSize()) {
				fields[0].setString(text);
			}

			MainCanvas5.showDisplayable(currentForm);
			return;
		}

		// Among these codes, -3 and -4 toggle the page, while -6 and -7 return to the form
		// unchanged.
		switch(keyCode) {
			case 52:
			case -3:
			case -4:
			case 54:
			{
				pageIndex = 1 - pageIndex;
				this.repaint();
				break;
			}

			case -6:
			case -7: {
				MainCanvas5.showDisplayable(currentForm);
			}
		}
    }
    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }
    public void __keyRepeated(final int keyCode) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }
    public void __keyReleased(final int keyCode) {
    }

    /**
     * Clears the three static goods fields, so no goods tag is attached to a later message.
     */
    public static void staticSuperCleaningRoutine() {
        goodsExtra = null;
        goodsMarker = null;
        goodsInfo = null;
    }
}
