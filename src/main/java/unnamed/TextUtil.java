/*
 * Holds text and drawing helpers: a tokenizer whose text, position and delimiter live in static
 * fields, a string splitter, and routines that draw a frame's edges or its four mirrored corner
 * images. Call begin before nextToken or nextInt, since they read and advance the shared position;
 * staticSuperCleaningRoutine clears that state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TextUtil
{
    public static String text;
    public static int position;
    public static String delimiter;
    
    public static void begin(final String text, final int position, final String delimiter) {
        TextUtil.text = text;
        TextUtil.position = position;
        TextUtil.delimiter = delimiter;
    }
    
    /**
     * Returns the text between position and the next delimiter, an empty string for adjacent
     * delimiters, the tail when no delimiter remains, then null: "a,,b" with "," gives "a", "",
     * "b", null. A trailing delimiter yields no final empty token, and position moves one past the
     * delimiter's start.
     */
    public static String nextToken() {
        final int index = TextUtil.text.indexOf(TextUtil.delimiter, TextUtil.position);
        String substring = null;
        if (index == TextUtil.position) {
            substring = "";
            TextUtil.position = index + 1;
        }
        else if (index > TextUtil.position) {
            substring = TextUtil.text.substring(TextUtil.position, index);
            TextUtil.position = index + 1;
        }
        else if (TextUtil.position < TextUtil.text.length()) {
            substring = TextUtil.text.substring(TextUtil.position);
            TextUtil.position = TextUtil.text.length() + 1;
        }
        return substring;
    }
    
    /**
     * Any parse failure, including the null token after the end, reads as 0.
     */
    public static int nextInt() {
        try {
            return Integer.parseInt(nextToken());
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Unlike nextToken, this keeps a trailing empty field and steps over the full separator
     * length: split("a::", ":") gives "a", "", "".
     */
    public static String[] split(final String string, final String separator) {
        final Vector<String> vector = new Vector<String>();
        int fromIndex;
        int index;
        for (fromIndex = 0; (index = string.indexOf(separator, fromIndex)) != -1; fromIndex = index + separator.length()) {
            vector.addElement(string.substring(fromIndex, index));
        }
        vector.addElement(string.substring(fromIndex));
        final int size;
        if ((size = vector.size()) <= 0) {
            return null;
        }
        final String[] array = new String[size];
        vector.copyInto(array);
        return array;
    }
    
    /**
     * Each edge stops short of the corners by insetX or insetY, leaving the corner areas undrawn.
     */
    public static void drawBorder(final Graphics graphics, final int x, final int y, final int width, final int height, final int insetX, final int insetY) {
        graphics.drawLine(x + insetX, y, x + width - insetX, y);
        graphics.drawLine(x + insetX, y + height, x + width - insetX, y + height);
        graphics.drawLine(x, y + insetY, x, y + height - insetY);
        graphics.drawLine(x + width, y + insetY, x + width, y + height - insetY);
    }
    
    /**
     * Draws the image at each corner with MIDP transforms: mirrored at top-right, flipped
     * vertically at bottom-left and rotated 180 degrees at bottom-right, each anchored on its own
     * corner of the width by height box.
     */
    public static void drawImageFrame(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height) {
        graphics.drawImage(image, x, y, 0);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 24);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 36);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + width, y + height, 40);
    }
    
    static {
        MultiME.classLoaded("ie");
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ie");
    }
    
    public static void staticSuperCleaningRoutine() {
        TextUtil.text = null;
        TextUtil.position = 0;
        TextUtil.delimiter = null;
    }
}
