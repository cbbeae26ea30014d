/*
 * Animates one short-lived particle, either a number string or a sprite, that draw moves and
 * renders once per call, returning true when the particle is finished. A non-negative motionIndex
 * picks a fixed path: frame walks through the (horizontal, vertical) step pairs of one motionTable
 * row until the row runs out. Otherwise frame is a countdown lowered every interval ticks, and
 * with homing set the particle also closes in on targetX, targetY. The motion path reads
 * motionTable, which staticSuperCleaningRoutine sets to null and staticClinitSuperClone builds
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Particle2 {
  public MenuItem sprite;
  public int frame;
  public int width;
  public int interval = 1;
  public String text;
  public byte textAlign;
  public byte motionIndex = -1;
  public int homing = 0;
  public int x;
  public int y;
  public int targetX;
  public int targetY;
  public boolean reverse;
  /**
   * Each row holds (x step, y step) pairs, so the rows last 10, 10, 10 and 8 frames. A positive y
   * step moves the particle up, and a positive x step moves it left unless reverse is set.
   */
  public static byte[][] motionTable = {{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
      {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
      {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
      {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0},
  };

  public final boolean draw(Graphics g, int tick) {
    if (motionIndex >= 0) {
      if (reverse) {
        x += motionTable[motionIndex][frame * 2];
      } else {
        x -= motionTable[motionIndex][frame * 2];
      }
      y -= motionTable[motionIndex][frame * 2 + 1];
      frame++;
    }
    if (text != null) {
      MainCanvas.instance.drawNumbers(g, x, y, text, textAlign, -1);
    } else {
      sprite.draw(g, 57, x, y, false);
    }
    if (motionIndex >= 0) {
      // frame has already been advanced here. For row 3 (16 entries), frame reaches 8 after the
      // eighth draw, and 16 >= 16 ends the particle.
      if (frame * 2 >= motionTable[motionIndex].length) {
        return true;
      } else {
        return false;
      }
    }
    // interval must not be zero. With the default of 1, the countdown runs on every tick.
    if (tick % interval == 0) {
      if (homing > 0) {
        int dx = Math.abs(targetX - x);
        int dy = Math.abs(targetY - y);
        // This caps the remaining frames at the larger distance, so each step moves at least one
        // pixel on that axis. For example, with dx=6, dy=2 and frame=20, frame becomes 6 and x
        // moves by a sixth of the gap.
        if (frame > dx && frame > dy) {
          frame = dx > dy ? dx : dy;
        }
        if (frame > 0) {
          // Dividing the remaining gap by the remaining frames spreads the travel so the particle
          // reaches the target as frame counts down.
          x += (targetX - x) / frame;
          y += (targetY - y) / frame;
        }
      }
      frame--;
    }
    if (frame == 0) {
      return true;
    } else {
      return false;
    }
  }

  public final int getWidth() {
    width = sprite.width;
    return width;
  }

  public Particle2() {
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("en");
    motionTable = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
        {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
        {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
        {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0},
    };
  }

  public static void staticSuperCleaningRoutine() {
    motionTable = null;
  }

  static {
    MultiME.classLoaded("en");
  }
}
