/*
 * Draws full-screen transition effects chosen by effectType, each a sequence of frames indexed by
 * step. switchTo and show arm an effect and set active. paint draws the frame for the current
 * step, but apart from jumps to a starting step in effects 0 and 5 it never advances step, so the
 * caller must advance it between paints. An effect ends when paint clears active, or, for the
 * loading effect 1, when updateState does. Effect 1 also builds a tip text box and icon sprite,
 * and the wipe effects can hold on a progress bar driven by GameCore.noticeTimer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// 屏幕切换效果
public final class ScreenTransition4 {

    // 屏幕尺寸
    public int width = 240;
    /**
     * Screen size used for every clip and fill; 240 by 320 unless changed.
     */
    public int height = 320;

    // 当前步骤
    public int step;
    /**
     * Selects the case in paint, 0 to 5; any other value draws nothing.
     */
    public int effectType;

    public boolean active;

    /** 块尺寸 */
    public int tileSize = 30;
    // 块的步进
    public int speed = 5;
    
    /** 动画 */
    public Sprite3 icon;
    
    /** 消息框 */
    public ChatMessage2 messageBox;
    /**
     * When true, wipe effects 2 to 4 hold a black screen with the progress bar in their second
     * half instead of uncovering it.
     */
    private boolean finished;

    static {
        MultiME.classLoaded("ly");
    }

	/**
	 * Starts effect at a chosen step with finished cleared; ignored while GameCore.uiLayer.mode is
	 * 1.
	 */
	public final void switchTo(int effect, int stepNum) {
        // 界面处于状态1时不能开始
        if (GameCore.uiLayer.mode == 1)
            return;
		this.effectType = effect;
        this.step = stepNum;
        this.finished = false;
        this.active = true;
    }

	/**
	 * Starts effect at step 0 and lets the caller choose whether the wipe holds on black; ignored
	 * while GameCore.uiLayer.mode is 1.
	 */
	public final void show(int effect, boolean finished) {
        // 界面处于状态1时不能开始
        if (GameCore.uiLayer.mode == 1)
            return;
		this.effectType = effect;
        this.step = 0;
        this.finished = finished;
        this.active = true;
    }
    
	public final void paint(Graphics g) {
		// Clip and colour are reset to the whole screen and black on each frame, since
		// drawProgressBar leaves a smaller clip behind.
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
        switch (this.effectType) {
        case 0:
            if (this.step == 0) {
            	// The first frame of effect 0 jumps to step 10, so the following steps 11 to 13
            	// show the overlays tou7, tou5 and tou3 before it ends past 13.
            	this.step = 10;
            	g.setColor(0);
                g.fillRect(0, 0, width, height);
            }
            else if (this.step - 10 == 1) {
            	GameCore.instance.drawTiledImage(g, "tou7", 0, 0, width, height);
            }
            else if (this.step - 10 == 2) {
            	GameCore.instance.drawTiledImage(g, "tou5", 0, 0, width, height);
            }
            else if (this.step - 10 == 3) {
            	GameCore.instance.drawTiledImage(g, "tou3", 0, 0, width, height);
            }
            else if (this.step - 10 > 3) {
				this.active = false;
			}
            break;
            
        case 1:
            // Effect 1 shows overlays tou3, tou5 and tou7 on steps 0 to 2, sets up its tip and
            // icon on step 3, and from step 4 draws the tip panel; it never ends itself and relies
            // on updateState.
            if (this.step == 0) {
            	GameCore.instance.drawTiledImage(g, "tou3", 0, 0, width, height);
            }
            else if (this.step == 1) {
            	GameCore.instance.drawTiledImage(g, "tou5", 0, 0, width, height);
            }
            else if (this.step == 2) {
            	GameCore.instance.drawTiledImage(g, "tou7", 0, 0, width, height);
            }
            else if (this.step == 3) {
            	g.setColor(0);
                g.fillRect(0, 0, width, height);
                GameCore.noticeTimer = 60;
            	// tick % 2 is -1 for a negative odd tick, so the sign is dropped and the sprite id
            	// is always 209 or 210.
            	int count = GameCore.tick % 2;
            	this.icon = Actor4.getSprite(209 + (count > 0 ? count : -count));
            	int lastExtraCount = GameCore.instance.extraList.size();
            	String text;
            	// A tip from extraList, picked by tick, is used only when the list is non-empty
            	// and no UI layers are open; otherwise the fixed tip is used.
            	if (lastExtraCount > 0 && GameCore.uiLayer.layers.size() == 0)
            		text = (String)GameCore.instance.extraList.elementAt(GameCore.tick % lastExtraCount);
            	else
            		text = "按17进入的神秘商店里有很多好东西";
            	this.messageBox = new ChatMessage2(57, this.height - 20);
        		ListItem conItem;
        		int offset = 0;
        		// setText returns the offset where the next item begins, so the loop splits the
        		// whole tip into successive ListItems and stops once that offset reaches the text
        		// length.
        		while (offset < text.length()) {
        			conItem = new ListItem();
        			offset = conItem.setText(text, offset, 120, '9', '9');
        			this.messageBox.addItem(conItem);
        		}
            }
            else {
				this.drawFrame(g);
				GameCore.drawAnimFrame(g, this.step, this.icon);
                drawProgressBar(g, 49, this.height - 70, GameCore.noticeTimer);
            }
            break;

        case 2:
        	// 过程1~10
            if (this.step < 10) {
                // Effect 2 covers the screen with width / tileSize + 1 vertical strips (9 at 240
                // and 30); strip i starts one step after strip i-1 and grows by speed per step up
                // to tileSize. At step 3 with speed 5, strips 0, 1 and 2 are 15, 10 and 5 pixels
                // wide.
                for (int i = 0; i < (width / tileSize) + 1; i++) {
                    if (this.step - i > 0) {
                        g.fillRect(i * tileSize, 
                                0, 
                                ((this.step - i) * speed < tileSize ? ((this.step - i) * speed) : tileSize), 
                                height);
                    }
                }
            }
            // 消除过程
            else {
            	// With finished set, the second half restarts noticeTimer at 60 if it reads -1 and
            	// returns before the step 20 check, so active stays set.
            	if (this.finished) {
            		g.fillRect(0, 0, width, height);
                    if (GameCore.noticeTimer == -1) {
                    	GameCore.noticeTimer = 60;
                    }
                    drawProgressBar(g, 49, this.height - 70, GameCore.noticeTimer);
                    return;
            	}
                // From step 10 each strip slides right by speed per step while shrinking by the
                // same amount; at step 12 strip 0 starts 10 pixels in and is 20 wide.
                for (int i = 0; i < width / tileSize + 1; i++) {
                    g.fillRect(i * tileSize + ((this.step - 10 - i) * speed),
                            0,
                            ((tileSize - ((this.step - 10 - i) * speed))) < 0 ? 0 : tileSize - ((this.step - 10 - i) * speed), 
                            height);
                }
            }
			// The wipe effects end once step reaches 20.
			if (this.step >= 20) {
				this.active = false;
			}
            break;
        
        case 3:
            // 过程1~10
            if (this.step < 10) {
                // Effect 3 is the same wipe turned sideways, with horizontal bands across the
                // height, 11 of them at 320 and 30.
                for (int i = 0; i < (height / tileSize) + 1; i++) {
                    if (this.step - i > 0) {
                        g.fillRect(0, 
                                i * tileSize, 
                                width, 
                                ((this.step - i) * speed < tileSize ? ((this.step - i) * speed) : tileSize));
                    }
                }
            }
            // 消除过程
            else {
            	if (this.finished) {
            		g.fillRect(0, 0, width, height);
                    if (GameCore.noticeTimer == -1) {
                    	GameCore.noticeTimer = 60;
                    }
                    drawProgressBar(g, 49, this.height - 70, GameCore.noticeTimer);
                    return;
            	}
                for (int i = 0; i < (height / tileSize) + 1; i++) {
                    g.fillRect(0, 
                            i * tileSize + ((this.step - 10 - i) * speed), 
                            width, 
                            ((tileSize - ((this.step - 10 - i) * speed)) < 0 ? 
                                    0 
                                    : tileSize - ((this.step - 10 - i) * speed)));
                }
            }
			if (this.step >= 20) {
				this.active = false;
			}
            break;
        
        case 4:
            // 过程1~10
            if (this.step < 10) {
                // Effect 4 grows a pair of bands for each i, one above height / 2 and one below,
                // height / tileSize / 2 + 1 pairs in all (6 at 320 and 30).
                for (int i = 0; i < (height / tileSize / 2) + 1; i++) {
                    if ((this.step - i) * speed > 0) {
                        g.fillRect(0, 
                                (height / 2) - i * tileSize - 
                                (tileSize - 
                                        (tileSize - ((this.step - i) * speed) < 0 ? 
                                                0 
                                                : tileSize - ((this.step - i) * speed))), 
                                width, 
                                (((this.step - i) * speed) < tileSize ? ((this.step - i) * speed) : tileSize));
                        g.fillRect(0, 
                                (height / 2) + i * tileSize, 
                                width, 
                                (((this.step - i) * speed) < tileSize ? ((this.step - i) * speed) : tileSize));
                    }
                }
            }
            // 消除过程
            else {
            	if (this.finished) {
            		g.fillRect(0, 0, width, height);
                    if (GameCore.noticeTimer == -1) {
                    	GameCore.noticeTimer = 60;
                    }
                    drawProgressBar(g, 49, this.height - 70, GameCore.noticeTimer);
                    return;
            	}
                for (int i = 0; i < (height / tileSize / 2) + 1; i++) {
                    g.fillRect(0, 
                            (height / 2) - i * tileSize + ((this.step - 10 - i) * speed) - 
                            (tileSize - 
                                    ((tileSize - ((this.step - 10 - i) * speed)) < 0 ?
                                            0
                                            : tileSize - ((this.step - 10 - i) * speed))), 
                            width, 
                            ((tileSize - ((this.step - 10 - i) * speed)) < 0 ?
                                    0
                                    : tileSize - ((this.step - 10 - i) * speed)));
                    // In the second half the lower band of each pair loses speed pixels from its
                    // top per step.
                    g.fillRect(0, 
                            (height / 2) + i * tileSize + ((this.step - 10 - i) * speed),
                            width, 
                            ((tileSize - ((this.step - 10 - i) * speed)) < 0 ?
                                    0
                                    : tileSize - ((this.step - 10 - i) * speed)));
                }
            }
			if (this.step >= 20) {
				this.active = false;
			}
            break;

        case 5:
        	// 过程6~8
            if (this.step == 0) {
                this.step = 6;
            }
        	// Effect 5 begins at step 6: overlays tou3, tou5 and tou7 on steps 6 to 8, black on 9
        	// and 10, the same overlays reversed on 11 to 13, and it ends on any other step.
        	if (this.step == 6) {
            	GameCore.instance.drawTiledImage(g, "tou3", 0, 0, width, height);
        	}
            else if (this.step == 7) {
            	GameCore.instance.drawTiledImage(g, "tou5", 0, 0, width, height);
            }
            else if (this.step == 8) {
            	GameCore.instance.drawTiledImage(g, "tou7", 0, 0, width, height);
            }
            else if (this.step == 9 || this.step == 10) {
            	g.setColor(0);
                g.fillRect(0, 0, width, height);
            }
            // 消除过程11~13
            else if (this.step == 11) {
            	GameCore.instance.drawTiledImage(g, "tou7", 0, 0, width, height);
            }
            else if (this.step == 12) {
            	GameCore.instance.drawTiledImage(g, "tou5", 0, 0, width, height);
            }
            else if (this.step == 13) {
            	GameCore.instance.drawTiledImage(g, "tou3", 0, 0, width, height);
            }
            else {
            	this.active = false;
            }
            break;

        default:
            break;
		}
	}

    
    // 画一个框
    private void drawFrame(Graphics g) {
        int width = this.width, height = this.height;
        g.setClip(0, 0, width, height);
        // The 128 by 141 inner panel is centred horizontally and placed a third of the way down;
        // at 240 by 320 it starts at (56, 59).
        int startX = (width - 128) / 2, startY = (height - 141) / 3;
        
        // 将背景填黑
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        
        // 外框
        g.setColor(0xFCB000);
        StringUtil.drawBorder(g, 0, 0, width - 1, height - 1, 24, 24);
        g.setColor(0x783A00);
        StringUtil.drawBorder(g, 1, 1, width - 3, height - 3, 23, 23);

        // 边角图片处理
        StringUtil.drawCornerImages(g, GameCore.getCachedImage("rect"), 0, 0, width, height);
        
    	/** 内框 */
        g.setColor(0xFCB000);
        // Three one-pixel nested borders, each two pixels smaller, leave the 123 by 136 area that
        // is filled next.
        StringUtil.drawBorder(g, startX, startY, 127, 140, 1, 1);
        g.setColor(0x888582);
        StringUtil.drawBorder(g, startX+1, startY+1, 125, 138, 1, 1);
        g.setColor(0x0B0908);
        StringUtil.drawBorder(g, startX+2, startY+2, 123, 136, 1, 1);
        
    	/** 主背景 */
        g.setColor(0x362218);
        g.fillRect(startX+3, startY+3, 123, 136);
        
        // 边角图片处理
        StringUtil.drawCornerImages(g, GameCore.getCachedImage("rect2"), startX+2, startY+2, 125, 138);
        
        // 提示语
        drawHint(g, startY+10);
        
    }
    
    // 画提示信息
	private void drawHint(Graphics g, int y) {
		g.setFont(GameCore.font);
    	
        // 内容
        g.setColor(0xFFFFFF);
        g.drawString("小提示：", width/2, y, Graphics.TOP | Graphics.HCENTER);
        // The tip box exists only after effect 1 has passed step 3; before that only the heading
        // is drawn.
        if (this.messageBox != null)
        	this.messageBox.draw(g, width/2 - 60, y + GameCore.fontHeight);
    }

	/**
	 * Draws image "jd" through two clips. First it fills a 142 by 11 window at (x, y). Then,
	 * inside a 124 by 6 window at (x+9, y+2), it draws the same image 9 pixels higher and shifted
	 * right by count - 18. At count 60 that copy starts at x+42, so the visible part moves with
	 * count.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int count) {
        g.setClip(x, y, 142, 11);
        g.drawImage(GameCore.getCachedImage("jd"), x, y, 0);
        g.setClip(x+9, y+2, 124, 6);
        g.drawImage(GameCore.getCachedImage("jd"), x+2+count-20, y-11+2, 0);
	}

	/**
	 * Only effect 1 is ended here; the other effects end inside paint when their steps run out.
	 */
	public final void updateState() {
		// 动画完成
		if (this.effectType == 1) {
			this.active = false;
		}
	}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ly");
    }

    public static void staticSuperCleaningRoutine() {}
}
