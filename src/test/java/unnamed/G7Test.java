package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G7's start, login and quit, each from the launcher as the phone starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class G7Test {
    private final G7Play g;
    private final Phone p;
    private static int attempts;

    public G7Test() throws Exception {
        g = new G7Play();
        p = g.p;
    }

    @Test
    public void job01_startShowsSplashThenLogin() throws Exception {
        g.start();
        assertEquals("unnamed.MainMidlet3", p.midlet().getClass().getName());
        assertTrue(p.type("MainCanvas3").isInstance(p.current()));
    }

    @Test
    public void job02_registerRefusesShortNameAndSavesLogin() throws Exception {
        p.quit();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("g7.ndshx"); // a phone with no saved login
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // none was saved
        }
        g.start();
        g.quickEntry();
        assertEquals(100, g.loginMode()); // no saved account: the sex screen of a new one
        g.key(G7Play.FIRE);
        // the loading screen that the login started ends as soon as the character list comes
        p.waitFor("the character list, shown", () -> g.loginMode() == 80 && !g.loading());
        String usr = g.setting("usr");
        assertTrue(Phone.server.game(7).hasAccount(usr));
        g.createCharacter("A");
        p.waitFor("the refusal, shown", () -> g.windows().size() == 1 && !g.loading());
        assertTrue(g.pageText(), g.pageText().contains("名字太短了"));
        g.key(G7Play.FIRE);
        String name = "剑客" + (++attempts); // a rerun cannot take the name that an earlier attempt made
        g.createCharacter(name);
        p.waitFor("the character", () -> name.equals(g.firstSlot()));

        g.start(); // the next start reads the saved login from record store ndshx
        assertEquals(usr, g.setting("usr"));
        assertEquals(Boolean.TRUE, Phone.field(g.screen(), "hasAccount"));
        g.quickEntry();
        assertEquals(80, g.loginMode());

        g.key(G7Play.RIGHT_SOFT); // back to the login menu: a user login with an empty password is refused, none is sent
        p.waitFor("the login menu", () -> g.loginMode() == 0);
        Object thread = p.get("MainCanvas3.networkThread"); // a login would start another
        g.key(G7Play.DOWN);
        g.key(G7Play.FIRE);
        p.waitFor("the login form", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(usr, "");
        p.command("确定");
        Thread.sleep(500);
        assertEquals(0, g.loginMode());
        assertSame(thread, p.get("MainCanvas3.networkThread"));
    }

    @Test
    public void job03_lineChoiceFindsTheServerAndCodesItsLine() throws Exception {
        p.quit();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("g7.ndshx"); // no saved login: nothing is sent
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // none was saved
        }
        g.start();
        p.chooseLines("MainCanvas3", "MainCanvas3.messageQueue", "MainCanvas3.connectionInfo", "MenuView.lineNames");
    }

    @Test
    public void job09_quitRequestsExitPageAndStartsAgainCleanly() throws Exception {
        g.start();
        g.key(G7Play.UP); // the login menu's last entry
        g.key(G7Play.FIRE);
        p.waitFor("the exit page", () -> p.type("NoticeScreen").isInstance(g.topWindow()));
        Phone.platformRequests.clear();
        g.key(G7Play.LEFT_SOFT);
        p.waitFor("the launcher", () -> p.midlet() instanceof org.microemu.app.launcher.Launcher);
        assertEquals(1, Phone.platformRequests.size());
        assertTrue(Phone.platformRequests.get(0).startsWith("http://games.example/td/cexitds2.jsp?ver=ds7."));
        g.start();
        assertEquals(0, g.windows().size());
        assertFalse((Boolean) p.get("MainCanvas3.stopRequested"));
    }
}
