package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// G1: an input field of a form (TextPage)
public final class TextTag
{
  public int id;
  public int width;
  public int minHeight;
  public int constraints;
  public boolean emoji;
  public char align;
  public int maxLength = 32;
  public String initialText;
  private TextSegment[] lines;

  static
  {
    MultiME.classLoaded("v");
  }

  public TextTag()
  {
    this.width = GameCore2.screenWidth;
    this.minHeight = GameCore2.fontHeight - 2;
    this.initialText = "";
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
            this.emoji = true;
            break;
          default:
            this.constraints = 0;
            break;
        }
      } else if (markup.startsWith("(n:", open)) {
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          this.maxLength = Integer.parseInt(markup.substring(open + 3, end));
        }
        if (this.width > GameCore2.textWidth * this.maxLength / 2) {
          this.width = GameCore2.textWidth * this.maxLength / 2 + 2;
        }
      } else if (markup.startsWith("(a:", open)) {
        this.align = markup.charAt(open + 3);
      } else if (markup.startsWith("(w:", open)) {
        int newWidth = 0;
        if ((end = markup.indexOf(')', open)) > 0 && (end < close)) {
          newWidth = Integer.parseInt(markup.substring(open + 3, end));
        }
        this.width = newWidth > GameCore2.screenWidth ? GameCore2.screenWidth : newWidth;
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
    this.minHeight = 0;
    Vector parts = new Vector();
    while (i < text.length()) {
      TextSegment line = new TextSegment();
      i = line.layout(text, i, this.width - 2, '9', '9');
      this.minHeight += line.height;
      parts.addElement(line);
    }
    if (this.minHeight == 0) {
      this.minHeight = GameCore2.fontHeight;
    }
    this.minHeight -= 2;
    this.lines = new TextSegment[parts.size()];
    parts.copyInto(this.lines);
  }

  public final void draw(Graphics g, int x, int y, int selected, boolean underline)
  {
    if (this.id == selected) {
      g.setClip(x, y, this.width, this.minHeight);
      g.setColor(3199231);
      g.fillRect(x, y, this.width, this.minHeight);
    }
    if (this.lines != null) {
      int lineY = y;
      for (int i = 0; i < this.lines.length; i++) {
        this.lines[i].draw(g, 16777215, x + 2, lineY, false);
        lineY += this.lines[i].height;
      }
    }
    g.setClip(x, y, this.width, this.minHeight);
    g.setColor(16777215);
    if (underline) {
      g.drawLine(x, y + this.minHeight - 1, x + this.width, y + this.minHeight - 1);
    } else {
      g.drawRect(x, y, this.width - 1, this.minHeight - 1);
    }
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer("\u001d");
    if (this.initialText != null) {
      buffer.append(this.initialText);
    }
    for (int i = 1; i < buffer.length(); i++) { // the GS before each field stays, control characters in the text go
      if (buffer.charAt(i) < ' ') {
        buffer.deleteCharAt(i);
        i--;
      }
    }
    return buffer.toString();
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("v");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
