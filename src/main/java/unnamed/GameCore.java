/*
 * Runs a game client on a fixed 240x320 canvas: the constructor sets up shared static state and
 * images and starts a thread whose run method loads bundled lists and stored settings, then loops
 * one frame at a time. Each frame ages the touch and key timers, passes pending pointer and key
 * input through uiLayer and then the active controller, feeds pendingMessages to both, and renders
 * them into backBuffer, which paint copies to the screen with optional shake, banner and cursor
 * flash. Outgoing text goes through sendCommand into messageQueue, with a NetworkThread5 started
 * on demand; local and cached replies go straight into pendingMessages. Settings persist as
 * key:value lines in one record-store record, and bundled resources are unmasked with a chained
 * XOR.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class GameCore extends Canvas implements Runnable, PublicKeys {

	/**
	 * Set by the constructor; static helpers such as readResource and mapKeyToGameAction call
	 * through it, so a GameCore must exist before they run.
	 */
	public static GameCore instance;

	public static ChatInputScreen2 scene;

	public static Displayable currentDisplayable;

	public static Font font;

	public static int fontHeight;

	public static Graphics bufferGraphics;

	public static int screenWidth;

	public static int screenHeight;

	public static int titleWidth;

	/**
	 * Frame counter advanced once per pass of the run loop; input handlers ignore events while it
	 * is 0 or below, before the first frame.
	 */
	public static volatile int tick;

	public static FakeMIDlet midlet;

	public static FakeDisplay display;

	public static String serverUrl;

	public static int loadProgress;

	/**
	 * Messages handled on the device: sendCommand adds prefix-27 text and cached replies here, and
	 * run hands the vector to controller.encodeList and uiLayer.encodeList every frame.
	 */
	public static Vector pendingMessages;

	/**
	 * Outgoing commands waiting for the network thread that sendCommand starts when none exists.
	 */
	public static Vector messageQueue;

	/**
	 * -1000 means no key; each frame it is replaced by what uiLayer.mapIndex and then
	 * controller.mapIndex return.
	 */
	public static volatile int pendingKey;

	/**
	 * While a notice shows and this is 0 or more, run draws countdown/10 and decrements it once
	 * per frame, so 10 units take about a second at the 100 ms frame pace.
	 */
	public static int countdown;

	public static volatile boolean pointerDown;

	/**
	 * Tap point waiting for the frame loop; replaced by each layer's transformArray result and
	 * cleared by handleTouchKeys when a keypad cell takes it.
	 */
	public static volatile int[] pointerPos;

	/**
	 * Same array as pointerPos while the pointer is down, null after release; run counts holdTicks
	 * only while it is set.
	 */
	public static volatile int[] dragPos;

	/**
	 * Anchor tap for double-tap detection.
	 */
	public static volatile int[] lastTapPos;

	public static volatile boolean doubleTap;

	/**
	 * Frames since the anchor tap, counted by run up to 21; starting at 1000 keeps the first tap
	 * from counting as a double tap.
	 */
	public static volatile int sinceLastTap;

	public static volatile int holdTicks;

	public static volatile int pointerX;

	public static volatile int pointerY;

	/**
	 * Cursor flash frame: paint draws frames 0 to 2 and stops at 3; pointerPressed restarts it at
	 * 0.
	 */
	public static int flashFrames;

	public static KeyValueStore4 dataCache;

	public static RenderHook controller;

	public LoginScreen7 loginScene;

	public static IconParser uiLayer;

	public static String statusText;

	public static NetworkThread5 networkThread;

	public static Random random;

	public static volatile boolean inputLocked;

	public static Stack commandStack;

	/**
	 * Persistent values written by saveSettings; sendCommand and sendLogin look in sessionCache
	 * first, which saveSettings does not write.
	 */
	public static KeyValueStore4 settings;

	public static KeyValueStore4 sessionCache;

	/**
	 * At 0 or more, key and pointer input is ignored; above 0, run draws a progress bar and
	 * advances it by 5 per frame. sendCommand sets 60 or 201.
	 */
	public static int noticeTimer;

	public static KeyValueStore4 imageMap;

	public static String[] nameList;

	public static String[] itemList;

	public static String[] slotNames;

	public static String[] labelList;

	public static int settingLevel;

	/**
	 * One rounded ring per entry in drawFramedButton, outermost first.
	 */
	public static int[] borderColors;

	public static Image backBuffer;

	public static Image cornerImage;

	public Image cursorImage;

	public Image arrowImage;

	public Image iconImage;

	public Image numberImage;

	public Image signImage;

	public static Image cardImage;

	public static Image rollImage;

	public static boolean resetFlag;

	public static byte lastByte;

	public static boolean paused;

	public static boolean busy;

	public static String pendingCacheKey;

	public static byte[] pendingData;

	public Vector extraList;

	public static volatile long sequence;

	public static String[] hostNames;

	public static String[] serverNames;

	public static boolean warned;

	public static KeyValueStore4 sessionMap;

	public static boolean stopped;

	public static int pageIndex;

	public static volatile byte[] randomBuffer;

	/**
	 * MIDP key codes for '1' to '9', '0', '*' and '#' in on-screen keypad order; handleTouchKeys
	 * treats index 10 ('*') and 11 ('#') specially.
	 */
	public static int[] keyCodeTable;

	public static String lastLoginId;

	/**
	 * Shown as login text while a notice runs and settingLevel is above 1; counts down per frame
	 * and becomes -1 when the notice ends.
	 */
	public static int loginDelay;

	/**
	 * paint waits shakeDelay repaints, then jitters the view for shakeFrames repaints.
	 */
	public static int shakeFrames;

	public static int shakeDelay;

	public static int shakeX;

	public static int shakeY;

	/**
	 * '*' hold timer: -1 idle, 1 on press, increased by run while pointerDown; a release at 1 to 9
	 * counts as a short press, and 14 triggers the long-hold command.
	 */
	public static int holdTimer;

	/**
	 * Key whose touch-keypad hold pointerReleased resolves.
	 */
	public static int heldKey;

	public static String lastError;

	public static int minute;

	public static int hour;

	/**
	 * While active, run advances its step each frame and skips scene redraw until the step passes
	 * 10; paint draws it over the buffer.
	 */
	public ScreenTransition4 banner;


	static {
		MultiME.classLoaded("lx");
		pendingMessages = new Vector();
		messageQueue = new Vector();
		countdown = -1;
		lastTapPos = new int[2];
		// 1000 puts these counters far past their thresholds, so nothing counts as recent at
		// start.
		sinceLastTap = 1000;
		holdTicks = 1000;
		flashFrames = 1000;
		dataCache = new KeyValueStore4(16);
		statusText = "";
		noticeTimer = -1;
		settingLevel = 2;
		borderColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
		sequence = 1L;
		sessionMap = new KeyValueStore4(20);
		stopped = false;
		pageIndex = 0;
		keyCodeTable = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42,
				35 };
		holdTimer = -1;
	}

	public GameCore(FakeMIDlet midlet, FakeDisplay display) {
		super();
		setFullScreenMode(true);
		this.banner = new ScreenTransition4();
		settings = new KeyValueStore4();
		sessionCache = new KeyValueStore4();
		GameCore.midlet = midlet;
		GameCore.display = display;
		instance = this;
		currentDisplayable = this;
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		// Layout uses a fixed 240x320 surface, not the canvas size; all drawing goes into
		// backBuffer and paint copies it.
		screenWidth = 240;
		screenHeight = 320;
		titleWidth = font.stringWidth("\u535a\u5b66");
		backBuffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = backBuffer.getGraphics();
		bufferGraphics.setFont(font);
		imageMap = new KeyValueStore4();
		messageQueue = new Vector();
		commandStack = new Stack();
		random = new Random();
		extraList = new Vector();
		pendingKey = -1000;
		randomBuffer = new byte[4];
		// loadImage returns null on any failure, so a missing image leaves its field null.
		cursorImage = loadImage("p");
		arrowImage = loadImage("arr");
		iconImage = loadImage("ico");
		numberImage = loadImage("num");
		signImage = loadImage("si");
		cornerImage = loadImage("corner1");
		rollImage = loadImage("roll");
		cardImage = loadImage("cardArr");
		// Started last because run uses the font, buffer and images set above.
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		// The delay counts repaints, not time.
		if ((shakeDelay > 0)) {
			shakeDelay--;
		} else {
			if ((shakeFrames > 0)) {
				shakeFrames--;
				// Removes the previous offset before choosing a new one in -3..3, since Java's %
				// keeps the sign of nextInt.
				g.translate(-shakeX, -shakeY);
				shakeX = (random.nextInt() % 4);
				shakeY = (random.nextInt() % 4);
				// On the last shake frame no offset is applied and both are zeroed, so the view
				// settles at the origin.
				if ((shakeFrames != 0)) {
					g.translate(shakeX, shakeY);
				} else {
					shakeX = 0;
					shakeY = 0;
				}
			}
		}
		g.drawImage(backBuffer, 0, 0, 0);
		if (banner.active) {
			banner.paint(g);
		}
		if ((flashFrames < 3)) {
			// cursorImage is a strip of 12-pixel frames; shifting it left by flashFrames*12 inside
			// a 12x12 clip centred on the tap shows frames 0, 1, 2 on successive repaints, e.g.
			// frame 2 draws at pointerX-30.
			g.setClip(((pointerX - 6)), ((pointerY - 6)), 12, 12);
			g.drawImage(cursorImage, ((((pointerX - 6)) - (flashFrames * 12))),
					((pointerY - 6)), 20);
			flashFrames++;
		}
	}

	public void keyPressed(final int keyCode) {
		// Key events go to MultiME; the double-underscore variant holds this canvas's own key
		// handling.
		MultiME.globalKeyPressed(this, keyCode);
		return;
	}

	public void __keyPressed(final int keyCode) {
		// Input is dropped while a notice is up (noticeTimer 0 counts), before the first frame and
		// while inputLocked.
		if ((((noticeTimer >= 0) || (tick <= 0)) || inputLocked)) {
			return;
		}
		// '*' (42) is not delivered on press; release timing or a long hold in run decides what it
		// does.
		if ((keyCode != 42)) {
			pendingKey = keyCode;
		}
		// Also set for keys so run advances holdTimer while '*' stays down.
		pointerDown = true;
		if ((keyCode == 42)) {
			holdTimer = 1;
		}
		return;
	}

	public void keyReleased(final int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
		return;
	}

	public void __keyReleased(final int keyCode) {
		pointerDown = false;
		if ((keyCode == 42)) {
			// Released after 1 to 9 frames counts as a short press; a hold that reached 14 was
			// already reset to -1 by run, so it delivers nothing here.
			if (((holdTimer < 10) && (holdTimer > 0))) {
				pendingKey = 42;
			}
			holdTimer = -1;
		}
		return;
	}

	public void keyRepeated(final int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
		return;
	}

	public void __keyRepeated(final int keyCode) {
		return;
	}

	public final void pointerPressed(final int x, final int y) {
		// Same input gate as __keyPressed.
		if (((((noticeTimer >= 0) || (tick <= 0)) || inputLocked)))

			return;

		pointerPos = new int[2];
		pointerPos[0] = x;
		pointerPos[1] = y;
		pointerX = x;
		pointerY = y;
		// dragPos shares this array until release.
		dragPos = pointerPos;
		pointerDown = true;
		holdTicks = 0;
		// A tap within 5 px on both axes and at most 10 frames after the anchor is a double tap;
		// the anchor is kept, so a third quick tap also counts. Any other tap becomes the new
		// anchor.
		if (((Math.abs(((pointerPos[0] - lastTapPos[0]))) <= 5) && (Math
				.abs(((pointerPos[1] - lastTapPos[1]))) <= 5))) {
			if ((sinceLastTap <= 10)) {
				doubleTap = true;
			} else {
				lastTapPos[0] = pointerPos[0];
				lastTapPos[1] = pointerPos[1];
				doubleTap = false;
				sinceLastTap = 0;
			}
		} else {
			lastTapPos[0] = pointerPos[0];
			lastTapPos[1] = pointerPos[1];
			doubleTap = false;
			sinceLastTap = 0;
		}
		flashFrames = 0;
		return;
	}

	public final void pointerReleased(final int x, final int y) {
		pointerDown = false;
		dragPos = null;
		// Ends a touch-keypad '*' hold: a short hold sends 42 to a BattleScreen4 controller,
		// otherwise to uiLayer.
		if ((heldKey == 42)) {
			if (((holdTimer < 10) && (holdTimer > 0))) {
				if ((controller instanceof BattleScreen4)) {
					controller.mapIndex(42);
				} else {
					uiLayer.mapIndex(42);
				}
			}
			heldKey = -1;
			holdTimer = -1;
		}
		return;
	}

	public static boolean hitTest(final int[] point, final int left,
			final int top, final int width, final int height) {
		// Bounds are inclusive: width 40 at left 0 accepts x 0 to 40, so neighbouring cells share
		// an edge and callers take the first match.
		if (((((point[0] >= left) && (point[0] <= ((left + width)))) && (point[1] >= top)) && (point[1] <= ((top + height))))) {
			return true;
		}
		return false;
	}

	public static boolean hitsLeftButton(final int[] point) {
		// 50x30 hot spots in the bottom corners; with a 16-pixel font the top is 320-16-5 = 299,
		// covering y 299 to 329.
		return hitTest(point, 0, ((screenHeight - fontHeight) - 5), 50, 30);
	}

	public static boolean hitsRightButton(final int[] point) {
		return hitTest(point, ((screenWidth - 50)), ((screenHeight - fontHeight) - 5), 50, 30);
	}

	/** Maps a tap on the on-screen keypad below the screen area to a key code. */
	public static boolean handleTouchKeys(final RenderHook target) {
		int index;
		index = 0;
		// The keypad lies below the drawing area: two rows of six 40x30 cells, indexes 0 to 5 at y
		// screenHeight to +30 and 6 to 11 at +30 to +60. A tap at (85, 335) misses cells 0 and 1,
		// hits cell 2 and sends key 51.
		while ((index < keyCodeTable.length)) {
			int rowOffset = 0;
			if ((index < 6)) {
				rowOffset = 0;
			} else {
				rowOffset = 30;
			}
			final int left = 0;
			if (hitTest(pointerPos, left + ((index % 6))
					* 40, screenHeight + rowOffset, 40, 30)) {
				final int keyCode = keyCodeTable[index];
				// '*' starts a hold the way __keyPressed does; a battle screen's uiLayer gets the
				// key at once as well, and pointerReleased finishes the hold.
				if ((index == 10)) {
					heldKey = keyCode;
					holdTimer = 1;
					if ((controller instanceof BattleScreen4)) {
						uiLayer.mapIndex(keyCode);
					}
				} else if ((index == 11)) {
					// '#' goes to uiLayer rather than the target.
					uiLayer.mapIndex(keyCode);
				} else {
					target.mapIndex(keyCode);
				}
				// Clears the shared tap point so later handling no longer sees this tap.
				pointerPos = null;
				return true;
			}
			index++;
		}
		return false;
	}

	public static void setDisplayable(final Displayable displayable) {
		display.setCurrent(((Displayable) displayable));
		// run renders only while this field is the canvas itself.
		currentDisplayable = displayable;
	}

	public static boolean saveSettings() {
		RecordStore store;
		byte[] data;
		store = null;
		data = null;
		try {
			store = MultiME.openRecordStore("ndshx", true, "lx");
			data = new byte[0];
			// Each entry becomes UTF-8 key:value followed by byte 10; loadSettings splits at the
			// first colon, so keys must not contain ':' and neither part a newline. The buffer is
			// regrown by copying for every entry.
			final Enumeration keys = settings.keys();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				final String value = (String) settings.get(key,
						tick);
				final byte[] line = new StringBuffer().append(key)
						.append(":").append(value).toString()
						.getBytes("UTF-8");
				final byte[] grown = new byte[((data.length + line.length) + 1)];
				System.arraycopy(data, 0, grown, 0, data.length);
				System.arraycopy(line, 0, grown, data.length, line.length);
				grown[(grown.length - 1)] = 10;
				data = grown;
			}
			// Everything lives in one record: added on the first save, overwritten as record 1
			// afterwards.
			if ((store.getNumRecords() == 0)) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (final Exception e) {
			// Failure returns false; the finally block closes the store on both paths.
			e.printStackTrace();
			return false;
		} finally {
			try {
				if ((store != null)) {
					store.closeRecordStore();
				}
			} catch (final Exception e) {
			}
		}
		return true;
	}

	public static void loadSettings() {
		RecordStore store;
		byte[] record;
		store = null;
		record = null;
		if ((settings == null)) {
			settings = new KeyValueStore4();
		}
		try {
			store = MultiME.openRecordStore("ndshx", true, "lx");
			// An empty store keeps the values loadLists put into settings.
			if ((store.getNumRecords() <= 0)) {
				return;
			}
			record = store.getRecord(1);
			int lineStart = 0;
			int pos = 0;
			// Only newline-terminated lines are read and empty lines are skipped; a line without
			// ':' makes substring(0, -1) throw, ending parsing with earlier lines kept.
			while (pos < record.length) {
				if ((record[pos] == 10)) {
					if ((pos > lineStart)) {
						final byte[] lineBytes = new byte[pos - lineStart];
						System.arraycopy(record, lineStart, lineBytes, 0, lineBytes.length);
						final String line = new String(lineBytes, "UTF-8");
						final int colon = line.indexOf(":");
						settings.put(line.substring(0, colon),
								line.substring(colon + 1));
					}
					lineStart = pos + 1;
				}
				pos++;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((store != null)) {
					store.closeRecordStore();
				}
			} catch (final Exception e) {
			}
		}
	}

	public static byte[] readResource(final String path) {
		try {
			// Copies the stream in 1 KB chunks; any exception yields null, which loadImage catches
			// but loadLists and getVersionString pass on when they read its length.
			final byte[] buffer = new byte[1024];
			final InputStream in = MultiME.getResourceAsStream(instance.getClass(), path,
					"lx");
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read = 0;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (final Exception e) {
			return null;
		}
	}

	/** Reads the newline separated lists; an empty line ends each section. */
	private static void loadLists() throws Exception {
		final byte[] data = readResource("/t/list.dat");
		// The seed is the low byte of the length, so a 300-byte file uses 44.
		unmaskBytes(data, ((byte) ((data.length & 0x00ff))));
		final Vector lines = new Vector();
		int section = 0;
		int start = 0;
		int end = 0;
		// A section ends only at an empty line: "abc\n\n" adds "abc" and stores the section at the
		// second newline, so a last section without a trailing blank line is never stored.
		while (start < data.length) {
			end = start;
			while (((end < data.length) && (data[end] != 10))) {
				end++;
			}
			if ((end == start)) {
				start++;
				if ((section == 0)) {
					nameList = new String[lines.size()];
					lines.copyInto(nameList);
				} else if ((section == 1)) {
					itemList = new String[lines.size()];
					lines.copyInto(itemList);
				} else if ((section == 2)) {
					// Pads 28 generated names after the bundled ones; with 52 lines, slots 52 to
					// 79 become "x1" to "x28".
					slotNames = new String[(lines.size() + 28)];
					lines.copyInto(slotNames);
					int slot = lines.size();
					while ((slot < slotNames.length)) {
						slotNames[slot] = new StringBuffer()
								.append("x")
								.append((slot - 51))
								.toString();
						slot++;
					}
				} else if ((section == 3)) {
					labelList = new String[lines.size()];
					lines.copyInto(labelList);
				} else if ((section == 4)) {
					// Alternating key and value lines become default settings, so an even count is
					// needed; an odd count makes elementAt throw. loadSettings runs later and
					// overrides them.
					int pair = 0;
					while ((pair < lines.size())) {
						settings.put((String) lines.elementAt(pair),
								(String) lines.elementAt((pair + 1)));
						pair += 2;
					}
				}
				lines.removeAllElements();
				section++;
			} else {
				final byte[] lineBytes = new byte[end - start];
				System.arraycopy(data, start, lineBytes, 0, lineBytes.length);
				lines.addElement(new String(lineBytes, "UTF-8"));
				start = end + 1;
			}
		}
		return;
	}

	public static Image loadImage(final String name) {
		try {
			final StringBuffer path = new StringBuffer()
					.append("/csys/")
					.append(name)
					.append(".dat");
			// Resources live at /csys/<name>.dat and are unmasked with the same length-derived
			// seed as list.dat.
			final byte[] data = readResource(path
					.toString());
			unmaskBytes(data, ((byte) ((data.length & 0x00ff))));
			return Image.createImage(data, 0, data.length);
		} catch (final Exception e) {
			return null;
		}
	}

	public static Image getCachedImage(final String name) {
		// Loads on a miss and stores the result under the name for later frames.
		Image image = ((Image) imageMap.get(name, tick));
		if ((image == null)) {
			image = loadImage(name);
			imageMap.put(name, image);
		}
		return image;
	}

	public static void sendMapRequest() {
		// Sends every cached key, each followed by a comma, plus the pending key if new; with keys
		// a and b cached and c pending, the command is "#maps 60 a,b,c". The pending data is
		// cached before sending and both pending fields are cleared.
		final StringBuffer keyList = new StringBuffer();
		final Enumeration keys = dataCache.keys();
		while (keys.hasMoreElements()) {
			keyList.append((String) keys.nextElement());
			keyList.append(",");
		}
		if (!dataCache.contains(pendingCacheKey)) {
			keyList.append(pendingCacheKey);
		}
		dataCache.put(pendingCacheKey, pendingData);
		String maps = (String) settings.get("#maps", tick);
		if ((maps == null)) {
			maps = "60";
		}
		sendCommand(new StringBuffer().append("#maps ")
				.append(maps).append(" ").append(keyList.toString())
				.toString());
		pendingCacheKey = null;
		pendingData = null;
	}

	public final void drawIcon(final Graphics g, final int x, final int y,
			final int icon) {
		if ((icon > -1)) {
			// The sheet has 9 columns of 16-pixel icons: icon 20 is column 2, row 2, drawn shifted
			// by 32 in x and y; -1 or less draws nothing.
			g.setClip(x, y, 16, 16);
			g.drawImage(iconImage, ((x
					- ((icon % 9) * 16))), ((y - ((icon / 9) * 16))), 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	public final void drawSign(final Graphics g, final int x, final int y, final int frame) {
		// 9-pixel frames side by side; unlike drawIcon, the 9x9 clip is left in place.
		g.setClip(x, y, 9, 9);
		g.drawImage(signImage, ((x - (frame * 9))), y,
				20);
	}

	public final void drawArrow(final Graphics g, final int x, final int y,
			final int direction) {
		g.setClip(x, y, 17, 10);
		// direction 1 shows the first 17-pixel frame, 0 the second.
		g.drawImage(arrowImage, ((x - ((1 - direction) * 17))), y, 20);
	}

	public final void drawNumberBadge(final Graphics g, final int x, final int y, final int digit) {
		g.setClip(x, y, 7, 11);
		// 7-pixel digit frames in the cached "n5" image; digit 3 shifts it left by 21.
		g.drawImage(getCachedImage("n5"), ((x
				- (digit * 7))), y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void drawSoftKeys(final Graphics g, final String left,
			final String right, final boolean fullBar) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Two separate buttons sized to their labels unless both labels exist and fullBar is set,
		// in which case one full-width bar holds left text at x 8 and right text right-anchored at
		// width-8.
		if ((((left == null) || (right == null)) || !fullBar)) {

			if ((left != null)) {
				final int leftWidth = font.stringWidth(left);
				drawFramedButton(g, 0, screenHeight - (fontHeight + 7), leftWidth + 20, fontHeight + 5);
				g.setColor(1313025);
				drawOutlinedText(g, left, 10, screenHeight - (fontHeight + 5), 20);
			}
			if ((right != null)) {
				final int rightWidth = font.stringWidth(right);
				drawFramedButton(g, ((screenWidth - rightWidth) - 20), screenHeight - (fontHeight + 7), rightWidth + 20, fontHeight + 5);
				g.setColor(1313025);
				drawOutlinedText(g, right, screenWidth - rightWidth - 10, screenHeight - (fontHeight + 5), 20);
			}
		} else {
			drawFramedButton(g, 0, screenHeight - (fontHeight + 10), screenWidth, fontHeight + 5);
			drawOutlinedText(g, left, 8, screenHeight - (fontHeight + 8), 20);
			drawOutlinedText(g, right, screenWidth - 8, screenHeight - (fontHeight + 8), 24);
		}
	}

	public final void drawTiledImage(final Graphics g, final String name,
			final int x, final int top, final int width, final int height)

	{
		int rows = 0;
		int y = top;
		int row;
		row = 0;
		// Draws whole 32-pixel bands, then the remainder: height 70 gives two bands and a 6-pixel
		// strip.
		rows = (height / 32);
		while ((row < rows)) {
			g.setClip(x, y, width, 32);
			g.drawImage(getCachedImage(name), x, y - 2, 20);
			// Screens wider than 176 get a second copy 176 pixels to the right.
			if ((screenWidth > 176)) {
				g.drawImage(getCachedImage(name), x + 176, y - 2, 20);
			}
			y += 32;
			row++;
		}
		if (((height % 32) != 0)) {
			g.setClip(x, y, width, (height % 32));
			g.drawImage(getCachedImage(name), x, y - 2, 20);
			if ((screenWidth > 176)) {
				g.drawImage(getCachedImage(name), x + 176, y - 2, 20);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void drawFramedButton(final Graphics g, final int x, int y, final int width,
			int height)

	{
		// Grows the box 2 pixels up and 4 taller, then fills the inside inset by 3 with the "touc"
		// texture.
		y -= 2;
		height += 4;
		g.setClip(x, y, width, height);
		drawTiledImage(g, "touc", x + 3, y + 3, width - 6, height - 6);
		int borderX = x;
		int borderY = y;
		int borderWidth = width + 1;
		int borderHeight = height + 1;
		int arcWidth = 17;
		int arcHeight = 12;
		int index = 0;
		// Each ring moves 1 pixel in and shrinks by 2 with 2-pixel smaller arcs: first 15x10, last
		// 9x4. drawTiledImage has reset the clip to full screen, so rings are drawn unclipped.
		while ((index < borderColors.length)) {
			g.setColor(borderColors[index]);
			borderWidth -= 2;
			borderHeight -= 2;
			arcWidth -= 2;
			arcHeight -= 2;
			StringUtil.drawBorder(g, borderX++, borderY++, borderWidth, borderHeight, arcWidth, arcHeight);
			index++;
		}
		StringUtil.drawCornerImages(g, cornerImage, x, y, width, height);
	}

	public final void drawNumberText(final Graphics g, final int left,
			final int y, final String text, final int row, final int digits)

	{
		int x = left;
		// Right-aligns by padding 8 pixels per missing digit: "42" with digits 4 starts 16 pixels
		// right of left.
		if ((digits > 0)) {
			x += ((digits - text.length()))
					* 8;
		}
		int index = 0;
		final int length = text.length();
		while ((index < length)) {
			final char ch = text.charAt(index);
			g.setClip(x, y, 8, 11);
			// Glyphs are 8x11 cells, row picks the strip row; '-' is cell 10 and '+' and ':' both
			// cell 11. Other non-digits draw nothing but still advance.
			if ((((ch < '0') || (ch > '9')))) {
				if ((ch == '-')) {
					g.drawImage(numberImage, ((x - 80)),
							y - (row * 11), 20);
				} else if ((ch == '+')) {
					g.drawImage(numberImage, ((x - 88)),
							y - (row * 11), 20);
				} else {
					if ((ch == ':')) {
						g.drawImage(numberImage, ((x - 88)),
								y - (row * 11), 20);
					}
				}
			} else {
				g.drawImage(numberImage, ((x
						- (8 * ((ch - '0'))))), y - (row * 11), 20);
			}
			// Advances 7 while cells are 8 wide, so glyphs overlap by one pixel.
			x += 7;
			index++;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void drawTextLine(final Graphics g, final int x, final int y, final String text, final int color, final int anchor) {
		// Clips to a single text row, which stays set after the call.
		g.setClip(0, y, screenWidth, fontHeight);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static int drawCharacter(final Graphics g, final int x, final int y, final int spriteId, final int frame, final boolean visible)

	{
		if ((visible)) {
			// sprite 0 means the hero, drawn with its own labels; other ids get a 7-slot array
			// holding id and frame. The result is 0 in every case.
			if ((spriteId == 0)) {
				final Sprite3 heroSprite = Actor4.getSprite(MapScene5.hero.spriteId);
				if ((heroSprite != null)) {
					heroSprite.draw(g, MapScene5.hero.labels, x, y,
							0, tick);
				}
			} else {
				final Sprite3 sprite = Actor4.getSprite(spriteId);
				if ((sprite != null)) {
					final int[] appearance = new int[7];
					appearance[0] = spriteId;
					appearance[1] = frame;
					sprite.draw(g, appearance, x, y, 0, tick);
				}
			}
		}
		return 0;
	}

	/** Splits the entry after the prefix into host ('h') and server ('s') names. */
	private static boolean parseServerList(final String list, String prefix)

	{
		int end;
		// Normalises the prefix so "#a" and "#a_" both find "#a_".
		if (!prefix.endsWith("_")) {
			prefix = new StringBuffer().append(prefix).append("_").toString();
		}
		final int start = list.indexOf(prefix);
		if ((start < 0)) {
			return false;
		}
		// The search for the closing '#' starts past the prefix's own leading '#'. For
		// "#a_hhost1|sS1#b_..." the entry is "hhost1|sS1", giving hosts ["host1"] and servers
		// ["S1"].
		end = list.indexOf("#", ((start + 2)));
		if ((end < 0)) {
			end = list.length();
		}
		final String entry = list
				.substring(start + prefix.length(), end);
		final Vector hosts = new Vector();
		final Vector servers = new Vector();
		StringUtil.initTokenizer(entry, 0, "|");
		String token;
		while ((token = StringUtil.nextToken()) != null) {
			// The first character picks the list; tokens starting with other characters are
			// dropped.
			final char kind = token.charAt(0);
			final String value = token.substring(1);
			if ((kind == 's')) {
				servers.addElement(value);
			} else if ((kind == 'h')) {
				hosts.addElement(value);
			}
		}

		hostNames = new String[hosts.size()];
		hosts.copyInto(hostNames);
		serverNames = new String[servers.size()];
		servers.copyInto(serverNames);
		return true;
	}

	public static void sendCommand(final String command) {
		// Dispatch on the first character, so an empty command throws.
		final char prefix = command.charAt(0);
		// 27 loops the rest back into pendingMessages without the network.
		if ((prefix == 27)) {
			if ((command.length() > 1)) {
				pendingMessages.addElement(command.substring(1));
			}
			return;
		}
		// 28 looks the key up in sessionCache, then settings; a hit is answered locally, a miss
		// asks the server with "cache <key>" and shows a notice.
		if ((prefix == 28)) {
			String cached = (String) sessionCache.get(command.substring(1), tick);
			if ((cached == null)) {
				cached = (String) settings.get(command.substring(1), tick);
			}
			if ((cached != null)) {
				pendingMessages.addElement(cached);
				return;
			} else {
				messageQueue.addElement(new StringBuffer().append("cache ").append(command.substring(1)).toString());
				noticeTimer = 60;
			}
		} else if ((prefix == 126)) {
			// 126 ('~') and 96 ('`') send the rest with a notice of 60 or 201 progress units.
			messageQueue.addElement(command.substring(1));
			noticeTimer = 60;
		} else if ((prefix == 96)) {
			messageQueue.addElement(command.substring(1));
			noticeTimer = 201;
		} else {
			messageQueue.addElement(command);
		}
		// Both branches start the thread; parseServerList runs first only to fill hostNames and
		// serverNames from the "newproxy" setting for the part of serverUrl from '#'.
		if ((((networkThread == null) && (messageQueue.size() > 0)))) {
			final String proxyList = (String) settings.get("newproxy", tick);
			int hashIndex;
			if (((serverUrl != null) && ((hashIndex = serverUrl.indexOf("#")) > 0) && parseServerList(proxyList, serverUrl
					.substring(hashIndex)))) {
				networkThread = new NetworkThread5();
				networkThread.start();
				return;
			}
			networkThread = new NetworkThread5();
			networkThread.start();
		}
	}

	public static void drawOutlinedText(final Graphics g, final String text,
			final int x, final int y, final int anchor) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Four black copies offset by one pixel form the outline under the white text.
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	public final void run() {
		try {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			// Splash is centred 19 pixels above the middle and kept for a second.
			final Image splash = loadImage("first");
			bufferGraphics.drawImage(splash, ((screenWidth / 2)
					- (splash.getWidth() / 2)), ((screenHeight / 2)
					- (splash.getHeight() / 2) - 19), 20);
			repaint();
			serviceRepaints();
			Thread.sleep(1000);
			// Lists load before stored settings so stored values override the bundled defaults.
			loadLists();
			loadSettings();
			final String setting = (String) settings.get("setting", tick);
			if ((setting != null)) {
				settingLevel = Integer.parseInt(setting);
			}
			uiLayer = new IconParser();
			this.loginScene = new LoginScreen7();
			controller = this.loginScene;
			while (!stopped) {
				// Caps at 21 so the counter cannot grow without limit while still exceeding the
				// double-tap window.
				if ((sinceLastTap <= 20)) {
					++sinceLastTap;
				}
				if ((dragPos != null)) {
					++holdTicks;
				} else {
					holdTicks = 0;
				}
				if ((holdTimer > 0)) {
					if (pointerDown) {
						++holdTimer;
					}
					// A hold reaching 14 frames sends "lltz client" unless a battle screen is
					// active, and ends the hold.
					if ((holdTimer >= 14)) {
						if (!(controller instanceof BattleScreen4)) {
							sendCommand("lltz client");
						}
						holdTimer = -1;
					}
				}
				++tick;
				final long frameStart = System.currentTimeMillis();
				// Minutes of the UTC day shifted 8 hours ahead: 23:30 UTC gives hour 7, minute 30.
				final int minuteOfDay = (int) (frameStart / 60000) % 1440;
				GameCore.hour = (8 + minuteOfDay / 60) % 24;
				GameCore.minute = minuteOfDay % 60;
				byte status = 0;
				if (((pointerPos != null) || (dragPos != null))) {
					// uiLayer sees input first; each stage gets what the previous one returned.
					pointerPos = uiLayer.transformArray(pointerPos);
				}
				if ((pendingKey != -1000)) {
					pendingKey = uiLayer.mapIndex(pendingKey);
				}
				if ((controller != null)) {
					// A non-zero status from the controller keeps input from it and messages from
					// uiLayer for this frame.
					status = controller.encodeList(pendingMessages);
					if ((status == 0)) {
						pointerPos = controller.transformArray(pointerPos);
					}
					if ((status == 0)) {
						pendingKey = controller.mapIndex(pendingKey);
					}
				}
				if ((status == 0)) {
					uiLayer.encodeList(pendingMessages);
				}
				if ((currentDisplayable == this)) {
					// During the first 10 banner steps the buffer keeps its old picture under the
					// banner.
					if (((!this.banner.active) || (this.banner.step > 10))) {
						bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
						if ((controller != null)) {
							controller.render(bufferGraphics);
						}
						uiLayer.render(bufferGraphics);
					}
					String notice = "";
					if ((noticeTimer > 0)) {
						ScreenTransition4.drawProgressBar(bufferGraphics, 49,
								screenHeight - 70, noticeTimer);
						noticeTimer += 5;
						// The bar position wraps to 5 past screenWidth+60, 300 on this surface.
						if ((noticeTimer > (screenWidth + 60))) {
							noticeTimer = 5;
						}
						if (((loginDelay >= 0) && (settingLevel > 1))) {
							if ((loginDelay > 133)) {
								notice = "再次尝试登录！";
							} else {
								if ((loginDelay >= 0)) {
									// Shows loginDelay/10, e.g. 120 shows 12.
									notice = new StringBuffer()
											.append("登录中....")
											.append(((loginDelay * 100 / 1000)))
											.toString();
								}
							}
							drawOutlinedText(bufferGraphics, notice,
									screenWidth / 2, ((screenHeight * 3 / 4)
											+ 6), 17);
							if ((loginDelay > 0)) {
								loginDelay--;
							}
						}
						if ((countdown >= 0)) {
							drawOutlinedText(bufferGraphics, new StringBuffer()
									.append("").append((countdown / 10))
									.toString(), screenWidth / 2,
									((screenHeight * 3 / 4) + 6), 17);
							countdown--;
						}
					} else {
						// Clearing these when no notice runs keeps stale text from showing on the
						// next notice.
						loginDelay = -1;
						countdown = -1;
					}
				}
				repaint();
				serviceRepaints();
				if (this.banner.active) {
					this.banner.step++;
				}
				final long elapsed = (System.currentTimeMillis() - frameStart);
				// Sleeps to a 100 ms frame, or 10 ms when the frame ran long.
				if ((elapsed < 100)) {
					Thread.sleep((100 - elapsed));
				} else {
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			final Alert alert = new Alert("show");
			// -2 is Alert.FOREVER, so the error stays until dismissed.
			alert.setTimeout(-2);
			alert.setString(new StringBuffer().append("  Core.run error: ")
					.append(lastError).append("   ")
					.append(e.toString()).toString());
			display.setCurrent(alert, this);
		}
		// Reached when stopped is set or after an error; either way the app ends.
		networkThread = null;
		midlet.notifyDestroyed();
	}

	public static void sendLogin() {
		String loginId = lastLoginId;
		if ((loginId == null)) {
			loginId = "";
		}
		// Drops the old connection state so the login request opens a new network thread.
		networkThread = null;
		uiLayer.loggedIn = false;
		dataCache.clear();
		messageQueue.removeAllElements();
		uiLayer.connected = false;
		String user;
		// Session values take precedence over stored credentials.
		user = (String) sessionCache.get("usr", 0);
		if (user == null) {
			user = (String) settings.get("usr", 0);
		}

		String password;
		password = (String) sessionCache.get("pwd", 0);
		if (password == null) {
			password = (String) settings.get("pwd", 0);
		}

		String clientLine = new StringBuffer().append(

				getVersionString(null)).append(".")
				.append((String) settings.get("ver", tick))
				.append("\u001d").append(uiLayer.inbox.maxId)
				.toString();

		String request = "new";
		// Without both credentials the first line is "new <loginType>", otherwise user, unit
		// separator, password, record separator and "ds".
		if ((((user == null) || (password == null)))) {
			request = new StringBuffer().append(request).append(" ")
					.append(LoginScreen7.loginType).toString();
		} else {

			request = new StringBuffer().append(user).append("\u001f")
					.append(password).append("\u001e").append("ds")
					.toString();
		}

		clientLine = new StringBuffer().append(clientLine).append("\u001d").toString();

		// "1" marks a login whose id or user differs from the last stored one
		if ((((loginId == null) || loginId.equals("")) || (loginId
				.equals(settings.get("lastID", tick))) && user
				.equals(settings.get("lastUsr", tick)))) {
			clientLine = new StringBuffer().append(clientLine).append("0").toString();
		} else {
			clientLine = new StringBuffer().append(clientLine).append("1").toString();
		}

		if (!"".equals(loginId)) {
			settings.put("lastID", loginId);
			settings.put("lastUsr", user);
		}
		// loginId was replaced by "" above, so '|' is always appended, alone when there is no id.
		if ((loginId != null)) {
			clientLine = new StringBuffer().append(clientLine).append("|").append(loginId)
					.toString();
		}
		request = new StringBuffer().append(request).append("\n").append(clientLine)
				.toString();
		String maps = (String) settings.get("#maps", tick);
		if ((maps == null)) {
			maps = "60";
		}
		request = new StringBuffer().append(request).append("\n#maps ")
				.append(maps).append("\n#chs").toString();
		statusText = "";
		loadProgress = 0;
		sendCommand(request);
		noticeTimer = 60;
	}

	/** Replaces the fifth part of the bundled version with the stored "uaver" value. */
	public static String getVersionString(String userAgentVersion) {
		final byte[] data = readResource("/csys/ver.dat");
		unmaskBytes(data, ((byte) ((data.length & 0x00ff))));
		final String version = new String(data).trim();
		int dots = 0;
		int fourthDot = -1;
		int fifthDot = -1;
		int pos = 0;
		// Stops at the fifth dot, so fourthDot and fifthDot mark the fifth dot-separated part.
		while ((pos < version.length())) {
			if ((version.charAt(pos) == '.')) {
				dots += 1;
				if ((dots == 4)) {
					fourthDot = pos;
				}
				if ((dots == 5)) {
					fifthDot = pos;
					break;
				}
			}
			pos++;
		}
		if ((userAgentVersion != null)) {
			settings.put("uaver", userAgentVersion);
		}
		// A missing "uaver" value is appended as the text "null" by StringBuffer.
		final String storedVersion = (String) settings.get("uaver", dots);
		String result;
		// "1.2.3.4.5.6" with stored "9" gives "1.2.3.4.9.6"; with four dots "1.2.3.4.5" gives
		// "1.2.3.4.9"; with fewer dots ".9" is appended.
		if (((fourthDot > 0) && (fifthDot > 0))) {
			result = new StringBuffer().append(version.substring(0, fourthDot)).append(".")
					.append(storedVersion).append(version.substring(fifthDot)).toString();
		} else if (((fourthDot > 0) && (fifthDot < 0))) {
			result = new StringBuffer().append(version.substring(0, fourthDot)).append(".")
					.append(storedVersion).toString();
		} else {
			result = new StringBuffer().append(version).append(".").append(storedVersion)
					.toString();
		}
		return result;
	}

	/** Chained XOR seeded with the low byte of the length; inverse of unmaskBytes. */
	public static byte[] decryptBytes(final byte[] data) {
		// Each output byte becomes the key for the next: {5,7} of length 2 gives 5^2 = 7, then 7^7
		// = 0, so {7,0}.
		byte previous = ((byte) ((data.length & 0x00ff)));
		int index = 0;
		while ((index < data.length)) {
			data[index] = ((byte) (data[index] ^ previous));
			previous = data[index];
			index++;
		}
		return data;
	}

	/** Undoes the chained XOR used on bundled resource files. */
	public static void unmaskBytes(final byte[] data, final byte seed) {
		int index;
		index = data.length - 1;
		// Runs from the end because each byte needs its still-masked predecessor; {7,0} with seed
		// 2 gives 0^7 = 7, then 7^2 = 5, restoring {5,7}.
		while ((index > 0)) {
			data[index] = ((byte) (data[index] ^ data[index - 1]));
			--index;
		}
		if ((data.length > 0)) {
			data[0] = ((byte) (data[0] ^ seed));
		}
	}

	/** Pushes a command, unwinding entries whose "(g:" level is above the given one. */
	public static void pushCommand(final String command, final char level)

	{
		if ((commandStack.empty())) {
			commandStack.addElement(command);
			return;
		}
		// Level 'a' (97) is the lowest: it clears the stack and starts over.
		if ((level == 97)) {
			commandStack.removeAllElements();
			commandStack.addElement(command);
			return;
		}
		while (true) {
			if (commandStack.empty()) {
				commandStack.push(command);
				break;
			}
			// An entry without "(g:" counts as level 'a'.
			char topLevel = 97;
			final String top = ((String) commandStack.peek());
			final int marker = top.indexOf("(g:");
			if ((marker != -1)) {
				topLevel = top.charAt((marker + 3));
			}
			// Higher entries are popped, an equal one is replaced and a lower one is kept with the
			// command pushed above it: pushing level c onto [x(g:c, y(g:d] pops y, then replaces
			// x.
			if ((level <= topLevel)) {
				if ((level == topLevel)) {
					commandStack.pop();
					commandStack.push(command);
				} else {
					commandStack.pop();
				}
			} else {
				commandStack.push(command);
			}
			if ((level >= topLevel)) {
				break;
			}
		}
	}

	public static Sprite3 loadSprite(final int id) {
		// Sprite data at /c/<id>.spt is used as read, not unmasked; a missing file gives null.
		final byte[] data = readResource(new StringBuffer().append("/c/")
				.append(id).append(".spt").toString());
		if ((data != null)) {
			return new Sprite3(id, data);
		}
		return null;
	}

	public static Bitmap loadBitmap(final int id) {
		final byte[] data = readResource(new StringBuffer().append("/c/")
				.append(id).append(".img").toString());
		if ((data != null)) {
			return new Bitmap(id, data);
		}
		return null;
	}

	public static int mapKeyToGameAction(final int keyCode) {
		try {
			// -6 and -7 pass through; keys 2, 4, 5, 6 and 8 map to MIDP UP, LEFT, FIRE, RIGHT and
			// DOWN. Other codes use getGameAction, and any exception, such as an invalid code,
			// returns -1.
			switch (keyCode) {
			case -7:
			case -6: {
				return keyCode;
			}
			case 50: {
				return 1;
			}
			case 52: {
				return 2;
			}
			case 53: {
				return 8;
			}
			case 54: {
				return 5;
			}
			case 56: {
				return 6;
			}
			default: {
				return instance
						.getGameAction(keyCode);
			}
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public static void drawScrollBar(final Graphics g, final int x, final int y,
			final int height, final int count, final int position)

	{
		// One item or fewer draws nothing, which also keeps count-1 from being zero.
		if ((count > 1)) {
			g.setColor(9944003);
			g.drawRoundRect(x, y, 8, height, 8, 8);
			g.setColor(0);
			g.drawRoundRect(x + 1, y + 2, 6, height - 5, 2, 2);
			// Thumb moves from y+6 over height-12-rollHeight: height 100, an 8-pixel roll, count 5
			// and position 4 put it at y+86.
			final int thumbY = y + 6 + ((position * (height - 12 - rollImage
					.getHeight()))
					/ (count - 1));
			g.drawImage(rollImage, x + 2, thumbY, 0);
		}
	}

	public static void drawAnimFrame(final Graphics g, final int frame, final Sprite3 sprite) {
		if (sprite != null) {
			// Moves 7 pixels per frame from x 70 to 168 in phases 0 to 14 with argument 4, then
			// back with argument 2, repeating every 28 frames.
			final int phase = frame % 28;
			if ((phase > 14)) {
				sprite.draw(g, null, 70 + (7 * (28 - phase)), 235,
						2, tick);
			} else {
				sprite.draw(g, null, 70 + (7 * phase), 235, 4,
						tick);
			}
		}
	}

	public static void staticClinitSuperClone() {
		// Repeats the static initializer so defaults can be restored after
		// staticSuperCleaningRoutine; pointerPressed and loadLists dereference fields it
		// recreates, so it must run before those are used again.
		MultiME.classLoaded("lx");
		pendingMessages = new Vector();
		messageQueue = new Vector();
		countdown = -1;
		lastTapPos = new int[2];
		sinceLastTap = 1000;
		holdTicks = 1000;
		flashFrames = 1000;
		dataCache = new KeyValueStore4(16);
		statusText = "";
		noticeTimer = -1;
		settingLevel = 2;
		borderColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
		sequence = 1L;
		sessionMap = new KeyValueStore4(20);
		stopped = false;
		pageIndex = 0;
		keyCodeTable = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42,
				35 };
		holdTimer = -1;
	}

	public static void staticSuperCleaningRoutine() {
		// Nulls or zeroes the static state, leaving fields such as keyCodeTable and borderColors
		// as they are.
		instance = null;
		scene = null;
		currentDisplayable = null;
		font = null;
		fontHeight = 0;
		bufferGraphics = null;
		screenWidth = 0;
		screenHeight = 0;
		titleWidth = 0;
		tick = 0;
		midlet = null;
		display = null;
		serverUrl = null;
		loadProgress = 0;
		pendingMessages = null;
		messageQueue = null;
		pendingKey = 0;
		countdown = 0;
		pointerDown = false;
		pointerPos = null;
		dragPos = null;
		lastTapPos = null;
		doubleTap = false;
		sinceLastTap = 0;
		holdTicks = 0;
		pointerX = 0;
		pointerY = 0;
		flashFrames = 0;
		dataCache = null;
		controller = null;
		uiLayer = null;
		statusText = null;
		networkThread = null;
		random = null;
		inputLocked = false;
		commandStack = null;
		settings = null;
		sessionCache = null;
		noticeTimer = 0;
		imageMap = null;
		nameList = null;
		itemList = null;
		slotNames = null;
		labelList = null;
		settingLevel = 0;
		backBuffer = null;
		cornerImage = null;
		cardImage = null;
		rollImage = null;
		resetFlag = false;
		lastByte = 0;
		paused = false;
		busy = false;
		pendingCacheKey = null;
		pendingData = null;
		sequence = 0;
		hostNames = null;
		serverNames = null;
		warned = false;
		sessionMap = null;
		stopped = false;
		pageIndex = 0;
		randomBuffer = null;
		lastLoginId = null;
		loginDelay = 0;
		shakeFrames = 0;
		shakeDelay = 0;
		shakeX = 0;
		shakeY = 0;
		holdTimer = 0;
		heldKey = 0;
		lastError = null;
		minute = 0;
		hour = 0;
	}

}
