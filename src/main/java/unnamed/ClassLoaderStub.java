/*
 * Reports the name "ne" to MultiME when the class loads and again on each staticClinitSuperClone
 * call.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoaderStub {

    static {
        MultiME.classLoaded("ne");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ne");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
