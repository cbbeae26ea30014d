package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 表单的一行 (G6): 文字与输入单元格
public final class LayoutLine
{
  public int width;
  public int height;
  public Object[] elements;
  public int tagCount;

  static
  {
    MultiME.classLoaded("im");
  }

  public final void add(InputField6 cell)
  {
    if (this.elements == null) {
      this.elements = new Object[] { cell };
      this.height = cell.minRowHeight;
      this.width = cell.width;
      this.tagCount = 1;
      return;
    }
    Object[] grown = new Object[this.elements.length + 1];
    System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
    grown[this.elements.length] = cell;
    if (this.height < cell.minRowHeight) {
      this.height = cell.minRowHeight;
    }
    this.width += cell.width + 2;
    this.elements = grown;
    this.tagCount++;
  }

  public final void add(MenuItem4 text)
  {
    if (this.elements == null) {
      this.elements = new Object[] { text };
      this.height = text.pixelHeight;
      this.width = text.width;
      return;
    }
    Object[] grown = new Object[this.elements.length + 1];
    System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
    grown[this.elements.length] = text;
    if (this.height < text.pixelHeight) {
      this.height = text.pixelHeight;
    }
    this.width += text.width;
    this.elements = grown;
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if ((this.elements.length == 1) && (this.tagCount == 1)) {
      InputField6 cell = (InputField6)this.elements[0];
      if (cell.align == 'c') {
        x = MainCanvas2.screenWidth / 2 - cell.width / 2;
      }
      cell.draw(g, x, y + this.height / 2 - cell.minRowHeight / 2, selected, underline);
      return;
    }
    for (int i = 0; i < this.elements.length; i++) {
      if (this.elements[i] instanceof MenuItem4) {
        MenuItem4 text = (MenuItem4)this.elements[i];
        text.draw(g, 57, x, y + this.height / 2 - text.pixelHeight / 2, false);
        x += text.width;
      } else {
        InputField6 cell = (InputField6)this.elements[i];
        ++x;
        cell.draw(g, x, y + this.height / 2 - cell.minRowHeight / 2, selected, underline);
        x += cell.width + 1;
      }
    }
  }

  public final String toString()
  {
    if (this.tagCount > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.elements.length; i++) {
        if (this.elements[i] instanceof InputField6) {
          buffer.append(((InputField6)this.elements[i]).toString());
        }
      }
      return buffer.toString();
    }
    return "";
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("im");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
