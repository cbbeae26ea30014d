package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** G1 job 6: the sell list (SellHandler), the card page (CardMenu) and a battle (CombatScreen), each opened from the map. */
public class G1BattleTest {
    private final G1Play g;
    private final Phone p;

    public G1BattleTest() throws Exception {
        g = new G1Play();
        p = g.p;
    }

    private Object me() throws Exception {
        return p.get("MapScene.player");
    }

    private Object actor(int id) throws Exception {
        for (Object a : (Vector<?>) Phone.field(g.screen(), "actors")) {
            if (G1Play.num(a, "actorType") == id) {
                return a;
            }
        }
        return null;
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> G1Play.num(me(), "cellX") == G1Play.num(me(), "targetX")
                && G1Play.num(me(), "cellY") == G1Play.num(me(), "targetY"));
    }

    private Object account() throws Exception {
        return Phone.field(g.session(), "account");
    }

    private Map<?, ?> goods() throws Exception {
        return (Map<?, ?>) Phone.field(account(), "goods");
    }

    /** In the sell list: the sub menu of the first item, moved by this key, chosen with 5. */
    private void chooseForFirstItem(Object list, int move) throws Exception {
        p.keyUntil('1', "the item's sub menu", () -> Phone.field(list, "subMenu") != null);
        p.key(move);
        p.key(G1Play.FIRE);
    }

    @Test
    public void job06_sellListRefusesWrongQuantityAndSells() throws Exception {
        g.enterMap();
        g.talkTo(1001);
        Object controller = p.get("GameCore2.sceneController");
        p.waitFor("the sell list", () -> Phone.field(controller, "backBufferGraphics") != null
                && p.type("ListMenu2").isInstance(g.topWindow()));
        Object sell = Phone.field(controller, "backBufferGraphics");
        int herbs = (Integer) goods().get(101);
        int gold = (Integer) Phone.field(account(), "gold");
        Object list = g.topWindow();
        Thread.sleep(300); // drawn a few frames: the list's rows count what fits on the screen

        chooseForFirstItem(list, G1Play.DOWN); // 药草: 数量
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter("0");
        p.command("确定");
        p.waitFor("the refusal", () -> g.pageText().contains("输入数量不正确"));
        assertEquals(0, ((int[]) Phone.field(sell, "counts"))[0]); // not taken
        p.key(G1Play.FIRE); // closes the page

        p.waitFor("the sell list again", () -> g.topWindow() == list);
        chooseForFirstItem(list, G1Play.DOWN);
        p.waitFor("the quantity prompt", () -> p.current() instanceof javax.microedition.lcdui.Form);
        p.enter("2");
        p.command("确定");
        p.waitFor("the sell list again", () -> g.topWindow() == list);
        assertEquals(2, ((int[]) Phone.field(sell, "counts"))[0]);
        assertEquals(0, ((int[]) Phone.field(sell, "counts"))[1]);
        chooseForFirstItem(list, G1Play.UP); // the last entry, 确定: the confirmation page
        p.waitFor("the confirmation", () -> g.topWindow() != list && g.pageText().contains("出售:"));
        assertTrue(g.pageText(), g.pageText().contains("药草 " + herbs + " 2"));
        p.key(G1Play.LEFT_SOFT); // sellsure
        p.waitFor("the server's reply", () -> g.pageText().contains("你卖出了药草2个"));
        assertEquals(herbs - 2, goods().get(101));
        assertEquals(gold + 10, Phone.field(account(), "gold"));
    }

    @Test
    public void job06_cardPageShowsTheCardOfTheNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = actor(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(G1Play.num(npc, "tileX"), G1Play.num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("CardMenu").isInstance(g.topWindow()));
        Object card = g.topWindow();
        String name = ((String[]) Phone.field(me(), "nameTexts"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(card, "leftTexts")));
        assertEquals("[" + name + ", 1, " + Phone.field(account(), "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(card, "rightTexts")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(card, "cardLabels")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (G1Play.num(card, "slotWidth") + 1) * G1Play.num(card, "visibleSlots"), G1Play.num(card, "cardTop") + 2);
        assertEquals(0, G1Play.num(card, "selectedSlot"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(card, "footerParts"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G1Play.LEFT_SOFT : "返回".equals(keys[3]) ? G1Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene").isInstance(g.screen()));
        assertFalse((Boolean) p.get("GameCore2.finished"));
    }

    @Test
    public void job06_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G1Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G1Play.RIGHT);
        }
        assertEquals(12, G1Play.num(me(), "tileX"));
        assertEquals(13, G1Play.num(me(), "tileY"));
        p.key(G1Play.RIGHT);
        p.waitFor("the battle", () -> p.type("CombatScreen").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("CombatScreen.units");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "nameTexts"))[0]);
        int rounds = 0;
        while (g.screen() == battle) {
            p.waitFor("the battle menu or the map", () -> g.screen() != battle
                    || ((Number) Phone.field(battle, "menuCursor")).intValue() == 0);
            if (g.screen() != battle) {
                break;
            }
            assertTrue("the boar should fall within 4 attacks", ++rounds <= 4);
            // 普通攻击 (the first menu entry): choose the target; the server's "fight" may reopen the menu just
            // after the choice, which is then made again
            p.keyUntil(G1Play.FIRE, "the target choice", () -> G1Play.num(battle, "targetType") >= 0);
            p.key(G1Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || G1Play.num(battle, "targetType") < 0
                    && ((Number) Phone.field(battle, "menuCursor")).intValue() < 0);
        }
        assertTrue(G1Play.num(boar, "hp") <= 0);
        assertEquals(Boolean.TRUE, Phone.field(boar, "dead"));
        p.waitFor("the map", () -> p.type("MapScene").isInstance(g.screen()) && g.idle()
                && ((Vector<?>) p.get("GameCore2.messageQueue")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, G1Play.num(me(), "tileX"));
        assertEquals(10, G1Play.num(me(), "tileY"));
        assertNotNull(actor(1004));
    }
}
