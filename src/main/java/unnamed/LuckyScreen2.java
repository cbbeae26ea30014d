/*
 * Animates a scrolling list as a ListRenderer. Each paint draws a header item and a three-row
 * window over items with the middle row highlighted, then moves the window on until items[size-2]
 * sits in the middle. Once there it shows a continue prompt with a key sprite. passThrough then
 * removes the screen from MainCanvas.inputScreen and sends "lucky over", either on an input action
 * or by itself after 100 further paints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LuckyScreen2 implements ListRenderer {
   public MenuItem currentItem;
   public Vector items;
   public String caption;
   public int pos;
   public int page;
   public int index;
   public short keyCode;
   public Sprite2 button;
   public int tick;

   public LuckyScreen2() {
      this.items = new Vector();
      this.pos = 0;
      this.page = 1;
      this.index = 1;
      this.keyCode = -1;
      this.tick = 0;
   }

   /**
    * Always returns -1000. The action -1000 never closes the screen, and no action does before the
    * scroll ends.
    */
   public final int passThrough(int action) {
      if (this.index >= this.items.size() - 2 && action != -1000) {
         MainCanvas.inputScreen.entries.removeElement(this);
         MainCanvas.sendMessage("lucky over");
      }

      return -1000;
   }

   public final int[] getDefaultIds(int[] ids) {
      return null;
   }

   public final byte validate(Vector args) {
      return 0;
   }

   public final void paint(Graphics g) {
      // Counts paints after the scroll ends, so the screen closes on its own after 100 of them.
      if (this.index >= this.items.size() - 2) {
         ++this.tick;
         if (this.tick >= 100) {
            this.passThrough(100);
         }
      }

      if (this.caption != null) {
         MainCanvas.instance.fillTiled(g, this.caption, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      // The layout fits a 150-pixel block centred vertically: a 29-pixel header, a 100-pixel list
      // box starting 30 below it, and the prompt bar at 130.
      int yPos = (MainCanvas.screenHeight - 150) / 2;
      MainCanvas.instance.drawButton(g, 5, yPos, MainCanvas.screenWidth - 10, 29);
      this.currentItem.clipWidth = MainCanvas.screenWidth - 10;
      this.currentItem.draw(g, 16777215, MainCanvas.screenWidth / 2 - this.currentItem.width / 2, yPos + (29 - this.currentItem.height) / 2, true);
      MainCanvas.instance.drawButton(g, 5, yPos + 30, MainCanvas.screenWidth - 10, 100);
      // The bar at yPos+60 covers the middle of the three rows, so items[index] is the highlighted
      // one.
      g.setColor(11112142);
      g.fillRect(10, yPos + 60, MainCanvas.screenWidth - 21, 30);

      // Reads items index-1 to index+1, so items needs at least three elements and index must stay
      // at most size-2.
      for(int i = 0; i < 3; ++i) {
         MenuItem item = (MenuItem)this.items.elementAt(this.index - 1 + i);
         item.draw(g, 0, MainCanvas.screenWidth / 2 - item.width / 2, yPos + 30 + i * 30, false);
      }

      // Scroll fast at first, then slow down towards the end of the list
      if (this.index < this.items.size() - 2) {
         // Below size-6 the window moves on every paint. After that, each step waits page+1 paints
         // and page grows by one per step, so the last four steps take 2, 3, 4 and 5 paints.
         if (this.index < this.items.size() - 6) {
            ++this.index;
         } else if (this.pos < this.page) {
            ++this.pos;
         } else {
            ++this.page;
            this.pos = 0;
            ++this.index;
         }
      } else {
         MainCanvas.instance.drawButton(g, 5, yPos + 130, MainCanvas.screenWidth - 10, MainCanvas.fontHeight + 6);
         g.setColor(9979957);
         g.fillRect(10, yPos + 130 + 3, MainCanvas.screenWidth - 20, MainCanvas.fontHeight);
         g.setColor(16777215);
         g.drawString("按5键继续", MainCanvas.screenWidth / 2, yPos + 133, 17);
         // pos is always 0 here, because the only slowed step that advances index resets it; a
         // stored value of -1 falls back to key code 13.
         this.keyCode = Short.parseShort((String)MainCanvas.settings.get("button", this.pos));
         if (this.keyCode == -1) {
            this.keyCode = 13;
         }

         // The sprite is fetched on the first finished paint and drawn from the next paint on.
         if (this.button == null) {
            this.button = Actor2.getSprite(this.keyCode);
         } else {
            this.button.draw(g, null, MainCanvas.screenWidth - 33, yPos + 153, 0, MainCanvas.tick);
         }

      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ef");
   }

   public static void staticSuperCleaningRoutine() {
   }

   static {
      MultiME.classLoaded("ef");
   }
}
