/*
 * Keeps a singly linked list of MenuItem3 rows that add appends while their total height fits the
 * screen, and drawItems paints them stacked downward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MessageList {
    public int width, maxHeight, height;
    public String metadata;
    public MenuItem3 head, tail;
    static { MultiME.classLoaded("hb"); }
    public MessageList(final int width, final int maxHeight) {
        this.width = width;
        this.maxHeight = maxHeight;
    }
    public final void drawItems(final Graphics g, final int x, final int y) {
        int yShift = y;
        MenuItem3 item = this.head;
        while (item != null) {
            item.draw(g, this.width, x, yShift, false);
            yShift += item.height;
            item = item.next;
            // The row that crosses maxHeight is still drawn; only the rows after it are cut off.
            if (yShift > this.maxHeight) return;
        }
    }
    public final void add(final MenuItem3 item) {
        if (this.tail == null) {
            final MenuItem3 head = this.head = item;
            this.tail = head;
            this.height += item.height;
        } else if (this.height + item.height < GameCanvas3.height - 40 - 2 * GameCanvas3.fontHeight) {
            this.tail = (this.tail.next = item);
            this.height += item.height;
        }
    }
    public static void staticClinitSuperClone() { MultiME.classLoaded("hb"); }
    public static void staticSuperCleaningRoutine() {}
}
