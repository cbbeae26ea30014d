/*
 * Decodes an animated 16x16 tile from a byte block and draws it as four 8x8 quarters. Each quarter
 * picks one of 20 slots per frame according to a border bit mask. The constructor fixes the frame
 * count, the speed, the per-frame slot table and the tile strip image. draw recomputes the border
 * flags and the four slots on every call, so those fields reflect only the last draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TileSprite3 {
    public byte frameCount; // 帧数
    public byte[] tileIndexes;
    public byte[] cornerTiles = new byte[4]; // 四个角的tile index
    public int frame; // 当前帧
    public Image image;
    public boolean flipped; // 为真时两帧更新一次动画
    public boolean topEdge; // 上边缘
    public boolean leftEdge; // 左边缘
    public boolean rightEdge; // 右边缘
    public boolean bottomEdge; // 下边缘
    public boolean topLeftCorner; // 左上角缘
    public boolean topRightCorner; // 右上角缘
    public boolean bottomLeftCorner; // 左下角缘
    public boolean bottomRightCorner; // 右下角缘
    
    /**
     * Layout at pos: a header byte (low nibble is frames minus one, bit 0x10 selects the faster
     * rate), one byte this constructor skips, 20 slot bytes per frame, then image data for the
     * rest of length. Example: header 0x12 gives 3 frames at the faster rate, 60 slot bytes, and
     * image data starting at pos+62.
     */
    public TileSprite3(byte[] data, int pos, int length) {
        frameCount = (byte) ((data[pos]&0x0F) + 1);
        flipped = (data[pos]&0x10) >= 16;
        tileIndexes = new byte[20*frameCount];
        System.arraycopy(data, pos + 2, tileIndexes, 0, 20*frameCount);
        image = Image.createImage(data, pos + 2 + 20*frameCount, length - (2 + 20*frameCount));
    }

    /**
     * In borders, bits 1, 2, 4 and 8 are the top, left, right and bottom edges, and 0x10 to 0x80
     * are the four corners. The frame advances every 4 ticks of delay, or every 2 when flipped.
     */
    public final void draw(Graphics g, int dx, int dy, byte borders, int delay) {
        int step;
        if (!flipped) {
            step = (delay >> 2); // 四帧更新一次,为 >>2
        } else {
            step = (delay >> 1); // 两帧更新一次,为 >>1
        }
        
        topEdge = (borders&1) > 0;
        leftEdge = (borders&2) > 0;
        rightEdge = (borders&4) > 0;
        bottomEdge = (borders&8) > 0;
        topLeftCorner = (borders&0x10) > 0;
        topRightCorner = (borders&0x20) > 0;
        bottomLeftCorner = (borders&0x40) > 0;
        bottomRightCorner = (borders&0x80) > 0;

        // For quarter q (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right), the slot is q
        // when no bit applies, 4+q for the side edge only, 8+q for the top or bottom edge only,
        // 12+q for both edges, and 16+q for the corner bit with neither edge. Example: borders
        // 0x03 gives slots 12, 9, 6, 3.
        if (leftEdge && topEdge) {
            cornerTiles[0] = 12;
        }
        else if (leftEdge && !topEdge) {
            cornerTiles[0] = 4;
        }
        else if (!leftEdge && topEdge) {
            cornerTiles[0] = 8;
        }
        else if (!leftEdge && !topEdge && topLeftCorner) {
            cornerTiles[0] = 16;
        }
        else {
            cornerTiles[0] = 0;
        }
        
        if (rightEdge && topEdge) {
            cornerTiles[1] = 13;
        }
        else if (rightEdge && !topEdge) {
            cornerTiles[1] = 5;
        }
        else if (!rightEdge && topEdge) {
            cornerTiles[1] = 9;
        }
        else if (!rightEdge && !topEdge && topRightCorner) {
            cornerTiles[1] = 17;
        }
        else {
            cornerTiles[1] = 1;
        }
        
        if (leftEdge && bottomEdge) {
            cornerTiles[2] = 14;
        }
        else if (leftEdge && !bottomEdge) {
            cornerTiles[2] = 6;
        }
        else if (!leftEdge && bottomEdge) {
            cornerTiles[2] = 10;
        }
        else if (!leftEdge && !bottomEdge && bottomLeftCorner) {
            cornerTiles[2] = 18;
        }
        else {
            cornerTiles[2] = 2;
        }
        
        if (rightEdge && bottomEdge) {
            cornerTiles[3] = 15;
        }
        else if (rightEdge && !bottomEdge) {
            cornerTiles[3] = 7;
        }
        else if (!rightEdge && bottomEdge) {
            cornerTiles[3] = 11;
        }
        else if (!rightEdge && !bottomEdge && bottomRightCorner) {
            cornerTiles[3] = 19;
        }
        else {
            cornerTiles[3] = 3;
        }
        
        // The constructor makes frameCount at least 1. Example: delay 10 at the normal rate gives
        // step 2, and with 3 frames that is frame 2.
        frame = frameCount > 0 ? step % frameCount : 0;
        
        // Each clip exposes one 8x8 quarter. Shifting the strip left by the slot's tile value
        // times 8 brings that tile under it, drawn with the top-left anchor 0x14. The clip is left
        // on the bottom-right quarter after the call.
        g.setClip(dx, dy, 8, 8);
        g.drawImage(image, dx - (tileIndexes[frame*20 + cornerTiles[0]] << 3), dy, 0x14);
        
        g.setClip(dx + 8, dy, 8, 8);
        g.drawImage(image, dx + 8 - (tileIndexes[frame*20 + cornerTiles[1]] << 3), dy, 0x14);
        
        g.setClip(dx, dy + 8, 8, 8);
        g.drawImage(image, dx - (tileIndexes[frame*20 + cornerTiles[2]] << 3), dy + 8, 0x14);
        
        g.setClip(dx + 8, dy + 8, 8, 8);
        g.drawImage(image, dx + 8 - (tileIndexes[frame*20 + cornerTiles[3]] << 3), dy + 8, 0x14);
    }
    
    static { MultiME.classLoaded("jk"); }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jk");
    }

    public static void staticSuperCleaningRoutine() {}
}
