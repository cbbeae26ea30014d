/*
 * Holds nothing; it only reports the key "fc" to MultiME when loaded or when
 * staticClinitSuperClone runs.
 */
package unnamed;

import multime.MultiME;

public final class EmptyHolder {
    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("fc");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fc");
    }
}
