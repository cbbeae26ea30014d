package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// G1: one line of a form (TextPage): text and input fields
public final class TextLine4
{
  public int width;
  public int height;
  public Object[] segments;
  public int cursorCount;

  static
  {
    MultiME.classLoaded("s");
  }

  public final void addTag(TextTag cell)
  {
    if (this.segments == null) {
      this.segments = new Object[] { cell };
      this.height = cell.minHeight;
      this.width = cell.width;
      this.cursorCount = 1;
      return;
    }
    Object[] grown = new Object[this.segments.length + 1];
    System.arraycopy(this.segments, 0, grown, 0, this.segments.length);
    grown[this.segments.length] = cell;
    if (this.height < cell.minHeight) {
      this.height = cell.minHeight;
    }
    this.width += cell.width + 2;
    this.segments = grown;
    this.cursorCount++;
  }

  public final void addSegment(TextSegment text)
  {
    if (this.segments == null) {
      this.segments = new Object[] { text };
      this.height = text.height;
      this.width = text.width;
      return;
    }
    Object[] grown = new Object[this.segments.length + 1];
    System.arraycopy(this.segments, 0, grown, 0, this.segments.length);
    grown[this.segments.length] = text;
    if (this.height < text.height) {
      this.height = text.height;
    }
    this.width += text.width;
    this.segments = grown;
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if ((this.segments.length == 1) && (this.cursorCount == 1)) {
      TextTag cell = (TextTag)this.segments[0];
      if (cell.align == 'c') {
        x = GameCore2.screenWidth / 2 - cell.width / 2;
      }
      cell.draw(g, x, y + this.height / 2 - cell.minHeight / 2, selected, underline);
      return;
    }
    for (int i = 0; i < this.segments.length; i++) {
      if (this.segments[i] instanceof TextSegment) {
        TextSegment text = (TextSegment)this.segments[i];
        text.draw(g, 57, x, y + this.height / 2 - text.height / 2, false);
        x += text.width;
      } else {
        TextTag cell = (TextTag)this.segments[i];
        ++x;
        cell.draw(g, x, y + this.height / 2 - cell.minHeight / 2, selected, underline);
        x += cell.width + 1;
      }
    }
  }

  public final String toString()
  {
    if (this.cursorCount > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.segments.length; i++) {
        if (this.segments[i] instanceof TextTag) {
          buffer.append(((TextTag)this.segments[i]).toString());
        }
      }
      return buffer.toString();
    }
    return "";
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("s");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
