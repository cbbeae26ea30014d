/*
 * Interface for drawable objects that also map ints, transform point arrays and read bytes from a
 * Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable
{

	public abstract void draw(Graphics g);
	
	public abstract int mapValue(int mid);
	
	public abstract int[] transform(int[] points);

	public abstract byte readByte(Vector overlapSet);
}
