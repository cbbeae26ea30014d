/*
 * Draws an animated 16 by 16 tile as four 8 by 8 quadrants, each showing an 8-pixel-wide cell of
 * one image strip chosen by a neighbour bitmask. The constructor reads a header byte, then a table
 * of 20 cell indices per frame, then the image bytes, all from one buffer. draw picks the frame
 * from tick and a table slot for each quadrant from mask.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TileSprite4 {
    public byte[] frameTable;
    public byte frameCount;
    public boolean halfRate;
    public boolean west, north, east, south;
    public boolean hasCornerA, hasCornerB, hasCornerC, hasCornerD;
    public byte[] cellIndex = new byte[4];
    public Image image;

    public int frame;

    static {
        MultiME.classLoaded("na");
    }

    public TileSprite4(byte[] data, int offset, int length) {
        // The low four bits give frameCount - 1, so 1 to 16 frames, and bit 0x10 sets halfRate;
        // the byte at offset + 1 is skipped. With header 0x13 there are 4 frames and 80 table
        // bytes, and the image starts at offset + 82.
        frameCount = (byte)((data[offset] & 15) + 1);
        halfRate = (data[offset] & 16) >= 16;

        frameTable = new byte[20 * frameCount];
        System.arraycopy(data, offset + 2, frameTable, 0, 20 * frameCount);

        int imageStart = offset + 2 + 20 * frameCount;
        image = Image.createImage(data, imageStart, length - (imageStart - offset));
    }

    public final void draw(Graphics g, int x, int y, byte mask, int tick) {
        // The frame advances every 4 ticks, or every 2 ticks when halfRate is set.
        int f = (!this.halfRate) ? (tick >> 2) : (tick >> 1);
        this.west   = (mask & 0x01) > 0;
        this.north  = (mask & 0x02) > 0;
        this.east   = (mask & 0x04) > 0;
        this.south  = (mask & 0x08) > 0;
        this.hasCornerA = (mask & 0x10) > 0;
        this.hasCornerB = (mask & 0x20) > 0;
        this.hasCornerC = (mask & 0x40) > 0;
        this.hasCornerD = (mask & 0x80) > 0;
        // Quadrant q uses slot 12 + q when both of its tested bits are set, 4 + q or 8 + q when
        // only one is, 16 + q when neither is but its corner bit is, and q otherwise. Quadrants 0
        // to 3 test north/west, east/west, north/south and east/south.
        if (this.north && this.west) {
            this.cellIndex[0] = 12;
        } else if (this.north && !this.west) {
            this.cellIndex[0] = 4;
        } else if (!this.north && this.west) {
            this.cellIndex[0] = 8;
        } else if (!this.north && !this.west && this.hasCornerA) {
            this.cellIndex[0] = 16;
        } else {
            this.cellIndex[0] = 0;
        }

        if (this.east && this.west) {
            this.cellIndex[1] = 13;
        } else if (this.east && !this.west) {
            this.cellIndex[1] = 5;
        } else if (!this.east && this.west) {
            this.cellIndex[1] = 9;
        } else if (!this.east && !this.west && this.hasCornerB) {
            this.cellIndex[1] = 17;
        } else {
            this.cellIndex[1] = 1;
        }

        if (this.north && this.south) {
            this.cellIndex[2] = 14;
        } else if (this.north && !this.south) {
            this.cellIndex[2] = 6;
        } else if (!this.north && this.south) {
            this.cellIndex[2] = 10;
        } else if (!this.north && !this.south && this.hasCornerC) {
            this.cellIndex[2] = 18;
        } else {
            this.cellIndex[2] = 2;
        }

        if (this.east && this.south) {
            this.cellIndex[3] = 15;
        } else if (this.east && !this.south) {
            this.cellIndex[3] = 7;
        } else if (!this.east && this.south) {
            this.cellIndex[3] = 11;
        } else if (!this.east && !this.south && this.hasCornerD) {
            this.cellIndex[3] = 19;
        } else {
            this.cellIndex[3] = 3;
        }

        this.frame = (this.frameCount > 0) ? (f % this.frameCount) : 0;
        g.setClip(x, y, 8, 8);
        // Anchor 20 is TOP | LEFT. Shifting the image left by eight times the table value brings
        // that cell into the clip. For tick 37 with 4 frames and no halfRate, frame is 1, and mask
        // 0x03 reads frameTable[32]. The clip is left on the last quadrant.
        g.drawImage(this.image, x - (frameTable[frame * 20 + this.cellIndex[0]] << 3), y, 20);
        g.setClip(x + 8, y, 8, 8);
        g.drawImage(this.image, x + 8 - (frameTable[frame * 20 + this.cellIndex[1]] << 3), y, 20);
        g.setClip(x, y + 8, 8, 8);
        g.drawImage(this.image, x - (frameTable[frame * 20 + this.cellIndex[2]] << 3), y + 8, 20);
        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(this.image, x + 8 - (frameTable[frame * 20 + this.cellIndex[3]] << 3), y + 8, 20);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("na");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
