/*
 * Declares drawing, integer lookup, int-array transform and a byte choice over a Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderer2 {
	void draw(Graphics paramGraphics);

	int lookup(int paramInt);

	int[] transform(int[] v);

	byte choose(Vector e);
}
