/*
 * Runs the login front end as a small state machine on the static mode field: 0 is the main menu,
 * 60 picks gender for a new character, 80 is the character carousel, and 100 picks gender before a
 * first login. Keys enter through getValue, touches through remap (which turns taps into the same
 * soft-key codes), and server text through encode, which hands each string to handleServerLine and
 * drops consumed ones. Requests leave through MainCanvas3.messageQueue or sendCommand. draw
 * renders the current mode and advances animation counters as it draws, and positions holds one
 * x,y pair per slot shared by the layout and drawing helpers.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 登录界面：主菜单、服务器线路选择、角色选择与创建。
public final class LoginScreen6 implements Renderer3 {
    /**
     * Row last tapped on the main menu; remap activates a row only when the same row is tapped
     * twice in a row.
     */
    public int lastSelected;
    public static int mode;               // 子状态，决定画什么、按键怎么映射
    public int[] positions = new int[6];  // 角色槽位绘制坐标，3 槽 × (x,y)
    /**
     * Per-slot bob direction used by drawSlot; true makes the slot's y shrink each frame, so it
     * moves up the screen.
     */
    public boolean[] movingRight;
    public boolean hasAccount = false;    // 本地存有用户名密码（走"快速进入"）
    public static int menuSelection;      // 主菜单当前选中项
    /**
     * Up to three characters, indexed like the x,y pairs in positions.
     */
    public BattleActor[] slots;
    /**
     * Wrap bound for left/right in mode 80; loadCharacters always sets it to 3, so unfilled slots
     * stay null and are offered as empty.
     */
    public int slotCount;
    public String charName;               // 正在输入的新角色名
    public String pendingData;            // 服务器推来的角色列表原文
    /**
     * Set by a "<r>create" line; when true, fire in mode 60 sends the gender number instead of
     * opening the name input box.
     */
    public boolean created;
    public String hostName;               // 显示在主菜单角落
    /**
     * Slot index the jump animation rotates from; it stays at the old selection until the
     * animation finishes.
     */
    public int baseIndex;
    /**
     * In modes 60 and 100 it is toggled between 0 and 1; in mode 80 it runs 0..slotCount-1.
     */
    public int selectedIndex;
    public int animFrames;                // 选角色切换动画剩余帧
    /**
     * Ticks left of the highlighted slot's special sequence; drawSlot counts it down past zero to
     * -20 and then restarts it, which leaves about 20 draws on the rest frame between plays.
     */
    public int animCountdown;
    /**
     * Length of that sequence; animLength - animCountdown is the tick passed to the sprite.
     */
    public int animLength;
    public boolean facingRight;
    /**
     * Island bob counter, cycling 0..25 in drawIsland.
     */
    public int bobPhase;
    /**
     * Horizontal offset of the light sweep in drawBanner, advanced 15 per draw.
     */
    public int scrollX;
    public int cloudX;
    /**
     * Field initializers run before the constructor body, so these two use screenHeight as it was
     * before the constructor forces 240x320.
     */
    public int upperY = MainCanvas3.screenHeight / 2;
    public int lowerY = MainCanvas3.screenHeight * 3 / 4;
    public Image islandImage;
    public Image cloudImage;
    public Image freeImage;
    public Image selectorImage;
    public Image backImage;
    public Image wordImage;
    public Image lightImage;
    public Image logoImage;
    public Image coverImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image puffImage;
    public static String serverName;
    public static int gender;             // 注册时选择的性别，1 或 2
    public static int lineIndex;          // 选中的服务器线路
    /**
     * Set once a logon reply has stored credentials; makes "<r>finish_getua" queue the borough
     * page and makes "selectLine" log in rather than show the gender screen. Cleared by "setted".
     */
    public static boolean awaitingUa;
    public Random random = new Random();

    /**
     * Loads all artwork, fixes the canvas size at 240x320, and decides from the saved "usr" value
     * whether the quick-enter path is shown; without an account the two gender slots are
     * positioned at once.
     */
    public LoginScreen6() {
        lastSelected = 0;
        if (hostName == null) {
            String s;
            // hostName is the build version text up to its first '.', e.g. "3.1.7" gives "3".
            int dot = (s = MainCanvas3.buildVersionString(null)).indexOf(".");
            hostName = s.substring(0, dot);
        }
        islandImage = MainCanvas3.loadImage("cgIsland");
        cloudImage = MainCanvas3.loadImage("cgCloud");
        freeImage = MainCanvas3.loadImage("cgFree");
        coverImage = MainCanvas3.loadImage("coverMenu");
        registImage = MainCanvas3.loadImage("regist");
        quickEnterImage = MainCanvas3.loadImage("quickEnter");
        selectorImage = MainCanvas3.loadImage("");
        backImage = MainCanvas3.loadImage("cgBack");
        lightImage = MainCanvas3.loadImage("cgLight");
        wordImage = MainCanvas3.loadImage("cgWord");
        logoImage = MainCanvas3.loadImage("cgLogo");
        positions = new int[6];
        movingRight = new boolean[3];
        MainCanvas3.screenWidth = 240;
        MainCanvas3.screenHeight = 320;
        // Starts slot 1 moving the other way so the two gender figures do not bob in step.
        movingRight[1] = true;
        puffImage = MainCanvas3.loadImage("cloud");
        String s;
        if ((s = (String) MainCanvas3.settings.get("usr", MainCanvas3.frameCounter)) != null && s.charAt(0) != '\u001f') {
            hasAccount = true;
        }
        if (!hasAccount) {
            resetLayout();
        }
        slots = new BattleActor[3];
        mode = 0;
        menuSelection = 0;
    }

    /**
     * Maps one key code to an action for the current mode and always returns -1000. Soft keys
     * arrive as -6 (left) and -7 (right); other keys go through mapKeyCode, where 1/2 act as up,
     * 5/6 as down, 8 as fire, and in mode 80 2 and 5 are left and right.
     */
    public final int getValue(int key) {
        if (key == -1000) {
            return -1000;
        }
        int mapped;
        if (key == -1000) {
            mapped = -1000;
        } else {
            mapped = MainCanvas3.mapKeyCode(key);
        }
        // The five main-menu rows wrap, e.g. up on row 0 moves to row 4 and down on row 4 moves to
        // row 0.
        if (mode == 0) {
            if (mapped == 2 || mapped == 1) {          // 上
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = 4;
                }
            } else if (mapped == 5 || mapped == 6) {   // 下
                menuSelection++;
                if (menuSelection > 4) {
                    menuSelection = 0;
                }
            } else if (mapped == 8 || key == -6) {      // fire / 左软键
                String str;
                String str2;
                if (menuSelection == 0) {
                    // 菜单 0：显示当前账号和连接方式
                    MainCanvas3.connectionInfo = null;
                    // Clearing connectionInfo means a later "<r>finish_getua" picks a random
                    // server line instead of opening the line menu, unless awaitingUa is set.
                    showAccountInfo();
                } else if (menuSelection == 1) {
                    // 菜单 1：拼接本地保存的账号信息后推入消息队列
                    MainCanvas3.connectionInfo = null;
                    String queryString = "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                    str = (String) MainCanvas3.settings.get("usr", MainCanvas3.frameCounter);
                    str2 = (String) MainCanvas3.settings.get("pwd", MainCanvas3.frameCounter);
                    if (str == null || str.charAt(0) == '\u001f') {
                        queryString = new StringBuffer().append(queryString).append("\u001e\u5bc6\u7801").toString();
                    } else {
                        queryString = new StringBuffer().append(queryString).append("\u001d").append(str).append("\u001e\u5bc6\u7801\u001d").append(str2).toString();
                    }
                    String str3 = new StringBuffer().append(queryString).append("").toString();
                    MainCanvas3.messageQueue.addElement(str3);
                } else if (menuSelection == 2) {
                    // 菜单 2：读取资源文件并显示其文本内容
                    byte[] normalizedContext = MainCanvas3.readResource("/t/help.dat");
                    // The help resource is unmasked in place with a key taken from its byte
                    // length, e.g. 300 bytes gives key 44, before it is decoded as UTF-8.
                    MainCanvas3.unmaskBytes(normalizedContext, (byte) (normalizedContext.length & 255));
                    try {
                        str = new String(normalizedContext, "UTF-8");
                        MainCanvas3.gameState.showMessage(new StringBuffer().append("").append(str).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (menuSelection == 3) {
                    // Network settings menu; "sel" marks the current settingLevel and the five
                    // labels are tagged [0] through [4].
                    str = new StringBuffer().append("<menu(b)(sel:").append(MainCanvas3.settingLevel).append(")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528").toString();
                    String[] labels = new String[]{"\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52", "\u81ea\u52a8\u9009\u62e9"};
                    int i3 = 0;
                    while (i3 < labels.length) {
                        str = new StringBuffer().append(str).append("|[").append(i3).append("]").append(labels[i3]).toString();
                        i3++;
                    }
                    MainCanvas3.gameState.showMessage(str);
                } else if (menuSelection == 4) {
                    new NoticeScreen();
                }
            }
        } else if (mode == 60) {
            // 新建角色：选择性别
            if (mapped == 2 || mapped == 5 || mapped == 1 || mapped == 6) {
                // Any direction key flips between the two gender figures, 0 and 1.
                selectedIndex ^= 1;
            } else if (key == -6 || mapped == 8) {
                String.valueOf(slots[selectedIndex].spriteId);
                // After a create reply the choice is sent as 1 or 2 and the screen drops back to
                // the main menu; otherwise the name box opens, and its result comes back as a
                // "<name" line for handleServerLine.
                if (created) {
                    MainCanvas3.sendCommand(new StringBuffer().append("").append(selectedIndex + 1).toString());
                    mode = 0;
                    MainCanvas3.messageTimer = 60;
                } else {
                    MainCanvas3.sendCommand("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
                }
            } else if (key == -7 && pendingData != null) {  // 右软键：回到角色列表
                // Only reached when a character list was received earlier, so the carousel can be
                // rebuilt from the stored text.
                loadCharacters(pendingData);
            }
        } else if (mode == 80) {
            // The animFrames check ignores left/right while the 9-frame jump runs; the index
            // wraps, e.g. left from 0 gives slotCount-1 = 2.
            if (mapped == 2) {                          // 左：切到另一个角色
                if (animFrames == 0) {
                    selectedIndex--;
                    animFrames = 9;
                    facingRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = slotCount - 1;
                    }
                }
            } else if (mapped == 5) {                   // 右
                if (animFrames == 0) {
                    selectedIndex++;
                    animFrames = 9;
                    facingRight = true;
                    if (selectedIndex >= slotCount) {
                        selectedIndex = 0;
                    }
                }
            } else if (key == -6 || mapped == 8) {      // fire / 左软键
                // A slot is empty when it is null or its first name is ""; resetSlots then moves
                // to mode 60 with two template figures.
                if (slots[selectedIndex] == null || "".equals(slots[selectedIndex].names[0])) {
                    // 空槽 —— 创建新角色
                    resetSlots();
                } else {
                    // 已有角色 —— 进入游戏
                    mode = 80;
                    layoutSlots();
                    // Queues a one-item menu; choosing it returns "selectChar<n>", which
                    // handleServerLine turns into "<enter>n".
                    MainCanvas3.messageQueue.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(selectedIndex + 1).append("]\u8fdb\u5165\u89d2\u8272").append(selectedIndex + 1).append("").toString());
                }
            } else if (key == -7) {                     // 右软键
                // Right soft key leaves the carousel for the main menu and forgets the stored
                // character list.
                MainCanvas3.pendingText = "";
                MainCanvas3.updateCounter = 0;
                mode = 0;
                pendingData = null;
            }
        } else if (mode == 100) {
            // 选择性别后登录
            if (mapped == 2 || mapped == 5 || mapped == 1 || mapped == 6) {
                selectedIndex ^= 1;
            } else if (key == -6 || mapped == 8) {
                // gender is stored in the static field before sendLogin, and the fade runs right
                // after the login request.
                if (selectedIndex == 0) {
                    gender = 1;
                    MainCanvas3.sendLogin();
                    MainCanvas3.instance.menu.startFade(1, false);
                } else if (selectedIndex == 1) {
                    gender = 2;
                    MainCanvas3.sendLogin();
                    MainCanvas3.instance.menu.startFade(1, false);
                }
            } else if (key == -7) {                     // 右软键
                // handleServerLine treats a "back" line by resetting mode to 0.
                MainCanvas3.sendCommand("\u001bback");
            }
        }
        return -1000;
    }

    /**
     * Turns touch input into the same soft-key calls as getValue and always returns null. A null
     * argument means no new tap, so only a long press is checked; otherwise the tap position
     * decides the action.
     */
    public final int[] remap(int[] self) {
        if (self == null) {
            if (MainCanvas3.activePointer == null) {
                return self;
            }
            // 按下并保持 (仅主屏)
            if (mode == 0 && MainCanvas3.isInRect(MainCanvas3.activePointer, 3, 180, 82, 315) && MainCanvas3.holdTicks > 7 && MainCanvas3.gameState.menus.size() == 0) {
                // A press held more than 7 ticks inside that area on the main menu, with no menu
                // open, acts as the left soft key; the pointer and hold counter are then cleared
                // so it fires only once.
                getValue(-6);
                MainCanvas3.activePointer = null;
                MainCanvas3.holdTicks = 0;
            }
            return null;
        }

        if (mode == 0) {
            if (MainCanvas3.isInRect(self, 140, 200, 80, 305)) {
                // Row is (y - 200) / 21, clamped to 4, e.g. y = 245 gives row 2; the 21-pixel
                // spacing matches the selector drawn at 192 + row * 21.
                menuSelection = (self[1] - 200) / 21;
                if (menuSelection > 4) {
                    menuSelection = 4;
                }
                if (lastSelected != menuSelection) {
                    lastSelected = menuSelection;
                } else {
                    getValue(-6);
                }
            }
            return null;
        }
        // Outside the main menu only the two soft-button areas respond, as -6 and -7.
        if (MainCanvas3.isInLeftButton(self)) {
            getValue(-6);
        } else if (MainCanvas3.isInRightButton(self)) {
            getValue(-7);
        }
        return null;
    }

    /**
     * Scans the incoming queue, giving each non-array element to handleServerLine as a String. A
     * consumed element is removed and the index is not advanced, because the next element shifts
     * into its place. handleServerLine returns only 0 or 1, so the negative early return is never
     * taken and the method returns 0.
     */
    public final byte encode(Vector vector) {
        int i = 0;
        Object obj = null;
        while (i < vector.size()) {
            byte handled = 0;

            Object element = vector.elementAt(i);
            if (!element.getClass().isArray()) {
                handled = this.handleServerLine((String)element);
            }
            if (handled != 0) {

                // Guards the removal in case the handler changed the vector's size.
                if (vector.size() <= i) {

                } else {
                    vector.removeElementAt(i);
                }

                if (handled < 0) {
                    return handled;
                }

                continue;
            }

            ++i;
        }

        return 0;
    }

    // 逐行识别服务器推来的文本：登录/注册结果、用户名密码、服务器列表、
    // 线路设置、角色数据。返回 1 表示本行已处理并从队列移除，0 表示保留。
    private byte handleServerLine(String line) {
        if (line.startsWith("<logon")) {
            int separatorIndex = line.indexOf('\u001e');
            if (separatorIndex == -1) {
                mode = 0;
            } else {
                String nameSlice = line.substring(6, separatorIndex);
                String passSlice = line.substring(separatorIndex + 1);
                if (nameSlice.length() == 0 || passSlice.length() == 0) {
                    mode = 0;
                } else {
                    MainCanvas3.sessionStore.put("usr", nameSlice);
                    MainCanvas3.sessionStore.put("pwd", passSlice);
                    awaitingUa = true;
                    MainCanvas3.messageQueue.addElement("<getua>0");
                    MainCanvas3.messageTimer = 60;
                }
            }
        }
        else if (line.startsWith("<r>charset")) {
            // Builds the carousel from the list; messageTimer -1 ends the wait started when the
            // request was sent.
            loadCharacters(line);
            MainCanvas3.messageTimer = -1;
        }
        else if (line.startsWith("<r>cnt")) {
            MainCanvas3.messageTimer = -1;
        }
        else if (line.startsWith("<r>finish_getua")) {
            // With a known connectionInfo the line menu for that server opens; while awaitingUa
            // the saved borough page is queued as a menu; otherwise a random line is chosen and
            // selected straight away.
            if (MainCanvas3.connectionInfo != null) {
                String s = (String) MainCanvas3.settings.get("borough", MainCanvas3.frameCounter);
                showServerLine(s, MainCanvas3.connectionInfo);
            } else if (awaitingUa) {
                String s = (String) MainCanvas3.settings.get("borough", MainCanvas3.frameCounter);
                MainCanvas3.messageQueue.addElement(s);
            } else {
                String s = (String) MainCanvas3.settings.get("borough", MainCanvas3.frameCounter);
                showServerLine(s, null);
                MainCanvas3.sendCommand(new StringBuffer().append("\u001bselectLine").append(lineIndex + 1).toString());
            }
        }
        else if (line.startsWith("<r>create")) {
            // The server has accepted a new character request, so the gender pair is shown again.
            resetSlots();
            MainCanvas3.messageTimer = -1;
            if (line.indexOf("") > 0) {
                created = true;
            }
        }
        else if (line.startsWith("<name")) {
            // 名字非空时发送创建命令并进入性别选择界面
            if (line.length() > 5) {
                // "<name" is five characters, so length > 5 means a name was typed, e.g.
                // "<nameHero" sends "<create>1:Hero" when slot 0 is selected; an empty name
                // reopens the template screen.
                charName = line.substring(5);
                MainCanvas3.sendCommand(new StringBuffer().append("<create>").append(selectedIndex + 1).append(":").append(charName).toString());
                mode = 60;
                resetLayout();
                MainCanvas3.messageTimer = 60;
                MainCanvas3.instance.menu.startFade(1, false);
            } else {
                resetSlots();
            }
        }
        else if (line.startsWith("sendData1")) {
            // Both server choices log in the same way.
            MainCanvas3.sendLogin();
        }
        else if (line.startsWith("sendData2")) {
            MainCanvas3.sendLogin();
        }
        else if (line.startsWith("back")) {
            mode = 0;
        }
        else if (line.startsWith("setted")) {
            // "setted" arrives after network setup; the credentials are read with key 0 here,
            // while other reads use frameCounter.
            awaitingUa = false;
            String name = (String) MainCanvas3.settings.get("usr", 0);
            String pass = (String) MainCanvas3.settings.get("pwd", 0);
            // No stored credentials: the menu stack is cleared down to one empty message without
            // soft keys, the connection is restarted, and the countdown is set to 200.
            if (name == null || pass == null) {
                MainCanvas3.gameState.active = false;
                MainCanvas3.gameState.menus.removeAllElements();
                MainCanvas3.gameState.showMessage("");
                ((MenuView) MainCanvas3.gameState.menus.firstElement()).softKeys = null;
                ConnectionManager.connect(null);
                MainCanvas3.messageTimer = 1;
                MainCanvas3.countdown = 200;
            } else {
                MainCanvas3.connectionInfo = (String) MainCanvas3.settings.get("cityID", MainCanvas3.frameCounter);
                serverName = (String) MainCanvas3.settings.get("server", MainCanvas3.frameCounter);
                // Restores the last server's cityID, name and line and offers it as a "last login"
                // menu whose item sends sendData2.
                lineIndex = Integer.parseInt((String) MainCanvas3.settings.get("line", MainCanvas3.frameCounter));
                // 本地已存账号时显示上次登录的服务器
                MainCanvas3.messageQueue.addElement(new StringBuffer().append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684").append(serverName).append(lineIndex).append("").toString());
            }
        }
        else if (line.startsWith("selectLine")) {
            lineIndex = Integer.parseInt(line.substring(10));
            int i = 0;
            char code;
            if (lineIndex >= 10) {
                code = (char)('a' + lineIndex - 10);
            } else {
                code = (char)('0' + lineIndex);
            }
            // The line code replaces the fourth character of connectionInfo, so the code must be
            // at least four characters long.
            char[] charArr;
            (charArr = MainCanvas3.connectionInfo.toCharArray())[3] = code;
            MainCanvas3.connectionInfo = new String(charArr);
            String name = (String) MainCanvas3.settings.get("usr", 0);
            String pass = (String) MainCanvas3.settings.get("pwd", 0);
            // A new player who has no stored credentials and no pending logon picks a gender first
            // in mode 100; anyone else logs in at once.
            if (!awaitingUa && (name == null || pass == null)) {
                resetSlots();
                mode = 100;
            } else {
                MainCanvas3.sendLogin();
            }
        }
        else if (line.startsWith("updateLine")) {
            // Returning 0 leaves this line in the queue.
            ConnectionManager.connect(null);
            MainCanvas3.messageTimer = 1;
            return 0;
        }
        else if (line.startsWith("selectChar")) {
            // e.g. "selectChar2" sends "<enter>2"; returning 0 leaves the line in the queue.
            MainCanvas3.sendCommand(new StringBuffer().append("<enter>").append(line.substring(10)).toString());
            MainCanvas3.instance.menu.startFade(1, false);
            return 0;
        } else {
            return 0;
        }
        // Every recognised line except "updateLine" and "selectChar" is consumed.
        return 1;
    }

    /**
     * Queues a dialog with the saved name and password (when an account exists) and the current
     * connection type; its OK item re-sends "<getua>0".
     */
    private void showAccountInfo() {
        StringBuffer sb = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
        if (hasAccount) {
            sb.append("您当前的用户名是：\u001b3");
            sb.append(MainCanvas3.settings.get("usr", MainCanvas3.frameCounter));
            sb.append("\u001b0\uff0c\u5bc6\u7801\u662f\uff1a\u001b3");
            sb.append(MainCanvas3.settings.get("pwd", MainCanvas3.frameCounter));
            sb.append("\u001b0\u3002");
        }
        sb.append("您当前的连接方式是：\u001b3");
        String[] modes = {"\u4ee3\u7406\u8fde\u63a51", "\u4ee3\u7406\u8fde\u63a52", "\u76f4\u63a5\u8fde\u63a51", "\u76f4\u63a5\u8fde\u63a52"};
        // Values outside 0..3, including the fifth settings option (4), are rewritten to 2 in the
        // shared settingLevel before indexing the four labels.
        if (MainCanvas3.settingLevel < 0 || MainCanvas3.settingLevel > 3) {
            MainCanvas3.settingLevel = 2;
        }
        sb.append(modes[MainCanvas3.settingLevel]);
        sb.append("\u001b0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        MainCanvas3.messageQueue.addElement(sb.toString());
    }

    /**
     * Replaces all slots with two blank figures using sprites 19 and 18 and empty frame arrays,
     * then enters mode 60 with the gender layout.
     */
    private void resetSlots() {
        slots = new BattleActor[3];
        int[] left = new int[0];
        int[] right = new int[0];
        slots[0] = createSlot("", 19, left);
        slots[1] = createSlot("", 18, right);
        selectedIndex = 0;
        mode = 60;
        resetLayout();
    }

    /**
     * Parses a character list into slots and opens the carousel at slot 0. The first 12 characters
     * are skipped and the rest is split on '|'; an entry such as "[Hero]3,19,1,2:Lv5" yields tag
     * "Hero", frame list [19,1,2], sprite 19 (the first list value) and display text "Lv5". The
     * raw text is kept in pendingData for the right soft key in mode 60.
     */
    private void loadCharacters(String rawData) {
        pendingData = rawData;
        slots = new BattleActor[3];
        int slotNum = 0;

        String body = rawData.substring(12);
        String[] entries = Tokenizer3.split(body, "|");

        int i = 0;
        while (i < entries.length) {

            String entry = entries[i];

            // The name runs from the second character up to ']'; the leading character is skipped.
            int nameStart = entry.indexOf(']');
            String charName = entries[i].substring(1, nameStart);

            entries[i] = entries[i].substring(nameStart + 1);

            int spriteIdStart = entries[i].indexOf(':');
            String spriteIdStr = entries[i].substring(spriteIdStart + 1);
            String permStr = entries[i].substring(0, spriteIdStart);
            // The part before ':' is a count-prefixed list, and its first value also serves as the
            // sprite id.
            int[] permissions = parseIntList(permStr);

            int spriteId = permissions[0];
            BattleActor slot = createSlot(spriteIdStr, spriteId, permissions);
            slots[slotNum] = slot;
            slots[slotNum].tag = charName;

            slotNum++;
            i++;
        }

        // Fixed at three whatever the entry count, since only three slots exist.
        slotCount = 3;
        selectedIndex = 0;
        mode = 80;
        baseIndex = 0;
        layoutSlots();
    }

    /**
     * Reads a count followed by that many values, e.g. "3,19,1,2" gives [19,1,2]; null or empty
     * tokens stay 0.
     */
    private static int[] parseIntList(String csv) {
        String[] toks = Tokenizer3.split(csv, ",");
        int count = Integer.parseInt(toks[0]);
        int[] arr = new int[count];
        for (int i = 0; i < arr.length; i++) {
            if (toks[i + 1] != null && toks[i + 1].length() != 0) {
                arr[i] = Integer.parseInt(toks[i + 1]);
            }
        }
        return arr;
    }

    /**
     * Builds a display-only actor with the given text, sprite and frame list, facing direction 1.
     */
    private static BattleActor createSlot(String name, int spriteId, int[] permissions) {
        BattleActor slot = new BattleActor();
        slot.initialized = true;
        slot.setText(name, 1);
        slot.spriteId = (short) spriteId;
        // A null list keeps whatever frames the new actor already has.
        if (permissions != null) {
            slot.frames = permissions;
        }
        slot.direction = 1;
        // actorId values outside 0..4096 are masked to 12 bits, e.g. 5000 becomes 904 and -1
        // becomes 4095.
        if (slot.actorId >= 0 && slot.actorId <= 4096) { return slot; }
        slot.actorId &= 4095;
        return slot;
    }

    /**
     * While a menu is open (and not in mode 80) only the background, island and a tiled overlay
     * are drawn, so the menu sits over a plain scene. Each mode then has its own layout; anchor 17
     * is HCENTER|TOP, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    public final void draw(Graphics gc) {
        if (MainCanvas3.gameState.menus.size() > 0) {
            if (mode != 80) {
                gc.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
                drawBackground(gc);
                drawIsland(gc);         // 绘制岛屿
                MainCanvas3.instance.drawTiledBackground(gc, "", 0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
                return;
            }
        }
        gc.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        if (mode == 0) {
            // 主菜单：背景、标题、岛屿、公测、选择器、菜单项、版本号
            drawBackground(gc);
            drawBanner(gc, 18, 0);

            drawIsland(gc);
            gc.drawImage(freeImage, 0, MainCanvas3.screenHeight - 5, 36);
            gc.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
            // The selector moves 21 pixels per row, the same spacing remap uses to map a tap to a
            // row.
            gc.drawImage(selectorImage, 180, 192 + menuSelection * 21, 17);
            // The first row's image depends on whether an account is stored.
            if (hasAccount) {
                gc.drawImage(quickEnterImage, 180, 200, 17);
            } else {
                gc.drawImage(registImage, 180, 200, 17);
            }
            gc.drawImage(coverImage, 180, 221, 17);

            MainCanvas3.drawOutlinedText(gc,new StringBuffer().append("").append(hostName).toString(), MainCanvas3.screenWidth - 3, 3, Graphics.RIGHT | Graphics.TOP);
            return;
        }
        gc.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        drawBackground(gc);
        drawIsland(gc);
        int top;
        int width;
        if (mode == 60 || mode == 110) {
            top = MainCanvas3.screenHeight / 2 - MainCanvas3.screenHeight * 3 / 10;
            width = MainCanvas3.font.stringWidth(new StringBuffer().append("按上下键选择男女 ").toString());
            MainCanvas3.instance.drawTouchFrame(gc, (MainCanvas3.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
            MainCanvas3.drawColoredText(gc, MainCanvas3.screenWidth / 2, top - 22, new StringBuffer().append("按上下键选择男女 ").toString(), 16777215, 17);
            // The chosen figure is drawn second with idle true, so its name box overlaps the
            // other; choice 0 highlights slot 0 at lowerY and choice 1 highlights slot 1 at
            // upperY, each bobbing 3 pixels around its base.
            if (selectedIndex == 0) {
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, false);
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
            } else {
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, true);
            }
            // The right soft-key label appears only when there is a stored list to go back to,
            // matching getValue's -7 check.
            if (pendingData == null) {
                MainCanvas3.instance.drawSoftKeys(gc, "", null, false);
                return;
            }
            MainCanvas3.instance.drawSoftKeys(gc, "", "", false);
            return;
        }

        // 这里就到角色选择界面了
        if (mode == 80) {
            top = MainCanvas3.screenHeight / 2 - MainCanvas3.screenHeight * 3 / 10;
            String title = new StringBuffer().append("").append(serverName).append(lineIndex).append("").toString();
            int titleLen = MainCanvas3.font.stringWidth(title);
            int boxW = titleLen;
            int name1Len = MainCanvas3.font.stringWidth("");
            if (titleLen <= name1Len) {
                boxW = name1Len;
            }
            // The frame spans two text lines plus 10 pixels of padding and is as wide as the wider
            // of the two strings.
            MainCanvas3.instance.drawTouchFrame(gc, (MainCanvas3.screenWidth - boxW - 10) / 2, top - 25, boxW + 10, 5 + 5 + MainCanvas3.fontHeight * 2);
            MainCanvas3.drawColoredText(gc, MainCanvas3.screenWidth / 2, top - 20, new StringBuffer().append("").append(serverName).append(lineIndex).append("").toString(), 16777215, 17);
            MainCanvas3.drawColoredText(gc, MainCanvas3.screenWidth / 2, top - 20 + MainCanvas3.fontHeight, "", 16777215, 17);

            // 设定角色动画
            if (animFrames > 0) {
                // Over 9 frames all three slots rotate one place. Moving right, the slots at
                // base+0 and base+1 each gain 27 pixels while base+2 loses 54 and passes behind,
                // e.g. on a 240 screen 90 to 117, 120 to 147 and 150 to 96. The animation advances
                // one frame per draw call.
                if (facingRight) {
                    drawJumpingSlot(gc, wrapIndex(0 + baseIndex, 3), 3, 3, -20, true);
                    drawJumpingSlot(gc, wrapIndex(1 + baseIndex, 3), 3, 3, -20, true);
                    drawJumpingSlot(gc, wrapIndex(2 + baseIndex, 3), 3, -6, -20, false);
                } else {
                    drawJumpingSlot(gc, wrapIndex(2 + baseIndex, 3), 3, -3, -20, true);
                    drawJumpingSlot(gc, wrapIndex(0 + baseIndex, 3), 3, -3, -20, true);
                    drawJumpingSlot(gc, wrapIndex(1 + baseIndex, 3), 3, 6, -20, false);
                }
                animFrames--;
                if (animFrames == 0) {
                    // At the last frame the rough positions are snapped to the exact layout for
                    // the new selection.
                    layoutSlots();
                    baseIndex = selectedIndex;
                    SpriteAnimation anim;
                    // The idle sequence length comes from slot 0's sprite, sequence 20.
                    if (slots[0] != null && (anim = BattleActor.loadSprite(slots[0].spriteId)) != null) {
                        animLength = anim.sequences[20].length;
                        animCountdown = animLength;
                    }
                }
            // 设定角色静态显示
            } else {
                // The two side slots bob between h/2-32 and h/2-27 on frame 3; the selected one
                // bobs lower, between h/2+12 and h/2+17, and plays sequence 20.
                drawSlot(gc, wrapIndex(1 + selectedIndex, 3), 3, 3, 1, MainCanvas3.screenHeight / 2 - 27, MainCanvas3.screenHeight / 2 - 32, 4, false);
                drawSlot(gc, wrapIndex(2 + selectedIndex, 3), 3, 3, 1, MainCanvas3.screenHeight / 2 - 27, MainCanvas3.screenHeight / 2 - 32, 4, false);
                drawSlot(gc, wrapIndex(0 + selectedIndex, 3), 20, 3, 1, MainCanvas3.screenHeight / 2 + 17, MainCanvas3.screenHeight / 2 + 12, 4, true);
            }
            MainCanvas3.instance.drawSoftKeys(gc, "", "", false);
            return;
        }

        // 新账号登录前的性别选择界面
        if (mode == 100) {
            // Same two-figure layout as the new-character gender screen, titled with the server
            // name and line.
            top = MainCanvas3.screenHeight / 2 - MainCanvas3.screenHeight * 3 / 10;
            String info = new StringBuffer().append("").append(serverName).append(lineIndex).append("").toString();
            width = MainCanvas3.font.stringWidth(info);
            MainCanvas3.instance.drawTouchFrame(gc, (MainCanvas3.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
            MainCanvas3.drawColoredText(gc, MainCanvas3.screenWidth / 2, top - 22, info, 16777215, 17);
            if (selectedIndex == 0) {
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, false);
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
            } else {
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, true);
            }
            MainCanvas3.instance.drawSoftKeys(gc, "", "", false);
        }
    }

    // 角色在两个界限之间上下浮动，选中的角色带名字框
    private void drawSlot(Graphics gc, int slotIdx, int centerFrame, int restFrame, int step, int limitH, int limitL, int mod, boolean idle) {
        // Moves the slot's y one step toward its other bound, flipping direction past limitL or
        // limitH, so it oscillates between them.
        gc.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        if (positions[slotIdx * 2 + 1] < limitL) {
            movingRight[slotIdx - 0] = false;
        } else if (positions[slotIdx * 2 + 1] > limitH) {
            movingRight[slotIdx - 0] = true;
        }
        if (movingRight[slotIdx - 0]) {
            int[] ints = positions;
            int i = slotIdx * 2 + 1;
            ints[i] -= step;
        } else {
            int[] ints = positions;
            int i = slotIdx * 2 + 1;
            ints[i] += step;
        }

        int noiseX = 0;
        // On every mod-th frame, random.nextInt() % 2 gives -1, 0 or 1 pixels of horizontal
        // jitter.
        if (MainCanvas3.frameCounter % mod == 0) {
            noiseX = random.nextInt() % 2;
        }

        int i = slotIdx - 0;
        SpriteAnimation animation = null;
        if (slots[i] != null) {
            if (slots[i].spriteId != -1) {
                animation = BattleActor.loadSprite(slots[i].spriteId);
            }
        }
        // The name box is 76 pixels tall by default, or sprite maxDelay + 10 + font height; the
        // box and name are both raised by the amount over 76.
        int nameboxHeight = 76;
        if (idle) {
            int cloudHeight = 10 + puffImage.getWidth();
            if (animation != null) {
                nameboxHeight = animation.maxDelay + 10 + MainCanvas3.fontHeight;
            }

            Tokenizer3.drawCorners(gc, MainCanvas3.cornerImage, positions[slotIdx * 2] - puffImage.getWidth() / 2,
                    positions[slotIdx * 2 + 1] - (26 + MainCanvas3.fontHeight) - (nameboxHeight - 76), cloudHeight, nameboxHeight);
        }

        // While the countdown runs, the highlighted slot plays centerFrame from its start;
        // otherwise restFrame loops on the global frame counter.
        if (animCountdown > 0 && idle) {
            drawCharacter(gc, animation, centerFrame, positions[slotIdx * 2] + noiseX, positions[slotIdx * 2 + 1], slotIdx, animLength - animCountdown);
        } else {
            drawCharacter(gc, animation, restFrame, positions[slotIdx * 2] + noiseX, positions[slotIdx * 2 + 1], slotIdx, MainCanvas3.frameCounter);
        }

        if (idle) {
            if (slots[i] != null) {
                // Counting down to -20 before restarting gives a pause on the rest frame between
                // plays.
                --animCountdown;
                if (animCountdown == -20) {
                    if (animation != null) {
                        animLength = animation.sequences[centerFrame].length;
                        animCountdown = animLength;
                    }
                }
                MainCanvas3.drawOutlinedText(gc, slots[i].names[0], positions[slotIdx * 2] + noiseX + 5, positions[slotIdx * 2 + 1] - 45 - (nameboxHeight - 76), 17);
            } else {
                MainCanvas3.drawOutlinedText(gc, "", positions[slotIdx * 2] + noiseX + 5, positions[slotIdx * 2 + 1] - 30, 17);
            }
        }
    }

    // 选角色时沿抛物线移动的效果
    private void drawJumpingSlot(Graphics g, int idx, int centerFrame, int step, int dip, boolean reverse) {
        // Shifts the slot's x by step and sets y on a parabola around screen centre. For slots
        // moving forward (reverse true) y = dx²/(-20) + h/2 + 15, which is h/2+15 at the centre
        // and h/2-30 at dx = ±30, matching layoutSlots. The slot moving back uses dx²/20 + h/2 -
        // 75 and rises over the top, peaking at h/2-75 (85 on a 320 screen).
        g.setClip(0,0,MainCanvas3.screenWidth,MainCanvas3.screenHeight);
        int[] ints = positions;
        ints[idx * 2] += step;
        int dx2 = positions[idx * 2] - MainCanvas3.screenWidth / 2;
        if (reverse) {
            positions[idx * 2 + 1] = dx2 * dx2 / dip + MainCanvas3.screenHeight / 2 + 15;
        } else {
            positions[idx * 2 + 1] = -(dx2 * dx2) / dip + MainCanvas3.screenHeight / 2 - 75;
        }
        int i = idx - 0;
        SpriteAnimation animation = null;
        if (slots[i] != null && slots[i].spriteId != -1) {
            animation = BattleActor.loadSprite(slots[i].spriteId);
        }
        drawCharacter(g, animation, centerFrame, positions[idx * 2], positions[idx * 2 + 1], idx, MainCanvas3.frameCounter);
    }

    // 绘制云朵底座和角色动画
    private void drawCharacter(Graphics gc, SpriteAnimation animation, int frame, int posX, int posY, int slot, int animTick) {
        // The cloud puff is the slot's base; the sprite is drawn 5 right and 10 down from it using
        // the slot's frame list.
        gc.drawImage(puffImage, posX, posY, 17);
        if (animation != null) {
            animation.draw(gc, slots[slot - 0].frames, posX + 5, posY + 10, frame, animTick);
        }
    }

    /**
     * Subtracts itemCount once, e.g. (4, 3) gives 1; callers pass at most 2 + selectedIndex, which
     * stays below 2 * itemCount.
     */
    private static int wrapIndex(int candidate, int itemCount) {
        if (candidate > 0 + itemCount - 1) {
            return candidate - itemCount;
        }
        return candidate;
    }

    /**
     * The selected slot goes to the centre (w/2, h/2+15), the next index to the upper left and the
     * one after to the upper right, each 30 pixels out; on 240x320 that is (120,175), (90,130) and
     * (150,130).
     */
    private void layoutSlots() {
        positions[wrapIndex(1 + selectedIndex, 3) * 2] = MainCanvas3.screenWidth / 2 - 30;
        positions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = MainCanvas3.screenHeight / 2 - 30;
        positions[wrapIndex(0 + selectedIndex, 3) * 2] = MainCanvas3.screenWidth / 2;
        positions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = MainCanvas3.screenHeight / 2 + 15;
        positions[wrapIndex(2 + selectedIndex, 3) * 2] = MainCanvas3.screenWidth / 2 + 30;
        positions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = MainCanvas3.screenHeight / 2 - 30;
    }

    /**
     * Gender screens stack slot 0 at lowerY and slot 1 at upperY, both centred horizontally.
     */
    private void resetLayout() {
        positions[2] = MainCanvas3.screenWidth / 2;
        positions[3] = upperY;
        positions[0] = MainCanvas3.screenWidth / 2;
        positions[1] = lowerY;
    }

    // 根据服务器列表页确定线路
    private void showServerLine(String page, String connInfo) {
        // connInfo 为空时随机选择服务器和线路
        if (connInfo == null) {
            // With no connection code a random server and line are chosen instead of opening the
            // menu.
            chooseRandomLine(page);
            return;
        }
        // connInfo 有，进选线窗口

        String result;
        // Finds the page that lists this server and takes its "(line:" section as the
        // comma-separated per-server line data.
        int lineStart = (result = findServerEntry(page, connInfo)).indexOf("(line:");  //  找到线路位置了
        // 选线结果字符串
        MenuView.lineNames = result.substring(lineStart + 6, result.indexOf(")", lineStart));
        String[] parsed = Tokenizer3.split(result, "|[");
        // Servers are matched on the first three characters of the connection code; the first
        // character of each piece is dropped before comparing, and selected stays 1 if none
        // matches.
        String line = connInfo.substring(0, 3);
        int selected = 1;
        int i = 0;

        while (i < parsed.length) {
            String entry = parsed[i].substring(1);
            if (entry.startsWith(line)) {
                selected = i;
                break;
            } else {
                ++i;
            }
        }

        // Unless the first piece starts with "|[", it is a header that shifts piece indices one
        // ahead of the comma fields, so the index is reduced by one.
        if (!parsed[0].startsWith("|[")) {
            --selected;
        }

        MenuView.lineStatus = Tokenizer3.split(MenuView.lineNames, ",")[selected];
        MenuView.showLineMenu(null);
    }


    // 递归查找包含 part1 前三个字符的页面
    private String findServerEntry(String page, String part1) {
        // Searches depth-first: the page itself when the prefix occurs past position 0, otherwise
        // each sub-page named in it (looked up in settings), returning the first result that
        // contains the prefix. It falls back to the starting page; a match at position 0 does not
        // count.
        int idx = page.indexOf(part1.substring(0,3));
        if (idx > 0) {
            return page;
        }
        String[]  boroughLabels = this.extractBracketNames(page);
        int i = 0;
        while (i < boroughLabels.length) {
            String foundInDeep;
            if ((foundInDeep = this.findServerEntry((String) MainCanvas3.settings.get(boroughLabels[i], 0), part1)).indexOf(part1.substring(0,3)) > 0) {
                return foundInDeep;
            }
            ++i;
        }
        return page;
    }

    // 提取以 ] 结尾的条目名
    private static String[] extractBracketNames(String line) {
        int i = 0;
        Vector names = new Vector();
        while (true) {
            int start = line.indexOf("\u001c", i);
            if (start >= 0) {

            } else {
                break;
            }

            int end = line.indexOf("]", start);
            if (end < 0) {
                break;
            }

            names.addElement(line.substring(start + 1, end));
            i = end + 1;
        }

        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * Picks a server by the page's "(level:" weights; an entry starting with '[' names a sub-page,
     * which is read from settings and searched the same way. A server entry gives connectionInfo
     * (the text between its first character and ']') and serverName (the text after ']'). The line
     * is then chosen uniformly among as many lines as the chosen "(line:" field has characters,
     * e.g. a four-character field gives 0..3.
     */
    private void chooseRandomLine(String page) {
        String weights = extractSection(page, "(level:");
        int choice = pickWeightedIndex(weights);
        String chosenEntry = pickField(page, choice);
        if (chosenEntry.startsWith("[")) {              // 选中的是子页面时递归进入
            int bracketEnd = chosenEntry.indexOf(']');
            String pageKey = chosenEntry.substring(1, bracketEnd);
            this.chooseRandomLine((String) MainCanvas3.settings.get(pageKey, 0));
            return;
        }
        int bracketEnd = chosenEntry.indexOf(']');
        serverName = chosenEntry.substring(bracketEnd + 1);
        MainCanvas3.connectionInfo = chosenEntry.substring(1, bracketEnd);
        String countString = extractSection(page, "(line:");
        int lineCount = Tokenizer3.split(countString, ",")[choice].length();

        // Math.abs of nextInt() % n always lies in 0..n-1.
        lineIndex = Math.abs(random.nextInt() % lineCount);
    }

    // 取出标记 t 之后到下一个 ) 之间的内容
    private static String extractSection(String s, String t) {
        // Returns the text between tag t and the next ')', e.g. "(level:312)" gives "312"; null
        // when the tag is missing or the section is empty.
        int idx = s.indexOf(t);
        int end = s.indexOf(")", idx);
        if (idx < 0 || end <= idx + t.length()) {
            return null;
        }
        return s.substring(idx + t.length(), end);
    }

    // 按下标取出 > 之后以 |[ 分隔的条目
    private static String pickField(String lines, int choice) {
        // Splits the text after the first '>' on "|["; if the first piece has ']' past position 0
        // it is already an entry, otherwise it is a header and choice + 1 is used.
        String part = lines.substring(lines.indexOf(">") + 1);
        String[] parts = Tokenizer3.split(part, "|[");

        if (parts[0].indexOf(']') > 0) {
            return parts[choice];
        }
        return parts[choice + 1];
    }


    /**
     * Treats each digit as a weight. For "312" the sum is 6 and the threshold is 0..5: 0-2 give
     * index 0, 3 gives 1, 4-5 give 2, so the odds are 3/6, 1/6 and 2/6. All-zero weights choose
     * uniformly, and null gives 0.
     */
    private int pickWeightedIndex(String input) {
        if (input != null) {
            int sum = 0;
            int i = 0;
            while (i < input.length()) {
                sum += input.charAt(i) - '0';
                ++i;
            }
            if (sum == 0) {
                int len = input.length();
                return Math.abs(random.nextInt() % len);
            }
            int threshold = Math.abs(random.nextInt() % sum);
            int prefix = 0;
            int j = 0;
            while (j < input.length()) {
                prefix += input.charAt(j) - '0';
                if (prefix > threshold) {
                    return j;
                }
                ++j;
            }
        }
        return 0;
    }

    /**
     * The phase increments before drawing and wraps after 25, so y rises from 96 to 107 and falls
     * back to 94, then starts again at 95.
     */
    private void drawIsland(Graphics gc) {
        if (bobPhase > 24) {
            bobPhase = 0;
        } else {
            ++bobPhase;
        }
        if (bobPhase < 12) {
            gc.drawImage(islandImage, 10, 95 + bobPhase, 0);
            return;
        }
        gc.drawImage(islandImage, 10, 119 - bobPhase, 0);
    }

    static { staticClinitSuperClone(); }
    /**
     * On class load, reports the class to MultiME and defaults gender to 1.
     */
    public static void staticClinitSuperClone(){MultiME.classLoaded("");gender=1;}
    /**
     * Resets the static login state through cleaningRoutine.
     */
    public static void staticSuperCleaningRoutine(){cleaningRoutine();}
    /**
     * Unlike class load, this sets gender to 0 and clears serverName, so a server and gender must
     * be chosen again.
     */
    private static void cleaningRoutine(){mode=0;menuSelection=0;gender=0;
        awaitingUa=false;lineIndex=0;serverName=null;}

    /**
     * The cloud is drawn twice at cloudX with right and left bottom anchors, so the two copies
     * meet at that x and tile the strip. It scrolls 5 pixels left per draw and jumps back to the
     * right edge once cloudX falls below screenWidth minus the cloud width.
     */
    private void drawBackground(Graphics gc) {
        gc.drawImage(backImage, 0, 0, 0);
        gc.drawImage(cloudImage, cloudX, MainCanvas3.screenHeight - 5, 40);
        gc.drawImage(cloudImage, cloudX, MainCanvas3.screenHeight - 5, 36);
        cloudX -= 5;
        if (cloudX < MainCanvas3.screenWidth - cloudImage.getWidth()) {
            cloudX = MainCanvas3.screenWidth;
        }
    }
    /**
     * Draws the title word, a light sweep and the logo. With posX 18 the sweep is drawn for
     * scrollX 0..150 and hidden for 165..255; the value 270 is reset to 0 before it is drawn.
     */
    private void drawBanner(Graphics gc, int posX, int posY) {
        gc.drawImage(wordImage, 8 + posX, posY + 53, 0);

        // The sweep is shown only left of x = 170, so the last part of each cycle passes with no
        // light.
        if (scrollX + posX < 170) {
            gc.drawImage(lightImage, scrollX + posX, posY + 50, 0);
        }
        gc.drawImage(logoImage, posX, posY, 0);
        scrollX += 15;
        if (posX + scrollX > 280) {
            scrollX = 0;
        }
    }
}
