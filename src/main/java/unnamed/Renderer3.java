/*
 * Declares drawing, indexed value lookup, int array remapping and Vector-to-byte encoding for
 * implementers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderer3 {
    void draw(Graphics g);

    int getValue(int index);

    int[] remap(int[] array);

    byte encode(Vector vector);
}
