/*
 * Runs one map screen of a networked game. It decodes a binary map into tile, object and portal
 * tables, and keeps a Vector of Actor3 figures that the server adds, moves and removes through
 * byte packets and "<r>" text commands. It also plays queued "<a>" story lines one at a time.
 * readByte drains the incoming message Vector through handlePacket and handleCommand. Each frame,
 * mapValue advances story, actors and key input, transform turns touches into key codes, and draw
 * paints the frame, reusing the cached map image in mapBuffer and redrawing only the tiles a
 * scroll exposes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Map screen: loads map data, runs the actors and story scripts, and draws the map, actors and HUD.
 */
public final class MapScene7 implements Renderable {
    /**
     * Tick at which parseMap last ran; drawActor waits 50 ticks past it before drawing a fallback
     * figure for an actor whose sprite is still missing.
     */
    public int mapLoadTime;
    /**
     * Set to -200 by the first constructor while it is 0, and reset to 0 by
     * staticSuperCleaningRoutine so the next constructor sets it again.
     */
    public static int killTimer;
    /**
     * Starts at 200; "<r>killcycle n" replaces it with n*1000/150, so n = 3 gives 20.
     */
    public static int killCycle;
    /**
     * Map size in 16-pixel tiles, read from header bytes 18 and 19; tileData holds width*height
     * cells of 4 bytes each.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Pixel size of the visible map area: the screen size, capped at the map's own pixel size so a
     * small map is not over-scrolled.
     */
    public int viewWidth;
    public int viewHeight;
    public Vector actors;
    /**
     * Id of the actor that direction keys move and the camera follows; set by "<r>walk" and
     * "<r>follow".
     */
    public short playerId;
    /**
     * Tick when a held walk started, or -1 when none is held; mapValue repeats the step while it
     * is positive. Being volatile, writes from one thread are seen by the others.
     */
    public volatile int moveTime;
    /**
     * Second full-screen image; scrollMap draws the shifted map into it and then swaps it with
     * mapBuffer. Both are static, so every instance shares them.
     */
    public static Image backBuffer;
    public Graphics backGraphics;
    /**
     * Holds the map layer for the view at drawnViewX/drawnViewY; draw copies it to the screen each
     * frame, and the battle screen borrows it as a background.
     */
    public static Image mapBuffer;
    /**
     * True until redrawMap first fills mapBuffer; while set, scrollMap draws nothing, so the frame
     * stays black under the actors.
     */
    public static boolean mapNotReady;
    public Graphics mapGraphics;
    /**
     * Walking from keys is allowed only while this is 0; "<r>stop" sets -4, which loadMap keeps,
     * and "<r>follow" sets -3.
     */
    public byte walkState;
    public int monsterId;
    /**
     * Cursor shared by readValue and readString: each call moves it past what it read, and callers
     * pass it back as the next position.
     */
    public int readPos;
    /**
     * Top-left of the view in map pixels, kept inside the map by setView; drawnViewX/Y record the
     * view that mapBuffer currently shows.
     */
    public int viewX;
    public int viewY;
    public int drawnViewX;
    public int drawnViewY;
    /**
     * One TileSprite3 per tile layer; cells whose layer nibble is below 15 are drawn through it
     * with the current tick as the frame.
     */
    public TileSprite3[] animatedTiles;
    public static Image[] tileSheets;
    /**
     * Per tile number: its extra animation frame count and its sheet index. An index below 512
     * selects a 16-pixel cell in tileSheets (64 per sheet, 8 by 8); 512 and above selects a strip
     * in extraTileSheets (16 per sheet).
     */
    public byte[] tileFrameCounts;
    public short[] tileIndices;
    public Image[] extraTileSheets;
    /**
     * 12 bytes per object: byte 0 is its image's index in objectImages, bytes 4-5 and 6-7 are
     * little-endian x and y in map pixels, 8-9 its width and height, 10 a visible flag and 11 its
     * id.
     */
    public byte[] mapObjects;
    public Vector objectImages;
    /**
     * 4 bytes per portal: tile column, tile row, then a little-endian 16-bit target code that
     * portalAt and areaNameAt interpret.
     */
    public byte[] portals;
    /**
     * Alternating entries: an Integer area code followed by its String name, filled by "<r>tns".
     */
    public Vector areaNames = new Vector();
    public String currentAreaName;
    /**
     * 4 bytes per cell in row-major order. Byte 0 has the layer in its low nibble (15 means a
     * plain tile) and the elevation in its high nibble. Byte 1 is the base tile, byte 2 the upper
     * tile (255 for none), and bit 0x80 of byte 3 draws the upper tile above the actors.
     */
    public byte[] tileData;
    /**
     * [col, row] byte pairs of cells that change with the tick; the cached mapBuffer cannot show
     * them, so drawAnimatedCells repaints them every frame.
     */
    public Vector animatedCells;
    /**
     * Object id, mode, target x and target y from "<r>anim"; while set, draw moves that object a
     * step each frame.
     */
    public int[] objectAnimation;
    public static Actor3 player;
    public int offsetX;
    public int offsetY;
    /**
     * Pending "<a>" lines; while non-null a story is running, key input is swallowed and the
     * camera stops following the player.
     */
    public Vector storyScript;
    /**
     * Running story step as [type, counter, ...]: 1 shake, 2 camera pan, 3 timed dialog, 4 pause,
     * 5 map travel; null when the next line may be taken.
     */
    public int[] storyAction;
    public String storyEndArg;
    public Image storyIcon;
    public String overlayName;
    /**
     * Countdown in draw frames (10 per second of the "<r>wait" value), -1 when idle; waitTotal
     * keeps the start value to size the progress bar.
     */
    public static int waitTicks;
    public static int waitTotal;
    public String waitCommand;
    public String waitText;
    /**
     * Random translation currently applied to MainCanvas2.offscreenGraphics by the shake step; it
     * is undone before each new one.
     */
    public int shakeX;
    public int shakeY;
    public boolean showStoryIcon = true;
    public Image titleImage;
    public Image leaderFrame;
    public Image chatImage;
    public Image memberFrame;
    public int scrollOffset;
    /**
     * Reused parts array for the status portraits: slot 0 holds the sprite and slot 1 the part,
     * the rest stay 0.
     */
    public int[] partsBuffer = new int[7];
    public int[] barFillColors = {16751913, 16767744, 16345600};
    public Image digitsImage;

    static {
        // The same two statements are repeated in staticClinitSuperClone, so static state can be
        // restored without loading the class again.
        MultiME.classLoaded("jh");
        waitTicks = -1;
    }

    /**
     * Fixes the screen at 240 by 259 pixels and loads the HUD images. The two map buffers are
     * static and made only when absent, so later instances reuse them.
     */
    public MapScene7() {
        // Set before the buffers are created, since both images take these sizes.
        MainCanvas2.screenWidth = 240;
        MainCanvas2.screenHeight = 259;
        actors = new Vector();
        animatedCells = new Vector();
        if (killTimer == 0) {
            killCycle = 200;
            killTimer = -200;
        }
        titleImage = MainCanvas2.loadImage("title");
        memberFrame = MainCanvas2.loadImage("b2");
        leaderFrame = MainCanvas2.loadImage("b1");
        chatImage = MainCanvas2.loadImage("chat");
        digitsImage = MainCanvas2.loadImage("snum");
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        }
        // A new screen starts with no drawn map, so scrollMap skips the map until redrawMap has
        // run.
        mapNotReady = true;
    }

    /**
     * Loads eight tile sheets once and keeps them in the static array. Each resource is passed
     * through MainCanvas2.xorUnchainBytes, keyed by the low byte of its length, before it is
     * decoded as an image.
     */
    private static void loadTileSheets() {
        if (tileSheets == null) {
            tileSheets = new Image[8];
            for (int i = 0; i < 8; i++) {
                byte[] data = MainCanvas2.readResource("/d/" + i + ".dat");
                MainCanvas2.xorUnchainBytes(data, (byte) (data.length & 0xff));
                tileSheets[i] = Image.createImage(data, 0, data.length);
            }
        }
    }

    /**
     * Rebuilds every map table from one resource. Header bytes 2, 6, 10 and 14 give the counts of
     * layers, tiles, objects and portals. Bytes 4-5, 8-9, 12-13 and 16-17 give little-endian
     * offsets of their tables, bytes 18-19 give the size, and cell data starts at byte 20.
     */
    private void parseMap(byte[] data) {
        mapLoadTime = MainCanvas2.tick;
        loadTileSheets();
        // Actors and animated cells belong to the old map, so they are emptied before the new
        // tables are built.
        actors.removeAllElements();
        animatedCells.removeAllElements();
        mapObjects = new byte[0];
        objectImages = null;
        int layerCount = data[2] & 0xf;
        int layerTable = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
        animatedTiles = new TileSprite3[layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            // Each layer entry is 4 bytes, offset then length, both little-endian; for example
            // bytes 0x10 0x02 give offset 0x0210 = 528.
            int offset = (data[layerTable + 4 * layer] & 0xff) + ((data[layerTable + 4 * layer + 1] & 0xff) << 8);
            int length = (data[layerTable + 4 * layer + 2] & 0xff) + ((data[layerTable + 4 * layer + 3] & 0xff) << 8);
            if (offset == 0) {
                // the tile set lives in its own resource, numbered by the length field
                byte[] external = MainCanvas2.readResource("/d/" + length + ".tij");
                animatedTiles[layer] = new TileSprite3(external, 2, external.length - 2);
            } else {
                animatedTiles[layer] = new TileSprite3(data, offset, length);
            }
        }
        int tileCount = data[6] & 0xff;
        int tileTable = (data[8] & 0xff) + ((data[9] & 0xff) << 8);
        tileFrameCounts = new byte[tileCount];
        tileIndices = new short[tileCount];
        short maxIndex = 0;
        // Each tile entry is 3 bytes: frame count, then a little-endian sheet index; the largest
        // index decides whether extra sheets follow.
        for (int tile = 0; tile < tileCount; tile++) {
            tileFrameCounts[tile] = data[tileTable + tile * 3];
            tileIndices[tile] = (short) (data[tileTable + tile * 3 + 1] & 0xff);
            tileIndices[tile] += (data[tileTable + tile * 3 + 2] & 0xff) << 8;
            if (tileIndices[tile] > maxIndex) {
                maxIndex = tileIndices[tile];
            }
        }
        // Extra sheets hold 16 tiles each, so their number is (maxIndex - 511) / 16 rounded up;
        // for example maxIndex 540 gives 29 tiles and 2 sheets. Their 4-byte offset/length table
        // sits right after the tile table.
        if (maxIndex >= 512) {
            int sheetCount = (maxIndex - 512 + 1) / 16;
            if ((maxIndex - 512 + 1) % 16 != 0) {
                sheetCount++;
            }
            extraTileSheets = new Image[sheetCount];
            int sheetTable = tileTable + tileCount * 3;
            for (int sheet = 0; sheet < sheetCount; sheet++) {
                int offset = (data[sheetTable + 4 * sheet] & 0xff) + ((data[sheetTable + 4 * sheet + 1] & 0xff) << 8);
                int length = (data[sheetTable + 4 * sheet + 2] & 0xff) + ((data[sheetTable + 4 * sheet + 3] & 0xff) << 8);
                extraTileSheets[sheet] = Image.createImage(data, offset, length);
            }
        } else {
            extraTileSheets = null;
        }
        int objectCount;
        // Object records are copied whole, then byte 0 of each is overwritten with the index of
        // its decoded image in objectImages.
        if ((objectCount = data[10] & 0xff) > 0) {
            objectImages = new Vector();
            int objectTable = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
            mapObjects = new byte[objectCount * 12];
            System.arraycopy(data, objectTable, mapObjects, 0, mapObjects.length);
            for (int object = 0; object < objectCount; object++) {
                int imageOffset = (data[objectTable + 12 * object] & 0xff) + ((data[objectTable + 12 * object + 1] & 0xff) << 8);
                int imageLength = (data[objectTable + 12 * object + 2] & 0xff) + ((data[objectTable + 12 * object + 3] & 0xff) << 8);
                boolean found = false;
                // objectImages holds (offset, image) pairs; reuse an image already decoded
                for (int k = 0; k < objectImages.size(); k += 2) {
                    if (imageOffset == ((Integer) objectImages.elementAt(k)).intValue()) {
                        // k is the offset entry, so k + 1 is the image beside it; two objects
                        // sharing offset 300 both get index 1 when that image was the first one
                        // decoded.
                        mapObjects[object * 12] = (byte) (k + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    objectImages.addElement(new Integer(imageOffset));
                    objectImages.addElement(Image.createImage(data, imageOffset, imageLength));
                    // size() - 1 is the image just added, the second of the new pair.
                    mapObjects[object * 12] = (byte) (objectImages.size() - 1);
                }
            }
        }
        int portalCount = data[14] & 0xff;
        int portalTable = (data[16] & 0xff) + ((data[17] & 0xff) << 8);
        portals = new byte[portalCount * 4];
        System.arraycopy(data, portalTable, portals, 0, portals.length);
        mapWidth = data[18];
        mapHeight = data[19];
        // tileData is sized from the header size alone, so the resource must hold width*height*4
        // cell bytes from byte 20.
        tileData = new byte[mapWidth * mapHeight * 4];
        System.arraycopy(data, 20, tileData, 0, tileData.length);
        // Collects cells that change over time: a layer sprite with more than one frame, or a
        // plain or upper tile with a frame count above 0 whose upper tile is not in the
        // over-actors set. Each cell is added at most once, thanks to the continue statements.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = (row * mapWidth + col) * 4;
                int layer;
                if ((layer = tileData[cell] & 0xf) < 15) {
                    if (animatedTiles[layer].frameCount > 1) {
                        byte[] cellPos = new byte[2];
                        cellPos[0] = (byte) col;
                        cellPos[1] = (byte) row;
                        animatedCells.addElement(cellPos);
                        continue;
                    }
                } else {
                    int tile;
                    if ((tile = tileData[cell + 1] & 0xff) < 255 && (tileData[cell + 3] & 0x80) == 0
                            && tileFrameCounts[tile] > 0) {
                        byte[] cellPos = new byte[2];
                        cellPos[0] = (byte) col;
                        cellPos[1] = (byte) row;
                        animatedCells.addElement(cellPos);
                        continue;
                    }
                }
                int upperTile;
                if ((upperTile = tileData[cell + 2] & 0xff) < 255 && (tileData[cell + 3] & 0x80) == 0
                        && tileFrameCounts[upperTile] > 0) {
                    byte[] cellPos = new byte[2];
                    cellPos[0] = (byte) col;
                    cellPos[1] = (byte) row;
                    animatedCells.addElement(cellPos);
                }
            }
        }
        // A map narrower or shorter than the screen is centred: 10 tiles wide gives 160 pixels, so
        // viewWidth is 160 and offsetX is (240 - 160) / 2 = 40.
        viewWidth = 16 * mapWidth > MainCanvas2.screenWidth ? MainCanvas2.screenWidth : 16 * mapWidth;
        viewHeight = 16 * mapHeight > MainCanvas2.screenHeight ? MainCanvas2.screenHeight : 16 * mapHeight;
        if (16 * mapHeight < MainCanvas2.screenHeight) {
            offsetY = (MainCanvas2.screenHeight - 16 * mapHeight) / 2;
        } else {
            offsetY = 0;
        }
        if (16 * mapWidth < MainCanvas2.screenWidth) {
            offsetX = (MainCanvas2.screenWidth - 16 * mapWidth) / 2;
        } else {
            offsetX = 0;
        }
        // Restores font and full-screen clip on the shared offscreen Graphics after loading.
        MainCanvas2.offscreenGraphics.setFont(MainCanvas2.font);
        MainCanvas2.offscreenGraphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
    }

    /**
     * Called once per frame with a key code, or -1000 for no key. It steps the story, updates
     * actors, handles the key and any held walk, and returns -1000 when the key was used and the
     * key otherwise.
     */
    public final int mapValue(int key) {
        if (storyScript != null) {
            // A negative stepStory result means the script ended; clearing storyScript hands
            // control back to the player.
            if (stepStory() < 0) {
                storyScript = null;
                storyIcon = null;
            }
            // While a story runs, the player's key is dropped for this frame.
            key = -1000;
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor3 actor = (Actor3) actors.elementAt(i);
            // When MainCanvas2.loaded is false only actors with ids below 1000 are updated; while
            // it is true (a story has started) ids 800 to 849 are skipped instead. Skipped actors
            // may only turn.
            if (!MainCanvas2.loaded && actor.id < 1000 || MainCanvas2.loaded && (actor.id >= 850 || actor.id < 800)) {
                // A result of 2 from update asks for one half-tile step toward the actor's target
                // through stepActor.
                if (actor.update(this) == 2) {
                    stepActor(actor);
                }
                if (actor.id == playerId && storyScript == null) {
                    // posX and posY count 8-pixel half tiles, so times 8 gives pixels; the view is
                    // centred on the player and clamped by setView.
                    setView(actor.posX * 8 - viewWidth / 2, actor.posY * 8 - viewHeight / 2);
                }
            } else if (actor.randomTurn && MainCanvas2.tick % 40 == 0) {
                // Every 40 ticks an idle actor with randomTurn faces a random even direction, 0,
                // 2, 4 or 6.
                actor.direction = (byte) (Math.abs(MainCanvas2.random.nextInt() % 4) * 2);
            }
        }
        if (key != -1000) {
            int action = MainCanvas2.mapKeyCode(key);
            if (!MainCanvas2.paused) {
                int digit;
                if ((digit = key - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    if (digit == 5) {
                        MainCanvas2.sendCommand("~" + digit);
                    } else if (key == -6) {
                        MainCanvas2.sendCommand("\u001c1");
                    } else if (key == -7) {
                        MainCanvas2.sendCommand("\u001c0");
                    } else if (action == 1 || action == 6 || action == 2 || action == 5) {
                        if (player == null) {
                            player = findActor(playerId);
                        }
                        // A walk starts only when the player is visible, walking is allowed and
                        // the previous step has reached its target; otherwise the key is ignored.
                        if (player != null && player.visible && walkState == 0 && player.posX == player.targetX
                                && player.posY == player.targetY) {
                            player.walk(action, this, true, MainCanvas2.pointerDown, false);
                            moveTime = MainCanvas2.tick;
                        }
                    }
                } else {
                    MainCanvas2.sendCommand("\u001c" + String.valueOf(digit));
                }
                key = -1000;
            } else if (MainCanvas2.gameLogic.popups.size() == 0) {
                MainCanvas2.messageQueue.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }
        // Releasing the pointer ends a held walk: moveTime drops to -1 and the player gets one
        // more update.
        if (!MainCanvas2.pointerDown && moveTime > 0 && MainCanvas2.tick > moveTime) {
            moveTime = -1;
            if (player != null) {
                player.update(this);
            }
            key = -1000;
        }
        // A held walk repeats one tick after it began, and only when the player stands on a whole
        // tile (both half-tile coordinates even), so steps run tile by tile.
        if (moveTime > 0 && walkState == 0) {
            // Pausing cancels the held walk and returns the key untouched.
            if (MainCanvas2.paused) {
                moveTime = -1;
                return key;
            }
            if (MainCanvas2.tick > moveTime + 1) {
                if (player == null) {
                    player = findActor(playerId);
                }
                if (player != null && player.posX % 2 == 0 && player.posY % 2 == 0) {
                    player.walk(player.lastDirection, this, true, false, false);
                }
            }
        }
        return key;
    }

    /**
     * Turns a touch point into a key for mapValue. It returns null when the touch was used, or
     * when point is null, and returns the point only when no direction could be chosen.
     */
    public final int[] transform(int[] point) {
        if (point != null) {
            // The player's position in screen pixels, using the same mapping as draw.
            int playerX = player.posX * 8 + offsetX - viewX;
            int playerY = player.posY * 8 + offsetY - viewY;
            int action = -1000;
            int keyCode = -1000;
            // Touches on the on-screen keypad are handled by MainCanvas2 and end here.
            if (MainCanvas2.hitKeypad(this)) {
                return null;
            }
            if (MainCanvas2.isLeftSoftKey(point)) {
                mapValue(-6);
            } else if (MainCanvas2.isRightSoftKey(point)) {
                mapValue(-7);
            }
            // Touches on the player's 16 by 32 box above its feet choose no direction; elsewhere
            // portals and then talkable actors get the touch first.
            if (!MainCanvas2.pointInRect(point, playerX, playerY - 16, 16, 32)) {
                if (touchPortal(point)) {
                    return null;
                }
                if (touchActor(point)) {
                    return null;
                }
                int x = point[0];
                int y;
                // The longer axis from player to touch picks the direction. A touch at (100, 50)
                // with the player at (110, 120) has dx 10 and dy 70, so it walks up (action 1).
                if ((y = point[1]) < playerY && Math.abs(playerX - x) <= Math.abs(playerY - y)) {
                    action = 1;
                } else if (y > playerY && Math.abs(playerX - x) <= Math.abs(playerY - y)) {
                    action = 6;
                } else if (x < playerX && Math.abs(playerX - x) > Math.abs(playerY - y)) {
                    action = 2;
                } else {
                    if (x <= playerX || Math.abs(playerX - x) <= Math.abs(playerY - y)) {
                        return point;
                    }
                    action = 5;
                }
            }
            if (action != -1000) {
                // The game action goes through the canvas key mapping and back through mapValue,
                // so touch and keys share one path.
                keyCode = MainCanvas2.instance.getKeyCode(action);
            }
            if (keyCode != -1000) {
                mapValue(keyCode);
            }
            // A held pointer starts the repeat timer that mapValue uses to keep walking.
            if (MainCanvas2.lastPointer != null) {
                moveTime = MainCanvas2.tick;
            }
        }
        return null;
    }

    /**
     * Only the first portal whose 16-pixel screen cell holds the touch decides. It acts on a
     * double click when the player is within 2 tiles on both axes, and only for target codes whose
     * last digit is not 0.
     */
    private boolean touchPortal(int[] point) {
        for (int i = 0; i < portals.length / 4; i++) {
            if (MainCanvas2.pointInRect(point, portals[i * 4] * 16 + offsetX - viewX, portals[i * 4 + 1] * 16 + offsetY - viewY, 16, 16)) {
                if (Math.abs(player.posX / 2 - portals[i * 4]) < 3 && Math.abs(player.posY / 2 - portals[i * 4 + 1]) < 3
                        && MainCanvas2.doubleClick) {
                    short target;
                    if ((target = (short) ((portals[i * 4 + 2] & 0xff) + ((portals[i * 4 + 3] & 0xff) << 8))) % 10 != 0) {
                        MainCanvas2.paused = true;
                        // Pauses input and asks the server to travel to the target code.
                        MainCanvas2.sendCommand("t l " + target);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Scans from the end of the list, so an actor drawn later wins an overlap. Only ids of 1000
     * and up within 3 tiles of the player on both axes can be talked to.
     */
    private boolean touchActor(int[] point) {
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor3 actor = (Actor3) actors.elementAt(i);
            if (MainCanvas2.pointInRect(point, actor.tileX * 16 + offsetX - viewX, actor.tileY * 16 + offsetY - viewY - 16, 16, 32)
                    && actor.id >= 1000 && Math.abs(player.posX / 2 - actor.tileX) < 4
                    && Math.abs(player.posY / 2 - actor.tileY) < 4) {
                String text = actor.getTalkText();
                // Clearing lastPointer and moveTime stops the held walk from carrying on after the
                // talk.
                MainCanvas2.lastPointer = null;
                moveTime = -1;
                // Text the actor already holds is shown locally, and only when no popup is open;
                // without it the server is asked with "o 1 <id>" and input pauses.
                if (text != null) {
                    if (MainCanvas2.gameLogic.popups.size() == 0) {
                        MainCanvas2.messageQueue.addElement(text);
                    }
                } else {
                    MainCanvas2.paused = true;
                    MainCanvas2.sendCommand("o 1 " + actor.id);
                    MainCanvas2.messageTimer = 60;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Paints back to front: cached map, animated cells, objects, actors sorted by depth, upper
     * tiles flagged to cover actors, names, effect sprites, story icon, overlay, area name, wait
     * bar, speech bubbles, keypad image and HUD. Each layer must stay in this order to cover the
     * one before.
     */
    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        // One extra tile on each side covers the partly visible edge cells; for viewX 40 and width
        // 240 that is columns 1 to 18.
        int firstCol = viewX / 16 - 1;
        int lastCol = (viewX + viewWidth) / 16 + 1;
        int firstRow = viewY / 16 - 1;
        int lastRow = (viewY + viewHeight) / 16 + 1;
        scrollMap(graphics, firstCol, lastCol, firstRow, lastRow);
        drawAnimatedCells(graphics);
        if (mapObjects != null) {
            drawObjects(graphics);
        }
        // Sorted every frame because positions change while actors walk.
        sortByDepth(actors);
        for (int i = 0; i < actors.size(); i++) {
            Actor3 actor = (Actor3) actors.elementAt(i);
            int x = actor.posX * 8 - viewX;
            int y = actor.posY * 8 - viewY;
            // Actors wider than zero may start left of the view, so the left test allows -width;
            // the +8 and -3 shifts place the sprite on its tile.
            if (x >= -actor.width && x <= viewWidth && y >= 0 && y <= viewHeight) {
                drawActor(graphics, actor, x + offsetX + 8, y + offsetY - 3);
            }
        }
        // Upper tiles with bit 0x80 are drawn after the actors so they hide them, such as tree
        // tops.
        drawOverlayTiles(graphics, firstCol, lastCol, firstRow, lastRow);
        for (int i = 0; i < actors.size(); i++) {
            Actor3 actor = (Actor3) actors.elementAt(i);
            int x = actor.posX * 8 - viewX;
            int y = actor.posY * 8 - viewY;
            if (x >= -actor.width && x <= viewWidth && y >= 0 && y <= viewHeight && actor.visible && actor.nameLines != null) {
                drawActorName(graphics, actor, x + offsetX, y + offsetY);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor3 actor = (Actor3) actors.elementAt(i);
            int x = actor.posX * 8 - viewX;
            int y = actor.posY * 8 - viewY;
            if (x >= -actor.width && x <= viewWidth && y >= 0 && y <= viewHeight) {
                // top is the head height, used to stack effects above the name line.
                int top = y + (-actor.height - MainCanvas2.fontHeight + 30);
                SpriteFrame effect;
                if (actor.effectId != -1 && (effect = Actor3.spriteFor(actor.effectId)) != null) {
                    // An effect direction of 127 follows the actor's own facing.
                    byte effectDirection = actor.effectDirection == 127 ? actor.direction : actor.effectDirection;
                    int effectX = x + actor.effectOffset + offsetX + 5;
                    int effectY;
                    if (MainCanvas2.ctrlByte == 2) {
                        effectY = top + 10 + offsetY;
                    } else {
                        effectY = top + 16 - MainCanvas2.fontHeight + offsetY;
                    }
                    effect.draw(graphics, actor.parts, effectX, effectY, effectDirection, MainCanvas2.tick);
                }
            }
        }
        if (objectAnimation != null) {
            animateObject(objectAnimation, false);
        }
        // tick / 3 % 2 makes the icon blink, three frames on and three off.
        if (showStoryIcon && storyScript != null && MainCanvas2.tick / 3 % 2 == 0) {
            graphics.setClip(MainCanvas2.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(storyIcon, MainCanvas2.screenWidth / 2 - 20, 5, 20);
        }
        if (overlayName != null) {
            MainCanvas2.instance.fillTiled(graphics, overlayName, 0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        }
        // The area name is rechecked only when the player stands on a whole tile; leaving named
        // cells resets the scroll.
        if (player != null && player.posX % 2 == 0 && player.posY % 2 == 0) {
            currentAreaName = areaNameAt(player.posX, player.posY);
            if (currentAreaName == null) {
                scrollOffset = 0;
            }
        }
        if (currentAreaName != null) {
            int stringWidth;
            if ((stringWidth = MainCanvas2.font.stringWidth(currentAreaName)) > MainCanvas2.screenWidth - 30) {
                // too wide for the panel: scroll the name
                scrollOffset++;
                MainCanvas2.instance.drawTouchPad(graphics, 0, MainCanvas2.screenHeight / 3 - MainCanvas2.fontHeight - 3,
                        MainCanvas2.screenWidth, MainCanvas2.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.setClip(5, MainCanvas2.screenHeight / 3 - MainCanvas2.fontHeight - 3, MainCanvas2.screenWidth - 10,
                        MainCanvas2.fontHeight + 6);
                // Anchor 36 is left-bottom; the x starts at 15 and slides left one pixel a frame,
                // restarting every stringWidth pixels.
                graphics.drawString(currentAreaName, 15 - scrollOffset % stringWidth, MainCanvas2.screenHeight / 3, 36);
            } else {
                MainCanvas2.instance.drawTouchPad(graphics, MainCanvas2.screenWidth / 2 - stringWidth / 2 - 13,
                        MainCanvas2.screenHeight / 3 - MainCanvas2.fontHeight - 3, stringWidth + 26, MainCanvas2.fontHeight + 6);
                graphics.setColor(16777215);
                // Anchor 33 is horizontal centre and bottom, placing the name at one third of the
                // screen height.
                graphics.drawString(currentAreaName, MainCanvas2.screenWidth >> 1, MainCanvas2.screenHeight / 3, 33);
            }
        }
        if (waitTicks > 0) {
            StringBuffer buffer = new StringBuffer(waitText);
            int indexOf;
            // "*" in the text is replaced by the remaining seconds
            if ((indexOf = waitText.indexOf("*")) != -1) {
                buffer.deleteCharAt(indexOf);
                // With 25 ticks left this shows 25 / 10 + 1 = 3 seconds.
                buffer.insert(indexOf, waitTicks / 10 + 1);
            }
            MainCanvas2.instance.fillTiled(graphics, "tou7", 0, MainCanvas2.screenHeight * 3 / 4 - 20, MainCanvas2.screenWidth, 25);
            graphics.setColor(0);
            // The text is drawn in black one pixel offset first to give the white copy a shadow.
            graphics.drawString(buffer.toString(), MainCanvas2.screenWidth / 2 + 1, MainCanvas2.screenHeight * 3 / 4 - 2, 33);
            graphics.setColor(16777215);
            graphics.drawString(buffer.toString(), MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight * 3 / 4 - 3, 33);
            graphics.drawImage(MainCanvas2.getCachedImage("jd0"), MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight * 3 / 4, 33);
            // The clip reveals the filled bar in proportion to elapsed time: 87 pixels wide at
            // full, so with waitTotal 50 and 25 ticks left it is 43 pixels.
            graphics.setClip(MainCanvas2.screenWidth / 2 - 43, 0, (waitTotal - waitTicks) * 87 / waitTotal, MainCanvas2.screenHeight);
            graphics.drawImage(MainCanvas2.getCachedImage("jd1"), MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight * 3 / 4, 33);
            // The countdown runs per drawn frame, so its speed follows the frame rate.
            waitTicks--;
        } else if (waitCommand != null) {
            waitTicks = -1;
            MainCanvas2.sendCommand(waitCommand);
            MainCanvas2.paused = false;
            waitText = null;
            waitCommand = null;
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor3 actor = (Actor3) actors.elementAt(i);
            int bubbleBottom = actor.posY * 8 - viewY + offsetY - actor.height;
            int x;
            if ((x = actor.posX * 8 - viewX + offsetX) >= -actor.width && x <= viewWidth && bubbleBottom >= 0
                    && bubbleBottom <= viewHeight) {
                if (actor.speechLines != null) {
                    int left;
                    // The bubble is centred on the actor, then clamped between 5 pixels and
                    // screenWidth - width - 9 so it stays on screen.
                    if ((left = x - actor.speechLines[0].width / 2 + 8) < 5) {
                        left = 5;
                    }
                    if (left > MainCanvas2.screenWidth - actor.speechLines[0].width - 9) {
                        left = MainCanvas2.screenWidth - actor.speechLines[0].width - 9;
                    }
                    // A visible effect sprite lifts the bubble by its height plus 2 so it does not
                    // cover the effect.
                    int effectHeight = 0;
                    if (actor.effectId != -1 && Actor3.spriteFor(actor.effectId) != null) {
                        effectHeight = 0 + (Actor3.spriteFor(actor.effectId).maxOffset + 2);
                    }
                    graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
                    int bubbleHeight;
                    // One line uses its own height; two lines take a fixed 40 pixels.
                    if (actor.speechLines[1] == null) {
                        bubbleHeight = actor.speechLines[0].pixelHeight;
                    } else {
                        bubbleHeight = 40;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(left - 4, bubbleBottom - effectHeight - bubbleHeight - 4, actor.speechLines[0].width + 8,
                            bubbleHeight + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(left - 4, bubbleBottom - effectHeight - bubbleHeight - 4, actor.speechLines[0].width + 8,
                            bubbleHeight + 4, 8, 8);
                    int lineY = 0;
                    // At most two lines are drawn, stacked by each line's pixel height.
                    for (int line = 0; line < 2 && actor.speechLines[line] != null; line++) {
                        actor.speechLines[line].draw(graphics, 16777215, left, bubbleBottom - effectHeight - bubbleHeight + lineY, false);
                        lineY += actor.speechLines[line].pixelHeight;
                    }
                    // Anchor 17 is horizontal centre and top: the tail image hangs from the
                    // bubble's bottom over the actor.
                    graphics.drawImage(MainCanvas2.getCachedImage("sa"), actor.posX * 8 - viewX + 8 + offsetX, bubbleBottom - effectHeight, 17);
                } else {
                    actor.speechLines = null;
                }
            }
        }
        // The key image sits below the 259-pixel map area, in the strip up to 100 pixels tall.
        graphics.setClip(0, MainCanvas2.screenHeight, MainCanvas2.screenWidth, 100);
        graphics.drawImage(MainCanvas2.getCachedImage("key"), 0, MainCanvas2.screenHeight, 20);
        drawHud(graphics);
    }

    /**
     * Handles queued messages in order: byte arrays as packets, strings as commands. A handled
     * message is removed, one left for later returns 0 and stays, and a negative result stops the
     * pass and is returned.
     */
    public final byte readByte(Vector vector) {
        // After a map request (-1), each call first waits until both the pending name and data are
        // set, returns -1 until then, and then loads that map before the queue.
        if (MainCanvas2.retryPending) {
            if (MainCanvas2.pendingMapName == null || MainCanvas2.pendingMapData == null) {
                return -1;
            }
            loadMap(MainCanvas2.pendingMapData);
            MainCanvas2.sendMapList();
            MainCanvas2.retryPending = false;
        }
        int i = 0;
        while (i < vector.size()) {
            Object message;
            byte result;
            if ((message = vector.elementAt(i)).getClass().isArray()) {
                result = handlePacket((byte[]) message);
            } else {
                result = handleCommand((String) message);
            }
            if (result != 0) {
                // The check guards against the handler having already emptied the vector, such as
                // combat clearing popups.
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                // a negative result stops processing until the map is available
                if (result < 0) {
                    return result;
                }
                // Without i++ the next message slides into slot i, so it is not skipped.
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * Acts on one text command; returns 1 when consumed, 0 to keep it queued and -2 when combat
     * replaces this screen.
     */
    private byte handleCommand(String command) {
        // While a wait countdown shows, every command but "<r>walk" is held back in the queue.
        if (waitTicks > 0 && !command.startsWith("<r>walk")) {
            return 0;
        }
        // The first "<a>" line starts a story: loaded is set (changing which actors mapValue
        // updates) and the story icon is loaded; later lines only queue.
        if (command.startsWith("<a>")) {
            if (storyScript == null) {
                MainCanvas2.loaded = true;
                storyScript = new Vector();
                storyIcon = MainCanvas2.loadImage("dh");
                MainCanvas2.messageTimer = -1;
            }
            storyScript.addElement(command);
            return 1;
        }
        if (command.startsWith("<cid")) {
            // Keeps the text after "<cid" and one separator character, and stores the sum of its
            // character codes, so "AB" gives 65 + 66 = 131.
            MainCanvas2.lastError = command.substring(5);
            MainCanvas2.pendingCount = 0;
            for (int i = 0; i < MainCanvas2.lastError.length(); i++) {
                MainCanvas2.pendingCount += MainCanvas2.lastError.charAt(i);
            }
            return 1;
        }
        if (command.startsWith("<r>bird")) {
            return 1;
        }
        if (command.startsWith("<r>tns")) {
            areaNames = new Vector();
            // Parses "<r>tns code|name,code|name"; each token is split at its first "|" into an
            // Integer code and a name. The old list is dropped first.
            TextUtil2.setSource(command, 7, ",");
            String token;
            while ((token = TextUtil2.nextToken()) != null) {
                int separator = token.indexOf("|");
                areaNames.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
                areaNames.addElement(token.substring(separator + 1));
            }
            return 1;
        }
        if (command.startsWith("<r>wait")) {
            TextUtil2.setSource(command, 8, ",");
            // "<r>wait 3,cmd,text" gives 30 frames of countdown, then sends "cmd"; text may hold
            // "*" for the seconds left.
            waitTicks = TextUtil2.nextInt() * 10;
            waitTotal = waitTicks;
            waitCommand = TextUtil2.nextToken();
            waitText = TextUtil2.nextToken();
            MainCanvas2.messageTimer = -1;
            MainCanvas2.paused = true;
            return 1;
        }
        if (command.equals("<r>stop")) {
            walkState = -4;
            return 1;
        }
        if (command.equals("<r>noenter")) {
            MainCanvas2.paused = false;
            MainCanvas2.messageTimer = -1;
            MainCanvas2.instance.popup.startInstantTransition(0, false);
            return 1;
        }
        if (command.equals("<r>cnt")) {
            MainCanvas2.paused = false;
            MainCanvas2.messageTimer = -1;
            MainCanvas2.instance.popup.active = false;
            return 1;
        }
        if (command.startsWith("<r>intros")) {
            Actor3.setIntros(command);
            return 1;
        }
        if (command.startsWith("<r>npc")) {
            // "<r>npc 12:info" sets that actor's info; a colon at the very end clears it.
            int colon = command.indexOf(":");
            Actor3 actor;
            if ((actor = findActor(Integer.parseInt(command.substring(7, colon)))) != null) {
                if (colon == command.length() - 1) {
                    actor.npcInfo = null;
                } else {
                    actor.npcInfo = command.substring(colon + 1);
                }
            }
            return 1;
        }
        if (command.startsWith("<r>auto")) {
            // The flag is the character right after "<r>auto ".
            if (command.charAt(8) == '1') {
                MainCanvas2.vibrationEnabled = true;
            } else {
                MainCanvas2.vibrationEnabled = false;
            }
            return 1;
        }
        if (command.startsWith("<r>turn")) {
            TextUtil2.setSource(command, 8, ",");
            String token;
            while ((token = TextUtil2.nextToken()) != null) {
                Actor3 actor;
                if ((actor = findActor(Integer.parseInt(token))) != null) {
                    actor.randomTurn = true;
                }
            }
            return 1;
        }
        if (command.startsWith("<r>walk")) {
            // Both walk and follow make the given actor the player, redraw the map around it and
            // set walkState: 0 lets keys move it, -3 blocks them.
            playerId = (short) Integer.parseInt(command.substring(8));
            player = findActor(playerId);
            if (player != null) {
                centerOn(player);
            }
            walkState = 0;
            return 1;
        }
        if (command.startsWith("<r>follow")) {
            playerId = (short) Integer.parseInt(command.substring(10));
            player = findActor(playerId);
            if (player != null) {
                centerOn(player);
            }
            walkState = -3;
            return 1;
        }
        if (command.startsWith("<r>monster")) {
            monsterId = Integer.parseInt(command.substring(11));
            return 1;
        }
        if (command.startsWith("<r>killcycle ")) {
            // Converts the value to the frame units used here: 3 becomes 3000 / 150 = 20.
            killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        }
        if (command.startsWith("<r>combat")) {
            // Starts a random transition style 2, 3 or 4 when no popup is open, otherwise
            // continues the current one.
            if (!MainCanvas2.instance.popup.active) {
                MainCanvas2.instance.popup.startInstantTransition(Math.abs(MainCanvas2.random.nextInt() % 3) + 2, false);
            } else {
                MainCanvas2.messageTimer = -1;
                MainCanvas2.instance.popup.startTransition(MainCanvas2.instance.popup.mode, 6);
            }
            BattleScreen3 battle = new BattleScreen3();
            MainCanvas2.gameLogic.mapTitle = null;
            battle.playerType = (short) Integer.parseInt(command.substring(10));
            Graphics graphics;
            // The battle background is mapBuffer itself, redrawn at the map's centre with its
            // upper tiles, then covered with the "tou5" tile fill. A map with no size gets a fresh
            // blank image instead.
            if (viewWidth > 0 && viewHeight > 0) {
                // the battle background is the centre of the current map
                setView(mapWidth / 2 * 16 - viewWidth / 2, mapHeight / 2 * 16 - viewHeight / 2);
                redrawMap(viewX, viewY);
                battle.background = mapBuffer;
                graphics = battle.background.getGraphics();
                drawOverlayTiles(graphics, viewX / 16 - 1, (viewX + viewWidth) / 16 + 1, viewY / 16 - 1, (viewY + viewHeight) / 16 + 1);
            } else {
                viewWidth = MainCanvas2.screenWidth;
                viewHeight = MainCanvas2.screenHeight;
                battle.background = Image.createImage(viewWidth, viewHeight);
                graphics = battle.background.getGraphics();
            }
            MainCanvas2.instance.fillTiled(graphics, "tou5", offsetX, offsetY, viewWidth, viewHeight);
            // Switching the screen means later messages belong to the battle, so -2 stops readByte
            // and leaves them queued.
            MainCanvas2.currentScreen = battle;
            // Drops every popup except the current dialog; i-- keeps the index right after a
            // removal.
            for (int i = 0; i < MainCanvas2.gameLogic.popups.size(); i++) {
                if (!MainCanvas2.gameLogic.popups.elementAt(i).equals(MainCanvas2.gameLogic.currentDialog)) {
                    MainCanvas2.gameLogic.popups.removeElementAt(i--);
                }
            }
            return -2;
        }
        if (command.startsWith("<r>hide")) {
            setObjectsVisible(command, (byte) 0);
            return 1;
        }
        if (command.startsWith("<r>show")) {
            setObjectsVisible(command, (byte) 1);
            return 1;
        }
        if (command.startsWith("<r>anim")) {
            parseAnimation(command);
            return 1;
        }
        if (command.startsWith("<r>exp")) {
            TextUtil2.setSource(command, 7, ",");
            try {
                // Both values are parsed and dropped; a bad number is only printed, and the
                // command is still consumed.
                Integer.parseInt(TextUtil2.nextToken());
                Integer.parseInt(TextUtil2.nextToken());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 1;
        }
        // Unknown "<r>" commands are consumed; any other string stays queued.
        if (command.startsWith("<r>")) {
            return 1;
        }
        return 0;
    }

    /**
     * Acts on one binary message: bytes 0-1 are a big-endian body length, byte 2 the type, and
     * values start at byte 3. Short or truncated packets are dropped with 1.
     */
    private byte handlePacket(byte[] packet) {
        if (packet.length < 3) {
            return 1;
        }
        // The high length byte is signed here, so a value of 0x80 or more makes the needed length
        // negative and the check passes.
        if (packet.length < packet[0] * 256 + (packet[1] & 0xff) + 2) {
            return 1;
        }
        readPos = 3;
        if (packet[2] == 1) {
            if (packet[readPos] == 0 || packet.length < 7) {
                return 1;
            }
            // Byte 3 is the name length plus 128; the name is read from byte 4.
            String name = new String(packet, 4, (packet[3] & 0xff) - 128).trim();
            if ("".equals(name)) {
                return 1;
            }
            areaNames = new Vector();
            // The last two characters of the name are swapped for "sj" to form the map resource
            // key.
            String mapName = name.substring(0, name.length() - 2) + "sj";
            byte[] mapData = null;
            // Waiting data is used only when it was fetched for this map; when other data is
            // waiting, the cache is not consulted and the map is requested again.
            if (MainCanvas2.pendingMapName != null && MainCanvas2.pendingMapData != null) {
                if (mapName.equals(MainCanvas2.pendingMapName)) {
                    mapData = MainCanvas2.pendingMapData;
                    MainCanvas2.sendMapList();
                }
            } else {
                mapData = (byte[]) MainCanvas2.resourceCache.get(mapName, MainCanvas2.tick);
            }
            if (mapData == null) {
                // Asks the server for the map and returns -1; readByte then retries through
                // retryPending until the data arrives.
                MainCanvas2.sendCommand("#map 60 " + mapName);
                MainCanvas2.retryPending = true;
                MainCanvas2.messageTimer = 60;
                return -1;
            }
            loadMap(mapData);
        } else if (packet[2] == 4) {
            // Each entry is name, sprite, direction, id, tile x and tile y; the loop stops when
            // fewer than 7 bytes remain.
            while (readPos < packet.length - 6) {
                int[] parts = null;
                String name = readString(packet, readPos);
                int sprite;
                // values above 65500 announce a list of appearance parts
                if ((sprite = readValue(packet, readPos)) > 65500) {
                    int count;
                    parts = new int[count = sprite - 65500];
                    for (int i = 0; i < count; i++) {
                        parts[i] = (short) readValue(packet, readPos);
                    }
                    sprite = parts[0];
                }
                byte direction;
                // mapDirection converts the server's direction; a result of 0 is replaced by 1.
                if ((direction = mapDirection(readValue(packet, readPos))) == 0) {
                    direction = 1;
                }
                short id = (short) readValue(packet, readPos);
                int tileX = readValue(packet, readPos);
                int tileY = readValue(packet, readPos);
                if (parts != null) {
                    addActor(name, sprite, direction, id, tileX, tileY, parts);
                    continue;
                }
                addActor(name, sprite, direction, id, tileX, tileY, null);
            }
        } else if (packet[2] == 5) {
            // The first value is skipped; then (id, action) pairs follow.
            readValue(packet, readPos);
            while (readPos < packet.length) {
                short id = (short) readValue(packet, readPos);
                byte action = (byte) readValue(packet, readPos);
                Actor3 actor;
                if ((actor = findActor(id)) != null) {
                    if (actor.pendingActions == null) {
                        actor.pendingActions = "";
                    }
                    // The action number is appended as decimal text, so action 3 on "12" gives
                    // "123".
                    actor.pendingActions = actor.pendingActions + action;
                }
            }
        } else if (packet[2] == 6) {
            while (readPos < packet.length) {
                removeActor(readValue(packet, readPos));
            }
        } else if (packet[2] == 7) {
            // Teleport: id, tile x, tile y, two unused values and direction; x and y both -1 keep
            // the position and only turn the actor.
            int id = readValue(packet, readPos);
            byte tileX = (byte) readValue(packet, readPos);
            byte tileY = (byte) readValue(packet, readPos);
            readValue(packet, readPos);
            readValue(packet, readPos);
            byte direction = mapDirection((byte) readValue(packet, readPos));
            Actor3 actor;
            if ((actor = findActor(id)) != null) {
                if (tileX != -1 || tileY != -1) {
                    placeActor(actor, tileX, tileY);
                }
                actor.direction = direction;
                // Moving the player also recentres and fully redraws the map.
                if (actor == player) {
                    centerOn(actor);
                }
            }
        } else if (packet[2] == 13) {
            Actor3 actor;
            if ((actor = findActor(readValue(packet, readPos))) != null) {
                actor.setName(readString(packet, readPos), actor.id);
            }
        } else if (packet[2] == 15) {
            Actor3 actor = findActor(readValue(packet, readPos));
            Actor3 target = findActor(readValue(packet, readPos));
            readValue(packet, readPos);
            readValue(packet, readPos);
            byte direction = (byte) readValue(packet, readPos);
            if (actor != null && target != null) {
                // Snaps the actor onto the tile of another actor and sets its facing.
                placeActor(actor, target.tileX, target.tileY);
                actor.direction = direction;
            }
        } else if (packet[2] == 19) {
            Actor3 actor = findActor(readValue(packet, readPos));
            int sprite = readValue(packet, readPos);
            // Parts update: entries whose low 16 bits are 65535 keep the actor's old part; part 0
            // becomes the sprite id. Without a count above 65500 the packet does nothing.
            if (actor != null && sprite > 65500) {
                int count;
                int[] parts = new int[count = sprite - 65500];
                for (int i = 0; i < count; i++) {
                    parts[i] = readValue(packet, readPos);
                }
                if (actor.parts == null) {
                    actor.parts = parts;
                } else {
                    for (int i = 0; i < actor.parts.length && i < parts.length; i++) {
                        if ((parts[i] & 0xffff) != 65535) {
                            actor.parts[i] = parts[i];
                        }
                    }
                }
                actor.spriteId = actor.parts[0];
            }
        } else if (packet[2] == 23) {
            // Sets base layer and tile of cells; as mapBuffer is not redrawn here, the change
            // shows on screen once those tiles are redrawn.
            while (readPos < packet.length) {
                byte col = (byte) readValue(packet, readPos);
                byte row = (byte) readValue(packet, readPos);
                byte layer = (byte) readValue(packet, readPos);
                byte tile = (byte) readValue(packet, readPos);
                tileData[(row * mapWidth + col) * 4] = layer;
                tileData[(row * mapWidth + col) * 4 + 1] = tile;
            }
        } else if (packet[2] == 25) {
            // Sets the upper tile and its flags for each listed cell.
            while (readPos < packet.length) {
                byte col = (byte) readValue(packet, readPos);
                byte row = (byte) readValue(packet, readPos);
                byte upperTile = (byte) readValue(packet, readPos);
                byte flags = (byte) readValue(packet, readPos);
                tileData[(row * mapWidth + col) * 4 + 2] = upperTile;
                tileData[(row * mapWidth + col) * 4 + 3] = flags;
            }
        } else if (packet[2] == 27) {
            while (readPos < packet.length) {
                byte col = (byte) readValue(packet, readPos);
                byte row = (byte) readValue(packet, readPos);
                byte flags = (byte) readValue(packet, readPos);
                tileData[(row * mapWidth + col) * 4 + 3] = flags;
            }
        } else if (packet[2] == 29) {
            // Sets a portal's target, or appends a new 4-byte portal when none is at that cell;
            // the array grows by one entry per new portal.
            while (readPos < packet.length) {
                byte col = (byte) readValue(packet, readPos);
                byte row = (byte) readValue(packet, readPos);
                short target = (short) readValue(packet, readPos);
                boolean found = false;
                for (int i = 0; i < portals.length / 4; i++) {
                    if (portals[i * 4] == col && portals[i * 4 + 1] == row) {
                        portals[i * 4 + 2] = (byte) (target & 0xff);
                        portals[i * 4 + 3] = (byte) (target >> 8 & 0xff);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    byte[] grown = new byte[portals.length + 4];
                    System.arraycopy(portals, 0, grown, 0, portals.length);
                    grown[portals.length] = col;
                    grown[portals.length + 1] = row;
                    grown[portals.length + 2] = (byte) (target & 0xff);
                    grown[portals.length + 3] = (byte) (target >> 8 & 0xff);
                    portals = grown;
                }
            }
        } else {
            Actor3 actor;
            // Sets an actor's effect sprite, direction and x offset; an id with nothing after it
            // clears the effect (-1).
            if (packet[2] == 31 && (actor = findActor(readValue(packet, readPos))) != null) {
                if (readPos < packet.length) {
                    actor.effectId = (short) readValue(packet, readPos);
                    actor.effectDirection = (byte) readValue(packet, readPos);
                    actor.effectOffset = (byte) readValue(packet, readPos);
                } else {
                    actor.effectId = -1;
                }
            }
        }
        return 1;
    }

    /**
     * Advances the running story step; when it has finished, takes the next line. Returns 0 while
     * the story goes on and -1 once it has ended.
     */
    private byte stepStory() {
        if (storyAction != null) {
            if (storyAction[0] == 1) {
                // screen shake
                storyAction[1]--;
                // Undoes last frame's shake before picking a new one; Random.nextInt() % 4 gives
                // -3 to 3 on each axis.
                MainCanvas2.offscreenGraphics.translate(-shakeX, -shakeY);
                shakeX = MainCanvas2.random.nextInt() % 4;
                shakeY = MainCanvas2.random.nextInt() % 4;
                if (storyAction[1] != 0) {
                    MainCanvas2.offscreenGraphics.translate(shakeX, shakeY);
                } else {
                    // On the last shake frame the translation is already undone, so the screen
                    // rests where it was.
                    storyAction = null;
                    shakeX = 0;
                    shakeY = 0;
                }
            } else if (storyAction[0] == 2) {
                // camera pan
                if (storyAction[1] <= 0) {
                    // Pan: each frame moves the view 1/n of the remaining distance. From 0 to 100
                    // with n = 4 that is 25, 50, 75, 100, and the frame after n reaches 0 snaps to
                    // the exact target.
                    setView(storyAction[2], storyAction[3]);
                    storyAction = null;
                } else {
                    setView(viewX + (storyAction[2] - viewX) / storyAction[1], viewY + (storyAction[3] - viewY) / storyAction[1]);
                    storyAction[1]--;
                }
            } else if (storyAction[0] == 3) {
                // dialog shown for a limited time
                storyAction[1]--;
                if (storyAction[1] <= 0) {
                    // When the timer runs out, every popup except the current dialog is closed.
                    for (int i = 0; i < MainCanvas2.gameLogic.popups.size(); i++) {
                        if (!MainCanvas2.gameLogic.popups.elementAt(i).equals(MainCanvas2.gameLogic.currentDialog)) {
                            MainCanvas2.gameLogic.popups.removeElementAt(i--);
                        }
                    }
                    MainCanvas2.gameLogic.dialogActive = false;
                    storyAction = null;
                }
                // Closing the dialog early ends the step at once.
                if (MainCanvas2.gameLogic.popups.size() == 0) {
                    storyAction = null;
                }
            } else if (storyAction[0] == 4) {
                // pause
                storyAction[1]--;
                if (storyAction[1] <= 0) {
                    storyAction = null;
                }
            }
        }
        // Step type 5 has no branch above, so it stays until storyAction is cleared elsewhere,
        // such as by redrawMap.
        if (storyAction != null) {
            return 0;
        }
        // An empty script ends the story: "storyend" is sent, with the argument from an "n" line
        // if one came, and the camera returns to the player.
        if (storyScript.size() <= 0) {
            showStoryIcon = true;
            if (storyEndArg == null) {
                MainCanvas2.sendCommand("storyend");
            } else {
                MainCanvas2.sendCommand("storyend " + storyEndArg);
                storyEndArg = null;
            }
            MainCanvas2.loaded = false;
            setView(player.posX * 8 - viewWidth / 2, player.posY * 8 - viewHeight / 2);
            return -1;
        }
        // Lines that set up no timed step (creating actors, sending commands) run at once, so
        // several can run in one frame until one starts a step.
        do {
            String line = (String) storyScript.firstElement();
            storyAction = parseStoryAction(line);
            storyScript.removeElement(line);
        } while (storyAction == null && storyScript.size() > 0);
        return 0;
    }

    /**
     * Parses one "<a>" line: the character at index 3 picks the kind and arguments start at index
     * 5. Branches that build no step return the field unchanged, which is null whenever stepStory
     * calls this.
     */
    private int[] parseStoryAction(String line) {
        char type;
        // "s <frames> <text>" shows text as a message when it starts with "<pmg", else as a
        // dialog. A duration of 0 or less is stored as -1, so the next step ends it at once.
        if ((type = line.charAt(3)) == 's') {
            int space = line.indexOf(" ", 5);
            int duration = Integer.parseInt(line.substring(5, space));
            storyAction = new int[2];
            storyAction[0] = 3;
            storyAction[1] = duration > 0 ? duration : -1;
            String text;
            if ((text = line.substring(space + 1)).startsWith("<pmg")) {
                MainCanvas2.gameLogic.showMessage(text);
            } else {
                MainCanvas2.gameLogic.addDialog(text);
            }
            MainCanvas2.paused = false;
        } else if (type == 'k') {
            storyAction = new int[4];
            storyAction[0] = 1;
            storyAction[1] = Integer.parseInt(line.substring(5));
            if (storyAction[1] < 1) {
                storyAction[1] = 4;
            }
            shakeX = 0;
            shakeY = 0;
            storyAction[2] = shakeX;
            MainCanvas2.paused = true;
        } else if (type != 'f' && type != 'z') {
            if (type == 'c') {
                int space1 = line.indexOf(" ", 5);
                String name = line.substring(5, space1);
                int space2 = line.indexOf(" ", space1 + 1);
                int sprite;
                // "c name sprite dir id x y" adds an actor; sprite 0 borrows the player's sprite.
                if ((sprite = Integer.parseInt(line.substring(space1 + 1, space2))) == 0) {
                    sprite = player.spriteId;
                }
                int space3 = line.indexOf(" ", space2 + 1);
                int direction = Integer.parseInt(line.substring(space2 + 1, space3));
                int space4 = line.indexOf(" ", space3 + 1);
                int id = Integer.parseInt(line.substring(space3 + 1, space4));
                int space5 = line.indexOf(" ", space4 + 1);
                addActor(name, sprite, direction, id, Integer.parseInt(line.substring(space4 + 1, space5)),
                        Integer.parseInt(line.substring(space5 + 1)), null);
            } else if (type == 'n') {
                storyEndArg = line.substring(5);
            } else if (type == 'd') {
                removeActor(Integer.parseInt(line.substring(5)));
            } else if (type == 'm') {
                int lastSpace = line.lastIndexOf(' ');
                Actor3 actor;
                if ((actor = findActor(Integer.parseInt(line.substring(5, lastSpace)))) != null) {
                    if (actor.pendingActions == null) {
                        actor.pendingActions = "";
                    }
                    actor.pendingActions = actor.pendingActions + line.substring(lastSpace + 1);
                }
                MainCanvas2.paused = true;
            } else if (type == 'a') {
                // "a <target>": asks the server to travel and waits in step type 5.
                MainCanvas2.sendCommand("~t l " + line.substring(5));
                MainCanvas2.paused = true;
                storyAction = new int[2];
                storyAction[0] = 5;
                MainCanvas2.messageTimer = 60;
                MainCanvas2.instance.popup.startInstantTransition(1, false);
            } else if (type == 'w') {
                storyAction = new int[2];
                storyAction[0] = 4;
                storyAction[1] = Integer.parseInt(line.substring(5));
                MainCanvas2.paused = true;
            } else if (type == 'p') {
                if (player == null) {
                    player = findActor(playerId);
                }
                if (player != null) {
                    if (player.pendingActions == null) {
                        player.pendingActions = "";
                    }
                    player.pendingActions = player.pendingActions + line.substring(5);
                }
                MainCanvas2.paused = true;
            } else if (type == 'l') {
                MainCanvas2.paused = false;
            } else if (type == 't') {
                char overlay;
                // "t 0" removes the overlay and releases its tile images; any other character
                // selects the image "tou" plus that character.
                if ((overlay = line.charAt(5)) == '0') {
                    overlayName = null;
                    MainCanvas2.imageCache.release("tou3");
                    MainCanvas2.imageCache.release("tou7");
                    MainCanvas2.imageCache.release("toua");
                } else {
                    overlayName = "tou" + overlay;
                }
            } else if (type == 'r') {
                MainCanvas2.sendCommand(line.substring(5));
            } else if (type == 'h') {
                showStoryIcon = false;
            }
        } else {
            // "f n x y" pans to centre tile (x, y); "z n dx dy" pans by whole tiles from the
            // current view. n below 1 becomes 4 frames.
            int space1 = line.indexOf(" ", 5);
            storyAction = new int[4];
            storyAction[0] = 2;
            storyAction[1] = Integer.parseInt(line.substring(5, space1));
            if (storyAction[1] < 1) {
                storyAction[1] = 4;
            }
            int space2 = line.indexOf(" ", space1 + 1);
            storyAction[2] = Integer.parseInt(line.substring(space1 + 1, space2));
            storyAction[3] = Integer.parseInt(line.substring(space2 + 1));
            if (type == 'z') {
                // relative to the current view
                storyAction[2] = storyAction[2] * 16 + viewX;
                storyAction[3] = storyAction[3] * 16 + viewY;
            } else {
                storyAction[2] = storyAction[2] * 16 - viewWidth / 2;
                storyAction[3] = storyAction[3] * 16 - viewHeight / 2;
            }
            // Only one axis pans: when the x target differs from the view, y is kept. So "f 4 20
            // 5" with viewWidth 240 aims at x 200 and leaves y alone.
            if (storyAction[2] != viewX) {
                storyAction[3] = viewY;
            }
            MainCanvas2.paused = true;
        }
        return storyAction;
    }

    /**
     * Builds a visible actor standing on its tile: half-tile position and target are tile * 2, so
     * it starts at rest. Height comes from its sprite, or 32 when the sprite is not loaded.
     */
    private void addActor(String name, int sprite, int direction, int id, int tileX, int tileY, int[] parts) {
        Actor3 actor = new Actor3();
        actor.visible = true;
        actor.setName(name, id);
        actor.spriteId = (short) sprite;
        if (Actor3.spriteFor(actor.spriteId) != null) {
            actor.height = Actor3.spriteFor(actor.spriteId).maxOffset;
        } else {
            actor.height = 32;
        }
        actor.width = 32;
        if (parts != null) {
            actor.parts = parts;
        }
        actor.direction = (byte) direction;
        actor.id = (short) id;
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.posX = actor.tileX * 2;
        actor.posY = actor.tileY * 2;
        actor.targetX = actor.posX;
        actor.targetY = actor.posY;
        // the top bits of the id select the name colour
        if (actor.id < 0 || actor.id > 4096) {
            actor.nameColors[0] = nameColor((actor.id & 0xffff) >> 12);
            actor.id &= 0xfff;
        }
        actors.addElement(actor);
    }

    /**
     * Parses "<r>hide a,b" or "<r>show a,b" from index 8 and sets byte 10 of the first object with
     * each id; unknown ids are ignored.
     */
    private void setObjectsVisible(String command, byte visible) {
        TextUtil2.setSource(command, 8, ",");
        String token;
        while ((token = TextUtil2.nextToken()) != null) {
            int objectId = Integer.parseInt(token);
            for (int i = 0; i < mapObjects.length / 12; i++) {
                if ((mapObjects[12 * i + 11] & 0xff) == objectId) {
                    mapObjects[12 * i + 10] = visible;
                    break;
                }
            }
        }
    }

    /**
     * Parses four comma-separated numbers after "<r>anim ": object id, mode, target x, target y.
     */
    private void parseAnimation(String command) {
        objectAnimation = new int[4];
        TextUtil2.setSource(command, 8, ",");
        for (int i = 0; i < objectAnimation.length; i++) {
            objectAnimation[i] = Integer.parseInt(TextUtil2.nextToken());
        }
    }

    /**
     * Moves the object with id animation[0]. Mode 0 steps 8 pixels per call along each axis while
     * that axis is at least 8 away; any other mode, or immediate, jumps to the target. From x 100
     * toward 120 a call gives 108.
     */
    private void animateObject(int[] animation, boolean immediate) {
        int found = -1;
        for (int i = 0; i < mapObjects.length / 12; i++) {
            if ((mapObjects[i * 12 + 11] & 0xff) == animation[0]) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            return;
        }
        int base = found * 12;
        int x = (mapObjects[base + 4] & 0xff) + ((mapObjects[base + 5] & 0xff) << 8);
        int y = (mapObjects[base + 6] & 0xff) + ((mapObjects[base + 7] & 0xff) << 8);
        if (animation[1] == 0 && !immediate) {
            // move 8 pixels per step towards the target
            if (Math.abs(x - animation[2]) >= 8) {
                x += x > animation[2] ? -8 : 8;
            }
            if (Math.abs(y - animation[3]) >= 8) {
                y += y > animation[3] ? -8 : 8;
            }
        } else {
            x = animation[2];
            y = animation[3];
        }
        // The new position is written back little-endian into the object's record, where
        // drawObjects reads it.
        mapObjects[base + 4] = (byte) (x & 0xff);
        mapObjects[base + 5] = (byte) (x >> 8 & 0xff);
        mapObjects[base + 6] = (byte) (y & 0xff);
        mapObjects[base + 7] = (byte) (y >> 8 & 0xff);
        if (Math.abs(x - animation[2]) <= 8) {
            Math.abs(y - animation[3]);
        }
    }

    /**
     * Fully redraws mapBuffer for a view at (x, y) and marks it ready; callers set drawnViewX/Y to
     * match. It also cancels a running message timer and clears the story step.
     */
    private void redrawMap(int x, int y) {
        mapNotReady = false;
        mapGraphics = mapBuffer.getGraphics();
        mapGraphics.setFont(MainCanvas2.font);
        mapGraphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        int firstCol = x / 16 - 1;
        int lastCol = (x + viewWidth) / 16 + 1;
        int firstRow = y / 16 - 1;
        int lastRow = (y + viewHeight) / 16 + 1;
        // Tiles up to 16 pixels off the view edge are still drawn, so partly visible border cells
        // are complete.
        for (int row = firstRow; row < lastRow; row++) {
            if (row >= 0 && row < mapHeight) {
                int screenY = row * 16 - y;
                for (int col = firstCol; col < lastCol; col++) {
                    int screenX;
                    if (col >= 0 && col < mapWidth && (screenX = col * 16 - x) >= -16 && screenX <= viewWidth && screenY >= -16
                            && screenY <= viewHeight) {
                        drawTile(mapGraphics, col, row, screenX + offsetX, screenY + offsetY);
                    }
                }
            }
        }
        if (MainCanvas2.messageTimer > 0) {
            MainCanvas2.messageTimer = -1;
        }
        storyAction = null;
    }

    /**
     * Copies the cached map to the screen; when the view has moved since the last frame, it first
     * builds the new map image from the old one.
     */
    private void scrollMap(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        if (mapNotReady) {
            return;
        }
        if (viewX != drawnViewX || viewY != drawnViewY) {
            // shift the previous frame and draw only the newly exposed tiles
            backGraphics = backBuffer.getGraphics();
            backGraphics.setFont(MainCanvas2.font);
            backGraphics = backBuffer.getGraphics();
            // The old image drawn unclipped keeps the border around the view; the clipped shifted
            // copy then moves the visible map by the scroll amount.
            backGraphics.drawImage(mapBuffer, 0, 0, 20);
            backGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
            backGraphics.drawImage(mapBuffer, drawnViewX - viewX, drawnViewY - viewY, 20);
            // Only the band the scroll exposed is redrawn. Moving right from drawnViewX 32 to 40
            // with width 240 sets firstCol to (32 + 240) / 16 = 17, so columns 17 and 18 are
            // drawn.
            if (viewX != drawnViewX) {
                if (drawnViewX - viewX > 0) {
                    lastCol = drawnViewX / 16;
                } else {
                    firstCol = (drawnViewX + viewWidth) / 16;
                }
                drawnViewX = viewX;
            }
            if (viewY != drawnViewY) {
                if (drawnViewY - viewY > 0) {
                    lastRow = drawnViewY / 16;
                } else {
                    firstRow = (drawnViewY + viewHeight) / 16;
                }
                drawnViewY = viewY;
            }
            for (int row = firstRow; row <= lastRow; row++) {
                if (row >= 0 && row < mapHeight) {
                    int screenY = row * 16 - viewY;
                    for (int col = firstCol; col <= lastCol; col++) {
                        int screenX;
                        if (col >= 0 && col < mapWidth && (screenX = col * 16 - viewX) > -16 && screenX < viewWidth && screenY > -16
                                && screenY < viewHeight) {
                            drawTile(backGraphics, col, row, screenX + offsetX, screenY + offsetY);
                        }
                    }
                }
            }
            // After the swap mapBuffer holds the new frame and the old image becomes the next
            // scratch buffer.
            Image swapImage = mapBuffer;
            mapBuffer = backBuffer;
            backBuffer = swapImage;
            Graphics swapGraphics = mapGraphics;
            mapGraphics = backGraphics;
            backGraphics = swapGraphics;
        }
        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        graphics.drawImage(mapBuffer, 0, 0, 20);
    }

    /**
     * Draws one cell at screen (x, y): a layer sprite, or a plain tile cut from its sheet by
     * clipping to 16 by 16 and shifting the sheet image. Then its upper tile, unless flag 0x80
     * saves it for drawOverlayTiles.
     */
    private void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int cell = (row * mapWidth + col) * 4;
        int layer;
        if ((layer = tileData[cell] & 0xf) < 15) {
            animatedTiles[layer].draw(graphics, x, y, tileData[cell + 1], MainCanvas2.tick);
        } else {
            graphics.setClip(x, y, 16, 16);
            int tile;
            if ((tile = tileData[cell + 1] & 0xff) < 255) {
                int index;
                if ((index = tileIndices[tile]) >= 512) {
                    index -= 512;
                    // Extra sheets are one row of 16 tiles: index 530 becomes 18, which is sheet 1
                    // at column 2, drawn 32 pixels left.
                    graphics.drawImage(extraTileSheets[index / 16], x - 16 * (index % 16), y, 20);
                } else {
                    // Sheet index >> 6, column index & 7 and row (index & 63) >> 3: index 75 is
                    // sheet 1, column 3, row 1, drawn at x - 48, y - 16.
                    graphics.drawImage(tileSheets[index >> 6], x - 16 * (index & 0x3f & 7), y - 16 * ((index & 0x3f) >> 3), 20);
                }
            }
        }
        if ((tileData[cell + 3] & 0x80) == 0) {
            drawUpperLayer(graphics, col, row, x, y, MainCanvas2.tick);
        }
    }

    /**
     * Repaints each listed animated cell inside the view over the cached map, since the cached
     * image holds only one frame.
     */
    private void drawAnimatedCells(Graphics graphics) {
        int size = animatedCells.size();
        for (int i = 0; i < size; i++) {
            byte[] cellPos = (byte[]) animatedCells.elementAt(i);
            int y = cellPos[1] * 16 - viewY;
            int x;
            if ((x = cellPos[0] * 16 - viewX) > -16 && x < viewWidth && y > -16 && y < viewHeight) {
                drawTile(graphics, cellPos[0], cellPos[1], x + offsetX, y + offsetY);
            }
        }
    }

    /**
     * Draws each visible object image at its map position, skipping objects fully outside the view
     * by their width and height.
     */
    private void drawObjects(Graphics graphics) {
        for (int i = 0; i < mapObjects.length / 12; i++) {
            int base = i * 12;
            if (mapObjects[base + 10] != 0) {
                int x = (mapObjects[base + 4] & 0xff) + ((mapObjects[base + 5] & 0xff) << 8) - viewX;
                int y = (mapObjects[base + 6] & 0xff) + ((mapObjects[base + 7] & 0xff) << 8) - viewY;
                if (x > -(mapObjects[base + 8] & 0xff) && x < viewWidth && y > -(mapObjects[base + 9] & 0xff) && y < viewHeight) {
                    graphics.setClip(x, y, mapObjects[base + 8] & 0xff, mapObjects[base + 9] & 0xff);
                    Image image = (Image) objectImages.elementAt(mapObjects[base]);
                    graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
                    graphics.drawImage(image, x + offsetX, y + offsetY, 20);
                }
            }
        }
    }

    /**
     * Draws upper tiles flagged 0x80 over the actors, for the same cell range as the map.
     */
    private void drawOverlayTiles(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        for (int row = firstRow; row < lastRow + 1; row++) {
            if (row >= 0 && row < mapHeight) {
                int y = row * 16 - viewY;
                for (int col = firstCol; col < lastCol + 1; col++) {
                    int x;
                    if (col >= 0 && col < mapWidth && (x = col * 16 - viewX) > -16 && x < viewWidth && y > -16 && y < viewHeight
                            && (tileData[(row * mapWidth + col) * 4 + 3] & 0x80) > 0) {
                        drawUpperLayer(graphics, col, row, x + offsetX, y + offsetY, MainCanvas2.tick);
                    }
                }
            }
        }
    }

    /**
     * Draws the upper tile of a cell, or nothing for 255. With a frame count c, the frame is frame
     * / 2 % (c + 1) past the base index, so c = 3 and tick 10 give base + 1, changing every 2
     * ticks.
     */
    private void drawUpperLayer(Graphics graphics, int col, int row, int x, int y, int frame) {
        int cell = (row * mapWidth + col) * 4;
        int tile;
        if ((tile = tileData[cell + 2] & 0xff) == 255) {
            return;
        }
        graphics.setClip(x, y, 16, 16);
        if (tileIndices[tile] >= 512) {
            if (tileFrameCounts[tile] > 0) {
                int index = tileIndices[tile] - 512 + frame / 2 % (tileFrameCounts[tile] + 1);
                graphics.drawImage(extraTileSheets[index / 16], x - 16 * (index % 16), y, 20);
                return;
            }
            int index = tileIndices[tile] - 512;
            graphics.drawImage(extraTileSheets[index / 16], x - 16 * (index % 16), y, 20);
            return;
        }
        if (tileFrameCounts[tile] > 0) {
            int index = tileIndices[tile] + frame / 2 % (tileFrameCounts[tile] + 1);
            graphics.drawImage(tileSheets[index >> 6], x - 16 * (index & 0x3f & 7), y - 16 * ((index & 0x3f) >> 3), 20);
            return;
        }
        short index = tileIndices[tile];
        graphics.drawImage(tileSheets[index >> 6], x - 16 * (index & 0x3f & 7), y - 16 * ((index & 0x3f) >> 3), 20);
    }

    /**
     * Draws an actor raised by its cell's elevation and records the sprite's height for names and
     * bubbles.
     */
    private void drawActor(Graphics graphics, Actor3 actor, int x, int y) {
        if (actor.visible && actor.spriteId != -1) {
            int elevation;
            // The elevation nibble wraps: values 12 to 15 mean -3 to 0, so 13 gives -2 and the
            // sprite sits at y + 18.
            if ((elevation = tileData[(actor.tileX + actor.tileY * mapWidth) * 4] >> 4 & 0xf) > 11) {
                elevation -= 15;
            }
            int drawY = y + (16 - elevation);
            SpriteFrame anim;
            if ((anim = Actor3.spriteFor(actor.spriteId)) != null) {
                anim.draw(graphics, actor.parts, x, drawY, actor.direction, MainCanvas2.tick);
                actor.height = anim.maxOffset;
                return;
            }
            // sprite not loaded yet: after a while draw a default figure
            if (MainCanvas2.tick > mapLoadTime + 50) {
                SpriteFrame fallback = Actor3.spriteFor(20);
                fallback.draw(graphics, new int[]{11, 201, 301, 0, 0, 0, 101}, x, drawY, 0, MainCanvas2.tick);
                actor.height = fallback.maxOffset;
            }
        }
    }

    /**
     * Draws name lines with a black one-pixel shadow. With ctrlByte 0, the player shows two lines
     * and ids of 1000 and up one; with 1, ids below 1000 show two lines and others one; other
     * values show none.
     */
    private void drawActorName(Graphics graphics, Actor3 actor, int x, int y) {
        if (tileData == null) {
            return;
        }
        int elevation;
        if ((elevation = tileData[(actor.tileX + actor.tileY * mapWidth) * 4] >> 4 & 0xf) > 11) {
            elevation -= 15;
        }
        int nameY = y + (12 - elevation) - actor.height - MainCanvas2.fontHeight + 5;
        if (MainCanvas2.ctrlByte == 0) {
            if (actor == player) {
                if (actor.nameLines[0] != null) {
                    MainCanvas2.drawTextLine(graphics, x + 9, nameY + 1, actor.nameLines[0], 0, 17);
                    MainCanvas2.drawTextLine(graphics, x + 8, nameY, actor.nameLines[0], actor.nameColors[0], 17);
                }
                if (actor.nameLines[1] != null) {
                    MainCanvas2.drawTextLine(graphics, x + 9, nameY + 1 - MainCanvas2.fontHeight, actor.nameLines[1], 0, 17);
                    MainCanvas2.drawTextLine(graphics, x + 8, nameY - MainCanvas2.fontHeight, actor.nameLines[1], actor.nameColors[1], 17);
                    return;
                }
            } else if (actor.id >= 1000 && actor.nameLines[0] != null) {
                MainCanvas2.drawTextLine(graphics, x + 9, nameY + 1, actor.nameLines[0], 0, 17);
                MainCanvas2.drawTextLine(graphics, x + 8, nameY, actor.nameLines[0], actor.nameColors[0], 17);
                return;
            }
        } else if (MainCanvas2.ctrlByte == 1) {
            if (actor.id < 1000) {
                if (actor.nameLines[0] != null) {
                    MainCanvas2.drawTextLine(graphics, x + 9, nameY + 1, actor.nameLines[0], 0, 17);
                    MainCanvas2.drawTextLine(graphics, x + 8, nameY, actor.nameLines[0], actor.nameColors[0], 17);
                }
                if (actor.nameLines[1] != null) {
                    MainCanvas2.drawTextLine(graphics, x + 9, nameY + 1 - MainCanvas2.fontHeight, actor.nameLines[1], 0, 17);
                    MainCanvas2.drawTextLine(graphics, x + 8, nameY - MainCanvas2.fontHeight, actor.nameLines[1], actor.nameColors[1], 17);
                    return;
                }
            } else if (actor.nameLines[0] != null) {
                MainCanvas2.drawTextLine(graphics, x + 9, nameY + 1, actor.nameLines[0], 0, 17);
                MainCanvas2.drawTextLine(graphics, x + 8, nameY, actor.nameLines[0], actor.nameColors[0], 17);
            }
        }
    }

    /**
     * Installs new map data and resets movement and pending actions, keeping a "<r>stop" block. It
     * unpauses and ends the loading transition with mode 0 when popup mode 1 is active, else mode
     * 5.
     */
    private void loadMap(byte[] data) {
        parseMap(data);
        if (walkState != -4) {
            walkState = 0;
        }
        moveTime = -1;
        MainCanvas2.gameLogic.pendingAction = null;
        monsterId = 0;
        MainCanvas2.paused = false;
        if (MainCanvas2.instance.popup.mode == 1 && MainCanvas2.instance.popup.active) {
            MainCanvas2.instance.popup.startInstantTransition(0, false);
            return;
        }
        MainCanvas2.instance.popup.startInstantTransition(5, false);
    }

    /**
     * Moves an actor one half tile toward its target, x before y, staying inside 0 to (size - 1) *
     * 2. Moving left sets facing 2 and right sets 4; vertical moves set 4 when the facing was 3 or
     * 4, else 2. Always returns 2.
     */
    private byte stepActor(Actor3 actor) {
        if (actor.targetX < actor.posX) {
            if (actor.posX <= 0) {
                return 2;
            }
            actor.posX--;
            actor.tileX = actor.posX / 2;
        } else {
            if (actor.targetX > actor.posX) {
                if (actor.posX < (mapWidth - 1) * 2) {
                    actor.posX++;
                    actor.tileX = actor.posX / 2;
                    actor.direction = 4;
                }
                return 2;
            }
            if (actor.targetY < actor.posY) {
                if (actor.posY > 0) {
                    actor.posY--;
                    actor.tileY = actor.posY / 2;
                    if (actor.direction != 3 && actor.direction != 4) {
                        actor.direction = 2;
                        return 2;
                    }
                    actor.direction = 4;
                }
                return 2;
            }
            if (actor.targetY <= actor.posY || actor.posY >= (mapHeight - 1) * 2) {
                return 2;
            }
            actor.posY++;
            actor.tileY = actor.posY / 2;
            if (actor.direction == 3 || actor.direction == 4) {
                actor.direction = 4;
                return 2;
            }
        }
        actor.direction = 2;
        return 2;
    }

    /**
     * Snaps an actor onto a tile with no walk in progress and empties its queued actions when it
     * has any.
     */
    private static byte placeActor(Actor3 actor, int tileX, int tileY) {
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.targetX = tileX * 2;
        actor.targetY = tileY * 2;
        actor.posX = actor.targetX;
        actor.posY = actor.targetY;
        if (actor.pendingActions != null) {
            actor.pendingActions = "";
        }
        return 1;
    }

    private void removeActor(int id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor3 actor;
            if ((actor = (Actor3) actors.elementAt(i)).id == id) {
                actors.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Clamps the view into the map: with mapWidth 30 (480 pixels) and viewWidth 240, x stays
     * between 0 and 240. On maps smaller than the screen the limit is 0.
     */
    private void setView(int x, int y) {
        this.viewX = x;
        this.viewY = y;
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > mapWidth * 16 - viewWidth) {
            this.viewX = mapWidth * 16 - viewWidth;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
            return;
        }
        if (this.viewY > mapHeight * 16 - viewHeight) {
            this.viewY = mapHeight * 16 - viewHeight;
        }
    }

    /**
     * Centres on the actor's tile and redraws the whole map; setting drawnViewX/Y stops scrollMap
     * from shifting the new image.
     */
    private void centerOn(Actor3 actor) {
        setView(actor.tileX * 16 - viewWidth / 2, actor.tileY * 16 - viewHeight / 2);
        redrawMap(viewX, viewY);
        drawnViewX = viewX;
        drawnViewY = viewY;
    }

    /**
     * Searches from the end, so with duplicate ids the last added actor is found; null when none
     * matches.
     */
    private Actor3 findActor(int id) {
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor3 actor;
            if ((actor = (Actor3) actors.elementAt(i)).id == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Starts a talk with an actor of id 1000 or more on the tile at half-tile (x, y). It runs only
     * on whole tiles or when either value is at most 2, and returns true when an actor was found.
     */
    public final boolean talkAt(int x, int y) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            for (int i = 0; i < actors.size(); i++) {
                Actor3 actor;
                if ((actor = (Actor3) actors.elementAt(i)).tileX == x / 2 && actor.tileY == y / 2 && actor.id >= 1000) {
                    String text = actor.getTalkText();
                    MainCanvas2.lastPointer = null;
                    moveTime = -1;
                    if (text != null) {
                        if (MainCanvas2.gameLogic.popups.size() == 0) {
                            MainCanvas2.messageQueue.addElement(text);
                        }
                    } else {
                        MainCanvas2.paused = true;
                        MainCanvas2.sendCommand("o 1 " + actor.id);
                        MainCanvas2.messageTimer = 60;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the target code of the portal on the tile under half-tile (x, y), or 0. Codes 1001
     * to 4999 work from any side; higher ones need the walk direction.
     */
    public final int portalAt(int x, int y, int direction) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            int col = x / 2;
            int row = y / 2;
            for (int i = 0; i < portals.length / 4; i++) {
                if (portals[i * 4] == col && portals[i * 4 + 1] == row) {
                    short target;
                    if ((target = (short) ((portals[i * 4 + 2] & 0xff) + ((portals[i * 4 + 3] & 0xff) << 8))) > 1000 && target < 5000) {
                        return target;
                    }
                    // directional portals only trigger when entered from the matching side
                    if (target >= 5000 && target < 20000) {
                        if (direction == 5 && target >= 12000) {
                            return target;
                        }
                        if (direction == 2 && target >= 8000 && target < 12000) {
                            return target;
                        }
                        if (direction == 6 && target >= 6000 && target < 8000) {
                            return target;
                        }
                        if (direction == 1 && target >= 5000 && target < 6000) {
                            return target;
                        }
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Looks up the name of the area whose portal sits on this tile, using code / 100; a portal
     * code of 1234 looks up area 12.
     */
    private String areaNameAt(int x, int y) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            int col = x / 2;
            int row = y / 2;
            if (portals == null) {
                return null;
            }
            for (int i = 0; i < portals.length / 4; i++) {
                if (portals[i * 4] == col && portals[i * 4 + 1] == row) {
                    int code = (portals[i * 4 + 2] & 0xff) + ((portals[i * 4 + 3] & 0xff) << 8);
                    for (int k = 0; k < areaNames.size(); k += 2) {
                        if (areaNames.elementAt(k).equals(new Integer(code / 100))) {
                            return (String) areaNames.elementAt(k + 1);
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    // 127 marks a two-byte little-endian value, smaller bytes are the value itself
    private int readValue(byte[] data, int pos) {
        if (data[pos] == 127) {
            readPos = pos + 3;
            return ((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff);
        }
        if (data[pos] < 127) {
            readPos = pos + 1;
            return data[pos];
        }
        return -1;
    }

    /**
     * The first byte minus 128 gives length; length - 1 bytes follow and are decoded as UTF-8, and
     * readPos moves length + 1 past pos. So 0x85 reads 4 bytes and advances 6. On any failure ""
     * is returned and readPos is not moved.
     */
    private String readString(byte[] data, int pos) {
        try {
            int length;
            byte[] bytes = new byte[(length = (data[pos] & 0xff) - 128) - 1];
            System.arraycopy(data, pos + 1, bytes, 0, length - 1);
            readPos = pos + length + 1;
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static int nameColor(int index) {
        // Eight RGB name colours, chosen by index modulo 8; index 3 gives 65280, pure green.
        return new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255}[index % 8];
    }

    // sorts actors by vertical position so lower ones are drawn on top
    private static void sortByDepth(Vector vector) {
        // Selection sort on posY: each pass moves the smallest remaining posY to the front; equal
        // values keep no fixed order.
        int size = vector.size();
        for (int i = 0; i < size - 1; i++) {
            int current = i;
            int lowest = i;
            Actor3 top = (Actor3) vector.elementAt(current);
            for (int k = i + 1; k < size; k++) {
                Actor3 other = (Actor3) vector.elementAt(k);
                if (top.posY > other.posY) {
                    top = other;
                    lowest = k;
                }
            }
            if (current != lowest) {
                Actor3 swap = (Actor3) vector.elementAt(current);
                vector.setElementAt(top, current);
                vector.setElementAt(swap, lowest);
            }
        }
    }

    /**
     * Converts server directions: 0, 2 and 6 become 3, 4 becomes 1, others pass through, so 5
     * stays 5.
     */
    private static byte mapDirection(int direction) {
        switch (direction) {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte) direction;
        }
    }

    /**
     * Draws the map title, clock, mail icon, team status and experience bar. An open MenuList3
     * popup hides the bar and soft keys.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        if (MainCanvas2.gameLogic.mapTitle != null) {
            int stringWidth = MainCanvas2.font.stringWidth(MainCanvas2.gameLogic.mapTitle);
            MainCanvas2.instance.fillTiled(graphics, "tou7", MainCanvas2.screenWidth - stringWidth - 6, 0, stringWidth + 6,
                    MainCanvas2.fontHeight);
            graphics.drawImage(titleImage, MainCanvas2.screenWidth - 11 - stringWidth, MainCanvas2.fontHeight - 6, 0);
            graphics.setColor(0);
            graphics.drawString(MainCanvas2.gameLogic.mapTitle, MainCanvas2.screenWidth - 1, 1, 24);
            graphics.setColor(16777215);
            graphics.drawString(MainCanvas2.gameLogic.mapTitle, MainCanvas2.screenWidth - 2, 0, 24);
        }
        String prefix = "";
        // Hours and minutes are zero-padded: 9 and 5 give "09:05".
        if (MainCanvas2.hour < 10) {
            prefix = "0";
        }
        String time = prefix + MainCanvas2.hour + ":";
        if (MainCanvas2.minute < 10) {
            time = time + "0";
        }
        String clock = time + MainCanvas2.minute;
        MainCanvas2.instance.drawTextLine(graphics, MainCanvas2.screenWidth - 37, MainCanvas2.fontHeight + 5, clock, 0, -1);
        if (MainCanvas2.gameLogic.mailbox.unreadCount > 0) {
            // With unread mail the icon switches between 23 and 42 every 4 ticks.
            if (MainCanvas2.tick % 8 > 3) {
                MainCanvas2.instance.drawIcon(graphics, MainCanvas2.screenWidth - 20, MainCanvas2.fontHeight + 10, 23);
            } else {
                MainCanvas2.instance.drawIcon(graphics, MainCanvas2.screenWidth - 20, MainCanvas2.fontHeight + 10, 42);
            }
        }
        boolean menuOpen = false;
        for (int i = 0; i < MainCanvas2.gameLogic.popups.size(); i++) {
            if (MainCanvas2.gameLogic.popups.elementAt(i) instanceof MenuList3) {
                menuOpen = true;
                break;
            }
        }
        if (MainCanvas2.gameLogic.teamNames != null) {
            graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            int[][] stats = MainCanvas2.gameLogic.teamStats;
            // Stats row 0 is the leader at x 0 and row 1 a second portrait at x 80, which has no
            // part column; rows from 2 are members stacked 35 pixels apart from y 50.
            if (MainCanvas2.gameLogic.teamNames[0].length() > 0) {
                drawLeaderStatus(graphics, 0, 0, stats[0][0], stats[0][1], "" + stats[0][2], stats[0][3], stats[0][4]);
            }
            if (MainCanvas2.gameLogic.teamNames.length > 1 && MainCanvas2.gameLogic.teamNames[1] != null) {
                drawLeaderStatus(graphics, 80, 0, stats[1][0], -1, "" + stats[1][1], stats[1][2], stats[1][3]);
            }
            int offset = 0;
            for (int i = 2; i < stats.length; i++) {
                drawMemberStatus(graphics, 0, 50 + offset, stats[i][0], stats[i][1], "" + stats[i][2], stats[i][3], stats[i][4]);
                offset += 35;
            }
            if (menuOpen) {
                return;
            }
            int progress;
            // stats[0][5] is a percentage, or -1 for no bar.
            if ((progress = stats[0][5]) != -1) {
                int barWidth = MainCanvas2.screenWidth - 2 * MainCanvas2.titleWidth - 40;
                int barY = MainCanvas2.screenHeight - 9;
                graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
                graphics.setColor(2700609);
                graphics.fillRect(MainCanvas2.titleWidth + 20, barY, barWidth, 8);
                for (int i = 0; i < MainCanvas2.buttonColors.length; i++) {
                    graphics.setColor(MainCanvas2.buttonColors[i]);
                    graphics.drawLine(MainCanvas2.titleWidth + 20, barY + i, MainCanvas2.screenWidth - MainCanvas2.titleWidth - 20, barY + i);
                    graphics.drawLine(MainCanvas2.titleWidth + 20, barY + 8 - i, MainCanvas2.screenWidth - MainCanvas2.titleWidth - 20,
                            barY + 8 - i);
                }
                // The fill is progress percent of the bar width: 50 on a 100-pixel bar fills 50
                // pixels, drawn 2 pixels short.
                int fillWidth = progress * barWidth / 100;
                for (int i = 0; i < barFillColors.length; i++) {
                    graphics.setColor(barFillColors[i]);
                    graphics.fillRect(MainCanvas2.titleWidth + 20, barY + 3 + i, fillWidth - 2, 1);
                }
                int tickSpacing = barWidth / 10;
                graphics.setColor(12087308);
                // A tick mark is drawn for each full 10 percent.
                for (int i = 1; i <= progress / 10; i++) {
                    graphics.fillRect(MainCanvas2.titleWidth + 20 + i * tickSpacing, barY + 3, 2, 3);
                }
                graphics.drawImage(chatImage, MainCanvas2.screenWidth / 2, barY, 33);
            }
        }
        if (!menuOpen) {
            MainCanvas2.instance.drawSoftKeys(graphics, "\u83dc\u5355", "\u7cfb\u7edf", false);
        }
    }

    /**
     * Draws the leader frame, portrait and zero-padded level, then covers the empty part of the hp
     * (29 pixels) and mp (26 pixels) gauges from their right ends. hp 50 hides (100 - 50) * 29 /
     * 100 = 14 pixels.
     */
    private void drawLeaderStatus(Graphics graphics, int x, int y, int sprite, int part, String level, int hp, int mp) {
        // Pads the level to 3 digits, so "7" becomes "007".
        for (; level.length() < 3; level = "0" + level) {}
        graphics.drawImage(leaderFrame, x, y, 0);
        SpriteFrame anim;
        if ((anim = Actor3.spriteFor(sprite)) != null) {
            if (part != -1) {
                partsBuffer[0] = sprite;
                partsBuffer[1] = part;
                anim.draw(graphics, partsBuffer, x + 20, y + 35, 0, 0);
            } else {
                anim.draw(graphics, null, x + 20, y + 35, 0, 0);
            }
        }
        drawNumber(graphics, x + 30, y + 35, level);
        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        graphics.setColor(0);
        // black bars cover the missing part of the gauges
        int hpGap = (100 - hp) * 29 / 100;
        graphics.fillRect(x + 63 - hpGap, y + 20, hpGap, 3);
        int mpGap = (100 - mp) * 26 / 100;
        graphics.fillRect(x + 60 - mpGap, y + 28, mpGap, 3);
    }

    /**
     * Smaller member version of the leader status: gauges are 26 pixels for hp and 22 for mp,
     * ending at x + 53 and x + 49.
     */
    private void drawMemberStatus(Graphics graphics, int x, int y, int sprite, int part, String level, int hp, int mp) {
        for (; level.length() < 3; level = "0" + level) {}
        graphics.drawImage(memberFrame, x, y, 0);
        SpriteFrame anim;
        if ((anim = Actor3.spriteFor(sprite)) != null) {
            if (part != -1) {
                partsBuffer[0] = sprite;
                partsBuffer[1] = part;
                anim.draw(graphics, partsBuffer, x + 12, y + 27, 0, 0);
            } else {
                anim.draw(graphics, null, x + 12, y + 27, 0, 0);
            }
        }
        drawNumber(graphics, x + 26, y + 4, level);
        graphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        graphics.setColor(0);
        int hpGap = (100 - hp) * 26 / 100;
        graphics.fillRect(x + 53 - hpGap, y + 14, hpGap, 2);
        int mpGap = (100 - mp) * 22 / 100;
        graphics.fillRect(x + 49 - mpGap, y + 21, mpGap, 2);
    }

    /**
     * Draws digits from one strip image 4 pixels per glyph, stepping 5 pixels; '3' shifts the
     * strip 12 pixels left inside a 4 by 5 clip. Only characters '0' to '9' map to glyphs.
     */
    private void drawNumber(Graphics graphics, int x, int y, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            graphics.setClip(x, y, 4, 5);
            graphics.drawImage(digitsImage, x - 4 * (digits.charAt(i) - 48), y, 0);
            x += 5;
        }
    }

    /**
     * Runs the static initializer's two statements again, restoring the idle countdown value -1.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jh");
        waitTicks = -1;
    }

    /**
     * Resets shared static state: buffers, tile sheets and player are dropped, and killTimer 0
     * makes the next constructor set the kill values again.
     */
    public static void staticSuperCleaningRoutine() {
        killTimer = 0;
        killCycle = 0;
        backBuffer = null;
        mapBuffer = null;
        mapNotReady = false;
        tileSheets = null;
        player = null;
        waitTicks = 0;
        waitTotal = 0;
    }
}
