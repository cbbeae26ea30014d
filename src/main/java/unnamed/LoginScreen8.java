/*
 * Runs a login title screen as a small state machine held in the static field `state`. The title
 * menu is state 0, a two-choice actor pick is state 60 (110 is drawn the same way), a three-slot
 * rotating carousel is state 80, and a two-choice login mode is state 100. Key codes enter through
 * getSize and touch points through transform, and both can change `state` and queue outgoing text
 * on MainCanvas4. Incoming replies reach handleMessage through selectIndex; these fill the slots,
 * pick a server and line, and move between states. draw paints one frame per call and advances
 * every animation counter, so the animation speed follows how often draw is called. All slot
 * drawing methods share the `positions` and `directions` arrays.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * getSize takes raw key codes, transform takes touch points, selectIndex takes incoming messages
 * and draw paints a frame; they talk to each other only through the fields below and the static
 * state.
 */
public final class LoginScreen8 implements Renderer4 {
    /**
     * Horizontal offset of the light sweep in drawTitle; it grows by 15 on each frame and is reset
     * once it passes the limit.
     */
    public int scrollX;
    /**
     * X of the cloud strip, which moves 5 px left on each frame and jumps back to screenWidth (see
     * drawClouds).
     */
    public int cloudX;
    /**
     * Island bob phase, cycling 0..25 in drawIsland.
     */
    public int islandOffset;
    public Image islandImage;
    public Image cloudImage;
    public Image freeImage;
    public Image cursorImage;
    public Image backImage;
    public Image wordImage;
    public Image lightImage;
    public Image logoImage;
    public Image menuImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image cloudPuffImage;
    /**
     * Packed x,y pairs, one pair per slot: index slot*2 holds x and slot*2+1 holds y, so six
     * entries cover three slots.
     */
    public int[] positions = new int[6];
    /**
     * Per-slot bob direction for drawSlot: true moves the slot up (y decreases).
     */
    public boolean[] directions;
    public boolean loggedIn = false;
    /**
     * Highlighted title entry, kept within 0..4 by both key and touch input.
     */
    public static int menuIndex;
    public static int state;
    /**
     * Set to 1 or 2 by the state 100 choice just before sendLogin is called.
     */
    public static int loginMode;
    /**
     * True between a `<logon` credential reply and the `setted` message; while true, finish_getua
     * and selectLine skip the random server pick and the state 100 prompt.
     */
    public static boolean awaitingLogin;
    public Random random;
    /**
     * Chosen line number; selectLine writes it into character 3 of appUrl.
     */
    public static int lineIndex;
    public static String serverName;
    public Actor5[] slots;
    /**
     * Length of the carousel; parseSlots sets it to 3 whatever the number of entries parsed.
     */
    public int slotCount;
    public String characterName;
    /**
     * Last charset message, kept so the right soft key in state 60 can rebuild the carousel with
     * parseSlots.
     */
    public String rawSlotData;
    /**
     * Once true, confirming in state 60 sends the slot number instead of asking for a name.
     */
    public boolean created;
    public String hostName;
    /**
     * Frames left in a carousel rotation; left or right input sets it to 9 only when it is 0, and
     * draw counts it down.
     */
    public int animFrames;
    /**
     * Countdown through the highlighted slot's animation sequence; drawSlot feeds textLength -
     * textRemaining as the tick while it is positive.
     */
    public int textRemaining;
    public int textLength;
    public boolean scrollRight;
    /**
     * In states 60 and 100 this toggles between 0 and 1 by XOR; in state 80 it ranges over
     * 0..slotCount-1.
     */
    public int selectedIndex;
    /**
     * selectedIndex at the end of the last rotation, so the arcs of the next rotation start from
     * the layout currently on screen.
     */
    public int scrollBase;
    /**
     * Field initialisers run before the constructor body, so upperY and lowerY use the
     * screenHeight in force before the constructor sets 320.
     */
    public int upperY = MainCanvas4.screenHeight / 2;
    public int lowerY = 3 * MainCanvas4.screenHeight / 4;
    /**
     * Last tapped title entry; a tap on the same entry again activates it.
     */
    public int lastMenuIndex;

    static {
        MultiME.classLoaded("");
        loginMode = 1;
    }

    /**
     * Repeats the static initialiser's steps, setting loginMode back to 1.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        loginMode = 1;
    }

    /**
     * Resets every static field; unlike the initialiser it leaves loginMode at 0.
     */
    public static void staticSuperCleaningRoutine() {
        state = 0;
        menuIndex = 0;
        loginMode = 0;
        awaitingLogin = false;
        lineIndex = 0;
        serverName = null;
    }

    /**
     * The constructor loads every image, forces a 240x320 screen, detects saved credentials and
     * resets the static menu state.
     */
    public LoginScreen8() {
        String[] names = {"", "", "",
                          ""};
        this.lastMenuIndex = 0;
        this.random = new Random();
        // hostName is always null at this point, so this always runs; it keeps the build version
        // up to its first dot, e.g. "3.2.1" gives "3". The version must contain a dot, or
        // substring(0, -1) throws.
        if (this.hostName == null) {
            String version;
            int dot = (version = MainCanvas4.buildVersion((String) null)).indexOf(".");
            this.hostName = version.substring(0, dot);
        }

        this.islandImage = MainCanvas4.loadImage("cgIsland");
        this.cloudImage = MainCanvas4.loadImage("cgCloud");
        this.freeImage = MainCanvas4.loadImage("cgFree");
        this.menuImage = MainCanvas4.loadImage("coverMenu");
        this.registImage = MainCanvas4.loadImage("regist");
        this.quickEnterImage = MainCanvas4.loadImage("quickEnter");
        this.cursorImage = MainCanvas4.loadImage("");
        this.backImage = MainCanvas4.loadImage("cgBack");
        this.lightImage = MainCanvas4.loadImage("cgLight");
        this.wordImage = MainCanvas4.loadImage("cgWord");
        this.logoImage = MainCanvas4.loadImage("cgLogo");
        this.positions = new int[6];
        this.directions = new boolean[3];
        // The size is forced after the images load; the layout code below reads these values,
        // while several draw and touch coordinates are fixed numbers.
        MainCanvas4.screenWidth = 240;
        MainCanvas4.screenHeight = 320;
        // Slot 1 starts its bob moving up while slot 0 moves down, so the two slots bob out of
        // step.
        this.directions[1] = true;
        this.cloudPuffImage = MainCanvas4.loadImage("cloud");

        String saved;
        if ((saved = (String) MainCanvas4.settings.get("usr", MainCanvas4.frameCounter)) != null && saved.charAt(0) != '\u001f') {
            this.loggedIn = true;
        }

        // When logged in, positions stay all zero until initPositions or layoutSlots runs on a
        // later path.
        if (!this.loggedIn) {
            this.initPositions();
        }

        this.slots = new Actor5[3];
        // The static state outlives instances, so each new screen starts on the title menu.
        state = 0;
        menuIndex = 0;
    }

    /**
     * Key handler. It always returns -1000, the same value used as the no-key input. Actions 1/2
     * step back and 5/6 step forward, while action 8 or key -6 confirms and key -7 goes back.
     */
    public final int getSize(int key) {
        if (key == -1000) {
            return -1000;
        }
        int action = key == -1000 ? -1000 : MainCanvas4.toGameAction(key);
        // On the title, stepping wraps both ways: back from 0 goes to 4 and forward from 4 goes to
        // 0.
        if (state == 0) {
            if (action != 2 && action != 1) {
                if (action != 5 && action != 6) {
                    if (action == 8 || key == -6) {
                        if (menuIndex == 0) {
                            MainCanvas4.appUrl = null;
                            this.showConnectionInfo();
                        } else if (menuIndex == 1) {
                            MainCanvas4.appUrl = null;
                            String prefix = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                            String user = (String) MainCanvas4.settings.get("usr", MainCanvas4.frameCounter);
                            String pass = (String) MainCanvas4.settings.get("pwd", MainCanvas4.frameCounter);
                            String combined;
                            if (user != null && user.charAt(0) != '\u001f') {
                                combined = (new StringBuffer()).append(prefix).append("\u001d").append(user).append("\u001e\u5bc6\u7801\u001d").append(pass).toString();
                            } else {
                                combined = (new StringBuffer()).append(prefix).append("\u001e\u5bc6\u7801").toString();
                            }

                            String message = (new StringBuffer()).append(combined).append("").toString();
                            MainCanvas4.messageQueue.addElement(message);
                        } else if (menuIndex == 2) {
                            byte[] bytes;
                            // Unscrambles the help resource in place, keyed by the low byte of its
                            // length, then decodes it as UTF-8. A decoding failure is only
                            // printed, and nothing is appended.
                            MainCanvas4.scrambleBytes(bytes = MainCanvas4.readResource("/t/help.dat"), (byte)(bytes.length & 255));

                            try {
                                String text = new String(bytes, "UTF-8");
                                MainCanvas4.controller.appendLine((new StringBuffer()).append("").append(text).toString());
                            } catch (Exception ex) {
                                Exception error = ex;
                                ex.printStackTrace();
                            }
                        } else if (menuIndex == 3) {
                            // Network-setting menu whose current settingLevel is preselected; each
                            // option gets a "|[i]" prefix, i from 0 to 4.
                            String text = (new StringBuffer()).append("<menu(b)(sel:").append(MainCanvas4.settingLevel).append(")(x:\u001b<setting)>\u001b0请设置网络。尝试以下各种连接方式，无任何额外费用").toString();
                            String[] tips = {"代理连接1", "代理连接2", "直接连接1", "直接连接2",
                                             "自动选择"};

                            for (int index = 0; index < tips.length; ++index) {
                                text = (new StringBuffer()).append(text).append("|[").append(index).append("]").append(tips[index]).toString();
                            }

                            MainCanvas4.controller.appendLine(text);
                        } else if (menuIndex == 4) {
                            // The instance is not kept, so only its constructor's effects matter.
                            new ExitPromptScreen();
                        }
                    }
                } else {
                    ++menuIndex;
                    if (menuIndex > 4) {
                        menuIndex = 0;
                    }
                }
            } else {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            }
        } else if (state == 60) {
            // In state 60, any direction toggles between the two choices.
            if (action != 2 && action != 5 && action != 1 && action != 6) {
                if (key != -6 && action != 8) {
                    // Returns to the carousel only when a charset message has been stored; draw
                    // shows no right soft-key label otherwise.
                    if (key == -7 && this.rawSlotData != null) {
                        this.parseSlots(this.rawSlotData);
                    }
                } else {
                    String.valueOf(this.slots[this.selectedIndex].spriteId);
                    // For an already created actor, sends the 1-based slot number and returns to
                    // the title. Otherwise it asks for a name, and the reply comes back as a
                    // `<name` message.
                    if (this.created) {
                        MainCanvas4.sendMessage((new StringBuffer()).append("").append(1 + this.selectedIndex).toString());
                        state = 0;
                        MainCanvas4.messageTimer = 60;
                    } else {
                        MainCanvas4.sendMessage("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
                    }
                }
            } else {
                this.selectedIndex ^= 1;
            }
        } else if (state == 80) {
            // A left or right press is ignored while a rotation is running; otherwise it moves the
            // selection with wrap and starts a 9-frame rotation. For example, pressing right at
            // index 2 of 3 gives 0.
            if (action == 2) {
                if (this.animFrames == 0) {
                    --this.selectedIndex;
                    this.animFrames = 9;
                    this.scrollRight = false;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.slotCount - 1;
                    }
                }
            } else if (action == 5) {
                if (this.animFrames == 0) {
                    ++this.selectedIndex;
                    this.animFrames = 9;
                    this.scrollRight = true;
                    if (this.selectedIndex >= this.slotCount) {
                        this.selectedIndex = 0;
                    }
                }
            } else if (key != -6 && action != 8) {
                // Going back clears the stored charset, so the state 60 right soft key is disabled
                // afterwards.
                if (key == -7) {
                    MainCanvas4.lastLine = "";
                    MainCanvas4.pendingTicks = 0;
                    state = 0;
                    this.rawSlotData = null;
                }
            } else if (this.slots[this.selectedIndex] != null && !"".equals(this.slots[this.selectedIndex].bubbles[0])) {
                state = 80;
                this.layoutSlots();
                MainCanvas4.messageQueue.addElement((new StringBuffer()).append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(this.selectedIndex + 1).append("]\u8fdb\u5165\u89d2\u8272").append(this.selectedIndex + 1).append("").toString());
            } else {
                this.resetSlots();
            }
        } else if (state == 100) {
            if (action != 2 && action != 5 && action != 1 && action != 6) {
                if (key != -6 && action != 8) {
                    if (key == -7) {
                        MainCanvas4.sendMessage("\u001bback");
                    }
                } else if (this.selectedIndex == 0) {
                    loginMode = 1;
                    MainCanvas4.sendLogin();
                    MainCanvas4.instance.overlay.startPhaseFlagged(1, false);
                } else if (this.selectedIndex == 1) {
                    loginMode = 2;
                    MainCanvas4.sendLogin();
                    MainCanvas4.instance.overlay.startPhaseFlagged(1, false);
                }
            } else {
                this.selectedIndex ^= 1;
            }
        }

        return -1000;
    }

    /**
     * Touch handler: a non-null point is a tap, and null means polling for a held pointer. Every
     * path returns null.
     */
    public final int[] transform(int[] touch) {
        if (touch != null) {
            if (state == 0) {
                if (MainCanvas4.isInRect(touch, 140, 200, 80, 305)) {
                    // Title rows are 21 px tall starting at y 200, e.g. a tap at y 245 gives (245
                    // - 200) / 21 = 2; values above 4 are clamped.
                    menuIndex = (touch[1] - 200) / 21;
                    if (menuIndex > 4) {
                        menuIndex = 4;
                    }

                    // A second tap on the same entry activates it
                    if (this.lastMenuIndex != menuIndex) {
                        this.lastMenuIndex = menuIndex;
                    } else {
                        this.getSize(-6);
                    }
                }
            } else if (MainCanvas4.isInLeftButton(touch)) {
                this.getSize(-6);
            } else if (MainCanvas4.isInRightButton(touch)) {
                this.getSize(-7);
            }

            return null;
        } else {
            if (MainCanvas4.pointerCurrent != null) {
                // Holding the pointer inside this title area for more than 7 ticks, with no menu
                // open, confirms once; clearing the pointer and the hold count stops it from
                // repeating.
                if (state == 0 && MainCanvas4.isInRect(MainCanvas4.pointerCurrent, 3, 180, 82, 315) && MainCanvas4.holdTicks > 7 && MainCanvas4.controller.menuStack.size() == 0) {
                    this.getSize(-6);
                    MainCanvas4.pointerCurrent = null;
                    MainCanvas4.holdTicks = 0;
                }

                return null;
            } else {
                return touch;
            }
        }
    }

    /**
     * Walks the incoming list and hands each non-array item to handleMessage as a String. A
     * consumed item is removed and the index is not advanced, because the next item shifts into
     * its place. Kept items are skipped over. handleMessage returns only 0 or 1, so the early
     * negative return never fires and this always returns 0.
     */
    public final byte selectIndex(Vector list) {
        int index = 0;
        Object unused = null;

        while (index < list.size()) {
            Object item = list.elementAt(index);
            byte result = 0;
            if (!item.getClass().isArray()) {
                result = this.handleMessage((String) item);
            }

            if (result != 0) {
                if (list.size() > index) {
                    list.removeElementAt(index);
                }

                if (result < 0) {
                    return result;
                }
            } else {
                ++index;
            }
        }

        return 0;
    }

    /**
     * Dispatches on the message prefix. It returns 1 when the message is consumed, and 0 for
     * updateLine, selectChar and unknown messages, which stay in the list.
     */
    private byte handleMessage(String message) {
        if (message.startsWith("<logon")) {
            int sep;
            if ((sep = message.indexOf(30)) == -1) {
                state = 0;
            } else {
                String id = message.substring(6, sep);
                String pw = message.substring(sep + 1);
                if (id.length() != 0 && pw.length() != 0) {
                    MainCanvas4.sessionCache.put("usr", id);
                    MainCanvas4.sessionCache.put("pwd", pw);
                    awaitingLogin = true;
                    MainCanvas4.messageQueue.addElement("<getua>0");
                    MainCanvas4.messageTimer = 60;
                } else {
                    state = 0;
                }
            }

            return 1;
        } else if (message.startsWith("<r>charset")) {
            this.parseSlots(message);
            MainCanvas4.messageTimer = -1;
            return 1;
        } else if (message.startsWith("<r>cnt")) {
            MainCanvas4.messageTimer = -1;
            return 1;
        } else if (message.startsWith("<r>finish_getua")) {
            if (MainCanvas4.appUrl != null) {
                this.locateServer((String) MainCanvas4.settings.get("borough", MainCanvas4.frameCounter), MainCanvas4.appUrl);
            } else if (awaitingLogin) {
                String line = (String) MainCanvas4.settings.get("borough", MainCanvas4.frameCounter);
                MainCanvas4.messageQueue.addElement(line);
            } else {
                this.locateServer((String) MainCanvas4.settings.get("borough", MainCanvas4.frameCounter), null);
                MainCanvas4.sendMessage((new StringBuffer()).append("\u001bselectLine").append(lineIndex + 1).toString());
            }

            return 1;
        } else if (message.startsWith("<r>create")) {
            // resetSlots moves to state 60, so a create reply always shows the two-choice pick.
            this.resetSlots();
            MainCanvas4.messageTimer = -1;
            if (message.indexOf("") > 0) {
                this.created = true;
            }

            return 1;
        } else if (message.startsWith("<name")) {
            if (message.length() > 5) {
                // "<name" is 5 characters; the rest is the chosen name, sent as
                // "<create>slot:name" with a 1-based slot number. A bare "<name" re-opens the pick
                // instead.
                this.characterName = message.substring(5);
                MainCanvas4.sendMessage((new StringBuffer()).append("<create>").append(this.selectedIndex + 1).append(":").append(this.characterName).toString());
                state = 60;
                this.initPositions();
                MainCanvas4.messageTimer = 60;
                MainCanvas4.instance.overlay.startPhaseFlagged(1, false);
            } else {
                this.resetSlots();
            }

            return 1;
        } else if (message.startsWith("sendData1")) {
            MainCanvas4.sendLogin();
            return 1;
        } else if (message.startsWith("sendData2")) {
            MainCanvas4.sendLogin();
            return 1;
        } else if (message.startsWith("back")) {
            state = 0;
            return 1;
        } else if (message.startsWith("setted")) {
            awaitingLogin = false;
            String id = (String) MainCanvas4.settings.get("usr", 0);
            String pw = (String) MainCanvas4.settings.get("pwd", 0);
            // With saved credentials in settings slot 0, it restores the last city, server and
            // line and offers them as a menu entry that sends sendData2. Without them, it resets
            // the controller and starts a 200-tick countdown.
            if (id != null && pw != null) {
                MainCanvas4.appUrl = (String) MainCanvas4.settings.get("cityID", MainCanvas4.frameCounter);
                serverName = (String) MainCanvas4.settings.get("server", MainCanvas4.frameCounter);
                lineIndex = Integer.parseInt((String) MainCanvas4.settings.get("line", MainCanvas4.frameCounter));
                MainCanvas4.messageQueue.addElement((new StringBuffer()).append("<menu(b)>选择服务器|[\u001bsendData2]上次登录的").append(serverName).append(lineIndex).append("").toString());
            } else {
                MainCanvas4.controller.ready = false;
                MainCanvas4.controller.menuStack.removeAllElements();
                MainCanvas4.controller.appendLine("");
                MenuList5 menu;
                (menu = (MenuList5)MainCanvas4.controller.menuStack.firstElement()).softKeys = null;
                Controller.reset((String) null);
                MainCanvas4.messageTimer = 1;
                MainCanvas4.countdownTicks = 200;
            }

            return 1;
        } else if (message.startsWith("selectLine")) {
            // "selectLine" is 10 characters, so "selectLine3" gives 3.
            lineIndex = Integer.parseInt(message.substring(10));
            int unusedIndex = 0;
            // The line number is stored as one character at position 3 of the city id
            char code;
            if (lineIndex >= 10) {
                code = (char)(97 + lineIndex - 10);
            } else {
                code = (char)(48 + lineIndex);
            }

            char[] chars;
            (chars = MainCanvas4.appUrl.toCharArray())[3] = code;
            MainCanvas4.appUrl = new String(chars);
            String id = (String) MainCanvas4.settings.get("usr", 0);
            String pw = (String) MainCanvas4.settings.get("pwd", 0);
            // With no login pending and no stored credentials, it shows the state 100 choice;
            // resetSlots sets state 60 first, so the assignment after it must stay last.
            if (!awaitingLogin && (id == null || pw == null)) {
                this.resetSlots();
                state = 100;
            } else {
                MainCanvas4.sendLogin();
            }

            return 1;
        } else {
            // Both branches return 0, so the message stays in the list and is acted on again on
            // each later pass.
            if (message.startsWith("updateLine")) {
                Controller.reset((String) null);
                MainCanvas4.messageTimer = 1;
            } else if (message.startsWith("selectChar")) {
                MainCanvas4.sendMessage((new StringBuffer()).append("<enter>").append(message.substring(10)).toString());
                MainCanvas4.instance.overlay.startPhaseFlagged(1, false);
            }

            return 0;
        }
    }

    /**
     * Queues a dialog whose buttons send "<getua>0" or "back", listing the credentials when logged
     * in and the current connection mode.
     */
    private void showConnectionInfo() {
        StringBuffer buffer = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
        if (this.loggedIn) {
            buffer.append("您当前的用户名是：\u001b3");
            buffer.append(MainCanvas4.settings.get("usr", MainCanvas4.frameCounter));
            buffer.append("\u001b0，密码是：\u001b3");
            buffer.append(MainCanvas4.settings.get("pwd", MainCanvas4.frameCounter));
            buffer.append("\u001b0。");
        }

        buffer.append("您当前的连接方式是：\u001b3");
        String[] modes = {"代理连接1", "代理连接2", "直接连接1", "直接连接2"};
        // Only four modes are listed here, so any level outside 0..3 is reset to 2; for example,
        // level 4, the fifth network menu option, becomes 2.
        if (MainCanvas4.settingLevel < 0 || MainCanvas4.settingLevel > 3) {
            MainCanvas4.settingLevel = 2;
        }

        buffer.append(modes[MainCanvas4.settingLevel]);
        buffer.append("\u001b0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        MainCanvas4.messageQueue.addElement(buffer.toString());
    }

    /**
     * Fills slots 0 and 1 with sprites 19 and 18 and no item ids, leaving slot 2 null, then enters
     * the two-choice pick with the two slots at their bob positions.
     */
    private void resetSlots() {
        this.slots = new Actor5[3];
        int[] unusedArr1 = new int[0];
        int[] unusedArr2 = new int[0];
        this.slots[0] = createSlot("", 19, unusedArr1);
        this.slots[1] = createSlot("", 18, unusedArr2);
        this.selectedIndex = 0;
        state = 60;
        this.initPositions();
    }

    /**
     * Each "|"-separated entry after the first 12 characters has the form "[label]ids:text", with
     * ids in parseIntList form. For example, "[A]3,19,5,7:Bob" gives label A, item ids {19,5,7},
     * sprite 19 and text Bob. The method ends in state 80 with slot 0 selected and the layout
     * reset.
     */
    private void parseSlots(String data) {
        this.rawSlotData = data;
        this.slots = new Actor5[3];
        int index = 0;
        String[] parts = TextUtil3.split(data.substring(12), "|");

        for (int part = 0; part < parts.length; ++part) {
            int close = parts[part].indexOf(']');
            String label = parts[part].substring(1, close);
            parts[part] = parts[part].substring(close + 1);
            int colon = parts[part].indexOf(':');
            String text = parts[part].substring(colon + 1);
            int[] ids = parseIntList(parts[part].substring(0, colon));
            this.slots[index] = createSlot(text, ids[0], ids);
            this.slots[index].label = label;
            ++index;
        }

        this.slotCount = 3;
        this.selectedIndex = 0;
        state = 80;
        this.scrollBase = 0;
        this.layoutSlots();
    }

    // The first entry gives the count, the following entries the values
    private static int[] parseIntList(String s) {
        String[] parts;
        // "3,19,5,7" gives {19,5,7}; empty value entries stay 0.
        int[] values = new int[Integer.parseInt((parts = TextUtil3.split(s, ","))[0])];

        for (int i = 0; i < values.length; ++i) {
            if (parts[i + 1] != null && parts[i + 1].length() != 0) {
                values[i] = Integer.parseInt(parts[i + 1]);
            }
        }

        return values;
    }

    /**
     * Builds one visible actor with its dialog text, sprite id (narrowed to short) and item ids.
     */
    private static Actor5 createSlot(String text, int spriteId, int[] itemIds) {
        Actor5 slot;
        (slot = new Actor5()).visible = true;
        slot.setDialog(text, 1);
        slot.spriteId = (short)spriteId;
        if (itemIds != null) {
            slot.spriteArgs = itemIds;
        }

        slot.animFrame = 1;
        // An npcId outside 0..0x1000 is masked to its low 12 bits, e.g. -1 becomes 4095; 0x1000
        // itself passes unchanged.
        if (slot.npcId < 0 || slot.npcId > 0x1000) {
            slot.npcId &= 4095;
        }

        return slot;
    }

    public final void draw(Graphics graphics) {
        // While a menu is open, outside the carousel, only the moving background is drawn, under a
        // full-screen tiled layer.
        if (MainCanvas4.controller.menuStack.size() > 0 && state != 80) {
            graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
            this.drawClouds(graphics);
            this.drawIsland(graphics);
            MainCanvas4.instance.drawTiled(graphics, "", 0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        } else {
            graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
            if (state == 0) {
                this.drawClouds(graphics);
                this.drawTitle(graphics, 18, 0);
                this.drawIsland(graphics);
                // Anchor 36 is BOTTOM|LEFT in MIDP Graphics; 17 below is TOP|HCENTER and 24 is
                // TOP|RIGHT.
                graphics.drawImage(this.freeImage, 0, MainCanvas4.screenHeight - 5, 36);
                graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
                // The cursor sits 8 px above each 21 px row, matching the tap formula in
                // transform; menuIndex 2 puts it at y 234.
                graphics.drawImage(this.cursorImage, 180, 192 + menuIndex * 21, 17);
                if (this.loggedIn) {
                    graphics.drawImage(this.quickEnterImage, 180, 200, 17);
                } else {
                    graphics.drawImage(this.registImage, 180, 200, 17);
                }

                graphics.drawImage(this.menuImage, 180, 221, 17);
                MainCanvas4.drawOutlinedText(graphics, (new StringBuffer()).append("").append(this.hostName).toString(), MainCanvas4.screenWidth - 3, 3, 24);
                return;
            }

            graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
            this.drawClouds(graphics);
            this.drawIsland(graphics);
            if (state != 60 && state != 110) {
                if (state == 80) {
                    // With a 320 px screen this is 160 - 96 = 64.
                    int top = MainCanvas4.screenHeight / 2 - MainCanvas4.screenHeight * 3 / 10;
                    int textWidth = MainCanvas4.font.stringWidth((new StringBuffer()).append("").append(serverName).append(lineIndex).append("").toString());
                    int labelWidth = MainCanvas4.font.stringWidth("");
                    int boxWidth = textWidth > labelWidth ? textWidth : labelWidth;
                    MainCanvas4.instance.drawTouchButton(graphics, (MainCanvas4.screenWidth - boxWidth - 10) / 2, top - 25, boxWidth + 10, 10 + 2 * MainCanvas4.fontHeight);
                    MainCanvas4.drawText(graphics, MainCanvas4.screenWidth / 2, top - 20, (new StringBuffer()).append("").append(serverName).append(lineIndex).append("").toString(), 16777215, 17);
                    MainCanvas4.drawText(graphics, MainCanvas4.screenWidth / 2, top - 20 + MainCanvas4.fontHeight, "", 16777215, 17);
                    // During a rotation, the two front slots move 3 px per frame along the lower
                    // arc and the rear slot moves 6 px per frame over the top. Nine frames cover
                    // 27 of 30 px and 54 of 60 px, and layoutSlots then snaps the slots into
                    // place.
                    if (this.animFrames > 0) {
                        if (this.scrollRight) {
                            this.drawSlotArc(graphics, wrapIndex(0 + this.scrollBase, 3), 3, 3, -20, true);
                            this.drawSlotArc(graphics, wrapIndex(1 + this.scrollBase, 3), 3, 3, -20, true);
                            this.drawSlotArc(graphics, wrapIndex(2 + this.scrollBase, 3), 3, -6, -20, false);
                        } else {
                            this.drawSlotArc(graphics, wrapIndex(2 + this.scrollBase, 3), 3, -3, -20, true);
                            this.drawSlotArc(graphics, wrapIndex(0 + this.scrollBase, 3), 3, -3, -20, true);
                            this.drawSlotArc(graphics, wrapIndex(1 + this.scrollBase, 3), 3, 6, -20, false);
                        }

                        --this.animFrames;
                        if (this.animFrames == 0) {
                            this.layoutSlots();
                            // The new base makes the next rotation start from this arrangement;
                            // the idle countdown then restarts from sequence 20 of slot 0's
                            // sprite.
                            this.scrollBase = this.selectedIndex;
                            SpriteAnimation2 anim;
                            if (this.slots[0] != null && (anim = Actor5.findSprite(this.slots[0].spriteId)) != null) {
                                this.textLength = anim.sequences[20].length;
                                this.textRemaining = this.textLength;
                            }
                        }
                    } else {
                        // When idle, the two side slots bob with frame 3, while the selected slot
                        // bobs lower with frame 20 and a name box; on 320 px it moves between y
                        // 172 and 177.
                        this.drawSlot(graphics, wrapIndex(1 + this.selectedIndex, 3), 3, 3, 1, MainCanvas4.screenHeight / 2 - 27, MainCanvas4.screenHeight / 2 - 32, 4, false);
                        this.drawSlot(graphics, wrapIndex(2 + this.selectedIndex, 3), 3, 3, 1, MainCanvas4.screenHeight / 2 - 27, MainCanvas4.screenHeight / 2 - 32, 4, false);
                        this.drawSlot(graphics, wrapIndex(0 + this.selectedIndex, 3), 20, 3, 1, MainCanvas4.screenHeight / 2 + 17, MainCanvas4.screenHeight / 2 + 12, 4, true);
                    }

                    MainCanvas4.instance.drawSoftkeys(graphics, "", "", false);
                    return;
                }

                if (state == 100) {
                    int top = MainCanvas4.screenHeight / 2 - MainCanvas4.screenHeight * 3 / 10;
                    String label = (new StringBuffer()).append("").append(serverName).append(lineIndex).append("").toString();
                    int labelWidth = MainCanvas4.font.stringWidth(label);
                    MainCanvas4.instance.drawTouchButton(graphics, (MainCanvas4.screenWidth - labelWidth - 10) / 2, top - 25, labelWidth + 10, 30);
                    MainCanvas4.drawText(graphics, MainCanvas4.screenWidth / 2, top - 22, label, 16777215, 17);
                    if (this.selectedIndex == 0) {
                        this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
                        this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
                    } else {
                        this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                        this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
                    }

                    MainCanvas4.instance.drawSoftkeys(graphics, "", "", false);
                }
            } else {
                // States 60 and 110 show the same two-choice view as state 100, with a fixed
                // prompt in place of the server label.
                int top = MainCanvas4.screenHeight / 2 - MainCanvas4.screenHeight * 3 / 10;
                int labelWidth = MainCanvas4.font.stringWidth("按上下键选择男女 ");
                MainCanvas4.instance.drawTouchButton(graphics, (MainCanvas4.screenWidth - labelWidth - 10) / 2, top - 25, labelWidth + 10, 30);
                MainCanvas4.drawText(graphics, MainCanvas4.screenWidth / 2, top - 22, "按上下键选择男女 ", 16777215, 17);
                if (this.selectedIndex == 0) {
                    this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, false);
                    this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, true);
                } else {
                    this.drawSlot(graphics, 0, 20, 3, 1, this.lowerY + 3, this.lowerY - 3, 4, false);
                    this.drawSlot(graphics, 1, 20, 3, 1, this.upperY + 3, this.upperY - 3, 4, true);
                }

                // A null right label matches getSize, where key -7 does nothing without stored
                // charset data.
                if (this.rawSlotData == null) {
                    MainCanvas4.instance.drawSoftkeys(graphics, "", (String)null, false);
                } else {
                    MainCanvas4.instance.drawSoftkeys(graphics, "", "", false);
                }
            }

        }
    }

    // Bobs the slot between minY and maxY and draws it, with a name box when flip is set
    private void drawSlot(Graphics graphics, int slot, int frameA, int frameB, int step, int maxY, int minY, int period, boolean flip) {
        // y moves by step on each frame and reverses once it goes below minY or above maxY, so it
        // oscillates slightly past both limits. Note the parameter order: maxY comes before minY.
        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        if (this.positions[slot * 2 + 1] < minY) {
            this.directions[slot] = false;
        } else if (this.positions[slot * 2 + 1] > maxY) {
            this.directions[slot] = true;
        }

        if (this.directions[slot]) {
            this.positions[slot * 2 + 1] -= step;
        } else {
            this.positions[slot * 2 + 1] += step;
        }

        int jitter = 0;
        // On every period-th frame, x shifts by nextInt() % 2, which is -1, 0 or 1.
        if (MainCanvas4.frameCounter % period == 0) {
            jitter = this.random.nextInt() % 2;
        }

        int index = slot;
        SpriteAnimation2 anim = null;
        if (this.slots[index] != null && this.slots[index].spriteId != -1) {
            anim = Actor5.findSprite(this.slots[index].spriteId);
        }

        // The box is 76 px tall by default, or sized to the sprite's maxLevel plus the text
        // height; any excess over 76 raises the box and the bubble text.
        int boxHeight = 76;
        if (flip) {
            int boxWidth = 10 + this.cloudPuffImage.getWidth();
            if (anim != null) {
                boxHeight = anim.maxLevel + 10 + MainCanvas4.fontHeight;
            }

            TextUtil3.drawImageFrame(graphics, MainCanvas4.cornerImage, this.positions[slot * 2] - this.cloudPuffImage.getWidth() / 2, this.positions[slot * 2 + 1] - (26 + MainCanvas4.fontHeight) - (boxHeight - 76), boxWidth, boxHeight);
        }

        // Plays sequence frameA from its start while the countdown is positive, then shows frameB.
        // When the countdown reaches -20 it reloads, giving a 20-frame pause: a length of 8 plays
        // 8 frames, then 20 frames of frameB.
        if (this.textRemaining > 0 && flip) {
            drawSlotImage(graphics, anim, frameA, this.positions[slot * 2] + jitter, this.positions[slot * 2 + 1], slot, this.textLength - this.textRemaining);
        } else {
            drawSlotImage(graphics, anim, frameB, this.positions[slot * 2] + jitter, this.positions[slot * 2 + 1], slot, MainCanvas4.frameCounter);
        }

        if (flip) {
            if (this.slots[index] != null) {
                --this.textRemaining;
                if (this.textRemaining == -20 && anim != null) {
                    this.textLength = anim.sequences[frameA].length;
                    this.textRemaining = this.textLength;
                }

                MainCanvas4.drawOutlinedText(graphics, this.slots[index].bubbles[0], this.positions[slot * 2] + jitter + 5, this.positions[slot * 2 + 1] - 45 - (boxHeight - 76), 17);
            } else {
                MainCanvas4.drawOutlinedText(graphics, "", this.positions[slot * 2] + jitter + 5, this.positions[slot * 2 + 1] - 30, 17);
            }
        }

    }

    // Moves the slot sideways along a parabola around the screen centre
    private void drawSlotArc(Graphics graphics, int slot, int frame, int step, int divisor, boolean up) {
        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        this.positions[slot * 2] += step;
        int dx = this.positions[slot * 2] - MainCanvas4.screenWidth / 2;
        if (up) {
            // With divisor -20, the front arc is y = h/2 + 15 - dx²/20, giving h/2 + 15 at the
            // centre and h/2 - 30 at dx ±30. The rear arc is y = h/2 - 75 + dx²/20, which meets
            // the same side points from above.
            this.positions[slot * 2 + 1] = dx * dx / divisor + MainCanvas4.screenHeight / 2 + 15;
        } else {
            this.positions[slot * 2 + 1] = -(dx * dx) / divisor + MainCanvas4.screenHeight / 2 - 75;
        }

        int index = slot;
        SpriteAnimation2 anim = null;
        if (this.slots[index] != null && this.slots[index].spriteId != -1) {
            anim = Actor5.findSprite(this.slots[index].spriteId);
        }

        drawSlotImage(graphics, anim, frame, this.positions[slot * 2], this.positions[slot * 2 + 1], slot, MainCanvas4.frameCounter);
    }

    /**
     * The cloud puff is anchored top-centre, and the sprite is drawn 5 px right and 10 px down
     * with the slot's item ids.
     */
    private void drawSlotImage(Graphics graphics, SpriteAnimation2 anim, int frame, int x, int y, int slot, int tick) {
        graphics.drawImage(this.cloudPuffImage, x, y, 17);
        if (anim != null) {
            anim.draw(graphics, this.slots[slot].spriteArgs, x + 5, y + 10, frame, tick);
        }

    }

    /**
     * Subtracts size at most once; the sums used here are at most 2 + 2 = 4, which becomes 1.
     */
    private static int wrapIndex(int index, int size) {
        if (index > 0 + size - 1) {
            index -= size;
        }

        return index;
    }

    /**
     * The selected slot goes front-centre, the next one left and the one after right; on 240x320
     * these are (120,175), (90,130) and (150,130).
     */
    private void layoutSlots() {
        this.positions[wrapIndex(1 + this.selectedIndex, 3) * 2] = MainCanvas4.screenWidth / 2 - 30;
        this.positions[wrapIndex(1 + this.selectedIndex, 3) * 2 + 1] = MainCanvas4.screenHeight / 2 - 30;
        this.positions[wrapIndex(0 + this.selectedIndex, 3) * 2] = MainCanvas4.screenWidth / 2;
        this.positions[wrapIndex(0 + this.selectedIndex, 3) * 2 + 1] = MainCanvas4.screenHeight / 2 + 15;
        this.positions[wrapIndex(2 + this.selectedIndex, 3) * 2] = MainCanvas4.screenWidth / 2 + 30;
        this.positions[wrapIndex(2 + this.selectedIndex, 3) * 2 + 1] = MainCanvas4.screenHeight / 2 - 30;
    }

    /**
     * Slot 1 goes to the upper position and slot 0 to the lower, both horizontally centred.
     */
    private void initPositions() {
        this.positions[2] = MainCanvas4.screenWidth / 2;
        this.positions[3] = this.upperY;
        this.positions[0] = MainCanvas4.screenWidth / 2;
        this.positions[1] = this.lowerY;
    }

    /**
     * With no target, picks a server at random. Otherwise it reads the "(line:...)" list from the
     * text that mentions the target's first three characters and picks the entry whose body starts
     * with that prefix (default 1). It shifts the choice down by one when the first piece is not
     * an entry, then shows the matching line code.
     */
    private void locateServer(String text, String target) {
        if (target == null) {
            this.randomizeLine(text);
        } else {
            String found;
            int start = (found = this.findInSubtree(text, target)).indexOf("(line:");
            MenuList5.lineCodeList = found.substring(start + 6, found.indexOf(")", start));
            String[] entries = TextUtil3.split(found, "|[");
            String prefix = target.substring(0, 3);
            int chosen = 1;

            for (int entry = 0; entry < entries.length; ++entry) {
                String part;
                if ((part = entries[entry].substring(1)).startsWith(prefix)) {
                    chosen = entry;
                    break;
                }
            }

            if (!entries[0].startsWith("|[")) {
                --chosen;
            }

            MenuList5.lineSelection = TextUtil3.split(MenuList5.lineCodeList, ",")[chosen];
            MenuList5.showLineSelect((String)null);
        }
    }

    private String findInSubtree(String text, String target) {
        int found;
        if ((found = text.indexOf(target.substring(0, 3))) > 0) {
            return text;
        } else {
            String[] keys = extractBrackets(text);

            for (int key = 0; key < keys.length; ++key) {
                String result;
                if ((result = this.findInSubtree((String) MainCanvas4.settings.get(keys[key], 0), target)).indexOf(target.substring(0, 3)) > 0) {
                    return result;
                }
            }

            return text;
        }
    }

    private static String[] extractBrackets(String accsss) {
        int start = 0;
        int end = 0;
        int pos = 0;
        Vector vector = new Vector();

        int open;
        int close;
        while ((open = accsss.indexOf("\u001c", pos)) >= 0 && (close = accsss.indexOf("]", open)) >= 0) {
            vector.addElement(accsss.substring(open + 1, close));
            pos = close + 1;
        }

        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Chooses an entry by the "(level:...)" weights. An entry starting with "[" names another
     * settings text to recurse into; otherwise "[url]name" sets appUrl and serverName. lineIndex
     * is then drawn below the length of the matching "(line:...)" item, e.g. 0..3 for "0123".
     */
    private void randomizeLine(String text) {
        String line = extractBetween(text, "(level:");
        int choice = this.pickWeightedIndex(line);
        String entry = entryAt(text, choice);
        Object unused = null;
        if (entry.startsWith("[")) {
            String key = entry.substring(1, entry.indexOf(']'));
            this.randomizeLine((String) MainCanvas4.settings.get(key, 0));
        } else {
            int close = entry.indexOf(']');
            serverName = entry.substring(close + 1);
            MainCanvas4.appUrl = entry.substring(1, close);
            String lines;
            int length1 = TextUtil3.split(lines = extractBetween(text, "(line:"), ",")[choice].length();
            lineIndex = Math.abs(this.random.nextInt() % length1);
        }
    }

    private static String extractBetween(String access, String text) {
        int start = access.indexOf(text);
        int end = access.indexOf(")", start);
        // The start >= 0 guard is needed because indexOf with -1 searches from 0; a missing marker
        // or nothing before the next ")" gives null.
        if (start >= 0 && end > start + text.length()) {
            return access.substring(start + text.length(), end);
        } else {
            return null;
        }
    }

    private static String entryAt(String text, int index) {
        String[] parts;
        // Skips the header up to the first '>'; when the first piece contains no ']' after
        // position 0, it is not an entry and indices shift by one.
        if ((parts = TextUtil3.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(']') > 0) {
            return parts[index];
        } else {
            return parts[index + 1];
        }
    }

    // Each character is a digit weight; picks an index with probability proportional to it
    private int pickWeightedIndex(String access) {
        // For "312" the total is 6 and target is 0..5; the running sums 3, 4, 6 map targets 0-2 to
        // 0, 3 to 1 and 4-5 to 2. A zero total falls back to a uniform pick, and null gives 0.
        if (access != null) {
            int total = 0;

            for (int i = 0; i < access.length(); ++i) {
                total += access.charAt(i) - '0';
            }

            if (total == 0) {
                int length = access.length();
                return Math.abs(this.random.nextInt() % length);
            }

            int target = Math.abs(this.random.nextInt() % total);
            int running = 0;

            for (int j = 0; j < access.length(); ++j) {
                if ((running += access.charAt(j) - '0') > target) {
                    return j;
                }
            }
        }

        return 0;
    }

    private void drawIsland(Graphics graphics) {
        // The offset cycles 0..25 over 26 frames, so y rises from 95 to 106 and then falls from
        // 107 to 94.
        if (this.islandOffset > 24) {
            this.islandOffset = 0;
        } else {
            ++this.islandOffset;
        }

        if (this.islandOffset < 12) {
            graphics.drawImage(this.islandImage, 10, 95 + this.islandOffset, 0);
        } else {
            graphics.drawImage(this.islandImage, 10, 119 - this.islandOffset, 0);
        }

    }

    private void drawClouds(Graphics graphics) {
        graphics.drawImage(this.backImage, 0, 0, 0);
        // Drawn once anchored BOTTOM|RIGHT and once BOTTOM|LEFT, so the two copies meet at cloudX.
        // It resets once cloudX drops below screenWidth minus the image width, e.g. below -60 for
        // a 300 px image on 240.
        graphics.drawImage(this.cloudImage, this.cloudX, MainCanvas4.screenHeight - 5, 40);
        graphics.drawImage(this.cloudImage, this.cloudX, MainCanvas4.screenHeight - 5, 36);
        this.cloudX -= 5;
        if (this.cloudX < MainCanvas4.screenWidth - this.cloudImage.getWidth()) {
            this.cloudX = MainCanvas4.screenWidth;
        }

    }

    private void drawTitle(Graphics graphics, int x, int y) {
        graphics.drawImage(this.wordImage, x + 8, y + 53, 0);
        // With x 18, the light shows while scrollX is 0..150, and the cycle wraps after 255, since
        // 18 + 270 exceeds 280.
        if (x + this.scrollX < 170) {
            graphics.drawImage(this.lightImage, x + this.scrollX, y + 50, 0);
        }

        graphics.drawImage(this.logoImage, x, y, 0);
        this.scrollX += 15;
        if (x + this.scrollX > 280) {
            this.scrollX = 0;
        }

    }
}
