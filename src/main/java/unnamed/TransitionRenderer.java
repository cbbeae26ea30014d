/*
 * Draws full-screen transition effects and a loading screen. startPhase or startPhaseFlagged picks
 * a phase, resets its state and sets active. paint then draws the frame that matches the current
 * phase and frame, and clears active when the sequence ends. Apart from the jumps in phases 0 and
 * 5, paint never advances frame itself. Phase 1 never ends on its own and needs stop() to end it.
 * The loading and finished screens share GameCore2.toastTimer, which drawProgressBar turns into
 * the bar's offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransitionRenderer {
   public int width = 240;
   public int height = 320;
   public int phase;
   public int frame;
   public ItemList4 textPanel;
   public Icon icon;
   /**
    * Each wipe band is tileSize thick. At the default speed of 5 it is fully covered after 30/5 =
    * 6 frames of its own delay.
    */
   public int tileSize = 30;
   /**
    * Only phases 2 to 4 read this flag. When it is true, every frame from 10 on shows a black
    * screen with the progress bar instead of the reverse wipe.
    */
   private boolean finished;
   public int speed = 5;
   public boolean active;

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("m");
   }

   /**
    * Ignored while GameCore2.sceneController.mode is 1, so a running transition cannot be
    * restarted in that mode. startPhaseFlagged has the same guard.
    */
   public final void startPhase(int phase, int frame) {
      if (GameCore2.sceneController.mode != 1) {
         this.phase = phase;
         this.frame = frame;
         this.finished = false;
         this.active = true;
      }

   }

   public final void startPhaseFlagged(int phase, boolean finished) {
      if (GameCore2.sceneController.mode != 1) {
         this.phase = phase;
         this.frame = 0;
         this.finished = finished;
         this.active = true;
      }

   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0);
      // The clip and the black colour set above carry into every case. The wipe phases fill with
      // black without setting the colour again.
      switch (this.phase) {
         case 0:
            // Frame 0 jumps straight to 10 after one black fill. Frame 10 itself draws nothing.
            // Frames 11 to 13 step through the tiled images, and any later frame deactivates.
            if (this.frame == 0) {
               this.frame = 10;
               g.setColor(0);
               g.fillRect(0, 0, this.width, this.height);
               return;
            }

            if (this.frame - 10 == 1) {
               GameCore2.instance.fillTiled(g, "tou7", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame - 10 == 2) {
               GameCore2.instance.fillTiled(g, "tou5", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame - 10 == 3) {
               GameCore2.instance.fillTiled(g, "tou3", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame - 10 > 3) {
               this.active = false;
            }
            return;
         case 1:
            if (this.frame == 0) {
               GameCore2.instance.fillTiled(g, "tou3", 0, 0, this.width, this.height);
               return;
            }

            // Frames 0 to 2 play the tiled images in the reverse order of phase 0. Frame 3 builds
            // the loading screen once, and every later frame redraws it.
            if (this.frame == 1) {
               GameCore2.instance.fillTiled(g, "tou5", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 2) {
               GameCore2.instance.fillTiled(g, "tou7", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 3) {
               g.setColor(0);
               g.fillRect(0, 0, this.width, this.height);
               GameCore2.toastTimer = 60;
               int parity;
               // frameCounter % 2 is -1, 0 or 1, and the abs picks icon 209 or 210.
               this.icon = Actor1.iconOf(209 + ((parity = GameCore2.frameCounter % 2) > 0 ? parity : -parity));
               int count;
               String tip;
               // A random-looking tip is taken from extraList only when that list is non-empty and
               // no menu is open. For example, count 5 with frameCounter 13 picks entry 3.
               // Otherwise the fixed fallback string is used.
               if ((count = GameCore2.instance.extraList.size()) > 0 && GameCore2.sceneController.activeMenus.size() == 0) {
                  tip = (String)GameCore2.instance.extraList.elementAt(GameCore2.frameCounter % count);
               } else {
                  tip = "按17进入的神秘商店里有很多好东西";
               }

               this.textPanel = new ItemList4(57, this.height - 20);
               int pos = 0;

               // Relies on layout returning the index after each wrapped segment. Segments are
               // appended until the whole tip is consumed.
               while(pos < tip.length()) {
                  TextSegment segment;
                  pos = (segment = new TextSegment()).layout(tip, pos, 120, '9', '9');
                  this.textPanel.append(segment);
               }

               return;
            }

            this.drawBackdrop(g);
            GameCore2.drawCounter(g, this.frame, this.icon);
            drawProgressBar(g, 49, this.height - 70, GameCore2.toastTimer);
            return;
         case 2:
            // Column i starts i frames late and grows to min((frame-i)*speed, tileSize). At frame
            // 4, column 1 is 15 wide. 240/30+1 = 9 columns cover the width.
            if (this.frame < 10) {
               for(int i = 0; i < this.width / this.tileSize + 1; ++i) {
                  if (this.frame - i > 0) {
                     g.fillRect(i * this.tileSize, 0, (this.frame - i) * this.speed < this.tileSize ? (this.frame - i) * this.speed : this.tileSize, this.height);
                  }
               }
            } else {
               if (this.finished) {
                  g.fillRect(0, 0, this.width, this.height);
                  if (GameCore2.toastTimer == -1) {
                     GameCore2.toastTimer = 60;
                  }

                  drawProgressBar(g, 49, this.height - 70, GameCore2.toastTimer);
                  return;
               }

               for(int i = 0; i < this.width / this.tileSize + 1; ++i) {
                  // In the reverse wipe, column i moves right by (frame-10-i)*speed while
                  // shrinking by the same amount. Frame 15, column 2: x = 60+15 = 75, width 15.
                  // Negative offsets in early frames widen later columns to cover the gap.
                  g.fillRect(i * this.tileSize + (this.frame - 10 - i) * this.speed, 0, this.tileSize - (this.frame - 10 - i) * this.speed < 0 ? 0 : this.tileSize - (this.frame - 10 - i) * this.speed, this.height);
               }
            }

            // Frame 20 is the cut-off. By then a band that started late may still be partly drawn.
            if (this.frame >= 20) {
               this.active = false;
            }
            break;
         case 3:
            if (this.frame < 10) {
               // Same as phase 2 with rows instead of columns. 320/30+1 = 11 rows.
               for(int i = 0; i < this.height / this.tileSize + 1; ++i) {
                  if (this.frame - i > 0) {
                     g.fillRect(0, i * this.tileSize, this.width, (this.frame - i) * this.speed < this.tileSize ? (this.frame - i) * this.speed : this.tileSize);
                  }
               }
            } else {
               if (this.finished) {
                  g.fillRect(0, 0, this.width, this.height);
                  if (GameCore2.toastTimer == -1) {
                     GameCore2.toastTimer = 60;
                  }

                  drawProgressBar(g, 49, this.height - 70, GameCore2.toastTimer);
                  return;
               }

               for(int i = 0; i < this.height / this.tileSize + 1; ++i) {
                  g.fillRect(0, i * this.tileSize + (this.frame - 10 - i) * this.speed, this.width, this.tileSize - (this.frame - 10 - i) * this.speed < 0 ? 0 : this.tileSize - (this.frame - 10 - i) * this.speed);
               }
            }

            if (this.frame >= 20) {
               this.active = false;
            }
            break;
         case 4:
            if (this.frame < 10) {
               // Bands open outward from the vertical middle, one above and one below it. The
               // upper band grows upward from its lower edge. Frame 3, i=0: upper y = 160-15 =
               // 145, lower y = 160, both 15 tall. 320/30/2+1 = 6 band pairs.
               for(int i = 0; i < this.height / this.tileSize / 2 + 1; ++i) {
                  if ((this.frame - i) * this.speed > 0) {
                     g.fillRect(0, this.height / 2 - i * this.tileSize - (this.tileSize - (this.tileSize - (this.frame - i) * this.speed < 0 ? 0 : this.tileSize - (this.frame - i) * this.speed)), this.width, (this.frame - i) * this.speed < this.tileSize ? (this.frame - i) * this.speed : this.tileSize);
                     g.fillRect(0, this.height / 2 + i * this.tileSize, this.width, (this.frame - i) * this.speed < this.tileSize ? (this.frame - i) * this.speed : this.tileSize);
                  }
               }
            } else {
               if (this.finished) {
                  g.fillRect(0, 0, this.width, this.height);
                  if (GameCore2.toastTimer == -1) {
                     GameCore2.toastTimer = 60;
                  }

                  drawProgressBar(g, 49, this.height - 70, GameCore2.toastTimer);
                  return;
               }

               for(int i = 0; i < this.height / this.tileSize / 2 + 1; ++i) {
                  // The reverse wipe shifts both bands down by (frame-10-i)*speed while shrinking
                  // them. The upper band's y also subtracts its remaining height, keeping it
                  // anchored above h/2 - i*tileSize.
                  g.fillRect(0, this.height / 2 - i * this.tileSize + (this.frame - 10 - i) * this.speed - (this.tileSize - (this.tileSize - (this.frame - 10 - i) * this.speed < 0 ? 0 : this.tileSize - (this.frame - 10 - i) * this.speed)), this.width, this.tileSize - (this.frame - 10 - i) * this.speed < 0 ? 0 : this.tileSize - (this.frame - 10 - i) * this.speed);
                  g.fillRect(0, this.height / 2 + i * this.tileSize + (this.frame - 10 - i) * this.speed, this.width, this.tileSize - (this.frame - 10 - i) * this.speed < 0 ? 0 : this.tileSize - (this.frame - 10 - i) * this.speed);
               }
            }

            if (this.frame >= 20) {
               this.active = false;
            }
            break;
         case 5:
            // Frame 0 is moved to 6 and drawn in the same call. The sequence runs three images in,
            // frames 9 and 10 black, the same images back out, and anything past 13 deactivates.
            if (this.frame == 0) {
               this.frame = 6;
            }

            if (this.frame == 6) {
               GameCore2.instance.fillTiled(g, "tou3", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 7) {
               GameCore2.instance.fillTiled(g, "tou5", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 8) {
               GameCore2.instance.fillTiled(g, "tou7", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 9 || this.frame == 10) {
               g.setColor(0);
               g.fillRect(0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 11) {
               GameCore2.instance.fillTiled(g, "tou7", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 12) {
               GameCore2.instance.fillTiled(g, "tou5", 0, 0, this.width, this.height);
               return;
            }

            if (this.frame == 13) {
               GameCore2.instance.fillTiled(g, "tou3", 0, 0, this.width, this.height);
               return;
            }

            this.active = false;
            break;
      }

   }

   private void drawBackdrop(Graphics g) {
      int width = this.width;
      int height = this.height;
      g.setClip(0, 0, width, height);
      // The 128x141 panel is centred horizontally and placed a third of the way down: (240-128)/2
      // = 56, (320-141)/3 = 59.
      int left = (width - 128) / 2;
      int top = (height - 141) / 3;
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(16560128);
      // The outer border, inner border and image frame are drawn before the panel so the panel
      // sits on top of them.
      Tokenizer.drawFrame(g, 0, 0, width - 1, height - 1, 24, 24);
      g.setColor(7879168);
      Tokenizer.drawFrame(g, 1, 1, width - 3, height - 3, 23, 23);
      Tokenizer.drawImageFrame(g, GameCore2.getCachedImage("rect"), 0, 0, width, height);
      g.setColor(16560128);
      Tokenizer.drawFrame(g, left, top, 127, 140, 1, 1);
      g.setColor(8947074);
      Tokenizer.drawFrame(g, left + 1, top + 1, 125, 138, 1, 1);
      g.setColor(723208);
      Tokenizer.drawFrame(g, left + 2, top + 2, 123, 136, 1, 1);
      g.setColor(3547672);
      g.fillRect(left + 3, top + 3, 123, 136);
      Tokenizer.drawImageFrame(g, GameCore2.getCachedImage("rect2"), left + 2, top + 2, 125, 138);
      this.drawHint(g, top + 10);
   }

   private void drawHint(Graphics g, int y) {
      g.setFont(GameCore2.font);
      g.setColor(16777215);
      // Anchor 17 is Graphics.TOP | HCENTER, centring the heading at the middle of the screen.
      g.drawString("小提示：", this.width / 2, y, 17);
      if (this.textPanel != null) {
         // The panel is still null until phase 1 reaches frame 3, so only the heading is drawn
         // before that.
         this.textPanel.paint(g, this.width / 2 - 60, y + GameCore2.fontHeight);
      }

   }

   /**
    * The first draw shows the bar image whole inside 142x11. The second draw clips to the 124x6
    * inner area and redraws the same image 9 pixels higher and progress-18 pixels right. For
    * progress 60, that puts the image at x+42.
    */
   public static void drawProgressBar(Graphics g, int x, int y, int progress) {
      g.setClip(x, y, 142, 11);
      g.drawImage(GameCore2.getCachedImage("jd"), x, y, 0);
      g.setClip(x + 9, y + 2, 124, 6);
      g.drawImage(GameCore2.getCachedImage("jd"), x + 2 + progress - 20, y - 11 + 2, 0);
   }

   /**
    * Only phase 1 needs this, because every other phase clears active itself inside paint.
    */
   public final void stop() {
      if (this.phase == 1) {
         this.active = false;
      }

   }

   public static void staticSuperCleaningRoutine() {
   }

   static {
      // Reports this class to MultiME.classLoaded as "m" when the class initialises.
      staticClinitSuperClone();
   }
}
