/*
 * Runs the on-map scene. It parses a binary map file into tile, animation, object and zone tables,
 * and keeps a cached map picture that scrolls with the camera. Server items reach it through
 * choose, which sends text commands to processCommand and byte packets to processPacket; these
 * add, move and retext sprites, patch cells and zones, load maps or hand over to a battle screen.
 * Lines prefixed <a> form a script that advanceAction plays one step per lookup call, while lookup
 * and transform turn keys and touches into hero moves or commands. Three coordinate scales are
 * used: 16-pixel tiles, 8-pixel half-tile cells for sprite motion, and map pixels for the camera
 * and objects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Holds one loaded map and the sprites on it. The static fields mapImage, scratchImage,
 * tileImages, hero and the wait counters are shared by all instances and persist between maps
 * until staticSuperCleaningRoutine resets them.
 */
public final class StoryMap implements Renderer2 {
   /**
    * Game tick at which loadMap ran; drawActorSprite waits 50 ticks past it before drawing a
    * placeholder for a sprite whose animation is not available.
    */
   public int loadTick;
   /**
    * Given -200 and 200 by the first constructor that finds scrollMinX still 0; a <r>killcycle
    * command replaces scrollMaxX.
    */
   public static int scrollMinX;
   public static int scrollMaxX;
   /**
    * Map size in 16-pixel tiles, read from bytes 18 and 19 of the map file.
    */
   public byte mapCols;
   public byte mapRows;
   /**
    * Visible map area in pixels: the map size, capped at the screen size.
    */
   public int viewWidth;
   public int viewHeight;
   /**
    * IconFactory actors on the map. draw re-sorts them by cellY on every call; findSpriteById
    * scans from the end and removeSprite from the start.
    */
   public Vector sprites;
   /**
    * Id of the sprite the camera follows and the move keys drive, set by <r>walk and <r>follow.
    */
   public short heroId;
   /**
    * Tick of the latest move key or touch; lookup reads it to repeat the hero's move while input
    * is held, and -1 means idle.
    */
   public volatile int eventTick;
   /**
    * Back buffer for incremental scrolling; drawMapLayers composes the shifted map into it and
    * then swaps it with mapImage.
    */
   public static Image scratchImage;
   public Graphics scratchGraphics;
   /**
    * Cached screen-size picture of the base map layer for the current camera, drawn first by every
    * draw call.
    */
   public static Image mapImage;
   /**
    * While true, drawMapLayers draws nothing. The constructor sets it, and only redrawMapBuffer
    * clears it.
    */
   public static boolean redrawPending;
   public Graphics mapGraphics;
   /**
    * 0 lets the hero walk, -3 is set by <r>follow and -4 by <r>stop. -4 survives loadMapAndReset;
    * any other value is reset to 0 there.
    */
   public byte walkState;
   /**
    * Set by <r>monster and zeroed on each map load.
    */
   public int monsterId;
   /**
    * Read cursor shared by readVarInt and readUtf8. Each read moves it past the value, and
    * processPacket resets it to 3 for every packet.
    */
   public int parsePos;
   /**
    * Map pixel shown at the top-left corner of the view, kept in range by clampCamera.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Camera position the cached mapImage was last drawn for; drawMapLayers compares the camera
    * with it to find the strip to repaint.
    */
   public int lastCameraX;
   public int lastCameraY;
   /**
    * Margins that centre a map smaller than the screen: a 10-column map is 160 pixels wide, so
    * offsetX is (240 - 160) / 2 = 40.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Countdown of the <r>wait progress bar, in draw calls; -1 or 0 means no bar. While it is
    * positive, processCommand defers every text command except <r>walk.
    */
   public static int waitTicks;
   public static int waitTotal;
   /**
    * Offset a shake action currently applies to GameCanvas3.offGraphics; advanceAction undoes it
    * before applying the next one.
    */
   public int shakeX;
   public int shakeY;
   /**
    * Counter that scrolls a map label too wide to fit; it is reset when the hero stands on a whole
    * tile that has no label.
    */
   public int textScroll;
   /**
    * Tilesets indexed by the low nibble of a cell's first byte; nibble 15 means the cell uses the
    * atlas instead.
    */
   public TileSprite2[] tileSets;
   /**
    * Eight atlas sheets, /d/0.dat to /d/7.dat, each addressed as 8 by 8 tiles of 16 pixels; loaded
    * once and shared by all maps.
    */
   public static Image[] tileImages;
   /**
    * Per atlas entry, tileAnimFrames holds the extra frame count (0 for a static tile) and
    * tileIndices the first tile index. Indices of 512 and above address largeTileImages.
    */
   public byte[] tileAnimFrames;
   public short[] tileIndices;
   /**
    * Horizontal strips of 16 tiles each, decoded from the map file itself, for atlas indices of
    * 512 and up.
    */
   public Image[] largeTileImages;
   /**
    * 12-byte object records: byte 0 is the objectImages index of the picture, bytes 4-5 and 6-7
    * are x and y in map pixels (little-endian), 8 and 9 are width and height, 10 is the visible
    * flag and 11 the object number used by commands.
    */
   public byte[] objectTable;
   /**
    * Pairs of an Integer key followed by its Image, so every image sits at an odd index; objects
    * with the same key share one image.
    */
   public Vector objectImages;
   /**
    * 4-byte zone records: tile x, tile y, then a little-endian 16-bit value. Packet 29 can grow
    * it.
    */
   public byte[] zoneData;
   /**
    * Alternating Integer id and label text, filled by <r>tns; getMapLabel matches a zone value
    * divided by 100 against these ids.
    */
   public Vector mapLabels = new Vector();
   public String overlayText;
   /**
    * Four bytes per cell in row-major order. Byte 0: low nibble tileset (15 for atlas), high
    * nibble height. Byte 1: base tile. Byte 2: layer tile, 255 for none. Byte 3: bit 7 draws the
    * layer tile above the sprites.
    */
   public byte[] tileData;
   /**
    * {col, row} byte pairs of cells with animated content; drawWalkable repaints them on every
    * draw call, on top of the cached map.
    */
   public Vector walkableCells;
   /**
    * {object number, instant flag, target x, target y} from <r>anim; draw passes it to moveObject
    * on every call.
    */
   public int[] screenAnim;
   /**
    * Shared reference to the sprite with heroId. transform, hitNpc and hitSprite read it without a
    * null check, so it must be set before touches arrive.
    */
   public static IconFactory hero;
   /**
    * Pending <a> script lines. While it is non-null a script is playing: lookup ignores keys and
    * the camera stops following the hero.
    */
   public Vector actionQueue;
   /**
    * Running script step as {kind, counter, x, y}: 1 shake, 2 camera pan, 3 timed caption, 4 wait,
    * 5 server request. null means the next line may be taken.
    */
   public int[] currentAction;
   /**
    * Suffix added to the storyend command when the script ends; set by an <a>n line and cleared
    * once used.
    */
   public String storyEndTag;
   /**
    * Blinking marker drawn at the top centre while a script runs, unless an <a>h line has cleared
    * showDialog.
    */
   public Image dialogIcon;
   public String overlayIcon;
   /**
    * Command sent, and title shown, for a <r>wait; a * in the title is replaced by the remaining
    * count.
    */
   public String pendingMessage;
   public String pendingTitle;
   public boolean showDialog = true;
   public Image titleImage;
   public Image button1Image;
   public Image chatImage;
   public Image button2Image;
   /**
    * Reused frame list for card portraits; only slots 0 and 1 are written here, and the rest stay
    * 0.
    */
   public int[] badgeIds = new int[7];
   /**
    * Colours of the three one-pixel rows of the progress bar fill.
    */
   public int[] barColors = new int[]{16751913, 16767744, 16345600};
   public Image numberImage;

   static {
      // Runs when the class loads: calls MultiME.classLoaded and sets waitTicks to -1, the no-bar
      // state. staticClinitSuperClone repeats both steps.
      MultiME.classLoaded("hm");
      waitTicks = -1;
   }

   /**
    * Fixes GameCanvas3's screen size at 240 by 259 and loads the HUD images. The two static
    * buffers are created at that size only once, so later instances share them. redrawPending is
    * set, so no map is drawn until redrawMapBuffer runs.
    */
   public StoryMap() {
      GameCanvas3.width = 240;
      GameCanvas3.height = 259;
      this.sprites = new Vector();
      this.walkableCells = new Vector();
      if (scrollMinX == 0) {
         scrollMaxX = 200;
         scrollMinX = -200;
      }

      this.titleImage = GameCanvas3.loadImage("title");
      this.button2Image = GameCanvas3.loadImage("b2");
      this.button1Image = GameCanvas3.loadImage("b1");
      this.chatImage = GameCanvas3.loadImage("chat");
      this.numberImage = GameCanvas3.loadImage("snum");
      if (mapImage == null) {
         mapImage = Image.createImage(GameCanvas3.width, GameCanvas3.height);
      }

      if (scratchImage == null) {
         scratchImage = Image.createImage(GameCanvas3.width, GameCanvas3.height);
      }

      redrawPending = true;
   }

   /**
    * Fills tileImages only once. Each file /d/0.dat to /d/7.dat goes through GameCanvas3.mixBytes,
    * keyed by the low byte of its length, before Image.createImage decodes it.
    */
   private static void loadTileImages() {
      if (tileImages == null) {
         tileImages = new Image[8];

         for(int index = 0; index < tileImages.length; ++index) {
            String resource;
            byte[] data = GameCanvas3.readResource(resource = "/d/" + index + ".dat");
            GameCanvas3.mixBytes(data, (byte)(data.length & 255));
            tileImages[index] = Image.createImage(data, 0, data.length);
         }
      }

   }

   /**
    * Decodes a map file into the drawing tables; header words are little-endian 16-bit. Byte 2
    * (low nibble) and bytes 4-5 give the tileset count and table; 6 and 8-9 the atlas entries; 10
    * and 12-13 the objects; 14 and 16-17 the zones; 18 and 19 the columns and rows; cell data
    * starts at byte 20. The camera and cached buffer are left untouched.
    */
   private void loadMap(byte[] data) {
      this.loadTick = GameCanvas3.tick;
      loadTileImages();
      this.sprites.removeAllElements();
      this.walkableCells.removeAllElements();
      this.objectTable = new byte[0];
      this.objectImages = null;
      int tableCount = data[2] & 15;
      int tableOffset = (data[4] & 255) + ((data[5] & 255) << 8);
      this.tileSets = new TileSprite2[tableCount];

      for(int index = 0; index < tableCount; ++index) {
         // Each 4-byte tileset entry holds two words. Type 0 loads the external .tij file named by
         // the second word and skips its first two bytes; otherwise both words go to TileSprite2
         // together with this map's bytes.
         int type = (data[tableOffset + 4 * index] & 255) + ((data[tableOffset + 4 * index + 1] & 255) << 8);
         int param = (data[tableOffset + 4 * index + 2] & 255) + ((data[tableOffset + 4 * index + 3] & 255) << 8);
         if (type == 0) {
            byte[] external = GameCanvas3.readResource("/d/" + param + ".tij");
            this.tileSets[index] = new TileSprite2(external, 2, external.length - 2);
         } else {
            this.tileSets[index] = new TileSprite2(data, type, param);
         }
      }

      // Atlas entries are 3 bytes: an animation frame count, then a little-endian tile index. The
      // largest index decides whether large strips are needed.
      int animCount = data[6] & 255;
      int animTableOffset = (data[8] & 255) + ((data[9] & 255) << 8);
      this.tileAnimFrames = new byte[animCount];
      this.tileIndices = new short[animCount];
      short maxIndex = 0;

      for(int index = 0; index < animCount; ++index) {
         this.tileAnimFrames[index] = data[animTableOffset + index * 3];
         this.tileIndices[index] = (short)(data[animTableOffset + index * 3 + 1] & 255);
         this.tileIndices[index] = (short)(this.tileIndices[index] + ((data[animTableOffset + index * 3 + 2] & 255) << 8));
         if (this.tileIndices[index] > maxIndex) {
            maxIndex = this.tileIndices[index];
         }
      }

      // Strips hold 16 tiles, so the count is the ceiling of (maxIndex - 511) / 16. maxIndex 530
      // covers 19 tiles and needs 2 strips; maxIndex 527 covers exactly 16 and needs 1.
      if (maxIndex >= 512) {
         int largeCount;
         if ((maxIndex - 512 + 1) % 16 != 0) {
            largeCount = (maxIndex - 512 + 1) / 16 + 1;
         } else {
            largeCount = (maxIndex - 512 + 1) / 16;
         }

         this.largeTileImages = new Image[largeCount];
         // The strip table directly follows the atlas table, 4 bytes per strip: the offset and
         // length of an image inside this map file.
         int imageTableOffset = animTableOffset + animCount * 3;

         for(int index = 0; index < largeCount; ++index) {
            int offset = (data[imageTableOffset + 4 * index] & 255) + ((data[imageTableOffset + 4 * index + 1] & 255) << 8);
            int length = (data[imageTableOffset + 4 * index + 2] & 255) + ((data[imageTableOffset + 4 * index + 3] & 255) << 8);
            this.largeTileImages[index] = Image.createImage(data, offset, length);
         }
      } else {
         this.largeTileImages = null;
      }

      int objectCount;
      // Object records are copied whole, then byte 0 of each is replaced by the index of its image
      // in objectImages. The first word is both the de-duplication key and the image's byte offset
      // in data, the second word its length, so a repeated offset reuses the image already
      // decoded.
      if ((objectCount = data[10] & 255) > 0) {
         this.objectImages = new Vector();
         int objectOffset = (data[12] & 255) + ((data[13] & 255) << 8);
         this.objectTable = new byte[objectCount * 12];
         System.arraycopy(data, objectOffset, this.objectTable, 0, this.objectTable.length);

         for(int index = 0; index < objectCount; ++index) {
            int iconType = (data[objectOffset + 12 * index] & 255) + ((data[objectOffset + 12 * index + 1] & 255) << 8);
            int iconSize = (data[objectOffset + 12 * index + 2] & 255) + ((data[objectOffset + 12 * index + 3] & 255) << 8);
            int found = 0;

            // objectImages holds key-image pairs, so stepping by 2 visits only keys, and position
            // + 1 is the matching image.
            for(int position = 0; position < this.objectImages.size(); position += 2) {
               if (iconType == ((Integer)this.objectImages.elementAt(position)).intValue()) {
                  this.objectTable[index * 12] = (byte)(position + 1);
                  found = 1;
                  break;
               }
            }

            if (found == 0) {
               this.objectImages.addElement(new Integer(iconType));
               this.objectImages.addElement(Image.createImage(data, iconType, iconSize));
               // size() - 1 is the image just added: 1 for the first distinct object, 3 for the
               // second.
               this.objectTable[index * 12] = (byte)(this.objectImages.size() - 1);
            }
         }
      }

      int zoneCount = data[14] & 255;
      int zoneOffset = (data[16] & 255) + ((data[17] & 255) << 8);
      this.zoneData = new byte[zoneCount * 4];
      System.arraycopy(data, zoneOffset, this.zoneData, 0, this.zoneData.length);
      // Cell data is cols * rows * 4 bytes starting at byte 20; a 30 by 20 map takes 2400 bytes.
      this.mapCols = data[18];
      this.mapRows = data[19];
      this.tileData = new byte[this.mapCols * this.mapRows * 4];
      System.arraycopy(data, 20, this.tileData, 0, this.tileData.length);

      // collect cells whose tiles are animated and must be redrawn every frame
      for(int row = 0; row < this.mapRows; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            int cellIndex = (row * this.mapCols + col) * 4;
            int animType;
            byte[] cell;
            // A cell counts if its tileset has several frames. For an atlas cell, it counts if its
            // base or layer entry has frames and bit 7 of byte 3 is clear; drawOverlayTiles draws
            // the layer tile of bit-7 cells on every call anyway. The continue statements add each
            // cell at most once.
            if ((animType = this.tileData[cellIndex] & 15) < 15) {
               if (this.tileSets[animType].frameCount > 1) {
                  cell = new byte[2];
                  cell[0] = (byte)col;
                  cell[1] = (byte)row;
                  this.walkableCells.addElement(cell);
                  continue;
               }
            } else if ((animType = this.tileData[cellIndex + 1] & 255) < 255 && (this.tileData[cellIndex + 3] & 128) == 0 && this.tileAnimFrames[animType] > 0) {
               cell = new byte[2];
               cell[0] = (byte)col;
               cell[1] = (byte)row;
               this.walkableCells.addElement(cell);
               continue;
            }

            if ((animType = this.tileData[cellIndex + 2] & 255) < 255 && (this.tileData[cellIndex + 3] & 128) == 0 && this.tileAnimFrames[animType] > 0) {
               cell = new byte[2];
               cell[0] = (byte)col;
               cell[1] = (byte)row;
               this.walkableCells.addElement(cell);
            }
         }
      }

      // When the map is smaller than the screen, the view shrinks to the map and the margins
      // centre it; otherwise the view fills the screen and the margins are 0.
      this.viewWidth = 16 * this.mapCols > GameCanvas3.width ? GameCanvas3.width : 16 * this.mapCols;
      this.viewHeight = 16 * this.mapRows > GameCanvas3.height ? GameCanvas3.height : 16 * this.mapRows;
      if (16 * this.mapRows < GameCanvas3.height) {
         this.offsetY = (GameCanvas3.height - 16 * this.mapRows) / 2;
      } else {
         this.offsetY = 0;
      }

      if (16 * this.mapCols < GameCanvas3.width) {
         this.offsetX = (GameCanvas3.width - 16 * this.mapCols) / 2;
      } else {
         this.offsetX = 0;
      }

      // Resets the font and clip of the shared off-screen Graphics after loading.
      GameCanvas3.offGraphics.setFont(GameCanvas3.font);
      GameCanvas3.offGraphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
   }

   /**
    * Per-tick update, given the latest key code or -1000 for none. It returns the code if still
    * unused, else -1000. While a script plays, one advanceAction step runs and the key is dropped;
    * a -1 from it ends the script. Sprites then update and step, and a held move repeats through
    * eventTick.
    */
   public final int lookup(int nDX) {
      if (this.actionQueue != null) {
         if (this.advanceAction() < 0) {
            this.actionQueue = null;
            this.dialogIcon = null;
         }

         nDX = -1000;
      }

      for(int i = 0; i < this.sprites.size(); ++i) {
         IconFactory e = (IconFactory)this.sprites.elementAt(i);
         // Outside a script, only ids below 1000 update. During one (exitRequested), only ids 800
         // to 849 are frozen. A frozen sprite with turnPending faces a random even direction (0,
         // 2, 4 or 6) every 40 ticks.
         if (!GameCanvas3.exitRequested && e.id < 1000 || GameCanvas3.exitRequested && (e.id >= 850 || e.id < 800)) {
            // An update result of 2 asks for one half-tile step toward the sprite's target.
            if (e.update(this) == 2) {
               this.moveSprite(e);
            }

            // The camera centres on the hero's cell position each tick, but is left to the script
            // while one plays.
            if (e.id == this.heroId && this.actionQueue == null) {
               this.clampCamera(e.cellX * 8 - this.viewWidth / 2, e.cellY * 8 - this.viewHeight / 2);
            }
         } else if (e.turnPending && GameCanvas3.tick % 40 == 0) {
            e.animState = (byte)(Math.abs(GameCanvas3.random.nextInt() % 4) * 2);
         }
      }

      if (nDX != -1000) {
         int action = GameCanvas3.mapKeyCode(nDX);
         if (!GameCanvas3.inputLocked) {
            int digit;
            // digit is the key code minus 48, the code of '0'. Keys 0, 1, 3, 7 and 9 send their
            // digit after a fixed prefix character. Key 5 sends ~5, and codes -6 and -7 send the
            // prefix with 1 and 0. Actions 1, 6, 2 and 5 are the up, down, left and right values
            // transform produces.
            if ((digit = nDX - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
               if (digit == 5) {
                  GameCanvas3.sendCommand("~" + digit);
               } else if (nDX == -6) {
                  GameCanvas3.sendCommand("\u001c1");
               } else if (nDX == -7) {
                  GameCanvas3.sendCommand("\u001c0");
               } else if (action == 1 || action == 6 || action == 2 || action == 5) {
                  if (hero == null) {
                     hero = this.findSpriteById(this.heroId);
                  }

                  // A move starts only for an active hero with walkState 0 that has reached its
                  // previous target, so steps never queue up.
                  if (hero.active && this.walkState == 0 && hero.cellX == hero.targetX && hero.cellY == hero.targetY) {
                     hero.perform(action, this, true, GameCanvas3.pointerDown, false);
                     this.eventTick = GameCanvas3.tick;
                  }
               }
            } else {
               GameCanvas3.sendCommand(new StringBuffer().append("\u001c").append(String.valueOf(digit)).toString());
            }

            nDX = -1000;
         } else if (GameCanvas3.uiLayer.layers.size() == 0) {
            // Input is locked: with no UI layer open, a fixed notice is queued instead of moving.
            GameCanvas3.pendingMessages.addElement("<pmg>你现在还不能走动");
         }
      }

      // Once the pointer is released at least one tick after the move began, the hold ends:
      // eventTick returns to -1, the hero gets one more update and the key is consumed.
      if (!GameCanvas3.pointerDown && this.eventTick > 0 && GameCanvas3.tick > this.eventTick) {
         this.eventTick = -1;
         if (hero != null) {
            hero.update(this);
         }

         nDX = -1000;
      }

      // While a move is held and walkState is 0, the hero's last action repeats from the second
      // tick on, but only while it stands on even cells, i.e. a whole tile. A lock ends the hold
      // at once.
      if (this.eventTick > 0 && this.walkState == 0) {
         if (GameCanvas3.inputLocked) {
            this.eventTick = -1;
            return nDX;
         }

         if (GameCanvas3.tick > this.eventTick + 1) {
            if (hero == null) {
               hero = this.findSpriteById(this.heroId);
            }

            if (hero != null && hero.cellX % 2 == 0 && hero.cellY % 2 == 0) {
               hero.perform(hero.actionId, this, true, false, false);
            }
         }
      }

      return nDX;
   }

   /**
    * Turns a touch at screen point pointer into an action and returns null when the touch is
    * handled. Control buttons and the touch pad come first, then zones and NPCs, and finally a
    * direction, which is fed to lookup as a key.
    */
   public final int[] transform(int[] pointer) {
      if (pointer != null) {
         // Hero's screen position: cells are 8 pixels, then the margins are added and the camera
         // subtracted.
         int heroX = hero.cellX * 8 + this.offsetX - this.cameraX;
         int heroY = hero.cellY * 8 + this.offsetY - this.cameraY;
         int key = -1000;
         int keyEvent = -1000;
         if (GameCanvas3.handlePadTouch(this)) {
            return null;
         }

         // A touch on the left or right button goes through lookup as key code -6 or -7, and
         // processing continues.
         if (GameCanvas3.isInLeftButton(pointer)) {
            this.lookup(-6);
         } else if (GameCanvas3.isInRightButton(pointer)) {
            this.lookup(-7);
         }

         // A touch outside the 16 by 32 box above the hero tries a zone, then a sprite, then
         // becomes a direction.
         if (!GameCanvas3.isInside(pointer, heroX, heroY - 16, 16, 32)) {
            if (this.hitNpc(pointer)) {
               return null;
            }

            if (this.hitSprite(pointer)) {
               return null;
            }

            int x = pointer[0];
            int y;
            // The direction follows the larger axis of the offset from the hero, with ties going
            // vertical. With the hero at (100, 120), a touch at (110, 60) is up and one at (40,
            // 125) is left.
            if ((y = pointer[1]) < heroY && Math.abs(heroX - x) <= Math.abs(heroY - y)) {
               key = 1;
            } else if (y > heroY && Math.abs(heroX - x) <= Math.abs(heroY - y)) {
               key = 6;
            } else if (x < heroX && Math.abs(heroX - x) > Math.abs(heroY - y)) {
               key = 2;
            } else {
               // Only a touch exactly on (heroX, heroY) fails all four tests; it is returned
               // unhandled.
               if (x <= heroX || Math.abs(heroX - x) <= Math.abs(heroY - y)) {
                  return pointer;
               }

               key = 5;
            }
         }

         // The direction becomes a key code through getKeyCode and is then handled exactly like a
         // pressed key.
         if (key != -1000) {
            keyEvent = GameCanvas3.instance.getKeyCode(key);
         }

         if (keyEvent != -1000) {
            this.lookup(keyEvent);
         }

         // Any recorded pointer restarts the hold timer, so lookup keeps repeating the move until
         // the pointer is released.
         if (GameCanvas3.lastPointer != null) {
            this.eventTick = GameCanvas3.tick;
         }
      }

      return null;
   }

   /**
    * Checks only the first zone whose 16-pixel square holds the touch, then stops. It fires on a
    * double tap when the hero is within 2 tiles on both axes and the zone value is not a multiple
    * of 10; input is then locked and "t l <value>" is sent.
    */
   private boolean hitNpc(int[] pointer) {
      for(int i = 0; i < this.zoneData.length / 4; ++i) {
         if (GameCanvas3.isInside(pointer, this.zoneData[i * 4] * 16 + this.offsetX - this.cameraX, this.zoneData[i * 4 + 1] * 16 + this.offsetY - this.cameraY, 16, 16)) {
            if (Math.abs(hero.cellX / 2 - this.zoneData[i * 4]) < 3 && Math.abs(hero.cellY / 2 - this.zoneData[i * 4 + 1]) < 3 && GameCanvas3.doubleTap) {
               short zoneValue;
               if ((zoneValue = (short)((this.zoneData[i * 4 + 2] & 255) + ((this.zoneData[i * 4 + 3] & 255) << 8))) % 10 != 0) {
                  GameCanvas3.inputLocked = true;
                  GameCanvas3.sendCommand(new StringBuffer().append("t l ").append(zoneValue).toString());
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
    * Looks for an NPC (id 1000 or more) whose 16 by 32 box above its tile holds the touch and that
    * is within 3 tiles of the hero. It checks from the end of the list, which after draw's sort is
    * the sprite painted on top. Clearing lastPointer and eventTick keeps the same touch from also
    * walking.
    */
   private boolean hitSprite(int[] pointer) {
      for(int i = this.sprites.size() - 1; i >= 0; --i) {
         IconFactory sprite = (IconFactory)this.sprites.elementAt(i);
         if (GameCanvas3.isInside(pointer, sprite.tileX * 16 + this.offsetX - this.cameraX, sprite.tileY * 16 + this.offsetY - this.cameraY - 16, 16, 32) && sprite.id >= 1000 && Math.abs(hero.cellX / 2 - sprite.tileX) < 4 && Math.abs(hero.cellY / 2 - sprite.tileY) < 4) {
            String message = sprite.interact();
            GameCanvas3.lastPointer = null;
            this.eventTick = -1;
            if (message != null) {
               if (GameCanvas3.uiLayer.layers.size() == 0) {
                  GameCanvas3.pendingMessages.addElement(message);
               }
            } else {
               GameCanvas3.inputLocked = true;
               GameCanvas3.sendCommand(new StringBuffer().append("o 1 ").append(sprite.id).toString());
               GameCanvas3.messageTimer = 60;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Paints one frame in layers, later ones covering earlier ones. The tile range adds one extra
    * tile on each side, so partly visible tiles are included: camera x 40 with a 240-pixel view
    * gives columns 1 to 18.
    */
   public final void draw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas3.width, GameCanvas3.height);
      int tileLeft = this.cameraX / 16 - 1;
      int tileRight = (this.cameraX + this.viewWidth) / 16 + 1;
      int tileTop = this.cameraY / 16 - 1;
      int tileBottom = (this.cameraY + this.viewHeight) / 16 + 1;
      this.drawMapLayers(g, tileLeft, tileRight, tileTop, tileBottom);
      this.drawWalkable(g);
      if (this.objectTable != null) {
         this.drawObjects(g);
      }

      // Sorting by cellY before drawing makes sprites lower on the map cover those above them.
      sortByY(this.sprites);

      for(int index = 0; index < this.sprites.size(); ++index) {
         IconFactory sprite = (IconFactory)this.sprites.elementAt(index);
         int spriteX = sprite.cellX * 8 - this.cameraX;
         int spriteY = sprite.cellY * 8 - this.cameraY;
         // A sprite is drawn when its cell point is inside the view, allowing one sprite width of
         // overhang on the left but none above the top.
         if (spriteX >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight) {
            this.drawActorSprite(g, sprite, spriteX + this.offsetX + 8, spriteY + this.offsetY - 3);
         }
      }

      // Overlay tiles come after the sprites, so they hide the parts of sprites that walk behind
      // them.
      this.drawOverlayTiles(g, tileLeft, tileRight, tileTop, tileBottom);

      for(int index = 0; index < this.sprites.size(); ++index) {
         IconFactory sprite = (IconFactory)this.sprites.elementAt(index);
         int spriteX = sprite.cellX * 8 - this.cameraX;
         int spriteY = sprite.cellY * 8 - this.cameraY;
         // Names are drawn after the overlay tiles so they stay visible; only active sprites with
         // nameLabels get one.
         if (spriteX >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight && sprite.active && sprite.nameLabels != null) {
            this.drawActorLabel(g, sprite, spriteX + this.offsetX, spriteY + this.offsetY);
         }
      }

      for(int index = 0; index < this.sprites.size(); ++index) {
         IconFactory sprite = (IconFactory)this.sprites.elementAt(index);
         int spriteX = sprite.cellX * 8 - this.cameraX;
         int spriteY = sprite.cellY * 8 - this.cameraY;
         if (spriteX >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight) {
            int labelY = spriteY + (-sprite.spriteHeight - GameCanvas3.fontHeight + 30);
            Animation actor;
            // A second animation, shadowSprite, is drawn above the name. altFrame 127 means it
            // uses the sprite's own animState, and its y position depends on whether
            // GameCanvas3.mode is 2.
            if (sprite.shadowSprite != -1 && (actor = IconFactory.getSprite(sprite.shadowSprite)) != null) {
               byte frame = sprite.altFrame == 127 ? sprite.animState : sprite.altFrame;
               actor.draw(g, sprite.animFrames, spriteX + sprite.labelOffset + this.offsetX + 5, GameCanvas3.mode == 2 ? labelY + 10 + this.offsetY : labelY + 16 - GameCanvas3.fontHeight + this.offsetY, frame, GameCanvas3.tick);
            }
         }
      }

      // The <r>anim object moves one step per call; screenAnim stays set after the target is
      // reached.
      if (this.screenAnim != null) {
         this.moveObject(this.screenAnim, false);
      }

      // The dialog marker blinks: it shows while tick / 3 is even, so 3 ticks on and 3 off.
      if (this.showDialog && this.actionQueue != null && GameCanvas3.tick / 3 % 2 == 0) {
         g.setClip(GameCanvas3.width / 2 - 20, 5, 41, 20);
         g.drawImage(this.dialogIcon, GameCanvas3.width / 2 - 20, 5, 20);
      }

      if (this.overlayIcon != null) {
         GameCanvas3.instance.drawTiledBar(g, this.overlayIcon, 0, 0, GameCanvas3.width, GameCanvas3.height);
         g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
      }

      // The map label is looked up again only while the hero is on a whole tile; between tiles the
      // previous text stays.
      if (hero != null && hero.cellX % 2 == 0 && hero.cellY % 2 == 0) {
         this.overlayText = this.getMapLabel(hero.cellX, hero.cellY);
         if (this.overlayText == null) {
            this.textScroll = 0;
         }
      }

      if (this.overlayText != null) {
         int labelWidth;
         // A label wider than the screen minus 30 scrolls left one pixel per call and wraps after
         // its own width. With width 300 and textScroll 310 the text starts at 15 - 10 = 5.
         if ((labelWidth = GameCanvas3.font.stringWidth(this.overlayText)) > GameCanvas3.width - 30) {
            ++this.textScroll;
            GameCanvas3.instance.drawButtonPanel(g, 0, GameCanvas3.height / 3 - GameCanvas3.fontHeight - 3, GameCanvas3.width, GameCanvas3.fontHeight + 6);
            g.setColor(16777215);
            g.setClip(5, GameCanvas3.height / 3 - GameCanvas3.fontHeight - 3, GameCanvas3.width - 10, GameCanvas3.fontHeight + 6);
            g.drawString(this.overlayText, 15 - this.textScroll % labelWidth, GameCanvas3.height / 3, 36);
         } else {
            GameCanvas3.instance.drawButtonPanel(g, GameCanvas3.width / 2 - labelWidth / 2 - 13, GameCanvas3.height / 3 - GameCanvas3.fontHeight - 3, labelWidth + 26, GameCanvas3.fontHeight + 6);
            g.setColor(16777215);
            g.drawString(this.overlayText, GameCanvas3.width >> 1, GameCanvas3.height / 3, 33);
         }
      }

      // In the wait bar, the * in the title becomes waitTicks / 10 + 1, so 25 shows 3. The filled
      // image is clipped to (waitTotal - waitTicks) * 87 / waitTotal pixels: 43 of 87 halfway
      // through a total of 50.
      if (waitTicks > 0) {
         StringBuffer buffer = new StringBuffer(this.pendingTitle);
         int starIndex;
         if ((starIndex = this.pendingTitle.indexOf("*")) != -1) {
            buffer.deleteCharAt(starIndex);
            buffer.insert(starIndex, waitTicks / 10 + 1);
         }

         GameCanvas3.instance.drawTiledBar(g, "tou7", 0, GameCanvas3.height * 3 / 4 - 20, GameCanvas3.width, 25);
         g.setColor(0);
         g.drawString(buffer.toString(), GameCanvas3.width / 2 + 1, GameCanvas3.height * 3 / 4 - 2, 33);
         g.setColor(16777215);
         g.drawString(buffer.toString(), GameCanvas3.width / 2, GameCanvas3.height * 3 / 4 - 3, 33);
         g.drawImage(GameCanvas3.getCachedImage("jd0"), GameCanvas3.width / 2, GameCanvas3.height * 3 / 4, 33);
         g.setClip(GameCanvas3.width / 2 - 43, 0, (waitTotal - waitTicks) * 87 / waitTotal, GameCanvas3.height);
         g.drawImage(GameCanvas3.getCachedImage("jd1"), GameCanvas3.width / 2, GameCanvas3.height * 3 / 4, 33);
         --waitTicks;
      } else if (this.pendingMessage != null) {
         waitTicks = -1;
         GameCanvas3.sendCommand(this.pendingMessage);
         GameCanvas3.inputLocked = false;
         this.pendingTitle = null;
         this.pendingMessage = null;
      }

      for(int index = 0; index < this.sprites.size(); ++index) {
         IconFactory sprite = (IconFactory)this.sprites.elementAt(index);
         int spriteY = sprite.cellY * 8 - this.cameraY + this.offsetY - sprite.spriteHeight;
         int spriteX;
         if ((spriteX = sprite.cellX * 8 - this.cameraX + this.offsetX) >= -sprite.spriteWidth && spriteX <= this.viewWidth && spriteY >= 0 && spriteY <= this.viewHeight) {
            if (sprite.bubbles != null) {
               int bubbleX;
               // The bubble's x is kept between 5 and the screen width minus the bubble width
               // minus 9, so the box stays on screen.
               if ((bubbleX = spriteX - sprite.bubbles[0].width / 2 + 8) < 5) {
                  bubbleX = 5;
               }

               if (bubbleX > GameCanvas3.width - sprite.bubbles[0].width - 9) {
                  bubbleX = GameCanvas3.width - sprite.bubbles[0].width - 9;
               }

               // The bubble is raised above the head sprite, when one exists, by that sprite's
               // tallest frame plus 2 pixels.
               int nameHeight = 0;
               if (sprite.shadowSprite != -1 && IconFactory.getSprite(sprite.shadowSprite) != null) {
                  nameHeight = 0 + (IconFactory.getSprite(sprite.shadowSprite).maxHeight + 2);
               }

               g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
               int bubbleHeight;
               // One line of text uses its own height; two lines use a fixed 40 pixels.
               if (sprite.bubbles[1] == null) {
                  bubbleHeight = sprite.bubbles[0].height;
               } else {
                  bubbleHeight = 40;
               }

               g.setColor(16777215);
               g.fillRoundRect(bubbleX - 4, spriteY - nameHeight - bubbleHeight - 4, sprite.bubbles[0].width + 8, bubbleHeight + 4, 8, 8);
               g.setColor(0);
               g.drawRoundRect(bubbleX - 4, spriteY - nameHeight - bubbleHeight - 4, sprite.bubbles[0].width + 8, bubbleHeight + 4, 8, 8);
               int lineOffset = 0;

               // At most two text lines are drawn, stacked by their heights.
               for(int line = 0; line < 2 && sprite.bubbles[line] != null; ++line) {
                  sprite.bubbles[line].draw(g, 16777215, bubbleX, spriteY - nameHeight - bubbleHeight + lineOffset, false);
                  lineOffset += sprite.bubbles[line].height;
               }

               g.drawImage(GameCanvas3.getCachedImage("sa"), sprite.cellX * 8 - this.cameraX + 8 + this.offsetX, spriteY - nameHeight, 17);
            } else {
               sprite.bubbles = null;
            }
         }
      }

      // Below the map's height, the key image is drawn inside a 100-pixel band.
      g.setClip(0, GameCanvas3.height, GameCanvas3.width, 100);
      g.drawImage(GameCanvas3.getCachedImage("key"), 0, GameCanvas3.height, 20);
      this.drawHud(g);
   }

   /**
    * Works through queued server items in order and removes each one a handler consumes; a 0
    * result leaves the item for a later call. A negative result stops the loop and is returned: -1
    * while a map download is awaited, -2 after switching to a battle. While hasStarted is set,
    * nothing runs until both pendingCommand and pendingData exist; that map is then loaded and the
    * login request sent.
    */
   public final byte choose(Vector commands) {
      if (GameCanvas3.hasStarted) {
         if (GameCanvas3.pendingCommand == null || GameCanvas3.pendingData == null) {
            return -1;
         }

         this.loadMapAndReset(GameCanvas3.pendingData);
         GameCanvas3.sendLoginRequest();
         GameCanvas3.hasStarted = false;
      }

      int index = 0;
      while(index < commands.size()) {
         Object item = commands.elementAt(index);
         byte status;
         if (item.getClass().isArray()) {
            status = this.processPacket((byte[])((byte[])item));
         } else {
            status = this.processCommand((String)item);
         }

         // index is not advanced after a removal, because the next item has moved into this slot.
         if (status != 0) {
            if (commands.size() > index) {
               commands.removeElementAt(index);
            }

            if (status < 0) {
               return status;
            }

            continue;
         }

         ++index;
      }

      return 0;
   }

   /**
    * Handles one text command. It returns 1 when the command is consumed, 0 to leave it queued, or
    * -2 after starting a battle. Arguments begin one separator character after the prefix, hence
    * offsets such as 8 for "<r>walk".
    */
   private byte processCommand(String cmd) {
      // During a wait bar, every command except <r>walk stays queued until the bar ends.
      if (waitTicks > 0 && !cmd.startsWith("<r>walk")) {
         return 0;
      } else if (cmd.startsWith("<a>")) {
         // The first <a> line starts a script: exitRequested freezes sprites 800 to 849 in lookup,
         // the queue is created and the dialog marker is loaded. Later lines only append.
         if (this.actionQueue == null) {
            GameCanvas3.exitRequested = true;
            this.actionQueue = new Vector();
            this.dialogIcon = GameCanvas3.loadImage("dh");
            GameCanvas3.messageTimer = -1;
         }

         this.actionQueue.addElement(cmd);
         return 1;
      } else if (cmd.startsWith("<cid")) {
         // messageCount becomes the sum of the text's character codes; "ab" gives 97 + 98 = 195.
         GameCanvas3.statusText = cmd.substring(5);
         GameCanvas3.messageCount = 0;

         for(int i = 0; i < GameCanvas3.statusText.length(); ++i) {
            GameCanvas3.messageCount += GameCanvas3.statusText.charAt(i);
         }

         return 1;
      } else if (cmd.startsWith("<r>bird")) {
         return 1;
      } else if (cmd.startsWith("<r>tns")) {
         // Replaces all map labels with pairs parsed from comma-separated "id|text" tokens.
         this.mapLabels = new Vector();
         String token;
         TextUtil.begin(cmd, 7, ",");

         while((token = TextUtil.nextToken()) != null) {
            int separator = token.indexOf("|");
            this.mapLabels.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
            this.mapLabels.addElement(token.substring(separator + 1));
         }

         return 1;
      } else if (cmd.startsWith("<r>wait")) {
         // The count is multiplied by 10 into draw calls, so 3 gives a 30-call bar. Input stays
         // locked until the bar runs out and draw sends the stored command.
         TextUtil.begin(cmd, 8, ",");
         waitTicks = TextUtil.nextInt() * 10;
         waitTotal = waitTicks;
         this.pendingMessage = TextUtil.nextToken();
         this.pendingTitle = TextUtil.nextToken();
         GameCanvas3.messageTimer = -1;
         GameCanvas3.inputLocked = true;
         return 1;
      } else if (cmd.equals("<r>stop")) {
         this.walkState = -4;
         return 1;
      } else if (cmd.equals("<r>noenter")) {
         GameCanvas3.inputLocked = false;
         GameCanvas3.messageTimer = -1;
         GameCanvas3.instance.overlay.startPhaseFlagged(0, false);
         return 1;
      } else if (cmd.equals("<r>cnt")) {
         GameCanvas3.inputLocked = false;
         GameCanvas3.messageTimer = -1;
         GameCanvas3.instance.overlay.active = false;
         return 1;
      } else if (cmd.startsWith("<r>intros")) {
         IconFactory.parseIntros(cmd);
         return 1;
      } else if (cmd.startsWith("<r>npc")) {
         // Form "<r>npc <id>:<text>"; a colon at the very end clears the sprite's speech.
         int separator = cmd.indexOf(":");
         IconFactory npc = this.findSpriteById(Integer.parseInt(cmd.substring(7, separator)));
         if (npc != null) {
            if (separator == cmd.length() - 1) {
               npc.speech = null;
            } else {
               npc.speech = cmd.substring(separator + 1);
            }
         }

         return 1;
      } else if (cmd.startsWith("<r>auto")) {
         // The character after "<r>auto" and its separator sets ready when it is 1 and clears it
         // otherwise.
         if (cmd.charAt(8) == '1') {
            GameCanvas3.ready = true;
         } else {
            GameCanvas3.ready = false;
         }

         return 1;
      } else if (cmd.startsWith("<r>turn")) {
         String indexToken;
         TextUtil.begin(cmd, 8, ",");

         while((indexToken = TextUtil.nextToken()) != null) {
            IconFactory sprite = this.findSpriteById(Integer.parseInt(indexToken));
            if (sprite != null) {
               sprite.turnPending = true;
            }
         }

         return 1;
      } else if (cmd.startsWith("<r>walk")) {
         // Switching the hero re-centres and fully redraws the view. Through redrawMapBuffer this
         // also ends any running script step.
         this.heroId = (short)Integer.parseInt(cmd.substring(8));
         hero = this.findSpriteById(this.heroId);
         if (hero != null) {
            this.centerCameraOn(hero);
         }

         this.walkState = 0;
         return 1;
      } else if (cmd.startsWith("<r>follow")) {
         this.heroId = (short)Integer.parseInt(cmd.substring(10));
         hero = this.findSpriteById(this.heroId);
         if (hero != null) {
            this.centerCameraOn(hero);
         }

         this.walkState = -3;
         return 1;
      } else if (cmd.startsWith("<r>monster")) {
         this.monsterId = Integer.parseInt(cmd.substring(11));
         return 1;
      } else if (cmd.startsWith("<r>killcycle ")) {
         // The number is scaled by 1000 / 150, so 30 gives 200.
         scrollMaxX = Integer.parseInt(cmd.substring(13)) * 1000 / 150;
         return 1;
      } else if (cmd.startsWith("<r>combat")) {
         // The overlay starts a random phase (2, 3 or 4) if it is idle, or restarts its mode in
         // phase 6. The battle background is mapImage itself, redrawn centred on the map with
         // overlay tiles added, or a new blank image if no map view exists. A tiled bar is then
         // painted over it.
         if (!GameCanvas3.instance.overlay.active) {
            GameCanvas3.instance.overlay.startPhaseFlagged(Math.abs(GameCanvas3.random.nextInt() % 3) + 2, false);
         } else {
            GameCanvas3.messageTimer = -1;
            GameCanvas3.instance.overlay.start(GameCanvas3.instance.overlay.mode, 6);
         }

         PetBattle battle = new PetBattle();
         GameCanvas3.uiLayer.captionText = null;
         battle.ownUnitId = (short)Integer.parseInt(cmd.substring(10));
         Graphics g = null;
         if (this.viewWidth > 0 && this.viewHeight > 0) {
            this.clampCamera(this.mapCols / 2 * 16 - this.viewWidth / 2, this.mapRows / 2 * 16 - this.viewHeight / 2);
            this.redrawMapBuffer(this.cameraX, this.cameraY);
            battle.background = mapImage;
            g = battle.background.getGraphics();
            this.drawOverlayTiles(g, this.cameraX / 16 - 1, (this.cameraX + this.viewWidth) / 16 + 1, this.cameraY / 16 - 1, (this.cameraY + this.viewHeight) / 16 + 1);
         } else {
            this.viewWidth = GameCanvas3.width;
            this.viewHeight = GameCanvas3.height;
            battle.background = Image.createImage(this.viewWidth, this.viewHeight);
            g = battle.background.getGraphics();
         }

         GameCanvas3.instance.drawTiledBar(g, "tou5", this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
         GameCanvas3.currentScreen = battle;

         // removeElementAt shifts the later layers down, so i is stepped back to recheck the same
         // slot; mainMenu is the only layer kept.
         for(int i = 0; i < GameCanvas3.uiLayer.layers.size(); ++i) {
            if (!GameCanvas3.uiLayer.layers.elementAt(i).equals(GameCanvas3.uiLayer.mainMenu)) {
               GameCanvas3.uiLayer.layers.removeElementAt(i--);
            }
         }

         return -2;
      } else if (cmd.startsWith("<r>hide")) {
         this.setObjectVisible(cmd, (byte)0);
         return 1;
      } else if (cmd.startsWith("<r>show")) {
         this.setObjectVisible(cmd, (byte)1);
         return 1;
      } else if (cmd.startsWith("<r>anim")) {
         this.startAnimation(cmd);
         return 1;
      } else if (cmd.startsWith("<r>exp")) {
         TextUtil.begin(cmd, 7, ",");

         try {
            Integer.parseInt(TextUtil.nextToken());
            Integer.parseInt(TextUtil.nextToken());
         } catch (NumberFormatException ex) {
            ex.printStackTrace();
         }

         return 1;
      } else {
         // Other <r> commands are consumed without effect; any other text stays in the list.
         return (byte)(cmd.startsWith("<r>") ? 1 : 0);
      }
   }

   /**
    * Decodes one binary packet. Bytes 0-1 give the big-endian length of the body after them, byte
    * 2 is the type, and fields start at byte 3. Short packets and unknown types are consumed with
    * no effect. Every type returns 1, except a map change whose map is not yet available, which
    * returns -1 so choose waits.
    */
   private byte processPacket(byte[] data) {
      if (data.length < 3) {
         return 1;
      } else if (data.length < data[0] * 256 + (data[1] & 255) + 2) {
         return 1;
      } else {
         this.parsePos = 3;
         if (data[2] == 1) {
            if (data[this.parsePos] == 0 || data.length < 7) {
               return 1;
            }

            // Map name: byte 3 minus 128 is its length. Its last two characters are replaced by
            // "sj" to form the resource key, so "abcde" becomes "abcsj".
            String label = (new String(data, 4, (data[3] & 255) - 128)).trim();
            if ("".equals(label)) {
               return 1;
            }

            this.mapLabels = new Vector();
            String mapPath = label.substring(0, label.length() - 2) + "sj";
            byte[] mapData = null;
            // A finished download is used only when it is for this key; while a download is
            // pending, the cache is not consulted.
            if (GameCanvas3.pendingCommand != null && GameCanvas3.pendingData != null) {
               if (mapPath.equals(GameCanvas3.pendingCommand)) {
                  mapData = GameCanvas3.pendingData;
                  GameCanvas3.sendLoginRequest();
               }
            } else {
               mapData = (byte[])((byte[])GameCanvas3.cacheMap.get(mapPath, GameCanvas3.tick));
            }

            // Missing map: it is requested, hasStarted makes choose hold back further items, and
            // -1 is returned.
            if (mapData == null) {
               GameCanvas3.sendCommand("#map 60 " + mapPath);
               GameCanvas3.hasStarted = true;
               GameCanvas3.messageTimer = 60;
               return -1;
            }

            this.loadMapAndReset(mapData);
         } else if (data[2] == 4) {
            // Sprite records repeat until fewer than 7 bytes remain: name, sprite id or frame
            // list, direction, id, column and row. A direction result of 0 is replaced by 1.
            while(this.parsePos < data.length - 6) {
               int[] animFrames = null;
               String name = this.readUtf8(data, this.parsePos);
               int spriteId;
               // values above 65500 announce a list of animation frames
               if ((spriteId = this.readVarInt(data, this.parsePos)) > 65500) {
                  int animCount;
                  // A value of 65500 + n introduces n frames, and the first frame also serves as
                  // the sprite id; 65503 reads three frames.
                  animFrames = new int[animCount = spriteId - 65500];

                  for(int index = 0; index < animCount; ++index) {
                     animFrames[index] = (short)this.readVarInt(data, this.parsePos);
                  }

                  spriteId = animFrames[0];
               }

               byte direction;
               if ((direction = mapDirection(this.readVarInt(data, this.parsePos))) == 0) {
                  direction = 1;
               }

               short id = (short)this.readVarInt(data, this.parsePos);
               int col = this.readVarInt(data, this.parsePos);
               int row = this.readVarInt(data, this.parsePos);
               if (animFrames != null) {
                  this.addSprite(name, spriteId, direction, id, col, row, animFrames);
               } else {
                  this.addSprite(name, spriteId, direction, id, col, row, null);
               }
            }
         } else if (data[2] == 5) {
            // After one skipped value come pairs of sprite id and byte. The byte is appended to
            // extraText as decimal digits, so 3 appends "3" and 12 appends "12".
            this.readVarInt(data, this.parsePos);

            while(this.parsePos < data.length) {
               short id = (short)this.readVarInt(data, this.parsePos);
               byte charCode = (byte)this.readVarInt(data, this.parsePos);
               IconFactory sprite;
               if ((sprite = this.findSpriteById(id)) != null) {
                  if (sprite.extraText == null) {
                     sprite.extraText = "";
                  }

                  sprite.extraText = sprite.extraText + charCode;
               }
            }
         } else if (data[2] == 6) {
            while(this.parsePos < data.length) {
               this.removeSprite(this.readVarInt(data, this.parsePos));
            }
         } else if (data[2] == 7) {
            // Move record: id, column, row, two ignored values, then direction. Column and row
            // both -1 keep the current position, and moving the hero re-centres the camera.
            int spriteId = this.readVarInt(data, this.parsePos);
            byte x = (byte)this.readVarInt(data, this.parsePos);
            byte y = (byte)this.readVarInt(data, this.parsePos);
            this.readVarInt(data, this.parsePos);
            this.readVarInt(data, this.parsePos);
            byte direction = mapDirection((byte)this.readVarInt(data, this.parsePos));
            IconFactory walker = this.findSpriteById(spriteId);
            if (walker != null) {
               if (x != -1 || y != -1) {
                  placeSprite(walker, x, y);
               }

               walker.animState = direction;
               if (walker == hero) {
                  this.centerCameraOn(walker);
               }
            }
         } else {
            IconFactory warp;
            if (data[2] == 13) {
               if ((warp = this.findSpriteById(this.readVarInt(data, this.parsePos))) != null) {
                  warp.setText(this.readUtf8(data, this.parsePos), warp.id);
               }
            } else if (data[2] == 15) {
               // Places the first sprite on the second one's tile and gives it the raw direction,
               // without mapDirection.
               IconFactory source = this.findSpriteById(this.readVarInt(data, this.parsePos));
               warp = this.findSpriteById(this.readVarInt(data, this.parsePos));
               this.readVarInt(data, this.parsePos);
               this.readVarInt(data, this.parsePos);
               byte direction = (byte)this.readVarInt(data, this.parsePos);
               if (source != null && warp != null) {
                  placeSprite(source, warp.tileX, warp.tileY);
                  source.animState = direction;
               }
            } else if (data[2] == 19) {
               // Replaces a sprite's frame list. When one already exists, entries whose low 16
               // bits are 65535 keep the old frame, so only changed slots need sending. The sprite
               // id then follows the first frame.
               warp = this.findSpriteById(this.readVarInt(data, this.parsePos));
               int animLength = this.readVarInt(data, this.parsePos);
               if (warp != null && animLength > 65500) {
                  int animCount;
                  int[] newFrames = new int[animCount = animLength - 65500];

                  for(int index = 0; index < animCount; ++index) {
                     newFrames[index] = this.readVarInt(data, this.parsePos);
                  }

                  if (warp.animFrames == null) {
                     warp.animFrames = newFrames;
                  } else {
                     for(int index = 0; index < warp.animFrames.length && index < newFrames.length; ++index) {
                        if ((newFrames[index] & 65535) != 65535) {
                           warp.animFrames[index] = newFrames[index];
                        }
                     }
                  }

                  warp.spriteId = warp.animFrames[0];
               }
            } else if (data[2] == 23) {
               // Types 23, 25 and 27 patch cells in place: 23 sets bytes 0-1, 25 sets bytes 2-3
               // and 27 only byte 3. The edits appear when the cell is next drawn, and
               // walkableCells is not recomputed.
               while(this.parsePos < data.length) {
                  byte x = (byte)this.readVarInt(data, this.parsePos);
                  byte y = (byte)this.readVarInt(data, this.parsePos);
                  byte firstValue = (byte)this.readVarInt(data, this.parsePos);
                  byte secondValue = (byte)this.readVarInt(data, this.parsePos);
                  this.tileData[(y * this.mapCols + x) * 4] = firstValue;
                  this.tileData[(y * this.mapCols + x) * 4 + 1] = secondValue;
               }
            } else if (data[2] == 25) {
               while(this.parsePos < data.length) {
                  byte x = (byte)this.readVarInt(data, this.parsePos);
                  byte y = (byte)this.readVarInt(data, this.parsePos);
                  byte firstValue = (byte)this.readVarInt(data, this.parsePos);
                  byte secondValue = (byte)this.readVarInt(data, this.parsePos);
                  this.tileData[(y * this.mapCols + x) * 4 + 2] = firstValue;
                  this.tileData[(y * this.mapCols + x) * 4 + 3] = secondValue;
               }
            } else if (data[2] == 27) {
               while(this.parsePos < data.length) {
                  byte x = (byte)this.readVarInt(data, this.parsePos);
                  byte y = (byte)this.readVarInt(data, this.parsePos);
                  byte layerFlag = (byte)this.readVarInt(data, this.parsePos);
                  this.tileData[(y * this.mapCols + x) * 4 + 3] = layerFlag;
               }
            } else if (data[2] == 29) {
               // Zone upsert: a record already on the same tile gets the new value; otherwise the
               // array grows by one 4-byte record.
               while(this.parsePos < data.length) {
                  byte x = (byte)this.readVarInt(data, this.parsePos);
                  byte y = (byte)this.readVarInt(data, this.parsePos);
                  short zoneValue = (short)this.readVarInt(data, this.parsePos);
                  boolean replaced = false;

                  for(int index = 0; index < this.zoneData.length / 4; ++index) {
                     if (this.zoneData[index * 4] == x && this.zoneData[index * 4 + 1] == y) {
                        this.zoneData[index * 4 + 2] = (byte)(zoneValue & 255);
                        this.zoneData[index * 4 + 3] = (byte)(zoneValue >> 8 & 255);
                        replaced = true;
                        break;
                     }
                  }

                  if (!replaced) {
                     byte[] newZoneData = new byte[this.zoneData.length + 4];
                     System.arraycopy(this.zoneData, 0, newZoneData, 0, this.zoneData.length);
                     newZoneData[this.zoneData.length] = x;
                     newZoneData[this.zoneData.length + 1] = y;
                     newZoneData[this.zoneData.length + 2] = (byte)(zoneValue & 255);
                     newZoneData[this.zoneData.length + 3] = (byte)(zoneValue >> 8 & 255);
                     this.zoneData = newZoneData;
                  }
               }
            } else if (data[2] == 31 && (warp = this.findSpriteById(this.readVarInt(data, this.parsePos))) != null) {
               if (this.parsePos < data.length) {
                  warp.shadowSprite = (short)this.readVarInt(data, this.parsePos);
                  warp.altFrame = (byte)this.readVarInt(data, this.parsePos);
                  warp.labelOffset = (byte)this.readVarInt(data, this.parsePos);
               } else {
                  warp.shadowSprite = -1;
               }
            }
         }

         return 1;
      }
   }

   /**
    * Runs one step of the current script action and returns 0. Once the queue is empty it returns
    * -1 instead, after sending storyend, clearing exitRequested and putting the camera back on the
    * hero. Lines that act at once yield null, so the loop keeps taking lines until one starts a
    * timed action or the queue runs out.
    */
   private byte advanceAction() {
      if (this.currentAction != null) {
         // Shake: the old offset is undone before a new random one in -3..3 is applied, so the
         // translation never accumulates; the last step leaves it at 0.
         if (this.currentAction[0] == 1) {
            --this.currentAction[1];
            GameCanvas3.offGraphics.translate(-this.shakeX, -this.shakeY);
            this.shakeX = GameCanvas3.random.nextInt() % 4;
            this.shakeY = GameCanvas3.random.nextInt() % 4;
            if (this.currentAction[1] != 0) {
               GameCanvas3.offGraphics.translate(this.shakeX, this.shakeY);
            } else {
               this.currentAction = null;
               this.shakeX = 0;
               this.shakeY = 0;
            }
         } else if (this.currentAction[0] == 2) {
            // Pan: each step covers 1/n of the remaining distance. x from 0 to 100 in 4 steps goes
            // 25, 50, 75, 100, and the call after the counter reaches 0 sets the exact target.
            if (this.currentAction[1] <= 0) {
               this.clampCamera(this.currentAction[2], this.currentAction[3]);
               this.currentAction = null;
            } else {
               this.clampCamera(this.cameraX + (this.currentAction[2] - this.cameraX) / this.currentAction[1], this.cameraY + (this.currentAction[3] - this.cameraY) / this.currentAction[1]);
               --this.currentAction[1];
            }
         } else if (this.currentAction[0] == 3) {
            // Caption: when the counter runs out, every UI layer except mainMenu is closed. It
            // also ends early once no layer is open. A duration of 0 or less was stored as -1, so
            // it ends on the first step.
            --this.currentAction[1];
            if (this.currentAction[1] <= 0) {
               for(int i = 0; i < GameCanvas3.uiLayer.layers.size(); ++i) {
                  if (!GameCanvas3.uiLayer.layers.elementAt(i).equals(GameCanvas3.uiLayer.mainMenu)) {
                     GameCanvas3.uiLayer.layers.removeElementAt(i--);
                  }
               }

               GameCanvas3.uiLayer.busy = false;
               this.currentAction = null;
            }

            if (GameCanvas3.uiLayer.layers.size() == 0) {
               this.currentAction = null;
            }
         } else if (this.currentAction[0] == 4) {
            --this.currentAction[1];
            if (this.currentAction[1] <= 0) {
               this.currentAction = null;
            }
         }
      }

      // Kind 5, from an <a>a line, has no step above, so it lasts until redrawMapBuffer clears
      // currentAction, for example after <r>walk re-centres the camera.
      if (this.currentAction != null) {
         return 0;
      }

      if (this.actionQueue.size() <= 0) {
         this.showDialog = true;
         if (this.storyEndTag == null) {
            GameCanvas3.sendCommand("storyend");
         } else {
            GameCanvas3.sendCommand("storyend " + this.storyEndTag);
            this.storyEndTag = null;
         }

         GameCanvas3.exitRequested = false;
         this.clampCamera(hero.cellX * 8 - this.viewWidth / 2, hero.cellY * 8 - this.viewHeight / 2);
         return -1;
      }

      do {
         // The first queued line is removed after parsing; removeElement drops the first equal
         // string, which is that same line.
         String actionCommand = (String)this.actionQueue.firstElement();
         this.currentAction = this.parseAction(actionCommand);
         this.actionQueue.removeElement(actionCommand);
      } while(this.currentAction == null && this.actionQueue.size() > 0);

      return 0;
   }

   /**
    * Parses one <a> line: the kind letter is at index 3 and arguments start at index 5. Timed
    * kinds store their state in currentAction and return it. Instant kinds act at once and return
    * null, since advanceAction calls this only while currentAction is null.
    */
   private int[] parseAction(String cmd) {
      char kind;
      // "s <duration> <text>": text starting with <pmg opens a text layer, any other text a
      // caption. Input is unlocked while it shows.
      if ((kind = cmd.charAt(3)) == 's') {
         int space = cmd.indexOf(" ", 5);
         int duration = Integer.parseInt(cmd.substring(5, space));
         this.currentAction = new int[2];
         this.currentAction[0] = 3;
         this.currentAction[1] = duration > 0 ? duration : -1;
         String message;
         if ((message = cmd.substring(space + 1)).startsWith("<pmg")) {
            GameCanvas3.uiLayer.showText(message);
         } else {
            GameCanvas3.uiLayer.showCaption(message);
         }

         GameCanvas3.inputLocked = false;
      } else if (kind == 'k') {
         // "k <n>": shakes for n calls, or 4 when n is below 1; input stays locked.
         this.currentAction = new int[4];
         this.currentAction[0] = 1;
         this.currentAction[1] = Integer.parseInt(cmd.substring(5));
         if (this.currentAction[1] < 1) {
            this.currentAction[1] = 4;
         }

         this.shakeX = 0;
         this.shakeY = 0;
         this.currentAction[2] = this.shakeX;
         GameCanvas3.inputLocked = true;
      } else if (kind != 'f' && kind != 'z') {
         // "c <name> <sprite> <direction> <id> <x> <y>": adds a sprite on tile x, y. Sprite 0
         // borrows the hero's sprite id.
         if (kind == 'c') {
            int nameEnd = cmd.indexOf(" ", 5);
            String name = cmd.substring(5, nameEnd);
            int spriteEnd = cmd.indexOf(" ", nameEnd + 1);
            int panelId = Integer.parseInt(cmd.substring(nameEnd + 1, spriteEnd));
            if (panelId == 0) {
               panelId = hero.spriteId;
            }

            int directionEnd = cmd.indexOf(" ", spriteEnd + 1);
            int direction = Integer.parseInt(cmd.substring(spriteEnd + 1, directionEnd));
            int idEnd = cmd.indexOf(" ", directionEnd + 1);
            int id = Integer.parseInt(cmd.substring(directionEnd + 1, idEnd));
            int cellXEnd = cmd.indexOf(" ", idEnd + 1);
            int cellX = Integer.parseInt(cmd.substring(idEnd + 1, cellXEnd));
            int cellY = Integer.parseInt(cmd.substring(cellXEnd + 1));
            this.addSprite(name, panelId, direction, id, cellX, cellY, null);
         } else if (kind == 'n') {
            this.storyEndTag = cmd.substring(5);
         } else if (kind == 'd') {
            this.removeSprite(Integer.parseInt(cmd.substring(5)));
         } else if (kind == 'm') {
            // "m <id> <text>": the id runs up to the last space, so the appended text contains no
            // spaces.
            int lastSpace = cmd.lastIndexOf(32);
            IconFactory sprite;
            if ((sprite = this.findSpriteById(Integer.parseInt(cmd.substring(5, lastSpace)))) != null) {
               if (sprite.extraText == null) {
                  sprite.extraText = "";
               }

               sprite.extraText = sprite.extraText + cmd.substring(lastSpace + 1);
            }

            GameCanvas3.inputLocked = true;
         } else if (kind == 'a') {
            // "a <args>": sends a request, then holds the script as kind 5 with overlay phase 1.
            GameCanvas3.sendCommand("~t l " + cmd.substring(5));
            GameCanvas3.inputLocked = true;
            this.currentAction = new int[2];
            this.currentAction[0] = 5;
            GameCanvas3.messageTimer = 60;
            GameCanvas3.instance.overlay.startPhaseFlagged(1, false);
         } else if (kind == 'w') {
            this.currentAction = new int[2];
            this.currentAction[0] = 4;
            this.currentAction[1] = Integer.parseInt(cmd.substring(5));
            GameCanvas3.inputLocked = true;
         } else if (kind == 'p') {
            if (hero == null) {
               hero = this.findSpriteById(this.heroId);
            }

            if (hero != null) {
               if (hero.extraText == null) {
                  hero.extraText = "";
               }

               hero.extraText = (new StringBuffer()).append(hero.extraText).append(cmd.substring(5)).toString();
            }

            GameCanvas3.inputLocked = true;
         } else if (kind == 'l') {
            GameCanvas3.inputLocked = false;
         } else if (kind == 't') {
            char overlayKind;
            // "t <c>": 0 removes the overlay and evicts its cached bars; any other character c
            // shows the bar named "tou" + c.
            if ((overlayKind = cmd.charAt(5)) == '0') {
               this.overlayIcon = null;
               GameCanvas3.imageCache.remove("tou3");
               GameCanvas3.imageCache.remove("tou7");
               GameCanvas3.imageCache.remove("toua");
            } else {
               this.overlayIcon = new StringBuffer().append("tou").append(overlayKind).toString();
            }
         } else if (kind == 'r') {
            GameCanvas3.sendCommand(cmd.substring(5));
         } else if (kind == 'h') {
            this.showDialog = false;
         }
      } else {
         // "f <n> <x> <y>" pans so that tile x, y is centred; "z <n> <dx> <dy>" pans by dx, dy
         // tiles. If x changes, y is held, so one pan moves one axis: from (32, 0), "z 4 2 3"
         // targets (64, 0).
         int firstSpace = cmd.indexOf(" ", 5);
         this.currentAction = new int[4];
         this.currentAction[0] = 2;
         this.currentAction[1] = Integer.parseInt(cmd.substring(5, firstSpace));
         if (this.currentAction[1] < 1) {
            this.currentAction[1] = 4;
         }

         int secondSpace = cmd.indexOf(" ", firstSpace + 1);
         this.currentAction[2] = Integer.parseInt(cmd.substring(firstSpace + 1, secondSpace));
         this.currentAction[3] = Integer.parseInt(cmd.substring(secondSpace + 1));
         if (kind == 'z') {
            this.currentAction[2] = this.currentAction[2] * 16 + this.cameraX;
            this.currentAction[3] = this.currentAction[3] * 16 + this.cameraY;
         } else {
            this.currentAction[2] = this.currentAction[2] * 16 - this.viewWidth / 2;
            this.currentAction[3] = this.currentAction[3] * 16 - this.viewHeight / 2;
         }

         if (this.currentAction[2] != this.cameraX) {
            this.currentAction[3] = this.cameraY;
         }

         GameCanvas3.inputLocked = true;
      }

      return this.currentAction;
   }

   /**
    * Creates an active sprite on tile tileX, tileY whose cell position equals its target, so it
    * stands still. Its height comes from its animation, or 32 if that is not loaded; its width is
    * always 32.
    */
   private void addSprite(String name, int spriteId, int animState, int id, int tileX, int tileY, int[] animFrames) {
      IconFactory sprite;
      (sprite = new IconFactory()).active = true;
      sprite.setText(name, id);
      sprite.spriteId = (short)spriteId;
      if (IconFactory.getSprite(sprite.spriteId) != null) {
         sprite.spriteHeight = IconFactory.getSprite(sprite.spriteId).maxHeight;
      } else {
         sprite.spriteHeight = 32;
      }

      sprite.spriteWidth = 32;
      if (animFrames != null) {
         sprite.animFrames = animFrames;
      }

      sprite.animState = (byte)animState;
      sprite.id = (short)id;
      sprite.tileX = tileX;
      sprite.tileY = tileY;
      sprite.cellX = sprite.tileX * 2;
      sprite.cellY = sprite.tileY * 2;
      sprite.targetX = sprite.cellX;
      sprite.targetY = sprite.cellY;
      // the upper bits of the id select the name colour
      if (sprite.id < 0 || sprite.id > 4096) {
         // Ids outside 0..4096 carry a colour in bits 12-15. 12293 gives palette 3 and id 5; -4096
         // gives 15 % 8 = 7 and id 0. setText already received the unmasked id.
         sprite.labelColors[0] = getPaletteColor((sprite.id & 65535) >> 12);
         sprite.id &= 4095;
      }

      this.sprites.addElement(sprite);
   }

   /**
    * For each comma-separated number after "<r>hide " or "<r>show ", sets byte 10 of the first
    * object record whose byte 11 matches; numbers with no match are ignored.
    */
   private void setObjectVisible(String cmd, byte visible) {
      String indexToken;
      TextUtil.begin(cmd, 8, ",");

      while((indexToken = TextUtil.nextToken()) != null) {
         int objectIndex = Integer.parseInt(indexToken);

         for(int index = 0; index < this.objectTable.length / 12; ++index) {
            if ((this.objectTable[12 * index + 11] & 255) == objectIndex) {
               this.objectTable[12 * index + 10] = visible;
               break;
            }
         }
      }

   }

   /**
    * Reads four comma-separated integers after "<r>anim "; with fewer tokens, parseInt gets null
    * and throws.
    */
   private void startAnimation(String cmd) {
      this.screenAnim = new int[4];
      TextUtil.begin(cmd, 8, ",");

      for(int index = 0; index < this.screenAnim.length; ++index) {
         this.screenAnim[index] = Integer.parseInt(TextUtil.nextToken());
      }

   }

   /**
    * Moves the object whose byte 11 equals args[0] toward (args[2], args[3]) in map pixels. It
    * jumps there when args[1] is non-zero or instant is set; otherwise it moves 8 pixels per axis
    * per call until within 8. From x 100 toward 130 it goes 108, 116, 124 and stays, since 6 is
    * under 8.
    */
   private void moveObject(int[] args, boolean instant) {
      int entryOffset = -1;

      for(int index = 0; index < this.objectTable.length / 12; ++index) {
         if ((this.objectTable[index * 12 + 11] & 255) == args[0]) {
            entryOffset = index * 12;
            break;
         }
      }

      if (entryOffset == -1) {
         return;
      }

      int currentX = (this.objectTable[entryOffset + 4] & 255) + ((this.objectTable[entryOffset + 5] & 255) << 8);
      int currentY = (this.objectTable[entryOffset + 6] & 255) + ((this.objectTable[entryOffset + 7] & 255) << 8);
      if (args[1] != 0 || instant) {
         currentX = args[2];
         currentY = args[3];
      } else {
         if (Math.abs(currentX - args[2]) >= 8) {
            currentX += currentX > args[2] ? -8 : 8;
         }

         if (Math.abs(currentY - args[3]) >= 8) {
            currentY += currentY > args[3] ? -8 : 8;
         }
      }

      this.objectTable[entryOffset + 4] = (byte)(currentX & 255);
      this.objectTable[entryOffset + 5] = (byte)(currentX >> 8 & 255);
      this.objectTable[entryOffset + 6] = (byte)(currentY & 255);
      this.objectTable[entryOffset + 7] = (byte)(currentY >> 8 & 255);
      if (Math.abs(currentX - args[2]) <= 8) {
         Math.abs(currentY - args[3]);
      }
   }

   /**
    * Repaints the whole cached map for camera camX, camY, one tile beyond the view on each side,
    * and clears redrawPending so draw starts using the cache. It also turns a positive
    * messageTimer into -1 and ends the current script action.
    */
   private void redrawMapBuffer(int camX, int camY) {
      redrawPending = false;
      this.mapGraphics = mapImage.getGraphics();
      this.mapGraphics.setFont(GameCanvas3.font);
      this.mapGraphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
      this.mapGraphics.setColor(0);
      this.mapGraphics.fillRect(0, 0, GameCanvas3.width, GameCanvas3.height);
      int startX = camX / 16 - 1;
      int endX = (camX + this.viewWidth) / 16 + 1;
      int startY = camY / 16 - 1;
      int endY = (camY + this.viewHeight) / 16 + 1;

      for(int tileY = startY; tileY < endY; ++tileY) {
         if (tileY >= 0 && tileY < this.mapRows) {
            int screenY = tileY * 16 - camY;

            for(int tileX = startX; tileX < endX; ++tileX) {
               int screenX;
               if (tileX >= 0 && tileX < this.mapCols && (screenX = tileX * 16 - camX) >= -16 && screenX <= this.viewWidth && screenY >= -16 && screenY <= this.viewHeight) {
                  this.drawTile(this.mapGraphics, tileX, tileY, screenX + this.offsetX, screenY + this.offsetY);
               }
            }
         }
      }

      if (GameCanvas3.messageTimer > 0) {
         GameCanvas3.messageTimer = -1;
      }

      this.currentAction = null;
   }

   /**
    * Skipped while redrawPending is set. When the camera has moved, the old picture is copied
    * whole, then copied again shifted by the camera delta inside the view clip. Only the uncovered
    * tile band is then redrawn before the buffers swap. With a 240-pixel view, moving right from x
    * 32 to 40 repaints columns 17 to 18, and moving left from 40 to 32 repaints columns 1 to 2.
    */
   private void drawMapLayers(Graphics g, int startX, int endX, int startY, int endY) {
      if (redrawPending) {
         return;
      }

      if (this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY) {
         this.scratchGraphics = scratchImage.getGraphics();
         this.scratchGraphics.setFont(GameCanvas3.font);
         this.scratchGraphics = scratchImage.getGraphics();
         this.scratchGraphics.drawImage(mapImage, 0, 0, 20);
         this.scratchGraphics.setClip(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
         this.scratchGraphics.drawImage(mapImage, this.lastCameraX - this.cameraX, this.lastCameraY - this.cameraY, 20);
         // only the strip uncovered by the scroll is redrawn
         if (this.cameraX != this.lastCameraX) {
            if (this.lastCameraX - this.cameraX > 0) {
               endX = this.lastCameraX / 16;
            } else {
               startX = (this.lastCameraX + this.viewWidth) / 16;
            }

            this.lastCameraX = this.cameraX;
         }

         if (this.cameraY != this.lastCameraY) {
            if (this.lastCameraY - this.cameraY > 0) {
               endY = this.lastCameraY / 16;
            } else {
               startY = (this.lastCameraY + this.viewHeight) / 16;
            }

            this.lastCameraY = this.cameraY;
         }

         for(int tileY = startY; tileY <= endY; ++tileY) {
            if (tileY >= 0 && tileY < this.mapRows) {
               int screenY = tileY * 16 - this.cameraY;

               for(int tileX = startX; tileX <= endX; ++tileX) {
                  int screenX;
                  if (tileX >= 0 && tileX < this.mapCols && (screenX = tileX * 16 - this.cameraX) > -16 && screenX < this.viewWidth && screenY > -16 && screenY < this.viewHeight) {
                     this.drawTile(this.scratchGraphics, tileX, tileY, screenX + this.offsetX, screenY + this.offsetY);
                  }
               }
            }
         }

         // The swap leaves the newly composed picture in mapImage and keeps the old one as the
         // next scratch buffer.
         Image tmpImg = mapImage;
         mapImage = scratchImage;
         scratchImage = tmpImg;
         Graphics tmpGraphics = this.mapGraphics;
         this.mapGraphics = this.scratchGraphics;
         this.scratchGraphics = tmpGraphics;
      }

      g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
      g.drawImage(mapImage, 0, 0, 20);
   }

   /**
    * Draws a cell's base and, unless bit 7 of byte 3 marks it as overlay, its layer tile. Atlas
    * index i below 512 is sheet i / 64, column i & 7, row (i & 63) / 8. Index 75 is sheet 1,
    * column 3, row 1, drawn at x - 48, y - 16 under a 16 by 16 clip.
    */
   private void drawTile(Graphics g, int col, int row, int x, int y) {
      int index;
      int idx;
      if ((idx = this.tileData[index = (row * this.mapCols + col) * 4] & 15) < 15) {
         this.tileSets[idx].draw(g, x, y, this.tileData[index + 1], GameCanvas3.tick);
      } else {
         g.setClip(x, y, 16, 16);
         if ((idx = this.tileData[index + 1] & 255) < 255) {
            // Indices from 512 upward select strip (i - 512) / 16, column (i - 512) % 16.
            if ((idx = this.tileIndices[idx]) >= 512) {
               idx -= 512;
               g.drawImage(this.largeTileImages[idx / 16], x - 16 * (idx % 16), y, 20);
            } else {
               g.drawImage(tileImages[idx >> 6], x - 16 * (idx & 63 & 7), y - 16 * ((idx & 63) >> 3), 20);
            }
         }
      }

      if ((this.tileData[index + 3] & 128) == 0) {
         this.drawTileLayer(g, col, row, x, y, GameCanvas3.tick);
      }

   }

   /**
    * Draws the atlas entry in byte 2, where 255 means none. Animated entries advance one tile
    * every 2 ticks and cycle over frames + 1 tiles: with 3 frames at tick 10 the offset is 5 % 4 =
    * 1.
    */
   private void drawTileLayer(Graphics g, int col, int row, int x, int y, int tick) {
      int idx;
      if ((idx = this.tileData[(row * this.mapCols + col) * 4 + 2] & 255) == 255) {
         return;
      }

      g.setClip(x, y, 16, 16);
      if (this.tileIndices[idx] >= 512) {
         int srcX;
         int srcY;
         if (this.tileAnimFrames[idx] > 0) {
            srcX = this.tileIndices[idx] - 512 + tick / 2 % (this.tileAnimFrames[idx] + 1);
            srcY = srcX / 16;
            srcX %= 16;
            g.drawImage(this.largeTileImages[srcY], x - 16 * srcX, y, 20);
         } else {
            srcX = this.tileIndices[idx] - 512;
            srcY = srcX / 16;
            srcX %= 16;
            g.drawImage(this.largeTileImages[srcY], x - 16 * srcX, y, 20);
         }
      } else if (this.tileAnimFrames[idx] > 0) {
         idx = this.tileIndices[idx] + tick / 2 % (this.tileAnimFrames[idx] + 1);
         g.drawImage(tileImages[idx >> 6], x - 16 * (idx & 63 & 7), y - 16 * ((idx & 63) >> 3), 20);
      } else {
         g.drawImage(tileImages[(idx = this.tileIndices[idx]) >> 6], x - 16 * (idx & 63 & 7), y - 16 * ((idx & 63) >> 3), 20);
      }

   }

   /**
    * The high nibble of the cell's first byte lifts the sprite, with values 12 to 15 read as -3 to
    * 0. Nibble 5 draws it 5 pixels higher than nibble 0, and nibble 13 draws it 2 pixels lower. 50
    * ticks after the map loaded, a missing animation is replaced by a placeholder from sprite 20.
    */
   private void drawActorSprite(Graphics g, IconFactory sprite, int x, int y) {
      if (sprite.active && sprite.spriteId != -1) {
         int heightOffset = 0;
         if ((heightOffset = this.tileData[(sprite.tileX + sprite.tileY * this.mapCols) * 4] >> 4 & 15) > 11) {
            heightOffset -= 15;
         }

         y += 16 - heightOffset;
         Animation actor;
         if ((actor = IconFactory.getSprite(sprite.spriteId)) != null) {
            actor.draw(g, sprite.animFrames, x, y, sprite.animState, GameCanvas3.tick);
            sprite.spriteHeight = actor.maxHeight;
         } else if (GameCanvas3.tick > this.loadTick + 50) {
            (actor = IconFactory.getSprite(20)).draw(g, new int[]{11, 201, 301, 0, 0, 0, 101}, x, y, 0, GameCanvas3.tick);
            sprite.spriteHeight = actor.maxHeight;
         }

      }
   }

   /**
    * Draws names with a one-pixel black shadow, offset by the same height nibble as
    * drawActorSprite. In mode 0 the hero shows both label lines and other ids from 1000 up show
    * the first only. In mode 1 every id below 1000 shows both lines and the rest the first. Other
    * modes draw no names.
    */
   private void drawActorLabel(Graphics g, IconFactory sprite, int x, int y) {
      if (this.tileData != null) {
         int offset = 0;
         if ((offset = this.tileData[(sprite.tileX + sprite.tileY * this.mapCols) * 4] >> 4 & 15) > 11) {
            offset -= 15;
         }

         y += 12 - offset;
         int labelY = y - sprite.spriteHeight - GameCanvas3.fontHeight + 5;
         if (GameCanvas3.mode == 0) {
            if (sprite == hero) {
               if (sprite.nameLabels[0] != null) {
                  GameCanvas3.drawColoredText(g, x + 9, labelY + 1, sprite.nameLabels[0], 0, 17);
                  GameCanvas3.drawColoredText(g, x + 8, labelY, sprite.nameLabels[0], sprite.labelColors[0], 17);
               }

               if (sprite.nameLabels[1] != null) {
                  y = labelY - GameCanvas3.fontHeight;
                  GameCanvas3.drawColoredText(g, x + 9, y + 1, sprite.nameLabels[1], 0, 17);
                  GameCanvas3.drawColoredText(g, x + 8, y, sprite.nameLabels[1], sprite.labelColors[1], 17);
               }
            } else if (sprite.id >= 1000 && sprite.nameLabels[0] != null) {
               GameCanvas3.drawColoredText(g, x + 9, labelY + 1, sprite.nameLabels[0], 0, 17);
               GameCanvas3.drawColoredText(g, x + 8, labelY, sprite.nameLabels[0], sprite.labelColors[0], 17);
            }
         } else if (GameCanvas3.mode == 1) {
            if (sprite.id < 1000) {
               if (sprite.nameLabels[0] != null) {
                  GameCanvas3.drawColoredText(g, x + 9, labelY + 1, sprite.nameLabels[0], 0, 17);
                  GameCanvas3.drawColoredText(g, x + 8, labelY, sprite.nameLabels[0], sprite.labelColors[0], 17);
               }

               if (sprite.nameLabels[1] != null) {
                  y = labelY - GameCanvas3.fontHeight;
                  GameCanvas3.drawColoredText(g, x + 9, y + 1, sprite.nameLabels[1], 0, 17);
                  GameCanvas3.drawColoredText(g, x + 8, y, sprite.nameLabels[1], sprite.labelColors[1], 17);
               }
            } else if (sprite.nameLabels[0] != null) {
               GameCanvas3.drawColoredText(g, x + 9, labelY + 1, sprite.nameLabels[0], 0, 17);
               GameCanvas3.drawColoredText(g, x + 8, labelY, sprite.nameLabels[0], sprite.labelColors[0], 17);
            }
         }

      }
   }

   /**
    * Repaints each animated cell over the cached map so its frames advance; cells wholly outside
    * the view are skipped.
    */
   private void drawWalkable(Graphics g) {
      int size = this.walkableCells.size();

      for(int index = 0; index < size; ++index) {
         byte[] cell = (byte[])((byte[])this.walkableCells.elementAt(index));
         int cellY = cell[1] * 16 - this.cameraY;
         int cellX = cell[0] * 16 - this.cameraX;
         if (cellX > -16 && cellX < this.viewWidth && cellY > -16 && cellY < this.viewHeight) {
            this.drawTile(g, cell[0], cell[1], cellX + this.offsetX, cellY + this.offsetY);
         }
      }

   }

   /**
    * Draws visible objects at their map-pixel position minus the camera plus the margins, skipping
    * those wholly outside the view. The clip is reset to the full screen before each image is
    * drawn, so every image is drawn whole.
    */
   private void drawObjects(Graphics g) {
      for(int index = 0; index < this.objectTable.length / 12; ++index) {
         int base = index * 12;
         if (this.objectTable[base + 10] != 0) {
            int x = (this.objectTable[base + 4] & 255) + ((this.objectTable[base + 5] & 255) << 8) - this.cameraX;
            int y = (this.objectTable[base + 6] & 255) + ((this.objectTable[base + 7] & 255) << 8) - this.cameraY;
            if (x > -(this.objectTable[base + 8] & 255) && x < this.viewWidth && y > -(this.objectTable[base + 9] & 255) && y < this.viewHeight) {
               g.setClip(x, y, this.objectTable[base + 8] & 255, this.objectTable[base + 9] & 255);
               Image image = (Image)this.objectImages.elementAt(this.objectTable[base]);
               g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
               g.drawImage(image, x + this.offsetX, y + this.offsetY, 20);
            }
         }
      }

   }

   /**
    * Draws only the layer tiles of cells with bit 7 of byte 3 set. Unlike redrawMapBuffer, both
    * ranges include endX and endY.
    */
   private void drawOverlayTiles(Graphics g, int startX, int endX, int startY, int endY) {
      for(int tileY = startY; tileY < endY + 1; ++tileY) {
         if (tileY >= 0 && tileY < this.mapRows) {
            int screenY = tileY * 16 - this.cameraY;

            for(int tileX = startX; tileX < endX + 1; ++tileX) {
               int screenX;
               if (tileX >= 0 && tileX < this.mapCols && (screenX = tileX * 16 - this.cameraX) > -16 && screenX < this.viewWidth && screenY > -16 && screenY < this.viewHeight && (this.tileData[(tileY * this.mapCols + tileX) * 4 + 3] & 128) > 0) {
                  this.drawTileLayer(g, tileX, tileY, screenX + this.offsetX, screenY + this.offsetY, GameCanvas3.tick);
               }
            }
         }
      }

   }

   /**
    * Loads a map and clears walking and input state; walkState -4 from <r>stop survives. The
    * overlay runs phase 0 if it is active in mode 1, otherwise phase 5.
    */
   private void loadMapAndReset(byte[] mapData) {
      this.loadMap(mapData);
      if (this.walkState != -4) {
         this.walkState = 0;
      }

      this.eventTick = -1;
      GameCanvas3.uiLayer.pendingText = null;
      this.monsterId = 0;
      GameCanvas3.inputLocked = false;
      if (GameCanvas3.instance.overlay.mode == 1 && GameCanvas3.instance.overlay.active) {
         GameCanvas3.instance.overlay.startPhaseFlagged(0, false);
      } else {
         GameCanvas3.instance.overlay.startPhaseFlagged(5, false);
      }

   }

   /**
    * Takes one half-tile step toward the target, x before y, keeping cellX within 0..(mapCols - 1)
    * * 2 and cellY likewise. A blocked x step also skips y. A right step sets animState 4 and a
    * left step 2; a vertical step sets 4 if animState was 3 or 4, else 2. The result is always 2.
    */
   private byte moveSprite(IconFactory sprite) {
      if (sprite.targetX < sprite.cellX) {
         if (sprite.cellX <= 0) {
            return 2;
         }

         --sprite.cellX;
         sprite.tileX = sprite.cellX / 2;
      } else {
         if (sprite.targetX > sprite.cellX) {
            if (sprite.cellX < (this.mapCols - 1) * 2) {
               ++sprite.cellX;
               sprite.tileX = sprite.cellX / 2;
               sprite.animState = 4;
            }

            return 2;
         }

         if (sprite.targetY < sprite.cellY) {
            if (sprite.cellY > 0) {
               --sprite.cellY;
               sprite.tileY = sprite.cellY / 2;
               if (sprite.animState != 3 && sprite.animState != 4) {
                  sprite.animState = 2;
                  return 2;
               }

               sprite.animState = 4;
            }

            return 2;
         }

         if (sprite.targetY <= sprite.cellY || sprite.cellY >= (this.mapRows - 1) * 2) {
            return 2;
         }

         ++sprite.cellY;
         sprite.tileY = sprite.cellY / 2;
         if (sprite.animState == 3 || sprite.animState == 4) {
            sprite.animState = 4;
            return 2;
         }
      }

      sprite.animState = 2;
      return 2;
   }

   /**
    * Puts a sprite on a tile with its cell position and target matching, so it stops moving; a
    * non-null extraText is emptied.
    */
   private static byte placeSprite(IconFactory sprite, int col, int row) {
      sprite.tileX = col;
      sprite.tileY = row;
      sprite.targetX = col * 2;
      sprite.targetY = row * 2;
      sprite.cellX = sprite.targetX;
      sprite.cellY = sprite.targetY;
      if (sprite.extraText != null) {
         sprite.extraText = "";
      }

      return 1;
   }

   /**
    * Removes only the first sprite with this id, the oldest one when ids repeat, whereas
    * findSpriteById returns the newest.
    */
   private void removeSprite(int id) {
      for(int index = 0; index < this.sprites.size(); ++index) {
         IconFactory sprite;
         if ((sprite = (IconFactory)this.sprites.elementAt(index)).id == id) {
            this.sprites.removeElementAt(index);
            return;
         }
      }

   }

   /**
    * Limits x to 0..mapCols * 16 - viewWidth, and y likewise; a 40-column map with a 240-pixel
    * view allows x from 0 to 400. A map no wider than the view leaves x at 0.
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
      } else {
         if (this.cameraY > this.mapRows * 16 - this.viewHeight) {
            this.cameraY = this.mapRows * 16 - this.viewHeight;
         }

      }
   }

   /**
    * Centres on the sprite's tile, redraws the whole cache and records that position, so
    * drawMapLayers does not scroll-copy on the next call.
    */
   private void centerCameraOn(IconFactory sprite) {
      this.clampCamera(sprite.tileX * 16 - this.viewWidth / 2, sprite.tileY * 16 - this.viewHeight / 2);
      this.redrawMapBuffer(this.cameraX, this.cameraY);
      this.lastCameraX = this.cameraX;
      this.lastCameraY = this.cameraY;
   }

   private IconFactory findSpriteById(int id) {
      int size = this.sprites.size();

      for(int index = size - 1; index >= 0; --index) {
         IconFactory sprite;
         if ((sprite = (IconFactory)this.sprites.elementAt(index)).id == id) {
            return sprite;
         }
      }

      return null;
   }

   /**
    * Works like hitSprite but for half-tile cell x, y: an NPC (id 1000 or more) on tile x / 2, y /
    * 2 is talked to. Odd cells are refused unless x or y is at most 2.
    */
   public final boolean interactAt(int x, int y) {
      if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2) {
         return false;
      } else {
         for(int i = 0; i < this.sprites.size(); ++i) {
            IconFactory sprite = (IconFactory)this.sprites.elementAt(i);
            if (sprite.tileX == x / 2 && sprite.tileY == y / 2 && sprite.id >= 1000) {
               String message = sprite.interact();
               GameCanvas3.lastPointer = null;
               this.eventTick = -1;
               if (message != null) {
                  if (GameCanvas3.uiLayer.layers.size() == 0) {
                     GameCanvas3.pendingMessages.addElement(message);
                  }
               } else {
                  GameCanvas3.inputLocked = true;
                  GameCanvas3.sendCommand(new StringBuffer().append("o 1 ").append(sprite.id).toString());
                  GameCanvas3.messageTimer = 60;
               }

               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns the value of a zone on the cell's tile. Values 1001 to 4999 are returned for any
    * type. Values 5000 to 19999 are returned only for the matching type: 1 takes 5000-5999, 6
    * takes 6000-7999, 2 takes 8000-11999 and 5 takes 12000-19999, the up, down, left and right
    * values lookup uses. Otherwise 0; odd cells are refused as in interactAt.
    */
   public final int getZoneValue(int x, int y, int type) {
      if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2) {
         return 0;
      } else {
         int zoneX = x / 2;
         int zoneY = y / 2;

         for(int i = 0; i < this.zoneData.length / 4; ++i) {
            if (this.zoneData[4 * i] == zoneX && this.zoneData[4 * i + 1] == zoneY) {
               short value;
               if ((value = (short)((this.zoneData[4 * i + 2] & 255) + ((this.zoneData[4 * i + 3] & 255) << 8))) > 1000 && value < 5000) {
                  return value;
               }

               if (value >= 5000 && value < 20000) {
                  if (type == 5 && value >= 12000) {
                     return value;
                  }

                  if (type == 2 && value >= 8000 && value < 12000) {
                     return value;
                  }

                  if (type == 6 && value >= 6000 && value < 8000) {
                     return value;
                  }

                  if (type == 1 && value >= 5000 && value < 6000) {
                     return value;
                  }
               }
            }
         }

         return 0;
      }
   }

   /**
    * Finds the label for the zone on the cell's tile by matching the zone value divided by 100
    * against the mapLabels ids: value 1234 finds id 12. Returns null when there is no zone, no
    * such label, or the cell is refused.
    */
   private String getMapLabel(int x, int y) {
      if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2) {
         return null;
      } else {
         int zoneX = x / 2;
         int zoneY = y / 2;
         if (this.zoneData == null) {
            return null;
         } else {
            for(int i = 0; i < this.zoneData.length / 4; ++i) {
               if (this.zoneData[4 * i] == zoneX && this.zoneData[4 * i + 1] == zoneY) {
                  Integer value = new Integer((this.zoneData[4 * i + 2] & 255) + ((this.zoneData[4 * i + 3] & 255) << 8));

                  for(int index = 0; index < this.mapLabels.size(); index += 2) {
                     if (this.mapLabels.elementAt(index).equals(new Integer(value.intValue() / 100))) {
                        return (String)this.mapLabels.elementAt(index + 1);
                     }
                  }

                  return null;
               }
            }

            return null;
         }
      }
   }

   // a leading 127 marks a two-byte little-endian value
   private int readVarInt(byte[] data, int offset) {
      // The three bytes 127, 44, 1 give 44 + 256 = 300 and advance 3 bytes. Any other byte is
      // returned as a signed value, so 200 reads as -56.
      if (data[offset] == 127) {
         this.parsePos = offset + 3;
         return ((data[offset + 2] & 255) << 8) + (data[offset + 1] & 255);
      } else if (data[offset] < 127) {
         this.parsePos = offset + 1;
         return data[offset];
      } else {
         return -1;
      }
   }

   /**
    * The first byte minus 128 is n. The n - 1 bytes after it are decoded as UTF-8, and parsePos
    * moves n + 1 bytes, so with 133 four bytes are read and the next field starts 6 bytes on. Any
    * failure returns an empty string and leaves parsePos unchanged.
    */
   private String readUtf8(byte[] buffer, int pos) {
      try {
         int length = (buffer[pos] & 255) - 128;
         byte[] str = new byte[length - 1];
         System.arraycopy(buffer, pos + 1, str, 0, length - 1);
         this.parsePos = pos + length + 1;
         return new String(str, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * The index is taken modulo 8 into an eight-colour table.
    */
   private static int getPaletteColor(int index) {
      int[] palette = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
      return palette[index % 8];
   }

   /**
    * Selection sort by cellY, ascending, done in place on every draw call; sprites on the same row
    * may change order.
    */
   private static void sortByY(Vector sprites) {
      int count = sprites.size();

      for(int i = 0; i < count - 1; ++i) {
         int currentIndex = i;
         int swapIndex = i;
         IconFactory current = (IconFactory)sprites.elementAt(currentIndex);

         for(int j = i + 1; j < count; ++j) {
            IconFactory compare = (IconFactory)sprites.elementAt(j);
            if (current.cellY > compare.cellY) {
               current = compare;
               swapIndex = j;
            }
         }

         if (currentIndex != swapIndex) {
            IconFactory temp = (IconFactory)sprites.elementAt(currentIndex);
            sprites.setElementAt(current, currentIndex);
            sprites.setElementAt(temp, swapIndex);
         }
      }

   }

   /**
    * 0, 2 and 6 map to 3, and 4 maps to 1; all other values pass through unchanged.
    */
   private static byte mapDirection(int direction) {
      switch(direction) {
      case 0:
      case 2:
      case 6:
         return 3;
      case 4:
         return 1;
      default:
         return (byte)direction;
      }
   }

   /**
    * Draws the caption box at top right, a zero-padded clock (9:05 shows as 09:05), and an icon
    * that alternates every 4 ticks while unreadCount is positive. With lineTexts set it draws
    * party and enemy cards and, unless a MenuList2 layer is open, the progress bar. The footer
    * labels also appear only when no menu is open.
    */
   private void drawHud(Graphics g) {
      g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
      if (GameCanvas3.uiLayer.captionText != null) {
         int captionWidth = GameCanvas3.font.stringWidth(GameCanvas3.uiLayer.captionText);
         GameCanvas3.instance.drawTiledBar(g, "tou7", GameCanvas3.width - captionWidth - 6, 0, captionWidth + 6, GameCanvas3.fontHeight);
         g.drawImage(this.titleImage, GameCanvas3.width - 11 - captionWidth, GameCanvas3.fontHeight - 6, 0);
         g.setColor(0);
         g.drawString(GameCanvas3.uiLayer.captionText, GameCanvas3.width - 1, 1, 24);
         g.setColor(16777215);
         g.drawString(GameCanvas3.uiLayer.captionText, GameCanvas3.width - 2, 0, 24);
      }

      String clock = "";
      if (GameCanvas3.hourOfDay < 10) {
         clock = "0";
      }

      clock = clock + GameCanvas3.hourOfDay + ":";
      if (GameCanvas3.minuteOfHour < 10) {
         clock = clock + "0";
      }

      clock = clock + GameCanvas3.minuteOfHour;
      GameCanvas3.instance.drawNumberString(g, GameCanvas3.width - 37, GameCanvas3.fontHeight + 5, clock, 0, -1);
      if (GameCanvas3.uiLayer.clientInfo.unreadCount > 0) {
         if (GameCanvas3.tick % 8 > 3) {
            GameCanvas3.instance.drawIcon(g, GameCanvas3.width - 20, GameCanvas3.fontHeight + 10, 23);
         } else {
            GameCanvas3.instance.drawIcon(g, GameCanvas3.width - 20, GameCanvas3.fontHeight + 10, 42);
         }
      }

      boolean menuOpen = false;

      for(int i = 0; i < GameCanvas3.uiLayer.layers.size(); ++i) {
         if (GameCanvas3.uiLayer.layers.elementAt(i) instanceof MenuList2) {
            menuOpen = true;
            break;
         }
      }

      if (GameCanvas3.uiLayer.lineTexts != null) {
         g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
         if (GameCanvas3.uiLayer.lineTexts[0].length() > 0) {
            // lineValues[0] is {head, badge, number, bar %, hp %, progress}. The second card has
            // no badge, so its values sit one slot further left.
            this.drawPartyCard(g, 0, 0, GameCanvas3.uiLayer.lineValues[0][0], GameCanvas3.uiLayer.lineValues[0][1], new StringBuffer().append("").append(GameCanvas3.uiLayer.lineValues[0][2]).toString(), GameCanvas3.uiLayer.lineValues[0][3], GameCanvas3.uiLayer.lineValues[0][4]);
         }

         if (GameCanvas3.uiLayer.lineTexts.length > 1 && GameCanvas3.uiLayer.lineTexts[1] != null) {
            this.drawPartyCard(g, 80, 0, GameCanvas3.uiLayer.lineValues[1][0], -1, new StringBuffer().append("").append(GameCanvas3.uiLayer.lineValues[1][1]).toString(), GameCanvas3.uiLayer.lineValues[1][2], GameCanvas3.uiLayer.lineValues[1][3]);
         }

         int yOff = 0;

         // Rows from index 2 onward are enemy cards, stacked 35 pixels apart starting at y 50.
         for(int line = 2; line < GameCanvas3.uiLayer.lineValues.length; ++line) {
            this.drawEnemyCard(g, 0, 50 + yOff, GameCanvas3.uiLayer.lineValues[line][0], GameCanvas3.uiLayer.lineValues[line][1], new StringBuffer().append("").append(GameCanvas3.uiLayer.lineValues[line][2]).toString(), GameCanvas3.uiLayer.lineValues[line][3], GameCanvas3.uiLayer.lineValues[line][4]);
            yOff += 35;
         }

         if (menuOpen) {
            return;
         }

         int progress;
         if ((progress = GameCanvas3.uiLayer.lineValues[0][5]) != -1) {
            // The bar spans the screen minus two titleWidth margins and 40 pixels. With width 240
            // and titleWidth 40 it is 120 wide, so progress 45 fills 54 pixels and shows 4 marks
            // 12 pixels apart.
            int barWidth = GameCanvas3.width - 2 * GameCanvas3.titleWidth - 40;
            int barY = GameCanvas3.height - 9;
            g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            g.setColor(2700609);
            g.fillRect(GameCanvas3.titleWidth + 20, barY, barWidth, 8);

            for(int i = 0; i < GameCanvas3.buttonColors.length; ++i) {
               g.setColor(GameCanvas3.buttonColors[i]);
               g.drawLine(GameCanvas3.titleWidth + 20, barY + i, GameCanvas3.width - GameCanvas3.titleWidth - 20, barY + i);
               g.drawLine(GameCanvas3.titleWidth + 20, barY + 8 - i, GameCanvas3.width - GameCanvas3.titleWidth - 20, barY + 8 - i);
            }

            int fillWidth = progress * barWidth / 100;

            for(int i = 0; i < this.barColors.length; ++i) {
               g.setColor(this.barColors[i]);
               g.fillRect(GameCanvas3.titleWidth + 20, barY + 3 + i, fillWidth - 2, 1);
            }

            int step = barWidth / 10;
            g.setColor(12087308);

            for(int mark = 1; mark <= progress / 10; ++mark) {
               g.fillRect(GameCanvas3.titleWidth + 20 + mark * step, barY + 3, 2, 3);
            }

            g.drawImage(this.chatImage, GameCanvas3.width / 2, barY, 33);
         }
      }

      if (!menuOpen) {
         GameCanvas3.instance.drawFooterLabels(g, "菜单", "系统", false);
      }

   }

   /**
    * The number is padded with zeros to 3 digits, so "7" becomes "007". Each bar is drawn by
    * blacking out its missing share from the right end: bar 60 hides (40 * 29) / 100 = 11 of 29
    * pixels, and the hp bar works the same over 26 pixels.
    */
   private void drawPartyCard(Graphics g, int x, int y, int headId, int icon, String value, int barPercent, int hp) {
      for(; value.length() < 3; value = new StringBuffer().append("0").append(value).toString()) {
      }

      g.drawImage(this.button1Image, x, y, 0);
      Animation actor;
      if ((actor = IconFactory.getSprite(headId)) != null) {
         if (icon != -1) {
            this.badgeIds[0] = headId;
            this.badgeIds[1] = icon;
            actor.draw(g, this.badgeIds, x + 20, y + 35, 0, 0);
         } else {
            actor.draw(g, null, x + 20, y + 35, 0, 0);
         }
      }

      this.drawNumber(g, x + 30, y + 35, value);
      g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
      g.setColor(0);
      int gap = (100 - barPercent) * 29 / 100;
      g.fillRect(x + 63 - gap, y + 20, gap, 3);
      int hpGap = (100 - hp) * 26 / 100;
      g.fillRect(x + 60 - hpGap, y + 28, hpGap, 3);
   }

   /**
    * Works like drawPartyCard on the smaller card, with bar widths of 26 and 22 pixels.
    */
   private void drawEnemyCard(Graphics g, int x, int y, int headId, int icon, String value, int barPercent, int hp) {
      for(; value.length() < 3; value = new StringBuffer().append("0").append(value).toString()) {
      }

      g.drawImage(this.button2Image, x, y, 0);
      Animation actor;
      if ((actor = IconFactory.getSprite(headId)) != null) {
         if (icon != -1) {
            this.badgeIds[0] = headId;
            this.badgeIds[1] = icon;
            actor.draw(g, this.badgeIds, x + 12, y + 27, 0, 0);
         } else {
            actor.draw(g, null, x + 12, y + 27, 0, 0);
         }
      }

      this.drawNumber(g, x + 26, y + 4, value);
      g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
      g.setColor(0);
      int gap = (100 - barPercent) * 26 / 100;
      g.fillRect(x + 53 - gap, y + 14, gap, 2);
      int hpGap = (100 - hp) * 22 / 100;
      g.fillRect(x + 49 - hpGap, y + 21, hpGap, 2);
   }

   /**
    * Draws each digit from the numberImage strip through a 4 by 5 clip, shifting the image left 4
    * pixels per digit value and placing glyphs 5 pixels apart; "3" draws the image at x - 12.
    */
   private void drawNumber(Graphics g, int x, int y, String number) {
      for(int index = 0; index < number.length(); ++index) {
         g.setClip(x, y, 4, 5);
         g.drawImage(this.numberImage, x - 4 * (number.charAt(index) - 48), y, 0);
         x += 5;
      }

   }

   /**
    * Repeats the static initializer: calls MultiME.classLoaded and sets waitTicks back to -1.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("hm");
      waitTicks = -1;
   }

   /**
    * Resets all static state. Buffers, tile sheets and hero are dropped, so the next constructor
    * recreates the buffers and the next map load reloads the sheets; waitTicks becomes 0 rather
    * than -1.
    */
   public static void staticSuperCleaningRoutine() {
      scrollMinX = 0;
      scrollMaxX = 0;
      scratchImage = null;
      mapImage = null;
      redrawPending = false;
      tileImages = null;
      hero = null;
      waitTicks = 0;
      waitTotal = 0;
   }
}
