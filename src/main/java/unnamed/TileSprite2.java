/*
 * Draws one 16x16 cell as four 8x8 quarters cut from a strip image, choosing each quarter's tile
 * from an 8-bit flag mask and an animation frame. The constructor reads the frame count, a table
 * of 20 tile columns per frame and the strip from one byte record; draw decodes the mask into the
 * boolean fields, maps each quarter's flags to a table slot and paints that tile through a clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TileSprite2
{
    public byte frameCount;
    public byte[] frameMap;
    public byte[] cornerIndex;
    public Image sheet;
    public int frame;
    public boolean up;
    public boolean left;
    public boolean down;
    public boolean right;
    public boolean jump;
    public boolean slide;
    public boolean fly;
    public boolean armed;
    public boolean mirrored;

    static {
        MultiME.classLoaded("hp");
    }
    
    /**
     * Record layout from offset n: a header byte whose low nibble is frameCount - 1 and whose 0x10
     * bit sets mirrored, one skipped byte, 20 * frameCount map bytes, then the image; n2 is the
     * whole record length. E.g. header 0x12 gives 3 frames, mirrored, a 60-byte map and an image
     * of n2 - 62 bytes at n + 62.
     */
    public TileSprite2(final byte[] array, final int n, final int n2) {
        this.cornerIndex = new byte[4];
        this.frameCount = (byte)((array[n] & 0xF) + 1);
        this.mirrored = ((array[n] & 0x10) >= 16);
        this.frameMap = new byte[20 * this.frameCount];
        System.arraycopy(array, n + 2, this.frameMap, 0, 20 * this.frameCount);
        this.sheet = Image.createImage(array, 20 * this.frameCount + n + 2, n2 - (20 * this.frameCount + 2));
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2, final byte b, final int frame) {
        int frame2;
        if (!this.mirrored) {
            // Frames change every 4 ticks, or every 2 when mirrored is set.
            frame2 = frame >> 2;
        }
        else {
            frame2 = frame >> 1;
        }
        this.up = ((b & 0x1) > 0);
        this.left = ((b & 0x2) > 0);
        this.down = ((b & 0x4) > 0);
        this.right = ((b & 0x8) > 0);
        this.jump = ((b & 0x10) > 0);
        this.slide = ((b & 0x20) > 0);
        this.fly = ((b & 0x40) > 0);
        this.armed = ((b & 0x80) > 0);
        // pick the tile for each 8x8 quarter from the neighbour flags
        byte b2;
        // Slot = quarter number + 4 for the first flag alone, + 8 for the second alone, + 12 for
        // both, or + 16 when neither is set but the quarter's extra bit is. E.g. b = 0x03 (up and
        // left) gives slots 12, 9, 6 and 3.
        if (this.left && this.up) {
            b2 = 12;
        }
        else if (this.left && !this.up) {
            b2 = 4;
        }
        else if (!this.left && this.up) {
            b2 = 8;
        }
        else {
            b2 = 0;
            if (!this.left && !this.up && this.jump) {
                b2 = 16;
            }
        }
        byte b3;
        if (this.down && this.up) {
            b3 = 13;
        }
        else if (this.down && !this.up) {
            b3 = 5;
        }
        else if (!this.down && this.up) {
            b3 = 9;
        }
        else {
            b3 = 1;
            if (!this.down && !this.up && this.slide) {
                b3 = 17;
            }
        }
        byte b4;
        if (this.left && this.right) {
            b4 = 14;
        }
        else if (this.left && !this.right) {
            b4 = 6;
        }
        else if (!this.left && this.right) {
            b4 = 10;
        }
        else {
            b4 = 2;
            if (!this.left && !this.right && this.fly) {
                b4 = 18;
            }
        }
        byte b5;
        if (this.down && this.right) {
            b5 = 15;
        }
        else if (this.down && !this.right) {
            b5 = 7;
        }
        else if (!this.down && this.right) {
            b5 = 11;
        }
        else {
            b5 = 3;
            if (!this.down && !this.right && this.armed) {
                b5 = 19;
            }
        }
        this.cornerIndex[0] = b2;
        this.cornerIndex[1] = b3;
        this.cornerIndex[2] = b4;
        this.cornerIndex[3] = b5;
        this.frame = frame2;
        // frameCount is 1 to 16 from the constructor, so the modulo keeps the offset within the 20
        // * frameCount map.
        if (this.frameCount > 0) {
            this.frame %= this.frameCount;
        }
        else {
            this.frame = 0;
        }
        // Each quarter clips to 8x8 and draws the whole strip shifted left by 8 times its map
        // value, so a value of 5 shows strip columns 40 to 47; all quarters show the strip's top 8
        // rows, and the clip stays on the last quarter afterwards.
        graphics.setClip(n, n2, 8, 8);
        graphics.drawImage(this.sheet, n - (this.frameMap[this.frame * 20 + this.cornerIndex[0]] << 3), n2, 20);
        graphics.setClip(n + 8, n2, 8, 8);
        graphics.drawImage(this.sheet, n + 8 - (this.frameMap[this.frame * 20 + this.cornerIndex[1]] << 3), n2, 20);
        graphics.setClip(n, n2 + 8, 8, 8);
        graphics.drawImage(this.sheet, n - (this.frameMap[this.frame * 20 + this.cornerIndex[2]] << 3), n2 + 8, 20);
        graphics.setClip(n + 8, n2 + 8, 8, 8);
        graphics.drawImage(this.sheet, n + 8 - (this.frameMap[this.frame * 20 + this.cornerIndex[3]] << 3), n2 + 8, 20);
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hp");
    }
}
