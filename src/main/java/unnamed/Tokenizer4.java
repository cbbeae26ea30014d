package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// str tokeniser

public final class Tokenizer4 {

    public static String source;
    public static int cursor;
    public static String delimiter;

    static {
        MultiME.classLoaded("rf");
    }

    public static void begin(String string, int i, String string1) {
        source = string;
        cursor = i;
        delimiter = string1;
    }

    public static String nextToken() {
        int j = source.indexOf(delimiter, cursor);
        String s = null;
        // A delimiter right at the cursor yields an empty field; cursor moves on by a single
        // character in each branch.
        if (j == cursor) {
            s = "";
            cursor = j + 1;
        } else if (j > cursor) {
            s = source.substring(cursor, j);
            cursor = j + 1;
        } else if (cursor < source.length()) {
            s = source.substring(cursor);
            cursor = source.length() + 1;
        }
        return s;
    }

    public static int nextInt() {
        try {
            // A missing token (null) or non-numeric text is reported as 0.
            return Integer.parseInt(nextToken());
        } catch (Exception exception) {
            return 0;
        }
    }

    public static String[] split(String string, String string1) {
        Vector vector = new Vector();
        int i = 0;
        int j = 0;
        while ((j = string.indexOf(string1, i)) != -1) {
            vector.addElement(string.substring(i, j));
            i = j + string1.length();
        }
        // The piece after the last separator is always added, so "a|b|" gives {"a", "b", ""}.
        vector.addElement(string.substring(i));
        if ((j = vector.size()) > 0) {
            String[] as = new String[j];
            vector.copyInto(as);
            return as;
        }
        return null;
    }
    
    /**
     * Draws the four edges inset by cut_w and cut_h, leaving the corners open.
     */
    public static void drawFrame(Graphics g,int x,int y,int w,int h,int cut_w,int cut_h){
        g.drawLine(x+cut_w,y,x+w-cut_w,y);
        g.drawLine(x+cut_w,y+h,x+w-cut_w,y+h);
        g.drawLine(x,y+cut_h,x,y+h-cut_h);
        g.drawLine(x+w,y+cut_h,x+w,y+h-cut_h);
    }
    /**
     * Places the one corner image at all four corners, mirrored or rotated to match each corner.
     */
    public static void drawImageFrame(Graphics g,Image ui,int x,int y,int w,int h){
        g.drawImage(ui,x,y, 0);
        g.drawRegion(ui,0,0,ui.getWidth(),ui.getHeight(),2,x+w,y,24);
        g.drawRegion(ui,0,0,ui.getWidth(),ui.getHeight(),1,x,y+h,36);
        g.drawRegion(ui,0,0,ui.getWidth(),ui.getHeight(),3,x+w,y+h,40);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("rf");
    }

    public static void staticSuperCleaningRoutine() {
        source = null;
        cursor = 0;
        delimiter = null;
    }
}
