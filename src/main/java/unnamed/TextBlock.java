/*
 * Holds one piece of tagged text, sized and wrapped into lines for drawing. parse reads option
 * tags that set style, font size, alignment and width, then passes the text to setText. setText
 * splits the text into MenuItem lines whose heights add up to the block height, so the width must
 * be settled before setText runs. paint fills the box only when its group equals the caller's
 * group, stacks the lines from the top, then outlines or underlines the box. toString yields the
 * text with control characters removed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextBlock {

    public int group, width, height, style;
    public boolean shadow;
    public char align;
    /**
     * Besides the parsed size, this also caps how many characters parse keeps from the text.
     */
    public int fontSize = 32;
    public String text;
    private MenuItem[] lines;

    static {
        MultiME.classLoaded("ei");
    }

    public TextBlock() {
        this.width = MainCanvas.screenWidth;
        this.height = MainCanvas.fontHeight - 2;
        this.text = "";
        this.style = 0;
    }

    // Reads "(x:...)" option tags after begin; the first non-tag part up to end becomes the text.
    public final void parse(String input, int begin, int end, int group) {
        this.group = group;
        // Skips the character at begin, so tags are read from the next position on.
        begin++;
        while ((begin > 0) && (begin < end)) {
            if (input.startsWith("(t:", begin)){
                switch (input.charAt(begin + 3)) {
                    case 'n':
                        this.style = 2;
                        break;
                    case 'p':
                        this.style = 3;
                        break;
                    case 's':
                        this.style = 0;
                        this.shadow = true;
                        break;
                    default:
                        this.style = 0;
                        break;
                }
            }else if (input.startsWith("(n:", begin)){
                // The group parameter is reused here as the index of the tag's closing ')' (char
                // 41); this.group was already stored.
                if ((group = input.indexOf(41, begin)) > 0 && (group < end)) {
                    this.fontSize = Integer.parseInt(input.substring(begin + 3, group));
                }

                // Caps the width at titleWidth*fontSize/2 plus 2. For example, titleWidth 6 and
                // fontSize 10 give a limit of 30, so a wider block becomes 32.
                if (this.width > MainCanvas.titleWidth * this.fontSize / 2) {
                    this.width = MainCanvas.titleWidth * this.fontSize / 2 + 2;
                }
            }else if (input.startsWith("(a:", begin)){
                this.align = input.charAt(begin + 3);
            }else if (input.startsWith("(w:", begin)){
                int newWidth = 0;
                if ((group = input.indexOf(41, begin)) > 0 && (group < end)) {
                    newWidth = Integer.parseInt(input.substring(begin + 3, group));
                }

                this.width = newWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth : newWidth;
            }else{
                this.text = input.substring(begin, end);
                break;
            }

            // Moves past the current tag's ')'. If there is none, indexOf gives -1, begin becomes
            // 0 and the loop's begin > 0 test ends parsing.
            begin = input.indexOf(41, begin) + 1;
        }

        if (this.text != null) {
            // The text is cut to fontSize characters. With no text part it stays "" from the
            // constructor but is still laid out.
            if (this.text.length() > this.fontSize) {
                this.text = this.text.substring(0, this.fontSize);
            }

            this.setText(this.text);
        }
    }

    public final void setText(String text) {
        this.text = text;
        // Only the laid-out copy is shortened: 196 characters plus "..." make 199. this.text keeps
        // the full string.
        if (text.length() >= 200) {
            text = text.substring(0, 196) + "...";
        }

        int i = 0;
        this.height = 0;
        Vector vector = new Vector();

        while (i < text.length()) {
            MenuItem menuItem;
            // Each init call returns the index where the next line starts. width-2 leaves room for
            // the 2-pixel left inset used in paint.
            i = (menuItem = new MenuItem()).init(text, i, this.width - 2, '9', '9');
            this.height += menuItem.height;
            vector.addElement(menuItem);
        }

        // Empty text still gets one font line of height.
        if (this.height == 0) {
            this.height = MainCanvas.fontHeight;
        }

        this.height -= 2;
        this.lines = new MenuItem[vector.size()];
        vector.copyInto(this.lines);
    }

    public final void paint(Graphics graphics, int x, int y, int group, boolean underline) {
        if (this.group == group) {
            graphics.setClip(x, y, this.width, this.height);
            graphics.setColor(3199231);
            graphics.fillRect(x, y, this.width, this.height);
        }

        if (this.lines != null) {
            group = y;

            for (int i = 0; i < this.lines.length; i++) {
                this.lines[i].draw(graphics, 16777215, x + 2, group, false);
                group += this.lines[i].height;
            }
        }

        graphics.setClip(x, y, this.width, this.height);
        graphics.setColor(16777215);

        if (underline) {
            graphics.drawLine(x, y + this.height - 1, x + this.width, y + this.height - 1);
        } else {
            graphics.drawRect(x, y, this.width - 1, this.height - 1);
        }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer("\u001d");
        if (this.text != null) {
            buffer.append(this.text);
        }
        // After a deletion, i is stepped back so the shifted character is checked too. Every
        // character below space goes, including the leading marker.
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) < ' ') {
                buffer.deleteCharAt(i);
                i--;
            }
        }

        return buffer.toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ei");
    }

    public static void staticSuperCleaningRoutine() {}
}
