/*
 * Runs the game on a fixed 240x320 canvas. The constructor loads shared images and starts run() on
 * its own thread. run() shows a splash, loads the list data and stored settings, then loops about
 * every 100 ms: it passes pointer and key input to GameLogic and the current Renderable screen,
 * lets them read messageQueue, draws into the backBuffer image and repaints it. Outgoing text
 * enters outputQueue through sendCommand, which also starts a NetThread when none is running.
 * Almost all state is public static and shared with the rest of the game, so the constructor must
 * run before any static helper that reads instance or offscreenGraphics.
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
 * Single canvas whose static fields act as global game state; the instance fields hold images only
 * it draws with and the current popup and login screen.
 */
public final class MainCanvas2 extends Canvas implements Runnable, PublicKeys
{
	public TransitionScreen popup;
	public static MainCanvas2 instance;
	public static TextInputCanvas2 session;
	public static Displayable currentDisplayable;
	public static Font font;
	public static int fontHeight;
	public static Graphics offscreenGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int titleWidth;
	/**
	 * Incremented once per pass of the run() loop, so it counts frames of roughly 100 ms; input
	 * handlers ignore events while it is still 0.
	 */
	public static volatile int tick;
	public static FakeMIDlet midlet;
	public static FakeDisplay display;
	public static String serverAddress;
	/**
	 * Set to 0 by sendLogin before the login message is queued.
	 */
	public static int pendingCount;
	public static Vector messageQueue;
	public static Vector outputQueue;
	/**
	 * Holds the next key code for the run loop; -1000 means no key is waiting.
	 */
	public static volatile int pendingKey;
	/**
	 * While 0 or above and a progress bar is showing, run() draws countdown / 10 and decrements
	 * it; -1 hides it.
	 */
	public static int countdown;
	public static volatile boolean pointerDown;
	public static volatile int[] pointerPos;
	public static volatile int[] lastPointer;
	public static volatile int[] lastClickPos;
	public static volatile boolean doubleClick;
	/**
	 * Ticks since the last single click; run() counts it up to 21 and a press within 10 ticks at
	 * the same spot counts as a double click.
	 */
	public static volatile int clickTimer;
	public static volatile int holdTicks;
	public static volatile int pointerX;
	public static volatile int pointerY;
	/**
	 * Frame index of the three-frame touch cursor drawn by paint; a press resets it to 0 and any
	 * value from 3 up hides the cursor.
	 */
	public static int cursorFrame;
	public static StringMap2 resourceCache;
	public static Renderable currentScreen;
	public LoginScreen5 mainScreen;
	public static GameLogic gameLogic;
	public static String lastError;
	public static NetThread netThread;
	public static Random random;
	public static volatile boolean paused;
	public static Stack stateStack;
	public static StringMap2 settings;
	public static StringMap2 tempCache;
	/**
	 * Progress-bar state: below 0 means no request in flight and input is accepted, above 0 the
	 * bar is drawn and advanced by 5 each tick.
	 */
	public static int messageTimer;
	public static StringMap2 imageCache;
	public static String presetNames[];
	public static String typeNames[];
	public static String slotNames[];
	public static String levelNames[];
	public static int difficulty;
	/**
	 * Four colours for the nested frames drawTouchPad draws, outermost first.
	 */
	public static int buttonColors[];
	public static Image backBuffer;
	public static Image cornerImage;
	public Image cursorImage;
	public Image arrowImage;
	public Image iconImage;
	public Image digitImage;
	public Image signImage;
	public static Image cardImage;
	public static Image rollImage;
	public static boolean loaded;
	public static byte ctrlByte;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static String pendingMapName;
	public static byte pendingMapData[];
	public Vector pendingImages;
	public static volatile long sessionId;
	public static String hostUrls[];
	public static String serverUrls[];
	public static boolean retryPending;
	public static StringMap2 itemCache;
	public static boolean stopped;
	public static int lastCode;
	public static volatile byte scratchBytes[];
	/**
	 * Key codes for the on-screen keypad cells, in cell order: digits 1 to 9, 0, '*' (42) and '#'
	 * (35).
	 */
	public static int softKeyCodes[];
	public static String lastLoginId;
	public static int loginProgress;
	public static int shakeFrames;
	public static int shakeDelay;
	public static int shakeX;
	public static int shakeY;
	/**
	 * Ticks that key 42 has been held; -1 when idle. Values 1 to 9 at release count as a short
	 * press, and 14 triggers the long-press action in run().
	 */
	public static int holdCounter;
	public static int holdKey;
	public static String errorInfo;
	public static int minute;
	public static int hour;

	/**
	 * Sets the starting values; staticClinitSuperClone assigns the same ones.
	 */
	static 
    {
        MultiME.classLoaded("ih");
        messageQueue = new Vector();
        outputQueue = new Vector();
        countdown = -1;
        lastClickPos = new int[2];
        clickTimer = 1000;
        holdTicks = 1000;
        cursorFrame = 1000;
        resourceCache = new StringMap2(16);
        lastError = "";
        messageTimer = -1;
        difficulty = 2;
        buttonColors = (new int[] {
            12900056, 2700353, 13756650, 2700609
        });
        sessionId = 1L;
        itemCache = new StringMap2(20);
        stopped = false;
        lastCode = 0;
        softKeyCodes = (new int[] {
            49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 
            42, 35
        });
        holdCounter = -1;
    }
	/**
	 * Fixes the logical screen at 240x320 whatever the device reports and draws everything into
	 * backBuffer. The images are loaded before the thread starts so run() and paint never see them
	 * unset, and instance is set before loadImage because readResource resolves resources through
	 * it.
	 */
	public MainCanvas2(FakeMIDlet midlet, FakeDisplay display)
    {
        setFullScreenMode(true);
        popup = new TransitionScreen();
        settings = new StringMap2();
        tempCache = new StringMap2();
        MainCanvas2.midlet = midlet;
        MainCanvas2.display = display;
        instance = this;
        currentDisplayable = this;
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        screenWidth = 240;
        screenHeight = 320;
        titleWidth = font.stringWidth("博学");
        backBuffer = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = backBuffer.getGraphics();
        offscreenGraphics.setFont(font);
        imageCache = new StringMap2();
        outputQueue = new Vector();
        stateStack = new Stack();
        random = new Random();
        pendingImages = new Vector();
        pendingKey = -1000;
        scratchBytes = new byte[4];
        cursorImage = loadImage("p");
        arrowImage = loadImage("arr");
        iconImage = loadImage("ico");
        digitImage = loadImage("num");
        signImage = loadImage("si");
        cornerImage = loadImage("corner1");
        rollImage = loadImage("roll");
        cardImage = loadImage("cardArr");
        (new Thread(this)).start();
    }

	/**
	 * Key events are passed to MultiME; __keyPressed holds this canvas's own handling.
	 */
	public void keyPressed(int keyCode)
	{
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(int keyCode)
	{
		MultiME.globalKeyReleased(this, keyCode);
	}

	/**
	 * Ignored while a request is in flight (messageTimer >= 0), before the first tick, or while
	 * paused. Example: a click at (100,100) followed 6 ticks later by one at (103,98) is within 5
	 * px on both axes and within 10 ticks, so doubleClick is set and lastClickPos stays at the
	 * first point.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (MainCanvas2.messageTimer < 0 && MainCanvas2.tick > 0 && !MainCanvas2.paused)
		{
			MainCanvas2.pointerPos = new int[2];
			MainCanvas2.pointerPos[0] = x;
			MainCanvas2.pointerPos[1] = y;
			MainCanvas2.pointerX = x;
			MainCanvas2.pointerY = y;
			// lastPointer shares the same array, and run() keeps counting holdTicks while it is
			// non-null.
			MainCanvas2.lastPointer = MainCanvas2.pointerPos;
			MainCanvas2.pointerDown = true;
			MainCanvas2.holdTicks = 0;

			if (Math.abs(MainCanvas2.pointerPos[0] - MainCanvas2.lastClickPos[0]) <= 5 && Math.abs(MainCanvas2.pointerPos[1] - MainCanvas2.lastClickPos[1]) <= 5 && MainCanvas2.clickTimer <= 10)
			{
				MainCanvas2.doubleClick = true;
			}
			else
			{
				MainCanvas2.lastClickPos[0] = MainCanvas2.pointerPos[0];
				MainCanvas2.lastClickPos[1] = MainCanvas2.pointerPos[1];
				MainCanvas2.doubleClick = false;
				MainCanvas2.clickTimer = 0;
			}

			MainCanvas2.cursorFrame = 0;
		}
	}

	/**
	 * Only key 42 pressed on the on-screen keypad (hitKeypad cell 10) has release handling. A hold
	 * of 1 to 9 ticks sends 42 as a short press; a longer hold has already been handled by run()
	 * or simply ends.
	 */
	public final void pointerReleased(int x, int y)
	{
		MainCanvas2.pointerDown = false;
		MainCanvas2.lastPointer = null;

		if (MainCanvas2.holdKey == 42)
		{
			if (MainCanvas2.holdCounter < 10 && MainCanvas2.holdCounter > 0)
			{
				if (MainCanvas2.currentScreen instanceof BattleScreen3)
				{
					MainCanvas2.currentScreen.mapValue(42);
				}
				else
				{
					MainCanvas2.gameLogic.handleKey(42);
				}
			}

			MainCanvas2.holdKey = -1;
			MainCanvas2.holdCounter = -1;
		}
	}

	/**
	 * Bounds are inclusive, so a rect of width w covers w+1 pixels; p must be non-null.
	 */
	public static boolean pointInRect(int[] p, int x, int y, int w, int h)
	{
		if (p[0] >= x && p[0] <= x + w && p[1] >= y && p[1] <= y + h)
		{
			return true;
		}

		return false;
	}

	/**
	 * Hit area for the left soft-key label drawn by drawSoftKeys at the bottom-left corner.
	 */
	public static boolean isLeftSoftKey(int[] p)
	{
		return pointInRect(p, 0, MainCanvas2.screenHeight - MainCanvas2.fontHeight - 5, 50, 30);
	}

	public static boolean isRightSoftKey(int[] p)
	{
		return pointInRect(p, MainCanvas2.screenWidth - 50, MainCanvas2.screenHeight - MainCanvas2.fontHeight - 5, 50, 30);
	}

	/**
	 * Tests pointerPos against a 6-by-2 grid of 40x30 cells starting at screenHeight. Example: a
	 * press at (85, screenHeight+40) falls in column 85/40 = 2 of the second row, so i = 8 and key
	 * 57 ('9') is passed to r. Because bounds are inclusive, a press on a shared edge goes to the
	 * lower index. On a hit pointerPos is cleared so the same press is not handled again.
	 */
	public static boolean hitKeypad(Renderable r)
	{
		for (int i = 0; i < MainCanvas2.softKeyCodes.length; i++)
		{
			int py = 0;

			if (i < 6)
			{
				py = 0;
			}
			else
			{
				py = 30;
			}

			if (pointInRect(MainCanvas2.pointerPos, 0 + i % 6 * 40, MainCanvas2.screenHeight + py, 40, 30))
			{
				int key = MainCanvas2.softKeyCodes[i];

				// Cell 10 ('*') starts a hold, resolved on release or by run(); a battle screen
				// also gets the key from GameLogic at once.
				if (i == 10)
				{
					MainCanvas2.holdKey = key;
					MainCanvas2.holdCounter = 1;

					if (MainCanvas2.currentScreen instanceof BattleScreen3)
					{
						MainCanvas2.gameLogic.handleKey(key);
					}
				}
				else if (i == 11)
				{
					MainCanvas2.gameLogic.handleKey(key);
				}
				else
				{
					r.mapValue(key);
				}

				MainCanvas2.pointerPos = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps currentDisplayable in step with the display, because run() only draws while it is this
	 * canvas.
	 */
	public static void showDisplayable(Displayable d)
	{
		MainCanvas2.display.setCurrent(d);
		MainCanvas2.currentDisplayable = d;
	}

	/**
	 * Writes every settings entry as a UTF-8 line "key:value\n" into record 1 of the store, adding
	 * the record when the store is empty. Values are cast to String, so every settings value must
	 * be a String. Returns false if anything throws; the store is closed in both cases.
	 */
	public static boolean saveSettings()
	{
		RecordStore store = null;

		try
		{
			store = MultiME.openRecordStore("ndshx", true, "ih");
			byte[] buf = new byte[0];
			Enumeration keys = MainCanvas2.settings.keys();

			while (keys.hasMoreElements())
			{
				String k = (String)keys.nextElement();
				String v = (String)MainCanvas2.settings.get(k, MainCanvas2.tick);
				String line = (new StringBuffer()).append(k).append(":").append(v).toString();
				byte[] kv = line.getBytes("UTF-8");
				byte[] nbuf = new byte[buf.length + kv.length + 1];
				System.arraycopy(buf, 0, nbuf, 0, buf.length);
				System.arraycopy(kv, 0, nbuf, buf.length, kv.length);
				nbuf[nbuf.length - 1] = 10;
				buf = nbuf;
			}

			if (store.getNumRecords() == 0)
			{
				store.addRecord(buf, 0, buf.length);
			}
			else
			{
				store.setRecord(1, buf, 0, buf.length);
			}

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e) {}
		}

		return false;
	}

	/**
	 * Reverses saveSettings: splits record 1 at newline bytes and cuts each line at its first ':'.
	 * Keys cannot contain ':', values can. Empty lines are skipped, and a last line without a
	 * trailing newline is not read. Entries are put on top of whatever settings already holds.
	 */
	public static void loadSettings()
	{
		RecordStore store = null;

		if (MainCanvas2.settings == null)
		{
			MainCanvas2.settings = new StringMap2();
		}

		try
		{
			store = MultiME.openRecordStore("ndshx", true, "ih");

			if (store.getNumRecords() > 0)
			{
				byte[] rec = store.getRecord(1);
				int start = 0;

				for (int i = 0; i < rec.length; i++)
				{
					if (rec[i] != 10)
					{
						continue;
					}

					if (i > start)
					{
						byte[] line = new byte[i - start];
						System.arraycopy(rec, start, line, 0, line.length);
						String s = new String(line, "UTF-8");
						int idx = s.indexOf(":");
						MainCanvas2.settings.put(s.substring(0, idx), s.substring(idx + 1));
					}

					start = i + 1;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Reads the whole resource in 1024-byte chunks. Any exception, including a missing resource,
	 * gives null rather than an error.
	 */
	public static byte[] readResource(String path)
	{    
        try
        {
            byte b[] = new byte[1024];
            InputStream inputstream = MultiME.getResourceAsStream(instance.getClass(), path, "ih");
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            do
            {
                int i = inputstream.read(b);
                if(i != -1)
                    bytearrayoutputstream.write(b, 0, i);
                else
                    return bytearrayoutputstream.toByteArray();
            } while(true);
        }
        catch(Exception _ex)
        {
            return null;
        }
	}

	/**
	 * After unchaining, the file is read as newline-separated UTF-8 lines. Each empty line closes
	 * a section, and the section counter picks where its lines go: 0 presetNames, 1 typeNames, 2
	 * slotNames, 3 levelNames, 4 key/value pairs for settings. Lines after the last empty line are
	 * dropped, so every section must end with one. Throws if the resource is missing, and run()
	 * then stops.
	 */
	private static void loadLists() throws Exception
	{
		byte[] buf = MainCanvas2.readResource("/t/list.dat");
		xorUnchainBytes(buf, (byte)(buf.length & 0xFF));
		int pos = 0;
		Vector lines = new Vector();
		int section = 0;

		while (pos < buf.length)
		{
			int end = pos;

			while (end < buf.length && buf[end] != 10)
			{
				end++;
			}

			// an empty line closes the current section
			if (end == pos)
			{
				pos++;

				if (section == 0)
				{
					MainCanvas2.presetNames = new String[lines.size()];
					lines.copyInto(MainCanvas2.presetNames);
				}
				else if (section == 1)
				{
					MainCanvas2.typeNames = new String[lines.size()];
					lines.copyInto(MainCanvas2.typeNames);
				}
				else if (section == 2)
				{
					// Adds 28 generated names after the listed ones. With 51 lines, entries 51 to
					// 78 become "x0" to "x27".
					MainCanvas2.slotNames = new String[lines.size() + 28];
					lines.copyInto(MainCanvas2.slotNames);

					for (int i = lines.size(); i < MainCanvas2.slotNames.length; i++)
					{
						MainCanvas2.slotNames[i] = (new StringBuffer()).append("x").append(i - 51).toString();
					}
				}
				else if (section == 3)
				{
					MainCanvas2.levelNames = new String[lines.size()];
					lines.copyInto(MainCanvas2.levelNames);
				}
				else if (section == 4)
				{
					// Lines in this section alternate key and value, so an odd count throws on the
					// last missing value.
					for (int i = 0; i < lines.size(); i += 2)
					{
						MainCanvas2.settings.put((String)lines.elementAt(i), (String)lines.elementAt(i + 1));
					}
				}

				lines.removeAllElements();
				section++;
				continue;
			}

			byte[] line = new byte[end - pos];
			System.arraycopy(buf, pos, line, 0, line.length);
			lines.addElement(new String(line, "UTF-8"));
			pos = end + 1;
		}
	}

	/**
	 * Image data lives under /csys/<name>.dat and is unchained with its length as key before
	 * decoding. Any failure, including a missing file, returns null.
	 */
	public static Image loadImage(String name)
	{
		try
		{
			String path = (new StringBuffer()).append("/csys/").append(name).append(".dat").toString();
			byte[] data = readResource(path);
			xorUnchainBytes(data, (byte)(data.length & 0xFF));
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Loads an image on the first request and caches it under its name, so later draws do not
	 * reread the resource.
	 */
	public static Image getCachedImage(String name)
	{
		Image img = (Image)MainCanvas2.imageCache.get(name, MainCanvas2.tick);

		if (img == null)
		{
			img = loadImage(name);
			MainCanvas2.imageCache.put(name, img);
		}

		return img;
	}

	/**
	 * Sends the names of all cached map resources plus the pending one, then stores the pending
	 * data under its name and clears the pending fields. Example: cache keys a and b and pending c
	 * give "#maps 60 a,b,c" when no #maps setting exists. If the pending name is already cached it
	 * is not repeated, so the list ends with a comma.
	 */
	public static void sendMapList()
	{
		StringBuffer sb = new StringBuffer();
		StringMap2 sm = MainCanvas2.resourceCache;
		Enumeration keys = sm.keys();

		while (keys.hasMoreElements())
		{
			sb.append((String)keys.nextElement());
			sb.append(",");
		}

		if (!MainCanvas2.resourceCache.containsKey(MainCanvas2.pendingMapName))
		{
			sb.append(MainCanvas2.pendingMapName);
		}

		MainCanvas2.resourceCache.put(MainCanvas2.pendingMapName, MainCanvas2.pendingMapData);
		String maps = (String)MainCanvas2.settings.get("#maps", MainCanvas2.tick);

		if (maps == null)
		{
			maps = "60";
		}

		MainCanvas2.sendCommand((new StringBuffer()).append("#maps ").append(maps).append(" ").append(sb.toString()).toString());
		MainCanvas2.pendingMapName = null;
		MainCanvas2.pendingMapData = null;
	}

	/**
	 * The icon sheet holds 9 icons of 16x16 per row. Example: index 11 is column 2, row 1, so the
	 * sheet is drawn at (x-32, y-16) through a 16x16 clip. Negative indexes draw nothing. Anchor
	 * 20 is TOP|LEFT.
	 */
	public final void drawIcon(Graphics g, int x, int y, int index)
	{
		if (index > -1)
		{
			g.setClip(x, y, 16, 16);
			g.drawImage(iconImage, x - 16 * (index % 9), y - 16 * (index / 9), 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Selects a 9x9 cell from a single-row strip. The clip is left narrowed, so the caller must
	 * reset it.
	 */
	public final void drawSign(Graphics g, int x, int y, int type)
	{
		g.setClip(x, y, 9, 9);
		g.drawImage(signImage, x - 9 * type, y, 20);
	}

	/**
	 * dir 1 shows the first 17x10 cell and dir 0 the second; the clip is left narrowed.
	 */
	public final void drawArrow(Graphics g, int x, int y, int dir)
	{
		g.setClip(x, y, 17, 10);
		g.drawImage(arrowImage, x - (1 - dir) * 17, y, 20);
	}

	/**
	 * The "n5" strip has 7x11 digit cells, so val 0 to 9 picks a single digit.
	 */
	public final void drawCounter(Graphics g, int x, int y, int val)
	{
		g.setClip(x, y, 7, 11);
		g.drawImage(getCachedImage("n5"), x - 7 * val, y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * With one label missing, or ui false, each label gets its own pad sized to its text in its
	 * corner. Otherwise one full-width bar holds both labels, the right one anchored by its right
	 * edge (anchor 24 = TOP|RIGHT).
	 */
	public final void drawSoftKeys(Graphics g, String leftSoftkey, String rightSoftkey, boolean ui)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		if (leftSoftkey == null || rightSoftkey == null || !ui)
		{
			if (leftSoftkey != null)
			{
				int width = font.stringWidth(leftSoftkey);
				drawTouchPad(g, 0, screenHeight - (fontHeight + 7), width + 20, fontHeight + 5);
				g.setColor(1313025);
				drawOutlinedText(g, leftSoftkey, 10, screenHeight - (fontHeight + 5), 20);
			}

			if (rightSoftkey != null)
			{
				int width = font.stringWidth(rightSoftkey);
				drawTouchPad(g, screenWidth - width - 20, screenHeight - (fontHeight + 7), width + 20, fontHeight + 5);
				g.setColor(1313025);
				drawOutlinedText(g, rightSoftkey, screenWidth - width - 10, screenHeight - (fontHeight + 5), 20);
			}
		}
		else
		{
			drawTouchPad(g, 0, screenHeight - (fontHeight + 10), screenWidth, fontHeight + 5);
			drawOutlinedText(g, leftSoftkey, 8, screenHeight - (fontHeight + 8), 20);
			drawOutlinedText(g, rightSoftkey, screenWidth - 8, screenHeight - (fontHeight + 8), 24);
		}
	}

	/**
	 * Covers the area with 32-pixel strips of the image, each drawn 2 px higher than its strip. A
	 * second copy at x+176 fills wider screens. Example: h = 70 draws two full strips and then a
	 * 6-pixel strip clipped from the third.
	 */
	public final void fillTiled(Graphics g, String imgName, int x, int y, int w, int h)
	{
		int rows = h / 32;

		for (int i = 0; i < rows; i++)
		{
			g.setClip(x, y, w, 32);
			g.drawImage(getCachedImage(imgName), x, y - 2, 20);

			if (screenWidth > 176)
			{
				g.drawImage(getCachedImage(imgName), x + 176, y - 2, 20);
			}

			y += 32;
		}

		if (h % 32 != 0)
		{
			g.setClip(x, y, w, h % 32);
			g.drawImage(getCachedImage(imgName), x, y - 2, 20);

			if (screenWidth > 176)
			{
				g.drawImage(getCachedImage(imgName), x + 176, y - 2, 20);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Grows the box 2 px upward and 4 px taller, fills it with the "touc" tile inset by 3 px, then
	 * draws one frame per colour. Each frame is 1 px further in and 2 px smaller, with corner
	 * sizes shrinking by 2, starting from w-1 by h-1 at the box origin. The corner image is drawn
	 * last so it sits on top of the frames.
	 */
	public final void drawTouchPad(Graphics g, int x, int y, int w, int h)
	{
		y -= 2;
		h += 4;
		g.setClip(x, y, w, h);
		fillTiled(g, "touc", x + 3, y + 3, w - 6, h - 6);
		int ox = x;
		int oy = y;
		int ox2 = w + 1;
		int oy2 = h + 1;
		int ox3 = 17;
		int ox4 = 12;

		for (int i = 0; i < MainCanvas2.buttonColors.length; i++)
		{
			g.setColor(MainCanvas2.buttonColors[i]);
			ox2 -= 2;
			oy2 -= 2;
			ox3 -= 2;
			ox4 -= 2;
			TextUtil2.drawFrame(g, ox++, oy++, ox2, oy2, ox3, ox4);
		}

		TextUtil2.drawBorderImage(g, cornerImage, x, y, w, h);
	}

	/**
	 * Glyphs are 8x11 cells in a strip, with yIdx choosing the row. Characters advance 7 px, so
	 * neighbours overlap by one column. With forcedLen the text is shifted right 8 px per missing
	 * character; "7" with forcedLen 3 starts 16 px later. '-' is column 10, '+' and ':' use column
	 * 11, and other characters only advance.
	 */
	public final void drawNumberText(Graphics g, int x, int y, String text, int yIdx, int forcedLen)
	{
		if (forcedLen > 0)
		{
			x += (forcedLen - text.length()) * 8;
		}

		for (int k = 0; k < text.length(); k++)
		{
			char c = text.charAt(k);
			g.setClip(x, y, 8, 11);

			if (c >= '0' && c <= '9')
			{
				g.drawImage(digitImage, x - 8 * (c - 48), y - 11 * yIdx, 20);
			}
			else if (c == '-')
			{
				g.drawImage(digitImage, x - 80, y - 11 * yIdx, 20);
			}
			else if (c == '+')
			{
				g.drawImage(digitImage, x - 88, y - 11 * yIdx, 20);
			}
			else if (c == ':')
			{
				g.drawImage(digitImage, x - 88, y - 11 * yIdx, 20);
			}

			x += 7;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The clip is one font-height row across the screen, so text is cut to that line and the clip
	 * stays set afterward.
	 */
	public static void drawTextLine(Graphics g, int x, int y, String text, int color, int anchor)
	{
		g.setClip(0, y, screenWidth, fontHeight);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Returns 0 in every case. id 0 draws the player's sprite with its own part list; other ids
	 * draw that sprite with a 7-slot part array holding the id and param.
	 */
	public static int drawItem(Graphics g, int x, int y, int id, int param, boolean draw)
	{
		if (!draw)
		{
			return 0;
		}

		if (id == 0)
		{
			SpriteFrame f = Actor3.spriteFor(MapScene7.player.spriteId);

			if (f != null)
			{
				f.draw(g, MapScene7.player.parts, x, y, 0, MainCanvas2.tick);
			}
		}
		else
		{
			SpriteFrame f = Actor3.spriteFor(id);

			if (f != null)
			{
				int[] tmp = new int[7];
				tmp[0] = id;
				tmp[1] = param;
				f.draw(g, tmp, x, y, 0, MainCanvas2.tick);
			}
		}

		return 0;
	}

	/**
	 * Draws nothing for fewer than two items. The thumb travels over totalHeight-12 minus its own
	 * height, in maxItems-1 steps. Example: totalHeight 100, a thumb 8 high, maxItems 5 and
	 * visibleItems 2 put it at y+6+2*80/4 = y+46.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int totalHeight, int maxItems, int visibleItems)
	{
		if (maxItems > 1)
		{
			g.setColor(9944003);
			g.drawRoundRect(x, y, 8, totalHeight, 8, 8);
			g.setColor(0);
			g.drawRoundRect(x + 1, y + 2, 6, totalHeight - 5, 2, 2);
			y += 6;
			y += (visibleItems * (totalHeight - 12 - MainCanvas2.rollImage.getHeight())) / (maxItems - 1);
			g.drawImage(MainCanvas2.rollImage, x + 2, y, 0);
		}
	}

	/**
	 * Moves the sprite back and forth along y 235 over a 28-frame cycle. For frameId%28 from 0 to
	 * 14 it moves right from x 70 to 168 with direction 4; from 15 to 27 it returns, for example
	 * mod 20 gives 70+8*7 = 126, with direction 2.
	 */
	public static void drawSpriteFrame(Graphics g, int frameId, SpriteFrame f)
	{
		if (f != null)
		{
			int mod = frameId % 28;

			if (mod > 14)
			{
				f.draw(g, null, 70 + (28 - mod) * 7, 235, 2, MainCanvas2.tick);
				return;
			}

			f.draw(g, null, 70 + 7 * mod, 235, 4, MainCanvas2.tick);
		}
	}

	/**
	 * Finds key (with "_" appended if needed) in data. It takes the text up to the next '#',
	 * searched from two characters past the match, and splits it on '|'. Tokens starting 's' go to
	 * serverUrls and 'h' to hostUrls, with the prefix letter removed. Example: content "sA|hB"
	 * gives serverUrls {"A"} and hostUrls {"B"}. Both arrays are replaced only when the key is
	 * found.
	 */
	private static boolean parseSection(String data, String key)
	{
		if (!key.endsWith("_"))
		{
			key = (new StringBuffer()).append(key).append("_").toString();
		}

		int index = data.indexOf(key);

		if (index < 0)
		{
			return false;
		}

		int end = data.indexOf("#", index + 2);

		if (end < 0)
		{
			end = data.length();
		}

		String content = data.substring(index + key.length(), end);
		Vector domains = new Vector();
		Vector hosts = new Vector();
		TextUtil2.setSource(content, 0, "|");

		for (String tok = TextUtil2.nextToken(); tok != null; tok = TextUtil2.nextToken())
		{
			char prefix = tok.charAt(0);
			String val = tok.substring(1);

			if (prefix == 's')
			{
				domains.addElement(val);
			}
			else if (prefix == 'h')
			{
				hosts.addElement(val);
			}
		}

		MainCanvas2.hostUrls = new String[hosts.size()];
		hosts.copyInto(MainCanvas2.hostUrls);
		MainCanvas2.serverUrls = new String[domains.size()];
		domains.copyInto(MainCanvas2.serverUrls);
		return true;
	}

	/**
	 * The first character chooses the route, so cmd must be non-empty. ESC (\033) puts the rest on
	 * messageQueue as if it came from the network. \034 looks the rest up in tempCache, then
	 * settings, and queues any hit the same way; a miss sends "cache <key>". '~' and '`' send the
	 * rest and start the progress bar at 60 or 201 (60+141). Anything else is sent unchanged with
	 * no bar.
	 */
	public static void sendCommand(String cmd)
	{
		char prefix = cmd.charAt(0);

		if (prefix == '\033')
		{
			if (cmd.length() > 1)
			{
				MainCanvas2.messageQueue.addElement(cmd.substring(1));
			}

			return;
		}

		if (prefix == '\034')
		{
			String cached;

			if ((cached = (String)MainCanvas2.tempCache.get(cmd.substring(1), MainCanvas2.tick)) == null)
			{
				cached = (String)MainCanvas2.settings.get(cmd.substring(1), MainCanvas2.tick);
			}

			if (cached != null)
			{
				MainCanvas2.messageQueue.addElement(cached);
				return;
			}

			MainCanvas2.outputQueue.addElement((new StringBuffer()).append("cache ").append(cmd.substring(1)).toString());
			MainCanvas2.messageTimer = 60;
		}
		else if (prefix == '~')
		{
			MainCanvas2.outputQueue.addElement(cmd.substring(1));
			MainCanvas2.messageTimer = 60;
		}
		else if (prefix == '`')
		{
			MainCanvas2.outputQueue.addElement(cmd.substring(1));
			MainCanvas2.messageTimer = 60 + 141;
		}
		else
		{
			MainCanvas2.outputQueue.addElement(cmd);
		}

		// Both branches start a NetThread. The parseSection call only refreshes hostUrls and
		// serverUrls from the "newproxy" setting when serverAddress has a '#' after its first
		// character.
		if (MainCanvas2.netThread == null && MainCanvas2.outputQueue.size() > 0)
		{
			String prox = (String)MainCanvas2.settings.get("newproxy", MainCanvas2.tick);
			int idx;

			if (MainCanvas2.serverAddress != null && (idx = MainCanvas2.serverAddress.indexOf("#")) > 0 && parseSection(prox, MainCanvas2.serverAddress.substring(idx)))
			{
				NetThread t = new NetThread();
				MainCanvas2.netThread = t;
				t.start();
				return;
			}

			NetThread t;
			t = new NetThread();
			MainCanvas2.netThread = t;
			t.start();
		}
	}

	/**
	 * Four black copies offset by one pixel give a dark outline under the white text. The clip is
	 * reset first so text is never cut.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The splash image is drawn 19 px above centre, shown for one second, then lists and settings
	 * are loaded. loadLists runs first so stored settings override the defaults from list section
	 * 4.
	 */
	public final void run()
	{
		try
		{
			offscreenGraphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
			Image img = loadImage("first");
			offscreenGraphics.drawImage(img, MainCanvas2.screenWidth / 2 - img.getWidth() / 2, MainCanvas2.screenHeight / 2 - img.getHeight() / 2 - 19, 20);
			repaint();
			serviceRepaints();
			Thread.sleep(1000L);
			loadLists();
			loadSettings();
			String save = (String)MainCanvas2.settings.get("setting", MainCanvas2.tick);

			if (save != null)
			{
				difficulty = Integer.parseInt(save);
			}

			MainCanvas2.gameLogic = new GameLogic();
			mainScreen = new LoginScreen5();
			MainCanvas2.currentScreen = mainScreen;

			// Per tick: update the input timers, advance tick and the clock, give pointer and key
			// to GameLogic and then to the screen, hand messages to GameLogic, draw, repaint, and
			// sleep out the rest of 100 ms.
			while (!MainCanvas2.stopped)
			{
				if (MainCanvas2.clickTimer <= 20)
				{
					MainCanvas2.clickTimer++;
				}

				if (MainCanvas2.lastPointer != null)
				{
					MainCanvas2.holdTicks++;
				}
				else
				{
					MainCanvas2.holdTicks = 0;
				}

				if (MainCanvas2.holdCounter > 0)
				{
					if (MainCanvas2.pointerDown)
					{
						MainCanvas2.holdCounter++;
					}

					// After 14 ticks of holding, the long-press action fires once: it sends "lltz
					// client" outside battle screens. holdCounter goes to -1 so the release is
					// then not taken as a short press.
					if (MainCanvas2.holdCounter >= 14)
					{
						if (!(MainCanvas2.currentScreen instanceof BattleScreen3))
						{
							MainCanvas2.sendCommand("lltz client");
						}

						MainCanvas2.holdCounter = -1;
					}
				}

				MainCanvas2.tick++;
				long tickStart = System.currentTimeMillis();
				// Minutes into the UTC day with 8 hours added. Example: 90 minutes past UTC
				// midnight gives hour 9, minute 30.
				int mins = (int)(tickStart / 60000L) % 1440;
				MainCanvas2.hour = (8 + mins / 60) % 24;
				MainCanvas2.minute = mins % 60;
				byte blocked = 0;

				if (MainCanvas2.pointerPos != null || MainCanvas2.lastPointer != null)
				{
					MainCanvas2.pointerPos = MainCanvas2.gameLogic.handlePointer(MainCanvas2.pointerPos);
				}

				if (MainCanvas2.pendingKey != -1000)
				{
					MainCanvas2.pendingKey = MainCanvas2.gameLogic.handleKey(MainCanvas2.pendingKey);
				}

				if (MainCanvas2.currentScreen != null)
				{
					// A non-zero result from readByte means the screen is busy with a message. In
					// that case pointer, key and GameLogic message handling all wait, so input is
					// kept for a later tick.
					if ((blocked = MainCanvas2.currentScreen.readByte(MainCanvas2.messageQueue)) == 0)
					{
						MainCanvas2.pointerPos = MainCanvas2.currentScreen.transform(MainCanvas2.pointerPos);
					}

					if (blocked == 0)
					{
						MainCanvas2.pendingKey = MainCanvas2.currentScreen.mapValue(MainCanvas2.pendingKey);
					}
				}

				if (blocked == 0)
				{
					MainCanvas2.gameLogic.handleMessages(MainCanvas2.messageQueue);
				}

				if (MainCanvas2.currentDisplayable == this)
				{
					// While a transition popup is in its first 10 steps the back buffer is not
					// redrawn, so the popup paints over the last frame.
					if (!popup.active || popup.step > 10)
					{
						MainCanvas2.offscreenGraphics.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);

						if (MainCanvas2.currentScreen != null)
						{
							MainCanvas2.currentScreen.draw(MainCanvas2.offscreenGraphics);
						}

						MainCanvas2.gameLogic.draw(MainCanvas2.offscreenGraphics);
					}

					String text = "";

					if (MainCanvas2.messageTimer > 0)
					{
						TransitionScreen.drawProgressBar(MainCanvas2.offscreenGraphics, 49, MainCanvas2.screenHeight - 70, MainCanvas2.messageTimer);
						// The bar's value runs from 60 up in steps of 5. Once it passes
						// screenWidth+60 (300) it restarts at 5, so it keeps cycling until
						// something outside this loop sets messageTimer below 0.
						MainCanvas2.messageTimer += 5;

						if (MainCanvas2.messageTimer > MainCanvas2.screenWidth + 60)
						{
							MainCanvas2.messageTimer = 5;
						}

						if (MainCanvas2.loginProgress >= 0 && difficulty > 1)
						{
							if (MainCanvas2.loginProgress > 133)
							{
								text = "再次尝试登录！";
							}
							else if (MainCanvas2.loginProgress >= 0)
							{
								// Shows loginProgress as a percentage of 1000; 500 shows 50. Above
								// 133 the other fixed text is shown instead, and the value counts
								// down by one per tick.
								text = (new StringBuffer()).append("登录中....").append(MainCanvas2.loginProgress * 100 / 1000).toString();
							}

							MainCanvas2.drawOutlinedText(MainCanvas2.offscreenGraphics, text, MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight * 3 / 4 + 6, 17);

							if (MainCanvas2.loginProgress > 0)
							{
								MainCanvas2.loginProgress--;
							}
						}

						if (MainCanvas2.countdown >= 0)
						{
							MainCanvas2.drawOutlinedText(MainCanvas2.offscreenGraphics, (new StringBuffer()).append("").append(MainCanvas2.countdown / 10).toString(), MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight * 3 / 4 + 6, 17);
							MainCanvas2.countdown--;
						}
					}
					else
					{
						MainCanvas2.loginProgress = -1;
						MainCanvas2.countdown = -1;
					}
				}

				repaint();
				serviceRepaints();

				if (popup.active)
				{
					popup.step++;
				}

				long dt;

				// Keeps the frame rate near 10 per second. A tick that already took 100 ms or more
				// still sleeps 10 ms so other threads can run.
				if ((dt = System.currentTimeMillis() - tickStart) < 100L)
				{
					Thread.sleep(100L - dt);
				}
				else
				{
					Thread.sleep(10L);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A timeout of -2 is Alert.FOREVER, so the alert stays until dismissed; errorInfo is
			// included for context.
			Alert a = new Alert("show");
			a.setTimeout(-2);
			a.setString((new StringBuffer()).append("  Core.run error: ").append(MainCanvas2.errorInfo).append("   ").append(e.toString()).toString());
			MainCanvas2.display.setCurrent(a, this);
		}

		MainCanvas2.netThread = null;
		MainCanvas2.midlet.notifyDestroyed();
	}

	/**
	 * Resets login state, then builds the login message. The first line is "usr US pwd RS ds" when
	 * both credentials exist (tempCache first, then settings), otherwise "new <loginState>". The
	 * second line holds the version, the highest mail id and a flag, then "|username". Then come
	 * the map count and "#chs". The flag is 1 when a non-empty username differs from the stored
	 * lastID, or usr differs from lastUsr; those two settings are then updated.
	 */
	public static void sendLogin()
	{
		String username = MainCanvas2.lastLoginId;

		if (username == null)
		{
			username = "";
		}

		MainCanvas2.netThread = null;
		MainCanvas2.gameLogic.loggedIn = false;
		MainCanvas2.resourceCache.clear();
		MainCanvas2.outputQueue.removeAllElements();
		MainCanvas2.gameLogic.busy = false;
		String usr = (String)MainCanvas2.tempCache.get("usr", 0);

		if (usr == null)
		{
			usr = (String)MainCanvas2.settings.get("usr", 0);
		}

		String pwd = (String)MainCanvas2.tempCache.get("pwd", 0);

		if (pwd == null)
		{
			pwd = (String)MainCanvas2.settings.get("pwd", 0);
		}

		// \035, \036 and \037 are the ASCII group, record and unit separators, used here as field
		// delimiters.
		String vinfo = (new StringBuffer()).append(MainCanvas2.getVersionString(null)).append(".").append((String)MainCanvas2.settings.get("ver", MainCanvas2.tick)).append("\035").append(MainCanvas2.gameLogic.mailbox.maxMessageId).toString();
		String cmd = "new";
		String login;

		if (usr != null && pwd != null)
		{
			login = (new StringBuffer()).append(usr).append("\037").append(pwd).append("\036ds").toString();
		}
		else
		{
			login = (new StringBuffer()).append(cmd).append(" ").append(LoginScreen5.loginState).toString();
		}

		String s = (new StringBuffer()).append(vinfo).append("\035").toString();

		if (username != null && !username.equals("") && (!username.equals(MainCanvas2.settings.get("lastID", MainCanvas2.tick)) || !usr.equals(MainCanvas2.settings.get("lastUsr", MainCanvas2.tick))))
		{
			s = (new StringBuffer()).append(s).append("1").toString();
		}
		else
		{
			s = (new StringBuffer()).append(s).append("0").toString();
		}

		if (!"".equals(username))
		{
			MainCanvas2.settings.put("lastID", username);
			MainCanvas2.settings.put("lastUsr", usr);
		}

		if (username != null)
		{
			s = (new StringBuffer()).append(s).append("|").append(username).toString();
		}

		s = (new StringBuffer()).append(login).append("\n").append(s).toString();
		String maps = (String)MainCanvas2.settings.get("#maps", MainCanvas2.tick);

		if (maps == null)
		{
			maps = "60";
		}

		s = (new StringBuffer()).append(s).append("\n#maps ").append(maps).append("\n#chs").toString();
		MainCanvas2.lastError = "";
		MainCanvas2.pendingCount = 0;
		MainCanvas2.sendCommand(s);
		MainCanvas2.messageTimer = 60;
	}

	/**
	 * Reads the version text and replaces the field between its 4th and 5th dots with the "uaver"
	 * setting, storing newVer there first when given. Example: "a.b.c.d.e.f" with uaver "X" gives
	 * "a.b.c.d.X.f", and "a.b.c.d.e" gives "a.b.c.d.X". With fewer than four dots ".X" is
	 * appended. A missing uaver is appended as "null".
	 */
	public static String getVersionString(String newVer)
	{
		byte[] buf = MainCanvas2.readResource("/csys/ver.dat");
		xorUnchainBytes(buf, (byte)(buf.length & 0xFF));
		String ver = (new String(buf)).trim();
		int count = 0;
		int dotIdx = -1;
		int nextDotIdx = -1;

		// locate the 4th and 5th dots; the part between them is replaced
		for (int i = 0; i < ver.length(); i++)
		{
			if (ver.charAt(i) == '.')
			{
				if (++count == 4)
				{
					dotIdx = i;
				}

				if (count == 5)
				{
					nextDotIdx = i;
					break;
				}
			}
		}

		if (newVer != null)
		{
			MainCanvas2.settings.put("uaver", newVer);
		}

		String aver = (String)MainCanvas2.settings.get("uaver", count);
		String result = null;

		if (dotIdx > 0 && nextDotIdx > 0)
		{
			result = (new StringBuffer()).append(ver.substring(0, dotIdx)).append(".").append(aver).append(ver.substring(nextDotIdx)).toString();
		}
		else if (dotIdx > 0 && nextDotIdx < 0)
		{
			result = (new StringBuffer()).append(ver.substring(0, dotIdx)).append(".").append(aver).toString();
		}
		else
		{
			result = (new StringBuffer()).append(ver).append(".").append(aver).toString();
		}

		return result;
	}

	/**
	 * Chains each byte with the previous output byte, seeded with the array length, and modifies
	 * data in place. xorUnchainBytes with the same length-based key restores the input. Example:
	 * {6,2} with key 3 becomes {5,4}.
	 */
	public static byte[] xorDecodeBytes(byte[] data)
	{
		byte key = (byte)(data.length & 0xFF);

		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= key;
			key = data[i];
		}

		return data;
	}

	/**
	 * Reverses the chaining in place: each byte is XORed with the byte before it and the first
	 * with key. The loop runs from the end so every step still reads the unmodified previous byte.
	 * Example: {5,4} with key 3 becomes {6,2}.
	 */
	public static void xorUnchainBytes(byte[] data, byte key)
	{
		for (int i = data.length - 1; i > 0; i--)
		{
			data[i] = (byte)(data[i] ^ data[i - 1]);
		}

		if (data.length > 0)
		{
			data[0] = (byte)(data[0] ^ key);
		}
	}

	/**
	 * Each entry's priority is the character after "(g:" in it, or 'a' when absent. Priority 'a'
	 * clears the stack. Otherwise entries with a higher priority are popped until the new entry
	 * can be pushed above a lower one or replace an equal one. Example: the stack top has priority
	 * 'c' and a 'b' entry arrives, so the top is popped, and with the stack now empty the entry is
	 * pushed.
	 */
	public static void pushState(String cmd, char priority)
	{
		if (MainCanvas2.stateStack.empty())
		{
			MainCanvas2.stateStack.addElement(cmd);
			return;
		}

		if (priority == 'a')
		{
			MainCanvas2.stateStack.removeAllElements();
			MainCanvas2.stateStack.addElement(cmd);
			return;
		}

		char topPriority;

		// pop entries of higher priority until the new one can be placed
		do
		{
			if (MainCanvas2.stateStack.empty())
			{
				MainCanvas2.stateStack.push(cmd);
				return;
			}

			String top = (String)MainCanvas2.stateStack.peek();
			int idx;

			if ((idx = top.indexOf("(g:")) != -1)
			{
				topPriority = top.charAt(idx + 3);
			}
			else
			{
				topPriority = 'a';
			}

			if (priority > topPriority)
			{
				MainCanvas2.stateStack.push(cmd);
			}
			else if (priority == topPriority)
			{
				MainCanvas2.stateStack.pop();
				MainCanvas2.stateStack.push(cmd);
			}
			else
			{
				MainCanvas2.stateStack.pop();
			}
		}
		while (priority < topPriority);
	}

	/**
	 * Sprite data at /c/<id>.spt is passed on as read, without unchaining; a missing file gives
	 * null.
	 */
	public static SpriteFrame loadSprite(int id)
	{
		byte[] data = MainCanvas2.readResource((new StringBuffer()).append("/c/").append(id).append(".spt").toString());

		if (data != null)
		{
			return new SpriteFrame(id, data);
		}

		return null;
	}

	public static ImageFrames loadAnimation(int id)
	{
		byte[] data = MainCanvas2.readResource((new StringBuffer()).append("/c/").append(id).append(".img").toString());

		if (data != null)
		{
			return new ImageFrames(id, data);
		}

		return null;
	}

	/**
	 * Digits 2, 4, 5, 6 and 8 map straight to the MIDP game actions UP (1), LEFT (2), FIRE (8),
	 * RIGHT (5) and DOWN (6). -6 and -7 are passed through unchanged, other codes go through
	 * getGameAction, and a code it rejects gives -1.
	 */
	public static int mapKeyCode(int keyCode)
	{
        try
        {
		switch (keyCode)
		{
        case -7:
        case -6:
            return keyCode;

        case 52: // '4'
            return 2;

        case 54: // '6'
            return 5;

        case 50: // '2'
            return 1;

        case 53: // '5'
            return 8;

        case 56: // '8'
            return 6;

        default:
        	return instance.getGameAction(keyCode);
		}
        }
        catch(Exception _ex)
        {
        }
        return -1;
	}

	/**
	 * Uses the same gating as pointerPressed. Key 42 is not queued right away but starts a hold,
	 * and pointerDown is set so run() advances holdCounter while the key is down.
	 */
	public void __keyPressed(int keyCode)
	{
		if (MainCanvas2.messageTimer < 0 && MainCanvas2.tick > 0 && !MainCanvas2.paused)
		{
			if (keyCode != 42)
			{
				MainCanvas2.pendingKey = keyCode;
			}

			MainCanvas2.pointerDown = true;

			if (keyCode == 42)
			{
				MainCanvas2.holdCounter = 1;
			}
		}
	}

	public void keyRepeated(int keyCode)
	{
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode)
	{
	}

	/**
	 * A 42 press released within 1 to 9 ticks is queued as a normal key; longer holds were handled
	 * by run().
	 */
	public void __keyReleased(int keyCode)
	{
		MainCanvas2.pointerDown = false;

		if (keyCode == 42)
		{
			if (MainCanvas2.holdCounter < 10 && MainCanvas2.holdCounter > 0)
			{
				MainCanvas2.pendingKey = 42;
			}

			MainCanvas2.holdCounter = -1;
		}
	}

	/**
	 * Assigns the same defaults as the static initializer block.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ih");
		MainCanvas2.messageQueue = new Vector();
		MainCanvas2.outputQueue = new Vector();
		MainCanvas2.countdown = -1;
		MainCanvas2.lastClickPos = new int[2];
		MainCanvas2.clickTimer = 1000;
		MainCanvas2.holdTicks = 1000;
		MainCanvas2.cursorFrame = 1000;
		MainCanvas2.resourceCache = new StringMap2(16);
		MainCanvas2.lastError = "";
		MainCanvas2.messageTimer = -1;
		MainCanvas2.difficulty = 2;
		MainCanvas2.buttonColors = (new int[] {
            12900056, 2700353, 13756650, 2700609
        });
		MainCanvas2.sessionId = 1L;
		MainCanvas2.itemCache = new StringMap2(20);
		MainCanvas2.stopped = false;
		MainCanvas2.lastCode = 0;
		MainCanvas2.softKeyCodes = (new int[] {
            49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 
            42, 35
        });
		MainCanvas2.holdCounter = -1;
	}

	/**
	 * Sets nearly every static field to null, zero or false; buttonColors and softKeyCodes keep
	 * their arrays. pendingKey ends as 0 rather than -1000 and holdCounter as 0 rather than -1.
	 */
	public static void staticSuperCleaningRoutine()
	{
		MainCanvas2.instance = null;
		MainCanvas2.session = null;
		MainCanvas2.currentDisplayable = null;
		MainCanvas2.font = null;
		MainCanvas2.fontHeight = 0;
		MainCanvas2.offscreenGraphics = null;
		MainCanvas2.screenWidth = 0;
		MainCanvas2.screenHeight = 0;
		MainCanvas2.titleWidth = 0;
		MainCanvas2.tick = 0;
		MainCanvas2.midlet = null;
		MainCanvas2.display = null;
		MainCanvas2.serverAddress = null;
		MainCanvas2.pendingCount = 0;
		MainCanvas2.messageQueue = null;
		MainCanvas2.outputQueue = null;
		MainCanvas2.pendingKey = 0;
		MainCanvas2.countdown = 0;
		MainCanvas2.pointerDown = false;
		MainCanvas2.pointerPos = null;
		MainCanvas2.lastPointer = null;
		MainCanvas2.lastClickPos = null;
		MainCanvas2.doubleClick = false;
		MainCanvas2.clickTimer = 0;
		MainCanvas2.holdTicks = 0;
		MainCanvas2.pointerX = 0;
		MainCanvas2.pointerY = 0;
		MainCanvas2.cursorFrame = 0;
		MainCanvas2.resourceCache = null;
		MainCanvas2.currentScreen = null;
		MainCanvas2.gameLogic = null;
		MainCanvas2.lastError = null;
		MainCanvas2.netThread = null;
		MainCanvas2.random = null;
		MainCanvas2.paused = false;
		MainCanvas2.stateStack = null;
		MainCanvas2.settings = null;
		MainCanvas2.tempCache = null;
		MainCanvas2.messageTimer = 0;
		MainCanvas2.imageCache = null;
		MainCanvas2.presetNames = null;
		MainCanvas2.typeNames = null;
		MainCanvas2.slotNames = null;
		MainCanvas2.levelNames = null;
		MainCanvas2.difficulty = 0;
		MainCanvas2.backBuffer = null;
		MainCanvas2.cornerImage = null;
		MainCanvas2.cardImage = null;
		MainCanvas2.rollImage = null;
		MainCanvas2.loaded = false;
		MainCanvas2.ctrlByte = 0;
		MainCanvas2.soundEnabled = false;
		MainCanvas2.vibrationEnabled = false;
		MainCanvas2.pendingMapName = null;
		MainCanvas2.pendingMapData = null;
		MainCanvas2.sessionId = 0L;
		MainCanvas2.hostUrls = null;
		MainCanvas2.serverUrls = null;
		MainCanvas2.retryPending = false;
		MainCanvas2.itemCache = null;
		MainCanvas2.stopped = false;
		MainCanvas2.lastCode = 0;
		MainCanvas2.scratchBytes = null;
		MainCanvas2.lastLoginId = null;
		MainCanvas2.loginProgress = 0;
		MainCanvas2.shakeFrames = 0;
		MainCanvas2.shakeDelay = 0;
		MainCanvas2.shakeX = 0;
		MainCanvas2.shakeY = 0;
		MainCanvas2.holdCounter = 0;
		MainCanvas2.holdKey = 0;
		MainCanvas2.errorInfo = null;
		MainCanvas2.minute = 0;
		MainCanvas2.hour = 0;
	}

	/**
	 * Draws the back buffer, the popup if active, and then the touch cursor. Each call after
	 * shakeDelay runs out uses one shake frame: it removes the last offset and applies a new
	 * random one from -3 to 3 on each axis. The last frame resets the offset to zero.
	 */
	public final void paint(Graphics g)
	{
		if (MainCanvas2.shakeDelay > 0)
		{
			MainCanvas2.shakeDelay--;
		}
		else if (MainCanvas2.shakeFrames > 0)
		{
			// screen shake: undo the previous offset and apply a new random one
			MainCanvas2.shakeFrames--;
			g.translate(-MainCanvas2.shakeX, -MainCanvas2.shakeY);
			MainCanvas2.shakeX = MainCanvas2.random.nextInt() % 4;
			MainCanvas2.shakeY = MainCanvas2.random.nextInt() % 4;

			if (MainCanvas2.shakeFrames != 0)
			{
				g.translate(MainCanvas2.shakeX, MainCanvas2.shakeY);
			}
			else
			{
				MainCanvas2.shakeX = 0;
				MainCanvas2.shakeY = 0;
			}
		}

		g.drawImage(MainCanvas2.backBuffer, 0, 0, 0);

		if (popup.active)
		{
			popup.paint(g);
		}

		// The cursor strip holds three 12x12 frames centred on the last press. One frame is shown
		// per paint until cursorFrame reaches 3.
		if (MainCanvas2.cursorFrame < 3)
		{
			g.setClip(MainCanvas2.pointerX - 6, MainCanvas2.pointerY - 6, 12, 12);
			g.drawImage(cursorImage, MainCanvas2.pointerX - 6 - MainCanvas2.cursorFrame * 12, MainCanvas2.pointerY - 6, 20);
			MainCanvas2.cursorFrame++;
		}
	}
}
