package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class ConnectionManager
{
    public Vector menus;                // open windows (Renderer3), the last one is on top
    public boolean menuActive;          // a <pmg> pop-up holds the messages back
    public boolean active;              // the line status has come
    public int stage;                   // 0 normal, 1 chat open, 2 private messages
    public String statusLine;           // the <msg> line, shown when no window is open
    public ChatManager platform;        // the private messages
    public ChannelPanel currentEntry;   // the chat, kept open when the other windows close
    public SellDialog activeDialog;
    public boolean loggedIn;            // in the game: '#' and '*' open the chat and the private messages
    public boolean ready;               // the channel list has come

    static
    {
        MultiME.classLoaded("kk");
    }

    public ConnectionManager()
    {
        this.menus = new Vector();
        this.platform = new ChatManager();
        this.currentEntry = new ChannelPanel();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.menus.size() > 0) {
            Renderer3 top = (Renderer3)this.menus.lastElement();
            top.getValue(key);
            if (top instanceof PagedTextScreen && (key == -6 || key == -7)) {
                this.menus.removeElement(top);
            }
            return -1000;
        }
        if (this.loggedIn) {
            if (key == 35 && this.ready) {
                this.menus.addElement(this.currentEntry);
                this.stage = 1;
                return -1000;
            }
            if (key == 42) {
                this.platform.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.menus.size() > 0) {
            Renderer3 top = (Renderer3)this.menus.lastElement();
            top.remap(pointer);
            if (top instanceof PagedTextScreen && pointer != null && (MainCanvas3.isInLeftButton(pointer) || MainCanvas3.isInRightButton(pointer))) {
                this.menus.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void handleMessages(Vector messages)
    {
        if (MainCanvas3.messageTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            MainCanvas3.instance.menu.finish();
        }
        if (this.menuActive) {
            for (int i = 0; i < this.menus.size(); i++) {
                Object window = this.menus.elementAt(i);
                if (window instanceof MenuView && ((MenuView)window).menuType == 2) {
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
                    showMessage(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelPanel.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChannelPanel.toggleChannel(s);
                } else if (s.startsWith("sell") && this.activeDialog != null) {
                    this.activeDialog.handleCommand(s);
                }
                continue;
            }
            if (!(MainCanvas3.activeScreen instanceof MapView) && !(MainCanvas3.activeScreen instanceof BattleScene)) {
                // the first map packet after the login opens the map, which reads it
                this.menus.removeAllElements();
                this.stage = 0;
                this.loggedIn = true;
                MainCanvas3.activeScreen = new MapView();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void showMessage(String s)
    {
        MainCanvas3.messageTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            showMessage(s, true);
        } else if (s.startsWith("<msg")) {
            this.statusLine = s.substring(findBodyStart(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.ready) {
                this.currentEntry.receiveMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.currentEntry.loadChannels(s.substring(5));
            this.ready = true;
        } else if (s.startsWith("<input")) {
            MainCanvas3.overlay = new ChatInputScreen();
            MainCanvas3.overlay.buildForm(s);
        } else if (s.startsWith("<form")) {
            PagedTextScreen form = new PagedTextScreen(MainCanvas3.display);
            form.parse(s);
            this.menus.addElement(form);
        } else if (s.startsWith("<table")) {
            GridMenu5 grid = new GridMenu5();
            if (grid.parseLayout(s)) {
                this.menus.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.menus.addElement(new ItemListScreen(s));
        } else if (s.startsWith("<lucky")) {
            LuckyScreen4 lucky = new LuckyScreen4();
            int end = findBodyStart(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.hint = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = Tokenizer3.split(s.substring(end + 1), "|");
            lucky.titleItem = new ChatMessage();
            lucky.titleItem.layout(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                ChatMessage row = new ChatMessage();
                row.layout(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.menus.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.activeDialog = new SellDialog();
            this.activeDialog.open(s);
        } else if (s.startsWith("<im")) {
            this.platform.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUploader3().startPreview();
        } else if (s.startsWith("<quit")) {
            new NoticeScreen();
        } else if (s.startsWith("<tips>")) {
            String[] tips = Tokenizer3.split(s.substring(6), "|");
            MainCanvas3.instance.spareList.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                MainCanvas3.instance.spareList.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = Tokenizer3.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                MainCanvas3.settings.put(pairs[k], pairs[k + 1]);
            }
            MainCanvas3.saveSettings();
        } else if (s.startsWith("<getua>")) {
            MainCanvas3.buildVersionString(s.substring(7));
            MainCanvas3.messageQueue.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            MainCanvas3.settingLevel = s.charAt(8) - '0';
            MainCanvas3.settings.put("setting", String.valueOf(MainCanvas3.settingLevel));
            MainCanvas3.saveSettings();
            MainCanvas3.messageQueue.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuView showMessage(String s, boolean push)
    {
        int type;
        if (s.startsWith("<menu")) {
            type = 3;
        } else if (s.startsWith("<qmsg")) {
            type = 7;
        } else {
            type = 2;
        }
        MenuView view = new MenuView(type);
        openView(view, s, push);
        return view;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void openView(MenuView view, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = findBodyStart(s);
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
                    view.commandPrefix = option.substring(2);
                } else if (option.startsWith("g:")) {
                    view.backKey = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = Tokenizer3.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        view.options = entries;
                        view.softKeys = parseSoftKeys("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        view.softKeys = parseSoftKeys(option.substring(2));
                        if (view.menuType == 3) {
                            view.options = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    view.paneRegionId = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    view.lineSelectMode = true;
                } else if (option.startsWith("line:")) {
                    MenuView.lineNames = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    view.titleAlign = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (view.menuType == 3) {
            if (view.softKeys == null) {
                view.softKeys = parseSoftKeys("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = Tokenizer3.split(body, "|");
            view.titleOffset = MainCanvas3.fontHeight + 2;
            if (parts[0].length() > 0) {
                view.title = new ChatMessage();
                view.title.layout(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                ChatMessage item = new ChatMessage();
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
                view.totalHeight += item.height;
                view.items.addElement(item);
            }
        } else {
            view.addItems(body, '9', view.width);
        }
        if (view.bottom == 0) {
            int top = MainCanvas3.fontHeight + 10;
            int bottom = MainCanvas3.screenHeight - MainCanvas3.fontHeight - 14;
            int height = view.totalHeight;
            if (view.title != null) {
                height += view.titleOffset;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            view.left = 10;
            if (view.menuType == 3) {
                view.top = bottom - height;
                view.bottom = bottom;
            } else if (view.menuType == 7) {
                view.top = top;
                view.bottom = bottom;
            } else {
                view.top = (MainCanvas3.screenHeight - height) / 2;
                view.bottom = view.top + height;
            }
        }
        if (push) {
            if (!this.menus.contains(view)) {
                this.menus.addElement(view);
            }
            if (view.backKey != 0) {
                MainCanvas3.updateCommandStack(s, view.backKey);
            }
            if (s.startsWith("<pmg")) {
                this.menuActive = true;
            }
        }
    }

    public final void draw(Graphics g)
    {
        Object[] open = new Object[this.menus.size()];
        this.menus.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
            ((Renderer3)open[i]).draw(g);
        }
        if (this.statusLine != null && open.length == 0) {
            MainCanvas3.drawOutlinedText(g, this.statusLine, MainCanvas3.screenWidth / 2, MainCanvas3.screenHeight - 2 * MainCanvas3.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int findBodyStart(String s)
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
    public static String[] parseSoftKeys(String spec)
    {
        int sep = spec.indexOf('|');
        if (sep < 0) {
            return parseSoftKeys(spec, "");
        }
        return parseSoftKeys(spec.substring(0, sep), spec.substring(sep + 1));
    }

    public static String[] parseSoftKeys(String left, String right)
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

    /** Asks the game server for the line status in a thread (LoadThread7), then shows the line menu. */
    public static void connect(String header)
    {
        new LoadThread7(MainCanvas3.gameState, header).start();
    }

    public static void handleCommand(ConnectionManager owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread4.pickAddress(MainCanvas3.statusLines, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuView.lineStatus = codes.toString().trim();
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
        owner.menus.removeAllElements();
        MainCanvas3.countdown = -1;
        MainCanvas3.messageTimer = -1;
        MenuView.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("kk");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
