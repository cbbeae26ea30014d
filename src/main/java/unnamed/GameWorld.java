package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class GameWorld
{
    public Vector dialogs;              // open windows (RenderSource), the last one is on top
    public boolean menuOpen;            // a <pmg> pop-up holds the messages back
    public boolean dialogOpen;          // a story caption is shown
    public int viewMode;                // 0 normal, 1 chat open, 2 private messages
    public String titleText;            // the map name (<hl>)
    public String currentTarget;        // the status line (<msg>)
    public String[] partyNames;
    public int[][] partyStats;
    public PrivateChat inbox;
    public ChatScreen currentDialog;    // the chat, kept open when the other windows close
    public SellMenu4 activeWindow;
    public boolean connected;           // in the game: '#' and '*' open the chat and the private messages
    public boolean initialized;         // the channel list has come
    public boolean active;              // the line status has come

    static
    {
        MultiME.classLoaded("pv");
    }

    public GameWorld()
    {
        this.dialogs = new Vector();
        this.inbox = new PrivateChat();
        this.currentDialog = new ChatScreen();
    }

    public final int getSpriteIndex(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.dialogOpen) {
            return -1000;
        }
        if (this.dialogs.size() > 0) {
            RenderSource top = (RenderSource)this.dialogs.lastElement();
            top.getSpriteIndex(key);
            if (top instanceof InputScreen2 && (key == -6 || key == -7)) {
                this.dialogs.removeElement(top);
            }
            return -1000;
        }
        if (this.connected) {
            if (key == 35 && this.initialized) {
                this.dialogs.addElement(this.currentDialog);
                this.viewMode = 1;
                return -1000;
            }
            if (key == 42) {
                this.inbox.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] translateIds(int[] pointer)
    {
        if (this.dialogOpen) {
            return null;
        }
        if (this.dialogs.size() > 0) {
            RenderSource top = (RenderSource)this.dialogs.lastElement();
            top.translateIds(pointer);
            if (top instanceof InputScreen2 && pointer != null && (MainCanvas5.isLeftButtonHit(pointer) || MainCanvas5.isRightButtonHit(pointer))) {
                this.dialogs.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final byte summarize(Vector messages)
    {
        if (MainCanvas5.messageTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            MainCanvas5.instance.toast.endScene();
        }
        if (this.menuOpen) {
            for (int i = 0; i < this.dialogs.size(); i++) {
                Object window = this.dialogs.elementAt(i);
                if (window instanceof MenuView2 && ((MenuView2)window).menuType == 2) {
                    return 0;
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
                    addLine(s);
                } else if (s.startsWith("channelsSet")) {
                    ChatScreen.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChatScreen.toggleChannel(s);
                } else if (s.startsWith("sell") && this.activeWindow != null) {
                    this.activeWindow.handleCommand(s);
                }
                continue;
            }
            if (!(MainCanvas5.screen instanceof MapScene6) && !(MainCanvas5.screen instanceof Snapshot2)) {
                // the first map packet after the login opens the map, which reads it
                this.dialogs.removeAllElements();
                this.viewMode = 0;
                this.connected = true;
                MainCanvas5.screen = new MapScene6();
                return 0;
            }
            i++;
        }
        return 0;
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void addLine(String s)
    {
        MainCanvas5.messageTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            openMenu(s, true);
        } else if (s.startsWith("<msg")) {
            this.currentTarget = s.substring(findDelimiter(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.initialized) {
                this.currentDialog.addMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.currentDialog.setChannels(s.substring(5));
            this.initialized = true;
        } else if (s.startsWith("<input")) {
            MainCanvas5.appState = new NumpadInputScreen();
            MainCanvas5.appState.parseTemplate(s);
        } else if (s.startsWith("<form")) {
            InputScreen2 form = new InputScreen2(MainCanvas5.display);
            form.parseContent(s);
            this.dialogs.addElement(form);
        } else if (s.startsWith("<table")) {
            GridMenu6 grid = new GridMenu6();
            if (grid.parseSpec(s)) {
                this.dialogs.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.dialogs.addElement(new LevelSelectMenu(s));
        } else if (s.startsWith("<lucky")) {
            PagedTextScreen2 lucky = new PagedTextScreen2();
            int end = findDelimiter(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.hint = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = Tokenizer4.split(s.substring(end + 1), "|");
            lucky.titleItem = new MenuItem6();
            lucky.titleItem.setText(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                MenuItem6 row = new MenuItem6();
                row.setText(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.dialogs.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.activeWindow = new SellMenu4();
            this.activeWindow.parseMenu(s);
        } else if (s.startsWith("<im")) {
            this.inbox.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUpload().startCamera();
        } else if (s.startsWith("<quit")) {
            new QuitNotice();
        } else if (s.startsWith("<hl>")) {
            this.titleText = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.partyNames = null;
                return;
            }
            String[] rows = Tokenizer4.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = Tokenizer4.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.partyStats = values;
            this.partyNames = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = Tokenizer4.split(s.substring(6), "|");
            MainCanvas5.instance.spareQueue.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                MainCanvas5.instance.spareQueue.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = Tokenizer4.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                MainCanvas5.settings.put(pairs[k], pairs[k + 1]);
            }
            MainCanvas5.saveSettings();
        } else if (s.startsWith("<getua>")) {
            MainCanvas5.getVersionString(s.substring(7));
            MainCanvas5.messageQueue.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            MainCanvas5.settingLevel = s.charAt(8) - '0';
            MainCanvas5.settings.put("setting", String.valueOf(MainCanvas5.settingLevel));
            MainCanvas5.saveSettings();
            MainCanvas5.messageQueue.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuView2 openMenu(String s, boolean push)
    {
        int mode;
        if (s.startsWith("<menu")) {
            mode = 3;
        } else if (s.startsWith("<qmsg")) {
            mode = 7;
        } else {
            mode = 2;
        }
        MenuView2 panel = new MenuView2(mode);
        showMessage(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showMessage(MenuView2 panel, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = findDelimiter(s);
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
                    panel.keyPrefix = option.substring(2);
                } else if (option.startsWith("g:")) {
                    panel.shortcutChar = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = Tokenizer4.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.subMenuLabels = entries;
                        panel.softKeyLabels = splitOptions("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.softKeyLabels = splitOptions(option.substring(2));
                        if (panel.menuType == 3) {
                            panel.subMenuLabels = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.backgroundName = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.numbered = true;
                } else if (option.startsWith("line:")) {
                    MenuView2.numberSequence = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.textAlign = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.menuType == 3) {
            if (panel.softKeyLabels == null) {
                panel.softKeyLabels = splitOptions("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = Tokenizer4.split(body, "|");
            panel.lineHeight = MainCanvas5.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.highlightItem = new MenuItem6();
                panel.highlightItem.setText(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                MenuItem6 item = new MenuItem6();
                String label = parts[k];
                item.label = "";
                int close = label.indexOf(']');
                if (label.startsWith("[") && close > 0) {
                    item.label = label.substring(1, close);
                    label = label.substring(close + 1);
                }
                if (numbered) {
                    label = k + "." + label;
                }
                item.setText(label, 0, 1000, '9', '9');
                panel.totalHeight += item.itemHeight;
                panel.items.addElement(item);
            }
        } else {
            panel.appendItems(body, '9', panel.width);
        }
        if (panel.bottomY == 0) {
            int top = MainCanvas5.fontHeight + 10;
            int bottom = MainCanvas5.screenHeight - MainCanvas5.fontHeight - 14;
            int height = panel.totalHeight;
            if (panel.highlightItem != null) {
                height += panel.lineHeight;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.x = 10;
            if (panel.menuType == 3) {
                panel.scrollY = bottom - height;
                panel.bottomY = bottom;
            } else if (panel.menuType == 7) {
                panel.scrollY = top;
                panel.bottomY = bottom;
            } else {
                panel.scrollY = (MainCanvas5.screenHeight - height) / 2;
                panel.bottomY = panel.scrollY + height;
            }
        }
        if (push) {
            if (!this.dialogs.contains(panel)) {
                this.dialogs.addElement(panel);
            }
            if (panel.shortcutChar != 0) {
                MainCanvas5.pushCommandState(s, panel.shortcutChar);
            }
            if (s.startsWith("<pmg")) {
                this.menuOpen = true;
            }
        }
    }

    /** Shows a story caption; the story closes it (dialogOpen until then). */
    public final void showDialog(String text)
    {
        MenuView2 panel = new MenuView2(2);
        panel.state = -3;
        showMessage(panel, text, true);
        this.dialogOpen = true;
    }

    public final void draw(Graphics g)
    {
        Object[] open = new Object[this.dialogs.size()];
        this.dialogs.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            ((RenderSource)open[i]).draw(g);
        }
        if (this.currentTarget != null && open.length == 0) {
            MainCanvas5.drawOutlinedText(g, this.currentTarget, MainCanvas5.screenWidth / 2, MainCanvas5.screenHeight - 2 * MainCanvas5.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int findDelimiter(String s)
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
    public static String[] splitOptions(String spec)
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

    /** Asks the game server for the line status in a thread (LoadThread10), then shows the line menu. */
    public static void reload(String header)
    {
        new LoadThread10(MainCanvas5.world, header).start();
    }

    public static void processAsync(GameWorld owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread7.pickAddress(MainCanvas5.statusNames, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuView2.lineOrder = codes.toString().trim();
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
        owner.dialogs.removeAllElements();
        MainCanvas5.countdown = -1;
        MainCanvas5.messageTimer = -1;
        MenuView2.showLineSelector(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("pv");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
