/*
 * Builds an image-backed sprite sheet from a byte array holding a region table, optional palettes,
 * and image data that Image.createImage decodes from the remaining bytes. drawFrame draws one
 * region at a point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteSheet2 {
    public Image image;
    public short[] regions;
    public byte paletteCount;
    public int paletteSize;
    public byte[][] palettes;
    static { MultiME.classLoaded("ha"); }
    public SpriteSheet2(final int colors, final byte[] src) {
        this.image = null;
        int i;
        final byte regionCount = src[2];
        i = 3;
        // Four unsigned bytes per region give x, y, width and height, each from 0 to 255.
        this.regions = new short[regionCount << 2];
        int j;
        for (j = 0; j < regionCount << 2; j++) {
            this.regions[j] = (short)(src[j + i] & 0xFF);
        }
        i += regionCount << 2;
        this.paletteCount = src[i++];
        if (this.paletteCount > 0) {
            // Palette size is a little-endian 16-bit value; every palette gets that many bytes.
            this.paletteSize = (src[i] & 0xFF) + ((src[i + 1] & 0xFF) << 8);
            i += 2;
            this.palettes = new byte[this.paletteCount][];
            j = 0;
            while (j < this.paletteCount) {
                this.palettes[j] = new byte[this.paletteSize];
                System.arraycopy(src, i, palettes[j], 0, this.paletteSize);
                i += this.paletteSize;
                j++;
            }
        }
        this.image = Image.createImage(src, i, src.length - i);
    }
    public final void drawFrame(final Graphics g, final int x, final int y, final int frame, final int flip) {
        // Frame 2 reads regions 8 to 11; anchor 20 is TOP plus LEFT, so x and y place the region's
        // top-left corner.
        g.drawRegion(this.image, this.regions[frame * 4], this.regions[frame * 4 + 1], this.regions[frame * 4 + 2], this.regions[frame * 4 + 3], flip, x, y, 20);
    }
    public static void staticClinitSuperClone() { MultiME.classLoaded("ha"); }
    public static void staticSuperCleaningRoutine() {}
}
