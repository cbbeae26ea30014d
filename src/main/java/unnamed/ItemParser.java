package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** G1's controller: turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class ItemParser
{
    public Vector activeMenus;      // open windows (Component), the last one is on top
    public boolean menuActive;      // a <pmg> pop-up holds the messages back
    public boolean busy;            // a script caption is shown
    public int mode;                // 0 normal, 1 chat open
    public String subtitle;         // the area name (<hl>)
    public String pendingText;      // the status line (<msg>)
    public String[] lineTexts;      // the party (<party>)
    public int[][] lineValues;
    public MessageInbox1 status;
    public ChannelScreen keepItem;  // the chat, kept open when the other windows close
    public SellHandler backBufferGraphics; // the open sell list
    public boolean ready;           // in the game: '#' opens the chat
    public boolean loginStarted;    // the channel list has come
    public boolean active;          // the line status has come

    static
    {
        MultiME.classLoaded("h");
    }

    public ItemParser()
    {
        this.activeMenus = new Vector();
        this.status = new MessageInbox1();
        this.keepItem = new ChannelScreen();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.busy) {
            return -1000;
        }
        if (this.activeMenus.size() > 0) {
            Component top = (Component)this.activeMenus.lastElement();
            top.handleKey(key);
            if (top instanceof TextPage && (key == -6 || key == -7)) {
                this.activeMenus.removeElement(top);
            }
            return -1000;
        }
        if (this.ready && key == 35 && this.loginStarted) {
            this.activeMenus.addElement(this.keepItem);
            this.mode = 1;
            return -1000;
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.busy) {
            return null;
        }
        if (this.activeMenus.size() > 0) {
            Component top = (Component)this.activeMenus.lastElement();
            top.handlePointer(pointer);
            if (top instanceof TextPage && pointer != null && (GameCore2.isHitMenu(pointer) || GameCore2.isHitBack(pointer))) {
                this.activeMenus.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void processMessages(Vector messages)
    {
        if (GameCore2.toastTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            GameCore2.instance.overlay.stop();
        }
        if (this.menuActive) {
            for (int i = 0; i < this.activeMenus.size(); i++) {
                Object window = this.activeMenus.elementAt(i);
                if (window instanceof ListMenu2 && ((ListMenu2)window).menuType == 2) {
                    return;
                }
            }
            this.menuActive = false;
        }
        int i = 0;
        // only the messages that were there: the ones a handler adds are for the next frame's screen
        int end = messages.size();
        while (i < end && !this.menuActive) {
            Object message = messages.elementAt(i);
            if (message instanceof String) {
                messages.removeElementAt(i);
                end--;
                String s = (String)message;
                if (s.startsWith("<")) {
                    show(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelScreen.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChannelScreen.toggleChannel(s);
                } else if (s.startsWith("sell") && this.backBufferGraphics != null) {
                    this.backBufferGraphics.handleCommand(s);
                }
                continue;
            }
            if (!(GameCore2.currentScreen instanceof MapScene) && !(GameCore2.currentScreen instanceof CombatScreen)) {
                // the first map packet after the login opens the map, which reads it
                this.activeMenus.removeAllElements();
                this.mode = 0;
                this.ready = true;
                GameCore2.currentScreen = new MapScene();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void show(String s)
    {
        GameCore2.toastTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            openMenu(s, true);
        } else if (s.startsWith("<msg")) {
            this.pendingText = s.substring(lastIndexOfMarker(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.loginStarted) {
                this.keepItem.onChatMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.keepItem.loadChannels(s.substring(5));
            this.loginStarted = true;
        } else if (s.startsWith("<input")) {
            GameCore2.screenState = new EmojiInputCanvas();
            GameCore2.screenState.parseTemplate(s);
        } else if (s.startsWith("<form")) {
            TextPage form = new TextPage(GameCore2.display);
            form.parse(s);
            this.activeMenus.addElement(form);
        } else if (s.startsWith("<table")) {
            GridMenu3 grid = new GridMenu3();
            if (grid.parse(s)) {
                this.activeMenus.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.activeMenus.addElement(new CardMenu(s));
        } else if (s.startsWith("<lucky")) {
            ScrollMenu lucky = new ScrollMenu();
            int end = lastIndexOfMarker(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.title = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = Tokenizer.split(s.substring(end + 1), "|");
            lucky.label = new TextSegment();
            lucky.label.layout(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                TextSegment row = new TextSegment();
                row.layout(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.activeMenus.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.backBufferGraphics = new SellHandler();
            this.backBufferGraphics.loadItems(s);
        } else if (s.startsWith("<im")) {
            this.status.receive(s);
        } else if (s.startsWith("<quit")) {
            new ExitPrompt();
        } else if (s.startsWith("<hl>")) {
            this.subtitle = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.lineTexts = null;
                return;
            }
            String[] rows = Tokenizer.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = Tokenizer.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.lineValues = values;
            this.lineTexts = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = Tokenizer.split(s.substring(6), "|");
            GameCore2.instance.extraList.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                GameCore2.instance.extraList.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = Tokenizer.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                GameCore2.settings.put(pairs[k], pairs[k + 1]);
            }
            GameCore2.saveSettings();
        } else if (s.startsWith("<getua>")) {
            GameCore2.getVersionString(s.substring(7));
            GameCore2.messageQueue.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            GameCore2.loginStage = s.charAt(8) - '0';
            GameCore2.settings.put("setting", String.valueOf(GameCore2.loginStage));
            GameCore2.saveSettings();
            GameCore2.messageQueue.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final ListMenu2 openMenu(String s, boolean push)
    {
        int type;
        if (s.startsWith("<menu")) {
            type = 3;
        } else if (s.startsWith("<qmsg")) {
            type = 7;
        } else {
            type = 2;
        }
        ListMenu2 menu = new ListMenu2(type);
        showWindow(menu, s, push);
        return menu;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showWindow(ListMenu2 menu, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = lastIndexOfMarker(s);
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
                    menu.prefix = option.substring(2);
                } else if (option.startsWith("g:")) {
                    menu.shortcutKey = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = Tokenizer.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        menu.menuOptions = entries;
                        menu.buttonLabels = parseList("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        menu.buttonLabels = parseList(option.substring(2));
                        if (menu.menuType == 3) {
                            menu.menuOptions = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    menu.touTag = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    menu.isLinkMenu = true;
                } else if (option.startsWith("line:")) {
                    ListMenu2.lineSpec = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    menu.alignment = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (menu.menuType == 3) {
            if (menu.buttonLabels == null) {
                menu.buttonLabels = parseList("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = Tokenizer.split(body, "|");
            menu.lineHeight = GameCore2.fontHeight + 2;
            if (parts[0].length() > 0) {
                menu.title = new TextSegment();
                menu.title.layout(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                TextSegment item = new TextSegment();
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
                menu.totalHeight += item.height;
                menu.items.addElement(item);
            }
        } else {
            menu.wrapText(body, '9', menu.width);
        }
        if (menu.bottomY == 0) {
            int top = GameCore2.fontHeight + 10;
            int bottom = GameCore2.screenHeight - GameCore2.fontHeight - 14;
            int height = menu.totalHeight;
            if (menu.title != null) {
                height += menu.lineHeight;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            menu.left = 10;
            if (menu.menuType == 3) {
                menu.scrollY = bottom - height;
                menu.bottomY = bottom;
            } else if (menu.menuType == 7) {
                menu.scrollY = top;
                menu.bottomY = bottom;
            } else {
                menu.scrollY = (GameCore2.screenHeight - height) / 2;
                menu.bottomY = menu.scrollY + height;
            }
        }
        if (push) {
            if (!this.activeMenus.contains(menu)) {
                this.activeMenus.addElement(menu);
            }
            if (menu.shortcutKey != 0) {
                GameCore2.pushCommand(s, menu.shortcutKey);
            }
            if (s.startsWith("<pmg")) {
                this.menuActive = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (busy until then). */
    public final void showSpeech(String text)
    {
        ListMenu2 menu = new ListMenu2(2);
        menu.state = -3;
        showWindow(menu, text, true);
        this.busy = true;
    }

    public final void paint(Graphics g)
    {
        Object[] open = new Object[this.activeMenus.size()];
        this.activeMenus.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
            ((Component)open[i]).paint(g);
        }
        if (this.pendingText != null && open.length == 0) {
            GameCore2.drawOutlinedText(g, this.pendingText, GameCore2.screenWidth / 2, GameCore2.screenHeight - 2 * GameCore2.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int lastIndexOfMarker(String s)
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
    public static String[] parseList(String spec)
    {
        int sep = spec.indexOf('|');
        if (sep < 0) {
            return parseOptions(spec, "");
        }
        return parseOptions(spec.substring(0, sep), spec.substring(sep + 1));
    }

    public static String[] parseOptions(String left, String right)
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

    /** Asks the game server for the line status in a thread (LoadThread1), then shows the line menu. */
    public static void parse(String header)
    {
        new LoadThread1(GameCore2.sceneController, header).start();
    }

    public static void process(ItemParser owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread8.pickAddress(GameCore2.subNames, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                ListMenu2.lineCodes = codes.toString().trim();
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
        owner.active = true;
        owner.activeMenus.removeAllElements();
        GameCore2.countdown = -1;
        GameCore2.toastTimer = -1;
        ListMenu2.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
