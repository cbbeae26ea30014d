/*
 * Plain singly linked node holding a start/end pair, two untyped payloads and a link to the next
 * node.
 */
package unnamed;

import multime.MultiME;

public final class ListNode2
{
	public int start;
	public int end;
	public Object data;
	public Object extra;
	public ListNode2 next;

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ix");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	static
	{
		MultiME.classLoaded("ix");
	}
}
