/*
 * Moves and draws a transient label, either a text string or a menu item, once per animate call
 * until that call returns true. With pathIndex set, the label steps through a shared table of
 * per-frame offsets. Otherwise frame counts down every period ticks, and if follow is positive the
 * label eases toward targetX, targetY. After staticSuperCleaningRoutine nulls paths,
 * staticClinitSuperClone must rebuild it before a label with a path animates again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FloatingLabel {

    public String label;
    public byte labelAlign;
    public MenuItem4 item;
    public int frame;
    public int x;
    public int y;
    /**
     * Each row holds (dx, dy) pairs, one pair per frame: row 3 has 16 values, so it lasts 8
     * frames.
     */
    public static byte[][] paths = {
            {3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
            {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
            {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
            {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0},
    };
    public byte pathIndex;
    public int targetX;
    public int targetY;
    public int width;
    public int follow;
    public int period;
    public boolean reverse;

    public FloatingLabel() {
        this.follow = 0;
        this.period = 1;
        this.pathIndex = -1;
    }

    public final int getWidth() {
        return this.width = this.item.width;
    }

    public final boolean animate(final Graphics graphics, final int n) {
        if (this.pathIndex >= 0) {
            if (this.reverse) {
                // x moves right by dx when reverse is set and left otherwise, while y always moves
                // up by a positive dy.
                this.x += FloatingLabel.paths[this.pathIndex][this.frame * 2];
            } else {
                this.x -= FloatingLabel.paths[this.pathIndex][this.frame * 2];
            }
            this.y -= FloatingLabel.paths[this.pathIndex][this.frame * 2 + 1];
            ++this.frame;
        }
        if (this.label != null) {
            MainCanvas2.instance.drawNumberText(graphics, this.x, this.y, this.label, this.labelAlign, -1);
        } else {
            this.item.draw(graphics, 57, this.x, this.y, false);
        }
        if (this.pathIndex >= 0) {
            return this.frame * 2 >= FloatingLabel.paths[this.pathIndex].length;
        }
        if (n % this.period == 0) {
            if (this.follow > 0) {
                final int abs = Math.abs(this.targetX - this.x);
                final int abs2 = Math.abs(this.targetY - this.y);
                // When frame exceeds both remaining distances it drops to the larger one:
                // distances 4 and 2 with frame 10 give frame 4, a step of 1 in x and 0 in y.
                if (this.frame > abs && this.frame > abs2) {
                    this.frame = ((abs > abs2) ? abs : abs2);
                }
                if (this.frame > 0) {
                    // Moving 1/frame of the remaining gap lands on the target when frame reaches
                    // 1: a gap of 10 with frame 5 gives five steps of 2.
                    this.x += (this.targetX - this.x) / this.frame;
                    this.y += (this.targetY - this.y) / this.frame;
                }
            }
            --this.frame;
        }
        return this.frame == 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jy");
        paths = new byte[][]{
                {3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
                {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
                {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
                {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0},
        };
    }

    public static void staticSuperCleaningRoutine() {
        paths = null;
    }

    static {
        MultiME.classLoaded("jy");
    }
}
