/*
 * Autotile built from one byte record and drawn as a 16x16 cell from four 8x8 pieces taken from
 * one image strip. The record holds a header byte, one skipped byte, a 20-byte piece table per
 * frame, and then the image data. draw turns the neighbour flags into a table slot for each
 * quadrant and picks the animation frame. For each quadrant it clips to 8x8 and shifts the image
 * left so the chosen piece column shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Tile {

	static {
		MultiME.classLoaded("fu");
	}
	public Image image;
	// 20xframe
	public byte[] tileTable;
	public byte frameCount;
	public boolean wide;
	// index:
	// 0: uper left
	// 1: uper right
	// 2: bottom left
	// 3: bottom right
	public byte[] corners;

	public int frame;
	public boolean upSet;
	public boolean downSet;
	public boolean leftSet;
	public boolean rightSet;
	public boolean cornerA;
	public boolean cornerB;
	public boolean cornerC;
	public boolean cornerD;

	public Tile(byte[] data, int off, int l) {
		corners = new byte[4];

		// The low nibble plus one gives 1 to 16 frames. For example, header 0x12 gives 3 frames,
		// sets wide, places a 60-byte table at off+2 and reads the image from off+62 with length
		// l-62.
		frameCount = (byte) ((data[off] & 0xf) + 1);
		wide = (data[off] & 0x10) >= 0x10;

		tileTable = new byte[frameCount * 20];
		System.arraycopy(data, off + 2, tileTable, 0, frameCount * 20);
		off += 2 + frameCount * 20;

		image = Image.createImage(data, off, l - (frameCount * 20 + 2));
	}

	public final void draw(Graphics g, int x, int y, byte dir, int frameIndex) {
		if (wide) {
			// Wide tiles change frame every 2 ticks and the others every 4.
			frameIndex >>= 1;
		} else {
			frameIndex >>= 2;
		}

		// unpack the edge flags (bits 0-3) and corner flags (bits 4-7)
		leftSet = (dir & 0x1) > 0;
		upSet = (dir & 0x2) > 0;
		downSet = (dir & 0x4) > 0;
		rightSet = (dir & 0x8) > 0;
		cornerA = (dir & 0x10) > 0;
		cornerB = (dir & 0x20) > 0;
		cornerC = (dir & 0x40) > 0;
		cornerD = (dir & 0x80) > 0;

		// Slot q (0 to 3) gets q, plus 4 for its up or down flag and 8 for its left or right flag.
		// When neither edge flag is set but the slot's corner flag is, it gets 16+q. The pairs are
		// 0 up/left, 1 down/left, 2 up/right and 3 down/right.
		if (upSet && leftSet) {
			corners[0] = 12;
		} else if (upSet && !leftSet) {
			corners[0] = 4;
		} else if (!upSet && leftSet) {
			corners[0] = 8;
		} else {
			if (!upSet && !leftSet && cornerA) {
				corners[0] = 0x10;
			} else {
				corners[0] = 0;
			}
		}

		if (downSet && leftSet) {
			corners[1] = 0xd;
		} else if (downSet && !leftSet) {
			corners[1] = 0x5;
		} else if (!downSet && leftSet) {
			corners[1] = 0x9;
		} else {
			if (!downSet && !leftSet && cornerB) {
				corners[1] = 0x11;
			} else {
				corners[1] = 1;
			}
		}

		if (upSet && rightSet) {
			corners[2] = 0xe;
		} else if (upSet && !rightSet) {
			corners[2] = 0x6;
		} else if (!upSet && rightSet) {
			corners[2] = 0xa;
		} else {
			if (!upSet && !rightSet && cornerC) {
				corners[2] = 0x12;
			} else {
				corners[2] = 2;
			}
		}

		if (downSet && rightSet) {
			corners[3] = 0xf;
		} else if (downSet && !rightSet) {
			corners[3] = 0x7;
		} else if (!downSet && rightSet) {
			corners[3] = 0xb;
		} else {
			if (!downSet && !rightSet && cornerD) {
				corners[3] = 0x13;
			} else {
				corners[3] = 3;
			}
		}

		if (frameCount > 0) {
			frame = frameIndex % frameCount;
		} else {
			frame = 0;
		}
		g.setClip(x, y, 8, 8);
		// A table value v shows image columns 8v to 8v+7; for example, 5 draws the image at x-40.
		// The clip is left on the bottom-right quadrant after drawing.
		g.drawImage(image, x - (tileTable[frame * 20 + corners[0]] << 3), y,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(x + 8, y, 8, 8);
		g.drawImage(image, (x + 8) - (tileTable[frame * 20 + corners[1]] << 3), y,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y + 8, 8, 8);
		g.drawImage(image, x - (tileTable[frame * 20 + corners[2]] << 3), y + 8,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(x + 8, y + 8, 8, 8);
		g.drawImage(image, (x + 8) - (tileTable[frame * 20 + corners[3]] << 3), y + 8,
				Graphics.TOP | Graphics.LEFT);
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fu");
	}
}
