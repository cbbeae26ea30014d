package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G9's start, login and quit, each from the launcher as the phone starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class G9Test {
    private final G9Play g;
    private final Phone p;
    private static int attempts;

    public G9Test() throws Exception {
        g = new G9Play();
        p = g.p;
    }

    @Test
    public void job01_startShowsSplashThenLogin() throws Exception {
        g.start();
        assertEquals("unnamed.MainMidlet5", p.midlet().getClass().getName());
        assertTrue(p.type("MainCanvas4").isInstance(p.current()));
        p.key(G9Play.DOWN); // the login menu's third entry: the help page of /t/help.dat
        p.key(G9Play.DOWN);
        p.key(G9Play.FIRE);
        p.waitFor("the help page", () -> g.pageText().startsWith("游戏帮助"));
    }

    @Test
    public void job02_registerRefusesShortNameAndSavesLogin() throws Exception {
        p.quit();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("g9.ndshx"); // a phone with no saved login
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // none was saved
        }
        g.start();
        g.quickEntry();
        assertEquals(100, g.loginMode()); // no saved account: the sex screen of a new one
        p.key(G9Play.FIRE);
        // the loading screen that the login started ends as soon as the character list comes
        p.waitFor("the character list, shown", () -> g.loginMode() == 80 && !g.loading());
        String usr = g.setting("usr");
        assertTrue(Phone.server.game(9).hasAccount(usr));
        g.createCharacter("A");
        p.waitFor("the refusal, shown", () -> g.pageText().contains("名字太短了") && !g.loading());
        p.key(G9Play.FIRE);
        String name = "剑客" + (++attempts); // a rerun cannot take the name that an earlier attempt made
        g.createCharacter(name);
        p.waitFor("the character", () -> name.equals(g.firstCharacter()));

        g.start(); // the next start reads the saved login from record store ndshx
        assertEquals(usr, g.setting("usr"));
        assertEquals(Boolean.TRUE, Phone.field(g.screen(), "loggedIn"));
        g.quickEntry();
        assertEquals(80, g.loginMode());

        g.start(); // user login with an empty password is refused: no login is sent
        p.key(G9Play.DOWN);
        p.key(G9Play.FIRE);
        p.waitFor("the login form", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(usr, "");
        p.command("确定");
        Thread.sleep(500);
        assertEquals(0, g.loginMode());
        assertEquals(null, p.get("MainCanvas4.netThread"));

        p.key(G9Play.FIRE); // a wrong password goes to the server, which refuses it
        p.waitFor("the login form", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(usr, "wrong");
        p.command("确定");
        p.waitFor("the server menu", () -> g.pageText().contains("本机服务器"));
        p.key(G9Play.LEFT_SOFT);
        p.waitFor("the line menu", () -> !g.pageText().contains("本机服务器") && g.topWindow() != null);
        p.key(G9Play.LEFT_SOFT);
        p.waitFor("the refusal", () -> g.pageText().contains("用户名或密码错误"));
        assertEquals(0, g.loginMode());
    }

    @Test
    public void job03_lineChoiceFindsTheServerAndCodesItsLine() throws Exception {
        p.quit();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("g9.ndshx"); // no saved login: nothing is sent
        } catch (javax.microedition.rms.RecordStoreNotFoundException none) {
            // none was saved
        }
        g.start();
        p.chooseLines("MainCanvas4", "MainCanvas4.messageQueue", "MainCanvas4.appUrl", "MenuList5.lineCodeList");
    }

    @Test
    public void job09_quitRequestsExitPageAndStartsAgainCleanly() throws Exception {
        g.start();
        p.key(G9Play.UP); // the login menu's last entry
        p.key(G9Play.FIRE);
        p.waitFor("the exit page", () -> p.type("ExitPromptScreen").isInstance(g.topWindow()));
        Phone.platformRequests.clear();
        p.key(G9Play.LEFT_SOFT);
        p.waitFor("the launcher", () -> p.midlet() instanceof org.microemu.app.launcher.Launcher);
        assertEquals(1, Phone.platformRequests.size());
        assertTrue(Phone.platformRequests.get(0).startsWith("http://portal.example/td/cexitds2.jsp?ver=ds9."));
        g.start();
        assertEquals(0, g.windows().size());
        assertFalse((Boolean) p.get("MainCanvas4.exitRequested"));
    }
}
