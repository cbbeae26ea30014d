/*
 * Runs a fixed 240x320 MIDP game canvas. The constructor builds an off-screen buffer and starts a
 * thread whose run loop wakes about every 100 ms: it advances the input timers, then passes the
 * pending key, the pointer and the message queue first to the GameFlow layer and then to the
 * current Renderer2 screen, draws both into the buffer and repaints. The key and pointer callbacks
 * only record input in shared static fields, which the loop consumes, and paint copies the buffer
 * with shake and touch-hint effects added. Resources come through MultiME; list, image and version
 * files are decoded by mixBytes before use. sendCommand queues outgoing lines and starts a
 * NetworkThread3 when none is running.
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

public final class GameCanvas3
extends Canvas
implements Runnable,
PublicKeys {
    static {
        // Registers this class with MultiME under the "gm" tag, which is the same tag passed to
        // every record store and resource call below.
        MultiME.classLoaded("gm");
    }

    public SceneTransition overlay;
    public static GameCanvas3 instance;
    public static TextInputCanvas resources;
    public static Displayable currentDisplayable;
    public static Font font;
    public static int fontHeight;
    public static Graphics offGraphics;
    public static int width;
    public static int height;
    public static int titleWidth;
    /**
     * Frame counter, raised once per run-loop pass; key and pointer input is ignored while it is
     * still 0, that is, until the loop has started.
     */
    public static volatile int tick;
    public static FakeMIDlet midlet;
    public static FakeDisplay display;
    public static String proxyConfig;
    public static int messageCount;
    /**
     * Incoming messages, drained each frame by currentScreen.choose and then
     * uiLayer.processMessages; sendCommand also adds local messages here.
     */
    public static Vector pendingMessages = new Vector();
    /**
     * Outgoing command lines; sendCommand appends to it and starts the network thread when this is
     * non-empty.
     */
    public static Vector logLines = new Vector();
    /**
     * -1000 means "no key pending"; the run loop skips key dispatch on that value, and each
     * handler's return value becomes the new pending key.
     */
    public static volatile int pendingKey;
    /**
     * When 0 or more, the run loop draws retryCounter/10 as a countdown and lowers it by one each
     * frame, so at about 10 frames a second the number shown drops roughly once per second.
     */
    public static int retryCounter = -1;
    public static volatile boolean pointerDown;
    public static volatile int[] pointerPos;
    public static volatile int[] lastPointer;
    /**
     * Position of the last tap that began a possible double tap; it is only updated when a press
     * is not counted as a double tap.
     */
    public static volatile int[] lastTapPos = new int[2];
    public static volatile boolean doubleTap;
    /**
     * Frames since the last single tap. The loop stops raising it at 21, and a press within 5 px
     * of lastTapPos while this is at most 10 sets doubleTap. Starting at 1000 means the first
     * press can never be a double tap.
     */
    public static volatile int tapInterval = 1000;
    /**
     * Frames the pointer has been held, counted by the loop while lastPointer is set and reset to
     * 0 otherwise.
     */
    public static volatile int pointerHoldTicks = 1000;
    public static volatile int pointerX;
    public static volatile int pointerY;
    /**
     * Frame index of the touch-hint animation in paint; pointerPressed sets it to 0 and paint
     * draws frames 0 to 2, so the starting value of 1000 keeps the hint hidden.
     */
    public static int flashFrames = 1000;
    public static KeyValueStore2 cacheMap = new KeyValueStore2(16);
    public static Renderer2 currentScreen;
    public LoginScreen4 gameScreen;
    public static GameFlow uiLayer;
    public static String statusText = "";
    public static NetworkThread3 networkThread;
    public static Random random;
    public static volatile boolean inputLocked;
    public static Stack screenStack;
    public static KeyValueStore2 settings;
    public static KeyValueStore2 sessionStore;
    /**
     * Progress-bar state: when above 0 the loop draws a moving bar and adds 5 per frame; when 0 or
     * above, key and pointer input is refused; -1 means idle.
     */
    public static int messageTimer = -1;
    public static KeyValueStore2 imageCache;
    public static String[] menuLabels;
    public static String[] categoryNames;
    public static String[] slotNames;
    public static String[] extraNames;
    public static int speedSetting = 2;
    public static int[] buttonColors = new int[]{12900056, 2700353, 13756650, 2700609};
    public static Image backImage;
    public static Image cornerImage;
    public Image touchHint;
    public Image arrowImage;
    public Image iconImage;
    public Image numberImage;
    public Image signImage;
    public static Image cardImage;
    public static Image rollImage;
    public static boolean hasStarted;
    public static byte mode;
    public static boolean paused;
    public static boolean ready;
    public static String pendingCommand;
    public static byte[] pendingData;
    public Vector frameQueue;
    public static volatile long seed = 1L;
    public static String[] hostNames;
    public static String[] serviceNames;
    public static boolean exitRequested;
    public static KeyValueStore2 tempCache = new KeyValueStore2(20);
    public static boolean stopRequested = false;
    public static int phase = 0;
    public static volatile byte[] scratchBuffer;
    /**
     * Unicode key codes for '1' to '9', '0', '*' and '#', in the order of the two-row on-screen
     * pad used by handlePadTouch.
     */
    public static int[] keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
    public static String lastId;
    /**
     * Login-progress counter shown while messageTimer runs; the loop lowers it by one per frame
     * down to 0, and it is reset to -1 when messageTimer is not above 0.
     */
    public static int loginWait;
    /**
     * shakeDelay frames pass with no shake before shakeFrames frames of jitter in paint.
     */
    public static int shakeFrames;
    public static int shakeDelay;
    public static int shakeX;
    public static int shakeY;
    /**
     * Length of a '*' press in frames: -1 when idle, 1 on press, raised each frame while held. A
     * release before 10 counts as a tap, and reaching 14 sends a command.
     */
    public static int holdTicks = -1;
    /**
     * Key whose hold is tracked for an on-screen pad press; only 42 ('*') is acted on in
     * pointerReleased.
     */
    public static int holdKey;
    public static String lastError;
    /**
     * Wall-clock time recomputed each frame in run, with hours shifted by 8 from the UTC-based
     * millisecond clock.
     */
    public static int minuteOfHour;
    public static int hourOfDay;

    /**
     * The order matters: the font and offGraphics must exist before any drawing, and the thread
     * starts last so that run sees every field set. Any image that fails to load is left null.
     */
    public GameCanvas3(FakeMIDlet midlet, FakeDisplay display) {
        this.setFullScreenMode(true);
        this.overlay = new SceneTransition();
        settings = new KeyValueStore2();
        sessionStore = new KeyValueStore2();
        GameCanvas3.midlet = midlet;
        GameCanvas3.display = display;
        instance = this;
        currentDisplayable = this;
        // Face 0 and style 0 are the system face and plain style, and size 8 is Font.SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        // The logical screen size is fixed here rather than taken from getWidth/getHeight; all
        // layout below uses these values.
        width = 240;
        height = 320;
        titleWidth = font.stringWidth("\u535a\u5b66");
        backImage = Image.createImage(width, height);
        offGraphics = backImage.getGraphics();
        offGraphics.setFont(font);
        imageCache = new KeyValueStore2();
        logLines = new Vector();
        screenStack = new Stack();
        random = new Random();
        this.frameQueue = new Vector();
        // Marks "no key pending" before the loop thread starts.
        pendingKey = -1000;
        scratchBuffer = new byte[4];
        this.touchHint = GameCanvas3.loadImage("p");
        this.arrowImage = GameCanvas3.loadImage("arr");
        this.iconImage = GameCanvas3.loadImage("ico");
        this.numberImage = GameCanvas3.loadImage("num");
        this.signImage = GameCanvas3.loadImage("si");
        cornerImage = GameCanvas3.loadImage("corner1");
        rollImage = GameCanvas3.loadImage("roll");
        cardImage = GameCanvas3.loadImage("cardArr");
        new Thread(this).start();
    }

    /**
     * Runs on the UI thread. It copies the finished frame from backImage, which the run loop has
     * drawn, and adds only the effects kept in the shake, overlay and flash fields.
     */
    @Override
    public final void paint(Graphics g) {
        if (shakeDelay > 0) {
            --shakeDelay;
        } else if (shakeFrames > 0) {
            // screen shake: undo the previous offset and apply a new random one
            --shakeFrames;
            g.translate(-shakeX, -shakeY);
            // nextInt() % 4 can be negative, so each offset is between -3 and 3 pixels.
            shakeX = GameCanvas3.random.nextInt() % 4;
            shakeY = GameCanvas3.random.nextInt() % 4;
            if (shakeFrames != 0) {
                g.translate(shakeX, shakeY);
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }
        g.drawImage(backImage, 0, 0, 0);
        if (this.overlay.active) {
            this.overlay.paint(g);
        }
        // Draws one 12 px cell of the touch-hint strip centred on the last press; flashFrames
        // selects the cell, for example frame 2 shifts the strip 24 px left.
        if (flashFrames < 3) {
            g.setClip(pointerX - 6, pointerY - 6, 12, 12);
            g.drawImage(this.touchHint, -flashFrames * 12 + (pointerX - 6), pointerY - 6, 20);
            ++flashFrames;
        }
    }

    public void keyPressed(int key) {
        MultiME.globalKeyPressed(this, key);
    }

    /**
     * A '*' press (code 42) is not queued at once but starts holdTicks; the key is delivered on
     * release or turned into a command after a long hold. Every other key goes straight into
     * pendingKey.
     */
    public void __keyPressed(int key) {
        if (messageTimer < 0 && tick > 0 && !inputLocked) {
            if (key != 42) {
                pendingKey = key;
            }
            pointerDown = true;
            if (key == 42) {
                holdTicks = 1;
            }
        }
    }

    public void keyRepeated(int key) {
        MultiME.globalKeyRepeated(this, key);
    }

    public void __keyRepeated(int key) {
    }

    public void keyReleased(int key) {
        MultiME.globalKeyReleased(this, key);
    }

    /**
     * Releasing '*' after 1 to 9 counted frames queues it as a normal key. For example, a release
     * at holdTicks 5 queues 42, while a release at 12 does nothing because the loop only acts once
     * the count reaches 14.
     */
    public void __keyReleased(int key) {
        pointerDown = false;
        if (key == 42) {
            if (holdTicks < 10 && holdTicks > 0) {
                pendingKey = 42;
            }
            holdTicks = -1;
        }
    }

    /**
     * Each press stores a new array, so the loop's processPointer gets a fresh value, and
     * lastPointer points to that same array so that hold counting runs until release.
     */
    public final void pointerPressed(int x, int y) {
        if (messageTimer < 0 && tick > 0 && !inputLocked) {
            pointerPos = new int[2];
            GameCanvas3.pointerPos[0] = x;
            GameCanvas3.pointerPos[1] = y;
            pointerX = x;
            pointerY = y;
            lastPointer = pointerPos;
            pointerDown = true;
            pointerHoldTicks = 0;
            // A second tap within 5 px in each axis of the remembered tap and within 10 frames
            // (about one second) sets doubleTap; the remembered tap and the timer are not reset
            // then.
            if (Math.abs(GameCanvas3.pointerPos[0] - lastTapPos[0]) <= 5 && Math.abs(GameCanvas3.pointerPos[1] - lastTapPos[1]) <= 5 && tapInterval <= 10) {
                doubleTap = true;
            } else {
                lastTapPos[0] = GameCanvas3.pointerPos[0];
                lastTapPos[1] = GameCanvas3.pointerPos[1];
                doubleTap = false;
                tapInterval = 0;
            }
            flashFrames = 0;
        }
    }

    /**
     * Ends pointer tracking. For a pad '*' press released after fewer than 10 frames, the key goes
     * to PetBattle's lookup or to uiLayer.processKey; longer holds are handled by the run loop.
     */
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        lastPointer = null;
        if (holdKey == 42) {
            if (holdTicks < 10 && holdTicks > 0) {
                if (currentScreen instanceof PetBattle) {
                    currentScreen.lookup(42);
                } else {
                    uiLayer.processKey(42);
                }
            }
            holdKey = -1;
            holdTicks = -1;
        }
    }

    /**
     * Edges count as inside, so the hit area is width+1 by height+1 pixels.
     */
    public static boolean isInside(int[] pos, int left, int top, int width, int height) {
        if (pos[0] >= left && pos[0] <= left + width && pos[1] >= top && pos[1] <= top + height) {
            return true;
        }
        return false;
    }

    /**
     * Both soft-button areas are 50x30 and start fontHeight+5 px above the bottom edge, one at the
     * left and one at the right.
     */
    public static boolean isInLeftButton(int[] pos) {
        return GameCanvas3.isInside(pos, 0, height - fontHeight - 5, 50, 30);
    }

    public static boolean isInRightButton(int[] pos) {
        return GameCanvas3.isInside(pos, width - 50, height - fontHeight - 5, 50, 30);
    }

    /**
     * Hit-tests the 12-key pad below the logical screen height: 6 columns 40 px wide in two 30 px
     * rows. For example, a tap at (85, 335) with height 320 matches index 2 (x 80..120, y
     * 320..350), key '3'. '*' starts a hold, '#' goes to uiLayer, and any other key goes to
     * screen.lookup. The first match wins on shared edges, and a match clears pointerPos so that
     * the tap is not handled twice.
     */
    public static boolean handlePadTouch(Renderer2 screen) {
        for (int i = 0; i < keyCodes.length; ++i) {
            int key = keyCodes[i];
            int row = i / 6;
            if (!GameCanvas3.isInside(pointerPos, 0 + i % 6 * 40, height + (row >= 1 ? 30 : 0), 40, 30)) continue;
            if (i == 10) {
                holdKey = key;
                holdTicks = 1;
                if (currentScreen instanceof PetBattle) {
                    uiLayer.processKey(key);
                }
            } else if (i == 11) {
                uiLayer.processKey(key);
            } else {
                screen.lookup(key);
            }
            pointerPos = null;
            return true;
        }
        return false;
    }

    /**
     * Keeps currentDisplayable in step with the display; the run loop only draws frames while it
     * is this canvas.
     */
    public static void showDisplayable(Displayable screen) {
        display.setCurrent(screen);
        currentDisplayable = screen;
    }

    /**
     * Writes every setting as a UTF-8 "key:value" line ending in '\n', joined into one byte array
     * stored as record 1. It adds the record if the store is empty and overwrites it otherwise.
     * Returns false if any step throws, and the store is closed either way.
     */
    public static boolean saveSettings() {
        RecordStore store2 = null;
        try {
            store2 = MultiME.openRecordStore("ndshx", true, "gm");
            byte[] data = new byte[]{};
            Enumeration keys = settings.keys();
            while (keys.hasMoreElements()) {
                int index;
                String key = (String)keys.nextElement();
                // Values are cast to String, so every entry in settings must be a String when this
                // runs.
                String value = (String)settings.get(key, tick);
                byte[] entry = (key + ":" + value).getBytes("UTF-8");
                // The buffer is copied and grown by one entry per key, so the cost rises with the
                // square of the total size.
                byte[] expanded = new byte[data.length + entry.length + 1];
                index = 0;
                for (int i = 0; i < data.length; ++i) {
                    expanded[index++] = data[i];
                }
                for (int i = 0; i < entry.length; ++i) {
                    expanded[index++] = entry[i];
                }
                expanded[index++] = 10;
                data = expanded;
            }
            if (store2.getNumRecords() == 0) {
                store2.addRecord(data, 0, data.length);
            } else {
                store2.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if (store2 != null) {
                    store2.closeRecordStore();
                }
            }
            catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Reads record 1 and splits it at each '\n'. Empty lines are skipped, and every other line is
     * split at its first ':', so values may contain colons but keys may not. Any exception is
     * printed and ends parsing, and entries already put are kept.
     */
    public static void loadSettings() {
        RecordStore store2 = null;
        if (settings == null) {
            settings = new KeyValueStore2();
        }
        try {
            store2 = MultiME.openRecordStore("ndshx", true, "gm");
            if (store2.getNumRecords() > 0) {
                byte[] data = store2.getRecord(1);
                int start = 0;
                for (int value = 0; value < data.length; ++value) {
                    if (data[value] != 10) continue;
                    if (value > start) {
                        byte[] entry = new byte[value - start];
                        System.arraycopy(data, start, entry, 0, entry.length);
                        String line = new String(entry, "UTF-8");
                        int index = line.indexOf(":");
                        settings.put(line.substring(0, index), line.substring(index + 1));
                    }
                    start = value + 1;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (store2 != null) {
                    store2.closeRecordStore();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Reads the whole resource in 1 KB chunks. A missing resource or any read error returns null,
     * which callers must check.
     */
    public static byte[] readResource(String path) {
        try {
            int len;
            byte[] buffer = new byte[1024];
            InputStream in = MultiME.getResourceAsStream(instance.getClass(), path, "gm");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while ((len = in.read(buffer)) != -1) {
                b.write(buffer, 0, len);
            }
            return b.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes /t/list.dat and reads blank-line-ended sections in order: menu labels, category
     * names, slot names, extra names, then alternating key and value lines put into settings. A
     * section is only stored when its blank line is reached, so text after the last blank line is
     * dropped.
     */
    private static void loadLists() throws Exception {
        int index = 0;
        byte[] data = GameCanvas3.readResource("/t/list.dat");
        GameCanvas3.mixBytes(data, (byte)(data.length & 255));
        Vector<String> list = new Vector<String>();
        int mode = 0;
        // sections are separated by empty lines
        while (index < data.length) {
            int temp = index;
            while (temp < data.length && data[temp] != 10) {
                ++temp;
            }
            if (temp == index) {
                ++index;
                if (mode == 0) {
                    menuLabels = new String[list.size()];
                    list.copyInto(menuLabels);
                } else if (mode == 1) {
                    categoryNames = new String[list.size()];
                    list.copyInto(categoryNames);
                } else if (mode == 2) {
                    // Pads the slot names with 28 generated entries. For example, with 51 lines
                    // read, the array has 79 slots and entries 51 to 78 become "x0" to "x27".
                    slotNames = new String[list.size() + 28];
                    list.copyInto(slotNames);
                    for (int j = list.size(); j < slotNames.length; ++j) {
                        slotNames[j] = "x" + (j - 51);
                    }
                } else if (mode == 3) {
                    extraNames = new String[list.size()];
                    list.copyInto(extraNames);
                } else if (mode == 4) {
                    for (int j = 0; j < list.size(); j += 2) {
                        settings.put((String)list.elementAt(j), (String)list.elementAt(j + 1));
                    }
                }
                list.removeAllElements();
                ++mode;
                continue;
            }
            byte[] line = new byte[temp - index];
            System.arraycopy(data, index, line, 0, line.length);
            list.addElement(new String(line, "UTF-8"));
            index = temp + 1;
        }
    }

    /**
     * Loads /csys/<name>.dat, decodes it with mixBytes using the file length as key, and builds an
     * image. Any failure, including a missing file, returns null.
     */
    public static Image loadImage(String name) {
        try {
            byte[] data = GameCanvas3.readResource("/csys/" + name + ".dat");
            GameCanvas3.mixBytes(data, (byte)(data.length & 255));
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Caches each decoded image by name; a null result is looked up again on every later call.
     */
    public static Image getCachedImage(String name) {
        Image img;
        if ((img = (Image)imageCache.get(name, tick)) == null) {
            img = GameCanvas3.loadImage(name);
            imageCache.put(name, img);
        }
        return img;
    }

    /**
     * Records pendingData under pendingCommand and sends "#maps <id> <list>", where the list holds
     * every cached key followed by a comma, plus pendingCommand if it was new. For example, with
     * "a" and "b" cached and "c" pending, the line is "#maps 60 a,b,c" when no "#maps" setting
     * exists. Clears the pending pair afterwards.
     */
    public static void sendLoginRequest() {
        StringBuffer reqs = new StringBuffer();
        Enumeration keys = cacheMap.keys();
        while (keys.hasMoreElements()) {
            reqs.append((String)keys.nextElement());
            reqs.append(",");
        }
        if (!cacheMap.contains(pendingCommand)) {
            reqs.append(pendingCommand);
        }
        cacheMap.put(pendingCommand, pendingData);
        String mapId = (String)settings.get("#maps", tick);
        if (mapId == null) {
            mapId = "60";
        }
        GameCanvas3.sendCommand("#maps " + mapId + " " + reqs.toString());
        pendingCommand = null;
        pendingData = null;
    }

    /**
     * The icon sheet is a grid 9 cells wide of 16 px cells. For example, t = 20 picks column 2,
     * row 2, drawn shifted 32 px left and 32 px up. Negative t draws nothing.
     */
    public final void drawIcon(Graphics g, int x, int y, int t) {
        if (t > -1) {
            g.setClip(x, y, 16, 16);
            g.drawImage(this.iconImage, x - t % 9 * 16, y - t / 9 * 16, 20);
            g.setClip(0, 0, width, height);
        }
    }

    public final void drawSmallSign(Graphics g, int x, int y, int t) {
        g.setClip(x, y, 9, 9);
        g.drawImage(this.signImage, x - t * 9, y, 20);
    }

    /**
     * Picks one of two 17 px cells: n = 1 selects the first and n = 0 the second.
     */
    public final void drawArrow(Graphics g, int x, int y, int n) {
        g.setClip(x, y, 17, 10);
        g.drawImage(this.arrowImage, x - (1 - n) * 17, y, 20);
    }

    /**
     * Draws digit n from the cached "n5" strip of 7 px cells, then restores the full clip.
     */
    public final void drawSmallNumber(Graphics g, int x, int y, int n) {
        g.setClip(x, y, 7, 11);
        g.drawImage(GameCanvas3.getCachedImage("n5"), x - n * 7, y, 20);
        g.setClip(0, 0, width, height);
    }

    /**
     * With both labels and showLines set, both labels share one full-width panel. Otherwise each
     * label gets its own panel, sized to its text width plus 20, at the matching bottom corner.
     * Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
     */
    public final void drawFooterLabels(Graphics g, String left, String right, boolean showLines) {
        g.setClip(0, 0, width, height);
        if (left != null && right != null && showLines) {
            this.drawButtonPanel(g, 0, height - (fontHeight + 10), width, fontHeight + 5);
            GameCanvas3.drawOutlinedText(g, left, 8, height - (fontHeight + 8), 20);
            GameCanvas3.drawOutlinedText(g, right, width - 8, height - (fontHeight + 8), 24);
            return;
        }
        if (left != null) {
            int w = font.stringWidth(left);
            this.drawButtonPanel(g, 0, height - (fontHeight + 7), w + 20, fontHeight + 5);
            g.setColor(1313025);
            GameCanvas3.drawOutlinedText(g, left, 10, height - (fontHeight + 5), 20);
        }
        if (right != null) {
            int w = font.stringWidth(right);
            this.drawButtonPanel(g, width - w - 20, height - (fontHeight + 7), w + 20, fontHeight + 5);
            g.setColor(1313025);
            GameCanvas3.drawOutlinedText(g, right, width - w - 10, height - (fontHeight + 5), 20);
        }
    }

    /**
     * Fills the area in 32 px strips clipped to width, each drawn from the same top band of the
     * image. A second copy is drawn 176 px to the right on screens wider than 176. For example,
     * height 70 gives two full strips and one 6 px strip. The parameters hide the static width and
     * height, so the final clip names the fields directly.
     */
    public final void drawTiledBar(Graphics g, String name, int x, int y, int width, int height) {
        int count = height / 32;
        for (int i = 0; i < count; ++i) {
            g.setClip(x, y, width, 32);
            g.drawImage(GameCanvas3.getCachedImage(name), x, y - 2, 20);
            if (GameCanvas3.width > 176) {
                g.drawImage(GameCanvas3.getCachedImage(name), x + 176, y - 2, 20);
            }
            y += 32;
        }
        if (height % 32 != 0) {
            g.setClip(x, y, width, height % 32);
            g.drawImage(GameCanvas3.getCachedImage(name), x, y - 2, 20);
            if (GameCanvas3.width > 176) {
                g.drawImage(GameCanvas3.getCachedImage(name), x + 176, y - 2, 20);
            }
        }
        g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
    }

    /**
     * Grows the box by 2 px at top and bottom, fills its inside with the "touc" tiles, then draws
     * four nested rounded borders in buttonColors order. Each border is 1 px further in and 2 px
     * smaller, with arcs of 15x10, 13x8, 11x6 and 9x4, and the corner image frames the result.
     */
    public final void drawButtonPanel(Graphics g, int x, int y, int width, int height) {
        y -= 2;
        height += 4;
        g.setClip(x, y, width, height);
        this.drawTiledBar(g, "touc", x + 3, y + 3, width - 6, height - 6);
        int bx = x;
        int by = y;
        int bw = width + 1;
        int bh = height + 1;
        int arcW = 17;
        int arcH = 12;
        for (int i = 0; i < buttonColors.length; ++i) {
            g.setColor(buttonColors[i]);
            bw -= 2;
            bh -= 2;
            TextUtil.drawBorder(g, bx++, by++, bw, bh, arcW -= 2, arcH -= 2);
        }
        TextUtil.drawImageFrame(g, cornerImage, x, y, width, height);
    }

    /**
     * Glyphs come from 8 px cells of numberImage, with the row chosen by size in steps of 11 px:
     * digits use cells 0 to 9, '-' cell 10, and '+' and ':' cell 11. Other characters still move x
     * by 7 px. align > 0 right-aligns within that many 8 px cells; for example, align 5 with "42"
     * starts 24 px to the right.
     */
    public final void drawNumberString(Graphics g, int x, int y, String text, int size, int align) {
        if (align > 0) {
            x += (align - text.length()) * 8;
        }
        for (int i = 0; i < text.length(); ++i) {
            char n = text.charAt(i);
            g.setClip(x, y, 8, 11);
            if (n >= '0' && n <= '9') {
                g.drawImage(this.numberImage, x - 8 * (n - 48), y - 11 * size, 20);
            } else if (n == '-') {
                g.drawImage(this.numberImage, x - 80, y - 11 * size, 20);
            } else if (n == '+') {
                g.drawImage(this.numberImage, x - 88, y - 11 * size, 20);
            } else if (n == ':') {
                g.drawImage(this.numberImage, x - 88, y - 11 * size, 20);
            }
            x += 7;
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Clips to one text row at y, so text anchored to extend outside that row is cut off.
     */
    public static void drawColoredText(Graphics g, int x, int y, String text, int color, int anchor) {
        g.setClip(0, y, width, fontHeight);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Kind 0 draws the story hero with its own animation frames; any other kind draws that sprite
     * with a 7-slot parameter array holding kind and variant. Nothing is drawn when visible is
     * false or no sprite exists, and the return value is always 0.
     */
    public static int drawCardIcon(Graphics g, int x, int y, int kind, int variant, boolean visible) {
        if (visible) {
            if (kind == 0) {
                Animation spt = IconFactory.getSprite(StoryMap.hero.spriteId);
                if (spt != null) {
                    spt.draw(g, StoryMap.hero.animFrames, x, y, 0, tick);
                }
            } else {
                Animation spt = IconFactory.getSprite(kind);
                if (spt != null) {
                    int[] params = new int[7];
                    params[0] = kind;
                    params[1] = variant;
                    spt.draw(g, params, x, y, 0, tick);
                }
            }
        }
        return 0;
    }

    /**
     * Finds key (with a trailing '_' added if missing) in text and reads up to the next '#'. It
     * splits the part on '|' and sorts entries by their first letter into serviceNames ('s') and
     * hostNames ('h'), ignoring other letters. For example, key "#p" with text "#p_hone|stwo#q"
     * gives hostNames ["one"] and serviceNames ["two"]. Returns false and leaves both arrays
     * unchanged when the key is absent.
     */
    private static boolean parseHostList(String text, String key) {
        int start;
        int end;
        if (!key.endsWith("_")) {
            key = key + "_";
        }
        if ((start = text.indexOf(key)) < 0) {
            return false;
        }
        // The search starts at start+2, so a '#' at the start of the key itself is not taken as
        // the end.
        end = text.indexOf("#", start + 2);
        if (end < 0) {
            end = text.length();
        }
        String listPart = text.substring(start + key.length(), end);
        Vector s = new Vector();
        Vector h = new Vector();
        TextUtil.begin(listPart, 0, "|");
        String token;
        // entries are prefixed with 's' or 'h'
        while ((token = TextUtil.nextToken()) != null) {
            char c = token.charAt(0);
            String host2 = token.substring(1);
            if (c == 's') {
                s.addElement(host2);
                continue;
            }
            if (c != 'h') continue;
            h.addElement(host2);
        }
        hostNames = new String[h.size()];
        h.copyInto(hostNames);
        serviceNames = new String[s.size()];
        s.copyInto(serviceNames);
        return true;
    }

    /**
     * Routes by the first character, so command must not be empty. ESC (0x1B) queues the rest
     * locally as an incoming message. 0x1C answers from sessionStore or settings when possible and
     * otherwise sends "cache <key>". '~' and '`' send the rest and start the progress bar at 60 or
     * 201. Anything else is sent unchanged without touching the timer.
     */
    public static void sendCommand(String command) {
        char prefix = command.charAt(0);
        if (prefix == '\u001b') {
            if (command.length() > 1) {
                pendingMessages.addElement(command.substring(1));
            }
            return;
        }
        if (prefix == '\u001c') {
            String cached = (String)sessionStore.get(command.substring(1), tick);
            if (cached == null) {
                cached = (String)settings.get(command.substring(1), tick);
            }
            if (cached != null) {
                pendingMessages.addElement(cached);
                return;
            }
            logLines.addElement("cache " + command.substring(1));
            messageTimer = 60;
        } else {
            if (prefix == '~') {
                logLines.addElement(command.substring(1));
                messageTimer = 60;
            } else if (prefix == '`') {
                logLines.addElement(command.substring(1));
                messageTimer = 201;
            } else {
                logLines.addElement(command);
            }
        }
        // A network thread is only started when none is recorded; parseHostList is tried first so
        // that hostNames and serviceNames are filled before the thread starts when proxyConfig
        // names a list.
        if (networkThread == null && logLines.size() > 0) {
            String stored = (String)settings.get("newproxy", tick);
            int index;
            if (proxyConfig != null && (index = proxyConfig.indexOf("#")) > 0 && GameCanvas3.parseHostList(stored, proxyConfig.substring(index))) {
                networkThread = new NetworkThread3();
                networkThread.start();
                return;
            }
            networkThread = new NetworkThread3();
            networkThread.start();
        }
    }

    /**
     * Draws the text four times in black, offset 1 px in each direction, and then once in white on
     * top, so it stays readable on any background.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Shows the "first" image 19 px above centre for one second, loads lists and settings, reads
     * the saved speed, creates the UI layer and login screen, then runs the frame loop until
     * stopRequested. Any exception shows an Alert with lastError, and the MIDlet is destroyed when
     * the loop or the error path ends.
     */
    @Override
    public final void run() {
        try {
            offGraphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
            Image first = GameCanvas3.loadImage("first");
            GameCanvas3.offGraphics.drawImage(first, GameCanvas3.width / 2 - first.getWidth() / 2, GameCanvas3.height / 2 - first.getHeight() / 2 - 19, 20);
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(1000L);
            GameCanvas3.loadLists();
            GameCanvas3.loadSettings();
            String savedSpeed = (String)settings.get("setting", tick);
            if (savedSpeed != null) {
                speedSetting = Integer.parseInt(savedSpeed);
            }
            uiLayer = new GameFlow();
            this.gameScreen = new LoginScreen4();
            currentScreen = this.gameScreen;
            while (!stopRequested) {
                int dx;
                if (GameCanvas3.tapInterval <= 20) {
                    int n2 = GameCanvas3.tapInterval;
                    GameCanvas3.tapInterval = n2 + 1;
                }
                if (GameCanvas3.lastPointer != null) {
                    int n3 = GameCanvas3.pointerHoldTicks;
                    GameCanvas3.pointerHoldTicks = n3 + 1;
                } else {
                    GameCanvas3.pointerHoldTicks = 0;
                }
                // A held '*' that reaches 14 frames (about 1.4 s) sends "lltz client", except on a
                // PetBattle screen, and ends the hold so the release does nothing.
                if (holdTicks > 0) {
                    if (GameCanvas3.pointerDown) {
                        int n4 = holdTicks;
                        GameCanvas3.holdTicks = n4 + 1;
                    }
                    if (holdTicks >= 14) {
                        if (!(currentScreen instanceof PetBattle)) {
                            GameCanvas3.sendCommand("lltz client");
                        }
                        GameCanvas3.holdTicks = -1;
                    }
                }
                ++tick;
                long frameStart = System.currentTimeMillis();
                // Minutes since midnight of the UTC-based clock. For example, 1000 gives hour (16
                // + 8) % 24 = 0 and minute 40.
                int minutes = (int)(frameStart / 60000L) % 1440;
                hourOfDay = (minutes / 60 + 8) % 24;
                minuteOfHour = minutes % 60;
                byte handled = 0;
                // Dispatch order: uiLayer gets the pointer and key first. The screen's choose then
                // takes the message queue, and only when it returns 0 does the screen see the
                // pointer and key and uiLayer see the messages. Each return value replaces the
                // shared value the next stage reads.
                if (pointerPos != null || lastPointer != null) {
                    pointerPos = uiLayer.processPointer(pointerPos);
                }
                if (pendingKey != -1000) {
                    pendingKey = uiLayer.processKey(pendingKey);
                }
                if (currentScreen != null) {
                    if ((handled = currentScreen.choose(pendingMessages)) == 0) {
                        pointerPos = currentScreen.transform(pointerPos);
                    }
                    if (handled == 0) {
                        pendingKey = currentScreen.lookup(pendingKey);
                    }
                }
                if (handled == 0) {
                    uiLayer.processMessages(pendingMessages);
                }
                if (GameCanvas3.currentDisplayable == this) {
                    String status;
                    // While a transition is active, the scene is not redrawn for its first 10
                    // steps, so the overlay covers a still frame.
                    if (!this.overlay.active || this.overlay.step > 10) {
                        offGraphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
                        if (currentScreen != null) {
                            currentScreen.draw(offGraphics);
                        }
                        uiLayer.drawLayer(offGraphics);
                    }
                    status = "";
                    if (GameCanvas3.messageTimer > 0) {
                        SceneTransition.paintProgress(GameCanvas3.offGraphics, 49, GameCanvas3.height - 70, messageTimer);
                        messageTimer += 5;
                        // Wraps the bar back to 5 after it passes width+60, which is 300 on the
                        // 240 px screen.
                        if (GameCanvas3.messageTimer > width + 60) {
                            messageTimer = 5;
                        }
                        if (loginWait >= 0 && speedSetting > 1) {
                            if (loginWait > 133) {
                                status = "\u518d\u6b21\u5c1d\u8bd5\u767b\u5f55\uff01";
                            } else if (loginWait >= 0) {
                                // Shows loginWait scaled by 100/1000 above 133 frames; for
                                // example, 120 shows 12.
                                int progress = loginWait * 100 / 1000;
                                status = "\u767b\u5f55\u4e2d...." + progress;
                            }
                            GameCanvas3.drawOutlinedText(offGraphics, status, width / 2, GameCanvas3.height * 3 / 4 + 6, 17);
                            if (loginWait > 0) {
                                --loginWait;
                            }
                        }
                        if (retryCounter >= 0) {
                            // Shows the countdown in whole tens of frames; for example, 57 shows
                            // "5".
                            int sec = GameCanvas3.retryCounter / 10;
                            status = "" + sec;
                            GameCanvas3.drawOutlinedText(offGraphics, status, GameCanvas3.width / 2, height * 3 / 4 + 6, 17);
                            GameCanvas3.retryCounter--;
                        }
                    } else {
                        loginWait = -1;
                        retryCounter = -1;
                    }
                }
                this.repaint();
                this.serviceRepaints();
                if (this.overlay.active) {
                    int n5 = this.overlay.step;
                    this.overlay.step = n5 + 1;
                }
                // keep roughly 100 ms per frame
                if ((dx = (int)(System.currentTimeMillis() - frameStart)) < 100) {
                    Thread.sleep(100 - dx);
                } else {
                    Thread.sleep(10L);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Alert alert = new Alert("show");
            // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
            alert.setTimeout(-2);
            alert.setString("  Core.run error: " + lastError + "   " + e.toString());
            display.setCurrent(alert, this);
        }
        networkThread = null;
        midlet.notifyDestroyed();
    }

    /**
     * Drops the current connection state and builds a login request of four '\n'-separated lines.
     * The first is either account, 0x1F, password, 0x1E and "ds", or "new <server>" when no saved
     * account exists. The second is the version, maxTime, a flag and the last id. The last two are
     * "#maps <id>" and "#chs". The request is sent through sendCommand, and the progress bar is
     * then set to 60.
     */
    public static void sendLogin() {
        String loginId = lastId != null ? lastId : "";
        networkThread = null;
        uiLayer.connected = false;
        cacheMap.clear();
        logLines.removeAllElements();
        uiLayer.loaded = false;
        String account = (String)sessionStore.get("usr", 0);
        if (account == null) {
            account = (String)settings.get("usr", 0);
        }
        String password = (String)sessionStore.get("pwd", 0);
        if (password == null) {
            password = (String)settings.get("pwd", 0);
        }
        String deviceFlag = GameCanvas3.getVersionString(null) + "." + (String)settings.get("ver", tick) + "\u001d" + uiLayer.clientInfo.maxTime;
        String identity = "new";
        String activeId = account != null && password != null ? account + "\u001f" + password + "\u001eds" : identity + " " + LoginScreen4.serverChoice;
        deviceFlag = deviceFlag + "\u001d";
        // The flag is "1" when a last id exists and differs from the saved lastID, or the account
        // differs from lastUsr; otherwise it is "0". The new pair is then saved so the next login
        // compares against it.
        if (loginId != null && !loginId.equals("") && (!loginId.equals(settings.get("lastID", tick)) || !account.equals(settings.get("lastUsr", tick)))) {
            deviceFlag = deviceFlag + "1";
        } else {
            deviceFlag = deviceFlag + "0";
        }
        if (!"".equals(loginId)) {
            settings.put("lastID", loginId);
            settings.put("lastUsr", account);
        }
        if (loginId != null) {
            deviceFlag = deviceFlag + "|" + loginId;
        }
        String reqs = activeId + "\n" + deviceFlag;
        String mapId = (String)settings.get("#maps", tick);
        if (mapId == null) {
            mapId = "60";
        }
        reqs = reqs + "\n#maps " + mapId;
        reqs = reqs + "\n#chs";
        statusText = "";
        messageCount = 0;
        GameCanvas3.sendCommand(reqs);
        messageTimer = 60;
    }

    /**
     * Decodes /csys/ver.dat and replaces the part between its 4th and 5th dots with the "uaver"
     * setting. For example, "a.b.c.d.e.f" becomes "a.b.c.d.<uaver>.f", "a.b.c.d.e" becomes
     * "a.b.c.d.<uaver>", and a string with fewer dots gets ".<uaver>" added. A non-null override
     * is first saved as the new uaver.
     */
    public static String getVersionString(String override) {
        byte[] verData = GameCanvas3.readResource("/csys/ver.dat");
        GameCanvas3.mixBytes(verData, (byte)(verData.length & 255));
        String rawVersion = new String(verData).trim();
        int dotCount = 0;
        int firstDot = -1;
        int secondDot = -1;
        for (int i = 0; i < rawVersion.length(); ++i) {
            if (rawVersion.charAt(i) != '.') continue;
            ++dotCount;
            if (dotCount == 4) {
                firstDot = i;
            }
            if (dotCount != 5) continue;
            secondDot = i;
            break;
        }
        if (override != null) {
            settings.put("uaver", override);
        }
        String uaver = (String)settings.get("uaver", dotCount);
        String retVer = firstDot > 0 && secondDot > 0 ? rawVersion.substring(0, firstDot) + "." + uaver + rawVersion.substring(secondDot) : (firstDot > 0 && secondDot < 0 ? rawVersion.substring(0, firstDot) + "." + uaver : rawVersion + "." + uaver);
        return retVer;
    }

    // chained XOR, each byte keyed by the previous result
    public static byte[] decryptBytes(byte[] data) {
        // The first byte is XORed with the array length mod 256, and each later byte is XORed with
        // the previous decoded byte.
        byte key = (byte)(data.length & 255);
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte)(data[i] ^ key);
            key = data[i];
        }
        return data;
    }

    // reverses the chained XOR of decryptBytes
    public static void mixBytes(byte[] data, byte key) {
        // Runs backwards so that each data[i - 1] still holds its input value when byte i is XORed
        // with it; only the first byte uses key.
        for (int i = data.length - 1; i > 0; --i) {
            data[i] = (byte)(data[i] ^ data[i - 1]);
        }
        if (data.length > 0) {
            data[0] = (byte)(data[0] ^ key);
        }
    }

    /**
     * Keeps a stack of paths ranked by the letter after "(g:", with 'a' for paths that have none.
     * Level 'a' clears the stack. A higher level is pushed, an equal level replaces the top, and a
     * lower level pops entries until a lower or equal one is on top. For example, pushing D at 'b'
     * onto [A(g:a), B(g:b), C(g:c)] pops C and replaces B, giving [A, D].
     */
    public static void pushPath(String path, char level) {
        if (screenStack.empty()) {
            screenStack.addElement(path);
            return;
        }
        if (level == 'a') {
            screenStack.removeAllElements();
            screenStack.addElement(path);
            return;
        }
        // pop entries until one with a lower "(g:" level is on top
        while (!screenStack.empty()) {
            String last = (String)screenStack.peek();
            int pos = last.indexOf("(g:");
            char top = pos != -1 ? last.charAt(pos + 3) : (char)97;
            if (level > top) {
                screenStack.push(path);
                break;
            }
            if (level == top) {
                screenStack.pop();
                screenStack.push(path);
                break;
            }
            screenStack.pop();
            if (level < top) continue;
            break;
        }
        if (screenStack.empty()) {
            screenStack.push(path);
        }
    }

    /**
     * Sprite and image-set files are passed on as read, without mixBytes; a missing file gives
     * null.
     */
    public static Animation loadSprite(int id) {
        byte[] data = GameCanvas3.readResource("/c/" + id + ".spt");
        if (data != null) {
            return new Animation(id, data);
        }
        return null;
    }

    public static SpriteSheet2 loadImageSet(int id) {
        byte[] data = GameCanvas3.readResource("/c/" + id + ".img");
        if (data != null) {
            return new SpriteSheet2(id, data);
        }
        return null;
    }

    /**
     * Maps the keys '6', '8', '2', '4' and '5' to the Canvas game actions RIGHT, DOWN, UP, LEFT
     * and FIRE, and returns -6 and -7 unchanged. Other codes go through getGameAction, and a code
     * it rejects gives -1.
     */
    public static int mapKeyCode(int keyCode) {
        try {
            switch (keyCode) {
                case -7: 
                case -6: {
                    return keyCode;
                }
                case 54: {
                    return 5;
                }
                case 56: {
                    return 6;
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
            }
            return instance.getGameAction(keyCode);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Draws a vertical scroll track with the roll image placed in proportion to index, only when
     * there are at least two items. For example, height 100, a roll 8 px high, total 5 and index 2
     * place it at y + 6 + 2*80/4 = y + 46.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int height, int total, int index) {
        if (total > 1) {
            g.setColor(9944003);
            g.drawRoundRect(x, y, 8, height, 8, 8);
            g.setColor(0);
            g.drawRoundRect(x + 1, y + 2, 6, height - 5, 2, 2);
            y = y + 6 + index * (height - 12 - rollImage.getHeight()) / (total - 1);
            g.drawImage(rollImage, x + 2, y, 0);
        }
    }

    /**
     * Moves the sprite back and forth over a 28-frame cycle: x goes from 70 to 168 in 7 px steps
     * for frames 0 to 14, then back down for frames 15 to 27, which use draw mode 2 instead of 4.
     * For example, frame 20 draws at x 126.
     */
    public static void drawSpriteFrame(Graphics g, int frame, Animation spt) {
        if (spt != null) {
            int f = frame % 28;
            if (f > 14) {
                spt.draw(g, null, 70 + 7 * (28 - f), 235, 2, tick);
                return;
            }
            spt.draw(g, null, 70 + 7 * f, 235, 4, tick);
        }
    }

    /**
     * Restores every static that has an initializer to its starting value and registers the class
     * again, so a fresh instance can be built after staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gm");
        pendingMessages = new Vector();
        logLines = new Vector();
        retryCounter = -1;
        lastTapPos = new int[2];
        tapInterval = 1000;
        pointerHoldTicks = 1000;
        flashFrames = 1000;
        cacheMap = new KeyValueStore2(16);
        statusText = "";
        messageTimer = -1;
        speedSetting = 2;
        buttonColors = new int[]{12900056, 2700353, 13756650, 2700609};
        seed = 1L;
        tempCache = new KeyValueStore2(20);
        stopRequested = false;
        phase = 0;
        keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
        holdTicks = -1;
    }

    /**
     * Resets every static field to null, 0 or false, including the ones with non-zero initial
     * values such as pendingKey and tapInterval. staticClinitSuperClone and the constructor must
     * run again before the canvas is used.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        resources = null;
        currentDisplayable = null;
        font = null;
        fontHeight = 0;
        offGraphics = null;
        width = 0;
        height = 0;
        titleWidth = 0;
        tick = 0;
        midlet = null;
        display = null;
        proxyConfig = null;
        messageCount = 0;
        pendingMessages = null;
        logLines = null;
        pendingKey = 0;
        retryCounter = 0;
        pointerDown = false;
        pointerPos = null;
        lastPointer = null;
        lastTapPos = null;
        doubleTap = false;
        tapInterval = 0;
        pointerHoldTicks = 0;
        pointerX = 0;
        pointerY = 0;
        flashFrames = 0;
        cacheMap = null;
        currentScreen = null;
        uiLayer = null;
        statusText = null;
        networkThread = null;
        random = null;
        inputLocked = false;
        screenStack = null;
        settings = null;
        sessionStore = null;
        messageTimer = 0;
        imageCache = null;
        menuLabels = null;
        categoryNames = null;
        slotNames = null;
        extraNames = null;
        speedSetting = 0;
        backImage = null;
        cornerImage = null;
        cardImage = null;
        rollImage = null;
        hasStarted = false;
        mode = 0;
        paused = false;
        ready = false;
        pendingCommand = null;
        pendingData = null;
        seed = 0L;
        hostNames = null;
        serviceNames = null;
        exitRequested = false;
        tempCache = null;
        stopRequested = false;
        phase = 0;
        scratchBuffer = null;
        lastId = null;
        loginWait = 0;
        shakeFrames = 0;
        shakeDelay = 0;
        shakeX = 0;
        shakeY = 0;
        holdTicks = 0;
        holdKey = 0;
        lastError = null;
        minuteOfHour = 0;
        hourOfDay = 0;
    }

}
