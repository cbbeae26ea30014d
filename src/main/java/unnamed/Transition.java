/*
 * Draws full-screen transition effects frame by frame, chosen by type and driven by progress.
 * setState or startPhaseFlagged arms an effect and sets isRunning, and both do nothing while
 * GameCanvas.gameView.screenMode is 1. paint then reads progress on each call, draws the matching
 * frame, and clears isRunning when an effect reaches its end. Types 0, 1 and 5 step through tiled
 * overlay images and black fills, type 1 also builds and shows a hint panel with a timer bar, and
 * types 2 to 4 sweep black bands in and out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * All geometry comes from the public width, height, cellSize and stepRate fields; the defaults
 * give a 240 by 320 screen cut into 30-pixel bands.
 */
public final class Transition
{
    /**
     * Run state of transition.
     */
    public boolean isRunning;

    /**
     * Current effect step.
     */
    public int progress;

    /**
     * Transition type (0-5).
     */
    public int type;

    /**
     * Screen width.
     */
    public int width = 240;

    /**
     * Screen height.
     */
    public int height = 320;

    /**
     * Cell dimension for grid effects.
     */
    public int cellSize = 30;

    /**
     * Step increment per frame.
     */
    public int stepRate = 5;

    /**
     * Flag used by some effects.
     */
    private boolean skipMode;

    /**
     * Sprite shown on the hint screen.
     */
    public Sprite sprite;

    /**
     * Hint text panel.
     */
    public ChatLine textPanel;

    static
    {
        MultiME.classLoaded("bc");
    }

    /**
     * Arms an effect at any starting step with skipMode off, so a sweep can begin partway through.
     */
    public final void setState(int type, int start)
    {
        if (GameCanvas.gameView.screenMode == 1) return;

        this.type = type;
        this.progress = start;
        this.skipMode = false;
        isRunning = true;
    }

    /**
     * Arms an effect from step 0; skip only affects types 2 to 4, where it replaces the outgoing
     * sweep with a solid black screen and the timer bar.
     */
    public final void startPhaseFlagged(int type, boolean skip)
    {
        if (GameCanvas.gameView.screenMode == 1) return;

        this.type = type;
        this.progress = 0;
        this.skipMode = skip;
        isRunning = true;
    }

    /**
     * Draws one frame for the current type and progress; callers advance progress between calls,
     * and this method only moves it when types 0 and 5 jump ahead from step 0.
     */
    public final void paint(final Graphics g)
    {
        //Screen clip
        g.setClip(0, 0, width, height);
        // Black stays the fill colour for the band effects, which never set a colour of their own.
        g.setColor(0);

        int step = progress;
        int vertical, horizontal, slice;

        switch (type)
        {
            // Step 0 paints black and jumps progress to 10; steps 1 to 10 draw nothing, 11 to 13
            // draw three overlays, and any step past 13 falls through to end the transition.
            case 0:
                // Black, then overlay images
                if (step == 0)
                {
                    progress = 10;

                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, height);

                    return;
                }
                else if (step - 10 == 1)
                {
                    GameCanvas.instance.fillTiled(g, "tou7", 0, 0, width, height);

                    return;
                }
                else if (step - 10 == 2)
                {
                    GameCanvas.instance.fillTiled(g, "tou5", 0, 0, width, height);

                    return;
                }
                else if (step - 10 == 3)
                {
                    GameCanvas.instance.fillTiled(g, "tou3", 0, 0, width, height);

                    return;
                }
                else if (step - 10 > 3)
                {
                    break;
                }
                return;

            // Steps 0 to 2 draw overlays, step 3 builds the hint, and every later step redraws it;
            // this branch never clears isRunning, so only stop ends type 1.
            case 1:
                // Overlay images, then hint screen with progress bar
                if (step == 0)
                {
                    GameCanvas.instance.fillTiled(g, "tou3", 0, 0, width, height);
                    return;
                }
                else if (step == 1)
                {
                    GameCanvas.instance.fillTiled(g, "tou5", 0, 0, width, height);
                    return;
                }
                else if (step == 2)
                {
                    GameCanvas.instance.fillTiled(g, "tou7", 0, 0, width, height);
                    return;
                }
                else if (step == 3)
                {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, height);

                    GameCanvas.messageTimer = 60;

                    // Picks sprite 210 when frameCounter is odd and 209 when it is even.
                    sprite = ResourceLoader.getSprite(GameCanvas.frameCounter % 2 > 0 ? GameCanvas.frameCounter % 2 + 209 : 209 - GameCanvas.frameCounter % 2);
                    int chatMessagesCount = GameCanvas.instance.cachedItems.size();
                    String tempText = null;

                    // A cached item is used only if there is at least one and no window is open;
                    // frameCounter modulo the count picks it, e.g. counter 7 with 3 items gives
                    // index 1.
                    if (chatMessagesCount > 0 && GameCanvas.gameView.windows.size() == 0)
                    {
                        tempText = (String)GameCanvas.instance.cachedItems.elementAt(GameCanvas.frameCounter % chatMessagesCount);
                    }
                    else
                    {
                        tempText = "\u630917\u8fdb\u5165\u7684\u795e\u79d8\u5546\u5e97\u91cc\u6709\u5f88\u591a\u597d\u4e1c\u897f";
                    }

                    this.textPanel = new ChatLine(57, height - 20);
                    int pos = 0;
                    // formatText fills one RichText starting at pos and returns the next start
                    // position; the loop relies on that position advancing each time.
                    while(pos<tempText.length())
                    {
                        RichText tempLine = new RichText();
                        pos = tempLine.formatText(tempText, pos, 120, '9', '9');
                        this.textPanel.addPart(tempLine);
                    }
                    return;
                }
                else
                {
                    drawFrame(g);
                    GameCanvas.drawDayMarker(g, step, this.sprite);
                    drawTimer(g, 49, height - 70, GameCanvas.messageTimer);
                    return;
                }

            // Band i grows to (step - i) * stepRate pixels wide, capped at cellSize, so bands
            // start one step apart; with defaults at step 4, band 0 is 20 wide, band 3 is 5 and
            // band 4 is skipped.
            case 2:
                // Vertical bands
                vertical = 10;
                horizontal = stepRate;
                slice = cellSize;

                if (step < 10)
                {
                    // width / slice + 1 bands, 9 with the defaults, so a partial last column is
                    // covered too.
                    for (int i = 0; i < width / slice + 1; i++)
                    {
                        if (step - i > 0)
                        {
                            g.fillRect(i * slice, 0, (step - i) * horizontal < slice ? (step - i) * horizontal : slice, height);
                        }
                    }
                }
                else
                {
                    // Returns before the step check below, so with skipMode the screen stays black
                    // and isRunning stays set.
                    if (skipMode)
                    {
                        g.fillRect(0, 0, width, height);

                        if (GameCanvas.messageTimer == -1)
                        {
                            GameCanvas.messageTimer = 60;
                        }

                        drawTimer(g, 49, height - 70, GameCanvas.messageTimer);
                        return;
                    }

                    for (int i = 0; i < width / slice + 1; i++)
                    {
                        // From step 10 each band moves right and narrows by t = (step - 10 - i) *
                        // stepRate, clamped at width 0; a negative t shifts it left and widens it,
                        // e.g. step 12, band 3: x 85, width 35.
                        g.fillRect(i * slice + (step - vertical - i) * horizontal, 0, slice - (step - vertical - i) * horizontal < 0 ? 0 : slice - (step - vertical - i) * horizontal, height);
                    }
                }

                if (step >= 20) isRunning = false;
                return;

            // Same timing as type 2 but in rows: height / slice + 1 bands, 11 with the defaults.
            case 3:
                // Horizontal bands
                vertical = 10;
                horizontal = stepRate;
                slice = cellSize;

                if (step < 10)
                {
                    for (int i = 0; i < height / slice + 1; i++)
                    {
                        if (step - i > 0)
                        {
                            g.fillRect(0, i * slice, width, (step - i) * horizontal < slice ? (step - i) * horizontal : slice);
                        }
                    }
                }
                else
                {
                    // As in type 2, skipMode returns before the end check and keeps the effect
                    // running.
                    if (skipMode)
                    {
                        g.fillRect(0, 0, width, height);

                        if (GameCanvas.messageTimer == -1)
                        {
                            GameCanvas.messageTimer = 60;
                        }

                        drawTimer(g, 49, height - 70, GameCanvas.messageTimer);
                        return;
                    }

                    for (int i = 0; i < height / slice + 1; i++)
                    {
                        g.fillRect(0, i * slice + (step - vertical - i) * horizontal, width, slice - (step - vertical - i) * horizontal < 0 ? 0 : slice - (step - vertical - i) * horizontal);
                    }
                }

                if (step >= 20) isRunning = false;
                return;

            // Bands are mirrored around height / 2, with height / slice / 2 + 1 pairs, 6 with the
            // defaults, and band 0 nearest the centre.
            case 4:
                // Split from center
                vertical = 10;
                slice = cellSize;

                if (step < 10)
                {
                    for (int i = 0; i < height / slice / 2 + 1; i++)
                    {
                        if ((step - i) * stepRate > 0)
                        {
                            // The upper rectangle keeps its bottom at height / 2 - i * slice and
                            // grows upward, the lower one grows downward from height / 2 + i *
                            // slice; e.g. step 3, band 0: both 15 high, upper y 145, lower y 160.
                            g.fillRect(0, height / 2 - i * slice - (slice - (slice - (step - i) * stepRate < 0 ? 0 : slice - (step - i) * stepRate)), width, (step - i) * stepRate < slice ? (step - i) * stepRate : slice);
                            g.fillRect(0, height / 2 + i * slice, width, (step - i) * stepRate < slice ? (step - i) * stepRate : slice);
                        }
                    }
                }
                else
                {
                    if (skipMode)
                    {
                        g.fillRect(0, 0, width, height);

                        if (GameCanvas.messageTimer == -1)
                        {
                            GameCanvas.messageTimer = 60;
                        }

                        drawTimer(g, 49, height - 70, GameCanvas.messageTimer);
                        return;
                    }

                    for (int i = 0; i < height / slice / 2 + 1; i++)
                    {
                        // Each rectangle shrinks to max(0, cellSize - t) with t = (step - 10 - i)
                        // * stepRate, and the lower one moves down by t; e.g. step 13, band 0: t
                        // 15, both 15 high, upper y 160, lower y 175.
                        g.fillRect(0, height / 2 - i * slice + (step - vertical - i) * stepRate - (slice - (slice - (step - vertical - i) * stepRate < 0 ? 0 : slice - (step - vertical - i) * stepRate)), width, slice - (step - vertical - i) * stepRate < 0 ? 0 : slice - (step - vertical - i) * stepRate);
                        g.fillRect(0, height / 2 + i * slice + (step - vertical - i) * stepRate, width, slice - (step - vertical - i) * stepRate < 0 ? 0 : slice - (step - vertical - i) * stepRate);
                    }
                }

                if (step >= 20) isRunning = false;
                return;

            // Step 0 jumps progress to 6; steps 6 to 13 play overlays, black on 9 and 10, then the
            // overlays in reverse, and any other step, including 1 to 5, ends the transition.
            case 5:
                // Blink out and return
                if (step == 0)
                {
                    progress = 6;
                    step = 6;
                }

                if (step == 6)
                {
                    GameCanvas.instance.fillTiled(g, "tou3", 0, 0, width, height);
                    return;
                }
                else if (step == 7)
                {
                    GameCanvas.instance.fillTiled(g, "tou5", 0, 0, width, height);
                    return;
                }
                else if (step == 8)
                {
                    GameCanvas.instance.fillTiled(g, "tou7", 0, 0, width, height);
                    return;
                }
                else if (step == 9 || step == 10)
                {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, height);
                    return;
                }
                else if (step == 11)
                {
                    GameCanvas.instance.fillTiled(g, "tou7", 0, 0, width, height);
                    return;
                }
                else if (step == 12)
                {
                    GameCanvas.instance.fillTiled(g, "tou5", 0, 0, width, height);
                    return;
                }
                else if (step == 13)
                {
                    GameCanvas.instance.fillTiled(g, "tou3", 0, 0, width, height);
                    return;
                }
                else
                {
                    break;
                }

            // Unknown types draw nothing and leave isRunning unchanged.
            default:
                return;
        }

        // End of transition
        isRunning = false;
        return;
    }


    /**
     * Clears to black and frames the whole screen, then draws a panel reserving 128 by 141 pixels,
     * centred horizontally and a third of the way down; with defaults its corner is at 56, 59, and
     * the notice starts 10 pixels lower.
     */
    private void drawFrame(final Graphics g)
    {
        // Set clip
        final int screenWidth = width;
        final int screenHeight = height;

        g.setClip(0, 0, screenWidth, screenHeight);

        final int dialogWidth = (screenWidth - 128) / 2;
        final int dialogHeight = (screenHeight - 141) / 3;

        // Clear screen with black
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Outer screen border
        g.setColor(0xfcb000);
        TextTokenizer.drawRoundedFrame(g, 0, 0, screenWidth - 1, screenHeight - 1, 24, 24);
        g.setColor(0x783a00);
        TextTokenizer.drawRoundedFrame(g, 1, 1, screenWidth - 3, screenHeight - 3, 23, 23);
        TextTokenizer.drawImageFrame(g, GameCanvas.getCachedImage("rect"), 0, 0, screenWidth, screenHeight);

        // 对话框前景边框
        g.setColor(0xfcb000);
        TextTokenizer.drawRoundedFrame(g, dialogWidth, dialogHeight, 127, 140, 1, 1);
        g.setColor(0x888582);
        TextTokenizer.drawRoundedFrame(g, dialogWidth + 1, dialogHeight + 1, 125, 138, 1, 1);
        g.setColor(0xb0908);
        TextTokenizer.drawRoundedFrame(g, dialogWidth + 2, dialogHeight + 2, 123, 136, 1, 1);
        g.setColor(0x362218);
        g.fillRect(dialogWidth + 3, dialogHeight + 3, 123, 136);
        TextTokenizer.drawImageFrame(g, GameCanvas.getCachedImage("rect2"), dialogWidth + 2, dialogHeight + 2, 125, 138);


        drawNotice(g, dialogHeight + 10);
    }

    /**
     * Anchor 0x11 is HCENTER | TOP; the text panel, present once step 3 has built it, sits one
     * font height below the heading with its left edge at width / 2 - 60.
     */
    private void drawNotice(final Graphics g, final int offsetY)
    {
        g.setFont(GameCanvas.font);
        g.setColor(0xffffff);
        g.drawString("小提示：", width / 2, offsetY, 0x11);

        if(textPanel!=null) textPanel.draw(g, width / 2 - 60, offsetY + GameCanvas.fontHeight);
    }


    // Timer bar decoration
    public static void drawTimer(Graphics g, int x, int y, int value)
    {
        // The first clip shows only the 142 by 11 top strip of the jd image as the bar background.
        g.setClip(x, y, 142, 11);
        g.drawImage(GameCanvas.getCachedImage("jd"), x, y, 0);
        // The second draw sits 9 pixels higher, so image rows from 11 show through the 124 by 6
        // inner clip, shifted right one pixel per unit of value; value 60 puts the image's left
        // edge at x + 42.
        g.setClip(x + 9, y + 2, 124, 6);
        g.drawImage(GameCanvas.getCachedImage("jd"), x + 2 + value - 20, y - 11 + 2, 0);
    }

    /**
     * The only way a type 1 transition ends, since paint never clears it; other types ignore this
     * call.
     */
    public final void stop()
    {
        if (type == 1)
        {
            isRunning = false;
        }
    }

    /**
     * Reports the same load tag as the static initializer when called directly.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bc");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
