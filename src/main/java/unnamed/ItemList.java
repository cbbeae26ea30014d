/*
 * Keeps MenuItem2 entries as a singly linked list through next, limits how many fit by their total
 * height, and draws them stacked downward from a start y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemList {
    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("fg");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fg");
    }

    public int totalHeight;
    public int originX;
    public int clipBottom;
    public String name;
    public MenuItem2 head;
    public MenuItem2 tail;

    public ItemList(final int originX, final int clipBottom) {
        this.originX = originX;
        this.clipBottom = clipBottom;
    }

    /**
     * Each item is drawn at the running y; the loop stops after the first item whose bottom passes
     * clipBottom, so that item is still drawn.
     */
    public final void drawItems(final Graphics graphics, final int n, final int n2) {
        int n3 = n2;
        for (MenuItem2 menuItem2 = this.head; menuItem2 != null; menuItem2 = menuItem2.next) {
            menuItem2.draw(graphics, this.originX, n, n3, false);
            n3 += menuItem2.itemHeight;
            if (n3 > this.clipBottom) {
                break;
            }
        }

    }

    public final void append(final MenuItem2 next) {
        if (this.tail == null) {
            this.head = next;
            this.tail = next;
            this.totalHeight += next.itemHeight;
            return;
        }

        // The first item is always accepted; later ones are dropped silently unless the total
        // stays below screenHeight - 40 - 2 * fontHeight, e.g. 140 for a height of 208 and font of
        // 14.
        if (this.totalHeight + next.itemHeight < GameCanvas2.screenHeight - 40 - 2 * GameCanvas2.fontHeight) {
            this.tail.next = next;
            this.tail = next;
            this.totalHeight += next.itemHeight;
        }
    }
}
