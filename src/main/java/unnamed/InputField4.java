package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 输入框: TextScreen 表单中的一个输入单元
public final class InputField4
{
  public int id;
  public int width;
  public int height;
  public int constraints;
  public boolean allowEmoji;
  public char align;
  public int maxSize = 32;
  public String text;
  private MenuItem2[] lines;

  static
  {
    MultiME.classLoaded("fd");
  }

  public InputField4()
  {
    this.width = GameCanvas2.screenWidth;
    this.height = GameCanvas2.fontHeight - 2;
    this.text = "";
    this.constraints = 0;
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
            this.constraints = 2;
            break;
          case 'p':
            this.constraints = 3;
            break;
          case 's':
            this.constraints = 0;
            this.allowEmoji = true;
            break;
          default:
            this.constraints = 0;
            break;
        }
      } else if (markup.startsWith("(n:", open)) {
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          this.maxSize = Integer.parseInt(markup.substring(open + 3, end));
        }
        if (this.width > GameCanvas2.chineseWidth * this.maxSize / 2) {
          this.width = GameCanvas2.chineseWidth * this.maxSize / 2 + 2;
        }
      } else if (markup.startsWith("(a:", open)) {
        this.align = markup.charAt(open + 3);
      } else if (markup.startsWith("(w:", open)) {
        int newWidth = 0;
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          newWidth = Integer.parseInt(markup.substring(open + 3, end));
        }
        this.width = newWidth > GameCanvas2.screenWidth ? GameCanvas2.screenWidth : newWidth;
      } else {
        this.text = markup.substring(open, close);
        break;
      }
      open = markup.indexOf(')', open) + 1;
    }

    if (this.text != null) {
      if (this.text.length() > this.maxSize) {
        this.text = this.text.substring(0, this.maxSize);
      }
      setText(this.text);
    }
  }

  public final void setText(String text)
  {
    this.text = text;
    if (text.length() >= 200) {
      text = text.substring(0, 196) + "...";
    }
    int i = 0;
    this.height = 0;
    Vector parts = new Vector();
    while (i < text.length()) {
      MenuItem2 line = new MenuItem2();
      i = line.layout(text, i, this.width - 2, '9', '9');
      this.height += line.itemHeight;
      parts.addElement(line);
    }
    if (this.height == 0) {
      this.height = GameCanvas2.fontHeight;
    }
    this.height -= 2;
    this.lines = new MenuItem2[parts.size()];
    parts.copyInto(this.lines);
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if (this.id == selected) {
      g.setClip(x, y, this.width, this.height);
      g.setColor(3199231);
      g.fillRect(x, y, this.width, this.height);
    }
    if (this.lines != null) {
      int lineY = y;
      for (int i = 0; i < this.lines.length; i++) {
        this.lines[i].draw(g, 16777215, x + 2, lineY, false);
        lineY += this.lines[i].itemHeight;
      }
    }
    g.setClip(x, y, this.width, this.height);
    g.setColor(16777215);
    if (underline) {
      g.drawLine(x, y + this.height - 1, x + this.width, y + this.height - 1);
    } else {
      g.drawRect(x, y, this.width - 1, this.height - 1);
    }
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer("\u001d");
    if (this.text != null) {
      buffer.append(this.text);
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
    MultiME.classLoaded("fd");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
