/*
 * Runs a full-screen game canvas with a fixed 240x320 back buffer, and drives everything from one
 * loop thread that the constructor starts. Key and pointer callbacks only record input in static
 * fields such as pendingKey, pointerPos and softkeyState. On each tick, run passes that input
 * first to the Controller and then to the current Renderer4 scene, hands them the incoming lines
 * in messageQueue, draws into the back buffer and repaints. Outgoing text goes through
 * sendMessage, which queues it in statusMessages and starts a NetworkThread6 when none exists.
 * Most state is static and shared by the loop thread, the input callbacks and other classes, and
 * two static methods clear it and restore its defaults.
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

public final class MainCanvas4 extends Canvas implements Runnable, PublicKeys
{
	/**
	 * Transition overlay painted over the back buffer while active; run advances its step once per
	 * tick and skips scene drawing until step passes 10.
	 */
	public TransitionScreen2 overlay;
	public static MainCanvas4 instance;
	public static InputForm2 gameState;
	public static Displayable currentScreen;
	public static Font font;
	public static int fontHeight;
	public static Graphics bufferGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int textWidth;
	/**
	 * Incremented once per loop tick; key and pointer input is ignored while it is still 0, before
	 * the loop has started.
	 */
	public static volatile int frameCounter;
	public static FakeMIDlet midlet;
	public static FakeDisplay display;
	public static String appUrl;
	public static int pendingTicks;
	/**
	 * Incoming lines: the scene's selectIndex and the controller's handleMessages read it each
	 * tick, and sendMessage adds cache hits and ESC-prefixed text to it directly.
	 */
	public static Vector messageQueue;
	/**
	 * Messages to be sent; sendMessage appends here and starts NetworkThread6 when none is
	 * running, and sendLogin empties it.
	 */
	public static Vector statusMessages;
	/**
	 * Key waiting for the loop, where -1000 means none; the controller and then the scene each
	 * return the value that should stay pending.
	 */
	public static volatile int pendingKey;
	/**
	 * Drawn as countdownTicks / 10 while a status is shown and decremented each tick; -1 hides it.
	 */
	public static int countdownTicks;
	/**
	 * True between a press and its release; while true, run advances the star hold counter in
	 * softkeyState.
	 */
	public static volatile boolean actionHeld;
	/**
	 * pointerPos is the tap still to be handled and is replaced by what the controller and scene
	 * return; pointerCurrent stays set until release and drives holdTicks.
	 */
	public static volatile int[] pointerPos;
	public static volatile int[] pointerCurrent;
	public static volatile int[] lastTapPos;
	public static volatile boolean tapRepeat;
	/**
	 * Ticks since the last fresh tap, counted up to 21 by run. A tap within 5 pixels of lastTapPos
	 * while this is at most 10 sets tapRepeat. It starts at 1000, so the first tap is never a
	 * repeat.
	 */
	public static volatile int tapCooldown;
	/**
	 * Ticks the pointer has been held down; run resets it to 0 once pointerCurrent is null.
	 */
	public static volatile int holdTicks;
	public static volatile int pointerX;
	public static volatile int pointerY;
	/**
	 * Frame of the tap marker drawn by paint. A press sets 0, and paint draws frames 0 to 2 and
	 * then stops at 3, so the initial 1000 draws nothing.
	 */
	public static int flashTicks;
	/**
	 * Entries whose keys sendMapRequest reports in its "#maps" message; sendLogin clears it.
	 */
	public static StringStore cacheMap;
	public static Renderer4 currentScene;
	public LoginScreen8 homeScene;
	public static Controller controller;
	public static String lastLine;
	/**
	 * Null means no network thread. sendMessage starts one only then, so sendLogin nulls it to
	 * force a fresh thread.
	 */
	public static NetworkThread6 netThread;
	public static Random random;
	public static volatile boolean inputLocked;
	public static Stack commandStack;
	public static StringStore settings;
	public static StringStore sessionCache;
	/**
	 * Below 0, no status is shown and presses are accepted. Above 0, run draws a progress bar at
	 * this value, adds 5 per tick and wraps back to 5 past screenWidth + 60. At exactly 0, input
	 * is blocked but nothing is drawn.
	 */
	public static int messageTimer;
	public static StringStore imageCache;
	public static String[] menuNames;
	public static String[] itemNames;
	public static String[] iconNames;	
	public static String[] tipNames;
	/**
	 * Read from the "setting" entry at startup; login progress text is drawn only when it is above
	 * 1.
	 */
	public static int settingLevel;
	/**
	 * One colour for each nested frame ring that drawTouchButton draws, outermost first.
	 */
	public static int[] buttonColors;
	/**
	 * All drawing goes here first; paint only copies it to the screen.
	 */
	public static Image backBuffer;
	public static Image cornerImage;
	public Image pointerImage;
	public Image arrowImage;
	public Image iconImage;
	public Image numberImage;
	public Image sliderImage;

	public static Image cardImages;
	public static Image rollImage;	
	public static boolean dataReady;
	public static byte versionByte;
	public static boolean flagE;
	public static boolean autoBattle;
	public static String pendingEntry;
	public static byte[] pendingData; 
	public Vector imageList; 
	public static volatile long idSeed;
	public static String[] hintLines;
	public static String[] stringLines;
	public static boolean pausedFlag;
	public static StringStore tempCache;
	public static boolean exitRequested;
	public static int retryCount;
	public static volatile byte[] seedBytes;
	/**
	 * Key codes for the twelve on-screen keypad cells in handleKeypadTouch, six per row;
	 * handleKeypadTouch treats indices 10 and 11 specially.
	 */
	public static int[] keyCodes;
	public static String lastUserId;
	/**
	 * Selects the login status text in run; counts down by 1 per tick while shown and is set to -1
	 * when the status clears.
	 */
	public static int loginProgress;
	/**
	 * For shakePause paints the frame is not shaken; after that, for shakeTicks paints it is
	 * offset by shakeX and shakeY, each from -3 to 3.
	 */
	public static int shakeTicks;
	public static int shakePause;
	public static int shakeX;
	public static int shakeY;
	/**
	 * Star hold counter: 1 on press, plus 1 per tick while held. Release at 1 to 9 counts as a
	 * short press, reaching 14 fires the long-press action, and -1 means idle.
	 */
	public static int softkeyState;
	/**
	 * Key code of an on-screen keypad key whose release pointerReleased is waiting for; -1 once
	 * handled.
	 */
	public static int pendingAction;
	public static String versionLabel;
	/**
	 * Time of day at UTC plus eight hours, refreshed every tick by run.
	 */
	public static int clockMinute;
	public static int clockHour;

	/**
	 * Reports the class to MultiME and sets defaults for the shared state; staticClinitSuperClone
	 * sets the same values.
	 */
	static
	{
		MultiME.classLoaded("ns");
		MainCanvas4.messageQueue = new Vector();
		MainCanvas4.statusMessages = new Vector();
		MainCanvas4.countdownTicks = -1;
		MainCanvas4.lastTapPos = new int[2];
		MainCanvas4.tapCooldown = 1000;
		MainCanvas4.holdTicks = 1000;
		MainCanvas4.flashTicks = 1000;
		MainCanvas4.cacheMap = new StringStore(16);
		MainCanvas4.lastLine = "";
		MainCanvas4.messageTimer = -1;
		MainCanvas4.settingLevel = 2;
		MainCanvas4.buttonColors = new int[] { 12900056,2700353,13756650,2700609 };
		MainCanvas4.idSeed = 1L;
		MainCanvas4.tempCache = new StringStore(20);
		MainCanvas4.exitRequested = false;
		MainCanvas4.retryCount = 0;
		MainCanvas4.keyCodes = new int[] { 49,50,51,52,53,54,55,56,57,48,42,35 };
		MainCanvas4.softkeyState = -1;
	}

	/**
	 * Sets up a fixed 240x320 logical screen whatever the device size, then the back buffer, font,
	 * stores and UI images, and starts the loop thread last so run sees every field assigned.
	 * statusMessages is replaced here, which drops anything queued before construction.
	 */
	public MainCanvas4(final FakeMIDlet midlet,final FakeDisplay display)
	{
		this.setFullScreenMode(true);
		this.overlay = new TransitionScreen2();

		MainCanvas4.settings = new StringStore();
		MainCanvas4.sessionCache = new StringStore();

		MainCanvas4.midlet = midlet;
		MainCanvas4.display = display;
		MainCanvas4.instance = this;
		MainCanvas4.currentScreen = this;

		MainCanvas4.font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		MainCanvas4.fontHeight = MainCanvas4.font.getHeight();

		MainCanvas4.screenWidth = 240;
		MainCanvas4.screenHeight = 320;
		// Pixel width of two characters in the small font.
		MainCanvas4.textWidth = MainCanvas4.font.stringWidth("博学");

		MainCanvas4.backBuffer = Image.createImage(MainCanvas4.screenWidth,MainCanvas4.screenHeight);
		MainCanvas4.bufferGraphics = MainCanvas4.backBuffer.getGraphics();
		MainCanvas4.bufferGraphics.setFont(MainCanvas4.font);
		
		MainCanvas4.imageCache = new StringStore();
		MainCanvas4.statusMessages = new Vector();
		MainCanvas4.commandStack = new Stack();
		MainCanvas4.random = new Random();
		this.imageList = new Vector();

		// -1000 marks that no key is pending; the loop tests for it.
		MainCanvas4.pendingKey = -1000;
		MainCanvas4.seedBytes = new byte[4];

		// Each image is descrambled by loadImage; a resource that fails to load leaves its field
		// null.
		this.pointerImage = loadImage("p");
		this.arrowImage = loadImage("arr");

		this.iconImage = loadImage("ico");
		this.numberImage = loadImage("num");
		this.sliderImage = loadImage("si"); 
		
		MainCanvas4.cornerImage = loadImage("corner1");
		MainCanvas4.rollImage = loadImage("roll");
		MainCanvas4.cardImages = loadImage("cardArr");

		new Thread(this).start();
	}

	/**
	 * Copies the back buffer to the screen, then draws the shake offset, the transition overlay
	 * and the tap marker on top.
	 */
	public final void paint(final Graphics graphics)
	{
		if (MainCanvas4.shakePause > 0)
		{
			MainCanvas4.shakePause--;
		}
		else if (MainCanvas4.shakeTicks > 0)
		{
			MainCanvas4.shakeTicks--;
			// Undoes the previous offset before picking a new one. nextInt() % 4 gives -3 to 3
			// because Java's remainder keeps the sign. On the last tick the offset returns to 0.
			graphics.translate(-MainCanvas4.shakeX,-MainCanvas4.shakeY);

			MainCanvas4.shakeX = MainCanvas4.random.nextInt() % 4;
			MainCanvas4.shakeY = MainCanvas4.random.nextInt() % 4;

			if (MainCanvas4.shakeTicks != 0)
			{
				graphics.translate(MainCanvas4.shakeX,MainCanvas4.shakeY);
			}
			else
			{
				MainCanvas4.shakeX = 0;
				MainCanvas4.shakeY = 0;
			}
		}

		graphics.drawImage(MainCanvas4.backBuffer,0,0,0);

		if (this.overlay.active)
		{
			this.overlay.paint(graphics);
		}

		if (MainCanvas4.flashTicks < 3)
		{
			// Tap marker: a 12x12 clip centred on the tap that shows frame flashTicks of a strip
			// of 12-pixel frames. For example, flashTicks 2 shifts the image 24 pixels left.
			// Anchor 20 is TOP|LEFT.
			graphics.setClip(MainCanvas4.pointerX - 6,MainCanvas4.pointerY - 6,12,12);
			graphics.drawImage(this.pointerImage,MainCanvas4.pointerX - 6 - 12 * MainCanvas4.flashTicks,MainCanvas4.pointerY - 6,20);
			MainCanvas4.flashTicks++;
		}
	}

	public void keyReleased(final int keyCode)
	{
		MultiME.globalKeyReleased(this,keyCode);
	}

	public void keyPressed(final int keyCode)
	{
		MultiME.globalKeyPressed(this,keyCode);
	}	

	/**
	 * Records a tap for the loop only when no status is shown, the loop has started and input is
	 * not locked.
	 */
	public final void pointerPressed(final int x,final int y)
	{
		if (MainCanvas4.messageTimer < 0 && MainCanvas4.frameCounter > 0 && !MainCanvas4.inputLocked)
		{
			// A new array on each press, so code still holding the previous pointerPos array is
			// not changed by these writes.
			MainCanvas4.pointerPos = new int[2];

			MainCanvas4.pointerPos[0] = x;
			MainCanvas4.pointerPos[1] = y;

			MainCanvas4.pointerX = x;
			MainCanvas4.pointerY = y;

			MainCanvas4.pointerCurrent = MainCanvas4.pointerPos;
			MainCanvas4.actionHeld = true;
			MainCanvas4.holdTicks = 0;

			// Double-tap test. For example, a tap at (100,100) followed within 10 ticks by one at
			// (103,98) sets tapRepeat. Otherwise this tap becomes the new reference point and the
			// cooldown restarts.
			if (Math.abs(MainCanvas4.pointerPos[0] - MainCanvas4.lastTapPos[0]) <= 5 &&
				Math.abs(MainCanvas4.pointerPos[1] - MainCanvas4.lastTapPos[1]) <= 5 &&
				MainCanvas4.tapCooldown <= 10)
			{
				MainCanvas4.tapRepeat = true;
			}
			else
			{
				MainCanvas4.lastTapPos[0] = MainCanvas4.pointerPos[0];
				MainCanvas4.lastTapPos[1] = MainCanvas4.pointerPos[1];

				MainCanvas4.tapRepeat = false;
				MainCanvas4.tapCooldown = 0;
			}

			MainCanvas4.flashTicks = 0;
		}
	}

	/**
	 * Ends a hold. If the on-screen star cell (index 10 in handleKeypadTouch) is released before
	 * the hold counter reaches 10, it is delivered as a short press: to the scene during battle,
	 * otherwise to the controller. Releases at 10 or later deliver nothing here.
	 */
	public final void pointerReleased(final int x,final int y)
	{
		MainCanvas4.actionHeld = false;
		MainCanvas4.pointerCurrent = null;

		if (MainCanvas4.pendingAction == KEY_STAR)
		{
			if (MainCanvas4.softkeyState < 10 && MainCanvas4.softkeyState > 0)
			{
				if (MainCanvas4.currentScene instanceof BattleScreen5)
				{
					MainCanvas4.currentScene.getSize(KEY_STAR);
				}
				else
				{
					MainCanvas4.controller.handleKey(KEY_STAR);
				}
			}

			MainCanvas4.pendingAction = -1;
			MainCanvas4.softkeyState = -1;
		}
	}

	/**
	 * Bounds are inclusive on both edges, so the hit area is width+1 by height+1 pixels; pos must
	 * not be null.
	 */
	public static boolean isInRect(final int[] pos,final int x,final int y,final int width,final int height)
	{
		boolean inside = false;

		if (pos[0] >= x && pos[0] <= x + width && pos[1] >= y && pos[1] <= y + height)
		{
			inside = true;
		}

		return inside;
	}

	/**
	 * Bottom-left softkey area, 50 pixels wide, starting fontHeight + 5 pixels above the bottom of
	 * the screen.
	 */
	public static boolean isInLeftButton(final int[] pos)
	{
		return isInRect(pos,0,MainCanvas4.screenHeight - MainCanvas4.fontHeight - 5,50,30);
	}

	public static boolean isInRightButton(final int[] pos)
	{
		return isInRect(pos,MainCanvas4.screenWidth - 50,MainCanvas4.screenHeight - MainCanvas4.fontHeight - 5,50,30);
	}

	/**
	 * Hit-tests pointerPos against twelve 40x30 cells, in two rows of six starting at y =
	 * screenHeight, below the back buffer area. For example, with screenHeight 320 a tap at
	 * (85,355) hits index 8 (column 2, second row). Index 10 starts the star hold like a key
	 * press, index 11 goes straight to the controller, and the rest go to the scene's getSize. A
	 * hit consumes pointerPos and returns true.
	 */
	public static boolean handleKeypadTouch(final Renderer4 scene)
	{
		boolean found;

		for (int index = 0;index < MainCanvas4.keyCodes.length;++index)
		{
			int delta = 0;

			if (index >= 6)
			{
				delta = 30;
			}

			if (isInRect(MainCanvas4.pointerPos,0 + index % 6 * 40,MainCanvas4.screenHeight + delta,40,30))
			{
				final int keyCode = MainCanvas4.keyCodes[index];

				if (index == 10)
				{
					MainCanvas4.pendingAction = keyCode;
					MainCanvas4.softkeyState = 1;

					if (MainCanvas4.currentScene instanceof BattleScreen5)
					{
						MainCanvas4.controller.handleKey(keyCode);
					}
				}
				else if (index == 11)
				{
					MainCanvas4.controller.handleKey(keyCode);
				}
				else
				{
					scene.getSize(keyCode);
				}

				found = true;
				MainCanvas4.pointerPos = null;

				return found;
			}
		}

		found = false;
		return found;
	}

	/**
	 * Keeps currentScreen in step with the display, because run only draws while this canvas is
	 * current.
	 */
	public static void showScreen(final Displayable screen)
	{
		MainCanvas4.display.setCurrent(screen);
		MainCanvas4.currentScreen = screen;
	}

	/**
	 * Writes every settings entry as key:value in UTF-8, each followed by a newline byte, into
	 * record 1 of the "ndshx" store, adding the record on the first save. Returns false on any
	 * exception, including a value that is not a String. loadSettings splits each line at its
	 * first colon, so an entry only loads back intact if its key has no ':' and neither key nor
	 * value contains a newline.
	 */
	public static boolean saveSettings()
	{
		RecordStore store = null;

		try
		{
			store = MultiME.openRecordStore("ndshx",true,"ns");
			byte[] buffer = new byte[0];
			final Enumeration keys = MainCanvas4.settings.keys();

			while (keys.hasMoreElements())
			{
				final String key = (String)keys.nextElement();
				final String value = (String)MainCanvas4.settings.get(key,MainCanvas4.frameCounter);
				final byte[] entryBytes = new StringBuffer().append(key).append(":").append(value).toString().getBytes("UTF-8");
				// Grows the buffer by one entry plus its newline; for example, entry "a:1" after 4
				// bytes gives an 8-byte buffer with 0x0a last.
				final byte[] newBuffer = new byte[buffer.length + entryBytes.length + 1];

				System.arraycopy(buffer,0,newBuffer,0,buffer.length);
				System.arraycopy(entryBytes,0,newBuffer,buffer.length,entryBytes.length);

				newBuffer[newBuffer.length - 1] = 0x0a;
				buffer = newBuffer;
			}

			if (store.getNumRecords() == 0)
			{
				store.addRecord(buffer,0,buffer.length);
			}
			else
			{
				store.setRecord(1,buffer,0,buffer.length);
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			// Closing is tried even after a failure, and errors from closing are ignored.
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (final Exception ex)
			{
			}
		}

		return true;
	}

	/**
	 * Merges the lines of record 1 into settings without clearing existing entries. Empty lines
	 * are skipped, and a last line without a trailing newline is ignored. A line with no colon
	 * makes substring throw, which stops the parse but keeps the entries already read.
	 */
	public static void loadSettings()
	{
		RecordStore store = null;

		if (MainCanvas4.settings == null)
		{
			MainCanvas4.settings = new StringStore();
		}

		try
		{
			store = MultiME.openRecordStore("ndshx",true,"ns");

			if (store.getNumRecords() > 0)
			{
				final byte[] buffer = store.getRecord(1);
				int start = 0;

				for (int index = 0;index < buffer.length;++index)
				{
					if (buffer[index] == 0x0a)
					{
						if (index > start)
						{
							final byte[] entryBytes = new byte[index - start];
							System.arraycopy(buffer,start,entryBytes,0,entryBytes.length);

							final String entry = new String(entryBytes,"UTF-8");
							final int separator = entry.indexOf(":");

							MainCanvas4.settings.put(entry.substring(0,separator),entry.substring(separator + 1));
						}

						start = index + 1;
					}
				}
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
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
			catch (final Exception ex)
			{
			}
		}
	}

	/**
	 * Reads the whole resource in 1024-byte chunks. Any exception, including a resource that
	 * cannot be opened, returns null, so callers must check for null.
	 */
	public static byte[] readResource(final String path)
	{
		InputStream inputStream = null;
		ByteArrayOutputStream output = null;

		try
		{
			final byte[] buffer = new byte[1024];
			final int[] length = new int[1];

			inputStream = MultiME.getResourceAsStream(instance.getClass(),path,"ns");
			output = new ByteArrayOutputStream();

			while ((length[0] = inputStream.read(buffer)) != -1)
			{
				output.write(buffer,0,length[0]);
			}

			final byte[] result = output.toByteArray();

			return result;
		}
		catch (final Exception ex)
		{
		}

		return null;
	}

	/**
	 * Descrambles /t/list.dat and splits it into newline-ended UTF-8 lines, where each empty line
	 * closes a section. The sections fill, in order, menuNames, itemNames, iconNames, tipNames and
	 * then key/value pairs in settings. Further sections are dropped, and lines after the last
	 * empty line are never stored. A missing resource makes data null and throws, and run turns
	 * that into an alert.
	 */
	private static void loadStringLists() throws Exception
	{
		final byte[] data = readResource("/t/list.dat");
		scrambleBytes(data,(byte)(data.length & 255));

		int position = 0;
		final Vector buffer = new Vector();
		int section = 0;

		while (position < data.length)
		{
			int end = position;
			while (end < data.length && data[end] != 0x0a)
			{
				++end;
			}

			if (end == position)
			{
				++position;

				if (section == 0)
				{
					MainCanvas4.menuNames = new String[buffer.size()];
					buffer.copyInto(MainCanvas4.menuNames);
				}
				else if (section == 1)
				{
					MainCanvas4.itemNames = new String[buffer.size()];
					buffer.copyInto(MainCanvas4.itemNames);
				}
				else if (section == 2)
				{
					// Adds 28 generated names after the ones read, numbered from index - 51; with
					// 51 names read, entries 51 to 78 become x0 to x27.
					MainCanvas4.iconNames = new String[buffer.size() + 28];
					buffer.copyInto(MainCanvas4.iconNames);

					for (int index = buffer.size();index < MainCanvas4.iconNames.length;++index)
					{
						MainCanvas4.iconNames[index] = new StringBuffer().append("x").append(index - 51).toString();
					}
				}
				else if (section == 3)
				{
					MainCanvas4.tipNames = new String[buffer.size()];
					buffer.copyInto(MainCanvas4.tipNames);
				}
				else if (section == 4)
				{
					// Lines alternate key then value; an odd count makes elementAt throw.
					for (int index = 0;index < buffer.size();index += 2)
					{
						MainCanvas4.settings.put((String)buffer.elementAt(index),(String)buffer.elementAt(index + 1));
					}
				}

				buffer.removeAllElements();
				++section;
				continue;
			}

			final byte[] lineBytes = new byte[end - position];
			System.arraycopy(data,position,lineBytes,0,lineBytes.length);

			buffer.addElement(new String(lineBytes,"UTF-8"));
			// Skips the newline. A line that runs to the end of the data moves position past the
			// end, which ends the loop.
			position = end + 1;
		}
	}

	/**
	 * Loads /csys/<name>.dat, descrambles it with its length as key and decodes it as an image;
	 * any failure returns null.
	 */
	public static Image loadImage(final String name)
	{
		Image image;

		try
		{
			final byte[] content = readResource(new StringBuffer().append("/csys/").append(name).append(".dat").toString());
			scrambleBytes(content,(byte)(content.length & 255));

			image = Image.createImage(content,0,content.length);
			return image;
		}
		catch (final Exception ex)
		{
		}

		image = null;
		return null;

	}

	/**
	 * Loads each name once into imageCache and returns the cached image on later calls.
	 */
	public static Image getCachedImage(final String name)
	{
		Image image;

		if ((image = (Image)MainCanvas4.imageCache.get(name,MainCanvas4.frameCounter)) == null)
		{
			image = loadImage(name);
			MainCanvas4.imageCache.put(name,image);
		}

		return image;
	}

	/**
	 * Stores pendingData under pendingEntry in cacheMap and sends "#maps <limit> <keys>", which
	 * lists every cached key plus the new one once. For example, keys a and b with new entry c
	 * send "#maps 60 a,b,c" when no "#maps" setting exists; if c was already cached, the list ends
	 * with a comma instead. Key order is whatever cacheMap.keys() yields, and both pending fields
	 * are cleared afterwards.
	 */
	public static void sendMapRequest()
	{
		final StringBuffer buffer = new StringBuffer();
		final Enumeration keys = MainCanvas4.cacheMap.keys();

		while (keys.hasMoreElements())
		{
			buffer.append((String)keys.nextElement());
			buffer.append(",");
		}

		// Checked before the put below, so a new key is appended only once.
		if (!MainCanvas4.cacheMap.containsKey(MainCanvas4.pendingEntry))
		{
			buffer.append(MainCanvas4.pendingEntry);
		}

		MainCanvas4.cacheMap.put(MainCanvas4.pendingEntry,MainCanvas4.pendingData);

		String maps = (String)MainCanvas4.settings.get("#maps",MainCanvas4.frameCounter);

		if (maps == null)
		{
			maps = "60";
		}

		sendMessage(new StringBuffer().append("#maps ").append(maps).append(" ").append(buffer.toString()).toString());

		MainCanvas4.pendingEntry = null;
		MainCanvas4.pendingData = null;
	}

	/**
	 * Icons are 16x16 cells in rows of nine. For example, index 20 is column 2, row 2, so the
	 * sheet is drawn 32 pixels left and 32 up inside the clip. A negative index draws nothing.
	 */
	public final void drawIcon(final Graphics graphics,final int x,final int y,final int index)
	{
		if (index > -1)
		{
			graphics.setClip(x,y,16,16);
			graphics.drawImage(this.iconImage,x - index % 9 * 16,y - index / 9 * 16,20);
			graphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);
		}
	}

	/**
	 * Selects a cell in a strip of 9x9 cells; the clip is left set, so the caller resets it.
	 */
	public final void drawSmallDot(final Graphics graphics,final int x,final int y,final int index)
	{
		graphics.setClip(x,y,9,9);
		graphics.drawImage(this.sliderImage,x - 9 * index,y,20);
	}

	/**
	 * Two 17x10 frames: index 1 shows the first and 0 the second. The clip is left set.
	 */
	public final void drawArrow(final Graphics graphics,final int x,final int y,final int index)
	{
		graphics.setClip(x,y,17,10);
		graphics.drawImage(this.arrowImage,x - 17 * (1 - index),y,20);
	}

	/**
	 * Selects a digit in the cached "n5" strip of 7x11 cells, then restores the full-screen clip.
	 */
	public final void drawSmallDigit(final Graphics graphics,final int x,final int y,final int index)
	{
		graphics.setClip(x,y,7,11);
		graphics.drawImage(getCachedImage("n5"),x - 7 * index,y,20);
		graphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);
	}

	/**
	 * With both labels and center set, draws one full-width bar, with the left label at x 8
	 * (TOP|LEFT) and the right label anchored TOP|RIGHT (24) at screenWidth - 8. Otherwise each
	 * label present gets its own button, 20 pixels wider than its text, in the matching bottom
	 * corner.
	 */
	public final void drawSoftkeys(final Graphics graphics,final String leftKey,final String rightKey,final boolean center)
	{
		graphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);

		if (leftKey != null && rightKey != null && center)
		{
			this.drawTouchButton(graphics,0,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 10),MainCanvas4.screenWidth,MainCanvas4.fontHeight + 5);
			this.drawOutlinedText(graphics,leftKey,8,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 8),20);
			this.drawOutlinedText(graphics,rightKey,MainCanvas4.screenWidth - 8,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 8),24);
		}
		else
		{
			if (leftKey != null)
			{
				final int leftWidth = MainCanvas4.font.stringWidth(leftKey);
				this.drawTouchButton(graphics,0,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 7),leftWidth + 20,MainCanvas4.fontHeight + 5);
				graphics.setColor(1313025);
				this.drawOutlinedText(graphics,leftKey,10,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 5),20);
			}

			if (rightKey != null)
			{
				final int rightWidth = MainCanvas4.font.stringWidth(rightKey);
				this.drawTouchButton(graphics,MainCanvas4.screenWidth - rightWidth - 20,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 7),rightWidth + 20,MainCanvas4.fontHeight + 5);
				graphics.setColor(1313025);
				this.drawOutlinedText(graphics,rightKey,MainCanvas4.screenWidth - rightWidth - 10,MainCanvas4.screenHeight - (MainCanvas4.fontHeight + 5),20);
			}
		}
	}

	/**
	 * Fills the area with the cached image in 32-pixel bands, each drawn 2 pixels above its band.
	 * On screens wider than 176 pixels, a second copy at x + 176 covers the rest. For example,
	 * height 70 draws two full bands and a 6-pixel band. The clip ends at full screen.
	 */
	public final void drawTiled(final Graphics graphics,final String name,final int x,int y,final int width,final int height)
	{
		final int rows = height / 32;

		for (int row = 0;row < rows;++row)
		{
			graphics.setClip(x,y,width,32);
			graphics.drawImage(getCachedImage(name),x,y - 2,20);

			if (MainCanvas4.screenWidth > 176)
			{
				graphics.drawImage(getCachedImage(name),x + 176,y - 2,20);
			}

			y += 32;
		}

		if (height % 32 != 0)
		{
			graphics.setClip(x,y,width,height % 32);
			graphics.drawImage(getCachedImage(name),x,y - 2,20);

			if (MainCanvas4.screenWidth > 176)
			{
				graphics.drawImage(getCachedImage(name),x + 176,y - 2,20);
			}
		}

		graphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);
	}

	/**
	 * Widens the box by 2 pixels above and below and fills the inside with the "touc" tile. Then
	 * draws four nested frames in buttonColors, each 1 pixel further in and 2 pixels smaller, with
	 * the last two frame arguments going 15,13,11,9 and 10,8,6,4, and finally overlays
	 * cornerImage.
	 */
	public final void drawTouchButton(final Graphics graphics,int x,int y,int width,int height)
	{
		y -= 2;
		height += 4;

		graphics.setClip(x,y,width,height);

		this.drawTiled(graphics,"touc",x + 3,y + 3,width - 6,height - 6);

		int currentX = x;
		int currentY = y;
		int currentWidth = width + 1;
		int currentHeight = height + 1;
		int shrinkX = 17;
		int shrinkY = 12;

		for (int index = 0;index < MainCanvas4.buttonColors.length;++index)
		{
			graphics.setColor(MainCanvas4.buttonColors[index]);
			currentWidth -= 2;
			currentHeight -= 2;
			shrinkX -= 2;
			shrinkY -= 2;

			TextUtil3.drawFrame(graphics,currentX++,currentY++,currentWidth,currentHeight,shrinkX,shrinkY);
		}

		TextUtil3.drawImageFrame(graphics,MainCanvas4.cornerImage,x,y,width,height);
	}

	/**
	 * numberImage holds 8x11 cells: digits in columns 0 to 9, '-' in column 10, and both '+' and
	 * ':' in column 11, with mode picking the row. Each glyph advances 7 pixels, and other
	 * characters leave a blank. For example, "12" with count 4 starts 16 pixels to the right.
	 */
	public final void drawNumberText(final Graphics graphics,int x,final int y,final String text,final int mode,final int count)
	{
		// right-align the text within count digit cells
		if (count > 0)
		{
			x += (count - text.length()) * 8;
		}

		for (int index = 0;index < text.length();++index)
		{
			final char character = text.charAt(index);
			graphics.setClip(x,y,8,11);

			if (character >= '0' && character <= '9')
			{
				graphics.drawImage(this.numberImage,x - 8 * (character - 48),y - 11 * mode,20);
			}
			else if (character == '-')
			{
				graphics.drawImage(this.numberImage,x - 80,y - 11 * mode,20);
			}
			else if (character == '+')
			{
				graphics.drawImage(this.numberImage,x - 88,y - 11 * mode,20);
			}
			else if (character == ':')
			{
				graphics.drawImage(this.numberImage,x - 88,y - 11 * mode,20);
			}

			x += 7;
		}

		graphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);
	}

	/**
	 * Clips to the single text row starting at y and leaves that clip set.
	 */
	public static void drawText(final Graphics graphics,final int x,final int y,final String text,final int color,final int anchor)
	{
		graphics.setClip(0,y,MainCanvas4.screenWidth,MainCanvas4.fontHeight);
		graphics.setColor(color);
		graphics.drawString(text,x,y,anchor);
	}

	/**
	 * Draws only when center is true. Sprite 0 means the player's own sprite and arguments, and
	 * any other id is drawn with the given action. Missing sprites are skipped, and the result is
	 * always 0.
	 */
	public static int drawUnit(final Graphics graphics,final int x,final int y,final int sprite,final int action,final boolean center)
	{
		if (center)
		{
			if (sprite == 0)
			{
				final SpriteAnimation2 animation = Actor5.findSprite(MapView2.player.spriteId);

				if (animation != null)
				{
					animation.draw(graphics,MapView2.player.spriteArgs,x,y,0,MainCanvas4.frameCounter);
				}
			}
			else
			{
				final SpriteAnimation2 animation = Actor5.findSprite(sprite);

				if (animation != null)
				{
					animation.draw(graphics,new int[] { sprite,action,0,0,0,0,0 },x,y,0,MainCanvas4.frameCounter);
				}
			}
		}

		return 0;
	}

	/**
	 * Finds section in text, adding a trailing underscore if missing, takes the part up to the
	 * next '#' and has TextUtil3 split it on '|'. Tokens starting with 's' go to stringLines,
	 * those with 'h' to hintLines, and others are dropped. For example, text "#a_sfoo|hbar#b_sx"
	 * with section "#a" gives stringLines {foo} and hintLines {bar}. Returns false, leaving both
	 * arrays unchanged, when the key is absent.
	 */
	private static boolean parseSection(final String text,final String section)
	{
		final String key;

		if (!section.endsWith("_"))
		{
			key = new StringBuffer().append(section).append("_").toString();
		}
		else
		{
			key = section;
		}

		final int start;
		
		if ((start = text.indexOf(key)) < 0)
		{
			return false;
		}

		int end;
		// Searching from start + 2 skips a '#' that may begin the key itself.
		end = text.indexOf("#",start + 2);

		if (end < 0)
		{
			end = text.length();
		}
		
		final Vector values = new Vector();
		final Vector hints = new Vector();
		final String sentence = text.substring(start + key.length(),end);

		TextUtil3.setSource(sentence,0,"|");

		String token;

		while ((token = TextUtil3.nextToken()) != null)
		{
			final char marker = token.charAt(0);
			final String value = token.substring(1);

			if (marker == 's')
			{
				values.addElement(value);
				continue;
			}

			if (marker == 'h')
			{
				hints.addElement(value);
			}
		}

		MainCanvas4.hintLines = new String[hints.size()];
		hints.copyInto(MainCanvas4.hintLines);

		MainCanvas4.stringLines = new String[values.size()];
		values.copyInto(MainCanvas4.stringLines);

		return true;
	}

	/**
	 * Routes by first character. ESC queues the rest locally as if received and sends nothing.
	 * 0x1C looks the rest up in sessionCache, then settings, and queues a hit locally or else
	 * sends "cache <key>". '~' and '`' send the rest with a status timer of 60 or 201. Anything
	 * else is sent unchanged and leaves the timer alone. message must not be empty.
	 */
	public static void sendMessage(final String message)
	{
		final char firstChar;
		
		if ((firstChar = message.charAt(0)) == '\u001b')
		{
			if (message.length() > 1)
			{
				MainCanvas4.messageQueue.addElement(message.substring(1));
			}

			return;
		}
		else if (firstChar == '\u001c')
		{
			String cached;
			
			if ((cached = (String)MainCanvas4.sessionCache.get(message.substring(1),MainCanvas4.frameCounter)) == null)
			{
				cached = (String)MainCanvas4.settings.get(message.substring(1),MainCanvas4.frameCounter);
			}

			if (cached != null)
			{
				MainCanvas4.messageQueue.addElement(cached);
				return;
			}

			MainCanvas4.statusMessages.addElement(new StringBuffer().append("cache ").append(message.substring(1)).toString());
			MainCanvas4.messageTimer = 60;
		}
		else if (firstChar == '~')
		{
			MainCanvas4.statusMessages.addElement(message.substring(1));
			MainCanvas4.messageTimer = 60;
		}
		else if (firstChar == '`')
		{
			MainCanvas4.statusMessages.addElement(message.substring(1));
			MainCanvas4.messageTimer = 201;
		}
		else
		{
			MainCanvas4.statusMessages.addElement(message);
		}

		// Starts a network thread only when none exists. If appUrl has a '#' suffix, that section
		// of the "newproxy" setting is first parsed into hintLines and stringLines.
		if (MainCanvas4.netThread == null && MainCanvas4.statusMessages.size() > 0)
		{
			final String proxy = (String)MainCanvas4.settings.get("newproxy",MainCanvas4.frameCounter);
			final int markerIndex;
			
			if (MainCanvas4.appUrl != null && (markerIndex = MainCanvas4.appUrl.indexOf("#")) > 0 && parseSection(proxy,MainCanvas4.appUrl.substring(markerIndex)))
			{
				// parseSection has filled hintLines and stringLines
			}

			MainCanvas4.netThread = new NetworkThread6();
			MainCanvas4.netThread.start();
		}
	}

	/**
	 * Draws the text in black at four one-pixel offsets and then in white on top, giving a
	 * one-pixel outline; the clip is reset to full screen first.
	 */
	public static void drawOutlinedText(final Graphics graphics,final String text,final int x,final int y,final int anchor)
	{
		graphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);
		graphics.setColor(0);

		graphics.drawString(text,x - 1,y,anchor);
		graphics.drawString(text,x + 1,y,anchor);
		graphics.drawString(text,x,y - 1,anchor);
		graphics.drawString(text,x,y + 1,anchor);

		graphics.setColor(16777215);
		graphics.drawString(text,x,y,anchor);
	}

	/**
	 * Shows the splash for one second, loads string lists and settings, creates the controller and
	 * login scene, then ticks about ten times a second until exitRequested. An exception ends the
	 * loop with an alert showing the error (timeout -2 is Alert.FOREVER). Either way the network
	 * thread reference is dropped and the MIDlet is destroyed.
	 */
	public final void run()
	{
		try
		{
			MainCanvas4.bufferGraphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);

			final Image splash = loadImage("first");
			MainCanvas4.bufferGraphics.drawImage(splash,MainCanvas4.screenWidth / 2 - splash.getWidth() / 2,MainCanvas4.screenHeight / 2 - splash.getHeight() / 2 - 19,20);

			this.repaint();
			this.serviceRepaints();
			Thread.sleep(1000L);

			loadStringLists();
			loadSettings();

			final String level;

			if ((level = (String)MainCanvas4.settings.get("setting",MainCanvas4.frameCounter)) != null)
			{
				MainCanvas4.settingLevel = Integer.parseInt(level);
			}

			MainCanvas4.controller = new Controller();
			this.homeScene = new LoginScreen8();
			MainCanvas4.currentScene = this.homeScene;

			while (!MainCanvas4.exitRequested)
			{
				// Caps the double-tap counter at 21 so it cannot overflow.
				if (MainCanvas4.tapCooldown <= 20)
				{
					MainCanvas4.tapCooldown++;
				}

				if (MainCanvas4.pointerCurrent != null)
				{
					MainCanvas4.holdTicks++;
				}
				else
				{
					MainCanvas4.holdTicks = 0;
				}

				// Star hold: pressed at tick 0 and still held 13 ticks later, the counter reaches
				// 14. The long-press action then fires once (sending "lltz client" outside battle)
				// and the state goes idle.
				if (MainCanvas4.softkeyState > 0)
				{
					if (MainCanvas4.actionHeld)
					{
						MainCanvas4.softkeyState++;
					}

					if (MainCanvas4.softkeyState >= 14)
					{
						if (!(MainCanvas4.currentScene instanceof BattleScreen5))
						{
							sendMessage("lltz client");
						}

						MainCanvas4.softkeyState = -1;
					}
				}

				MainCanvas4.frameCounter++;

				final long now = System.currentTimeMillis();

				// Minutes since midnight UTC, shifted by eight hours. For example, 23:30 UTC gives
				// minuteOfDay 1410, hour (23 + 8) % 24 = 7 and minute 30.
				int minuteOfDay = (int)(now / 60000L) % 1440;
				MainCanvas4.clockHour = (minuteOfDay / 60 + 8) % 24;
				MainCanvas4.clockMinute = minuteOfDay % 60;

				byte inMenu = 0;

				// Pointer and key go to the controller first, and each call returns what should
				// stay pending for the scene.
				if (MainCanvas4.pointerPos != null || MainCanvas4.pointerCurrent != null)
				{
					MainCanvas4.pointerPos = MainCanvas4.controller.handlePointer(MainCanvas4.pointerPos);
				}

				if (MainCanvas4.pendingKey != -1000)
				{
					MainCanvas4.pendingKey = MainCanvas4.controller.handleKey(MainCanvas4.pendingKey);
				}

				if (MainCanvas4.currentScene != null)
				{
					// A non-zero result means the scene took this tick, so pointer, key and
					// controller message handling are all skipped.
					inMenu = MainCanvas4.currentScene.selectIndex(MainCanvas4.messageQueue);

					if (inMenu == 0)
					{
						MainCanvas4.pointerPos = MainCanvas4.currentScene.transform(MainCanvas4.pointerPos);
					}

					if (inMenu == 0)
					{
						MainCanvas4.pendingKey = MainCanvas4.currentScene.getSize(MainCanvas4.pendingKey);
					}
				}

				if (inMenu == 0)
				{
					MainCanvas4.controller.handleMessages(MainCanvas4.messageQueue);
				}

				if (MainCanvas4.currentScreen == this)
				{
					// While the overlay is in its first 10 steps, the back buffer keeps its
					// previous contents.
					if (!this.overlay.active || this.overlay.step > 10)
					{
						MainCanvas4.bufferGraphics.setClip(0,0,MainCanvas4.screenWidth,MainCanvas4.screenHeight);

						if (MainCanvas4.currentScene != null)
						{
							MainCanvas4.currentScene.draw(MainCanvas4.bufferGraphics);
						}

						MainCanvas4.controller.paint(MainCanvas4.bufferGraphics);
					}

					String statusText = "";

					// Status display: a progress bar, plus login text when settingLevel is above
					// 1. loginProgress above 133 shows the retry text; otherwise it shows
					// loginProgress * 100 / 1000, so 120 shows 12.
					if (MainCanvas4.messageTimer > 0)
					{
						TransitionScreen2.paintProgressBar(MainCanvas4.bufferGraphics,49,MainCanvas4.screenHeight - 70,MainCanvas4.messageTimer);
						MainCanvas4.messageTimer += 5;

						if (MainCanvas4.messageTimer > MainCanvas4.screenWidth + 60)
						{
							MainCanvas4.messageTimer = 5;
						}

						if (MainCanvas4.loginProgress >= 0 && MainCanvas4.settingLevel > 1)
						{
							if (MainCanvas4.loginProgress > 133)
							{
								statusText = "再次尝试登录！";
							}
							else if (MainCanvas4.loginProgress >= 0)
							{
								statusText = new StringBuffer().append("登录中....").append(MainCanvas4.loginProgress * 100 / 1000).toString();
							}

							drawOutlinedText(MainCanvas4.bufferGraphics,statusText,MainCanvas4.screenWidth / 2,MainCanvas4.screenHeight * 3 / 4 + 6,17);

							if (MainCanvas4.loginProgress > 0)
							{
								MainCanvas4.loginProgress--;
							}
						}

						// Shows the countdown in tenths; 45 is drawn as 4.
						if (MainCanvas4.countdownTicks >= 0)
						{
							drawOutlinedText(MainCanvas4.bufferGraphics,new StringBuffer().append("").append(MainCanvas4.countdownTicks / 10).toString(),MainCanvas4.screenWidth / 2,MainCanvas4.screenHeight * 3 / 4 + 6,17);
							MainCanvas4.countdownTicks--;
						}
					}
					else
					{
						// With no status shown, both indicators go back to -1.
						MainCanvas4.loginProgress = -1;
						MainCanvas4.countdownTicks = -1;
					}
				}

				this.repaint();
				this.serviceRepaints();

				if (this.overlay.active)
				{
					this.overlay.step++;
				}

				// Keeps each tick near 100 ms: a 30 ms tick sleeps 70 ms, and a tick of 100 ms or
				// more still sleeps 10 ms.
				final long duration = System.currentTimeMillis() - now;

				if (duration < 100L)
				{
					Thread.sleep(100L - duration);
				}
				else
				{
					Thread.sleep(10L);
				}
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();

			final Alert alert = new Alert("show");
			alert.setTimeout(-2);
			alert.setString(new StringBuffer().append("  Core.run error: ").append(MainCanvas4.versionLabel).append("   ").append(ex.toString()).toString());
			MainCanvas4.display.setCurrent(alert,this);
		}

		MainCanvas4.netThread = null;
		MainCanvas4.midlet.notifyDestroyed();
	}

	/**
	 * Resets network and login state and sends one multi-line login message. It holds credentials
	 * or a new-account request, then version, flag and id, then the map limit and a #chs line.
	 * Credentials come from sessionCache first, then settings.
	 */
	public static void sendLogin()
	{
		String loginId;

		if ((loginId = MainCanvas4.lastUserId) == null)
		{
			loginId = "";
		}

		// Dropping the thread reference makes sendMessage below start a new NetworkThread6.
		MainCanvas4.netThread = null;
		MainCanvas4.controller.loggedIn = false;

		MainCanvas4.cacheMap.clear();
		MainCanvas4.statusMessages.removeAllElements();
		MainCanvas4.controller.loaded = false;

		String username;
		String password;

		if ((username = (String)MainCanvas4.sessionCache.get("usr",0)) == null)
		{
			username = (String)MainCanvas4.settings.get("usr",0);
		}

		if ((password = (String)MainCanvas4.sessionCache.get("pwd",0)) == null)
		{
			password = (String)MainCanvas4.settings.get("pwd",0);
		}

		// Version part: buildVersion, a dot and the "ver" setting, then profile.maxId after a 0x1D
		// separator.
		final String version = new StringBuffer().append(buildVersion(null)).append(".").append((String)MainCanvas4.settings.get("ver",MainCanvas4.frameCounter)).append("\u001d").append(MainCanvas4.controller.profile.maxId).toString();
		final String loginCommand = "new";
		String loginCreds;

		if (username != null && password != null)
		{
			loginCreds = new StringBuffer().append(username).append("\u001f").append(password).append("\u001e").append("ds").toString();
		}
		else
		{
			loginCreds = new StringBuffer().append(loginCommand).append(" ").append(LoginScreen8.loginMode).toString();
		}

		String packet = new StringBuffer().append(version).append("\u001d").toString();

		// Flag is 0 when no id is given, or when both id and user match the stored lastID and
		// lastUsr; otherwise 1. For example, an empty id gives a line ending in "0|".
		if (loginId == null || loginId.equals("") || loginId.equals(MainCanvas4.settings.get("lastID",MainCanvas4.frameCounter)) && username.equals(MainCanvas4.settings.get("lastUsr",MainCanvas4.frameCounter)))
		{
			packet = new StringBuffer().append(packet).append("0").toString();
		}
		else
		{
			packet = new StringBuffer().append(packet).append("1").toString();
		}

		if (!"".equals(loginId))
		{
			MainCanvas4.settings.put("lastID",loginId);
			MainCanvas4.settings.put("lastUsr",username);
		}

		if (loginId != null)
		{
			packet = new StringBuffer().append(packet).append("|").append(loginId).toString();
		}

		String message = new StringBuffer().append(loginCreds).append("\n").append(packet).toString();

		String maps = (String)MainCanvas4.settings.get("#maps",MainCanvas4.frameCounter);
		if (maps == null)
		{
			maps = "60";
		}

		message = new StringBuffer().append(message).append("\n#maps ").append(maps).append("\n#chs").toString();

		MainCanvas4.lastLine = "";
		MainCanvas4.pendingTicks = 0;
		sendMessage(message);

		// Starts the status display at 60; input stays blocked while the timer is not negative.
		MainCanvas4.messageTimer = 60;
	}

	/**
	 * Reads /csys/ver.dat and replaces its fifth dot-separated field with the "uaver" setting,
	 * first storing baseVersion there when it is not null. For example, "1.2.3.4.5.6" becomes
	 * "1.2.3.4.<uaver>.6". With exactly four dots the last field is replaced, and with fewer than
	 * four, a dot and uaver are appended to the whole string.
	 */
	public static String buildVersion(String baseVersion)
	{
		final byte[] encryptedVersion = readResource("/csys/ver.dat");
		scrambleBytes(encryptedVersion,(byte)(encryptedVersion.length & 255));

		final String version = new String(encryptedVersion).trim();
		int dotCount = 0;
		int firstPart = -1;
		int secondPart = -1;

		for (int index = 0;index < version.length();++index)
		{
			if (version.charAt(index) == 46)
			{
				++dotCount;

				if (dotCount == 4)
				{
					firstPart = index;
				}

				if (dotCount == 5)
				{
					secondPart = index;
					break;
				}
			}
		}

		if (baseVersion != null)
		{
			MainCanvas4.settings.put("uaver",baseVersion);
		}

		baseVersion = (String)MainCanvas4.settings.get("uaver",dotCount);

		String result;

		if (firstPart > 0 && secondPart > 0)
		{
			result = new StringBuffer().append(version.substring(0,firstPart)).append(".").append(baseVersion).append(version.substring(secondPart)).toString();
		}
		else if (firstPart > 0 && secondPart < 0)
		{
			result = new StringBuffer().append(version.substring(0,firstPart)).append(".").append(baseVersion).toString();
		}
		else
		{
			result = new StringBuffer().append(version).append(".").append(baseVersion).toString();
		}

		return result;
	}

	// chained XOR: each byte is XORed with the previous encoded byte
	public static byte[] xorDecode(final byte[] data)
	{
		// Encodes in place, with the length as seed. For example, {1,2} becomes {3,1}, and
		// scrambleBytes with key 2 turns that back into {1,2}.
		byte key = (byte)(data.length & 255);

		for (int index = 0;index < data.length;++index)
		{
			data[index] ^= key;
			key = data[index];
		}

		return data;
	}

	// reverses the chained XOR applied to resource files
	public static void scrambleBytes(final byte[] buffer,final byte key)
	{
		// Runs from the end so each byte is XORed with the still-encoded byte before it; the key
		// only undoes the first byte. An empty buffer is left as it is.
		for (int index = buffer.length - 1;index > 0;--index)
		{
			buffer[index] ^= buffer[index - 1];
		}

		if (buffer.length > 0)
		{
			buffer[0] ^= key;
		}
	}

	/**
	 * Keeps commandStack ordered by a priority letter, read from the character after "(g:" in each
	 * entry, or 'a' when there is none. An empty stack or priority 'a' leaves just this command.
	 * Otherwise entries with a greater letter are popped, one with the same letter is replaced,
	 * and on reaching a smaller letter or an empty stack the command is pushed. For example, with
	 * x(g:b) under y(g:d), pushing with 'c' pops y and gives [x, command].
	 */
	public static void pushCommand(final String command,final char priority)
	{
		if (MainCanvas4.commandStack.empty())
		{
			MainCanvas4.commandStack.addElement(command);
			return;
		}

		if (priority == 'a')
		{
			MainCanvas4.commandStack.removeAllElements();
			MainCanvas4.commandStack.addElement(command);
			return;
		}

		char current;

		do
		{
			if (MainCanvas4.commandStack.empty())
			{
				MainCanvas4.commandStack.push(command);
				return;
			}

			final String top = (String)MainCanvas4.commandStack.peek();
			final int marker;

			if ((marker = top.indexOf("(g:")) != -1)
			{
				current = top.charAt(marker + 3);
			}
			else
			{
				current = 'a';
			}

			if (priority > current)
			{
				MainCanvas4.commandStack.push(command);
			}
			else if (priority == current)
			{
				MainCanvas4.commandStack.pop();
				MainCanvas4.commandStack.push(command);
			}
			else
			{
				MainCanvas4.commandStack.pop();
			}
		}
		while (priority < current);
	}

	/**
	 * Reads /c/<id>.spt without descrambling and wraps it in a SpriteAnimation2; returns null when
	 * the resource cannot be read.
	 */
	public static SpriteAnimation2 loadSpriteSheet(final int spriteId)
	{
		final byte[] content;
		
		if ((content = readResource(new StringBuffer().append("/c/").append(spriteId).append(".spt").toString())) != null)
		{
			return new SpriteAnimation2(spriteId,content);
		}

		return null;
	}

	/**
	 * Same as loadSpriteSheet but for /c/<id>.img, wrapped in a SpriteSheet5.
	 */
	public static SpriteSheet5 loadImageSheet(final int spriteId)
	{
		final byte[] content;
		
		if ((content = readResource(new StringBuffer().append("/c/").append(spriteId).append(".img").toString())) != null)
		{
			return new SpriteSheet5(spriteId,content);
		}

		return null;
	}

	// maps keypad digits and soft keys to game actions
	public static int toGameAction(final int keyCode)
	{
		// Key codes 50, 52, 54, 56 and 53 map to Canvas.UP, LEFT, RIGHT, DOWN and FIRE. -6 and -7
		// pass through unchanged, any other code goes to getGameAction, and an exception there
		// gives -1.
		try
		{
			int action;

			switch (keyCode)
			{
			case 50:
				action = 1;
				break;
			case 52:
				action = 2;
				break;
			case 54:
				action = 5;
				break;
			case 56:
				action = 6;
				break;
			case 53:
				action = 8;
				break;
			case -7:
			case -6:
				action = keyCode;
				break;
			default:
				action = MainCanvas4.instance.getGameAction(keyCode);
				break;
			}

			return action;
		}
		catch (final Exception ex)
		{
		}

		return -1;
	}

	/**
	 * Draws only when there is more than one page. The thumb moves in equal steps over height - 12
	 * - thumb height pixels; for example, height 100, a 10-pixel thumb, 5 pages and page 2 put it
	 * at y + 6 + 2*78/4 = y + 45.
	 */
	public static void drawScrollBar(final Graphics graphics,final int x,final int y,final int height,final int pageCount,final int currentPage)
	{
		if (pageCount > 1)
		{
			graphics.setColor(9944003);
			graphics.drawRoundRect(x,y,8,height,8,8);

			graphics.setColor(0);
			graphics.drawRoundRect(x + 1,y + 2,6,height - 5,2,2);

			final int position = y + 6 + currentPage * (height - 12 - MainCanvas4.rollImage.getHeight()) / (pageCount - 1);

			graphics.drawImage(MainCanvas4.rollImage,x + 2,position,0);
		}
	}

	/**
	 * Moves the animation back and forth on a 28-step cycle at y 235. Steps 0 to 14 go right from
	 * x 70 to 168 with argument 4, and steps 15 to 27 come back from 161 to 77 with argument 2.
	 */
	public static void drawProgress(final Graphics graphics,int step,final SpriteAnimation2 animation)
	{
		if (animation != null)
		{
			int phase;

			if ((phase = step % 28) > 14)
			{
				animation.draw(graphics,null,70 + 7 * (28 - phase),235,2,frameCounter);
			}
			else
			{
				animation.draw(graphics,null,70 + 7 * phase,235,4,frameCounter);
			}
		}
	}

	/**
	 * Sets the same defaults as the static initializer; fields it does not set keep their current
	 * values.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ns");
		MainCanvas4.messageQueue = new Vector();
		MainCanvas4.statusMessages = new Vector();
		MainCanvas4.countdownTicks = -1;
		MainCanvas4.lastTapPos = new int[2];
		MainCanvas4.tapCooldown = 1000;
		MainCanvas4.holdTicks = 1000;
		MainCanvas4.flashTicks = 1000;
		MainCanvas4.cacheMap = new StringStore(16);
		MainCanvas4.lastLine = "";
		MainCanvas4.messageTimer = -1;
		MainCanvas4.settingLevel = 2;
		MainCanvas4.buttonColors = new int[] { 12900056,2700353,13756650,2700609 };
		MainCanvas4.idSeed = 1L;
		MainCanvas4.tempCache = new StringStore(20);
		MainCanvas4.exitRequested = false;
		MainCanvas4.retryCount = 0;
		MainCanvas4.keyCodes = new int[] { 49,50,51,52,53,54,55,56,57,48,42,35 };
		MainCanvas4.softkeyState = -1;
	}

	/**
	 * Accepts keys only under the same conditions as pointerPressed. Star is not queued here; it
	 * starts the hold counter, and __keyReleased or run then decide between a short and a long
	 * press.
	 */
	public void __keyPressed(final int keyCode)
	{
		if (MainCanvas4.messageTimer < 0 && MainCanvas4.frameCounter > 0 && !MainCanvas4.inputLocked)
		{
			if (keyCode != KEY_STAR)
			{
				MainCanvas4.pendingKey = keyCode;
			}

			MainCanvas4.actionHeld = true;

			if (keyCode == KEY_STAR)
			{
				MainCanvas4.softkeyState = 1;
			}
		}
	}

	public void keyRepeated(final int keyCode)
	{
		MultiME.globalKeyRepeated(this,keyCode);
	}

	public void __keyRepeated(final int keyCode)
	{
	}

	/**
	 * Short star press: released while the counter is 1 to 9, it is queued as pendingKey; a longer
	 * hold queues nothing here.
	 */
	public void __keyReleased(final int keyCode)
	{
		MainCanvas4.actionHeld = false;

		if (keyCode == KEY_STAR)
		{
			if (MainCanvas4.softkeyState < 10 && MainCanvas4.softkeyState > 0)
			{
				MainCanvas4.pendingKey = KEY_STAR;
			}

			MainCanvas4.softkeyState = -1;
		}
	}

	/**
	 * Sets every static field to null, 0 or false. Several of these differ from the defaults
	 * (pendingKey, softkeyState, messageTimer, countdownTicks), so a usable state needs
	 * staticClinitSuperClone and the constructor to run again.
	 */
	public static void staticSuperCleaningRoutine()
	{
		MainCanvas4.instance = null;
		MainCanvas4.gameState = null;
		MainCanvas4.currentScreen = null;
		MainCanvas4.font = null;
		MainCanvas4.fontHeight = 0;
		MainCanvas4.bufferGraphics = null;
		MainCanvas4.screenWidth = 0;
		MainCanvas4.screenHeight = 0;
		MainCanvas4.textWidth = 0;
		MainCanvas4.frameCounter = 0;
		MainCanvas4.midlet = null;
		MainCanvas4.display = null;
		MainCanvas4.appUrl = null;
		MainCanvas4.pendingTicks = 0;
		MainCanvas4.messageQueue = null;
		MainCanvas4.statusMessages = null;
		MainCanvas4.pendingKey = 0;
		MainCanvas4.countdownTicks = 0;
		MainCanvas4.actionHeld = false;
		MainCanvas4.pointerPos = null;
		MainCanvas4.pointerCurrent = null;
		MainCanvas4.lastTapPos = null;
		MainCanvas4.tapRepeat = false;
		MainCanvas4.tapCooldown = 0;
		MainCanvas4.holdTicks = 0;
		MainCanvas4.pointerX = 0;
		MainCanvas4.pointerY = 0;
		MainCanvas4.flashTicks = 0;
		MainCanvas4.cacheMap = null;
		MainCanvas4.currentScene = null;
		MainCanvas4.controller = null;
		MainCanvas4.lastLine = null;
		MainCanvas4.netThread = null;
		MainCanvas4.random = null;
		MainCanvas4.inputLocked = false;
		MainCanvas4.commandStack = null;
		MainCanvas4.settings = null;
		MainCanvas4.sessionCache = null;
		MainCanvas4.messageTimer = 0;
		MainCanvas4.imageCache = null;
		MainCanvas4.menuNames = null;
		MainCanvas4.itemNames = null;
		MainCanvas4.iconNames = null;
		MainCanvas4.tipNames = null;
		MainCanvas4.settingLevel = 0;
		MainCanvas4.backBuffer = null;
		MainCanvas4.cornerImage = null;
		MainCanvas4.cardImages = null;
		MainCanvas4.rollImage = null;
		MainCanvas4.dataReady = false;
		MainCanvas4.versionByte = 0;
		MainCanvas4.flagE = false;
		MainCanvas4.autoBattle = false;
		MainCanvas4.pendingEntry = null;
		MainCanvas4.pendingData = null;
		MainCanvas4.idSeed = 0L;
		MainCanvas4.hintLines = null;
		MainCanvas4.stringLines = null;
		MainCanvas4.pausedFlag = false;
		MainCanvas4.tempCache = null;
		MainCanvas4.exitRequested = false;
		MainCanvas4.retryCount = 0;
		MainCanvas4.seedBytes = null;
		MainCanvas4.lastUserId = null;
		MainCanvas4.loginProgress = 0;
		MainCanvas4.shakeTicks = 0;
		MainCanvas4.shakePause = 0;
		MainCanvas4.shakeX = 0;
		MainCanvas4.shakeY = 0;
		MainCanvas4.softkeyState = 0;
		MainCanvas4.pendingAction = 0;
		MainCanvas4.versionLabel = null;
		MainCanvas4.clockMinute = 0;
		MainCanvas4.clockHour = 0;
	}
}
