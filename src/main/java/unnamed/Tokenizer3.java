/*
 * Text and drawing helpers for a MIDP screen. A cursor held in static fields reads one string
 * token by token: begin sets the string, start index and delimiter, and every nextToken or nextInt
 * call then advances that single cursor, so only one string can be read at a time. split instead
 * returns all pieces at once. drawFrame and drawCorners draw a box border: straight edges with
 * gaps at the ends, and a single corner image placed at all four corners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class Tokenizer3
{
 public static void begin(String str, int index, String delim)
    {
        source = str;
        position = index;
        delimiter = delim;
    }

    /**
     * Returns "" for adjacent delimiters, the rest of the string after the last one, and null once
     * the end is passed. "a,,b" gives "a", "", "b", then null; "a," gives "a", then null.
     */
    public static String nextToken()
    {
        String token = null;
        int nextSeparator = source.indexOf(delimiter, position);
        if(nextSeparator == position)
        {
            token = "";
            position = nextSeparator + 1;
        } else
        if(nextSeparator > position)
        {
            token = source.substring(position, nextSeparator);
            position = nextSeparator + 1;
        } else
        if(position < source.length())
        {
            token = source.substring(position);
            // Moving one past the end makes every later call return null.
            position = source.length() + 1;
        }
        return token;
    }

    public static int nextInt()
    {
        try
        {
            // A null token or one that is not a number throws, and both give 0.
            return Integer.parseInt(nextToken());
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * Always keeps the piece after the last delimiter, so "a," gives "a" and "": unlike nextToken,
     * a trailing empty piece is kept.
     */
    public static String[] split(String s, String delim)
    {
        Vector v = new Vector();
        int offset = 0;
        int currentSeparator = 0;
        while((currentSeparator = s.indexOf(delim, offset)) != -1) 
        {
            v.addElement(s.substring(offset, currentSeparator));
            offset = currentSeparator + delim.length();
        }
         
        v.addElement(s.substring(offset));
        int n = 0;
        if((n = v.size()) > 0)
        {
            String tab[] = new String[n];
            v.copyInto(tab);
            return tab;
        } else
        {
            return null;
        } 
    }

    /**
     * The horizontal edges are inset by b and the vertical edges by r at each end, leaving the
     * corners open for drawCorners.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int b, int r)
    {
        g.drawLine(x + b, y, (x + w) - b, y);
        g.drawLine(x + b, (y + h), (x + w) - b, (y + h));
        g.drawLine(x, (y + r), x, (y + h) - r);
        g.drawLine(x + w, (y + r), x + w, (y + h) - r);
    }

    public static void drawCorners(Graphics g, Image img, int x, int y, int w, int h)
    {
        g.drawImage(img, x, y, 0);
        // Standard MIDP values: transform 2 mirrors the image left to right, 1 flips it top to
        // bottom, and 3 turns it 180 degrees. Anchors 24, 36 and 40 are top-right, bottom-left and
        // bottom-right, so each copy lies inside the box.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x + w, y, 24);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 1, x, y + h, 36);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x + w, y + h, 40);
    }
  
    /**
     * Shared cursor state for begin and nextToken.
     */
    public static String source;
    public static int position;
    public static String delimiter;
    public static void staticSuperCleaningRoutine() {
		source = null;
		position = 0;
		delimiter = null;
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("lu");
	}
	
	static {
		MultiME.classLoaded("lu");
	}
}
