/*
 * Shows a result as a reel of list items scrolling inside a framed panel, slowing down before it
 * stops near the end of cardList. render both draws and advances the scroll state kept in
 * buttonIndex, delayCount and listCount. Once the reel stops, either a key passed to mapIndex or
 * 100 further frames removes the screen from GameCore.uiLayer and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * 抽奖结果滚动显示的界面
 *
 */

public final class ContinueScreen implements RenderHook {

    static {
        MultiME.classLoaded("ng");
    }

    public final void render(Graphics g) {
        // The reel has stopped once the middle row shows the second-to-last item; from then on,
        // each frame counts toward the automatic close at 100.
        if (this.buttonIndex >= this.cardList.size() - 2) {
            this.autoExit++;
            if (this.autoExit >= 100) {
                mapIndex(100);
            }
        }

        if (this.message != null) {
            GameCore.instance.drawTiledImage(g, this.message, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }

        int top = (GameCore.screenHeight - 150) / 2;
        GameCore.instance.drawFramedButton(g, 5, top, GameCore.screenWidth - 10, 29);
        this.titleLabel.maxWidth = GameCore.screenWidth - 10;
        this.titleLabel.draw(g, 16777215, GameCore.screenWidth / 2 - this.titleLabel.width / 2, top + (29 - this.titleLabel.height) / 2, true);
        GameCore.instance.drawFramedButton(g, 5, top + 30, GameCore.screenWidth - 10, 100);
        g.setColor(11112142);
        g.fillRect(10, top + 60, GameCore.screenWidth - 21, 30);

        ListItem item;
        int row;
        // Three consecutive items are drawn 30 pixels apart, and the middle one sits on the bar
        // filled at top + 60. This needs at least buttonIndex + 2 items, which holds while
        // buttonIndex stays at or below size - 2.
        for(row = 0; row < 3; ++row) {
            item = (ListItem)this.cardList.elementAt(this.buttonIndex - 1 + row);
            item.draw(g, 0, GameCore.screenWidth / 2 - item.width / 2, top + 30 + row * 30, false);
        }

        if (this.buttonIndex >= this.cardList.size() - 2) {
            GameCore.instance.drawFramedButton(g, 5, top + 130, GameCore.screenWidth - 10, GameCore.fontHeight + 6);
            g.setColor(9979957);
            g.fillRect(10, top + 133, GameCore.screenWidth - 20, GameCore.fontHeight);
            g.setColor(16777215);
            g.drawString("按5键继续", GameCore.screenWidth / 2, top + 133, 17);
            // The key code is read from settings on every frame, with -1 replaced by 13. The icon
            // sprite is built once, on the first stopped frame, and is drawn from the next frame
            // on.
            this.keyCode = Short.parseShort((String)GameCore.settings.get("button", this.delayCount));
            if (keyCode == -1) {
                this.keyCode = 13;
            }

            if (this.buttonIcon == null) {
                this.buttonIcon = Actor4.getSprite(keyCode);
            } else {
                this.buttonIcon.draw(g, null, GameCore.screenWidth - 33, top + 153, 0, GameCore.tick);
            }

        } else if (this.buttonIndex < this.cardList.size() - 2) {
            // Steps one item per frame until six from the end, then waits listCount frames before
            // each step and raises listCount. With 10 items, buttonIndex goes 1 to 4 at one per
            // frame, then takes 1, 2, 3 and 4 waiting frames for the steps to 5, 6, 7 and 8.
            if (this.buttonIndex < this.cardList.size() - 6) {
                this.buttonIndex++;
            } else  if(this.delayCount < this.listCount) {
                this.delayCount++;
            } else {
                this.listCount++;
                this.delayCount = 0;
                this.buttonIndex++;
            }
        }
    }

    public final int[] transformArray(int[] values) {
        return null;

    }

    public final byte encodeList(Vector list) {
        return 0;

    }

    public final int mapIndex(int keyCode) {
        // Any key except -1000 closes the screen, but only after the reel has stopped; the method
        // returns -1000 either way.
        if (this.buttonIndex >= this.cardList.size() - 2 && keyCode != -1000) {
            GameCore.uiLayer.layers.removeElement(this);
            GameCore.sendCommand("lucky over");

        }
        return -1000;

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ng");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public Vector cardList = new Vector();
    public String message;
    public int delayCount = 0;
    public short keyCode = -1;
    public Sprite3 buttonIcon;
    public int autoExit = 0;

    public ListItem titleLabel;
    public int listCount = 1;
    /**
     * Starts at 1 so that the top row reads element 0.
     */
    public int buttonIndex = 1;
}
