package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 富文本行: 颜色码、表情、物品图标与文字排成一行
public final class MenuItem6
{
  public static int[] colors;
  public static char lastChar;
  public MenuItem6 next;
  public int width;
  public int itemHeight;
  public String label;
  public String code;
  public byte markState = 0;
  public int scrollOffset;
  public int limitWidth;
  public int availWidth;
  public int tick;
  public int scrollStep = 20;
  public boolean noShadow = false;

  static {
    MultiME.classLoaded("qj");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  // Codes '0'..'<' use the fixed palette, 'b'..'z' are looked up in the settings.
  private static int colorForCode(int code) {
    if (code >= 48 && code <= 60) {
      return colors[code - 48];
    }
    if (code >= 98 && code <= 122) {
      return Integer.parseInt((String)MainCanvas5.settings.get(String.valueOf(code), MainCanvas5.frameCount));
    }
    return 0;
  }

  // Builds one line of tab-separated tokens in "code" and returns the position to continue from.
  public final int setText(String source, int startPos, int maxWidth, char color, char resetColor)
  {
    try {
      int i = startPos;
      StringBuffer buffer = new StringBuffer(source.length() - startPos + 1);
      buffer.append('\033');
      buffer.append(color);
      buffer.append('\t');
      this.tick = 0;
      this.scrollOffset = 0;
      this.width = 0;
      this.code = "";
      this.itemHeight = MainCanvas5.fontHeight + 2;
      lastChar = color;
      while (i < source.length()) {
        char c = source.charAt(i);
        if (c == 27) {
          i++;
          if (i < source.length()) {
            buffer.append('\t');
            buffer.append('\033');
            char colorCode = source.charAt(i);
            if (colorCode == 'a') {
              colorCode = resetColor;
            }
            buffer.append(colorCode);
            buffer.append('\t');
            lastChar = colorCode;
          }
        } else if (c == '{') {
          int close = source.indexOf('}', i);
          if (close > i) {
            if (close > i + 1) {
              String token = source.substring(i + 1, close);
              String item = null;
              int itemW = 18;
              int itemH = 18;
              if (token.startsWith("@")) {
                // '@' tokens produce no output
              } else if (token.startsWith("`")) {
                token = token.substring(1);
                Image image = (Image)MainCanvas5.imageCache.get(token, MainCanvas5.frameCount);
                if (image != null) {
                  itemW = image.getWidth();
                  itemH = image.getHeight();
                  item = "\003" + token;
                }
              } else if (token.startsWith(".")) {
                int bar = token.indexOf("|");
                token = bar == -1 ? token.substring(1) : token.substring(1, bar);
                itemH = 24;
                itemW = 32;
                item = '\004' + token;
              } else {
                int sep = token.indexOf("$");
                String name = sep == -1 ? token : token.substring(0, sep);
                String suffix = sep == -1 ? null : token.substring(sep + 1);
                for (int k = 0; k < MainCanvas5.tableNames.length && item == null; k++) {
                  if (name.equals(MainCanvas5.tableNames[k])) {
                    item = "\001" + k;
                    if (suffix != null && !"".equals(suffix)) {
                      item = item + (char)7 + suffix;
                    }
                  }
                }
                for (int k = 0; k < MainCanvas5.tableTypes.length && item == null; k++) {
                  if (name.equals(MainCanvas5.tableTypes[k])) {
                    itemW = 10;
                    itemH = 10;
                    item = "\002" + k;
                  }
                }
                if (item == null) {
                  // '&'-separated item names, each followed by '\006', then '\007' and the count
                  itemW = 20;
                  itemH = 20;
                  item = "\005";
                  int start = 0;
                  while (true) {
                    sep = name.indexOf("&", start);
                    String part = sep == -1 ? name.substring(start) : name.substring(start, sep);
                    for (int k = 0; k < MainCanvas5.extraNames.length; k++) {
                      if (part.equals(MainCanvas5.extraNames[k])) {
                        item = item + k + (char)6;
                        break;
                      }
                    }
                    if (sep == -1) {
                      item = item + (char)7 + (suffix == null || "".equals(suffix) ? "n" : suffix);
                      break;
                    }
                    start = sep + 1;
                  }
                }
              }
              if (item != null) {
                if (this.itemHeight < itemH) {
                  this.itemHeight = itemH;
                }
                if (this.width + itemW >= maxWidth && this.width != 0)
                  break;
                buffer.append('\t');
                buffer.append(item);
                buffer.append('\t');
                this.width += itemW;
              }
            }
            i = close;
          } else {
            i = source.length();
          }
        } else {
          if (c == 24) {
            buffer.append('\t');
            buffer.append(source.substring(i));
            i++;
            break;
          }
          if (c == 26) {
            i++;
            break;
          }
          int w = c >= ' ' ? MainCanvas5.font.charWidth(c) : 0;
          if (this.width + w > maxWidth) {
            break;
          }
          this.width += w;
          buffer.append(c);
        }
        i++;
      }
      buffer.append('\t');
      this.code = buffer.toString();
      return i;
    } catch (Exception e) {
    }
    return 1000;
  }

  private void drawCount(Graphics g, String digits, int x, int y)
  {
    for (int pos = 0; pos < digits.length(); pos++) {
      char c = digits.charAt(pos);
      if (c == 'n') {
        break;
      }
      if (c != '?' && this.limitWidth >= x) {
        MainCanvas5.instance.drawDigitBox(g, x + 18 - digits.length() * 7 + pos * 7, y + 8, c - '0');
      }
    }
  }

  public final void draw(Graphics g, int color, int x, int y, boolean animate)
  {
    try {
      if (this.markState == 1) {
        g.setClip(x, y, this.limitWidth, this.itemHeight);
      } else if (this.markState == 2) {
        g.setClip(0, 0, 0, 0);
      } else {
        if (this.availWidth == 0) {
          this.availWidth = this.width;
        }
        g.setClip(x, 0, this.availWidth, MainCanvas5.screenHeight);
      }
      int xPos = x + this.scrollOffset;
      if (this.markState == 0) {
        this.limitWidth = 1000;
      } else if (this.markState == 1) {
        if (this.limitWidth < this.width) {
          this.limitWidth += this.scrollStep;
        } else {
          this.markState = 0;
        }
      }
      int i = 0;
      int end;
      while ((end = this.code.indexOf(9, i)) >= i) {
        if (end > i) {
          String s = this.code.substring(i, end);
          char first = s.charAt(0);
          if (first == 27) {
            color = colorForCode(s.charAt(1));
          } else if (first == 3) {
            Image image;
            if (MainCanvas5.imageCache != null && (image = (Image)MainCanvas5.imageCache.get(s.substring(1), MainCanvas5.frameCount)) != null) {
              if (this.markState == 0) {
                g.setClip(x, y, this.availWidth, this.itemHeight);
              }
              if (this.limitWidth >= xPos) {
                g.drawImage(image, xPos, y + this.itemHeight / 2 - image.getHeight() / 2, 20);
              }
              xPos += image.getWidth();
            }
          } else if (first == 1) {
            int iconY = y + this.itemHeight / 2 - 9;
            int count = s.indexOf("\007");
            if (this.limitWidth >= xPos) {
              MainCanvas5.instance.drawIcon(g, xPos, iconY, Integer.parseInt(s.substring(1, count == -1 ? s.length() : count)));
            }
            if (count != -1) {
              drawCount(g, s.substring(count + 1), xPos, iconY);
            }
            xPos += 18;
          } else if (first == 5) {
            drawCount(g, s.substring(s.indexOf("\007") + 1), xPos, y + this.itemHeight / 2 - 10);
            xPos += 18;
          } else if (first == 2) {
            if (this.limitWidth >= xPos) {
              MainCanvas5.instance.drawSign(g, xPos, y + this.itemHeight / 2 - 5, Integer.parseInt(s.substring(1)));
            }
            xPos += 10;
          } else if (first == 4 || first == 16) {
            int spriteY = y + this.itemHeight / 2 + 12;
            int spriteX = xPos + 12;
            String ids = first == 16 ? s.substring(s.indexOf("\021") + 1) : s.substring(1);
            int clip = 0;
            int sprite;
            int comma = ids.indexOf(",");
            if (comma != -1) {
              sprite = Integer.parseInt(ids.substring(0, comma));
              clip = Integer.parseInt(ids.substring(comma + 1));
              spriteY -= 6;
              spriteX -= 3;
            } else {
              sprite = Short.parseShort(ids);
            }
            MainCanvas5.drawSprite(g, spriteX, spriteY + 5, sprite, clip, this.limitWidth >= xPos);
            xPos += 22;
          } else {
            if (first == 24) {
              break;
            }
            if (this.markState == 0) {
              g.setClip(x, y, this.availWidth, 128);
            } else if (this.markState == 1) {
              g.setClip(x, y, this.limitWidth, this.itemHeight);
            }
            int textY = y + this.itemHeight / 2 - MainCanvas5.fontHeight / 2;
            if (!this.noShadow) {
              g.setColor(0);
              g.drawString(s, xPos + 1, textY + 1, 20);
            }
            g.setColor(color);
            g.drawString(s, xPos, textY, 20);
            xPos += MainCanvas5.font.stringWidth(s);
          }
        }
        i = end + 1;
      }
      if (animate) {
        // a line wider than its view scrolls left, waits, and starts again
        if (this.tick < 6) {
          this.tick++;
        } else if (this.scrollOffset >= this.availWidth - this.width) {
          this.scrollOffset -= 8;
        } else if (this.tick < 12) {
          this.tick++;
        } else {
          this.tick = 0;
          this.scrollOffset = 0;
        }
      } else {
        this.scrollOffset = 0;
        this.tick = 0;
      }
      g.setClip(0, 0, MainCanvas5.screenWidth, MainCanvas5.screenHeight);
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("qj");
    colors = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
        16710297, 0, 8421504};
  }

  public static void staticSuperCleaningRoutine() {
    lastChar = '\0';
    colors = null;
  }
}
