package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet3 {

    public short[] regions;
    public byte frameCount;
    public byte[][] frames;
    public int frameSize;
    public Image image;

    /**
     * Byte 2 is the region count b, followed by 4*b unsigned bytes (x, y, width, height per
     * region) and then a frame count. If the count is positive, a little-endian 16-bit frame size
     * and that many frame blocks follow. Everything after that is decoded as the image, so b = 2
     * puts the frame count at byte 11.
     */
    public SpriteSheet3(final int n, final byte[] array) {
        this.image = null;
        final byte b = array[2];
        this.regions = new short[b * 4];
        for (int i = 0; i < b * 4; ++i) {
            this.regions[i] = (short) (array[3 + i] & 0xFF);
        }
        int n2 = 3 + b * 4;
        this.frameCount = array[n2];
        ++n2;
        if (this.frameCount > 0) {
            this.frameSize = (array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8);
            n2 += 2;
            this.frames = new byte[this.frameCount][];
            for (int j = 0; j < this.frameCount; ++j) {
                this.frames[j] = new byte[this.frameSize];
                System.arraycopy(array, n2, this.frames[j], 0, this.frameSize);
                n2 += this.frameSize;
            }
        }
        this.image = Image.createImage(array, n2, array.length - n2);
    }

    public final void drawRegionFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.drawRegion(this.image, this.regions[n3 * 4], this.regions[n3 * 4 + 1], this.regions[n3 * 4 + 2], this.regions[n3 * 4 + 3], n4, n, n2, 20);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {}

    static {
        MultiME.classLoaded("k");
    }
}
