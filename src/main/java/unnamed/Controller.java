package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the menus, pop-ups and screens drawn over the current screen, and takes keys and pointer first. */
public final class Controller
{
    public Vector menuStack;        // open windows (Renderer4), the last one is on top
    public boolean busy;            // a <pmg> pop-up holds the messages back
    public boolean pendingFlag;     // a script caption is shown: keys wait
    public int chatMode;            // 0 normal, 1 chat open, 2 private messages
    public boolean loggedIn;        // in the game: '#' and '*' open the chat and the private messages
    public boolean loaded;          // the channel list has come
    public boolean ready;           // the line status has come
    public String pendingLine;      // <msg>: the status line
    public String title;            // <hl>: the map's name
    public String[] captions;       // <party>: the party cards' names
    public int[][] captionLayout;   // <party>: the party cards' values
    public MessageManager2 profile;
    public ChannelScreen4 mainScreen;   // the chat, kept open when the other windows close
    public SellHandler5 activeMenu;

    static
    {
        MultiME.classLoaded("oa");
    }

    public Controller()
    {
        this.menuStack = new Vector();
        this.profile = new MessageManager2();
        this.mainScreen = new ChannelScreen4();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.pendingFlag) {
            return -1000;
        }
        if (this.menuStack.size() > 0) {
            ((Renderer4)this.menuStack.lastElement()).getSize(key);
            return -1000;
        }
        if (this.loggedIn) {
            if (key == 35 && this.loaded) {
                this.menuStack.addElement(this.mainScreen);
                this.chatMode = 1;
                return -1000;
            }
            if (key == 42) {
                this.profile.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.pendingFlag) {
            return null;
        }
        if (this.menuStack.size() > 0) {
            ((Renderer4)this.menuStack.lastElement()).transform(pointer);
            return null;
        }
        return pointer;
    }

    public final void handleMessages(Vector messages)
    {
        if (MainCanvas4.messageTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            MainCanvas4.instance.overlay.update();
        }
        if (this.busy) {
            for (int i = 0; i < this.menuStack.size(); i++) {
                Object window = this.menuStack.elementAt(i);
                if (window instanceof MenuList5 && ((MenuList5)window).menuType == 2) {
                    return;
                }
            }
            this.busy = false;
        }
        int i = 0;
        // only the messages that were there: the ones a handler adds are for the next frame's screen
        int end = messages.size();
        while (i < end && !this.busy) {
            Object message = messages.elementAt(i);
            if (message instanceof String) {
                messages.removeElementAt(i);
                end--;
                String s = (String)message;
                if (s.startsWith("<")) {
                    appendLine(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelScreen4.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChannelScreen4.toggleChannel(s);
                } else if (s.startsWith("sell") && this.activeMenu != null) {
                    this.activeMenu.handleCommand(s);
                }
                continue;
            }
            if (!(MainCanvas4.currentScene instanceof MapView2) && !(MainCanvas4.currentScene instanceof BattleScreen5)) {
                // the first map packet after the login opens the map, which reads it
                this.menuStack.removeAllElements();
                this.chatMode = 0;
                this.loggedIn = true;
                MainCanvas4.currentScene = new MapView2();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void appendLine(String s)
    {
        MainCanvas4.messageTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            appendLine(s, true);
        } else if (s.startsWith("<msg")) {
            this.pendingLine = s.substring(indexOfBracket(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.loaded) {
                this.mainScreen.addMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.mainScreen.loadChannels(s.substring(5));
            this.loaded = true;
        } else if (s.startsWith("<input")) {
            MainCanvas4.gameState = new InputForm2();
            MainCanvas4.gameState.buildForm(s);
        } else if (s.startsWith("<table")) {
            CellMenu2 grid = new CellMenu2();
            if (grid.parse(s)) {
                this.menuStack.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.menuStack.addElement(new LevelSelectPanel(s));
        } else if (s.startsWith("<lucky")) {
            LuckyPage lucky = new LuckyPage();
            int end = indexOfBracket(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.hint = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = TextUtil3.split(s.substring(end + 1), "|");
            lucky.headerItem = new ListItem9();
            lucky.headerItem.setText(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                ListItem9 row = new ListItem9();
                row.setText(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.menuStack.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.activeMenu = new SellHandler5();
            this.activeMenu.loadMenu(s);
        } else if (s.startsWith("<im")) {
            this.profile.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUploadScreen3().startCamera();
        } else if (s.startsWith("<quit")) {
            new ExitPromptScreen();
        } else if (s.startsWith("<hl>")) {
            this.title = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.captions = null;
                return;
            }
            String[] rows = TextUtil3.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] names = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = TextUtil3.split(rows[k], ",");
                names[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.captionLayout = values;
            this.captions = names;
        } else if (s.startsWith("<tips>")) {
            String[] tips = TextUtil3.split(s.substring(6), "|");
            MainCanvas4.instance.imageList.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                MainCanvas4.instance.imageList.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = TextUtil3.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                MainCanvas4.settings.put(pairs[k], pairs[k + 1]);
            }
            MainCanvas4.saveSettings();
        } else if (s.startsWith("<getua>")) {
            MainCanvas4.buildVersion(s.substring(7));
            MainCanvas4.messageQueue.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            MainCanvas4.settingLevel = s.charAt(8) - '0';
            MainCanvas4.settings.put("setting", String.valueOf(MainCanvas4.settingLevel));
            MainCanvas4.saveSettings();
            MainCanvas4.messageQueue.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuList5 appendLine(String s, boolean push)
    {
        int type;
        if (s.startsWith("<menu")) {
            type = 3;
        } else if (s.startsWith("<qmsg")) {
            type = 7;
        } else {
            type = 2;
        }
        MenuList5 menu = new MenuList5(type);
        showMenu(menu, s, push);
        return menu;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showMenu(MenuList5 menu, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = indexOfBracket(s);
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
                    menu.menuKey = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = TextUtil3.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        menu.subMenuLabels = entries;
                        menu.softKeys = parseButtons("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        menu.softKeys = parseButtons(option.substring(2));
                        if (menu.menuType == 3) {
                            menu.subMenuLabels = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    menu.touCode = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    menu.hasNumbers = true;
                } else if (option.startsWith("line:")) {
                    MenuList5.lineCodeList = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    menu.align = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (menu.menuType == 3) {
            if (menu.softKeys == null) {
                menu.softKeys = parseButtons("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = TextUtil3.split(body, "|");
            menu.lineHeight = MainCanvas4.fontHeight + 2;
            if (parts[0].length() > 0) {
                menu.singleItem = new ListItem9();
                menu.singleItem.setText(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                ListItem9 item = new ListItem9();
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
                item.setText(label, 0, 1000, '9', '9');
                menu.totalHeight += item.height;
                menu.items.addElement(item);
            }
        } else {
            menu.addItems(body, '9', menu.itemWidth);
        }
        if (menu.listBottom == 0) {
            int top = MainCanvas4.fontHeight + 10;
            int bottom = MainCanvas4.screenHeight - MainCanvas4.fontHeight - 14;
            int height = menu.totalHeight;
            if (menu.singleItem != null) {
                height += menu.lineHeight;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            menu.left = 10;
            if (menu.menuType == 3) {
                menu.listTop = bottom - height;
                menu.listBottom = bottom;
            } else if (menu.menuType == 7) {
                menu.listTop = top;
                menu.listBottom = bottom;
            } else {
                menu.listTop = (MainCanvas4.screenHeight - height) / 2;
                menu.listBottom = menu.listTop + height;
            }
        }
        if (push) {
            if (!this.menuStack.contains(menu)) {
                this.menuStack.addElement(menu);
            }
            if (menu.menuKey != 0) {
                MainCanvas4.pushCommand(s, menu.menuKey);
            }
            if (s.startsWith("<pmg")) {
                this.busy = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (keys wait until then). */
    public final void addLine(String text)
    {
        MenuList5 menu = new MenuList5(2);
        menu.state = -3;
        showMenu(menu, text, true);
        this.pendingFlag = true;
    }

    public final void paint(Graphics g)
    {
        Object[] open = new Object[this.menuStack.size()];
        this.menuStack.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
            ((Renderer4)open[i]).draw(g);
        }
        if (this.pendingLine != null && open.length == 0) {
            MainCanvas4.drawOutlinedText(g, this.pendingLine, MainCanvas4.screenWidth / 2, MainCanvas4.screenHeight - 2 * MainCanvas4.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int indexOfBracket(String s)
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
        String[] sides = new String[] {left, right};
        for (int k = 0; k < 2; k++) {
            String side = sides[k];
            if (side.length() == 0) {
                continue;
            }
            int close = side.indexOf(']');
            result[2 * k] = side.startsWith("[") && close > 0 ? side.substring(1, close) : "";
            String label = side.substring(close + 1);
            if (label.startsWith("{") && label.indexOf('}') > 0) {
                label = label.substring(label.indexOf('}') + 1);
            }
            result[2 * k + 1] = label;
        }
        return result;
    }

    /** Asks the game server for the line status in a thread (LoadThread9), then shows the line menu. */
    public static void reset(String header)
    {
        new LoadThread9(MainCanvas4.controller, header).start();
    }

    public static void runTask(Controller owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection)Connector.open("http://" + NetworkThread6.pickAddress(MainCanvas4.stringLines, 's') + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuList5.lineSelection = codes.toString().trim();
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
        owner.menuStack.removeAllElements();
        MainCanvas4.countdownTicks = -1;
        MainCanvas4.messageTimer = -1;
        MenuList5.showLineSelect(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("oa");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
