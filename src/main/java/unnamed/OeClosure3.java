/*
 * Holds no state or behavior; it only calls MultiME.classLoaded with "od" on load and from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class OeClosure3 {

    static {
        MultiME.classLoaded("od");
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {}

    // 初始化类
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("od");
    }
}
