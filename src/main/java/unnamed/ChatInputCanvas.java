/*
 * Turns a spec string into a text-entry screen, either a Form of TextFields or one TextBox, and on
 * the OK command sends the typed text, with a prefix, through GameCanvas2.sendCommand. buildScreen
 * must run first, because it creates fields, currentScreen and the commands that commandAction
 * answers. The canvas itself is a 3x3 icon picker with two pages of nine; picking a cell appends a
 * {name} token from GameCanvas2.mapNames to the first field. The static goods fields hold one
 * pending attachment for the next matching message.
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

public final class ChatInputCanvas extends Canvas implements CommandListener, PublicKeys {
    public static void staticSuperCleaningRoutine() {
        goodsValue = null;
        goodsKeyword = null;
        goodsTag = null;
    }

    static {
        MultiME.classLoaded("et");
    }

    /**
     * Reads the field index written as "-N" right before the closing parenthesis.
     */
    private static int readFieldIndex(final String config, int position) {
        // Expects a ')' at or after position. The char before it is the index only when it is a
        // digit preceded by '-', so "(num-2)" gives 2 and "(num)" gives 0. Only one digit is read.
        position = config.indexOf(41, position) - 1;
        char charAt;
        if ((charAt = config.charAt(position)) >= '0' && charAt <= '9' && config.charAt(position - 1) == '-') {
            return config.charAt(position) - 48;
        }

        return 0;
    }

    /**
     * Drops control characters and unmatched braces, and replaces unknown {code} tokens with {:-D}.
     */
    private static String filterEmojiCodes(final String in) {
        // A stack of open-brace positions pairs each '}' with the nearest unmatched '{', so nested
        // codes are checked innermost first. Example: "hi{abc}\n}" becomes "hi{:-D}" when abc is
        // not a map name.
        final StringBuffer stringBuffer = new StringBuffer(in);
        final Vector<Integer> vector = new Vector<Integer>();
        int position = 0;

        while (position < stringBuffer.length()) {
            if (stringBuffer.charAt(position) != '\n' && stringBuffer.charAt(position) != '\r' && stringBuffer.charAt(position) >= ' ') {
                if (stringBuffer.charAt(position) == '{') {
                    vector.addElement(new Integer(position));
                } else if (stringBuffer.charAt(position) == '}') {
                    if (vector.size() == 0) {
                        stringBuffer.deleteCharAt(position);
                        --position;
                    } else {
                        final int intValue = (int) vector.lastElement();
                        vector.removeElementAt(vector.size() - 1);
                        final String substring = stringBuffer.toString().substring(intValue + 1, position);

                        boolean b = false;
                        for (int i = 0; i < GameCanvas2.mapNames.length; ++i) {
                            if (substring.equals(GameCanvas2.mapNames[i])) {
                                b = true;
                                break;
                            }
                        }

                        if (!b) {
                            stringBuffer.delete(intValue, position + 1);
                            stringBuffer.insert(intValue, "{:-D}");
                            // Points at the '}' of the inserted five-char token, so the ++ resumes
                            // right after it. Stack entries below lie before intValue and stay
                            // valid.
                            position = intValue + 4;
                        }
                    }
                }
            } else {
                // Newlines, carriage returns and every other char below space are removed, and
                // stepping back makes the shifted char be examined next.
                stringBuffer.deleteCharAt(position);
                --position;
            }

            ++position;
        }

        // Unclosed '{' chars are removed last first, so each deletion leaves the positions still
        // on the stack valid; "{x" becomes "x".
        while (vector.size() > 0) {
            stringBuffer.deleteCharAt((int) vector.lastElement());
            vector.removeElementAt(vector.size() - 1);
        }

        return stringBuffer.toString();
    }

    public ChatInputCanvas() {
        this.prefix = "";
        GameCanvas2.lastPointer = null;
    }

    public final void buildScreen(String spec) {
        this.spec = spec;
        // If char 6 is a digit from 1 to 8, it gives the field count and options start at 7;
        // otherwise there is one field and options start at 6. The first '>' ends the options.
        int n = 7;
        int index = spec.indexOf('>');
        char charAt;
        final char char1 = charAt = spec.charAt(6);
        if (char1 > '0' && charAt < '9') {
            charAt -= '0';
        } else {
            charAt = 1;
            n = 6;
        }

        this.fields = new TextField[charAt];
        for (int i = 0; i < this.fields.length; ++i) {
            this.fields[i] = new TextField("", "", 500, 0);
        }

        String string = "";
        String s = null;
        this.numericOnly = false;
        int phone = 0;
        int maxSizeForLargeGlyph = 32;

        int endOfExplicitLabel;
        // Walks the parenthesised options, jumping past each ')'. Example: with two fields,
        // "(x:say)(num-1)(20-1)" sets prefix "say", makes fields[1] numeric and caps it at 20
        // chars.
        while (n >= 0 && n < index) {
            if (spec.startsWith("(x:", n)) {
                this.prefix = spec.substring(n + 3, spec.indexOf(41, n));
            } else if (spec.startsWith("(t:", n)) {
                string = spec.substring(n + 3, spec.indexOf(41, n));
            } else if (spec.startsWith("(@)", n)) {
                this.goodsMenu = true;
            } else if (spec.startsWith("(%)", n)) {
                this.emojiMenu = true;
            } else if (spec.startsWith("(num", n)) {
                // Constraint 2 is TextField.NUMERIC and 3 below is PHONENUMBER. The -N index must
                // be below the field count.
                this.fields[readFieldIndex(spec, n)].setConstraints(2);
                this.numericOnly = true;
            } else if (spec.startsWith("(phone", n)) {
                this.fields[readFieldIndex(spec, n)].setConstraints(3);
                phone = 1;
            } else if (spec.startsWith("(box)", n)) {
                this.useTextBox = true;
            } else if (spec.startsWith("(", n)) {
                // A bare "(LEN)" or "(LEN-N)" group; the number ends at a '-' inside the group,
                // else at ')'. The last value is also the TextBox size.
                if ((endOfExplicitLabel = spec.indexOf(45, n)) < 0 || endOfExplicitLabel > spec.indexOf(41, n)) {
                    endOfExplicitLabel = spec.indexOf(41, n);
                }

                maxSizeForLargeGlyph = Integer.parseInt(spec.substring(n + 1, endOfExplicitLabel));
                this.fields[readFieldIndex(spec, n)].setMaxSize(maxSizeForLargeGlyph);
            }

            n = spec.indexOf(41, n) + 1;
        }

        if (!this.useTextBox) {
            // Text after a 0x1F char is cut off and shown as a plain string item below the fields.
            if ((endOfExplicitLabel = spec.indexOf('\u001f', index)) > 0) {
                s = spec.substring(endOfExplicitLabel + 1);
                spec = spec.substring(0, endOfExplicitLabel);
            }

            // After '>', one 0x1E-separated token per field holds a label, optionally followed by
            // 0x1D and initial text. Fields without a token keep an empty label.
            Tokenizer2.setSource(spec, index + 1, "\u001e");

            for (int j = 0; j < this.fields.length; ++j) {
                String string2 = Tokenizer2.nextToken();
                if (string2 == null) {
                    break;
                }

                if ((endOfExplicitLabel = string2.indexOf(29)) > 0) {
                    this.fields[j].setLabel(string2.substring(0, endOfExplicitLabel));
                    final int constraints = this.fields[j].getConstraints();
                    // TextField.setString rejects text that breaks the current constraints, so
                    // constraints are set to ANY while the initial text is set and then restored.
                    this.fields[j].setConstraints(0);
                    this.fields[j].setString(string2.substring(endOfExplicitLabel + 1));
                    this.fields[j].setConstraints(constraints);
                } else {
                    this.fields[j].setLabel(string2);
                }
            }

            final Form currentScreen = new Form(string);
            for (int k = 0; k < this.fields.length; ++k) {
                currentScreen.append(this.fields[k]);
            }

            if (s != null) {
                currentScreen.append(s);
            }

            this.currentScreen = currentScreen;
        } else {
            // Uses the last length option, or 32, as its size. Phone wins over numeric, and the
            // label part splits at 0x1D into title and initial text.
            final TextBox instance = new TextBox(string, "", maxSizeForLargeGlyph, 0);
            if (phone != 0) {
                instance.setConstraints(3);
            } else if (this.numericOnly) {
                instance.setConstraints(2);
            }

            final String substring2 = spec.substring(index + 1);
            if ((endOfExplicitLabel = substring2.indexOf(29)) > 0) {
                instance.setTitle(substring2.substring(0, endOfExplicitLabel));
                instance.setString(substring2.substring(endOfExplicitLabel + 1));
            } else {
                instance.setTitle(substring2);
            }

            this.currentScreen = instance;
        }

        // Type 4 is Command.OK and type 2 is Command.BACK. commandAction tells the three labels
        // apart by their text, so these strings must match its checks.
        this.currentScreen.addCommand(new Command("\u786e\u5b9a", 4, 1));
        if (this.goodsMenu || this.emojiMenu) {
            this.currentScreen.addCommand(new Command("\u63d2\u5165", 2, 2));
        } else {
            this.currentScreen.addCommand(new Command("\u8fd4\u56de", 2, 2));
        }

        this.currentScreen.setCommandListener(this);
        GameCanvas2.setScreen(this.currentScreen);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // MultiME may consume the command first. Commands from any screen other than the one last
        // built are ignored.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }

        if (displayable != this.currentScreen) {
            return;
        }

        String s;
        if (this.useTextBox) {
            s = filterEmojiCodes(((TextBox) this.currentScreen).getString());
        } else {
            s = filterEmojiCodes(this.fields[0].getString());
            // Each field is filtered and joined with 0x1E, the separator buildScreen uses for
            // labels.
            for (int i = 1; i < this.fields.length; ++i) {
                s = String.valueOf(s) + '\u001e' + filterEmojiCodes(this.fields[i].getString());
            }
        }

        if ("\u786e\u5b9a".equals(command.getLabel())) {
            GameCanvas2.setScreen(GameCanvas2.instance);
            // An empty entry under a prefix starting with "chatfb" closes the screen without
            // sending.
            if ("".equals(s) && this.prefix.startsWith("chatfb")) {
                return;
            }

            // Only the first char is tested. A non-digit rebuilds the screen from the saved spec,
            // which gives new empty fields.
            if (this.numericOnly && s.length() > 0 && (s.charAt(0) < '0' || s.charAt(0) > '9')) {
                this.buildScreen(this.spec);
                return;
            }

            String string2 = String.valueOf(this.prefix) + s;
            if ("".equals(string2)) {
                GameCanvas2.sendCommand("?");
                return;
            }

            // The goods attachment is added only to a message containing goodsKeyword. It is then
            // cleared, so it is sent once.
            if (goodsKeyword != null && string2.indexOf(goodsKeyword) != -1) {
                string2 = String.valueOf(string2) + "{goods}" + goodsTag + '|' + goodsValue;
                goodsKeyword = null;
                goodsTag = null;
                goodsValue = null;
            }

            GameCanvas2.config = null;
            GameCanvas2.sendCommand(string2);
            return;
        } else if ("\u63d2\u5165".equals(command.getLabel())) {
            GameCanvas2.setScreen(GameCanvas2.instance);
            // Keeps the typed text in the fields and queues a menu message. The goods variant
            // lists other entries when the text already contains goodsKeyword.
            if (this.emojiMenu) {
                if (goodsKeyword != null && s.indexOf(goodsKeyword) != -1) {
                    GameCanvas2.messages.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u8868\u60c5]\u8868\u60c5");
                    return;
                }

                GameCanvas2.messages.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u8868\u60c5]\u8868\u60c5");
                return;
            } else if (this.goodsMenu) {
                if (goodsKeyword != null && s.indexOf(goodsKeyword) != -1) {
                    GameCanvas2.messages.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods hasgoods]\u7269\u54c1|[chatgoods hasgoods]\u5ba0\u7269|[chatgoods hasgoods]\u5750\u9a91|[chatgoods \u8868\u60c5]\u8868\u60c5");
                    return;
                }

                GameCanvas2.messages.addElement("<menu>\u9009\u62e9\u6307\u4ee4\u96c6:|[chatgoods \u7269\u54c1]\u7269\u54c1|[chatgoods \u5ba0\u7269]\u5ba0\u7269|[chatgoods \u5750\u9a91]\u5750\u9a91|[chatgoods \u8868\u60c5]\u8868\u60c5");
                return;
            }
        } else if ("\u8fd4\u56de".equals(command.getLabel())) {
            GameCanvas2.setScreen(GameCanvas2.instance);
            GameCanvas2.config = null;
            // The back command sends the prefix, a 0x1D char and "back".
            GameCanvas2.sendCommand(String.valueOf(this.prefix) + "\u001d" + "back");
        }
    }

    public final void paint(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        graphics.setFont(GameCanvas2.font);
        final int stringWidth;
        // The dialog is at least 100 px wide, or wider if the heading needs it. That width is used
        // only on screens at least 208 px wide.
        final int max = (stringWidth = GameCanvas2.font.stringWidth("\u6309\u6570\u5b57\u952e\u9009\u62e9")) > 100 ? stringWidth : 100;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(Integer.MAX_VALUE);
        graphics.fillRect(0, 0, width, height);
        final int boxHeight = 100 > height ? height : 100;

        // Row height of the grid; with a 100 px box and a 16 px font it is (100 - 16 - 8) / 3 =
        // 25.
        final int n = (boxHeight - GameCanvas2.fontHeight - 8) / 3;
        final int n2 = (width - 100) / 2;
        final int n3 = (height - boxHeight) / 2;
        if (GameCanvas2.screenWidth >= 208) {
            graphics.setColor(Integer.MAX_VALUE);
            graphics.fillRect((width - max) / 2, n3, max, boxHeight);
            graphics.setColor(0);
            graphics.drawRect((width - max) / 2, n3, max - 1, boxHeight - 1);
            graphics.fillRect((width - max) / 2 + 2, n3 + 2, max - 4, GameCanvas2.fontHeight);
        } else {
            graphics.setColor(Integer.MAX_VALUE);
            graphics.fillRect(n2, n3, 100, boxHeight);
            graphics.setColor(0);
            graphics.drawRect(n2, n3, 99, boxHeight - 1);
            graphics.fillRect(n2 + 2, n3 + 2, 96, GameCanvas2.fontHeight);
        }

        graphics.setColor(Integer.MAX_VALUE);
        graphics.drawString("\u6309\u6570\u5b57\u952e\u9009\u62e9", width / 2, n3 + 2, 17);
        graphics.setColor(0);
        int n4 = n3 + 4 + GameCanvas2.fontHeight;
        for (int i = 0; i < 3; ++i) {
            int n5 = n2 + 2;
            for (int j = 0; j < 3; ++j) {
                // Each cell is 33 px wide and clipped to its row. The key number (anchor 20 is TOP
                // | LEFT) is followed 10 px in by icon page * 9 + row * 3 + column.
                graphics.setClip(n5, n4, 33, n);
                graphics.drawString(String.valueOf(i * 3 + j + 1), n5, n4, 20);
                n5 += 10;
                GameCanvas2.instance.drawIcon(graphics, n5, n4, this.page * 9 + i * 3 + j);
                n5 += 23;
            }

            n4 += n;
        }

        GameCanvas2.instance.drawStatusIcon(graphics, n2 + 2, n3 + boxHeight - 11, 0);
        GameCanvas2.instance.drawStatusIcon(graphics, n2 + 87, n3 + boxHeight - 11, 1);
    }

    public void keyPressed(final int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public final void pointerPressed(final int n, final int n2) {
        int max = 100;
        if (max > this.getHeight()) {
            max = this.getHeight();
        }

        final int n3 = (this.getWidth() - 100) / 2;
        final int n4 = (this.getHeight() - max) / 2;
        // Uses the same geometry as paint. A tap on either 30x10 bottom-corner strip of the 100 px
        // box flips page between 0 and 1.
        if (GameCanvas2.hitRect(new int[]{n, n2}, n3, n4 + 90, 30, 10) || GameCanvas2.hitRect(new int[]{n, n2}, n3 + 70, n4 + 90, 30, 10)) {
            this.page = 1 - this.page;
            this.repaint();
            return;
        }

        final int rowHeight = (max - GameCanvas2.fontHeight - 8) / 3;
        final int gridTop = n4 + 4 + GameCanvas2.fontHeight;
        // Outside the grid, only taps near the bottom corners of the screen return to the input
        // screen.
        if (n < n3 + 2 || n >= n3 + 2 + 99 || n2 < gridTop || n2 >= gridTop + rowHeight * 3) {
            if (GameCanvas2.hitRect(new int[]{n, n2}, 0, GameCanvas2.screenHeight - 20, 50, GameCanvas2.screenHeight) || GameCanvas2.hitRect(new int[]{n, n2}, GameCanvas2.screenWidth - 50, GameCanvas2.screenHeight - 20, 50, GameCanvas2.screenHeight)) {
                GameCanvas2.setScreen(this.currentScreen);
            }

            return;
        }

        // Cell index is column + row * 3 + page * 9. With rowHeight 25, a tap 40 px right of the
        // grid edge and 30 px below its top on page 1 gives 1 + 3 + 9 = 13.
        final String string = String.valueOf(this.fields[0].getString()) + '{' + GameCanvas2.mapNames[(n - n3 - 2) / 33 + (n2 - gridTop) / rowHeight * 3 + this.page * 9] + '}';
        // A token that would exceed the field's max size is dropped silently, and the input screen
        // is shown either way.
        if (string.length() <= this.fields[0].getMaxSize()) {
            this.fields[0].setString(string);
        }

        GameCanvas2.setScreen(this.currentScreen);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("et");
    }

    public void __keyPressed(final int n) {
        // Codes 49 to 57 are keys 1 to 9 and pick that cell of the current page; key 3 on page 1
        // gives mapNames[11].
        if (n >= 49 && n <= 57) {
            final String string = String.valueOf(this.fields[0].getString()) + '{' + GameCanvas2.mapNames[n - 49 + this.page * 9] + '}';
            if (string.length() <= this.fields[0].getMaxSize()) {
                this.fields[0].setString(string);
            }

            GameCanvas2.setScreen(this.currentScreen);
            return;
        }

        // Codes -6 and -7 return to the input screen without inserting.
        if (n == -6 || n == -7) {
            GameCanvas2.setScreen(this.currentScreen);
            return;
        }

        if (n == -3 || n == 52 || n == -4 || n == 54) {
            this.page = 1 - this.page;
            this.repaint();
        }
    }

    public void keyRepeated(final int n) {
        MultiME.globalKeyRepeated(this, n);
    }

    public void __keyRepeated(final int n) {
    }

    public void keyReleased(final int n) {
        MultiME.globalKeyReleased(this, n);
    }

    public void __keyReleased(final int n) {
    }

    /**
     * Prepended to every message sent from this screen and set by an (x:...) option.
     */
    public String prefix;
    /**
     * The pending goods attachment: the tag and value follow "{goods}" on the next message
     * containing goodsKeyword.
     */
    public static String goodsValue;
    public static String goodsKeyword;
    public static String goodsTag;
    /**
     * The Form or TextBox built by buildScreen.
     */
    public Displayable currentScreen;
    public TextField[] fields;
    public boolean goodsMenu;
    public boolean emojiMenu;
    /**
     * Picker page, 0 or 1; the grid shows icons page * 9 to page * 9 + 8.
     */
    public int page;
    public boolean useTextBox;
    public String spec;
    public boolean numericOnly = false;
}
