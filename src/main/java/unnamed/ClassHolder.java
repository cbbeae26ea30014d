/*
 * Carries no state; it only reports its load to MultiME, in the static initializer and in
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class ClassHolder {
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ed");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("ed");
    }
}
