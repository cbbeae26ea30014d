/*
 * Keeps a single static tokenizer state and offers a string splitter and two rectangle-frame
 * drawing helpers. setSource must be called before nextToken or nextInt, and each call moves the
 * shared pos forward. Because that state is static, only one sequence can be read at a time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

public final class TextUtil3 {

  public static String text;
  public static int pos;
  public static String delimiter;

  static {
    MultiME.classLoaded("pk");
  }

  public static void setSource(String string, int start, String delim) {
    text = string;
    pos = start;
    delimiter = delim;
  }

  public static String nextToken() {
    int i = text.indexOf(delimiter, pos);
    String result = null;
    // A delimiter right at pos gives an empty token, so "a,,b" with "," returns "a", "", "b" and
    // then null.
    if (i == pos) {
      result = "";
      pos = i + 1;
    }
    else if (i > pos) {
      result = text.substring(pos, i);
      pos = i + 1;
    }
    else if (pos < text.length()) {
      result = text.substring(pos);
      // Moving pos past the end makes every later call return null; with "a," the calls give "a"
      // and then null.
      pos = text.length() + 1;
    }
    return result;
  }

  public static int nextInt() {
    try {
      return Integer.parseInt(nextToken());
    }
    catch (Exception e) {
      // A missing or non-numeric token yields 0 instead of an exception.
      return 0;
    }
  }

  public static String[] split(String string, String delimeter) {
    Vector v = new Vector();
    int i = 0, 
        j = 0;
    // Empty fields are kept, so "a||b" with "|" gives {"a", "", "b"}; the final add always runs,
    // so k is at least 1 and null is never returned.
    while ((i = string.indexOf(delimeter, j)) != -1) {
      v.addElement(string.substring(j, i));
      j = i + delimeter.length();
    }
    v.addElement(string.substring(j));
    int k = v.size();
    if (k > 0) {
      String[] result = new String[k];
      v.copyInto(result);
      return result;
    }
    return null;
  }

  public static void drawFrame(Graphics g, int x, int y, int width, int height, int lineWidth, int lineHeight) {
    // Each edge is shortened by lineWidth or lineHeight at both ends, which leaves the four
    // corners open.
    g.drawLine(x + lineWidth, y, x + width - lineWidth, y);
    g.drawLine(x + lineWidth, y + height, x + width - lineWidth, y + height);
    g.drawLine(x, y + lineHeight, x, y + height - lineHeight);
    g.drawLine(x + width, y + lineHeight, x + width, y + height - lineHeight);
  }

  public static void drawImageFrame(Graphics g, Image image, int x, int y, int width, int height) {
    // Places the one corner image at all four corners, mirroring or rotating it and anchoring it
    // to that corner of the rectangle.
    g.drawImage(image, x, y, 0);
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
  }

  // Re-runs the static initialisation.
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("pk");
  }

  public static void staticSuperCleaningRoutine() {
    text = null;
    pos = 0;
    delimiter = null;
  }

}
