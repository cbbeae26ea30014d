/*
 * Splits strings and draws rectangle outlines through static helpers. setSource stores a string, a
 * start index and a delimiter in shared static fields, and each nextToken or nextInt call then
 * consumes one field from that state, so only one string can be tokenized at a time. split works
 * only on its arguments. The two drawing helpers outline a rectangle or place a corner image at
 * its four corners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Tokenizer2 {
   public static String source;
   public static int position;
   public static String delimiter;

   public static void setSource(String text, int start, String separator) {
      source = text;
      position = start;
      delimiter = separator;
   }

   public static String nextToken() {
      int found;
      // Adjacent delimiters yield an empty token, and advancing by one assumes a one-character
      // delimiter; "a,,b" gives "a", "", "b", then null, while a trailing delimiter in "a," yields
      // no final empty token.
      if ((found = source.indexOf(delimiter, position)) == position) {
         String empty = "";
         position = found + 1;
         return empty;
      } else if (found > position) {
         String token = source.substring(position, found);
         position = found + 1;
         return token;
      } else if (position < source.length()) {
         String rest = source.substring(position);
         // Moves position past the end so the next call returns null.
         position = source.length() + 1;
         return rest;
      } else {
         return null;
      }
   }

   public static int nextInt() {
      try {
         return Integer.parseInt(nextToken());
      } catch (Exception e) {
         // A missing or non-numeric field reads as 0, and it is still consumed.
         return 0;
      }
   }

   public static String[] split(String text, String separator) {
      Vector parts = new Vector<>();

      int start = 0;

      int found;
      while((found = text.indexOf(separator, start)) != -1) {
         parts.addElement(text.substring(start, found));
         start = found + separator.length();
      }

      // The text after the last separator is always added, so "a" yields {"a"} and "a,b," yields
      // {"a", "b", ""}.
      parts.addElement(text.substring(start));
      String[] result;
      int size;
      if ((size = parts.size()) > 0) {
         result = new String[size];
         parts.copyInto(result);
         return result;
      } else {
         return null;
      }
   }

   public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int insetX, int insetY) {
      // Each edge is shortened by insetX or insetY at both ends, leaving the corners open.
      graphics.drawLine(x + insetX, y, x + width - insetX, y);
      graphics.drawLine(x + insetX, y + height, x + width - insetX, y + height);
      graphics.drawLine(x, y + insetY, x, y + height - insetY);
      graphics.drawLine(x + width, y + insetY, x + width, y + height - insetY);
   }

   public static void drawCorners(Graphics graphics, Image image, int x, int y, int width, int height) {
      // Anchor 0 places the plain image at the top-left corner. Transform 2 mirrors it with a
      // TOP|RIGHT anchor, 1 flips it vertically with BOTTOM|LEFT, and 3 rotates it 180 degrees
      // with BOTTOM|RIGHT, so each copy sits inside its own corner.
      graphics.drawImage(image, x, y, 0);
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 24);
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 36);
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + width, y + height, 40);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("gj");
   }

   public static void staticSuperCleaningRoutine() {
      // After this reset, setSource must be called again before nextToken.
      source = null;
      position = 0;
      delimiter = null;
   }

   static {
      MultiME.classLoaded("gj");
   }
}
