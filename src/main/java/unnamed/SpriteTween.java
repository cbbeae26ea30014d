/*
 * Moves and draws one on-screen element, either a text string or a ChatMessage, by one of two
 * modes chosen by pose. With pose 0 or above, each animate call takes the next step pair from
 * poseTable, mirrored horizontally when facing left, and the tween ends when that row runs out.
 * With pose -1, position glides toward targetX/targetY every period ticks while frame counts down
 * to zero. The caller sets the fields before the first animate call and drops the tween when
 * animate returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SpriteTween {
	public ChatMessage item;
	public int x, y, targetX, targetY;
	public int width, steps, frame;
	public String text;
	public byte anchor;
	public byte pose;
	public boolean facingRight;

	public int period;
	// per pose: pairs of horizontal and vertical step for each frame
	public static byte[][] poseTable;

	public SpriteTween() {
		steps = 0;
		period = 1;
		pose = -1;
	}

	/**
	 * Moves first, then draws at the new position, then reports completion. Pose example: row 3
	 * holds 16 bytes, so it finishes on the 8th call.
	 */
	public final boolean animate(Graphics g, int tick) {
		if (pose >= 0) {
			if (facingRight) {
				x += poseTable[pose][frame * 2];
			} else {
				x -= poseTable[pose][frame * 2];
			}
			y -= poseTable[pose][frame * 2 + 1];
			frame++;
		}
		if (text != null)
			MainCanvas3.instance.drawNumberText(g, x, y, text, anchor, -1);
		else
			item.draw(g, 57, x, y, false);
		if (pose >= 0) {
			if (frame * 2 >= poseTable[pose].length)
				return true;
		} else {
			// period must not be zero, or the modulo throws; the constructor sets it to 1.
			if (tick % period == 0) {
				if (steps > 0) {
					int dx = Math.abs(targetX - x);
					int dy = Math.abs(targetY - y);

					// If fewer frames remain than the larger pixel distance, frame is lowered to
					// that distance so each step moves at least one pixel: frame 20, dx 3, dy 1
					// becomes 3.
					if (frame > dx && frame > dy) {
						frame = dx > dy ? dx : dy;
					}

					if (frame > 0) {
						// Dividing the remaining distance by the remaining frames gives a roughly
						// linear glide: x 0 to 10 with frame 5 steps 2, then 8/4 = 2, landing
						// exactly on the target.
						x += (targetX - x) / frame;
						y += (targetY - y) / frame;
					}
				}
				// Also counts down when steps is 0, so the element stays still for frame periods.
				frame--;
			}
			if (frame == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the item's width into the width field as well as returning it.
	 */
	public final int getWidth() {
		width = item.width;
		return width;
	}
	static {

		MultiME.classLoaded("lt");
		 poseTable = (new byte[][]{
			      new byte[]{
			        (byte)3, (byte)9, (byte)3, (byte)-9, (byte)3, (byte)6, (byte)3, (byte)-6,
			        (byte)3, (byte)3, (byte)3, (byte)-3, (byte)3, (byte)1, (byte)3, (byte)-1,
			        (byte)3, (byte)-2, (byte)3, (byte)-3
			      },
			      new byte[]{
			        (byte)3, (byte)12, (byte)3, (byte)9, (byte)3, (byte)6, (byte)3, (byte)3,
			        (byte)3, (byte)0, (byte)3, (byte)-3, (byte)3, (byte)-6, (byte)3, (byte)-9,
			        (byte)3, (byte)-12, (byte)3, (byte)-15
			      },
			      new byte[]{
			        (byte)6, (byte)6, (byte)5, (byte)4, (byte)3, (byte)4, (byte)3, (byte)1,
			        (byte)3, (byte)0, (byte)3, (byte)-1, (byte)2, (byte)-3, (byte)2, (byte)-4,
			        (byte)1, (byte)-6, (byte)1, (byte)-8
			      },
			      new byte[]{
			        (byte)2, (byte)3, (byte)2, (byte)-3, (byte)2, (byte)2, (byte)2, (byte)-2,
			        (byte)2, (byte)1, (byte)2, (byte)-1, (byte)2, (byte)0, (byte)2, (byte)0
			      }
		 });
	}
	public static void staticSuperCleaningRoutine() {
		poseTable = null;
	}
	/**
	 * Repeats the static initializer, so the table can be rebuilt after the cleaning routine has
	 * nulled it.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("lt");
		 poseTable = (new byte[][]{
			      new byte[]{
			        (byte)3, (byte)9, (byte)3, (byte)-9, (byte)3, (byte)6, (byte)3, (byte)-6,
			        (byte)3, (byte)3, (byte)3, (byte)-3, (byte)3, (byte)1, (byte)3, (byte)-1,
			        (byte)3, (byte)-2, (byte)3, (byte)-3
			      },
			      new byte[]{
			        (byte)3, (byte)12, (byte)3, (byte)9, (byte)3, (byte)6, (byte)3, (byte)3,
			        (byte)3, (byte)0, (byte)3, (byte)-3, (byte)3, (byte)-6, (byte)3, (byte)-9,
			        (byte)3, (byte)-12, (byte)3, (byte)-15
			      },
			      new byte[]{
			        (byte)6, (byte)6, (byte)5, (byte)4, (byte)3, (byte)4, (byte)3, (byte)1,
			        (byte)3, (byte)0, (byte)3, (byte)-1, (byte)2, (byte)-3, (byte)2, (byte)-4,
			        (byte)1, (byte)-6, (byte)1, (byte)-8
			      },
			      new byte[]{
			        (byte)2, (byte)3, (byte)2, (byte)-3, (byte)2, (byte)2, (byte)2, (byte)-2,
			        (byte)2, (byte)1, (byte)2, (byte)-1, (byte)2, (byte)0, (byte)2, (byte)0
			      }
		 });
	}
}
