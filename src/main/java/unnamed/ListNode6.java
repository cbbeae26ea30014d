package unnamed;

import multime.MultiME;

public final class ListNode6 {
    public ListNode6 next;
    public Object data;
    public int row;
    public int col;
    public int size;

    //============static initializer
    static {
        MultiME.classLoaded("qp");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qp");

    }

    public static void staticSuperCleaningRoutine() {

    }

}
