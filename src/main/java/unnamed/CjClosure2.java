/*
 * Passes "ci" to MultiME.classLoaded when the class initializes and again from
 * staticClinitSuperClone; the cleanup hook is empty.
 */
package unnamed;

import multime.MultiME;

public final class CjClosure2
{
  static
  {
    MultiME.classLoaded("ci");
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ci");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
