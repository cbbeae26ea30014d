/*
 * A plain linked node holding a weight, x and y, any value, and the next node; its only behaviour
 * is reporting its own class load.
 */
package unnamed;

import multime.MultiME;

public final class TreeNode {
    public int weight; // 权重
    public int x;
    public int y;
    public Object value;
    public TreeNode next;
    static { MultiME.classLoaded("jj"); }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jj");
    }

    public static void staticSuperCleaningRoutine() {}
}
