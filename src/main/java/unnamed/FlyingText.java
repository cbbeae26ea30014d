/*
 * Animates a text item or a number label, moving it on each draw call either along a per-frame
 * offset path from the static paths table or step by step toward a target point, and reports when
 * the motion is over. Callers set the public fields (position, target, frame, speed, period,
 * pathType, label) and then call draw once per frame. The paths table is built in the static
 * initialiser or in staticClinitSuperClone, and staticSuperCleaningRoutine sets it to null, so
 * path mode needs it reloaded first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FlyingText {

  public int x,
    y,
    targetX,
    targetY;

  public ListItem9 text;

  public int frame,
    width, 
    speed,
    period;

  public static byte[][] paths;
  public byte pathType;
  public String label;
  public byte reverse;

  public boolean labelAlign;

  public FlyingText() {
    speed = 0;
    pathType = -1;
    period = 1;
  }

  // Moves and draws the text; returns true when the animation has finished.
  public final boolean draw(Graphics g, int frameCount) {
    // In path mode each frame uses one pair of bytes: the horizontal step is added or subtracted
    // depending on labelAlign, and the vertical step is always subtracted, so positive values move
    // up.
    if( pathType >= 0 ){
      if( labelAlign )
        x += paths[pathType][frame * 2];
      else
        x -= paths[pathType][frame * 2];

      y -= paths[pathType][frame * 2 + 1];
      frame ++;
    }

    if (label != null) {
      MainCanvas4.instance.drawNumberText(g, x, y, label, reverse, -1);
    }
    else {
      text.draw(g, 57, x, y, false);
    }

    if( pathType >= 0 ){
      // The path ends after its last pair: path 3 holds 16 bytes, so this is true once frame
      // reaches 8.
      if( frame * 2 >= paths[pathType].length )
        return true;
      
      return false;
    }
    
    // In target mode frame counts the steps left, and period limits moves to every period-th
    // frameCount; a period of zero would throw ArithmeticException.
    if( frameCount % period == 0 ){
      
      if( speed > 0 ){
        int absX = Math.abs( targetX - x ),
            absY = Math.abs( targetY - y );
        
        // Caps the steps at the larger distance: a target 10 pixels away with frame 20 gives frame
        // 10, so each step moves about 1 pixel.
        if( frame > absX && frame > absY )
            frame = absX > absY ? absX : absY;
        
 
        if( frame > 0 ){
          // Divides the remaining distance by the steps left, which lands on the target when frame
          // is 1; for example 9 pixels with frame 3 gives a step of 3.
          x += ( targetX - x ) / frame;
          y += ( targetY - y ) / frame;
        }
      }

      frame --;
    }
    
    if( frame == 0 ){
      return true;
    }

    return false;
  }

  public final int getWidth() {
      width = text.width;
    return width;
  }

  static {
    MultiME.classLoaded("pj");
    paths = new byte[][]{
      {3,9, 3,-9, 3,6, 3,-6, 3,3, 3,-3, 3,1, 3,-1, 3,-2, 3,-3},
      {3,12, 3,9, 3,6, 3,3, 3,0, 3,-3, 3,-6, 3,-9, 3,-12, 3,-15},
      {6,6, 5,4, 3,4, 3,1, 3,0, 3,-1, 2,-3, 2,-4, 1,-6, 1,-8},
      {2,3, 2,-3, 2,2, 2,-2, 2,1, 2,-1, 2,0, 2,0}
    };
  }

  // Re-runs the static initialisation.
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("pj");
    paths = new byte[][]{
      {3,9, 3,-9, 3,6, 3,-6, 3,3, 3,-3, 3,1, 3,-1, 3,-2, 3,-3},
      {3,12, 3,9, 3,6, 3,3, 3,0, 3,-3, 3,-6, 3,-9, 3,-12, 3,-15},
      {6,6, 5,4, 3,4, 3,1, 3,0, 3,-1, 2,-3, 2,-4, 1,-6, 1,-8},
      {2,3, 2,-3, 2,2, 2,-2, 2,1, 2,-1, 2,0, 2,0}
    };
  }

  public static void staticSuperCleaningRoutine() {
    paths = null;
  }
}
