package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class OptionParser
{
    public Vector entries;          // open windows (ListRenderer), the last one is on top
    public boolean visible;         // a <pmg> pop-up holds the messages back
    public boolean active;          // a script caption is shown
    public int mode;                // 0 normal, 1 chat open, 2 private messages
    public String title;            // the map's name
    public String pendingLine;      // the status line (<msg>)
    public String[] hudLabels;
    public int[][] hudValues;
    public PrivateMessages notice;
    public ChatChannelScreen primary; // the chat, kept open when the other windows close
    public SellMenu2 pendingCommand;
    public boolean connected;       // in the game: '#' and '*' open the chat and the private messages
    public boolean loaded;          // the channel list has come

    static
    {
        MultiME.classLoaded("de");
    }

    public OptionParser()
    {
        this.entries = new Vector();
        this.notice = new PrivateMessages();
        this.primary = new ChatChannelScreen();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.active) {
            return -1000;
        }
        if (this.entries.size() > 0) {
            ListRenderer top = (ListRenderer)this.entries.lastElement();
            top.passThrough(key);
            if (top instanceof DialogScreen && (key == -6 || key == -7)) {
                this.entries.removeElement(top);
            }
            return -1000;
        }
        if (this.connected) {
            if (key == 35 && this.loaded) {
                this.entries.addElement(this.primary);
                this.mode = 1;
                return -1000;
            }
            if (key == 42) {
                this.notice.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.active) {
            return null;
        }
        if (this.entries.size() > 0) {
            ListRenderer top = (ListRenderer)this.entries.lastElement();
            top.getDefaultIds(pointer);
            if (top instanceof DialogScreen && pointer != null && (MainCanvas.inLeftButton(pointer) || MainCanvas.inRightButton(pointer))) {
                this.entries.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void handleMessages(Vector messages)
    {
        if (MainCanvas.hintTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            MainCanvas.instance.overlay.finish();
        }
        if (this.visible) {
            for (int i = 0; i < this.entries.size(); i++) {
                Object window = this.entries.elementAt(i);
                if (window instanceof MenuList && ((MenuList)window).type == 2) {
                    return;
                }
            }
            this.visible = false;
        }
        int i = 0;
        // only the messages that were there: the ones a handler adds are for the next frame's screen
        int end = messages.size();
        while (i < end && !this.visible) {
            Object message = messages.elementAt(i);
            if (message instanceof String) {
                messages.removeElementAt(i);
                end--;
                String s = (String)message;
                if (s.startsWith("<")) {
                    showMessage(s);
                } else if (s.startsWith("channelsSet")) {
                    ChatChannelScreen.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChatChannelScreen.toggleChannel(s);
                } else if (s.startsWith("sell") && this.pendingCommand != null) {
                    this.pendingCommand.handleCommand(s);
                }
                continue;
            }
            if (!(MainCanvas.currentScreen instanceof MapScene3) && !(MainCanvas.currentScreen instanceof BattleScreen)) {
                // the first map packet after the login opens the map, which reads it
                this.entries.removeAllElements();
                this.mode = 0;
                this.connected = true;
                MainCanvas.currentScreen = new MapScene3();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void showMessage(String s)
    {
        MainCanvas.hintTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            showMessage(s, true);
        } else if (s.startsWith("<msg")) {
            this.pendingLine = s.substring(indexOfDelimiter(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.loaded) {
                this.primary.addMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.primary.loadChannels(s.substring(5));
            this.loaded = true;
        } else if (s.startsWith("<input")) {
            MainCanvas.scene = new InputDialog();
            MainCanvas.scene.buildScreen(s);
        } else if (s.startsWith("<form")) {
            DialogScreen form = new DialogScreen(MainCanvas.display);
            form.parseText(s);
            this.entries.addElement(form);
        } else if (s.startsWith("<table")) {
            GridMenu2 grid = new GridMenu2();
            if (grid.parse(s)) {
                this.entries.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.entries.addElement(new CardListScreen(s));
        } else if (s.startsWith("<lucky")) {
            LuckyScreen2 lucky = new LuckyScreen2();
            int end = indexOfDelimiter(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.caption = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = Util.split(s.substring(end + 1), "|");
            lucky.currentItem = new MenuItem();
            lucky.currentItem.init(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                MenuItem row = new MenuItem();
                row.init(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.entries.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.pendingCommand = new SellMenu2();
            this.pendingCommand.parseMenu(s);
        } else if (s.startsWith("<im")) {
            this.notice.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUploadScreen2().startCapture();
        } else if (s.startsWith("<quit")) {
            new QuitScreen2();
        } else if (s.startsWith("<hl>")) {
            this.title = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.hudLabels = null;
                return;
            }
            String[] rows = Util.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = Util.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.hudValues = values;
            this.hudLabels = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = Util.split(s.substring(6), "|");
            MainCanvas.instance.eventQueue.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                MainCanvas.instance.eventQueue.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = Util.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                MainCanvas.settings.put(pairs[k], pairs[k + 1]);
            }
            MainCanvas.saveSettings();
        } else if (s.startsWith("<getua>")) {
            MainCanvas.getVersion(s.substring(7));
            MainCanvas.outputLines.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            MainCanvas.settingLevel = s.charAt(8) - '0';
            MainCanvas.settings.put("setting", String.valueOf(MainCanvas.settingLevel));
            MainCanvas.saveSettings();
            MainCanvas.outputLines.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuList showMessage(String s, boolean push)
    {
        int type;
        if (s.startsWith("<menu")) {
            type = 3;
        } else if (s.startsWith("<qmsg")) {
            type = 7;
        } else {
            type = 2;
        }
        MenuList panel = new MenuList(type);
        showMessage(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showMessage(MenuList panel, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = indexOfDelimiter(s);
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
                    panel.prefix = option.substring(2);
                } else if (option.startsWith("g:")) {
                    panel.groupChar = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = Util.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.subItems = entries;
                        panel.softKeys = parseOptions("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.softKeys = parseOptions(option.substring(2));
                        if (panel.type == 3) {
                            panel.subItems = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.backgroundPath = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.lineMode = true;
                } else if (option.startsWith("line:")) {
                    MenuList.lineSpec = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.align = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.type == 3) {
            if (panel.softKeys == null) {
                panel.softKeys = parseOptions("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = Util.split(body, "|");
            panel.topPad = MainCanvas.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.headerItem = new MenuItem();
                panel.headerItem.init(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                MenuItem item = new MenuItem();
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
                item.init(label, 0, 1000, '9', '9');
                panel.totalHeight += item.height;
                panel.items.addElement(item);
            }
        } else {
            panel.appendText(body, '9', panel.width);
        }
        if (panel.bottom == 0) {
            int top = MainCanvas.fontHeight + 10;
            int bottom = MainCanvas.screenHeight - MainCanvas.fontHeight - 14;
            int height = panel.totalHeight;
            if (panel.headerItem != null) {
                height += panel.topPad;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.left = 10;
            if (panel.type == 3) {
                panel.top = bottom - height;
                panel.bottom = bottom;
            } else if (panel.type == 7) {
                panel.top = top;
                panel.bottom = bottom;
            } else {
                panel.top = (MainCanvas.screenHeight - height) / 2;
                panel.bottom = panel.top + height;
            }
        }
        if (push) {
            if (!this.entries.contains(panel)) {
                this.entries.addElement(panel);
            }
            if (panel.groupChar != 0) {
                MainCanvas.pushMenu(s, panel.groupChar);
            }
            if (s.startsWith("<pmg")) {
                this.visible = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (active until then). */
    public final void addText(String text)
    {
        MenuList panel = new MenuList(2);
        panel.state = -3;
        showMessage(panel, text, true);
        this.active = true;
    }

    public final void paint(Graphics g)
    {
        Object[] open = new Object[this.entries.size()];
        this.entries.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            ((ListRenderer)open[i]).paint(g);
        }
        if (this.pendingLine != null && open.length == 0) {
            MainCanvas.drawOutlinedText(g, this.pendingLine, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int indexOfDelimiter(String s)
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
    public static String[] parseOptions(String spec)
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

    /** Asks the game server for the line status in a thread (LoadThread3), then shows the line menu. */
    public static void showLineMenu(String header)
    {
        new LoadThread3(MainCanvas.inputScreen, header).start();
    }

    public static void load(OptionParser owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetThread3.pickAddress(MainCanvas.serverList, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuList.lineStatus = codes.toString().trim();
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
        owner.entries.removeAllElements();
        MainCanvas.waitSeconds = -1;
        MainCanvas.hintTimer = -1;
        MenuList.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("de");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
