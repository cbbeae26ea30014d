/*
 * Runs GameFlow.loadResource with the stored flow and name on its own thread once started. Loading
 * the class reports "gt" to MultiME.classLoaded, and staticClinitSuperClone repeats that call.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread5 extends Thread {
	
	private final String name;
	private final GameFlow flow;

	static {
		MultiME.classLoaded("gt");
	}
	
	public LoadThread5(GameFlow flow, String name) {
		super();
		this.flow = flow;
		this.name = name;
	}
	
	public final void run() {
		GameFlow.loadResource(flow, name);
	}
	
	public static void staticClinitSuperClone() {
        MultiME.classLoaded("gt");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
