/*
 * Runs the login and character-selection screen: it draws an animated backdrop and moves between
 * modes held in the static state field. The modes are 0 for the main menu, 60 for a two-slot
 * character creation, 80 for a three-slot carousel of existing characters, and 100 for a
 * two-option pick after a server line is chosen. Key presses go to getSpriteIndex, and taps go to
 * translateIds, which feeds key codes -6 or -7 back into it. Queued text commands reach
 * handleCommand through summarize; it stores credentials, parses server and character lists and
 * changes state. Every draw call also advances the animation counters, so the drawing rate sets
 * the animation speed.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class LoginScreen9 implements RenderSource {
    /**
     * Current screen mode. It is static, so every instance shares it, and
     * staticSuperCleaningRoutine resets it to 0.
     */
    public static int state;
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
    public Image bubbleImage;
    /**
     * Screen x,y pairs for up to three slots: slot n uses [2n] for x and [2n+1] for y. The
     * constructor replaces this array with a fresh zeroed one.
     */
    public int positions[] = new int[6];
    /**
     * Vertical bob direction for each slot in drawSlot: true lowers y each frame, false raises it.
     */
    public boolean directions[];
    public boolean loggedIn = false;
    /**
     * Main-menu row from 0 to 4; key steps wrap at both ends.
     */
    public static int menuIndex;
    /**
     * Characters shown in the slots: resetSlots fills entries 0 and 1, and parseMenu fills one
     * entry per list item.
     */
    public Actor slots[];
    /**
     * Number of carousel slots that selectedIndex wraps over in state 80; parseMenu always sets 3.
     */
    public int slotCount;
    public String newName;
    /**
     * Last string given to parseMenu, kept so the -7 key in state 60 can rebuild the carousel.
     * Cleared when state 80 is left with -7.
     */
    public String pendingData;
    /**
     * Once true, confirming in state 60 sends the slot number instead of opening the name input.
     */
    public boolean created;
    public String hostName;
    /**
     * Frames left in a carousel rotation. Left and right keys are ignored while it is nonzero, and
     * each key press sets it to 9.
     */
    public int animTimer;
    /**
     * Countdown through one playback of the highlighted slot's animation cycle. drawSlot lets it
     * fall to -20 before it reloads.
     */
    public int frameLeft;
    public int frameTotal;
    public boolean movingRight;
    /**
     * Chosen slot. States 60 and 100 flip it between 0 and 1 with XOR, and state 80 wraps it over
     * slotCount.
     */
    public int selectedIndex;
    /**
     * Value of selectedIndex when the last rotation finished; rotation frames place slots relative
     * to it.
     */
    public int baseIndex;
    /**
     * Field initializers run before the constructor body, so topY and bottomY use the screen
     * height held before the constructor sets it to 320.
     */
    public int topY = MainCanvas5.screenHeight / 2;
    public int bottomY = 3 * MainCanvas5.screenHeight / 4;
    /**
     * Menu row tapped last. A second tap on the same row confirms it.
     */
    public int lastIndex;
    /**
     * Set to 1 or 2 by the state-100 pick just before MainCanvas5.login(). The static initializer
     * sets it to 1.
     */
    public static int choice;
    /**
     * Set when handleCommand accepts entered credentials and cleared by the "setted" command. It
     * steers the finish_getua and selectLine branches.
     */
    public static boolean waitingLogon;
    public Random random;
    public static int lineIndex;
    /**
     * Shown together with lineIndex as the server caption in states 80 and 100.
     */
    public static String serverName;
    /**
     * Horizontal offset of the light sweep across the title banner, advanced 15 pixels per frame.
     */
    public int lightOffset;
    /**
     * X position of the scrolling cloud strip. It starts at 0 and moves left 5 pixels per frame.
     */
    public int cloudX;
    /**
     * Phase of the island bob, cycling through 0 to 25.
     */
    public int bobPhase;

    static {
        // Registers the class with MultiME and sets the default choice; staticClinitSuperClone
        // repeats both steps.
        MultiME.classLoaded("");
        choice = 1;
    }

    public LoginScreen9() {
        String[] labels = {"", "", "", ""};
        lastIndex = 0;
        random = new Random();
        // Keeps the text before the first '.' of the version string, so a version of 2.1.5 gives
        // host name 2. A version string with no '.' makes substring throw.
        if (hostName == null) {
            String s = MainCanvas5.getVersionString(null);
            int i = s.indexOf(".");
            hostName = s.substring(0, i);
        }
        islandImage = MainCanvas5.loadImage("cgIsland");
        cloudImage = MainCanvas5.loadImage("cgCloud");
        freeImage = MainCanvas5.loadImage("cgFree");
        menuImage = MainCanvas5.loadImage("coverMenu");
        registImage = MainCanvas5.loadImage("regist");
        quickEnterImage = MainCanvas5.loadImage("quickEnter");
        cursorImage = MainCanvas5.loadImage("");
        backImage = MainCanvas5.loadImage("cgBack");
        lightImage = MainCanvas5.loadImage("cgLight");
        wordImage = MainCanvas5.loadImage("cgWord");
        logoImage = MainCanvas5.loadImage("cgLogo");
        positions = new int[6];
        directions = new boolean[3];
        // The screen size is forced to 240x320 after topY and bottomY were already computed from
        // the earlier height.
        MainCanvas5.screenWidth = 240;
        MainCanvas5.screenHeight = 320;
        // Slot 1 starts moving up while slot 0 starts moving down, so the two creation slots bob
        // in opposite phase.
        directions[1] = true;
        bubbleImage = MainCanvas5.loadImage("cloud");
        String s2 = (String) MainCanvas5.settings.get("usr", MainCanvas5.frameCount);
        if (s2 != null && s2.charAt(0) != '\u001F')
            loggedIn = true;
        // Places the creation slots only when no user is stored. Otherwise every position stays 0
        // until a mode sets them.
        if (!loggedIn)
            resetPositions();
        slots = new Actor[3];
        state = 0;
        menuIndex = 0;
    }

    /**
     * Key handler for all modes. It maps the raw code through toGameAction and acts on the current
     * state. It always returns -1000, and an input of -1000 is returned at once. Game actions 1
     * and 2 step back, 5 and 6 step forward, and 8 or raw code -6 confirms. Code -6 is also what
     * translateIds sends for a left-button tap, and -7 for a right-button tap.
     */
    public int getSpriteIndex(int i) {
        if (i == -1000)
            return -1000;
        int j = i != -1000 ? MainCanvas5.toGameAction(i) : -1000;
        if (state == 0) {
            if (j == 2 || j == 1) {
                menuIndex--;
                if (menuIndex < 0)
                    menuIndex = 4;
            } else if (j == 5 || j == 6) {
                menuIndex++;
                if (menuIndex > 4)
                    menuIndex = 0;
            } else if (j == 8 || i == -6)
                if (menuIndex == 0) {
                    // Clearing serverUrl makes a later finish_getua reply skip the branch that
                    // loads a known server line.
                    MainCanvas5.serverUrl = null;
                    showConnectionInfo();
                } else if (menuIndex == 1) {
                    MainCanvas5.serverUrl = null;
                    String s = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                    String s2 = (String) MainCanvas5.settings.get("usr", MainCanvas5.frameCount);
                    String s4 = (String) MainCanvas5.settings.get("pwd", MainCanvas5.frameCount);
                    if (s2 == null || s2.charAt(0) == '\u001F')
                        s += "\u001e\u5bc6\u7801";
                    else
                        s = (s + "\u001d" + s2 + "\u001e\u5bc6\u7801\u001d") + s4;
                    s += "";
                    MainCanvas5.messageQueue.addElement(s);
                } else if (menuIndex == 2) {
                    byte abyte0[] = MainCanvas5.readResource("/t/help.dat");
                    // The help resource is decoded in place by xorDiffuse, keyed with the low byte
                    // of its length, then shown as UTF-8 text.
                    MainCanvas5.xorDiffuse(abyte0, (byte) (abyte0.length & 0xFF));
                    try {
                        String s1 = new String(abyte0, "UTF-8");
                        MainCanvas5.world.addLine("" + s1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else if (menuIndex == 3) {
                    // Settings menu with settingLevel preselected. The loop numbers the five
                    // options [0] to [4] in the "|[k]label" form.
                    String s = "<menu(b)(sel:" + MainCanvas5.settingLevel
                            + ")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                    String as[] = {
                            "代理连接1", "代理连接2", "直接连接1", "直接连接2", "自动选择"
                    };
                    for (int k = 0; k < as.length; k++)
                        s = s + "|[" + k + "]" + as[k];
                    MainCanvas5.world.addLine(s);
                } else if (menuIndex == 4)
                    new QuitNotice();
        } else if (state == 60) {
            if (j == 2 || j == 5 || j == 1 || j == 6)
                selectedIndex ^= 1;
            else if (i == -6 || j == 8) {
                String.valueOf(slots[selectedIndex].spriteId);
                // Once a character exists, the 1-based slot number is sent and the screen returns
                // to the main menu. Otherwise a name input is opened, and its <name reply is
                // handled in handleCommand.
                if (created) {
                    MainCanvas5.dispatchMessage("" + (1 + selectedIndex));
                    state = 0;
                    MainCanvas5.messageTimer = 60;
                } else
                    MainCanvas5.dispatchMessage("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
            } else if (i == -7 && pendingData != null)
                parseMenu(pendingData);
        } else if (state == 80) {
            // Starts a 9-frame rotation only when none is running. With slotCount 3, stepping back
            // from 0 wraps to 2.
            if (j == 2) {
                if (animTimer == 0) {
                    selectedIndex--;
                    animTimer = 9;
                    movingRight = false;
                    if (selectedIndex < 0)
                        selectedIndex = slotCount - 1;
                }
            } else if (j == 5) {
                if (animTimer == 0) {
                    selectedIndex++;
                    animTimer = 9;
                    movingRight = true;
                    if (selectedIndex >= slotCount)
                        selectedIndex = 0;
                }
            } else if (i == -6 || j == 8) {
                // A null slot or an empty first name line starts character creation through
                // resetSlots, which switches to state 60.
                if (slots[selectedIndex] == null || "".equals(slots[selectedIndex].nameLines[0])) {
                    resetSlots();
                } else {
                    // For an occupied slot, enqueues a one-item menu carrying selectChar(n);
                    // handleCommand turns that into an <enter>n message.
                    state = 80;
                    layoutSlots();
                    MainCanvas5.messageQueue.addElement("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar" + (selectedIndex + 1) + "]\u8fdb\u5165\u89d2\u8272" + (selectedIndex + 1) + "");
                }
            } else if (i == -7) {
                // -7 leaves the carousel for the main menu and drops the stored list and pending
                // text.
                MainCanvas5.pendingText = "";
                MainCanvas5.pendingCount = 0;
                state = 0;
                pendingData = null;
            }
        } else if (state == 100)
            if (j == 2 || j == 5 || j == 1 || j == 6)
                selectedIndex ^= 1;
            else if (i == -6 || j == 8) {
                // Row 0 sets choice 1 and row 1 sets choice 2, then both log in and start toast
                // phase 1.
                if (selectedIndex == 0) {
                    choice = 1;
                    MainCanvas5.login();
                    MainCanvas5.instance.toast.startPhaseFlagged(1, false);
                } else if (selectedIndex == 1) {
                    choice = 2;
                    MainCanvas5.login();
                    MainCanvas5.instance.toast.startPhaseFlagged(1, false);
                }
            } else if (i == -7)
                MainCanvas5.dispatchMessage("\u001bback");
        return -1000;
    }

    /**
     * Tap handler. In state 0 it picks a menu row, and in other modes it maps the soft-button
     * areas to keys -6 and -7. It always returns null: the last branch returns ai only when ai is
     * already null.
     */
    public int[] translateIds(int ai[]) {
        if (ai != null) {
            if (state == 0) {
                if (MainCanvas5.isInsideRect(ai, 140, 200, 80, 305)) {
                    // Row from the tap's y in 21-pixel steps from 200, capped at 4; for example y
                    // 245 gives (45)/21 = row 2.
                    menuIndex = (ai[1] - 200) / 21;
                    if (menuIndex > 4)
                        menuIndex = 4;
                    if (lastIndex != menuIndex)
                        lastIndex = menuIndex;
                    else
                        getSpriteIndex(-6);
                }
            } else if (MainCanvas5.isLeftButtonHit(ai))
                getSpriteIndex(-6);
            else if (MainCanvas5.isRightButtonHit(ai))
                getSpriteIndex(-7);
            return null;
        }
        // With no new tap, a press held for more than 7 ticks in the lower-left area confirms the
        // current row while no dialog is open. It then clears the pointer so the press fires only
        // once.
        if (MainCanvas5.lastPointerPos != null) {
            if (state == 0 && MainCanvas5.isInsideRect(MainCanvas5.lastPointerPos, 3, 180, 82, 315))
                if (MainCanvas5.holdTicks > 7 && MainCanvas5.world.dialogs.size() == 0) {
                    getSpriteIndex(-6);
                    MainCanvas5.lastPointerPos = null;
                    MainCanvas5.holdTicks = 0;
                }
        } else {
            return ai;
        }
        return null;
    }

    /**
     * Passes every non-array element to handleCommand as a String and removes each element it
     * consumes. After a removal the index stays put, so the next element shifts into the same
     * place. handleCommand returns only 0 or 1, so the loop always runs to the end and returns 0.
     */
    public byte summarize(Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            Object obj = vector.elementAt(i);
            byte byte1 = 0;
            if (!obj.getClass().isArray())
                byte1 = handleCommand((String) obj);
            if (byte1 != 0) {
                if (vector.size() > i)
                    vector.removeElementAt(i);
                if (byte1 < 0)
                    return byte1;
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * Dispatches one text command by prefix. It returns 1 when the command is consumed and 0 when
     * it should stay in the vector. updateLine, selectChar and unknown commands return 0.
     */
    private byte handleCommand(String s) {
        byte byte0;
        if (s.startsWith("<logon")) {
            int i = s.indexOf(30);
            if (i == -1) {
                state = 0;
            } else {
                String s1 = s.substring(6, i);
                String s2 = s.substring(i + 1);
                if (s1.length() == 0 || s2.length() == 0) {
                    state = 0;
                } else {
                    MainCanvas5.sessionValues.put("usr", s1);
                    MainCanvas5.sessionValues.put("pwd", s2);
                    waitingLogon = true;
                    // Credentials go into sessionValues only, then a <getua>0 request is queued
                    // with a 60-tick message timer.
                    MainCanvas5.messageQueue.addElement("<getua>0");
                    MainCanvas5.messageTimer = 60;
                }
            }
            byte0 = 1;
        } else if (s.startsWith("<r>charset")) {
            parseMenu(s);
            MainCanvas5.messageTimer = -1;
            byte0 = 1;
        } else if (s.startsWith("<r>cnt")) {
            MainCanvas5.messageTimer = -1;
            byte0 = 1;
        } else if (s.startsWith("<r>finish_getua")) {
            if (MainCanvas5.serverUrl != null) {
                String s3 = (String) MainCanvas5.settings.get("borough",
                        MainCanvas5.frameCount);
                loadServerLine(s3, MainCanvas5.serverUrl);
            } else if (waitingLogon) {
                String s4 = (String) MainCanvas5.settings.get("borough",
                        MainCanvas5.frameCount);
                MainCanvas5.messageQueue.addElement(s4);
            } else {
                String s5 = (String) MainCanvas5.settings.get("borough",
                        MainCanvas5.frameCount);
                loadServerLine(s5, null);
                MainCanvas5.dispatchMessage("\u001bselectLine" + (lineIndex + 1));
            }
            byte0 = 1;
        } else if (s.startsWith("<r>create")) {
            resetSlots();
            MainCanvas5.messageTimer = -1;
            if (s.indexOf("") > 0)
                created = true;
            byte0 = 1;
        } else if (s.startsWith("<name")) {
            // Any text after the 5-character <name prefix is the new name. A <create>slot:name
            // message is sent and creation stays on screen. An empty name resets the slots
            // instead.
            if (s.length() > 5) {
                newName = s.substring(5);
                MainCanvas5.dispatchMessage("<create>" + (selectedIndex + 1) + ":"
                        + newName);
                state = 60;
                resetPositions();
                MainCanvas5.messageTimer = 60;
                MainCanvas5.instance.toast.startPhaseFlagged(1, false);
            } else {
                resetSlots();
            }
            byte0 = 1;
        } else if (s.startsWith("sendData1")) {
            MainCanvas5.login();
            byte0 = 1;
        } else if (s.startsWith("sendData2")) {
            MainCanvas5.login();
            byte0 = 1;
        } else if (s.startsWith("back")) {
            state = 0;
            byte0 = 1;
        } else if (s.startsWith("setted")) {
            waitingLogon = false;
            // These reads use key index 0, while the other settings reads in this class pass
            // frameCount.
            String s5 = (String) MainCanvas5.settings.get("usr", 0);
            String s8 = (String) MainCanvas5.settings.get("pwd", 0);
            // Without stored credentials, the world dialogs are torn down and replaced by one new
            // line, and that first dialog is cast to MenuView2 with its soft keys removed. The
            // world is then reloaded.
            if (s5 == null || s8 == null) {
                MainCanvas5.world.active = false;
                MainCanvas5.world.dialogs.removeAllElements();
                MainCanvas5.world.addLine("");
                MenuView2 menuview2;
                (menuview2 = (MenuView2) MainCanvas5.world.dialogs.firstElement()).softKeyLabels = null;
                GameWorld.reload(null);
                MainCanvas5.messageTimer = 1;
                MainCanvas5.countdown = 200;
            } else {
                // With credentials, the last server, name and line are restored from settings.
                // Integer.parseInt throws when the line setting is missing or not numeric. A menu
                // then offers re-entry through sendData2.
                MainCanvas5.serverUrl = (String) MainCanvas5.settings.get("cityID", MainCanvas5.frameCount);
                serverName = (String) MainCanvas5.settings.get("server", MainCanvas5.frameCount);
                lineIndex = Integer.parseInt((String) MainCanvas5.settings.get("line", MainCanvas5.frameCount));
                MainCanvas5.messageQueue.addElement("<menu(b)>选择服务器|[\u001BsendData2]上次登录的" + serverName + lineIndex + "");
            }
            byte0 = 1;
        } else if (s.startsWith("selectLine")) {
            // The number after the 10-character prefix is encoded as one character: 0 to 9 become
            // '0' to '9', and 10 and up become 'a' onward, so 12 gives 'c'. That character
            // overwrites index 3 of serverUrl, so serverUrl must be non-null and at least 4
            // characters long.
            lineIndex = Integer.parseInt(s.substring(10));
            byte byte1 = 0;
            char c;
            if (lineIndex >= 10)
                c = (char) ((97 + lineIndex) - 10);
            else
                c = (char) (48 + lineIndex);
            char ac[] = MainCanvas5.serverUrl.toCharArray();
            ac[byte1 + 3] = c;
            MainCanvas5.serverUrl = new String(ac);
            String s6 = (String) MainCanvas5.settings.get("usr", 0);
            String s9 = (String) MainCanvas5.settings.get("pwd", 0);
            // Without a pending logon or stored credentials, resetSlots runs for its slot setup
            // and then state is set to 100. Otherwise the client logs in directly.
            if (!(waitingLogon) && (s6 == null || s9 == null)) {
                resetSlots();
                state = 100;
            } else {
                MainCanvas5.login();
            }
            byte0 = 1;
        } else if (s.startsWith("updateLine")) {
            GameWorld.reload(null);
            MainCanvas5.messageTimer = 1;
            byte0 = 0;
        } else {
            if (s.startsWith("selectChar")) {
                MainCanvas5.dispatchMessage("<enter>" + s.substring(10));
                MainCanvas5.instance.toast.startPhaseFlagged(1, false);
            }
            byte0 = 0;
        }
        return byte0;
    }

    /**
     * Builds a prompt whose OK button carries <getua>0 and whose back button carries back. It
     * shows the stored credentials when loggedIn, then the current connection label.
     */
    private void showConnectionInfo() {
        StringBuffer stringbuffer = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
        if (loggedIn) {
            stringbuffer.append("您当前的用户名是：\u001B3");
            stringbuffer.append(MainCanvas5.settings.get("usr", MainCanvas5.frameCount));
            stringbuffer.append("\u001b0，密码是：\u001b3");
            stringbuffer.append(MainCanvas5.settings.get("pwd", MainCanvas5.frameCount));
            stringbuffer.append("\u001b0。");
        }
        stringbuffer.append("您当前的连接方式是：\u001B3");
        String as[] = {
                "代理连接1", "代理连接2", "直接连接1", "直接连接2"
        };
        // Only levels 0 to 3 have labels here. Any other level, including option 4 of the settings
        // menu, is written back as 2.
        if (MainCanvas5.settingLevel < 0 || MainCanvas5.settingLevel > 3)
            MainCanvas5.settingLevel = 2;
        stringbuffer.append(as[MainCanvas5.settingLevel]);
        stringbuffer.append("\u001B0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        MainCanvas5.messageQueue.addElement(stringbuffer.toString());
    }

    /**
     * Sets up creation with two new slots using sprite ids 19 and 18 and empty part arrays; slot 2
     * stays null. It selects slot 0 and enters state 60.
     */
    private void resetSlots() {
        slots = new Actor[3];
        int is[] = new int[0];
        int ai[] = new int[0];
        slots[0] = createSlot("", 19, is);
        slots[1] = createSlot("", 18, ai);
        selectedIndex = 0;
        state = 60;
        resetPositions();
    }

    /**
     * Drops the first 12 characters, then splits the rest on "|" into entries of the form
     * [tag]count,values:name. For example [7]2,19,4:Ann gives tag 7, parts {19,4}, sprite 19 and
     * label Ann. More than three entries overflow the slots array. Fewer entries leave null slots,
     * which drawing and confirming both handle.
     */
    private void parseMenu(String s) {
        pendingData = s;
        slots = new Actor[3];
        int j = 0;
        String as[] = Tokenizer4.split(
                s.substring(12), "|");
        for (int i = 0; i < as.length; i++) {
            int k = as[i].indexOf(']');
            String s2 = as[i].substring(1, k);
            as[i] = as[i].substring(k + 1);
            int l = as[i].indexOf(':');
            String s3 = as[i].substring(l + 1);
            int ai[] = parseIntArray(as[i].substring(0, l));
            slots[j] = createSlot(s3, ai[0], ai);
            slots[j].tag = s2;
            j++;
        }
        // slotCount is fixed at 3 whatever the entry count, so the carousel always wraps over
        // three positions.
        slotCount = 3;
        selectedIndex = 0;
        state = 80;
        baseIndex = 0;
        layoutSlots();
    }

    // first entry is the count, the rest are the values
    private static int[] parseIntArray(String s) {
        String as[] = Tokenizer4.split(
                s, ",");
        // Empty value fields stay 0, so 3,5,,7 gives {5,0,7}.
        int ai[] = new int[Integer.parseInt(as[0])];
        for (int i = 0; i < ai.length; i++)
            if (as[i + 1] != null && as[i + 1].length() != 0)
                ai[i] = Integer.parseInt(as[i + 1]);

        return ai;
    }

    private static Actor createSlot(String s, int i, int ai[]) {
        Actor spritefactory;
        (spritefactory = new Actor()).visible = true;
        spritefactory.setLabel(s, 1);
        spritefactory.spriteId = (short) i;
        if (ai != null)
            spritefactory.parts = ai;
        spritefactory.direction = 1;
        // An id outside 0 to 4096 keeps only its low 12 bits, so -1 becomes 4095. 4096 itself
        // passes unchanged.
        if (spritefactory.id < 0 || spritefactory.id > 4096)
            spritefactory.id &= 0xfff;
        return spritefactory;
    }

    /**
     * Each call draws one frame and also advances every animation counter. Anchors follow MIDP
     * Graphics constants: 17 is TOP|HCENTER, 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 0 is
     * treated as TOP|LEFT.
     */
    public void draw(Graphics g) {
        // While a dialog is open outside the carousel, only the backdrop and a full-screen tiled
        // overlay are drawn.
        if (MainCanvas5.world.dialogs.size() > 0 && state != 80) {
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            drawScrollingClouds(g);
            drawBobbingImage(g);
            MainCanvas5.instance.drawTiledImage(g, "", 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            return;
        }
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        if (state == 0) {
            drawScrollingClouds(g);
            drawWordBanner(g, 18, 0);
            drawBobbingImage(g);
            g.drawImage(freeImage, 0, MainCanvas5.screenHeight - 5, 36);
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            // Cursor y moves 21 pixels per row, so row 2 sits at 192 + 42 = 234.
            g.drawImage(cursorImage, 180, 192 + menuIndex * 21, 17);
            if (loggedIn)
                g.drawImage(quickEnterImage, 180, 200, 17);
            else
                g.drawImage(registImage, 180, 200, 17);
            g.drawImage(menuImage, 180, 221, 17);
            MainCanvas5.drawOutlinedText(g, "" + hostName, MainCanvas5.screenWidth - 3, 3, 24);
            return;
        }
        int i = 0;
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        drawScrollingClouds(g);
        drawBobbingImage(g);
        if (state == 60 || state == 110) {
            // Header y is h/2 - 3h/10, which is 64 on a 320-pixel screen. The panel is drawn 25
            // pixels above it and sized to the label width plus 10.
            i = MainCanvas5.screenHeight / 2 - (3 * MainCanvas5.screenHeight) / 10;
            int l = MainCanvas5.font.stringWidth("按上下键选择男女 ");
            MainCanvas5.instance.drawTouchPanel(g, (MainCanvas5.screenWidth - l - 10) / 2, i - 25, l + 10, 30);
            MainCanvas5.drawTextLine(g, MainCanvas5.screenWidth / 2, i - 22, "按上下键选择男女 ", 0xffffff, 17);
            // The chosen slot is drawn second, so it lies on top, and it alone gets the bubble
            // frame, name and one-shot animation.
            if (selectedIndex == 0) {
                drawSlot(g, 1, 20, 3, 1, topY + 3, topY - 3, 4, false);
                drawSlot(g, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, true);
            } else {
                drawSlot(g, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, false);
                drawSlot(g, 1, 20, 3, 1, topY + 3, topY - 3, 4, true);
            }
            // The second bottom-bar label appears only when a character list is stored for -7 to
            // return to.
            if (pendingData == null)
                MainCanvas5.instance.drawBottomBar(g, "", null, false);
            else
                MainCanvas5.instance.drawBottomBar(g, "", "", false);
        } else if (state == 80) {
            i = MainCanvas5.screenHeight / 2 - (3 * MainCanvas5.screenHeight) / 10;
            int i1 = MainCanvas5.font.stringWidth("" + serverName + lineIndex + "");
            int j1 = MainCanvas5.font.stringWidth("");
            int k1 = i1 <= j1 ? j1 : i1;
            // The panel fits the wider of the two caption lines and is tall enough for two text
            // rows.
            MainCanvas5.instance.drawTouchPanel(g, (MainCanvas5.screenWidth - k1 - 10) / 2, i - 25, k1 + 10, 10 + 2 * MainCanvas5.fontHeight);
            MainCanvas5.drawTextLine(g, MainCanvas5.screenWidth / 2, i - 20, "" + serverName + lineIndex + "", 0xffffff, 17);
            MainCanvas5.drawTextLine(g, MainCanvas5.screenWidth / 2, (i - 20) + MainCanvas5.fontHeight, "", 0xffffff, 17);
            // Over the 9 rotation frames, right moves the front and left slots 3 pixels per frame
            // and the right slot -6 over the top arc. Left mirrors this. layoutSlots then snaps
            // every slot to its exact spot.
            if (animTimer > 0) {
                if (movingRight) {
                    moveAndDrawSlot(g, wrapIndex(0 + baseIndex, 3), 3, 3, -20, true);
                    moveAndDrawSlot(g, wrapIndex(1 + baseIndex, 3), 3, 3, -20, true);
                    moveAndDrawSlot(g, wrapIndex(2 + baseIndex, 3), 3, -6, -20, false);
                } else {
                    moveAndDrawSlot(g, wrapIndex(2 + baseIndex, 3), 3, -3, -20, true);
                    moveAndDrawSlot(g, wrapIndex(0 + baseIndex, 3), 3, -3, -20, true);
                    moveAndDrawSlot(g, wrapIndex(1 + baseIndex, 3), 3, 6, -20, false);
                }
                animTimer--;
                if (animTimer == 0) {
                    layoutSlots();
                    baseIndex = selectedIndex;
                    SpriteSequence spritesequence;
                    if (slots[0] != null
                            && (spritesequence = Actor.getSprite(slots[0].spriteId)) != null) {
                        // Restarts the one-shot using cycle 20 of slot 0's sprite, the cycle the
                        // idle front slot plays.
                        frameTotal = spritesequence.cycles[20].length;
                        frameLeft = frameTotal;
                    }
                }
            } else {
                // At rest, the two back slots bob between h/2 - 32 and h/2 - 27 and the front slot
                // between h/2 + 12 and h/2 + 17. The front slot is drawn last as the highlighted
                // one.
                drawSlot(g, wrapIndex(1 + selectedIndex, 3), 20, 3, 1, MainCanvas5.screenHeight / 2 - 27, MainCanvas5.screenHeight / 2 - 32, 4, false);
                drawSlot(g, wrapIndex(2 + selectedIndex, 3), 20, 3, 1, MainCanvas5.screenHeight / 2 - 27, MainCanvas5.screenHeight / 2 - 32, 4, false);
                drawSlot(g, wrapIndex(0 + selectedIndex, 3), 20, 3, 1, MainCanvas5.screenHeight / 2 + 17, MainCanvas5.screenHeight / 2 + 12, 4, true);
            }
            MainCanvas5.instance.drawBottomBar(g, "", "", false);
        } else if (state == 100) {
            i = MainCanvas5.screenHeight / 2 - (3 * MainCanvas5.screenHeight) / 10;
            String s = "" + serverName + lineIndex + "";
            int j = MainCanvas5.font.stringWidth(s);
            MainCanvas5.instance.drawTouchPanel(g, (MainCanvas5.screenWidth - j - 10) / 2, i - 25, j + 10, 30);
            MainCanvas5.drawTextLine(g, MainCanvas5.screenWidth / 2, i - 22, s, 0xffffff, 17);
            if (selectedIndex == 0) {
                drawSlot(g, 1, 20, 3, 1, topY + 3, topY - 3, 4, false);
                drawSlot(g, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, true);
            } else {
                drawSlot(g, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, false);
                drawSlot(g, 1, 20, 3, 1, topY + 3, topY - 3, 4, true);
            }
            MainCanvas5.instance.drawBottomBar(g, "", "", false);
        }
    }

    /**
     * Draws one bobbing slot. i is the slot, j the one-shot cycle, k the idle cycle, l the bob
     * step, i1 and j1 the lower and upper y bounds, k1 the jitter period and flag the highlight.
     */
    private void drawSlot(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, boolean flag) {
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        // y reverses only after crossing a bound, so bounds of topY - 3 and topY + 3 give a swing
        // that overshoots each bound by one step.
        if (positions[2 * i + 1] < j1)
            directions[i - 0] = false;
        else if (positions[2 * i + 1] > i1)
            directions[i - 0] = true;
        if (directions[i - 0])
            positions[2 * i + 1] -= l;
        else
            positions[2 * i + 1] += l;
        int l1 = 0;
        // On every k1-th frame, nextInt() % 2 is -1, 0 or 1, because Java remainders keep the
        // dividend's sign. That shakes the slot sideways for one frame.
        if (MainCanvas5.frameCount % k1 == 0)
            l1 = random.nextInt() % 2;
        int i2 = i - 0;
        SpriteSequence spritesequence = null;
        if (slots[i2] != null && slots[i2].spriteId != -1)
            spritesequence = Actor.getSprite(slots[i2].spriteId);
        // The bubble frame is 76 pixels tall by default or fits the sprite height plus a text row.
        // The extra height shifts the frame upward, so taller sprites grow the box upward.
        int j2 = 76;
        if (flag) {
            int k2 = 10 + bubbleImage.getWidth();
            if (spritesequence != null)
                j2 = spritesequence.height + 10 + MainCanvas5.fontHeight;
            Tokenizer4.drawImageFrame(g, MainCanvas5.cornerImage, positions[2 * i] - bubbleImage.getWidth() / 2, (positions[2 * i + 1] - (26 + MainCanvas5.fontHeight)) - (j2 - 76), k2, j2);
        }
        // The highlighted slot plays cycle j from frame 0 while frameLeft is positive. Otherwise
        // cycle k runs off the global frame count.
        if (frameLeft > 0 && flag)
            drawSlotContent(g, spritesequence, j, positions[2 * i] + l1, positions[2 * i + 1], i, frameTotal - frameLeft);
        else
            drawSlotContent(g, spritesequence, k, positions[2 * i] + l1, positions[2 * i + 1], i, MainCanvas5.frameCount);
        if (flag) {
            if (slots[i2] != null) {
                // frameLeft is shared, so it counts down once per frame while only one highlighted
                // slot is drawn.
                frameLeft--;
                // restart the animation after a pause of 20 frames
                if (frameLeft == -20 && spritesequence != null) {
                    frameTotal = spritesequence.cycles[j].length;
                    frameLeft = frameTotal;
                }
                MainCanvas5.drawOutlinedText(g, slots[i2].nameLines[0], positions[2 * i] + l1 + 5, (positions[2 * i + 1] - 45) - (j2 - 76), 17);
            } else {
                MainCanvas5.drawOutlinedText(g, "", positions[2 * i] + l1 + 5, positions[2 * i + 1] - 30, 17);
            }
        }
    }

    /**
     * Moves slot i by k pixels in x and then sets y from an arc. flag picks the lower arc through
     * the front spot, and the other arc goes over the top. The slot is drawn with cycle j.
     */
    private void moveAndDrawSlot(Graphics g, int i, int j, int k, int l, boolean flag) {
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        positions[2 * i] += k;
        // With l = -20, the lower arc gives y = h/2 + 15 - d*d/20 and the upper gives h/2 - 75 +
        // d*d/20, where d is the distance from centre. At d = ±30 both give h/2 - 30, the back
        // spots set by layoutSlots.
        int i1 = positions[2 * i] - MainCanvas5.screenWidth / 2;
        // slots follow a parabola around the screen centre
        if (flag)
            positions[2 * i + 1] = (i1 * i1) / l + MainCanvas5.screenHeight / 2 + 15;
        else
            positions[2 * i + 1] = (-(i1 * i1)) / l + MainCanvas5.screenHeight / 2 - 75;
        int j1 = i - 0;
        SpriteSequence spritesequence = null;
        if (slots[j1] != null && slots[j1].spriteId != -1)
            spritesequence = Actor.getSprite(slots[j1].spriteId);
        drawSlotContent(g, spritesequence, j, positions[2 * i], positions[2 * i + 1], i, MainCanvas5.frameCount);
    }

    /**
     * Draws the bubble centred at (j,k), then the sprite 5 pixels right and 10 down using the
     * slot's parts, cycle i and frame i1.
     */
    private void drawSlotContent(Graphics g, SpriteSequence spritesequence, int i, int j, int k, int l, int i1) {
        g.drawImage(bubbleImage, j, k, 17);
        if (spritesequence != null)
            spritesequence.draw(g, slots[l - 0].parts, j + 5, k + 10, i, i1);
    }

    /**
     * Subtracts j once when i is at least j, so with j = 3 the inputs 0 to 4 map to 0, 1, 2, 0 and
     * 1.
     */
    private static int wrapIndex(int i, int j) {
        if (i > 0 + j - 1)
            i -= j;
        return i;
    }

    /**
     * Puts the chosen slot at the front centre and the next two slots 30 pixels to its left and
     * right, 45 pixels higher. On 240x320 that is (120,175), (90,130) and (150,130).
     */
    private void layoutSlots() {
        positions[2 * wrapIndex(1 + selectedIndex, 3)] = MainCanvas5.screenWidth / 2 - 30;
        positions[2 * wrapIndex(1 + selectedIndex, 3) + 1] = MainCanvas5.screenHeight / 2 - 30;
        positions[2 * wrapIndex(0 + selectedIndex, 3)] = MainCanvas5.screenWidth / 2;
        positions[2 * wrapIndex(0 + selectedIndex, 3) + 1] = MainCanvas5.screenHeight / 2 + 15;
        positions[2 * wrapIndex(2 + selectedIndex, 3)] = MainCanvas5.screenWidth / 2 + 30;
        positions[2 * wrapIndex(2 + selectedIndex, 3) + 1] = MainCanvas5.screenHeight / 2 - 30;
    }

    /**
     * Stacks the two creation slots on the centre line, slot 1 at topY and slot 0 at bottomY. Slot
     * 2's position is left as it was.
     */
    private void resetPositions() {
        positions[2] = MainCanvas5.screenWidth / 2;
        positions[3] = topY;
        positions[0] = MainCanvas5.screenWidth / 2;
        positions[1] = bottomY;
    }

    /**
     * Takes a list string and a server URL. With no URL a random line is picked. Otherwise the
     * list containing the URL's first 3 characters is found, its (line:...) text is stored, and
     * the matching entry's item is chosen.
     */
    private void loadServerLine(String s, String s1) {
        if (s1 == null) {
            pickRandomLine(s);
            return;
        }
        s = findLineData(s, s1);
        int i = s.indexOf("(line:");
        MenuView2.numberSequence = s.substring(i + 6, s.indexOf(")", i));
        String as[] = Tokenizer4.split(s, "|[");
        String s2 = s1.substring(0, 3);
        // Defaults to piece 1 when no entry matches the URL prefix.
        int j = 1;
        for (int k = 0; k < as.length; k++) {
            if (!as[k].substring(1).startsWith(s2))
                continue;
            j = k;
            break;
        }

        // A first piece not beginning with "|[" is treated as the header before the entries, so
        // the match index is shifted down to count entries from 0. For example, a match at piece 2
        // with line text 8,4,6 picks item 1, which is 4.
        if (!as[0].startsWith("|["))
            j--;
        MenuView2.lineOrder = Tokenizer4.split(MenuView2.numberSequence, ",")[j];
        MenuView2.showLineSelector(null);
    }

    /**
     * Returns s when the URL prefix appears in it after position 0. Otherwise it follows each
     * bracketed reference in s to another settings string, recursively, and returns the first
     * result that contains the prefix. With no match it returns s.
     */
    private String findLineData(String s, String s1) {
        int i;
        if ((i = s.indexOf(s1.substring(0, 3))) > 0)
            return s;
        String as[] = splitBracketed(s);
        for (int j = 0; j < as.length; j++) {
            String s2;
            if ((s2 = findLineData((String) MainCanvas5.settings.get(as[j], 0),
                    s1)).indexOf(s1.substring(0, 3)) > 0)
                return s2;
        }

        return s;
    }

    private static String[] splitBracketed(String s) {
        int i;
        int j;
        int from = 0;
        Vector vector;
        vector = new Vector();
        while ((i = s.indexOf("\u001c", from)) >= 0 && (j = s.indexOf("]", i)) >= 0) {
            vector.addElement(s.substring(i + 1, j));
            from = j + 1;
        }
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * A picked segment beginning with "[" names another settings key, whose string is searched the
     * same way instead. Otherwise the segment's bracketed part becomes serverUrl and the rest
     * becomes serverName.
     */
    private void pickRandomLine(String s) {
        String s1;
        s1 = substringBetween(s, "(level:");
        int i = pickWeightedIndex(s1);
        s1 = pickSegment(s, i);
        if (s1.startsWith("[")) {
            String s3 = s1.substring(1, s1.indexOf(']'));
            pickRandomLine((String) MainCanvas5.settings.get(s3, 0));
            return;
        }
        int i1 = s1.indexOf(']');
        serverName = s1.substring(i1 + 1);
        MainCanvas5.serverUrl = s1.substring(1, i1);
        String s4;
        s4 = substringBetween(s, "(line:");
        String as[] = Tokenizer4.split(s4, ",");
        // The length of the i-th (line:...) item sets the range, so an item of four characters
        // gives lineIndex 0 to 3.
        int j = as[i].length();
        lineIndex = Math.abs(random.nextInt() % j);
    }

    /**
     * Returns the text between the marker and the next ')'. It gives null when the marker is
     * missing or nothing lies between, so x(level:213)y with (level: gives 213.
     */
    private static String substringBetween(String s, String s1) {
        int i = s.indexOf(s1);
        int j = s.indexOf(")", i);
        if (i >= 0 && j > i + s1.length())
            return s.substring(i + s1.length(), j);
        else
            return null;
    }

    /**
     * Splits the text after the first '>' on "|[". If the first piece holds a ']' after position
     * 0, it counts as entry 0. Otherwise it is a header and entry i is piece i + 1.
     */
    private static String pickSegment(String s, int i) {
        String as[];
        if ((as = Tokenizer4.split(
                s.substring(s.indexOf(">") + 1), "|[")
        )[0].indexOf(']') > 0)
            return as[i];
        else
            return as[i + 1];
    }

    // each digit of s is the weight of the entry at that position
    private int pickWeightedIndex(String s) {
        // Draws r from 0 up to the weight sum and returns the first position whose running sum
        // exceeds r; for 213 that gives r 0-1 → 0, r 2 → 1 and r 3-5 → 2. All-zero weights pick
        // uniformly, and null returns 0.
        if (s != null) {
            int i = 0;
            for (int j = 0; j < s.length(); j++)
                i += s.charAt(j) - 48;

            if (i == 0) {
                int k = s.length();
                return Math.abs(random.nextInt() % k);
            }
            int l = Math.abs(random.nextInt() % i);
            int i1 = 0;
            for (int j1 = 0; j1 < s.length(); j1++) {
                i1 += s.charAt(j1) - 48;
                if (i1 > l)
                    return j1;
            }

        }
        return 0;
    }

    private void drawBobbingImage(Graphics g) {
        // bobPhase runs 1 to 25 and then resets to 0, so the island's top edge rises from 95 to
        // 106, jumps to 107, falls back to 94 and repeats.
        if (bobPhase > 24)
            bobPhase = 0;
        else
            bobPhase++;
        if (bobPhase < 12)
            g.drawImage(islandImage, 10, 95 + bobPhase, 0);
        else
            g.drawImage(islandImage, 10, 119 - bobPhase, 0);
    }

    private void drawScrollingClouds(Graphics g) {
        g.drawImage(backImage, 0, 0, 0);
        // Anchored bottom-right and then bottom-left at the same x, the two copies meet at cloudX
        // and cover both sides of it.
        g.drawImage(cloudImage, cloudX, MainCanvas5.screenHeight - 5, 40);
        g.drawImage(cloudImage, cloudX, MainCanvas5.screenHeight - 5, 36);
        cloudX -= 5;
        // Wraps back to the right edge once the strip has moved one image width left of its
        // starting edge. For example, with a 300-pixel cloud on a 240 screen it wraps when cloudX
        // drops below -60.
        if (cloudX < MainCanvas5.screenWidth - cloudImage.getWidth())
            cloudX = MainCanvas5.screenWidth;
    }

    private void drawWordBanner(Graphics g, int i, int j) {
        g.drawImage(wordImage, i + 8, j + 53, 0);
        // With i = 18, the light shows for offsets 0 to 150, which is 11 frames. After offset 255
        // the step to 270 passes 280 and resets, so a full sweep takes 18 frames. The logo is
        // drawn over the light.
        if (i + lightOffset < 170)
            g.drawImage(lightImage, i + lightOffset, j + 50, 0);
        g.drawImage(logoImage, i, j, 0);
        lightOffset += 15;
        if (i + lightOffset > 280)
            lightOffset = 0;
    }

    /**
     * Repeats the static initializer's work.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        choice = 1;
    }

    /**
     * Returns every static field to a default; choice becomes 0 here, while the static initializer
     * sets it to 1.
     */
    public static void staticSuperCleaningRoutine() {
        state = 0;
        menuIndex = 0;
        choice = 0;
        waitingLogon = false;
        lineIndex = 0;
        serverName = null;
    }

}
