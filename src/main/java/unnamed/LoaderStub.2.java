/*
 * Reports "g" to MultiME on class load and again on each staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
    static {
        MultiME.classLoaded("g");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
