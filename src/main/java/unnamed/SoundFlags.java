/*
 * Holds no members; loading the class only reports it to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class SoundFlags {
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("is");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("is");
    }
}
