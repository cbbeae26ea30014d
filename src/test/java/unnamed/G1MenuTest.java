package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** G1 job 4: the menus, grid menu, form and lucky draw that the server's messages open; an entry sends its command. */
public class G1MenuTest {
    private final G1Play g;
    private final Phone p;

    public G1MenuTest() throws Exception {
        g = new G1Play();
        p = g.p;
    }

    /** The texts of a ListMenu2's entries. */
    private static List<String> entries(Object menu) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Object item : (Vector<?>) Phone.field(menu, "items")) {
            texts.add(G1Play.text(item));
        }
        return texts;
    }

    @Test
    public void job04_gameMenuFromServerOpensTheGridMenuWhoseRowSendsItsCommand() throws Exception {
        g.enterMap();
        String me = ((String[]) Phone.field(p.get("MapScene.player"), "nameTexts"))[0];
        p.key(G1Play.LEFT_SOFT); // the map's soft key: FS lookup "cache 1", the server answers <menu>游戏菜单|...
        p.waitFor("the game menu", () -> p.type("ListMenu2").isInstance(g.topWindow()));
        Object menu = g.topWindow();
        assertEquals(3, Phone.field(menu, "menuType"));
        assertEquals("游戏菜单", G1Play.text(Phone.field(menu, "title")));
        assertEquals(java.util.Arrays.asList("1.频道发言", "2.在线玩家", "3.个性签名", "4.退出游戏"), entries(menu));
        assertTrue(g.idle()); // the wait bar is gone

        p.key(-2); // the down arrow (the digit keys choose an entry by its number)
        assertEquals(1, Phone.field(menu, "selectedIndex"));
        p.key(G1Play.LEFT_SOFT); // 确定 on 在线玩家: "cache 3", the server answers a <table> of the players in the game
        p.waitFor("the grid menu", () -> p.type("GridMenu3").isInstance(g.topWindow()));
        assertFalse(g.windows().contains(menu));
        Object grid = g.topWindow();
        Object[][] cells = (Object[][]) Phone.field(grid, "cells");
        assertEquals("名字", G1Play.text(cells[0][0]));
        int row = 1;
        while (!me.equals(Phone.field(cells[row][0], "text"))) {
            row++; // the other players left in the game by other tests come first
        }
        assertEquals(2, Phone.field(grid, "selected")); // (noFirst): the heading row is not chosen
        for (int i = 1; i < row; i++) {
            p.key(G1Play.DOWN);
        }
        p.key(G1Play.FIRE); // sends "chatfb 2 <name>": the server answers with the player's status
        p.waitFor("the server's answer", () -> g.pageText().contains(me + "：在线"));
        assertFalse(g.windows().contains(grid));
    }

    @Test
    public void job04_formFromServerSendsItsFieldAndShowsItAgain() throws Exception {
        g.enterMap();
        p.key('9'); // "cache 9": the server answers a <form> with one input field
        p.waitFor("the form", () -> p.type("TextPage").isInstance(g.topWindow()));
        p.key(G1Play.FIRE); // edits the chosen field in a text box
        p.waitFor("the field's text box", () -> p.current() instanceof javax.microedition.lcdui.TextBox);
        p.enter("天天向上");
        p.command("确定");
        p.waitFor("the form again", () -> p.current() instanceof javax.microedition.lcdui.Canvas);
        p.key(G1Play.LEFT_SOFT); // sends "sign " and the field; the form closes
        p.waitFor("the server's answer", () -> g.pageText().contains("你的个性签名已改为：天天向上"));
        p.key(G1Play.FIRE);
        p.waitFor("the page closed", () -> g.windows().isEmpty());

        p.key('9'); // the form comes back with the field as the server keeps it
        p.waitFor("the form", () -> p.type("TextPage").isInstance(g.topWindow()));
        Object form = g.topWindow();
        assertEquals("sign \u001d天天向上", fields(form));
        p.key(G1Play.RIGHT_SOFT); // sends "sign cancel" and closes
        p.waitFor("the form closed", () -> g.windows().isEmpty());
    }

    /** What the form sends: its prefix and each line's fields. */
    private static String fields(Object form) throws Exception {
        StringBuilder sb = new StringBuilder((String) Phone.field(form, "name"));
        for (Object line : (Object[]) Phone.field(form, "lines")) {
            sb.append(line.toString());
        }
        return sb.toString();
    }

    @Test
    public void job04_luckyDrawRollsStopsAndReportsThePrize() throws Exception {
        g.enterMap();
        g.talkTo(1002);
        p.waitFor("the lucky draw", () -> p.type("ScrollMenu").isInstance(g.topWindow()));
        Object lucky = g.topWindow();
        Vector<?> rows = (Vector<?>) Phone.field(lucky, "items");
        p.waitFor("the rows to stop", () -> G1Play.num(lucky, "scrollIndex") >= rows.size() - 2);
        String prize = (String) Phone.field(g.session(), "lastLucky");
        assertTrue(G1Play.text(rows.get(G1Play.num(lucky, "scrollIndex"))).contains(prize)); // the prize stands in the middle band
        p.key(G1Play.FIRE); // 按5键继续: sends "lucky over"
        p.waitFor("the prize", () -> g.pageText().contains("你得到了" + prize + "。"));
        assertFalse(g.windows().contains(lucky));
    }

    @Test
    public void job04_loginMenuHelpEntryShowsItsPage() throws Exception {
        g.start();
        p.key(G1Play.DOWN);
        p.key(G1Play.DOWN); // the login menu's third entry
        p.key(G1Play.FIRE);
        p.waitFor("the help page", () -> g.pageText().contains("游戏帮助"));
    }
}
