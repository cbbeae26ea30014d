/*
 * Has no state; its static initializer and clone method only report class loading to MultiME.
 */
package unnamed;

import multime.MultiME;

public final class LkClosure2
{
  static {
    MultiME.classLoaded("lj");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("lj");
  }

  public static void staticSuperCleaningRoutine() {}
}
