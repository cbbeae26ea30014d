package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** G8 job 7 (part): the card page (CardListScreen5) of NPC 画师 and a battle (BattleScreen4) with NPC 野猪, both from the map. */
public class G8BattleTest {
    private final G8Play g;
    private final Phone p;

    public G8BattleTest() throws Exception {
        g = new G8Play();
        p = g.p;
    }

    private Object actor(int id) throws Exception {
        for (Object a : (Vector<?>) Phone.field(g.screen(), "actors")) {
            if (G8Play.num(a, "id") == id) {
                return a;
            }
        }
        return null;
    }

    private Object me() throws Exception {
        return actor(G8Play.num(g.screen(), "heroId"));
    }

    /** One step on the map with a direction key, waiting until the player stands on the next tile. */
    private void step(int key) throws Exception {
        p.key(key);
        p.waitFor("the step", () -> G8Play.num(me(), "posX") == G8Play.num(me(), "targetX")
                && G8Play.num(me(), "posY") == G8Play.num(me(), "targetY"));
    }

    @Test
    public void job07_cardPageShowsTheCardOfNpcAndClosesOnItsBackKey() throws Exception {
        g.enterMap();
        Object npc = actor(1003); // 画师 at tile (6,13), within reach of the player's start (9,10): tap it
        g.tapTile(G8Play.num(npc, "cellX"), G8Play.num(npc, "cellY"));
        p.waitFor("the card page", () -> p.type("CardListScreen5").isInstance(g.topWindow()));
        Object card = g.topWindow();
        Object account = ((java.util.Map<?, ?>) Phone.field(Phone.server.game(8), "accounts")).get(g.setting("usr"));
        String name = ((String[]) Phone.field(me(), "nameLines"))[0];
        assertEquals("[名字, 等级, 金币]", Arrays.toString((String[]) Phone.field(card, "leftLabels")));
        assertEquals("[" + name + ", 1, " + Phone.field(account, "gold") + "]", Arrays.toString((String[]) Phone.field(card, "rightLabels")));
        assertEquals("[属性]", Arrays.toString((String[]) Phone.field(card, "itemLabels")));
        // a touch just right of the last tab picks no tab
        p.tap(94 + (G8Play.num(card, "cellWidth") + 1) * G8Play.num(card, "pageSize"), G8Play.num(card, "cardTop") + 2);
        assertEquals(0, G8Play.num(card, "pageCursor"));
        Thread.sleep(300); // drawn a few frames: the game is still running
        String[] keys = (String[]) Phone.field(card, "footerParts"); // the soft keys' labels: left at 1, right at 3
        p.key("返回".equals(keys[1]) ? G8Play.LEFT_SOFT : "返回".equals(keys[3]) ? G8Play.RIGHT_SOFT : 0);
        p.waitFor("the card page closed", () -> g.windows().isEmpty());
        assertTrue(p.type("MapScene5").isInstance(g.screen()));
        assertFalse((Boolean) p.get("GameCore.stopped"));
    }

    @Test
    public void job07_battleWithTheBoarFromTheMapAndBack() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // walk from (9,10) to (12,13), then a step right into 野猪 at (13,13) talks to it
        for (int i = 0; i < 3; i++) {
            step(G8Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            step(G8Play.RIGHT);
        }
        assertEquals(12, G8Play.num(me(), "cellX"));
        assertEquals(13, G8Play.num(me(), "cellY"));
        p.key(G8Play.RIGHT);
        p.waitFor("the battle", () -> p.type("BattleScreen4").isInstance(g.screen()));
        Object battle = g.screen();
        Vector<?> pets = (Vector<?>) p.get("BattleScreen4.pets");
        p.waitFor("both sides", () -> pets.size() == 2);
        Object boar = pets.get(1);
        assertEquals("野猪", ((String[]) Phone.field(boar, "nameLines"))[0]);
        int rounds = 0;
        while (g.screen() == battle) {
            p.waitFor("the battle menu or the map", () -> g.screen() != battle || G8Play.num(battle, "menuCursor") == 0);
            if (g.screen() != battle) {
                break;
            }
            assertTrue("the boar should fall within 4 attacks", ++rounds <= 4);
            // 普通攻击 (the first menu entry): choose the target; the server's "fight" may reopen the menu just
            // after the choice, which is then made again
            p.keyUntil(G8Play.FIRE, "the target choice", () -> G8Play.num(battle, "selectedAction") >= 0);
            p.key(G8Play.FIRE); // on the boar: attack
            p.waitFor("the round", () -> g.screen() != battle || G8Play.num(battle, "selectedAction") < 0
                    && G8Play.num(battle, "menuCursor") < 0);
        }
        assertTrue(G8Play.num(boar, "hp") <= 0);
        p.waitFor("the map", () -> p.type("MapScene5").isInstance(g.screen()) && g.idle()
                && ((Vector<?>) p.get("GameCore.pendingMessages")).isEmpty() && me() != null);
        assertNotSame(map, g.screen());
        assertEquals(9, G8Play.num(me(), "cellX"));
        assertEquals(10, G8Play.num(me(), "cellY"));
        assertNotNull(actor(1004));
    }
}
