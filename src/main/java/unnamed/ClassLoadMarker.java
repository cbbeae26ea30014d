/*
 * Reports the class load to MultiME from its static initializer, and again on each
 * staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadMarker {
    static { MultiME.classLoaded("jo"); }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("jo");
    }

    public static void staticSuperCleaningRoutine() {}
}
