/*
 * Runs the on-map scene: it loads a binary map of tile sheets, auto-tiles, objects, zones and a
 * grid with four bytes per cell, keeps actors on a half-tile grid, and draws through two
 * full-screen images that are shifted on scroll so only newly exposed tiles are redrawn. Server
 * traffic enters through validate, which hands text lines to runCommand and byte packets to
 * runBinaryCommand; these spawn, move and edit actors, patch tiles and zones, switch maps or open
 * the battle screen. Lines starting "<a>" form a cutscene queue that passThrough drains one timed
 * action at a time through advanceScriptAction. paint composes map, actors, upper tiles, labels,
 * overlays and the HUD each frame, so much of the state here is shared with MainCanvas and must be
 * kept in step with the scroll fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Scene renderer for a loaded map. The back buffers, tile sheets and the followed actor are
 * static, so they are shared by every instance and are only cleared by staticSuperCleaningRoutine.
 */
public final class MapScene3 implements ListRenderer {
    public int        loadTick;
    /**
     * Set to -200 (and viewMaxOffset to 200) by the first constructor while it is still zero; the
     * "<r>killcycle" command later overwrites viewMaxOffset.
     */
    public static int viewMinOffset;
    public static int viewMaxOffset = 0;
    public byte       tileCols;
    public byte       tileRows;
    public int        viewWidth;
    public int        viewHeight;
    public Vector     npcs;
    /**
     * Id of the actor the camera follows and that keys move; set by "<r>walk" and "<r>follow" and
     * resolved into player by findNpc.
     */
    public short      followNpcId;
    /**
     * Tick of the last movement input, or -1 when idle; a later tick with no pointer held triggers
     * the release step in passThrough. Volatile because it is written from both key and pointer
     * paths.
     */
    public volatile int pendingActionTick;
    /**
     * scratchImage and mapImage are a swapped pair of screen-sized buffers: mapImage holds the
     * finished map and drawMapBuffer draws the scrolled version into scratchImage before swapping
     * them.
     */
    public static Image  scratchImage  = null;
    public Graphics      scratchGraphics;
    public static Image  mapImage      = null;
    /**
     * True means the map buffer holds nothing valid yet, so drawMapBuffer skips it; renderBuffer
     * clears it after its first full redraw.
     */
    public static boolean bufferReady;
    public Graphics      mapGraphics;
    /**
     * Movement mode: 0 lets the player walk, -3 is set by "<r>follow" and -4 by "<r>stop";
     * enterMap resets it to 0 unless it is -4.
     */
    public byte       moveMode;
    public int        encounterId;
    /**
     * Read cursor shared by readVarInt and readUtf8String; both read at the position passed in and
     * leave the next position here.
     */
    public int        parsePos;
    /**
     * Current and previous scroll in map pixels; drawMapBuffer compares the pair to find how far
     * to shift the cached buffer and which tiles are newly exposed.
     */
    public int        scrollX;
    public int        scrollY;
    public int        lastScrollX;
    public int        lastScrollY;
    /**
     * One AutoTile per kind 0..14 taken from the low nibble of a cell's first byte; kind 15 means
     * the cell uses the plain tile index instead.
     */
    public AutoTile[] tileSprites;
    public static Image[] tileSheets;
    /**
     * Parallel arrays indexed by tile number: extra animation frame count (0 = static) and the
     * frame index into tileSheets, or, from 512 on, into tileSheetsLarge.
     */
    public byte[]   tileAnimFrames;
    public short[]  tileFrameIndex;
    public Image[]  tileSheetsLarge;
    /**
     * Twelve bytes per object: image slot in objectImages, two unused-after-load bytes, 16-bit x,
     * 16-bit y, width, height, visibility flag and id.
     */
    public byte[] objectRecords;
    /**
     * Alternating Integer map-data offset and Image, so even slots are keys and odd slots are
     * images.
     */
    public Vector   objectImages;
    /**
     * Four bytes per zone: tile x, tile y and a 16-bit little-endian value that is either an
     * action id, a directional exit or a sign key.
     */
    public byte[] zoneRecords;
    /**
     * Alternating Integer sign id and text, filled by "<r>tns"; getSignText looks up a zone value
     * divided by 100 here.
     */
    public Vector signTexts  = new Vector();
    public String  speechText;
    /**
     * Four bytes per cell, row major: kind and height nibbles, lower tile index, upper tile index
     * and a flag byte whose high bit lifts the upper tile above actors.
     */
    public byte[] tileGrid;
    /**
     * Two-byte (column, row) entries for cells that animate; they are redrawn every frame on top
     * of the cached buffer, which otherwise stays frozen.
     */
    public Vector   overlayCells;
    /**
     * Object id, snap flag, target x and target y from "<r>anim"; paint moves the object one step
     * per frame while this is set.
     */
    public int[]    animArgs;
    public static Actor2  player      = null;
    public int        offsetX;
    public int        offsetY;
    /**
     * Pending cutscene lines; non-null means a script is running, which swallows input and makes
     * paint blink the chat bubble.
     */
    public Vector     scriptQueue;
    /**
     * State of the running cutscene step: element 0 picks the kind (1 shake, 2 scroll, 3 message,
     * 4 wait, 5 server reply) and element 1 counts down.
     */
    public int[]      actionState;
    public String  endMarker;
    public Image  chatBubble;
    public String  overlayName;
    /**
     * Remaining countdown of a "<r>wait" bar in tenths of its given count, decremented once per
     * paint; -1 or 0 means no wait is shown.
     */
    public static int waitCountdown;
    public static int waitTotal = 0;
    public String  waitFollowUpText;
    public String  waitText;
    public int        shakeX;
    public int        shakeY;
    public boolean    chatVisible   = true;
    public Image   titleImage;
    public Image   button1Image;
    public Image   chatIcon;
    public Image   button2Image;
    public int        speechScroll;
    /**
     * Reused argument array for portrait sprites: slots 0 and 1 are overwritten per draw and the
     * rest stay zero.
     */
    public int[] iconArgs = new int[7];
    public int[] barColors = {0xff9d29, 0xffdb00, 0xf96a00};
    public Image digitSheet;

    static {
        // Registers the class with MultiME and starts with no wait countdown;
        // staticClinitSuperClone repeats exactly these two steps.
        MultiME.classLoaded("dw");
        waitCountdown = -1;
    }

    public MapScene3() {
        // Fixes the screen size before the buffers are created, so both buffers are exactly 240 by
        // 259.
        MainCanvas.screenWidth  = 240;
        MainCanvas.screenHeight = 259;
        npcs                 = new Vector();
        overlayCells         = new Vector();
        // Only the first constructed instance sets the offset range; later instances keep whatever
        // value killcycle or a previous scene left.
        if (viewMinOffset == 0) {
            viewMinOffset = -(viewMaxOffset = 200);
        }
        titleImage    = MainCanvas.loadImage("title");
        button2Image  = MainCanvas.loadImage("b2");
        button1Image  = MainCanvas.loadImage("b1");
        chatIcon  = MainCanvas.loadImage("chat");
        digitSheet = MainCanvas.loadImage("snum");
        // The two buffers are static and created once, then reused by every later scene until
        // staticSuperCleaningRoutine nulls them.
        if (mapImage == null) {
            mapImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        if (scratchImage == null) {
            scratchImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // Marks the fresh buffers as invalid so paint shows nothing of the map until centerOn or
        // the combat command runs renderBuffer.
        bufferReady = true;
    }

    /**
     * Loads the eight shared tile sheets /d/0.dat to /d/7.dat once; each is passed through
     * MainCanvas.xorEncode keyed by the low byte of its length before being turned into an image.
     * Later calls return immediately.
     */
    private static void loadTileSheets() {
        if (tileSheets == null) {
            tileSheets = new Image[8];
            for (int idx = 0; idx < 8; idx++) {
                byte[] sheetData = MainCanvas.readResource("/d/" + idx + ".dat");
                MainCanvas.xorEncode(sheetData, (byte)(sheetData.length & 0xff));
                tileSheets[idx] = Image.createImage(sheetData, 0, sheetData.length);
            }
        }
    }

    /**
     * Parses a map blob whose header holds little-endian table offsets: bytes 4-5 auto-tiles, 8-9
     * tile animations, 12-13 objects, 16-17 zones, with counts at bytes 2, 6, 10 and 14 and the
     * grid size at 18-19. The grid itself starts at byte 20. It also resets actors and animated
     * cells and sizes and centres the view.
     */
    private void loadMap(byte[] mapData) {
        loadTick = MainCanvas.tick;
        loadTileSheets();
        // Actors and animated cells from the previous map are dropped; the followed actor in the
        // static player field is not cleared here.
        npcs.removeAllElements();
        overlayCells.removeAllElements();
        objectRecords = new byte[0];
        objectImages    = null;
        // Only the low nibble counts auto-tile kinds, so at most 15 fit, matching kind 15 being
        // reserved for plain tiles.
        int spriteCount = mapData[2] & 0xF;
        int spriteTable  = (mapData[4] & 0xFF) + ((mapData[5] & 0xFF) << 8);
        tileSprites = new AutoTile[spriteCount];
        for (int idx = 0; idx < spriteCount; idx++) {
            int     dataOffset = (mapData[spriteTable + 4 * idx] & 0xFF) + ((mapData[spriteTable + 4 * idx + 1] & 0xFF) << 8);
            int     dataLength = (mapData[spriteTable + 4 * idx + 2] & 0xFF) + ((mapData[spriteTable + 4 * idx + 3] & 0xFF) << 8);
            // An entry with offset 0 names an external /d/<n>.tij resource through its length
            // field; the first two bytes of that resource are skipped.
            if (dataOffset == 0) {
                byte[] data = MainCanvas.readResource("/d/" + dataLength + ".tij");
                tileSprites[idx] = new AutoTile(data, 2, data.length - 2);
            } else {
                tileSprites[idx] = new AutoTile(mapData, dataOffset, dataLength);
            }
        }
        int     animCount = mapData[6] & 0xFF;
        int     animTable   = (mapData[8] & 0xFF) + ((mapData[9] & 0xFF) << 8);
        tileAnimFrames = new byte[animCount];
        tileFrameIndex = new short[animCount];
        short   maxIndex = 0;
        // Each animation entry is three bytes: frame count, then a 16-bit frame index; the largest
        // index decides whether embedded sheets are needed.
        for (int idx = 0; idx < animCount; idx++) {
            tileAnimFrames[idx] = mapData[animTable + idx * 3];
            tileFrameIndex[idx] = (short)(mapData[animTable + idx * 3 + 1] & 0xff);
            tileFrameIndex[idx] += (mapData[animTable + idx * 3 + 2] & 0xff) << 8;
            if (tileFrameIndex[idx] > maxIndex) {
                maxIndex = tileFrameIndex[idx];
            }
        }
        if (maxIndex < 512) {
            tileSheetsLarge = null;
        } else {
            // frame indices from 512 on live in sheets of 16 tiles embedded in the map data
            int     largeCount = (maxIndex - 512 + 1) / 16;
            if ((maxIndex - 512 + 1) % 16 != 0) {
                largeCount++;
            }
            tileSheetsLarge = new Image[largeCount];
            // The table of embedded sheets follows the animation table directly, four bytes
            // (offset, length) per sheet.
            int     largeBase   = animTable + animCount * 3;
            for (int idx = 0; idx < largeCount; idx++) {
                int imgOffset = (mapData[largeBase + 4 * idx] & 0xFF) + ((mapData[largeBase + 4 * idx + 1] & 0xFF) << 8);
                int imgLength = (mapData[largeBase + 4 * idx + 2] & 0xFF) + ((mapData[largeBase + 4 * idx + 3] & 0xFF) << 8);
                tileSheetsLarge[idx] = Image.createImage(mapData, imgOffset, imgLength);
            }
        }
        int     objectCount;
        if ((objectCount = mapData[10] & 0xFF) > 0) {
            objectImages = new Vector();
            int objBase = (mapData[12] & 0xFF) + ((mapData[13] & 0xFF) << 8);
            objectRecords = new byte[objectCount * 12];
            // Records are copied whole, then byte 0 of each copy is overwritten with the slot of
            // its image in objectImages.
            System.arraycopy(mapData, objBase, objectRecords, 0, objectRecords.length);
            for (int idx = 0; idx < objectCount; idx++) {
                int    key = (mapData[objBase + 12 * idx] & 0xFF) + ((mapData[objBase + 12 * idx + 1] & 0xFF) << 8);
                int imgLen = (mapData[objBase + 12 * idx + 2] & 0xFF) + ((mapData[objBase + 12 * idx + 3] & 0xFF) << 8);
                boolean  found = false;
                // objectImages holds (offset, image) pairs so shared images are created once
                for (int k = 0; k < objectImages.size(); k += 2) {
                    if (key != ((Integer)objectImages.elementAt(k)).intValue()) {
                        continue;
                    }
                    // k is the key slot of an image already made from the same offset, so k + 1 is
                    // that image's slot.
                    objectRecords[idx * 12] = (byte)(k + 1);
                    found  = true;
                    break;
                }
                if (!found) {
                    objectImages.addElement(new Integer(key));
                    objectImages.addElement(Image.createImage(mapData, key, imgLen));
                    // size() - 1 is the slot of the image just appended after its key.
                    objectRecords[idx * 12] = (byte)(objectImages.size() - 1);
                }
            }
        }
        int     zoneCount = mapData[14] & 0xFF;
        int     zoneTable   = (mapData[16] & 0xFF) + ((mapData[17] & 0xFF) << 8);
        zoneRecords = new byte[zoneCount * 4];
        System.arraycopy(mapData, zoneTable, zoneRecords, 0, zoneRecords.length);
        tileCols = mapData[18];
        tileRows = mapData[19];
        // The grid is copied out of the blob so later tile packets can patch it without touching
        // the cached map data.
        tileGrid = new byte[tileCols * tileRows * 4];
        System.arraycopy(mapData, 20, tileGrid, 0, tileGrid.length);
        for (int row = 0; row < tileRows; row++) {
            for (int col = 0; col < tileCols; col++) {
                int gridIdx = (row * tileCols + col) * 4;
                int tileKind = 0;
                // Kind below 15 is an auto-tile that only needs per-frame redraw when it has more
                // than one frame.
                if ((tileKind = tileGrid[gridIdx] & 0xf) < 15) {
                    if (tileSprites[tileKind].frameCount > 1) {
                        byte[] coord = new byte[2];
                        coord[0] = (byte)col;
                        coord[1] = (byte)row;
                        overlayCells.addElement(coord);
                        continue;
                    }
                } else {
                    // For plain tiles, a lower tile with animation frames and no raised flag marks
                    // the cell as animated.
                    if ((tileKind = tileGrid[(row * tileCols + col) * 4 + 1] & 0xff) < 255 && (tileGrid[gridIdx + 3] & 0x80) == 0 && tileAnimFrames[tileKind] > 0) {
                        byte[] coord = new byte[2];
                        coord[0] = (byte)col;
                        coord[1] = (byte)row;
                        overlayCells.addElement(coord);
                        continue;
                    }
                }
                // Cells not yet added are also animated when their upper tile animates and is not
                // raised; raised upper tiles are drawn every frame by drawUpperCells anyway.
                if (!((tileKind = tileGrid[(row * tileCols + col) * 4 + 2] & 0xff) < 255 && (tileGrid[gridIdx + 3] & 0x80) == 0 && tileAnimFrames[tileKind] > 0)) {
                    continue;
                }
                byte[] coord = new byte[2];
                coord[0] = (byte)col;
                coord[1] = (byte)row;
                overlayCells.addElement(coord);
            }
        }
        // Maps smaller than the screen shrink the view and are centred: 10 columns give 160 px, so
        // viewWidth is 160 and offsetX is (240 - 160) / 2 = 40.
        viewWidth   = 16 * tileCols > MainCanvas.screenWidth ? MainCanvas.screenWidth : 16 * tileCols;
        viewHeight = 16 * tileRows > MainCanvas.screenHeight ? MainCanvas.screenHeight : 16 * tileRows;
        offsetY  = 16 * tileRows < MainCanvas.screenHeight ? (MainCanvas.screenHeight - 16 * tileRows) / 2 : 0;
        offsetX = 16 * tileCols < MainCanvas.screenWidth ? (MainCanvas.screenWidth - 16 * tileCols) / 2 : 0;
        MainCanvas.backGraphics.setFont(MainCanvas.font);
        MainCanvas.backGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Per-frame input and movement step; returns the key, or -1000 once it has been used. A
     * running script consumes the key, then every actor eligible to move is stepped and the camera
     * follows followNpcId, and finally key and pointer holds are turned into messages or player
     * moves.
     */
    public final int passThrough(int key) {
        if (scriptQueue != null) {
            // A negative result means the script finished, so the queue and its blinking bubble
            // are dropped and normal play resumes on the next frame.
            byte result = advanceScriptAction();
            if (result < 0) {
                scriptQueue = null;
                chatBubble  = null;
            }
            key = -1000;
        }
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            // Outside a script only ids below 1000 move; during a script every id except 800-849
            // moves, and the others just turn when flagged.
            if ((!MainCanvas.mapsReady && npc.id < 1000) || (MainCanvas.mapsReady && (npc.id >= 850 || npc.id < 800))) {
                if (npc.tryMove(this) == 2) {
                    stepNpc(npc);
                }
                if (npc.id == followNpcId && scriptQueue == null) {
                    clampScroll(npc.gridX * 8 - viewWidth / 2, npc.gridY * 8 - viewHeight / 2);
                }
            } else if (npc.turnPending && MainCanvas.tick % 40 == 0) {
                // nextInt() % 4 is -3..3, so the absolute value times 2 gives a pose of 0, 2, 4 or
                // 6 once every 40 ticks.
                npc.pose = (byte)(Math.abs(MainCanvas.random.nextInt() % 4) * 2);
            }
        }
        if (key != -1000) {
            int action = MainCanvas.mapKeyToGameAction(key);
            if (!MainCanvas.inputLocked) {
                // Key codes 48-57 are the digit keys, so code is the digit; digits 0, 1, 3, 7 and
                // 9 go to the else branch and are sent with the 0x1C prefix.
                int code = key - 48;
                if (code != 0 && code != 1 && code != 3 && code != 7 && code != 9) {
                    if (code == 5) {
                        MainCanvas.sendMessage("~" + code);
                    } else if (key == -6) {
                        MainCanvas.sendMessage("\u001c1");
                    } else if (key == -7) {
                        MainCanvas.sendMessage("\u001c0");
                    } else if (action == 1 || action == 6 || action == 2 || action == 5) {
                        if (player == null) {
                            player = findNpc(followNpcId);
                        }
                        if (player.active && moveMode == 0 && player.gridX == player.targetGridX && player.gridY == player.targetGridY) {
                            player.act(action, this, true, MainCanvas.pointerDown, false);
                            pendingActionTick = MainCanvas.tick;
                        }
                    }
                } else {
                    MainCanvas.sendMessage("\u001c" + String.valueOf(code));
                }
                key = -1000;
            } else if (MainCanvas.inputScreen.entries.size() == 0) {
                MainCanvas.outputLines.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }
        // After the pointer is released, the first frame past the recorded tick ends the held move
        // and lets the player finish its step.
        if (!MainCanvas.pointerDown && pendingActionTick > 0 && MainCanvas.tick > pendingActionTick) {
            pendingActionTick = -1;
            if (player != null) {
                player.tryMove(this);
            }
            key = -1000;
        }
        // While a move is held, from two ticks on the player keeps walking in its current
        // direction each time it reaches an even grid position, that is a whole tile.
        if (pendingActionTick > 0 && moveMode == 0) {
            if (MainCanvas.inputLocked) {
                pendingActionTick = -1;
            } else if (MainCanvas.tick > pendingActionTick + 1) {
                if (player == null) {
                    player = findNpc(followNpcId);
                }
                if (player != null && player.gridX % 2 == 0 && player.gridY % 2 == 0) {
                    player.act(player.direction, this, true, false, false);
                }
            }
        }
        return key;
    }

    /**
     * Turns a touch into a key: soft-key areas, a touch on a nearby zone or actor, or a swipe
     * direction relative to the player. Returns null when the touch was used and the points
     * themselves when nothing applied.
     */
    public final int[] getDefaultIds(int[] touchPoints) {
        if (touchPoints != null) {
            // The player's screen position uses half-tile grid units of 8 px plus the centring
            // offset minus the scroll.
            int playerScreenX = player.gridX * 8 + offsetX - scrollX;
            int playerScreenY = player.gridY * 8 + offsetY - scrollY;
            int dirAction = -1000;
            int dirKey = -1000;
            if (MainCanvas.handleKeypadTouch(this)) {
                return null;
            }
            if (MainCanvas.inLeftButton(touchPoints)) {
                passThrough(-6);
            } else if (MainCanvas.inRightButton(touchPoints)) {
                passThrough(-7);
            }
            // A touch on the player's own 16 by 32 px body picks no direction, so only the
            // held-move tick below can be set.
            if (!MainCanvas.inRect(touchPoints, playerScreenX, playerScreenY - 16, 16, 32)) {
                if (checkZoneTouch(touchPoints)) {
                    return null;
                }
                if (checkNpcTouch(touchPoints)) {
                    return null;
                }
                int selfX = touchPoints[0];
                int selfY = touchPoints[1];
                // The dominant axis wins: player at (100, 120), touch at (90, 60) gives |dx| 10 <=
                // |dy| 60 above it, so action 1 (up); ties go to the vertical axis.
                if (selfY < playerScreenY && Math.abs(playerScreenX - selfX) <= Math.abs(playerScreenY - selfY)) {
                    dirAction = 1;
                } else if (selfY > playerScreenY && Math.abs(playerScreenX - selfX) <= Math.abs(playerScreenY - selfY)) {
                    dirAction = 6;
                } else if (selfX < playerScreenX && Math.abs(playerScreenX - selfX) > Math.abs(playerScreenY - selfY)) {
                    dirAction = 2;
                } else if (selfX > playerScreenX && Math.abs(playerScreenX - selfX) > Math.abs(playerScreenY - selfY)) {
                    dirAction = 5;
                } else {
                    // Reached only when the touch is exactly on the player's position, so the
                    // points are handed back unused.
                    return touchPoints;
                }
            }
            if (dirAction != -1000) {
                dirKey = MainCanvas.instance.getKeyCode(dirAction);
            }
            if (dirKey != -1000) {
                passThrough(dirKey);
            }
            // A pending pointer position starts a held move so passThrough keeps walking until
            // release.
            if (MainCanvas.lastPointerPos != null) {
                pendingActionTick = MainCanvas.tick;
            }
        }
        return null;
    }

    /**
     * Returns true after sending an action for the first zone tile under the touch. The player
     * must be within two tiles on both axes and MainCanvas.sameSpot must be set; action ids that
     * are multiples of 10 are not sent.
     */
    private boolean checkZoneTouch(int[] touchPoints) {
        for (int idx = 0; idx < zoneRecords.length / 4; idx++) {
            if (MainCanvas.inRect(touchPoints, zoneRecords[idx * 4] * 16 + offsetX - scrollX, zoneRecords[idx * 4 + 1] * 16 + offsetY - scrollY, 16, 16)) {
                // Dividing the half-tile grid by 2 gives the player's tile, compared against the
                // zone tile.
                if (Math.abs(player.gridX / 2 - zoneRecords[idx * 4]) < 3 && Math.abs(player.gridY / 2 - zoneRecords[idx * 4 + 1]) < 3 && MainCanvas.sameSpot) {
                    short actionId = (short)((zoneRecords[idx * 4 + 2] & 0xff) + ((zoneRecords[idx * 4 + 3] & 0xff) << 8));
                    if (actionId % 10 != 0) {
                        MainCanvas.inputLocked = true;
                        MainCanvas.sendMessage("t l " + actionId);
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
     * Checks actors from the end of the list, which after sortNpcsByY is the lowest one drawn on
     * top, so overlapping actors resolve to the front one. Only ids from 1000 within three tiles
     * respond.
     */
    private boolean checkNpcTouch(int[] touchPoints) {
        for (int idx = npcs.size() - 1; idx >= 0; idx--) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            if (MainCanvas.inRect(touchPoints, npc.tileX * 16 + offsetX - scrollX, npc.tileY * 16 + offsetY - scrollY - 16, 16, 32) && npc.id >= 1000 && Math.abs(player.gridX / 2 - npc.tileX) < 4 && Math.abs(player.gridY / 2 - npc.tileY) < 4) {
                // A local text from interact is shown without a server round trip; otherwise the
                // click is sent and input stays locked until a reply.
                String interactText = npc.interact();
                MainCanvas.lastPointerPos = null;
                pendingActionTick    = -1;
                if (interactText != null) {
                    if (MainCanvas.inputScreen.entries.size() == 0) {
                        MainCanvas.outputLines.addElement(interactText);
                    }
                } else {
                    MainCanvas.inputLocked = true;
                    MainCanvas.sendMessage("o 1 " + npc.id);
                    MainCanvas.hintTimer = 60;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one frame in layers: cached map, animated cells, objects, actors sorted by depth,
     * raised upper tiles, name labels, icons, then script bubble, fullscreen overlay, sign ticker,
     * wait bar, speech bubbles, key image and HUD. Later layers cover earlier ones, so this order
     * defines what is in front.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The tile range is padded by one tile on each side so partly visible edge tiles are
        // included.
        int tileStartX  = scrollX / 16 - 1;
        int tileEndX  = (scrollX + viewWidth) / 16 + 1;
        int tileStartY  = scrollY / 16 - 1;
        int tileEndY  = (scrollY + viewHeight) / 16 + 1;
        drawMapBuffer(g, tileStartX, tileEndX, tileStartY, tileEndY);
        drawOverlayCells(g);
        if (objectRecords != null) {
            drawObjects(g);
        }
        // Sorting every frame keeps actors with a larger gridY drawn later and so in front of
        // those above them.
        sortNpcsByY(npcs);
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            int     screenX = npc.gridX * 8 - scrollX;
            int     screenY = npc.gridY * 8 - scrollY;
            // Actors are culled by their 8 px grid position against the view; cullWidth lets wide
            // sprites start partly left of the screen.
            if (screenX >= -npc.cullWidth && screenX <= viewWidth && screenY >= 0 && screenY <= viewHeight) {
                drawNpcSprite(g, npc, screenX + offsetX + 8, screenY + offsetY - 3);
            }
        }
        drawUpperCells(g, tileStartX, tileEndX, tileStartY, tileEndY);
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc  = (Actor2)npcs.elementAt(idx);
            int     screenX = npc.gridX * 8 - scrollX;
            int     screenY = npc.gridY * 8 - scrollY;
            if (screenX >= -npc.cullWidth && screenX <= viewWidth && screenY >= 0 && screenY <= viewHeight && npc.active) {
                if (npc.labelImages != null) {
                    drawNpcLabel(g, npc, screenX + offsetX, screenY + offsetY);
                }
            }
        }
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            int     screenX = npc.gridX * 8 - scrollX;
            int     screenY = npc.gridY * 8 - scrollY;
            if (screenX >= -npc.cullWidth && screenX <= viewWidth && screenY >= 0 && screenY <= viewHeight) {
                // Moves the icon anchor above the sprite by its height and one line of text.
                screenY += -npc.spriteHeight - MainCanvas.fontHeight + 30;
                if (npc.iconId != -1) {
                    Sprite2 sprite = Actor2.getSprite(npc.iconId);
                    if (sprite != null) {
                        // 127 means the icon follows the npc's pose
                        byte frame = npc.iconFrame == 127 ? npc.pose : npc.iconFrame;
                        if (MainCanvas.flagByte == 2) {
                            sprite.draw(g, npc.spriteArgs, screenX + npc.iconOffsetX + offsetX + 5, screenY + 10 + offsetY, frame, MainCanvas.tick);
                        } else {
                            sprite.draw(g, npc.spriteArgs, screenX + npc.iconOffsetX + offsetX + 5, screenY + 16 - MainCanvas.fontHeight + offsetY, frame, MainCanvas.tick);
                        }
                    }
                }
            }
        }
        // Steps the running object animation once per frame; moveObject leaves animArgs set, so it
        // keeps running until replaced.
        if (animArgs != null) {
            moveObject(animArgs, false);
        }
        // tick / 3 % 2 alternates every three ticks, so the script bubble blinks.
        if (chatVisible && scriptQueue != null && MainCanvas.tick / 3 % 2 == 0) {
            g.setClip(MainCanvas.screenWidth / 2 - 20, 5, 41, 20);
            g.drawImage(chatBubble, MainCanvas.screenWidth / 2 - 20, 5, 20);
        }
        if (overlayName != null) {
            MainCanvas.instance.fillTiled(g, overlayName, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        int    textWidth;
        // Sign text is only refreshed when the player stands on a whole tile (even grid
        // coordinates), so it stays visible while walking between tiles.
        if (player != null && player.gridX % 2 == 0 && player.gridY % 2 == 0) {
            speechText = getSignText(player.gridX, player.gridY);
            if (speechText == null) {
                speechScroll = 0;
            }
        }
        if (speechText != null) {
            // Texts wider than the screen minus 30 px scroll left by one pixel per frame and wrap
            // after their own width.
            if ((textWidth = MainCanvas.font.stringWidth(speechText)) > MainCanvas.screenWidth - 30) {
                // too wide for the screen: scroll the text as a ticker
                speechScroll++;
                MainCanvas.instance.drawButton(g, 0, MainCanvas.screenHeight / 3 - MainCanvas.fontHeight - 3, MainCanvas.screenWidth, MainCanvas.fontHeight + 6);
                g.setColor(0xffffff);
                g.setClip(5, MainCanvas.screenHeight / 3 - MainCanvas.fontHeight - 3, MainCanvas.screenWidth - 10, MainCanvas.fontHeight + 6);
                g.drawString(speechText, 15 - speechScroll % textWidth, MainCanvas.screenHeight / 3, 4 | 0x20);
            } else {
                MainCanvas.instance.drawButton(g, MainCanvas.screenWidth / 2 - textWidth / 2 - 13, MainCanvas.screenHeight / 3 - MainCanvas.fontHeight - 3, textWidth + 26, MainCanvas.fontHeight + 6);
                g.setColor(0xffffff);
                g.drawString(speechText, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight / 3, 1 | 0x20);
            }
        }
        if (waitCountdown > 0) {
            StringBuffer display = new StringBuffer(waitText);
            // "*" in the wait text is replaced by the remaining seconds
            if ((textWidth = waitText.indexOf("*")) != -1) {
                display.deleteCharAt(textWidth);
                // With a countdown of 25 this inserts 25 / 10 + 1 = 3.
                display.insert(textWidth, (int)(waitCountdown / 10 + 1));
            }
            MainCanvas.instance.fillTiled(g, "tou7", 0, MainCanvas.screenHeight * 3 / 4 - 20, MainCanvas.screenWidth, 25);
            g.setColor(0);
            g.drawString(display.toString(), MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight * 3 / 4 - 2, 1 | 0x20);
            g.setColor(0xffffff);
            g.drawString(display.toString(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4 - 3, 1 | 0x20);
            g.drawImage(MainCanvas.getCachedImage("jd0"), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4, 1 | 0x20);
            // The filled part of the bar is clipped to (waitTotal - waitCountdown) * 87 /
            // waitTotal px: with 50 total and 25 left, 43 px.
            g.setClip(MainCanvas.screenWidth / 2 - 43, 0, (waitTotal - waitCountdown) * 87 / waitTotal, MainCanvas.screenHeight);
            g.drawImage(MainCanvas.getCachedImage("jd1"), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4, 1 | 0x20);
            waitCountdown--;
        } else {
            // Once the countdown reaches zero the follow-up text is sent once and input unlocked,
            // after which the fields are cleared so this runs only once.
            if (waitFollowUpText != null) {
                waitCountdown = -1;
                MainCanvas.sendMessage(waitFollowUpText);
                MainCanvas.inputLocked = false;
                waitText   = null;
                waitFollowUpText  = null;
            }
        }
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc    = (Actor2)npcs.elementAt(idx);
            int     labelY = npc.gridY * 8 - scrollY + offsetY - npc.spriteHeight;
            int     labelX = npc.gridX * 8 - scrollX + offsetX;
            if (labelX >= -npc.cullWidth && labelX <= viewWidth && labelY >= 0 && labelY <= viewHeight) {
                if (npc.bubbleTiles != null) {
                    // textWidth is reused as the bubble's left edge, centred on the actor then
                    // clamped to stay 5 px inside the left edge and 9 px inside the right.
                    textWidth  = labelX - npc.bubbleTiles[0].width / 2 + 8;
                    if (textWidth < 5) {
                        textWidth = 5;
                    }
                    if (textWidth > MainCanvas.screenWidth - npc.bubbleTiles[0].width - 9) {
                        textWidth = MainCanvas.screenWidth - npc.bubbleTiles[0].width - 9;
                    }
                    int    iconHeight = 0;
                    int    rowHeight  = 0;
                    // The bubble rises above the actor's icon when it has one.
                    if (npc.iconId != -1 && Actor2.getSprite(npc.iconId) != null) {
                        iconHeight += Actor2.getSprite(npc.iconId).height + 2;
                    }
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (npc.bubbleTiles[1] == null) {
                        rowHeight = npc.bubbleTiles[0].height;
                    } else {
                        // A second row fixes the bubble height at 40 px; a single row uses that
                        // row's own height.
                        rowHeight = 40;
                    }
                    g.setColor(0xffffff);
                    g.fillRoundRect(textWidth - 4, labelY - iconHeight - rowHeight - 4, npc.bubbleTiles[0].width + 8, rowHeight + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(textWidth - 4, labelY - iconHeight - rowHeight - 4, npc.bubbleTiles[0].width + 8, rowHeight + 4, 8, 8);
                    int rowY = 0;
                    for (int row = 0; row < 2 && npc.bubbleTiles[row] != null; row++) {
                        npc.bubbleTiles[row].draw(g, 0xffffff, textWidth, labelY - iconHeight - rowHeight + rowY, false);
                        rowY += npc.bubbleTiles[row].height;
                    }
                    g.drawImage(MainCanvas.getCachedImage("sa"), npc.gridX * 8 - scrollX + 8 + offsetX, labelY - iconHeight, 16 | 1);
                } else {
                    // Resetting bubbleTiles here only ever writes null over null, since this
                    // branch runs when it already is.
                    npc.bubbleTiles = null;
                }
            }
        }
        // Draws the key strip image in the 100 px below the 259 px map area.
        g.setClip(0, MainCanvas.screenHeight, MainCanvas.screenWidth, 100);
        g.drawImage(MainCanvas.getCachedImage("key"), 0, MainCanvas.screenHeight, 16 | 4);
        drawHud(g);
    }

    /**
     * Runs queued server lines in order. A non-zero result removes the line; a negative one stops
     * the pass and is returned; zero keeps the line for a later pass. While a map request is
     * pending it returns -1 until the requested map data arrives.
     */
    public final byte validate(Vector scriptLines) {
        if (MainCanvas.initialized) {
            if (MainCanvas.pendingName != null && MainCanvas.pendingData != null) {
                // The pending map arrived, so the scene is rebuilt from it and processing of the
                // remaining lines continues.
                enterMap(MainCanvas.pendingData);
                MainCanvas.sendMapRequest();
                MainCanvas.initialized = false;
            } else {
                return -1;
            }
        }
        int lineIdx = 0;
        String line = null;
        while (lineIdx < scriptLines.size()) {
            Object entry = scriptLines.elementAt(lineIdx);
            byte result;
            // Binary packets arrive as byte arrays in the same queue as text lines.
            if (entry.getClass().isArray()) {
                result = runBinaryCommand((byte[])entry);
            } else {
                result = runCommand((String)entry);
            }
            if (result != 0) {
                // The size check guards against a command that already shrank the queue.
                if (scriptLines.size() > lineIdx) {
                    scriptLines.removeElementAt(lineIdx);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            lineIdx++;
        }
        return 0;
    }

    /**
     * Executes one text command. Returns 1 when consumed, 0 to leave it queued, or -2 after
     * switching to the battle screen.
     */
    private byte runCommand(String line) {
        // While a wait countdown runs every command except "<r>walk" stays queued until the
        // countdown ends.
        if (waitCountdown > 0 && !line.startsWith("<r>walk")) {
            return 0;
        }
        if (line.startsWith("<a>")) {
            if (scriptQueue == null) {
                // The first "<a>" line starts a script: movement switches to the script id rules,
                // the bubble image is loaded and the hint timer is stopped.
                MainCanvas.mapsReady = true;
                scriptQueue = new Vector();
                chatBubble  = MainCanvas.loadImage("dh");
                MainCanvas.hintTimer = -1;
            }
            scriptQueue.addElement(line);
            return 1;
        }
        if (line.startsWith("<cid")) {
            MainCanvas.pendingCommand = line.substring(5);
            MainCanvas.loadCount = 0;
            // loadCount becomes the sum of the characters after the prefix, for example "ab" gives
            // 97 + 98 = 195.
            for (int idx = 0; idx < MainCanvas.pendingCommand.length(); idx++) {
                MainCanvas.loadCount += MainCanvas.pendingCommand.charAt(idx);
            }
            return 1;
        } else if (line.startsWith("<r>bird")) {
            return 1;
        } else if (line.startsWith("<r>tns")) {
            // Each comma-separated token is "id|text" and adds two entries to signTexts.
            signTexts = new Vector();
            Util.setSource(line, 7, ",");
            while (true) {
                String token;
                if ((token = Util.nextToken()) == null) break;
                int barIdx = token.indexOf("|");
                signTexts.addElement(new Integer(Integer.parseInt(token.substring(0, barIdx))));
                signTexts.addElement(token.substring(barIdx + 1));
            }
            return 1;
        } else if (line.startsWith("<r>wait")) {
            Util.setSource(line, 8, ",");
            // The given count is multiplied by 10, so "3" gives 30 paint calls of countdown; the
            // first token after it is sent when done and the second is shown with "*" replaced.
            waitCountdown   = Util.nextInt() * 10;
            waitTotal  = waitCountdown;
            waitFollowUpText  = Util.nextToken();
            waitText  = Util.nextToken();
            MainCanvas.hintTimer = -1;
            MainCanvas.inputLocked = true;
            return 1;
        } else if (line.equals("<r>stop")) {
            moveMode = -4;
            return 1;
        } else if (line.equals("<r>noenter")) {
            MainCanvas.inputLocked = false;
            MainCanvas.hintTimer = -1;
            MainCanvas.instance.overlay.startPhaseFlagged(0, false);
            return 1;
        } else if (line.equals("<r>cnt")) {
            MainCanvas.inputLocked = false;
            MainCanvas.hintTimer = -1;
            MainCanvas.instance.overlay.active        = false;
            return 1;
        } else if (line.startsWith("<r>intros")) {
            Actor2.parseIntros(line);
            return 1;
        } else if (line.startsWith("<r>npc")) {
            int    sepIdx = line.indexOf(":");
            Actor2 npc = findNpc(Integer.parseInt(line.substring(7, sepIdx)));
            if (npc != null) {
                if (sepIdx == line.length() - 1) {
                    npc.note = null;
                } else {
                    npc.note = line.substring(sepIdx + 1);
                }
            }
            return 1;
        } else if (line.startsWith("<r>auto")) {
            // Index 8 is the first character after "<r>auto" and a separator.
            if (line.charAt(8) == '1') {
                MainCanvas.ready = true;
            } else {
                MainCanvas.ready = false;
            }
            return 1;
        } else if (line.startsWith("<r>turn")) {
            Util.setSource(line, 8, ",");
            while (true) {
                String token;
                if ((token = Util.nextToken()) == null) break;
                Actor2 npc2 = findNpc(Integer.parseInt(token));
                if (npc2 != null) {
                    npc2.turnPending = true;
                }
            }
            return 1;
        } else if (line.startsWith("<r>walk")) {
            // Both walk and follow select the followed actor and centre the camera on it, which
            // also rebuilds the map buffer; they differ only in moveMode.
            followNpcId = (short)Integer.parseInt(line.substring(8));
            player       = findNpc(followNpcId);
            if (player != null) {
                centerOn(player);
            }
            moveMode = 0;
            return 1;
        } else if (line.startsWith("<r>follow")) {
            followNpcId = (short)Integer.parseInt(line.substring(10));
            player       = findNpc(followNpcId);
            if (player != null) {
                centerOn(player);
            }
            moveMode = -3;
            return 1;
        } else if (line.startsWith("<r>monster")) {
            encounterId = Integer.parseInt(line.substring(11));
            return 1;
        } else if (line.startsWith("<r>killcycle ")) {
            // Integer arithmetic: "3" gives 3 * 1000 / 150 = 20.
            viewMaxOffset = Integer.parseInt(line.substring(13)) * 1000 / 150;
            return 1;
        } else if (line.startsWith("<r>combat")) {
            // Starts a random overlay phase 2-4 when none is active, otherwise slides the active
            // one.
            if (!MainCanvas.instance.overlay.active) {
                MainCanvas.instance.overlay.startPhaseFlagged(Math.abs(MainCanvas.random.nextInt() % 3) + 2, false);
            } else {
                MainCanvas.hintTimer = -1;
                MainCanvas.instance.overlay.startSlide(MainCanvas.instance.overlay.mode, 6);
            }
            BattleScreen battleScreen = new BattleScreen();
            MainCanvas.inputScreen.title = null;
            battleScreen.playerId      = (short)Integer.parseInt(line.substring(10));
            Graphics graphics;
            // When a map is loaded, the battle background is the map buffer itself rendered
            // centred on the map, with raised tiles drawn on top; without one a blank screen-sized
            // image is used.
            if (viewWidth > 0 && viewHeight > 0) {
                int mapCenterX  = tileCols / 2 * 16;
                int mapCenterY  = tileRows / 2 * 16;
                clampScroll(mapCenterX - viewWidth / 2, mapCenterY - viewHeight / 2);
                renderBuffer(scrollX, scrollY);
                battleScreen.background = mapImage;
                graphics         = battleScreen.background.getGraphics();
                drawUpperCells(graphics, scrollX / 16 - 1, (scrollX + viewWidth) / 16 + 1, scrollY / 16 - 1, (scrollY + viewHeight) / 16 + 1);
            } else {
                viewWidth  = MainCanvas.screenWidth;
                viewHeight = MainCanvas.screenHeight;
                battleScreen.background = Image.createImage(viewWidth, viewHeight);
                graphics         = battleScreen.background.getGraphics();
            }
            // Tiles the "tou5" image over the background, within the map area.
            MainCanvas.instance.fillTiled(graphics, "tou5", offsetX, offsetY, viewWidth, viewHeight);
            MainCanvas.currentScreen = battleScreen;
            for (int idx = 0; idx < MainCanvas.inputScreen.entries.size(); idx++) {
                if (!MainCanvas.inputScreen.entries.elementAt(idx).equals(MainCanvas.inputScreen.primary)) {
                    // idx-- keeps the index on the element that moved into the removed slot, so
                    // every non-primary entry is removed.
                    MainCanvas.inputScreen.entries.removeElementAt(idx--);
                }
            }
            // -2 stops validate, leaving the remaining lines for after the battle.
            return -2;
        } else if (line.startsWith("<r>hide")) {
            setObjectsVisible(line, (byte)0);
            return 1;
        } else if (line.startsWith("<r>show")) {
            setObjectsVisible(line, (byte)1);
            return 1;
        } else if (line.startsWith("<r>anim")) {
            startAnimation(line);
            return 1;
        } else if (line.startsWith("<r>exp")) {
            Util.setSource(line, 7, ",");
            try {
                // The two values are parsed and discarded; a bad number only prints its trace and
                // the line is still consumed.
                Integer.parseInt(Util.nextToken());
                Integer.parseInt(Util.nextToken());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 1;
        } else {
            // Unknown "<r>" commands are consumed; other lines stay queued.
            return (byte)(line.startsWith("<r>") ? 1 : 0);
        }
    }

    /**
     * Executes one binary packet: bytes 0-1 give the payload length, byte 2 the command, and
     * values start at byte 3 as variable-length integers. It returns 1 even for short or unknown
     * packets, so they are always removed, except -1 for a map switch that has to wait for data.
     */
    private byte runBinaryCommand(byte[] data) {
        byte result = 1;
        if (data.length < 3) {
            return result;
        }
        // the first two bytes give the payload length
        if (data.length < data[0] * 256 + (data[1] & 0xFF) + 2) {
            return result;
        }
        parsePos = 3;
        if (data[2] == 1) {
            if (data[parsePos] == 0 || data.length < 7) {
                return result;
            }
            // The map name's length byte is offset by 128: 0x88 gives 8 bytes read from position
            // 4.
            String line = new String(data, 4, (data[3] & 0xFF) - 128).trim();
            if ("".equals(line)) {
                return result;
            }
            signTexts = new Vector();
            // The last two characters of the name are replaced by "sj" to form the resource key
            // for the map data.
            String   mapName  = line.substring(0, line.length() - 2) + "sj";
            byte[] mapData = null;
            // While a requested map is pending, only that exact name is accepted; any other name
            // leaves mapData null and triggers a new request.
            if (MainCanvas.pendingName != null && MainCanvas.pendingData != null) {
                if (mapName.equals(MainCanvas.pendingName)) {
                    mapData = MainCanvas.pendingData;
                    MainCanvas.sendMapRequest();
                }
            } else {
                mapData = (byte[])MainCanvas.cache.get(mapName, MainCanvas.tick);
            }
            if (mapData == null) {
                // Requests the map, marks validate to wait for it and returns -1, keeping this
                // packet so it is retried.
                MainCanvas.sendMessage("#map 60 " + mapName);
                MainCanvas.initialized = true;
                MainCanvas.hintTimer   = 60;
                return -1;
            }
            enterMap(mapData);
        } else if (data[2] == 4) {
            // Each record is name, sprite id, facing, id and tile x and y; the loop stops six
            // bytes before the end.
            while (parsePos < data.length - 6) {
                int[] animIds = null;
                String name = readUtf8String(data, parsePos);
                int spriteId = readVarInt(data, parsePos);
                // values above 65500 announce a list of that many sprite arguments
                if (spriteId > 65500) {
                    // Example: 65503 announces 3 arguments, and the first of them becomes the
                    // sprite id.
                    animIds = new int[spriteId - 65500];
                    for (int k = 0; k < animIds.length; k++) {
                        animIds[k] = (short)readVarInt(data, parsePos);
                    }
                    spriteId = animIds[0];
                }
                byte animId = mapFacing(readVarInt(data, parsePos));
                // A facing that maps to 0 is replaced by 1.
                if (animId == 0) {
                    animId = 1;
                }
                short value = (short)readVarInt(data, parsePos);
                int tileX = readVarInt(data, parsePos);
                int tileY = readVarInt(data, parsePos);
                if (animIds != null) {
                    spawnNpc(name, spriteId, animId, value, tileX, tileY, animIds);
                } else {
                    spawnNpc(name, spriteId, animId, value, tileX, tileY, null);
                }
            }
        } else if (data[2] == 5) {
            // The first value is skipped; then pairs of actor id and step are appended to the
            // actor's message as digits.
            readVarInt(data, parsePos);
            while (parsePos < data.length) {
                short targetId = (short)readVarInt(data, parsePos);
                byte animId = (byte)readVarInt(data, parsePos);
                Actor2 npc  = findNpc(targetId);
                if (npc != null) {
                    if (npc.message == null) {
                        npc.message = "";
                    }
                    npc.message = npc.message + animId;
                }
            }
        } else if (data[2] == 6) {
            while (parsePos < data.length) {
                int npcId = readVarInt(data, parsePos);
                removeNpc(npcId);
            }
        } else if (data[2] == 7) {
            int    npcId = readVarInt(data, parsePos);
            // A position of (-1, -1) keeps the actor where it is and only changes its facing; two
            // values in between are skipped.
            byte x = (byte)readVarInt(data, parsePos);
            byte y = (byte)readVarInt(data, parsePos);
            readVarInt(data, parsePos);
            readVarInt(data, parsePos);
            byte animSpeed = (byte)readVarInt(data, parsePos);
            byte facing  = mapFacing(animSpeed);
            Actor2 npc = findNpc(npcId);
            if (npc != null) {
                if (x != -1 || y != -1) {
                    placeNpc(npc, x, y);
                }
                npc.pose = facing;
                // When the followed actor moves, the camera is recentred and the buffer rebuilt.
                if (npc == player) {
                    centerOn(player);
                }
            }
        } else if (data[2] == 13) {
            int npcId = readVarInt(data, parsePos);
            Actor2 npc = findNpc(npcId);
            if (npc != null) {
                npc.setText(readUtf8String(data, parsePos), (int)npc.id);
            }
        } else if (data[2] == 15) {
            int npcId1 = readVarInt(data, parsePos);
            int npcId2 = readVarInt(data, parsePos);
            readVarInt(data, parsePos);
            readVarInt(data, parsePos);
            byte animSpeed = (byte)readVarInt(data, parsePos);
            Actor2 npc1 = findNpc(npcId1);
            Actor2 npc2 = findNpc(npcId2);
            if (npc1 != null && npc2 != null) {
                // Places the first actor on the second one's tile and sets its pose from the last
                // value, with no facing mapping.
                placeNpc(npc1, npc2.tileX, npc2.tileY);
                npc1.pose = animSpeed;
            }
        } else if (data[2] == 19) {
            Actor2 npc = findNpc(readVarInt(data, parsePos));
            int value = readVarInt(data, parsePos);
            // Only a count above 65500 replaces arguments; the new sprite id is always taken from
            // argument 0 afterwards.
            if (npc != null && value > 65500) {
                int[] newArgs = new int[value - 65500];
                for (int k = 0; k < newArgs.length; k++) {
                    newArgs[k] = readVarInt(data, parsePos);
                }
                if (npc.spriteArgs != null) {
                    // 0xffff entries keep the current argument
                    for (int k = 0; k < npc.spriteArgs.length && k < newArgs.length; k++) {
                        if ((newArgs[k] & 0xffff) != 65535) {
                            npc.spriteArgs[k] = newArgs[k];
                        }
                    }
                } else {
                    npc.spriteArgs = newArgs;
                }
                npc.spriteId = (short)npc.spriteArgs[0];
            }
        } else if (data[2] == 23) {
            // Each record sets the kind byte and the lower tile of one cell; records 25 and 27
            // patch the upper tile and flags the same way.
            while (parsePos < data.length) {
                byte x = (byte)readVarInt(data, parsePos);
                byte y = (byte)readVarInt(data, parsePos);
                byte up = (byte)readVarInt(data, parsePos);
                byte ext = (byte)readVarInt(data, parsePos);
                // Coordinates are not range-checked, so the packet must only name cells inside
                // tileCols by tileRows.
                tileGrid[(y * tileCols + x) * 4] = up;
                tileGrid[(y * tileCols + x) * 4 + 1] = ext;
            }
        } else if (data[2] == 25) {
            while (parsePos < data.length) {
                byte x = (byte)readVarInt(data, parsePos);
                byte y = (byte)readVarInt(data, parsePos);
                byte down = (byte)readVarInt(data, parsePos);
                byte ext = (byte)readVarInt(data, parsePos);
                tileGrid[(y * tileCols + x) * 4 + 2] = down;
                tileGrid[(y * tileCols + x) * 4 + 3] = ext;
            }
        } else if (data[2] == 27) {
            while (parsePos < data.length) {
                byte x = (byte)readVarInt(data, parsePos);
                byte y = (byte)readVarInt(data, parsePos);
                byte flag = (byte)readVarInt(data, parsePos);
                tileGrid[(y * tileCols + x) * 4 + 3] = flag;
            }
        } else if (data[2] == 29) {
            while (parsePos < data.length) {
                byte x = (byte)readVarInt(data, parsePos);
                byte y = (byte)readVarInt(data, parsePos);
                short zoneVal = (short)readVarInt(data, parsePos);
                boolean found = false;
                // Updates the value of an existing zone at (x, y), or appends a new four-byte
                // record by copying into a larger array.
                for (int idx = 0; idx < zoneRecords.length / 4; idx++) {
                    if (zoneRecords[idx * 4] == x && zoneRecords[idx * 4 + 1] == y) {
                        zoneRecords[idx * 4 + 2] = (byte)(zoneVal & 0xff);
                        zoneRecords[idx * 4 + 3] = (byte)(zoneVal >> 8 & 0xff);
                        found   = true;
                        break;
                    }
                }
                if (!found) {
                    byte[] expanded = new byte[zoneRecords.length + 4];
                    System.arraycopy(zoneRecords, 0, expanded, 0, zoneRecords.length);
                    expanded[zoneRecords.length] = x;
                    expanded[zoneRecords.length + 1] = y;
                    expanded[zoneRecords.length + 2] = (byte)(zoneVal & 0xff);
                    expanded[zoneRecords.length + 3] = (byte)(zoneVal >> 8 & 0xff);
                    zoneRecords = expanded;
                }
            }
        } else if (data[2] == 31) {
            int    npcId = readVarInt(data, parsePos);
            Actor2 npc = findNpc(npcId);
            if (npc != null) {
                // A packet that ends right after the id clears the icon; otherwise id, frame and x
                // offset are read.
                if (parsePos < data.length) {
                    npc.iconId = (short)readVarInt(data, parsePos);
                    npc.iconFrame = (byte)readVarInt(data, parsePos);
                    npc.iconOffsetX   = (byte)readVarInt(data, parsePos);
                } else {
                    npc.iconId = -1;
                }
            }
        }
        return 1;
    }

    /**
     * Advances the running script by one frame. Returns 0 while a step is active or a new one was
     * started, and -1 after the last step when the script ends.
     */
    private byte advanceScriptAction() {
        if (actionState != null) {
            if (actionState[0] == 1) {
                // screen shake
                actionState[1]--;
                MainCanvas.backGraphics.translate(-shakeX, -shakeY);
                // nextInt() % 4 ranges from -3 to 3, so the screen jitters by up to 3 px on each
                // axis; the previous offset is undone first so offsets never accumulate.
                shakeX  = MainCanvas.random.nextInt() % 4;
                shakeY  = MainCanvas.random.nextInt() % 4;
                if (actionState[1] != 0) {
                    MainCanvas.backGraphics.translate(shakeX, shakeY);
                } else {
                    actionState = null;
                    shakeY = 0;
                    shakeX  = 0;
                }
            } else if (actionState[0] == 2) {
                // scroll towards the target over the remaining steps
                if (actionState[1] <= 0) {
                    clampScroll(actionState[2], actionState[3]);
                    actionState = null;
                } else {
                    // Moves by the remaining distance divided by the remaining steps: from 0 to 64
                    // in 4 steps gives 16 each time.
                    clampScroll(scrollX + (actionState[2] - scrollX) / actionState[1], scrollY + (actionState[3] - scrollY) / actionState[1]);
                    actionState[1]--;
                }
            } else if (actionState[0] == 3) {
                // A message step ends when its time runs out, removing non-primary entries, or
                // earlier as soon as the input screen has no entries left.
                actionState[1]--;
                if (actionState[1] <= 0) {
                    for (int idx = 0; idx < MainCanvas.inputScreen.entries.size(); idx++) {
                        if (!MainCanvas.inputScreen.entries.elementAt(idx).equals(MainCanvas.inputScreen.primary)) {
                            MainCanvas.inputScreen.entries.removeElementAt(idx--);
                        }
                    }
                    actionState = null;
                    MainCanvas.inputScreen.active = false;
                }
                if (MainCanvas.inputScreen.entries.size() == 0) {
                    actionState = null;
                }
            } else if (actionState[0] == 4) {
                actionState[1]--;
                if (actionState[1] <= 0) {
                    actionState = null;
                }
            }
        }
        // Kind 5 has no branch above, so it stays until renderBuffer clears actionState, for
        // example when a map is entered or centred.
        if (actionState != null) {
            return 0;
        } else {
            if (scriptQueue.size() <= 0) {
                chatVisible = true;
                if (endMarker == null) {
                    // The end is reported to the server, with the marker from an 'n' line if one
                    // was given, then movement returns to normal id rules and the camera goes back
                    // to the player.
                    MainCanvas.sendMessage("storyend");
                } else {
                    MainCanvas.sendMessage("storyend " + endMarker);
                    endMarker = null;
                }
                MainCanvas.mapsReady = false;
                clampScroll(player.gridX * 8 - viewWidth / 2, player.gridY * 8 - viewHeight / 2);
                return -1;
            } else {
                // Lines that set no step leave actionState null, so several of them run in one
                // frame until one starts a timed step or the queue is empty.
                while (true) {
                    String line = (String)scriptQueue.firstElement();
                    actionState = parseScriptLine(line);
                    scriptQueue.removeElement(line);
                    if (actionState != null) {
                        break;
                    }
                    if (scriptQueue.size() <= 0) {
                        break;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Parses one "<a>" line whose command letter is at index 3 and whose arguments start at index
     * 5. It may set actionState for a timed step and returns it; other commands act immediately
     * and leave it as it was.
     */
    private int[] parseScriptLine(String line) {
        char cmd = 0;
        String arg     = null;
        int sepIdx = 0;
        if ((cmd = line.charAt(3)) == 's') {
            sepIdx = line.indexOf(" ", 5);
            int duration = Integer.parseInt(line.substring(5, sepIdx));
            actionState = new int[2];
            actionState[0] = 3;
            // A duration of 0 or less becomes -1, which ends the message on the next frame unless
            // the entries close first.
            actionState[1] = duration > 0 ? duration : -1;
            arg = line.substring(sepIdx + 1);
            if (arg.startsWith("<pmg")) {
                MainCanvas.inputScreen.showMessage(arg);
            } else {
                MainCanvas.inputScreen.addText(arg);
            }
            MainCanvas.inputLocked = false;
        } else if (cmd == 'k') {
            actionState   = new int[4];
            actionState[0] = 1;
            actionState[1] = Integer.parseInt(line.substring(5));
            // A missing or zero shake length defaults to 4 frames.
            if (actionState[1] < 1) {
                actionState[1] = 4;
            }
            shakeY = 0;
            shakeX  = 0;
            actionState[2] = shakeX;
            MainCanvas.inputLocked = true;
        } else if (cmd == 'f' || cmd == 'z') {
            sepIdx    = line.indexOf(" ", 5);
            actionState   = new int[4];
            actionState[0] = 2;
            actionState[1] = Integer.parseInt(line.substring(5, sepIdx));
            if (actionState[1] < 1) {
                actionState[1] = 4;
            }
            int prevSepIdx = sepIdx;
            sepIdx    = line.indexOf(" ", prevSepIdx + 1);
            actionState[2] = Integer.parseInt(line.substring(prevSepIdx + 1, sepIdx));
            actionState[3] = Integer.parseInt(line.substring(sepIdx + 1));
            // 'z' moves relative to the current scroll, 'f' centres on a tile
            if (cmd == 'z') {
                // 'z' targets are tile counts added to the current scroll; 'f' targets are tile
                // coordinates to centre on: tile 10 with viewWidth 240 gives 160 - 120 = 40.
                actionState[2] = actionState[2] * 16 + scrollX;
                actionState[3] = actionState[3] * 16 + scrollY;
            } else {
                actionState[2] = actionState[2] * 16 - viewWidth / 2;
                actionState[3] = actionState[3] * 16 - viewHeight / 2;
            }
            // When the x target differs from the current scroll the y target is replaced by the
            // current scrollY, so such a step scrolls only horizontally.
            if (actionState[2] != scrollX) {
                actionState[3] = scrollY;
            }
            MainCanvas.inputLocked = true;
        } else if (cmd == 'c') {
            sepIdx    = line.indexOf(" ", 5);
            String npcName = line.substring(5, sepIdx);
            int prevSepIdx = sepIdx;
            sepIdx    = line.indexOf(" ", prevSepIdx + 1);
            int spriteId = Integer.parseInt(line.substring(prevSepIdx + 1, sepIdx));
            // Sprite 0 copies the followed actor's sprite.
            if (spriteId == 0) {
                spriteId = player.spriteId;
            }
            prevSepIdx = sepIdx;
            sepIdx    = line.indexOf(" ", prevSepIdx + 1);
            int animId = Integer.parseInt(line.substring(prevSepIdx + 1, sepIdx));
            prevSepIdx = sepIdx;
            sepIdx    = line.indexOf(" ", prevSepIdx + 1);
            int value = Integer.parseInt(line.substring(prevSepIdx + 1, sepIdx));
            prevSepIdx = sepIdx;
            sepIdx    = line.indexOf(" ", prevSepIdx + 1);
            spawnNpc(npcName, spriteId, animId, value, Integer.parseInt(line.substring(prevSepIdx + 1, sepIdx)), Integer.parseInt(line.substring(sepIdx + 1)), null);
        } else if (cmd == 'n') {
            endMarker = line.substring(5);
        } else if (cmd == 'd') {
            removeNpc(Integer.parseInt(line.substring(5)));
        } else if (cmd == 'm') {
            // The last space separates the actor id from the steps appended to its message.
            sepIdx = line.lastIndexOf(32);
            int     npcId = Integer.parseInt(line.substring(5, sepIdx));
            Actor2 npc = findNpc(npcId);
            if (npc != null) {
                if (npc.message == null) {
                    npc.message = "";
                }
                npc.message += line.substring(sepIdx + 1);
            }
            MainCanvas.inputLocked = true;
        } else if (cmd == 'a') {
            // Sends the rest of the line prefixed with "~t l " and starts kind 5, which waits
            // until renderBuffer clears it.
            MainCanvas.sendMessage("~t l " + line.substring(5));
            MainCanvas.inputLocked = true;
            actionState   = new int[2];
            actionState[0] = 5;
            MainCanvas.hintTimer = 60;
            MainCanvas.instance.overlay.startPhaseFlagged(1, false);
        } else if (cmd == 'w') {
            actionState   = new int[2];
            actionState[0] = 4;
            actionState[1] = Integer.parseInt(line.substring(5));
            MainCanvas.inputLocked = true;
        } else if (cmd == 'p') {
            if (player == null) {
                player = findNpc(followNpcId);
            }
            if (player != null) {
                if (player.message == null) {
                    player.message = "";
                }
                player.message += line.substring(5);
            }
            MainCanvas.inputLocked = true;
        } else if (cmd == 'l') {
            MainCanvas.inputLocked = false;
        } else if (cmd == 't') {
            // "t0" removes the overlay and evicts its three cached images; any other character
            // selects the image named "tou" plus that character.
            if ((cmd = line.charAt(5)) == '0') {
                overlayName = null;
                MainCanvas.imageCache.remove("tou3");
                MainCanvas.imageCache.remove("tou7");
                MainCanvas.imageCache.remove("toua");
            } else {
                overlayName = "tou" + cmd;
            }
        } else if (cmd == 'r') {
            MainCanvas.sendMessage(line.substring(5));
        } else if (cmd == 'h') {
            chatVisible = false;
        }
        return actionState;
    }

    /**
     * Creates an active actor at a tile and appends it to npcs. Its half-tile grid position and
     * move target start at tile * 2, so it begins standing still.
     */
    private void spawnNpc(String name, int spriteId, int animId, int value, int x, int y, int[] spriteArgs) {
        Actor2 baseNpc = new Actor2();
        baseNpc.active     = true;
        baseNpc.setText(name, value);
        baseNpc.spriteId     = (short)spriteId;
        if (Actor2.getSprite(baseNpc.spriteId) != null) {
            baseNpc.spriteHeight   = Actor2.getSprite(baseNpc.spriteId).height;
        } else {
            baseNpc.spriteHeight   = 32;
        }
        baseNpc.cullWidth   = 32;
        if (spriteArgs != null) {
            baseNpc.spriteArgs = spriteArgs;
        }
        baseNpc.pose      = (byte)animId;
        baseNpc.id             = (short)value;
        baseNpc.tileX           = x;
        baseNpc.tileY           = y;
        baseNpc.gridX         = baseNpc.tileX * 2;
        baseNpc.gridY         = baseNpc.tileY * 2;
        baseNpc.targetGridX  = baseNpc.gridX;
        baseNpc.targetGridY  = baseNpc.gridY;
        // the top four bits of the id select the name colour
        if (baseNpc.id < 0 || baseNpc.id > 4096) {
            baseNpc.labelColors[0] = paletteColor(baseNpc.id >> 12 & 0xf);
            baseNpc.id &= 0xfff;
        }
        npcs.addElement(baseNpc);
    }

    /**
     * For each comma-separated id from index 8, sets the visibility byte of the first object with
     * that id.
     */
    private void setObjectsVisible(String line, byte visible) {
        Util.setSource(line, 8, ",");
        while (true) {
            String token;
            if ((token = Util.nextToken()) == null) break;
            int id = Integer.parseInt(token);
            for (int idx = 0; idx < objectRecords.length / 12; idx++) {
                if ((objectRecords[12 * idx + 11] & 0xff) != id) {
                    continue;
                }
                objectRecords[12 * idx + 10] = (byte)visible;
                break;
            }
        }
    }

    /**
     * Reads exactly four comma-separated integers from index 8 into animArgs.
     */
    private void startAnimation(String sourceLine) {
        animArgs = new int[4];
        Util.setSource(sourceLine, 8, ",");
        for (int idx = 0; idx < animArgs.length; idx++) {
            animArgs[idx] = Integer.parseInt(Util.nextToken());
        }
    }

    /**
     * Moves the object whose id is args[0] towards (args[2], args[3]) and writes the position back
     * into its record; missing objects are ignored.
     */
    private void moveObject(int[] args, boolean snap) {
        int     idx = -1;
        for (int k = 0; k < objectRecords.length / 12; k++) {
            if ((objectRecords[k * 12 + 11] & 0xff) != args[0]) {
                continue;
            }
            idx = k;
            break;
        }
        if (idx == -1) {
            return;
        }
        int x  = (objectRecords[idx * 12 + 4] & 0xff) + ((objectRecords[idx * 12 + 5] & 0xff) << 8);
        int y  = (objectRecords[idx * 12 + 6] & 0xff) + ((objectRecords[idx * 12 + 7] & 0xff) << 8);
        // step 8 pixels towards the target unless the object jumps there directly
        if (args[1] == 0 && !snap) {
            // Each axis moves 8 px per call while at least 8 px remain, so from 100 towards 130 it
            // goes 108, 116, 124 and then stays at 124.
            if (Math.abs(x - args[2]) >= 8) {
                x += x > args[2] ? -8 : 8;
            }
            if (Math.abs(y - args[3]) >= 8) {
                y  += y > args[3] ? -8 : 8;
            }
        } else {
            x = args[2];
            y = args[3];
        }
        objectRecords[idx * 12 + 4] = (byte)(x & 0xff);
        objectRecords[idx * 12 + 5] = (byte)(x >> 8 & 0xff);
        objectRecords[idx * 12 + 6] = (byte)(y & 0xff);
        objectRecords[idx * 12 + 7] = (byte)(y >> 8 & 0xff);
    }

    /**
     * Redraws the whole map buffer for the given scroll into mapImage and marks it valid, so
     * drawMapBuffer starts drawing it. It also stops a running hint timer and ends any running
     * script step.
     */
    private void renderBuffer(int bufX, int bufY) {
        bufferReady = false;
        mapGraphics = mapImage.getGraphics();
        mapGraphics.setFont(MainCanvas.font);
        mapGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int startX  = 0;
        int startY  = 0;
        int tileStartX = bufX / 16 - 1;
        int tileEndX = (bufX + viewWidth) / 16 + 1;
        int tileStartY = bufY / 16 - 1;
        int tileEndY = (bufY + viewHeight) / 16 + 1;
        // Rows and columns outside the map are skipped, so the padded range never reads past
        // tileGrid.
        for (int row = tileStartY; row < tileEndY; row++) {
            if (row < 0 || row >= tileRows) {
                continue;
            }
            startY   = row * 16 - bufY;
            for (int col = tileStartX; col < tileEndX; col++) {
                if (col < 0 || col >= tileCols) {
                    continue;
                }
                int screenX = col * 16 - bufX;
                if (screenX < -16 || screenX > viewWidth || startY < -16 || startY > viewHeight) {
                    continue;
                }
                drawCell(mapGraphics, col, row, screenX + offsetX, startY + offsetY);
            }
        }
        if (MainCanvas.hintTimer > 0) {
            MainCanvas.hintTimer = -1;
        }
        actionState = null;
    }

    /**
     * Puts the map buffer on screen. If the scroll changed since the last frame, the old buffer is
     * copied shifted by the delta into scratchImage, only the newly exposed tile band is drawn,
     * and the two buffers are swapped so mapImage holds the result.
     */
    private void drawMapBuffer(Graphics g, int tx1, int tx2, int ty1, int ty2) {
        if (bufferReady) {
            return;
        }
        if (scrollX != lastScrollX || scrollY != lastScrollY) {
            // shift the old buffer by the scroll delta and redraw only the newly exposed tiles
            scratchGraphics = scratchImage.getGraphics();
            scratchGraphics.setFont(MainCanvas.font);
            scratchGraphics = scratchImage.getGraphics();
            // The unshifted copy fills the area outside the view first, then the clipped shifted
            // copy covers the view.
            scratchGraphics.drawImage(mapImage, 0, 0, 16 | 4);
            scratchGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
            scratchGraphics.drawImage(mapImage, lastScrollX - scrollX, lastScrollY - scrollY, 16 | 4);
            if (scrollX != lastScrollX) {
                // The band to redraw is narrowed to the exposed side: scrolling from 32 to 48 with
                // viewWidth 240 sets tx1 to (32 + 240) / 16 = 17, so only columns 17 to 19 are
                // drawn.
                if (lastScrollX - scrollX > 0) {
                    tx2 = lastScrollX / 16;
                } else {
                    tx1 = (lastScrollX + viewWidth) / 16;
                }
                lastScrollX = scrollX;
            }
            if (scrollY != lastScrollY) {
                if (lastScrollY - scrollY > 0) {
                    ty2 = lastScrollY / 16;
                } else {
                    ty1   = (lastScrollY + viewHeight) / 16;
                }
                lastScrollY = scrollY;
            }
            int    startX  = 0;
            int    startY   = 0;
            for (int row = ty1; row <= ty2; row++) {
                if (row < 0 || row >= tileRows) {
                    continue;
                }
                startY   = row * 16 - scrollY;
                for (int col = tx1; col <= tx2; col++) {
                    if (col < 0 || col >= tileCols) {
                        continue;
                    }
                    int screenX = col * 16 - scrollX;
                    if (screenX <= -16 || screenX >= viewWidth || startY <= -16 || startY >= viewHeight) {
                        continue;
                    }
                    drawCell(scratchGraphics, col, row, screenX + offsetX, startY + offsetY);
                }
            }
            // Swapping keeps both images allocated; the older buffer becomes the scratch for the
            // next shift.
            Image temp = mapImage;
            mapImage = scratchImage;
            scratchImage = temp;
            Graphics tempG = mapGraphics;
            mapGraphics   = scratchGraphics;
            scratchGraphics = tempG;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(mapImage, 0, 0, 16 | 4);
    }

    /**
     * Draws a cell's lower layer and, unless the cell is flagged as raised, its upper tile; raised
     * ones are left to drawUpperCells after actors.
     */
    private void drawCell(Graphics g, int tileCol, int tileRow, int screenX, int screenY) {
        int     gridIdx = (tileRow * tileCols + tileCol) * 4;
        int     tileKind;
        if ((tileKind = tileGrid[gridIdx] & 0xf) < 15) {
            tileSprites[tileKind].draw(g, screenX, screenY, tileGrid[gridIdx + 1], MainCanvas.tick);
        } else {
            g.setClip(screenX, screenY, 16, 16);
            if ((tileKind = tileGrid[gridIdx + 1] & 0xff) < 255) {
                // Indices from 512 use the embedded sheets of 16 tiles in one row: 530 gives local
                // 18, sheet 1, column 2.
                if ((tileKind = tileFrameIndex[tileKind]) >= 512) {
                    tileKind  -= 512;
                    g.drawImage(tileSheetsLarge[tileKind / 16], screenX - 16 * (tileKind % 16), screenY, 16 | 4);
                } else {
                    // Shared sheets hold 64 tiles in an 8 by 8 layout: index 75 is sheet 1, local
                    // 11, column 3, row 1, so the sheet is drawn 48 px left and 16 px up inside
                    // the 16 px clip.
                    g.drawImage(tileSheets[tileKind >> 6], screenX - 16 * ((tileKind & 0x3f) % 8), screenY - 16 * ((tileKind & 0x3f) / 8), 16 | 4);
                }
            }
        }
        // the high bit of the flag byte puts the upper layer above the actors
        if ((tileGrid[gridIdx + 3] & (byte)128) == 0) {
            drawTile(g, tileCol, tileRow, screenX, screenY, MainCanvas.tick);
        }
    }

    /**
     * Draws a cell's upper tile, if any, clipped to its 16 px square. Animated tiles advance one
     * frame every two ticks.
     */
    private void drawTile(Graphics g, int tileCol, int tileRow, int screenX, int screenY, int frame) {
        int     gridIdx = (tileRow * tileCols + tileCol) * 4;
        int     tileKind;
        if ((tileKind = tileGrid[gridIdx + 2] & 0xff) == 255) {
            return;
        }
        g.setClip(screenX, screenY, 16, 16);
        if (tileFrameIndex[tileKind] >= 512) {
            if (tileAnimFrames[tileKind] > 0) {
                // frame / 2 % (frames + 1) picks the frame: with 3 extra frames and tick 10, 5 % 4
                // = 1, so the second frame.
                tileKind = tileFrameIndex[tileKind] - 512 + frame / 2 % (tileAnimFrames[tileKind] + 1);
                g.drawImage(tileSheetsLarge[tileKind / 16], screenX - 16 * (tileKind % 16), screenY, 16 | 4);
            } else {
                tileKind = tileFrameIndex[tileKind] - 512;
                g.drawImage(tileSheetsLarge[tileKind / 16], screenX - 16 * (tileKind % 16), screenY, 16 | 4);
            }
            return;
        } else if (tileAnimFrames[tileKind] > 0) {
            tileKind = tileFrameIndex[tileKind] + frame / 2 % (tileAnimFrames[tileKind] + 1);
            g.drawImage(tileSheets[tileKind >> 6], screenX - 16 * ((tileKind & 0x3f) % 8), screenY - 16 * ((tileKind & 0x3f) / 8), 16 | 4);
        } else {
            short   frameIdx = tileFrameIndex[tileKind];
            g.drawImage(tileSheets[frameIdx >> 6], screenX - 16 * ((frameIdx & 0x3f) % 8), screenY - 16 * ((frameIdx & 0x3f) / 8), 16 | 4);
        }
    }

    private void drawNpcSprite(Graphics g, Actor2 npc, int screenX, int screenY) {
        if (npc.active && npc.spriteId != -1) {
            Sprite2 sprite  = null;
            int     heightOffset = 0;
            // the upper nibble of the tile byte holds the ground height
            if ((heightOffset = tileGrid[(npc.tileX + npc.tileY * tileCols) * 4] >> 4 & 0xf) > 11) {
                // Nibbles 12 to 15 become -3 to 0, so the actor is drawn up to 3 px lower; 0 to 11
                // raise it.
                heightOffset -= 15;
            }
            screenY += 16 - heightOffset;
            if ((sprite = Actor2.getSprite(npc.spriteId)) != null) {
                sprite.draw(g, npc.spriteArgs, screenX, screenY, npc.pose, MainCanvas.tick);
                npc.spriteHeight = sprite.height;
            } else if (MainCanvas.tick > loadTick + 50) {
                sprite = Actor2.getSprite(20);
                sprite.draw(g, new int[]{11, 201, 301, 0, 0, 0, 101}, screenX, screenY, 0, MainCanvas.tick);
                npc.spriteHeight = sprite.height;
            }
        }
    }

    /**
     * Draws name lines above an actor with a 1 px black shadow. In mode 0 the followed actor shows
     * both lines and ids from 1000 one line; in mode 1 ids below 1000 show both lines and others
     * one; other modes draw nothing.
     */
    private void drawNpcLabel(Graphics g, Actor2 npc, int screenX, int screenY) {
        if (tileGrid == null) {
            return;
        }
        int     heightOffset = 0;
        if ((heightOffset = tileGrid[(npc.tileX + npc.tileY * tileCols) * 4] >> 4 & 0xf) > 11) {
            heightOffset -= 15;
        }
        int     anchorY      = screenY + (12 - heightOffset);
        int     nameY        = anchorY - npc.spriteHeight - MainCanvas.fontHeight + 5;
        if (MainCanvas.flagByte == 0) {
            if (npc == player) {
                if (npc.labelImages[0] != null) {
                    MainCanvas.drawTextLine(g, screenX + 9, nameY + 1, npc.labelImages[0], 0, 16 | 1);
                    MainCanvas.drawTextLine(g, screenX + 8, nameY + 0, npc.labelImages[0], npc.labelColors[0], 16 | 1);
                }
                if (npc.labelImages[1] != null) {
                    MainCanvas.drawTextLine(g, screenX + 9, nameY + 1 - MainCanvas.fontHeight, npc.labelImages[1], 0, 16 | 1);
                    MainCanvas.drawTextLine(g, screenX + 8, nameY - MainCanvas.fontHeight, npc.labelImages[1], npc.labelColors[1], 16 | 1);
                }
            } else if (npc.id >= 1000 && npc.labelImages[0] != null) {
                MainCanvas.drawTextLine(g, screenX + 9, nameY + 1, npc.labelImages[0], 0, 16 | 1);
                MainCanvas.drawTextLine(g, screenX + 8, nameY + 0, npc.labelImages[0], npc.labelColors[0], 16 | 1);
            }
        } else if (MainCanvas.flagByte == 1) {
            if (npc.id < 1000) {
                if (npc.labelImages[0] != null) {
                    MainCanvas.drawTextLine(g, screenX + 9, nameY + 1, npc.labelImages[0], 0, 16 | 1);
                    MainCanvas.drawTextLine(g, screenX + 8, nameY + 0, npc.labelImages[0], npc.labelColors[0], 16 | 1);
                }
                if (npc.labelImages[1] != null) {
                    MainCanvas.drawTextLine(g, screenX + 9, nameY + 1 - MainCanvas.fontHeight, npc.labelImages[1], 0, 16 | 1);
                    MainCanvas.drawTextLine(g, screenX + 8, nameY - MainCanvas.fontHeight, npc.labelImages[1], npc.labelColors[1], 16 | 1);
                }
            } else if (npc.labelImages[0] != null) {
                MainCanvas.drawTextLine(g, screenX + 9, nameY + 1, npc.labelImages[0], 0, 16 | 1);
                MainCanvas.drawTextLine(g, screenX + 8, nameY + 0, npc.labelImages[0], npc.labelColors[0], 16 | 1);
            }
        }
    }

    /**
     * Redraws each animated cell that is at least partly inside the view, over the frozen buffer.
     */
    private void drawOverlayCells(Graphics g) {
        int     size = overlayCells.size();
        for (int idx = 0; idx < size; idx++) {
            byte[] cell = (byte[])overlayCells.elementAt(idx);
            int     screenY    = cell[1] * 16 - scrollY;
            int     screenX    = cell[0] * 16 - scrollX;
            if (screenX > -16 && screenX < viewWidth && screenY > -16 && screenY < viewHeight) {
                drawCell(g, cell[0], cell[1], screenX + offsetX, screenY + offsetY);
            }
        }
    }

    /**
     * Draws each visible object at its pixel position when its width and height rectangle overlaps
     * the view, using the image slot stored in byte 0.
     */
    private void drawObjects(Graphics g) {
        for (int idx = 0; idx < objectRecords.length / 12; idx++) {
            int     recIdx = idx * 12;
            if (objectRecords[recIdx + 10] == 0) {
                continue;
            }
            int     screenX = (objectRecords[recIdx + 4] & 0xff) + ((objectRecords[recIdx + 5] & 0xff) << 8) - scrollX;
            int     screenY = (objectRecords[recIdx + 6] & 0xff) + ((objectRecords[recIdx + 7] & 0xff) << 8) - scrollY;
            if (screenX > -(objectRecords[recIdx + 8] & 0xff) && screenX < viewWidth && screenY > -(objectRecords[recIdx + 9] & 0xff) && screenY < viewHeight) {
                g.setClip(screenX, screenY, objectRecords[recIdx + 8] & 0xff, objectRecords[recIdx + 9] & 0xff);
                Image image = (Image)objectImages.elementAt(objectRecords[recIdx]);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.drawImage(image, screenX + offsetX, screenY + offsetY, 16 | 4);
            }
        }
    }

    /**
     * Draws the raised upper tiles of the inclusive tile range after actors, so they cover actors
     * standing under them.
     */
    private void drawUpperCells(Graphics g, int tx1, int tx2, int ty1, int ty2) {
        for (int row = ty1; row < ty2 + 1; row++) {
            if (row < 0 || row >= tileRows) {
                continue;
            }
            int     screenY = row * 16 - scrollY;
            for (int col = tx1; col < tx2 + 1; col++) {
                int     screenX = col * 16 - scrollX;
                if (col >= 0 && col < tileCols && screenX > -16 && screenX < viewWidth && screenY > -16 && screenY < viewHeight && (tileGrid[(row * tileCols + col) * 4 + 3] & 128) > 0) {
                    drawTile(g, col, row, screenX + offsetX, screenY + offsetY, MainCanvas.tick);
                }
            }
        }
    }

    /**
     * Draws a large status panel: portrait sprite, hit value padded to three digits and two bars.
     * The bars are covered in black from the right in proportion to the missing percent: 75
     * percent covers (100 - 75) * 29 / 100 = 7 px of the first bar.
     */
    private void drawPortraitPanel(Graphics g, int x, int y, int spriteId, int animArg, String hpText, int hpPercent, int mpPercent) {
        while (hpText.length() < 3) {
            hpText = "0" + hpText;
        }
        g.drawImage(button1Image, x, y, 0);
        Sprite2 sprite = null;
        if ((sprite = Actor2.getSprite(spriteId)) != null) {
            if (animArg != -1) {
                iconArgs[0] = spriteId;
                iconArgs[1] = animArg;
                sprite.draw(g, iconArgs, x + 20, y + 35, 0, 0);
            } else {
                sprite.draw(g, null, x + 20, y + 35, 0, 0);
            }
        }
        drawDigits(g, x + 30, y + 35, hpText);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        int     hpBar  = (100 - hpPercent) * 29 / 100;
        g.fillRect(x + 63 - hpBar, y + 20, hpBar, 3);
        int     mpBar  = (100 - mpPercent) * 26 / 100;
        g.fillRect(x + 60 - mpBar, y + 28, mpBar, 3);
    }

    /**
     * Same as drawPortraitPanel for the smaller panel image, with shorter bars of 26 and 22 px.
     */
    private void drawSmallPortraitPanel(Graphics g, int x, int y, int spriteId, int animArg, String hpText, int hpPercent, int mpPercent) {
        while (hpText.length() < 3) {
            hpText = "0" + hpText;
        }
        g.drawImage(button2Image, x, y, 0);
        Sprite2 sprite = null;
        if ((sprite = Actor2.getSprite(spriteId)) != null) {
            if (animArg != -1) {
                iconArgs[0] = spriteId;
                iconArgs[1] = animArg;
                sprite.draw(g, iconArgs, x + 12, y + 27, 0, 0);
            } else {
                sprite.draw(g, null, x + 12, y + 27, 0, 0);
            }
        }
        drawDigits(g, x + 26, y + 4, hpText);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        int     hpBar  = (100 - hpPercent) * 26 / 100;
        g.fillRect(x + 53 - hpBar, y + 14, hpBar, 2);
        int     mpBar  = (100 - mpPercent) * 22 / 100;
        g.fillRect(x + 49 - mpBar, y + 21, mpBar, 2);
    }

    private void drawDigits(Graphics g, int startX, int startY, String text) {
        // digit glyphs are 4x5 pixels laid out side by side in one sheet
        for (int idx = 0; idx < text.length(); idx++) {
            g.setClip(startX, startY, 4, 5);
            // Shifting the sheet left by 4 px per digit value puts that digit in the clip: '7'
            // shifts by 28 px. Characters other than digits shift by other amounts.
            g.drawImage(digitSheet, startX - 4 * (text.charAt(idx) - 48), startY, 0);
            startX += 5;
        }
    }

    /**
     * Draws the HUD: the input screen's title at the top right, a clock as HH:MM, a blinking
     * unread icon, status panels and a progress bar, then the soft keys. Panels beyond the first
     * two stack every 35 px from y 50; the bar and soft keys are left out while a MenuList entry
     * is open.
     */
    private void drawHud(Graphics g) {
        int    textWidth;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (MainCanvas.inputScreen.title != null) {
            textWidth = MainCanvas.font.stringWidth(MainCanvas.inputScreen.title);
            MainCanvas.instance.fillTiled(g, "tou7", MainCanvas.screenWidth - textWidth - 6, 0, textWidth + 6, MainCanvas.fontHeight);
            g.drawImage(titleImage, MainCanvas.screenWidth - 11 - textWidth, MainCanvas.fontHeight - 6, 0);
            g.setColor(0);
            g.drawString(MainCanvas.inputScreen.title, MainCanvas.screenWidth - 1, 1, 8 | 16);
            g.setColor(0xffffff);
            g.drawString(MainCanvas.inputScreen.title, MainCanvas.screenWidth - 2, 0, 8 | 16);
        }
        String timeText = "";
        if (MainCanvas.clockHour < 10) {
            timeText += "0";
        }
        timeText += MainCanvas.clockHour + ":";
        if (MainCanvas.clockMinute < 10) {
            timeText += "0";
        }
        timeText += String.valueOf(MainCanvas.clockMinute);
        MainCanvas.instance.drawNumbers(g, MainCanvas.screenWidth - 37, MainCanvas.fontHeight + 5, timeText, 0, -1);
        if (MainCanvas.inputScreen.notice.unreadCount > 0) {
            if (MainCanvas.tick % 8 > 3) {
                MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth - 20, MainCanvas.fontHeight + 10, 23);
            } else {
                MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth - 20, MainCanvas.fontHeight + 10, 42);
            }
        }
        boolean hasMenu = false;
        for (int idx = 0; idx < MainCanvas.inputScreen.entries.size(); idx++) {
            if (MainCanvas.inputScreen.entries.elementAt(idx) instanceof MenuList) {
                hasMenu = true;
                break;
            }
        }
        if (MainCanvas.inputScreen.hudLabels != null) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (MainCanvas.inputScreen.hudLabels[0].length() > 0) {
                drawPortraitPanel(g, 0, 0, MainCanvas.inputScreen.hudValues[0][0], MainCanvas.inputScreen.hudValues[0][1], MainCanvas.inputScreen.hudValues[0][2] + "", MainCanvas.inputScreen.hudValues[0][3], MainCanvas.inputScreen.hudValues[0][4]);
            }
            if (MainCanvas.inputScreen.hudLabels.length > 1 && MainCanvas.inputScreen.hudLabels[1] != null) {
                drawPortraitPanel(g, 80, 0, MainCanvas.inputScreen.hudValues[1][0], -1, MainCanvas.inputScreen.hudValues[1][1] + "", MainCanvas.inputScreen.hudValues[1][2], MainCanvas.inputScreen.hudValues[1][3]);
            }
            int    v = 0;
            for (int i2 = 2; i2 < MainCanvas.inputScreen.hudValues.length; i2++) {
                drawSmallPortraitPanel(g, 0, 50 + v, MainCanvas.inputScreen.hudValues[i2][0], MainCanvas.inputScreen.hudValues[i2][1], MainCanvas.inputScreen.hudValues[i2][2] + "", MainCanvas.inputScreen.hudValues[i2][3], MainCanvas.inputScreen.hudValues[i2][4]);
                v += 35;
            }
            if (hasMenu) {
                return;
            }
            int    moveValue;
            // A sixth value of -1 in the first panel hides the progress bar.
            if ((moveValue = MainCanvas.inputScreen.hudValues[0][5]) != -1) {
                textWidth = MainCanvas.screenWidth - 2 * MainCanvas.titleWidth - 40;
                int     barY = MainCanvas.screenHeight - 9;
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(2700609);
                g.fillRect(MainCanvas.titleWidth + 20, barY, textWidth, 8);
                for (int idx = 0; idx < MainCanvas.panelColors.length; idx++) {
                    g.setColor(MainCanvas.panelColors[idx]);
                    g.drawLine(MainCanvas.titleWidth + 20, barY + idx, MainCanvas.screenWidth - MainCanvas.titleWidth - 20, barY + idx);
                    g.drawLine(MainCanvas.titleWidth + 20, barY + 8 - idx, MainCanvas.screenWidth - MainCanvas.titleWidth - 20, barY + 8 - idx);
                }
                // With a 100 px bar and value 45, 45 px are filled and 45 / 10 = 4 tick marks are
                // drawn every 10 px.
                int     fillWidth   = moveValue * textWidth / 100;
                for (int idx = 0; idx < barColors.length; idx++) {
                    g.setColor(barColors[idx]);
                    g.fillRect(MainCanvas.titleWidth + 20, barY + 3 + idx, fillWidth - 2, 1);
                }
                // tick marks every 10 percent
                int     fillEnd  = textWidth / 10;
                g.setColor(12087308);
                for (int idx = 1; idx <= moveValue / 10; idx++) {
                    g.fillRect(MainCanvas.titleWidth + 20 + idx * fillEnd, barY + 3, 2, 3);
                }
                g.drawImage(chatIcon, MainCanvas.screenWidth / 2, barY, 32 | 1);
            }
        }
        if (!hasMenu) {
            MainCanvas.instance.drawSoftKeys(g, "\u83dc\u5355", "\u7cfb\u7edf", false);
        }
    }

    /**
     * Sets the scroll and clamps it into the map: 20 columns give 320 px, so with a 240 px view
     * scrollX stays between 0 and 80. Since the view never exceeds the map, the upper bound is
     * never negative.
     */
    private void clampScroll(int targetX, int targetY) {
        scrollX = targetX;
        scrollY = targetY;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > tileCols * 16 - viewWidth) {
            scrollX = tileCols * 16 - viewWidth;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else {
            if (scrollY > tileRows * 16 - viewHeight) {
                scrollY = tileRows * 16 - viewHeight;
            }
        }
    }

    /**
     * Centres the camera on an actor's tile and rebuilds the whole buffer. lastScroll is synced so
     * the next drawMapBuffer does not shift the fresh buffer again.
     */
    private void centerOn(Actor2 npc) {
        clampScroll(npc.tileX * 16 - viewWidth / 2, npc.tileY * 16 - viewHeight / 2);
        renderBuffer(scrollX, scrollY);
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }

    /**
     * Loads a map and resets movement and input state for it, then starts overlay phase 0 if the
     * mode 1 overlay is active, otherwise phase 5.
     */
    private void enterMap(byte[] mapData) {
        loadMap(mapData);
        if (moveMode != -4) {
            moveMode = 0;
        }
        pendingActionTick = -1;
        MainCanvas.inputScreen.pendingLine = null;
        encounterId                  = 0;
        MainCanvas.inputLocked               = false;
        if (MainCanvas.instance.overlay.mode == 1 && MainCanvas.instance.overlay.active) {
            MainCanvas.instance.overlay.startPhaseFlagged(0, false);
        } else {
            MainCanvas.instance.overlay.startPhaseFlagged(5, false);
        }
    }

    /**
     * Moves an actor one half-tile towards its target, x before y, and updates its tile and pose.
     * Moves that would leave the map are refused; the result is always 2.
     */
    private byte stepNpc(Actor2 npc) {
        byte result = 2;
        if (npc.targetGridX < npc.gridX) {
            if (npc.gridX <= 0) {
                return result;
            }
            npc.gridX--;
            npc.tileX      = npc.gridX / 2;
            npc.pose = 2;
        } else if (npc.targetGridX > npc.gridX) {
            if (npc.gridX < (tileCols - 1) * 2) {
                npc.gridX++;
                npc.tileX      = npc.gridX / 2;
                npc.pose = 4;
            }
            return result;
        } else if (npc.targetGridY < npc.gridY) {
            if (npc.gridY > 0) {
                npc.gridY--;
                npc.tileY      = npc.gridY / 2;
                // Moving up keeps pose 4 after poses 3 or 4 and uses 2 otherwise; moving down sets
                // 4 or falls through to 2 the same way.
                if (npc.pose == 3 || npc.pose == 4) {
                    npc.pose = 4;
                } else {
                    npc.pose = 2;
                }
            }
            return result;
        } else if (npc.targetGridY > npc.gridY) {
            if (npc.gridY >= (tileRows - 1) * 2) {
                return result;
            }
            npc.gridY++;
            npc.tileY      = npc.gridY / 2;
            if (npc.pose == 3 || npc.pose == 4) {
                npc.pose = 4;
                return result;
            }
        } else {
            return result;
        }
        npc.pose = 2;
        return result;
    }

    /**
     * Snaps an actor onto a tile with no walk, clearing any queued steps in its message.
     */
    private static byte placeNpc(Actor2 npc, int tileX, int tileY) {
        npc.tileX           = tileX;
        npc.tileY           = tileY;
        npc.targetGridX  = npc.tileX * 2;
        npc.targetGridY  = npc.tileY * 2;
        npc.gridX         = npc.targetGridX;
        npc.gridY         = npc.targetGridY;
        if (npc.message != null) {
            npc.message = "";
        }
        return 1;
    }

    /**
     * Searches from the end, so with duplicate ids the most recently added actor is found;
     * removeNpc searches from the start.
     */
    private Actor2 findNpc(int id) {
        Actor2 result = null;
        int     size   = npcs.size();
        for (int idx = size - 1; idx >= 0; idx--) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            if (npc.id == id) {
                return npc;
            }
        }
        return null;
    }

    private void removeNpc(int id) {
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            if (npc.id == id) {
                npcs.removeElementAt(idx);
                return;
            }
        }
    }

    /**
     * Takes half-tile grid coordinates and lets the first actor from id 1000 on that tile respond
     * like a touched actor. Odd coordinates return false unless one of them is 2 or less.
     */
    public final boolean interactAt(int tileX, int tileY) {
        if (tileX % 2 == 1 || tileY % 2 == 1) {
            if (tileX > 2 && tileY > 2) {
                return false;
            }
        }
        for (int idx = 0; idx < npcs.size(); idx++) {
            Actor2 npc = (Actor2)npcs.elementAt(idx);
            if (npc.tileX != tileX / 2 || npc.tileY != tileY / 2 || npc.id < 1000) {
                continue;
            }
            String interactText = npc.interact();
            MainCanvas.lastPointerPos = null;
            pendingActionTick    = -1;
            if (interactText != null) {
                if (MainCanvas.inputScreen.entries.size() == 0) {
                    MainCanvas.outputLines.addElement(interactText);
                }
            } else {
                MainCanvas.inputLocked = true;
                MainCanvas.sendMessage("o 1 " + npc.id);
                MainCanvas.hintTimer = 60;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the value of a zone at the given half-tile grid position that applies to the move
     * action targetId, or 0 if none does.
     */
    public final int getZoneValue(int tileX, int tileY, int targetId) {
        if (tileX % 2 == 1 || tileY % 2 == 1) {
            if (tileX > 2 && tileY > 2) {
                return 0;
            }
        }
        tileX /= 2;
        tileY /= 2;
        for (int idx = 0; idx < zoneRecords.length / 4; idx++) {
            if (zoneRecords[idx * 4] != tileX || zoneRecords[idx * 4 + 1] != tileY) {
                continue;
            }
            short   value = (short)((zoneRecords[idx * 4 + 2] & 0xff) + ((zoneRecords[idx * 4 + 3] & 0xff) << 8));
            // 1001-4999 apply to any direction; the bands below tie exits to right (12000-19999),
            // left (8000-11999), down (6000-7999) and up (5000-5999).
            if (value > 1000 && value < 5000) {
                return value;
            }
            // 5000..19999 are only reachable when walking in the matching direction
            if (value >= 5000 && value < 20000) {
                if (targetId == 5 && value >= 12000) {
                    return value;
                }
                if (targetId == 2 && value >= 8000 && value < 12000) {
                    return value;
                }
                if (targetId == 6 && value >= 6000 && value < 8000) {
                    return value;
                }
                if (targetId == 1 && value >= 5000 && value < 6000) {
                    return value;
                }
            }
        }
        return 0;
    }

    /**
     * Finds the sign text for the zone at a half-tile grid position: the zone value divided by 100
     * is the sign id, so value 1234 shows sign 12.
     */
    private String getSignText(int tileX, int tileY) {
        if (tileX % 2 == 1 || tileY % 2 == 1) {
            if (tileX > 2 && tileY > 2) {
                return null;
            }
        }
        tileX /= 2;
        tileY /= 2;
        if (zoneRecords == null) {
            return null;
        }
        for (int idx = 0; idx < zoneRecords.length / 4; idx++) {
            if (zoneRecords[idx * 4] != tileX || zoneRecords[idx * 4 + 1] != tileY) {
                continue;
            }
            Integer key = new Integer((zoneRecords[idx * 4 + 2] & 0xff) + ((zoneRecords[idx * 4 + 3] & 0xff) << 8));
            for (int idx2 = 0; idx2 < signTexts.size(); idx2 += 2) {
                if (signTexts.elementAt(idx2).equals(new Integer(key.intValue() / 100))) {
                    return (String)signTexts.elementAt(idx2 + 1);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Reads a variable-length integer at pos and sets parsePos past it: a 127 byte is followed by
     * a 16-bit little-endian value, so 7F 2C 01 gives 300 and advances three bytes; other bytes
     * are returned as signed values and advance one.
     */
    private int readVarInt(byte[] data, int pos) {
        // 127 prefixes a 16-bit little-endian value; smaller bytes are the value itself
        if (data[pos] == 127) {
            parsePos = pos + 3;
            return ((data[pos + 2] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
        }
        if (data[pos] < 127) {
            parsePos = pos + 1;
            return data[pos];
        }
        return -1;
    }

    /**
     * Reads a length-prefixed UTF-8 string: 0x85 gives len 5, copies 4 bytes from pos + 1 and
     * moves parsePos to pos + 6. Any exception returns an empty string and leaves parsePos
     * unchanged.
     */
    private String readUtf8String(byte[] data, int pos) {
        try {
            // the length byte is offset by 128 and counts itself
            int len = (data[pos] & 0xFF) - 128;
            byte[] strBytes = new byte[len - 1];
            System.arraycopy(data, pos + 1, strBytes, 0, len - 1);
            parsePos = pos + len + 1;
            return new String(strBytes, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps the colour nibble of an actor id to one of eight label colours, wrapping modulo 8.
     */
    private static int paletteColor(int index) {
        int[] colors = {0xffffff, 0xffff00, 0xffff, 0xff00, 0xff00ff, 0xc0c0c0, 0xff0000, 0x0000ff};
        return colors[index % 8];
    }

    /**
     * Selection sort by ascending gridY in place, so actors lower on screen come later; equal rows
     * keep no guaranteed order.
     */
    private static void sortNpcsByY(Vector npcs) {
        int npcCount = npcs.size();
        for (int outer = 0; outer < npcCount - 1; outer++) {
            int minIdx = outer;
            Actor2 minNpc = (Actor2)npcs.elementAt(minIdx);
            for (int inner = outer + 1; inner < npcCount; inner++) {
                Actor2 current = (Actor2)npcs.elementAt(inner);
                if (minNpc.gridY <= current.gridY) {
                    continue;
                }
                minNpc  = current;
                minIdx  = inner;
            }
            if (outer != minIdx) {
                Actor2 swap     = (Actor2)npcs.elementAt(outer);
                npcs.setElementAt(minNpc, outer);
                npcs.setElementAt(swap, minIdx);
            }
        }
    }

    /**
     * Converts a facing value: 0, 2 and 6 become pose 3, 4 becomes pose 1, anything else is kept.
     */
    private static byte mapFacing(int value) {
        switch (value) {
            case 0:
            case 2:
            case 6: {
                return 3;
            }
            case 4: {
                return 1;
            }
        }
        return (byte)value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dw");
        waitCountdown = -1;
    }

    /**
     * Resets all static state so the next scene recreates buffers and tile sheets and forgets the
     * followed actor; the wait countdown becomes 0 rather than the -1 set at class load.
     */
    public static void staticSuperCleaningRoutine() {
        viewMinOffset = 0;
        viewMaxOffset = 0;
        scratchImage = null;
        mapImage = null;
        bufferReady = false;
        tileSheets = null;
        player = null;
        waitCountdown = 0;
        waitTotal = 0;
    }
}
