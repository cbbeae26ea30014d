/*
 * Runs one tile-map scene: it decodes a binary map blob into tile sets, a layer-tile index table,
 * deduplicated object images, trigger records and a grid of 4-byte cells, then draws each frame
 * from a cached background that scrolls with the camera. Actors, sorted by height, are drawn over
 * it, then overlay tiles, captions, a countdown bar, speech bubbles and a HUD. summarize is the
 * inbound pump: byte arrays go to handlePacket, strings go to handleCommand, and "<a>" story lines
 * are queued so that getSpriteIndex can replay them one at a time through advanceStory.
 * getSpriteIndex also steps the actors each frame and turns key codes into walking or outgoing
 * messages, and translateIds turns touches into those same key codes. The camera fields and the
 * two static screen-sized images are shared by the drawing code and the camera helpers. Static
 * fields such as player and the countdown outlive any one instance and are reset by
 * staticSuperCleaningRoutine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapScene6 
implements RenderSource {   
    public int mapLoadFrame;
    public static int n;
    /**
     * Static pair that is initialised only by the first constructor after a reset, when n is still
     * 0; "<r>killcycle v" later sets cx1 to v*1000/150, so a value of 3 gives 20.
     */
    public static int cx1;
    
    /**
     * Map size in 16-pixel cells, taken from bytes 18 and 19 of the map blob; cellData holds
     * mapCols*mapRows records of 4 bytes each.
     */
    public byte mapCols;
    public byte mapRows;
    /**
     * Visible map area in pixels: the map's pixel size, capped at the screen size by loadMap.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Actor objects on the current map; findActor searches from the end, so the most recently
     * added actor with a given id is the one found.
     */
    public Vector actors;
    /**
     * Id of the actor the camera follows and the keypad moves; set by "<r>walk" and "<r>follow".
     */
    public short walkTargetId;
    /**
     * Frame at which the last pointer or keypad walk started; -1 means no auto-walk is running.
     * getSpriteIndex keeps repeating the step while this value is positive.
     */
    public volatile int autoWalkFrame;
    
    /**
     * Screen-sized static scratch image. drawBackground renders the scrolled frame into it and
     * then swaps it with backBuffer, so the two images trade roles on every scroll.
     */
    public static Image sceneBuffer;
    public Graphics sceneBufferGraphics;
    /**
     * Static image that holds the latest fully rendered background; draw blits it to the screen
     * each frame.
     */
    public static Image backBuffer; 
    /**
     * While true, drawBackground draws nothing; the constructor sets it and renderBackBuffer
     * clears it once a full background exists.
     */
    public static boolean sceneDirty;
    public Graphics backBufferGraphics;
    
    /**
     * Movement mode: 0 lets the keypad and auto-walk move the player, "<r>follow" sets -3 and
     * "<r>stop" sets -4. loadScene resets it to 0 unless it is -4.
     */
    public byte phase;
    public int monsterId;
    /**
     * Read cursor into the packet being parsed; readVarInt and readUtf8 move it past what they
     * consume, and handlePacket starts it at 3, after the two length bytes and the type byte.
     */
    public int parseOffset;
    
    /**
     * Top-left corner of the view in map pixels, kept within the map by clampCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position that the cached backBuffer was rendered for; drawBackground compares it with
     * cameraX/cameraY to work out how far to shift the cached image.
     */
    public int lastCameraX;
    public int lastCameraY;
    
    /**
     * One tile set per low-nibble tile value 0..14 in a cell; the value 15 means the cell uses the
     * layer-tile table instead.
     */
    public SpriteFrame10[] tileFrames;
    /**
     * Eight static tile sheets loaded once from /d/0.dat to /d/7.dat; each sheet is an 8x8 grid of
     * 16-pixel tiles, so 64 layer-tile indices address one sheet.
     */
    public static Image[] tileImages;
    
    /**
     * Per layer-tile entry: the number of extra animation frames (0 means a still tile) and a base
     * tile index. Indices below 512 address tileImages, and indices of 512 or more address
     * animFrames in strips of 16 tiles.
     */
    public byte[] tileAnimLengths;
    public short[] tileIndices;
    public Image[] animFrames;
    /**
     * Twelve bytes per map object: [0] index of its image in objectImages, [4..5] x and [6..7] y
     * in map pixels (little-endian), [8] width, [9] height, [10] visible flag, [11] object id used
     * by the hide, show and anim commands.
     */
    public byte[] objectTable;
    /**
     * Alternating entries: an Integer data offset, then the Image decoded from that offset, so
     * several objects can share one image.
     */
    public Vector objectImages;
    
    /**
     * Four bytes per trigger: column, row and a little-endian 16-bit event id.
     */
    public byte[] triggerTable;
    
    /**
     * Alternating Integer key and caption String filled by "<r>tns"; getCaptionAt looks up the
     * trigger's event id divided by 100.
     */
    public Vector textTable;
    public String caption;
    
    /**
     * Four bytes per cell in row-major order: [0] low nibble is the tile set (15 selects the layer
     * tile in [1]) and high nibble is the ground height; [1] is a frame or layer-tile index; [2]
     * is an extra layer tile, with 255 meaning none; [3] holds flags, where bit 0x80 draws the [2]
     * layer above the actors.
     */
    public byte[] cellData;
    /**
     * {x, y} byte pairs for cells with animated content. The cached background holds only one
     * frame, so drawWalkables redraws these cells every frame.
     */
    public Vector walkableCells;
    /**
     * Object id, jump flag, target x and target y from "<r>anim"; draw passes them to moveObject
     * every frame.
     */
    public int[] animParams;
    
    /**
     * Static reference to the controlled actor, looked up lazily by walkTargetId wherever it is
     * still null.
     */
    public static Actor player;
    /**
     * Margin that centres a map smaller than the screen; it is added to every map-to-screen
     * coordinate.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Queued "<a>" story lines; it is non-null only while a story is running, and it is the signal
     * getSpriteIndex and draw use to tell that a story is active.
     */
    public Vector storyQueue;
    /**
     * Story action in progress, as {kind, counter, ...}: 1 shakes the screen, 2 pans the camera, 3
     * waits on a dialog, 4 waits a number of frames. Kind 5, set by the 'a' command, has no branch
     * in advanceStory, so it lasts until renderBackBuffer nulls this field.
     */
    public int[] pendingAction;
    public String storyEndTag;
    public Image storyIcon;
    /**
     * Name of an image that draw tiles over the whole screen, built as "tou" plus one character by
     * the 't' story command.
     */
    public String overlayTile;
    /**
     * Countdown started by "<r>wait" at seconds*10 and decreased once per draw call; values of 0
     * or below mean no countdown. hangTotal keeps the start value so the progress bar can be
     * scaled.
     */
    public static int hangStartMs;
    public static int hangTotal;
    /**
     * Message dispatched when the countdown reaches zero; hangMessage is the text shown above the
     * bar during the countdown.
     */
    public String waitCommand;
    public String hangMessage;
    /**
     * Translation currently applied to MainCanvas5.bufferGraphics by a shake; advanceStory undoes
     * it before applying a new one.
     */
    public int shakeX;
    public int shakeY;
    public boolean showChatIcon;
    
    public Image titleImage;
    public Image nameBoxImage;
    public Image chatBarImage;
    public Image statBoxImage;
    /**
     * Pixel offset of a caption that is too wide for the screen; it grows by one per frame and is
     * reset whenever no caption applies.
     */
    public int scrollStep;
    /**
     * Reused sprite-part array for the HUD cards; only entries 0 and 1 are written.
     */
    public int[] tmpIndexPair;
    public int[] hpBarColors;
    /**
     * Horizontal strip of digit glyphs, each 4 pixels wide, cut out by drawDigits.
     */
    public Image digitImage;
    
    /**
     * Sets the shared screen size to 240x259 before creating the buffers, because both buffers are
     * created at that size. The buffers are static and are created only when null, so later scenes
     * reuse them.
     */
    public MapScene6() {
        this.textTable = new Vector();
        this.caption = null;
        this.storyIcon = null;
        this.storyEndTag = null;
        this.showChatIcon = true;
        this.scrollStep = 0;
        this.tmpIndexPair = new int[7];
        this.hpBarColors = new int[] { 16751913, 16767744, 16345600 };
        MainCanvas5.screenWidth = 240;
        MainCanvas5.screenHeight = 259;
        this.actors = new Vector();
        this.walkableCells = new Vector();
        // n is 0 only before the first construction or after staticSuperCleaningRoutine, so this
        // initial pair is applied once per reset.
        if (n == 0) {
            cx1 = 200;
            n = -200;
        }
        this.titleImage = MainCanvas5.loadImage("title");
        this.statBoxImage = MainCanvas5.loadImage("b2");
        this.nameBoxImage = MainCanvas5.loadImage("b1");
        this.chatBarImage = MainCanvas5.loadImage("chat");
        this.digitImage = MainCanvas5.loadImage("snum");
        if (backBuffer == null) {
            backBuffer = Image.createImage(MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        }
        if (sceneBuffer == null) {
            sceneBuffer = Image.createImage(MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        }
        // Blocks drawBackground until renderBackBuffer has drawn a complete background into
        // backBuffer.
        sceneDirty = true;
    }
    
    /**
     * Loads the eight shared tile sheets only when they are not already loaded. Each file's bytes
     * go through MainCanvas5.xorDiffuse, with the low byte of the file length as its second
     * argument, before they are decoded as an image.
     */
    private static void loadTileImages() {
        if (tileImages == null) {
            tileImages = new Image[8];
            for (int i = 0; i < 8; ++i) {
                String file = "/d/" + i + ".dat";
                final byte[] loadResource;
                MainCanvas5.xorDiffuse(loadResource = MainCanvas5.readResource(file), (byte)(loadResource.length & 0xFF));
                final byte[] pixels = loadResource;
                tileImages[i] = Image.createImage(pixels, 0, pixels.length);
            }
        }
    }
    
    /**
     * Decodes a map blob laid out as a header of counts and little-endian offsets: byte 2 (low
     * nibble) and bytes 4-5 give the tile sets, 6 and 8-9 the layer tiles, 10 and 12-13 the
     * objects, 14 and 16-17 the triggers, 18 and 19 the size, and cell data from byte 20. It
     * rebuilds every map table and the list of animated cells, then sizes and centres the view.
     */
    private void loadMap(byte[] data) {
        this.mapLoadFrame = MainCanvas5.frameCount;
        loadTileImages();
        // Clears the actors and per-map state left by the previous map before anything is decoded.
        this.actors.removeAllElements();
        this.walkableCells.removeAllElements();
        this.objectTable = new byte[0];
        this.objectImages = null;
        // Taking only the low nibble caps the tile-set count at 15, which matches cell tile values
        // 0..14.
        int tileCount = data[2] & 0xF;
        int tileTable = data[4] & 0xFF;
        tileTable += ((data[5] & 0xFF) << 8);
        this.tileFrames = new SpriteFrame10[tileCount];
        for (int i = 0; i < tileCount; ++i) {
            // Each 4-byte entry is an offset and a length into the blob. An offset of 0 instead
            // names an external file, so an entry of 00 00 07 00 loads /d/7.tij, skipping that
            // file's first two bytes.
            int loc1 = data[tileTable + i * 4] & 0xFF;
            loc1 += ((data[tileTable + i * 4 + 1] & 0xFF) << 8);
            int loc2 = data[tileTable + i * 4 + 2] & 0xFF;
            loc2 += ((data[tileTable + i * 4 + 3] & 0xFF) << 8);
            if (loc1 == 0) {
                String fileName = "/d/" + loc2 + ".tij";
                final byte[] loadResource;
                this.tileFrames[i] = new SpriteFrame10(loadResource = MainCanvas5.readResource(fileName), 2, loadResource.length - 2);
            }
            else {
                this.tileFrames[i] = new SpriteFrame10(data, loc1, loc2);
            }
        }
        int objectCount = data[6] & 0xFF;
        int objectTable = data[8] & 0xFF;
        objectTable += ((data[9] & 0xFF) << 8);
        this.tileAnimLengths = new byte[objectCount];
        this.tileIndices = new short[objectCount];
        short maxTileIndex = 0;
        // Three bytes per layer tile: the animation length, then a 16-bit base index, which is
        // split over two statements because it is assembled in place.
        for (int i = 0; i < objectCount; ++i) {
            this.tileAnimLengths[i] = data[objectTable + i * 3];
            this.tileIndices[i] = (short)(data[objectTable + i * 3 + 1] & 0xFF);
            final short[] tileIndices = this.tileIndices;
            final int index = i;
            tileIndices[index] += (short)((data[objectTable + i * 3 + 2] & 0xFF) << 8);
            if (this.tileIndices[i] > maxTileIndex) {
                maxTileIndex = this.tileIndices[i];
            }
        }
        // Indices of 512 or more need strip images holding 16 tiles each, so the count is the
        // ceiling of (max-511)/16. For a maximum index of 540, 29/16 gives 1 remainder 13, so 2
        // strips are read. Their 4-byte offset/length entries follow the layer-tile table
        // directly.
        if (maxTileIndex >= 512) {
            int count = (maxTileIndex - 512 + 1) / 16;
            if ((maxTileIndex - 512 + 1) % 16 != 0) {
                ++count;
            }
            this.animFrames = new Image[count];
            int loc5 = objectTable + objectCount * 3;
            for (int i = 0; i < count; ++i) {
                int loc2 = data[loc5 + i * 4] & 0xFF;
                loc2 += ((data[loc5 + i * 4 + 1] & 0xFF) << 8);
                int loc3 = data[loc5 + i * 4 + 2] & 0xFF;
                loc3 += ((data[loc5 + i * 4 + 3] & 0xFF) << 8);
                this.animFrames[i] = Image.createImage(data, loc2, loc3);
            }
        }
        else {
            this.animFrames = null;
        }
        int numLayers;
        // Objects are copied as 12-byte records whose first four bytes give an image offset and
        // length. Images are decoded once per distinct offset, and byte 0 of each record is
        // overwritten with the vector index of its Image. Two objects at offset 300 both end up
        // with index 1.
        if ((numLayers = (data[10] & 0xFF)) > 0) {
            this.objectImages = new Vector();
            int loc7 = data[12] & 0xFF;
            loc7 += ((data[13] & 0xFF) << 8);
            this.objectTable = new byte[numLayers * 12];
            System.arraycopy(data, loc7, this.objectTable, 0, this.objectTable.length);
            for (int i = 0; i < numLayers; ++i) {
                int loc8 = data[loc7 + i * 12] & 0xFF;
                loc8 += ((data[loc7 + i * 12 + 1] & 0xFF) << 8);
                int loc9 = data[loc7 + i * 12 + 2] & 0xFF;
                loc9 += ((data[loc7 + i * 12 + 3] & 0xFF) << 8);
                boolean found = false;
                // the image vector holds pairs of (data offset, decoded image)
                for (int loc10 = 0; loc10 < this.objectImages.size(); loc10 += 2) {
                    if (loc8 == ((Integer) this.objectImages.elementAt(loc10)).intValue()) {
                        // loc10 is the Integer key's position, so loc10+1 is the position of the
                        // matching Image.
                        this.objectTable[i * 12] = (byte)(loc10 + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.objectImages.addElement(new Integer(loc8));
                    this.objectImages.addElement(Image.createImage(data, loc8, loc9));
                    this.objectTable[i * 12] = (byte)(this.objectImages.size() - 1);
                }
            }
        }
        // Trigger records are copied as they are; handlePacket type 29 can grow this array later.
        int triggerCount = data[14] & 0xFF;
        int triggerTable = data[16] & 0xFF;
        triggerTable += ((data[17] & 0xFF) << 8);
        this.triggerTable = new byte[triggerCount * 4];
        System.arraycopy(data, triggerTable, this.triggerTable, 0, this.triggerTable.length);
        this.mapCols = data[18];
        this.mapRows = data[19];
        this.cellData = new byte[this.mapCols * this.mapRows * 4];
        System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);
        // Collects each cell whose content animates: a tile set with more than one frame, or a
        // layer tile in byte 1 or byte 2 with an animation length, provided flag 0x80 is clear.
        // The continue statements keep a cell from being listed twice.
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapCols; ++x) {
                int cell = (y * this.mapCols + x) * 4;
                int tileA;
                if ((tileA = this.cellData[cell] & 0xF) < 15) {
                    if (this.tileFrames[tileA].frameCount > 1) {
                        byte[] pos = new byte[] { (byte)x, (byte)y };
                        this.walkableCells.addElement(pos);
                        continue;
                    }
                }
                else {
                    int layerTile;
                    if ((layerTile = this.cellData[cell + 1] & 0xFF) < 255 && (this.cellData[cell + 3] & 0x80) == 0 && this.tileAnimLengths[layerTile] > 0) {
                        byte[] pos = new byte[] { (byte)x, (byte)y };
                        this.walkableCells.addElement(pos);
                        continue;
                    }
                }
                int overlayTile;
                if ((overlayTile = this.cellData[cell + 2] & 0xFF) < 255 && (this.cellData[cell + 3] & 0x80) == 0 && this.tileAnimLengths[overlayTile] > 0) {
                    byte[] pos = new byte[] { (byte)x, (byte)y };
                    this.walkableCells.addElement(pos);
                }
            }
        }
        // For example, a map 10 columns wide gives 160 pixels, which is under the 240-pixel
        // screen, so viewWidth is 160 and offsetX is (240-160)/2 = 40.
        this.viewWidth = 16 * this.mapCols > MainCanvas5.screenWidth ? MainCanvas5.screenWidth : 16 * this.mapCols;
        this.viewHeight = 16 * this.mapRows > MainCanvas5.screenHeight ? MainCanvas5.screenHeight : 16 * this.mapRows;
        if (16 * this.mapRows < MainCanvas5.screenHeight) {
            this.offsetY = (MainCanvas5.screenHeight - 16 * this.mapRows) / 2;
        }
        else {
            this.offsetY = 0;
        }
        if (16 * this.mapCols < MainCanvas5.screenWidth) {
            this.offsetX = (MainCanvas5.screenWidth - 16 * this.mapCols) / 2;
        }
        else {
            this.offsetX = 0;
        }
        // Restores the font and full-screen clip on the shared buffer, because the drawing code
        // leaves narrow clips behind.
        MainCanvas5.bufferGraphics.setFont(MainCanvas5.font);
        MainCanvas5.bufferGraphics.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
    }
    
    /**
     * Runs once per frame with a key code k, or with -1000 for no key. It advances any story,
     * steps the actors and handles the key. It returns -1000 when the key was consumed or a story
     * is running, and otherwise returns k unchanged.
     */
    public final int getSpriteIndex(int k) {
        if (this.storyQueue != null) {
            // advanceStory returns a negative value only after the queue has emptied and storyend
            // has been sent, so the story state is cleared here.
            if (this.advanceStory() < 0) {
                this.storyQueue = null;
                this.storyIcon = null;
            }
            k = -1000;
        }
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor actor2 = (Actor) this.actors.elementAt(i);
            // sendingFlag is true while a story runs. Without it only ids below 1000 are stepped;
            // with it only ids below 800 or from 850 up are stepped. Actors that are not stepped
            // may turn to a random direction (0, 2, 4 or 6) every 40 frames.
            if ((!MainCanvas5.sendingFlag && actor2.id < 1000) || (MainCanvas5.sendingFlag && (actor2.id >= 850 || actor2.id < 800))) {
                // An update result of 2 asks for one half-tile step towards the actor's target.
                if (actor2.update(this) == 2) {
                    this.moveActor(actor2);
                }
                // One step is 8 pixels, so this keeps the controlled actor centred. It is skipped
                // during stories because the pan commands own the camera then.
                if (actor2.id == this.walkTargetId && this.storyQueue == null) {
                    this.clampCamera(actor2.stepX * 8 - this.viewWidth / 2, actor2.stepY * 8 - this.viewHeight / 2);
                }
            }
            else {
                if (actor2.idleTurning && MainCanvas5.frameCount % 40 == 0) {
                    actor2.direction = (byte)(Math.abs(MainCanvas5.random.nextInt() % 4) * 2);
                }
            }
        }
        if (k != -1000) {
            int actorState = MainCanvas5.toGameAction(k);
            if (!MainCanvas5.inputLocked) {
                int digit;
                // digit is the key code minus '0'. The keys '0', '1', '3', '7' and '9' go to the
                // else branch and are dispatched with their digit. '5' sends "~5", the codes -6
                // and -7 send fixed messages, and the MIDP game actions UP(1), DOWN(6), LEFT(2)
                // and RIGHT(5) start a walk.
                if ((digit = k - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    if (digit == 5) {
                        MainCanvas5.dispatchMessage(new StringBuffer().append("~").append(digit).toString());
                    }
                    else if (k == -6) {
                        MainCanvas5.dispatchMessage("\u001C1");
                    }
                    else if (k == -7) {
                        MainCanvas5.dispatchMessage("\u001C0");
                    }
                    else if (actorState == 1 || actorState == 6 || actorState == 2 || actorState == 5) {
                        if (player == null) {
                            player = this.findActor(this.walkTargetId);
                        }
                        // A walk starts only when the player is visible, the mode is 0 and the
                        // player stands exactly on its target step, so a step in progress is never
                        // interrupted.
                        if (player.visible && this.phase == 0 && player.stepX == player.targetStepX && player.stepY == player.targetStepY) {
                            player.walk(actorState, this, true, MainCanvas5.pointerDown, false);
                            this.autoWalkFrame = MainCanvas5.frameCount;
                        }
                    }
                }
                else {
                    MainCanvas5.dispatchMessage(new StringBuffer().append("\u001C").append(String.valueOf(digit)).toString());
                }
                k = -1000;
            }
            else if (MainCanvas5.world.dialogs.size() == 0) {
                MainCanvas5.messageQueue.addElement("<pmg>你现在还不能走动");
            }
        }
        // Releasing the pointer ends the auto-walk: the marker is set to -1 and the player gets
        // one last update.
        if (!MainCanvas5.pointerDown && this.autoWalkFrame > 0 && MainCanvas5.frameCount > this.autoWalkFrame) {
            this.autoWalkFrame = -1;
            if (player != null) {
                player.update(this);
            }
            k = -1000;
        }
        // While the pointer stays down, the player keeps walking in its last direction, one step
        // each time it reaches a whole tile (even step values). Locked input cancels this.
        if (this.autoWalkFrame > 0 && this.phase == 0) {
            if (MainCanvas5.inputLocked) {
                this.autoWalkFrame = -1;
                return k;
            }
            if (MainCanvas5.frameCount > this.autoWalkFrame + 1) {
                if (player == null) {
                    player = this.findActor(this.walkTargetId);
                }
                if (player != null && player.stepX % 2 == 0 && player.stepY % 2 == 0) {
                    player.walk(player.walkDirection, this, true, false, false);
                }
            }
        }
        return k;
    }
    
    /**
     * Handles a touch at arg0 = {x, y} and returns null once the touch is handled. Touches on the
     * keypad, a trigger or a nearby NPC are dispatched. Any other point is turned into a direction
     * key relative to the player and fed through getSpriteIndex, as a keypress would be.
     */
    public final int[] translateIds(int[] arg0) {
        if (arg0 != null) {
            // Screen position of the player, from its half-tile steps (8 pixels each), the
            // centring margin and the camera.
            final int playerScreenX = player.stepX * 8 + this.offsetX - this.cameraX;
            final int playerScreenY = player.stepY * 8 + this.offsetY - this.cameraY;
            int keyFromDirection = -1000;
            int key = -1000;
            if (MainCanvas5.handleKeypadTouch(this)) return null;
            if (MainCanvas5.isLeftButtonHit(arg0)) {
                // The soft-button hits act like soft keys, and processing then continues with the
                // same touch.
                this.getSpriteIndex(-6);
            }
            else if (MainCanvas5.isRightButtonHit(arg0)) {
                this.getSpriteIndex(-7);
            }
            // Touching the player's own 16x32 box, from 16 pixels above its step position down,
            // makes no direction key but still starts auto-walk below.
            int playerHitbox[] = new int[4];
            playerHitbox[0] = playerScreenX;
            playerHitbox[1] = playerScreenY - 16;
            playerHitbox[2] = 16;
            playerHitbox[3] = 32;
            if (!MainCanvas5.isInsideRect(arg0, playerHitbox[0], playerHitbox[1], playerHitbox[2], playerHitbox[3])) {
                if (this.hitTrigger(arg0)) return null;
                if (this.hitNpc(arg0)) return null;
                int pressedX = arg0[0], pressedY = arg0[1];
                // The dominant axis picks the direction, and ties go vertical. With the player at
                // (100,100), a touch at (130,110) has dx 30 > dy 10 with x greater, giving RIGHT
                // (5). Only a touch exactly on the player's point matches no case and returns
                // arg0.
                if (pressedY < playerScreenY && Math.abs(playerScreenX - pressedX) <= Math.abs(playerScreenY - pressedY)) {
                    keyFromDirection = 1;
                }
                else if (pressedY > playerScreenY && Math.abs(playerScreenX - pressedX) <= Math.abs(playerScreenY - pressedY)) {
                    keyFromDirection = 6;
                }
                else if (pressedX < playerScreenX && Math.abs(playerScreenX - pressedX) > Math.abs(playerScreenY - pressedY)) {
                    keyFromDirection = 2;
                }
                else if (pressedX > playerScreenX && Math.abs(playerScreenX - pressedX) > Math.abs(playerScreenY - pressedY)) {
                    keyFromDirection = 5;
                }else 
                    return arg0;
            }
            if (keyFromDirection != -1000) {
                // Turns the game action back into a device key code so that it takes the same path
                // through getSpriteIndex as a real keypress.
                key = MainCanvas5.instance.getKeyCode(keyFromDirection);
            }
            if (key != -1000) {
                this.getSpriteIndex(key);
            }
            if (MainCanvas5.lastPointerPos != null) {
                this.autoWalkFrame = MainCanvas5.frameCount;
            }
        }
        return null;
    }
    
    /**
     * The first trigger whose 16x16 square contains the touch decides the result. It fires only
     * when the player is within 3 tiles, the pointer counts as near and the event id is not a
     * multiple of 10. For example, 1234 sends "t l 1234" and locks input, while 1230 fires
     * nothing.
     */
    private boolean hitTrigger(final int[] pointerPos) {
        for (int i = 0; i < this.triggerTable.length / 4; ++i) {
            if (MainCanvas5.isInsideRect(pointerPos, this.triggerTable[i * 4] * 16 + this.offsetX - this.cameraX, this.triggerTable[i * 4 + 1] * 16 + this.offsetY - this.cameraY, 16, 16)) {
                Actor player;
                if (Math.abs((player = MapScene6.player).stepX / 2 - this.triggerTable[i * 4]) < 3 && Math.abs(player.stepY / 2 - this.triggerTable[i * 4 + 1]) < 3 && MainCanvas5.pointerNear) {
                    final short eventId;
                    if ((eventId = (short)((this.triggerTable[i * 4 + 2] & 0xFF) + ((this.triggerTable[i * 4 + 3] & 0xFF) << 8))) % 10 != 0) {
                        MainCanvas5.inputLocked = true;
                        MainCanvas5.dispatchMessage(new StringBuffer().append("t l ").append(eventId).toString());
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Scans from the end of the list, which draw has sorted by height, so the lowest actor on
     * screen wins overlapping hits. Only ids of 1000 or more within 4 tiles of the player react. A
     * local script is queued when no dialog is open, and otherwise the server is asked with "o 1
     * <id>".
     */
    private boolean hitNpc(final int[] pointerPos) {
        for (int i = this.actors.size() - 1; i >= 0; --i) {
            Actor actorData;
            if (MainCanvas5.isInsideRect(pointerPos, (actorData = (Actor) this.actors.elementAt(i)).tileX * 16 + this.offsetX - this.cameraX, actorData.tileY * 16 + this.offsetY - this.cameraY - 16, 16, 32)) {
                if (actorData.id >= 1000) {
                    if (Math.abs(MapScene6.player.stepX / 2 - actorData.tileX) < 4 && Math.abs(MapScene6.player.stepY / 2 - actorData.tileY) < 4) {
                        final String script = actorData.interact();
                        MainCanvas5.lastPointerPos = null;
                        this.autoWalkFrame = -1;
                        if (script != null) {
                            if (MainCanvas5.world.dialogs.size() == 0) {
                                MainCanvas5.messageQueue.addElement(script);
                            }
                        }
                        else {
                            MainCanvas5.inputLocked = true;
                            MainCanvas5.dispatchMessage(new StringBuffer().append("o 1 ").append(actorData.id).toString());
                            // Gives the request 60 frames before the message timer runs out.
                            MainCanvas5.messageTimer = 60;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Builds one frame in layers: a black fill, the cached background, animated cells, objects,
     * height-sorted actors, overlay tiles, name labels, overlay sprites, screen overlays, caption,
     * countdown bar, speech bubbles, then the keypad image and the HUD below the map.
     */
    public final void draw(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        // The visible cell range gets one cell of margin on each side. A camera at x 40 with a
        // 160-pixel view covers columns 1 to 13.
        final int startCol = this.cameraX / 16 - 1;
        final int endCol = (this.cameraX + this.viewWidth) / 16 + 1;
        final int startRow = this.cameraY / 16 - 1;
        final int endRow = (this.cameraY + this.viewHeight) / 16 + 1;
        this.drawBackground(g, startCol, endCol, startRow, endRow);
        this.drawWalkables(g);
        if (this.objectTable != null) {
            this.drawObjects(g);
        }
        // Sorting by stepY before drawing makes actors lower on the map overlap the ones behind
        // them.
        sortActorsByY(this.actors);
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor actorData = (Actor) this.actors.elementAt(i);
            final int sx = actorData.stepX * 8 - this.cameraX;
            final int sy = actorData.stepY * 8 - this.cameraY;
            // Actors are culled against the view: off by their width to the left, or above the top
            // edge.
            if (sx >= -actorData.width && sx <= this.viewWidth && sy >= 0) {
                if (sy <= this.viewHeight) {
                    this.drawActor(g, actorData, sx + this.offsetX + 8, sy + this.offsetY - 3);
                }
            }
        }
        // Layers flagged 0x80 are drawn after the actors, so they cover them.
        this.drawOverlayTiles(g, startCol, endCol, startRow, endRow);
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor actorData = (Actor) this.actors.elementAt(i);
            final int sx = actorData.stepX * 8 - this.cameraX;
            final int sy = actorData.stepY * 8 - this.cameraY;
            if (sx >= -actorData.width && sx <= this.viewWidth && sy >= 0) {
                if (sy <= this.viewHeight) {
                    if (actorData.visible && actorData.nameLines != null) {
                        this.drawActorLabel(g, actorData, sx + this.offsetX, sy + this.offsetY);
                    }
                }
            }
        }
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor actorData = (Actor) this.actors.elementAt(i);
            final int sx = actorData.stepX * 8 - this.cameraX;
            final int sy = actorData.stepY * 8 - this.cameraY;
            if (sx >= -actorData.width && sx <= this.viewWidth && sy >= 0) {
                if (sy <= this.viewHeight) {
                    int textY = sy + (-actorData.spriteHeight - MainCanvas5.fontHeight + 30);
                    SpriteSequence fadeTransform;
                    if (actorData.overlaySpriteId != -1 && (fadeTransform = Actor.getSprite(actorData.overlaySpriteId)) != null) {
                        // An overlayDirection of 127 means the overlay follows the actor's own
                        // facing.
                        final byte frameDirection = actorData.overlayDirection == 127 ? actorData.direction : actorData.overlayDirection;
                        final int drawX = sx + actorData.overlayOffsetX + this.offsetX + 5;
                        final int drawY;
                        if (MainCanvas5.byteState == 2) {
                            drawY = textY + 10 + this.offsetY;
                        }
                        else {
                            drawY = textY + 16 - MainCanvas5.fontHeight + this.offsetY;
                        }
                        fadeTransform.draw(g, actorData.parts, drawX, drawY, frameDirection, MainCanvas5.frameCount);
                    }
                }
            }
        }
        // Objects are moved after the map and actors are drawn, so a move shows on the next frame.
        if (this.animParams != null) {
            this.moveObject(this.animParams, false);
        }
        // frameCount/3%2 makes the story icon blink: 3 frames shown, 3 frames hidden.
        if (this.showChatIcon && this.storyQueue != null && MainCanvas5.frameCount / 3 % 2 == 0) {
            g.setClip(MainCanvas5.screenWidth / 2 - 20, 5, 41, 20);
            g.drawImage(this.storyIcon, MainCanvas5.screenWidth / 2 - 20, 5, 20);
        }
        if (this.overlayTile != null) {
            MainCanvas5.instance.drawTiledImage(g, this.overlayTile, 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        }
        // The caption is looked up only when the player stands on a whole tile; between tiles the
        // previous caption stays on screen.
        if (player != null && player.stepX % 2 == 0 && player.stepY % 2 == 0) {
            this.caption = this.getCaptionAt(player.stepX, player.stepY);
            if (this.caption == null) {
                this.scrollStep = 0;
            }
        }
        if (this.caption != null) {
            final int width;
            // A caption wider than the screen less 30 pixels scrolls left one pixel per frame and
            // wraps every width pixels. With a width of 300 and scrollStep 305, it is drawn at x =
            // 15-5 = 10.
            if ((width = MainCanvas5.font.stringWidth(this.caption)) > MainCanvas5.screenWidth - 30) {
                ++this.scrollStep;
                MainCanvas5.instance.drawTouchPanel(g, 0, MainCanvas5.screenHeight / 3 - MainCanvas5.fontHeight - 3, MainCanvas5.screenWidth, MainCanvas5.fontHeight + 6);
                g.setColor(16777215);
                g.setClip(5, MainCanvas5.screenHeight / 3 - MainCanvas5.fontHeight - 3, MainCanvas5.screenWidth - 10, MainCanvas5.fontHeight + 6);
                g.drawString(this.caption, 15 - this.scrollStep % width, MainCanvas5.screenHeight / 3, 20 | 16);
            }
            else {
                MainCanvas5.instance.drawTouchPanel(g, MainCanvas5.screenWidth / 2 - width / 2 - 13, MainCanvas5.screenHeight / 3 - MainCanvas5.fontHeight - 3, width + 26, MainCanvas5.fontHeight + 6);
                g.setColor(16777215);
                g.drawString(this.caption, MainCanvas5.screenWidth >> 1, MainCanvas5.screenHeight / 3, 1 | 32);
            }
        }
        // During a countdown, a '*' in the message shows hangStartMs/10+1, so a 3-second wait (30)
        // shows 3 down to 21 and 2 at 19. The bar's clip grows from 0 to 87 pixels; at 15 of 30
        // remaining it is 43 pixels wide.
        if (hangStartMs > 0) {
            final StringBuffer sb = new StringBuffer(this.hangMessage);
            int v;
            // a '*' in the message is replaced by the remaining seconds
            if ((v = this.hangMessage.indexOf("*")) != -1) {
                sb.deleteCharAt(v);
                sb.insert(v, hangStartMs / 10 + 1);
            }
            MainCanvas5.instance.drawTiledImage(g, "tou7", 0, MainCanvas5.screenHeight * 3 / 4 - 20, MainCanvas5.screenWidth, 25);
            g.setColor(0);
            g.drawString(sb.toString(), MainCanvas5.screenWidth / 2 + 1, MainCanvas5.screenHeight * 3 / 4 - 2, 1 | 32);
            g.setColor(16777215);
            g.drawString(sb.toString(), MainCanvas5.screenWidth / 2, MainCanvas5.screenHeight * 3 / 4 - 3, 1 | 32);
            g.drawImage(MainCanvas5.getCachedImage("jd0"), MainCanvas5.screenWidth / 2, MainCanvas5.screenHeight * 3 / 4, 1 | 32);
            g.setClip(MainCanvas5.screenWidth / 2 - 43, 0, (hangTotal - hangStartMs) * 87 / hangTotal, MainCanvas5.screenHeight);
            g.drawImage(MainCanvas5.getCachedImage("jd1"), MainCanvas5.screenWidth / 2, MainCanvas5.screenHeight * 3 / 4, 1 | 32);
            --hangStartMs;
        }
        else if (this.waitCommand != null) {
            hangStartMs = -1;
            MainCanvas5.dispatchMessage(this.waitCommand);
            MainCanvas5.inputLocked = false;
            this.hangMessage = null;
            this.waitCommand = null;
        }
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor actorData = (Actor) this.actors.elementAt(i);
            final int sy = actorData.stepY * 8 - this.cameraY + this.offsetY - actorData.spriteHeight;
            final int sx;
            // Bubble placement uses the sprite top (step position less spriteHeight) and is culled
            // like the actors.
            if ((sx = actorData.stepX * 8 - this.cameraX + this.offsetX) >= -actorData.width && sx <= this.viewWidth && sy >= 0) {
                if (sy <= this.viewHeight) {
                    if (actorData.bubble != null) {
                        int textX;
                        // The bubble is kept at least 5 pixels inside the left edge and its width
                        // plus 9 pixels inside the right edge.
                        if ((textX = sx - actorData.bubble[0].width / 2 + 8) < 5) {
                            textX = 5;
                        }
                        if (textX > MainCanvas5.screenWidth - actorData.bubble[0].width - 9) {
                            textX = MainCanvas5.screenWidth - actorData.bubble[0].width - 9;
                        }
                        int imgHeight = 0;
                        // An overlay sprite, plus 2 pixels, lifts the bubble so that it sits above
                        // the overlay.
                        if (actorData.overlaySpriteId != -1 && Actor.getSprite(actorData.overlaySpriteId) != null) {
                            imgHeight = 0 + (Actor.getSprite(actorData.overlaySpriteId).height + 2);
                        }
                        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
                        int boxHeight;
                        // A one-line bubble is as tall as its line, and a two-line bubble is a
                        // fixed 40 pixels.
                        if (actorData.bubble[1] == null) {
                            boxHeight = actorData.bubble[0].itemHeight;
                        }
                        else {
                            boxHeight = 40;
                        }
                        g.setColor(16777215);
                        g.fillRoundRect(textX - 4, sy - imgHeight - boxHeight - 4, actorData.bubble[0].width + 8, boxHeight + 4, 8, 8);
                        g.setColor(0);
                        g.drawRoundRect(textX - 4, sy - imgHeight - boxHeight - 4, actorData.bubble[0].width + 8, boxHeight + 4, 8, 8);
                        int textY = 0;
                        for (int line = 0; line < 2 && actorData.bubble[line] != null; ++line) {
                            actorData.bubble[line].draw(g, 16777215, textX, sy - imgHeight - boxHeight + textY, false);
                            textY += actorData.bubble[line].itemHeight;
                        }
                        g.drawImage(MainCanvas5.getCachedImage("sa"), actorData.stepX * 8 - this.cameraX + 8 + this.offsetX, sy - imgHeight, 1 | 16);
                    }
                    else {
                        actorData.bubble = null;
                    }
                }
            }
        }
        // The area below the 259-pixel map view, 100 pixels tall, shows the keypad image.
        g.setClip(0, MainCanvas5.screenHeight, MainCanvas5.screenWidth, 100);
        g.drawImage(MainCanvas5.getCachedImage("key"), 0, MainCanvas5.screenHeight, 4 | 16);
        this.drawHud(g);
    }
    
    /**
     * Processes the pending messages in order and removes each one its handler accepts (a nonzero
     * result). A result of 0 leaves the message in place, to be tried on a later call. A negative
     * result stops the loop and is returned: -1 means the map is missing, -2 means combat has
     * taken over the screen.
     */
    public final byte summarize(final Vector vector) {
        // After a map request, nothing is processed until both the user name and the user map data
        // are present; this case returns -1 and leaves the queue untouched.
        if (MainCanvas5.resetPending) {
            if (MainCanvas5.currentUser == null || MainCanvas5.userData == null) {
                return -1;
            }
            this.loadScene(MainCanvas5.userData);
            MainCanvas5.sendMapList();
            MainCanvas5.resetPending = false;
        }
        int i = 0;
        while (i < vector.size()) {
            final Object message;
            byte result;
            if ((message = vector.elementAt(i)).getClass().isArray()) {
                result = this.handlePacket((byte[]) message);
            }
            else {
                result = this.handleCommand((String) message);
            }
            if (result != 0) {
                // The size check guards against a handler having shrunk the vector.
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                // The message at index i was removed, so the next one now sits at the same index
                // and i is not advanced.
                continue;
            }
            i++;
        }
        return 0;
    }
    
    /**
     * Runs one text command and returns 1 when it is consumed, 0 to keep it queued, or -2 after
     * switching to combat.
     */
    private byte handleCommand(final String s) {
        // During a countdown every command except "<r>walk" is deferred; returning 0 keeps it
        // queued until the countdown ends.
        if (hangStartMs > 0 && !s.startsWith("<r>walk")) {
            return 0;
        }
        // The first story line starts a story: sendingFlag changes which actors getSpriteIndex
        // steps, and storyIcon is loaded for the blinking marker.
        if (s.startsWith("<a>")) {
            if (this.storyQueue == null) {
                MainCanvas5.sendingFlag = true;
                this.storyQueue = new Vector();
                this.storyIcon = MainCanvas5.loadImage("dh");
                MainCanvas5.messageTimer = -1;
            }
            this.storyQueue.addElement(s);
            return 1;
        }
        // Stores the text after "<cid" and a separator character, and pendingCount becomes the sum
        // of its character codes: "ab" gives 97+98 = 195.
        if (s.startsWith("<cid")) {
            MainCanvas5.pendingText = s.substring(5);
            MainCanvas5.pendingCount = 0;
            for (int i = 0; i < MainCanvas5.pendingText.length(); i++) {
                MainCanvas5.pendingCount += MainCanvas5.pendingText.charAt(i);
            }
            return 1;
        }
        if (s.startsWith("<r>bird")) {
            return 1;
        }
        // Entries take the form key|text, separated by commas; "<r>tns 12|Gate" makes "Gate" the
        // caption for triggers whose event ids run from 1200 to 1299.
        if (s.startsWith("<r>tns")) {
            this.textTable = new Vector();
            Tokenizer4.begin(s, 7, ",");
            String entry;
            while ((entry = Tokenizer4.nextToken()) != null) {
                final int indexOf = entry.indexOf("|");
                this.textTable.addElement(new Integer(Integer.parseInt(entry.substring(0, indexOf))));
                this.textTable.addElement(entry.substring(indexOf + 1));
            }
            return 1;
        }
        // "<r>wait s,cmd,text" starts a countdown of s*10 draw frames, shows text over a bar and
        // locks input until draw sends cmd.
        if (s.startsWith("<r>wait")) {
            Tokenizer4.begin(s, 8, ",");
            hangStartMs = Tokenizer4.nextInt() * 10;
            hangTotal = hangStartMs;
            this.waitCommand = Tokenizer4.nextToken();
            this.hangMessage = Tokenizer4.nextToken();
            MainCanvas5.messageTimer = -1;
            MainCanvas5.inputLocked = true;
            return 1;
        }
        // -4 also survives the next map load, because loadScene keeps it.
        if (s.equals("<r>stop")) {
            this.phase = -4;
            return 1;
        }
        if (s.equals("<r>noenter")) {
            MainCanvas5.inputLocked = false;
            MainCanvas5.messageTimer = -1;
            MainCanvas5.instance.toast.startPhaseFlagged(0, false);
            return 1;
        }
        if (s.equals("<r>cnt")) {
            MainCanvas5.inputLocked = false;
            MainCanvas5.messageTimer = -1;
            MainCanvas5.instance.toast.active = false;
            return 1;
        }
        if (s.startsWith("<r>intros")) {
            Actor.loadIntros(s);
            return 1;
        }
        // "<r>npc id:script" sets the actor's script; a colon at the very end clears it.
        if (s.startsWith("<r>npc")) {
            final int indexOf = s.indexOf(":");
            final Actor actor;
            if ((actor = this.findActor(Integer.parseInt(s.substring(7, indexOf)))) != null) {
                if (indexOf == s.length() - 1) {
                    actor.npcScript = null;
                }
                else {
                    actor.npcScript = s.substring(indexOf + 1);
                }
            }
            return 1;
        }
        if (s.startsWith("<r>auto")) {
            if (s.charAt(8) == '1') {
                MainCanvas5.readyFlag = true;
            }
            else {
                MainCanvas5.readyFlag = false;
            }
            return 1;
        }
        // Each listed id starts turning idly, which getSpriteIndex does for actors it does not
        // step.
        if (s.startsWith("<r>turn")) {
            Tokenizer4.begin(s, 8, ",");
            String entry;
            while ((entry = Tokenizer4.nextToken()) != null) {
                final Actor actor;
                if ((actor = this.findActor(Integer.parseInt(entry))) != null) {
                    actor.idleTurning = true;
                }
            }
            return 1;
        }
        // Takes control of the given actor. Centring the camera re-renders the whole background,
        // and mode 0 enables keypad walking.
        if (s.startsWith("<r>walk")) {
            this.walkTargetId = (short) Integer.parseInt(s.substring(8));
            player = this.findActor(this.walkTargetId);
            if (player != null) {
                this.centerCameraOn(player);
            }
            this.phase = 0;
            return 1;
        }
        // Like walk, but mode -3 keeps the keypad from moving the actor, since getSpriteIndex
        // walks only in mode 0.
        if (s.startsWith("<r>follow")) {
            this.walkTargetId = (short) Integer.parseInt(s.substring(10));
            player = this.findActor(this.walkTargetId);
            if (player != null) {
                this.centerCameraOn(player);
            }
            this.phase = -3;
            return 1;
        }
        if (s.startsWith("<r>monster")) {
            this.monsterId = Integer.parseInt(s.substring(11));
            return 1;
        }
        if (s.startsWith("<r>killcycle ")) {
            cx1 = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        // Switches the screen to a combat Snapshot2. Its background is the map view centred on the
        // map's middle, rendered into the shared backBuffer with overlay tiles, or a new blank
        // image when no map is loaded, with "tou5" tiled over it. Dialogs other than the current
        // one are dropped.
        if (s.startsWith("<r>combat")) {
            if (!MainCanvas5.instance.toast.active) {
                MainCanvas5.instance.toast.startPhaseFlagged(Math.abs(MainCanvas5.random.nextInt() % 3) + 2, false);
            }
            else {
                MainCanvas5.messageTimer = -1;
                MainCanvas5.instance.toast.startScene(MainCanvas5.instance.toast.mode, 6);
            }
            final Snapshot2 combat = new Snapshot2();
            MainCanvas5.world.titleText = null;
            combat.ownerId = (short) Integer.parseInt(s.substring(10));
            Graphics graphics;
            // the battle background is the current map view, or a blank screen when no map is loaded
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                this.clampCamera(this.mapCols / 2 * 16 - this.viewWidth / 2, this.mapRows / 2 * 16 - this.viewHeight / 2);
                this.renderBackBuffer(this.cameraX, this.cameraY);
                // The static backBuffer image itself is handed to the combat screen, not a copy.
                combat.background = backBuffer;
                graphics = combat.background.getGraphics();
                this.drawOverlayTiles(graphics, this.cameraX / 16 - 1, (this.cameraX + this.viewWidth) / 16 + 1, this.cameraY / 16 - 1, (this.cameraY + this.viewHeight) / 16 + 1);
            }
            else {
                this.viewWidth = MainCanvas5.screenWidth;
                this.viewHeight = MainCanvas5.screenHeight;
                combat.background = Image.createImage(this.viewWidth, this.viewHeight);
                graphics = combat.background.getGraphics();
            }
            MainCanvas5.instance.drawTiledImage(graphics, "tou5", this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
            MainCanvas5.screen = combat;
            for (int i = 0; i < MainCanvas5.world.dialogs.size(); i++) {
                if (!MainCanvas5.world.dialogs.elementAt(i).equals(MainCanvas5.world.currentDialog)) {
                    MainCanvas5.world.dialogs.removeElementAt(i--);
                }
            }
            return -2;
        }
        if (s.startsWith("<r>hide")) {
            this.setObjectVisible(s, (byte) 0);
            return 1;
        }
        if (s.startsWith("<r>show")) {
            this.setObjectVisible(s, (byte) 1);
            return 1;
        }
        if (s.startsWith("<r>anim")) {
            this.setAnimParams(s);
            return 1;
        }
        if (s.startsWith("<r>exp")) {
            Tokenizer4.begin(s, 7, ",");
            try {
                Integer.parseInt(Tokenizer4.nextToken());
                Integer.parseInt(Tokenizer4.nextToken());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 1;
        }
        // Any other "<r>" command is consumed and ignored; text without that prefix returns 0 and
        // stays queued.
        if (s.startsWith("<r>")) {
            return 1;
        }
        return 0;
    }
    
    // Applies a binary update packet; the third byte selects the kind of update.
    private byte handlePacket(final byte[] bs) {
        // The first two bytes give a big-endian payload length that excludes themselves. A packet
        // shorter than this is dropped by returning 1: bs[0]=0 and bs[1]=10 require 12 bytes.
        if (bs.length < 3) {
            return 1;
        }
        if (bs.length < bs[0] * 256 + (bs[1] & 0xFF) + 2) {
            return 1;
        }
        this.parseOffset = 3;
        // Type 1 changes the map. Byte 3 is the name length plus 128. The name's last two
        // characters are replaced by "sj" to form the map key, so "abcd" becomes "absj".
        if (bs[2] == 1) {
            if (bs[this.parseOffset] == 0 || bs.length < 7) {
                return 1;
            }
            final String name = new String(bs, 4, (bs[3] & 0xFF) - 128).trim();
            if ("".equals(name)) {
                return 1;
            }
            this.textTable = new Vector();
            final String mapName = new StringBuffer().append(name.substring(0, name.length() - 2)).append("sj").toString();
            byte[] mapData = null;
            // When a user is set, only the map matching the user name is taken from userData.
            // Otherwise the resource cache is asked. A missing map is requested with "#map 60",
            // and summarize loads it from userData once it arrives.
            if (MainCanvas5.currentUser != null && MainCanvas5.userData != null) {
                if (mapName.equals(MainCanvas5.currentUser)) {
                    mapData = MainCanvas5.userData;
                    MainCanvas5.sendMapList();
                }
            }
            else {
                mapData = (byte[]) MainCanvas5.resourceCache.get(mapName, MainCanvas5.frameCount);
            }
            if (mapData == null) {
                MainCanvas5.dispatchMessage(new StringBuffer().append("#map 60 ").append(mapName).toString());
                MainCanvas5.resetPending = true;
                MainCanvas5.messageTimer = 60;
                return -1;
            }
            this.loadScene(mapData);
        }
        else if (bs[2] == 4) {
            // Type 4 lists actors as name, sprite (or a parts list), direction, id, x and y, while
            // more than 6 bytes remain.
            while (this.parseOffset < bs.length - 6) {
                int[] parts = null;
                final String name = this.readUtf8(bs, this.parseOffset);
                int sprite;
                // values above 65500 announce a list of sprite parts instead of a single sprite
                if ((sprite = this.readVarInt(bs, this.parseOffset)) > 65500) {
                    int count;
                    parts = new int[count = sprite - 65500];
                    for (int i = 0; i < count; i++) {
                        parts[i] = (short) this.readVarInt(bs, this.parseOffset);
                    }
                    sprite = parts[0];
                }
                byte direction;
                if ((direction = mapDirection(this.readVarInt(bs, this.parseOffset))) == 0) {
                    direction = 1;
                }
                final short id = (short) this.readVarInt(bs, this.parseOffset);
                final int x = this.readVarInt(bs, this.parseOffset);
                final int y = this.readVarInt(bs, this.parseOffset);
                if (parts != null) {
                    this.addActor(name, sprite, direction, id, x, y, parts);
                    continue;
                }
                this.addActor(name, sprite, direction, id, x, y, null);
            }
        }
        else if (bs[2] == 5) {
            // Type 5 skips one value, then appends each (id, step) pair to that actor's moveQueue
            // as decimal text.
            this.readVarInt(bs, this.parseOffset);
            while (this.parseOffset < bs.length) {
                final short id = (short) this.readVarInt(bs, this.parseOffset);
                final byte step = (byte) this.readVarInt(bs, this.parseOffset);
                final Actor actor;
                if ((actor = this.findActor(id)) != null) {
                    if (actor.moveQueue == null) {
                        actor.moveQueue = "";
                    }
                    actor.moveQueue = new StringBuffer().append(actor.moveQueue).append(step).toString();
                }
            }
        }
        else if (bs[2] == 6) {
            while (this.parseOffset < bs.length) {
                this.removeActor(this.readVarInt(bs, this.parseOffset));
            }
        }
        else if (bs[2] == 7) {
            // Type 7 moves one actor to (x, y) and sets its facing; the two values after y are
            // skipped. x and y both -1 keep its position. Moving the player also recentres the
            // camera and redraws the background.
            final int id = this.readVarInt(bs, this.parseOffset);
            final byte x = (byte) this.readVarInt(bs, this.parseOffset);
            final byte y = (byte) this.readVarInt(bs, this.parseOffset);
            this.readVarInt(bs, this.parseOffset);
            this.readVarInt(bs, this.parseOffset);
            final byte direction = mapDirection((byte) this.readVarInt(bs, this.parseOffset));
            final Actor actor;
            if ((actor = this.findActor(id)) != null) {
                if (x != -1 || y != -1) {
                    placeActor(actor, x, y);
                }
                actor.direction = direction;
                if (actor == player) {
                    this.centerCameraOn(actor);
                }
            }
        }
        else if (bs[2] == 13) {
            final Actor actor;
            if ((actor = this.findActor(this.readVarInt(bs, this.parseOffset))) != null) {
                actor.setLabel(this.readUtf8(bs, this.parseOffset), actor.id);
            }
        }
        else if (bs[2] == 15) {
            // Type 15 puts one actor on another actor's tile and sets its facing.
            final Actor actor = this.findActor(this.readVarInt(bs, this.parseOffset));
            final Actor target = this.findActor(this.readVarInt(bs, this.parseOffset));
            this.readVarInt(bs, this.parseOffset);
            this.readVarInt(bs, this.parseOffset);
            final byte direction = (byte) this.readVarInt(bs, this.parseOffset);
            if (actor != null && target != null) {
                placeActor(actor, target.tileX, target.tileY);
                actor.direction = direction;
            }
        }
        else if (bs[2] == 19) {
            // Type 19 updates sprite parts. Entries equal to 0xFFFF keep the current part, so {9,
            // 65535} applied to {5,6,7} gives {9,6,7}; the first part is then used as the sprite
            // id.
            final Actor actor = this.findActor(this.readVarInt(bs, this.parseOffset));
            final int value = this.readVarInt(bs, this.parseOffset);
            if (actor != null && value > 65500) {
                int count;
                final int[] parts = new int[count = value - 65500];
                for (int i = 0; i < count; i++) {
                    parts[i] = this.readVarInt(bs, this.parseOffset);
                }
                if (actor.parts == null) {
                    actor.parts = parts;
                }
                else {
                    // 0xFFFF keeps the existing part
                    for (int i = 0; i < actor.parts.length && i < parts.length; i++) {
                        if ((parts[i] & 0xFFFF) != 65535) {
                            actor.parts[i] = parts[i];
                        }
                    }
                }
                actor.spriteId = (short) actor.parts[0];
            }
        }
        else if (bs[2] == 23) {
            // Type 23 rewrites cell bytes 0 and 1 for each (x, y).
            while (this.parseOffset < bs.length) {
                final byte x = (byte) this.readVarInt(bs, this.parseOffset);
                final byte y = (byte) this.readVarInt(bs, this.parseOffset);
                final byte tile = (byte) this.readVarInt(bs, this.parseOffset);
                final byte frame = (byte) this.readVarInt(bs, this.parseOffset);
                this.cellData[(y * this.mapCols + x) * 4] = tile;
                this.cellData[(y * this.mapCols + x) * 4 + 1] = frame;
            }
        }
        else if (bs[2] == 25) {
            // Type 25 rewrites cell bytes 2 and 3, the extra layer tile and its flags.
            while (this.parseOffset < bs.length) {
                final byte x = (byte) this.readVarInt(bs, this.parseOffset);
                final byte y = (byte) this.readVarInt(bs, this.parseOffset);
                final byte layer = (byte) this.readVarInt(bs, this.parseOffset);
                final byte flags = (byte) this.readVarInt(bs, this.parseOffset);
                this.cellData[(y * this.mapCols + x) * 4 + 2] = layer;
                this.cellData[(y * this.mapCols + x) * 4 + 3] = flags;
            }
        }
        else if (bs[2] == 27) {
            while (this.parseOffset < bs.length) {
                final byte x = (byte) this.readVarInt(bs, this.parseOffset);
                final byte y = (byte) this.readVarInt(bs, this.parseOffset);
                final byte flags = (byte) this.readVarInt(bs, this.parseOffset);
                this.cellData[(y * this.mapCols + x) * 4 + 3] = flags;
            }
        }
        else if (bs[2] == 29) {
            // Type 29 sets the event id of the trigger at (x, y), or appends a new 4-byte trigger
            // record when none exists there.
            while (this.parseOffset < bs.length) {
                final byte x = (byte) this.readVarInt(bs, this.parseOffset);
                final byte y = (byte) this.readVarInt(bs, this.parseOffset);
                final short eventId = (short) this.readVarInt(bs, this.parseOffset);
                boolean found = false;
                for (int i = 0; i < this.triggerTable.length / 4; i++) {
                    if (this.triggerTable[i * 4] == x && this.triggerTable[i * 4 + 1] == y) {
                        this.triggerTable[i * 4 + 2] = (byte) (eventId & 0xFF);
                        this.triggerTable[i * 4 + 3] = (byte) (eventId >> 8 & 0xFF);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    final byte[] grown = new byte[this.triggerTable.length + 4];
                    System.arraycopy(this.triggerTable, 0, grown, 0, this.triggerTable.length);
                    grown[this.triggerTable.length] = x;
                    grown[this.triggerTable.length + 1] = y;
                    grown[this.triggerTable.length + 2] = (byte) (eventId & 0xFF);
                    grown[this.triggerTable.length + 3] = (byte) (eventId >> 8 & 0xFF);
                    this.triggerTable = grown;
                }
            }
        }
        else {
            final Actor actor;
            // Type 31 sets an actor's overlay sprite, facing and x offset; a packet that ends
            // right after the id removes the overlay (-1).
            if (bs[2] == 31 && (actor = this.findActor(this.readVarInt(bs, this.parseOffset))) != null) {
                if (this.parseOffset < bs.length) {
                    actor.overlaySpriteId = (short) this.readVarInt(bs, this.parseOffset);
                    actor.overlayDirection = (byte) this.readVarInt(bs, this.parseOffset);
                    actor.overlayOffsetX = (byte) this.readVarInt(bs, this.parseOffset);
                }
                else {
                    actor.overlaySpriteId = -1;
                }
            }
        }
        // Every packet is consumed except in the missing-map case.
        return 1;
    }
    
    /**
     * Called once per frame while a story runs. It advances the pending action, and when none is
     * left it loads story lines until one of them starts an action. It returns 0 while the story
     * continues and -1 once the queue is empty and storyend has been sent.
     */
    private byte advanceStory() {
        if (this.pendingAction != null) {
            if (this.pendingAction[0] == 1) {
                final int[] pendingAction = this.pendingAction;
                final int n = 1;
                --pendingAction[n];
                // The previous shake offset is undone first so that offsets never add up.
                // nextInt()%4 gives -3..3 on each axis, and the offset is cleared when the counter
                // reaches 0.
                MainCanvas5.bufferGraphics.translate(-this.shakeX, -this.shakeY);
                this.shakeX = MainCanvas5.random.nextInt() % 4;
                this.shakeY = MainCanvas5.random.nextInt() % 4;
                if (this.pendingAction[1] != 0) {
                    MainCanvas5.bufferGraphics.translate(this.shakeX, this.shakeY);
                }
                else {
                    this.pendingAction = null;
                    this.shakeY = (this.shakeX = 0);
                }
            }
            else if (this.pendingAction[0] == 2) {
                // A pan covers 1/counter of the remaining distance per frame. From 0 towards 64
                // with counter 4, the camera goes to 16, 32, 48 and 64; at counter 0 it snaps to
                // the target exactly.
                if (this.pendingAction[1] <= 0) {
                    this.clampCamera(this.pendingAction[2], this.pendingAction[3]);
                    this.pendingAction = null;
                }
                else {
                    this.clampCamera(this.cameraX + (this.pendingAction[2] - this.cameraX) / this.pendingAction[1], this.cameraY + (this.pendingAction[3] - this.cameraY) / this.pendingAction[1]);
                    final int[] pendingAction2 = this.pendingAction;
                    final int n2 = 1;
                    --pendingAction2[n2];
                }
            }
            else if (this.pendingAction[0] == 3) {
                // A dialog wait ends when its counter runs out or when no dialog is left open. A
                // counter of -1 reaches -2 on the first frame, so those dialogs close at once.
                final int[] pendingAction3 = this.pendingAction;
                final int n3 = 1;
                --pendingAction3[n3];
                if (this.pendingAction[1] <= 0) {
                    for (int i = 0; i < MainCanvas5.world.dialogs.size(); ++i) {
                        if (!MainCanvas5.world.dialogs.elementAt(i).equals(MainCanvas5.world.currentDialog)) {
                            MainCanvas5.world.dialogs.removeElementAt(i--);
                        }
                    }
                    MainCanvas5.world.dialogOpen = false;
                    this.pendingAction = null;
                }
                if (MainCanvas5.world.dialogs.size() == 0) {
                    this.pendingAction = null;
                }
            }
            else if (this.pendingAction[0] == 4) {
                final int[] pendingAction4 = this.pendingAction;
                final int n4 = 1;
                --pendingAction4[n4];
                if (this.pendingAction[1] <= 0) {
                    this.pendingAction = null;
                }
            }
        }
        if (this.pendingAction != null) {
            return 0;
        }
        // With the queue empty, the story finishes: storyend is sent with the optional tag, actor
        // stepping returns to normal and the camera goes back to the player.
        if (this.storyQueue.size() <= 0) {
            this.showChatIcon = true;
            if (this.storyEndTag == null) {
                MainCanvas5.dispatchMessage("storyend");
            }
            else {
                MainCanvas5.dispatchMessage(new StringBuffer().append("storyend ").append(this.storyEndTag).toString());
                this.storyEndTag = null;
            }
            MainCanvas5.sendingFlag = false;
            this.clampCamera(MapScene6.player.stepX * 8 - this.viewWidth / 2, MapScene6.player.stepY * 8 - this.viewHeight / 2);
            return -1;
        }
        // Lines that start no action run in the same frame, so a batch of instant commands
        // finishes before the next wait.
        do {
            final String string = (String) this.storyQueue.firstElement();
            this.pendingAction = this.parseStoryLine(string);
            this.storyQueue.removeElement(string);
        } while (this.pendingAction == null && this.storyQueue.size() > 0);
        return 0;
    }
    
    /**
     * Parses one story line of the form "<a>X args": the command letter is at index 3 and the
     * arguments start at index 5. It returns the pendingAction field, which stays null unless the
     * command sets it, because advanceStory calls this only when no action is pending.
     */
    private int[] parseStoryLine(final String s) {
        final char storyCmd;
        // 's' shows text and waits: "<a>s 30 Hi" waits 30 frames on the dialog "Hi". Text starting
        // with "<pmg" is added as a line and not as a dialog.
        if ((storyCmd = s.charAt(3)) == 's') {
            final int position = s.indexOf(" ", 5);
            final int duration;
            if ((duration = Integer.parseInt(s.substring(5, position))) > 0) {
                this.pendingAction = new int[] { 3, duration };
            }
            else {
                this.pendingAction = new int[] { 3, -1 };
            }
            final String text;
            if ((text = s.substring(position + 1)).startsWith("<pmg")) {
                MainCanvas5.world.addLine(text);
            }
            else {
                MainCanvas5.world.showDialog(text);
            }
            MainCanvas5.inputLocked = false;
        }
        else if (storyCmd == 'k') {
            this.pendingAction = new int[4];
            this.pendingAction[0] = 1;
            this.pendingAction[1] = Integer.parseInt(s.substring(5));
            if (this.pendingAction[1] < 1) {
                this.pendingAction[1] = 4;
            }
            final int[] pendingAction = this.pendingAction;
            final int n = 2;
            this.shakeY = 0;
            this.shakeX = 0;
            pendingAction[n] = this.shakeX;
            MainCanvas5.inputLocked = true;
        }
        else if (storyCmd == 'f' || storyCmd == 'z') {
            final int indexOfSpace1 = s.indexOf(" ", 5);
            this.pendingAction = new int[4];
            this.pendingAction[0] = 2;
            this.pendingAction[1] = Integer.parseInt(s.substring(5, indexOfSpace1));
            if (this.pendingAction[1] < 1) {
                this.pendingAction[1] = 4;
            }
            final int indexOfSpace2 = s.indexOf(" ", indexOfSpace1 + 1);
            this.pendingAction[2] = Integer.parseInt(s.substring(indexOfSpace1 + 1, indexOfSpace2));
            this.pendingAction[3] = Integer.parseInt(s.substring(indexOfSpace2 + 1));
            if (storyCmd == 'z') {
                this.pendingAction[2] = this.pendingAction[2] * 16 + this.cameraX;
                this.pendingAction[3] = this.pendingAction[3] * 16 + this.cameraY;
            }
            else {
                this.pendingAction[2] = this.pendingAction[2] * 16 - this.viewWidth / 2;
                this.pendingAction[3] = this.pendingAction[3] * 16 - this.viewHeight / 2;
            }
            // When the x target differs from the camera, the y target is replaced by the current
            // camera y, so such a pan moves along x only.
            if (this.pendingAction[2] != this.cameraX) {
                this.pendingAction[3] = this.cameraY;
            }
            MainCanvas5.inputLocked = true;
        }
        else if (storyCmd == 'c') {
            final int indexOfSpace1 = s.indexOf(" ", 5);
            final String name = s.substring(5, indexOfSpace1);
            final int indexOfSpace2 = s.indexOf(" ", indexOfSpace1 + 1);
            int spriteIndex;
            if ((spriteIndex = Integer.parseInt(s.substring(indexOfSpace1 + 1, indexOfSpace2))) == 0) {
                spriteIndex = MapScene6.player.spriteId;
            }
            final int indexOfSpace3 = s.indexOf(" ", indexOfSpace2 + 1);
            final int direction = Integer.parseInt(s.substring(indexOfSpace2 + 1, indexOfSpace3));
            final int indexOfSpace4 = s.indexOf(" ", indexOfSpace3 + 1);
            final int actorNum = Integer.parseInt(s.substring(indexOfSpace3 + 1, indexOfSpace4));
            final int indexOfSpace5 = s.indexOf(" ", indexOfSpace4 + 1);
            this.addActor(name, spriteIndex, direction, actorNum, Integer.parseInt(s.substring(indexOfSpace4 + 1, indexOfSpace5)), Integer.parseInt(s.substring(indexOfSpace5 + 1)), null);
        }
        else if (storyCmd == 'n') {
            this.storyEndTag = s.substring(5);
        }
        else if (storyCmd == 'd') {
            this.removeActor(Integer.parseInt(s.substring(5)));
        }
        else if (storyCmd == 'm') {
            final int lastIndexOf;
            final Actor actor;
            if ((actor = this.findActor(Integer.parseInt(s.substring(5, lastIndexOf = s.lastIndexOf(32))))) != null) {
                if (actor.moveQueue == null) {
                    actor.moveQueue = "";
                }
                actor.moveQueue = new StringBuffer().append(actor.moveQueue).append(s.substring(lastIndexOf + 1)).toString();
            }
            MainCanvas5.inputLocked = true;
        }
        else if (storyCmd == 'a') {
            MainCanvas5.dispatchMessage(new StringBuffer().append("~t l ").append(s.substring(5)).toString());
            MainCanvas5.inputLocked = true;
            this.pendingAction = new int[2];
            this.pendingAction[0] = 5;
            MainCanvas5.messageTimer = 60;
            MainCanvas5.instance.toast.startPhaseFlagged(1, false);
        }
        else if (storyCmd == 'w') {
            this.pendingAction = new int[2];
            this.pendingAction[0] = 4;
            this.pendingAction[1] = Integer.parseInt(s.substring(5));
            MainCanvas5.inputLocked = true;
        }
        else if (storyCmd == 'p') {
            if (MapScene6.player == null) {
                MapScene6.player = this.findActor(this.walkTargetId);
            }
            if (MapScene6.player != null) {
                if (MapScene6.player.moveQueue == null) {
                    MapScene6.player.moveQueue = "";
                }
                final Actor player = MapScene6.player;
                player.moveQueue = new StringBuffer().append(player.moveQueue).append(s.substring(5)).toString();
            }
            MainCanvas5.inputLocked = true;
        }
        else if (storyCmd == 'l') {
            MainCanvas5.inputLocked = false;
        }
        else if (storyCmd == 't') {
            final char overlayChar;
            if ((overlayChar = s.charAt(5)) == '0') {
                this.overlayTile = null;
                MainCanvas5.imageCache.release("tou3");
                MainCanvas5.imageCache.release("tou7");
                MainCanvas5.imageCache.release("toua");
            }
            else {
                this.overlayTile = new StringBuffer().append("tou").append(overlayChar).toString();
            }
        }
        else if (storyCmd == 'r') {
            MainCanvas5.dispatchMessage(s.substring(5));
        }
        else if (storyCmd == 'h') {
            this.showChatIcon = false;
        }
        return this.pendingAction;
    }
    
    /**
     * Creates an actor standing on tile (tileX, tileY). Step positions are twice the tile values
     * and the target equals the start, so the actor is not moving. The sprite height falls back to
     * 32 when the sprite is not loaded yet.
     */
    private void addActor(final String name, final int spriteIndex, final int direction, final int actorNum, final int tileX, final int tileY, final int[] profileIndices) {
        final Actor actorData;
        (actorData = new Actor()).visible = true;
        actorData.setLabel(name, actorNum);
        actorData.spriteId = (short)spriteIndex;
        if (Actor.getSprite(actorData.spriteId) != null) {
            actorData.spriteHeight = Actor.getSprite(actorData.spriteId).height;
        }
        else {
            actorData.spriteHeight = 32;
        }
        actorData.width = 32;
        if (profileIndices != null) {
            actorData.parts = profileIndices;
        }
        actorData.direction = (byte)direction;
        actorData.id = (short)actorNum;
        actorData.tileX = tileX;
        actorData.tileY = tileY;
        actorData.stepX = actorData.tileX * 2;
        actorData.stepY = actorData.tileY * 2;
        actorData.targetStepX = actorData.stepX;
        actorData.targetStepY = actorData.stepY;
        // the top four bits of the id select the name colour
        if (actorData.id < 0 || actorData.id > 4096) {
            actorData.nameColors[0] = colorFromIndex(actorData.id >> 12 & 0xF);
            actorData.id &= 4095;
        }
        this.actors.addElement(actorData);
    }
    
    /**
     * Parses "<r>hide ids" or "<r>show ids" (the ids start at index 8) and sets the visible byte
     * of the first object with each id; unknown ids are ignored.
     */
    private void setObjectVisible(final String s, final byte b) {
        Tokenizer4.begin(s, 8, ",");
        String s2;
        while ((s2 = Tokenizer4.nextToken()) != null) {
            final int parseInt = Integer.parseInt(s2);
            int index = 0;
            while (index < this.objectTable.length / 12) {
                if ((this.objectTable[12 * index + 11] & 0xFF) == parseInt) {
                    this.objectTable[12 * index + 10] = b;
                    break;
                }
                ++index;
            }
        }
    }
    
    /**
     * Reads four integers from "<r>anim id,jump,x,y"; missing or malformed values raise an
     * exception from Integer.parseInt.
     */
    private void setAnimParams(final String s) {
        this.animParams = new int[4];
        Tokenizer4.begin(s, 8, ",");
        for (int i = 0; i < this.animParams.length; ++i) {
            this.animParams[i] = Integer.parseInt(Tokenizer4.nextToken());
        }
    }
    
    // Moves a map object towards the target position in steps of 8 pixels, or jumps there at once.
    private void moveObject(final int[] array, final boolean b) {
        // The object is found by the id in byte 11; an unknown id leaves everything as it is.
        int n3 = -1;
        for (int index = 0; index < this.objectTable.length / 12; ++index) {
            if ((this.objectTable[index * 12 + 11] & 0xFF) == array[0]) {
                n3 = index;
                break;
            }
        }
        if (n3 == -1) return;
        final int base = n3 * 12;
        int n5 = (this.objectTable[base + 4] & 0xFF) + ((this.objectTable[base + 5] & 0xFF) << 8);
        int n6 = (this.objectTable[base + 6] & 0xFF) + ((this.objectTable[base + 7] & 0xFF) << 8);
        // A nonzero jump flag, or b, places the object at once. Otherwise each axis moves 8 pixels
        // only while 8 or more pixels remain, so movement stops short of the target: 100 towards
        // 117 goes 108, then 116, and stays there.
        if (array[1] != 0 || b) {
            n5 = array[2];
            n6 = array[3];
        }else {
            if (Math.abs(n5 - array[2]) >= 8) {
                n5 += ((n5 > array[2]) ? -8 : 8);
            }
            if (Math.abs(n6 - array[3]) >= 8) {
                n6 += ((n6 > array[3]) ? -8 : 8);
            }
        }
        this.objectTable[base + 4] = (byte)(n5 & 0xFF);
        this.objectTable[base + 5] = (byte)(n5 >> 8 & 0xFF);
        this.objectTable[base + 6] = (byte)(n6 & 0xFF);
        this.objectTable[base + 7] = (byte)(n6 >> 8 & 0xFF);
        if (Math.abs(n5 - array[2]) <= 8) {
            Math.abs(n6 - array[3]);
        }
    }
    
    /**
     * Redraws every visible cell for the given camera into backBuffer from scratch, and after that
     * allows drawBackground to work. It also clears any running message timer and the pending
     * story action.
     */
    private void renderBackBuffer(int targetCameraX, int targetCameraY) {
        sceneDirty = false;
        this.backBufferGraphics = backBuffer.getGraphics();
        this.backBufferGraphics.setFont(MainCanvas5.font);
        this.backBufferGraphics.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        this.backBufferGraphics.setColor(0);
        this.backBufferGraphics.fillRect(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        final int startCol = targetCameraX / 16 - 1;
        final int endCol = (targetCameraX + this.viewWidth) / 16 + 1;
        final int startRow = targetCameraY / 16 - 1;
        final int endRow = (targetCameraY + this.viewHeight) / 16 + 1;
        for (int y = startRow; y < endRow; ++y) {
            if (y < 0 || y >= this.mapRows) continue;
            final int row = y * 16 - targetCameraY;
            for (int x = startCol; x < endCol; ++x) {
                if (x < 0 || x >= this.mapCols) continue;
                final int col = x * 16 - targetCameraX;
                if (col < -16 || col > this.viewWidth || row < -16 || row > this.viewHeight) continue;
                this.drawTileCell(this.backBufferGraphics, x, y, col + this.offsetX, row + this.offsetY);
            }
        }
        if (MainCanvas5.messageTimer > 0) {
            MainCanvas5.messageTimer = -1;
        }
        this.pendingAction = null;
    }
    
    // Scrolls the cached background by the camera movement and redraws only the uncovered tiles.
    private void drawBackground(final Graphics g, int startCol, int endCol, int startRow, int endRow) {
        // No complete background exists yet, so nothing is drawn.
        if (sceneDirty) return;
        if (this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY) {
            (this.sceneBufferGraphics = sceneBuffer.getGraphics()).setFont(MainCanvas5.font);
            this.sceneBufferGraphics = sceneBuffer.getGraphics();
            // The old frame is copied whole, then copied again inside the view clip, shifted by
            // the camera change, so that only the newly exposed strips still need tiles.
            this.sceneBufferGraphics.drawImage(backBuffer, 0, 0, 20);
            this.sceneBufferGraphics.setClip(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
            this.sceneBufferGraphics.drawImage(backBuffer, this.lastCameraX - this.cameraX, this.lastCameraY - this.cameraY, 20);
            // Only the exposed band is redrawn. Moving right from x 0 to x 8 starts the columns at
            // viewWidth/16, and moving left ends them at the old camera's column.
            if (this.cameraX != this.lastCameraX) {
                if (this.lastCameraX - this.cameraX > 0) {
                    endCol = this.lastCameraX / 16;
                }
                else {
                    startCol = (this.lastCameraX + this.viewWidth) / 16;
                }
                this.lastCameraX = this.cameraX;
            }
            if (this.cameraY != this.lastCameraY) {
                if (this.lastCameraY - this.cameraY > 0) {
                    endRow = this.lastCameraY / 16;
                }
                else {
                    startRow = (this.lastCameraY + this.viewHeight) / 16;
                }
                this.lastCameraY = this.cameraY;
            }
            for (int y = startRow; y <= endRow; ++y) {
                if (y >= 0 && y < this.mapRows) {
                    final int row = y * 16 - this.cameraY;
                    for (int x = startCol; x <= endCol; ++x) {
                        if (x >= 0 && x < this.mapCols) {
                            final int col = x * 16 - this.cameraX;
                            if (col > -16 && col < this.viewWidth) {
                                if (row > -16 && row < this.viewHeight) {
                                    this.drawTileCell(this.sceneBufferGraphics, x, y, col + this.offsetX, row + this.offsetY);
                                }
                            }
                        }
                    }
                }
            }
            // The freshly composed image becomes backBuffer and the old one becomes the scratch
            // buffer, so no copy back is needed.
            final Image previousBuffer = backBuffer;
            backBuffer = sceneBuffer;
            sceneBuffer = previousBuffer;
            final Graphics backBufferGraphics = this.backBufferGraphics;
            this.backBufferGraphics = this.sceneBufferGraphics;
            this.sceneBufferGraphics = backBufferGraphics;
        }
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        g.drawImage(backBuffer, 0, 0, 20);
    }
    
    /**
     * Draws the base of cell (col, row) at screen point (x, y). Tile sets 0..14 draw their own
     * frame. Value 15 draws layer tile [1]: sheet index>>6, then column idx&7 and row
     * (idx&0x38)>>3 inside that sheet, so index 75 takes sheet 1 at column 3, row 1. Strips take
     * index-512 over 16 per image.
     */
    private void drawTileCell(final Graphics g, final int col, final int row, final int x, final int y) {
        final int cell = (row * this.mapCols + col) * 4;
        if ((this.cellData[cell] & 0xF) < 15) {
            this.tileFrames[this.cellData[cell] & 0xF].draw(g, x, y, this.cellData[cell + 1], MainCanvas5.frameCount);
        }
        else {
            g.setClip(x, y, 16, 16);
            int tileId;
            if ((tileId = (this.cellData[cell + 1] & 0xFF)) < 255) {
                if ((tileId = this.tileIndices[tileId]) >= 512) {
                    tileId -= 512;
                    g.drawImage(this.animFrames[tileId / 16], x - 16 * (tileId % 16), y, 20);
                }
                else {
                    g.drawImage(MapScene6.tileImages[tileId >> 6], x - 16 * ((tileId &= 0x3F) & 0x7), y - 16 * ((tileId & 0x38) >> 3), 20);
                }
            }
        }
        // Layer [2] is drawn here unless flag 0x80 is set; flagged layers are drawn later by
        // drawOverlayTiles, above the actors.
        if ((this.cellData[cell + 3] & 0x80) == 0) {
            this.drawCellLayer(g, col, row, x, y, MainCanvas5.frameCount);
        }
    }
    
    /**
     * Redraws the animated cells inside the view every frame with the current frame count, on top
     * of the static cached background.
     */
    private void drawWalkables(final Graphics g) {
        final int size = this.walkableCells.size();
        for (int i = 0; i < size; ++i) {
            final byte[] array;
            if ((array = (byte[]) this.walkableCells.elementAt(i))[1] * 16 - this.cameraY > -16 && array[1] * 16 - this.cameraY < this.viewHeight) {
                if (array[0] * 16 - this.cameraX > -16) {
                    if (array[0] * 16 - this.cameraX < this.viewWidth) {
                        this.drawTileCell(g, array[0], array[1], array[0] * 16 - this.cameraX + this.offsetX, array[1] * 16 - this.cameraY + this.offsetY);
                    }
                }
            }
        }
    }
    
    /**
     * Draws each object whose visible byte is set and whose box overlaps the view, using its image
     * index from byte 0.
     */
    private void drawObjects(final Graphics g) {
        for (int i = 0; i < this.objectTable.length / 12; ++i) {
            if (this.objectTable[i * 12 + 10] != 0) {
                final int x;
                if ((x = (this.objectTable[i * 12 + 4] & 0xFF) + ((this.objectTable[i * 12 + 5] & 0xFF) << 8) - this.cameraX) > -(this.objectTable[i * 12 + 8] & 0xFF) && x < this.viewWidth) {
                    final int y;
                    if ((y = (this.objectTable[i * 12 + 6] & 0xFF) + ((this.objectTable[i * 12 + 7] & 0xFF) << 8) - this.cameraY) > -(this.objectTable[i * 12 + 9] & 0xFF) && y < this.viewHeight) {
                        g.setClip(x, y, this.objectTable[i * 12 + 8] & 0xFF, this.objectTable[i * 12 + 9] & 0xFF);
                        final Image image = (Image) this.objectImages.elementAt(this.objectTable[i * 12]);
                        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
                        g.drawImage(image, x + this.offsetX, y + this.offsetY, 20);
                    }
                }
            }
        }
    }
    
    /**
     * Draws only the layer tiles of cells flagged 0x80. The row and column ends are inclusive,
     * unlike in renderBackBuffer.
     */
    private void drawOverlayTiles(final Graphics g, final int startCol, final int endCol, final int startRow, final int endRow) {
        for (int i = startRow; i < endRow + 1; ++i) {
            if (i >= 0 && i < this.mapRows) {
                final int row = i * 16 - this.cameraY;
                for (int j = startCol; j < endCol + 1; ++j) {
                    if (j >= 0 && j < this.mapCols) {
                        final int col = j * 16 - this.cameraX;
                        if (col > -16 && col < this.viewWidth) {
                            if (row > -16 && row < this.viewHeight) {
                                if ((this.cellData[(i * this.mapCols + j) * 4 + 3] & 0x80) > 0) {
                                    this.drawCellLayer(g, j, i, col + this.offsetX, row + this.offsetY, MainCanvas5.frameCount);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws layer tile [2] of a cell. An animated tile advances one frame every 2 frames over
     * length+1 frames: with length 3 at frame 10, 10/2%4 = 1 picks base+1.
     */
    private void drawCellLayer(final Graphics g, final int col, final int row, final int x, final int y, final int frame) {
        final int cell = (row * this.mapCols + col) * 4;
        final int layerTile;
        if ((layerTile = (this.cellData[cell + 2] & 0xFF)) == 255) return;
        g.setClip(x, y, 16, 16);
        if (this.tileIndices[layerTile] >= 512) {
            if (this.tileAnimLengths[layerTile] > 0) {
                final int n8 = this.tileIndices[layerTile] - 512 + frame / 2 % (this.tileAnimLengths[layerTile] + 1);
                g.drawImage(this.animFrames[n8 / 16], x - 16 * (n8 % 16), y, 20);
            }
            else {
                final int n9 = this.tileIndices[layerTile] - 512;
                g.drawImage(this.animFrames[n9 / 16], x - 16 * (n9 % 16), y, 20);
            }
        }
        else if (this.tileAnimLengths[layerTile] > 0) {
            final int n10 = this.tileIndices[layerTile] + frame / 2 % (this.tileAnimLengths[layerTile] + 1);
            g.drawImage(MapScene6.tileImages[n10 >> 6], x - 16 * (n10 & 0x3F & 7), y - 16 * ((n10 & 0x3F) >> 3), 20);
        }
        else {
            final short n11 = this.tileIndices[layerTile];
            g.drawImage(MapScene6.tileImages[n11 >> 6], x - 16 * (n11 & 0x3F & 7), y - 16 * ((n11 & 0x3F) >> 3), 20);
        }
    }
    
    private void drawActor(final Graphics graphics, final Actor actorData, int n, int n2) {
        if (actorData.visible && actorData.spriteId != -1) {
            int n3;
            // the high nibble of the cell holds the ground height
            if ((n3 = (cellData[(actorData.tileX + actorData.tileY * mapCols) * 4] >> 4 & 0xF)) > 11) {
                n3 -= 15;
            }
            final int drawY = n2 + (16 - n3);
            final SpriteSequence sprite;
            if ((sprite = Actor.getSprite(actorData.spriteId)) != null) {
                sprite.draw(graphics, actorData.parts, n, drawY, actorData.direction, MainCanvas5.frameCount);
                actorData.spriteHeight = sprite.height;
                return;
            }
            if (MainCanvas5.frameCount > this.mapLoadFrame + 50) {
                final SpriteSequence fallback = Actor.getSprite(20);
                fallback.draw(graphics, new int[] { 11, 201, 301, 0, 0, 0, 101 }, n, drawY, 0, MainCanvas5.frameCount);
                actorData.spriteHeight = fallback.height;
            }
        }
    }
    
    /**
     * Draws name labels with a 1-pixel black shadow. In state 0 the player shows both lines and
     * ids of 1000 or more show the first line. In state 1 ids below 1000 show both lines and other
     * actors show the first.
     */
    private void drawActorLabel(final Graphics graphics, final Actor actor, final int x, final int y) {
        if (cellData == null) {
            return;
        }
        int n4;
        if ((n4 = cellData[(actor.tileX + actor.tileY * mapCols) * 4] >> 4 & 0xF) > 11) {
            n4 -= 15;
        }
        final int n3 = y + (12 - n4) - actor.spriteHeight - MainCanvas5.fontHeight + 5;
        if (MainCanvas5.byteState == 0) {
            if (actor == player) {
                if (actor.nameLines[0] != null) {
                    MainCanvas5.drawTextLine(graphics, x + 9, n3 + 1, actor.nameLines[0], 0, 17);
                    MainCanvas5.drawTextLine(graphics, x + 8, n3, actor.nameLines[0], actor.nameColors[0], 17);
                }
                if (actor.nameLines[1] != null) {
                    MainCanvas5.drawTextLine(graphics, x + 9, n3 + 1 - MainCanvas5.fontHeight, actor.nameLines[1], 0, 17);
                    MainCanvas5.drawTextLine(graphics, x + 8, n3 - MainCanvas5.fontHeight, actor.nameLines[1], actor.nameColors[1], 17);
                    return;
                }
            }
            else if (actor.id >= 1000 && actor.nameLines[0] != null) {
                MainCanvas5.drawTextLine(graphics, x + 9, n3 + 1, actor.nameLines[0], 0, 17);
                MainCanvas5.drawTextLine(graphics, x + 8, n3, actor.nameLines[0], actor.nameColors[0], 17);
                return;
            }
        }
        else if (MainCanvas5.byteState == 1) {
            if (actor.id < 1000) {
                if (actor.nameLines[0] != null) {
                    MainCanvas5.drawTextLine(graphics, x + 9, n3 + 1, actor.nameLines[0], 0, 17);
                    MainCanvas5.drawTextLine(graphics, x + 8, n3, actor.nameLines[0], actor.nameColors[0], 17);
                }
                if (actor.nameLines[1] != null) {
                    MainCanvas5.drawTextLine(graphics, x + 9, n3 + 1 - MainCanvas5.fontHeight, actor.nameLines[1], 0, 17);
                    MainCanvas5.drawTextLine(graphics, x + 8, n3 - MainCanvas5.fontHeight, actor.nameLines[1], actor.nameColors[1], 17);
                    return;
                }
            }
            else if (actor.nameLines[0] != null) {
                MainCanvas5.drawTextLine(graphics, x + 9, n3 + 1, actor.nameLines[0], 0, 17);
                MainCanvas5.drawTextLine(graphics, x + 8, n3, actor.nameLines[0], actor.nameColors[0], 17);
            }
        }
    }
    
    /**
     * Loads a map and resets the walking state: mode 0 unless stopped, no auto-walk, no target or
     * monster, input unlocked, and a toast phase chosen by the toast's current mode.
     */
    private void loadScene(final byte[] array) {
        this.loadMap(array);
        if (this.phase != -4) {
            this.phase = 0;
        }
        this.autoWalkFrame = -1;
        MainCanvas5.world.currentTarget = null;
        this.monsterId = 0;
        MainCanvas5.inputLocked = false;
        if (MainCanvas5.instance.toast.mode == 1 && MainCanvas5.instance.toast.active) {
            MainCanvas5.instance.toast.startPhaseFlagged(0, false);
            return;
        }
        MainCanvas5.instance.toast.startPhaseFlagged(5, false);
    }
    
    // Advances an actor one half-tile towards its target position.
    private byte moveActor(final Actor actorData) {
        // The x axis is handled before y. Moving left stops at column 0 and moving right at the
        // last column; the method always returns 2, and in this method the facing only ever
        // becomes 2 or 4.
        if (actorData.targetStepX < actorData.stepX) {
            if (actorData.stepX <= 0) {
                return 2;
            }
            --actorData.stepX;
            actorData.tileX = actorData.stepX / 2;
        }
        else {
            if (actorData.targetStepX > actorData.stepX) {
                if (actorData.stepX < (this.mapCols - 1) * 2) {
                    ++actorData.stepX;
                    actorData.tileX = actorData.stepX / 2;
                    actorData.direction = 4;
                }
                return 2;
            }
            if (actorData.targetStepY < actorData.stepY) {
                if (actorData.stepY > 0) {
                    --actorData.stepY;
                    actorData.tileY = actorData.stepY / 2;
                    if (actorData.direction != 3 && actorData.direction != 4) {
                        actorData.direction = 2;
                        return 2;
                    }
                    actorData.direction = 4;
                }
                return 2;
            }
            if (actorData.targetStepY <= actorData.stepY || actorData.stepY >= (this.mapRows - 1) * 2) {
                return 2;
            }
            ++actorData.stepY;
            actorData.tileY = actorData.stepY / 2;
            if (actorData.direction == 3 || actorData.direction == 4) {
                actorData.direction = 4;
                return 2;
            }
        }
        actorData.direction = 2;
        return 2;
    }
    
    /**
     * Puts the actor on tile (x, y) at once, with no pending step, and empties any queued moves.
     */
    private static byte placeActor(final Actor actor, final int x, final int y) {
        actor.tileX = x;
        actor.tileY = y;
        actor.targetStepX = x * 2;
        actor.targetStepY = y * 2;
        actor.stepX = actor.targetStepX;
        actor.stepY = actor.targetStepY;
        if (actor.moveQueue != null) {
            actor.moveQueue = "";
        }
        return 1;
    }
    
    /**
     * Removes only the first actor with the id; unknown ids are ignored.
     */
    private void removeActor(final int id) {
        for (int i = 0; i < this.actors.size(); ++i) {
            if (((Actor) this.actors.elementAt(i)).id == id) {
                this.actors.removeElementAt(i);
                return;
            }
        }
    }
    
    /**
     * Keeps the camera within 0..(map pixels - view). A 30-column map (480 pixels) with a
     * 240-pixel view allows x from 0 to 240.
     */
    private void clampCamera(final int cx, final int cy) {
        this.cameraX = cx;
        this.cameraY = cy;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        else if (this.cameraX > this.mapCols * 16 - this.viewWidth) {
            this.cameraX = this.mapCols * 16 - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
            return;
        }
        if (this.cameraY > this.mapRows * 16 - this.viewHeight) {
            this.cameraY = this.mapRows * 16 - this.viewHeight;
        }
    }
    
    /**
     * Setting the last camera position to the new one makes drawBackground reuse the fresh full
     * render without shifting it.
     */
    private void centerCameraOn(final Actor actor) {
        this.clampCamera(actor.tileX * 16 - this.viewWidth / 2, actor.tileY * 16 - this.viewHeight / 2);
        this.renderBackBuffer(this.cameraX, this.cameraY);
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }
    
    private Actor findActor(final int id) {
        for (int i = this.actors.size() - 1; i >= 0; --i) {
            final Actor actor;
            if ((actor = (Actor) this.actors.elementAt(i)).id == id) {
                return actor;
            }
        }
        return null;
    }
    
    /**
     * Takes half-tile step coordinates and accepts a position only when both are even or either
     * one is at most 2. An NPC with an id of 1000 or more standing there is interacted with as in
     * hitNpc, but without the distance check.
     */
    public final boolean hasTriggerAt(final int x, final int y) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            for (int i = 0; i < this.actors.size(); ++i) {
                final Actor actorData = (Actor) this.actors.elementAt(i);
                if (actorData.tileX == x / 2 && actorData.tileY == y / 2 && actorData.id >= 1000) {
                    final String script = actorData.interact();
                    MainCanvas5.lastPointerPos = null;
                    this.autoWalkFrame = -1;
                    if (script != null) {
                        if (MainCanvas5.world.dialogs.size() == 0) {
                            MainCanvas5.messageQueue.addElement(script);
                        }
                    }
                    else {
                        MainCanvas5.inputLocked = true;
                        MainCanvas5.dispatchMessage(new StringBuffer().append("o 1 ").append(actorData.id).toString());
                        MainCanvas5.messageTimer = 60;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    // Returns the event id of the trigger at the given half-tile position that fits the walking direction, or 0.
    public final int triggerAt(final int x, final int y, final int direction) {
        // Event ids from 1001 to 4999 match any direction. Ids from 5000 to 19999 match by range:
        // 5000-5999 UP (1), 6000-7999 DOWN (6), 8000-11999 LEFT (2), 12000 and above RIGHT (5).
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            final int col = x / 2;
            final int row = y / 2;
            for (int i = 0; i < this.triggerTable.length / 4; ++i) {
                if (this.triggerTable[i * 4] == col && this.triggerTable[i * 4 + 1] == row) {
                    final short eventId;
                    if ((eventId = (short)((this.triggerTable[i * 4 + 2] & 0xFF) + ((this.triggerTable[i * 4 + 3] & 0xFF) << 8))) > 1000 && eventId < 5000) {
                        return eventId;
                    }
                    if (eventId >= 5000 && eventId < 20000) {
                        if (direction == 5 && eventId >= 12000) {
                            return eventId;
                        }
                        if (direction == 2 && eventId >= 8000 && eventId < 12000) {
                            return eventId;
                        }
                        if (direction == 6 && eventId >= 6000 && eventId < 8000) {
                            return eventId;
                        }
                        if (direction == 1 && eventId >= 5000 && eventId < 6000) {
                            return eventId;
                        }
                    }
                }
            }
            return 0;
        }
        return 0;
    }
    
    /**
     * Finds the trigger on the player's tile and returns the caption whose key is its event id
     * divided by 100 (1234 gives key 12), or null.
     */
    private String getCaptionAt(final int x, final int y) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            final int n3 = x / 2;
            final int n4 = y / 2;
            if (this.triggerTable == null) {
                return null;
            }
            for (int i = 0; i < this.triggerTable.length / 4; ++i) {
                if (this.triggerTable[i * 4] == n3 && this.triggerTable[i * 4 + 1] == n4) {
                    final int eventId = (this.triggerTable[i * 4 + 2] & 0xFF) + ((this.triggerTable[i * 4 + 3] & 0xFF) << 8);
                    for (int j = 0; j < this.textTable.size(); j += 2) {
                        if (this.textTable.elementAt(j).equals(new Integer(eventId / 100))) {
                            return (String)this.textTable.elementAt(j + 1);
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }
    
    // A value is one byte below 127, or the marker 127 followed by a little-endian 16-bit value.
    private int readVarInt(final byte[] array, final int offset) {
        // 7F 34 12 reads as 0x1234 = 4660 and advances by 3. Bytes 0x80-0xFF are negative in Java
        // and come back as negative one-byte values, so 0xFF reads as -1.
        if (array[offset] == 127) {
            this.parseOffset = offset + 3;
            return (array[offset + 2] & 0xFF) << 8 | (array[offset + 1] & 0xFF);
        }
        if (array[offset] < 127) {
            this.parseOffset = offset + 1;
            return array[offset];
        }
        return -1;
    }
    
    /**
     * The first byte is the string length plus 128. It reads length-1 UTF-8 bytes and moves the
     * cursor past one more byte: 0x84 gives 3 text bytes and a cursor 5 further on. Any failure
     * returns "" and leaves the cursor where it was.
     */
    private String readUtf8(final byte[] array, final int offset) {
        try {
            int n3;
            final byte[] array2 = new byte[(n3 = (array[offset] & 0xFF) - 128) - 1];
            System.arraycopy(array, offset + 1, array2, 0, n3 - 1);
            this.parseOffset = offset + n3 + 1;
            return new String(array2, "UTF-8");
        }catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Picks one of eight fixed colours; index modulo 8 keeps any value in range.
     */
    private static int colorFromIndex(final int index) {
        final int[] array;
        return (array = new int[] { 16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255 })[index % array.length];
    }
    
    // Selection sort by vertical position so that lower actors are drawn on top.
    private static void sortActorsByY(final Vector vector) {
        final int size = vector.size();
        for (int i = 0; i < size - 1; ++i) {
            final int current = i;
            int lowest = i;
            Actor actor = (Actor) vector.elementAt(current);
            for (int k = i + 1; k < size; ++k) {
                final Actor other = (Actor) vector.elementAt(k);
                if (actor.stepY > other.stepY) {
                    actor = other;
                    lowest = k;
                }
            }
            if (current != lowest) {
                final Actor swapped = (Actor) vector.elementAt(current);
                vector.setElementAt(actor, current);
                vector.setElementAt(swapped, lowest);
            }
        }
    }
    
    /**
     * Converts a facing from packets: 4 becomes 1; 0, 2 and 6 become 3; anything else passes
     * through.
     */
    private static byte mapDirection(final int direction) {
        switch (direction) {
            case 4: {
                return 1;
            }
            case 2:
            case 6:
            case 0: {
                return 3;
            }
            default: {
                return (byte)direction;
            }
        }
    }
    
    /**
     * Draws the HUD over the full screen: the title text, a zero-padded clock ("09:05" for 9:05),
     * a blinking mail icon, party cards and an experience bar. When a MenuView2 dialog is open,
     * the bar and the bottom menu are left out.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        if (MainCanvas5.world.titleText != null) {
            final int width = MainCanvas5.font.stringWidth(MainCanvas5.world.titleText);
            MainCanvas5.instance.drawTiledImage(graphics, "tou7", MainCanvas5.screenWidth - width - 6, 0, width + 6, MainCanvas5.fontHeight);
            graphics.drawImage(this.titleImage, MainCanvas5.screenWidth - 11 - width, MainCanvas5.fontHeight - 6, 0);
            graphics.setColor(0);
            graphics.drawString(MainCanvas5.world.titleText, MainCanvas5.screenWidth - 1, 1, 24);
            graphics.setColor(16777215);
            graphics.drawString(MainCanvas5.world.titleText, MainCanvas5.screenWidth - 2, 0, 24);
        }
        String string = "";
        if (MainCanvas5.hour < 10) {
            string = "0";
        }
        String string2 = new StringBuffer().append(string).append(MainCanvas5.hour).append(":").toString();
        if (MainCanvas5.minute < 10) {
            string2 = new StringBuffer().append(string2).append("0").toString();
        }
        final String string3 = new StringBuffer().append(string2).append(MainCanvas5.minute).toString();
        MainCanvas5.instance.drawNumberText(graphics, MainCanvas5.screenWidth - 37, MainCanvas5.fontHeight + 5, string3, 0, -1);
        if (MainCanvas5.world.inbox.unreadTotal > 0) {
            if (MainCanvas5.frameCount % 8 > 3) {
                MainCanvas5.instance.drawIcon(graphics, MainCanvas5.screenWidth - 20, MainCanvas5.fontHeight + 10, 23);
            }
            else {
                MainCanvas5.instance.drawIcon(graphics, MainCanvas5.screenWidth - 20, MainCanvas5.fontHeight + 10, 42);
            }
        }
        int messageShown = 0;
        for (int i = 0; i < MainCanvas5.world.dialogs.size(); ++i) {
            if (MainCanvas5.world.dialogs.elementAt(i) instanceof MenuView2) {
                messageShown = 1;
                break;
            }
        }
        if (MainCanvas5.world.partyNames != null) {
            graphics.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
            if (MainCanvas5.world.partyNames[0].length() > 0) {
                this.drawPlayerCard(graphics, 0, 0, MainCanvas5.world.partyStats[0][0], MainCanvas5.world.partyStats[0][1], new StringBuffer().append("").append(MainCanvas5.world.partyStats[0][2]).toString(), MainCanvas5.world.partyStats[0][3], MainCanvas5.world.partyStats[0][4]);
            }
            if (MainCanvas5.world.partyNames.length > 1) {
                if (MainCanvas5.world.partyNames[1] != null) {
                    this.drawPlayerCard(graphics, 80, 0, MainCanvas5.world.partyStats[1][0], -1, new StringBuffer().append("").append(MainCanvas5.world.partyStats[1][1]).toString(), MainCanvas5.world.partyStats[1][2], MainCanvas5.world.partyStats[1][3]);
                }
            }
            // Partner cards start at index 2 and are stacked 35 pixels apart from y 50.
            int n2 = 0;
            for (int j = 2; j < MainCanvas5.world.partyStats.length; ++j) {
                this.drawPartnerCard(graphics, 0, 50 + n2, MainCanvas5.world.partyStats[j][0], MainCanvas5.world.partyStats[j][1], new StringBuffer().append("").append(MainCanvas5.world.partyStats[j][2]).toString(), MainCanvas5.world.partyStats[j][3], MainCanvas5.world.partyStats[j][4]);
                n2 += 35;
            }
            if (messageShown != 0) {
                return;
            }
            final int b;
            // partyStats[0][5] is a 0..100 fill value, and -1 hides the bar. The fill width is
            // b*width/100, with a tick mark every tenth.
            if ((b = MainCanvas5.world.partyStats[0][5]) != -1) {
                final int n3 = MainCanvas5.screenWidth - 2 * MainCanvas5.titleWidth - 40;
                final int n4 = MainCanvas5.screenHeight - 9;
                graphics.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
                graphics.setColor(2700609);
                graphics.fillRect(MainCanvas5.titleWidth + 20, n4, n3, 8);
                for (int k = 0; k < MainCanvas5.buttonColors.length; ++k) {
                    graphics.setColor(MainCanvas5.buttonColors[k]);
                    graphics.drawLine(MainCanvas5.titleWidth + 20, n4 + k, MainCanvas5.screenWidth - MainCanvas5.titleWidth - 20, n4 + k);
                    graphics.drawLine(MainCanvas5.titleWidth + 20, n4 + 8 - k, MainCanvas5.screenWidth - MainCanvas5.titleWidth - 20, n4 + 8 - k);
                }
                final int n5 = b * n3 / 100;
                for (int l = 0; l < this.hpBarColors.length; ++l) {
                    graphics.setColor(this.hpBarColors[l]);
                    graphics.fillRect(MainCanvas5.titleWidth + 20, n4 + 3 + l, n5 - 2, 1);
                }
                final int n6 = n3 / 10;
                graphics.setColor(12087308);
                for (int n7 = 1; n7 <= b / 10; ++n7) {
                    graphics.fillRect(MainCanvas5.titleWidth + 20 + n7 * n6, n4 + 3, 2, 3);
                }
                graphics.drawImage(this.chatBarImage, MainCanvas5.screenWidth / 2, n4, 33);
            }
        }
        if (messageShown == 0) {
            MainCanvas5.instance.drawBottomBar(graphics, "菜单", "系统", false);
        }
    }
    
    /**
     * Draws a character card with a 3-digit number ("7" becomes "007") and two bars. Each bar is
     * hidden from its right end by a black strip (100-value)*29/100 or *26/100 pixels wide: a
     * value of 60 covers 11 pixels of the first bar.
     */
    private void drawPlayerCard(final Graphics g, final int n, final int n2, final int n3, final int n4, String str, final int n5, final int n6) {
        while (str.length() < 3) {
            str = new StringBuffer().append("0").append(str).toString();
        }
        g.drawImage(this.nameBoxImage, n, n2, 0);
        final SpriteSequence fadeTransform;
        if ((fadeTransform = Actor.getSprite(n3)) != null) {
            if (n4 != -1) {
                this.tmpIndexPair[0] = n3;
                this.tmpIndexPair[1] = n4;
                fadeTransform.draw(g, this.tmpIndexPair, n + 20, n2 + 35, 0, 0);
            }
            else {
                fadeTransform.draw(g, null, n + 20, n2 + 35, 0, 0);
            }
        }
        drawDigits(g, n + 30, n2 + 35, str);
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        g.setColor(0);
        final int n7;
        g.fillRect(n + 63 - (n7 = (100 - n5) * 29 / 100), n2 + 20, n7, 3);
        final int n8;
        g.fillRect(n + 60 - (n8 = (100 - n6) * 26 / 100), n2 + 28, n8, 3);
    }
    
    /**
     * Smaller card for party members, with the same zero padding and right-end black strips on 26-
     * and 22-pixel bars.
     */
    private void drawPartnerCard(final Graphics g, final int n, final int n2, final int n3, final int n4, String str, final int n5, final int n6) {
        while (str.length() < 3) {
            str = new StringBuffer().append("0").append(str).toString();
        }
        g.drawImage(this.statBoxImage, n, n2, 0);
        final SpriteSequence fadeTransform;
        if ((fadeTransform = Actor.getSprite(n3)) != null) {
            if (n4 != -1) {
                this.tmpIndexPair[0] = n3;
                this.tmpIndexPair[1] = n4;
                fadeTransform.draw(g, this.tmpIndexPair, n + 12, n2 + 27, 0, 0);
            }
            else {
                fadeTransform.draw(g, null, n + 12, n2 + 27, 0, 0);
            }
        }
        drawDigits(g, n + 26, n2 + 4, str);
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        g.setColor(0);
        final int n7;
        g.fillRect(n + 53 - (n7 = (100 - n5) * 26 / 100), n2 + 14, n7, 2);
        final int n8;
        g.fillRect(n + 49 - (n8 = (100 - n6) * 22 / 100), n2 + 21, n8, 2);
    }
    
    /**
     * Cuts each digit out of the strip through a 4x5 clip ('3' shifts the image 12 pixels left)
     * and moves 5 pixels right per character.
     */
    private void drawDigits(final Graphics graphics, int x, final int y, final String s) {
        for (int i = 0; i < s.length(); ++i) {
            graphics.setClip(x, y, 4, 5);
            graphics.drawImage(this.digitImage, x - 4 * (s.charAt(i) - 48), y, 0);
            x += 5;
        }
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qn");
        hangStartMs = -1;
    }
    
    /**
     * Resets all static scene state; n returns to 0, so the next constructor re-initialises it and
     * cx1. A countdown of 0 counts as no countdown, just like -1.
     */
    public static void staticSuperCleaningRoutine() {
        n = 0;
        cx1 = 0;
        sceneBuffer = null;
        backBuffer = null;
        sceneDirty = false;
        tileImages = null;
        player = null;
        hangStartMs = 0;
        hangTotal = 0;
    }
    
    static {
        MultiME.classLoaded("qn");
        hangStartMs = -1;
    }
}
