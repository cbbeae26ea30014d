/*
 * Runs GameView.process with the given view and request on its own thread, so the caller carries
 * on while the request is handled; construct it with both values, then call start().
 */
package unnamed;

import multime.MultiME;

public final class LoadThread2 extends Thread
{
    private final GameView owner;
    private final String request;

    public LoadThread2(GameView owner, String request)
    {
        super();
        this.owner = owner;
        this.request = request;
    }

    public final void run()
    {
        GameView.process(owner, request);
    }

    static
    {
        MultiME.classLoaded("bi");
    }

    public static void staticClinitSuperClone(){ MultiME.classLoaded("bi"); }
    public static void staticSuperCleaningRoutine(){ }
}
