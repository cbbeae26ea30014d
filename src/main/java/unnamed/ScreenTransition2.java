package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ScreenTransition2 {
	public int speed;
	
	public int transitionType;

	public int width;

	public int height;

	public int tileSize;

	public int step;

	public boolean active;

	private boolean finished;

	public FrameSet2 icon;

	public ItemList textBox;

	static {
		MultiME.classLoaded("es");
	}

	public ScreenTransition2() {
		width = 240;
		height = 320;
		tileSize = 30;

		speed = 5;
	}

	public final void startTransition(int type, int delay) {
		if (GameCanvas2.touchController.mode == 1) {
			return;
		}
		transitionType = type;
		step = delay;
		finished = false;
		active = true;
	}

	public final void startPhaseFlagged(int type, boolean completed) {
		if (GameCanvas2.touchController.mode == 1) {
			return;
		}
		transitionType = type;
		step = 0;
		finished = completed;
		active = true;
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		switch (transitionType) {
		case 1:
			if (step == 0) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou3", 0, 0, width, height);
			} else if (step == 1) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou5", 0, 0, width, height);
			} else if (step == 2) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou7", 0, 0, width, height);
			} else if (step == 3) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);

				GameCanvas2.notifyTimer = 60;
				int saying = GameCanvas2.tick % 2;
				icon = Character
						.frameSet(209 + (saying > 0 ? saying : (-saying)));

				String txt = null;
				if ((GameCanvas2.instance.pendingCmds.size() > 0)
						&& (GameCanvas2.touchController.menuStack.size() == 0)) {
					txt = (String) GameCanvas2.instance.pendingCmds
							.elementAt(GameCanvas2.tick
									% GameCanvas2.instance.pendingCmds.size());
				} else {
					txt = "按17进入的神秘商店里有很多好东西";
				}
				textBox = new ItemList(57, height - 20);
				int txtIndex = 0;
				while (txtIndex < txt.length()) {
					MenuItem2 item = new MenuItem2();
					txtIndex = item.layout(txt, txtIndex, 120, '9', '9');
					textBox.append(item);
				}

				return;
			} else {
				paintBackground(graphics);
				GameCanvas2.drawProgressIcon(graphics, step, icon);
				paintProgressBar(graphics, 49, height - 70,
						GameCanvas2.notifyTimer);
				return;
			}
			return;
		case 2:
			if (step < 10) {
				for (int ix = 0; ix < ((width / tileSize) + 1); ix++) {
					if ((step - ix) > 0) {
						graphics.fillRect(ix * tileSize,
								0,
								(((step - ix) * speed) < tileSize) ? ((step - ix) * speed)
										: tileSize, height);
					}
				}
			} else {
				if (finished) {
					graphics.fillRect(0, 0, width, height);
					if (GameCanvas2.notifyTimer == -1) {
						GameCanvas2.notifyTimer = 60;
					}
					paintProgressBar(graphics, 49, height - 70,
							GameCanvas2.notifyTimer);
					return;
				} else {
					for (int ix = 0; ix < ((width / tileSize) + 1); ix++) {
						graphics.fillRect(
								ix * tileSize + ((step - 10 - ix) * speed),
								0,
								((tileSize - ((step - 10 - ix) * speed)) < 0 ? 0
										: (tileSize - ((step - 10 - ix) * speed))),
								height);
					}
				}
			}
			if (step >= 20) {
				active = false;
			}
			break;
		case 3:
			if (step < 10) {
				for (int iy = 0; iy < ((height / tileSize) + 1); iy++) {
					if ((step - iy) > 0) {
						graphics.fillRect(0, iy * tileSize, width,
								(((step - iy) * speed) < tileSize) ? ((step - iy) * speed)
										: tileSize);
					}
				}
			} else {
				if (finished) {
					graphics.fillRect(0, 0, width, height);
					if (GameCanvas2.notifyTimer == -1) {
						GameCanvas2.notifyTimer = 60;
					}
					paintProgressBar(graphics, 49, height - 70,
							GameCanvas2.notifyTimer);
					return;
				} else {
					for (int iy = 0; iy < ((height / tileSize) + 1); iy++) {
						graphics.fillRect(
								0,
								iy * tileSize + ((step - 10 - iy) * speed),
								width,
								((tileSize - ((step - 10 - iy) * speed)) < 0 ? 0
										: (tileSize - ((step - 10 - iy) * speed))));
					}
				}
			}
			if (step >= 20) {
				active = false;
			}
			break;
		case 4:
			if (step < 10) {
				for (int ix = 0; ix < (((height / tileSize) / 2) + 1); ix++) {
					if (((step - ix) * speed) > 0) {
						graphics.fillRect(
								0,
								height / 2
										- ix
										* tileSize
										- (tileSize - (((tileSize - ((step - ix) * speed)) < 0) ? 0
												: (tileSize - ((step - ix) * speed)))),
								width,
								(((step - ix) * speed) < tileSize) ? ((step - ix) * speed)
										: tileSize);
						graphics.fillRect(
								0,
								height / 2 + ix * tileSize,
								width,
								(((step - ix) * speed) < tileSize) ? ((step - ix) * speed)
										: tileSize);
					}
				}
			} else {
				if (finished) {
					graphics.fillRect(0, 0, width, height);
					if (GameCanvas2.notifyTimer == -1) {
						GameCanvas2.notifyTimer = 60;
					}
					paintProgressBar(graphics, 49, height - 70,
							GameCanvas2.notifyTimer);
					return;
				} else {
					for (int ix = 0; ix < (((height / tileSize) / 2) + 1); ix++) {
						graphics.fillRect(
								0,
								height
										/ 2
										- ix
										* tileSize
										+ ((step - 10 - ix) * speed)
										- (tileSize - (((tileSize - ((step - 10 - ix) * speed)) < 0) ? 0
												: (tileSize - ((step - 10 - ix) * speed)))),
								width,
								((tileSize - ((step - 10 - ix) * speed)) < 0 ? 0
										: (tileSize - ((step - 10 - ix) * speed))));
						graphics.fillRect(
								0,
								height / 2 + ix * tileSize
										+ ((step - 10 - ix) * speed),
								width,
								((tileSize - ((step - 10 - ix) * speed)) < 0 ? 0
										: (tileSize - ((step - 10 - ix) * speed))));
					}
				}
			}
			if (step >= 20) {
				active = false;
			}
			break;
		case 0:
			if (step == 0) {
				step = 10;
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);
			} else if ((step - 10) == 1) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou7", 0, 0, width, height);
			} else if ((step - 10) == 2) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou5", 0, 0, width, height);
			} else if ((step - 10) == 3) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou3", 0, 0, width, height);
			} else if ((step - 10) > 3) {
				active = false;
			}
			break;
		case 5:
			if (step == 0) {
				step = 6;
			}
			if (step == 6) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou3", 0, 0, width, height);
			} else if (step == 7) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou5", 0, 0, width, height);
			} else if (step == 8) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou7", 0, 0, width, height);
			} else if ((step == 9) || (step == 10)) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);
			} else if (step == 11) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou7", 0, 0, width, height);
			} else if (step == 12) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou5", 0, 0, width, height);
			} else if (step == 13) {
				GameCanvas2 canvas =  GameCanvas2.instance;
				canvas.drawTiledBar(graphics, "tou3", 0, 0, width, height);
			} else {
				active = false;
			}
			break;
    }
	}

    private void paintBackground(Graphics graphics) {
        int screenWidth = width;
        int screenHeight = height;
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int msgPageX = (screenWidth - 128) / 2;
        int msgPageY = (screenHeight - 141) / 3;

        // Draw the screen border and the hint panel.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFCB000);
        Tokenizer2.drawBorder(graphics, 0, 0, screenWidth - 1, screenHeight - 1, 24, 24);
        graphics.setColor(0x783A00);
        Tokenizer2.drawBorder(graphics, 1, 1, screenWidth - 2 - 1, screenHeight - 2 - 1, 23, 23);
        Tokenizer2.drawCorners(graphics, GameCanvas2.getCachedImage("rect"),
                        0, 0, screenWidth, screenHeight);

        graphics.setColor(0xFCB000);
        Tokenizer2.drawBorder(graphics, msgPageX, msgPageY, 127, 140,
                        1, 1);
        graphics.setColor(0x888582);
        Tokenizer2.drawBorder(graphics, msgPageX + 1, msgPageY + 1, 125, 138,
                        1, 1);
        graphics.setColor(0x0B0908);
        Tokenizer2.drawBorder(graphics, msgPageX + 2, msgPageY + 2, 123, 136,
                        1, 1);
        graphics.setColor(0x362218);
        graphics.fillRect(msgPageX + 3, msgPageY + 3, 123, 136);
        Tokenizer2.drawCorners(graphics, GameCanvas2.getCachedImage("rect2"),
                        msgPageX + 2, msgPageY + 2, 125, 138);

        paintHint(graphics, msgPageY + 10);
    }

    private void paintHint(Graphics graphics, int y) {
    	graphics.setFont(GameCanvas2.font);
    	graphics.setColor(0xFFFFFF);
    	graphics.drawString("小提示：", width / 2, y, Graphics.HCENTER
    			| Graphics.TOP);
    	if (textBox != null) {
    		textBox.drawItems(graphics, width / 2 - 60, y
    				+ GameCanvas2.fontHeight);
    	}
    }

    public static void paintProgressBar(Graphics graphics, int x, int y,
            int progress) {
        graphics.setClip(x, y, 127 + 15, 11);

        // Draw perimeter
        graphics.drawImage(GameCanvas2.getCachedImage("jd"), x, y, 0);

        // Draw progress bar
        graphics.setClip(x + 9, y + 2, 127 - 3, 9 - 3);
        graphics.drawImage(GameCanvas2.getCachedImage("jd"), x + 2 + progress - 20, y - 11 + 2, 0);
    }

	public final void deactivate() {
		if (transitionType ==  1) {
			active = false;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("es");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
