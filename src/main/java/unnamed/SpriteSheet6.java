/*
 * Parses one byte array into region rectangles, optional fixed-size frame blobs and an embedded
 * image, then draws one region per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet6 {
    public short[] regions;
    public int frameBytes;
    public byte frameCount;
    public Image image;
    public byte[][] frameData;

    static {
        MultiME.classLoaded("qb");
    }

    public SpriteSheet6(final int id, final byte[] data) {
        super();
        this.image = null;
        // Bytes 0 and 1 are skipped; byte 2 counts regions, each four unsigned bytes that draw
        // uses as x, y, width and height.
        byte regionCount = data[2];
        this.regions = new short[regionCount * 4];
        for(int i = 0; i < regionCount * 4; ++i) {
            this.regions[i] = (short)(data[3 + i] & 0xFF);
        }

        int pos = 3 + regionCount * 4;
        this.frameCount = data[pos++];
        // A positive frame count is followed by a little-endian per-frame size, e.g. bytes 0x10
        // 0x01 give 272 bytes per frame.
        if(this.frameCount > 0) {
            this.frameBytes = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
            pos += 2;
            this.frameData = new byte[this.frameCount][];
            for(int i = 0; i < this.frameData.length; ++i) {
                this.frameData[i] = new byte[this.frameBytes];
                System.arraycopy(data, pos, this.frameData[i], 0, this.frameBytes);
                pos += this.frameBytes;
            }
        }

        // Everything after the frame data is decoded as the image.
        this.image = Image.createImage(data, pos, data.length - pos);
    }

    public final void draw(final Graphics g, final int x, final int y, final int index, final int param) {
        // Anchor 20 is TOP | LEFT, so x, y is the region's top-left corner.
        g.drawRegion(this.image, this.regions[index * 4], this.regions[index * 4 + 1], this.regions[index * 4 + 2], this.regions[index * 4 + 3], param, x, y, 20);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
