/*
 * Contract for painting onto an LCDUI Graphics and for turning ids, id arrays and item vectors
 * into results.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface ListRenderer {
	public void paint (Graphics g);

	public int passThrough (int id);

	public int[] getDefaultIds (int[] input);

	public byte validate (Vector items);
}
