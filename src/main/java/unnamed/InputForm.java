/*
 * Builds a text-entry screen from a compact spec string and sends what the user types as a game
 * command. build parses the spec into TextFields and shows them either in a Form or in a single
 * TextBox, with OK and back/insert commands. commandAction sanitizes and joins the input, adds the
 * prefix and the cached goods data, and passes the result to GameCanvas.sendCommand. The canvas
 * itself draws a two-page 3x3 grid of item icons, and a digit key or a tap appends "{name}" from
 * GameCanvas.itemNames to the first field before returning to the form. The static goods cache is
 * shared across instances and is cleared once it has been used.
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
 * Custom text entry/菜单 screen.
 */
public final class InputForm extends Canvas implements CommandListener, PublicKeys
{
    /**
     * Static goods insertion cache.
     */
    public static String goodsMatch, goodsName, goodsSuffix;

    /**
     * Display object (Form or TextBox).
     */
    public Displayable screen;

    /**
     * Text fields.
     */
    public TextField[] fields;

    /**
     * Command prefix.
     */
    public String prefix;

    /**
     * Whether numeric input was requested.
     */
    public boolean numeric = false;

    /**
     * Mode flags.
     */
    public boolean useTextBox;
    /**
     * Set by the "(@)" spec option; with percentMode it replaces the 返回 command with 插入, and build
     * only ever sets these to true.
     */
    public boolean insertMode;
    /**
     * Set by "(%)"; on 插入 it offers only the emoticon menu, while insertMode also offers goods,
     * pets and mounts.
     */
    public boolean percentMode;

    /**
     * Icon grid page (0/1).
     */
    public int page;

    /**
     * Original spec (for rebuild).
     */
    public String spec;

    /**
     * Registers the class with MultiME under its fixed tag when it is first loaded.
     */
    static
    {
        MultiME.classLoaded("bd");
    }

    public InputForm()
    {
        // With an empty prefix, commandAction sends the joined text as is; build replaces the
        // prefix only when the spec has an "(x:...)" option.
        prefix = "";
        GameCanvas.dragPos = null;
    }

    public final void build(String spec)
    {
        this.spec = spec;

        // fieldCount also serves as the index where option scanning starts: 7 after a count digit,
        // otherwise 6 with a single field.
        int fieldCount = 7;
        int fieldLimit = spec.indexOf(62); // '>'
        char countChar = spec.charAt(fieldCount - 1);

        // Both comparisons are strict, so '0' and '9' fall into the single-field case.
        if (countChar <= 48 || countChar >= 57) // '0' .. '9'
        {
            fieldCount = 6;
            countChar = 1;
        }
        else
        {
            // Turns the digit character into its value, e.g. '3' gives three fields.
            countChar = (char) (countChar - 48);
        }

        // 输入框初始化
        this.fields = new TextField[countChar];
        for (int i = 0; i < this.fields.length; i++)
        {
            // Every field starts unconstrained with room for 500 characters; the option loop then
            // narrows constraints and sizes field by field.
            this.fields[i] = new TextField("", "", 500, TextField.ANY);
        }

        String title = "";
        String optionsText = null;
        int maxLen = 32;
        // Records that a "(phone...)" option appeared, so that a TextBox can also take the phone
        // constraint.
        int forcePhone = 0;

        this.numeric = false;

        // Each pass handles one "(...)" option and moves pos past its ')'; the loop ends at the
        // '>' that closes the option list.
        for (int pos = fieldCount; pos >= 0 && pos < fieldLimit;)
        {
            if (spec.startsWith("(x:", pos))
            {
                // "(x:abc)" sets the prefix to "abc", which commandAction puts in front of the
                // entered text.
                prefix = spec.substring(pos + 3, spec.indexOf(41, pos));
            }
            else if (spec.startsWith("(t:", pos))
            {
                title = spec.substring(pos + 3, spec.indexOf(41, pos));
            }
            else if (spec.startsWith("(@)", pos))
            {
                insertMode = true;
            }
            else if (spec.startsWith("(%)", pos))
            {
                percentMode = true;
            }
            else if (spec.startsWith("(num", pos))
            {
                // The target field comes from a "-n" suffix before ')', so "(num-2)" constrains
                // field 2 and "(num)" constrains field 0.
                fields[parseIndex(spec, pos)].setConstraints(TextField.NUMERIC);
                numeric = true;
            }
            else if (spec.startsWith("(phone", pos))
            {
                fields[parseIndex(spec, pos)].setConstraints(TextField.PHONENUMBER);
                forcePhone = 1;
            }
            else if (spec.startsWith("(box)", pos))
            {
                useTextBox = true;
            }
            else if (spec.startsWith("(", pos))
            {
                // A bare "(n)" or "(n-i)" sets a maximum length; the number ends at '-' only if
                // that '-' comes before the ')'.
                int limitPos = spec.indexOf(45, pos); // '-'
                if (limitPos < 0 || limitPos > spec.indexOf(41, pos))
                {
                    limitPos = spec.indexOf(41, pos); // ')'
                }

                // For example, "(40-1)" gives field 1 a maximum of 40. A body that is not a number
                // throws NumberFormatException. The last length parsed also sizes the TextBox.
                maxLen = Integer.parseInt(spec.substring(pos + 1, limitPos));
                fields[parseIndex(spec, pos)].setMaxSize(maxLen);
            }

            pos = spec.indexOf(41, pos) + 1; // ')'
        }

        if (!useTextBox)
        {
            int optIdx = spec.indexOf(31, fieldLimit);
            if (optIdx > 0)
            {
                optionsText = spec.substring(optIdx + 1);
                spec = spec.substring(0, optIdx);
            }

            TextTokenizer.init(spec, fieldLimit + 1, "\u001e"); // \u001e 是分隔符

            int idx = 0;
            String line;
            while ((line = TextTokenizer.nextToken()) != null)
            {
                int split = line.indexOf(29);
                if (split > 0)
                {
                    fields[idx].setLabel(line.substring(0, split));
                    int prevConstraints = fields[idx].getConstraints();
                    // The constraints are set to ANY while the default text is stored, because a
                    // NUMERIC or PHONENUMBER field throws IllegalArgumentException for text that
                    // does not fit; the old constraints are restored afterwards.
                    fields[idx].setConstraints(0);
                    fields[idx].setString(line.substring(split + 1));
                    fields[idx].setConstraints(prevConstraints);
                }
                else
                {
                    fields[idx].setLabel(line);
                }

                idx++;
                // Labels beyond the field count are ignored.
                if (idx == fields.length)
                {
                    break;
                }
            }

            Form form = new Form(title);
            for (int i = 0; i < fields.length; i++)
            {
                form.append(fields[i]);
            }

            if (optionsText != null)
            {
                form.append(optionsText);
            }

            this.screen = form;
        }
        else
        {
            // TextBox mode shows a single box whatever the field count, sized by the last parsed
            // length (32 if there is none); the phone constraint takes priority over numeric.
            TextBox box = new TextBox(title, "", maxLen, TextField.ANY);
            if (forcePhone != 0)
            {
                box.setConstraints(TextField.PHONENUMBER);
            }
            else if (numeric)
            {
                box.setConstraints(TextField.NUMERIC);
            }

            String sub;
            int split = (sub = spec.substring(fieldLimit + 1)).indexOf(29);
            if (split > 0)
            {
                box.setTitle(sub.substring(0, split));
                box.setString(sub.substring(split + 1));
            }
            else
            {
                box.setTitle(sub);
            }

            this.screen = box;
        }

        // Command type 4 is Command.OK and 2 is Command.BACK. commandAction dispatches on these
        // exact labels, so any change to a label here must also be made there.
        screen.addCommand(new Command("确定", 4, 1));
        if (insertMode || percentMode)
        {
            screen.addCommand(new Command("插入", 2, 2));
        }
        else
        {
            screen.addCommand(new Command("返回", 2, 2));
        }

        screen.setCommandListener(this);
        GameCanvas.setDisplay(screen);
    }

    /**
     * Returns the digit just before the ')' at or after pos if a '-' precedes it, otherwise 0.
     * "(phone-3)" gives 3 and "(phone)" gives 0; only one digit is read, so indexes run from 0 to
     * 9.
     */
    private static int parseIndex(String spec, int pos)
    {
        int e = spec.indexOf(41, pos) - 1; // ')'

        char index = spec.charAt(e);
        if (index >= 48 && index <= 57 && spec.charAt(e - 1) == 45) // '-'
        {
            return spec.charAt(e) - 48; // '0'
        }
        else
        {
            return 0;
        }
    }

    @Override
    public final void commandAction(Command cmd, Displayable d)
    {
        // MultiME gets the first chance at the command, and a true result stops all handling here.
        if(MultiME.previewCommandAction(this, cmd, d)) return;

        // Events from any other displayable, such as a form that a later build has replaced, are
        // ignored.
        if (d != this.screen) return;

        String arg = null;

        if (useTextBox)
        {
            TextBox box = (TextBox) screen;
            arg = sanitize(box.getString());
        }
        else
        {
            arg = sanitize(fields[0].getString());

            for (int i = 1; i < fields.length; i++)
            {
                arg = arg + "\u001e" + sanitize(fields[i].getString()); // \u001e 是分隔符
            }
        }

        if ("确定".equals(cmd.getLabel()))
        {
            // The game canvas is shown again before any check, so the chatfb early return below
            // just closes the form.
            GameCanvas.setDisplay(GameCanvas.instance);

            // chatfb 命令的输入不能为空
            if ("".equals(arg) && prefix.startsWith("chatfb"))
            {
                return;
            }

            // If any field was numeric and the joined value does not start with a digit,
            // build(spec) recreates and reshows the form, and the typed text is lost.
            if (numeric && arg.length() > 0) // 数字输入的首字符必须是数字
            {
                if (arg.charAt(0) < '0' || arg.charAt(0) > '9')
                {
                    build(spec);
                    return;
                }
            }

            String cmdArg = prefix + arg;
            // An empty prefix combined with empty input sends "?" instead.
            if ("".equals(cmdArg))
            {
                GameCanvas.sendCommand("?");
                return;
            }

            // If the command contains the cached match text, "{goods}", the suffix, '|' and the
            // name are appended once, and the cache is cleared so later commands are unaffected.
            if (goodsMatch != null && cmdArg.indexOf(goodsMatch) != -1)
            {
                cmdArg = cmdArg + "{goods}" + goodsSuffix + "|" + goodsName;

                goodsMatch = null;
                goodsSuffix = null;
                goodsName = null;
            }
            GameCanvas.stateHolder = null;
            GameCanvas.sendCommand(cmdArg);
        }
        else if ("插入".equals(cmd.getLabel()))
        {
            GameCanvas.setDisplay(GameCanvas.instance);

            // In percent mode, both branches add the same emoticon-only menu message to
            // GameCanvas.messages.
            if (percentMode)
            {
                if (goodsMatch != null && arg.indexOf(goodsMatch) != -1)
                {
                    GameCanvas.messages.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                    return;
                }
                else
                {
                    GameCanvas.messages.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                    return;
                }
            }

            if (insertMode)
            {
                // Insert mode offers "hasgoods" entries when the text already contains the cached
                // match text, and plain goods, pet and mount entries otherwise.
                if (goodsMatch != null && arg.indexOf(goodsMatch) != -1)
                {
                    GameCanvas.messages.addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                    return;
                }
                else
                {
                    GameCanvas.messages.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                    return;
                }
            }
        }
        else if ("返回".equals(cmd.getLabel()))
        {
            GameCanvas.setDisplay(GameCanvas.instance);
            GameCanvas.stateHolder = null;
            GameCanvas.sendCommand(prefix + '\u001d' + "back"); // \u001d 是分隔符
        }
    }

    /**
     * Sanitize input: remove control chars and unmatched braces; unknown {names} become {:-D}.
     */
    private static String sanitize(String input)
    {
        // Edits the text in place and keeps a stack of '{' positions. The stacked positions stay
        // valid because every deletion or replacement happens at or after the top entry.
        StringBuffer sb = new StringBuffer(input);
        Vector braceStack = new Vector();

        int i = 0;
        while (i < sb.length())
        {
            char c = sb.charAt(i);

            // Every character below 32, '\n' and '\r' included, is dropped; continue skips the
            // increment so the character that shifts into i gets checked.
            if (c == 10 || c == 13 || c < 32) // '\n' or '\r' or below space
            {
                sb.deleteCharAt(i);
                continue;
            }

            if (c == 123) // '{'
            {
                braceStack.addElement(new Integer(i));
            }
            else if (c == 125) // '}'
            {
                if (braceStack.size() != 0)
                {
                    int b = ((Integer) braceStack.lastElement()).intValue();
                    braceStack.removeElementAt(braceStack.size() - 1);

                    // The text between matching braces is kept only if it exactly equals an entry
                    // of GameCanvas.itemNames.
                    String name = sb.toString().substring(b + 1, i);

                    boolean found = false;
                    for (int idx = 0; idx < GameCanvas.itemNames.length; idx++)
                    {
                        if (name.equals(GameCanvas.itemNames[idx]))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        // For example, "hi{foo}" with an unknown foo becomes "hi{:-D}"; setting i
                        // = b + 4 lands on the new '}', so the i++ below resumes just after it.
                        sb.delete(b, i + 1);
                        sb.insert(b, "{:-D}");
                        i = b + 4;
                    }
                }
                else
                {
                    // A '}' with no open '{' is removed, and i-- cancels the i++ so the character
                    // shifted into i gets examined.
                    sb.deleteCharAt(i);
                    i--;
                }
            }

            i++;
        }

        // Unclosed '{' are removed from last to first, so the earlier positions stay valid after
        // each deletion; "a{b" becomes "ab".
        while (braceStack.size() > 0)
        {
            int pos = ((Integer) braceStack.lastElement()).intValue();
            sb.deleteCharAt(pos);
            braceStack.removeElementAt(braceStack.size() - 1);
        }

        return sb.toString();
    }

    /**
     * Draws the icon picker: a centred dialog 100 wide and at most 100 tall, with a title bar, a
     * 3x3 grid and page signs at the bottom corners. pointerPressed recomputes the same geometry
     * to map taps, so any change here must be matched there.
     */
    public final void paint(final Graphics g)
    {
        // Get screen dimensions
        int canvasHeight = getHeight();
        int canvasWidth = getWidth();

        g.setFont(GameCanvas.font);

        // Calculate dialog dimensions
        int dialogWidth = 100;
        int hintWidth = GameCanvas.font.stringWidth("按数字键选择");

        // Clear canvas
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        int dialogHeight = 100 > canvasHeight ? canvasHeight : 100;

        // The three rows share the space under the title bar. With fontHeight 16 and a height of
        // 100, each row is (100 - 16 - 8) / 3 = 25 pixels.
        int cellSize = (dialogHeight - GameCanvas.fontHeight - 8) / 3;

        int dialogX = (canvasWidth - dialogWidth) / 2;
        int dialogY = (canvasHeight - dialogHeight) / 2;

        // Draw dialog background
        if (GameCanvas.screenWidth >= 208)
        {
            // On screens at least 208 wide, the background and title bar widen to fit the hint
            // text, but the grid still starts at dialogX.
            hintWidth = (hintWidth > dialogWidth) ? hintWidth : dialogWidth;

            // Background
            g.setColor(0xFFFFFF);
            g.fillRect((canvasWidth - hintWidth) / 2, dialogY, hintWidth, dialogHeight);

            // Borders
            g.setColor(0x000000);
            g.drawRect((canvasWidth - hintWidth) / 2, dialogY, hintWidth - 1, dialogHeight - 1);
            g.fillRect((canvasWidth - hintWidth) / 2 + 2, dialogY + 2, hintWidth - 4, GameCanvas.fontHeight);
        }
        else
        {
            // Background
            g.setColor(0xFFFFFF);
            g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);

            // Borders
            g.setColor(0x000000);
            g.drawRect(dialogX, dialogY, dialogWidth - 1, dialogHeight - 1);
            g.fillRect(dialogX + 2, dialogY + 2, dialogWidth - 4, GameCanvas.fontHeight);
        }

        // Draw title
        g.setColor(0xFFFFFF);
        // Anchor 17 is HCENTER|TOP, which centres the hint on the canvas.
        g.drawString("按数字键选择", canvasWidth / 2, dialogY + 2, 17);

        // Draw item grid
        g.setColor(0x000000);
        int currentY = dialogY + 4 + GameCanvas.fontHeight;

        for (int row = 0; row < 3; row++)
        {
            int currentX = dialogX + 2;

            for (int col = 0; col < 3; col++)
            {
                // Draw key number
                g.setClip(currentX, currentY, 33, cellSize);
                // Each cell is 33 wide: a 10-pixel key digit (anchor 20 is TOP|LEFT) and a
                // 23-pixel icon, and the clip keeps both inside the cell.
                g.drawString(String.valueOf(row * 3 + col + 1), currentX, currentY, 20);
                // The slot index is page * 9 + row * 3 + col, so page 0 shows slots 0 to 8 and
                // page 1 shows slots 9 to 17.
                currentX += 10;

                // Draw item icon
                GameCanvas.instance.drawSlotIcon(g, currentX, currentY, page * 9 + row * 3 + col);
                currentX += 23;
            }

            currentY += cellSize;
        }

        // Draw navigation signs
        GameCanvas.instance.drawSignIcon(g, dialogX + 2, dialogY + dialogHeight - 11, 0);
        // Sign 0 sits in the bottom-left corner and sign 1 in the bottom-right; pointerPressed
        // treats the 30x10 areas there as the page switch.
        GameCanvas.instance.drawSignIcon(g, dialogX + 87, dialogY + dialogHeight - 11, 1);
    }

    /**
     * Key events go to MultiME.globalKeyPressed; this screen's own key handling is in __keyPressed
     * below.
     */
    public void keyPressed(int keyCode)
    {
        MultiME.globalKeyPressed(this, keyCode);
    }
    public void __keyPressed(int keyCode)
    {
        // Key codes 0x31 to 0x39 are '1' to '9'. For example, '5' on page 1 picks itemNames[4 +
        // 9], which is itemNames[13].
        if (keyCode >= 0x31 && keyCode <= 0x39)// 数字键 1~9
        {
            String str = fields[0].getString() + "{" + GameCanvas.itemNames[keyCode - 0x31 + page * 9] + "}";
            // The tag is appended only if the whole field still fits its maximum size; otherwise
            // it is dropped, but the form is shown again in both cases.
            if (str.length() <= fields[0].getMaxSize())
            {
                fields[0].setString(str);
            }

            GameCanvas.setDisplay(screen);
        }
        else if (keyCode == -6 || keyCode == -7) // soft keys
        {
            GameCanvas.setDisplay(screen);
        }
        else if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) // 52 是 '4'，54 是 '6'
        {
            // page = 1 - page switches between the two grid pages.
            page = 1 - page;
            repaint();
        }
    }

    public void keyRepeated(int keyCode)
    {
        MultiME.globalKeyRepeated(this, keyCode);
    }
    /**
     * Repeat and release events need no handling on this screen.
     */
    public void __keyRepeated(int keyCode) { }

    public void keyReleased(int keyCode)
    {
        MultiME.globalKeyReleased(this, keyCode);
    }
    public void __keyReleased(int keyCode) { }

    /**
     * Recomputes the dialog geometry used by paint, then checks, in this order, the page-switch
     * corners, the grid and the soft-key corners.
     */
    public final void pointerPressed(int x, int y)
    {
        int canvasHeight = this.getHeight();
        int canvasWidth  = this.getWidth();

        int dialogWidth  = 100;
        int dialogHeight = 100 > canvasHeight ? canvasHeight : 100;

        int dialogX = (canvasWidth  - dialogWidth) / 2;
        int dialogY = (canvasHeight - dialogHeight) / 2;

        int point[] = new int[2];
        point[0] = x;
        point[1] = y;

        // The two 30x10 areas at the bottom left and bottom right of the dialog switch the page,
        // in the same places as the sign icons.
        if (GameCanvas.isInside(point, dialogX, dialogY + 90, 30, 10) || GameCanvas.isInside(point, dialogX + 70, dialogY + 90, 30, 10))
        {
            page = 1 - page;
            repaint();
        }
        else
        {
            if (x >= dialogX && x <= dialogX + dialogWidth && y >= dialogY && y <= dialogY + dialogHeight)// 判断是否在菜单内部
            {
                int cellSize = (dialogHeight - GameCanvas.fontHeight - 8) / 3;
                int gridX = x - dialogX - 2;
                int gridY = y - dialogY - 4 - GameCanvas.fontHeight;
                // Taps on the title bar or the margins, or beyond three columns or three rows, are
                // ignored, and so is any tap when the dialog is too short for a row.
                if (cellSize <= 0 || gridX < 0 || gridY < 0 || gridX >= 33 * 3 || gridY >= cellSize * 3)
                {
                    return;
                }

                int columnIndex = gridX / 33; // 列编号
                int rowIndex    = gridY / cellSize; // 行编号

                // For example, with fontHeight 16 and cellSize 25, a tap at (dialogX + 40, dialogY
                // + 50) gives gridX 38, which is column 1, and gridY 30, which is row 1, so slot 4
                // on page 0 or slot 13 on page 1.
                int slotIndex   = columnIndex + rowIndex * 3 + page * 9;

                String str = fields[0].getString() + "{" + GameCanvas.itemNames[slotIndex] + "}";
                if (str.length() <= fields[0].getMaxSize())
                {
                    fields[0].setString(str);
                }

                GameCanvas.setDisplay(screen);
            }
            else
            {
                // Taps in the 50-pixel-wide strips at the bottom left and bottom right of the
                // screen close the picker and return to the form.
                if (GameCanvas.isInside(point, 0, GameCanvas.screenHeight - 20, 50, GameCanvas.screenHeight)
                 || GameCanvas.isInside(point, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 20, 50, GameCanvas.screenHeight))
                {
                    GameCanvas.setDisplay(screen);
                }
            }
        }
    }

    /**
     * Repeats the MultiME registration done by the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bd");
    }
    
    /**
     * Sets the goods cache back to null, the same state commandAction leaves after it has appended
     * goods data.
     */
    public static void staticSuperCleaningRoutine()
    {
        goodsName = null;
        goodsMatch = null;
        goodsSuffix = null;
    }
}
