/*
 * Reports "gx" to MultiME.classLoaded when the class initialises and on each
 * staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class GyClosure3
{
    static 
    {
        MultiME.classLoaded("gx");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("gx");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
