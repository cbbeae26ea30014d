package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** G6: turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class GameLogic
{
    public Vector popups;           // open windows (Renderable), the last one is on top
    public boolean busy;            // a <pmg> pop-up holds the messages back
    public boolean dialogActive;    // a script caption is shown
    public int mode;                // 0 normal, 1 chat open, 2 private messages
    public String mapTitle;
    public String pendingAction;    // the <msg> status line
    public String[] teamNames;
    public int[][] teamStats;
    public PrivateChatHandler mailbox;
    public ChannelScreen3 currentDialog;   // the chat, kept open when the other windows close
    public SellHandler3 activeMenu;
    public boolean loggedIn;        // in the game: '#' and '*' open the chat and the private messages
    public boolean loaded;          // the channel list has come
    public boolean ready;           // the line status has come

    static
    {
        MultiME.classLoaded("ip");
    }

    public GameLogic()
    {
        this.popups = new Vector();
        this.mailbox = new PrivateChatHandler();
        this.currentDialog = new ChannelScreen3();
    }

    public final int handleKey(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.dialogActive) {
            return -1000;
        }
        if (this.popups.size() > 0) {
            Renderable top = (Renderable)this.popups.lastElement();
            top.mapValue(key);
            if (top instanceof FormPanel && (key == -6 || key == -7)) {
                this.popups.removeElement(top);
            }
            return -1000;
        }
        if (this.loggedIn) {
            if (key == 35 && this.loaded) {
                this.popups.addElement(this.currentDialog);
                this.mode = 1;
                return -1000;
            }
            if (key == 42) {
                this.mailbox.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] pointer)
    {
        if (this.dialogActive) {
            return null;
        }
        if (this.popups.size() > 0) {
            Renderable top = (Renderable)this.popups.lastElement();
            top.transform(pointer);
            if (top instanceof FormPanel && pointer != null && (MainCanvas2.isLeftSoftKey(pointer) || MainCanvas2.isRightSoftKey(pointer))) {
                this.popups.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final void handleMessages(Vector messages)
    {
        if (MainCanvas2.messageTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            MainCanvas2.instance.popup.finishTransition();
        }
        if (this.busy) {
            for (int i = 0; i < this.popups.size(); i++) {
                Object window = this.popups.elementAt(i);
                if (window instanceof MenuList3 && ((MenuList3)window).menuType == 2) {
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
                    showMessage(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelScreen3.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChannelScreen3.toggleChannel(s);
                } else if (s.startsWith("sell") && this.activeMenu != null) {
                    this.activeMenu.handleCommand(s);
                }
                continue;
            }
            if (!(MainCanvas2.currentScreen instanceof MapScene7) && !(MainCanvas2.currentScreen instanceof BattleScreen3)) {
                // the first map packet after the login opens the map, which reads it
                this.popups.removeAllElements();
                this.mode = 0;
                this.loggedIn = true;
                MainCanvas2.currentScreen = new MapScene7();
                return;
            }
            i++;
        }
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void showMessage(String s)
    {
        MainCanvas2.messageTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            showMessage(s, true);
        } else if (s.startsWith("<msg")) {
            this.pendingAction = s.substring(indexOfColon(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.loaded) {
                this.currentDialog.onMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.currentDialog.loadChannels(s.substring(5));
            this.loaded = true;
        } else if (s.startsWith("<input")) {
            MainCanvas2.session = new TextInputCanvas2();
            MainCanvas2.session.build(s);
        } else if (s.startsWith("<form")) {
            FormPanel form = new FormPanel(MainCanvas2.display);
            form.parseLayout(s);
            this.popups.addElement(form);
        } else if (s.startsWith("<table")) {
            GridMenu4 grid = new GridMenu4();
            if (grid.loadLayout(s)) {
                this.popups.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.popups.addElement(new CardListScreen4(s));
        } else if (s.startsWith("<lucky")) {
            ResultPanel lucky = new ResultPanel();
            int end = indexOfColon(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.title = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = TextUtil2.split(s.substring(end + 1), "|");
            lucky.cursor = new MenuItem4();
            lucky.cursor.setText(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                MenuItem4 row = new MenuItem4();
                row.setText(rows[k], 0, 1000, '9', '9');
                lucky.items.addElement(row);
            }
            this.popups.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.activeMenu = new SellHandler3();
            this.activeMenu.loadMenu(s);
        } else if (s.startsWith("<im")) {
            this.mailbox.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUploader().startCamera();
        } else if (s.startsWith("<quit")) {
            new ExitScreen();
        } else if (s.startsWith("<hl>")) {
            this.mapTitle = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.teamNames = null;
                return;
            }
            String[] rows = TextUtil2.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = TextUtil2.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.teamStats = values;
            this.teamNames = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = TextUtil2.split(s.substring(6), "|");
            MainCanvas2.instance.pendingImages.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                MainCanvas2.instance.pendingImages.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = TextUtil2.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                MainCanvas2.settings.put(pairs[k], pairs[k + 1]);
            }
            MainCanvas2.saveSettings();
        } else if (s.startsWith("<getua>")) {
            MainCanvas2.getVersionString(s.substring(7));
            MainCanvas2.messageQueue.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            MainCanvas2.difficulty = s.charAt(8) - '0';
            MainCanvas2.settings.put("setting", String.valueOf(MainCanvas2.difficulty));
            MainCanvas2.saveSettings();
            MainCanvas2.messageQueue.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuList3 showMessage(String s, boolean push)
    {
        int type;
        if (s.startsWith("<menu")) {
            type = 3;
        } else if (s.startsWith("<qmsg")) {
            type = 7;
        } else {
            type = 2;
        }
        MenuList3 panel = new MenuList3(type);
        showPanel(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showPanel(MenuList3 panel, String s, boolean push)
    {
        String body = s;
        boolean numbered = true;
        if (s.startsWith("<")) {
            int end = indexOfColon(s);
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
                    panel.shortcutKey = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = TextUtil2.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.subMenuNames = entries;
                        panel.buttonLabels = parseCommandList("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.buttonLabels = parseCommandList(option.substring(2));
                        if (panel.menuType == 3) {
                            panel.subMenuNames = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.background = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.selectable = true;
                } else if (option.startsWith("line:")) {
                    MenuList3.menuSourceText = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.alignment = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.menuType == 3) {
            if (panel.buttonLabels == null) {
                panel.buttonLabels = parseCommandList("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = TextUtil2.split(body, "|");
            panel.lineHeight = MainCanvas2.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.focusItem = new MenuItem4();
                panel.focusItem.setText(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                MenuItem4 item = new MenuItem4();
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
                panel.totalHeight += item.pixelHeight;
                panel.items.addElement(item);
            }
        } else {
            panel.appendItems(body, '9', panel.itemWidth);
        }
        if (panel.bottomY == 0) {
            int top = MainCanvas2.fontHeight + 10;
            int bottom = MainCanvas2.screenHeight - MainCanvas2.fontHeight - 14;
            int height = panel.totalHeight;
            if (panel.focusItem != null) {
                height += panel.lineHeight;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.listX = 10;
            if (panel.menuType == 3) {
                panel.scrollY = bottom - height;
                panel.bottomY = bottom;
            } else if (panel.menuType == 7) {
                panel.scrollY = top;
                panel.bottomY = bottom;
            } else {
                panel.scrollY = (MainCanvas2.screenHeight - height) / 2;
                panel.bottomY = panel.scrollY + height;
            }
        }
        if (push) {
            if (!this.popups.contains(panel)) {
                this.popups.addElement(panel);
            }
            if (panel.shortcutKey != 0) {
                MainCanvas2.pushState(s, panel.shortcutKey);
            }
            if (s.startsWith("<pmg")) {
                this.busy = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (dialogActive until then). */
    public final void addDialog(String text)
    {
        MenuList3 panel = new MenuList3(2);
        panel.listState = -3;
        showPanel(panel, text, true);
        this.dialogActive = true;
    }

    public final void draw(Graphics g)
    {
        Object[] open = new Object[this.popups.size()];
        this.popups.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            ((Renderable)open[i]).draw(g);
        }
        if (this.pendingAction != null && open.length == 0) {
            MainCanvas2.drawOutlinedText(g, this.pendingAction, MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight - 2 * MainCanvas2.fontHeight - 12, 17);
        }
    }

    /** Index of the '>' that ends the tag and its options. */
    public static int indexOfColon(String s)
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
    public static String[] parseCommandList(String spec)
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

    /** Asks the game server for the line status in a thread (LoadThread), then shows the line menu. */
    public static void reset(String header)
    {
        new LoadThread(MainCanvas2.gameLogic, header).start();
    }

    public static void load(GameLogic owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetThread.pickAddress(MainCanvas2.serverUrls, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuList3.selectedLinesText = codes.toString().trim();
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
        owner.popups.removeAllElements();
        MainCanvas2.countdown = -1;
        MainCanvas2.messageTimer = -1;
        MenuList3.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ip");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
