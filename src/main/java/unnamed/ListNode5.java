/*
 * Linked node carrying key, value, count and index fields; loading the class and
 * staticClinitSuperClone both report the same tag to MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public final class ListNode5 {
    public int count;
    public ListNode5 next;
    public Object value;
    public int index;
    public Object key;

    static {
        MultiME.classLoaded("qd");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
