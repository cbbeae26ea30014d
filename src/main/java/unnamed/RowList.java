/*
 * Singly linked list of MenuItem6 rows that append grows at the tail and drawItems walks from the
 * head, with totalHeight summing the itemHeight of every accepted item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class RowList {
    public int totalHeight;
    public String label;
    public MenuItem6 tail;
    public int originX;
    public MenuItem6 head;
    public int maxY;

    static {
        MultiME.classLoaded("qc");
    }

    public RowList(final int originX, final int maxY) {
        super();
        this.originX = originX;
        this.maxY = maxY;
    }

    public final void drawItems(final Graphics g, final int x, final int y) {
        int rowY = y;
        MenuItem6 item;
		for(item = this.head; item != null; item = item.next) {
            item.draw(g, this.originX, x, rowY, false);
            rowY += item.itemHeight;
            // Stops after the first row whose bottom passes maxY, so that row is still drawn but
            // none below it.
            if(rowY > this.maxY) {
                break;
            }
        }
    }

    public final void append(final MenuItem6 item) {
        if(this.tail == null) {
            this.tail = item;
            this.head = item;
            this.totalHeight += item.itemHeight;
            return;
        }
        // The first item is always accepted; later ones are dropped unless the total stays under
        // screenHeight - 40 - 2 * fontHeight, e.g. under 248 for a 320-high screen with a 16-pixel
        // font.
        if(this.totalHeight + item.itemHeight < MainCanvas5.screenHeight - 40 - 2 * MainCanvas5.fontHeight) {
            this.tail.next = item;
            this.tail = item;
            this.totalHeight += item.itemHeight;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
