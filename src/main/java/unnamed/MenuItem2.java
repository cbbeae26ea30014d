package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MenuItem2
{
  public static int[] colors;
  public static char lastChar;
  public MenuItem2 next;
  public int width;
  public int itemHeight;
  public String text;
  public String actionSpec;
  public byte renderMode = 0;
  public int scrollOffset;
  public int maxWidth;
  public int clipWidth;
  public int tick;
  public int scrollStep = 20;
  public boolean noShadow = false;

  static {
    MultiME.classLoaded("fn");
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
      return Integer.parseInt((String)GameCanvas2.settings.get(String.valueOf(code), GameCanvas2.tick));
    }
    return 0;
  }

  // Builds one line of tab-separated tokens in "actionSpec" and returns the position to continue from.
  public final int layout(String source, int startPos, int maxWidth, char escapeSetting1, char escapeSetting2)
  {
    try {
      int i = startPos;
      StringBuffer buffer = new StringBuffer(source.length() - startPos + 1);
      buffer.append('\033');
      buffer.append(escapeSetting1);
      buffer.append('\t');
      this.tick = 0;
      this.scrollOffset = 0;
      this.width = 0;
      this.actionSpec = "";
      this.itemHeight = (GameCanvas2.fontHeight + 2);
      lastChar = escapeSetting1;
      while (i < source.length()) {
        char charAt = source.charAt(i);
        if (charAt == 27) {
          i++;
          if (i < source.length()) {
            buffer.append('\t');
            buffer.append('\033');
            char code = source.charAt(i);
            if (code == 97) {
              code = escapeSetting2;
            }
            buffer.append(code);
            buffer.append('\t');
            lastChar = code;
          }
        } else if (charAt == 123) {
          int closeBrace = source.indexOf('}', i);
          if (closeBrace > i) {
            if (closeBrace > i + 1)
            {
              String token;
              token = source.substring(i + 1, closeBrace);
              String item = null;
              int itemWidth = 18;
              int itemHeight = 18;
              int itemType;
              if (token.startsWith("@")) {
                // '@' tokens produce no output
              } else if (token.startsWith("`")) {
                token = token.substring(1);
                Image image = (Image)GameCanvas2.imageCache.get(token, GameCanvas2.tick);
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
                for (itemType = 0; itemType < GameCanvas2.mapNames.length; itemType++) {
                  if (name.equals(GameCanvas2.mapNames[itemType])) {
                    item = new StringBuffer().append("\001").append(itemType).toString();
                    found = true;
                    if ((suffix != null) && (!("".equals(suffix)))) {
                      item = new StringBuffer().append(item).append((char)7).append(suffix).toString();
                    }
                    break;
                  }
                }
                if (!(found)) {
                  for (itemType = 0; itemType < GameCanvas2.itemNames.length; itemType++) {
                    if (name.equals(GameCanvas2.itemNames[itemType])) {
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
                    for (int index = 0; index < GameCanvas2.cardNames.length; index++) {
                      if (!(part.equals(GameCanvas2.cardNames[index])))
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
                if (this.itemHeight < itemHeight) {
                  this.itemHeight = itemHeight;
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
            i = source.length();
          }
        } else {
          if (charAt == 24) {
            buffer.append('\t');
            buffer.append(source.substring(i));
            i++;
            break;
          }
          if (charAt == 26) {
            i++;
            break;
          }
          int width = 0;
          if (charAt >= ' ') {
            width = GameCanvas2.font.charWidth(charAt);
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
      this.actionSpec = buffer.toString();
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

      if (renderMode == 1) {
        g.setClip(xOffset, yOffset, this.maxWidth, this.itemHeight);
      }
      else if (renderMode == 2) {
        g.setClip(0, 0, 0, 0);
      }
      else {
        if (this.clipWidth == 0) {
          this.clipWidth = this.width;
        }
        g.setClip(width, 0, this.clipWidth, GameCanvas2.screenHeight);
      }

      int i = 0;
      int xPos = xOffset + this.scrollOffset;
      if (renderMode == 0) {
        this.maxWidth = 1000;
      } else if (renderMode == 1) {
        if (this.maxWidth < this.width) {
          this.maxWidth += this.scrollStep;
        } else {
          renderMode = 0;
        }

      }

      while ((remaining = this.actionSpec.indexOf(9, i)) >= i)
      {
        int rowY = yOffset;

        if (remaining > i) {
          String s = this.actionSpec.substring(i, remaining);
          char firstChar = s.charAt(0);
          if (firstChar == 27) {
            char code = s.charAt(1);
            color = colorForCode(code);
          }
          else if (firstChar == 3) {
            Image image;
            int y;
            if ((GameCanvas2.imageCache != null) && ((image = (Image)GameCanvas2.imageCache.get(s.substring(1), GameCanvas2.tick)) != null))
            {
              if (this.renderMode == 0) {
                g.setClip(width, rowY, this.clipWidth, this.itemHeight);
              }
              y = rowY + ((this.itemHeight / 2) - (image.getHeight() / 2));
              if (this.maxWidth >= xPos) {
                g.drawImage(image, xPos, y, 20);
              }
              xPos += image.getWidth();
            }
          } else if (firstChar == 1) {
            int y = rowY + ((this.itemHeight / 2) - (18 / 2));
            int readCount = s.indexOf("\007");
            if (this.maxWidth >= xPos) {
              GameCanvas2.instance.drawIcon(g, xPos, y, Integer.parseInt(s.substring(1, readCount == -1 ? s.length() : readCount)));
            }
            if (readCount != -1) {
              String digits = s.substring(readCount + 1);
              for (int pos = 0; pos < digits.length(); pos++) {
                char countChar = digits.charAt(pos);
                if (countChar != 'n') {
                  if ((countChar != '?') && (this.maxWidth >= xPos))
                  {
                    GameCanvas2.instance.drawDigit(g, xPos + 18 - digits.length() * 7 + pos * 7, y + 7 + 1, countChar - '0');
                  }
                }
                else break;
              }
            }
            xPos += 18;
          }
          else if (firstChar == 5) {
            int y = rowY + ((this.itemHeight / 2) - (20 / 2));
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
                  GameCanvas2.instance.drawDigit(g, xPos + 18 - digits.length() * 7 + pos * 7, y + 7 + 1, countChar - '0');
                }
              }
              else break;
            }
            xPos += 18;
          }
          else if (firstChar == 2) {
            int y = rowY + ((this.itemHeight / 2) - (10 / 2));
            if (this.maxWidth >= xPos) {
              GameCanvas2.instance.drawStatusIcon(g, xPos, y, Integer.parseInt(s.substring(1)));
            }

            xPos += 10;
          }
          else if ((firstChar == 4) || (firstChar == 16)) {
            int y = rowY + ((this.itemHeight / 2) + 12);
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
            GameCanvas2.drawCharacterSprite(g, x, y + 5, first, second, this.maxWidth >= xPos);
            xPos += 22;
          }
          else {
            if (firstChar == 24) {
              break;
            }
            if (this.renderMode == 0) {
              g.setClip(width, rowY, this.clipWidth, 128);
            }
            if (this.renderMode == 1) {
              g.setClip(width, rowY, this.maxWidth, this.itemHeight);
            }
            int y = rowY + ((this.itemHeight / 2) - (GameCanvas2.fontHeight / 2));
            if (!(this.noShadow))
            {
              g.setColor(0);
              g.drawString(s, xPos + 1, y + 1, 20);
            }
            g.setColor(color);
            g.drawString(s, xPos, y, 20);
            xPos += GameCanvas2.font.stringWidth(s);
          }
        }
        i = remaining + 1;
      }
      if (animate) {
        int initialOffset = 0;
        if (this.tick < 6) {
          this.tick += 1;
        }
        else if (this.scrollOffset >= this.clipWidth - this.width) {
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
      g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("fn");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  public static void staticSuperCleaningRoutine() {
    lastChar = '\0';
    colors = null;
  }
}
