package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G10 job 7 (part): the card page of NPC 画师 and a battle with NPC 野猪, both from the map. */
public class G10BattleTest {
    private final G10Play g;
    private final Phone p;

    public G10BattleTest() throws Exception {
        g = new G10Play();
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
        return G10Play.num(owner, field);
    }

    private Object me() throws Exception {
        return sprite(num(g.screen(), "walkTargetId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "stepX") == num(me(), "targetStepX")
                && num(me(), "stepY") == num(me(), "targetStepY"));
    }

    @Test
    public void job07_cardPageShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = sprite(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("LevelSelectMenu").isInstance(g.topWindow()));
        Object card = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(10), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "nameLines"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(card, "leftLabels")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(card, "rightLabels")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(card, "itemNames")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(card, "cardWidth") + 1) * num(card, "visibleCards"), num(card, "panelY") + 2);
        assertEquals(0, num(card, "cardIndex"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(card, "hint"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G10Play.LEFT_SOFT : "返回".equals(keys[3]) ? G10Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene6").isInstance(g.screen()));
        assertFalse((Boolean) p.get("MainCanvas5.exitRequested"));
    }

    /**
     * Waits for the battle menu and chooses 普通攻击 (its first entry) to get the target choice; false when the
     * battle ends instead. The menu opens itself a few frames after a round, and again when the server's
     * "fight" comes: should that come just after the choice, the choice is made again.
     */
    private boolean chooseAttack(Object battle) throws Exception {
        while (true) {
            p.waitFor("the battle menu or the map", () -> g.screen() != battle || num(battle, "menuCursor") == 0);
            if (g.screen() != battle) {
                return false;
            }
            p.key(G10Play.FIRE);
            for (int i = 0; i < 40 && num(battle, "selectedAction") < 0; i++) {
                Thread.sleep(50);
            }
            if (num(battle, "selectedAction") >= 0) {
                return true;
            }
        }
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G10Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G10Play.RIGHT);
        }
        assertEquals(12, num(me(), "stepX") / 2);
        assertEquals(13, num(me(), "stepY") / 2);
        p.key(G10Play.RIGHT);
        p.waitFor("the battle", () -> p.type("Snapshot2").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("Snapshot2.units");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "nameLines"))[0]);
        int rounds = 0;
        while (chooseAttack(battle)) {
            assertTrue("the boar should fall within 4 attacks", ++rounds <= 4);
            p.key(G10Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "selectedAction") < 0 && num(battle, "menuCursor") < 0);
        }
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapScene6").isInstance(g.screen()) && p.get("MainCanvas5.messageTimer").equals(-1)
                && ((Vector<?>) p.get("MainCanvas5.messageQueue")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(me(), "tileX"));
        assertEquals(10, num(me(), "tileY"));
        assertNotNull(sprite(1004));
    }
}
