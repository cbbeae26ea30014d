/*
 * Reports this class's load to MultiME under a tag, both at initialization and when called.
 */
package unnamed;

import multime.MultiME;

public final class BnClosure3
{
    static
    {
        MultiME.classLoaded("bm");
    }

    public static void staticClinitSuperClone(){ MultiME.classLoaded("bm"); }
    public static void staticSuperCleaningRoutine(){ }
}
