/*
 * Calls MultiME.classLoaded("oz") when the class is initialised and again from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
			static{MultiME.classLoaded("oz");}public static void staticClinitSuperClone(){MultiME.classLoaded("oz");}public static void staticSuperCleaningRoutine(){}}
