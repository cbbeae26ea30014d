package unnamed;

import multime.MultiME;

public final class LoaderStub2 {
    static {
        MultiME.classLoaded("g");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
