/*
 * Builds and draws a full-screen quit prompt: the "quitNote" setting is split into 8-character
 * lines, or three fixed lines are used, drawn centred in white on black above two footer labels.
 * Soft-key codes -6 and -7, or taps on the footer buttons, go through lookup, which sets the stop
 * flag; for -6 this happens only after the platform request succeeds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class QuitScreen3 implements Renderer2 {
	public String[] lines;

	static {
		MultiME.classLoaded("ib");
	}

public static void staticClinitSuperClone() {
	MultiME.classLoaded("ib");
}


public static void staticSuperCleaningRoutine() {
}

	public QuitScreen3() {
		final String s;
		if ((s = (String) GameCanvas3.settings.get("quitNote", GameCanvas3.tick)) != null) {
			// Ceiling division, so a 19-character note gives (19+7)/8 = 3 lines: characters 0-8,
			// 8-16 and 16-19.
			this.lines = new String[(s.length() + 7) / 8];
			for (int i = 0; i < this.lines.length; ++i) {
				// The final chunk takes the remainder, and the break keeps substring within the
				// string's length.
				if (i * 8 + 8 >= s.length()) {
					this.lines[i] = s.substring(i * 8);
					break;
				}
				this.lines[i] = s.substring(i * 8, i * 8 + 8);
			}
		}
		else {
			this.lines = new String[] { "访问手机游戏专业网站", "下载更多免费", "精彩游戏和实用程序" };
		}
		GameCanvas3.uiLayer.layers.addElement(this);
	}
	
	public final int lookup(final int n) {
		if (n == -6) {
			try {
				GameCanvas3.midlet.platformRequest("http://portal.example/td/cexitds2.jsp?ver=" + GameCanvas3.getVersionString(null));
				GameCanvas3.stopRequested = true;
			}
			catch (Exception ex) {}
		}
		else if (n == -7) {
			GameCanvas3.stopRequested = true;
		}
		// The same value is returned for every key code.
		return -1000;
	}
	
	public final void draw(final Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas3.width, GameCanvas3.height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas3.width, GameCanvas3.height);
		graphics.setColor(16777215);
		// Integer halving: with 3 lines the first is drawn one font height above the vertical
		// centre.
		int fontHeight = GameCanvas3.height / 2 - this.lines.length / 2 * GameCanvas3.fontHeight;
		for (int i = 0; i < this.lines.length; ++i) {
			// Anchor 17 is HCENTER plus TOP, so each line is centred on the screen width.
			graphics.drawString(this.lines[i], GameCanvas3.width / 2, fontHeight, 17);
			fontHeight += GameCanvas3.fontHeight;
		}
		GameCanvas3.instance.drawFooterLabels(graphics, "确定", "取消", false);
	}
	
	public final byte choose(final Vector vector) {
		return 0;
	}
	
	public final int[] transform(final int[] array) {
		if (array != null) {
			if (GameCanvas3.isInLeftButton(array)) {
				this.lookup(-6);
			}
			else if (GameCanvas3.isInRightButton(array)) {
				this.lookup(-7);
			}
		}
		// Taps are handled here, and null is returned in every case.
		return null;
	}
}
