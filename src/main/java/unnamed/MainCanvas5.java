/*
 * Runs the application's main canvas: the constructor starts one background thread that shows a
 * splash image, loads list data and saved settings, then loops at about ten frames per second.
 * Each frame updates input state, lets the GameWorld and the current RenderSource consume queued
 * messages, pointer positions and keys, and draws both into an off-screen buffer that paint copies
 * to the screen. Nearly all state is static and shared between that thread, the platform input
 * callbacks and other classes. Outgoing text goes through dispatchMessage into logQueue, which
 * starts a NetworkThread7 on demand, and login builds the first such command. Resources are read
 * through MultiME and XOR-decoded, and settings persist as key:value lines in one record.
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
 * Canvas and Runnable in one object: the constructor stores the single instance in instance, and
 * its run method is the frame loop.
 */
public final class MainCanvas5
        extends Canvas
        implements Runnable, PublicKeys {
    /**
     * Overlay painted over the back buffer while active; the frame loop advances its step and
     * holds back normal drawing until step passes 10.
     */
    public TransitionScreen3 toast;
    public static MainCanvas5 instance;
    public static NumpadInputScreen appState;
    public static Displayable displayable;
    public static Font font;
    public static int fontHeight;
    public static Graphics bufferGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int titleWidth;
    /**
     * Incremented once per loop iteration by run; pointer and key input is ignored while it is
     * still 0, before the first frame.
     */
    public static volatile int frameCount;
    public static FakeMIDlet midlet;
    public static FakeDisplay display;
    /**
     * Only its part from the first '#' onward is used, as the section header handed to
     * parseSection when a network thread is started.
     */
    public static String serverUrl;
    public static int pendingCount;
    /**
     * Incoming lines for the screen and world summarize calls; dispatchMessage also adds locally
     * routed messages and settings-cache hits here.
     */
    public static Vector messageQueue;
    /**
     * Entries queued by dispatchMessage; a non-empty queue with no networkThread makes
     * dispatchMessage start a NetworkThread7.
     */
    public static Vector logQueue;
    /**
     * -1000 marks no pending key; set by __keyPressed and passed through world then screen
     * getSpriteIndex, whose return value replaces it each frame.
     */
    public static volatile int pendingKey;
    /**
     * -1 when idle; while the message timer runs the loop draws countdown/10 and decrements it, so
     * 39 shows 3 for ten frames (39 down to 30).
     */
    public static int countdown;
    public static volatile boolean pointerDown;
    /**
     * Position of the latest accepted press; handleKeypadTouch clears it to null to consume a
     * touch, and world and screen translateIds may replace it each frame.
     */
    public static volatile int[] pointerPos;
    /**
     * Non-null while the pointer is held; holdTicks counts frames in that state and resets to 0
     * otherwise.
     */
    public static volatile int[] lastPointerPos;
    /**
     * Position of the last press not judged near; a new press within 5 px of it on both axes and
     * within 10 frames sets pointerNear.
     */
    public static volatile int[] anchorPos;
    public static volatile boolean pointerNear;
    /**
     * Frames since the anchor was set, capped at 21 by the loop; starting at 1000 means the first
     * press cannot count as near.
     */
    public static volatile int pressIdle;
    public static volatile int holdTicks;
    public static volatile int lastPointerX;
    public static volatile int lastPointerY;
    /**
     * Frame of the touch cursor animation; paint draws frames 0 to 2 and stops at 3, while the
     * initial 1000 keeps it hidden.
     */
    public static int flashTicks;
    /**
     * Its keys, plus currentUser, form the list sent by sendMapList; login resets it.
     */
    public static KeyValueStore5 resourceCache;
    public static RenderSource screen;
    public LoginScreen9 loginScreen;
    public static GameWorld world;
    public static String pendingText;
    public static NetworkThread7 networkThread;
    public static Random random;
    /**
     * While true, pointer presses and key presses are dropped.
     */
    public static volatile boolean inputLocked;
    /**
     * Ordered by the priority character after "(g:" in each entry, lowest at the bottom, as kept
     * by pushCommandState.
     */
    public static Stack commandStack;
    /**
     * Saved by saveSettings and read by loadSettings; the fifth section of /t/list.dat also puts
     * defaults here, which loadSettings then overrides key by key.
     */
    public static KeyValueStore5 settings;
    /**
     * Consulted before settings for "usr", "pwd" and cached messages; saveSettings does not write
     * it.
     */
    public static KeyValueStore5 sessionValues;
    /**
     * -1 when idle; any value of 0 or more blocks pointer and key input. While positive the loop
     * draws a progress bar from it, adding 5 per frame and wrapping back to 5 past screenWidth +
     * 60.
     */
    public static int messageTimer;
    public static KeyValueStore5 imageCache;
    public static String[] tableNames;
    public static String[] tableTypes;
    public static String[] extraNames;
    public static String[] tableFlags;
    /**
     * Read from the "setting" entry at startup; login progress text is drawn only when it is above
     * 1.
     */
    public static int settingLevel;
    /**
     * Border colours for drawTouchPanel, outermost first; the array length sets how many nested
     * frames are drawn.
     */
    public static int[] buttonColors;
    public static Image backBuffer;
    public static Image cornerImage;
    public Image cursorImage;
    public Image arrowImage;
    public Image iconImage;
    public Image numberImage;
    public Image signImage;
    public static Image cardImage;
    public static Image rollImage;
    public static boolean resetPending;
    public static byte byteState;
    public static boolean checkedFlag;
    public static boolean readyFlag;
    public static String currentUser;
    public static byte[] userData;
    public Vector spareQueue;
    public static volatile long idCounter;
    public static String[] hintNames;
    public static String[] statusNames;
    public static boolean sendingFlag;
    public static KeyValueStore5 tempStore;
    public static boolean exitRequested;
    public static int pageIndex;
    public static volatile byte[] sendBuffer;
    /**
     * On-screen keypad codes in cell order; these are the MIDP KEY_NUM1 to KEY_NUM9, KEY_NUM0,
     * KEY_STAR and KEY_POUND values.
     */
    public static int[] keyCodes;
    public static String lastUserId;
    /**
     * Counted down once per frame while the message timer runs; above 133 a retry text is shown,
     * otherwise a tenth of the value, so 120 shows 12.
     */
    public static int loginProgress;
    /**
     * Remaining shaken paints; shakePause delays the start by that many paints.
     */
    public static int shakeTicks;
    public static int shakePause;
    public static int shakeX;
    public static int shakeY;
    /**
     * -1 when the star key is not held; set to 1 on press and counted up each frame while
     * pointerDown, reaching 14 triggers the long-press action.
     */
    public static int starHoldTicks;
    public static int starKeyPending;
    public static String errorDetail;
    /**
     * Time of day computed each frame by run.
     */
    public static int minute;
    public static int hour;

    /**
     * Keeps displayable in step with the display, since the frame loop draws only while this
     * canvas is the current displayable.
     */
    public static void showDisplayable(Displayable ds) {
        display.setCurrent(ds);
        displayable = ds;
    }

    /**
     * Writes every settings entry as UTF-8 "key:value" followed by a newline byte into record 1 of
     * the "ndshx" store, adding the record when the store is empty. Values must be Strings; any
     * exception, including a failed cast, is printed and yields false. Example: entries a=1 and
     * b=x give the bytes of "a:1\nb:x\n".
     */
    public static boolean saveSettings() {
        RecordStore rs = null;

        try {
            rs = MultiME.openRecordStore("ndshx", true, "pn");
            byte[] data = new byte[0];

            for (Enumeration<?> keys = settings.enumerateKeys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                String value = (String) settings.get(key, frameCount);
                byte[] temp = (key + ":" + value).getBytes("UTF-8");
                // Grows the buffer by one line per entry; the extra byte holds the newline (10)
                // that loadSettings splits on.
                byte[] newData = new byte[data.length + temp.length + 1];

                System.arraycopy(data, 0, newData, 0, data.length);
                System.arraycopy(temp, 0, newData, data.length, temp.length);
                newData[newData.length - 1] = 10;
                data = newData;
            }

            // Record ids start at 1, so the single settings record is id 1 once it has been added.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }

        }

        return false;
    }

    /**
     * Reads record 1 of the same store and puts each newline-terminated line into settings,
     * splitting at the first ':' so values may contain colons but keys must not. Existing keys are
     * overwritten, empty lines are skipped and bytes after the last newline are ignored. Any
     * exception is printed and keeps the entries read so far.
     */
    public static void loadSettings() {
        RecordStore rs = null;
        // Creates the store if it is still null so loading has somewhere to put entries.
        if (settings == null) {
            settings = new KeyValueStore5();
        }

        try {
            rs = MultiME.openRecordStore("ndshx", true, "pn");
            if (rs.getNumRecords() > 0) {
                String temp = null;
                byte[] data = rs.getRecord(1);
                int start = 0;

                // Each record line is "key:value" terminated by '\n'
                for (int i = 0; i < data.length; ++i) {
                    if (data[i] == 10) {
                        if (i > start) {
                            byte[] data2 = new byte[i - start];
                            System.arraycopy(data, start, data2, 0, data2.length);
                            temp = new String(data2, "UTF-8");
                            int index = temp.indexOf(":");
                            settings.put(temp.substring(0, index), temp.substring(index + 1));
                        }
                        start = i + 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Reads a whole resource through MultiME in 1024-byte chunks; a missing resource or any read
     * error yields null instead of an exception.
     */
    public static byte[] readResource(String path) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] buffer = null;
        try {
            buffer = new byte[1024];
            is = MultiME.getResourceAsStream(((Object) instance).getClass(), path, "pn");
            baos = new ByteArrayOutputStream();
            int readLength = 0;
            while ((readLength = is.read(buffer)) != -1) {
                baos.write(buffer, 0, readLength);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes /t/list.dat with xorDiffuse keyed by the low byte of its length, then splits it into
     * lines. Non-empty lines collect into a section and each empty line closes one: sections 0 to
     * 3 become tableNames, tableTypes, extraNames and tableFlags, and section 4 is read as
     * alternating key and value lines put into settings. A section is stored only when an empty
     * line follows it.
     */
    private static void loadListData() throws Exception {
        byte[] temp = readResource("/t/list.dat");
        xorDiffuse(temp, (byte) (temp.length & 255));
        Vector data = new Vector<Object>();
        int state = 0;
        int start = 0;

        // Sections are separated by empty lines
        while (start < temp.length) {
            // Scans to the end of the current line: i stops at the next newline or at the end of
            // the data, and i == start means an empty line.
            int i;
            for (i = start; i < temp.length && temp[i] != 10; ++i) {
                ;
            }

            if (i == start) {
                ++start;
                if (state == 0) {
                    tableNames = new String[data.size()];
                    data.copyInto(tableNames);
                } else if (state == 1) {
                    tableTypes = new String[data.size()];
                    data.copyInto(tableTypes);
                } else if (state == 2) {
                    // extraNames gets 28 slots after the listed names; each is named "x" plus its
                    // index minus 51, so slot 60 becomes "x9".
                    extraNames = new String[data.size() + 28];
                    data.copyInto(extraNames);

                    for (i = data.size(); i < extraNames.length; ++i) {
                        extraNames[i] = "x" + (i - 51);
                    }
                } else if (state == 3) {
                    tableFlags = new String[data.size()];
                    data.copyInto(tableFlags);
                } else if (state == 4) {
                    // Lines alternate key and value, so this section needs an even line count.
                    for (i = 0; i < data.size(); i += 2) {
                        settings.put((String) data.elementAt(i), (String) data.elementAt(i + 1));
                    }
                }

                // Clearing after each section lets the next one start empty while state selects
                // its target.
                data.removeAllElements();
                ++state;
            } else {
                byte[] record = new byte[i - start];
                System.arraycopy(temp, start, record, 0, record.length);
                data.addElement(new String(record, "UTF-8"));
                start = i + 1;
            }
        }

    }

    /**
     * Loads /csys/<name>.dat, undoes the XOR chain keyed by the low byte of the data length and
     * decodes it as an image; a missing or undecodable resource returns null.
     */
    public static Image loadImage(String resourceName) {
        try {
            byte[] bytes = readResource("/csys/" + resourceName + ".dat");
            xorDiffuse(bytes, (byte) (bytes.length & 255));
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads through loadImage on a cache miss and stores the result in imageCache, so drawing
     * helpers can call it every frame without reloading.
     */
    public static Image getCachedImage(String resourceName) {
        Image img = (Image) imageCache.get(resourceName, frameCount);
        if (img == null) {
            img = loadImage(resourceName);
            imageCache.put(resourceName, img);
        }

        return img;
    }

    /**
     * Sends "#maps <max> <list>", the list being every resourceCache key followed by a comma plus
     * currentUser when it is not yet a key; currentUser's data is then cached and both fields
     * cleared. The maximum comes from the "#maps" setting, 60 by default. Example: keys a and b
     * with currentUser c give "#maps 60 a,b,c". currentUser must be set beforehand.
     */
    public static void sendMapList() {
        StringBuffer sb = new StringBuffer();

        Enumeration<?> e;
        // The comma is appended in the loop's update step, so every key, including the last, is
        // followed by one.
        for (e = resourceCache.enumerateKeys(); e.hasMoreElements(); sb.append(",")) {
            sb.append((String) e.nextElement());
        }

        if (!resourceCache.hasKey(currentUser)) {
            sb.append(currentUser);
        }

        resourceCache.put(currentUser, userData);
        String maxNum = (String) settings.get("#maps", frameCount);
        if (maxNum == null) {
            maxNum = "60";
        }

        dispatchMessage("#maps " + maxNum + " " + sb.toString());
        currentUser = null;
        userData = null;
    }

    /**
     * The icon sheet is a grid nine 16x16 cells wide: index 20 is column 2, row 2, so the sheet is
     * drawn 32 px left and 32 px up under a 16x16 clip. Negative indexes draw nothing; anchor 20
     * is TOP|LEFT.
     */
    public final void drawIcon(Graphics g, int x, int y, int index) {
        if (index > -1) {
            g.setClip(x, y, 16, 16);
            g.drawImage(iconImage, x - index % 9 * 16, y - index / 9 * 16, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Picks a 9x9 cell from a one-row strip; index 3 shifts the strip 27 px left.
     */
    public final void drawSign(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 9, 9);
        g.drawImage(signImage, x - index * 9, y, 20);
    }

    /**
     * dir 1 shows the strip's first 17x10 cell and dir 0 the second, 17 px further in.
     */
    public final void drawArrow(Graphics g, int x, int y, int dir) {
        g.setClip(x, y, 17, 10);
        g.drawImage(arrowImage, x - (1 - dir) * 17, y, 20);
    }

    /**
     * Shows one 7x11 digit from the cached "n5" strip, digit 4 starting 28 px in, then restores
     * the full-screen clip.
     */
    public final void drawDigitBox(Graphics g, int x, int y, int digit) {
        g.setClip(x, y, 7, 11);
        g.drawImage(getCachedImage("n5"), x - digit * 7, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * With both labels and separate set, one full-width panel holds the left label anchored
     * top-left at x 8 and the right one anchored top-right 8 px from the edge. Otherwise each
     * non-null label gets its own panel, 20 px wider than its text, at its screen edge.
     */
    public final void drawBottomBar(Graphics g, String leftStr, String rightStr, boolean separate) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (leftStr != null && rightStr != null && separate) {
            drawTouchPanel(g, 0, screenHeight - (fontHeight + 10), screenWidth, fontHeight + 5);
            drawOutlinedText(g, leftStr, 8, screenHeight - (fontHeight + 8), 20);
            drawOutlinedText(g, rightStr, screenWidth - 8, screenHeight - (fontHeight + 8), 24);
        } else {
            int w;
            if (leftStr != null) {
                w = font.stringWidth(leftStr);
                drawTouchPanel(g, 0, screenHeight - (fontHeight + 7), w + 20, fontHeight + 5);
                g.setColor(1313025);
                drawOutlinedText(g, leftStr, 10, screenHeight - (fontHeight + 5), 20);
            }

            if (rightStr != null) {
                w = font.stringWidth(rightStr);
                drawTouchPanel(g, screenWidth - w - 20, screenHeight - (fontHeight + 7), w + 20, fontHeight + 5);
                g.setColor(1313025);
                drawOutlinedText(g, rightStr, screenWidth - w - 10, screenHeight - (fontHeight + 5), 20);
            }
        }

    }

    /**
     * Fills the area in 32 px bands, each clipped to its band and drawn from the image top shifted
     * 2 px up, so only the image's upper strip repeats; a second copy 176 px to the right covers
     * wider screens. Example: height 70 gives two full bands and a 6 px remainder band.
     */
    public final void drawTiledImage(Graphics g, String resourceName, int startX, int startY, int width, int height) {
        int rowCount = height / 32;

        int countY;
        for (countY = 0; countY < rowCount; ++countY) {
            g.setClip(startX, startY, width, 32);
            g.drawImage(getCachedImage(resourceName), startX, startY - 2, 20);
            if (screenWidth > 176) {
                g.drawImage(getCachedImage(resourceName), startX + 176, startY - 2, 20);
            }

            startY += 32;
        }

        if (height % 32 != 0) {
            g.setClip(startX, startY, width, height % 32);
            g.drawImage(getCachedImage(resourceName), startX, startY - 2, 20);
            if (screenWidth > 176) {
                g.drawImage(getCachedImage(resourceName), startX + 176, startY - 2, 20);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Grows the box 2 px above and below, fills its inside with tiled "touc", then draws one
     * rounded frame per buttonColors entry and finally the corner image frame. Each frame starts
     * one pixel further in and is two pixels smaller with tighter arcs: with four colours the
     * first is width-1 wide with 15x10 arcs and the last width-7 with 9x4 arcs.
     */
    public final void drawTouchPanel(Graphics g, int x, int y, int width, int height) {
        y -= 2;
        height += 4;
        g.setClip(x, y, width, height);
        drawTiledImage(g, "touc", x + 3, y + 3, width - 6, height - 6);
        int startX = x;
        int startY = y;
        int roundWidth = width + 1;
        int roundHeight = height + 1;
        int arcWidth = 17;
        int arcHeight = 12;

        // Nested rounded frames, one per border color, each inset by one pixel
        for (int i = 0; i < buttonColors.length; ++i) {
            g.setColor(buttonColors[i]);
            roundWidth -= 2;
            roundHeight -= 2;
            arcWidth -= 2;
            arcHeight -= 2;
            Tokenizer4.drawFrame(g, startX++, startY++, roundWidth, roundHeight, arcWidth, arcHeight);
        }

        Tokenizer4.drawImageFrame(g, cornerImage, x, y, width, height);
    }

    /**
     * Draws characters from numberImage as 8x11 cells, digits 0 to 9 first and '-' at cell 10,
     * while charWidth picks the 11 px row. Glyphs advance 7 px, and a positive align
     * right-justifies to align characters of 8 px each: align 5 with "12" starts 24 px further
     * right. Other characters leave a blank gap.
     */
    public final void drawNumberText(Graphics g, int x, int y, String text, int charWidth, int align) {
        if (align > 0) {
            x += (align - text.length()) * 8;
        }

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            g.setClip(x, y, 8, 11);
            if (c >= '0' && c <= '9') {
                g.drawImage(numberImage, x - 8 * (c - 48), y - 11 * charWidth, 20);
            } else if (c == '-') {
                g.drawImage(numberImage, x - 80, y - 11 * charWidth, 20);
            } else if (c == '+') {
                g.drawImage(numberImage, x - 88, y - 11 * charWidth, 20);
            } else if (c == ':') {
                g.drawImage(numberImage, x - 88, y - 11 * charWidth, 20);
            }

            x += 7;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clips to one full-width band fontHeight tall starting at y, so text drawn with a non-top
     * anchor is cut off.
     */
    public static void drawTextLine(Graphics graphics, int x, int y, String text, int color, int anchor) {
        graphics.setClip(0, y, screenWidth, fontHeight);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Sprite id 0 stands for the player and draws its sprite with the player's own parts array;
     * any other id draws with a parts array holding the id and clipId. Nothing is drawn when
     * doDraw is false or no sprite is found, and the result is 0 in every case.
     */
    public static int drawSprite(Graphics g, int x, int y, int spriteId, int clipId, boolean doDraw) {
        if (doDraw) {
            SpriteSequence spt;
            if (spriteId == 0) {
                if ((spt = Actor.getSprite(MapScene6.player.spriteId)) != null) {
                    spt.draw(g, MapScene6.player.parts, x, y, 0, frameCount);
                    return 0;
                }
            } else if ((spt = Actor.getSprite(spriteId)) != null) {
                int[] args = new int[]{spriteId, clipId, 0, 0, 0, 0, 0};
                spt.draw(g, args, x, y, 0, frameCount);
                return 0;
            }
        }

        return 0;
    }

    /**
     * Finds header, with '_' appended if missing, in content and reads up to the next '#' searched
     * from two characters past its start, or to the end. Tokens from Tokenizer4 with a '|'
     * delimiter starting with 's' go to statusNames and with 'h' to hintNames; others are dropped.
     * Example: header "#a" in "#a_sOk|hTip#b_x" gives statusNames {"Ok"} and hintNames {"Tip"}. An
     * absent header returns false and leaves both arrays unchanged.
     */
    private static boolean parseSection(String content, String header) {
        if (!header.endsWith("_")) {
            header = header + "_";
        }

        int start = content.indexOf(header);
        if (start < 0) {
            return false;
        } else {
            int end = content.indexOf("#", start + 2);
            if (end < 0) {
                end = content.length();
            }

            String body = content.substring(start + header.length(), end);
            Vector hints = new Vector();
            Vector statuses = new Vector();
            Tokenizer4.begin(body, 0, "|");

            String token;
            while ((token = Tokenizer4.nextToken()) != null) {
                char prefix = token.charAt(0);
                String value = token.substring(1);
                if (prefix == 's') {
                    statuses.addElement(value);
                } else if (prefix == 'h') {
                    hints.addElement(value);
                }
            }

            hintNames = new String[hints.size()];
            hints.copyInto(hintNames);
            statusNames = new String[statuses.size()];
            statuses.copyInto(statusNames);
            return true;
        }
    }

    /**
     * Routes a message by its first character, so msg must be non-empty. 27 delivers the rest
     * locally to messageQueue; 28 looks the rest up as a key in sessionValues then settings,
     * delivering a hit locally and otherwise queuing "cache <key>" with messageTimer 60; '~' and
     * '`' queue the rest with timer 60 or 201; anything else is queued whole without touching the
     * timer.
     */
    public static void dispatchMessage(String msg) {
        char prefix = msg.charAt(0);
        if (prefix == 27) {
            if (msg.length() > 1) {
                messageQueue.addElement(msg.substring(1));
            }

        } else {
            if (prefix == 28) {
                String cached;
                if ((cached = (String) sessionValues.get(msg.substring(1), frameCount)) == null) {
                    cached = (String) settings.get(msg.substring(1), frameCount);
                }

                if (cached != null) {
                    messageQueue.addElement(cached);
                    return;
                }

                logQueue.addElement("cache " + msg.substring(1));
                messageTimer = 60;
            } else if (prefix == 126) {
                logQueue.addElement(msg.substring(1));
                messageTimer = 60;
            } else if (prefix == 96) {
                logQueue.addElement(msg.substring(1));
                messageTimer = 201;
            } else {
                logQueue.addElement(msg);
            }

            // A NetworkThread7 is started only when none is referenced and something is queued;
            // both branches start one, the first after parseSection has loaded hint and status
            // names from the "newproxy" section named by serverUrl's '#' part.
            if (networkThread == null && logQueue.size() > 0) {
                String proxy = (String) settings.get("newproxy", frameCount);
                int index;
                if (serverUrl != null && (index = serverUrl.indexOf("#")) > 0 && parseSection(proxy, serverUrl.substring(index))) {
                    networkThread = new NetworkThread7();
                    networkThread.start();
                    return;
                }

                networkThread = new NetworkThread7();
                networkThread.start();
            }

        }
    }

    /**
     * Draws the text four times in black offset one pixel left, right, up and down, then once in
     * white on top, giving a one-pixel outline; the clip is reset to full screen first and the
     * colour is left white.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Started by the constructor. Startup order matters: the splash is shown, list data puts its
     * defaults into settings before loadSettings overrides them, and settingLevel, world and the
     * login screen exist before the first frame. Frames then last about 100 ms until exitRequested
     * is set or an exception ends the loop, after which the application is destroyed.
     */
    public final void run() {
        try {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            Image firstImg = loadImage("first");
            // Centres the splash on the back buffer, 19 px above centre; anchor 20 is TOP|LEFT.
            bufferGraphics.drawImage(firstImg, screenWidth / 2 - firstImg.getWidth() / 2, screenHeight / 2 - firstImg.getHeight() / 2 - 19, 20);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            loadListData();
            loadSettings();
            String v = (String) settings.get("setting", frameCount);
            if (v != null) {
                settingLevel = Integer.parseInt(v);
            }

            world = new GameWorld();
            screen = loginScreen = new LoginScreen9();

            while (!exitRequested) {
                // pressIdle stops growing at 21, which already exceeds the 10-frame window in
                // pointerPressed.
                if (pressIdle <= 20) {
                    ++pressIdle;
                }

                if (lastPointerPos != null) {
                    ++holdTicks;
                } else {
                    holdTicks = 0;
                }

                // A star press held to 14 frames, about 1.4 s, fires the long-press action once;
                // setting -1 stops the count so release does not also fire the short action.
                if (starHoldTicks > 0) {
                    if (pointerDown) {
                        ++starHoldTicks;
                    }

                    if (starHoldTicks >= 14) {
                        if (!(screen instanceof Snapshot2)) {
                            dispatchMessage("lltz client");
                        }

                        starHoldTicks = -1;
                    }
                }

                ++frameCount;
                long startTime = System.currentTimeMillis();
                // Minutes since midnight UTC from the epoch clock, shifted by 8 hours: 930 minutes
                // (15:30) gives hour 23 and minute 30.
                int totalMinutes = (int) (startTime / 60000L) % 1440;
                hour = (totalMinutes / 60 + 8) % 24;
                minute = totalMinutes % 60;
                byte result = 0;
                // Input reaches the world first through translateIds and getSpriteIndex; a
                // non-zero result from the screen's summarize then skips the screen's input
                // handling and the world's summarize for this frame.
                if (pointerPos != null || lastPointerPos != null) {
                    pointerPos = world.translateIds(pointerPos);
                }

                if (pendingKey != -1000) {
                    pendingKey = world.getSpriteIndex(pendingKey);
                }

                if (screen != null) {
                    result = screen.summarize(messageQueue);
                    if (result == 0) {
                        pointerPos = screen.translateIds(pointerPos);
                    }

                    if (result == 0) {
                        pendingKey = screen.getSpriteIndex(pendingKey);
                    }
                }

                if (result == 0) {
                    world.summarize(messageQueue);
                }

                // Drawing happens only while this canvas is current; during the toast's first 11
                // steps the screen and world are not redrawn, so the buffer keeps the last frame.
                if (displayable == this) {
                    if (!toast.active || toast.step > 10) {
                        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if (screen != null) {
                            screen.draw(bufferGraphics);
                        }

                        world.draw(bufferGraphics);
                    }

                    String msg = "";
                    // A positive timer animates the bar and draws login progress and the countdown
                    // at three quarters of the screen height; otherwise both are reset to -1.
                    if (messageTimer > 0) {
                        TransitionScreen3.drawProgressBar(bufferGraphics, 49, screenHeight - 70, messageTimer);
                        messageTimer += 5;
                        if (messageTimer > screenWidth + 60) {
                            messageTimer = 5;
                        }

                        if (loginProgress >= 0 && settingLevel > 1) {
                            if (loginProgress > 133) {
                                msg = "再次尝试登录！";
                            } else if (loginProgress >= 0) {
                                msg = "登录中...." + loginProgress * 100 / 1000;
                            }

                            drawOutlinedText(bufferGraphics, msg, screenWidth / 2, screenHeight * 3 / 4 + 6, 17);
                            if (loginProgress > 0) {
                                --loginProgress;
                            }
                        }

                        if (countdown >= 0) {
                            drawOutlinedText(bufferGraphics, "" + countdown / 10, screenWidth / 2, screenHeight * 3 / 4 + 6, 17);
                            --countdown;
                        }
                    } else {
                        loginProgress = -1;
                        countdown = -1;
                    }
                }

                repaint();
                serviceRepaints();
                if (toast.active) {
                    ++toast.step;
                }

                // Aim for a 100 ms frame
                long elapsed = System.currentTimeMillis() - startTime;
                // A frame that took 100 ms or more still sleeps 10 ms, yielding to other threads.
                if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Timeout -2 is Alert.FOREVER, so the alert stays until dismissed; it shows
            // errorDetail alongside the exception.
            Alert alert = new Alert("show");
            alert.setTimeout(-2);
            alert.setString("  Core.run error: " + errorDetail + "   " + e.toString());
            display.setCurrent(alert, this);
        }

        networkThread = null;
        midlet.notifyDestroyed();
    }

    /**
     * Resets connection state, then queues a three-line login command: usr, U+001F, pwd, U+001E
     * and "ds" when both credentials exist (sessionValues taking precedence over settings),
     * otherwise "new" plus LoginScreen9.choice; then the client info line; then "#maps <max>" and
     * "#chs". dispatchMessage's default branch queues it as is and starts a network thread, and
     * messageTimer is then set to 60.
     */
    public static void login() {
        String userId = lastUserId;
        if (userId == null) {
            userId = "";
        }

        networkThread = null;
        world.connected = false;
        resourceCache.reset();
        logQueue.removeAllElements();
        world.initialized = false;
        String usr = (String) sessionValues.get("usr", 0);
        if (usr == null) {
            usr = (String) settings.get("usr", 0);
        }

        String pwd = (String) sessionValues.get("pwd", 0);
        if (pwd == null) {
            pwd = (String) settings.get("pwd", 0);
        }

        // Client info is the version string, "." and the "ver" setting, U+001D and the inbox's
        // maxId, then U+001D, a 0/1 flag, and "|" with the user id.
        String clientVersion = getVersionString(null) + "." + (String) settings.get("ver", frameCount) + '\u001d' + world.inbox.maxId;
        String cmd = "new";
        if (usr != null && pwd != null) {
            cmd = usr + '\u001f' + pwd + '\u001e' + "ds";
        } else {
            cmd = cmd + " " + LoginScreen9.choice;
        }

        clientVersion = clientVersion + '\u001d';
        // Flag 1 means a non-empty user id differs from the stored lastID, or the user name
        // differs from lastUsr; a non-empty id is then stored with usr, so the flag is 1 only on
        // the first login after a change.
        if (userId != null && !userId.equals("") && (!userId.equals(settings.get("lastID", frameCount)) || !usr.equals(settings.get("lastUsr", frameCount)))) {
            clientVersion = clientVersion + "1";
        } else {
            clientVersion = clientVersion + "0";
        }

        if (!"".equals(userId)) {
            settings.put("lastID", userId);
            settings.put("lastUsr", usr);
        }

        // userId was defaulted to "" above, so "|" is appended even without an id.
        if (userId != null) {
            clientVersion = clientVersion + '|' + userId;
        }

        cmd = cmd + "\n" + clientVersion;
        String maxNum = (String) settings.get("#maps", frameCount);
        if (maxNum == null) {
            maxNum = "60";
        }

        String loginCommand = cmd + "\n#maps " + maxNum + "\n#chs";
        pendingText = "";
        pendingCount = 0;
        dispatchMessage(loginCommand);
        messageTimer = 60;
    }

    /**
     * Reads the XOR-encoded /csys/ver.dat and replaces its fifth dot-separated component with the
     * "uaver" setting, first storing newPart there when it is non-null. Example: "1.2.3.4.5.6"
     * with uaver "9" gives "1.2.3.4.9.6"; with exactly four dots everything after the fourth is
     * replaced, and with fewer the value is appended after a new dot.
     */
    public static String getVersionString(String newPart) {
        byte[] raw = readResource("/csys/ver.dat");
        xorDiffuse(raw, (byte) (raw.length & 255));
        String versionStr = new String(raw).trim();
        int dotCount = 0;
        int startDot = -1;
        int endDot = -1;

        for (int i = 0; i < versionStr.length(); ++i) {
            if (versionStr.charAt(i) == '.') {
                ++dotCount;
                if (dotCount == 4) {
                    startDot = i;
                }

                if (dotCount == 5) {
                    endDot = i;
                    break;
                }
            }
        }

        if (newPart != null) {
            settings.put("uaver", newPart);
        }

        // The fifth version component is replaced by the stored "uaver" value
        newPart = (String) settings.get("uaver", dotCount);
        if (startDot > 0 && endDot > 0) {
            return versionStr.substring(0, startDot) + "." + newPart + versionStr.substring(endDot);
        } else {
            return startDot > 0 && endDot < 0 ? versionStr.substring(0, startDot) + '.' + newPart : versionStr + '.' + newPart;
        }
    }

    /**
     * Encodes in place and returns the same array: each byte is XORed with the previous encoded
     * byte, the first with the length's low byte. Example: {1, 2} has key 2 and becomes {3, 1};
     * xorDiffuse with key 2 turns it back into {1, 2}.
     */
    public static byte[] xorChainInPlace(byte[] data) {
        byte last = (byte) (data.length & 255);

        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) (data[i] ^ last);
            last = data[i];
        }

        return data;
    }

    // Reverses xorChainInPlace: each byte is XORed with its predecessor, the first with the key
    public static void xorDiffuse(byte[] data, byte key) {
        // Walking backwards keeps each predecessor still encoded when it is used, which the
        // reversal needs.
        for (int i = data.length - 1; i > 0; --i) {
            data[i] = (byte) (data[i] ^ data[i - 1]);
        }

        if (data.length > 0) {
            data[0] = (byte) (data[0] ^ key);
        }

    }

    // The priority of a stacked command is the character after "(g:", 'a' when absent
    public static void pushCommandState(String command, char priority) {
        // Priority 'a' or an empty stack leaves only the new command. Otherwise entries of higher
        // priority are popped until one of lower priority remains, on which the command is pushed,
        // or one of equal priority, which it replaces. Example: stacked priorities a, c, e with
        // new d pop e and push, giving a, c, d.
        String top;
        int index;
        char ch;
        if (commandStack.empty()) {
            commandStack.addElement(command);
        } else if (priority == 'a') {
            commandStack.removeAllElements();
            commandStack.addElement(command);
        } else {
            do {
                if (commandStack.empty()) {
                    commandStack.push(command);
                    return;
                }

                if ((index = (top = (String) commandStack.peek()).indexOf("(g:")) != -1) {
                    ch = top.charAt(index + 3);
                } else {
                    ch = 97;
                }

                if (priority > ch) {
                    commandStack.push(command);
                    return;
                }

                if (priority == ch) {
                    commandStack.pop();
                    commandStack.push(command);
                    return;
                }

                commandStack.pop();
            } while (priority < ch);

        }
    }

    /**
     * Returns a SpriteSequence built from /c/<id>.spt, or null when the resource cannot be read;
     * this data is passed on without XOR decoding.
     */
    public static SpriteSequence loadSprite(int id) {
        byte[] data = readResource("/c/" + id + ".spt");
        if (data != null) {
            SpriteSequence spt;
            spt = new SpriteSequence(id, data);
            return spt;
        } else {
            return null;
        }
    }

    /**
     * Returns a SpriteSheet6 built from /c/<id>.img, or null when the resource cannot be read.
     */
    public static SpriteSheet6 loadFrameAsset(int id) {
        byte[] data = readResource("/c/" + id + ".img");
        if (data != null) {
            SpriteSheet6 resource;
            resource = new SpriteSheet6(id, data);
            return resource;
        } else {
            return null;
        }
    }

    /**
     * Maps keypad 2, 4, 5, 6 and 8 (codes 50, 52, 53, 54, 56) to the MIDP game actions UP, LEFT,
     * FIRE, RIGHT and DOWN, passes -6 and -7 through unchanged and asks the platform for any other
     * code; an exception yields -1.
     */
    public static int toGameAction(int keyCode) {
        try {
            switch (keyCode) {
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
                    return instance.getGameAction(keyCode);
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Draws nothing for fewer than two items. The thumb moves linearly from 6 px down to the track
     * end minus its height: with height 100, a 10 px thumb and 5 items, index 2 sits at 6 + 2*78/4
     * = 45.
     */
    public static void drawScrollbar(Graphics g, int x, int y, int height, int itemCount, int scrollIndex) {
        if (itemCount > 1) {
            g.setColor(9944003);
            g.drawRoundRect(x, y, 8, height, 8, 8);
            g.setColor(0);
            g.drawRoundRect(x + 1, y + 2, 6, height - 5, 2, 2);
            int offset = 6 + scrollIndex * (height - 12 - rollImage.getHeight()) / (itemCount - 1);
            g.drawImage(rollImage, x + 2, y + offset, 0);
        }

    }

    /**
     * Moves the sprite back and forth along y 235 on a 28-tick cycle: ticks 0 to 14 go right from
     * x 70 to 168 passing 4, later ticks return passing 2, so tick 20 draws at 126.
     */
    public static void drawSpriteAt(Graphics g, int tick, SpriteSequence sheet) {
        if (sheet != null) {
            int step = tick % 28;
            if (step > 14) {
                sheet.draw(g, null, 70 + 7 * (28 - step), 235, 2, frameCount);
            } else {
                sheet.draw(g, null, 70 + 7 * step, 235, 4, frameCount);
            }
        }

    }

    static {
        // Initial values: countdown, messageTimer and starHoldTicks at -1 mean idle, and
        // pressIdle, holdTicks and flashTicks at 1000 keep any press or cursor animation from
        // counting as recent.
        MultiME.classLoaded("pn");
        messageQueue = new Vector();
        logQueue = new Vector();
        countdown = -1;
        anchorPos = new int[2];
        pressIdle = 1000;
        holdTicks = 1000;
        flashTicks = 1000;
        resourceCache = new KeyValueStore5(16);
        pendingText = "";
        messageTimer = -1;
        settingLevel = 2;
        buttonColors = new int[]{12900056, 2700353, 13756650, 2700609};
        idCounter = 1L;
        tempStore = new KeyValueStore5(20);
        exitRequested = false;
        pageIndex = 0;
        keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
        starHoldTicks = -1;
    }

    /**
     * Repeats the static initializer so state cleared by staticSuperCleaningRoutine can be
     * rebuilt; the two must be kept identical.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("pn");
        messageQueue = new Vector();
        logQueue = new Vector();
        countdown = -1;
        anchorPos = new int[2];
        pressIdle = 1000;
        holdTicks = 1000;
        flashTicks = 1000;
        resourceCache = new KeyValueStore5(16);
        pendingText = "";
        messageTimer = -1;
        settingLevel = 2;
        buttonColors = new int[]{12900056, 2700353, 13756650, 2700609};
        idCounter = 1L;
        tempStore = new KeyValueStore5(20);
        exitRequested = false;
        pageIndex = 0;
        keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
        starHoldTicks = -1;
    }

    /**
     * Sets up shared statics before starting the frame thread, which needs settings, the back
     * buffer, the loaded images and the -1000 pendingKey sentinel. The logical screen is fixed at
     * 240x320 regardless of device size, and images that fail to load stay null.
     */
    public MainCanvas5(FakeMIDlet midlet, FakeDisplay display) {
        setFullScreenMode(true);
        toast = new TransitionScreen3();
        settings = new KeyValueStore5();
        sessionValues = new KeyValueStore5();
        MainCanvas5.midlet = midlet;
        MainCanvas5.display = display;
        instance = this;
        displayable = this;
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        screenWidth = 240;
        screenHeight = 320;
        titleWidth = font.stringWidth("\u535A\u5B66");
        backBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setFont(font);
        imageCache = new KeyValueStore5();
        logQueue = new Vector();
        commandStack = new Stack();
        random = new Random();
        spareQueue = new Vector();
        pendingKey = -1000;
        sendBuffer = new byte[4];
        cursorImage = loadImage("p");
        arrowImage = loadImage("arr");
        iconImage = loadImage("ico");
        numberImage = loadImage("num");
        signImage = loadImage("si");
        cornerImage = loadImage("corner1");
        rollImage = loadImage("roll");
        cardImage = loadImage("cardArr");
        // Started last so run sees every field set above.
        new Thread(this).start();
    }

    /**
     * Copies the back buffer, then paints the toast overlay and the touch cursor. During a shake,
     * once shakePause paints have passed, each paint undoes the previous offset and translates by
     * a new random one from -3 to 3 per axis, clearing it on the last tick.
     */
    public final void paint(Graphics g) {
        if (shakePause > 0) {
            --shakePause;
        } else if (shakeTicks > 0) {
            --shakeTicks;
            g.translate(-shakeX, -shakeY);
            shakeX = random.nextInt() % 4;
            shakeY = random.nextInt() % 4;
            if (shakeTicks != 0) {
                g.translate(shakeX, shakeY);
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }

        g.drawImage(backBuffer, 0, 0, 0);
        if (toast.active) {
            toast.paint(g);
        }

        // The cursor image holds three 12x12 frames side by side; the clip centres one on the last
        // press and each paint advances to the next.
        if (flashTicks < 3) {
            g.setClip(lastPointerX - 6, lastPointerY - 6, 12, 12);
            g.drawImage(cursorImage, lastPointerX - 6 - flashTicks * 12, lastPointerY - 6, 20);
            ++flashTicks;
        }

    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    /**
     * Ignored while a message timer is set, before the first frame or while input is locked. A
     * press within 5 px of the anchor on both axes and at most 10 frames later sets pointerNear;
     * any other press becomes the new anchor and restarts pressIdle. Example: presses at (100,100)
     * then (103,98) four frames apart count as near.
     */
    public final void pointerPressed(int x, int y) {
        if (messageTimer < 0 && frameCount > 0 && !inputLocked) {
            pointerPos = new int[2];
            pointerPos[0] = x;
            pointerPos[1] = y;
            lastPointerX = x;
            lastPointerY = y;
            lastPointerPos = pointerPos;
            pointerDown = true;
            holdTicks = 0;
            if (Math.abs(pointerPos[0] - anchorPos[0]) <= 5 && Math.abs(pointerPos[1] - anchorPos[1]) <= 5 && pressIdle <= 10) {
                pointerNear = true;
            } else {
                anchorPos[0] = pointerPos[0];
                anchorPos[1] = pointerPos[1];
                pointerNear = false;
                pressIdle = 0;
            }

            flashTicks = 0;
        }

    }

    /**
     * Ends the hold; a star press from the on-screen keypad released after 1 to 9 frames is
     * delivered as a short press, to the screen when it is a Snapshot2 and to the world otherwise.
     */
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        lastPointerPos = null;
        if (starKeyPending == 42) {
            if (starHoldTicks < 10 && starHoldTicks > 0) {
                if (screen instanceof Snapshot2) {
                    screen.getSpriteIndex(42);
                } else {
                    world.getSpriteIndex(42);
                }
            }

            starKeyPending = -1;
            starHoldTicks = -1;
        }

    }

    /**
     * Both edges are inclusive, so a width of 50 accepts 51 x values; pos must not be null.
     */
    public static boolean isInsideRect(int[] pos, int x, int y, int width, int height) {
        if (pos[0] >= x && pos[0] <= x + width && pos[1] >= y && pos[1] <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Soft button areas 50 px wide and 30 px tall, starting fontHeight + 5 px above the bottom
     * edge, at the left and right.
     */
    public static boolean isLeftButtonHit(int[] pos) {
        return isInsideRect(pos, 0, screenHeight - fontHeight - 5, 50, 30);
    }

    public static boolean isRightButtonHit(int[] pos) {
        return isInsideRect(pos, screenWidth - 50, screenHeight - fontHeight - 5, 50, 30);
    }

    // On-screen keypad below the visible area: two rows of six 40x30 keys
    public static boolean handleKeypadTouch(RenderSource sm) {
        // Cell i sits in column i % 6 and row i / 6 below screenHeight, and pointerPos must be
        // set; shared borders match the lower index because edges are inclusive. Example: a touch
        // at (85, screenHeight + 40) is column 2, row 1, index 8, key 57.
        for (int i = 0; i < keyCodes.length; ++i) {
            int offsetY = i < 6 ? 0 : 30;
            if (isInsideRect(pointerPos, 0 + i % 6 * 40, screenHeight + offsetY, 40, 30)) {
                int key = keyCodes[i];
                // Star starts hold timing instead of acting at once, though a Snapshot2 screen
                // also sends it straight to the world; '#' goes to the world and every other key
                // to sm.
                if (i == 10) {
                    starKeyPending = key;
                    starHoldTicks = 1;
                    if (screen instanceof Snapshot2) {
                        world.getSpriteIndex(key);
                    }
                } else if (i == 11) {
                    world.getSpriteIndex(key);
                } else {
                    sm.getSpriteIndex(key);
                }

                // Clearing pointerPos marks the touch consumed.
                pointerPos = null;
                return true;
            }
        }

        return false;
    }

    /**
     * Same input gates as pointerPressed. Keys other than star become pendingKey for the next
     * frame; star only starts hold timing, its action chosen on release or after 14 frames.
     */
    public void __keyPressed(int keyCode) {
        if (messageTimer < 0 && frameCount > 0 && !inputLocked) {
            if (keyCode != 42) {
                pendingKey = keyCode;
            }

            pointerDown = true;
            if (keyCode == 42) {
                starHoldTicks = 1;
            }
        }

    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    /**
     * A star released after 1 to 9 frames becomes pendingKey 42; holds of 10 to 13 frames do
     * nothing, and longer ones were already handled by the frame loop.
     */
    public void __keyReleased(int keyCode) {
        pointerDown = false;
        if (keyCode == 42) {
            if (starHoldTicks < 10 && starHoldTicks > 0) {
                pendingKey = 42;
            }

            starHoldTicks = -1;
        }

    }

    /**
     * Resets the statics to zero, false or null, dropping the instance, queues and stores;
     * staticClinitSuperClone must restore them before any method that uses messageQueue, logQueue
     * or resourceCache runs again.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        appState = null;
        displayable = null;
        font = null;
        fontHeight = 0;
        bufferGraphics = null;
        screenWidth = 0;
        screenHeight = 0;
        titleWidth = 0;
        frameCount = 0;
        midlet = null;
        display = null;
        serverUrl = null;
        pendingCount = 0;
        messageQueue = null;
        logQueue = null;
        pendingKey = 0;
        countdown = 0;
        pointerDown = false;
        pointerPos = null;
        lastPointerPos = null;
        anchorPos = null;
        pointerNear = false;
        pressIdle = 0;
        holdTicks = 0;
        lastPointerX = 0;
        lastPointerY = 0;
        flashTicks = 0;
        resourceCache = null;
        screen = null;
        world = null;
        pendingText = null;
        networkThread = null;
        random = null;
        inputLocked = false;
        commandStack = null;
        settings = null;
        sessionValues = null;
        messageTimer = 0;
        imageCache = null;
        tableNames = null;
        tableTypes = null;
        extraNames = null;
        tableFlags = null;
        settingLevel = 0;
        backBuffer = null;
        cornerImage = null;
        cardImage = null;
        rollImage = null;
        resetPending = false;
        byteState = 0;
        checkedFlag = false;
        readyFlag = false;
        currentUser = null;
        userData = null;
        idCounter = 0L;
        hintNames = null;
        statusNames = null;
        sendingFlag = false;
        tempStore = null;
        exitRequested = false;
        pageIndex = 0;
        sendBuffer = null;
        lastUserId = null;
        loginProgress = 0;
        shakeTicks = 0;
        shakePause = 0;
        shakeX = 0;
        shakeY = 0;
        starHoldTicks = 0;
        starKeyPending = 0;
        errorDetail = null;
        minute = 0;
        hour = 0;
    }
}
