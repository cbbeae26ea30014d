/*
 * Shows a full-screen black page of centred white text before the game ends, and adds itself to
 * the scene controller's active menus when constructed. The text comes from the "quitNote" setting
 * cut into 8-character rows, or from a built-in three-row default. The left soft key (-6) makes a
 * platform request and then marks the game finished. The right soft key (-7) just marks it
 * finished. Pointer taps on the menu or back areas are routed through the same two key codes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * This class is used to display the quit note before the game exits.
 */
public final class ExitPrompt implements Component {
    /**
     * Rows painted top to bottom; they are set only in the constructor.
     */
    public String[] lines;

    static {
        MultiME.classLoaded("ah");
    }

    public ExitPrompt() {
        String top10Tip = (String)GameCore2.settings.get("quitNote", 
            GameCore2.frameCounter);
        if (top10Tip != null) {
            // Ceiling division gives one row per 8 characters: a 19-character note gives (19 + 7)
            // / 8 = 3 rows, holding characters 0-7, 8-15 and 16-18.
            lines = new String[(top10Tip.length() + 7) / 8];
            for (int i = 0; i < lines.length; ++i) {
                // The last row takes whatever remains, so it may be shorter than 8 characters.
                if ((i * 8 + 8) >= top10Tip.length()) {
                    lines[i] = top10Tip.substring(i * 8);
                    break;
                }
                lines[i] = top10Tip.substring(i * 8, i * 8 + 8);
            }
        } else {
            lines = new String[3];
            lines[0] = "访问手机游戏专业网站";
            lines[1] = "下载更多免费";
            lines[2] = "精彩游戏和实用程序";
        }
        GameCore2.sceneController.activeMenus.addElement(this);
    }

    public final int handleKey(int cmd) {
        switch (cmd) {
            case -6: {
                try {
                    GameCore2.midlet.platformRequest(
                        "http://games.example/td/cexitds2.jsp?ver=" + 
                        GameCore2.getVersionString(null));
                    // finished is set only if platformRequest returns; if it throws, the exception
                    // is swallowed and the prompt stays up.
                    GameCore2.finished = true;
                } catch (Exception e) {}
            } break;
            case -7: {
                GameCore2.finished = true;
            } break;
        }
        // Every key code, handled or not, gets -1000 back.
        return -1000;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        g.setColor(0xffffff);
        // The row count is halved with integer division: with 3 rows the block starts one font
        // height above the middle of the screen.
        int top = 
            GameCore2.screenHeight / 2 - lines.length / 2 * GameCore2.fontHeight;
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 
                GameCore2.screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP);
            top += GameCore2.fontHeight;
        }
        GameCore2.instance.drawSoftKeys(g, "确定", "取消", false);
    }

    public final byte processMessages(Vector components) {
        return 0;
    }

    public final int[] handlePointer(int[] keyInputs) {
        if (keyInputs != null) {
            if (GameCore2.isHitMenu(keyInputs)) {
                this.handleKey(-6);
            } else if (GameCore2.isHitBack(keyInputs)) {
                this.handleKey(-7);
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ah");
    }

    public static void staticSuperCleaningRoutine() {}
}
