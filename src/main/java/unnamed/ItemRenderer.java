/*
 * Declares drawing, index lookup, id remapping and packing a Vector into a byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface ItemRenderer {
    void draw(Graphics graphics);

    int lookup(int index);

    int[] remap(int[] ids);

    byte pack(Vector items);
}
