/*
 * Declares drawing, sizing, int-array transform and Vector-based index selection for implementors
 * to supply.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderer4 {

    void draw (Graphics g);

    int getSize (int height);

    int[] transform (int[] args);

    byte selectIndex (Vector dst);

}
