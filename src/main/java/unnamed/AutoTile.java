/*
 * Loads an animated tile from a packed byte block and draws it at any position as four 8x8
 * quarters. The constructor reads a header byte, a table of 20 column numbers per frame and an
 * embedded image. draw turns an eight-bit neighbour mask and a global tick into a frame and one
 * table entry per quarter. It then blits the matching 8-pixel column of the image into each
 * clipped quarter. The flag fields and cellIndices are scratch state that every draw call
 * overwrites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AutoTile {
    /**
     * Twenty bytes per frame; entry frame*20+k is a column number in the image, multiplied by 8 to
     * get the pixel shift.
     */
    public byte[] offsets;
    public byte frameCount;
    public boolean wide;
    public boolean leftSet;
    public boolean upSet;
    public boolean downSet;
    public boolean rightSet;
    public boolean aSet;
    public boolean bSet;
    public boolean cSet;
    public boolean dSet;
    public byte[] cellIndices = new byte[4];
    public int frame;
    public Image image;

    public AutoTile(byte[] data, int offset, int len) {
        // The low four bits of the header give 1 to 16 frames, and bit 4 marks a wide tile, which
        // animates twice as fast; the byte after the header is skipped.
        frameCount = (byte) ((data[offset] & 15) + 1);
        wide = (data[offset] & 16) >= 16;
        offsets = new byte[frameCount * 20];
        System.arraycopy(data, offset + 2, offsets, 0, frameCount * 20);
        // The image data is whatever follows the offset table, up to len bytes from offset.
        image = Image.createImage(data, offset + frameCount * 20 + 2, len - (frameCount * 20 + 2));
    }

    // Draws the tile as four 8x8 quarters chosen from the neighbour flags
    public final void draw(Graphics g, int x, int y, byte edgeFlags, int tick) {
        int frameTick;
        // Wide tiles change frame every 2 ticks, others every 4.
        if (!wide) {
            frameTick = tick >> 2;
        } else {
            frameTick = tick >> 1;
        }

        leftSet = (edgeFlags & 1) > 0;
        upSet = (edgeFlags & 2) > 0;
        downSet = (edgeFlags & 4) > 0;
        rightSet = (edgeFlags & 8) > 0;
        aSet = (edgeFlags & 16) > 0;
        bSet = (edgeFlags & 32) > 0;
        cSet = (edgeFlags & 64) > 0;
        dSet = (edgeFlags & 128) > 0;
        // Each quarter picks from five groups of four table entries: 12-15 when both its
        // orthogonal flags are set, 4-7 for only the up/down flag, 8-11 for only the left/right
        // flag, 16-19 when neither is set but its diagonal flag is, and 0-3 otherwise. Example:
        // edgeFlags 0x12 sets upSet and aSet, so quarter 0 takes 4 because the up-only case is
        // tested before the diagonal one.
        if (upSet && leftSet) {
            cellIndices[0] = 12;
        } else if (upSet && !leftSet) {
            cellIndices[0] = 4;
        } else if (!upSet && leftSet) {
            cellIndices[0] = 8;
        } else if (!upSet && !leftSet && aSet) {
            cellIndices[0] = 16;
        } else {
            cellIndices[0] = 0;
        }

        if (downSet && leftSet) {
            cellIndices[1] = 13;
        } else if (downSet && !leftSet) {
            cellIndices[1] = 5;
        } else if (!downSet && leftSet) {
            cellIndices[1] = 9;
        } else if (!downSet && !leftSet && bSet) {
            cellIndices[1] = 17;
        } else {
            cellIndices[1] = 1;
        }

        if (upSet && rightSet) {
            cellIndices[2] = 14;
        } else if (upSet && !rightSet) {
            cellIndices[2] = 6;
        } else if (!upSet && rightSet) {
            cellIndices[2] = 10;
        } else if (!upSet && !rightSet && cSet) {
            cellIndices[2] = 18;
        } else {
            cellIndices[2] = 2;
        }

        if (downSet && rightSet) {
            cellIndices[3] = 15;
        } else if (downSet && !rightSet) {
            cellIndices[3] = 7;
        } else if (!downSet && rightSet) {
            cellIndices[3] = 11;
        } else if (!downSet && !rightSet && dSet) {
            cellIndices[3] = 19;
        } else {
            cellIndices[3] = 3;
        }

        // Example: tick 10 on a narrow tile gives frameTick 2, and with 3 frames that is frame 2,
        // using table entries 40 to 59. The constructor always sets at least 1 frame, so the guard
        // only matters if frameCount is changed later.
        frame = frameCount > 0 ? frameTick % frameCount : 0;
        // Each quarter is clipped to its own 8x8 cell and the whole image is shifted left by
        // column*8 so only that column shows; anchor 20 is TOP|LEFT. The clip stays on the last
        // quarter afterwards.
        g.setClip(x, y, 8, 8);
        g.drawImage(image, x - (offsets[frame * 20 + cellIndices[0]] << 3), y, 20);
        g.setClip(x + 8, y, 8, 8);
        g.drawImage(image, x + 8 - (offsets[frame * 20 + cellIndices[1]] << 3), y, 20);
        g.setClip(x, y + 8, 8, 8);
        g.drawImage(image, x - (offsets[frame * 20 + cellIndices[2]] << 3), y + 8, 20);
        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(image, x + 8 - (offsets[frame * 20 + cellIndices[3]] << 3), y + 8, 20);
    }

    /**
     * Repeats the static initializer's registration with MultiME.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dz");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("dz");
    }
}
