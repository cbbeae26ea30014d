/*
 * Runs one tile-map scene: loadMap turns a binary map blob into tile sets, frame tables, objects,
 * triggers and a four-byte-per-cell grid, and render draws that map with its sprites and overlays
 * each frame. Keys reach transform and touches reach transformAll, which turn them into walks or
 * commands sent through GameCanvas.sendCommand. Server input arrives through encode as byte-array
 * packets and text commands, and "<a>" lines queue a script that advanceScript plays one step per
 * frame. The static mapImage caches the painted ground and swaps with bufferImage on scroll;
 * redrawMap must fill it before drawMapLayer shows anything. Tiles are 16 px and sprites move on a
 * half-tile grid, so grid values times 8 give pixels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Public entry points are transform, transformAll, render, encode, tryInteractAt and
 * getTileTypeAt; every private method is a helper driven from them.
 */
public final class MapScene2 implements Renderer {

    /**
     * drawSprite compares frameCounter with loadTick + 50 to decide when a sprite whose body is
     * still missing gets the placeholder body.
     */
    public int loadTick; //based on GameCanvas.frameCounter
    /**
     * Zero only before the first construction or after staticSuperCleaningRoutine; the constructor
     * uses that to set the defaults killCycle 200 and scrollMinX -200 just once.
     */
    public static int scrollMinX;
    /**
     * Written by "<r>killcycle n" as n*1000/150 with integer division, so n = 3 yields 20.
     */
    public static int killCycle;
    /**
     * Column and row counts come straight from map header bytes 18 and 19; every cellData index is
     * (row*mapCols + col)*4.
     */
    public byte mapCols;
    public byte mapRows;
    /**
     * Visible map area in pixels: the map's pixel size (16 per tile) capped at the screen size.
     */
    public int viewWidth;
    public int viewHeight;
    public Vector sprites;
    /**
     * npcId of the sprite the camera tracks and by which MapScene2.player is looked up; set by
     * "<r>walk" and "<r>follow".
     */
    public short followSpriteId;
    /**
     * Frame number at which the current walk started, or -1 when no walk is in progress; a
     * positive value enables the hold-to-repeat logic in transform.
     */
    public volatile int walkTimer;
    public static Image bufferImage;
    public Graphics bufferGraphics;
    public static Image mapImage;
    public static boolean mapDirty;
    public Graphics mapGraphics;
    /**
     * 0 lets key and touch input start walking; "<r>follow" sets -3 and "<r>stop" sets -4, and
     * loadMapAndReset keeps -4 across map changes while resetting any other value to 0.
     */
    public byte walkState;
    /**
     * Set by "<r>monster" and reset to 0 whenever a map loads.
     */
    public int monsterId;
    /**
     * Shared cursor for packet decoding: readVarInt and readUtf8String move it past what they
     * read, and callers pass it back in as the next start position.
     */
    public int readPos;
    /**
     * Top-left of the view in map pixels; lastCameraX and lastCameraY hold the position the cached
     * mapImage was painted for, which drawMapLayer compares to work out the scroll.
     */
    public int cameraX;
    public int cameraY;
    public int lastCameraX;
    public int lastCameraY;
    /**
     * Centring margins used when the map is smaller than the screen; they are added to every
     * screen coordinate the scene draws.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Per-map tile sources: tileSets serve cells whose low nibble is below 15, while the frame
     * tables and large images serve cells that use 15.
     */
    public TileSprite[] tileSets;
    public static Image[] tileImages;
    /**
     * Parallel arrays indexed by frame-table entry: extra animation frame count and starting tile
     * index, where an index of 512 or more points into largeTileImages.
     */
    public byte[] tileFrameCounts;
    public short[] tileFrameIndex;
    public Image[] largeTileImages;
    /**
     * Twelve bytes per object: [0] slot in objectImages, [4..5] and [6..7] little-endian pixel x
     * and y, [8] width, [9] height, [10] visible flag, [11] the object id matched by the hide,
     * show and anim commands.
     */
    public byte[] objectEntries;
    /**
     * Flat list of pairs (Integer data offset, Image); objects whose image data sits at the same
     * offset share one Image.
     */
    public Vector objectImages;
    /**
     * Four bytes per trigger: tile x, tile y and a little-endian 16-bit trigger id.
     */
    public byte[] triggerEntries;
    /**
     * Flat list of pairs (Integer key, String caption) filled by "<r>tns"; replaced with an empty
     * Vector whenever a map-change packet arrives.
     */
    public Vector dialogTable = new Vector();
    /**
     * Caption drawn at one third of the screen height while the player stands on a tile whose
     * trigger has a dialogTable entry.
     */
    public String captionText;
    /**
     * Four bytes per cell: [0] low nibble tile set (15 means frame table) and high nibble height
     * offset, [1] base tile, [2] overlay frame-table entry (255 for none), [3] flags, where bit
     * 0x80 draws the overlay after sprites instead of with the ground.
     */
    public byte[] cellData;
    /**
     * Holds {col,row} byte pairs of cells whose tiles animate, collected by loadMap so render can
     * repaint only those over the cached map each frame.
     */
    public Vector solidCells;
    /**
     * {object id, mode, target x, target y} set by "<r>anim"; while it is non-null, every render
     * call steps that object toward the target.
     */
    public int[] animRect;
    /**
     * Shared between instances and kept across maps; it is looked up lazily by followSpriteId in
     * several places, while transformAll and advanceScript read it directly.
     */
    public static ResourceLoader player;
    /**
     * Current random shake translation applied to GameCanvas.offscreenGraphics; advanceScript
     * undoes it before applying the next one.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Queue of "<a>" script lines; non-null means a script is playing, which makes transform
     * swallow player keys and render blink dialogIcon.
     */
    public Vector pendingCommands;
    /**
     * Current timed script step: [0] is the kind (1 shake, 2 pan, 3 text, 4 wait, 5
     * server-driven), [1] a frame counter, [2..3] pan targets.
     */
    public int[] scriptStep;
    /**
     * Optional tag appended to the "storyend" command sent when the script queue empties.
     */
    public String storyEndTag;
    public Image dialogIcon;
    /**
     * Name of an image tiled over the whole screen each frame, set by the script 't' step.
     */
    public String overlayImageName;
    /**
     * Render frames left in a "<r>wait" countdown; 0 or below means none is running, and while it
     * is positive runCommand defers every command except "<r>walk".
     */
    public static int countdown;
    public static int countdownTotal;
    /**
     * Command sent, with the pause lifted, on the first render after the countdown reaches zero.
     */
    public String pendingMessage;
    /**
     * Countdown caption; its first '*' is replaced by the whole tenths remaining plus one.
     */
    public String countdownText;
    /**
     * When false, the blinking dialog icon stays hidden for the rest of the current script;
     * advanceScript sets it back to true when the queue empties.
     */
    public boolean showDialogIcon = true;
    public Image titleImage;
    public Image button1Image;
    public Image chatImage;
    public Image button2Image;
    /**
     * Pixel offset of a caption wider than the screen; grows by one per frame and is reset when
     * the player reaches a tile without a caption.
     */
    public int captionScroll;
    /**
     * Reused frame-id buffer for party portraits; only entries 0 and 1 are written, the rest stay
     * 0.
     */
    public int cardIds[] = new int[7];
    /**
     * RGB values for the three one-pixel rows of the progress bar fill.
     */
    public int[] barColors = new int[] {16751913, 16767744, 16345600};
    public Image digitImage;

    static {
        // Starting at -1 keeps render's countdown branch idle until "<r>wait" sets a positive
        // value.
        MultiME.classLoaded("cb");
        countdown = -1;
    }

    /**
     * The fixed 240x259 screen size is set before the static map and buffer images are sized from
     * it; those images are created only once and shared by later instances. mapDirty stays true
     * until redrawMap paints the first full map, so drawMapLayer draws nothing before that.
     */
    public MapScene2() {
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 259;
        sprites = new Vector();
        solidCells = new Vector();
        if (scrollMinX == 0) {
            killCycle = 200;
            scrollMinX = -200;
        }
        titleImage = GameCanvas.loadImage("title");
        button2Image = GameCanvas.loadImage("b2");
        button1Image = GameCanvas.loadImage("b1");
        chatImage = GameCanvas.loadImage("chat");
        digitImage = GameCanvas.loadImage("snum");
        if (MapScene2.mapImage == null) {
            MapScene2.mapImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (MapScene2.bufferImage == null) {
            MapScene2.bufferImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        MapScene2.mapDirty = true;
    }

    /**
     * Sheets 0..7 come from "/d/<i>.dat", each decoded by xorChain with the low byte of its own
     * length as key before Image decoding; they load once per process or after
     * staticSuperCleaningRoutine. drawTile reads each as an 8x8 grid of 16-px tiles, 64 per sheet
     * and 512 in all, which is why frame indexes of 512 and up go to largeTileImages instead.
     */
    private static void loadTileImages() {
        if (tileImages == null) {
            tileImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                String name = "/d/" + i + ".dat";
                byte[] data = GameCanvas.readResource(name);
                byte key = (byte) (data.length & 255);
                GameCanvas.xorChain(data, key);
                tileImages[i] = Image.createImage(data, 0, data.length);
            }
        }
    }

    /**
     * Parses a whole map blob and replaces every per-map table. Header fields are little-endian
     * 16-bit offsets: tile-set table at [4..5] (count in the low nibble of [2]), frame table at
     * [8..9] (count [6]), object table at [12..13] (count [10]), trigger table at [16..17] (count
     * [14]); [18] and [19] give columns and rows, and cells start at byte 20. The camera is not
     * moved and mapImage is not repainted here.
     */
    private void loadMap(byte[] data) {
        loadTick = GameCanvas.frameCounter;
        loadTileImages();
        // Sprites and animated cells belong to the previous map and must be cleared before the new
        // tables are read.
        sprites.removeAllElements();
        solidCells.removeAllElements();
        // An empty array rather than null, so drawObjects and object lookups work on maps without
        // objects.
        objectEntries = new byte[0];
        objectImages = null;
        int varCount = data[2] & 15;
        int tileTblPos = (data[4] & 255) + ((data[5] & 255) << 8);
        tileSets = new TileSprite[varCount];
        // Each tile-set entry is four bytes, offset then length; an offset of 0 means the data
        // lives in an external file named by the length field, whose first two bytes are skipped.
        for (int i = 0; i < varCount; i++) {
            int dataOff = (data[tileTblPos + 4 * i] & 255)
                    + ((data[tileTblPos + 4 * i + 1] & 255) << 8);
            int dataLen = (data[tileTblPos + 4 * i + 2] & 255)
                    + ((data[tileTblPos + 4 * i + 3] & 255) << 8);
            if (dataOff == 0) {
                String filename = "/d/" + dataLen + ".tij";
                byte[] rawData = GameCanvas.readResource(filename);
                tileSets[i] = new TileSprite(rawData, 2, rawData.length - 2);
            } else {
                tileSets[i] = new TileSprite(data, dataOff, dataLen);
            }
        }
        int frameCount = data[6] & 255;
        int frameTblPos = (data[8] & 255) + ((data[9] & 255) << 8);
        tileFrameCounts = new byte[frameCount];
        tileFrameIndex = new short[frameCount];
        short maxTileIndex = 0;
        // Frame entries are three bytes: extra frame count, then little-endian starting tile
        // index; the largest index decides how many large images are needed.
        for (int i = 0; i < frameCount; i++) {
            tileFrameCounts[i] = data[frameTblPos + 3 * i];
            tileFrameIndex[i] = (short) (data[frameTblPos + 3 * i + 1] & 255);
            tileFrameIndex[i] += (data[frameTblPos + 3 * i + 2] & 255) << 8;
            if (tileFrameIndex[i] > maxTileIndex)
            {
                maxTileIndex = tileFrameIndex[i];
            }
        }
        // Large tiles sit 16 per image in one row, so the count rounds up: a maximum index of 540
        // covers 29 tiles, 29/16 = 1 with remainder 13, giving 2 images. Their four-byte
        // offset/length table follows straight after the frame table.
        if (maxTileIndex >= 512) {
            int largeCount = (maxTileIndex - 512 + 1) / 16;
            if ((maxTileIndex - 512 + 1) % 16 != 0) {
                largeCount++;
            }
            largeTileImages = new Image[largeCount];
            int largeOff = frameTblPos + frameCount * 3;
            for (int i = 0; i < largeCount; i++) {
                int dataOff = (data[largeOff + 4 * i] & 255)
                        + ((data[largeOff + 4 * i + 1] & 255) << 8);
                int dataLen = (data[largeOff + 4 * i + 2] & 255)
                        + ((data[largeOff + 4 * i + 3] & 255) << 8);
                largeTileImages[i] = Image.createImage(data, dataOff, dataLen);
            }
        } else {
            largeTileImages = null;
        }
        int objCount;
        if ((objCount = data[10] & 255) > 0) {
            objectImages = new Vector();
            int objTblPos = (data[12] & 255) + ((data[13] & 255) << 8);
            objectEntries = new byte[objCount * 12];
            // The raw object table is copied first; byte 0 of each copy is then overwritten with
            // the image slot, since the offset bytes are only needed for the dedupe below and are
            // re-read from data.
            System.arraycopy(data, objTblPos, objectEntries, 0, objectEntries.length);

            for (int i = 0; i < objCount; i++) {

                int currentDataPos = (data[objTblPos + 12 * i] & 255) + ((data[
                                                                          objTblPos + 12 * i + 1] & 255) << 8);
                int dataLen = (data[objTblPos + 12 * i + 2] & 255) + (
                                                                    (data[
                                                                    objTblPos + 12 * i + 3] & 255) << 8);

                boolean found = false;

                // j walks the pair list by twos over the Integer offsets, and j+1 is the matching
                // Image slot; two objects whose image data starts at the same offset both end up
                // with the same slot.
                for (int j = 0; j < objectImages.size();j+=2) {
                    if (currentDataPos == ((Integer)objectImages.elementAt(j)).intValue()) {
                        objectEntries[i * 12] = (byte)(j+1); //set id pointer based on which object image
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    Integer pos = new Integer(currentDataPos);
                    objectImages.addElement(pos);
                    objectImages.addElement(Image.createImage(data, currentDataPos, dataLen));
                    // The Image was just appended, so size-1 is its slot: the first distinct image
                    // gets slot 1, the second slot 3.
                    objectEntries[i * 12] = (byte) (objectImages.size() - 1);
               }
            }
        }
        int triggerCount = data[14] & 255;
        int triggerOff = (data[16] & 255) + ((data[17] & 255) << 8);
        triggerEntries = new byte[triggerCount * 4];
        // Triggers are copied so packet 29 can rewrite or grow them without touching the blob.
        System.arraycopy(data, triggerOff, triggerEntries, 0,
                         triggerEntries.length);
        mapCols = data[18];
        mapRows = data[19];
        // The cell grid is copied too, since packets 23, 25 and 27 edit cells in place.
        cellData = new byte[mapCols * mapRows * 4];
        System.arraycopy(data, 20, cellData, 0, cellData.length);
        // collect cells that are animated and must be redrawn every frame
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                int tileSetIndex;
                // A tile-set cell counts as animated when its TileSprite has more than one frame;
                // continue keeps one entry per cell.
                if ((tileSetIndex = cellData[(i * mapCols + j) * 4] & 15) < 15) {
                    if (tileSets[tileSetIndex].frameCount > 1) {
                        byte[] tileXY;
                        (tileXY = new byte[2])[0] = (byte) j;
                        tileXY[1] = (byte) i;
                        solidCells.addElement(tileXY);
                        continue;
                    }
                } else {
                    // A frame-table cell counts only when bit 0x80 is clear and its entry has
                    // extra frames; 255 means no tile.
                    int baseIndex = cellData[(i * mapCols + j) * 4 + 1] & 0xFF;
                    boolean animated = false;
                    if (baseIndex < 255) {
                        if ((cellData[(i * mapCols + j) * 4 + 3] & 0x80) == 0
                            && tileFrameCounts[baseIndex] > 0) {
                            animated = true;
                        }
                    }
                    if (animated) {
                        byte[] tileXY;
                        (tileXY = new byte[2])[0] = (byte) j;
                        tileXY[1] = (byte) i;
                        solidCells.addElement(tileXY);
                        continue;
                    }
                }
                // A below-sprite overlay with extra frames also needs per-frame repaint; overlays
                // with 0x80 set are redrawn every frame by drawOverlayTiles anyway.
                int overlayIndex;
                if ((overlayIndex = cellData[(i * mapCols + j) * 4 + 2] & 255) < 255
                    && (cellData[(i * mapCols + j) * 4 + 3] & 0x80) == 0
                    && tileFrameCounts[overlayIndex] > 0) {
                    byte[] tileXY;
                    (tileXY = new byte[2])[0] = (byte) j;
                    tileXY[1] = (byte) i;
                    solidCells.addElement(tileXY);
                }
            }
        }
        // Example: 10 columns give 160 px, less than 240, so viewWidth is 160 and offsetX is
        // (240-160)/2 = 40; a 20-column map gives viewWidth 240 and offsetX 0.
        viewWidth = 16 * mapCols > GameCanvas.screenWidth ? GameCanvas.
                    screenWidth : 16 * mapCols;
        viewHeight = 16 * mapRows > GameCanvas.screenHeight ? GameCanvas.
                     screenHeight : 16 * mapRows;
        if (16 * mapRows < GameCanvas.screenHeight) {
            offsetY = (GameCanvas.screenHeight - 16 * mapRows) / 2;
        } else {
            offsetY = 0;
        }
        if (16 * mapCols < GameCanvas.screenWidth) {
            offsetX = (GameCanvas.screenWidth - 16 * mapCols) / 2;
        } else {
            offsetX = 0;
        }
        GameCanvas.offscreenGraphics.setFont(GameCanvas.font);
        GameCanvas.offscreenGraphics.setClip(0, 0, GameCanvas.screenWidth,
                                             GameCanvas.screenHeight);
    }

    /**
     * Per-frame logic plus key handling; returns the key if unused or -1000 once consumed. The
     * order is fixed: advance any script, move sprites and the follow camera, turn the key into a
     * command or walk, then handle key release and walk auto-repeat.
     */
    public final int transform(int key) {
        ResourceLoader playerSprite;
        // While a script is queued each frame advances it and swallows the key; a negative result
        // from advanceScript means the queue is done and script mode ends.
        if (this.pendingCommands != null) {
            if (this.advanceScript() < 0) {
                this.pendingCommands = null;
                this.dialogIcon = null;
            }
            key = -1000;
        }

        for (int i = 0; i < this.sprites.size(); i++) {

            playerSprite = (ResourceLoader) this.sprites.elementAt(i);

            // Outside a script (loaded false) only sprites with npcId below 1000 move; during one,
            // every sprite moves except ids 800..849. Skipped sprites marked by "<r>turn" get a
            // random facing of 0, 2, 4 or 6 once every 40 frames.
            if (!GameCanvas.loaded && playerSprite.npcId < 1000 || GameCanvas.loaded && (playerSprite.npcId >= 850 || playerSprite.npcId < 800)) {
                // A result of 2 from advance makes moveSprite take one half-tile step toward the
                // sprite's target.
                if (playerSprite.advance(this) == 2) {
                       this.moveSprite(playerSprite);
                }

                // Script steps drive the camera themselves, so following is suspended while
                // pendingCommands exists; grid units are 8 px, centring the followed sprite in the
                // view.
                if (playerSprite.npcId == this.followSpriteId && this.pendingCommands == null) {
                    this.clampCamera(playerSprite.gridX * 8 - this.viewWidth / 2,
                                     playerSprite.gridY * 8 - this.viewHeight / 2);
                }
            } else if (playerSprite.turnPending && GameCanvas.frameCounter % 40 == 0) {
                 playerSprite.facing = (byte) (Math.abs(GameCanvas.random.nextInt() % 4) * 2);
            }
        }

        if (key != -1000) {
            // key - 48 turns the character codes of digit keys into 0..9; digits 0, 1, 3, 7, 9 and
            // 5 and soft keys -6 and -7 become commands, and directions 1, 6, 2 and 5 start a
            // walk.
            int direction = GameCanvas.mapKeyCode(key);
            if (!GameCanvas.paused) {
                int digit;
                if (((digit = key - 48) == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9)) {
                    GameCanvas.sendCommand("\u001c" + digit);
                } else if (digit == 5) {
                    GameCanvas.sendCommand("~" + digit);
                } else if (key == -6) {
                    GameCanvas.sendCommand("\u001c1");
                } else if (key == -7) {
                    GameCanvas.sendCommand("\u001c0");
                } else if (direction == 1 || direction == 6 || direction == 2 || direction == 5) {
                    if (MapScene2.player == null) {
                        MapScene2.player = this.findSpriteById(this.followSpriteId);
                    }

                    // A new step starts only when the player is placed, walking is allowed and the
                    // previous step is finished (grid equals target), so repeated keys cannot
                    // stack moves.
                    if (MapScene2.player.placed && this.walkState == 0 && MapScene2.player.gridX == MapScene2.player.targetGridX && MapScene2.player.gridY == MapScene2.player.targetGridY) {
                        MapScene2.player.applyAction(direction, this, true, GameCanvas.keyHeld, false);
                        this.walkTimer = GameCanvas.frameCounter;
                    }
                }
                // Keys are swallowed whenever the game is not paused; while paused they pass
                // through, and a fixed notice is queued only if no window is open.
                key = -1000;
            } else if (GameCanvas.gameView.windows.size() == 0) {
                GameCanvas.messages.addElement("<pmg>你现在还不能走动");
            }
        }

        // Releasing the key after a walk has started ends it: walkTimer becomes -1 and the player
        // gets one more advance.
        if (!GameCanvas.keyHeld && this.walkTimer > 0 && GameCanvas.frameCounter > this.walkTimer) {
            this.walkTimer = -1;
            if (MapScene2.player != null) {
                MapScene2.player.advance(this);
            }

            key = -1000;
        }

        // Hold-to-repeat: at least two frames after the walk began, once the player sits on a
        // whole tile (even grid values), the last action is reissued; pausing cancels it.
        if (this.walkTimer > 0 && this.walkState == 0) {
            if (GameCanvas.paused) {
                this.walkTimer = -1;
            } else if (GameCanvas.frameCounter > this.walkTimer + 1) {
                if (MapScene2.player == null) {
                    MapScene2.player = this.findSpriteById(this.followSpriteId);
                }

                if (MapScene2.player != null && MapScene2.player.gridX % 2 == 0 &&
                    MapScene2.player.gridY % 2 == 0) {
                    MapScene2.player.applyAction(MapScene2.player.actionCode, this, true, false, false);
                }
            }
        }

        return key;
    }

    /**
     * Converts a touch into the actions keys produce: soft-key areas become -6/-7, a touch on a
     * nearby trigger or NPC interacts with it, and any other point becomes a direction key run
     * through transform. Returns the touch only in the single case it leaves unhandled, otherwise
     * null.
     */
    public final int[] transformAll(int[] touch) {
        if (touch != null) {
            // Player's screen position; the player's own 16x32 box, from one tile above to one
            // below, is excluded so touching the player does not walk.
            int tarX = MapScene2.player.gridX * 8 + this.offsetX - this.cameraX;
            int tarY = MapScene2.player.gridY * 8 + this.offsetY - this.cameraY;
            int direction = -1000;
            int clickType = -1000;

            if (GameCanvas.handleKeypadTouch(this)) {
                return null;
            }

                if (GameCanvas.isInLeftButton(touch)) {
                    this.transform(-6);
                } else if (GameCanvas.isInRightButton(touch)) {
                    this.transform(-7);
                }

           if (!GameCanvas.isInside(touch, tarX, tarY - 16, 16, 32)) {

                if (this.touchTrigger(touch)) {
                    return null;
                }

                if (this.touchSprite(touch)) {
                    return null;
                }


                int touchX = touch[0];
                int touchY;
                // The axis with the larger distance wins, ties going vertical. Example: player at
                // (100,120), touch at (130,125): horizontal 30 beats vertical 5 and the touch lies
                // right, so direction 5.
                if ((touchY = touch[1]) < tarY && Math.abs(tarX - touchX) <= Math.abs(tarY - touchY)) {
                    direction = 1;
                } else if (touchY > tarY && Math.abs(tarX - touchX) <= Math.abs(tarY - touchY)) {
                    direction = 6;
                } else if (touchX < tarX && Math.abs(tarX - touchX) > Math.abs(tarY - touchY)) {
                    direction = 2;
                } else {
                    // Reached when the vertical axis won but touchY equals tarY, meaning both
                    // distances are 0; the touch is handed back unconsumed.
                    if (touchX <= tarX || Math.abs(tarX - touchX) <= Math.abs(tarY - touchY)) {
                        return touch;
                    }

                    direction = 5;
                }
            }

            if (direction != -1000) {
                // Going back through key codes keeps touch walking on the same path and checks as
                // keypad walking.
                clickType = GameCanvas.instance.getKeyCode(direction);
            }

            if (clickType != -1000) {
                this.transform(clickType);
            }

            // While a drag is in progress the walk timer restarts, so transform's hold-to-repeat
            // keeps the player moving.
            if (GameCanvas.dragPos != null) {
                this.walkTimer = GameCanvas.frameCounter;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only the first trigger whose tile was touched is considered; the method returns false for it
     * even when it does not fire, so later entries on that tile are never checked. It fires only
     * on a double tap within 2 tiles of the player, and ids that are multiples of 10 never fire.
     */
    private boolean touchTrigger(int[] touchTarget) {
        for (int j = 0; j < this.triggerEntries.length / 4; j++) {
            int tx = this.triggerEntries[j * 4] * 16 + this.offsetX - this.cameraX;
            int ty = this.triggerEntries[j * 4 + 1] * 16 + this.offsetY - this.cameraY;
            if (GameCanvas.isInside(touchTarget, tx, ty, 16, 16)) {
                if (Math.abs(MapScene2.player.gridX / 2 - this.triggerEntries[j * 4]) < 3 && Math.abs(MapScene2.player.gridY / 2 - this.triggerEntries[j * 4 + 1]) < 3 && GameCanvas.doubleTap) {
                    short triggerId;
                    // The id is little-endian 16 bits: bytes 0xD3, 0x04 give 1235, which fires,
                    // while 1230 would be ignored.
                    if ((triggerId = (short)(((this.triggerEntries[j * 4 + 2]  & 0xff) + ((this.triggerEntries[j * 4 + 3] & 0xff) << 8)))) % 10 != 0) {
                        // Pausing blocks walking until a server response or a later command clears
                        // it.
                        GameCanvas.paused = true;
                        GameCanvas.sendCommand("t l " + triggerId);
                        return true;
                    }
                }

                return false;
            }
        }
        return false;
    }

    private boolean touchSprite(int[] touchTarget) {
        // Walks the list from the end, which after sortSpritesByY in render is the sprite drawn on
        // top; only NPCs (npcId 1000 and up) within 3 tiles of the player respond.
        for (int i = this.sprites.size() - 1; i >= 0; i--) {
            ResourceLoader objSprite = (ResourceLoader) this.sprites.elementAt(i);

            int x = objSprite.tileX * 16 + this.offsetX - this.cameraX;
            int y = objSprite.tileY * 16 + this.offsetY - this.cameraY - 16;
            if (GameCanvas.isInside(touchTarget, x, y, 16, 32) && objSprite.npcId >= 1000 && Math.abs(MapScene2.player.gridX / 2 - objSprite.tileX) < 4 && Math.abs(MapScene2.player.gridY / 2 - objSprite.tileY) < 4) {
                // interact yields either local text, shown only if no window is open, or null, in
                // which case the server is asked with "o 1 <id>" and input pauses; both cases stop
                // dragging and walking.
                String dialogText = objSprite.interact();
                GameCanvas.dragPos = null;
                this.walkTimer = -1;

                if (dialogText != null) {
                    if (GameCanvas.gameView.windows.size() == 0) {
                        GameCanvas.messages.addElement(dialogText);
                    }
                } else {
                    GameCanvas.paused = true;
                    GameCanvas.sendCommand("o 1 " + objSprite.npcId);
                    GameCanvas.messageTimer = 60;

                }

                return true;
            }
        }
        return false;
    }

    /**
     * Draws one frame back to front: cached ground, animated cells, objects, sprites sorted by y,
     * above-sprite overlays, labels, head icons, dialog icon, full-screen overlay, caption,
     * countdown, speech bubbles, key strip and HUD. It also advances state: object animation,
     * captionScroll and the countdown. Several steps set clip regions, so later steps reset the
     * clip where they need it.
     */
    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Visible tile range with a one-tile margin on each side, so partly visible edge tiles are
        // included.
        int left = this.cameraX / 16 - 1;
        int right = (this.cameraX + this.viewWidth) / 16 + 1;
        int top = this.cameraY / 16 - 1;
        int bottom = (this.cameraY + this.viewHeight) / 16 + 1;
        drawMapLayer(graphics, left, right, top, bottom);
        drawFloorTiles(graphics);
        if (this.objectEntries != null) {
            drawObjects(graphics);
        }

        // Sorting by gridY makes sprites lower on the map draw later and overlap those above; the
        // label, icon and bubble passes reuse that order.
        sortSpritesByY(this.sprites);
        int i;

        ResourceLoader sprite;
        int spriteX;
        int spriteY;
        for (i = 0; i < this.sprites.size(); ++i) {
            sprite = (ResourceLoader)this.sprites.elementAt(i);
            spriteX = sprite.gridX * 8 - this.cameraX;
            spriteY = sprite.gridY * 8 - this.cameraY;

            // Culling allows the sprite's width on the left but requires spriteY of at least 0, so
            // a sprite whose foot point lies above the view top is skipped.
            if (spriteX >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight) {
                this.drawSprite(graphics, sprite, spriteX + this.offsetX + 8, spriteY + this.offsetY - 3);
            }
        }

        this.drawOverlayTiles(graphics, left, right, top, bottom);

        for(i = 0; i < this.sprites.size(); ++i) {
            sprite = (ResourceLoader)this.sprites.elementAt(i);
            spriteX = sprite.gridX * 8 - this.cameraX;
            spriteY = sprite.gridY * 8 - this.cameraY;
            // Labels are drawn only for placed sprites and only after overlays, so names stay
            // readable over roof tiles.
            if (spriteX >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight && sprite.placed) {
                if (sprite.labelLines != null) {
                    this.drawSpriteLabel(graphics, sprite, spriteX + this.offsetX, spriteY + this.offsetY);
                }
            }
        }

        for(i = 0; i < this.sprites.size(); ++i) {
            sprite = (ResourceLoader)this.sprites.elementAt(i);
            spriteX = sprite.gridX * 8 - this.cameraX;
            spriteY = sprite.gridY * 8 - this.cameraY;
            if (spriteX >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight) {
                // Lifts the icon anchor above the body height and one line of text from the foot
                // point.
                spriteY += -sprite.bodyHeight - GameCanvas.fontHeight + 30;
                Sprite icon;
                if (sprite.iconId != -1 && (icon = ResourceLoader.getSprite(sprite.iconId)) != null) {

                    byte frame;
                    // frameOverride 127 means the icon follows the sprite's facing; any other
                    // value is the fixed frame from packet 31.
                    if (sprite.frameOverride == 127) {
                        frame = sprite.facing;
                    } else {
                        frame = sprite.frameOverride;
                    }

                    int labelX = spriteX + sprite.labelOffsetX;
                    int iconX = labelX + this.offsetX + 5;
                    int iconY;
                    if (GameCanvas.mode == 2) {
                        iconY = spriteY + 10 + this.offsetY;
                    } else {
                        iconY = spriteY + 16 - GameCanvas.fontHeight + this.offsetY;
                    }

                    icon.draw(graphics, sprite.frameData, iconX, iconY, frame, GameCanvas.frameCounter);

                }
            }
        }

        if (this.animRect != null) {
            // One animation step per frame, 8 px per axis in mode 0.
            this.moveObject(this.animRect, false);
        }

        // frameCounter/3 % 2 blinks the icon: 3 frames on, 3 frames off.
        if (this.showDialogIcon && this.pendingCommands != null && GameCanvas.
            frameCounter / 3 % 2 == 0) {
            graphics.setClip(GameCanvas.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(this.dialogIcon, GameCanvas.screenWidth / 2 - 20, 5, 20);
        }

        if (this.overlayImageName != null) {
            GameCanvas.instance.fillTiled(graphics, this.overlayImageName, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // The caption is refreshed only when the player stands exactly on a tile (even grid
        // values), so it does not change during the half-step between tiles.
        if (MapScene2.player != null && MapScene2.player.gridX % 2 == 0 && MapScene2.player.gridY % 2 == 0) {
            this.captionText = this.getCaptionAt(MapScene2.player.gridX, MapScene2.player.gridY);
            if (this.captionText == null) {
                this.captionScroll = 0;
            }
        }

        if (this.captionText != null) {
            int captionWidth;
            // A caption wider than the screen minus 30 scrolls with x = 15 - captionScroll %
            // width: width 300 and captionScroll 310 draw it at x 5, and it restarts every 300
            // frames.
            if ((captionWidth =
                 GameCanvas.font.stringWidth(this.captionText)) > GameCanvas.screenWidth - 30) {
                // too wide for the screen: scroll the caption
                ++this.captionScroll;
                GameCanvas.instance.drawButtonFrame(graphics, 0,
                                                  GameCanvas.screenHeight / 3 -
                                                  GameCanvas.fontHeight - 3,
                                                  GameCanvas.screenWidth,
                                                  GameCanvas.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.setClip(5,
                             GameCanvas.screenHeight / 3 -
                             GameCanvas.fontHeight - 3,
                             GameCanvas.screenWidth - 10,
                             GameCanvas.fontHeight + 6);
                graphics.drawString(this.captionText,
                                15 - this.captionScroll % captionWidth,
                                GameCanvas.screenHeight / 3, 36);
            } else {
                GameCanvas.instance.drawButtonFrame(graphics,
                    GameCanvas.screenWidth / 2 - captionWidth / 2 - 13,
                    GameCanvas.screenHeight / 3 - GameCanvas.fontHeight - 3,
                    captionWidth + 26, GameCanvas.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.drawString(this.captionText, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight / 3, 33);
            }
        }


        if (MapScene2.countdown > 0) {
            // The '*' shows countdown/10 + 1: countdown 25 reads 3, and the last ten frames read
            // 1.
            StringBuffer countdownLabel = new StringBuffer(this.countdownText);
            int starIndex;
            if ((starIndex = this.countdownText.indexOf("*")) != -1) {
                countdownLabel.deleteCharAt(starIndex);
                countdownLabel.insert(starIndex,
                                   MapScene2.countdown / 10 + 1);
            }

            GameCanvas.instance.fillTiled(graphics, "tou7", 0, GameCanvas.screenHeight * 3 / 4 - 20,
                                              GameCanvas.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(countdownLabel.toString(),
                            GameCanvas.screenWidth / 2 + 1,
                            GameCanvas.screenHeight * 3 / 4 - 2, 33);
            graphics.setColor(16777215);
            graphics.drawString(countdownLabel.toString(),
                            GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight * 3 / 4 - 3, 33);
            graphics.drawImage(GameCanvas.getCachedImage("jd0"),
                           GameCanvas.screenWidth / 2,
                           GameCanvas.screenHeight * 3 / 4, 33);
            // The fill image is clipped to the elapsed share of 87 px: total 50 with 25 left gives
            // (50-25)*87/50 = 43 px.
            graphics.setClip(GameCanvas.screenWidth / 2 - 43, 0,
                         (MapScene2.countdownTotal - MapScene2.countdown) * 87 /
                         MapScene2.countdownTotal, GameCanvas.screenHeight);
            graphics.drawImage(GameCanvas.getCachedImage("jd1"),
                           GameCanvas.screenWidth / 2,
                           GameCanvas.screenHeight * 3 / 4, 33);
            MapScene2.countdown--;
        } else if (this.pendingMessage != null) {
            MapScene2.countdown = -1;
            GameCanvas.sendCommand(this.pendingMessage);
            GameCanvas.paused = false;
            this.countdownText = null;
            this.pendingMessage = null;
        }

        for (i = 0; i < this.sprites.size(); i++) {
            sprite = (ResourceLoader) this.sprites.elementAt(i);
            // Bubbles anchor at the top of the sprite's body; sprites whose bubble base falls
            // outside the view get none.
            int bubbleBottom = sprite.gridY * 8 - this.cameraY + this.offsetY - sprite.bodyHeight;
            int screenX;
            if ((screenX = sprite.gridX * 8 - this.cameraX + this.offsetX) >= -sprite.spriteWidth && screenX <= this.viewWidth && bubbleBottom >= 0 && bubbleBottom <= this.viewHeight) {
                if (sprite.speechBubbles != null) {
                    int bubbleX;
                    // Centred on the sprite but kept at least 5 px from the left edge and 9 px
                    // plus its width from the right edge.
                    if ((bubbleX = screenX - sprite.speechBubbles[0].lineWidth / 2 + 8) < 5) {
                        bubbleX = 5;
                    }

                    if (bubbleX > GameCanvas.screenWidth - sprite.speechBubbles[0].lineWidth - 9) {
                        bubbleX = GameCanvas.screenWidth - sprite.speechBubbles[0].lineWidth - 9;
                    }

                    int iconHeight = 0;
                    if (sprite.iconId != -1 && ResourceLoader.getSprite(sprite.iconId) != null) {
                        iconHeight = 0 + (ResourceLoader.getSprite(sprite.iconId).height + 2);
                    }

                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // One line uses that line's height and a second line fixes the bubble at 40
                    // px; the bubble is also lifted by any head icon's height plus 2.
                    int bubbleHeight = sprite.speechBubbles[1] == null ? sprite.speechBubbles[0].lineHeight : 40;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(bubbleX - 4, bubbleBottom - iconHeight - bubbleHeight - 4, sprite.speechBubbles[0].lineWidth + 8, bubbleHeight + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(bubbleX - 4, bubbleBottom - iconHeight - bubbleHeight - 4, sprite.speechBubbles[0].lineWidth + 8, bubbleHeight + 4, 8, 8);
                    int lineY = 0;
                    for (int line = 0; line < 2 && sprite.speechBubbles[line] != null; line++) {
                        sprite.speechBubbles[line].draw(graphics, 16777215, bubbleX, bubbleBottom - iconHeight - bubbleHeight + lineY, false);
                        lineY += sprite.speechBubbles[line].lineHeight;
                    }
                    graphics.drawImage(GameCanvas.getCachedImage("sa"), sprite.gridX * 8 - this.cameraX + 8 + this.offsetX, bubbleBottom - iconHeight, 17);
                } else {
                    sprite.speechBubbles = null;
                }
            }
        }
        // The key strip is drawn in the 100 px below the 259-px scene area.
        graphics.setClip(0, GameCanvas.screenHeight, GameCanvas.screenWidth, 100);
        graphics.drawImage(GameCanvas.getCachedImage("key"), 0, GameCanvas.screenHeight, 20);
        drawHud(graphics);
    }

    /**
     * Runs queued server input: byte arrays are packets, strings are text commands. An item is
     * removed when its handler returns non-zero, and a negative result also stops the pass and is
     * returned (-1 waiting for a map, -2 switched to battle). Items returning 0 stay queued for a
     * later call. While a map download is pending (flagOne) nothing runs until its bytes arrive,
     * and that map is loaded first.
     */
    public final byte encode(Vector commands) {
        if (GameCanvas.flagOne) {
            if (GameCanvas.pendingKeyName == null || GameCanvas.pendingBytes == null) {
                return -1;
            }
            this.loadMapAndReset(GameCanvas.pendingBytes);
            GameCanvas.sendMapList();
            GameCanvas.flagOne = false;
        }

        int i = 0;
        while (i < commands.size()) {
            Object command;
            byte result;
            if ((command = commands.elementAt(i)).getClass().isArray()) {
                result = this.applyMapPacket((byte[]) command);
            } else {
                result = this.runCommand((String) command);
            }
            if (result != 0) {
                if (commands.size() > i) {
                    commands.removeElementAt(i);
                }

                if (result < 0) {
                    return result;
                }
                // No increment after removal, because the next item has shifted into slot i.
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns 1 when handled, 0 when the command is not for this scene and must stay queued, and
     * -2 after switching to the battle screen. While a countdown runs, everything but "<r>walk"
     * returns 0 and waits. The fixed substring offsets assume each exact prefix plus one
     * separator, as in "<r>walk 5".
     */
    private byte runCommand(String command) {
        if (MapScene2.countdown > 0 && !command.startsWith("<r>walk")) {
            return 0;
        }
        if (command.startsWith("<a>")) {
            // The first "<a>" line opens script mode: loaded becomes true, changing which sprites
            // transform moves, and the dialog icon loads; later lines only queue.
            if (this.pendingCommands == null) {
                GameCanvas.loaded = true;
                this.pendingCommands = new Vector();
                this.dialogIcon = GameCanvas.loadImage("dh");
                GameCanvas.messageTimer = -1;
            }
            this.pendingCommands.addElement(command);
            return 1;
        } else if (command.startsWith("<cid")) {
            // pendingFlag is the sum of the character codes after the prefix: "ab" gives 97 + 98 =
            // 195.
            GameCanvas.lastString = command.substring(5);
            GameCanvas.pendingFlag = 0;
            for (int i = 0; i < GameCanvas.lastString.length(); i++) {
                GameCanvas.pendingFlag += GameCanvas.lastString.charAt(i);
            }
            return 1;
        } else if (command.startsWith("<r>bird")) {
            return 1;
        } else if (command.startsWith("<r>tns")) {
            this.dialogTable = new Vector();

            // Tokens have the form key|text; getCaptionAt matches a trigger id divided by 100
            // against key, so trigger 1234 shows the text stored under key 12.
            TextTokenizer.init(command, 7, ",");

            String token;
            while ((token = TextTokenizer.nextToken()) != null) {
                int sepIndex = token.indexOf("|");
                int key = Integer.parseInt(token.substring(0, sepIndex));
                this.dialogTable.addElement(new Integer(key));
                this.dialogTable.addElement(token.substring(sepIndex + 1));
            }
            return 1;
        } else if (command.startsWith("<r>wait")) {
            TextTokenizer.init(command, 8, ",");
            // The count is multiplied by 10 render frames: "wait 3,..." gives 30 frames. The next
            // two tokens are the command sent at the end and the caption.
            MapScene2.countdown = TextTokenizer.nextInt() * 10;
            MapScene2.countdownTotal = MapScene2.countdown;
            this.pendingMessage = TextTokenizer.nextToken();
            this.countdownText = TextTokenizer.nextToken();
            GameCanvas.messageTimer = -1;
            GameCanvas.paused = true;
            return 1;
        } else if (command.equals("<r>stop")) {
            this.walkState = -4;
            return 1;
        } else if (command.equals("<r>noenter")) {
            GameCanvas.paused = false;
            GameCanvas.messageTimer = -1;
            GameCanvas.instance.overlay.startPhaseFlagged(0, false);
            return 1;
        } else if (command.equals("<r>cnt")) {
            GameCanvas.paused = false;
            GameCanvas.messageTimer = -1;
            GameCanvas.instance.overlay.isRunning = false;
            return 1;
        } else if (command.startsWith("<r>intros")) {
            ResourceLoader.parseIntros(command);
            return 1;
        } else if (command.startsWith("<r>npc")) {
            int colonPos = command.indexOf(":");
            ResourceLoader spriteEntity;
            if ((spriteEntity = this.findSpriteById(Integer.parseInt(command.substring(
                    7, colonPos)))) != null) {
                if (colonPos == command.length() - 1) {
                    spriteEntity.dialogText = null;
                } else {
                    spriteEntity.dialogText = command.substring(colonPos + 1);
                }
            }
            return 1;
        } else if (command.startsWith("<r>auto")) {
            // Character 8 is the first after "<r>auto "; '1' sets dirty and anything else clears
            // it.
            if (command.charAt(8) == '1') {
                GameCanvas.dirty = true;
            } else {
                GameCanvas.dirty = false;
            }
            return 1;
        } else if (command.startsWith("<r>turn")) {
            TextTokenizer.init(command, 8, ",");
            String idToken;
            while ((idToken = TextTokenizer.nextToken()) != null) {
                ResourceLoader turningSprite;
                if ((turningSprite = this.findSpriteById(Integer.parseInt(idToken))) != null) {
                    turningSprite.turnPending = true;
                }
            }
            return 1;
        } else if (command.startsWith("<r>walk")) {
            // Retargets player and camera; centerCameraOn also repaints the whole cached map and
            // drops the current script step.
            this.followSpriteId = (short) Integer.parseInt(command.substring(8));
            MapScene2.player = this.findSpriteById(this.followSpriteId);
            if (MapScene2.player != null) {
                this.centerCameraOn(MapScene2.player);
            }
            this.walkState = 0;
            return 1;
        } else if (command.startsWith("<r>follow")) {
            this.followSpriteId = (short) Integer.parseInt(command.substring(10));
            MapScene2.player = this.findSpriteById(this.followSpriteId);
            if (MapScene2.player != null) {
                this.centerCameraOn(MapScene2.player);
            }
            this.walkState = -3;
            return 1;
        } else if (command.startsWith("<r>monster")) {
            this.monsterId = Integer.parseInt(command.substring(11));
            return 1;
        } else if (command.startsWith("<r>killcycle ")) {
            MapScene2.killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        } else if (command.startsWith("<r>combat")) {
            // Starts overlay phase 2, 3 or 4 at random when none is running, otherwise moves the
            // running overlay to state 6.
            if (!GameCanvas.instance.overlay.isRunning) {
                GameCanvas.instance.overlay.startPhaseFlagged(Math.abs(GameCanvas.random.nextInt() % 3) + 2, false);
            } else {
                GameCanvas.messageTimer = -1;
                GameCanvas.instance.overlay.setState(
                    GameCanvas.instance.overlay.type, 6);
            }
            PetBattleScreen battleScreen = new PetBattleScreen();
            GameCanvas.gameView.headline = null;
            battleScreen.ownId = (short) Integer.parseInt(command.substring(10));
            Graphics backgroundGraphics;
            // With a loaded map, the camera is centred on the grid's middle and redrawMap paints
            // into the shared mapImage, which then becomes the battle background with overlays
            // drawn in. Without a map a blank screen-sized image is used.
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                this.clampCamera(this.mapCols / 2 * 16 - this.viewWidth / 2,
                               this.mapRows / 2 * 16 - this.viewHeight / 2);
                this.redrawMap(this.cameraX, this.cameraY);
                battleScreen.background = MapScene2.mapImage;
                backgroundGraphics = battleScreen.background.getGraphics();
                this.drawOverlayTiles(backgroundGraphics, this.cameraX / 16 - 1,
                                    (this.cameraX + this.viewWidth) / 16 + 1,
                                    this.cameraY / 16 - 1,
                                    (this.cameraY + this.viewHeight) / 16 + 1);
            } else {
                this.viewWidth = GameCanvas.screenWidth;
                this.viewHeight = GameCanvas.screenHeight;
                battleScreen.background = Image.createImage(this.viewWidth,
                                                      this.viewHeight);
                backgroundGraphics = battleScreen.background.getGraphics();
            }
            // Tiles an image over the background area, as is done for the full-screen overlay and
            // the countdown strip.
            GameCanvas.instance.fillTiled(backgroundGraphics, "tou5", this.offsetX, this.offsetY,
                                             this.viewWidth, this.viewHeight);
            GameCanvas.currentScreen = battleScreen;
            // Closes every window except the hero; i-- compensates for the shift after each
            // removal.
            for (int i = 0;
                 i < GameCanvas.gameView.windows.size(); i++) {
                if (!(GameCanvas.gameView.windows.
                      elementAt(i)).equals(GameCanvas.gameView.hero)) {
                    GameCanvas.gameView.windows.
                            removeElementAt(i--);
                }
            }
            return -2;
        } else if (command.startsWith("<r>hide")) {
            setObjectVisibility(command, (byte) 0);
            return 1;
        } else if (command.startsWith("<r>show")) {
            setObjectVisibility(command, (byte) 1);
            return 1;
        } else if (command.startsWith("<r>anim")) {
            parseAnimRect(command);
            return 1;
        } else if (command.startsWith("<r>exp")) {
            TextTokenizer.init(command, 7, ",");
            try {
                Integer.parseInt(TextTokenizer.nextToken());
                Integer.parseInt(TextTokenizer.nextToken());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 1;
        } else if (command.startsWith("<r>")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Decodes one binary packet: bytes 0..1 hold a big-endian body length and byte 2 the message
     * id, with fields from byte 3 read through readPos. Short or incomplete packets are dropped as
     * handled. Every id returns 1 except a map change whose data is missing, which returns -1 so
     * encode waits for the download.
     */
    private byte applyMapPacket(byte[] packet) {
        if (packet.length < 3) {
            return 1;
        }
        // Example: bytes 0 and 1 of 0 and 10 require at least 12 bytes in total.
        if (packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
            return 1;
        }
        readPos = 3;
        byte msgId = packet[2];
        if (msgId == 1) {
            if (packet[readPos] == 0 || packet.length < 7) {
                return 1;
            }

            // The name's length byte carries 128 extra; the last two characters are replaced with
            // "sj" to form the cache key, so "town01ab" becomes "town01sj".
            String mapName = (new String(packet, 4, (packet[3] & 255) - 128)).trim();
            if ("".equals(mapName)) {
                return 1;
            }

            this.dialogTable = new Vector();
            mapName = mapName.substring(0, mapName.length() - 2) + "sj";
            byte[] mapData = null;
            // With no download in progress the map comes from the cache; with one, only a name
            // equal to the pending key takes the downloaded bytes.
            if (GameCanvas.pendingKeyName == null || GameCanvas.pendingBytes == null) {
                mapData = (byte[]) GameCanvas.cache.get(mapName,
                        GameCanvas.frameCounter);
            } else if (mapName.equals(GameCanvas.pendingKeyName)) {
                mapData = GameCanvas.pendingBytes;
                GameCanvas.sendMapList();
            }

            if (mapData == null) {
                // Requesting the map and setting flagOne makes encode return -1 until the bytes
                // arrive, after which encode loads them itself.
                GameCanvas.sendCommand("#map 60 " + mapName);
                GameCanvas.flagOne = true;
                GameCanvas.messageTimer = 60;
                return -1;
            }

            this.loadMapAndReset(mapData);
        } else if (msgId == 4) {
            // Sprite records: name, sprite id or frame list, facing, npcId, tile x, tile y; a
            // record starts only while more than six bytes remain.
            while (readPos < packet.length - 6) {
                int[] frameData = null;
                String nameStr = this.readUtf8String(packet, readPos);
                int spriteId = this.readVarInt(packet, readPos);

                // values above 65500 announce a list of frame ids
                if (spriteId > 65500) {
                    // Example: 65503 announces 3 frame ids, and the first of them doubles as the
                    // sprite id.
                    int count = spriteId - 65500;
                    frameData = new int[count];

                    for (int i = 0; i < count; ++i) {
                        frameData[i] = (short) this.readVarInt(packet,
                                readPos);
                    }

                    spriteId = frameData[0];
                }

                byte facing;
                if ((facing = mapDirection(this.readVarInt(packet,
                        readPos))) == 0) {
                    facing = 1;
                }

                short npcId = (short) this.readVarInt(packet, readPos);
                int x = this.readVarInt(packet, readPos);
                int y = this.readVarInt(packet, readPos);

                if (frameData != null) {
                    this.addSprite(nameStr, spriteId, facing, npcId, x, y, frameData);
                } else {
                    this.addSprite(nameStr, spriteId, facing, npcId, x, y, null);
                }
            }
        } else if (msgId == 5) {
            // The first value is skipped; the rest are (sprite id, value) pairs whose values are
            // appended to chatText as decimal text, so 7 adds "7".
            this.readVarInt(packet, readPos);

            while (readPos < packet.length) {
                short spriteId = (short) this.readVarInt(packet,
                        readPos);
                byte value = (byte) this.readVarInt(packet, readPos);
                ResourceLoader sprite;
                if ((sprite =
                     this.findSpriteById(spriteId)) != null) {
                    if (sprite.chatText == null) {
                        sprite.chatText = "";
                    }

                    sprite.chatText += value;
                }
            }
        } else if (msgId == 6) {
            while (readPos < packet.length) {
                this.removeSpriteById(this.readVarInt(packet, readPos));
            }
        } else if (msgId == 7) {
            // Fields: sprite id, tile x, tile y, two skipped values, facing; x and y both -1 keep
            // the position and change only the facing.
            int id = this.readVarInt(packet, readPos);
            byte tarX = (byte) this.readVarInt(packet, readPos);
            byte tarY = (byte) this.readVarInt(packet, readPos);
            this.readVarInt(packet, readPos);
            this.readVarInt(packet, readPos);
            byte facing = mapDirection((byte) this.readVarInt(packet,
                    readPos));
            ResourceLoader sprite;
            if ((sprite = this.findSpriteById(id)) != null) {
                if (tarX != -1 || tarY != -1) {
                    placeSprite(sprite, tarX, tarY);
                }

                sprite.facing = facing;
                // The player's camera is recentred with a full map repaint, which also drops any
                // running script step.
                if (sprite == MapScene2.player) {
                    this.centerCameraOn(sprite);
                }
            }
        } else if (msgId == 13) {
            ResourceLoader sprite;
            if ((sprite =
                 this.findSpriteById(this.readVarInt(packet,
                    readPos))) != null) {
                sprite.setLabel(this.readUtf8String(packet, readPos),
                        sprite.npcId);
            }
        } else if (msgId == 15) {
            // Moves the first sprite onto the second one's tile; two values in between are
            // skipped.
            ResourceLoader mover = this.findSpriteById(this.readVarInt(packet, readPos));
            ResourceLoader target = this.findSpriteById(this.readVarInt(packet, readPos));
            this.readVarInt(packet, readPos);
            this.readVarInt(packet, readPos);
            byte facing = (byte) this.readVarInt(packet, readPos);

            if (mover != null && target != null) {
                placeSprite(mover, target.tileX, target.tileY);
                mover.facing = facing;
            }
        } else if (msgId == 19) {
            ResourceLoader sprite = this.findSpriteById(this.readVarInt(packet, readPos));
            // Counts above 65500 announce count - 65500 frame ids; without that marker the rest is
            // left unread.
            int count = this.readVarInt(packet, readPos);

            if (sprite != null && count > 65500) {
                int[] frameData = new int[count - 65500];

                for (int c = 0; c < frameData.length; c++) {
                    frameData[c] = this.readVarInt(packet, readPos);
                }

                if (sprite.frameData == null) {
                    sprite.frameData = frameData;
                } else {
                    // 0xffff keeps the current frame
                    for (int i = 0; i < sprite.frameData.length && i < frameData.length; i++) {
                        if ((frameData[i] & 0xffff) != 65535) {
                            sprite.frameData[i] = frameData[i];
                        }
                    }
                }
                // Frame 0 is mirrored into spriteId so getSprite finds the body matching the new
                // frames.
                sprite.spriteId = (short) sprite.frameData[0];
            }
        } else if (msgId == 23) {
            while (readPos < packet.length) {
                // Cell edits give column, row and two values written into bytes 0 and 1 of that
                // cell; the cached ground image shows the change once those tiles are repainted.
                int i = (byte) this.readVarInt(packet, readPos);
                int j = (byte) this.readVarInt(packet, readPos);
                byte layer = (byte) this.readVarInt(packet, readPos);
                byte baseTile = (byte) this.readVarInt(packet, readPos);
                this.cellData[(j * this.mapCols + i) * 4] = layer;
                this.cellData[(j * this.mapCols + i) * 4 + 1] = baseTile;
            }
        } else if (msgId == 25) {
            while (readPos < packet.length) {
                // Same layout for the overlay entry and flags, cell bytes 2 and 3.
                int i = (byte) this.readVarInt(packet, readPos);
                int j = (byte) this.readVarInt(packet, readPos);
                byte overlayTile = (byte) this.readVarInt(packet, readPos);
                byte flags = (byte) this.readVarInt(packet, readPos);
                this.cellData[(j * this.mapCols + i) * 4 + 2] = overlayTile;
                this.cellData[(j * this.mapCols + i) * 4 + 3] = flags;
            }
        } else if (msgId == 27) {
            while (readPos < packet.length) {
                // Flags only, cell byte 3; bit 0x80 decides whether the overlay draws above or
                // below sprites.
                int i = (byte) this.readVarInt(packet, readPos);
                int j = (byte) this.readVarInt(packet, readPos);
                byte flags = (byte) this.readVarInt(packet, readPos);
                this.cellData[(j * this.mapCols + i) * 4 + 3] = flags;
            }
        } else if (msgId == 29) {
            while (readPos < packet.length) {
                int i = (byte) this.readVarInt(packet, readPos);
                int j = (byte) this.readVarInt(packet, readPos);
                short triggerId = (short) this.readVarInt(packet, readPos);
                // Updates the id of an existing trigger on that tile, or appends a new four-byte
                // entry by copying into an array one entry longer.
                int found = 0;

                for (int t = 0; t < this.triggerEntries.length / 4; ++t) {
                    if (this.triggerEntries[t * 4] == i && this.triggerEntries[t * 4 + 1] == j) {
                        this.triggerEntries[t * 4 + 2] = (byte) (triggerId & 255);
                        this.triggerEntries[t * 4 + 3] = (byte) (triggerId >> 8 & 255);
                        found = 1;
                        break;
                    }
                }

                if (found == 0) {
                    byte[] grown = new byte[this.triggerEntries.length + 4];
                    System.arraycopy(this.triggerEntries, 0, grown, 0,
                            this.triggerEntries.length);
                    grown[this.triggerEntries.length] = (byte) i;
                    grown[this.triggerEntries.length + 1] = (byte) j;
                    grown[this.triggerEntries.length + 2] = (byte) (triggerId & 255);
                    grown[this.triggerEntries.length + 3] = (byte) (triggerId >> 8 & 255);
                    this.triggerEntries = grown;
                }
            }
        } else if (msgId == 31) {
            ResourceLoader sprite;
            if ((sprite =
                 this.findSpriteById(this.readVarInt(packet,
                    readPos))) != null) {
                // A packet holding only the sprite id removes its head icon (iconId -1); otherwise
                // icon id, frame override and label x offset follow.
                if (readPos < packet.length) {
                    sprite.iconId = (short) this.readVarInt(packet,
                            readPos);
                    sprite.frameOverride =
                            (byte) this.readVarInt(packet,
                            readPos);
                    sprite.labelOffsetX =
                            (byte) this.readVarInt(packet,
                            readPos);
                } else {
                    sprite.iconId = -1;
                }
            }
        }
        return 1;
    }

    /**
     * Plays the script one frame at a time. Returns 0 while a step runs or a new one was started,
     * and -1 once the queue is empty, after sending "storyend", clearing loaded and returning the
     * camera to the player.
     */
    private byte advanceScript() {
        if (this.scriptStep != null) {
            if (this.scriptStep[0] == 1) {
                // screen shake
                --this.scriptStep[1];
                // The previous offset is undone before a new one in -3..3 is picked, so shakes
                // never drift; on the last frame the translation is left removed.
                GameCanvas.offscreenGraphics.translate(-this.shakeX,
                        -this.shakeY);
                this.shakeX = GameCanvas.random.nextInt() % 4;
                this.shakeY = GameCanvas.random.nextInt() % 4;
                if (this.scriptStep[1] != 0) {
                    GameCanvas.offscreenGraphics.translate(this.shakeX,
                            this.shakeY);
                } else {
                    this.scriptStep = null;
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            } else if (this.scriptStep[0] == 2) {
                // camera pan
                int stepsLeft;
                // Each frame moves 1/stepsLeft of the remaining distance, so the pan lands on
                // time: from 0 to 100 over 4 steps gives 25, 50, 75, 100.
                if ((stepsLeft = this.scriptStep[1]) <= 0) {
                    this.clampCamera(this.scriptStep[2], this.scriptStep[3]);
                    this.scriptStep = null;
                } else {
                    this.clampCamera(this.cameraX + (this.scriptStep[2] - this.cameraX) / stepsLeft,
                                     this.cameraY + (this.scriptStep[3] - this.cameraY) / stepsLeft);
                    --this.scriptStep[1];
                }
            } else if (this.scriptStep[0] == 3) {
                // Text steps end when their count reaches 0 or as soon as every window is closed;
                // ending by count closes all but the hero window and clears busy.
                --this.scriptStep[1];
                if (this.scriptStep[1] <= 0) {
                    for (int i = 0;
                         i < GameCanvas.gameView.windows.size(); i++) {
                        if (!(GameCanvas.gameView.windows.
                              elementAt(i)).equals(GameCanvas.gameView.hero)) {
                            GameCanvas.gameView.windows.
                                    removeElementAt(i--);
                        }
                    }
                    GameCanvas.gameView.busy = false;

                    this.scriptStep = null;
                }

                if (GameCanvas.gameView.windows.size() == 0) {
                    this.scriptStep = null;
                }
            } else if (this.scriptStep[0] == 4) {
                // Kind 5 has no branch here, so it holds the script until something else clears
                // scriptStep, such as redrawMap.
                --this.scriptStep[1];
                if (this.scriptStep[1] <= 0) {
                    this.scriptStep = null;
                }
            }
        }

        if (this.scriptStep != null) {
            return 0;
        } else {
            // pendingCommands is non-null here because transform calls this only while a script is
            // queued.
            if (this.pendingCommands.size() <= 0) {
                this.showDialogIcon = true;
                if (this.storyEndTag == null) {
                    GameCanvas.sendCommand("storyend");
                } else {
                    GameCanvas.sendCommand("storyend " + this.storyEndTag);
                    this.storyEndTag = null;
                }

                GameCanvas.loaded = false;
                this.clampCamera(MapScene2.player.gridX * 8 - this.viewWidth / 2, MapScene2.player.gridY * 8 - this.viewHeight / 2);
                return -1;
            } else {
                // Untimed commands return null from parseStep, so several run in the same frame
                // until one starts a timed step or the queue empties.
                do {
                    String nextCommand = (String)this.pendingCommands.firstElement();
                    this.scriptStep = this.parseStep(nextCommand);
                    this.pendingCommands.removeElement(nextCommand);
                } while(this.scriptStep == null && this.pendingCommands.size() > 0);

                return 0;
            }
        }
    }

    /**
     * Executes one script line "<a>X args": character 3 selects the action and arguments start at
     * index 5. Timed actions build a new scriptStep array; instant ones leave it null so
     * advanceScript moves straight on. Most actions also set or clear GameCanvas.paused.
     */
    private int[] parseStep(String scriptCmd) {
        char cmdChar = scriptCmd.charAt(3);
        if (cmdChar == 's') {
            int spaceIndex = scriptCmd.indexOf(" ", 5);
            int duration = Integer.parseInt(scriptCmd.substring(5, spaceIndex));
            this.scriptStep = new int[2];
            this.scriptStep[0] = 3;
            // A duration of 0 or less becomes -1, which advanceScript's first decrement takes
            // below 1, ending the step on the next frame.
            this.scriptStep[1] = duration > 0 ? duration : -1;
            String text;
            // Text starting "<pmg" goes out through sendText, other text through showCaption.
            if ((text = scriptCmd.substring(spaceIndex + 1)).startsWith("<pmg")) {
                GameCanvas.gameView.sendText(text);
            } else {
                GameCanvas.gameView.showCaption(text);
            }
            GameCanvas.paused = false;
        } else if(cmdChar == 'k') {
            this.scriptStep = new int[4];
            this.scriptStep[0] = 1;
            // Shake length in frames; values below 1 become 4.
            this.scriptStep[1] = Integer.parseInt(scriptCmd.substring(5));
            if (this.scriptStep[1] < 1) {
                this.scriptStep[1] = 4;
            }

            this.shakeX = 0;
            this.shakeY = 0;
            this.scriptStep[2] = this.shakeX;
            GameCanvas.paused = true;

        } else if (cmdChar == 'f' || cmdChar == 'z') {
            // 'f' targets a tile to centre in the view and 'z' an offset in tiles from the current
            // camera; both end up as camera pixels. Example: 'f' to tile (20,10) with a 240x259
            // view gives x 320-120 = 200 and y 160-129 = 31.
            int firstSpace = scriptCmd.indexOf(" ", 5);
            this.scriptStep = new int[4];
            this.scriptStep[0] = 2;
            this.scriptStep[1] = Integer.parseInt(scriptCmd.substring(5, firstSpace));
            if (this.scriptStep[1] < 1) {
                this.scriptStep[1] = 4;
            }

            int secondSpace = scriptCmd.indexOf(" ", firstSpace + 1);
            this.scriptStep[2] = Integer.parseInt(scriptCmd.substring(firstSpace + 1, secondSpace));
            this.scriptStep[3] = Integer.parseInt(scriptCmd.substring(secondSpace + 1));
            if (cmdChar == 'z') {
                this.scriptStep[2] = this.scriptStep[2] * 16 + this.cameraX;
                this.scriptStep[3] = this.scriptStep[3] * 16 + this.cameraY;
            } else {
                this.scriptStep[2] = this.scriptStep[2] * 16 - this.viewWidth / 2;
                this.scriptStep[3] = this.scriptStep[3] * 16 - this.viewHeight / 2;
            }

            // When the x target differs from the current camera, the y target is replaced with the
            // current y, so such a pan moves horizontally only.
            if (this.scriptStep[2] != this.cameraX) {
                this.scriptStep[3] = this.cameraY;
            }
            GameCanvas.paused = true;
        } else if (cmdChar == 'c') {
            //create sprite
            //c name spriteId facing npcId x y

           int start = scriptCmd.indexOf(" ", 5);
           // Format "<a>c name spriteId facing npcId x y"; a sprite id of 0 borrows the player's.
           String name = scriptCmd.substring(5, start);
           int end = scriptCmd.indexOf(" ", start + 1);
           int spriteId = Integer.parseInt(scriptCmd.substring(start + 1, end));
           if (spriteId == 0) {
               spriteId = MapScene2.player.spriteId;
           }

           start = end;
           end = scriptCmd.indexOf(" ", start + 1);
           int facing = Integer.parseInt(scriptCmd.substring(start + 1, end));
           start = end;
           end = scriptCmd.indexOf(" ", start + 1);
           int npcId = Integer.parseInt(scriptCmd.substring(start + 1, end));
           start = end;
           end = scriptCmd.indexOf(" ", start + 1);
           int posX = Integer.parseInt(scriptCmd.substring(start + 1, end));
           int posY = Integer.parseInt(scriptCmd.substring(end + 1));
           this.addSprite(name, spriteId, facing, npcId, posX, posY, (int[]) null);
        } else if (cmdChar == 'n') {
            // Kept until the queue empties and then sent with "storyend".
            this.storyEndTag = scriptCmd.substring(5);
        } else if (cmdChar == 'd') {
            this.removeSpriteById(Integer.parseInt(scriptCmd.substring(5)));
        } else if (cmdChar == 'm') {

           // Format "<a>m id text": the text is what follows the last space, and everything
           // between index 5 and that space must parse as the sprite id.
           int spaceIndex = scriptCmd.lastIndexOf(' ');

            ResourceLoader sprite;
            if ((sprite = this.findSpriteById(Integer.parseInt(scriptCmd.substring(5,spaceIndex)))) != null) {

                if (sprite.chatText == null) {
                    sprite.chatText = "";
                }

                StringBuffer s = new StringBuffer();
                sprite.chatText = s.append(sprite.chatText).append(scriptCmd.substring(spaceIndex+1)).toString();
            }

            GameCanvas.paused = true;

        } else if (cmdChar == 'a') {
            // Sends "~t l " plus the argument and holds the script with a kind-5 step, which
            // advanceScript never counts down.
            GameCanvas.sendCommand("~t l " + scriptCmd.substring(5));
            GameCanvas.paused = true;
            this.scriptStep = new int[2];
            this.scriptStep[0] = 5;
            GameCanvas.messageTimer = 60;
            GameCanvas.instance.overlay.startPhaseFlagged(1, false);
        } else if (cmdChar == 'w') {
            this.scriptStep = new int[2];
            this.scriptStep[0] = 4;
            // Plain wait for the given number of frames.
            this.scriptStep[1] = Integer.parseInt(scriptCmd.substring(5));
            GameCanvas.paused = true;
        } else if (cmdChar == 'p') {
            if (MapScene2.player == null) {
                MapScene2.player = this.findSpriteById(this.followSpriteId);
            }
            if (MapScene2.player != null) {
                if (MapScene2.player.chatText == null) {
                    MapScene2.player.chatText = "";
                }

                StringBuffer s = new StringBuffer();
                MapScene2.player.chatText = s.append(MapScene2.player.chatText).append(scriptCmd.substring(5)).toString();
            }

            GameCanvas.paused = true;
        } else if (cmdChar == 'l') {
            GameCanvas.paused = false;
        } else if (cmdChar == 't') {
            char overlayChar;
            // '0' clears the overlay and evicts three cached overlay images; any other character
            // names "tou" plus that character.
            if ((overlayChar = scriptCmd.charAt(5)) == '0') {
                this.overlayImageName = null;
                GameCanvas.imageCache.remove("tou3");
                GameCanvas.imageCache.remove("tou7");
                GameCanvas.imageCache.remove("toua");
            } else {
                StringBuffer s = new StringBuffer();
                this.overlayImageName = s.append("tou").append(overlayChar).toString();
            }

        } else if (cmdChar == 'r') {
            // Sends the rest of the line as a command.
            GameCanvas.sendCommand(scriptCmd.substring(5));
        } else if (cmdChar == 'h') {
            this.showDialogIcon = false;
        }
        return this.scriptStep;
}

    /**
     * Creates a standing sprite at tile (x,y): grid and target both start at twice the tile, so it
     * stays put until its target changes. Body height comes from its sprite when available, else
     * 32, and width is fixed at 32.
     */
    private void addSprite(String name, int spriteId, int facing, int npcId, int x, int y, int[] spriteData) {
        ResourceLoader newSprite = new ResourceLoader();
        newSprite.placed = true;
        newSprite.setLabel(name, npcId);
        newSprite.spriteId = (short) spriteId;

        if (ResourceLoader.getSprite(newSprite.spriteId) != null) {
            newSprite.bodyHeight =
                    ResourceLoader.getSprite(newSprite.spriteId).height;
        } else {
            newSprite.bodyHeight = 32;
        }

        newSprite.spriteWidth = 32;

        if (spriteData != null) {
            newSprite.frameData = spriteData;
        }

        newSprite.facing = (byte) facing;
        newSprite.npcId = (short) npcId;
        newSprite.tileX = x;
        newSprite.tileY = y;
        newSprite.gridX = newSprite.tileX * 2;
        newSprite.gridY = newSprite.tileY * 2;
        newSprite.targetGridX = newSprite.gridX;
        newSprite.targetGridY = newSprite.gridY;

        // the high bits of the id select the name colour
        if (newSprite.npcId < 0 || newSprite.npcId > 4096) {
            // Example: npcId 0x3005 (12293) takes colour index 3, 65280, and keeps id 5; ids from
            // 0 to 4096 pass unchanged.
            newSprite.textColors[0] = getPaletteColor((newSprite.npcId & 0xffff) >> 12);
            newSprite.npcId &= 4095;
        }

        this.sprites.addElement(newSprite);
    }

    private void setObjectVisibility(String command, byte show) {
        // "<r>hide " and "<r>show " carry comma-separated object ids from index 8; only the first
        // object with each id changes.
        TextTokenizer.init(command, 8, ",");
        String idStr;
        while ((idStr = TextTokenizer.nextToken()) != null) {
            int objId = Integer.parseInt(idStr);
            for (int i = 0; i < objectEntries.length / 12; i++) {
                int entryId = objectEntries[12 * i + 11] & 255;
                if (entryId == objId) {
                    objectEntries[12 * i + 10] = show;
                    break;
                }
            }

        }
    }

    private void parseAnimRect(String command) {
        this.animRect = new int[4];

        // Expects four integers after "<r>anim ": object id, mode, and x and y in map pixels.
        TextTokenizer.init(command, 8, ",");

        for (int i = 0; i < this.animRect.length; i++) {
            this.animRect[i] = Integer.parseInt(TextTokenizer.nextToken());
        }
    }

    /**
     * Finds the object by its id byte and moves it. Mode 0 without jump steps 8 px per axis per
     * call and stops once within 8 px, so it can end short: x from 100 toward 130 goes 108, 116,
     * 124, leaving 6 px. Any other mode jumps to the target. The new position is written back
     * little-endian.
     */
    private void moveObject(int[] anim, boolean jump) {
        int found = -1;

        int curX;
        int curY;

        for(curX = 0; curX < this.objectEntries.length / 12; ++curX) {
            if ((this.objectEntries[curX * 12 + 11] & 255) == anim[0]) {
                found = curX;
                break;
            }
        }

        if (found == -1) {
            return;
        }

        int entry = found * 12;
        curX = (this.objectEntries[entry + 4] & 255) + ((this.objectEntries[entry + 5] & 255) << 8);
        curY = (this.objectEntries[entry + 6] & 255) + ((this.objectEntries[entry + 7] & 255) << 8);
        int distX = Math.abs(curX - anim[2]);
        int distY = Math.abs(curY - anim[3]);
        if (anim[1] == 0 && !jump) {
            if (distX >= 8) {
                curX += curX > anim[2] ? -8 : 8;
            }

            if (distY >= 8) {
                curY += curY > anim[3] ? -8 : 8;
            }
        } else {
            curX = anim[2];
            curY = anim[3];
        }

        this.objectEntries[entry + 4] = (byte)(curX & 255);
        this.objectEntries[entry + 5] = (byte)(curX >> 8 & 255);
        this.objectEntries[entry + 6] = (byte)(curY & 255);
        this.objectEntries[entry + 7] = (byte)(curY >> 8 & 255);
        if (Math.abs(curX - anim[2]) <= 8) {
            Math.abs(curY - anim[3]);
        }
    }

    /**
     * Repaints the whole visible map into the shared mapImage for the given camera origin and
     * clears mapDirty so drawMapLayer may use it. It also drops any running script step and
     * cancels a positive messageTimer, so every caller, such as centerCameraOn and combat, has
     * those effects.
     */
    private void redrawMap(int originX, int originY)  {
        MapScene2.mapDirty = false;
        this.mapGraphics = MapScene2.mapImage.getGraphics();
        this.mapGraphics.setFont(GameCanvas.font);
        this.mapGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.mapGraphics.setColor(0);
        this.mapGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int left = originX / 16 - 1;
        int right = (originX + this.viewWidth) / 16 + 1;
        int top = originY / 16 - 1;
        int bottom = (originY + this.viewHeight) / 16 + 1;
        for (int row = top; row < bottom; ++row) {
            if (row >= 0 && row < this.mapRows) {
                int screenY = row * 16 - originY;
                for (int col = left; col < right; ++col) {
                    int screenX;
                    if (col >= 0 && col < this.mapCols && (screenX = col * 16 - originX) >= -16 && screenX <= this.viewWidth && screenY >= -16 && screenY <= this.viewHeight) {
                        this.drawTile(this.mapGraphics, col, row, screenX + this.offsetX, screenY + this.offsetY);
                    }
                }
            }
        }

        if (GameCanvas.messageTimer > 0) {
            GameCanvas.messageTimer = -1;
        }
        this.scriptStep = null;
    }

    private void drawMapLayer(Graphics graphics, int left, int right, int top, int bottom) {
        // Until a full repaint has happened the cache is not valid and nothing is drawn.
        if (MapScene2.mapDirty) {
            return;
        }

        if (this.cameraX != this.lastCameraX
            || this.cameraY != this.lastCameraY) {
            // shift the previous frame and redraw only the newly exposed edge
            this.bufferGraphics = MapScene2.bufferImage.getGraphics();
            this.bufferGraphics.setFont(GameCanvas.font);
            this.bufferGraphics = MapScene2.bufferImage.getGraphics();
            // The old cache is first copied unshifted so areas outside the view clip keep their
            // content, then copied again, shifted by the scroll distance, inside the clip.
            this.bufferGraphics.drawImage(MapScene2.mapImage, 0, 0, 20);
            this.bufferGraphics.setClip(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
            this.bufferGraphics.drawImage(MapScene2.mapImage, this.lastCameraX - this.cameraX, this.lastCameraY - this.cameraY, 20);
            // Only the newly exposed strip is repainted. Example: view 240 px, camera x from 0 to
            // 4: left becomes 240/16 = 15 and right stays 244/16 + 1 = 16, so columns 15 and 16
            // are redrawn.
            if (this.cameraX != this.lastCameraX) {
                if (this.lastCameraX - this.cameraX > 0) {
                    right = this.lastCameraX / 16;
                } else {
                    left = (this.lastCameraX + this.viewWidth) / 16;
                }

                this.lastCameraX = this.cameraX;
            }

            if (this.cameraY != this.lastCameraY) {
                if (this.lastCameraY - this.cameraY > 0) {
                    bottom = this.lastCameraY / 16;
                } else {
                    top = (this.lastCameraY + this.viewHeight) / 16;
                }

                this.lastCameraY = this.cameraY;
            }
            for(int row = top; row <= bottom; ++row) {
                if (row >= 0 && row < this.mapRows) {
                    int screenY = row * 16 - this.cameraY;

                    for(int col = left; col <= right; ++col) {
                        int screenX;
                        if (col >= 0 && col < this.mapCols && (screenX = col * 16 - this.cameraX) > -16
                            && screenX < this.viewWidth && screenY > -16
                            && screenY < this.viewHeight) {
                            this.drawTile(this.bufferGraphics, col, row, screenX + this.offsetX, screenY + this.offsetY);
                        }
                    }
                }
            }

            // The buffer now holds the current frame and becomes the cache; the Graphics objects
            // swap with their images so each keeps pointing at its own image.
            Image previousImage = MapScene2.mapImage;
            MapScene2.mapImage = MapScene2.bufferImage;
            MapScene2.bufferImage = previousImage;
            Graphics previousGraphics = this.mapGraphics;
            this.mapGraphics = this.bufferGraphics;
            this.bufferGraphics = previousGraphics;
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(MapScene2.mapImage, 0, 0, 20);
    }

    /**
     * Draws a cell's ground tile into its 16x16 screen square, then its overlay unless bit 0x80
     * leaves the overlay to drawOverlayTiles.
     */
    private void drawTile(Graphics graphics, int tileX, int tileY, int screenX, int screenY) {
        int tileSetIndex;
        if ((tileSetIndex = this.cellData[(tileY * this.mapCols + tileX) * 4]
                    & 15) < 15) {
            this.tileSets[tileSetIndex].draw(graphics, screenX, screenY,
                                     this.cellData[(tileY * this.mapCols +
                                     tileX) * 4 + 1],
                                     GameCanvas.frameCounter);
        } else {
            int tileIndex;
            graphics.setClip(screenX, screenY, 16, 16);
            if ((tileIndex = this.cellData[(tileY * this.mapCols + tileX) * 4 + 1] &
                        255) < 255) {
                // Byte 1 is a frame-table entry, not a tile number. Sheet tiles form an 8x8 grid:
                // index 75 is sheet 1, tile 11, column 3, row 1, so the sheet is drawn shifted by
                // 48 and 16 px. Large tiles sit 16 per row: index 530 is image 1, column 2.
                if ((tileIndex = this.tileFrameIndex[tileIndex]) >= 512) {
                    graphics.drawImage(this.largeTileImages[(tileIndex - 512) / 16],
                                       screenX - 16 * ((tileIndex - 512) % 16),
                                       screenY, 20);
                } else {
                    graphics.drawImage(MapScene2.tileImages[tileIndex >> 6],
                                       screenX - 16 * ((tileIndex & 63) % 8),
                                       screenY - 16 * ((tileIndex & 63) / 8), 20);
                }
            }
        }

        if ((this.cellData[(tileY * this.mapCols + tileX) * 4 + 3] & 128) == 0) {
            this.drawTileFrame(graphics,tileX, tileY, screenX, screenY, GameCanvas.frameCounter);
        }
    }

    /**
     * Repaints the animated cells collected by loadMap over the cached ground, since the cache
     * holds only one frame of them.
     */
    private void drawFloorTiles(Graphics graphics) {

        int count = this.solidCells.size();

        for(int i = 0; i < count; ++i) {
            byte[] cell = (byte[])this.solidCells.elementAt(i);
            int screenY = cell[1] * 16 - this.cameraY;
            int screenX;
            if ((screenX = cell[0] * 16 - this.cameraX) > -16 && screenX < this.viewWidth && screenY > -16
                && screenY < this.viewHeight) {
                this.drawTile(graphics, cell[0], cell[1], screenX + this.offsetX, screenY + this.offsetY);
            }
        }
    }

    /**
     * Draws visible objects whose box overlaps the view, at map position minus camera plus the
     * centring offsets.
     */
    private void drawObjects(Graphics graphics) {
        for(int i = 0; i < objectEntries.length / 12; ++i) {
            int entry = i * 12;
            if (this.objectEntries[entry + 10] != 0) {
                int x = (this.objectEntries[entry + 4] & 255) + ((this.objectEntries[entry + 5] & 255) << 8) - this.cameraX;
                int y = (this.objectEntries[entry + 6] & 255) + ((this.objectEntries[entry + 7] & 255) << 8) - this.cameraY;
                if (x > -(this.objectEntries[entry + 8] & 255) && x < this.viewWidth && y > -(this.objectEntries[entry + 9] & 255) && y < this.viewHeight) {
                    graphics.setClip(x, y, this.objectEntries[entry + 8] & 255, this.objectEntries[entry + 9] & 255);
                    // The stored slot points at the Image element of its pair in objectImages.
                    Image image = (Image)this.objectImages.elementAt(this.objectEntries[entry]);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(image, x + this.offsetX, y + this.offsetY, 20);
                }
            }
        }
    }

    /**
     * Paints overlays flagged with 0x80 after sprites so they cover them; the bounds here include
     * the right and bottom tiles.
     */
    private void drawOverlayTiles(Graphics graphics, int left, int right, int top, int bottom) {
        for (int row = top; row < bottom + 1; ++row) {
            if (row >= 0 && row < this.mapRows) {
                int screenY = row * 16 - this.cameraY;

                for (int col = left; col < right + 1; ++col) {
                    int screenX;
                    if (col >= 0 && col < this.mapCols && (screenX = col * 16 - this.cameraX) > -16 && screenX < this.viewWidth && screenY > -16 && screenY < this.viewHeight && (this.cellData[(row * this.mapCols + col) * 4 + 3] & 128) > 0) {
                        this.drawTileFrame(graphics, col, row, screenX + this.offsetX, screenY + this.offsetY, GameCanvas.frameCounter);
                    }
                }
            }
        }
    }

    /**
     * Draws a cell's overlay entry from byte 2, or nothing for 255. Animated entries show frame
     * (frame/2) % (count+1) after the start index, each held two frames: with count 3, frame 9
     * gives 0 and frame 10 gives 1. Start indexes of 512 and up read largeTileImages.
     */
    private void drawTileFrame(Graphics graphics, int tileX, int tileY, int screenX, int screenY, int frame) {
        int idx = (tileY * this.mapCols + tileX) * 4;
        int frameTableIdx;

        if ((frameTableIdx = cellData[idx + 2] & 255) == 255) {
            return;
        }

        graphics.setClip(screenX, screenY, 16, 16);

        if (this.tileFrameIndex[frameTableIdx] >= 512) {
            if (this.tileFrameCounts[frameTableIdx] > 0) {
                int tileIndex = this.tileFrameIndex[frameTableIdx] - 512 + frame / 2
                                % (this.tileFrameCounts[frameTableIdx] + 1);
                graphics.drawImage(this.largeTileImages[tileIndex / 16], screenX - 16 * (tileIndex % 16), screenY, 20);
                return;
            }
            int tileIndex = this.tileFrameIndex[frameTableIdx] - 512;
            graphics.drawImage(this.largeTileImages[tileIndex / 16], screenX - 16 * (tileIndex % 16), screenY, 20);
            return;
        }
        if (this.tileFrameCounts[frameTableIdx] > 0) { //animated tile
            int tileIndex = this.tileFrameIndex[frameTableIdx] + frame / 2 % (this.tileFrameCounts[frameTableIdx] + 1);
            graphics.drawImage(MapScene2.tileImages[tileIndex >> 6], screenX - 16 * ((tileIndex & 63) % 8), screenY - 16 * ((tileIndex & 63) / 8), 20);
            return;
        }
        short tileIndex = this.tileFrameIndex[frameTableIdx];
        graphics.drawImage(MapScene2.tileImages[tileIndex >> 6], screenX - 16 * ((tileIndex & 63) % 8), screenY - 16 * ((tileIndex & 63) / 8), 20);
    }

    /**
     * Draws a placed sprite's body at its foot point, lifted by the height nibble of its cell.
     * Nibbles above 11 count as negative: nibble 4 draws at y+12, while 13 becomes -2 and draws at
     * y+18.
     */
    private void drawSprite(Graphics graphics, ResourceLoader sprite, int x, int y) {
        if (sprite.placed && sprite.spriteId != -1) {
            int heightOffset;

            if ((heightOffset =
                 (this.cellData[(sprite.tileX + sprite.tileY * this.mapCols) * 4] >> 4) &
                 15) > 11) {
                heightOffset -= 15;
            }

            int drawY = y + (16 - heightOffset);
            Sprite body;
            if ((body = ResourceLoader.getSprite(sprite.spriteId)) != null) {
                body.draw(graphics, sprite.frameData, x, drawY, sprite.facing, GameCanvas.frameCounter);
                // bodyHeight is kept current because labels, icons and bubbles position themselves
                // from it.
                sprite.bodyHeight = body.height;
                return;
            }
            // placeholder while the real sprite is not available yet
            if (GameCanvas.frameCounter > this.loadTick + 50) {
                // Fifty frames after the map loaded, a sprite whose body is still missing gets
                // body 20 with a fixed frame list.
                Sprite placeholder = ResourceLoader.getSprite(20);
                placeholder.draw(graphics, new int[]{11, 201, 301, 0, 0, 0, 101},
                          x, drawY, 0, GameCanvas.frameCounter);
                sprite.bodyHeight = placeholder.height;
            }
        }
    }

    /**
     * Draws name lines above the head, each as a black copy one pixel down-right under the
     * coloured text, the second line one font height above the first. In mode 0 the player gets
     * two lines and NPCs (1000 and up) one; in mode 1 ids below 1000 get two and the rest one.
     * Other modes draw nothing.
     */
    private void drawSpriteLabel(Graphics graphics, ResourceLoader entity, int screenX,
                                 int screenY) {
        if (this.cellData == null) {
            return;
        }

        int tileIdx = entity.tileX + entity.tileY * this.mapCols;
        int heightOffset;
        if ((heightOffset = this.cellData[tileIdx * 4] >> 4 & 15) > 11) {
            heightOffset -= 15;
        }
        int labelY = screenY + (12 - heightOffset);
        labelY -= entity.bodyHeight + GameCanvas.fontHeight - 5;
        if (GameCanvas.mode == 0) {
            if (entity == MapScene2.player) {
                if (entity.labelLines[0] != null) {
                    GameCanvas.drawTextLine(graphics, screenX + 9, labelY + 1,
                                            entity.labelLines[0], 0, 17);
                    GameCanvas.drawTextLine(graphics, screenX + 8, labelY,
                                            entity.labelLines[0],
                                            entity.textColors[0], 17);
                }

                if (entity.labelLines[1] != null) {
                    GameCanvas.drawTextLine(graphics, screenX + 9,
                                            labelY + 1 - GameCanvas.fontHeight,
                                            entity.labelLines[1], 0, 17);
                    GameCanvas.drawTextLine(graphics, screenX + 8,
                                            labelY - GameCanvas.fontHeight,
                                            entity.labelLines[1],
                                            entity.textColors[1], 17);
                }
            } else if (entity.npcId >= 1000 && entity.labelLines[0] != null) {
                GameCanvas.drawTextLine(graphics, screenX + 9, labelY + 1,
                                        entity.labelLines[0], 0, 17);
                GameCanvas.drawTextLine(graphics, screenX + 8, labelY,
                                        entity.labelLines[0],
                                        entity.textColors[0], 17);
            }

        } else if (GameCanvas.mode == 1) {
            if (entity.npcId < 1000) {
                if (entity.labelLines[0] != null) {
                    GameCanvas.drawTextLine(graphics, screenX + 9, labelY + 1,
                                            entity.labelLines[0], 0, 17);
                    GameCanvas.drawTextLine(graphics, screenX + 8, labelY,
                                            entity.labelLines[0],
                                            entity.textColors[0], 17);
                }

                if (entity.labelLines[1] != null) {
                    GameCanvas.drawTextLine(graphics, screenX + 9,
                                            labelY + 1 - GameCanvas.fontHeight,
                                            entity.labelLines[1], 0, 17);
                    GameCanvas.drawTextLine(graphics, screenX + 8,
                                            labelY - GameCanvas.fontHeight,
                                            entity.labelLines[1],
                                            entity.textColors[1], 17);
                }
            } else if (entity.labelLines[0] != null) {
                GameCanvas.drawTextLine(graphics, screenX + 9, labelY + 1,
                                        entity.labelLines[0], 0, 17);
                GameCanvas.drawTextLine(graphics, screenX + 8, labelY,
                                        entity.labelLines[0],
                                        entity.textColors[0], 17);
            }

        }
    }

    /**
     * Keeps the view inside the map, x within 0 to mapCols*16 - viewWidth. Since viewWidth never
     * exceeds the map width the upper bound is 0 or more; with 10 columns and viewWidth 160 it is
     * 0, so the camera stays at 0.
     */
    private void clampCamera(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.mapCols * 16 - this.viewWidth) {
            this.cameraX = this.mapCols * 16 - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.mapRows * 16 - this.viewHeight) {
            this.cameraY = this.mapRows * 16 - this.viewHeight;
        }
    }

    /**
     * Centres on the sprite's tile, repaints the whole cache and records that position as last
     * painted, so drawMapLayer does not scroll it again.
     */
    private void centerCameraOn(ResourceLoader sprite) {
        this.clampCamera(sprite.tileX * 16 - this.viewWidth / 2,
                         sprite.tileY * 16 - this.viewHeight / 2);
        this.redrawMap(this.cameraX, this.cameraY);
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    /**
     * Searches from the newest sprite, so with duplicate ids the latest is found, while
     * removeSpriteById removes the oldest.
     */
    private ResourceLoader findSpriteById(int id) {
        ResourceLoader sprite = null;

        for (int i = this.sprites.size() - 1; i >= 0; i--) {
            sprite = (ResourceLoader) this.sprites.elementAt(i);
            if (sprite.npcId == id) {
                return sprite;
            }
        }

        return null;
    }

    private void removeSpriteById(int id) {
        for (int i = 0; i < this.sprites.size(); i++) {
            ResourceLoader sprite = (ResourceLoader) this.sprites.elementAt(i);
            if (sprite.npcId == id) {
                this.sprites.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Loads a map and resets walking, pause, monster and subtitle state; walkState -4 from
     * "<r>stop" survives map changes. Overlay phase 0 is used when a type 1 overlay is running,
     * otherwise phase 5.
     */
    private void loadMapAndReset(byte[] data) {
        this.loadMap(data);
        if (this.walkState != -4) {
            this.walkState = 0;
        }

        this.walkTimer = -1;
        GameCanvas.gameView.subtitle = null;
        this.monsterId = 0;
        GameCanvas.paused = false;
        if (GameCanvas.instance.overlay.type == 1 && GameCanvas.instance.overlay.isRunning) {
            GameCanvas.instance.overlay.startPhaseFlagged(0, false);
        } else {
            GameCanvas.instance.overlay.startPhaseFlagged(5, false);
        }

    }

    /**
     * Takes one half-tile step toward the target, x before y, keeping tileX and tileY at half the
     * grid values. Moving left sets facing 2 and right sets 4; vertical steps keep 4 if the facing
     * was 3 or 4, otherwise set 2. Steps past the map edge are skipped. It always returns 2, which
     * transform does not use.
     */
    private byte moveSprite(ResourceLoader sprite) {

        if (sprite.targetGridX < sprite.gridX) {
            if (sprite.gridX <= 0) {
                return 2;
            }
            --sprite.gridX;
            sprite.tileX = sprite.gridX / 2;
            sprite.facing = 2;

        } else if (sprite.targetGridX > sprite.gridX) {
            if (sprite.gridX < (this.mapCols - 1) * 2) {
                ++sprite.gridX;
                sprite.tileX = sprite.gridX / 2;
                sprite.facing = 4;
            }
            return 2;

        } else if (sprite.targetGridY < sprite.gridY) {
            if (sprite.gridY > 0) {
                --sprite.gridY;
                sprite.tileY = sprite.gridY / 2;
                if (sprite.facing != 3 && sprite.facing != 4) {
                    sprite.facing = 2;
                } else {
                    sprite.facing = 4;
                }
            }
            return 2;

        } else if (sprite.targetGridY > sprite.gridY) {
            if (sprite.gridY >= (this.mapRows - 1) * 2) {
                return 2;
            }
            ++sprite.gridY;
            sprite.tileY = sprite.gridY / 2;
            if (sprite.facing != 3 && sprite.facing != 4) {
            } else {
                sprite.facing = 4;
                return 2;
            }
        } else {
            return 2;
        }
        sprite.facing = 2;
        return 2;

    }

    /**
     * Snaps a sprite onto a tile with no walk and resets any chat text it had to empty.
     */
    private static byte placeSprite(ResourceLoader sprite, int tileX, int tileY) {
        sprite.tileX = tileX;
        sprite.tileY = tileY;
        sprite.targetGridX = tileX * 2;
        sprite.targetGridY = tileY * 2;
        sprite.gridX = sprite.targetGridX;
        sprite.gridY = sprite.targetGridY;
        if (sprite.chatText != null) {
            sprite.chatText = "";
        }
        return 1;
    }

    /**
     * Draws the HUD on top: headline, clock, blinking unread icon, party cards, progress bar and
     * soft keys. An open MenuPanel hides the progress bar and soft keys.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.gameView.headline != null) {
            int headlineWidth = GameCanvas.font.stringWidth(GameCanvas.gameView.headline);
            GameCanvas.instance.fillTiled(graphics, "tou7", GameCanvas.screenWidth - headlineWidth - 6, 0, headlineWidth + 6, GameCanvas.fontHeight);
            graphics.drawImage(this.titleImage, GameCanvas.screenWidth - 11 - headlineWidth, GameCanvas.fontHeight - 6, 0);
            graphics.setColor(0);
            graphics.drawString(GameCanvas.gameView.headline, GameCanvas.screenWidth - 1, 1, 24);
            graphics.setColor(16777215);
            graphics.drawString(GameCanvas.gameView.headline, GameCanvas.screenWidth - 2, 0, 24);
        }
        String time = "";

        // Zero-padded clock: hour 9 and minute 5 give "09:05".
        if (GameCanvas.hour < 10) {
            time = "0";
        }

        time = time + GameCanvas.hour + ":";
        if (GameCanvas.minute < 10) {
            time = time + "0";
        }

        time = time + GameCanvas.minute;

        GameCanvas.instance.drawDigits(graphics, GameCanvas.screenWidth - 37, GameCanvas.fontHeight + 5, time, 0, -1);
        if (GameCanvas.gameView.status.unreadTotal > 0) {
            // Alternates icons 23 and 42 every 4 frames.
            if (GameCanvas.frameCounter % 8 > 3) {
                GameCanvas.instance.drawSlotIcon(graphics, GameCanvas.screenWidth - 20, GameCanvas.fontHeight + 10, 23);
            } else {
                GameCanvas.instance.drawSlotIcon(graphics, GameCanvas.screenWidth - 20, GameCanvas.fontHeight + 10, 42);
            }
        }

        boolean menuOpen = false;

        for (int i = 0; i < GameCanvas.gameView.windows.size(); ++i) {
            if (GameCanvas.gameView.windows.
                    elementAt(i) instanceof MenuPanel) {
                menuOpen = true;
                break;
            }
        }

        if (GameCanvas.gameView.statusTexts != null) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.gameView.statusTexts[0].length() > 0) {
                // statusRows[0] is the main card (sprite id, member id, level, HP and MP
                // percentages, [5] progress). Row 1 draws at x 80 with no member id and its fields
                // shifted by one; rows 2 and up are small cards at y 50, 85, 120 and so on.
                this.drawPartyCard(graphics, 0, 0, GameCanvas.gameView.statusRows[0][0], GameCanvas.gameView.statusRows[0][1], "" +
                                  GameCanvas.gameView.statusRows[0][2], GameCanvas.gameView.statusRows[0][3], GameCanvas.gameView.statusRows[0][4]);
            }

            if (GameCanvas.gameView.statusTexts.length > 1 && GameCanvas.gameView.statusTexts[1] != null) {
                this.drawPartyCard(graphics, 80, 0, GameCanvas.gameView.statusRows[1][0], -1, "" +
                                  GameCanvas.gameView.statusRows[1][1], GameCanvas.gameView.statusRows[1][2], GameCanvas.gameView.statusRows[1][3]);
            }

            int cardY = 0;

            for (int row = 2; row < GameCanvas.gameView.statusRows.length; ++row) {
                this.drawSmallPartyCard(graphics, 0, 50 + cardY, GameCanvas.gameView.statusRows[row][0], GameCanvas.gameView.statusRows[row][1], "" +
                                        GameCanvas.gameView.statusRows[row][2], GameCanvas.gameView.statusRows[row][3], GameCanvas.gameView.statusRows[row][4]);
                cardY += 35;
            }

            if (menuOpen) {
                return;
            }

            int progress;
            // A progress of -1 hides the bar.
            if ((progress = GameCanvas.gameView.statusRows[0][5]) != -1) {
                int barWidth = GameCanvas.screenWidth - 2 * GameCanvas.titleWidth - 40;
                int barY = GameCanvas.screenHeight - 9;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(2700609);
                graphics.fillRect(GameCanvas.titleWidth + 20, barY, barWidth, 8);
                for (int line = 0; line < GameCanvas.buttonColors.length; ++line) {
                    graphics.setColor(GameCanvas.buttonColors[line]);
                    graphics.drawLine(GameCanvas.titleWidth + 20, barY + line, GameCanvas.screenWidth - GameCanvas.titleWidth - 20, barY + line);
                    graphics.drawLine(GameCanvas.titleWidth + 20, barY + 8 - line, GameCanvas.screenWidth - GameCanvas.titleWidth - 20, barY + 8 - line);
                }

                // Fill width is progress percent of the bar, with one tick per full 10 percent: 35
                // gives 3 ticks.
                int fillWidth = progress * barWidth / 100;

                for (int line = 0; line < this.barColors.length; ++line) {
                    graphics.setColor(this.barColors[line]);
                    graphics.fillRect(GameCanvas.titleWidth + 20, barY + 3 + line, fillWidth - 2, 1);
                }
                int step = barWidth / 10;
                graphics.setColor(12087308);

                for (int mark = 1; mark <= progress / 10; ++mark) {
                    graphics.fillRect(GameCanvas.titleWidth + 20 + mark * step, barY + 3, 2, 3);
                }

                graphics.drawImage(this.chatImage, GameCanvas.screenWidth / 2, barY, 33);
            }
        }

        if (!menuOpen) {
            GameCanvas.instance.drawSoftKeys(graphics, "菜单", "系统", false);
        }
    }

    /**
     * Draws a full party card at (x,y): frame, portrait, three-digit level and HP and MP bars. The
     * bars are black covers growing from the right: HP 60 percent hides (100-60)*29/100 = 11 px
     * ending at x+63.
     */
    private void drawPartyCard(Graphics graphics, int x, int y, int partyId,
                               int memberId, String level, int hpPct, int mpPct) {
        // Pads the level to three digits: "7" becomes "007".
        while (level.length() < 3) {
            level = "0" + level;
        }

        graphics.drawImage(this.button1Image, x, y, 0);
        Sprite portraitSprite;
        if ((portraitSprite =
             ResourceLoader.getSprite(partyId)) != null) {
            // With a member id the portrait is drawn using cardIds as frames; otherwise with no
            // frames.
            if (memberId != -1) {
                this.cardIds[0] = partyId;
                this.cardIds[1] = memberId;
                portraitSprite.draw(graphics,
                                   this.cardIds, x + 20, y + 35, 0, 0);
            } else {
                portraitSprite.draw(graphics,
                                   (int[]) null, x + 20, y + 35, 0, 0);
            }
        }

        this.drawNumber(graphics, x + 30, y + 35, level);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        int hpGap = (100 - hpPct) * 29 / 100;
        graphics.fillRect(x + 63 - hpGap, y + 20, hpGap, 3);
        int mpGap = (100 - mpPct) * 26 / 100;
        graphics.fillRect(x + 60 - mpGap, y + 28, mpGap, 3);
    }


    /**
     * Smaller variant of drawPartyCard with narrower bars: HP covers up to 26 px ending at x+53
     * and MP up to 22 px ending at x+49.
     */
    private void drawSmallPartyCard(Graphics graphics, int x, int y, int partyId, int memberId, String level, int hpPct, int mpPct) {
        for (; level.length() < 3; level = "0" + level) {
            ;
        }

        graphics.drawImage(this.button2Image, x, y, 0);
        Sprite portraitSprite;
        if ((portraitSprite = ResourceLoader.getSprite(partyId)) != null) {
            if (memberId != -1) {
                this.cardIds[0] = partyId;
                this.cardIds[1] = memberId;
                portraitSprite.draw(graphics, this.cardIds, x + 12, y + 27, 0, 0);
            } else {
                portraitSprite.draw(graphics, (int[])null, x + 12, y + 27, 0, 0);
            }
        }

        this.drawNumber(graphics, x + 26, y + 4, level);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        int hpGap = (100 - hpPct) * 26 / 100;
        graphics.fillRect(x + 53 - hpGap, y + 14, hpGap, 2);
        int mpGap = (100 - mpPct) * 22 / 100;
        graphics.fillRect(x + 49 - mpGap, y + 21, mpGap, 2);
    }

    /**
     * Digits come from one strip of 4-px glyphs: each clips a 4x5 box and shifts the strip left by
     * 4 per digit value, so '3' draws it at x-12; glyphs advance 5 px. Only '0'..'9' are expected.
     */
    private void drawNumber(Graphics graphics, int x, int y, String digits) {
        for (int i = 0; i < digits.length(); ++i) {
            graphics.setClip(x, y, 4, 5);
            graphics.drawImage(this.digitImage, x - 4 * (digits.charAt(i) - 48), y, 0);
            x += 5;
        }
    }

    /**
     * Eight RGB colours; the index wraps modulo 8.
     */
    private static int getPaletteColor(int index) {
        int[] colors = new int[] {16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
        return colors[index % 8];
    }

    /**
     * Selection sort by gridY ascending, in place; the order among equal gridY values may change.
     */
    private static void sortSpritesByY(Vector sprites) {
        int size = sprites.size();

        for(int i = 0; i < size - 1; ++i) {
            int minIndex = i;

            ResourceLoader lowest = (ResourceLoader)sprites.elementAt(i);
            for(int j = i + 1; j < size; ++j) {
                ResourceLoader other;
                if (lowest.gridY > (other = (ResourceLoader)sprites.elementAt(j)).gridY) {
                    lowest = other;
                    minIndex = j;
                }
            }

            if (i != minIndex) {
                ResourceLoader swapped = (ResourceLoader)sprites.elementAt(i);
                sprites.setElementAt(lowest, i);
                sprites.setElementAt(swapped, minIndex);
            }
        }

    }

    /**
     * Converts a packet facing code: 0, 2 and 6 give 3, 4 gives 1, and anything else is kept.
     */
    private static byte mapDirection(int index) {
        switch(index) {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte)index;
        }
    }

    // 127 marks a two-byte little-endian value, smaller bytes are the value itself
    private int readVarInt(byte[] data, int pos) {
        // Example: bytes 127, 0x34, 0x12 give 0x1234 = 4660 and move readPos by 3; a single byte 5
        // gives 5 and moves it by 1.
        int result;
        if (data[pos] == 127) {
            this.readPos = pos + 3;
            result = ((data[pos + 2] & 255) << 8) + (data[pos + 1] & 255);
        } else if (data[pos] < 127) {
            this.readPos = pos + 1;
            result = data[pos];
        } else {
            result = -1;
        }

        return result;
    }

    // length byte is stored with 128 added
    private String readUtf8String(byte[] data, int pos) {
        // The length counts one byte past the text: length byte 133 means len 5, copies the 4
        // bytes after it and puts readPos 6 past the start. Any exception, such as a length below
        // 1, returns "" and leaves readPos unchanged.
        try {
            int len = (data[pos] & 0xff) - 128;
            byte[] utf8Buf = new byte[len - 1];
            System.arraycopy(data, pos + 1, utf8Buf, 0, len - 1);
            readPos = pos + len + 1;

            String str = new String(utf8Buf, "UTF-8");
            return str;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Proceeds when neither grid value is odd, or when x or y is 2 or less; grid (5,4) returns
     * null. Only the first trigger on the tile counts, and its id divided by 100 is looked up in
     * dialogTable, so 1234 finds key 12.
     */
    private String getCaptionAt(int x, int y) {
        if ((x % 2 != 1 && y % 2 != 1) || x <= 2 || y <= 2) {
        int tileX = x / 2;
        int tileY = y / 2;
        if (this.triggerEntries == null) {
            return null;
        } else {

            Integer triggerId;
            for (int i = 0; i < this.triggerEntries.length / 4;  ++i) {

                if (this.triggerEntries[i * 4] == tileX && this.triggerEntries[i * 4 + 1] == tileY) { //match tile
                    triggerId = new Integer((this.triggerEntries[i * 4 + 2] & 255) + ((this.triggerEntries[i * 4 + 3] & 255) << 8)); //extract trigger data

                    for (int j = 0; j < this.dialogTable.size(); j += 2) {
                        if (this.dialogTable.elementAt(j).equals(new Integer(triggerId.intValue() / 100))) {
                            return (String) this.dialogTable.elementAt(j + 1);
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        } else {
            return null;
        }
    }

    /**
     * Same gate as getCaptionAt; the first NPC (1000 and up) on the tile is handled as a touched
     * sprite is, and true is returned.
     */
    public final boolean tryInteractAt(int gridX, int gridY) {
        if ((gridX % 2 != 1 && gridY % 2 != 1) || gridX <= 2 || gridY <= 2) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                ResourceLoader sprite;
                if ((sprite = (ResourceLoader)this.sprites.elementAt(i)).tileX == gridX / 2 && sprite.tileY == gridY / 2 && sprite.npcId >= 1000) {
                    String dialogText = sprite.interact();
                    GameCanvas.dragPos = null;
                    this.walkTimer = -1;
                    if (dialogText != null) {
                        if (GameCanvas.gameView.windows.size() == 0) {
                            GameCanvas.messages.addElement(dialogText);
                        }
                    } else {
                        GameCanvas.paused = true;
                        GameCanvas.sendCommand("o 1 " + sprite.npcId);
                        GameCanvas.messageTimer = 60;
                    }

                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the id of a trigger on the tile that applies: 1001..4999 for any direction;
     * 5000..5999 for direction 1, 6000..7999 for 6, 8000..11999 for 2, 12000..19999 for 5;
     * otherwise 0. A non-matching trigger does not stop the search.
     */
    public final int getTileTypeAt(int gridX, int gridY, int direction) {
        if ((gridX % 2 != 1 && gridY % 2 != 1) || gridX <= 2 || gridY <= 2) {
            int tileX = gridX / 2;
            int tileY = gridY / 2;

            for(int i = 0; i < this.triggerEntries.length / 4; ++i) {
                if (this.triggerEntries[i * 4] == tileX && this.triggerEntries[i * 4 + 1] == tileY) {
                    short triggerId = (short)((this.triggerEntries[i * 4 + 2] & 255) + ((this.triggerEntries[i * 4 + 3] & 255) << 8));
                    if (triggerId > 1000 && triggerId < 5000) {
                        return triggerId;
                    }

                    // directional triggers only fire when moving the matching way
                    if (triggerId >= 5000 && triggerId < 20000) {
                        if (direction == 5 && triggerId >= 12000) {
                            return triggerId;
                        }

                        if (direction == 2 && triggerId >= 8000 && triggerId < 12000) {
                            return triggerId;
                        }

                        if (direction == 6 && triggerId >= 6000 && triggerId < 8000) {
                            return triggerId;
                        }

                        if (direction == 1 && triggerId >= 5000 && triggerId < 6000) {
                            return triggerId;
                        }
                    }
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Repeats the static initializer, including countdown -1.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cb");
        MapScene2.countdown = -1;
    }

    /**
     * Returns all statics to their zero state, so the next constructor recreates the images and
     * the killCycle default; countdown 0 keeps render's countdown branch idle just as -1 does.
     */
    public static void staticSuperCleaningRoutine() {
        scrollMinX = 0;
        killCycle = 0;
        bufferImage = null;
        mapImage = null;
        mapDirty = false;
        tileImages = null;
        player = null;
        countdown = 0;
        countdownTotal = 0;
    }
}
