/*
 * Reports "dh" to MultiME.classLoaded once when the class loads, and again on each
 * staticClinitSuperClone call.
 */
package unnamed;

import multime.MultiME;

public final class DiClosure3 {

	static {
		MultiME.classLoaded("dh");
	}

	public static void staticClinitSuperClone () {
		MultiME.classLoaded("dh");
	}

	public static void staticSuperCleaningRoutine () {
	}
}
