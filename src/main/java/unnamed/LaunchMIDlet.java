/*
 * On start, loads records and reads the stored usr and pwd settings. It appends them to a portal
 * address as u and p query parameters, asks the platform to open that address, and then ends the
 * MIDlet. If the platform cannot open the connection, a three-second alert appears and the MIDlet
 * keeps running.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class LaunchMIDlet extends FakeMIDlet {

	static {
		MultiME.classLoaded("fw");
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {

		GameCanvas2.loadRecords();

		String usr = (String) GameCanvas2.settings.get("usr", GameCanvas2.tick);
		String pwd = (String) GameCanvas2.settings.get("pwd", GameCanvas2.tick);
		String url = "http://dl.portal.example/ad/fwdkd.jsp";

		// Credentials are added only when both values exist and usr does not begin with character
		// code 31.
		if (usr != null && pwd != null && usr.charAt(0) != 31) {
			url += "?u=" + usr + "&p=" + pwd;
		}

		try {
			platformRequest(url);
			notifyDestroyed();
		} catch (ConnectionNotFoundException e) {
			Alert alert = new Alert("");
			alert.setTimeout(3000);
			alert.setString("访问失败");
			FakeDisplay.getDisplay(this).setCurrent(alert);
		}
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fw");
	}
}
