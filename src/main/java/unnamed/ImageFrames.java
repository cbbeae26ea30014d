/*
 * Parses a packed byte array into a sprite sheet: a table of source rectangles, optional
 * fixed-size raw frame blocks, and an image decoded from the bytes that remain. drawFrame copies
 * one of those rectangles from the image to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ImageFrames {
    public Image image = null;
    /**
     * Four unsigned entries per region (source x, y, width, height), each limited to 0..255 by the
     * one-byte encoding.
     */
    public short[] regions;
    public int frameSize;
    public byte frameCount;
    public byte[][] frames;
    
    public ImageFrames(final int id, final byte[] data) {
        final byte regionCount = data[2];
        this.regions = new short[regionCount * 4];
        for (int i = 0; i < regionCount * 4; ++i) this.regions[i] = (short)(data[3 + i] & 0xFF);
        int offset = 3 + regionCount * 4;
        this.frameCount = data[offset];
        ++offset;
        if (this.frameCount > 0) {
            // Little-endian 16-bit size: bytes 0x10, 0x01 give 16 + 256 = 272.
            this.frameSize = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
            offset += 2;
            this.frames = new byte[this.frameCount][];
            for (int j = 0; j < this.frameCount; ++j) {
                this.frames[j] = new byte[this.frameSize];
                System.arraycopy(data, offset, this.frames[j], 0, this.frameSize);
                offset += this.frameSize;
            }
        }
        // Image data starts right after the last frame block, so the counts and sizes must match
        // the data exactly.
        this.image = Image.createImage(data, offset, data.length - offset);
    }
    
    public final void drawFrame(final Graphics g, final int x, final int y, final int index, final int transform) {
        g.drawRegion(this.image, this.regions[index * 4], this.regions[index * 4 + 1], this.regions[index * 4 + 2], this.regions[index * 4 + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("iv");
    }

    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("iv");
    }
}
