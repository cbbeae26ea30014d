/*
 * Decodes an animation from bytes into part image ids, layers of placed parts and per-frame lists
 * of layer indices. draw then renders one chosen layer, fetching each part's image through
 * Actor3.getFrame and ImageFrames.drawFrame. The constructor must finish before drawing, and draw
 * hides any exception, so bad indices just draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SpriteFrame {
    public short[] frameIds;
    /**
     * Each layer is a run of 5-byte segments: part index, region index, signed x offset, signed y
     * offset, transform.
     */
    public byte[][] layers;
    /**
     * One list per frame, holding indices into layers.
     */
    public byte[][] frameLayers;
    public short maxOffset;
    
    public SpriteFrame(final int action, final byte[] data) {
        final byte frameCount = data[1];
        this.frameIds = new short[frameCount];
        // Ids are little-endian 16-bit values, two bytes each, read from byte 2 onward.
        for (int i = 0; i < frameCount; ++i) this.frameIds[i] = (short)((data[2 + i * 2] & 0xFF) + ((data[2 + i * 2 + 1] & 0xFF) << 8));
        int nextPos = 2 + 2 * frameCount;
        byte layerCount = data[nextPos++];
        this.layers = new byte[layerCount][];
        for (int part = 0; part < this.layers.length; ++part) {
            final byte segmentCount = data[nextPos++];
            this.layers[part] = new byte[segmentCount * 5];
            System.arraycopy(data, nextPos, this.layers[part], 0, segmentCount * 5);
            nextPos += segmentCount * 5;
        }
        layerCount = data[nextPos++];
        this.frameLayers = new byte[layerCount][];
        for (int frame = 0; frame < this.frameLayers.length; ++frame) {
            layerCount = data[nextPos++];
            this.frameLayers[frame] = new byte[layerCount];
            System.arraycopy(data, nextPos, this.frameLayers[frame], 0, layerCount);
            nextPos += layerCount;
        }
        this.maxOffset = this.computeMaxOffset();
    }
    
    
    private short computeMaxOffset() {
        byte maxOffset = 0;
        // Uses the second layer when there is more than one, otherwise the first, so at least one
        // layer must exist; starting from zero means only positive y offsets count.
        final int n = (this.layers.length > 1) ? 1 : 0;
        for (int j = 0; j < this.layers[n].length; j += 5) {
            if (maxOffset < this.layers[n][j + 3]) {
                maxOffset = this.layers[n][j + 3];
            }
        }
        return maxOffset;
    }
    
    private void drawLayer(final Graphics g, final int[] array, final int x, final int y, final int index, final int mode) {
        ImageFrames source = null;
        // Resets the clip to the full screen so that an earlier clip cannot cut parts off.
        g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        for (int i = 0; i < this.layers[index].length; i += 5) {
            final int partId = this.layers[index][i] & 0xFF;
            final int offX = x + this.layers[index][i + 2];
            // The y offset is subtracted, so a positive offset moves the part up: y 100 with
            // offset 12 draws at 88.
            final int offY = y - this.layers[index][i + 3];
            // Ids of 100 or more name an image directly; smaller ids are slots in the caller's
            // array, and when that array is null such parts are skipped.
            if (this.frameIds[partId] >= 100) {
                source = Actor3.getFrame(this.frameIds[partId]);
            } else if (array != null) {
                source = Actor3.getFrame(array[this.frameIds[partId]]);
            }
            if (source != null) {
                source.drawFrame(g, offX, offY, this.layers[index][i + 1], this.layers[index][i + 4]);
                // Cleared so that a later segment skipped for a null array cannot redraw this
                // image.
                source = null;
            }
        }
    }

    public final void draw(final Graphics g, final int[] array, final int n, final int n2, final int n3, final int n4) {
        try {
            if (this.frameLayers[n3].length > 0) {
                // n3 picks the frame and n4 cycles through that frame's layer list: with 3
                // entries, n4 = 7 uses entry 1.
                this.drawLayer(g, array, n, n2, this.frameLayers[n3][n4 % this.frameLayers[n3].length], n4);
            }
        }
        catch (Exception ex) {}
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("iu");
    }

    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("iu");
    }
}
