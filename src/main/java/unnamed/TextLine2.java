package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 表单的一行: 文字与输入单元格
public final class TextLine2
{
  public int width;
  public int height;
  public Object[] items;
  public int fieldCount;

  static
  {
    MultiME.classLoaded("fh");
  }

  public final void add(InputField4 cell)
  {
    if (this.items == null) {
      this.items = new Object[] { cell };
      this.height = cell.height;
      this.width = cell.width;
      this.fieldCount = 1;
      return;
    }
    Object[] grown = new Object[this.items.length + 1];
    System.arraycopy(this.items, 0, grown, 0, this.items.length);
    grown[this.items.length] = cell;
    if (this.height < cell.height) {
      this.height = cell.height;
    }
    this.width += cell.width + 2;
    this.items = grown;
    this.fieldCount++;
  }

  public final void add(MenuItem2 text)
  {
    if (this.items == null) {
      this.items = new Object[] { text };
      this.height = text.itemHeight;
      this.width = text.width;
      return;
    }
    Object[] grown = new Object[this.items.length + 1];
    System.arraycopy(this.items, 0, grown, 0, this.items.length);
    grown[this.items.length] = text;
    if (this.height < text.itemHeight) {
      this.height = text.itemHeight;
    }
    this.width += text.width;
    this.items = grown;
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if ((this.items.length == 1) && (this.fieldCount == 1)) {
      InputField4 cell = (InputField4)this.items[0];
      if (cell.align == 'c') {
        x = GameCanvas2.screenWidth / 2 - cell.width / 2;
      }
      cell.draw(g, x, y + this.height / 2 - cell.height / 2, selected, underline);
      return;
    }
    for (int i = 0; i < this.items.length; i++) {
      if (this.items[i] instanceof MenuItem2) {
        MenuItem2 text = (MenuItem2)this.items[i];
        text.draw(g, 57, x, y + this.height / 2 - text.itemHeight / 2, false);
        x += text.width;
      } else {
        InputField4 cell = (InputField4)this.items[i];
        ++x;
        cell.draw(g, x, y + this.height / 2 - cell.height / 2, selected, underline);
        x += cell.width + 1;
      }
    }
  }

  public final String toString()
  {
    if (this.fieldCount > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.items.length; i++) {
        if (this.items[i] instanceof InputField4) {
          buffer.append(((InputField4)this.items[i]).toString());
        }
      }
      return buffer.toString();
    }
    return "";
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("fh");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
