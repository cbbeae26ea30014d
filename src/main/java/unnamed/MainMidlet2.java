/*
 * MIDlet that keeps one FakeDisplay in a static field and creates the MainCanvas2 loader only on
 * the first startApp. Each start shows whatever MainCanvas2.currentDisplayable holds at that
 * moment. destroyApp sets MainCanvas2.stopped and clears its netThread reference.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet2 extends FakeMIDlet {
    public static FakeDisplay display;
    public MainCanvas2 loader;
    public MainMidlet2() {
        // The constructor fills the static display that startApp later uses.
        display = FakeDisplay.getDisplay(this);
    }

    public void destroyApp(boolean arg) {
        MainCanvas2.stopped=true;
        MainCanvas2.netThread = null;
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (loader == null) {
            loader = new MainCanvas2(this, display);
        }
        display.setCurrent(MainCanvas2.currentDisplayable);
    }
    static {
        MultiME.classLoaded("jl");
        // The static routines reset display to null, so it holds nothing until the next instance
        // is constructed.
        display = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jl");
        display = null;
    }

    public static void staticSuperCleaningRoutine() {
        display = null;
    }
}
