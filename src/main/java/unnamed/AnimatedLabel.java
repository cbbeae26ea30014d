/*
 * Moves and draws one floating label, either text through GameCore's number-text routine or a
 * ListItem, until its animation ends. The caller sets position and a target or motion table, then
 * calls drawAndAdvance once per tick until it returns true. The static motionTables is shared by
 * all labels; staticSuperCleaningRoutine nulls it and staticClinitSuperClone rebuilds it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class AnimatedLabel
{
    public ListItem label;
    public int width;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    /**
     * Index of the next motion-table pair when motionIndex is set; otherwise a countdown of steps
     * that ends the animation at zero.
     */
    public int frame;
    public int delay;
    public int period;
    public String text;
    public byte textAlign;
    /**
     * -1, the constructor default, selects the stepped move toward targetX/targetY instead of a
     * table.
     */
    public byte motionIndex;
    public boolean movesRight;
    /**
     * Each row is read as consecutive pairs: the first entry shifts x in the direction set by
     * movesRight, the second is subtracted from y.
     */
    public static byte[][] motionTables;

    public AnimatedLabel() {
        this.delay = 0;
        this.period = 1;
        this.motionIndex = -1;
    }

    public final boolean drawAndAdvance(final Graphics graphics, final int n) {
        if (this.motionIndex >= 0) {
            if (this.movesRight) {
                this.x += AnimatedLabel.motionTables[this.motionIndex][this.frame * 2];
            }
            else {
                this.x -= AnimatedLabel.motionTables[this.motionIndex][this.frame * 2];
            }
            this.y -= AnimatedLabel.motionTables[this.motionIndex][this.frame * 2 + 1];
            ++this.frame;
        }
        if (this.text != null) {
            GameCore.instance.drawNumberText(graphics, this.x, this.y, this.text, this.textAlign, -1);
        }
        else {
            this.label.draw(graphics, 57, this.x, this.y, false);
        }
        if (this.motionIndex >= 0) {
            // True once every pair of the row has been applied, e.g. a 20-entry row finishes on
            // the tenth call.
            if (this.frame * 2 >= AnimatedLabel.motionTables[this.motionIndex].length) {
                return true;
            }
            return false;
        }
        else {
            // The countdown advances only on ticks divisible by period, so the default period of 1
            // advances it on every call.
            if (n % this.period == 0) {
                if (this.delay > 0) {
                    final int abs = Math.abs(this.targetX - this.x);
                    final int abs2 = Math.abs(this.targetY - this.y);
                    // Caps the countdown at the larger axis distance so each step moves at least
                    // one unit on that axis; e.g. x 10 from target with frame 5 moves 10/5=2, then
                    // 8/4=2, landing on target.
                    if (this.frame > abs && this.frame > abs2) {
                        this.frame = ((abs > abs2) ? abs : abs2);
                    }
                    if (this.frame > 0) {
                        this.x += (this.targetX - this.x) / this.frame;
                        this.y += (this.targetY - this.y) / this.frame;
                    }
                }
                --this.frame;
            }
            if (this.frame == 0) {
                return true;
            }
            return false;
        }
    }

    public final int getWidth() {
        this.width = this.label.width;
        return this.width;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("no");
        AnimatedLabel.motionTables = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
    }

    public static void staticSuperCleaningRoutine() {
        AnimatedLabel.motionTables = null;
    }

    static {
        MultiME.classLoaded("no");
        AnimatedLabel.motionTables = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
    }
}
