/*
 * Scrolls a column of RichText rows past a highlighted middle slot, one row per frame and then
 * with a growing delay for the last rows; each render call both draws and advances the scroll.
 * Once stopped it shows a continue prompt and a key sprite, and transform, called for a key or
 * after 100 idle frames, removes the panel from the game view's windows and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 幸运面板
public final class LuckyScreen implements Renderer
{
  public String title;
  public Vector rows;
  public int idleTicks;
  public RichText bar; // 顶部文字
  public int selectedRow;
  public int firstRow;
  public Sprite button;
  public short keyCode;
  public int page;

  static
  {
    MultiME.classLoaded("ck");
  }

  public LuckyScreen()
  {
    this.rows = new Vector();
    this.selectedRow = 0;
    // Each slow step lasts page+1 frames, and page grows by one per step.
    this.page = 1;
    // 1-based: rows firstRow-1 to firstRow+1 are shown, so rows needs at least three elements.
    this.firstRow = 1;
    this.keyCode = -1;
    this.idleTicks = 0;
  }

  public final int transform(int key)
  {
    if (this.firstRow >= this.rows.size() - 2) {
      if (key != -1000) {
        GameCanvas.gameView.windows.removeElement(this);
        GameCanvas.sendCommand("lucky over");
      }
    }
    return -1000;
  }

  public final int[] transformAll(int[] values)
  {
    return null;
  }

  public final byte encode(Vector items)
  {
    return 0;
  }

  public final void render(Graphics g)
  {
    if (this.firstRow >= this.rows.size() - 2) {
      ++this.idleTicks;
      if (this.idleTicks >= 100) {
        transform(100);
      }
    }
    if (this.title != null)
      GameCanvas.instance.fillTiled(g, this.title, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Top of a 150-pixel block centered vertically; a 208-pixel screen gives 29.
    int i = (GameCanvas.screenHeight - 150) / 2;
    GameCanvas.instance.drawButtonFrame(g, 5, i, GameCanvas.screenWidth - 10, 29);
    // bar must be assigned before the first render.
    this.bar.viewWidth = (GameCanvas.screenWidth - 10);
    this.bar.draw(g, 16777215, GameCanvas.screenWidth / 2 - this.bar.lineWidth / 2, i + (29 - this.bar.lineHeight) / 2, true);
    GameCanvas.instance.drawButtonFrame(g, 5, i + 30, GameCanvas.screenWidth - 10, 100);
    g.setColor(11112142);
    g.fillRect(10, i + 60, GameCanvas.screenWidth - 21, 30);
    for (int k = 0; k < 3; ++k) {
      RichText row = (RichText)this.rows.elementAt(this.firstRow - 1 + k);
      row.draw(g, 0, GameCanvas.screenWidth / 2 - row.lineWidth / 2, i + 30 + k * 30, false);
    }
    if (this.firstRow < this.rows.size() - 2) {
      if (this.firstRow < this.rows.size() - 6) {
        ++this.firstRow;
      }
      else {
        // With page 1, one frame moves selectedRow to 1 and the next advances firstRow and sets
        // page to 2, so the following step takes three frames.
        if (this.selectedRow < this.page) {
          ++this.selectedRow;
          return;
        }

        ++this.page;
        this.selectedRow = 0;
        ++this.firstRow;
        return;
      }

    }
    else
    {
      GameCanvas.instance.drawButtonFrame(g, 5, i + 130, GameCanvas.screenWidth - 10, GameCanvas.fontHeight + 6);
      g.setColor(9979957);
      g.fillRect(10, i + 133, GameCanvas.screenWidth - 20, GameCanvas.fontHeight);
      g.setColor(16777215);
      g.drawString("按5键继续", GameCanvas.screenWidth / 2, i + 133, 17);

      this.keyCode = Short.parseShort((String)GameCanvas.settings.get("button", this.selectedRow));
      if (this.keyCode == -1)
        this.keyCode = 13;
      // Loaded on the first stopped frame and drawn from the next; it is not reloaded if keyCode
      // later changes.
      if (this.button == null) {
        this.button = ResourceLoader.getSprite(this.keyCode);
        return;
      }
      this.button.draw(g, null, GameCanvas.screenWidth - 33, i + 153, 0, GameCanvas.frameCounter);
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ck");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
