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

public final class TextInputCanvas2 extends Canvas implements CommandListener, PublicKeys {
    public static String goodsValue;
    public static String goodsKey;
    public static String goodsName;
    public Displayable currentDisplay;
    public TextField[] fields;
    public boolean insertMode;
    public boolean emojiMode;
    public int page;
    public String prefix = "";
    public String template;
    public boolean singleBox;
    public boolean numeric = false;
    
    public TextInputCanvas2() {
        MainCanvas2.lastPointer = null;
    }
    
    public final void build(String template) {
        this.template = template;
        int offset = 7;
        int separator = template.indexOf('>');
        char size;
        if ((size = template.charAt(6)) > 48 && size < 57) size = (char)(size - 48);
        else {
            size = '\u0001';
            offset = 6;
        }
        this.fields = new TextField[size];
        for (int i = 0; i < this.fields.length; ++i) this.fields[i] = new TextField("", "", 500, 0);
        String title = "";
        String tip = null;
        this.numeric = false;
        boolean phone = false;
        int width = 32;
        while (offset >= 0 && offset < separator) {
            if (template.startsWith("(x:", offset)) this.prefix = template.substring(offset + 3, template.indexOf(41, offset));
            else if (template.startsWith("(t:", offset)) title = template.substring(offset + 3, template.indexOf(41, offset));
            else if (template.startsWith("(@)", offset)) this.insertMode = true;
            else if (template.startsWith("(%)", offset)) this.emojiMode = true;
            else if (template.startsWith("(num", offset)) {
                this.fields[readFieldIndex(template, offset)].setConstraints(2);
                this.numeric = true;
            }
            else if (template.startsWith("(phone", offset)) {
                this.fields[readFieldIndex(template, offset)].setConstraints(3);
                phone = true;
            }
            else if (template.startsWith("(box)", offset)) this.singleBox = true;
            else if (template.startsWith("(", offset)) {
                int i;
                if ((i = template.indexOf(45, offset)) < 0 || i > template.indexOf(41, offset)) i = template.indexOf(41, offset);
                i = Integer.parseInt(template.substring(offset + 1, i));
                width = i;
                this.fields[readFieldIndex(template, offset)].setMaxSize(i);
            }
            offset = template.indexOf(41, offset) + 1;
        }
        if (!this.singleBox) {
            int tipStart;
            if ((tipStart = template.indexOf('\u001f', separator)) > 0) {
                tip = template.substring(tipStart + 1);
                template = template.substring(0, tipStart);
            }
            TextUtil2.setSource(template, separator + 1, "\u001e");
            int left = 0;
            String right;
            int split;
            while ((right = TextUtil2.nextToken()) != null) {
                if ((split = right.indexOf(29)) > 0) {
                    this.fields[left].setLabel(right.substring(0, split));
                    int constraints = this.fields[left].getConstraints();
                    this.fields[left].setConstraints(0);
                    this.fields[left].setString(right.substring(split + 1));
                    this.fields[left].setConstraints(constraints);
                }
                else this.fields[left].setLabel(right);
                ++left;
                if (left == this.fields.length) break;
            }
            Form form = new Form(title);
            for (int index = 0; index < this.fields.length; ++index) form.append(this.fields[index]);
            if (tip != null) form.append(tip);
            this.currentDisplay = form;
        }
        else {
            TextBox textbox = new TextBox(title, "", width, 0);
            if (phone) textbox.setConstraints(3);
            else if (this.numeric) textbox.setConstraints(2);
            title = template.substring(separator + 1);
            int split;
            if ((split = title.indexOf(29)) > 0) {
                textbox.setTitle(title.substring(0, split));
                textbox.setString(title.substring(split + 1));
            }
            else textbox.setTitle(title);
            this.currentDisplay = textbox;
        }
        this.currentDisplay.addCommand(new Command("确定", 4, 1));
        if (this.insertMode || this.emojiMode) this.currentDisplay.addCommand(new Command("插入", 2, 2));
        else this.currentDisplay.addCommand(new Command("返回", 2, 2));
        this.currentDisplay.setCommandListener(this);
        MainCanvas2.showDisplayable(this.currentDisplay);
    }
    
    private static int readFieldIndex(String param, int start) {
        int end = param.indexOf(41, start) - 1;
        char c;
        if ((c = param.charAt(end)) < 48 || c > 57) return 0;
        if (param.charAt(end - 1) == 45) return param.charAt(end) - 48;
        return 0;
    }
    
    public final void commandAction(Command command, Displayable metaDisplay) {
        if (!MultiME.previewCommandAction(TextInputCanvas2.this, command, metaDisplay) && metaDisplay == this.currentDisplay) {
            String content;
            if (this.singleBox) content = filterEmoji(((TextBox)this.currentDisplay).getString());
            else {
                content = filterEmoji(this.fields[0].getString());
                for (int i = 1; i < this.fields.length; ++i) {
                    content += "\u001e" + filterEmoji(this.fields[i].getString());
                }
            }
            if ("确定".equals(command.getLabel())) {
                MainCanvas2.showDisplayable(MainCanvas2.instance);
                if ("".equals(content) && prefix.startsWith("chatfb")) return;
                if (this.numeric && content.length() > 0 && (content.charAt(0) < '0' || content.charAt(0) > '9')) {
                    build(this.template);
                    return;
                }
                String request;
                if ("".equals(request = this.prefix + content)) {
                    MainCanvas2.sendCommand("?");
                    return;
                }
                if (goodsKey != null && request.indexOf(goodsKey) != -1) {
                    request = request + "{goods}" + goodsName + "|" + goodsValue;
                    goodsKey = null;
                    goodsName = null;
                    goodsValue = null;
                }
                MainCanvas2.session = null;
                MainCanvas2.sendCommand(request);
            }
            else {
                Vector messageQueue;
                if ("插入".equals(command.getLabel())) {
                    MainCanvas2.showDisplayable(MainCanvas2.instance);
                    if (emojiMode) {
                        if (goodsKey != null && content.indexOf(goodsKey) != -1) {
                            MainCanvas2.messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                            return;
                        }
                        messageQueue = MainCanvas2.messageQueue;
                        messageQueue.addElement("<menu>选择指令集:|[chatgoods 表情]表情");
                    }
                    else if (insertMode) {
                        if (goodsKey != null && content.indexOf(goodsKey) != -1) {
                            messageQueue = MainCanvas2.messageQueue;
                            messageQueue.addElement("<menu>选择指令集:|[chatgoods hasgoods]物品|[chatgoods hasgoods]宠物|[chatgoods hasgoods]坐骑|[chatgoods 表情]表情");
                            return;
                        }
                        messageQueue = MainCanvas2.messageQueue;
                        messageQueue.addElement("<menu>选择指令集:|[chatgoods 物品]物品|[chatgoods 宠物]宠物|[chatgoods 坐骑]坐骑|[chatgoods 表情]表情");
                    }
                }
                else if ("返回".equals(command.getLabel())) {
                    MainCanvas2.showDisplayable(MainCanvas2.instance);
                    MainCanvas2.session = null;
                    MainCanvas2.sendCommand(this.prefix + '\u001d' + "back");
                }
            }
        }
    }
    
    private static String filterEmoji(String input) {
        StringBuffer sb = new StringBuffer(input);
        Vector stack = new Vector();
        for (int i = 0; i < sb.length(); ++i) {
            if (sb.charAt(i) == '\n' || sb.charAt(i) == '\r' || sb.charAt(i) < ' ') {
                sb.deleteCharAt(i);
                i = i - 1;
            }
            else if (sb.charAt(i) == '{') stack.addElement(new Integer(i));
            else if (sb.charAt(i) == '}') {
                if (stack.size() != 0) {
                    int start = (Integer)stack.lastElement();
                    stack.removeElementAt(stack.size() - 1);
                    String name = sb.toString().substring(start + 1, i);
                    boolean exists = false;
                    for (int i2 = 0; i2 < MainCanvas2.presetNames.length; ++i2) {
                        if (name.equals(MainCanvas2.presetNames[i2])) {
                            exists = true;
                            break;
                        }
                    }
                    // unknown emoticon names are replaced by the default one
                    if (!exists) {
                        sb.delete(start, i + 1);
                        sb.insert(start, "{:-D}");
                        i = start + 4;
                    }
                }
                else {
                    sb.deleteCharAt(i);
                    i = i - 1;
                }
            }
        }
        // drop unmatched opening braces
        while (stack.size() > 0) {
            sb.deleteCharAt((Integer)stack.lastElement());
            stack.removeElementAt(stack.size() - 1);
        }
        return sb.toString();
    }
    
    public final void paint(Graphics g) {
        int width = this.getWidth();
        int screenHeight = this.getHeight();
        g.setFont(MainCanvas2.font);
        int widthOfStr = MainCanvas2.font.stringWidth("按数字键选择");
        int boxWidth = widthOfStr > 100 ? widthOfStr : 100;
        g.setClip(0, 0, width, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, screenHeight);
        int boxHeight = 100 > screenHeight ? screenHeight : 100;
        int itemHeight = (boxHeight - MainCanvas2.fontHeight - 8) / 3;
        int boxLeft = (width - 100) / 2;
        int boxTop = (screenHeight - boxHeight) / 2;
        if (MainCanvas2.screenWidth >= 208) {
            g.setColor(0xffffff);
            g.fillRect((width - boxWidth) / 2, boxTop, boxWidth, boxHeight);
            g.setColor(0);
            g.drawRect((width - boxWidth) / 2, boxTop, boxWidth - 1, boxHeight - 1);
            g.fillRect((width - boxWidth) / 2 + 2, boxTop + 2, boxWidth - 4, MainCanvas2.fontHeight);
        }
        else {
            g.setColor(0xffffff);
            g.fillRect(boxLeft, boxTop, 100, boxHeight);
            g.setColor(0);
            g.drawRect(boxLeft, boxTop, 99, boxHeight - 1);
            g.fillRect(boxLeft + 2, boxTop + 2, 96, MainCanvas2.fontHeight);
        }
        g.setColor(0xffffff);
        g.drawString("按数字键选择", width / 2, boxTop + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        int top = boxTop + 4 + MainCanvas2.fontHeight;
        // 3x3 grid of icons, one per number key
        for (int i = 0; i < 3; ++i) {
            int left = boxLeft + 2;
            for (int j = 0; j < 3; ++j) {
                g.setClip(left, top, 33, itemHeight);
                g.drawString(String.valueOf(i * 3 + j + 1), left, top, Graphics.TOP | Graphics.LEFT);
                left += 10;
                MainCanvas2.instance.drawIcon(g, left, top, this.page * 9 + i * 3 + j);
                left += 23;
            }
            top += itemHeight;
        }
        MainCanvas2.instance.drawSign(g, boxLeft + 2, boxTop + boxHeight - 11, 0);
        MainCanvas2.instance.drawSign(g, boxLeft + 87, boxTop + boxHeight - 11, 1);
    }
    
    public void keyPressed(int keycode) {
        MultiME.globalKeyPressed(this,keycode);
    }
    
    public final void pointerPressed(int x, int y) {
        int boxHeight = 100 > this.getHeight() ? this.getHeight() : 100;
        int boxLeft = (this.getWidth() - 100) / 2;
        int boxTop = (this.getHeight() - boxHeight) / 2;
        int[] point;
        (point = new int[2])[0] = x;
        point[1] = y;
        // the two page switch areas at the bottom of the box
        if (!MainCanvas2.pointInRect(point, boxLeft, boxTop + 90, 30, 10) && !MainCanvas2.pointInRect(point, boxLeft + 70, boxTop + 90, 30, 10)) {
            int itemHeight = (boxHeight - MainCanvas2.fontHeight - 8) / 3;
            int gridTop = boxTop + 4 + MainCanvas2.fontHeight;
            if (x >= boxLeft + 2 && x < boxLeft + 2 + 99 && y >= gridTop && y < gridTop + itemHeight * 3) {
                final String modeString = this.fields[0].getString() + "{" + MainCanvas2.presetNames[(x - boxLeft - 2) / 33 + (y - gridTop) / itemHeight * 3 + this.page * 9] + "}";
                if (modeString.length() <= this.fields[0].getMaxSize()) this.fields[0].setString(modeString);
                MainCanvas2.showDisplayable(this.currentDisplay);
            }
            else if (MainCanvas2.pointInRect(point, 0, MainCanvas2.screenHeight - 20, 50, MainCanvas2.screenHeight)
                    || MainCanvas2.pointInRect(point, MainCanvas2.screenWidth - 50, MainCanvas2.screenHeight - 20, 50, MainCanvas2.screenHeight)) {
                MainCanvas2.showDisplayable(this.currentDisplay);
            }
        }
        else {
            this.page = 1 - this.page;
            this.repaint();
        }
    }
    
    static {
        MultiME.classLoaded("ij");
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ij");
    }
    
    public void __keyPressed(int keycode) {
        if (keycode >= 49 && keycode <= 57) {
            final String modeString = this.fields[0].getString() + "{" + MainCanvas2.presetNames[keycode - 49 + this.page * 9] + "}";
            if (modeString.length() <= this.fields[0].getMaxSize()) this.fields[0].setString(modeString);
            MainCanvas2.showDisplayable(this.currentDisplay);
        }
        else if (keycode == -6 || keycode == -7) MainCanvas2.showDisplayable(this.currentDisplay);
        else if (keycode == -3 || keycode == 52/*4*/ || keycode == -4 || keycode == 54/*6*/) {
            this.page = 1 - this.page;
            this.repaint();
        }
    }
    
    public void keyRepeated(int keycode) {
        MultiME.globalKeyRepeated(this,keycode);
    }
    
    public void __keyRepeated(int keycode) {
    }
    
    public void keyReleased(int keycode) {
        MultiME.globalKeyReleased(this,keycode);
    }
    
    public void __keyReleased(int keycode) {
    }
    
    public static void staticSuperCleaningRoutine() {
        TextInputCanvas2.goodsValue = null;
        TextInputCanvas2.goodsKey = null;
        TextInputCanvas2.goodsName = null;
    }
}
