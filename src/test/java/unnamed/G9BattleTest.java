package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G9 job 7 (part): the card page (LevelSelectPanel) of NPC 画师 and a battle (BattleScreen5) with NPC 野猪, both from the map. */
public class G9BattleTest {
    private final G9Play g;
    private final Phone p;

    public G9BattleTest() throws Exception {
        g = new G9Play();
        p = g.p;
    }

    private static int num(Object owner, String field) throws Exception {
        return G9Play.num(owner, field);
    }

    private Object me() throws Exception {
        return g.actor(num(g.screen(), "targetId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> num(me(), "tileX") == num(me(), "targetX")
                && num(me(), "tileY") == num(me(), "targetY"));
    }

    @Test
    public void job07_cardPageShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = g.actor(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(num(npc, "posX"), num(npc, "posY"));
        p.waitFor("the card page", () -> p.type("LevelSelectPanel").isInstance(g.topWindow()));
        Object card = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(9), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "bubbles"))[0];
        assertEquals("[名字, 等级, 金币]", java.util.Arrays.toString((String[]) Phone.field(card, "leftTexts")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]",
                java.util.Arrays.toString((String[]) Phone.field(card, "rightTexts")));
        assertEquals("[属性]", java.util.Arrays.toString((String[]) Phone.field(card, "itemNames")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (num(card, "itemWidth") + 1) * num(card, "visibleCount"), num(card, "cardY") + 2);
        assertEquals(0, num(card, "selectedIndex"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(card, "tipInfo"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G9Play.LEFT_SOFT : "返回".equals(keys[3]) ? G9Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapView2").isInstance(g.screen()));
        assertFalse((Boolean) p.get("MainCanvas4.exitRequested"));
    }

    /** Walks from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it: the battle screen. */
    private Object battleWithTheBoar() throws Exception {
        for (int i = 0; i < 3; i++) {
            step(G9Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G9Play.RIGHT);
        }
        assertEquals(12, num(me(), "tileX") / 2);
        assertEquals(13, num(me(), "tileY") / 2);
        p.key(G9Play.RIGHT);
        p.waitFor("the battle", () -> p.type("BattleScreen5").isInstance(g.screen()));
        return g.screen();
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        Object battle = battleWithTheBoar();
        Vector<?> units = (Vector<?>) p.get("BattleScreen5.actors");
        p.waitFor("both sides", () -> units.size() == 2);
        Object boar = units.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "bubbles"))[0]);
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
            p.keyUntil(G9Play.FIRE, "the target choice", () -> num(battle, "actionMode") >= 0);
            p.key(G9Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || num(battle, "actionMode") < 0
                    && ((Number) Phone.field(battle, "menuIndex")).intValue() < 0);
        }
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapView2").isInstance(g.screen()) && p.get("MainCanvas4.messageTimer").equals(-1)
                && ((Vector<?>) p.get("MainCanvas4.messageQueue")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, num(me(), "posX"));
        assertEquals(10, num(me(), "posY"));
        assertNotNull(g.actor(1004));
    }

    @Test
    public void job07_autoBattleSwitchedOnAtTheActionMenuFightsToTheEnd() throws Exception {
        g.enterMap();
        Object battle = battleWithTheBoar();
        Vector<?> units = (Vector<?>) p.get("BattleScreen5.actors");
        p.waitFor("the battle menu", () -> units.size() == 2 && num(battle, "menuIndex") == 0);
        Object boar = units.get(1);
        p.key(57); // key 9: auto battle, as the help page says; the server's <r>auto 1 confirms it
        p.waitFor("the confirmation", () -> "开始自动战斗".equals(Phone.field(g.controller(), "pendingLine")));
        p.waitFor("the battle's end", () -> g.screen() != battle);
        assertTrue(num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapView2").isInstance(g.screen()) && me() != null);
        Object next = battleWithTheBoar(); // auto battle is still on: the next battle too is fought to its end
        Vector<?> nextUnits = (Vector<?>) p.get("BattleScreen5.actors");
        p.waitFor("both sides", () -> nextUnits.size() == 2);
        Object nextBoar = nextUnits.get(1);
        p.waitFor("the next battle's end", () -> g.screen() != next);
        assertTrue(num(nextBoar, "hp") <= 0);
    }
}
