/*
 * Keeps a singly linked chain of ChatMessage items from head to tail, tracking their summed
 * height, and draws them stacked top to bottom. append always accepts the first message, but adds
 * later ones only while the total stays under a screen-based limit; messages past that limit are
 * silently dropped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemList3 {
    public String title;
    public int left;
    public int bottom;
    public ChatMessage head;
    public ChatMessage tail;
    public int totalHeight;

    static {
        MultiME.classLoaded("kr");
    }

    public ItemList3(int left, int bottom) {
        this.left = left;
        this.bottom = bottom;
    }

    public final void drawFrom(Graphics g, int x, int y) {
        int drawY = y;
        ChatMessage item = this.head;

        while (item != null) {
            item.draw(g, this.left, x, drawY, false);
            drawY += item.height;
            item = item.next;
            // Checked after drawing, so the item that crosses bottom is still drawn and only the
            // items after it are skipped.
            if (drawY > this.bottom) {
                return;
            }
        }
    }

    public final void append(ChatMessage message) {
        if (this.tail == null) {
            this.head = message;
            this.tail = message;
            this.totalHeight += message.height;
        } else {
            // The limit is the screen height less 40 pixels and two font lines, e.g. 320 - 40 - 2
            // * 16 = 248.
            if (this.totalHeight + message.height < MainCanvas3.screenHeight - 40 - 2 * MainCanvas3.fontHeight) {
                this.tail.next = message;
                this.tail = message;
                this.totalHeight += message.height;
            }

        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("kr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
