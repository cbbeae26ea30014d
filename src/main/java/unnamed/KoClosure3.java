/*
 * Only reports itself to MultiME.classLoaded, on class load and again through
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class KoClosure3 {

	static {
		MultiME.classLoaded("kn");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("kn");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
