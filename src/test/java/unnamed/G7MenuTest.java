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

/** G7 job 4: the menus (MenuView), grid (GridMenu5) and form (PagedTextScreen) that messages open; what is chosen goes to the server. */
public class G7MenuTest {
    private static final int DOWN_ARROW = -2;
    private final G7Play g;
    private final Phone p;

    public G7MenuTest() throws Exception {
        g = new G7Play();
        p = g.p;
    }

    /** A ChatMessage's shown text, without its colour codes (ESC + code) and tabs. */
    private static String text(Object richText) throws Exception {
        return ((String) Phone.field(richText, "menuCode")).replaceAll("\u001b.|\t", "");
    }

    /** The texts of a MenuView's entries (ChatMessage lines). */
    private static List<String> entries(Object panel) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object item : (Vector<?>) Phone.field(panel, "items")) {
            texts.add(text(item));
        }
        return texts;
    }

    private static String title(Object panel) throws Exception {
        return text(Phone.field(panel, "title"));
    }

    /** The names of the other players the server has in the game now. */
    private static List<String> otherPlayers(String usr) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(7), "sessions")).values()) {
            String name = (String) Phone.field(s, "name");
            if (name != null && !usr.equals(Phone.field(Phone.field(s, "account"), "usr"))) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void job04_gameMenuAndFormFromMessagesSendTheirEntries() throws Exception {
        g.enterMap();
        // a <form> (PagedTextScreen), as the network thread hands it on
        @SuppressWarnings("unchecked")
        Vector<Object> queue = (Vector<Object>) p.get("MainCanvas3.messageQueue");
        queue.addElement("<form(x:reg )>名字[(n:8)]");
        p.waitFor("the form", () -> p.type("PagedTextScreen").isInstance(g.topWindow()));
        g.key(G7Play.FIRE); // edits the selected field in a text box
        p.waitFor("the field's text box", () -> p.current() instanceof javax.microedition.lcdui.TextBox);
        p.enter("小明");
        p.command("确定");
        p.waitFor("the form again", () -> p.type("MainCanvas3").isInstance(p.current()));
        g.key(G7Play.LEFT_SOFT);
        p.waitFor("the server's answer to the form", () -> g.pageText().contains("暂时无法执行：reg 小明"));
        g.key(G7Play.FIRE);
        p.waitFor("the page closed", () -> g.windows().isEmpty() && g.idle());

        Object gameView = p.get("MainCanvas3.gameState");
        g.key(G7Play.LEFT_SOFT); // the map's soft key: FS lookup "cache 1", the server answers <menu>游戏菜单|...
        p.waitFor("the game menu", () -> p.type("MenuView").isInstance(g.topWindow()));
        Object menu = g.topWindow();
        assertEquals(3, Phone.field(menu, "menuType"));
        assertEquals("游戏菜单", title(menu));
        assertEquals(java.util.Arrays.asList("1.私聊信箱", "2.频道发言", "3.在线玩家", "4.拍照上传", "5.退出游戏"), entries(menu));
        assertEquals(-1, p.get("MainCanvas3.messageTimer")); // the wait bar (ScreenTransition3.paintProgressBar) is gone

        g.key(DOWN_ARROW); // (the digit keys choose an entry by its number)
        g.key(DOWN_ARROW);
        assertEquals(2, Phone.field(menu, "selected"));
        g.key(G7Play.LEFT_SOFT); // 确定 on 在线玩家: "cache xy_flist" to the server
        p.waitFor("the server's answer", () -> g.topWindow() != null && g.topWindow() != menu);
        assertFalse(g.windows().contains(menu));
        Object answer = g.topWindow();
        assertTrue(p.type("MenuView").isInstance(answer));
        List<String> others = otherPlayers(g.setting("usr"));
        if (others.isEmpty()) { // a modal page: "<pmg>现在没有其他玩家在线"
            assertEquals(2, Phone.field(answer, "menuType"));
            assertEquals(Boolean.TRUE, Phone.field(gameView, "menuActive"));
            assertEquals("现在没有其他玩家在线", entries(answer).get(0));
            g.key(G7Play.FIRE); // any key closes it
            p.waitFor("the page closed", () -> !g.windows().contains(answer));
            assertEquals(Boolean.FALSE, Phone.field(gameView, "menuActive"));
        } else { // other players are in the game (left by other tests): their list
            assertEquals(3, Phone.field(answer, "menuType"));
            assertEquals("在线玩家", title(answer));
            for (int i = 0; i < others.size(); i++) {
                others.set(i, (i + 1) + "." + others.get(i));
            }
            assertEquals(others, entries(answer));
            g.key(G7Play.RIGHT_SOFT);
            p.waitFor("the list closed", () -> !g.windows().contains(answer));
        }
        assertEquals(0, g.windows().size());
        assertSame(p.type("MapView"), g.screen().getClass());
    }

    @Test
    public void job04_gridMenuFromServerSendsTheChosenRowsCommand() throws Exception {
        g.enterMap();
        String me = ((String[]) Phone.field(p.get("MapView.player"), "names"))[0];
        g.key('3'); // the map's key 3: FS lookup "cache 3", the server answers <table>在线玩家|名字|金币/|[name]name|gold...
        p.waitFor("the grid menu", () -> p.type("GridMenu5").isInstance(g.topWindow()));
        Object grid = g.topWindow();
        Object[][] cells = (Object[][]) Phone.field(grid, "cells");
        assertEquals("名字", G7Play.text(cells[0][0]));
        int row = 1;
        while (!me.equals(Phone.field(cells[row][0], "text"))) {
            row++; // the other players left in the game by other tests come first
        }
        assertEquals(2, Phone.field(grid, "selected")); // (noFirst): the heading row is not chosen
        for (int i = 1; i < row; i++) {
            g.key(G7Play.DOWN);
        }
        g.key(G7Play.FIRE); // sends "chatfb 2 <name>": the server answers with the player's status
        p.waitFor("the server's answer", () -> g.pageText().contains(me + "：在线"));
        assertFalse(g.windows().contains(grid));
    }
}
