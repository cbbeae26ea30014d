package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class PagedTextScreen2 implements RenderSource {

    //============static initializer
    static {
        MultiME.classLoaded("qw");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("qw");

    }

    public static void staticSuperCleaningRoutine() {

    }

    public Vector items;
    public MenuItem6 titleItem;
    public int page;
    public int pageCount;
    public int subIndex;
    public short keyCode;
    public SpriteSequence keyIcon;
    public int tick;
    public String hint;

    public PagedTextScreen2() {
        this.items = new Vector();
        this.subIndex = 0;
        this.pageCount = 1;
        this.page = 1;
        this.keyCode = -1;
        this.tick = 0;
    }

    public final int getSpriteIndex(int key) {
        if (this.page >= this.items.size() - 2 && key != -1000) {
            MainCanvas5.world.dialogs.removeElement(this);
            MainCanvas5.dispatchMessage("lucky over");
        }

        return -1000;
    }

    public final int[] translateIds(int[] ids) {
        return null;
    }

    public final byte summarize(Vector list) {
        return 0;
    }

    public final void draw(Graphics graphics) {
        int offset;
        int row;
        if (this.page >= this.items.size() - 2) {
            ++this.tick;
            if (this.tick >= 100) {
                this.getSpriteIndex(100);
            }
        }

        if (this.hint != null) {
            MainCanvas5.instance.drawTiledImage(graphics, this.hint, 0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
        }

        int panelY = (MainCanvas5.screenHeight - 150) / 2;
        MainCanvas5.instance.drawTouchPanel(graphics, 5, panelY, MainCanvas5.screenWidth - 10, 29);
        this.titleItem.availWidth = MainCanvas5.screenWidth - 10;
        this.titleItem.draw(graphics, 16777215, MainCanvas5.screenWidth / 2 - this.titleItem.width / 2, panelY + (29 - this.titleItem.itemHeight) / 2, true);
        offset = 60;
        MainCanvas5.instance.drawTouchPanel(graphics, 5, panelY + 30, MainCanvas5.screenWidth - 10, 100);
        graphics.setColor(11112142);
        graphics.fillRect(10, panelY + offset, MainCanvas5.screenWidth - 21, 30);

        for (row = 0; row < 3; ++row) {
            MenuItem6 item = (MenuItem6) this.items.elementAt(this.page - 1 + row);
            item.draw(graphics, 0, MainCanvas5.screenWidth / 2 - item.width / 2, panelY + 30 + row * 30, false);
        }

        // Scroll quickly at first, then slow down more and more towards the end.
        if (this.page < this.items.size() - 2) {
            if (this.page < this.items.size() - 6) {
                ++this.page;
            } else if (this.subIndex < this.pageCount) {
                ++this.subIndex;
            } else {
                ++this.pageCount;
                this.subIndex = 0;
                ++this.page;
            }

        } else {
            offset = 130;
            MainCanvas5.instance.drawTouchPanel(graphics, 5, panelY + offset, MainCanvas5.screenWidth - 10, MainCanvas5.fontHeight + 6);
            graphics.setColor(9979957);
            graphics.fillRect(10, panelY + offset + 3, MainCanvas5.screenWidth - 20, MainCanvas5.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString("按5键继续", MainCanvas5.screenWidth / 2, panelY + offset + 3, 17);
            this.keyCode = Short.parseShort((String) MainCanvas5.settings.get("button", this.subIndex));
            if (this.keyCode == -1) {
                this.keyCode = 13;
            }

            if (this.keyIcon == null) {
                this.keyIcon = Actor.getSprite(this.keyCode);
            } else {
                int iconY = panelY + offset + 3 + 20;
                this.keyIcon.draw(graphics, null, MainCanvas5.screenWidth - 33, iconY, 0, MainCanvas5.frameCount);
            }
        }
    }

}
