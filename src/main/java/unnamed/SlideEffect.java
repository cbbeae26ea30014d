/*
 * Moves an item or a number string a little on each drawStep call, one call per frame, and returns
 * true when the motion ends. It either follows a row of the shared paths table as (dx, dy) pairs,
 * with dx mirrored by forward and dy subtracted, or eases toward targetX/targetY.
 * staticSuperCleaningRoutine nulls that table until staticClinitSuperClone rebuilds it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SlideEffect
{
    public static byte[][] paths;
    public MenuItem3 item;
    public String text;
    public byte textStyle;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public boolean forward;
    public int width;
    public int interval;
    public int step;
    public int moving;
    public byte path;
    
    public SlideEffect() {
        this.moving = 0;
        this.interval = 1;
        this.path = -1;
    }
    
    /**
     * Path mode finishes once every pair is used: row 3 holds 16 bytes, so it ends on the eighth
     * call. In the other mode, step only changes on frames where n is a multiple of interval, and
     * with moving at 0 it is just a countdown.
     */
    public final boolean drawStep(final Graphics graphics, final int n) {
        if (this.path >= 0) {
            if (this.forward) {
                this.x += SlideEffect.paths[this.path][this.step * 2];
            }
            else {
                this.x -= SlideEffect.paths[this.path][this.step * 2];
            }
            this.y -= SlideEffect.paths[this.path][this.step * 2 + 1];
            ++this.step;
        }
        if (this.text != null) {
            GameCanvas3.instance.drawNumberString(graphics, this.x, this.y, this.text, this.textStyle, -1);
        }
        else {
            this.item.draw(graphics, 57, this.x, this.y, false);
        }
        if (this.path >= 0) {
            return this.step * 2 >= SlideEffect.paths[this.path].length;
        }
        if (n % this.interval == 0) {
            if (this.moving > 0) {
                final int abs = Math.abs(this.targetX - this.x);
                final int abs2 = Math.abs(this.targetY - this.y);
                // If step exceeds both distances, it is cut to the larger one so each move covers
                // at least a pixel: distances 3 and 1 with step 10 give step 3, one pixel per tick
                // along x.
                if (this.step > abs && this.step > abs2) {
                    this.step = ((abs > abs2) ? abs : abs2);
                }
                if (this.step > 0) {
                    // Dividing the remaining gap by the remaining steps lands exactly on the
                    // target: a gap of 10 with step 5 moves 2, then 8/4 moves 2, and so on.
                    this.x += (this.targetX - this.x) / this.step;
                    this.y += (this.targetY - this.y) / this.step;
                }
            }
            --this.step;
        }
        return this.step == 0;
    }
    
    /**
     * Also stores the item's width in the width field.
     */
    public final int getWidth() {
        return this.width = this.item.width;
    }
    
    static {
        MultiME.classLoaded("id");
        SlideEffect.paths = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("id");
        SlideEffect.paths = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
    }
    
    public static void staticSuperCleaningRoutine() {
        SlideEffect.paths = null;
    }
}
