package unnamed;

import multime.MultiME;

public final class DeClosure extends Thread {
	private final InputScreen screen;
	private final String text;

	static {
		MultiME.classLoaded("dd");
	}

	public DeClosure (InputScreen owner, final String text) {
		super();
		this.screen = owner;
		this.text = text;
	}

	public final void run () {
		InputScreen.load(this.screen, this.text);
	}

	public static void staticClinitSuperClone () {
		MultiME.classLoaded("dd");
	}

	public static void staticSuperCleaningRoutine () {
	}
}
