/*
 * Stand-in for the MultiME runtime, the tool that bundled the ten games into one suite.
 * Written from its callers: it keeps each game's record stores and resources apart, hands
 * the canvases' key events on to their own handlers, and resets a game's classes when the
 * game starts again in the same emulator session.
 */
package multime;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public final class MultiME {
    /** The first class code of each game, G1 to G10 (see shared/games.md). */
    private static final String[] FIRST_CODES = {"a", "bb", "cw", "er", "gm", "ih", "kc", "lx", "ns", "pn"};

    /** Names of the classes that announced themselves, in load order. */
    private static final Vector loaded = new Vector();

    private MultiME() {
    }

    /** Called from each class's static initializer and from its staticClinitSuperClone. */
    public static void classLoaded(String code) {
        String name = new Throwable().getStackTrace()[1].getClassName();
        synchronized (loaded) {
            if (!loaded.contains(name)) {
                loaded.addElement(name);
            }
        }
    }

    /** The game (1..10) that a class code belongs to. */
    static int gameOf(String code) {
        int game = 1;
        for (int i = 0; i < FIRST_CODES.length; i++) {
            String first = FIRST_CODES[i];
            if (code.length() > first.length() || code.length() == first.length() && code.compareTo(first) >= 0) {
                game = i + 1;
            }
        }
        return game;
    }

    private static String storeName(String name, String code) {
        return "g" + gameOf(code) + "." + name;
    }

    public static RecordStore openRecordStore(String name, boolean create, String code) throws RecordStoreException {
        return RecordStore.openRecordStore(storeName(name, code), create);
    }

    public static void deleteRecordStore(String name, String code) throws RecordStoreException {
        RecordStore.deleteRecordStore(storeName(name, code));
    }

    /** Reads a resource from the calling game's own folder, /gN/. */
    public static InputStream getResourceAsStream(Class owner, String name, String code) {
        return owner.getResourceAsStream("/g" + gameOf(code) + (name.startsWith("/") ? name : "/" + name));
    }

    public static void globalKeyPressed(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyPressed(key);
    }

    public static void globalKeyReleased(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyReleased(key);
    }

    public static void globalKeyRepeated(Canvas canvas, int key) {
        ((PublicKeys) canvas).__keyRepeated(key);
    }

    /** The bundle adds no commands of its own, so every command goes on to the game's listener. */
    public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable) {
        return false;
    }

    /**
     * Runs staticSuperCleaningRoutine and then staticClinitSuperClone on every class loaded so far,
     * so that a game that was left starts from the state its classes had when first loaded.
     */
    static void restart() {
        Object[] names;
        synchronized (loaded) {
            names = new Object[loaded.size()];
            loaded.copyInto(names);
        }
        // method handles, not Method.invoke: after a few calls the JVM turns a reflective call into a class of
        // its own, which the emulator's MIDlet class loader cannot link (NoClassDefFoundError on a later start)
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodType type = MethodType.methodType(void.class);
        for (int i = 0; i < names.length; i++) {
            try {
                Class c = Class.forName((String) names[i]);
                lookup.findStatic(c, "staticSuperCleaningRoutine", type).invoke();
                lookup.findStatic(c, "staticClinitSuperClone", type).invoke();
            } catch (NoSuchMethodException e) {
                // a class without the pair keeps its state
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
