package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class LinkMidlet extends FakeMIDlet {

    //============static initializer
    static {
        MultiME.classLoaded("qs");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qs");

    }

    public static void staticSuperCleaningRoutine() {

    }

    public LinkMidlet() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void startApp() throws MIDletStateChangeException {
        String url = "http://dl.example/ad/fwdkd.jsp";
        MainCanvas5.loadSettings();
        String user = (String) MainCanvas5.settings.get("usr", MainCanvas5.frameCount);
        String password = (String) MainCanvas5.settings.get("pwd", MainCanvas5.frameCount);
        if (user != null && password != null && user.charAt(0) != '\u001f') {
            url = url + "?u=" + user + "&p=" + password;
        }

        try {
            this.platformRequest(url);
            this.notifyDestroyed();
        } catch (ConnectionNotFoundException e) {
            Alert alert;
            (alert = new Alert("")).setTimeout(3000);
            alert.setString("\u8bbf\u95ee\u5931\u8d25");
            FakeDisplay.getDisplay(this).setCurrent(alert);
        }

    }

}
