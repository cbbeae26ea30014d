package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ExitScreen2 implements RenderHook {
    public String[] lines;

    static {
        MultiME.classLoaded("nm");
    }

    public ExitScreen2() {
        String note;
        // A stored quit note replaces the three built-in lines, split into chunks of eight
        // characters.
        if ((note = (String) GameCore.settings.get("quitNote", GameCore.tick)) != null) {
            // Rounds the line count up, so a 20-character note gives (20+7)/8 = 3 lines covering
            // 0–8, 8–16 and 16–20; an empty note gives no lines.
            this.lines = new String[(note.length() + 7) / 8];
            int index = 0;
            while (index < this.lines.length) {
                // The last chunk takes whatever remains, so a 16-character note ends here at index
                // 1 with substring(8).
                if (index * 8 + 8 >= note.length()) {
                    this.lines[index] = note.substring(index * 8);
                    break;
                }
                this.lines[index] = note.substring(index * 8, index * 8 + 8);
                ++index;
            }
        } else {
            this.lines = new String[3];
            this.lines[0] = "\u8bbf\u95ee\u624b\u673a\u6e38\u620f\u4e13\u4e1a\u7f51\u7ad9";
            this.lines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
            this.lines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
        }
        // Adding itself to the UI layer list is what makes render and the input methods get
        // called.
        GameCore.uiLayer.layers.addElement(this);
    }

        public final int mapIndex(final int action) {
        int action2 = action;
        // Action -6 opens the request URL and stops the game; if platformRequest throws, the
        // exception is dropped and stopped stays unchanged.
        if (action2 == -6) {
            try {
                GameCore.midlet.platformRequest("http://portal.example/td/cexitds2.jsp?ver=" + GameCore.getVersionString(null));
                GameCore.stopped = true;
            }
            catch (Exception ex) {}
        }
        else if (action2 == -7) {
            GameCore.stopped = true;
        }
        // Returns -1000 for every action.
        return -1000;
    }

        public final void render(Graphics graphics) {
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.setColor(0xFFFFFF);
        // Integer division: with 3 lines, 3/2 = 1, so drawing starts one font height above the
        // vertical middle.
        int y = GameCore.screenHeight / 2 - this.lines.length / 2 * GameCore.fontHeight;
        int i = 0;
        while (i < this.lines.length) {
            // Anchor 17 is Graphics.HCENTER|TOP, which centres each line on the screen width.
            graphics.drawString(this.lines[i], GameCore.screenWidth / 2, y, 17);
            y += GameCore.fontHeight;
            ++i;
        }
        GameCore.instance.drawSoftKeys(graphics, "\u786e\u5b9a", "\u53d6\u6d88", false);
    }

        public final byte encodeList(Vector vector) {
        return 0;
    }

        public final int[] transformArray(final int[] array) {
        if (array != null) {
            // A hit on the left button is handled as action -6, and a hit on the right button as
            // -7; a null array is ignored.
            if (GameCore.hitsLeftButton(array)) {
                this.mapIndex(-6);
            }
            else if (GameCore.hitsRightButton(array)) {
                this.mapIndex(-7);
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("nm");
    }

    public static void staticSuperCleaningRoutine() {
    }


}
