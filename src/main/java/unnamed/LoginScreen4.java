/*
 * Runs a login and character-selection screen on a 240x320 canvas. Key presses go through lookup
 * and taps through transform, which mostly calls lookup. The static mode picks the view: 0 is the
 * main menu, 60 a two-slot pick, 80 a three-slot character carousel and 100 a two-option server
 * pick. Server replies sit in a Vector that choose passes to handleMessage, which changes mode,
 * the slots array and the line fields and sends commands back through GameCanvas3. Each draw call
 * paints the animated background, then the view for the current mode, moving slot positions as it
 * goes.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Every drawing call resets the clip to the full canvas first, because the canvas helpers it uses
 * may leave a smaller clip behind.
 */
public final class LoginScreen4 implements Renderer2 {
    /**
     * X where the two cloud copies meet. It drops by 5 on each paint and jumps back to the canvas
     * width once it falls below width minus the image width.
     */
    public int cloudScroller;
    public Image islandImage;
    public Image cloudImage;
    public Image freeImage;
    public Image selectorImage;
    public Image backImage;
    public Image lightImage;
    public Image wordImage;
    public Image logoImage;
    public Image menuImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image shadowImage;
    /**
     * Holds x at slot*2 and y at slot*2+1 for the three slots. layoutSlots and resetPositions set
     * these values, and the paint methods move them on every frame.
     */
    public int[] positions = new int[6];
    /**
     * Vertical bob direction for each slot: true means the slot's y falls by the step on every
     * paint.
     */
    public boolean[] facingLeft;
    public boolean loggedIn = false;
    /**
     * Has three entries and is replaced whole by startGenderSelect and showLineMenuData. A null
     * entry is drawn as an empty shadow.
     */
    public IconFactory[] slots;
    public int slotCount;
    /**
     * Frames left in a carousel rotation. Left and right set it to 9, draw counts it down, and new
     * left/right presses are ignored until it reaches 0.
     */
    public int spinFrames;
    /**
     * Counts frames of the selected slot's active animation. textLength minus typeCounter gives
     * the frame shown, so frames run from 0 upward.
     */
    public int typeCounter;
    public int textLength;
    public boolean spinRight;
    public int selectedIndex;
    /**
     * Rotation origin used while spinning. It takes the value of selectedIndex only when a spin
     * ends, so the old order animates into the new one.
     */
    public int baseIndex;
    public String userName;
    /**
     * Last character-list message. The right soft key in mode 60 replays it to rebuild the
     * carousel.
     */
    public String menuData;
    public boolean created;
    /**
     * Field initializers run before the constructor body, so these two use the height in effect
     * before the constructor sets 320.
     */
    public int upperY = GameCanvas3.height / 2;
    public int lowerY = 3 * GameCanvas3.height / 4;
    public String hostName;
    /**
     * Remembers the menu item tapped last in mode 0, so the first tap on an item selects it and a
     * second tap on the same item activates it.
     */
    public int lastIndex = 0;
    public Random random = new Random();
    /**
     * Offset of the light sweep over the logo. It grows by 15 per paint and goes back to 0 once x
     * + decoX passes 280.
     */
    public int decoX;
    /**
     * Island bob phase, cycling from 0 to 25.
     */
    public int ellipsePos;

    /**
     * Set to 1 or 2 by the mode 100 choice, just before sendLogin.
     */
    public static int serverChoice;
    public static int mode;
    public static int menuIndex;
    /**
     * Set when a logon reply has stored credentials and cleared on "setted". It makes finish_getua
     * queue the stored "borough" text and makes selectLine log in directly.
     */
    public static boolean loginPending;
    public static int lineIndex;
    public static String serverName;

    static {
        MultiME.classLoaded("");
        // Mirrored by staticClinitSuperClone, which repeats these two steps.
        serverChoice = 1;
    }

    public LoginScreen4() {
        String[] labels = {"", "", "", ""};
        String url = null;
        // The host label is the version string up to its first dot. For example, "3.27" gives "3".
        // indexOf returns -1 when there is no dot, and substring then throws.
        if (this.hostName == null) {
            String version = GameCanvas3.getVersionString(null);
            int dotPos = version.indexOf(".");
            this.hostName = version.substring(0, dotPos);
        }
        this.islandImage = GameCanvas3.loadImage("cgIsland");
        this.cloudImage = GameCanvas3.loadImage("cgCloud");
        this.freeImage = GameCanvas3.loadImage("cgFree");
        this.menuImage = GameCanvas3.loadImage("coverMenu");
        this.registImage = GameCanvas3.loadImage("regist");
        this.quickEnterImage = GameCanvas3.loadImage("quickEnter");
        this.selectorImage = GameCanvas3.loadImage("");
        this.backImage = GameCanvas3.loadImage("cgBack");
        this.lightImage = GameCanvas3.loadImage("cgLight");
        this.wordImage = GameCanvas3.loadImage("cgWord");
        this.logoImage = GameCanvas3.loadImage("cgLogo");
        this.positions = new int[6];
        this.facingLeft = new boolean[3];
        // Fixes the canvas size before any layout that reads GameCanvas3.width or height.
        GameCanvas3.width = 240;
        GameCanvas3.height = 320;
        // Slot 1 starts moving upward while slot 0 moves downward, so the two bob out of step.
        this.facingLeft[1] = true;
        this.shadowImage = GameCanvas3.loadImage("cloud");
        url = (String) GameCanvas3.settings.get("usr", GameCanvas3.tick);
        if (url != null && url.charAt(0) != '\u001f') {
            this.loggedIn = true;
        }
        if (!this.loggedIn) {
            // Only places slots 0 and 1, at the upper and lower rows. Slot 2 keeps its zero
            // position until layoutSlots runs.
            resetPositions();
        }
        slots = new IconFactory[3];
        mode = 0;
        menuIndex = 0;
    }

    /**
     * Handles one key for the current mode and always returns -1000. Action codes come from
     * GameCanvas3.mapKeyCode, and raw codes -6 and -7 are the left and right soft keys. Actions 1
     * and 2 step back, 5 and 6 step forward, and 8 or -6 confirms.
     */
    public final int lookup(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        } else {
            int action;
            if (keyCode == -1000) {
                action = -1000;
            } else {
                action = GameCanvas3.mapKeyCode(keyCode);
            }
            if (mode == 0) {
                if (action == 2 || action == 1) {
                    // The main menu has five items, and the index wraps from 0 to 4 and from 4 to
                    // 0.
                    if (--menuIndex < 0) {
                        menuIndex = 4;
                    }
                } else if (action == 5 || action == 6) {
                    if (++menuIndex > 4) {
                        menuIndex = 0;
                    }
                } else if (action == 8 || keyCode == -6) {
                    if (menuIndex == 0) {
                        // Show current account and connection info
                        GameCanvas3.proxyConfig = null;
                        showConnectionInfo();
                    } else if (menuIndex == 1) {
                        // Queue the account message
                        GameCanvas3.proxyConfig = null;
                        String loginHdr = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                        String username = (String) GameCanvas3.settings.get("usr", GameCanvas3.tick);
                        String password = (String) GameCanvas3.settings.get("pwd", GameCanvas3.tick);
                        String loginMsg = loginHdr;
                        if (username != null && username.charAt(0) != '\u001f') {
                            loginMsg = loginMsg + "\u001d" + username + "\u001e\u5bc6\u7801\u001d" + password;
                        } else {
                            loginMsg = loginMsg + "\u001e\u5bc6\u7801";
                        }
                        loginMsg = loginMsg + "";
                        // Queued on pendingMessages instead of shown directly, so the canvas
                        // handles it with the other pending UI messages.
                        GameCanvas3.pendingMessages.addElement(loginMsg);
                    } else if (menuIndex == 2) {
                        // Show text loaded from a resource
                        byte[] data = GameCanvas3.readResource("/t/help.dat");
                        // Passes the low byte of the data length to mixBytes before decoding
                        // UTF-8. For example, a 300-byte resource gives 44.
                        GameCanvas3.mixBytes(data, (byte) (data.length & 255));
                        try {
                            String content = new String(data, "UTF-8");
                            GameCanvas3.uiLayer.showText(new StringBuffer().append("").append(content).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (menuIndex == 3) {
                        // Show network connection alternatives
                        String prompt = "<menu(b)(sel:" + GameCanvas3.speedSetting + ")(x:\u001b<setting)>\u001b0"
                        + "请设置网络。尝试以下各种连接方式，无任何额外费用";
                        String netText = prompt;
                        String[] itemName = new String[]{"代理连接1", "代理连接2", "直接连接1", "直接连接2", "自动选择"
                        };
                        for (int i = 0; i < itemName.length; i++) {
                            netText = netText + "|[" + i + "]" + itemName[i];
                        }
                        GameCanvas3.uiLayer.showText(netText);
                    } else if (menuIndex == 4) {
                        // Quit game
                        new QuitScreen3();
                    }
                }
            } else if (mode != 60) {
                if (mode == 80) {
                    // Character menu
                    if (action == 2) {
                        if (this.spinFrames == 0) {
                            --selectedIndex;
                            // Nine frames per rotation. In draw, each frame moves the slots 3 or 6
                            // pixels sideways.
                            this.spinFrames = 9;
                            this.spinRight = false;
                            if (selectedIndex < 0) {
                                selectedIndex = this.slotCount - 1;
                            }
                        }
                    } else if (action == 5) {
                        if (this.spinFrames == 0) {
                            ++selectedIndex;
                            this.spinFrames = 9;
                            this.spinRight = true;
                            if (selectedIndex >= this.slotCount) {
                                selectedIndex = 0;
                            }
                        }
                    } else if (keyCode != -6 && action != 8) {
                        if (keyCode == -7) {
                            GameCanvas3.statusText = "";
                            GameCanvas3.messageCount = 0;
                            mode = 0;
                            menuData = null;
                        }
                    } else if (slots[this.selectedIndex] != null && !"".equals(slots[this.selectedIndex].nameLabels[0])) {
                        mode = 80;
                        layoutSlots();
                        GameCanvas3.pendingMessages.addElement("<menu(s)(nonum)(g:a)(c)>" + ("|[\u001bselectChar" + (this.selectedIndex + 1) + "]\u8fdb\u5165\u89d2\u8272" + (this.selectedIndex + 1) + ""));
                    } else {
                        startGenderSelect();
                    }
                } else if (mode == 100) {
                    if (action != 2 && action != 5 && action != 1 && action != 6) {
                        if (keyCode != -6 && action != 8) {
                            if (keyCode == -7) {
                                GameCanvas3.sendCommand("\u001bback");
                            }
                        } else if (selectedIndex == 0) {
                            serverChoice = 1;
                            GameCanvas3.sendLogin();
                            GameCanvas3.instance.overlay.startPhaseFlagged(1, false);
                        } else if (selectedIndex == 1) {
                            serverChoice = 2;
                            GameCanvas3.sendLogin();
                            GameCanvas3.instance.overlay.startPhaseFlagged(1, false);
                        }
                    } else {
                        // Any direction key toggles between the two options 0 and 1.
                        selectedIndex ^= 1;
                    }
                }
            } else if (action != 2 && action != 5 && action != 1 && action != 6) {
                if (keyCode == -6 || action == 8) {
                    String.valueOf(slots[selectedIndex].spriteId);
                    // Once creation has been confirmed, the one-based slot number is sent and the
                    // screen returns to mode 0. Otherwise a name input box is requested, and its
                    // "<name" reply is handled in handleMessage.
                    if (created) {
                        GameCanvas3.sendCommand("" + (this.selectedIndex + 1));
                        mode = 0;
                        GameCanvas3.messageTimer = 60;
                    } else {
                        GameCanvas3.sendCommand("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
                    }
                } else if (keyCode == -7 && menuData != null) {
                    showLineMenuData(menuData);
                }
            } else {
                selectedIndex ^= 1;
            }
            return -1000;
        }
    }

    /**
     * Scans the messages in order. Any element that is not an array is offered to handleMessage. A
     * non-zero result removes the element, and i stays put so the next element slides into its
     * place. A negative result returns at once. handleMessage returns only 0 or 1, so choose
     * returns 0 after scanning the list.
     */
    public final byte choose(Vector messages) {
        int i = 0;

        while (true) {
            while (i < messages.size()) {
                byte result = 0;
                Object element = messages.elementAt(i);
                if (!element.getClass().isArray()) {
                    result = this.handleMessage((String)element);
                }

                if (result != 0) {
                    // Removal is guarded by a size check before removeElementAt.
                    if (messages.size() > i) {
                        messages.removeElementAt(i);
                    }

                    if (result < 0) {
                        return result;
                    }
                } else {
                    ++i;
                }
            }

            return 0;
        }
    }

    /**
     * Dispatches one server or UI message by its prefix. A return of 1 means the message was
     * consumed and choose removes it. A return of 0 leaves it in the list.
     */
    private byte handleMessage(String msg) {
        if (!msg.startsWith("<logon")) {
            if (msg.startsWith("<r>charset")) {
                this.showLineMenuData(msg);
                GameCanvas3.messageTimer = -1;
                return 1;
            } else if (msg.startsWith("<r>cnt")) {
                GameCanvas3.messageTimer = -1;
                return 1;
            } else if (msg.startsWith("<r>finish_getua")) {
                if (GameCanvas3.proxyConfig != null) {
                    this.chooseLine((String)GameCanvas3.settings.get("borough", GameCanvas3.tick), GameCanvas3.proxyConfig);
                } else if (loginPending) {
                    String loginUrl = (String)GameCanvas3.settings.get("borough", GameCanvas3.tick);
                    GameCanvas3.pendingMessages.addElement(loginUrl);
                } else {
                    this.chooseLine((String)GameCanvas3.settings.get("borough", GameCanvas3.tick), null);
                    GameCanvas3.sendCommand(new StringBuffer().append("\u001bselectLine").append(lineIndex + 1).toString());
                }
                return 1;
            } else if (msg.startsWith("<r>create")) {
                this.startGenderSelect();
                GameCanvas3.messageTimer = -1;
                // indexOf("") returns 0 for any string, so this test never passes.
                if (msg.indexOf("") > 0) {
                    this.created = true;
                }
                return 1;
            } else if (msg.startsWith("<name")) {
                if (msg.length() > 5) {
                    // The name is whatever follows the five-character prefix. For example,
                    // "<nameAbc" with selectedIndex 0 sends "<create>1:Abc". A bare "<name" goes
                    // back to the gender pick.
                    this.userName = msg.substring(5);
                    GameCanvas3.sendCommand(new StringBuffer().append("<create>").append(this.selectedIndex + 1).append(":").append(this.userName).toString());
                    mode = 60;
                    this.resetPositions();
                    GameCanvas3.messageTimer = 60;
                    GameCanvas3.instance.overlay.startPhaseFlagged(1, false);
                } else {
                    this.startGenderSelect();
                }
                return 1;
            } else if (msg.startsWith("sendData1")) {
                GameCanvas3.sendLogin();
                return 1;
            } else if (msg.startsWith("sendData2")) {
                GameCanvas3.sendLogin();
                return 1;
            } else if (msg.startsWith("back")) {
                mode = 0;
                return 1;
            } else if (msg.startsWith("setted")) {
                loginPending = false;
                // Reads with tick 0 instead of GameCanvas3.tick, unlike most reads here.
                String savedUser = (String)GameCanvas3.settings.get("usr", 0);
                String savedPass = (String)GameCanvas3.settings.get("pwd", 0);
                if (savedUser != null && savedPass != null) {
                    GameCanvas3.proxyConfig = (String)GameCanvas3.settings.get("cityID", GameCanvas3.tick);
                    serverName = (String)GameCanvas3.settings.get("server", GameCanvas3.tick);
                    // parseInt throws if the stored line value is missing or not numeric.
                    lineIndex = Integer.parseInt((String)GameCanvas3.settings.get("line", GameCanvas3.tick));
                    GameCanvas3.pendingMessages.addElement(new StringBuffer()
                        .append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684")
                        .append(serverName)
                        .append(lineIndex)
                        .append("")
                        .toString());
                } else {
                    GameCanvas3.uiLayer.visible = false;
                    GameCanvas3.uiLayer.layers.removeAllElements();
                    GameCanvas3.uiLayer.showText("");
                    // The first layer is cast to MenuList2. If the list is still empty after
                    // showText, firstElement throws NoSuchElementException.
                    MenuList2 mainMenu = (MenuList2)GameCanvas3.uiLayer.layers.firstElement();
                    mainMenu.buttonLabels = null;
                    GameFlow.reload(null);
                    GameCanvas3.messageTimer = 1;
                    GameCanvas3.retryCounter = 200;
                }
                return 1;
            } else if (msg.startsWith("selectLine")) {
                // The number after the ten-character prefix becomes one code character: 0 to 9 map
                // to '0' to '9' and 10 onward to 'a' and up. For example, 7 gives '7' and 12 gives
                // 'c'.
                lineIndex = Integer.parseInt(msg.substring(10));
                char lineChar;
                if (lineIndex >= 10) {
                    lineChar = (char)(97 + (lineIndex - 10));
                } else {
                    lineChar = (char)(48 + lineIndex);
                }

                // The fourth character of the city code selects the line
                char[] lineCode = GameCanvas3.proxyConfig.toCharArray();
                // Needs a proxyConfig of at least four characters. Otherwise the array write
                // throws.
                lineCode[3] = lineChar;
                GameCanvas3.proxyConfig = new String(lineCode);
                String savedUser2 = (String)GameCanvas3.settings.get("usr", 0);
                String savedPass2 = (String)GameCanvas3.settings.get("pwd", 0);
                // Without a pending login or stored credentials, the slots are rebuilt for a
                // two-way pick and mode is then overridden to 100, the server choice.
                if (!loginPending && (savedUser2 == null || savedPass2 == null)) {
                    this.startGenderSelect();
                    mode = 100;
                } else {
                    GameCanvas3.sendLogin();
                }
                return 1;
            } else if (msg.startsWith("updateLine")) {
                GameFlow.reload(null);
                GameCanvas3.messageTimer = 1;
            } else if (msg.startsWith("selectChar")) {
                GameCanvas3.sendCommand("<enter>" + msg.substring(10));
                GameCanvas3.instance.overlay.startPhaseFlagged(1, false);
            }

            return 0;
        } else {
            int sep = msg.indexOf(30);
            if (sep == -1) {
                mode = 0;
            } else {
                String username = msg.substring(6, sep);
                String password = msg.substring(sep + 1);
                if (username.length() != 0 && password.length() != 0) {
                    GameCanvas3.sessionStore.put("usr", username);
                    GameCanvas3.sessionStore.put("pwd", password);
                    loginPending = true;
                    // Queues "<getua>0", and its "<r>finish_getua" reply continues the login
                    // through the line selection above.
                    GameCanvas3.pendingMessages.addElement("<getua>0");
                    GameCanvas3.messageTimer = 60;
                } else {
                    mode = 0;
                }
            }

            return 1;
        }
    }

    /**
     * Builds the account and connection dialog and queues it. The credentials appear only when
     * loggedIn, and the dialog's confirm button carries "<getua>0".
     */
    private void showConnectionInfo() {
        String connectionInfo = "<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>";
        StringBuffer msg = new StringBuffer(connectionInfo);
        if (loggedIn) {
            msg.append("您当前的用户名是：\u001b3");
            msg.append(GameCanvas3.settings.get("usr", GameCanvas3.tick));
            msg.append("\u001b0，密码是：\u001b3");
            msg.append(GameCanvas3.settings.get("pwd", GameCanvas3.tick));
            msg.append("\u001b0。");
        }
        msg.append("您当前的连接方式是：\u001b3");
        String[] speeds = new String[]{"代理连接1", "代理连接2", "直接连接1", "直接连接2"
        };
        // Only four connection names exist here, so a speedSetting outside 0 to 3, including the
        // fifth network choice (4), is reset to 2 before indexing.
        if (GameCanvas3.speedSetting < 0 || GameCanvas3.speedSetting > 3) {
            GameCanvas3.speedSetting = 2;
        }
        msg.append(speeds[GameCanvas3.speedSetting]);
        msg.append("\u001b0"
        + "，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        GameCanvas3.pendingMessages.addElement(msg.toString());
    }

    // First entry is the count, the rest are the values
    private static int[] parseIntList(String numbersText) {
        // For example, "3,5,,7" gives [5, 0, 7]. Empty entries stay 0.
        String[] parts = TextUtil.split(numbersText, ",");
        int[] result = new int[Integer.parseInt(parts[0])];

        for (int i = 0; i < result.length; ++i) {
            if (parts[i + 1] != null && parts[i + 1].length() != 0) {
                result[i] = Integer.parseInt(parts[i + 1]);
            }
        }

        return result;
    }

    /**
     * Fills two slots with sprite ids 19 and 18, empty names and empty animation lists, and leaves
     * the third null. It then enters mode 60 with both slots back on their rows.
     */
    private void startGenderSelect() {
        slots = new IconFactory[3];
        int[] firstList = new int[0];
        int[] secondList = new int[0];
        slots[0] = createSlot("", 19, firstList);
        slots[1] = createSlot("", 18, secondList);
        selectedIndex = 0;
        mode = 60;
        this.resetPositions();
    }

    /**
     * Expects "[tag]ids:name" pieces joined by "|" after the first 12 characters, at most three of
     * them. For example, "[7]2,40,41:Hero" gives tag "7", list [40, 41], sprite 40 and name
     * "Hero". The first listed id doubles as the sprite id.
     */
    private void showLineMenuData(String serverText) {
        this.menuData = serverText;
        slots = new IconFactory[3];
        int slotIndex = 0;

        String data = serverText.substring(12);
        String[] parts = TextUtil.split(data, "|");
        for (int i = 0; i < parts.length; i++) {
            int endBracket = parts[i].indexOf(']');
            String number = parts[i].substring(1, endBracket);
            parts[i] = parts[i].substring(endBracket + 1);
            int colon = parts[i].indexOf(':');
            String name = parts[i].substring(colon + 1);
            int[] animList = parseIntList(parts[i].substring(0, colon));
            slots[slotIndex] = createSlot(name, animList[0], animList);
            slots[slotIndex].tag = number;
            slotIndex++;
        }

        // The count is fixed at 3, whatever the number of pieces, so the carousel always cycles
        // through three positions.
        slotCount = 3;
        this.selectedIndex = 0;
        mode = 80;
        this.baseIndex = 0;
        this.layoutSlots();
    }

    /**
     * The id is masked into 0..4095 when it lies outside 0..4096. For example, 5000 becomes 904
     * and -1 becomes 4095, while 4096 itself is left unchanged.
     */
    private static IconFactory createSlot(String name, int animId, int[] animList) {
        IconFactory slot = new IconFactory();
        slot.active = true;
        slot.setText(name, 1);
        slot.spriteId = (short)animId;
        if (animList != null) {
            slot.animFrames = animList;
        }
        slot.animState = 1;
        if (slot.id < 0 || slot.id > 4096) {
            slot.id = slot.id & 4095;
        }
        return slot;
    }

    public final void draw(Graphics g) {
        // While UI layers are open, any mode except 80 shows only the moving background under a
        // full-screen tiled bar.
        if (GameCanvas3.uiLayer.layers.size() > 0 && mode != 80) {
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            this.paintClouds(g);
            this.paintIsland(g);
            GameCanvas3.instance.drawTiledBar(g, "", 0, 0, GameCanvas3.width, GameCanvas3.height);
        } else {
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            if (mode == 0) {
                this.paintClouds(g);
                this.paintLogo(g, 18, 0);
                this.paintIsland(g);
                g.drawImage(this.freeImage, 0, GameCanvas3.height - 5, 36);
                g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
                // The selector moves 21 pixels per item from y 192. Anchor 17 is HCENTER|TOP, so
                // the images are centred on x 180.
                g.drawImage(this.selectorImage, 180, 192 + menuIndex * 21, 17);
                if (this.loggedIn) {
                    g.drawImage(this.quickEnterImage, 180, 200, 17);
                } else {
                    g.drawImage(this.registImage, 180, 200, 17);
                }

                g.drawImage(this.menuImage, 180, 221, 17);
                GameCanvas3.drawOutlinedText(g, "" + this.hostName, GameCanvas3.width - 3, 3, 24);
            } else {
                g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
                this.paintClouds(g);
                this.paintIsland(g);
                if (mode != 60 && mode != 110) {
                    if (mode == 80) {
                        // With a height of 320, this is 160 - 96 = 64, so the title panel starts
                        // at y 39.
                        int menuY = GameCanvas3.height / 2 - GameCanvas3.height * 3 / 10;
                        int nameWidth = GameCanvas3.font.stringWidth("" + serverName + lineIndex + "");
                        int tipWidth = GameCanvas3.font.stringWidth("");
                        int panelWidth = nameWidth > tipWidth ? nameWidth : tipWidth;
                        GameCanvas3.instance.drawButtonPanel(g, (GameCanvas3.width - panelWidth - 10) / 2, menuY - 25, panelWidth + 10, 10 + 2 * GameCanvas3.fontHeight);
                        GameCanvas3.drawColoredText(g, GameCanvas3.width / 2, menuY - 20, "" + serverName + lineIndex + "", 16777215, 17);
                        GameCanvas3.drawColoredText(g, GameCanvas3.width / 2, menuY - 20 + GameCanvas3.fontHeight, "", 16777215, 17);
                        if (this.spinFrames > 0) {
                            if (this.spinRight) {
                                // Spinning right moves the two outer slots 3 pixels right along
                                // the lower curve and the third 6 pixels left along the upper
                                // curve. Spinning left mirrors this.
                                this.placeAndPaintSlot(g, wrapIndex(0 + this.baseIndex, 3), 3, 3, -20, true);
                                this.placeAndPaintSlot(g, wrapIndex(1 + this.baseIndex, 3), 3, 3, -20, true);
                                this.placeAndPaintSlot(g, wrapIndex(2 + this.baseIndex, 3), 3, -6, -20, false);
                            } else {
                                this.placeAndPaintSlot(g, wrapIndex(2 + this.baseIndex, 3), 3, -3, -20, true);
                                this.placeAndPaintSlot(g, wrapIndex(0 + this.baseIndex, 3), 3, -3, -20, true);
                                this.placeAndPaintSlot(g, wrapIndex(1 + this.baseIndex, 3), 3, 6, -20, false);
                            }

                            --this.spinFrames;
                            if (this.spinFrames == 0) {
                                // When the spin ends, the slots snap to their resting layout. The
                                // active animation then restarts from the length of sequence 20 of
                                // slot 0's sprite.
                                this.layoutSlots();
                                this.baseIndex = selectedIndex;
                                Animation anim;
                                if (slots[0] != null && (anim = IconFactory.getSprite(slots[0].spriteId)) != null) {
                                    this.textLength = anim.sequences[20].length;
                                    this.typeCounter = this.textLength;
                                }
                            }
                        } else {
                            // At rest, the two neighbours bob idle with animation 3. The selected
                            // slot, drawn last so it sits on top, bobs lower and plays animation
                            // 20.
                            this.paintCharacter(g, wrapIndex(1 + this.selectedIndex, 3), 3, 3, 1, GameCanvas3.height / 2 - 27, GameCanvas3.height / 2 - 32, 4, false);
                            this.paintCharacter(g, wrapIndex(2 + this.selectedIndex, 3), 3, 3, 1, GameCanvas3.height / 2 - 27, GameCanvas3.height / 2 - 32, 4, false);
                            this.paintCharacter(g, wrapIndex(0 + this.selectedIndex, 3), 20, 3, 1, GameCanvas3.height / 2 + 17, GameCanvas3.height / 2 + 12, 4, true);
                        }

                        GameCanvas3.instance.drawFooterLabels(g, "", "", false);
                    } else if (mode == 100) {
                        int menuY = GameCanvas3.height / 2 - GameCanvas3.height * 3 / 10;
                        String text = "" + serverName + lineIndex + "";
                        int w = GameCanvas3.font.stringWidth(text);
                        GameCanvas3.instance.drawButtonPanel(g, (GameCanvas3.width - w - 10) / 2, menuY - 25, w + 10, 30);
                        GameCanvas3.drawColoredText(g, GameCanvas3.width / 2, menuY - 22, text, 16777215, 17);
                        if (this.selectedIndex == 0) {
                            this.paintCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
                            this.paintCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
                        } else {
                            this.paintCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                            this.paintCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
                        }

                        GameCanvas3.instance.drawFooterLabels(g, "", "", false);
                    }
                } else {
                    int menuY = GameCanvas3.height / 2 - GameCanvas3.height * 3 / 10;
                    int w = GameCanvas3.font.stringWidth("按上下键选择男女 ");
                    GameCanvas3.instance.drawButtonPanel(g, (GameCanvas3.width - w - 10) / 2, menuY - 25, w + 10, 30);
                    GameCanvas3.drawColoredText(g, GameCanvas3.width / 2, menuY - 22, "按上下键选择男女 ", 16777215, 17);
                    // The unselected option is drawn first, so the selected one, with its frame
                    // and name, overlaps it.
                    if (this.selectedIndex == 0) {
                        this.paintCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
                        this.paintCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
                    } else {
                        this.paintCharacter(g, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                        this.paintCharacter(g, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
                    }

                    if (this.menuData == null) {
                        GameCanvas3.instance.drawFooterLabels(g, "", null, false);
                    } else {
                        GameCanvas3.instance.drawFooterLabels(g, "", "", false);
                    }
                }
            }

        }
    }

    // Bobs a slot up and down between the bounds; the selected slot also gets a frame and its name
    private void paintCharacter(Graphics g, int slot, int activeAnim, int idleAnim, int step, int upperBound, int lowerBound, int shakePeriod, boolean selected) {
        // With lowerBound below upperBound, y turns back whenever it leaves that band. With bounds
        // y+3 and y-3 and step 1, the slot swings over about 6 pixels.
        g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        if (this.positions[slot * 2 + 1] < lowerBound) {
            this.facingLeft[slot - 0] = false;
        } else if (this.positions[slot * 2 + 1] > upperBound) {
            this.facingLeft[slot - 0] = true;
        }

        if (this.facingLeft[slot - 0]) {
            this.positions[slot * 2 + 1] -= step;
        } else {
            this.positions[slot * 2 + 1] += step;
        }

        int shake = 0;
        if (GameCanvas3.tick % shakePeriod == 0) {
            // On every shakePeriod-th tick, nextInt() % 2 gives -1, 0 or 1, so the x offset
            // jitters by at most one pixel.
            shake = this.random.nextInt() % 2;
        }

        Animation anim = null;
        int index = slot - 0;
        if (slots[index] != null && slots[index].spriteId != -1) {
            anim = IconFactory.getSprite(slots[index].spriteId);
        }

        int h = 76;
        int cardW;
        if (selected) {
            cardW = 10 + this.shadowImage.getWidth();
            if (anim != null) {
                // A taller sprite raises the frame and the name by h - 76, so both clear the
                // sprite.
                h = anim.maxHeight + 10 + GameCanvas3.fontHeight;
            }

            TextUtil.drawImageFrame(g, GameCanvas3.cornerImage, this.positions[slot * 2] - this.shadowImage.getWidth() / 2, this.positions[slot * 2 + 1] - (26 + GameCanvas3.fontHeight) - (h - 76), cardW, h);
        }

        if (this.typeCounter > 0 && selected) {
            // While typeCounter is positive, the selected slot plays its active animation from
            // frame 0 upward. After that it falls back to the idle animation timed by the global
            // tick.
            this.drawSlotSprite(g, anim, activeAnim, this.positions[slot * 2] + shake, this.positions[slot * 2 + 1], slot, this.textLength - this.typeCounter);
        } else {
            this.drawSlotSprite(g, anim, idleAnim, this.positions[slot * 2] + shake, this.positions[slot * 2 + 1], slot, GameCanvas3.tick);
        }

        if (selected) {
            if (slots[index] != null) {
                --this.typeCounter;
                // The counter keeps falling past 0. At -20 it restarts, leaving about 20 idle
                // frames between plays.
                if (this.typeCounter == -20 && anim != null) {
                    this.textLength = anim.sequences[activeAnim].length;
                    this.typeCounter = this.textLength;
                }

                GameCanvas3.drawOutlinedText(g, slots[index].nameLabels[0], this.positions[slot * 2] + shake + 5, this.positions[slot * 2 + 1] - 45 - (h - 76), 17);
            } else {
                GameCanvas3.drawOutlinedText(g, "", this.positions[slot * 2] + shake + 5, this.positions[slot * 2 + 1] - 30, 17);
            }
        }

    }

    // Moves a slot sideways and places it on a parabola around the screen centre
    private void placeAndPaintSlot(Graphics g, int slot, int animIndex, int xStep, int divider, boolean below) {
        g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        // With divider -20 and dx = 30, the upper path gives h/2 - 75 + 45 = h/2 - 30, and the
        // lower path at dx = 0 gives h/2 + 15. These match the resting points in layoutSlots.
        this.positions[slot * 2] += xStep;
        int dx = this.positions[slot * 2] - GameCanvas3.width / 2;
        if (below) {
            this.positions[slot * 2 + 1] = dx * dx / divider + GameCanvas3.height / 2 + 15;
        } else {
            this.positions[slot * 2 + 1] = -(dx * dx) / divider + GameCanvas3.height / 2 - 75;
        }

        Animation anim = null;
        int index = slot - 0;
        if (slots[index] != null && slots[index].spriteId != -1) {
            anim = IconFactory.getSprite(slots[index].spriteId);
        }

        this.drawSlotSprite(g, anim, animIndex, this.positions[slot * 2], this.positions[slot * 2 + 1], slot, GameCanvas3.tick);
    }

    private void drawSlotSprite(Graphics g, Animation anim, int frameIndex, int x, int y, int slotIdx, int tick) {
        // The shadow is centred on x, and the sprite is drawn 5 pixels right and 10 down from it,
        // using the slot's own frame list.
        g.drawImage(this.shadowImage, x, y, 17);
        if (anim != null) {
            anim.draw(g, slots[slotIdx - 0].animFrames, x + 5, y + 10, frameIndex, tick);
        }
    }

    /**
     * Subtracts maxVal once, so it wraps only values below 2*maxVal. For example, 4 with 3 gives
     * 1. Negative values pass through unchanged.
     */
    private static int wrapIndex(int value, int maxVal) {
        if (value > 0 + maxVal - 1) {
            value -= maxVal;
        }

        return value;
    }

    private void layoutSlots() {
        // The slot after the selection rests left and raised, the selected slot sits centred and
        // lower, and the one after that rests right and raised, 30 pixels out each way.
        this.positions[wrapIndex(1 + selectedIndex, 3) * 2] = GameCanvas3.width / 2 - 30;
        this.positions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = GameCanvas3.height / 2 - 30;
        this.positions[wrapIndex(0 + selectedIndex, 3) * 2] = GameCanvas3.width / 2;
        this.positions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = GameCanvas3.height / 2 + 15;
        this.positions[wrapIndex(2 + selectedIndex, 3) * 2] = GameCanvas3.width / 2 + 30;
        this.positions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = GameCanvas3.height / 2 - 30;
    }

    private void resetPositions() {
        this.positions[2] = GameCanvas3.width / 2;
        this.positions[3] = this.upperY;
        this.positions[0] = GameCanvas3.width / 2;
        this.positions[1] = this.lowerY;
    }

    /**
     * A null code picks a weighted random line. Otherwise, the data that mentions the code's first
     * three characters supplies the "(line:" states, and the entry whose text (after its first
     * character) starts with that prefix selects one comma-separated state. The default entry is
     * 1.
     */
    private void chooseLine(String serverData, String serverCode) {
        if (serverCode == null) {
            this.pickRandomLine(serverData);
        } else {
            serverData = this.findServerData(serverData, serverCode);
            int lineSpecStart = serverData.indexOf("(line:");
            int lineSpecEnd = serverData.indexOf(")", lineSpecStart);
            MenuList2.serverLineStates = serverData.substring(lineSpecStart + 6, lineSpecEnd);
            String[] lines = TextUtil.split(serverData, "|[");
            String targetPrefix = serverCode.substring(0, 3);
            int lineIdx = 1;

            for (int i = 0; i < lines.length; ++i) {
                String lineName = lines[i].substring(1);
                if (lineName.startsWith(targetPrefix)) {
                    lineIdx = i;
                    break;
                }
            }

            // Steps back one when the first piece is not a separated entry, so the index counts
            // real entries only.
            if (!lines[0].startsWith("|[")) {
                --lineIdx;
            }

            MenuList2.lineStates = TextUtil.split(MenuList2.serverLineStates, ",")[lineIdx];
            MenuList2.showLineMenu(null);
        }

    }

    private String findServerData(String serverData, String serverCode) {
        // A match at position 0 is not counted, because the test is i > 0.
        int i = serverData.indexOf(serverCode.substring(0, 3));
        if (i > 0) {
            return serverData;
        } else {
            String[] borough = splitBracketItems(serverData);
            for (int k = 0; k < borough.length; ++k) {
                String found;
                // Follows each bracketed key as another stored settings entry, depth first, and
                // returns the first text that contains the prefix. With no match anywhere, the
                // text passed in is returned.
                if ((found = this.findServerData((String)GameCanvas3.settings.get(borough[k], 0), serverCode)).indexOf(serverCode.substring(0, 3)) > 0) {
                    return found;
                }
            }

            return serverData;
        }
    }

    private static String[] splitBracketItems(String s) {
        int start = 0;
        int end = 0;
        Vector result = new Vector();
        while ((start = s.indexOf("\u001c", end)) >= 0 && (end = s.indexOf("]", start)) >= 0) {
            result.addElement(s.substring(start + 1, end));
            ++end;
        }
        String[] arr = new String[result.size()];
        result.copyInto(arr);
        return arr;
    }

    private void pickRandomLine(String serverData) {
        String lines = extractBetween(serverData, "(level:");
        // Weights come from "(level:" and pick entry j. An entry that starts with '[' names
        // another stored entry, so the search repeats there.
        int j = this.pickWeightedIndex(lines);
        int length;
        String key = getSegment(serverData, j);
        if (key.startsWith("[")) {
            String nextKey = key.substring(1, key.indexOf(']'));
            this.pickRandomLine((String)GameCanvas3.settings.get(nextKey, 0));
        } else {
            int bracket = key.indexOf(']');
            // For an entry like "[ab1]East", the text before ']' becomes proxyConfig and the text
            // after it becomes serverName.
            serverName = key.substring(bracket + 1);
            GameCanvas3.proxyConfig = key.substring(1, bracket);
            lines = extractBetween(serverData, "(line:");
            length = TextUtil.split(lines, ",")[j].length();
            // The line index is random in 0 to length-1, where length is the length of the j-th
            // "(line:" item.
            lineIndex = Math.abs(this.random.nextInt() % length);
        }
    }

    private static String extractBetween(String text, String start) {
        int left = text.indexOf(start);
        // Returns null when the marker is missing or nothing sits before the next ')'. For
        // example, "x(level:312)y" gives "312".
        int right = text.indexOf(")", left);
        return left >= 0 && right > left + start.length() ? text.substring(left + start.length(), right) : null;
    }

    private static String getSegment(String text, int index) {
        text = text.substring(text.indexOf(">") + 1);
        String[] parts = TextUtil.split(text, "|[");
        // Drops everything up to the first '>'. If the first piece already holds a ']' after
        // position 0, it counts as entry 0. Otherwise it is a header and is skipped.
        return parts[0].indexOf(']') > 0 ? parts[index] : parts[index + 1];
    }

    // Each digit of the string is the weight of the entry at that position
    private int pickWeightedIndex(String weights) {
        if (weights != null) {
            int total = 0;

            int i;
            for(i = 0; i < weights.length(); ++i) {
                total += weights.charAt(i) - 48;
            }

            if (total == 0) {
                i = weights.length();
                return Math.abs(this.random.nextInt() % i);
            }

            // For "312", the total is 6 and r falls in 0 to 5. r from 0 to 2 gives 0, 3 gives 1,
            // and 4 to 5 gives 2. All-zero weights pick uniformly by position, and a null string
            // gives 0.
            i = Math.abs(this.random.nextInt() % total);
            total = 0;

            for(int k = 0; k < weights.length(); ++k) {
                total += weights.charAt(k) - 48;
                if (total > i) {
                    return k;
                }
            }
        }

        return 0;
    }

    public final int[] transform(int[] touch) {
        if (touch != null) {
            if (mode == 0) {
                if (GameCanvas3.isInside(touch, 140, 200, 80, 305)) {
                    // Items are 21 pixels tall from y 200. For example, y 250 gives item 2, and
                    // results above 4 are capped.
                    menuIndex = (touch[1] - 200) / 21;
                    if (menuIndex > 4) {
                        menuIndex = 4;
                    }

                    if (this.lastIndex != menuIndex) {
                        this.lastIndex = menuIndex;
                    } else {
                        // A repeated tap on the same item activates it, like the left soft key.
                        this.lookup(-6);
                    }

                    return null;
                }
            } else if (GameCanvas3.isInLeftButton(touch)) {
                this.lookup(-6);
            } else if (GameCanvas3.isInRightButton(touch)) {
                this.lookup(-7);
            }

            return null;
        } else {
            if (GameCanvas3.lastPointer != null) {
                // Touch is null here. In mode 0, with no UI layers, holding the pointer in the
                // lower-left area for more than 7 ticks activates the current item, and the hold
                // state is then cleared.
                if (mode == 0 && GameCanvas3.isInside(GameCanvas3.lastPointer, 3, 180, 82, 315) && GameCanvas3.pointerHoldTicks > 7 && GameCanvas3.uiLayer.layers.size() == 0) {
                    this.lookup(-6);
                    GameCanvas3.lastPointer = null;
                    GameCanvas3.pointerHoldTicks = 0;
                }

                return null;
            } else {
                return touch;
            }
        }
    }

    private void paintIsland(Graphics g) {
        if (this.ellipsePos > 24) {
            this.ellipsePos = 0;
        } else {
            ++this.ellipsePos;
        }

        // y runs from 95 to 106 while the phase climbs to 11 and then from 107 to 94, giving a
        // smooth bob.
        if (this.ellipsePos < 12) {
            g.drawImage(this.islandImage, 10, 95 + this.ellipsePos, 0);
        } else {
            g.drawImage(this.islandImage, 10, 119 - this.ellipsePos, 0);
        }

    }

    private void paintClouds(Graphics g) {
        g.drawImage(this.backImage, 0, 0, 0);
        // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, so one copy ends and the other starts
        // at cloudScroller, covering the gap as it scrolls.
        g.drawImage(this.cloudImage, this.cloudScroller, GameCanvas3.height - 5, 40);
        g.drawImage(this.cloudImage, this.cloudScroller, GameCanvas3.height - 5, 36);
        this.cloudScroller -= 5;
        if (this.cloudScroller < GameCanvas3.width - this.cloudImage.getWidth()) {
            this.cloudScroller = GameCanvas3.width;
        }

    }

    private void paintLogo(Graphics g, int x, int y) {
        g.drawImage(this.wordImage, x + 8, y + 53, 0);
        // The light is drawn only while it is left of x 170. It keeps advancing unseen until it
        // passes 280 and restarts.
        if (x + this.decoX < 170) {
            g.drawImage(this.lightImage, x + this.decoX, y + 50, 0);
        }

        g.drawImage(this.logoImage, x, y, 0);
        this.decoX += 15;
        if (x + this.decoX > 280) {
            this.decoX = 0;
        }

    }

    /**
     * Repeats the static initializer steps.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        serverChoice = 1;
    }

    /**
     * Returns every static field to its default. serverChoice becomes 0 here, while the
     * initializer sets it to 1.
     */
    public static void staticSuperCleaningRoutine() {
        mode = 0;
        menuIndex = 0;
        serverChoice = 0;
        loginPending = false;
        lineIndex = 0;
        serverName = null;
    }

}
