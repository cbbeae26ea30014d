/*
 * Draws full-screen transition effects, one per value of mode, with each frame chosen by the step
 * counter. startTransition or startInstantTransition set mode, step and active, and each paint
 * draws the frame for the current step. paint itself only moves step in modes 0 and 5, so step
 * must change between frames for the other effects to progress. Modes 0, 2, 3, 4 and 5 clear
 * active after their last step, except the instant variant of modes 2 to 4. Mode 1 shows a hint
 * panel with a sprite and progress bar, and only finishTransition ends it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransitionScreen
{

    /**
     * A 240x320 area is split into 30-pixel cells, and a stripe grows by speed pixels per step, so
     * it fills its cell in 6 steps.
     */
    public TransitionScreen()
    {
        screenWidth = 240;
        screenHeight = 320;
        cellSize = 30;
        speed = 5;
    }

    /**
     * The call is ignored while gameLogic.mode is 1; i sets the starting step.
     */
    public void startTransition(int effect, int i)
    {
        if(MainCanvas2.gameLogic.mode==1)
            return;
        mode = effect;
        step = i;
        instantMode = false;
        active = true;
    }

    /**
     * Starts at step 0; with flag true, modes 2 to 4 hold a black screen with a progress bar once
     * step reaches 10.
     */
    public void startInstantTransition(int effect, boolean flag)
    {
        if(MainCanvas2.gameLogic.mode==1)
            return;
        mode = effect;
        step = 0;
        instantMode = flag;
        active = true;
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        switch(mode)
        {
        case 0: // '\0'
            // Step 0 draws one black frame and jumps to 10. Steps 11, 12 and 13 tile tou7, tou5
            // and tou3, steps 1 to 10 draw nothing, and any step past 13 ends the effect.
            if(step==0)
            {
                step = 10;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            if(step - 10==1)
            {
                MainCanvas2.instance.fillTiled(g, "tou7", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step - 10==2)
            {
                MainCanvas2.instance.fillTiled(g, "tou5", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step - 10==3)
            {
                MainCanvas2.instance.fillTiled(g, "tou3", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step - 10 <= 3)
                return;
            active = false;
            return;

        case 2: // '\002'
            // Column i starts growing once step passes i and gains speed pixels per step, up to
            // cellSize. At step 4, column 1 is (4-1)*5 = 15 pixels wide; 240/30+1 = 9 columns span
            // the width.
            if(step<10)
            {
                for(int i = 0; i<screenWidth / cellSize + 1; i++)
                    if(step - i>0)
                        g.fillRect(0 + i * cellSize, 0, (step - i) * speed<cellSize?(step - i) * speed: cellSize, screenHeight);

            } else
            {
                // The instant variant returns before the step>=20 check, so paint never clears
                // active here. messageTimer is set to 60 only when it holds -1.
                if(instantMode)
                {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if(MainCanvas2.messageTimer==-1)
                        MainCanvas2.messageTimer = 60;
                    drawProgressBar(g, 49, screenHeight - 70, MainCanvas2.messageTimer);
                    return;
                }
                // Each column shifts right and narrows by (step-10-i)*speed, clamped at zero
                // width. At step 14, column 1 starts at x 45 and is 15 pixels wide.
                for(int i = 0; i<screenWidth / cellSize + 1; i++)
                    g.fillRect(0 + i * cellSize + (step - 10 - i) * speed, 0, cellSize - (step - 10 - i) * speed<0?0: cellSize - (step - 10 - i) * speed, screenHeight);

            }
            if(step>=20)
                active = false;
            return;

        // Works like mode 2, but with 320/30+1 = 11 horizontal rows that grow and then slide
        // downward.
        case 3: // '\003'
            if(step<10)
            {
                for(int i = 0; i<screenHeight / cellSize + 1; i++)
                    if(step - i>0)
                        g.fillRect(0, 0 + i * cellSize, screenWidth, (step - i) * speed<cellSize?(step - i) * speed: cellSize);

            } else
            {
                if(instantMode)
                {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if(MainCanvas2.messageTimer==-1)
                        MainCanvas2.messageTimer = 60;
                    drawProgressBar(g, 49, screenHeight - 70, MainCanvas2.messageTimer);
                    return;
                }
                for(int i = 0; i<screenHeight / cellSize + 1; i++)
                    g.fillRect(0, 0 + i * cellSize + (step - 10 - i) * speed, screenWidth, cellSize - (step - 10 - i) * speed<0?0: cellSize - (step - 10 - i) * speed);

            }
            if(step>=20)
                active = false;
            return;

        // paint never clears active in mode 1. Steps 0 to 2 tile tou3, tou5 and tou7.
        case 1: // '\001'
            if(step==0)
            {
                MainCanvas2.instance.fillTiled(g, "tou3", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==1)
            {
                MainCanvas2.instance.fillTiled(g, "tou5", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==2)
            {
                MainCanvas2.instance.fillTiled(g, "tou7", 0, 0, screenWidth, screenHeight);
                return;
            }
            // Step 3 prepares what later steps draw: it resets messageTimer to 60, picks the
            // sprite and wraps the hint text into lines.
            if(step==3)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                MainCanvas2.messageTimer = 60;
                // The ternary takes the absolute value of tick % 2, so the sprite id is 209 on
                // even ticks and 210 on odd ones.
                currentItem = Actor3.spriteFor(209 + (MainCanvas2.tick % 2 <= 0?-MainCanvas2.tick % 2: MainCanvas2.tick % 2));
                String text;
                int count;
                // Cycles through pendingImages by tick while any are queued and no popup is open;
                // otherwise it uses a fixed string.
                if((count = MainCanvas2.instance.pendingImages.size())>0 && MainCanvas2.gameLogic.popups.size()==0)
                    text = (String)MainCanvas2.instance.pendingImages.elementAt(MainCanvas2.tick % count);
                else
                    text = "\u630917\u8fdb\u5165\u7684\u795e\u79d8\u5546\u5e97\u91cc\u6709\u5f88\u591a\u597d\u4e1c\u897f";
                dialogBox = new ItemList2(57, screenHeight - 20);
                int pos = 0;
                while(pos<text.length())
                {
                    MenuItem4 item = new MenuItem4();
                    // setText fills one item starting at pos within a width of 120 and returns
                    // where the next line starts; the loop relies on it moving pos forward.
                    pos = item.setText(text, pos, 120, '9', '9');
                    dialogBox.addItem(item);
                }
                return;
            } else
            {
                drawFrame(g);
                MainCanvas2.drawSpriteFrame(g, step, currentItem);
                drawProgressBar(g, 49, screenHeight - 70, MainCanvas2.messageTimer);
                return;
            }

        case 4: // '\004'
            if(step<10)
            {
                // Bands open from the vertical centre in 320/30/2+1 = 6 pairs. The upper y
                // subtracts the band's own height, so it grows upward from i cells above the
                // middle while its partner grows downward.
                for(int i = 0; i<screenHeight / cellSize / 2 + 1; i++)
                    if((step - i) * speed>0)
                    {
                        g.fillRect(0, screenHeight / 2 - i * cellSize - (cellSize - (cellSize - (step - i) * speed<0?0: cellSize - (step - i) * speed)), screenWidth, (step - i) * speed<cellSize?(step - i) * speed: cellSize);
                        g.fillRect(0, screenHeight / 2 + i * cellSize, screenWidth, (step - i) * speed<cellSize?(step - i) * speed: cellSize);
                    }

            } else
            {
                if(instantMode)
                {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if(MainCanvas2.messageTimer==-1)
                        MainCanvas2.messageTimer = 60;
                    drawProgressBar(g, 49, screenHeight - 70, MainCanvas2.messageTimer);
                    return;
                }
                // Each band's height shrinks by (step-10-i)*speed, clamped at zero.
                for(int i = 0; i<screenHeight / cellSize / 2 + 1; i++)
                {
                    g.fillRect(0, screenHeight / 2 - i * cellSize + (step - 10 - i) * speed - (cellSize - (cellSize - (step - 10 - i) * speed<0?0: cellSize - (step - 10 - i) * speed)), screenWidth, cellSize - (step - 10 - i) * speed<0?0: cellSize - (step - 10 - i) * speed);
                    g.fillRect(0, screenHeight / 2 + i * cellSize + (step - 10 - i) * speed, screenWidth, cellSize - (step - 10 - i) * speed<0?0: cellSize - (step - 10 - i) * speed);
                }

            }
            if(step>=20)
                active = false;
            return;

        case 5: // '\005'
            // Started from 0, the sequence jumps to 6: tou3, tou5, tou7, black at steps 9 and 10,
            // then tou7, tou5, tou3. Steps 1 to 5 or past 13 end it at once.
            if(step==0)
                step = 6;
            if(step==6)
            {
                MainCanvas2.instance.fillTiled(g, "tou3", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==7)
            {
                MainCanvas2.instance.fillTiled(g, "tou5", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==8)
            {
                MainCanvas2.instance.fillTiled(g, "tou7", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==9 || step==10)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==11)
            {
                MainCanvas2.instance.fillTiled(g, "tou7", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==12)
            {
                MainCanvas2.instance.fillTiled(g, "tou5", 0, 0, screenWidth, screenHeight);
                return;
            }
            if(step==13)
            {
                MainCanvas2.instance.fillTiled(g, "tou3", 0, 0, screenWidth, screenHeight);
                return;
            }
            active = false;
            return;

        default:
            return;
        }
    }

    private void drawFrame(Graphics graphics)
    {
        int screenWidth = this.screenWidth;
        int screenHeight = this.screenHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The inner box is placed from 128 and 141: (240-128)/2 = 56 across and (320-141)/3 = 59
        // down.
        int frameX = (screenWidth - 128) / 2;
        int frameY = (screenHeight - 141) / 3;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xfcb000);
        TextUtil2.drawFrame(graphics, 0, 0, screenWidth - 1, screenHeight - 1, 24, 24);
        graphics.setColor(0x783a00);
        TextUtil2.drawFrame(graphics, 1, 1, screenWidth - 3, screenHeight - 3, 23, 23);
        TextUtil2.drawBorderImage(graphics, MainCanvas2.getCachedImage("rect"), 0, 0, screenWidth, screenHeight);
        graphics.setColor(0xfcb000);
        TextUtil2.drawFrame(graphics, frameX, frameY, 127, 140, 1, 1);
        graphics.setColor(0x888582);
        TextUtil2.drawFrame(graphics, frameX + 1, frameY + 1, 125, 138, 1, 1);
        graphics.setColor(0x0b0908);
        TextUtil2.drawFrame(graphics, frameX + 2, frameY + 2, 123, 136, 1, 1);
        graphics.setColor(0x362218);
        graphics.fillRect(frameX + 3, frameY + 3, 123, 136);
        TextUtil2.drawBorderImage(graphics, MainCanvas2.getCachedImage("rect2"), frameX + 2, frameY + 2, 125, 138);
        drawHint(graphics, frameY + 10);
    }

    private void drawHint(Graphics graphics, int y)
    {
        graphics.setFont(MainCanvas2.font);
        graphics.setColor(0xffffff);
        // Anchor 17 is Graphics.TOP|HCENTER, so the heading is centred. The wrapped lines start
        // one font height lower and 60 left of centre, half the 120 width used when wrapping.
        graphics.drawString("小提示：", screenWidth / 2, y, 17);
        if(dialogBox!=null)
            dialogBox.paintItems(graphics, screenWidth / 2 - 60, y + MainCanvas2.fontHeight);
    }

    /**
     * The second draw is clipped to 124x6 at (x+9, y+2) with the image 9 higher, so only image
     * rows 11 to 16 show, shifted by width-20. With width 60 that copy starts at x+42.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width)
    {
        g.setClip(x, y, 142, 11);
        g.drawImage(MainCanvas2.getCachedImage("jd"), x, y, 0);
        g.setClip(x + 9, y + 2, 124, 6);
        g.drawImage(MainCanvas2.getCachedImage("jd"), x + 2 + width - 20, (y - 11) + 2, 0);
    }

    /**
     * Affects only mode 1, the one mode paint never ends.
     */
    public void finishTransition()
    {
        if(mode==1)
            active = false;
    }

    public int screenWidth;
    public int screenHeight;
    /**
     * Cleared by paint when an effect passes its last step, or by finishTransition in mode 1.
     */
    public boolean active;
    public int mode;
    public int step;
    public int cellSize;
    public int speed;
    public SpriteFrame currentItem;
    /**
     * Stays null until mode 1 reaches step 3, which drawHint checks before painting it.
     */
    public ItemList2 dialogBox;
    private boolean instantMode;

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ii");
    }

    /**
     * Reports this class to MultiME under the tag "ii"; staticClinitSuperClone makes the same
     * call.
     */
    static
    {
        MultiME.classLoaded("ii");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
