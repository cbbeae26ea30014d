/*
 * Declares rendering to a Graphics, int and int-array index transforms, and Vector-to-byte
 * encoding.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderer
{
    void render(final Graphics g);
    int transform(int globalIndex);
    int[] transformAll(int[] globalIndices);
    byte encode(final Vector items);
}
