/*
 * Runs one battle screen driven by server text commands and local input. Commands reach readByte,
 * which hands each string to handleCommand; that builds the shared static persons list, stores
 * skill, item and pet data, opens the menu or target cursor, and turns "<r>act" lines into
 * CommandRecord2 entries in actions. Each frame, draw plays those entries through runAction and
 * runMove, then paints actors, FloatingLabel effects, HP bars, speech bubbles and the menu or
 * countdown. Key presses in mapValue and taps in transform move menuIndex or targetIndex and send
 * the chosen command with MainCanvas2.sendCommand. The constructor must run before anything else,
 * since it creates persons and the grid sizes that the static helpers read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Instance fields hold the menu, target and turn state of one fight; the static fields are shared
 * with the static helpers parsePerson, drawNames, toScreenPos and findPerson, which have no
 * instance to read.
 */
public final class BattleScreen3 implements Renderable {
   /**
    * Set by "<r>pets" from the text after that prefix, or null when nothing follows; shown when
    * slot 1 of the pet menu is confirmed.
    */
   public String petSkillName;
   /**
    * Set by "<r>shut"; while true, key navigation jumps between slots 0 and 2 and never lands on
    * slot 1.
    */
   public boolean shutFlag = false;
   /**
    * True while the menu is choosing the pet's action; resetMenu sets and clears it, and draw then
    * shows the last label of each menuLabels row.
    */
   public boolean petMenuPending = false;
   /**
    * Compared with actor ids: matchesTarget type 6 wants this id, type 0 wants this id plus 3, and
    * a tap on the actor with this id counts as target type 6.
    */
   public int playerType;
   /**
    * Every combatant, in the order the "<r>person" commands arrived; targetIndex indexes into it.
    * Recreated by the constructor and set to null by staticSuperCleaningRoutine.
    */
   public static Vector persons;
   /**
    * -1 hides the menu; 0 to 4 picks a row of menuLabels and the highlighted slot in drawPortrait.
    * Key, tap and long-press input all change it.
    */
   public byte menuIndex;
   /**
    * Index into persons of the highlighted target; stored as a byte, so it reaches at most 127.
    */
   public byte targetIndex;
   /**
    * -1 when no target is being chosen; otherwise a target type as tested by matchesTarget, set by
    * the attack slot (type 2) or by "<r>select". clearTargets puts it back to -1.
    */
   public byte pendingType;
   /**
    * One row per menu slot, in slot order; rows 0 and 1 hold the player label then the pet label,
    * and the single-entry rows serve both modes because draw takes either index 0 or the row's
    * last index.
    */
   public String[][] menuLabels = new String[][]{{"普通攻击", "宠物攻击"}, {"使用技能", "宠物技能"}, {"使用物品"}, {"防御"}, {"逃跑"}};
   /**
    * Turns the HP bars on in draw; it is switched on whenever the menu or target cursor opens.
    */
   public boolean showHpBars;
   /**
    * Set by "<r>endfight"; once true, the round-end action no longer arms fadeTimer, so the menu
    * does not come back.
    */
   public boolean fightEnded;
   /**
    * From "<r>skill"; null when the command has no text after the prefix.
    */
   public String skillName;
   /**
    * From "<r>item"; null when nothing follows the prefix.
    */
   public String itemName;
   /**
    * Set by "<r>user" when the character after that prefix is '0'; when true, resetMenu always
    * reopens the menu in pet mode and confirming a target skips resetMenu.
    */
   public boolean userControlled;
   /**
    * Frames left before the menu reopens after a round; the round-end action sets 6, draw counts
    * it down and leaves -1 once it fires, and both 0 and -1 mean idle.
    */
   public byte fadeTimer;
   /**
    * Shown in the top header; raised by one at each round-end action of type '9'.
    */
   public byte roundNumber = 1;
   /**
    * Shown at the bottom of the screen; draw lowers it once every 10 ticks while it is 0 or more,
    * so 25 lasts about 250 ticks.
    */
   public int turnCountdown = 25;
   public Image background;
   /**
    * Queued CommandRecord2 entries; draw runs every entry each frame and removes those whose
    * runAction result is non-zero.
    */
   public Vector actions;
   /**
    * Live FloatingLabel objects; each one is removed on the frame its animate call returns true.
    */
   public Vector effects;
   /**
    * Command word plus a trailing space; the chosen target's id is appended when the target is
    * confirmed, as in "attack 12".
    */
   public String actionPrefix;
   public int screenWidth;
   public int screenHeight;
   /**
    * Digit from "<r>ownpet"; above zero, the confirm key drives the pet menu whenever
    * userControlled or petMenuPending is set.
    */
   public int ownPet;
   /**
    * These four images are loaded in the constructor and loaded again at the point of use if they
    * are null.
    */
   public Image autoImage;
   public Image saImage;
   public Image bloodImage;
   public Image fmenuImage;
   /**
    * Grid origin and cell size, set by the constructor: the screen is split into 22 by 26 cells
    * and the leftover pixels are shared equally on both sides.
    */
   public static int gridX;
   public static int gridY;
   public static int cellWidth;
   public static int cellHeight;
   /**
    * Cycles 0, 1, 2 each time '*' reaches mapValue; reset by the static initializer and by both
    * static routines.
    */
   public static byte modeIndex;

   static {
      // Reports the class as loaded to MultiME under "jv"; staticClinitSuperClone repeats the same
      // two steps.
      MultiME.classLoaded("jv");
      modeIndex = 0;
   }

   /**
    * Draws the five-slot action strip with its top-left at (x, y): the "tou7" background clipped
    * to 160 by 32, the fmenu sheet behind it, a highlight frame around the selected 32-pixel slot
    * and that slot's icon. Example with x 40 and slot 2: the frame's clip starts at 40 + 64 - 3 =
    * 101 and is 40 wide.
    */
   private void drawPortrait(Graphics g, int x, int y, int selectedIndex) {
      g.setClip(x, y, 160, 32);
      g.drawImage(MainCanvas2.getCachedImage("tou7"), x, y, 20);
      if (this.fmenuImage == null) {
         this.fmenuImage = MainCanvas2.loadImage("fmenu");
      }

      g.drawImage(this.fmenuImage, x - 40, y - 16, 20);
      g.setClip(0, 0, 240, 320);
      g.setClip(x + selectedIndex * 32 - 3, y - 3, 40, 40);
      g.drawImage(this.fmenuImage, x + selectedIndex * 32 - 3, y - 16, 0);
      g.setClip(x + selectedIndex * 32 + 4, y - 16, 25, 13);
      // Shifting the sheet left by selectedIndex times 25 puts the selectedIndex-th 25-pixel cell
      // of its top row inside the 25 by 13 clip, so each slot shows its own icon.
      g.drawImage(this.fmenuImage, x + selectedIndex * 32 + 4 - selectedIndex * 25, y - 16, 0);
      // Restores a full-screen clip so the rest of draw is not cut to the slot.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Prepares a fresh fight: copies the screen size, builds the grid, stops screen shake, blanks
    * pending "<pmg" messages, creates empty persons, actions and effects, loads images, drops
    * every popup except the current dialog and clears the busy and paused flags.
    */
   public BattleScreen3() {
      // The menu stays hidden until "<r>fight", "<r>fmenu" or the end of fadeTimer opens it.
      this.menuIndex = -1;
      this.screenWidth = MainCanvas2.screenWidth;
      this.screenHeight = MainCanvas2.screenHeight;
      this.saImage = MainCanvas2.loadImage("sa");
      cellWidth = this.screenWidth / 22;
      cellHeight = this.screenHeight / 26;
      // Example on a 240 by 320 screen: cells are 10 by 12, so gridX is (240 - 220) / 2 = 10 and
      // gridY is (320 - 312) / 2 = 4.
      gridX = this.screenWidth - cellWidth * 22 >> 1;
      gridY = this.screenHeight - cellHeight * 26 >> 1;
      // -1 in both shake counters turns any running shake off, and the offsets return to zero.
      MainCanvas2.shakeFrames = MainCanvas2.shakeDelay = -1;
      MainCanvas2.shakeX = 0;
      MainCanvas2.shakeY = 0;

      for(int i = 0; i < MainCanvas2.messageQueue.size(); ++i) {
         String msg;
         if ((msg = (String)MainCanvas2.messageQueue.elementAt(i)).startsWith("<pmg")) {
            // Overwrites the message with an empty string instead of removing it, so the loop
            // index and the positions of the other entries stay in place.
            MainCanvas2.messageQueue.setElementAt("", i);
         }
      }

      persons = new Vector();
      this.actions = new Vector();
      this.effects = new Vector();
      this.pendingType = -1;
      this.autoImage = MainCanvas2.loadImage("auto");
      this.bloodImage = MainCanvas2.loadImage("blood");
      this.fmenuImage = MainCanvas2.loadImage("fmenu");

      for(int i = 0; i < MainCanvas2.gameLogic.popups.size(); ++i) {
         if (!MainCanvas2.gameLogic.popups.elementAt(i).equals(MainCanvas2.gameLogic.currentDialog)) {
            // Stepping i back makes the loop check the element that shifted into the removed slot.
            MainCanvas2.gameLogic.popups.removeElementAt(i);
            --i;
         }
      }

      MainCanvas2.gameLogic.busy = false;
      MainCanvas2.paused = false;
   }

   /**
    * Key handler; every path returns -1000. -1000 means no key, '*' cycles modeIndex, and digit
    * keys 1, 3, 7 and 9 send commands at once; other keys move or confirm the menu while it is
    * open, or else the target cursor while a target type is pending, and both are skipped in
    * auto-fight. Values -6 and -7 are the soft keys, which transform also sends.
    */
   public final int mapValue(int x) {
      if (x == -1000) {
         return -1000;
      } else if (x == '*') {
         modeIndex = (byte)((modeIndex + 1) % 3);
         return -1000;
      } else {
         // Subtracting '0' gives the digit for the keys '0' to '9'; other key codes give values
         // outside 0 to 9 and go on to the menu branches.
         int digit = x - 48;
         // mapKeyCode turns the key into an action code: 2 and 5 step the menu, 1 and 6 step the
         // target cursor, 8 confirms.
         int action = MainCanvas2.mapKeyCode(x);
         // Taken before digit 9 flips the flag, so the rest of this call sees the mode as it was.
         boolean autoFight = MainCanvas2.vibrationEnabled;
         Actor3 target;
         if (digit != 1 && digit != 3) {
            if (digit == 7) {
               // Sends the control prefix character followed by the digit, without the 'f' that
               // keys 1 and 3 get.
               MainCanvas2.sendCommand(new StringBuffer().append('\u001c').append(String.valueOf(digit)).toString());
            } else if (digit == 9) {
               // Tells the server and flips the auto-fight flag locally at once; "<r>auto" also
               // sets the same flag.
               MainCanvas2.sendCommand("f9");
               MainCanvas2.vibrationEnabled = !MainCanvas2.vibrationEnabled;
               MainCanvas2.gameLogic.showMessage(new StringBuffer().append("<msg>正在").append(MainCanvas2.vibrationEnabled ? "打开" : "关闭").append("自动战斗，请等待").toString());
               // Leaving auto-fight closes the menu and bars until a command or fadeTimer reopens
               // them.
               if (!MainCanvas2.vibrationEnabled) {
                  this.menuIndex = -1;
                  this.showHpBars = false;
               }
            } else if (this.menuIndex >= 0 && !autoFight) {
               if (action == 2) {
                  // Example: with shutFlag set and slot 2 shown, one step back lands on slot 0;
                  // from slot 0 it wraps to 4.
                  if (this.shutFlag && this.menuIndex == 2) {
                     this.menuIndex = (byte)(this.menuIndex - 2);
                  } else {
                     --this.menuIndex;
                  }

                  if (this.menuIndex < 0) {
                     this.menuIndex = 4;
                  }
               } else if (action == 5) {
                  // Mirror of the step back: with shutFlag set, slot 0 jumps to 2, and past slot 4
                  // the index wraps to 0.
                  if (this.shutFlag && this.menuIndex == 0) {
                     this.menuIndex = (byte)(this.menuIndex + 2);
                  } else {
                     ++this.menuIndex;
                  }

                  if (this.menuIndex > 4) {
                     this.menuIndex = 0;
                  }
               } else if (action == 8 || x == -6) {
                  // Pet mode: slot 0 starts target choice for "peta ", slot 1 shows the pet skill,
                  // slot 2 the item, 3 sends "petr" and 4 sends "pete"; every slot then closes the
                  // menu. Without a pet only the state push below happens.
                  if (this.userControlled || this.petMenuPending) {
                     if (this.ownPet > 0) {
                        if (this.menuIndex == 0) {
                           this.pendingType = 2;
                           this.showHpBars = true;
                           this.targetIndex = 0;
                           this.actionPrefix = "peta ";
                           // Target type 2 is a side-1 actor that is not away; the forward search
                           // starts after index 0 and checks index 0 last.
                           this.findTarget(this.pendingType, true);
                        } else if (this.menuIndex == 2) {
                           if (this.itemName == null) {
                              MainCanvas2.gameLogic.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                           } else if (MainCanvas2.tempCache.get(this.itemName, MainCanvas2.tick) != null) {
                              MainCanvas2.gameLogic.showMessage((String)MainCanvas2.tempCache.get(this.itemName, MainCanvas2.tick), true);
                           } else {
                              MainCanvas2.gameLogic.showMessage(this.itemName, true);
                           }

                           this.menuIndex = -1;
                        } else if (this.menuIndex == 1) {
                           if (this.petSkillName == null) {
                              MainCanvas2.gameLogic.showMessage("<pmg(g:z)>你的宠物还没有学会任何技能。");
                           } else if (MainCanvas2.tempCache.get(this.petSkillName, MainCanvas2.tick) != null) {
                              MainCanvas2.gameLogic.showMessage((String)MainCanvas2.tempCache.get(this.petSkillName, MainCanvas2.tick), true);
                           } else {
                              MainCanvas2.gameLogic.showMessage(this.petSkillName, true);
                           }
                        } else if (this.menuIndex == 4) {
                           MainCanvas2.sendCommand("pete");
                           this.resetMenu();
                           this.menuIndex = -1;
                        } else if (this.menuIndex == 3) {
                           MainCanvas2.sendCommand("petr");
                           this.resetMenu();
                        }

                        this.menuIndex = -1;
                     }
                  } else if (this.menuIndex != 0) {
                     if (this.menuIndex == 2) {
                        if (this.itemName == null) {
                           MainCanvas2.gameLogic.showMessage("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        } else {
                           MainCanvas2.gameLogic.showMessage(this.itemName, true);
                        }

                        this.menuIndex = -1;
                     } else if (this.menuIndex == 1) {
                        if (this.skillName == null) {
                           MainCanvas2.gameLogic.showMessage("<pmg(g:z)>你当前没有可用的战斗技能。");
                        } else if (MainCanvas2.tempCache.get(this.skillName, MainCanvas2.tick) != null) {
                           MainCanvas2.gameLogic.showMessage((String)MainCanvas2.tempCache.get(this.skillName, MainCanvas2.tick), true);
                        } else {
                           MainCanvas2.gameLogic.showMessage(this.skillName, true);
                        }

                        this.menuIndex = -1;
                     } else if (this.menuIndex == 4) {
                        MainCanvas2.sendCommand("escape");
                        this.resetMenu();
                     } else if (this.menuIndex == 3) {
                        MainCanvas2.sendCommand("recovery");
                        this.resetMenu();
                     }
                  } else {
                     this.pendingType = 2;
                     this.showHpBars = true;
                     this.targetIndex = 0;
                     this.actionPrefix = "attack ";
                     this.findTarget(this.pendingType, true);
                     this.menuIndex = -1;
                  }

                  // Records "<r>fmenu" so that cancelling a target choice can requeue it and
                  // reopen the menu; it is pushed on every confirm, including those that send a
                  // command at once.
                  MainCanvas2.pushState("<r>fmenu", 'a');
               }
            } else if (this.pendingType >= 0 && !autoFight) {
               if (action == 8 || x == -6) {
                  // targetIndex was set by findTarget or by a tap, so this actor matches
                  // pendingType; the command is the stored prefix plus the actor's id, such as
                  // "attack 12".
                  target = (Actor3)persons.elementAt(this.targetIndex);
                  MainCanvas2.sendCommand(new StringBuffer().append(this.actionPrefix).append(target.id).toString());
                  this.clearTargets();
                  this.showHpBars = false;
                  // Drops the recorded "<r>fmenu", since the action has gone out and a later
                  // cancel must not reopen the menu.
                  MainCanvas2.stateStack.removeAllElements();
                  // For a turn that is not userControlled, resetMenu decides whether the pet menu
                  // follows.
                  if (!this.userControlled) {
                     this.resetMenu();
                  }
               } else if (action == 1) {
                  this.findTarget(this.pendingType, false);
               } else if (action == 6) {
                  this.findTarget(this.pendingType, true);
               } else if (x == -7) {
                  this.showHpBars = false;
                  this.clearTargets();
                  MainCanvas2.messageQueue.addElement(MainCanvas2.stateStack.peek());
                  this.actionPrefix = "";
                  this.menuIndex = 0;
               }
            }
         } else {
            // Keys 1 and 3 send the control prefix, the letter 'f' and the digit.
            MainCanvas2.sendCommand(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
         }

         return -1000;
      }
   }

   /**
    * Pointer handler; every path returns null. A new press in point is tried, in this order,
    * against the soft keys, the five menu slots, the actors while a target is pending, and the
    * auto-fight banner, and otherwise goes to MainCanvas2.hitKeypad. With no new press it checks
    * for a long press on a menu slot.
    */
   public final int[] transform(int[] point) {
      if (point != null) {
         if (MainCanvas2.isLeftSoftKey(point)) {
            this.mapValue(-6);
            return null;
         }

         if (MainCanvas2.isRightSoftKey(point)) {
            this.mapValue(-7);
            return null;
         }

         if (this.menuIndex != -1) {
            // Slots are 34 pixels square in a row starting 83 pixels left of centre at three
            // quarters of the height; on a 240-wide screen slot 2 spans x 105 to 139.
            int menuX = this.screenWidth / 2 - 86 + 3;
            int menuY = MainCanvas2.screenHeight * 3 / 4;

            for(int slot = 0; slot < 5; ++slot) {
               if (MainCanvas2.pointInRect(point, menuX + slot * 34, menuY, 34, 34)) {
                  // A first tap selects a slot, and a second tap on the selected slot confirms it
                  // like the left soft key.
                  if (this.menuIndex != slot) {
                     this.menuIndex = (byte)slot;
                  } else {
                     this.mapValue(-6);
                  }

                  return null;
               }
            }
         }

         if (this.pendingType >= 0 && !MainCanvas2.vibrationEnabled) {
            SpriteFrame sprite = null;

            for(int i = 0; i < persons.size(); ++i) {
               // 10000 matches no pendingType, so a tap on an actor of none of the four kinds
               // below is ignored.
               int targetType = 10000;
               Actor3 actor;
               // sprite carries over between iterations, so an actor with spriteId -1 keeps the
               // previous actor's sprite; sprite 54 is used whenever the lookup has left sprite
               // null.
               if ((actor = (Actor3)persons.elementAt(i)).spriteId != -1) {
                  sprite = Actor3.spriteFor(actor.spriteId);
               }

               if (sprite == null) {
                  sprite = Actor3.spriteFor(54);
               }

               // The hit box is 40 pixels wide, centred on homeX + 8, and as tall as the sprite's
               // maxOffset, ending at homeY.
               if (MainCanvas2.pointInRect(point, actor.homeX + 8 - 20, actor.homeY - sprite.maxOffset, 40, sprite.maxOffset)) {
                  // Only types 1, 2, 6 and 7 can be picked by tap, and the first rule that applies
                  // wins: a live side-0 actor counts as type 1 even when its id is playerType.
                  if (actor.side == 0 && !actor.away) {
                     targetType = 1;
                  } else if (actor.side == 1 && !actor.away) {
                     targetType = 2;
                  } else if (actor.id == this.playerType) {
                     targetType = 6;
                  } else if (actor.side == 0 && actor.away) {
                     targetType = 7;
                  }

                  // As with the menu, a first tap moves the highlight and a second tap on the same
                  // actor confirms.
                  if (targetType == this.pendingType) {
                     if (this.targetIndex != i) {
                        ((Actor3)persons.elementAt(this.targetIndex)).selected = false;
                        this.targetIndex = (byte)i;
                        actor.selected = true;
                     } else {
                        this.mapValue(-6);
                     }

                     return null;
                  }
               }
            }
         }

         // The rectangle matches where draw puts the auto image; 57 is the code of '9', which
         // mapValue turns into digit 9 and so into the auto-fight toggle.
         if (MainCanvas2.vibrationEnabled && MainCanvas2.pointInRect(point, MainCanvas2.screenWidth / 2 - 52, MainCanvas2.fontHeight, 104, 13)) {
            this.mapValue(57);
            return null;
         }

         MainCanvas2.hitKeypad(this);
      } else if (MainCanvas2.lastPointer != null && this.menuIndex != -1) {
         int menuX = this.screenWidth / 2 - 86 + 3;
         int menuY = MainCanvas2.screenHeight * 3 / 4;

         for(int slot = 0; slot < 5; ++slot) {
            if (MainCanvas2.pointInRect(MainCanvas2.lastPointer, menuX + slot * 34, menuY, 34, 34)) {
               if (MainCanvas2.holdTicks > 7) {
                  this.mapValue(-6);
                  MainCanvas2.lastPointer = null;
                  break;
               }
            }
         }
      }

      return null;
   }

   /**
    * Walks the queue, giving each string to handleCommand; array entries and strings that return 0
    * stay and are stepped over. A non-zero result removes the entry without advancing, since the
    * next element shifts into its place, and a negative result ends the walk with that value,
    * leaving a -2 command in the vector. Example: ["<r>fight", "x"] loses "<r>fight", keeps "x"
    * and returns 0.
    */
   public final byte readByte(Vector commands) {
      int index = 0;

      while(index < commands.size()) {
         Object o = commands.elementAt(index);
         byte b = 0;
         if (!o.getClass().isArray()) {
            b = this.handleCommand((String)o);
         }

         if (b != 0) {
            if (commands.size() > index && b != -2) {
               commands.removeElementAt(index);
            }

            if (b < 0) {
               return b;
            }
         } else {
            ++index;
         }
      }

      return 0;
   }

   /**
    * Paints one frame and advances the battle; actions run before drawNames so that actors hidden
    * by runMove this frame are not drawn twice, and labels, bars, bubbles and the HUD go on top.
    */
   public final void draw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
      // Counts down only outside auto-fight; on the frame it reaches zero the menu reopens with a
      // fresh countdown, and -1 keeps it from firing again. With 6 set by the round-end action,
      // the menu returns on the sixth frame.
      if (this.fadeTimer > 0 && !MainCanvas2.vibrationEnabled && --this.fadeTimer == 0) {
         this.menuIndex = 0;
         this.turnCountdown = 25;
         this.showHpBars = true;
         this.fadeTimer = -1;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.background, 0, 0, 20);
      int actionCount = this.actions.size();
      g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);

      // Every actor starts the frame visible; runMove clears visible while it draws a move in the
      // actor's place.
      for(int i = 0; i < persons.size(); ++i) {
         Actor3 actor;
         (actor = (Actor3)persons.elementAt(i)).visible = true;
      }

      // Results are collected first and removed afterwards from the end, so a removal never shifts
      // an entry that still has to be checked.
      byte[] results = new byte[actionCount];

      for(int i = 0; i < actionCount; ++i) {
         results[i] = this.runAction(g, (CommandRecord2)this.actions.elementAt(i));
      }

      for(int i = actionCount - 1; i >= 0; --i) {
         if (results[i] != 0) {
            this.actions.removeElementAt(i);
         }
      }

      drawNames(g, persons);

      // Going from the end lets finished labels be removed during the loop.
      for(int i = this.effects.size() - 1; i >= 0; --i) {
         FloatingLabel label;
         if ((label = (FloatingLabel)this.effects.elementAt(i)).animate(g, MainCanvas2.tick)) {
            this.effects.removeElementAt(i);
         }
      }

      for(int i = 0; i < persons.size(); ++i) {
         Actor3 actor;
         int barX = (actor = (Actor3)persons.elementAt(i)).x - 8;
         int barY = actor.y;
         // addSpeech sets flashTimer to 15; pendingHp, which it adds to, is cleared once the timer
         // has run out.
         if (actor.flashTimer > 0) {
            --actor.flashTimer;
         } else {
            actor.pendingHp = 0;
         }

         // Bars use the "blood" sheet: a 22 by 7 frame, then the fill cell drawn 22 pixels left
         // through a clip two pixels high. The fill width is hp in fifths rounded up, so hp 37
         // gives (37 + 4) / 5 = 8 pixels and 100 gives the full 20; direction 1 fills from the
         // left, otherwise the fill is right-aligned.
         if (this.showHpBars) {
            if (this.bloodImage == null) {
               this.bloodImage = MainCanvas2.loadImage("blood");
            }

            g.setClip(barX - 1, barY, 22, 7);
            g.drawImage(this.bloodImage, barX - 1, barY, 20);
            if (actor.direction == 1) {
               g.setClip(barX + 1, barY + 1, (actor.hp + 4) / 5, 2);
            } else {
               g.setClip(barX + (20 - (actor.hp + 4) / 5), barY + 1, (actor.hp + 4) / 5, 2);
            }

            g.drawImage(this.bloodImage, barX - 22, barY, 20);
            g.setColor(255);
            if (actor.direction == 1) {
               // The second strip, three pixels lower, uses maxHp in the same way.
               g.setClip(barX + 1, barY + 4, (actor.maxHp + 4) / 5, 2);
            } else {
               g.setClip(barX + (20 - (actor.maxHp + 4) / 5), barY + 4, (actor.maxHp + 4) / 5, 2);
            }

            g.drawImage(this.bloodImage, barX - 22, barY, 20);
         }
      }

      // The current slot's label sits at a quarter of the height, drawn in black one pixel down
      // and right and then in white, anchored top-centre.
      if (this.menuIndex >= 0) {
         int labelIndex = 0;
         if (this.petMenuPending) {
            labelIndex = this.menuLabels[this.menuIndex].length - 1;
         }

         g.setColor(0);
         g.drawString(this.menuLabels[this.menuIndex][labelIndex], this.screenWidth >> 1, this.screenHeight / 4, 17);
         g.setColor(16777215);
         g.drawString(this.menuLabels[this.menuIndex][labelIndex], (this.screenWidth >> 1) - 1, this.screenHeight / 4 - 1, 17);
      }

      for(int i = 0; i < persons.size(); ++i) {
         Actor3 actor;
         int top = (actor = (Actor3)persons.elementAt(i)).y - 16;
         // Bubble width comes from the first line; the box is centred above the actor unless
         // "<r>emotion" pinned bubbleX and bubbleY, and its left edge is kept between 5 and
         // screenWidth - width - 9. bubbleTimer drops each frame, and once it is spent the lines
         // are cleared and any animType effect is drawn instead.
         if (actor.speechLines != null && actor.bubbleTimer > 0) {
            int bubbleWidth = actor.speechLines[0].width;
            int left = actor.x - bubbleWidth / 2 + 8;
            if (actor.bubbleX > -1) {
               left = actor.bubbleX;
               top = actor.bubbleY;
            }

            if (left < 5) {
               left = 5;
            }

            if (left > MainCanvas2.screenWidth - bubbleWidth - 9) {
               left = MainCanvas2.screenWidth - bubbleWidth - 9;
            }

            --actor.bubbleTimer;
            g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            int boxHeight;
            // One line uses its own pixel height; two lines use two font heights plus 4 each.
            if (actor.speechLines[1] == null) {
               boxHeight = actor.speechLines[0].pixelHeight;
            } else {
               boxHeight = (MainCanvas2.fontHeight + 4) * 2;
            }

            g.setColor(16777215);
            g.fillRoundRect(left - 4, top - actor.height - 0 - boxHeight - 4, bubbleWidth + 8, boxHeight + 4, 8, 8);
            g.setColor(0);
            g.drawRoundRect(left - 4, top - actor.height - 0 - boxHeight - 4, bubbleWidth + 8, boxHeight + 4, 8, 8);
            int lineOffset = 0;

            for(int line = 0; line < 2 && actor.speechLines[line] != null; ++line) {
               actor.speechLines[line].draw(g, 16777215, left, top - actor.height - 0 - boxHeight + lineOffset, false);
               lineOffset += actor.speechLines[line].pixelHeight;
            }

            int tailX;
            // The tail follows the actor but stays at least 20 pixels inside each end of the box.
            // Example: left 50, width 100 and actor x 10 give 18, raised to 70.
            if ((tailX = actor.x + 8) < left + 20) {
               tailX = left + 20;
            } else if (tailX > left + bubbleWidth - 20) {
               tailX = left + bubbleWidth - 20;
            }

            if (this.saImage == null) {
               this.saImage = MainCanvas2.loadImage("sa");
            }

            g.drawImage(this.saImage, tailX, top - actor.height - 0, 17);
         } else {
            actor.speechLines = null;
            if (actor.animType >= 0) {
               actor.drawEffect(g, actor.x, top - actor.height);
            }
         }
      }

      // In auto-fight only the auto image shows, at the top-centre spot where transform treats a
      // tap as key 9; countdown, menu and header are skipped.
      if (MainCanvas2.vibrationEnabled) {
         g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
         if (this.autoImage == null) {
            this.autoImage = MainCanvas2.loadImage("auto");
         }

         g.drawImage(this.autoImage, MainCanvas2.screenWidth / 2 - 52, MainCanvas2.fontHeight, 20);
      } else {
         // The icon frame cycles 36 to 39 with the tick; the number drops once every 10 ticks, and
         // when it goes below zero any target cursor is cleared.
         if (this.turnCountdown >= 0) {
            MainCanvas2.instance.drawIcon(g, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + MainCanvas2.tick % 4);
            MainCanvas2.instance.drawNumberText(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.turnCountdown), 0, -1);
            if (MainCanvas2.tick % 10 == 0) {
               --this.turnCountdown;
            }

            if (this.turnCountdown < 0) {
               this.clearTargets();
            }
         }

         if (this.menuIndex >= 0 && this.menuIndex <= 4) {
            this.drawPortrait(g, this.screenWidth / 2 - 80, MainCanvas2.screenHeight * 3 / 4, this.menuIndex);
            MainCanvas2.instance.drawSoftKeys(g, "确定", null, false);
            // The pet prompt appears exactly when the confirm key would drive the pet menu.
            if (this.ownPet > 0 && (this.userControlled || this.petMenuPending)) {
               MainCanvas2.drawTextLine(g, 0, 0, "选择宠物的动作", 16777215, 20);
            }
         }

         if (this.pendingType >= 0) {
            MainCanvas2.instance.drawSoftKeys(g, "确定", "返回", false);
         }

         // The choose-a-target prompt shows only for types 2 and 11.
         if (this.pendingType == 2 || this.pendingType == 11) {
            MainCanvas2.drawTextLine(g, 0, 0, "请选择目标", 16777215, 20);
         }

         // The round header is centred using the font width of the same text.
         MainCanvas2.drawTextLine(g, (MainCanvas2.screenWidth - MainCanvas2.font.stringWidth(new StringBuffer().append("第").append(this.roundNumber).append("回合").toString())) / 2, 0, new StringBuffer().append("第").append(this.roundNumber).append("回合").toString(), 16777215, 20);
      }
   }

   /**
    * Called after a command goes out. When userControlled, the menu reopens at slot 0 in pet mode;
    * otherwise a finished pet choice just clears petMenuPending, and a finished player choice
    * opens the pet menu when ownPet is above zero.
    */
   private void resetMenu() {
      if (this.userControlled) {
         this.actionPrefix = null;
         this.menuIndex = 0;
         this.petMenuPending = true;
      } else if (this.petMenuPending) {
         this.petMenuPending = false;
      } else if (this.ownPet > 0) {
         this.actionPrefix = null;
         this.menuIndex = 0;
         this.petMenuPending = true;
      }

   }

   // Returns 1 when the command was consumed, 0 when not handled, -2 when leaving the battle.
   private byte handleCommand(String command) {
      // Commands are matched by prefix in this order and the first match decides the result;
      // "<r>user" sets its flag and then reaches the final return 0, so readByte keeps it queued,
      // and any unmatched string also returns 0.
      if (command.startsWith("<r>act")) {
         // An incoming action closes the menu, bars and countdown; the line is parsed with the
         // current tick and queued for draw to play.
         this.showHpBars = false;
         MainCanvas2.messageTimer = -1;
         this.menuIndex = -1;
         this.turnCountdown = -1;
         CommandRecord2 script;
         (script = new CommandRecord2()).parse(command, MainCanvas2.tick);
         this.actions.addElement(script);
         if (this.pendingType != -1) {
            this.clearTargets();
         }

         return 1;
      } else if (command.equals("<r>fight")) {
         // Starts a turn with a fresh countdown of 25; the menu opens only outside auto-fight.
         this.turnCountdown = 25;
         if (!MainCanvas2.vibrationEnabled) {
            this.menuIndex = 0;
            this.showHpBars = true;
         }

         return 1;
      } else if (command.startsWith("<r>fmenu")) {
         if (!MainCanvas2.vibrationEnabled) {
            this.menuIndex = 0;
            this.showHpBars = true;
         }

         // Empties the state stack so an old "<r>fmenu" cannot be requeued.
         MainCanvas2.stateStack.removeAllElements();
         return 1;
      } else if (command.startsWith("<r>cnt")) {
         MainCanvas2.paused = false;
         MainCanvas2.messageTimer = -1;
         MainCanvas2.instance.popup.active = false;
         return 1;
      } else if (command.startsWith("<r>select")) {
         // Format is "<r>select", the type, a comma, then the command; the type is read from index
         // 9 to the first comma and the prefix is the rest plus a space, so "<r>select2,cast"
         // gives type 2 and "cast ". Type 8 is sent at once to persons[0]; other types open the
         // cursor, and if no actor matches, the menu reopens with a no-suitable-target message.
         this.pendingType = Byte.parseByte(command.substring(9, command.indexOf(",")));
         if (this.pendingType == 8) {
            this.actionPrefix = new StringBuffer().append(command.substring(11)).append(" ").toString();
            this.showHpBars = true;
            this.targetIndex = 0;
            Actor3 target = (Actor3)persons.elementAt(this.targetIndex);
            MainCanvas2.sendCommand(new StringBuffer().append(this.actionPrefix).append(target.id).toString());
            this.clearTargets();
            this.showHpBars = false;
            MainCanvas2.stateStack.removeAllElements();
            this.resetMenu();
         } else {
            int comma;
            if ((comma = command.indexOf(",")) == -1) {
               this.actionPrefix = new StringBuffer().append(command.substring(11)).append(" ").toString();
            } else {
               this.actionPrefix = new StringBuffer().append(command.substring(comma + 1)).append(" ").toString();
            }

            this.showHpBars = true;
            this.targetIndex = 0;
            if (this.findTarget(this.pendingType, true) == null) {
               this.menuIndex = 0;
               this.actionPrefix = null;
               MainCanvas2.messageQueue.addElement("<pmg>没有合适的对象");
            }
         }

         return 1;
      } else if (command.startsWith("<r>step")) {
         int personId;
         Actor3 actor;
         if ((actor = findPerson(personId = Integer.parseInt(command.substring(8)))) != null && !actor.away) {
            // Puts the actor 16 pixels from home, toward +x when direction is 1 and -x when it is
            // 0; away actors stay put.
            actor.x = actor.homeX + 16 * (actor.direction * 2 - 1);
         }

         return 1;
      } else if (command.startsWith("<r>lm")) {
         // Format "<r>lm id,hp,maxHp", read from index 6.
         TextUtil2.setSource(command, 6, ",");
         Actor3 actor;
         if ((actor = findPerson(Integer.parseInt(TextUtil2.nextToken()))) != null) {
            actor.hp = Integer.parseInt(TextUtil2.nextToken());
            actor.maxHp = Integer.parseInt(TextUtil2.nextToken());
         }

         return 1;
      } else if (command.startsWith("<r>auto")) {
         // '1' at index 8 turns auto-fight on and clears the menu and cursor; any other character
         // turns it off.
         if (command.charAt(8) == '1') {
            MainCanvas2.vibrationEnabled = true;
            MainCanvas2.gameLogic.showMessage("<msg>开始自动战斗");
            this.menuIndex = -1;
            this.pendingType = -1;
            this.clearTargets();
         } else {
            MainCanvas2.vibrationEnabled = false;
            MainCanvas2.gameLogic.showMessage("<msg>自动战斗已经关闭");
         }

         return 1;
      } else if (!command.startsWith("<r>walk") && !command.startsWith("<r>follow")) {
         if (command.startsWith("<r>person")) {
            persons.addElement(parsePerson(command));
            return 1;
         }

         if (command.startsWith("<r>skill")) {
            if (command.length() < 10) {
               this.skillName = null;
            } else {
               this.skillName = command.substring(9);
            }

            return 1;
         }

         if (command.startsWith("<r>item")) {
            if (command.length() < 9) {
               this.itemName = null;
            } else {
               this.itemName = command.substring(8);
            }

            return 1;
         }

         if (command.startsWith("<r>ownpet")) {
            // One digit at index 9, read as its value.
            this.ownPet = command.charAt(9) - 48;
            return 1;
         }

         if (command.startsWith("<r>user")) {
            // Index 7 is the first character after "<r>user".
            this.userControlled = command.charAt(7) == '0';
         } else {
            if (command.startsWith("<r>peti")) {
               if (command.length() >= 8) {
                  String petInfo = command.substring(7);
               }

               return 1;
            }

            if (command.startsWith("<r>pets")) {
               if (command.length() < 8) {
                  this.petSkillName = null;
               } else {
                  this.petSkillName = command.substring(7);
               }

               return 1;
            }

            if (command.startsWith("<r>endfight")) {
               this.fightEnded = true;
               return 1;
            }

            if (command.startsWith("<r>quake")) {
               // Format "<r>quake delay,frames", read from index 9.
               TextUtil2.setSource(command, 9, ",");
               MainCanvas2.shakeDelay = Integer.parseInt(TextUtil2.nextToken());
               MainCanvas2.shakeFrames = Integer.parseInt(TextUtil2.nextToken());
               return 1;
            }

            if (command.startsWith("<r>dXYZ")) {
               // Format "<r>dXYZ id,col,row" with an optional rest frame; col and row go through
               // toScreenPos, and a fourth token that does not parse as an integer gives restFrame
               // 6 on side 0 and 4 otherwise.
               TextUtil2.setSource(command, 8, ",");
               Actor3 actor = findPerson(Integer.parseInt(TextUtil2.nextToken()));
               int col = Integer.parseInt(TextUtil2.nextToken());
               int row = Integer.parseInt(TextUtil2.nextToken());
               if (actor != null) {
                  actor.homeX = toScreenPos(col, row)[0];
                  actor.homeY = toScreenPos(col, row)[1];
               }

               try {
                  actor.restFrame = Integer.parseInt(TextUtil2.nextToken());
               } catch (NumberFormatException ex) {
                  actor.restFrame = actor.side == 0 ? 6 : 4;
               }

               return 1;
            }

            if (command.startsWith("<r>emotion")) {
               // Format "<r>emotion id,timer,text,flag"; flag "n" pins the bubble at the actor's
               // current spot. findPerson returns null only for an empty list, so return 0 applies
               // only then.
               TextUtil2.setSource(command, 11, ",");
               Actor3 actor;
               if ((actor = findPerson(Integer.parseInt(TextUtil2.nextToken()))) == null) {
                  return 0;
               }

               actor.bubbleTimer = Integer.parseInt(TextUtil2.nextToken());
               actor.setEmotion(TextUtil2.nextToken());
               if ("n".equals(TextUtil2.nextToken())) {
                  actor.bubbleX = actor.x - actor.speechLines[0].width / 2 + 8;
                  actor.bubbleY = actor.y - 16;
               }

               return 1;
            }

            if (command.startsWith("<r>effect")) {
               // Format "<r>effect id,param"; animation type 2 is drawn above the actor by draw
               // while no bubble is showing.
               TextUtil2.setSource(command, 10, ",");
               Actor3 actor;
               (actor = findPerson(Integer.parseInt(TextUtil2.nextToken()))).animType = 2;
               actor.animParam = Integer.parseInt(TextUtil2.nextToken());
               if (actor == null) {
                  return 0;
               }

               return 1;
            }

            if (command.startsWith("<r>shut")) {
               String flag;
               // Only "1" after the prefix sets the flag; anything else clears it.
               if ((flag = command.substring(7)).equals("1")) {
                  this.shutFlag = true;
               } else {
                  this.shutFlag = false;
               }

               return 1;
            }
         }

         return 0;
      } else {
         // Switches to the map scene and starts a transition of kind 2, 3 or 4: nextInt modulo 3
         // lies between -2 and 2, and its absolute value plus 2 falls in that range.
         MainCanvas2.currentScreen = new MapScene7();
         MapScene7.player = null;
         MainCanvas2.instance.popup.startInstantTransition(Math.abs(MainCanvas2.random.nextInt() % 3) + 2, false);
         System.gc();
         return -2;
      }
   }

   /**
    * Builds an actor from "<r>person": characters 10 and 12 give side and direction, and from
    * index 15 the comma list is name, frame count n, n part values, id, hp, maxHp, away flag, x
    * and y. Example: with n equal to 2, id is parts[4] and y is parts[9].
    */
   private static Actor3 parsePerson(String command) {
      Actor3 person;
      (person = new Actor3()).visible = true;
      String[] parts;
      String name = (parts = TextUtil2.split(command.substring(15), ","))[0];
      int frameCount = Integer.parseInt(parts[1]);
      person.parts = new int[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         if (parts[i + 2] != null && parts[i + 2].length() > 0) {
            person.parts[i] = Integer.parseInt(parts[i + 2]);
         }
      }

      int spriteType;
      // A first part above 12 drops the part array, so the sprite is drawn without part values;
      // the first part becomes spriteId either way.
      if ((spriteType = person.parts[0]) > 12) {
         person.parts = null;
      }

      person.spriteId = (short)spriteType;
      if (Actor3.spriteFor(person.spriteId) != null) {
         person.height = Actor3.spriteFor(person.spriteId).maxOffset;
      }

      person.width = 32;
      person.id = (short)Integer.parseInt(parts[2 + frameCount]);
      person.hp = Integer.parseInt(parts[3 + frameCount]);
      person.maxHp = Integer.parseInt(parts[4 + frameCount]);
      person.away = "1".equals(parts[5 + frameCount]);
      boolean hasPosition = false;
      String xText = parts[6 + frameCount];
      String yText = parts[7 + frameCount];
      // Empty and "0" count as missing, and only a present y marks the position as known.
      if (xText != null && !"".equals(xText) && !"0".equals(xText)) {
         person.homeX = Integer.parseInt(xText);
      }

      if (yText != null && !"".equals(yText) && !"0".equals(yText)) {
         person.homeY = Integer.parseInt(yText);
         hasPosition = true;
      }

      person.setName(name, 1000);
      // A leading ':' on the first name line is removed.
      if (person.nameLines[0].startsWith(":")) {
         person.nameLines[0] = person.nameLines[0].substring(1);
      }

      person.direction = (byte)(command.charAt(12) - 48);
      // With a known position the grid cell becomes the home point. Example on 240 by 320, cell
      // (3, 10), no sprite: toScreenPos gives (45, 130), so x = 45 + 16 - 8 = 53 and y = 130 + 41
      // / 2 = 150.
      if (hasPosition) {
         if (command.charAt(10) == '0') {
            person.side = 0;
         } else {
            person.side = 1;
         }

         if (person.direction == 0) {
            person.pose = 1;
         } else {
            person.pose = 3;
         }

         person.restFrame = person.pose;
         SpriteFrame sprite;
         if ((sprite = Actor3.spriteFor(person.spriteId)) != null) {
            person.height = sprite.maxOffset;
         } else {
            person.height = 40;
         }

         person.x = toScreenPos(person.homeX, person.homeY)[0] + person.width / 2 - 8;
         person.y = toScreenPos(person.homeX, person.homeY)[1] + (person.height + 1) / 2;
         person.homeX = person.x;
         person.homeY = person.y;
      }

      return person;
   }

   /**
    * Draws, for each visible actor, its name while MainCanvas2.soundEnabled is false, its sprite
    * in the current pose and, when selected, a marker beside it and its name again in its own
    * colour. Actors with no sprite get only the name.
    */
   private static void drawNames(Graphics g, Vector list) {
      for(int i = 0; i < list.size(); ++i) {
         Actor3 actor;
         int x = (actor = (Actor3)list.elementAt(i)).x;
         int y = actor.y;
         if (actor.visible) {
            if (!MainCanvas2.soundEnabled) {
               g.setClip(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
               g.setColor(0);
               g.drawString(actor.nameLines[0], x + 1, actor.y - actor.height - MainCanvas2.fontHeight, 17);
               g.setColor(16777215);
               g.drawString(actor.nameLines[0], x, actor.y - actor.height - MainCanvas2.fontHeight - 1, 17);
            }

            SpriteFrame sprite = null;
            if (actor.spriteId != -1) {
               sprite = Actor3.spriteFor(actor.spriteId);
            }

            if (sprite == null) {
               continue;
            }

            // Away actors use pose 14 when id is below 20 and pose 13 otherwise.
            if (actor.away) {
               if (actor.id < 20) {
                  actor.pose = 14;
               } else {
                  actor.pose = 13;
               }
            }

            // height is refreshed from the sprite here, and bubbles, labels and bars placed later
            // read it.
            actor.height = sprite.maxOffset;
            sprite.draw(g, actor.parts, x, y, actor.pose, MainCanvas2.tick);
            // The marker goes 20 pixels toward the facing side; icon 40 or 41 is picked from side
            // and direction.
            if (actor.direction == 1) {
               x += 20;
            } else {
               x -= 20;
            }

            int markerY = y - actor.height / 2;
            if (actor.selected) {
               markerY -= 2;
               if (actor.side == 0) {
                  if (actor.direction == 1) {
                     MainCanvas2.instance.drawIcon(g, x + 10, markerY, 40);
                  } else {
                     MainCanvas2.instance.drawIcon(g, x + 10, markerY, 41);
                  }
               } else if (actor.direction == 0) {
                  MainCanvas2.instance.drawIcon(g, x, markerY, 41);
               } else {
                  MainCanvas2.instance.drawIcon(g, x, markerY, 40);
               }
            }

            if (actor.selected) {
               int nameX = actor.x;
               int nameY = actor.y - actor.height - MainCanvas2.fontHeight - 10;
               MainCanvas2.drawTextLine(g, nameX + 1, nameY + 10, actor.nameLines[0], 0, 17);
               MainCanvas2.drawTextLine(g, nameX, nameY + 9, actor.nameLines[0], actor.nameColors[0], 17);
            }
         }
      }
   }

   // Plays one scripted battle action; returns non-zero once it is finished.
   private byte runAction(Graphics g, CommandRecord2 cmd) {
      // endTime is the tick at which the action starts, and elapsed counts frames since then. '0'
      // pushes the actor back, '1' moves it onto another actor and back, '2' plays an animation on
      // the actor, '3' plays one from the actor to a point, and most later types finish in one
      // frame. Each label is created once, as the add methods null the source text.
      if (MainCanvas2.tick >= cmd.endTime) {
         int elapsed = MainCanvas2.tick - cmd.endTime;
         if (cmd.type == '0') {
            Actor3 actor = findPerson(cmd.primary);
            // For the first two frames the actor moves 8 pixels against its facing, 16 in total.
            if (elapsed < 2) {
               if (actor.direction == 1) {
                  actor.x += -8;
               } else {
                  actor.x += 8;
               }
            }

            if (cmd.textLabel != null) {
               this.addSpeech(actor, cmd);
            }

            if (cmd.imageName != null) {
               this.addShout(actor, cmd);
            }

            if (cmd.text != null) {
               this.addNoteBubble(actor, cmd);
            }

            if (elapsed >= 4) {
               actor.x = actor.homeX + (actor.direction * 2 - 1) * 16;
               actor.y = actor.homeY;
            }

            // With an animation set in speedX the action lasts as long as runMove; otherwise it
            // ends at frame 2.
            if (cmd.speedX != -1) {
               if (runMove(g, cmd, actor.x, actor.y, actor.x, actor.y, cmd.endTime, MainCanvas2.tick) > 0) {
                  return 1;
               }
            } else if (elapsed >= 2) {
               return 1;
            }
         } else if (cmd.type == '1') {
            Actor3 attacker = findPerson(cmd.primary);
            Actor3 defender = findPerson(cmd.secondary);
            // The attacker covers a quarter of the remaining gap each frame, so a 100-pixel gap
            // closes by 25, 18, 14 and 10. From frame 4 it stands 4 pixels beside the defender,
            // and after frame 4 it goes to 16 pixels from home and the action ends.
            if (elapsed < 4) {
               attacker.x += (defender.x - attacker.x) / 4;
               attacker.y += (defender.y - attacker.y) / 4;
            } else {
               if (attacker.side == 0) {
                  attacker.x = defender.x - 4;
               } else {
                  attacker.x = defender.x + 4;
               }

               attacker.y = defender.y;
            }

            if (cmd.text != null) {
               this.addBanner(attacker, cmd);
            }

            if (elapsed > 4) {
               attacker.x = attacker.homeX + (attacker.side * -2 + 1) * 16;
               attacker.y = attacker.homeY;
               return 1;
            }
         } else if (cmd.type == '2') {
            Actor3 actor = findPerson(cmd.primary);
            if (cmd.text != null) {
               this.addNoteBubble(actor, cmd);
            }

            // The speech label waits until after frame 2.
            if (elapsed > 2 && cmd.textLabel != null) {
               this.addSpeech(actor, cmd);
            }

            if (cmd.imageName != null) {
               this.addShout(actor, cmd);
            }

            if (runMove(g, cmd, actor.x, actor.y, actor.x, actor.y, cmd.endTime, MainCanvas2.tick) > 0) {
               return 1;
            }
         } else if (cmd.type == '3') {
            Actor3 actor;
            int fromX = (actor = findPerson(cmd.primary)).x;
            int fromY = actor.y;
            int toX;
            int toY;
            // secondary -1 aims side 0 at x 32 and side 1 at screenWidth - 32, and 0 swaps these,
            // both at mid-height; any other value aims at that actor's position.
            if (cmd.secondary == -1) {
               if (actor.side == 0) {
                  toX = 32;
               } else {
                  toX = this.screenWidth - 32;
               }

               toY = fromY = this.screenHeight / 2;
            } else if (cmd.secondary == 0) {
               if (actor.side == 0) {
                  toX = this.screenWidth - 32;
               } else {
                  toX = 32;
               }

               toY = fromY = this.screenHeight / 2;
            } else {
               Actor3 other;
               toX = (other = findPerson(cmd.secondary)).x;
               toY = other.y;
            }

            if (cmd.text != null) {
               this.addBanner(actor, cmd);
            }

            if (runMove(g, cmd, fromX, fromY, toX, toY, cmd.endTime, MainCanvas2.tick) > 0) {
               return 1;
            }
         } else {
            // '4' marks the actor away; '5' brings it back with a pose chosen by direction.
            if (cmd.type == '4') {
               Actor3 actor;
               (actor = findPerson(cmd.primary)).away = true;
               return 1;
            }

            if (cmd.type == '5') {
               Actor3 actor;
               (actor = findPerson(cmd.primary)).away = false;
               if (actor.direction == 0) {
                  actor.pose = 1;
               } else {
                  actor.pose = 3;
               }

               return 1;
            }

            if (cmd.type == '6') {
               Actor3 actor;
               if ((actor = findPerson(cmd.primary)) != null) {
                  actor.x = actor.homeX + 16 * (actor.side * 2 - 1);
               }

               return 1;
            }

            if (cmd.type == '7') {
               this.addTopBanner(cmd);
               cmd.text = null;
               return 1;
            }

            if (cmd.type == '8') {
               MainCanvas2.messageQueue.addElement(cmd.text);
               cmd.text = null;
               return 1;
            }

            // Round end: everyone goes home, the round counter rises, the menu restart is armed
            // unless the fight has ended, and "eft " is sent. The result 2 is non-zero, so draw
            // removes the action.
            if (cmd.type == '9') {
               ++this.roundNumber;
               int size = persons.size();

               for(int i = 0; i < size; ++i) {
                  Actor3 actor;
                  (actor = (Actor3)persons.elementAt(i)).x = actor.homeX;
                  actor.y = actor.homeY;
               }

               if (!this.fightEnded) {
                  this.fadeTimer = 6;
                  this.showHpBars = true;
               }

               MainCanvas2.sendCommand("eft ");
               return 2;
            }

            // startFrame is the tile size; with 240 by 320 and 48, 5 columns and 6 rows fit and
            // the origin is (0, 16). Each tile is drawn one tile below its cell, and the action
            // ends once any tile reports done.
            if (cmd.type == 'a') {
               // Tiles the effect over the whole screen.
               int columns = MainCanvas2.screenWidth / cmd.startFrame;
               int rows = MainCanvas2.screenHeight / cmd.startFrame;
               int originX = MainCanvas2.screenWidth - columns * cmd.startFrame >> 1;
               int originY = MainCanvas2.screenHeight - rows * cmd.startFrame >> 1;
               int drawn = 0;

               for(int col = 0; col < columns; ++col) {
                  for(int row = 0; row < rows; ++row) {
                     drawn |= runMove(g, cmd, originX + col * cmd.startFrame, originY + row * cmd.startFrame + cmd.startFrame, originX + col * cmd.startFrame, originY + row * cmd.startFrame + cmd.startFrame, cmd.endTime, MainCanvas2.tick);
                  }
               }

               if (drawn > 0) {
                  return 1;
               }
            } else if (cmd.type == 'b') {
               // At the start tick the grid position is converted and written back, so later
               // frames reuse the screen position.
               if (MainCanvas2.tick == cmd.endTime) {
                  int[] pos = toScreenPos(cmd.offsetX, cmd.offsetY);
                  cmd.offsetX = pos[0];
                  cmd.offsetY = pos[1];
               }

               if (runMove(g, cmd, cmd.offsetX, cmd.offsetY, cmd.offsetX, cmd.offsetY, cmd.endTime, MainCanvas2.tick) > 0) {
                  return 1;
               }
            } else {
               if (cmd.type == 'c') {
                  return 1;
               }

               // Text centred on a grid cell, done in a single frame.
               if (cmd.type == 's') {
                  int[] pos = toScreenPos(cmd.offsetX, cmd.offsetY);
                  this.addCenteredText(cmd, pos[0], pos[1]);
                  return 1;
               }

               if (cmd.type == 'z') {
                  findPerson(cmd.primary);
                  int sep;
                  if ((sep = cmd.text.indexOf("\u001e")) > 0) {
                     cmd.text.substring(0, sep);
                     Integer.parseInt(cmd.text.substring(sep + 1), 16);
                  }

                  return 1;
               }

               // Walks to a grid cell: the target is adjusted as in parsePerson, the step is fixed
               // at the start tick as distance over repeat, and after repeat frames the actor
               // snaps to the target. Example: 100 pixels over 8 frames steps 12, reaching 96,
               // then snaps to 100.
               if (cmd.type == 'x') {
                  Actor3 actor = findPerson(cmd.primary);
                  int[] target = toScreenPos(cmd.offsetX, cmd.offsetY);
                  SpriteFrame sprite;
                  if ((sprite = Actor3.spriteFor(actor.spriteId)) != null) {
                     actor.height = sprite.maxOffset;
                  } else {
                     actor.width = 0;
                     actor.height = 0;
                  }

                  target[0] = target[0] + actor.width / 2 - 8;
                  target[1] += (actor.height + 1) / 2;
                  if (cmd.endTime == MainCanvas2.tick) {
                     actor.stepX = (target[0] - actor.x) / cmd.repeat;
                     actor.stepY = (target[1] - actor.y) / cmd.repeat;
                  }

                  // A letter sets the pose only when the actor has a sprite: 'l' gives 2, and 'd',
                  // 'r' and 'u' give 4; any other text is parsed as the pose number.
                  if (cmd.extra.charAt(0) >= 'a' && cmd.extra.charAt(0) <= 'z') {
                     if (sprite != null) {
                        switch(cmd.extra.charAt(0)) {
                        case 'd':
                           actor.pose = 4;
                           break;
                        case 'l':
                           actor.pose = 2;
                           break;
                        case 'r':
                           actor.pose = 4;
                           break;
                        case 'u':
                           actor.pose = 4;
                           break;
                        default:
                           break;
                        }
                     }
                  } else {
                     actor.pose = (byte)Integer.parseInt(cmd.extra);
                  }

                  if (MainCanvas2.tick >= cmd.endTime + cmd.repeat) {
                     actor.x = target[0];
                     actor.y = target[1];
                     // Final pose: 6 becomes 1, 5 becomes 3, and any other value drops by one.
                     if (actor.pose == 6) {
                        actor.pose = 1;
                     } else if (actor.pose == 5) {
                        actor.pose = 3;
                     } else {
                        --actor.pose;
                     }

                     return 1;
                  }

                  // Away actors stay still while the clock runs.
                  if (!actor.away) {
                     actor.x += actor.stepX;
                     actor.y += actor.stepY;
                  }
               } else if (cmd.type == 'r') {
                  Vector movers;
                  (movers = new Vector()).removeAllElements();
                  if (cmd.primary > -1) {
                     movers.addElement(findPerson(cmd.primary));
                  } else {
                     movers = persons;
                  }

                  for(int i = 0; i < movers.size(); ++i) {
                     Actor3 actor = (Actor3)movers.elementAt(i);
                     if (cmd.endTime == MainCanvas2.tick) {
                        actor.stepX = (actor.homeX - actor.x) / cmd.repeat;
                        actor.stepY = (actor.homeY - actor.y) / cmd.repeat;
                        if (Actor3.spriteFor(actor.spriteId) != null) {
                           if (actor.side == 0) {
                              actor.pose = 1;
                           } else {
                              actor.pose = 3;
                           }
                        }
                     }

                     if (MainCanvas2.tick >= cmd.endTime + cmd.repeat) {
                        actor.x = actor.homeX;
                        actor.y = actor.homeY;
                        actor.pose = (byte)actor.restFrame;
                        continue;
                     }

                     actor.x += actor.stepX;
                     actor.y += actor.stepY;
                  }

                  if (MainCanvas2.tick >= cmd.endTime + cmd.repeat) {
                     return 1;
                  }
               } else if (cmd.type == 'y') {
                  Actor3 actor = findPerson(cmd.primary);
                  if (cmd.textLabel != null) {
                     this.addSpeech(actor, cmd);
                  }

                  if (cmd.imageName != null) {
                     this.addShout(actor, cmd);
                  }
               } else {
                  // 'q' starts a shake, and 'e' and 'h' requeue their text as "<r>emotion" and
                  // "<r>effect" so handleCommand applies them.
                  if (cmd.type == 'q') {
                     MainCanvas2.shakeDelay = 0;
                     MainCanvas2.shakeFrames = cmd.offsetX;
                     return 1;
                  }

                  if (cmd.type == 'e') {
                     MainCanvas2.messageQueue.addElement(new StringBuffer().append("<r>emotion ").append(cmd.text).toString());
                     return 1;
                  }

                  if (cmd.type == 'h') {
                     MainCanvas2.messageQueue.addElement(new StringBuffer().append("<r>effect ").append(cmd.text).toString());
                     return 1;
                  }
               }
            }
         }
      }

      // Zero keeps the action queued, both before its start tick and while it runs.
      return 0;
   }

   // Draws one frame of a move from (fromX, fromY) toward (toX, toY); -1 before start, 1 once all frames are shown.
   private static byte runMove(Graphics g, CommandRecord2 cmd, int fromX, int fromY, int toX, int toY, int startTime, int now) {
      // The frame count is 4, or the longer of the actor animation (row speedX of the actor's
      // sprite) and the effect animation (row delay of sprite speedY) when the actor animation
      // exists. Each frame the point is from plus the distance divided by the frames left, so 4
      // frames over 120 pixels sit at 30, 40, 60 and 120, then stay there.
      int elapsed;
      if ((elapsed = now - startTime) < 0) {
         return -1;
      }

      int frameCount = 4;
      int effectFrames = 0;
      int actorFrames = 0;
      Actor3 actor = null;
      SpriteFrame actorSprite = null;
      SpriteFrame effectSprite = null;
      if (cmd.speedX != -1 && (actorSprite = Actor3.spriteFor((actor = findPerson(cmd.primary)).spriteId)) != null) {
         actorFrames = actorSprite.frameLayers[cmd.speedX].length;
      }

      if (cmd.speedY != -1 && (effectSprite = Actor3.spriteFor(cmd.speedY)) != null) {
         effectFrames = effectSprite.frameLayers[cmd.delay].length;
      }

      if (actorFrames > 0) {
         frameCount = actorFrames > effectFrames ? actorFrames : effectFrames;
      }

      if (elapsed > frameCount) {
         return 1;
      }

      int x;
      int y;
      if (elapsed != frameCount) {
         x = (toX - fromX) / (frameCount - elapsed) + fromX;
         y = (toY - fromY) / (frameCount - elapsed) + fromY;
      } else {
         x = toX;
         y = toY;
      }

      // The actor is drawn here instead, and clearing visible keeps drawNames from drawing its
      // normal sprite this frame.
      if (actorSprite != null && actorFrames > elapsed) {
         actorSprite.draw(g, actor.parts, x, y, cmd.speedX, elapsed);
         actor.visible = false;
      }

      if (effectSprite != null && effectFrames > elapsed) {
         effectSprite.draw(g, (int[])null, x, y, cmd.delay, elapsed);
      }

      return 0;
   }

   /**
    * Text "value|path" sets the path index, otherwise it is random from 0 to 2; the label floats 4
    * pixels up from 8 above the head and is reversed for side 0. A leading '+' is removed and the
    * number is added to pendingHp, and flashTimer runs 15 frames. Example: "+25|1" gives "25",
    * path 1 and pendingHp up by 25.
    */
   private void addSpeech(Actor3 actor, CommandRecord2 cmd) {
      FloatingLabel label;
      (label = new FloatingLabel()).labelAlign = 2;
      int sep;
      if ((sep = cmd.textLabel.indexOf(124)) == -1) {
         label.label = cmd.textLabel;
         label.pathIndex = (byte)(Math.abs(MainCanvas2.random.nextInt()) % 3);
      } else {
         label.label = cmd.textLabel.substring(0, sep);
         label.pathIndex = Byte.parseByte(cmd.textLabel.substring(sep + 1, cmd.textLabel.length()));
      }

      label.frame = 0;
      label.reverse = actor.side == 0;
      label.x = actor.x - 8;
      label.y = actor.y - actor.height - 8;
      label.targetY = label.y - 4;
      label.targetX = label.x;
      label.follow = 2;
      this.effects.addElement(label);
      cmd.textLabel = null;
      actor.flashTimer = 15;
      if (label.label.charAt(0) == '+') {
         label.label = label.label.substring(1);
      }

      actor.pendingHp += Integer.parseInt(label.label);
   }

   /**
    * Same placement as addSpeech with alignment 1 and text from imageName, without any HP change.
    */
   private void addShout(Actor3 actor, CommandRecord2 cmd) {
      FloatingLabel label;
      (label = new FloatingLabel()).labelAlign = 1;
      int sep;
      if ((sep = cmd.imageName.indexOf(124)) == -1) {
         label.label = cmd.imageName;
         label.pathIndex = (byte)(Math.abs(MainCanvas2.random.nextInt()) % 3);
      } else {
         label.label = cmd.imageName.substring(0, sep);
         label.pathIndex = Byte.parseByte(cmd.imageName.substring(sep + 1, cmd.imageName.length()));
      }

      label.frame = 0;
      label.reverse = actor.side == 0;
      label.x = actor.x - 8;
      label.y = actor.y - actor.height - 8;
      label.targetY = label.y - 4;
      label.targetX = label.x;
      label.follow = 2;
      this.effects.addElement(label);
      cmd.imageName = null;
   }

   /**
    * Wrapped text at the actor's head height, at the left edge for side 0 and right-aligned 10
    * pixels from the right edge otherwise.
    */
   private void addNoteBubble(Actor3 actor, CommandRecord2 cmd) {
      FloatingLabel label;
      (label = new FloatingLabel()).item = new MenuItem4();
      label.item.setText(cmd.text, 0, 1000, '9', '9');
      label.getWidth();
      if (actor.side == 0) {
         label.x = 0;
      } else {
         label.x = MainCanvas2.screenWidth - label.width - 10;
      }

      label.y = actor.y - actor.height;
      label.frame = 4;
      this.effects.addElement(label);
      cmd.text = null;
   }

   /**
    * Slides between one and two thirds of the width: side 0 starts at one third and moves to two
    * thirds, the other side the reverse.
    */
   private void addBanner(Actor3 actor, CommandRecord2 cmd) {
      FloatingLabel label;
      (label = new FloatingLabel()).item = new MenuItem4();
      label.item.setText(cmd.text, 0, 1000, '9', '9');
      label.getWidth();
      if (actor.side == 0) {
         label.x = this.screenWidth / 3;
         label.targetX = this.screenWidth / 3 * 2;
      } else {
         label.x = this.screenWidth / 3 * 2;
         label.targetX = this.screenWidth / 3;
      }

      label.follow = 3;
      label.frame = 4;
      this.effects.addElement(label);
      cmd.text = null;
   }

   /**
    * Fixed text centred at a quarter of the height; its starting frame comes from cmd.repeat.
    */
   private void addTopBanner(CommandRecord2 cmd) {
      FloatingLabel label;
      (label = new FloatingLabel()).item = new MenuItem4();
      label.item.setText(cmd.text, 0, 1000, '9', '9');
      label.getWidth();
      label.x = this.screenWidth / 2 - label.width / 2;
      label.targetX = label.x;
      label.y = this.screenHeight / 4;
      label.targetY = label.y;
      label.follow = 0;
      label.frame = cmd.repeat;
      this.effects.addElement(label);
      cmd.text = null;
   }

   /**
    * Centres the text on (x, y), shifting up by half a font height.
    */
   private void addCenteredText(CommandRecord2 cmd, int x, int y) {
      FloatingLabel label;
      (label = new FloatingLabel()).item = new MenuItem4();
      label.item.setText(cmd.text, 0, 1000, '9', '9');
      label.getWidth();
      label.x = x - (label.width >> 1);
      label.y = y - (MainCanvas2.fontHeight >> 1);
      label.targetX = label.x;
      label.targetY = label.y;
      label.follow = 0;
      label.frame = 4;
      this.effects.addElement(label);
      cmd.text = null;
   }

   /**
    * Clears every selection, then searches persons from targetIndex in the given direction for the
    * next actor matching type, wrapping round and checking the current index last so a sole match
    * is picked again. Returns the selected actor, or null with nothing selected. Example with 5
    * actors at index 3: forward checks 4, 0, 1, 2, 3; backward 2, 1, 0, 4, 3.
    */
   private Actor3 findTarget(int type, boolean forward) {
      if (type == 8) {
         return null;
      } else {
         int size = persons.size();

         for(int i = 0; i < size; ++i) {
            ((Actor3)persons.elementAt(i)).selected = false;
         }

         if (type == 8) {
            persons.elementAt(this.targetIndex);
            int next;
            if ((next = this.targetIndex + 1) < size) {
               Actor3 nextActor = (Actor3)persons.elementAt(next);
               this.targetIndex = (byte)next;
               nextActor.selected = true;
               return nextActor;
            }

            if (0 <= this.targetIndex) {
               this.targetIndex = 0;
               Actor3 firstActor = (Actor3)persons.elementAt(this.targetIndex);
               firstActor.selected = true;
               return firstActor;
            }
         }

         int i;
         Actor3 candidateActor;
         if (forward) {
            for(i = this.targetIndex + 1; i < size; ++i) {
               candidateActor = (Actor3)persons.elementAt(i);
               if (this.matchesTarget(type, candidateActor)) {
                  this.targetIndex = (byte)i;
                  candidateActor.selected = true;
                  return candidateActor;
               }
            }

            for(i = 0; i <= this.targetIndex; ++i) {
               candidateActor = (Actor3)persons.elementAt(i);
               if (this.matchesTarget(type, candidateActor)) {
                  this.targetIndex = (byte)i;
                  candidateActor.selected = true;
                  return candidateActor;
               }
            }
         } else {
            for(i = this.targetIndex - 1; i >= 0; --i) {
               candidateActor = (Actor3)persons.elementAt(i);
               if (this.matchesTarget(type, candidateActor)) {
                  this.targetIndex = (byte)i;
                  candidateActor.selected = true;
                  return candidateActor;
               }
            }

            for(i = size - 1; i >= this.targetIndex; --i) {
               candidateActor = (Actor3)persons.elementAt(i);
               if (this.matchesTarget(type, candidateActor)) {
                  this.targetIndex = (byte)i;
                  candidateActor.selected = true;
                  return candidateActor;
               }
            }
         }

         return null;
      }
   }

   /**
    * Types 1 and 3 match live side-0 actors, 2 and 4 live side-1 actors, 5 any live actor, 6 the
    * playerType id, 0 that id plus 3, 7 and 9 away actors of side 0 and 1, 10 and 11 a whole side,
    * 12 everyone; 8 and any other value match none.
    */
   private boolean matchesTarget(int type, Actor3 actor) {
      switch (type) {
         case 0:
            if (actor.id == this.playerType + 3) {
               return true;
            }
            break;
         case 1:
            if (actor.side == 0 && !actor.away) {
               return true;
            }
            break;
         case 2:
            if (actor.side == 1 && !actor.away) {
               return true;
            }
            break;
         case 3:
            if (actor.side == 0 && !actor.away) {
               return true;
            }
            break;
         case 4:
            if (actor.side == 1 && !actor.away) {
               return true;
            }
            break;
         case 5:
            if (!actor.away) {
               return true;
            }
            break;
         case 6:
            if (actor.id == this.playerType) {
               return true;
            }
            break;
         case 7:
            if (actor.side == 0 && actor.away) {
               return true;
            }
            break;
         case 9:
            if (actor.side == 1 && actor.away) {
               return true;
            }
            break;
         case 10:
            if (actor.side == 0) {
               return true;
            }
            break;
         case 11:
            if (actor.side == 1) {
               return true;
            }
            break;
         case 12:
            return true;
         default:
            break;
      }

      return false;
   }

   private void clearTargets() {
      // Ends target choice and removes every highlight.
      this.pendingType = -1;
      int size = persons.size();

      for(int i = 0; i < size; ++i) {
         Actor3 actor;
         (actor = (Actor3)persons.elementAt(i)).selected = false;
      }

   }

   // Negative col: position relative to the person with id row; otherwise a grid cell.
   private static int[] toScreenPos(int col, int row) {
      // For negative col, -1 puts the point half the actor's height above its y, -2 at its y, and
      // other values half its height below. col 0 to 21 gives a cell centre, 22 to 43 the top-left
      // corner of cell (col - 22, row - 26), and larger values (0, 0). Example on 240 by 320: (3,
      // 10) gives (45, 130) and (25, 30) gives (40, 52).
      int[] pos = new int[2];
      if (col < 0) {
         Actor3 actor = findPerson(row);
         pos[0] = actor.x;
         if (col == -1) {
            pos[1] = actor.y - actor.height / 2;
         } else if (col == -2) {
            pos[1] = actor.y;
         } else {
            pos[1] = actor.y + actor.height / 2;
         }
      } else if (col < 22) {
         pos[0] = gridX + cellWidth * col + (cellWidth >> 1);
         pos[1] = gridY + cellHeight * row + (cellHeight >> 1);
      } else if (col < 44) {
         pos[0] = gridX + cellWidth * (col - 22);
         pos[1] = gridY + cellHeight * (row - 26);
      }

      return pos;
   }

   /**
    * Linear scan by id; when nothing matches, the last actor scanned is returned, and null comes
    * back only when persons is empty.
    */
   private static Actor3 findPerson(int personId) {
      Actor3 actor = null;
      int size = persons.size();

      for(int i = 0; i < size; ++i) {
         if (personId == (actor = (Actor3)persons.elementAt(i)).id) {
            break;
         }
      }

      return actor;
   }

   /**
    * Repeats the static initializer's two steps.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("jv");
      modeIndex = 0;
   }

   /**
    * Clears every static field; a new BattleScreen3 must be built before the static helpers run
    * again, since they read persons and the grid.
    */
   public static void staticSuperCleaningRoutine() {
      persons = null;
      gridX = 0;
      gridY = 0;
      cellWidth = 0;
      cellHeight = 0;
      modeIndex = 0;
   }
}
