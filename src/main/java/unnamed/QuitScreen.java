/*
 * Shows an exit screen built from a configured note or three built-in lines, and adds itself to
 * the game view's window list. render draws those lines centred on black with two soft-key labels.
 * The left soft key, by key or touch, sends a platform request and then flags exit, while the
 * right one flags exit at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class QuitScreen 
implements Renderer {
	public String[] quitLines;

    static {
        MultiME.classLoaded("cq");
    }

    public QuitScreen() {
        String note;
        if ((note = (String)GameCanvas.settings.get("quitNote", GameCanvas.frameCounter)) != null) {
            // Rounds up so that a partial last chunk gets a slot, e.g. a 20-character note gives
            // (20+7)/8 = 3 lines of 8, 8 and 4 characters.
            quitLines = new String[(note.length() + 7) / 8];
            for (int i = 0; i < quitLines.length; i++)
                if (i * 8 + 8 >= note.length()) {
                    quitLines[i] = note.substring(i * 8);
                    break;
                }
                else
                    quitLines[i] = note.substring(i * 8, i * 8 + 8);
        }
        else {
            quitLines = new String[3];
            quitLines[0] = "访问手机游戏专业网站";
            quitLines[1] = "下载更多免费";
            quitLines[2] = "精彩游戏和实用程序";
        }
        GameCanvas.gameView.windows.addElement(this);
    }

    public final int transform(int keyCode) {
        // The result is -1000 for every key code, handled or not.
        int result = -1000;
        if (keyCode == -6) {
            try {
                GameCanvas.midlet.platformRequest(new StringBuffer().append("http://portal.example/td/cexitds2.jsp?ver=").append(GameCanvas.getVersionString(null)).toString());
                // Reached only if the request does not throw; on an exception the screen stays
                // open.
                GameCanvas.exitRequested = true;
            }
            catch (Exception ignored) {
            }
        }
        else if (keyCode == -7) {
            GameCanvas.exitRequested = true;
        }
        return result;
    }

    public final void render(Graphics gfx) {
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gfx.setColor(0xffffff);
        // Integer halving of the line count: 3 lines start one font height above the middle.
        int y = GameCanvas.screenHeight / 2 - quitLines.length / 2 * GameCanvas.fontHeight;
        for (int i = 0; i < quitLines.length; i++) {
            gfx.drawString(quitLines[i], GameCanvas.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += GameCanvas.fontHeight;
        }
        GameCanvas.instance.drawSoftKeys(gfx, "确定", "取消", false);
    }

    public final byte encode(Vector vector) {
        return 0;
    }

    /**
     * Handles touch input on the soft key areas.
     */
    public final int[] transformAll(int[] touch) {
        if (touch != null) {
            // Handle left soft key touch
            if (GameCanvas.isInLeftButton(touch)) {
                transform(-6);
                // Returns null whether or not either button was hit.
                return null;
            }
            
            // Handle right soft key touch  
            if (GameCanvas.isInRightButton(touch)) {
                transform(-7);
                return null;
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cq");
    }

    public static void staticSuperCleaningRoutine() {}
}
