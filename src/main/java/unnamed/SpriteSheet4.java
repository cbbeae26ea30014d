/*
 * Builds a sheet from one byte array that holds frame rectangles, optional palettes and a trailing
 * encoded image. Each drawFrame call draws one rectangle of that image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet4 {
    public Image image = null;
    public byte paletteCount;
    public byte[][] palettes;
    public short[] regions;
    public int paletteSize;

    static {
        MultiME.classLoaded("kq");
    }

    public SpriteSheet4(int imgIndex, byte[] imgData) {
        int pos = 0;
        // Bytes 0 and 1 are not read. Byte 2 gives the frame count, followed by four unsigned
        // bytes per frame: source x, y, width and height.
        byte frameCount = imgData[pos + 2];
        this.regions = new short[frameCount * 4];

        for (int i = 0; i < frameCount * 4; ++i) {
            this.regions[i] = (short)(imgData[pos + 3 + i] & 255);
        }

        pos = pos + 3 + frameCount * 4;
        this.paletteCount = imgData[pos];
        ++pos;
        if (this.paletteCount > 0) {
            // The palette size is 16-bit little-endian; each palette has that size, and the
            // palettes lie back to back.
            this.paletteSize = (imgData[pos] & 255) + ((imgData[pos + 1] & 255) << 8);
            pos += 2;
            this.palettes = new byte[this.paletteCount][];

            for (int i = 0; i < this.palettes.length; ++i) {
                this.palettes[i] = new byte[this.paletteSize];
                System.arraycopy(imgData, pos, this.palettes[i], 0, this.paletteSize);
                pos += this.paletteSize;
            }
        }

        // All bytes after the palettes are passed to Image.createImage as the image.
        this.image = Image.createImage(imgData, pos, imgData.length - pos);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int frame, int palIndex) {
        // palIndex is passed as the drawRegion transform, and anchor 20 is TOP | LEFT.
        graphics.drawRegion(this.image, this.regions[frame * 4], this.regions[frame * 4 + 1], this.regions[frame * 4 + 2], this.regions[frame * 4 + 3], palIndex, x, y, 20);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("kq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
