/*
 * Draws a 16x16 animated cell as four 8x8 quarters cut from one row of 8-pixel tiles in an image.
 * The constructor unpacks a frame count, a speed flag, a 20-byte table per frame and the image;
 * draw maps a mask to a table slot per quarter, picks the frame from the tick and shifts the image
 * into each quarter's clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 图块精灵
public final class TileSprite
{
  public byte[] tileTable; // 图块表
  public byte frameCount; // 帧数
  public boolean sized; // 为真时动画帧切换加倍
  public Image image; // 图片

  public boolean bit0Set;
  public boolean bit1Set;
  public boolean bit2Set;
  public boolean bit3Set;
  public boolean bit4Set;
  public boolean bit5Set;
  public boolean bit6Set;
  public boolean bit7Set;
  public byte[] corners; // 4个角的图块索引
  public int frameIndex;

  static
  {
    MultiME.classLoaded("ce");
  }

  public TileSprite(byte[] data, int offset, int length)
  {
    this.corners = new byte[4];
    // Low nibble plus one gives 1 to 16 frames. Header 0x13 gives 4 frames, sized set, 80 table
    // bytes and an image from offset+82.
    this.frameCount = (byte)((data[offset] & 0xF) + 1);
    this.sized = (data[offset] & 0x10) >= 16;
    this.tileTable = new byte[20 * this.frameCount];
    // The byte at offset+1 is skipped.
    System.arraycopy(data, offset + 2, this.tileTable, 0, 20 * this.frameCount);
    this.image = Image.createImage(data, offset + 2 + 20 * this.frameCount, length - (2 + 20 * this.frameCount));
  }

  public final void draw(Graphics g, int x, int y, byte mask, int tick)
  {
    // Frames advance every 4 ticks, or every 2 when sized; a negative tick would index before the
    // table.
    if (!this.sized)
      tick >>= 2;
    else
      tick >>= 1;
    this.bit0Set = ((mask & 0x1) > 0);
    this.bit1Set = ((mask & 0x2) > 0);
    this.bit2Set = ((mask & 0x4) > 0);
    this.bit3Set = ((mask & 0x8) > 0);
    this.bit4Set = ((mask & 0x10) > 0);
    this.bit5Set = ((mask & 0x20) > 0);
    this.bit6Set = ((mask & 0x40) > 0);
    this.bit7Set = ((mask & 0x80) > 0);
    // Quarter q takes slot q+4k: k is 3 when both its bits are set, 1 for its side bit alone (1
    // left, 2 right), 2 for its row bit alone (0 top, 3 bottom), 4 when neither is set but its own
    // bit among 4 to 7 is, else 0; mask 0x02 gives slots 4, 1, 6, 3.
    if (this.bit1Set && this.bit0Set)
      this.corners[0] = 12;
    else if (this.bit1Set && !this.bit0Set)
      this.corners[0] = 4;
    else if (!this.bit1Set && this.bit0Set)
      this.corners[0] = 8;
    else if (!this.bit1Set && !this.bit0Set && this.bit4Set)
      this.corners[0] = 16;
    else {
      this.corners[0] = 0;
    }
    if (this.bit2Set && this.bit0Set)
      this.corners[1] = 13;
    else if (this.bit2Set && !this.bit0Set)
      this.corners[1] = 5;
    else if (!this.bit2Set && this.bit0Set)
      this.corners[1] = 9;
    else if (!this.bit2Set && !this.bit0Set && this.bit5Set)
      this.corners[1] = 17;
    else {
      this.corners[1] = 1;
    }
    if (this.bit1Set && this.bit3Set)
      this.corners[2] = 14;
    else if (this.bit1Set && !this.bit3Set)
      this.corners[2] = 6;
    else if (!this.bit1Set && this.bit3Set)
      this.corners[2] = 10;
    else if (!this.bit1Set && !this.bit3Set && this.bit6Set)
      this.corners[2] = 18;
    else {
      this.corners[2] = 2;
    }
    if (this.bit2Set && this.bit3Set)
      this.corners[3] = 15;
    else if (this.bit2Set && !this.bit3Set)
      this.corners[3] = 7;
    else if (!this.bit2Set && this.bit3Set)
      this.corners[3] = 11;
    else if (!this.bit2Set && !this.bit3Set && this.bit7Set)
      this.corners[3] = 19;
    else {
      this.corners[3] = 3;
    }
    this.frameIndex = (this.frameCount > 0 ? tick % this.frameCount : 0);
    g.setClip(x, y, 8, 8);
    // Table value v is a tile column: drawing at x-8v puts image pixels 8v to 8v+7 in the clip, so
    // v=3 shifts by 24; 20 is TOP|LEFT.
    g.drawImage(this.image, x - (this.tileTable[this.frameIndex * 20 + this.corners[0]] << 3), y, 20);
    g.setClip(x + 8, y, 8, 8);
    g.drawImage(this.image, x + 8 - (this.tileTable[this.frameIndex * 20 + this.corners[1]] << 3), y, 20);
    g.setClip(x, y + 8, 8, 8);
    g.drawImage(this.image, x - (this.tileTable[this.frameIndex * 20 + this.corners[2]] << 3), y + 8, 20);
    // The clip stays on this quarter after draw returns.
    g.setClip(x + 8, y + 8, 8, 8);
    g.drawImage(this.image, x + 8 - (this.tileTable[this.frameIndex * 20 + this.corners[3]] << 3), y + 8, 20);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ce");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
