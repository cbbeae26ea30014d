/*
 * Draws one 16x16 animated tile as four 8x8 quarters cut from an image whose 8-pixel columns hold
 * the pieces. The constructor unpacks a frame count, a rate flag, 20 column offsets per frame and
 * the image from one record. drawTile decodes a neighbour bitmask into edge and corner flags,
 * picks a piece from 0 to 19 for each quarter, then draws each quarter of the current frame
 * through its own clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AnimatedTile {
    public final void drawTile(final Graphics graphics, final int n, final int n2, final byte b, final int n3) {
        int n4;
        // The frame steps every four ticks, or every two with halfRate set; a tick of 10 gives 2
        // or 5.
        if (!this.halfRate) {
            n4 = n3 >> 2;
        } else {
            n4 = n3 >> 1;
        }

        // Bits 0 to 3 are the top, left, right and bottom edges; bits 4 to 7 are the top-left,
        // top-right, bottom-left and bottom-right corners.
        this.topEdge = (b & 0x1) > 0;
        this.leftEdge = (b & 0x2) > 0;
        this.rightEdge = (b & 0x4) > 0;
        this.bottomEdge = (b & 0x8) > 0;
        this.topLeftCorner = (b & 0x10) > 0;
        this.topRightCorner = (b & 0x20) > 0;
        this.bottomLeftCorner = (b & 0x40) > 0;
        this.bottomRightCorner = (b & 0x80) > 0;
        // Quarter q (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) gets q+12 when both
        // adjoining edges are set, q+4 for its left or right edge alone, q+8 for its top or bottom
        // edge alone, q+16 for its diagonal corner with neither edge, else plain q.
        Label_0233:
        {
            if (this.leftEdge && this.topEdge) {
                this.cornerTiles[0] = 12;
            } else {
                if (this.leftEdge && !this.topEdge) {
                    this.cornerTiles[0] = 4;
                    break Label_0233;
                }

                if (!this.leftEdge && this.topEdge) {
                    this.cornerTiles[0] = 8;
                    break Label_0233;
                }

                if (!this.leftEdge && !this.topEdge) {
                    if (this.topLeftCorner) {
                        this.cornerTiles[0] = 16;
                        break Label_0233;
                    }
                }

                this.cornerTiles[0] = 0;
            }
        }

        Label_0309:
        {
            if (this.rightEdge && this.topEdge) {
                this.cornerTiles[1] = 13;
            } else {
                if (this.rightEdge && !this.topEdge) {
                    this.cornerTiles[1] = 5;
                    break Label_0309;
                }

                if (!this.rightEdge && this.topEdge) {
                    this.cornerTiles[1] = 9;
                    break Label_0309;
                }

                if (!this.rightEdge && !this.topEdge) {
                    if (this.topRightCorner) {
                        this.cornerTiles[1] = 17;
                        break Label_0309;
                    }
                }

                this.cornerTiles[1] = 1;
            }
        }

        Label_0385:
        {
            if (this.leftEdge && this.bottomEdge) {
                this.cornerTiles[2] = 14;
            } else {
                if (this.leftEdge && !this.bottomEdge) {
                    this.cornerTiles[2] = 6;
                    break Label_0385;
                }

                if (!this.leftEdge && this.bottomEdge) {
                    this.cornerTiles[2] = 10;
                    break Label_0385;
                }

                if (!this.leftEdge && !this.bottomEdge) {
                    if (this.bottomLeftCorner) {
                        this.cornerTiles[2] = 18;
                        break Label_0385;
                    }
                }

                this.cornerTiles[2] = 2;
            }
        }

        Label_0461:
        {
            if (this.rightEdge && this.bottomEdge) {
                this.cornerTiles[3] = 15;
            } else {
                if (this.rightEdge && !this.bottomEdge) {
                    this.cornerTiles[3] = 7;
                    break Label_0461;
                }

                if (!this.rightEdge && this.bottomEdge) {
                    this.cornerTiles[3] = 11;
                    break Label_0461;
                }

                if (!this.rightEdge && !this.bottomEdge) {
                    if (this.bottomRightCorner) {
                        this.cornerTiles[3] = 19;
                        break Label_0461;
                    }
                }

                this.cornerTiles[3] = 3;
            }
        }

        // The tick step modulo frameCount; frameIndex 2 reads the pieces from
        // frameOffsets[40..59].
        this.frameIndex = ((this.frameCount > 0) ? (n4 % this.frameCount) : 0);
        graphics.setClip(n, n2, 8, 8);
        // Shifting the image left by offset * 8 under an 8x8 clip shows just that column, so
        // offset 3 draws the image at n - 24; anchor 20 is TOP|LEFT.
        graphics.drawImage(this.image, n - (this.frameOffsets[this.frameIndex * 20 + this.cornerTiles[0]] << 3), n2, 20);
        graphics.setClip(n + 8, n2, 8, 8);
        graphics.drawImage(this.image, n + 8 - (this.frameOffsets[this.frameIndex * 20 + this.cornerTiles[1]] << 3), n2, 20);
        graphics.setClip(n, n2 + 8, 8, 8);
        graphics.drawImage(this.image, n - (this.frameOffsets[this.frameIndex * 20 + this.cornerTiles[2]] << 3), n2 + 8, 20);
        graphics.setClip(n + 8, n2 + 8, 8, 8);
        graphics.drawImage(this.image, n + 8 - (this.frameOffsets[this.frameIndex * 20 + this.cornerTiles[3]] << 3), n2 + 8, 20);
    }

    static {
        // Reports to MultiME that class key "f" has loaded.
        MultiME.classLoaded("f");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /**
     * Reads from offset n a header byte, one skipped byte, 20 * frameCount offsets, then image
     * data to the record end, n2 being the record length; for 2 frames the image starts at n+42
     * and is n2 - 42 bytes long.
     */
    public AnimatedTile(final byte[] array, final int n, final int n2) {
        this.cornerTiles = new byte[4];
        // Low nibble plus one gives 1 to 16 frames.
        this.frameCount = (byte) ((array[n] & 0xF) + 1);
        this.halfRate = ((array[n] & 0x10) >= 16);
        this.frameOffsets = new byte[20 * this.frameCount];
        System.arraycopy(array, n + 2, this.frameOffsets, 0, 20 * this.frameCount);
        this.image = Image.createImage(array, 20 * this.frameCount + n + 2, n2 - (20 * this.frameCount + 2));
    }

    public boolean leftEdge;
    public boolean topEdge;
    public boolean rightEdge;
    public boolean bottomEdge;
    public boolean topLeftCorner;
    public boolean topRightCorner;
    public boolean bottomLeftCorner;
    public boolean bottomRightCorner;
    /**
     * Column numbers in image, indexed as frame * 20 + piece.
     */
    public byte[] frameOffsets;
    public byte[] cornerTiles;
    public Image image;
    public byte frameCount;
    public boolean halfRate;
    public int frameIndex;
}
