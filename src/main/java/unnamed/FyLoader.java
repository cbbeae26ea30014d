/*
 * Reports this class to MultiME when initialised and again through staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class FyLoader {

	static {
		MultiME.classLoaded("fy");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fy");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
