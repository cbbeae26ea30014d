/*
 * Parses one packed byte array into sprite ids, frames of five-byte parts and cycles of frame
 * indices, reading all three with one running offset. draw picks a frame through a cycle, and
 * drawFrame resolves each part's sprite through Actor.createSprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SpriteSequence {
    public byte[][] cycles;
    public short height;
    public short[] spriteIds;
    public byte[][] frames;

    static {
        MultiME.classLoaded("qa");
    }

    /**
     * Byte 0 is not read; byte 1 is the sprite count, followed by that many two-byte little-endian
     * ids.
     */
    public SpriteSequence(final int id, final byte[] data) {
        byte spriteCount = data[1];
        this.spriteIds = new short[spriteCount];
        for(int i = 0; i < spriteCount; ++i) {
            this.spriteIds[i] = (short)(data[2 + i * 2] & 0xFF);
            this.spriteIds[i] = (short)(this.spriteIds[i] + ((data[2 + i * 2 + 1] & 0xFF) << 8));
        }

        // Frames follow the id table, each a part count then count * 5 bytes; with 3 ids the frame
        // count sits at offset 8.
        int pos = 2 + 2 * spriteCount;
        byte frameCount = data[pos++];
        this.frames = new byte[frameCount][];
        for(int i = 0; i < this.frames.length; ++i) {
            byte partCount = data[pos++];
            this.frames[i] = new byte[partCount * 5];
            System.arraycopy(data, pos, this.frames[i], 0, partCount * 5);
            pos += partCount * 5;
        }

        byte cycleCount = data[pos++];
        this.cycles = new byte[cycleCount][];
        for(int i = 0; i < this.cycles.length; ++i) {
            byte cycleLength = data[pos++];
            this.cycles[i] = new byte[cycleLength];
            System.arraycopy(data, pos, this.cycles[i], 0, cycleLength);
            pos += cycleLength;
        }

        this.height = this.computeMaxDuration();
    }

    /**
     * Takes the largest signed byte at part offset 3 in frame 1, or frame 0 when there is only one
     * frame; starting from 0, the result is never negative.
     */
    private short computeMaxDuration() {
        byte max = 0;
        int frame;
        int offset = 0;
        if(this.frames.length > 1) {
            frame = 1;
        }
        else {
            frame = 0;
        }

        while(offset < this.frames[frame].length) {
            if(max < this.frames[frame][offset + 3]) {
                max = this.frames[frame][offset + 3];
            }

            offset += 5;
        }

        return (short)max;
    }

    private void drawFrame(final Graphics g, final int[] ids, final int x, final int y, final int index, final int direction) {
        int offset = 0;
        SpriteSheet6 sheet = null;
        // The clip is reset to the full screen before any part is drawn.
        g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        while(offset < this.frames[index].length) {
            // Each part holds a slot, a region index, an x offset, a height subtracted from y and
            // a transform.
            int slot = this.frames[index][offset] & 0xFF;
            int partX = x + this.frames[index][offset + 2];
            int partY = y - this.frames[index][offset + 3];
            // Ids of 100 or more name a sprite directly; lower ids index the caller's ids array,
            // and the part is skipped when that array is null.
            if(this.spriteIds[slot] >= 100) {
                sheet = Actor.createSprite(this.spriteIds[slot]);
            }
            else if(ids != null) {
                sheet = Actor.createSprite(ids[this.spriteIds[slot]]);
            }

            if(sheet != null) {
                sheet.draw(g, partX, partY, this.frames[index][offset + 1], this.frames[index][offset + 4]);
                sheet = null;
            }

            offset += 5;
        }
    }

    public final void draw(final Graphics g, final int[] ids, final int x, final int y, final int direction, final int frame) {
        try {
            if(this.cycles[direction].length > 0) {
                // The frame wraps modulo the cycle length, e.g. frame 7 in a 3-entry cycle shows
                // entry 1; any exception skips the draw.
                this.drawFrame(g, ids, x, y, this.cycles[direction][frame % this.cycles[direction].length], frame);
            }
        }
        catch(Exception ignored) {
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qa");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
