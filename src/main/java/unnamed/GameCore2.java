/*
 * Runs the game's full-screen canvas and its one worker thread. The constructor builds a fixed
 * 240x320 back buffer and the skin images, then starts run(). run() shows a splash, loads list
 * data and saved settings, and then loops about every 100 ms. Each pass it ages the touch timers
 * and hands pending pointer and key input first to sceneController and then to currentScreen. It
 * lets them consume the shared messageQueue, paints them into the back buffer and repaints, while
 * paint() copies that buffer with shake and cursor flash. Input callbacks only record state in
 * static fields that the loop reads later, and outgoing text goes through handleCommand into
 * errorQueue, which starts a NetworkThread8 when none is running.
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
 * Static helpers such as readResource and mapKeyCode reach the canvas through instance, which the
 * constructor sets, so they need a constructed GameCore2.
 */
public final class GameCore2 extends Canvas implements Runnable, PublicKeys {

	/**
	 * While active, paint draws it over the back buffer, and run stops redrawing the screens until
	 * its frame passes 10; run raises frame once per loop.
	 */
	public TransitionRenderer overlay;
	public static GameCore2 instance;
	public static EmojiInputCanvas screenState;
	public static Displayable currentDisplay;
	public static Font font;
	public static int fontHeight;
	public static Graphics backBufferGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int textWidth;
	/**
	 * Raised once per loop pass; key and pointer presses are ignored while it is still zero,
	 * before the first frame.
	 */
	public static volatile int frameCounter;
	public static FakeMIDlet midlet;
	public static FakeDisplay display;
	public static String proxyHost;
	/**
	 * Lines that currentScreen and sceneController consume in processMessages; handleCommand also
	 * loops local and cached replies back into it.
	 */
	public static int pendingCount;
	public static Vector messageQueue;
	/**
	 * Outgoing commands that handleCommand queues for the network thread.
	 */
	public static Vector errorQueue;
	/**
	 * -1000 means no key is waiting; each handler returns the value that stays pending for the
	 * next one.
	 */
	public static volatile int pendingKey;
	/**
	 * While the wait indicator runs, this is drawn as countdown/10 and lowered by one per frame;
	 * it is reset to -1 when the indicator ends.
	 */
	public static int countdown;
	public static volatile boolean pointerDown;
	/**
	 * Press point still waiting to be handled; handlers return the value to keep, and
	 * handleTouchKeys sets it to null once a touch key took the press.
	 */
	public static volatile int[] pointerPos;
	/**
	 * Non-null only while the pointer is held; run counts holdTicks from it.
	 */
	public static volatile int[] lastPointerPos;
	public static volatile int[] lastClickPos;
	public static volatile boolean isDoubleClick;
	/**
	 * Frames since the last single tap, raised by run only up to 21; a double click needs 10 or
	 * less.
	 */
	public static volatile int timeSinceClick;
	public static volatile int holdTicks;
	public static volatile int pointerX;
	public static volatile int pointerY;
	/**
	 * paint draws one cursor frame per repaint while this is below 3; 1000 means no flash.
	 */
	public static int flashTicks;
	public static StringMap cache;
	public static Component currentScreen;
	
	public LoginScreen mainMenu;
	public static ItemParser sceneController;
	public static String lastCommand;
	public static NetworkThread8 networkThread;
	public static Random random;
	public static volatile boolean inputLocked;
	public static Stack commandStack;
	public static StringMap settings;
	public static StringMap sessionSettings;
	/**
	 * Negative means no wait indicator and input is accepted; a positive value is the progress bar
	 * position, advanced by 5 per frame.
	 */
	public static int toastTimer;
	public static StringMap imageCache;
	public static String[] itemNames;
	public static String[] groupNames;
	public static String[] slotNames;
	public static String[] categoryNames;
	public static int loginStage;
	public static int[] touchColors;
	public static Image backBuffer;
	public static Image cornerImage;
	public Image cursorImage;
	public Image arrowImage;
	public Image iconImage;
	public Image numberImage;
	public Image signImage;
	public static Image cardArrayImage;
	public static Image rollImage;
	public static boolean loaded;
	public static byte stateByte;
	public static boolean paused;
	public static boolean dirty;
	public static String pendingCacheKey;
	public static byte[] pendingCacheValue;
	public Vector extraList;
	public static volatile long idCounter;
	public static String[] hintNames;
	public static String[] subNames;
	public static boolean enabled;
	public static StringMap tempCache;
	public static boolean finished;
	public static int retries;
	public static volatile byte[] randomBuffer;
	public static String userId;
	/**
	 * Login countdown in frames, shown while the wait indicator runs; -1 hides it.
	 */
	public static int loginWait;
	/**
	 * shakeDelay frames pass first, then shakeTicks frames of random offset stored in shakeX and
	 * shakeY.
	 */
	public static int shakeTicks;
	public static int shakeDelay;
	public static int shakeX;
	public static int shakeY;
	/**
	 * -1 when idle; set to 1 when '*' goes down, then raised each frame while held, so release
	 * before 10 is a tap and reaching 14 is a long hold.
	 */
	public static int actionTicks;
	public static String errorTag;
	/**
	 * Holds 42 while a touch '*' press is being timed, and -1 after its release.
	 */
	public static int pendingAction;
	public static int clockMinute;
	public static int clockHour;
	/**
	 * MIDP key codes of 1 to 9, 0, '*' and '#', in the order of the twelve on-screen keypad cells.
	 */
	public static int[] keyCodes;

	static {
		// staticClinitSuperClone repeats these exact assignments, so the two lists must be kept
		// identical.
		MultiME.classLoaded("x");
		messageQueue = new Vector();
		errorQueue = new Vector();
		countdown = -1;
		lastClickPos = new int[2];
		timeSinceClick = 1000;
		holdTicks = 1000;
		flashTicks = 1000;
		cache = new StringMap(16);
		lastCommand = "";
		toastTimer = -1;
		loginStage = 2;
		// Four colours handed one per call, outermost first, to Tokenizer.drawFrame by
		// drawTouchButton.
		touchColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
		idCounter = 1L;
		tempCache = new StringMap(20);
		finished = false;
		retries = 0;
		keyCodes = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
		actionTicks = -1;
	}

	/**
	 * instance is set before the loadImage calls because readResource uses instance.getClass(),
	 * and the thread starts last so run sees every field assigned.
	 */
	public GameCore2(FakeMIDlet owner, FakeDisplay targetDisplay) {
		setFullScreenMode(true);
		overlay = new TransitionRenderer();
		settings = new StringMap();
		sessionSettings = new StringMap();
		midlet = owner;
		display = targetDisplay;
		instance = this;
		currentDisplay = (Displayable) this;
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		// Drawing size is fixed here, not taken from the canvas, so every layout works in a
		// 240x320 space.
		screenWidth = 240;
		screenHeight = 320;
		// Width of a sample two-character string in the current font.
		textWidth = font.stringWidth("\u535a\u5b66");
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backBufferGraphics = backBuffer.getGraphics();
		backBufferGraphics.setFont(font);
		imageCache = new StringMap();
		errorQueue = new Vector();
		commandStack = new Stack();
		random = new Random();
		extraList = new Vector();
		pendingKey = -1000;
		randomBuffer = new byte[4];
		cursorImage = loadImage("p");
		arrowImage = loadImage("arr");
		iconImage = loadImage("ico");
		numberImage = loadImage("num");
		signImage = loadImage("si");
		cornerImage = loadImage("corner1");
		rollImage = loadImage("roll");
		cardArrayImage = loadImage("cardArr");
		new Thread(this).start();
	}

	/**
	 * Each repaint after shakeDelay runs out undoes the previous offset and picks a new one. On
	 * the last shake tick it leaves the offset at zero.
	 */
	public final void paint(Graphics graphics) {
		if (shakeDelay > 0) {
			--shakeDelay;
		} else {
			if (shakeTicks > 0) {
				--shakeTicks;
				graphics.translate(-shakeX, -shakeY);

				// nextInt() % 4 keeps the sign of the random value, so each offset lies between -3
				// and 3.
				shakeX = (random.nextInt() % 4);
				shakeY = (random.nextInt()% 4);

				if (shakeTicks != 0) {
					graphics.translate(shakeX, shakeY);
				} else {
					shakeX = 0;
					shakeY = 0;
				}
			}

		}
		graphics.drawImage(backBuffer, 0, 0, 0);
		if (this.overlay.active) {
			this.overlay.paint(graphics);
		}

		// The cursor image is a strip of 12 px cells; clipping a 12x12 box around the pointer and
		// shifting the strip left 12 px per frame shows cells 0, 1 and 2, e.g. flashTicks 1 draws
		// at pointerX-18 so the second cell shows.
		if (this.flashTicks < 3) {
			graphics.setClip(this.pointerX - 6, this.pointerY - 6, 12, 12);
			graphics.drawImage(this.cursorImage, this.pointerX - 6 - this.flashTicks * 12, this.pointerY - 6, 20);
			++this.flashTicks;
		}

	}

	/**
	 * Key events are passed to MultiME here; the game's own key handling is in __keyPressed.
	 */
	public void keyPressed(int key) {
		MultiME.globalKeyPressed(this, key);
	}

	/**
	 * Presses are dropped while the wait indicator runs, before the first frame, or while input is
	 * locked. '*' is not queued as a key; it starts actionTicks at 1 so the run loop can time the
	 * hold.
	 */
	public void __keyPressed(int keyCode) {
		if (this.toastTimer < 0 && frameCounter > 0 && !inputLocked) {
			if (keyCode != 42) {
				this.pendingKey = keyCode;
			}

			pointerDown = true;
			if (keyCode == 42) {
				this.actionTicks = 1;
			}
		}
		
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
	}

	/**
	 * For '*', a release after 1 to 9 counted frames queues 42 as a normal key. For example, held
	 * 3 frames gives actionTicks 4 and pendingKey 42. A hold that reached 14 was already handled
	 * and reset by run.
	 */
	public void __keyReleased(int keyCode) {
		pointerDown = false;
		if (keyCode == 42) {
			if (this.actionTicks < 10) {
				if (this.actionTicks > 0) {
					this.pendingKey = 42;
				}
			}

			this.actionTicks = -1;
		}

	}

	/**
	 * Bounds are inclusive on both sides, so x=0, w=50 accepts 0 to 50; point must not be null.
	 */
	public static boolean hitTest(int[] point, int x, int y, int w, int h) {
		if (point[0] >= x && point[0] <= x + w) {
			if (point[1] >= y && point[1] <= y + h) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Bottom-left 50x30 box starting fontHeight+5 above the bottom edge, where the left soft key
	 * sits.
	 */
	public static boolean isHitMenu(int i[]) {
		return hitTest(i, 0, screenHeight - fontHeight - 5, 50, 30);
	}
	/**
	 * Same box mirrored to the bottom-right corner for the right soft key.
	 */
	public static boolean isHitBack(int i[]) {
		return hitTest(i, screenWidth - 50, screenHeight - fontHeight - 5, 50, 30);
	}
	/**
	 * 处理触摸键盘
	 */
	public static boolean handleTouchKeys(Component screen) {
		// Keypad cells are 40x30, six per row, starting at y = screenHeight, below the drawing
		// area. For example, index 7 is column 1 of the second row: x 40 to 80, y screenHeight+30
		// to +60, key '8'. pointerPos must be non-null.
		for (int index = 0; index < keyCodes.length; ++index) {
			int rowOffset = index < 6 ? 0 : 30;
			if (hitTest(pointerPos, 0 + index % 6 * 40, screenHeight + rowOffset, 40, 30)) {
				int key = keyCodes[index];
				// The '*' cell starts hold timing like a pressed key, and in combat it is also
				// sent at once to sceneController.
				if (index == 10) {
					pendingAction = key;
					actionTicks = 1;
					
					if (currentScreen instanceof CombatScreen) {
						sceneController.handleKey(key);
					}

				} else if (index == 11) {
					sceneController.handleKey(key);
				} else {
					screen.handleKey(key);
				}

				// Clearing the point keeps the same press from being handled again by the run
				// loop.
				pointerPos = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * Gated like key presses. A fresh array is made per press, and pointerX and pointerY keep the
	 * position for the cursor flash.
	 */
	public final void pointerPressed(int x, int y) {
		if (this.toastTimer < 0 && frameCounter > 0 && !inputLocked) {
		
			pointerPos = new int[2];
			pointerPos[0] = x;
			pointerPos[1] = y;
			pointerX = x;
			pointerY = y;
			lastPointerPos = pointerPos;
			pointerDown = true;
			holdTicks = 0;
			// A press within 5 px of the remembered tap and within 10 frames is a double click,
			// e.g. (100,100) then (103,98) six frames later. A double click does not update
			// lastClickPos or the timer, so a third tap is still compared with the first one.
			if (Math.abs(pointerPos[0] - lastClickPos[0]) <= 5 && Math.abs(pointerPos[1] - lastClickPos[1]) <= 5
					&& timeSinceClick <= 10) {
				isDoubleClick = true;
			} else {
				lastClickPos[0] = pointerPos[0];
				lastClickPos[1] = pointerPos[1];
				isDoubleClick = false;
				timeSinceClick = 0;
			}

			flashTicks = 0;
		}
	}

	/**
	 * Runs even while input is locked or the indicator shows, so a held pointer always ends.
	 */
	public final void pointerReleased(int x, int y) {
		pointerDown = false;
		lastPointerPos = null;
		if (pendingAction == 42) {
			// a short tap on the '*' touch key acts as a key press
			if (actionTicks < 10 && actionTicks > 0) {
				if (currentScreen instanceof CombatScreen) {
					currentScreen.handleKey(42);
				} else {
					sceneController.handleKey(42);
				}
			}

			pendingAction = -1;
			actionTicks = -1;
		}
	}

	/**
	 * run draws into the back buffer only while currentDisplay is this canvas, so switching
	 * displays must go through here.
	 */
	public static void setDisplay(Displayable next) {
		display.setCurrent(next);
		currentDisplay = next;
	}

	/**
	 * Writes every setting as a UTF-8 "key:value" line ending in byte 10 into record 1, adding it
	 * when the store is empty. loadSettings splits on newlines and the first ':', so keys must not
	 * contain ':' and values must not contain a newline. Returns false on any exception.
	 */
	public static boolean saveSettings() {
		RecordStore store = null;

		try {
			store = MultiME.openRecordStore("ndshx", true, "x");
			byte[] data = new byte[0];
			Enumeration keys = settings.keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) settings.get(key, frameCounter);
				byte[] line = (new StringBuffer()).append(key).append(":").append(value).toString()
						.getBytes("UTF-8");
				// One extra byte for the newline; e.g. 5 bytes so far plus "a:b" gives 9 bytes
				// with the newline at index 8.
				byte[] merged = new byte[data.length + line.length + 1];
				System.arraycopy(data, 0, merged, 0, data.length);
				System.arraycopy(line, 0, merged, data.length, line.length);
				merged[merged.length - 1] = 10;
				data = merged;
			}

			int count = store.getNumRecords();
			if (count == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			count = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// The store is closed even after a failure, and errors on close are ignored.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
				;
			}

		}

		return true;
	}

	/**
	 * Entries are merged into the existing map rather than replacing it. Only text ended by byte
	 * 10 is read, so a last line with no newline is dropped, and empty lines are skipped.
	 */
	public static void loadSettings() {
		RecordStore store = null;
		if (settings == null) {
			settings = new StringMap();
		}

		try {
			store = MultiME.openRecordStore("ndshx", true, "x");
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				int lineStart = 0;

				for (int pos = 0; pos < record.length; ++pos) {
					if (record[pos] == 10) {
						if (pos > lineStart) {
							byte[] lineBytes = new byte[pos - lineStart];
							System.arraycopy(record, lineStart, lineBytes, 0, lineBytes.length);
							String line = new String(lineBytes, "UTF-8");
							int separator = line.indexOf(":");
							// Split at the first ':', so a value may itself contain ':'. A line
							// with no ':' throws here, and lines after it are not read, though
							// earlier entries stay loaded.
							String key = line.substring(0, separator);
							line = line.substring(separator + 1);
							settings.put(key, line);
						}

						lineStart = pos + 1;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
				;
			}

		}

	}

	/**
	 * @param path
	 *            文件名
	 */
	public static byte[] readResource(String path) {
		// 字节缓冲区
		byte[] buffer = new byte[1024];

		try {

			// The whole resource is read through a 1 KB buffer; any exception while opening or
			// reading gives null.
			InputStream in = MultiME.getResourceAsStream(((Object) instance).getClass(), path, "x");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int read = 0; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			byte[] result = out.toByteArray();
			return result;
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * The file is descrambled with unmixBytes seeded by the low byte of its length, then split
	 * into lines. Each empty line closes a section, so text after the last empty line is
	 * discarded. Sections go in order to itemNames, groupNames, slotNames and categoryNames, then
	 * key/value line pairs into settings; later sections are ignored. A missing file throws, which
	 * ends run with its error alert.
	 */
	private static void loadListData() throws Exception {
		// 列表
		byte[] data = readResource("/t/list.dat");
		unmixBytes(data, (byte) (data.length & 255));
		int pos = 0;
		Vector lines = new Vector();
		int section = 0;

		// sections are separated by empty lines
		while (pos < data.length) {
			int end;
			for (end = pos; end < data.length && data[end] != 10; ++end) {
			}

			if (end == pos) {
				++pos;
				if (section == 0) {
					itemNames = new String[lines.size()];
					lines.copyInto(itemNames);
				} else if (section == 1) {
					groupNames = new String[lines.size()];
					lines.copyInto(groupNames);
				} else if (section == 2) {
					// 28 generated names follow the listed ones. For example, 60 listed names give
					// 88 slots, with slots 60 to 87 named "x9" to "x36".
					slotNames = new String[lines.size() + 28];
					lines.copyInto(slotNames);

					for (int slot = lines.size(); slot < slotNames.length; ++slot) {
						slotNames[slot] = (new StringBuffer()).append("x").append(slot - 51).toString();
					}
				} else if (section == 3) {
					categoryNames = new String[lines.size()];
					lines.copyInto(categoryNames);
				} else if (section == 4) {
					// Lines are read as key then value, so this section needs an even number of
					// lines or elementAt throws.
					for (int pair = 0; pair < lines.size(); pair += 2) {
						String key = (String) lines.elementAt(pair);
						String value = (String) lines.elementAt(pair + 1);
						settings.put(key, value);
					}
				}

				lines.removeAllElements();
				++section;
			} else {
				byte[] lineBytes = new byte[end - pos];
				System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
				String line = new String(lineBytes, "UTF-8");
				lines.addElement(line);
				pos = end + 1;
			}
		}

	}

	/**
	 * 
	 * @param name
	 *            如name
	 * @return 表示一个图片
	 */
	public static Image loadImage(String name) {
		try {
			name = "/csys/" + name + ".dat";
			byte[] data = readResource(name);
			unmixBytes(data, (byte) (data.length &255));
			Image image = Image.createImage(data, 0, data.length);
			return image;
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * @param key
	 *            String
	 * @return image at imageCache
	 */
	public static Image getCachedImage(String key) {
		Image image;
		if ((image = (Image) imageCache.get(key, frameCounter)) == null) {
			image = loadImage(key);
			imageCache.put(key, image);
		}

		return image;
	}

	/**
	 * Sends "#maps" with the stored map count (60 by default) and a comma list of cached keys,
	 * adding pendingCacheKey only if new. For example, cached a and b with pending c sends "#maps
	 * 60 a,b,c", while an already cached key leaves a trailing comma. The pending pair is stored
	 * in cache and then cleared.
	 */
	public static void sendCacheRequest() {
		StringBuffer keyList = new StringBuffer();
		Enumeration keys = cache.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			keyList.append(key);
			keyList.append(",");
		}

		if (!cache.containsKey(pendingCacheKey)) {
			keyList.append(pendingCacheKey);
		}

		cache.put(pendingCacheKey, pendingCacheValue);
		String maps = (String) settings.get("#maps", frameCounter);
		if (maps == null) {
			maps = "60";
		}

		handleCommand((new StringBuffer()).append("#maps ").append(maps).append(" ").append(keyList.toString()).toString());
		pendingCacheKey = null;
		pendingCacheValue = null;
	}

	/**
	 * iconImage is a grid of 16x16 cells, 9 per row; index 20 is column 2, row 2, drawn at an
	 * offset of (x-32, y-32). A negative index draws nothing.
	 */
	public final void drawSlotIcon(Graphics graphics, int x, int y, int index) {
		if (index > -1) {
			graphics.setClip(x, y, 16, 16);
			graphics.drawImage(iconImage, x - index % 9 * 16, y - index / 9 * 16, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * 9x9 cells in one row; the clip is left set, so callers must reset it before drawing
	 * elsewhere.
	 */
	public final void drawSignIcon(Graphics graphics, int x, int y, int index) {
		graphics.setClip(x, y, 9, 9);
		graphics.drawImage(this.signImage, x - index * 9, y, 20);
	}

	/**
	 * Index 1 shows the first 17x10 cell and index 0 the second; the clip is left set.
	 */
	public final void drawArrowIcon(Graphics graphics, int x, int y, int index) {
		graphics.setClip(x, y, 17, 10);
		graphics.drawImage(this.arrowImage, x - (1 - index) * 17, y, 20);
	}

	/**
	 * The "n5" strip holds 7x11 digits side by side, so digit 3 is drawn at x-21.
	 */
	public final void drawTimeDigit(Graphics graphics, int x, int y, int digit) {
		graphics.setClip(x, y, 7, 11);
		graphics.drawImage(getCachedImage("n5"), x - digit * 7, y, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * With both labels and shared set, one full-width bar holds the left label anchored TOP|LEFT
	 * at x 8 and the right one anchored TOP|RIGHT at screenWidth-8. Otherwise each label gets its
	 * own button, its width 20 px more than the text.
	 */
	public final void drawSoftKeys(Graphics graphics, String left, String right, boolean shared) {
		int barHeight = fontHeight + 10;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int labelWidth;
		if (left != null && right != null && shared) {
			drawTouchButton(graphics, 0, screenHeight - barHeight, screenWidth, fontHeight + 5);
			drawOutlinedText(graphics, left, 8, screenHeight - (fontHeight + 8), 20);
			drawOutlinedText(graphics, right, screenWidth - 8, screenHeight - (fontHeight + 8), 24);
		} else {
			int top;
			if (left != null) {
				labelWidth = font.stringWidth(left);
				top = screenHeight - (fontHeight + 7);
				barHeight = fontHeight + 5;
				drawTouchButton(graphics, 0, top, labelWidth + 20, barHeight);
				graphics.setColor(1313025);
				drawOutlinedText(graphics, left, 10, screenHeight - (fontHeight + 5), 20);
			}

			if (right != null) {
				labelWidth = font.stringWidth(right);
				top = screenHeight - (fontHeight + 7);
				barHeight = fontHeight + 5;
				drawTouchButton(graphics, screenWidth - labelWidth - 20, top, labelWidth + 20, barHeight);
				graphics.setColor(1313025);
				drawOutlinedText(graphics, right, screenWidth - labelWidth - 10, screenHeight - (fontHeight + 5), 20);
			}
		}

	}

	/**
	 * Fills in 32 px rows, each clipped to its row, with the image raised 2 px. On screens wider
	 * than 176 a second copy at x+176 covers the rest. For example, height 70 draws two full rows
	 * and then a 6 px strip.
	 */
	public final void fillTiled(Graphics graphics, String name, int x, int y, int width, int height) {
		int rows = height / 32;

		for (int row = 0; row < rows; ++row) {
			graphics.setClip(x, y, width, 32);
			graphics.drawImage(getCachedImage(name), x, y - 2, 20);
			if (instance.screenWidth > 176) {
				graphics.drawImage(getCachedImage(name), x + 176, y - 2, 20);
			}

			y += 32;
		}

		if (height % 32 != 0) {
			graphics.setClip(x, y, width, height % 32);
			graphics.drawImage(getCachedImage(name), x, y - 2, 20);
			if (instance.screenWidth > 176) {
				graphics.drawImage(getCachedImage(name), x + 176, y - 2, 20);
			}

		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The box reaches 2 px above and below the given area, and its inside is tiled with "touc"
	 * inset 3 px. Tokenizer.drawFrame is then called once per touchColors entry, each call 1 px
	 * further right and down. Width and height shrink by 2 each time, from width-1 down to
	 * width-7, and the arcs go from 15x10 down to 9x4. The corner image frame is drawn last.
	 */
	public final void drawTouchButton(Graphics graphics, int x, int y, int width, int height) {
		int top = y - 2;
		int boxHeight = height + 4;
		graphics.setClip(x, top, width, boxHeight);
		this.fillTiled(graphics, "touc", x + 3, top + 3, width - 6, boxHeight - 6);
		int frameX = x;
		int frameY = top;
		int frameWidth = width + 1;
		int frameHeight = boxHeight + 1;
		int arcWidth = 17;
		int arcHeight = 12;

		for (int i = 0; i < touchColors.length; ++i) {
			graphics.setColor(touchColors[i]);
			frameWidth -= 2;
			frameHeight -= 2;
			arcWidth -= 2;
			arcHeight -= 2;
			Tokenizer.drawFrame(graphics, frameX++, frameY++, frameWidth, frameHeight, arcWidth, arcHeight);
		}

		Tokenizer.drawImageFrame(graphics, cornerImage, x, top, width, boxHeight);
	}

	/**
	 * numberImage rows hold 8x11 glyphs: digits in columns 0 to 9, '-' in column 10, and '+' and
	 * ':' in column 11; row picks the style. A positive width right-aligns the text in that many
	 * characters at 8 px each, e.g. "42" in width 5 moves x by 24. Other characters leave a 7 px
	 * gap.
	 */
	public final void drawNumberString(Graphics graphics, int x, int y, String text, int row, int width) {
		if (width > 0) {
			x += (width - text.length()) * 8;
		}

		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			graphics.setClip(x, y, 8, 11);
			if (ch >= '0' && ch <= '9') {
				graphics.drawImage(this.numberImage, x - 8 * (ch - '0'), y - 11 * row, 20);
			} else if (ch == '-') {
				graphics.drawImage(this.numberImage, x - 80, y - 11 * row, 20);
			} else if (ch == '+') {
				graphics.drawImage(this.numberImage, x - 88, y - 11 * row, 20);
			} else if (ch == ':') {
				graphics.drawImage(this.numberImage, x - 88, y - 11 * row, 20);
			}

			x += 7;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The clip is set to one text line at y and left that way.
	 */
	public static void drawText(Graphics graphics, int x, int y, String text, int color, int anchor) {
		graphics.setClip(0, y, screenWidth, fontHeight);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * spriteId 0 draws the map player with its own actor id and parameters, while other ids get a
	 * seven-entry parameter array holding the id and variant. Nothing is drawn unless visible is
	 * true, and the result is always 0.
	 */
	public static int drawPlayerSprite(Graphics graphics, int x, int y, int spriteId, int variant, boolean visible) {
		Icon icon;
		if (visible) {

			if (spriteId == 0) {
				if ((icon = Actor1.iconOf(MapScene.player.actorId)) != null) {
					icon.draw(graphics, MapScene.player.spriteParams, x, y, 0, frameCounter);
				}
			} else if ((icon = Actor1.iconOf(spriteId)) != null) {

				int[] args;
				(args = new int[7])[0] = spriteId;
				args[1] = variant;

				icon.draw(graphics, args, x, y, 0, frameCounter);
			}
		}
		
		return 0;
	}

	/**
	 * Looks for key with a trailing "_" and takes the text after it up to the next '#' (searched
	 * from start+2) or to the end. For example, "#a_s1|h2#b_" with key "#a" gives "s1|h2". Tokens
	 * starting with 's' go to subNames and those starting with 'h' to hintNames; when the key is
	 * absent both arrays stay unchanged and false is returned.
	 */
	private static boolean parseSection(String source, String key) {
		if (!key.endsWith("_")) {
			key = (new StringBuffer()).append(key).append("_").toString();
		}

		int start;
		if ((start = source.indexOf(key)) < 0) {
			return false;
		} else {
			int end;
			if ((end = source.indexOf("#", start + 2)) < 0) {
				end = source.length();
			}

			String section = source.substring(start + key.length(), end);
			Vector subs = new Vector();
			Vector hints = new Vector();
			Tokenizer.init(section, 0, "|");

			String token;
			while ((token = Tokenizer.nextToken()) != null) {
				char type = token.charAt(0);
				String value = token.substring(1);
				if (type == 's') {
					subs.addElement(value);
				} else if (type == 'h') {
					hints.addElement(value);
				}
			}

			hintNames = new String[hints.size()];
			hints.copyInto(hintNames);
			subNames = new String[subs.size()];
			subs.copyInto(subNames);
			return true;
		}
	}

	public static void handleCommand(String cmd) {
		char prefix;
		String cached;
		// 0x1b: local message, 0x1c: cached reply, '~' and '`': sent with a wait indicator
		if ((prefix = cmd.charAt(0)) == 27) {
			if (cmd.length() > 1) {
				messageQueue.addElement(cmd.substring(1));
			}
			return;
		} else if (prefix == 28) {
			// tempCache is checked before settings; a hit is delivered locally, while a miss asks
			// the server with "cache <key>" and starts the wait indicator.
			if ((cached = (String) tempCache.get(cmd.substring(1), frameCounter)) == null) {
				cached = (String) settings.get(cmd.substring(1), frameCounter);
			}

			if (cached != null) {
				messageQueue.addElement(cached);
				return;
			}

			errorQueue.addElement((new StringBuffer()).append("cache ").append(cmd.substring(1)).toString());
			toastTimer = 60;
		} else if (prefix == 126) {
			errorQueue.addElement(cmd.substring(1));
			toastTimer = 60;
		} else if (prefix == 96) {
			errorQueue.addElement(cmd.substring(1));
			// A larger start value places the progress bar further along its run.
			toastTimer = 201;
		} else {
			errorQueue.addElement(cmd);
		}

		// A thread is started only when none is running. When proxyHost has a '#' after its first
		// character, the text from that '#' names the "newproxy" section to parse first, e.g.
		// "host#p1" looks for "#p1_". Both paths start the thread.
		if (networkThread == null && errorQueue.size() > 0) {
			String proxies = (String) settings.get("newproxy", frameCounter);
			if (proxyHost != null) {
				int hashIndex;
				if ((hashIndex = proxyHost.indexOf("#")) > 0) {
					if (parseSection(proxies, proxyHost.substring(hashIndex))) {
						networkThread = new NetworkThread8();
						networkThread.start();
						return;
					}
				}
			}
			
			networkThread = new NetworkThread8();
			networkThread.start();
		}
		
	}

	/**
	 * Four black copies offset by 1 px in each direction form the outline under the white text.
	 * The clip is reset to the full screen and the colour is left white.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, anchor);
	}

	public final void run() {
		try {
			backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			Image splash = loadImage("first");
			// The splash is centred and raised 19 px, then held for one second before loading
			// starts.
			backBufferGraphics.drawImage(splash, screenWidth / 2 - splash.getWidth() / 2, screenHeight / 2 - splash.getHeight() / 2 - 19, 20);
			this.repaint();
			this.serviceRepaints();
			Thread.sleep(1000L);
			// List data loads before saved settings, so stored values replace same-named defaults
			// from the list file's fifth section.
			loadListData();
			loadSettings();
			String setting = (String) settings.get("setting", frameCounter);
			if (setting != null) {
				// A non-numeric "setting" value throws here and ends run with the error alert.
				loginStage = Integer.parseInt(setting);
			}

			sceneController = new ItemParser();
			mainMenu = new LoginScreen();
			currentScreen = mainMenu;

			while (!finished) {
				if (timeSinceClick <= 20) {
					++timeSinceClick;
				}

				if (lastPointerPos != null) {
					++holdTicks;
				} else {
					holdTicks = 0;
				}

				// holding '*' long enough sends the client command
				if (actionTicks > 0) {
					// Counts only while pressed. At 14 frames, about 1.4 s, the hold fires outside
					// combat and is dropped in combat. Releases at 10 to 13 do nothing.
					if (pointerDown) {
						++actionTicks;
					}

					if (this.actionTicks >= 14) {
						if (!(currentScreen instanceof CombatScreen)) {
							handleCommand("lltz client");
						}
						actionTicks = -1;

					}
				}

				frameCounter++;
				long frameStart = System.currentTimeMillis();

				// minute of the day, shown with an offset of eight hours
				int clockValue = (int) (frameStart / 60000L);
				// For example, minute 600 of the day gives hour 10, so clockHour 18 and
				// clockMinute 0.
				int minuteOfDay = clockValue % 1440;
				clockValue = minuteOfDay / 60;
				clockHour = (clockValue + 8) % 24;
				clockValue = minuteOfDay % 60;
				clockMinute = clockValue;

				byte messageResult = 0;
				// sceneController sees input first and currentScreen gets what it returns. A
				// non-zero processMessages result means the screen has taken this frame, and its
				// input and sceneController's messages are then skipped. currentScreen.handleKey
				// is called even when the key is -1000.
				if (pointerPos != null || lastPointerPos != null) {
					pointerPos = sceneController.handlePointer(pointerPos);
				}

				if (pendingKey != -1000) {
					pendingKey = sceneController.handleKey(pendingKey);
				}

				if (currentScreen != null) {
					messageResult = currentScreen.processMessages(messageQueue);
					if (messageResult == 0) {
						pointerPos = currentScreen.handlePointer(pointerPos);
					}

					if (messageResult == 0) {
						pendingKey = currentScreen.handleKey(pendingKey);
					}
				}

				if (messageResult == 0) {
					sceneController.processMessages(messageQueue);
				}

				if (currentDisplay == this) {
					// For the first 10 overlay frames the back buffer is not redrawn, so its old
					// contents stay under the transition.
					if (!this.overlay.active || this.overlay.frame > 10) {
						backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
						if (currentScreen != null) {
							currentScreen.paint(backBufferGraphics);
						}
						sceneController.paint(backBufferGraphics);
					}

					StringBuffer countdownText = new StringBuffer();
					// The bar moves 5 px per frame and wraps to 5 after passing screenWidth+60,
					// i.e. 300 on a 240 px screen.
					if (toastTimer > 0) {
						TransitionRenderer.drawProgressBar(backBufferGraphics, 49, screenHeight - 70, toastTimer);
						toastTimer += 5;
						if (toastTimer > screenWidth + 60) {
							toastTimer = 5;
						}
						String status = "";
						if (loginWait >= 0 && loginStage > 1) {
							// Above 133 frames a retry message shows; otherwise loginWait*100/1000
							// is shown, e.g. 120 frames gives 12.
							if (loginWait > 133) {
								status = "再次尝试登录！";
							} else if (loginWait >= 0) {
								status = (new StringBuffer()).append("登录中....").append(loginWait * 100 / 1000).toString();
							}

							drawOutlinedText(backBufferGraphics, status,
									screenWidth / 2, screenHeight * 3 / 4 + 6, 17);
							if (loginWait > 0) {
								--loginWait;
							}
						}

						if (countdown >= 0) {
							countdownText.append(countdown / 10);
							status = countdownText.toString();
							drawOutlinedText(backBufferGraphics, status,
									screenWidth / 2, screenHeight * 3 / 4 + 6, 17);
							--countdown;
						}
					} else {
						// Resetting both when the indicator ends keeps old values from showing
						// next time.
						loginWait = -1;
						countdown = -1;
					}
				}

				repaint();
				serviceRepaints();
				if (this.overlay.active) {
					++this.overlay.frame;
				}

				// Sleeps for the rest of the 100 ms frame; a slow frame still sleeps 10 ms.
				long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < 100L) {
					Thread.sleep(100L - elapsed);
				} else {
					Thread.sleep(10L);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Alert alert;
			(alert = new Alert("show")).setTimeout(-2);
			alert.setString((new StringBuffer()).append("  Core.run error: ").append(errorTag).append("   ")
					.append(ex.toString()).toString());
			display.setCurrent(alert, this);
		}

		// Reached when finished is set or after an error; the MIDlet is then destroyed.
		networkThread = null;
		midlet.notifyDestroyed();
	}

	/**
	 * Resets the session: drops the network thread reference, clears cache and queued commands,
	 * and prefers session credentials over stored ones. Because the reference is cleared first,
	 * handleCommand always starts a new thread.
	 */
	public static void sendLogin() {
		String id;
		if ((id = userId) == null) {
			id = "";
		}

		networkThread = null;
		sceneController.ready = false;
		cache.clear();
		errorQueue.removeAllElements();
		sceneController.loginStarted = false;
		String user;
		if ((user = (String) sessionSettings.get("usr", 0)) == null) {
			user = (String) settings.get("usr", 0);
		}

		String password;
		if ((password = (String) sessionSettings.get("pwd", 0)) == null) {
			password = (String) settings.get("pwd", 0);
		}

		String version = getVersionString((String) null);
		String header = (new StringBuffer()).append(version).append(".").append((String) settings.get("ver", frameCounter)).append("\u001d").append(sceneController.status.channel).toString();
		String newAccount = "new";
		String credentials;
		// Both user and password are needed to log in; otherwise a "new" account request with the
		// gender choice is sent.
		if (user != null && password != null) {
			credentials = (new StringBuffer()).append(user).append("\u001f").append(password).append("\u001eds").toString();
		} else {
			credentials = (new StringBuffer()).append(newAccount).append(" ").append(LoginScreen.genderSelection).toString();
		}

		header = (new StringBuffer()).append(header).append("\u001d").toString();
		String flags;
		// The flag is 1 only when a non-empty id differs from lastID or the user differs from
		// lastUsr; both are then stored for the next login.
		if (id != null && !id.equals("") && (!id.equals(settings.get("lastID", frameCounter)) || !user.equals(settings.get("lastUsr", frameCounter)))) {
			flags = (new StringBuffer()).append(header).append("1").toString();
		} else {
			flags = (new StringBuffer()).append(header).append("0").toString();
		}

		if (!"".equals(id)) {
			settings.put("lastID", id);
			settings.put("lastUsr", user);
		}

		if (id != null) {
			flags = (new StringBuffer()).append(flags).append("|").append(id).toString();
		}

		String body = (new StringBuffer()).append(credentials).append("\n").append(flags).toString();
		String maps;
		if ((maps = (String) settings.get("#maps", frameCounter)) == null) {
			maps = "60";
		}

		// The request is four lines: credentials, version and channel with flags, map count, and
		// "#chs". It is sent with no prefix, followed by the wait indicator.
		String request = (new StringBuffer()).append(body).append("\n").append("#maps ").append(maps).append("\n").append("#chs").toString();
		lastCommand = "";
		pendingCount = 0;
		handleCommand(request);
		toastTimer = 60;
	}

	/**
	 * Replaces the fifth dot-separated field of the descrambled version with the stored "uaver",
	 * which is first updated when an argument is given. For example, "1.2.3.4.5.6" with "9" gives
	 * "1.2.3.4.9.6". Four dots replace the last field, fewer append it, and a missing "uaver"
	 * appends "null".
	 */
	public static String getVersionString(String uaVersion) {
		byte[] data = readResource("/csys/ver.dat");
		unmixBytes(data, (byte) (data.length & 255));
		String version = (new String(data)).trim();
		int dots = 0;
		int fourthDot = -1;
		int fifthDot = -1;

		for (int i = 0; i < version.length(); ++i) {
			if (version.charAt(i) == '.') {
				++dots;
				if (dots == 4) {
					fourthDot = i;
				}

				if (dots == 5) {
					fifthDot = i;
					break;
				}
			}
		}

		if (uaVersion != null) {
			settings.put("uaver", uaVersion);
		}

		String stored = (String) settings.get("uaver", dots);
		String result;
		if (fourthDot > 0 && fifthDot > 0) {
			result = (new StringBuffer()).append(version.substring(0, fourthDot)).append(".").append(stored)
					.append(version.substring(fifthDot)).toString();
		} else if (fourthDot > 0 && fifthDot < 0) {
			result = (new StringBuffer()).append(version.substring(0, fourthDot)).append(".").append(stored)
					.toString();
		} else {
			result = (new StringBuffer()).append(version).append(".").append(stored).toString();
		}

		return result;
	}

	/**
	 * Works in place, each byte XORed with the previous result byte and the first with the
	 * length's low byte. For example, {5,7} of length 2 becomes {7,0}.
	 */
	public static byte[] xorDecode(byte[] data) {
		byte key = (byte) (data.length & 255);

		for (int i = 0; i < data.length; ++i) {
			data[i] ^= key;
			key = data[i];
		}

		return data;
	}

	/**
	 * Going from the end backwards, each byte is XORed with its predecessor's value before that
	 * one changes, then the first byte with seed. For example, {1,3,6} with seed 3 becomes
	 * {2,2,5}. An empty array is left unchanged.
	 */
	public static void unmixBytes(byte[] data, byte seed) {
		for (int i = data.length - 1; i > 0; --i) {
			data[i] ^= data[i - 1];
		}

		if (data.length > 0) {
			data[0] ^= seed;
		}

	}

	/**
	 * Each entry's level is the character after "(g:", or 'a' without a marker; level 'a' clears
	 * the stack. Otherwise higher levels are pushed, an equal top is replaced, and lower tops are
	 * popped until one of those applies. For example, pushing 'b' onto [plain, (g:c] pops the 'c'
	 * entry and pushes after the plain one.
	 */
	public static void pushCommand(String command, char level) {
		if (commandStack.empty()) {
			commandStack.addElement(command);
		} else {
			int marker;
			if (level == 'a') {
				commandStack.removeAllElements();
				commandStack.addElement(command);
			} else {
				char topLevel;
				do {
					if (commandStack.empty()) {
						commandStack.push(command);
						return;
					}

					String top = (String) commandStack.peek();
					if ((marker = top.indexOf("(g:")) != -1) {
						topLevel = top.charAt(marker + 3);
					} else {
						topLevel = 'a';
					}

					if (level > topLevel) {
						commandStack.push(command);
					} else if (level == topLevel) {
						commandStack.pop();
						commandStack.push(command);
					} else {
						commandStack.pop();
					}
				} while (level < topLevel);
			}
		}

	}

	/**
	 * Raw ".spt" bytes go to Icon without descrambling; a missing file gives null.
	 */
	public static Icon loadSprite(int id) {
		byte[] data;
		if ((data = readResource((new StringBuffer()).append("/c/").append(id).append(".spt").toString())) != null) {
			Icon sprite;
			return sprite = new Icon(id, data);
		} else {
			return null;
		}
	}

	/**
	 * Same pattern for ".img" files read into a SpriteSheet3.
	 */
	public static SpriteSheet3 loadImageSet(int id) {
		byte[] data;
		if ((data = readResource((new StringBuffer()).append("/c/").append(id).append(".img").toString())) != null) {
			SpriteSheet3 sheet;
			return sheet = new SpriteSheet3(id, data);
		} else {
			return null;
		}
	}

	/**
	 * Soft keys -6 and -7 pass through. 2, 4, 5, 6 and 8 map to MIDP UP, LEFT, FIRE, RIGHT and
	 * DOWN, and other codes go to getGameAction, with -1 if it throws.
	 */
	public static int mapKeyCode(int keyCode) {
		int action;
		try {
			switch (keyCode) {
			case -7:
			case -6:
				action = keyCode;
				return action;
			case 50:
				action = 1;
				return action;
			case 52:
				action = 2;
				return action;
			case 53:
				action = 8;
				return action;
			case 54:
				action = 5;
				return action;
			case 56:
				action = 6;
				return action;
			}

			action = instance.getGameAction(keyCode);
		} catch (Exception ex) {
			return -1;
		}

		return action;
	}

	public static void drawProgressBar(Graphics graphics, int x, int y, int height, int count, int index) {
		if (count > 1) {
			graphics.setColor(9944003);
			graphics.drawRoundRect(x, y, 8, height, 8, 8);
			graphics.setColor(0);
			graphics.drawRoundRect(x + 1, y + 2, 6, height - 5, 2, 2);
			// The knob moves linearly from y+6 down to y+height-6 minus the roll height. For
			// example, height 100, an 8 px roll, count 5 and index 2 give y+46.
			int knobY = y + 6 + index * (height - 12 - rollImage.getHeight()) / (count - 1);
			graphics.drawImage(rollImage, x + 2, knobY, 0);
		}
	}

	public static void drawCounter(Graphics graphics, int tick, Icon icon) {
		if (icon != null) {
			int phase;
			// Phase 0 to 14 moves right from x 70 to 168 with mode 4, and phase 15 to 27 moves
			// back from 161 to 77 with mode 2; y stays 235.
			if ((phase = tick % 28) > 28 / 2) {
				icon.draw(graphics, (int[]) null, 70 + 7 * (28 - phase), 235, 2, frameCounter);
			} else {
				icon.draw(graphics, (int[]) null, 70 + 7 * phase, 235, 4, frameCounter);
			}
		}
	}

	/**
	 * Sets the same defaults as the static initializer, returning the statics to their freshly
	 * loaded state.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("x");
		messageQueue = new Vector();
		errorQueue = new Vector();
		countdown = -1;
		lastClickPos = new int[2];
		timeSinceClick = 1000;
		holdTicks = 1000;
		flashTicks = 1000;
		cache = new StringMap(16);
		lastCommand = "";
		toastTimer = -1;
		loginStage = 2;
		touchColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
		idCounter = 1L;
		tempCache = new StringMap(20);
		finished = false;
		retries = 0;
		keyCodes = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
		actionTicks = -1;
	}

	/**
	 * Sets every static field listed here to null, zero or false; touchColors and keyCodes keep
	 * their arrays. The queues are null afterwards, so staticClinitSuperClone must run before the
	 * class is used again.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
		screenState = null;
		currentDisplay = null;
		font = null;
		fontHeight = 0;
		backBufferGraphics = null;
		screenWidth = 0;
		screenHeight = 0;
		textWidth = 0;
		frameCounter = 0;
		midlet = null;
		display = null;
		proxyHost = null;
		pendingCount = 0;
		messageQueue = null;
		errorQueue = null;
		pendingKey = 0;
		countdown = 0;
		pointerDown = false;
		pointerPos = null;
		lastPointerPos = null;
		lastClickPos = null;
		isDoubleClick = false;
		timeSinceClick = 0;
		holdTicks = 0;
		pointerX = 0;
		pointerY = 0;
		flashTicks = 0;
		cache = null;
		currentScreen = null;
		sceneController = null;
		lastCommand = null;
		networkThread = null;
		random = null;
		inputLocked = false;
		commandStack = null;
		settings = null;
		sessionSettings = null;
		toastTimer = 0;
		imageCache = null;
		itemNames = null;
		groupNames = null;
		slotNames = null;
		categoryNames = null;
		loginStage = 0;
		backBuffer = null;
		cornerImage = null;
		cardArrayImage = null;
		rollImage = null;
		loaded = false;
		stateByte = 0;
		paused = false;
		dirty = false;
		pendingCacheKey = null;
		pendingCacheValue = null;
		idCounter = 0L;
		hintNames = null;
		subNames = null;
		enabled = false;
		tempCache = null;
		finished = false;
		retries = 0;
		randomBuffer = null;
		userId = null;
		loginWait = 0;
		shakeTicks = 0;
		shakeDelay = 0;
		shakeX = 0;
		shakeY = 0;
		actionTicks = 0;
		errorTag = null;
		pendingAction = 0;
		clockMinute = 0;
		clockHour = 0;
	}
}
