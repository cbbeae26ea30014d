package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 表单的一行: 文字与输入框
public final class TextRow7
{
  public int width;
  public int height;
  public Object[] items;
  public int count;

  static
  {
    MultiME.classLoaded("kt");
  }

  public final void add(InputField cell)
  {
    if (this.items == null) {
      this.items = new Object[] { cell };
      this.height = cell.minWidth;
      this.width = cell.width;
      this.count = 1;
      return;
    }
    Object[] grown = new Object[this.items.length + 1];
    System.arraycopy(this.items, 0, grown, 0, this.items.length);
    grown[this.items.length] = cell;
    if (this.height < cell.minWidth) {
      this.height = cell.minWidth;
    }
    this.width += cell.width + 2;
    this.items = grown;
    this.count++;
  }

  public final void add(ChatMessage text)
  {
    if (this.items == null) {
      this.items = new Object[] { text };
      this.height = text.height;
      this.width = text.width;
      return;
    }
    Object[] grown = new Object[this.items.length + 1];
    System.arraycopy(this.items, 0, grown, 0, this.items.length);
    grown[this.items.length] = text;
    if (this.height < text.height) {
      this.height = text.height;
    }
    this.width += text.width;
    this.items = grown;
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if ((this.items.length == 1) && (this.count == 1)) {
      InputField cell = (InputField)this.items[0];
      if (cell.align == 'c') {
        x = MainCanvas3.screenWidth / 2 - cell.width / 2;
      }
      cell.draw(g, x, y + this.height / 2 - cell.minWidth / 2, selected, underline);
      return;
    }
    for (int i = 0; i < this.items.length; i++) {
      if (this.items[i] instanceof ChatMessage) {
        ChatMessage text = (ChatMessage)this.items[i];
        text.draw(g, 57, x, y + this.height / 2 - text.height / 2, false);
        x += text.width;
      } else {
        InputField cell = (InputField)this.items[i];
        ++x;
        cell.draw(g, x, y + this.height / 2 - cell.minWidth / 2, selected, underline);
        x += cell.width + 1;
      }
    }
  }

  public final String toString()
  {
    if (this.count > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.items.length; i++) {
        if (this.items[i] instanceof InputField) {
          buffer.append(((InputField)this.items[i]).toString());
        }
      }
      return buffer.toString();
    }
    return "";
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("kt");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
