package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** G8 job 7 (part): the sell list (SellHandler4) and the lucky draw (ContinueScreen), each opened by talking to its NPC. */
public class G8ShopTest {
    private final G8Play g;
    private final Phone p;

    public G8ShopTest() throws Exception {
        g = new G8Play();
        p = g.p;
    }

    @Test
    public void job07_sellMenuRefusesWrongQuantityAndSells() throws Exception {
        g.enterMap();
        talkTo(1001);
        p.waitFor("the sell list", () -> Phone.field(p.get("GameCore.uiLayer"), "pendingSale") != null
                && p.type("MenuList4").isInstance(g.topWindow()));
        Object sell = Phone.field(p.get("GameCore.uiLayer"), "pendingSale");
        int herbs = (Integer) goods().get(101);
        int gold = (Integer) Phone.field(account(), "gold");

        Object list = g.topWindow();
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null); // 药草 5: its sub menu 全部/数量/不卖/确定
        p.key(G8Play.DOWN);
        p.key(G8Play.FIRE); // 数量
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter("0");
        p.command("确定");
        p.waitFor("the refusal", () -> g.pageText().contains("输入数量不正确"));
        assertEquals(0, ((int[]) Phone.field(sell, "itemCounts"))[0]); // not taken
        p.key(G8Play.FIRE); // closes the page

        p.waitFor("the sell list again", () -> g.topWindow() == list);
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G8Play.DOWN);
        p.key(G8Play.FIRE);
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter("2");
        p.command("确定");
        p.waitFor("the sell list again", () -> g.topWindow() == list);
        assertEquals(2, ((int[]) Phone.field(sell, "itemCounts"))[0]);
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G8Play.UP); // the last entry, 确定: the confirmation page
        p.key(G8Play.FIRE);
        p.waitFor("the confirmation", () -> g.topWindow() != list && g.pageText().contains("出售:"));
        p.key(G8Play.LEFT_SOFT); // sellsure
        p.waitFor("the server's reply", () -> g.pageText().contains("你卖出了药草2个"));
        assertEquals(herbs - 2, goods().get(101));
        assertEquals(gold + 10, Phone.field(account(), "gold"));
    }

    @Test
    public void job07_luckyScreenRollsStopsAndReportsPrize() throws Exception {
        g.enterMap();
        talkTo(1002);
        p.waitFor("the lucky screen", () -> p.type("ContinueScreen").isInstance(g.topWindow()));
        Object lucky = g.topWindow();
        Vector<?> rows = (Vector<?>) Phone.field(lucky, "cardList");
        p.waitFor("the rows to stop", () -> G8Play.num(lucky, "buttonIndex") >= rows.size() - 2);
        String prize = (String) Phone.field(session(), "lastLucky");
        assertTrue(G8Play.text(rows.get(G8Play.num(lucky, "buttonIndex"))).contains(prize)); // the prize stands in the middle band
        p.key(G8Play.FIRE); // 按5键继续: sends "lucky over"
        p.waitFor("the prize", () -> g.pageText().contains("你得到了" + prize + "。"));
        assertFalse(g.windows().contains(lucky));
    }

    /** Steps up next to the NPCs' row and taps the NPC with this id, as a player talks to it. */
    private void talkTo(int npcId) throws Exception {
        Object hero = p.get("MapScene5.hero");
        int row = (Integer) Phone.field(hero, "posY");
        p.key(G8Play.UP);
        p.waitFor("the step", () -> (Integer) Phone.field(hero, "posY") == row - 2
                && Phone.field(hero, "targetY").equals(row - 2));
        for (Object a : (Vector<?>) Phone.field(g.screen(), "actors")) {
            if (G8Play.num(a, "id") == npcId) {
                g.tapTile(G8Play.num(a, "cellX"), G8Play.num(a, "cellY"));
                return;
            }
        }
        throw new AssertionError("no NPC " + npcId + " on the map");
    }

    private Object session() throws Exception {
        String usr = g.setting("usr");
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(8), "sessions")).values()) {
            if (((String) Phone.field(Phone.field(s, "account"), "usr")).equals(usr)) {
                return s;
            }
        }
        throw new AssertionError("no session of " + usr);
    }

    private Object account() throws Exception {
        return Phone.field(session(), "account");
    }

    private Map<?, ?> goods() throws Exception {
        return (Map<?, ?>) Phone.field(account(), "goods");
    }
}
