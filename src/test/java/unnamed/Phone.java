package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import server.GameServer;

/**
 * The test phone: one headless MicroEmulator in the test's JVM running the suite jar, as its launcher
 * does, with the stand-in game server beside it. The MIDlets' classes live in the emulator's own class
 * loader, so their state is read by name.
 */
final class Phone {
    static final List<String> platformRequests = new ArrayList<String>();
    private static Phone phone;
    static GameServer server;

    static synchronized Phone boot() throws Exception {
        if (phone == null) {
            server = GameServer.start(18080);
            Headless headless = new Headless();
            Common common = (Common) field(headless, "emulator");
            final EmulatorContext context = (EmulatorContext) field(headless, "context");
            EmulatorContext recording = (EmulatorContext) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {EmulatorContext.class}, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                synchronized (platformRequests) {
                                    platformRequests.add((String) a[0]);
                                }
                                return Boolean.FALSE;
                            }
                            return m.invoke(context, a);
                        }
                    });
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            f.set(common, recording);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            params.add("--resizableDevice");
            params.add("240");
            params.add("320");
            params.add("src/main/suite/multime-bundle.jad");
            common.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            common.initMIDlet(true);
            phone = new Phone();
            // the emulator starts the suite's first MIDlet by itself
            phone.waitFor("the first MIDlet", () -> phone.midlet() != null && phone.display() != null);
        }
        return phone;
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** A class of the running MIDlet, by its simple name in package unnamed. */
    Class<?> type(String name) throws Exception {
        return Class.forName("unnamed." + name, false, midlet().getClass().getClassLoader());
    }

    /** A static field of a class of the running MIDlet, "Class.field". */
    Object get(String path) throws Exception {
        int dot = path.indexOf('.');
        return field(type(path.substring(0, dot)), path.substring(dot + 1));
    }

    /**
     * Presses and releases a key. A game's canvas takes one key a frame (its static pendingKey, -1000 when it has
     * none): a key pressed before it has taken the last would replace that one, so it gets up to two seconds.
     */
    void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
        Field pending;
        try {
            pending = current().getClass().getField("pendingKey");
        } catch (RuntimeException | NoSuchFieldException e) {
            return; // not a game's canvas, or the key ended the MIDlet
        }
        for (int i = 0; i < 40 && pending.getInt(null) != -1000; i++) {
            Thread.sleep(50);
        }
    }

    void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Fires the command with this label on the current screen, as its soft key would. */
    void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                Thread.sleep(150);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Types into the current text box, or into the form's text fields in order. */
    void enter(String... texts) throws Exception {
        Displayable d = current();
        if (d instanceof javax.microedition.lcdui.TextBox) {
            ((javax.microedition.lcdui.TextBox) d).setString(texts[0]);
            return;
        }
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) d;
        for (int i = 0, t = 0; i < form.size() && t < texts.length; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(texts[t++]);
            }
        }
    }

    /** The texts that this screen or window (its draw(Graphics)) draws whole inside the clip in the game's font. */
    static String shownTexts(Object renderer, final Font gameFont) throws Exception {
        final StringBuilder shown = new StringBuilder();
        Graphics g = new Graphics() {
            int cx, cy, cw = 240, ch = 320;
            Font font = gameFont;

            public void setClip(int x, int y, int w, int h) {
                cx = x;
                cy = y;
                cw = w;
                ch = h;
            }

            public void setFont(Font f) {
                font = f == null ? gameFont : f;
            }

            public Font getFont() {
                return font;
            }

            public void drawString(String s, int x, int y, int anchor) {
                int w = font.stringWidth(s);
                int left = (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
                if (left >= cx && left + w <= cx + cw && y < cy + ch && y + font.getHeight() > cy) {
                    shown.append(s).append('\n');
                }
            }
        };
        renderer.getClass().getMethod("draw", Graphics.class).invoke(renderer, g);
        return shown.toString();
    }

    /**
     * The login's line choice, driven by the messages that its menus and the game's "<getua>" queue, on a phone
     * with no saved login, so that a chosen line opens the new account's screen and nothing is sent or saved.
     * The game's canvas holds the settings, the message queue and the chosen server's city id (address, its
     * fourth character the line); lines is where the login puts the found list's line states.
     */
    void chooseLines(String canvas, String queue, String address, String lines) throws Exception {
        String city = "srv1#loc";
        Object settings = get(canvas + ".settings");
        Method put = settings.getClass().getMethod("put", String.class, Object.class);
        @SuppressWarnings("unchecked")
        Vector<Object> messages = (Vector<Object>) get(queue);
        // a server list without weights: the random choice takes its one server
        put.invoke(settings, "borough", "<menu(b)(line:3)>选择服务器|[1" + city + "]本机服务器");
        messages.addElement("<r>finish_getua");
        waitFor("the chosen server", () -> city.equals(get(address)));
        // the saved server is in the second of two nested lists: that list's lines are offered
        put.invoke(settings, "b1", "<menu(b)(level:1)(line:3)>一区|[1zz91#loc]别的服务器");
        put.invoke(settings, "b2", "<menu(b)(level:1)(line:3333333333)>二区|[1" + city + "]本机服务器");
        put.invoke(settings, "borough", "<menu(b)(level:1,1)(line:3,3333333333)>选择大区|[\u001cb1]一区|[\u001cb2]二区");
        messages.addElement("<r>finish_getua");
        waitFor("the second list's lines", () -> "3333333333".equals(get(lines)));
        // its line 10 is 'a' in the city id's fourth character
        messages.addElement("selectLine10");
        waitFor("line 10's city id", () -> get(address).equals("srva#loc"));
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the MIDlet is still changing: look again
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses the key until the check holds, giving each press two seconds. */
    void keyUntil(int code, String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            key(code);
            for (int i = 0; i < 40; i++) {
                if (check.holds()) {
                    return;
                }
                Thread.sleep(50);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Asks the running MIDlet to end (destroyApp), as the phone does, and waits for the launcher's list. */
    void quit() throws Exception {
        MIDlet running = midlet();
        org.microemu.MIDletContext context = MIDletBridge.getMIDletContext(running);
        if (context == null) {
            // a MIDlet that ended itself in startApp (RedirectMidlet) leaves MicroEmulator with no MIDlet and no
            // launcher: bring the launcher back as the emulator does after a MIDlet ends
            Method start = Common.class.getDeclaredMethod("startLauncher", org.microemu.MIDletContext.class);
            start.setAccessible(true);
            start.invoke(MIDletBridge.getMicroEmulator(), (Object) null);
        } else if (!(running instanceof Launcher)) {
            // the next start shares this MIDlet's statics (one class loader, not a new VM as on a phone), so its
            // threads end first: a game loop that missed its stop would run on beside the next one
            Thread[] threads = new Thread[Thread.activeCount() + 16];
            int count = Thread.enumerate(threads);
            context.getMIDletAccess().destroyApp(true);
            for (int i = 0; i < count; i++) {
                if (threads[i] instanceof org.microemu.app.util.MIDletThread) {
                    threads[i].join(10000);
                }
            }
        }
        waitFor("the launcher", () -> midlet() instanceof Launcher && current() instanceof javax.microedition.lcdui.List);
    }

    /**
     * Starts the suite entry with this name from the launcher's list. MicroEmulator 2.0.4's launcher reloads
     * the suite on "Start" and then always starts its first MIDlet, so another entry is started the way
     * the launcher starts a MIDlet, with the entry's class.
     */
    void launch(String name) throws Exception {
        quit();
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                if (i == 0) {
                    display().commandAction((Command) field(Launcher.class, "CMD_LAUNCH"), list);
                } else {
                    Class<?> entry = ((org.microemu.MIDletEntry) ((Vector<?>) field(Launcher.class, "midletEntries")).get(i)).getMIDletClass();
                    if (entry.getClassLoader() instanceof org.microemu.app.classloader.MIDletClassLoader) {
                        // the same class started again and again: the JDK (9+) soon generates reflection accessors for
                        // it whose base classes MicroEmulator's class loader must take from its parent, as it does for
                        // their pre-9 package sun.reflect
                        org.microemu.app.classloader.MIDletClassLoader loader = (org.microemu.app.classloader.MIDletClassLoader) entry.getClassLoader();
                        loader.disableClassPreporcessing("jdk.internal.reflect.ConstructorAccessorImpl");
                        loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
                    }
                    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
                    start.setAccessible(true);
                    start.invoke(MIDletBridge.getMicroEmulator(), entry, MIDletBridge.getMIDletAccess());
                }
                waitFor(name, () -> !(midlet() instanceof Launcher));
                return;
            }
        }
        throw new AssertionError("the launcher does not list " + name);
    }
}
