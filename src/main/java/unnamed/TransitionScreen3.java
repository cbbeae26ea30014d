/*
 * Draws full-screen transition effects into a 240x320 area, one frame per paint call, based on the
 * public mode and step. startScene and startPhaseFlagged set mode, step and holdEnd and raise
 * active, unless MainCanvas5.world.viewMode is 1. paint then draws the frame for the current step
 * and clears active once the effect is over. paint changes step itself only in modes 0 and 5. Mode
 * 1 never clears active in paint, so it needs endScene. Several modes also share static state in
 * MainCanvas5, such as messageTimer, frameCount and the image cache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class TransitionScreen3 {

   /**
    * The drawing area used by every mode. The tile counts in modes 2 to 4 are worked out from
    * these values.
    */
   public int width;
   public int height;
   public SpriteSequence figure;
   public RowList textBox;
   public int mode;
   public int step;
   public boolean active;
   /**
    * Each step widens a stripe by speed pixels, up to tileSize. With 30 and 5, a stripe fills
    * completely 6 steps after it starts.
    */
   public int tileSize;
   public int speed;
   /**
    * When set, modes 2 to 4 stop at step 10 or above on a solid black screen with a progress bar
    * and never clear active by themselves.
    */
   private boolean holdEnd;

   static {
      MultiME.classLoaded("po");
   }


   public TransitionScreen3() {
      this.width = 240;
      this.height = 320;
      this.tileSize = 30;
      this.speed = 5;
   }

   /**
    * Returns early when viewMode is 1, leaving any current effect as it was. Otherwise it starts
    * mode at the given step with holdEnd off.
    */
   public final void startScene(int mode, int step) {
      if(MainCanvas5.world.viewMode == 1) {
         return;
      }

      this.mode = mode;
      this.step = step;
      this.holdEnd = false;
      this.active = true;
   }

   /**
    * Always starts from step 0, so a startPhaseFlagged(0, ...) call gets the black first frame and
    * the jump to step 10 in mode 0.
    */
   public final void startPhaseFlagged(int mode, boolean holdEnd) {
      if(MainCanvas5.world.viewMode == 1) {
         return;
      }

      this.mode = mode;
      this.step = 0;
      this.holdEnd = holdEnd;
      this.active = true;
   }

   /**
    * Sets the clip to the full area and the colour to black before each mode, because the stripe
    * modes draw with that colour and never set it again.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0);
      switch(this.mode) {
      case 0:
         // Mode 0 fills black at step 0 and jumps step to 10. Steps 11, 12 and 13 tile "tou7",
         // "tou5" and "tou3", steps 1 to 10 draw nothing, and any step above 13 breaks out to
         // clear active.
         if(this.step == 0) {
            this.step = 10;
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            return;
         }

         if(this.step - 10 == 1) {
            MainCanvas5.instance.drawTiledImage(g, "tou7", 0, 0, this.width, this.height);
            return;
         } else if(this.step - 10 == 2) {
            MainCanvas5.instance.drawTiledImage(g, "tou5", 0, 0, this.width, this.height);
            return;
         } else if(this.step - 10 == 3) {
            MainCanvas5.instance.drawTiledImage(g, "tou3", 0, 0, this.width, this.height);
            return;
         }

         if(this.step - 10 > 3) {
            break;
         }

         return;
      case 1:
         // Mode 1 tiles "tou3", "tou5" and "tou7" at steps 0 to 2. Step 3 builds the tip screen
         // once, and every later step redraws it.
         if(this.step == 0) {
            MainCanvas5.instance.drawTiledImage(g, "tou3", 0, 0, this.width, this.height);
            return;
         }

         if(this.step == 1) {
            MainCanvas5.instance.drawTiledImage(g, "tou5", 0, 0, this.width, this.height);
            return;
         }

         if(this.step == 2) {
            MainCanvas5.instance.drawTiledImage(g, "tou7", 0, 0, this.width, this.height);
            return;
         }

         if(this.step == 3) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            MainCanvas5.messageTimer = 60;
            int value;
            // The absolute value keeps the index at 209 or 210 even if frameCount is negative.
            this.figure = Actor.getSprite(209 + ((value = MainCanvas5.frameCount % 2) > 0?value:-value));
            String tip;
            // A queued tip is picked by frameCount modulo the queue size, and only while no
            // dialogs are open. Otherwise the fixed fallback string is used.
            if((value = MainCanvas5.instance.spareQueue.size()) > 0 && MainCanvas5.world.dialogs.size() == 0) {
               tip = (String)MainCanvas5.instance.spareQueue.elementAt(MainCanvas5.frameCount % value);
            } else {
               tip = "按17进入的神秘商店里有很多好东西";
            }

            this.textBox = new RowList(57, this.height - 20);
            int offset = 0;

            // MenuItem6.setText returns the offset where the next line starts, so the loop ends
            // only if each call moves past the offset it was given. The width of 120 matches the
            // 60-pixel shift left of centre in drawCaption.
            while(offset < tip.length()) {
               MenuItem6 line;
               offset = (line = new MenuItem6()).setText(tip, offset, 120, '9', '9');
               this.textBox.append(line);
            }

            return;
         }

         // From step 4 on, this draws the tip box, then the sprite frame chosen by step, then a
         // progress bar that reads messageTimer.
         this.drawBackground(g);
         MainCanvas5.drawSpriteAt(g, this.step, this.figure);
         drawProgressBar(g, 49, this.height - 70, MainCanvas5.messageTimer);
         return;
      case 2:
         int index;
         // Closing wipe: with 240/30+1 = 9 columns, column i is (step-i)*speed wide, capped at
         // tileSize. At step 3 this gives widths 15, 10 and 5 for columns 0 to 2.
         if(this.step < 10) {
            for(index = 0; index < this.width / this.tileSize + 1; ++index) {
               if(this.step - index > 0) {
                  g.fillRect(index * this.tileSize, 0, (this.step - index) * this.speed < this.tileSize?(this.step - index) * this.speed:this.tileSize, this.height);
               }
            }
         } else {
            // Once active is set, only this branch of paint keeps messageTimer running. It
            // restarts at 60 when it reads -1.
            if(this.holdEnd) {
               g.fillRect(0, 0, this.width, this.height);
               if(MainCanvas5.messageTimer == -1) {
                  MainCanvas5.messageTimer = 60;
               }

               drawProgressBar(g, 49, this.height - 70, MainCanvas5.messageTimer);
               return;
            }

            // Opening wipe: each column is pushed right and narrowed by (step-10-i)*speed, clamped
            // at 0 wide. At step 12, column 0 starts at x 10 with width 20.
            for(index = 0; index < this.width / this.tileSize + 1; ++index) {
               g.fillRect(index * this.tileSize + (this.step - 10 - index) * this.speed, 0, this.tileSize - (this.step - 10 - index) * this.speed < 0?0:this.tileSize - (this.step - 10 - index) * this.speed, this.height);
            }
         }

         // Step 20 is the end: column 0 has shrunk to 0 by then (30 minus 10*5 clamped).
         if(this.step >= 20) {
            this.active = false;
            return;
         }

         return;
      case 3:
         // Same as mode 2, but with rows: 320/30+1 = 11 horizontal stripes.
         if(this.step < 10) {
            for(index = 0; index < this.height / this.tileSize + 1; ++index) {
               if(this.step - index > 0) {
                  g.fillRect(0, index * this.tileSize, this.width, (this.step - index) * this.speed < this.tileSize?(this.step - index) * this.speed:this.tileSize);
               }
            }
         } else {
            if(this.holdEnd) {
               g.fillRect(0, 0, this.width, this.height);
               if(MainCanvas5.messageTimer == -1) {
                  MainCanvas5.messageTimer = 60;
               }

               drawProgressBar(g, 49, this.height - 70, MainCanvas5.messageTimer);
               return;
            }

            for(index = 0; index < this.height / this.tileSize + 1; ++index) {
               g.fillRect(0, index * this.tileSize + (this.step - 10 - index) * this.speed, this.width, this.tileSize - (this.step - 10 - index) * this.speed < 0?0:this.tileSize - (this.step - 10 - index) * this.speed);
            }
         }

         if(this.step >= 20) {
            this.active = false;
            return;
         }

         return;
      case 4:
         if(this.step < 10) {
            // Mode 4 grows band pairs out from the middle, with 320/30/2+1 = 6 pairs.
            for(index = 0; index < this.height / this.tileSize / 2 + 1; ++index) {
               if((this.step - index) * this.speed > 0) {
                  // The upper band is raised by its own height, so its bottom edge stays at
                  // height/2 - i*tileSize. At step 2, band 0 covers y 150 to 160, and its lower
                  // twin covers y 160 to 170.
                  g.fillRect(0, this.height / 2 - index * this.tileSize - (this.tileSize - (this.tileSize - (this.step - index) * this.speed < 0?0:this.tileSize - (this.step - index) * this.speed)), this.width, (this.step - index) * this.speed < this.tileSize?(this.step - index) * this.speed:this.tileSize);
                  g.fillRect(0, this.height / 2 + index * this.tileSize, this.width, (this.step - index) * this.speed < this.tileSize?(this.step - index) * this.speed:this.tileSize);
               }
            }
         } else {
            if(this.holdEnd) {
               g.fillRect(0, 0, this.width, this.height);
               if(MainCanvas5.messageTimer == -1) {
                  MainCanvas5.messageTimer = 60;
               }

               drawProgressBar(g, 49, this.height - 70, MainCanvas5.messageTimer);
               return;
            }

            for(index = 0; index < this.height / this.tileSize / 2 + 1; ++index) {
               // Opening: each pair moves down by (step-10-i)*speed and shrinks by the same
               // amount, clamped at 0.
               g.fillRect(0, this.height / 2 - index * this.tileSize + (this.step - 10 - index) * this.speed - (this.tileSize - (this.tileSize - (this.step - 10 - index) * this.speed < 0?0:this.tileSize - (this.step - 10 - index) * this.speed)), this.width, this.tileSize - (this.step - 10 - index) * this.speed < 0?0:this.tileSize - (this.step - 10 - index) * this.speed);
               g.fillRect(0, this.height / 2 + index * this.tileSize + (this.step - 10 - index) * this.speed, this.width, this.tileSize - (this.step - 10 - index) * this.speed < 0?0:this.tileSize - (this.step - 10 - index) * this.speed);
            }
         }

         if(this.step >= 20) {
            this.active = false;
            return;
         }

         return;
      case 5:
         // Mode 5 maps step 0 to 6. Steps 6 to 13 run "tou3", "tou5" and "tou7", then black for
         // two steps, then the same images in reverse.
         if(this.step == 0) {
            this.step = 6;
         }

         if(this.step == 6) {
            MainCanvas5.instance.drawTiledImage(g, "tou3", 0, 0, this.width, this.height);
            return;
         } else if(this.step == 7) {
            MainCanvas5.instance.drawTiledImage(g, "tou5", 0, 0, this.width, this.height);
            return;
         } else if(this.step == 8) {
            MainCanvas5.instance.drawTiledImage(g, "tou7", 0, 0, this.width, this.height);
            return;
         } else if(this.step == 9 || this.step == 10) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            return;
         } else if(this.step == 11) {
            MainCanvas5.instance.drawTiledImage(g, "tou7", 0, 0, this.width, this.height);
            return;
         } else if(this.step == 12) {
            MainCanvas5.instance.drawTiledImage(g, "tou5", 0, 0, this.width, this.height);
            return;
         } else if(this.step == 13) {
            MainCanvas5.instance.drawTiledImage(g, "tou3", 0, 0, this.width, this.height);
            return;
         }
         // Any other step, including 1 to 5 and anything above 13, falls through to clear active.
         break;
      default:
         return;
      }

      // This is reached only from the breaks in modes 0 and 5.
      this.active = false;
   }

   private void drawBackground(Graphics g) {
      int w = this.width;
      int h = this.height;
      g.setClip(0, 0, w, h);
      // Centres the 128x141 tip box horizontally and places it at one third of the free height. At
      // 240x320 that gives boxX 56 and boxY 59.
      int boxX = (w - 128) / 2;
      int boxY = (h - 141) / 3;
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      g.setColor(16560128);
      Tokenizer4.drawFrame(g, 0, 0, w - 1, h - 1, 24, 24);
      g.setColor(7879168);
      Tokenizer4.drawFrame(g, 1, 1, w - 3, h - 3, 23, 23);
      Tokenizer4.drawImageFrame(g, MainCanvas5.getCachedImage("rect"), 0, 0, w, h);
      g.setColor(16560128);
      Tokenizer4.drawFrame(g, boxX, boxY, 127, 140, 1, 1);
      g.setColor(8947074);
      Tokenizer4.drawFrame(g, boxX + 1, boxY + 1, 125, 138, 1, 1);
      g.setColor(723208);
      Tokenizer4.drawFrame(g, boxX + 2, boxY + 2, 123, 136, 1, 1);
      g.setColor(3547672);
      g.fillRect(boxX + 3, boxY + 3, 123, 136);
      Tokenizer4.drawImageFrame(g, MainCanvas5.getCachedImage("rect2"), boxX + 2, boxY + 2, 125, 138);
      this.drawCaption(g, boxY + 10);
   }

   /**
    * Anchor 17 is Graphics.HCENTER|TOP. The text box is drawn only once mode 1 step 3 has built
    * it.
    */
   private void drawCaption(Graphics g, int y) {
      g.setFont(MainCanvas5.font);
      g.setColor(16777215);
      g.drawString("小提示：", this.width / 2, y, 17);
      if(this.textBox != null) {
         this.textBox.drawItems(g, this.width / 2 - 60, y + MainCanvas5.fontHeight);
      }

   }

   /**
    * Draws the "jd" image clipped to 142x11 as the frame. It then draws the same image again,
    * shifted so its rows from 11 down show in the 124x6 inner strip, moved sideways by progress-18
    * pixels.
    */
   public static void drawProgressBar(Graphics g, int x, int y, int progress) {
      g.setClip(x, y, 142, 11);
      g.drawImage(MainCanvas5.getCachedImage("jd"), x, y, 0);
      g.setClip(x + 9, y + 2, 124, 6);
      g.drawImage(MainCanvas5.getCachedImage("jd"), x + 2 + progress - 20, y - 11 + 2, 0);
   }

   /**
    * Has an effect only in mode 1, because that mode is the one paint never ends on its own.
    */
   public final void endScene() {
      if(this.mode == 1) {
         this.active = false;
      }

   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("po");
   }

   public static void staticSuperCleaningRoutine() {}
}
