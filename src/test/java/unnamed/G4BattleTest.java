package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G4 job 7 (part): the card page (CardListScreen2) of NPC 画师 and a battle (BattleScreen2) with NPC 野猪, both from the map. */
public class G4BattleTest {
    private final G4Play g;
    private final Phone p;

    public G4BattleTest() throws Exception {
        g = new G4Play();
        p = g.p;
    }

    private static int num(Object owner, String field) throws Exception {
        return G4Play.num(owner, field);
    }

    private Object me() throws Exception {
        return g.npc(num(g.screen(), "heroId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "cellX") == num(me(), "targetX") && num(me(), "cellY") == num(me(), "targetY"));
    }

    @Test
    public void job07_cardPageShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = g.npc(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("CardListScreen2").isInstance(g.topWindow()));
        Object card = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(4), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "labels"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(card, "leftKeys")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(card, "rightValues")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(card, "labels")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(card, "columnWidth") + 1) * num(card, "visibleCount"), num(card, "cardY") + 2);
        assertEquals(0, num(card, "cursor"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(card, "footer"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G4Play.LEFT_SOFT : "返回".equals(keys[3]) ? G4Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene4").isInstance(g.screen()));
        assertFalse((Boolean) p.get("GameCanvas2.quitting"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G4Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G4Play.RIGHT);
        }
        assertEquals(12, num(me(), "tileX"));
        assertEquals(13, num(me(), "tileY"));
        p.key(G4Play.RIGHT);
        p.waitFor("the battle", () -> p.type("BattleScreen2").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("BattleScreen2.units");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "labels"))[0]);
        int rounds = 0;
        while (g.screen() == battle) {
            p.waitFor("the battle menu or the map", () -> g.screen() != battle || num(battle, "menuIndex") == 0);
            if (g.screen() != battle) {
                break;
            }
            assertTrue("the boar should fall within 4 attacks", ++rounds <= 4);
            // 普通攻击 (the first menu entry): choose the target; the server's "fight" may reopen the menu just
            // after the choice, which is then made again
            p.keyUntil(G4Play.FIRE, "the target choice", () -> num(battle, "actionType") >= 0);
            p.key(G4Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "actionType") < 0 && num(battle, "menuIndex") < 0);
        }
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapScene4").isInstance(g.screen()) && g.idle() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(me(), "tileX"));
        assertEquals(10, num(me(), "tileY"));
        assertNotNull(g.npc(1004));
    }
}
