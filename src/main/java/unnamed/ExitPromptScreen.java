/*
 * Shows a full-screen exit prompt. Its text comes from the "quitNote" setting, or from three
 * built-in lines when that setting is null. The constructor splits the note into lines and pushes
 * the screen onto the controller's menu stack. draw centres the lines, and transform sends left or
 * right button touches through getSize, which sets MainCanvas4.exitRequested.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExitPromptScreen implements Renderer4 {
    public String[] lines;

    static {
        multime.MultiME.classLoaded("ph");
    }

    public ExitPromptScreen() {
        String noteContent;
        if ((noteContent = (String) MainCanvas4.settings.get("quitNote", MainCanvas4.frameCounter)) != null) {
            // Ceiling division gives one line per 8 characters: a 20-character note needs (20+7)/8
            // = 3 lines, holding 8, 8 and 4 characters, and an empty note gives no lines.
            this.lines = new String[(noteContent.length() + 7) / 8];

            for (int line = 0; line < this.lines.length; ++line) {
                // The last chunk takes the rest of the note, so substring never runs past the
                // string's end.
                if (line * 8 + 8 >= noteContent.length()) {
                    this.lines[line] = noteContent.substring(line * 8);
                    break;
                }

                this.lines[line] = noteContent.substring(line * 8, line * 8 + 8);
            }
        } else {
            this.lines = new String[3];
            this.lines[0] = "访问手机游戏专业网站";
            this.lines[1] = "下载更多免费";
            this.lines[2] = "精彩游戏和实用程序";
        }

        MainCanvas4.controller.menuStack.addElement(this);
    }

    public final int getSize(int senderObjectData) {
        // Code -6 sets the exit flag only if the platform request does not throw, while -7 sets it
        // directly. Every code returns -1000.
        if (senderObjectData == -6) {
            try {
                MainCanvas4.midlet.platformRequest("http://portal.example/td/cexitds2.jsp?ver=" + MainCanvas4.buildVersion(null));
                MainCanvas4.exitRequested = true;
            } catch (Exception e) {

            }
        } else if (senderObjectData == -7) {
            MainCanvas4.exitRequested = true;
        }

        return -1000;
    }

    public final void draw(Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        graphics.setColor(16777215);

        // Integer halving sets the start: with 3 lines and a 20-pixel font, the first line starts
        // 20 pixels above centre.
        int y = MainCanvas4.screenHeight / 2 - this.lines.length / 2 * MainCanvas4.fontHeight;

        for (int line = 0; line < this.lines.length; ++line) {
            // Anchor 17 is HCENTER|TOP, so each line is centred on x with its top at y.
            graphics.drawString(this.lines[line], MainCanvas4.screenWidth / 2, y, 17);
            y += MainCanvas4.fontHeight;
        }

        MainCanvas4.instance.drawSoftkeys(graphics, "确定", "取消", false);
    }

    public final byte selectIndex(Vector vector) {
        return 0;
    }

    public final int[] transform(int[] touchEvent) {
        // A null touch event changes nothing, and the method always returns null.
        if (touchEvent != null) {
            if (MainCanvas4.isInLeftButton(touchEvent)) {
                this.getSize(-6);
            } else if (MainCanvas4.isInRightButton(touchEvent)) {
                this.getSize(-7);
            }
        }

        return null;
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("ph");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
