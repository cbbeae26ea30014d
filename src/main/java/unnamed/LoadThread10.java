/*
 * Runs GameWorld.processAsync on its own thread with the GameWorld and string given to the
 * constructor, once start() is called.
 */
package unnamed;

import multime.MultiME;

/**
 * Thread that hands a string to GameWorld for processing.
 *
 */
public final class LoadThread10 extends Thread {
    private final String value;
    private final GameWorld outer;

    static {
        MultiME.classLoaded("pu");
    }

    public LoadThread10(final GameWorld outer, final String value) {
        super();
        this.outer = outer;
        this.value = value;
    }

    @Override
	public final void run() {
        GameWorld.processAsync(this.outer, this.value);
    }

    /**
     * Repeats the static initializer's MultiME.classLoaded call with the same tag.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("pu");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
