package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import multime.MultiME;

// G1's key/value cache: each entry remembers the frame it was last used in
public final class StringMap
{
  public String[] keyTable;
  public Object[] valueTable;
  public int[] lastUsed;
  public int count;

  static
  {
    MultiME.classLoaded("e");
  }

  public StringMap(int capacity)
  {
    if (capacity < 1)
      capacity = 1;
    this.keyTable = new String[capacity];
    this.valueTable = new Object[capacity];
    this.lastUsed = new int[capacity];
  }

  public StringMap()
  {
    this(11);
  }

  private int indexOf(String key)
  {
    for (int i = 0; i < this.count; i++) {
      if (this.keyTable[i].equals(key))
        return i;
    }
    return -1;
  }

  public final synchronized Object get(String key, int tick)
  {
    int i = indexOf(key);
    if (i < 0)
      return null;
    this.lastUsed[i] = tick;
    return this.valueTable[i];
  }

  public final synchronized Object put(String key, Object value)
  {
    int i = indexOf(key);
    if (i >= 0) {
      Object old = this.valueTable[i];
      this.valueTable[i] = value;
      this.lastUsed[i] = GameCore2.frameCounter;
      return old;
    }
    if (this.count == this.keyTable.length) {
      String[] keys = new String[this.count * 2];
      Object[] values = new Object[this.count * 2];
      int[] ticks = new int[this.count * 2];
      System.arraycopy(this.keyTable, 0, keys, 0, this.count);
      System.arraycopy(this.valueTable, 0, values, 0, this.count);
      System.arraycopy(this.lastUsed, 0, ticks, 0, this.count);
      this.keyTable = keys;
      this.valueTable = values;
      this.lastUsed = ticks;
    }
    this.keyTable[this.count] = key;
    this.valueTable[this.count] = value;
    this.lastUsed[this.count] = GameCore2.frameCounter;
    this.count++;
    return null;
  }

  public final synchronized Object release(String key)
  {
    int i = indexOf(key);
    if (i < 0)
      return null;
    Object old = this.valueTable[i];
    this.count--;
    this.keyTable[i] = this.keyTable[this.count];
    this.valueTable[i] = this.valueTable[this.count];
    this.lastUsed[i] = this.lastUsed[this.count];
    this.keyTable[this.count] = null;
    this.valueTable[this.count] = null;
    return old;
  }

  public final synchronized boolean containsKey(String key)
  {
    return indexOf(key) >= 0;
  }

  public final synchronized void clear()
  {
    for (int i = 0; i < this.count; i++) {
      this.keyTable[i] = null;
      this.valueTable[i] = null;
    }
    this.count = 0;
  }

  public final synchronized Enumeration keys()
  {
    Vector v = new Vector(this.count);
    for (int i = 0; i < this.count; i++)
      v.addElement(this.keyTable[i]);
    return v.elements();
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("e");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
