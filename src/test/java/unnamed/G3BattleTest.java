package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G3 job 7 (part): the card page of NPC 画师 and a battle with NPC 野猪, both from the map. */
public class G3BattleTest {
    private final G3Play g;
    private final Phone p;

    public G3BattleTest() throws Exception {
        g = new G3Play();
        p = g.p;
    }

    private static int num(Object owner, String field) throws Exception {
        return G3Play.num(owner, field);
    }

    private Object me() throws Exception {
        return g.actor(num(g.screen(), "followNpcId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "gridX") == num(me(), "targetGridX")
                && num(me(), "gridY") == num(me(), "targetGridY"));
    }

    @Test
    public void job07_cardListShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = g.actor(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("CardListScreen").isInstance(g.topWindow()));
        Object card = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(3), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "labelImages"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(card, "leftLabels")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(card, "rightLabels")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(card, "entries")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(card, "slotWidth") + 1) * num(card, "visibleSlots"), num(card, "cardY") + 2);
        assertEquals(0, num(card, "selectedSlot"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(card, "cardInfo"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G3Play.LEFT_SOFT : "返回".equals(keys[3]) ? G3Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene3").isInstance(g.screen()));
        assertEquals(Boolean.FALSE, p.get("MainCanvas.stopped"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G3Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G3Play.RIGHT);
        }
        assertEquals(12, num(me(), "gridX") / 2);
        assertEquals(13, num(me(), "gridY") / 2);
        p.key(G3Play.RIGHT);
        p.waitFor("the battle", () -> p.type("BattleScreen").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("BattleScreen.participants");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "labelImages"))[0]);
        int rounds = 0;
        while (g.screen() == battle) {
            p.waitFor("the battle menu or the map", () -> g.screen() != battle || num(battle, "menuCursor") == 0);
            if (g.screen() != battle) {
                break;
            }
            assertTrue("the boar should fall within 4 attacks", ++rounds <= 4);
            // 普通攻击 (the first menu entry): choose the target; the server's "fight" may reopen the menu just
            // after the choice, which is then made again
            p.keyUntil(G3Play.FIRE, "the target choice", () -> num(battle, "selectedMode") >= 0);
            p.key(G3Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "selectedMode") < 0 && num(battle, "menuCursor") < 0);
        }
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapScene3").isInstance(g.screen()) && g.idle() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(me(), "tileX"));
        assertEquals(10, num(me(), "tileY"));
        assertNotNull(g.actor(1004));
    }
}
