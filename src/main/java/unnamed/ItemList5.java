/*
 * Keeps a singly linked chain of ListItem9 entries at column x with a bottom limit. add appends at
 * tail and tracks totalHeight. paintItems walks from head, drawing each item at a running y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ItemList5 {

    public String title;

    /* 选项列表首项 */
    public ListItem9 head;

    /* 选项列表末项 */
    public ListItem9 tail;

    public int x, bottom, totalHeight;

    static {
	MultiME.classLoaded("oh");
    }

    public ItemList5 (int startX, int endY) {
	x = startX;
	bottom = endY;
    }

    /* 从指定位置起依次绘制各项，超出底边为止 */
    public final void paintItems (Graphics g, int offset, int markerHeight) {
	int i = markerHeight;
	ListItem9 item = head;

	while (item != null) {
	    item.draw (g, x, offset, i, false);
	    i += item.height;
	    item = item.next;
	    // The bound is checked after drawing, so the first item that crosses bottom is still
	    // drawn.
	    if (i>bottom)
		break;
	}
    }

    /* 追加一项，总高度超出可用区域时忽略 */
    public final void add (ListItem9 item) {
	if (tail == null)
	    { head = tail = item; totalHeight+=item.height; }
	else {
	    // The first item is always accepted. Later ones are added only while the total stays under
	    // screenHeight-40-2*fontHeight; for example, 320 and 16 give 248.
	    if (totalHeight+item.height < MainCanvas4.screenHeight-40-2*MainCanvas4.fontHeight) {
		tail.next = item;
		tail = item;
		totalHeight += item.height;
	    }
	}
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {}

    // 初始化类
    public static void staticClinitSuperClone() {
	MultiME.classLoaded("oh");
    }
}
