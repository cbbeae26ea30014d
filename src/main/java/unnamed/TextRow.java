/*
 * Lays out TextBlocks and MenuItems side by side in one row, tracking the total width and the
 * tallest item's height. count rises only for TextBlocks, so paint can tell a lone block, which it
 * may center across the screen, from a row it draws left to right. Each item is centered
 * vertically within the row height. toString joins the text of its blocks only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TextRow {

    public int width, height;
    public Object[] items;
    /**
     * Number of TextBlocks added; MenuItems are not counted.
     */
    public int count;

    static {
        MultiME.classLoaded("eh");
    }

    public TextRow() {
    }

    public final void add(TextBlock block) {
        if (this.items == null) {
            this.items = new Object[1];
            this.items[0] = block;
            this.height = block.height;
            this.width = block.width;
            this.count = 1;
            return;
        }
        // The array grows by exactly one slot per add, copying the old entries each time.
        Object[] grown = new Object[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        grown[this.items.length] = block;
        if (this.height < block.height) {
            this.height = block.height;
        }
        // The extra 2 matches the 1-pixel gap on each side that paint puts around every block
        // after the first.
        this.width += block.width + 2;
        this.items = grown;
        this.count++;
    }

    /**
     * Unlike the TextBlock overload, this leaves count unchanged.
     */
    public final void add(MenuItem item) {
        if (this.items == null) {
            this.items = new Object[1];
            this.items[0] = item;
            this.height = item.height;
            this.width = item.width;
            return;
        }
        Object[] grown = new Object[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        grown[this.items.length] = item;
        if (this.height < item.height) {
            this.height = item.height;
        }
        this.width += item.width;
        this.items = grown;
    }

    public final void paint(Graphics graphics, int x, int y, int selectedGroup, boolean underline) {
        // A row whose single item is a TextBlock takes this path, and align 'c' centers it on the
        // screen.
        if ((this.items.length == 1) && (this.count == 1)) {
            TextBlock textBlock;
            if ((textBlock = (TextBlock) this.items[0]).align == 'c') {
                x = MainCanvas.screenWidth / 2 - textBlock.width / 2;
            }
            // Centers the block vertically. For example, row height 20 and block height 12 give
            // y+10-6, drawing it at y+4.
            textBlock.paint(graphics, x, y + this.height / 2 - textBlock.height / 2, selectedGroup, underline);
            return;
        }
        for (int i = 0; i < this.items.length; i++) {
            MenuItem menuItem;
            if ((this.items[i] instanceof MenuItem)) {
                (menuItem = (MenuItem) this.items[i]).draw(graphics, 57, x, y + this.height / 2 - menuItem.height / 2, false);
                x += menuItem.width;
            } else {
                TextBlock textBlock;
                ++x;
                (textBlock = (TextBlock) this.items[i]).paint(graphics, x, y + this.height / 2 - textBlock.height / 2, selectedGroup, underline);
                x += textBlock.width + 1;
            }
        }
    }

    public final String toString() {
        if (this.count > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < this.items.length; i++) {
                if ((this.items[i] instanceof TextBlock)) {
                    stringBuffer.append(((TextBlock) this.items[i]).toString());
                }
            }
            return stringBuffer.toString();
        }
        return "";
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("eh");
    }

    public static void staticSuperCleaningRoutine() {}
}
