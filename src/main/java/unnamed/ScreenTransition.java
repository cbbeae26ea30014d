/*
 * Draws full-screen transitions on a 240×320 area, chosen by `mode` and stepped by `counter`. The
 * two start methods set the mode and counter and raise `active`; `paint` is then called once per
 * frame and draws the step for the current counter. `paint` never increments `counter`, and it
 * lowers `active` when modes 0 and 2–5 pass their last step. Mode 1 is a hint panel with a
 * progress bar that ends only through `finish`. Both start methods do nothing while
 * `MainCanvas.inputScreen.mode` is 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ScreenTransition {

    /**
     * Every mode sizes its fills from `width` and `height`, and the hint panel centres itself
     * within them.
     */
    public int width = 240;
    public int height = 320;
    /**
     * Cleared by `paint` at the end of modes 0 and 2–5, and by `finish` for mode 1.
     */
    public boolean active;
    public int mode;
    public int counter;
    /**
     * Band size in pixels, and how much a band grows or shrinks per counter step. With 30 and 5,
     * one band fills in 6 steps.
     */
    public int cellSize = 30;
    public int cellStep = 5;
    public Sprite2 sprite;
    public ChatLine2 hintText;
    /**
     * When true, modes 2–4 stop at a black screen with a progress bar once `counter` reaches 10
     * instead of reopening, and they stay active.
     */
    private boolean finished;

    static {
        MultiME.classLoaded("cx");
    }

    /**
     * Clears `finished`, so modes 2–4 play both their closing and opening halves.
     */
    public final void startSlide(int mode, int counter) {
        if (MainCanvas.inputScreen.mode == 1) {
            return;
        }

        this.mode = mode;
        this.counter = counter;
        this.finished = false;
        this.active = true;
    }

    /**
     * Always starts at counter 0, with the caller choosing whether modes 2–4 hold at black.
     */
    public final void startPhaseFlagged(int mode, boolean finished) {
        if (MainCanvas.inputScreen.mode == 1) {
            return;
        }

        this.mode = mode;
        this.counter = 0;
        this.finished = finished;
        this.active = true;
    }

    public final void paint(Graphics graphics) {
        // The full-area clip is reset each frame because `drawProgressBar` leaves a narrow clip
        // behind.
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0);
        int progress;
        switch (this.mode) {
            case 0:
                // Counter 0 jumps to 10 and blanks the screen. Counters 11–13 then fade through
                // three tiled images, and anything above 13 ends the transition. Counters 1–10
                // draw nothing.
                if (this.counter == 0) {
                    this.counter = 10;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.width, this.height);
                    return;
                }

                if (this.counter - 10 == 1) {
                    MainCanvas.instance.fillTiled(graphics, "tou7", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter - 10 == 2) {
                    MainCanvas.instance.fillTiled(graphics, "tou5", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter - 10 == 3) {
                    MainCanvas.instance.fillTiled(graphics, "tou3", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter - 10 > 3) {
                    break;
                }
                return;
            // Every branch of mode 1 returns, so `paint` never clears `active` here.
            case 1:
                if (this.counter == 0) {
                    MainCanvas.instance.fillTiled(graphics, "tou3", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 1) {
                    MainCanvas.instance.fillTiled(graphics, "tou5", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 2) {
                    MainCanvas.instance.fillTiled(graphics, "tou7", 0, 0, this.width, this.height);
                    return;
                }

                // Counter 3 does the setup once: it resets the hint timer, picks sprite 209 or 210
                // from the tick parity, and builds the wrapped hint text used by later frames.
                if (this.counter == 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.width, this.height);
                    MainCanvas.hintTimer = 60;
                    int step;
                    this.sprite = Actor2.getSprite(209 + ((step = MainCanvas.tick % 2) > 0 ? step : -step));
                    String hintBase;
                    // A queued event message is used only when the queue is non-empty and the
                    // input screen has no entries. The message is picked by the tick modulo the
                    // queue size; otherwise a fixed hint is used.
                    if ((step = MainCanvas.instance.eventQueue.size()) > 0 && MainCanvas.inputScreen.entries.size() == 0) {
                        hintBase = (String) MainCanvas.instance.eventQueue.elementAt(MainCanvas.tick % step);
                    } else {
                        hintBase = "按17进入的神秘商店里有很多好东西";
                    }

                    // wrap the hint into lines 120 pixels wide
                    this.hintText = new ChatLine2(57, this.height - 20);
                    int pos = 0;
                    while (pos < hintBase.length()) {
                        MenuItem item;
                        // `init` returns the position where the next line starts, so the loop adds
                        // one 120-pixel line per pass until the string is consumed.
                        pos = (item = new MenuItem()).init(hintBase, pos, 120, '9', '9');
                        this.hintText.addSegment(item);
                    }

                    return;
                }

                // Counters other than 0–3 draw the panel, the frame bar and the progress bar from
                // the current hint timer.
                this.drawFrame(graphics);
                MainCanvas.drawFrameBar(graphics, this.counter, this.sprite);
                drawProgressBar(graphics, 49, this.height - 70, MainCanvas.hintTimer);
                return;
            case 2:
                if (this.counter < 10) {
                    // The loop covers `width / cellSize + 1` columns (9 by default), so the last
                    // partial column is covered too.
                    for (progress = 0; progress < this.width / this.cellSize + 1; ++progress) {
                        if (this.counter - progress > 0) {
                            // Column p starts p steps late and grows by `cellStep` per step up to
                            // `cellSize`. At counter 4, column 1 is (4−1)×5 = 15 px wide at x =
                            // 30.
                            graphics.fillRect(progress * this.cellSize, 0, (this.counter - progress) * this.cellStep < this.cellSize ? (this.counter - progress) * this.cellStep : this.cellSize, this.height);
                        }
                    }
                } else {
                    int lineWidth;
                    if (this.finished) {
                        graphics.fillRect(0, 0, this.width, this.height);
                        // -1 is taken as "no timer running", so the timer restarts at 60 only
                        // then.
                        if (MainCanvas.hintTimer == -1) {
                            MainCanvas.hintTimer = 60;
                        }

                        drawProgressBar(graphics, 49, this.height - 70, MainCanvas.hintTimer);
                        return;
                    }

                    for (progress = 0; progress < this.width / this.cellSize + 1; ++progress) {
                        // In the opening half, each column shifts right by d = (counter−10−p)×5
                        // and shrinks to max(30−d, 0). At counter 12, column 0 is drawn at x = 10
                        // with width 20. Columns with negative d are drawn wider than a cell, so
                        // the screen stays covered.
                        lineWidth = (lineWidth = this.cellSize - (this.counter - 10 - progress) * this.cellStep) < 0 ? 0 : lineWidth;
                        graphics.fillRect(progress * this.cellSize + (this.counter - 10 - progress) * this.cellStep, 0, lineWidth, this.height);
                    }
                }

                // Counter 20 ends the slide, after 10 closing and 10 opening steps.
                if (this.counter >= 20) {
                    break;
                }
                return;
            case 3:
                // Same scheme as mode 2, turned to horizontal rows (11 by default).
                if (this.counter < 10) {
                    for (progress = 0; progress < this.height / this.cellSize + 1; ++progress) {
                        if (this.counter - progress > 0) {
                            graphics.fillRect(0, progress * this.cellSize, this.width, (this.counter - progress) * this.cellStep < this.cellSize ? (this.counter - progress) * this.cellStep : this.cellSize);
                        }
                    }
                } else {
                    int lineHeight;
                    if (this.finished) {
                        graphics.fillRect(0, 0, this.width, this.height);
                        if (MainCanvas.hintTimer == -1) {
                            MainCanvas.hintTimer = 60;
                        }

                        drawProgressBar(graphics, 49, this.height - 70, MainCanvas.hintTimer);
                        return;
                    }

                    for (progress = 0; progress < this.height / this.cellSize + 1; ++progress) {
                        lineHeight = (lineHeight = this.cellSize - (this.counter - 10 - progress) * this.cellStep) < 0 ? 0 : lineHeight;
                        graphics.fillRect(0, progress * this.cellSize + (this.counter - 10 - progress) * this.cellStep, this.width, lineHeight);
                    }
                }

                if (this.counter >= 20) {
                    break;
                }
                return;
            case 4:
                int lineWidth;
                if (this.counter < 10) {
                    // Bands spread from the vertical centre in both directions, `height / cellSize
                    // / 2 + 1` per side (6 by default).
                    for (progress = 0; progress < this.height / this.cellSize / 2 + 1; ++progress) {
                        int accum;
                        if ((accum = (this.counter - progress) * this.cellStep) > 0) {
                            lineWidth = (lineWidth = this.cellSize - (this.counter - progress) * this.cellStep) < 0 ? 0 : lineWidth;
                            // With growth a = (counter−p)×5 below 30, the upper band spans from y
                            // = height/2 − p×30 − a with height a. It grows upward from its anchor
                            // while the lower band grows downward from height/2 + p×30. At counter
                            // 3, band 0 covers y 145–175.
                            graphics.fillRect(0, this.height / 2 - progress * this.cellSize - (this.cellSize - lineWidth), this.width, (this.counter - progress) * this.cellStep < this.cellSize ? (this.counter - progress) * this.cellStep : this.cellSize);
                            graphics.fillRect(0, this.height / 2 + progress * this.cellSize, this.width, accum < this.cellSize ? accum : this.cellSize);
                        }
                    }
                } else {
                    int barHeight;
                    if (this.finished) {
                        graphics.fillRect(0, 0, this.width, this.height);
                        if (MainCanvas.hintTimer == -1) {
                            MainCanvas.hintTimer = 60;
                        }

                        drawProgressBar(graphics, 49, this.height - 70, MainCanvas.hintTimer);
                        return;
                    }

                    // The opening half shifts each band by d = (counter−10−p)×5 and shrinks it to
                    // max(30−d, 0), like modes 2 and 3.
                    for (progress = 0; progress < this.height / this.cellSize / 2 + 1; ++progress) {
                        lineWidth = (lineWidth = this.cellSize - (this.counter - 10 - progress) * this.cellStep) < 0 ? 0 : lineWidth;
                        barHeight = (barHeight = this.cellSize - (this.counter - 10 - progress) * this.cellStep) < 0 ? 0 : barHeight;
                        graphics.fillRect(0, this.height / 2 - progress * this.cellSize + (this.counter - 10 - progress) * this.cellStep - (this.cellSize - lineWidth), this.width, barHeight);
                        lineWidth = (lineWidth = this.cellSize - (this.counter - 10 - progress) * this.cellStep) < 0 ? 0 : lineWidth;
                        graphics.fillRect(0, this.height / 2 + progress * this.cellSize + (this.counter - 10 - progress) * this.cellStep, this.width, lineWidth);
                    }
                }

                if (this.counter >= 20) {
                    break;
                }
                return;
            case 5:
                // Counter 0 jumps to 6. Counters 6–8 fade in and 9–10 stay black. Counters 11–13
                // fade back out. Counters 1–5 and above 13 fall through and end the transition at
                // once.
                if (this.counter == 0) {
                    this.counter = 6;
                }

                if (this.counter == 6) {
                    MainCanvas.instance.fillTiled(graphics, "tou3", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 7) {
                    MainCanvas.instance.fillTiled(graphics, "tou5", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 8) {
                    MainCanvas.instance.fillTiled(graphics, "tou7", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 9 || this.counter == 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 11) {
                    MainCanvas.instance.fillTiled(graphics, "tou7", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 12) {
                    MainCanvas.instance.fillTiled(graphics, "tou5", 0, 0, this.width, this.height);
                    return;
                }

                if (this.counter == 13) {
                    MainCanvas.instance.fillTiled(graphics, "tou3", 0, 0, this.width, this.height);
                    return;
                }
                break;
            // Unknown modes draw nothing and leave `active` set.
            default:
                return;
        }

        // Reached only by the `break` statements above, the end of modes 0 and 2–5.
        this.active = false;
    }

    private void drawHint(Graphics graphics, int y) {
        graphics.setFont(MainCanvas.font);
        graphics.setColor(16777215);
        // Anchor 17 is `TOP | HCENTER`, so the label is centred on the panel.
        graphics.drawString("小提示：", this.width / 2, y, 17);
        if (this.hintText != null) {
            // The text starts 60 px left of centre, so the 120-pixel-wide wrapped lines sit
            // centred under the label.
            this.hintText.draw(graphics, this.width / 2 - 60, y + MainCanvas.fontHeight);
        }
    }

    private void drawFrame(Graphics graphics) {
        int width;
        int height;
        // The 128×141 inner frame is centred horizontally and placed a third of the free height
        // from the top. With 240×320 that is (56, 59).
        int frameLeft = ((width = this.width) - 128) / 2;
        int frameTop = ((height = this.height) - 141) / 3;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16560128);
        Util.drawFrame(graphics, 0, 0, width - 1, height - 1, 24, 24);
        graphics.setColor(7879168);
        Util.drawFrame(graphics, 1, 1, width - 3, height - 3, 23, 23);
        Util.drawCorners(graphics, MainCanvas.getCachedImage("rect"), 0, 0, width, height);
        graphics.setColor(16560128);
        Util.drawFrame(graphics, frameLeft, frameTop, 127, 140, 1, 1);
        graphics.setColor(8947074);
        Util.drawFrame(graphics, frameLeft + 1, frameTop + 1, 125, 138, 1, 1);
        graphics.setColor(723208);
        Util.drawFrame(graphics, frameLeft + 2, frameTop + 2, 123, 136, 1, 1);
        graphics.setColor(3547672);
        graphics.fillRect(frameLeft + 3, frameTop + 3, 123, 136);
        Util.drawCorners(graphics, MainCanvas.getCachedImage("rect2"), frameLeft + 2, frameTop + 2, 125, 138);
        this.drawHint(graphics, frameTop + 10);
    }

    /**
     * Draws the whole "jd" image as the track, then clips to the 124×6 interior and draws the
     * image again 9 px higher. This shows its lower band shifted right by one pixel per unit of
     * `progress`. For example, progress 60 puts the band at x + 42.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int progress) {
        graphics.setClip(x, y, 142, 11);
        graphics.drawImage(MainCanvas.getCachedImage("jd"), x, y, 0);
        graphics.setClip(x + 9, y + 2, 124, 6);
        graphics.drawImage(MainCanvas.getCachedImage("jd"), x + 2 + progress - 20, y - 11 + 2, 0);
    }

    /**
     * Only mode 1 can be ended here. Other modes end themselves in `paint`, and a call in any
     * other mode has no effect.
     */
    public final void finish() {
        if (this.mode == 1) {
            this.active = false;
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
