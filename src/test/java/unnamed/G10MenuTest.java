package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** G10 job 4, menus and pop-ups: the map's game menu and the players' table from the server, and an entry's answer. */
public class G10MenuTest {
    private static final int DOWN_ARROW = -2;
    private final G10Play g;
    private final Phone p;

    public G10MenuTest() throws Exception {
        g = new G10Play();
        p = g.p;
    }

    /** A MenuItem6's shown text, without its colour codes (ESC + code) and tabs. */
    private static String text(Object richText) throws Exception {
        return ((String) Phone.field(richText, "code")).replaceAll("\u001b.|\t", "");
    }

    /** The texts of a MenuView2's entries (MenuItem6 lines). */
    private static List<String> entries(Object panel) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object item : (Vector<?>) Phone.field(panel, "items")) {
            texts.add(text(item));
        }
        return texts;
    }

    private static String title(Object panel) throws Exception {
        return text(Phone.field(panel, "highlightItem"));
    }

    /** The names of the other players the server has in the game now. */
    private static List<String> otherPlayers(String usr) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(10), "sessions")).values()) {
            String name = (String) Phone.field(s, "name");
            if (name != null && !usr.equals(Phone.field(Phone.field(s, "account"), "usr"))) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void job04_gameMenuFromServerAndEntryAnswerPopUp() throws Exception {
        g.enterMap();
        Object world = p.get("MainCanvas5.world");
        p.key(G10Play.LEFT_SOFT); // the map's soft key: FS lookup "cache 1", the server answers <menu>游戏菜单|...
        p.waitFor("the game menu", () -> p.type("MenuView2").isInstance(g.topWindow()));
        Object menu = g.topWindow();
        assertEquals(3, Phone.field(menu, "menuType"));
        assertEquals("游戏菜单", title(menu));
        assertEquals(java.util.Arrays.asList("1.私聊信箱", "2.频道发言", "3.在线玩家", "4.拍照上传", "5.退出游戏"), entries(menu));
        assertEquals(-1, p.get("MainCanvas5.messageTimer")); // the wait bar (TransitionScreen3.drawProgressBar) is gone

        p.key(DOWN_ARROW); // (the digit keys choose an entry by its number)
        p.key(DOWN_ARROW);
        assertEquals(2, Phone.field(menu, "selectedIndex"));
        p.key(G10Play.LEFT_SOFT); // 确定 on 在线玩家: "cache xy_flist" to the server
        p.waitFor("the server's answer", () -> g.topWindow() != null && g.topWindow() != menu);
        assertFalse(g.windows().contains(menu));
        Object answer = g.topWindow();
        assertTrue(p.type("MenuView2").isInstance(answer));
        List<String> others = otherPlayers(g.setting("usr"));
        if (others.isEmpty()) { // a modal page: "<pmg>现在没有其他玩家在线"
            assertEquals(2, Phone.field(answer, "menuType"));
            assertEquals(Boolean.TRUE, Phone.field(world, "menuOpen"));
            assertEquals("现在没有其他玩家在线", entries(answer).get(0));
            p.key(G10Play.FIRE); // any key closes it
            p.waitFor("the page closed", () -> !g.windows().contains(answer));
            assertEquals(Boolean.FALSE, Phone.field(world, "menuOpen"));
        } else { // other players are in the game (left by other tests): their list
            assertEquals(3, Phone.field(answer, "menuType"));
            assertEquals("在线玩家", title(answer));
            for (int i = 0; i < others.size(); i++) {
                others.set(i, (i + 1) + "." + others.get(i));
            }
            assertEquals(others, entries(answer));
            p.key(G10Play.RIGHT_SOFT);
            p.waitFor("the list closed", () -> !g.windows().contains(answer));
        }
        assertEquals(0, g.windows().size());
        assertSame(p.type("MapScene6"), g.screen().getClass());
    }

    @Test
    public void job04_playersTableFromServerRowSendsItsCommand() throws Exception {
        g.enterMap();
        String me = ((String[]) Phone.field(p.get("MapScene6.player"), "nameLines"))[0];
        p.key('3'); // the map's key 3: "cache 3", the server answers <table> of the players in the game
        p.waitFor("the players' table", () -> p.type("GridMenu6").isInstance(g.topWindow()));
        Object table = g.topWindow();
        Object[][] cells = (Object[][]) Phone.field(table, "cells");
        assertEquals("名字", text(cells[0][0]));
        int row = 0;
        for (int i = 1; i < cells.length; i++) {
            if (me.equals(Phone.field(cells[i][0], "label"))) {
                row = i;
            }
        }
        assertTrue("the player is listed", row > 0);
        for (int i = 1; i < row; i++) { // the first row is the heading: the choice starts on the second
            p.key(G10Play.DOWN);
        }
        p.key(G10Play.FIRE); // the row's command: "chatfb 2 <name>", the server's answer is a pop-up
        p.waitFor("the answer", () -> g.pageText().contains(me + "：在线"));
        assertFalse(g.windows().contains(table));
        p.key(G10Play.FIRE);
        p.waitFor("the pop-up closed", () -> g.windows().isEmpty());

        p.key('3');
        p.waitFor("the players' table", () -> p.type("GridMenu6").isInstance(g.topWindow()));
        p.key(G10Play.RIGHT_SOFT); // 返回 closes it
        p.waitFor("the table closed", () -> g.windows().isEmpty());
        Thread.sleep(500);
        assertEquals(0, g.windows().size()); // and the server has nothing to say to it
    }
}
