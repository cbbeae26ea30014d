/*
 * Plain data node holding a row and column, an arbitrary payload and an integer weight; next links
 * cells into a singly linked chain.
 */
package unnamed;

import multime.MultiME;

public final class GridCell
{
    public int rowIndex;
    public int colIndex;
    public Object payload;
    public int weight;
    public GridCell next;

    static {
        MultiME.classLoaded("ho");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ho");
    }
}
