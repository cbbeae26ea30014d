package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** G5 job 4: the map's game menu (MenuList2) and grid menu (CellMenu) from the server, and an entry's answer. */
public class G5MenuTest {
    private final G5Play g;
    private final Phone p;

    public G5MenuTest() throws Exception {
        g = new G5Play();
        p = g.p;
    }

    private static List<String> entries(Object panel) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object item : (Vector<?>) Phone.field(panel, "items")) {
            texts.add(G5Play.text(item));
        }
        return texts;
    }

    /** The answer to 在线玩家: a modal page "no one else", or the list of the other players. */
    private void checkPlayerList(Object flow) throws Exception {
        Object answer = g.topWindow();
        assertTrue(p.type("MenuList2").isInstance(answer));
        List<String> others = new ArrayList<String>();
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(5), "sessions")).values()) {
            if (Phone.field(s, "name") != null && s != g.session()) {
                others.add((others.size() + 1) + "." + Phone.field(s, "name"));
            }
        }
        if (others.isEmpty()) {
            assertEquals(2, Phone.field(answer, "type"));
            assertEquals(Boolean.TRUE, Phone.field(flow, "menuOpen"));
            assertEquals("现在没有其他玩家在线", entries(answer).get(0));
            p.key(G5Play.FIRE); // any key closes it
            p.waitFor("the page closed", () -> !g.windows().contains(answer));
            assertEquals(Boolean.FALSE, Phone.field(flow, "menuOpen"));
        } else {
            assertEquals(3, Phone.field(answer, "type"));
            assertEquals(others, entries(answer));
            p.key(G5Play.RIGHT_SOFT);
            p.waitFor("the list closed", () -> !g.windows().contains(answer));
        }
    }

    @Test
    public void job04_gameMenuAndGridMenuFromServerSendTheirEntries() throws Exception {
        g.enterMap();
        Object flow = g.flow();
        p.key(G5Play.LEFT_SOFT); // the map's soft key: FS lookup "cache 1", the server answers <menu>游戏菜单|...
        p.waitFor("the game menu", () -> p.type("MenuList2").isInstance(g.topWindow()));
        Object menu = g.topWindow();
        assertEquals(3, Phone.field(menu, "type"));
        assertEquals("游戏菜单", G5Play.text(Phone.field(menu, "currentItem")));
        assertEquals(java.util.Arrays.asList("1.私聊信箱", "2.频道发言", "3.在线玩家", "4.拍照上传", "5.退出游戏"), entries(menu));
        assertEquals(-1, p.get("GameCanvas3.messageTimer")); // the wait bar is gone
        p.key(-2); // down arrow (the digit keys choose an entry by its number)
        p.key(-2);
        assertEquals(2, Phone.field(menu, "selectedIndex"));
        p.key(G5Play.LEFT_SOFT); // 确定 on 在线玩家: "cache xy_flist" to the server
        p.waitFor("the server's answer", () -> g.topWindow() != null && g.topWindow() != menu);
        assertFalse(g.windows().contains(menu));
        checkPlayerList(flow);

        p.key('3'); // the map's key 3: "cache 3", the server answers a grid of the same entries
        p.waitFor("the grid menu", () -> p.type("CellMenu").isInstance(g.topWindow()));
        Object grid = g.topWindow();
        assertEquals("常用功能", G5Play.text(Phone.field(grid, "title")));
        assertEquals("[确定, 返回]", "[" + ((String[]) Phone.field(grid, "softKeys"))[1] + ", " + ((String[]) Phone.field(grid, "softKeys"))[3] + "]");
        p.key(G5Play.RIGHT); // cell 1 then 2: 在线玩家
        p.key(G5Play.RIGHT);
        assertEquals(2, Phone.field(grid, "selected"));
        p.key(G5Play.FIRE);
        p.waitFor("the server's answer", () -> g.topWindow() != null && g.topWindow() != grid);
        assertFalse(g.windows().contains(grid));
        checkPlayerList(flow);
        assertEquals(0, g.windows().size());
        assertTrue(p.type("StoryMap").isInstance(g.screen()));
    }
}
