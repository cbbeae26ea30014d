/*
 * Singly linked node that carries a type, an x,y position and an arbitrary data object.
 */
package unnamed;

import multime.MultiME;

public final class TreeNode2 {
	public TreeNode2 next;
	public int type;
	public int x, y;
	public Object data;

			static{MultiME.classLoaded("ou");}public static void staticClinitSuperClone(){MultiME.classLoaded("ou");}public static void staticSuperCleaningRoutine(){}}
