package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import multime.MultiME;

// 键值缓存: 每项记下最后使用的帧
public final class KeyValueStore3
{
  public String[] keyTable;
  public Object[] valueTable;
  public int[] lastUsed;
  public int count;

  static
  {
    MultiME.classLoaded("kf");
  }

  public KeyValueStore3(int capacity)
  {
    if (capacity < 1)
      capacity = 1;
    this.keyTable = new String[capacity];
    this.valueTable = new Object[capacity];
    this.lastUsed = new int[capacity];
  }

  public KeyValueStore3()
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
      this.lastUsed[i] = MainCanvas3.frameCounter;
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
    this.lastUsed[this.count] = MainCanvas3.frameCounter;
    this.count++;
    return null;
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
    MultiME.classLoaded("kf");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
