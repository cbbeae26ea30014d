package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 聊天行: 一条消息的若干行文字
public final class ChatLine2
{
  public int height;
  public String text;
  public int color;
  public int maxY;
  public MenuItem head;
  public MenuItem tail;

  static
  {
    MultiME.classLoaded("dg");
  }

  public ChatLine2(int color, int maxY)
  {
    this.color = color;
    this.maxY = maxY;
  }

  public final void draw(Graphics g, int x, int y)
  {
    for (MenuItem part = this.head; part != null; part = part.next) {
      part.draw(g, this.color, x, y, false);
      y += part.height;
      if (y > this.maxY) {
        break;
      }
    }
  }

  public final void addSegment(MenuItem part)
  {
    if (this.tail == null) {
      this.head = part;
      this.tail = part;
      this.height += part.height;
      return;
    }
    if (this.height + part.height < MainCanvas.screenHeight - 40 - 2 * MainCanvas.fontHeight) {
      this.tail.next = part;
      this.tail = part;
      this.height += part.height;
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("dg");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
