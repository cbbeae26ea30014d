package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 地图: 服务器发来的地图文件与角色, 玩家用按键或触屏行走, 碰到NPC与机关时通知服务器
public final class MapView implements Renderer3 {
    public static BattleActor player;
    public static Image[] tileImages;   // /d/0..7.dat: 8x8 tiles of 16x16 each
    public byte mapCols;
    public byte mapRows;
    public byte[] cellData;             // 4 bytes a cell: tile set (low 4 bits, 15 = table tile), tile, overlay, flags
    public Tile2[] tileSets;
    public short[] tileFrameIndex;
    public byte[] triggerEntries;       // 4 bytes a trigger: tile x, tile y, id (16 bit)
    public Vector actors;
    public short followId;
    public int cameraX;
    public int cameraY;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    private int readPos;

    static {
        MultiME.classLoaded("lc");
    }

    public MapView() {
        MainCanvas3.screenWidth = 240;
        MainCanvas3.screenHeight = 259; // the touch keypad takes the rest
        this.actors = new Vector();
        this.triggerEntries = new byte[0];
    }

    private void loadMap(byte[] data) {
        MainCanvas3.gameState.statusLine = null; // a new map clears the <msg> line
        if (tileImages == null) {
            tileImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                byte[] image = MainCanvas3.readResource("/d/" + i + ".dat");
                MainCanvas3.unmaskBytes(image, (byte) (image.length & 255));
                tileImages[i] = Image.createImage(image, 0, image.length);
            }
        }
        this.actors.removeAllElements();
        int setCount = data[2] & 15;
        int setTable = word(data, 4);
        this.tileSets = new Tile2[setCount];
        for (int i = 0; i < setCount; i++) {
            int offset = word(data, setTable + 4 * i);
            int length = word(data, setTable + 4 * i + 2);
            if (offset == 0) {
                byte[] file = MainCanvas3.readResource("/d/" + length + ".tij");
                this.tileSets[i] = new Tile2(file, 2, file.length - 2);
            } else {
                this.tileSets[i] = new Tile2(data, offset, length);
            }
        }
        int frameTable = word(data, 8);
        this.tileFrameIndex = new short[data[6] & 255];
        for (int i = 0; i < this.tileFrameIndex.length; i++) {
            this.tileFrameIndex[i] = (short) word(data, frameTable + 3 * i + 1);
        }
        this.triggerEntries = new byte[(data[14] & 255) * 4];
        System.arraycopy(data, word(data, 16), this.triggerEntries, 0, this.triggerEntries.length);
        this.mapCols = data[18];
        this.mapRows = data[19];
        this.cellData = new byte[this.mapCols * this.mapRows * 4];
        System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);
        this.viewWidth = Math.min(16 * this.mapCols, MainCanvas3.screenWidth);
        this.viewHeight = Math.min(16 * this.mapRows, MainCanvas3.screenHeight);
        this.offsetX = (MainCanvas3.screenWidth - this.viewWidth) / 2;
        this.offsetY = (MainCanvas3.screenHeight - this.viewHeight) / 2;
        MainCanvas3.inputLocked = false;
        MainCanvas3.messageTimer = -1; // what the wait bar waited for has come
        MainCanvas3.instance.menu.startFade(5, false);
    }

    private static int word(byte[] data, int pos) {
        return (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
    }

    public final byte encode(Vector queue) {
        if (MainCanvas3.pauseFlag) {
            // the map file asked for: hold the messages until it comes
            if (MainCanvas3.pendingCacheKey == null || MainCanvas3.pendingCacheData == null) {
                return -1;
            }
            loadMap(MainCanvas3.pendingCacheData);
            MainCanvas3.sendMapRequest();
            MainCanvas3.pauseFlag = false;
        }
        int i = 0;
        while (i < queue.size()) {
            Object message = queue.elementAt(i);
            byte result = message instanceof byte[] ? applyPacket((byte[]) message) : runCommand((String) message);
            if (result != 0) {
                if (queue.size() > i) {
                    queue.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            i++;
        }
        return 0;
    }

    private byte runCommand(String command) {
        if (command.startsWith("<r>walk")) {
            this.followId = (short) Integer.parseInt(command.substring(8).trim());
            player = findActor(this.followId);
            return 1;
        } else if (command.equals("<r>cnt")) {
            MainCanvas3.inputLocked = false;
            MainCanvas3.messageTimer = -1;
            MainCanvas3.instance.menu.active = false;
            return 1;
        } else if (command.startsWith("<r>combat")) {
            MainCanvas3.instance.menu.startFade(Math.abs(MainCanvas3.random.nextInt() % 3) + 2, false);
            BattleScene battle = new BattleScene();
            battle.myId = Integer.parseInt(command.substring(10).trim());
            battle.background = Image.createImage(MainCanvas3.screenWidth, MainCanvas3.screenHeight);
            drawTiles(battle.background.getGraphics());
            MainCanvas3.activeScreen = battle;
            return -2;
        }
        return (byte) (command.startsWith("<r>") ? 1 : 0);
    }

    // 1: the map's name (its file comes from the cache or is asked for); 4: the actors on it
    private byte applyPacket(byte[] packet) {
        if (packet.length < 3) {
            return 1;
        }
        this.readPos = 3;
        if (packet[2] == 1) {
            // the name's length byte is stored with 128 added
            String name = packet.length < 4 ? "" : new String(packet, 4, Math.min((packet[3] & 255) - 128, packet.length - 4)).trim();
            if (name.length() < 3) {
                return 1;
            }
            name = name.substring(0, name.length() - 2) + "sj";
            byte[] file = (byte[]) MainCanvas3.dataCache.get(name, MainCanvas3.frameCounter);
            if (file == null) {
                MainCanvas3.sendCommand("#map 60 " + name);
                MainCanvas3.pauseFlag = true;
                MainCanvas3.messageTimer = 60;
                return -1;
            }
            loadMap(file);
        } else if (packet[2] == 4) {
            while (this.readPos < packet.length - 6) {
                BattleActor actor = new BattleActor();
                actor.initialized = true;
                String name = readText(packet);
                actor.spriteId = (short) readNumber(packet);
                actor.direction = (byte) readNumber(packet);
                actor.actorId = (short) readNumber(packet);
                actor.setText(name, actor.actorId);
                actor.tileX = readNumber(packet);
                actor.tileY = readNumber(packet);
                actor.x = actor.tileX * 16;
                actor.y = actor.tileY * 16;
                this.actors.addElement(actor);
            }
        }
        return 1;
    }

    // 127 marks a two-byte little-endian number; a smaller byte is the number itself
    private int readNumber(byte[] data) {
        int pos = this.readPos;
        if (data[pos] == 127) {
            this.readPos = pos + 3;
            return word(data, pos + 1);
        }
        this.readPos = pos + 1;
        return data[pos];
    }

    // an actor's name: the length byte is stored with 128 added and counts a closing zero
    private String readText(byte[] data) {
        int length = (data[this.readPos] & 255) - 128;
        String text = "";
        try {
            text = new String(data, this.readPos + 1, length - 1, "UTF-8").trim();
        } catch (Exception e) {
        }
        this.readPos += length + 1;
        return text;
    }

    private BattleActor findActor(int id) {
        for (int i = 0; i < this.actors.size(); i++) {
            BattleActor actor = (BattleActor) this.actors.elementAt(i);
            if (actor.actorId == id) {
                return actor;
            }
        }
        return null;
    }

    private int triggerAt(int tileX, int tileY) {
        for (int i = 0; i < this.triggerEntries.length; i += 4) {
            if (this.triggerEntries[i] == tileX && this.triggerEntries[i + 1] == tileY) {
                return word(this.triggerEntries, i + 2);
            }
        }
        return 0;
    }

    // every frame: the actors walk on; a key sends its lookup or walks the player one tile
    public final int getValue(int key) {
        for (int i = 0; i < this.actors.size(); i++) {
            BattleActor actor = (BattleActor) this.actors.elementAt(i);
            actor.x += Math.max(-4, Math.min(4, actor.tileX * 16 - actor.x));
            actor.y += Math.max(-4, Math.min(4, actor.tileY * 16 - actor.y));
        }
        if (key == -1000 || player == null) {
            return key;
        }
        int digit = key - 48;
        int direction = MainCanvas3.mapKeyCode(key);
        if (digit == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9) {
            MainCanvas3.sendCommand("\u001c" + digit);
        } else if (key == -6) {
            MainCanvas3.sendCommand("\u001c1");
        } else if (key == -7) {
            MainCanvas3.sendCommand("\u001c0");
        } else if ((direction == 1 || direction == 6 || direction == 2 || direction == 5)
                && player.x == player.tileX * 16 && player.y == player.tileY * 16) {
            walk(direction);
        }
        return -1000;
    }

    // one tile up (1), down (6), left (2) or right (5): an NPC there is talked to, a trigger there fires
    private void walk(int direction) {
        int x = player.tileX + (direction == 2 ? -1 : direction == 5 ? 1 : 0);
        int y = player.tileY + (direction == 1 ? -1 : direction == 6 ? 1 : 0);
        player.direction = (byte) direction;
        if (x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows) {
            return;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            BattleActor actor = (BattleActor) this.actors.elementAt(i);
            if (actor.actorId >= 1000 && actor.tileX == x && actor.tileY == y) {
                talkTo(actor);
                return;
            }
        }
        int trigger = triggerAt(x, y);
        if (trigger != 0) {
            MainCanvas3.inputLocked = true;
            MainCanvas3.sendCommand("t l " + trigger);
        }
        player.tileX = x;
        player.tileY = y;
    }

    private void talkTo(BattleActor npc) {
        MainCanvas3.inputLocked = true;
        MainCanvas3.sendCommand("o 1 " + npc.actorId);
        MainCanvas3.messageTimer = 60;
    }

    // a tap on an NPC near the player talks to it, the keypad below the map is its keys, elsewhere a step toward it
    public final int[] remap(int[] touch) {
        if (touch == null || player == null) {
            return null;
        }
        if (MainCanvas3.handlePadTouch(this)) {
            return null;
        }
        if (MainCanvas3.isInLeftButton(touch)) {
            getValue(-6);
            return null;
        }
        if (MainCanvas3.isInRightButton(touch)) {
            getValue(-7);
            return null;
        }
        int tileX = (touch[0] - this.offsetX + this.cameraX) / 16;
        int tileY = (touch[1] - this.offsetY + this.cameraY) / 16;
        for (int i = this.actors.size() - 1; i >= 0; i--) {
            BattleActor actor = (BattleActor) this.actors.elementAt(i);
            if (actor.actorId >= 1000 && actor.tileX == tileX && (actor.tileY == tileY || actor.tileY == tileY + 1)
                    && Math.abs(player.tileX - actor.tileX) < 4 && Math.abs(player.tileY - actor.tileY) < 4) {
                talkTo(actor);
                return null;
            }
        }
        int dx = tileX - player.tileX;
        int dy = tileY - player.tileY;
        if ((dx != 0 || dy != 0) && player.x == player.tileX * 16 && player.y == player.tileY * 16) {
            walk(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 5) : (dy < 0 ? 1 : 6));
        }
        return null;
    }

    private void drawTiles(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        if (this.cellData == null) {
            return;
        }
        for (int row = this.cameraY / 16; row <= (this.cameraY + this.viewHeight) / 16 && row < this.mapRows; row++) {
            for (int col = this.cameraX / 16; col <= (this.cameraX + this.viewWidth) / 16 && col < this.mapCols; col++) {
                int cell = (row * this.mapCols + col) * 4;
                int x = col * 16 - this.cameraX + this.offsetX;
                int y = row * 16 - this.cameraY + this.offsetY;
                int set = this.cellData[cell] & 15;
                if (set < 15) {
                    this.tileSets[set].draw(g, x, y, this.cellData[cell + 1], MainCanvas3.frameCounter);
                } else {
                    drawTableTile(g, this.cellData[cell + 1] & 255, x, y);
                }
                drawTableTile(g, this.cellData[cell + 2] & 255, x, y);
            }
        }
        g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
    }

    private void drawTableTile(Graphics g, int entry, int x, int y) {
        if (entry < 255 && entry < this.tileFrameIndex.length) {
            int tile = this.tileFrameIndex[entry];
            g.setClip(x, y, 16, 16);
            g.drawImage(tileImages[(tile >> 6) & 7], x - 16 * ((tile & 63) % 8), y - 16 * ((tile & 63) / 8), 20);
        }
    }

    public final void draw(Graphics g) {
        if (player != null) {
            this.cameraX = Math.max(0, Math.min(this.mapCols * 16 - this.viewWidth, player.x + 8 - this.viewWidth / 2));
            this.cameraY = Math.max(0, Math.min(this.mapRows * 16 - this.viewHeight, player.y + 8 - this.viewHeight / 2));
        }
        drawTiles(g);
        for (int i = 0; i < this.actors.size(); i++) {
            BattleActor actor = (BattleActor) this.actors.elementAt(i);
            int x = actor.x - this.cameraX + this.offsetX + 8;
            int y = actor.y - this.cameraY + this.offsetY + 16;
            SpriteAnimation sprite = BattleActor.loadSprite(actor.spriteId);
            if (sprite != null) {
                sprite.draw(g, actor.frames, x, y, actor.direction, MainCanvas3.frameCounter);
                actor.spriteHeight = sprite.maxDelay;
            }
            MainCanvas3.drawOutlinedText(g, actor.names[0], x, y - actor.spriteHeight - MainCanvas3.fontHeight, 17);
        }
        g.setClip(0, MainCanvas3.screenHeight, MainCanvas3.screenWidth, 100);
        g.drawImage(MainCanvas3.getCachedImage("key"), 0, MainCanvas3.screenHeight, 20);
        g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        boolean menuOpen = false;
        for (int i = 0; i < MainCanvas3.gameState.menus.size(); i++) {
            if (MainCanvas3.gameState.menus.elementAt(i) instanceof MenuView) {
                menuOpen = true;
                break;
            }
        }
        if (!menuOpen) {
            MainCanvas3.instance.drawSoftKeys(g, "菜单", "系统", false);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("lc");
    }

    public static void staticSuperCleaningRoutine() {
        player = null;
        tileImages = null;
    }
}
