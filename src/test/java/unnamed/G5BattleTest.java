package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G5 job 7 (part): the card page (CardListScreen3) of NPC 画师 and a battle (PetBattle) with NPC 野猪, both from the map. */
public class G5BattleTest {
    private final G5Play g;
    private final Phone p;

    public G5BattleTest() throws Exception {
        g = new G5Play();
        p = g.p;
    }

    private static int num(Object owner, String field) throws Exception {
        return G5Play.num(owner, field);
    }

    @Test
    public void job07_coverShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = g.sprite(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "tileX"), num(npc, "tileY"));
        p.waitFor("the card page", () -> p.type("CardListScreen3").isInstance(g.topWindow()));
        Object cover = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(5), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(g.me(), "nameLabels"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(cover, "labels")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(cover, "values")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(cover, "tabNames")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(cover, "tabWidth") + 1) * num(cover, "visibleTabs"), num(cover, "cardY") + 2);
        assertEquals(0, num(cover, "selectedTab"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(cover, "cardInfo"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G5Play.LEFT_SOFT : "返回".equals(keys[3]) ? G5Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("StoryMap").isInstance(g.screen()));
        assertFalse((Boolean) p.get("GameCanvas3.stopRequested"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            g.step(G5Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            g.step(G5Play.RIGHT);
        }
        assertEquals(12, num(g.me(), "cellX") / 2);
        assertEquals(13, num(g.me(), "cellY") / 2);
        p.key(G5Play.RIGHT);
        p.waitFor("the battle", () -> p.type("PetBattle").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> units = (Vector<?>) p.get("PetBattle.units");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "nameLabels"))[0]);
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
            p.keyUntil(G5Play.FIRE, "the target choice", () -> num(battle, "actionType") >= 0);
            p.key(G5Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "actionType") < 0
                    && ((Number) Phone.field(battle, "menuIndex")).intValue() < 0);
        }
        assertTrue(num(boar, "hpCurrent") <= 0);
        p.waitFor("the map", () -> p.type("StoryMap").isInstance(g.screen()) && p.get("GameCanvas3.messageTimer").equals(-1)
                && ((Vector<?>) p.get("GameCanvas3.pendingMessages")).isEmpty() && g.me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(g.me(), "tileX"));
        assertEquals(10, num(g.me(), "tileY"));
        assertNotNull(g.sprite(1004));
    }
}
