/*
 * Draws a text string or a sprite and moves it each frame, in one of two modes. When pathIndex is
 * 0 or more, it follows a row of the shared pathTable as (x, y) pairs, one pair per call.
 * Otherwise it counts step down on every interval-th frame and, if homing is positive, closes in
 * on targetX/targetY. drawAndAdvance returns true when the motion is done.
 * staticSuperCleaningRoutine nulls pathTable and staticClinitSuperClone rebuilds it, so path mode
 * needs the table rebuilt first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MovingSprite {
    static {
        MultiME.classLoaded("ae");
    }

    /**
     * Drawn only when text is null; getWidth also reads it.
     */
    public TextSegment sprite;
    public int width;
    /**
     * 轨迹步数,跟踪时为剩余帧数
     */
    public int step;
    /**
     * 文本绘图时的样式
     */
    public byte textStyle;
    public int targetX;
    public int targetY;
    /**
     * 路径参数
     */
    public byte pathIndex = -1;
    /**
     * 是否朝右移动
     */
    public boolean reverse;
    public int posX;
    public int posY;
    /**
     * 大于0时向目标移动
     */
    public int homing = 0;
    /**
     * 绘制轮回
     */
    public int interval = 1;
    /**
     * 要绘制的文本
     */
    public String text;
    /**
     * 移动轨跡
     */
    public static byte[][] pathTable =
        {{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
         {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
         {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
         {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};

    /**
     * 绘制并向目标移动,到达时返回真
     */
    public final boolean drawAndAdvance(Graphics g, int frameCounter) {
        if (pathIndex >= 0) {
            if (reverse) {
                // Path x moves left unless reverse is set, and y is always subtracted, so positive
                // values move up: row 0 starts with (3, 9), meaning 3 pixels left and 9 up.
                posX += pathTable[pathIndex][2 * step];
            } else {
                posX -= pathTable[pathIndex][2 * step];
            }
            posY -= pathTable[pathIndex][2 * step + 1];
            ++step;
        }
        if (text != null) {
            GameCore2.instance.drawNumberString(g, 
                                   posX, posY, text, textStyle, -1);
        } else {
            sprite.draw(g,
                        57, posX,
                        posY, false);
        }
        if (pathIndex >= 0) {
            // A path ends after length / 2 steps: row 0 has 20 values, so the tenth call returns
            // true. step must be 0 when a path starts.
            if (2 * step < pathTable[pathIndex].length) {
                return false;
            }
            return true;
        } else {            
            // The countdown and homing advance only on frames that are multiples of interval, so
            // interval must not be 0.
            if (frameCounter % interval == 0) {
                if (homing > 0) {
                    int dx = Math.abs(targetX - posX);
                    int dy = Math.abs(targetY - posY);
                    // Clamping step to the larger distance makes each move cover at least one
                    // pixel on the longer axis: from (0,0) to (10,4) with step 20, step becomes 10
                    // and the first move is (+1, +0).
                    if (step > dx && step > dy) {
                        step = dx > dy? dx : dy;
                    }
                    if (step > 0) {
                        // Dividing the remaining distance by the remaining steps lands exactly on
                        // the target when step is 1.
                        posX += (targetX - posX) / step;
                        posY += (targetY - posY) / step;
                    }
                }
                --step;
            }
            // True only on the call where step becomes exactly 0.
            if (step == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final int getWidth() {
        width = sprite.width;
        return width;
    }

    /**
     * 重新执行类初始化
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ae");
        // Rebuilds the same table as the static initializer, restoring it after
        // staticSuperCleaningRoutine has nulled it.
        pathTable =
            new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
             {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
             {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
             {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
    }

    /**
     * 释放静态数据
     */
    public static void staticSuperCleaningRoutine() {
        pathTable = null;
    }
}
