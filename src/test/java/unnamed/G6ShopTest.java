package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** G6's sell list (SellHandler3) and lucky draw (ResultPanel), each opened by talking to its NPC on the map. */
public class G6ShopTest {
    private final G6Play g;
    private final Phone p;

    public G6ShopTest() throws Exception {
        g = new G6Play();
        p = g.p;
    }

    @Test
    public void job07_sellMenuRefusesWrongQuantityAndSells() throws Exception {
        g.enterMap();
        talkTo(1001);
        p.waitFor("the sell list", () -> Phone.field(p.get("MainCanvas2.gameLogic"), "activeMenu") != null
                && p.type("MenuList3").isInstance(g.topWindow()));
        Object sell = Phone.field(p.get("MainCanvas2.gameLogic"), "activeMenu");
        int herbs = (Integer) goods().get(101);
        int gold = (Integer) Phone.field(account(), "gold");

        Object list = g.topWindow();
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null); // 药草 5: its sub menu 全部/数量/不卖/确定
        p.key(G6Play.DOWN);
        p.key(G6Play.FIRE); // 数量
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter("0");
        p.command("确定");
        p.waitFor("the refusal", () -> g.pageText().contains("输入数量不正确"));
        assertEquals(0, ((int[]) Phone.field(sell, "itemCounts"))[0]); // not taken
        p.key(G6Play.FIRE); // closes the page

        p.waitFor("the sell list again", () -> g.topWindow() == list);
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G6Play.DOWN);
        p.key(G6Play.FIRE);
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter("2");
        p.command("确定");
        p.waitFor("the sell list again", () -> g.topWindow() == list);
        assertEquals(2, ((int[]) Phone.field(sell, "itemCounts"))[0]);
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G6Play.UP); // the last entry, 确定: the confirmation page
        p.key(G6Play.FIRE);
        p.waitFor("the confirmation", () -> g.topWindow() != list && g.pageText().contains("出售:"));
        p.key(G6Play.LEFT_SOFT); // sellsure
        p.waitFor("the server's reply", () -> g.pageText().contains("你卖出了药草2个"));
        assertEquals(herbs - 2, goods().get(101));
        assertEquals(gold + 10, Phone.field(account(), "gold"));
    }

    @Test
    public void job07_luckyScreenRollsStopsAndReportsPrize() throws Exception {
        g.enterMap();
        talkTo(1002);
        p.waitFor("the lucky screen", () -> p.type("ResultPanel").isInstance(g.topWindow()));
        Object lucky = g.topWindow();
        p.waitFor("the rows to stop", () -> (Integer) Phone.field(lucky, "index")
                >= ((Vector<?>) Phone.field(lucky, "items")).size() - 2);
        String prize = (String) Phone.field(session(), "lastLucky");
        assertTrue(((String) Phone.field(((Vector<?>) Phone.field(lucky, "items")).get((Integer) Phone.field(lucky, "index")),
                "command")).contains(prize)); // the prize stands in the middle band
        p.key(G6Play.FIRE); // 按5键继续: sends "lucky over"
        p.waitFor("the prize", () -> g.pageText().contains("你得到了" + prize + "。"));
        assertFalse(g.windows().contains(lucky));
    }

    /** Steps up next to the NPCs' row and taps the NPC with this id, as a player talks to it. */
    private void talkTo(int npcId) throws Exception {
        Object player = p.get("MapScene7.player");
        int row = (Integer) Phone.field(player, "posY");
        p.key(G6Play.UP);
        p.waitFor("the step", () -> (Integer) Phone.field(player, "posY") == row - 2
                && Phone.field(player, "targetY").equals(row - 2));
        for (Object s : (Vector<?>) Phone.field(g.screen(), "actors")) {
            if (G6Play.num(s, "id") == npcId) {
                g.tapTile(G6Play.num(s, "tileX"), G6Play.num(s, "tileY"));
                return;
            }
        }
        throw new AssertionError("no NPC " + npcId + " on the map");
    }


    private Object session() throws Exception {
        String usr = g.setting("usr");
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(6), "sessions")).values()) {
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
