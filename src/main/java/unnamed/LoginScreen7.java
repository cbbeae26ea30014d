/*
 * Runs a phone game's login front end as a small state machine held in the static field state: a
 * five-item main menu, an account-type choice, a two-character outfit pick and a three-slot
 * character carousel. Server and UI messages reach encodeList, which hands each string to
 * handleMessage; that method changes state, fills characters and issues commands through GameCore.
 * render draws the current state each frame and also advances the animation counters, so frame
 * timing and key handling share positions, directions, selectedIndex and displayRotation. mapIndex
 * handles keys, transformArray turns pointer taps into the same key codes, and applyLine and
 * pickRandomLine choose a server and line from text kept in GameCore.settings.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Screen object plugged into the render loop; its state survives between frames in the fields
 * below, several of them static and so shared across instances.
 */
public final class LoginScreen7 implements RenderHook {

    /**
     * Index 0, used both as the first menu item and as the first character slot.
     */
    private static final int FREE = 0;

    /**
     * Raw key codes, compared against the unmapped code i in mapIndex; transformArray also passes
     * them in to act as the two soft keys.
     */
    private static final int ENTER_PRESSED = -6;
    private static final int EXIT_PRESSED = -7;

    /**
     * Holds one of the constants below; each render branch and key branch is keyed on it.
     */
    public static int state;
    private static final int MENU = 0;
    private static final int CHARACTER_OUTFIT = 60;
    private static final int CHARACTER_SELECT = 80;
    private static final int ACCOUNT_TYPE = 100;
    private static final int CHARACTER_CREATE = 110;
    /**
     * Main menu cursor, kept in 0..4 by mapIndex and transformArray.
     */
    public static int selectedItem;

    /**
     * Bobbing and carousel coordinates: slot p keeps its x at positions[p*2] and its y at
     * positions[p*2+1], for slots 0..2.
     */
    public int[] positions = new int[6];
    /**
     * Field initializers run before the constructor body, so these use the screen height in
     * GameCore at that moment, not the 320 set below; with a height of 320 they give 160 and 240.
     */
    public int topY = GameCore.screenHeight / 2;
    public int bottomY = 3 * GameCore.screenHeight / 4;
    public Image cloudImage;
    public Image freeImage;
    public Image cursorImage;
    public Image backImage;
    public Image wordImage;
    public Image lightImage;
    public Image logoImage;
    public Image bubbleImage;
    public Actor4[] characters;
    public Image registImage; // 注册
    public Image coverMenuImage;
    public Image quickEnterImage; // 快速进入

    /**
     * In the outfit and account-type states this toggles between 0 and 1; in the carousel it
     * ranges over 0..characterCount-1.
     */
    public int selectedIndex;

    /**
     * Wrap limit for carousel selection; parseCharacters always sets it to 3, so empty slots stay
     * selectable.
     */
    public int characterCount;
    /**
     * Set once a logon message has carried both user name and password; finish_getua and
     * selectLine then log in directly instead of asking for an account type.
     */
    public static boolean sessionReady;
    /**
     * Last charset reply, kept so Exit on the outfit screen can rebuild the carousel; while it is
     * null the outfit screen shows only one soft key.
     */
    public String pendingData;
    public String playerName;
    public boolean created;
    /**
     * Frames left in the carousel turn animation; a LEFT or RIGHT key sets it to 9 and each
     * CHARACTER_SELECT render lowers it by one.
     */
    public int displayRotation;
    public int lastSelected = 0;
    public boolean loggedIn = false;
    /**
     * 1 or 2, set from the account-type choice just before sendLogin.
     */
    public static int loginType;

    public boolean rotateRight;
    /**
     * Talk animation counter for the highlighted character: frames are shown while it is positive,
     * and it keeps falling until -20, when it is reloaded from animFrame.
     */
    public int animTicks;
    public int animFrame;
    /**
     * Text drawn in the menu's top-right corner; the constructor fills it from the version string.
     */
    public String hostPrefix = null;
    /**
     * Slot that was in front when the current carousel turn began; it becomes selectedIndex once
     * the turn ends.
     */
    public int baseIndex;
    
    public Image islandImage;
    /**
     * drawX is the sweep offset of the logo light and cloudX the scroll position of the cloud
     * strip.
     */
    public int drawX;
    public int cloudX;

    /**
     * Bob direction for each slot: true moves the slot up, false moves it down.
     */
    public boolean directions[];
    /**
     * lineIndex and serverName are shown on the carousel and account screens and are set by
     * server-line selection.
     */
    public static int lineIndex;
    public static String serverName;
    public Random random = new Random();
    
    static {
    	// Registers the class with MultiME and sets the default login type; staticClinitSuperClone
    	// repeats these two steps.
    	MultiME.classLoaded("");
        loginType = 1;
    }

    public LoginScreen7() {
            String[] read_ram = {"", "", "", ""};

        // Keeps the text before the first '.', so a version string of "3.2.1" gives "3".
        if (hostPrefix == null) {
            String s = GameCore.getVersionString(null);
            int i = s.indexOf(".");
            hostPrefix = s.substring(0, i);
        }

            // Each image is loaded by resource name through GameCore.loadImage.
            islandImage = GameCore.loadImage("cgIsland");
            cloudImage = GameCore.loadImage("cgCloud");
            freeImage = GameCore.loadImage("cgFree");
            coverMenuImage = GameCore.loadImage("coverMenu");
            registImage = GameCore.loadImage("regist");
            quickEnterImage = GameCore.loadImage("quickEnter");
            cursorImage = GameCore.loadImage("");
            backImage = GameCore.loadImage("cgBack");
            lightImage = GameCore.loadImage("cgLight");
            wordImage = GameCore.loadImage("cgWord");
            logoImage = GameCore.loadImage("cgLogo");

        // 坐标初始化
        positions = new int[6];
        // One bob direction per carousel slot.
        directions = new boolean[3];

        // 加载屏幕尺寸
        GameCore.screenWidth = 240;
        // The screen size is fixed here after topY and bottomY have already been computed.
        GameCore.screenHeight = 320;
        // Slot 1 starts moving up while slot 0 starts moving down, so the two outfit characters
        // bob out of step.
        directions[FREE + 1] = true;
        bubbleImage = GameCore.loadImage("cloud");
        // A stored user name counts as an account unless its first character is 0x1f; loggedIn
        // then picks the quick-enter image and adds the credentials to the status popup.
        String s = (String) GameCore.settings.get("usr", GameCore.tick);
        if (s != null && s.charAt(0) != ((char) 0x001f))
            loggedIn = true;
        if (!loggedIn) {
            // Puts slots 0 and 1 at the centre of the screen, at bottomY and topY.
            resetPositions();
        }
        characters = new Actor4[3];
        // Every new screen starts on the main menu with the first item selected.
        state = MENU;
        selectedItem = FREE;
    }

    /**
     * Walks the vector and offers each non-array element, as a String, to handleMessage. An
     * element that returns nonzero is removed and i is not advanced, because the next element has
     * shifted into position i. A negative result stops the walk and is returned; otherwise the
     * method returns 0. Elements that return 0 stay in the vector.
     */
    public final byte encodeList(Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            Object obj = vector.elementAt(i);
            byte byte0 = 0;
            if (!obj.getClass().isArray()) {
                byte0 = handleMessage((String) obj);
            }
            if (byte0 != 0) {
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (byte0 < 0) {
                    return byte0;
                }
                continue;
            }
            i++;
        }

        return 0;
    }

    /**
     * Dispatches on the message prefix and returns 1 when the message is consumed. updateLine and
     * selectChar perform their action but fall through with 0, so encodeList leaves them queued.
     */
    private byte handleMessage(String s) {
        byte byte0 = 0; // 是否处理掉了消息
        if (s.startsWith("<logon")) { // 登录
            // The user name runs from after the 6-character "<logon" to the first character 30,
            // and the password follows it; "<logon" + "bob" + (char)30 + "pw" stores "bob" and
            // "pw". A missing separator or an empty part returns to the menu.
            int i = s.indexOf(30);
            if (i == -1) {
                state = MENU;
            } else {
                String s1 = s.substring(6, i);
                String s2 = s.substring(i + 1);
                if (s1.length() == 0 || s2.length() == 0) {
                    state = MENU;
                } else {
                    GameCore.sessionCache.put("usr", s1);
                    GameCore.sessionCache.put("pwd", s2);
                    sessionReady = true;
                    // Queues a <getua>0 request and starts the notice timer at 60.
                    GameCore.pendingMessages.addElement("<getua>" + 0);
                    GameCore.noticeTimer = 60;
                }
            }
            return 1;
        } else if (s.startsWith("<r>charset")) { // 角色选择: 服务器返回(charset)
            // The character list reply builds the carousel and clears the notice timer.
            parseCharacters(s);
            GameCore.noticeTimer = -1;
            return 1;
        } else if (s.startsWith("<r>cnt")) { // 服务器返回(cnt)
            GameCore.noticeTimer = -1;
            return 1;
        } else if (s.startsWith("<r>finish_getua")) { // 服务器列表读取完成
            String str;
            // Server list finished: with a known server URL the line menu for that server is
            // built; with a ready session the stored borough text is queued as a message;
            // otherwise a random server and line are picked, and a selectLine command is sent with
            // lineIndex + 1.
            if (GameCore.serverUrl != null) {
                applyLine((String) GameCore.settings.get("borough", GameCore.tick), GameCore.serverUrl);
            } else {
                if (sessionReady) {
                    str = (String) GameCore.settings.get("borough", GameCore.tick);
                    GameCore.pendingMessages.addElement(str);
                } else {
                    applyLine((String) GameCore.settings.get("borough", GameCore.tick), null);
                    GameCore.sendCommand("\u001bselectLine" + (lineIndex + 1));
                }
            }
            return 1;
        } else if (s.startsWith("<r>create")) { // 角色创建
            initCharacters();
            GameCore.noticeTimer = -1;
            if (s.indexOf("") > 0) {
                created = true;
            }
            return 1;
        } else if (s.startsWith("<name")) { // 判断角色名字
        	// Everything after the 5-character "<name" prefix is the typed name, sent with a
        	// 1-based slot; selectedIndex 1 and name "Ann" give "<create>2:Ann". An empty name
        	// restarts the outfit choice.
        	if (s.length() > 5) {
                playerName = s.substring(5);
                GameCore.sendCommand("<create>" + (selectedIndex + 1) + ":" + playerName);
                state = CHARACTER_OUTFIT;
                resetPositions();
                GameCore.noticeTimer = 60;
                GameCore.instance.banner.show(1, false);
            } else {
                initCharacters();
            }
            return 1;
        } else if (s.startsWith("sendData1")) {
            // Both sendData variants just start the login.
            GameCore.sendLogin();
            return 1;
        } else if (s.startsWith("sendData2")) {
            GameCore.sendLogin();
            return 1;
        } else if (s.startsWith("back")) {
            state = MENU;
            return 1;
        } else if (s.startsWith("setted")) {
            // Remembered credentials are read with key 0. When both exist, the saved server URL,
            // server name and line are restored, and a menu is queued whose item sends sendData2,
            // which logs in.
            sessionReady = false;
            // 记忆账号读取
            String sname = (String) GameCore.settings.get("usr", 0);
            String spass = (String) GameCore.settings.get("pwd", 0);

            if ((sname != null) && (spass != null)) {
                GameCore.serverUrl = (String) GameCore.settings.get("cityID", GameCore.tick);
                serverName = (String) GameCore.settings.get("server", GameCore.tick);
                lineIndex = Integer.parseInt((String) GameCore.settings.get("line", GameCore.tick));
                GameCore.pendingMessages.addElement(
                        "<menu(b)>" + "选择服务器" + "|[" + "\u001bsendData2]" + "上次登录的" + serverName + lineIndex + "");
            } else {
                // Clears all UI layers before showText; firstElement on an empty Vector throws, so
                // the cast to MenuList4 depends on showText having added a layer.
                GameCore.uiLayer.open = false;
                GameCore.uiLayer.layers.removeAllElements();
                GameCore.uiLayer.showText("");
                MenuList4 menulist = (MenuList4) GameCore.uiLayer.layers.firstElement();
                menulist.commands = null;
                IconParser.open(null);
                GameCore.noticeTimer = 1;
                GameCore.countdown = 200;
            }
            return 1;
        } else if (s.startsWith("selectLine")) { // 行选择处理
            // The line number follows the 10-character prefix and is coded as one character: 0..9
            // become digits and 10 and up become letters, so 12 becomes 'c'.
            lineIndex = Integer.parseInt(s.substring(10));
            char c;
            if (lineIndex >= 10) {
                c = (char) ('a' + (lineIndex - 10));
            } else {
                c = (char) ('0' + lineIndex);
            }

            // 写入行号
            char[] src = GameCore.serverUrl.toCharArray();
            // The line character replaces the fourth character of serverUrl, so serverUrl must
            // already hold at least four characters.
            src[3] = c;
            
            GameCore.serverUrl = new String(src);
            String sname = (String) GameCore.settings.get("usr", 0);
            String spass = (String) GameCore.settings.get("pwd", 0);
            // Logs in at once with a ready session or remembered account; otherwise initCharacters
            // runs first, because it sets CHARACTER_OUTFIT, and ACCOUNT_TYPE then overrides that.
            if (sessionReady || ((sname != null) && (spass != null))) {
                GameCore.sendLogin();
            } else {
                initCharacters();
                state = ACCOUNT_TYPE;
            }
            return 1;
        } else if (s.startsWith("updateLine")) { // 更新行
            // Reopens the icon parser and shortens the notice timer; returning 0 keeps the message
            // queued.
            IconParser.open(null);
            GameCore.noticeTimer = 1;
        } else if (s.startsWith("selectChar")) { // 角色选择
            // The text after the 10-character "selectChar" prefix is the 1-based slot to enter.
            GameCore.sendCommand("<enter>" + s.substring(10));
            GameCore.instance.banner.show(1, false);
        }
        return byte0;
    }

    private void showConnectionStatus() {
        // The popup's OK action re-requests getua and its back action returns to the menu.
        StringBuffer buf = new StringBuffer("<pmg(x:\u001b)(c:[<getua>0]{ok}\u786e\u5b9a|[back]{del}\u8fd4\u56de)>");
        // The stored user name and password are shown only when an account exists.
        if (loggedIn) {
            // 要显示的内容
            buf.append("您当前的用户名是：\u001b3");
            buf.append(GameCore.settings.get("usr", GameCore.tick));
            buf.append("\u001b0，密码是：\u001b3");
            buf.append(GameCore.settings.get("pwd", GameCore.tick));
            buf.append("\u001b0。");
        }

        buf.append("您当前的连接方式是：\u001b3");
        String[] connsType = {"代理连接1", "代理连接2", "直接连接1", "直接连接2"};
        // A connection mode outside 0..3 is written back as 2, so the array index below stays in
        // range.
        if (GameCore.settingLevel < 0 || GameCore.settingLevel > 3) {
        	GameCore.settingLevel = 2;
        }
        buf.append(connsType[GameCore.settingLevel]);

        buf.append("\u001b0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        GameCore.pendingMessages.addElement(buf.toString());
    }

    /**
     * Fills slots 0 and 1 with unnamed placeholder characters using sprite ids 19 and 18, leaves
     * slot 2 null, and opens the outfit screen with slot 0 selected.
     */
    private void initCharacters() {
        characters = new Actor4[3];
        int kiss[] = {};
        int tear[] = {};
        characters[0] = createCharacter("", 19, kiss);
        characters[1] = createCharacter("", 18, tear);
        selectedIndex = 0; 
        state = CHARACTER_OUTFIT;
        resetPositions();
    }

    /**
     * Skips 12 characters, the 10-character "<r>charset" prefix plus two more, then splits the
     * rest on '|'. Each entry has the form "[group]ints:name"; for example "[g1]2,19,5:Hero" gives
     * group "g1", labels {19,5}, sprite id 19 and name "Hero". Entries with no ints are skipped,
     * and at most three slots are filled.
     */
    private void parseCharacters(String s) {
        pendingData = s;
        characters = new Actor4[3];
        int j = 0;
        String s1 = s.substring(12);
        String as[] = StringUtil.split(s1, "|");
        for (int i = 0; i < as.length && j < characters.length; i++) {
            int k = as[i].indexOf(']');
            String s2 = as[i].substring(1, k);
            as[i] = as[i].substring(k + 1);
            k = as[i].indexOf(':');
            String s3 = as[i].substring(k + 1);
            String s4 = as[i].substring(0, k);
            int ai[] = parseIntArray(s4);
            if (ai.length == 0) {
                continue;
            }
            characters[j] = createCharacter(s3, ai[0], ai);
            characters[j].group = s2;
            j++;
        }

        // The count is fixed at 3, so unfilled slots stay null and are drawn as empty bubbles.
        characterCount = 3;
        selectedIndex = 0;
        state = CHARACTER_SELECT;
        baseIndex = 0;
        layoutCharacters();
    }

    /**
     * The first field is a declared count, capped by the fields that actually follow and floored
     * at 0; "3,7,8" gives min(3,2) = 2 and so {7,8}. Empty fields stay 0.
     */
    private static int[] parseIntArray(String s) {
        String s1[] = StringUtil.split(s, ",");
        int count = Math.min(Integer.parseInt(s1[0]), s1.length - 1);
        int ai[] = new int[Math.max(count, 0)];
          
        for (int i = 0; i < ai.length; i++) {
            if ((s1[i + 1] == null) || (s1[i + 1].length() == 0)) {
                continue;
            }
            int temp = Integer.parseInt(s1[i + 1]);
            ai[i] = temp;
        }
        
        return ai;
    }

    /**
     * Builds a visible actor with name, sprite id and labels, facing direction 1. An id outside
     * 0..4096 is masked to 12 bits, so 5000 becomes 904 and -1 becomes 4095.
     */
    private static Actor4 createCharacter(String s, int i, int ai[]) {
        Actor4 actor4 = new Actor4();
        actor4.visible = true;
        actor4.setName(s, 1);
        actor4.spriteId = (short) i;
        if (ai != null) {
            actor4.labels = ai;
        }
        actor4.direction = 1;
        if (actor4.id < 0 || actor4.id > 4096) {
            actor4.id &= 4095;
        }
        return actor4;
    }

    public final void render(Graphics graphics) {
        // While a UI layer is open, every state except the carousel draws only the animated
        // background under a full-screen tiled overlay.
        if (GameCore.uiLayer.layers.size() > 0 && state != CHARACTER_SELECT) {
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            drawClouds(graphics);
            drawIsland(graphics);
            GameCore.instance.drawTiledImage(graphics, "", 0, 0, GameCore.screenWidth, GameCore.screenHeight);
            return;
        }
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        
        if (state == 0) {
            // draw the logo and login menu items
           drawClouds(graphics);
            drawLogoBanner(graphics, 18 , 0);
            drawIsland(graphics);
            graphics.drawImage(freeImage, 0, GameCore.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            // The cursor y is 192 + 21 × selectedItem, matching the 21-pixel item spacing from y
            // 200 that transformArray uses for taps.
            graphics.drawImage(cursorImage, 180, 200 - 8 + (selectedItem * 21), Graphics.TOP | Graphics.HCENTER);
            if (loggedIn) {
                // The first menu image is quick-enter when an account is stored and register
                // otherwise.
                graphics.drawImage(quickEnterImage, 180, 200, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawImage(registImage, 180, 200, Graphics.TOP | Graphics.HCENTER);
            }
            
            graphics.drawImage(coverMenuImage, 180, 221, Graphics.TOP | Graphics.HCENTER);
            
            GameCore.drawOutlinedText(graphics, "" + hostPrefix, GameCore.screenWidth - 3, 3, 0x18);
            
            return;
        }

        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        drawClouds(graphics);
        drawIsland(graphics);

        if (state == CHARACTER_OUTFIT || state == CHARACTER_CREATE) {
            final String msg = "按上下键选择男女 ";
            // Works out to screenHeight / 5, which is 64 at a height of 320.
            int y = (GameCore.screenHeight / 2) - (GameCore.screenHeight * 3 / 10);

            int titleLen = GameCore.font.stringWidth(msg);

            GameCore.instance.drawFramedButton(graphics, (GameCore.screenWidth - titleLen - 10) / 2, y - 25, titleLen + 10, 30);

            GameCore.drawTextLine(graphics, GameCore.screenWidth / 2, y - 22, msg, 0xffffff, 0x11);
            // 根据选择显示相应的（男人或女人
            if (selectedIndex == 0) {
                drawCharacter(graphics, 1, 20, 3, 1, topY + 3, topY - 3, 4, false);
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, true);
            } else {
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, false);
                drawCharacter(graphics, 1, 20, 3, 1, topY + 3, topY - 3, 4, true);
            }

            if (pendingData == null) {
                GameCore.instance.drawSoftKeys(graphics, "", null, false);
            } else {
                GameCore.instance.drawSoftKeys(graphics, "", "", false);
            }

        } else if (state == CHARACTER_SELECT) {
            int y = (GameCore.screenHeight / 2) - (GameCore.screenHeight * 3 / 10);
            String s = "" + serverName + lineIndex + "" ;
            int w = GameCore.font.stringWidth(s);
            int w2 = GameCore.font.stringWidth("");
            int width = w > w2 ? w : w2;

            GameCore.instance.drawFramedButton(graphics, (GameCore.screenWidth - width - 10) / 2, y - 25, width + 10, GameCore.fontHeight * 2 + 10);

            GameCore.drawTextLine(graphics, GameCore.screenWidth / 2, y - 20, "" + serverName + lineIndex + "", 0xffffff, 0x11);
            GameCore.drawTextLine(graphics, GameCore.screenWidth / 2, y - 20 + GameCore.fontHeight, "", 0xffffff, 0x11);

            // During a turn each slot moves along a parabola by a fixed step per frame; after the
            // ninth frame layoutCharacters snaps the slots to their resting places and the talk
            // animation length is read from frame set 20 of slot 0's sprite.
            if (displayRotation > 0) {
                if (rotateRight) {
                    drawCharacterSlot(graphics, wrapIndex(0 + baseIndex, 3), 3, 3, -20, true);
                    drawCharacterSlot(graphics, wrapIndex(1 + baseIndex, 3), 3, 3, -20, true);
                    drawCharacterSlot(graphics, wrapIndex(2 + baseIndex, 3), 3, -6, -20, false);
                } else {
                    drawCharacterSlot(graphics, wrapIndex(2 + baseIndex, 3), 3, -3, -20, true);
                    drawCharacterSlot(graphics, wrapIndex(0 + baseIndex, 3), 3, -3, -20, true);
                    drawCharacterSlot(graphics, wrapIndex(1 + baseIndex, 3), 3, 6, -20, false);
                }

                displayRotation--;
                if (displayRotation == 0) {
                    layoutCharacters();
                    baseIndex = selectedIndex;
                    Sprite3 sprite3 = null;
                    if (characters[0] != null && (sprite3 = Actor4.getSprite(characters[0].spriteId)) != null) {
                        animFrame = sprite3.frames[20].length;
                        animTicks = animFrame;
                    }
                }
            } else {
                // draw non rotating stuff
                drawCharacter(graphics, wrapIndex(1 + selectedIndex, 3), 3, 3, 1, GameCore.screenHeight / 2 - 27, GameCore.screenHeight / 2 - 32, 4, false);
                drawCharacter(graphics, wrapIndex(2 + selectedIndex, 3), 3, 3, 1, GameCore.screenHeight / 2 - 27, GameCore.screenHeight / 2 - 32, 4, false);
                drawCharacter(graphics, wrapIndex(0 + selectedIndex, 3), 20, 3, 1, GameCore.screenHeight / 2 + 17, GameCore.screenHeight / 2 + 12, 4, true);
            }
            
            GameCore.instance.drawSoftKeys(graphics, "", "", false);
            return;
            
        } else if (state == ACCOUNT_TYPE) {
            int y = (GameCore.screenHeight / 2) - (GameCore.screenHeight * 3 / 10);
            String s = "" + serverName + lineIndex + "";
            int w = GameCore.font.stringWidth(s);
            int width = w;
            GameCore.instance.drawFramedButton(graphics, (GameCore.screenWidth - width - 10) / 2, y - 25, width + 10, 30);

            GameCore.drawTextLine(graphics, GameCore.screenWidth / 2, y - 22, s, 0xffffff, 0x11);
            if (selectedIndex == 0) {
                drawCharacter(graphics, 1, 20, 3, 1, topY + 3, topY - 3, 4, false);
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, true);
            } else {
                drawCharacter(graphics, 0, 20, 3, 1, bottomY + 3, bottomY - 3, 4, false);
                drawCharacter(graphics, 1, 20, 3, 1, topY + 3, topY - 3, 4, true);
            }

            GameCore.instance.drawSoftKeys(graphics, "", "", false);
            return;
        } 
    }

    /**
     * Bobs slot pos by speed pixels per call and reverses direction once y leaves minY..maxY.
     * Every rate ticks a random horizontal jitter is added. When highlight is set it draws a frame
     * sized to the sprite, plays the talk frames while animTicks is positive, and labels the
     * character with its name.
     */
    private void drawCharacter(Graphics g, int pos, int talkFrames, int descIndex, int speed, int maxY, int minY, int rate, boolean highlight) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);// 裁剪区域
        if (positions[pos * 2 + 1] < minY) {
            directions[pos - 0] = false;
        } else if (positions[pos * 2 + 1] > maxY) {
            directions[pos - 0] = true;
        }

        if (directions[pos - 0]) {
            positions[pos * 2 + 1] -= speed;
        } else {
            positions[pos * 2 + 1] += speed;
        }

        int dx = 0;
        if (GameCore.tick % rate == 0) {
            // The remainder of a signed random int by 2 is -1, 0 or 1.
            dx = random.nextInt() % 2;
        }

        Sprite3 sprite3 = null;
        int i = pos - 0;
        if (characters[i] != null && characters[i].spriteId != -1) {
            sprite3 = Actor4.getSprite(characters[i].spriteId);
        }

        // 76 is the default body height; with a sprite it becomes sprite height + 10 + fontHeight,
        // and the frame and name shift up by the excess over 76.
        int middleBodyHeightLogin = 76;
        if (highlight) {
            int x = 10 + bubbleImage.getWidth();
            if (sprite3 != null) {
                middleBodyHeightLogin = sprite3.height + 10 + GameCore.fontHeight;
            }
            StringUtil.drawCornerImages(g, GameCore.cornerImage, positions[pos * 2] - bubbleImage.getWidth() / 2, positions[pos * 2 + 1] - 26 - GameCore.fontHeight - (middleBodyHeightLogin - 76), x, middleBodyHeightLogin);
          }

        if (animTicks > 0 && highlight) {
            drawSprite(g, sprite3, talkFrames, positions[pos * 2] + dx, positions[pos * 2 + 1], pos, animFrame - animTicks);
        } else {
            drawSprite(g, sprite3, descIndex, positions[pos * 2] + dx, positions[pos * 2 + 1], pos, GameCore.tick);
        }

        String text = null;
        int y;
        if (highlight) {
        	// 显示人物名字
            if (characters[i] != null) {
                text = characters[i].nameLines[0];
                // Decremented once per highlighted draw; when it reaches -20, which is 20 frames
                // after the talk frames end, the counter is reloaded.
                animTicks--;

                if (-animTicks == 20) {
                    if (sprite3 != null) {
                        animFrame = sprite3.frames[talkFrames].length;
                        animTicks = animFrame;
                    }
                }

                y = -45 - (middleBodyHeightLogin - 76);
                GameCore.drawOutlinedText(g, text, positions[pos * 2] + dx + 5, positions[pos * 2 + 1] + y, 0x11);
            } else {
                // An empty slot still gets a label drawn at a fixed offset of 30 pixels above it.
                text = "";
                GameCore.drawOutlinedText(g, text, positions[pos * 2] + dx + 5, positions[pos * 2 + 1] + (-30), 0x11);
            }
        }
    }

    /**
     * Moves slot pos by step pixels and derives y from its offset d = x − w/2. The call sites pass
     * a divisor of -20, so for an arc y = h/2+15 − d²/20 and otherwise y = h/2−75 + d²/20. With
     * d=0 the arc gives the front rest y, h/2+15; with d=30 both give h/2−30, the back rest y used
     * by layoutCharacters.
     */
    private void drawCharacterSlot(Graphics g, int pos, int talkFrames, int step, int divisor, boolean arc) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        positions[pos * 2] += step;
        int x = -(GameCore.screenWidth / 2) + positions[pos * 2];
        if (arc) {
            positions[pos * 2 + 1] = (x * x) / divisor + (GameCore.screenHeight / 2) + 15;
        } else {
            positions[pos * 2 + 1] = -(x * x) / divisor + (GameCore.screenHeight / 2) - 75;
        }

        Sprite3 sprite3 = null;
        int i = pos - 0;
        if (characters[i] != null && characters[i].spriteId != -1) {
            sprite3 = Actor4.getSprite(characters[i].spriteId);
        }

        drawSprite(g, sprite3, talkFrames, positions[pos * 2], positions[pos * 2 + 1], pos, GameCore.tick);
    }

    /**
     * Draws the bubble centred on x, then the sprite 5 right and 10 down using that slot's labels;
     * sprite3 is non-null only when the slot's character exists.
     */
    private void drawSprite(Graphics g, Sprite3 sprite3, int descIndex, int x, int y, int index, int ticks) {
        g.drawImage(bubbleImage, x, y, Graphics.TOP | Graphics.HCENTER);
        if (sprite3 != null) {
            sprite3.draw(g, characters[index - 0].labels, x + 5, y + 10, descIndex, ticks);
        }
    }

    /**
     * Subtracts the size once, so it wraps i in 0..2×wrapped−1; wrapIndex(4, 3) is 1.
     */
    private static int wrapIndex(int i, int wrapped) {
        int index = i + 0;
        if (index > 0 + wrapped - 1) {
            index -= wrapped;
        }
        return index;
    }

    /**
     * Puts the selected slot at front centre (w/2, h/2+15), the next slot at back left and the one
     * after at back right, 30 pixels to each side and at h/2-30.
     */
    private void layoutCharacters() {
        positions[wrapIndex(1 + selectedIndex, 3) * 2] = GameCore.screenWidth / 2 - 30;
        positions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = GameCore.screenHeight / 2 - 30;
        positions[wrapIndex(0 + selectedIndex, 3) * 2] = GameCore.screenWidth / 2;
        positions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = GameCore.screenHeight / 2 + 15;
        positions[wrapIndex(2 + selectedIndex, 3) * 2] = GameCore.screenWidth / 2 + 30;
        positions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = GameCore.screenHeight / 2 - 30;
    }

    /**
     * Rest places for the two outfit characters: slot 1 at top centre and slot 0 at bottom centre.
     */
    private void resetPositions() {
        positions[(FREE + 1) * 2] = GameCore.screenWidth / 2;
        positions[(FREE + 1) * 2 + 1] = topY;
        positions[FREE * 2] = GameCore.screenWidth / 2;
        positions[FREE * 2 + 1] = bottomY;
    }

    /**
     * With no server URL a random server is picked. Otherwise it finds the borough text that
     * mentions the URL's first three characters and takes its "(line:...)" list. It then picks the
     * "|[" entry whose text after its first character starts with that prefix, defaulting to 1.
     * Then it shifts the index down when the first piece does not begin with "|[", takes that
     * comma field as the line statuses and opens the line menu.
     */
    private void applyLine(String s, String s1) {
        String s2;
        String as[];
        if (s1 == null) {
            pickRandomLine(s);
            return;
        }
        
        s2 = findLine(s, s1);
        
        int k = s2.indexOf("(line:");
        MenuList4.lineList = s2.substring(k + 6, s2.indexOf(")", k)); // ")"号所在位置
        as = StringUtil.split(s2, "|[");
        String s3 = s1.substring(0, 3);

        int index = 1;
        for (k = 0; k < as.length; k++) {
            if (as[k].substring(1).startsWith(s3)) {
                index = k;
                break;
            }
        }

        if (!as[0].startsWith("|[")) {
            index--;
        }

        MenuList4.lineStatuses = StringUtil.split(MenuList4.lineList, ",")[index];

        MenuList4.showLineMenu(null);
    }

    /**
     * Returns s when the URL's first three characters occur in it past position 0. Otherwise, for
     * each bracketed key in s, it looks up that settings text and searches it recursively,
     * returning the first hit. If nothing matches it returns s.
     */
    private String findLine(String s, String s1) {
        String as[];
        int i;
        if ((i = s.indexOf(s1.substring(0, 3))) > 0) {
            return s;
        }

        as = splitBracketed(s);
        for (int location = 0; location < as.length; location++) {
            String name = null;
            if ((name = findLine((String) GameCore.settings.get(as[location], 0), s1)).indexOf(s1.substring(0, 3)) > 0) {
                return name;
            }
        }

        return s;
    }

    private static String[] splitBracketed(String s) {
        int j = 0;
        int k = 0;
        String s2;
        Vector vector = new Vector();

        String[] strArray;
        for (int i = 0; (j = s.indexOf("\u001c", i)) >= 0; i = k + 1) {
            k = s.indexOf("]", j);
            if (k < 0) {
                break;
            }

            s2 = s.substring(j + 1, k);
            vector.addElement(s2);
        }

        strArray = new String[vector.size()];
        vector.copyInto(strArray);
        return strArray;
    }

    /**
     * Picks a section by the digit weights in "(level:...)". A section starting with "[" names
     * another settings entry, which is searched in its place. Otherwise the section reads
     * "[url]name", and a line index is drawn below the length of the matching "(line:...)" field.
     */
    private void pickRandomLine(String s) {
        String region = findBorough(s, "(level:");
        int selected = randomWeightedIndex(region);
        String section = sectionPart(s, selected);
        if (section.startsWith("[")){
            String dest = section.substring(1, section.indexOf(']'));
            pickRandomLine((String) GameCore.settings.get(dest, 0));
        } else { // 选中服务器        	
            int k = section.indexOf(']');
            serverName = section.substring(k + 1); // 默认服务器
            GameCore.serverUrl = section.substring(1, k);
            String info = findBorough(s, "(line:");
            String area[] = StringUtil.split(info, ",");
            int available_lines = area[selected].length();
            lineIndex = Math.abs(random.nextInt() % available_lines);
        }
    }

    /**
     * Returns the text between delimiter and the next ')', or null when the delimiter is absent or
     * nothing lies between; "(level:123)" with "(level:" gives "123".
     */
    private static String findBorough(String infos, String delimiter) {
        int p = infos.indexOf(delimiter);
        int e = infos.indexOf(")", p);
        if (p >= 0 && e > p + delimiter.length()) {
            return infos.substring(p + delimiter.length(), e);
        }
        return null;
    }

    /**
     * Splits the text after the first '>' on "|[". The first chunk counts as entry 0 only if it
     * has a ']' past its start; otherwise entries begin at chunk 1.
     */
    private static String sectionPart(String borough, int selected) {
        int sep = borough.indexOf(">") + 1;
        String r = borough.substring(sep);
        String chunks[] = StringUtil.split(r, "|[");
        sep = chunks[0].indexOf(']');
        if (sep > 0)
            return chunks[selected];
        else
            return chunks[selected + 1];
    }

    /**
     * Treats each character as a digit weight. With weights "102" the sum is 3, a draw of 0 picks
     * index 0, and draws of 1 or 2 pick index 2, so zero-weight entries are never chosen. An
     * all-zero string falls back to a uniform pick, and null gives 0.
     */
    private int randomWeightedIndex(String border) {
        int i;
        if (border != null) {
            i = 0;
            for (int j = 0; j < border.length(); j++) {
                int digit = border.charAt(j) - 0x30;
                i += digit;
            }

            if (i == 0) {
                int len = border.length();
                int c_id = Math.abs(random.nextInt() % len);
                return c_id;
            } else {
                int c_id = Math.abs(random.nextInt() % i);
                i = 0;
                for (int j = 0; j < border.length(); j++) {
                    int digit = border.charAt(j) - 0x30;
                    i += digit;
                    if (i > c_id) {
                        return j;
                    }

                }

            }
        } 
        return 0;
    }

    
    public int bloadY;
    /**
     * bloadY cycles through 0..25; the island moves down from y 95 to 106, then up from 107 back
     * to 94, one cycle per 26 frames.
     */
    private void drawIsland(Graphics graphics) {

        if (bloadY > 24) {
            bloadY = 0;
        } else {
            bloadY++;
        }

        if (bloadY < 12) {
            graphics.drawImage(islandImage, 10, 95 + bloadY, 0);
        } else {
            graphics.drawImage(islandImage, 10, 119 - bloadY, 0);
        }
    }

    /**
     * Draws two copies of the cloud, one ending and one starting at cloudX, so they join into a
     * strip that scrolls 5 pixels left per frame. Once cloudX falls below screenWidth − cloud
     * width it jumps back to screenWidth.
     */
    private void drawClouds(Graphics graphics) {
        graphics.drawImage(backImage, 0, 0, 0);
        graphics.drawImage(cloudImage, cloudX, GameCore.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(cloudImage, cloudX, GameCore.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        cloudX -= 5;
        if (cloudX < GameCore.screenWidth - cloudImage.getWidth()){
            cloudX = GameCore.screenWidth;
        }
    }

    /**
     * Moves the light 15 pixels right per frame; with x=18 it is drawn for drawX 0..150 and resets
     * at drawX 270, an 11-of-19-frame sweep. The logo is drawn after the light, so the logo covers
     * it.
     */
    private void drawLogoBanner(Graphics graphics, int x, int y) {
        graphics.drawImage(wordImage, x + 8, y + 53, 0);
        if (x + drawX < 170) {
            graphics.drawImage(lightImage, x + drawX, y + 50, 0);
        }
        graphics.drawImage(logoImage, x, y, 0);
        drawX += 15;
        if (x + drawX > 280){
            drawX = 0;
        }
    }

    /**
     * Key handler. -1000 means no key and is returned untouched. Other codes are mapped to a game
     * action k, while the raw code i is checked for the soft keys. The method always returns
     * -1000.
     */
    public final int mapIndex(int i) { // keyPressed
    	if(i == -1000) {return -1000;}
        int k = i == -1000 ? -1000 : GameCore.mapKeyToGameAction(i);

        if(state==MENU){
            if ((k == Canvas.DOWN) || (k == Canvas.RIGHT)){
                // Moving past either end of the five menu items wraps around.
                if(selectedItem >= 4){
                    selectedItem =0;
                }else{
                    selectedItem ++;
                }                   
            }else if ((k == Canvas.UP) || (k == Canvas.LEFT)){
                if(selectedItem <= 0){
                    selectedItem =4;
                }else{
                    selectedItem --;
                }                      
            }else if ((k == Canvas.FIRE) || (i == ENTER_PRESSED)) {
                // Item 0 shows the connection status popup, item 1 the login form, item 2 help,
                // item 3 network settings and item 4 the exit screen; items 0 and 1 clear the
                // server URL first.
                if(selectedItem==0){
                	GameCore.serverUrl = null;
                    showConnectionStatus();
                } else if(selectedItem==1){
                	GameCore.serverUrl = null;
                    String nouse11="";
                    String s ;
                    String note1;
                    String sname = (String) GameCore.settings.get("usr", GameCore.tick);
                    String spass = (String) GameCore.settings.get("pwd", GameCore.tick);
                    // The form's action names "<logon", which handleMessage handles; with a stored
                    // account the fields are pre-filled with the user name and password.
                    if(sname != null && sname.charAt(0) != ((char) 0x001f)){
                        s= nouse11+ "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d";
                        s+="\u001d";    
                        s= s+sname;                    
                        s= s+"\u001e\u5bc6\u7801\u001d";
                        s+=spass;
                    }
                    else{
                        s= nouse11+ "<input2(x:\u001b<logon)(t:\u7528\u6237\u767b\u5f55)>\u7528\u6237\u540d\u001e\u5bc6\u7801";
                    }
                    note1 = s + "";
                    GameCore.pendingMessages.addElement(note1);
                }else if(selectedItem==2){
                    // The help resource is unmasked in place, using the low byte of its length,
                    // before it is decoded as UTF-8.
                    byte abyte12[] = GameCore.readResource("/t/help.dat");
                    GameCore.unmaskBytes(abyte12, (byte) (abyte12.length & 0xff));
                    try {
                        String s2 = new String(abyte12, "UTF-8");
                        GameCore.uiLayer.showText("" + s2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                } else if(selectedItem==3){
                    // The settings menu opens with the current connection mode preselected and
                    // lists the five choices as "|[index]label" entries.
                    String s = "<menu(b)(sel:" + GameCore.settingLevel
                            + ")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                    String[] options = {"代理连接1", "代理连接2", "直接连接1", "直接连接2", "自动选择"};
                    for (int j = 0; j < options.length; j++) {
                        s = s + "|[" + j + "]" + options[j];
                    }
                    GameCore.uiLayer.showText(s);
                } else if(selectedItem==4){
                    new ExitScreen2();
                }
            } 
            
        }
        else if (state == ACCOUNT_TYPE) {
            if ((k == Canvas.UP) || (k == Canvas.DOWN) || (k == Canvas.LEFT) || (k == Canvas.RIGHT)) {
                // Any direction key toggles between the two choices.
                selectedIndex ^= 1;
            } else if (k == Canvas.FIRE || (i == ENTER_PRESSED)) {
                if (selectedIndex == 0) {
                    loginType = 1;
                    GameCore.sendLogin();
                    GameCore.instance.banner.show(1, false);
                } else if (selectedIndex == 1) {
                    loginType = 2;
                    GameCore.sendLogin();
                    GameCore.instance.banner.show(1, false);
                }
            } else if (i == EXIT_PRESSED) {
                GameCore.sendCommand("\u001bback");
            }
        } else if (state == CHARACTER_OUTFIT) {
            if ((k == Canvas.UP) || (k == Canvas.DOWN) || (k == Canvas.LEFT) || (k == Canvas.RIGHT)) {
                selectedIndex ^= 1;
            } else if (k == Canvas.FIRE || (i == ENTER_PRESSED)) {
                String s = characters[selectedIndex].spriteId + "";
                // Once a character is created, Fire sends the slot number and returns to the menu;
                // before that it opens a name box whose answer comes back as a "<name" message.
                if (created) {
                    GameCore.sendCommand("" + (1 + selectedIndex));
                    state = MENU;
                    GameCore.noticeTimer = 60;
                } else {
                    GameCore.sendCommand("\u001b<input(box)(x:\u001b<name)(8)>\u8bf7\u8f93\u5165\u89d2\u8272\u540d(2~8\u5b57)");
                }
            } else if (i == EXIT_PRESSED && pendingData != null) {
                parseCharacters(pendingData);
            }
        } else if (state == CHARACTER_SELECT) {
            if ((k == Canvas.LEFT)) {
                // New turns are ignored while displayRotation is nonzero; selection wraps across
                // characterCount.
                if (displayRotation == 0) {
                    selectedIndex--;
                    displayRotation = 9;
                    rotateRight = false;
                    if (selectedIndex < 0) {
                        selectedIndex = characterCount - 1;
                    }
                }
            } else if ((k == Canvas.RIGHT)) {
                if (displayRotation == 0) {
                    selectedIndex++;
                    displayRotation = 9;
                    rotateRight = true;
                    if (selectedIndex >= characterCount) {
                        selectedIndex = FREE;
                    }
                }
            } else if (k == Canvas.FIRE || (i == ENTER_PRESSED)) {// 选中角色
                // A named character gets a confirm menu whose item sends selectChar with its
                // 1-based slot; an empty slot leads to the outfit screen to create one.
                if (characters[selectedIndex] != null && !"".equals(characters[selectedIndex].nameLines[0])) {
                    String s1 = "<menu(s)(nonum)(g:a)(c)>" + "|[" + "\u001b" + "selectChar" + (selectedIndex + 1) + "]\u8fdb\u5165\u89d2\u8272" + (selectedIndex + 1) + "";
                    GameCore.pendingMessages.addElement(s1);
                    state = CHARACTER_SELECT;
                    layoutCharacters();
                } else {
                    initCharacters();
                }
            } else if (i == EXIT_PRESSED) {
                // Dropping pendingData here means the outfit screen's Exit cannot return to this
                // list.
                GameCore.statusText = "";
                GameCore.loadProgress = 0;
                state = MENU;
                pendingData = null;
            }

        }
		return -1000;
    }

    /**
     * Pointer handler that returns null when it consumes the input. On the menu, a tap picks item
     * (y − 200) / 21, capped at 4, so y 245 picks item 2; a second tap on the same item activates
     * it. In other states taps on the soft buttons act as Enter and Exit. A hold of more than 7
     * ticks in the lower-left menu area with no UI layer open also acts as Enter.
     */
    public final int[] transformArray(int[] coords) { // respond to key at pointerpress
        if (coords != null) {
            if (state == 0) {
                if (GameCore.hitTest(coords, 140, 200, 80, 305)) {
                    selectedItem = (coords[1] - 200) / 21;
                    if (selectedItem > 4) {
                        selectedItem = 4;
                    }
                    if (lastSelected != selectedItem) {
                        lastSelected = selectedItem;
                    } else {
                        mapIndex(ENTER_PRESSED);
                    }
                }
                return null;
            } else {
                if (GameCore.hitsLeftButton(coords)) {
                    mapIndex(ENTER_PRESSED);
                } else if (GameCore.hitsRightButton(coords)) {
                    mapIndex(EXIT_PRESSED);
                }
                return null;
            }
        } else if (GameCore.dragPos != null) {
            if (state == FREE && GameCore.hitTest(GameCore.dragPos, 3, 180, 82, 315)) {
                if (GameCore.holdTicks > 7 && GameCore.uiLayer.layers.size() == 0) {
                    mapIndex(ENTER_PRESSED);
                    GameCore.dragPos = null;
                    GameCore.holdTicks = 0;
                }
            }
            return null;
        }
        return coords;
    }

    /**
     * Repeats the static initializer's registration and default login type.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        loginType = 1;
    }

    /**
     * Returns the static fields to their starting values, except that loginType becomes 0 here
     * rather than the 1 set by the static initializer.
     */
    public static void staticSuperCleaningRoutine() {
        state = 0;
        selectedItem = 0;
        loginType = 0;
        sessionReady = false;
        lineIndex = 0;
        serverName = null;
    }

}
