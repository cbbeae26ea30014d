package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G5 job 3: the map comes from the server, the player walks by keys and pointer and meets what the map holds. */
public class G5MapTest {
    private final G5Play g;
    private final Phone p;

    public G5MapTest() throws Exception {
        g = new G5Play();
        p = g.p;
    }

    /** Waits until the player stands still on tile (x, y). */
    private void standsOn(int x, int y) throws Exception {
        p.waitFor("the player on (" + x + "," + y + ")", () -> G5Play.num(g.me(), "tileX") == x && G5Play.num(g.me(), "tileY") == y
                && G5Play.num(g.me(), "cellX") == G5Play.num(g.me(), "targetX") && G5Play.num(g.me(), "cellY") == G5Play.num(g.me(), "targetY"));
    }

    @Test
    public void job03_mapFromServerWalkByKeysAndPointerMeetsTrigger() throws Exception {
        g.enterMap();
        Object map = g.screen();
        // the map file the server sent for map m1 (20x20, one trigger 1001 at tile (10,3)) is the one loaded and kept
        Object cache = p.get("GameCanvas3.cacheMap");
        byte[] file = (byte[]) cache.getClass().getMethod("get", String.class, int.class).invoke(cache, "m1.sj", 0);
        assertEquals(20 + 20 * 20 * 4 + 6 + 4, file.length);
        assertEquals((byte) 20, Phone.field(map, "mapCols"));
        assertEquals((byte) 20, Phone.field(map, "mapRows"));
        assertArrayEquals(new byte[] {10, 3, (byte) (1001 & 255), (byte) (1001 >> 8)}, (byte[]) Phone.field(map, "zoneData"));
        standsOn(9, 10); // where the server puts the player

        p.key(G5Play.RIGHT); // one key, one tile
        standsOn(10, 10);

        // a tap three tiles above the player walks it one tile toward the tapped tile
        g.tapTile(10, 7);
        standsOn(10, 9);

        for (int y = 8; y >= 4; y--) {
            p.key(G5Play.UP);
            standsOn(10, y);
        }
        assertEquals(0, g.windows().size());
        p.key(G5Play.UP); // onto the trigger tile: "t l 1001" goes to the server, its answer opens a pop-up
        p.waitFor("the trigger's answer", () -> g.windows().size() == 1);
        assertEquals(2, Phone.field(g.topWindow(), "type"));
        assertTrue(g.pageText(), g.pageText().contains("这里是1001号机关"));
        standsOn(10, 3);
        assertEquals(Boolean.FALSE, p.get("GameCanvas3.inputLocked"));
    }
}
