package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G2's jobs, each from MainMidlet (or RedirectMidlet) as the launcher starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class G2Test {
    static final int UP = 50, DOWN = 56, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final Phone p;

    public G2Test() throws Exception {
        p = Phone.boot();
    }

    /** Starts G2 afresh and waits for its login screen. */
    private void startG2() throws Exception {
        p.launch("G2");
        p.waitFor("the login screen", () -> p.type("LoginScene").isInstance(p.get("GameCanvas.currentScreen"))
                && ((Number) p.get("GameCanvas.frameCounter")).intValue() > 2);
    }

    private Vector<?> windows() throws Exception {
        return (Vector<?>) Phone.field(p.get("GameCanvas.gameView"), "windows");
    }

    @Test
    public void job01_startShowsSplashThenLogin() throws Exception {
        startG2();
        assertEquals("unnamed.MainMidlet", p.midlet().getClass().getName());
        assertTrue(p.type("GameCanvas").isInstance(p.current()));
    }

    @Test
    public void job09_quitRequestsExitPageAndStartsAgainCleanly() throws Exception {
        startG2();
        p.key(UP); // the login menu's last entry
        p.key(FIRE);
        p.waitFor("the exit page", () -> windows().size() == 1 && p.type("QuitScreen").isInstance(windows().lastElement()));
        Phone.platformRequests.clear();
        p.key(LEFT_SOFT);
        p.waitFor("the launcher", () -> p.midlet() instanceof org.microemu.app.launcher.Launcher);
        assertEquals(1, Phone.platformRequests.size());
        assertTrue(Phone.platformRequests.get(0).startsWith("http://portal.example/td/cexitds2.jsp?ver=ds2."));
        startG2();
        assertEquals(0, windows().size());
        assertEquals(Boolean.FALSE, p.get("GameCanvas.exitRequested"));
    }
}
