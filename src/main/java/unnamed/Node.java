/*
 * Singly linked node holding an index, count, level and a payload; its static hooks only pass "cd"
 * to MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

// 链表节点
public final class Node
{
  public int index;
  public int count;
  public int level;
  public Object value;
  public Node next;

  static
  {
    MultiME.classLoaded("cd");
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cd");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
