package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** G7 job 3: the map (MapView) comes from the server, the player walks by keys and pointer and meets what the map holds. */
public class G7MapTest {
    private final G7Play g;
    private final Phone p;

    public G7MapTest() throws Exception {
        g = new G7Play();
        p = g.p;
    }

    private int at(String field) throws Exception {
        return G7Play.num(p.get("MapView.player"), field);
    }

    /** Waits until the player stands still on tile (x, y). */
    private void standsOn(int x, int y) throws Exception {
        p.waitFor("the player on (" + x + "," + y + ")", () -> at("tileX") == x && at("tileY") == y
                && at("x") == x * 16 && at("y") == y * 16);
    }

    @Test
    public void job03_mapFromServerWalkByKeysAndPointerMeetsTrigger() throws Exception {
        g.enterMap();
        Object scene = g.screen();
        // the map file the server sent for map m1 (20x20, one trigger 1001 at tile (10,3)) is the one loaded and kept
        byte[] file = (byte[]) G7Play.stored(p.get("MainCanvas3.dataCache"), "m1.sj");
        assertEquals(20 + 20 * 20 * 4 + 6 + 4, file.length);
        assertEquals((byte) 20, Phone.field(scene, "mapCols"));
        assertEquals((byte) 20, Phone.field(scene, "mapRows"));
        assertArrayEquals(new byte[] {10, 3, (byte) (1001 & 255), (byte) (1001 >> 8)}, (byte[]) Phone.field(scene, "triggerEntries"));
        standsOn(9, 10); // where the server puts the player
        // with no menu open the map shows its soft keys' labels
        String shown = Phone.shownTexts(scene, (Font) p.get("MainCanvas3.font"));
        assertTrue(shown, shown.contains("菜单\n") && shown.contains("系统\n"));

        g.key(G7Play.RIGHT); // one key, one tile
        standsOn(10, 10);
        // a tap three tiles above the player walks it one tile toward the tapped tile
        g.tapTile(10, 7);
        standsOn(10, 9);

        for (int y = 8; y >= 4; y--) {
            g.key(G7Play.UP);
            standsOn(10, y);
        }
        assertEquals(0, g.windows().size());
        g.key(G7Play.UP); // onto the trigger tile: "t l 1001" goes to the server, its answer opens a pop-up
        p.waitFor("the trigger's answer", () -> g.windows().size() == 1);
        assertEquals(2, G7Play.num(g.topWindow(), "menuType"));
        assertTrue(g.pageText(), g.pageText().contains("这里是1001号机关"));
        standsOn(10, 3);
        assertEquals(Boolean.FALSE, p.get("MainCanvas3.inputLocked"));
    }
}
