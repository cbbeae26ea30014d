package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 表单的一行: 文字与输入框
public final class ContentRow
{
  public int width;
  public int height;
  public Object[] items;
  public int selectableCount;

  static
  {
    MultiME.classLoaded("qk");
  }

  private void add(Object part, int partWidth, int partHeight)
  {
    if (this.items == null) {
      this.items = new Object[] { part };
      this.height = partHeight;
      this.width = partWidth;
      return;
    }
    Object[] grown = new Object[this.items.length + 1];
    System.arraycopy(this.items, 0, grown, 0, this.items.length);
    grown[this.items.length] = part;
    if (this.height < partHeight) {
      this.height = partHeight;
    }
    this.width += partWidth;
    this.items = grown;
  }

  public final void addField(InputField3 field)
  {
    add(field, this.items == null ? field.width : field.width + 2, field.minHeight);
    this.selectableCount++;
  }

  public final void addText(MenuItem6 text)
  {
    add(text, text.width, text.itemHeight);
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if (this.items.length == 1 && this.selectableCount == 1) {
      InputField3 field = (InputField3)this.items[0];
      if (field.align == 'c') {
        x = MainCanvas5.screenWidth / 2 - field.width / 2;
      }
      field.draw(g, x, y + this.height / 2 - field.minHeight / 2, selected, underline);
      return;
    }
    for (int i = 0; i < this.items.length; i++) {
      if (this.items[i] instanceof MenuItem6) {
        MenuItem6 text = (MenuItem6)this.items[i];
        text.draw(g, 57, x, y + this.height / 2 - text.itemHeight / 2, false);
        x += text.width;
      } else {
        InputField3 field = (InputField3)this.items[i];
        ++x;
        field.draw(g, x, y + this.height / 2 - field.minHeight / 2, selected, underline);
        x += field.width + 1;
      }
    }
  }

  // the fields' values, each after a GS
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < this.items.length; i++) {
      if (this.items[i] instanceof InputField3) {
        buffer.append(this.items[i].toString());
      }
    }
    return buffer.toString();
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("qk");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
