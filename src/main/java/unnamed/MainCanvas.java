/*
 * Drives a MIDP client's full-screen UI, its start-up and its main loop. The constructor loads
 * images and starts a thread whose run method shows a splash image, reads list and settings data,
 * then runs a loop of about 100 ms per frame. Each frame passes pointer and key input (kept in
 * static fields by the event handlers) first to the input screen and then to the current screen,
 * redraws both into a 240x320 back buffer, and repaints. Static helpers draw sprite-sheet glyphs,
 * buttons and text, save settings to a record store, and queue outgoing messages, starting the
 * network thread when needed.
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
 * Owns nearly all shared client state as statics, so screens and the network thread read and write
 * it directly. The last constructed instance is kept in instance, and helpers such as readResource
 * and mapKeyToGameAction depend on it.
 */
public final class MainCanvas
        extends Canvas
        implements Runnable, PublicKeys
{

    static
    {
        // Registers the class with the MultiME host under "cw", the same tag used for its record
        // store and resource reads.
        MultiME.classLoaded("cw");
    }

    public ScreenTransition overlay;
    public static MainCanvas instance;
    public static InputDialog scene;
    public static Displayable currentDisplayable;
    public static Font font;
    public static int fontHeight;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int titleWidth;
    /**
     * Frame counter incremented once per loop pass in run; pointer and key input is ignored until
     * it is above zero, which means until the first frame has run.
     */
    public static volatile int tick;
    public static FakeMIDlet midlet;
    public static FakeDisplay display;
    public static String serverAddress;
    public static int loadCount;
    public static Vector outputLines = new Vector();
    public static Vector pendingMessages = new Vector();
    /**
     * Key waiting for the run loop; -1000 means none, and the handlers the loop calls return the
     * value to keep for the next frame.
     */
    public static volatile int pendingKey;
    /**
     * Count in tenths of a second shown while a hint is active; -1 hides it.
     */
    public static int waitSeconds = -1;
    public static volatile boolean pointerDown;
    public static volatile int pointerPos[];
    public static volatile int lastPointerPos[];
    public static volatile int lastClickPos[] = new int[2];
    public static volatile boolean sameSpot;
    /**
     * Frames since the last tap landed on a new spot; starting at 1000 makes the first tap count
     * as a new one.
     */
    public static volatile int idleFrames = 1000;
    public static volatile int holdTicks = 1000;
    public static volatile int pointerX;
    public static volatile int pointerY;
    /**
     * Index of the tap flash frame being drawn; values of 3 or more, including the initial 1000,
     * draw nothing.
     */
    public static int flashStep = 1000;
    /**
     * Hint and progress-bar timer: any value of 0 or more blocks pointer and key input, a positive
     * value makes run draw the progress bar, and -1 means idle.
     */
    public static int hintTimer = -1;
    public static int settingLevel = 2;
    public static KeyValueCache3 cache = new KeyValueCache3(16);
    public static ListRenderer currentScreen;
    public LoginScreen2 loginScreen;
    public static OptionParser inputScreen;
    public static String pendingCommand = "";
    public static NetThread3 connection;
    public static Random random;
    public static volatile boolean inputLocked;
    public static Stack commandStack;
    public static KeyValueCache3 settings;
    public static KeyValueCache3 tempSettings;
    public static KeyValueCache3 imageCache;
    public static String menuNames[];
    public static String itemNames[];
    public static String commandNames[];
    public static String hintNames[];
    public static int loginCountdown;
    /**
     * Frame colors for drawButton, drawn from the outermost ring to the innermost.
     */
    public static int panelColors[] = {
            12900056, 2700353, 13756650, 2700609
    };
    public static Image backBuffer;
    public static Image cornerImage;
    public Image flashImage;
    public Image arrowImage;
    public Image iconImage;
    public Image numberImage;
    public Image signalImage;
    public static Image cardImage;
    public static Image rollImage;
    public static boolean initialized;
    public static byte flagByte;
    public static boolean dirty;
    public static boolean ready;
    public static String pendingName;
    public static byte pendingData[];
    public Vector eventQueue;
    public static volatile long sessionId = 1L;
    public static String hostList[];
    public static String serverList[];
    public static int shakeDelay;
    public static boolean mapsReady;
    public static KeyValueCache3 gameCache = new KeyValueCache3(20);
    public static boolean stopped;
    public static int frameCounter;
    public static volatile byte tempBytes[];
    /**
     * MIDP key codes, which are the ASCII codes of '1' to '9', '0', '*' and '#', in the order of
     * the on-screen keypad cells that handleKeypadTouch checks.
     */
    public static int keyCodes[] = {
            49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35
    };
    /**
     * Frames the '*' key or its keypad cell has been held; -1 when no press is being timed.
     */
    public static int pressedFrames = -1;
    public static String playerId;
    public static int shakeFrames;
    public static int shakeX;
    public static int shakeY;
    public static int pendingKeyCode;
    public static String errorInfo;
    public static int clockMinute;
    public static int clockHour;

    /**
     * Sets up the shared fields and then starts the loop thread last, so run finds the back
     * buffer, font and images already in place. The back buffer is always 240x320, whatever size
     * the device reports.
     */
    public MainCanvas(FakeMIDlet midlet1, FakeDisplay display1)
    {
        setFullScreenMode(true);
        overlay = new ScreenTransition();
        settings = new KeyValueCache3();
        tempSettings = new KeyValueCache3();
        midlet = midlet1;
        display = display1;
        instance = this;
        currentDisplayable = this;
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        screenWidth = 240;
        screenHeight = 320;
        // Width of a fixed two-character title string in the current font, kept for layout by
        // other screens.
        titleWidth = font.stringWidth("\u535A\u5B66");
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(font);
        imageCache = new KeyValueCache3();
        pendingMessages = new Vector();
        commandStack = new Stack();
        random = new Random();
        eventQueue = new Vector();
        // Starts with no pending key.
        pendingKey = -1000;
        tempBytes = new byte[4];
        // Any image that fails to load is left null, since loadImage returns null on failure.
        flashImage = loadImage("p");
        arrowImage = loadImage("arr");
        iconImage = loadImage("ico");
        numberImage = loadImage("num");
        signalImage = loadImage("si");
        cornerImage = loadImage("corner1");
        rollImage = loadImage("roll");
        cardImage = loadImage("cardArr");
        (new Thread(this)).start();
        return;
    }

    /**
     * Copies the back buffer to the screen, then draws the overlay and the tap flash on top.
     * Before that it may apply a screen shake, once shakeDelay has counted down to zero.
     */
    public final void paint(Graphics g)
    {
        if(shakeDelay > 0)
        {
            shakeDelay--;
        } else
        if(shakeFrames > 0)
        {
            shakeFrames--;
            // Reverses the previous frame's offset before picking a new one; nextInt() % 4 can be
            // negative, so each offset falls in -3 to 3.
            g.translate(-shakeX, -shakeY);
            shakeX = random.nextInt() % 4;
            shakeY = random.nextInt() % 4;
            if(shakeFrames != 0)
            {
            g.translate(shakeX, shakeY);
            }else{
            // On the last shake frame no new offset is applied and the stored offset is cleared.
            shakeX = 0;
            shakeY = 0;
            }
        }
    
        g.drawImage(backBuffer, 0, 0, 0);
        if(overlay.active)
        {
            overlay.paint(g);
        }
        if(flashStep < 3)
        {
            // Shows one 12x12 cell of the flash strip, centered on the last tap; flashStep 1
            // shifts the image 12 px left, so the second cell shows through the clip.
            g.setClip(pointerX - 6, pointerY - 6, 12, 12);
            g.drawImage(flashImage, (pointerX - 6) - flashStep * 12, pointerY - 6, 20);
            flashStep++;
        }
    }

    public void keyPressed(int key)
    {
        MultiME.globalKeyPressed(this, key);
    }

    public void keyReleased(int key)
    {
        MultiME.globalKeyReleased(this, key);
    }

	/**
	 * Records a tap for the run loop, unless a hint is active, no frame has run yet, or input is
	 * locked. It also decides whether the tap repeats the previous one.
	 */
	public final void pointerPressed(int x, int y)
    {
        if(hintTimer >= 0 || tick <= 0 || inputLocked)
        {
            return;
        }
        pointerPos = new int[2];
        pointerPos[0] = x;
        pointerPos[1] = y;
        pointerX = x;
        pointerY = y;
        lastPointerPos = pointerPos;
        pointerDown = true;
        holdTicks = 0;
        // A tap within 5 px of the previous click spot, while idleFrames is still 10 or less,
        // counts as a repeat (sameSpot). Example: a click at (100,100), then one at (103,98) four
        // frames later, sets sameSpot; one at (110,100) starts a new spot.
        if(Math.abs(pointerPos[0] - lastClickPos[0]) > 5 || Math.abs(pointerPos[1] - lastClickPos[1]) > 5 || idleFrames > 10)
        {
            lastClickPos[0] = pointerPos[0];
            lastClickPos[1] = pointerPos[1];
            sameSpot = false;
            idleFrames = 0;
        } else
        {
            sameSpot = true;
        }
       // Restarts the flash animation that paint draws.
       flashStep = 0;
       return;

    }

    /**
     * Ends a '*' press begun on the keypad. A hold of 1 to 9 frames is delivered as a short '*'
     * press, while run handles holds that reach 14 frames.
     */
    public final void pointerReleased(int x, int y)
    {
        pointerDown = false;
        lastPointerPos = null;
        if(pendingKeyCode == 42)
        {
            if(pressedFrames < 10 && pressedFrames > 0)
            {
                if(currentScreen instanceof BattleScreen)
                {
                    // On a battle screen the short press goes to the current screen; elsewhere it
                    // goes to the input screen.
                    currentScreen.passThrough(42);
                } else
                {
                    inputScreen.handleKey(42);
                }
            }
            pendingKeyCode = -1;
            pressedFrames = -1;
        }
    }

    /**
     * Inclusive on every edge, so a rect at x with width w matches x through x+w; that is w+1
     * pixels, and neighbors sharing an edge both match the border.
     */
    public static boolean inRect(int pos[], int x, int y, int w, int h)
    {
        if(pos[0] >= x && pos[0] <= x + w && pos[1] >= y && pos[1] <= y + h)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Tap area of the left soft key: 50x30 starting 5 px above the text baseline row at the bottom
     * of the screen.
     */
    public static boolean inLeftButton(int p[])
    {
        return inRect(p, 0, (screenHeight - fontHeight) - 5, 50, 30);
    }

    public static boolean inRightButton(int p[])
    {
        return inRect(p, screenWidth - 50, (screenHeight - fontHeight) - 5, 50, 30);
    }

    /**
     * Checks the tap against a 6x2 on-screen keypad placed just below screenHeight, with 40x30
     * cells and the first row at '1' to '6'. Example: a tap at (50, screenHeight+40) hits column
     * 1, row 2, which is index 7, key '8'. The first matching cell wins and consumes the tap.
     */
    public static boolean handleKeypadTouch(ListRenderer handler)
    {
        for(int i = 0; i < keyCodes.length; i++)
        {
            int row = i >= 6 ? 30 : 0;
            if(inRect(pointerPos, 0 + (i % 6) * 40, screenHeight + row, 40, 30))
            {
                int key = keyCodes[i];
                // The '*' cell starts press timing rather than sending a key, so pointerReleased
                // and run can tell a short press from a long one; on a battle screen the input
                // screen also gets it at once.
                if(i == 10)
                {
                    pendingKeyCode = key;
                    pressedFrames = 1;
                    if(currentScreen instanceof BattleScreen)
                    {
                        inputScreen.handleKey(key);
                    }
                } else
                if(i == 11)
                {
                    inputScreen.handleKey(key);
                } else
                {
                    handler.passThrough(key);
                }
                // Clears the tap so the run loop does not handle it a second time.
                pointerPos = null;
                return true;
            }
        }

        return false;
    }

    public static void setCurrentDisplayable(Displayable d)
    {
        display.setCurrent(d);
        currentDisplayable = d;
    }

    /**
     * Writes every setting as a "key:value" line in UTF-8, each ending in a newline, into record 1
     * of the "ndshx" store. It adds the record when the store is empty and overwrites it
     * otherwise. Returns false on any exception and closes the store in every case.
     */
    public static boolean saveSettings()
    {
    	RecordStore rs = null;
        try
        {
            rs = MultiME.openRecordStore("ndshx", true, "cw");
            byte r[] = new byte[0];
            for(Enumeration e = settings.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                // Values are cast to String, so only string values can be saved.
                String val = (String) settings.get(key, tick);
                byte data[] = (new StringBuffer()).append(key).append(":").append(val).toString().getBytes("UTF-8");
                byte temp[] = new byte[r.length + data.length + 1];
                System.arraycopy(r, 0, temp, 0, r.length);
                System.arraycopy(data, 0, temp, r.length, data.length);
                temp[temp.length - 1] = 10;
                r = temp;
            }

            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(r, 0, r.length);
            } else
            {
                rs.setRecord(1, r, 0, r.length);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        } finally {
	        try{
	            if (rs != null) {
	            	rs.closeRecordStore();
	            }
	        } catch (Exception whatever) {
	        }
        }
        return true;
    }

    /**
     * Rebuilds settings from record 1, parsing the format saveSettings writes. A line is split at
     * its first ':', so keys cannot contain ':' but values can. Bytes after the last newline are
     * ignored. A line without ':' throws, which ends loading with the entries read so far kept.
     */
    public static void loadSettings()
    {
    	RecordStore rs = null;
        if(settings == null)
        {
            settings = new KeyValueCache3();
        }
  
            try
            {
                rs = MultiME.openRecordStore("ndshx", true, "cw");
                if(rs.getNumRecords() > 0)
                {
                    byte[] r = rs.getRecord(1);
                    int start = 0;
                    for(int i = 0; i < r.length; i++)
                    {
                        if(r[i] != 0xa)
                        {
                            continue;
                        }
                        // Skips empty lines.
                        if(i > start)
                        {
                            byte data[] = new byte[i - start];
                            System.arraycopy(r, start, data, 0, data.length);
                            String str = new String(data, "UTF-8");
                            int idx = str.indexOf(":");
                            settings.put(str.substring(0, idx), str.substring(idx + 1));
                        }
                        start = i + 1;
                    }

                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally {
    	        try{
    	            if (rs != null) {
    	            	rs.closeRecordStore();
    	            }
    	        } catch (Exception whatever) {
    	        }
            }
    }

    /**
     * Reads the whole resource through MultiME in 1 KB chunks. Returns null on any failure,
     * including a missing resource, so callers must handle null.
     */
    public static byte[] readResource(String path)
    {
        byte data[] = null;
        try
        {
            byte buffer[] = new byte[1024];
            InputStream in = MultiME.getResourceAsStream(instance.getClass(), path, "cw");
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int bytesRead;
            while((bytesRead = in.read(buffer)) != -1)
            {
                bytestream.write(buffer, 0, bytesRead);
            }
            data = bytestream.toByteArray();
        }
        catch(Exception ex)
        {
            data = null;
        }
        return data;
    }

    /**
     * Parses the newline-separated UTF-8 list file into sections, each ended by an empty line.
     * Sections 0 to 3 fill menuNames, itemNames, commandNames and hintNames; section 4 holds
     * alternating keys and values for settings. Lines after the last empty line are dropped. A
     * missing file or an odd-length section 4 throws, and the error goes to run's error alert.
     */
    private static void loadLists()
        throws Exception
    {
        byte data[];
        // Resources are stored in the form xorDecode produces; xorEncode with the length byte
        // turns them back into plain bytes.
        xorEncode(data = readResource("/t/list.dat"), (byte)(data.length & 0xff));
        int p = 0;
        Vector data2 = new Vector();
        int typeIdx = 0;
        do
        {
            if(p >= data.length)
            {
                break;
            }
            int i;
            for(i = p; i < data.length && data[i] != 10; i++) { }

            if(i == p)
            {
                p++;
                // An empty line closes the current section, and typeIdx picks where its lines go.
                if(typeIdx == 0)   
                { 
                	 menuNames = new String[data2.size()];
                     data2.copyInto(menuNames);
                } else 
                	if(typeIdx == 1)
                { 
                	itemNames = new String[data2.size()];
                    data2.copyInto(itemNames);
                }else
                	if(typeIdx == 2)
                { 
                	  // Pads commandNames with 28 generated names "x" + (index - 51). Example:
                	  // with 30 names read, slots 30 to 57 become "x-21" to "x6".
                	  commandNames = new String[data2.size() + 28];
                      data2.copyInto(commandNames);
                      for(int x = data2.size(); x < commandNames.length; x++)
                      {
                      	commandNames[x] = (new StringBuffer()).append("x").append(x - 51).toString();
                      }
                }else
                	if(typeIdx == 3)
                { 
              		hintNames = new String[data2.size()];
              		data2.copyInto(hintNames);
                }else
                	if(typeIdx == 4)
                {
		            for(int x = 0; x < data2.size(); x += 2)
		            {
		                settings.put((String)data2.elementAt(x), (String)data2.elementAt(x + 1));
		            }
                }
                // Clears the collected lines for the next section.
                data2.removeAllElements();
                typeIdx++;
            } else
            {
                byte d[] = new byte[i - p];
                System.arraycopy(data, p, d, 0, d.length);
                data2.addElement(new String(d, "UTF-8"));
                p = i + 1;
            }
        } while(true);
        
    }

    /**
     * Loads /csys/<base>.dat, restores it with xorEncode and decodes it as an image. Any failure,
     * including a missing file (a null buffer), returns null.
     */
    public static Image loadImage(String base)
    {
        try
        {
            byte img1[];
            String path;
            xorEncode(img1 = readResource(path = (new StringBuffer()).append("/csys/").append(base).append(".dat").toString()), (byte)(img1.length & 0xff));
            return Image.createImage(img1, 0, img1.length);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Loads an image on first use and keeps it in imageCache under its name.
     */
    public static Image getCachedImage(String name)                                                                                                               
    {
        Image img = (Image)imageCache.get(name, tick);
        if(img == null)
        {
            img = loadImage(name);
            imageCache.put(name, img);
        }
        return img;
    }

    /**
     * Tells the server which maps are cached and adds the pending map to the cache. Names are
     * enumerated before the put, so a new pendingName is appended by hand. Example: cached {a,b}
     * with pending c gives "#maps 60 a,b,c"; if c were already cached, the list would end with
     * "c,". The number sent is the "#maps" setting, or 60 when it is unset.
     */
    public static void sendMapRequest()
    {
        StringBuffer sb = new StringBuffer();
        for(Enumeration e = cache.keys(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            sb.append(name);
            sb.append(",");
        }

        if(!cache.containsKey(pendingName))
        {
            sb.append(pendingName);
        }
        cache.put(pendingName, pendingData);
        String tt;
        if((tt = (String)settings.get("#maps", tick)) == null)
        {
            tt = "60";
        }
        sendMessage((new StringBuffer()).append("#maps ").append(tt).append(" ").append(sb.toString()).toString());
        pendingName = null;
        pendingData = null;
    }

    /**
     * Draws one 16x16 cell from a sheet nine cells wide; index 20 is column 2, row 2. Negative
     * indexes draw nothing.
     */
    public final void drawIcon(Graphics g, int x, int y, int index)
    {
        if(index > -1)
        {
            g.setClip(x, y, 16, 16);
            g.drawImage(iconImage, x - (index % 9) * 16, y - (index / 9) * 16, 0x14);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Cells are 9x9 in one row; the clip is left at the cell afterwards.
     */
    public final void drawSignal(Graphics g, int x, int y, int level)
    {
        g.setClip(x, y, 9, 9);
        g.drawImage(signalImage, x - level * 9, y, 0x14);
    }

    public final void drawArrow(Graphics g, int x, int y, int direction)
    {
        g.setClip(x, y, 17, 10);
        // Direction 1 shows the first 17 px cell and direction 0 shows the second.
        g.drawImage(arrowImage, x - (1 - direction) * 17, y, 0x14);
    }

    /**
     * Digits are 7x11 cells in the "n5" strip; digit 3 shifts the strip 21 px left.
     */
    public final void drawDigit(Graphics g, int x, int y, int digit)
    { 
    	g.setClip(x, y, 7, 11);
        g.drawImage(getCachedImage("n5"), x - digit * 7, y, 0x14);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * With both labels and bothPressed set, it draws one full-width bar holding both labels.
     * Otherwise each label gets its own button, sized to its text plus 20 px, at the matching
     * bottom corner.
     */
    public final void drawSoftKeys(Graphics g, String left, String right, boolean bothPressed)
    {
        int w;
        g.setClip(0, 0, screenWidth, screenHeight);
        if(left != null && right != null && bothPressed)
        {
            int i = screenHeight - (fontHeight + 10);
            drawButton(g, 0, i, screenWidth, fontHeight + 5);
            drawOutlinedText(g, left, 8, i + 2, 20);
            // Anchor 24 is TOP|RIGHT, so the right label ends 8 px from the right edge.
            drawOutlinedText(g, right, screenWidth - 8, i + 2, 24);
            return;
        } else
        if(left != null)
        {
            w = font.stringWidth(left);
            drawButton(g, 0, screenHeight - (fontHeight + 7), w + 20, fontHeight + 5);
            g.setColor(0x140901);
            drawOutlinedText(g, left, 10, (screenHeight - (fontHeight + 5)), 20);
        }
        if(right != null)
        {
            w = font.stringWidth(right);
            drawButton(g, (screenWidth - w) - 20, screenHeight - (fontHeight + 7), w + 20, fontHeight + 5);
            g.setColor(0x140901);
            drawOutlinedText(g, right, (screenWidth - w) - 10, (screenHeight - (fontHeight + 5)), 20);
        }
    }

    /**
     * Fills the area with the named image in 32 px strips, drawing a second copy 176 px to the
     * right when the screen is wider than 176. The final partial strip is clipped to the remaining
     * height. Example: h = 70 draws two full strips and one 6 px strip.
     */
    public final void fillTiled(Graphics g, String name, int x, int y, int w, int h)
    {
        int count = h / 32;
        for(int i = 0; i < count; i++)
        {
            g.setClip(x, y, w, 32);
            g.drawImage(getCachedImage(name), x, y - 2, 20);
            if(screenWidth > 176)
            {
                g.drawImage(getCachedImage(name), x + 176, y - 2, 20);
            }
            y += 32;
        }

        if(h % 32 != 0)
        {
            g.setClip(x, y, w, h % 32);
            g.drawImage(getCachedImage(name), x, y - 2, 20);
            if(screenWidth > 176)
            {
                g.drawImage(getCachedImage(name), x + 176, y - 2, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Grows the box by 2 px above and below, fills it with the "touc" tile inset by 3 px, draws
     * four frames, then draws the corner images.
     */
    public final void drawButton(Graphics g, int x, int y, int w, int h)
    {
        y -= 2;
        h += 4;
        g.setClip(x, y, w, h);
        fillTiled(g, "touc", x + 3, y + 3, w - 6, h - 6);
        int frameX = x;
        int frameY = y;
        int frameW = w + 1;
        int frameH = h + 1;
        int arcW = 17;
        int arcH = 12;
        // nested frames, each one pixel further in and in the next panel color
        for(int i = 0; i < panelColors.length; i++)
        {
            g.setColor(panelColors[i]);
            frameW -= 2;
            frameH -= 2;
            // Each inner frame also has a smaller corner arc, starting from 15x10 on the
            // outermost.
            arcW -= 2;
            arcH -= 2;
            Util.drawFrame(g, frameX++, frameY++, frameW, frameH, arcW, arcH);
        }
        Util.drawCorners(g, cornerImage, x, y, w, h);
    }

    /**
     * Draws a string of digits and signs from numberImage, with glyphs 8 px wide and 11 px tall.
     * Direction picks the row of the sheet. A positive maxLen right-aligns the text in that many 8
     * px slots: "42" with maxLen 4 starts 16 px to the right. Each glyph advances only 7 px, so
     * neighbors overlap by one pixel, and other characters leave a 7 px gap.
     */
    public final void drawNumbers(Graphics g, int x, int y, String num, int direction, int maxLen)
    {
        if(maxLen > 0)
        {
            x += (maxLen - num.length()) * 8;
        }
        for(int i = 0; i < num.length(); i++)
        {
            char digit = num.charAt(i);
            g.setClip(x, y, 8, 11);
            if(digit >= '0' && digit <= '9')
            {
                g.drawImage(numberImage, x - 8 * (digit - 48), y - 11 * direction, 0x14);
            } else
            if(digit == '-')
            {
                // The minus sign is the 11th glyph, just after '9'.
                g.drawImage(numberImage, x - 80, y - 11 * direction, 0x14);
            } else
            if(digit == '+')
            {
                g.drawImage(numberImage, x - 88, y - 11 * direction, 0x14);
            } else
            if(digit == ':')
            {
                g.drawImage(numberImage, x - 88, y - 11 * direction, 0x14);
            }
            x += 7;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clips to one text row from y, so text is cut off if the anchor puts it outside that row.
     */
    public static void drawTextLine(Graphics g, int x, int y, String text, int color, int anchor)
    {
        g.setClip(0, y, screenWidth, fontHeight);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a sprite only in mini mode. Type 0 uses the local player's sprite and its arguments;
     * other types build default arguments with the given direction. The return value is always 0.
     */
    public static int drawPlayerIcon(Graphics g, int x, int y, int type, int dir, boolean mini)
    {
        Sprite2 s;
        if(mini)
        {
            if(type == 0)
            {
                if((s = Actor2.getSprite(MapScene3.player.spriteId)) != null)
                {
                    s.draw(g, MapScene3.player.spriteArgs, x, y, 0, tick);
                }
            } else
            if((s = Actor2.getSprite(type)) != null)
            {
                int args[] = {
                        type, dir, 0, 0, 0, 0, 0
                };
                s.draw(g, args, x, y, 0, tick);
            }
        }
        return 0;
    }

    /**
     * Finds the part of text that starts with header (with "_" appended if missing) and runs to
     * the next '#', then splits it on '|'. Tokens starting with 'h' fill hostList and tokens
     * starting with 's' fill serverList. Example: header "#b" on "#a_sX#b_sA|hB" gives serverList
     * {A} and hostList {B}. Returns false, leaving both lists as they were, when the header is
     * absent.
     */
    private static boolean parseSection(String text, String header)
    {
        if(!header.endsWith("_"))
        {
            header = (new StringBuffer()).append(header).append("_").toString();
        }
        int start;
        if((start = text.indexOf(header)) < 0)
        {
            return false;
        }
        int next;
        if((next = text.indexOf("#", start + 2)) < 0)
        {
            next = text.length();
        }
        String section = text.substring(start + header.length(), next);
        Vector strings = new Vector();
        Vector hints = new Vector();
        Util.setSource(section, 0, "|");
        String tok;
        while((tok = Util.nextToken()) != null)
        {
            char type = tok.charAt(0);
            String data = tok.substring(1);
            if(type == 's')
            {
                strings.addElement(data);
                continue;
            }
            if(type == 'h')
            {
                hints.addElement(data);
            }
        }
        hostList = new String[hints.size()];
        hints.copyInto(hostList);
        serverList = new String[strings.size()];
        strings.copyInto(serverList);
        return true;
    }

    /**
     * Routes a message by its first character. '\033' adds the rest to outputLines as a local
     * reply; '\034' answers a setting lookup locally or asks the server for it with "cache <key>";
     * '~' and '`' send the rest with a hint timer of 60 or 201; anything else is sent as given. An
     * empty string throws.
     */
    public static void sendMessage(String msg)
    {
        char key;
        if((key = msg.charAt(0)) == '\033')
        {
            if(msg.length() > 1)
            {
                String response = msg.substring(1);
                outputLines.addElement(response);
            }
            return;
        }
        if(key == '\034')
        {
            String candidate;
            // Temporary settings take priority over saved ones.
            if((candidate = (String)tempSettings.get(msg.substring(1), tick)) == null)
            {
                candidate = (String)settings.get(msg.substring(1), tick);
            }
            if(candidate != null)
            {
                outputLines.addElement(candidate);
                return;
            }
            pendingMessages.addElement((new StringBuffer()).append("cache ").append(msg.substring(1)).toString());
            // Starts the hint timer, which blocks input and shows the progress bar until other
            // code clears it.
            hintTimer = 60;
        } else
        if(key == '~')
        {
            pendingMessages.addElement(msg.substring(1));
            hintTimer = 60;
        } else
        if(key == '`')
        {
            pendingMessages.addElement(msg.substring(1));
            hintTimer = 201;
        } else
        {
            pendingMessages.addElement(msg);
        }
        // Starts the network thread only when none exists and a message is queued, so later
        // messages just join the queue. When serverAddress has a '#' after its first character,
        // the matching "newproxy" section first fills hostList and serverList.
        if(connection == null && pendingMessages.size() > 0)
        {
            String servers = (String)settings.get("newproxy", tick);
            int pos;
            if(serverAddress != null && (pos = serverAddress.indexOf("#")) > 0 && parseSection(servers, serverAddress.substring(pos)))
            {
                connection = new NetThread3();
                connection.start();
                return;
            }
            connection = new NetThread3();
            connection.start();
        }
    }

    /**
     * Draws the text in black at four one-pixel offsets, then in white on top, which gives a black
     * outline. The clip is reset to the full screen first.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Shows the splash image, waits one second, loads lists, settings and screens, then runs the
     * frame loop until stopped is set. Any exception shows a persistent alert, and both ways out
     * clear the connection and call notifyDestroyed.
     */
    public final void run()
    {
        try
        {
        	long startTime;
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            Image im = loadImage("first");
            backGraphics.drawImage(im, screenWidth / 2 - im.getWidth() / 2, (screenHeight / 2 - im.getHeight() / 2) - 19, 0x14);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            loadLists();
            loadSettings();
            String val;
            // The "setting" value, when present, sets settingLevel; the login countdown text is
            // drawn only when it is above 1.
            if((val = (String)settings.get("setting", tick)) != null)
            {
                settingLevel = Integer.parseInt(val);
            }
            inputScreen = new OptionParser();
            loginScreen = new LoginScreen2();
            currentScreen = loginScreen;
            while(!stopped) 
            {
                // Counts up to 21, which is enough for pointerPressed's limit of 10 frames for a
                // repeat tap.
                if(idleFrames <= 20)
                {
                    idleFrames++;
                }
                if(lastPointerPos != null)
                {
                    holdTicks++;
                } else
                {
                    holdTicks = 0;
                }
                if(pressedFrames > 0)
                {
                    if(pointerDown)
                    {
                        pressedFrames++;
                    }
                    // A '*' hold of 14 frames is a long press: outside battle screens it sends
                    // "lltz client", and resetting pressedFrames keeps the release from also
                    // counting as a short press.
                    if(pressedFrames >= 14)
                    {
                        if(!(currentScreen instanceof BattleScreen))
                        {
                            sendMessage("lltz client");
                        }
                        pressedFrames = -1;
                    }
                }
                tick++;
                startTime = System.currentTimeMillis();
                // Minutes since the epoch, modulo 1440, give the minute of the UTC day; the hour
                // is then moved 8 hours ahead. Example: 90 minutes into the UTC day gives minute
                // 30 and hour 9.
                clockHour = (int)((startTime / 60000L) % 1440L);
                clockMinute = clockHour % 60;
                clockHour = (clockHour / 60 + 8) % 24;
            
                byte b = 0;
                // The input screen sees input first and returns what is left of it for the current
                // screen.
                if(pointerPos != null || lastPointerPos != null)
                {
                	pointerPos = inputScreen.handlePointer(pointerPos);
                }  
                if(pendingKey != -1000)
                {
                    pendingKey = inputScreen.handleKey(pendingKey);
                }
                if(currentScreen != null)
                {
                    // A nonzero result from validate keeps the current screen from getting input
                    // this frame and also skips the input screen's message handling.
                    if((b = currentScreen.validate(outputLines)) == 0)
                    {
                        pointerPos = currentScreen.getDefaultIds(pointerPos);
                    }
                    if(b == 0)
                    {
                        pendingKey = currentScreen.passThrough(pendingKey);
                    }
                }
                if(b == 0)
                {
                    inputScreen.handleMessages(outputLines);
                }
                if(currentDisplayable == this)
                {
                    // While an overlay runs, the back buffer is frozen for its first 11 frames, so
                    // the transition draws over a still image.
                    if(!overlay.active || overlay.counter > 10)
                    {
                        backGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if(currentScreen != null)
                        {
                            currentScreen.paint(backGraphics);
                        }
                        inputScreen.paint(backGraphics);
                    }
                    String s = "";
                    if(hintTimer > 0)
                    {
                        ScreenTransition.drawProgressBar(backGraphics, 49, screenHeight - 70, hintTimer);
                        // The bar position moves 5 px per frame and wraps back to 5 after passing
                        // screenWidth + 60, which is 300 on the 240 px buffer.
                        hintTimer += 5;
                        if(hintTimer > screenWidth + 60)
                        {
                            hintTimer = 5;
                        }
                        if(loginCountdown >= 0 && settingLevel > 1)
                        {
                            // Countdowns above 133 show a fixed message; lower ones show a
                            // progress text with loginCountdown / 10. Example: 120 shows 12. At
                            // one frame per about 100 ms, that is roughly seconds left.
                            if(loginCountdown > 133)
                            {
                                s = "\u518D\u6B21\u5C1D\u8BD5\u767B\u5F55\uFF01";
                            } else
                            if(loginCountdown >= 0)
                            {
                                s = (new StringBuffer()).append("\u767B\u5F55\u4E2D....").append(loginCountdown * 100 / 1000).toString();
                            }
                            drawOutlinedText(backGraphics, s, screenWidth / 2, (screenHeight * 3) / 4 + 6, 17);
                            if(loginCountdown > 0)
                            {
                                loginCountdown--;
                            }
                        }
                        if(waitSeconds >= 0)
                        {
                            drawOutlinedText(backGraphics, (new StringBuffer()).append("").append(waitSeconds / 10).toString(), screenWidth / 2, (screenHeight * 3) / 4 + 6, 17);
                            waitSeconds--;
                        }
                    } else
                    {
                        // With no hint active, both countdowns are switched off.
                        loginCountdown = -1;
                        waitSeconds = -1;
                    }
                }
         
                repaint();
                serviceRepaints();
                if(overlay.active)
                {
                    overlay.counter++;
                }
 
                long elapsed;
                // Keeps frames about 100 ms apart, but always sleeps at least 10 ms so other
                // threads can run.
                if((elapsed = System.currentTimeMillis() - startTime) < 100L)
                {
                    Thread.sleep(100L - elapsed);
                } else
                {
                    Thread.sleep(10L);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Alert alert;
            (alert = new Alert("show")).setTimeout(-2);
            alert.setString((new StringBuffer()).append("  Core.run error: ").append(errorInfo).append("   ").append(ex.toString()).toString());
           
            display.setCurrent(alert, this);
        }       
        connection = null;
        midlet.notifyDestroyed();
    }

    /**
     * Resets the connection state and queues a login request. The request has three parts, one per
     * line: credentials, a version/notice/flag line, and the "#maps" and "#chs" requests. When no
     * username and password are stored, it sends "new" and the gender instead of credentials.
     */
    public static void sendLogin()
    {
        String tid2;
        if((tid2 = playerId) == null)
        {
            tid2 = "";
        }
        connection = null;
        // Dropping the connection reference lets sendMessage start a new network thread for this
        // request.
        inputScreen.connected = false;
        cache.clear();
        pendingMessages.removeAllElements();
        inputScreen.loaded = false;
        String name;
        // Credentials are read from tempSettings first, then from saved settings.
        if((name = (String)tempSettings.get("usr", 0)) == null)
        {
            name = (String)settings.get("usr", 0);
        }
        String pwd;
        if((pwd = (String)tempSettings.get("pwd", 0)) == null)
        {
            pwd = (String)settings.get("pwd", 0);
        }
        
        String v = getVersion(null);
        v = (new StringBuffer()).append(v).append(".").append((String)settings.get("ver", tick)).toString();
            
        // The highest notice id known, which goes into the version line.
        String cidx = "" + inputScreen.notice.maxId;
        String usr = (new StringBuffer()).append(v).append("\035").append(cidx).toString();
        String setSrv = "new";
        String usr2 = "";

        if(name != null && pwd != null)
        {
            usr2 = (new StringBuffer()).append(name).append("\037").append(pwd).append("\036ds").toString();
        } else
        {
            usr2 = (new StringBuffer()).append(setSrv).append(" ").append(LoginScreen2.gender).toString();
        }
        
        usr = (new StringBuffer()).append(usr).append("\035").toString();
        // The flag is 1 when a player id is known and differs from the saved lastID, or when the
        // username differs from lastUsr; otherwise it is 0.
        if(tid2 != null && !tid2.equals("") && (!tid2.equals(settings.get("lastID", tick)) || !name.equals(settings.get("lastUsr", tick))))
        {
            usr = (new StringBuffer()).append(usr).append("1").toString();
        } else
        {
            usr = (new StringBuffer()).append(usr).append("0").toString();
        }
        if(!"".equals(tid2))
        {
            settings.put("lastID", tid2);
            settings.put("lastUsr", name);
        }
        // tid2 is never null here, so a '|' is always appended, followed by the id or by nothing.
        if(tid2 != null)
        {
            usr = (new StringBuffer()).append(usr).append("|").append(tid2).toString();
        }
        
        String para = (new StringBuffer()).append(usr2).append("\n").append(usr).toString();

        String t;
        if((t = (String)settings.get("#maps", tick)) == null)
        {
            t = "60";
        }
        String req;
        req = (new StringBuffer()).append(para).append("\n#maps ").append(t).append("\n#chs").toString();
        pendingCommand = "";
        loadCount = 0;
        sendMessage(req);
        hintTimer = 60;
    }

    /**
     * Reads the client version from /csys/ver.dat and replaces its fifth dot-separated part with
     * the "uaver" setting, after first storing newver there when it is given. Example:
     * "1.2.3.4.5.6" becomes "1.2.3.4.<uaver>.6". With exactly four dots the last part is replaced;
     * with fewer, uaver is appended after a new dot.
     */
    public static String getVersion(String newver)
    {       
        int dots = 0;
        byte clientVerFile[] = null;
        String clientVer;        
        int dot4 = -1;
        int dot5 = -1;
        clientVerFile = readResource("/csys/ver.dat");
        xorEncode(clientVerFile, (byte)(clientVerFile.length & 0xff));          
        clientVer  = (new String(clientVerFile)).trim();
        for(int i = 0; i < clientVer.length(); i++)
        {
            if(clientVer.charAt(i) == '.')
            {
                dots++;
                if(dots == 4)
                {
                    dot4 = i;
                }
                if(dots == 5)
                {
                    dot5 = i;
                    break;
                }
            }

        }
       
        if(newver != null)
        {
            settings.put("uaver", newver);
        }
        String inner = ((String) settings.get("uaver", dots));
        if((dot4 > 0) && (dot5 > 0))
        {
            clientVer = (new StringBuffer()).append(clientVer.substring(0, dot4)).append(".").append(inner).append(clientVer.substring(dot5)).toString();
        } else
        if((dot4 > 0) && (dot5 < 0))
        {
            clientVer = (new StringBuffer()).append(clientVer.substring(0, dot4)).append(".").append(inner).toString();
        } else
        {
            clientVer = (new StringBuffer()).append(clientVer).append(".").append(inner).toString();
        }
        return clientVer;
    }

    /**
     * Chains each byte with the previous output byte, starting from the low byte of the length.
     * Example: {5,7} of length 2 becomes {7,0}.
     */
    public static byte[] xorDecode(byte data[])
    {
        byte xor = (byte)(data.length & 0xff);
        for(int i = 0; i < data.length; i++)
        {
            data[i] ^= xor;
            xor = data[i];
        }

        return data;
    }

    /**
     * Reverses xorDecode's chaining when v is the length's low byte. It runs from the end so each
     * step still sees the earlier, unchanged byte. Example: {7,0} with v = 2 gives {5,7}.
     */
    public static void xorEncode(byte data[], byte v)
    {
        for(int i = data.length - 1; i > 0; i--)
        {
            data[i] ^= data[i - 1];
        }

        if(data.length > 0)
        {
            data[0] ^= v;
        }
    }

    /**
     * Keeps a stack of menu commands ordered by the group letter in a "(g:X)" tag; untagged
     * entries count as 'a'. Group 'a', or an empty stack, restarts the stack with this command. A
     * higher group is pushed and an equal one replaces the top. A lower group pops entries until
     * it reaches one whose group is equal or lower.
     */
    public static void pushMenu(String cmd, char g)
    {
        if(commandStack.empty())
        {
            commandStack.addElement(cmd);
            return;
        }
        if(g == 'a')
        {
            commandStack.removeAllElements();
            commandStack.addElement(cmd);
            return;
        }
        char tg;
        do
        {
            if(commandStack.empty())
            {
                commandStack.push(cmd);
                return;
            }
            String top;
            int pos;
            if((pos = (top = (String)commandStack.peek()).indexOf("(g:")) != -1)
            {
                tg = top.charAt(pos + 3);
            } else
            {
                tg = 'a';
            }
            // Example: pushing group 'b' onto [untagged, "(g:c)"] pops the 'c' entry, then pushes
            // above the untagged one because 'b' > 'a'.
            if(g > tg)
            {
                commandStack.push(cmd);
            } else
            if(g == tg)
            {
                commandStack.pop();
                commandStack.push(cmd);
            } else
            {
                commandStack.pop();
            }
        } while(g < tg);
    }

    /**
     * Sprite data under /c is passed on as read, without the xor step used for /csys files; null
     * when the file is missing.
     */
    public static Sprite2 loadSprite(int type)
    {
        byte data[];
        Sprite2 s;
        if((data = readResource((new StringBuffer()).append("/c/").append(type).append(".spt").toString())) != null)
        {
            return s = new Sprite2(type, data);
        } else
        {
            return null;
        }
    }

    public static Animation3 loadAnimation(int type)
    {
        byte data[];
        Animation3 a;
        if((data = readResource((new StringBuffer()).append("/c/").append(type).append(".img").toString())) != null)
        {
            return a = new Animation3(type, data);
        } else
        {
            return null;
        }
    }

    /**
     * Maps the number keys 2, 4, 6, 8 and 5 to the MIDP game actions UP, LEFT, RIGHT, DOWN and
     * FIRE. Codes -6 and -7 pass through unchanged, and other keys use getGameAction, with -1 when
     * it throws.
     */
    public static int mapKeyToGameAction(int key)
    {
        try
        {
            switch(key)
            {
           
            case '2': 
                return 1;
            case '4': 
                return 2;
            case '6': 
                return 5;
            case '8': 
                return 6;
            case '5':
                return 8;
            case -6: 
            case -7:
                return key;
            }
                        
            return instance.getGameAction(key);
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    /**
     * Draws nothing unless there are at least two scroll positions. The thumb moves linearly from
     * y+6 to y+6+len-12-thumbHeight. Example: len 100, thumb 10, maxScroll 5 and scroll 2 give
     * y+6+39.
     */
    public static void drawScrollbar(Graphics g, int x, int y, int len, int maxScroll, int scroll)
    { 
        if(maxScroll > 1)
        {
            g.setColor(0x97bbc3);
            g.drawRoundRect(x, y, 8, len, 8, 8);
            g.setColor(0);
            g.drawRoundRect(x + 1, y + 2, 6, len - 5, 2, 2);
            y += 6 + (scroll * (len - 12 - rollImage.getHeight())) / (maxScroll - 1);
            g.drawImage(rollImage, x + 2, y, 0);
        }
    }

    /**
     * Moves the sprite back and forth over a 28-frame cycle. It goes right from x=70 to 168 for
     * frames 0 to 14, then back from 161 to 77, with a different draw argument in each direction.
     * Example: frame 20 draws at x=126 going left.
     */
    public static void drawFrameBar(Graphics g, int frame, Sprite2 s)
    {
        if(s != null)
        {
            int end;
            if((end = frame % 28) > 14)
            {
                s.draw(g, ((int []) (null)), 70 + 7 * (28 - end), 235, 2, tick);
            } else
            {
                s.draw(g, ((int []) (null)), 70 + 7 * end, 235, 4, tick);
            }
        }
    }
    
    /**
     * Uses the same gating as pointerPressed. '*' starts press timing and is not queued, so
     * __keyReleased and run can tell a short press from a long one. Other keys wait in pendingKey
     * for the next frame.
     */
    public void __keyPressed(int k) {
        if ((hintTimer < 0) && (tick > 0) && !inputLocked) {
            if (k != 42) {
                pendingKey = k;
            }
            pointerDown = true;
            if (k == 42) {
                pressedFrames = 1;
            }
        }
    }

    public void keyRepeated(int key)
    {
        MultiME.globalKeyRepeated(this, key);
    }
    
    public void __keyRepeated(int key) {}

    public void __keyReleased(int k) {
        pointerDown = false;
        if (k == 42) {
            // Only a release after 1 to 9 frames delivers '*'; holds that reached 14 frames were
            // already reset by run.
            if ((pressedFrames < 10) && (pressedFrames > 0)) {
                pendingKey = 42;
            }
            pressedFrames = -1;
        }
    }
    
    /**
     * Sets the static fields back to the values their declarations give, repeating what class
     * initialization does; the constructor must still run before the canvas is used.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cw");
		outputLines = new Vector();
        pendingMessages = new Vector();
        waitSeconds = -1;
        lastClickPos = new int[2];
        idleFrames = 1000;
        holdTicks = 1000;
        flashStep = 1000;
        cache = new KeyValueCache3(16);
        pendingCommand = "";
        hintTimer = -1;
        settingLevel = 2;
        panelColors = new int[] { 12900056, 2700353, 13756650, 2700609 };
        sessionId = 1L;
        gameCache = new KeyValueCache3(20);
        stopped = false;
        frameCounter = 0;
        keyCodes = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
        pressedFrames = -1;
    }
	
	/**
	 * Clears every static to null, zero or false. Some of these values differ from the declared
	 * starting values, such as pendingKey 0 rather than -1000, so staticClinitSuperClone and a new
	 * instance are needed before reuse.
	 */
	public static void staticSuperCleaningRoutine()
    {
        instance = null;
        scene = null;
        currentDisplayable = null;
        font = null;
        fontHeight = 0;
        backGraphics = null;
        screenWidth = 0;
        screenHeight = 0;
        titleWidth = 0;
        tick = 0;
        midlet = null;
        display = null;
        serverAddress = null;
        loadCount = 0;
        outputLines = null;
        pendingMessages = null;
        pendingKey = 0;
        waitSeconds = 0;
        pointerDown = false;
        pointerPos = null;
        lastPointerPos = null;
        lastClickPos = null;
        sameSpot = false;
        idleFrames = 0;
        holdTicks = 0;
        pointerX = 0;
        pointerY = 0;
        flashStep = 0;
        cache = null;
        currentScreen = null;
        inputScreen = null;
        pendingCommand = null;
        connection = null;
        random = null;
        inputLocked = false;
        commandStack = null;
        settings = null;
        tempSettings = null;
        hintTimer = 0;
        imageCache = null;
        menuNames = null;
        itemNames = null;
        commandNames = null;
        hintNames = null;
        settingLevel = 0;
        backBuffer = null;
        cornerImage = null;
        cardImage = null;
        rollImage = null;
        initialized = false;
        flagByte = 0;
        dirty = false;
        ready = false;
        pendingName = null;
        pendingData = null;
        sessionId = 0L;
        hostList = null;
        serverList = null;
        mapsReady = false;
        gameCache = null;
        stopped = false;
        frameCounter = 0;
        tempBytes = null;
        playerId = null;
        loginCountdown = 0;
        shakeFrames = 0;
        shakeDelay = 0;
        shakeX = 0;
        shakeY = 0;
        pressedFrames = 0;
        pendingKeyCode = 0;
        errorInfo = null;
        clockMinute = 0;
        clockHour = 0;
    }
}
