/*
 * Shows a rolling list of ChatMessage rows under a title and closes itself. Each draw call
 * advances currentPage one step, slowing over the last four steps, until it reaches items.size() -
 * 2. It then shows a prompt and a key icon. A key passed to getValue, or 100 idle frames, removes
 * the screen from the menu list and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class LuckyScreen4
  implements Renderer3
{
  public int buttonIndex = 0;
  public int pageCount = 1;
  /**
   * The three visible rows are items currentPage - 1 to currentPage + 1, so items needs at least
   * three elements.
   */
  public int currentPage = 1;
  public ChatMessage titleItem;
  public Vector items = new Vector();
  public String hint;
  public short keyCode = -1;
  public SpriteAnimation keyIcon;
  public int idleTicks = 0;

  static {
    MultiME.classLoaded("ll");
  }

  public final byte encode(Vector vector) {
    return 0;
  }

  /**
   * Before rolling stops the key is ignored; afterwards any key but -1000 closes the screen. The
   * result is always -1000.
   */
  public final int getValue(int key)
  {
    if ((this.currentPage >= this.items.size() - 2) && (key != -1000)) {
      MainCanvas3.gameState.menus.removeElement(this);
      MainCanvas3.sendCommand("lucky over");
    }
    return -1000;
  }

  public final int[] remap(int[] values)
  {
    return null;
  }

  public final void draw(Graphics g) {
    // once the rolling has stopped, close automatically after 100 frames
    if (this.currentPage >= this.items.size() - 2) {
      this.idleTicks += 1;
      if (this.idleTicks >= 100) {
        getValue(100);
      }
    }
    if (this.hint != null) {
      MainCanvas3.instance.drawTiledBackground(g, this.hint, 0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
    }
    // Top of a 150-pixel block centred vertically: title frame here, list frame at i + 30, prompt
    // at i + 130.
    int i = (MainCanvas3.screenHeight - 150) / 2;
    MainCanvas3.instance.drawTouchFrame(g, 5, i, MainCanvas3.screenWidth - 10, 29);
    this.titleItem.maxWidth = (MainCanvas3.screenWidth - 10);
    this.titleItem.draw(g, 16777215, MainCanvas3.screenWidth / 2 - this.titleItem.width / 2, i + (29 - this.titleItem.height) / 2, true);
    MainCanvas3.instance.drawTouchFrame(g, 5, i + 30, MainCanvas3.screenWidth - 10, 100);
    g.setColor(11112142);
    g.fillRect(10, i + 60, MainCanvas3.screenWidth - 21, 30);
    for (int j = 0; j < 3; j++) {
      ChatMessage message = (ChatMessage)this.items.elementAt(this.currentPage - 1 + j);
      message.draw(g, 0, MainCanvas3.screenWidth / 2 - message.width / 2, i + 30 + j * 30, false);
    }
    // scroll one step per frame, slowing down near the end
    if (this.currentPage < this.items.size() - 2) {
      // In the slow phase buttonIndex counts frames up to pageCount, which grows each step, so the
      // gaps are 2, 3, 4 and 5 frames. With 10 items, pages 1 to 4 take one frame each and pages 4
      // to 8 take 14 frames.
      if (this.currentPage < this.items.size() - 6)
        this.currentPage += 1;
      else if (this.buttonIndex < this.pageCount)
        this.buttonIndex += 1;
      else {
        this.pageCount += 1;
        this.buttonIndex = 0;
        this.currentPage += 1;
      }
    }
    else {
      MainCanvas3.instance.drawTouchFrame(g, 5, i + 130, MainCanvas3.screenWidth - 10, MainCanvas3.fontHeight + 6);
      g.setColor(9979957);
      g.fillRect(10, i + 133, MainCanvas3.screenWidth - 20, MainCanvas3.fontHeight);
      g.setColor(16777215);
      g.drawString("按5键继续", MainCanvas3.screenWidth / 2, i + 133, 17);
      this.keyCode = Short.parseShort((String)MainCanvas3.settings.get("button", this.buttonIndex));
      if (this.keyCode == -1) {
        this.keyCode = 13;
      }
      // Loaded once, on the first stopped frame, and drawn from the next frame on.
      if (this.keyIcon == null) {
        this.keyIcon = BattleActor.loadSprite(this.keyCode);
      }
      else
        this.keyIcon.draw(g, null, MainCanvas3.screenWidth - 33, i + 153, 0, MainCanvas3.frameCounter);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ll");
  }

  public static void staticSuperCleaningRoutine() {}
}
