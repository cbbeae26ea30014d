/*
 * Runs one map scene: it loads a binary map, moves and draws the actors on it, and carries out
 * scripted and incoming commands. loadMap unpacks a map blob into tile sets, a tile table,
 * animation records, 4-byte trigger records and a 4-byte-per-cell tile grid, and every drawing
 * helper reads that state back. Each tick getSize updates actors and turns key codes into messages
 * or player moves, and transform turns touches into the same key codes. selectIndex drains a queue
 * of byte chunks and text commands through parseChunk and runCommand, and these change actors,
 * tiles, triggers and the scripted sequence that stepMovePlan plays through. The static fields
 * (the two screen buffers, the shared tile sheets, the player and the countdown) outlive an
 * instance until staticSuperCleaningRoutine resets them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Screen object for the map scene. Each instance holds the current map and its actors, while the
 * double buffer, the tile sheets and the player reference are static and shared by every instance.
 */
public final class MapView2 implements Renderer4 {

	/**
	 * Frame counter value at the last loadMap. drawActorSprite waits until 50 frames after it
	 * before it draws a fallback sprite for an actor whose own sprite is not found.
	 */
	public int loadTick;

	/**
	 * Zero means the statics have not been set up yet. The first constructor call sets this to
	 * -killCycle, and staticSuperCleaningRoutine puts it back to zero.
	 */
	public static int scrollMinX = 0;

	/**
	 * Set to 200 by the first constructor call and to value*1000/150 by "<r>killcycle ". For
	 * example, a value of 3 gives 20.
	 */
	public static int killCycle = 0;

	/**
	 * Map width in 16-pixel cells, from byte 18 of the map blob. tileData stores 4 bytes per cell
	 * in row-major order, so cell (x, y) starts at (y*mapWidth + x)*4.
	 */
	public byte mapWidth;

	public byte mapHeight;

	/**
	 * Width of the visible map area in pixels, equal to the smaller of the map's pixel width and
	 * the screen width. It bounds both culling and camera clamping.
	 */
	public int viewWidth;

	public int viewHeight;

	/**
	 * Actor5 objects of the current map. draw re-sorts this list by tileY each frame, so positions
	 * in it are not stable.
	 */
	public Vector entities;

	/**
	 * npcId of the actor the camera follows and the arrow keys move. It is set by "<r>walk" and
	 * "<r>follow".
	 */
	public short targetId;

	/**
	 * Frame of the last directional action, or -1 when there is none. getSize and transform use it
	 * to repeat a step while a key or pointer is held.
	 */
	public volatile int lastActionTick;

	/**
	 * Spare screen-sized image. drawMapLayers draws the scrolled map into it and then swaps it
	 * with frameBuffer.
	 */
	public static Image backBuffer;

	public Graphics bufferGraphics;

	/**
	 * Holds the map rendered for (lastCameraX, lastCameraY). Only tiles exposed by scrolling are
	 * redrawn into it.
	 */
	public static Image frameBuffer;

	/**
	 * Stays true from construction until renderMapToBuffer has filled frameBuffer. While it is
	 * true, drawMapLayers draws no map.
	 */
	public static boolean bufferDirty = false;

	public Graphics frameGraphics;

	/**
	 * 0 lets the arrow keys move the player. "<r>follow" sets -3 and "<r>stop" sets -4, and
	 * loadAndStart keeps -4 across map loads.
	 */
	public byte walkMode;

	public int monsterId;

	/**
	 * Read position shared by readUtf8 and readVarInt. Each call moves it past what it read, and
	 * callers pass it back in as the next offset.
	 */
	public int parseCursor;

	/**
	 * Map pixel shown at the top-left of the view. clampCamera keeps it in the range 0 to map
	 * pixels minus view size.
	 */
	public int cameraX;

	public int cameraY;

	/**
	 * Camera position that frameBuffer was last rendered for. drawMapLayers scrolls by the
	 * difference between this and cameraX/cameraY.
	 */
	public int lastCameraX;

	public int lastCameraY;

	/**
	 * One TileImage per tile-set entry. Cells whose low nibble is below 15 draw from here.
	 */
	public TileImage[] tileSets;

	/**
	 * Eight shared tile sheets, each holding 64 tiles of 16 pixels in an 8-column grid. Index >> 6
	 * picks the sheet, and the low 6 bits pick the column (bits 0-2) and the row (bits 3-5).
	 */
	public static Image[] tileImages;

	/**
	 * For each tile-table entry, the number of extra animation frames; 0 means the tile is static.
	 */
	public byte[] tileFrames;

	/**
	 * For each tile-table entry, a tile number. Values below 512 address tileImages, and values of
	 * 512 and above address extraImages in horizontal strips of 16 tiles.
	 */
	public short[] tileIndices;

	public Image[] extraImages;

	/**
	 * 12-byte animation records. Byte 0 is rewritten to an index into animImages, bytes 4-5 and
	 * 6-7 hold little-endian x and y, bytes 8-9 the size, byte 10 the visibility flag and byte 11
	 * the id.
	 */
	public byte[] animData;

	/**
	 * Alternating entries: an Integer blob offset, then the Image decoded from it. This lets
	 * records that share an offset share one decoded image.
	 */
	public Vector animImages;

	/**
	 * 4-byte trigger records: cell x, cell y, then a little-endian 16-bit code.
	 */
	public byte[] triggers;

	/**
	 * Alternating Integer keys and String labels from "<r>tns". findLabelAt matches a key against
	 * a trigger code divided by 100.
	 */
	public Vector labelList = new Vector();

	/**
	 * Label for the player's cell. It is recomputed only when the player stands on a cell
	 * boundary, so it holds its value during a step.
	 */
	public String currentMessage;

	public byte[] tileData;

	/**
	 * Cells whose base or overlay tile animates while drawn under the actors. drawMarkers redraws
	 * them each frame over the cached map so they keep moving.
	 */
	public Vector walkableCells;

	/**
	 * Pending animation move set by "<r>anim": record id, mode, target x, target y. A mode of 0
	 * steps 8 pixels per axis per frame; any other mode jumps straight to the target.
	 */
	public int[] animParams;

	public static Actor5 player;

	public int offsetX;

	public int offsetY;

	/**
	 * Queued "<a>" script commands. A non-null value means a scripted sequence is running, which
	 * pauses normal input.
	 */
	public Vector pendingCommands;

	/**
	 * Current script step: element 0 is its kind (1 shake, 2 camera pan, 3 text wait, 4 plain
	 * wait, 5 action) and element 1 is its remaining tick count. Pans also store the target x and
	 * y in elements 2 and 3.
	 */
	public int[] movePlan;

	/**
	 * Argument for the "storyend" message sent when the script queue empties. It is cleared after
	 * use.
	 */
	public String storyEnd;

	public Image dialogIcon;

	/**
	 * Image name drawn tiled over the whole scene, set by script command 't'.
	 */
	public String overlayId;

	/**
	 * Countdown in frames set by "<r>wait", with -1 meaning idle. messageTotal keeps its starting
	 * value so the progress bar can be scaled.
	 */
	public static int messageTimer;

	public static int messageTotal;

	/**
	 * Message sent, with input unlocked, once the countdown has run out.
	 */
	public String pendingMessage;

	/**
	 * Caption shown during the countdown. Its first '*' is replaced by the remaining count.
	 */
	public String messageText;

	/**
	 * Random offset currently applied to MainCanvas4.bufferGraphics by a shake step. It is
	 * translated back before a new one is applied.
	 */
	public int shakeX;

	public int shakeY;

	public boolean showDialogIcon = true;

	public Image titleImage;

	public Image buttonImage1;

	public Image chatImage;

	public Image buttonImage2;

	/**
	 * Scroll counter for a label too wide to fit. It grows by one each frame and is reset when the
	 * player leaves any labelled cell.
	 */
	public int clickCount;

	/**
	 * Scratch argument array for drawing card sprites; only its first two slots are written.
	 */
	public int[] iconIds = new int[7];

	/**
	 * Colors of the three fill lines of the HUD progress bar.
	 */
	public int[] barColors = {
			16751913, 16767744, 16345600
	};

	/**
	 * Strip of digit glyphs spaced 4 pixels apart, used by drawNumber.
	 */
	public Image numberFont;

	static {
		MultiME.classLoaded("os");
		messageTimer = -1;
	}

	/**
	 * Fixes the screen at 240x259 and loads the HUD images. It creates the two shared screen
	 * buffers only if they do not exist yet. bufferDirty is set so nothing of the map is drawn
	 * until a map is rendered into frameBuffer.
	 */
	public MapView2() {
		MainCanvas4.screenWidth = 240;
		MainCanvas4.screenHeight = 259;
		entities = new Vector();
		walkableCells = new Vector();
		// Only the first construction after staticSuperCleaningRoutine seeds killCycle and
		// scrollMinX.
		if (scrollMinX == 0) {
			killCycle = 200;
			scrollMinX = -killCycle;
		}
		titleImage = MainCanvas4.loadImage("title");
		buttonImage2 = MainCanvas4.loadImage("b2");
		buttonImage1 = MainCanvas4.loadImage("b1");
		chatImage = MainCanvas4.loadImage("chat");
		numberFont = MainCanvas4.loadImage("snum");
		if (frameBuffer == null)
			frameBuffer = Image.createImage(
					MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		if (backBuffer == null)
			backBuffer = Image.createImage(
					MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		bufferDirty = true;
	}

	/**
	 * Loads the eight shared tile sheets once; later calls do nothing while tileImages is set.
	 * Each resource is passed through MainCanvas4.scrambleBytes, keyed by the low byte of its
	 * length, before it is decoded.
	 */
	private static void loadTileImages() {
		if (tileImages == null) {
			tileImages = new Image[8];
			for (int i = 0; i < 8; i++) {
				String path = "/d/" + i + ".dat";
				byte[] data = MainCanvas4.readResource(path);
				MainCanvas4.scrambleBytes(data, (byte) (data.length & 0xFF));
				tileImages[i] = Image.createImage(data, 0, data.length);
			}
		}
	}

	/**
	 * Parses a map blob whose header holds counts and 16-bit little-endian offsets to its
	 * sections, and whose tile grid starts at byte 20. Each section replaces the matching field,
	 * so no part of the previous map survives. The method also works out the view size and the
	 * centering margins. Example: bytes 4-5 of 0x10, 0x02 give a tile-set table at 16 + 512 = 528.
	 */
	private void loadMap(byte[] data) {
		loadTick = MainCanvas4.frameCounter;
		loadTileImages();
		entities.removeAllElements();
		walkableCells.removeAllElements();
		animData = new byte[0];
		animImages = null;
		// The low nibble of byte 2 gives up to 15 tile sets. Each table entry is 4 bytes: offset,
		// then length.
		int tileSetCount = data[2] & 0x0F;
		int tableLow;
		int tileSetOffset = ((tableLow = data[4] & 0xFF) + ((data[5] & 0xFF) << 8));
		tileSets = new TileImage[tileSetCount];
		for (int t = 0; t < tileSetCount; t++) {
			int offsetLow;
			int tileOffset = ((offsetLow = data[tileSetOffset + 4 * t] & 0xFF) + ((data[tileSetOffset + 4 * t + 1] & 0xFF) << 8));
			int lengthLow;
			int tileLength = ((lengthLow = data[tileSetOffset + 4 * t + 2] & 0xFF) + ((data[tileSetOffset + 4 * t + 3] & 0xFF) << 8));
			// an offset of 0 means the tile set lives in its own resource file
			if (tileOffset == 0) {
				// Here the length field is a file number, and the first two bytes of that file are
				// skipped.
				byte[] tileBytes = MainCanvas4.readResource("/d/"
						+ tileLength + ".tij");
				tileSets[t] = new TileImage(tileBytes, 2, tileBytes.length - 2);
			} else {
				tileSets[t] = new TileImage(data, tileOffset, tileLength);
			}
		}
		// Each tile-table entry is 3 bytes: the animation frame count, then a 16-bit tile number.
		int tileCount = data[6] & 0xFF;
		int tileMapLow;
		int tileMapOffset = ((tileMapLow = data[8] & 0xFF) + ((data[9] & 0xFF) << 8));
		tileFrames = new byte[tileCount];
		tileIndices = new short[tileCount];
		short maxIndex = 0;
		for (int t = 0; t < tileCount; t++) {
			tileFrames[t] = data[tileMapOffset + t * 3];
			tileIndices[t] = (short) (data[tileMapOffset + t * 3 + 1] & 0xFF);
			tileIndices[t] += (data[tileMapOffset + t * 3 + 2] & 0xFF) << 8;
			if (tileIndices[t] > maxIndex)
				maxIndex = tileIndices[t];
		}
		// Tile numbers of 512 and above need extra strip images of 16 tiles each, so the count is
		// rounded up. Example: a maximum of 530 gives 19 tiles, which is 1 strip plus a remainder
		// of 3, so 2 strips.
		if (maxIndex >= 512) {
			int sheetCount = (maxIndex - 512 + 1) / 16;
			if ((maxIndex - 512 + 1) % 16 != 0)
				sheetCount++;
			extraImages = new Image[sheetCount];
			// The strip table follows right after the tile table and uses 4-byte offset/length
			// entries.
			int sheetTable = tileMapOffset + tileCount * 3;
			for (int k = 0; k < sheetCount; k++) {
				int offsetLowBits;
				int sheetOffset = ((offsetLowBits = data[sheetTable + 4 * k] & 0xFF) + ((data[sheetTable + 4 * k + 1] & 0xFF) << 8));
				int lengthLowBits;
				int sheetLength = ((lengthLowBits = data[sheetTable + 4 * k + 2] & 0xFF) + ((data[sheetTable + 4 * k + 3] & 0xFF) << 8));
				extraImages[k] = Image.createImage(data, sheetOffset,
						sheetLength);
			}
		} else {
			extraImages = null;
		}
		int animCount;
		if ((animCount = data[10] & 0xFF) > 0) {
			animImages = new Vector();
			int animBase;
			int animOffset = ((animBase = data[12] & 0xFF) + ((data[13] & 0xFF) << 8));
			// Records are copied whole first, and then byte 0 of each is overwritten with its
			// image's slot in animImages.
			animData = new byte[animCount * 12];
			System.arraycopy(data, animOffset, animData, 0, animData.length);
			int a;
			for (a = 0; a < animCount; a++) {
				int imageOffsetLow;
				int imageOffset = ((imageOffsetLow = data[animOffset + a * 12] & 0xFF) + ((data[animOffset
						+ a * 12 + 1] & 0xFF) << 8));
				int imageLengthLow;
				int imageLength = ((imageLengthLow = data[animOffset + a * 12 + 2] & 0xFF) + ((data[animOffset
						+ a * 12 + 3] & 0xFF) << 8));
				int found = 0;
				// animImages holds offset/image pairs, so k steps by 2 and k+1 is the matching
				// image. Example: a second record at an already-seen offset stored at k=2 gets
				// byte 0 = 3.
				for (int k = 0; k < animImages.size(); k += 2) {
					if (imageOffset == ((Integer) animImages.elementAt(k))
							.intValue()) {
						animData[a * 12] = (byte) (k + 1);
						found = 1;
						break;
					}
				}
				if (found == 0) {
					animImages.addElement(new Integer(imageOffset));
					animImages.addElement(Image.createImage(data, imageOffset,
							imageLength));
					// size-1 is the slot of the image just added.
					animData[a * 12] = (byte) (animImages.size() - 1);
				}
			}
		}
		int triggerCount = data[14] & 0xFF;
		int triggerLow;
		int triggerOffset = (triggerLow = data[16] & 0xFF)
				+ ((data[17] & 0xFF) << 8);
		// Each trigger takes 4 bytes, so a count of 5 copies 20 bytes.
		triggers = new byte[triggerCount * 4];
		System.arraycopy(data, triggerOffset, triggers, 0, triggers.length);
		mapWidth = data[18];
		mapHeight = data[19];
		// The tile grid begins at byte 20, after the fixed header, with 4 bytes per cell.
		tileData = new byte[mapWidth * mapHeight * 4];
		System.arraycopy(data, 20, tileData, 0, tileData.length);
		// A cell is recorded at most once: when its tile set has more than one frame, or when its
		// base (byte 1) or overlay (byte 2) tile-table entry animates. The table entries count
		// only while bit 0x80 of byte 3 is clear, because a set bit makes drawTopTiles draw the
		// overlay above the actors instead.
		for (int t = 0; t < mapHeight; t++)
			for (int k = 0; k < mapWidth; k++) {
				int tileId;
				int frameIdx;
				if ((tileId = tileData[(t * mapWidth + k) * 4] & 0x0F) < 15) {
					if (tileSets[tileId].frameCount > 1) {
						byte[] pair;
						(pair = new byte[2])[0] = (byte) k;
						pair[1] = (byte) t;
						walkableCells.addElement(pair);
						continue;
					}
				} else if ((frameIdx = tileData[(t * mapWidth + k) * 4 + 1] & 0xFF) < 255
						&& (tileData[(t * mapWidth + k) * 4 + 3] & 0x80) == 0
						&& tileFrames[frameIdx] > 0) {
					byte[] pair;
					(pair = new byte[2])[0] = (byte) k;
					pair[1] = (byte) t;
					walkableCells.addElement(pair);
					continue;
				}
				if ((frameIdx = tileData[(t * mapWidth + k) * 4 + 2] & 0xFF) < 255
						&& (tileData[(t * mapWidth + k) * 4 + 3] & 0x80) == 0
						&& tileFrames[frameIdx] > 0) {
					byte[] pair;
					(pair = new byte[2])[0] = (byte) k;
					pair[1] = (byte) t;
					walkableCells.addElement(pair);
				}
			}
		// Example: a 10-cell-wide map is 160 px, so viewWidth is 160 and offsetX is (240-160)/2 =
		// 40. A map wider than the screen gets viewWidth 240 and offsetX 0.
		viewWidth = 16 * mapWidth > MainCanvas4.screenWidth ? MainCanvas4.screenWidth : 16 * mapWidth;
		viewHeight = 16 * mapHeight > MainCanvas4.screenHeight ? MainCanvas4.screenHeight : 16 * mapHeight;
		if (16 * mapHeight < MainCanvas4.screenHeight)
			offsetY = (MainCanvas4.screenHeight - 16 * mapHeight) / 2;
		else
			offsetY = 0;
		if (16 * mapWidth < MainCanvas4.screenWidth)
			offsetX = (MainCanvas4.screenWidth - 16 * mapWidth) / 2;
		else
			offsetX = 0;
		// Resets the font and full-screen clip on the shared drawing context after loading.
		MainCanvas4.bufferGraphics.setFont(MainCanvas4.font);
		MainCanvas4.bufferGraphics.setClip(0, 0,
				MainCanvas4.screenWidth, MainCanvas4.screenHeight);
	}

	/**
	 * Runs one update tick and handles one key code. It returns the key if it is still unhandled,
	 * or -1000 once used. While a script is queued it advances the script and discards the key. It
	 * then updates actors, follows the target with the camera, maps the key to a message or a
	 * player move, and manages hold-to-walk repetition.
	 */
	public final int getSize(int keyCode) {
		if (pendingCommands != null) {
			// A negative result means the queue has emptied and the sequence has ended.
			if (stepMovePlan() < 0) {
				pendingCommands = null;
				dialogIcon = null;
			}
			keyCode = -1000;
		}
		int i = 0;
		while (i < entities.size()) {
			Actor5 actor = (Actor5) entities
					.elementAt(i);
			// When not paused, only actors with npcId below 1000 update. When paused, every actor
			// updates except ids 800-849. Actors left out may still turn to a random even frame
			// (0, 2, 4 or 6) every 40 frames if marked by "<r>turn".
			if ((!MainCanvas4.pausedFlag && actor.npcId < 1000)
					|| (MainCanvas4.pausedFlag && (actor.npcId >= 850 || actor.npcId < 800))) {
				// An update result of 2 asks for one half-cell step toward the actor's target.
				if (actor.update(this) == 2)
					stepActor(actor);
				// The camera tracks the followed actor, except while a script may be panning it.
				if (actor.npcId == targetId
						&& pendingCommands == null) {
					clampCamera(actor.tileX * 8 - viewWidth / 2,
							actor.tileY * 8 - viewHeight / 2);
				}
			} else if (actor.turnPending && MainCanvas4.frameCounter % 40 == 0)
				actor.animFrame = (byte) (Math
						.abs(MainCanvas4.random.nextInt() % 4) * 2);
			i++;
		}
		if (keyCode != -1000) {
			// digit is the key minus the code of '0'. The keys 0, 1, 3, 7 and 9 go to the else
			// branch as a control message carrying the digit. The 5 key, the two soft keys (-6,
			// -7) and the MIDP UP/DOWN/LEFT/RIGHT game actions (1, 6, 2, 5) are handled here.
			int gameAction = MainCanvas4.toGameAction(keyCode);
			int digit;
			if (!MainCanvas4.inputLocked) {
				if ((digit = keyCode - 48) != 0 && digit != 1 && digit != 3
						&& digit != 7 && digit != 9) {
					if (digit == 5) {
						MainCanvas4.sendMessage(new StringBuffer().append(
								"~").append(digit).toString());
					} else if (keyCode == -6) {
						MainCanvas4.sendMessage("\u001c1");
					} else if (keyCode == -7) {
						MainCanvas4.sendMessage("\u001c0");
					} else if ((gameAction == 1 || gameAction == 6
							|| gameAction == 2 || gameAction == 5)) {
						if (player == null)
							player = findActor(targetId);
						// The player moves only when visible, in walk mode 0, and standing on its
						// target rather than mid-step.
						if (player.visible && walkMode == 0
								&& player.tileX == player.targetX
								&& player.tileY == player.targetY) {
							player.triggerAction(
									gameAction, this, true,
									MainCanvas4.actionHeld, false);
							lastActionTick = MainCanvas4.frameCounter;
						}
					}
				} else {
					MainCanvas4
							.sendMessage(new StringBuffer().append("\u001c")
									.append(String.valueOf(digit)).toString());
				}
				// Any key reaching this point counts as handled, even one that matched no branch.
				keyCode = -1000;
			} else if (MainCanvas4.controller.menuStack.size() == 0) {
				MainCanvas4.messageQueue
						.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
			}
		}
		// When the key or pointer is released, the repeat stops and the player gets one extra
		// update.
		if (!MainCanvas4.actionHeld && lastActionTick > 0
				&& MainCanvas4.frameCounter > lastActionTick) {
			lastActionTick = -1;
			if (player != null)
				player.update(this);
			keyCode = -1000;
		}
		// Hold-to-walk: starting two frames after the last action, the player's last direction is
		// triggered again whenever it reaches a cell boundary (even half-cell coordinates). Locked
		// input cancels the repeat.
		if (lastActionTick > 0 && walkMode == 0) {
			if (!MainCanvas4.inputLocked) {
				if (MainCanvas4.frameCounter > lastActionTick + 1) {
					if (player == null)
						player = findActor(targetId);
					if (player != null) {
						if (player.tileX % 2 == 0 && player.tileY % 2 == 0)
							player.triggerAction(player.lastDirection,
									this, true, false,
									false);
					}
				}
			} else
				lastActionTick = -1;
		}
		return keyCode;
	}

	/**
	 * Converts a touch point into the key code getSize expects. Keypad areas, soft-key areas,
	 * triggers and tappable objects are checked first. It returns the touch unchanged only when
	 * the touch lies exactly on the player's reference point, and null otherwise.
	 */
	public final int[] transform(int[] touch) {
		if (touch != null) {
			// The player's screen position; tileX and tileY are half-cell (8-pixel) units.
			int playerX = player.tileX * 8 + offsetX
					- cameraX;
			int playerY = player.tileY * 8 + offsetY
					- cameraY;
			int keyCode = -1000;
			int dir = -1000;
			if (MainCanvas4.handleKeypadTouch(this))
				return null;
			if (MainCanvas4.isInLeftButton(touch)) {
				getSize(-6);
			} else if (MainCanvas4.isInRightButton(touch)) {
				getSize(-7);
			}
			// A touch on the player's own 16x32 box gives no direction. It only re-arms the repeat
			// while the pointer is held.
			if (!MainCanvas4.isInRect(touch, playerX,
					playerY - 16, 16, 32)) {
				if (checkTriggerHit(touch))
					return null;
				if (checkObjectHit(touch))
					return null;
				int tx = touch[0];
				int ty;
				// The dominant axis decides the direction, and ties go vertical. Example: a touch
				// 30 px right of and 30 px above the player gives UP (1).
				if ((ty = touch[1]) < playerY
						&& Math.abs(playerX - tx) <= Math
						.abs(playerY - ty)) {
					dir = 1;
				} else if (ty > playerY
						&& Math.abs(playerX - tx) <= Math
						.abs(playerY - ty)) {
					dir = 6;
				} else if (tx < playerX
						&& Math.abs(playerX - tx) > Math
						.abs(playerY - ty)) {
					dir = 2;
				} else if (tx > playerX
						&& Math.abs(playerX - tx) > Math
						.abs(playerY - ty)) {
					dir = 5;
				} else {
					return touch;
				}
			}
			if (dir != -1000)
				keyCode = MainCanvas4.instance
						.getKeyCode(dir);
			if (keyCode != -1000)
				getSize(keyCode);
			// While the pointer stays down, recording the frame lets getSize repeat the step.
			if (MainCanvas4.pointerCurrent != null) {
				lastActionTick = MainCanvas4.frameCounter;
			}
		}
		return null;
	}

	/**
	 * Tests the touch against each trigger cell on screen. The first cell hit ends the search. It
	 * fires only if the player is within 3 cells, tap repeat is set, and the code is not a
	 * multiple of 10 (1234 fires, 1230 does not). It then locks input and sends "t l " plus the
	 * code.
	 */
	private boolean checkTriggerHit(final int[] touch) {
		for (int i = 0; i < triggers.length / 4; i++) {
			if (MainCanvas4
					.isInRect(
							touch,
							triggers[i * 4] * 16 + offsetX
									- cameraX,
							triggers[i * 4 + 1] * 16 + offsetY
									- cameraY, 16, 16)) {
				// Dividing the half-cell coordinates by 2 gives cells.
				if (Math.abs(player.tileX / 2 - triggers[i * 4]) < 3
						&& Math.abs(player.tileY / 2
						- triggers[i * 4 + 1]) < 3) {
					if (MainCanvas4.tapRepeat) {
						short code;
						if ((code = (short) ((triggers[i * 4 + 2] & 0xFF) + ((triggers[i * 4 + 3] & 0xFF) << 8))) % 10 != 0) {
							MainCanvas4.inputLocked = true;
							MainCanvas4
									.sendMessage(new StringBuffer().append(
											"t l ").append(code)
											.toString());
							return true;
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Searches from the end of entities, which after sortByY are the actors drawn frontmost, for
	 * an object (npcId 1000 or more) within 4 cells whose 16x32 box contains the touch.
	 */
	private boolean checkObjectHit(final int[] touch) {
		for (int i = entities.size() - 1; i >= 0; i--) {
			Actor5 actor = (Actor5) entities
					.elementAt(i);
			if (MainCanvas4
					.isInRect(
							touch,
							actor.posX * 16 + offsetX - cameraX,
							actor.posY * 16 + offsetY - cameraY - 16,
							16, 32)
					&& actor.npcId >= 1000
					&& Math.abs(player.tileX / 2 - actor.posX) < 4
					&& Math.abs(player.tileY / 2 - actor.posY) < 4) {
				// interact() either returns text to show, or null, in which case an "o 1 <id>"
				// message is sent and input stays locked.
				String text = actor.interact();
				// Clearing the pointer and the repeat stops this tap from also walking the player.
				MainCanvas4.pointerCurrent = null;
				lastActionTick = -1;
				if (text != null) {
					if (MainCanvas4.controller.menuStack.size() == 0)
						MainCanvas4.messageQueue.addElement(text);
				} else {
					MainCanvas4.inputLocked = true;
					MainCanvas4.sendMessage(new StringBuffer().append(
							"o 1 ").append(actor.npcId)
							.toString());
					MainCanvas4.messageTimer = 60;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Composes one frame in order: cached map, animated cells, animation records, actor sprites,
	 * top-layer tiles, name labels, overlay sprites, dialog icon, overlay image, cell label,
	 * countdown, speech tags, key image and HUD. Later layers cover earlier ones, so changing the
	 * order changes what is hidden.
	 */
	public final void draw(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);
		// One extra cell on each side covers tiles that are only partly visible.
		int startCol = cameraX / 16 - 1;
		int endCol = (cameraX + viewWidth) / 16 + 1;
		int startRow = cameraY / 16 - 1;
		int endRow = (cameraY + viewHeight) / 16 + 1;
		drawMapLayers(graphics, startCol, endCol, startRow, endRow);
		drawMarkers(graphics);
		if (animData != null)
			drawAnimations(graphics);
		// Sorting by tileY makes actors lower on screen draw later, in front.
		sortByY(entities);
		int i = 0;
		while (i < entities.size()) {
			Actor5 actor = (Actor5) entities
					.elementAt(i);
			int screenX = actor.tileX * 8 - cameraX;
			int screenY = actor.tileY * 8 - cameraY;
			// Culling uses the actor's 8-pixel position; the sprite is then drawn 8 px right and 3
			// px up from it.
			if (screenX >= -actor.spriteWidth && screenX <= viewWidth
					&& screenY >= 0 && screenY <= viewHeight) {
				drawActorSprite(graphics, actor, screenX + offsetX
						+ 8, screenY + offsetY - 3);
			}
			i++;
		}
		// Tiles flagged 0x80 in byte 3 are drawn after the sprites so they cover them.
		drawTopTiles(graphics, startCol, endCol, startRow, endRow);
		i = 0;
		while (i < entities.size()) {
			Actor5 actor = (Actor5) entities
					.elementAt(i);
			int screenX = actor.tileX * 8 - cameraX;
			int screenY = actor.tileY * 8 - cameraY;
			if (screenX >= -actor.spriteWidth && screenX <= viewWidth
					&& screenY >= 0 && screenY <= viewHeight
					&& actor.visible && actor.bubbles != null) {
				drawActorLabel(graphics, actor, screenX + offsetX,
						screenY + offsetY);
			}
			i++;
		}
		i = 0;
		// Third pass: an optional overlay sprite above each actor's head. frameOverride 127 means
		// use the actor's own animFrame.
		while (i < entities.size()) {
			Actor5 actor = (Actor5) entities
					.elementAt(i);
			int screenX = actor.tileX * 8 - cameraX;
			int screenY = actor.tileY * 8 - cameraY;
			if (screenX >= -actor.spriteWidth && screenX <= viewWidth
					&& screenY >= 0 && screenY <= viewHeight) {
				int textY = screenY
						+ (-actor.spriteHeight - MainCanvas4.fontHeight + 30);
				SpriteAnimation2 sprite;
				if (actor.overlaySprite != -1
						&& (sprite = Actor5
						.findSprite(actor.overlaySprite)) != null) {
					byte frame = actor.frameOverride == 127 ? actor.animFrame
							: actor.frameOverride;
					int labelX;
					int drawX = (labelX = screenX
							+ actor.labelOffsetX) + offsetX + 5;
					int drawY;
					// versionByte 2 uses a fixed 10 px drop; other values depend on the font
					// height.
					if (MainCanvas4.versionByte == 2)
						drawY = textY + 10 + offsetY;
					else
						drawY = textY + 16 - MainCanvas4.fontHeight
								+ offsetY;
					sprite.draw(graphics, actor.spriteArgs,
							drawX, drawY, frame,
							MainCanvas4.frameCounter);
				}
			}
			i++;
		}
		// Advances a pending "<r>anim" move one step per frame. animParams is never cleared here,
		// so the move repeats each frame.
		if (animParams != null)
			moveAnimObject(animParams, false);
		// frameCounter/3 % 2 blinks the icon with 3 frames on and 3 frames off.
		if (showDialogIcon && pendingCommands != null
				&& MainCanvas4.frameCounter / 3 % 2 == 0) {
			graphics.setClip(MainCanvas4.screenWidth / 2 - 20, 5,
					41, 20);
			graphics.drawImage(dialogIcon,
					MainCanvas4.screenWidth / 2 - 20, 5, 20);
		}
		if (overlayId != null) {
			MainCanvas4.instance.drawTiled(graphics, overlayId, 0, 0,
					MainCanvas4.screenWidth, MainCanvas4.screenHeight);
			graphics.setClip(0, 0, MainCanvas4.screenWidth,
					MainCanvas4.screenHeight);
		}
		// The label is looked up only on cell boundaries. clickCount resets when the player is on
		// a cell without a label.
		if (player != null && player.tileX % 2 == 0
				&& player.tileY % 2 == 0) {
			currentMessage = findLabelAt(player.tileX, player.tileY);
			if (currentMessage == null)
				clickCount = 0;
		}
		if (currentMessage != null) {
			int stringWidth;
			// Text wider than the screen minus 30 px scrolls as a marquee.
			if ((stringWidth = MainCanvas4.font
					.stringWidth(currentMessage)) > MainCanvas4.screenWidth - 30) {
				clickCount++;
				MainCanvas4
						.instance
						.drawTouchButton(graphics,
								0,
								MainCanvas4.screenHeight / 3
										- MainCanvas4.fontHeight - 3,
								MainCanvas4.screenWidth,
								MainCanvas4.fontHeight + 6);
				graphics.setColor(16777215);
				graphics.setClip(5, MainCanvas4.screenHeight / 3
						- MainCanvas4.fontHeight - 3,
						MainCanvas4.screenWidth - 10,
						MainCanvas4.fontHeight + 6);
				// The x position is 15 - clickCount % width. Example: width 300 and clickCount 50
				// give x = -35. The anchor is BOTTOM|LEFT.
				graphics.drawString(
						currentMessage,
						15 - clickCount % stringWidth,
						MainCanvas4.screenHeight / 3, 36);
			} else {
				MainCanvas4.instance.drawTouchButton(graphics,
						MainCanvas4.screenWidth / 2 - stringWidth / 2
								- 13, MainCanvas4.screenHeight / 3
								- MainCanvas4.fontHeight - 3,
						stringWidth + 26, MainCanvas4.fontHeight + 6);
				graphics.setColor(16777215);
				graphics.drawString(currentMessage,
						MainCanvas4.screenWidth >> 1,
						MainCanvas4.screenHeight / 3, 33);
			}
		}
		// Countdown display. The text is drawn once in black, offset by 1 px, as a shadow, then in
		// white. The "jd1" bar is revealed by a clip that grows with the elapsed time.
		if (messageTimer > 0) {
			StringBuffer buffer = new StringBuffer(messageText);
			int indexOf;
			if ((indexOf = messageText.indexOf("*")) != -1) {
				buffer.deleteCharAt(indexOf);
				// messageTimer/10 + 1 counts down in steps of ten frames. Example: 25 frames left
				// shows 3.
				buffer.insert(indexOf, messageTimer / 10 + 1);
			}
			MainCanvas4
					.instance
					.drawTiled(
							graphics,
							"tou7",
							0,
							MainCanvas4.screenHeight * 3 / 4 - 20,
							MainCanvas4.screenWidth, 25);
			graphics.setColor(0);
			graphics.drawString(buffer.toString(),
					MainCanvas4.screenWidth / 2 + 1,
					MainCanvas4.screenHeight * 3 / 4 - 2, 33);
			graphics.setColor(16777215);
			graphics.drawString(buffer.toString(),
					MainCanvas4.screenWidth / 2,
					MainCanvas4.screenHeight * 3 / 4 - 3, 33);
			graphics.drawImage(MainCanvas4.getCachedImage("jd0"),
					MainCanvas4.screenWidth / 2,
					MainCanvas4.screenHeight * 3 / 4, 33);
			// The clip width is (total - left)*87/total. Example: total 50 and left 25 give 43 px
			// of an 87 px bar.
			graphics.setClip(MainCanvas4.screenWidth / 2 - 43, 0,
					(messageTotal - messageTimer) * 87
							/ messageTotal, MainCanvas4.screenHeight);
			graphics.drawImage(MainCanvas4.getCachedImage("jd1"),
					MainCanvas4.screenWidth / 2,
					MainCanvas4.screenHeight * 3 / 4, 33);
			messageTimer--;
		} else if (pendingMessage != null) {
			messageTimer = -1;
			MainCanvas4.sendMessage(pendingMessage);
			MainCanvas4.inputLocked = false;
			messageText = null;
			pendingMessage = null;
		}
		// Fourth pass: speech tags above actors, with up to two lines in a rounded box.
		i = 0;
		while (i < entities.size()) {
			Actor5 actor = (Actor5) entities
					.elementAt(i);
			int screenY = actor.tileY * 8 - cameraY + offsetY
					- actor.spriteHeight;
			int screenX;
			if ((screenX = actor.tileX * 8 - cameraX + offsetX) >= -actor.spriteWidth
					&& screenX <= viewWidth && screenY >= 0
					&& screenY <= viewHeight) {
				if (actor.tags != null) {
					int tagX;
					// Keeps the box between 5 px from the left edge and 9 px from the right edge.
					if ((tagX = screenX - actor.tags[0].width / 2 + 8) < 5)
						tagX = 5;
					if (tagX > MainCanvas4.screenWidth
							- actor.tags[0].width - 9)
						tagX = MainCanvas4.screenWidth
								- actor.tags[0].width - 9;
					// Raises the box above any overlay sprite by its height plus 2.
					int tagOffset = 0;
					if (actor.overlaySprite != -1
							&& Actor5
							.findSprite(actor.overlaySprite) != null) {
						tagOffset += (Actor5
								.findSprite(actor.overlaySprite)
								.maxLevel + 2);
					}
					graphics.setClip(0, 0, MainCanvas4.screenWidth,
							MainCanvas4.screenHeight);
					// A second line always uses a 40 px box.
					int tagHeight;
					if (actor.tags[1] == null)
						tagHeight = actor.tags[0].height;
					else
						tagHeight = 40;
					graphics.setColor(16777215);
					graphics.fillRoundRect(tagX - 4, screenY - tagOffset
									- tagHeight - 4, actor.tags[0].width + 8,
							tagHeight + 4, 8, 8);
					graphics.setColor(0);
					graphics.drawRoundRect(tagX - 4, screenY - tagOffset
									- tagHeight - 4, actor.tags[0].width + 8,
							tagHeight + 4, 8, 8);
					int tagY = 0;
					for (int t = 0; t < 2
							&& actor.tags[t] != null; t++) {
						actor.tags[t].draw(graphics, 16777215, tagX,
								screenY - tagOffset - tagHeight + tagY, false);
						tagY += actor.tags[t].height;
					}
					// The "sa" image joins the box to the actor, anchored TOP|HCENTER.
					graphics.drawImage(MainCanvas4
									.getCachedImage("sa"),
							actor.tileX * 8 - cameraX + 8 + offsetX,
							screenY - tagOffset, 17);
				} else {
					actor.tags = null;
				}
			}
			i++;
		}
		// The key image sits below the 259 px map area, in a 100 px clip strip.
		graphics.setClip(0, MainCanvas4.screenHeight,
				MainCanvas4.screenWidth, 100);
		graphics.drawImage(MainCanvas4.getCachedImage("key"), 0,
				MainCanvas4.screenHeight, Graphics.TOP|Graphics.LEFT);
		drawHud(graphics);
	}

	/**
	 * Drains a work queue of byte[] chunks and String commands. Items that return a nonzero result
	 * are removed. A zero result keeps the item and moves on, so deferred commands are retried on
	 * the next call. A negative result stops at once: -1 means waiting for map data, -2 means a
	 * battle has started.
	 */
	public final byte selectIndex(
			final Vector vector) {
		// A map request is outstanding. Until both the entry and its data have arrived, the queue
		// is left untouched.
		if (MainCanvas4.dataReady) {
			if (MainCanvas4.pendingEntry == null
					|| MainCanvas4.pendingData == null)
				return -1;
			// Once the data is here, the map is loaded before any queued item, so later tile and
			// actor chunks apply to it.
			loadAndStart(MainCanvas4.pendingData);
			MainCanvas4.sendMapRequest();
			MainCanvas4.dataReady = false;
		}
		int index = 0;
		Object last = null;
		while (index < vector.size()) {
			Object item;
			byte result;
			if ((item = vector.elementAt(index)).getClass()
					.isArray()) {
				result = parseChunk((byte[]) (byte[]) item);
			} else {
				result = runCommand((String) item);
			}
			if (result != 0) {
				if (vector.size() > index)
					vector.removeElementAt(index);
				if (result < 0)
					return result;
			} else {
				index++;
			}
		}
		return 0;
	}

	/**
	 * Returns 1 when the command was consumed, 0 to keep it queued, and -2 after switching to
	 * battle.
	 */
	private byte runCommand(final String cmd) {
		// During a countdown only "<r>walk" is handled; everything else returns 0 and waits.
		if (messageTimer <= 0 || cmd.startsWith("<r>walk")) {
			if (cmd.startsWith("<a>")) {
				// The first "<a>" opens a sequence: actors pause, the dialog icon loads and
				// MainCanvas4's timer is cancelled. getSize then plays the queue through
				// stepMovePlan.
				if (pendingCommands == null) {
					MainCanvas4.pausedFlag = true;
					pendingCommands = new Vector();
					dialogIcon = MainCanvas4.loadImage("dh");
					MainCanvas4.messageTimer = -1;
				}
				pendingCommands.addElement(cmd);
				return 1;
			}
			if (cmd.startsWith("<cid")) {
				MainCanvas4.lastLine = cmd.substring(5);
				MainCanvas4.pendingTicks = 0;
				// pendingTicks becomes the sum of the character codes. Example: "AB" gives 65 + 66
				// = 131.
				for (int i = 0; i < MainCanvas4.lastLine.length(); i++)
					MainCanvas4.pendingTicks += MainCanvas4.lastLine
							.charAt(i);
				return 1;
			}
			if (cmd.startsWith("<r>bird")) {
				return 1;
			}
			// After the 7-character prefix comes a comma list of key|label pairs. Example:
			// "12|Gate,13|Bridge" stores 12, "Gate", 13, "Bridge".
			if (cmd.startsWith("<r>tns")) {
				labelList = new Vector();
				TextUtil3.setSource(cmd, 7, ",");
				String token;
				while ((token = TextUtil3.nextToken()) != null) {
					int sep = token.indexOf("|");
					labelList.addElement(new Integer(Integer
							.parseInt(token.substring(0, sep))));
					labelList.addElement(token.substring(sep + 1));
				}
				return 1;
			}
			if (cmd.startsWith("<r>wait")) {
				TextUtil3.setSource(cmd, 8, ",");
				// The number times 10 sets the countdown, so 3 gives 30 frames. The next two
				// tokens become the deferred message and the caption.
				messageTimer = TextUtil3.nextInt() * 10;
				messageTotal = messageTimer;
				pendingMessage = TextUtil3.nextToken();
				messageText = TextUtil3.nextToken();
				MainCanvas4.messageTimer = -1;
				MainCanvas4.inputLocked = true;
				return 1;
			}
			if (cmd.equals("<r>stop")) {
				walkMode = -4;
				return 1;
			}
			if (cmd.equals("<r>noenter")) {
				MainCanvas4.inputLocked = false;
				MainCanvas4.messageTimer = -1;
				MainCanvas4.instance.overlay.startPhaseFlagged(
						0, false);
				return 1;
			}
			if (cmd.equals("<r>cnt")) {
				MainCanvas4.inputLocked = false;
				MainCanvas4.messageTimer = -1;
				MainCanvas4.instance.overlay.active = false;
				return 1;
			}
			if (cmd.startsWith("<r>intros")) {
				Actor5.loadIntro(cmd);
				return 1;
			}
			// Example: "<r>npc 1005:hi" sets actor 1005's npcText to "hi"; a colon at the end
			// clears it.
			if (cmd.startsWith("<r>npc")) {
				int indexOf = cmd.indexOf(":");

				Actor5 actor;
				if ((actor = findActor(
						Integer.parseInt(cmd.substring(7, indexOf)))) != null) {
					if (indexOf == cmd.length() - 1) {
						actor.npcText = null;
					} else {
						actor.npcText = cmd
								.substring(indexOf + 1);
					}
				}
				return 1;
			}
			// Reads the flag at index 8, right after "<r>auto ".
			if (cmd.startsWith("<r>auto")) {
				if (cmd.charAt(8) == '1') {
					MainCanvas4.autoBattle = true;
				} else {
					MainCanvas4.autoBattle = false;
				}
				return 1;
			}
			// Marks each listed actor for the random turning done in getSize.
			if (cmd.startsWith("<r>turn")) {
				TextUtil3.setSource(cmd, 8, ",");
				String token;
				while ((token = TextUtil3.nextToken()) != null) {
					Actor5 actor;
					if ((actor = findActor(Integer.parseInt(token))) != null) {
						actor.turnPending = true;
					}
				}
				return 1;
			}
			// "<r>walk <id>" picks the actor to control and follow. centerOn re-renders the map
			// around it.
			if (cmd.startsWith("<r>walk")) {
				targetId = (short) Integer.parseInt(cmd
						.substring(8));
				player = findActor(targetId);
				if (player != null)
					centerOn(player);
				walkMode = 0;
				return 1;
			}
			// Same as walk but with the 10-character prefix and walk mode -3, which stops the
			// arrow keys from moving the actor.
			if (cmd.startsWith("<r>follow")) {
				targetId = (short) Integer.parseInt(cmd
						.substring(10));
				player = findActor(targetId);
				if (player != null)
					centerOn(player);
				walkMode = -3;
				return 1;
			}
			if (cmd.startsWith("<r>monster")) {
				monsterId = Integer.parseInt(cmd.substring(11));
				return 1;
			}
			// The prefix, including its space, is 13 characters long.
			if (cmd.startsWith("<r>killcycle ")) {
				killCycle = (Integer.parseInt(cmd.substring(13)) * 1000 / 150);
				return 1;
			}
			// Starts a battle. It prepares a background from the map centered on its middle (or a
			// blank screen image when no view exists), tints it with "tou5", and switches the
			// scene. Returning -2 makes selectIndex stop at once.
			if (cmd.startsWith("<r>combat")) {
				if (!MainCanvas4.instance.overlay.active)
					MainCanvas4.instance.overlay.startPhaseFlagged(
							Math.abs(MainCanvas4.random.nextInt() % 3) + 2,
							false);
				else {
					MainCanvas4.messageTimer = -1;
					MainCanvas4.instance.overlay.startPhase(
							MainCanvas4.instance.overlay.phase, 6);
				}
				BattleScreen5 battle = new BattleScreen5();
				MainCanvas4.controller.title = null;
				battle.playerId = (short) Integer.parseInt(cmd
						.substring(10));
				Object unusedTarget = null;
				Graphics graphics;
				if (viewWidth > 0 && viewHeight > 0) {
					clampCamera(mapWidth / 2 * 16 - viewWidth / 2,
							mapHeight / 2 * 16 - viewHeight / 2);
					renderMapToBuffer(cameraX, cameraY);
					// The background is the shared frameBuffer itself, so the top tiles and the
					// tint are drawn into the cached map.
					battle.background = frameBuffer;
					graphics = battle.background.getGraphics();
					drawTopTiles(
							graphics,
							cameraX / 16 - 1,
							(cameraX + viewWidth) / 16 + 1,
							cameraY / 16 - 1,
							(cameraY + viewHeight) / 16 + 1);
				} else {
					viewWidth = MainCanvas4.screenWidth;
					viewHeight = MainCanvas4.screenHeight;
					battle.background = Image.createImage(
							viewWidth, viewHeight);
					graphics = battle.background
							.getGraphics();
				}
				MainCanvas4.instance.drawTiled(graphics,
						"tou5", offsetX, offsetY, viewWidth,
						viewHeight);
				MainCanvas4.currentScene = battle;
				// Removes every menu except the main screen. i-- keeps the index on the element
				// that has moved into the removed slot.
				for (int i = 0; i < MainCanvas4.controller.menuStack
						.size(); i++)
					if (!MainCanvas4.controller.menuStack
							.elementAt(i).equals(
									MainCanvas4.controller.mainScreen)) {
						MainCanvas4.controller.menuStack
								.removeElementAt(i--);
					}
				return -2;
			}
			// Both use a comma list of record ids after the 8-character prefix and set byte 10 of
			// the first matching record.
			if (cmd.startsWith("<r>hide")) {
				setAnimVisibility(cmd, (byte) 0);
				return 1;
			}
			if (cmd.startsWith("<r>show")) {
				setAnimVisibility(cmd, (byte) 1);
				return 1;
			}
			if (cmd.startsWith("<r>anim")) {
				parseAnim(cmd);
				return 1;
			}
			if (cmd.startsWith("<r>exp")) {
				TextUtil3.setSource(cmd, 7, ",");
				try {
					Integer.parseInt(TextUtil3.nextToken());
					Integer.parseInt(TextUtil3.nextToken());
				} catch (NumberFormatException e) {
					NumberFormatException e1;
					(e1 = e).printStackTrace();
				}
				return 1;
			}
			// Any other "<r>" command is consumed without effect.
			if (cmd.startsWith("<r>")) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Chunk layout: bytes 0-1 are a big-endian payload length, byte 2 is the type, and the fields
	 * start at byte 3. Short or unknown chunks are dropped by returning 1. Only type 1 can return
	 * -1, when the map must be fetched first. Example: length bytes 0x01, 0x05 need at least 261 +
	 * 2 = 263 bytes.
	 */
	private byte parseChunk(final byte[] data) {
		if (data.length < 3)
			return 1;
		if (data.length < data[0] * 256 + (data[1] & 0xFF) + 2)
			return 1;
		parseCursor = 3;
		if (data[2] == 1) {
			// Type 1 switches maps. Byte 3 holds the name length plus 128.
			if (data[parseCursor] == 0 || data.length < 7)
				return 1;
			String mapPath = new String(data, 4, (data[3] & 0xFF) - 128)
					.trim();
			if ("".equals(mapPath))
				return 1;
			labelList = new Vector();
			// The last two characters of the name are replaced by "sj" to form the lookup key.
			mapPath = new StringBuffer().append(
					mapPath.substring(0, mapPath.length() - 2))
					.append("sj").toString();
			byte[] mapBytes = null;
			// Downloaded data is used only if its entry matches this name; otherwise, with no
			// download pending, the map cache is tried.
			if (MainCanvas4.pendingEntry != null
					&& MainCanvas4.pendingData != null) {
				if (mapPath.equals(MainCanvas4.pendingEntry)) {
					mapBytes = MainCanvas4.pendingData;
					MainCanvas4.sendMapRequest();
				}
			} else {
				mapBytes = (byte[]) MainCanvas4.cacheMap
						.get(mapPath, MainCanvas4.frameCounter);
			}
			if (mapBytes != null) {
				loadAndStart(mapBytes);
			} else {
				// On a miss the map is requested and dataReady is set, so selectIndex loads it
				// from pendingData once it arrives.
				MainCanvas4
						.sendMessage(new StringBuffer()
								.append("#map 60 ").append(mapPath)
								.toString());
				MainCanvas4.dataReady = true;
				MainCanvas4.messageTimer = 60;
				return -1;
			}
		} else {
			Actor5 actor;
			if (data[2] == 4) {
				// Type 4 adds actors. Each record is a name, a sprite value, a direction, npcId
				// and cell x and y. A sprite value above 65500 means that many minus 65500
				// argument values follow, the first being the sprite id.
				while (parseCursor < data.length - 6) {
					int[] spriteArgs = null;
					String name = readUtf8(data, parseCursor);
					int spriteId;
					if ((spriteId = readVarInt(data, parseCursor)) > 65500) {
						int count;
						spriteArgs = new int[count = spriteId - 65500];
						for (int k = 0; k < count; k++) {
							spriteArgs[k] = (short) readVarInt(data, parseCursor);
						}
						spriteId = spriteArgs[0];
					}
					byte kind;
					// mapDirection normalises the facing, and a result of 0 is raised to 1.
					if ((kind = mapDirection(readVarInt(data, parseCursor))) == 0) kind = 1;
					short npcId = (short) readVarInt(data, parseCursor);
					int tileX = readVarInt(data, parseCursor);
					int tileY = readVarInt(data, parseCursor);
					if (spriteArgs != null)
						addActor(name, spriteId, kind, npcId, tileX, tileY,
								spriteArgs);
					else
						addActor(name, spriteId, kind, npcId, tileX, tileY, null
						);
				}
			} else if (data[2] == 5) {
				// Type 5 appends to actor text. StringBuffer has no append(byte), so ch is added
				// as its decimal digits, for example "3" for 3.
				readVarInt(data, parseCursor);
				while (parseCursor < data.length) {
					short id = (short) readVarInt(data, parseCursor);
					byte ch = (byte) readVarInt(data, parseCursor);
					if ((actor = findActor(id)) != null) {
						if (actor.pendingText == null)
							actor.pendingText = "";
						actor.pendingText = new StringBuffer().append(
								actor.pendingText).append(ch).toString();
					}
				}
			} else if (data[2] == 6) {
				while (parseCursor < data.length) {
					removeActor(readVarInt(data, parseCursor));
				}
			} else if (data[2] == 7) {
				// Type 7 moves an actor to a cell and sets its facing. Cell (-1, -1), which the
				// single byte 0xFF encodes, keeps the current position.
				int id = readVarInt(data, parseCursor);
				byte dx = (byte) readVarInt(data, parseCursor);
				byte dy = (byte) readVarInt(data, parseCursor);
				readVarInt(data, parseCursor);
				readVarInt(data, parseCursor);
				byte facing;
				byte direction = mapDirection(facing = (byte) readVarInt(
						data, parseCursor));
				if ((actor = findActor(id)) != null) {
					if (dx != -1 || dy != -1)
						placeActor(actor, dx, dy);
					actor.animFrame = direction;
					// Moving the player re-renders the view around it.
					if (actor == player)
						centerOn(actor);
				}
			} else if (data[2] == 13) {
				if ((actor = findActor(readVarInt(
						data, parseCursor))) != null)
					actor.setDialog(readUtf8(data, parseCursor),
							actor.npcId);
			} else if (data[2] == 15) {
				// Type 15 moves the first actor onto the second actor's cell.
				actor = findActor(readVarInt(data, parseCursor));
				Actor5 other = findActor(readVarInt(
						data, parseCursor));
				readVarInt(data, parseCursor);
				readVarInt(data, parseCursor);
				byte facing = (byte) readVarInt(data, parseCursor);
				if (actor != null && other != null) {
					placeActor(actor, other.posX, other.posY);
					actor.animFrame = facing;
				}
			} else if (data[2] == 19) {
				// Type 19 replaces or patches sprite arguments. A patch value whose low 16 bits
				// are 65535 keeps the old entry.
				actor = findActor(readVarInt(data,
						parseCursor));
				int id = readVarInt(data, parseCursor);
				if (actor != null && id > 65500) {
					int count;
					int[] args = new int[count = id - 65500];
					for (int k = 0; k < count; k++) {
						args[k] = readVarInt(data, parseCursor);
					}
					if (actor.spriteArgs == null) {
						actor.spriteArgs = args;
					} else {
						for (int k = 0; k < actor.spriteArgs.length
								&& k < args.length; k++) {
							if ((args[k] & 0xFFFF) != 65535)
								actor.spriteArgs[k] = args[k];
						}
					}
					// The first argument is the sprite id, so it is copied back after every
					// change.
					actor.spriteId = actor.spriteArgs[0];
				}
			} else if (data[2] == 23) {
				// Types 23, 25 and 27 overwrite tile grid bytes 0-1, 2-3 and 3 for each listed
				// cell.
				while (parseCursor < data.length) {
					byte x = (byte) readVarInt(data, parseCursor);
					byte y = (byte) readVarInt(data, parseCursor);
					byte valueA = (byte) readVarInt(data, parseCursor);
					byte valueB = (byte) readVarInt(data, parseCursor);
					tileData[(y * mapWidth + x) * 4] = valueA;
					tileData[(y * mapWidth + x) * 4 + 1] = valueB;
				}
			} else if (data[2] == 25) {
				while (parseCursor < data.length) {
					byte x = (byte) readVarInt(data, parseCursor);
					byte y = (byte) readVarInt(data, parseCursor);
					byte valueA = (byte) readVarInt(data, parseCursor);
					byte valueB = (byte) readVarInt(data, parseCursor);
					tileData[(y * mapWidth + x) * 4 + 2] = valueA;
					tileData[(y * mapWidth + x) * 4 + 3] = valueB;
				}
			} else if (data[2] == 27) {
				while (parseCursor < data.length) {
					byte x = (byte) readVarInt(data, parseCursor);
					byte y = (byte) readVarInt(data, parseCursor);
					byte valueA = (byte) readVarInt(data, parseCursor);
					tileData[(y * mapWidth + x) * 4 + 3] = valueA;
				}
			} else if (data[2] == 29) {
				// Type 29 updates the code of an existing trigger at (x, y), or appends a new
				// 4-byte record when none matches.
				while (parseCursor < data.length) {
					byte x = (byte) readVarInt(data, parseCursor);
					byte y = (byte) readVarInt(data, parseCursor);
					short code = (short) readVarInt(data, parseCursor);
					int found = 0;
					for (int k = 0; k < triggers.length / 4; k++) {
						if (triggers[k * 4] == x
								&& triggers[k * 4 + 1] == y) {
							triggers[k * 4 + 2] = (byte) (code & 0xFF);
							triggers[k * 4 + 3] = (byte) (code >> 8 & 0xFF);
							found = 1;
							break;
						}
					}
					if (found == 0) {
						byte[] grown = new byte[triggers.length + 4];
						System.arraycopy(triggers, 0, grown, 0, triggers.length);
						grown[triggers.length] = x;
						grown[triggers.length + 1] = y;
						grown[triggers.length + 2] = (byte) (code & 0xFF);
						grown[triggers.length + 3] = (byte) (code >> 8 & 0xFF);
						triggers = grown;
					}
				}
			} else {
				// Type 31 sets an actor's overlay sprite, frame and label offset. An id with
				// nothing after it removes the overlay (-1).
				if (data[2] == 31 && (
						actor = findActor(readVarInt(data, parseCursor))
						) != null) {
					if (parseCursor < data.length) {
						actor.overlaySprite = (short) readVarInt(data, parseCursor);
						actor.frameOverride = (byte) readVarInt(data, parseCursor);
						actor.labelOffsetX = (byte) readVarInt(data, parseCursor);
					} else {
						actor.overlaySprite = -1;
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Advances the current step by one tick. Once no step is active, it pops queued commands until
	 * one yields a new step. Returns -1 when the queue is empty: it then sends "storyend",
	 * unpauses the actors and centers on the player. Returns 0 otherwise.
	 */
	private byte stepMovePlan() {
		if (movePlan != null) {
			if (movePlan[0] == 1) {
				movePlan[1]--;
				// Undoes the previous shake offset before applying a new one in the range -3 to 3,
				// because nextInt() % 4 can be negative.
				MainCanvas4.bufferGraphics.translate(-shakeX,
						-shakeY);
				shakeX = MainCanvas4.random.nextInt() % 4;
				shakeY = MainCanvas4.random.nextInt() % 4;
				if (movePlan[1] != 0) {
					MainCanvas4.bufferGraphics.translate(
							shakeX, shakeY);
				} else {
					movePlan = null;
					shakeX = 0;
					shakeY = 0;
				}
			} else if (movePlan[0] == 2) {
				// A pan moves 1/n of the remaining distance each tick and lands exactly on the
				// target. Example: from 0 to 100 with n = 4 gives 25, then 50 and 75, then 100.
				if (movePlan[1] <= 0) {
					clampCamera(movePlan[2], movePlan[3]);
					movePlan = null;
				} else {
					clampCamera(
							cameraX + (movePlan[2] - cameraX)
									/ movePlan[1], cameraY
									+ (movePlan[3] - cameraY) / movePlan[1]);
					movePlan[1]--;
				}
			} else if (movePlan[0] == 3) {
				// A text step ends when its count runs out, popping all menus except the main
				// screen. It ends at once when no menu is open.
				movePlan[1]--;
				if (movePlan[1] <= 0) {
					for (int i = 0; i < MainCanvas4.controller.menuStack
							.size(); i++)
						if (!MainCanvas4.controller.menuStack
								.elementAt(i).equals(
										MainCanvas4.controller.mainScreen)) {
							MainCanvas4.controller.menuStack
									.removeElementAt(i--);
						}
					MainCanvas4.controller.pendingFlag = false;
					movePlan = null;
				}
				if (MainCanvas4.controller.menuStack.size() == 0)
					movePlan = null;
			} else if (movePlan[0] == 4) {
				movePlan[1]--;
				if (movePlan[1] <= 0)
					movePlan = null;
			}
		}
		// Kind 5 has no branch above, so it stays active until renderMapToBuffer clears movePlan.
		if (movePlan == null) {
			if (pendingCommands.size() > 0) {
				// Commands that build no step return null and take effect immediately, so several
				// of them can run in one tick.
				do {
					String command = (String) pendingCommands
							.firstElement();
					movePlan = parseMoveOrder(command);
					pendingCommands.removeElement(command);
				} while (movePlan == null && pendingCommands.size() > 0);
			} else {
				// The dialog icon is re-enabled for the next sequence.
				showDialogIcon = true;
				if (storyEnd == null)
					MainCanvas4.sendMessage("storyend");
				else {
					MainCanvas4.sendMessage(new StringBuffer().append(
							"storyend ").append(storyEnd).toString());
					storyEnd = null;
				}
				MainCanvas4.pausedFlag = false;
				clampCamera(player.tileX * 8 - viewWidth / 2,
						player.tileY * 8 - viewHeight / 2);
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Script commands look like "<a>X args": character 3 is the command letter and arguments start
	 * at index 5. Letters s, k, f, z, a and w build a step in movePlan; the others act
	 * immediately. It returns movePlan, which stays null for immediate commands because
	 * stepMovePlan calls this only when no step is active.
	 */
	private int[] parseMoveOrder(final String cmd) {
		char code;
		if ((code = cmd.charAt(3)) == 's') {
			int indexOf = cmd.indexOf(" ", 5);
			int count = Integer.parseInt(cmd.substring(5, indexOf));
			movePlan = new int[2];
			movePlan[0] = 3;
			// A zero or negative count becomes -1, so that step ends on its first tick.
			movePlan[1] = count > 0 ? count : -1;
			String text;
			// Text starting "<pmg" goes to appendLine, all other text to addLine.
			if ((text = cmd.substring(indexOf + 1)).startsWith("<pmg"))
				MainCanvas4.controller.appendLine(text);
			else
				MainCanvas4.controller.addLine(text);
			MainCanvas4.inputLocked = false;
		} else {
			if (code == 'k') {
				movePlan = new int[4];
				movePlan[0] = 1;
				movePlan[1] = Integer.parseInt(cmd.substring(5));
				// A shake count below 1 defaults to 4.
				if (movePlan[1] < 1)
					movePlan[1] = 4;
				movePlan[2] = shakeX = shakeY = 0;
				MainCanvas4.inputLocked = true;
			} else {
				if (code == 'f' || code == 'z') {
					int indexOf = cmd.indexOf(" ", 5);
					movePlan = new int[4];
					movePlan[0] = 2;
					movePlan[1] = Integer.parseInt(cmd.substring(5,
							indexOf));
					if (movePlan[1] < 1)
						movePlan[1] = 4;
					int indexOf1 = cmd
							.indexOf(" ", indexOf + 1);
					movePlan[2] = Integer.parseInt(cmd.substring(
							indexOf + 1, indexOf1));
					movePlan[3] = Integer.parseInt(cmd
							.substring(indexOf1 + 1));
					// 'z' pans relative to the camera by whole cells. 'f' centers the view on the
					// given cell. Example: with 'f', cell x 10 in a 240 px view gives 160 - 120 =
					// 40.
					if (code == 'z') {
						movePlan[2] = movePlan[2] * 16
								+ cameraX;
						movePlan[3] = movePlan[3] * 16
								+ cameraY;
					} else {
						movePlan[2] = movePlan[2] * 16 - viewWidth / 2;
						movePlan[3] = movePlan[3] * 16 - viewHeight / 2;
					}
					// If x changes, y is held at its current value, so a pan moves along one axis
					// with x taking priority.
					if (movePlan[2] != cameraX)
						movePlan[3] = cameraY;
					MainCanvas4.inputLocked = true;
				} else {
					Actor5 actor;
					if (code == 'c') {
						int indexOf = cmd.indexOf(" ", 5);
						String name = cmd.substring(5, indexOf);
						int indexOf1 = cmd.indexOf(" ",
								indexOf + 1);
						int spriteId;
						// Creates an actor from "name sprite frame id x y". A sprite id of 0
						// reuses the player's sprite.
						if ((spriteId = Integer.parseInt(cmd.substring(
								indexOf + 1, indexOf1))) == 0)
							spriteId = player.spriteId;
						int indexOf2 = cmd.indexOf(" ",
								indexOf1 + 1);
						int frame = Integer.parseInt(cmd.substring(
								indexOf1 + 1, indexOf2));
						int indexOf3 = cmd.indexOf(" ",
								indexOf2 + 1);
						int npcId = Integer.parseInt(cmd.substring(
								indexOf2 + 1, indexOf3));
						int indexOf4 = cmd.indexOf(" ",
								indexOf3 + 1);
						int tileX = Integer.parseInt(cmd.substring(
								indexOf3 + 1, indexOf4));
						int tileY = Integer.parseInt(cmd
								.substring(indexOf4 + 1));
						addActor(name, spriteId, frame, npcId,
								tileX, tileY, null);
					} else if (code == 'n') {
						storyEnd = cmd.substring(5);
					} else if (code == 'd') {
						removeActor(Integer.parseInt(cmd.substring(5)));
					} else if (code == 'm') {
						// The last space separates the actor id from the text appended to its
						// pendingText.
						int lastIndexOf = cmd.lastIndexOf(32);
						if ((actor = findActor(
								Integer.parseInt(cmd.substring(5, lastIndexOf)))
								) != null) {
							if (actor.pendingText == null)
								actor.pendingText = "";
							actor.pendingText = new StringBuffer().append(
									actor.pendingText).append(
									cmd.substring(lastIndexOf + 1)).toString();
						}
						MainCanvas4.inputLocked = true;
					} else if (code == 'a') {
						// Sends the argument as "~t l ...", locks input, and leaves a kind-5 step
						// that stepMovePlan does not advance.
						MainCanvas4.sendMessage(new StringBuffer().append(
								"~t l ").append(cmd.substring(5))
								.toString());
						MainCanvas4.inputLocked = true;
						movePlan = new int[2];
						movePlan[0] = 5;
						MainCanvas4.messageTimer = 60;
						MainCanvas4.instance.overlay
								.startPhaseFlagged(1, false);
					} else if (code == 'w') {
						movePlan = new int[2];
						movePlan[0] = 4;
						movePlan[1] = Integer.parseInt(cmd
								.substring(5));
						MainCanvas4.inputLocked = true;
					} else if (code == 'p') {
						if (player == null)
							player = findActor(targetId);
						if (player != null) {
							if (player.pendingText == null)
								player.pendingText = "";
							player.pendingText = new StringBuffer().append(
									player.pendingText).append(cmd.substring(5))
									.toString();
						}
						MainCanvas4.inputLocked = true;
					} else if (code == 'l') {
						MainCanvas4.inputLocked = false;
					} else if (code == 't') {
						char digit;
						// Digit '0' clears the overlay and drops three cached images. Any other
						// character selects the image "tou" plus that character.
						if ((digit = cmd.charAt(5)) == 48) {
							overlayId = null;
							MainCanvas4.imageCache
									.removeImage("tou3");
							MainCanvas4.imageCache
									.removeImage("tou7");
							MainCanvas4.imageCache
									.removeImage("toua");
						} else {
							overlayId = new StringBuffer().append("tou")
									.append(digit).toString();
						}
					} else if (code == 'r') {
						MainCanvas4.sendMessage(cmd.substring(5));
					} else if (code == 'h') {
						showDialogIcon = false;
					}
				}
			}
		}
		return movePlan;
	}

	/**
	 * Creates a visible actor at a cell. posX/posY are cells, and tileX/tileY and the target are
	 * half-cells, so cell 3 becomes 6. The sprite height comes from the sprite when it is found,
	 * otherwise 32.
	 */
	private void addActor(final String name, final int spriteId,
						  final int frame, final int npcId, final int tileX, final int tileY,
						  final int[] spriteArgs) {
		Actor5 actor;
		(actor = new Actor5()).visible = true;
		actor.setDialog(name, npcId);
		actor.spriteId = (short) spriteId;
		if (Actor5.findSprite(actor.spriteId) != null)
			actor.spriteHeight = Actor5
					.findSprite(actor.spriteId).maxLevel;
		else
			actor.spriteHeight = 32;
		actor.spriteWidth = 32;
		if (spriteArgs != null)
			actor.spriteArgs = spriteArgs;
		actor.animFrame = (byte) frame;
		actor.npcId = (short) npcId;
		actor.posX = tileX;
		actor.posY = tileY;
		actor.tileX = actor.posX * 2;
		actor.tileY = actor.posY * 2;
		actor.targetX = actor.tileX;
		actor.targetY = actor.tileY;
		// the top bits of an out-of-range id select the name color
		if (actor.npcId < 0 || actor.npcId > 4096) {
			// Example: id 0x3005 (12293) gives color index 3 and npcId 5. A negative short such as
			// 0x9005 gives index 9 % 8 = 1 and npcId 5.
			actor.bubbleColors[0] = paletteColor((actor.npcId >> 12) & 0xF);
			actor.npcId &= 0xFFF;
		}
		entities.addElement(actor);
	}

	/**
	 * For each listed id, only the first record whose byte 11 matches has its visibility byte set.
	 */
	private void setAnimVisibility(final String cmd, final byte visibility) {
		TextUtil3.setSource(cmd, 8, ",");
		String text;
		while ((text = TextUtil3.nextToken()) != null) {
			int id = Integer.parseInt(text);
			for (int i = 0; i < animData.length / 12; i++) {
				if ((animData[12 * i + 11] & 0xFF) == id) {
					animData[12 * i + 10] = visibility;
					break;
				}
			}
		}
	}

	/**
	 * Reads four comma-separated numbers after the 8-character prefix; too few tokens makes
	 * parseInt throw.
	 */
	private void parseAnim(final String cmd) {
		animParams = new int[4];
		TextUtil3.setSource(cmd, 8, ",");
		for (int i = 0; i < animParams.length; i++)
			animParams[i] = Integer.parseInt(TextUtil3
					.nextToken());
	}

	/**
	 * Moves the first animation record whose byte 11 matches the id. It writes the new position
	 * back as little-endian 16-bit x and y; unknown ids do nothing.
	 */
	private void moveAnimObject(final int[] animParams,
								final boolean instant) {
		int idx = -1;
		for (int i = 0; i < animData.length / 12; i++) {
			if ((animData[i * 12 + 11] & 0xFF) == animParams[0]) {
				idx = i * 12;
				break;
			}
		}
		if (idx == -1)
			return;
		int curX = (animData[idx + 4] & 0xFF) + ((animData[idx + 5] & 0xFF) << 8);
		int curY = (animData[idx + 6] & 0xFF) + ((animData[idx + 7] & 0xFF) << 8);
		// Mode 0 steps 8 px per axis only while at least 8 px away. Example: from 100 toward 75 it
		// goes 92, 84, 76 and then stops 1 px short.
		if (animParams[1] == 0 && !instant) {
			if (Math.abs(curX - animParams[2]) >= 8) {
				curX += curX > animParams[2] ? -8 : 8;
			}
			if (Math.abs(curY - animParams[3]) >= 8) {
				curY += curY > animParams[3] ? -8 : 8;
			}
		} else {
			curX = animParams[2];
			curY = animParams[3];
		}
		animData[idx + 4] = (byte) (curX & 0xFF);
		animData[idx + 5] = (byte) (curX >> 8 & 0xFF);
		animData[idx + 6] = (byte) (curY & 0xFF);
		animData[idx + 7] = (byte) (curY >> 8 & 0xFF);
		if (Math.abs(curX - animParams[2]) <= 8
				&& Math.abs(curY - animParams[3]) <= 8) {
		}
	}

	/**
	 * Redraws every visible cell into frameBuffer for the given camera and clears bufferDirty so
	 * drawMapLayers starts using it. It also cancels MainCanvas4's timer and the current script
	 * step.
	 */
	private void renderMapToBuffer(final int camX, final int camY) {
		bufferDirty = false;
		int offsetY = 0;
		int offsetX = 0;
		frameGraphics = frameBuffer.getGraphics();
		frameGraphics.setFont(MainCanvas4.font);
		frameGraphics.setClip(0, 0, MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);
		frameGraphics.setColor(0);
		frameGraphics.fillRect(offsetX, offsetY,
				MainCanvas4.screenWidth, MainCanvas4.screenHeight);
		offsetX = 0;
		offsetY = 0;
		// The local offsetX/offsetY shadow the fields; the drawTile call uses this.offsetX and
		// this.offsetY for the centering margins.
		int startCol = camX / 16 - 1;
		int endCol = (camX + viewWidth) / 16 + 1;
		int startRow = camY / 16 - 1;
		int endRow = (camY + viewHeight) / 16 + 1;
		for (int t = startRow; t < endRow; t++) {
			if (t >= 0 && t < mapHeight) {
				int rowY = t * 16 - camY;
				for (int k = startCol; k < endCol; k++) {
					int colX;
					if (k >= 0 && k < mapWidth
							&& (colX = k * 16 - camX) >= -16
							&& colX <= viewWidth && rowY >= -16
							&& rowY <= viewHeight) {
						drawTile(frameGraphics, k, t, colX + this.offsetX, rowY
								+ this.offsetY);
					}
				}
			}
		}
		if (MainCanvas4.messageTimer > 0)
			MainCanvas4.messageTimer = -1;
		movePlan = null;
	}

	/**
	 * Draws the cached map. When the camera has moved since the last render, the old frame is
	 * copied into backBuffer shifted by the difference, only the newly exposed rows or columns are
	 * drawn, and the two buffers are swapped.
	 */
	private void drawMapLayers(final Graphics graphics, int startCol,
							   int endCol, int startRow, int endRow) {
		// Nothing is drawn until a map has been rendered into frameBuffer.
		if (bufferDirty)
			return;
		if (cameraX != lastCameraX || cameraY != lastCameraY) {
			// shift the previous frame and only redraw the newly exposed tiles
			bufferGraphics = backBuffer.getGraphics();
			bufferGraphics.setFont(MainCanvas4.font);
			bufferGraphics = backBuffer.getGraphics();
			// An unclipped copy first keeps the area outside the view; the clipped, shifted copy
			// then moves the map itself.
			bufferGraphics.drawImage(frameBuffer, 0, 0, 20);
			bufferGraphics.setClip(offsetX, offsetY, viewWidth,
					viewHeight);
			bufferGraphics.drawImage(frameBuffer, lastCameraX
					- cameraX, lastCameraY - cameraY, 20);
			// Only the strip that scrolled in is redrawn. Example: panning right from x 0 to 8
			// with a 240 px view sets startCol to 15, the column just past the old right edge.
			if (cameraX != lastCameraX) {
				if (lastCameraX - cameraX > 0)
					endCol = lastCameraX / 16;
				else
					startCol = (lastCameraX + viewWidth) / 16;
				lastCameraX = cameraX;
			}
			int colX;
			if (cameraY != lastCameraY) {
				if (lastCameraY - cameraY > 0)
					endRow = lastCameraY / 16;
				else
					startRow = (lastCameraY + viewHeight) / 16;
				lastCameraY = cameraY;
			}
			int rowY;
			int t = 0;
			int k = 0;
			for (t = startRow; t <= endRow; t++) {
				if (t >= 0 && t < mapHeight) {
					rowY = t * 16 - cameraY;
					for (k = startCol; k <= endCol; k++) {
						if (k >= 0 && k < mapWidth
								&& (colX = k * 16 - cameraX) > -16
								&& colX < viewWidth && rowY > -16
								&& rowY < viewHeight) {
							drawTile(bufferGraphics, k, t, colX + offsetX, rowY
									+ offsetY);
						}
					}
				}
			}
			// Swapping makes the freshly composed image the new frameBuffer without a further
			// copy.
			Image tempImage = frameBuffer;
			frameBuffer = backBuffer;
			backBuffer = tempImage;
			Graphics tempGraphics = frameGraphics;
			frameGraphics = bufferGraphics;
			bufferGraphics = tempGraphics;
		}
		graphics.setClip(0, 0, MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);
		graphics.drawImage(frameBuffer, 0, 0, 20);
	}

	/**
	 * Draws a cell's base tile and, unless bit 0x80 of byte 3 is set, its overlay. A low nibble of
	 * byte 0 below 15 selects a tile set with byte 1 as frame. Otherwise byte 1 indexes the tile
	 * table, where 255 means no tile.
	 */
	private void drawTile(final Graphics graphics, final int x,
						  final int y, final int screenX, final int screenY) {
		int idx = (y * mapWidth + x) * 4;
		int tileId;
		if ((tileId = tileData[idx] & 0xF) < 15) {
			tileSets[tileId].draw(graphics, screenX, screenY,
					tileData[idx + 1], MainCanvas4.frameCounter);
		} else {
			// Sheet tiles are drawn by shifting the whole sheet under a 16x16 clip.
			graphics.setClip(screenX, screenY, 16, 16);
			int frameIdx;
			int sheetIdx;
			if ((frameIdx = tileData[idx + 1] & 0xFF) < 255) {
				if ((sheetIdx = tileIndices[frameIdx]) >= 512) {
					sheetIdx -= 512;
					graphics.drawImage(extraImages[sheetIdx / 16], screenX
							- 16 * (sheetIdx % 16), screenY, 20);
				} else {
					// Example: tile number 75 is sheet 1, and 75 & 63 = 11 gives column 3, row 1,
					// so the sheet is drawn at (-48, -16) relative to the cell.
					graphics.drawImage(tileImages[sheetIdx >> 6], screenX - 16
							* ((sheetIdx & 0x3F) & 7), screenY - 16
							* ((sheetIdx & 0x3F) >> 3), 20);
				}
			}
		}
		if ((tileData[idx + 3] & 0x80) == 0)
			drawTileFrame(graphics, x, y, screenX, screenY,
					MainCanvas4.frameCounter);
	}

	/**
	 * Redraws only the cells recorded in loadMap, so animated tiles change each frame over the
	 * cached map.
	 */
	private void drawMarkers(final Graphics graphics) {
		int size = walkableCells.size();
		for (int i = 0; i < size; i++) {
			byte[] marker;
			int screenY = (marker = 
					(byte[]) (byte[]) walkableCells
							.elementAt(i))[1] * 16 - cameraY;
			int screenX;
			if ((screenX = marker[0] * 16 - cameraX) > -16
					&& screenX < viewWidth && screenY > -16
					&& screenY < viewHeight)
				drawTile(graphics, marker[0], marker[1], screenX + offsetX,
						screenY + offsetY);
		}
	}

	/**
	 * Draws each visible animation record (byte 10 nonzero) whose box overlaps the view, using its
	 * stored size for culling.
	 */
	private void drawAnimations(final Graphics graphics) {
		for (int idx = 0; idx < animData.length / 12; idx++) {
			int base = idx * 12;
			if (animData[base + 10] != 0) {
				int animX = ((animData[base + 4] & 0xFF) + ((animData[base + 5] & 0xFF) << 8))
						- cameraX;
				int animY = ((animData[base + 6] & 0xFF) + ((animData[base + 7] & 0xFF) << 8))
						- cameraY;
				if (animX > -(animData[base + 8] & 0xFF)
						&& animX < viewWidth
						&& animY > -(animData[base + 9] & 0xFF)
						&& animY < viewHeight) {
					graphics.setClip(animX, animY,
							animData[base + 8] & 0xFF,
							animData[base + 9] & 0xFF);
					// Byte 0 is the animImages slot written in loadMap.
					Image image = (Image) animImages
							.elementAt(animData[base]);
					graphics.setClip(0, 0, MainCanvas4.screenWidth,
							MainCanvas4.screenHeight);
					graphics.drawImage(image, animX + offsetX,
							animY + offsetY, 20);
				}
			}
		}
	}

	/**
	 * Draws only the overlays flagged 0x80 in byte 3, which drawTile left out. Both bounds are
	 * inclusive.
	 */
	private void drawTopTiles(final Graphics graphics, final int startCol,
							  final int endCol, int startRow, int endRow) {
		for (int t = startRow; t < endRow + 1; t++) {
			if (t >= 0 && t < mapHeight) {
				int rowY = t * 16 - cameraY;
				for (int k = startCol; k < endCol + 1; k++) {
					int colX;
					if (k >= 0
							&& k < mapWidth
							&& (colX = k * 16 - cameraX) > -16
							&& colX < viewWidth
							&& rowY > -16
							&& rowY < viewHeight
							&& (tileData[(t * mapWidth + k) * 4 + 3] & 0x80) > 0)
						drawTileFrame(graphics, k, t, colX + offsetX,
								rowY + offsetY, MainCanvas4.frameCounter);
				}
			}
		}
	}

	/**
	 * Draws a cell's overlay from byte 2, where 255 means none. An animated entry adds frame/2 %
	 * (frames+1) to its tile number. Example: 3 extra frames at counter 10 give 5 % 4 = 1, the
	 * second tile, with each tile held for two counter steps.
	 */
	private void drawTileFrame(final Graphics graphics, final int x, final int y,
							   final int screenX, final int screenY, final int frame) {
		int idx = (y * mapWidth + x) * 4;
		int tileIdx;
		if ((tileIdx = tileData[idx + 2] & 0xFF) == 255)
			return;
		graphics.setClip(screenX, screenY, 16, 16);
		if (tileIndices[tileIdx] >= 512) {
			if (tileFrames[tileIdx] > 0) {
				int frameIdx = (tileIndices[tileIdx] - 512)
						+ frame / 2 % (tileFrames[tileIdx] + 1);
				graphics
						.drawImage(extraImages[frameIdx / 16], screenX - 16
								* (frameIdx % 16), screenY, 20);
			} else {
				int frameIdx = tileIndices[tileIdx] - 512;
				graphics
						.drawImage(extraImages[frameIdx / 16], screenX - 16
								* (frameIdx % 16), screenY, 20);
			}
		} else {
			if (tileFrames[tileIdx] > 0) {
				int frameIdx = tileIndices[tileIdx]
						+ frame / 2 % (tileFrames[tileIdx] + 1);
				graphics.drawImage(tileImages[frameIdx >> 6], screenX - 16
						* ((frameIdx & 0x3F) & 7), screenY - 16
						* ((frameIdx & 0x3F) >> 3), 20);
			} else {
				short tileIndex;
				graphics.drawImage(tileImages[(tileIndex = tileIndices[tileIdx]) >> 6],
						screenX - 16 * ((tileIndex & 0x3F) & 7),
						screenY - 16 * ((tileIndex & 0x3F) >> 3), 20);
			}
		}
	}

	/**
	 * Draws the actor's sprite, lifted by the height nibble of its cell. If the sprite is missing,
	 * sprite 20 with fixed arguments is drawn once 50 frames have passed since loading.
	 * spriteHeight is updated from whichever sprite was drawn.
	 */
	private void drawActorSprite(final Graphics graphics,
								 final Actor5 actor, final int screenX, final int screenY) {
		if (actor.visible && actor.spriteId != -1) {
			int heightOffset;
			// Nibbles 12-15 become -3 to 0. Example: 13 gives -2, so the sprite sits at screenY +
			// 18.
			if ((heightOffset = tileData[(actor.posX + actor.posY
					* mapWidth)
					* 4] >> 4 & 0xF) > 11)
				heightOffset -= 15;
			int baseY = screenY + (16 - heightOffset);
			SpriteAnimation2 sprite;
			if ((sprite = Actor5
					.findSprite(actor.spriteId)) != null) {
				sprite.draw(graphics, actor.spriteArgs, screenX,
						baseY, actor.animFrame, MainCanvas4.frameCounter);
				actor.spriteHeight = sprite.maxLevel;
			} else if (MainCanvas4.frameCounter > loadTick + 50) {
				SpriteAnimation2 fallback = Actor5
						.findSprite(20);
				fallback.draw(graphics, new int[]{
						11, 201, 301, 0, 0, 0, 101
				}, screenX, baseY, 0, MainCanvas4.frameCounter);
				actor.spriteHeight = fallback.maxLevel;
			}
		}
	}

	/**
	 * Draws one or two name lines above an actor with a 1 px black shadow, using the same height
	 * nibble as the sprite. versionByte 0 shows both lines for the player and the first line for
	 * objects. versionByte 1 shows both lines for ids below 1000 and the first line for others.
	 * Other versions draw nothing.
	 */
	private void drawActorLabel(final Graphics graphics,
								final Actor5 actor, final int offsetX,
								final int offsetY) {
		if (tileData == null)
			return;
		int heightRow;
		if ((heightRow = tileData[(actor.posX + actor.posY
				* mapWidth)
				* 4] >> 4 & 0xF) > 11)
			heightRow -= 15;
		int baseY;
		int labelY = (baseY = offsetY + (12 - heightRow))
				- actor.spriteHeight - MainCanvas4.fontHeight + 5;
		if (MainCanvas4.versionByte == 0) {
			if (actor == player) {
				if (actor.bubbles[0] != null) {
					MainCanvas4.drawText(graphics, offsetX + 9, labelY + 1,
							actor.bubbles[0], 0, 17);
					MainCanvas4.drawText(graphics, offsetX + 8, labelY,
							actor.bubbles[0], actor.bubbleColors[0], 17);
				}
				if (actor.bubbles[1] != null) {
					MainCanvas4.drawText(graphics, offsetX + 9, labelY + 1
									- MainCanvas4.fontHeight, actor.bubbles[1],
							0, 17);
					MainCanvas4.drawText(graphics, offsetX + 8, labelY
									- MainCanvas4.fontHeight, actor.bubbles[1],
							actor.bubbleColors[1], 17);
				}
			} else if (actor.npcId >= 1000 && actor.bubbles[0] != null) {
				MainCanvas4.drawText(graphics, offsetX + 9, labelY + 1,
						actor.bubbles[0], 0, 17);
				MainCanvas4.drawText(graphics, offsetX + 8, labelY,
						actor.bubbles[0], actor.bubbleColors[0], 17);
			}
		} else if (MainCanvas4.versionByte == 1) {
			if (actor.npcId < 1000) {
				if (actor.bubbles[0] != null) {
					MainCanvas4.drawText(graphics, offsetX + 9, labelY + 1,
							actor.bubbles[0], 0, 17);
					MainCanvas4.drawText(graphics, offsetX + 8, labelY,
							actor.bubbles[0], actor.bubbleColors[0], 17);
				}
				if (actor.bubbles[1] != null) {
					MainCanvas4.drawText(graphics, offsetX + 9, labelY + 1
									- MainCanvas4.fontHeight, actor.bubbles[1],
							0, 17);
					MainCanvas4.drawText(graphics, offsetX + 8, labelY
									- MainCanvas4.fontHeight, actor.bubbles[1],
							actor.bubbleColors[1], 17);
				}
			} else if (actor.bubbles[0] != null) {
				MainCanvas4.drawText(graphics, offsetX + 9, labelY + 1,
						actor.bubbles[0], 0, 17);
				MainCanvas4.drawText(graphics, offsetX + 8, labelY,
						actor.bubbles[0], actor.bubbleColors[0], 17);
			}
		}
	}

	/**
	 * Loads the map and resets input and action state for the new scene. Walk mode -4 survives so
	 * a stop stays in force. An active overlay in phase 1 goes to phase 0; otherwise phase 5
	 * starts.
	 */
	private void loadAndStart(final byte[] mapData) {
		loadMap(mapData);
		if (walkMode != -4)
			walkMode = 0;
		lastActionTick = -1;
		MainCanvas4.controller.pendingLine = null;
		monsterId = 0;
		MainCanvas4.inputLocked = false;
		if (MainCanvas4.instance.overlay.phase == 1
				&& MainCanvas4.instance.overlay.active)
			MainCanvas4.instance.overlay.startPhaseFlagged(0, false);
		else
			MainCanvas4.instance.overlay.startPhaseFlagged(5, false);
	}

	/**
	 * Moves the actor one half-cell toward its target, handling x before y, and keeps posX/posY at
	 * the half-cell value divided by 2 (half-cell 5 is cell 2). Moves are refused at the map
	 * edges. The result is 2 on every path.
	 */
	private byte stepActor(final Actor5 actor) {
		if (actor.targetX < actor.tileX) {
			if (actor.tileX <= 0) {
				return 2;
			}
			actor.tileX--;
			// A left step falls through to the code after this branch, which sets frame 2.
			actor.posX = actor.tileX / 2;
		} else {
			if (actor.targetX > actor.tileX) {
				if (actor.tileX < (mapWidth - 1) * 2) {
					actor.tileX++;
					actor.posX = actor.tileX / 2;
					actor.animFrame = 4;
				}
				return 2;
			}
			// Vertical steps keep frame 4 if the actor faced 3 or 4 and use 2 otherwise.
			if (actor.targetY < actor.tileY) {
				if (actor.tileY > 0) {
					actor.tileY--;
					actor.posY = actor.tileY / 2;
					if (actor.animFrame != 3 && actor.animFrame != 4) {
						actor.animFrame = 2;
					} else {
						actor.animFrame = 4;
					}
				}
				return 2;
			}
			if (actor.targetY > actor.tileY) {
				if (actor.tileY < (mapHeight - 1) * 2) {
					actor.tileY++;
					actor.posY = actor.tileY / 2;
					if (actor.animFrame == 3 || actor.animFrame == 4) {
						actor.animFrame = 4;
					} else {
						actor.animFrame = 2;
					}
				}
				return 2;
			}
			return 2;
		}
		actor.animFrame = 2;
		return 2;
	}

	/**
	 * Snaps an actor onto a cell with no walking, setting position and target together. Existing
	 * pending text is emptied.
	 */
	private static byte placeActor(final Actor5 actor,
								   final int posX, final int posY) {
		actor.posX = posX;
		actor.posY = posY;
		actor.targetX = posX * 2;
		actor.targetY = posY * 2;
		actor.tileX = actor.targetX;
		actor.tileY = actor.targetY;
		if (actor.pendingText != null)
			actor.pendingText = "";
		return 1;
	}

	/**
	 * Removes only the first actor with the id.
	 */
	private void removeActor(final int npcId) {
		for (int i = 0; i < entities.size(); i++) {
			Actor5 actor;
			if ((actor = (Actor5) entities
					.elementAt(i)).npcId == npcId) {
				entities.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Stores the camera and clamps it into the map. Example: a 20-cell (320 px) map with a 240 px
	 * view allows x from 0 to 80. A map narrower than the screen has viewWidth equal to its width,
	 * so x is fixed at 0.
	 */
	private void clampCamera(final int cameraX, final int cameraY) {
		this.cameraX = cameraX;
		this.cameraY = cameraY;
		if (this.cameraX < 0) {
			this.cameraX = 0;
		} else if (this.cameraX > mapWidth * 16 - viewWidth) {
			this.cameraX = mapWidth * 16 - viewWidth;
		}
		if (this.cameraY < 0) {
			this.cameraY = 0;
			return;
		}
		if (this.cameraY > mapHeight * 16 - viewHeight)
			this.cameraY = mapHeight * 16 - viewHeight;
	}

	/**
	 * Centers on the actor's cell and re-renders frameBuffer. Recording the position as last
	 * rendered stops drawMapLayers from shifting it again.
	 */
	private void centerOn(final Actor5 actor) {
		clampCamera(actor.posX * 16 - viewWidth / 2, actor.posY
				* 16 - viewHeight / 2);
		renderMapToBuffer(cameraX, cameraY);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	/**
	 * Returns the last actor with the id in the list's current order, or null.
	 */
	private Actor5 findActor(final int npcId) {
		Object unusedRef = null;
		int size;
		for (int i = (size = entities.size()) - 1; i >= 0; i--) {
			Actor5 actor;
			if ((actor = (Actor5) entities
					.elementAt(i)).npcId == npcId)
				return actor;
		}
		return null;
	}

	/**
	 * Interacts with an object (npcId 1000 or more) standing on the given half-cell. Odd
	 * coordinates are rejected only when both exceed 2: (5, 6) is refused, but (1, 6) uses cell
	 * (0, 3). Returns true when an object was found.
	 */
	public final boolean checkTapActor(final int x, final int y) {
		int skip = 0;
		if (x % 2 == 1 || y % 2 == 1) {
			if (x > 2 && y > 2) {
				skip = 1;
			}
		}
		if (skip == 1)
			return false;
		for (int i = 0; i < entities.size(); i++) {
			Actor5 actor;
			if ((actor = (Actor5) entities
					.elementAt(i)).posX == x / 2
					&& actor.posY == y / 2 && actor.npcId >= 1000) {
				String text = actor.interact();
				MainCanvas4.pointerCurrent = null;
				lastActionTick = -1;
				if (text != null) {
					if (MainCanvas4.controller.menuStack.size() == 0)
						MainCanvas4.messageQueue.addElement(text);
				} else {
					MainCanvas4.inputLocked = true;
					MainCanvas4.sendMessage(new StringBuffer().append(
							"o 1 ").append(actor.npcId)
							.toString());
					MainCanvas4.messageTimer = 60;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the trigger code at a half-cell for an action, or 0. Codes 1001-4999 fire for any
	 * action. Within 5000-19999 each band needs a MIDP direction: 5000s UP (1), 6000-7999 DOWN
	 * (6), 8000-11999 LEFT (2), 12000 and above RIGHT (5). The same odd-coordinate rule as
	 * checkTapActor applies.
	 */
	public final int findTriggerAt(final int x, final int y,
								   final int actionType) {
		int isOdd = 0;
		if (x % 2 == 1 || y % 2 == 1) {
			if (x > 2 && y > 2) {
				isOdd = 1;
			}
		}
		if (isOdd == 1)
			return 0;
		int tileX = x / 2;
		int tileY = y / 2;
		for (int i = 0; i < triggers.length / 4; i++) {
			if (triggers[i * 4] == tileX
					&& triggers[i * 4 + 1] == tileY) {
				short code;
				if ((code = (short) ((triggers[i * 4 + 2] & 0xFF) + ((triggers[i * 4 + 3] & 0xFF) << 8))) > 1000
						&& code < 5000)
					return code;
				if (code >= 5000 && code < 20000) {
					if (actionType == 5 && code >= 12000)
						return code;
					if (actionType == 2 && code >= 8000 && code < 12000)
						return code;
					if (actionType == 6 && code >= 6000 && code < 8000)
						return code;
					if (actionType == 1 && code >= 5000 && code < 6000)
						return code;
				}
			}
		}
		return 0;
	}

	/**
	 * Finds the trigger on the player's cell and returns the label whose key is its code divided
	 * by 100. Example: code 1234 uses key 12. Cells without a trigger or key give null.
	 */
	private String findLabelAt(final int x, final int y) {
		int keep = 1;
		if (x % 2 == 1 || y % 2 == 1) {
			if (x > 2 && y > 2) {
				keep = 0;
			}
		}
		if (keep == 0)
			return null;
		int tileX = x / 2;
		int tileY = y / 2;
		if (triggers == null)
			return null;
		for (int i = 0; i < triggers.length / 4; i++) {
			if (triggers[i * 4] == tileX
					&& triggers[i * 4 + 1] == tileY) {
				Integer code = new Integer(
						(triggers[i * 4 + 2] & 0xFF)
								+ ((triggers[i * 4 + 3] & 0xFF) << 8));
				for (int k = 0; k < labelList.size(); k += 2) {
					if (labelList.elementAt(k).equals(
							new Integer(code.intValue() / 100))) {
						return (String) labelList.elementAt(k + 1);
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads a string whose first byte is its length field plus 128. len-1 bytes follow and
	 * parseCursor moves by len+1. Example: 0x86 gives len 6, copies 5 bytes and moves the cursor
	 * 7. Any failure yields "".
	 */
	private String readUtf8(final byte[] data, final int offset) {
		try {
			int len;
			byte[] bytes = new byte[(len = (data[offset] & 0xFF) - 128) - 1];
			System.arraycopy(data, offset + 1, bytes, 0, len - 1);
			parseCursor = offset + len + 1;
			return new String(bytes, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * 0x7F is followed by a 16-bit little-endian value. Example: 7F 10 27 gives 10000 and moves
	 * the cursor 3. Any other byte is returned as its signed value, so 0xFF reads as -1, and the
	 * cursor moves 1.
	 */
	private int readVarInt(final byte[] data, final int offset) {
		if (data[offset] == 0x7F) {
			parseCursor = offset + 3;
			return ((data[offset + 2] & 0xFF) << 8)
					+ (data[offset + 1] & 0xFF);
		}
		if (data[offset] < 127) {
			parseCursor = offset + 1;
			return data[offset];
		}
		return -1;
	}

	/**
	 * Picks one of 8 colors, wrapping indexes with modulo 8.
	 */
	private static int paletteColor(int index) {
		int[] colors;
		return (colors = new int[]{
				16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680,
				255}
		)[index % colors.length];
	}

	/**
	 * Selection sort by ascending tileY, done in place on the shared list.
	 */
	private static void sortByY(final Vector vector) {
		int size = vector.size();
		int slot;
		for (int i = 0; i < size - 1; i++) {
			slot = i;
			int minIndex = i;
			Actor5 minActor = (Actor5) vector
					.elementAt(slot);
			for (int k = i + 1; k < size; k++) {
				Actor5 candidate = (Actor5) vector
						.elementAt(k);
				if (minActor.tileY > candidate.tileY) {
					minActor = candidate;
					minIndex = k;
				}
			}
			if (slot != minIndex) {
				Actor5 swapped = (Actor5) vector
						.elementAt(slot);
				vector.setElementAt(minActor, slot);
				vector.setElementAt(swapped, minIndex);
			}
		}
	}

	/**
	 * Maps facing 4 to 1 and 0, 2 or 6 to 3; other values pass through.
	 */
	private static byte mapDirection(final int direction) {
		switch (direction) {
			case 4:
				return 1;

			case 0:
			case 2:
			case 6:
				return 3;
		}
		return (byte) direction;
	}

	/**
	 * Draws the HUD: the title, the clock, the unread icon and the party and enemy cards. The
	 * progress bar and soft keys are left out whenever a MenuList5 is on the menu stack.
	 */
	private void drawHud(final Graphics graphics) {
		String clock;
		boolean collapsed = false;
		graphics.setClip(0, 0,
				MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);
		// The title goes at the top right on a tiled "tou7" strip, with a 1 px black shadow.
		if (MainCanvas4.controller.title != null) {
			int stringWidth = MainCanvas4.font
					.stringWidth(MainCanvas4.controller.title);
			MainCanvas4.instance.drawTiled(
					graphics, "tou7",
					MainCanvas4.screenWidth - stringWidth - 6, 0,
					stringWidth + 6, MainCanvas4.fontHeight);
			graphics.drawImage(titleImage, MainCanvas4.screenWidth
					- 11 - stringWidth, MainCanvas4.fontHeight - 6, 0);
			graphics.setColor(0);
			graphics.drawString(MainCanvas4.controller.title,
					MainCanvas4.screenWidth - 1, 1, 24);
			graphics.setColor(16777215);
			graphics.drawString(MainCanvas4.controller.title,
					MainCanvas4.screenWidth - 2, 0, 24);
		}
		// Pads hours and minutes to two digits. Example: 9 and 5 give "09:05".
		clock = "";
		if (MainCanvas4.clockHour < 10)
			clock = "0";
		clock = new StringBuffer().append(clock)
				.append(MainCanvas4.clockHour).append(":").toString();
		if (MainCanvas4.clockMinute < 10)
			clock = new StringBuffer().append(clock)
					.append("0").toString();
		clock = new StringBuffer().append(clock)
				.append(MainCanvas4.clockMinute).toString();
		MainCanvas4.instance.drawNumberText(graphics,
				MainCanvas4.screenWidth - 37,
				MainCanvas4.fontHeight + 5, clock, 0,
				-1);
		// Unread items alternate between icon 23 and icon 42 every 4 frames.
		if (MainCanvas4.controller.profile.unreadTotal > 0) {
			if (MainCanvas4.frameCounter % 8 > 3)
				MainCanvas4.instance.drawIcon(graphics,
						MainCanvas4.screenWidth - 20,
						MainCanvas4.fontHeight + 10, 23);
			else
				MainCanvas4.instance.drawIcon(graphics,
						MainCanvas4.screenWidth - 20,
						MainCanvas4.fontHeight + 10, 42);
		}
		int idx = 0;
		while (idx < MainCanvas4.controller.menuStack
				.size()) {
			if (MainCanvas4.controller.menuStack.elementAt(idx) instanceof MenuList5) {
				collapsed = true;
				break;
			}
			idx++;
		}
		if (MainCanvas4.controller.captions != null) {
			graphics.setClip(0, 0,
					MainCanvas4.screenWidth,
					MainCanvas4.screenHeight);
			if (MainCanvas4.controller.captions[0].length() > 0) {
				drawPartyCard(graphics, 0, 0,
						MainCanvas4.controller.captionLayout[0][0],
						MainCanvas4.controller.captionLayout[0][1],
						new StringBuffer().append("")
								.append(MainCanvas4.controller.captionLayout[0][2])
								.toString(),
						MainCanvas4.controller.captionLayout[0][3],
						MainCanvas4.controller.captionLayout[0][4]);
			}
			if (MainCanvas4.controller.captions.length > 1
					&& MainCanvas4.controller.captions[1] != null) {
				// The second card is drawn without a sprite variant (-1), so its layout row is one
				// column shorter.
				drawPartyCard(graphics, 80, 0,
						MainCanvas4.controller.captionLayout[1][0],
						-1,
						new StringBuffer().append("")
								.append(MainCanvas4.controller.captionLayout[1][1])
								.toString(),
						MainCanvas4.controller.captionLayout[1][2],
						MainCanvas4.controller.captionLayout[1][3]);
			}
			// Rows from index 2 are enemy cards, stacked 35 px apart starting at y = 50.
			int adjustedDy = 0;
			int i = 2;
			while (i < MainCanvas4.controller.captionLayout.length) {
				drawEnemyCard(graphics, 0, 50 + adjustedDy,
						MainCanvas4.controller.captionLayout[i][0],
						MainCanvas4.controller.captionLayout[i][1],
						new StringBuffer().append("")
								.append(MainCanvas4.controller.captionLayout[i][2])
								.toString(),
						MainCanvas4.controller.captionLayout[i][3],
						MainCanvas4.controller.captionLayout[i][4]);
				adjustedDy += 35;
				i++;
			}
			if (collapsed)
				return;
			int progress;
			// Column 5 of row 0 is a percentage, or -1 for no bar. Example: screen 240 and
			// textWidth 30 give a bar 140 px wide. At 45% the fill is 63 px, with 4 ticks every 14
			// px.
			if ((progress = MainCanvas4.controller.captionLayout[0][5]) != -1) {
				int barWidth = MainCanvas4.screenWidth
						- MainCanvas4.textWidth * 2 - 40;
				int barY = MainCanvas4.screenHeight - 9;
				graphics.setClip(0, 0,
						MainCanvas4.screenWidth,
						MainCanvas4.screenHeight);
				graphics.setColor(2700609);
				graphics.fillRect(MainCanvas4.textWidth + 20, barY,
						barWidth, 8);
				int idxB = 0;
				while (idxB < MainCanvas4.buttonColors.length) {
					graphics.setColor(MainCanvas4.buttonColors[idxB]);
					graphics.drawLine(MainCanvas4.textWidth + 20, barY
							+ idxB, MainCanvas4.screenWidth
							- MainCanvas4.textWidth - 20, barY + idxB);
					graphics.drawLine(MainCanvas4.textWidth + 20, barY + 8
							- idxB, MainCanvas4.screenWidth
							- MainCanvas4.textWidth - 20, barY + 8 - idxB);
					idxB++;
				}
				int filled = progress * barWidth / 100;
				idxB = 0;
				while (idxB < barColors.length) {
					graphics.setColor(barColors[idxB]);
					graphics.fillRect(MainCanvas4.textWidth + 20, barY + 3
							+ idxB, filled - 2, 1);
					idxB++;
				}
				int tickStep = barWidth / 10;
				graphics.setColor(12087308);
				int idxC = 1;
				while (idxC <= progress / 10) {
					graphics.fillRect(MainCanvas4.textWidth + 20 + idxC
							* tickStep, barY + 3, 2, 3);
					idxC++;
				}
				graphics.drawImage(chatImage,
						MainCanvas4.screenWidth / 2, barY, 33);
			}
		}
		// The soft-key labels are drawn only when no MenuList5 is open.
		if (!collapsed)
			MainCanvas4.instance.drawSoftkeys(graphics, "\u83dc\u5355",
					"\u7cfb\u7edf", false);
	}

	/**
	 * Draws a party card. The id is padded to three digits ("7" becomes "007"). HP and MP are
	 * shown by covering the missing share of the bar in black from the right. Example: HP 40%
	 * covers 60*29/100 = 17 px ending at x + 63.
	 */
	private void drawPartyCard(final Graphics graphics,
							   final int x, final int y, final int spriteId, final int spriteVariant,
							   String portraitId, final int hpPct, final int mpPct) {
		while (portraitId.length() < 3) {
			portraitId = new StringBuffer().append("0").append(portraitId)
					.toString();
		}
		SpriteAnimation2 sprite;
		graphics.drawImage(buttonImage1, x, y, 0);
		if ((sprite = Actor5.findSprite(spriteId)) != null) {
			if (spriteVariant != -1) {
				iconIds[0] = spriteId;
				iconIds[1] = spriteVariant;
				sprite.draw(graphics, iconIds, x + 20, y + 35, 0, 0);
			} else {
				sprite.draw(graphics, null, x + 20, y + 35, 0, 0);
			}
		}
		drawNumber(graphics, x + 30, y + 35, portraitId);
		graphics.setClip(0, 0,
				MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);
		graphics.setColor(0);
		int hpWidth = (100 - hpPct) * 29 / 100;
		graphics.fillRect(x + 63 - hpWidth, y + 20, hpWidth, 3);
		int mpWidth = (100 - mpPct) * 26 / 100;
		graphics.fillRect(x + 60 - mpWidth, y + 28, mpWidth, 3);
	}

	/**
	 * Same scheme as drawPartyCard with a smaller image, HP and MP bars of 26 and 22 px, and the
	 * id drawn at the top.
	 */
	private void drawEnemyCard(final Graphics graphics,
							   final int x, final int y, final int spriteId, final int spriteVariant,
							   String cardId, final int hpPct, final int mpPct) {
		while (cardId.length() < 3) {
			cardId = new StringBuffer().append("0").append(cardId)
					.toString();
		}
		SpriteAnimation2 sprite;
		graphics.drawImage(buttonImage2, x, y, 0);
		if ((sprite = Actor5.findSprite(spriteId)) != null) {
			if (spriteVariant != -1) {
				iconIds[0] = spriteId;
				iconIds[1] = spriteVariant;
				sprite.draw(graphics, iconIds, x + 12, y + 27, 0, 0);
			} else {
				sprite.draw(graphics, null, x + 12, y + 27, 0, 0);
			}
		}
		drawNumber(graphics, x + 26, y + 4, cardId);
		graphics.setClip(0, 0,
				MainCanvas4.screenWidth,
				MainCanvas4.screenHeight);
		graphics.setColor(0);
		int hpWidth = (100 - hpPct) * 26 / 100;
		graphics.fillRect(x + 53 - hpWidth, y + 14, hpWidth, 2);
		int mpWidth = (100 - mpPct) * 22 / 100;
		graphics.fillRect(x + 49 - mpWidth, y + 21, mpWidth, 2);
	}

	/**
	 * Draws digit characters 5 px apart, showing each one by shifting the glyph strip 4 px per
	 * digit value under a 4x5 clip.
	 */
	private void drawNumber(final Graphics graphics, int x,
							final int y, final String digits) {
		for (int k = 0; k < digits.length(); k++) {
			graphics.setClip(x, y, 4, 5);
			graphics.drawImage(numberFont, x
					- (4 * (digits.charAt(k) - 48)), y, 0);
			x += 5;
		}
	}

	/**
	 * Repeats the work of the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("os");
		messageTimer = -1;
	}

	/**
	 * Resets every static field so the next constructor call recreates buffers and tile sheets.
	 * messageTimer becomes 0 here, not -1 as in the initializer.
	 */
	public static void staticSuperCleaningRoutine() {
		scrollMinX = 0;
		killCycle = 0;
		backBuffer = null;
		frameBuffer = null;
		bufferDirty = false;
		tileImages = null;
		player = null;
		messageTimer = 0;
		messageTotal = 0;
	}

}
