/*
 * MIDlet entry point. The constructor stores the shared display in a static field, and startApp
 * creates the single GameCanvas2 on its first call and shows GameCanvas2.currentScreen each time.
 * destroyApp sets GameCanvas2.quitting and clears its netThread, and both static routines reset
 * the display to null.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainApp extends FakeMIDlet {

	static {
		MultiME.classLoaded("fv");
	}
	public static FakeDisplay display = null;
	public GameCanvas2 game;

	public MainApp() {
		display = FakeDisplay.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas2.quitting = true;
		GameCanvas2.netThread = null;
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		if (game == null) {
			game = new GameCanvas2(this, display);
		}
		display.setCurrent(GameCanvas2.currentScreen);
	}

	public static void staticSuperCleaningRoutine() {
		display = null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fv");
		display = null;
	}
}
