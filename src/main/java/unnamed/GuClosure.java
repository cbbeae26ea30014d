package unnamed;

import multime.MultiME;

public final class GuClosure extends Thread {
	
	private final String name;
	private final GameFlow flow;

	static {
		MultiME.classLoaded("gt");
	}
	
	public GuClosure(GameFlow flow, String name) {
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
