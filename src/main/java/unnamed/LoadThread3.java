/*
 * Runs OptionParser.load with the given parser and text on its own thread once start() is called,
 * keeping the load off the caller's thread.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread3 extends Thread {
	private final OptionParser screen;
	private final String text;

	static {
		MultiME.classLoaded("dd");
	}

	public LoadThread3 (OptionParser owner, final String text) {
		super();
		this.screen = owner;
		this.text = text;
	}

	public final void run () {
		OptionParser.load(this.screen, this.text);
	}

	public static void staticClinitSuperClone () {
		MultiME.classLoaded("dd");
	}

	public static void staticSuperCleaningRoutine () {
	}
}
