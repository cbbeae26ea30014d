package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** G9 job 4: the map's menus from the server (MenuList5), a grid (CellMenu2) and the pop-ups their entries' commands bring. */
public class G9MenuTest {
    private final G9Play g;
    private final Phone p;

    public G9MenuTest() throws Exception {
        g = new G9Play();
        p = g.p;
    }

    private static List<String> entries(Object menu) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object item : (Vector<?>) Phone.field(menu, "items")) {
            texts.add(G9Play.text(item));
        }
        return texts;
    }

    @Test
    public void job04_systemMenuGridAndTheAnswerOfItsEntry() throws Exception {
        g.enterMap();
        p.key(G9Play.RIGHT_SOFT); // 系统: "cache 0", the system menu; its first entry is the wealth ranking grid
        p.waitFor("the system menu", () -> p.type("MenuList5").isInstance(g.topWindow()));
        Object menu = g.topWindow();
        assertEquals(3, G9Play.num(menu, "menuType"));
        assertEquals("系统菜单", G9Play.text(Phone.field(menu, "singleItem")));
        assertEquals(java.util.Arrays.asList("1.财富排行", "2.退出游戏"), entries(menu));
        assertEquals(-1, p.get("MainCanvas4.messageTimer")); // the wait bar is gone
        p.key('1');
        p.waitFor("the grid", () -> p.type("CellMenu2").isInstance(g.topWindow()));
        Object grid = g.topWindow();
        Object[][] cells = (Object[][]) Phone.field(grid, "cells");
        assertEquals("名字", G9Play.text(cells[0][0]));
        String first = G9Play.text(cells[1][0]); // the richest player: choosing the name asks for the player's details
        assertEquals("chatfb 2 " + first, Phone.field(cells[1][0], "text"));
        p.key(G9Play.FIRE);
        p.waitFor("the details", () -> g.pageText().contains(first + "："));
        assertEquals(2, G9Play.num(g.topWindow(), "menuType"));
        assertEquals(Boolean.TRUE, Phone.field(g.controller(), "busy")); // the pop-up holds the messages back
        p.key(G9Play.FIRE);
        p.waitFor("the pop-up closed", () -> g.windows().isEmpty());
        assertEquals(Boolean.FALSE, Phone.field(g.controller(), "busy"));
        assertSame(p.type("MapView2"), g.screen().getClass());
    }
}
