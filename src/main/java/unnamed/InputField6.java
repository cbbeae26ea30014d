package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 输入单元格 (G6): 表单中的一个输入框
public final class InputField6
{
  public int id;
  public int width;
  public int minRowHeight;
  public int constraint;
  public boolean emoji;
  public char align;
  public int maxLength = 32;
  public String defaultText;
  private MenuItem4[] lines;

  static
  {
    MultiME.classLoaded("il");
  }

  public InputField6()
  {
    this.width = MainCanvas2.screenWidth;
    this.minRowHeight = MainCanvas2.fontHeight - 2;
    this.defaultText = "";
    this.constraint = 0;
  }

  // Reads the "(t:..)(n:..)(a:..)(w:..)" options after open; the first other part up to close is the text.
  public final void parse(String markup, int open, int close, int id)
  {
    int end;
    this.id = id;
    open++;
    while ((open > 0) && (open < close)) {
      if (markup.startsWith("(t:", open)) {
        switch (markup.charAt(open + 3)) {
          case 'n':
            this.constraint = 2;
            break;
          case 'p':
            this.constraint = 3;
            break;
          case 's':
            this.constraint = 0;
            this.emoji = true;
            break;
          default:
            this.constraint = 0;
            break;
        }
      } else if (markup.startsWith("(n:", open)) {
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          this.maxLength = Integer.parseInt(markup.substring(open + 3, end));
        }
        if (this.width > MainCanvas2.titleWidth * this.maxLength / 2) {
          this.width = MainCanvas2.titleWidth * this.maxLength / 2 + 2;
        }
      } else if (markup.startsWith("(a:", open)) {
        this.align = markup.charAt(open + 3);
      } else if (markup.startsWith("(w:", open)) {
        int newWidth = 0;
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          newWidth = Integer.parseInt(markup.substring(open + 3, end));
        }
        this.width = newWidth > MainCanvas2.screenWidth ? MainCanvas2.screenWidth : newWidth;
      } else {
        this.defaultText = markup.substring(open, close);
        break;
      }
      open = markup.indexOf(')', open) + 1;
    }
    if (this.defaultText != null) {
      if (this.defaultText.length() > this.maxLength) {
        this.defaultText = this.defaultText.substring(0, this.maxLength);
      }
      setValue(this.defaultText);
    }
  }

  public final void setValue(String text)
  {
    this.defaultText = text;
    if (text.length() >= 200) {
      text = text.substring(0, 196) + "...";
    }
    int i = 0;
    this.minRowHeight = 0;
    Vector parts = new Vector();
    while (i < text.length()) {
      MenuItem4 line = new MenuItem4();
      i = line.setText(text, i, this.width - 2, '9', '9');
      this.minRowHeight += line.pixelHeight;
      parts.addElement(line);
    }
    if (this.minRowHeight == 0) {
      this.minRowHeight = MainCanvas2.fontHeight;
    }
    this.minRowHeight -= 2;
    this.lines = new MenuItem4[parts.size()];
    parts.copyInto(this.lines);
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if (this.id == selected) {
      g.setClip(x, y, this.width, this.minRowHeight);
      g.setColor(3199231);
      g.fillRect(x, y, this.width, this.minRowHeight);
    }
    if (this.lines != null) {
      int lineY = y;
      for (int i = 0; i < this.lines.length; i++) {
        this.lines[i].draw(g, 16777215, x + 2, lineY, false);
        lineY += this.lines[i].pixelHeight;
      }
    }
    g.setClip(x, y, this.width, this.minRowHeight);
    g.setColor(16777215);
    if (underline) {
      g.drawLine(x, y + this.minRowHeight - 1, x + this.width, y + this.minRowHeight - 1);
    } else {
      g.drawRect(x, y, this.width - 1, this.minRowHeight - 1);
    }
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer("\u001d");
    if (this.defaultText != null) {
      buffer.append(this.defaultText);
    }
    for (int i = 0; i < buffer.length(); i++) {
      if (buffer.charAt(i) < ' ') {
        buffer.deleteCharAt(i);
        i--;
      }
    }
    return buffer.toString();
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("il");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
