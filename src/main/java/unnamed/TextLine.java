package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 表单的一行: 文字与输入单元格
public final class TextLine
{
  public int width;
  public int height;
  public Object[] parts;
  public int cellCount;

  static
  {
    MultiME.classLoaded("bo");
  }

  public final void addCell(InputCell cell)
  {
    if (this.parts == null) {
      this.parts = new Object[] { cell };
      this.height = cell.height;
      this.width = cell.width;
      this.cellCount = 1;
      return;
    }
    Object[] grown = new Object[this.parts.length + 1];
    System.arraycopy(this.parts, 0, grown, 0, this.parts.length);
    grown[this.parts.length] = cell;
    if (this.height < cell.height) {
      this.height = cell.height;
    }
    this.width += cell.width + 2;
    this.parts = grown;
    this.cellCount++;
  }

  public final void addText(RichText text)
  {
    if (this.parts == null) {
      this.parts = new Object[] { text };
      this.height = text.lineHeight;
      this.width = text.lineWidth;
      return;
    }
    Object[] grown = new Object[this.parts.length + 1];
    System.arraycopy(this.parts, 0, grown, 0, this.parts.length);
    grown[this.parts.length] = text;
    if (this.height < text.lineHeight) {
      this.height = text.lineHeight;
    }
    this.width += text.lineWidth;
    this.parts = grown;
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if ((this.parts.length == 1) && (this.cellCount == 1)) {
      InputCell cell = (InputCell)this.parts[0];
      if (cell.align == 'c') {
        x = GameCanvas.screenWidth / 2 - cell.width / 2;
      }
      cell.draw(g, x, y + this.height / 2 - cell.height / 2, selected, underline);
      return;
    }
    for (int i = 0; i < this.parts.length; i++) {
      if (this.parts[i] instanceof RichText) {
        RichText text = (RichText)this.parts[i];
        text.draw(g, 57, x, y + this.height / 2 - text.lineHeight / 2, false);
        x += text.lineWidth;
      } else {
        InputCell cell = (InputCell)this.parts[i];
        ++x;
        cell.draw(g, x, y + this.height / 2 - cell.height / 2, selected, underline);
        x += cell.width + 1;
      }
    }
  }

  public final String toString()
  {
    if (this.cellCount > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.parts.length; i++) {
        if (this.parts[i] instanceof InputCell) {
          buffer.append(((InputCell)this.parts[i]).toString());
        }
      }
      return buffer.toString();
    }
    return "";
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("bo");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
