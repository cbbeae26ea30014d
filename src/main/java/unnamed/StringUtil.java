/*
 * Static text and drawing helpers: a tokenizer, a string splitter, and routines that draw a frame
 * as edge lines plus corner images. The tokenizer keeps source, offset and separator in static
 * fields, so initTokenizer must run before nextToken or nextInt and all callers share one cursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class StringUtil
{
    public static String source;
    public static int offset;
    public static String separator;

    public static void initTokenizer(final String source, final int offset, final String separator) {
        StringUtil.source = source;
        StringUtil.offset = offset;
        StringUtil.separator = separator;
    }

    // Tokenizer over `source` using `separator`; returns null when exhausted.
    public static String nextToken() {
        final int index = StringUtil.source.indexOf(StringUtil.separator, StringUtil.offset);
        String s = null;
        if (index == StringUtil.offset) {
            s = "";
            StringUtil.offset = index + 1;
        }
        else if (index > StringUtil.offset) {
            s = StringUtil.source.substring(StringUtil.offset, index);
            StringUtil.offset = index + 1;
        }
        else if (StringUtil.offset < StringUtil.source.length()) {
            s = StringUtil.source.substring(StringUtil.offset);
            // Moving offset past the end makes every later call return null.
            StringUtil.offset = StringUtil.source.length() + 1;
        }
        return s;
    }

    public static int nextInt() {
        try {
            return Integer.parseInt(nextToken());
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A trailing separator gives an empty last element, and input with no match gives a
     * one-element array.
     */
    public static String[] split(final String s, final String s2) {
        final Vector<String> vector = new Vector<String>();
        int length = 0;
        int index = 0;
        while ((index = s.indexOf(s2, length)) != -1) {
            vector.addElement(s.substring(length, index));
            length = index + s2.length();
        }
        vector.addElement(s.substring(length));
        final int size = vector.size();
        if (size > 0) {
            final String[] array = new String[size];
            vector.copyInto(array);
            return array;
        }
        return null;
    }

    /**
     * Edges of an n3 by n4 rectangle at (n, n2), with n5 trimmed from each end of the horizontal
     * lines and n6 from the vertical ones, leaving the corners open.
     */
    public static void drawBorder(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.drawLine(n + n5, n2, n + n3 - n5, n2);
        graphics.drawLine(n + n5, n2 + n4, n + n3 - n5, n2 + n4);
        graphics.drawLine(n, n2 + n6, n, n2 + n4 - n6);
        graphics.drawLine(n + n3, n2 + n6, n + n3, n2 + n4 - n6);
    }

    public static void drawCornerImages(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        // The other three copies are mirrored (2), rotated 180 degrees (3) or flipped top to
        // bottom (1), and anchored top-right (24), bottom-left (36) and bottom-right (40) so each
        // faces its corner.
        graphics.drawImage(image, n, n2, 0);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, n + n3, n2, 24);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, n, n2 + n4, 36);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, n + n3, n2 + n4, 40);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("np");
    }

    public static void staticSuperCleaningRoutine() {
        StringUtil.source = null;
        StringUtil.offset = 0;
        StringUtil.separator = null;
    }

    static {
        MultiME.classLoaded("np");
    }
}
