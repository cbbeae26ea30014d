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
		if ((s = (String) Core.settings.getString("quitNote", Core.tick)) != null) {
			this.lines = new String[(s.length() + 7) / 8];
			for (int i = 0; i < this.lines.length; ++i) {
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
		Core.uiLayer.display.addElement(this);
	}
	
	public final int lookup(final int n) {
		if (n == -6) {
			try {
				Core.midlet.platformRequest("http://portal.example/td/cexitds2.jsp?ver=" + Core.getVersionString(null));
				Core.stopRequested = true;
			}
			catch (Exception ex) {}
		}
		else if (n == -7) {
			Core.stopRequested = true;
		}
		return -1000;
	}
	
	public final void draw(final Graphics graphics) {
		graphics.setClip(0, 0, Core.width, Core.height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, Core.width, Core.height);
		graphics.setColor(16777215);
		int fontHeight = Core.height / 2 - this.lines.length / 2 * Core.fontHeight;
		for (int i = 0; i < this.lines.length; ++i) {
			graphics.drawString(this.lines[i], Core.width / 2, fontHeight, 17);
			fontHeight += Core.fontHeight;
		}
		Core.instance.drawFooterLabels(graphics, "确定", "取消", false);
	}
	
	public final byte choose(final Vector vector) {
		return 0;
	}
	
	public final int[] transform(final int[] array) {
		if (array != null) {
			if (Core.isInLeftButton(array)) {
				this.lookup(-6);
			}
			else if (Core.isInRightButton(array)) {
				this.lookup(-7);
			}
		}
		return null;
	}
}
