package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class GameFlow
{
    public Vector layers;           // open windows (Renderer2), the last one is on top
    public boolean menuOpen;        // a <pmg> pop-up holds the messages back
    public boolean busy;            // a script caption is shown
    public int mode;                // 0 normal, 1 chat open, 2 private messages
    public String captionText;
    public String pendingText;
    public String[] lineTexts;
    public int[][] lineValues;
    public MessageHandler clientInfo;
    public ChannelMenu mainMenu;    // the chat, kept open when the other windows close
    public SellHandler2 pendingSale;
    public boolean connected;       // in the game: '#' and '*' open the chat and the private messages
    public boolean loaded;          // the channel list has come
    public boolean visible;         // the line status has come

    static
    {
        MultiME.classLoaded("gu");
    }

    public GameFlow()
    {
        this.layers = new Vector();
        this.clientInfo = new MessageHandler();
        this.mainMenu = new ChannelMenu();
    }

    public final int processKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.busy) {
            return -1000;
        }
        if (this.layers.size() > 0) {
            Renderer2 top = (Renderer2)this.layers.lastElement();
            top.lookup(key);
            if (top instanceof RichTextPage && (key == -6 || key == -7)) {
                this.layers.removeElement(top);
            }
            return -1000;
        }
        if (this.connected) {
            if (key == 35 && this.loaded) {
                this.layers.addElement(this.mainMenu);
                this.mode = 1;
                return -1000;
            }
            if (key == 42) {
                this.clientInfo.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] processPointer(int[] pointer)
    {
        if (this.busy) {
            return null;
        }
        if (this.layers.size() > 0) {
            Renderer2 top = (Renderer2)this.layers.lastElement();
            top.transform(pointer);
            if (top instanceof RichTextPage && pointer != null && (GameCanvas3.isInLeftButton(pointer) || GameCanvas3.isInRightButton(pointer))) {
                this.layers.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void processMessages(Vector messages)
    {
        if (GameCanvas3.messageTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            GameCanvas3.instance.overlay.stop();
        }
        if (this.menuOpen) {
            for (int i = 0; i < this.layers.size(); i++) {
                Object window = this.layers.elementAt(i);
                if (window instanceof MenuList2 && ((MenuList2)window).type == 2) {
                    return;
                }
            }
            this.menuOpen = false;
        }
        int i = 0;
        // only the messages that were there: the ones a handler adds are for the next frame's screen
        int end = messages.size();
        while (i < end && !this.menuOpen) {
            Object message = messages.elementAt(i);
            if (message instanceof String) {
                messages.removeElementAt(i);
                end--;
                String s = (String)message;
                if (s.startsWith("<")) {
                    showText(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelMenu.buildSettingsMenu();
                } else if (s.startsWith("channelSet")) {
                    ChannelMenu.toggleChannel(s);
                } else if (s.startsWith("sell") && this.pendingSale != null) {
                    this.pendingSale.handleCommand(s);
                }
                continue;
            }
            if (!(GameCanvas3.currentScreen instanceof StoryMap) && !(GameCanvas3.currentScreen instanceof PetBattle)) {
                // the first map packet after the login opens the map, which reads it
                this.layers.removeAllElements();
                this.mode = 0;
                this.connected = true;
                GameCanvas3.currentScreen = new StoryMap();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void showText(String s)
    {
        GameCanvas3.messageTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            openPanel(s, true);
        } else if (s.startsWith("<msg")) {
            this.pendingText = s.substring(findHeaderEnd(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.loaded) {
                this.mainMenu.onMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.mainMenu.setChannelList(s.substring(5));
            this.loaded = true;
        } else if (s.startsWith("<input")) {
            GameCanvas3.resources = new TextInputCanvas();
            GameCanvas3.resources.configure(s);
        } else if (s.startsWith("<form")) {
            RichTextPage form = new RichTextPage(GameCanvas3.display);
            form.parse(s);
            this.layers.addElement(form);
        } else if (s.startsWith("<table")) {
            CellMenu grid = new CellMenu();
            if (grid.parseLayout(s)) {
                this.layers.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.layers.addElement(new CardListScreen3(s));
        } else if (s.startsWith("<lucky")) {
            LuckyPanel lucky = new LuckyPanel();
            int end = findHeaderEnd(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.hint = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = TextUtil.split(s.substring(end + 1), "|");
            lucky.titleRun = new MenuItem3();
            lucky.titleRun.wrap(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                MenuItem3 row = new MenuItem3();
                row.wrap(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.layers.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.pendingSale = new SellHandler2();
            this.pendingSale.showSellMenu(s);
        } else if (s.startsWith("<im")) {
            this.clientInfo.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoCaptureScreen().startCamera();
        } else if (s.startsWith("<quit")) {
            new QuitScreen3();
        } else if (s.startsWith("<hl>")) {
            this.captionText = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.lineTexts = null;
                return;
            }
            String[] rows = TextUtil.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = TextUtil.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.lineValues = values;
            this.lineTexts = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = TextUtil.split(s.substring(6), "|");
            GameCanvas3.instance.frameQueue.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                GameCanvas3.instance.frameQueue.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = TextUtil.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                GameCanvas3.settings.put(pairs[k], pairs[k + 1]);
            }
            GameCanvas3.saveSettings();
        } else if (s.startsWith("<getua>")) {
            GameCanvas3.getVersionString(s.substring(7));
            GameCanvas3.pendingMessages.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            GameCanvas3.speedSetting = s.charAt(8) - '0';
            GameCanvas3.settings.put("setting", String.valueOf(GameCanvas3.speedSetting));
            GameCanvas3.saveSettings();
            GameCanvas3.pendingMessages.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuList2 openPanel(String s, boolean push)
    {
        int type;
        if (s.startsWith("<menu")) {
            type = 3;
        } else if (s.startsWith("<qmsg")) {
            type = 7;
        } else {
            type = 2;
        }
        MenuList2 panel = new MenuList2(type);
        openPanel(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void openPanel(MenuList2 panel, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = findHeaderEnd(s);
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
                    panel.keyChar = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = TextUtil.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.options = entries;
                        panel.buttonLabels = parseChoices("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.buttonLabels = parseChoices(option.substring(2));
                        if (panel.type == 3) {
                            panel.options = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.background = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.linkMode = true;
                } else if (option.startsWith("line:")) {
                    MenuList2.serverLineStates = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.param = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.type == 3) {
            if (panel.buttonLabels == null) {
                panel.buttonLabels = parseChoices("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = TextUtil.split(body, "|");
            panel.lineHeight = GameCanvas3.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.currentItem = new MenuItem3();
                panel.currentItem.wrap(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                MenuItem3 item = new MenuItem3();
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
                item.wrap(label, 0, 1000, '9', '9');
                panel.contentHeight += item.height;
                panel.items.addElement(item);
            }
        } else {
            panel.layoutText(body, '9', panel.width);
        }
        if (panel.bottom == 0) {
            int top = GameCanvas3.fontHeight + 10;
            int bottom = GameCanvas3.height - GameCanvas3.fontHeight - 14;
            int height = panel.contentHeight;
            if (panel.currentItem != null) {
                height += panel.lineHeight;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.x = 10;
            if (panel.type == 3) {
                panel.top = bottom - height;
                panel.bottom = bottom;
            } else if (panel.type == 7) {
                panel.top = top;
                panel.bottom = bottom;
            } else {
                panel.top = (GameCanvas3.height - height) / 2;
                panel.bottom = panel.top + height;
            }
        }
        if (push) {
            if (!this.layers.contains(panel)) {
                this.layers.addElement(panel);
            }
            if (panel.keyChar != 0) {
                GameCanvas3.pushPath(s, panel.keyChar);
            }
            if (s.startsWith("<pmg")) {
                this.menuOpen = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (busy until then). */
    public final void showCaption(String text)
    {
        MenuList2 panel = new MenuList2(2);
        panel.status = -3;
        openPanel(panel, text, true);
        this.busy = true;
    }

    public final void drawLayer(Graphics g)
    {
        Object[] open = new Object[this.layers.size()];
        this.layers.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            ((Renderer2)open[i]).draw(g);
        }
        if (this.pendingText != null && open.length == 0) {
            GameCanvas3.drawOutlinedText(g, this.pendingText, GameCanvas3.width / 2, GameCanvas3.height - 2 * GameCanvas3.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int findHeaderEnd(String s)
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
    public static String[] parseChoices(String spec)
    {
        int sep = spec.indexOf('|');
        if (sep < 0) {
            return parseButtons(spec, "");
        }
        return parseButtons(spec.substring(0, sep), spec.substring(sep + 1));
    }

    public static String[] parseButtons(String left, String right)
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

    /** Asks the game server for the line status in a thread (LoadThread5), then shows the line menu. */
    public static void reload(String header)
    {
        new LoadThread5(GameCanvas3.uiLayer, header).start();
    }

    public static void loadResource(GameFlow owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread3.pickAddress(GameCanvas3.serviceNames, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuList2.lineStates = codes.toString().trim();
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
        owner.visible = true;
        owner.layers.removeAllElements();
        GameCanvas3.retryCounter = -1;
        GameCanvas3.messageTimer = -1;
        MenuList2.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("gu");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
