/*
 * Drives a 240x320 MIDP game screen: the constructor builds a shared back buffer, decodes the UI
 * images and starts run on its own thread, which loads list data and saved settings and then loops
 * at about ten frames a second. Each frame the loop advances counters, hands pending pointer and
 * key input first to touchController and then to activeScreen, passes the messages queue to both,
 * redraws into backBuffer and repaints. paint only copies that buffer and adds shake, overlay and
 * tap flash. Input callbacks write volatile static fields that the loop reads. sendCommand appends
 * outgoing lines to logLines and starts a NetworkThread2 when none exists. Resources are decoded
 * with xorChain, and settings persist as key:value lines in one RecordStore record.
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

/**
 * Implements Runnable so that the constructor can start run on a new thread as the frame loop.
 */
public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys
{
	/**
	 * Set by the constructor; readResource and mapKeyCode dereference it, so both need a
	 * constructed canvas.
	 */
	public static GameCanvas2 instance;
	
	public static ChatInputCanvas config;

	public static Displayable currentScreen;
	
	public static Font font;
	public static int fontHeight;
	public static Graphics bufferGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int chineseWidth;
	/**
	 * Raised once per frame by run; pointerPressed and __keyPressed ignore input while it is still
	 * 0.
	 */
	public static volatile int tick;
	
	public static FakeMIDlet midlet;
	public static FakeDisplay display;
	public static String serverAddr;
	public static int loadState;
	public static Vector messages;
	public static Vector logLines;
	/**
	 * -1000 means no key is waiting; a stored key goes through touchController.handleKey and then
	 * activeScreen.lookup, and each return value replaces it.
	 */
	public static volatile int pendingKey;
	
	/**
	 * -1 means off; when it is 0 or more and the notify bar is showing, run draws countdown/10 and
	 * decrements it each frame.
	 */
	public static int countdown;
	public static volatile boolean pointerDown;
	/**
	 * Press position waiting to be consumed; the handlers in run return a replacement, and
	 * handleKeypad sets it to null once a key is hit.
	 */
	public static volatile int[] pointerPos;
	/**
	 * Holds the same array as pointerPos while the pointer is down and is null after release; run
	 * counts holdTicks while it is set.
	 */
	public static volatile int[] lastPointer;
	public static volatile int[] lastTapPos;
	public static volatile boolean sameSpot;
	/**
	 * Frames since the last tap at a new spot; run stops raising it after 21, and the start value
	 * of 1000 makes the first tap count as a new spot.
	 */
	public static volatile int sinceTap;

	public static volatile int holdTicks;
	public static volatile int pointerX;
	public static volatile int pointerY;
	/**
	 * Values 0 to 2 make paint draw one frame of the press sprite and step on; at 3 or more
	 * nothing is drawn, so 1000 means no flash.
	 */
	public static int flashFrames;
	public static PropertyMap recordCache;
	public static ItemRenderer activeScreen;
	public ScreenTransition2 overlay;
	public LoginScreen3 loginScreen;
	public static ButtonLabels touchController;
	public static String pendingCmd;
	public static NetworkThread2 netThread;
	public static Random rng;
	public static volatile boolean inputLocked;
	public static Stack screenStack;
	
	public static PropertyMap settings;
	public static PropertyMap sessionSettings;
	/**
	 * A negative value means idle, and only then are taps and keys accepted; a positive value is
	 * the moving position of the progress bar drawn in run.
	 */
	public static int notifyTimer;
	
	public static PropertyMap imageCache;
	public static String[] mapNames;
	public static String[] itemNames;
	public static String[] cardNames;
	public static String[] tipNames;
	public static int difficulty;
	/**
	 * Four border colours, drawn from the outermost ring inward by drawButtonFrame.
	 */
	public static int[] buttonColors;
	/**
	 * Off-screen image that the run thread draws every frame into; paint only copies it to the
	 * display.
	 */
	public static Image backBuffer;
	public static Image cornerImage;
	public Image pressImage;
	public Image arrowImage;
	public Image iconImage;
	public Image digitImage;
	public Image statusImage;
	public static Image cardArrImage;
	public static Image rollImage;
	public static boolean ready;
	public static byte marker;
	public static boolean loggedIn;
	public static boolean bootDone;
	public static String currentMapKey;
	public static byte[] pendingMapData;
	public Vector pendingCmds;
	public static volatile long lastFrameId;
	public static String[] hostList;
	public static String[] serverList;
	public static boolean selecting;
	public static PropertyMap tempCache;
	public static boolean quitting;
	public static int sessionCount;
	public static volatile byte[] scratchBytes;
	/**
	 * The twelve on-screen keypad keys in layout order; index 10 ('*') and index 11 ('#') get
	 * special routing in handleKeypad.
	 */
	public static int[] softKeyCodes;
	public static String lastUserId;
	public static int loginProgress;
	/**
	 * paint uses up one frame of shake per call, but only while pauseFrames is 0, because the
	 * pause branch takes priority.
	 */
	public static int shakeFrames;
	public static int pauseFrames;
	public static int shakeX;
	public static int shakeY;
	/**
	 * -1 means idle; a '*' press sets it to 1, run raises it each frame while held, 14 fires the
	 * long-press command, and a release at 1 to 9 counts as a short press.
	 */
	public static int pendingKeyState;
	/**
	 * Key whose hold pointerReleased checks; only '*' is tested, and release resets it to -1.
	 */
	public static int pendingKeyCode;
	public static String lastError;
	public static int clockMinute;
	public static int clockHour;

	static {
		MultiME.classLoaded("er");
		GameCanvas2.messages = new Vector<String>();
		GameCanvas2.logLines = new Vector<String>();
		GameCanvas2.countdown = -1;
		GameCanvas2.lastTapPos = new int[2];
		// 1000 starts sinceTap and flashFrames above the limits they are compared with (10 and 3),
		// so no repeat tap or flash shows before the first touch.
		GameCanvas2.sinceTap = 1000;
		GameCanvas2.holdTicks = 1000;
		GameCanvas2.flashFrames = 1000;
		GameCanvas2.recordCache = new PropertyMap(16);
		GameCanvas2.pendingCmd = "";
		GameCanvas2.notifyTimer = -1;
		GameCanvas2.difficulty = 2;
		GameCanvas2.buttonColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
		GameCanvas2.lastFrameId = 1L;
		GameCanvas2.tempCache = new PropertyMap(20);
		GameCanvas2.quitting = false;
		GameCanvas2.sessionCount = 0;
		// Stored as character codes, so the values are the ASCII codes of the keys, such as 49 for
		// '1' and 42 for '*'.
		GameCanvas2.softKeyCodes = new int[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#' };
		GameCanvas2.pendingKeyState = -1;
	}

	public GameCanvas2(final FakeMIDlet midlet, final FakeDisplay display) {
		this.setFullScreenMode(true);
		this.overlay = new ScreenTransition2();
		GameCanvas2.settings = new PropertyMap();
		GameCanvas2.sessionSettings = new PropertyMap();
		GameCanvas2.midlet = midlet;
		GameCanvas2.display = display;
		GameCanvas2.instance = this;
		GameCanvas2.currentScreen = this;
		// Face system, style plain, size SIZE_SMALL (8).
		GameCanvas2.font = Font.getFont(0, 0, 8);
		GameCanvas2.fontHeight = GameCanvas2.font.getHeight();
		// Layout uses these fixed sizes whatever the real canvas size is; the on-screen keypad in
		// handleKeypad sits below y=320.
		GameCanvas2.screenWidth = 240;
		GameCanvas2.screenHeight = 320;
		// Measures the pixel width of a two-character CJK string in the chosen font.
		GameCanvas2.chineseWidth = GameCanvas2.font.stringWidth("\u535a\u5b66"); // 博学
		GameCanvas2.backBuffer = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		(GameCanvas2.bufferGraphics = GameCanvas2.backBuffer.getGraphics()).setFont(GameCanvas2.font);
		GameCanvas2.imageCache = new PropertyMap();
		GameCanvas2.logLines = new Vector();
		GameCanvas2.screenStack = new Stack();
		GameCanvas2.rng = new Random();
		this.pendingCmds = new Vector();
		// Sentinel meaning no pending key; run checks for exactly -1000.
		GameCanvas2.pendingKey = -1000;
		GameCanvas2.scratchBytes = new byte[4];
		// Each image is read from /csys/<name>.dat and decoded by loadImage, which yields null
		// when the resource is missing.
		this.pressImage = loadImage("p");
		this.arrowImage = loadImage("arr");
		this.iconImage = loadImage("ico");
		this.digitImage = loadImage("num");
		this.statusImage = loadImage("si");
		GameCanvas2.cornerImage = loadImage("corner1");
		GameCanvas2.rollImage = loadImage("roll");
		GameCanvas2.cardArrImage = loadImage("cardArr");
		// The thread starts last, after every field it reads right away has been set.
		new Thread((Runnable) this).start();
	}

	public final void paint(final Graphics graphics) {
		// A pause freezes the current shake offset; otherwise each shaking frame first undoes the
		// previous offset and then picks a new one.
		if (GameCanvas2.pauseFrames > 0) {
			--GameCanvas2.pauseFrames;
		} else if (GameCanvas2.shakeFrames > 0) {
			--GameCanvas2.shakeFrames;
			graphics.translate(-GameCanvas2.shakeX, -GameCanvas2.shakeY);
			// nextInt() % 4 keeps the sign, so each offset falls in -3..3.
			GameCanvas2.shakeX = GameCanvas2.rng.nextInt() % 4;
			GameCanvas2.shakeY = GameCanvas2.rng.nextInt() % 4;
			if (GameCanvas2.shakeFrames != 0) {
				graphics.translate(GameCanvas2.shakeX, GameCanvas2.shakeY);
			} else {
				GameCanvas2.shakeY = 0;
				GameCanvas2.shakeX = 0;
			}
		}
		// Anchor 0 is treated as TOP|LEFT.
		graphics.drawImage(GameCanvas2.backBuffer, 0, 0, 0);
		if (this.overlay.active) {
			this.overlay.paint(graphics);
		}
		if (GameCanvas2.flashFrames < 3) {
			// Clips to a 12x12 box centred on the touch and shifts the sprite sheet 12 px left per
			// frame; at flashFrames=2 the sheet is drawn at pointerX-30, which shows its third
			// cell.
			graphics.setClip(GameCanvas2.pointerX - 6, GameCanvas2.pointerY - 6, 12, 12);
			graphics.drawImage(this.pressImage, GameCanvas2.pointerX - 6 - GameCanvas2.flashFrames * 12, GameCanvas2.pointerY - 6, 20);
			++GameCanvas2.flashFrames;
		}
	}

	public void keyPressed(final int keyCode) {
		// Forwards the raw key event to MultiME.globalKeyPressed instead of handling it here; the
		// canvas's own key logic is in __keyPressed.
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(final int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public final void pointerPressed(final int n, final int n2) {
		// Presses are dropped while a notify bar runs (notifyTimer >= 0), before the first frame,
		// or while inputLocked is set.
		if (GameCanvas2.notifyTimer < 0 && GameCanvas2.tick > 0 && !GameCanvas2.inputLocked) {
			// A fresh array is made per press and shared by pointerPos and lastPointer.
			GameCanvas2.pointerPos = new int[2];
			GameCanvas2.pointerPos[0] = n;
			GameCanvas2.pointerPos[1] = n2;
			GameCanvas2.pointerX = n;
			GameCanvas2.pointerY = n2;
			GameCanvas2.lastPointer = GameCanvas2.pointerPos;
			GameCanvas2.pointerDown = true;
			GameCanvas2.holdTicks = 0;
			// A press within 5 px on both axes of the last new-spot tap, no more than 10 frames
			// later, sets sameSpot and keeps the old reference; for example a tap at (100,100)
			// followed 8 frames later by one at (103,98).
			if (Math.abs(GameCanvas2.pointerPos[0] - GameCanvas2.lastTapPos[0]) <= 5 && Math.abs(GameCanvas2.pointerPos[1] - GameCanvas2.lastTapPos[1]) <= 5 && GameCanvas2.sinceTap <= 10) {
				GameCanvas2.sameSpot = true;
			} else {
				GameCanvas2.lastTapPos[0] = GameCanvas2.pointerPos[0];
				GameCanvas2.lastTapPos[1] = GameCanvas2.pointerPos[1];
				GameCanvas2.sameSpot = false;
				GameCanvas2.sinceTap = 0;
			}
			// Restarts the press flash drawn by paint.
			GameCanvas2.flashFrames = 0;
		}
	}

	public final void pointerReleased(final int n, final int n2) {
		GameCanvas2.pointerDown = false;
		GameCanvas2.lastPointer = null;
		// A '*' keypad press released after 1 to 9 counted frames acts as a short press (42 is
		// '*'); states 10 to 13 do nothing, and 14 has already fired the long press in run.
		if (GameCanvas2.pendingKeyCode == '*') {
			if (GameCanvas2.pendingKeyState < 10 && GameCanvas2.pendingKeyState > 0) {
				if (GameCanvas2.activeScreen instanceof BattleScreen2) {
					GameCanvas2.activeScreen.lookup(42);
				} else {
					GameCanvas2.touchController.handleKey(42);
				}
			}
			GameCanvas2.pendingKeyState = (GameCanvas2.pendingKeyCode = -1);
		}
	}

	/**
	 * Edges are inclusive, so a 50-wide box at x=0 accepts x from 0 to 50; array must hold at
	 * least x and y.
	 */
	public static boolean hitRect(final int[] array, final int n, final int n2, final int n3, final int n4) {
		return array[0] >= n && array[0] <= n + n3 && array[1] >= n2 && array[1] <= n2 + n4;
	}

	public static boolean hitLeftButton(final int[] array) {
		// 50x30 box at the bottom left, starting fontHeight+5 px above the bottom edge.
		return hitRect(array, 0, GameCanvas2.screenHeight - GameCanvas2.fontHeight - 5, 50, 30);
	}

	public static boolean hitRightButton(final int[] array) {
		return hitRect(array, GameCanvas2.screenWidth - 50, GameCanvas2.screenHeight - GameCanvas2.fontHeight - 5, 50, 30);
	}

	/**
	 * Tests pointerPos against the 40x30 keypad cells below the 320-px buffer, two rows of six;
	 * for i=7 the cell is x=40 (7%6*40), y=350.
	 */
	public static boolean handleKeypad(final ItemRenderer screenView) {
		for (int i = 0; i < GameCanvas2.softKeyCodes.length; ++i) {
			int n = 0 + i % 6 * 40;
			int n2 = GameCanvas2.screenHeight + ((i < 6) ? 0 : 30);
			if (hitRect(GameCanvas2.pointerPos, n, n2, 40, 30)) {
				final int n3 = GameCanvas2.softKeyCodes[i];
				// '*' only starts long-press tracking, except on the battle screen, where
				// touchController also gets it at once.
				if (i == 10) {
					GameCanvas2.pendingKeyState = 1;
					GameCanvas2.pendingKeyCode = n3;
					if (GameCanvas2.activeScreen instanceof BattleScreen2) {
						GameCanvas2.touchController.handleKey(n3);
					}
				} else if (i == 11) {
					GameCanvas2.touchController.handleKey(n3);
				} else {
					screenView.lookup(n3);
				}
				// Consumes the press so that the frame loop does not handle it again.
				GameCanvas2.pointerPos = null;
				return true;
			}
		}
		return false;
	}

	public static void setScreen(final Displayable screen) {
		// Keeps currentScreen in step with the display; run draws only while currentScreen is this
		// canvas.
		GameCanvas2.display.setCurrent(screen);
		GameCanvas2.currentScreen = screen;
	}

	/**
	 * Returns true after writing all settings as one record, and false if anything throws.
	 */
	public static boolean saveRecords() {
		RecordStore openRecordStore = null;
		try {
			// Opens the store "ndshx" and creates it if absent; the finally block closes it on
			// every path.
			openRecordStore = MultiME.openRecordStore("ndshx", true, "er");
			byte[] array = new byte[0];
			final Enumeration keys = settings.keys();
			while (keys.hasMoreElements()) {
				final String str2 = (String) keys.nextElement();
				final String str3 = (String) settings.get(str2, GameCanvas2.tick);
				// Each entry becomes UTF-8 "key:value" plus byte 10; settings {a=1} give the bytes
				// "a:1\n". A value that is not a String throws ClassCastException, which makes the
				// method return false.
				final byte[] bytes = (str2 + ":" + str3).getBytes("UTF-8");
				final byte[] array2 = new byte[array.length + bytes.length + 1];
				System.arraycopy(array, 0, array2, 0, array.length);
				System.arraycopy(bytes, 0, array2, array.length, bytes.length);
				array2[array2.length - 1] = 10;
				array = array2;
			}
			// The data always goes into record 1, added on first save and overwritten after that.
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(array, 0, array.length);
			} else {
				openRecordStore.setRecord(1, array, 0, array.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception ex2) {}
		}
		return true;
	}

	/**
	 * Merges saved key:value lines into settings and overwrites keys that are already there;
	 * failures are printed and swallowed.
	 */
	public static void loadRecords() {
		RecordStore openRecordStore = null;
		if (GameCanvas2.settings == null) {
			GameCanvas2.settings = new PropertyMap();
		}
		try {
			openRecordStore = MultiME.openRecordStore("ndshx", true, "er");
			if (openRecordStore.getNumRecords() > 0) {
				final byte[] record = openRecordStore.getRecord(1);
				int i = 0;
				int n = 0;
				// Splits the record on byte 10; empty lines are skipped by the i > n test, and
				// bytes after the last newline are ignored.
				while (i < record.length) {
					if (record[i] == 10) {
						if (i > n) {
							final byte[] array = new byte[i - n];
							System.arraycopy(record, n, array, 0, array.length);
							final String str;
							// Splits at the first ':', so values may contain ':'; a line without
							// one makes substring throw, which ends loading but keeps the entries
							// already read.
							final int index = (str = new String(array, "UTF-8")).indexOf(":");
							GameCanvas2.settings.put(str.substring(0, index), str.substring(index + 1));
						}
						n = i + 1;
					}
					++i;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception ex2) {}
		}
	}

	/**
	 * Reads a whole resource in 1 KB chunks; any failure, including a missing resource whose
	 * stream is null, returns null.
	 */
	public static byte[] readResource(final String s) {
		InputStream resourceAsStream = null;
		byte[] array = null;
		try {
			final byte[] b = new byte[1024];
			resourceAsStream = MultiME.getResourceAsStream(instance.getClass(), s, "er");
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int i = 0;
			while ((i = resourceAsStream.read(b)) != -1) {
				byteArrayOutputStream.write(b, 0, i);
			}
			array = byteArrayOutputStream.toByteArray();
		} catch (Exception ex) {
			array = null;
		}
		return array;
	}

	/**
	 * Reads the decoded list file as lines split by byte 10; an empty line closes the current
	 * section, and closed sections go in order to mapNames, itemNames, cardNames, tipNames and
	 * then key/value pairs in settings.
	 */
	private static void loadListData() throws Exception {
		final byte[] data = readResource("/t/list.dat");
		// The seed is the low byte of the length, so a 300-byte file is decoded with seed 44. A
		// missing file makes data null, and the exception reaches run's catch.
		xorChain(data, (byte) (data.length & 0xFF));
		int n = 0;
		final Vector<String> vector = new Vector<String>();
		int n2 = 0;
		while (n < data.length) {
			int n3;
			for (n3 = n; n3 < data.length && data[n3] != 10; ++n3) {}
			// The empty line is skipped by itself; a section is stored only when the empty line
			// after it is read.
			if (n3 == n) {
				++n;
				if (n2 == 0) {
					// mapNames
					mapNames = new String[vector.size()];
					vector.copyInto(mapNames);
				} else if (n2 == 1) {
					// itemNames
					itemNames = new String[vector.size()];
					vector.copyInto(itemNames);
				} else if (n2 == 2) {
					// cardNames
					GameCanvas2.cardNames = new String[vector.size() + 28];
					vector.copyInto(GameCanvas2.cardNames);
					for (int i = vector.size(); i < GameCanvas2.cardNames.length; ++i) {
						GameCanvas2.cardNames[i] = "x" + (i - 51);
					}
				} else if (n2 == 3) {
					// tipNames
					tipNames = new String[vector.size()];
					vector.copyInto(tipNames);
				} else if (n2 == 4) {
					// Entries alternate key and value; an odd count throws on the missing value.
					for (int n4 = 0; n4 < vector.size(); n4 += 2) {
						settings.put((String) vector.elementAt(n4), (String) vector.elementAt(n4 + 1));
					}
				}
				// Clearing the vector lets the next section start empty.
				vector.removeAllElements();
				++n2;
			} else {
				final byte[] array = new byte[n3 - n];
				System.arraycopy(data, n, array, 0, array.length);
				vector.addElement(new String(array, "UTF-8"));
				n = n3 + 1;
			}
		}
	}

	/**
	 * Chains forward in place: each byte is XORed with the previous output byte, starting from the
	 * length's low byte; for {5,7} with seed 2 this gives {7,0}.
	 */
	public static byte[] xorDecode(final byte[] array) {
		byte b = (byte) (array.length & 0xFF);
		for (int i = 0; i < array.length; ++i) {
			(array)[i] ^= b;
			b = array[i];
		}
		return array;
	}

	/**
	 * Undoes xorDecode when given the same seed: walking backward XORs each byte with its
	 * still-encoded predecessor, so {7,0} with seed 2 returns to {5,7}. An empty array is left
	 * unchanged.
	 */
	public static void xorChain(final byte[] array, final byte b) {
		for (int i = array.length - 1; i > 0; --i) {
			array[i] ^= array[i - 1];
		}
		if (array.length > 0) {
			array[0] ^= b;
		}
	}

	/**
	 * Returns null if the resource is missing or is not a valid image, because the catch covers
	 * both.
	 */
	public static Image loadImage(final String name) {
		try {
			final String s = "/csys/" + name + ".dat";
			final byte[] xorChain = readResource(s);
			xorChain(xorChain, (byte) (xorChain.length & 0xFF));
			return Image.createImage(xorChain, 0, xorChain.length);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Loads on a cache miss and stores the result under the same key, so the next call reads the
	 * cache.
	 */
	public static Image getCachedImage(final String key) {
		Image image;
		if ((image = (Image) imageCache.get(key, GameCanvas2.tick)) == null) {
			image = loadImage(key);
			imageCache.put(key, image);
		}
		return image;
	}

	/**
	 * Sends "#maps <n> <list>", where the list holds the cached map keys plus currentMapKey; with
	 * cached m1 and m2 and current m3 it is "m1,m2,m3", and an already cached current key leaves a
	 * trailing comma.
	 */
	public static void sendMapList() {
		final StringBuffer sb = new StringBuffer();
		final Enumeration keys = recordCache.keys();
		while (keys.hasMoreElements()) {
			sb.append((String) keys.nextElement());
			sb.append(",");
		}
		if (!recordCache.containsKey(GameCanvas2.currentMapKey)) {
			sb.append(GameCanvas2.currentMapKey);
		}
		// The pending data is cached before the send, and both pending fields are cleared after
		// it, so each pending map is sent once.
		recordCache.put(GameCanvas2.currentMapKey, GameCanvas2.pendingMapData);
		String s;
		if ((s = (String) settings.get("#maps", GameCanvas2.tick)) == null) {
			// A missing "#maps" setting falls back to 60, as in sendLogin.
			s = "60";
		}
		sendCommand("#maps " + s + " " + sb.toString());
		GameCanvas2.currentMapKey = null;
		GameCanvas2.pendingMapData = null;
	}

	/**
	 * The icon sheet is 9 columns of 16x16 cells; n3=20 shows column 2, row 2 by drawing the sheet
	 * 32 px left and up. A negative n3 draws nothing.
	 */
	public final void drawIcon(final Graphics graphics, final int n, final int n2, final int n3) {
		if (n3 > -1) {
			graphics.setClip(n, n2, 16, 16);
			graphics.drawImage(this.iconImage, n - n3 % 9 * 16, n2 - n3 / 9 * 16, 20);
			graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		}
	}

	/**
	 * Picks cell n3 from a single row of 9-px cells; the clip is left narrowed for the caller.
	 */
	public final void drawStatusIcon(final Graphics graphics, final int n, final int n2, final int n3) {
		graphics.setClip(n, n2, 9, 9);
		graphics.drawImage(this.statusImage, n - n3 * 9, n2, 20);
	}

	/**
	 * n3=1 shows the first 17-px cell and n3=0 the second.
	 */
	public final void drawArrow(final Graphics graphics, final int n, final int n2, final int n3) {
		graphics.setClip(n, n2, 17, 10);
		graphics.drawImage(this.arrowImage, n - (1 - n3) * 17, n2, 20);
	}

	/**
	 * Shows cell n3 of the cached "n5" strip of 7x11 glyphs and then resets the clip.
	 */
	public final void drawDigit(final Graphics graphics, final int n, final int n2, final int n3) {
		graphics.setClip(n, n2, 7, 11);
		graphics.drawImage(getCachedImage("n5"), n - n3 * 7, n2, 20);
		graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
	}

	public final void drawSoftKeys(final Graphics graphics, final String s, final String s2, final boolean b) {
		graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		// With both labels and b set, one full-width bar holds both labels; anchors 20 and 24 are
		// TOP|LEFT and TOP|RIGHT.
		if (s != null && s2 != null && b) {
			drawButtonFrame(graphics, 0, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 10), GameCanvas2.screenWidth, GameCanvas2.fontHeight + 5);
			drawOutlinedText(graphics, s, 8, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 8), 20);
			drawOutlinedText(graphics, s2, GameCanvas2.screenWidth - 8, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 8), 24);
			return;
		}
		// Otherwise each label gets its own frame, 20 px wider than its text, in the bottom
		// corner.
		if (s != null) {
			final int width = GameCanvas2.font.stringWidth(s);
			drawButtonFrame(graphics, 0, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 7), width + 20, GameCanvas2.fontHeight + 5);
			graphics.setColor(1313025);
			drawOutlinedText(graphics, s, 10, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 5), 20);
		}
		if (s2 != null) {
			final int width2 = GameCanvas2.font.stringWidth(s2);
			drawButtonFrame(graphics, GameCanvas2.screenWidth - width2 - 20, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 7), width2 + 20, GameCanvas2.fontHeight + 5);
			graphics.setColor(1313025);
			drawOutlinedText(graphics, s2, GameCanvas2.screenWidth - width2 - 10, GameCanvas2.screenHeight - (GameCanvas2.fontHeight + 5), 20);
		}
	}

	/**
	 * Fills height n2 with 32-px strips of the image and then one partial strip; for n2=70 that is
	 * two strips and a 6-px remainder. Screens wider than 176 get a second copy 176 px to the
	 * right.
	 */
	public final void drawTiledBar(final Graphics graphics, final String s, int i, int j, final int n, final int n2) {
		for (int n3 = n2 / 32, k = 0; k < n3; ++k) {
			graphics.setClip(i, j, n, 32);
			graphics.drawImage(getCachedImage(s), i, j - 2, 20);
			if (GameCanvas2.screenWidth > 176) {
				graphics.drawImage(getCachedImage(s), i + 176, j - 2, 20);
			}
			j += 32;
		}
		if (n2 % 32 != 0) {
			graphics.setClip(i, j, n, n2 % 32);
			graphics.drawImage(getCachedImage(s), i, j - 2, 20);
			if (GameCanvas2.screenWidth > 176) {
				graphics.drawImage(getCachedImage(s), i + 176, j - 2, 20);
			}
		}
		graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
	}

	/**
	 * Grows the box by 2 px above and below, fills it inset by 3 px, then draws four rings, each
	 * moved 1 px inward and 2 px smaller, with corner radii 15/10, 13/8, 11/6 and 9/4.
	 */
	public final void drawButtonFrame(final Graphics g, final int x, int y, final int width, int height) {
		y -= 2;
		height += 4;
		g.setClip(x, y, width, height);
		this.drawTiledBar(g, "touc", x + 3, y + 3, width - 6, height - 6);
		int x2 = x;
		int y2 = y;
		int n = width + 1;
		int n2 = height + 1;
		int n3 = 17;
		int n4 = 12;
		for (int i = 0; i < GameCanvas2.buttonColors.length; ++i) {
			g.setColor(GameCanvas2.buttonColors[i]);
			n -= 2;
			n2 -= 2;
			n3 -= 2;
			n4 -= 2;
			Tokenizer2.drawBorder(g, x2++, y2++, n, n2, n3, n4);
		}
		Tokenizer2.drawCorners(g, cornerImage, x, y, width, height);
	}

	/**
	 * When n4 > 0 the text is pushed right by 8 px per character it is short of n4, so "7" with
	 * n4=3 starts 16 px further right; n3 picks an 11-px glyph row, and any other character leaves
	 * a 7-px gap.
	 */
	public final void drawBitmapText(final Graphics graphics, int n, final int n2, final String s, final int n3, final int n4) {
		if (n4 > 0) {
			n += (n4 - s.length()) * 8;
		}
		for (int i = 0; i < s.length(); ++i) {
			final char char1 = s.charAt(i);
			graphics.setClip(n, n2, 8, 11);
			if (char1 >= '0' && char1 <= '9') {
				graphics.drawImage(this.digitImage, n - 8 * (char1 - '0'), n2 - 11 * n3, 20);
			} else if (char1 == '-') {
				graphics.drawImage(this.digitImage, n - 80, n2 - 11 * n3, 20);
			} else if (char1 == '+') {
				graphics.drawImage(this.digitImage, n - 88, n2 - 11 * n3, 20);
			} else if (char1 == ':') {
				graphics.drawImage(this.digitImage, n - 88, n2 - 11 * n3, 20);
			}
			n += 7;
		}
		graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
	}

	/**
	 * Clips to a single full-width text row at n2 before drawing.
	 */
	public static void drawTextLine(final Graphics graphics, final int n, final int n2, final String s, final int n3, final int n4) {
		graphics.setClip(0, n2, GameCanvas2.screenWidth, GameCanvas2.fontHeight);
		graphics.setColor(n3);
		graphics.drawString(s, n, n2, n4);
	}

	/**
	 * Returns 0 in every case and draws nothing when b is false; n=0 draws the hero with its own
	 * frame ids, and any other n builds a frame array from n and n2.
	 */
	public static int drawCharacterSprite(final Graphics g, final int left, final int top, int n, final int n2, final boolean b) {
		if (!b) {
			return 0;
		}
		if (n == 0) {
			n = MapScene4.hero.spriteId;
			final FrameSet2 frameSet;
			if ((frameSet = Character.frameSet(n)) != null) {
				frameSet.draw(g, MapScene4.hero.frameIds, left, top, 0, GameCanvas2.tick);
			}
		} else {
			final FrameSet2 frameSet2;
			if ((frameSet2 = Character.frameSet(n)) != null) {
				frameSet2.draw(g, new int[] { n, n2, 0, 0, 0, 0, 0 }, left, top, 0, GameCanvas2.tick);
			}
		}
		return 0;
	}

	/**
	 * Finds s2 with a trailing '_' added in s, takes the text up to the next '#' searched from
	 * n+2, and reads tokens from Tokenizer2 with '|' as the separator: 's' tokens go to
	 * serverList, 'h' tokens to hostList, and others are skipped. It returns false when s2 is not
	 * found.
	 */
	private static boolean parseServerEntry(final String s, String s2) {
		if (!s2.endsWith("_")) {
			s2 += "_";
		}
		final int n;
		if ((n = s.indexOf(s2)) < 0) {
			return false;
		}
		int n2;
		if ((n2 = s.indexOf("#", n + 2)) < 0) {
			n2 = s.length();
		}
		final String substring = s.substring(n + s2.length(), n2);
		final Vector<String> vector = new Vector<String>();
		final Vector<String> vector2 = new Vector<String>();
		Tokenizer2.setSource(substring, 0, "|");
		
		String nextToken;
		while ((nextToken = Tokenizer2.nextToken()) != null) {
			final char char1 = nextToken.charAt(0);
			nextToken = nextToken.substring(1);
			if (char1 == 's') {
				vector.addElement(nextToken);
			} else {
				if (char1 != 'h') {
					continue;
				}
				vector2.addElement(nextToken);
			}
		}
		hostList = new String[vector2.size()];
		vector2.copyInto(hostList);
		serverList = new String[vector.size()];
		vector.copyInto(serverList);
		return true;
	}

	// SEND COMMAND
	public static void sendCommand(final String s) {
		// The first character selects the action, so an empty string throws. ESC and cache hits
		// never reach the network, '~' and '`' queue the rest and start a progress bar of 60 or
		// 201, and other lines are queued whole.
		final char char1;
		if ((char1 = s.charAt(0)) == '\u001b') { // ESC: queue the rest as an incoming message
			if (s.length() > 1) {
				messages.addElement(s.substring(1));
			}
			return;
		}
		if (char1 == '\u001c') { // answer from the cached values, else ask the server
			String str;
			if ((str = (String) sessionSettings.get(s.substring(1), GameCanvas2.tick)) == null) {
				str = (String) settings.get(s.substring(1), GameCanvas2.tick);
			}
			if (str != null) {
				messages.addElement(str);
				return;
			}
			logLines.addElement("cache " + s.substring(1));
			notifyTimer = 60;
		} else if (char1 == '~') {
			logLines.addElement(s.substring(1));
			notifyTimer = 60;
		} else if (char1 == '`') {
			logLines.addElement(s.substring(1));
			notifyTimer = 201;
		} else {
			logLines.addElement(s);
		}
		
		// Both paths start a NetworkThread2 once no thread exists; the first starts only after
		// parseServerEntry has filled hostList and serverList from the "newproxy" setting.
		if (netThread == null && logLines.size() > 0) {
			final String s2 = (String) settings.get("newproxy", GameCanvas2.tick);
			if (serverAddr != null) {
				final int index;
				if ((index = serverAddr.indexOf("#")) > 0 && parseServerEntry(s2, serverAddr.substring(index))) {
					(netThread = new NetworkThread2()).start();
					return;
				}
			}
			
			(netThread = new NetworkThread2()).start();
		}
	}

	/**
	 * Draws the text in black at four 1-px offsets and then in white at the centre, which gives an
	 * outline.
	 */
	public static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
		graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		graphics.setColor(0);
		graphics.drawString(s, n - 1, n2, n3);
		graphics.drawString(s, n + 1, n2, n3);
		graphics.drawString(s, n, n2 - 1, n3);
		graphics.drawString(s, n, n2 + 1, n3);
		graphics.setColor(16777215);
		graphics.drawString(s, n, n2, n3);
	}

	/**
	 * Loads data and then runs the frame loop until quitting is set; any exception shows an alert,
	 * and both exits clear netThread and destroy the MIDlet.
	 */
	public final void run() {
		try {
			GameCanvas2.bufferGraphics.setClip(0, 0, GameCanvas2.screenWidth, screenHeight);
			final Image loadImage = loadImage("first");
			// Centres the splash image, raised 19 px, and keeps it up for one second while data
			// loads.
			GameCanvas2.bufferGraphics.drawImage(loadImage, GameCanvas2.screenWidth / 2 - loadImage.getWidth() / 2, screenHeight / 2 - loadImage.getHeight() / 2 - 19, 20);
			repaint();
			serviceRepaints();
			Thread.sleep(1000L);
			// list.dat is read before the saved records, so saved settings overwrite any defaults
			// from its last section.
			loadListData();
			loadRecords();
			final String s;
			if ((s = (String) settings.get("setting", GameCanvas2.tick)) != null) {
				difficulty = Integer.parseInt(s);
			}
			// touchController and activeScreen must exist before the loop, since every frame
			// dereferences touchController.
			touchController = new ButtonLabels();
			loginScreen = new LoginScreen3();
			activeScreen = loginScreen;
			
			while (!GameCanvas2.quitting) {
				if (GameCanvas2.sinceTap <= 20) {
					++GameCanvas2.sinceTap;
				}
				
				if (GameCanvas2.lastPointer != null) {
					++GameCanvas2.holdTicks;
				} else {
					GameCanvas2.holdTicks = 0;
				}
				
				// The long-press counter grows only while pointerDown is set, which both taps and
				// keys set; for the first 14 counted frames it is roughly 1.4 s at the 100-ms
				// frame pace.
				if (GameCanvas2.pendingKeyState > 0) {
					if (GameCanvas2.pointerDown) {
						++GameCanvas2.pendingKeyState;
					}
					if (GameCanvas2.pendingKeyState >= 14) {
						if (!(GameCanvas2.activeScreen instanceof BattleScreen2)) {
							sendCommand("lltz client");
						}
						GameCanvas2.pendingKeyState = -1;
					}
				}
				
				++GameCanvas2.tick;
				final long currentTimeMillis;
				// Minutes since the epoch modulo 1440 give the UTC minute of the day, and the hour
				// is shifted by 8; for 900 the clock reads 23:00.
				final int n2 = (int) ((currentTimeMillis = System.currentTimeMillis()) / 60000L % 1440L);
				GameCanvas2.clockHour = (n2 / 60 + 8) % 24;
				GameCanvas2.clockMinute = n2 % 60;
				
				byte b = 0;
				if (GameCanvas2.pointerPos != null || GameCanvas2.lastPointer != null) {
					GameCanvas2.pointerPos = GameCanvas2.touchController.handlePointer(GameCanvas2.pointerPos);
				}
				
				if (GameCanvas2.pendingKey != -1000) {
					GameCanvas2.pendingKey = GameCanvas2.touchController.handleKey(GameCanvas2.pendingKey);
				}
				
				if (GameCanvas2.activeScreen != null) {
					// A non-zero result from pack skips the pointer remap, the key lookup and
					// processMessages for this frame.
					if ((b = GameCanvas2.activeScreen.pack(messages)) == 0) {
						GameCanvas2.pointerPos = GameCanvas2.activeScreen.remap(GameCanvas2.pointerPos);
					}
					if (b == 0) {
						GameCanvas2.pendingKey = GameCanvas2.activeScreen.lookup(GameCanvas2.pendingKey);
					}
				}
				
				if (b == 0) {
					GameCanvas2.touchController.processMessages(messages);
				}
				
				if (GameCanvas2.currentScreen == this) {
					// While a transition overlay runs, the buffer is redrawn only after its
					// eleventh step.
					if (!this.overlay.active || this.overlay.step > 10) {
						GameCanvas2.bufferGraphics.setClip(0, 0, GameCanvas2.screenWidth, screenHeight);
						if (GameCanvas2.activeScreen != null) {
							GameCanvas2.activeScreen.draw(GameCanvas2.bufferGraphics);
						}
						GameCanvas2.touchController.draw(GameCanvas2.bufferGraphics);
					}
					
					String str = "";
					if (GameCanvas2.notifyTimer > 0) {
						ScreenTransition2.paintProgressBar(GameCanvas2.bufferGraphics, 49, GameCanvas2.screenHeight - 70, GameCanvas2.notifyTimer);
						GameCanvas2.notifyTimer += 5;
						if (GameCanvas2.notifyTimer > GameCanvas2.screenWidth + 60) {
							GameCanvas2.notifyTimer = 5;
						}
						// For loginProgress 120 the text shows 120*100/1000 = 12; values above 133
						// show the retry text instead, and the value falls by one per frame.
						if (GameCanvas2.loginProgress >= 0 && GameCanvas2.difficulty > 1) {
							if (GameCanvas2.loginProgress > 133) {
								str = "\u518d\u6b21\u5c1d\u8bd5\u767b\u5f55\uff01"; // Try logging in again!
							} else if (GameCanvas2.loginProgress >= 0) {
								str = "\u767b\u5f55\u4e2d...." + GameCanvas2.loginProgress * 100 / 1000; // Logging in....
							}
							drawOutlinedText(GameCanvas2.bufferGraphics, str, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight * 3 / 4 + 6, 17);
							if (GameCanvas2.loginProgress > 0) {
								--GameCanvas2.loginProgress;
							}
						}
						if (GameCanvas2.countdown >= 0) {
							drawOutlinedText(GameCanvas2.bufferGraphics, "" + GameCanvas2.countdown / 10, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight * 3 / 4 + 6, 17);
							--GameCanvas2.countdown;
						}
					} else {
						// With no bar showing, both counters are set back to their off value of
						// -1.
						GameCanvas2.loginProgress = -1;
						GameCanvas2.countdown = -1;
					}
				}
				
				repaint();
				serviceRepaints();
				
				if (this.overlay.active) {
					++this.overlay.step;
				}
				
				final long n3;
				// Sleeps the rest of a 100-ms frame, or 10 ms if the frame ran over.
				if ((n3 = System.currentTimeMillis() - currentTimeMillis) < 100L) {
					Thread.sleep(100L - n3);
				} else {
					Thread.sleep(10L);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			final Alert alert = new Alert("show");
			// -2 is Alert.FOREVER, so the alert stays until it is dismissed.
			alert.setTimeout(-2);
			alert.setString("  Core.run error: " + GameCanvas2.lastError + "   " + ex.toString());
			GameCanvas2.display.setCurrent(alert, this);
		}
		netThread = null;
		midlet.notifyDestroyed();
	}

	/**
	 * Resets the connection state and sends one multi-line login: a credentials line (or "new"
	 * plus the gender choice), a version line, then "#maps" and "#chs".
	 */
	public static void sendLogin() {
		String str = GameCanvas2.lastUserId;
		if (str == null) {
			str = "";
		}
		netThread = null;
		touchController.touchLocked = false;
		GameCanvas2.recordCache.clear();
		GameCanvas2.logLines.removeAllElements();
		touchController.active = false;
		String str2;
		// Session values take precedence over the saved ones.
		if ((str2 = (String) sessionSettings.get("usr", 0)) == null) {
			str2 = (String) settings.get("usr", 0);
		}
		String str3;
		if ((str3 = (String) sessionSettings.get("pwd", 0)) == null) {
			str3 = (String) settings.get("pwd", 0);
		}
		
		// Fields in the version line are split by the ASCII group separator (0x1D); user and
		// password by the unit separator (0x1F).
		final String string = buildVersion(null) + "." + (String) settings.get("ver", GameCanvas2.tick) + "\u001d" + touchController.badge.maxId;
		String s = "new";
		if (str2 != null && str3 != null) {
			s = str2 + "\u001f" + str3 + "\u001eds";
		} else {
			s = s + " " + LoginScreen3.genderChoice;
		}
		String str4 = string + "\u001d";
		// Flags 1 when a non-empty last user id differs from the saved lastID, or when the user
		// differs from lastUsr; otherwise 0.
		if (str != null && !str.equals("") && (!str.equals(settings.get("lastID", GameCanvas2.tick)) || !str2.equals(settings.get("lastUsr", GameCanvas2.tick)))) {
			str4 += "1";
		} else {
			str4 += "0";
		}
		
		if (!"".equals(str)) {
			settings.put("lastID", str);
			settings.put("lastUsr", str2);
		}
		
		// str was set to "" when null, so '|' and the id (possibly empty) are always appended.
		if (str != null) {
			str4 = str4 + "|" + str;
		}
		
		String s2 = s + "\n" + str4;
		String str5;
		if ((str5 = (String) settings.get("#maps", GameCanvas2.tick)) == null) {
			str5 = "60";
		}
		
		s2 = s2 + "\n#maps " + str5 + "\n#chs";
		GameCanvas2.pendingCmd = "";
		GameCanvas2.loadState = 0;
		
		sendCommand(s2);
		// Set after the send so that the progress bar runs while the login goes out.
		GameCanvas2.notifyTimer = 60;
	}

	/**
	 * Puts the saved "uaver" into the decoded version string after its fourth dot: "1.2.3.4.5.6"
	 * with uaver 9 becomes "1.2.3.4.9.6", "1.2.3.4.5" becomes "1.2.3.4.9", and fewer dots just
	 * append ".9". A non-null argument is saved as uaver first.
	 */
	public static String buildVersion(String str) {
		final byte[] data = readResource("/csys/ver.dat");
		xorChain(data, (byte) (data.length & 0xFF));
		final String trim = new String(data).trim();
		
		int n = 0;
		int n2 = -1;
		int n3 = -1;
		for (int i = 0; i < trim.length(); ++i) {
			if (trim.charAt(i) == '.') {
				++n;
				if (n == 4) {
					n2 = i;
				}
				if (n == 5) {
					n3 = i;
					break;
				}
			}
		}
		
		if (str != null) {
			settings.put("uaver", str);
		}
		str = (String) settings.get("uaver", n);
		if (n2 > 0 && n3 > 0) {
			str = trim.substring(0, n2) + "." + str + trim.substring(n3);
		} else if (n2 > 0 && n3 < 0) {
			str = trim.substring(0, n2) + "." + str;
		} else {
			str = trim + "." + str;
		}
		return str;
	}

	/**
	 * Keeps a stack of screen strings ranked by the character after "(g:" (default 'a'). Rank 'a'
	 * resets the stack; otherwise higher-ranked tops are popped until one is lower (push) or equal
	 * (replace). From tops b then d, pushing c pops d and pushes onto b.
	 */
	public static void pushScreenState(final String s, final char c) {
		if (screenStack.empty()) {
			screenStack.addElement(s);
			return;
		}
		
		if (c == 'a') {
			screenStack.removeAllElements();
			screenStack.addElement(s);
		} else {
			char c2;
			do {
				if (screenStack.empty()) {
					screenStack.push(s);
					break;
				}
				final String str = (String) screenStack.peek();
				final int index;
				if ((index = str.indexOf("(g:")) != -1) {
					c2 = str.charAt(index + 3);
				} else {
					c2 = 'a';
				}
				if (c > c2) {
					screenStack.push(s);
				} else if (c == c2) {
					screenStack.pop();
					screenStack.push(s);
				} else {
					screenStack.pop();
				}
			} while (c < c2);
		}
	}

	/**
	 * Reads /c/<index>.spt without XOR decoding and returns null if it is missing.
	 */
	public static FrameSet2 loadSprite(final int index) {
		final byte[] resource;
		if ((resource = readResource("/c/" + index + ".spt")) != null) {
			final FrameSet2 sprite = new FrameSet2(index, resource);
			return sprite;
		}
		return null;
	}

	/**
	 * Reads /c/<index>.img the same way, returning null if it is missing.
	 */
	public static SpriteSheet loadTiles(final int index) {
		final byte[] resource;
		if ((resource = readResource("/c/" + index + ".img")) != null) {
			final SpriteSheet tiles = new SpriteSheet(index, resource);
			return tiles;
		}
		return null;
	}

	/**
	 * Maps keypad 2, 4, 5, 8 and 6 to the Canvas game actions UP, LEFT, FIRE, DOWN and RIGHT,
	 * passes -6 and -7 through, and asks getGameAction for other keys, giving -1 if it throws.
	 */
	public static int mapKeyCode(final int i) {
		try {
			switch (i) {
				case -7:
				case -6: {
					return i;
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
				case 56: {
					return 6;
				}
				case 54: {
					return 5;
				}
				default: {
					return instance.getGameAction(i);
				}
			}
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Draws only when b > 1; the thumb sits at y+6 + a*(n-12-thumbHeight)/(b-1), so n=100, an 8-px
	 * thumb, b=11 and a=5 put it at y+46.
	 */
	public static void drawScrollBar(final Graphics g, final int x, final int y, final int n, final int b, final int a) {
		if (b > 1) {
			g.setColor(9944003);
			g.drawRoundRect(x, y, 8, n, 8, 8);
			g.setColor(0);
			g.drawRoundRect(x + 1, y + 2, 6, n - 5, 2, 2);
			g.drawImage(rollImage, x + 2, y + 6 + a * (n - 12 - rollImage.getHeight()) / (b - 1), 0);
		}
	}

	public static void drawProgressIcon(final Graphics graphics, final int b, final FrameSet2 frameSet2) {
		if (frameSet2 == null) {
			return;
		}
		final int n;
		// b%28 swings back and forth: 0 to 14 move right 7 px per step from x=70, and 15 to 27
		// move back; for 20 the x is 70+7*8 = 126.
		if ((n = b % 28) > 14) {
			frameSet2.draw(graphics, null, 70 + 7 * (28 - n), 235, 2, GameCanvas2.tick);
		} else {
			frameSet2.draw(graphics, null, 70 + 7 * n, 235, 4, GameCanvas2.tick);
		}
	}

	/**
	 * Sets the static fields to the values of the static initializer again.
	 */
	public static void staticClinitSuperClone() {
		// Fields that only the constructor sets, such as settings, screenStack and pendingKey, are
		// left untouched here.
		MultiME.classLoaded("er");
		GameCanvas2.messages = new Vector<String>();
		GameCanvas2.logLines = new Vector<String>();
		GameCanvas2.countdown = -1;
		GameCanvas2.lastTapPos = new int[2];
		GameCanvas2.sinceTap = 1000;
		GameCanvas2.holdTicks = 1000;
		GameCanvas2.flashFrames = 1000;
		GameCanvas2.recordCache = new PropertyMap(16);
		GameCanvas2.pendingCmd = "";
		GameCanvas2.notifyTimer = -1;
		GameCanvas2.difficulty = 2;
		GameCanvas2.buttonColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
		GameCanvas2.lastFrameId = 1L;
		GameCanvas2.tempCache = new PropertyMap(20);
		GameCanvas2.quitting = false;
		GameCanvas2.sessionCount = 0;
		GameCanvas2.softKeyCodes = new int[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#' };
		GameCanvas2.pendingKeyState = -1;
	}

	/**
	 * A '*' press only starts long-press counting and does not become pendingKey; other keys do.
	 * Both set pointerDown so that run counts the hold.
	 */
	public void __keyPressed(final int keyCode) {
		if (GameCanvas2.notifyTimer < 0 && GameCanvas2.tick > 0 && !GameCanvas2.inputLocked) {
			if (keyCode != '*') {
				GameCanvas2.pendingKey = keyCode;
			}
			GameCanvas2.pointerDown = true;
			if (keyCode == '*') {
				GameCanvas2.pendingKeyState = 1;
			}
		}
	}

	public void keyRepeated(final int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(final int keyCode) {}

	/**
	 * Releasing '*' after 1 to 9 counted frames queues it as an ordinary pendingKey.
	 */
	public void __keyReleased(final int keyCode) {
		GameCanvas2.pointerDown = false;
		if (keyCode == '*') {
			if (GameCanvas2.pendingKeyState < 10 && GameCanvas2.pendingKeyState > 0) {
				GameCanvas2.pendingKey = '*';
			}
			GameCanvas2.pendingKeyState = -1;
		}
	}
	
	/**
	 * Clears the static fields to null, 0 or false.
	 */
	public static void staticSuperCleaningRoutine() {
		// pendingKey and notifyTimer end at 0 rather than at the idle values -1000 and -1.
		instance = null;
		config = null;
		currentScreen = null;
		font = null;
		fontHeight = 0;
		bufferGraphics = null;
		screenWidth = 0;
		screenHeight = 0;
		chineseWidth = 0;
		tick = 0;
		midlet = null;
		display = null;
		serverAddr = null;
		loadState = 0;
		messages = null;
		logLines = null;
		pendingKey = 0;
		countdown = 0;
		pointerDown = false;
		pointerPos = null;
		lastPointer = null;
		lastTapPos = null;
		sameSpot = false;
		sinceTap = 0;
		holdTicks = 0;
		pointerX = 0;
		pointerY = 0;
		flashFrames = 0;
		recordCache = null;
		activeScreen = null;
		touchController = null;
		pendingCmd = null;
		netThread = null;
		rng = null;
		inputLocked = false;
		screenStack = null;
		settings = null;
		sessionSettings = null;
		notifyTimer = 0;
		imageCache = null;
		mapNames = null;
		itemNames = null;
		cardNames = null;
		tipNames = null;
		difficulty = 0;
		backBuffer = null;
		cornerImage = null;
		cardArrImage = null;
		rollImage = null;
		ready = false;
		marker = 0;
		loggedIn = false;
		bootDone = false;
		currentMapKey = null;
		pendingMapData = null;
		lastFrameId = 0;
		hostList = null;
		serverList = null;
		selecting = false;
		tempCache = null;
		quitting = false;
		sessionCount = 0;
		scratchBytes = null;
		lastUserId = null;
		loginProgress = 0;
		shakeFrames = 0;
		pauseFrames = 0;
		shakeX = 0;
		shakeY = 0;
		pendingKeyState = 0;
		pendingKeyCode = 0;
		lastError = null;
		clockMinute = 0;
		clockHour = 0;
	}
}
