/*
 * Plain linked-list node holding two int bounds, an object for each bound, and the following node.
 */
package unnamed;

import multime.MultiME;

public final class ListNode {
    public int start;
    public int end;
    public Object startData;
    public Object endData;
    public ListNode next;
    static { MultiME.classLoaded("hc"); }
    public static void staticClinitSuperClone() { MultiME.classLoaded("hc"); }
    public static void staticSuperCleaningRoutine() {}
}
