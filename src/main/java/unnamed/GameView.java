package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class GameView
{
    public Vector windows;          // open windows (Renderer), the last one is on top
    public boolean modal;           // a <pmg> pop-up holds the messages back
    public boolean busy;            // a script caption is shown
    public int screenMode;          // 0 normal, 1 chat open, 2 private messages
    public String headline;
    public String subtitle;
    public String[] statusTexts;
    public int[][] statusRows;
    public MessageInbox status;
    public ChannelScreen2 hero;     // the chat, kept open when the other windows close
    public SellMenu activeMenu;
    public boolean enabled;         // in the game: '#' and '*' open the chat and the private messages
    public boolean loaded;          // the channel list has come
    public boolean ready;           // the line status has come

    static
    {
        MultiME.classLoaded("bj");
    }

    public GameView()
    {
        this.windows = new Vector();
        this.status = new MessageInbox();
        this.hero = new ChannelScreen2();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.busy) {
            return -1000;
        }
        if (this.windows.size() > 0) {
            Renderer top = (Renderer)this.windows.lastElement();
            top.transform(key);
            if (top instanceof InputScreen && (key == -6 || key == -7)) {
                this.windows.removeElement(top);
            }
            return -1000;
        }
        if (this.enabled) {
            if (key == 35 && this.loaded) {
                this.windows.addElement(this.hero);
                this.screenMode = 1;
                return -1000;
            }
            if (key == 42) {
                this.status.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.busy) {
            return null;
        }
        if (this.windows.size() > 0) {
            Renderer top = (Renderer)this.windows.lastElement();
            top.transformAll(pointer);
            if (top instanceof InputScreen && pointer != null && (GameCanvas.isInLeftButton(pointer) || GameCanvas.isInRightButton(pointer))) {
                this.windows.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void processMessages(Vector messages)
    {
        if (GameCanvas.messageTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            GameCanvas.instance.overlay.stop();
        }
        if (this.modal) {
            for (int i = 0; i < this.windows.size(); i++) {
                Object window = this.windows.elementAt(i);
                if (window instanceof MenuPanel && ((MenuPanel)window).mode == 2) {
                    return;
                }
            }
            this.modal = false;
        }
        int i = 0;
        // only the messages that were there: the ones a handler adds are for the next frame's screen
        int end = messages.size();
        while (i < end && !this.modal) {
            Object message = messages.elementAt(i);
            if (message instanceof String) {
                messages.removeElementAt(i);
                end--;
                String s = (String)message;
                if (s.startsWith("<")) {
                    sendText(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelScreen2.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChannelScreen2.toggleChannel(s);
                } else if (s.startsWith("sell") && this.activeMenu != null) {
                    this.activeMenu.handleCommand(s);
                }
                continue;
            }
            if (!(GameCanvas.currentScreen instanceof MapScene2) && !(GameCanvas.currentScreen instanceof PetBattleScreen)) {
                // the first map packet after the login opens the map, which reads it
                this.windows.removeAllElements();
                this.screenMode = 0;
                this.enabled = true;
                GameCanvas.currentScreen = new MapScene2();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void sendText(String s)
    {
        GameCanvas.messageTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            openMenu(s, true);
        } else if (s.startsWith("<msg")) {
            this.subtitle = s.substring(findSeparator(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.loaded) {
                this.hero.addMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.hero.loadChannels(s.substring(5));
            this.loaded = true;
        } else if (s.startsWith("<input")) {
            GameCanvas.stateHolder = new InputForm();
            GameCanvas.stateHolder.build(s);
        } else if (s.startsWith("<form")) {
            InputScreen form = new InputScreen(GameCanvas.display);
            form.parseMarkup(s);
            this.windows.addElement(form);
        } else if (s.startsWith("<table")) {
            GridMenu grid = new GridMenu();
            if (grid.parse(s)) {
                this.windows.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.windows.addElement(new Cover(s));
        } else if (s.startsWith("<lucky")) {
            LuckyScreen lucky = new LuckyScreen();
            int end = findSeparator(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.title = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = TextTokenizer.split(s.substring(end + 1), "|");
            lucky.bar = new RichText();
            lucky.bar.formatText(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                RichText row = new RichText();
                row.formatText(rows[k], 0, 1000, '9', '9');
                lucky.rows.addElement(row);
            }
            this.windows.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.activeMenu = new SellMenu();
            this.activeMenu.parseSellMenu(s);
        } else if (s.startsWith("<im")) {
            this.status.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUploadScreen().startCamera();
        } else if (s.startsWith("<quit")) {
            new QuitScreen();
        } else if (s.startsWith("<hl>")) {
            this.headline = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.statusTexts = null;
                return;
            }
            String[] rows = TextTokenizer.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = TextTokenizer.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.statusRows = values;
            this.statusTexts = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = TextTokenizer.split(s.substring(6), "|");
            GameCanvas.instance.cachedItems.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                GameCanvas.instance.cachedItems.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = TextTokenizer.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                GameCanvas.settings.put(pairs[k], pairs[k + 1]);
            }
            GameCanvas.saveSettings();
        } else if (s.startsWith("<getua>")) {
            GameCanvas.getVersionString(s.substring(7));
            GameCanvas.messages.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            GameCanvas.settingLevel = s.charAt(8) - '0';
            GameCanvas.settings.put("setting", String.valueOf(GameCanvas.settingLevel));
            GameCanvas.saveSettings();
            GameCanvas.messages.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuPanel openMenu(String s, boolean push)
    {
        int mode;
        if (s.startsWith("<menu")) {
            mode = 3;
        } else if (s.startsWith("<qmsg")) {
            mode = 7;
        } else {
            mode = 2;
        }
        MenuPanel panel = new MenuPanel(mode);
        showWindow(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showWindow(MenuPanel panel, String s, boolean push)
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
                    panel.prefix = option.substring(2);
                } else if (option.startsWith("g:")) {
                    panel.group = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = TextTokenizer.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.menuLabels = entries;
                        panel.buttons = parseButtons("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.buttons = parseButtons(option.substring(2));
                        if (panel.mode == 3) {
                            panel.menuLabels = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.cover = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.hasNumbers = true;
                } else if (option.startsWith("line:")) {
                    MenuPanel.lineIds = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.alignment = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.mode == 3) {
            if (panel.buttons == null) {
                panel.buttons = parseButtons("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = TextTokenizer.split(body, "|");
            panel.lineHeight = GameCanvas.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.title = new RichText();
                panel.title.formatText(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                RichText item = new RichText();
                String label = parts[k];
                item.source = "";
                int close = label.indexOf(']');
                if (label.startsWith("[") && close > 0) {
                    item.source = label.substring(1, close);
                    label = label.substring(close + 1);
                }
                if (numbered) {
                    label = k + "." + label;
                }
                item.formatText(label, 0, 1000, '9', '9');
                panel.totalHeight += item.lineHeight;
                panel.items.addElement(item);
            }
        } else {
            panel.addItems(body, '9', panel.width);
        }
        if (panel.bottomY == 0) {
            int top = GameCanvas.fontHeight + 10;
            int bottom = GameCanvas.screenHeight - GameCanvas.fontHeight - 14;
            int height = panel.totalHeight;
            if (panel.title != null) {
                height += panel.lineHeight;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.x = 10;
            if (panel.mode == 3) {
                panel.topY = bottom - height;
                panel.bottomY = bottom;
            } else if (panel.mode == 7) {
                panel.topY = top;
                panel.bottomY = bottom;
            } else {
                panel.topY = (GameCanvas.screenHeight - height) / 2;
                panel.bottomY = panel.topY + height;
            }
        }
        if (push) {
            if (!this.windows.contains(panel)) {
                this.windows.addElement(panel);
            }
            if (panel.group != 0) {
                GameCanvas.pushState(s, panel.group);
            }
            if (s.startsWith("<pmg")) {
                this.modal = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (busy until then). */
    public final void showCaption(String text)
    {
        MenuPanel panel = new MenuPanel(2);
        panel.state = -3;
        showWindow(panel, text, true);
        this.busy = true;
    }

    public final void render(Graphics g)
    {
        Object[] open = new Object[this.windows.size()];
        this.windows.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            ((Renderer)open[i]).render(g);
        }
        if (this.subtitle != null && open.length == 0) {
            GameCanvas.drawOutlinedText(g, this.subtitle, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2 * GameCanvas.fontHeight - 12, 17);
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
    public static String[] parseButtons(String spec)
    {
        int sep = spec.indexOf('|');
        if (sep < 0) {
            return parseSection(spec, "");
        }
        return parseSection(spec.substring(0, sep), spec.substring(sep + 1));
    }

    public static String[] parseSection(String left, String right)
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

    /** Asks the game server for the line status in a thread (LoadThread2), then shows the line menu. */
    public static void refreshView(String header)
    {
        new LoadThread2(GameCanvas.gameView, header).start();
    }

    public static void process(GameView owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread.pickAddress(GameCanvas.itemTexts, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuPanel.lineCodes = codes.toString().trim();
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
        owner.ready = true;
        owner.windows.removeAllElements();
        GameCanvas.countdown = -1;
        GameCanvas.messageTimer = -1;
        MenuPanel.sendLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bj");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
