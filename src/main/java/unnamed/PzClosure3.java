/*
 * Stateless class whose load, like staticClinitSuperClone, reports its tag to MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public final class PzClosure3 {
    static {
        MultiME.classLoaded("py");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("py");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
