/*
 * Keeps a singly linked chain of MenuItem4 rows, appended at the tail, and paints them from the
 * top down until the running y passes clipBottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemList2 {
    public MenuItem4 head;
    public MenuItem4 tail;
    public int x;
    public int clipBottom;
    public int totalHeight;
    public String name;
    
    public ItemList2(final int x, final int clipBottom) {
        this.x = x;
        this.clipBottom = clipBottom;
    }
    
    public final void paintItems(final Graphics g, final int x, final int y) {
        // The bottom check comes after the draw, so the item that crosses clipBottom is still
        // painted.
        int n = y;
        MenuItem4 n2 = this.head;
        while (n2 != null) {
            n2.draw(g, this.x, x, n, false);
            n += n2.pixelHeight;
            n2 = n2.next;
            if (n > this.clipBottom) {
                break;
            }
        }
    }
    
    public final void addItem(final MenuItem4 obj) {
        // The first item is accepted whatever its height.
        if (this.tail == null) {
            this.head = obj;
            this.tail = obj;
            this.totalHeight += obj.pixelHeight;
            return;
        }
        // Later items are dropped silently unless the total stays below screenHeight - 40 - 2 *
        // fontHeight; with 320 and 16 that is 248.
        if (this.totalHeight + obj.pixelHeight < MainCanvas2.screenHeight - 40 - 2 * MainCanvas2.fontHeight) {
            this.tail.next = obj;
            this.tail = obj;
            this.totalHeight += obj.pixelHeight;
        }
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("iw");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("iw");
    }
}
