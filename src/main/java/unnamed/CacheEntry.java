package unnamed;

import multime.MultiME;

// G1: one entry of IntCache's hash table
public final class CacheEntry
{
  public int hash;
  public int key;
  public int lastUsed;
  public Object value;
  public CacheEntry next;

  static
  {
    MultiME.classLoaded("w");
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("w");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
