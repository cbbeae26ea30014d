/*
 * Runs ButtonLabels.loadText with the given owner and text on its own thread once started, so the
 * load does not block the caller.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread4 extends Thread {
    public final void run() {
        ButtonLabels.loadText(this.owner, this.text);
    }

    static {
        MultiME.classLoaded("ey");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ey");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public LoadThread4(final ButtonLabels owner, final String text) {
        super();
        this.owner = owner;
        this.text = text;
    }

    private final ButtonLabels owner;
    private final String text;
}
