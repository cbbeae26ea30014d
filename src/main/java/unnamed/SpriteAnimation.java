/*
 * Parses a packed animation description into image ids, frames made of 5-byte part records, and
 * sequences of frame indexes. It then draws one frame of a chosen sequence at a given time. draw
 * picks the frame by time, and drawParts resolves each part's sheet through BattleActor and draws
 * it. The constructor also derives maxDelay from the frame records.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SpriteAnimation {
    public short[] imageIds;
    public short maxDelay;
    public byte[][] frameParts;
    public byte[][] sequences;

    static {
        MultiME.classLoaded("kp");
    }

    public SpriteAnimation(int animIndex, byte[] data) {
        // Byte 0 is not read; byte 1 holds the image count, and the 16-bit ids start at byte 2.
        int pos = 0;
        byte imageCount = data[pos + 1];
        this.imageIds = new short[imageCount];

        for (int i = 0; i < imageCount; ++i) {
            pos = 2 + i * 2;
            // The ids are little-endian: bytes 0x34 then 0x12 give 0x1234.
            this.imageIds[i] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
        }

        pos = 2 + imageCount * 2;
        byte framePartCount = data[pos];
        ++pos;
        this.frameParts = new byte[framePartCount][];

        for (int i = 0; i < this.frameParts.length; ++i) {
            byte partCount = data[pos];
            ++pos;
            // Each frame is a count byte followed by that many 5-byte part records.
            this.frameParts[i] = new byte[partCount * 5];
            System.arraycopy(data, pos, this.frameParts[i], 0, partCount * 5);
            pos += partCount * 5;
        }

        byte seqCount = data[pos];
        ++pos;
        this.sequences = new byte[seqCount][];

        for (int i = 0; i < this.sequences.length; ++i) {
            byte seqLen = data[pos];
            ++pos;
            this.sequences[i] = new byte[seqLen];
            System.arraycopy(data, pos, this.sequences[i], 0, seqLen);
            pos += seqLen;
        }

        this.maxDelay = this.computeMaxDelay();
    }

    private short computeMaxDelay() {
        byte maxVal = 0;
        byte framePartIndex = 0;

        // Frame 1 is used when there is more than one frame, otherwise frame 0; the result is the
        // largest byte at offset 3 of its records, never below 0.
        if (this.frameParts.length <= 1) {
            framePartIndex = 0;
        } else {
            framePartIndex = 1;
        }

        for (int i = 0; i < this.frameParts[framePartIndex].length; i += 5) {
            if (maxVal < this.frameParts[framePartIndex][i + 3]) {
                maxVal = this.frameParts[framePartIndex][i + 3];
            }
        }

        return (short)maxVal;
    }

    private void drawParts(Graphics g, int[] imageMap, int baseY, int baseX, int frameIndex, int t) {
        SpriteSheet4 sprite = null;
        g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
        int drawPos = 0;

        for (int partIdx = 0; partIdx < this.frameParts[frameIndex].length; partIdx += 5) {
            int y;
            y = baseY + this.frameParts[frameIndex][partIdx + 2];
            int x = baseX - this.frameParts[frameIndex][partIdx + 3];
            // Offset 0 is an unsigned image slot. Ids of 100 or more name a sheet directly, while
            // smaller ids are remapped through imageMap, and with a null map the part is skipped.
            int imageIdx = this.frameParts[frameIndex][partIdx] & 255;
            if (this.imageIds[imageIdx] >= 100) {
                sprite = BattleActor.getSheet(this.imageIds[imageIdx]);
            } else if (imageMap != null) {
                sprite = BattleActor.getSheet(imageMap[this.imageIds[imageIdx]]);
            }

            if (sprite != null) {
                sprite.drawFrame(g, y, x, this.frameParts[frameIndex][partIdx + 1], this.frameParts[frameIndex][partIdx + 4]);
                // Reset so that a part whose sheet is not resolved does not redraw the previous
                // part's sheet.
                sprite = null;
            }
        }
    }

    public final void draw(Graphics g, int[] imageIds, int x, int y, int seq, int time) {
        try {
            if (this.sequences[seq].length > 0) {
                // The entry is chosen by time modulo the sequence length, e.g. length 4 and time
                // 10 give entry 2; any exception, such as from a bad index, just skips drawing.
                this.drawParts(g, imageIds, x, y, this.sequences[seq][time % this.sequences[seq].length], time);
            }
        } catch (Exception e) {
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("kp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
