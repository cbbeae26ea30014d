package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** G4's controller (GameCanvas2.touchController): turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class ButtonLabels
{
    public Vector menuStack; // open windows (ItemRenderer), the last one is on top
    public boolean touchActive; // a <pmg> pop-up holds the messages back
    public boolean waiting; // a script caption is shown
    public int mode; // 0 normal, 1 chat open, 2 private messages
    public String banner;
    public String lastText;
    public String[] nameLabels;
    public int[][] statBars;
    public MessageManager badge;
    public ChatChannelScreen2 focus; // the chat, kept open when the other windows close
    public SellMenu3 pendingSell;
    public boolean touchLocked; // in the game: '#' and '*' open the chat and the private messages
    public boolean active; // the channel list has come

    static
    {
        MultiME.classLoaded("ez");
    }

    public ButtonLabels()
    {
        this.menuStack = new Vector();
        this.badge = new MessageManager();
        this.focus = new ChatChannelScreen2();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.waiting) {
            return -1000;
        }
        if (this.menuStack.size() > 0) {
            ItemRenderer top = (ItemRenderer)this.menuStack.lastElement();
            top.lookup(key);
            if (top instanceof TextScreen && (key == -6 || key == -7)) {
                this.menuStack.removeElement(top);
            }
            return -1000;
        }
        if (this.touchLocked) {
            if (key == 35 && this.active) {
                this.menuStack.addElement(this.focus);
                this.mode = 1;
                return -1000;
            }
            if (key == 42) {
                this.badge.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.waiting) {
            return null;
        }
        if (this.menuStack.size() > 0) {
            ItemRenderer top = (ItemRenderer)this.menuStack.lastElement();
            top.remap(pointer);
            if (top instanceof TextScreen && pointer != null && (GameCanvas2.hitLeftButton(pointer) || GameCanvas2.hitRightButton(pointer))) {
                this.menuStack.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void processMessages(Vector messages)
    {
        if (GameCanvas2.notifyTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            GameCanvas2.instance.overlay.deactivate();
        }
        if (this.touchActive) {
            for (int i = 0; i < this.menuStack.size(); i++) {
                Object window = this.menuStack.elementAt(i);
                if (window instanceof MenuPanel2 && ((MenuPanel2)window).menuType == 2) {
                    return;
                }
            }
            this.touchActive = false;
        }
        int i = 0;
        // only the messages that were there: the ones a handler adds are for the next frame's screen
        int end = messages.size();
        while (i < end && !this.touchActive) {
            Object message = messages.elementAt(i);
            if (message instanceof String) {
                messages.removeElementAt(i);
                end--;
                String s = (String)message;
                if (s.startsWith("<")) {
                    loadChannels(s);
                } else if (s.startsWith("channelsSet")) {
                    ChatChannelScreen2.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChatChannelScreen2.toggleChannel(s);
                } else if (s.startsWith("sell") && this.pendingSell != null) {
                    this.pendingSell.handleCommand(s);
                }
                continue;
            }
            if (!(GameCanvas2.activeScreen instanceof MapScene4) && !(GameCanvas2.activeScreen instanceof BattleScreen2)) {
                // the first map packet after the login opens the map, which reads it
                this.menuStack.removeAllElements();
                this.mode = 0;
                this.touchLocked = true;
                GameCanvas2.activeScreen = new MapScene4();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void loadChannels(String s)
    {
        GameCanvas2.notifyTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            addText(s, true);
        } else if (s.startsWith("<msg")) {
            this.lastText = s.substring(findSeparator(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.active) {
                this.focus.addMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.focus.setChannelList(s.substring(5));
            this.active = true;
        } else if (s.startsWith("<input")) {
            GameCanvas2.config = new ChatInputCanvas();
            GameCanvas2.config.buildScreen(s);
        } else if (s.startsWith("<form")) {
            TextScreen form = new TextScreen(GameCanvas2.display);
            form.parseContent(s);
            this.menuStack.addElement(form);
        } else if (s.startsWith("<table")) {
            ListMenu grid = new ListMenu();
            if (grid.parse(s)) {
                this.menuStack.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.menuStack.addElement(new CardListScreen2(s));
        } else if (s.startsWith("<lucky")) {
            LuckyScreen3 lucky = new LuckyScreen3();
            int end = findSeparator(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.heading = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = Tokenizer2.split(s.substring(end + 1), "|");
            lucky.title = new MenuItem2();
            lucky.title.layout(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                MenuItem2 row = new MenuItem2();
                row.layout(rows[k], 0, 1000, '9', '9');
                lucky.entries.addElement(row);
            }
            this.menuStack.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.pendingSell = new SellMenu3();
            this.pendingSell.configure(s);
        } else if (s.startsWith("<im")) {
            this.badge.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoCapture().startCapture();
        } else if (s.startsWith("<quit")) {
            new ExitNoteScreen();
        } else if (s.startsWith("<hl>")) {
            this.banner = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.nameLabels = null;
                return;
            }
            String[] rows = Tokenizer2.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = Tokenizer2.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.statBars = values;
            this.nameLabels = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = Tokenizer2.split(s.substring(6), "|");
            GameCanvas2.instance.pendingCmds.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                GameCanvas2.instance.pendingCmds.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = Tokenizer2.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                GameCanvas2.settings.put(pairs[k], pairs[k + 1]);
            }
            GameCanvas2.saveRecords();
        } else if (s.startsWith("<getua>")) {
            GameCanvas2.buildVersion(s.substring(7));
            GameCanvas2.messages.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            GameCanvas2.difficulty = s.charAt(8) - '0';
            GameCanvas2.settings.put("setting", String.valueOf(GameCanvas2.difficulty));
            GameCanvas2.saveRecords();
            GameCanvas2.messages.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuPanel2 addText(String s, boolean push)
    {
        int mode;
        if (s.startsWith("<menu")) {
            mode = 3;
        } else if (s.startsWith("<qmsg")) {
            mode = 7;
        } else {
            mode = 2;
        }
        MenuPanel2 panel = new MenuPanel2(mode);
        showMenu(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showMenu(MenuPanel2 panel, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = findSeparator(s);
            if (end < 0) {
                end = s.length();
                body = "";
            } else {
                body = s.substring(end + 1);
            }
            int pos = s.indexOf('(');
            while (pos >= 0 && pos < end) {
                int close = s.indexOf(')', pos);
                if (close < 0) {
                    break;
                }
                String option = s.substring(pos + 1, close);
                if (option.startsWith("x:")) {
                    panel.commandPrefix = option.substring(2);
                } else if (option.startsWith("g:")) {
                    panel.shortcutKey = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = Tokenizer2.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.optionNames = entries;
                        panel.softKeyLabels = parse("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.softKeyLabels = parse(option.substring(2));
                        if (panel.menuType == 3) {
                            panel.optionNames = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.background = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.numbered = true;
                } else if (option.startsWith("line:")) {
                    MenuPanel2.lineIds = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.alignment = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.menuType == 3) {
            if (panel.softKeyLabels == null) {
                panel.softKeyLabels = parse("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = Tokenizer2.split(body, "|");
            panel.lineGap = GameCanvas2.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.focusItem = new MenuItem2();
                panel.focusItem.layout(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                MenuItem2 item = new MenuItem2();
                String label = parts[k];
                item.text = "";
                int close = label.indexOf(']');
                if (label.startsWith("[") && close > 0) {
                    item.text = label.substring(1, close);
                    label = label.substring(close + 1);
                }
                if (numbered) {
                    label = k + "." + label;
                }
                item.layout(label, 0, 1000, '9', '9');
                panel.totalHeight += item.itemHeight;
                panel.items.addElement(item);
            }
        } else {
            panel.addItems(body, '9', panel.width);
        }
        if (panel.bottomY == 0) {
            int top = GameCanvas2.fontHeight + 10;
            int bottom = GameCanvas2.screenHeight - GameCanvas2.fontHeight - 14;
            int height = panel.totalHeight;
            if (panel.focusItem != null) {
                height += panel.lineGap;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.left = 10;
            if (panel.menuType == 3) {
                panel.contentY = bottom - height;
                panel.bottomY = bottom;
            } else if (panel.menuType == 7) {
                panel.contentY = top;
                panel.bottomY = bottom;
            } else {
                panel.contentY = (GameCanvas2.screenHeight - height) / 2;
                panel.bottomY = panel.contentY + height;
            }
        }
        if (push) {
            if (!this.menuStack.contains(panel)) {
                this.menuStack.addElement(panel);
            }
            if (panel.shortcutKey != 0) {
                GameCanvas2.pushScreenState(s, panel.shortcutKey);
            }
            if (s.startsWith("<pmg")) {
                this.touchActive = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (busy until then). */
    public final void addLine(String text)
    {
        MenuPanel2 panel = new MenuPanel2(2);
        panel.panelState = -3;
        showMenu(panel, text, true);
        this.waiting = true;
    }

    public final void draw(Graphics g)
    {
        Object[] open = new Object[this.menuStack.size()];
        this.menuStack.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            ((ItemRenderer)open[i]).draw(g);
        }
        if (this.lastText != null && open.length == 0) {
            GameCanvas2.drawOutlinedText(g, this.lastText, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - 2 * GameCanvas2.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int findSeparator(String s)
    {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i;
            }
        }
        return -1;
    }

    /** "[cmd]{icon}label|[cmd]{icon}label" -> {left cmd, left label, right cmd, right label}. */
    public static String[] parse(String spec)
    {
        int sep = spec.indexOf('|');
        if (sep < 0) {
            return parse(spec, "");
        }
        return parse(spec.substring(0, sep), spec.substring(sep + 1));
    }

    public static String[] parse(String left, String right)
    {
        String[] result = new String[4];
        String[] sides = new String[]{left, right};
        for (int k = 0; k < 2; k++) {
            String side = sides[k];
            if (side.length() == 0) {
                continue;
            }
            int close = side.indexOf(']');
            result[2 * k] = (side.startsWith("[") && close > 0) ? side.substring(1, close) : "";
            String label = side.substring(close + 1);
            if (label.startsWith("{") && label.indexOf('}') > 0) {
                label = label.substring(label.indexOf('}') + 1);
            }
            result[2 * k + 1] = label;
        }
        return result;
    }

    /** Asks the game server for the line status in a thread (LoadThread4), then shows the line menu. */
    public static void update(String header)
    {
        new LoadThread4(GameCanvas2.touchController, header).start();
    }

    public static void loadText(ButtonLabels owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread2.pickAddress(GameCanvas2.serverList, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuPanel2.selectedLines = codes.toString().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
        owner.menuStack.removeAllElements();
        GameCanvas2.countdown = -1;
        GameCanvas2.notifyTimer = -1;
        MenuPanel2.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ez");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
