package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** G4 job 7 (part): the sell list (SellMenu3) and the lucky draw (LuckyScreen3), each opened by talking to its NPC on the map. */
public class G4ShopTest {
    private final G4Play g;
    private final Phone p;

    public G4ShopTest() throws Exception {
        g = new G4Play();
        p = g.p;
    }

    @Test
    public void job07_sellMenuRefusesWrongQuantityAndSells() throws Exception {
        g.enterMap();
        talkTo(1001);
        p.waitFor("the sell list", () -> Phone.field(g.controller(), "pendingSell") != null
                && p.type("MenuPanel2").isInstance(g.topWindow()));
        Object sell = Phone.field(g.controller(), "pendingSell");
        int herbs = (Integer) goods().get(101);
        int gold = (Integer) Phone.field(account(), "gold");

        Object list = g.topWindow();
        chooseQuantity(list, "0");
        p.waitFor("the refusal", () -> g.pageText().contains("输入数量不正确"));
        assertEquals(0, ((int[]) Phone.field(sell, "itemCounts"))[0]); // not taken
        p.key(G4Play.FIRE); // closes the page

        p.waitFor("the sell list again", () -> g.topWindow() == list);
        chooseQuantity(list, "2");
        p.waitFor("the sell list again", () -> g.topWindow() == list);
        assertEquals(2, ((int[]) Phone.field(sell, "itemCounts"))[0]);
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G4Play.UP); // the last entry, 确定: the confirmation page
        p.key(G4Play.FIRE);
        p.waitFor("the confirmation", () -> g.topWindow() != list && g.pageText().contains("出售:"));
        // the page shows the item and its chosen quantity in full, after the item's icon
        Font font = (Font) p.get("GameCanvas2.font");
        p.waitFor("the quantity shown", () -> Phone.shownTexts(g.topWindow(), font).matches("(?s).*\n药草 " + herbs + "\n.*\n 2\n.*"));
        p.key(G4Play.LEFT_SOFT); // sellsure
        p.waitFor("the server's reply", () -> g.pageText().contains("你卖出了药草2个"));
        assertEquals(herbs - 2, goods().get(101));
        assertEquals(gold + 10, Phone.field(account(), "gold"));
    }

    /** Entry 1 (药草), its sub menu's 数量, then this count typed into the prompt. */
    private void chooseQuantity(Object list, String count) throws Exception {
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(G4Play.DOWN);
        p.key(G4Play.FIRE); // 数量
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter(count);
        p.command("确定");
    }

    @Test
    public void job07_luckyScreenRollsStopsAndReportsPrize() throws Exception {
        g.enterMap();
        talkTo(1002);
        p.waitFor("the lucky screen", () -> p.type("LuckyScreen3").isInstance(g.topWindow()));
        Object lucky = g.topWindow();
        Vector<?> rows = (Vector<?>) Phone.field(lucky, "entries");
        p.waitFor("the rows to stop", () -> G4Play.num(lucky, "scrollIndex") >= rows.size() - 2);
        String prize = (String) Phone.field(session(), "lastLucky");
        // the prize stands in the middle band
        assertTrue(((String) Phone.field(rows.get(G4Play.num(lucky, "scrollIndex")), "actionSpec")).contains(prize));
        p.key(G4Play.FIRE); // 按5键继续: sends "lucky over"
        p.waitFor("the prize", () -> g.pageText().contains("你得到了" + prize + "。"));
        assertFalse(g.windows().contains(lucky));
    }

    /** Steps up next to the NPCs' row and taps the NPC with this id, as a player talks to it. */
    private void talkTo(int npcId) throws Exception {
        Object hero = p.get("MapScene4.hero");
        int row = G4Play.num(hero, "cellY");
        p.key(G4Play.UP);
        p.waitFor("the step", () -> G4Play.num(hero, "cellY") == row - 2 && G4Play.num(hero, "targetY") == row - 2);
        Object npc = g.npc(npcId);
        g.tapTile(G4Play.num(npc, "tileX"), G4Play.num(npc, "tileY"));
    }

    private Object session() throws Exception {
        String usr = g.setting("usr");
        for (Object s : ((Map<?, ?>) Phone.field(Phone.server.game(4), "sessions")).values()) {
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
