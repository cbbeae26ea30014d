package unnamed;

import multime.MultiME;

public final class HClosure2
{
    static { MultiME.classLoaded("y"); }
    public static void staticClinitSuperClone() { MultiME.classLoaded("y"); }
    public static void staticSuperCleaningRoutine() {}
}
