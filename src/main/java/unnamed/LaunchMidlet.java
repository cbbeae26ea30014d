/*
 * Reads the stored settings, builds a request URL and hands it to the platform, then ends the
 * MIDlet. The saved "usr" and "pwd" values are added to the URL as query parameters when present.
 * If the platform cannot open the URL, a three-second alert is shown instead and the MIDlet keeps
 * running.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class LaunchMidlet extends FakeMIDlet {
    public void startApp() throws MIDletStateChangeException {
    	MainCanvas2.loadSettings();
        String usr = (String) MainCanvas2.settings.get("usr", MainCanvas2.tick);
        String pwd = (String) MainCanvas2.settings.get("pwd", MainCanvas2.tick);
        String url = "http://dl.portal.example/ad/fwdkd.jsp";
        // Both values are added only when both are stored and the "usr" value does not start with
        // character code 31; the check reads its first character, so that value must not be empty.
        if (usr != null && pwd != null && (int)usr.charAt(0) != 31) {
            url += "?u=" + usr + "&p=" + pwd;
        }
        try {
        	this.platformRequest(url);
        	this.notifyDestroyed();
        }
        catch (ConnectionNotFoundException ex) {
        	Alert alert = new Alert("");
        	alert.setTimeout(3000);
        	alert.setString("访问失败");
        	FakeDisplay.getDisplay(this).setCurrent(alert);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) throws MIDletStateChangeException {
    }
    static { MultiME.classLoaded("jm"); }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jm");
    }

    public static void staticSuperCleaningRoutine() {}
}
