package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ScreenTransition3
{
    public int width;
    public int height;
    public boolean active;
    public int mode;
    public int frame;
    public int tileSize;
    public int tileSpeed;
    public SpriteAnimation sprite;
    public ItemList3 textBox;
    private boolean fadeOut;

    static
    {
        MultiME.classLoaded("kd");
    }

    public ScreenTransition3()
    {
        width = 240;
        height = 320;
        tileSize = 30;
        tileSpeed = 5;
    }

    public final void startTransition(final int mode, final int frame)
    {
        if (MainCanvas3.gameState.stage == 1) { return; }
        this.mode = mode;
        this.frame = frame;
        this.fadeOut = false;
        this.active = true;
    }

    public final void startFade(final int mode, final boolean fadeOut)
    {
        if (MainCanvas3.gameState.stage == 1) { return; }
        this.mode = mode;
        this.frame = 0;
        this.fadeOut = fadeOut;
        this.active = true;
    }

    public final void paint(final Graphics graphics)
    {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0);
        switch (this.mode)
        {
        case 0:
            if (this.frame == 0) { this.frame = 10; graphics.setColor(0); graphics.fillRect(0, 0, this.width, this.height); return; }
            if (this.frame - 10 == 1) { MainCanvas3.instance.drawTiledBackground(graphics, "tou7", 0, 0, this.width, this.height); return; }
            if (this.frame - 10 == 2) { MainCanvas3.instance.drawTiledBackground(graphics, "tou5", 0, 0, this.width, this.height); return; }
            if (this.frame - 10 == 3) { MainCanvas3.instance.drawTiledBackground(graphics, "tou3", 0, 0, this.width, this.height); return; }
            if (this.frame - 10 > 3) { this.active = false; return; }
            return;
        case 1:
            if (this.frame == 0) { MainCanvas3.instance.drawTiledBackground(graphics, "tou3", 0, 0, this.width, this.height); return; }
            if (this.frame == 1) { MainCanvas3.instance.drawTiledBackground(graphics, "tou5", 0, 0, this.width, this.height); return; }
            if (this.frame == 2) { MainCanvas3.instance.drawTiledBackground(graphics, "tou7", 0, 0, this.width, this.height); return; }
            if (this.frame == 3)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.width, this.height);
                MainCanvas3.messageTimer = 0x3C;
                final int frameCounter;
                this.sprite = BattleActor.loadSprite(209 + (((frameCounter = MainCanvas3.frameCounter % 2) > 0) ? frameCounter : (-frameCounter)));
                final int size;
                String elementAt2;
                if ((size = MainCanvas3.instance.spareList.size()) > 0 && MainCanvas3.gameState.menus.size() == 0)
                {
                    elementAt2 = (String)MainCanvas3.instance.spareList.elementAt(MainCanvas3.frameCounter % size);
                }
                else
                {
                    elementAt2 = "\u630917\u8fdb\u5165\u7684\u795e\u79d8\u5546\u5e97\u91cc\u6709\u5f88\u591a\u597d\u4e1c\u897f";
                }
                this.textBox = new ItemList3(57, this.height - 20);
                int pos = 0;
                while (pos < elementAt2.length())
                {
                    final ChatMessage chatMessage;
                    pos = (chatMessage = new ChatMessage()).layout(elementAt2, pos, 120, '9', '9');
                    this.textBox.append(chatMessage);
                }
                return;
            }
            this.paintBackground(graphics);
            MainCanvas3.drawFrameSprite(graphics, this.frame, this.sprite);
            paintProgressBar(graphics, 49, this.height - 70, MainCanvas3.messageTimer);
            return;
        case 2:
            if (this.frame < 10)
            {
                int i = 0;
                while (i < this.width / this.tileSize + 1)
                {
                    if (this.frame - i > 0) { graphics.fillRect(i * this.tileSize, 0, ((this.frame - i) * this.tileSpeed < this.tileSize) ? ((this.frame - i) * this.tileSpeed) : this.tileSize, this.height); }
                    ++i;
                }
            }
            else if (this.fadeOut)
            {
                graphics.fillRect(0, 0, this.width, this.height);
                if (MainCanvas3.messageTimer == -1) { MainCanvas3.messageTimer = 0x3C; }
                paintProgressBar(graphics, 49, this.height - 70, MainCanvas3.messageTimer);
                return;
            }
            else
            {
                int j = 0;
                while (j < this.width / this.tileSize + 1)
                {
                    graphics.fillRect(j * this.tileSize + (this.frame - 10 - j) * this.tileSpeed, 0, (this.tileSize - (this.frame - 10 - j) * this.tileSpeed < 0) ? 0 : (this.tileSize - (this.frame - 10 - j) * this.tileSpeed), this.height);
                    ++j;
                }
            }
            if (this.frame < 20) { return; }
            this.active = false;
            return;
        case 3:
            if (this.frame < 10)
            {
                int k = 0;
                while (k < this.height / this.tileSize + 1)
                {
                    if (this.frame - k > 0) { graphics.fillRect(0, k * this.tileSize, this.width, ((this.frame - k) * this.tileSpeed < this.tileSize) ? ((this.frame - k) * this.tileSpeed) : this.tileSize); }
                    ++k;
                }
            }
            else if (this.fadeOut)
            {
                graphics.fillRect(0, 0, this.width, this.height);
                if (MainCanvas3.messageTimer == -1) { MainCanvas3.messageTimer = 0x3C; }
                paintProgressBar(graphics, 49, this.height - 70, MainCanvas3.messageTimer);
                return;
            }
            else
            {
                int l = 0;
                while (l < this.height / this.tileSize + 1)
                {
                    graphics.fillRect(0, l * this.tileSize + (this.frame - 10 - l) * this.tileSpeed, this.width, (this.tileSize - (this.frame - 10 - l) * this.tileSpeed < 0) ? 0 : (this.tileSize - (this.frame - 10 - l) * this.tileSpeed));
                    ++l;
                }
            }
            if (this.frame < 20) { return; }
            this.active = false;
            return;
        case 4:
            if (this.frame < 10)
            {
                for (int i2 = 0; i2 < this.height / this.tileSize / 2 + 1; ++i2)
                {
                    if ((this.frame - i2) * this.tileSpeed > 0)
                    {
                        graphics.fillRect(0, this.height / 2 - i2 * this.tileSize - (this.tileSize - ((this.tileSize - (this.frame - i2) * this.tileSpeed < 0) ? 0 : (this.tileSize - (this.frame - i2) * this.tileSpeed))), this.width, ((this.frame - i2) * this.tileSpeed < this.tileSize) ? ((this.frame - i2) * this.tileSpeed) : this.tileSize);
                        graphics.fillRect(0, this.height / 2 + i2 * this.tileSize, this.width, ((this.frame - i2) * this.tileSpeed < this.tileSize) ? ((this.frame - i2) * this.tileSpeed) : this.tileSize);
                    }
                }
            }
            else if (this.fadeOut)
            {
                graphics.fillRect(0, 0, this.width, this.height);
                if (MainCanvas3.messageTimer == -1) { MainCanvas3.messageTimer = 0x3C; }
                paintProgressBar(graphics, 49, this.height - 70, MainCanvas3.messageTimer);
                return;
            }
            else
            {
                for (int i3 = 0; i3 < this.height / this.tileSize / 2 + 1; ++i3)
                {
                    graphics.fillRect(0, this.height / 2 - i3 * this.tileSize + (this.frame - 10 - i3) * this.tileSpeed - (this.tileSize - ((this.tileSize - (this.frame - 10 - i3) * this.tileSpeed < 0) ? 0 : (this.tileSize - (this.frame - 10 - i3) * this.tileSpeed))), this.width, (this.tileSize - (this.frame - 10 - i3) * this.tileSpeed < 0) ? 0 : (this.tileSize - (this.frame - 10 - i3) * this.tileSpeed));
                    graphics.fillRect(0, this.height / 2 + i3 * this.tileSize + (this.frame - 10 - i3) * this.tileSpeed, this.width, (this.tileSize - (this.frame - 10 - i3) * this.tileSpeed < 0) ? 0 : (this.tileSize - (this.frame - 10 - i3) * this.tileSpeed));
                }
            }
            if (this.frame < 20) { return; }
            this.active = false;
            return;
        case 5:
            if (this.frame == 0) { this.frame = 6; }
            if (this.frame == 6) { MainCanvas3.instance.drawTiledBackground(graphics, "tou3", 0, 0, this.width, this.height); return; }
            if (this.frame == 7) { MainCanvas3.instance.drawTiledBackground(graphics, "tou5", 0, 0, this.width, this.height); return; }
            if (this.frame == 8) { MainCanvas3.instance.drawTiledBackground(graphics, "tou7", 0, 0, this.width, this.height); return; }
            if (this.frame == 9 || this.frame == 10)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.width, this.height);
                return;
            }
            if (this.frame == 11) { MainCanvas3.instance.drawTiledBackground(graphics, "tou7", 0, 0, this.width, this.height); return; }
            if (this.frame == 12) { MainCanvas3.instance.drawTiledBackground(graphics, "tou5", 0, 0, this.width, this.height); return; }
            if (this.frame == 13) { MainCanvas3.instance.drawTiledBackground(graphics, "tou3", 0, 0, this.width, this.height); return; }
            this.active = false;
            return;
        default:
        }
    }

    private void paintBackground(final Graphics graphics)
    {
        final int width = this.width;
        final int height = this.height;
        graphics.setClip(0, 0, width, height);
        final int n = (width - 128) / 2;
        final int n3 = (height - 141) / 3;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16560128);
        Tokenizer3.drawFrame(graphics, 0, 0, width - 1, height - 1, 24, 24);
        graphics.setColor(7879168);
        Tokenizer3.drawFrame(graphics, 1, 1, width - 3, height - 3, 23, 23);
        Tokenizer3.drawCorners(graphics, MainCanvas3.getCachedImage("rect"), 0, 0, width, height);
        graphics.setColor(16560128);
        Tokenizer3.drawFrame(graphics, n, n3, 127, 140, 1, 1);
        graphics.setColor(8947074);
        Tokenizer3.drawFrame(graphics, n + 1, n3 + 1, 125, 138, 1, 1);
        graphics.setColor(723208);
        Tokenizer3.drawFrame(graphics, n + 2, n3 + 2, 123, 136, 1, 1);
        graphics.setColor(3547672);
        graphics.fillRect(n + 3, n3 + 3, 123, 136);
        Tokenizer3.drawCorners(graphics, MainCanvas3.getCachedImage("rect2"), n + 2, n3 + 2, 125, 138);
        this.paintHint(graphics, n3 + 10);
    }

    private void paintHint(final Graphics graphics, final int n)
    {
        graphics.setFont(MainCanvas3.font);
        graphics.setColor(16777215);
        graphics.drawString("\u5C0F\u63D0\u793A\uFF1A", this.width / 2, n, 17);
        if (this.textBox != null) { this.textBox.drawFrom(graphics, this.width / 2 - 60, n + MainCanvas3.fontHeight); }
    }

    public static void paintProgressBar(final Graphics graphics, final int n, final int n2, final int n3)
    {
        graphics.setClip(n, n2, 142, 11);
        graphics.drawImage(MainCanvas3.getCachedImage("jd"), n, n2, 0);
        graphics.setClip(n + 9, n2 + 2, 124, 6);
        graphics.drawImage(MainCanvas3.getCachedImage("jd"), n + 2 + n3 - 20, n2 - 11 + 2, 0);
    }

    public final void finish()
    {
        if (this.mode == 1) { this.active = false; }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("kd");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
