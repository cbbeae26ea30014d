/*
 * Plain singly linked node with two int fields and two untyped object slots; its only behavior is
 * reporting its load to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class LinkedNode {
    public int sortKey;
    public int weight;
    public LinkedNode next;

    public Object tag;
    public Object payload;

    static {
        MultiME.classLoaded("ks");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ks");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
