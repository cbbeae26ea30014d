package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G1 job 3: the map comes from the server, the player walks by keys and pointer and meets what the map holds. */
public class G1MapTest {
    private final G1Play g;
    private final Phone p;

    public G1MapTest() throws Exception {
        g = new G1Play();
        p = g.p;
    }

    private int at(String field) throws Exception {
        return ((Number) Phone.field(p.get("MapScene.player"), field)).intValue();
    }

    /** Waits until the player stands still on tile (x, y). */
    private void standsOn(int x, int y) throws Exception {
        p.waitFor("the player on (" + x + "," + y + ")", () -> at("tileX") == x && at("tileY") == y
                && at("cellX") == at("targetX") && at("cellY") == at("targetY"));
    }

    @Test
    public void job03_mapFromServerWalkByKeysAndPointerMeetsTrigger() throws Exception {
        g.enterMap();
        Object scene = g.screen();
        // the map file the server sent for map m1 (20x20, one trigger 1001 at tile (10,3)) is the one loaded and kept
        Object cache = p.get("GameCore2.cache");
        byte[] file = (byte[]) cache.getClass().getMethod("get", String.class, int.class).invoke(cache, "m1.sj", 0);
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 20, 20 + 20 * 20 * 4), (byte[]) Phone.field(scene, "tileData"));
        assertEquals((byte) 20, Phone.field(scene, "mapCols"));
        assertEquals((byte) 20, Phone.field(scene, "mapRows"));
        assertArrayEquals(new byte[] {10, 3, (byte) (1001 & 255), (byte) (1001 >> 8)}, (byte[]) Phone.field(scene, "collisionData"));
        // its tile set of two frames animates the pond's 6 cells: each frame draws the frame of the time
        Object water = java.lang.reflect.Array.get(Phone.field(scene, "tiles"), 0);
        assertEquals((byte) 2, Phone.field(water, "frameCount"));
        assertEquals(6, ((Vector<?>) Phone.field(scene, "walkableCells")).size());
        int frame = G1Play.num(water, "frameIndex");
        p.waitFor("the water's next frame", () -> G1Play.num(water, "frameIndex") != frame);
        standsOn(9, 10); // where the server puts the player

        p.key(G1Play.RIGHT); // one key, one tile
        standsOn(10, 10);

        // a tap three tiles above the player walks it one tile toward the tapped tile
        g.tapTile(10, 7);
        standsOn(10, 9);

        for (int y = 8; y >= 4; y--) {
            p.key(G1Play.UP);
            standsOn(10, y);
        }
        assertEquals(0, g.windows().size());
        p.key(G1Play.UP); // onto the trigger tile: "t l 1001" goes to the server, its answer opens a pop-up
        p.waitFor("the trigger's answer", () -> g.windows().size() == 1);
        Object popup = g.topWindow();
        assertEquals(2, G1Play.num(popup, "menuType"));
        assertTrue(g.pageText(), g.pageText().contains("这里是1001号机关"));
        standsOn(10, 3);
        assertEquals(Boolean.FALSE, p.get("GameCore2.inputLocked"));
    }
}
