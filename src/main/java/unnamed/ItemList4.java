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

    public final void draw(Graphics g, int x, int y) {
        int rowY = y;

        for(TextRow row = this.head; row != null; row = row.next) {
            row.draw(g, this.width, x, rowY, false);
            rowY += row.height;
            if (rowY > this.limit) {
                break;
            }
        }

    }

    public final void add(TextRow row) {
        if (this.tail == null) {
            this.head = row;
            this.tail = row;
            this.totalHeight += row.height;
        } else {
            // 不添加太多的行
            if (this.totalHeight + row.height < ScreenInfo.screenHeight - 40 - 2 * ScreenInfo.fontHeight) {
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
    public TextRow head;
    public TextRow tail;
    public String title;
}
