/*
 * Starts the game under MultiME's fake MIDlet layer. The constructor takes the shared FakeDisplay,
 * startApp builds the MainCanvas once and shows its current displayable, and destroyApp sets
 * MainCanvas's stop flag and drops its connection.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMidlet extends FakeMIDlet {
    public MainCanvas game;
    public static FakeDisplay display = null;

    public GameMidlet() {
        display = FakeDisplay.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.stopped = true;
        MainCanvas.connection = null;
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        // The canvas is created only on the first start, so later startApp calls reuse the same
        // game.
        if (game == null) {
            game = new MainCanvas(this, display);
        }

        display.setCurrent(MainCanvas.currentDisplayable);
    }

    /**
     * Re-runs the static initializer's steps, including clearing the shared display.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ea");
        display = null;
    }

    public static void staticSuperCleaningRoutine() {
        display = null;
    }

    static {
        MultiME.classLoaded("ea");
        display = null;
    }
}
