/*
 * Entry point on MultiME's FakeMIDlet: the constructor fetches the shared FakeDisplay, and
 * destroyApp asks the canvas to stop through its static flag and drops the network thread
 * reference.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MainMidlet3 extends FakeMIDlet
{
  public static FakeDisplay display;
  public MainCanvas3 game;

  static {
    MultiME.classLoaded("lg");
    display = null;
  }

  public MainMidlet3()
  {
    display = FakeDisplay.getDisplay(this);
  }

  public void destroyApp(boolean unconditional) {
    MainCanvas3.stopRequested = true;
    MainCanvas3.networkThread = null;
  }

  public void pauseApp()
  {
  }

  public void startApp() throws MIDletStateChangeException {
    // Built only once, so a later startApp reuses the canvas; its current displayable is shown
    // again each time.
    if (this.game == null)
      this.game = new MainCanvas3(this, display);
    display.setCurrent(MainCanvas3.currentDisplayable);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("lg");
    display = null;
  }

  public static void staticSuperCleaningRoutine() {
    display = null;
  }
}
