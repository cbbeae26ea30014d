/*
 * Draws full-screen transition and loading screens on a 240x320 canvas, chosen by phase and
 * advanced frame by frame through step. A start method sets phase and step and raises active. Each
 * paint call draws the frame for the current step and, for most phases, clears active once step
 * runs past the last frame. Apart from jumping step away from 0 in phases 5 and 0, paint only
 * reads step, so the caller must advance it between frames. Phase 1 builds a hint panel and sprite
 * at step 3 and is ended by update rather than by paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransitionScreen2
{
	/**
	 * Screen size in pixels; every effect and the hint layout derive their coordinates from these
	 * two values.
	 */
	public int width = 240;
	public int height = 320;

	/**
	 * Set by both start methods; cleared by paint when a phase finishes, or by update for phase 1.
	 */
	public boolean active;

	public ItemList5 hintPanel;

	public int step;
	public int phase;
	public int tileSize;
	public int stripeSpeed;
	public SpriteAnimation2 effect;

	private boolean instant;

	public TransitionScreen2()
	{
		// With tileSize 30 and stripeSpeed 5, a stripe grows from 0 to full size in six steps, so
		// stripe i is full once step reaches i+6.
		this.tileSize = 30;
		this.stripeSpeed = 5;
	}

	public final void startPhase(int phase, int step)
	{
		// While chatMode is 1 the request is dropped, leaving phase, step and active as they were.
		if (MainCanvas4.controller.chatMode == 1) {
			return;
		}
		this.phase = phase;
		this.step = step;
		this.instant = false;
		this.active = true;
	}

	public final void startPhaseFlagged(int phase, boolean forceShow)
	{
		if (MainCanvas4.controller.chatMode == 1) {
			return;
		}
		this.phase = phase;
		this.step = 0;
		// forceShow only matters for phases 2, 3 and 4, which check instant once step reaches 10.
		this.instant = forceShow;
		this.active = true;
	}

	public final void paint(Graphics g)
	{
		// paintProgressBar leaves a narrow clip set behind, so each frame starts by restoring the
		// full-screen clip.
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);

		switch (this.phase)
		{
		case 5:
			// Phase 5 starts at 6: steps 6–8 show the three images, 9–10 are black, 11–13 show the
			// images in reverse, and any later step ends the transition.
			if (this.step == 0) {
				this.step = 6;
			}

			if (this.step == 6) {
				MainCanvas4.instance.drawTiled(g, "tou3", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 7) {
				MainCanvas4.instance.drawTiled(g, "tou5", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 8) {
				MainCanvas4.instance.drawTiled(g, "tou7", 0, 0, this.width, this.height);
				return;
			}
			if ((this.step == 9) || (this.step == 10)) {
				g.setColor(0);
				g.fillRect(0, 0, this.width, this.height);
				return;
			}
			if (this.step == 11) {
				MainCanvas4.instance.drawTiled(g, "tou7", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 12) {
				MainCanvas4.instance.drawTiled(g, "tou5", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 13) {
				MainCanvas4.instance.drawTiled(g, "tou3", 0, 0, this.width, this.height);
				return;
			}
			this.active = false;

			break;
		case 0:
			// Phase 0 jumps to 10 and shows black on this frame; steps 11–13 show the images and
			// anything above 13 ends it. Steps 1–9 pass the check below and draw nothing.
			if (this.step == 0) {
				this.step = 10;
				g.setColor(0);
				g.fillRect(0, 0, this.width, this.height);
				return;
			}
			if (this.step - 10 == 1) {
				MainCanvas4.instance.drawTiled(g, "tou7", 0, 0, this.width, this.height);
				return;
			}
			if (this.step - 10 == 2) {
				MainCanvas4.instance.drawTiled(g, "tou5", 0, 0, this.width, this.height);
				return;
			}
			if (this.step - 10 == 3) {
				MainCanvas4.instance.drawTiled(g, "tou3", 0, 0, this.width, this.height);
				return;
			}
			if (this.step - 10 <= 3)
				return;
			this.active = false;

			break;
		case 2:
			if (this.step < 10) {
				// One column per tile plus one for the remainder, so 240/30+1 gives 9 columns.
				// Column i starts once step exceeds i and widens by stripeSpeed per step up to
				// tileSize; for example, at step 4 column 1 is 15 px wide.
				for (int i = 0; i < this.width / this.tileSize + 1; i++) {
					if (this.step - i > 0) {
						g.fillRect(i * this.tileSize, 0, 
							(this.step - i) * this.stripeSpeed < this.tileSize ? (this.step - i) * this.stripeSpeed : this.tileSize, this.height);
					}
				}
			}
			else {
				if (this.instant) {
					g.fillRect(0, 0, this.width, this.height);
					// -1 marks the timer as unset; it is started at 60 only then, so later frames
					// do not reset it.
					if (MainCanvas4.messageTimer == -1) {
						MainCanvas4.messageTimer = 60;
					}

					// Returns before the step check, so in instant mode paint never clears active.
					paintProgressBar(g, 49, this.height - 70, MainCanvas4.messageTimer);
					return;
				}
				// Each column slides right by (step-10-i)*stripeSpeed and loses that much width,
				// floored at 0; at step 12, column 0 is drawn at x 10 with width 20. Columns whose
				// offset is still negative are drawn wider than a tile.
				for (int i = 0; i < this.width / this.tileSize + 1; i++) {
					g.fillRect(i * this.tileSize + (this.step - 10 - i) * this.stripeSpeed, 0, 
						this.tileSize - (this.step - 10 - i) * this.stripeSpeed < 0 ? 0 : this.tileSize - (this.step - 10 - i) * this.stripeSpeed, this.height);
				}
			}
			// Step 20 is the last frame drawn before active is cleared.
			if (this.step < 20)
				return;
			this.active = false;

			break;
		case 3:
			if (this.step < 10) {
				// The same sweep as phase 2 turned sideways, with rows instead of columns:
				// 320/30+1 gives 11 rows.
				for (int i = 0; i < this.height / this.tileSize + 1; i++) {
					if (this.step - i > 0) {
						g.fillRect(0, i * this.tileSize, this.width, 
							(this.step - i) * this.stripeSpeed < this.tileSize ? (this.step - i) * this.stripeSpeed : this.tileSize);
					}
				}
			}
			else {
				if (this.instant) {
					g.fillRect(0, 0, this.width, this.height);
					if (MainCanvas4.messageTimer == -1) {
						MainCanvas4.messageTimer = 60;
					}

					paintProgressBar(g, 49, this.height - 70, MainCanvas4.messageTimer);
					return;
				}
				for (int i = 0; i < this.height / this.tileSize + 1; i++) {
					g.fillRect(0, i * this.tileSize + (this.step - 10 - i) * this.stripeSpeed, this.width, 
						this.tileSize - (this.step - 10 - i) * this.stripeSpeed < 0 ? 0 : this.tileSize - (this.step - 10 - i) * this.stripeSpeed);
				}
			}
			if (this.step < 20)
				return;
			this.active = false;

			break;
		case 4:
			if (this.step < 10) {
				// Rows are counted out from the centre in both directions, giving 320/30/2+1 = 6
				// per half. For row i the upper band ends at height/2 - i*tileSize and grows
				// upward, while the lower band starts at height/2 + i*tileSize and grows downward.
				// At step 3, row 1 gives upper y 120 and lower y 190, both 10 px tall.
				for (int i = 0; i < this.height / this.tileSize / 2 + 1; i++) {
					if ((this.step - i) * this.stripeSpeed > 0) {
						g.fillRect(0, this.height / 2 - i * this.tileSize - (this.tileSize - (this.tileSize - (this.step - i) * this.stripeSpeed < 0 ? 0 : this.tileSize - (this.step - i) * this.stripeSpeed)), 
							this.width, 
							(this.step - i) * this.stripeSpeed < this.tileSize ? (this.step - i) * this.stripeSpeed : this.tileSize);
						g.fillRect(0, this.height / 2 + i * this.tileSize, this.width, 
							(this.step - i) * this.stripeSpeed < this.tileSize ? (this.step - i) * this.stripeSpeed : this.tileSize);
					}
				}
			}
			else {
				if (this.instant) {
					g.fillRect(0, 0, this.width, this.height);
					if (MainCanvas4.messageTimer == -1) {
						MainCanvas4.messageTimer = 60;
					}

					paintProgressBar(g, 49, this.height - 70, MainCanvas4.messageTimer);
					return;
				}
				// Both bands shrink to the floored height tileSize - (step-10-i)*stripeSpeed; at
				// step 13, row 1 is 20 px tall with the lower band at y 200.
				for (int i = 0; i < this.height / this.tileSize / 2 + 1; i++) {
					g.fillRect(0, this.height / 2 - i * this.tileSize + (this.step - 10 - i) * this.stripeSpeed - 
						(this.tileSize - (this.tileSize - (this.step - 10 - i) * this.stripeSpeed < 0 ? 0 : this.tileSize - (this.step - 10 - i) * this.stripeSpeed)), 
						this.width, 
						this.tileSize - (this.step - 10 - i) * this.stripeSpeed < 0 ? 0 : this.tileSize - (this.step - 10 - i) * this.stripeSpeed);
					g.fillRect(0, this.height / 2 + i * this.tileSize + (this.step - 10 - i) * this.stripeSpeed, this.width, 
						this.tileSize - (this.step - 10 - i) * this.stripeSpeed < 0 ? 0 : this.tileSize - (this.step - 10 - i) * this.stripeSpeed);
				}
			}
			if (this.step < 20)
				return;
			this.active = false;

			break;
		case 1:
			// Steps 0–2 show the three images, step 3 prepares the hint screen, and every later
			// step draws it; this phase never clears active here.
			if (this.step == 0) {
				MainCanvas4.instance.drawTiled(g, "tou3", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 1) {
				MainCanvas4.instance.drawTiled(g, "tou5", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 2) {
				MainCanvas4.instance.drawTiled(g, "tou7", 0, 0, this.width, this.height);
				return;
			}
			if (this.step == 3) {
				g.setColor(0);
				g.fillRect(0, 0, this.width, this.height);
				MainCanvas4.messageTimer = 60;

				// Java's % keeps the sign of frameCounter, so the result is made non-negative to
				// pick sprite 209 or 210.
				int selIndex = MainCanvas4.frameCounter % 2;
				if (selIndex <= 0) {
					selIndex = -selIndex;
				}
				this.effect = Actor5.findSprite(209 + selIndex);
				int count;
				String hint = null;
				// The fixed hint is used when imageList is empty or menuStack is not empty;
				// otherwise frameCounter picks one of the list's strings.
				if (((count = MainCanvas4.instance.imageList.size()) <= 0) || (MainCanvas4.controller.menuStack.size() != 0)) {
					hint = "按17进入的神秘商店里有很多好东西";
				}
				else {
					hint = (String)MainCanvas4.instance.imageList.elementAt(MainCanvas4.frameCounter % count);
				}

				this.hintPanel = new ItemList5(57, this.height - 20);
				int start = 0;
				// start takes setText's return value with width 120, so the loop ends only once
				// that value reaches the hint's length.
				while (start < hint.length()) {
					ListItem9 listItem = new ListItem9();
					start = listItem.setText(hint, start, 120, '9', '9');
					this.hintPanel.add(listItem);
				}

				return;
			}
			// step is passed on to drawProgress together with the sprite chosen at step 3.
			paintFrame(g);

			MainCanvas4.drawProgress(g, this.step, this.effect);
			paintProgressBar(g, 49, this.height - 70, MainCanvas4.messageTimer);

			break;
		}
	}

	private void paintFrame(Graphics g)
	{
		int width = this.width; int height = this.height;
		g.setClip(0, 0, width, height);

		// The 128x141 panel is centred across the screen and placed a third of the way down; at
		// 240x320 this gives x 56, y 59.
		int panelX = (width - 128) / 2;
		int panelY = (height - 141) / 3;

		g.setColor(0);
		g.fillRect(0, 0, width, height);

		g.setColor(16560128);
		TextUtil3.drawFrame(g, 0, 0, width - 1, height - 1, 24, 24);
		g.setColor(7879168);
		TextUtil3.drawFrame(g, 1, 1, width - 3, height - 3, 23, 23);

		TextUtil3.drawImageFrame(g, MainCanvas4.getCachedImage("rect"), 0, 0, width, height);

		g.setColor(16560128);
		TextUtil3.drawFrame(g, panelX, panelY, 127, 140, 1, 1);
		g.setColor(8947074);
		TextUtil3.drawFrame(g, panelX + 1, panelY + 1, 125, 138, 1, 1);
		g.setColor(723208);
		TextUtil3.drawFrame(g, panelX + 2, panelY + 2, 123, 136, 1, 1);
		g.setColor(3547672);
		g.fillRect(panelX + 3, panelY + 3, 123, 136);
		TextUtil3.drawImageFrame(g, MainCanvas4.getCachedImage("rect2"), panelX + 2, panelY + 2, 125, 138);

		paintHint(g, panelY + 10);
	}

	private void paintHint(Graphics g, int y)
	{
		g.setFont(MainCanvas4.font);
		g.setColor(16777215);
		// Anchor 17 is HCENTER|TOP, so the label is centred on screen. The items start 60 px left
		// of centre, matching the 120 width each line was split to.
		g.drawString("小提示：", this.width / 2, y, 17);
		if (this.hintPanel != null)
			this.hintPanel.paintItems(g, this.width / 2 - 60, y + MainCanvas4.fontHeight);
	}

	public static void paintProgressBar(Graphics g, int x, int y, int value)
	{
		// The first clip shows only the top 142x11 of the jd image as the bar's frame.
		g.setClip(x, y, 142, 11);
		g.drawImage(MainCanvas4.getCachedImage("jd"), x, y, 0);
		g.setClip(x + 9, y + 2, 124, 6);
		// The same image is drawn 9 px higher, so its lower part shows through the 124x6 inner
		// clip as the fill, and value slides it right: value 60 with x 49 places it at x 91. This
		// clip stays set after return.
		g.drawImage(MainCanvas4.getCachedImage("jd"), x + 2 + value - 20, y - 11 + 2, 0);
	}

	public final void update()
	{
		// Phase 1 has no end step in paint, so this is how it finishes.
		if (this.phase == 1)
			this.active = false;
	}

	static
	{
		// Reports the class load to MultiME under the tag "nt"; staticClinitSuperClone repeats the
		// same call.
		MultiME.classLoaded("nt");
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("nt");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
