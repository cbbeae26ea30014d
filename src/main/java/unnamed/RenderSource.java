/*
 * Contract for objects that map sprite ids, summarize item vectors and draw themselves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface RenderSource {
    int getSpriteIndex(int id);
    
    int[] translateIds(int[] ids);
    
    byte summarize(Vector items);

    void draw(Graphics g);
}
