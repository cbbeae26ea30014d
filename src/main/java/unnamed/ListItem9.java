package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// 一行富文本: 颜色码, {图标}, {物品}, 命令; label 中以 TAB 分隔各段
public final class ListItem9
{
    public static int[] colors;
    public static char lastCode;
    public ListItem9 next;
    public int width;
    public int height;
    public String text;
    public String label;
    public byte state = 0;
    public int scrollOffset;
    public int delay;
    public int maxWidth;
    public int tick;
    public int scrollStep = 20;

    static
    {
        MultiME.classLoaded("nx");
        colors = new int[] {16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
            16710297, 0, 8421504};
    }

    // '0'..'<' are the fixed colours, 'b'..'z' come from the settings
    private static int colorOf(int code)
    {
        if (code >= 48 && code <= 60) {
            return colors[code - 48];
        }
        if (code >= 98 && code <= 122) {
            return Integer.parseInt((String)MainCanvas4.settings.get(String.valueOf(code), MainCanvas4.frameCounter));
        }
        return 0;
    }

    // Lays out one line of source from start within maxWidth into label; returns where the next line starts
    public final int setText(String source, int start, int maxWidth, char code, char resetCode)
    {
        try {
            int i = start;
            StringBuffer buffer = new StringBuffer(source.length() - start + 1);
            buffer.append('\033');
            buffer.append(code);
            buffer.append('\t');
            this.tick = 0;
            this.scrollOffset = 0;
            this.width = 0;
            this.label = "";
            this.height = MainCanvas4.fontHeight + 2;
            lastCode = code;
            while (i < source.length()) {
                char c = source.charAt(i);
                if (c == 27) {
                    i++;
                    if (i < source.length()) {
                        char next = source.charAt(i);
                        if (next == 'a') {
                            next = resetCode;
                        }
                        buffer.append('\t');
                        buffer.append('\033');
                        buffer.append(next);
                        buffer.append('\t');
                        lastCode = next;
                    }
                } else if (c == '{') {
                    int close = source.indexOf('}', i);
                    if (close <= i) {
                        i = source.length();
                    } else {
                        if (close > i + 1) {
                            appendToken(buffer, source.substring(i + 1, close), maxWidth);
                        }
                        i = close;
                    }
                } else {
                    if (c == 24) {
                        // the rest is the entry's sub-menu code, kept but not drawn
                        buffer.append('\t');
                        buffer.append(source.substring(i));
                        i++;
                        break;
                    }
                    if (c == 26) {
                        i++;
                        break;
                    }
                    int w = c >= ' ' ? MainCanvas4.font.charWidth(c) : 0;
                    if (this.width + w > maxWidth) {
                        break;
                    }
                    this.width += w;
                    buffer.append(c);
                }
                i++;
            }
            buffer.append('\t');
            this.label = buffer.toString();
            return i;
        } catch (Exception e) {
        }
        return 1000;
    }

    // {name}: a menu icon, a small sign, an image (`name), a unit (.id) or items (a&b$counts)
    private void appendToken(StringBuffer buffer, String token, int maxWidth)
    {
        String part = null;
        int w = 18;
        int h = 18;
        if (token.startsWith("@")) {
            return;
        } else if (token.startsWith("`")) {
            Image image = (Image)MainCanvas4.imageCache.get(token.substring(1), MainCanvas4.frameCounter);
            if (image != null) {
                w = image.getWidth();
                h = image.getHeight();
                part = "\003" + token.substring(1);
            }
        } else if (token.startsWith(".")) {
            int bar = token.indexOf('|');
            part = "\004" + (bar == -1 ? token.substring(1) : token.substring(1, bar));
            w = 32;
            h = 24;
        } else {
            int dollar = token.indexOf('$');
            String name = dollar == -1 ? token : token.substring(0, dollar);
            String counts = dollar == -1 ? null : token.substring(dollar + 1);
            for (int k = 0; part == null && k < MainCanvas4.menuNames.length; k++) {
                if (name.equals(MainCanvas4.menuNames[k])) {
                    part = "\001" + k + (counts != null && counts.length() > 0 ? "\007" + counts : "");
                }
            }
            for (int k = 0; part == null && k < MainCanvas4.itemNames.length; k++) {
                if (name.equals(MainCanvas4.itemNames[k])) {
                    part = "\002" + k;
                    w = 10;
                    h = 10;
                }
            }
            if (part == null) {
                StringBuffer items = new StringBuffer("\005");
                String[] names = TextUtil3.split(name, "&");
                for (int n = 0; n < names.length; n++) {
                    for (int k = 0; k < MainCanvas4.iconNames.length; k++) {
                        if (names[n].equals(MainCanvas4.iconNames[k])) {
                            items.append(k).append('\006');
                            break;
                        }
                    }
                }
                items.append('\007').append(counts == null || counts.length() == 0 ? "n" : counts);
                part = items.toString();
                w = 20;
                h = 20;
            }
        }
        if (part != null) {
            if (this.height < h) {
                this.height = h;
            }
            if (this.width + w >= maxWidth && this.width != 0) {
                return;
            }
            buffer.append('\t');
            buffer.append(part);
            buffer.append('\t');
            this.width += w;
        }
    }

    // Small count digits over an icon, up to an 'n'; '?' is skipped
    private void drawCounts(Graphics g, String digits, int x, int y)
    {
        for (int k = 0; k < digits.length() && digits.charAt(k) != 'n'; k++) {
            if (digits.charAt(k) != '?' && this.delay >= x) {
                MainCanvas4.instance.drawSmallDigit(g, x + 18 - digits.length() * 7 + k * 7, y + 8, digits.charAt(k) - '0');
            }
        }
    }

    // state 0 draws the whole line (scrolled when animate), 1 reveals it step by step, 2 hides it
    public final void draw(Graphics g, int color, int x, int y, boolean animate)
    {
        try {
            if (this.state == 1) {
                g.setClip(x, y, this.delay, this.height);
                if (this.delay < this.width) {
                    this.delay += this.scrollStep;
                } else {
                    this.state = 0;
                }
            } else if (this.state == 2) {
                g.setClip(0, 0, 0, 0);
            } else {
                if (this.maxWidth == 0) {
                    this.maxWidth = this.width;
                }
                g.setClip(x, 0, this.maxWidth, MainCanvas4.screenHeight);
                this.delay = 1000;
            }
            int drawX = x + this.scrollOffset;
            int from = 0;
            int end;
            while ((end = this.label.indexOf('\t', from)) >= from) {
                if (end > from) {
                    String part = this.label.substring(from, end);
                    char kind = part.charAt(0);
                    if (kind == 27) {
                        color = colorOf(part.charAt(1));
                    } else if (kind == 24) {
                        break;
                    } else if (kind == 3) {
                        Image image = (Image)MainCanvas4.imageCache.get(part.substring(1), MainCanvas4.frameCounter);
                        if (image != null) {
                            if (this.state == 0) {
                                g.setClip(x, y, this.maxWidth, this.height);
                            }
                            if (this.delay >= drawX) {
                                g.drawImage(image, drawX, y + this.height / 2 - image.getHeight() / 2, 20);
                            }
                            drawX += image.getWidth();
                        }
                    } else if (kind == 1) {
                        int top = y + this.height / 2 - 9;
                        int bell = part.indexOf('\007');
                        if (this.delay >= drawX) {
                            MainCanvas4.instance.drawIcon(g, drawX, top, Integer.parseInt(part.substring(1, bell == -1 ? part.length() : bell)));
                        }
                        if (bell != -1) {
                            drawCounts(g, part.substring(bell + 1), drawX, top);
                        }
                        drawX += 18;
                    } else if (kind == 5) {
                        drawCounts(g, part.substring(part.indexOf('\007') + 1), drawX, y + this.height / 2 - 10);
                        drawX += 18;
                    } else if (kind == 2) {
                        if (this.delay >= drawX) {
                            MainCanvas4.instance.drawSmallDot(g, drawX, y + this.height / 2 - 5, Integer.parseInt(part.substring(1)));
                        }
                        drawX += 10;
                    } else if (kind == 4) {
                        MainCanvas4.drawUnit(g, drawX + 12, y + this.height / 2 + 17, Integer.parseInt(part.substring(1)), 0, this.delay >= drawX);
                        drawX += 22;
                    } else {
                        if (this.state == 0) {
                            g.setClip(x, y, this.maxWidth, 128);
                        } else if (this.state == 1) {
                            g.setClip(x, y, this.delay, this.height);
                        }
                        int top = y + this.height / 2 - MainCanvas4.fontHeight / 2;
                        g.setColor(0);
                        g.drawString(part, drawX + 1, top + 1, 20);
                        g.setColor(color);
                        g.drawString(part, drawX, top, 20);
                        drawX += MainCanvas4.font.stringWidth(part);
                    }
                }
                from = end + 1;
            }
            if (animate) {
                // a line wider than its room scrolls left, waits, and starts again
                if (this.tick < 6) {
                    this.tick++;
                } else if (this.scrollOffset >= this.maxWidth - this.width) {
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
            g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        } catch (Exception e) {
        }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("nx");
        colors = new int[] {16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215,
            16710297, 0, 8421504};
    }

    public static void staticSuperCleaningRoutine()
    {
        lastCode = '\0';
        colors = null;
    }
}
