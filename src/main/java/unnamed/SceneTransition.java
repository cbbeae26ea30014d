package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SceneTransition {
    public int width = 240;
    public int height = 320;

    public int mode;
    public int step;
    public Animation background;
    public MessageList dialog;

    public int tileSize = 30;
    public int speed = 5;

    public boolean active;

    private boolean fadeOut;

    static {
        MultiME.classLoaded("gn");
    }

    public final void start(final int mode, final int arg1) {
        if (GameCanvas3.uiLayer.mode == 1) {
            return;
        }
        this.mode = mode;
        this.step = arg1;
        this.fadeOut = false;
        this.active = true;
    }

    public final void startPhaseFlagged(final int mode, final boolean fadeOut) {
        if (GameCanvas3.uiLayer.mode == 1) {
            return;
        }
        this.mode = mode;
        this.step = 0;
        this.fadeOut = fadeOut;
        this.active = true;
    }

    public final void paint(final Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        switch (this.mode) {
            case 0: {
                if (this.step == 0) {
                    this.step = 10;
                    g.setColor(0);
                    g.fillRect(0, 0, this.width, this.height);
                    break;
                }
                if (this.step - 10 == 1) {
                    GameCanvas3.instance.drawTiledBar(g, "tou7", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step - 10 == 2) {
                    GameCanvas3.instance.drawTiledBar(g, "tou5", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step - 10 == 3) {
                    GameCanvas3.instance.drawTiledBar(g, "tou3", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step - 10 > 3) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 1: {
                if (this.step == 0) {
                    GameCanvas3.instance.drawTiledBar(g, "tou3", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 1) {
                    GameCanvas3.instance.drawTiledBar(g, "tou5", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 2) {
                    GameCanvas3.instance.drawTiledBar(g, "tou7", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 3) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.width, this.height);
                    GameCanvas3.messageTimer = 60;
                    final int i1 = GameCanvas3.tick % 2;
                    final int i = 209 + ((i1 > 0) ? i1 : (-i1));
                    this.background = IconFactory.getSprite(i);
                    String text;
                    final int size = GameCanvas3.instance.frameQueue.size();
                    if (size > 0
                            && GameCanvas3.uiLayer.layers.size() == 0) {
                        text = (String) GameCanvas3.instance.frameQueue
                                .elementAt(GameCanvas3.tick % size);
                    } else {
                        text = "按17进入的神秘商店里有很多好东西";
                    }
                    this.dialog = new MessageList(57, this.height - 20);
                    int p = 0;
                    while (p < text.length()) {
                        final MenuItem3 item = new MenuItem3();
                        p = item.wrap(text, p, 120, (char) 57, (char) 57);
                        this.dialog.add(item);
                    }
                    break;
                }
                this.paintBackground(g);
                GameCanvas3.drawSpriteFrame(g, this.step, this.background);
                paintProgress(g, 49, this.height - 70,
                        GameCanvas3.messageTimer);
                break;
            }
            case 2: {
                if (this.step < 10) {
                    for (int x = 0; x < this.width / this.tileSize + 1; ++x) {
                        if (this.step - x > 0) {
                            g.fillRect(
                                    x * this.tileSize,
                                    0,
                                    ((this.step - x) * this.speed < this.tileSize) ? ((this.step
                                            - x - 0) * this.speed) : this.tileSize,
                                    this.height);
                        }
                    }
                } else if (this.fadeOut) {
                    g.fillRect(0, 0, this.width, this.height);
                    if (GameCanvas3.messageTimer == -1) {
                        GameCanvas3.messageTimer = 60;
                    }
                    paintProgress(g, 49, this.height - 70,
                            GameCanvas3.messageTimer);
                    break;
                } else {
                    for (int x = 0; x < this.width / this.tileSize + 1; ++x) {
                        g.fillRect(
                                x * this.tileSize + (this.step - 10 - x)
                                        * this.speed,
                                0,
                                (this.tileSize - (this.step - 10 - x)
                                        * this.speed < 0) ? 0
                                        : (this.tileSize - (this.step - 10 - x)
                                                * this.speed), this.height);
                    }
                }
                if (this.step >= 20) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 3: {
                if (this.step < 10) {
                    for (int y = 0; y < this.height / this.tileSize + 1; ++y) {
                        if (this.step - y > 0) {
                            g.fillRect(
                                    0,
                                    y * this.tileSize,
                                    this.width,
                                    ((this.step - y) * this.speed < this.tileSize) ? ((this.step
                                            - y - 0) * this.speed) : this.tileSize);
                        }
                    }
                } else if (this.fadeOut) {
                    g.fillRect(0, 0, this.width, this.height);
                    if (GameCanvas3.messageTimer == -1) {
                        GameCanvas3.messageTimer = 60;
                    }
                    paintProgress(g, 49, this.height - 70,
                            GameCanvas3.messageTimer);
                    break;
                } else {
                    for (int y = 0; y < this.height / this.tileSize + 1; ++y) {
                        g.fillRect(
                                0,
                                y * this.tileSize + (this.step - 10 - y)
                                        * this.speed,
                                this.width,
                                (this.tileSize - (this.step - 10 - y)
                                        * this.speed < 0) ? 0
                                        : (this.tileSize - (this.step - 10 - y)
                                                * this.speed));
                    }
                }
                if (this.step >= 20) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 4: {
                if (this.step < 10) {
                    for (int y = 0; y < this.height / this.tileSize / 2 + 1; ++y) {
                        if ((this.step - y) * this.speed > 0) {
                            g.fillRect(
                                    0,
                                    this.height
                                            / 2
                                            - y
                                            * this.tileSize
                                            - (this.tileSize - ((this.tileSize
                                                    - (this.step - y) * this.speed < 0) ? 0
                                                    : (this.tileSize - (this.step
                                                            - y - 0)
                                                            * this.speed))),
                                    this.width,
                                    ((this.step - y) * this.speed < this.tileSize) ? ((this.step
                                            - y - 0) * this.speed) : this.tileSize);
                            g.fillRect(
                                    0,
                                    this.height / 2 + y * this.tileSize,
                                    this.width,
                                    ((this.step - y) * this.speed < this.tileSize) ? ((this.step
                                            - y - 0) * this.speed) : this.tileSize);
                        }
                    }
                } else {
                    if (this.fadeOut) {
                        g.fillRect(0, 0, this.width, this.height);
                        if (GameCanvas3.messageTimer == -1) {
                            GameCanvas3.messageTimer = 60;
                        }
                        paintProgress(g, 49, this.height - 70,
                                GameCanvas3.messageTimer);
                        break;
                    }
                    for (int y = 0; y < this.height / this.tileSize / 2 + 1; ++y) {
                        g.fillRect(
                                0,
                                this.height / 2 - y * this.tileSize
                                        + (this.step - 10 - y) * this.speed
                                        - (this.tileSize - ((this.tileSize
                                                - (this.step - 10 - y)
                                                * this.speed < 0) ? 0
                                                : (this.tileSize - (this.step
                                                        - 10 - y)
                                                        * this.speed))),
                                this.width,
                                (this.tileSize - (this.step - 10 - y)
                                        * this.speed < 0) ? 0
                                        : (this.tileSize - (this.step - 10 - y)
                                                * this.speed));
                        g.fillRect(
                                0,
                                this.height / 2 + y * this.tileSize
                                        + (this.step - 10 - y) * this.speed,
                                this.width,
                                (this.tileSize - (this.step - 10 - y)
                                        * this.speed < 0) ? 0
                                        : (this.tileSize - (this.step - 10 - y)
                                                * this.speed));
                    }
                }
                if (this.step >= 20) {
                    this.active = false;
                    break;
                }
                break;
            }
            case 5: {
                if (this.step == 0) {
                    this.step = 6;
                }
                if (this.step == 6) {
                    GameCanvas3.instance.drawTiledBar(g, "tou3", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 7) {
                    GameCanvas3.instance.drawTiledBar(g, "tou5", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 8) {
                    GameCanvas3.instance.drawTiledBar(g, "tou7", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 9 || this.step == 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.width, this.height);
                    break;
                }
                if (this.step == 11) {
                    GameCanvas3.instance.drawTiledBar(g, "tou7", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 12) {
                    GameCanvas3.instance.drawTiledBar(g, "tou5", 0, 0,
                            this.width, this.height);
                    break;
                }
                if (this.step == 13) {
                    GameCanvas3.instance.drawTiledBar(g, "tou3", 0, 0,
                            this.width, this.height);
                    break;
                }
                this.active = false;
                break;
            }
        }
    }

    private void paintBackground(final Graphics g) {
        final int w = this.width;
        final int h = this.height;
        g.setClip(0, 0, w, h);
        final int pw = 128;
        final int ph = 141;
        final int px = (w - pw) / 2;
        final int py = (h - ph) / 3;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16560128);
        TextUtil.drawBorder(g, 0, 0, w - 1, h - 1, 24, 24);
        g.setColor(7879168);
        TextUtil.drawBorder(g, 1, 1, w - 3, h - 3, 23, 23);
        final Image wallpaper = GameCanvas3.getCachedImage("rect");
        TextUtil.drawImageFrame(g, wallpaper, 0, 0, w, h);
        g.setColor(16560128);
        TextUtil.drawBorder(g, px, py, pw - 1, ph - 1, 1, 1);
        g.setColor(8947074);
        TextUtil.drawBorder(g, px + 1, py + 1, pw - 3, ph - 3, 1, 1);
        g.setColor(723208);
        TextUtil.drawBorder(g, px + 2, py + 2, pw - 5, ph - 5, 1, 1);
        g.setColor(3547672);
        g.fillRect(px + 3, py + 3, pw - 5, ph - 5);
        final Image img = GameCanvas3.getCachedImage("rect2");
        TextUtil.drawImageFrame(g, img, px + 2, py + 2, pw - 3, ph - 3);
        this.paintHint(g, py + 10);
    }

    private void paintHint(final Graphics g, final int y) {
        g.setFont(GameCanvas3.font);
        g.setColor(16777215);
        g.drawString("小提示：", this.width / 2, y, 17);
        if (this.dialog != null) {
            this.dialog.drawItems(g, this.width / 2 - 60, y
                    + GameCanvas3.fontHeight);
        }
    }

    public static void paintProgress(final Graphics g, final int x, final int y, final int value) {
        g.setClip(x, y, 142, 11);
        g.drawImage(GameCanvas3.getCachedImage("jd"), x, y, 0);
        g.setClip(x + 9, y + 2, 124, 6);
        g.drawImage(GameCanvas3.getCachedImage("jd"), x + 2 + value - 20, y
                - 11 + 2, 0);
    }

    public final void stop() {
        if (this.mode == 1) {
            this.active = false;
        }
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gn");
    }
}
