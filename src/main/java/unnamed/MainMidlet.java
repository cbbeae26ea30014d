/*
 * Starts the game: the constructor takes the FakeDisplay, startApp builds one GameCanvas and shows
 * GameCanvas.currentDisplayable, and destroyApp sets GameCanvas.exitRequested and clears
 * proxyThread.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

// 主Midlet
public class MainMidlet extends FakeMIDlet
{
  public static FakeDisplay display;
  public GameCanvas game;

  static
  {
    MultiME.classLoaded("cf");
    display = null;
  }

  public MainMidlet()
  {
    this.game = null;
    display = FakeDisplay.getDisplay(this);
  }

  public void destroyApp(boolean unconditional)
  {
    GameCanvas.exitRequested = true;
    GameCanvas.proxyThread = null;
  }

  public void pauseApp()
  {
  }

  public void startApp() throws MIDletStateChangeException
  {
    // Built only on the first start, so a later startApp reuses the same canvas.
    if (this.game == null) {
      this.game = new GameCanvas(this, display);
    }
    display.setCurrent(GameCanvas.currentDisplayable);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cf");
    display = null;
  }

  public static void staticSuperCleaningRoutine()
  {
    display = null;
  }
}
