/*
 * Entry point on MultiME's FakeMIDlet. The constructor stores the shared FakeDisplay. startApp
 * builds the MainCanvas4 once and shows MainCanvas4.currentScreen. destroyApp sets the canvas exit
 * flag and clears its network thread reference.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet5 extends FakeMIDlet {
	public MainCanvas4 screen;
	/**
	 * The static initialiser and the cleaning routine reset this to null.
	 */
	public static FakeDisplay display;

			public MainMidlet5() {
				display = FakeDisplay.getDisplay(this);
			}

			public void pauseApp() {}

			public void destroyApp(boolean unconditional) {
				MainCanvas4.exitRequested = true;
				MainCanvas4.netThread = null;
			}

			public void startApp() throws MIDletStateChangeException {
				// This check keeps a restarted app from building a second canvas.
				if (screen == null) {
					screen = new MainCanvas4(this, display);
				}
				display.setCurrent(MainCanvas4.currentScreen);
			}

	static{MultiME.classLoaded("ow");display=null;}public static void staticClinitSuperClone(){MultiME.classLoaded("ow");display=null;}public static void staticSuperCleaningRoutine(){display=null;}}
