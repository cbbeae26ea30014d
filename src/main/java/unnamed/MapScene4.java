/*
 * Runs a tile-map scene: it decodes a packed binary map into tile layers, objects and trigger
 * cells, keeps the characters standing on it, and paints them each frame. Key input enters through
 * lookup and pointer input through remap. Server traffic enters through pack, which hands
 * byte-array packets to handlePacket and strings to runCommand. Strings starting "<a>" are queued
 * and played one at a time by advanceAction and parseAction, which lookup calls while a script
 * runs. The static tile layer is cached in two screen-sized static images: redrawBuffer repaints
 * one fully, and blitBuffer scrolls it into the other and swaps them when the camera moves. The
 * hero, the buffers and the countdown are static, shared with GameCanvas2's static input lock,
 * tick and message queue, and reset by staticSuperCleaningRoutine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A map scene handed to GameCanvas2 as an ItemRenderer; a new instance can be created for each
 * scene, but buffers, tile sheets, the hero and the countdown live in static fields and carry over
 * between instances.
 */
public final class MapScene4 implements ItemRenderer {
   /**
    * Characters on the map; draw reorders this list by cellY each frame, and findNpc searches it
    * from the end, so when two entries share an id the later one is found.
    */
   public Vector npcs;
   /**
    * Entries are two-byte {col, row} arrays collected by loadMap for cells with animated tiles;
    * drawOverlay repaints them over the buffered layer every frame, because the buffer only holds
    * a still snapshot.
    */
   public Vector overlayCells;
   public Image titleImage;
   public Image panelImageB;
   public Image panelImageA;
   public Image barIcon;
   /**
    * Offset currently applied to GameCanvas2.bufferGraphics during a shake action; advanceAction
    * translates by its negative before picking a new one, so the offsets never accumulate.
    */
   public int shakeX;
   public int shakeY;
   public Image digitFont;
   /**
    * Visible map area in pixels: the map's pixel size, capped at the screen size by loadMap.
    */
   public int viewW;
   public int viewH;
   /**
    * Margins that centre a map smaller than the screen; zero when the map fills that axis.
    */
   public int offX;
   public int offY;
   /**
    * Top-left of the view in map pixels, kept inside the map by setCamera.
    */
   public int camX;
   public int camY;
   /**
    * Camera position the front buffer was last painted for; blitBuffer compares it with camX/camY
    * to decide how far to shift and which strip to repaint.
    */
   public int lastCamX;
   public int lastCamY;
   /**
    * Frame counter driving the horizontal scroll of a caption wider than the screen; reset to 0
    * when the hero's tile has no caption.
    */
   public int captionScroll;
   public static Image backBuffer;
   public Graphics backGraphics;
   public static Image frontBuffer;
   public Graphics frontGraphics;
   /**
    * While true blitBuffer draws nothing at all; the constructor sets it, and only redrawBuffer
    * clears it, so the map appears after the first full repaint.
    */
   public static boolean bufferReady;
   /**
    * Non-null while a script is playing; lookup then advances the script instead of handling keys,
    * and draw blinks chatIcon.
    */
   public Vector scriptQueue;
   /**
    * Tick at which a step or tap began, or -1 when none; lookup uses it to keep walking while the
    * pointer is held.
    */
   public volatile int eventStart;
   /**
    * Flat list of pairs: an Integer key followed by its String text; cellText looks captions up in
    * it.
    */
   public Vector mapTexts = new Vector();
   /**
    * Read cursor into the packet being parsed; readVarInt and readString move it past what they
    * read.
    */
   public int readPos;
   /**
    * Reused frame-id array for status-panel sprites; only its first two slots are written.
    */
   public int[] scratchIds = new int[7];
   /**
    * Set to -200 and 200 by the first constructor that finds offsetMin at 0; "<r>killcycle"
    * rewrites offsetMax.
    */
   public static int offsetMin;
   public static int offsetMax;
   /**
    * Map size in tiles, copied from header bytes 18 and 19; each tile is 16 pixels square.
    */
   public byte mapCols;
   public byte mapRows;
   /**
    * Tile sets indexed by the low nibble of a cell's first byte; the nibble value 15 means the
    * cell uses the frame table instead, so at most 15 sets are addressable.
    */
   public Tile[] tiles;
   /**
    * Four bytes per cell, row-major: byte 0 holds the tile-set nibble (low) and a height nibble
    * (high), byte 1 the base frame, byte 2 the upper-layer frame-table index (255 for none), byte
    * 3 flags where bit 128 lifts the upper layer above characters.
    */
   public byte[] cellData;
   /**
    * Eight shared sheets of 8x8 tiles each: a tile id's bits above 6 pick the sheet, its low three
    * bits the column and the next three the row.
    */
   public static Image[] tileImages;
   /**
    * Per frame-table entry, the number of extra animation frames; 0 means a still tile.
    */
   public byte[] tileFrames;
   /**
    * Per frame-table entry, the first tile id; ids below 512 come from tileImages, ids from 512 on
    * from bigImages.
    */
   public short[] tileIds;
   public Image[] bigImages;
   /**
    * Twelve-byte object records: byte 0 the element index of the object's image in objectImages,
    * bytes 4-5 x and 6-7 y as little-endian pixels, 8 width, 9 height, 10 visible flag, 11 object
    * id.
    */
   public byte[] objectTable;
   /**
    * Four-byte trigger records: tile column, tile row, then a 16-bit little-endian trigger id.
    */
   public byte[] triggerTable;
   /**
    * Alternating entries: an Integer byte offset into the map data, then the Image decoded there.
    */
   public Vector objectImages;
   /**
    * Action in progress: [kind, counter, x, y]; kind 1 shakes, 2 pans, 3 shows speech, 4 waits, 5
    * waits until redrawBuffer clears it; advanceAction picks the next queued action only while
    * this is null.
    */
   public int[] currentAction;
   /**
    * Id of the character the player controls, set by "<r>walk" and "<r>follow".
    */
   public short heroId;
   public String endStoryName;
   /**
    * Cached character with heroId; filled in lazily by findNpc where a method needs it and cleared
    * by staticSuperCleaningRoutine.
    */
   public static Character hero;
   public String overlayName;
   /**
    * 0 lets the player walk, -3 is set by "<r>follow", -4 by "<r>stop"; loadLevel resets it to 0
    * except from -4.
    */
   public byte moveMode;
   public int monsterId;
   /**
    * Tick at which the current map was loaded; drawNpc waits 50 ticks past it before showing a
    * placeholder for unloaded sprites.
    */
   public int animStart;
   /**
    * [object id, mode, target x, target y] from "<r>anim"; draw passes it to moveObject once per
    * frame.
    */
   public int[] animParams;
   /**
    * Command sent to the server when the countdown runs out.
    */
   public String pendingMessage;
   /**
    * Frames left on the on-screen countdown, ten per displayed unit; -1 when idle, decremented
    * once per draw.
    */
   public static int countdown;
   public static int countdownMax;
   public String countdownText;
   /**
    * Text of the trigger under the hero, refreshed by draw while the hero stands tile-aligned.
    */
   public String caption;
   /**
    * Cleared by the "h" script action to hide the blinking chat icon; restored when the script
    * ends.
    */
   public boolean showChat = true;
   public Image chatIcon;
   /**
    * Fill colours for the three middle lines of the HUD progress bar, drawn one per line from top
    * to bottom.
    */
   public int[] barColors = new int[]{16751913, 16767744, 16345600};

   static {
      // Registers the class load and marks the countdown idle; staticClinitSuperClone repeats the
      // same two steps.
      MultiME.classLoaded("fr");
      countdown = -1;
   }

   /**
    * Fixes the canvas to 240x259 before anything sizes itself from it, then loads the HUD images
    * and creates the two buffers only if no earlier instance did, so all scenes share them.
    */
   public MapScene4() {
      GameCanvas2.screenWidth = 240;
      GameCanvas2.screenHeight = 259;
      this.npcs = new Vector();
      this.overlayCells = new Vector();
      // Zero serves as "not yet set" here, which is why staticSuperCleaningRoutine zeroing it
      // makes the next instance restore the defaults.
      if(offsetMin == 0) {
         offsetMax = 200;
         offsetMin = -200;
      }

      this.titleImage = GameCanvas2.loadImage("title");
      this.panelImageB = GameCanvas2.loadImage("b2");
      this.panelImageA = GameCanvas2.loadImage("b1");
      this.barIcon = GameCanvas2.loadImage("chat");
      this.digitFont = GameCanvas2.loadImage("snum");
      if(frontBuffer == null) {
         frontBuffer = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      }

      if(backBuffer == null) {
         backBuffer = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      }

      // Nothing is drawn until a redrawBuffer clears this flag, which happens through centerOn or
      // the combat command.
      bufferReady = true;
   }

   /**
    * Loads the eight tile sheets once; each resource is passed through GameCanvas2.xorChain with
    * the low byte of its own length before decoding, so a sheet's bytes only decode correctly at
    * their stored length.
    */
   private static void loadTileImages() {
      if(tileImages == null) {
         tileImages = new Image[8];

         for(int index = 0; index < 8; ++index) {
            byte[] data = GameCanvas2.readResource("/d/" + index + ".dat");
            GameCanvas2.xorChain(data, (byte)(data.length & 255));
            tileImages[index] = Image.createImage(data, 0, data.length);
         }
      }

   }

   /**
    * Parses a binary map whose header holds little-endian 16-bit offsets: byte 2 low nibble
    * tile-set count, 4-5 tile-set table, 6 frame count, 8-9 frame table, 10 object count, 12-13
    * object table, 14 trigger count, 16-17 trigger table, 18 columns, 19 rows, then cell data from
    * byte 20.
    */
   private void loadMap(byte[] data) {
      // The placeholder-sprite delay in drawNpc counts from this tick.
      this.animStart = GameCanvas2.tick;
      loadTileImages();
      this.npcs.removeAllElements();
      this.overlayCells.removeAllElements();
      this.objectTable = new byte[0];
      this.objectImages = null;
      int tileCount = data[2] & 15;
      int tileTableOffset = (data[4] & 255) + ((data[5] & 255) << 8);
      this.tiles = new Tile[tileCount];

      for(int index = 0; index < tileCount; ++index) {
         // Each tile-set entry is four bytes: offset then length, both little-endian.
         int offset = (data[tileTableOffset + 4 * index] & 255) + ((data[tileTableOffset + 4 * index + 1] & 255) << 8);
         int length = (data[tileTableOffset + 4 * index + 2] & 255) + ((data[tileTableOffset + 4 * index + 3] & 255) << 8);
         if(offset == 0) {
            // tile set stored in its own resource, numbered by the length field
            byte[] tileData = GameCanvas2.readResource("/d/" + length + ".tij");
            // The separate resource starts with two bytes that the tile set skips.
            this.tiles[index] = new Tile(tileData, 2, tileData.length - 2);
         } else {
            this.tiles[index] = new Tile(data, offset, length);
         }
      }

      int frameCount = data[6] & 255;
      int frameTableOffset = (data[8] & 255) + ((data[9] & 255) << 8);
      this.tileFrames = new byte[frameCount];
      this.tileIds = new short[frameCount];
      short maxId = 0;

      for(int index = 0; index < frameCount; ++index) {
         // Frame-table entries are three bytes: the extra-frame count, then a 16-bit tile id.
         this.tileFrames[index] = data[frameTableOffset + index * 3];
         this.tileIds[index] = (short)(data[frameTableOffset + index * 3 + 1] & 255);
         this.tileIds[index] += (data[frameTableOffset + index * 3 + 2] & 255) << 8;
         if(this.tileIds[index] > maxId) {
            maxId = this.tileIds[index];
         }
      }

      // ids from 512 on come from images embedded in the map, 16 tiles per image
      if(maxId >= 512) {
         // Counts embedded 16-tile strips by rounding up; for a highest id of 540, 29 ids give
         // 29/16 = 1 with remainder 13, so two images are decoded.
         int imageCount = (maxId - 512 + 1) / 16;
         if((maxId - 512 + 1) % 16 != 0) {
            ++imageCount;
         }

         this.bigImages = new Image[imageCount];
         // The embedded image table follows the frame table directly, four bytes per image.
         int imageTableOffset = frameTableOffset + frameCount * 3;

         for(int index = 0; index < imageCount; ++index) {
            int offset = (data[imageTableOffset + 4 * index] & 255) + ((data[imageTableOffset + 4 * index + 1] & 255) << 8);
            int length = (data[imageTableOffset + 4 * index + 2] & 255) + ((data[imageTableOffset + 4 * index + 3] & 255) << 8);
            this.bigImages[index] = Image.createImage(data, offset, length);
         }
      } else {
         this.bigImages = null;
      }

      int objectCount = data[10] & 255;
      if(objectCount > 0) {
         this.objectImages = new Vector();
         int objectTableOffset = (data[12] & 255) + ((data[13] & 255) << 8);
         // The whole object table is copied first, and byte 0 of each record is then overwritten
         // with an index into objectImages, so the raw offset/length bytes are not kept.
         this.objectTable = new byte[objectCount * 12];
         System.arraycopy(data, objectTableOffset, this.objectTable, 0, this.objectTable.length);

         for(int index = 0; index < objectCount; ++index) {
            int imageOffset = (data[objectTableOffset + 12 * index] & 255) + ((data[objectTableOffset + 12 * index + 1] & 255) << 8);
            int imageLength = (data[objectTableOffset + 12 * index + 2] & 255) + ((data[objectTableOffset + 12 * index + 3] & 255) << 8);
            boolean found = false;

            // objectImages holds pairs of (offset, image); share images with the same offset
            for(int slot = 0; slot < this.objectImages.size(); slot += 2) {
               if(imageOffset == ((Integer)this.objectImages.elementAt(slot)).intValue()) {
                  // The image sits right after its offset key, so slot + 1 is the image's element
                  // index.
                  this.objectTable[index * 12] = (byte)(slot + 1);
                  found = true;
                  break;
               }
            }

            if(!found) {
               this.objectImages.addElement(new Integer(imageOffset));
               this.objectImages.addElement(Image.createImage(data, imageOffset, imageLength));
               // For the first new image the vector holds its offset at 0 and the image at 1, so
               // byte 0 becomes 1.
               this.objectTable[index * 12] = (byte)(this.objectImages.size() - 1);
            }
         }
      }

      int triggerCount = data[14] & 255;
      int triggerTableOffset = (data[16] & 255) + ((data[17] & 255) << 8);
      this.triggerTable = new byte[triggerCount * 4];
      System.arraycopy(data, triggerTableOffset, this.triggerTable, 0, this.triggerTable.length);
      this.mapCols = data[18];
      this.mapRows = data[19];
      // Four bytes per cell starting at byte 20; a 20x15 map copies 1200 bytes.
      this.cellData = new byte[this.mapCols * this.mapRows * 4];
      System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);

      // collect the cells that animate and must be redrawn every frame
      for(int row = 0; row < this.mapRows; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            int cell = (row * this.mapCols + col) * 4;
            int tileIndex = this.cellData[cell] & 15;
            // A cell is listed at most once, because each match continues to the next column; the
            // base layer is checked first and the upper layer only if the base did not match.
            if(tileIndex < 15) {
               if(this.tiles[tileIndex].frameCount > 1) {
                  this.overlayCells.addElement(new byte[]{(byte)col, (byte)row});
                  continue;
               }
            } else {
               int frameIndex = this.cellData[cell + 1] & 255;
               // Frames flagged with bit 128 are left out here because drawUpperCells repaints
               // those every frame above the characters.
               if(frameIndex < 255 && (this.cellData[cell + 3] & 128) == 0 && this.tileFrames[frameIndex] > 0) {
                  this.overlayCells.addElement(new byte[]{(byte)col, (byte)row});
                  continue;
               }
            }

            int upperIndex = this.cellData[cell + 2] & 255;
            if(upperIndex < 255 && (this.cellData[cell + 3] & 128) == 0 && this.tileFrames[upperIndex] > 0) {
               this.overlayCells.addElement(new byte[]{(byte)col, (byte)row});
            }
         }
      }

      // For a 10-column map, 160 pixels fit the 240-pixel screen, so viewW is 160 and offX becomes
      // (240 - 160) / 2 = 40.
      this.viewW = this.mapCols * 16 > GameCanvas2.screenWidth?GameCanvas2.screenWidth:this.mapCols * 16;
      this.viewH = this.mapRows * 16 > GameCanvas2.screenHeight?GameCanvas2.screenHeight:this.mapRows * 16;
      // A 20-row map is 320 pixels, more than the 259-pixel screen, so viewH is 259 and offY stays
      // 0.
      if(this.mapRows * 16 < GameCanvas2.screenHeight) {
         this.offY = (GameCanvas2.screenHeight - this.mapRows * 16) / 2;
      } else {
         this.offY = 0;
      }

      if(this.mapCols * 16 < GameCanvas2.screenWidth) {
         this.offX = (GameCanvas2.screenWidth - this.mapCols * 16) / 2;
      } else {
         this.offX = 0;
      }

      // Puts the shared buffer's font and clip back to full screen after the load.
      GameCanvas2.bufferGraphics.setFont(GameCanvas2.font);
      GameCanvas2.bufferGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
   }

   /**
    * Per-frame input and update step: advances any script, updates characters and the follow
    * camera, then handles the key, pointer release and held-pointer walking, in that order.
    * Returns the key, or -1000 once something consumed it.
    */
   public final int lookup(int key) {
      if(this.scriptQueue != null) {
         if(this.advanceAction() < 0) {
            // advanceAction returns -1 when the queue has drained, which ends script mode here.
            this.scriptQueue = null;
            this.chatIcon = null;
         }

         // Keys are ignored while a script plays.
         key = -1000;
      }

      for(int index = 0; index < this.npcs.size(); ++index) {
         Character npc = (Character)this.npcs.elementAt(index);
         // Outside scripts only ids below 1000 are updated; while selecting, every character
         // except ids 800-849 is. Skipped characters marked turning pick a random facing of 0, 2,
         // 4 or 6 every 40 ticks.
         if(!GameCanvas2.selecting && npc.id < 1000 || GameCanvas2.selecting && (npc.id >= 850 || npc.id < 800)) {
            // An update result of 2 means the character should take one cell step toward its
            // target.
            if(npc.update(this) == 2) {
               this.stepNpc(npc);
            }

            if(npc.id == this.heroId && this.scriptQueue == null) {
               // Cells are 8 pixels, half a tile, so this centres the view on the hero while no
               // script controls the camera.
               this.setCamera(npc.cellX * 8 - this.viewW / 2, npc.cellY * 8 - this.viewH / 2);
            }
         } else if(npc.turning && GameCanvas2.tick % 40 == 0) {
            npc.facing = (byte)(Math.abs(GameCanvas2.rng.nextInt() % 4) * 2);
         }
      }

      if(key != -1000) {
         // The directions tested below are the ones remap produces: 1 up, 6 down, 2 left, 5 right.
         int direction = GameCanvas2.mapKeyCode(key);
         if(!GameCanvas2.inputLocked) {
            // key - 48 turns a digit key code into its digit. Digits 0, 1, 3, 7 and 9 go to the
            // server with a fixed prefix, 5 goes with "~", and -6 and -7 are the soft keys remap
            // feeds in; 2, 4, 6 and 8 fall through to the direction test.
            int digit = key - 48;
            if(digit != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
               if(digit == 5) {
                  GameCanvas2.sendCommand("~" + digit);
               } else if(key == -6) {
                  GameCanvas2.sendCommand("\u001c1");
               } else if(key == -7) {
                  GameCanvas2.sendCommand("\u001c0");
               } else if(direction == 1 || direction == 6 || direction == 2 || direction == 5) {
                  if(hero == null) {
                     hero = this.findNpc(this.heroId);
                  }

                  // A step starts only when the hero is visible, walking is allowed and the
                  // previous step has reached its target, so held input cannot stack steps.
                  if(hero.visible && this.moveMode == 0 && hero.cellX == hero.targetX && hero.cellY == hero.targetY) {
                     hero.interact(direction, this, true, GameCanvas2.pointerDown, false);
                     this.eventStart = GameCanvas2.tick;
                  }
               }
            } else {
               GameCanvas2.sendCommand("\u001c" + String.valueOf(digit));
            }

            // Any key that reaches here while input is unlocked counts as consumed.
            key = -1000;
         } else if(GameCanvas2.touchController.menuStack.size() == 0) {
            // While input is locked the player gets a notice, but only when no menu is open to
            // show it.
            GameCanvas2.messages.addElement("<pmg>你现在还不能走动");
         }
      }

      // Pointer released after a step began: stop hold-walking, give the hero one more update and
      // swallow the key.
      if(!GameCanvas2.pointerDown && this.eventStart > 0 && GameCanvas2.tick > this.eventStart) {
         this.eventStart = -1;
         if(hero != null) {
            hero.update(this);
         }

         key = -1000;
      }

      // While the pointer stays down for more than one tick, the hero repeats its last action, but
      // only on even cell coordinates, where it is aligned to a whole tile.
      if(this.eventStart > 0 && this.moveMode == 0) {
         if(GameCanvas2.inputLocked) {
            this.eventStart = -1;
            return key;
         }

         if(GameCanvas2.tick > this.eventStart + 1) {
            if(hero == null) {
               hero = this.findNpc(this.heroId);
            }

            if(hero != null && hero.cellX % 2 == 0 && hero.cellY % 2 == 0) {
               hero.interact(hero.actionKind, this, true, false, false);
            }
         }
      }

      return key;
   }

   /**
    * Pointer handler: converts the hero's cell to screen pixels, checks the keypad and soft
    * buttons, then turns a tap into a trigger, an NPC interaction or a direction that is fed to
    * lookup. Returns null when the tap was used.
    */
   public final int[] remap(int[] point) {
      if(point != null) {
         int heroX = hero.cellX * 8 + this.offX - this.camX;
         int heroY = hero.cellY * 8 + this.offY - this.camY;
         int direction = -1000;
         int keyCode = -1000;
         if(GameCanvas2.handleKeypad(this)) {
            return null;
         }

         if(GameCanvas2.hitLeftButton(point)) {
            this.lookup(-6);
         } else if(GameCanvas2.hitRightButton(point)) {
            this.lookup(-7);
         }

         // The hero's hit box is 16 wide and 32 tall, starting 16 pixels above its position;
         // tapping it produces no step.
         if(!GameCanvas2.hitRect(point, heroX, heroY - 16, 16, 32)) {
            if(this.hitTrigger(point)) {
               return null;
            }

            if(this.hitNpc(point)) {
               return null;
            }

            int x = point[0];
            int y = point[1];
            // The dominant axis picks the direction, with ties going vertical: hero at (100, 100)
            // and a tap at (130, 90) gives dx 30 > dy 10 with x to the right, so direction 5.
            if(y < heroY && Math.abs(heroX - x) <= Math.abs(heroY - y)) {
               direction = 1;
            } else if(y > heroY && Math.abs(heroX - x) <= Math.abs(heroY - y)) {
               direction = 6;
            } else if(x < heroX && Math.abs(heroX - x) > Math.abs(heroY - y)) {
               direction = 2;
            } else {
               if(x <= heroX || Math.abs(heroX - x) <= Math.abs(heroY - y)) {
                  return point;
               }

               direction = 5;
            }
         }

         if(direction != -1000) {
            keyCode = GameCanvas2.instance.getKeyCode(direction);
         }

         if(keyCode != -1000) {
            this.lookup(keyCode);
         }

         if(GameCanvas2.lastPointer != null) {
            // A held pointer keeps eventStart fresh so lookup continues the walk.
            this.eventStart = GameCanvas2.tick;
         }
      }

      return null;
   }

   /**
    * Only the first trigger tile under the point is considered. It fires only when the hero stands
    * within two tiles on both axes and GameCanvas2.sameSpot is set, and trigger ids divisible by
    * 10 are never sent.
    */
   private boolean hitTrigger(int[] point) {
      for(int index = 0; index < this.triggerTable.length / 4; ++index) {
         if(GameCanvas2.hitRect(point, this.triggerTable[index * 4] * 16 + this.offX - this.camX, this.triggerTable[index * 4 + 1] * 16 + this.offY - this.camY, 16, 16)) {
            if(Math.abs(hero.cellX / 2 - this.triggerTable[index * 4]) < 3 && Math.abs(hero.cellY / 2 - this.triggerTable[index * 4 + 1]) < 3 && GameCanvas2.sameSpot) {
               short triggerId = (short)((this.triggerTable[index * 4 + 2] & 255) + ((this.triggerTable[index * 4 + 3] & 255) << 8));
               if(triggerId % 10 != 0) {
                  // Input stays locked until a later server command unlocks it.
                  GameCanvas2.inputLocked = true;
                  GameCanvas2.sendCommand("t l " + triggerId);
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
    * Walks the list back to front so the character drawn last, the front-most after sorting, wins.
    * Only ids from 1000 up within three tiles of the hero react; pending text is shown locally,
    * otherwise the server is asked with "o 1 id".
    */
   private boolean hitNpc(int[] point) {
      for(int index = this.npcs.size() - 1; index >= 0; --index) {
         Character npc = (Character)this.npcs.elementAt(index);
         if(GameCanvas2.hitRect(point, npc.tileX * 16 + this.offX - this.camX, npc.tileY * 16 + this.offY - this.camY - 16, 16, 32) && npc.id >= 1000 && Math.abs(hero.cellX / 2 - npc.tileX) < 4 && Math.abs(hero.cellY / 2 - npc.tileY) < 4) {
            String text = npc.takeText();
            // Clearing the pointer and eventStart stops the tap from also starting a hold-walk.
            GameCanvas2.lastPointer = null;
            this.eventStart = -1;
            if(text != null) {
               if(GameCanvas2.touchController.menuStack.size() == 0) {
                  GameCanvas2.messages.addElement(text);
               }
            } else {
               GameCanvas2.inputLocked = true;
               GameCanvas2.sendCommand("o 1 " + npc.id);
               GameCanvas2.notifyTimer = 60;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Paints in layer order: black fill, buffered tiles, animated cells, objects, characters sorted
    * by y, upper cells flagged above them, labels and icons, then script, overlay, caption,
    * countdown, speech bubbles, the key strip and the HUD.
    */
   public final void draw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      // The tile range is padded one tile on each side; with camX 40 and viewW 240 it spans
      // columns 1 to 18.
      int firstCol = this.camX / 16 - 1;
      int lastCol = (this.camX + this.viewW) / 16 + 1;
      int firstRow = this.camY / 16 - 1;
      int lastRow = (this.camY + this.viewH) / 16 + 1;
      this.blitBuffer(g, firstCol, lastCol, firstRow, lastRow);
      this.drawOverlay(g);
      if(this.objectTable != null) {
         this.drawObjects(g);
      }

      // Sorting by cellY makes characters lower on screen paint over those above them.
      sortByY(this.npcs);

      for(int index = 0; index < this.npcs.size(); ++index) {
         Character npc = (Character)this.npcs.elementAt(index);
         int x = npc.cellX * 8 - this.camX;
         int y = npc.cellY * 8 - this.camY;
         // The horizontal test allows cullMargin pixels off the left edge so wide sprites entering
         // from there still show.
         if(x >= -npc.cullMargin && x <= this.viewW && y >= 0 && y <= this.viewH) {
            // +8 centres the sprite on its 16-pixel tile, -3 raises it slightly.
            this.drawNpc(g, npc, x + this.offX + 8, y + this.offY - 3);
         }
      }

      this.drawUpperCells(g, firstCol, lastCol, firstRow, lastRow);

      for(int index = 0; index < this.npcs.size(); ++index) {
         Character npc = (Character)this.npcs.elementAt(index);
         int x = npc.cellX * 8 - this.camX;
         int y = npc.cellY * 8 - this.camY;
         if(x >= -npc.cullMargin && x <= this.viewW && y >= 0 && y <= this.viewH && npc.visible && npc.labels != null) {
            this.drawNpcLabel(g, npc, x + this.offX, y + this.offY);
         }
      }

      for(int index = 0; index < this.npcs.size(); ++index) {
         Character npc = (Character)this.npcs.elementAt(index);
         int x = npc.cellX * 8 - this.camX;
         int y = npc.cellY * 8 - this.camY;
         if(x >= -npc.cullMargin && x <= this.viewW && y >= 0 && y <= this.viewH) {
            int iconY = y + (-npc.spriteHeight - GameCanvas2.fontHeight + 30);
            FrameSet2 icon;
            if(npc.iconId != -1 && (icon = Character.frameSet(npc.iconId)) != null) {
               // 127 means the icon follows the npc's facing
               byte frame = npc.iconFrame == 127?npc.facing:npc.iconFrame;
               int iconX = x + npc.iconOffsetX + this.offX + 5;
               int drawY;
               // GameCanvas2.marker selects one of two vertical placements for the icon.
               if(GameCanvas2.marker == 2) {
                  drawY = iconY + 10 + this.offY;
               } else {
                  drawY = iconY + 16 - GameCanvas2.fontHeight + this.offY;
               }

               icon.draw(g, npc.frameIds, iconX, drawY, frame, GameCanvas2.tick);
            }
         }
      }

      if(this.animParams != null) {
         // Steps the scripted object once per frame, so a stepping object moves up to 8 pixels per
         // axis per frame.
         this.moveObject(this.animParams, false);
      }

      // tick / 3 % 2 shows the icon for three ticks and hides it for three.
      if(this.showChat && this.scriptQueue != null && GameCanvas2.tick / 3 % 2 == 0) {
         g.setClip(GameCanvas2.screenWidth / 2 - 20, 5, 41, 20);
         g.drawImage(this.chatIcon, GameCanvas2.screenWidth / 2 - 20, 5, 20);
      }

      if(this.overlayName != null) {
         GameCanvas2.instance.drawTiledBar(g, this.overlayName, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      }

      // The caption only changes while the hero is tile-aligned; between tiles the previous
      // caption stays.
      if(hero != null && hero.cellX % 2 == 0 && hero.cellY % 2 == 0) {
         this.caption = this.cellText(hero.cellX, hero.cellY);
         if(this.caption == null) {
            this.captionScroll = 0;
         }
      }

      if(this.caption != null) {
         int width = GameCanvas2.font.stringWidth(this.caption);
         if(width > GameCanvas2.screenWidth - 30) {
            // too wide: scroll the caption
            ++this.captionScroll;
            GameCanvas2.instance.drawButtonFrame(g, 0, GameCanvas2.screenHeight / 3 - GameCanvas2.fontHeight - 3, GameCanvas2.screenWidth, GameCanvas2.fontHeight + 6);
            g.setColor(16777215);
            g.setClip(5, GameCanvas2.screenHeight / 3 - GameCanvas2.fontHeight - 3, GameCanvas2.screenWidth - 10, GameCanvas2.fontHeight + 6);
            // x = 15 - scroll % width slides the text left and wraps after its full width; with
            // width 300 and scroll 310 the text starts at x = 5.
            g.drawString(this.caption, 15 - this.captionScroll % width, GameCanvas2.screenHeight / 3, 36);
         } else {
            GameCanvas2.instance.drawButtonFrame(g, GameCanvas2.screenWidth / 2 - width / 2 - 13, GameCanvas2.screenHeight / 3 - GameCanvas2.fontHeight - 3, width + 26, GameCanvas2.fontHeight + 6);
            g.setColor(16777215);
            g.drawString(this.caption, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight / 3, 33);
         }
      }

      // The displayed number is countdown / 10 + 1, so countdown 35 shows 4; the bar reveals (max
      // - countdown) * 87 / max pixels, so 25 of 50 gives 43.
      if(countdown > 0) {
         StringBuffer text = new StringBuffer(this.countdownText);
         int marker;
         // "*" in the text is replaced by the seconds left
         if((marker = this.countdownText.indexOf("*")) != -1) {
            text.deleteCharAt(marker);
            text.insert(marker, countdown / 10 + 1);
         }

         GameCanvas2.instance.drawTiledBar(g, "tou7", 0, GameCanvas2.screenHeight * 3 / 4 - 20, GameCanvas2.screenWidth, 25);
         g.setColor(0);
         g.drawString(text.toString(), GameCanvas2.screenWidth / 2 + 1, GameCanvas2.screenHeight * 3 / 4 - 2, 33);
         g.setColor(16777215);
         g.drawString(text.toString(), GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight * 3 / 4 - 3, 33);
         g.drawImage(GameCanvas2.getCachedImage("jd0"), GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight * 3 / 4, 33);
         g.setClip(GameCanvas2.screenWidth / 2 - 43, 0, (countdownMax - countdown) * 87 / countdownMax, GameCanvas2.screenHeight);
         g.drawImage(GameCanvas2.getCachedImage("jd1"), GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight * 3 / 4, 33);
         // Once this reaches 0 the branch below sends the pending command on the next frame.
         --countdown;
      } else if(this.pendingMessage != null) {
         countdown = -1;
         GameCanvas2.sendCommand(this.pendingMessage);
         // Sending the pending command also unlocks input and clears the countdown text.
         GameCanvas2.inputLocked = false;
         this.countdownText = null;
         this.pendingMessage = null;
      }

      for(int index = 0; index < this.npcs.size(); ++index) {
         Character npc = (Character)this.npcs.elementAt(index);
         int bubbleY = npc.cellY * 8 - this.camY + this.offY - npc.spriteHeight;
         int bubbleX = npc.cellX * 8 - this.camX + this.offX;
         if(bubbleX >= -npc.cullMargin && bubbleX <= this.viewW && bubbleY >= 0 && bubbleY <= this.viewH) {
            if(npc.bubbles != null) {
               // The bubble is centred over the character, then clamped to keep 5 pixels free on
               // the left and 9 on the right.
               int left = bubbleX - npc.bubbles[0].width / 2 + 8;
               if(left < 5) {
                  left = 5;
               }

               if(left > GameCanvas2.screenWidth - npc.bubbles[0].width - 9) {
                  left = GameCanvas2.screenWidth - npc.bubbles[0].width - 9;
               }

               int iconHeight = 0;
               if(npc.iconId != -1 && Character.frameSet(npc.iconId) != null) {
                  // Bubbles rise above a character's icon by the icon set's maxDuration plus 2
                  // pixels.
                  iconHeight = 0 + (Character.frameSet(npc.iconId).maxDuration + 2);
               }

               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               int boxHeight;
               // One line uses its own height; two lines use a fixed 40-pixel box.
               if(npc.bubbles[1] == null) {
                  boxHeight = npc.bubbles[0].itemHeight;
               } else {
                  boxHeight = 40;
               }

               g.setColor(16777215);
               g.fillRoundRect(left - 4, bubbleY - iconHeight - boxHeight - 4, npc.bubbles[0].width + 8, boxHeight + 4, 8, 8);
               g.setColor(0);
               g.drawRoundRect(left - 4, bubbleY - iconHeight - boxHeight - 4, npc.bubbles[0].width + 8, boxHeight + 4, 8, 8);
               int lineY = 0;

               for(int line = 0; line < 2 && npc.bubbles[line] != null; ++line) {
                  npc.bubbles[line].draw(g, 16777215, left, bubbleY - iconHeight - boxHeight + lineY, false);
                  lineY += npc.bubbles[line].itemHeight;
               }

               g.drawImage(GameCanvas2.getCachedImage("sa"), npc.cellX * 8 - this.camX + 8 + this.offX, bubbleY - iconHeight, 17);
            } else {
               npc.bubbles = null;
            }
         }
      }

      // The key strip lies below the map area, in a 100-pixel band starting at screenHeight.
      g.setClip(0, GameCanvas2.screenHeight, GameCanvas2.screenWidth, 100);
      g.drawImage(GameCanvas2.getCachedImage("key"), 0, GameCanvas2.screenHeight, 20);
      this.drawHud(g);
   }

   /**
    * Drains the message queue. While GameCanvas2.ready waits for a map download, nothing runs
    * until both the map key and its data have arrived. A message whose handler returns nonzero is
    * removed; a negative result stops the pass at once and is returned, and 0 leaves the message
    * queued for a later pass.
    */
   public final byte pack(Vector messages) {
      if(GameCanvas2.ready) {
         if(GameCanvas2.currentMapKey != null && GameCanvas2.pendingMapData != null) {
            this.loadLevel(GameCanvas2.pendingMapData);
            GameCanvas2.sendMapList();
            GameCanvas2.ready = false;
         } else {
            return -1;
         }
      }

      int index = 0;
      while(index < messages.size()) {
         Object message = messages.elementAt(index);
         byte result;
         if(message.getClass().isArray()) {
            result = this.handlePacket((byte[])message);
         } else {
            result = this.runCommand((String)message);
         }

         if(result != 0) {
            // Checked because the handler may have shrunk the list.
            if(messages.size() > index) {
               messages.removeElementAt(index);
            }

            if(result < 0) {
               return result;
            }

            continue;
         }

         ++index;
      }

      return 0;
   }

   /**
    * Returns 1 when the command is consumed, 0 when it is not handled now, and -2 after switching
    * to the battle screen. While a countdown runs only "<r>walk" is processed; everything else
    * stays queued.
    */
   private byte runCommand(String command) {
      if(countdown > 0 && !command.startsWith("<r>walk")) {
         return 0;
      }

      // The first "<a>" line enters script mode; this and later ones are queued for advanceAction.
      if(command.startsWith("<a>")) {
         if(this.scriptQueue == null) {
            GameCanvas2.selecting = true;
            this.scriptQueue = new Vector();
            this.chatIcon = GameCanvas2.loadImage("dh");
            GameCanvas2.notifyTimer = -1;
         }

         this.scriptQueue.addElement(command);
         return 1;
      }

      if(command.startsWith("<cid")) {
         // The value after the five-character prefix is stored, and loadState becomes the sum of
         // its character codes, so "ab" gives 97 + 98 = 195.
         GameCanvas2.pendingCmd = command.substring(5);
         GameCanvas2.loadState = 0;

         for(int index = 0; index < GameCanvas2.pendingCmd.length(); ++index) {
            GameCanvas2.loadState += GameCanvas2.pendingCmd.charAt(index);
         }

         return 1;
      }

      if(command.startsWith("<r>bird")) {
         return 1;
      }

      if(command.startsWith("<r>tns")) {
         this.mapTexts = new Vector();
         Tokenizer2.setSource(command, 7, ",");
         String token;

         // pairs of "id|text"
         while((token = Tokenizer2.nextToken()) != null) {
            int separator = token.indexOf("|");
            this.mapTexts.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
            this.mapTexts.addElement(token.substring(separator + 1));
         }

         return 1;
      }

      if(command.startsWith("<r>wait")) {
         Tokenizer2.setSource(command, 8, ",");
         // The number counts tenths, so "<r>wait 5,cmd,text" runs 50 frames before cmd is sent.
         countdown = Tokenizer2.nextInt() * 10;
         countdownMax = countdown;
         this.pendingMessage = Tokenizer2.nextToken();
         this.countdownText = Tokenizer2.nextToken();
         GameCanvas2.notifyTimer = -1;
         GameCanvas2.inputLocked = true;
         return 1;
      }

      if(command.equals("<r>stop")) {
         this.moveMode = -4;
         return 1;
      }

      if(command.equals("<r>noenter")) {
         GameCanvas2.inputLocked = false;
         GameCanvas2.notifyTimer = -1;
         GameCanvas2.instance.overlay.startPhaseFlagged(0, false);
         return 1;
      }

      if(command.equals("<r>cnt")) {
         GameCanvas2.inputLocked = false;
         GameCanvas2.notifyTimer = -1;
         GameCanvas2.instance.overlay.active = false;
         return 1;
      }

      if(command.startsWith("<r>intros")) {
         Character.parseIntros(command);
         return 1;
      }

      if(command.startsWith("<r>npc")) {
         int separator = command.indexOf(":");
         Character npc;
         if((npc = this.findNpc(Integer.parseInt(command.substring(7, separator)))) != null) {
            // A colon at the very end clears the tag instead of storing an empty string.
            if(separator == command.length() - 1) {
               npc.tag = null;
            } else {
               npc.tag = command.substring(separator + 1);
            }
         }

         return 1;
      }

      if(command.startsWith("<r>auto")) {
         if(command.charAt(8) == '1') {
            GameCanvas2.bootDone = true;
         } else {
            GameCanvas2.bootDone = false;
         }

         return 1;
      }

      if(command.startsWith("<r>turn")) {
         Tokenizer2.setSource(command, 8, ",");
         String token;

         while((token = Tokenizer2.nextToken()) != null) {
            Character npc;
            if((npc = this.findNpc(Integer.parseInt(token))) != null) {
               npc.turning = true;
            }
         }

         return 1;
      }

      if(command.startsWith("<r>walk")) {
         // The id starts after "<r>walk " at index 8; the camera jumps to that character and
         // walking is allowed again.
         this.heroId = (short)Integer.parseInt(command.substring(8));
         hero = this.findNpc(this.heroId);
         if(hero != null) {
            this.centerOn(hero);
         }

         this.moveMode = 0;
         return 1;
      }

      if(command.startsWith("<r>follow")) {
         this.heroId = (short)Integer.parseInt(command.substring(10));
         hero = this.findNpc(this.heroId);
         if(hero != null) {
            this.centerOn(hero);
         }

         this.moveMode = -3;
         return 1;
      }

      if(command.startsWith("<r>monster")) {
         this.monsterId = Integer.parseInt(command.substring(11));
         return 1;
      }

      if(command.startsWith("<r>killcycle ")) {
         // With an argument of 3 this gives 3 * 1000 / 150 = 20.
         offsetMax = Integer.parseInt(command.substring(13)) * 1000 / 150;
         return 1;
      }

      if(command.startsWith("<r>combat")) {
         if(!GameCanvas2.instance.overlay.active) {
            // With no overlay running, a random phase from 2 to 4 starts; otherwise the current
            // transition type is restarted with 6.
            GameCanvas2.instance.overlay.startPhaseFlagged(Math.abs(GameCanvas2.rng.nextInt() % 3) + 2, false);
         } else {
            GameCanvas2.notifyTimer = -1;
            GameCanvas2.instance.overlay.startTransition(GameCanvas2.instance.overlay.transitionType, 6);
         }

         BattleScreen2 battle = new BattleScreen2();
         GameCanvas2.touchController.banner = null;
         battle.ownId = (short)Integer.parseInt(command.substring(10));
         Graphics battleGraphics;
         // With a map loaded, the camera centres on the map and the shared front buffer itself
         // becomes the battle background, with the upper layer painted onto it.
         if(this.viewW > 0 && this.viewH > 0) {
            // use the centred map as the battle background
            this.setCamera(this.mapCols / 2 * 16 - this.viewW / 2, this.mapRows / 2 * 16 - this.viewH / 2);
            this.redrawBuffer(this.camX, this.camY);
            battle.background = frontBuffer;
            battleGraphics = battle.background.getGraphics();
            this.drawUpperCells(battleGraphics, this.camX / 16 - 1, (this.camX + this.viewW) / 16 + 1, this.camY / 16 - 1, (this.camY + this.viewH) / 16 + 1);
         } else {
            // Without a map a blank full-screen image is used, and the view takes the screen size.
            this.viewW = GameCanvas2.screenWidth;
            this.viewH = GameCanvas2.screenHeight;
            battle.background = Image.createImage(this.viewW, this.viewH);
            battleGraphics = battle.background.getGraphics();
         }

         GameCanvas2.instance.drawTiledBar(battleGraphics, "tou5", this.offX, this.offY, this.viewW, this.viewH);
         GameCanvas2.activeScreen = battle;
         Vector entries = GameCanvas2.touchController.menuStack;
         int index = 0;

         // Keeps only the focused entry of the menu stack, removing everything else in place.
         while(index < entries.size()) {
            if(!entries.elementAt(index).equals(GameCanvas2.touchController.focus)) {
               entries.removeElementAt(index);
            } else {
               ++index;
            }
         }

         // -2 makes pack stop at once, since the active screen is now the battle.
         return -2;
      }

      if(command.startsWith("<r>hide")) {
         this.setObjectVisibility(command, (byte)0);
         return 1;
      }

      if(command.startsWith("<r>show")) {
         this.setObjectVisibility(command, (byte)1);
         return 1;
      }

      if(command.startsWith("<r>anim")) {
         this.setAnim(command);
         return 1;
      }

      // Two numbers are parsed and discarded; a malformed one only prints a stack trace.
      if(command.startsWith("<r>exp")) {
         Tokenizer2.setSource(command, 7, ",");

         try {
            Integer.parseInt(Tokenizer2.nextToken());
            Integer.parseInt(Tokenizer2.nextToken());
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }

         return 1;
      }

      // Any other "<r>" command is consumed without effect.
      if(command.startsWith("<r>")) {
         return 1;
      }

      return 0;
   }

   /**
    * Packet layout: a two-byte big-endian length, a type byte at index 2, and the payload from
    * index 3. Packets shorter than their stated length plus 2 are dropped; a length of 16 needs at
    * least 18 bytes.
    */
   private byte handlePacket(byte[] packet) {
      if(packet.length < 3) {
         return 1;
      }

      if(packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
         return 1;
      }

      this.readPos = 3;
      if(packet[2] == 1) {
         // enter a map
         if(packet[this.readPos] == 0 || packet.length < 7) {
            return 1;
         }

         String mapName = (new String(packet, 4, (packet[3] & 255) - 128)).trim();
         if("".equals(mapName)) {
            return 1;
         }

         this.mapTexts = new Vector();
         // The last two characters of the name are replaced by "sj" to form the cache key, so
         // "town01" becomes "townsj".
         String mapKey = mapName.substring(0, mapName.length() - 2) + "sj";
         byte[] mapData = null;
         // While a download is pending its data is used only if the key matches; otherwise the map
         // comes from the record cache.
         if(GameCanvas2.currentMapKey != null && GameCanvas2.pendingMapData != null) {
            if(mapKey.equals(GameCanvas2.currentMapKey)) {
               mapData = GameCanvas2.pendingMapData;
               GameCanvas2.sendMapList();
            }
         } else {
            mapData = (byte[])GameCanvas2.recordCache.get(mapKey, GameCanvas2.tick);
         }

         if(mapData == null) {
            // Requests the map and sets ready, so pack loads it once it arrives; returning -1 also
            // ends the current pack pass.
            GameCanvas2.sendCommand("#map 60 " + mapKey);
            GameCanvas2.ready = true;
            GameCanvas2.notifyTimer = 60;
            return -1;
         }

         this.loadLevel(mapData);
      } else if(packet[2] == 4) {
         // spawn npcs
         while(this.readPos < packet.length - 6) {
            int[] frameIds = null;
            String name = this.readString(packet, this.readPos);
            int spriteId = this.readVarInt(packet, this.readPos);
            // values above 65500 announce a list of frame ids
            if(spriteId > 65500) {
               // 65500 + n announces n frame ids, and the first one becomes the sprite id.
               int count = spriteId - 65500;
               frameIds = new int[count];

               for(int index = 0; index < count; ++index) {
                  frameIds[index] = (short)this.readVarInt(packet, this.readPos);
               }

               spriteId = frameIds[0];
            }

            byte facing = toDirection(this.readVarInt(packet, this.readPos));
            if(facing == 0) {
               facing = 1;
            }

            short id = (short)this.readVarInt(packet, this.readPos);
            int tileX = this.readVarInt(packet, this.readPos);
            int tileY = this.readVarInt(packet, this.readPos);
            if(frameIds != null) {
               this.spawnNpc(name, spriteId, facing, id, tileX, tileY, frameIds);
               continue;
            }

            this.spawnNpc(name, spriteId, facing, id, tileX, tileY, null);
         }
      } else if(packet[2] == 5) {
         // The first value is skipped; the rest are pairs of id and a number appended as text to
         // that character's dialog.
         this.readVarInt(packet, this.readPos);

         while(this.readPos < packet.length) {
            short id = (short)this.readVarInt(packet, this.readPos);
            byte value = (byte)this.readVarInt(packet, this.readPos);
            Character npc;
            if((npc = this.findNpc(id)) != null) {
               if(npc.dialog == null) {
                  npc.dialog = "";
               }

               npc.dialog = npc.dialog + value;
            }
         }
      } else if(packet[2] == 6) {
         while(this.readPos < packet.length) {
            this.removeNpc(this.readVarInt(packet, this.readPos));
         }
      } else if(packet[2] == 7) {
         int id = this.readVarInt(packet, this.readPos);
         byte tileX = (byte)this.readVarInt(packet, this.readPos);
         byte tileY = (byte)this.readVarInt(packet, this.readPos);
         this.readVarInt(packet, this.readPos);
         this.readVarInt(packet, this.readPos);
         byte facing = toDirection((byte)this.readVarInt(packet, this.readPos));
         Character npc;
         if((npc = this.findNpc(id)) != null) {
            // A position of -1, -1 (two 0xFF bytes) leaves the character where it is and only
            // updates the facing.
            if(tileX != -1 || tileY != -1) {
               placeNpc(npc, tileX, tileY);
            }

            npc.facing = facing;
            if(npc == hero) {
               this.centerOn(npc);
            }
         }
      } else if(packet[2] == 13) {
         Character npc;
         if((npc = this.findNpc(this.readVarInt(packet, this.readPos))) != null) {
            npc.setName(this.readString(packet, this.readPos), npc.id);
         }
      } else if(packet[2] == 15) {
         // Places the first character on the second one's tile with the given facing; two values
         // in between are skipped.
         Character npc = this.findNpc(this.readVarInt(packet, this.readPos));
         Character target = this.findNpc(this.readVarInt(packet, this.readPos));
         this.readVarInt(packet, this.readPos);
         this.readVarInt(packet, this.readPos);
         byte facing = (byte)this.readVarInt(packet, this.readPos);
         if(npc != null && target != null) {
            placeNpc(npc, target.tileX, target.tileY);
            npc.facing = facing;
         }
      } else if(packet[2] == 19) {
         Character npc = this.findNpc(this.readVarInt(packet, this.readPos));
         int marker = this.readVarInt(packet, this.readPos);
         if(npc != null && marker > 65500) {
            int count = marker - 65500;
            int[] frameIds = new int[count];

            for(int index = 0; index < count; ++index) {
               frameIds[index] = this.readVarInt(packet, this.readPos);
            }

            if(npc.frameIds == null) {
               npc.frameIds = frameIds;
            } else {
               // 0xffff keeps the current frame id
               for(int index = 0; index < npc.frameIds.length && index < frameIds.length; ++index) {
                  if((frameIds[index] & 65535) != 65535) {
                     npc.frameIds[index] = frameIds[index];
                  }
               }
            }

            npc.spriteId = npc.frameIds[0];
         }
      } else if(packet[2] == 23) {
         while(this.readPos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.readPos);
            byte row = (byte)this.readVarInt(packet, this.readPos);
            byte tile = (byte)this.readVarInt(packet, this.readPos);
            byte frame = (byte)this.readVarInt(packet, this.readPos);
            // Type 23 rewrites the base layer and type 25 the upper layer and flags; the buffered
            // layer shows the change only after that region is repainted.
            this.cellData[(row * this.mapCols + col) * 4] = tile;
            this.cellData[(row * this.mapCols + col) * 4 + 1] = frame;
         }
      } else if(packet[2] == 25) {
         while(this.readPos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.readPos);
            byte row = (byte)this.readVarInt(packet, this.readPos);
            byte upper = (byte)this.readVarInt(packet, this.readPos);
            byte flags = (byte)this.readVarInt(packet, this.readPos);
            this.cellData[(row * this.mapCols + col) * 4 + 2] = upper;
            this.cellData[(row * this.mapCols + col) * 4 + 3] = flags;
         }
      } else if(packet[2] == 27) {
         while(this.readPos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.readPos);
            byte row = (byte)this.readVarInt(packet, this.readPos);
            byte flags = (byte)this.readVarInt(packet, this.readPos);
            this.cellData[(row * this.mapCols + col) * 4 + 3] = flags;
         }
      } else if(packet[2] == 29) {
         while(this.readPos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.readPos);
            byte row = (byte)this.readVarInt(packet, this.readPos);
            short triggerId = (short)this.readVarInt(packet, this.readPos);
            boolean found = false;

            // An existing trigger on the same tile is updated in place; otherwise the table grows
            // by one record.
            for(int index = 0; index < this.triggerTable.length / 4; ++index) {
               if(this.triggerTable[index * 4] == col && this.triggerTable[index * 4 + 1] == row) {
                  this.triggerTable[index * 4 + 2] = (byte)(triggerId & 255);
                  this.triggerTable[index * 4 + 3] = (byte)(triggerId >> 8 & 255);
                  found = true;
                  break;
               }
            }

            if(!found) {
               byte[] grown = new byte[this.triggerTable.length + 4];
               System.arraycopy(this.triggerTable, 0, grown, 0, this.triggerTable.length);
               grown[this.triggerTable.length] = col;
               grown[this.triggerTable.length + 1] = row;
               grown[this.triggerTable.length + 2] = (byte)(triggerId & 255);
               grown[this.triggerTable.length + 3] = (byte)(triggerId >> 8 & 255);
               this.triggerTable = grown;
            }
         }
      } else {
         Character npc;
         if(packet[2] == 31 && (npc = this.findNpc(this.readVarInt(packet, this.readPos))) != null) {
            // Without icon data the icon is removed by setting iconId to -1.
            if(this.readPos < packet.length) {
               npc.iconId = (short)this.readVarInt(packet, this.readPos);
               npc.iconFrame = (byte)this.readVarInt(packet, this.readPos);
               npc.iconOffsetX = (byte)this.readVarInt(packet, this.readPos);
            } else {
               npc.iconId = -1;
            }
         }
      }

      return 1;
   }

   /**
    * Runs one tick of script playback: advances the current timed action, and when none is left
    * takes the next queued one. Returns 0 while the script continues and -1 once the queue is
    * empty.
    */
   private byte advanceAction() {
      if(this.currentAction != null) {
         if(this.currentAction[0] == 1) {
            // screen shake
            this.currentAction[1]--;
            GameCanvas2.bufferGraphics.translate(-this.shakeX, -this.shakeY);
            // Remainders of nextInt by 4 lie between -3 and 3, so the shake stays within 3 pixels
            // each way.
            this.shakeX = GameCanvas2.rng.nextInt() % 4;
            this.shakeY = GameCanvas2.rng.nextInt() % 4;
            if(this.currentAction[1] != 0) {
               GameCanvas2.bufferGraphics.translate(this.shakeX, this.shakeY);
            } else {
               this.currentAction = null;
               this.shakeX = 0;
               this.shakeY = 0;
            }
         } else if(this.currentAction[0] == 2) {
            // camera pan
            if(this.currentAction[1] <= 0) {
               this.setCamera(this.currentAction[2], this.currentAction[3]);
               this.currentAction = null;
            } else {
               // Moves a 1/n share of the remaining distance each tick; from 0 toward 100 with n 4
               // the camera goes 25, 50, 75, 100, and the next call snaps to the target.
               this.setCamera(this.camX + (this.currentAction[2] - this.camX) / this.currentAction[1], this.camY + (this.currentAction[3] - this.camY) / this.currentAction[1]);
               this.currentAction[1]--;
            }
         } else if(this.currentAction[0] == 3) {
            // speech
            this.currentAction[1]--;
            if(this.currentAction[1] <= 0) {
               Vector entries = GameCanvas2.touchController.menuStack;
               int index = 0;

               while(index < entries.size()) {
                  if(!entries.elementAt(index).equals(GameCanvas2.touchController.focus)) {
                     entries.removeElementAt(index);
                  } else {
                     ++index;
                  }
               }

               GameCanvas2.touchController.waiting = false;
               this.currentAction = null;
            }

            if(GameCanvas2.touchController.menuStack.size() == 0) {
               this.currentAction = null;
            }
         } else if(this.currentAction[0] == 4) {
            // wait
            this.currentAction[1]--;
            if(this.currentAction[1] <= 0) {
               this.currentAction = null;
            }
         }
      }

      if(this.currentAction != null) {
         return 0;
      }

      // An empty queue ends the script: the chat icon returns, the server gets "storyend" (with a
      // name if the "n" action set one), and the camera recentres on the hero.
      if(this.scriptQueue.size() <= 0) {
         this.showChat = true;
         if(this.endStoryName == null) {
            GameCanvas2.sendCommand("storyend");
         } else {
            GameCanvas2.sendCommand("storyend " + this.endStoryName);
            this.endStoryName = null;
         }

         GameCanvas2.selecting = false;
         this.setCamera(hero.cellX * 8 - this.viewW / 2, hero.cellY * 8 - this.viewH / 2);
         return -1;
      }

      // Instant actions return null, so the loop consumes them until one starts a timed action or
      // the queue empties.
      do {
         String action = (String)this.scriptQueue.firstElement();
         this.currentAction = this.parseAction(action);
         this.scriptQueue.removeElement(action);
      } while(this.currentAction == null && this.scriptQueue.size() > 0);

      return 0;
   }

   /**
    * Parses one script line of the form "<a>" + kind at index 3, with arguments from index 5.
    * Timed kinds set currentAction and return it; the rest act at once and return the existing
    * currentAction, which advanceAction has cleared beforehand.
    */
   private int[] parseAction(String action) {
      char kind = action.charAt(3);
      if(kind == 's') {
         int space = action.indexOf(" ", 5);
         int duration = Integer.parseInt(action.substring(5, space));
         this.currentAction = new int[2];
         this.currentAction[0] = 3;
         // Zero or negative durations become -1, which advanceAction ends on the next tick.
         this.currentAction[1] = duration > 0?duration:-1;
         String text = action.substring(space + 1);
         // Text starting with "<pmg" loads channels; other text is added as a line.
         if(text.startsWith("<pmg")) {
            GameCanvas2.touchController.loadChannels(text);
         } else {
            GameCanvas2.touchController.addLine(text);
         }

         GameCanvas2.inputLocked = false;
      } else if(kind == 'k') {
         this.currentAction = new int[4];
         this.currentAction[0] = 1;
         this.currentAction[1] = Integer.parseInt(action.substring(5));
         if(this.currentAction[1] < 1) {
            // Fewer than one shake tick defaults to 4.
            this.currentAction[1] = 4;
         }

         this.shakeX = 0;
         this.shakeY = 0;
         this.currentAction[2] = this.shakeX;
         GameCanvas2.inputLocked = true;
      } else if(kind != 'f' && kind != 'z') {
         if(kind == 'c') {
            int space1 = action.indexOf(" ", 5);
            String name = action.substring(5, space1);
            int space2 = action.indexOf(" ", space1 + 1);
            int spriteId = Integer.parseInt(action.substring(space1 + 1, space2));
            // A sprite id of 0 borrows the hero's sprite.
            if(spriteId == 0) {
               spriteId = hero.spriteId;
            }

            int space3 = action.indexOf(" ", space2 + 1);
            int facing = Integer.parseInt(action.substring(space2 + 1, space3));
            int space4 = action.indexOf(" ", space3 + 1);
            int id = Integer.parseInt(action.substring(space3 + 1, space4));
            int space5 = action.indexOf(" ", space4 + 1);
            this.spawnNpc(name, spriteId, facing, id, Integer.parseInt(action.substring(space4 + 1, space5)), Integer.parseInt(action.substring(space5 + 1)), null);
         } else if(kind == 'n') {
            this.endStoryName = action.substring(5);
         } else if(kind == 'd') {
            this.removeNpc(Integer.parseInt(action.substring(5)));
         } else if(kind == 'm') {
            int lastSpace = action.lastIndexOf(' ');
            Character npc;
            if((npc = this.findNpc(Integer.parseInt(action.substring(5, lastSpace)))) != null) {
               if(npc.dialog == null) {
                  npc.dialog = "";
               }

               npc.dialog = npc.dialog + action.substring(lastSpace + 1);
            }

            GameCanvas2.inputLocked = true;
         } else if(kind == 'a') {
            GameCanvas2.sendCommand("~t l " + action.substring(5));
            GameCanvas2.inputLocked = true;
            // Kind 5 is never counted down by advanceAction, so the script pauses until
            // redrawBuffer clears currentAction.
            this.currentAction = new int[2];
            this.currentAction[0] = 5;
            GameCanvas2.notifyTimer = 60;
            GameCanvas2.instance.overlay.startPhaseFlagged(1, false);
         } else if(kind == 'w') {
            this.currentAction = new int[2];
            this.currentAction[0] = 4;
            this.currentAction[1] = Integer.parseInt(action.substring(5));
            GameCanvas2.inputLocked = true;
         } else if(kind == 'p') {
            if(hero == null) {
               hero = this.findNpc(this.heroId);
            }

            if(hero != null) {
               if(hero.dialog == null) {
                  hero.dialog = "";
               }

               hero.dialog = hero.dialog + action.substring(5);
            }

            GameCanvas2.inputLocked = true;
         } else if(kind == 'l') {
            GameCanvas2.inputLocked = false;
         } else if(kind == 't') {
            char variant = action.charAt(5);
            // Variant 0 removes the overlay and evicts its cached bar images; any other variant
            // names an overlay.
            if(variant == '0') {
               this.overlayName = null;
               GameCanvas2.imageCache.evict("tou3");
               GameCanvas2.imageCache.evict("tou7");
               GameCanvas2.imageCache.evict("toua");
            } else {
               this.overlayName = "tou" + variant;
            }
         } else if(kind == 'r') {
            GameCanvas2.sendCommand(action.substring(5));
         } else if(kind == 'h') {
            this.showChat = false;
         }
      } else {
         // 'z' pans by tiles relative to the camera, 'f' centres on a tile
         int space1 = action.indexOf(" ", 5);
         // Fewer than one pan tick defaults to 4.
         this.currentAction = new int[4];
         this.currentAction[0] = 2;
         this.currentAction[1] = Integer.parseInt(action.substring(5, space1));
         if(this.currentAction[1] < 1) {
            this.currentAction[1] = 4;
         }

         int space2 = action.indexOf(" ", space1 + 1);
         this.currentAction[2] = Integer.parseInt(action.substring(space1 + 1, space2));
         this.currentAction[3] = Integer.parseInt(action.substring(space2 + 1));
         if(kind == 'z') {
            this.currentAction[2] = this.currentAction[2] * 16 + this.camX;
            this.currentAction[3] = this.currentAction[3] * 16 + this.camY;
         } else {
            this.currentAction[2] = this.currentAction[2] * 16 - this.viewW / 2;
            this.currentAction[3] = this.currentAction[3] * 16 - this.viewH / 2;
         }

         // When the target x differs from the camera x, the y target is replaced by the current y,
         // so the pan is horizontal only; a vertical pan needs the x to match already.
         if(this.currentAction[2] != this.camX) {
            this.currentAction[3] = this.camY;
         }

         GameCanvas2.inputLocked = true;
      }

      return this.currentAction;
   }

   /**
    * Creates a character standing settled on a tile: its cell is tile * 2, and the target equals
    * the cell so it does not move.
    */
   private void spawnNpc(String name, int spriteId, int facing, int id, int tileX, int tileY, int[] frameIds) {
      Character npc = new Character();
      npc.visible = true;
      npc.setName(name, id);
      npc.spriteId = (short)spriteId;
      if(Character.frameSet(npc.spriteId) != null) {
         // Sprite height comes from the loaded frame set, or 32 when the set is not loaded yet.
         npc.spriteHeight = Character.frameSet(npc.spriteId).maxDuration;
      } else {
         npc.spriteHeight = 32;
      }

      npc.cullMargin = 32;
      if(frameIds != null) {
         npc.frameIds = frameIds;
      }

      npc.facing = (byte)facing;
      npc.id = (short)id;
      npc.tileX = tileX;
      npc.tileY = tileY;
      npc.cellX = npc.tileX * 2;
      npc.cellY = npc.tileY * 2;
      npc.targetX = npc.cellX;
      npc.targetY = npc.cellY;
      // the top bits of the id select the name colour
      if(npc.id < 0 || npc.id > 4096) {
         npc.colors[0] = paletteColor(npc.id >> 12 & 15);
         npc.id &= 4095;
      }

      this.npcs.addElement(npc);
   }

   /**
    * Arguments start at index 8, after "<r>hide " or "<r>show "; only the first record with each
    * id is changed.
    */
   private void setObjectVisibility(String command, byte visible) {
      Tokenizer2.setSource(command, 8, ",");

      String token;
      while((token = Tokenizer2.nextToken()) != null) {
         int objectId = Integer.parseInt(token);

         for(int index = 0; index < this.objectTable.length / 12; ++index) {
            if((this.objectTable[12 * index + 11] & 255) == objectId) {
               this.objectTable[12 * index + 10] = visible;
               break;
            }
         }
      }

   }

   /**
    * Reads object id, mode, x and y as comma-separated integers after "<r>anim ".
    */
   private void setAnim(String command) {
      this.animParams = new int[4];
      Tokenizer2.setSource(command, 8, ",");

      for(int index = 0; index < this.animParams.length; ++index) {
         this.animParams[index] = Integer.parseInt(Tokenizer2.nextToken());
      }

   }

   /**
    * With mode 0 the object moves 8 pixels per axis per call while it is at least 8 away;
    * otherwise it jumps to the target. From x 100 toward 130 it goes 108, 116, 124 and stops 6
    * short.
    */
   private void moveObject(int[] params, boolean immediate) {
      int slot = -1;

      for(int index = 0; index < this.objectTable.length / 12; ++index) {
         if((this.objectTable[index * 12 + 11] & 255) == params[0]) {
            slot = index;
            break;
         }
      }

      if(slot == -1) {
         return;
      }

      int base = slot * 12;
      int x = (this.objectTable[base + 4] & 255) + ((this.objectTable[base + 5] & 255) << 8);
      int y = (this.objectTable[base + 6] & 255) + ((this.objectTable[base + 7] & 255) << 8);
      if(params[1] == 0 && !immediate) {
         // step 8 pixels towards the target
         if(Math.abs(x - params[2]) >= 8) {
            x += x > params[2]?-8:8;
         }

         if(Math.abs(y - params[3]) >= 8) {
            y += y > params[3]?-8:8;
         }
      } else {
         x = params[2];
         y = params[3];
      }

      // Coordinates are written back as 16-bit little-endian values.
      this.objectTable[base + 4] = (byte)(x & 255);
      this.objectTable[base + 5] = (byte)(x >> 8 & 255);
      this.objectTable[base + 6] = (byte)(y & 255);
      this.objectTable[base + 7] = (byte)(y >> 8 & 255);
      if(Math.abs(x - params[2]) <= 8) {
         Math.abs(y - params[3]);
      }

   }

   /**
    * Repaints every visible cell into the front buffer for the given camera and enables blitting.
    * Callers must set lastCamX/lastCamY to match, as centerOn does, or the next blit shifts the
    * image. It also cancels a running notify timer and any current script action.
    */
   private void redrawBuffer(int left, int top) {
      bufferReady = false;
      this.frontGraphics = frontBuffer.getGraphics();
      this.frontGraphics.setFont(GameCanvas2.font);
      this.frontGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      this.frontGraphics.setColor(0);
      this.frontGraphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      int firstCol = left / 16 - 1;
      int lastCol = (left + this.viewW) / 16 + 1;
      int firstRow = top / 16 - 1;
      int lastRow = (top + this.viewH) / 16 + 1;

      for(int row = firstRow; row < lastRow; ++row) {
         if(row >= 0 && row < this.mapRows) {
            int y = row * 16 - top;

            for(int col = firstCol; col < lastCol; ++col) {
               int x;
               if(col >= 0 && col < this.mapCols && (x = col * 16 - left) >= -16 && x <= this.viewW && y >= -16 && y <= this.viewH) {
                  this.drawCell(this.frontGraphics, col, row, x + this.offX, y + this.offY);
               }
            }
         }
      }

      if(GameCanvas2.notifyTimer > 0) {
         GameCanvas2.notifyTimer = -1;
      }

      this.currentAction = null;
   }

   /**
    * When the camera moved, copies the previous frame shifted by the camera delta into the back
    * buffer, repaints only the newly exposed strip, then swaps the two buffers. Moving right from
    * camX 0 to 16 with viewW 240 repaints columns 15 to 17.
    */
   private void blitBuffer(Graphics g, int firstCol, int lastCol, int firstRow, int lastRow) {
      if(bufferReady) {
         return;
      }

      if(this.camX != this.lastCamX || this.camY != this.lastCamY) {
         // shift the old frame and redraw only the newly exposed cells
         this.backGraphics = backBuffer.getGraphics();
         this.backGraphics.setFont(GameCanvas2.font);
         this.backGraphics = backBuffer.getGraphics();
         // The unclipped copy first keeps the margins outside the view.
         this.backGraphics.drawImage(frontBuffer, 0, 0, 20);
         this.backGraphics.setClip(this.offX, this.offY, this.viewW, this.viewH);
         this.backGraphics.drawImage(frontBuffer, this.lastCamX - this.camX, this.lastCamY - this.camY, 20);
         if(this.camX != this.lastCamX) {
            if(this.lastCamX - this.camX > 0) {
               // Moving left repaints from the first column up to the old left edge; moving right
               // repaints from the old right edge onward.
               lastCol = this.lastCamX / 16;
            } else {
               firstCol = (this.lastCamX + this.viewW) / 16;
            }

            this.lastCamX = this.camX;
         }

         if(this.camY != this.lastCamY) {
            if(this.lastCamY - this.camY > 0) {
               lastRow = this.lastCamY / 16;
            } else {
               firstRow = (this.lastCamY + this.viewH) / 16;
            }

            this.lastCamY = this.camY;
         }

         for(int row = firstRow; row <= lastRow; ++row) {
            if(row >= 0 && row < this.mapRows) {
               int y = row * 16 - this.camY;

               for(int col = firstCol; col <= lastCol; ++col) {
                  int x;
                  if(col >= 0 && col < this.mapCols && (x = col * 16 - this.camX) > -16 && x < this.viewW && y > -16 && y < this.viewH) {
                     this.drawCell(this.backGraphics, col, row, x + this.offX, y + this.offY);
                  }
               }
            }
         }

         Image previousImage = frontBuffer;
         // The buffers are static, so the swap is seen by every instance.
         frontBuffer = backBuffer;
         backBuffer = previousImage;
         Graphics previousGraphics = this.frontGraphics;
         this.frontGraphics = this.backGraphics;
         this.backGraphics = previousGraphics;
      }

      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      g.drawImage(frontBuffer, 0, 0, 20);
   }

   /**
    * Paints one cell's base layer, from a tile set or the frame table, then its upper layer unless
    * bit 128 of the flags defers it to drawUpperCells.
    */
   private void drawCell(Graphics g, int col, int row, int x, int y) {
      int cell = (row * this.mapCols + col) * 4;
      int tileIndex = this.cellData[cell] & 15;
      if(tileIndex < 15) {
         this.tiles[tileIndex].draw(g, x, y, this.cellData[cell + 1], GameCanvas2.tick);
      } else {
         g.setClip(x, y, 16, 16);
         int frameIndex = this.cellData[cell + 1] & 255;
         if(frameIndex < 255) {
            int id = this.tileIds[frameIndex];
            if(id >= 512) {
               id -= 512;
               // Embedded strips are 16 tiles wide; id 530 becomes 18, which is image 1, column 2,
               // drawn 32 pixels left.
               g.drawImage(this.bigImages[id / 16], x - 16 * (id % 16), y, 20);
            } else {
               // Id 75 is sheet 1, local tile 11, which is column 3, row 1.
               g.drawImage(tileImages[id >> 6], x - 16 * (id & 63 & 7), y - 16 * ((id & 63) >> 3), 20);
            }
         }
      }

      if((this.cellData[cell + 3] & 128) == 0) {
         this.drawTile(g, col, row, x, y, GameCanvas2.tick);
      }

   }

   /**
    * Repaints the cells listed in overlayCells, one by one, over the buffered layer every frame,
    * so their animations advance.
    */
   private void drawOverlay(Graphics g) {
      int size = this.overlayCells.size();

      for(int index = 0; index < size; ++index) {
         byte[] position = (byte[])this.overlayCells.elementAt(index);
         int y = position[1] * 16 - this.camY;
         int x;
         if((x = position[0] * 16 - this.camX) > -16 && x < this.viewW && y > -16 && y < this.viewH) {
            this.drawCell(g, position[0], position[1], x + this.offX, y + this.offY);
         }
      }

   }

   private void drawObjects(Graphics g) {
      for(int index = 0; index < this.objectTable.length / 12; ++index) {
         int base = index * 12;
         // A zero visible byte hides the object without removing it.
         if(this.objectTable[base + 10] != 0) {
            int x = (this.objectTable[base + 4] & 255) + ((this.objectTable[base + 5] & 255) << 8) - this.camX;
            int y = (this.objectTable[base + 6] & 255) + ((this.objectTable[base + 7] & 255) << 8) - this.camY;
            if(x > -(this.objectTable[base + 8] & 255) && x < this.viewW && y > -(this.objectTable[base + 9] & 255) && y < this.viewH) {
               g.setClip(x, y, this.objectTable[base + 8] & 255, this.objectTable[base + 9] & 255);
               // Byte 0 was set by loadMap to the image's index in objectImages.
               Image image = (Image)this.objectImages.elementAt(this.objectTable[base]);
               g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
               g.drawImage(image, x + this.offX, y + this.offY, 20);
            }
         }
      }

   }

   /**
    * Paints the upper layer of cells whose flags have bit 128 set, after the characters, so these
    * tiles cover them; the range is inclusive of lastCol and lastRow.
    */
   private void drawUpperCells(Graphics g, int firstCol, int lastCol, int firstRow, int lastRow) {
      for(int row = firstRow; row < lastRow + 1; ++row) {
         if(row >= 0 && row < this.mapRows) {
            int y = row * 16 - this.camY;

            for(int col = firstCol; col < lastCol + 1; ++col) {
               int x;
               if(col >= 0 && col < this.mapCols && (x = col * 16 - this.camX) > -16 && x < this.viewW && y > -16 && y < this.viewH && (this.cellData[(row * this.mapCols + col) * 4 + 3] & 128) > 0) {
                  this.drawTile(g, col, row, x + this.offX, y + this.offY, GameCanvas2.tick);
               }
            }
         }
      }

   }

   /**
    * Paints a cell's upper-layer tile. Animated entries use consecutive ids, each shown for two
    * ticks: with 3 extra frames, tick 9 gives 9 / 2 % 4 = 0 and tick 14 gives 3.
    */
   private void drawTile(Graphics g, int col, int row, int x, int y, int time) {
      int cell = (row * this.mapCols + col) * 4;
      int frameIndex = this.cellData[cell + 2] & 255;
      if(frameIndex == 255) {
         return;
      }

      g.setClip(x, y, 16, 16);
      if(this.tileIds[frameIndex] >= 512) {
         if(this.tileFrames[frameIndex] > 0) {
            int id = this.tileIds[frameIndex] - 512 + time / 2 % (this.tileFrames[frameIndex] + 1);
            g.drawImage(this.bigImages[id / 16], x - 16 * (id % 16), y, 20);
         } else {
            int id = this.tileIds[frameIndex] - 512;
            g.drawImage(this.bigImages[id / 16], x - 16 * (id % 16), y, 20);
         }
      } else if(this.tileFrames[frameIndex] > 0) {
         int id = this.tileIds[frameIndex] + time / 2 % (this.tileFrames[frameIndex] + 1);
         g.drawImage(tileImages[id >> 6], x - 16 * (id & 63 & 7), y - 16 * ((id & 63) >> 3), 20);
      } else {
         short id = this.tileIds[frameIndex];
         g.drawImage(tileImages[id >> 6], x - 16 * (id & 63 & 7), y - 16 * ((id & 63) >> 3), 20);
      }

   }

   /**
    * Draws a character lowered by 16 minus its tile's height; for a placeholder to appear the
    * sprite must still be missing 50 ticks after the map loaded.
    */
   private void drawNpc(Graphics g, Character npc, int x, int y) {
      if(npc.visible && npc.spriteId != -1) {
         // the upper nibble of the cell holds its height
         int height = this.cellData[(npc.tileX + npc.tileY * this.mapCols) * 4] >> 4 & 15;
         if(height > 11) {
            // Nibbles 12-15 become -3 to 0, so nibble 13 lowers the sprite by 18 pixels.
            height -= 15;
         }

         int drawY = y + (16 - height);
         FrameSet2 sprite;
         if((sprite = Character.frameSet(npc.spriteId)) != null) {
            sprite.draw(g, npc.frameIds, x, drawY, npc.facing, GameCanvas2.tick);
            npc.spriteHeight = sprite.maxDuration;
            return;
         }

         // placeholder sprite while the real one is not loaded
         if(GameCanvas2.tick > this.animStart + 50) {
            FrameSet2 fallback = Character.frameSet(20);
            fallback.draw(g, new int[]{11, 201, 301, 0, 0, 0, 101}, x, drawY, 0, GameCanvas2.tick);
            npc.spriteHeight = fallback.maxDuration;
         }
      }
   }

   /**
    * Each label is drawn twice, in black one pixel down-right and then in its colour. Mode 0 gives
    * the hero two lines and ids from 1000 up one; mode 1 gives ids below 1000 two lines and others
    * one.
    */
   private void drawNpcLabel(Graphics g, Character npc, int x, int y) {
      if(this.cellData == null) {
         return;
      }

      int height = this.cellData[(npc.tileX + npc.tileY * this.mapCols) * 4] >> 4 & 15;
      if(height > 11) {
         height -= 15;
      }

      int labelY = y + (12 - height) - npc.spriteHeight - GameCanvas2.fontHeight + 5;
      if(GameCanvas2.marker == 0) {
         if(npc == hero) {
            if(npc.labels[0] != null) {
               GameCanvas2.drawTextLine(g, x + 9, labelY + 1, npc.labels[0], 0, 17);
               GameCanvas2.drawTextLine(g, x + 8, labelY, npc.labels[0], npc.colors[0], 17);
            }

            if(npc.labels[1] != null) {
               GameCanvas2.drawTextLine(g, x + 9, labelY + 1 - GameCanvas2.fontHeight, npc.labels[1], 0, 17);
               GameCanvas2.drawTextLine(g, x + 8, labelY - GameCanvas2.fontHeight, npc.labels[1], npc.colors[1], 17);
            }
         } else if(npc.id >= 1000 && npc.labels[0] != null) {
            GameCanvas2.drawTextLine(g, x + 9, labelY + 1, npc.labels[0], 0, 17);
            GameCanvas2.drawTextLine(g, x + 8, labelY, npc.labels[0], npc.colors[0], 17);
         }
      } else if(GameCanvas2.marker == 1) {
         if(npc.id < 1000) {
            if(npc.labels[0] != null) {
               GameCanvas2.drawTextLine(g, x + 9, labelY + 1, npc.labels[0], 0, 17);
               GameCanvas2.drawTextLine(g, x + 8, labelY, npc.labels[0], npc.colors[0], 17);
            }

            if(npc.labels[1] != null) {
               GameCanvas2.drawTextLine(g, x + 9, labelY + 1 - GameCanvas2.fontHeight, npc.labels[1], 0, 17);
               GameCanvas2.drawTextLine(g, x + 8, labelY - GameCanvas2.fontHeight, npc.labels[1], npc.colors[1], 17);
            }
         } else if(npc.labels[0] != null) {
            GameCanvas2.drawTextLine(g, x + 9, labelY + 1, npc.labels[0], 0, 17);
            GameCanvas2.drawTextLine(g, x + 8, labelY, npc.labels[0], npc.colors[0], 17);
         }
      }

   }

   /**
    * Loads a map and resets per-map state; a "<r>stop" mode survives the reload.
    */
   private void loadLevel(byte[] data) {
      this.loadMap(data);
      if(this.moveMode != -4) {
         this.moveMode = 0;
      }

      this.eventStart = -1;
      GameCanvas2.touchController.lastText = null;
      this.monsterId = 0;
      GameCanvas2.inputLocked = false;
      // A running overlay of transition type 1 goes to phase 0; otherwise phase 5 starts.
      if(GameCanvas2.instance.overlay.transitionType == 1 && GameCanvas2.instance.overlay.active) {
         GameCanvas2.instance.overlay.startPhaseFlagged(0, false);
         return;
      }

      GameCanvas2.instance.overlay.startPhaseFlagged(5, false);
   }

   /**
    * Moves a character one cell toward its target, x before y, and stays within the map edges. It
    * returns 2 in every case. Rightward steps set facing 4; other steps set 2 or 4 depending on
    * the current facing.
    */
   private byte stepNpc(Character npc) {
      if(npc.targetX < npc.cellX) {
         if(npc.cellX <= 0) {
            return 2;
         }

         --npc.cellX;
         npc.tileX = npc.cellX / 2;
      } else {
         if(npc.targetX > npc.cellX) {
            if(npc.cellX < (this.mapCols - 1) * 2) {
               ++npc.cellX;
               npc.tileX = npc.cellX / 2;
               npc.facing = 4;
            }

            return 2;
         }

         if(npc.targetY < npc.cellY) {
            if(npc.cellY > 0) {
               --npc.cellY;
               npc.tileY = npc.cellY / 2;
               if(npc.facing != 3 && npc.facing != 4) {
                  npc.facing = 2;
                  return 2;
               }

               npc.facing = 4;
            }

            return 2;
         }

         if(npc.targetY <= npc.cellY || npc.cellY >= (this.mapRows - 1) * 2) {
            return 2;
         }

         ++npc.cellY;
         npc.tileY = npc.cellY / 2;
         if(npc.facing == 3 || npc.facing == 4) {
            npc.facing = 4;
            return 2;
         }
      }

      npc.facing = 2;
      return 2;
   }

   /**
    * Teleports a character to a tile with nothing left to walk; a dialog that exists is emptied.
    */
   private static byte placeNpc(Character npc, int tileX, int tileY) {
      npc.tileX = tileX;
      npc.tileY = tileY;
      npc.targetX = tileX * 2;
      npc.targetY = tileY * 2;
      npc.cellX = npc.targetX;
      npc.cellY = npc.targetY;
      if(npc.dialog != null) {
         npc.dialog = "";
      }

      return 1;
   }

   private void removeNpc(int id) {
      for(int index = 0; index < this.npcs.size(); ++index) {
         Character npc = (Character)this.npcs.elementAt(index);
         if(npc.id == id) {
            this.npcs.removeElementAt(index);
            return;
         }
      }

   }

   /**
    * Keeps the view inside the map: a 30-column map is 480 pixels, so with viewW 240 camX stays
    * between 0 and 240.
    */
   private void setCamera(int x, int y) {
      this.camX = x;
      this.camY = y;
      if(this.camX < 0) {
         this.camX = 0;
      } else if(this.camX > this.mapCols * 16 - this.viewW) {
         this.camX = this.mapCols * 16 - this.viewW;
      }

      if(this.camY < 0) {
         this.camY = 0;
      } else if(this.camY > this.mapRows * 16 - this.viewH) {
         this.camY = this.mapRows * 16 - this.viewH;
      }

   }

   /**
    * Works from tile coordinates, repaints the buffer fully and syncs lastCamX/lastCamY so the
    * next blit does not shift it.
    */
   private void centerOn(Character npc) {
      this.setCamera(npc.tileX * 16 - this.viewW / 2, npc.tileY * 16 - this.viewH / 2);
      this.redrawBuffer(this.camX, this.camY);
      this.lastCamX = this.camX;
      this.lastCamY = this.camY;
   }

   private Character findNpc(int id) {
      for(int index = this.npcs.size() - 1; index >= 0; --index) {
         Character npc = (Character)this.npcs.elementAt(index);
         if(npc.id == id) {
            return npc;
         }
      }

      return null;
   }

   /**
    * Interacts with a character on the tile under a cell; cells with an odd coordinate are
    * rejected only when both coordinates exceed 2, so cell (5, 6) fails while (1, 5) is checked.
    * Unlike hitNpc there is no distance limit.
    */
   public final boolean interactAt(int cellX, int cellY) {
      if((cellX % 2 == 1 || cellY % 2 == 1) && cellX > 2 && cellY > 2) {
         return false;
      } else {
         for(int index = 0; index < this.npcs.size(); ++index) {
            Character npc = (Character)this.npcs.elementAt(index);
            if(npc.tileX == cellX / 2 && npc.tileY == cellY / 2 && npc.id >= 1000) {
               String text = npc.takeText();
               GameCanvas2.lastPointer = null;
               this.eventStart = -1;
               if(text != null) {
                  if(GameCanvas2.touchController.menuStack.size() == 0) {
                     GameCanvas2.messages.addElement(text);
                  }
               } else {
                  GameCanvas2.inputLocked = true;
                  GameCanvas2.sendCommand("o 1 " + npc.id);
                  GameCanvas2.notifyTimer = 60;
               }

               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns the first matching trigger id on the tile, or 0. Ids from 1001 to 4999 fire from any
    * direction; 5000-5999 need direction 1, 6000-7999 direction 6, 8000-11999 direction 2, and
    * 12000-19999 direction 5, so 8500 fires when moving with direction 2 but not 5.
    */
   public final int triggerAt(int cellX, int cellY, int direction) {
      if((cellX % 2 == 1 || cellY % 2 == 1) && cellX > 2 && cellY > 2) {
         return 0;
      } else {
         int tileX = cellX / 2;
         int tileY = cellY / 2;

         for(int index = 0; index < this.triggerTable.length / 4; ++index) {
            if(this.triggerTable[index * 4] == tileX && this.triggerTable[index * 4 + 1] == tileY) {
               short triggerId = (short)((this.triggerTable[index * 4 + 2] & 255) + ((this.triggerTable[index * 4 + 3] & 255) << 8));
               if(triggerId > 1000 && triggerId < 5000) {
                  return triggerId;
               }

               // ids from 5000 on only fire when entered from one direction
               if(triggerId >= 5000 && triggerId < 20000) {
                  if(direction == 5 && triggerId >= 12000) {
                     return triggerId;
                  }

                  if(direction == 2 && triggerId >= 8000 && triggerId < 12000) {
                     return triggerId;
                  }

                  if(direction == 6 && triggerId >= 6000 && triggerId < 8000) {
                     return triggerId;
                  }

                  if(direction == 1 && triggerId >= 5000 && triggerId < 6000) {
                     return triggerId;
                  }
               }
            }
         }

         return 0;
      }
   }

   /**
    * Returns the map text for the tile's trigger; the key is the trigger id divided by 100, so
    * trigger 1234 uses key 12. Only the first trigger on the tile is tried.
    */
   private String cellText(int cellX, int cellY) {
      if((cellX % 2 == 1 || cellY % 2 == 1) && cellX > 2 && cellY > 2) {
         return null;
      } else {
         int tileX = cellX / 2;
         int tileY = cellY / 2;
         if(this.triggerTable == null) {
            return null;
         }

         for(int index = 0; index < this.triggerTable.length / 4; ++index) {
            if(this.triggerTable[index * 4] == tileX && this.triggerTable[index * 4 + 1] == tileY) {
               int triggerId = (this.triggerTable[index * 4 + 2] & 255) + ((this.triggerTable[index * 4 + 3] & 255) << 8);

               for(int slot = 0; slot < this.mapTexts.size(); slot += 2) {
                  if(this.mapTexts.elementAt(slot).equals(new Integer(triggerId / 100))) {
                     return (String)this.mapTexts.elementAt(slot + 1);
                  }
               }

               return null;
            }
         }

         return null;
      }
   }

   // 127 introduces a two byte little endian value, anything else is a single byte
   private int readVarInt(byte[] data, int position) {
      if(data[position] == 127) {
         this.readPos = position + 3;
         // Bytes 127, 0x34, 0x12 decode to 0x1234; any other byte is read as a signed value, so
         // 0xFF gives -1.
         return ((data[position + 2] & 255) << 8) + (data[position + 1] & 255);
      } else if(data[position] < 127) {
         this.readPos = position + 1;
         return data[position];
      } else {
         return -1;
      }
   }

   /**
    * The length byte is stored plus 128 and counts one more than the text; byte 133 means 4 UTF-8
    * bytes follow, and the next read starts 6 bytes on. On any error it returns "" and readPos
    * stays put.
    */
   private String readString(byte[] data, int position) {
      try {
         int length = (data[position] & 255) - 128;
         byte[] text = new byte[length - 1];
         System.arraycopy(data, position + 1, text, 0, length - 1);
         this.readPos = position + length + 1;
         return new String(text, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private static int paletteColor(int index) {
      int[] colors = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
      // The index wraps modulo 8.
      return colors[index % 8];
   }

   /**
    * Selection sort by cellY ascending; equal rows may change order between frames.
    */
   private static void sortByY(Vector list) {
      int size = list.size();

      for(int index = 0; index < size - 1; ++index) {
         int minIndex = index;
         Character min = (Character)list.elementAt(index);

         for(int other = index + 1; other < size; ++other) {
            Character candidate = (Character)list.elementAt(other);
            if(min.cellY > candidate.cellY) {
               min = candidate;
               minIndex = other;
            }
         }

         if(index != minIndex) {
            Character current = (Character)list.elementAt(index);
            list.setElementAt(min, index);
            list.setElementAt(current, minIndex);
         }
      }

   }

   /**
    * Folds incoming direction values: 0, 2 and 6 become 3, 4 becomes 1, and others pass through.
    */
   private static byte toDirection(int value) {
      switch(value) {
      case 0:
      case 2:
      case 6:
         return 3;
      case 4:
         return 1;
      default:
         return (byte)value;
      }
   }

   /**
    * Draws the banner, the clock, the unread badge, the status panels and the progress bar. If a
    * MenuPanel2 is on the menu stack, the progress bar and soft-key labels are skipped.
    */
   private void drawHud(Graphics g) {
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      if(GameCanvas2.touchController.banner != null) {
         int width = GameCanvas2.font.stringWidth(GameCanvas2.touchController.banner);
         GameCanvas2.instance.drawTiledBar(g, "tou7", GameCanvas2.screenWidth - width - 6, 0, width + 6, GameCanvas2.fontHeight);
         g.drawImage(this.titleImage, GameCanvas2.screenWidth - 11 - width, GameCanvas2.fontHeight - 6, 0);
         g.setColor(0);
         g.drawString(GameCanvas2.touchController.banner, GameCanvas2.screenWidth - 1, 1, 24);
         g.setColor(16777215);
         g.drawString(GameCanvas2.touchController.banner, GameCanvas2.screenWidth - 2, 0, 24);
      }

      String prefix = "";
      if(GameCanvas2.clockHour < 10) {
         prefix = "0";
      }

      // Hours and minutes are zero-padded, so 9:05 reads "09:05".
      String time = prefix + GameCanvas2.clockHour + ":";
      if(GameCanvas2.clockMinute < 10) {
         time = time + "0";
      }

      time = time + GameCanvas2.clockMinute;
      GameCanvas2.instance.drawBitmapText(g, GameCanvas2.screenWidth - 37, GameCanvas2.fontHeight + 5, time, 0, -1);
      if(GameCanvas2.touchController.badge.unreadCount > 0) {
         // The badge alternates between icons 23 and 42 every four ticks.
         if(GameCanvas2.tick % 8 > 3) {
            GameCanvas2.instance.drawIcon(g, GameCanvas2.screenWidth - 20, GameCanvas2.fontHeight + 10, 23);
         } else {
            GameCanvas2.instance.drawIcon(g, GameCanvas2.screenWidth - 20, GameCanvas2.fontHeight + 10, 42);
         }
      }

      boolean menuOpen = false;

      for(int index = 0; index < GameCanvas2.touchController.menuStack.size(); ++index) {
         if(GameCanvas2.touchController.menuStack.elementAt(index) instanceof MenuPanel2) {
            menuOpen = true;
            break;
         }
      }

      if(GameCanvas2.touchController.nameLabels != null) {
         g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
         int[][] stats = GameCanvas2.touchController.statBars;
         if(GameCanvas2.touchController.nameLabels[0].length() > 0) {
            // Row 0 holds sprite, frame, level, two percentages and the progress value; row 1 has
            // no frame; rows from 2 on are enemies stacked 35 pixels apart from y 50.
            this.drawPlayerPanel(g, 0, 0, stats[0][0], stats[0][1], "" + stats[0][2], stats[0][3], stats[0][4]);
         }

         if(GameCanvas2.touchController.nameLabels.length > 1 && GameCanvas2.touchController.nameLabels[1] != null) {
            this.drawPlayerPanel(g, 80, 0, stats[1][0], -1, "" + stats[1][1], stats[1][2], stats[1][3]);
         }

         int offset = 0;

         for(int index = 2; index < stats.length; ++index) {
            this.drawEnemyPanel(g, 0, 50 + offset, stats[index][0], stats[index][1], "" + stats[index][2], stats[index][3], stats[index][4]);
            offset += 35;
         }

         if(menuOpen) {
            return;
         }

         int progress = stats[0][5];
         // A progress value of -1 hides the bar.
         if(progress != -1) {
            int barWidth = GameCanvas2.screenWidth - 2 * GameCanvas2.chineseWidth - 40;
            int barY = GameCanvas2.screenHeight - 9;
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.setColor(2700609);
            g.fillRect(GameCanvas2.chineseWidth + 20, barY, barWidth, 8);

            for(int line = 0; line < GameCanvas2.buttonColors.length; ++line) {
               g.setColor(GameCanvas2.buttonColors[line]);
               g.drawLine(GameCanvas2.chineseWidth + 20, barY + line, GameCanvas2.screenWidth - GameCanvas2.chineseWidth - 20, barY + line);
               g.drawLine(GameCanvas2.chineseWidth + 20, barY + 8 - line, GameCanvas2.screenWidth - GameCanvas2.chineseWidth - 20, barY + 8 - line);
            }

            // With barWidth 160 and progress 45 the fill is 72 pixels, and tick marks at 16-pixel
            // steps are drawn for marks 1 to 4.
            int filled = progress * barWidth / 100;

            for(int line = 0; line < this.barColors.length; ++line) {
               g.setColor(this.barColors[line]);
               g.fillRect(GameCanvas2.chineseWidth + 20, barY + 3 + line, filled - 2, 1);
            }

            int step = barWidth / 10;
            g.setColor(12087308);

            // a tick mark for every full ten percent
            for(int mark = 1; mark <= progress / 10; ++mark) {
               g.fillRect(GameCanvas2.chineseWidth + 20 + mark * step, barY + 3, 2, 3);
            }

            g.drawImage(this.barIcon, GameCanvas2.screenWidth / 2, barY, 33);
         }
      }

      if(!menuOpen) {
         GameCanvas2.instance.drawSoftKeys(g, "\u83dc\u5355", "\u7cfb\u7edf", false);
      }

   }

   /**
    * Levels are zero-padded to three digits, so "7" shows as "007". Each bar is blacked out from
    * its right end; at 60 percent the upper bar loses (40 * 29) / 100 = 11 of its 29 pixels.
    */
   private void drawPlayerPanel(Graphics g, int x, int y, int spriteId, int frameId, String level, int upperPercent, int lowerPercent) {
      while(level.length() < 3) {
         level = "0" + level;
      }

      g.drawImage(this.panelImageA, x, y, 0);
      FrameSet2 sprite;
      if((sprite = Character.frameSet(spriteId)) != null) {
         if(frameId != -1) {
            this.scratchIds[0] = spriteId;
            this.scratchIds[1] = frameId;
            sprite.draw(g, this.scratchIds, x + 20, y + 35, 0, 0);
         } else {
            sprite.draw(g, (int[])null, x + 20, y + 35, 0, 0);
         }
      }

      this.drawDigits(g, x + 30, y + 35, level);
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      g.setColor(0);
      // black out the missing part of each bar
      int upperGap = (100 - upperPercent) * 29 / 100;
      g.fillRect(x + 63 - upperGap, y + 20, upperGap, 3);
      int lowerGap = (100 - lowerPercent) * 26 / 100;
      g.fillRect(x + 60 - lowerGap, y + 28, lowerGap, 3);
   }

   /**
    * Same as the player panel with smaller geometry: bars 26 and 22 pixels long, 2 pixels high.
    */
   private void drawEnemyPanel(Graphics g, int x, int y, int spriteId, int frameId, String level, int upperPercent, int lowerPercent) {
      while(level.length() < 3) {
         level = "0" + level;
      }

      g.drawImage(this.panelImageB, x, y, 0);
      FrameSet2 sprite;
      if((sprite = Character.frameSet(spriteId)) != null) {
         if(frameId != -1) {
            this.scratchIds[0] = spriteId;
            this.scratchIds[1] = frameId;
            sprite.draw(g, this.scratchIds, x + 12, y + 27, 0, 0);
         } else {
            sprite.draw(g, (int[])null, x + 12, y + 27, 0, 0);
         }
      }

      this.drawDigits(g, x + 26, y + 4, level);
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      g.setColor(0);
      int upperGap = (100 - upperPercent) * 26 / 100;
      g.fillRect(x + 53 - upperGap, y + 14, upperGap, 2);
      int lowerGap = (100 - lowerPercent) * 22 / 100;
      g.fillRect(x + 49 - lowerGap, y + 21, lowerGap, 2);
   }

   /**
    * digitFont is a strip of 4-pixel glyphs in character order from '0'; each character is clipped
    * to 4x5 and the pen advances 5 pixels, so '3' shifts the strip 12 pixels left.
    */
   private void drawDigits(Graphics g, int x, int y, String digits) {
      for(int index = 0; index < digits.length(); ++index) {
         g.setClip(x, y, 4, 5);
         g.drawImage(this.digitFont, x - 4 * (digits.charAt(index) - 48), y, 0);
         x += 5;
      }

   }

   /**
    * Repeats the static initialiser's two steps so the class can be reinitialised without
    * reloading.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("fr");
      countdown = -1;
   }

   /**
    * Resets every static field to its default; the next constructor then recreates the buffers and
    * restores offsetMin/offsetMax.
    */
   public static void staticSuperCleaningRoutine() {
      offsetMin = 0;
      offsetMax = 0;
      backBuffer = null;
      frontBuffer = null;
      bufferReady = false;
      tileImages = null;
      hero = null;
      countdown = 0;
      countdownMax = 0;
   }
}
