/*
 * Holds mutable level, rank, count, payload and a parent link, and reports its class loading to
 * MultiME.
 */
package unnamed;

import multime.MultiME;

public final class ListNode3
{
  public int level;
  public int rank;
  public int count;
  public Object payload;
  public ListNode3 parent;

  static {
    MultiME.classLoaded("le");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("le");
  }

  public static void staticSuperCleaningRoutine() {}
}
