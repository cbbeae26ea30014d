/*
 * A full-screen MIDP canvas that runs the whole client loop. It draws into a fixed 240x320
 * offscreen image and copies that image to the screen in paint(). The constructor loads images and
 * starts a thread on this object. run() shows a splash, reads the XOR-chained resource lists and
 * the stored settings, and then repeats one frame roughly every 100 ms. Each frame advances the
 * input timers, passes pointer and key input to gameView and then to currentScreen, renders both,
 * and draws the message timer and login text before repainting. Input callbacks only write static
 * volatile fields that the loop reads on its next frame. Other static state holds the settings
 * kept in record store "ndshx" as "key:value" lines, the outgoing command queue that a
 * NetworkThread sends, and a stack of commands with levels.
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
 * Most state is static, so the loop thread, the input callbacks and other classes all share one
 * copy. Only one live instance is expected, and it is stored in instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PublicKeys {

                        /**
                         * run() calls notifyDestroyed() on it once the loop ends or fails.
                         */
                        public static FakeMIDlet midlet;

                        /**
                         * setDisplay() and the error alert in run() switch screens through this.
                         */
                        public static FakeDisplay display;

                        /**
                         * sendLogin() sets this back to 0 before sending.
                         */
                        public static int pendingFlag;

                        /**
                         * Holds the same array as pointerPos from press to release, and null
                         * otherwise. While it is non-null, run() counts idleTicks and calls
                         * gameView.handlePointer even after pointerPos has been consumed.
                         */
                        public static volatile int[] dragPos;

                        /**
                         * Counts loop frames while the pointer is held down and is reset to 0 on
                         * frames with no drag. It starts at 1000.
                         */
                        public static volatile int idleTicks;

                        /**
                         * Horizontal strip of 12-pixel frames for the tap flash. paint() picks a
                         * frame by flashFrames.
                         */
                        public Image pointerIcon;

                        /**
                         * Strip of 17x10 cells drawn by drawArrowIcon().
                         */
                        public Image arrowImage;

                        /**
                         * Grid of 16x16 cells, 9 per row, drawn by drawSlotIcon().
                         */
                        public Image slotIcon;

                        /**
                         * Grid of 8x11 cells: digits 0-9, then signs in cells 10 and 11.
                         * drawDigits() picks the row.
                         */
                        public Image numberImage;

                        /**
                         * Strip of 9x9 cells drawn by drawSignIcon().
                         */
                        public Image signImage;

                        /**
                         * Scroll thumb image used by drawProgressBar().
                         */
                        public static Image rollImage;

                        public static GameCanvas instance;

                        /**
                         * run() renders a frame only while this is the canvas itself, so the
                         * buffer is not redrawn while another Displayable is shown.
                         */
                        public static Displayable currentDisplayable;

                        /**
                         * Graphics of screenBuffer. The loop thread draws with it and paint()
                         * copies the result.
                         */
                        public static Graphics offscreenGraphics;

                        public static Font font;

                        public static int fontHeight;

                        /**
                         * Fixed at 240 by the constructor rather than read from the device. All
                         * clip resets and layouts use it.
                         */
                        public static int screenWidth;

                        public static int screenHeight;

                        /**
                         * Pixel width of a fixed two-character string in the small font.
                         */
                        public static int titleWidth;

                        /**
                         * Advances once per loop frame. It stays 0 until the loop starts, and the
                         * input handlers ignore events while it is 0. It is also passed to cache
                         * lookups and sprite drawing.
                         */
                        public static volatile int frameCounter;

                        /**
                         * -1000 means no key is waiting. gameView.handleKey and
                         * currentScreen.transform each return the value stored back here, so a
                         * handler consumes a key by returning -1000.
                         */
                        public static volatile int pendingKey;

                        /**
                         * -1 means off. While the message timer runs, run() draws countdown/10 and
                         * decrements it each frame, so 35 shows "3" for frames 35 to 30.
                         */
                        public static int countdown;

                        /**
                         * While isRunning, run() advances progress once per frame and skips
                         * rendering for progress 0 to 10, so the overlay paints over the last
                         * frame drawn.
                         */
                        public Transition overlay;

                        public static volatile boolean paused;

                        /**
                         * A new array is created on each press. The loop replaces it with whatever
                         * the handlers return, and null means the press has been consumed.
                         */
                        public static volatile int[] pointerPos;

                        /**
                         * -1 means idle. While it is 0 or more, key and pointer input is ignored.
                         * sendCommand() sets it to 60 or 201. While it is positive, run() draws a
                         * timer and adds 5 each frame, wrapping to 5 once it passes
                         * screenWidth+60.
                         */
                        public static int messageTimer;

                        /**
                         * 0 to 2 shows a frame of the tap flash, and paint() increments it. Values
                         * of 3 or more, such as the starting 1000, show nothing.
                         */
                        public static int flashFrames;

                        public static String lastString;

                        public static InputForm stateHolder;

                        public static GameView gameView;

                        public LoginScene homeScreen;

                        /**
                         * Each frame run() calls encode(messages) on it first. A non-zero result
                         * skips this screen's input transforms and gameView.processMessages for
                         * that frame.
                         */
                        public static Renderer currentScreen;

                        /**
                         * True between a press and its release. swipeState only advances while
                         * this is set.
                         */
                        public static volatile boolean keyHeld;

                        /**
                         * Last press position. It is the centre of the 12x12 tap flash.
                         */
                        public static volatile int pointerX;

                        public static volatile int pointerY;

                        /**
                         * Incoming text queue read by currentScreen.encode and
                         * gameView.processMessages. sendCommand() also adds replies that it
                         * answers locally.
                         */
                        public static Vector messages;

                        /**
                         * Created by sendCommand() when it is null and commands are queued.
                         * sendLogin() and the end of run() set it back to null so a fresh thread
                         * can be started.
                         */
                        public static NetworkThread proxyThread;

                        /**
                         * Persistent key/value settings. loadResourceLists() puts defaults in,
                         * loadSettings() overwrites them from the record store, and saveSettings()
                         * writes all of them back.
                         */
                        public static KeyValueStore settings;

                        /**
                         * Looked up before settings for credentials and for 0x1C commands, so its
                         * values win over stored ones.
                         */
                        public static KeyValueStore sessionCache;

                        public static Random random;

                        /**
                         * Position of the last press that started a possible double tap. A press
                         * within 5 pixels on each axis and within 10 frames sets doubleTap.
                         */
                        public static volatile int[] lastClickPos;

                        public static volatile boolean doubleTap;

                        /**
                         * Frames since the last single press. run() stops counting at 21, and it
                         * starts at 1000 so the first press cannot count as a double tap.
                         */
                        public static volatile int clickTimer;

                        public static byte mode;

                        /**
                         * Map cache of up to 16 entries. sendMapList() reports its keys, and
                         * sendLogin() clears it.
                         */
                        public static KeyValueStore cache;

                        public static Image screenBuffer;

        /**
         * The text from its first '#' on names the section that sendCommand() looks up in the
         * "newproxy" setting.
         */
        public static String startupArgs;

        /**
         * Outgoing command queue. sendCommand() appends to it and sendLogin() empties it.
         */
        public static Vector logLines;

                        /**
                         * Tokens marked 's' in the last section read by parseSection().
                         */
                        public static String[] itemTexts;

                        /**
                         * Defaults to 2 and is replaced by the "setting" value at startup. Login
                         * progress text is drawn only when it is above 1.
                         */
                        public static int settingLevel;

                        /**
                         * Tokens marked 'h' in the last section read by parseSection().
                         */
                        public static String[] replyItems;

                        public static volatile long sessionId;

                        /**
                         * Sections 0 to 3 of the resource list file fill these four arrays in
                         * order.
                         */
                        public static String[] mainMenuItems;

                        public static String[] subMenuItems;

                        public static String[] itemNames;

                        public static String[] tabNames;

                        /**
                         * Images loaded by name through getCachedImage(), so each "/csys" image is
                         * read and decoded once.
                         */
                        public static KeyValueStore imageCache;

                        /**
                         * hour and minute come from the wall clock in UTC shifted by 8 hours, and
                         * run() updates them every frame.
                         */
                        public static int minute;

                        public static int hour;

                        /**
                         * Stack managed by pushState(). Entries may carry a "(g:" marker followed
                         * by a level character.
                         */
                        public static Stack commandStack;

                        public Vector cachedItems;

                        public static boolean loaded;

                        public static Image cornerImage;

                        public static Image cardImages;

                        public static boolean ready;

                        /**
                         * sendMapList() stores pendingBytes in cache under this name and then
                         * clears both fields.
                         */
                        public static String pendingKeyName;

                        public static byte[] pendingBytes;

                        public static KeyValueStore textCache;

                        public static boolean dirty;

                        public static boolean flagOne;

                        /**
                         * Counts down by one per frame while the message timer runs. It is shown
                         * as a percentage of 1000, and it becomes -1 when the timer is not
                         * positive.
                         */
                        public static int loginProgress;

                        public static String lastId;

                        /**
                         * paint() shakes the screen for shakeFrames repaints after waiting
                         * shakeDelay repaints. shakeX and shakeY hold the current offset.
                         */
                        public static int shakeFrames;

                        public static int shakeDelay;

                        public static int shakeX;

                        public static int shakeY;

                        /**
                         * Setting this ends the loop in run() at the start of the next frame.
                         */
                        public static boolean exitRequested;

                        public static int tickSlot;

                        public static volatile byte[] packetBuffer;

                        /**
                         * Labels of the 12 touch keypad cells, six per row, in the order
                         * handleKeypadTouch() tests them.
                         */
                        public static int[] keyCodes;

                        /**
                         * -1 means idle. It is set to 1 when '*' (42) is pressed and then grows by
                         * one per frame while held. A release before it reaches 10 counts as a
                         * tap, and at 14 run() treats the hold as long and resets it.
                         */
                        public static int swipeState;

                        /**
                         * handleKeypadTouch() sets this to 42 when the '*' cell is touched, so
                         * pointerReleased() knows to finish the tap check.
                         */
                        public static int swipeKey;

                        /**
                         * Included in the alert text when run() fails.
                         */
                        public static String errorTag;

    static {
        // The same "bb" tag is passed to the record store and resource calls below.
        MultiME.classLoaded("bb");
        messages = new Vector();
        logLines = new Vector();
        // -1 keeps the countdown hidden.
        countdown = -1;
        lastClickPos = new int[2];
        // Large starting values keep the double-tap test, the drag counter and the tap flash
        // inactive until the first press.
        clickTimer = 1000;
        idleTicks = 1000;
        flashFrames = 1000;
        cache = new KeyValueStore(16);
        lastString = "";
        // -1 lets input through. Any value of 0 or more blocks it.
        messageTimer = -1;
        settingLevel = 2;
        buttonColors = new int[]{12900056, 2700353, 13756650, 2700609};
        sessionId = 1L;
        textCache = new KeyValueStore(20);
        exitRequested = false;
        tickSlot = 0;
        // Character codes, so keyCodes[10] is 42 ('*') and keyCodes[11] is 35 ('#').
        keyCodes = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#'};
        swipeState = -1;
    }

    public GameCanvas(FakeMIDlet midlet, FakeDisplay display) {
        // Full-screen mode frees the whole canvas. The touch keypad checks in handleKeypadTouch()
        // test rows just below y=320.
        setFullScreenMode(true);
        overlay = new Transition();
        // A fresh store is created here. run() later fills it from the resource lists and the
        // record store.
        settings = new KeyValueStore();
        sessionCache = new KeyValueStore();
        this.midlet = midlet;
        GameCanvas.display = display;
        instance = this;
        currentDisplayable = this;
        // MIDP constants: face system (0), plain style (0), small size (8).
        font =  (Font.getFont(0, 0, 8));
        fontHeight = font.getHeight();
        // Fixed layout size. screenBuffer and every clip reset use these values, not
        // getWidth()/getHeight().
        screenWidth = 240;
        screenHeight = 320;
        titleWidth = font.stringWidth("\u535a\u5b66");
        screenBuffer =  (Image.createImage(screenWidth, screenHeight));
        offscreenGraphics = screenBuffer.getGraphics();
        offscreenGraphics.setFont(font);
        imageCache = new KeyValueStore();
        logLines = new Vector();
        commandStack = new Stack();
        random = new Random();
        cachedItems = new Vector();
        // -1000 is the "no key" marker tested in run().
        pendingKey = -1000;
        packetBuffer = new byte[4];

        // loadImage() returns null when a resource is missing or cannot be decoded, so any of
        // these fields may be null.
        pointerIcon = loadImage("p");
        arrowImage = loadImage("arr");
        slotIcon = loadImage("ico");
        numberImage = loadImage("num");
        signImage = loadImage("si");
        cornerImage = loadImage("corner1");
        rollImage = loadImage("roll");
        cardImages = loadImage("cardArr");

        // The thread starts last, so every field above is set before run() reads them.
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        // The shake waits until shakeDelay has counted down to 0.
        if(shakeDelay>0) {
            shakeDelay--;
        } else {
            if(shakeFrames > 0) {
                shakeFrames--;
                // The old offset is undone first, so the net shift each repaint is the new offset
                // minus the previous one.
                g.translate(-shakeX, -shakeY);
                // nextInt()%4 can be negative, so each offset falls between -3 and 3.
                shakeX = random.nextInt()%4;
                shakeY = random.nextInt()%4;
                // On the last shake frame both offsets become 0 and only the undo shift applies.
                if(shakeFrames != 0) {
                    g.translate(shakeX, shakeY);
                } else {
                    shakeX=0;
                    shakeY=0;
                }
            }
        }
        // Anchor 20 is TOP|LEFT. The whole frame comes from the buffer that the loop thread drew.
        g.drawImage(screenBuffer, 0, 0, 0);
        // The transition is painted on top of the buffer, which run() stops refreshing during the
        // first frames of a transition.
        if(overlay.isRunning) {
            overlay.paint(g);
        }
        // Three repaints after a press show flash frames 0, 1 and 2.
        if(flashFrames<3) {
            g.setClip(pointerX-6, pointerY-6, 12, 12);
            // The clip is a 12x12 box around the press. Shifting the strip left by 12 pixels per
            // frame shows one cell: at flashFrames 2 the strip starts 24 pixels left of the box.
            int iconX = (pointerX-6) - flashFrames * 12;
            g.drawImage(pointerIcon, iconX, pointerY-6, 20);
            flashFrames++;
        }
    }

    public void keyPressed(int keyCode) {
        // Key events go to a global dispatcher. The canvas's own key handling is in __keyPressed
        // and __keyReleased below.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public final void pointerPressed(int x, int y) {
        // Presses are dropped while the message timer runs, before the first loop frame, and while
        // paused.
        if (GameCanvas.messageTimer >= 0 || GameCanvas.frameCounter <= 0 || GameCanvas.paused) {
            return;
        }
        GameCanvas.pointerPos = new int[2];
        GameCanvas.pointerPos[0] = x;
        GameCanvas.pointerPos[1] = y;
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        // dragPos shares this array, so handlers that change pointerPos in place also change the
        // drag position.
        GameCanvas.dragPos = GameCanvas.pointerPos;
        GameCanvas.keyHeld = true;
        GameCanvas.idleTicks = 0;
        int dx = Math.abs(GameCanvas.pointerPos[0] - GameCanvas.lastClickPos[0]);
        // Example: a press at (100,200) records the point and sets clickTimer to 0. A second press
        // at (103,198) within 10 frames gives differences of 3 and 2, so it is a double tap and
        // the recorded point stays the same.
        if (dx <= 5 && Math.abs(GameCanvas.pointerPos[1] - GameCanvas.lastClickPos[1]) <= 5 && GameCanvas.clickTimer <= 10) {
            GameCanvas.doubleTap = true;
        } else {
            GameCanvas.lastClickPos[0] = GameCanvas.pointerPos[0];
            GameCanvas.lastClickPos[1] = GameCanvas.pointerPos[1];
            GameCanvas.doubleTap = false;
            GameCanvas.clickTimer = 0;
        }
        GameCanvas.flashFrames = 0;
    }

    public final void pointerReleased(int x, int y) {
        GameCanvas.keyHeld = false;
        GameCanvas.dragPos = null;
        // Only touches that began on the '*' keypad cell finish here.
        if (GameCanvas.swipeKey == 42) {
            // With one increment per frame while held, a release before swipeState reaches 10 is a
            // short tap. Longer holds are handled in run().
            if (GameCanvas.swipeState < 10 && GameCanvas.swipeState > 0) {
                // Battle screens take the tap directly. Other screens receive it through gameView.
                if (GameCanvas.currentScreen instanceof PetBattleScreen) {
                    GameCanvas.currentScreen.transform(42);
                } else {
                    GameCanvas.gameView.handleKey(42);
                }
            }
            GameCanvas.swipeKey = -1;
            GameCanvas.swipeState = -1;
        }
    }

    public static boolean isInside(int[] pos, int x, int y, int width, int height) {
        // Both edges count, so a width of 50 covers 51 pixels.
        return pos[0] >= x && pos[0] <= x + width && pos[1] >= y && pos[1] <= y + height;
    }

    public static boolean isInLeftButton(int[] pos) {
        // A 50x30 box at the bottom-left corner, starting fontHeight+5 pixels above the bottom
        // edge.
        return GameCanvas.isInside(pos, 0, GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 50, 30);
    }

    public static boolean isInRightButton(int[] pos) {
        // The same box as the left button, placed at the right edge.
        return GameCanvas.isInside(pos, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - GameCanvas.fontHeight - 5, 50, 30);
    }

    public static boolean handleKeypadTouch(Renderer renderer) {
        // Cells are 40x30 and sit in two rows of six starting at y=screenHeight, just below the
        // drawing area. Example: a press at (85,335) first matches i=2, so it is '3'.
        for(int i=0; i<keyCodes.length; i++) {
            int y;
            if(i < 6) {
                y=0;
            } else {
                y=30;
            }
            // pointerPos must be non-null here. On a shared edge, isInside matches the cell with
            // the lower index first.
            if(!isInside(pointerPos, 0+i%6*40, GameCanvas.screenHeight+y, 40, 30)) {
                continue;
            }
            int key = keyCodes[i];
            // '*' does not send a key right away. It starts the tap/hold timer that
            // pointerReleased() and run() finish.
            if(i==10) { // star key
                swipeKey = key;
                swipeState=1;
                if(currentScreen instanceof PetBattleScreen) {
                    gameView.handleKey(key);
                }
            } else if(i==11) {
                gameView.handleKey(key);
            } else {
                renderer.transform(key);
            }
            // Clearing the press stops the loop from handling it again as an ordinary pointer
            // event.
            pointerPos = null;
            return true;
        }
        return false;
    }

    public static void setDisplay(Displayable displayable) {
        display.setCurrent(displayable);
        // Recorded so run() can tell whether the canvas is showing.
        currentDisplayable = displayable;
    }

    public static boolean saveSettings() {
        RecordStore rs = null;
        try {
            // The store is created on first use. All settings live in record 1.
            rs = MultiME.openRecordStore("ndshx", true, "bb");
            byte[] outData = new byte[0];
            Enumeration keys = GameCanvas.settings.keys();
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                // Values must be Strings. Any other type throws here, and the whole save then
                // returns false.
                String value = (String)settings.get(key, GameCanvas.frameCounter);
                String key_value = key+":"+value;
                byte[] bytes = key_value.getBytes("UTF-8");
                // The buffer grows by one line at a time: each pair adds its UTF-8 bytes plus a
                // trailing newline (10).
                byte[] prev = new byte[outData.length+bytes.length+1];
                System.arraycopy(outData, 0, prev, 0, outData.length);
                System.arraycopy(bytes, 0, prev, outData.length, bytes.length);
                prev[prev.length-1]= 10;
                outData = prev;
            }
            // The first save adds record 1, and later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(outData, 0, outData.length);
            } else {
                rs.setRecord(1, outData, 0, outData.length);
            }
        }
        catch(Exception e) {
            // Any failure is reported as false. The store is still closed in finally.
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            }catch(Exception ignored) { }
        }
        return true;
    }

    public static void loadSettings() {

        RecordStore rs = null;

        // The store is created if it is missing, so it can be filled before the constructor runs.
        // Loaded keys overwrite entries already present.
        if(settings==null) {
            settings = new KeyValueStore();
        }

        try {
            rs = MultiME.openRecordStore("ndshx", true, "bb");
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                int old = 0;
                // Lines end at byte 10. Empty lines are skipped, and bytes after the last newline
                // are not read.
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 10) {
                        if (i > old) {
                            byte[] key_value = new byte[i - old];
                            System.arraycopy(data, old, key_value, 0, key_value.length);
                            String key_value_1 = new String(key_value, "UTF-8");
                            // The key ends at the first colon, so values may contain colons but
                            // keys may not.
                            int colonIndex = key_value_1.indexOf(":");
                            settings.put(key_value_1.substring(0, colonIndex), key_value_1.substring(colonIndex + 1));
                        }
                        old = (i + 1);
                    }
                }
            }
        }
        catch(Exception e) {
            // Errors are only printed. Entries loaded before the failure remain in settings.
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            }catch(Exception ignored) { }
        }
    }

    public static byte[] readResource(String name) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // The resource is looked up relative to the canvas class, so instance must already be
            // set.
            inputStream =  MultiME.getResourceAsStream(GameCanvas.instance.getClass(), name, "bb");
            outputStream = new ByteArrayOutputStream();
            int len;
            // Copies the stream through a 1 KB buffer until end of stream.
            while ( (len = inputStream.read(buffer) ) != -1) {
                outputStream.write(buffer, 0,len);
            }
            byte[] data = outputStream.toByteArray();
            return data;
        } catch(Exception e) {
            // Any failure, including a resource that cannot be found, gives null, so callers must
            // check for it.
            return null; }
        }

        private static void loadResourceLists()
            throws Exception {
                byte[] data = readResource("/t/list.dat");
                // Resource files are stored XOR-chained. The seed is the low byte of the file
                // length.
                GameCanvas.xorChain(data, (byte)(data.length & 0xFF));
                int start = 0;
                Vector entries = new Vector();
                int count = 0;
                while (start < data.length) {
                    int pos;
                    // Scans to the next newline or to the end of the data. pos == start means an
                    // empty line.
                    for (pos = start; (pos < data.length) && (data[pos] != 10); pos++) {
                    }

                    if (pos == start) {
                        // an empty line ends the current section
                        start++;
                        // A section ends at an empty line. Lines after the last empty line are
                        // never copied anywhere.
                        if (count == 0) {
                            mainMenuItems = new String[entries.size()];
                            entries.copyInto(mainMenuItems);
                        } else if (count == 1) {
                            subMenuItems = new String[entries.size()];
                            entries.copyInto(subMenuItems);
                        } else if (count == 2) {
                            // 28 more slots follow the listed names. With 51 listed names they are
                            // named "x0" to "x27".
                            itemNames = new String[entries.size() + 28];
                            entries.copyInto(itemNames);
                            for (int k = entries.size(); k < itemNames.length; k++) {
                                itemNames[k] = "x" + (k - 51);
                            }
                        } else if (count == 3) {
                            tabNames = new String[entries.size()];
                            entries.copyInto(tabNames);
                        } else if (count == 4) {
                            // Section 4 alternates key and value lines, which become default
                            // settings. run() loads stored settings afterwards, so stored values
                            // override these defaults.
                            for (int k = 0; k < entries.size(); k += 2) {
                                settings.put((String)entries.elementAt(k), (String)entries.elementAt(k + 1));
                            }
                        }
                        entries.removeAllElements();
                        // Sections after the fifth are read but not used.
                        count++;
                        continue;
                    }

                    int len = pos - start;
                    byte[] entryData = new byte[len];
                    System.arraycopy(data, start, entryData, 0, entryData.length);
                    String entry = new String(entryData, "UTF-8");
                    entries.addElement(entry);
                    // A final line with no newline is still added, because pos stops at the end of
                    // the data.
                    start = pos + 1;
                }
            }

            public static Image loadImage(String name) {
                try {
                    // Images live under "/csys" with a ".dat" suffix and are XOR-chained like the
                    // other resources.
                    String resName = "/csys/" + name + ".dat";
                    byte[] data = readResource(resName);
                    xorChain(data, (byte)(data.length & 0xFF));
                    return Image.createImage(data, 0, data.length);
                }
                catch(Exception e) {
                }
                return null;
            }

            public static Image getCachedImage(String name) {
                Image cached = (Image)GameCanvas.imageCache.get(name, GameCanvas.frameCounter);
                if(cached==null) {
                    // On a miss the image is loaded and stored under its name, so later calls skip
                    // the file read.
                    cached = loadImage(name);
                    GameCanvas.imageCache.put(name, cached);
                }
                return cached;
            }

            public static void sendMapList() {
                StringBuffer names = new StringBuffer();
                Enumeration keys = cache.keys();
                // Produces a comma-separated list of cache keys in enumeration order. Keys a and b
                // with pending name c give "#maps 60 a,b,c" when "#maps" is not set.
                while(keys.hasMoreElements()) {
                    names.append((String)keys.nextElement());
                    names.append(",");
                }
                // If the pending name is already cached, the list ends with a trailing comma
                // instead.
                if(!cache.containsKey(pendingKeyName)) {
                    names.append(pendingKeyName);
                }
                // The pending data is stored only after the list is built.
                cache.put(pendingKeyName, pendingBytes);
                String res = (String)settings.get("#maps", GameCanvas.frameCounter);
                if(res==null) {
                    // "60" is the default when no "#maps" setting exists. sendLogin() uses the
                    // same default.
                    res="60";
                }
                sendCommand("#maps "+res+" "+names.toString());
                pendingKeyName = null;
                pendingBytes = null;
            }

            public final void drawSlotIcon(Graphics g, int x, int y, int index) {
                // Negative indexes draw nothing.
                if(index<=-1) {
                    return;
                }
                g.setClip(x, y, 16, 16);
                // Cells run 9 per row. Index 20 is column 2, row 2, so the sheet is shifted 32
                // pixels left and 32 pixels up.
                g.drawImage(slotIcon, x-index%9*16, y-index/9*16, 20);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            public final void drawSignIcon(Graphics g, int x, int y, int index) {
                // The clip is left on this 9x9 cell, so callers must reset it before drawing
                // elsewhere.
                g.setClip(x, y, 9, 9);
                g.drawImage(signImage, x-index*9, y, 20);
            }

            public final void drawArrowIcon(Graphics g, int x, int y, int index) {
                g.setClip(x, y, 17, 10);
                // Index 1 selects the first cell and index 0 the second.
                int column = 1-index;
                g.drawImage(arrowImage, x-column*17, y, 20);
            }

            public static int drawItemSprite(Graphics g, int x, int y, int itemId, int dir, boolean visual) {
                // Always returns 0. Nothing is drawn when visual is false.
                if(!visual) {
                    return 0;
                }
                // Id 0 means the player, drawn with the player's own sprite and current frame
                // data.
                if(itemId==0) {
                    Sprite sp = ResourceLoader.getSprite(MapScene2.player.spriteId);
                    if(sp!=null) {
                        sp.draw(g, MapScene2.player.frameData, x, y, 0, GameCanvas.frameCounter);
                    }
                } else {
                    Sprite sp = ResourceLoader.getSprite(itemId);
                    if(sp!=null) {
                        // Other items are drawn from a frame array holding the item id and
                        // direction, with the remaining fields 0.
                        int[] frame = new int[]{itemId, dir, 0, 0, 0, 0, 0};
                        sp.draw(g, frame, x, y, 0, GameCanvas.frameCounter);
                    }
                }
                return 0;
            }

            public final void drawCountBadge(Graphics g, int x, int y, int count) {
                // Count cells are 7x11 in the cached image "n5". The count is the cell index.
                g.setClip(x, y, 7, 11);
                Image img = (Image)getCachedImage("n5");
                g.drawImage(img, x-count*7, y, 20);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            public final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, boolean useDefaults) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Separate buttons sized to each label are drawn when either label is missing or
                // defaults are off. Otherwise one full-width bar holds both labels.
                if(leftLabel==null || rightLabel==null || !useDefaults) {
                    if(leftLabel != null) {
                        int width = GameCanvas.font.stringWidth(leftLabel);
                        // The button is 20 pixels wider than its label, and the label starts 10
                        // pixels in.
                        this.drawButtonFrame(g, 0, GameCanvas.screenHeight-(GameCanvas.fontHeight+7), width+20, GameCanvas.fontHeight+5);
                        g.setColor(0x140901);
                        GameCanvas.drawOutlinedText(g, leftLabel, 10, GameCanvas.screenHeight-(GameCanvas.fontHeight+5), 20);
                    }
                    if(rightLabel != null) {
                        int width = GameCanvas.font.stringWidth(rightLabel);
                        this.drawButtonFrame(g, GameCanvas.screenWidth-width-20, GameCanvas.screenHeight-(GameCanvas.fontHeight+7), width+20, GameCanvas.fontHeight+5);
                        g.setColor(0x140901);
                        GameCanvas.drawOutlinedText(g, rightLabel, GameCanvas.screenWidth-width-10, GameCanvas.screenHeight-(GameCanvas.fontHeight+5), 20);
                    }
                } else {
                    this.drawButtonFrame(g, 0, GameCanvas.screenHeight-(GameCanvas.fontHeight+10), GameCanvas.screenWidth, GameCanvas.fontHeight+5);
                    GameCanvas.drawOutlinedText(g, leftLabel, 8, GameCanvas.screenHeight-(GameCanvas.fontHeight+8), 20);
                    // Anchor 24 is TOP|RIGHT, so the right label ends 8 pixels from the edge.
                    GameCanvas.drawOutlinedText(g, rightLabel, GameCanvas.screenWidth-8, GameCanvas.screenHeight-(GameCanvas.fontHeight+8), 24);
                }
            }

            public final void fillTiled(Graphics g, String name, int x, int y, int w, int h) {
                // Fills in 32-pixel bands with the image drawn 2 pixels above each band. For h=70
                // that gives two full bands and then a 6-pixel band.
                int rows = h/32;
                for(int i=0; i<rows; i++) {
                    g.setClip(x, y, w, 32);
                    Image img = (Image)getCachedImage(name);
                    g.drawImage(img, x, y-2, 20);
                    // On screens wider than 176 pixels a second copy is drawn 176 pixels to the
                    // right to cover the rest of the width.
                    if(GameCanvas.screenWidth>176) {
                        g.drawImage(img, x+176, y-2, 20);
                    }
                    y+=32;
                }
                if(h%32!=0) {
                    g.setClip(x, y, w, h%32);
                    Image img = (Image)getCachedImage(name);
                    g.drawImage(img, x, y-2, 20);
                    if(GameCanvas.screenWidth>176) {
                        g.drawImage(img, x+176, y-2, 20);
                    }
                }

                // Resets the clip that the band drawing narrowed.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            /**
             * Colours of the four frame rings, outermost first, used by drawButtonFrame().
             */
            public static int[] buttonColors;

            public final void drawButtonFrame(Graphics g, int x, int y, int w, int h) {
                // The frame extends 2 pixels above and below the requested box.
                y-=2;
                h+=4;
                g.setClip(x, y, w, h);
                // The interior is tiled 3 pixels inside the frame edge.
                fillTiled(g, "touc", x+3, y+3, w-6, h-6);
                int i1 = x, t1 = y, w1 = w+1, h1 = h+1, aw = 17, ah = 12;
                // Each ring moves in by 1 pixel and shrinks by 2, with arc sizes going from 15x10
                // down to 9x4.
                for(int ring=0; ring<buttonColors.length; ring++) {
                    g.setColor(buttonColors[ring]);
                    w1 -= 2;
                    h1 -= 2;
                    aw -= 2;
                    ah -= 2;
                    TextTokenizer.drawRoundedFrame(g, i1++, t1++, w1, h1, aw, ah);
                }

                // Corner images are drawn last so they cover the ring ends.
                TextTokenizer.drawImageFrame(g, cornerImage, x, y, w, h);
            }

            public final void drawDigits(Graphics g, int x, int y, String digitStr, int offsetY, int align) {
                // A positive align right-aligns the text in a field of align*8 pixels. For align 5
                // and "42", x moves 24 pixels right.
                if(align > 0) {
                    int total = (align*8-digitStr.length()*8);
                    x+=total;
                }

                for(int pos=0; pos<digitStr.length(); pos++) {
                    char ch = digitStr.charAt(pos);
                    int i1 = x;
                    // Each character shows one 8x11 cell. offsetY picks the row of the number
                    // image.
                    g.setClip(i1, y, 8, 11);
                    if(ch>='0' && ch<='9') {
                        g.drawImage(numberImage, i1-8*(ch-48), y-11*offsetY, 20);
                    } else if(ch=='-') {
                        g.drawImage(numberImage, i1-8*10, y-11*offsetY, 20);
                    } else if(ch=='+') {
                        g.drawImage(numberImage, i1-8*11, y-11*offsetY, 20);
                    } else if(ch==':') {
                        g.drawImage(numberImage, i1-8*11, y-11*offsetY, 20);
                    }
                    // The pen moves 7 pixels, so neighbouring 8-pixel cells overlap by one column.
                    // Other characters leave a blank gap.
                    x += 7;
                }

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            public static void drawTextLine(Graphics g, int x, int y, String text, int color, int alignment) {
                // Clipped to one line of text across the full width.
                g.setClip(0, y, GameCanvas.screenWidth, GameCanvas.fontHeight);
                g.setColor(color);
                g.drawString(text, x, y, alignment);
            }

            private static boolean parseSection(String data, String server) {
                // The tag gets a trailing underscore. The section runs from after the tag to the
                // next '#' found from i+2 onward, or to the end of the data.
                if(!server.endsWith("_")) server+="_";

                int i = data.indexOf(server);
                if(i<0) {
                    return false;
                }
                // Example: data "#eu_|sA|hB#x" with server "#eu" gives the section "|sA|hB".
                int j = data.indexOf("#", i+2);
                if(j<0) j=data.length();
                String sub = data.substring(i+server.length(), j);

                Vector sEntries = new Vector();
                Vector hEntries = new Vector();

                String value;
                TextTokenizer.init(sub, 0, "|");
                while( (value=TextTokenizer.nextToken()) != null) {
                    // The first character of each token selects its list. Tokens starting with
                    // anything other than 's' or 'h' are dropped.
                    char mark = value.charAt(0);
                    value = value.substring(1);
                    if(mark=='s') {
                        sEntries.addElement(value);
                    } else if(mark=='h') {
                        hEntries.addElement(value);
                    }
                }

                // Both arrays are replaced even when the section holds no tokens.
                replyItems = new String[hEntries.size()];
                hEntries.copyInto(replyItems);
                itemTexts = new String[sEntries.size()];
                sEntries.copyInto(itemTexts);

                return true;
            }

            public static void sendCommand(String command) {
                char mark = command.charAt(0);

                // 0x1B marks a local message: the text after the marker goes to messages and
                // nothing is queued.
                if(mark==(char)0x1b) {
                    if(command.length()>1) {
                        messages.addElement(command.substring(1));
                    }
                    return;
                }


                // 0x1C asks for a cached reply. sessionCache is checked first, then settings. A
                // hit is answered locally, and a miss queues "cache <key>".
                if(mark==0x1C) {
                    String response = (String)sessionCache.get(command.substring(1), frameCounter);
                    if(response==null) {
                        response = (String)settings.get(command.substring(1), frameCounter);
                    }
                    if(response == null) {
                        logLines.addElement("cache "+command.substring(1));
                        messageTimer=60;
                    } else {
                        messages.addElement(response);
                        return;
                    }
                } else if(mark==(char)0x7E) {
                    command = command.substring(1);
                    logLines.addElement(command);
                    messageTimer=60;
                } else if(mark==(char)0x60) {
                    command = command.substring(1);
                    logLines.addElement(command);
                    messageTimer=201;
                } else {
                    // Commands with no prefix are queued as they are and leave the timer
                    // unchanged.
                    logLines.addElement(command);
                }
                // A network thread is started only when none exists, so commands queued while one
                // runs wait in logLines.
                if( proxyThread==null && logLines.size()>0) {
                    String proxyList = (String)settings.get("newproxy", frameCounter);
                    // j must be greater than 0: a '#' at the start of startupArgs, or no '#' at
                    // all, skips the section lookup.
                    int j = startupArgs == null ? -1 : startupArgs.indexOf("#");
                    // parseSection() runs here for its side effect of filling replyItems and
                    // itemTexts. A thread is started whether or not the section is found.
                    if(j <= 0 || !GameCanvas.parseSection(proxyList, startupArgs.substring(j))) {
                        proxyThread = new NetworkThread();
                        proxyThread.start();
                        return;
                    }

                    proxyThread = new NetworkThread();
                    proxyThread.start();
                }
            }

            public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
                // Black copies offset by one pixel left, right, up and down outline the white text
                // drawn on top.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.drawString(text, x-1, y, anchor);
                g.drawString(text, x+1, y, anchor);
                g.drawString(text, x, y-1, anchor);
                g.drawString(text, x, y+1, anchor);
                g.setColor(0xffffff);
                g.drawString(text, x, y, anchor);
            }

            /** Shows the splash image, loads resources and settings, then runs the main loop. */
            public final void run() {
                String key;
                try {
                    // Splash: the image "first" is centred 19 pixels above the middle and shown
                    // for one second.
                    offscreenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Image logo = loadImage("first");
                    offscreenGraphics.drawImage(logo, GameCanvas.screenWidth/2-logo.getWidth()/2, GameCanvas.screenHeight/2-logo.getHeight()/2-19, 20);
                    instance.repaint();
                    serviceRepaints();
                    Thread.sleep(1000L);
                    // Lists come before settings, so stored settings replace the defaults from the
                    // list file.
                    loadResourceLists();
                    GameCanvas.loadSettings();
                    if((key = (String)settings.get("setting", GameCanvas.frameCounter))!=null) {
                        settingLevel = Integer.parseInt(key);
                    }
                    // These are created only now, so input handlers that read gameView must not
                    // run before this point. Their frameCounter check makes sure of that.
                    gameView = new GameView();
                    homeScreen = new LoginScene();
                    currentScreen = homeScreen;
                    while(!exitRequested) {
                        // Caps the double-tap timer at 21 so it cannot keep growing.
                        if(GameCanvas.clickTimer<=20) {
                            GameCanvas.clickTimer++;
                        }
                        if(GameCanvas.dragPos!=null) {
                            GameCanvas.idleTicks++;
                        } else {
                            GameCanvas.idleTicks=0;
                        }
                        if(swipeState>0) {
                            if(keyHeld) {
                                swipeState++;
                            }
                            // Holding '*' for 14 frames counts as a long hold. Outside battle
                            // screens it sends "lltz client".
                            if(swipeState>=14) {
                                if(!(currentScreen instanceof PetBattleScreen)) {
                                    sendCommand("lltz client");
                                }
                                swipeState=-1;
                            }
                        }
                        GameCanvas.frameCounter++;
                        long startTime = System.currentTimeMillis();
                        // Minutes since the epoch modulo 1440 give the UTC minute of the day. For
                        // example, 930 (15:30) gives hour (15+8)%24 = 23 and minute 30.
                        int minuteOfDay = (int)(startTime/60000L)%1440;
                        GameCanvas.hour = (minuteOfDay/60+8)%24;
                        GameCanvas.minute = minuteOfDay%60;
                        byte status = 0;
                        // The pointer is handled while a press is pending or the pointer is still
                        // held.
                        if(GameCanvas.pointerPos!=null || GameCanvas.dragPos != null) {
                            GameCanvas.pointerPos = gameView.handlePointer(GameCanvas.pointerPos);
                        }

                        if(pendingKey!=-1000) {
                            pendingKey = gameView.handleKey(pendingKey);
                        }

                        if(currentScreen!=null) {
                            // encode runs every frame. Only a zero status lets the screen take
                            // input and lets gameView process messages.
                            status = currentScreen.encode(messages);
                            if(status == 0) {
                                pointerPos = currentScreen.transformAll(pointerPos);
                            }
                            if(status == 0) {
                                pendingKey = currentScreen.transform(pendingKey);
                            }
                        }

                        if(status == 0) {
                            gameView.processMessages(messages);
                        }
                        if(currentDisplayable == this) {
                            // The first 11 frames of a transition skip rendering and keep the old
                            // buffer behind the overlay.
                            if(overlay.isRunning && overlay.progress<=10) {
                            } else {
                                offscreenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                if(currentScreen != null) {
                                    currentScreen.render(offscreenGraphics);
                                }
                                gameView.render(offscreenGraphics);
                            }
                            String temp = "";
                            if(GameCanvas.messageTimer > 0) {
                                // The timer is drawn at x=49, 70 pixels above the bottom.
                                Transition.drawTimer(offscreenGraphics, 49, GameCanvas.screenHeight-70, GameCanvas.messageTimer);
                                GameCanvas.messageTimer = GameCanvas.messageTimer+5;
                                if(GameCanvas.messageTimer > GameCanvas.screenWidth+60) {
                                    GameCanvas.messageTimer = 5;
                                }
                                if((GameCanvas.loginProgress>=0)&&(GameCanvas.settingLevel>1)) {
                                    // Above 133 a fixed message is shown. Otherwise the text is a
                                    // fixed prefix plus 100*progress/1000, so progress 500 shows
                                    // 50.
                                    if(GameCanvas.loginProgress>133) {
                                        temp = "\u518d\u6b21\u5c1d\u8bd5\u767b\u5f55\uff01";
                                    } else {
                                        if(GameCanvas.loginProgress>=0) {
                                            int percent = 100*GameCanvas.loginProgress/1000;
                                            temp = "\u767b\u5f55\u4e2d...."+percent;
                                        }
                                    }
                                    GameCanvas.drawOutlinedText(offscreenGraphics, temp, GameCanvas.screenWidth/2, GameCanvas.screenHeight*3/4+6, 17);
                                    if(GameCanvas.loginProgress > 0) {
                                        GameCanvas.loginProgress = GameCanvas.loginProgress-1;
                                    }
                                }

                                if(countdown>=0) {
                                    // countdown/10 turns frames into seconds, so 25 shows "2".
                                    GameCanvas.drawOutlinedText(offscreenGraphics, ""+countdown/10, GameCanvas.screenWidth/2, GameCanvas.screenHeight*3/4+6, 17);
                                    countdown--;
                                }
                            } else {
                                // When the timer is not running, login progress and the countdown
                                // are switched off.
                                GameCanvas.loginProgress = -1;
                                countdown=-1;
                            }
                        }

                        instance.repaint();
                        serviceRepaints();
                        if(overlay.isRunning) {
                            overlay.progress++;
                        }
                        long elapsed = System.currentTimeMillis()-startTime;
                        // Each frame lasts at least 100 ms. A slow frame still sleeps 10 ms so
                        // input threads get time.
                        if(elapsed < 100L) {
                            Thread.sleep(100L-elapsed);
                        } else {
                            Thread.sleep(10L);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Alert alert = new Alert("show");
                    // -2 is Alert.FOREVER, so the alert stays until it is dismissed.
                    alert.setTimeout(-2);
                    alert.setString("  Core.run error: "+errorTag+"   "+e.toString());
                    display.setCurrent(alert, this);

                }
                // Reached after exitRequested or an error. The network thread reference is dropped
                // before the MIDlet ends.
                GameCanvas.proxyThread = null;
                midlet.notifyDestroyed();
            }

            public static void sendLogin() {
                String lastID = GameCanvas.lastId;
                if(lastID==null) {
                    lastID = "";
                }
                // Dropping the thread reference makes the sendCommand() below start a new
                // NetworkThread.
                GameCanvas.proxyThread = null;
                gameView.enabled = false;
                cache.clear();
                logLines.removeAllElements();
                gameView.loaded = false;
                // Credentials come from sessionCache first, then from stored settings. If either
                // is missing, a "new" request is sent instead.
                String usr = (String)sessionCache.get("usr", 0);

                if(usr == null) {
                    usr = (String)GameCanvas.settings.get("usr", 0);
                }

                String pwd = (String)sessionCache.get("pwd", 0);
                if(pwd == null) {
                    pwd = (String)GameCanvas.settings.get("pwd", 0);
                }

                // Built from the version string, the "ver" setting and gameView.status.latestId,
                // joined by 0x1D separators.
                String versionInfo = GameCanvas.getVersionString(null)+"."+((String)GameCanvas.settings.get("ver", GameCanvas.frameCounter))+"\u001d"+gameView.status.latestId;
                    String newPrefix = "new";
                    String command;
                    if(usr==null || pwd==null) {
                        command = newPrefix+" "+LoginScene.loginMode;
                    } else {
                        // Username and password are joined by 0x1F and followed by 0x1E and "ds".
                        command = usr+"\u001f"+pwd+"\u001eds";
                    }

                    String idPart = versionInfo+"\u001d";
                    // The flag is 0 when there is no last id, or when both the id and the user
                    // match those saved last time. Otherwise it is 1.
                    if(lastID==null || lastID.equals("") || lastID.equals(GameCanvas.settings.get("lastID", GameCanvas.frameCounter)) && usr.equals(GameCanvas.settings.get("lastUsr", GameCanvas.frameCounter))) {
                        idPart += "0";
                    } else {
                        idPart += "1";
                    }

                    // A non-empty id is saved together with its user for the next comparison.
                    if(!"".equals(lastID)) {
                        GameCanvas.settings.put("lastID", lastID);
                        GameCanvas.settings.put("lastUsr", usr);
                    }

                    // After the defaulting above lastID is non-null, so the "|" part is always
                    // added, empty when no id is known.
                    if(lastID != null) {
                        idPart = idPart+"|"+lastID;
                    }

                    command = command+"\n"+idPart;
                    String res = (String)settings.get("#maps",GameCanvas.frameCounter);
                    if(res==null) {
                        res="60";
                    }
                    // The request has four lines: credentials, id info, "#maps <n>" and "#chs".
                    command = command+"\n#maps "+res+"\n#chs";
                    lastString = "";
                    pendingFlag = 0;
                    // The command has no prefix, so sendCommand() queues it as it is. The timer is
                    // then started here.
                    sendCommand(command);
                    messageTimer=60;
                }

                public static String getVersionString(String nv) {
                    byte[] data = GameCanvas.readResource("/csys/ver.dat");
                    // The version file is XOR-chained like the others and is decoded with the
                    // platform default charset.
                    xorChain(data, (byte)(data.length&0xFF));
                    String text = new String(data).trim();
                    int dots = 0;
                    int fourthDot = -1;
                    int fifthDot = -1;
                    for(int pos = 0; pos<text.length(); pos++) {
                        // 46 is '.'. Only the fourth and fifth dots are recorded.
                        if(text.charAt(pos) != 46) {
                            continue;
                        }

                        ++dots;
                        if(dots == 4) {
                            fourthDot = pos;
                        }

                        if(dots == 5) {
                            fifthDot = pos;
                            break;
                        }
                    }
                    if(nv!=null) {
                        GameCanvas.settings.put("uaver", nv);
                    }

                    // The "uaver" setting replaces one field. With nv given, it is stored first.
                    String uaVersion = (String)GameCanvas.settings.get("uaver", dots);

                    String version;
                    // Example: "1.2.3.4.5.6" with uaver "9" has its fourth dot at 7 and fifth at
                    // 9, giving "1.2.3.4.9.6". With only four dots, the tail after the fourth dot
                    // is replaced. With fewer, ".uaver" is appended.
                    if(fourthDot>0 && fifthDot > 0) {
                        version=text.substring(0, fourthDot)+"."+uaVersion+text.substring(fifthDot);
                    } else {
                        if(fourthDot>0 && fifthDot < 0) {
                            version=text.substring(0, fourthDot)+"."+uaVersion;
                        } else {
                            version = text+"."+uaVersion;
                        }
                    }

                    return version;
                }

                public static byte[] decodeBytes(byte[] bs) {
                    // Each output byte is the input XORed with the previous output, starting from
                    // the length byte. This is the inverse of xorChain(): xorChain(decodeBytes(b),
                    // (byte)b.length) gives back b.
                    byte prev = (byte)(bs.length & 0xFF);
                    for(int k=0; k<bs.length; k++) {
                        bs[k]=(byte)(bs[k]^prev);
                        prev=bs[k];
                    }

                    return bs;
                }

                /** Reverses the chained XOR applied to resource files, in place. */
                public static void xorChain(byte[] bs, byte prev) {
                    // Runs from the end so each byte is XORed with its still-encoded predecessor.
                    // Example: seed 3 and [5,7,1] become [6,2,6].
                    for(int k=bs.length-1; k>0; k--) {
                        bs[k]=(byte)(bs[k]^bs[k-1]);
                    }
                    if(bs.length>0) {
                        bs[0]=(byte)(bs[0]^prev);
                    }
                }

                public static void pushState(String command, char level) {
                    // An empty stack, or a command at level 'a', leaves the new command as the
                    // only entry.
                    if(commandStack.empty()) {
                        commandStack.addElement(command);
                        return;
                    }

                    if(level=='a') {
                        commandStack.removeAllElements();
                        commandStack.addElement(command);
                        return;
                    }

                    int level1;
                    do {
                        if(commandStack.empty()) {
                            commandStack.push(command);
                            return;
                        }
                        String top = (String)commandStack.peek();
                        // An entry's level is the character after "(g:", or 'a' when there is no
                        // marker.
                        int marker = top.indexOf("(g:");
                        if(marker != -1) {
                            level1 = top.charAt(marker+3);
                        } else {
                            level1 = 97;
                        }
                        // A higher level is pushed on top, an equal level replaces the top, and a
                        // lower level pops and tests again. Example: levels [b,d] plus a new 'c'
                        // pop 'd', then push above 'b', giving [b,c].
                        if(level>level1) {
                            commandStack.push(command);
                        } else if(level == level1) {
                            commandStack.pop();
                            commandStack.push(command);
                        } else {
                            commandStack.pop();
                        }
                    } while(level < level1);
                }

                /** Load a sprite definition (.spt) for the given sprite id. */
                public static Sprite loadSprite(int id) {
                    // Sprite data is passed on without the XOR decoding that loadImage() uses.
                    byte[] data = readResource("/c/" + id + ".spt");
                    if(data != null) {
                        return new Sprite(id, data);
                    }
                    return null;
                }

                /** Loads the frame set (.img) for the given id, or returns null if it is missing. */
                public static FrameSet loadFrameSet(int id) {
                    // Frame data, like sprite data, is read from "/c" and passed on undecoded.
                    byte[] data = readResource("/c/" + id + ".img");
                    if(data != null) {
                        return new FrameSet(id, data);
                    }
                    return null;
                }

        public static int mapKeyCode(int keyCode) {
            try {
                // Number keys 2, 4, 5, 6 and 8 map straight to game actions. Codes -6 and -7 are
                // returned as they are.
                switch (keyCode) {
                    case -7: case -6:
                        return keyCode;

                    case 50:
                        return 1; // Canvas.UP

                    case 52:
                        return 2; // Canvas.LEFT

                    case 53:
                        return 8; // Canvas.FIRE

                    case 56:
                        return 6; // Canvas.DOWN

                    case 54:
                        return 5; // Canvas.RIGHT
                }
                // Any other key uses the device mapping. A failure there gives -1.
                return instance.getGameAction(keyCode); // Canvas method
            }
            catch(Exception e) {
                return -1;
            }
        }

                     /** Draws a vertical scroll bar with its thumb at the current position. */
                public static void drawProgressBar(Graphics g, int x, int y, int barH, int total, int current) {
                    // Nothing is drawn with fewer than two positions, which also avoids dividing
                    // by zero below.
                    if(total > 1) {
                        g.setColor(0x97bbc3);
                        g.drawRoundRect(x, y, 8, barH, 8, 8);
                        g.setColor(0);
                        g.drawRoundRect(x + 1, y + 2, 6, barH - 5, 2, 2);
                        // thumb offset is proportional to current / (total - 1)
                        int y2 = y + 6 + current * (barH - 12 - rollImage.getHeight()) / (total - 1);
                        g.drawImage(rollImage, x + 2, y2, 0);
                    }
                }

                           /** Draws the sprite moving back and forth along a row, following the index. */
                public static void drawDayMarker(Graphics g, int index, Sprite sprite) {
                    if(sprite != null) {
                        // Phases 0 to 14 move right 7 pixels per step from x=70 with transform 4.
                        // Phases 15 to 27 come back from x=161 with transform 2. Index 30 is phase
                        // 2, at x=84.
                        int phase = index%28;
                        if(phase>14) {
                            sprite.draw(g, null, 70+7*(28-phase), 235, 2, GameCanvas.frameCounter);
                        } else {
                            sprite.draw(g, null, 70+7*phase, 235, 4, GameCanvas.frameCounter);
                        }
                    }
                }

    /** Reset all static fields to their initial values so the next run starts clean. */
    public static void staticClinitSuperClone() {
        // Repeats the static initializer field by field. Fields not listed here, such as settings
        // or instance, keep their current values.
        MultiME.classLoaded("bb");
        GameCanvas.messages = new Vector();
        GameCanvas.logLines = new Vector();
        GameCanvas.countdown = -1;
        GameCanvas.lastClickPos = new int[2];
        GameCanvas.clickTimer = 1000;
        GameCanvas.idleTicks = 1000;
        GameCanvas.flashFrames = 1000;
        GameCanvas.cache = new KeyValueStore(16);
        GameCanvas.lastString = "";
        GameCanvas.messageTimer = -1;
        GameCanvas.settingLevel = 2;
        GameCanvas.buttonColors = new int[]{12900056, 2700353, 13756650, 2700609};
        GameCanvas.sessionId = 1L;
        GameCanvas.textCache = new KeyValueStore(20);
        GameCanvas.exitRequested = false;
        GameCanvas.tickSlot = 0;
        GameCanvas.keyCodes = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#'};
        GameCanvas.swipeState = -1;
    }

    public void __keyPressed(int key) {
        // The same guards as pointerPressed(): input is ignored while the timer runs, before the
        // first frame, or while paused.
        if (GameCanvas.messageTimer >= 0 || GameCanvas.frameCounter <= 0 || GameCanvas.paused) {
            return;
        }
        // '*' never becomes a pending key on press. It starts the tap/hold timer, and the tap is
        // delivered on release.
        if (key != 42) {
            GameCanvas.pendingKey = key;
        }
        GameCanvas.keyHeld = true;
        if (key == 42) {
            GameCanvas.swipeState = 1;
        }
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int key) {

    }

    public void __keyReleased(int key) {
        GameCanvas.keyHeld = false;
        if (key == 42) {
            // A release before 10 frames of holding counts as a tap and becomes pending key 42.
            // Longer holds were already handled in run().
            if (GameCanvas.swipeState < 10 && GameCanvas.swipeState > 0) {
                GameCanvas.pendingKey = 42;
            }
            GameCanvas.swipeState = -1;
        }
    }

    /** Clears all static fields. */
    public static void staticSuperCleaningRoutine() {
        // Sets fields to zero or null, not to their start-up defaults (pendingKey 0 instead of
        // -1000, messageTimer 0 instead of -1). staticClinitSuperClone() restores the defaults for
        // the fields it lists.
        GameCanvas.instance = null;
        GameCanvas.stateHolder = null;
        GameCanvas.currentDisplayable = null;
        GameCanvas.font = null;
        GameCanvas.fontHeight = 0;
        GameCanvas.offscreenGraphics = null;
        GameCanvas.screenWidth = 0;
        GameCanvas.screenHeight = 0;
        GameCanvas.titleWidth = 0;
        GameCanvas.frameCounter = 0;
        GameCanvas.midlet = null;
        GameCanvas.display = null;
        GameCanvas.startupArgs = null;
        GameCanvas.pendingFlag = 0;
        GameCanvas.messages = null;
        GameCanvas.logLines = null;
        GameCanvas.pendingKey = 0;
        GameCanvas.countdown = 0;
        GameCanvas.keyHeld = false;
        GameCanvas.pointerPos = null;
        GameCanvas.dragPos = null;
        GameCanvas.lastClickPos = null;
        GameCanvas.doubleTap = false;
        GameCanvas.clickTimer = 0;
        GameCanvas.idleTicks = 0;
        GameCanvas.pointerX = 0;
        GameCanvas.pointerY = 0;
        GameCanvas.flashFrames = 0;
        GameCanvas.cache = null;
        GameCanvas.currentScreen = null;
        GameCanvas.gameView = null;
        GameCanvas.lastString = null;
        GameCanvas.proxyThread = null;
        GameCanvas.random = null;
        GameCanvas.paused = false;
        GameCanvas.commandStack = null;
        GameCanvas.settings = null;
        GameCanvas.sessionCache = null;
        GameCanvas.messageTimer = 0;
        GameCanvas.imageCache = null;
        GameCanvas.mainMenuItems = null;
        GameCanvas.subMenuItems = null;
        GameCanvas.itemNames = null;
        GameCanvas.tabNames = null;
        GameCanvas.settingLevel = 0;
        GameCanvas.screenBuffer = null;
        GameCanvas.cornerImage = null;
        GameCanvas.cardImages = null;
        GameCanvas.rollImage = null;
        GameCanvas.flagOne = false;
        GameCanvas.mode = 0;
        GameCanvas.ready = false;
        GameCanvas.dirty = false;
        GameCanvas.pendingKeyName = null;
        GameCanvas.pendingBytes = null;
        GameCanvas.sessionId = 0L;
        GameCanvas.replyItems = null;
        GameCanvas.itemTexts = null;
        GameCanvas.loaded = false;
        GameCanvas.textCache = null;
        GameCanvas.exitRequested = false;
        GameCanvas.tickSlot = 0;
        GameCanvas.packetBuffer = null;
        GameCanvas.lastId = null;
        GameCanvas.loginProgress = 0;
        GameCanvas.shakeFrames = 0;
        GameCanvas.shakeDelay = 0;
        GameCanvas.shakeX = 0;
        GameCanvas.shakeY = 0;
        GameCanvas.swipeState = 0;
        GameCanvas.swipeKey = 0;
        GameCanvas.errorTag = null;
        GameCanvas.minute = 0;
        GameCanvas.hour = 0;
    }
}
