/*
 * Node with a grid row and column, a depth, any payload and a next link for chaining; it reports
 * its load to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class Node2 {
    public int row;
    public int col;
    public int depth;
    public Object data;
    public Node2 next;

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dy");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("dy");
    }
}
