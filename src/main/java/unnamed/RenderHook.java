/*
 * Callback contract: draw onto a Graphics, map an index, transform an array, encode a Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface RenderHook {
   void render(Graphics canvas);

   int mapIndex(int index);

   int[] transformArray(int[] array);

   byte encodeList(Vector list);
}
