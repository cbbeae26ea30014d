package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 登录界面：主菜单、服务器线路选择、角色选择与创建。
public final class LoginScreen6 implements Renderer3 {
    public int lastSelected;
    public static int mode;               // 子状态，决定画什么、按键怎么映射
    public int[] positions = new int[6];  // 角色槽位绘制坐标，3 槽 × (x,y)
    public boolean[] movingRight;
    public boolean hasAccount = false;    // 本地存有用户名密码（走"快速进入"）
    public static int menuSelection;      // 主菜单当前选中项
    public SpriteRegistry[] slots;
    public int slotCount;
    public String charName;               // 正在输入的新角色名
    public String pendingData;            // 服务器推来的角色列表原文
    public boolean created;
    public String hostName;               // 显示在主菜单角落
    public int baseIndex;
    public int selectedIndex;
    public int animFrames;                // 选角色切换动画剩余帧
    public int animCountdown;
    public int animLength;
    public boolean facingRight;
    public int bobPhase;
    public int scrollX;
    public int cloudX;
    public int upperY = kc.screenHeight / 2;
    public int lowerY = kc.screenHeight * 3 / 4;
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
    public static boolean awaitingUa;
    public Random random = new Random();

    public LoginScreen6() {
        lastSelected = 0;
        if (hostName == null) {
            String s;
            int dot = (s = kc.getVersion(null)).indexOf(".");
            hostName = s.substring(0, dot);
        }
        islandImage = kc.loadImage("cgIsland");
        cloudImage = kc.loadImage("cgCloud");
        freeImage = kc.loadImage("cgFree");
        coverImage = kc.loadImage("coverMenu");
        registImage = kc.loadImage("regist");
        quickEnterImage = kc.loadImage("quickEnter");
        selectorImage = kc.loadImage("");
        backImage = kc.loadImage("cgBack");
        lightImage = kc.loadImage("cgLight");
        wordImage = kc.loadImage("cgWord");
        logoImage = kc.loadImage("cgLogo");
        positions = new int[6];
        movingRight = new boolean[3];
        kc.screenWidth = 240;
        kc.screenHeight = 320;
        movingRight[1] = true;
        puffImage = kc.loadImage("cloud");
        String s;
        if ((s = (String) kc.settings.get("", kc.frameCounter)) != null && s.charAt(0) != '\u001f') {
            hasAccount = true;
        }
        if (!hasAccount) {
            resetLayout();
        }
        slots = new SpriteRegistry[3];
        mode = 0;
        menuSelection = 0;
    }

    public final int getValue(int key) {
        if (key == -1000) {
            return -1000;
        }
        int mapped;
        if (key == -1000) {
            mapped = -1000;
        } else {
            mapped = kc.mapKeyCode(key);
        }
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
                    kc.connectionInfo = null;
                    showAccountInfo();
                } else if (menuSelection == 1) {
                    // 菜单 1：拼接本地保存的账号信息后推入消息队列
                    kc.connectionInfo = null;
                    String queryString = "";
                    str = (String) kc.settings.get("", kc.frameCounter);
                    str2 = (String) kc.settings.get("", kc.frameCounter);
                    if (str == null || str.charAt(0) == '\u001f') {
                        queryString = new StringBuffer().append(queryString).append("").toString();
                    } else {
                        queryString = new StringBuffer().append(queryString).append("").append(str).append("").append(str2).toString();
                    }
                    String str3 = new StringBuffer().append(queryString).append("").toString();
                    kc.messageQueue.addElement(str3);
                } else if (menuSelection == 2) {
                    // 菜单 2：读取资源文件并显示其文本内容
                    byte[] normalizedContext = kc.readResource("");
                    kc.unmaskBytes(normalizedContext, (byte) (normalizedContext.length & 255));
                    try {
                        str = new String(normalizedContext, "UTF-8");
                        kc.gameState.showMessage(new StringBuffer().append("").append(str).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (menuSelection == 3) {
                    str = new StringBuffer().append("").append(kc.settingLevel).append(")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528").toString();
                    String[] labels = new String[]{"", "", "", "", ""};
                    int i3 = 0;
                    while (i3 < labels.length) {
                        str = new StringBuffer().append(str).append("|[").append(i3).append("").append(labels[i3]).toString();
                        i3++;
                    }
                    kc.gameState.showMessage(str);
                } else if (menuSelection == 4) {
                    new NoticeScreen();
                }
            }
        } else if (mode == 60) {
            // 新建角色：选择性别
            if (mapped == 2 || mapped == 5 || mapped == 1 || mapped == 6) {
                selectedIndex ^= 1;
            } else if (key == -6 || mapped == 8) {
                String.valueOf(slots[selectedIndex].spriteId);
                if (created) {
                    kc.sendCommand(new StringBuffer().append("").append(selectedIndex + 1).toString());
                    mode = 0;
                    kc.messageTimer = 60;
                } else {
                    kc.sendCommand("");
                }
            } else if (key == -7 && pendingData != null) {  // 右软键：回到角色列表
                loadCharacters(pendingData);
            }
        } else if (mode == 80) {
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
                if (slots[selectedIndex] == null || "".equals(slots[selectedIndex].names[0])) {
                    // 空槽 —— 创建新角色
                    resetSlots();
                } else {
                    // 已有角色 —— 进入游戏
                    mode = 80;
                    layoutSlots();
                    kc.messageQueue.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[\u001bselectChar").append(selectedIndex + 1).append("").append(selectedIndex + 1).append("").toString());
                }
            } else if (key == -7) {                     // 右软键
                kc.pendingText = "";
                kc.updateCounter = 0;
                mode = 0;
                pendingData = null;
            }
        } else if (mode == 100) {
            // 选择性别后登录
            if (mapped == 2 || mapped == 5 || mapped == 1 || mapped == 6) {
                selectedIndex ^= 1;
            } else if (key == -6 || mapped == 8) {
                if (selectedIndex == 0) {
                    gender = 1;
                    kc.sendLogin();
                    kc.instance.menu.setState(1, false);
                } else if (selectedIndex == 1) {
                    gender = 2;
                    kc.sendLogin();
                    kc.instance.menu.setState(1, false);
                }
            } else if (key == -7) {                     // 右软键
                kc.sendCommand("");
            }
        }
        return -1000;
    }

    public final int[] remap(int[] self) {
        if (self == null) {
            if (kc.activePointer == null) {
                return self;
            }
            // 按下并保持 (仅主屏)
            if (mode == 0 && kc.isInRect(kc.activePointer, 3, 180, 82, 315) && kc.holdTicks > 7 && kc.gameState.views.size() == 0) {
                getValue(-6);
                kc.activePointer = null;
                kc.holdTicks = 0;
            }
            return null;
        }

        if (mode == 0) {
            if (kc.isInRect(self, 140, 200, 80, 305)) {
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
        if (kc.isInLeftButton(self)) {
            getValue(-6);
        } else if (kc.isInRightButton(self)) {
            getValue(-7);
        }
        return null;
    }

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
                    kc.sessionStore.put("", nameSlice);
                    kc.sessionStore.put("", passSlice);
                    awaitingUa = true;
                    kc.messageQueue.addElement("<getua>0");
                    kc.messageTimer = 60;
                }
            }
        }
        else if (line.startsWith("<r>charset")) {
            loadCharacters(line);
            kc.messageTimer = -1;
        }
        else if (line.startsWith("<r>cnt")) {
            kc.messageTimer = -1;
        }
        else if (line.startsWith("<r>finish_getua")) {
            if (kc.connectionInfo != null) {
                String s = (String) kc.settings.get("borough", kc.frameCounter);
                showServerLine(s, kc.connectionInfo);
            } else if (awaitingUa) {
                String s = (String) kc.settings.get("borough", kc.frameCounter);
                kc.messageQueue.addElement(s);
            } else {
                String s = (String) kc.settings.get("borough", kc.frameCounter);
                showServerLine(s, null);
                kc.sendCommand(new StringBuffer().append("\u001bselectLine").append(lineIndex + 1).toString());
            }
        }
        else if (line.startsWith("<r>create")) {
            resetSlots();
            kc.messageTimer = -1;
            if (line.indexOf("") > 0) {
                created = true;
            }
        }
        else if (line.startsWith("<name")) {
            // 名字非空时发送创建命令并进入性别选择界面
            if (line.length() > 5) {
                charName = line.substring(5);
                kc.sendCommand(new StringBuffer().append("<create>").append(selectedIndex + 1).append(":").append(charName).toString());
                mode = 60;
                resetLayout();
                kc.messageTimer = 60;
                kc.instance.menu.setState(1, false);
            } else {
                resetSlots();
            }
        }
        else if (line.startsWith("sendData1")) {
            kc.sendLogin();
        }
        else if (line.startsWith("sendData2")) {
            kc.sendLogin();
        }
        else if (line.startsWith("back")) {
            mode = 0;
        }
        else if (line.startsWith("setted")) {
            awaitingUa = false;
            String name = (String) kc.settings.get("", 0);
            String pass = (String) kc.settings.get("", 0);
            if (name == null || pass == null) {
                kc.gameState.active = false;
                kc.gameState.views.removeAllElements();
                kc.gameState.openMenu("");
                ((MenuView) kc.gameState.views.firstElement()).softKeyLabels = null;
                ConnectionManager.connect(null);
                kc.messageTimer = 1;
                kc.countdown = 200;
            } else {
                kc.connectionInfo = (String) kc.settings.get("cityID", kc.frameCounter);
                serverName = (String) kc.settings.get("server", kc.frameCounter);
                lineIndex = Integer.parseInt((String) kc.settings.get("line", kc.frameCounter));
                // 本地已存账号时显示上次登录的服务器
                kc.messageQueue.addElement(new StringBuffer().append("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684").append(serverName).append(lineIndex).append("").toString());
            }
        }
        else if (line.startsWith("selectLine")) {
            lineIndex = Integer.parseInt(line.substring(10));
            int i = 0;
            char code;
            if (lineIndex > 10) {
                code = (char)('a' + lineIndex - 10);
            } else {
                code = (char)('0' + lineIndex);
            }
            char[] charArr;
            (charArr = kc.connectionInfo.toCharArray())[3] = code;
            kc.connectionInfo = new String(charArr);
            String name = (String) kc.settings.get("", 0);
            String pass = (String) kc.settings.get("", 0);
            if (!awaitingUa && (name == null || pass == null)) {
                resetSlots();
                mode = 100;
            } else {
                kc.sendLogin();
            }
        }
        else if (line.startsWith("updateLine")) {
            ConnectionManager.connect(null);
            kc.messageTimer = 1;
            return 0;
        }
        else if (line.startsWith("selectChar")) {
            kc.sendCommand(new StringBuffer().append("").append(line.substring(10)).toString());
            kc.instance.menu.setState(1, false);
            return 0;
        } else {
            return 0;
        }
        return 1;
    }

    private void showAccountInfo() {
        StringBuffer sb = new StringBuffer("");
        if (hasAccount) {
            sb.append("您当前的用户名是：\u001b3");
            sb.append(kc.settings.get("", kc.frameCounter));
            sb.append("");
            sb.append(kc.settings.get("", kc.frameCounter));
            sb.append("");
        }
        sb.append("您当前的连接方式是：\u001b3");
        String[] modes = {"", "", "", ""};
        if (kc.settingLevel < 0 || kc.settingLevel > 3) {
            kc.settingLevel = 2;
        }
        sb.append(modes[kc.settingLevel]);
        sb.append("\u001b0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        kc.messageQueue.addElement(sb.toString());
    }

    private void resetSlots() {
        slots = new SpriteRegistry[3];
        int[] left = new int[0];
        int[] right = new int[0];
        slots[0] = createSlot("", 19, left);
        slots[1] = createSlot("", 18, right);
        selectedIndex = 0;
        mode = 60;
        resetLayout();
    }

    private void loadCharacters(String rawData) {
        pendingData = rawData;
        slots = new SpriteRegistry[3];
        int slotNum = 0;

        String body = rawData.substring(12);
        String[] entries = Tokenizer3.split(body, "|");

        int i = 0;
        while (i < entries.length) {

            String entry = entries[i];

            int nameStart = entry.indexOf(']');
            String charName = entries[i].substring(1, nameStart);

            entries[i] = entries[i].substring(nameStart + 1);

            int spriteIdStart = entries[i].indexOf(':');
            String spriteIdStr = entries[i].substring(spriteIdStart + 1);
            String permStr = entries[i].substring(0, spriteIdStart);
            int[] permissions = parseIntList(permStr);

            int spriteId = permissions[0];
            SpriteRegistry slot = createSlot(spriteIdStr, spriteId, permissions);
            slots[slotNum] = slot;
            slots[slotNum].tag = charName;

            slotNum++;
            i++;
        }

        slotCount = 3;
        selectedIndex = 0;
        mode = 80;
        baseIndex = 0;
        layoutSlots();
    }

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

    private static SpriteRegistry createSlot(String name, int spriteId, int[] permissions) {
        SpriteRegistry slot = new SpriteRegistry();
        slot.initialized = true;
        slot.setText(name, 1);
        slot.spriteId = (short) spriteId;
        if (permissions != null) {
            slot.appearance = permissions;
        }
        slot.layer = 1;
        if (slot.flags >= 0 && slot.flags <= 4096) { return slot; }
        slot.flags &= 4095;
        return slot;
    }

    public final void draw(Graphics gc) {
        if (kc.gameState.views.size() > 0) {
            if (mode != 80) {
                gc.setClip(0, 0, kc.screenWidth, kc.screenHeight);
                drawBackground(gc);
                drawIsland(gc);         // 绘制岛屿
                kc.instance.drawTiledBackground(gc, "", 0, 0, kc.screenWidth, kc.screenHeight);
                return;
            }
        }
        gc.setClip(0, 0, kc.screenWidth, kc.screenHeight);
        if (mode == 0) {
            // 主菜单：背景、标题、岛屿、公测、选择器、菜单项、版本号
            drawBackground(gc);
            drawBanner(gc, 18, 0);

            drawIsland(gc);
            gc.drawImage(freeImage, 0, kc.screenHeight - 5, 36);
            gc.setClip(0, 0, kc.screenWidth, kc.screenHeight);
            gc.drawImage(selectorImage, 180, 192 + menuSelection * 21, 17);
            if (hasAccount) {
                gc.drawImage(quickEnterImage, 180, 200, 17);
            } else {
                gc.drawImage(registImage, 180, 200, 17);
            }
            gc.drawImage(coverImage, 180, 221, 17);

            kc.drawOutlinedText(gc,new StringBuffer().append("").append(hostName).toString(), kc.screenWidth - 3, 3, Graphics.RIGHT | Graphics.TOP);
            return;
        }
        gc.setClip(0, 0, kc.screenWidth, kc.screenHeight);
        drawBackground(gc);
        drawIsland(gc);
        int top;
        int width;
        if (mode == 60 || mode == 110) {
            top = kc.screenHeight / 2 - kc.screenHeight * 3 / 10;
            width = kc.font.stringWidth(new StringBuffer().append("按上下键选择男女 ").toString());
            kc.instance.drawTouchFrame(gc, (kc.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
            kc.drawColoredText(gc, kc.screenWidth / 2, top - 22, new StringBuffer().append("按上下键选择男女 ").toString(), 16777215, 17);
            if (selectedIndex == 0) {
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, false);
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
            } else {
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, true);
            }
            if (pendingData == null) {
                kc.instance.drawSoftKeys(gc, "", null, false);
                return;
            }
            kc.instance.drawSoftKeys(gc, "", "", false);
            return;
        }

        // 这里就到角色选择界面了
        if (mode == 80) {
            top = kc.screenHeight / 2 - kc.screenHeight * 3 / 10;
            String title = new StringBuffer().append("").append(serverName).append(lineIndex).append("").toString();
            int titleLen = kc.font.stringWidth(title);
            int boxW = titleLen;
            int name1Len = kc.font.stringWidth("");
            if (titleLen <= name1Len) {
                boxW = name1Len;
            }
            kc.instance.drawTouchFrame(gc, (kc.screenWidth - boxW - 10) / 2, top - 25, boxW + 10, 5 + 5 + kc.fontHeight * 2);
            kc.drawColoredText(gc, kc.screenWidth / 2, top - 20, new StringBuffer().append("").append(serverName).append(lineIndex).append("").toString(), 16777215, 17);
            kc.drawColoredText(gc, kc.screenWidth / 2, top - 20 + kc.fontHeight, "", 16777215, 17);

            // 设定角色动画
            if (animFrames > 0) {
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
                    layoutSlots();
                    baseIndex = selectedIndex;
                    SpriteAnimation anim;
                    if (slots[0] != null && (anim = SpriteRegistry.getAnimation(slots[0].spriteId)) != null) {
                        animLength = anim.sequences[20].length;
                        animCountdown = animLength;
                    }
                }
            // 设定角色静态显示
            } else {
                drawSlot(gc, wrapIndex(1 + selectedIndex, 3), 3, 3, 1, kc.screenHeight / 2 - 27, kc.screenHeight / 2 - 32, 4, false);
                drawSlot(gc, wrapIndex(2 + selectedIndex, 3), 3, 3, 1, kc.screenHeight / 2 - 27, kc.screenHeight / 2 - 32, 4, false);
                drawSlot(gc, wrapIndex(0 + selectedIndex, 3), 20, 3, 1, kc.screenHeight / 2 + 17, kc.screenHeight / 2 + 12, 4, true);
            }
            kc.instance.drawSoftKeys(gc, "", "", false);
            return;
        }

        // 新账号登录前的性别选择界面
        if (mode == 100) {
            top = kc.screenHeight / 2 - kc.screenHeight * 3 / 10;
            String info = new StringBuffer().append("").append(serverName).append(lineIndex).append("").toString();
            width = kc.font.stringWidth(info);
            kc.instance.drawTouchFrame(gc, (kc.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
            kc.drawColoredText(gc, kc.screenWidth / 2, top - 22, info, 16777215, 17);
            if (selectedIndex == 0) {
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, false);
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, true);
            } else {
                drawSlot(gc, 0, 20, 3, 1, lowerY + 3, lowerY - 3, 4, false);
                drawSlot(gc, 1, 20, 3, 1, upperY + 3, upperY - 3, 4, true);
            }
            kc.instance.drawSoftKeys(gc, "", "", false);
        }
    }

    // 角色在两个界限之间上下浮动，选中的角色带名字框
    private void drawSlot(Graphics gc, int slotIdx, int centerFrame, int restFrame, int step, int limitH, int limitL, int mod, boolean idle) {
        gc.setClip(0, 0, kc.screenWidth, kc.screenHeight);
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
        if (kc.frameCounter % mod == 0) {
            noiseX = random.nextInt() % 2;
        }

        int i = slotIdx - 0;
        SpriteAnimation animation = null;
        if (slots[i] != null) {
            if (slots[i].spriteId != -1) {
                animation = SpriteRegistry.getAnimation(slots[i].spriteId);
            }
        }
        int nameboxHeight = 76;
        if (idle) {
            int cloudHeight = 10 + puffImage.getWidth();
            if (animation != null) {
                nameboxHeight = animation.maxDelay + 10 + kc.fontHeight;
            }

            Tokenizer3.drawCorners(gc, kc.cornerImage, positions[slotIdx * 2] - puffImage.getWidth() / 2,
                    positions[slotIdx * 2 + 1] - (26 + kc.fontHeight) - (nameboxHeight - 76), cloudHeight, nameboxHeight);
        }

        if (animCountdown > 0 && idle) {
            drawCharacter(gc, animation, centerFrame, positions[slotIdx * 2] + noiseX, positions[slotIdx * 2 + 1], slotIdx, animLength - animCountdown);
        } else {
            drawCharacter(gc, animation, restFrame, positions[slotIdx * 2] + noiseX, positions[slotIdx * 2 + 1], slotIdx, kc.frameCounter);
        }

        if (idle) {
            if (slots[i] != null) {
                --animCountdown;
                if (animCountdown == -20) {
                    if (animation != null) {
                        animLength = animation.sequences[centerFrame].length;
                        animCountdown = animLength;
                    }
                }
                kc.drawOutlinedText(gc, slots[i].names[0], positions[slotIdx * 2] + noiseX + 5, positions[slotIdx * 2 + 1] - 45 - (nameboxHeight - 76), 17);
            } else {
                kc.drawOutlinedText(gc, "", positions[slotIdx * 2] + noiseX + 5, positions[slotIdx * 2 + 1] - 30, 17);
            }
        }
    }

    // 选角色时沿抛物线移动的效果
    private void drawJumpingSlot(Graphics g, int idx, int centerFrame, int step, int dip, boolean reverse) {
        g.setClip(0,0,kc.screenWidth,kc.screenHeight);
        int[] ints = positions;
        ints[idx * 2] += step;
        int dx2 = positions[idx * 2] - kc.screenWidth / 2;
        if (reverse) {
            positions[idx * 2 + 1] = dx2 * dx2 / dip + kc.screenHeight / 2 + 15;
        } else {
            positions[idx * 2 + 1] = -(dx2 * dx2) / dip + kc.screenHeight / 2 - 75;
        }
        int i = idx - 0;
        SpriteAnimation animation = null;
        if (slots[i] != null && slots[i].spriteId != -1) {
            animation = SpriteRegistry.getAnimation(slots[i].spriteId);
        }
        drawCharacter(g, animation, centerFrame, positions[idx * 2], positions[idx * 2 + 1], idx, kc.frameCounter);
    }

    // 绘制云朵底座和角色动画
    private void drawCharacter(Graphics gc, SpriteAnimation animation, int frame, int posX, int posY, int slot, int animTick) {
        gc.drawImage(puffImage, posX, posY, 17);
        if (animation != null) {
            animation.draw(gc, slots[slot - 0].appearance, posX + 5, posY + 10, frame, animTick);
        }
    }

    private static int wrapIndex(int candidate, int itemCount) {
        if (candidate > 0 + itemCount - 1) {
            return candidate - itemCount;
        }
        return candidate;
    }

    private void layoutSlots() {
        positions[wrapIndex(1 + selectedIndex, 3) * 2] = kc.screenWidth / 2 - 30;
        positions[wrapIndex(1 + selectedIndex, 3) * 2 + 1] = kc.screenHeight / 2 - 30;
        positions[wrapIndex(0 + selectedIndex, 3) * 2] = kc.screenWidth / 2;
        positions[wrapIndex(0 + selectedIndex, 3) * 2 + 1] = kc.screenHeight / 2 + 15;
        positions[wrapIndex(2 + selectedIndex, 3) * 2] = kc.screenWidth / 2 + 30;
        positions[wrapIndex(2 + selectedIndex, 3) * 2 + 1] = kc.screenHeight / 2 - 30;
    }

    private void resetLayout() {
        positions[2] = kc.screenWidth / 2;
        positions[3] = upperY;
        positions[0] = kc.screenWidth / 2;
        positions[1] = lowerY;
    }

    // 根据服务器列表页确定线路
    private void showServerLine(String page, String connInfo) {
        // connInfo 为空时随机选择服务器和线路
        if (connInfo == null) {
            chooseRandomLine(page);
            return;
        }
        // connInfo 有，进选线窗口

        String result;
        int lineStart = (result = findServerEntry(page, connInfo)).indexOf("(line:");  //  找到线路位置了
        // 选线结果字符串
        MenuView.lineNames = result.substring(lineStart + 6, result.indexOf(")", lineStart));
        String[] parsed = Tokenizer3.split(result, "|[");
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

        if (!parsed[0].startsWith("|[")) {
            --selected;
        }

        MenuView.lineStatus = Tokenizer3.split(MenuView.lineNames, ",")[selected];
        MenuView.showLineMenu(null);
    }


    // 递归查找包含 part1 前三个字符的页面
    private String findServerEntry(String page, String part1) {
        int idx = page.indexOf(part1.substring(0,3));
        if (idx > 0) {
            return page;
        }
        String[]  boroughLabels = this.extractBracketNames(page);
        int i = 0;
        while (i < boroughLabels.length) {
            String foundInDeep;
            if ((foundInDeep = this.findServerEntry((String) kc.settings.get(boroughLabels[i], 0), part1)) != null) {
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
            int start = line.indexOf("", i);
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

    private void chooseRandomLine(String page) {
        String weights = extractSection(page, "");
        int choice = pickWeightedIndex(weights);
        weights.length();
        String chosenEntry = pickField(page, choice);
        if (chosenEntry.startsWith("")) {              // 选中的是子页面时递归进入
            int bracketEnd = chosenEntry.indexOf(']');
            String pageKey = chosenEntry.substring(1, bracketEnd);
            this.chooseRandomLine((String) kc.settings.get(pageKey, 0));
            return;
        }
        int bracketEnd = chosenEntry.indexOf(']');
        serverName = chosenEntry.substring(bracketEnd + 1);
        kc.connectionInfo = chosenEntry.substring(1, bracketEnd);
        String countString = extractSection(page, "(line:");
        int lineCount = Tokenizer3.split(countString, ",")[choice].length();

        lineIndex = Math.abs(random.nextInt() % lineCount);
    }

    // 取出标记 t 之后到下一个 ) 之间的内容
    private static String extractSection(String s, String t) {
        int idx = s.indexOf(t);
        int end = s.indexOf(")", idx);
        if (idx < 0 || end <= idx + t.length()) {
            return null;
        }
        return s.substring(idx + t.length(), end);
    }

    // 按下标取出 > 之后以 |[ 分隔的条目
    private static String pickField(String lines, int choice) {
        String part = lines.substring(lines.indexOf(">") + 1);
        String[] parts = Tokenizer3.split(part, "|[");

        if (parts[0].indexOf(']') > 0) {
            return parts[choice];
        }
        return parts[choice + 1];
    }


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
    public static void staticClinitSuperClone(){MultiME.classLoaded("");gender=1;}
    public static void staticSuperCleaningRoutine(){cleaningRoutine();}
    private static void cleaningRoutine(){mode=0;menuSelection=0;gender=0;
        awaitingUa=false;lineIndex=0;serverName=null;}

    private void drawBackground(Graphics gc) {
        gc.drawImage(backImage, 0, 0, 0);
        gc.drawImage(cloudImage, cloudX, kc.screenHeight - 5, 40);
        gc.drawImage(cloudImage, cloudX, kc.screenHeight - 5, 36);
        cloudX -= 5;
        if (cloudX < kc.screenWidth - cloudImage.getWidth()) {
            cloudX = kc.screenWidth;
        }
    }
    private void drawBanner(Graphics gc, int posX, int posY) {
        gc.drawImage(wordImage, 8 + posX, posY + 53, 0);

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
