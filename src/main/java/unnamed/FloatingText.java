/*
 * Moves and draws one piece of text per animate call, either a bitmap string label or a MenuItem2,
 * and reports when its motion has finished. When direction is set, it walks one row of
 * frameOffsets, adding the first byte of each pair to x (subtracting it unless rising) and
 * subtracting the second from y. Otherwise it glides toward targetX and targetY, dividing the
 * remaining distance by the frames left. The offsets table is shared by all instances, and
 * staticClinitSuperClone rebuilds it after staticSuperCleaningRoutine clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FloatingText {
   public MenuItem2 text;
   public int width;
   public int x;
   public int y;
   public int targetX;
   public int targetY;
   public int frame;
   public int delay;
   public int period;
   public String label;
   public byte anchor;
   public byte direction;
   public boolean rising;
   public static byte[][] frameOffsets;

   public FloatingText() {
      this.delay = 0;
      this.period = 1;
      // A direction of -1 selects the glide-to-target mode, and a period of 1 makes that mode step
      // on every tick.
      this.direction = -1;
   }

   public final boolean animate(Graphics graphics, int tick) {
      if (this.direction >= 0) {
         if (this.rising) {
            this.x += frameOffsets[this.direction][this.frame * 2];
         } else {
            this.x -= frameOffsets[this.direction][this.frame * 2];
         }

         this.y -= frameOffsets[this.direction][this.frame * 2 + 1];
         ++this.frame;
      }

      if (this.label != null) {
         GameCanvas2.instance.drawBitmapText(graphics, this.x, this.y, this.label, this.anchor, -1);
      } else {
         this.text.draw(graphics, 57, this.x, this.y, false);
      }

      boolean done = false;
      if (this.direction >= 0) {
         // Each frame consumes two bytes, so a 20-byte row finishes after 10 frames and the
         // 16-byte row after 8.
         if (this.frame * 2 >= frameOffsets[this.direction].length) {
            done = true;
         }
      } else {
         if (tick % this.period == 0) {
            if (this.delay > 0) {
               int distX = Math.abs(this.targetX - this.x);
               int distY = Math.abs(this.targetY - this.y);
               // Caps frame at the larger distance so the farther axis moves at least one pixel
               // per step; e.g. frame 10, distX 4, distY 2 gives frame 4, stepX 1, stepY 0.
               if (this.frame > distX && this.frame > distY) {
                  this.frame = distX > distY ? distX : distY;
               }

               if (this.frame > 0) {
                  int stepX = (this.targetX - this.x) / this.frame;
                  int stepY = (this.targetY - this.y) / this.frame;
                  this.x += stepX;
                  this.y += stepY;
               }
            }

            // The countdown runs on every period-th tick even when delay is 0, in which case the
            // text stays put until frame reaches zero.
            --this.frame;
         }

         if (this.frame == 0) {
            done = true;
         }
      }

      return done;
   }

   public final int getWidth() {
      // Reads from text, so text must be non-null here even for an instance that draws a label.
      this.width = this.text.width;
      return this.width;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("gi");
      // Rebuilds the same table the static initializer creates.
      frameOffsets = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
   }

   public static void staticSuperCleaningRoutine() {
      frameOffsets = null;
   }

   static {
      MultiME.classLoaded("gi");
      frameOffsets = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
   }
}
