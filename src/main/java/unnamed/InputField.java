package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 输入框: 表单中的一个输入框
public final class InputField
{
  public int id;
  public int width;
  public int minWidth;          // the height the field needs: its row grows to it
  public int inputType;
  public boolean symbolAllowed;
  public char align;
  public int maxLength = 32;
  public String initialText;
  private ChatMessage[] lines;

  static
  {
    MultiME.classLoaded("ko");
  }

  public InputField()
  {
    this.width = MainCanvas3.screenWidth;
    this.minWidth = MainCanvas3.fontHeight - 2;
    this.initialText = "";
    this.inputType = 0;
  }

  // Reads the "(t:..)(n:..)(a:..)(w:..)" options after open; the first other part up to close is the text.
  public final void load(String markup, int open, int close, int id)
  {
    int end;
    this.id = id;
    open++;
    while ((open > 0) && (open < close)) {
      if (markup.startsWith("(t:", open)) {
        switch (markup.charAt(open + 3)) {
          case 'n':
            this.inputType = 2;
            break;
          case 'p':
            this.inputType = 3;
            break;
          case 's':
            this.inputType = 0;
            this.symbolAllowed = true;
            break;
          default:
            this.inputType = 0;
            break;
        }
      } else if (markup.startsWith("(n:", open)) {
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          this.maxLength = Integer.parseInt(markup.substring(open + 3, end));
        }
        if (this.width > MainCanvas3.chineseTextWidth * this.maxLength / 2) {
          this.width = MainCanvas3.chineseTextWidth * this.maxLength / 2 + 2;
        }
      } else if (markup.startsWith("(a:", open)) {
        this.align = markup.charAt(open + 3);
      } else if (markup.startsWith("(w:", open)) {
        int newWidth = 0;
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          newWidth = Integer.parseInt(markup.substring(open + 3, end));
        }
        this.width = newWidth > MainCanvas3.screenWidth ? MainCanvas3.screenWidth : newWidth;
      } else {
        this.initialText = markup.substring(open, close);
        break;
      }
      open = markup.indexOf(')', open) + 1;
    }

    if (this.initialText != null) {
      if (this.initialText.length() > this.maxLength) {
        this.initialText = this.initialText.substring(0, this.maxLength);
      }
      setValue(this.initialText);
    }
  }

  public final void setValue(String text)
  {
    this.initialText = text;
    if (text.length() >= 200) {
      text = text.substring(0, 196) + "...";
    }
    int i = 0;
    this.minWidth = 0;
    Vector parts = new Vector();
    while (i < text.length()) {
      ChatMessage line = new ChatMessage();
      i = line.layout(text, i, this.width - 2, '9', '9');
      this.minWidth += line.height;
      parts.addElement(line);
    }
    if (this.minWidth == 0) {
      this.minWidth = MainCanvas3.fontHeight;
    }
    this.minWidth -= 2;
    this.lines = new ChatMessage[parts.size()];
    parts.copyInto(this.lines);
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if (this.id == selected) {
      g.setClip(x, y, this.width, this.minWidth);
      g.setColor(3199231);
      g.fillRect(x, y, this.width, this.minWidth);
    }
    if (this.lines != null) {
      int lineY = y;
      for (int i = 0; i < this.lines.length; i++) {
        this.lines[i].draw(g, 16777215, x + 2, lineY, false);
        lineY += this.lines[i].height;
      }
    }
    g.setClip(x, y, this.width, this.minWidth);
    g.setColor(16777215);
    if (underline) {
      g.drawLine(x, y + this.minWidth - 1, x + this.width, y + this.minWidth - 1);
    } else {
      g.drawRect(x, y, this.width - 1, this.minWidth - 1);
    }
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer("\u001d");
    if (this.initialText != null) {
      buffer.append(this.initialText);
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
    MultiME.classLoaded("ko");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
