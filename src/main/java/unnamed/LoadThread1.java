package unnamed;

import multime.MultiME;

// G1: the thread in which the controller (ItemParser) asks the server for the line status
public final class LoadThread1 extends Thread
{
    private final ItemParser owner;
    private final String request;

    public LoadThread1(ItemParser owner, String request)
    {
        this.owner = owner;
        this.request = request;
    }

    public final void run()
    {
        ItemParser.process(this.owner, this.request);
    }

    static { MultiME.classLoaded("y"); }
    public static void staticClinitSuperClone() { MultiME.classLoaded("y"); }
    public static void staticSuperCleaningRoutine() {}
}
