/*
 * Draws a 16x16 cell as four 8x8 quadrants cut from one strip image, picking each piece from
 * neighbour flags and an animation frame. The constructor parses a header byte, a table of 20
 * column offsets per frame and the image bytes. draw decodes the flag byte into the boolean
 * fields, builds tileIndices and paints each quadrant through a clip, rewriting those fields on
 * every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Tile2
{
  public byte frameCount;
  public byte[] offsets;
  public boolean hollow;
  public Image image;
  public boolean animated;
  public boolean left;
  public boolean down;
  public boolean solid;
  public boolean up;
  public boolean right;
  public boolean fill;
  public boolean mirrored;
  public byte[] tileIndices = new byte[4];
  public int frame;

  static {
    MultiME.classLoaded("lf");
  }

  public Tile2(byte[] data, int offset, int length) {
    // The low four bits give 1 to 16 frames, so the frameCount check in draw never sees 0; bit
    // 0x10 sets mirrored. The byte at offset + 1 is skipped.
    this.frameCount = (byte)((data[offset] & 0xF) + 1);
    this.mirrored = ((data[offset] & 0x10) >= 16);
    this.offsets = new byte[20 * this.frameCount];
    System.arraycopy(data, offset + 2, this.offsets, 0, 20 * this.frameCount);
    // Everything after the offset table, up to length bytes from offset, is the image.
    this.image = Image.createImage(data, offset + 2 + 20 * this.frameCount, length - (20 * this.frameCount + 2));
  }

  public final void draw(Graphics g, int x, int y, byte flags, int tick)
  {
    int i;
    // When mirrored is set, the frame changes every 2 ticks instead of every 4.
    if (!this.mirrored)
      i = tick >> 2;
    else
      i = tick >> 1;
    this.left = ((flags & 0x1) > 0);
    this.up = ((flags & 0x2) > 0);
    this.right = ((flags & 0x4) > 0);
    this.down = ((flags & 0x8) > 0);
    this.fill = ((flags & 0x10) > 0);
    this.hollow = ((flags & 0x20) > 0);
    this.solid = ((flags & 0x40) > 0);
    this.animated = ((flags & 0x80) > 0);
    // Quadrant q takes q + 4 for its first flag alone, q + 8 for its second alone, q + 12 for
    // both, and q + 16 when neither is set but its extra bit is. Flags 0x05 (left and right) give
    // 8, 13, 2 and 7.
    if ((this.up) && (this.left))
      this.tileIndices[0] = 12;
    else if ((this.up) && (!this.left))
      this.tileIndices[0] = 4;
    else if ((!this.up) && (this.left))
      this.tileIndices[0] = 8;
    else if ((!this.up) && (!this.left) && (this.fill))
      this.tileIndices[0] = 16;
    else
      this.tileIndices[0] = 0;
    if ((this.right) && (this.left))
      this.tileIndices[1] = 13;
    else if ((this.right) && (!this.left))
      this.tileIndices[1] = 5;
    else if ((!this.right) && (this.left))
      this.tileIndices[1] = 9;
    else if ((!this.right) && (!this.left) && (this.hollow))
      this.tileIndices[1] = 17;
    else
      this.tileIndices[1] = 1;
    if ((this.up) && (this.down))
      this.tileIndices[2] = 14;
    else if ((this.up) && (!this.down))
      this.tileIndices[2] = 6;
    else if ((!this.up) && (this.down))
      this.tileIndices[2] = 10;
    else if ((!this.up) && (!this.down) && (this.solid))
      this.tileIndices[2] = 18;
    else
      this.tileIndices[2] = 2;
    if ((this.right) && (this.down))
      this.tileIndices[3] = 15;
    else if ((this.right) && (!this.down))
      this.tileIndices[3] = 7;
    else if ((!this.right) && (this.down))
      this.tileIndices[3] = 11;
    else if ((!this.right) && (!this.down) && (this.animated))
      this.tileIndices[3] = 19;
    else {
      this.tileIndices[3] = 3;
    }
    this.frame = (this.frameCount > 0 ? i % this.frameCount : 0);
    // Each quadrant shifts the image left by offset * 8 pixels so the wanted column lands in the
    // clip. The last clip stays set, so callers must restore their own.
    g.setClip(x, y, 8, 8);
    g.drawImage(this.image, x - (this.offsets[(this.frame * 20 + this.tileIndices[0])] << 3), y, 20);
    g.setClip(x + 8, y, 8, 8);
    g.drawImage(this.image, x + 8 - (this.offsets[(this.frame * 20 + this.tileIndices[1])] << 3), y, 20);
    g.setClip(x, y + 8, 8, 8);
    g.drawImage(this.image, x - (this.offsets[(this.frame * 20 + this.tileIndices[2])] << 3), y + 8, 20);
    g.setClip(x + 8, y + 8, 8, 8);
    g.drawImage(this.image, x + 8 - (this.offsets[(this.frame * 20 + this.tileIndices[3])] << 3), y + 8, 20);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("lf");
  }

  public static void staticSuperCleaningRoutine() {}
}
