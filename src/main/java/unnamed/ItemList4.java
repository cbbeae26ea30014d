/*
 * Keeps a singly linked chain of TextSegment rows and paints them stacked downward from a given
 * point. append links rows at the tail, but after the first row it refuses any row that would
 * bring totalHeight to the screen height minus 40 and two font heights. paint stops once the
 * running y passes limit, after drawing the row that crossed it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemList4 {

    static {
        MultiME.classLoaded("n");
    }

    public ItemList4(int width, int limit) {
        this.width = width;
        this.limit = limit;
    }

    public final void paint(Graphics g, int x, int y) {
        int rowY = y;

        for(TextSegment row = this.head; row != null; row = row.next) {
            row.draw(g, this.width, x, rowY, false);
            rowY += row.height;
            if (rowY > this.limit) {
                break;
            }
        }

    }

    public final void append(TextSegment row) {
        // The first row is accepted whatever its height.
        if (this.tail == null) {
            this.head = row;
            this.tail = row;
            this.totalHeight += row.height;
        } else {
            // 不添加太多的行
            if (this.totalHeight + row.height < GameCore2.screenHeight - 40 - 2 * GameCore2.fontHeight) {
                this.tail.next = row;
                this.tail = row;
                this.totalHeight += row.height;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public int width;
    public int limit;
    public int totalHeight;
    public TextSegment head;
    public TextSegment tail;
    public String title;
}
