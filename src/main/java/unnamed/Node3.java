/*
 * Singly linked node holding level, index, count and an arbitrary data object, chained through
 * next; it has only fields.
 */
package unnamed;

import multime.MultiME;

public final class Node3 {

	public int level;
	public int index;
	public int count;
	public Object data;
	public Node3 next;

	static {
		MultiME.classLoaded("ft");
	}

	public Node3() {
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ft");
	}
}
