package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteFrame10 {
    public byte[] tileTable;
    public byte frameCount;
    public boolean compact;
    public Image image;
    public byte[] corners;
    public boolean leftSet;
    public boolean rightSet;
    public boolean topSet;
    public boolean bottomSet;
    public boolean centerSet;
    public boolean innerSet;
    public boolean outerSet;
    public boolean fullSet;
    public int frame;

    //============static initializer
    static {
        MultiME.classLoaded("qq");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qq");

    }

    public static void staticSuperCleaningRoutine() {

    }

    public SpriteFrame10(byte[] data, int offset, int length) {
        this.corners = new byte[4];
        this.frameCount = (byte) ((data[offset] & 15) + 1);
        this.compact = (data[offset] & 16) >= 16;
        this.tileTable = new byte[20 * this.frameCount];
        System.arraycopy(data, offset + 2, this.tileTable, 0, 20 * this.frameCount);
        this.image = Image.createImage(data, offset + 20 * this.frameCount + 2, length - (2 + 20 * this.frameCount));
    }

    // Draws a 16x16 tile as four 8x8 quadrants, each picked from the tile table by the neighbour flags.
    public final void draw(Graphics graphics, int x, int y, byte flags, int tick) {
        int step;
        if (!this.compact) {
            step = tick >> 2;
        } else {
            step = tick >> 1;
        }

        this.leftSet = (flags & 1) > 0;
        this.rightSet = (flags & 2) > 0;
        this.topSet = (flags & 4) > 0;
        this.bottomSet = (flags & 8) > 0;
        this.centerSet = (flags & 16) > 0;
        this.innerSet = (flags & 32) > 0;
        this.outerSet = (flags & 64) > 0;
        this.fullSet = (flags & 128) > 0;
        if (this.rightSet && this.leftSet) {
            this.corners[0] = 12;
        } else if (this.rightSet && !this.leftSet) {
            this.corners[0] = 4;
        } else if (!this.rightSet && this.leftSet) {
            this.corners[0] = 8;
        } else if (!this.rightSet && !this.leftSet && this.centerSet) {
            this.corners[0] = 16;
        } else {
            this.corners[0] = 0;
        }

        if (this.topSet && this.leftSet) {
            this.corners[1] = 13;
        } else if (this.topSet && !this.leftSet) {
            this.corners[1] = 5;
        } else if (!this.topSet && this.leftSet) {
            this.corners[1] = 9;
        } else if (!this.topSet && !this.leftSet && this.innerSet) {
            this.corners[1] = 17;
        } else {
            this.corners[1] = 1;
        }

        if (this.rightSet && this.bottomSet) {
            this.corners[2] = 14;
        } else if (this.rightSet && !this.bottomSet) {
            this.corners[2] = 6;
        } else if (!this.rightSet && this.bottomSet) {
            this.corners[2] = 10;
        } else if (!this.rightSet && !this.bottomSet && this.outerSet) {
            this.corners[2] = 18;
        } else {
            this.corners[2] = 2;
        }

        if (this.topSet && this.bottomSet) {
            this.corners[3] = 15;
        } else if (this.topSet && !this.bottomSet) {
            this.corners[3] = 7;
        } else if (!this.topSet && this.bottomSet) {
            this.corners[3] = 11;
        } else if (!this.topSet && !this.bottomSet && this.fullSet) {
            this.corners[3] = 19;
        } else {
            this.corners[3] = 3;
        }

        this.frame = this.frameCount > 0 ? step % this.frameCount : 0;
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(this.image, x - (this.tileTable[this.frame * 20 + this.corners[0]] << 3), y, 20);
        graphics.setClip(x + 8, y, 8, 8);
        graphics.drawImage(this.image, x + 8 - (this.tileTable[this.frame * 20 + this.corners[1]] << 3), y, 20);
        graphics.setClip(x, y + 8, 8, 8);
        graphics.drawImage(this.image, x - (this.tileTable[this.frame * 20 + this.corners[2]] << 3), y + 8, 20);
        graphics.setClip(x + 8, y + 8, 8, 8);
        graphics.drawImage(this.image, x + 8 - (this.tileTable[this.frame * 20 + this.corners[3]] << 3), y + 8, 20);
    }

}
