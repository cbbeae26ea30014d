/*
 * Decodes a packed byte array into sprite-sheet ids, frames made of positioned parts, and frame
 * sequences, then draws one frame of a sequence. draw picks the frame by counter modulo sequence
 * length, and drawFrame resolves each part's sheet through IconFactory and passes its region and
 * flip to SpriteSheet2.drawFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Animation {
    public short[] frameIds;
    /**
     * Each frame holds five bytes per part: id-table index, sheet region, x offset, upward y
     * offset and transform.
     */
    public byte[][] frames;
    public byte[][] sequences;
    public short maxHeight;
    static { MultiME.classLoaded("gz"); }
    public Animation(final int colors, final byte[] src) {
        int i;
        this.frameIds = new short[src[1]];
        int a = 0;
        for (i = 0; i < frameIds.length; i++) {
            // Ids are little-endian 16-bit values starting at byte 2.
            this.frameIds[i] = (short)((src[2 + i * 2] & 0xFF) + (
                (src[2 + i * 2 + 1] & 0xFF) << 8));
        }
        // Skips the id table: with 3 ids, bytes 2 to 7 are read and i becomes 8.
        i = 2 + i + i;
        this.frames = new byte[src[i]][];
        ++i;
        int j;
        for (j = 0; j < this.frames.length; j++) {
            a = src[i++];
            this.frames[j] = new byte[a * 5];
            System.arraycopy(src, i, this.frames[j], 0, a * 5);
            i += a * 5;
        }
        this.sequences = new byte[src[i++]][];
        // Each sequence is a length byte followed by that many frame numbers.
        for (j = 0; j < this.sequences.length; i += a) { a = src[i++]; sequences[j] = new byte[a]; System.arraycopy(src, i, this.sequences[j], 0, a); j++; }
        this.maxHeight = this.computeMax();
    }
    private short computeMax() {
        int i = 0;
        byte b = 0;
        // Frame 1 is measured when it exists, otherwise frame 0; the result is its largest y
        // offset, never below 0.
        i = ((this.frames.length > 1) ? 1 : 0);
        for (int j = 0; j < this.frames[i].length; j += 5) {
            if (b < this.frames[i][j + 3]) {
                b = this.frames[i][j + 3];
            }
        }
        return b;
    }
    private void drawFrame(final Graphics g, final int[] indices, final int x, final int y, final int frame, final int colors) {
        SpriteSheet2 sheet = null;
        g.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
        int index = 0;
        for (int i = 0; i < this.frames[frame].length; i += 5) {
            index = (this.frames[frame][i] & 0xFF);
            final int x2 = x + this.frames[frame][i + 2];
            final int y2 = y - this.frames[frame][i + 3];
            // Ids of 100 or more name a sheet directly; smaller ids index the caller's table, and
            // with no table the part is skipped.
            if (this.frameIds[index] >= 100) {
                sheet = IconFactory.getSheet(this.frameIds[index]);
            } else if (indices != null) {
                sheet = IconFactory.getSheet(indices[this.frameIds[index]]);
            }
            if (sheet != null) {
                sheet.drawFrame(g, x2, y2, this.frames[frame][i + 1], this.frames[frame][i + 4]);
                sheet = null;
            }
        }
    }
    public final void draw(final Graphics g, final int[] indices, final int x, final int y, final int sequence, final int counter) {
        try {
            // Empty sequences draw nothing, and any exception while drawing is swallowed.
            if (this.sequences[sequence].length > 0) {
                this.drawFrame(g, indices, x, y, this.sequences[sequence][counter % this.sequences[sequence].length], counter);
            }
        } catch (final Exception e) { }
    }
    public static void staticClinitSuperClone() { MultiME.classLoaded("gz"); }
    public static void staticSuperCleaningRoutine() {}
}
