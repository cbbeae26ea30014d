package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 一行图文: 颜色码 ESC+c, {图标}/{物品}/{`图片}/{.精灵}, 0x18 之后为菜单码, 0x1a 换行
public final class ChatMessage
{
  public static int[] colors;
  public static char lastChar;        // the colour code in force where the last line ended
  public ChatMessage next;
  public int width;
  public int height;
  public String text;                 // the command of a menu entry ("[cmd]label"), set by the menus
  public String menuCode;             // the laid-out line: tab-separated parts
  public byte mark = 0;               // 0 clipped to maxWidth, 1 revealed by layoutWidth, 2 hidden
  public int scrollOffset;
  public int layoutWidth;
  public int maxWidth;
  public int tick;
  public int scrollStep = 20;

  static {
    MultiME.classLoaded("ky");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  // Codes '0'..'<' use the fixed palette, 'b'..'z' are looked up in the settings.
  private static int colorForCode(int code) {
    if (code >= 48 && code <= 60)
      return colors[code - 48];
    if (code >= 98 && code <= 122)
      return Integer.parseInt((String)MainCanvas3.settings.get(String.valueOf(code), MainCanvas3.frameCounter));
    return 0;
  }

  // Lays out one line from source at start, at most maxWidth wide; returns where the next line starts.
  public final int layout(String source, int start, int maxWidth, char color, char defaultColor)
  {
    try {
      int i = start;
      StringBuffer buffer = new StringBuffer(source.length() - start + 1);
      buffer.append('\033').append(color).append('\t');
      this.tick = 0;
      this.scrollOffset = 0;
      this.width = 0;
      this.menuCode = "";
      this.height = MainCanvas3.fontHeight + 2;
      lastChar = color;
      while (i < source.length()) {
        char c = source.charAt(i);
        if (c == 27) {
          i++;
          if (i < source.length()) {
            char code = source.charAt(i);
            if (code == 'a')
              code = defaultColor;
            buffer.append('\t').append('\033').append(code).append('\t');
            lastChar = code;
          }
        } else if (c == '{') {
          int close = source.indexOf('}', i);
          if (close < 0) {
            i = source.length();
            continue;
          }
          String item = close > i + 1 ? token(source.substring(i + 1, close)) : null;
          if (item != null) {
            int w = item.charAt(0) == 3 ? ((Image)MainCanvas3.imageMap.get(item.substring(1), MainCanvas3.frameCounter)).getWidth()
                : item.charAt(0) == 2 ? 10 : item.charAt(0) == 4 ? 32 : item.charAt(0) == 5 ? 20 : 18;
            int h = item.charAt(0) == 3 ? ((Image)MainCanvas3.imageMap.get(item.substring(1), MainCanvas3.frameCounter)).getHeight()
                : item.charAt(0) == 2 ? 10 : item.charAt(0) == 4 ? 24 : item.charAt(0) == 5 ? 20 : 18;
            if (this.height < h)
              this.height = h;
            if (this.width + w >= maxWidth && this.width != 0)
              break;
            buffer.append('\t').append(item).append('\t');
            this.width += w;
          }
          i = close;
        } else if (c == 24) {
          buffer.append('\t').append(source.substring(i));
          i++;
          break;
        } else if (c == 26) {
          i++;
          break;
        } else {
          int w = c >= ' ' ? MainCanvas3.font.charWidth(c) : 0;
          if (this.width + w > maxWidth)
            break;
          this.width += w;
          buffer.append(c);
        }
        i++;
      }
      buffer.append('\t');
      this.menuCode = buffer.toString();
      return i;
    } catch (Exception e) {
    }
    return 1000;
  }

  // {name}: an emoticon (1), a sign (2), `image (3), .sprite (4), or items name&name$count (5); '@' shows nothing
  private static String token(String name) {
    if (name.startsWith("@"))
      return null;
    if (name.startsWith("`"))
      return MainCanvas3.imageMap.get(name.substring(1), MainCanvas3.frameCounter) != null ? "\003" + name.substring(1) : null;
    if (name.startsWith(".")) {
      int bar = name.indexOf('|');
      return "\004" + (bar < 0 ? name.substring(1) : name.substring(1, bar));
    }
    String count = null;
    int dollar = name.indexOf('$');
    if (dollar >= 0) {
      count = name.substring(dollar + 1);
      name = name.substring(0, dollar);
    }
    for (int k = 0; k < MainCanvas3.nameList.length; k++) {
      if (name.equals(MainCanvas3.nameList[k]))
        return count == null || count.length() == 0 ? "\001" + k : "\001" + k + "\007" + count;
    }
    for (int k = 0; k < MainCanvas3.itemList.length; k++) {
      if (name.equals(MainCanvas3.itemList[k]))
        return "\002" + k;
    }
    StringBuffer items = new StringBuffer("\005");
    int from = 0;
    while (true) {
      int amp = name.indexOf('&', from);
      String part = amp < 0 ? name.substring(from) : name.substring(from, amp);
      for (int k = 0; k < MainCanvas3.extraNames.length; k++) {
        if (part.equals(MainCanvas3.extraNames[k])) {
          items.append(k).append('\006');
          break;
        }
      }
      if (amp < 0)
        break;
      from = amp + 1;
    }
    return items.append('\007').append(count == null || count.length() == 0 ? "n" : count).toString();
  }

  public final void draw(Graphics g, int color, int x, int y, boolean animate)
  {
    try {
      if (this.mark == 1) {
        g.setClip(x, y, this.layoutWidth, this.height);
      } else if (this.mark == 2) {
        g.setClip(0, 0, 0, 0);
      } else {
        if (this.maxWidth == 0)
          this.maxWidth = this.width;
        g.setClip(x, 0, this.maxWidth, MainCanvas3.screenHeight);
      }
      if (this.mark == 0) {
        this.layoutWidth = 1000;
      } else if (this.mark == 1) {
        if (this.layoutWidth < this.width)
          this.layoutWidth += this.scrollStep;
        else
          this.mark = 0;
      }
      int xPos = x + this.scrollOffset;
      int i = 0;
      int end;
      while ((end = this.menuCode.indexOf('\t', i)) >= i) {
        if (end > i) {
          String s = this.menuCode.substring(i, end);
          char first = s.charAt(0);
          boolean shown = this.layoutWidth >= xPos;
          if (first == 27) {
            color = colorForCode(s.charAt(1));
          } else if (first == 3) {
            Image image = (Image)MainCanvas3.imageMap.get(s.substring(1), MainCanvas3.frameCounter);
            if (image != null) {
              if (this.mark == 0)
                g.setClip(x, y, this.maxWidth, this.height);
              if (shown)
                g.drawImage(image, xPos, y + this.height / 2 - image.getHeight() / 2, 20);
              xPos += image.getWidth();
            }
          } else if (first == 1 || first == 5) {
            int top = y + this.height / 2 - (first == 1 ? 9 : 10);
            int countAt = s.indexOf('\007');
            if (first == 1 && shown)
              MainCanvas3.instance.drawCell(g, xPos, top, Integer.parseInt(s.substring(1, countAt < 0 ? s.length() : countAt)));
            String digits = countAt < 0 ? "" : s.substring(countAt + 1);
            for (int k = 0; k < digits.length() && digits.charAt(k) != 'n'; k++) {
              if (digits.charAt(k) != '?' && shown)
                MainCanvas3.instance.drawDigit(g, xPos + 18 - digits.length() * 7 + k * 7, top + 8, digits.charAt(k) - '0');
            }
            xPos += 18;
          } else if (first == 2) {
            if (shown)
              MainCanvas3.instance.drawSmallSprite(g, xPos, y + this.height / 2 - 5, Integer.parseInt(s.substring(1)));
            xPos += 10;
          } else if (first == 4) {
            int comma = s.indexOf(',');
            MainCanvas3.drawSprite(g, xPos + 12, y + this.height / 2 + 17, Integer.parseInt(s.substring(1, comma < 0 ? s.length() : comma)),
                comma < 0 ? 0 : Integer.parseInt(s.substring(comma + 1)), shown);
            xPos += 22;
          } else {
            if (first == 24)
              break;
            if (this.mark == 0)
              g.setClip(x, y, this.maxWidth, 128);
            else if (this.mark == 1)
              g.setClip(x, y, this.layoutWidth, this.height);
            int top = y + this.height / 2 - MainCanvas3.fontHeight / 2;
            g.setColor(0);
            g.drawString(s, xPos + 1, top + 1, 20);
            g.setColor(color);
            g.drawString(s, xPos, top, 20);
            xPos += MainCanvas3.font.stringWidth(s);
          }
        }
        i = end + 1;
      }
      // a line wider than its room scrolls to its end, waits and starts again
      if (animate) {
        if (this.tick < 6)
          this.tick++;
        else if (this.scrollOffset >= this.maxWidth - this.width)
          this.scrollOffset -= 8;
        else if (this.tick < 12)
          this.tick++;
        else {
          this.tick = 0;
          this.scrollOffset = 0;
        }
      } else {
        this.scrollOffset = 0;
        this.tick = 0;
      }
      g.setClip(0, 0, MainCanvas3.screenWidth, MainCanvas3.screenHeight);
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ky");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  public static void staticSuperCleaningRoutine() {
    lastChar = '\0';
    colors = null;
  }
}
