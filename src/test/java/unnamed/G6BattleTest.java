package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G6 job 7 (part): the card page (CardListScreen4) of NPC 画师 and a battle (BattleScreen3) with NPC 野猪, both from the map. */
public class G6BattleTest {
    private final G6Play g;
    private final Phone p;

    public G6BattleTest() throws Exception {
        g = new G6Play();
        p = g.p;
    }

    private Object sprite(int id) throws Exception {
        for (Object s : (Vector<?>) Phone.field(g.screen(), "actors")) {
            if (((Number) Phone.field(s, "id")).intValue() == id) {
                return s;
            }
        }
        return null;
    }

    private static int num(Object owner, String field) throws Exception {
        return G6Play.num(owner, field);
    }

    private Object me() throws Exception {
        return sprite(num(g.screen(), "playerId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "posX") == num(me(), "targetX")
                && num(me(), "posY") == num(me(), "targetY"));
    }

    @Test
    public void job07_coverShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = sprite(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("CardListScreen4").isInstance(g.topWindow()));
        Object cover = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(6), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "nameLines"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(cover, "leftLabels")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(cover, "rightLabels")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(cover, "itemLabels")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(cover, "cellWidth") + 1) * num(cover, "visibleRows"), num(cover, "cardY") + 2);
        assertEquals(0, num(cover, "selectedIndex"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(cover, "iconSpec"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G6Play.LEFT_SOFT : "返回".equals(keys[3]) ? G6Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene7").isInstance(g.screen()));
        assertFalse((Boolean) p.get("MainCanvas2.stopped"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G6Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G6Play.RIGHT);
        }
        assertEquals(12, num(me(), "posX") / 2);
        assertEquals(13, num(me(), "posY") / 2);
        p.key(G6Play.RIGHT);
        p.waitFor("the battle", () -> p.type("BattleScreen3").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("BattleScreen3.persons");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "nameLines"))[0]);
        int rounds = 0;
        while (g.screen() == battle) {
            p.waitFor("the battle menu or the map", () -> g.screen() != battle
                    || ((Number) Phone.field(battle, "menuIndex")).intValue() == 0);
            if (g.screen() != battle) {
                break;
            }
            assertTrue("the boar should fall within 4 attacks", ++rounds <= 4);
            // 普通攻击 (the first menu entry): choose the target; the server's "fight" may reopen the menu just
            // after the choice, which is then made again
            p.keyUntil(G6Play.FIRE, "the target choice", () -> num(battle, "pendingType") >= 0);
            p.key(G6Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "pendingType") < 0
                    && ((Number) Phone.field(battle, "menuIndex")).intValue() < 0);
        }
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapScene7").isInstance(g.screen()) && p.get("MainCanvas2.messageTimer").equals(-1)
                && ((Vector<?>) p.get("MainCanvas2.messageQueue")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(me(), "tileX"));
        assertEquals(10, num(me(), "tileY"));
        assertNotNull(sprite(1004));
    }
}
