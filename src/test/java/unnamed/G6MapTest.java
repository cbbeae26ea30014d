package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G6 job 3: the map (MapScene7) comes from the server, the player walks by keys and pointer and meets what the map holds. */
public class G6MapTest {
    private final G6Play g;
    private final Phone p;

    public G6MapTest() throws Exception {
        g = new G6Play();
        p = g.p;
    }

    private int at(String field) throws Exception {
        return ((Number) Phone.field(p.get("MapScene7.player"), field)).intValue();
    }

    /** Waits until the player stands still on tile (x, y). */
    private void standsOn(int x, int y) throws Exception {
        p.waitFor("the player on (" + x + "," + y + ")", () -> at("tileX") == x && at("tileY") == y
                && at("posX") == at("targetX") && at("posY") == at("targetY"));
    }


    @Test
    public void job03_mapFromServerWalkByKeysAndPointerMeetsPortal() throws Exception {
        g.enterMap();
        Object scene = g.screen();
        // the map file the server sent for map m1 (20x20, one portal 1001 at tile (10,3)) is the one loaded and kept
        Object cache = p.get("MainCanvas2.resourceCache");
        byte[] file = (byte[]) cache.getClass().getMethod("get", String.class, int.class).invoke(cache, "m1.sj", 0);
        assertEquals(20 + 20 * 20 * 4 + 6 + 4, file.length);
        assertEquals((byte) 20, Phone.field(scene, "mapWidth"));
        assertEquals((byte) 20, Phone.field(scene, "mapHeight"));
        assertArrayEquals(new byte[] {10, 3, (byte) (1001 & 255), (byte) (1001 >> 8)}, (byte[]) Phone.field(scene, "portals"));
        standsOn(9, 10); // where the server puts the player
        p.key(G6Play.RIGHT); // one key, one tile
        standsOn(10, 10);
        // a tap three tiles above the player walks it one tile toward the tapped tile
        g.tapTile(10, 7);
        standsOn(10, 9);
        for (int y = 8; y >= 4; y--) {
            p.key(G6Play.UP);
            standsOn(10, y);
        }
        assertEquals(0, g.windows().size());
        p.key(G6Play.UP); // onto the portal tile: "t l 1001" goes to the server, its answer opens a pop-up
        p.waitFor("the portal's answer", () -> g.windows().size() == 1);
        Object popup = g.topWindow();
        assertEquals(2, G6Play.num(popup, "menuType"));
        assertTrue(g.pageText(), g.pageText().replaceAll("\u001b.|\t", "").contains("这里是1001号机关"));
        standsOn(10, 3);
        assertEquals(Boolean.FALSE, p.get("MainCanvas2.paused"));
    }
}
