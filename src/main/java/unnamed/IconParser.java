package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** Turns the messages into the windows drawn over the current screen, and takes keys and pointer first. */
public final class IconParser
{
    public Vector layers;           // open windows (RenderHook), the last one is on top
    public boolean modal;           // a <pmg> pop-up holds the messages back
    public boolean open;            // a script caption is shown
    public int mode;                // 0 normal, 1 chat open, 2 private messages
    public String areaName;
    public String currentTarget;   // the status line (<msg>)
    public String[] partyNames;
    public int[][] partyStats;
    public ChatManager2 inbox;
    public ChannelMenu2 mainDialog;  // the chat, kept open when the other windows close
    public SellHandler4 pendingSale;
    public boolean loggedIn;        // in the game: '#' and '*' open the chat and the private messages
    public boolean connected;       // the channel list has come

    static
    {
        MultiME.classLoaded("mf");
    }

    public IconParser()
    {
        this.layers = new Vector();
        this.inbox = new ChatManager2();
        this.mainDialog = new ChannelMenu2();
    }

    public final int mapIndex(int key)
    {
        if (key == -1000) {
            return key;
        }
        if (this.open) {
            return -1000;
        }
        if (this.layers.size() > 0) {
            RenderHook top = (RenderHook)this.layers.lastElement();
            top.mapIndex(key);
            if (top instanceof DialogScreen2 && (key == -6 || key == -7)) {
                this.layers.removeElement(top);
            }
            return -1000;
        }
        if (this.loggedIn) {
            if (key == 35 && this.connected) {
                this.layers.addElement(this.mainDialog);
                this.mode = 1;
                return -1000;
            }
            if (key == 42) {
                this.inbox.handleCommand("<imshow");
                return -1000;
            }
        }
        return key;
    }

    public final int[] transformArray(int[] pointer)
    {
        if (this.open) {
            return null;
        }
        if (this.layers.size() > 0) {
            RenderHook top = (RenderHook)this.layers.lastElement();
            top.transformArray(pointer);
            if (top instanceof DialogScreen2 && pointer != null && (GameCore.hitsLeftButton(pointer) || GameCore.hitsRightButton(pointer))) {
                this.layers.removeElement(top);
            }
            return null;
        }
        return pointer;
    }

    public final byte encodeList(Vector messages)
    {
        if (GameCore.noticeTimer == -1) {
            // what the loading screen waited for has come (a sender sets the timer, the answer clears it)
            GameCore.instance.banner.updateState();
        }
        if (this.modal) {
            for (int i = 0; i < this.layers.size(); i++) {
                Object window = this.layers.elementAt(i);
                if (window instanceof MenuList4 && ((MenuList4)window).menuType == 2) {
                    return 0;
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
                    showText(s);
                } else if (s.startsWith("channelsSet")) {
                    ChannelMenu2.showChannelSettings();
                } else if (s.startsWith("channelSet")) {
                    ChannelMenu2.toggleChannel(s);
                } else if (s.startsWith("sell") && this.pendingSale != null) {
                    this.pendingSale.handleCommand(s);
                }
                continue;
            }
            if (!(GameCore.controller instanceof MapScene5) && !(GameCore.controller instanceof BattleScreen4)) {
                // the first map packet after the login opens the map, which reads it
                this.layers.removeAllElements();
                this.mode = 0;
                this.loggedIn = true;
                GameCore.controller = new MapScene5();
                return 0;
            }
            i++;
        }
        return 0;
    }

    /** Handles one message now: a tag opens what it asks for, a plain text is shown as a page. */
    public final void showText(String s)
    {
        GameCore.noticeTimer = -1;
        if (s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg") || !s.startsWith("<")) {
            showScript(s, true);
        } else if (s.startsWith("<msg")) {
            this.currentTarget = s.substring(indexOfColon(s) + 1);
        } else if (s.startsWith("<gmes")) {
            if (this.connected) {
                this.mainDialog.receiveMessage(s);
            }
        } else if (s.startsWith("<chs>")) {
            this.mainDialog.loadChannels(s.substring(5));
            this.connected = true;
        } else if (s.startsWith("<input")) {
            GameCore.scene = new ChatInputScreen2();
            GameCore.scene.show(s);
        } else if (s.startsWith("<form")) {
            DialogScreen2 form = new DialogScreen2(GameCore.display);
            form.parseContent(s);
            this.layers.addElement(form);
        } else if (s.startsWith("<table")) {
            MenuGrid grid = new MenuGrid();
            if (grid.parseLayout(s)) {
                this.layers.addElement(grid);
            }
        } else if (s.startsWith("<card")) {
            this.layers.addElement(new CardListScreen5(s));
        } else if (s.startsWith("<lucky")) {
            ContinueScreen lucky = new ContinueScreen();
            int end = indexOfColon(s);
            int tou = s.indexOf("(tou:");
            if (tou > 0 && tou < end) {
                lucky.message = "tou" + s.substring(tou + 5, s.indexOf(')', tou));
            }
            String[] rows = StringUtil.split(s.substring(end + 1), "|");
            lucky.titleLabel = new ListItem();
            lucky.titleLabel.setText(rows[0], 0, 1000, '9', '9');
            for (int k = 1; k < rows.length; k++) {
                ListItem row = new ListItem();
                row.setText(rows[k], 0, 1000, '9', '9');
                lucky.cardList.addElement(row);
            }
            this.layers.addElement(lucky);
        } else if (s.startsWith("<sell")) {
            this.pendingSale = new SellHandler4();
            this.pendingSale.parseSellMenu(s);
        } else if (s.startsWith("<im")) {
            this.inbox.handleCommand(s);
        } else if (s.startsWith("<photo")) {
            new PhotoUploader2().startCamera();
        } else if (s.startsWith("<quit")) {
            new ExitScreen2();
        } else if (s.startsWith("<hl>")) {
            this.areaName = s.substring(4);
        } else if (s.startsWith("<party>")) {
            if (s.length() == 7) {
                this.partyNames = null;
                return;
            }
            String[] rows = StringUtil.split(s.substring(7), "|");
            int[][] values = new int[rows.length][];
            String[] texts = new String[rows.length];
            for (int k = 0; k < rows.length; k++) {
                String[] fields = StringUtil.split(rows[k], ",");
                texts[k] = fields[0];
                values[k] = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[k][j - 1] = Integer.parseInt(fields[j].trim());
                }
            }
            this.partyStats = values;
            this.partyNames = texts;
        } else if (s.startsWith("<tips>")) {
            String[] tips = StringUtil.split(s.substring(6), "|");
            GameCore.instance.extraList.removeAllElements();
            for (int k = 0; k < tips.length; k++) {
                GameCore.instance.extraList.addElement(tips[k]);
            }
        } else if (s.startsWith("<save>")) {
            String[] pairs = StringUtil.split(s.substring(6), "\u001e");
            for (int k = 0; k + 1 < pairs.length; k += 2) {
                GameCore.settings.put(pairs[k], pairs[k + 1]);
            }
            GameCore.saveSettings();
        } else if (s.startsWith("<getua>")) {
            GameCore.getVersionString(s.substring(7));
            GameCore.pendingMessages.addElement("<r>finish_getua");
        } else if (s.startsWith("<setting") && s.length() > 8) {
            GameCore.settingLevel = s.charAt(8) - '0';
            GameCore.settings.put("setting", String.valueOf(GameCore.settingLevel));
            GameCore.saveSettings();
            GameCore.pendingMessages.addElement("setted");
        }
    }

    /** Builds a window from a <menu>, <pmg>, <qmsg> message or a plain text; push puts it on top of the others. */
    public final MenuList4 showScript(String s, boolean push)
    {
        int mode;
        if (s.startsWith("<menu")) {
            mode = 3;
        } else if (s.startsWith("<qmsg")) {
            mode = 7;
        } else {
            mode = 2;
        }
        MenuList4 panel = new MenuList4(mode);
        showPanel(panel, s, push);
        return panel;
    }

    /** Reads the options and the text of s into the window (a menu gets its entries, a page its lines). */
    public final void showPanel(MenuList4 panel, String s, boolean push)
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
                    panel.groupLetter = option.charAt(2);
                } else if (option.startsWith("c:")) {
                    String[] entries = StringUtil.split(option.substring(2), "|");
                    if (entries.length > 2) {
                        panel.options = entries;
                        panel.commands = parse("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
                    } else {
                        panel.commands = parse(option.substring(2));
                        if (panel.menuType == 3) {
                            panel.options = entries;
                        }
                    }
                } else if (option.startsWith("tou:")) {
                    panel.touLabel = "tou" + option.substring(4);
                } else if (option.equals("nonum")) {
                    numbered = false;
                } else if (option.equals("b")) {
                    panel.lineMode = true;
                } else if (option.startsWith("line:")) {
                    MenuList4.lineList = option.substring(5);
                } else if (option.equals("c") || option.equals("l") || option.equals("r")) {
                    panel.alignment = option.charAt(0);
                }
                pos = s.indexOf('(', close);
            }
        }
        if (panel.menuType == 3) {
            if (panel.commands == null) {
                panel.commands = parse("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
            }
            String[] parts = StringUtil.split(body, "|");
            panel.lineSpacing = GameCore.fontHeight + 2;
            if (parts[0].length() > 0) {
                panel.titleItem = new ListItem();
                panel.titleItem.setText(parts[0], 0, 1000, '9', '9');
            }
            for (int k = 1; k < parts.length; k++) {
                ListItem item = new ListItem();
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
                panel.totalHeight += item.height;
                panel.items.addElement(item);
            }
        } else {
            panel.addItems(body, '9', panel.width);
        }
        if (panel.bottomY == 0) {
            int top = GameCore.fontHeight + 10;
            int bottom = GameCore.screenHeight - GameCore.fontHeight - 14;
            int height = panel.totalHeight;
            if (panel.titleItem != null) {
                height += panel.lineSpacing;
            }
            if (height > bottom - top) {
                height = bottom - top;
            }
            panel.left = 10;
            if (panel.menuType == 3) {
                panel.startY = bottom - height;
                panel.bottomY = bottom;
            } else if (panel.menuType == 7) {
                panel.startY = top;
                panel.bottomY = bottom;
            } else {
                panel.startY = (GameCore.screenHeight - height) / 2;
                panel.bottomY = panel.startY + height;
            }
        }
        if (push) {
            if (!this.layers.contains(panel)) {
                this.layers.addElement(panel);
            }
            if (panel.groupLetter != 0) {
                GameCore.pushCommand(s, panel.groupLetter);
            }
            if (s.startsWith("<pmg")) {
                this.modal = true;
            }
        }
    }

    /** Shows a script caption; the script closes it (open until then). */
    public final void showDialog(String text)
    {
        MenuList4 panel = new MenuList4(2);
        panel.state = -3;
        showPanel(panel, text, true);
        this.open = true;
    }

    public final void render(Graphics g)
    {
        Object[] open = new Object[this.layers.size()];
        this.layers.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            ((RenderHook)open[i]).render(g);
        }
        if (this.currentTarget != null && open.length == 0) {
            GameCore.drawOutlinedText(g, this.currentTarget, GameCore.screenWidth / 2, GameCore.screenHeight - 2 * GameCore.fontHeight - 12, 17);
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
    public static String[] parse(String spec)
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

    /** Asks the game server for the line status in a thread (LoadThread8), then shows the line menu. */
    public static void open(String header)
    {
        new LoadThread8(GameCore.uiLayer, header).start();
    }

    public static void loadIcons(IconParser owner, String request)
    {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            String host = NetworkThread5.pickAddress(GameCore.serverNames, 's');
            connection = (HttpConnection)Connector.open("http://" + host + "/lines");
            in = connection.openInputStream();
            StringBuffer codes = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                codes.append((char)c);
            }
            if (codes.toString().trim().length() > 0) {
                MenuList4.lineStatuses = codes.toString().trim();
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
        owner.layers.removeAllElements();
        GameCore.countdown = -1;
        GameCore.noticeTimer = -1;
        MenuList4.showLineMenu(request);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("mf");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
