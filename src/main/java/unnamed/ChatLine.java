package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 聊天行: 一条消息的若干行文字
public final class ChatLine
{
  public int height;
  public String text;
  public int color;
  public int maxY;
  public RichText head;
  public RichText tail;

  static
  {
    MultiME.classLoaded("bl");
  }

  public ChatLine(int color, int maxY)
  {
    this.color = color;
    this.maxY = maxY;
  }

  public final void draw(Graphics g, int x, int y)
  {
    for (RichText part = this.head; part != null; part = part.next) {
      part.draw(g, this.color, x, y, false);
      y += part.lineHeight;
      if (y > this.maxY) {
        break;
      }
    }
  }

  public final void addPart(RichText part)
  {
    if (this.tail == null) {
      this.head = part;
      this.tail = part;
      this.height += part.lineHeight;
      return;
    }
    if (this.height + part.lineHeight < GameCanvas.screenHeight - 40 - 2 * GameCanvas.fontHeight) {
      this.tail.next = part;
      this.tail = part;
      this.height += part.lineHeight;
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("bl");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
