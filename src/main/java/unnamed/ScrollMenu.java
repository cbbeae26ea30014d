/*
 * Paints a titled panel that scrolls through a list of text rows, speeding past most of them and
 * then slowing to a stop. Each paint shows three consecutive items with the middle one
 * highlighted, and it advances scrollIndex. Once the second-to-last item is centred, it draws a
 * continue prompt and a key icon read from the "button" setting. After that, any key other than
 * -1000, or 100 further paints, removes the menu from the active menus and issues the "lucky over"
 * command. items must hold at least three TextSegment entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ScrollMenu implements Component {
    public Vector items;
    public TextSegment label;
    public int pauseTicks;
    public String title;
    /**
     * Frames to wait before the next slowed step; it grows by one after each such step.
     */
    public int maxPause;
    /**
     * Index of the middle visible row. The rows shown are items scrollIndex - 1 to scrollIndex +
     * 1, so it runs from 1 to items.size() - 2.
     */
    public int scrollIndex;
    public Icon keyIcon;
    public short keyCode;
    public int idleTicks;

    static {
        MultiME.classLoaded("af");
    }

    public ScrollMenu() {
        pauseTicks = 0;
        items = new Vector();
        maxPause = 1;
        scrollIndex = 1;
        keyCode = -1;
        idleTicks = 0;

    }

    public final int handleKey(int cmd) {
        // Keys are ignored until the last row is centred, and -1000 never closes the menu.
        if (scrollIndex >= items.size() - 2 && cmd != -1000) {
            GameCore2.sceneController.activeMenus.removeElement(this);
            GameCore2.handleCommand("lucky over");
        }
        return -1000;
    }

    public final int[] handlePointer(int[] keyInputs) {
        return null;
    }

    public final byte processMessages(Vector components) {
        return 0;
    }

    public final void paint(Graphics g) {
        if (scrollIndex >= items.size() - 2) {
            ++idleTicks;
            // After 100 paints at the end the menu closes itself, passing 100 as a key code that
            // gets past the -1000 check.
            if (idleTicks >= 100) {
                this.handleKey(100);
            }
        }
        if (title != null) {
            GameCore2.instance.fillTiled(g, 
                title, 0, 0, GameCore2.screenWidth, GameCore2.screenHeight);
        }
        // Centres a 150-pixel layout: a 29-pixel title bar, a 100-pixel panel at Y + 30 holding
        // three 30-pixel rows, and the prompt at Y + 130.
        final int Y = (GameCore2.screenHeight - 150) / 2;
        GameCore2.instance.drawTouchButton(g, 
            5, Y, GameCore2.screenWidth - 10, 29);
        label.wrapWidth = GameCore2.screenWidth - 10;
        label.draw(g,
            16777215,
            GameCore2.screenWidth / 2 - label.width / 2, 
            Y + (29 - label.height) / 2, 
            true);
        GameCore2.instance.drawTouchButton(g,
            5, Y + 30, GameCore2.screenWidth - 10, 100);
        g.setColor(0xa98ece);
        // Highlight band behind the middle row, which is drawn at Y + 60.
        g.fillRect(10, Y + 30 * 2, GameCore2.screenWidth - 10 - 11,
            30);
        for (int i = 0; i < 3; ++i) {
            TextSegment ts = 
                (TextSegment)items.elementAt(scrollIndex - 1 + i);
            ts.draw(g, 0, GameCore2.screenWidth / 2 - ts.width / 2, 
                Y + 30 + i * 30, false);
        }
        if (scrollIndex < items.size() - 2) {
            // With 10 items, scrollIndex climbs from 1 to 4 one per paint, then reaches 5, 6, 7
            // and 8 after waits of 1, 2, 3 and 4 frames as maxPause grows.
            if (scrollIndex < items.size() - 6) {
                ++scrollIndex;
                return;
            } else {
                if (pauseTicks < maxPause) {
                    ++pauseTicks;
                    return;
                } else {
                    ++maxPause;
                    pauseTicks = 0;
                    ++scrollIndex;
                }
            }
        } else {
            GameCore2.instance.drawTouchButton(g, 5, Y + 130, 
                GameCore2.screenWidth - 10, GameCore2.fontHeight + 6);
            g.setColor(0x984835);
            g.fillRect(10, Y + 130 + 3, GameCore2.screenWidth - 20, 
                GameCore2.fontHeight);
            g.setColor(0xffffff);
            g.drawString("按5键继续", GameCore2.screenWidth / 2, Y + 130 + 3, 
                17);
            // Read again on every end frame. A non-numeric value makes parseShort throw
            // NumberFormatException, and -1 falls back to 13.
            keyCode = Short.parseShort((String)GameCore2.settings.get(
                "button", pauseTicks));
            if (keyCode == -1) {
                keyCode = (short)13;
            }
            // The icon is created on the first end frame and drawn from the next one on; it is not
            // rebuilt if keyCode later changes.
            if (keyIcon == null) {
                keyIcon = Actor1.iconOf(keyCode);
            } else {
                keyIcon.draw(g,
                             null, GameCore2.screenWidth - 33, 
                             Y + 153, 0, GameCore2.frameCounter);
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("af");
    }

    public static void staticSuperCleaningRoutine() {}
}
