package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G2 job 7 (part): the card page of NPC 画师 and a battle with NPC 野猪, both from the map. */
public class G2BattleTest {
    private final G2Play g;
    private final Phone p;

    public G2BattleTest() throws Exception {
        g = new G2Play();
        p = g.p;
    }

    private Object sprite(int id) throws Exception {
        for (Object s : (Vector<?>) Phone.field(g.screen(), "sprites")) {
            if (((Number) Phone.field(s, "npcId")).intValue() == id) {
                return s;
            }
        }
        return null;
    }

    private static int num(Object owner, String field) throws Exception {
        return G2Play.num(owner, field);
    }

    private Object me() throws Exception {
        return sprite(num(g.screen(), "followSpriteId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "gridX") == num(me(), "targetGridX")
                && num(me(), "gridY") == num(me(), "targetGridY"));
    }

    @Test
    public void job07_coverShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = sprite(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("Cover").isInstance(g.topWindow()));
        Object cover = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(2), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "labelLines"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(cover, "leftTexts")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(cover, "rightTexts")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(cover, "labels")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(cover, "columnWidth") + 1) * num(cover, "visibleRows"), num(cover, "cardY") + 2);
        assertEquals(0, num(cover, "selectedIndex"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(cover, "meta"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G2Play.LEFT_SOFT : "返回".equals(keys[3]) ? G2Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene2").isInstance(g.screen()));
        assertFalse((Boolean) p.get("GameCanvas.exitRequested"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G2Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G2Play.RIGHT);
        }
        assertEquals(12, num(me(), "gridX") / 2);
        assertEquals(13, num(me(), "gridY") / 2);
        p.key(G2Play.RIGHT);
        p.waitFor("the battle", () -> p.type("PetBattleScreen").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("PetBattleScreen.units");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "labelLines"))[0]);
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
            p.keyUntil(G2Play.FIRE, "the target choice", () -> num(battle, "targetType") >= 0);
            p.key(G2Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "targetType") < 0
                    && ((Number) Phone.field(battle, "menuCursor")).intValue() < 0);
        }
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapScene2").isInstance(g.screen()) && p.get("GameCanvas.messageTimer").equals(-1)
                && ((Vector<?>) p.get("GameCanvas.messages")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(me(), "tileX"));
        assertEquals(10, num(me(), "tileY"));
        assertNotNull(sprite(1004));
    }
}
