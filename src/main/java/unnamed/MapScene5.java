/*
 * Runs a tile-map scene: it parses a binary map blob into tile sets, tile tables, object records,
 * trigger cells and a grid of 4 bytes per cell, keeps a list of actors on that grid and draws it
 * all through two swapped off-screen buffers that scroll with the camera. Updates come into
 * encodeList as tagged text commands or as byte arrays with an opcode at index 2, and they can
 * enter a map, add, move or remove actors, patch tiles and triggers, or queue story lines.
 * mapIndex takes a key code and does three things: it advances any queued story, updates the
 * actors and the camera, and turns keys into server commands or hero steps. transformArray turns a
 * pointer position into such key codes. render draws in a fixed order: map, animated cells,
 * objects, actors sorted by depth, overlay cells, names, overhead sprites, text boxes, wait bar
 * and HUD. The buffers, tile sheets, hero and wait counters are static, so every instance shares
 * them until staticSuperCleaningRoutine resets them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Map scene plugged in as a RenderHook; its public entry points are the constructor, encodeList,
 * mapIndex, transformArray, render and the cell queries interactAt and getTriggerAt.
 */
public final class MapScene5 implements RenderHook 
{
    public int backBufferDirty;
    /**
     * Set to -200 together with maxOffset the first time a scene is built, and back to 0 by the
     * static cleanup, which makes the next constructor apply the defaults again.
     */
    public static int minOffset;
    /**
     * Also rewritten by the "<r>killcycle" command.
     */
    public static int maxOffset;
    /**
     * Map size in 16-pixel cells, read as signed bytes from header offsets 18 and 19.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Pixel size of the visible map area: the map's pixel size, capped at the screen size.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Actor4 entries; render re-sorts this list by posY every frame, so an actor's index is not
     * stable between frames.
     */
    public Vector actors;
    /**
     * Id of the actor the player controls; hero is looked up from it.
     */
    public short heroId;
    /**
     * Tick of the last directional input while walking, or -1 when idle; mapIndex uses it to keep
     * repeating steps while the pointer or key is held.
     */
    public volatile int actionDeadline;
    /**
     * Two static screen-sized images that drawMapLayer swaps: frontBuffer holds the finished map
     * frame and backBuffer receives the scrolled copy.
     */
    public static Image backBuffer;
    public Graphics backGraphics;
    public static Image frontBuffer;
    /**
     * True from construction until redrawMap runs; while it is set, drawMapLayer draws no map at
     * all.
     */
    public static boolean mapDirty;
    public Graphics frontGraphics;
    /**
     * Walking mode: 0 lets the hero walk on input, -3 is set by "<r>follow" and -4 by "<r>stop";
     * enterMap resets it to 0 unless it is -4.
     */
    public byte moveMode;
    public int monsterCount;
    /**
     * Read cursor shared by readVarInt and readUtf8String; each call sets it past what it
     * consumed, so callers must read fields strictly in order, passing readPos back in.
     */
    public int readPos;
    /**
     * Top-left map pixel shown at the view origin; lastCameraX/Y hold the position that the
     * frontBuffer content was drawn for.
     */
    public int cameraX;
    public int cameraY;
    public int lastCameraX;
    public int lastCameraY;
    /**
     * One TileSprite4 per low-nibble index 0..14 of a cell's first byte; nibble 15 means the cell
     * uses the tile tables instead.
     */
    public TileSprite4 tileSets[];
    /**
     * Eight static tile sheets of 64 tiles each, laid out 8 by 8 in 16-pixel cells; a tile number
     * below 512 picks sheet number >> 6.
     */
    public static Image tileImages[];
    /**
     * Per tile-table entry, the number of extra animation frames that follow its tile number (0
     * means static).
     */
    public byte tileFrames[];
    /**
     * Per tile-table entry, a tile number: below 512 it lies in tileImages, from 512 on it lies in
     * bigTileImages strips of 16 tiles side by side.
     */
    public short tileIndexes[];
    public Image bigTileImages[];
    /**
     * Object records of 12 bytes: byte 0 is rewritten to an index into objectImages, bytes 4-7
     * hold x and y in little-endian pixels, 8 and 9 width and height, 10 a visible flag and 11 the
     * object id.
     */
    public byte objectRecords[];
    /**
     * Alternating pairs of (Integer blob offset, Image), so images that share one offset in the
     * map blob are created only once.
     */
    public Vector objectImages;
    /**
     * Trigger records of 4 bytes: cell x, cell y and a little-endian 16-bit trigger id.
     */
    public byte triggerData[];
    /**
     * Alternating pairs of (Integer key, String text) filled by "<r>tns"; getCellText looks texts
     * up by trigger id divided by 100.
     */
    public Vector textTable = new Vector();
    public String bubbleText;
    /**
     * 4 bytes per cell in row-major order: byte 0 has the tile-set nibble (low) and a height
     * nibble (high), byte 1 the base tile, byte 2 the upper tile (255 for none), byte 3 bit 7 set
     * means the upper tile is drawn over the actors.
     */
    public byte tileData[];
    /**
     * [x, y] byte pairs of cells with animated tiles; render redraws them every frame on top of
     * the cached map image.
     */
    public Vector clickableCells;
    /**
     * Set by "<r>anim" as [object id, mode, target x, target y]; render passes it to moveObject
     * each frame while it is non-null.
     */
    public int animParams[];
    public static Actor4 hero;
    public int offsetX;
    public int offsetY;
    /**
     * Queued "<a>" story lines; non-null while a story runs, which blocks keys and hands the
     * camera to the story actions.
     */
    public Vector storyQueue;
    /**
     * Running story action as [type, counter, ...]: 1 shake, 2 camera pan with target x and y, 3
     * dialog wait, 4 plain wait, 5 wait for the server.
     */
    public int currentAction[];
    public String endStoryName;
    public Image dialogIcon;
    public String overlayName;
    /**
     * Countdown of the wait bar in ticks, -1 or 0 when no wait runs; waitTotal keeps the starting
     * value for the progress width.
     */
    public static int waitTicks;
    public static int waitTotal;
    /**
     * Command sent once the wait countdown reaches zero; waitText is the bar caption, in which a
     * '*' is replaced by the remaining count.
     */
    public String pendingWaitMessage;
    public String waitText;
    /**
     * Current random translation of the shared buffer graphics during a shake, kept so the next
     * step can undo it.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Cleared by the story action 'h' to hide the blinking story icon, and set again when the
     * story ends.
     */
    public boolean hintVisible = true;
    public Image titleImage;
    public Image button1Image;
    public Image chatIcon;
    public Image button2Image;
    /**
     * Pixels the too-wide cell text has scrolled; reset when the hero stands on a cell with no
     * text.
     */
    public int scrollOffset;
    /**
     * Label array reused for the portrait sprites of the party cards; only entries 0 and 1 are
     * written.
     */
    public int iconParams[] = new int[7];
    /**
     * Colors of the three one-pixel rows that fill the HP bar.
     */
    public int barColors[] = {16751913, 16767744, 16345600};
    /**
     * Digit strip read by drawNumber, 4 pixels per digit starting at '0'.
     */
    public Image numberImage;

    static
    {
        MultiME.classLoaded("mx");
        // -1 marks that no wait countdown is running; render only counts down while it is above 0.
        waitTicks = -1;
    }

    public MapScene5()
    {
        // The scene assumes a fixed 240 by 259 map screen; the key image is drawn below that
        // height at the end of render.
        GameCore.screenWidth = 240;
        GameCore.screenHeight = 259;
       
        actors = new Vector();
        clickableCells = new Vector();
        // A zero minOffset means the defaults are not set yet (first build or after
        // staticSuperCleaningRoutine).
        if(minOffset == 0)
        {
            maxOffset = 200;
            minOffset = -200;
        }
        titleImage = GameCore.loadImage("title");
        button2Image = GameCore.loadImage("b2");
        button1Image = GameCore.loadImage("b1");
        chatIcon = GameCore.loadImage("chat");
        numberImage = GameCore.loadImage("snum");
        // The buffers are static and shared, so they are created only when missing and survive
        // across scene instances.
        if(frontBuffer == null)
            frontBuffer = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        if(backBuffer == null)
            backBuffer = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        // Forces a full redrawMap before drawMapLayer shows anything.
        mapDirty = true;
    }

    private static void loadTileImages()
    {
        // Sheets are loaded once and kept in the static array; later maps reuse them.
        if(tileImages == null)
        {
            tileImages = new Image[8];
            for(int i = 0; i < 8; i++)
            {
                // Reads the resources "/d/0.dat" to "/d/7.dat" and runs each through
                // GameCore.unmaskBytes, keyed by the low byte of its length, before decoding it as
                // an image.
                byte pngData[] = GameCore.readResource((new StringBuffer("/d/")).append(i).append(".dat").toString());
                GameCore.unmaskBytes(pngData, (byte)(pngData.length & 0xff));
                tileImages[i] = Image.createImage(pngData, 0, pngData.length);
            }

        }
    }

    private void loadMap(byte mapData[])
    {
        backBufferDirty = GameCore.tick;
        loadTileImages();
        actors.removeAllElements();
        clickableCells.removeAllElements();
        // Reset to empty rather than null so that the later loops over objectRecords work on maps
        // without objects.
        objectRecords = new byte[0];
        
        objectImages = null;
        // Header: byte 2 low nibble is the tile-set count, bytes 4-5 the little-endian offset of
        // its table of 4-byte entries.
        int nbrTileSets = mapData[2] & 15;
        int offsetSprite = (mapData[4] & 255) + ((mapData[5] & 255) << 8);
        tileSets = new TileSprite4[nbrTileSets];
        for(int i = 0; i < nbrTileSets; i++)
        {
            // Each entry holds an offset and a length; an offset of 0 means the second field is
            // instead a resource number N for "/d/N.tij", whose first two bytes are skipped.
            int xtmp = (mapData[offsetSprite + i * 4 + 0] & 0xff) + ((mapData[offsetSprite + i * 4 + 1] & 0xff) << 8);
            int dim = (mapData[offsetSprite + i * 4 + 2] & 0xff) + ((mapData[offsetSprite + i * 4 + 3] & 0xff) << 8);
            if(xtmp == 0)
            {
                byte data[] = GameCore.readResource((new StringBuffer("/d/")).append(dim).append(".tij").toString());
                tileSets[i] = new TileSprite4(data, 2, data.length - 2);
            } else
            {
                
                tileSets[i] = new TileSprite4(mapData, xtmp, dim);
            }
        }

        // Bytes 6 and 8-9 give the count and offset of the tile table, whose entries are 3 bytes:
        // frame count, then a little-endian tile number.
        int nbrImages = mapData[6] & 255;
        int offsetTile = (mapData[8] & 255) + ((mapData[9] & 255) << 8);
        
        tileFrames = new byte[nbrImages];
        tileIndexes = new short[nbrImages];
        // The largest tile number decides whether the big-tile strips are needed.
        short maxNbrTiles = 0;
        for(int i = 0; i < nbrImages; i++)
        {
            tileFrames[i] = mapData[offsetTile + i * 3];
            tileIndexes[i] = (short)(mapData[offsetTile + i * 3 + 1] & 255);
            tileIndexes[i] += (mapData[offsetTile + i * 3 + 2] & 255) << 8;
            if(tileIndexes[i] > maxNbrTiles)
                maxNbrTiles = tileIndexes[i];
        }

        // Strips hold 16 tiles each, so the count is rounded up: a maximum of 543 covers 32 tiles
        // and needs 2 strips, a maximum of 544 covers 33 and needs 3.
        if(maxNbrTiles >= 512)
        {
            int nbrBigImages = (maxNbrTiles - 512 + 1) / 16;
            if((maxNbrTiles - 512 + 1) % 16 != 0)
                nbrBigImages++;
            bigTileImages = new Image[nbrBigImages];
            // The strip table follows right after the tile table, with one 4-byte (offset, length)
            // entry per strip pointing into the blob.
            int offsetBigImages = offsetTile + nbrImages * 3;
            for(int i = 0; i < nbrBigImages; i++)
            {
                int xxx = (mapData[offsetBigImages + i * 4 + 0] & 0xff) + ((mapData[offsetBigImages + i * 4 + 1] & 0xff) << 8);
                int yyy = (mapData[offsetBigImages + i * 4 + 2] & 0xff) + ((mapData[offsetBigImages + i * 4 + 3] & 0xff) << 8);
                bigTileImages[i] = Image.createImage(mapData, xxx, yyy);
                
            }

        } else
        {
            bigTileImages = null;
        }
        int nbrObjects;
        // Byte 10 counts the objects and bytes 12-13 locate their 12-byte records.
        if((nbrObjects = mapData[10] & 255) > 0)
        {
            objectImages = new Vector();
            int offsetObjects = (mapData[12] & 255) + ((mapData[13] & 255) << 8);
            // The records are copied first; byte 0 of each copy is then overwritten with its image
            // index, while the blob keeps the offset and length.
            objectRecords = new byte[nbrObjects * 12];
            System.arraycopy(mapData, offsetObjects, objectRecords, 0, objectRecords.length);
            for(int i = 0; i < nbrObjects; i++)
            {
                int offsetObject = (mapData[offsetObjects + i * 12 + 0] & 255) + ((mapData[offsetObjects + i * 12 + 1] & 255) << 8);
                int length = (mapData[offsetObjects + i * 12 + 2] & 255) + ((mapData[offsetObjects + i * 12 + 3] & 255) << 8);
                boolean found = false;
                // The vector holds (offset, image) pairs, so j steps by 2 over the offsets and the
                // matching image sits at j + 1.
                for(int j = 0; j < objectImages.size(); j += 2)
                {
                    int offsetTmp = ((Integer)objectImages.elementAt(j)).intValue();
                    if(offsetObject != offsetTmp)
                        continue;
                    // A shared image is reused: a second object with the same offset gets the
                    // index of the first object's image.
                    objectRecords[i * 12] = (byte)(j + 1);
                    found = true;
                    break;
                }

                if(!found)
                {
                    objectImages.addElement(new Integer(offsetObject));
                    objectImages.addElement(Image.createImage(mapData, offsetObject, length));
                    // A new image is appended after its offset, so its index is size - 1: the
                    // first object gets 1, the next new one 3.
                    objectRecords[i * 12] = (byte)(objectImages.size() - 1);
                }
            }
        }
        // Bytes 14 and 16-17 give the trigger count and offset; the 4-byte trigger records are
        // copied as they are.
        int nbrTriggers = mapData[14] & 255;
        int offsetTrigger = (mapData[16] & 255) + ((mapData[17] & 255) << 8);
        triggerData = new byte[nbrTriggers * 4];
        System.arraycopy(mapData, offsetTrigger, triggerData, 0, triggerData.length);
        mapWidth = mapData[18];
        mapHeight = mapData[19];
        // The cell grid starts at byte 20 of the blob, 4 bytes per cell.
        tileData = new byte[mapWidth * mapHeight * 4];
        System.arraycopy(mapData, 20, tileData, 0, tileData.length);
        // Builds clickableCells: a cell is listed once, through the continue, if its base comes
        // from a tile set with more than one frame, or if its base or upper table tile animates
        // and its upper layer is not flagged as an overlay.
        for(int i = 0; i < mapHeight; i++)
        {
            for(int j = 0; j < mapWidth; j++)
            {
                int pos = (i * mapWidth + j) * 4;
                // Base from a tile set; if it does not animate, the check falls through to the
                // upper tile below.
                if((tileData[pos] & 15) < 15)
                {
                    int idx = tileData[pos] & 15;
                    if(tileSets[idx].frameCount > 1)
                    {
                        byte position[] = new byte[2];
                        position[0] = (byte)j;
                        position[1] = (byte)i;
                        clickableCells.addElement(position);
                        continue;
                    }
                } else
                {
                    // Base from the tile table; 255 means no base tile.
                    byte img = tileData[pos + 1];
                    if((img & 255) < 255 && (tileData[pos + 3] & 128) == 0 && tileFrames[img & 255] > 0)
                    {
                        byte position[] = new byte[2];
                        position[0] = (byte)j;
                        position[1] = (byte)i;
                        clickableCells.addElement(position);
                        continue;
                    }
                }
                byte tile;
                // Byte 2 is the upper tile, with -1 (255) for none; overlay-flagged cells are left
                // out because drawOverlayCells redraws them anyway.
                if((tile = tileData[pos + 2]) != -1 && (tileData[pos + 3] & 128) == 0 && tileFrames[tile & 255] > 0)
                {
                    byte position[] = new byte[2];
                    position[0] = (byte)j;
                    position[1] = (byte)i;
                    clickableCells.addElement(position);
                }
            }
	}
       
        // A map smaller than the screen is shown whole and centred: 10 cells wide is 160 pixels,
        // so viewWidth is 160 and offsetX (240 - 160) / 2 = 40.
        viewWidth = 16 * mapWidth <= GameCore.screenWidth ? 16 * mapWidth : GameCore.screenWidth;
        viewHeight = 16 * mapHeight <= GameCore.screenHeight ? 16 * mapHeight : GameCore.screenHeight;
        if(16 * mapHeight < GameCore.screenHeight)
            offsetY = (GameCore.screenHeight - 16 * mapHeight) / 2;
        else
            offsetY = 0;
        if(16 * mapWidth < GameCore.screenWidth)
            offsetX = (GameCore.screenWidth - 16 * mapWidth) / 2;
        else
            offsetX = 0;
        // Resets font and clip on the shared buffer graphics after loading.
        GameCore.bufferGraphics.setFont(GameCore.font);
        GameCore.bufferGraphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    public final int mapIndex(int keyCode)
    {
        // While a story runs, it is advanced one step per call; a negative result means it has
        // ended and its queue and icon are dropped.
        if(storyQueue != null)
        {
            if(advanceStory() < 0)
            {
                storyQueue = null;
                dialogIcon = null;
            }
            // -1000 serves as "no key", so input is swallowed for the whole story.
            keyCode = -1000;
        }
        for(int j = 0; j < actors.size(); j++)
        {
            Actor4 actor = (Actor4)actors.elementAt(j);
            // Without a story every actor below id 1000 is updated; during a story every actor is
            // updated except ids 800 to 849. Actors not updated may still turn: those marked
            // turning face a random direction 0, 2, 4 or 6 every 40 ticks.
            if (!GameCore.warned && actor.id < 1000 || GameCore.warned && (actor.id >= 850 || actor.id < 800))
            {
                // A result of 2 from update asks for one half-cell step toward the actor's target.
                if(actor.update(this) == 2)
                {
                    moveActorTowardTarget(actor);
                }
                // Positions are in half cells of 8 pixels, so the camera is centred on the hero
                // and then clamped to the map.
                if(actor.id == heroId && storyQueue == null)
                    clampCamera(actor.posX * 8 - viewWidth / 2, actor.posY * 8 - viewHeight / 2);
            } else
            if(actor.turning && GameCore.tick % 40 == 0)
                actor.direction = (byte)((Math.abs(GameCore.random.nextInt() % 4)) * 2);
        }

        if(keyCode != -1000)
        {
            int action = GameCore.mapKeyToGameAction(keyCode);
            if(!GameCore.inputLocked)
            {
                // Digit keys arrive as character codes, so '7' gives 7; digits 0, 1, 3, 7 and 9
                // and the soft keys -6 and -7 are sent as commands, '5' is sent with a "~" prefix,
                // and game actions 1, 6, 2 and 5 (up, down, left and right in transformArray) move
                // the hero.
                int key = keyCode - 48;
                if(key == 0 || key == 1 || key == 3 || key == 7 || key == 9)
                {
                    GameCore.sendCommand((new StringBuffer("\034")).append(String.valueOf(key)).toString());
                } else
                if(key == 5)
                {
                    GameCore.sendCommand((new StringBuffer("~")).append(key).toString());
                } else
                if(keyCode == -6)
                {
                    GameCore.sendCommand("\0341");
                } else
                if(keyCode == -7)
                    GameCore.sendCommand("\0340");
                else
                if(action == 1 || action == 6 || action == 2 || action == 5)
                {
                    if(hero == null)
                        hero = findActorById(heroId);
                    // A new step starts only when the hero is visible, walking is enabled and it
                    // stands on its target, so input during a step is ignored.
                    if(hero.visible && moveMode == 0 && hero.posX == hero.targetX && hero.posY == hero.targetY)
                    {
                        hero.walk(action, this, true, GameCore.pointerDown, false);
                        // Records when the walk input came, for the hold-to-repeat logic below.
                        actionDeadline = GameCore.tick;
                    }
                }
                // The key is consumed here; while input is locked the key is kept and a fixed
                // notice is queued, but only when no UI layer is open.
                keyCode = -1000;
            } else
                if(GameCore.uiLayer.layers.size() == 0)
                    GameCore.pendingMessages.addElement("<pmg>你现在还不能走动");
        }
        // When nothing is held and the last input tick has passed, the hold ends and the hero is
        // updated once more.
        if(!GameCore.pointerDown && actionDeadline > 0)
        {
            if(GameCore.tick > actionDeadline)
            {
                actionDeadline = -1;
                if(hero != null)
                    hero.update(this);
                keyCode = -1000;
                
            }
        }
        // Hold-to-repeat: any input lock cancels it; otherwise, more than one tick after the last
        // input, the hero repeats its last direction, but only when both half-cell coordinates are
        // even, that is, when it stands exactly on a cell.
        if(actionDeadline > 0 && moveMode == 0)
        {
            if(GameCore.inputLocked)
            {
                actionDeadline = -1;
                return keyCode;
            }
            if(GameCore.tick > actionDeadline + 1)
            {
                if(hero == null)
                    hero = findActorById(heroId);
                if(hero != null && hero.posX % 2 == 0 && hero.posY % 2 == 0)
                    hero.walk(hero.lastDirection, this, true, false, false);
            }
        }
        return keyCode;
    }

    /**
     * Converts a pointer point [x, y] to scene input. It returns null when the point was handled
     * or ignored, and returns the point unchanged only when no direction matches.
     */
    public final int[] transformArray(int i[])
    {
        if(i != null)
        {
            // Hero position on screen: half-cell units times 8, plus the centring offset, minus
            // the camera.
            int x = hero.posX * 8 + offsetX - cameraX;
            int y = hero.posY * 8 + offsetY - cameraY;

	    int dir = -1000;
            int key = -1000;

            // Touch keys handled by GameCore take the point and nothing else happens.
            if(GameCore.handleTouchKeys(this))
                return null;
            // The soft buttons act like keys -6 and -7, and the point is still tested against the
            // map below.
            if(GameCore.hitsLeftButton(i))
                mapIndex(-6);
            else if(GameCore.hitsRightButton(i))
                mapIndex(-7);
            // A tap on the hero's 16 by 32 box, which reaches one cell above its position, gives
            // no direction; elsewhere triggers and actors are tried before walking.
            if(!GameCore.hitTest(i, x, y - 16, 16, 32))
            {
                if(checkTrigger(i))
                    return null;
		if(checkActorTouch(i))
		    return null;
                        
                // The dominant axis picks the direction, and ties go to the vertical: with the
                // hero at (100, 100), a tap at (110, 60) gives up (1) and a tap at (160, 105)
                // gives right (5).
                if(i[1] < y && Math.abs(x - i[0]) <= Math.abs(y - i[1]))
                {
                    dir = 1;
                } else
                if(i[1] > y && Math.abs(x - i[0]) <= Math.abs(y - i[1]))
                {
                    dir = 6;
                } else
                if(i[0] < x && Math.abs(x - i[0]) > Math.abs(y - i[1]))
                {
                    dir = 2;
                } else
                {
                    // Only a tap that matches none of the four directions reaches this return.
                    if(i[0] <= x || Math.abs(x - i[0]) <= Math.abs(y - i[1]))
                        return i;
                    dir = 5;
                }
            }
            // The direction becomes the platform key code and goes through the normal key path in
            // mapIndex.
            if(dir != -1000)
                key = GameCore.instance.getKeyCode(dir);
            if(key != -1000)
                mapIndex(key);
            // During a drag the input tick is refreshed, so the hero keeps walking while the
            // finger stays down.
            if(GameCore.dragPos != null)
                actionDeadline = GameCore.tick;
        }
        return null;
    }

    /**
     * Only the first trigger whose 16 by 16 box contains the tap is examined; the method then
     * returns at once.
     */
    private boolean checkTrigger(int i[])
    {
        for(int n = 0; n < triggerData.length / 4; n++)
            if(GameCore.hitTest(i, triggerData[n * 4 + 0] * 16 + offsetX - cameraX, triggerData[n * 4 + 1] * 16 + offsetY - cameraY, 16, 16))
            {
                // Fires only on a double tap with the hero within 2 cells on both axes.
                if(Math.abs(hero.posX / 2 - triggerData[n * 4 + 0]) < 3 && Math.abs(hero.posY / 2 - triggerData[n * 4 + 1]) < 3 && GameCore.doubleTap)
                {
                    short triggerId;
                    // Ids that are multiples of 10 are not sent: 1234 locks input and sends "t l
                    // 1234", 1230 returns false.
                    if((triggerId = (short)((triggerData[n * 4 + 2] & 255) + ((triggerData[n * 4 + 3] & 255) << 8))) % 10 != 0)
                    {
                        GameCore.inputLocked = true;
                        GameCore.sendCommand((new StringBuffer("t l ")).append(triggerId).toString());
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return false;
                }
            }

        return false;
    }

    /**
     * Returns true once a nearby actor with id 1000 or more has been talked to. Actors are scanned
     * from the end of the list, which render has sorted by posY, so lower actors on screen are
     * tried first.
     */
    private boolean checkActorTouch(int i[])
    {
        for(int n = actors.size() - 1; n >= 0; n--)
        {
            Actor4 actor = (Actor4)actors.elementAt(n);
            // The hit box is one cell wide and two cells tall, reaching one cell above the actor's
            // cell.
            if(GameCore.hitTest(i, actor.cellX * 16 + offsetX - cameraX, actor.cellY * 16 + offsetY - cameraY - 16, 16, 32))
                if(actor.id >= 1000)
                {
                    // Only within 3 cells on both axes; a farther hit actor does not stop the
                    // search.
                    if(Math.abs(hero.posX / 2 - actor.cellX) < 4 && Math.abs(hero.posY / 2 - actor.cellY) < 4)
                    {
			String command = actor.getTalkText();
                        GameCore.dragPos = null;
                        actionDeadline = -1;
                        // A local talk text is queued as a message, but only when no UI layer is
                        // open; without one, input is locked and the server is asked with "o 1
                        // <id>", with a notice timer of 60.
                        if(command != null)
			{
                            if(GameCore.uiLayer.layers.size() == 0)
				GameCore.pendingMessages.addElement(command);
			} else
			{
                            GameCore.inputLocked = true;
                            GameCore.sendCommand((new StringBuffer("o 1 ")).append(actor.id).toString());
			    GameCore.noticeTimer = 60;
			}
			return true;
		    }
                }

	}

        return false;
    }

    /**
     * The layers are drawn in order, and later layers cover earlier ones; clip and colour state is
     * changed by many steps, so each step sets its own clip.
     */
    public final void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The cell range is widened by one on each side so partly visible cells are drawn: cameraX
        // 40 with a view of 240 gives columns 1 to 18.
        int startX = cameraX / 16 - 1;
        int stopX = (cameraX + viewWidth) / 16 + 1;
        int startY = cameraY / 16 - 1;
        int stopY = (cameraY + viewHeight) / 16 + 1;
        
        // Shows the cached map, scrolling and patching it if the camera moved.
        drawMapLayer(g, startX, stopX, startY, stopY);
        // Animated cells are drawn again on top every frame, because the cached frame holds only
        // one still image of them.
        drawClickableCells(g);
        if(objectRecords != null)
            drawObjects(g);
        // Ascending posY, so actors further down the screen are drawn later and overlap those
        // above.
        sortActorsByY(actors);
        for(int i = 0; i < actors.size(); i++)
        {
            Actor4 actor = (Actor4)actors.elementAt(i);
            int xx = actor.posX * 8 - cameraX;
            int yy = actor.posY * 8 - cameraY;
            // Culled in map coordinates before the centring offset is added; sprites are anchored
            // 8 pixels right and 3 up of the half-cell position.
            if(xx >= -actor.width && xx <= viewWidth && yy >= 0 && yy <= viewHeight)
                drawActorSprite(g, actor, xx + offsetX + 8, yy + offsetY - 3);
        }

        // Upper tiles flagged as overlay are drawn after the sprites so they cover actors.
        drawOverlayCells(g, startX, stopX, startY, stopY);
        for(int i = 0; i < actors.size(); i++)
        {
            Actor4 actor = (Actor4)actors.elementAt(i);
            int xx = actor.posX * 8 - cameraX;
            int yy = actor.posY * 8 - cameraY;
            if(xx >= -actor.width && xx <= viewWidth && yy >= 0 && yy <= viewHeight && actor.visible && actor.nameLines != null)
                drawActorName(g, actor, xx + offsetX, yy + offsetY);
        }

	for(int i = 0; i < actors.size(); i++)
        {
            Actor4 actor = (Actor4)actors.elementAt(i);
            int xx = actor.posX * 8 - cameraX;
            int yy = actor.posY * 8 - cameraY;

            if(xx >= -actor.width && xx <= viewWidth && yy >= 0 && yy <= viewHeight)
            {
                // Baseline for overhead sprites, above the actor's height and one text line.
                int i4 = yy + (-actor.height - GameCore.fontHeight + 30);
                if(actor.overheadSpriteId != -1)
                {
                    Sprite3 sprite = Actor4.getSprite(actor.overheadSpriteId);
                    if(sprite != null)
                    {
                        // An overheadFrame of 127 means "use the actor's facing" as the frame.
                        byte frame = actor.overheadFrame != 127 ? actor.overheadFrame : actor.direction;
                        xx += actor.overheadOffsetX;
                        // GameCore.lastByte == 2 selects a lower overhead position that does not
                        // leave room for a text line.
                        if(GameCore.lastByte == 2)
                            sprite.draw(g, actor.labels, xx + offsetX + 5, i4 + 10 + offsetY, frame, GameCore.tick);
                        else
                            sprite.draw(g, actor.labels, xx + offsetX + 5, i4 + 16 - GameCore.fontHeight + offsetY, frame, GameCore.tick);
                    }
                }
            }
	}

        // One animation step per rendered frame.
        if(animParams != null)
            moveObject(animParams, false);
        // The story icon blinks: shown for 3 ticks, hidden for 3.
        if(hintVisible && storyQueue != null && GameCore.tick / 3 % 2 == 0)
        {
            g.setClip(GameCore.screenWidth / 2 - 20, 5, 41, 20);
            g.drawImage(dialogIcon, GameCore.screenWidth / 2 - 20, 5, 20);
        }
        if(overlayName != null)
        {
            GameCore.instance.drawTiledImage(g, overlayName, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
        // The cell text is refreshed only while the hero stands exactly on a cell, so it stays the
        // same during a step.
        if(hero != null && hero.posX % 2 == 0 && hero.posY % 2 == 0)
        {
            bubbleText = getCellText(hero.posX, hero.posY);
            if(bubbleText == null)
                scrollOffset = 0;
        }
        if(bubbleText != null)
        {
            int length;
            // Text wider than the screen minus 30 scrolls one pixel per frame across a full-width
            // frame and wraps after its own width: width 300 at offset 310 is drawn from x 5;
            // shorter text is centred in a fitted frame.
            if((length = GameCore.font.stringWidth(bubbleText)) > GameCore.screenWidth - 30)
            {
                scrollOffset++;
                GameCore.instance.drawFramedButton(g, 0, GameCore.screenHeight / 3 - GameCore.fontHeight - 3, GameCore.screenWidth, GameCore.fontHeight + 6);
                g.setColor(0xffffff);
                g.setClip(5, GameCore.screenHeight / 3 - GameCore.fontHeight - 3, GameCore.screenWidth - 10, GameCore.fontHeight + 6);
                // Anchor 36 is BOTTOM|LEFT and 33 is HCENTER|BOTTOM, so the text baseline sits at
                // a third of the screen height.
                g.drawString(bubbleText, 15 - scrollOffset % length, GameCore.screenHeight / 3, 36);
            } else
            {
                GameCore.instance.drawFramedButton(g, GameCore.screenWidth / 2 - length / 2 - 13, GameCore.screenHeight / 3 - GameCore.fontHeight - 3, length + 26, GameCore.fontHeight + 6);
                g.setColor(0xffffff);
                g.drawString(bubbleText, GameCore.screenWidth >> 1, GameCore.screenHeight / 3, 33);
            }
        }
        // Wait bar, counted down once per rendered frame.
        if(waitTicks > 0)
        {
            StringBuffer text = new StringBuffer(waitText);
            int position;
            // The first '*' in the caption becomes waitTicks / 10 + 1: 35 ticks left shows 4.
            if((position = waitText.indexOf("*")) != -1)
            {
                text.deleteCharAt(position);
                text.insert(position, waitTicks / 10 + 1);
            }
            GameCore.instance.drawTiledImage(g, "tou7", 0, GameCore.screenHeight * 3 / 4 - 20, GameCore.screenWidth, 25);
            g.setColor(0);
            g.drawString(text.toString(), GameCore.screenWidth / 2 + 1, GameCore.screenHeight * 3 / 4 - 2, 33);
            g.setColor(0xffffff);
            g.drawString(text.toString(), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4 - 3, 33);
            g.drawImage(GameCore.getCachedImage("jd0"), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4, 33);
            // The fill image is clipped to a width that grows from 0 to 87 pixels: total 50 with
            // 25 left gives 87 * 25 / 50 = 43.
            g.setClip(GameCore.screenWidth / 2 - 43, 0, ((32 + 55) * (waitTotal - waitTicks)) / (waitTotal), GameCore.screenHeight);
            g.drawImage(GameCore.getCachedImage("jd1"), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4, 33);
            // Once this reaches 0, the next frame takes the branch below.
            waitTicks--;
        }
        else if(pendingWaitMessage != null)
        {
            // Runs once after the countdown: it sends the stored command, unlocks input and clears
            // the wait state.
            waitTicks = -1;
            GameCore.sendCommand(pendingWaitMessage);
            GameCore.inputLocked = false;
            waitText = null;
            pendingWaitMessage = null;
        }

        // Speech boxes are drawn last among the map layers, so they cover names and overhead
        // sprites.
        for(int n = 0; n < actors.size(); n++)
        {
            Actor4 actor = (Actor4)actors.elementAt(n);
            int yy = actor.posY * 8 - cameraY + offsetY - actor.height;
            int xx;
            if((xx = actor.posX * 8 - cameraX + offsetX) >= -actor.width && xx <= viewWidth && yy >= 0 && yy <= viewHeight)
            {
                if(actor.speechLines != null)
                {
                    // The box is centred on the actor and then kept at least 5 pixels from the
                    // left edge and 9 from the right.
                    xx -= actor.speechLines[0].width / 2;
                    xx += 8;
                    if(xx < 5)
                        xx = 5;
                    if(xx > GameCore.screenWidth - actor.speechLines[0].width - 9)
                        xx = GameCore.screenWidth - actor.speechLines[0].width - 9;
                    // The box is raised above any overhead sprite, by the sprite height plus 2.
                    int offset = 0;
		    if(actor.overheadSpriteId != -1)
                        if(Actor4.getSprite(actor.overheadSpriteId) != null)
                            offset += Actor4.getSprite(actor.overheadSpriteId).height + 2;
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    // A single line uses its own height; two lines use a fixed 40 pixels.
                    int i = actor.speechLines[1] == null ? actor.speechLines[0].height : 40;
                    g.setColor(0xffffff);
                    g.fillRoundRect(xx - 4, yy - offset - i - 4, actor.speechLines[0].width + 8, i + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(xx - 4, yy - offset - i - 4, actor.speechLines[0].width + 8, i + 4, 8, 8);
                    int yPos = 0;
                    for(int j = 0; j < 2 && actor.speechLines[j] != null; j++)
                    {
                        actor.speechLines[j].draw(g, 0xffffff, xx, yy - offset - i + yPos, false);
                        yPos += actor.speechLines[j].height;
                    }
                    g.drawImage(GameCore.getCachedImage("sa"), (actor.posX * 8 - cameraX + 8) + offsetX, yy - offset, 17);
                } else
                {
                    actor.speechLines = null;
                }
            }
        }

        // The clip is set to the 100-pixel band below the map screen, where the key image is
        // drawn.
        g.setClip(0, GameCore.screenHeight, GameCore.screenWidth, 100);
        g.drawImage(GameCore.getCachedImage("key"), 0, GameCore.screenHeight, 20);
        // The HUD resets the clip to the full screen first.
        drawHud(g);
    }

    /**
     * Applies queued updates in order and removes each one that was handled. The result is 0 when
     * the queue is finished, -1 while map data is awaited and -2 after a switch to battle; updates
     * that return 0 stay queued for a later call.
     */
    public final byte encodeList(Vector updates) 
    {
        // After a map request, nothing runs until GameCore holds both a cache key and data; then
        // the map is entered and the flag cleared.
        if(GameCore.resetFlag)
        {
            if(GameCore.pendingCacheKey == null || GameCore.pendingData == null)
                return -1;
            enterMap(GameCore.pendingData);
            GameCore.sendMapRequest();
            GameCore.resetFlag = false;
        }
        // i only advances past updates that were kept; a removed update lets the next one slide
        // into place i.
        for (int i = 0; i < updates.size(); ) 
        {
            Object update = updates.elementAt(i);
            byte result;
            if (update.getClass().isArray())
            {
                // Byte arrays are binary commands; all other entries are assumed to be Strings.
                result = runBinaryCommand((byte[])update);
            }
            else
                result = runCommand((String)update);
                
            if(result != 0) 
            {
                // Removal is guarded by a size check, so a list that has become shorter causes no
                // error.
                if(updates.size() > i)
                {
                    updates.removeElementAt(i);
                }
                // A negative result has already been removed and stops the rest of the queue.
                if(result < 0) 
                {
                    return result;  
                }
                continue;
            }
            i++;
        } 
        return 0;
    }

    /**
     * Handles one text command and returns 1 when it is consumed, 0 to keep it queued, or -2 after
     * switching to battle.
     */
    private byte runCommand(String update)
    {

        // During a wait countdown every command except "<r>walk" is deferred by returning 0.
        if(waitTicks > 0 && !update.startsWith("<r>walk"))
            return 0;

        // The first "<a>" line starts a story: GameCore.warned is set, the icon is loaded and the
        // notice is dropped; each whole line is queued for parseStoryLine.
        if(update.startsWith("<a>"))
        {
            if(storyQueue == null)
            {
                GameCore.warned = true;
                storyQueue = new Vector();
                dialogIcon = GameCore.loadImage("dh");
                GameCore.noticeTimer = -1;
            }
            storyQueue.addElement(update);
            return 1;
        }

        // The status text starts at index 5, and loadProgress becomes the sum of its character
        // codes: "AB" gives 65 + 66 = 131.
        if(update.startsWith("<cid"))
        {
            GameCore.statusText = update.substring(5);
            GameCore.loadProgress = 0;
            for(int i = 0; i < GameCore.statusText.length(); i++)
                GameCore.loadProgress += GameCore.statusText.charAt(i);

            return 1;
        }

        if(update.startsWith("<r>bird"))
            return 1;
        // Replaces the text table with comma-separated "key|text" tokens from index 7: "<r>tns
        // 12|Gate,13|Well" gives [12, Gate, 13, Well].
        if(update.startsWith("<r>tns"))
        {
            textTable = new Vector();
            StringUtil.initTokenizer(update, 7, ",");
            String token;
            while((token = StringUtil.nextToken()) != null)
            {
                int position;
                position = token.indexOf("|");
                textTable.addElement(new Integer(Integer.parseInt(token.substring(0, position))));
                textTable.addElement(token.substring(position + 1));
            }

            return 1;
        }
        // "<r>wait N,command,caption": the count is N * 10 ticks, so N = 3 gives 30; input stays
        // locked until render sends the command.
        if(update.startsWith("<r>wait"))
        {
            StringUtil.initTokenizer(update, 8, ",");
            waitTicks = StringUtil.nextInt() * 10;
            waitTotal = waitTicks;
            pendingWaitMessage = StringUtil.nextToken();
            waitText = StringUtil.nextToken();
            GameCore.noticeTimer = -1;
            GameCore.inputLocked = true;
            return 1;
        }

        // Mode -4 blocks hero walking and survives enterMap.
        if(update.equals("<r>stop"))
        {
            moveMode = -4;
            return 1;
        }

	// Both commands unlock input and clear the notice; "noenter" also shows banner effect 0, "cnt"
	// deactivates the banner.
	if(update.equals("<r>noenter"))
        {
            GameCore.inputLocked = false;
            GameCore.noticeTimer = -1;
            GameCore.instance.banner.show(0, false);
            return 1;
        }

	if(update.equals("<r>cnt"))
        {
            GameCore.inputLocked = false;
            GameCore.noticeTimer = -1;
            GameCore.instance.banner.active = false;
            return 1;
        }


        if(update.startsWith("<r>intros"))
        {
            Actor4.loadIntros(update);
            return 1;
        }

        // "<r>npc ID:script" sets the script of that actor; nothing after the colon clears it, and
        // unknown ids are ignored.
        if(update.startsWith("<r>npc"))
        {
            int separator;
            separator = update.indexOf(":");
            Actor4 actor;
            if((actor = findActorById(Integer.parseInt(update.substring(7, separator)))) != null)
            {
                if(separator == update.length() - 1)
                    actor.npcScript = null;
                else
                    actor.npcScript = update.substring(separator + 1);
            }
            return 1;
        }


        // Character 8 is the flag after "<r>auto ": '1' sets GameCore.busy, anything else clears
        // it.
        if(update.startsWith("<r>auto"))
        {
            if(update.charAt(8) == '1')
                GameCore.busy = true;
            else
                GameCore.busy = false;

            return 1;
        }

        // Marks each listed actor id as turning, so mapIndex rotates it while it is not updated.
        if(update.startsWith("<r>turn"))
        {
            StringUtil.initTokenizer(update, 8, ",");
            String token;
            while((token = StringUtil.nextToken()) != null)
            {
                Actor4 actor;
                if((actor = findActorById(Integer.parseInt(token))) != null)
                    actor.turning = true;
            }

            return 1;
        }
        // Takes the new hero id from index 8, centres the camera with a full redraw and re-enables
        // walking; "<r>follow" does the same from index 10 with mode -3.
        if(update.startsWith("<r>walk"))
        {
            heroId = (short)Integer.parseInt(update.substring(8));
            hero = findActorById(heroId);
            if(hero != null)
                centerCameraOn(hero);
            moveMode = 0;
            return 1;
        }
        if(update.startsWith("<r>follow"))
        {
            heroId = (short)Integer.parseInt(update.substring(10));
            hero = findActorById(heroId);
            if(hero != null)
                centerCameraOn(hero);
            moveMode = -3;
            return 1;
        }
        if(update.startsWith("<r>monster"))
        {
            monsterCount = Integer.parseInt(update.substring(11));
            return 1;
        }

        // maxOffset is the count times 1000 / 150 in integer maths: 3 gives 20.
        if(update.startsWith("<r>killcycle "))
        {
            int i = Integer.parseInt(update.substring(13));
            maxOffset = ((i * 1000) / 150);
            return 1;
	}

        // Starts a battle: a banner effect (random 2 to 4) is shown if none is active, otherwise
        // the active one switches to 6; the battle screen receives the player id from index 10.
        if(update.startsWith("<r>combat"))
        {
            if(!GameCore.instance.banner.active)
            {
                GameCore.instance.banner.show(Math.abs(GameCore.random.nextInt() % 3) + 2, false);
            } else
            {
                GameCore.noticeTimer = -1;
                GameCore.instance.banner.switchTo(GameCore.instance.banner.effectType, 6);
            }
            BattleScreen4 battle = new BattleScreen4();
            GameCore.uiLayer.areaName = null;
            battle.playerId = (short)Integer.parseInt(update.substring(10));
	    Graphics bg = null;
	    // With a loaded map, the camera is clamped to the map centre and the whole map, with its
	    // overlay tiles, is drawn into frontBuffer; the battle then uses that shared image as its
	    // background.
	    if(viewWidth > 0 && viewHeight > 0)
            {
                clampCamera(mapWidth / 2 * 16 - viewWidth / 2, mapHeight / 2 * 16 - viewHeight / 2);
                redrawMap(cameraX, cameraY);
                battle.background = frontBuffer;
                bg = battle.background.getGraphics();

		drawOverlayCells(bg, cameraX / 16 - 1, (cameraX + viewWidth) / 16 + 1, cameraY / 16 - 1, (cameraY + viewHeight) / 16 + 1);
            } else
            {
                // With no map size yet, the view takes the whole screen and a fresh blank
                // background is made.
                viewWidth = GameCore.screenWidth;
                viewHeight = GameCore.screenHeight;
                battle.background = Image.createImage(viewWidth, viewHeight);
                bg  = battle.background.getGraphics();
            }

            // The "tou5" tiles are laid over the view area of the background.
            GameCore.instance.drawTiledImage(bg, "tou5", offsetX, offsetY, viewWidth, viewHeight);
	    GameCore.controller = battle;
            // Every UI layer except the main dialog is closed; i is stepped back after each
            // removal so no entry is skipped.
            for(int i = 0; i < GameCore.uiLayer.layers.size(); i++)
                if(!GameCore.uiLayer.layers.elementAt(i).equals(GameCore.uiLayer.mainDialog))
                    GameCore.uiLayer.layers.removeElementAt(i--);

            // -2 makes encodeList stop, leaving later updates for the battle controller's turn.
            return -2;
        }
        // Unhandled "<r>" commands are consumed below; hide and show set byte 10 of the listed
        // objects.
        if(update.startsWith("<r>hide"))
        {
            setObjectVisible(update, (byte)0);
            return 1;
        }
        if(update.startsWith("<r>show"))
        {
            setObjectVisible(update, (byte)1);
            return 1;
        }

        if(update.startsWith("<r>anim"))
        {
            startAnim(update);
            return 1;
        }

        // Both numeric fields are parsed and the values are dropped; a format error is printed and
        // the command is still consumed.
        if(update.startsWith("<r>exp"))
        {
            StringUtil.initTokenizer(update, 7, ",");
            try
            {
                Integer.parseInt(StringUtil.nextToken());
                Integer.parseInt(StringUtil.nextToken());
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
            return 1;
        }
        // Any other "<r>" command is consumed silently; other strings return 0 and stay queued.
        if(update.startsWith("<r>"))
            return 1;
        else
            return 0;
    }

    /**
     * Binary layout: bytes 0-1 are a big-endian payload length, byte 2 the opcode, and the fields
     * from byte 3 are read with readVarInt and readUtf8String. The method returns 1 when the
     * command is consumed, and -1 only when map data must first be requested.
     */
    private byte runBinaryCommand(byte command[])
    {
        // A command shorter than its length field plus 2 is dropped: a length of 0x00 0x05 needs
        // at least 7 bytes.
        if(command.length < 3)
            return 1;
        if(command.length < command[0] * 256 + (command[1] & 255) + 2)
            return 1;
        readPos = 3;
        // Byte 3 is 128 plus the name length, and the name starts at byte 4.
        if(command[2] == 1) // Enter room
        {
            if(command[readPos] == 0 || command.length < 7)
                return 1;
            String mapName = (new String(command, 4, (command[3] & 255) - 128)).trim();
            if("".equals(mapName))
                return 1;
            textTable = new Vector();
            // The cache key swaps the last two characters of the name for "sj": "abcxy" gives
            // "abcsj".
            String cacheKey = (new StringBuffer(mapName.substring(0, mapName.length() - 2))).append("sj").toString();
            byte data[] = null;
            // Pending data is used only if its key matches; a pending download for another key
            // leaves data null, so the map is requested again.
            if(GameCore.pendingCacheKey != null && GameCore.pendingData != null)
            {
                if(cacheKey.equals(GameCore.pendingCacheKey))
                {
                    data = GameCore.pendingData;
                    GameCore.sendMapRequest();
                }
            } else
            {
                // With nothing pending, the map is looked up in the data cache, which is given the
                // current tick.
                data = (byte[])GameCore.dataCache.get(cacheKey, GameCore.tick);
            }
            // The map is requested and resetFlag is set; encodeList removes this command and
            // enters the map later, once pendingData has arrived.
            if(data == null)
            {
                GameCore.sendCommand((new StringBuffer("#map 60 ")).append(cacheKey).toString());
                GameCore.resetFlag = true;
                GameCore.noticeTimer = 60;
		return -1;
            }
            enterMap(data);
        } else
        if(command[2] == 4)
        {
            // Opcode 4 adds actors until fewer than 7 bytes remain. Each record is a name, a
            // sprite value, a facing, an id, x and y.
            while(readPos < command.length - 6)
            {
                int labels[] = null;
                String name = readUtf8String(command, readPos);
                int spriteId;
                // A sprite value above 65500 means that many minus 65500 labels follow, each
                // truncated to short, and the first label is the sprite id.
                if((spriteId = readVarInt(command, readPos)) > 65500)
                {
                    labels = new int[spriteId - 65500];
                    for(int i1 = 0; i1 < labels.length; i1++)
                        labels[i1] = (short)readVarInt(command, readPos);

                    spriteId = labels[0];
                }
                // Facings 0, 2 and 6 map to 3 and 4 maps to 1; a result of 0 is raised to 1.
                byte facing = mapFacing(readVarInt(command, readPos));
                if(facing == 0)
                    facing = 1;
                short id = (short)readVarInt(command, readPos);
                int x = readVarInt(command, readPos);
                int y = readVarInt(command, readPos);
                addActor(name, spriteId, facing, id, x, y, labels);
            }

        } else
        if(command[2] == 5)
        {
            // Opcode 5 skips one field, then reads (id, step) pairs to the end and appends each
            // step's decimal text to that actor's path.
            readVarInt(command, readPos);
            while(readPos < command.length)
            {
                short id = (short)readVarInt(command, readPos);
                byte message = (byte)readVarInt(command, readPos);
                Actor4 actor;
                if((actor = findActorById(id)) != null)
                {
                    if(actor.path == null)
                        actor.path = "";
                    actor.path = (new StringBuffer()).append(actor.path).append(String.valueOf(message)).toString();
                }
            }

        } else
        if(command[2] == 6)
        {
            // Opcode 6 removes the listed ids, the first match of each.
            while(readPos < command.length) 
            {
                int id = readVarInt(command, readPos);
                
                removeActorById(id);

            }
        } else
        if(command[2] == 7)
        {
            // Opcode 7 reads id, x, y, two skipped fields and a facing; x and y both -1 (byte
            // 0xFF) keep the position and change only the facing.
            int actorId = readVarInt(command, readPos);
            byte x = (byte)readVarInt(command, readPos);
            byte y = (byte)readVarInt(command, readPos);
            readVarInt(command, readPos);
            readVarInt(command, readPos);
            byte facing = mapFacing((byte)readVarInt(command, readPos));
            Actor4 actor;
            if((actor = findActorById(actorId)) != null)
            {
                if(x != -1 || y != -1)
                    placeActor(actor, x, y);
                actor.direction = facing;
                // For the hero, the camera jumps to it with a full redraw.
                if(actor == hero)
                    centerCameraOn(actor);
            }
            } else
        if(command[2] == 13)
        {
            // Opcode 13 renames an actor, keeping its current id.
            Actor4 actor;
            if((actor = findActorById(readVarInt(command, readPos))) != null)
                actor.setName(readUtf8String(command, readPos), actor.id);
        } else
        if(command[2] == 15)
        {
            // Opcode 15 places the first actor on the second actor's cell, skipping two fields;
            // its facing is taken raw, without mapFacing.
            Actor4 actor1 = findActorById(readVarInt(command, readPos));
            Actor4 actor2 = findActorById(readVarInt(command, readPos));
            readVarInt(command, readPos);
            readVarInt(command, readPos);
            byte facing = (byte)readVarInt(command, readPos);
            if(actor1 != null && actor2 != null)
            {
                placeActor(actor1, actor2.cellX, actor2.cellY);
                actor1.direction = facing;
            }
            } else
        if(command[2] == 19)
        {
            // Opcode 19 replaces labels; it applies only when the count field is above 65500, and
            // the remaining fields are then label values.
            Actor4 actor = findActorById(readVarInt(command, readPos));
            int spriteCount = readVarInt(command, readPos);
            if(actor != null && spriteCount > 65500)
            {
                int labels[] = new int[spriteCount - 65500];
                for(int i = 0; i < labels.length; i++)
                    labels[i] = readVarInt(command, readPos);
                if(actor.labels == null)
                {
                    actor.labels = labels;
                } else
                {
                    // Entries equal to 0xFFFF in their low 16 bits keep the existing label; the
                    // update covers no more than the shorter of the two arrays.
                    for(int i = 0; i < actor.labels.length && i < labels.length; i++)
                    {
                        if((labels[i] & 65535) == 65535)
                            continue;
                        actor.labels[i] = labels[i];
                    }
                }
                // Label 0 also serves as the sprite id.
                actor.spriteId = (short)actor.labels[0];
            }
        } else
        if(command[2] == 23)
        {
            // Opcodes 23, 25 and 27 patch the grid in place: bytes 0-1 (base), bytes 2-3 (upper
            // tile and flags) or byte 3 alone, for (x, y) records to the end. clickableCells is
            // left as loadMap built it.
            while(readPos < command.length)
            {
                byte x = (byte)readVarInt(command, readPos);
                byte y = (byte)readVarInt(command, readPos);
                byte a = (byte)readVarInt(command, readPos);
                byte b = (byte)readVarInt(command, readPos);
                tileData[(y * mapWidth + x) * 4 + 0] = a;
                tileData[(y * mapWidth + x) * 4 + 1] = b;
            }
            } else
        if(command[2] == 25)
        {
            while(readPos < command.length)
            {
                byte x = (byte)readVarInt(command, readPos);
                byte y = (byte)readVarInt(command, readPos);
                byte a = (byte)readVarInt(command, readPos);
                byte b = (byte)readVarInt(command, readPos);
                tileData[(y * mapWidth + x) * 4 + 2] = a;
                tileData[(y * mapWidth + x) * 4 + 3] = b;
            }
            } else
        if(command[2] == 27)
        {
            while(readPos < command.length)
            {
                byte x = (byte)readVarInt(command, readPos);
                byte y = (byte)readVarInt(command, readPos);
                byte status = (byte)readVarInt(command, readPos);
                tileData[(y * mapWidth + x) * 4 + 3] = status;
            }
            } else
        if(command[2] == 29)
        {
            // Opcode 29 sets trigger ids by cell: an existing record at (x, y) is overwritten,
            // otherwise the array grows by one 4-byte record.
            while(readPos < command.length) 
            {
                byte x = (byte)readVarInt(command, readPos);
                byte y = (byte)readVarInt(command, readPos);
                short triggerId = (short)readVarInt(command, readPos);
                boolean flag = false;
                for(int i = 0; i < triggerData.length / 4; i++)
                    if(triggerData[i * 4 + 0] == x && triggerData[i * 4 + 1] == y)
                    {
                        triggerData[i * 4 + 2] = (byte)(triggerId & 255);
                        triggerData[i * 4 + 3] = (byte)((triggerId >> 8) & 255);
                        flag = true;
                        break;
                    }

                if(!flag)
                {
                    byte newTriggerData[] = new byte[triggerData.length + 4];
                    System.arraycopy(triggerData, 0, newTriggerData, 0, triggerData.length);
                    newTriggerData[triggerData.length + 0] = x;
                    newTriggerData[triggerData.length + 1] = y;
                    newTriggerData[triggerData.length + 2] = (byte)(triggerId & 255);
                    newTriggerData[triggerData.length + 3] = (byte)((triggerId >> 8) & 255);
                    triggerData = newTriggerData;
                }
            }

        } else
        if(command[2] == 31)
        {
            // Opcode 31 sets the overhead sprite, frame and x offset of an actor, or sets no
            // sprite (-1) when no fields follow the id.
            Actor4 actor;
            if((actor = findActorById(readVarInt(command, readPos))) != null)
                if(readPos < command.length)
                {
                    actor.overheadSpriteId = (short)readVarInt(command, readPos);
                    actor.overheadFrame = (byte)readVarInt(command, readPos);
                    actor.overheadOffsetX = (byte)readVarInt(command, readPos);
                } else
                {
                    actor.overheadSpriteId = -1;
                }
        }
        // Every binary command except the early map request counts as consumed, including unknown
        // opcodes.
        return 1;
    }

    /**
     * Runs one step of the story. It returns 0 while an action or line is active and -1 once the
     * queue is empty with no action running, after telling the server that the story has ended.
     */
    private byte advanceStory()
    {
        if(currentAction != null)
        {
            // Shake: each step removes the previous translation, picks new offsets in -3..3
            // (nextInt() % 4 can be negative) and applies them; on the last step the offsets stay
            // removed.
            if(currentAction[0] == 1)
            {
                currentAction[1]--;
                GameCore.bufferGraphics.translate(-shakeX, -shakeY);
                shakeX = GameCore.random.nextInt() % 4;
                shakeY = GameCore.random.nextInt() % 4;
                if(currentAction[1] != 0)
                {
                    GameCore.bufferGraphics.translate(shakeX, shakeY);
                } else
                {
                    currentAction = null;
                    shakeX = 0;
                    shakeY = 0;
                }
                
            } else
            if(currentAction[0] == 2)
            {
                // Pan: each call covers 1/n of the remaining distance with n counting down, so 64
                // pixels over n = 4 moves 16 per call; at n = 0 it snaps to the target.
                if(currentAction[1] <= 0)
                {
                    clampCamera(currentAction[2], currentAction[3]);
                    currentAction = null;
                } else
                {
                    clampCamera(cameraX + (currentAction[2] - cameraX) / currentAction[1], cameraY + (currentAction[3] - cameraY) / currentAction[1]);
                    currentAction[1]--;
                }
                
            } else
            if(currentAction[0] == 3)
            {
                // Dialog wait: when the count runs out, every layer except the main dialog is
                // closed; the action also ends as soon as no layers remain.
                currentAction[1]--;
                if(currentAction[1] <= 0)
                {
                    for(int i = 0; i < GameCore.uiLayer.layers.size(); i++)
                        if(!GameCore.uiLayer.layers.elementAt(i).equals(GameCore.uiLayer.mainDialog))
                        {
                            GameCore.uiLayer.layers.removeElementAt(i--);
                        }

                    GameCore.uiLayer.open = false;
                    currentAction = null;
                }
                if(GameCore.uiLayer.layers.size() == 0)
                    currentAction = null;
            } else
            if(currentAction[0] == 4)
            {
                // Type 5 has no branch here, so it lasts until currentAction is cleared elsewhere,
                // for example by redrawMap through centerCameraOn.
                currentAction[1]--;
                if(currentAction[1] <= 0)
                {
                    currentAction = null;
                }
            }
        }
	// New lines are taken only after the current action has finished.
	if(currentAction != null)
            return 0;
        // Queue empty: "storyend" is sent, with the name set by 'n' if any; warned is cleared and
        // the camera goes back to the hero.
        if(storyQueue.size() <= 0)
        {
            hintVisible = true;
            if(endStoryName == null)
            {
                GameCore.sendCommand("storyend");
            } else
            {
                GameCore.sendCommand((new StringBuffer("storyend ")).append(endStoryName).toString());
                endStoryName = null;
            }
            GameCore.warned = false;
            clampCamera(hero.posX * 8 - viewWidth / 2, hero.posY * 8 - viewHeight / 2);
            return -1;
        }
        String storyLine;
        // Lines that start no action run immediately, so several may be applied in one call until
        // one starts an action or the queue empties.
        do
        {
            storyLine = (String)storyQueue.firstElement();
            currentAction = parseStoryLine(storyLine);
            storyQueue.removeElement(storyLine);
        } while(currentAction == null && storyQueue.size() > 0);
        return 0;
    }

    /**
     * Lines look like "<a>X args": character 3 is the type and the arguments start at index 5. The
     * result is the new action array, or null (left by advanceStory) for instant types.
     */
    private int[] parseStoryLine(String storyLine)
    {
        char actionType;
        // 's': "<a>s T message" shows the message as text if it starts with "<pmg", otherwise as a
        // dialog, and keeps input unlocked; a T of 0 or less is stored as -1.
        if((actionType = storyLine.charAt(3)) == 's')
        {
            int timeIdx = 0;
            timeIdx = storyLine.indexOf(" ", 5);
            int time = Integer.parseInt(storyLine.substring(5, timeIdx));
            currentAction = new int[2];
            currentAction[0] = 3;
            currentAction[1] = time > 0 ? time : -1;
            String message;
            if((message = storyLine.substring(timeIdx + 1)).startsWith("<pmg"))
                GameCore.uiLayer.showText(message);
            else
                GameCore.uiLayer.showDialog(message);
            GameCore.inputLocked = false;
            return currentAction;
        }
        // 'k': shake for the given number of steps, 4 if it is below 1.
        if(actionType == 'k')
        {
            currentAction = new int[4];
            currentAction[0] = 1;
            currentAction[1] = Integer.parseInt(storyLine.substring(5));
            if(currentAction[1] < 1)
                currentAction[1] = 4;
            shakeX = shakeY = 0;
            currentAction[2] = shakeX;
            GameCore.inputLocked = true;
            return currentAction;
        }
        // 'f' and 'z': "<a>f T X Y" pans over T steps (4 if below 1); 'f' centres cell (X, Y) in
        // the view and 'z' moves by X and Y cells from the camera.
        if(actionType == 'f' || actionType == 'z')
        {
            int timeIdx = 0;
            timeIdx = storyLine.indexOf(" ", 5);
            currentAction = new int[4];
            currentAction[0] = 2;
            
            currentAction[1] = Integer.parseInt(storyLine.substring(5, timeIdx));
            if(currentAction[1] < 1)
                currentAction[1] = 4;
            int idx2 = storyLine.indexOf(" ", timeIdx + 1);
            currentAction[2] = Integer.parseInt(storyLine.substring(timeIdx + 1, idx2));
            currentAction[3] = Integer.parseInt(storyLine.substring(idx2 + 1));
            if(actionType == 'z')
            {
                currentAction[2] = currentAction[2] * 16 + cameraX;
                currentAction[3] = currentAction[3] * 16 + cameraY;
            } else
            {
                // For 'f' with X = 10 and a view 240 wide, the target x is 160 - 120 = 40.
                currentAction[2] = currentAction[2] * 16 - viewWidth / 2;
                currentAction[3] = currentAction[3] * 16 - viewHeight / 2;
            }
            // When the x target differs from the camera, the y target is reset to the current
            // camera y, so such a pan moves on x only.
            if(currentAction[2] != cameraX)
                currentAction[3] = cameraY;
            GameCore.inputLocked = true;
            return currentAction;
        }
        // 'c': "<a>c name sprite facing id x y" adds an actor; sprite 0 copies the hero's sprite.
        if(actionType == 'c')
        {
            int commaPos[] = new int[4];
            commaPos[0] = storyLine.indexOf(" ", 5);
            String name = storyLine.substring(5, commaPos[0]);
            commaPos[1] = storyLine.indexOf(" ", commaPos[0] + 1);
            int spriteId = Integer.parseInt(storyLine.substring(commaPos[0] + 1, commaPos[1]));
            if(spriteId == 0)
                spriteId = hero.spriteId;
            commaPos[2] = storyLine.indexOf(" ", commaPos[1] + 1);
            int facing = Integer.parseInt(storyLine.substring(commaPos[1] + 1, commaPos[2]));
            commaPos[3] = storyLine.indexOf(" ", commaPos[2] + 1);
            int actorId = Integer.parseInt(storyLine.substring(commaPos[2] + 1, commaPos[3]));
            int endIdx = storyLine.indexOf(" ", commaPos[3] + 1);
            int x = Integer.parseInt(storyLine.substring(commaPos[3] + 1, endIdx));
            int y = Integer.parseInt(storyLine.substring(endIdx + 1));
            addActor(name, spriteId, facing, actorId, x, y, null);
        } else
        if(actionType == 'n')
            endStoryName = storyLine.substring(5);
        else
        if(actionType == 'd')
            removeActorById(Integer.parseInt(storyLine.substring(5)));
        else
        if(actionType == 'm')
        {
            // 'm': "<a>m id steps" appends the text after the last space to that actor's path and
            // locks input.
            Actor4 actor;
            int i = storyLine.lastIndexOf(32);
            if((actor = findActorById(Integer.parseInt(storyLine.substring(5, i)))) != null)
            {
                if(actor.path == null)
                    actor.path = "";
                actor.path = (new StringBuffer()).append(actor.path).append(storyLine.substring(i + 1)).toString();
            }
            GameCore.inputLocked = true;
        } else
        if(actionType == 'a')
        {
            // 'a': forwards the rest with a "~t l " prefix and starts action type 5, which waits
            // for the server.
            GameCore.sendCommand((new StringBuffer("~t l ")).append(storyLine.substring(5)).toString());
            GameCore.inputLocked = true;
            currentAction = new int[2];
            currentAction[0] = 5;
            GameCore.noticeTimer = 60;
            GameCore.instance.banner.show(1, false);
        } else if(actionType == 'w')
        {
            // 'w': plain wait for the given number of steps.
            currentAction = new int[2];
            currentAction[0] = 4;
            currentAction[1] = Integer.parseInt(storyLine.substring(5));
            GameCore.inputLocked = true;
        }
        else
        if(actionType == 'p')
        {
            // 'p' appends steps to the hero's path; 'l' unlocks input, 'r' sends the rest as a
            // command and 'h' hides the story icon.
            if(hero == null)
                hero = findActorById(heroId);
            if(hero != null)
            {
                if(hero.path == null)
                    hero.path = "";
                hero.path = (new StringBuffer()).append(hero.path).append(storyLine.substring(5)).toString();
            }
            GameCore.inputLocked = true;
        } else
        if(actionType == 'l')
            GameCore.inputLocked = false;
        else
        if(actionType == 't')
        {
            char overlayId;
            // 't': '0' removes the overlay and drops three cached images; any other character c
            // selects the overlay image "tou" + c.
            if((overlayId = storyLine.charAt(5)) == '0')
            {
                overlayName = null;
                GameCore.imageMap.remove("tou3");
                GameCore.imageMap.remove("tou7");
                GameCore.imageMap.remove("toua");
            } else
            {
                overlayName = (new StringBuffer("tou")).append(overlayId).toString();
            }
        } else
        if(actionType == 'r')
            GameCore.sendCommand(storyLine.substring(5));
        else
        if(actionType == 'h')
            hintVisible = false;
        // Unknown types do nothing and return the current value, which is null here.
        return currentAction;
    }

    /**
     * Creates a visible actor standing on its target. Cell coordinates are doubled into half-cell
     * positions, so cell (3, 4) becomes (6, 8).
     */
    private void addActor(String name, int spriteId, int facing, int actorId, int x, int y, int labels[])
    {
        Actor4 actor = new Actor4();
        actor.visible = true;
        actor.setName(name, actorId);
        actor.spriteId = (short)spriteId;
        // Height falls back to 32 when the sprite is not available yet; drawActorSprite updates it
        // later.
        if(Actor4.getSprite(actor.spriteId) != null)
            actor.height = Actor4.getSprite(actor.spriteId).height;
        else
            actor.height = 32;
        actor.width = 32;
        if(labels != null)
            actor.labels = labels;
        actor.direction = (byte)facing;
        actor.id = (short)actorId;
        actor.cellX = x;
        actor.cellY = y;
        actor.posX = actor.cellX * 2;
        actor.posY = actor.cellY * 2;
        actor.targetX = actor.posX;
        actor.targetY = actor.posY;
        // For ids outside 0..4096 the bits from bit 12 up select one of eight palette colors:
        // 0x3005 gives color 3.
        if(actor.id < 0 || actor.id > 4096)
        {
            // the upper bits of the id pick the name colour
            actor.nameColors[0] = getPaletteColor(actor.id >> 12);
            // The stored id then keeps only its low 12 bits: 0x3005 becomes 5.
            actor.id &= 4095;
        }
        actors.addElement(actor);
    }

    /**
     * Tokens after index 8 are object ids; the first record whose byte 11 matches gets byte 10 set
     * to the flag (0 hides, 1 shows).
     */
    private void setObjectVisible(String message, byte show)
    {
        StringUtil.initTokenizer(message, 8, ",");
        String token;
        while((token = StringUtil.nextToken()) != null)
        {
            int objectId = Integer.parseInt(token);
            for(int i = 0; i < objectRecords.length / 12; i++)
            {
                if((objectRecords[i * 12 + 11] & 255) != objectId)
                    continue;
                objectRecords[i * 12 + 10] = show;
                break;
            }
        }

    }

    /**
     * "<r>anim id,mode,x,y" from index 8; exactly four integer fields are required.
     */
    private void startAnim(String message)
    {
        animParams = new int[4];
        StringUtil.initTokenizer(message, 8, ",");
        for(int i = 0; i < animParams.length; i++)
            animParams[i] = Integer.parseInt(StringUtil.nextToken());

    }

    /**
     * Moves the first object whose id byte matches params[0]; objects not found are skipped.
     */
    private void moveObject(int params[], boolean immediate)
    {
        int index = -1;
        for(int i = 0; i < objectRecords.length / 12; i++)
        {
            if((objectRecords[i * 12 + 11] & 255) != params[0])
                continue;
            index = i * 12;
            break;
        }

        if(index == -1)
            return;
        int xxx = (objectRecords[index + 4] & 255) + ((objectRecords[index + 5] & 255) << 8);
        int yyy = (objectRecords[index + 6] & 255) + ((objectRecords[index + 7] & 255) << 8);
        // Mode 0 steps 8 pixels per axis per call until within 8 pixels; from 100 toward 130 it
        // goes 108, 116, 124 and stops there. Other modes, or immediate, jump to the target.
        if(params[1] == 0 && !immediate)
        {
            if(Math.abs(xxx - params[2]) >= 8)
                xxx += xxx <= params[2] ? 8 : -8;
            if(Math.abs(yyy - params[3]) >= 8)
                yyy += yyy <= params[3] ? 8 : -8;
        } else
        {
            xxx = params[2];
            yyy = params[3];
        }
        // Positions are stored back as little-endian 16-bit values in record bytes 4-7.
        objectRecords[index + 4] = (byte)(xxx & 255);
        objectRecords[index + 5] = (byte)((xxx >> 8) & 255);
        objectRecords[index + 6] = (byte)(yyy & 255);
        objectRecords[index + 7] = (byte)((yyy >> 8) & 255);
        if(Math.abs(xxx - params[2]) <= 8)
            Math.abs(yyy - params[3]);
    }

    /**
     * Draws every cell in view into frontBuffer and clears mapDirty; callers set lastCameraX/Y so
     * the next drawMapLayer can show the buffer unchanged.
     */
    private void redrawMap(int cx, int cy)
    {
        mapDirty = false;
        frontGraphics = frontBuffer.getGraphics();
        frontGraphics.setFont(GameCore.font);
        frontGraphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
	frontGraphics.setColor(0);
	frontGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        int y = 0;
        int x = 0;
        // Same padded cell range as render: one extra cell on each side.
        int startX = cx / 16 - 1;
        int stopX = (cx + viewWidth) / 16 + 1;
        int startY = cy / 16 - 1;
        int stopY = (cy + viewHeight) / 16 + 1;
        
        for(int i = startY; i < stopY; i++)
        {
            if(i < 0 || i >= mapHeight)
                continue;
            y = i * 16 - cy;
            for(int j = startX; j < stopX; j++)
            {
                if(j < 0 || j >= mapWidth)
                    continue;
                x = j * 16 - cx;
                if(x < -16 || x > viewWidth || y < -16 || y > viewHeight)
                    continue;
                drawCell(frontGraphics, j, i, x + offsetX, y + offsetY);
            }
        }
        // A running notice timer is cancelled on each full redraw.
        if(GameCore.noticeTimer > 0)
            GameCore.noticeTimer = -1;
        // Clears any running story action; this is what ends a type 5 wait.
        currentAction = null;
    }

    /**
     * Shows the map from the cached buffer. If the camera moved, it scrolls the old image, draws
     * only the cells that came into view, and swaps the buffers.
     */
    private void drawMapLayer(Graphics g, int startX, int stopX, int startY, int stopY)
    {
        // Before the first redrawMap there is no valid cached frame to show.
        if (mapDirty) return;

        // With the camera unchanged, the cached frame is copied as it is.
        if(cameraX == lastCameraX && cameraY == lastCameraY)
        {
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.drawImage(frontBuffer, 0, 0, 20);
            return;
        }
        
        // scroll the old frame and redraw only the cells that came into view
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(GameCore.font);
        backGraphics = backBuffer.getGraphics();
        // First the whole old frame is copied so the margins outside the view survive, then the
        // old frame is copied again, shifted by the camera change and clipped to the view.
        backGraphics.drawImage(frontBuffer, 0, 0, 20);
        backGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
        backGraphics.drawImage(frontBuffer, lastCameraX - cameraX, lastCameraY - cameraY, 20);
        int y = 0;
        int x = 0;
        // Only the newly exposed strip is redrawn: moving from x 0 to 16 with a view of 240
        // redraws columns 15 to 17.
        if(cameraX != lastCameraX)
        {
            if(lastCameraX - cameraX > 0)
            {
                stopX = lastCameraX / 16;
            } else
            {
                startX = (lastCameraX + viewWidth) / 16;
            }
            lastCameraX = cameraX;
        }
        if(cameraY != lastCameraY)
        {
            if(lastCameraY - cameraY > 0)
            {
                stopY = lastCameraY / 16;
            } else
            {
                startY = (lastCameraY + viewHeight) / 16;
            }
            lastCameraY = cameraY;
        }
        // Inclusive bounds here, unlike redrawMap, and cells with any pixel outside the view are
        // skipped.
        for(int i = startY; i <= stopY; i++)
        {
            if(i < 0 || i >= mapHeight)
                continue;
            y = i * 16 - cameraY;
            for(int j = startX; j <= stopX; j++)
            {
                if(j < 0 || j >= mapWidth)
                    continue;
                x = j * 16 - cameraX;
                if(x <= -16 || x >= viewWidth || y <= -16 || y >= viewHeight)
                    continue;
                drawCell(backGraphics, j, i, x + offsetX, y + offsetY);
            }
        }

        // The patched back buffer becomes the front buffer; the old front buffer becomes the back
        // buffer for the next scroll.
        Image tmp = frontBuffer;
        frontBuffer = backBuffer;
        backBuffer = tmp;
        Graphics gTmp = frontGraphics;
        frontGraphics = backGraphics;
        backGraphics = gTmp;
	g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.drawImage(frontBuffer, 0, 0, 20);
    }

    /**
     * Draws cell (x, y) at screen (xx, yy): the base layer first, then the upper tile unless that
     * tile is flagged as an overlay.
     */
    private void drawCell(Graphics g, int x, int y, int xx, int yy)
    {
        int pos = (y * mapWidth + x) * 4;
        int tmpsetIdx;
        // Tile-set bases draw the frame in byte 1 and are animated by the tick.
        if((tmpsetIdx = tileData[pos] & 15) < 15)
        {
	    tileSets[tmpsetIdx].draw(g, xx, yy, tileData[pos + 1], GameCore.tick);
        } else
        {
            int index;
            g.setClip(xx, yy, 16, 16);
            // Table bases are clipped to one cell, and 255 means no base.
            if((index = tileData[pos + 1] & 255) < 255)
            {
                int tileIndex = tileIndexes[index];
                // Sheet tile: sheet is number >> 6, column number & 7, row (number & 63) >> 3;
                // tile 75 is sheet 1, column 3, row 1, so the sheet is drawn 48 to the left and 16
                // up.
                if(tileIndex < 512)
                {
                    int ximg = tileIndex & 63 & 7;
                    int yimg = (tileIndex & 63) >> 3;
                    g.drawImage(tileImages[tileIndex >> 6], xx - 16 * ximg, yy - 16 * yimg, 20);
		} else
                {
                    // Strip tile: strips hold 16 tiles in one row, so 530 is strip 1, column 2.
                    tileIndex -= 512;
                    int ximg = tileIndex % 16;
                    g.drawImage(bigTileImages[tileIndex / 16], xx - 16 * ximg, yy, 20);
                }
            }
        }
        // Overlay-flagged upper tiles are left for drawOverlayCells, after the actors.
        if((tileData[pos + 3] & 128) == 0)
            drawCellTile(g, x, y, xx, yy, GameCore.tick);
    }

    /**
     * Draws every animated cell in view over the cached frame, with both layers redrawn at the
     * current tick.
     */
    private void drawClickableCells(Graphics g)
    {
        for(int i = 0, len = clickableCells.size(); i < len; i++)
        {
            byte position[] = (byte[])clickableCells.elementAt(i);
            int y = position[1] * 16 - cameraY;
            int x;
            if((x = position[0] * 16 - cameraX) > -16 && x < viewWidth && y > -16 && y < viewHeight)
                drawCell(g, position[0], position[1], x + offsetX, y + offsetY);
        }

    }

    /**
     * Draws the visible objects at their pixel positions, using the image index stored in record
     * byte 0.
     */
    private void drawObjects(Graphics g)
    {
        for(int i = 0; i < objectRecords.length / 12; i++)
        {
            int offset = i * 12;
            // Byte 10 of 0 means hidden.
            if(objectRecords[offset + 10] == 0)
                continue;
            int xx = (objectRecords[offset + 4] & 255) + ((objectRecords[offset + 5] & 255) << 8);
            int yy = (objectRecords[offset + 6] & 255) + ((objectRecords[offset + 7] & 255) << 8);
            xx -= cameraX;
            yy -= cameraY;

            // Objects wholly outside the view, by their width and height, are skipped.
            if(xx <= -(objectRecords[offset + 8] & 255) || xx >= viewWidth || yy <= -(objectRecords[offset + 9] & 255) || yy >= viewHeight)
                continue;
            g.setClip(xx, yy, objectRecords[offset + 8] & 255, objectRecords[offset + 9] & 255);
            Image image = (Image)objectImages.elementAt(objectRecords[offset]);
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.drawImage(image, xx + offsetX, yy + offsetY, 20);
        }

    }

    /**
     * Second pass over the cells in view that draws only the upper tiles flagged in bit 7 of byte
     * 3, so they appear in front of actors.
     */
    private void drawOverlayCells(Graphics g, int startX, int stopX, int startY, int stopY)
    {
        for(int y = startY; y < stopY + 1; y++)
        {
            if(y < 0 || y >= mapHeight)
                continue;
            int yOffset = y * 16 - cameraY;
            for(int x = startX; x < stopX + 1; x++)
                if(x >= 0 && x < mapWidth)
                {
                    int xOffset;
                    if((xOffset = x * 16 - cameraX) <= -16 || xOffset >= viewWidth || yOffset <= -16 || yOffset >= viewHeight)
                        continue;
                    int flag = (y * mapWidth + x) * 4;
                    if((tileData[flag + 3] & 128) > 0)
                        drawCellTile(g, x, y, xOffset + offsetX, yOffset + offsetY, GameCore.tick);
                }

        }

    }

    /**
     * Draws the upper tile of a cell. Animated tiles cycle through frames+1 consecutive tile
     * numbers, changing every 2 ticks.
     */
    private void drawCellTile(Graphics g, int x, int y, int xx, int yy, int ticks)
    {
        int pos = (y * mapWidth + x) * 4;
        int bl;
        // 255 in byte 2 means no upper tile.
        if((bl = tileData[pos + 2] & 255) == 255)
            return;
        int tileIndex = tileIndexes[bl];
        g.setClip(xx, yy, 16, 16);
        if(tileIndex >= 512)
        {
            if(tileFrames[bl] > 0)
            {
                // Frame offset is (ticks / 2) % (frames + 1): with 3 extra frames at tick 10 it is
                // 5 % 4 = 1, so the tile after the base.
                tileIndex = (tileIndex - 512) + (ticks / 2) % (tileFrames[bl] + 1);
                g.drawImage(bigTileImages[tileIndex / 16], xx - 16 * (tileIndex % 16), yy, 20);
            } else
            {
                tileIndex -= 512;
                g.drawImage(bigTileImages[tileIndex / 16], xx - 16 * (tileIndex % 16), yy, 20);
            }
            return;
        }
        
        // Sheet tiles use the same sheet, column and row split as drawCell.
        if(tileFrames[bl] > 0)
        {
            tileIndex += (ticks / 2) % (tileFrames[bl] + 1);
            g.drawImage(tileImages[tileIndex >> 6], xx - 16 * ((tileIndex & 63) & 7), yy - 16 * ((tileIndex & 63) >> 3), 20);
        } else
        {
            g.drawImage(tileImages[tileIndex >> 6], xx - 16 * ((tileIndex & 63) & 7), yy - 16 * ((tileIndex & 63) >> 3), 20);
        }
    }

    /**
     * Draws a visible actor's sprite, lowered by the height of its cell. The actor's height is
     * updated from the sprite actually drawn.
     */
    private void drawActorSprite(Graphics g, Actor4 actor, int xx, int yy)
    {
        int yOffset;
        Sprite3 sprite;
        if(actor.visible && actor.spriteId != -1 )
        {
            // The high nibble of the cell's first byte is a height; values 12 to 15 count as -3 to
            // 0.
            yOffset = tileData[(actor.cellX + actor.cellY * mapWidth) * 4] >> 4 & 15;
            if(yOffset > 11)
                yOffset -= 15;
            // The sprite moves down by 16 minus the height: a nibble of 13 counts as -2 and gives
            // 18.
            yy += 16 - yOffset;
            if((sprite = Actor4.getSprite(actor.spriteId)) != null)
            {
		sprite.draw(g, actor.labels, xx, yy, actor.direction, GameCore.tick);
                actor.height = sprite.height;
                return;
            }
	    // Sprite 20 with fixed labels stands in when the actor's own sprite is unavailable more
	    // than 50 ticks after the map loaded.
	    if(GameCore.tick > backBufferDirty + 50) // Draw substitute sprite
	    {
                Sprite3 substitute = Actor4.getSprite(20);
		substitute.draw(g, new int[]{11, 201, 301, 0, 0, 0, 101}, xx, yy, 0, GameCore.tick);
		actor.height = substitute.height;
            }
        }

    }

    /**
     * Draws an actor's name with a black shadow one pixel down and right, lifted by the cell
     * height and the actor's height. GameCore.lastByte picks who gets a name.
     */
    private void drawActorName(Graphics g, Actor4 actor, int xx, int yy)
    {

	if(tileData == null)
	    return;
        // Same height nibble rule as drawActorSprite.
        int yOffset = tileData[(actor.cellX + actor.cellY * mapWidth) * 4] >> 4 & 15;
        if(yOffset > 11)
            yOffset -= 15;    // Adjust char name under sprite according to height in map
        yy += 12 - yOffset;
        yy = yy - actor.height - GameCore.fontHeight + 5;
        // Mode 0 shows the hero's two name lines and the first line of actors with id 1000 or
        // more; mode 1 shows two lines for ids below 1000 and one for the rest; other modes show
        // none.
        if(GameCore.lastByte == 0)
        {
            if(actor == hero)
            {
                if(actor.nameLines[0] != null)
                {
                    GameCore.drawTextLine(g, xx + 9, yy + 1, actor.nameLines[0], 0, 17);
                    GameCore.drawTextLine(g, xx + 8, yy, actor.nameLines[0], actor.nameColors[0], 17);
                }
                if(actor.nameLines[1] != null)
                {
                    GameCore.drawTextLine(g, xx + 9, (yy + 1) - GameCore.fontHeight, actor.nameLines[1], 0, 17);
                    GameCore.drawTextLine(g, xx + 8, yy - GameCore.fontHeight, actor.nameLines[1], actor.nameColors[1], 17);
                }
            } else
            if(actor.id >= 1000 && actor.nameLines[0] != null)
            {
                GameCore.drawTextLine(g, xx + 9, yy + 1, actor.nameLines[0], 0, 17);
                GameCore.drawTextLine(g, xx + 8, yy, actor.nameLines[0], actor.nameColors[0], 17);
            }
        } else
        if(GameCore.lastByte == 1)
        {
            if(actor.id < 1000)
            {
                if(actor.nameLines[0] != null)
                {
                    GameCore.drawTextLine(g, xx + 9, yy + 1, actor.nameLines[0], 0, 17);
                    GameCore.drawTextLine(g, xx + 8, yy, actor.nameLines[0], actor.nameColors[0], 17);
                }
                if(actor.nameLines[1] != null)
                {
                    GameCore.drawTextLine(g, xx + 9, (yy + 1) - GameCore.fontHeight, actor.nameLines[1], 0, 17);
                    GameCore.drawTextLine(g, xx + 8, yy - GameCore.fontHeight, actor.nameLines[1], actor.nameColors[1], 17);
                }
            } else
            if(actor.nameLines[0] != null)
            {
                GameCore.drawTextLine(g, xx + 9, yy + 1, actor.nameLines[0], 0, 17);
                GameCore.drawTextLine(g, xx + 8, yy, actor.nameLines[0], actor.nameColors[0], 17);
            }
        }
    }

    /**
     * Loads the map and resets per-map state, then picks the banner effect to show.
     */
    private void enterMap(byte mapData[])
    {
        loadMap(mapData);
        // Mode -4 set by "<r>stop" survives entering a new map.
        if(moveMode != -4)
            moveMode = 0;
        actionDeadline = -1;
        GameCore.uiLayer.currentTarget = null;
        monsterCount = 0;
        GameCore.inputLocked = false;
        // If banner effect 1 is active it is replaced by effect 0; otherwise effect 5 is shown.
        if(GameCore.instance.banner.effectType == 1 && GameCore.instance.banner.active)
        {
            GameCore.instance.banner.show(0, false);
            return;
        }
        GameCore.instance.banner.show(5, false);
    }

    /**
     * Moves an actor one half cell toward its target, handling x before y, and stays inside the
     * map; the result is always 2.
     */
    private byte moveActorTowardTarget(Actor4 actor)
    {
        // Moving left and at the left edge nothing changes.
        if(actor.targetX < actor.posX)
        {
            if(actor.posX <= 0)
                return 2;
            actor.posX--;
            actor.cellX = actor.posX / 2;
        } else
        {
            if(actor.targetX > actor.posX)
            {
                // Moving right faces 4; at the right edge nothing moves but x still takes priority
                // over y.
                if(actor.posX < (mapWidth - 1) * 2)
                {
                    actor.posX++;
                    actor.cellX = actor.posX / 2;
                    actor.direction = 4;
                }
                return 2;
            }
            // Vertical steps face 4 if the actor already faced 3 or 4, otherwise 2.
            if(actor.targetY < actor.posY)
            {
                if(actor.posY > 0)
                {
                    actor.posY--;
                    actor.cellY = actor.posY / 2;
                    if(actor.direction != 3 && actor.direction != 4)
                    {
                        actor.direction = 2;
                        return 2;
                    }
                    actor.direction = 4;
                }
                return 2;
            }
            // Already at the target, or at the bottom edge, nothing changes.
            if(actor.targetY <= actor.posY || actor.posY >= (mapHeight - 1) * 2)
                return 2;
            actor.posY++;
            actor.cellY = actor.posY / 2;
            if(actor.direction == 3 || actor.direction == 4)
            {
                actor.direction = 4;
                return 2;
            }
        }
        // Reached by left steps and by down steps from other facings.
        actor.direction = 2;
        return 2;
    }

    /**
     * Jumps an actor to a cell, setting both position and target so it stands still; an existing
     * path is emptied.
     */
    private static byte placeActor(Actor4 actor, int x, int y)
    {
        actor.cellX = x;
        actor.cellY = y;
        actor.targetX = x * 2;
        actor.targetY = y * 2;
        actor.posX = actor.targetX;
        actor.posY = actor.targetY;
        if(actor.path != null)
            actor.path = "";
        return 1;
    }

    /**
     * Removes only the first actor with that id.
     */
    private void removeActorById(int id)
    {
        for(int i = 0; i < actors.size(); i++)
        {
            Actor4 actor = (Actor4)actors.elementAt(i);
            if(actor.id == id)
            {
                actors.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Keeps the view inside the map: a map 20 cells (320 pixels) wide with a 240 view allows
     * cameraX 0 to 80, and a map narrower than the screen only allows 0.
     */
    private void clampCamera(int x, int y)
    {
        cameraX = x;
        cameraY = y;
        if(cameraX < 0)
            cameraX = 0;
        else if(cameraX > mapWidth * 16 - viewWidth)
            cameraX = mapWidth * 16 - viewWidth;
        if(cameraY < 0)
        {
            cameraY = 0;
            return;
        }
        if(cameraY > mapHeight * 16 - viewHeight)
            cameraY = mapHeight * 16 - viewHeight;
    }

    /**
     * Centres on the actor's cell, redraws the full buffer and marks it current, so the next
     * drawMapLayer copies it without scrolling.
     */
    private void centerCameraOn(Actor4 actor)
    {
        clampCamera(actor.cellX * 16 - viewWidth / 2, actor.cellY * 16 - viewHeight / 2);
        redrawMap(cameraX, cameraY);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Scans from the end, so after render's sort the match furthest down the list is returned when
     * ids repeat.
     */
    private Actor4 findActorById(int id)
    {
        for(int i = actors.size() - 1; i >= 0; i--)
        {
            Actor4 actor = (Actor4)actors.elementAt(i);
            if(actor.id == id)
                return actor;
        }
        return null;
    }

    /**
     * Coordinates are in half cells. Only points with both coordinates even (on a cell), or with
     * either coordinate at most 2, are checked.
     */
    public final boolean interactAt(int x, int y)
    {
        if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            for(int i = 0; i < actors.size(); i++)
            {
                Actor4 actor = (Actor4)actors.elementAt(i);
                // Only actors with id 1000 or more react, handled the same way as a tap in
                // checkActorTouch.
                if(actor.cellX == x / 2 && actor.cellY == y / 2 && actor.id >= 1000)
                {
                    String command = actor.getTalkText();
                    GameCore.dragPos = null;
                    actionDeadline = -1;
                    if(command != null)
                    {
                        if(GameCore.uiLayer.layers.size() == 0)
                            GameCore.pendingMessages.addElement(command);
                    } else
                    {
                        GameCore.inputLocked = true;
                        GameCore.sendCommand((new StringBuffer("o 1 ")).append(actor.id).toString());
                        GameCore.noticeTimer = 60;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the trigger id at a half-cell point that fires for the given direction, or 0 for
     * none; the cell rule is the same as in interactAt.
     */
    public final int getTriggerAt(int x, int y, int direction)
    {
        if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int cellX = x / 2;
            int cellY = y / 2;
            for(int i = 0; i < triggerData.length / 4; i++)
            {
                if(triggerData[i * 4] == cellX && triggerData[i * 4 + 1] == cellY)
                {
                    short triggerId;
                    // Ids from 1001 to 4999 fire in any direction.
                    if((triggerId = (short)((triggerData[i * 4 + 2] & 255) + ((triggerData[i * 4 + 3] & 255) << 8))) > 1000 && triggerId < 5000)
                        return triggerId;
                    // ids from 5000 on only fire when entered in the matching direction
                    if(triggerId >= 5000 && triggerId < 20000)
                    {
                        // Ranges: 12000-19999 for direction 5, 8000-11999 for 2, 6000-7999 for 6,
                        // 5000-5999 for 1.
                        if(direction == 5 && triggerId >= 12000)
                            return triggerId;
                        if(direction == 2 && triggerId >= 8000 && triggerId < 12000)
                            return triggerId;
                        if(direction == 6 && triggerId >= 6000 && triggerId < 8000)
                            return triggerId;
                        if(direction == 1 && triggerId >= 5000 && triggerId < 6000)
                            return triggerId;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns the text for the trigger on the hero's cell, or null; only the first trigger record
     * at that cell is used.
     */
    private String getCellText(int x, int y)
    {
        if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int cellX = x / 2;
            int cellY = y / 2;
            if(triggerData == null)
                return null;
            for(int i = 0; i < triggerData.length / 4; i++)
            {
                if(triggerData[i * 4] == cellX && triggerData[i * 4 + 1] == cellY)
                {
                    int triggerId = (triggerData[i * 4 + 2] & 255) + ((triggerData[i * 4 + 3] & 255) << 8);
                    for(int j = 0; j < textTable.size(); j += 2)
                    {
                        // The key is the trigger id divided by 100: trigger 1234 reads the text
                        // stored under 12.
                        if(textTable.elementAt(j).equals(new Integer(triggerId / 100)))
                            return (String)textTable.elementAt(j + 1);
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    private int readVarInt(byte data[], int pos)
    {
        // 127 introduces a two-byte little-endian value
        if(data[pos] == 127)
        {
            readPos = pos + 3;
            return ((data[pos + 2] & 255) << 8) + (data[pos + 1] & 255);
        }
        // Any other byte is returned as a signed value and consumes one byte, so bytes 128 to 255
        // come back as -128 to -1; for the marker form, 7F 2C 01 reads 300.
        if(data[pos] < 127)
        {
            readPos = pos + 1;
            return data[pos];
        }
        return -1;
    }

    /**
     * The prefix byte is 128 plus n; the n - 1 bytes after it are the UTF-8 text, and one more
     * byte is skipped.
     */
    private String readUtf8String(byte data[], int pos)
    {
        try
        {
            int length;
            byte text[] = new byte[(length = (data[pos] & 255) - 128) - 1];
            System.arraycopy(data, pos + 1, text, 0, length - 1);
            // A prefix of 0x85 gives 4 text bytes and moves the cursor 6 bytes on.
            readPos = pos + length + 1;
            return new String(text, "UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Eight fixed colors, indexed by the low 3 bits.
     */
    private static int getPaletteColor(int index)
    {
        int colors[] = {16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
        return colors[index & 7];
    }

    /**
     * Selection sort by ascending posY, done in place on the shared list; actors with equal posY
     * may swap order.
     */
    private static void sortActorsByY(Vector list)
    {
        int size = list.size();
        for(int i = 0; i < size - 1; i++)
        {
            int first = i;
            int lowest = i;
            Actor4 lowestActor = (Actor4)list.elementAt(first);
            for(int j = i + 1; j < size; j++)
            {
                Actor4 actor = (Actor4)list.elementAt(j);
                if(lowestActor.posY > actor.posY)
                {
                    lowestActor = actor;
                    lowest = j;
                }
            }
            if(first != lowest)
            {
                Actor4 actor = (Actor4)list.elementAt(first);
                list.setElementAt(lowestActor, first);
                list.setElementAt(actor, lowest);
            }
        }
    }

    /**
     * Maps wire facings 0, 2 and 6 to 3 and 4 to 1, and passes any other value through unchanged.
     */
    private static byte mapFacing(int facing)
    {
        switch(facing)
        {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte)facing;
        }
    }

    /**
     * Draws the HUD: area name, clock, unread-mail blink, party and enemy cards, HP bar and soft
     * keys; the bar and soft keys are hidden while a MenuList4 layer is open.
     */
    private void drawHud(Graphics g)
    {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);        
        // The area name is right-aligned (anchor 24 is TOP|RIGHT) on a tiled strip, with a black
        // shadow.
        if(GameCore.uiLayer.areaName != null)
        {
            int titleLength = GameCore.font.stringWidth(GameCore.uiLayer.areaName);
            GameCore.instance.drawTiledImage(g, "tou7", GameCore.screenWidth - titleLength - 6, 0, titleLength + 6, GameCore.fontHeight);
            g.drawImage(titleImage, GameCore.screenWidth - 11 - titleLength, GameCore.fontHeight - 6, 0);
            g.setColor(0);
            g.drawString(GameCore.uiLayer.areaName, GameCore.screenWidth - 1, 1, 24);
            g.setColor(0xffffff);
            g.drawString(GameCore.uiLayer.areaName, GameCore.screenWidth - 2, 0, 24);
        }


	// Zero-padded "HH:MM": hour 9 and minute 5 give "09:05".
	String timeString = "";
	if(GameCore.hour < 10)
            timeString = "0";
        timeString = (new StringBuffer(String.valueOf(timeString))).append(GameCore.hour).append(":").toString();
        if(GameCore.minute < 10)
            timeString = (new StringBuffer(String.valueOf(timeString))).append("0").toString();
        timeString = (new StringBuffer(String.valueOf(timeString))).append(GameCore.minute).toString();
        GameCore.instance.drawNumberText(g, GameCore.screenWidth - 37, GameCore.fontHeight + 5, timeString, 0, -1);
        // With unread mail, the icon alternates between two icon numbers every 4 ticks.
        if(GameCore.uiLayer.inbox.unreadCount > 0)
	{
            if(GameCore.tick % 8 > 3)
                GameCore.instance.drawIcon(g, GameCore.screenWidth - 20, GameCore.fontHeight + 10, 23);
            else
                GameCore.instance.drawIcon(g, GameCore.screenWidth - 20, GameCore.fontHeight + 10, 42);
        }
        boolean listOpen = false;
        for(int i = 0; i < GameCore.uiLayer.layers.size(); i++)
        {
            if(GameCore.uiLayer.layers.elementAt(i) instanceof MenuList4)
            {
                listOpen = true;
                break;
            }
        }

        // Party data: card 0 at the top left if its name is non-empty, card 1 at x 80, and every
        // entry from index 2 on as an enemy card from y 50, 35 pixels apart.
        if(GameCore.uiLayer.partyNames != null)
        {
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if(GameCore.uiLayer.partyNames[0].length() > 0)
                drawPlayerCard(g, 0, 0, GameCore.uiLayer.partyStats[0][0], GameCore.uiLayer.partyStats[0][1], (new StringBuffer("")).append(GameCore.uiLayer.partyStats[0][2]).toString(), GameCore.uiLayer.partyStats[0][3], GameCore.uiLayer.partyStats[0][4]);
            if(GameCore.uiLayer.partyNames.length > 1 && GameCore.uiLayer.partyNames[1] != null)
            {
                drawPlayerCard(g, 80, 0, GameCore.uiLayer.partyStats[1][0], -1, (new StringBuffer("")).append(GameCore.uiLayer.partyStats[1][1]).toString(), GameCore.uiLayer.partyStats[1][2], GameCore.uiLayer.partyStats[1][3]);
            }
            int yPos = 0;
            for(int i = 2; i < GameCore.uiLayer.partyStats.length; i++)
            {
                drawEnemyCard(g, 0, (50 + yPos), GameCore.uiLayer.partyStats[i][0], GameCore.uiLayer.partyStats[i][1], (new StringBuffer("")).append(GameCore.uiLayer.partyStats[i][2]).toString(), GameCore.uiLayer.partyStats[i][3], GameCore.uiLayer.partyStats[i][4]);
                yPos += 35;
            }

            if(listOpen)
                return;
            int hp;
            // A value of -1 in partyStats[0][5] means no HP bar.
            if((hp = GameCore.uiLayer.partyStats[0][5]) != -1)
            {
                // Bar width is the screen minus two title widths and 40; the border lines come
                // from GameCore.borderColors, drawn from both edges inward.
                int hpBarWidth = GameCore.screenWidth - 2 * GameCore.titleWidth - 40;
                int y = GameCore.screenHeight - 9;
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.setColor(0x293541);
                g.fillRect(GameCore.titleWidth + 20, y, hpBarWidth, 8);
                int i;
                for(i = 0; i < GameCore.borderColors.length; i++)
                {
                    g.setColor(GameCore.borderColors[i]);
                    g.drawLine(GameCore.titleWidth + 20, y + i, GameCore.screenWidth - GameCore.titleWidth - 20, y + i);
                    g.drawLine(GameCore.titleWidth + 20, (y + 8) - i, GameCore.screenWidth - GameCore.titleWidth - 20, (y + 8) - i);
                }
                // The fill is hp percent of the width: 45 with a width of 140 gives 63 pixels.
                i = (hp * hpBarWidth) / 100;
                for(int j = 0; j < barColors.length; j++)
                {
                    g.setColor(barColors[j]);
                    g.fillRect(GameCore.titleWidth + 20, (y + 3) + j, i - 2, 1);
                }

                // A mark for each full 10 hp: 45 draws 4 marks, one tenth of the bar apart.
                int unit = hpBarWidth / 10;
                g.setColor(12087308);
                for(int k = 1; k <= hp / 10; k++)
                    g.fillRect(GameCore.titleWidth + 20 + unit * k, y + 3, 2, 3);

                g.drawImage(chatIcon, GameCore.screenWidth / 2, y, 33);
            }
        }

        // Two fixed soft-key labels are drawn only when no list layer is open.
        if(!listOpen)
            GameCore.instance.drawSoftKeys(g, "\u83DC\u5355", "\u7CFB\u7EDF", false);
    }

    /**
     * Draws a party card: background image, portrait sprite, hp digits and two bars. The bars are
     * drawn full and covered in black from the right by the missing share.
     */
    private void drawPlayerCard(Graphics g, int x, int y, int spriteId, int labelIndex, String hp, int energy, int mp)
    {
        // Hp is left-padded with zeros to 3 characters: "7" becomes "007".
        for(; hp.length() < 3; hp = (new StringBuffer("0")).append(hp).toString());
        g.drawImage(button1Image, x, y, 0);
        Sprite3 sprite = null;
        // A labelIndex of -1 draws the sprite without labels; otherwise the shared iconParams
        // carries the sprite id and the label.
        if((sprite = Actor4.getSprite(spriteId)) != null)
            if(labelIndex != -1)
            {
                iconParams[0] = spriteId;
                iconParams[1] = labelIndex;
                sprite.draw(g, iconParams, x + 20, y + 35, 0, 0);
            } else
            {
                sprite.draw(g, null, x + 20, y + 35, 0, 0);
            }
        drawNumber(g, x + 30, y + 35, hp);
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0);
        // Energy 60 covers (100 - 60) * 29 / 100 = 11 pixels of the 29-pixel bar.
        int energyBarWidth = ((100 - energy) * 29) / 100;
        g.fillRect((x + 43 + 20) - energyBarWidth, y + 20, energyBarWidth, 3);
        energyBarWidth = ((100 - mp) * 26) / 100;
        g.fillRect((x + 60) - energyBarWidth, y + 28, energyBarWidth, 3);
    }

    /**
     * Smaller enemy card with the same layout rules; its bars are 26 and 22 pixels wide.
     */
    private void drawEnemyCard(Graphics g, int x, int y, int spriteId, int labelIndex, String hp, int energy, int mp)
    {
        for(; hp.length() < 3; hp = (new StringBuffer("0")).append(hp).toString());
        g.drawImage(button2Image, x, y, 0);
        Sprite3 sprite = null;
        if((sprite = Actor4.getSprite(spriteId)) != null)
            if(labelIndex != -1)
            {
                iconParams[0] = spriteId;
                iconParams[1] = labelIndex;
                sprite.draw(g, iconParams, x + 12, y + 27, 0, 0);
            } else
            {
                sprite.draw(g, null, x + 12, y + 27, 0, 0);
            }
        drawNumber(g, x + 26, y + 4, hp);
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0);
        int energyBarWidth = ((100 - energy) * 26) / 100;
        g.fillRect((x + 43 + 10) - energyBarWidth, y + 14, energyBarWidth, 2);
        energyBarWidth = ((100 - mp) * 22) / 100;
        g.fillRect((x + 49) - energyBarWidth, y + 21, energyBarWidth, 2);
    }

    /**
     * Each character selects a 4-pixel digit from the strip by clipping: '3' shifts the strip 12
     * pixels left; digits are 5 pixels apart.
     */
    private void drawNumber(Graphics g, int x, int y, String text)
    {
        for(int digit = 0; digit < text.length(); digit++)
        {
            g.setClip(x, y, 4, 5);
            g.drawImage(numberImage, x - 4 * (text.charAt(digit) - 48), y, 0);
            x += 5;
        }

    }

    /**
     * Repeats the static initializer's two steps.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("mx");
        waitTicks = -1;
    }

    /**
     * Resets all static state so the next scene reloads tile sheets, recreates the buffers and
     * reapplies the offset defaults.
     */
    public static void staticSuperCleaningRoutine()
    {
        minOffset = 0;
        maxOffset = 0;
        backBuffer = null;
        frontBuffer = null;
        mapDirty = false;
        tileImages = null;
        hero = null;
        // The wait counter becomes 0 here rather than -1; render treats both as "no wait".
        waitTicks = 0;
        waitTotal = 0;
    }
}
