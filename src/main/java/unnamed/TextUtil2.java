package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TextUtil2 {

    public static String source;
    public static int position;
    public static String delimiter;


    public static void setSource(final String source, final int position, final String delimiter) {
        TextUtil2.source = source;
        TextUtil2.position = position;
        TextUtil2.delimiter = delimiter;
    }

    /**
     * Returns the text up to the next delimiter and moves past the delimiter's first character:
     * "a,,b" with "," gives "a", "", "b", then null. A trailing delimiter yields no final empty
     * token.
     */
    public static String nextToken() {
        final int index = source.indexOf(delimiter, position);
        String substring = null;
        if (index == position) {
            substring = "";
            position = index + 1;
        } else if (index > position) {
            substring = source.substring(position, index);
            position = index + 1;
        } else if (position < source.length()) {
            substring = source.substring(position);
            position = source.length() + 1;
        }
        return substring;
    }

    public static int nextInt() {
        try {
            // A null or non-numeric token yields 0.
            return Integer.parseInt(nextToken());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Unlike nextToken, this skips the whole separator and always keeps the tail, so the result
     * has at least one element: "a--b" split on "--" gives {"a", "b"}.
     */
    public static String[] split(final String s, final String s2) {
        final Vector vector = new Vector<String>();
        int n = 0;
        int index = 0;
        while ((index = s.indexOf(s2, n)) != -1) {
            vector.addElement(s.substring(n, index));
            n = index + s2.length();
        }
        vector.addElement(s.substring(n));
        final int size = vector.size();
        if (size > 0) {
            final String[] parts = new String[size];
            vector.copyInto(parts);
            return parts;
        }
        return null;
    }

    /**
     * Draws the edges of the n3 by n4 rectangle at (n, n2), shortening horizontal edges by n5 and
     * vertical edges by n6 at each end, which leaves gaps at the corners.
     */
    public static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.drawLine(n + n5, n2, n + n3 - n5, n2);
        graphics.drawLine(n + n5, n2 + n4, n + n3 - n5, n2 + n4);
        graphics.drawLine(n, n2 + n6, n, n2 + n4 - n6);
        graphics.drawLine(n + n3, n2 + n6, n + n3, n2 + n4 - n6);
    }

    /**
     * Draws one corner image at all four corners of the n3 by n4 rectangle: plain at top-left,
     * mirrored at top-right, flipped vertically at bottom-left and rotated 180 degrees at
     * bottom-right, each anchored to its own corner.
     */
    public static void drawBorderImage(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        graphics.drawImage(image, n, n2, 0);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, n + n3, n2, 24);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, n, n2 + n4, 36);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, n + n3, n2 + n4, 40);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jz");
    }

    public static void staticSuperCleaningRoutine() {
        source = null;
        position = 0;
        delimiter = null;
    }

    static {
        MultiME.classLoaded("jz");
    }
}
