/*
 * Singly linked key/value node; loading the class reports "u" to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class ListNode7 {
    public ListNode7 next;
    public Object keyObject;
    public Object valueObject;
    public int keyIndex;
    public int valueIndex;

    static {
        MultiME.classLoaded("u");
    }

    /**
     * Calling this sends the static initializer's load report again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("u");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
