package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G7 job 7 (part): the card page (ItemListScreen) of NPC 画师 and a battle (BattleScene) with NPC 野猪, both from the map. */
public class G7BattleTest {
    private final G7Play g;
    private final Phone p;

    public G7BattleTest() throws Exception {
        g = new G7Play();
        p = g.p;
    }

    private Object sprite(int id) throws Exception {
        for (Object s : (Vector<?>) Phone.field(g.screen(), "actors")) {
            if (((Number) Phone.field(s, "actorId")).intValue() == id) {
                return s;
            }
        }
        return null;
    }

    private static int num(Object owner, String field) throws Exception {
        return G7Play.num(owner, field);
    }

    private Object me() throws Exception {
        return p.get("MapView.player");
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        g.key(key);
        p.waitFor("the step", () -> num(me(), "x") == num(me(), "tileX") * 16
                && num(me(), "y") == num(me(), "tileY") * 16);
    }

    @Test
    public void job07_coverShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = sprite(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("ItemListScreen").isInstance(g.topWindow()));
        Object cover = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(7), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "names"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(cover, "leftLabels")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(cover, "rightValues")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(cover, "itemNames")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(cover, "itemWidth") + 1) * num(cover, "visibleItems"), num(cover, "cardY") + 2);
        assertEquals(0, num(cover, "pageIndex"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(cover, "cardInfo"); // the soft keys' labels: left at 1, right at 3
        g.key("返回".equals(keys[1]) ? G7Play.LEFT_SOFT : "返回".equals(keys[3]) ? G7Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapView").isInstance(g.screen()));
        assertFalse((Boolean) p.get("MainCanvas3.stopRequested"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G7Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G7Play.RIGHT);
        }
        assertEquals(12, num(me(), "tileX"));
        assertEquals(13, num(me(), "tileY"));
        g.key(G7Play.RIGHT);
        p.waitFor("the battle", () -> p.type("BattleScene").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("BattleScene.characters");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "names"))[0]);
        p.waitFor("the battle menu", () -> num(battle, "menuIndex") == 0);
        Object game = p.get("MainCanvas3.gameState");
        g.key(57); // key 9: the server plays the round (<r>auto 1), key 9 again: the next is the player's (<r>auto 0)
        p.waitFor("auto battle on", () -> "开始自动战斗".equals(Phone.field(game, "statusLine")));
        g.key(57);
        p.waitFor("auto battle off", () -> "自动战斗已经关闭".equals(Phone.field(game, "statusLine")));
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
            p.keyUntil(G7Play.FIRE, "the target choice", () -> num(battle, "selectType") >= 0);
            g.key(G7Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "selectType") < 0
                    && ((Number) Phone.field(battle, "menuIndex")).intValue() < 0);
        }
        assertTrue(num(boar, "hpBar") <= 0);
        p.waitFor("the map", () -> p.type("MapView").isInstance(g.screen()) && p.get("MainCanvas3.messageTimer").equals(-1)
                && ((Vector<?>) p.get("MainCanvas3.messageQueue")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertNull(Phone.field(game, "statusLine")); // the new map cleared the battle's <msg> line
        assertEquals(9, num(me(), "tileX"));
        assertEquals(10, num(me(), "tileY"));
        assertNotNull(sprite(1004));
    }
}
