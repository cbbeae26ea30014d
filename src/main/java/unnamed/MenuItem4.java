package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuItem4
{
  public static int[] colors;
  public static char lastChar;
  public MenuItem4 next;
  public int width;
  public int pixelHeight;
  public String text;
  public String command;
  public byte state = 0;
  public int scrollOffset;
  public int maxWidth;
  public int drawWidth;
  public int tick;
  public int scrollStep = 20;
  public boolean noShadow = false;

  static {
    MultiME.classLoaded("jd");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  // Codes '0'..'<' use the fixed palette, 'b'..'z' are looked up in the settings.
  private static int colorForCode(int code) {
    if ((code >= 48) && (code <= 60)) {
      return colors[(code - 48)];
    }
    if ((code >= 98) && (code <= 122))
    {
      return Integer.parseInt((String)MainCanvas2.settings.get(String.valueOf(code), MainCanvas2.tick));
    }
    return 0;
  }

  // Builds one line of tab-separated tokens in "command" and returns the position to continue from.
  public final int setText(String text, int startPos, int maxWidth, char escapeSetting1, char escapeSetting2)
  {
    try {
      int i = startPos;
      StringBuffer buffer = new StringBuffer(text.length() - startPos + 1);
      buffer.append('\033');
      buffer.append(escapeSetting1);
      buffer.append('\t');
      this.tick = 0;
      this.scrollOffset = 0;
      this.width = 0;
      this.command = "";
      this.pixelHeight = (MainCanvas2.fontHeight + 2);
      lastChar = escapeSetting1;
      while (i < text.length()) {
        char charAt = text.charAt(i);
        if (charAt == 27) {
          i++;
          if (i < text.length()) {
            buffer.append('\t');
            buffer.append('\033');
            char code = text.charAt(i);
            if (code == 97) {
              code = escapeSetting2;
            }
            buffer.append(code);
            buffer.append('\t');
            lastChar = code;
          }
        } else if (charAt == 123) {
          int closeBrace = text.indexOf('}', i);
          if (closeBrace > i) {
            if (closeBrace > i + 1)
            {
              String token;
              token = text.substring(i + 1, closeBrace);
              String item = null;
              int itemWidth = 18;
              int itemHeight = 18;
              int itemType;
              if (token.startsWith("@")) {
                // '@' tokens produce no output
              } else if (token.startsWith("`")) {
                token = token.substring(1);
                Image image = (Image)MainCanvas2.imageCache.get(token, MainCanvas2.tick);
                if (image != null) {
                  itemWidth = image.getWidth();
                  itemHeight = image.getHeight();
                  item = new StringBuffer().append("\003").append(token).toString();
                }
              } else if (token.startsWith(".")) {
                int bar = token.indexOf("|");
                if (bar == -1)
                  token = token.substring(1);
                else
                  token = token.substring(1, bar);
                itemHeight = 24;
                itemWidth = 32;
                item = new StringBuffer().append("").append('\004').append(token).toString();
              }
              else {
                boolean found;
                found = false;
                int sep = token.indexOf("$");
                String name;
                String suffix;
                if (sep == -1) {
                  name = token;
                  suffix = null;
                } else {
                  name = token.substring(0, sep);
                  suffix = token.substring(sep + 1);
                }
                for (itemType = 0; itemType < MainCanvas2.presetNames.length; itemType++) {
                  if (name.equals(MainCanvas2.presetNames[itemType])) {
                    item = new StringBuffer().append("\001").append(itemType).toString();
                    found = true;
                    if ((suffix != null) && (!("".equals(suffix)))) {
                      item = new StringBuffer().append(item).append((char)7).append(suffix).toString();
                    }
                    break;
                  }
                }
                if (!(found)) {
                  for (itemType = 0; itemType < MainCanvas2.typeNames.length; itemType++) {
                    if (name.equals(MainCanvas2.typeNames[itemType])) {
                      itemWidth = '\n';
                      itemHeight = '\n';
                      item = new StringBuffer().append("").append('\002').append(itemType).toString();
                      found = true;
                      break;
                    }
                  }
                }
                if (!(found)) {
                  itemWidth = 20;
                  itemHeight = 20;
                  int start = 0;
                  item = "\005";
                  String part;
                  String str;
                  // '&'-separated item names, each followed by '\006'
                  while (true)
                  {
                    boolean last = false;
                    sep = name.indexOf("&", start);
                    if (sep == -1) {
                      last = true;
                      part = name.substring(start);
                    } else {
                      part = name.substring(start, sep);
                    }
                    for (int index = 0; index < MainCanvas2.slotNames.length; index++) {
                      if (!(part.equals(MainCanvas2.slotNames[index])))
                        continue;
                      item = new StringBuffer().append(item).append(index).append((char)6).toString();
                      break;
                    }
                    start = sep + 1;
                    if (last) {
                      str = new StringBuffer().append(item).append((char)7).toString();
                      if ((suffix == null) || ("".equals(suffix))) {
                        item = new StringBuffer().append(str).append("n").toString();
                        break;
                      }

                      item = new StringBuffer().append(str).append(suffix).toString();
                      break;
                    }
                  }
                }
              }

              if (item != null) {
                if (this.pixelHeight < itemHeight) {
                  this.pixelHeight = itemHeight;
                }
                if ((this.width + itemWidth >= maxWidth) && (this.width != 0))
                  break;
                buffer.append('\t');
                buffer.append(item);
                buffer.append('\t');
                this.width += itemWidth;
              }
            }
            i = closeBrace;
          } else {
            i = text.length();
          }
        } else {
          if (charAt == 24) {
            buffer.append('\t');
            buffer.append(text.substring(i));
            i++;
            break;
          }
          if (charAt == 26) {
            i++;
            break;
          }
          int width = 0;
          if (charAt >= ' ') {
            width = MainCanvas2.font.charWidth(charAt);
          }
          if (this.width + width > maxWidth) {
            break;
          }
          this.width += width;
          buffer.append(charAt);
        }

        i++;
      }

      buffer.append('\t');
      this.command = buffer.toString();
      return i;
    } catch (Exception e) {
    }
    return 1000;
  }

  public final void draw(Graphics g, int color, int xOffset, int yOffset, boolean animate)
  {
    try {
      int remaining = 0;
      int width = xOffset;

      if (state == 1) {
        g.setClip(xOffset, yOffset, this.maxWidth, this.pixelHeight);
      }
      else if (state == 2) {
        g.setClip(0, 0, 0, 0);
      }
      else {
        if (this.drawWidth == 0) {
          this.drawWidth = this.width;
        }
        g.setClip(width, 0, this.drawWidth, MainCanvas2.screenHeight);
      }

      int i = 0;
      int xPos = xOffset + this.scrollOffset;
      if (state == 0) {
        this.maxWidth = 1000;
      } else if (state == 1) {
        if (this.maxWidth < this.width) {
          this.maxWidth += this.scrollStep;
        } else {
          state = 0;
        }

      }

      while ((remaining = this.command.indexOf(9, i)) >= i)
      {
        int rowY = yOffset;

        if (remaining > i) {
          String s = this.command.substring(i, remaining);
          char firstChar = s.charAt(0);
          if (firstChar == 27) {
            char code = s.charAt(1);
            color = colorForCode(code);
          }
          else if (firstChar == 3) {
            Image image;
            int y;
            if ((MainCanvas2.imageCache != null) && ((image = (Image)MainCanvas2.imageCache.get(s.substring(1), MainCanvas2.tick)) != null))
            {
              if (this.state == 0) {
                g.setClip(width, rowY, this.drawWidth, this.pixelHeight);
              }
              y = rowY + ((this.pixelHeight / 2) - (image.getHeight() / 2));
              if (this.maxWidth >= xPos) {
                g.drawImage(image, xPos, y, 20);
              }
              xPos += image.getWidth();
            }
          } else if (firstChar == 1) {
            int y = rowY + ((this.pixelHeight / 2) - (18 / 2));
            int readCount = s.indexOf("\007");
            if (this.maxWidth >= xPos) {
              MainCanvas2.instance.drawIcon(g, xPos, y, Integer.parseInt(s.substring(1, readCount == -1 ? s.length() : readCount)));
            }
            if (readCount != -1) {
              String digits = s.substring(readCount + 1);
              for (int pos = 0; pos < digits.length(); pos++) {
                char countChar = digits.charAt(pos);
                if (countChar != 'n') {
                  if ((countChar != '?') && (this.maxWidth >= xPos))
                  {
                    MainCanvas2.instance.drawCounter(g, xPos + 18 - digits.length() * 7 + pos * 7, y + 7 + 1, countChar - '0');
                  }
                }
                else break;
              }
            }
            xPos += 18;
          }
          else if (firstChar == 5) {
            int y = rowY + ((this.pixelHeight / 2) - (20 / 2));
            int from = 1;
            // walks the item separators; the result is not used
            for (int sep = s.indexOf('\006', from); sep != -1; sep = s.indexOf('\006', sep + 1));
            int countStart = s.indexOf("\007");
            String digits = s.substring(countStart + 1);
            for (int pos = 0; pos < digits.length(); pos++) {
              char countChar = digits.charAt(pos);
              if (countChar != 'n') {
                if ((countChar != '?') && (this.maxWidth >= xPos))
                {
                  MainCanvas2.instance.drawCounter(g, xPos + 18 - digits.length() * 7 + pos * 7, y + 7 + 1, countChar - '0');
                }
              }
              else break;
            }
            xPos += 18;
          }
          else if (firstChar == 2) {
            int y = rowY + ((this.pixelHeight / 2) - (10 / 2));
            if (this.maxWidth >= xPos) {
              MainCanvas2.instance.drawSign(g, xPos, y, Integer.parseInt(s.substring(1)));
            }

            xPos += 10;
          }
          else if ((firstChar == 4) || (firstChar == 16)) {
            int y = rowY + ((this.pixelHeight / 2) + 12);
            int x = xPos + 12;
            String s1 = null;
            if (firstChar == 16) {
              s1 = s.substring(s.indexOf("\021") + 1);
            } else {
              s1 = s.substring(1);
            }
            int first = 0;
            int second = 0;
            int comma = s.indexOf(",");
            if (comma != -1) {
              first = Integer.parseInt(s1.substring(0, comma - 1));
              second = Integer.parseInt(s1.substring(comma));
              y -= 6;
              x -= 3;
            } else {
              first = Short.parseShort(s1);
            }
            MainCanvas2.drawItem(g, x, y + 5, first, second, this.maxWidth >= xPos);
            xPos += 22;
          }
          else {
            if (firstChar == 24) {
              break;
            }
            if (this.state == 0) {
              g.setClip(width, rowY, this.drawWidth, 128);
            }
            if (this.state == 1) {
              g.setClip(width, rowY, this.maxWidth, this.pixelHeight);
            }
            int y = rowY + ((this.pixelHeight / 2) - (MainCanvas2.fontHeight / 2));
            if (!(this.noShadow))
            {
              g.setColor(0);
              g.drawString(s, xPos + 1, y + 1, 20);
            }
            g.setColor(color);
            g.drawString(s, xPos, y, 20);
            xPos += MainCanvas2.font.stringWidth(s);
          }
        }
        i = remaining + 1;
      }
      if (animate) {
        int initialOffset = 0;
        if (this.tick < 6) {
          this.tick += 1;
        }
        else if (this.scrollOffset >= this.drawWidth - this.width) {
          this.scrollOffset -= 8;
        }
        else if (this.tick < 12) {
          this.tick += 1;
        }
        else {
          this.tick = 0;
          this.scrollOffset = initialOffset;
        }
      } else {
        this.scrollOffset = 0;
        this.tick = 0;
      }
      g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("jd");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  public static void staticSuperCleaningRoutine() {
    lastChar = '\0';
    colors = null;
  }
}
