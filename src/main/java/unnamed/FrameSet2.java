/*
 * Parses a packed byte record into an index table, frames made of 5-byte part records, and
 * sequences of frame numbers, then draws one frame of a sequence per call. draw picks the frame
 * from the tick, and drawFrame resolves each part to a sprite through indexTable and
 * Character.getSprite and draws it relative to the given point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FrameSet2 {
    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("fe");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fe");
    }

    /**
     * array[1] holds the index count b, then b little-endian 16-bit values follow from byte 2;
     * from 2 + 2b come a frame count, each frame as a part count and 5 bytes per part, then a
     * sequence count, each sequence as a length and its bytes. n2 is the cursor relative to that
     * start.
     */
    public FrameSet2(final int n, final byte[] array) {
        int n2 = 0;
        final byte b = array[1];
        this.indexTable = new short[b];
        for (int i = 0; i < b; ++i) {
            this.indexTable[i] = (short) ((array[2 + i * 2] & 0xFF) + ((array[2 + i * 2 + 1] & 0xFF) << 8));
        }

        final int n3 = 2 + 2 * b;
        ++n2;

        this.frames = new byte[array[n2 - 1 + n3]][];
        for (int j = 0; j < this.frames.length; ++j) {
            ++n2;

            this.frames[j] = new byte[array[n2 - 1 + n3] * 5];
            System.arraycopy(array, n3 + n2, this.frames[j], 0, array[n2 - 1 + n3] * 5);
            n2 += array[n2 - 1 + n3] * 5;
        }

        ++n2;

        this.sequences = new byte[array[n2 - 1 + n3]][];
        for (int k = 0; k < this.sequences.length; ++k) {
            ++n2;

            this.sequences[k] = new byte[array[n2 - 1 + n3]];
            System.arraycopy(array, n3 + n2, this.sequences[k], 0, array[n2 - 1 + n3]);
            n2 += this.sequences[k].length;
        }

        this.maxDuration = this.computeMaxDuration();
    }

    /**
     * Uses frame 1 when there is more than one frame, else frame 0, and returns the largest byte
     * 3, the upward offset drawFrame applies; starting from 0 keeps the result non-negative.
     */
    private short computeMaxDuration() {
        byte b = 0;
        int n;
        if (this.frames.length > 1) {
            n = 1;
        } else {
            n = 0;
        }

        for (int i = 0; i < this.frames[n].length; i += 5) {
            if (b < this.frames[n][i + 3]) {
                b = this.frames[n][i + 3];
            }
        }

        return (short) b;
    }

    private void drawFrame(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4) {
        SpriteSheet spriteSheet = null;
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        for (int i = 0; i < this.frames[n3].length; i += 5) {
            // Part bytes: 0 is the indexTable slot, 1 and 4 go to the sprite's draw, 2 is added to
            // x and 3 subtracted from y.
            final int n6 = this.frames[n3][i] & 255;
            final int n7 = n + this.frames[n3][i + 2];
            final int n8 = n2 - this.frames[n3][i + 3];
            // Values of 100 and above are sprite ids themselves; smaller ones index the caller's
            // array, and the part is skipped when that array is null.
            if (this.indexTable[n6] >= 100) {
                spriteSheet = Character.getSprite(this.indexTable[n6]);
            } else if (array != null) {
                spriteSheet = Character.getSprite(array[this.indexTable[n6]]);
            }

            if (spriteSheet != null) {
                spriteSheet.draw(graphics, n7, n8, this.frames[n3][i + 1], this.frames[n3][i + 4]);
                spriteSheet = null;
            }
        }
    }

    public final void draw(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4) {
        try {
            final byte[] array2 = this.sequences[n3];
            if (array2.length > 0) {
                // For sequence {3, 4} and tick 5, frame 4 is drawn; any out-of-range index ends in
                // the caught exception and draws nothing.
                this.drawFrame(graphics, array, n, n2, array2[n4 % array2.length], n4);
            }
        } catch (Exception ex) {
        }
    }

    public short[] indexTable;
    public byte[][] frames;
    public byte[][] sequences;
    public short maxDuration;
}
