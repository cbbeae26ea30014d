/*
 * Moves and draws one particle per drawStep call, returning true once it is finished. With a type
 * of 0 or more it follows a preset path of x, y offset pairs from the shared frames table;
 * otherwise frame counts down once every period ticks, and a positive delay makes it glide toward
 * the target point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class Particle
{
  public RichText image;
  public int width;
  public int x;
  public int y;
  public int targetX;
  public int targetY;
  public int frame;
  public int delay = 0;
  public int period = 1;
  public String text;
  public byte textAlign;
  public boolean flip;
  public static byte[][] frames;
  /**
   * -1 selects the countdown mode; 0 or more picks a row of frames.
   */
  public byte type = -1;

  static
  {
    MultiME.classLoaded("cs");
    frames = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
  }

  public final boolean drawStep(Graphics graphics, int tick)
  {
    if (this.type >= 0)
    {
      if (this.flip)
        this.x += frames[this.type][(this.frame * 2)];
      else
        this.x -= frames[this.type][(this.frame * 2)];
      this.y -= frames[this.type][(this.frame * 2 + 1)];
      this.frame += 1;
    }
    if (this.text != null)
      GameCanvas.instance.drawDigits(graphics, this.x, this.y, this.text, this.textAlign, -1);
    else
      this.image.draw(graphics, 57, this.x, this.y, false);
    if (this.type >= 0)
    {
      // Each step consumes two bytes, so a 20-byte row ends the path after 10 calls.
      if (this.frame * 2 >= frames[this.type].length)
        return true;
      return false;
    }
    if (tick % this.period == 0)
    {
      if (this.delay > 0)
      {
        int dx = Math.abs(this.targetX - this.x);
        int dy = Math.abs(this.targetY - this.y);
        // Caps the remaining steps at the larger distance, e.g. 3 px and 1 px away with frame 10
        // gives frame 3, so x moves 1 px per step.
        if ((this.frame > dx) && (this.frame > dy))
          this.frame = (dx > dy ? dx : dy);
        if (this.frame > 0)
        {
          // Dividing the gap by the remaining steps lands exactly on the target when frame is 1.
          this.x += (this.targetX - this.x) / this.frame;
          this.y += (this.targetY - this.y) / this.frame;
        }
      }
      this.frame -= 1;
    }
    if (this.frame == 0)
      return true;
    return false;
  }

  public final int getWidth()
  {
    this.width = this.image.lineWidth;
    return this.width;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cs");
    frames = new byte[][] { { 3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3 }, { 3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15 }, { 6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8 }, { 2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0 } };
  }

  /**
   * staticClinitSuperClone must run again before any preset-path particle is drawn.
   */
  public static void staticSuperCleaningRoutine()
  {
    frames = null;
  }
}
