/*
 * Runs a scrolling tile-map scene. It decodes a binary map into tile sets, frame tables, animation
 * records, trigger zones and a grid of four bytes per cell, then draws that map together with a
 * Vector of Actor1 objects. Incoming data goes through processMessages: byte-array chunks go to
 * parseChunk (map load, actor spawn, move and removal, cell edits) and strings go to runCommand
 * ("<r>" commands, and "<a>" story lines queued for updateStory). handleKey is the per-frame tick:
 * it advances the story, updates actors and turns keys or touches (from handlePointer) into
 * commands or player steps. paint composes the cached tile buffer, y-sorted actors, overlays,
 * popups, the countdown bar, speech bubbles and the HUD. bufferDirty stays true until redrawBuffer
 * (run via centerOn or combat) fills the back buffer, so no tiles appear before that.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapScene
  implements Component
{

  /**
   * Frame counter at the last loadMap; drawActorSprite uses startTick + 50 as the point after
   * which actors without a sprite get a fallback icon.
   */
  public int startTick;
  /**
   * Shared across instances: the constructor sets them only while scrollLimit is 0, so they keep
   * their values until staticSuperCleaningRoutine zeroes them. "<r>killcycle n" overwrites
   * scrollMaxY with n*1000/150, e.g. 3 gives 20.
   */
  public static int scrollLimit, scrollMaxY;

  /**
   * Grid size in 16-pixel tiles, read as signed bytes from header bytes 18 and 19; every cell
   * lives at (row*mapCols+col)*4 in tileData.
   */
  public byte mapCols,mapRows;

  /**
   * Visible map area in pixels: the smaller of the map size (16 px per tile) and the screen size,
   * set in loadMap.
   */
  public int viewWidth,viewHeight;

  /**
   * Actor1 objects of the scene. paint re-sorts this list by cellY each frame, and findActor
   * searches it from the end, so the last actor added with a given actorType wins.
   */
  public Vector actors;

  /**
   * actorType of the actor the camera follows and the keys move; set by "<r>walk" and "<r>follow".
   */
  public short playerId;

  /**
   * Frame of the last walk input, or -1 for none; while positive, handleKey repeats the player's
   * move so a held key or touch keeps walking.
   */
  public volatile int lastActionTick;

  /**
   * mapBuffer and backBuffer form a static pair that drawTiles swaps after each scroll; backBuffer
   * always holds the finished tile layer that paint blits.
   */
  public static Image mapBuffer;
  public Graphics bufferGraphics;
  public static Image backBuffer;
  /**
   * True until redrawBuffer has filled backBuffer; drawTiles draws nothing while it is set.
   */
  public static boolean bufferDirty;
  public Graphics curGraphics;

  /**
   * Walk state: 0 lets keys move the player; "<r>follow" sets -3 and "<r>stop" sets -4, which
   * loadMapData keeps across map loads while it resets any other value to 0.
   */
  public byte walkMode;

  /**
   * Set by "<r>monster" and reset to 0 by loadMapData.
   */
  public int monsterId;
  /**
   * Read cursor into the current chunk; readValue and readString advance it, and parseChunk resets
   * it to 3 (just past the header) for each chunk.
   */
  public int readPos;

  /**
   * Map-pixel position of the view's top-left corner, kept inside the map by setScroll.
   */
  public int scrollX,scrollY;
  /**
   * Scroll position that backBuffer was last drawn for; drawTiles compares it with scrollX/scrollY
   * to find how far to shift the buffer.
   */
  public int prevScrollX,prevScrollY;

  /**
   * One AnimatedTile per tile set of the map, picked by the low nibble of a cell's byte 0 when
   * that nibble is below 15.
   */
  public AnimatedTile[] tiles;

  /**
   * Eight shared tile sheets, each laid out as 8 columns by 8 rows of 16-pixel tiles, loaded once
   * by loadTileImages.
   */
  public static Image[] tileImages;

  /**
   * Per frame entry: number of extra animation frames (0 means static), used with tileIndices.
   */
  public byte[] tileFrames;
  /**
   * Per frame entry: a 16-bit tile index. Values from 512 up select animImages (16 tiles per
   * strip); lower values select tileImages (64 tiles per sheet, 6 bits per sheet).
   */
  public short[] tileIndices;
  public Image[] animImages;

  /**
   * Twelve-byte animation records: byte 0 holds the index of the record's Image in animImageList,
   * bytes 4-5 and 6-7 hold little-endian x and y in map pixels, bytes 8 and 9 hold width and
   * height, byte 10 is a visible flag and byte 11 is the id that commands match.
   */
  public byte[] animTable;
  /**
   * Flat list of pairs (Integer data offset, Image), so records that point at the same bytes share
   * one decoded Image.
   */
  public Vector animImageList;
  /**
   * Four-byte zone records: tile column, tile row and a 16-bit little-endian zone value used for
   * triggers, popup texts and touch hits.
   */
  public byte[] collisionData;
  /**
   * Alternating Integer key and String text, filled by "<r>tns"; getCellText matches a zone value
   * divided by 100 against the keys.
   */
  public Vector textPairs = new Vector();
  public String popupText;
  /**
   * Four bytes per cell. Byte 0 holds the tile set in its low nibble (15 means use the frame
   * table) and a height in its high nibble. Byte 1 is the floor frame index and byte 2 the overlay
   * frame index (255 means none in either). Bit 7 of byte 3 sends the overlay to the layer drawn
   * above actors.
   */
  public byte[] tileData;
  /**
   * [col, row] pairs of cells whose tiles animate; drawWalkables redraws these over the cached
   * buffer every frame, because the buffer only holds a single still frame.
   */
  public Vector walkableCells;
  /**
   * Parameters [id, mode, targetX, targetY] from "<r>anim"; paint hands them to moveAnimSprite on
   * every frame while they are set.
   */
  public int[] animMove;

  public static Actor1 player;

  /**
   * Margin that centres the map on screen when the map is smaller than the screen, added to every
   * draw position.
   */
  public int offsetX,offsetY;

  /**
   * Non-null while a story runs; holds the "<a>" lines still to be played. handleKey ignores keys
   * until updateStory ends the story.
   */
  public Vector storyQueue;
  /**
   * Current story step as [kind, counter, ...]: 1 shake, 2 scroll, 3 wait for menus, 4 timed wait.
   * Kind 5 is not advanced by updateStory and lasts until redrawBuffer clears it.
   */
  public int[] action;
  /**
   * Argument appended to the "storyend" command when the story finishes; consumed once.
   */
  public String storyEnd;
  public Image chatIcon;
  /**
   * Image key that paint tiles over the whole screen while set; story "t" lines set it to "tou"
   * followed by one character.
   */
  public String overlayId;

  /**
   * Wait bar ticks: "<r>wait n" sets both to n*10, paint counts countdown down once per frame, and
   * -1 means no wait is running.
   */
  public static int countdown,countdownMax;
  /**
   * waitText is the command run when the countdown reaches zero; waitLine is the bar label, in
   * which a '*' is replaced by the remaining count.
   */
  public String waitText;
  public String waitLine;

  /**
   * Random offset currently applied to GameCore2.backBufferGraphics by a shake step; it is undone
   * before each new offset.
   */
  public int shakeX,shakeY;

  public boolean showChat = true;

  public Image titleImage,btn1Image,chatBtnImage,btn2Image;

  /**
   * Frames that the current wide popup text has been scrolled, used to move the text 1 px per
   * frame.
   */
  public int popupTicks;
  /**
   * Reused sprite-parameter array for stat-card icons; only slots 0 and 1 are written.
   */
  public int[] menuIcons = new int[7];
  public int[] progressColors = {16751913, 16767744, 16345600};
  /**
   * Strip of digit glyphs, each 4 px wide, picked by the character value minus '0'.
   */
  public Image digitsImage;

  static
  {
    MultiME.classLoaded("aa");
    // -1 marks that no wait countdown is active.
    countdown = -1;
  }

  public MapScene()
  {
    // The scene fixes the screen size that all layout here is based on.
    GameCore2.screenWidth = 240;
    GameCore2.screenHeight = 259;
    actors = new Vector();
    walkableCells = new Vector();
    
    // Defaults are applied only on the first construction after a reset, so later scenes keep
    // changed limits.
    if (scrollLimit == 0)
    {
      scrollMaxY = 200;
      scrollLimit = -200;
    }
    
    titleImage = GameCore2.loadImage("title");
    btn2Image = GameCore2.loadImage("b2");
    btn1Image = GameCore2.loadImage("b1");
    chatBtnImage = GameCore2.loadImage("chat");
    digitsImage = GameCore2.loadImage("snum");

    // Buffers are static and created once, then reused by every MapScene.
    if (backBuffer == null)
    {
      backBuffer = Image.createImage(GameCore2.screenWidth, GameCore2.screenHeight);
    }
    
    if (mapBuffer == null)
    {
      mapBuffer = Image.createImage(GameCore2.screenWidth, GameCore2.screenHeight);
    }
    
    // Blocks drawTiles until a full redraw has filled backBuffer.
    bufferDirty = true;
  }

  private static void loadTileImages()
  {
    // Resources "/d/0.dat" to "/d/7.dat" are passed through GameCore2.unmixBytes, keyed with the
    // low byte of their length, before being decoded as images; the array stays loaded until
    // staticSuperCleaningRoutine clears it.
    if (tileImages == null)
    {
      tileImages = new Image[8];
      
      for(int i = 0; i < 8; i++)
      {
        String s = "/d/" + i + ".dat"; 
        byte[] data = GameCore2.readResource(s);
        
        GameCore2.unmixBytes(data, (byte)(data.length & 0xFF));
        
        tileImages[i] = Image.createImage(data, 0, data.length);
      }
    }
  }
  
  private void loadMap(byte[] data)
  {
    // The header offsets below are little-endian: byte 2 low nibble is the tile-set count, bytes
    // 4-5 the tile-set table, byte 6 the frame count, bytes 8-9 the frame table, byte 10 the
    // animation count, bytes 12-13 the animation table, byte 14 the zone count, bytes 16-17 the
    // zone table, bytes 18-19 the grid size, and the grid starts at byte 20.
    startTick = GameCore2.frameCounter;
    loadTileImages();

    // Actors of the previous map are dropped, so actor chunks have to arrive after the map.
    actors.removeAllElements();
    walkableCells.removeAllElements();

    // An empty array rather than null keeps the record loops in setAnimVisibility and
    // moveAnimSprite safe on maps with no animations.
    animTable = new byte[0];
    animImageList = null;

    int tileCount = data[2] & 0xF;
    int tableOff = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);
    tiles = new AnimatedTile[tileCount];

    for(int i = 0; i < tileCount; i++)
    {
      // Each tile-set entry is 4 bytes: a 16-bit offset into data and a 16-bit length; entry 2,
      // for example, is read from tableOff+8 to tableOff+11.
      int tileOff = (data[tableOff + (i << 2)] & 0xFF)
                    + ((data[tableOff + (i << 2) + 1] & 0xFF) << 8);
      int tileLen = (data[tableOff + (i << 2) + 2] & 0xFF)
                    + ((data[tableOff + (i << 2) + 3] & 0xFF) << 8);

      if (tileOff == 0)
      {
        // tile set stored in a separate resource
        byte[] tileBytes = GameCore2.readResource("/d/" + tileLen + ".tij");
        // The first two bytes of the separate resource are skipped. An offset of 0 turns the
        // length field into a resource number, e.g. 7 reads "/d/7.tij".
        tiles[i] = new AnimatedTile(tileBytes, 2, tileBytes.length - 2);
        
        continue;
      } 
      
      tiles[i] = new AnimatedTile(data, tileOff, tileLen);
    }

    int frameCount = data[6] & 0xFF;
    int idxOff = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
    tileFrames = new byte[frameCount];
    tileIndices = new short[frameCount];
    
    short maxIndex = 0;
    
    for(int i = 0; i < frameCount; i++)
    {
      // Frame entries are 3 bytes: a frame-count byte, then a little-endian 16-bit tile index.
      tileFrames[i] = data[idxOff + (i * 3)];
      tileIndices[i] = (short)(data[(idxOff + (i * 3)) + 1] & 0xFF);

      tileIndices[i] += (data[(idxOff + (i * 3)) + 2] & 0xFF) << 8;

      if (tileIndices[i] > maxIndex)
      {
        maxIndex = tileIndices[i];
      } 
    } 

    // Strip images are needed only when some index reaches 512. The count rounds (maxIndex-511)/16
    // up: a maxIndex of 545 gives 34 tiles, so 2 full strips plus 1 partial strip makes 3 images.
    if (maxIndex >= 512)
    {
      int imageCount = (maxIndex - 512 + 1) / 16;
      
      if (((maxIndex - 512) + 1) % 16 != 0)
      {
        imageCount++;
      }
      
      animImages = new Image[imageCount];
      
      // The strip image table follows the frame table directly, 4 bytes (offset, length) per
      // image.
      int imgBase = idxOff + frameCount * 3;

      for(int b = 0; b < imageCount; b++)
      {
        int dataOff = (data[imgBase + (b << 2)] & 0xFF)
                      + ((data[imgBase + (b << 2) + 1] & 0xFF) << 8);
        int dataOffLen = (data[imgBase + (b << 2) + 2] & 0xFF)
                         + ((data[imgBase + (b << 2) + 3] & 0xFF) << 8);

        animImages[b] = Image.createImage(data, dataOff, dataOffLen);
      }
    } 
    else
    {
      animImages = (Image[]) null;
    }
    
    int animCount;

    if ((animCount = data[10] & 0xFF) > 0)
    {
      animImageList = new Vector();
      
      int animBase = (data[12] & 0xFF) + ((data[13] & 0xFF) << 8);

      animTable = new byte[animCount * 12];
      
      // Raw records are copied whole, then byte 0 of each copy is replaced by the index of its
      // Image in animImageList.
      System.arraycopy(data, animBase, animTable, 0, animTable.length);

      for(int a = 0; a < animCount; a++)
      {
        int animOff = (data[animBase + (a * 12)] & 0xFF)
                      + ((data[animBase + (a * 12) + 1] & 0xFF) << 8);
        int animOffLen = (data[animBase + (a * 12) + 2] & 0xFF)
                         + ((data[animBase + (a * 12) + 3] & 0xFF) << 8);
        boolean found = false;

        // Steps of 2 visit only the Integer offsets; the Image for the offset at b sits at b+1.
        for(int b = 0; b < animImageList.size(); b += 2)
        {
          if (animOff == ((Integer)animImageList.elementAt(b)).intValue())
          {
            animTable[a * 12] = (byte)(b + 1);
            found = true;

            break;
          }
        }

        if (!found)
        {
          animImageList.addElement(new Integer(animOff));
          animImageList.addElement(Image.createImage(data, animOff, animOffLen));

          // A new pair was just appended, so the Image is the last element.
          animTable[a * 12] = (byte)(animImageList.size() - 1);
        } 
      } 
    } 
    
    int objCount = data[14] & 0xFF;
    int objBase = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8);

    // Four bytes per zone, e.g. 5 zones copy 20 bytes.
    collisionData = new byte[objCount << 2];
    
    System.arraycopy(data, objBase, collisionData, 0, collisionData.length);

    mapCols = data[18];
    mapRows = data[19];

    // Four bytes per cell, e.g. a 15x20 map copies 1200 bytes starting at offset 20.
    tileData = new byte[mapCols * mapRows * 4];
    
    System.arraycopy(data, 20, tileData, 0, tileData.length);

    // Collects every cell that changes over time: a tile set with more than one frame, or a floor
    // or overlay frame index (not 255) whose frame count is above 0. Overlays flagged by bit 7 are
    // drawn by drawObjects instead, so they do not qualify here, and each cell is added at most
    // once thanks to the continue statements.
    for(int row = 0; row < mapRows; row++)
    {
      for(int col = 0; col < mapCols; col++)
      {
        int cell = (row * mapCols + col) * 4;
        int fIdx;

        if ((fIdx = tileData[cell] & 0xF) < 15)
        {
          if (tiles[fIdx].frameCount > 1)
          {
            byte[] pos = new byte[2];

            pos[0] = (byte)col;
            pos[1] = (byte)row;

            walkableCells.addElement(pos);

            continue;
          } 
        }
        else
        {
          // Floor check for cells that use the frame table: a valid floor index, no above-actor
          // flag and an animated frame entry.
          if ((tileData[(row * mapCols + col) * 4 + 1] & 255) < 255
              && (tileData[(row * mapCols + col) * 4 + 3] & 0x80) == 0
              && tileFrames[tileData[(row * mapCols + col) * 4 + 1] & 0xFF] > 0)
          {
            byte[] pos = new byte[2];

            pos[0] = (byte)col;
            pos[1] = (byte)row;

            walkableCells.addElement(pos);

            continue;
          } 
        }
        
        // Overlay check, reached when the floor did not already list the cell.
        if ((tileData[(row * mapCols + col) * 4 + 2] & 255) < 255
            && (tileData[(row * mapCols + col) * 4 + 3] & 0x80) == 0
            && tileFrames[tileData[(row * mapCols + col) * 4 + 2] & 0xFF] > 0)
        {
          byte[] pos = new byte[2];

          pos[0] = (byte)col;
          pos[1] = (byte)row;

          walkableCells.addElement(pos);
        } 
      }
    }

    // Maps narrower than the screen get their real width and are centred, e.g. 10 columns give 160
    // px wide with offsetX (240-160)/2 = 40.
    viewWidth = 16 * mapCols > GameCore2.screenWidth ? GameCore2.screenWidth : 16 * mapCols;
    viewHeight = 16 * mapRows > GameCore2.screenHeight ? GameCore2.screenHeight : 16 * mapRows;

    if (16 * mapRows < GameCore2.screenHeight)
    {
      offsetY = (GameCore2.screenHeight - 16 * mapRows) / 2;
    } 
    else
    {
      offsetY = 0;
    }

    if (16 * mapCols < GameCore2.screenWidth)
    {
      offsetX = (GameCore2.screenWidth - 16 * mapCols) / 2;
    } 
    else
    {
      offsetX = 0;
    }

    // Restores the shared back-buffer font and a full-screen clip after loading.
    GameCore2.backBufferGraphics.setFont(GameCore2.font);
    GameCore2.backBufferGraphics.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
  }

  /**
   * Per-frame tick: it plays the story, updates actors, and handles a key or the held-walk repeat.
   * It returns -1000 once the key is consumed; otherwise it returns the key unchanged.
   */
  public final int handleKey(int key)
  {
    if (storyQueue != null)
    {
      // A running story takes over: input is discarded with key = -1000, and a negative result
      // from updateStory ends the story and drops its chat icon.
      byte b = updateStory();
      
      if (b < 0)
      {
        storyQueue = null;
        chatIcon = null;
      } 

      key = -1000;
    } 

    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);

      // Outside story mode only actors with actorType below 1000 are updated; in story mode every
      // actor except types 800 to 849 is. The others only turn when flagged.
      if ((!GameCore2.enabled && actor.actorType < 1000)
          || (GameCore2.enabled && (actor.actorType >= 850 || actor.actorType < 800)))
      {
        // A result of 2 from update means the actor is moving, so stepActor advances it one
        // half-tile cell toward its target.
        if (actor.update(this) == 2)
        {
          stepActor(actor);
        } 

        if ((actor.actorType == playerId) && (storyQueue == null))
        {
          // Cells are 8 px, so this keeps the player centred; no camera follow happens during a
          // story.
          setScroll(actor.cellX * 8 - viewWidth / 2, actor.cellY * 8 - viewHeight / 2);
        }
      } 
      else
      {
        if (!actor.turning || GameCore2.frameCounter % 40 != 0)
        {
          continue;
        }

        // Every 40 frames a turning actor faces a random even direction 0, 2, 4 or 6.
        actor.facing = (byte)(Math.abs(GameCore2.random.nextInt() % 4) * 2);
      } 
    }

    if (key != -1000)
    {
      int cmd = GameCore2.mapKeyCode(key);
      
      if (!GameCore2.inputLocked)
      {
        // key - 48 turns the ASCII digit keys '0' to '9' into 0 to 9.
        int i = key - 48;
        
        // Digits 0, 1, 3, 7 and 9 are sent as a command: character 28 followed by the digit. The
        // soft keys -6 and -7 reuse the '1' and '0' forms, and 5 is sent with a "~" prefix.
        if ((i == 0) || (i == 1) || (i == 3) || (i == 7) || (i == 9))
        {
          GameCore2.handleCommand("" + (char)28 + i);
        }
        else if (i == 5)
        {
          GameCore2.handleCommand("~" + i);
        }
        else if (key == -6)
        {
          GameCore2.handleCommand("" + (char)28 + '1');
        }
        else if (key == -7)
        {
          GameCore2.handleCommand("" + (char)28 + '0');
        }
        else if (cmd == 1 || cmd == 6 || cmd == 2 || cmd == 5)
        {
          if (player == null)
          {
            player = findActor(playerId);
          } 

          // A new step starts only when the player stands on its target cell in walk mode 0, so
          // steps never overlap.
          if (player.active 
              && walkMode == 0
              && (player.cellX == player.targetX && player.cellY == player.targetY))
          {
            player.startEvent(cmd, this, true, GameCore2.pointerDown, false);

            // Arms the held-walk repeat handled below.
            lastActionTick = GameCore2.frameCounter;
          } 
        }

        key = -1000;
      }
      else if (GameCore2.sceneController.activeMenus.size() == 0)
      {
        // With input locked and no menu open, a fixed notice is queued instead of moving.
        GameCore2.messageQueue.addElement("<pmg>" + "你现在还不能走动");
      } 
    } 

    // Once the pointer is released, the repeat stops and the player gets one last update.
    if ((!GameCore2.pointerDown) && (lastActionTick > 0) && (GameCore2.frameCounter > lastActionTick))
    {
      lastActionTick = -1;
      
      if (player != null)
      {
        player.update(this);
      } 
      
      key = -1000;
    } 

    // Held input repeats the last direction after more than one frame, and only on even cells,
    // i.e. at whole-tile positions.
    if (lastActionTick > 0 && walkMode == 0)
    {
      if (GameCore2.inputLocked)
      {
        // A lock that arrives mid-walk cancels the repeat.
        lastActionTick = -1;

        return key;
      }

      if (GameCore2.frameCounter > lastActionTick + 1)
      {
        if (player == null)
        {
          player = findActor(playerId);
        } 

        if (player != null && player.cellX % 2 == 0 && player.cellY % 2 == 0)
        {
          player.startEvent(player.moveDirection, this, true, false, false);
        }
      } 
    } 

    return key;
  }

  /**
   * Turns a touch point [x, y] into a direction key for handleKey. It returns the point unchanged
   * only when no direction can be chosen, and null otherwise.
   */
  public final int[] handlePointer(int[] drag)
  {
    if (drag != null)
    {
      // Player screen position; its sprite is hit-tested as a 16x32 box starting 16 px above it.
      int screenX = player.cellX * 8 + offsetX - scrollX;
      int screenY = player.cellY * 8 + offsetY - scrollY;
      int keyDir = -1000,keyCode = -1000;

      // On-screen touch keys take priority over map touches.
      if (GameCore2.handleTouchKeys(this))
      {
        return null;
      }

      // Menu and back areas act like the soft keys, but the touch is still checked against the
      // map.
      if (GameCore2.isHitMenu(drag))
      {
        handleKey(-6);
      }
      else if (GameCore2.isHitBack(drag))
      {
        handleKey(-7);
      } 

      // A touch on the player itself does not move it; zone taps come first, then NPC taps.
      if (!GameCore2.hitTest(drag, screenX, screenY - 16, 16, 32))
      {
        if (checkZoneHit(drag))
        {
          return null;
        }

        if (checkNpcHit(drag))
        {
          return null;
        }

        int dx = drag[0];
        int dy = drag[1];

        // The dominant axis decides the direction. With the player at (100,120) and a touch at
        // (110,60), |dx| = 10 ≤ |dy| = 60 and the touch is above, so keyDir is 1 (up).
        if (dy < screenY && Math.abs(screenX - dx) <= Math.abs(screenY - dy))
        {
          keyDir = 1;
        } 
        else if (dy > screenY && Math.abs(screenX - dx) <= Math.abs(screenY - dy))
        {
          keyDir = 6;
        } 
        else if (dx < screenX && Math.abs(screenX - dx) > Math.abs(screenY - dy))
        {
          keyDir = 2;
        } 
        else if (dx > screenX && Math.abs(screenX - dx) > Math.abs(screenY - dy))
        {
          keyDir = 5;
        } 
        else
        {
          // Reached when the touch lies on neither side, e.g. exactly at the player's point with
          // equal offsets.
          return drag;
        } 
      } 

      if (keyDir != -1000)
      {
        // Direction codes are mapped to real key codes so that touch and keypad share the
        // handleKey path.
        keyCode = GameCore2.instance.getKeyCode(keyDir);
      } 

      if (keyCode != -1000)
      {
        handleKey(keyCode);
      } 

      // A held pointer arms the walk repeat in the same way a key press does.
      if (GameCore2.lastPointerPos != null)
      {
        lastActionTick = GameCore2.frameCounter;
      } 
    } 
    
    return null;
  }

  /**
   * Only the first zone under the touch is considered, and it returns false for it whenever the
   * conditions below fail.
   */
  private boolean checkZoneHit(int[] drag)
  {
    for(int i = 0; i < collisionData.length / 4; i++)
    {
      if (GameCore2.hitTest(
            drag,
            collisionData[(i << 2)] * 16 + offsetX - scrollX,
            collisionData[(i << 2) + 1] * 16 + offsetY - scrollY, 
            16, 16))
      {
        // Fires only on a double click within 3 tiles of the player; cellX / 2 converts half-tile
        // cells to tiles.
        if (Math.abs(player.cellX / 2 - collisionData[(i << 2)]) < 3 
            && Math.abs(player.cellY / 2 - collisionData[(i << 2) + 1]) < 3
            && GameCore2.isDoubleClick)
        {
          short zone = (short)((collisionData[(i << 2) + 2] & 0xFF)
                         + ((collisionData[(i << 2) + 3] & 0xFF) << 8));

          // Zone values that are multiples of 10 do not trigger: 1203 sends "t l 1203", while 1200
          // does nothing.
          if (zone % 10 != 0)
          {
            GameCore2.inputLocked = true;
            GameCore2.handleCommand("t l " + zone);

            return true;
          } 
        } 

        return false;
      } 
    } 
    
    return false;
  }

  private boolean checkNpcHit(int[] drag)
  {
    // Scans from the end of the list, i.e. from the last actor in draw order (the one in front),
    // so the topmost sprite wins.
    for(int i = actors.size() - 1; i >= 0; i--)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);

      // Only NPCs (actorType ≥ 1000) within 4 tiles can be tapped; their box is 16x32 starting one
      // tile above the tile.
      if (GameCore2.hitTest(drag,
                  actor.tileX * 16 + offsetX - scrollX,
                  actor.tileY * 16 + offsetY - scrollY - 16, 
                  16, 32)
          && actor.actorType >= 1000
          && (Math.abs(player.cellX / 2 - actor.tileX) < 4
          && Math.abs(player.cellY / 2 - actor.tileY) < 4))
      {
        String dialog = actor.getDialog();

        // Tapping an NPC cancels any held walk.
        GameCore2.lastPointerPos = null;
        lastActionTick = -1;

        if (dialog != null)
        {
          // A dialog text is queued only when no menu is open; otherwise the tap does nothing
          // more.
          if (GameCore2.sceneController.activeMenus.size() == 0)
          {
            GameCore2.messageQueue.addElement(dialog);
          } 
        } 
        else
        {
          // Without a dialog, the NPC interaction command is sent and input stays locked until a
          // reply unlocks it.
          GameCore2.inputLocked = true;
          GameCore2.handleCommand("o 1 " + actor.actorType);

          GameCore2.toastTimer = 60;
        } 

        return true;
      } 
    } 
    
    return false;
  }

  
  /**
   * Draws one frame in layer order: tiles, animated cells, animations, sorted actors, above-actor
   * overlays, labels, icons, story chat icon, full-screen overlay, popup text, countdown bar,
   * speech bubbles, the "key" strip below the map, and the HUD.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0,0,GameCore2.screenWidth, GameCore2.screenHeight);

    // One extra tile on each side covers partly visible tiles, e.g. scrollX 40 and viewWidth 240
    // give columns 1 to 18.
    int startCol = scrollX / 16 - 1;
    int endCol = (scrollX + viewWidth) / 16 + 1;
    int startRow = scrollY / 16 - 1;
    int endRow = (scrollY + viewHeight) / 16 + 1;

    drawTiles(graphics, startCol, endCol, startRow, endRow);
    drawWalkables(graphics);

    if (animTable != null)
    {
      drawAnimations(graphics);
    }

    // Sorting by cellY draws lower actors later, so they overlap the ones behind them.
    sortActorsByY(actors);
                
    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);
      // Actor cells are half tiles, hence 8 px per cell.
      int screenX = actor.cellX * 8 - scrollX;
      int screenY = actor.cellY * 8 - scrollY;

      // Actors may stick out on the left by up to cullWidth and still be drawn; the top edge is
      // not relaxed.
      if (screenX >= -actor.cullWidth && screenX <= viewWidth
          && screenY >= 0 && screenY <= viewHeight)
      {
        drawActorSprite(graphics, actor, screenX + offsetX + 8, screenY + offsetY - 3);
      } 
    }
    
    // Overlays flagged with bit 7 are drawn here, after the sprites, so they cover actors.
    drawObjects(graphics, startCol, endCol, startRow, endRow);

    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);
      int screenX = actor.cellX * 8 - scrollX;
      int screenY = actor.cellY * 8 - scrollY;

      if (screenX >= -actor.cullWidth && screenX <= viewWidth
          && screenY >= 0 && screenY <= viewHeight)
      {
        if (actor.active 
            && actor.nameTexts != null)
        {
          drawActorLabel(graphics, actor, screenX + offsetX,
               screenY + offsetY);
        } 
      } 
    }
    
    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);
      int screenX = actor.cellX * 8 - scrollX;
      int screenY = actor.cellY * 8 - scrollY;

      if (screenX >= -actor.cullWidth && screenX <= viewWidth
          && screenY >= 0 && screenY <= viewHeight)
      {
        // Vertical anchor for the actor's icon above its head, derived from the sprite height and
        // the font height.
        int labelOffsetY = screenY + (-actor.heightPx - GameCore2.fontHeight + 30);
        Icon icon;
        
        if (actor.iconId != -1 
            && (icon = Actor1.iconOf(actor.iconId)) != null)
        {
          byte shade;

          // A shade of 127 means the icon follows the actor's facing.
          if ((shade = actor.shade) == 127)
          {
            shade = actor.facing;
          } 

          icon.draw(graphics, actor.spriteParams,
             screenX + actor.labelOffset + offsetX + 5,
             (GameCore2.stateByte == 2
              ? labelOffsetY + 10 + offsetY
              : labelOffsetY + 16 - GameCore2.fontHeight + offsetY), 
             shade, GameCore2.frameCounter);
        } 
      } 
    }

    // Moves the scripted animation by up to 8 px per axis each frame.
    if (animMove != null)
    {
      moveAnimSprite(animMove, false);
    } 

    // The chat icon blinks, shown for 3 frames and hidden for 3.
    if (showChat && storyQueue != null && (GameCore2.frameCounter / 3) % 2 == 0)
    {
      graphics.setClip(GameCore2.screenWidth / 2 - 20, 5, 41, 20);
      graphics.drawImage(chatIcon, GameCore2.screenWidth / 2 - 20, 5, 20);
    } 

    if (overlayId != null)
    {
      GameCore2.instance.fillTiled(graphics, overlayId, 0, 0,
                    GameCore2.screenWidth, GameCore2.screenHeight);
      graphics.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
    } 

    // The popup text is refreshed only on even cells (whole tiles); between tiles it keeps the
    // last text, and leaving a text zone resets the scroll.
    if (player != null && player.cellX % 2 == 0 
        && player.cellY % 2 == 0)
    {
      popupText = getCellText(player.cellX, player.cellY);

      if (popupText == null)
      {
        popupTicks = 0;
      } 
    } 

    if (popupText != null)
    {
      int width = GameCore2.font.stringWidth(popupText);
      
      // Texts wider than screen minus 30 (210 px) scroll left 1 px per frame, wrapping after their
      // own width.
      if (width > GameCore2.screenWidth - 30)
      {
        // text too wide: scroll it
        popupTicks++;
        
        GameCore2.instance.drawTouchButton(graphics, 0,GameCore2.screenHeight / 3
                       - GameCore2.fontHeight - 3, GameCore2.screenWidth, GameCore2.fontHeight + 6);

        graphics.setColor(0xffffff);
        graphics.setClip(5, GameCore2.screenHeight / 3 - GameCore2.fontHeight - 3,
             GameCore2.screenWidth - 10, GameCore2.fontHeight + 6);
        graphics.drawString(popupText,
              15 - (popupTicks % width), GameCore2.screenHeight / 3,
              Graphics.BOTTOM | Graphics.LEFT);
      }
      else
      {
        GameCore2.instance.drawTouchButton(graphics, GameCore2.screenWidth / 2 - (width / 2) - 13,
                       GameCore2.screenHeight / 3 - GameCore2.fontHeight - 3,
                       width + 26, GameCore2.fontHeight + 6);

        graphics.setColor(0xffffff);
        graphics.drawString(popupText, GameCore2.screenWidth >> 1,
                  GameCore2.screenHeight / 3, Graphics.BOTTOM | Graphics.HCENTER);
      }
    } 

    if (countdown > 0)
    {
      StringBuffer buffer = new StringBuffer(waitLine);
      int starIdx;

      // The '*' becomes the remaining whole count rounded up, e.g. countdown 25 shows 3.
      if ((starIdx = waitLine.indexOf("*")) != -1)
      {
        buffer.deleteCharAt(starIdx);
        buffer.insert(starIdx, countdown / 10 + 1);
      } 

      GameCore2.instance.fillTiled(graphics, "tou7",0,(GameCore2.screenHeight * 3 / 4) - 20,
                    GameCore2.screenWidth, 25);

      graphics.setColor(0x000000);
      graphics.drawString(buffer.toString(), GameCore2.screenWidth
                  / 2 + 1,(GameCore2.screenHeight * 3 / 4) - 2,
                  Graphics.BOTTOM | Graphics.HCENTER);

      graphics.setColor(0xffffff);
      graphics.drawString(buffer.toString(), GameCore2.screenWidth
                 / 2,(GameCore2.screenHeight * 3 / 4) - 3,
                 Graphics.BOTTOM | Graphics.HCENTER);

      graphics.drawImage(GameCore2.getCachedImage("jd0"),
                 GameCore2.screenWidth / 2,(GameCore2.screenHeight * 3 / 4),
                 Graphics.BOTTOM | Graphics.HCENTER);

      // The fill image is clipped to the elapsed share of 87 px, e.g. countdownMax 50 and
      // countdown 25 give 43 px.
      graphics.setClip((GameCore2.screenWidth / 2) - 43, 0, 
               (countdownMax - countdown) * 87 / countdownMax,
               GameCore2.screenHeight);
      graphics.drawImage(GameCore2.getCachedImage("jd1"),
             GameCore2.screenWidth / 2,(GameCore2.screenHeight * 3 / 4),
             Graphics.BOTTOM | Graphics.HCENTER);
      
      // The countdown advances once per painted frame, so its length depends on the frame rate.
      countdown--;
    }
    else if (waitText != null)
    {
      countdown = -1;

      GameCore2.handleCommand(waitText);
      GameCore2.inputLocked = false;

      waitLine = null;
      waitText = null;
    } 

    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);
      // Bubble anchor: the actor's screen position raised by its sprite height.
      int screenY = actor.cellY * 8 - scrollY + offsetY - actor.heightPx;
      int screenX = actor.cellX * 8 - scrollX + offsetX;

      if (screenX >= -actor.cullWidth && screenX <= viewWidth
      && screenY >= 0 && screenY <= viewHeight)
      {
        if (actor.bubbles != null)
        {
          int bx = screenX - actor.bubbles[0].width / 2 + 8; 

          // The bubble is kept at least 5 px from the left edge and 9 px from the right edge.
          if (bx < 5)
          {
            bx = 5;
          } 

          if (bx > GameCore2.screenWidth - actor.bubbles[0].width - 9)
          {
            bx = GameCore2.screenWidth - actor.bubbles[0].width - 9;
          } 

          int contentHeight = 0;
          
          // An icon above the head pushes the bubble higher by the icon height plus 2.
          if (actor.iconId != -1
              && Actor1.iconOf(actor.iconId) != null)
          {
            contentHeight += Actor1.iconOf(actor.iconId).height + 2;
          } 

          graphics.setClip(0, 0, GameCore2.screenWidth,
                   GameCore2.screenHeight);

          // A second bubble line fixes the inner height at 40 px; otherwise the first line's
          // height is used.
          int h = actor.bubbles[1] == null ? actor.bubbles[0].height : 40;

          graphics.setColor(0xffffff);
          graphics.fillRoundRect(bx - 4, screenY - contentHeight - h - 4,
                     actor.bubbles[0].width + 8,(h + 4), 8, 8);

          graphics.setColor(0x000000);
          graphics.drawRoundRect(bx - 4, screenY - contentHeight - h - 4,
                       actor.bubbles[0].width + 8, h + 4, 8, 8);

          int dy = 0;

          // At most two bubble parts are drawn, stacked by their heights.
          for(int k = 0; k < 2; k++)
          {
            if (actor.bubbles[k] == null)
            {
              break;
            } 

            actor.bubbles[k].draw(graphics, 0xffffff, bx,
                      (screenY - contentHeight - h) + dy, false);
            dy += actor.bubbles[k].height;
          } 

          // "sa" is drawn at the bubble's bottom edge, centred on the actor.
          graphics.drawImage(GameCore2.getCachedImage("sa"),
           actor.cellX * 8 - scrollX + 8 + offsetX,
           screenY - contentHeight,
           Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
          actor.bubbles = null;
        } 
      } 
    }

    // The clip moves below the map area, where the "key" image is drawn, before the HUD resets it.
    graphics.setClip(0, GameCore2.screenHeight,
         GameCore2.screenWidth, 100);

    graphics.drawImage(GameCore2.getCachedImage("key"),
           0, GameCore2.screenHeight, Graphics.TOP
           | Graphics.LEFT);
    drawHud(graphics);
  }

  /**
   * Returns 0 when the queue is done for now, or a negative code that stops processing: -1 means a
   * map download is pending and -2 means combat started.
   */
  public final byte processMessages(Vector queue)
  {
    // After a map request, nothing else is processed until the downloaded data is present; then
    // that map is loaded and the pending request is completed.
    if (GameCore2.loaded)
    {
      if ((GameCore2.pendingCacheKey == null) || (GameCore2.pendingCacheValue == null))
      {
        return -1;
      } 
      
      loadMapData(GameCore2.pendingCacheValue);

      GameCore2.sendCacheRequest();
      GameCore2.loaded = false;
    } 

    byte result;

    for(int i = 0; i < queue.size(); i++)
    {
      Object entry = queue.elementAt(i);

      // Byte arrays are binary chunks; every other entry is treated as a command string.
      if (entry.getClass().isArray())
      {
        result = parseChunk((byte[])entry);
      } 
      else
      {
        result = runCommand((String)entry);
      }
      
      // A result of 0 keeps the entry for a later call. Any other result removes it, and positive
      // results continue at the same index because of the removal.
      if (result != 0)
      {
        if (queue.size() > i)
        {
          queue.removeElementAt(i);
        } 

        if (result >= 0)
        {
          i--;

          continue;
        } 

        return result;
      } 
    } 
    
    return 0;
  }

  private byte runCommand(String s)
  {
    // While a wait countdown runs, every command except "<r>walk" stays queued. The prefix tests
    // below are order-sensitive, e.g. "<r>walk" must come before the generic "<r>".
    if (countdown > 0 && !s.startsWith("<r>walk"))
    {
      return 0;
    }
    else if (s.startsWith("<a>"))
    {
      // The first "<a>" line starts a story: it sets GameCore2.enabled, which changes the actor
      // filter in handleKey, and loads the chat icon.
      if (storyQueue == null)
      {
        GameCore2.enabled = true;
        storyQueue = new Vector();

        chatIcon = GameCore2.loadImage("dh");
        GameCore2.toastTimer = -1;
      } 

      storyQueue.addElement(s);

      return 1;
    }
    else if (s.startsWith("<cid"))
    {
      // substring(5) skips "<cid" and one more character; pendingCount is the sum of the character
      // codes, e.g. "AB" gives 65+66 = 131.
      GameCore2.lastCommand = s.substring(5);
      GameCore2.pendingCount = 0;

      for(int a = 0; a < GameCore2.lastCommand.length(); a++)
      {
        GameCore2.pendingCount += GameCore2.lastCommand.charAt(a);
      } 

      return 1;
    }
    else if (s.startsWith("<r>bird"))
    {
      return 1;
    }
    else if (s.startsWith("<r>tns"))
    {
      // Entries after the 7-character prefix are "key|text" pairs, e.g. "<r>tns 12|Gate,13|Hall"
      // stores 12, "Gate", 13, "Hall".
      textPairs = new Vector();
      
      Tokenizer.init(s, 7, ",");
      
      String token;

      while ((token = Tokenizer.nextToken()) != null)
      {
        int barIdx = token.indexOf("|");

        textPairs.addElement(new Integer(Integer.parseInt(token.substring(0, barIdx))));
        textPairs.addElement(token.substring(barIdx + 1));
      }

      return 1;
    }
    else if (s.startsWith("<r>wait"))
    {
      Tokenizer.init(s, 8, ",");

      // The count is stored in tenths, e.g. "<r>wait 5,cmd,text" gives 50 painted frames.
      countdown = Tokenizer.nextInt() * 10;
      countdownMax = countdown;

      waitText = Tokenizer.nextToken();
      waitLine = Tokenizer.nextToken();

      GameCore2.toastTimer = -1;
      // Input stays locked until paint runs the wait command at the end of the countdown.
      GameCore2.inputLocked = true;

      return 1;
    }
    else if (s.equals("<r>stop"))
    {
      walkMode = -4;

      return 1;
    }
    else if (s.equals("<r>noenter"))
    {
      GameCore2.inputLocked = false;
      GameCore2.toastTimer = -1;

      GameCore2.instance.overlay.startPhaseFlagged(0, false);

      return 1;
    }
    else if (s.equals("<r>cnt"))
    {
      GameCore2.inputLocked = false;
      GameCore2.toastTimer = -1;

      GameCore2.instance.overlay.active = false;

      return 1;
    }
    else if (s.startsWith("<r>intros"))
    {
      Actor1.parseIntros(s);

      return 1;
    }
    else if (s.startsWith("<r>npc"))
    {
      // Format is "<r>npc id:text"; a colon at the very end clears the actor's text.
      int colonIdx = s.indexOf(":");
      Actor1 actor = findActor(Integer.parseInt(s.substring(7, colonIdx)));

      if (actor != null)
      {
        if (colonIdx == s.length() - 1)
        {
          actor.npcText = null;
        }
        else
        {
          actor.npcText = s.substring(colonIdx + 1);
        } 
      } 

      return 1;
    }
    else if (s.startsWith("<r>auto"))
    {
      // The character after "<r>auto " selects on ('1') or off.
      if (s.charAt(8) == '1')
      {
        GameCore2.dirty = true;
      }
      else
      {
        GameCore2.dirty = false;
      } 

      return 1;
    }
    else if (s.startsWith("<r>turn"))
    {
      Tokenizer.init(s, 8, ",");

      String token;

      while ((token = Tokenizer.nextToken()) != null)
      {
        Actor1 actor = findActor(Integer.parseInt(token));

        if (actor != null)
        {
          actor.turning = true;
        } 
      } 

      return 1;
    }
    else if (s.startsWith("<r>walk"))
    {
      // The id starts after "<r>walk "; centerOn also redraws the whole buffer.
      playerId = (short)Integer.parseInt(s.substring(8));
      player = findActor(playerId);

      if (player != null)
      {
        centerOn(player);
      } 
      
      walkMode = 0;

      return 1;
    }
    else if (s.startsWith("<r>follow"))
    {
      playerId = (short)Integer.parseInt(s.substring(10));
      player = findActor(playerId);

      if (player != null)
      {
        centerOn(player);
      } 

      walkMode = -3;

      return 1;
    }
    else if (s.startsWith("<r>monster"))
    {
      monsterId = Integer.parseInt(s.substring(11));

      return 1;
    }
    else if (s.startsWith("<r>killcycle "))
    {
      scrollMaxY = Integer.parseInt(s.substring(13)) * 1000 / 150 ;

      return 1;
    }
    else if (s.startsWith("<r>combat"))
    {
      // An idle overlay starts a random phase from 2 to 4; a running one keeps its phase with 6 as
      // the second argument.
      if (!GameCore2.instance.overlay.active)
      {
        GameCore2.instance.overlay.startPhaseFlagged(
                               Math.abs(GameCore2.random.nextInt()
                               % 3) + 2, false);
      }
      else
      {
        GameCore2.toastTimer = -1;
        
        GameCore2.instance.overlay.startPhase(
           GameCore2.instance.overlay.phase, 6);
      } 
      
      CombatScreen combat = new CombatScreen();

      GameCore2.sceneController.subtitle = null;
      
      combat.monsterType = (short)Integer.parseInt(s.substring(10));

      Graphics snapGraphics = null;
      
      // With a loaded map, the view is centred on the map middle and drawn into backBuffer, which
      // then serves as the combat snapshot, with the above-actor overlays drawn on top of it.
      if (viewWidth > 0 && viewHeight > 0)
      {
        setScroll(mapCols / 2 * 16 - viewWidth / 2,mapRows / 2 * 16
              - viewHeight / 2);

        redrawBuffer(scrollX, scrollY);
        
        combat.snapshot = backBuffer;
        snapGraphics = combat.snapshot.getGraphics();
        
        drawObjects(snapGraphics,scrollX / 16 - 1, (scrollX + viewWidth)
              / 16 + 1,
              scrollY / 16 - 1, (scrollY + viewHeight) / 16 + 1);
      }
      else
      {
        // Without a map, the snapshot is a blank screen-sized image.
        viewWidth = GameCore2.screenWidth;
        viewHeight = GameCore2.screenHeight;
        
        combat.snapshot = Image.createImage(viewWidth,viewHeight);
        snapGraphics = combat.snapshot.getGraphics();
      } 
      
      GameCore2.instance.fillTiled(snapGraphics, "tou5", offsetX,
              offsetY, viewWidth, viewHeight);

      GameCore2.currentScreen = combat;

      // Every menu except keepItem is closed; removeElementAt(i--) keeps the index valid after a
      // removal.
      for(int i = 0; i < GameCore2.sceneController.activeMenus.size(); i++)
      {
        if (!GameCore2.sceneController.activeMenus.elementAt(i).equals(
           GameCore2.sceneController.keepItem))
        {
          GameCore2.sceneController.activeMenus.removeElementAt(i--);
        } 
      } 

      // -2 stops processMessages, since the current screen has changed.
      return -2;
    }
    else if (s.startsWith("<r>hide"))
    {
      setAnimVisibility(s, (byte)0);

      return 1;
    }
    else if (s.startsWith("<r>show"))
    {
      setAnimVisibility(s, (byte)1);

      return 1;
    }
    else if (s.startsWith("<r>anim"))
    {
      setAnimFrames(s);

      return 1;
    }
    else if (s.startsWith("<r>exp"))
    {
      // Both fields must parse as numbers; a bad value only prints the exception.
      Tokenizer.init(s, 7, ",");
      
      try
      {
        Integer.parseInt(Tokenizer.nextToken());
        Integer.parseInt(Tokenizer.nextToken());
      }
      catch(NumberFormatException e1)
      {
        e1.printStackTrace();
      } 

      return 1;
    }
    else if (s.startsWith("<r>"))
    {
      // Unknown "<r>" commands are consumed; any other text returns 0 and stays queued.
      return 1;
    } 

    return 0;
  }

  /**
   * Chunk layout: bytes 0-1 are a big-endian length, byte 2 the type, and the payload starts at
   * byte 3. Returns 1 to consume the chunk, or -1 when the map must first be downloaded.
   */
  private byte parseChunk(byte[] data)
  {
    if (data.length < 3)
    {
      return 1;
    }
    
    // A chunk shorter than its declared length is dropped.
    if (data.length < (data[0] * 256) + (data[1] & 0xFF) + 2)
    {
      return 1;
    } 

    readPos = 3;

    if (data[2] == 1)
    {
      if (data[readPos] == 0 || data.length < 7)
      {
        return 1;
      } 
      
      // Type 1 payload: byte 3 holds 128 plus the name length and the name follows; its last two
      // characters are replaced with "sj", e.g. "abcde" becomes "abcsj".
      String mapId = new String(data, 4, (data[3] & 0xFF) - 128).trim();

      if ("".equals(mapId))
      {
        return 1;
      } 

      textPairs = new Vector();
      mapId = mapId.substring(0, mapId.length() - 2) + "sj";

      byte[] mapData = null;

      // A finished download is used only if it is for this map id; otherwise the cache is looked
      // up with the current frame.
      if (GameCore2.pendingCacheKey != null
          && GameCore2.pendingCacheValue != null)
      {
        if (mapId.equals(GameCore2.pendingCacheKey))
        {
          mapData = GameCore2.pendingCacheValue;
          
          GameCore2.sendCacheRequest();
        } 
      }
      else
      {
        mapData = (byte[])GameCore2.cache.get(mapId, GameCore2.frameCounter);
      } 

      // A missing map is requested with "#map 60" and loaded flag is set, so processMessages waits
      // for it.
      if (mapData == null)
      {
        GameCore2.handleCommand("#map 60 " + mapId);
        GameCore2.loaded = true;
        GameCore2.toastTimer = 60;

        return -1;
      } 
      
      loadMapData(mapData);
    }
    else if (data[2] == 4)
    {
      // Type 4 is a list of actors: name, sprite type, facing, actorType, tile x and tile y. The
      // loop continues while more than 6 bytes remain.
      while (readPos < data.length - 6)
      {
        int[] iconData = null;
        String name = readString(data, readPos);
        int type;
        byte facing;
        int posX,posY;
        short actorType;

        // A type above 65500 is a count of sprite parameters that follow, e.g. 65503 means 3; the
        // first parameter becomes the sprite type.
        if ((type = readValue(data, readPos)) > 65500)
        {
          int numParts;

          iconData = new int[numParts = type - 65500];

          for(int k = 0; k < numParts; k++)
          {
            iconData[k] = (short)readValue(data, readPos);
          } 
          
          type = iconData[0];
        } 

        // Facing 0 after mapping becomes 1.
        if ((facing = mapDirection(readValue(data, readPos))) == 0)
        {
          facing = 1;
        } 

        actorType = (short)readValue(data, readPos);
        posX = readValue(data, readPos);
        posY = readValue(data, readPos);

        if (iconData != null)
        {
          spawnActor(name, type, facing, actorType, posX, posY, iconData);
        }
        else
        {
          spawnActor(name, type, facing, actorType, posX, posY, null);
        } 
      }
    }
    else if (data[2] == 5)
    {
      // Type 5 skips one value, then reads (actorId, value) pairs whose values are appended as
      // text to the actor's extraText, e.g. 6 appends "6".
      readValue(data, readPos);

      while (readPos < data.length)
      {
        short actorId = (short)readValue(data, readPos);
        byte dir = (byte)readValue(data, readPos);

        Actor1 actor = findActor(actorId);

        if (actor != null)
        {
          if (actor.extraText == null)
          {
            actor.extraText = "";
          } 
          
          actor.extraText += dir;
        } 
      }
    }
    else if (data[2] == 6)
    {
      while (readPos < data.length)
      {
        removeActorById(readValue(data, readPos));
      }
    }
    else if (data[2] == 7)
    {
      // Type 7 carries actorId, tile x, tile y, two skipped values and a facing; x and y both
      // equal to -1 keep the position.
      int actorId = readValue(data, readPos);
      byte tileX = (byte)readValue(data, readPos);
      byte tileY = (byte)readValue(data, readPos);

      readValue(data, readPos);
      readValue(data, readPos);

      byte dir = (byte)readValue(data, readPos);
      dir = mapDirection(dir);

      Actor1 actor = findActor(actorId);

      if (actor != null)
      {
        if (tileX != -1 || tileY != -1)
        {
          placeActor(actor, tileX, tileY);
        } 

        actor.facing = dir;

        if (actor == player)
        {
          // Moving the player re-centres the camera and redraws the buffer.
          centerOn(actor);
        } 
      } 
    }
    else if (data[2] == 13)
    {
      Actor1 actor = findActor(readValue(data, readPos));

      if (actor != null)
      {
        actor.setName(readString(data, readPos), actor.actorType);
      } 
    }
    else if (data[2] == 15)
    {
      Actor1 actor1 = findActor(readValue(data, readPos));
      Actor1 actor2 = findActor(readValue(data, readPos));

      readValue(data, readPos);
      readValue(data, readPos);

      byte dir = (byte)readValue(data, readPos);

      if (actor1 != null && actor2 != null)
      {
        // Type 15 puts the first actor on the second actor's tile; two values are skipped before
        // the facing.
        placeActor(actor1, actor2.tileX, actor2.tileY);

        actor1.facing = dir;
      } 
    }
    else if (data[2] == 19)
    {
      int[] iconData;

      Actor1 actor = findActor(readValue(data, readPos));
      int sourceType = readValue(data, readPos);

      // Type 19 updates sprite parameters. A slot value of 65535 leaves that slot unchanged, and
      // parameter 0 becomes the actor's sprite id.
      if (actor != null && sourceType > 65500)
      {
        int numParts;
        
        iconData = new int[numParts = sourceType - 65500];

        for(int k = 0; k < numParts; k++)
        {
          iconData[k] = readValue(data, readPos);
        } 

        if (actor.spriteParams == null)
        {
          actor.spriteParams = iconData;
        }
        else
        {
          for(int k = 0; k < actor.spriteParams.length
              && k < iconData.length; k++)
          {
            if ((iconData[k] & 0xFFFF) != 65535)
            {
              actor.spriteParams[k] = iconData[k];
            } 
          } 
        } 
        
        actor.actorId = actor.spriteParams[0];
      } 
    }
    else if (data[2] == 23)
    {
      while (readPos < data.length)
      {
        byte tx = (byte)readValue(data, readPos);
        byte ty = (byte)readValue(data, readPos);
        byte floorVal = (byte)readValue(data, readPos);
        byte decorVal = (byte)readValue(data, readPos);

        // Types 23, 25 and 27 edit cell bytes 0-1, 2-3 and 3 respectively. Coordinates are taken
        // as given and cached tiles are not redrawn here.
        tileData[(ty * mapCols + tx) * 4] = floorVal;
        tileData[(ty * mapCols + tx) * 4 + 1] = decorVal;
      } 
    }
    else if (data[2] == 25)
    {
      while (readPos < data.length)
      {
        byte tx = (byte)readValue(data, readPos);
        byte ty = (byte)readValue(data, readPos);
        byte floorVal = (byte)readValue(data, readPos);
        byte decorVal = (byte)readValue(data, readPos);

        tileData[(ty * mapCols + tx) * 4 + 2] = floorVal;
        tileData[(ty * mapCols + tx) * 4 + 3] = decorVal;
      } 
    }
    else if (data[2] == 27)
    {
      while (readPos < data.length)
      {
        byte tx = (byte)readValue(data, readPos);
        byte ty = (byte)readValue(data, readPos);
        byte lvl = (byte)readValue(data, readPos);

        tileData[(ty * mapCols + tx) * 4 + 3] = lvl;
      } 
    }
    else if (data[2] == 29)
    {
      while (readPos < data.length)
      {
        byte tx = (byte)readValue(data, readPos);
        byte ty = (byte)readValue(data, readPos);
        short lo = (short)readValue(data, readPos);
        boolean found = false;

        // Type 29 sets the zone value of an existing record at (tx, ty), or appends a new 4-byte
        // record.
        for(int k = 0; k < collisionData.length / 4; k++)
        {
          if (collisionData[(k << 2)] == tx
              && collisionData[(k << 2) + 1] == ty)
          {
            collisionData[(k << 2) + 2] = (byte)(lo & 0xFF);
            collisionData[(k << 2) + 3] = (byte)((lo >> 8) & 0xFF);

            found = true;

            break;
          } 
        }

        if (!found)
        {
          byte[] tmp = new byte[collisionData.length + 4];

          System.arraycopy(collisionData, 0, tmp, 0, collisionData.length);

          tmp[collisionData.length] = tx;
          tmp[collisionData.length + 1] = ty;
          tmp[collisionData.length + 2] = (byte)(lo & 0xFF);
          tmp[collisionData.length + 3] = (byte)((lo >> 8) & 0xFF);
          collisionData = tmp;
        } 
      } 
    }
    else if (data[2] == 31)
    {
      Actor1 actor = findActor(readValue(data, readPos));

      if (actor != null)
      {
        // Type 31 sets icon id, shade and label offset when they are present; an id with nothing
        // after it removes the icon (iconId -1).
        if (readPos < data.length)
        {
          actor.iconId = (short)readValue(data, readPos);
          actor.shade = (byte)readValue(data, readPos);
          actor.labelOffset = (byte)readValue(data, readPos);
        }
        else
        {
          actor.iconId = -1;
        }
      } 
    } 

    return 1;
  }

  /**
   * Runs one story step per call. It returns 0 while the story continues and -1 once the queue is
   * empty and the end command has been sent.
   */
  private byte updateStory()
  {
    if (action != null)
    {
      if (action[0] == 1)
      {
        // screen shake
        action[1]--;

        // The previous offset is undone before a new one is applied, so the back buffer never
        // drifts.
        GameCore2.backBufferGraphics.translate(-shakeX, -shakeY);

        // nextInt() % 4 gives offsets from -3 to 3, because negative ints keep their sign.
        shakeX = GameCore2.random.nextInt() % 4;
        shakeY = GameCore2.random.nextInt() % 4;

        if (action[1] != 0)
        {
          GameCore2.backBufferGraphics.translate(shakeX,shakeY);
        }
        else
        {
          action = null;
          shakeX = shakeY = 0;
        }
      }
      else if (action[0] == 2)
      {
        if (action[1] <= 0)
        {
          setScroll(action[2], action[3]);
          action = null;
        }
        else
        {
          // Each step covers 1/n of the remaining distance with n counting down. From 0 to 100 in
          // 4 steps the scroll goes to 25, then 50, 75 and 100.
          setScroll(scrollX + (action[2] - scrollX) / action[1],
                scrollY + (action[3] - scrollY) / action[1]);

          action[1]--;
        } 
      }
      else if (action[0] == 3)
      {
        // A non-positive time was stored as -1, so it drops below 0 at once and closes the menus
        // on the first step.
        action[1]--;

        if (action[1] <= 0)
        {
          for(int i = 0; i < GameCore2.sceneController.activeMenus.size(); i++)
          {
            if (!GameCore2.sceneController.activeMenus.elementAt(i).equals(GameCore2.sceneController.keepItem))
            {
              GameCore2.sceneController.activeMenus.removeElementAt(i--);
            } 
          } 

          GameCore2.sceneController.busy = false;
          action = null;
        }

        // Closing the last menu by hand also ends the step.
        if (GameCore2.sceneController.activeMenus.size() == 0)
        {
          action = null;
        } 
      }
      else if (action[0] == 4)
      {
        action[1]--;

        if (action[1] <= 0)
        {
          action = null;
        } 
      } 
    } 

    if (action != null)
    {
      return 0;
    }
    else if (storyQueue.size() > 0)
    {
      // Lines that set no action (spawns, removals, commands) run one after another in the same
      // call, until one starts a timed step or the queue empties.
      do
      {
        String item = (String)storyQueue.firstElement();

        action = parseStoryLine(item);
        storyQueue.removeElement(item);

      } while (action == null && storyQueue.size() > 0);
      
      return 0;
    }
    else
    {
      showChat = true;

      if (storyEnd == null)
      {
        GameCore2.handleCommand("storyend");
      }
      else
      {
        GameCore2.handleCommand("storyend " + storyEnd);

        storyEnd = null;
      } 

      GameCore2.enabled = false;
      // Returns the camera to the player once the story ends.
      setScroll(player.cellX * 8 - viewWidth / 2, player.cellY * 8 - viewHeight / 2);

      return -1;
    } 
  }

  /**
   * Lines look like "<a>" plus a kind character at index 3 and arguments from index 5, e.g. "<a>w
   * 20" waits 20 steps. Returns the new action or the current one, which is null when called from
   * updateStory.
   */
  private int[] parseStoryLine(String s)
  {
    char kind = s.charAt(3);
     
    if (kind == 's')
    {
      int spcIdx = s.indexOf(" ", 5);
      int tmp = Integer.parseInt(s.substring(5, spcIdx));

      action = new int[2];
      action[0] = 3;
      // A positive value is the number of steps to wait; anything else closes the menus on the
      // next step.
      action[1] = tmp > 0 ? tmp : -1;

      String text = s.substring(spcIdx + 1);

      // Texts starting with "<pmg" go to showSpeech, all others to show.
      if (text.startsWith("<pmg"))
      {
        GameCore2.sceneController.showSpeech(text);
      }
      else
      {
        GameCore2.sceneController.show(text);
      } 

      GameCore2.inputLocked = false;
    }
    else if (kind == 'k')
    {
      action = new int[4];

      action[0] = 1;
      action[1] = Integer.parseInt(s.substring(5));
      
      // Counts below 1 fall back to 4 steps, for shakes here and for scrolls below.
      if (action[1] < 1)
      {
        action[1] = 4;
      }
      
      shakeX = 0;
      shakeY = 0;
      action[2] = shakeX;

      GameCore2.inputLocked = true;
    }
    else if (kind == 'f' || kind == 'z')
    {
      int spcIdx = s.indexOf(" ", 5);
      
      action = new int[4];
      action[0] = 2;
      action[1] = Integer.parseInt(s.substring(5, spcIdx));
      
      if (action[1] < 1)
      {
        action[1] = 4;
      }

      int spcIdx2 = s.indexOf(" ", spcIdx + 1);

      action[2] = Integer.parseInt(s.substring(spcIdx + 1, spcIdx2));
      action[3] = Integer.parseInt(s.substring(spcIdx2 + 1));

      // 'z' targets are relative offsets from the current scroll in tiles; 'f' targets centre the
      // view on a tile.
      if (kind == 'z')
      {
        action[2] = action[2] * 16 + scrollX;
        action[3] = action[3] * 16 + scrollY;
      }
      else
      {
        action[2] = action[2] * 16 - viewWidth / 2;
        action[3] = action[3] * 16 - viewHeight / 2;
      } 
      
      // A move on x forces the y target to the current scroll, so each pan runs along one axis.
      if (action[2] != scrollX)
      {
        action[3] = scrollY;
      } 
      
      GameCore2.inputLocked = true;
    }
    else if (kind == 'c')
    {
      int spaceIdx = s.indexOf(" ",5);
      String name = s.substring(5, spaceIdx);
      
      int space2 = s.indexOf(" ",spaceIdx + 1);
      int spriteType = Integer.parseInt(s.substring(spaceIdx + 1, space2));
      
      // Sprite type 0 copies the player's sprite.
      if (spriteType == 0)
      {
        spriteType = player.actorId;
      }
      
      int space3 = s.indexOf(" ",space2 + 1);
      int facing = Integer.parseInt(s.substring(space2 + 1,space3));
      
      int space4 = s.indexOf(" ",space3 + 1);
      int actorType = Integer.parseInt(s.substring(space3 + 1,space4));
      
      int space5 = s.indexOf(" ",space4 + 1);
      
      // Format: name, sprite type, facing, actorType, tile x and tile y, separated by spaces.
      spawnActor(name, spriteType, facing, actorType, 
                 Integer.parseInt(s.substring(space4 + 1, space5)),
                 Integer.parseInt(s.substring(space5 + 1)), null);
    }
    else if (kind == 'n')
    {
      storyEnd = s.substring(5);
    }
    else if (kind == 'd')
    {
      removeActorById(Integer.parseInt(s.substring(5)));
    }
    else if (kind == 'm')
    {
      int lastSpace = s.lastIndexOf(' ');
      Actor1 actor = findActor(Integer.parseInt(s.substring(5, lastSpace)));

      if (actor != null)
      {
        if (actor.extraText == null)
        {
          actor.extraText = "";
        } 
          
        // Appends the text after the last space to the actor's extraText.
        actor.extraText += s.substring(lastSpace + 1);
      } 

      GameCore2.inputLocked = true;
    }
    else if (kind == 'a')
    {
      GameCore2.handleCommand("~t l " + s.substring(5));

      GameCore2.inputLocked = true;
      action = new int[2];
      // Kind 5 has no handler in updateStory, so the story waits until redrawBuffer clears it,
      // e.g. when the next map loads.
      action[0] = 5;
      GameCore2.toastTimer = 60;

      GameCore2.instance.overlay.startPhaseFlagged(1, false);
    }
    else if (kind == 'w')
    {
      action = new int[2];

      action[0] = 4;
      action[1] = Integer.parseInt(s.substring(5));

      GameCore2.inputLocked = true;
    }
    else if (kind == 'p')
    {
      if (player == null)
      {
        player = findActor(playerId);
      } 

      if (player != null)
      {
        if (player.extraText == null)
        {
          player.extraText = "";
        } 
        
        player.extraText += s.substring(5);
      } 

      GameCore2.inputLocked = true;
    }
    else if (kind == 'l')
    {
      GameCore2.inputLocked = false;
    }
    else if (kind == 't')
    {
      kind = s.charAt(5);
      
      // "0" clears the overlay and releases its cached images; any other character selects "tou"
      // plus that character.
      if (kind == '0')
      {
        overlayId = null;

        GameCore2.imageCache.release("tou3");
        GameCore2.imageCache.release("tou7");
        GameCore2.imageCache.release("toua");
      }
      else
      {
        overlayId = "tou" + kind;
      } 
    }
    else if (kind == 'r')
    {
      GameCore2.handleCommand(s.substring(5));
    }
    else if (kind == 'h')
    {
      showChat = false;
    } 

    return action;
  }

  /**
   * Creates and appends an actor at a tile. Its half-tile cell and its target are set to the same
   * spot so it starts at rest.
   */
  private void spawnActor(String name, int type, int facing,
              int actorType, int tileX, int tileY,
              int[] spriteParams)
  {
    Actor1 actor = new Actor1();

    actor.active = true;
    actor.setName(name, actorType);
    actor.actorId = (short)type;
    
    // Height falls back to 32 px when the sprite is not available yet.
    if (Actor1.iconOf(actor.actorId) != null)
    {
      actor.heightPx = Actor1.iconOf(actor.actorId).height;
    }
    else
    {
      actor.heightPx = 32;
    } 
    
    actor.cullWidth = 32;
    
    if (spriteParams != null)
    {
      actor.spriteParams = spriteParams;
    } 
    
    actor.facing = (byte)facing;
    actor.actorType = (short)actorType;

    actor.tileX = tileX;
    actor.tileY = tileY;
    
    actor.cellX = actor.tileX * 2;
    actor.cellY = actor.tileY * 2;
    actor.targetX = actor.cellX;
    actor.targetY = actor.cellY;

    // high bits of the type select the name colour
    if (actor.actorType < 0 || actor.actorType > 4096)
    {
      // e.g. 0x3005 picks palette entry 3 for the name and keeps type 5.
      actor.nameColors[0] = paletteColor((actor.actorType >> 12) & 0xF);
      actor.actorType &= 0xFFF;
    } 
        
    actors.addElement(actor);
  }

  private void setAnimVisibility(String s,byte state)
  {
    // Ids follow the 8-character prefix ("<r>hide " or "<r>show"); each id changes only the first
    // record that matches it.
    Tokenizer.init(s, 8, ",");

    String token;

    while ((token = Tokenizer.nextToken()) != null)
    {
      int animId = Integer.parseInt(token);
      
      for(int i = 0; i < animTable.length / 12; i++)
      {
        if ((animTable[12 * i + 11] & 0xFF) == animId)
        {
          animTable[12 * i + 10] = state;

          break;
        } 
      }
    } 
  }

  private void setAnimFrames(String s)
  {
    animMove = new int[4];

    Tokenizer.init(s, 8, ",");
    
    for(int i = 0; i < animMove.length; i++)
    {
      animMove[i] = Integer.parseInt(Tokenizer.nextToken());
    } 
  }

  /**
   * Mode 0 moves the record 8 px per axis per call while at least 8 px away; other modes or
   * instant calls jump straight to the target. From x 100 toward 70 it goes 92, 84, 76 and then
   * stays, being within 8.
   */
  private void moveAnimSprite(int[] coords,boolean instant)
  {
    int idx = -1;

    for(int i = 0; i < animTable.length / 12; i++)
    {
      if ((animTable[i * 12 + 11] & 0xFF) == coords[0])
      {
        idx = i;

        break;
      } 
    } 

    if (idx == -1)
    {
      return;
    } 

    int base = idx * 12;

    int cx = (animTable[base + 4] & 0xFF) + ((animTable[base + 5] & 0xFF) << 8);
    int cy = (animTable[base + 6] & 0xFF) + ((animTable[base + 7] & 0xFF) << 8);

    if (coords[1] == 0 && !instant)
    {
      if (Math.abs(cx - coords[2]) >= 8)
      {
        cx += cx > coords[2] ? -8 : 8;
      }
      
      if (Math.abs(cy - coords[3]) >= 8)
      {
        cy += cy > coords[3] ? -8 : 8;
      } 
    }
    else
    {
      cx = coords[2];
      cy = coords[3];
    } 

    // The new position is written back little-endian into the record.
    animTable[base + 4] = (byte)(cx & 0xFF);
    animTable[base + 5] = (byte)((cx >> 8) & 0xFF);
    animTable[base + 6] = (byte)(cy & 0xFF);
    animTable[base + 7] = (byte)((cy >> 8) & 0xFF);

    if (Math.abs(cx - coords[2]) <= 8)
    {
      Math.abs(cy - coords[3]);
    } 
  }

  /**
   * Full redraw of the visible tiles into backBuffer for scroll (sx, sy). Clearing bufferDirty
   * lets drawTiles start blitting, and the current story action is dropped as well.
   */
  private void redrawBuffer(int sx,int sy)
  {
    bufferDirty = false;

    curGraphics = backBuffer.getGraphics();
    
    curGraphics.setFont(GameCore2.font);
    curGraphics.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
    curGraphics.setColor(0);
    curGraphics.fillRect(0,0,GameCore2.screenWidth, GameCore2.screenHeight);

    int startCol = (sx / 16) - 1;
    int endCol = (sx + viewWidth) / 16 + 1;
    int startRow = (sy / 16) - 1;
    int endRow = (sy + viewHeight) / 16 + 1;

    // Includes a one-tile margin, skipping rows and columns outside the map.
    for(int row = startRow; row < endRow; row++)
    {
      if (row >= 0 && row < mapRows)
      {
        int py = row * 16 - sy;

        for(int col = startCol; col < endCol; col++)
        {
          if (col >= 0 && col < mapCols)
          {
            int px = col * 16 - sx;

            if (px >= -16 && px <= viewWidth
            && py >= -16 && py <= viewHeight)
            {
              drawTile(curGraphics, col, row, px + offsetX,py + offsetY);
            } 
          } 
        }
      } 
    }

    if (GameCore2.toastTimer > 0)
    {
      GameCore2.toastTimer = -1;
    } 
    
    action = null;
  }

  /**
   * Blits backBuffer to the screen. When the scroll changed, it first shifts the old image into
   * mapBuffer, draws only the newly exposed rows and columns, and swaps the two buffers.
   */
  private void drawTiles(Graphics graphics,int startCol,
             int endCol, int startRow, int endRow)
  {
    if (bufferDirty)
    {
      return;
    } 

    if (scrollX != prevScrollX || scrollY != prevScrollY)
    {
      // shift the old buffer and redraw only the newly exposed tiles
      bufferGraphics = mapBuffer.getGraphics();
      
      bufferGraphics.setFont(GameCore2.font);

      bufferGraphics = mapBuffer.getGraphics();
      
      // The first copy keeps the margins outside the view; the second, clipped to the view, is the
      // shifted image.
      bufferGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP
             | Graphics.LEFT);

      bufferGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
      
      bufferGraphics.drawImage(backBuffer, prevScrollX - scrollX,
                prevScrollY - scrollY,
                Graphics.TOP | Graphics.LEFT);

      // Narrows the redraw to the exposed strip, e.g. scrolling from 0 to 8 with viewWidth 240
      // starts at column (0+240)/16 = 15.
      if (scrollX != prevScrollX)
      {
        if (prevScrollX - scrollX > 0)
        {
          endCol = prevScrollX / 16;
        }
        else
        {
          startCol = (prevScrollX + viewWidth) / 16;
        } 
        
        prevScrollX = scrollX;
      } 

      if (scrollY != prevScrollY)
      {
        if (prevScrollY - scrollY > 0)
        {
          endRow = prevScrollY / 16;
        }
        else
        {
          startRow = (prevScrollY + viewHeight) / 16;
        } 
        
        prevScrollY = scrollY;
      } 

      for(int row = startRow; row <= endRow; row++)
      {
        if (row >= 0 && row < mapRows)
        {
          int py = row * 16 - scrollY;

          for(int col = startCol; col <= endCol; col++)
          {
            if (col >= 0 && col < mapCols)
            {
              int px = col * 16 - scrollX;

              if (px > -16 && px < viewWidth && py > -16 && py < viewHeight)
              {
                drawTile(bufferGraphics, col, row, px + offsetX, py + offsetY);
              } 
            } 
          }
        } 
      }

      // After the swap backBuffer holds the new frame and mapBuffer is free for the next shift.
      Image tmp = backBuffer;

      backBuffer = mapBuffer;
      mapBuffer = tmp;
      
      Graphics tmpG = curGraphics;

      curGraphics = bufferGraphics;
      bufferGraphics = tmpG;
    } 

    graphics.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws one cell at (px, py): its floor, then its overlay unless the overlay belongs to the
   * above-actor layer.
   */
  private void drawTile(Graphics g, int col,int row,
                        int px,int py)
  {
    int cell = (row * mapCols + col) * 4;
    int fIdx,tIdx = tileData[cell] & 0xF;

    if (tIdx < 15)
    {
      // Tile-set cells let the AnimatedTile pick the frame from byte 1 and the frame counter.
      tiles[tIdx].drawTile(g, px, py, tileData[cell + 1],
            GameCore2.frameCounter);
    } 
    else
    {
      g.setClip(px, py, 16, 16);

      if ((fIdx = tileData[cell + 1] & 0xFF) < 255)
      {
        int frame;

        // Strip tiles sit 16 per image in a row; sheet tiles sit 64 per image in 8 columns. Frame
        // 75 gives sheet 1, local tile 11, column 3, row 1, so the sheet is drawn at (px-48,
        // py-16) and clipped to 16x16.
        if ((frame = tileIndices[fIdx]) >= 512)
        {
          frame -= 512;

          g.drawImage(animImages[frame / 16], px - 16
                       * (frame % 16), py,
                       Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          g.drawImage(tileImages[frame >> 6], px - 16
                       * ((frame & 63) & 7), py - 16
                       * ((frame & 63) >> 3),
                       Graphics.TOP | Graphics.LEFT);
        } 
      } 
    } 

    if ((tileData[cell + 3] & 0x80) == 0)
    {
      drawTileFrame(g, col, row, px, py, GameCore2.frameCounter);
    } 
  }

  /**
   * Redraws every listed animated cell that is on screen, over the still cached tiles.
   */
  private void drawWalkables(Graphics g)
  {
    int count = walkableCells.size();

    for(int i = 0; i < count; i++)
    {
      byte[] pos = (byte[])walkableCells.elementAt(i);
      int py = pos[1] * 16 - scrollY;
      
      int px;

      if ((px = pos[0] * 16 - scrollX) > -16 
          && px < viewWidth
          && py > -16
          && py < viewHeight)
      {
        drawTile(g, pos[0], pos[1], px + offsetX, py + offsetY);
      } 
    } 
  }

  private void drawAnimations(Graphics g)
  {
    for(int i = 0; i < animTable.length / 12; i++)
    {
      int base = i * 12;
      
      // A flag of 0 (set by "<r>hide") skips the record.
      if (animTable[base + 10] == 0)
      {
        continue;
      } 
      
      int ax = (animTable[base + 4] & 0xFF)
               + ((animTable[base + 5] & 0xFF) << 8) - scrollX;
      int ay = (animTable[base + 6] & 0xFF)
               + ((animTable[base + 7] & 0xFF) << 8) - scrollY;

      if (ax > -(animTable[base + 8] & 0xFF) && ax < viewWidth
          && ay > -(animTable[base + 9] & 0xFF) && ay < viewHeight)
      {
        g.setClip(ax, ay, animTable[base + 8] & 0xFF,
              animTable[base + 9] & 0xFF);

        Image frame = (Image)animImageList.elementAt(animTable[base]);

        g.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
        g.drawImage(frame, ax + offsetX, ay + offsetY,
                Graphics.TOP | Graphics.LEFT);
      } 
    } 
  }

  /**
   * The above-actor layer: only overlays whose cell has bit 7 of byte 3 set; the ranges here
   * include their end values.
   */
  private void drawObjects(Graphics g,int startCol,
             int endCol, int startRow, int endRow)
  {
    for(int row = startRow; row < endRow + 1; row++)
    {
      if (row >= 0 && row < mapRows)
      {
        int py = row * 16 - scrollY;

        for(int col = startCol; col < endCol + 1; col++)
        {
          if (col >= 0 && col < mapCols)
          {
            int px = col * 16 - scrollX;

            if (px > -16 && px < viewWidth && py > -16
                && py < viewHeight
                && (tileData[(row * mapCols + col) * 4 + 3] & 0x80) > 0)
            {
              drawTileFrame(g, col, row, px + offsetX, py + offsetY, GameCore2.frameCounter);
            } 
          } 
        }
      } 
    } 
  }

  /**
   * Draws a cell's overlay (byte 2) unless it is 255. Animated entries add (timer/2) % (frames+1)
   * to the base index, e.g. 3 extra frames at timer 10 give offset 1.
   */
  private void drawTileFrame(Graphics g,int col,int row,int px, int py, int timer)
  {
    int frameIdx,cell = (row * mapCols + col) * 4;

    if ((frameIdx = tileData[cell + 2] & 0xFF) == 255)
    {
      return;
    } 

    g.setClip(px, py, 16, 16);

    int baseFrame;

    if (tileIndices[frameIdx] >= 512)
    {
      if (tileFrames[frameIdx] > 0)
      {
        int frame = tileIndices[frameIdx] - 512 + (timer / 2)
              % (tileFrames[frameIdx] + 1);

        g.drawImage(animImages[frame / 16], px - 16 * (frame % 16), py,
             Graphics.TOP | Graphics.LEFT);

        return;
      } 
      
      baseFrame = tileIndices[frameIdx] - 512;
      
      g.drawImage(animImages[baseFrame / 16], px - 16
                   * (baseFrame % 16), py,
                   Graphics.TOP | Graphics.LEFT);
    } 
    else
    {
      if (tileFrames[frameIdx] > 0)
      {
        int frame = tileIndices[frameIdx] + (timer / 2)
              % (tileFrames[frameIdx] + 1);

        g.drawImage(tileImages[frame >> 6], px - 16
                     * ((frame & 63) & 7), py - 16
                     * ((frame & 63) >> 3),
                     Graphics.TOP | Graphics.LEFT);

        return;
      } 
      
      baseFrame = tileIndices[frameIdx];
      
      g.drawImage(tileImages[baseFrame >> 6], px - 16
                   * ((baseFrame & 63) & 7), py - 16
                   * ((baseFrame & 63) >> 3),
                   Graphics.TOP | Graphics.LEFT);
    } 
  }

  private void drawActorSprite(Graphics g,
                   Actor1 actor,
                   int px,int py)
  {
    if (actor.active && actor.actorId != -1)
    {
      int h,baseY;

      // The cell's height nibble lifts or lowers the sprite; values above 11 wrap to negatives, 12
      // to 15 becoming -3 to 0.
      if ((h = tileData[(actor.tileX + actor.tileY * mapCols) * 4] >> 4 & 0xF) > 11)
      {
        h -= 15;
      } 
      
      baseY = py + (16 - h);

      Icon icon;

      if ((icon = Actor1.iconOf(actor.actorId)) != null)
      {
        icon.draw(g, actor.spriteParams, px, baseY,
        actor.facing, GameCore2.frameCounter);
        
        // Stores the sprite height for the label, icon and bubble placement in paint.
        actor.heightPx = icon.height;
      }
      else
      {
        // fallback sprite once loading has taken too long
        if (GameCore2.frameCounter > startTick + 50)
        {
          icon = Actor1.iconOf(20);
          // Icon 20 with a fixed parameter set stands in for sprites that have not loaded within
          // 50 frames of the map load.
          icon.draw(g, new int[] { 11, 201, 301, 0, 0, 0, 101 }, px, baseY, 0, GameCore2.frameCounter);

          actor.heightPx = icon.height;
        } 
      } 
    } 
  }

  /**
   * Draws one or two name lines above an actor, each as a black copy offset by 1 px plus the
   * coloured text. Which actors get labels depends on GameCore2.stateByte.
   */
  private void drawActorLabel(Graphics g, 
                  Actor1 npc, 
                  int px,int py)
  {
    if (tileData == null)
    {
      return;
    } 

    int h,y;

    if ((h = tileData[(npc.tileX + npc.tileY * mapCols) * 4] 
         >> 4
         & 0xF) > 11)
    {
      h -= 15;
    } 
    
    y = (py + (12 - h)) - npc.heightPx - GameCore2.fontHeight + 5;

    // State 0 gives the player two lines and NPCs (actorType ≥ 1000) one; other actors get none.
    if (GameCore2.stateByte == 0)
    {
      if (npc == player)
      {
        if (npc.nameTexts[0] != null)
        {
          GameCore2.drawText(g, px + 9, y + 1, npc.nameTexts[0],
                  0, Graphics.TOP | Graphics.HCENTER);
          GameCore2.drawText(g, px + 8, y, npc.nameTexts[0],
                  npc.nameColors[0], 
                  Graphics.TOP | Graphics.HCENTER);
        } 

        if (npc.nameTexts[1] != null)
        {
          GameCore2.drawText(g, px + 9, y + 1 - GameCore2.fontHeight, npc.nameTexts[1],
                  0, Graphics.TOP | Graphics.HCENTER);
          GameCore2.drawText(g, px + 8, y - GameCore2.fontHeight, npc.nameTexts[1],
                  npc.nameColors[1],
                  Graphics.TOP | Graphics.HCENTER);
        } 
      }
      else if (npc.actorType >= 1000)
      {
        if (npc.nameTexts[0] != null)
        {
          GameCore2.drawText(g, px + 9, y + 1, npc.nameTexts[0],
                  0, Graphics.TOP | Graphics.HCENTER);
          GameCore2.drawText(g, px + 8, y, npc.nameTexts[0],
                  npc.nameColors[0], 
                  Graphics.TOP | Graphics.HCENTER);
        } 
      } 
    }
    else if (GameCore2.stateByte == 1)
    {
      // State 1 gives actors below 1000 two lines and all others one; other state values draw
      // nothing.
      if (npc.actorType < 1000)
      {
        if (npc.nameTexts[0] != null)
        {
          GameCore2.drawText(g, px + 9, y + 1, npc.nameTexts[0],
                  0, Graphics.TOP | Graphics.HCENTER);
          GameCore2.drawText(g, px + 8, y, npc.nameTexts[0],
                  npc.nameColors[0], 
                  Graphics.TOP | Graphics.HCENTER);
        } 

        if (npc.nameTexts[1] != null)
        {
          GameCore2.drawText(g, px + 9, y + 1 - GameCore2.fontHeight, npc.nameTexts[1],
                  0, Graphics.TOP | Graphics.HCENTER);
          GameCore2.drawText(g, px + 8, y - GameCore2.fontHeight, npc.nameTexts[1],
                  npc.nameColors[1], 
                  Graphics.TOP | Graphics.HCENTER);
        } 
      }
      else
      {
        if (npc.nameTexts[0] != null)
        {
          GameCore2.drawText(g, px + 9, y + 1, npc.nameTexts[0],
                  0, Graphics.TOP | Graphics.HCENTER);
          GameCore2.drawText(g, px + 8, y, npc.nameTexts[0],
                  npc.nameColors[0], 
                  Graphics.TOP | Graphics.HCENTER);
        } 
      } 
    } 
  }


  /**
   * Loads a map and resets the walk and interaction state. A stop (-4) survives the load, and the
   * overlay either ends phase 1 or starts phase 5.
   */
  private void loadMapData(byte[] data)
  {
    loadMap(data);

    if (walkMode != -4)
    {
      walkMode = 0;
    } 
    
    lastActionTick = -1;
    GameCore2.sceneController.pendingText = null;

    monsterId = 0;
    GameCore2.inputLocked = false;
    
    if (GameCore2.instance.overlay.phase == 1 && GameCore2.instance.overlay.active)
    {
      GameCore2.instance.overlay.startPhaseFlagged(0, false);

      return;
    }

    GameCore2.instance.overlay.startPhaseFlagged(5, false);
  }

  /**
   * Moves the actor one half-tile cell toward its target, x before y, staying inside the map
   * (cells 0 to (cols-1)*2). It always returns 2.
   */
  private byte stepActor(Actor1 actor)
  {
    if (actor.targetX < actor.cellX)
    {
      if (actor.cellX <= 0)
      {
        return 2;
      } 
      
      actor.cellX--;
      actor.tileX = actor.cellX / 2;
    }
    else
    {
      if (actor.targetX > actor.cellX)
      {
        // A right move faces 4; vertical moves face 4 when already facing 3 or 4, else 2; a left
        // move faces 2 after the step.
        if (actor.cellX < (mapCols - 1) * 2)
        {
          actor.cellX++;
          actor.tileX = actor.cellX / 2;
          actor.facing = 4;
        } 
        
        return 2;
      } 
      
      if (actor.targetY < actor.cellY)
      {
        if (actor.cellY > 0)
        {
          actor.cellY--;
          actor.tileY = actor.cellY / 2;

          if (actor.facing == 3 || actor.facing == 4)
          {
            actor.facing = 4;
          }
          else
          {
            actor.facing = 2;
          } 
        } 

        return 2;
      } 
      
      if (actor.targetY > actor.cellY)
      {
        if (actor.cellY < (mapRows - 1) * 2)
        {
          actor.cellY++;
          actor.tileY = actor.cellY / 2;

          if (actor.facing == 3 || actor.facing == 4)
          {
            actor.facing = 4;
          }
          else
          {
            actor.facing = 2;
          } 
        } 

        return 2;
      } 

      return 2;
    }

    actor.facing = 2;

    return 2;
  }

  /**
   * Snaps an actor onto a tile with no walking left to do; existing extraText is emptied.
   */
  private static byte placeActor(Actor1 actor, int tileX, int tileY)
  {
    actor.tileX = tileX;
    actor.tileY = tileY;
    
    actor.targetX = tileX * 2;
    actor.targetY = tileY * 2;
    actor.cellX = actor.targetX;
    actor.cellY = actor.targetY;
    
    if (actor.extraText != null)
    {
      actor.extraText = "";
    } 
    
    return 1;
  }

  private void removeActorById(int actorId)
  {
    // Removes the first match from the front, whereas findActor returns the last match.
    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);
      
      if (actor.actorType == actorId)
      {
        actors.removeElementAt(i);

        return;
      } 
    }
  }

  /**
   * Clamps the scroll to [0, map size minus view]; a map smaller than the view has view equal to
   * map size, so the scroll stays 0.
   */
  private void setScroll(int x, int y)
  {
    scrollX = x;
    scrollY = y;

    if (scrollX < 0)
    {
      scrollX = 0;
    }
    else if (scrollX > mapCols * 16 - viewWidth)
    {
      scrollX = mapCols * 16 - viewWidth;
    } 

    if (scrollY < 0)
    {
      scrollY = 0;

      return;
    } 
    
    if (scrollY > mapRows * 16 - viewHeight)
    {
      scrollY = mapRows * 16 - viewHeight;
    } 
  }

  private void centerOn(Actor1 actor)
  {
    // Centres on the actor's tile, not its half-tile cell.
    setScroll((actor.tileX * 16) - viewWidth / 2, actor.tileY * 16
          - viewHeight / 2);

    redrawBuffer(scrollX, scrollY);

    // Syncing the previous scroll stops drawTiles from shifting the freshly drawn buffer.
    prevScrollX = scrollX;
    prevScrollY = scrollY;
  }

  private Actor1 findActor(int actorId)
  {
    for(int i = actors.size() - 1; i >= 0; i--)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);
      
      if (actor.actorType == actorId)
      {
        return actor;
      } 
    } 
    
    return null;
  }

  /**
   * Takes half-tile cell coordinates. Odd cells are rejected unless x or y is 2 or less; otherwise
   * the first NPC on that tile is handled as in checkNpcHit, without a distance check.
   */
  public final boolean tryInteract(int x, int y)
  {
    if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
    {
      return false;
    }
    
    for(int i = 0; i < actors.size(); i++)
    {
      Actor1 actor = (Actor1)actors.elementAt(i);

      if (actor.tileX == x / 2
          && actor.tileY == y / 2
          && actor.actorType >= 1000)
      {
        String dialog = actor.getDialog();

        GameCore2.lastPointerPos = null;
        lastActionTick = -1;

        if (dialog != null)
        {
          if (GameCore2.sceneController.activeMenus.size() == 0)
          {
            GameCore2.messageQueue.addElement(dialog);
          } 
        }
        else
        {
          GameCore2.inputLocked = true;
          GameCore2.handleCommand("o 1 " + actor.actorType);

          GameCore2.toastTimer = 60;
        } 

        return true;
      } 
    } 
    
    return false;
  }

  /**
   * Returns the zone value at the cell's tile if it triggers, else 0. Values from 1001 to 4999
   * trigger with any facing. Directional ranges need a matching facing: 5000-5999 facing 1,
   * 6000-7999 facing 6, 8000-11999 facing 2, 12000-19999 facing 5.
   */
  public final int getCellTrigger(int x,int y,int facing)
  {
    if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
    {
      short zone;

      x /= 2;
      y /= 2;

      for(int i = 0; i < collisionData.length / 4; i++)
      {
        if (collisionData[(i << 2)] == x
            && collisionData[(i << 2) + 1] == y)
        {
          if ((zone = (short)((collisionData[(i << 2) + 2] & 0xFF)
                   + ((collisionData[(i << 2) + 3] & 0xFF) << 8))) > 1000
              && zone < 5000)
          {
            return zone;
          } 
            
          // directional triggers: the range tells the facing needed
          if (zone >= 5000 && zone < 20000)
          {
            if (facing == 5 && zone >= 12000)
            {
              return zone;
            }
            
            if (facing == 2 && (zone >= 8000 && zone < 12000))
            {
              return zone;
            }
            
            if (facing == 6 && (zone >= 6000 && zone < 8000))
            {
              return zone;
            }
            
            if (facing == 1 && (zone >= 5000 && zone < 6000))
            {
              return zone;
            } 
          } 
        } 
      } 

      return 0;
    } 

    return 0;
  }

  /**
   * Returns the "<r>tns" text whose key equals the cell's zone value divided by 100 (e.g. 1234
   * gives key 12), or null. Same cell rule as getCellTrigger.
   */
  private String getCellText(int x, int y)
  {
    if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
    {
      x /= 2;
      y /= 2;

      if (collisionData == null)
      {
        return null;
      } 
      
      for(int i = 0; i < collisionData.length / 4; i++)
      {
        if (collisionData[(i << 2)] == x && collisionData[(i << 2) + 1] == y)
        {
          Integer value = new Integer((collisionData[(i << 2) + 2] & 0xFF)
                                + ((collisionData[(i << 2) + 3] & 0xFF) << 8));

          for(int a = 0; a < textPairs.size(); a += 2)
          {
            if (textPairs.elementAt(a).equals(new Integer(value
                                       .intValue() / 100)))
            {
              return (String)textPairs
                  .elementAt(a + 1);
            } 
          } 

          return null;
        } 
      } 

      return null;
    } 

    return null;
  }

  private static byte mapDirection(int dir)
  {    
    // 0, 2 and 6 become 3, and 4 becomes 1; all other values pass through.
    switch(dir)
    {
    case 0:
    case 2:
    case 6:
      return 3;

    case 4:
      return 1;

    default:
      return (byte)dir;
    } 
  }

  // 127 prefixes a two-byte little-endian value, smaller bytes are the value itself
  private int readValue(byte[] data,int pos)
  {
    // e.g. 127, 0x34, 0x12 reads 0x1234 = 4660 and advances 3 bytes. Other bytes are returned
    // signed, so 0xFF reads as -1, which type 7 chunks use for "keep position".
    if (data[pos] == 127)
    {
      readPos = pos + 3;

      return ((data[pos + 2] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
    } 
    
    if (data[pos] < 127)
    {
      readPos = pos + 1;
      
      return data[pos];
    } 
    
    return -1;
  }

  private String readString(byte[] data,int pos)
  {
    try
    {
      // The length byte is 128 plus the byte count plus 1. For 133, 4 bytes are decoded and
      // readPos moves 6 past pos; on failure it returns "" without moving readPos.
      byte[] buf = new byte[(data[pos] & 0xFF) - 128 - 1];
      
      System.arraycopy(data, pos + 1, buf, 0, (data[pos] & 0xFF) - 128 - 1);
      
      readPos = pos + (data[pos] & 0xFF) - 128 + 1;

      return new String(buf, "UTF-8");
    } 
    catch (Exception e3)
    {
    }
    
    return "";
  }

  private static int paletteColor(int idx)
  {
    int[] pal = { 16777215, 16776960, 65535, 65280, 0xff00ff, 0xc0c0c0, 0xff0000, 0xff };

    // The index wraps modulo 8.
    return pal[idx % 8];
  }

  private static void sortActorsByY(Vector actors)
  {
    int count = actors.size();
    
    // Selection sort by ascending cellY, performed in place on the shared actor list.
    for(int i = 0; i < count - 1; i++)
    {
      int minIdx = i;
      int swapIdx = i;
      Actor1 minActor = (Actor1)actors.elementAt(minIdx);
      
      for(int j = i + 1; j < count; j++)
      {
        Actor1 actor = (Actor1)actors.elementAt(j);
        
        if (minActor.cellY > actor.cellY)
        {
          minActor = actor;
          swapIdx = j;
        } 
      }

      if (minIdx != swapIdx)
      {
        Actor1 tmp = (Actor1)actors.elementAt(minIdx);
        
        actors.setElementAt(minActor, minIdx);
        actors.setElementAt(tmp, swapIdx);
      } 
    }
  }

  /**
   * Draws the top-right subtitle, the clock, the alert icon and the stat cards. Unless a ListMenu2
   * is open, it also draws the progress bar and the soft keys.
   */
  private void drawHud(Graphics g)
  {
    g.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);

    if (GameCore2.sceneController.subtitle != null)
    {
      int textW = GameCore2.font.stringWidth(GameCore2.sceneController.subtitle);

      GameCore2.instance.fillTiled(g, "tou7", GameCore2.screenWidth - textW - 6,
                      0, textW + 6, GameCore2.fontHeight);
      
      g.drawImage(titleImage, GameCore2.screenWidth - 11 - textW,GameCore2.fontHeight - 6, 0);
      
      g.setColor(0);
      g.drawString(GameCore2.sceneController.subtitle, GameCore2.screenWidth - 1, 1,
      Graphics.TOP | Graphics.RIGHT);
    
      g.setColor(0xffffff);
      g.drawString(GameCore2.sceneController.subtitle, GameCore2.screenWidth - 2, 0,
      Graphics.TOP | Graphics.RIGHT);
    } 

    // Zero-padded clock, e.g. 9 and 5 give "09:05".
    String timeStr = "";
    
    if (GameCore2.clockHour < 10)
    {
      timeStr = "0";
    } 
    
    timeStr = timeStr + GameCore2.clockHour + ":";
    
    if (GameCore2.clockMinute < 10)
    {
      timeStr = timeStr + "0";
    } 
    
    timeStr = timeStr + GameCore2.clockMinute;

    GameCore2.instance.drawNumberString(g, GameCore2.screenWidth - 37,
                  GameCore2.fontHeight + 5, timeStr, 0, -1);

    if (GameCore2.sceneController.status.alertCount > 0)
    {
      // The alert icon alternates between slot icons 23 and 42 every 4 frames.
      if (GameCore2.frameCounter % 8 > 3)
      {
        GameCore2.instance.drawSlotIcon(g, GameCore2.screenWidth - 20,
                GameCore2.fontHeight + 10,23);
      }
      else
      {
        GameCore2.instance.drawSlotIcon(g,GameCore2.screenWidth - 20,
                GameCore2.fontHeight + 10,42);
      } 
    } 

    boolean inMenu = false;

    for(int i = 0; i < GameCore2.sceneController.activeMenus.size(); i++)
    {
      if (GameCore2.sceneController.activeMenus.elementAt(i) instanceof ListMenu2)
      {
        inMenu = true;
        
        break;
      } 
    }

    if (GameCore2.sceneController.lineTexts != null)
    {
      g.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);

      if (GameCore2.sceneController.lineTexts[0].length() > 0)
      {
        // Row 0 fills the left card at x 0, row 1 a second card at x 80 without a sub-icon, and
        // rows from 2 on stack right-style cards from y 50 every 35 px.
        drawLeftStatCard(
           g, 0, 0, 
           GameCore2.sceneController.lineValues[0][0],
           GameCore2.sceneController.lineValues[0][1],
           "" + GameCore2.sceneController.lineValues[0][2],
           GameCore2.sceneController.lineValues[0][3],
           GameCore2.sceneController.lineValues[0][4]);
      } 

      if (GameCore2.sceneController.lineTexts.length > 1
          && GameCore2.sceneController.lineTexts[1] != null)
      {
        drawLeftStatCard(
           g, 80, 0, 
           GameCore2.sceneController.lineValues[1][0], -1,
           "" + GameCore2.sceneController.lineValues[1][1],
           GameCore2.sceneController.lineValues[1][2],
           GameCore2.sceneController.lineValues[1][3]);
      } 

      int cardOffY = 0;

      for(int i = 2; i < GameCore2.sceneController.lineValues.length; i++)
      {
        drawRightStatCard(
          g, 0, 50 + cardOffY,
          GameCore2.sceneController.lineValues[i][0],
          GameCore2.sceneController.lineValues[i][1],
          "" + GameCore2.sceneController.lineValues[i][2],
          GameCore2.sceneController.lineValues[i][3],
          GameCore2.sceneController.lineValues[i][4]);
        
        cardOffY += 35;
      }

      if (inMenu)
      {
        return;
      }

      // Row 0 slot 5 is a percentage, with -1 meaning no bar.
      int barValue = GameCore2.sceneController.lineValues[0][5];

      if (barValue != -1)
      {
        int barWidth = GameCore2.screenWidth - 2
                  * GameCore2.textWidth - 40;
        int barY = GameCore2.screenHeight - 9;

        g.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
        g.setColor(2700609);
        g.fillRect(GameCore2.textWidth + 20, barY, barWidth, 8);

        for(int i = 0; i < GameCore2.touchColors.length; i++)
        {
          g.setColor(GameCore2.touchColors[i]);
          g.drawLine(GameCore2.textWidth + 20, barY + i, 
               GameCore2.screenWidth
                     - GameCore2.textWidth
                     - 20, barY + i);

          g.drawLine(GameCore2.textWidth + 20, 
               barY + 8 - i, 
               GameCore2.screenWidth
                     - GameCore2.textWidth
                     - 20, barY + 8 - i);
        }

        // The fill is the percentage of the bar width, with one tick per full 10%, e.g. 45 draws 4
        // ticks.
        int fillWidth = barValue * barWidth / 100;

        for(int i = 0; i < progressColors.length; i++)
        {
          g.setColor(progressColors[i]);
          g.fillRect(GameCore2.textWidth + 20, barY + 3 + i, 
               fillWidth - 2, 1);
        }

        int tickSpacing = barWidth / 10;
        
        g.setColor(12087308);
        
        for(int i = 1; i <= barValue / 10; i++)
        {
          g.fillRect(GameCore2.textWidth + 20 
                 + i * tickSpacing, barY + 3, 2, 3);
        }
        
        g.drawImage(chatBtnImage, GameCore2.screenWidth / 2, barY,
              Graphics.BOTTOM | Graphics.HCENTER);
      } 
    } 

    if (!inMenu)
    {
      GameCore2.instance.drawSoftKeys(g, "菜单", "系统", false);
    } 
  }

  private void drawLeftStatCard(Graphics g,
                    int x,int y,
                    int iconId,int iconSubId,
                    String value,int percentA,int percentB)
  {
    // Values are zero-padded to 3 digits, e.g. "7" becomes "007".
    while (value.length() < 3)
    {
      value = "0" + value;
    } 

    g.drawImage(btn1Image, x, y, 0);

    Icon icon;

    if ((icon = Actor1.iconOf(iconId)) != null)
    {
      if (iconSubId != -1)
      {
        menuIcons[0] = iconId;
        menuIcons[1] = iconSubId;
        
        icon.draw(g, menuIcons, x + 20, y + 35, 0, 0);
      }
      else
      {
        icon.draw(g, null, x + 20, y + 35, 0, 0);
      } 
    } 

    drawDigits(g, x + 30, y + 35, value);

    g.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
    g.setColor(0);

    // The black bars cover the missing share from the right end, e.g. percentA 60 covers
    // (100-60)*29/100 = 11 px ending at x+63.
    int barWidth = (100 - percentA) * 29 / 100;
    
    g.fillRect(x + 63 - barWidth, y + 20, barWidth, 3);

    barWidth = (100 - percentB) * 26 / 100;
    
    g.fillRect(x + 60 - barWidth, y + 28, barWidth, 3);
  }

  private void drawRightStatCard(Graphics g,
                     int x,int y,
                     int iconId,int iconSubId,
                     String value,int percentA,int percentB)
  {
    while (value.length() < 3)
    {
      value = "0" + value;
    } 

    g.drawImage(btn2Image, x, y, 0);

    Icon icon;

    if ((icon = Actor1.iconOf(iconId)) != null)
    {
      if (iconSubId != -1)
      {
        menuIcons[0] = iconId;
        menuIcons[1] = iconSubId;

        icon.draw(g, menuIcons, x + 12, y + 27, 0, 0);
      }
      else
      {
        icon.draw(g, null, x + 12, y + 27, 0, 0);
      } 
    } 

    drawDigits(g, x + 26, y + 4, value);

    g.setClip(0,0,GameCore2.screenWidth, GameCore2.screenHeight);
    g.setColor(0);

    // Same masking as the left card, with 26 and 22 px bars.
    int barWidth = (100 - percentA) * 26 / 100;
    
    g.fillRect(x + 53 - barWidth, y + 14, barWidth, 2);

    barWidth = (100 - percentB) * 22 / 100;
    
    g.fillRect(x + 49 - barWidth, y + 21, barWidth, 2);
  }

  private void drawDigits(Graphics g, int x, int y, String value)
  {
    for(int i = 0; i < value.length(); i++)
    {
      // Each glyph is clipped to 4x5 and taken from the strip at 4 px per digit, with 5 px
      // spacing.
      g.setClip(x, y, 4, 5);
      g.drawImage(digitsImage, x - 4 * (value.charAt(i) - 48),y, 0);

      x += 5;
    } 
  }

  public static void staticClinitSuperClone()
  {
    // Repeats the static initialiser, so countdown is back to -1.
    MultiME.classLoaded("aa");
    countdown = -1;
  }

  public static void staticSuperCleaningRoutine()
  {
    // Zeroing scrollLimit makes the next constructor reapply its defaults; countdown is left at 0
    // here rather than -1.
    scrollLimit = 0;
    scrollMaxY = 0;

    mapBuffer = null;
    backBuffer = null;
    bufferDirty = false;

    tileImages = null;

    player = null;

    countdown = 0;
    countdownMax = 0;
  }
}
