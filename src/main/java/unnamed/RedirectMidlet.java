/*
 * Opens a web portal through the platform and then ends the MIDlet, adding the stored usr and pwd
 * settings as u and p query parameters when present. If the platform cannot handle the request, a
 * 3-second alert saying access failed is shown instead.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

// 重定向Midlet
public class RedirectMidlet extends FakeMIDlet
{
  static
  {
    MultiME.classLoaded("cg");
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
  }

  public void pauseApp()
  {
  }

  public void startApp() throws MIDletStateChangeException {
    GameCanvas.loadSettings();
    String user = (String)GameCanvas.settings.get("usr", GameCanvas.frameCounter);
    String password = (String)GameCanvas.settings.get("pwd", GameCanvas.frameCounter);
    String url = "http://portal.example/ad/forward.jsp";
    // Credentials are added only when both are set and the user's first character is not code 31.
    if ((user != null) && (password != null) && (user.charAt(0) != 31))
      url = new StringBuffer().append(url).append("?u=").append(user).append("&p=").append(password).toString();
    try {
            // notifyDestroyed is reached only if platformRequest did not throw.
            platformRequest(url);
            notifyDestroyed();
        }
        catch (ConnectionNotFoundException e) {
            Alert alert = new Alert("");
            alert.setTimeout(3000);
            alert.setString("访问失败");
            FakeDisplay.getDisplay(this).setCurrent(alert);
        }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cg");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
