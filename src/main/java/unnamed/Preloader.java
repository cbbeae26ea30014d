/*
 * Holds nothing; it only reports its loading to MultiME at class initialisation and again from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class Preloader
{
    static {
        MultiME.classLoaded("ht");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ht");
    }
}
