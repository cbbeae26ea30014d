/*
 * Passes "qu" to MultiME.classLoaded when the class initializes and on each staticClinitSuperClone
 * call.
 */
package unnamed;

import multime.MultiME;

public final class ClassLoadMarker2 {

    //============static initializer
    static {
        MultiME.classLoaded("qu");
    }

    /**
     * A first call also triggers the static block, so "qu" is reported twice.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qu");

    }

    public static void staticSuperCleaningRoutine() {

    }

}
