package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

// G1's MIDlet: starts the game's canvas, GameCore2
public class MainMidlet1 extends FakeMIDlet {
    public GameCore2 core;
    public static FakeDisplay display;

    static {
        MultiME.classLoaded("ac");
        display = null;
    }

    public MainMidlet1() {
        MainMidlet1.display = FakeDisplay.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        GameCore2.finished = true;
        GameCore2.networkThread = null;
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.core == null) {
            this.core = new GameCore2(this, MainMidlet1.display);
        }

        MainMidlet1.display.setCurrent(GameCore2.currentDisplay);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ac");
        display = null;
    }

    public static void staticSuperCleaningRoutine() {
        display = null;
    }
}
