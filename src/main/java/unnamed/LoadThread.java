/*
 * Runs GameLogic.load for one instance and name on its own thread, so the load happens off the
 * caller's thread once start() is called.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread extends Thread {
    private final GameLogic outer;
    private final String name;
    
    public LoadThread(GameLogic instance, String attr) {
        this.outer = instance;
        this.name = attr;
    }
    
    public final void run() {
        GameLogic.load(this.outer, this.name);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("io");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
    
    static {
        MultiME.classLoaded("io");
    }
}
