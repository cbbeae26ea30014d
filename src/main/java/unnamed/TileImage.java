/*
 * Draws a 16x16 tile from four 8x8 quadrants. Each quadrant is cut from a horizontal strip of
 * 8-pixel-wide cells, chosen by an 8-bit status and an animation frame. The constructor reads a
 * header byte, one 20-entry cell table per frame and the image from one byte array. draw decodes
 * status into the eight flag fields, maps them to one of 20 slots per quadrant and blits each
 * quadrant under its own clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TileImage {
	public byte frameCount;
	public boolean mirrored;
	public byte[] frameIndices;
	public Image image;
	public int frame;

	public boolean up,down,left,right, hasFire, hasPause, hasMenu, hasSelect;
	public byte[] cellIndices = new byte[4];

			public TileImage(byte[] tiles, int offset, int length) {
				// The low four bits give 1 to 16 frames and bit 4 sets mirrored; the byte after
				// the header is skipped.
				frameCount = (byte)((tiles[offset] & 15) + 1);
				mirrored = (tiles[offset] & 16) >= 16;
				frameIndices = new byte[frameCount * 20];
				System.arraycopy(tiles, offset + 2, frameIndices, 0, frameIndices.length);
				// Everything after the header and the tables is decoded as the image.
				image = Image
						.createImage(tiles, 2 + frameIndices.length + offset, length -(2 + frameIndices.length));
			}

			public final void draw(Graphics g, int x, int y, byte status, int frameIndex) {
				int quads;
				// The animation steps every 4 frameIndex units, or every 2 when mirrored;
				// frameIndex 10 gives quads 2, or 5 when mirrored.
				if (!mirrored) {
					quads = frameIndex >> 2;
				}else{
					quads = frameIndex >> 1;
				}

				// These flags live in fields and are overwritten on every call.
				up = (status & 0x01) > 0;
				down = (status & 0x02) > 0;
				left = (status & 0x04) > 0;
				right = (status & 0x08) > 0;
				hasFire = (status & 0x10) > 0;
				hasPause =  (status & 0x20) > 0;
				hasMenu =  (status & 0x40) > 0;
				hasSelect =  (status & 0x80) > 0;

				// The slot is the quadrant plus 4 for the first bit of its pair and plus 8 for the
				// second. When both bits are clear and the quadrant's extra flag is set, the slot
				// is 16 plus the quadrant. The pairs are down/up, left/up, down/right and
				// left/right.
				if (down && up) { cellIndices[0] = 12; }
				else if (down && !up) { cellIndices[0] = 4; }
				else if (!down && up) { cellIndices[0] = 8; }
				else if (!down && !up && hasFire) { cellIndices[0] = 16; } else {cellIndices[0] = 0;}

				if (left && up) { cellIndices[1] = 13; }
				else if (left && !up) { cellIndices[1] = 5; }
				else if (!left && up) { cellIndices[1] = 9; }
				else if (!left && !up && hasPause) { cellIndices[1] = 17; } else {cellIndices[1] = 1;}

				if (down && right) { cellIndices[2] = 14; }
				else if (down && !right) { cellIndices[2] = 6; }
				else if (!down && right) { cellIndices[2] = 10; }
				else if (!down && !right && hasMenu) { cellIndices[2] = 18; } else {cellIndices[2] = 2;}

				if (left && right) { cellIndices[3] = 15; }
				else if (left && !right) { cellIndices[3] = 7; }
				else if (!left && right) { cellIndices[3] = 11; }
				else if (!left && !right && hasSelect) { cellIndices[3] = 19; } else {cellIndices[3] = 3;}

				// With quads 5 and 3 frames this gives frame 2, which reads table entries 40 to
				// 59.
				frame = frameCount > 0 ? quads % frameCount : 0;

				// The strip is shifted left by cell*8 under an 8x8 clip: cell 3 at x = 100 draws
				// it at 76, showing its pixels 24 to 31. The clip stays on the last quadrant
				// afterwards.
				g.setClip(x, y, 8, 8);
				g.drawImage(image, x - (frameIndices[frame * 20 + cellIndices[0]] << 3), y, Graphics.TOP | Graphics.LEFT);
				g.setClip(x + 8, y, 8, 8);
				g.drawImage(image, x + 8 - (frameIndices[frame * 20 + cellIndices[1]] << 3), y, Graphics.TOP | Graphics.LEFT);
				g.setClip(x, y + 8, 8, 8);
				g.drawImage(image, x - (frameIndices[frame * 20 + cellIndices[2]] << 3), y + 8, Graphics.TOP | Graphics.LEFT);
				g.setClip(x + 8, y + 8, 8, 8);
				g.drawImage(image, x + 8 - (frameIndices[frame * 20 + cellIndices[3]] << 3), y + 8, Graphics.TOP | Graphics.LEFT);
			}
			

			static{MultiME.classLoaded("ov");}public static void staticClinitSuperClone(){MultiME.classLoaded("ov");}public static void staticSuperCleaningRoutine(){}}
