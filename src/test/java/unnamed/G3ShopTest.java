package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** G3 job 7 (part): the sell list and the lucky draw, each opened by talking to its NPC on the map. */
public class G3ShopTest {
    private final G3Play g;
    private final Phone p;

    public G3ShopTest() throws Exception {
        g = new G3Play();
        p = g.p;
    }

    /** The sell list's item 1 (药草): its sub menu, then the entry 数量 and the typed quantity. */
    private void typeQuantity(Object list, String count) throws Exception {
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G3Play.DOWN);
        p.key(G3Play.FIRE); // 数量
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(count);
        p.command("确定");
    }

    @Test
    public void job07_sellMenuRefusesWrongQuantityAndSells() throws Exception {
        g.enterMap();
        talkTo(1001);
        p.waitFor("the sell list", () -> Phone.field(g.controller(), "pendingCommand") != null
                && p.type("MenuList").isInstance(g.topWindow()));
        Object sell = Phone.field(g.controller(), "pendingCommand");
        Object account = Phone.field(g.session(), "account");
        Map<?, ?> goods = (Map<?, ?>) Phone.field(account, "goods");
        int herbs = (Integer) goods.get(101);
        int gold = (Integer) Phone.field(account, "gold");

        Object list = g.topWindow();
        typeQuantity(list, "0");
        p.waitFor("the refusal", () -> g.pageText().contains("输入数量不正确"));
        assertEquals(0, ((int[]) Phone.field(sell, "sellCounts"))[0]); // not taken
        p.key(G3Play.FIRE); // closes the page

        p.waitFor("the sell list again", () -> g.topWindow() == list);
        typeQuantity(list, "2");
        p.waitFor("the sell list again", () -> g.topWindow() == list);
        assertEquals(2, ((int[]) Phone.field(sell, "sellCounts"))[0]);
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G3Play.UP); // the last entry, 确定: the confirmation page
        p.key(G3Play.FIRE);
        p.waitFor("the confirmation", () -> g.topWindow() != list && g.pageText().contains("出售:"));
        p.key(G3Play.LEFT_SOFT); // sellsure
        p.waitFor("the server's reply", () -> g.pageText().contains("你卖出了药草2个"));
        assertEquals(herbs - 2, goods.get(101));
        assertEquals(gold + 10, Phone.field(account, "gold"));
    }

    @Test
    public void job07_luckyScreenRollsStopsAndReportsPrize() throws Exception {
        g.enterMap();
        talkTo(1002);
        p.waitFor("the lucky screen", () -> p.type("LuckyScreen2").isInstance(g.topWindow()));
        Object lucky = g.topWindow();
        Vector<?> rows = (Vector<?>) Phone.field(lucky, "items");
        p.waitFor("the rows to stop", () -> G3Play.num(lucky, "index") >= rows.size() - 2);
        String prize = (String) Phone.field(g.session(), "lastLucky");
        assertTrue(G3Play.text(rows.get(G3Play.num(lucky, "index"))).contains(prize)); // the prize stands in the middle band
        p.key(G3Play.FIRE); // 按5键继续: sends "lucky over"
        p.waitFor("the prize", () -> g.pageText().contains("你得到了" + prize + "。"));
        assertFalse(g.windows().contains(lucky));
    }

    /** Steps up next to the NPCs' row and taps the NPC with this id, as a player talks to it. */
    private void talkTo(int npcId) throws Exception {
        Object player = p.get("MapScene3.player");
        int row = G3Play.num(player, "gridY");
        p.key(G3Play.UP);
        p.waitFor("the step", () -> G3Play.num(player, "gridY") == row - 2 && G3Play.num(player, "targetGridY") == row - 2);
        Object npc = g.actor(npcId);
        g.tapTile(G3Play.num(npc, "tileX"), G3Play.num(npc, "tileY"));
    }
}
