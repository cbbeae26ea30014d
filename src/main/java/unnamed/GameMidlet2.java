/*
 * Binds the MIDlet lifecycle to one game canvas: construction stores the shared display in a
 * static field, startApp builds the canvas on first start and shows the displayable the canvas has
 * made current, and destroyApp raises the canvas's static stop flag and drops its network thread
 * reference.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class GameMidlet2 extends FakeMIDlet
{
    public GameCanvas3 game;
    public static FakeDisplay display;

    static {
        MultiME.classLoaded("hq");
        GameMidlet2.display = null;
    }
    
    public GameMidlet2() {
        GameMidlet2.display = FakeDisplay.getDisplay(this);
    }
    
    public void destroyApp(final boolean b) {
        GameCanvas3.stopRequested = true;
        GameCanvas3.networkThread = null;
    }
    
    public void pauseApp() {
    }
    
    public void startApp() throws MIDletStateChangeException {
        // Later starts reuse the existing canvas.
        if (this.game == null) {
            this.game = new GameCanvas3(this, GameMidlet2.display);
        }
        GameMidlet2.display.setCurrent(GameCanvas3.currentDisplayable);
    }

    public static void staticSuperCleaningRoutine() {
        GameMidlet2.display = null;
    }

    /**
     * Repeats the static initializer's steps.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hq");
        GameMidlet2.display = null;
    }
}
