/*
 * Entry point that gives the platform display to a single GameCore and shows GameCore's current
 * displayable whenever it is started.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet4 extends FakeMIDlet {
    public GameCore mainView;
    public static FakeDisplay display;

    static {
        MultiME.classLoaded("nb");
        display = null;
    }

    public MainMidlet4() {
        MainMidlet4.display = FakeDisplay.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        // Stopping is signalled through GameCore's static stopped flag; the network thread
        // reference is only dropped, not joined.
        GameCore.stopped = true;
        GameCore.networkThread = null;
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, so GameCore is built on the first call and reused
        // afterwards.
        if (this.mainView == null) {
            this.mainView = new GameCore(this, MainMidlet4.display);
        }

        MainMidlet4.display.setCurrent(GameCore.currentDisplayable);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("nb");
        display = null;
    }

    public static void staticSuperCleaningRoutine() {
        display = null;
    }

}
