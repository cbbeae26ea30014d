/*
 * Singly linked node chained through next, carrying ints x, y and kind plus an untyped data
 * object.
 */
package unnamed;

import multime.MultiME;

public final class ListNode4 {
    public int x;
    public int y;
    public int kind;
    public ListNode4 next;
    public Object data;

    static {
        MultiME.classLoaded("mz");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("mz");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
