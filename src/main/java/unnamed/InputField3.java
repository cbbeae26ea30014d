package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 表单中的一个输入框: "[(t:n)(n:8)(a:c)(w:80)默认值]"
public final class InputField3
{
  public int id;
  public int width;
  public int minHeight;
  public int constraints;
  public boolean allowEmoji;
  public char align;
  public int maxLength = 32;
  public String text;
  private MenuItem6[] lines;

  static
  {
    MultiME.classLoaded("ql");
  }

  public InputField3()
  {
    this.width = MainCanvas5.screenWidth;
    this.minHeight = MainCanvas5.fontHeight - 2;
    this.text = "";
  }

  // Reads the "(t:..)(n:..)(a:..)(w:..)" options after open; the first other part up to close is the text.
  public final void parse(String markup, int open, int close, int id)
  {
    int end;
    this.id = id;
    open++;
    while (open > 0 && open < close) {
      if (markup.startsWith("(t:", open)) {
        char kind = markup.charAt(open + 3);
        this.constraints = kind == 'n' ? 2 : kind == 'p' ? 3 : 0;
        this.allowEmoji = kind == 's';
      } else if (markup.startsWith("(n:", open)) {
        if ((end = markup.indexOf(')', open)) > 0 && end < close) {
          this.maxLength = Integer.parseInt(markup.substring(open + 3, end));
        }
        if (this.width > MainCanvas5.titleWidth * this.maxLength / 2) {
          this.width = MainCanvas5.titleWidth * this.maxLength / 2 + 2;
        }
      } else if (markup.startsWith("(a:", open)) {
        this.align = markup.charAt(open + 3);
      } else if (markup.startsWith("(w:", open)) {
        int newWidth = 0;
        if ((end = markup.indexOf(')', open)) > 0 && end < close) {
          newWidth = Integer.parseInt(markup.substring(open + 3, end));
        }
        this.width = newWidth > MainCanvas5.screenWidth ? MainCanvas5.screenWidth : newWidth;
      } else {
        this.text = markup.substring(open, close);
        break;
      }
      open = markup.indexOf(')', open) + 1;
    }
    if (this.text.length() > this.maxLength) {
      this.text = this.text.substring(0, this.maxLength);
    }
    setValue(this.text);
  }

  public final void setValue(String text)
  {
    this.text = text;
    if (text.length() >= 200) {
      text = text.substring(0, 196) + "...";
    }
    int i = 0;
    this.minHeight = 0;
    Vector parts = new Vector();
    while (i < text.length()) {
      MenuItem6 line = new MenuItem6();
      i = line.setText(text, i, this.width - 2, '9', '9');
      this.minHeight += line.itemHeight;
      parts.addElement(line);
    }
    if (this.minHeight == 0) {
      this.minHeight = MainCanvas5.fontHeight;
    }
    this.minHeight -= 2;
    this.lines = new MenuItem6[parts.size()];
    parts.copyInto(this.lines);
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if (this.id == selected) {
      g.setClip(x, y, this.width, this.minHeight);
      g.setColor(3199231);
      g.fillRect(x, y, this.width, this.minHeight);
    }
    int lineY = y;
    for (int i = 0; i < this.lines.length; i++) {
      this.lines[i].draw(g, 16777215, x + 2, lineY, false);
      lineY += this.lines[i].itemHeight;
    }
    g.setClip(x, y, this.width, this.minHeight);
    g.setColor(16777215);
    if (underline) {
      g.drawLine(x, y + this.minHeight - 1, x + this.width, y + this.minHeight - 1);
    } else {
      g.drawRect(x, y, this.width - 1, this.minHeight - 1);
    }
  }

  // GS, then the value without control characters
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer(this.text);
    for (int i = 0; i < buffer.length(); i++) {
      if (buffer.charAt(i) < ' ') {
        buffer.deleteCharAt(i);
        i--;
      }
    }
    return "\u001d" + buffer;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ql");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
