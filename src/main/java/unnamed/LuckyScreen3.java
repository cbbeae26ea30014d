/*
 * Animated three-row reel screen that is redrawn every frame. Each draw shows a heading bar, a
 * centred title and the entries from scrollIndex-1 to scrollIndex+1, then advances scrollIndex,
 * more slowly near the end. Once scrollIndex reaches entries.size()-2, it shows a continue prompt
 * and a key icon and counts idle frames. After 100 idle frames, or when lookup gets any command
 * other than -1000, it removes itself from the menu stack and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LuckyScreen3 implements ItemRenderer {

	static {
		MultiME.classLoaded("ga");
	}
	public Vector entries;
	public MenuItem2 title;

	public int idleTicks;
	public String heading;
	public short keyCode;
	public int holdTicks;
	public int holdCount;
	public int scrollIndex;
	public FrameSet2 button;

	public LuckyScreen3() {
		entries = new Vector();
		idleTicks = 0;
		holdCount = 1;
		keyCode = -1;
		scrollIndex = 1;
	}

	public final int lookup(int commandId) {
		if (scrollIndex >= entries.size() - 2 && commandId != -1000) {
			GameCanvas2.touchController.menuStack.removeElement(this);
			GameCanvas2.sendCommand("lucky over");
		}
		return -1000;
	}

	public final int[] remap(int[] values) {
		return null;
	}

	public final byte pack(Vector synthesisItems) {
		return 0;
	}

	public final void draw(Graphics g) {
		if (scrollIndex >= entries.size() - 2) {
			idleTicks++;
			if (idleTicks >= 100) {
				lookup(100);
			}
		}

		if (heading != null) {
			GameCanvas2.instance.drawTiledBar(g, heading, 0, 0, GameCanvas2.screenWidth,
					GameCanvas2.screenHeight);
		}
		final int W = GameCanvas2.screenWidth - 10;
		// Centres a 150-pixel-high block: a 29-pixel title box, a 100-pixel list box from offY+30,
		// and the prompt from offY+130.
		final int offY = (GameCanvas2.screenHeight - 150) / 2;
		final int H = 29;
		GameCanvas2.instance.drawButtonFrame(g, 5, offY, W, H);
		this.title.clipWidth = GameCanvas2.screenWidth - 10;
		this.title.draw(g, 0xffffff, GameCanvas2.screenWidth / 2 - this.title.width / 2,
				offY + (H - this.title.itemHeight) / 2, true);

		GameCanvas2.instance.drawButtonFrame(g, 5, offY + H + 1, W, 100);
		g.setColor(0xa98ece);
		// This band sits under the middle visible row: row i is drawn at offY+30+i*30, so i=1
		// lands at offY+60.
		g.fillRect(10, offY + 60, W - 11, 30);

		MenuItem2 item;
		int i = 0;
		for (; i < 3; i++) {
			// scrollIndex stops at size-2, so the last row read is index size-1; the list needs at
			// least three entries.
			item = (MenuItem2) entries.elementAt(scrollIndex - 1 + i);
			item.draw(g, 0, GameCanvas2.screenWidth / 2 - item.width / 2,
					offY + H + 1 + i * 30, false);
		}

		if (scrollIndex < entries.size() - 2) {
			// slow the scrolling down towards the end
			if (scrollIndex < entries.size() - 6) {
				scrollIndex++;
			} else {
				// In the last stretch each step waits one frame longer than the one before. With
				// 10 entries, scrollIndex moves from 1 to 4 one step per frame, then from 4 to 8
				// in steps taking 2, 3, 4 and 5 frames.
				if (holdTicks < holdCount) {
					holdTicks++;
				} else {
					holdCount++;
					holdTicks = 0;
					scrollIndex++;
				}
			}
		} else {
			GameCanvas2.instance.drawButtonFrame(g, 5, offY + 130,
					GameCanvas2.screenWidth - 10, GameCanvas2.fontHeight + 6);
			g.setColor(0x984835);
			g.fillRect(10, offY + 133, W - 10, GameCanvas2.fontHeight);
			g.setColor(0xffffff);
			g.drawString("按5键继续", GameCanvas2.screenWidth / 2,
					offY + 133, Graphics.HCENTER | Graphics.TOP);
			keyCode = Short.parseShort((String) GameCanvas2.settings.get("button", holdTicks));
			if (keyCode == -1) {
				keyCode = 13;
			}
			// The icon is created on the first end-state frame and is drawn only from the next
			// frame on.
			if (button == null) {
				button = Character.frameSet(keyCode);
			} else {
				button.draw(g, null, GameCanvas2.screenWidth - 33, offY + 153, 0,
						GameCanvas2.tick);
			}
		}
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ga");
	}
}
