/*
 * Provides a delimiter tokenizer that keeps its state in static fields, plus a string splitter and
 * two drawing helpers for boxed frames. Call setSource first, then call nextToken or nextInt
 * repeatedly. Each call reads the field that starts at position and moves position past it, so all
 * callers share one cursor. staticSuperCleaningRoutine clears that cursor state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

public final class Util
{
  public static String text;
  public static int position;
  public static String delimiter;

  public static void setSource(String t, int p, String d) {
    text = t;
    position = p;
    delimiter = d;
  }

  /**
   * The method searches from position. A delimiter found right at position gives an empty token, a
   * later delimiter gives the text between, and the tail after the last delimiter is returned
   * once. After that, the method returns null. Position steps one character past the delimiter.
   * For example, "a,,b" with "," yields "a", "", "b", then null.
   */
  public static String nextToken() {
    int nextPosition = text.indexOf(delimiter, position);
    String token = null;
    if (nextPosition == position) {
      token = "";
      position = nextPosition + 1;
    } else if (nextPosition > position) {
      token = text.substring(position, nextPosition);
      position = nextPosition + 1;
    } else if (position < text.length()) {
      token = text.substring(position);
      position = text.length() + 1;
    }
    return token;
  }

  /**
   * A missing token (null) or a non-numeric one makes parseInt throw, and the method returns 0 in
   * place of the failure.
   */
  public static int nextInt() {
    try {
      String value = nextToken();
      return Integer.parseInt(value);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * This method skips the full delimiter length and always appends the text after the last match.
   * As a result, "a;b;" split on ";" gives "a", "b" and "".
   */
  public static String[] split(String text, String delimiter) {
    Vector result = new Vector();
    int last = 0;
    int next = 0;
    while ((next = text.indexOf(delimiter, last)) != -1) {
      result.addElement(text.substring(last, next));
      last = next + delimiter.length();
    }
    result.addElement(text.substring(last));
    int size = result.size();
    if (size > 0) {
      String[] array = new String[size];
      result.copyInto(array);
      return array;
    }
    return null;
  }

  /**
   * The edges are inset by dx horizontally and dy vertically, which leaves gaps at the four
   * corners.
   */
  public static void drawFrame(Graphics g, int x, int y, int w, int h, int dx, int dy) {
    g.drawLine(x + dx, y, x + w - dx, y);
    g.drawLine(x + dx, y + h, x + w - dx, y + h);
    g.drawLine(x, y + dy, x, (y + h) - dy);
    g.drawLine(x + w, y + dy, x + w, (y + h) - dy);
  }

  /**
   * img is drawn as the top-left corner and reflected into the other corners. A mirror anchored at
   * the right edge gives top-right, mirror plus 180-degree rotation (a vertical flip) gives
   * bottom-left, and a 180-degree rotation gives bottom-right.
   */
  public static void drawCorners(Graphics g, Image img, int x, int y, int w, int h) {
    g.drawImage(img, x, y, 0);
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x + w, y,
        Graphics.TOP | Graphics.RIGHT);
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + h,
        Graphics.BOTTOM | Graphics.LEFT);
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x + w, y + h,
        Graphics.BOTTOM | Graphics.RIGHT);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("eo");
  }

  public static void staticSuperCleaningRoutine() {
    text = null;
    position = 0;
    delimiter = null;
  }

  static {
    MultiME.classLoaded("eo");
  }
}
