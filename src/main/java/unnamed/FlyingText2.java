/*
 * Animates one floating label, either a number caption or a menu item, drawing it once per call to
 * animate and reporting when its motion is done. With a non-negative pathIndex it steps through a
 * preset row of per-frame offsets from motionPaths; otherwise it counts frame down, easing toward
 * targetX/targetY on ticks where delay is positive. motionPaths is shared by all instances, built
 * by the static initializer, rebuilt by staticClinitSuperClone and released by
 * staticSuperCleaningRoutine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// flying text

public final class FlyingText2 {

    public MenuItem6 text;
    public int itemWidth;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int frame;
    public int delay = 0;
    public int period = 1;
    public String caption;
    public byte captionAlign;
    public byte pathIndex = -1;

    public boolean reverse;

    /**
     * Each row holds (dx, dy) pairs, one pair per frame: the first three rows give 10 frames and
     * the last gives 8.
     */
    public static byte[][] motionPaths;

    static {
        MultiME.classLoaded("re");
        motionPaths = new byte[][] {
            {
                3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 
                3, 1, 3, -1, 3, -2, 3, -3
            }, {
                3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 
                3, -6, 3, -9, 3, -12, 3, -15
            }, {
                6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 
                2, -3, 2, -4, 1, -6, 1, -8
            }, {
                2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 
                2, 0, 2, 0
            }
        };
    }

    public final boolean animate(Graphics g, int frame_count) {
        if (pathIndex >= 0) {
            // reverse only mirrors the horizontal step; the vertical step is subtracted, so
            // positive dy values move the label up the screen.
            if (reverse)
                posX += motionPaths[pathIndex][frame * 2];
            else
                posX -= motionPaths[pathIndex][frame * 2];
            posY -= motionPaths[pathIndex][frame * 2 + 1];
            frame++;
        }
        if (caption != null)
            MainCanvas5.instance.drawNumberText(g, posX, posY, caption, captionAlign, -1);
        else
            text.draw(g, 57, posX, posY, false);
        if (pathIndex >= 0) {
            // The path ends once frame has consumed every pair, e.g. after 8 calls for the
            // 16-entry last row.
            if (frame * 2 >= motionPaths[pathIndex].length)
                return true;
            return false;
        }
        // Easing mode only changes state on every period-th value of frame_count.
        if (frame_count % period == 0) {
            if (delay > 0) {
                int j = Math.abs(targetX - posX);
                int k = Math.abs(targetY - posY);
                // When frame exceeds both distances it is cut to the larger one, e.g. 30 pixels
                // away with frame 50 becomes frame 30, so each step moves one pixel.
                if (frame > j && frame > k)
                    frame = j <= k ? k : j;
                if (frame > 0) {
                    // Splitting the remaining distance by the frames left lands exactly on the
                    // target at frame 1, e.g. 30 pixels with frame 3 moves 10.
                    posX += (targetX - posX) / frame;
                    posY += (targetY - posY) / frame;
                }
            }
            frame--;
        }
        // With delay at zero the label stays put and only the countdown runs.
        if (frame == 0)
            return true;
        return false;
    }

    /**
     * Caches the item's width in itemWidth as well as returning it.
     */
    public final int measureWidth() {
        itemWidth = text.width;
        return itemWidth;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("re");
        motionPaths = new byte[][] {
            {
                3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 
                3, 1, 3, -1, 3, -2, 3, -3
            }, {
                3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 
                3, -6, 3, -9, 3, -12, 3, -15
            }, {
                6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 
                2, -3, 2, -4, 1, -6, 1, -8
            }, {
                2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 
                2, 0, 2, 0
            }
        };
    }

    public static void staticSuperCleaningRoutine() {
        motionPaths = null;
    }
}
