package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G5's start, login and quit, each from the launcher as the phone starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class G5Test {
    private final G5Play g;
    private final Phone p;
    private static int attempts;

    public G5Test() throws Exception {
        g = new G5Play();
        p = g.p;
    }

    @Test
    public void job01_startShowsSplashThenLogin() throws Exception {
        g.start();
        assertEquals("unnamed.GameMidlet2", p.midlet().getClass().getName());
        assertTrue(p.type("GameCanvas3").isInstance(p.current()));
    }

    @Test
    public void job02_registerRefusesShortNameAndSavesLogin() throws Exception {
        p.quit();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("g5.ndshx"); // a phone with no saved login
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // none was saved
        }
        g.start();
        g.quickEntry();
        assertEquals(100, g.loginMode()); // no saved account: the sex screen of a new one
        // after 20 frames the chosen character's talk animation (its sprite's action 20) starts again
        p.waitFor("the talk animation", () -> G5Play.num(g.screen(), "textLength") > 0);
        p.key(G5Play.FIRE);
        // the loading screen that the login started ends as soon as the character list comes
        p.waitFor("the character list, shown", () -> g.loginMode() == 80 && !g.loading());
        String usr = g.setting("usr");
        assertTrue(Phone.server.game(5).hasAccount(usr));
        g.createCharacter("A");
        p.waitFor("the refusal, shown", () -> g.windows().size() == 1 && !g.loading());
        assertTrue(g.pageText(), g.pageText().contains("名字太短了"));
        p.key(G5Play.FIRE);
        String name = "勇者" + (++attempts); // a rerun cannot take the name that an earlier attempt made
        g.createCharacter(name);
        p.waitFor("the character", () -> name.equals(((String[]) Phone.field(
                java.lang.reflect.Array.get(Phone.field(g.screen(), "slots"), 0), "nameLabels"))[0]));

        g.start(); // the next start reads the saved login from record store ndshx
        assertEquals(usr, g.setting("usr"));
        assertEquals(Boolean.TRUE, Phone.field(g.screen(), "loggedIn"));
        g.quickEntry();
        assertEquals(80, g.loginMode());

        g.start(); // user login with an empty password is refused: no login is sent
        p.key(G5Play.DOWN);
        p.key(G5Play.FIRE);
        p.waitFor("the login form", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(usr, "");
        p.command("确定");
        Thread.sleep(500);
        assertEquals(0, g.loginMode());
        assertEquals(null, p.get("GameCanvas3.networkThread"));

        p.key(G5Play.FIRE); // a wrong password goes to the server, which refuses it
        p.waitFor("the login form", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(usr, "wrong");
        p.command("确定");
        p.waitFor("the server menu", () -> g.pageText().contains("本机服务器"));
        p.key(G5Play.LEFT_SOFT);
        p.waitFor("the line menu", () -> !g.pageText().contains("本机服务器") && g.topWindow() != null);
        p.key(G5Play.LEFT_SOFT);
        p.waitFor("the refusal", () -> g.pageText().contains("用户名或密码错误"));
        assertEquals(0, g.loginMode());
    }

    @Test
    public void job03_lineChoiceFindsTheServerAndCodesItsLine() throws Exception {
        p.quit();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("g5.ndshx"); // no saved login: nothing is sent
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // none was saved
        }
        g.start();
        p.chooseLines("GameCanvas3", "GameCanvas3.pendingMessages", "GameCanvas3.proxyConfig", "MenuList2.serverLineStates");
    }

    @Test
    public void job09_quitRequestsExitPageAndStartsAgainCleanly() throws Exception {
        g.start();
        p.key(G5Play.UP); // the login menu's last entry
        p.key(G5Play.FIRE);
        p.waitFor("the exit page", () -> p.type("QuitScreen3").isInstance(g.topWindow()));
        Phone.platformRequests.clear();
        p.key(G5Play.LEFT_SOFT);
        p.waitFor("the launcher", () -> p.midlet() instanceof org.microemu.app.launcher.Launcher);
        assertEquals(1, Phone.platformRequests.size());
        assertTrue(Phone.platformRequests.get(0).startsWith("http://portal.example/td/cexitds2.jsp?ver=ds2."));
        g.start();
        assertEquals(0, g.windows().size());
        assertFalse((Boolean) p.get("GameCanvas3.stopRequested"));
    }
}
