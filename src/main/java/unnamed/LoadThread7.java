/*
 * Runs ConnectionManager.handleCommand for one owner and command name on its own thread, so the
 * call happens outside the thread that starts it.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread7 extends Thread {
	private final String commandName;
	private final ConnectionManager owner;

	static {
		MultiME.classLoaded("kj");
	}

	public LoadThread7(ConnectionManager owner, String commandName) {
		super();
		this.owner = owner;
		this.commandName = commandName;
	}

	public final void run() {
		ConnectionManager.handleCommand(this.owner, this.commandName);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("kj");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
