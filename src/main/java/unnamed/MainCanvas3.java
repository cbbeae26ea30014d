/*
 * Runs a fixed 240x320 full-screen canvas that drives the client. The constructor loads shared
 * images and starts a thread whose run loop shows a splash, loads the masked list file and saved
 * settings, then every 100 ms feeds pointer input, key input and incoming messages to a
 * ConnectionManager and the current Renderer3 screen, and draws into an off-screen buffer that
 * paint copies to the display. Almost all state is static and shared: event callbacks write the
 * pointer, key and hold fields, and the loop consumes or resets them. Outgoing text passes through
 * sendCommand, which either answers locally or queues lines in logLines and starts a
 * NetworkThread4 when none is referenced. Settings persist as key:value lines in a single record,
 * and resource files are unmasked by undoing a forward XOR chain.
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
 * The constructor stores itself in instance, which readResource and mapKeyCode dereference, so
 * those static helpers need a constructed canvas; Runnable supplies the frame loop started at the
 * end of the constructor.
 */
public final class MainCanvas3 extends Canvas implements Runnable, PublicKeys {
	/**
	 * Transition overlay: while active, paint draws it over the buffer and the loop advances its
	 * frame counter.
	 */
	public ScreenTransition3 menu;
	public static MainCanvas3 instance;
	public static ChatInputScreen overlay;
	public static Displayable currentDisplayable;
	public static Font font;
	public static int fontHeight;
	public static Graphics bufferGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int chineseTextWidth;
	/**
	 * Incremented once per loop tick; the input callbacks ignore events while it is still 0, which
	 * covers the splash and the data loading before the loop starts.
	 */
	public static volatile int frameCounter;
	public static FakeMIDlet midlet;
	public static FakeDisplay display;
	public static String connectionInfo;
	public static int updateCounter;
	public static Vector messageQueue;
	public static Vector logLines;
	/**
	 * Key waiting for the loop, with -1000 meaning none. The loop passes it to
	 * ConnectionManager.handleKey and then to the active screen's getValue, and stores whatever
	 * each returns.
	 */
	public static volatile int pendingKey;
	/**
	 * Tenths shown as whole numbers under the progress bar: a value of 57 is drawn as 5 and drops
	 * by one per tick; -1 hides it.
	 */
	public static int countdown;
	public static volatile boolean pointerHeld;
	public static volatile int[] pointerPos;
	public static volatile int[] activePointer;
	public static volatile int[] lastTapPos;
	/**
	 * Set by pointerPressed when a press lands within 5 px of the previous single tap and no more
	 * than 10 ticks after it.
	 */
	public static volatile boolean isDoubleTap;
	/**
	 * Ticks since the last single tap; the loop counts it up to 21. It starts at 1000 so the first
	 * press can't count as a double tap.
	 */
	public static volatile int sinceTap;
	/**
	 * Ticks the current pointer has been held; the loop zeroes it whenever activePointer is null.
	 */
	public static volatile int holdTicks;
	public static volatile int pointerX;
	public static volatile int pointerY;
	/**
	 * Frame of the three-frame touch flash in paint; any value of 3 or more draws nothing.
	 */
	public static int flashStep;
	public static KeyValueStore3 dataCache;
	public static Renderer3 activeScreen;
	public LoginScreen6 mainScreen;
	public static ConnectionManager gameState;
	public static String pendingText;
	public static NetworkThread4 networkThread;
	public static Random random;
	public static volatile boolean inputLocked;
	public static Stack commandStack;
	public static KeyValueStore3 settings;
	public static KeyValueStore3 sessionStore;
	/**
	 * Waiting indicator. While it is negative, pointer and key presses are accepted; while it is
	 * positive, the loop draws a progress bar and advances it by 5 per tick. sendCommand sets it
	 * to 60 or 201.
	 */
	public static int messageTimer;
	public static KeyValueStore3 imageMap;
	public static String[] nameList;
	public static String[] itemList;
	public static String[] extraNames;
	public static String[] tagList;
	public static int settingLevel;
	public static int[] touchColors;
	public static Image screenBuffer;
	public static Image cornerImage;
	public Image flashImage;
	public Image arrowImage;
	public Image iconSheet;
	public Image numberSheet;
	public Image smallIconSheet;
	public static Image cardSheet;
	public static Image rollImage;
	public static boolean pauseFlag;
	public static byte mode;
	public static boolean hideNames;
	public static boolean autoFight;
	public static String pendingCacheKey;
	public static byte[] pendingCacheData;
	public Vector spareList;
	public static volatile long nextId;
	public static String[] hostLines;
	public static String[] statusLines;
	public static boolean syncFlag;
	public static KeyValueStore3 cacheMap;
	public static boolean stopRequested;
	public static int pendingIndex;
	public static volatile byte[] scratchBytes;
	public static int[] keyCodes;
	public static String lastUserId;
	/**
	 * Login status value shown while waiting and counted down by one per tick; above 133 a retry
	 * message replaces the percentage.
	 */
	public static int loginProgress;
	/**
	 * Paint calls left to jitter the screen; they start only after shakeDelay paints have passed.
	 */
	public static int shakeFrames;
	public static int shakeDelay;
	public static int shakeX;
	public static int shakeY;
	/**
	 * -1 when idle, 1 when the '*' key or its on-screen pad key goes down, then raised each tick
	 * while held. A release below 10 counts as a short press, and reaching 14 triggers the
	 * long-press action in run.
	 */
	public static int padHoldState;
	/**
	 * Set to 42 only by the on-screen '*' pad key, so pointerReleased knows the release belongs to
	 * that key.
	 */
	public static int padKeyCode;
	public static String errorText;
	public static int minute;
	public static int hour;
	static {
		// Starting values: 1000 for the tap, hold and flash counters so nothing counts as recent
		// before the first press, and -1 for the timers and the pad state to mean off.
		MultiME.classLoaded("kc");
		messageQueue = new Vector();
		logLines = new Vector();
		countdown = -1;
		lastTapPos = new int[2];
		sinceTap = 1000;
		holdTicks = 1000;
		flashStep = 1000;
		dataCache = new KeyValueStore3(16);
		pendingText = "";
		messageTimer = -1;
		settingLevel = 2;
		touchColors = new int[]{12900056, 2700353, 13756650, 2700609};
		nextId = 1L;
		cacheMap = new KeyValueStore3(20);
		stopRequested = false;
		pendingIndex = 0;
		// MIDP key codes for '1' to '9', '0', '*' and '#', in the order of the on-screen pad keys.
		keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
		padHoldState = -1;
	}

	/**
	 * Sets up shared state in an order that run relies on: settings, the off-screen buffer with
	 * its Graphics, and the images must all exist before the thread started on the last line draws
	 * the splash and loads data. Width and height are fixed rather than read from the device.
	 */
	public MainCanvas3(FakeMIDlet midlet, FakeDisplay display) {
		this.setFullScreenMode(true);
		this.menu = new ScreenTransition3();
		settings = new KeyValueStore3();
		sessionStore = new KeyValueStore3();
		MainCanvas3.midlet = midlet;
		MainCanvas3.display = display;
		instance = this;
		currentDisplayable = this;
		// System face, plain style, small size.
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		screenWidth = 240;
		screenHeight = 320;
		// Pixel width of a two-character CJK sample string in this font.
		chineseTextWidth = font.stringWidth("博学");
		screenBuffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = screenBuffer.getGraphics();
		bufferGraphics.setFont(font);
		imageMap = new KeyValueStore3();
		logLines = new Vector();
		commandStack = new Stack();
		random = new Random();
		this.spareList = new Vector();
		// -1000 is the no-key sentinel that the loop checks.
		pendingKey = -1000;
		scratchBytes = new byte[4];
		this.flashImage = MainCanvas3.loadImage("p");
		this.arrowImage = MainCanvas3.loadImage("arr");
		this.iconSheet = loadImage("ico");
		this.numberSheet = loadImage("num");
		this.smallIconSheet = loadImage("si");
		cornerImage = loadImage("corner1");
		rollImage = loadImage("roll");
		cardSheet = loadImage("cardArr");
		new Thread(this).start();
	}

	/**
	 * Copies the off-screen buffer, overlays the transition menu when it is active, then the touch
	 * flash. Screen shake first waits out shakeDelay paints; after that, each paint undoes the
	 * last offset and picks a new one. random.nextInt() % 4 keeps its sign, so offsets fall in
	 * -3..3, and the last shake frame leaves them at 0.
	 */
	public final void paint(Graphics graphics) {
		if(shakeDelay > 0) {
			--shakeDelay;
		}
		else if(shakeFrames > 0) {
			--shakeFrames;
			graphics.translate(-shakeX, -shakeY);
			shakeX = random.nextInt() % 4;
			shakeY = random.nextInt() % 4;
			if(shakeFrames == 0) {
				shakeX = 0;
				shakeY = 0;
			}
			else {
				graphics.translate(shakeX, shakeY);
			}
		}

		graphics.drawImage(screenBuffer, 0, 0, 0);
		if(this.menu.active) {
			this.menu.paint(graphics);
		}

		// Touch feedback animation at the last pointer position
		if(flashStep < 3) {
			// The flash image holds 12 px wide frames side by side. Clipping a 12x12 box around
			// the touch point and shifting the image left by flashStep * 12 shows frame 0, 1 or 2;
			// anchor 20 is top-left.
			graphics.setClip(pointerX - 6, pointerY - 6, 12, 12);
			graphics.drawImage(this.flashImage, pointerX - 6 - flashStep * 12, pointerY - 6, 20);
			++flashStep;
		}
	}

	public void keyPressed(int paramInt) {
		MultiME.globalKeyPressed(this, paramInt);
	}

	public void keyReleased(int paramInt) {
		MultiME.globalKeyReleased(this, paramInt);
	}

	/**
	 * Ignored while a waiting indicator runs, before the first tick, or while inputLocked is set.
	 * Each press stores a new two-element array in pointerPos for the loop to hand to
	 * ConnectionManager and the active screen. A press within 5 px and 10 ticks of the last single
	 * tap marks a double tap and keeps the earlier anchor; otherwise this press becomes the new
	 * anchor and sinceTap restarts.
	 */
	public final void pointerPressed(int x, int y) {
		if(messageTimer < 0 && frameCounter > 0 && !inputLocked) {
			pointerPos = new int[2];
			pointerPos[0] = x;
			pointerPos[1] = y;
			pointerX = x;
			pointerY = y;
			activePointer = pointerPos;
			pointerHeld = true;
			holdTicks = 0;
			if(Math.abs(pointerPos[0] - lastTapPos[0]) <= 5 && Math.abs(pointerPos[1] - lastTapPos[1]) <= 5 && sinceTap <= 10) {
				isDoubleTap = true;
			}
			else {
				lastTapPos[0] = pointerPos[0];
				lastTapPos[1] = pointerPos[1];
				isDoubleTap = false;
				sinceTap = 0;
			}

			// Restarts the touch flash drawn by paint.
			flashStep = 0;
		}
	}

	/**
	 * Ends any hold. When the on-screen '*' key started the hold, a release after 1 to 9 ticks is
	 * a short press: a BattleScene screen receives it through getValue, and any other screen
	 * through ConnectionManager.handleKey. A release at 10 to 13 ticks is dropped; at 14 the loop
	 * has already fired the long press and reset the state.
	 */
	public final void pointerReleased(int x, int y) {
		pointerHeld = false;
		activePointer = null;
		if(padKeyCode == 42) {
			if(padHoldState < 10 && padHoldState > 0) {
				if(activeScreen instanceof BattleScene) {
					activeScreen.getValue(42);
				}
				else {
					gameState.handleKey(42);
				}
			}

			padKeyCode = -1;
			padHoldState = -1;
		}
	}

	/**
	 * Edges are inclusive, so a width of 50 accepts 51 x values. point must not be null.
	 */
	public static boolean isInRect(int[] point, int x, int y, int width, int height) {
		return point[0] >= x && point[0] <= x + width && point[1] >= y && point[1] <= y + height;
	}

	/**
	 * Left soft-key area: 50 px wide and 30 px tall, starting fontHeight + 5 px above the bottom
	 * edge.
	 */
	public static boolean isInLeftButton(int[] point) {
		return MainCanvas3.isInRect(point, 0, screenHeight - fontHeight - 5, 50, 30);
	}

	public static boolean isInRightButton(int[] point) {
		return MainCanvas3.isInRect(point, screenWidth - 50, screenHeight - fontHeight - 5, 50, 30);
	}

	// On-screen keypad below the visible area: two rows of six 40x30 keys
	public static boolean handlePadTouch(Renderer3 screen) {
		int index;
		// Keys sit at y = screenHeight and screenHeight + 30, at x = column * 40. With inclusive
		// edges, a shared border belongs to the lower index. Example: a touch at (85, 335) falls
		// in the first row at x 80..120, which is index 2, the code for '3'. pointerPos must be
		// set.
		for(index = 0; index < keyCodes.length; ++index) {
			int rowOffset = index < 6 ? 0 : 30;
			if(MainCanvas3.isInRect(pointerPos, 0 + index % 6 * 40, screenHeight + rowOffset, 40, 30)) {
				int code = keyCodes[index];
				// '*' is passed on here only when the screen is a BattleScene; otherwise it just
				// starts hold tracking, so the release or the loop decides between a short and a
				// long press.
				if(index == 10) {
					padKeyCode = code;
					padHoldState = 1;
					if(activeScreen instanceof BattleScene) {
						gameState.handleKey(code);
					}
				}
				else if(index == 11) {
					gameState.handleKey(code);
				}
				else {
					screen.getValue(code);
				}

				// Clearing pointerPos consumes the touch; the loop then hands null on as the
				// position.
				pointerPos = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps currentDisplayable in step with the display; run only draws into the buffer while it
	 * is this canvas.
	 */
	public static void showScreen(Displayable displayable) {
		display.setCurrent(displayable);
		currentDisplayable = displayable;
	}

	/**
	 * Writes every settings entry as key:value followed by a newline byte, in UTF-8, into one byte
	 * array that is regrown by copying for each entry. The array is stored as record 1 of the
	 * 'ndshx' store. Values are cast to String, so only string entries can be saved. Any exception
	 * returns false, and the store is closed either way.
	 */
	public static boolean saveSettings() {
		RecordStore store = null;
		try {
			store = MultiME.openRecordStore("ndshx", true, "kc");
			byte[] data = new byte[0];
			Enumeration keys = settings.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = (String)settings.get(key, frameCounter);

				String entry = new StringBuffer().append(key).append(":").append(value).toString();
				byte[] entryBytes = entry.getBytes("UTF-8");
				byte[] tmp = new byte[data.length + entryBytes.length + 1];
				System.arraycopy(data, 0, tmp, 0, data.length);
				System.arraycopy(entryBytes, 0, tmp, data.length, entryBytes.length);
				tmp[tmp.length - 1] = 10;
				data = tmp;
			}

			// Record IDs start at 1, so after the first addRecord, later saves overwrite that same
			// record.
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			}
			catch(Exception e) {
			}
		}

		return true;
	}

	/**
	 * Reads record 1 back into settings, adding or overwriting keys. Each newline ends an entry;
	 * empty lines are skipped, and bytes after the last newline are ignored, though saveSettings
	 * always ends with one. The key ends at the first ':', so keys can't contain ':' but values
	 * can. A line without ':' throws; the exception is caught and loading stops at that line.
	 */
	public static void loadSettings() {
		RecordStore store = null;
		if(settings == null) {
			settings = new KeyValueStore3();
		}

		try {
			store = MultiME.openRecordStore("ndshx", true, "kc");
			if(store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				int lineStart = 0;
				int pos;
				for(pos = 0; pos < record.length; ++pos) {
					if(record[pos] == 10) {
						if(pos > lineStart) {
							byte[] line = new byte[pos - lineStart];
							System.arraycopy(record, lineStart, line, 0, line.length);
							String entry = new String(line, "UTF-8");
							int separator = entry.indexOf(":");
							settings.put(entry.substring(0, separator), entry.substring(separator + 1));
						}

						lineStart = pos + 1;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Reads a whole resource through MultiME in 1 KB chunks; any exception while opening or
	 * reading returns null. The class of instance is used to locate the resource.
	 */
	public static byte[] readResource(String path) {
		try {
			byte[] buffer = new byte[1024];
			InputStream in = MultiME.getResourceAsStream(instance.getClass(), path, "kc");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			return out.toByteArray();
		}
		catch(Exception e) {
			return null;
		}
	}

	// Sections in list.dat are separated by empty lines
	private static void loadDataLists() throws Exception {
		// A null read makes unmaskBytes throw, which run catches. After unmasking, the text is
		// UTF-8 lines, and each section is closed by an empty line: names, items, extra names,
		// tags, then alternating key and value lines stored into settings. Lines after the last
		// empty line are collected but never stored.
		byte[] data = MainCanvas3.readResource("/t/list.dat");
		MainCanvas3.unmaskBytes(data, (byte)(data.length & 0xff));
		int start = 0;
		int section = 0;
		Vector lines = new Vector();
		while(start < data.length) {
			int end = start;
			while(end < data.length && data[end] != 10) {
				++end;
			}

			// An empty line closes the current section: the collected lines are copied out
			// according to the section number, and collection restarts.
			if(end == start) {
				++start;
				if(section == 0) {
					nameList = new String[lines.size()];
					lines.copyInto(nameList);
				}
				else if(section == 1) {
					itemList = new String[lines.size()];
					lines.copyInto(itemList);
				}
				else if(section == 2) {
					// Extra names get 28 generated entries after the file's lines, named 'x' plus
					// the index minus 51; with 51 file lines they read x0 to x27.
					extraNames = new String[lines.size() + 28];
					lines.copyInto(extraNames);
					int index = lines.size();
					while(index < extraNames.length) {
						extraNames[index] = "x" + (index - 51);
						++index;
					}
				}
				else if(section == 3) {
					tagList = new String[lines.size()];
					lines.copyInto(tagList);
				}
				else if(section == 4) {
					// Even positions are keys and the next line is the value. run calls
					// loadSettings after this, so saved values replace these defaults.
					int index = 0;
					while(index < lines.size()) {
						settings.put(((String)lines.elementAt(index)), ((String)lines.elementAt(index + 1)));
						index += 2;
					}
				}

				lines.removeAllElements();
				++section;
				continue;
			}

			byte[] line = new byte[end - start];
			System.arraycopy(data, start, line, 0, line.length);
			lines.addElement(new String(line, "UTF-8"));
			start = end + 1;
		}

	}

	/**
	 * Loads /csys/<name>.dat, unmasks it with the low byte of its length as the key, and decodes
	 * it as an image. Returns null when the read fails or the bytes don't decode, because the
	 * resulting exception is caught.
	 */
	public static Image loadImage(String name) {
		try {
			String path = new StringBuffer().append("/csys/").append(name).append(".dat").toString();
			byte[] data = MainCanvas3.readResource(path);
			MainCanvas3.unmaskBytes(data, (byte)(data.length & 0xff));
			return Image.createImage(data, 0, data.length);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Memoizes loadImage by name in imageMap. A null lookup always triggers a load, so a name
	 * whose image came back null is loaded again on the next call.
	 */
	public static Image getCachedImage(String name) {
		Image image;
		if((image = (Image)imageMap.get(name, frameCounter)) == null) {
			image = MainCanvas3.loadImage(name);
			imageMap.put(name, image);
		}

		return image;
	}

	/**
	 * Stores pendingCacheData under pendingCacheKey, then sends '#maps', the '#maps' setting (60
	 * if unset) and the cached keys joined with commas in enumeration order. The pending key is
	 * added only if it was not yet cached. Example: cached a and b with pending c gives '#maps 60
	 * a,b,c'; if c were already cached the list would be 'a,b,c,'. Both pending fields are cleared
	 * afterwards.
	 */
	public static void sendMapRequest() {
		StringBuffer keys = new StringBuffer();
		Enumeration cached = dataCache.keys();
		while(cached.hasMoreElements()) {
			keys.append(((String)cached.nextElement()));
			keys.append(",");
		}

		if(!dataCache.containsKey(pendingCacheKey)) {
			keys.append(pendingCacheKey);
		}

		dataCache.put(pendingCacheKey, pendingCacheData);
		String maps = (String)settings.get("#maps", frameCounter);
		if(maps == null) {
			maps = "60";
		}

		MainCanvas3.sendCommand(new StringBuffer().append("#maps ").append(maps).append(" ").append(keys.toString()).toString());
		pendingCacheKey = null;
		pendingCacheData = null;
	}

	/**
	 * iconSheet is a grid nine 16x16 cells wide. Index 20 selects column 2, row 2 by shifting the
	 * sheet 32 px left and up inside a 16x16 clip. Negative indexes draw nothing; otherwise the
	 * clip is reset to the full screen afterwards.
	 */
	public final void drawCell(Graphics graphics, int x, int y, int index) {
		if(index > -1) {
			graphics.setClip(x, y, 16, 16);
			graphics.drawImage(this.iconSheet, x - index % 9 * 16, y - index / 9 * 16, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

	}

	/**
	 * Cuts cell index from a horizontal strip of 9x9 icons, leaving the clip set.
	 */
	public final void drawSmallSprite(Graphics graphics, int x, int y, int index) {
		graphics.setClip(x, y, 9, 9);
		graphics.drawImage(this.smallIconSheet, x - index * 9, y, 20);
	}

	/**
	 * The arrow image holds two 17x10 frames side by side: direction 1 shows the left one and
	 * direction 0 the right one.
	 */
	public final void drawArrow(Graphics graphics, int x, int y, int direction) {
		graphics.setClip(x, y, 17, 10);
		graphics.drawImage(this.arrowImage, x - (1 - direction) * 17, y, 20);
	}

	/**
	 * Digit glyphs are 7x11 cells in the cached 'n5' strip, so digit 3 shifts the strip 21 px
	 * left.
	 */
	public final void drawDigit(Graphics graphics, int x, int y, int digit) {
		graphics.setClip(x, y, 7, 11);
		graphics.drawImage(MainCanvas3.getCachedImage("n5"), x - digit * 7, y, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * With both labels and fullBar, one frame spans the screen width: the left label is
	 * left-aligned at x 8 and the right label right-aligned at screenWidth - 8 (anchor 24).
	 * Otherwise each non-null label gets its own frame, 20 px wider than its text, at the matching
	 * bottom corner, with the text inset 10 px.
	 */
	public final void drawSoftKeys(Graphics graphics, String left, String right, boolean fullBar) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(left != null && right != null && fullBar) {
			this.drawTouchFrame(graphics, 0, screenHeight - (fontHeight + 10), screenWidth, fontHeight + 5);
			MainCanvas3.drawOutlinedText(graphics, left, 8, screenHeight - (fontHeight + 8), 20);
			MainCanvas3.drawOutlinedText(graphics, right, screenWidth - 8, screenHeight - (fontHeight + 8), 24);
		}
		else {
			if(left != null) {
				int width = font.stringWidth(left);
				this.drawTouchFrame(graphics, 0, screenHeight - (fontHeight + 7), width + 20, fontHeight + 5);
				graphics.setColor(1313025);
				MainCanvas3.drawOutlinedText(graphics, left, 10, screenHeight - (fontHeight + 5), 20);
			}

			if(right != null) {
				int width = font.stringWidth(right);
				this.drawTouchFrame(graphics, screenWidth - width - 20, screenHeight - (fontHeight + 7), width + 20, fontHeight + 5);
				graphics.setColor(1313025);
				MainCanvas3.drawOutlinedText(graphics, right, screenWidth - width - 10, screenHeight - (fontHeight + 5), 20);
			}
		}

	}

	/**
	 * Fills the area in 32 px bands. Each band is clipped and the image drawn 2 px higher, so the
	 * image's top two rows are cut off. Screens wider than 176 px get a second copy 176 px to the
	 * right. Example: a height of 70 gives two full bands and a final 6 px band. The clip is
	 * restored to the full screen.
	 */
	public final void drawTiledBackground(Graphics graphics, String name, int x, int y, int width, int height) {
		int rows = height / 32;
		int row = 0;
		while(row < rows) {
			graphics.setClip(x, y, width, 32);
			graphics.drawImage(MainCanvas3.getCachedImage(name), x, y - 2, 20);
			if(screenWidth > 176) {
				graphics.drawImage(MainCanvas3.getCachedImage(name), x + 176, y - 2, 20);
			}

			y += 32;
			++row;
		}

		if(height % 32 != 0) {
			graphics.setClip(x, y, width, height % 32);
			graphics.drawImage(MainCanvas3.getCachedImage(name), x, y - 2, 20);
			if(screenWidth > 176) {
				graphics.drawImage(MainCanvas3.getCachedImage(name), x + 176, y - 2, 20);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Enlarges the box by 2 px above and below and fills its inside, inset 3 px, with the 'touc'
	 * tile. It then draws four nested rounded frames in touchColors order, each 1 px further down
	 * and right and 2 px smaller, with arcs shrinking from 15x10 to 9x4, and finishes with the
	 * corner images. Example: width 100 gives frame widths of 99, 97, 95 and 93.
	 */
	public final void drawTouchFrame(Graphics graphics, int x, int y, int width, int height) {
		y -= 2;
		height += 4;
		graphics.setClip(x, y, width, height);
		this.drawTiledBackground(graphics, "touc", x + 3, y + 3, width - 6, height - 6);
		int frameX = x;
		int frameY = y;
		int frameWidth = width + 1;
		int frameHeight = height + 1;
		int arcWidth = 17;
		int arcHeight = 12;
		int index = 0;
		while(index < touchColors.length) {
			graphics.setColor(touchColors[index]);
			frameWidth -= 2;
			frameHeight -= 2;
			arcWidth -= 2;
			arcHeight -= 2;
			Tokenizer3.drawFrame(graphics, frameX, frameY, frameWidth, frameHeight, arcWidth, arcHeight);
			++frameX;
			++frameY;
			++index;
		}

		Tokenizer3.drawCorners(graphics, cornerImage, x, y, width, height);
	}

	/**
	 * Draws digits, '-', '+' and ':' from numberSheet, whose glyphs are 8x11 cells; row picks the
	 * 11 px band, and other characters leave a gap. Glyphs advance 7 px, one less than the cell
	 * width. With digits > 0 the text is right-aligned in 8 px steps: '42' with digits 5 starts 24
	 * px further right.
	 */
	public final void drawNumberText(Graphics graphics, int x, int y, String text, int row, int digits) {
		if(digits > 0) {
			x += (digits - text.length()) * 8;
		}

		int index = 0;
		while(index < text.length()) {
			char ch = text.charAt(index);
			graphics.setClip(x, y, 8, 11);
			if(ch >= 48 && ch <= 57) {
				graphics.drawImage(this.numberSheet, x - 8 * (ch - 48), y - 11 * row, 20);
			}
			else if(ch == 45) {
				graphics.drawImage(this.numberSheet, x - 80, y - 11 * row, 20);
			}
			else if(ch == 43) {
				graphics.drawImage(this.numberSheet, x - 88, y - 11 * row, 20);
			}
			else if(ch == 58) {
				graphics.drawImage(this.numberSheet, x - 88, y - 11 * row, 20);
			}

			x += 7;
			++index;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Clips to a band one text line high, starting at y across the screen, and leaves that clip
	 * set for later drawing.
	 */
	public static void drawColoredText(Graphics graphics, int x, int y, String text, int color, int anchor) {
		graphics.setClip(0, y, screenWidth, fontHeight);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Sprite id 0 draws the map player's own sprite with its frame state. Any other id draws that
	 * sprite from a fresh seven-int state holding the id and param. Nothing is drawn when visible
	 * is false or the sprite loads as null; the result is always 0.
	 */
	public static int drawSprite(Graphics graphics, int x, int y, int spriteId, int param, boolean visible) {
		if(visible) {
			SpriteAnimation sprite;
			if(spriteId == 0) {
				if((sprite = BattleActor.loadSprite(MapView.player.spriteId)) != null) {
					sprite.draw(graphics, MapView.player.frames, x, y, 0, frameCounter);
				}
			}
			else if((sprite = BattleActor.loadSprite(spriteId)) != null) {
				int[] state = new int[7];
				state[0] = spriteId;
				state[1] = param;
				sprite.draw(graphics, state, x, y, 0, frameCounter);
			}
		}

		return 0;
	}

	// Reads the "s" and "h" entries of the named section from the proxy list
	private static boolean parseServerSection(String text, String section) {
		// The section name is matched with a trailing '_'. Its text runs to the next '#', searched
		// from 2 characters past the match so the section's own leading '#' is skipped, or to the
		// end. Tokens split on '|' go to statusLines when they start with 's' and to hostLines
		// when they start with 'h'; others are skipped. Example: text '#1_hA|sB#2_hC' with section
		// '#1' yields hostLines {A} and statusLines {B}. When the section is absent, false is
		// returned and both arrays are left unchanged.
		if(!section.endsWith("_")) {
			section = new StringBuffer().append(section).append("_").toString();
		}

		int start = text.indexOf(section);
		if(start < 0) {
			return false;
		}
		else {
			int end = text.indexOf("#", start + 2);
			if(end < 0) {
				end = text.length();
			}

			text = text.substring(start + section.length(), end);
			Vector statusEntries = new Vector();
			Vector hostEntries = new Vector();
			Tokenizer3.begin(text, 0, "|");
			while(true) {
				String token = Tokenizer3.nextToken();
				if(token == null) {
					break;
				}

				char type = token.charAt(0);
				String value = token.substring(1);
				if(type == 115) {
					statusEntries.addElement(value);
					continue;
				}

				if(type != 104) {
					continue;
				}

				hostEntries.addElement(value);
			}

			hostLines = new String[hostEntries.size()];
			hostEntries.copyInto(hostLines);
			statusLines = new String[statusEntries.size()];
			statusEntries.copyInto(statusLines);
			return true;
		}
	}

	// The first character selects how the command is handled: 0x1b local message, 0x1c cached lookup,
	// '~' and '`' send with a waiting indicator
	public static void sendCommand(String command) {
		// command must not be empty. ESC-prefixed text is queued as an incoming message and never
		// sent. For 0x1c, the key is looked up in sessionStore, then in settings: a hit is queued
		// as a message, and a miss sends 'cache <key>'. '~' and '`' send the rest and start the
		// waiting indicator at 60 or 201; anything else is sent whole with no indicator.
		int separator;
		char type = command.charAt(0);
		if(type == 27) {
			if(command.length() > 1) {
				messageQueue.addElement(command.substring(1));
			}

			return;
		}
		else {
			if(type == 28) {
				String cached = (String)sessionStore.get(command.substring(1), frameCounter);
				if(cached == null) {
					cached = (String)MainCanvas3.settings.get(command.substring(1), frameCounter);
				}

				if(cached != null) {
					MainCanvas3.messageQueue.addElement(cached);
					return;
				}

				MainCanvas3.logLines.addElement(new StringBuffer().append("cache ").append(command.substring(1)).toString());
				MainCanvas3.messageTimer = 60;
			}
			else if(type == 126) {
				MainCanvas3.logLines.addElement(command.substring(1));
				MainCanvas3.messageTimer = 60;
			}
			else if(type == 96) {
				MainCanvas3.logLines.addElement(command.substring(1));
				MainCanvas3.messageTimer = 201;
			}
			else {
				MainCanvas3.logLines.addElement(command);
			}

			// Outgoing lines collect in logLines, and a NetworkThread4 is started only when none
			// is referenced. When connectionInfo holds a '#' after its first character, the
			// matching proxy section is parsed first to refresh hostLines and statusLines. The
			// thread starts whether or not that section is found.
			if(MainCanvas3.networkThread == null && MainCanvas3.logLines.size() > 0) {
				String proxyList = (String)MainCanvas3.settings.get("newproxy", MainCanvas3.frameCounter);
				if(MainCanvas3.connectionInfo != null && (separator = MainCanvas3.connectionInfo.indexOf("#")) > 0 && MainCanvas3.parseServerSection(proxyList, MainCanvas3.connectionInfo.substring(separator))) {
					MainCanvas3.networkThread = new NetworkThread4();
					MainCanvas3.networkThread.start();
					return;
				}

				MainCanvas3.networkThread = new NetworkThread4();
				MainCanvas3.networkThread.start();
			}
		}
	}

	/**
	 * Black copies offset 1 px in the four directions form the outline, and white text is drawn on
	 * top. The clip is reset to the full screen first.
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

	/**
	 * Shows the splash, loads data, then runs one tick about every 100 ms until stopRequested is
	 * set. Any exception leaves the loop and shows an Alert with errorText and the exception,
	 * which stays until dismissed (timeout -2). Either way, the network thread reference is
	 * dropped and the MIDlet is destroyed.
	 */
	public final void run() {
		try {
			bufferGraphics.setClip(0, 0, MainCanvas3.screenWidth, screenHeight);
			Image splash = MainCanvas3.loadImage("first");
			bufferGraphics.drawImage(splash, MainCanvas3.screenWidth / 2 - splash.getWidth() / 2, screenHeight / 2 - splash.getHeight() / 2 - 19, 20);
			this.repaint();
			this.serviceRepaints();
			Thread.sleep(1000L);
			// List data is loaded before the saved settings, so saved values replace the defaults
			// from the list file.
			MainCanvas3.loadDataLists();
			MainCanvas3.loadSettings();
			String setting = (String)MainCanvas3.settings.get("setting", MainCanvas3.frameCounter);
			if(setting != null) {
				MainCanvas3.settingLevel = Integer.parseInt(setting);
			}

			MainCanvas3.gameState = new ConnectionManager();
			this.mainScreen = new LoginScreen6();
			MainCanvas3.activeScreen = this.mainScreen;
			while(!MainCanvas3.stopRequested) {
				// sinceTap stops at 21, which is past the 10-tick double-tap window, and holdTicks
				// counts only while a pointer is down.
				if(MainCanvas3.sinceTap <= 20) {
					++MainCanvas3.sinceTap;
				}

				if(MainCanvas3.activePointer != null) {
					++MainCanvas3.holdTicks;
				}
				else {
					MainCanvas3.holdTicks = 0;
				}

				// Long press of '*': while it is held, the state climbs by one per tick. At 14
				// ticks, about 1.4 s, the client sends 'lltz client' unless the screen is a
				// BattleScene, and the state resets so the later release does nothing.
				if(MainCanvas3.padHoldState > 0) {
					if(MainCanvas3.pointerHeld) {
						++MainCanvas3.padHoldState;
					}

					if(MainCanvas3.padHoldState >= 14) {
						if(!(MainCanvas3.activeScreen instanceof BattleScene)) {
							MainCanvas3.sendCommand("lltz client");
						}

						MainCanvas3.padHoldState = -1;
					}
				}

				++MainCanvas3.frameCounter;
				long frameStart = System.currentTimeMillis();
				// Clock from UTC milliseconds: the minutes into the UTC day, with 8 added to the
				// hour. Example: 600 minutes past UTC midnight gives hour 18, minute 0.
				int minuteOfDay = (int)(frameStart / 60000L) % 1440;
				MainCanvas3.hour = minuteOfDay / 60 + 8;
				MainCanvas3.minute = minuteOfDay % 60;
				byte handled = 0;
				// Input goes first to ConnectionManager, whose return value replaces the pending
				// pointer or key. It reaches the active screen only if that screen's encode call
				// over the message queue returned 0. A nonzero result also skips
				// ConnectionManager.handleMessages for this tick.
				if(MainCanvas3.pointerPos != null || MainCanvas3.activePointer != null) {
					MainCanvas3.pointerPos = MainCanvas3.gameState.handlePointer(MainCanvas3.pointerPos);
				}

				if(MainCanvas3.pendingKey != -1000) {
					MainCanvas3.pendingKey = MainCanvas3.gameState.handleKey(MainCanvas3.pendingKey);
				}

				if(MainCanvas3.activeScreen != null) {
					handled = MainCanvas3.activeScreen.encode(MainCanvas3.messageQueue);
					if(handled == 0) {
						MainCanvas3.pointerPos = MainCanvas3.activeScreen.remap(MainCanvas3.pointerPos);
					}

					if(handled == 0) {
						MainCanvas3.pendingKey = MainCanvas3.activeScreen.getValue(MainCanvas3.pendingKey);
					}
				}

				if(handled == 0) {
					MainCanvas3.gameState.handleMessages(MainCanvas3.messageQueue);
				}

				// Draws only while this canvas is the current displayable; during a menu
				// transition the scene is redrawn only after the transition's tenth frame.
				if(MainCanvas3.currentDisplayable == this) {
					if(!this.menu.active || this.menu.frame > 10) {
						MainCanvas3.bufferGraphics.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
						if(MainCanvas3.activeScreen != null) {
							MainCanvas3.activeScreen.draw(MainCanvas3.bufferGraphics);
						}

						MainCanvas3.gameState.draw(MainCanvas3.bufferGraphics);
					}

					String status = "";
					// The bar position grows by 5 per tick and wraps back to 5 after passing
					// screenWidth + 60, which is 300 here, so it cycles while waiting. Example:
					// starting from 60 it reaches 300 after 48 ticks, and the next tick's 305
					// wraps to 5.
					if(MainCanvas3.messageTimer > 0) {
						ScreenTransition3.paintProgressBar(MainCanvas3.bufferGraphics, 49, MainCanvas3.screenHeight - 70, MainCanvas3.messageTimer);
						MainCanvas3.messageTimer += 5;
						if(MainCanvas3.messageTimer > MainCanvas3.screenWidth + 60) {
							MainCanvas3.messageTimer = 5;
						}

						// The login status shows only when settingLevel is above 1. The percentage
						// is loginProgress / 10, so 120 shows 12; values above 133 show the retry
						// text instead.
						if(MainCanvas3.loginProgress >= 0 && MainCanvas3.settingLevel > 1) {
							if(MainCanvas3.loginProgress > 133) {
								status = "再次尝试登录！";
							}
							else if(MainCanvas3.loginProgress >= 0) {
								status = new StringBuffer().append("登录中....").append(MainCanvas3.loginProgress * 100 / 1000).toString();
							}

							MainCanvas3.drawOutlinedText(MainCanvas3.bufferGraphics, status, MainCanvas3.screenWidth / 2, MainCanvas3.screenHeight * 3 / 4 + 6, 17);
							if(MainCanvas3.loginProgress > 0) {
								--MainCanvas3.loginProgress;
							}
						}

						if(MainCanvas3.countdown >= 0) {
							MainCanvas3.drawOutlinedText(MainCanvas3.bufferGraphics, new StringBuffer().append("").append(MainCanvas3.countdown / 10).toString(), MainCanvas3.screenWidth / 2, MainCanvas3.screenHeight * 3 / 4 + 6, 17);
							--MainCanvas3.countdown;
						}
					}
					else {
						// With no wait running, the login progress and the countdown are switched
						// off.
						MainCanvas3.loginProgress = -1;
						MainCanvas3.countdown = -1;
					}
				}

				this.repaint();
				this.serviceRepaints();
				if(this.menu.active) {
					++this.menu.frame;
				}

				// Pacing: a tick that took 30 ms sleeps 70 ms, and a tick that took 100 ms or more
				// still sleeps 10 ms.
				long elapsed = System.currentTimeMillis() - frameStart;
				if(elapsed >= 100L) {
					Thread.sleep(10L);
					continue;
				}

				Thread.sleep(100L - elapsed);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Alert alert = new Alert("show");
			alert.setTimeout(-2);
			alert.setString(new StringBuffer().append("  Core.run error: ").append(MainCanvas3.errorText).append("   ").append(e.toString()).toString());
			MainCanvas3.display.setCurrent(alert, this);
		}

		MainCanvas3.networkThread = null;
		MainCanvas3.midlet.notifyDestroyed();
	}

	/**
	 * Resets the connection before logging in: it drops the network thread reference, clears the
	 * login flags, the map cache and unsent lines, then sends one command of four lines: login,
	 * client info, '#maps <n>' and '#chs'. Credentials come from sessionStore first, then
	 * settings; if either is absent, a 'new' line with LoginScreen6.gender is sent instead. The
	 * waiting indicator is set after sendCommand, which does not set it for plain commands.
	 */
	public static void sendLogin() {
		String userId = MainCanvas3.lastUserId;
		if(userId == null) {
			userId = "";
		}

		MainCanvas3.networkThread = null;
		MainCanvas3.gameState.loggedIn = false;
		MainCanvas3.dataCache.clear();
		MainCanvas3.logLines.removeAllElements();
		MainCanvas3.gameState.ready = false;
		String user = (String)MainCanvas3.sessionStore.get("usr", 0);
		if(user == null) {
			user = (String)MainCanvas3.settings.get("usr", 0);
		}

		String password = (String)MainCanvas3.sessionStore.get("pwd", 0);
		if(password == null) {
			password = (String)MainCanvas3.settings.get("pwd", 0);
		}

		// Client line: the version string, '.', the 'ver' setting, 0x1d and the platform's maxId,
		// followed below by 0x1d and a flag.
		String clientLine = MainCanvas3.buildVersionString(null) + "." + ((String)MainCanvas3.settings.get("ver", MainCanvas3.frameCounter)) + '\u001d' + MainCanvas3.gameState.platform.maxId;
		String loginLine = "new";
		if(user == null || password == null) {
			loginLine = loginLine + " " + LoginScreen6.gender;
		}
		else {
			loginLine = user + "\u001f" + password + "\u001eds";
		}

		clientLine = clientLine + "\u001d";
		// The flag is 1 when a non-empty user ID differs from the stored lastID, or the user
		// differs from lastUsr. The new pair is then put into settings, but not written to the
		// record store here.
		if(userId != null && !userId.equals("") && (!userId.equals(MainCanvas3.settings.get("lastID", MainCanvas3.frameCounter)) || !user.equals(MainCanvas3.settings.get("lastUsr", MainCanvas3.frameCounter)))) {
			clientLine = clientLine + "1";
		}
		else {
			clientLine = clientLine + "0";
		}

		if(!"".equals(userId)) {
			MainCanvas3.settings.put("lastID", userId);
			MainCanvas3.settings.put("lastUsr", user);
		}

		// userId was defaulted to an empty string, so this branch always runs, appending '|' and
		// the ID, which may be empty.
		if(userId != null) {
			clientLine = clientLine + "|" + userId;
		}

		String request = loginLine + "\n" + clientLine;
		String maps = (String)MainCanvas3.settings.get("#maps", MainCanvas3.frameCounter);
		if(maps == null) {
			maps = "60";
		}

		MainCanvas3.pendingText = "";
		MainCanvas3.updateCounter = 0;
		MainCanvas3.sendCommand(request + "\n" + "#maps " + maps + "\n" + "#chs");
		MainCanvas3.messageTimer = 60;
	}

	// Replaces the fifth dot-separated part of the bundled version with the stored "uaver" value
	public static String buildVersionString(String uaVersion) {
		// Reads and unmasks /csys/ver.dat, then finds the fourth and fifth dots. Example:
		// 'a.b.c.d.e.f' with uaver X becomes 'a.b.c.d.X.f'. With only four dots, everything after
		// the fourth is replaced; with fewer, a dot and the value are appended. A non-null
		// argument is stored as 'uaver' first.
		byte[] data = MainCanvas3.readResource("/csys/ver.dat");
		MainCanvas3.unmaskBytes(data, (byte)(data.length & 0xff));
		String version = new String(data).trim();
		int dots = 0;
		int partStart = -1;
		int partEnd = -1;
		for(int pos = 0; pos < version.length(); ++pos) {
			if(version.charAt(pos) == 46) {
				if(++dots == 4) {
					partStart = pos;
				}

				if(dots == 5) {
					partEnd = pos;
					break;
				}
			}
		}

		if(uaVersion != null) {
			MainCanvas3.settings.put("uaver", uaVersion);
		}

		String stored = (String)MainCanvas3.settings.get("uaver", dots);
		String result;
		if(partStart > 0 && partEnd > 0) {
			result = version.substring(0, partStart) + "." + stored + version.substring(partEnd);
		}
		else if(partStart > 0 && partEnd < 0) {
			result = version.substring(0, partStart) + "." + stored;
		}
		else {
			result = version + "." + stored;
		}

		return result;
	}

	/**
	 * Chains XOR forward in place: the first byte is XORed with the low byte of the array length,
	 * and each later byte with the already transformed byte before it. unmaskBytes reverses this:
	 * {5, 3} becomes {7, 4} here and turns back into {5, 3} there.
	 */
	public static byte[] decodeBytes(byte[] data) {
		byte key = ((byte)(data.length & 0xff));
		int index = 0;
		while(index < data.length) {
			data[index] = ((byte)(data[index] ^ key));
			key = data[index];
			++index;
		}

		return data;
	}

	// Reverses the XOR chaining applied to resource files
	public static void unmaskBytes(byte[] data, byte key) {
		// Works from the end so each byte is XORed with its predecessor while that byte is still
		// masked; going forward would use bytes already restored. The first byte is then XORed
		// with key, which callers pass as the low byte of the array length. A null array throws.
		int index = data.length - 1;
		while(index > 0) {
			data[index] ^= data[index - 1];
			--index;
		}

		if(data.length > 0) {
			data[0] ^= key;
		}

	}

	/**
	 * Keeps commands stacked by level, read from the character after '(g:' in each stored command,
	 * or 'a' when there is none. Level 'a' or an empty stack starts over with just this command. A
	 * higher level is pushed, an equal one replaces the top, and a lower one pops and compares
	 * again; an emptied stack gets the command pushed. Example: stack [x(g:a, y(g:c] with level
	 * 'b' pops y and pushes the command above x.
	 */
	public static void updateCommandStack(String command, char level) {
		if(commandStack.empty()) {
			commandStack.addElement(command);
			return;
		}
		else if(level == 97) {
			commandStack.removeAllElements();
			commandStack.addElement(command);
			return;
		}
		else {
			while(!commandStack.empty()) {
				String top = (String)commandStack.peek();
				int marker = top.indexOf("(g:");
				char topLevel = marker != -1 ? top.charAt(marker + 3) : 'a';
				if(level > topLevel) {
					commandStack.push(command);
					return;
				}

				if(level == topLevel) {
					commandStack.pop();
					commandStack.push(command);
					return;
				}

				commandStack.pop();
				if(level < topLevel) {
					continue;
				}
				else {
					return;
				}
			}
			commandStack.push(command);

		}
	}

	/**
	 * Reads /c/<id>.spt without unmasking; returns null when the resource can't be read.
	 */
	public static SpriteAnimation loadSprite(int id) {
		byte[] data = MainCanvas3.readResource(new StringBuffer().append("/c/").append(id).append(".spt").toString());
		if(data != null) {
			return new SpriteAnimation(id, data);
		}

		return null;
	}

	/**
	 * Reads /c/<id>.img without unmasking; returns null when the resource can't be read.
	 */
	public static SpriteSheet4 loadImageSet(int id) {
		byte[] data = MainCanvas3.readResource(new StringBuffer().append("/c/").append(id).append(".img").toString());
		if(data != null) {
			return new SpriteSheet4(id, data);
		}

		return null;
	}

	/**
	 * Number keys 2, 4, 5, 6 and 8 map to the MIDP game actions UP, LEFT, FIRE, RIGHT and DOWN,
	 * and -6 and -7 pass through unchanged. Other codes go to getGameAction; a code it rejects
	 * with an exception gives -1.
	 */
	public static int mapKeyCode(int keyCode) {
		try {
			int gameAction;
			switch(keyCode) {
				case -7:
				case -6:
					return keyCode;
				case 50:
					return 1;
				case 52:
					return 2;
				case 53:
					return 8;
				case 54:
					return 5;
				case 56:
					return 6;
				default:
					gameAction = MainCanvas3.instance.getGameAction(keyCode);
					break;
			}

			return gameAction;
		}
		catch(Exception e) {
			return -1;
		}
	}

	/**
	 * Draws nothing for fewer than two entries, which also keeps count - 1 from being zero. The
	 * knob travels from y + 6 over height - 12 minus its own height: with height 100, a 10 px
	 * knob, count 5 and position 2, it sits at y + 45.
	 */
	public static void drawScrollBar(Graphics graphics, int x, int y, int height, int count, int position) {
		if(count > 1) {
			graphics.setColor(9944003);
			graphics.drawRoundRect(x, y, 8, height, 8, 8);
			graphics.setColor(0);
			graphics.drawRoundRect(x + 1, y + 2, 6, height - 5, 2, 2);
			int knobY = y + 6 + position * (height - 12 - MainCanvas3.rollImage.getHeight()) / (count - 1);
			graphics.drawImage(MainCanvas3.rollImage, x + 2, knobY, 0);
		}

	}

	/**
	 * Moves the sprite back and forth at y 235 on a 28-tick cycle. Phases 0 to 14 go right from x
	 * 70 to 168, passing 4 to draw; phases 15 to 27 come back from 161 to 77, passing 2.
	 */
	public static void drawFrameSprite(Graphics graphics, int tick, SpriteAnimation sprite) {
		if(sprite != null) {
			int phase = tick % 28;
			if(phase > 14) {
				sprite.draw(graphics, null, 70 + 7 * (28 - phase), 235, 2, frameCounter);
				return;
			}

			sprite.draw(graphics, null, 70 + 7 * phase, 235, 4, frameCounter);
		}
	}

	/**
	 * Repeats the static initializer's assignments, restoring starting values that
	 * staticSuperCleaningRoutine replaces with nulls and zeros.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("kc");
		messageQueue = new Vector();
		logLines = new Vector();
		countdown = -1;
		lastTapPos = new int[2];
		sinceTap = 1000;
		holdTicks = 1000;
		flashStep = 1000;
		dataCache = new KeyValueStore3(16);
		pendingText = "";
		messageTimer = -1;
		settingLevel = 2;
		touchColors = new int[]{12900056, 2700353, 13756650, 2700609};
		nextId = 1L;
		cacheMap = new KeyValueStore3(20);
		stopRequested = false;
		pendingIndex = 0;
		keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
		padHoldState = -1;
	}

	/**
	 * Same gating as pointerPressed. Keys other than '*' wait in pendingKey for the loop, while
	 * '*' starts the hold state instead. pointerHeld is set for keys too, so the loop counts the
	 * hold.
	 */
	public void __keyPressed(int keyCode) {
		if(messageTimer < 0 && frameCounter > 0 && !inputLocked) {
			if(keyCode != 42) {
				pendingKey = keyCode;
			}

			MainCanvas3.pointerHeld = true;
			if(keyCode == 42) {
				MainCanvas3.padHoldState = 1;
			}
		}

	}

	public void keyRepeated(int paramInt) {
		MultiME.globalKeyRepeated(this, paramInt);
	}

	public void __keyRepeated(int keyCode) {
	}

	/**
	 * A '*' released after 1 to 9 held ticks is queued as a short press. A longer hold produces
	 * nothing here, since at 14 ticks run has already handled the long press.
	 */
	public void __keyReleased(int keyCode) {
		MainCanvas3.pointerHeld = false;
		if(keyCode == 42) {
			if(MainCanvas3.padHoldState < 10 && MainCanvas3.padHoldState > 0) {
				MainCanvas3.pendingKey = 42;
			}

			MainCanvas3.padHoldState = -1;
		}

	}

	/**
	 * Nulls or zeroes every static field but leaves instance fields alone. Several fields end at
	 * values unlike their starting ones, such as padHoldState, countdown and messageTimer at 0
	 * instead of -1; staticClinitSuperClone restores those starting values.
	 */
	public static void staticSuperCleaningRoutine() {
		MainCanvas3.instance = null;
		MainCanvas3.overlay = null;
		MainCanvas3.currentDisplayable = null;
		MainCanvas3.font = null;
		MainCanvas3.fontHeight = 0;
		MainCanvas3.bufferGraphics = null;
		MainCanvas3.screenWidth = 0;
		MainCanvas3.screenHeight = 0;
		MainCanvas3.chineseTextWidth = 0;
		MainCanvas3.frameCounter = 0;
		MainCanvas3.midlet = null;
		MainCanvas3.display = null;
		MainCanvas3.connectionInfo = null;
		MainCanvas3.updateCounter = 0;
		MainCanvas3.messageQueue = null;
		MainCanvas3.logLines = null;
		MainCanvas3.pendingKey = 0;
		MainCanvas3.countdown = 0;
		MainCanvas3.pointerHeld = false;
		MainCanvas3.pointerPos = null;
		MainCanvas3.activePointer = null;
		MainCanvas3.lastTapPos = null;
		MainCanvas3.isDoubleTap = false;
		MainCanvas3.sinceTap = 0;
		MainCanvas3.holdTicks = 0;
		MainCanvas3.pointerX = 0;
		MainCanvas3.pointerY = 0;
		MainCanvas3.flashStep = 0;
		MainCanvas3.dataCache = null;
		MainCanvas3.activeScreen = null;
		MainCanvas3.gameState = null;
		MainCanvas3.pendingText = null;
		MainCanvas3.networkThread = null;
		MainCanvas3.random = null;
		MainCanvas3.inputLocked = false;
		MainCanvas3.commandStack = null;
		MainCanvas3.settings = null;
		MainCanvas3.sessionStore = null;
		MainCanvas3.messageTimer = 0;
		MainCanvas3.imageMap = null;
		MainCanvas3.nameList = null;
		MainCanvas3.itemList = null;
		MainCanvas3.extraNames = null;
		MainCanvas3.tagList = null;
		MainCanvas3.settingLevel = 0;
		MainCanvas3.screenBuffer = null;
		MainCanvas3.cornerImage = null;
		MainCanvas3.cardSheet = null;
		MainCanvas3.rollImage = null;
		MainCanvas3.pauseFlag = false;
		MainCanvas3.mode = 0;
		MainCanvas3.hideNames = false;
		MainCanvas3.autoFight = false;
		MainCanvas3.pendingCacheKey = null;
		MainCanvas3.pendingCacheData = null;
		MainCanvas3.nextId = 0L;
		MainCanvas3.hostLines = null;
		MainCanvas3.statusLines = null;
		MainCanvas3.syncFlag = false;
		MainCanvas3.cacheMap = null;
		MainCanvas3.stopRequested = false;
		MainCanvas3.pendingIndex = 0;
		MainCanvas3.scratchBytes = null;
		MainCanvas3.lastUserId = null;
		MainCanvas3.loginProgress = 0;
		MainCanvas3.shakeFrames = 0;
		MainCanvas3.shakeDelay = 0;
		MainCanvas3.shakeX = 0;
		MainCanvas3.shakeY = 0;
		MainCanvas3.padHoldState = 0;
		MainCanvas3.padKeyCode = 0;
		MainCanvas3.errorText = null;
		MainCanvas3.minute = 0;
		MainCanvas3.hour = 0;
	}
}
