/*
 * Runs a slot-style roll over a list of items, drawing three at a time with the middle one on a
 * highlighted band. Each draw call also advances cursor, fast at first and then with growing
 * pauses, and after the stop shows a continue prompt with a key icon; lookup, or 100 idle frames,
 * then removes the panel and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LuckyPanel implements Renderer2
{
    public MenuItem3 titleRun;
    public Vector items;
    public String hint;
    public int subPage;
    public int page;
    public int cursor;
    public short keyCode;
    public Animation keyIcon;
    public int idleTicks;

    static {
        MultiME.classLoaded("hv");
    }
    
    public LuckyPanel() {
        this.items = new Vector();
        this.subPage = 0;
        this.page = 1;
        this.cursor = 1;
        this.keyCode = -1;
        this.idleTicks = 0;
    }
    
    @Override
    public final int[] transform(final int[] array) {
        return null;
    }
    
    @Override
    public final int lookup(final int n) {
        // Closes only once the roll has stopped and only for arguments other than -1000, which is
        // also the value always returned.
        if (this.cursor >= this.items.size() - 2 && n != -1000) {
            GameCanvas3.uiLayer.layers.removeElement(this);
            GameCanvas3.sendCommand("lucky over");
        }
        return -1000;
    }
    
    @Override
    public final byte choose(final Vector vector) {
        return 0;
    }
    
    @Override
    public final void draw(final Graphics graphics) {
        if (this.cursor >= this.items.size() - 2) {
            // Counts frames since the stop; the 100th closes the panel.
            ++this.idleTicks;
            if (this.idleTicks >= 100) {
                this.lookup(100);
            }
        }
        if (this.hint != null) {
            GameCanvas3.instance.drawTiledBar(graphics, this.hint, 0, 0, GameCanvas3.width, GameCanvas3.height);
        }
        // Top of a 150-pixel block centred vertically: a height of 320 gives n = 85, so the
        // highlighted band spans 145 to 175.
        final int n = (GameCanvas3.height - 150) / 2;
        GameCanvas3.instance.drawButtonPanel(graphics, 5, n, GameCanvas3.width - 10, 29);
        this.titleRun.maxWidth = GameCanvas3.width - 10;
        this.titleRun.draw(graphics, 16777215, GameCanvas3.width / 2 - this.titleRun.width / 2, n + (29 - this.titleRun.height) / 2, true);
        GameCanvas3.instance.drawButtonPanel(graphics, 5, n + 30, GameCanvas3.width - 10, 100);
        graphics.setColor(11112142);
        graphics.fillRect(10, n + 60, GameCanvas3.width - 21, 30);
        // Draws items cursor - 1 to cursor + 1, 30 pixels apart; cursor stays at most size - 2, so
        // the indexes hold as long as there are at least three items.
        for (int i = 0; i < 3; ++i) {
            final MenuItem3 menuItem3 = (MenuItem3)this.items.elementAt(this.cursor - 1 + i);
            menuItem3.draw(graphics, 0, GameCanvas3.width / 2 - menuItem3.width / 2, n + 30 + i * 30, false);
        }
        if (this.cursor < this.items.size() - 2) {
            if (this.cursor < this.items.size() - 6) {
                ++this.cursor;
                return;
            }
            // near the end the roll slows down, waiting longer per step
            if (this.subPage < this.page) {
                ++this.subPage;
                return;
            }
            // With page starting at 1, the first slow step takes two frames, the next three, and
            // so on.
            this.subPage = 0;
            ++this.page;
            ++this.cursor;
            return;
        }
        else {
            GameCanvas3.instance.drawButtonPanel(graphics, 5, n + 130, GameCanvas3.width - 10, GameCanvas3.fontHeight + 6);
            graphics.setColor(9979957);
            graphics.fillRect(10, n + 133, GameCanvas3.width - 20, GameCanvas3.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString("按5键继续", GameCanvas3.width / 2, n + 133, 17);
            // subPage was reset to 0 by the last step, so entry 0 of the "button" setting is read,
            // and -1 falls back to key code 13.
            this.keyCode = Short.parseShort((String)GameCanvas3.settings.get("button", this.subPage));
            if (this.keyCode == -1) {
                this.keyCode = 13;
            }
            // Built on the first prompt frame, drawn from the next one on, and never replaced.
            if (this.keyIcon == null) {
                this.keyIcon = IconFactory.getSprite(this.keyCode);
                return;
            }
            this.keyIcon.draw(graphics, null, GameCanvas3.width - 33, n + 153, 0, GameCanvas3.tick);
            return;
        }
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hv");
    }
}
