package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet6 extends FakeMIDlet {
    public static FakeDisplay display;
    public MainCanvas5 screen;

    //============static initializer
    static {
        MultiME.classLoaded("qr");
        display = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qr");
        display = null;
    }

    public static void staticSuperCleaningRoutine() {
        display = null;
    }

    public MainMidlet6() {
        display = FakeDisplay.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas5.exitRequested = true;
        MainCanvas5.networkThread = null;
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.screen == null) {
            this.screen = new MainCanvas5(this, display);
        }

        display.setCurrent(MainCanvas5.displayable);
    }

}
