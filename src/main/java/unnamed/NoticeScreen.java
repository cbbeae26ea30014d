/*
 * Shows a quit notice and handles the choice made on it. The constructor fills noteLines from the
 * "quitNote" setting or from three built-in lines, then adds the screen to the game's menu list.
 * draw paints the lines centred in white on black, with two soft-key labels. Key codes reach
 * getValue directly, and touches reach it through remap; both choices set
 * MainCanvas3.stopRequested.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class NoticeScreen implements Renderer3 {
	static {
		MultiME.classLoaded("lr");
	}

	public String[] noteLines;

	public NoticeScreen() {

		String str;
		if ((str = (String) MainCanvas3.settings.get("quitNote",
				MainCanvas3.frameCounter)) != null) {
			// Rounds up to whole 8-character lines: 20 characters give 3 lines, covering 0-8, 8-16
			// and 16-20.
			noteLines = new String[(str.length() + 7) / 8];
			for (int i = 0; i < noteLines.length; i++) {
				if (i * 8 + 8 >= str.length()) {
					noteLines[i] = str.substring(i * 8);
					break;
				} else
					noteLines[i] = str.substring(i * 8, i * 8 + 8);
			}
		} else {
			noteLines = new String[3];
			noteLines[0] = "\u8bbf\u95ee\u624b\u673a\u6e38\u620f\u4e13\u4e1a\u7f51\u7ad9";
			noteLines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
			noteLines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
		}

		MainCanvas3.gameState.menus.addElement(this);
	}

	public final int getValue(int action) {
		if (action == -6) {
			try {
				MainCanvas3.midlet.platformRequest("http://games.example/td/"
						+ "cexitds2.jsp?ver="
						+ MainCanvas3.buildVersionString(null));
				// The stop flag is set only if platformRequest returns without throwing.
				MainCanvas3.stopRequested = true;
			} catch (Exception ie) {
			}
		} else if (action == -7) {
			MainCanvas3.stopRequested = true;
		}
		// Returns -1000 whatever the action.
		return -1000;
	}

	public final void draw(Graphics g) {
		g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
		g.setColor(0xFFFFFF);
		// The integer division runs before the multiplication, so 3 lines start one fontHeight
		// above the centre.
		int y = MainCanvas3.screenHeight / 2 - noteLines.length / 2
				* MainCanvas3.fontHeight;
		for (int i = 0; i < noteLines.length; i++) {
			g.drawString(noteLines[i], MainCanvas3.screenWidth / 2, y,
					Graphics.HCENTER | Graphics.TOP);
			y += MainCanvas3.fontHeight;
		}
		MainCanvas3.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u53d6\u6d88", false);
	}

	public final byte encode(Vector v) {
		return 0;
	}

	public final int[] remap(int[] touches) {
		if (touches == null)
			return null;
		if (MainCanvas3.isInLeftButton(touches))
			getValue(-6);
		else if (MainCanvas3.isInRightButton(touches))
			getValue(-7);
		// Returns null in every case, after any button hit has been passed to getValue.
		return null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("lr");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
